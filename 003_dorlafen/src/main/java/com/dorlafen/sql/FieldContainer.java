package com.dorlafen.sql;

class FieldContainer {
    protected ColumnMap columns = null;
    /**
     * Marked transient, so Java serialization skips the batch buffer.
     */
    protected transient BatchBuffer buffer = null;

    protected FieldContainer(ColumnMap columns, BatchBuffer buffer) {
        this.columns = columns;
        this.buffer = buffer;
    }
}
