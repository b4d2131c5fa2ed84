package com.dorlafen.index;

import com.dorlafen.global.PositionList;

/**
 * Positions kept per field of a row (the quotes of each quoted field of a CSV row): a list for a
 * field once a position was added to it, null for a field without any.
 */
public class FieldIndex {

    private PositionList[] lists;

    public FieldIndex(int fields) {
        lists = new PositionList[Math.max(fields, 1)];
    }

    /** The positions of field, or null when it has none. */
    public PositionList get(int field) {
        return field < lists.length ? lists[field] : null;
    }

    /** Adds a position to field's list, starting the list when it has none. */
    public void add(int field, int position) {
        if (field >= lists.length) {
            PositionList[] bigger = new PositionList[Math.max(field + 1, lists.length * 2)];
            System.arraycopy(lists, 0, bigger, 0, lists.length);
            lists = bigger;
        }
        if (lists[field] == null)
            lists[field] = new PositionList(4);
        lists[field].add(position);
    }
}
