package com.dorlafen.global;

import java.util.Arrays;

/**
 * Growable list of ints. Slots 0..size-1 are live; the array grows by half plus one when full.
 */
public class IntList {

    protected int[] values;

    protected int size;

    public IntList() {
        this(10);
    }

    public IntList(int capacity) {
        values = new int[capacity < 0 ? 0 : capacity];
    }

    /** A list holding a copy of the given values. */
    public IntList(int[] source) {
        values = source.clone();
        size = source.length;
    }

    public IntList(IntList source) {
        values = Arrays.copyOf(source.values, source.size);
        size = source.size;
    }

    /** An array of count empty lists, each with the given starting capacity. */
    public static IntList[] createArray(int count, int capacity) {
        IntList[] lists = new IntList[count];
        for (int i = 0; i < count; i++)
            lists[i] = new IntList(capacity);
        return lists;
    }

    /** The values of each list as an array; a null list gives a null row. */
    public static int[][] toArrays(IntList[] lists) {
        int[][] result = new int[lists.length][];
        for (int i = 0; i < lists.length; i++)
            result[i] = lists[i] == null ? null : lists[i].toArray();
        return result;
    }

    /** The values of a that b also holds, in a's order (duplicates in a are kept). */
    public static IntList intersect(IntList a, IntList b) {
        IntList result = new IntList(Math.min(a.size, b.size));
        for (int i = 0; i < a.size; i++)
            if (b.contains(a.values[i]))
                result.add(a.values[i]);
        return result;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int get(int index) {
        checkIndex(index);
        return values[index];
    }

    /** Replaces the value at index and returns the old one. */
    public int set(int index, int value) {
        checkIndex(index);
        int old = values[index];
        values[index] = value;
        return old;
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public void addAll(IntList other) {
        ensureCapacity(size + other.size);
        System.arraycopy(other.values, 0, values, size, other.size);
        size += other.size;
    }

    /** Appends the given values in order; a null array adds nothing. */
    public void addAll(int[] other) {
        if (other == null)
            return;
        ensureCapacity(size + other.length);
        System.arraycopy(other, 0, values, size, other.length);
        size += other.length;
    }

    /** Inserts value before the element at index; index may be size to append. */
    public void insert(int index, int value) {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        ensureCapacity(size + 1);
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
    }

    /** Removes the element at index and returns it. */
    public int removeAt(int index) {
        checkIndex(index);
        int old = values[index];
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        return old;
    }

    /** Removes the first occurrence of value; false if it was not there. */
    public boolean removeValue(int value) {
        int i = indexOf(value);
        if (i < 0)
            return false;
        removeAt(i);
        return true;
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; i++)
            if (values[i] == value)
                return i;
        return -1;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /**
     * Binary search of a list kept in ascending order: the index of value, or -(insertion
     * point) - 1 when it is absent.
     */
    public int binarySearch(int value) {
        return Arrays.binarySearch(values, 0, size, value);
    }

    public void sort() {
        Arrays.sort(values, 0, size);
    }

    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            int t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
    }

    /** Keeps the first occurrence of each value, in order. */
    public void removeDuplicates() {
        int n = 0;
        for (int i = 0; i < size; i++) {
            int v = values[i];
            boolean seen = false;
            for (int j = 0; j < n && !seen; j++)
                seen = values[j] == v;
            if (!seen)
                values[n++] = v;
        }
        size = n;
    }

    public void clear() {
        size = 0;
    }

    /** A copy of the live values. */
    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }

    public void ensureCapacity(int minCapacity) {
        if (minCapacity > values.length) {
            int grown = values.length + (values.length >> 1) + 1;
            values = Arrays.copyOf(values, Math.max(grown, minCapacity));
        }
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }

    public String toString() {
        return Arrays.toString(toArray());
    }
    // The list operations under the names the calling files give them.

    public static IntList[] newArray(int count, int capacity) {
        return createArray(count, capacity);
    }

    /**
     * The values of each list as an array, null for an empty list (the query compiler's condition
     * lists: a null entry means no condition there).
     */
    public static int[][] mergeAll(IntList[] lists) {
        int[][] result = toArrays(lists);
        for (int i = 0; i < result.length; i++)
            if (result[i] != null && result[i].length == 0)
                result[i] = null;
        return result;
    }

    public int[] toIntArray() {
        return toArray();
    }

    /** Removes the first occurrence of value; returns the index it had, or -1. */
    public int remove(int value) {
        int i = indexOf(value);
        if (i >= 0)
            removeAt(i);
        return i;
    }

    public void insertAt(int index, int value) {
        insert(index, value);
    }

    public int valueAt(int index) {
        return get(index);
    }

    public int put(int index, int value) {
        return set(index, value);
    }

    public int count() {
        return size;
    }

    public boolean isSet(int value) {
        return contains(value);
    }

    public int findByType(int value) {
        return indexOf(value);
    }

    /** Adds value unless the list holds it already. */
    public void markIndex(int value) {
        if (!contains(value))
            add(value);
    }

    /** Keeps only the values other holds too. */
    public void retainAll(IntList other) {
        int n = 0;
        for (int i = 0; i < size; i++)
            if (other.contains(values[i]))
                values[n++] = values[i];
        size = n;
    }

    /** Inserts len values of src from off before index. */
    public void insertRange(int index, int[] src, int off, int len) {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        ensureCapacity(size + len);
        System.arraycopy(values, index, values, index + len, size - index);
        System.arraycopy(src, off, values, index, len);
        size += len;
    }

    public java.util.BitSet toBitSet() {
        java.util.BitSet bits = new java.util.BitSet();
        for (int i = 0; i < size; i++)
            bits.set(values[i]);
        return bits;
    }

    /** Drops the spare capacity. */
    public void trim() {
        if (values.length > size)
            values = Arrays.copyOf(values, size);
    }
    public void compact() {
        trim();
    }

    public void addIndex(int value) {
        add(value);
    }

    public void addFrom(int index, int[] src, int off, int len) {
        insertRange(index, src, off, len);
    }

    /** The same as insertRange (the query compiler's name). */
    public void addRange(int index, int[] src, int off, int len) {
        insertRange(index, src, off, len);
    }
}
