/*
 * A DdlStatement that carries a statement type and a fixed name, which currentValue returns.
 */
package com.dorlafen.sql;

class NamedValue extends DdlStatement {
    protected final String name;

    protected final Object currentValue() {
        return name;
    }

    public NamedValue(int type, String name) {
        this.type = type;
        this.name = name;
    }
}
