package com.dorlafen.sql;

import com.dorlafen.global.NumberCodec;

class SqlTables {
	protected static final short[] tableOne = NumberCodec.decodeTables("")[0];
	protected static final short[] tableTwo = NumberCodec.decodeTables("")[0];
	protected static final short[][] tableRows = NumberCodec.decodeTables("");
}
