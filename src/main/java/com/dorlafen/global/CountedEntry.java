package com.dorlafen.global;

/**
 * A CacheEntry that counts how often it was hit (HitCountCache).
 */
public class CountedEntry extends CacheEntry {

    public int hits;

    public CountedEntry(long key, Object value, CacheEntry next) {
        super(key, value, next);
    }
}
