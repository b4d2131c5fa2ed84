/*
 * Holds a row descriptor and a transient batch buffer, both set by the constructor.
 */
package com.dorlafen.sql;

class FieldContainer {
    protected RowDescriptor columns = null;
    protected transient BatchBuffer buffer = null;

    protected FieldContainer(RowDescriptor columns, BatchBuffer buffer) {
        this.columns = columns;
        this.buffer = buffer;
    }
}
