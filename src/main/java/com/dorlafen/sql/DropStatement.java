package com.dorlafen.sql;

/**
 * SET TRANSACTION modes (type 141): the isolation level and access mode to apply.
 */
class DropStatement extends DdlStatement {
    protected TransactionOptions options;

    protected DropStatement(TransactionOptions options) {
        this.type = 141;
        this.options = options;
    }

    /**
     * The value of this statement is its options.
     */
    protected Object currentValue() {
        return options;
    }
}
