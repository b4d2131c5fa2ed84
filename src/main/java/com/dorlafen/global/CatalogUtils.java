package com.dorlafen.global;

/**
 * The value conversions under the name the Access classes call them by; all members are those
 * of ValueConverter.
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

    /*
     * DocumentTable's names (a JSON/XML table's UPDATE drops targets whose value did not
     * change, and skips a row that is unchanged): valueEquals with the table's export format = the
     * 3-argument valueEquals (the values are the table's normalized ones already: normalize runs
     * before), rowEquals = arraysEqual.
     */
    public static boolean valueEquals(Object a, Object b, boolean ignoreCase, Object format) {
        return valueEquals(a, b, ignoreCase);
    }

    public static boolean rowEquals(Object[] a, Object[] b, boolean ignoreCase) {
        return arraysEqual(a, b, ignoreCase);
    }

    /*
     * The text tests of DocumentTable.filterTypes (type sampling: a candidate type is dropped when
     * its test is false or its parse throws). numberFormat is ExportFormat.numberFormat (a
     * java.text.NumberFormat, or null for plain decimals); the String argument of the parse
     * methods (filterTypes' tfmt) is not needed to decide and is ignored.
     */
    public static boolean isInteger(String text, Object numberFormat) {
        if (numberFormat instanceof java.text.NumberFormat) {
            Number n = parseWhole(text, (java.text.NumberFormat) numberFormat);
            return n != null && new java.math.BigDecimal(n.toString()).stripTrailingZeros().scale() <= 0;
        }
        String s = unsigned(text);
        if (s.startsWith("-"))
            s = s.substring(1);
        if (s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i)))
                return false;
        }
        return true;
    }

    public static boolean isNumeric(String text, Object numberFormat) {
        if (numberFormat instanceof java.text.NumberFormat)
            return parseWhole(text, (java.text.NumberFormat) numberFormat) != null;
        try {
            new java.math.BigDecimal(unsigned(text));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static long parseLong(String text, String format) throws java.sql.SQLException {
        try {
            return Long.parseLong(unsigned(text));
        } catch (NumberFormatException e) {
            throw SQLState.SQLException("Invalid BIGINT value: " + text, 139264);
        }
    }

    public static int parseInt(String text, String format) throws java.sql.SQLException {
        try {
            return Integer.parseInt(unsigned(text));
        } catch (NumberFormatException e) {
            throw SQLState.SQLException("Invalid INTEGER value: " + text, 139264);
        }
    }

    public static java.math.BigDecimal parseDecimal(String text, String format, Object numberFormat)
            throws java.sql.SQLException {
        if (numberFormat instanceof java.text.NumberFormat) {
            Number n = parseWhole(text, (java.text.NumberFormat) numberFormat);
            if (n != null)
                return new java.math.BigDecimal(n.toString());
        } else {
            try {
                return new java.math.BigDecimal(unsigned(text));
            } catch (NumberFormatException e) {
                // below
            }
        }
        throw SQLState.SQLException("Invalid NUMERIC value: " + text, 139264);
    }

    /** The words a BIT value may be written as (true/false, t/f, y/n, yes/no, on/off, any case). */
    public static boolean parseBoolean(String text, String format) throws java.sql.SQLException {
        String s = text == null ? "" : text.trim();
        String[] yes = {"true", "t", "y", "yes", "on"};
        String[] no = {"false", "f", "n", "no", "off"};
        for (int i = 0; i < yes.length; i++) {
            if (s.equalsIgnoreCase(yes[i]))
                return true;
            if (s.equalsIgnoreCase(no[i]))
                return false;
        }
        throw SQLState.SQLException("Invalid BIT value: " + text, 139264);
    }

    private static String unsigned(String text) {
        String s = text == null ? "" : text.trim();
        return s.startsWith("+") ? s.substring(1) : s;
    }

    private static Number parseWhole(String text, java.text.NumberFormat format) {
        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        String s = text == null ? "" : text.trim();
        Number n = format.parse(s, pos);
        return n != null && pos.getIndex() == s.length() && s.length() > 0 ? n : null;
    }
}
