/*
 * Runs cursor operations for a table by handing each read, write, lock and key lookup to the
 * ClobSource taken from the session. Rows are read through ByteRowSet windows of keys, values and
 * loaded flags. seek tries to move within the current window before it asks the source, and
 * single-row fetches are kept in a KeyCache keyed by row key. Every update and delete calls
 * markKey first, so a cached row for that key is dropped before the source changes it.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Clock;
import com.dorlafen.global.KeyCache;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnSpec;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class QueryCursor extends BaseTable2 {
    /**
     * Holds private single-row copies made by seekKey, and is emptied whole whenever it has grown
     * past the batch size.
     */
    private KeyCache cache = new KeyCache();

    protected QueryCursor(TransactionLog database, String id, ColumnSpec cols, int cacheSize, BindContext ctx) {
        super(database,id,cols,cacheSize,ctx);
    }

    protected ClobSource getStatement() throws SQLException {
        // The session is cast, so a session that is not a ClobSource fails here with
        // ClassCastException.
        return (ClobSource)this.getSession();
    }

    protected boolean matchBytes(byte[] key) throws SQLException {
        ClobSource db = this.getStatement();
        return db.containsKey(key);
    }

    protected boolean writeRow(Object row, byte[] key) throws SQLException {
        // An already locked key and a lock call that throws both yield false, so callers see a
        // failed lock as a return value rather than an exception.
        if(this.getStatement().isLocked(key)) {
            return false;
        } else {
            try {
                ClobSource e = this.getStatement();
                e.lock(row, key, false, super.connection.timeout);
                return true;
            } catch (SQLException ex) {
                return false;
            }
        }
    }

    protected boolean updateRow(Object row, byte[] key) throws SQLException {
        ClobSource db = this.getStatement();
        return db.unlock(row, key);
    }

    public void fetchAll(Vector result) throws SQLException {
        if(!this.isOpen()) {
            ClobSource db = this.getStatement();
            db.fillRows(result);
        }

    }

    public ResultSet getResultSet() throws SQLException {
        Vector all = new Vector();
        this.fetchAll(all);
        return this.getStatement().toResultSet(all,this.cachedName);
    }

    protected boolean seek(ByteRowSet rows, int step) throws SQLException {
        // The target key comes from the source, counted step keys away from the current one. The
        // slot step places away is tried first, so position 3 and step 1 check slot 4; then the
        // whole window is scanned, and only then is the source queried with the window's fetch
        // size.
        byte[] key = this.fetchBytes(rows.keys[rows.position], step);
        int offset = rows.position + step;

        int i;
        if(offset < rows.count && offset >= 0 && ArrayUtils.equals(rows.keys[offset], key)) {
            rows.position = offset;
            return true;
        } else {
            for(i = 0; i < rows.count; ++i) {
                if(ArrayUtils.equals(rows.keys[i], key)) {
                    rows.position = i;
                    return true;
                }
            }

            ByteRowSet queue = rows;
            i = rows.fetchSize;
            return this.seekKey(key, queue, i);
        }
    }

    protected boolean seekKey(byte[] key, ByteRowSet q, int size) throws SQLException {
        // A cached hit is copied into q, so the caller's window never shares an array with a cache
        // entry.
        ByteRowSet queue = (ByteRowSet)this.cache.get(key);
        if(queue != null) {
            q.copyFrom(queue);
            return true;
        } else if(size == 1) {
            ClobSource e = this.getStatement();
            boolean r = e.fetch(super.database, key, q, size, super.connection.timeout);
            // Only a fetch of exactly one row is cached, and it is stored as a new one-row set so
            // later reuse of q cannot change it.
            if(q.count == 1) {
                queue = this.getStatement().newRowSet(1);
                queue.copyFrom(q);
                // Clearing runs before the put: with a batch size of 100 the cache can reach 101
                // entries, and the next put leaves just 1.
                if(this.cache.size() > this.getBatchSize()) {
                    this.cache.clear();
                }

                this.cache.put(queue.keys[0], queue);
            }

            return r;
        } else {
            ClobSource db = this.getStatement();
            return db.fetch(super.database, key, q, size, super.connection.timeout);
        }
    }

    public byte[] fetchBytes(byte[] key, int newPos) throws SQLException {
        ClobSource db = this.getStatement();
        byte[] re = db.relativeKey(key, newPos);
        return re;
    }

    protected int loadRows(int[] index, ResultSet rs) throws SQLException {
        ClobSource db = this.getStatement();
        // prepare is called once before the loop, and the same values array is refilled for every
        // result row.
        db.prepare();
        int count = 0;
        Object[] values = new Object[index.length];
        boolean cal = false;
        Calendar day = super.connection.calendar;

        while(rs.next()) {
            for(int v = 0; v < index.length; ++v) {
                // JDBC columns are 1-based, so value v comes from column v + 1.
                Object thisRow = rs.getObject(v + 1);
                // java.sql.Date and Time are tested before the fallback because both, like
                // Timestamp, extend java.util.Date. With no connection calendar, values pass
                // through unchanged.
                if(thisRow instanceof Date && day != null) {
                    if(thisRow instanceof java.sql.Date) {
                        thisRow = Clock.adjustDate((java.sql.Date)thisRow, day, cal);
                    } else if(thisRow instanceof Time) {
                        thisRow = Clock.adjustTime((Time)thisRow, day, cal);
                    } else {
                        thisRow = Clock.adjustTimestamp((Date)thisRow, day, cal);
                    }
                }

                values[v] = thisRow;
            }

            db.insertRow(this, index, values, null, super.connection, this.cachedName);
            ++count;
        }

        return count;
    }

    protected byte[] buildRow(int[] column, Object[] value, Object[] userRow) throws SQLException {
        ClobSource db = this.getStatement();
        db.prepare();
        byte[] r = db.insertRow(this, column, value, userRow, super.connection, this.cachedName);
        return r;
    }

    protected byte[] buildRecord(ByteRowSet r, byte[] key, int[] column, Object[] value, Object[] userRow, int[] userColumn, boolean insert) throws SQLException {
        this.markKey(key);
        ClobSource db = this.getStatement();
        return db.updateRecord(this, key, r, column, value, userRow, userColumn, insert, super.connection, this.cachedName);
    }

    protected boolean checkKey(byte[] key, boolean n) throws SQLException {
        this.markKey(key);
        ClobSource db = this.getStatement();
        return db.deleteRecord(this, key, n, super.connection, this.cachedName);
    }

    protected Object getValue(ByteRowSet rows, AbstractColumn column, int flags, String mode) throws SQLException {
        ClobSource dbPackage = this.getStatement();
        // A deleted row yields null without touching the window's cached values.
        if(dbPackage.isDeleted(rows.keys[rows.position])) {
            return null;
        } else {
            try {
                // Columns beyond the cached width and character columns read in this mode bypass the row cache.
                if(column.columnIndex >= rows.loaded[0].length || flags != 7 && (flags & 1) != 0 && (column.getType() == 12 || column.getType() == 1)) {
                    // For example, flags 3 is not 7 and has bit 1 set, so such character columns
                    // are read from the source on every call, while flags 7 goes through the
                    // cache.
                    return dbPackage.readValue(rows, column, flags, mode);
                } else {
                    // Each cell is read from the source at most once while its loaded flag stays
                    // set, and is then served from values.
                    if(!rows.loaded[rows.position][column.columnIndex]) {
                        rows.values[rows.position][column.columnIndex] = dbPackage.readValue(rows, column, flags, mode);
                        rows.loaded[rows.position][column.columnIndex] = true;
                    }

                    return rows.values[rows.position][column.columnIndex];
                }
            } catch (NullPointerException ex) {
                throw SQLState.SQLException("You are trying to access a closed table " + this.getTableName(), 393216);
            }
        }
    }

    protected void initWindow(ByteRowSet rows) throws SQLException {
        // The window keeps only a starting key and count 0, so nothing in it counts as loaded
        // until rows are fetched.
        rows.keys[0] = this.getFirstKey();
        rows.position = 0;
        rows.count = 0;
    }

    protected void resetWindow(ByteRowSet dataPackage) throws SQLException {
        // Same as initWindow, but starts from the last key.
        dataPackage.keys[0] = this.getLastKey();
        dataPackage.position = 0;
        dataPackage.count = 0;
    }

    protected byte[] getFirstKey() throws SQLException {
        ClobSource db = this.getStatement();
        return db.firstKey();
    }

    protected byte[] getLastKey() throws SQLException {
        ClobSource db = this.getStatement();
        return db.lastKey();
    }

    protected int getPosition(byte[] key) throws SQLException {
        ClobSource db = this.getStatement();
        return db.positionOf(key);
    }

    protected void abort(ChangeListener f) {
        try {
            ClobSource ex = this.getStatement();
            ex.removeListener(f);
        } catch (SQLException e) {
            ;
        }

    }

    protected void markKey(byte[] key) {
        this.cache.remove(key);
    }

    protected void clearCache() {
        this.cache.clear();
    }
}
