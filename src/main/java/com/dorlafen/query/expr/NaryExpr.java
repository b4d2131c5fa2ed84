package com.dorlafen.query.expr;

import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xpath.ParseOptions;

/**
 * An operator on several operands (code, operands): the three-operand range (1043), the typed
 * declarations (72) and the declaration-scoped expressions (1047) of the XQuery grammar. The path
 * engine evaluates none of these codes (XPathSupport.applyOperator has no n-ary operator), so
 * evaluate gives null, the empty result, as applyOperator does for a code it does not know.
 */
public class NaryExpr implements BaseExpr {

	public final int		code;

	public final Object[]	operands;

	public NaryExpr(int code, Object[] operands) {
		this.code = code;
		this.operands = operands;
	}

	public Object evaluate(Object data, ParseOptions options) {
		return null;
	}

	public String explain(boolean formatted) {
		StringBuffer sb = new StringBuffer().append("op").append(code).append('(');
		for (int i = 0; i < operands.length; i++) {
			if (i > 0)
				sb.append(", ");
			Object operand = operands[i];
			sb.append(operand instanceof BaseExpr ? ((BaseExpr) operand).explain(formatted) : String.valueOf(operand));
		}
		return sb.append(')').toString();
	}

	public String toString() {
		return explain(false);
	}
}
