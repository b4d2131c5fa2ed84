package com.dorlafen.global;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The engine's date, time and timestamp format (what Clock.createFormat makes): a
 * SimpleDateFormat of a pattern in a locale.
 */
public class ValueFormatter extends SimpleDateFormat {

    private static final long serialVersionUID = 1L;

    public ValueFormatter(String pattern) {
        super(pattern);
    }

    public ValueFormatter(String pattern, Locale locale) {
        super(pattern, locale);
    }
}
