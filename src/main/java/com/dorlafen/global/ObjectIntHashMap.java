package com.dorlafen.global;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Map from names (or other keys) to int positions. With ignoreCase, String keys match without
 * regard to case (SQL identifiers, charset names); keys() gives them as first put. A missing key
 * reads as -1.
 */
public class ObjectIntHashMap {

    private final boolean ignoreCase;

    private final Map<Object, Object[]> entries;

    public ObjectIntHashMap(int capacity, boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        this.entries = new LinkedHashMap<Object, Object[]>(Math.max(capacity, 4));
    }

    private Object lookupKey(Object key) {
        return ignoreCase && key instanceof String ? ((String) key).toUpperCase(Locale.ROOT) : key;
    }

    /** The position stored for key, or -1. */
    public int get(Object key) {
        Object[] e = entries.get(lookupKey(key));
        return e == null ? -1 : ((Integer) e[1]).intValue();
    }

    /** The same as get: the position stored for key, or -1. */
    public int indexOf(Object key) {
        return get(key);
    }

    /** Stores value for key and returns the position it replaced, or -1. */
    public int put(Object key, int value) {
        Object[] old = entries.put(lookupKey(key), new Object[] {key, Integer.valueOf(value)});
        return old == null ? -1 : ((Integer) old[1]).intValue();
    }

    /** Stores value only when key is absent; returns the position already stored, or -1. */
    public int putIfAbsent(Object key, int value) {
        int old = get(key);
        if (old < 0 && !entries.containsKey(lookupKey(key)))
            put(key, value);
        return old;
    }

    /** Removes key and returns its position, or -1. */
    public int remove(Object key) {
        Object[] old = entries.remove(lookupKey(key));
        return old == null ? -1 : ((Integer) old[1]).intValue();
    }

    /** The keys, as they were first put, in insertion order. */
    public Object[] keys() {
        Object[] r = new Object[entries.size()];
        int i = 0;
        for (Object[] e : entries.values())
            r[i++] = e[0];
        return r;
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }
}
