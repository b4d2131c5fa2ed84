/*
 * Holds a fixed number of row slots, each with one row object and a row of per-column cell values
 * and "assigned" flags, plus a current-row index, a separate counter, a warning chain and optional
 * listeners. The constructor sizes every array from maxRows and the key array. storeValue copies
 * an incoming value into a slot, and swap clears a run of rows' flags and notifies Listener row
 * objects and the listeners. copyFrom pulls another BaseRowBuffer's current row into slot 0, so
 * that source must be a BaseRowBuffer with rows at least as wide as this one. compact returns the
 * buffer to an unpositioned state without touching row data.
 */
package com.dorlafen.sql;

import java.sql.SQLWarning;

public abstract class BaseRowBuffer implements StateBuffer {
    /**
     * Transient, so it is not serialized; isDirty reports it, setDirty sets it and compact clears
     * it.
     */
    private transient boolean closed = false;
    private int capacity;
    /**
     * The length of this array is the column count: it sizes each row of both cell grids and is
     * the result of getCapacity.
     */
    public int[] columnTypes;

    public final Object getOwner() {
        // Reads the value at the current row index (currentRow), through getValueAt.
        return getValueAt(getCount());
    }

    public byte[] getBytes() {
        return Encoder.encodeBytes(getOwner());
    }

    public long getVersion() {
        return Encoder.toVersion(getOwner());
    }

    /**
     * columnIndex is not used, so the result is the same as getVersion's for the current row.
     */
    public long getOffset(int columnIndex) {
        return Encoder.toVersion(getValueAt(getCount()));
    }

    public boolean isDirty() {
        return closed;
    }

    public void setDirty(boolean b) {
        closed = b;
    }

    public int getSize() {
        return capacity;
    }

    public int[] getKeys() {
        return columnTypes;
    }

    public final int getCapacity() {
        return columnTypes.length;
    }

    /**
     * One object per row, indexed by row; storeValue fills it and peek reads the entry at
     * currentRow.
     */
    public Object[] rowValues = null;
    /**
     * Set by setCount and reset to 0 by copyFrom; peek and putAt use it as the row index.
     */
    private int currentRow;

    public int getCount() {
        return currentRow;
    }

    public void putValue(int i, Object value) {
        rowValues[i] = value;
    }

    public final Object peek() {
        // Throws ArrayIndexOutOfBoundsException when currentRow is outside 0 to maxRows-1.
        return rowValues[currentRow];
    }

    public final Object getAt(int columnIndex) {
        return rowValues[columnIndex];
    }

    public final byte[] getBlock(int columnIndex) {
        return BinaryValue.toBytes(rowValues[columnIndex]);
    }

    public final void add(ValueWrapper value) {
        setEntry(currentRow, value);
    }

    public void putAt(int columnIndex, Object value) {
        // columnIndex is not used: the value goes into the current row, and then only that row's
        // flags are cleared and its observers notified.
        storeValue(currentRow, value);
        swap(currentRow, 1);
    }

    public int getPosition() {
        return rowCount;
    }

    public void setCount(int row) {
        currentRow = row;
    }

    public void setPosition(int value) {
        rowCount = value;
    }


    /**
     * Kept apart from currentRow: flush adds one, compact sets it to 0 and copyFrom sets it to 1.
     */
    private int rowCount;


    public void flush() {
        rowCount++;
    }

    public void setFlag(int colIndex, int rowIndex, boolean flag) {
        cellAssigned[colIndex][rowIndex] = flag;
    }

    public boolean isMarked(int colIndex, int rowIndex) {
        return cellAssigned[colIndex][rowIndex];
    }

    /**
     * Both grids are allocated as [maxRows][keys], row first. setSlot writes a value and marks it
     * true, and swap clears the marks.
     */
    public Object cellValues[][] = (Object[][]) null;
    private boolean cellAssigned[][] = (boolean[][]) null;

    public Object getSlot(int rowIndex, int colIndex) {
        return cellValues[rowIndex][colIndex];
    }

    public void setSlot(int rowIndex, int colIndex, Object value) {
        cellValues[rowIndex][colIndex] = value;
        cellAssigned[rowIndex][colIndex] = true;
    }

    protected DelegatingValue[] listeners;

    public DelegatingValue[] getRows() {
        return listeners;
    }

    public void setRows(DelegatingValue[] rows) {
        this.listeners = rows;
    }

