/*
 * Holds one static short table, the first array ByteCodec decodes from a constant.
 */
package com.dorlafen.json.parser;

import com.dorlafen.global.ByteCodec;

class ParseTables{
	protected static final short table [] = ByteCodec.decode("")[0];
}
