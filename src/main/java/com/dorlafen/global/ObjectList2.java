package com.dorlafen.global;

/**
 * A growable object list for the records an index page hands out.
 */
public class ObjectList2 extends ObjectArrayList {

    private static final long serialVersionUID = 1;

    public ObjectList2() {
        super();
    }

    public ObjectList2(int capacity) {
        super(capacity);
    }

    public void addRecord(Object record) {
        add(record);
    }
}
