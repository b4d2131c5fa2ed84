package com.dorlafen.global;

import java.util.LinkedHashMap;

/**
 * Collects key/value entries in the order they are visited (ObjectMap.forEachEntry); serialized
 * by ValueSerializer under tag 23.
 */
public class EntryVisitor {

    private final LinkedHashMap<Object, Object> entries = new LinkedHashMap<Object, Object>();

    public void visit(Object key, Object value) {
        entries.put(key, value);
    }

    public Object put(Object key, Object value) {
        return entries.put(key, value);
    }

    public Object get(Object key) {
        return entries.get(key);
    }

    public int size() {
        return entries.size();
    }

    public Object[] keys() {
        return entries.keySet().toArray();
    }
}
