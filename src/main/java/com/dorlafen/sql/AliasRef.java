package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

/**
 * A table source given by a value, such as a function in FROM (<code>FROM f(args) [AS a]</code>):
 * the value, and the name and alias the source goes by. Without an alias the connection names it
 * after the function.
 */
public class AliasRef extends QualifiedName {

    private final Object value;

    public AliasRef(Object value) {
        this.value = value;
    }

    /** The value the source is read from. */
    public Object getValue() {
        return value;
    }

    /** The alias given in the statement, or null. */
    public String getLabel() {
        return getAlias();
    }
}
