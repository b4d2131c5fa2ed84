package com.dorlafen.table;

import com.dorlafen.global.ByteCodec;

class DataTables {
    // Short lookup table decoded once at class load.
    protected static final short[][] table = ByteCodec.decodeShortTable("");
}
