package com.dorlafen.global;

import java.math.BigDecimal;

/**
 * A decimal parsed from text that renders as that text (ValueSerializer tag 53).
 */
public class ParsedDecimal extends BigDecimal {

    private static final long serialVersionUID = 1L;

    private final String text;

    public ParsedDecimal(String text) {
        super(text.trim());
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
