package com.dorlafen.global;

import java.math.BigDecimal;

/**
 * A decimal read from text that keeps its double value, its original text and its precision;
 * serialized by ValueSerializer under tag 52 and written back as its text.
 */
public class ScaledDecimal extends BigDecimal {

    private static final long serialVersionUID = 1L;

    public final double value;

    public final String text;

    public final int precision;

    public ScaledDecimal(double value, String text, int precision) {
        super(text);
        this.value = value;
        this.text = text;
        this.precision = precision;
    }

    public ScaledDecimal(String text, int precision) {
        this(Double.parseDouble(text), text, precision);
    }

    public String toDecimalString() {
        return text;
    }

    public String toString() {
        return text;
    }
}
