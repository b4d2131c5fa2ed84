package com.dorlafen.global;

/**
 * Hash map from int keys to int values with chained buckets. Integer.MIN_VALUE means "no mapping"
 * in every lookup, so a key stored with that value is reported as absent by containsKey.
 */
public class IntIntMap {

    private transient RangeNode[] table;
    private transient int count;
    private int threshold;
    private float loadFactor;
    private transient int capacity;

    public static IntIntMap fromIntArray(int[] intValues) {
        // A null array is treated as length 0 and gives an empty map.
        return fromIntArray(intValues, 0, intValues == null ? 0 : intValues.length);
    }

    /**
     * Maps each element to its array index. A repeated element keeps its last index, e.g. {7, 3,
     * 7} gives 7 to 2 and 3 to 1.
     */
    public static IntIntMap fromIntArray(int[] intValues, int offset, int length) {
        IntIntMap result = new IntIntMap(length + 16);
        for (int i = offset, limit = length + offset; i < limit; i++) {
            result.put(intValues[i], i);
        }
        return result;
    }

    public static IntIntMap fromCharArray(char[] charValues) {
        return fromCharArray(charValues, 0, charValues == null ? 0 : charValues.length);
    }

    /**
     * Same as fromIntArray; each char is stored by its numeric code.
     */
    public static IntIntMap fromCharArray(char[] charValues, int offset, int length) {
        IntIntMap result = new IntIntMap(length + 16);
        for (int i = offset, limit = length + offset; i < limit; i++) {
            result.put(charValues[i], i);
        }
        return result;
    }

    public synchronized int size() {
        return count;
    }

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity and the specified load factor. A negative capacity is
     * replaced by 11, a zero capacity by 1, and a nonpositive or NaN
     * load factor by 0.75.
     *
     * @param initialCapacity the initial capacity of the hashtable.
     * @param loadFactor      the load factor of the hashtable.
     */
    private IntIntMap(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0)
            initialCapacity = 11;
        else if (initialCapacity == 0)
            initialCapacity = 1;
        capacity = initialCapacity;

