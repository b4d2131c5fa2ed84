/*
 * Row source whose rows are Object arrays; single rows can be set, and the first row can be copied
 * from another set together with its length, status and flags.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;

public abstract class ObjectRowSet extends RowSource
{
    public Object[][] rows;
    
    public ObjectRowSet(final int n, final int n2) {
        super(n, n2);
        this.rows = null;
        this.rows = new Object[n][];
    }
    
    protected void setRow(final int n, final Object[] array) {
        // A null row clears the slot. A row of the same length is copied into the existing array;
        // otherwise a fresh copy replaces it. In every case the row state becomes 1.
        if (array == null) {
            this.rows[n] = null;
        }
        else if (this.rows[n] == null || array.length != this.rows[n].length) {
            this.rows[n] = ArrayUtils.copyOf(array);
        }
        else {
            System.arraycopy(array, 0, this.rows[n], 0, array.length);
        }
        this.setRowState(n, 1);
    }
    
    protected abstract int getLength(final int p0);
    
    protected abstract void setLength(final int p0, final int p1);
    
    protected void copyFrom(final ObjectRowSet objectRowSet) {
        // Only row 0 is copied, and the set becomes a one-row set positioned on it. The status and
        // flag arrays are copied up to this set's own lengths, so the source's arrays must be at
        // least that long.
        this.currentRow = 0;
        this.rowCount = 1;
        this.setLength(0, objectRowSet.getLength(0));
        if (objectRowSet.rows[0] != null) {
            if (this.rows[0] == null || this.rows[0].length != objectRowSet.rows[0].length) {
                this.rows[0] = new Object[objectRowSet.rows[0].length];
            }
            System.arraycopy(objectRowSet.rows[0], 0, this.rows[0], 0, this.rows[0].length);
        }
        else {
            this.rows[0] = null;
        }
        System.arraycopy(objectRowSet.rowStatus[0], 0, this.rowStatus[0], 0, this.rowStatus[0].length);
        System.arraycopy(objectRowSet.rowFlags[0], 0, this.rowFlags[0], 0, this.rowFlags[0].length);
        // Every attached cursor is moved so that it ends on row 0, the only row left.
        if (this.cursors != null) {
            for (int i = 0; i < this.cursors.length; ++i) {
                this.cursors[i].moveTo(this.currentRow);
            }
        }
    }
}
