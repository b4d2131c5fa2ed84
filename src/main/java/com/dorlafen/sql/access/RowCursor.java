package com.dorlafen.sql.access;

import com.dorlafen.global.ByteCodec;

/**
 * Where the index entry IndexPage is looking at stands: the bytes holding it (the page, or raw when
 * a prefix-compressed entry had to be rebuilt), the start of its key, the length of the part of
 * the key compared (the first columnCount columns), and end, the start of its 4-byte row pointer.
 */
class RowCursor {
    byte[] data;
    byte[] raw;
    int start;
    int end;
    int keyLength;
    /** How many leading index columns a comparison covers. */
    final int columnCount;

    RowCursor(int columnCount) {
        this.columnCount = columnCount;
    }

    /** The row the entry points at: a 3-byte big-endian page number, then the row index byte, at end. */
    long getRowId() {
        return AccessTable.makeRowId(ByteCodec.readIntBE(data, end, 3), ByteCodec.toUnsigned(data[end + 3]));
    }
}
