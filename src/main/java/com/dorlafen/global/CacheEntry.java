package com.dorlafen.global;

/**
 * Chained bucket entry of a BaseCache: a long key, its value and the next entry of the bucket.
 */
public class CacheEntry {

    public long key;

    public Object value;

    public CacheEntry next;

    public CacheEntry(long key, Object value, CacheEntry next) {
        this.key = key;
        this.value = value;
        this.next = next;
    }
}
