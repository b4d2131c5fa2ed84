package com.dorlafen.global;

/**
 * A growable list of int rows (int arrays), most often pairs.
 */
public class IntRowList {

    private int[][] rows;

    private int count;

    public IntRowList(int capacity) {
        rows = new int[Math.max(capacity, 1)][];
    }

    public int size() {
        return count;
    }

    public void add(int[] row) {
        if (count == rows.length) {
            int[][] grown = new int[rows.length * 2][];
            System.arraycopy(rows, 0, grown, 0, count);
            rows = grown;
        }
        rows[count++] = row;
    }

    /** Appends the row {first, second}. */
    public void addPair(int first, int second) {
        add(new int[] { first, second });
    }

    /** The same as getRow (ResultSetParser's name). */
    public int[] get(int index) {
        return getRow(index);
    }

    public int[] getRow(int index) {
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        return rows[index];
    }

    public void set(int index, int[] row) {
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        rows[index] = row;
    }

    public void clear() {
        for (int i = 0; i < count; i++)
            rows[i] = null;
        count = 0;
    }

    /** Removes the rows from index from up to (not including) to; later rows move down. */
    public void removeRange(int from, int to) {
        if (from < 0 || to > count || from > to)
            throw new ArrayIndexOutOfBoundsException(from < 0 ? from : to);
        System.arraycopy(rows, to, rows, from, count - to);
        for (int i = count - (to - from); i < count; i++)
            rows[i] = null;
        count -= to - from;
    }

    /** The rows, in a new array of exactly size() entries. */
    public int[][] getRows() {
        int[][] copy = new int[count][];
        System.arraycopy(rows, 0, copy, 0, count);
        return copy;
    }
}
