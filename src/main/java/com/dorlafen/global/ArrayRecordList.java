package com.dorlafen.global;

/**
 * The growable object list under the name part 001 uses for record and request queues; it adds
 * the queue operations those callers use.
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
