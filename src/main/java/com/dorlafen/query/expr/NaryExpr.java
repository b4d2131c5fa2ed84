package com.dorlafen.query.expr;

import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xpath.ParseOptions;

/**
 * An operator on several operands (code, operands): the typed declarations (72: name, type,
 * version) of the XQuery grammar, the declaration-scoped expressions (1047: target, declarations,
 * expression) and 1043, the three-operand form of 1041 at the level W3C XQuery Full Text gives
 * FTContainsExpr (range, selection, the UnionExpr of "without content"; the full-text classes and
 * err:FTST codes are xml/Ft*). The range "a to b" is not one of them: it is BinaryExpr code 41.
 * The path engine evaluates none of these codes (XPathSupport.applyOperator knows no n-ary
 * operator), so evaluate gives null, the empty result, as applyOperator does for a code it does
 * not know.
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
