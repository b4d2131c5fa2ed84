package com.dorlafen.aggregate;

import com.dorlafen.expr.ExprFactory;
import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

/**
 * Evaluation of expression trees as the query compiler calls it (the flags and charset are the
 * session's); the rules are those of com.dorlafen.expr.
 */
public final class ExpressionEvaluator {

    private ExpressionEvaluator() {
    }

    /** The value of a tree; a list gives the list of values. */
    public static Object evaluate(Object node, int flags, String charset) throws SQLException {
        return ExprFactory.evaluate(node, flags, charset);
    }

    /** Whether a condition is true (NULL and FALSE are not). */
    public static boolean isTrue(Object condition, int flags, String charset) throws SQLException {
        return ExprFactory.test(condition, flags, charset);
    }

    /** An operator (com.dorlafen.expr.OperatorExpr codes) applied to two values. */
    public static Object applyOperator(int operator, Object left, Object right, int flags,
            String charset) throws SQLException {
        return ExprFactory.evaluate(operator, left, right, flags, charset);
    }

    /** Whether trees (one, an array or a list of them) need no row or parameter to be computed. */
    public static boolean isConstant(Object nodes) {
        if (nodes instanceof ObjectArrayList)
            nodes = ((ObjectArrayList) nodes).toArray();
        return !ExprFactory.isUnresolved(nodes);
    }

    /** Whether values of an SQL type are taken as given: character types need no conversion. */
    public static boolean skipsConversion(int sqlType) {
        return ExprFactory.isCharType(sqlType);
    }
}
