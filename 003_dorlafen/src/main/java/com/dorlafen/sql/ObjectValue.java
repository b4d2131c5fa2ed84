package com.dorlafen.sql;

import com.dorlafen.global.Catalog;

class ObjectValue extends DdlStatement {
    protected final Catalog value;

    /**
     * The value of this statement is the catalog object.
     */
    protected final Object currentValue() {
        return value;
    }

    public ObjectValue(int type, Catalog value) {
        this.type = type;
        this.value = value;
    }
}
