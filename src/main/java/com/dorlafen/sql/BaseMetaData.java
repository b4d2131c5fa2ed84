package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Base of the engine's DatabaseMetaData. It answers what holds for every driver on the engine's
 * connection (BaseConnection): the SQL its parser takes, its transactions, the kinds of result
 * sets and statements it makes, and how names are written. The catalog listings, the product and
 * the limits of each file format come from the subclass.
 * <p>
 * A limit of 0 means no limit or an unknown one, as DatabaseMetaData has it.
 */
public abstract class BaseMetaData implements DatabaseMetaData {

	/**
	 * The connection described.
	 */
	protected abstract ConnectionCore getConnectionCore();

	/**
	 * The schema rows of the connection for a catalog and a schema pattern
	 * (BaseConnection.getSchemaRows).
	 */
	protected abstract ObjectArrayList getSchemaRows(String catalog, String schemaPattern)
			throws SQLException;

	private Session session() {
		return getConnectionCore().getSession();
	}

	/**
	 * Driver types 9 and 10 (Access).
	 */
	private boolean isAccess() {
		int type = session().driverType;
		return type == 9 || type == 10;
	}

	/**
	 * An empty result with the columns of the given names and java.sql.Types codes, nullable
	 * where nullable[i] is set.
	 */
	private ResultSet emptyResult(String[] names, int[] types, boolean[] nullable)
			throws SQLException {
		ColumnDefinition[] columns = new ColumnDefinition[names.length];
		String charset = session().charset;
		for (int i = 0; i < names.length; i++) {
			int size = types[i] == Types.VARCHAR ? 128 : types[i] == Types.INTEGER ? 11 : 6;
			columns[i] = new ColumnDefinition(null, i, names[i], types[i], nullable[i] ? 1 : 0,
					size, 0, 0, charset);
		}
		return new MetaResultSet(columns, new ObjectArrayList(0), charset);
	}

	public String getURL() throws SQLException {
		return getConnectionCore().getUrl();
	}

	/**
	 * The "user" property the connection was opened with, or null.
	 */
	public String getUserName() throws SQLException {
		return session().getProperty("user");
	}

	/* Names */

	/**
	 * The parser also takes `name` and [name]; the double quote is the standard one.
	 */
	public String getIdentifierQuoteString() throws SQLException {
		return "\"";
	}

	/**
	 * Metadata name patterns are matched without an escape character, so none is given; a '_'
	 * or '%' in a pattern stays a wildcard.
	 */
	public String getSearchStringEscape() throws SQLException {
		return "";
	}

	public String getExtraNameCharacters() throws SQLException {
		return "";
	}

	/**
	 * Names are written catalog.schema.name.
	 */
	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	public boolean isCatalogAtStart() throws SQLException {
		return true;
	}

	public String getCatalogTerm() throws SQLException {
		return "catalog";
	}

	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	/**
	 * Table and column names are compared ignoring case, quoted or not (BaseConnection.nameMatches
	 * lowercases both sides).
	 */
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	/**
	 * A quoted name keeps the case it is written in.
	 */
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	/**
	 * Catalogs (folders) and schemas may qualify a name in every statement but GRANT, which the
	 * parser does not take.
	 */
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	/* SQL */

	/**
	 * The engine keeps no list of words or functions by their escape names, so none are listed.
	 */
	public String getSQLKeywords() throws SQLException {
		return "";
	}

	public String getNumericFunctions() throws SQLException {
		return "";
	}

	public String getStringFunctions() throws SQLException {
		return "";
	}

