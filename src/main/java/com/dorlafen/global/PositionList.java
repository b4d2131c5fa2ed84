package com.dorlafen.global;

/**
 * IntList as the CSV table uses it: the byte positions of quotes inside a field, and the SQL
 * types still possible for a column while its values are sampled.
 */
public class PositionList extends IntList {

    public PositionList() {
        super();
    }

    public PositionList(int capacity) {
        super(capacity);
    }

    /** count empty lists of the given initial capacity. */
    public static PositionList[] createArray(int count, int capacity) {
        PositionList[] lists = new PositionList[count];
        for (int i = 0; i < count; i++)
            lists[i] = new PositionList(capacity);
        return lists;
    }

    /** Appends every value of the array, in order. */
    public void addAll(int[] values) {
        for (int i = 0; i < values.length; i++)
            add(values[i]);
    }
}
