package com.dorlafen.tables;

import com.dorlafen.global.NumberCodec;

// Shared short lookup table, decoded once from a string by NumberCodec.
class ShortTable {
  protected final static short[][] table = NumberCodec.decodeShortTable("");
}
