package com.dorlafen.table;

import com.dorlafen.global.ByteCodec;

class DataTables {

    protected static final short[] decodedTable = ByteCodec.decode("")[0];

    protected static final short[] shortTable = ByteCodec.decodeShortTables("")[0];
    // Short lookup table decoded once at class load.
    protected static final short[][] table = ByteCodec.decodeShortTable("");

}
