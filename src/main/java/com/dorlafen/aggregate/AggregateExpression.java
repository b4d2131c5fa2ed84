package com.dorlafen.aggregate;

import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.Expression;
import com.dorlafen.expr.OperatorExpr;

/**
 * An operator node as the query compiler sees it: the operator code and its operands. The parser
 * makes these as com.dorlafen.expr.OperatorExpr, the one implementation (the codes are listed
 * there).
 */
public abstract class AggregateExpression implements Expression {

    public int operator;

    public Object left;

    public Object right;

    /**
     * The value tested by a condition with no left operand (the criteria of SUMIF): set for each
     * value before the condition is evaluated.
     */
    public Object currentValue;

    protected AggregateExpression(int operator, Object left, Object right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    /**
     * Swaps the operands of a comparison and mirrors its operator, so that the condition keeps its
     * meaning (OperatorExpr.invert).
     */
    public abstract void invert();

    /**
     * The same as invert: QueryCompiler turns a condition whose right side reads the source it is
     * pushed down to, so that side comes first.
     */
    public void prepare() {
        invert();
    }

    /** <code>check [NOT] IN values</code> (not is null or FALSE for IN). */
    public static AggregateExpression create(Object check, Boolean not, Object values) {
        return OperatorExpr.createIn(check, not, values);
    }

    /** <code>value [NOT] LIKE|ILIKE (1071|1072) pattern [ESCAPE escape]</code>. */
    public static AggregateExpression build(int code, Object value, Object pattern, Character escape,
            Boolean not) {
        return OperatorExpr.createLike(code, value, pattern, escape, not);
    }

    /**
     * The value an operand stands for when a condition of this operator searches an index: the
     * operand evaluated, and for BETWEEN (1078) and IN (1081) their {NOT, values...} array with
     * each value evaluated and the NOT slot kept.
     */
    public static Object convert(int operator, Object operand, int flags, String charset)
            throws java.sql.SQLException {
        if ((operator == 1078 || operator == 1081) && operand instanceof Object[]) {
            Object[] items = (Object[]) operand;
            Object[] values = new Object[items.length];
            values[0] = items[0];
            for (int i = 1; i < items.length; i++)
                values[i] = ExprFactory.evaluate(items[i], flags, charset);
            return values;
        }
        return ExprFactory.evaluate(operand, flags, charset);
    }

    /** convert under the name the key encoders (KeyedValueEncoder, SingleKeyEncoder) use. */
    public static Object formatValue(int operator, Object operand, int flags, String charset)
            throws java.sql.SQLException {
        return convert(operator, operand, flags, charset);
    }
}
