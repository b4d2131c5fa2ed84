package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Holds the row id a join level is on (QueryCompiler.joinCursors): writeTo takes it from the
 * level's cursor, and the level's row source takes it over with setListener. A SortableValues
 * reads it as a long (getLength), an ObjectRowSource as the value itself (toBytes).
 */
abstract class AbstractValueCodec {

    /** The row id as the cursor gives it. */
    protected Object value;

    /** The row id as a long key. */
    protected long key;

    private boolean empty = true;

    /**
     * Takes the current row id of cursor.
     */
    protected abstract void writeTo(DatabaseMetaBase cursor) throws SQLException;

    protected final void taken(Object value, long key) {
        this.value = value;
        this.key = key;
        empty = false;
    }

    /**
     * Forgets the row id, so isEmpty is true until the next writeTo.
     */
    protected void reset() {
        value = null;
        key = 0L;
        empty = true;
    }

    protected boolean isEmpty() {
        return empty;
    }

    protected long getLength() {
        return key;
    }

    protected Object toBytes() {
        return value;
    }
}
