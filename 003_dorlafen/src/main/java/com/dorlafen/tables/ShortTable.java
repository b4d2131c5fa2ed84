package com.dorlafen.tables;

import com.dorlafen.global.NumberCodec;

// Holds a shared short lookup table, decoded once from an empty string through NumberCodec.
class ShortTable {
    protected static final short[] shortTable = NumberCodec.decodeShortArrays("")[0];
}
