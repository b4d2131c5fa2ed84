package com.dorlafen.global;

import java.util.Arrays;

/**
 * A fixed list of row ids with a sorted index over it: indexOf finds the position of an id in the
 * list's own order by binary search.
 */
public class RowIdArray {

    private final long[] ids;

    private final long[] sorted;

    private final int[] positions;

    /** The array is kept as given, not copied. */
    public RowIdArray(long[] ids) {
        this.ids = ids;
        int n = ids.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++)
            idx[i] = i;
        Arrays.sort(idx, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                int c = Long.compare(RowIdArray.this.ids[a], RowIdArray.this.ids[b]);
                return c != 0 ? c : a.compareTo(b);
            }
        });
        sorted = new long[n];
        positions = new int[n];
        for (int i = 0; i < n; i++) {
            positions[i] = idx[i];
            sorted[i] = ids[idx[i]];
        }
    }

    public int size() {
        return ids.length;
    }

    public long get(int index) {
        return ids[index];
    }

    /** The first position of id in the list, or -1 when it is not there. */
    public int indexOf(long id) {
        int i = Arrays.binarySearch(sorted, id);
        if (i < 0)
            return -1;
        while (i > 0 && sorted[i - 1] == id)
            i--;
        return positions[i];
    }
}
