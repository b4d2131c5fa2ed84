package com.dorlafen.table;

import com.dorlafen.global.ByteCodec;

class DataTables {

    protected static final short[] shortTable = ByteCodec.decodeShortTables("")[0];
}
