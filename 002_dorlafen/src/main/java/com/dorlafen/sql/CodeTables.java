package com.dorlafen.sql;

import com.dorlafen.global.ByteUtil;

class CodeTables {
    /* first row of the decoded table */
    protected final static short[] codes = ByteUtil.decodeShortTable("")[0];
    protected final static short[][] tableCodes = ByteUtil.decodeShortTable("");
}
