package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;

import java.sql.SQLException;

/**
 * Cursor over a list of row ids: a bitmap (BitmapCursor), ranges (IntScopeCursor), a sorted list
 * (SortableValues) or rows (ObjectRowSource). Positions run from 0 to size() - 1; -1 is before the
 * first entry and size() after the last. current holds the row id at the position.
 * <p>
 * shared marks a list that another holder also uses: a subclass copies it before its first
 * change. The subclasses name their members differently (size, getCount or getSize; getValue,
 * longValueAt or moveTo; ...). Each family below is one member under all its names: a subclass
 * overrides one name and the others reach it.
 */
public abstract class AbstractCursorBase implements com.dorlafen.filter.Predicate {

    protected transient boolean shared;

    protected int columnType;

    protected long current;

    private long position = -1L;

    protected AbstractCursorBase(boolean shared, int columnType) {
        this.shared = shared;
        this.columnType = columnType;
    }

    // ---- number of entries: size = getCount = getSize = getRowCount ----

    public long size() {
        return getCount();
    }

    public long getCount() {
        return getSize();
    }

    public long getSize() {
        return size();
    }

    public long getRowCount() {
        return size();
    }

    /** The number of row ids (the query compiler's name; a bitmap counts its set bits). */
    public long getBitCount() {
        return size();
    }

    // ---- row id at a position: getValue = longValueAt = moveTo ----

    protected long getValue(long position) throws SQLException {
        return longValueAt(position);
    }

    protected long longValueAt(long position) throws SQLException {
        return moveTo(position);
    }

    protected long moveTo(long position) throws SQLException {
        return getValue(position);
    }

    // ---- key bytes at a position: getBytes = byteValueAt ----

    protected byte[] getBytes(long position) throws SQLException {
        return byteValueAt(position);
    }

    protected byte[] byteValueAt(long position) throws SQLException {
        return ByteCodec.longToBytes(getValue(position));
    }

    // ---- value stored at a position: setAt = updateValue = insertAt = setBoundValue ----

    public void setAt(int position, Object value) {
        updateValue(position, value);
    }

    public void updateValue(int position, Object value) {
        insertAt(position, value);
    }

    public void insertAt(int position, Object value) {
        setAt(position, value);
    }

    public void setBoundValue(int position, Object value) {
        setAt(position, value);
    }

    // ---- adding a row id: addRowid = addLong ----

    public void addRowid(long rowId) {
        addLong(rowId);
    }

    public void addLong(long rowId) {
        addRowid(rowId);
    }

    /**
     * Adds the row of a key (a row inserted through an updatable result over one table; the query
     * compiler's name): its row id joins the rows.
     */
    public void bindValue(Object rowKey) {
        addRowid(RowCodec.toRowId(rowKey));
    }

    // ---- navigation ----

    /**
     * Before the first entry (beforeFirst).
     */
    public void reset() throws SQLException {
        position = -1L;
        current = 0L;
    }

    /**
     * After the last entry (afterLast).
     */
    public void moveToEnd() {
        position = size();
    }

    /**
     * 1-based number of the entry the cursor is on; 0 before the first.
     */
    public long getRow() throws SQLException {
        return position + 1;
    }

    /**
     * Moves by offset entries. Leaving the list at either end parks the cursor before the first or
     * after the last entry and returns false; a zero move returns whether the cursor is on an
     * entry.
     */
    public boolean moveRelative(long offset) throws SQLException {
        long target = position + offset;
        if (target < 0) {
            reset();
            return false;
        }
        if (target >= size()) {
            moveToEnd();
            return false;
        }
        position = target;
        // type 85 reads the list from its end (a descending key order: ORDER BY ... DESC served by
        // an ascending index, or an ascending one by a descending index; ValueSource.mergeKind)
        current = getValue(columnType != 85 ? target : size() - 1 - target);
        return true;
    }

    public long getCurrent() {
        return current;
    }

    /** The row id the cursor is on (getCurrent), under the names the row sources use. */
    public long getRowId() {
        return getCurrent();
    }

    public long getKeyValue() {
        return getCurrent();
    }

    public long getPosition() {
        return getCurrent();
    }

    /**
     * Moves to the 0-based entry position.
     */
    public void setCursorPosition(int position) throws SQLException {
        moveRelative(position - (getRow() - 1));
    }

    public void beforeFirst() throws SQLException {
        reset();
    }

    public void afterLast() throws SQLException {
        moveToEnd();
    }

    public boolean move(long offset) throws SQLException {
        return moveRelative(offset);
    }

    /* JoinTable's names for the same navigation. */

    /**
     * The entry the cursor is on as a row number (getRow(): 1-based, 0 before the first), so a
     * JoinTable's row 0 is no row, as a table's is.
     */
    public long getRowOffset() throws SQLException {
        return getRow();
    }

    public void rewind() throws SQLException {
        reset();
    }

    /** After the last entry (afterLast). */
    public void flush() throws SQLException {
        moveToEnd();
    }

    public boolean advanceTo(long offset) throws SQLException {
        return moveRelative(offset);
    }
}
