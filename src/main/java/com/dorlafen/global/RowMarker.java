package com.dorlafen.global;

/**
 * The byte ranges of the fields of one text row, each kept as {start, end} with end inclusive. A
 * range whose start lies after its end is an empty field. get gives the stored pair itself, so a
 * scanner can move the end of the last field while it reads on.
 */
public class RowMarker {

    private int[][] ranges = new int[16][];

    private int size;

    public int size() {
        return size;
    }

    public int[] get(int index) {
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        return ranges[index];
    }

    public int[] getRange(int index) {
        return get(index);
    }

    public void add(int start, int end) {
        if (size == ranges.length) {
            int[][] bigger = new int[size * 2][];
            System.arraycopy(ranges, 0, bigger, 0, size);
            ranges = bigger;
        }
        ranges[size++] = new int[] { start, end };
    }

    public void mark(int start, int end) {
        add(start, end);
    }
}
