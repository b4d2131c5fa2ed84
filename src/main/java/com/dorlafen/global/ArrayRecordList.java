package com.dorlafen.global;

/**
 * A growable object list used as a record and request queue: it adds enqueue (at the tail),
 * removeFirst (at the head) and remove of an element by value.
 */
public class ArrayRecordList extends ObjectArrayList {

    private static final long serialVersionUID = 1;

    public ArrayRecordList() {
        super();
    }

    public ArrayRecordList(int capacity) {
        super(capacity);
    }

    /** Appends value at the tail. */
    public void enqueue(Object value) {
        add(value);
    }

    /** Removes and returns the head, or null when the list is empty. */
    public Object removeFirst() {
        return size() == 0 ? null : remove(0);
    }

    /** Removes the first element equal to value; false if there was none. */
    public boolean remove(Object value) {
        int index = indexOf(value);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }
}
