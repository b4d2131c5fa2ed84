package com.dorlafen.global;

/**
 * Base of the engine's growable object lists (ObjectArrayList in memory, CacheList backed by a
 * store). Slots 0..size-1 are live; each subclass keeps its own storage and bounds checks.
 * Note that indexOf removes the first match (and returns where it was), while find only looks.
 */
public abstract class AbstractValueList {

    /** Number of live elements. */
    protected int size;

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean contains(Object value) {
        return find(value) >= 0;
    }

    public abstract Object get(int index);

    public abstract Object set(int index, Object value);

    public abstract void replace(int index, Object value);

    public abstract void add(Object value);

    public abstract void insert(int index, Object value);

    public abstract Object remove(int index);

    public abstract void removeIndex(int index);

    /** Index of the first element equal to value, or -1. */
    public abstract int find(Object value);

    /** Removes the first element equal to value and returns its former index, or -1. */
    public abstract int indexOf(Object value);

    public abstract int lastIndexOf(Object value);

    public abstract Object[] toArray();

    public abstract void fillArray(Object[] target);

    public abstract void clear();

    public abstract void removeRange(int from, int to);
}
