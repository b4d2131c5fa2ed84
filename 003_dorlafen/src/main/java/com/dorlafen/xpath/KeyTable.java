package com.dorlafen.xpath;

import com.dorlafen.global.NumberCodec;

class KeyTable {
    // Lookup tables decoded from encoded strings at class load.
    protected static final short[] primaryKey = NumberCodec.decodeShortTable("")[0];

    protected static final short[] secondaryKey = NumberCodec.decodeShortTable("")[0];

    protected static final short[][] keyTable = NumberCodec.decodeShortTable("");
}
