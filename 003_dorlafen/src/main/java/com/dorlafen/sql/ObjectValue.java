/*
 * A DdlStatement that carries a statement type and a fixed QualifiedName, which currentValue
 * returns; CreateViewStatement extends it with type 3.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

class ObjectValue extends DdlStatement {
    protected final QualifiedName value;

    protected final Object currentValue() {
        return value;
    }

    public ObjectValue(int type, QualifiedName value) {
        this.type = type;
        this.value = value;
    }
}
