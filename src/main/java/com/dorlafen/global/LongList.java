package com.dorlafen.global;

import java.util.Arrays;

/**
 * Growable list of longs (file offsets, row ids). Slots 0..size-1 are live; indexes may be given
 * as longs, as the row and offset counters that index it are longs.
 */
public class LongList implements SequenceSource, ScanCallback {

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

    /** size, as the index files' scans count their hits. */
    public long count() {
        return size;
    }

    /** Reverses the order of the values (a descending index scan read in ascending key order). */
    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            long v = values[i];
            values[i] = values[j];
            values[j] = v;
        }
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

    /** Adds value; the name under which index searches hand over the row ids they find. */
    public void visit(long value) {
        add(value);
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

    /** Removes the value at index; later values move down (MemoryTable drops rows so). */
    public void removeAt(int index) {
        checkIndex(index);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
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
    // The list operations under the names the calling files give them.

    public long nextId() {
        return size;
    }

    /** The values as a RowIdArray (a copy, searchable by value). */
    public RowIdArray toRowIdArray() {
        return new RowIdArray(toArray());
    }

    /** Makes the list hold just value. */
    public void set(long value) {
        size = 0;
        add(value);
    }

    /**
     * The values of the source (a SequenceSource: value i is advanceTo(i)) whose bit is set in
     * the bitmap words (bit i is bit i &amp; 31 of word i &gt;&gt; 5), in the source's order.
     */
    public static LongList fromRanges(SequenceSource source, int[] words) {
        LongList r = new LongList(0L);
        for (long i = 0; i < source.nextId(); i++) {
            long v = source.advanceTo(i);
            if (BitUtils.getBit(words, v) == 1)
                r.add(v);
        }
        return r;
    }

    /** The values of the source that the sorted array of positions holds, in the source's order. */
    public static LongList fromRanges(SequenceSource source, long[] positions) {
        LongList r = new LongList(0L);
        for (long i = 0; i < source.nextId(); i++) {
            long v = source.advanceTo(i);
            if (Arrays.binarySearch(positions, v) >= 0)
                r.add(v);
        }
        return r;
    }

    public void accept(long value) {
        add(value);
    }

    public long advanceTo(long index) {
        return get(index);
    }

    public long getLong(int index) {
        return get(index);
    }

    /** Adds the values of other (LongKey.copyTo: the row ids of one index entry joined to those collected). */
    public void setAll(LongList other) {
        addAll(other);
    }

    /** Inserts the values of other before index. */
    public void insertAll(int index, LongList other) {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        ensureCapacity(size + other.size);
        System.arraycopy(values, index, values, index + other.size, size - index);
        System.arraycopy(other.values, 0, values, index, other.size);
        size += other.size;
    }

    /**
     * The values both lists hold, ascending, each once: the row ids two conditions select
     * (SortableValues' union and intersectOperand, which QueryCompiler.joinExpressions calls to
     * combine conditions; an empty side gives an empty result there).
     */
    public static LongList merge(LongList a, LongList b) {
        long[] x = a.toArray();
        long[] y = b.toArray();
        Arrays.sort(x);
        Arrays.sort(y);
        LongList r = new LongList(Math.min(x.length, y.length));
        int i = 0, j = 0;
        while (i < x.length && j < y.length) {
            if (x[i] < y[j]) {
                i++;
            } else if (x[i] > y[j]) {
                j++;
            } else {
                if (r.size == 0 || r.values[r.size - 1] != x[i])
                    r.add(x[i]);
                i++;
                j++;
            }
        }
        return r;
    }

    /** The values of a that b also holds, in a's order. */
    public static LongList intersection(LongList a, LongList b) {
        long[] sorted = b.toArray();
        Arrays.sort(sorted);
        LongList r = new LongList(Math.min(a.size, b.size));
        for (int i = 0; i < a.size; i++)
            if (Arrays.binarySearch(sorted, a.values[i]) >= 0)
                r.add(a.values[i]);
        return r;
    }
    public void addInt(int value) {
        add(value);
    }
}
