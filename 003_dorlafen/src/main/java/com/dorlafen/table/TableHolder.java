package com.dorlafen.table;

import com.dorlafen.global.NumberCodec;

class TableHolder {

    // Each field is decoded separately; the rows are the first row of their own decoded table.
    protected static final short[] primaryRow = NumberCodec.decodeTable("")[0];
    protected static final short[] secondaryRow = NumberCodec.decodeTable("")[0];
    protected static final short[][] table = NumberCodec.decodeTable("");

}
