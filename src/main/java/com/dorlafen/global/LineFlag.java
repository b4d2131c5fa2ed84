package com.dorlafen.global;

/**
 * BooleanFlag as the text table's block reader uses it: whether the last byte read ended a line,
 * carried from one block to the next.
 */
public final class LineFlag extends BooleanFlag {

    public boolean get() {
        return getFlag();
    }

    public void set(boolean value) {
        setFlag(value);
    }
}
