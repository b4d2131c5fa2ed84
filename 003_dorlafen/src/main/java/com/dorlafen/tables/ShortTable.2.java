package com.dorlafen.tables;

import com.dorlafen.global.NumberCodec;

class ShortTable{
	protected static final short table2[] = NumberCodec.loadTables("")[0];	//仅仅作用于short的表2
}
