/*
 * Table view whose rows sit behind a BlobSource taken from the session; navigation, reads,
 * inserts, updates and deletes are all delegated to it. Cursor state lives in a ByteRowBlock whose
 * BlobCursor row counts from 1. Row 0 means before the first row and rowCount+1 means after the
 * last. Single-row fetches are cached by row number; an entry is dropped when its row is updated
 * or deleted.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.SQLState;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CursorResultSet extends BaseTable2 {
    /**
     * Maps a row number to a single-row block; only moveTo with fetch mode 1 fills it.
     */
    private AlterSpec rowCache = new AlterSpec();

    protected CursorResultSet(TransactionLog t, String name, ColumnSpec c, int n, BindContext b) {
        super(t, name, c, n, b);
    }

    protected com.dorlafen.sql.BlobSource getOperation() throws SQLException {
        return ((com.dorlafen.sql.BlobSource) getSession());
    }

    protected boolean isValidRow(int n) throws SQLException {
        if (n < 0) return false;
        return getOperation().isValid(n);
    }

    protected boolean writeRow(Object q, byte[] rowNumber) throws SQLException {
        int row = ByteCodec.toInt(rowNumber);
        // Row numbers below 0 or above the current cached row count are rejected without calling
        // the source. A SQLException from readRow also yields false.
        if ((row < 0) || (row > getRowCount(false))) return false;
        try {
            getOperation().readRow(q, row, false, settings.lockType);
            return true;
        } catch (SQLException ex) {
        }
        return false;
    }

    protected boolean updateRow(Object q, byte[] n) throws SQLException {
        return getOperation().updateRow(q, ByteCodec.toInt(n));
    }

    public void collectRows(Vector line) throws SQLException {
        // Rows are gathered only while isOpen() is false; otherwise line is left as it was.
        if (!isOpen()) {
            getOperation().collectRows(line);
        }
    }

    public ResultSet openResultSet() throws SQLException {
        Vector rows = new Vector();
        collectRows(rows);
        return getOperation().createResultSet(rows, this.cachedName);
    }

    protected int getRowPosition(ByteRowBlock d) throws SQLException {
        return ((BlobCursor) d).row;
    }

    protected void resetPosition(ByteRowBlock d) {
        ((BlobCursor) d).row = 0;
        d.index = 0;
        d.count = 0;
    }

    protected void moveAfterEnd(ByteRowBlock d) throws SQLException {
        ((BlobCursor) d).row = (getRowCount(false) + 1);
        d.index = 0;
        d.count = 0;
    }

    /**
     * A step of 1 from the last known row first calls getRowCount(true) so the count is re-read.
     * Error code 721152 from that call is ignored.
     */
    protected boolean moveRelative(ByteRowBlock d, int step) throws SQLException {
        if (step == 1) {
            if (getRowPosition(d) + 1 == getRowCount(false)) {
                try {
                    getRowCount(true);
                } catch (SQLException e4) {
                    if (e4.getErrorCode() != 721152) {
                        throw e4;
                    }
                }
            }
        }
        // Subtracting index turns row into the row number of the block's first entry. For example,
        // row 10, index 2, count 5 gives a block covering 8..12. Step 2 reaches 12 and stays in
        // the block with index 4; step 3 reaches 13 and goes to moveTo.
        int newPosition = ((BlobCursor) d).row + step;
        ((BlobCursor) d).row -= d.index;

        if ((newPosition < ((BlobCursor) d).row + d.count) && (((BlobCursor) d).row <= newPosition)) {
            d.index = (newPosition - ((BlobCursor) d).row);
            ((BlobCursor) d).row = newPosition;
        } else {
            return moveTo(newPosition, d, d.fetchMode);
        }
        return true;
    }

    protected boolean moveTo(int step, ByteRowBlock d, int from) throws SQLException {
        // A target below 1 parks the cursor before the first row. A target beyond both the cached
        // and the re-read row count parks it after the last row. Both cases return false.
        if (step < 1) {
            resetPosition(d);
            return false;
        }
        if ((step > getRowCount(false))
                && (step > getRowCount(true))) {
            moveAfterEnd(d);
            return false;
        }
        // A cache hit fills d from the stored block without calling the source.
        ByteRowBlock cach = (ByteRowBlock) this.rowCache.get(step);
        if (cach != null) {
            d.copyFrom(cach);
            return true;
        }
        // Only fetch mode 1 uses the cache, and only a fetch that yields exactly one row is
        // stored. When the cache already holds more than getBatchSize() entries, it is cleared
        // entirely rather than trimmed.
        if (from == 1) {
            boolean hasMore = getOperation().fetch(this.handle, step, d, from, this.settings.lockType);
            if (d.count == 1) {
                cach = getOperation().createBlock(this, 1);
                cach.copyFrom(d);
                if (this.rowCache.size() > getBatchSize()) {
                    this.rowCache.clear();
                }
                this.rowCache.put(step, cach);
            }
            return hasMore;
        }

        return getOperation().fetch(this.handle, step, d, from, this.settings.lockType);
    }

    protected int loadRows(int[] q, ResultSet n) throws SQLException {
        BlobSource q1 = getOperation();
        q1.beginLoad();
        int i = 0;
        Object[] objs = new Object[q.length];
        boolean hasNull = false;
        java.util.Calendar cal = this.settings.calendar;
        // Reads each result row's columns, 1-based, into the same objs array, which is refilled
        // and passed to insertRow for every row. Returns the number of rows inserted.
        while (n.next()) {
            for (int x = 0; x < q.length; x++) {
                Object value = n.getObject(x + 1);
                // With a calendar set, java.sql.Date, java.sql.Time and other java.util.Date
                // values each go through their own Clock conversion. Without a calendar, they pass
                // through unchanged.
                if ((value instanceof java.util.Date) && (cal != null)) {
                    if ((value instanceof java.sql.Date))
                        value = Clock.convertDate((java.sql.Date) value, cal, hasNull);
                    else if ((value instanceof java.sql.Time))
                        value = Clock.convertTime((java.sql.Time) value, cal, hasNull);
                    else {
                        value = Clock.convertTimestamp((java.util.Date) value, cal, hasNull);
                    }
                }
                objs[x] = value;
            }
            q1.insertRow(this, q, objs, null, this.settings, this.cachedName);
            i++;
        }
        return i;
    }

    protected int fetchRows(int[] q, Object[] n, Object[] rowNumbers) throws SQLException {
        return getOperation().insertRow(this, q, n, rowNumbers, this.settings, this.cachedName);
    }

    protected boolean updateRows(ByteRowBlock d, int n, int[] q, Object[] rowNumbers, Object[] q1, int[] dependencies, boolean must)
            throws SQLException {
        // Evicts row n's cached block first so a later moveTo cannot serve the contents from
        // before the update; deleteRow does the same.
        removeCached(n);
        return getOperation().updateRows(this, n, d, q, rowNumbers, q1, dependencies, must, this.settings, this.cachedName);
    }

    protected boolean deleteRow(int n, boolean must)
            throws SQLException {
        removeCached(n);
        return getOperation().deleteRow(this, n, must, this.settings, this.cachedName);
    }

    protected Object getValue(ByteRowBlock d, AbstractColumn db, int n, String name)
            throws SQLException {
        // Position 0 has no row, so there is nothing to return.
        if (getRowPosition(d) == 0) return null;
        try {
            // With bit 0 of n set, column type 12 or 1 and charMode 2, the value is decoded on
            // every call and never stored in the block.
            if (((n & 0x1) != 0) &&
                    ((db.getType() == 12) || (db.getType() == 1)) && (this.settings.charMode == 2))
                return getOperation().decodeValue(d.data, d.index * d.width, d.lengths[d.index], db, n, name);
            // In every other case, each cell is decoded at most once per loaded block, with loaded
            // marking the cells already filled.
            if (!d.loaded[d.index][db.columnIndex]) {
                d.values[d.index][db.columnIndex] = getOperation().decodeValue(d.data, d.index * d.width, d.lengths[d.index], db, n, name);
                d.loaded[d.index][db.columnIndex] = true;
            }
            return d.values[d.index][db.columnIndex];
        } catch (NullPointerException e4) {
            // A NullPointerException while decoding is reported as access to a closed table, with
            // error 393216.
            throw SQLState.SQLException(new StringBuffer().append("You are trying to access a closed table ").append(getTableName()).toString(), 393216);
        }
    }

    /**
     * A SQLException from removing the listener is ignored.
     */
    protected void abort(ChangeListener q) {
        try {
            getOperation().removeListener(q);
        } catch (SQLException e2) {
        }
    }

    protected void removeCached(int n) {
        this.rowCache.remove(n);
    }

    protected void clearCache() {
        this.rowCache.clear();
    }
}
