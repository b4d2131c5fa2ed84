package com.dorlafen.global;

/**
 * A growable list of ints, used both as a list (get, set, insert, removeAt) and as a set of small
 * numbers kept in the order they were added (set(value), isSet, cardinality, bit), e.g. the column
 * numbers an update touches or the steps of a search path. Kept sorted by
 * its user, it is also a sorted set: indexOf and search then give -1 minus the insertion point for
 * a value that is not there, so insert(-1 - i, value) keeps it sorted.
 */
public class Bitmap {

    private int[] values;

    private int size;

    public Bitmap() {
        this(16);
    }

    public Bitmap(int capacity) {
        values = new int[Math.max(capacity, 4)];
    }

    private void ensure(int minCapacity) {
        if (minCapacity > values.length) {
            int[] bigger = new int[Math.max(minCapacity, values.length * 2)];
            System.arraycopy(values, 0, bigger, 0, size);
            values = bigger;
        }
    }

    public int size() {
        return size;
    }

    public int get(int index) {
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        return values[index];
    }

    public void add(int value) {
        ensure(size + 1);
        values[size++] = value;
    }

    /** Replaces the value at index; an index past the end first grows the list with zeros. */
    public void set(int index, int value) {
        if (index >= size) {
            ensure(index + 1);
            java.util.Arrays.fill(values, size, index + 1, 0);
            size = index + 1;
        }
        values[index] = value;
    }

    public void insert(int index, int value) {
        ensure(size + 1);
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
    }

    public void setAt(int index, int value) {
        insert(index, value);
    }

    public int removeAt(int index) {
        int old = get(index);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        return old;
    }

    public int remove(int index) {
        return removeAt(index);
    }

    /** Cuts the list to newSize values, or grows it with zeros. */
    public void setSize(int newSize) {
        ensure(newSize);
        if (newSize > size)
            java.util.Arrays.fill(values, size, newSize, 0);
        size = newSize;
    }

    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        int[] result = new int[size];
        System.arraycopy(values, 0, result, 0, size);
        return result;
    }

    /**
     * The index of value, or -1 minus the index of the first larger value (the insertion point
     * when the list is sorted).
     */
    public int indexOf(int value) {
        int insertAt = size;
        for (int i = 0; i < size; i++) {
            if (values[i] == value)
                return i;
            if (values[i] > value && insertAt == size)
                insertAt = i;
        }
        return -1 - insertAt;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /**
     * Binary search of value among the count sorted values from index from. Gives its index, or
     * -1 minus the index where it would be inserted.
     */
    public int search(int value, int from, int count) {
        int low = from;
        int high = from + count - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (values[mid] < value)
                low = mid + 1;
            else if (values[mid] > value)
                high = mid - 1;
            else
                return mid;
        }
        return -1 - low;
    }

    /** Adds value at the end; callers test isSet first where a value must not repeat. */
    public void set(int value) {
        add(value);
    }

    public boolean isSet(int value) {
        return contains(value);
    }

    public int cardinality() {
        return size;
    }

    /** The j-th value of the set, in the order they were added. */
    public int bit(int j) {
        return get(j);
    }
}
