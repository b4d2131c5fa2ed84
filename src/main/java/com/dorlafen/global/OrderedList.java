package com.dorlafen.global;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Values by int key, the keys kept in ascending order (ColumnMapper's cells by column number).
 */
public class OrderedList {

    private final TreeMap<Integer, Object> entries = new TreeMap<Integer, Object>();

    public int size() {
        return entries.size();
    }

    /** The value of key, or null. */
    public Object get(int key) {
        return entries.get(Integer.valueOf(key));
    }

    /** Stores value under key; returns the value it replaces, or null. */
    public Object put(int key, Object value) {
        return entries.put(Integer.valueOf(key), value);
    }

    /** Removes key; returns its value, or null. */
    public Object remove(int key) {
        return entries.remove(Integer.valueOf(key));
    }

    public void clear() {
        entries.clear();
    }

    /** The keys in ascending order. */
    public int[] keys() {
        int[] keys = new int[entries.size()];
        int i = 0;
        for (Iterator<Integer> it = entries.keySet().iterator(); it.hasNext();)
            keys[i++] = it.next().intValue();
        return keys;
    }
}
