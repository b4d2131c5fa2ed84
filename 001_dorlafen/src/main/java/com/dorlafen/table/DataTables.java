package com.dorlafen.table;

import com.dorlafen.global.ByteCodec;

class DataTables {

    protected static final short[] decodedTable = ByteCodec.decode("")[0];

}
