package com.dorlafen.aggregate;

import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

/**
 * Condition shaping for statements: a condition tree as the list of the terms its operator
 * chains (SelectStatement keeps its WHERE and HAVING conditions as AND lists, 1042), and the
 * value of an assigned expression.
 */
public class TypeCoercion {

    public static ObjectArrayList coerceToType(Object condition, int operator) {
        return ArrayUtils.toList(condition, operator);
    }

    /**
     * The value a SET expression gives for the row being updated (CursorTable: UPDATE of a table
     * read through a result set), under the session's flags and charset.
     */
    public static Object coerceValue(Object expression, int flags, String charset)
            throws SQLException {
        return ExpressionEvaluator.evaluate(expression, flags, charset);
    }
}
