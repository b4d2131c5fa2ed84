package com.dorlafen.sql.text;

import com.dorlafen.sql.ExportFormat;

import java.text.DecimalFormat;

/**
 * The layout of a text table: its columns, each with its offset in the fixed-length record the
 * rows are read into, the record length (the last byte is the record's status byte when the
 * table has one), where the data starts in the file, and the format of the file. The value
 * formats (numbers, dates) are those of the connection the table was defined in.
 */
class ColumnList extends ExportFormat {

	/** The file's text format, or null for the native binary form. */
	TextFormat format;

	CsvOptions options;

	FixedWidthColumn[] columns;

	int columnCount;

	/** Bytes of a record, the status byte included. */
	int recordLength;

	/** Bytes before the first record in the record view. */
	int headerLength;

	/** Where the first data row starts in the text file (after a BOM, comment lines, the header). */
	int dataOffset;

	/** The first line of the file names the columns. */
	boolean hasHeader;

	/**
	 * The column types are settled: sampled from the data, or given (CREATE TABLE, a native
	 * binary file's header); such columns are not sampled again.
	 */
	boolean typesDetected;

	/** Each record ends in a status byte: '*' (0x2A) marks it deleted, a space keeps it. */
	boolean hasDeleteFlag;

	/** A column is written with a length prefix or an end delimiter (FixedWidthRowSet reads the file). */
	boolean hasComputed;

	/** A column's values are kept in the .lob side file (or a temporary one). */
	boolean hasLobs;

	/** How numbers in the text are read: a java.text.NumberFormat, or null for plain decimals. */
	Object lenientNumbers;

	/** header: the file's first line names the columns (the provider's createTableItem setting). */
	ColumnList(ExportFormat formats, TextFormat f, boolean header) {
		super(formats == null ? null : formats.numberPatterns, formats == null ? null : formats.datePatterns,
				formats == null ? null : formats.timePatterns, formats == null ? null : formats.timestampPatterns,
				formats == null ? null : formats.symbols, formats == null ? null : formats.locales);
		this.format = f;
		if (numberPatterns != null && numberPatterns.length > 0 && numberPatterns[0] != null) {
			this.lenientNumbers = symbols != null && symbols.length > 0 && symbols[0] != null
					? new DecimalFormat(numberPatterns[0], symbols[0]) : new DecimalFormat(numberPatterns[0]);
		}
		this.hasHeader = header;
		if (f != null) {
			this.options = f.options;
		}
	}
}
