package com.dorlafen.aggregate;

import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;
import java.sql.Types;

/**
 * aggregate.ArrayUtils under the names some engine files use for its value helpers: appendValue
 * (= appendKey), toColumnValue (= getPrecision with the value first), plus a search of a value
 * in an array from a start index and a conversion to a column type that keeps a decimal's scale.
 */
public class ValueUtils extends ArrayUtils {

    protected ValueUtils() {
    }

    /** The first index from start on whose element equals key (ValueConverter.valuesEqual), or -1. */
    public static int indexOf(Object[] values, Object key, int start) {
        if (values != null)
            for (int i = Math.max(start, 0); i < values.length; i++)
                if (ValueConverter.valuesEqual(values[i], key))
                    return i;
        return -1;
    }

    public static StringBuffer appendValue(StringBuffer buffer, Object value) {
        return appendKey(buffer, value);
    }

    public static int toColumnValue(Object value, int sqlType, int flags, String charset)
            throws SQLException {
        return getPrecision(sqlType, value, flags, charset);
    }

    /** value as sqlType; DECIMAL and NUMERIC keep the value's own scale. */
    public static Object convert(Object value, int sqlType, String charset) throws SQLException {
        if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)
            return ValueConverter.toBigDecimal(value, charset);
        return ValueConverter.convert(sqlType, value, 0, charset);
    }
}
