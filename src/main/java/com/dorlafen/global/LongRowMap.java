package com.dorlafen.global;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The row id of each key of a unique in-memory index (MemoryIndex's plain store). Byte-array keys
 * (encoded index keys) are compared by content. An absent key reads as Long.MIN_VALUE.
 */
public class LongRowMap {

    private final HashMap<Object, Long> rows;

    public LongRowMap(int capacity) {
        rows = new HashMap<Object, Long>(capacity < 1 ? 1 : capacity);
    }

    private static Object keyOf(Object key) {
        return key instanceof byte[] ? ByteBuffer.wrap((byte[]) key) : key;
    }

    /** Stores rowId under key; returns the row id it replaces, or Long.MIN_VALUE. */
    public synchronized long put(Object key, long rowId) {
        Long old = rows.put(keyOf(key), Long.valueOf(rowId));
        return old == null ? Long.MIN_VALUE : old.longValue();
    }

    /** The row id of key, or Long.MIN_VALUE. */
    public synchronized long get(Object key) {
        Long id = rows.get(keyOf(key));
        return id == null ? Long.MIN_VALUE : id.longValue();
    }

    public long find(Object key) {
        return get(key);
    }

    /** Removes key; returns its row id, or Long.MIN_VALUE. */
    public synchronized long remove(Object key) {
        Long old = rows.remove(keyOf(key));
        return old == null ? Long.MIN_VALUE : old.longValue();
    }

    public synchronized int size() {
        return rows.size();
    }

    public synchronized void clear() {
        rows.clear();
    }

    /** The row ids of all keys (in no particular order). */
    public synchronized long[] toArray() {
        long[] ids = new long[rows.size()];
        int i = 0;
        for (Iterator<Long> it = rows.values().iterator(); it.hasNext();)
            ids[i++] = it.next().longValue();
        return ids;
    }
}
