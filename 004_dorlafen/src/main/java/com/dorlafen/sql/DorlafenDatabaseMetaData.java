/*
 * Answers database metadata questions for one connection and one catalog, both fixed when the
 * object is built. Capability flags and the JDBC version come from constants. Size limits come
 * from a switch on the connection config's driverType. Product, driver and version answers are
 * read from the connection on each call. Each catalog query builds an array of ColumnDefinition
 * entries, fetches rows from the matching connection method, and wraps both in a MetaResultSet
 * tagged with the stored catalog. Several lookups drop the schema pattern first when it is the
 * very same String object as the catalog.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DorlafenDatabaseMetaData extends BaseMetaData {

	/**
	 * Every lookup delegates to this object. getConnection returns it as a java.sql.Connection and
	 * getConnectionCore returns it as a ConnectionCore, so the code only compiles while
	 * BaseConnection is assignable to both types.
	 */
	private BaseConnection connection;
	/**
	 * Stored at construction and passed to every ColumnDefinition and MetaResultSet built here.
	 * The catalog argument of each query method is separate from it and only goes to the
	 * connection's row lookups.
	 */
	private String catalog;

	/**
	 * Base-class hook. It returns the same connection object that every other method here queries.
	 */
	@Override
	protected ConnectionCore getConnectionCore() {
		return connection;
	}

	/**
	 * Passes catalog and pattern through unchanged, without the same-object check that getTables
	 * and getColumns apply. getSchemas below calls the connection's method with two nulls.
	 */
	@Override
	protected ObjectArrayList getSchemaRows(String catalog, String schemaPattern)
			throws SQLException {
		return connection.getSchemaRows(catalog, schemaPattern);
	}

	/**
	 * getSQLStateType returns this field as it stands, so the reported type is 1 unless the field
	 * is changed. These are package-visible instance fields, not constants, and sqlStateSQL99
	 * holds 2.
	 */
	int sqlStateXOpen = 1;
	int sqlStateSQL99 = 2;

	/**
	 * Package-private, so only code in com.dorlafen.sql creates instances. Neither argument is
	 * checked. With a null con, every method that reads the connection throws
	 * NullPointerException, while the methods returning constants still work.
	 */
	DorlafenDatabaseMetaData(BaseConnection con, String catalog) {
		connection = null;
		this.catalog = null;
		connection = con;
		this.catalog = catalog;
	}

	/**
	 * Fixed answer that never consults the connection, like the other constant flags further down.
	 */
	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	/**
	 * Read from the connection on each call, so it follows any later change to the connection's
	 * read-only state.
	 */
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	public String getDatabaseProductName() throws SQLException {
		StringBuffer buf;
		buf = new StringBuffer();
		// getVersionIndex() must be a valid row of ProductNames.versionInfo, or this throws
		// ArrayIndexOutOfBoundsException. Only the first element of the row is used. For example,
		// a row starting with "X" gives "Dorlafen X".
		buf.append("Dorlafen ").append(
				ProductNames.versionInfo[connection.getVersionIndex()][0]);
		return buf.toString();
	}

	public String getDatabaseProductVersion() throws SQLException {
		// With a product name of "Dorlafen X" and connection.getProductName() returning "Y", the
		// result is "Dorlafen X Y". getDriverVersion returns that same "Y".
		return (new StringBuffer()).append(getDatabaseProductName()).append(" ")
				.append(connection.getProductName()).toString();
	}

	/**
	 * The driver name is the connection's driver version string, and the driver version below is
	 * the connection's product name. getDatabaseProductVersion appends that same product name.
	 */
	public String getDriverName() throws SQLException {
		return connection.getDriverVersionString();
	}

	public String getDriverVersion() throws SQLException {
		return connection.getProductName();
	}

	/**
	 * Driver major and minor numbers come from the connection's server version.
	 * getDatabaseMajorVersion and getDatabaseMinorVersion near the end read the client version
	 * instead.
	 */
	public int getDriverMajorVersion() {
		return connection.getServerMajorVersion();
	}

	public int getDriverMinorVersion() {
		return connection.getServerMinorVersion();
	}

	/**
	 * This flag and usesLocalFilePerTable test the same index with == and !=, so exactly one of
	 * them is true. At index 9 this one is true and the per-table flag is false; any other index
	 * reverses both.
	 */
	public boolean usesLocalFiles() throws SQLException {
		return connection.getVersionIndex() == 9;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return connection.getVersionIndex() != 9;
	}

	/**
	 * Paired like the two file flags above. Version index 9 reports upper-case storage and no
	 * mixed case, and every other index reports the reverse.
	 */
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return connection.getVersionIndex() == 9;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return connection.getVersionIndex() != 9;
	}

	/**
	 * Returns the stored connection itself, not a wrapper, so callers act on the same connection
	 * this object reads.
	 */
	public Connection getConnection() throws SQLException {
		return connection;
	}

	/**
	 * A zero limit follows the DatabaseMetaData rule that 0 means no limit or an unknown limit.
	 * Any driverType without its own case gets 0, including types listed next to default. The
	 * other limit methods below use the same rule.
	 */
	public int getMaxColumnNameLength() throws SQLException {
		// Each case returns, so the order of the labels does not matter, and case 9 simply shares
		// default's result. Traced: driverType 10 gives 64, 8 gives 25, 2 gives 11, and 9 or any
		// unlisted value such as 7 gives 0.
		switch (connection.getConfig().driverType) {
		case 8:
			return 25;

		case 9:
		default:
			return 0;

		case 10:
			return 64;

		case 2:
			return 11;
		}
	}

	/**
	 * driverType 2 has no case here, so it gets 0 even though it has a nonzero limit for column
	 * names. Only 10 (10 columns) and 8 (16 columns) report a limit.
	 */
	public int getMaxColumnsInIndex() throws SQLException {
		switch (connection.getConfig().driverType) {
		case 10:
			return 10;

		case 8:
			return 16;

		case 9:
		default:
			return 0;
		}
	}

	/**
	 * Types 10, 8 and 2 fall through to the shared 255, and type 12 gets 256. Types 9 and 11 are
	 * listed beside default and give 0 like any other value.
	 */
	public int getMaxColumnsInTable() throws SQLException {
		switch (connection.getConfig().driverType) {
		case 10:
		case 8:
		case 2:
			return 255;

		case 12:
			return 256;

		case 9:
		case 11:
		default:
			return 0;
		}
	}

	/**
	 * Only driverType 10 reports a cursor name limit (64). Case 11 is listed beside default and
	 * gives 0.
	 */
	public int getMaxCursorNameLength() throws SQLException {
		switch (connection.getConfig().driverType) {
		case 10:
			return 64;

		case 11:
		default:
			return 0;
		}
	}

	/**
	 * Only driverType 2 reports an index length limit, 100; every other type gives 0.
	 */
	public int getMaxIndexLength() throws SQLException {
		switch (connection.getConfig().driverType) {
		case 2:
			return 100;

		default:
			return 0;
		}
	}

	public int getMaxProcedureNameLength() throws SQLException {
		switch (connection.getConfig().driverType) {
		case 10:
			return 64;

		case 11:
		default:
			return 0;
		}
	}

	/**
	 * Three types report a row size: 10 gives 4000, 8 gives 32750 and 2 gives 8192. Anything else
	 * gives 0.
	 */
	public int getMaxRowSize() throws SQLException {
		switch (connection.getConfig().driverType) {
		case 10:
			return 4000;

		case 8:
			return 32750;

		case 2:
			return 8192;

		default:
			return 0;
		}
	}

	/**
	 * Only driverType 10 has a statement length limit, 65536; 11 and every other value give 0.
	 */
	public int getMaxStatementLength() throws SQLException {
		switch (connection.getConfig().driverType) {
		case 10:
			return 65536;

		case 11:
		default:
			return 0;
		}
	}

	/**
	 * Type 10 gives 64 and type 8 gives 79. Type 9 shares default's 0 with every other value.
	 */
	public int getMaxTableNameLength() throws SQLException {
		switch (connection.getConfig().driverType) {
		case 10:
			return 64;

		case 8:
			return 79;

		case 9:
		default:
			return 0;
		}
	}

	/**
	 * Only driverType 10 reports a user name limit, 20; every other type gives 0.
	 */
	public int getMaxUserNameLength() throws SQLException {
		switch (connection.getConfig().driverType) {
		case 10:
			return 20;

		case 11:
		default:
			return 0;
		}
	}

	/**
	 * Constant 0, whatever isolation the connection actually uses.
	 */
	public int getDefaultTransactionIsolation() throws SQLException {
		return 0;
	}

	/**
	 * With this true and the next flag false, the metadata reports that DDL commits the
	 * transaction rather than being ignored.
	 */
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return true;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	public ResultSet getProcedures(String catalog, String schemalPattern,
			String procedureNamePattern) throws SQLException {
		// Eight columns in a fixed order. In every entry the second argument repeats its array
		// slot, and all entries carry the stored catalog rather than the catalog argument.
		ColumnDefinition colDef[] = new ColumnDefinition[8];
		colDef[0] = new ColumnDefinition(null, 0, "PROCEDURE_CAT", 12, 1, 128,
				0, 0, this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "PROCEDURE_SCHEM", 12, 1,
				128, 0, 0, this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "PROCEDURE_NAME", 12, 0, 128,
				0, 0, this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "NUM_INPUT_PARAMS", 5, 1, 6,
				0, 0, this.catalog);
		colDef[4] = new ColumnDefinition(null, 4, "NUM_OUTPUT_PARAMS", 5, 1, 6,
				0, 0, this.catalog);
		colDef[5] = new ColumnDefinition(null, 5, "NUM_RESULT_SETS", 5, 1, 6,
				0, 0, this.catalog);
		colDef[6] = new ColumnDefinition(null, 6, "REMARKS", 12, 0, 128, 0, 0,
				this.catalog);
		colDef[7] = new ColumnDefinition(null, 7, "PROCEDURE_TYPE", 5, 0, 6, 0,
				0, this.catalog);

		// the very same string passed as catalog and schema means no schema filter
		if (catalog == schemalPattern && schemalPattern != null) {
			schemalPattern = null;
		}

		// The schema pattern given to the connection is the one left after the same-object check
		// above, so it may be null here even when the caller passed a value.
		return new MetaResultSet(colDef, connection.getProcedureRows(
				catalog, schemalPattern, procedureNamePattern), this.catalog);
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern,
			String procedureNamePattern, String columnNamePattern)
			throws SQLException {
		// Thirteen columns, built fresh on each call with the same argument pattern as
		// getProcedures.
		ColumnDefinition colDef[] = new ColumnDefinition[13];
		colDef[0] = new ColumnDefinition(null, 0, "PROCEDURE_CAT", 12, 1, 128,
				0, 0, this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "PROCEDURE_SCHEM", 12, 1,
				128, 0, 0, this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "PROCEDURE_NAME", 12, 0, 128,
				0, 0, this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "COLUMN_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[4] = new ColumnDefinition(null, 4, "COLUMN_TYPE", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[5] = new ColumnDefinition(null, 5, "DATA_TYPE", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[6] = new ColumnDefinition(null, 6, "TYPE_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[7] = new ColumnDefinition(null, 7, "PRECISION", 4, 1, 11, 0, 0,
				this.catalog);
		colDef[8] = new ColumnDefinition(null, 8, "LENGTH", 4, 1, 11, 0, 0,
				this.catalog);
		colDef[9] = new ColumnDefinition(null, 9, "SCALE", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[10] = new ColumnDefinition(null, 10, "RADIX", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[11] = new ColumnDefinition(null, 11, "NULLABLE", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[12] = new ColumnDefinition(null, 12, "REMARKS", 12, 0, 128, 0,
				0, this.catalog);

		// The arguments are passed on unchanged; unlike getProcedures, there is no same-object
		// check on catalog and schema here.
		return new MetaResultSet(colDef, connection.getProcedureColumnRows(catalog,
				schemaPattern, procedureNamePattern, columnNamePattern), this.catalog);
	}

	public ResultSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		// The column layout comes from ColumnDefinition.standardColumns, keyed by the number 21
		// and given the connection config and the stored catalog, instead of being built inline.
		ColumnDefinition colDef[] = ColumnDefinition.standardColumns(21, connection.getConfig(), this.catalog);

		// The check uses ==, so it compares object identity. Passing one String object as both
		// arguments sets the schema to null, while an equal but separate String such as new
		// String("a") keeps the schema filter.
		if (catalog == schemaPattern && schemaPattern != null) {
			schemaPattern = null;
		}

		return new MetaResultSet(colDef, connection.getTableRows(catalog, schemaPattern,
				tableNamePattern, types), this.catalog);
	}

	public ResultSet getSchemas() throws SQLException {
		ColumnDefinition colDef[] = ColumnDefinition.standardColumns(1, connection.getConfig(), this.catalog);

		// No filters: the connection is asked for schema rows with null catalog and null pattern.
		return new MetaResultSet(colDef, connection.getSchemaRows(null, null),
				this.catalog);
	}

	public ResultSet getCatalogs() throws SQLException {
		ColumnDefinition colDef[] = new ColumnDefinition[1];
		colDef[0] = new ColumnDefinition(null, 0, "TABLE_CAT", 12, 1, 128, 0,
				0, this.catalog);
		// Single TABLE_CAT column. The rows come straight from the connection with no arguments.
		return new MetaResultSet(colDef, connection.getCatalogRows(), this.catalog);
	}

	public ResultSet getTableTypes() throws SQLException {
		ColumnDefinition colDef[] = new ColumnDefinition[1];
		colDef[0] = new ColumnDefinition(null, 0, "TABLE_TYPE", 12, 0, 128, 0,
				0, this.catalog);
		return new MetaResultSet(colDef, connection.getTableTypeRows(), this.catalog);
	}

	public ResultSet getColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		// The schema pattern is cleared before the row fetch, so the connection receives the
		// reduced pattern. The column layout is built afterwards and does not depend on it.
		if (catalog == schemaPattern && schemaPattern != null) {
			schemaPattern = null;
		}

		ObjectArrayList rows = connection.getColumnRows(catalog, schemaPattern,
				tableNamePattern, columnNamePattern);
		return new MetaResultSet(ColumnDefinition.standardColumns(31, this.connection.getConfig(), this.catalog), rows, this.catalog);
	}

	public ResultSet getColumnPrivileges(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		// Both privilege queries pass all arguments through unchanged and take their layouts from
		// standardColumns, keyed by 32 here and 22 for tables.
		return new MetaResultSet(ColumnDefinition.standardColumns(32, connection.getConfig(), this.catalog),
				connection.getColumnPrivilegeRows(catalog, schemaPattern,
						tableNamePattern, columnNamePattern), this.catalog);
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		return new MetaResultSet(ColumnDefinition.standardColumns(22, connection.getConfig(), this.catalog),
				connection.getTablePrivilegeRows(catalog, schemaPattern,
						tableNamePattern), this.catalog);
	}

	public ResultSet getBestRowIdentifier(String catalog, String schemaPattern,
			String tableNamePattern, int scope, boolean nullable)
			throws SQLException {
		// scope and nullable are not checked here; they go to the connection's row lookup together
		// with the name patterns.
		return new MetaResultSet(ColumnDefinition.standardColumns(41, connection.getConfig(), this.catalog),
				connection.getBestRowIdentifierRows(catalog, schemaPattern,
						tableNamePattern, scope, nullable), this.catalog);
	}

	public ResultSet getVersionColumns(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		// Eight fixed columns; the rows come from the connection with the caller's arguments
		// unchanged.
		ColumnDefinition colDef[] = new ColumnDefinition[8];
		colDef[0] = new ColumnDefinition(null, 0, "SCOPE", 5, 1, 6, 0, 0,
				this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "COLUMN_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "DATA_TYPE", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "TYPE_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[4] = new ColumnDefinition(null, 4, "COLUMN_SIZE", 4, 1, 11, 0,
				0, this.catalog);
		colDef[5] = new ColumnDefinition(null, 5, "BUFFER_LENGTH", 4, 1, 11, 0,
				0, this.catalog);
		colDef[6] = new ColumnDefinition(null, 6, "DECIMAL_DIGITS", 5, 0, 6, 0,
				0, this.catalog);
		colDef[7] = new ColumnDefinition(null, 7, "PSEUDO_COLUMN", 5, 0, 6, 0,
				0, this.catalog);
		return new MetaResultSet(colDef, connection.getVersionColumnRows(catalog,
				schemaPattern, tableNamePattern), this.catalog);
	}

	public ResultSet getPrimaryKeys(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		ColumnDefinition colDef[] = new ColumnDefinition[6];
		colDef[0] = new ColumnDefinition(null, 0, "TABLE_CAT", 12, 1, 128, 0,
				0, this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "TABLE_SCHEM", 12, 1, 128, 0,
				0, this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "TABLE_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "COLUMN_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[4] = new ColumnDefinition(null, 4, "KEY_SEQ", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[5] = new ColumnDefinition(null, 5, "PK_NAME", 12, 1, 128, 0, 0,
				this.catalog);

		// Done after the columns are built but before the rows are fetched. The order between the
		// two does not matter because colDef does not read the schema pattern.
		if (catalog == schemaPattern && schemaPattern != null) {
			schemaPattern = null;
		}

		ObjectArrayList rows = connection.getPrimaryKeyRows(catalog, schemaPattern,
				tableNamePattern);
		return new MetaResultSet(colDef, rows, this.catalog);
	}

	public ResultSet getImportedKeys(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		if (catalog == schemaPattern && schemaPattern != null) {
			schemaPattern = null;
		}

		ObjectArrayList rows = connection.getImportedKeyRows(catalog, schemaPattern,
				tableNamePattern);
		// Imported, exported and cross-reference queries all take their layout from the same
		// helper, so the three results keep identical column names and order.
		return new MetaResultSet(foreignKeyColumns(this.catalog), rows, this.catalog);
	}

	/**
	 * Static, so it receives the catalog as a parameter instead of reading the field. It builds a
	 * new 14-column array on every call, so no array is shared between result sets.
	 */
	private static ColumnDefinition[] foreignKeyColumns(String catalog)
			throws SQLException {
		ColumnDefinition[] columns = new ColumnDefinition[14];
		columns[0] = new ColumnDefinition(null, 0, "PKTABLE_CAT", 12, 1, 128, 0,
				0, catalog);
		columns[1] = new ColumnDefinition(null, 1, "PKTABLE_SCHEM", 12, 1, 128,
				0, 0, catalog);
		columns[2] = new ColumnDefinition(null, 2, "PKTABLE_NAME", 12, 0, 128,
				0, 0, catalog);
		columns[3] = new ColumnDefinition(null, 3, "PKCOLUMN_NAME", 12, 0, 128,
				0, 0, catalog);
		columns[4] = new ColumnDefinition(null, 4, "FKTABLE_CAT", 12, 1, 128,
				0, 0, catalog);
		columns[5] = new ColumnDefinition(null, 5, "FKTABLE_SCHEM", 12, 1, 128,
				0, 0, catalog);
		columns[6] = new ColumnDefinition(null, 6, "FKTABLE_NAME", 12, 0, 128,
				0, 0, catalog);
		columns[7] = new ColumnDefinition(null, 7, "FKCOLUMN_NAME", 12, 0, 128,
				0, 0, catalog);
		columns[8] = new ColumnDefinition(null, 8, "KEY_SEQ", 5, 0, 6, 0, 0,
				catalog);
		columns[9] = new ColumnDefinition(null, 9, "UPDATE_RULE", 5, 0, 6, 0, 0,
				catalog);
		columns[10] = new ColumnDefinition(null, 10, "DELETE_RULE", 5, 0, 6, 0,
				0, catalog);
		columns[11] = new ColumnDefinition(null, 11, "FK_NAME", 12, 1, 128, 0,
				0, catalog);
		columns[12] = new ColumnDefinition(null, 12, "PK_NAME", 12, 1, 128, 0,
				0, catalog);
		columns[13] = new ColumnDefinition(null, 13, "DEFERRABILITY", 5, 0, 6,
				0, 0, catalog);
		return columns;
	}

	public ResultSet getExportedKeys(String catalog, String schemalPattern,
			String tableNamePattern) throws SQLException {
		// Unlike getImportedKeys, no same-object check is made here, so the schema pattern reaches
		// the connection exactly as given.
		ObjectArrayList rows = connection.getExportedKeyRows(catalog, schemalPattern,
				tableNamePattern);
		return new MetaResultSet(foreignKeyColumns(this.catalog), rows, this.catalog);
	}

	public ResultSet getCrossReference(String primaryCatalog,
			String primarySchemaPattern, String primaryTableNamePattern,
			String foreignCatalog, String foreignSchemalPattern,
			String foreignTableNamePattern) throws SQLException {
		// All six arguments go to the connection unchanged; only the stored catalog, not either
		// argument catalog, tags the columns and the result.
		ObjectArrayList rows = connection.getCrossReferenceRows(primaryCatalog, primarySchemaPattern,
				primaryTableNamePattern, foreignCatalog, foreignSchemalPattern,
				foreignTableNamePattern);
		return new MetaResultSet(foreignKeyColumns(this.catalog), rows, this.catalog);
	}

	public ResultSet getTypeInfo() throws SQLException {
		// Eighteen type-info columns, built on each call and filled by the connection's type rows,
		// which take no arguments.
		ColumnDefinition colDef[] = new ColumnDefinition[18];
		colDef[0] = new ColumnDefinition(null, 0, "TYPE_NAME", 12, 0, 128, 0, 0,
				this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "DATA_TYPE", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "PRECISION", 4, 0, 11, 0, 0,
				this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "LITERAL_PREFIX", 12, 1, 128,
				0, 0, this.catalog);
		colDef[4] = new ColumnDefinition(null, 4, "LITERAL_SUFFIX", 12, 1, 128,
				0, 0, this.catalog);
		colDef[5] = new ColumnDefinition(null, 5, "CREATE_PARAMS", 12, 1, 128,
				0, 0, this.catalog);
		colDef[6] = new ColumnDefinition(null, 6, "NULLABLE", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[7] = new ColumnDefinition(null, 7, "CASE_SENSITIVE", -7, 0, 1, 0,
				0, this.catalog);
		colDef[8] = new ColumnDefinition(null, 8, "SEARCHABLE", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[9] = new ColumnDefinition(null, 9, "UNSIGNED_ATTRIBUTE", -7, 1,
				1, 0, 0, this.catalog);
		colDef[10] = new ColumnDefinition(null, 10, "FIXED_PREC_SCALE", -7, 0,
				1, 0, 0, this.catalog);
		colDef[11] = new ColumnDefinition(null, 11, "AUTO_INCREMENT", -7, 1, 1,
				0, 0, this.catalog);
		colDef[12] = new ColumnDefinition(null, 12, "LOCAL_TYPE_NAME", 12, 1,
				128, 0, 0, this.catalog);
		colDef[13] = new ColumnDefinition(null, 13, "MINIMUM_SCALE", 5, 0, 6, 0,
				0, this.catalog);
		colDef[14] = new ColumnDefinition(null, 14, "MAXIMUM_SCALE", 5, 0, 6, 0,
				0, this.catalog);
		colDef[15] = new ColumnDefinition(null, 15, "SQL_DATA_TYPE", 4, 1, 11,
				0, 0, this.catalog);
		colDef[16] = new ColumnDefinition(null, 16, "SQL_DATETIME_SUB", 4, 1,
				11, 0, 0, this.catalog);
		colDef[17] = new ColumnDefinition(null, 17, "NUM_PREC_RADIX", 4, 1, 11,
				0, 0, this.catalog);

		return new MetaResultSet(colDef, connection.getTypeInfoRows(), this.catalog);
	}

	public ResultSet getIndexInfo(String catalog, String schemaPattern,
			String tableNamePattern, boolean unique, boolean approximate)
			throws SQLException {
		// Thirteen index columns in fixed order, built before the row lookup.
		ColumnDefinition colDef[] = new ColumnDefinition[13];
		colDef[0] = new ColumnDefinition(null, 0, "TABLE_CAT", 12, 1, 128, 0,
				0, this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "TABLE_SCHEM", 12, 1, 128, 0,
				0, this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "TABLE_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "NON_UNIQUE", -7, 0, 1, 0, 0,
				this.catalog);
		colDef[4] = new ColumnDefinition(null, 4, "INDEX_QUALIFIER", 12, 1,
				128, 0, 0, this.catalog);
		colDef[5] = new ColumnDefinition(null, 5, "INDEX_NAME", 12, 1, 128, 0,
				0, this.catalog);
		colDef[6] = new ColumnDefinition(null, 6, "TYPE", 5, 0, 6, 0, 0,
				this.catalog);
		colDef[7] = new ColumnDefinition(null, 7, "ORDINAL_POSITION", 5, 1, 6,
				0, 0, this.catalog);
		colDef[8] = new ColumnDefinition(null, 8, "COLUMN_NAME", 12, 1, 128, 0,
				0, this.catalog);
		colDef[9] = new ColumnDefinition(null, 9, "ASC_OR_DESC", 12, 1, 1, 0,
				0, this.catalog);
		colDef[10] = new ColumnDefinition(null, 10, "CARDINALITY", 4, 1, 11, 0,
				0, this.catalog);
		colDef[11] = new ColumnDefinition(null, 11, "PAGES", 4, 1, 11, 0, 0,
				this.catalog);
		colDef[12] = new ColumnDefinition(null, 12, "FILTER_CONDITION", 12, 1,
				128, 0, 0, this.catalog);
		// unique and approximate are not acted on here; they only go to the connection's row
		// lookup.
		ObjectArrayList rows = connection.getIndexInfoRows(catalog, schemaPattern,
				tableNamePattern, unique, approximate);
		return new MetaResultSet(colDef, rows, this.catalog);
	}

	public ResultSet getUDTs(String catalog, String schemaPattern,
			String typeNamePattern, int[] types) throws SQLException {
		// Seven columns, each tagged with the stored catalog.
		ColumnDefinition colDef[] = new ColumnDefinition[7];
		colDef[0] = new ColumnDefinition(null, 0, "TYPE_CAT", 12, 1, 128, 0, 0,
				this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "TYPE_SCHEM", 12, 1, 128, 0,
				0, this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "TYPE_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "CLASS_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[4] = new ColumnDefinition(null, 4, "DATA_TYPE", 12, 0, 128, 0,
				0, this.catalog);
		colDef[5] = new ColumnDefinition(null, 5, "REMARKS", 12, 0, 128, 0, 0,
				this.catalog);
		colDef[6] = new ColumnDefinition(null, 6, "BASE_TYPE", 12, 0, 128, 0,
				0, this.catalog);
		// The types array goes to the connection without a null or length check.
		return new MetaResultSet(colDef, connection.getUdtRows(catalog,
				schemaPattern, typeNamePattern, types), this.catalog);
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean supportsSavepoints() throws SQLException {
		return true;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return true;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return true;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return true;
	}

	public ResultSet getSuperTypes(String catalog, String schemalPattern,
			String typeNamePattern) throws SQLException {
		// The column layout is built, but the rows come from a fresh ObjectArrayList created with
		// 0 rather than from the connection, so no argument affects the result.
		ColumnDefinition colDef[] = new ColumnDefinition[6];
		colDef[0] = new ColumnDefinition(null, 0, "TYPE_CAT", 12, 1, 128, 0, 0,
				this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "TYPE_SCHEM", 12, 1, 128, 0,
				0, this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "TYPE_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "SUPERTYPE_CAT", 12, 1, 128,
				0, 0, this.catalog);
		colDef[4] = new ColumnDefinition(null, 4, "SUPERTYPE_SCHEM", 12, 1,
				128, 0, 0, this.catalog);
		colDef[5] = new ColumnDefinition(null, 5, "SUPERTYPE_NAME", 12, 0, 128,
				0, 0, this.catalog);
		return new MetaResultSet(colDef, new ObjectArrayList(0), this.catalog);
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		// Same pattern as getSuperTypes: four columns, with rows from a fresh ObjectArrayList and
		// no connection call.
		ColumnDefinition colDef[] = new ColumnDefinition[4];
		colDef[0] = new ColumnDefinition(null, 0, "TABLE_CAT", 12, 1, 128, 0,
				0, this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "TABLE_SCHEM", 12, 1, 128, 0,
				0, this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "TABLE_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "SUPERTABLE_NAME", 12, 0,
				128, 0, 0, this.catalog);
		return new MetaResultSet(colDef, new ObjectArrayList(0), this.catalog);
	}

	public ResultSet getAttributes(String catalog, String schemaPattern,
			String typeNamePattern, String attributeNamePattern)
			throws SQLException {
		// Twenty-one columns for attributes. No rows are fetched from the connection, so the name
		// patterns have no effect.
		ColumnDefinition colDef[] = new ColumnDefinition[21];
		colDef[0] = new ColumnDefinition(null, 0, "TYPE_CAT", 12, 1, 128, 0, 0,
				this.catalog);
		colDef[1] = new ColumnDefinition(null, 1, "TYPE_SCHEM", 12, 1, 128, 0,
				0, this.catalog);
		colDef[2] = new ColumnDefinition(null, 2, "TYPE_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[3] = new ColumnDefinition(null, 3, "ATTR_NAME", 12, 0, 128, 0,
				0, this.catalog);
		colDef[4] = new ColumnDefinition(null, 4, "DATA_TYPE", 4, 0, 11, 0, 0,
				this.catalog);
		colDef[5] = new ColumnDefinition(null, 5, "ATTR_TYPE_NAME", 12, 0, 128,
				0, 0, this.catalog);
		colDef[6] = new ColumnDefinition(null, 6, "ATTR_SIZE", 4, 0, 11, 0, 0,
				this.catalog);
		colDef[7] = new ColumnDefinition(null, 7, "DECIMAL_DIGITS", 4, 0, 11, 0,
				0, this.catalog);
		colDef[8] = new ColumnDefinition(null, 8, "NUM_PREC_RADIX", 4, 0, 11, 0,
				0, this.catalog);
		colDef[9] = new ColumnDefinition(null, 9, "NULLABLE", 4, 0, 11, 0, 0,
				this.catalog);
		colDef[10] = new ColumnDefinition(null, 10, "REMARKS", 12, 1, 128, 0,
				0, this.catalog);
		colDef[11] = new ColumnDefinition(null, 11, "ATTR_DEF", 4, 1, 11, 0, 0,
				this.catalog);
		colDef[12] = new ColumnDefinition(null, 12, "SQL_DATA_TYPE", 12, 0, 128,
				0, 0, this.catalog);
		colDef[13] = new ColumnDefinition(null, 13, "SQL_DATETIME_SUB", 4, 0,
				11, 0, 0, this.catalog);
		colDef[14] = new ColumnDefinition(null, 14, "CHAR_OCTET_LENGTH", 4, 0,
				11, 0, 0, this.catalog);
		colDef[15] = new ColumnDefinition(null, 15, "ORDINAL_POSITION", 4, 0, 1,
				0, 0, this.catalog);
		colDef[16] = new ColumnDefinition(null, 16, "IS_NULLABLE", 12, 0, 128, 0,
				0, this.catalog);
		colDef[17] = new ColumnDefinition(null, 17, "SCOPE_CATALOG", 12, 1, 128,
				0, 0, this.catalog);
		colDef[18] = new ColumnDefinition(null, 18, "SCOPE_SCHEMA", 12, 1, 128,
				0, 0, this.catalog);
		colDef[19] = new ColumnDefinition(null, 19, "SCOPE_TABLE", 12, 1, 128,
				0, 0, this.catalog);
		colDef[20] = new ColumnDefinition(null, 20, "SOURCE_DATA_TYPE", 5, 1, 6,
				0, 0, this.catalog);

		return new MetaResultSet(colDef, new ObjectArrayList(0), this.catalog);
	}

	public boolean supportsResultSetHoldability(int holdability)
			throws SQLException {
		// Only holdability values 1 and 2 reach the return true; any other value, such as 0 or 3,
		// falls out of the switch to false.
		switch (holdability) {
		case 2:
		case 1:
			return true;
		}
		return false;
	}

	public int getResultSetHoldability() throws SQLException {
		// Reports 2, one of the two values supportsResultSetHoldability accepts.
		return 2;
	}

	/**
	 * The database version numbers here come from the connection's client version, while the
	 * driver version numbers come from its server version.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		return connection.getClientMajorVersion();
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return connection.getClientMinorVersion();
	}

	/**
	 * JDBC version 4.1 is fixed here and never read from the connection.
	 */
	public int getJDBCMajorVersion() throws SQLException {
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 1;
	}

	public int getSQLStateType() throws SQLException {
		return sqlStateXOpen;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	/**
	 * Fixed true, like the other capability flags, without asking the connection.
	 */
	public boolean supportsStatementPooling() throws SQLException {
		return true;
	}

}
