package com.dorlafen.sql;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * How values are written when a result is exported as text (CSV, XML): the patterns for
 * numbers, dates, times and timestamps, the decimal symbols and the locales for dates. The first
 * entry of each array is the one used; a null pattern writes the value in its plain form.
 */
public class ExportFormat {

    public String[] numberPatterns;

    public String[] datePatterns;

    public String[] timePatterns;

    public String[] timestampPatterns;

    public DecimalFormatSymbols[] symbols;

    public Locale[] locales;

    public ExportFormat(String[] numberPatterns, String[] datePatterns, String[] timePatterns,
            String[] timestampPatterns, DecimalFormatSymbols[] symbols, Locale[] locales) {
        this.numberPatterns = numberPatterns;
        this.datePatterns = datePatterns;
        this.timePatterns = timePatterns;
        this.timestampPatterns = timestampPatterns;
        this.symbols = symbols;
        this.locales = locales;
        if (numberPatterns != null && numberPatterns.length > 0 && numberPatterns[0] != null) {
            this.numberFormat = symbols != null && symbols.length > 0 && symbols[0] != null
                    ? new java.text.DecimalFormat(numberPatterns[0], symbols[0])
                    : new java.text.DecimalFormat(numberPatterns[0]);
        }
    }

    /**
     * How numbers in text are read: a java.text.NumberFormat of the first number pattern (and
     * symbols), or null for plain decimals (as the text tables' ColumnList builds it).
     */
    public Object numberFormat;

    /* The date, time and timestamp patterns as DocumentTable's type sampling reads them. */
    public com.dorlafen.global.FormatPattern[] getDatePatterns() {
        return com.dorlafen.global.FormatPattern.of(datePatterns, locales);
    }

    public com.dorlafen.global.FormatPattern[] getTimePatterns() {
        return com.dorlafen.global.FormatPattern.of(timePatterns, locales);
    }

    public com.dorlafen.global.FormatPattern[] getTimestampPatterns() {
        return com.dorlafen.global.FormatPattern.of(timestampPatterns, locales);
    }
}
