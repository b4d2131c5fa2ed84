package com.dorlafen.sql;

import com.dorlafen.global.AlterTableSpec;

/**
 * Where the attributes of a NoSQL value (LobData) stand and what they hold: a BinaryValue's
 * locator. values is the pair the value's tag gives: {start, length} of the payload kept inline
 * in the row, or {head, tail} of the block chain in the LOB file; owner holds the attributes read
 * from there (index -> value); flags counts the in-place rewrites of a stored chain ({-1, n}).
 * A new locator stands for an empty value (no pair yet).
 */
public class LongCounter {

    public long[] values;

    public AlterTableSpec owner;

    public int[] flags;

    /** The second of the pair: the length of an inline payload (0 for none). */
    public int getIntValue() {
        return (int) getLongValue();
    }

    /** The second of the pair: the tail of a stored chain, where appending goes on (0 for none). */
    public long getLongValue() {
        return values == null ? 0L : values[1];
    }

    /** Sets the second of the pair (the new tail after an append). */
    public void setLongValue(long value) {
        if (values == null)
            values = new long[2];
        values[1] = value;
    }
}
