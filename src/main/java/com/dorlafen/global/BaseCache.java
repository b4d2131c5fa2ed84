package com.dorlafen.global;

/**
 * Hash table of CacheEntry chains keyed by long, the storage of the caches built on it
 * (HitCountCache): buckets, the entry count, and the count at which the table grows (three
 * quarters of its length).
 */
public class BaseCache {

    protected CacheEntry[] buckets;

    protected int count;

    protected int threshold;

    public BaseCache(int initialCapacity) {
        if (initialCapacity < 1)
            initialCapacity = 1;
        buckets = new CacheEntry[initialCapacity];
        threshold = (int) (initialCapacity * 0.75f);
    }

    /** A table of the default length (101 buckets; CachedTable's row cache). */
    public BaseCache() {
        this(101);
    }

    /** The value stored under key, or null. */
    public synchronized Object get(long key) {
        for (CacheEntry e = buckets[bucketIndex(key)]; e != null; e = e.next)
            if (e.key == key)
                return e.value;
        return null;
    }

    /** Stores value under key; returns the value it replaces, or null. */
    public synchronized Object put(long key, Object value) {
        int index = bucketIndex(key);
        for (CacheEntry e = buckets[index]; e != null; e = e.next) {
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        if (count >= threshold) {
            rehash();
            index = bucketIndex(key);
        }
        buckets[index] = new CacheEntry(key, value, buckets[index]);
        count++;
        return null;
    }

    /** Removes the entry of key; returns its value, or null. */
    public synchronized Object remove(long key) {
        int index = bucketIndex(key);
        for (CacheEntry e = buckets[index], prev = null; e != null; prev = e, e = e.next) {
            if (e.key == key) {
                if (prev == null)
                    buckets[index] = e.next;
                else
                    prev.next = e.next;
                count--;
                return e.value;
            }
        }
        return null;
    }

    public synchronized int size() {
        return count;
    }

    protected int bucketIndex(long key) {
        int hash = (int) (key ^ (key >>> 32));
        return (hash & 0x7FFFFFFF) % buckets.length;
    }

    /** Doubles the table (plus one) and moves every entry to its new bucket. */
    protected void rehash() {
        CacheEntry[] old = buckets;
        buckets = new CacheEntry[old.length * 2 + 1];
        threshold = (int) (buckets.length * 0.75f);
        for (int i = old.length; --i >= 0;) {
            for (CacheEntry e = old[i]; e != null;) {
                CacheEntry next = e.next;
                int index = bucketIndex(e.key);
                e.next = buckets[index];
                buckets[index] = e;
                e = next;
            }
        }
    }

    public synchronized void clear() {
        for (int i = buckets.length; --i >= 0;)
            buckets[i] = null;
        count = 0;
    }
}
