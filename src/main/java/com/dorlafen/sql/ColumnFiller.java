package com.dorlafen.sql;

import com.dorlafen.global.PositionList;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Sampling of column types from text values (the rules of DocumentTable's type inference, on
 * the text tables' candidate lists): each column starts with every type the values may have;
 * every sampled value removes the candidates it cannot be read as; the best survivor is taken.
 * Blank values leave the candidates as they are.
 */
public final class ColumnFiller {

    private static final String[] BOOLEAN_WORDS = {"true", "false", "t", "f", "y", "n", "yes", "no", "on", "off"};

    private ColumnFiller() {
    }

    /** Removes from types the candidates value cannot be read as. */
    public static void collectType(PositionList types, String value, String charset, ExportFormat format) {
        if (value == null)
            return;
        String text = value.trim();
        if (text.length() == 0)
            return;
        for (int i = types.size() - 1; i >= 0; i--) {
            if (!fits(types.get(i), text, format))
                types.removeAt(i);
        }
        // a number with a fraction or an exponent is a DOUBLE too (DocumentTable's candidate), which
        // bestType takes before NUMERIC: FixedWidthColumn.setFromTypeHint gives it a NUMERIC's scale
        // when widths were gathered, and keeps it DOUBLE (its values unrounded) when they were not
        if (types.contains(Types.NUMERIC) && !types.contains(Types.DOUBLE) && !isInteger(text))
            types.add(Types.DOUBLE);
    }

    /**
     * collectType, and the widths: lens[0] the widest value in bytes, lens[1] the most digits
     * after a decimal point while a number type survives ("12.345" gives 6 and 3; a later "1234"
     * with scale 3 widens lens[0] to 7).
     */
    public static void collectTypeAndWidth(PositionList types, int[] lens, int length, String value,
            String charset, ExportFormat format) {
        if (lens[0] < length)
            lens[0] = length;
        collectType(types, value, charset, format);
        if (value != null && (types.indexOf(Types.NUMERIC) >= 0 || types.indexOf(Types.DOUBLE) >= 0)) {
            String text = value.trim();
            int dot = text.lastIndexOf('.');
            if (dot > 0) {
                if (text.length() - dot - 1 > lens[1])
                    lens[1] = text.length() - dot - 1;
            } else if (lens[1] > 0 && lens[1] + text.length() > lens[0]) {
                lens[0] = lens[1] + text.length();
            }
        }
    }

    /**
     * The type to give a column from its surviving candidates: the only one, else VARCHAR (when
     * allowed), BIGINT, INTEGER, DOUBLE, NUMERIC, TIMESTAMP, DATE, TIME, BIT in that order; -1 when
     * none survived.
     */
    public static int bestType(PositionList types, boolean canUseChar) {
        if (types.size() == 1)
            return types.get(0);
        if (canUseChar && types.contains(Types.VARCHAR))
            return Types.VARCHAR;
        int[] order = {Types.BIGINT, Types.INTEGER, Types.DOUBLE, Types.NUMERIC, Types.TIMESTAMP, Types.DATE,
                Types.TIME, Types.BIT};
        for (int i = 0; i < order.length; i++) {
            if (types.contains(order[i]))
                return order[i];
        }
        return -1;
    }

    private static boolean fits(int type, String text, ExportFormat format) {
        try {
            switch (type) {
                case Types.INTEGER:
                    if (!isInteger(text))
                        return false;
                    Integer.parseInt(unsigned(text));
                    return true;
                case Types.BIGINT:
                    if (!isInteger(text))
                        return false;
                    Long.parseLong(unsigned(text));
                    return true;
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.DOUBLE:
                    new BigDecimal(unsigned(text));
                    return true;
                case Types.BIT:
                case Types.BOOLEAN:
                    // the words ValueConverter.toBoolean reads (numbers stay numbers)
                    for (int i = 0; i < BOOLEAN_WORDS.length; i++) {
                        if (text.equalsIgnoreCase(BOOLEAN_WORDS[i]))
                            return true;
                    }
                    return false;
                case Types.DATE:
                    if (text.indexOf(':') >= 0 || text.indexOf(' ') >= 0)
                        return parsed(text, format == null ? null : format.datePatterns);
                    Date.valueOf(text);
                    return true;
                case Types.TIME:
                    if (text.indexOf('-') >= 0 || text.indexOf('/') >= 0 || text.indexOf(' ') >= 0)
                        return parsed(text, format == null ? null : format.timePatterns);
                    Time.valueOf(text);
                    return true;
                case Types.TIMESTAMP:
                    if (text.indexOf(':') < 0 || text.indexOf(' ') < 0)
                        return parsed(text, format == null ? null : format.timestampPatterns);
                    Timestamp.valueOf(text);
                    return true;
                default:
                    return true;
            }
        } catch (IllegalArgumentException e) {
            return parsedType(type, text, format);
        }
    }

    private static boolean parsedType(int type, String text, ExportFormat format) {
        if (format == null)
            return false;
        switch (type) {
            case Types.DATE:
                return parsed(text, format.datePatterns);
            case Types.TIME:
                return parsed(text, format.timePatterns);
            case Types.TIMESTAMP:
                return parsed(text, format.timestampPatterns);
            default:
                return false;
        }
    }

    /** Whether the whole text reads with the first configured pattern (none: it does not). */
    private static boolean parsed(String text, String[] patterns) {
        if (patterns == null || patterns.length == 0 || patterns[0] == null)
            return false;
        SimpleDateFormat f = new SimpleDateFormat(patterns[0]);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        return f.parse(text, pos) != null && pos.getIndex() == text.length();
    }

    /** Digits with an optional sign: no point or exponent. */
    private static boolean isInteger(String text) {
        int i = text.charAt(0) == '-' || text.charAt(0) == '+' ? 1 : 0;
        if (i == text.length())
            return false;
        for (; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i)))
                return false;
        }
        return true;
    }

    private static String unsigned(String text) {
        return text.charAt(0) == '+' ? text.substring(1) : text;
    }
}
