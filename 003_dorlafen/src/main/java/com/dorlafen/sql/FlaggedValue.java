/*
 * Pairs a value with a byte of bit flags and serializes them as the value object followed by the
 * flag byte. The constructor can set only FLAG_ONE. hasFlag is true when any bit of the mask is
 * set, and false for a null holder.
 */
package com.dorlafen.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class FlaggedValue implements Serializable {
    final static byte
            FLAG_ONE = 1 << 0,
            FLAG_TWO = 1 << 1,
            FLAG_FOUR = 1 << 2;
    Object value;
    byte flags;

    FlaggedValue(Object value, boolean flag) {
        this.value = value;
        this.flags = flag ? FLAG_ONE : 0x00;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.value);
        out.writeByte(flags);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        value = in.readObject();
        flags = in.readByte();
    }

    protected static boolean hasFlag(FlaggedValue value, int flags) {
        // For example, flags 1 tested with FLAG_ONE | FLAG_FOUR (5) gives 1 & 5 = 1, so the result
        // is true.
        return value != null && (value.flags & flags) != 0x00;
    }

    static final private long STREAM_VERSION = 2L;
}
