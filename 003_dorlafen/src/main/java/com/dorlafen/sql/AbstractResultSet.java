/*
 * Keeps the cursor position and a per-column buffer of pending updates for a result set whose rows
 * are held in dataStore. initialize or initColumns must run before setConcurrency, because
 * switching to CONCUR_UPDATABLE sizes updatedFlags and updatedValues from rowValues. updateObject
 * fills the buffer. fillRow and setRowValues push it through updateRow or insertRow, and
 * cancelRowUpdates and clearUpdateState empty it. moveToInsertRow parks currentRow in savedRow,
 * and clearRowState brings it back and reloads currentRowData from dataStore.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractResultSet extends BaseResultSet implements Serializable {

    // Integer.MIN_VALUE while positioned on the insert row
    protected transient int currentRow = -1;
    /**
     * Row index to restore when leaving the insert row; it stays -1 until moveToInsertRow first
     * stores a position.
     */
    protected transient int savedRow = -1;


    /**
     * Set by updateObject, so clearUpdateState can skip the scan when nothing was written since
     * the last clear.
     */
    protected transient boolean dirty;
    /**
     * One flag per column, null while the result set has never been updatable; a
     * NullPointerException on these arrays is what becomes the "not updatable" error.
     */
    protected transient boolean[] updatedFlags = null;
    protected transient Object[] updatedValues = null;
    private transient int concurrency = ResultSet.CONCUR_READ_ONLY;

    protected com.dorlafen.global.AbstractValueList dataStore = null;

    protected abstract int getRowCount2();

    protected void resetToBeforeFirst() throws SQLException {
        this.currentRow = -1;
        this.cursorPosition = -1;
        this.currentRowData = null;
    }

    protected void resetToAfterLast() throws SQLException {
        // The row count is one past the last valid index, so 5 rows leave currentRow at 5, which
        // clearRowState treats as having no row data.
        currentRow = getRowCount2();
        cursorPosition = readBlock(true);
        currentRowData = null;
    }

    public Object[] getUpdatedValues() {
        return updatedValues;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
        // The buffers are allocated only the first time the result set becomes updatable, and a
        // later switch back to read-only keeps them; a null rowValues makes this fail with
        // NullPointerException.
        if (getConcurrency() == ResultSet.CONCUR_UPDATABLE && updatedFlags == null) {
            updatedFlags = new boolean[rowValues.length];
            updatedValues = new Object[rowValues.length + 1];
        }
    }

    public int getConcurrency() {
        return concurrency;
    }


    public void fillRow(boolean[] updatedFlags, Object[] updatedValues)
            throws SQLException {
        // Only flagged columns are reapplied, with the 0-based slot turned back into a 1-based
        // column (slot 0 is column 1); updateRow runs even when there is nothing to apply.
        if (updatedValues != null) {
            for (int i = 0; i < updatedFlags.length; i++)
                if (updatedFlags[i])
                    updateObject(i + 1, updatedValues[i]);
        }
        updateRow();
    }

    public void setRowValues(Object[] updatedValues) throws SQLException {
        // Every column is written, not just the flagged ones, so updatedValues needs at least as
        // many entries as there are columns; moveToInsertRow rejects a read-only set before this
        // runs.
        moveToInsertRow();
        if (updatedValues != null) {
            for (int i = 0; i < this.updatedFlags.length; i++) {
                updateObject(i + 1, updatedValues[i]);
            }
        }
        insertRow();
    }

    public void cancelRowUpdates() throws SQLException {
        if (currentRow == Integer.MIN_VALUE)
            throw SQLState.SQLException(
                    "ResultSet.cancelRowUpdates() called when on the insert row.", 139264);
        clearUpdateState();
    }

    protected void clearUpdateState() throws SQLException {
        // With no pending updates nothing is touched, so a read-only set passes here without
        // error.
        if (dirty) {
            dirty = false;
            try {
                for (int i = 0; i < updatedFlags.length; i++) {
                    if (updatedFlags[i]) {
                        updatedFlags[i] = false;
                        updatedValues[i] = null;
                    }
                }
            } catch (NullPointerException e) {
                throw SQLState.SQLException("ResultSet is not updatable.", 139264);
            }
        }
    }


    public void moveToInsertRow() throws SQLException {
        if (getConcurrency() != ResultSet.CONCUR_UPDATABLE)
            throw SQLState.SQLException(
                    "Can't use ResultSet.moveToInsertRow() when it is not updatable.", 139264);
        // A second call while already on the insert row keeps the first saved position instead of
        // overwriting it with the marker.
        if (currentRow != Integer.MIN_VALUE) {
            clearWarnings();
            // Pending edits of the row being left are discarded; this cannot raise the insert-row
            // error because currentRow is not yet the marker.
            cancelRowUpdates();
            savedRow = currentRow;
            currentRow = Integer.MIN_VALUE;
        }
    }


    public void moveToCurrentRow() throws SQLException {
        if (getConcurrency() == ResultSet.CONCUR_UPDATABLE)
            clearRowState();
    }

    protected void clearRowState() throws SQLException {
        if (currentRow == Integer.MIN_VALUE) {
            currentRow = savedRow;
            // Saved positions outside 0 to rowCount-1, such as -1 before the first row, give null
            // row data.
            if (currentRow >= 0 && currentRow < getRowCount2())
                currentRowData = (Object[]) dataStore.get2(currentRow);
            else
                currentRowData = null;
        }
        clearUpdateState();
    }


    public boolean relative(int rows) throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw SQLState.SQLException(
                    "Called ResultSet.relative(int row), but this resultset is TYPE_FORWARD_ONLY.", 139264);
        if (currentRow == Integer.MIN_VALUE)
            throw SQLState.SQLException(
                    "Called ResultSet.relative(int row), but there is no current row.", 139264);
        clearWarnings();
        // The insert row was rejected above, so this only drops pending updates before the move.
        clearRowState();
        return fetchRelative(rows);
    }

    public void updateObject(int columnIndex, Object value) throws SQLException {
        try {
            // Columns are 1-based, so column 3 writes slot 2. The decrement happens before the
            // array access throws, so the error message increments the index back and reports the
            // caller's value, such as 0 or 9.
            updatedFlags[--columnIndex] = true;
            this.updatedValues[columnIndex] = value;
            dirty = true;
        } catch (NullPointerException e) {
            throw SQLState.SQLException("ResultSet is not updatable.", 139264);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw SQLState.SQLException(
                    new StringBuffer().append("An incorrect columnIndex:").append(++columnIndex).append(".").toString(),
                    217346);
        }
    }

    protected abstract ColumnMeta[] createColumnArray(Object[] columnValues);

    /**
     * Builds column metadata from the raw column values and a name lookup over that metadata, in
     * that order, since the lookup reads columnInfos.
     */
    protected void initColumns(Object[] columnValues) {
        this.rowValues = columnValues;
        this.columnInfos = createColumnArray(columnValues);
        this.columnIndexMap = ColumnMeta.buildLookup(columnInfos);
    }

    protected void initialize(Object[] columnValues, com.dorlafen.global.AbstractValueList dataStore) {
        initColumns(columnValues);
        this.dataStore = dataStore;
    }
}
