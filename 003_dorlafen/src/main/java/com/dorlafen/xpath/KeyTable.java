package com.dorlafen.xpath;

import com.dorlafen.global.ByteCodec;

class KeyTable {
    // Lookup tables decoded from encoded strings at class load.
    protected static final short[] primaryKey = ByteCodec.decodeShortTable("")[0];

    protected static final short[] secondaryKey = ByteCodec.decodeShortTable("")[0];

    protected static final short[][] keyTable = ByteCodec.decodeShortTable("");
}
