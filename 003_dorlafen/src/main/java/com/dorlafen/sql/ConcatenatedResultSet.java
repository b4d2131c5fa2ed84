/*
 * Presents two result sets as one read-only, scroll-insensitive result: positions 0 to n-1 are the
 * first input's rows, and after them come the second input's rows. One zero-based cursorPosition,
 * with -1 meaning before the first row, is the state all navigation shares. moveRelative maps that
 * position onto the right input, calls absolute on it and takes its current row data. Row counts
 * are the sum of the two inputs' counts, while the column metadata and the table name come from
 * the first input. writeObject and readObject serialize the type, the columns and both inputs, and
 * every update method throws.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

public class ConcatenatedResultSet extends AbstractResultSet {
    /**
     * Both inputs are closed and set to null by close.
     */
    protected BaseResultSet first, second;

    public String getTableName() {
        return first.getTableName();
    }

    public ConcatenatedResultSet(BaseResultSet firstResult, BaseResultSet secondResult)
            throws SQLException {
        super();
        first = firstResult;
        second = secondResult;
        // Each input is made scroll-insensitive, and read-only when it is a CachedResultSet,
        // because moveRelative positions them with absolute.
        first.setResultSetType(TYPE_SCROLL_INSENSITIVE);
        if (first instanceof CachedResultSet)
            ((CachedResultSet) first)
                    .setConcurrency(CONCUR_READ_ONLY);
        second.setResultSetType(TYPE_SCROLL_INSENSITIVE);
        if (second instanceof CachedResultSet)
            ((CachedResultSet) second)
                    .setConcurrency(CONCUR_READ_ONLY);

        // Shares the first input's row value array.
        rowValues = first.getRowValues();
        columnInfos = firstResult.getColumnInfos();
        // -1 means before the first row.
        cursorPosition = -1;
        columnIndexMap = ColumnMeta.buildLookup(columnInfos);
    }

    public void close()
            throws SQLException {
        closed = true;
        if (first != null) {
            first.close();
            first = null;
        }
        if (second != null) {
            second.close();
            second = null;
        }
    }

    public int getRowCount(boolean force)
            throws SQLException {
        // The force flag is passed to both inputs; 3 rows and 2 rows give 5.
        return first.getRowCount(force) + second.getRowCount(force);
    }

    protected void positionAfterLast()
            throws SQLException {
        // The after-last position equals the total count, so it is 5 for 3 + 2 rows.
        cursorPosition = getRowCount(true);
        currentRowData = null;
    }

    protected void positionBeforeFirst()
            throws SQLException {
        cursorPosition = -1;
        currentRowData = null;
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        try {
            // A scroll-sensitive type is written as scroll-insensitive, and any other type is
            // written unchanged.
            switch (getType()) {
                case TYPE_SCROLL_SENSITIVE:
                    stream.writeInt(TYPE_SCROLL_INSENSITIVE);
                    break;
                default:
                    stream.writeInt(getType());
            }
            int c = columnInfos.length;
            stream.writeInt(c);
            for (int i = 0; i < c; i++)
                stream.writeObject(columnInfos[i]);
            stream.writeObject(first);
            stream.writeObject(second);
        } catch (SQLException e) {
            // Only the message of the SQLException is kept in the IOException.
            throw new IOException(e.getMessage());
        }
    }

    private void readObject(ObjectInputStream stream)
            throws SQLException, IOException, ClassNotFoundException {
        // The stored type is read so that the stream stays in step, and the next line then
        // overrides it with scroll-insensitive.
        setResultSetType(stream.readInt());
        setResultSetType(TYPE_SCROLL_INSENSITIVE);
        int n = stream.readInt();
        columnInfos = new ColumnMeta[n];
        rowValues = columnInfos;
        for (int i = 0; i < n; i++)
            columnInfos[i] = (ColumnMeta) stream.readObject();
        first = (BaseResultSet) stream.readObject();
        second = (BaseResultSet) stream.readObject();
        fetchDirection = FETCH_FORWARD;
        cursorPosition = -1;
        columnIndexMap = ColumnMeta.buildLookup(columnInfos);
    }

    // Moves over the rows of the first result set, then continues into the second.
    protected boolean moveRelative(int rows)
            throws SQLException {
        checkNotClosed();
        // Example with 3 rows in first and 2 in second: at 2, a step of 1 gives 3, which is past
        // first, so second.absolute(1) is called. From -1, a step of 5 gives 4, so
        // second.absolute(2) is called. From 2, a step of 3 gives 5, which moves after the last
        // row.
        cursorPosition += rows;
        if (cursorPosition < 0) {
            positionBeforeFirst();
            return false;
        }
        int n = first.getRowCount(true);
        if (cursorPosition < n) {
            // absolute is one-based, hence the +1.
            first.absolute(cursorPosition + 1);
            currentRowData = first.getCurrentRowData();
            return true;
        }
        // Turns the position into an index within the second input.
        n = cursorPosition - n;
        if (n >= second.getRowCount(true)) {
            positionAfterLast();
            return false;
        }
        second.absolute(n + 1);
        currentRowData = second.getCurrentRowData();
        return true;
    }

    /* AbstractResultSet's and BaseResultSet's names for the members above. */

    /** The rows of both inputs as far as they are known. */
    protected int getRowCount2() {
        // Uses the inputs' no-argument counts, unlike getRowCount(true).
        return first.getRowCount() + second.getRowCount();
    }

    protected ColumnMeta[] createColumnArray(Object[] columnValues) {
        return ColumnInfo.toColumnInfos(columnValues, getTableName());
    }

    protected void resetToBeforeFirst() throws SQLException {
        positionBeforeFirst();
    }

    protected void resetToAfterLast() throws SQLException {
        positionAfterLast();
    }

    protected boolean fetchRelative(int rows) throws SQLException {
        return moveRelative(rows);
    }

    public int readBlock(boolean force) throws SQLException {
        return getRowCount(force);
    }

    /** Drops the row of the last step; moveRelative reads the next one from first or second. */
    protected void clearRowState() throws SQLException {
        currentRowData = null;
    }

    /** The concatenation is read-only (its inputs are made so): rows can't be changed through it. */
    public void fillRow(boolean[] updatedFlags, Object[] updatedValues) throws SQLException {
        // Always throws: no row of a concatenation can be changed.
        throw new SQLException("Can't update a row of a concatenated result set.", null, 139264);
    }

    public void setRowValues(Object[] updatedValues) throws SQLException {
        throw new SQLException("Can't update a row of a concatenated result set.", null, 139264);
    }

    /* The read-only members a concatenation answers itself (its inputs are read-only). */

    public String getCursorName() throws SQLException {
        // Always throws, because the concatenation has no cursor name.
        throw SQLState.SQLException("That CONCUR_READ_ONLY resultSet hasn't cursorName.", 393216);
    }

    public void insertRow() throws SQLException {
        throw SQLState.SQLException("Can't call ResultSet.insertRow() because it is not updatable.", 139264);
    }

    public void deleteRow() throws SQLException {
        throw SQLState.SQLException("Can't call ResultSet.deleteRow() because it is not updatable.", 139264);
    }

    public void updateRow() throws SQLException {
        throw SQLState.SQLException("Can't call ResultSet.updateRow() because it is not updatable.", 139264);
    }

    /** The rows are those of the inputs as read: there is nothing to refresh. */
    public void refreshRow() throws SQLException {
    }

    public boolean isAfterLast() throws SQLException {
        // Uses the forced count; on an empty set, position -1 is not reported as after the last
        // row.
        return cursorPosition >= getRowCount(true);
    }

    public boolean isLast() throws SQLException {
        // before the first row is never the last, also on an empty set
        if (cursorPosition < 0)
            return false;
        // With 5 rows the last position is 4.
        return cursorPosition == getRowCount(true) - 1;
    }

    public boolean rowUpdated() throws SQLException {
        return false;
    }

    public boolean rowInserted() throws SQLException {
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return false;
    }

    /** Row 1 is the first, -1 the last; a row outside the set leaves the cursor before or after it. */
    public boolean absolute(int row) throws SQLException {
        if (resultSetType == TYPE_FORWARD_ONLY)
            throw SQLState.SQLException(
                    "Called ResultSet.absolute(int row), but this resultset is TYPE_FORWARD_ONLY.", 139264);
        // Row 0 is rejected, because positive rows count from 1 and negative rows count back from
        // the end.
        if (row == 0)
            throw SQLState.SQLException("Row is 0 in ResultSet.absolute(int row).", 139264);
        clearWarnings();
        // Converts to a zero-based target. With 5 rows, row 2 gives 1, row -1 gives 4, and row -7
        // gives -2, which leaves the cursor before the first row.
        int target = row > 0 ? row - 1 : getRowCount(true) + row;
        // Moves by the difference from the current position, so moveRelative lands exactly on the
        // target.
        if (target >= 0 && target < getRowCount(true))
            return moveRelative(target - cursorPosition);
        if (target < 0)
            positionBeforeFirst();
        else
            positionAfterLast();
        return false;
    }

    private static final long STREAM_VERSION = 3L;
}
