package com.dorlafen.sql;

/**
 * Where each column of a compound index key lies in the key bytes: offsets[i] and lengths[i] of
 * key column i, and whether the column is stored reversed (descending). Index scans read the
 * column of a condition at from + offsets[column], lengths[column] bytes long. The node classes
 * know the same arrays as starts and sizes.
 */
public class KeyLayout {

    public final boolean[] reversed;

    public final int[] offsets;

    public final int[] lengths;

    /** offsets, under the name the node classes use. */
    public final int[] starts;

    /** lengths, under the name the node classes use. */
    public final int[] sizes;

    public KeyLayout(boolean[] reversed, int[] offsets, int[] lengths) {
        this.reversed = reversed;
        this.offsets = offsets;
        this.lengths = lengths;
        this.starts = offsets;
        this.sizes = lengths;
    }

    /**
     * The layout of the key columns a condition names: each listed column keeps its place in the
     * whole key, the others are left out (offset and length 0). For example columns {2} of a key
     * laid out as (0,4) (4,6) (10,8) gives (0,0) (0,0) (10,8).
     */
    public KeyLayout(KeyLayout plan, int[] columns) {
        this(new boolean[plan.lengths.length], new int[plan.lengths.length], new int[plan.lengths.length]);
        for (int i = 0; i < columns.length; i++) {
            int c = columns[i];
            reversed[c] = plan.reversed[c];
            offsets[c] = plan.offsets[c];
            lengths[c] = plan.lengths[c];
        }
    }
}
