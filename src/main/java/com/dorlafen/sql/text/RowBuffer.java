package com.dorlafen.sql.text;

import com.dorlafen.global.RowMarker;
import com.dorlafen.index.FieldIndex;

/**
 * A parsed row: the byte range of each field in the row's bytes and, for a quoted field, the
 * positions of its quotes.
 */
class RowBuffer {

	final RowMarker marks = new RowMarker();

	final FieldIndex quotes;

	RowBuffer(ColumnList table) {
		this.quotes = new FieldIndex(table.columns == null ? 8 : table.columns.length);
	}
}
