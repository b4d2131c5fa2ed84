package com.dorlafen.global;

/**
 * A mutable int a callee updates for its caller: the text table's block reader carries its count
 * of pending line-end bytes in it from one block to the next.
 */
public final class FieldCounter {

    private int value;

    public FieldCounter(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
