package com.dorlafen.sql;

public class IntValueRow extends RowBase {
    public int[] values;
    /**
     * Create a row holding the specified number of int values, each set to
     * the given initial value.
     * @param count the number of values
     * @param uninitialized the value to use in an uninitialized element
     */
    public IntValueRow(int count,
                       int[] keys,
                       int uninitialized) {
        super(count, keys, uninitialized);
        // Every slot starts at the uninitialized value rather than 0.
        values = new int[count];
        for (int i = 0; i < count; i++) {
             values[i] = uninitialized;
        }
    }

    /**
     * Copy the value at the given row's current position into this row's
     * current position.
     * @param row the row to copy from
     */
    public void copyFrom(StateBuffer row) {
    	// Both indices come from getCount() of their own row. The argument must be an IntValueRow,
    	// or the cast throws ClassCastException.
    	values[getCount()] = ((IntValueRow) row).values[row.getCount()];
    }
    
}
