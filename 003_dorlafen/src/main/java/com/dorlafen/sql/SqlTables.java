package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;

class SqlTables {
	protected static final short[] tableOne = ByteCodec.decodeTables("")[0];
	protected static final short[] tableTwo = ByteCodec.decodeTables("")[0];
	protected static final short[][] tableRows = ByteCodec.decodeTables("");
}
