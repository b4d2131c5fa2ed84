package com.dorlafen.aggregate;

import com.dorlafen.expr.CompoundExpr;
import com.dorlafen.expr.ExprFactory;

import java.sql.SQLException;

/**
 * One operator over a list of operands, as a PIVOT filters its rows: <code>a OR b OR c</code>
 * (1043) for the fixed IN list and each wildcard of a pivot (AggregateQuery), evaluated left to
 * right by the binary operator's own rules. A node of the query tree (its operands are walked
 * and bound like any n-ary node's); expr.CompoundExpr is the same value over index keys.
 */
public class ExpressionList extends NaryExpression {

	public final int		operator;

	/** The operands (the same array as operands). */
	public final Object[]	items;

	public ExpressionList(int operator, Object[] items) {
		super(items);
		this.operator = operator;
		this.items = items;
	}

	/** The value by CompoundExpr's rule (the operator folded over the operands' values). */
	public Object evaluate(int flags, String charset) throws SQLException {
		return new CompoundExpr(operator, items).evaluate(flags, charset);
	}

	public StringBuffer appendTo(StringBuffer buffer) {
		buffer.append('(');
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				buffer.append(ExprFactory.operatorText(operator));
			ExprFactory.appendTo(buffer, items[i]);
		}
		return buffer.append(')');
	}
}
