package com.dorlafen.sql.text;

/**
 * The definition of a text table's format, given from outside the file (the connection's
 * settings for its text files): how its fields are separated and quoted (the CSV options), the
 * header text a new file starts with, and whether rows may be read in bulk. A table without one
 * is kept in the driver's native binary form.
 */
class TextFormat {

	CsvOptions options;

	/** Text written at the start of a new file (before the column-name line), or null. */
	String header;

	/** Length in bytes of the header the file starts with; 0 without one. */
	int headerLength;

	/** Rows are read by the CSV reader in blocks (readRows over a range) rather than one by one. */
	boolean bulkRead;

	TextFormat(CsvOptions options) {
		this.options = options;
	}
}