        if ((loadFactor <= 0) || (Float.isNaN(loadFactor)))
            loadFactor = 0.75f;
        this.loadFactor = loadFactor;
        table = new RangeNode[initialCapacity];
        // With capacity 1 the threshold is 0, so the first put rehashes to 3 slots (threshold 2)
        // before inserting.
        threshold = (int)(initialCapacity * loadFactor);
    }

    /**
     * Constructs a new, empty hashtable with the specified initial capacity
     * and default load factor (0.75).
     *
     * @param initialCapacity the initial capacity of the hashtable.
     */
    public IntIntMap(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }

    /**
     * Rehashes the contents of the hashtable into a hashtable with a
     * larger capacity. This method is called automatically when the
     * number of keys in the hashtable exceeds this hashtable's capacity
     * and load factor.
     */
    private void rehash() {
        int oldCapacity = table.length;
        RangeNode[] oldTable = table;

        // Grows to 2n + 1, e.g. 11 to 23, which keeps the length odd.
        int newCapacity = oldCapacity * 2 + 1;
        RangeNode[] newTable = new RangeNode[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        table = newTable;

        for (int i = oldCapacity; i-- > 0; ) {
            for (RangeNode old = oldTable[i]; old != null; ) {
                RangeNode e = old;
                old = old.next;

                // Clearing the sign bit keeps the remainder non-negative for negative keys. Each
                // node is pushed at the head of its new chain, so chain order is not preserved.
                int index = (e.low & 0x7FFFFFFF) % newCapacity;
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable.
     * <p/>
     * The value can be retrieved by calling the <code>get</code> method
     * with a key that is equal to the original key.
     *
     * @param low   the hashtable key.
     * @param high the value.
     * @return the previous value of the specified key in this hashtable,
     * or <code>Integer.MIN_VALUE</code> if it did not have one.
     * @see #get(int)
     */
    public synchronized int put(int low, int high) {
        // Makes sure the key is not already in the hashtable.
        int index = (low & 0x7FFFFFFF) % table.length;
        RangeNode entry;
        for (entry = table[index]; entry != null; entry = entry.next) {
            if ((entry.low == low)) {
                // An existing key keeps its node and the count; only the value is replaced.
                int old = entry.high;
                entry.high = high;
                return old;
            }
        }

        // The size check runs only for a new key, after the search, so replacing a value never
        // grows the table.
        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();
            // The index must be recomputed because the table length changed.
            index = (low & 0x7FFFFFFF) % table.length;
        }

        // Creates the new entry.
        entry = new RangeNode(low, high, table[index]);
        table[index] = entry;
        count++;
        return Integer.MIN_VALUE;
    }

    /**
     * Copies all of the mappings from the specified map to this hashtable.
     * These mappings will replace any mappings that this hashtable had for any
     * of the keys currently in the specified map.
     *
     * @param t Mappings to be stored in this map.
     */
    public synchronized void putAll(IntIntMap t) {
        // Keys already in this map are overwritten with the values from t.
        for (int i = 0; i < t.table.length; i++) {
            for (RangeNode e = t.table[i]; e != null; e = e.next) {
                put(e.low, e.high);
            }
        }
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public synchronized void clear() {
        if (count > 0) {
            // The table keeps its current length and threshold.
            for (int i = table.length; --i >= 0; ) {
                table[i] = null;
            }
            count = 0;
        }
    }

    /**
     * Tests if the specified value is a key in this hashtable.
     *
     * @param key possible key.
     * @return <code>true</code> if the key is mapped to a value other than
     * <code>Integer.MIN_VALUE</code>; <code>false</code> otherwise.
     * @see IntIntMap#get(int)
     */
    public boolean containsKey(int key) {
        return get(key) != Integer.MIN_VALUE;
    }

    /**
     * Returns the value to which the specified key is mapped in this map.
     *
     * @param low a key in the hashtable.
     * @return the value to which the key is mapped in this hashtable;
     * <code>Integer.MIN_VALUE</code> if the key is not mapped to any value in
     * this hashtable.
     * @see IntIntMap#put(int, int)
     */
    public synchronized int get(int low) {
        // An empty map skips hashing entirely.
        if (count > 0) {
            int index = (low & 0x7FFFFFFF) % table.length;
            for (RangeNode e = table[index]; e != null; e = e.next) {
                if ((e.low == low)) {
                    return e.high;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Linear scan over all buckets. If several keys share the value, the one found first in bucket
     * order is returned.
     */
    public synchronized int keyForValue(int high) {
        if (count > 0) {
            for (int i = 0; i < table.length; i++) {
                RangeNode e = table[i];
                while (e != null) {
                    if (e.high == high) {
                        return e.low;
                    }
                    e = e.next;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    public synchronized int findKey(int value) {
        // A key mapped to itself is returned before the scan. Otherwise the first key in bucket
        // order whose value equals the argument is returned.
        if (get(value) == value) {
            return value;
        }
        for (int i = 0; i < table.length; i++) {
            RangeNode e = table[i];
            while (e != null) {
                if (e.high == value) {
                    return e.low;
                }
                e = e.next;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Removes the key (and its corresponding value) from this
     * hashtable.
     *
     * @param low the key that needs to be removed.
     * @return the value to which the key had been mapped in this hashtable,
     * or <code>Integer.MIN_VALUE</code> if the key did not have a mapping.
     */
    public synchronized int remove(int low) {
        if (count > 0) {
            int index = (low & 0x7FFFFFFF) % table.length;
            RangeNode e = table[index];
            RangeNode pe = null;
            while (e != null) {
                if ((e.low == low)) {
                    if (pe != null) {
                        pe.next = e.next;
                    } else {
                        table[index] = e.next;
                    }
                    count--;
                    return e.high;
                }
                pe = e;
                e = e.next;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns an array of the keys contained in this map.
     */
    public synchronized int[] keys() {
        // Keys come out in bucket order, not insertion order.
        int[] result = new int[count];
        if (count > 0) {
            int i = 0;
            for (int k = 0; k < table.length; k++) {
                RangeNode e = table[k];
                while (e != null) {
                    result[i++] = e.low;
                    e = e.next;
                }
            }
        }
        return result;
    }

    /**
     * Returns an array of the values contained in this map.
     */
    public synchronized int[] values() {
        int[] result = new int[count];
        if (count > 0) {
            int i = 0;
            for (int k = 0; k < table.length; k++) {
                RangeNode e = table[k];
                while (e != null) {
                    result[i++] = e.high;
                    e = e.next;
                }
            }
        }
        return result;
    }

    public synchronized int[][] entries() {
        int[] keys = new int[count];
        int[] values = new int[count];
        if (count > 0) {
            int i = 0;
            for (int k = 0; k < table.length; k++) {
                RangeNode e = table[k];
                while (e != null) {
                    keys[i] = e.low;
                    values[i++] = e.high;
                    e = e.next;
                }
            }
        }
        // keys[i] and values[i] belong to the same entry because both are filled in one locked
        // pass.
        return new int[][]{keys, values};
    }

    /**
     * Re-maps all values using the specified array. Each value is
     * replaced by the array element at that index.
     */
    public synchronized void remapValues(int[] map) {
        for (int k = 0; k < table.length; k++) {
            RangeNode e = table[k];
            while (e != null) {
                // Every value must be a valid index into map. Otherwise
                // ArrayIndexOutOfBoundsException is thrown, and entries visited earlier are
                // already remapped. Example: value 2 with map {5, 6, 9} becomes 9.
                e.high = map[e.high];
                e = e.next;
            }
        }
    }
}