	public String getSystemFunctions() throws SQLException {
		return "";
	}

	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return true;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return true;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return true;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return true;
	}

	/**
	 * LIKE ... ESCAPE and the {escape 'c'} form both reach the parser.
	 */
	public boolean supportsLikeEscapeClause() throws SQLException {
		return true;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return true;
	}

	/**
	 * Inner, left, right and full joins.
	 */
	public boolean supportsOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsUnion() throws SQLException {
		return true;
	}

	public boolean supportsUnionAll() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return true;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return true;
	}

	/**
	 * SELECT ... FOR UPDATE on one table.
	 */
	public boolean supportsSelectForUpdate() throws SQLException {
		return true;
	}

	/**
	 * There is no WHERE CURRENT OF.
	 */
	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	/**
	 * ALTER TABLE is refused by the Access tables (AccessDatabase), and taken by the others.
	 */
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return !isAccess();
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return !isAccess();
	}

	public boolean supportsConvert() throws SQLException {
		return true;
	}

	/**
	 * Values convert between the scalar types; arrays, structured and reference types and row ids
	 * do not convert.
	 */
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		return isScalar(fromType) && isScalar(toType);
	}

	private static boolean isScalar(int type) {
		switch (type) {
		case Types.ARRAY:
		case Types.STRUCT:
		case Types.REF:
		case Types.DATALINK:
		case Types.DISTINCT:
		case Types.JAVA_OBJECT:
		case Types.ROWID:
		case Types.NULL:
		case Types.OTHER:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Ascending, NULL sorts first (the engine's value order puts null before any value).
	 */
	public boolean nullsAreSortedLow() throws SQLException {
		return true;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	/* Limits the subclass has no own answer for */

	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	/**
	 * Memo and OLE values are kept outside the record.
	 */
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	/* Procedures */

	/**
	 * The procedures listed are the stored queries, which CALL runs.
	 */
	public boolean allProceduresAreCallable() throws SQLException {
		return true;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return true;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return true;
	}

	/* Transactions */

	public boolean supportsTransactions() throws SQLException {
		return true;
	}

	/**
	 * The levels Connection.setTransactionIsolation takes.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		switch (level) {
		case Connection.TRANSACTION_NONE:
		case Connection.TRANSACTION_READ_UNCOMMITTED:
		case Connection.TRANSACTION_READ_COMMITTED:
		case Connection.TRANSACTION_REPEATABLE_READ:
		case Connection.TRANSACTION_SERIALIZABLE:
			return true;
		default:
			return false;
		}
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return true;
	}

	/**
	 * Data definition commits the transaction (dataDefinitionCausesTransactionCommit).
	 */
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return true;
	}

	/**
	 * Commit and rollback close neither statements nor, when they are held over commits, result
	 * sets.
	 */
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return true;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return true;
	}

	/**
	 * A failed commit throws; it closes no result set.
	 */
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	/* Statements and result sets */

	public boolean supportsBatchUpdates() throws SQLException {
		return true;
	}

	/**
	 * A statement keeps the results of every statement of its SQL; getMoreResults steps through
	 * them.
	 */
	public boolean supportsMultipleResultSets() throws SQLException {
		return true;
	}

	/**
	 * Keys come back only when asked for.
	 */
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	/**
	 * The types and concurrencies Connection.createStatement takes.
	 */
	public boolean supportsResultSetType(int type) throws SQLException {
		switch (type) {
		case ResultSet.TYPE_FORWARD_ONLY:
		case ResultSet.TYPE_SCROLL_INSENSITIVE:
		case ResultSet.TYPE_SCROLL_SENSITIVE:
			return true;
		default:
			return false;
		}
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY
				|| concurrency == ResultSet.CONCUR_UPDATABLE);
	}

	/**
	 * A result set holds its rows as they were read; changes, its own or others', are not
	 * reflected in it (as updatesAreDetected says).
	 */
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	/**
	 * Rows have no ROWID type (PreparedStatement.setRowId is refused).
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	/* Listings added by JDBC 4 */

	/**
	 * The schemas matching schemaPattern in the catalog, as getSchemas() gives them all.
	 */
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		Session info = session();
		return new MetaResultSet(ColumnDefinition.standardColumns(1, info, info.charset),
				getSchemaRows(catalog, schemaPattern), info.charset);
	}

	/**
	 * Any client info property is kept (Connection.setClientInfo); none has a fixed meaning to
	 * list.
	 */
	public ResultSet getClientInfoProperties() throws SQLException {
		return emptyResult(new String[] { "NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION" },
				new int[] { Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.VARCHAR },
				new boolean[] { false, false, true, true });
	}

	/**
	 * The functions are the engine's own; no catalog holds functions to list.
	 */
	public ResultSet getFunctions(String catalog, String schemaPattern,
			String functionNamePattern) throws SQLException {
		return emptyResult(new String[] { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME",
				"REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME" },
				new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
						Types.SMALLINT, Types.VARCHAR },
				new boolean[] { true, true, false, true, false, false });
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern,
			String functionNamePattern, String columnNamePattern) throws SQLException {
		return emptyResult(new String[] { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME",
				"COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH",
				"SCALE", "RADIX", "NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
				"IS_NULLABLE", "SPECIFIC_NAME" },
				new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
						Types.SMALLINT, Types.INTEGER, Types.VARCHAR, Types.INTEGER,
						Types.INTEGER, Types.SMALLINT, Types.SMALLINT, Types.SMALLINT,
						Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
						Types.VARCHAR },
				new boolean[] { true, true, false, false, false, false, false, true, true,
						true, false, false, true, true, false, false, false });
	}

	/**
	 * Tables show no hidden columns.
	 */
	public ResultSet getPseudoColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern) throws SQLException {
		return emptyResult(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
				"COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX",
				"COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" },
				new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
						Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
						Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR },
				new boolean[] { true, true, false, false, false, true, true, true, false,
						true, true, false });
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw SQLState.SQLException(getClass().getName() + " is not a wrapper for "
				+ iface.getName(), 139264);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
