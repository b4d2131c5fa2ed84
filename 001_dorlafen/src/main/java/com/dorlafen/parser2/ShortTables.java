/*
 * Holds static short tables that ByteCodec decodes once when the class loads.
 */
package com.dorlafen.parser2;

import com.dorlafen.global.ByteCodec;

class ShortTables {
    protected static final short[] shortsFirst = ByteCodec.decodeShortTables("")[0];
    protected static final short[] shortsSecond = ByteCodec.decodeShortTables("")[0];
    /**
     * Keeps every decoded row, unlike the two fields above, which keep only row zero.
     */
    protected static final short[][] shortGrid = ByteCodec.decodeShortTables("");
}
