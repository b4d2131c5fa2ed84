/*
 * Pairs an integer key with copied key-record and data bytes; equals and hashCode look only at the
 * integer, so instances with equal keys match however their bytes differ.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;

public class IndexKey {
    public int key;
    public final byte[] keyBytes;
    public byte[] valueBytes;

    public IndexKey(int key, byte[] keyRecord, byte[] data) {
        this.key = key;
        keyBytes = ArrayUtils.copyOf(keyRecord);
        valueBytes = ArrayUtils.copyOf(data);
    }

    public boolean equals(Object pac) {
        if (pac instanceof IndexKey) {
            return this.key == ((IndexKey) pac).key;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return key;
    }
}
