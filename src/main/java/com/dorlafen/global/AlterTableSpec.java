package com.dorlafen.global;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Map from int keys to values (options keyed by number, columns by position). get of an absent
 * key gives null; keys() lists the keys in ascending order.
 */
public class AlterTableSpec implements Cloneable {

    private HashMap<Integer, Object> map;

    public AlterTableSpec() {
        this(16);
    }

    public AlterTableSpec(int capacity) {
        map = new HashMap<Integer, Object>(Math.max(capacity, 4));
    }

    public Object put(int key, Object value) {
        return map.put(Integer.valueOf(key), value);
    }

    /** What lookup gives for a key without an entry (a key kept with null gives null). */
    public static final Object NOT_FOUND = new Object();

    /** Keeps key with a null value (LobData: a value taken away, told apart from an absent key). */
    public void putNull(int key) {
        map.put(Integer.valueOf(key), null);
    }

    /** The value under key, or NOT_FOUND when there is no entry (get gives null for both). */
    public Object lookup(int key) {
        Integer k = Integer.valueOf(key);
        return map.containsKey(k) ? map.get(k) : NOT_FOUND;
    }

    public Object get(int key) {
        return map.get(Integer.valueOf(key));
    }

    public Object getItem(int key) {
        return get(key);
    }

    public Object getEntry(int key) {
        return get(key);
    }

    public boolean has(int key) {
        return map.containsKey(Integer.valueOf(key));
    }

    /** The same as containsKey (ResultSetParser's name). */
    public boolean contains(int key) {
        return containsKey(key);
    }

    public boolean containsKey(int key) {
        return has(key);
    }

    public Object remove(int key) {
        return map.remove(Integer.valueOf(key));
    }

    public void putAll(AlterTableSpec other) {
        map.putAll(other.map);
    }

    public int size() {
        return map.size();
    }

    /** The keys in ascending order (KeyedPivot's name of keys). */
    public int[] positions() {
        return keys();
    }

    /** The value under key (KeyedPivot's name of get). */
    public Object valueAt(int key) {
        return get(key);
    }

    public int[] keys() {
        int[] keys = new int[map.size()];
        int i = 0;
        for (Integer k : map.keySet())
            keys[i++] = k.intValue();
        Arrays.sort(keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            AlterTableSpec copy = (AlterTableSpec) super.clone();
            copy.map = (HashMap<Integer, Object>) map.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
