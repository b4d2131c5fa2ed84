package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.AlterSpec;

/**
 * CREATE SEQUENCE [IF NOT EXISTS] name [options] (type 6). options maps each sequence option's
 * keyword id to its value, or is null when none is given.
 */
class SequenceDefinition extends DdlStatement {
    protected Boolean ifNotExists;
    protected QualifiedName name;
    protected AlterSpec options;

    protected SequenceDefinition(Boolean ifNotExists, QualifiedName name, AlterSpec options) {
        this.type = 6;
        this.ifNotExists = ifNotExists;
        this.name = name;
        this.options = options;
    }

    /**
     * The value of this statement is the sequence.
     */
    protected Object currentValue() {
        return name;
    }
}
