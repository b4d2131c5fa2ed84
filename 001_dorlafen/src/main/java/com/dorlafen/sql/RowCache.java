/*
 * Holds per-table row state for a CachedTable: a queue of pending scans, dirty rows kept both as a
 * list and in a key-indexed cache, and a set of keys to ignore. Each collection is guarded by its
 * own monitor. The timeout comes from the table's getSizeFor with 3000 as the fallback argument.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Row cache of a CachedTable.
 */
public class RowCache {
    private CachedTable owner;
    protected int timeout;
    private com.dorlafen.global.ArrayRecordList pendingQueue = new com.dorlafen.global.ArrayRecordList();
    protected com.dorlafen.global.ObjectArrayList dirtyRows = new com.dorlafen.global.ObjectArrayList();
    protected com.dorlafen.global.BaseCache rowMap = new com.dorlafen.global.BaseCache();
    private com.dorlafen.global.ObjectArrayList ignoredKeys = new com.dorlafen.global.ObjectArrayList();

    public RowCache(CachedTable t) throws SQLException {
        owner = t;
        timeout = t.getSizeFor(true, 3000);
    }

    protected int getTimeout() {
        return timeout;
    }

    protected void queueRemoval(DeleteFilteredScan p) {
        synchronized (pendingQueue) {
            pendingQueue.add(p);
        }
    }

    protected void queueWrite(DeleteFilteredScan r) {
        synchronized (pendingQueue) {
            pendingQueue.append(r);

            if (pendingQueue.size() == 0) {
                owner.removeCallback(this);
            }
        }
    }

    protected boolean isClean() {
        synchronized (dirtyRows) {
            return dirtyRows.size() == 0;
        }
    }

    /**
     * A row is taken only when its decoded key is positive, the key is not ignored, and rowMap has
     * no entry for it. The row goes into dirtyRows and rowMap together.
     */
    protected void addRow(RowRecord row) {
        synchronized (dirtyRows) {
            // isIgnoredKey locks ignoredKeys while dirtyRows is held, so the lock order is
            // dirtyRows and then ignoredKeys.
            if (owner.decodeInt(row.key) > 0 && !isIgnoredKey(row.key) && rowMap.get(row.key) == null) {
                dirtyRows.add(row);
                rowMap.put(row.key, row);
            }
        }
    }

    protected void addIgnoredKey(byte[] key) {
        synchronized (ignoredKeys) {
            ignoredKeys.add(key);
        }
    }

    protected boolean isIgnoredKey(byte[] key) {
        synchronized (ignoredKeys) {
            return (ignoredKeys.contains(key));
        }
    }
}
