/*
 * LobResource over a handle that carries a fixed start position and length, both checked at
 * construction, plus an active flag that release() clears.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.LobResource;

import java.sql.SQLException;

/**
 * Lob resource that only uses a part of the underlying data.
 */
public class OffsetLengthStream extends LobResource {
    private final long position;
    private final long length;
    private final boolean shared;

    private boolean active;

    public OffsetLengthStream(Object handle, long position, long length, boolean shared) {
        super(handle);
        if (position < 0)
            throw new IllegalArgumentException("Negative position");
        if (length < 0)
            throw new IllegalArgumentException("Negative size");
        // Catches overflow of the end offset: a position of Long.MAX_VALUE with a length of 1
        // wraps to a negative sum and is rejected.
        if (position + length < 0)
            throw new IllegalArgumentException("Negative position + size");

        this.position = position;
        this.length = length;
        this.shared = shared;
        this.active = true;
    }

    public final long getPosition() {
        return position;
    }

    public final long getLength() {
        return length;
    }

    /**
     * Only sets active to false, under the instance lock; repeated calls leave it false.
     */
    protected synchronized void release() throws SQLException {
        if (active) {
            active = false;
        }
    }

    /**
     * Formats as position:length, for example 100:20.
     */
    public final String toString() {
        return new StringBuffer().append(position).append(":").append(length).toString();
    }
}
