package com.dorlafen.xml;

import com.dorlafen.xpath.ParseOptions;

/**
 * A named variable reference. It can only be printed: evaluate always throws.
 */
public class Placeholder implements BaseExpr {

    protected String name;

    public Placeholder(String name) {
        this.name = name;
    }

    public Object evaluate(Object noc, ParseOptions ctx) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** As explain gives it: "$name" (the messages that name the variable). */
    public String toString() {
        return explain(false);
    }

    public String explain(boolean addParens) {
        // addParens is ignored; a name "x" always prints as "$x".
        return "$" + name;
    }
}
