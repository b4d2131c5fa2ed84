package com.dorlafen.global;

import java.util.Arrays;

/**
 * Growable list of longs (file offsets, row ids). Slots 0..size-1 are live; indexes may be given
 * as longs, as the row and offset counters that index it are longs.
 */
public class LongList {

    protected long[] values;

    protected int size;

    public LongList() {
        this(10);
    }

    public LongList(long capacity) {
        values = new long[capacity < 0 ? 0 : (int) capacity];
    }

    public LongList(LongList source) {
        values = Arrays.copyOf(source.values, source.size);
        size = source.size;
    }

    public int size() {
        return size;
    }

    public long get(long index) {
        checkIndex(index);
        return values[(int) index];
    }

    /** Replaces the value at index and returns the old one. */
    public long set(long index, long value) {
        checkIndex(index);
        long old = values[(int) index];
        values[(int) index] = value;
        return old;
    }

    public void add(long value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public void addAll(LongList other) {
        ensureCapacity(size + other.size);
        System.arraycopy(other.values, 0, values, size, other.size);
        size += other.size;
    }

    /** Inserts value before the element at index; index may be size to append. */
    public void insert(int index, long value) {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        ensureCapacity(size + 1);
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
    }

    public boolean contains(long value) {
        for (int i = 0; i < size; i++)
            if (values[i] == value)
                return true;
        return false;
    }

    /**
     * Sets the number of live values: a smaller size drops the tail, a larger one adds zeros.
     */
    public void setSize(int newSize) {
        ensureCapacity(newSize);
        if (newSize > size)
            Arrays.fill(values, size, newSize, 0L);
        size = newSize;
    }

    /** The backing array; only its first size() slots are live. */
    public long[] getElements() {
        return values;
    }

    /** A copy of the live values. */
    public long[] toArray() {
        return Arrays.copyOf(values, size);
    }

    public void clear() {
        size = 0;
    }

    public void ensureCapacity(int minCapacity) {
        if (minCapacity > values.length) {
            int grown = values.length + (values.length >> 1) + 1;
            values = Arrays.copyOf(values, Math.max(grown, minCapacity));
        }
    }

    private void checkIndex(long index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }
}
