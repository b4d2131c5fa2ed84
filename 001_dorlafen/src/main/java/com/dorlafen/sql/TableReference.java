/*
 * Cursor state that also records its query source and an index given at construction.
 */
package com.dorlafen.sql;

class TableReference extends CursorState {
    protected QueryContext source;
    protected int index;

    protected TableReference(QueryContext source, int index) {
        super(source);
        this.source = source;
        this.index = index;
    }
}
