package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;

class CodeTables {
    /* first row of the decoded table */
    protected final static short[] codes = ByteCodec.decodeShortTable("")[0];
    protected final static short[][] tableCodes = ByteCodec.decodeShortTable("");
}
