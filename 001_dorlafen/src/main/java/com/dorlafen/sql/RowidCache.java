package com.dorlafen.sql;

import com.dorlafen.global.ArrayRecordList;
import com.dorlafen.global.IntHashtable;
import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

/**
 * Tracks a connection's pending requests and caches row entries keyed by rowid.
 */
public class RowidCache {
    private ConnectionPool connection;
    private ArrayRecordList pendingQueue = new ArrayRecordList();
    protected ObjectArrayList activeQueue = new ObjectArrayList();
    protected IntHashtable rowidMap = new IntHashtable();
    protected int maxRowid;

    /**
     * Create an instance bound to a connection pool.
     *
     * @param connection
     * @throws java.sql.SQLException
     */
    public RowidCache(ConnectionPool connection) throws SQLException {
        this.connection = connection;
        // The upper bound for cacheable rowids is fixed once, at construction.
        maxRowid = connection.acquireTimeout(true, 3000);
    }

    protected int getMaxRowid() {
        return maxRowid;
    }

    protected void enqueueRequest(ConnectionRequest request) {
        pendingQueue.add(request);
    }

    /*
     * Remove a pending request; notify the connection once none are left.
     */
    protected void submitRequest(ConnectionRequest request) {
        // Removal and the size check share one lock, so notifyIdle fires only when the queue is
        // empty right after a removal.
        synchronized (pendingQueue) {
            pendingQueue.remove(request);
            if (pendingQueue.size() == 0) {
                connection.notifyIdle(this);
            }
        }
    }

    protected boolean isIdle() {
        synchronized (activeQueue) {
            return activeQueue.size() == 0;
        }
    }

    /*
    * Add an entry if its rowid is in range and not cached yet.
     *
     * @param rowid The new entry.
    */
    protected void cacheRow(RowidEntry rowid) {
        synchronized (activeQueue) {
            // Only rowids from 1 to maxRowid are cached. A duplicate rowid is ignored, so the
            // first entry wins, and the queue and map always change together.
            if ((rowid.rowid <= maxRowid) &&
                    (rowid.rowid > 0) &&
                    (rowidMap.get(rowid.rowid) == null)) {
                activeQueue.add(rowid);
                rowidMap.put(rowid.rowid, rowid);
            }
        }
    }
}
