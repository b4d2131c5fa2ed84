package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Reference counted wrapper of a lease; the wrapped lease is released and closed when the count drops to zero.
 */
public class RefCountedWrapper extends LobResource {

    LobResource delegate;

    StreamHandleCache owner; // Stream Handler Cache

    protected RefCountedWrapper(LobResource server, StreamHandleCache owner) {
        super(server.getHandle());
        this.delegate = server;
        this.owner = owner;
        incrementRefCount();
    }

    public long getPosition() {
        return delegate.getPosition();
    }

    public long getLength() {
        return delegate.getLength();
    }

    int refCount = 0;

    /**
     * increment refCount
     */
    protected void incrementRefCount() {
        this.refCount++;
    }

    protected void release() throws SQLException {
        refCount--;
        if (this.refCount <= 0) {
        	// release this lease to pool
            owner.release(this);
            // close the wrapped lease
            delegate.release();
        }
    }
}
