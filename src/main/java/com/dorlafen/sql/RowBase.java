package com.dorlafen.sql;

/**
 * The row buffer a typed row store builds on (IntValueRow): BaseRowBuffer's slots, cells and
 * position over count rows and the given key columns, with the row entries kept as given in
 * BaseRowBuffer's rowValues. The value an unset element of the subclass's own typed array starts
 * with is the subclass's; the base keeps no typed values.
 */
public abstract class RowBase extends BaseRowBuffer {

    protected RowBase(int count, int[] keys, int uninitialized) {
        super(count, keys == null ? new int[0] : keys);
    }

    public Object getValueAt(int row) {
        return rowValues[row];
    }

    public void setEntry(int row, Object value) {
        rowValues[row] = value;
    }

    /** A row id parked as the row's entry. */
    public void setLong(int row, long value) {
        rowValues[row] = Long.valueOf(value);
    }
}
