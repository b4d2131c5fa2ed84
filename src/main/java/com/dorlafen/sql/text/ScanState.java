package com.dorlafen.sql.text;

/**
 * Where the scan of one line of CSV text stands: the byte at pos, the end of the line (limit,
 * exclusive), the start of the field being read, whether the scan is inside a quoted value, and
 * whether the last field mark was carried over from the previous line and is still to be closed.
 */
class ScanState {

	boolean inQuote;

	boolean quotePending;

	int pos;

	int fieldStart;

	int limit;

	ScanState(boolean inQuote, boolean quotePending, int offset, int length) {
		this.inQuote = inQuote;
		this.quotePending = quotePending;
		this.pos = offset;
		this.fieldStart = offset;
		this.limit = offset + length;
	}
}
