package com.dorlafen.aggregate;

/**
 * A value that is text as given, never taken for a number or a date (SortKey sorts such values
 * after all other text and booleans, by their bytes).
 */
public final class StringValue {

    private final String text;

    public StringValue(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
