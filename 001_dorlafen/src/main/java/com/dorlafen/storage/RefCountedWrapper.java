package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Reference counted wrapper of a lease; the wrapped lease is released and closed when the count drops to zero.
 */
public class RefCountedWrapper extends Lease {

    Lease delegate;

    StreamHandleCache owner; // Stream Handler Cache

    protected RefCountedWrapper(Lease server, StreamHandleCache owner) {
        super(server.getValue());
        this.delegate = server;
        this.owner = owner;
        incrementRefCount();
    }

    public long getStart() {
        return delegate.getStart();
    }

    public long getEnd() {
        return delegate.getEnd();
    }

    int refCount = 0;

    /**
     * increment refCount
     */
    protected void incrementRefCount() {
        this.refCount++;
    }

    protected void close() throws SQLException {
        refCount--;
        if (this.refCount <= 0) {
        	// release this lease to pool
            owner.release(this);
            // close the wrapped lease
            delegate.close();
        }
    }
}
