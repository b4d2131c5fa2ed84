package com.dorlafen.expr;

import java.sql.SQLException;

/**
 * One operator over several operands, left to right (an index key over several columns:
 * A + B + C with 1051). Its value folds the operator over the operands' values; its text is the
 * operands joined by '+', the form of index key expressions.
 */
public class CompoundExpr implements Expression {

    private final int operator;

    private final Object[] operands;

    public CompoundExpr(int operator, Object[] operands) {
        this.operator = operator;
        this.operands = operands;
    }

    public int getOperator() {
        return operator;
    }

    public Object[] getOperands() {
        return operands;
    }

    public Object evaluate(int flags, String charset) throws SQLException {
        if (operands.length == 0)
            return null;
        Object value = ExprFactory.evaluate(operands[0], flags, charset);
        for (int i = 1; i < operands.length; i++)
            value = ExprFactory.evaluate(operator, value, ExprFactory.evaluate(operands[i], flags, charset),
                    flags, charset);
        return value;
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        return buffer.append(ExprFactory.toSqlText(operands));
    }

    public String toString() {
        return appendTo(new StringBuffer()).toString();
    }
}
