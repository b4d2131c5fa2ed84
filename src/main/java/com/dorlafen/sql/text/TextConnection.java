package com.dorlafen.sql.text;

import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.AbstractTable;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.sql.ConnectionContext;
import com.dorlafen.sql.NamedTarget;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The connection of the text driver (jdbc:text:folder): each .csv (or .txt) file of the folder is
 * a table in the connection's text format. The format comes from the connection's properties:
 * separator (the field separator, "," by default; several candidates may be given separated by
 * '|', the one that gives the most even field count is used; an empty one gives fixed-width rows cut
 * by the widths of the columns a CREATE TABLE defines, read with header=false), quote ('"'), lineSeparator (a
 * line feed), header (the first line names the columns, on by default), commentLines (lines
 * skipped at the start), sampleRows (rows sampled for the column types) and ignoreErrors.
 * Modelled on the DBF connection (DbfDatabase): tables are opened through TextTable2's pool.
 */
public class TextConnection extends TextTableProvider {

	private static final String[] TABLE_EXTENSIONS = { "csv", "txt" };

	/** The text format of the connection's tables. */
	private final TextFormat format;

	public TextConnection(Session session, ConnectionUrl ctx) throws SQLException {
		super(session, ctx);
		CsvOptions o = new CsvOptions();
		String separator = session.getProperty("separator", ",");
		o.separators = splitSeparators(separator);
		o.quoteChar = session.getProperty("quote", "\"");
		if (o.quoteChar != null && o.quoteChar.length() == 0)
			o.quoteChar = null;
		o.lineSeparator = session.getProperty("lineSeparator", "\n");
		o.commentLines = Integer.parseInt(session.getProperty("commentLines", "0"));
		o.sampleRows = Integer.parseInt(session.getProperty("sampleRows", "0"));
		o.defaultColumnCount = 1;
		o.ignoreErrors = session.getFlag("ignoreErrors", false);
		this.format = new TextFormat(o);
		// a new file (CREATE TABLE) starts with its comment lines, empty ones, before the column names
		if (o.commentLines > 0) {
			this.format.header = new String(new char[o.commentLines]).replace("\0", o.lineSeparator);
			this.format.headerLength = this.format.header.length();
		}
		// the text tables lock a record as a byte range past 1000000000 (TextTable2.getLockStart)
		session.lockType = 4096;
		bindPath(getDatabasePath(), session, null);
	}

	/** "a|b" gives {"a", "b"}; a lone "|" is the separator itself; none gives {null}. */
	private static String[] splitSeparators(String separator) {
		if (separator == null) // separator= (empty) or "null": fixed-width records cut by the column widths (CsvTextTable)
			return new String[] { null };
		if (separator.length() <= 1 || separator.indexOf('|') < 0)
			return new String[] { separator };
		return separator.split("\\|");
	}

	/** The text format of the connection's tables. */
	TextFormat getTextFormat() {
		return format;
	}

	protected String[] getTableSuffixes() {
		return TABLE_EXTENSIONS;
	}

	protected String getProductName() {
		return "Version " + getMajorVersion() + "." + getMinorVersion() + " of the text JDBC driver";
	}

	protected NamedTarget chooseSourceImpl(ConnectionContext session, DatabaseFile file, QualifiedName name, int mode,
			int fetchSize, boolean forUpdate) throws SQLException {
		AbstractTable table = openTable(file, mode);
		return openResultFor(getConnectionInfo().driverType, session, table, name, mode, getFlags(), getConnectionInfo(),
				fetchSize, forUpdate);
	}

	protected AbstractTable openTableForUpdate(DatabaseFile file, QualifiedName name, int mode) throws SQLException {
		return openTable(file, mode);
	}

	/** The pooled table over file, taken with mode's use (DbfTable.openHandle's order of arguments). */
	private AbstractTable openTable(DatabaseFile file, int mode) throws SQLException {
		Object table = TextTable2.openTable(getLockType(), (FileNode) file, format, this, mode, getConnectionInfo());
		if (!(table instanceof AbstractTable))
			throw SQLState.SQLException("Text table " + file + " can only be read as a delimited file.", 40960);
		return (AbstractTable) table;
	}

	protected int createTable(boolean ifNotExists, QualifiedName name, ObjectArrayList columns, ObjectArrayList[] rows)
			throws SQLException {
		qualifyForCatalog(name);
		return TextTable2.ensureTable(getLockType(), ifNotExists, false, (FileNode) resolveTableFile(name), format,
				createTableItem, this, columns, getLockType(), getConnectionInfo());
	}

	protected int importTable(boolean ifNotExists, QualifiedName name, InputStream in) throws SQLException {
		qualifyForCatalog(name);
		return TextTable2.importTable(ifNotExists, (FileNode) resolveTableFile(name), format, this, in, getLockType(),
				getConnectionInfo());
	}

	/** TRUNCATE TABLE: the rows removed. */
	protected long countTableRows(boolean ifExists, QualifiedName name) throws SQLException {
		qualifyForCatalog(name);
		return TextTable2.zapTable(ifExists, (FileNode) resolveTableFile(name), format, this, getLockType(),
				getConnectionInfo(), getConnectionInfo().charset);
	}

