/*
 * Lease over a byte range given by a start position and a size. Both are validated on
 * construction, and an open flag is cleared by close.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.Lease;

import java.sql.SQLException;

public class PositionRange extends Lease
{
    private final long position;
    private final long size;
    private final boolean lockable;
    private boolean open;
    
    public PositionRange(final Object o, final long position, final long size, final boolean lockable) {
        super(o);
        if (position < 0L) {
            throw new IllegalArgumentException("Negative position");
        }
        if (size < 0L) {
            throw new IllegalArgumentException("Negative size");
        }
        // Catches long overflow: a position of Long.MAX_VALUE with a size of 1 wraps to a negative
        // sum and is rejected.
        if (position + size < 0L) {
            throw new IllegalArgumentException("Negative position + size");
        }
        this.position = position;
        this.size = size;
        this.lockable = lockable;
        this.open = true;
    }
    
    public final long getStart() {
        return this.position;
    }
    
    public final long getEnd() {
        // Returns the size passed in, not start plus size.
        return this.size;
    }
    
    protected synchronized void close() throws SQLException {
        // Closing twice is harmless; only the first call changes the flag.
        if (this.open) {
            this.open = false;
        }
    }
    
    public final String toString() {
        // Formats the range as position:size, for example 100:20.
        return new StringBuffer().append(this.position).append(":").append(this.size).toString();
    }
}
