package com.dorlafen.sql.text;

import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.sql.AbstractTable;
import com.dorlafen.sql.BaseConnection;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * The connection side of the text tables (the connection base of the text driver): the table
 * definitions it knows, whether new CSV files start with a line of column names, and the pool
 * key of a table, which tells the same file read in another format apart.
 */
abstract class TextTableProvider extends BaseConnection {

	/** The table definitions by pool key. */
	final SpecCache specCache = new SpecCache();

	/** The first line of a CSV file names the columns (property header, on by default). */
	boolean createTableItem;

	protected TextTableProvider(Session info, ConnectionUrl urlInfo) throws SQLException {
		super(info, urlInfo);
		this.createTableItem = info.getFlag("header", true);
	}

	/**
	 * The pool key of the table in file opened in mode: the file's key, and for a text file also its
	 * format (separators, quote, line end, header, bulk reads), so that one file read as two formats
	 * makes two tables. A native binary table (no format) has the plain key.
	 */
	String tableKey(FileNode file, int mode, TextFormat format) throws SQLException {
		if (format == null) {
			return AbstractTable.buildKeyPrefix(file, mode);
		}
		StringBuffer sb = new StringBuffer();
		CsvOptions o = format.options;
		if (o != null) {
			if (o.separators != null) {
				for (int i = 0; i < o.separators.length; i++) {
					sb.append(o.separators[i]).append('|');
				}
			}
			sb.append(o.quoteChar).append('|').append(o.lineSeparator).append('|');
		}
		sb.append(format.headerLength).append('|').append(format.bulkRead);
		return AbstractTable.buildKey(file, mode, sb.toString());
	}
}
