package com.dorlafen.global;

/**
 * The value conversions under the name the Access layer (part 004) calls them by; all members
 * are those of ValueConverter.
 */
public class CatalogUtils extends ValueConverter {

    protected CatalogUtils() {
    }

    /** The whole number a value stands for (a complex column's key: its id); see toInt. */
    public static int coerce(Object v, String charset) throws java.sql.SQLException {
        return toInt(v, charset);
    }

    /** The text of a value (a decoded Access text: String or char[]); see convert. */
    public static String convertText(Object v, String charset) {
        return convert(v, charset);
    }
}
