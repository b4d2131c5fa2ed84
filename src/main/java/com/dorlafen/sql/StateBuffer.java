package com.dorlafen.sql;

import java.sql.SQLWarning;

/**
 * The row buffer of a table source (BaseRowBuffer): a slot per row, the current row and the
 * fetch position, a grid of cell values with assigned flags, and the value holders
 * (DelegatingValue) that cache what is computed from a row until the row changes.
 */
public interface StateBuffer {

    /** The index of the current row. */
    int getCount();

    void setCount(int row);

    /** The fetch position (how many rows have been read). */
    int getPosition();

    void setPosition(int position);

    /** Advances the position by one. */
    void flush();

    /** The number of rows the buffer holds. */
    int getSize();

    /** The number of cell columns (keys). */
    int getCapacity();

    /** The value stored for row. */
    Object getValueAt(int row);

    /** Stores value as the entry of row. */
    void setEntry(int row, Object value);

    /** The current row's slot. */
    Object peek();

    Object getAt(int row);

    /** Stores value in the current row and clears the row's assigned flags. */
    void putAt(int column, Object value);

    byte[] getBytes();

    /** The same as getBytes (CursorBase's name: the row key a row cache stores). */
    default byte[] getHandle() {
        return getBytes();
    }

    long getVersion();

    long getOffset(int column);

    /** Stores the row id value as the entry of row (004 MemoryTable, 003 CachedTable park a cursor so). */
    void setLong(int row, long value);

    boolean isMarked(int column, int row);

    Object getSlot(int row, int column);

    /** Stores the computed value of a column of row (CachedTable.readValue fills slots once). */
    void setSlot(int row, int column, Object value);

    /** Clears the assigned flags of count rows from row and tells the value holders. */
    void swap(int row, int count);

    void copyFrom(StateBuffer source);

    /**
     * Reads the entry of the current row (004 MemoryTable after moving inside the loaded rows; 003
     * CachedTableCursor reads getValueAt of the new position there).
     */
    default Object loadCurrent() {
        return getValueAt(getCount());
    }

    /**
     * Whether reads into this buffer skip the check for rows other transactions locked (under
     * isolation 2, 4 and 8 the tables refuse a locked row otherwise). A buffer respects the
     * locks unless it says so (FetchBuffer's buffers answer for themselves).
     */
    default boolean ignoresLocks() {
        return false;
    }

    /**
     * The key of a row: the row id its entry holds as key bytes (StatementExecutor steps a table
     * to the row after it).
     */
    default byte[] getKeyAt(int row) {
        return Encoder.encodeBytes(getValueAt(row));
    }

    SQLWarning getWarning();

    void reset();

    /** The value holders told of each row change (resetRow), or null. */
    DelegatingValue[] getRows();

    void setRows(DelegatingValue[] rows);
}
