package com.dorlafen.global;

/**
 * A list of inclusive ranges {low, high} of longs, in the order they were added. get (or
 * rangeAt) gives the range's own two-element array, so a caller may move its bounds in place.
 * sort (or reset) orders the ranges on their bounds: column 0 is low, 1 is high.
 */
public class LongRangeList {

    private long[][] ranges;

    private int size;

    public LongRangeList(long capacity) {
        ranges = new long[(int) Math.max(capacity, 4L)][];
    }

    public LongRangeList(LongRangeList source) {
        this(source.size);
        for (int i = 0; i < source.size; i++)
            add(source.ranges[i][0], source.ranges[i][1]);
    }

    public int size() {
        return size;
    }

    public long[] get(int index) {
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        return ranges[index];
    }

    public long[] rangeAt(int index) {
        return get(index);
    }

    public void add(long low, long high) {
        if (size == ranges.length) {
            long[][] bigger = new long[ranges.length * 2][];
            System.arraycopy(ranges, 0, bigger, 0, size);
            ranges = bigger;
        }
        ranges[size++] = new long[] {low, high};
    }

    public void addRange(long low, long high) {
        add(low, high);
    }

    public long[] remove(int index) {
        long[] r = get(index);
        System.arraycopy(ranges, index + 1, ranges, index, size - index - 1);
        ranges[--size] = null;
        return r;
    }

    /** The bounds of all ranges, low and high of each in turn. */
    public long[] getValues() {
        long[] values = new long[size * 2];
        for (int i = 0; i < size; i++) {
            values[2 * i] = ranges[i][0];
            values[2 * i + 1] = ranges[i][1];
        }
        return values;
    }

    /**
     * Sorts the ranges on the bound columns given (0 low, 1 high), the first column first;
     * descending[k] reverses column k. The sort is stable.
     */
    public void sort(final int[] columns, final boolean[] descending) {
        java.util.Arrays.sort(ranges, 0, size, new java.util.Comparator<long[]>() {
            public int compare(long[] a, long[] b) {
                for (int k = 0; k < columns.length; k++) {
                    int c = Long.compare(a[columns[k]], b[columns[k]]);
                    if (c != 0)
                        return descending != null && k < descending.length && descending[k] ? -c : c;
                }
                return 0;
            }
        });
    }

    public void reset(int[] columns, boolean[] descending) {
        sort(columns, descending);
    }
}
