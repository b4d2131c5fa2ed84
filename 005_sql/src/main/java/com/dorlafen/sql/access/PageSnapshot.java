/*
 * Copyable snapshot of a read position in a row buffer, with per-column null flags, offsets and
 * lengths plus a states array. The arrays are sized from the query state's column count at
 * construction. copyFrom overwrites this snapshot's buffer and arrays from another snapshot. It
 * writes into the existing per-column arrays, so both snapshots need the same column count.
 */
package com.dorlafen.sql.access;

import com.dorlafen.sql.Copyable;

class PageSnapshot implements Copyable {

    boolean closed;
    int position;
    byte buffer[];
    int readOffset;
    int bufferLength;
    boolean nullFlags[];
    int offsets[];
    int lengths[];
    int states[];
    PageCipher pageRef;
    int version;

    PageSnapshot(QueryState querystate) {
        closed = false;
        int i = querystate.columnCount;
        nullFlags = new boolean[i];
        offsets = new int[i];
        lengths = new int[i];
        // states holds one more entry than there are columns.
        states = new int[i + 1];
    }

    public void markClosed() {
        closed = true;
    }

    /**
     * Arguments that are not a PageSnapshot are ignored.
     */
    public void copyFrom(Object obj) {
        if (obj instanceof PageSnapshot) {
            PageSnapshot ap = (PageSnapshot) obj;
            closed = ap.closed;
            position = ap.position;
            bufferLength = ap.bufferLength;
            // A source buffer shorter than twice its used length is copied at full size with the
            // same readOffset and offsets. Otherwise only the used bytes are kept. For example,
            // with a 100-byte buffer and bufferLength 30, only 30 bytes are copied and each offset
            // is reduced by the source's readOffset.
            if (ap.buffer.length < bufferLength << 1) {
                buffer = new byte[ap.buffer.length];
                readOffset = ap.readOffset;
                System.arraycopy(ap.offsets, 0, offsets, 0, offsets.length);
            } else {
                // Copy only the used part and rebase the offsets to zero
                buffer = new byte[bufferLength];
                readOffset = 0;
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = ap.offsets[i] - ap.readOffset;
                }

            }
            // In both branches this copies the used bytes so they start at this snapshot's
            // readOffset.
            System.arraycopy(ap.buffer, ap.readOffset, buffer, readOffset, bufferLength);
            System.arraycopy(ap.nullFlags, 0, nullFlags, 0, nullFlags.length);
            System.arraycopy(ap.lengths, 0, lengths, 0, lengths.length);
            System.arraycopy(ap.states, 0, states, 0, states.length);
            // The pageRef object itself is shared rather than copied.
            pageRef = ap.pageRef;
            version = ap.version;
        }
    }
}
