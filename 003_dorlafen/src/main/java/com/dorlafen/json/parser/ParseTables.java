package com.dorlafen.json.parser;

import com.dorlafen.global.NumberCodec;

class ParseTables{
	protected static final short table [] = NumberCodec.decode("")[0];
}
