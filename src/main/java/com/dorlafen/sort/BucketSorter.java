package com.dorlafen.sort;

import com.dorlafen.global.IntList;

import java.util.LinkedHashMap;

/**
 * Groups int values by an int key (the query compiler ranks sources by cost): each key keeps its
 * values in the order they were added.
 */
public class BucketSorter {

    private final LinkedHashMap<Integer, IntList> buckets;

    public BucketSorter(int capacity) {
        buckets = new LinkedHashMap<Integer, IntList>(Math.max(capacity, 4));
    }

    /** Adds value to the bucket of key. */
    public void add(int key, int value) {
        Integer k = Integer.valueOf(key);
        IntList bucket = buckets.get(k);
        if (bucket == null) {
            bucket = new IntList(2);
            buckets.put(k, bucket);
        }
        bucket.add(value);
    }

    /** The number of distinct keys. */
    public int size() {
        return buckets.size();
    }

    /** The distinct keys, in the order first added. */
    public int[] toArray() {
        int[] keys = new int[buckets.size()];
        int i = 0;
        for (Integer k : buckets.keySet())
            keys[i++] = k.intValue();
        return keys;
    }

    /** The values added under key (in the order added), or null when there are none. */
    public IntList bucket(int key) {
        return buckets.get(Integer.valueOf(key));
    }
}
