package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.AlterSpec;

/**
 * ALTER SEQUENCE name options (type 13). changes maps each changed option's keyword id to its
 * new value.
 */
class AlterSequence extends DdlStatement {
    protected QualifiedName name;
    protected AlterSpec changes;

    protected AlterSequence(QualifiedName name, AlterSpec changes) {
        this.type = 13;
        this.name = name;
        this.changes = changes;
    }

    /**
     * The value of this statement is the sequence.
     */
    protected Object currentValue() {
        return name;
    }
}
