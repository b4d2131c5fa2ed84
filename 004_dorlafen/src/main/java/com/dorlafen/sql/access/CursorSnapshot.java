/*
 * Keeps the decoded state of a cursor's current Access row so that it can be restored later. That
 * state is the row bytes, the per-column null flags, lengths, sizes and offsets, and the page and
 * slot the row came from. assign either copies another snapshot or parses a BinaryValue record
 * with AccessDataPage.parseRowLayout. reset marks the snapshot valid and rewinds position to zero.
 */
package com.dorlafen.sql.access;

import com.dorlafen.sql.BinaryValue;
import com.dorlafen.sql.CursorState;

class CursorSnapshot implements CursorState {
    boolean valid = false;
    int position;
    byte[] data;
    int offset;
    int count;
    boolean[] nullFlags;
    int[] lengths;
    int[] sizes;
    int[] offsets;
    AccessDataPage page;
    int index;
    AccessTable table;

    public void reset() {
        valid = true;
        position = 0;
    }

    /**
     * The per-column arrays are sized by the table's nullBitCount, and offsets has one extra slot
     * that closes the last column. assign copies into these arrays, so the source must have arrays
     * at least as long.
     */
    CursorSnapshot(AccessTable table) {
        this.table = table;
        int nullCount = table.nullBitCount;
        nullFlags = new boolean[nullCount];
        lengths = new int[nullCount];
        sizes = new int[nullCount];
        offsets = new int[nullCount + 1];
    }

    public void assign(Object from) {
        if (from instanceof CursorSnapshot) {
            CursorSnapshot snapshot = (CursorSnapshot) from;
            valid = snapshot.valid;
            position = snapshot.position;
            count = snapshot.count;
            // If the source buffer is shorter than twice the row length, a buffer of the same size
            // is made and the source offset is kept. Otherwise only count bytes are copied,
            // starting at 0, and each length is shifted down by the source offset.
            if (snapshot.data.length < (count << 1)) {
                data = new byte[snapshot.data.length];
                offset = snapshot.offset;
                System.arraycopy(snapshot.lengths, 0, lengths, 0, lengths.length);
            } else {
                data = new byte[count];
                offset = 0;
                for (int i = 0; i < lengths.length; i++) {
                    lengths[i] = snapshot.lengths[i] - snapshot.offset;
                }
            }
            System.arraycopy(snapshot.data, snapshot.offset, data, offset, count);
            System.arraycopy(snapshot.nullFlags, 0, nullFlags, 0, nullFlags.length);
            System.arraycopy(snapshot.sizes, 0, sizes, 0, sizes.length);
            System.arraycopy(snapshot.offsets, 0, offsets, 0, offsets.length);
            page = snapshot.page;
            index = snapshot.index;
        } else if (from instanceof BinaryValue) {
            // A record a transaction wrote (its pending row) is read as a row of the page.
            byte[] record = ((BinaryValue) from).getBytes();
            AccessDataPage.parseRowLayout(this, table, record, 0, record.length);
        }
    }
}
