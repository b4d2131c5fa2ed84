package com.dorlafen.data;

import com.dorlafen.global.ObjectArrayList;

import java.nio.ByteBuffer;

/**
 * The keys waiting for one level of an index tree while the tree is built bottom-up from sorted
 * entries (NtxIndex.sortIntoRuns): keys are appended in order and taken off the front a page at
 * a time.
 */
public class SortRun extends ObjectArrayList {

    public SortRun(long capacity) {
        super((int) capacity);
    }

    /** Number of keys held. */
    public int getCount() {
        return size();
    }

    /**
     * Key i as bytes. Keys appended as the hash-map form of global.ArrayUtils.toKey (a wrapped
     * copy) are unwrapped.
     */
    public byte[] getRecord(int i) {
        Object key = get(i);
        return key instanceof ByteBuffer ? ((ByteBuffer) key).array() : (byte[]) key;
    }

    /** Appends a key after those held (they are taken off in order). */
    public void setFirstKey(Object key) {
        add(key);
    }

    /** Drops every key, once the level's last page is written. */
    public void reset() {
        clear();
    }

    /** Drops keys from..to-1, the ones just written out as a page. */
    public void setRange(int from, int to) {
        removeRange(from, to);
    }
}
