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
    }
}
