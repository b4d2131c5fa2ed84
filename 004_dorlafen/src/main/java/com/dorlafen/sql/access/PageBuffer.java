/*
 * Holds a page's bytes with fixed-size id and offset arrays. readRowId decodes a 3-byte big-endian
 * page number and a 1-byte unsigned slot at pos into a row id.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ByteCodec;

class PageBuffer {
    byte[] data;
    int[] ids;
    int[] offsets;
    int pos;
    byte[] raw;

    PageBuffer(int size) {
        this.ids = new int[size];
        this.offsets = new int[size];
    }

    long readRowId() {
        return AccessTable.makeRowId(ByteCodec.readIntBE(this.data, this.pos, 3),
                ByteCodec.toUnsigned(this.data[this.pos + 3]));
    }
}
