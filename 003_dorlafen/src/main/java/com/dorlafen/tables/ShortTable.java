package com.dorlafen.tables;

import com.dorlafen.global.ByteCodec;

// Holds a shared short lookup table, decoded once from an empty string through NumberCodec.
class ShortTable {
    protected static final short[] shortTable = ByteCodec.decodeShortTable("")[0];
    protected static final short table2[] = ByteCodec.decodeShortTable("")[0];	//仅仅作用于short的表2
    // Shared short lookup table, decoded once from a string by NumberCodec.
    protected final static short[][] table = ByteCodec.decodeShortTable("");
}
