package com.dorlafen.global;

/**
 * Hash map from long keys to long values (open addressing, linear probing). Long.MIN_VALUE means
 * "no mapping": get returns it for an absent key, and it is never stored as a value.
 */
public class LongMap {

    private long[] keys;
    private long[] values;
    private boolean[] used;
    private int count;

    public LongMap(int initialCapacity) {
        int n = 4;
        while (n < initialCapacity * 2)
            n <<= 1;
        keys = new long[n];
        values = new long[n];
        used = new boolean[n];
    }

    private int slot(long key) {
        int h = (int) (key ^ (key >>> 32));
        h ^= (h >>> 16);
        int mask = keys.length - 1;
        int i = h & mask;
        while (used[i] && keys[i] != key)
            i = (i + 1) & mask;
        return i;
    }

    /** The value stored for key, or Long.MIN_VALUE when there is none. */
    public synchronized long get(long key) {
        int i = slot(key);
        return used[i] ? values[i] : Long.MIN_VALUE;
    }

    /**
     * Stores value for key and returns the value it replaces (Long.MIN_VALUE when there was
     * none); storing Long.MIN_VALUE removes the key.
     */
    public synchronized long put(long key, long value) {
        if (value == Long.MIN_VALUE)
            return remove(key);
        int i = slot(key);
        if (used[i]) {
            long old = values[i];
            values[i] = value;
            return old;
        }
        used[i] = true;
        keys[i] = key;
        values[i] = value;
        if (++count * 2 > keys.length)
            grow();
        return Long.MIN_VALUE;
    }

    /** Removes key and returns its value, or Long.MIN_VALUE when it had none. */
    public synchronized long remove(long key) {
        int i = slot(key);
        if (!used[i])
            return Long.MIN_VALUE;
        long old = values[i];
        used[i] = false;
        count--;
        // re-insert the entries of the probe run after the freed slot
        int mask = keys.length - 1;
        for (int j = (i + 1) & mask; used[j]; j = (j + 1) & mask) {
            long k = keys[j], v = values[j];
            used[j] = false;
            int t = slot(k);
            used[t] = true;
            keys[t] = k;
            values[t] = v;
        }
        return old;
    }

    private void grow() {
        long[] k = keys, v = values;
        boolean[] u = used;
        keys = new long[k.length * 2];
        values = new long[k.length * 2];
        used = new boolean[k.length * 2];
        for (int i = 0; i < k.length; i++)
            if (u[i]) {
                int t = slot(k[i]);
                used[t] = true;
                keys[t] = k[i];
                values[t] = v[i];
            }
    }
}
