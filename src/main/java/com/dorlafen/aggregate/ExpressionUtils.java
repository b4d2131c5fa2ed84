package com.dorlafen.aggregate;

import com.dorlafen.expr.ExprFactory;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Helpers over lists of expression trees: their values and their SQL text.
 */
public final class ExpressionUtils {

    private ExpressionUtils() {
    }

    /** Appends the canonical text of items from..to-1, separated by commas. */
    public static StringBuffer appendValues(StringBuffer buffer, Object[] items, int from, int to) {
        return ArrayUtils.appendKeyList(buffer, items, from, to);
    }

    /** Appends the SQL text of items from..to-1, separated by commas. */
    public static StringBuffer appendSummary(StringBuffer buffer, Object[] items, int from, int to) {
        for (int i = from; i < to; i++)
            ExprFactory.appendTo(i == from ? buffer : buffer.append(", "), items[i]);
        return buffer;
    }

    /** The values of the trees. */
    public static Object[] evaluateAll(Object[] items, int flags, String charset) throws SQLException {
        Object[] values = new Object[items.length];
        for (int i = 0; i < items.length; i++)
            values[i] = ExprFactory.evaluate(items[i], flags, charset);
        return values;
    }

    public static Object evaluateValue(Object item, int flags, String charset) throws SQLException {
        return ExprFactory.evaluate(item, flags, charset);
    }

    /** The display size of a type with a fixed one, else 0. */
    public static int estimateTypeSize(int sqlType) {
        switch (sqlType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.CLOB:
        case Types.BLOB:
        case Types.OTHER:
        case Types.JAVA_OBJECT:
            return 0;
        default:
            try {
                return ArrayUtils.getPrecision(sqlType, null, 0, null);
            } catch (SQLException e) {
                return 0;
            }
        }
    }
}