    /**
     * keySet must not be null, because its length sizes the grids. For example, maxRows 4 with 3
     * keys gives 4 row objects and two 4x3 grids.
     */
    public BaseRowBuffer(int maxRows, int[] keySet) {
        capacity = maxRows;
        columnTypes = keySet;
        rowValues = new Object[maxRows];
        cellAssigned = new boolean[maxRows][keySet.length];
        cellValues = new Object[maxRows][keySet.length];
    }

    // Clears the assignment flags of the given rows and notifies row values and listeners.
    public void swap(int rowIndex, int rowCount) {
        int endRow;
        int i;
        // The one-row case does the same work as the general loop, without computing a range.
        if (rowCount == 1) {
            for (i = 0; i < columnTypes.length; i++)
                cellAssigned[rowIndex][i] = false;
            if (rowValues[rowIndex] instanceof Listener)
                ((Listener) rowValues[rowIndex]).onComplete();
            if (listeners != null) {
                for (i = 0; i < listeners.length; i++)
                    listeners[i].resetRow(rowIndex);
            }
        } else {
            // endRow is exclusive, so swap(2, 3) resets rows 2, 3 and 4; a count of 0 or less
            // resets nothing. All rows are cleared and notified before any listener is told.
            endRow = rowIndex + rowCount;
            for (int row = rowIndex; row < endRow; row++) {
                for (int col = 0; col < columnTypes.length; col++)
                    cellAssigned[row][col] = false;
                if (rowValues[row] instanceof Listener)
                    ((Listener) rowValues[row]).onComplete();
            }
            if (listeners != null) {
                for (int row = rowIndex; row < endRow; row++) {
                    for (int r = 0; r < listeners.length; r++)
                        listeners[r].resetRow(row);
                }
            }
        }
    }

    private SQLWarning warning = null;

    public final SQLWarning getWarning() {
        return warning;
    }

    public final void setWarning(SQLWarning w) {
        // The first warning becomes the head of the chain, and later ones are chained onto that
        // head with setNextWarning.
        if (warning == null)
            warning = w;
        else
            warning.setNextWarning(w);
    }

    public final void reset() {
        // Drops only the warning chain; listeners, counters and rows stay.
        warning = null;
    }

    public void compact() {
        warning = null;
        listeners = null;
        setPosition(0);
        closed = false;
    }

    // Stores a copy of the value, reusing the existing row object where possible.
    protected void storeValue(int rowIndex, Object value) {
        // An array of the same length is copied into the existing array, so holders of that array
        // see the new contents; any other array is stored as a fresh copy.
        if (value instanceof Object[]) {
            Object[] a = (Object[]) value;
            if (rowValues[rowIndex] != null &&
                    a.length == ((Object[]) rowValues[rowIndex]).length)
                System.arraycopy(a, 0, rowValues[rowIndex], 0, a.length);
            else
                rowValues[rowIndex] = com.dorlafen.global.ArrayUtils.copyOf(a);
        } else if (value == null) {
            rowValues[rowIndex] = null;
        } else if (value instanceof BinaryValue && rowValues[rowIndex] instanceof BinaryValue) {
            ((BinaryValue) peek()).copyFrom((BinaryValue) value);
        } else if (value instanceof RowEntry) {
            // A pending row of a transaction (MemoryTable) is stored as the row's entry, as add does.
            setEntry(rowIndex, value);
        } else {
            // A Listener already in the slot receives the value through onResult; otherwise the
            // value is cast to Copyable and its clone is stored.
            if (rowValues[rowIndex] instanceof Listener)
                ((Listener) rowValues[rowIndex]).onResult(value);
            else
                rowValues[rowIndex] = ((com.dorlafen.global.Copyable) value).clone();
        }
    }

    public void copyFrom(StateBuffer source) {
        // Positions on row 0 with the counter at 1, then stores the source's current value there.
        currentRow = 0;
        setPosition(1);
        storeValue(currentRow, source.peek());
        // Copies the flags and cell values of the source's current row (its getCount) into row 0;
        // the source must be a BaseRowBuffer or the cast fails.
        System.arraycopy(((BaseRowBuffer) source).cellAssigned[source.getCount()], 0,
                cellAssigned[currentRow], 0,
                cellAssigned[currentRow].length);
        System.arraycopy(((BaseRowBuffer) source).cellValues[source.getCount()], 0,
                cellValues[currentRow], 0,
                cellValues[currentRow].length);
        // The listeners are told that row 0 was reset, the same way swap tells them.
        if (listeners != null) {
            for (int i = 0; i < listeners.length; i++)
                listeners[i].resetRow(currentRow);
        }
    }


}
