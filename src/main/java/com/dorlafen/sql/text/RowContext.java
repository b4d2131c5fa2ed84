package com.dorlafen.sql.text;

import com.dorlafen.global.ByteSink;

/**
 * One row of a text table as it stands in the file: its row number, where its text starts, how
 * many bytes the text takes and how many line-end bytes follow it (its padding), with the buffers
 * its bytes are read into and a field is built in.
 */
class RowContext {

	/** The row number, from 1. */
	long row;

	/** File position of the row's first byte. */
	long offset;

	/** Bytes of the row's text; 0 for a deleted row (its bytes are then padding). */
	int length;

	/** Line-end bytes after the text, which a longer row may take in place. */
	int padding;

	/** The row's bytes. */
	final ByteSink buffer;

	/** A field's value without its quotes, or a field being written. */
	final ByteSink scratch;

	final byte[] oneByte = new byte[1];

	RowContext(ColumnList table) {
		int size = table.recordLength > 0 ? table.recordLength : 256;
		this.buffer = new ByteSink(size);
		this.scratch = new ByteSink(64);
	}
}
