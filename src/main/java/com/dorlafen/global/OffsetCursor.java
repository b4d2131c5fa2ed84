package com.dorlafen.global;

/**
 * LongCounter as the text table's block reader uses it: the file offset of the next block, -1
 * once the row is complete.
 */
public final class OffsetCursor extends LongCounter {

    public long getPosition() {
        return getValue();
    }

    public void setPosition(long position) {
        setValue(position);
    }
}
