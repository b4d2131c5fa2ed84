package com.dorlafen.table;

import com.dorlafen.global.ByteCodec;

class TableHolder {

    // Each field is decoded separately; the rows are the first row of their own decoded table.
    protected static final short[] primaryRow = ByteCodec.decodeTable("")[0];
    protected static final short[] secondaryRow = ByteCodec.decodeTable("")[0];
    protected static final short[][] table = ByteCodec.decodeTable("");

}
