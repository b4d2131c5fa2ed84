package com.dorlafen.sql.text;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.ColumnRef;
import com.dorlafen.sql.NamedTarget;

/**
 * A column of a text table as a scan reads it (TextTable2.createCursor, TextTable.createScanRow):
 * a ColumnRef to the table's column under its resolved name, with the text source its rows come
 * from (the CsvTextTable of a CSV table, the TextTable of a read-only delimited file; null for a
 * native binary table) and the charset its text is read in.
 */
class TextScanRow extends ColumnRef {

	/** Where the column's rows are read from, or null. */
	final Object source;

	/** The charset of the column's text. */
	final String charset;

	TextScanRow(Object source, NamedTarget ctx, QualifiedName name, int ordinal, String alias, ColumnDescriptor column,
			String charset) {
		super(ctx, name, ordinal, alias, (Column) column, charset);
		this.source = source;
		this.charset = charset;
	}
}
