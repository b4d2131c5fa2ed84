package com.dorlafen.global;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from names (or other keys) to int positions, in insertion order. With the flag set, String
 * keys match regardless of case. Lookups of absent keys give Integer.MIN_VALUE, since positions
 * may be negative (a DBF table maps "RECNO()" to -2, TableIndex keys map to negative slot ids).
 */
public class ArraySlice implements Cloneable {

    private final boolean caseSensitive;

    private LinkedHashMap<Object, Object[]> entries;

    public ArraySlice(int capacity) {
        this(capacity, false);
    }

    /** @param caseSensitive when true, String keys are compared ignoring case */
    public ArraySlice(int capacity, boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        this.entries = new LinkedHashMap<Object, Object[]>(Math.max(capacity, 4));
    }

    /** Maps items[from + i] to i for the count items. */
    public static ArraySlice of(Object[] items, int from, int count) {
        ArraySlice slice = new ArraySlice(count, false);
        for (int i = 0; i < count; i++)
            slice.put(items[from + i], i);
        return slice;
    }

    public static ArraySlice of(Object[] items, boolean caseSensitive) {
        ArraySlice slice = new ArraySlice(items.length, caseSensitive);
        for (int i = 0; i < items.length; i++)
            slice.put(items[i], i);
        return slice;
    }

    /**
     * A name (a String, or the ColumnSource of a dotted name, which stands for its joined text) is
     * kept and looked up in upper case when the flag is set.
     */
    private Object lookupKey(Object key) {
        if (caseSensitive && (key instanceof String || key instanceof ColumnSource))
            return key.toString().toUpperCase();
        return key;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** Maps key to value; returns the position the key had before, or Integer.MIN_VALUE. */
    public int put(Object key, int value) {
        Object[] old = entries.put(lookupKey(key), new Object[] { key, Integer.valueOf(value) });
        return old == null ? Integer.MIN_VALUE : ((Integer) old[1]).intValue();
    }

    /** Drops key; returns the position it had, or Integer.MIN_VALUE. */
    public int remove(Object key) {
        Object[] old = entries.remove(lookupKey(key));
        return old == null ? Integer.MIN_VALUE : ((Integer) old[1]).intValue();
    }

    public int get(Object key) {
        Object[] e = entries.get(lookupKey(key));
        return e == null ? Integer.MIN_VALUE : ((Integer) e[1]).intValue();
    }

    public int indexOf(Object key) {
        return get(key);
    }

    public int find(Object key) {
        return get(key);
    }

    /** The key (as put) that maps to the position value, the earliest put first; null if none. */
    public Object get(int value) {
        for (Iterator<Object[]> it = entries.values().iterator(); it.hasNext();) {
            Object[] e = it.next();
            if (((Integer) e[1]).intValue() == value)
                return e[0];
        }
        return null;
    }

    public int size() {
        return entries.size();
    }

    /** The keys as put, in insertion order. */
    public Object[] keys() {
        Object[] keys = new Object[entries.size()];
        int i = 0;
        for (Iterator<Object[]> it = entries.values().iterator(); it.hasNext();)
            keys[i++] = it.next()[0];
        return keys;
    }

    /** The number of keys (size). */
    public int count() {
        return size();
    }

    /**
     * Moves every position p to newPositions[p] (the positions the keys' items have after the
     * items were reordered); positions beyond the array stay.
     */
    public void reorder(int[] newPositions) {
        for (Iterator<Object[]> it = entries.values().iterator(); it.hasNext();) {
            Object[] e = it.next();
            int p = ((Integer) e[1]).intValue();
            if (p >= 0 && p < newPositions.length)
                e[1] = Integer.valueOf(newPositions[p]);
        }
    }

    /** The position of name; hint (its hash or expected position) is not needed to find it. */
    public int lookup(int hint, String name) {
        return get(name);
    }

    public int findIndex(int hint, String name) {
        return get(name);
    }

    /** The same as put (ResultTable's name for an '@' column name). */
    public int putFirst(String name, int value) {
        return put(name, value);
    }

    /** The same as put (the names the query compiler registers table names and aliases with). */
    public int putKey(Object key, int value) {
        return put(key, value);
    }

    public int putName(Object key, int value) {
        return put(key, value);
    }

    /** The keys as put, in insertion order (the same as keys()). */
    public Object[] values() {
        return keys();
    }

    /** The keys as put (the same as keys()). */
    public Object[] getItems() {
        return keys();
    }

    /** The same as indexOf (JoinTable's name: a column name's position). */
    public int indexOfColumn(Object key) {
        return indexOf(key);
    }

    /** The same as indexOf. */
    public int indexOfName(Object key) {
        return indexOf(key);
    }

    /** The same as clear. */
    public void reset() {
        clear();
    }

    public void clear() {
        entries.clear();
    }

    public Object clone() {
        try {
            ArraySlice copy = (ArraySlice) super.clone();
            copy.entries = new LinkedHashMap<Object, Object[]>(entries);
            for (Iterator<Map.Entry<Object, Object[]>> it = copy.entries.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Object, Object[]> en = it.next();
                en.setValue(en.getValue().clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
