package com.dorlafen.sql;

import com.dorlafen.storage.LobResource;

/**
 * The row lock of a JSON/XML table (DocumentTable.findRowsById): its rows live in memory, so the
 * lock is a token for the owner over a span of stored row ids (AbstractTable keeps it in its lock
 * cache while it is held, as it keeps a file table's LockedRegion); releasing it frees nothing in
 * a store.
 */
public class ObjectLatch extends LobResource {

    private final long position;

    private final long length;

    private final boolean exclusive;

    public ObjectLatch(Object owner, long position, long length, boolean exclusive) {
        super(owner);
        this.position = position;
        this.length = length;
        this.exclusive = exclusive;
    }

    public long getPosition() {
        return position;
    }

    public long getLength() {
        return length;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    protected void release() {
    }
}
