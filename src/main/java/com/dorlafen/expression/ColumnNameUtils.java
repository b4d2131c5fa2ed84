package com.dorlafen.expression;

/**
 * Column names under the hyphenInColumName setting: the text that stands for a hyphen in a
 * column name (a name part separator where a hyphen can't be written).
 */
public final class ColumnNameUtils {

    private ColumnNameUtils() {
    }

    /** The name with each hyphen written as hyphen; unchanged when there is no setting. */
    public static String normalize(String column, String hyphen) {
        if (column == null || hyphen == null || column.indexOf('-') < 0)
            return column;
        StringBuffer out = new StringBuffer(column.length() + 8);
        for (int i = 0; i < column.length(); i++) {
            char c = column.charAt(i);
            if (c == '-')
                out.append(hyphen);
            else
                out.append(c);
        }
        return out.toString();
    }
}
