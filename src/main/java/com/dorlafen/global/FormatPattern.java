package com.dorlafen.global;

import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

/**
 * One date, time or timestamp pattern of a connection's export format (ExportFormat's
 * datePatterns/timePatterns/timestampPatterns, in its first locale), read strictly: a text is of
 * the pattern only when the whole of it parses. DocumentTable's type sampling takes an array of
 * them whose first entry is null when the connection gives no pattern.
 */
public class FormatPattern extends ValueFormatter {

    private static final long serialVersionUID = 1L;

    public FormatPattern(String pattern, Locale locale) {
        super(pattern, locale == null ? Locale.getDefault() : locale);
        setLenient(false);
    }

    /** The date text stands for, or null when text is not of this pattern (all of it). */
    public Date parseWhole(String text) {
        if (text == null)
            return null;
        ParsePosition pos = new ParsePosition(0);
        Date d = parse(text, pos);
        return d != null && pos.getIndex() == text.length() ? d : null;
    }

    /**
     * The patterns as FormatPatterns in the first of locales; a null pattern stays null, and no
     * patterns at all give one null entry (so [0] can always be tested).
     */
    public static FormatPattern[] of(String[] patterns, Locale[] locales) {
        Locale locale = locales == null || locales.length == 0 ? null : locales[0];
        if (patterns == null || patterns.length == 0)
            return new FormatPattern[1];
        FormatPattern[] out = new FormatPattern[patterns.length];
        for (int i = 0; i < patterns.length; i++) {
            out[i] = patterns[i] == null ? null : new FormatPattern(patterns[i], locale);
        }
        return out;
    }
}
