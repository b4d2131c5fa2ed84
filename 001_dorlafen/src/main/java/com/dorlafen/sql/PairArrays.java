/*
 * Parallel arrays that describe items by position, where the same index in each array refers to
 * the same item.
 */
package com.dorlafen.sql;

public class PairArrays
{
    public int[] ids;
    public Object[] values;
    public int[][] indexes;
    public String[] names;
    public int[] sizes;
    
    public void swap() {
        // The swap runs only for a two-element values array. It exchanges slots 0 and 1 of values,
        // indexes, names and sizes together and leaves ids as it is, so the other three arrays
        // need at least two slots.
        if (this.values.length == 2) {
            final Object o = this.values[0];
            this.values[0] = this.values[1];
            this.values[1] = o;
            final int[] array = this.indexes[0];
            this.indexes[0] = this.indexes[1];
            this.indexes[1] = array;
            final String s = this.names[0];
            this.names[0] = this.names[1];
            this.names[1] = s;
            final int n = this.sizes[0];
            this.sizes[0] = this.sizes[1];
            this.sizes[1] = n;
        }
    }
}