	/** PACK TABLE: the deleted rows removed. */
	protected long countTableRowsInFile(boolean ifExists, QualifiedName name) throws SQLException {
		qualifyForCatalog(name);
		return TextTable2.packTableFile(ifExists, (FileNode) resolveTableFile(name), format, this, getLockType(),
				getConnectionInfo(), getConnectionInfo().charset);
	}

	/* A CSV table keeps no index files (TextTable2 opens indexes only for its native binary form). */

	protected int alterIndex(boolean ifNotExists, QualifiedName name, String indexName, boolean unique, ColumnDef[] keys)
			throws SQLException {
		throw SQLState.SQLException("CREATE INDEX doesn't been supported", 40960);
	}

	protected int dropIndexes(boolean ifExists, QualifiedName name, String indexName, ObjectArrayList indexes)
			throws SQLException {
		throw SQLState.SQLException("DROP INDEX doesn't been supported", 40960);
	}

	protected int insertRows(QualifiedName name, ObjectArrayList indexes) throws SQLException {
		throw SQLState.SQLException("REINDEX doesn't been supported", 40960);
	}

	/**
	 * The types a text column can have (FixedWidthColumn), in the column order of
	 * DatabaseMetaData.getTypeInfo.
	 */
	protected ObjectArrayList getTableTypesRows() throws SQLException {
		ObjectArrayList types = new ObjectArrayList(24);
		types.add(typeRow("BIT", Types.BIT, 1, null, DatabaseMetaData.typePredBasic));
		types.add(typeRow("BOOLEAN", Types.BOOLEAN, 1, null, DatabaseMetaData.typePredBasic));
		types.add(typeRow("TINYINT", Types.TINYINT, 3, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("SMALLINT", Types.SMALLINT, 5, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("INTEGER", Types.INTEGER, 10, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("BIGINT", Types.BIGINT, 19, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("REAL", Types.REAL, 7, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("FLOAT", Types.FLOAT, 15, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("DOUBLE", Types.DOUBLE, 15, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("NUMERIC", Types.NUMERIC, 38, "precision,scale", DatabaseMetaData.typeSearchable));
		types.add(typeRow("DECIMAL", Types.DECIMAL, 38, "precision,scale", DatabaseMetaData.typeSearchable));
		types.add(typeRow("CHAR", Types.CHAR, 254, "length", DatabaseMetaData.typeSearchable));
		types.add(typeRow("VARCHAR", Types.VARCHAR, 254, "length", DatabaseMetaData.typeSearchable));
		types.add(typeRow("LONGVARCHAR", Types.LONGVARCHAR, Integer.MAX_VALUE, null, DatabaseMetaData.typePredChar));
		types.add(typeRow("BINARY", Types.BINARY, 254, "length", DatabaseMetaData.typePredBasic));
		types.add(typeRow("VARBINARY", Types.VARBINARY, 254, "length", DatabaseMetaData.typePredBasic));
		types.add(typeRow("LONGVARBINARY", Types.LONGVARBINARY, Integer.MAX_VALUE, null, DatabaseMetaData.typePredNone));
		types.add(typeRow("DATE", Types.DATE, 10, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("TIME", Types.TIME, 8, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("TIMESTAMP", Types.TIMESTAMP, 23, null, DatabaseMetaData.typeSearchable));
		types.add(typeRow("BLOB", Types.BLOB, Integer.MAX_VALUE, null, DatabaseMetaData.typePredNone));
		types.add(typeRow("CLOB", Types.CLOB, Integer.MAX_VALUE, null, DatabaseMetaData.typePredChar));
		types.add(typeRow("ARRAY", Types.ARRAY, Integer.MAX_VALUE, null, DatabaseMetaData.typePredNone));
		types.add(typeRow("JAVA_OBJECT", Types.JAVA_OBJECT, Integer.MAX_VALUE, null, DatabaseMetaData.typePredNone));
		types.add(typeRow("SQLXML", Types.SQLXML, Integer.MAX_VALUE, null, DatabaseMetaData.typePredNone));
		types.add(typeRow("JSON", 1132, Integer.MAX_VALUE, null, DatabaseMetaData.typePredNone));
		return types;
	}

	/** A getTypeInfo row (18 entries, as DbfDatabase's); every type is nullable. */
	private static Object[] typeRow(String name, int sqlType, int precision, String createParams, int searchable) {
		Object[] row = new Object[18];
		boolean text = sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR
				|| sqlType == Types.CLOB;
		boolean number = sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER
				|| sqlType == Types.BIGINT || sqlType == Types.REAL || sqlType == Types.FLOAT || sqlType == Types.DOUBLE
				|| sqlType == Types.NUMERIC || sqlType == Types.DECIMAL;
		row[0] = name;
		row[1] = new Short((short) sqlType);
		row[2] = ValueConverter.toInteger(precision);
		row[3] = text ? "'" : null;
		row[4] = text ? "'" : null;
		row[5] = createParams;
		row[6] = ValueConverter.toInteger(DatabaseMetaData.typeNullable);
		row[7] = Boolean.valueOf(text);
		row[8] = new Short((short) searchable);
		row[9] = number ? Boolean.FALSE : null;
		row[10] = Boolean.FALSE;
		row[11] = Boolean.FALSE;
		row[12] = name;
		row[13] = new Short((short) 0);
		row[14] = new Short((short) (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL ? 38 : 0));
		row[15] = null;
		row[16] = null;
		row[17] = number ? ValueConverter.toInteger(10) : null;
		return row;
	}
}
