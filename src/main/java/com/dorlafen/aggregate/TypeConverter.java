package com.dorlafen.aggregate;

import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.TypeChecker;

import java.sql.SQLException;

/**
 * Values of expression trees converted to an SQL type.
 */
public final class TypeConverter {

    private TypeConverter() {
    }

    /** The value of a tree, converted to an SQL type (java.sql.Types). */
    public static Object evaluateTyped(int sqlType, Object item, int flags, String charset)
            throws SQLException {
        return TypeChecker.convert(ExprFactory.evaluate(item, flags, charset), sqlType, charset);
    }

    /** The same as evaluateTyped (the query compiler's name). */
    public static Object convert(int sqlType, Object item, int flags, String charset)
            throws SQLException {
        return evaluateTyped(sqlType, item, flags, charset);
    }

    /** The same as evaluateTyped (the name for column defaults). */
    public static Object convertValue(int sqlType, Object item, int flags, String charset)
            throws SQLException {
        return evaluateTyped(sqlType, item, flags, charset);
    }
}
