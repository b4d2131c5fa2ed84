package com.dorlafen.aggregate;

import java.sql.SQLException;

/**
 * ExpressionEvaluator under the name the table layer (DbfTable: index keys and FOR filters,
 * computed update values) and the query compiler call it by. Every member delegates there.
 */
public final class ValueEvaluator {

    private ValueEvaluator() {
    }

    public static Object evaluate(Object node, int flags, String charset) throws SQLException {
        return ExpressionEvaluator.evaluate(node, flags, charset);
    }

    public static boolean isTrue(Object condition, int flags, String charset) throws SQLException {
        return ExpressionEvaluator.isTrue(condition, flags, charset);
    }

    /** Whether a row passes a filter (an index's FOR condition): ExpressionEvaluator.isTrue. */
    public static boolean matches(Object filter, int flags, String charset) throws SQLException {
        return ExpressionEvaluator.isTrue(filter, flags, charset);
    }

    /** Evaluates each expression of row into the same position of values (an INSERT row). */
    public static void evaluateRow(Object[] row, Object[] values, int flags, String charset)
            throws SQLException {
        for (int i = 0; i < row.length; i++)
            values[i] = ExpressionEvaluator.evaluate(row[i], flags, charset);
    }

    /** Whether values of the SQL type are text: ExpressionEvaluator.skipsConversion. */
    public static boolean isCharacterType(int sqlType) {
        return ExpressionEvaluator.skipsConversion(sqlType);
    }

    /**
     * An ARRAY field's value as its elements (DbfTable stores them serialized): elements given as
     * an Object[] as they are, anything else read as array text ("[1, 2, 3]") with each element
     * converted to the type the field's type info names (TypeChecker.parseArray, as the text
     * tables read their ARRAY columns).
     */
    public static Object convertArray(int[] typeInfo, Object value, boolean raw, String charset) throws SQLException {
        if (value instanceof Object[])
            return value;
        return com.dorlafen.expr.TypeChecker.parseArray(typeInfo, com.dorlafen.global.ValueConverter.toBytes(value, charset),
                raw, charset);
    }
}
