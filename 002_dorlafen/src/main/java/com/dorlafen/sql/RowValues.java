/*
 * Holds one row's values with its index and answers column lookups against them. setValues
 * replaces index and array together. Until a non-null array is given, isEmpty is true and every
 * lookup returns null.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public class RowValues
        implements ColumnInfo {
    private transient StructSource owner;
    public transient int rowIndex;
    private transient Object[] rowValues;

    private StructSource getOwner() throws SQLException {
        return this.owner; }

    public int getRowIndex() {
        return this.rowIndex; }

    /**
     * Returns the row index, the same value as getRowIndex.
     */
    public int rowCount() {
        return this.rowIndex;
    }

    public RowValues(StructSource owner) {
        this.owner = owner;
    }

    public void setValues(int index, Object[] values) {
        this.rowIndex = index;
        this.rowValues = values;
    }

    public boolean isEmpty() throws SQLException {
        return this.rowValues == null;
    }

    public Object getColumnValue(Column column, int i1, String tablename) throws SQLException {
        Object b = null;

        // A column index at or past the array's end yields null instead of an exception.
        if ((this.rowValues != null) && (this.rowValues.length > column.getIndex())) {
            b = this.rowValues[column.getIndex()];
        }
        return b;
    }
}
