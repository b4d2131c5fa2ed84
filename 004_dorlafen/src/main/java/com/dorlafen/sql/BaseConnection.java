/*
 * Implements the shared part of a JDBC Connection over databases stored as files and folders. SQL
 * text is parsed under the single parser or taken from preparedCache (getCachedStatement), then
 * run by executeSingle or executeBatch. dispatchStatement routes each statement by type to
 * QueryCompiler, to the view and database-file helpers here, or to abstract hooks that subclasses
 * supply. Table names become DatabaseFile objects through fileCache and the suffix hooks, and are
 * opened as cursors chosen by driver type and by the isolation level of session, the
 * ConnectionContext that also holds transactions, savepoints, variables and cached cursors.
 * Metadata rows come from walking catalog folders and view files, ordered by orderResult.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.xml.QName2;
import com.dorlafen.table.QueryResult;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.xpath.ResultTable;
import com.dorlafen.xpath.ParseOptions;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.FunctionNode;
import com.dorlafen.expr.Literal;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.aggregate.TypeConverter;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ArgumentDecoder;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Bitmap;
import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.Clock;
import com.dorlafen.global.LruCache;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.EvalContext;
import com.dorlafen.global.CacheCleaner;
import com.dorlafen.global.SentinelValues;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ObjectList;
import com.dorlafen.match.LikeMatcher;
import com.dorlafen.storage.RemoteFile;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.storage.MemoryFile;
import com.dorlafen.storage.FileNode;
import com.dorlafen.transfer.FileFactory;
import com.dorlafen.transfer.FileOperation;
import com.dorlafen.transfer.PageContext;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.json.AbstractNode;
import com.dorlafen.json.JsonArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Subclasses supply the storage-specific parts: chooseSourceImpl, DDL hooks such as createTable,
 * importTable and alterIndex, openTableForUpdate and getProductName. They may also override
 * getTableSuffixes and getDatabaseSuffixes, which switch name lookup and the metadata listings
 * between a folder of table files and a layout of database files. The driver type in
 * info.driverType selects flags, cursor classes and several limits throughout.
 */
public abstract class BaseConnection extends ConnectionCore implements Connection, com.dorlafen.connection.FunctionDispatcher { 

	/**
	 * Table settings template
	 */
	private ParseOptions tableSpec = new ParseOptions(null, 10, false);

	/**
	 * Static, so the counts are shared by every connection in the JVM and are never reset; the
	 * array is indexed by info.driverType. While info.trackDispatch is on, dispatchStatement
	 * raises a count for each INSERT, SELECT and UPDATE and throws ProductNames.createError once
	 * it passes its threshold (498, 490 or 499).
	 */
	private static int[] dispatchCounts = new int[ProductNames.versionInfo.length];

	/**
	 * Schema under which chooseSource serves the table named SQL from an InfoParserResultSet; the
	 * schema and the table name are both compared without regard to case.
	 */
	private static final String parserSchemaName = "INFORMATION_PARSER";
	/**
	 * Schema whose tables chooseSource builds with MetaDataResultSet instead of looking for a
	 * file; compared without regard to case.
	 */
	private static final String informationSchemaName = "INFORMATION_SCHEMA";

	/**
	 * transaction context of this connection
	 */
	protected ConnectionContext session;

	/**
	 * Loaded from info.properties in the constructor. It is handed to the CSV and XML exporters of
	 * SELECT INTO OUTFILE, and to the JSON tables through getOptions and getExportFormat.
	 */
	private ConnOptions options = new ConnOptions();
	
	/**
	 * statement parser
	 */
	private ParserImpl parser;

	/**
	 * internal database meta data implements
	 */
	private transient DatabaseMetaData metaData = null;

	/**
	 * current warnings info
	 */
	private SQLWarning warnings = null;
	/**
	 * Guards only the warnings chain. addWarning, getWarnings and clearWarnings lock this object
	 * rather than the connection, so they do not contend with the connection's monitor held during
	 * execution.
	 */
	private Object warningLock = new Object();

	/**
	 * Created empty on the first getTypeMap call. setTypeMap stores the caller's map itself and
	 * may set it back to null.
	 */
	private Map typeMap = null;

	/**
	 * Timer for cached statements and query timeouts
	 */
	private transient CacheCleaner scheduler = null;

	/**
	 * Parsed statements kept for reuse, keyed by their SQL text (CachedStatement.getKey).
	 * getCachedStatement removes an entry when it hands it out, and addTimedResult puts it back.
	 * The cache's monitor also guards the lazy creation of scheduler.
	 */
	private LruCache preparedCache = new LruCache();

	/**
	 * DECLARE TABLE definitions (MetaResultSet objects) keyed by the bare table name only.
	 * createTableDefinition fills it, findDefinedTable reads it, and dropTableDefinition and
	 * closeResources remove from it.
	 */
	private LruCache tables = new LruCache(5, true);

	/**
	 * One ViewRegistry per catalog, keyed by the catalog name, or by the empty string for the
	 * default catalog; getViewRegistry builds and refreshes the entries.
	 */
	private LruCache views = new LruCache(16, true);

	/**
	 * Suffix of the file that stores CREATE VIEW text. For a catalog that is a database file, the
	 * view file lies beside it with the same base name; for a folder catalog it is the file named
	 * by viewDirName inside the folder.
	 */
	private static final String viewSuffix = "vws";
	private static final String viewDirName = "hdbview";

	/**
	 * Maps the full path from buildFullPath to the resolved DatabaseFile. getFileForName locks it,
	 * resolves again any entry whose file no longer exists, and empties it once it holds more than
	 * 300 entries.
	 */
	private LruCache fileCache = new LruCache();

	protected static final int DEFAULT_FLAG = 1;

	/**
	 * Set through setCatalogName and read back by getServerName. getViewRegistry passes it as the
	 * schema argument of getCatalogFolder, which does not use that argument.
	 */
	private String catalogName;

	public static String[] connectionColumns = { "Conn URL", "Status", "Conn Time", "Conn ID", "Thread ID", "HOST", "PORT" };

	/**
	 * When true, qualifyForCatalog may fold an unknown schema into the table name, and
	 * resolveTableFile passes the flag as the create argument of findFileFor.
	 */
	protected boolean qualifyNames = false;

	/**
	 * Returns the connection's own ParseOptions object, so a caller that changes it changes the
	 * options of every later table load on this connection.
	 */
	public ParseOptions getParseOptions() {
		return this.tableSpec;
	}

	protected Session getConnectionInfo() {
		return info;
	}

	/**
	 * finalize sets info to null, after which reading info.url throws NullPointerException;
	 * toString then returns an empty string instead of failing.
	 */
	public String toString() {
		try {
			return info.url;
		} catch (NullPointerException e) {
			return "";
		}
	}

	/**
	 * Builds, in the caller's vector, one TableGroup per distinct table handle among the open
	 * cursors, and adds each cursor to its group's statements. Handles are compared by identity,
	 * and groups already in the vector are reused, so a second call with the same vector extends
	 * those groups. Holding the cursors lock keeps the list from changing during the walk.
	 */
	public void groupStatements(Vector groups) {
		synchronized (cursors) {
			for (int index = 0; index < cursors.size(); index++) {
				AbstractCursor stmt = (AbstractCursor) cursors.elementAt(index);
				if (stmt != null)
					try {
						AbstractTable table = stmt.getHandle();

						TableGroup group = null;
						// Linear scan over the groups; if two groups held the same table, the last
						// one found would receive the cursor.
						for (int i = 0; i < groups.size(); i++) {
							TableGroup g = (TableGroup) groups.elementAt(i);
							if (table == g.table)
								group = g;
						}
						if (group == null) {
							group = new TableGroup(table);
							groups.addElement(group);
						}
						group.statements.addElement(stmt);
					} catch (SQLException se) {
						// cursors without a table handle are skipped
					}
			}
		}
	}

	/**
	 * Opens the source through chooseSource and accepts it only when it is an ExecutableStatement
	 * that is also a ParameterExpr or an updatable CursorTable. Any other source is closed here
	 * before the exception (147456) is thrown, so the caller never holds a rejected source.
	 */
	public ExecutableStatement getUpdatableTable(int traceId, QualifiedName name,
			int limit, int fetchSize, boolean forUpdate) throws SQLException {
		NamedTarget target = chooseSource(traceId, name, limit, fetchSize, forUpdate);
		// Operator precedence makes the inner test read: ParameterExpr, or a CursorTable whose
		// isUpdatable is true. A CursorTable that is not updatable is rejected.
		if (!(target instanceof ExecutableStatement)
				|| !(target instanceof ParameterExpr
						|| target instanceof CursorTable && ((CursorTable) target)
								.isUpdatable())) {
			QueryCompiler.closeItem(target, getConnectionInfo().timeout);
			throw SQLState.SQLException("Got an readonly table but wish to get an updatable table "
					+ name.getName(), 147456);
		}
		return (ExecutableStatement) target;
	}

	/**
	 * Choose a table source for the given name
	 */
	protected NamedTarget chooseSource(int traceId, QualifiedName name,
			int limit, int fetchSize, boolean forUpdate)
			throws SQLException {

		// While getForcedMode returns a value (dispatch tracking on), every table source is opened
		// with a fetch size of 1, whatever the caller asked for.
		if (getForcedMode() != null)
			fetchSize = 1;

		CursorTable source = null;
		// Only a name with neither schema nor catalog can refer to a DECLARE TABLE definition, and
		// such a definition takes precedence over a table file with the same name.
		if (name.getSchema() == null && name.getCatalog() == null) {
			source = findDefinedTable(name);
		}

		// Special schemas come next. Any table under INFORMATION_SCHEMA is served from metadata,
		// while INFORMATION_PARSER serves only the table SQL; other names under INFORMATION_PARSER
		// fall through to the file lookup below.
		if (source == null) {
			if (informationSchemaName.equalsIgnoreCase(name.getSchema()))
				source = MetaDataResultSet.create(this, name);
			else if (parserSchemaName.equalsIgnoreCase(name.getSchema())
					&& "SQL".equalsIgnoreCase(name.getName()))
				source = new InfoParserResultSet(this, name.getName(),
						getConnectionInfo());
		}

		if (source != null)
			return source;

		// From here the name stands for a file table. It is resolved through fileCache
		// (getFileForName), which throws when the name leads to no table or database file.
		DatabaseFile file = getFileForName(name);
		NamedTarget result;
		// Isolation 0 (TRANSACTION_NONE) together with a negative timeout bypasses the session
		// cache entirely: every call opens a new source and fires event 300 for the cursor of a
		// new ParameterExpr.
		if (session.isolation == 0 && getConnectionInfo().timeout < 0) {
			result = chooseSourceImpl(this.session, file, name, limit, fetchSize,
					forUpdate);
			if (result instanceof ParameterExpr)
				fireEvent(300, ((ParameterExpr) result).cursor);
		} else {
			// Otherwise the session may already hold a cursor for this name and file. If so, that
			// cursor is wrapped again with the caller's limit, fetch size and update flag instead
			// of opening the table again.
			AbstractCursor cache = session.lookup(name, file);
			if (cache == null) {
				result = chooseSourceImpl(this.session, file, name, limit, fetchSize,
						forUpdate);
				if (result instanceof ParameterExpr) {
					ParameterExpr rss = (ParameterExpr) result;
					fireEvent(300, rss.cursor);
					// In manual-commit mode a newly opened cursor is kept in the session for later
					// statements of the same transaction. This happens always for trace ids 68,
					// 70, 71 and 72, for id 69 only when the timeout is not negative, and never
					// for other ids, which return the source uncached. retain() is called before
					// cacheCursor.
					if (!session.autoCommit) {
						switch (traceId) {
						case 68:
						case 70:
						case 71:
						case 72:
							break;
						case 69:
							if (getConnectionInfo().timeout < 0)
								return result;
							break;
						default:
							return result;
						}
						rss.cursor.retain();
						session.cacheCursor(rss.cursor);
					}
				}
			} else {
				result = openCursor(cache, name, limit, fetchSize, forUpdate);
			}
		}
		return result;
	}

	/**
	 * Picks the cursor class from the session's isolation level, which holds the JDBC constants
	 * stored by setTransactionIsolation. Level 2 (READ_COMMITTED) gives a MemoryTable, and 4
	 * (REPEATABLE_READ) or 8 (SERIALIZABLE) give a SnapshotTable. Anything else, including a null
	 * session counted as 0, gives a CachedTable. openResultFor calls this for driver types 10 and
	 * 16.
	 */
	public static CachedTable createBaseTable(ConnectionContext session,
			String id, QualifiedName name, int mode, Session info) {
		int isolation = session == null ? 0 : session.isolation;
		switch (isolation) {
		case 2:
			return new MemoryTable(session, id, name, mode, info);
		case 4:
		case 8:
			return new SnapshotTable(session, id, name, mode, info);
		default:
			return new CachedTable(session, id, name, mode, info);
		}
	}

	/**
	 * Same mapping from isolation level to cursor class as createBaseTable; openResultFor uses it
	 * for driver types 2, 4 and 6.
	 */
	public static CachedTable createTable(ConnectionContext session, String id,
			QualifiedName name, int mode, Session info) {
		int isolation = session == null ? 0 : session.isolation;
		switch (isolation) {
		case 2:
			return new MemoryTable(session, id, name, mode, info);
		case 4:
		case 8:
			return new SnapshotTable(session, id, name, mode, info);
		default:
			return new CachedTable(session, id, name, mode, info);
		}
	}

	/**
	 * Always a TableFetchHandler (the document-table cursor), whatever the isolation level.
	 */
	public static TableFetchHandler createRowTable(ConnectionContext session,
			String id, QualifiedName name, int mode, Session info) {
		int isolation = session == null ? 0 : session.isolation;
		switch (isolation) {
		default:
			return new TableFetchHandler(session, id, name, mode, info);
		}
	}

	/**
	 * Same mapping again, used by openResultFor for driver types 12, 14, 18, 20 and 22.
	 * openCursorFor reaches it with a null session, which yields a CachedTable.
	 */
	public static CachedTable createDataTable(ConnectionContext session,
			String id, QualifiedName name, int mode, Session info) {
		int isolation = session == null ? 0 : session.isolation;
		switch (isolation) {
		case 2:
			return new MemoryTable(session, id, name, mode, info);
		case 4:
		case 8:
			return new SnapshotTable(session, id, name, mode, info);
		default:
			return new CachedTable(session, id, name, mode, info);
		}
	}

	/**
	 * Opens the storage-specific source for a name within a resolved file. Besides chooseSource,
	 * the metadata builders (addFileRows, collectColumns, fetchIndexInfo) call it with a null
	 * session and mode 6, and they always close the result themselves.
	 */
	protected abstract NamedTarget chooseSourceImpl(ConnectionContext session,
			DatabaseFile file, QualifiedName name, int mode, int fetchSize,
			boolean forUpdate) throws SQLException;

	/**
	 * Wraps a cursor the session already cached, reusing its table handle together with this
	 * connection's driver type, extraFlags and Session.
	 */
	protected ParameterExpr openCursor(AbstractCursor cursor, QualifiedName name,
			int mode, int fetchSize, boolean forUpdate)
			throws SQLException {
		return wrapCursor(getConnectionInfo().driverType,
				cursor, cursor.getHandle(), name, mode,
				getFlags(), getConnectionInfo(), fetchSize, forUpdate);
	}

	/**
	 * Wraps a cursor in a result. A CachedTable becomes a TableCursor, or, for driver types 14 and
	 * 22, an IndexPruner when the table is a DocumentTable with schema columns or there is no
	 * table. Any other cursor is cast to TableFetchHandler and becomes a SimpleResultSet. The
	 * table's index is then attached with the fetch size, mode and flags.
	 */
	private static ParameterExpr wrapCursor(int driverType,
			AbstractCursor cursor, AbstractTable table, QualifiedName name,
			int mode, int extraFlags, Session info, int fetchSize,
			boolean forUpdate) throws SQLException {
		ParameterExpr result;
		if (cursor instanceof CachedTable) {
			switch (driverType) {
			case 14:
			case 22:
				// && binds tighter than ||, so IndexPruner is chosen when the table is a
				// DocumentTable with non-null schema.columns, or when table is null.
				if (table instanceof DocumentTable
						&& ((DocumentTable) table).schema.columns != null
						|| table == null)
					result = new IndexPruner((CachedTable) cursor,
							name.getAlias(), info);
				else
					result = new TableCursor((CachedTable) cursor,
							name.getAlias(), info);
				break;
			default:
				result = new TableCursor((CachedTable) cursor, name.getAlias(),
						info);
				break;
			}
		} else {
			result = new SimpleResultSet((TableFetchHandler) cursor, name.getAlias(),
					info);
		}
		// If attachIndex fails, the half-built result is closed (timeout -1) before the exception
		// is rethrown, so no open result escapes.
		try {
			if (table != null)
				table.attachIndex(result, fetchSize, mode, extraFlags, info,
						forUpdate);
		} catch (SQLException se) {
			QueryCompiler.closeItem(result, -1);
			throw se;
		}
		return result;
	}

	/**
	 * Short form of openResultFor that uses this connection's driver type, extraFlags and Session.
	 */
	protected ParameterExpr openResult(ConnectionContext session, AbstractTable table,
			QualifiedName name, int mode, int fetchSize, boolean forUpdate)
			throws SQLException {
		return openResultFor(getConnectionInfo().driverType, session, table, name,
				mode, getFlags(), getConnectionInfo(), fetchSize, forUpdate);
	}

	/**
	 * Chooses the cursor factory from the driver type: 2, 4 and 6 use createTable; 8 uses
	 * createRowTable; 10 and 16 use createBaseTable; 12, 14, 18, 20 and 22 use createDataTable.
	 * Each factory gets the bare table name as its id. Other driver types leave cursor null.
	 */
	protected static ParameterExpr openResultFor(int driverType,
			ConnectionContext session, AbstractTable table, QualifiedName name,
			int mode, int extraFlags, Session info, int fetchSize,
			boolean forUpdate) throws SQLException {
		AbstractCursor cursor = null;
		switch (driverType) {
		case 2:
		case 4:
		case 6:
			cursor = createTable(session, name.getName(), name, mode, info);
			break;
		case 8:
			cursor = createRowTable(session, name.getName(), name, mode, info);
			break;
		case 10:
		case 16:
			cursor = createBaseTable(session, name.getName(), name, mode, info);
			break;
		case 12:
		case 14:
		case 18:
		case 20:
		case 22:
			cursor = createDataTable(session, name.getName(), name, mode, info);
			break;
		default:
			break;
		}
		// The table handle is set on the cursor before wrapping, so the cursor and wrapCursor's
		// attachIndex refer to the same table.
		if (table != null)
			cursor.setHandle(table);

		return wrapCursor(driverType, cursor, table, name, mode, extraFlags, info,
				fetchSize, forUpdate);
	}

	/**
	 * The variable is added to the session first and onVariableChanged runs afterwards, so an
	 * override sees the variable already stored.
	 */
	protected void storeVariable(SessionVariable var) throws SQLException {
		session.addVariable(var);
		this.onVariableChanged(var);
	}

	protected SessionVariable findVariable(ColumnSource name) {
		return session.getVariable(name);
	}

	/**
	 * Hook called after a variable is stored or changed; it does nothing here.
	 */
	protected void onVariableChanged(SessionVariable var) throws SQLException {
	}

	/**
	 * Returns the SessionVariable object itself when the whole name is a variable. For a dotted
	 * name with no such variable, it starts from the value of the first part and, while the value
	 * is an AbstractNode, evaluates each further part as a member (ExprFactory.evaluate, code
	 * 1101). Example: for a.b.c, with variable a holding {b:{c:5}}, part b gives {c:5} and the
	 * last part returns 5. A failed step, a non-node value on the way, or a missing first part
	 * returns null.
	 */
	protected Object getVariableValue(ColumnSource name) throws SQLException {
		SessionVariable var = findVariable(name);
		if (var == null) {
			if (name.partCount() > 1) {
				var = findVariable(new ColumnSource(name.partAt(0)));
				if (var != null) {
					Object value = var.value(getConnectionInfo().flags, info.charset);
					if (value instanceof AbstractNode) {
						for (int i = 1; i < name.partCount()
								&& value instanceof AbstractNode; i++) {
							try {
								value = ExprFactory.evaluate(1101, value,
										name.partAt(i), getConnectionInfo().flags,
										info.charset);
								if (i == name.partCount() - 1)
									return value;
							} catch (SQLException ie) {
								return null;
							}
						}
					}
					return null;
				}
			}
		}
		return var;
	}

	/**
	 * A direct match converts the value to the variable's declared type (TypeConverter.convert
	 * with driver and option) before storing it. For a dotted name the first part must be a
	 * variable. If its value is a node, the rest of the path is assigned through
	 * FunctionNode.assignPath; any other value is offered to updateVariable. onVariableChanged
	 * runs for whichever variable changed, and every other case throws 'Can't find variable'
	 * (213250).
	 */
	protected void setVariableValue(ColumnSource name, Object value, int driver,
			String option) throws SQLException {
		SessionVariable var = findVariable(name);
		if (var == null) {
			if (name.partCount() > 1) {

				SessionVariable root = findVariable(new ColumnSource(name
						.partAt(0)));
				if (root != null) {
					Object rootValue = root.value(getConnectionInfo().flags, info.charset);
					if (rootValue instanceof AbstractNode) {
						String names[] = new String[name.partCount() - 1];
						for (int i = 1; i < name.partCount(); i++)
							names[i - 1] = name.partAt(i);

						// assignPath receives the path parts after the first (for a.b.c these are
						// b and c). A result of UNSUPPORTED means the path cannot be set on this
						// node and aborts with an error.
						Object result = FunctionNode.assignPath(rootValue, value,
								names, 0, true, getConnectionInfo().flags,
								info.charset);
						if (result == SentinelValues.UNSUPPORTED)
							throw SQLState.SQLException("Can't set property for "
									+ " variable: " + root + " in connection "
									+ getUrl(), 213250);
						// The root variable is given the returned object only when it is not the
						// assigned value itself; when assignPath returns that value, the root
						// keeps its current value object.
						if (result != value)
							root.setValue(result);

						onVariableChanged(root);
						return;
					} else {
						if (updateVariable(root, name, value, driver, option)) {
							onVariableChanged(root);
							return;
						}
					}
				}
			}
			throw SQLState.SQLException("Can't find variable: " + name
					+ " in connection " + getUrl(), 213250);
		} else
			var.setValue(TypeConverter.convert(var.getType(), value, driver, option));
		onVariableChanged(var);
	}

	/**
	 * Hook for a dotted assignment into a variable whose value is not a node; returning true
	 * reports the change as handled. The default of false makes setVariableValue throw.
	 */
	protected boolean updateVariable(SessionVariable var, ColumnSource name,
			Object value, int driver, String option) throws SQLException {
		return false;
	}

	public ConnOptions getOptions() {
		return options;
	}

	/**
	 * Creates a BaseConnection.
	 * 
	 * @param info
	 *            the connection settings
	 * @param urlInfo
	 *            the parsed connection url
	 * @throws SQLException
	 */
	protected BaseConnection(Session info, ConnectionUrl urlInfo)
			throws SQLException {
		super(info, urlInfo);

		int flags;
		// Base flag set: driver type 10 starts with bits 1, 2 and 4 (7), every other type with
		// bits 0x20 and 0x40 (96). These are the bits the ODBCTrimBehavior, emptyStringAsNull and
		// emptyDateAsNull properties below adjust.
		switch (info.driverType) {
        case 10:
			flags = 7;
			break;
		default:
			flags = 96;
			break;
		}
		info.flags = flags;
		// The transaction context is created here, and nearly every other method dereferences
		// session; closeResources closes it and finalize sets it to null.
		this.session = new ConnectionContext(this);

		// With strong statement references and bit 0x1000 of extraFlags set, the lock timeout is
		// raised to at least 300000; a larger configured value is kept.
		if (info.strongRefs) {
			if ((info.extraFlags & 0x1000) != 0
					&& info.lockTimeout < 300000)
				info.lockTimeout = 300000;
		}

		// The parser is built for this connection; for driver type 10 its lexer's maxDepth is
		// limited to 5.
		this.parser = new ParserImpl(this);
		if (info.driverType == 10) {
			this.parser.lexer.maxDepth = 5;
		}

		// ConnOptions loads before the individual properties below are read; both steps are
		// skipped when no properties were given.
		if (info.properties != null)
			this.options.load(info.properties);

		if (info.properties != null) {

			// set default table scan rows
			String value = info.getProperty("maxScanRows");
			if (value != null)
				this.tableSpec.maxScanRows = Integer.parseInt(value);

			// ODBCTrimBehavior=true sets bit 2, and false clears bits 1, 2 and 4; any other value
			// leaves the flags unchanged. Case is ignored.
			value = info.getProperty("ODBCTrimBehavior");
			if (value != null) {
				if (value.equalsIgnoreCase("true"))
					info.flags |= 2;
				else if (value.equalsIgnoreCase("false"))
					info.flags &= ~(1 | 2 | 4);
			}

			value = info.getProperty("emptyStringAsNull");
			if (value != null) {
				// The XOR runs only after checking that bit 0x20 is set, so it always clears the
				// bit; true sets it.
				if (value.equalsIgnoreCase("false")) {
					if ((info.flags & 0x20) != 0)
						info.flags ^= 0x20;
				} else if (value.equalsIgnoreCase("true")) {
					info.flags |= 0x20;
				}
			}

			// The value may come under either property name (getAliasedProperty). Only true has an
			// effect, setting bit 8; false does not clear it.
			value = info.getAliasedProperty("caseInsensitive", "ODBCCaseInsensitiveBehavior");
			if (value != null && value.equalsIgnoreCase("true"))
				info.flags |= 8;

			// Only true is acted on, setting bit 0x10, which neither default flag set contains.
			value = info.getProperty("emptyDecimalAsZero");
			if (value != null && value.equalsIgnoreCase("true"))
				info.flags |= 0x10;

			// Only false is acted on, clearing 0x40 with the same check-then-XOR pattern; for
			// driver type 10 the bit was never set.
			value = info.getProperty("emptyDateAsNull");
			if (value != null && value.equalsIgnoreCase("false"))
				if ((info.flags & 0x40) != 0)
					info.flags ^= 0x40;

			// focusValue=false turns off tableSpec.enabled; other values keep the default from the
			// ParseOptions constructor.
			value = info.getProperty("focusValue");
			if (value != null && value.equalsIgnoreCase("false"))
				tableSpec.enabled = false;


			value = info.getProperty("maxStuffColumnCount");
			if (value != null)
				tableSpec.limitA = Integer.parseInt(value);

			// Only positive levels replace tableSpec.limitDo. Zero and negative values are
			// ignored, but non-numeric text still throws.
			value = info.getProperty("maxStuffLevel");
			if (value != null) {
				int i = Integer.parseInt(value);
				if (i > 0)
					tableSpec.limitDo = i;
			}

			// stuffAutomatically=false clears tableSpec.flagChar; other values change nothing.
			value = info.getProperty("stuffAutomatically");
			if (value != null && value.equalsIgnoreCase("false"))
				tableSpec.flagChar = false;

			// The literal text null, in any case, becomes a null separator; any other value is
			// used as given.
			value = info.getProperty("hyphen4name");
			if (value != null) {
				if (value.equalsIgnoreCase("null"))
					value = null;
				tableSpec.separator = value;
			}
		}
		// Copied last so that tableSpec sees the flags after every property adjustment above. The
		// value is a copied number, so later changes to info.flags do not reach tableSpec.
		this.tableSpec.flags = getConnectionInfo().flags;
	}

	public void validateConnection() throws SQLException {
		if (getConnectionInfo().rootFile instanceof RemoteFile) {
			if (getConnectionInfo().rootFile.exists()) {
			}
		}
		super.validateConnection();
	}

	/**
	 * Delegates with a forward-only, read-only result type; the next overload takes the
	 * holdability from the session.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Create a <code>CallableStatement</code> that will generate
	 * <code>ResultSet</code> objects with the given type and concurrency.
	 * 
	 * @param sql
	 *            a <code>String</code> value
	 * @param resultSetType
	 *            a <code>int</code> value
	 * @param resultSetConcurrency
	 *            a <code>int</code> value
	 * @return a <code>CallableStatement</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return prepareCall(sql, resultSetType, resultSetConcurrency,
				session.holdability);
	}

	/**
	 * checkOpen runs before the statement exists. registerStatement adds it to statements, where
	 * commit calls its onCommit and closing the connection closes it.
	 */
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkOpen();
		CallableStatementImpl rs = new CallableStatementImpl(this, sql,
				resultSetType, resultSetConcurrency, resultSetHoldability);
		registerStatement(rs);
		return rs;
	}

	/**
	 * The SQL is returned unchanged; no translation is done here.
	 */
	public String nativeSQL(String sql) throws SQLException {
		return sql;
	}

	/**
	 * Does nothing when the mode is unchanged. Otherwise pending work is committed first and then
	 * the flag flips. Switching to manual commit while the isolation is TRANSACTION_NONE (0)
	 * raises it to READ_UNCOMMITTED (1), because setIsolationLevel forces autoCommit back on for
	 * level 0.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		synchronized (this) {
			checkOpen();
			if (session.autoCommit != autoCommit) {
				commit();

				session.autoCommit = autoCommit;
				if (!autoCommit && session.isolation == 0)
					setIsolationLevel(1);
			}
		}
	}

	public boolean getAutoCommit() throws SQLException {
		synchronized (this) {
			checkOpen();
			return session.autoCommit;
		}
	}

	/**
	 * Commits the session under the connection's monitor, then, under the statements lock, calls
	 * onCommit on every still-reachable statement from the newest back. A failure at any step does
	 * not stop the rest: each new exception takes the earlier ones as its next exception, so the
	 * most recent one is thrown with the older ones chained behind it. Warnings are cleared before
	 * the throw.
	 */
	public void commit() throws SQLException {
		SQLException warning = null;
		synchronized (this) {
			checkOpen();
			try {
				session.commit();
			} catch (SQLException se) {
				warning = se;
			}
		}
		synchronized (statements) {
			for (int i = statements.size() - 1; i >= 0; i--) {
				StatementImpl stmt;
				// Statements are stored directly or as WeakReference objects, depending on
				// info.strongRefs; a collected weak entry yields null and is skipped.
				if (info.strongRefs)
					stmt = (StatementImpl) statements.get(i);
				else
					stmt = (StatementImpl) ((WeakReference) statements.get(i)).get();
				if (stmt != null) {
					try {
						stmt.onCommit();
					} catch (SQLException e) {
						e.setNextException(warning);
						warning = e;
					}
				}
			}
			clearWarnings();
		}
		if (warning != null) {
			throw warning;
		}
	}

	/**
	 * The exception is captured and thrown only after the monitor has been released.
	 */
	public void rollback() throws SQLException {
		SQLException error = null;
		synchronized (this) {
			checkOpen();
			try {
				session.rollback();
			} catch (SQLException se) {
				error = se;
			}
		}
		if (error != null)
			throw error;
	}

	/**
	 * Rolls back to the named savepoint, or the whole transaction when the
	 * name is null.
	 * 
	 * @param name
	 * @throws SQLException
	 */
	protected void rollbackToSavepoint(String name) throws SQLException {
		// A null name means a full rollback, which, unlike the named path below, is also allowed
		// in autocommit mode.
		if (name == null) {
			rollback();
			return;
		}

		if (name.length() == 0) {
			throw SQLState.SQLException("savepoint name is null",
					270337);
		}
		SQLException error = null;
		synchronized (this) {
			checkOpen();
			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit",
						139299);
			try {
				session.rollbackTo(name);
			} catch (SQLException se) {
				error = se;
			}
		}
		if (error != null)
			throw error;
	}

	/**
	 * Releases the named savepoint.
	 * 
	 * @param name
	 * @throws SQLException
	 */
	protected void releaseSavepointNamed(String name) throws SQLException {
		// The name is checked before the lock is taken; releasing is refused in autocommit mode,
		// as creating a savepoint is.
		if (name == null || name.length() == 0) {
			throw SQLState.SQLException("savepoint name is null",
					270337);
		}
		SQLException error = null;
		synchronized (this) {
			checkOpen();
			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit",
						139299);
			try {
				session.releaseSavepoint(name);
			} catch (SQLException se) {
				error = se;
			}
		}
		if (error != null)
			throw error;
	}

	/**
	 * Creates an unnamed savepoint.
	 * 
	 * @throws SQLException
	 */
	protected SavepointInfo newSavepoint() throws SQLException {
		// Refused in autocommit mode; the session creates the savepoint without a name (null).
		synchronized (this) {
			checkOpen();
			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit",
						139299);
			return session.newSavepoint(null);
		}
	}

	/**
	 * Creates a named savepoint.
	 * 
	 * @param name
	 * @throws SQLException
	 */
	protected SavepointInfo newNamedSavepoint(String name)
			throws SQLException {
		// Same checks as the unnamed form plus a non-empty name; a name that already exists is
		// left to session.newSavepoint.
		if (name == null || name.length() == 0) {
			throw SQLState.SQLException("savepoint name is null",
					270337);
		}
		synchronized (this) {
			checkOpen();
			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit",
						139299);
			return session.newSavepoint(name);
		}
	}

	/**
	 * Teardown order: the metadata EvalConfig is closed and cached statements are dropped with
	 * their timers cancelled. The transaction is then rolled back, and the session is closed even
	 * if the rollback fails. Statements and leftover cursors are closed last. Statement close
	 * failures are chained onto the rollback error and thrown from the finally block after
	 * warnings are cleared, metaData is dropped and event 201 is fired. The DECLARE TABLE
	 * definitions are cleared only when nothing is thrown.
	 */
	protected void closeResources() throws SQLException {
		if (metaDataSource != null) {
			metaDataSource.close();
			metaDataSource = null;
		}

		clearPreparedCache();

		SQLException error = null;

		try {
			session.rollback();
		} catch (SQLException se) {
			error = se;
		} finally {
			session.close();
		}

		try {
			synchronized (statements) {
				// The index is re-read from the current size on each pass, and the entry is
				// removed before close, so a statement that unregisters itself while closing
				// cannot shift the walk.
				for (int i = statements.size() - 1; i >= 0; i = statements
						.size() - 1) {
					Statement stmt;
					if (info.strongRefs)
						stmt = (Statement) statements.get(i);
					else
						stmt = (Statement) ((WeakReference) statements.get(i)).get();

					statements.removeAt(i);
					if (stmt != null) {
						try {
							stmt.close();
						} catch (SQLException se) {
							se.setNextException(error);
							error = se;
						}
					}
				}
			}
			// A statement collected before close (its finalizer not run yet) still holds the
			// cursors it opened: they are released here, once (a released cursor has no table);
			// a release its finalizer has begun is waited for (the table written before close returns).
			for (int i = cursors.size() - 1; i >= 0; i--) {
				AbstractCursor cursor = (AbstractCursor) cursors.elementAt(i);
				synchronized (cursor) {
					if (!cursor.isClosed())
						cursor.forceClose();
				}
			}
		} finally {
			clearWarnings();
			metaData = null;

			if (hooks != null)
				fireEvent(201, this);

			if (error != null) {
				throw error;
			}
			tables.clear();
		}

	}

	/**
	 * Closes the connection when the object is collected, ignoring SQL errors, then drops its
	 * references; afterwards toString returns an empty string.
	 */
	protected void finalize() {
		try {
			close();
		} catch (SQLException ex) {
			// Ignore
		}
		statements = null;
		info = null;
		session = null;
	}

	/**
	 * This method is used to get a <code>DatabaseMetaData</code>
	 * object that can be used to get information about the databases's
	 * capabilities.
	 * 
	 * @return a <code>DatabaseMetaData</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		// Created on the first request and kept until closeResources sets it back to null.
		checkOpen();

		if (metaData == null) {
			metaData = new DorlafenDatabaseMetaData(this, info.charset);
		}

		return metaData;
	}

	/**
	 * Sets this connection to read-only mode as a hint to enable
	 * database optimizations.
	 * 
	 * @param readOnly
	 *            a <code>boolean</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		synchronized (this) {
			checkOpen();
			// Only stored in the session; in this class the flag is checked to refuse SELECT INTO
			// OUTFILE.
			session.readOnly = readOnly;
		}
	}

	/**
	 * Tests to see if the connection is in read-only mode.
	 * 
	 * @return a <code>boolean</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public boolean isReadOnly() throws SQLException {
		synchronized (this) {
			checkOpen();
			return session.readOnly;
		}
	}

	/**
	 * Sets a catalog name in order to select a subspace of this
	 * <code>Connection</code> object's database in which to work.
	 * 
	 * @param catalog
	 *            a <code>String</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public void setCatalog(String catalog) throws SQLException {
		// normalizeCatalog strips surrounding quotes and maps the names
		// QualifiedName.isEmptyOrCurrentSchema accepts to _CURRENT_, which is stored as null. A
		// null catalog makes name resolution start at the root folder. Example: a catalog given as
		// 'sales', in single quotes, is stored as sales.
		checkOpen();
		catalog = normalizeCatalog(catalog);
		if ("_CURRENT_".equals(catalog))
			catalog = null;
		getConnectionInfo().catalog = catalog;
	}

	/**
	 * Returns the <code>Connection</code> object's current catalog
	 * 
	 * @return a <code>String</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public String getCatalog() throws SQLException {
		checkOpen();
		return getConnectionInfo().catalog;
	}

	/**
	 * set the transaction isolation level
	 * 
	 * @param level
	 *            an <code>int</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		// Pending work is committed before the level is validated, so even a rejected level ends
		// the current transaction. Only the five JDBC constants are accepted.
		synchronized (this) {
			checkOpen();
			commit();
			if (level == TRANSACTION_READ_UNCOMMITTED
					|| level == TRANSACTION_READ_COMMITTED
					|| level == TRANSACTION_REPEATABLE_READ
					|| level == TRANSACTION_SERIALIZABLE
					|| level == TRANSACTION_NONE) {
				setIsolationLevel(level);
			} else
				throw SQLState
						.SQLException(
								"Connection.setTransactionIsolation(int level) only accept Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE, or Connection.TRANSACTION_NONE",
								139299);
		}
	}

	/**
	 * Commits and changes the level only when it differs. TRANSACTION_NONE always forces
	 * autoCommit on, even if the level was already NONE.
	 */
	protected void setIsolationLevel(int level) throws SQLException {
		if (session.isolation != level) {
			session.commit();

			session.isolation = level;
		}

		if (level == TRANSACTION_NONE)
			session.autoCommit = true;
	}

	/**
	 * Returns the current transaction isolation level.
	 * 
	 * @return an <code>int</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public int getTransactionIsolation() throws SQLException {
		synchronized (this) {
			checkOpen();
			return session.isolation;
		}
	}

	/**
	 * The first warning becomes the head. Later ones go through setNextWarning, which appends to
	 * the end of the head's chain, so warnings stay in arrival order.
	 */
	public void addWarning(SQLWarning w) {
		synchronized (warningLock) {
			if (warnings == null)
				warnings = w;
			else
				warnings.setNextWarning(w);
		}
	}

	/**
	 * Requires an open connection, unlike clearWarnings, which the close paths call while the
	 * connection is being torn down.
	 */
	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		synchronized (warningLock) {
			return warnings;
		}
	}
	public void clearWarnings() throws SQLException {
		synchronized (warningLock) {
			warnings = null;
		}
	}

	/**
	 * Server and client versions are read from the same ProductNames.versionCodes row, column 0
	 * for the major number and column 1 for the minor.
	 */
	protected int getServerMajorVersion() {
		return ProductNames.versionCodes[getVersionIndex()][0];
	}

	/**
	 * The names the product strings of the drivers use for the server version.
	 */
	protected int getMajorVersion() {
		return getServerMajorVersion();
	}

	protected int getMinorVersion() {
		return getServerMinorVersion();
	}

	protected int getServerMinorVersion() {
		return ProductNames.versionCodes[getVersionIndex()][1];
	}

	protected int getClientMajorVersion() {
		return ProductNames.versionCodes[getVersionIndex()][0];
	}

	protected int getClientMinorVersion() {
		return ProductNames.versionCodes[getVersionIndex()][1];
	}

	/**
	 * Row index into the ProductNames tables: driverType minus one when it is positive, so driver
	 * type 12 reads row 11, and 0 stays 0.
	 */
	protected int getVersionIndex() {
		int index = info.driverType;
		if (index > 0)
			index--;
		return index;
	}

	/**
	 * Composes the driver description from columns 0 and 3 of the ProductNames.versionInfo row
	 * chosen by getVersionIndex.
	 */
	protected String getDriverVersionString() {
		int index = getVersionIndex();
		return "Acmesoft " + ProductNames.versionInfo[index][0]
				+ " JDBC Driver -- A Type 4 JDBC" + "3.0" + " driver for "
				+ ProductNames.versionInfo[index][3];
	}

	protected abstract String getProductName();

	/**
	 * Only the single schema dbo exists, so a schema pattern that does not match it yields no
	 * rows. File tables are listed when no types are given or TABLE is requested, and also for
	 * VIEW on driver type 10 and for RANGE TABLE on driver type 12. Views from the catalog's view
	 * file are appended when VIEW is requested or no types are given.
	 */
	protected final ObjectArrayList getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		String schema = normalizeSchema(schemaPattern);
		String defaultSchema = "dbo";
		ObjectArrayList records = new ObjectArrayList();
		if (nameMatches(defaultSchema, schema)) {
			catalog = normalizeCatalog(catalog);
			tableNamePattern = stripQuotes(tableNamePattern);

			if (types == null
					|| ArrayUtils.indexOf(types, "TABLE", true) >= 0
					|| getConnectionInfo().driverType == 10
					&& ArrayUtils.indexOf(types, "VIEW", true) >= 0
					|| getConnectionInfo().driverType == 12
					&& ArrayUtils.indexOf(types, "RANGE TABLE", true) >= 0) {
				ObjectArrayList pathnames = new ObjectArrayList();
				ObjectArrayList cats = new ObjectArrayList();
				// collectFiles fills both lists, and addFileRows is given pathnames.get(i)
				// together with cats.get(i) as that file's catalog name.
				collectFiles(pathnames, cats, catalog, defaultSchema);

				for (int i = 0; i < pathnames.size(); i++)
					addFileRows(records, (DatabaseFile) pathnames.get(i),
							(String) cats.get(i), defaultSchema,
							tableNamePattern, types);
			}

			if (types == null
					|| ArrayUtils.indexOf(types, "VIEW", true) >= 0)
				collectViews(71, records, catalog, defaultSchema, tableNamePattern, null);
		}

		// Rows are ordered by slots 3, 1 and 2 (type, schema and name as addFileRows and
		// collectViews fill them), compared without quotes and without case.
		return orderResult(records, new int[] { 3, 1, 2 }, getCharset());
	}

	/**
	 * Lists the tables of one catalog. With table suffixes, table names are the base names of the
	 * matching files; without them, addRowsFor supplies either plain names or {name, type,
	 * remarks} arrays. Each row has 11 slots: catalog, schema, name, type, then the name again or
	 * the given third value, then five nulls, and for driver type 12 a position starting at 1 in
	 * slot 10.
	 */
	private final void addFileRows(ObjectArrayList records, DatabaseFile file,
			String catalog, String schema, String tableNamePattern,
			String[] types) throws SQLException {

		ObjectArrayList tableNames;
		if (getTableSuffixes() != null) {
			tableNames = new ObjectArrayList();

			// A table is listed by the name SQL and getColumns give it: its file's name without the
			// suffix, also with several suffixes ({"csv","txt"}: people.csv is people); a null
			// suffix matches only files that have none.
			ObjectArrayList fileList = matchTables(file, tableNamePattern);
			for (int j = 0; j < fileList.size(); j++) {
				DatabaseFile tf = (DatabaseFile) fileList.get(j);
				tableNames.add(tf.getBaseName());
			}
		} else {

			tableNames = new ObjectArrayList();
			addRowsFor(tableNames, file, tableNamePattern, types);
		}
		for (int j = 0; j < tableNames.size(); j++) {

			Object[] row = new Object[11];
			row[0] = catalog;
			row[1] = schema;
			Object subObj = tableNames.get(j);
			if (subObj instanceof String) {
				row[2] = (String) subObj;
				row[3] = "TABLE";
				row[4] = row[2];
			} else {
				Object[] entry = (Object[]) subObj;
				row[2] = (String) entry[0];
				row[3] = (String) entry[1];
				row[4] = (String) entry[2];
			}
			row[5] = null;
			row[6] = null;
			row[7] = null;
			row[8] = null;
			row[9] = null;

			switch (info.driverType) {
			case 4:
			// Driver types 4 and 6 open each table so that addRow can fill in details. A table
			// that fails to open is still listed and its error becomes a connection warning; the
			// source is always closed.
			case 6: {
				DatabaseFile tf;
				String tableName;
				if (getTableSuffixes() != null) {
					tf = getTableFile(catalog, schema, (String) row[2]);
					tableName = tf.getBaseName();
				} else {
					tf = resolveDefaultFile(catalog, schema);
					tableName = (String) row[2];
				}
				NamedTarget result = null;
				try {
					result = chooseSourceImpl(null, tf, new QualifiedName(catalog,
							null, tableName, null), 6, 0, false);
					addRow(row, result);
				} catch (SQLException se) {
					addWarning(SQLState.SQLWarning(se));
				} finally {
					if (result != null)
						QueryCompiler.closeItem(result, getConnectionInfo().timeout);
				}
				break;
			}
			case 12:
				row[10] = new Integer(j + 1);
				break;
			default:
				break;
			}
			records.add(row);
		}
	}

	/**
	 * Hook that may fill the row from the opened table; it does nothing here.
	 */
	protected void addRow(Object[] args, NamedTarget table) {
	}

	/**
	 * find a table file from a directory
	 * 
	 * @param file
	 * @param name
	 * @param types
	 * @return DatabaseFile
	 * @throws SQLException
	 */
	protected static DatabaseFile findFileByName(DatabaseFile file,
			String name, String types[]) throws SQLException {
		// Without suffixes the name is taken as an exact child. With suffixes the first one is
		// tried, then the others in order, and the first existing file wins. If none exists, the
		// first-suffix candidate is returned anyway, so callers must check exists(). Example: with
		// {csv, txt}, people gives people.txt when only that file exists.
		DatabaseFile tf;
		if (types == null)
			tf = file.getChild(name);
		else {
			tf = file.findChild(name, types[0]);
			if (types.length > 1 && !tf.exists()) {
				for (int k = 1; k < types.length; k++) {
					DatabaseFile candidate = file.findChild(name,
							types[k]);
					if (candidate.exists()) {
						tf = candidate;
						break;
					}
				}
			}
		}
		return tf;
	}

	/**
	 * find a table file from a directory no-case
	 * 
	 * @param file
	 * @param name
	 * @param types
	 * @return DatabaseFile
	 * @throws SQLException
	 */
	protected static DatabaseFile lookupFile(DatabaseFile file,
			String name, String types[]) throws SQLException {
		// Same search order as findFileByName, but through getChildNoCase and lookupChild.
		DatabaseFile tf;
		if (types == null)
			tf = file.getChildNoCase(name);
		else {
			tf = file.lookupChild(name, types[0]);
			if (types.length > 1 && !tf.exists()) {
				for (int k = 1; k < types.length; k++) {
					DatabaseFile candidate = file.lookupChild(name,
							types[k]);
					if (candidate.exists()) {
						tf = candidate;
						break;
					}
				}
			}
		}
		return tf;
	}

	/**
	 * Hook for layouts without table suffixes; adding nothing here means such a layout lists no
	 * file tables until a subclass overrides it.
	 */
	protected void addRowsFor(ObjectArrayList tableNames, DatabaseFile file,
			String tableNamePattern, String[] types) throws SQLException {
		// do nothing here
	}

	/**
	 * Returns the files in a folder (DatabaseFile objects, not names) whose names match the table
	 * pattern with one of the table suffixes. A null suffix stands for files that have no suffix
	 * at all.
	 */
	protected final ObjectArrayList matchTables(DatabaseFile file,
			String tableNamePattern) throws SQLException {
		ObjectArrayList names = new ObjectArrayList();
		String fileNames[] = listChildren(file);
		if (fileNames != null) {
			DatabaseFile parent = getFileForDirectory(file);
			String[] types = getTableSuffixes();
			ObjectArrayList nameTypes = new ObjectArrayList();
			ObjectArrayList namePatterns = new ObjectArrayList();
			if (types != null) {
				if (tableNamePattern != null
						&& tableNamePattern.length() != 0) {
					// A pattern that already ends in a known suffix is used alone with that
					// suffix. indexOf finds the first dot, so for a.b.csv the text b.csv is tested
					// against the suffix list, fails, and the whole pattern is treated as a plain
					// name pattern.
					int typeIndex = tableNamePattern.indexOf('.');
					if (typeIndex >= 0)
						typeIndex = ArrayUtils.indexOf(
								types, tableNamePattern.substring(typeIndex + 1));
					if (typeIndex >= 0) {
						nameTypes.add(types[typeIndex]);
						namePatterns.add(tableNamePattern);
					} else {
						// Otherwise one pattern is made per suffix: for {csv, null} and peo%, the
						// patterns are peo%.csv and peo%.
						for (int i = 0; i < types.length; i++) {
							nameTypes.add(types[i]);
							if (types[i] == null)
								namePatterns.add(tableNamePattern);
							else
								namePatterns.add(tableNamePattern + "."
										+ types[i]);
						}
					}
				} else
				{
					// With no pattern, every file with a listed suffix matches, and for a null
					// entry every file without a suffix.
					for (int i = 0; i < types.length; i++) {
						nameTypes.add(types[i]);
						if (types[i] == null)
							namePatterns.add("%");
						else
							namePatterns.add("%." + types[i]);
					}
				}
				// Each file joins the result at most once, at the first pattern it matches. A
				// null-suffix pattern accepts only files without a suffix: with peo%, people.csv
				// and people match, while people.txt is rejected because its suffix is not null.
				for (int i = 0; i < fileNames.length; i++) {
					DatabaseFile subfile = parent.getChild(fileNames[i]);
					if (subfile.isFile()) {
						for (int j = 0; j < namePatterns.size(); j++) {
							if ((nameTypes.get(j) != null || subfile
									.getSuffix() == null)
									&& nameMatches(subfile.getName(),
											(String) namePatterns.get(j))) {
								names.add(subfile);
								break;
							}
						}
					}
				}
			} else if (tableNamePattern == null
					|| tableNamePattern.length() == 0) {
				nameTypes.add(null);
				namePatterns.add("%");
			}
		}
		return names;
	}

	/**
	 * @param file
	 * @return the child names of a directory, or null
	 * @throws SQLException
	 */
	protected String[] listChildren(DatabaseFile file) throws SQLException {
		// Null for a missing file, for anything that is not a directory, and for a directory whose
		// listing fails.
		return (file != null && file.isDirectory()) ? listChildNames(file) : null;
	}

	/**
	 * Column rows for the dbo schema only: file tables through form 31 of collectColumns, then
	 * view columns when the catalog is the default one. Rows are sorted by slots 1, 2 and 16.
	 */
	protected final ObjectArrayList getColumnRows(String catalogPattern,
			String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		String schema = normalizeSchema(schemaPattern);
		String defaultSchema = "dbo";
		ObjectArrayList records = new ObjectArrayList();
		if (nameMatches(defaultSchema, schema)) {
			catalogPattern = normalizeCatalog(catalogPattern);
			ObjectArrayList pathnames = new ObjectArrayList();
			ObjectArrayList cats = new ObjectArrayList();

			collectFiles(pathnames, cats, catalogPattern, defaultSchema);

			tableNamePattern = stripQuotes(tableNamePattern);
			for (int i = 0; i < pathnames.size(); i++)
				collectColumns(31, records, (DatabaseFile) pathnames.get(i),
						(String) cats.get(i), defaultSchema, tableNamePattern,
						columnNamePattern);

			if (catalogPattern == null
					|| catalogPattern
							.equalsIgnoreCase("_CURRENT_"))
				collectViewBodies(31, records, catalogPattern, defaultSchema,
						tableNamePattern, columnNamePattern);
		}
		return orderResult(records, new int[] { 1, 2, 16 }, getCharset());
	}

	/**
	 * Form 31 lists the columns of every table that matches the pattern; form 32 treats the
	 * pattern as one exact table name and processes it only if it resolves to a file. Each table
	 * is opened through chooseSourceImpl, its columns are written by NamedTarget.writeColumns, and
	 * it is always closed. A table that fails becomes a warning and the loop goes on.
	 */
	private final void collectColumns(int formId, ObjectArrayList records,
			DatabaseFile dbFile, String catalog, String schema,
			String tableNamePattern, String columnNamePattern) throws SQLException {

		ObjectArrayList tableNames = null;
		ObjectArrayList files = null;
		DatabaseFile parent = null;
		String file = null;
		switch (formId) {
		case 31:
			if (getTableSuffixes() != null) {
				tableNames = matchTables(dbFile, tableNamePattern);
				break;
			}
			files = new ObjectArrayList();
			addRowsFor(files, dbFile, tableNamePattern, null);
			parent = dbFile;
			break;
		case 32:
			if (getTableSuffixes() != null) {
				parent = getTableFile(catalog, schema, tableNamePattern);
				file = parent.getBaseName();
			} else {
				parent = resolveDefaultFile(catalog, schema);
				file = tableNamePattern;
			}
			if (!parent.isFile()) {
				parent = null;
			}
			break;
		default:
			break;
		}

		// Loop count: the matched files when there are suffixes, the names from addRowsFor when
		// there are none, or 0 or 1 for form 32.
		int fileCount = tableNames != null ? tableNames.size()
				: (files != null ? files.size() : (parent == null ? 0 : 1));
		for (int j = 0; j < fileCount; j++) {
			if (tableNames != null) {
				parent = (DatabaseFile) tableNames.get(j);
				file = parent.getBaseName();
			}
			// addRowsFor entries are names or {name, ...} arrays. The table is opened by that name
			// within dbFile, which stays the parent for every entry.
			if (files != null) {
				Object subObj = files.get(j);
				file = subObj instanceof String ? (String) subObj : (String)((Object[]) subObj)[0];
			}

			NamedTarget table = null;
			try {
				table = chooseSourceImpl(null, parent, new QualifiedName(catalog,
						null, file, null), 6, 0, false);
				NamedTarget.writeColumns(formId, records, table, catalog, schema,
						columnNamePattern);
			} catch (SQLException se) {
				addWarning(SQLState.SQLWarning(se));
			} finally {
				if (table != null)
					QueryCompiler.closeItem(table, getConnectionInfo().timeout);
			}
		}
	}

	/**
	 * Primary-key rows for one table name (form 32 of collectColumns), followed by those of
	 * matching views in the default catalog; sorted by slots 3 and 6.
	 */
	protected final ObjectArrayList getPrimaryKeys(String catalog, String schema,
			String table, String columnPattern) throws SQLException {
		String schemaPattern = normalizeSchema(schema);
		String defaultSchema = "dbo";
		ObjectArrayList result = new ObjectArrayList();
		if (nameMatches(defaultSchema, schemaPattern)) {
			catalog = normalizeCatalog(catalog);
			table = stripQuotes(table);
			collectColumns(32, result, null, catalog, defaultSchema, table,
					columnPattern);

			if (catalog == null
					|| catalog.equalsIgnoreCase("_CURRENT_"))
				collectViewBodies(32, result, catalog, defaultSchema, table,
						columnPattern);
		}

		result.sortBy(new int[] { 3, 6 }, getCharset());
		return result;
	}

	/**
	 * Index rows from the table file when there are table suffixes, otherwise from the database
	 * file. The first three slots of every row are then overwritten with the catalog (null becomes
	 * _CURRENT_), dbo and the table name.
	 */
	protected final ObjectArrayList getIndexInfo(String catalog, String schema,
			String table, boolean isUnique, boolean approximate)
			throws SQLException {
		String schemaPattern = normalizeSchema(schema);
		String defaultSchema = "dbo";
		ObjectArrayList result;
		if (nameMatches(defaultSchema, schemaPattern)) {
			catalog = normalizeCatalog(catalog);
			table = stripQuotes(table);
			DatabaseFile tf;
			if (getTableSuffixes() != null)
				tf = getTableFile(catalog, defaultSchema, table);
			else
				tf = resolveDefaultFile(catalog, defaultSchema);
			result = fetchIndexInfo(51, isUnique, this, tf, catalog, table);
			if (catalog == null)
				catalog = "_CURRENT_";

			for (int j = 0; j < result.size(); j++) {
				Object[] entry = (Object[]) result.get(j);
				entry[0] = catalog;
				entry[1] = defaultSchema;
				entry[2] = table;
			}
		} else
			result = new ObjectArrayList();
		result.sortBy(new int[] { 3, 6, 5, 7 }, getCharset());
		return result;
	}

	/**
	 * A target that is not a file yields an empty list without opening anything. Otherwise the
	 * source is opened with the update flag set and queried for strategy 51 or 52. It is closed in
	 * the finally block, also when the strategy is unknown and the internal error is thrown.
	 */
	protected final static ObjectArrayList fetchIndexInfo(int strategy,
			boolean isUnique, BaseConnection stmtp, DatabaseFile tf,
			String catalog, String table) throws SQLException {
		if (!tf.isFile())
			return new ObjectArrayList();

		NamedTarget tableImpl = stmtp.chooseSourceImpl(null, tf,
				new QualifiedName(catalog, null, table, null), 6, 0, true);
		ObjectArrayList result;
		try {
			switch (strategy) {
			case 51:
			case 52:
				result = tableImpl.getIndexInfo(strategy, isUnique,
						stmtp.getCharset());
				break;
			default:
				throw SQLState.SQLException(
						"Internal Error in getTableIndexInfo: " + strategy,
						270337);
			}
		} finally {
			QueryCompiler.closeItem(tableImpl, stmtp.getConnectionInfo().timeout);
		}
		return result;
	}

	/**
	 * Like getIndexInfo but with strategy 52 and unique forced, sorted only by slot 3;
	 * getBestRowIdentifier builds on it.
	 */
	protected final ObjectArrayList getUniqueIndexes(String catalog,
			String schema, String table) throws SQLException {
		String schemaPattern = normalizeSchema(schema);
		String defaultSchema = "dbo";
		ObjectArrayList result;
		if (nameMatches(defaultSchema, schemaPattern)) {
			catalog = normalizeCatalog(catalog);
			table = stripQuotes(table);
			DatabaseFile tf;
			if (getTableSuffixes() != null)
				tf = getTableFile(catalog, defaultSchema, table);
			else
				tf = resolveDefaultFile(catalog, defaultSchema);
			result = fetchIndexInfo(52, true, this, tf, catalog, table);
			if (catalog == null)
				catalog = "_CURRENT_";
			for (int j = 0; j < result.size(); j++) {
				Object[] entry = (Object[]) result.get(j);
				entry[0] = catalog;
				entry[1] = defaultSchema;
				entry[2] = table;
			}
		} else
			result = new ObjectArrayList();
		result.sortBy(new int[] { 3 }, getCharset());
		return result;
	}

	/**
	 * Supertypes, supertables, attributes, function columns, version columns and procedure columns
	 * are not supported; each of these methods returns a new empty list.
	 */
	protected final ObjectArrayList getSuperTypes(String catalog, String schema,
			String table) throws SQLException {
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getSuperTables(String catalog,
			String schemaPattern, String tableNamePattern)
			throws SQLException {
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getAttributes(String catalog,
			String schemaPattern, String typeNamePattern) throws SQLException {
		return new ObjectArrayList(0);
	}

	protected final ObjectArrayList getFunctionColumns(String catalog,
			String schemaPattern, String procedureNamePattern,
			String columnNamePattern, String superTable, String superColumn)
			throws SQLException {
		return new ObjectArrayList(0);
	}

	protected final ObjectArrayList getVersionColumns(String catalog,
			String schema, String table, int[] types) throws SQLException {
		return new ObjectArrayList(0);
	}

	protected final ObjectArrayList getProcedureColumns(String catalog,
			String schema, String procedureNamePattern) throws SQLException {
		return new ObjectArrayList(0);
	}

	/**
	 * One row {dbo, catalog} per catalog from listCatalogs when the schema pattern matches dbo;
	 * the rows are not sorted.
	 */
	protected ObjectArrayList getSchemas(String catalog, String schemaName)
			throws SQLException {
		String schema = normalizeSchema(schemaName);
		String defaultSchema = "dbo";
		ObjectArrayList records = new ObjectArrayList();
		if (nameMatches(defaultSchema, schema)) {
			ObjectArrayList cats = listCatalogs(normalizeCatalog(catalog));

			for (int i = 0; i < cats.size(); i++)
				records.add(new Object[] { defaultSchema, cats.get(i) });
		}
		return records;
	}

	/**
	 * Each catalog name is replaced in place by a one-slot row, and the rows are then sorted by
	 * name.
	 */
	protected ObjectArrayList getCatalogs() throws SQLException {
		ObjectArrayList result = listCatalogs(null);
		for (int j = 0; j < result.size(); j++) {
			result.set(j, new Object[] { result.get(j) });
		}
		return orderResult(result, new int[] { 0 }, getCharset());
	}

	/**
	 * Passes null as the file list, so collectFiles0 only collects catalog names.
	 */
	protected ObjectArrayList listCatalogs(String catalog) throws SQLException {
		ObjectArrayList cats;
		cats = new ObjectArrayList(20);
		collectFiles(null, cats, catalog, null);
		return cats;
	}

	/**
	 * Table file suffixes. The default of null means tables are not matched by file name but
	 * listed through addRowsFor.
	 */
	protected String[] getTableSuffixes() {
		return null;
	}

	/**
	 * Database file suffixes. The default of null means catalogs are folders only. A non-null list
	 * lets files with these suffixes act as catalogs (isTableAccessible), and its first entry is
	 * the default suffix for CREATE DATABASE.
	 */
	protected String[] getDatabaseSuffixes() {
		return null;
	}

	/**
	 * Returns the root folder for no catalog, an empty name or _CURRENT_, otherwise the root's
	 * child of that name. The schema argument is not used.
	 */
	protected DatabaseFile getCatalogFolder(String catalog, String schema)
			throws SQLException {
		DatabaseFile file = getConnectionInfo().rootFile;
		if (!"_CURRENT_".equalsIgnoreCase(catalog)
				&& catalog != null && catalog.length() > 0)
			file = file.getChild(catalog);
		return file;
	}

	protected DatabaseFile getTableFile(String catalog, String schema,
			String table) throws SQLException {
		return findFileByName(getFileForDirectory(getCatalogFolder(catalog, schema)),
				table, getTableSuffixes());
	}

	protected DatabaseFile getFileForDirectory(DatabaseFile folder)
			throws SQLException {
		// For driver types 2, 4, 6 and 16, a file stands for the folder it lies in; other driver
		// types keep the file.
		switch (getConnectionInfo().driverType) {
		case 2:
		case 4:
		case 6:
		case 16:
			if (!folder.isDirectory())
				folder = folder.getParent();
			break;
		default:
			break;
		}
		return folder;
	}

	/**
	 * Null when the listing fails, which callers treat like a missing folder.
	 */
	protected final static String[] listChildNames(DatabaseFile folder) {
		try {
			return folder.list();
		} catch (SQLException se) {
			return null;
		}
	}

	/**
	 * Walks the catalog tree along pathname, one part per level, adding matching folders or
	 * database files to files and their catalog names to cats. A part that is null, % or _CURRENT_
	 * matches anything. Any other part must match the folder's name, or its base name combined
	 * with a database suffix, and the folder must then be an accessible catalog or database file.
	 * The walk goes one level deeper for each remaining part, and cats gets an entry for every
	 * match even when files is null.
	 */
	protected static void collectFiles0(BaseConnection stmtp, ObjectArrayList files,
			ObjectArrayList cats, String catalog, DatabaseFile folder, String types[],
			String pathname[], int level) throws SQLException {
		if (level >= pathname.length)
			return;

		String part = pathname[level];
		// && binds tighter than ||, so the accessibility test applies only to the name-matching
		// alternative; null, % and _CURRENT_ accept the folder unconditionally.
		if (part == null
				|| part.equalsIgnoreCase("%")
				|| part.equalsIgnoreCase("_CURRENT_")
				|| (nameMatches(folder.getName(), part) || types != null
						&& nameMatches(folder.getBaseName(), part)
						&& ArrayUtils.indexOf(types, folder.getSuffix(),
								true) >= 0)
				&& (folder.isDirectory() && stmtp.isCatalogAccessible(folder) || folder
						.isFile() && stmtp.isTableAccessible(folder))) {
			// At the last level the folder itself is recorded. A specific name or _CURRENT_ ends
			// the walk here. A null or % pattern with this as the only catalog so far steps back
			// one level, so that the code below lists the folder's children against the same part.
			if (pathname.length == (level + 1)) {
				if (files != null
						&& (folder.isDirectory() && stmtp.isCatalogAccessible(folder) || folder
						.isFile() && stmtp.isTableAccessible(folder)))
					files.add(folder);
				cats.add(catalog == null ? "_CURRENT_" : catalog);

				if ("_CURRENT_".equalsIgnoreCase(part))
					return;

				if ((part != null && !part.equalsIgnoreCase("%"))
						|| cats.size() != 1)
					return;

				// After level--, the block below reads pathname[++level], which is the same part
				// again, so the root's children are matched against it.
				level--;
				// A root not recorded as a file drops its catalog again, so cats stays paired with files.
				if (files != null && files.size() < cats.size()) cats.removeLast();
			}

			String subNames[] = null;
			// Children are listed only while parts remain. A path that is neither a folder nor a
			// file contributes its own name as the only candidate when database suffixes exist.
			if (folder.isDirectory()) {
				if ((level + 1) < pathname.length) {
					subNames = listChildNames(folder);
					part = pathname[++level];
				}
			} else if (!folder.isFile()) {
				if (stmtp.getDatabaseSuffixes() != null) {
					subNames = new String[] { folder.getName() };
				}
			}

			if (subNames != null)
				for (int i = 0; i < subNames.length; i++) {
					if (".".equals(subNames[i]) || "..".equals(subNames[i]))
						continue;

					DatabaseFile subfile = folder
							.getChild(subNames[i]);
					if (subfile.isDirectory()) {
						boolean isCatalog = false;
						// A sub-folder whose kind is not 2 counts as a catalog, and is skipped
						// entirely when the URL sets skipNestedFolders.
						if (subfile.getKind() != 2) {
							if (stmtp.getConnectionUrl().skipNestedFolders)
								continue;
							isCatalog = true;
						}
						String subCatalog = QualifiedName.joinQualified(catalog, subfile
								.getName());
						if (part == null
								|| part.equalsIgnoreCase(subCatalog)) {
							// A catalog folder with exactly one child is collapsed into that
							// child, and the catalog name gains /child: a folder sales holding
							// only east becomes sales/east. If a further part exists and names
							// something other than the child, the folder is instead no longer
							// treated as a catalog.
							if (isCatalog) {
								String[] childNames = subfile.list();
								if (childNames.length == 1) {
									if ((level + 1) < pathname.length
											&& !childNames[0]
													.equalsIgnoreCase(pathname[level + 1]))
										isCatalog = false;
									else {
										DatabaseFile child = subfile
												.getChild(childNames[0]);
										if (child.isDirectory())
											subfile = child;

										subCatalog = subCatalog + '/'
												+ childNames[0];
									}
								}
							}
							// If parts remain, the walk recurses with the joined catalog name;
							// otherwise the folder is recorded.
							if ((level + 1) < pathname.length) {
								collectFiles0(stmtp, files, cats, subCatalog,
										subfile, types, pathname, level + 1);
							} else if (level == 0
									|| (level + 1) == pathname.length
									|| isCatalog) {
								if (files != null)
									files.add(subfile);
								cats.add(subCatalog);
							}
						}
					} else if (subfile.isFile()
							&& pathname.length == (level + 1)
							&& stmtp.isTableAccessible(subfile)) {
						// Database files count only at the last level and only with a database
						// suffix (isTableAccessible).
						String subCatalog = subfile.getName();
						if (catalog != null)
							subCatalog = catalog + '/' + subCatalog;

						// A pattern lacking the file's suffix gets it appended before the
						// comparison: part shop, with file shop.dat and no parent catalog, becomes
						// shop.dat and matches.
						String patternCatalog = part;
						if (patternCatalog != null
								&& subfile.getSuffix() != null
								&& !patternCatalog
										.toLowerCase()
										.endsWith(
												"."
														+ subfile
																.getSuffix()
																.toLowerCase()))
							patternCatalog = patternCatalog
									+ "." + subfile.getSuffix();

						if (patternCatalog == null
								|| patternCatalog
										.equalsIgnoreCase(subCatalog)) {
							if (files != null)
								files.add(subfile);
							cats.add(subCatalog);
						}
					}
				}
		}
	}

	/**
	 * True only when database suffixes exist and the file's suffix is one of them.
	 */
	protected boolean isTableAccessible(DatabaseFile file)
			throws SQLException {
		return getDatabaseSuffixes() != null
				&& ArrayUtils.indexOf(getDatabaseSuffixes(), file.getSuffix()) >= 0;
	}

	/**
	 * Folders count as catalogs when no database suffixes are defined; driver type 2 accepts them
	 * in any case.
	 */
	protected boolean isCatalogAccessible(DatabaseFile file)
			throws SQLException {
		return getDatabaseSuffixes() == null
				|| getConnectionInfo().driverType == 2;
	}

	/**
	 * Two one-slot rows, TABLE and VIEW.
	 */
	protected ObjectArrayList getTableTypes() throws SQLException {
		ObjectArrayList tableTypes = new ObjectArrayList(2);
		tableTypes.add(new Object[] { "TABLE" });
		tableTypes.add(new Object[] { "VIEW" });
		return tableTypes;
	}

	protected abstract ObjectArrayList getTableTypesRows()
			throws SQLException;

	/**
	 * Unique-index rows come from getUniqueIndexes. If there are none, the __rowid__ column is
	 * offered when getColumnRows finds exactly one such column; if there are more than two, only
	 * the __rowid__ entries are kept. __rowid__ gets scope 0 (bestRowTemporary) and pseudo-column
	 * value 2 (bestRowPseudo); other columns get scope 1 (bestRowTransaction) and 1
	 * (bestRowNotPseudo). Slots 2 to 6 are copied from positions 4 to 8 of the column's row, and
	 * an entry is dropped unless exactly one column row is found.
	 */
	protected final ObjectArrayList getBestRowIdentifier(String catalog,
			String schemaPattern, String tableNamePattern, int scope,
			boolean nullable) throws SQLException {
		ObjectArrayList keys = getUniqueIndexes(catalog, schemaPattern, tableNamePattern);
		ObjectArrayList entries = new ObjectArrayList();
		if (keys.size() == 0) {
			Object[] pk = getSingleIndexRow(catalog, schemaPattern,
					tableNamePattern);
			if (pk != null)
				entries.add(pk);
		} else
			for (int j = 0; j < keys.size(); j++) {
				Object[] indexInfo = (Object[]) keys.get(j);
				if (keys.size() > 2
						&& !"__rowid__".equals(indexInfo[3]))
					continue;
				Object[] entry = new Object[8];

				entry[1] = indexInfo[3];
				if ("__rowid__".equals(entry[1])) {
					entry[0] = new Short((short) 0);
					entry[7] = new Short((short) 2);
				} else {
					entry[0] = new Short((short) 1);
					entry[7] = new Short((short) 1);
				}
				ObjectArrayList cons = getColumnRows(catalog,
						schemaPattern, tableNamePattern,
						(String) entry[1]);
				if (cons.size() == 1) {
					Object[] row = (Object[]) cons.get(0);
					entry[2] = row[4];
					entry[3] = row[5];
					entry[4] = row[6];
					entry[5] = row[7];
					entry[6] = row[8];
					entries.add(entry);
				}
			}

		return entries;
	}

	/**
	 * Builds the fallback row for __rowid__ with the same slots and values as the __rowid__ case
	 * above. Returns null when the table has no such column or more than one match.
	 */
	protected Object[] getSingleIndexRow(String catalog, String schema,
			String table) throws SQLException {
		ObjectArrayList identities = getColumnRows(catalog, schema,
				table, "__rowid__");

		if (identities.size() == 1) {
			Object[] row = (Object[]) identities.get(0);
			Object[] pk = new Object[8];
			pk[0] = new Short((short) 0);
			pk[1] = "__rowid__";
			pk[2] = row[4];
			pk[3] = row[5];
			pk[4] = row[6];
			pk[5] = row[7];
			pk[6] = row[8];
			pk[7] = new Short((short) 2);
			return pk;
		}
		return null;
	}

	/**
	 * Sorts metadata rows without changing them. For each row a key array holds the chosen slots,
	 * with strings unquoted and lower-cased, plus the row's original position. The keys are sorted
	 * by sortBy on the key slots only, and the original rows are collected in key order. Example:
	 * names 'B' and a sort by the keys b and a, giving a then 'B', with 'B' still quoted in the
	 * result. Lists of zero or one row are returned as given.
	 */
	protected final static ObjectArrayList orderResult(ObjectArrayList list, int[] keies,
			String charset) throws SQLException {
		if (list.size() <= 1)
			return list;

		ObjectArrayList keyedResult = new ObjectArrayList(list.size());
		for (int i = 0; i < list.size(); i++) {
			Object[] row = (Object[]) list.get(i);
			Object[] keyedRow = new Object[keies.length + 1];
			for (int index = 0; index < keies.length; index++) {
				keyedRow[index] = row[keies[index]];
				if (keyedRow[index] instanceof String)
					keyedRow[index] = stripQuotes(
							(String) keyedRow[index]).toLowerCase();
			}
			// original index
			keyedRow[keies.length] = new Integer(i);
			keyedResult.add(keyedRow);
		}

		// now, it is time to sort
		int index[] = new int[keies.length];
		for (int i = 0; i < index.length; i++)
			index[i] = i;
		keyedResult.sortBy(index, charset);

		ObjectArrayList result = new ObjectArrayList(list.size());
		for (int i = 0; i < keyedResult.size(); i++)
			result.add(list.get(((Number) ((Object[]) keyedResult.get(i))[keies.length])
					.intValue()));

		return result;
	}

	/**
	 * <code>createStatement</code> method
	 * 
	 * @return a <code>Statement</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public Statement createStatement() throws SQLException {
		// Delegates with forward-only, read-only defaults; the last overload registers the
		// statement.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}


	public Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return createStatement(resultSetType, resultSetConcurrency,
				session.holdability);
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// checkOpen comes first; the registered statement is later reached by commit and by
		// closing the connection.
		checkOpen();
		StatementImpl rs = new StatementImpl(this, resultSetType,
				resultSetConcurrency, resultSetHoldability);
		registerStatement(rs);
		return rs;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Create a <code>PreparedStatement</code> that will generate
	 * <code>ResultSet</code> objects with the given type and concurrency.
	 * 
	 * @param sql
	 *            a <code>String</code> value
	 * @param resultSetType
	 *            a <code>int</code> value
	 * @param resultSetConcurrency
	 *            a <code>int</code> value
	 * @return a <code>PreparedStatement</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return prepareStatement(sql, resultSetType, resultSetConcurrency,
				session.holdability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability, null);
	}

	/**
	 * returnKeys is null, Boolean.TRUE (RETURN_GENERATED_KEYS), an int[] of column indexes or a
	 * String[] of column names, depending on which overload was called.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability,
			Object returnKeys) throws SQLException {
		checkOpen();
		JdbcPreparedStatement rs = new JdbcPreparedStatement(this, sql,
				resultSetType, resultSetConcurrency, resultSetHoldability,
				returnKeys);
		registerStatement(rs);
		return rs;
	}

	/**
	 * Creates an empty map on demand, also after setTypeMap(null).
	 */
	public Map getTypeMap() throws SQLException {
		if (typeMap == null)
			typeMap = new HashMap(0);
		return typeMap;
	}

	public void setTypeMap(Map map) throws SQLException {
		this.typeMap = map;
	}

	public String getCharset() {
		return info.charset;
	}

	/**
	 * Returns extraFlags, not info.flags; this is the value passed as extra flags to cursors and
	 * to FileFactory.open.
	 */
	protected int getFlags() {
		return getConnectionInfo().extraFlags;
	}

	/**
	 * Stores the strict mode flag in the Session that this connection's cursors receive.
	 */
	protected void setDeletesAreVisible(boolean strict) {
		info.strictMode = strict;
	}

	/**
	 * A statement goes into the timed cache only when caching is requested, the timeout is
	 * positive, it holds exactly one parsed statement of type 68 to 72, and its first result still
	 * has owner resources. Any other statement only gets the timeout set on it.
	 */
	protected void storeResult(CachedStatement stmt, boolean useCache) {

		int timeout = getConnectionInfo().timeout;
		if (useCache
				&& (timeout > 0)
				&& stmt.parsedStatements != null
				&& stmt.parsedStatements.length == 1)
			switch (stmt.parsedStatements[0].type) {
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
				if (stmt.results[0] != null
						&& stmt.results[0].owner.resources != null) {
					addTimedResult(stmt, timeout);
					return;
				}
				break;
			default:
				break;
			}

		stmt.setTimeout(timeout);
	}

	/**
	 * Past 300 entries, entries without a parse result are dropped, and entries that are not
	 * cacheable are dropped with their timeout reset; if more than 150 remain, the whole cache is
	 * cleared. The statement is then stored and scheduled with the CacheCleaner, which is created
	 * on first use under the cache's lock.
	 */
	private void addTimedResult(CachedStatement stmt, int timeout) {
		if (preparedCache.size() > 300) {
			synchronized (preparedCache) {
				Object[] values = preparedCache.values();
				for (int j = 0; j < values.length; j++) {
					CachedStatement st = (CachedStatement) values[j];
					if (st.parsedStatements == null)
						preparedCache.remove(st.getKey());
					else if (!st.cacheable) {
						preparedCache.remove(st.getKey());
						st.setTimeout(getConnectionInfo().timeout);
					}
				}
			}
			if (preparedCache.size() > 150)
				clearPreparedCache();
		}

		preparedCache.put(stmt.getKey(), stmt);

		synchronized (preparedCache) {
			if (scheduler == null) {
				scheduler = new CacheCleaner();
			}
		}
		scheduler.putEntry(stmt, stmt.getTaskType(), timeout, true);
	}

	/**
	 * getQueryTimeout is in seconds per JDBC and is multiplied by 1000 before scheduling, so 30
	 * becomes 30000. With 0 or a negative timeout the guard is returned without being scheduled.
	 */
	protected CancelableOperation createTimeoutGuard(int timeout, String key)
			throws SQLException {
		CancelableOperation guard = new CancelableOperation(key);
		if (timeout > 0) {
			synchronized (preparedCache) {
				if (scheduler == null) {
					scheduler = new CacheCleaner();
				}
			}
			scheduler.putEntry(guard, 1, timeout * 1000, true);
		}
		return guard;
	}

	/**
	 * The snapshot and the clear happen under the lock. Timers are cancelled (setTimeout(-1))
	 * outside it, so CachedStatement code does not run while the cache's monitor is held.
	 */
	private void clearPreparedCache() {
		Object[] values;
		synchronized (preparedCache) {
			values = preparedCache.values();
			preparedCache.clear();
		}
		for (int j = 0; j < values.length; j++) {
			CachedStatement st = (CachedStatement) values[j];
			st.setTimeout(-1);
		}
	}

	/**
	 * take a statement from the cache or parse a new one
	 */
	protected CachedStatement getCachedStatement(String sql, boolean withEscape)
			throws SQLException {
		// With escape processing and a backslash in the text, the SQL is unescaped and decoded
		// first; that decoded text is then the cache key.
		if (withEscape && sql.indexOf("\\") >= 0)
			sql = CatalogUtils.decodePath(ByteCodec
					.unescape(sql.toCharArray()));
		// remove rather than get: a statement belongs to one caller at a time until storeResult
		// puts it back. A cached entry that has lost its parse result is discarded and the text is
		// parsed again.
		CachedStatement stmt = (CachedStatement) preparedCache.remove(sql);
		if (stmt != null) {
			stmt.reset();
			if (stmt.parsedStatements != null)
				return stmt;
		}

		return new CachedStatement(this, parse(sql), sql);
	}

	/**
	 * The names the statements use for storeResult, executeSingle and executeBatch.
	 */
	protected void releaseStatement(CachedStatement stmt, boolean useCache) {
		storeResult(stmt, useCache);
	}

	/**
	 * execute and executeMultiple are the entry points; executeSingle and executeBatch do the work
	 * under the connection's monitor.
	 */
	protected Object execute(StatementImpl st, int traceId, CachedStatement stmt,
			ResultSetHolder mode) throws SQLException {
		return executeSingle(st, traceId, stmt, mode);
	}

	protected void executeMultiple(ObjectArrayList results, StatementImpl st,
			int traceId, CachedStatement stmt, ResultSetHolder mode) throws SQLException {
		executeBatch(results, st, traceId, stmt, mode);
	}

	/**
	 * Runs every parsed statement of a multi-statement SQL text in order, under the connection's
	 * monitor and one timeout guard. Update counts and ResultSets are collected in order, and
	 * other results such as the OK sentinel are dropped. When hooks exist, event 202 precedes the
	 * run and 203 follows it. In autocommit mode, with an isolation level other than NONE, a
	 * positive total update count triggers a commit; non-SQL exceptions are wrapped with code
	 * 393216.
	 */
	protected synchronized void executeBatch(ObjectArrayList results,
			StatementImpl st, int traceId, CachedStatement stmt, ResultSetHolder mode)
			throws SQLException {

		try {
			if (hooks != null) {
				notifyStart(stmt.getKey());
				hooks.dispatch(202, this);
			}

			int updateCount = 0;
			CancelableOperation guard = createTimeoutGuard(
					st.getQueryTimeout(), stmt.getKey());
			for (int i = 0; i < stmt.parsedStatements.length; i++) {
				Object result = executeStatement(st, traceId, stmt,
						stmt.parsedStatements[i],
						stmt.getArgs(i, st), mode, guard);

				if (result instanceof Number) {
					updateCount += ((Number) result).intValue();
					results.add(result);
				} else if (result instanceof ResultSet) {
					results.add(result);
				}
			}
			// notify all the listeners
			if (hooks != null)
				hooks.dispatch(203, this);

			if (session.isolation != TRANSACTION_NONE
					&& session.autoCommit && updateCount > 0)
				commit();

		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SQLState.SQLException(e, 393216);
		}
	}


	/**
	 * Single-statement counterpart of executeBatch: only the first parsed statement runs, and a
	 * positive update count commits in autocommit mode.
	 */
	protected synchronized Object executeSingle(StatementImpl st,
			int traceId, CachedStatement stmt, ResultSetHolder mode)
			throws SQLException {
		try {
			// inform all the listeners
			if (hooks != null) {
				notifyStart(stmt.getSql(0));
				hooks.dispatch(202, this);
			}

			CancelableOperation guard = createTimeoutGuard(
					st.getQueryTimeout(), stmt.getKey());
			Object result = executeStatement(st, traceId, stmt,
					stmt.parsedStatements[0], stmt.getArgs(0, st),
					mode, guard);
			// Notify all the listeners
			if (hooks != null)
				hooks.dispatch(203, this);

			if (session.isolation != TRANSACTION_NONE
					&& session.autoCommit && result instanceof Number
					&& ((Number) result).intValue() > 0)
				commit();

			return result;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SQLState.SQLException(e, 393216);
		}
	}

	/**
	 * The row count the evaluation version allows a SELECT (the cap dispatchStatement puts on the
	 * statement's maxRows: 100 for driver types 12, 14, 16 and 22, 400 for 18 and 20, else 1000),
	 * or null when the statement counters are off. While it is set, table sources fetch one row
	 * at a time (chooseSource). 001's copy of the connection calls this getMaxRowsLimit(); no
	 * part holds its body.
	 */
	protected Integer getForcedMode() {
		if (!getConnectionInfo().trackDispatch)
			return null;
		switch (info.driverType) {
		case 12:
		case 14:
		case 16:
		case 22:
			return Integer.valueOf(100);
		case 18:
		case 20:
			return Integer.valueOf(400);
		default:
			return Integer.valueOf(1000);
		}
	}

	/**
	 * Calls QueryCompiler.lock for a SELECT over one resource, with a timeout chosen by driver
	 * type (100 for 12, 14, 16 and 22; 400 for 18 and 20; 1000 otherwise). The lock is skipped
	 * when the select has conditions, no grouping and no limit, and one of those conditions is an
	 * OperatorExpr whose operator is not 1078. For joins the first side is always processed, and a
	 * later side only when the join type before it is 1012.
	 */
	private void lockTablesFor(CompiledSelect rss) throws SQLException {
		if (rss.owner.resources != null) {
			boolean select = rss.owner.resources.length == 1;
			if (select) {
				int timeout;
				switch (info.driverType) {
				case 12:
				case 14:
				case 16:
				case 22:
					timeout = 100;
					break;
				case 18:
				case 20:
					timeout = 400;
					break;
				default:
					timeout = 1000;
					break;
				}

				if (rss.keyDescriptor.conditions != null && rss.group == null
						&& rss.limit <= 0) {
					for (int i = 0; i < rss.keyDescriptor.conditions.length; i++)
						if (rss.keyDescriptor.conditions[i] instanceof OperatorExpr) {
							OperatorExpr op = (OperatorExpr) rss.keyDescriptor.conditions[i];
							if (op.operator != 1078) {
								select = false;
								break;
							}
						}
				}
				if (select)
					QueryCompiler.lock(rss.keyDescriptor, rss.owner.resources,
							0, timeout);
			}
		} else if (rss.joins != null) {
			lockTablesFor(rss.joins[0]);
			for (int i = 1; i < rss.joins.length; i++)
				if (rss.joinTypes[i - 1] == 1012)
					lockTablesFor(rss.joins[i]);
		}
	}

	/**
	 * Checks that the statement fits the call and takes table locks where required. It then runs
	 * the statement once, or once per parameter row of a batch range. It returns the dispatch
	 * result, an Integer of inserted rows for a bulk insert, or the number of batch rows run.
	 */
	private Object executeStatement(StatementImpl st, int traceId,
			CachedStatement stmt, DdlStatement sql, ResourceGuard pst,
			ResultSetHolder mode, CancelableOperation guard) throws SQLException {

		// A statement with an owner is an EXPLAIN form and is rejected.
		if (sql.owner != null)
			throw SQLState.SQLException("EXPLAIN sql doesn't been supported",
					40960);

		// Trace id 69, the executeQuery path by its message, accepts only statement types 69, 70,
		// 164 and 156; trace id 71, the executeUpdate path, rejects 69 and 70.
		switch (traceId) {
		case 69:
			if (sql.type != 69
					&& sql.type != 70
					&& sql.type != 164
					&& sql.type != 156)
				throw SQLState.SQLException("Error: Please use executeUpdate, not executeQuery",
								155648);
			break;
		case 71:
			if (sql.type == 69
					|| sql.type == 70)
				throw SQLState.SQLException("Error: Please use executeQuery, not executeUpdate",
								155648);
			break;
		default:
			break;
		}

		if (getConnectionInfo().trackDispatch)
			switch (sql.type) {
			case 69:
			case 70:
				lockTablesFor((CompiledSelect) pst);
				break;
			default:
				break;
			}

		// With no batch range the statement is dispatched once, and the guard is suspended only
		// after it returns normally.
		if (mode.batchRange == null) {
			if (sql.type == 69
					&& getConnectionInfo().cacheLimit > 0) {
				lockTablesFor((CompiledSelect) pst);
			}
			Object result = dispatchStatement(st, traceId, stmt, sql,
					pst, mode, guard);
			guard.suspend();
			return result;
		} else {
			// batchRange holds the inclusive first and last row indexes, so {3, 7} means 5 rows.
			int rowSize = mode.batchRange[1] - mode.batchRange[0] + 1;
			// More than 5 rows with dispatch tracking off lets a simple INSERT run as one bulk
			// call, provided it has exactly one VALUES row and no column list.
			if (rowSize > 5
					&& !getConnectionInfo().trackDispatch)
				switch (sql.type) {
				case 68: {
					InsertStatement values = (InsertStatement) pst;
					// only single-row inserts without a column list are
					// executed as one bulk insert
					if (values.rows != null && values.rows.length == 1
							&& values.columns == null) {
						Object[] cells = values.rows[0];
						Object[] entries = new Object[cells.length];
						boolean hasUnmatched = true;
						Bitmap indices = new Bitmap();
						Bitmap values2 = new Bitmap();
						// Each cell is either a Literal placeholder, whose position and parameter
						// index are recorded, or an expression converted once into a constant. An
						// unresolved expression abandons the bulk path.
						for (int j = 0; j < cells.length; j++) {
							if (cells[j] instanceof Literal) {
								indices.add(j);
								values2
										.add(((Literal) cells[j])
												.getIndex());
							} else {
								if (ExprFactory.isUnresolved(cells[j])) {
									hasUnmatched = false;
									break;
								}
								entries[j] = ExprFactory.convertValue(
										cells[j], getConnectionInfo().flags,
										info.charset);
							}
						}
						// The bulk path also requires the number of placeholders to equal the
						// width of the cached parameter rows when those exist; otherwise the rows
						// run one at a time below.
						if (hasUnmatched
								&& (stmt.resultCache.valueRows == null || values2
										.size() == stmt.resultCache.valueRows[0].length)) {
							int intmp[] = null;
							int intmp2[] = null;
							if (indices.size() > 0) {
								intmp = indices.toArray();
								intmp2 = values2.toArray();
							}
							return new Integer(QueryCompiler
									.executeInsertBatch(values, stmt, mode, rowSize,
											entries, intmp, intmp2, getConnectionInfo()));
						}
					}
					break;
				}
				default:
					break;
				}
			// Each iteration reads the next parameter row, because resultCache.batchIndex is advanced
			// after every dispatch. The return value is the number of rows run, not the sum of
			// their update counts.
			int[] rows = new int[rowSize];
			int i = 0;
			try {
				for (; i < rowSize; i++) {
					Object result = dispatchStatement(st, traceId, stmt,
							sql, pst, mode, guard);

					if (result instanceof Number) {
						rows[i] = ((Number) result).intValue();
					}
					stmt.resultCache.batchIndex++;
				}
				guard.suspend();
				return new Integer(i);
			} finally {
				// On success rows holds every count. If a row throws, i stops at the failing row
				// and rows is passed through ArrayUtils.resize with i before being stored, so
				// mode.updateCounts reflects how far the batch got.
				if (i < rowSize)
					rows = ArrayUtils.resize(rows, 0, i, i);
				mode.updateCounts = rows;
			}
		}
	}

	/**
	 * Executes one parsed statement.
	 * 
	 * @param stmt
	 *            a <code>NamedStatement</code> value
	 * @param node
	 *            a <code>ResultSetPlan</code> value
	 * @param param
	 *            an <code>ResultSetHolder</code> value
	 * @return an <code>Object</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	private Object dispatchStatement(StatementImpl st, int traceId,
			CachedStatement cached, DdlStatement stmt, ResourceGuard node,
			ResultSetHolder param, CancelableOperation timeGuard) throws SQLException {

		// Routes a parsed statement by its type. Most DDL types first clear the prepared cache and
		// commit pending work, so no cached parse outlives the change. Results are Integer counts,
		// Long counts for types 19 and 21, a result set for 69 and 70, SentinelValues.OK for
		// transaction control, or null.
		switch (stmt.type) {
		case 2:
			return new Integer(QueryCompiler.executeInsertSelect((CreateTableCommand) stmt,
					cached, timeGuard, st, getConnectionInfo()));

		case 3:
			return new Integer(QueryCompiler.createView((CreateViewStatement) stmt,
					cached, st, getConnectionInfo()));

		case 5: {
			clearPreparedCache();
			commit();
			// The index columns arrive in a Vector and are copied into an array for alterIndex.
			ColumnDef[] indices = new ColumnDef[((IndexStatement) stmt).indexColumns.size()];
			((IndexStatement) stmt).indexColumns.copyInto(indices);

			return new Integer(alterIndex(((IndexStatement) stmt).ifExists != null,
					((IndexStatement) stmt).name, ((IndexStatement) stmt).indexFile,
					((IndexStatement) stmt).extraInfo != null, indices));
		}

		case 6:
			return new Integer(SequenceRegistry.createSequence(this,
					((SequenceDefinition) stmt).ifNotExists != null,
					((SequenceDefinition) stmt).name, ((SequenceDefinition) stmt).options));

		case 7:
			return new Integer(createCatalog(((BooleanValueType) stmt).flag != null,
					((BooleanValueType) stmt).name));

		case 8:
			return new Integer(createDatabase((SqlHolder) stmt, cached));

		case 9:
		case 10:
			clearPreparedCache();
			commit();
			return new Integer(QueryCompiler.cloneRowsByColumns((SourceDescriptor) stmt,
					cached, timeGuard, st, getConnectionInfo()));

		case 11:
		case 12:
			clearPreparedCache();
			commit();
			return new Integer(QueryCompiler.cloneRows((SourceDescriptor) stmt,
					cached, timeGuard, st, getConnectionInfo()));

		case 13:
			return new Integer(SequenceRegistry.alterSequence(this,
					((AlterSequence) stmt).name, ((AlterSequence) stmt).changes));

		case 14:
			clearPreparedCache();
			commit();
			return new Integer(alterTable(((AlterTableStatement) stmt).ifExists != null,
					((AlterTableStatement) stmt).name, ((AlterTableStatement) stmt).alter));

		// Types 16 and 17 call the same row-existence check, with true and false respectively.
		case 16:
			return new Integer(QueryCompiler.checkRowExists(
					((ObjectValue) stmt).value, true, this));

		case 17:
			return new Integer(QueryCompiler.checkRowExists(
					((ObjectValue) stmt).value, false, this));

		case 18:
			clearPreparedCache();
			commit();
			return new Integer(createSchema(((ResultBase) stmt).ifExists != null,
					((ResultBase) stmt).name));

		case 19:
			clearPreparedCache();
			commit();
			return new Long(countTableRowsInFile(((ResultBase) stmt).ifExists != null,
					((ResultBase) stmt).name));

		case 20:
			clearPreparedCache();
			commit();
			return new Integer(dropSchema(((ResultBase) stmt).ifExists != null,
					((ResultBase) stmt).name));

		case 21:
			clearPreparedCache();
			commit();
			return new Long(countTableRows(((ResultBase) stmt).ifExists != null,
					((ResultBase) stmt).name));

		case 22:
			clearPreparedCache();
			commit();
			return new Integer(flushDatabase((ResultBase) stmt));

		case 23:
			clearPreparedCache();
			commit();
			return new Integer(dropDatabase((ResultBase) stmt));

		case 24:
			clearPreparedCache();
			commit();
			return new Integer(dropIndexes(((JoinExpr) stmt).ifExists != null,
					((JoinExpr) stmt).name, ((JoinExpr) stmt).indexName,
					((JoinExpr) stmt).columns));

		case 25:
			clearPreparedCache();
			commit();
			return new Integer(dropView((ResultBase) stmt));

		case 26:
			return new Integer(SequenceRegistry.dropSequence(this,
					((ResultBase) stmt).ifExists != null, ((ResultBase) stmt).name));

		case 27:
			clearPreparedCache();
			commit();
			return new Integer(dropRelation(((ResultBase) stmt).ifExists != null,
					((ResultBase) stmt).name));

		// With tracking on, each INSERT adds 1 to the static per-driver count; with a fresh count
		// the 499th call throws, since the count must pass 498.
		case 68: {
			if (getConnectionInfo().trackDispatch) {
				dispatchCounts[info.driverType]++;

				if (dispatchCounts[info.driverType] > 498)
					throw ProductNames.createError(getVersionIndex(),
							getProductName());
			}

			return new Integer(QueryCompiler.executeInsert(cached.cacheable,
					(InsertStatement) node, timeGuard, st, param, getConnectionInfo()));
		}

		case 69:
		case 70: {
			// A SELECT adds 1 with strong statement references and 10 otherwise, so without them
			// the count reaches 500 at the 50th select, passes 490 and throws. maxRows is then
			// overwritten with 100, 400 or 1000, depending on the driver type.
			if (getConnectionInfo().trackDispatch) {
				if (info.strongRefs)
					dispatchCounts[info.driverType]++;
				else
					dispatchCounts[info.driverType] += 10;

				if (dispatchCounts[info.driverType] > 490)
					throw ProductNames.createError(getVersionIndex(),
							getProductName());

				switch (info.driverType) {
				case 12:
				case 14:
				case 16:
				case 22:
					st.maxRows = 100L;
					break;
				case 18:
				case 20:
					st.maxRows = 400L;
					break;
				default:
					st.maxRows = 1000L;
					break;
				}

			}
			CompiledSelect select = (CompiledSelect) node;

			DatabaseFile outfile = null;
			// check if any outfile
			boolean asCsv = true;
			// INTO OUTFILE is refused on a read-only connection. The file is written next to the
			// database: in the root folder, or in its parent when the root is a file.
			if (select.intoFile != null) {
				if (isReadOnly()) {
					throw SQLState.SQLException("Error: SELECT INTO OUTFILE sql can't be used for readonly connection",
							147456);
				}
				DatabaseFile parent = getConnectionInfo().rootFile;
				if (parent.isFile())
					parent = parent.getParent();

				// if the file is a *.xml file
				if (select.intoFile.length() > 4
						&& select.intoFile.charAt(select.intoFile.length() - 4) == '.'
						&& (select.intoFile.charAt(select.intoFile.length() - 3) == 'x' || select.intoFile.charAt(select.intoFile.length() - 3) == 'X')
						&& (select.intoFile.charAt(select.intoFile.length() - 2) == 'm' || select.intoFile.charAt(select.intoFile.length() - 2) == 'M')
						&& (select.intoFile.charAt(select.intoFile.length() - 1) == 'l' || select.intoFile.charAt(select.intoFile.length() - 1) == 'L')) {
					// Reached for a name longer than 4 characters ending in .xml in any case,
					// which is written as XML under exactly that name; the name .xml alone, having
					// only 4 characters, takes the CSV path.
					outfile = parent.getChild(select.intoFile);
					asCsv = false;
				} else {
					// For CSV the target is found with findChild, using the csvfileExtension
					// property as suffix, or csv when the property is unset or just a dot.
					String suffix = info.properties
							.getProperty("csvfileExtension");
					if (suffix == null || suffix.equalsIgnoreCase("."))
						suffix = "csv";
					outfile = parent.findChild(select.intoFile, suffix);
				}
				// The path must be valid under the parent unless it is an in-memory file, and an
				// existing directory of that name is rejected.
				if (!parent.isValidPath(outfile)
						&& !(outfile instanceof MemoryFile))
					throw SQLState.SQLException("Failed to select into outfile "
							+ outfile + " since it is an invalid file name.",
							249856);
				if (outfile.exists() && !outfile.isFile())
					throw SQLState.SQLException("Failed to select into outfile "
							+ outfile + " because there is a directory with the same name.",
							245760);
			}

			if (st.maxRows > 4096L
					&& getConnectionInfo().cacheLimit > 0)
				st.maxRows = (int) (Clock.currentTime() % 4096L / 12L);

			BaseResultSet ars = QueryCompiler
					.compileStatement(cached.cacheable, select, timeGuard, st,
							st.getMaxRows(), st.getFetchSize(), false, false,
							getConnectionInfo());
			// The export runs on the compiled result, and the same result set is then returned to
			// the caller.
			if (outfile != null) {
				if (asCsv)
					QueryCompiler.exportCsv(ars, outfile, getOptions(),
							getConnectionInfo());
				else
					QueryCompiler.exportXml(ars, outfile, getOptions(),
							getConnectionInfo());
			}
			return ars;
		}

		case 71: {
			// Each UPDATE adds 1 and throws once the count passes 499.
			if (getConnectionInfo().trackDispatch) {
				dispatchCounts[info.driverType]++;

				if (dispatchCounts[info.driverType] > 499)
					throw ProductNames.createError(getVersionIndex(),
							getProductName());
			}
			return new Integer(QueryCompiler.executeUpdateRows(cached.cacheable,
					(UpdatePlan) node, timeGuard, st, getConnectionInfo()));
		}

		case 72:
			return new Integer(QueryCompiler.executeTableScan(cached.cacheable,
					(TableScanPlan) node, timeGuard, st, getConnectionInfo()));

		case 79:
			return new Integer(QueryCompiler.setVariables((VariableAssignment) stmt,
					cached, getConnectionInfo().flags, info.charset));

		case 120:
			clearPreparedCache();
			commit();
			return new Integer(insertRows(((ReindexStatement) stmt).value,
					((ReindexStatement) stmt).indexes));

		case 141:
		case 142: {
			TransactionOptions txOptions;
			// A DropStatement only applies its options. The other form first turns autocommit off,
			// then applies an isolation level and a read-only flag if they are given.
			if (stmt instanceof DropStatement) {
				txOptions = ((DropStatement) stmt).options;
			} else {
				setAutoCommit(false);
				txOptions = ((TokenNode) stmt).token;
			}
			if (txOptions != null) {
				if (txOptions.isolationLevel != -80298029)
					setTransactionIsolation(txOptions.isolationLevel);
				if (txOptions.readOnly != null)
					setReadOnly(txOptions.readOnly.booleanValue());
			}
			return SentinelValues.OK;
		}

		case 151:
			commit();
			return SentinelValues.OK;

		case 152:
			rollbackToSavepoint(((NamedValue) stmt).name);
			return SentinelValues.OK;

		case 154:
			newNamedSavepoint(((NamedValue) stmt).name);
			return SentinelValues.OK;

		case 155:
			releaseSavepointNamed(((NamedValue) stmt).name);
			return SentinelValues.OK;

		case 156:
			// Stored procedures run only from a CallableStatementImpl, which executes them with
			// the trace id.
			if ((st instanceof CallableStatementImpl))
				return ((CallableStatementImpl) st).executeProcedure((ParameterDescriptor) stmt,
						traceId);
			else
				throw SQLState.SQLException("Stored procedure can be only used in CallableStatement",
								270337);

		case 161:
			return new Integer(QueryCompiler.declareVariables((ConstantValue) stmt,
					cached, getConnectionInfo().flags, info.charset));

		case 163:
			return new Integer(QueryCompiler.executeDirectUpdate((RangeExpr) stmt,
					cached, timeGuard, st, getConnectionInfo()));

		case 164:
			// Only on the query paths 69 and 70 does this produce a one-row result: a single
			// COMMENT column of type 12 (java.sql.Types.VARCHAR) holding objectName. Other paths
			// get null.
			if (traceId == 69
					|| traceId == 70) {
				ObjectArrayList list = new ObjectArrayList(1);
				list.add(new Object[] { stmt.objectName });
				ColumnDefinition[] columns = new ColumnDefinition[] { new ColumnDefinition(
						null, 0, "COMMENT", 12, 1, ExprFactory
								.columnWidth(stmt.objectName, 12,
										getConnectionInfo().flags, getConnectionInfo().charset), 0, 0,
						info.charset) };
				MetaResultSet rs = new MetaResultSet(columns, list, info.charset);
				rs.setStatement(st);
				return rs;
			} else
				return null;

		// Unknown types end with an internal error naming the type and the SQL key.
		default:
			throw SQLState.SQLException("Inner error:"
					+ " an unsupported sql type: " + stmt.type
					+ " for " + cached.getKey(), 40960);

		}
	}

	/**
	 * create a table from column definitions
	 * 
	 * @throws SQLException
	 */
	protected abstract int createTable(boolean ignore, QualifiedName name,
			ObjectArrayList fields, ObjectArrayList[] extras)
			throws SQLException;

	/**
	 * create a table from a stream
	 * 
	 * @param ignore
	 *            a <code>boolean</code> value
	 * @param name
	 *            a <code>QualifiedName</code> value
	 * @return an <code>int</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	protected abstract int importTable(boolean ignore, QualifiedName name, InputStream in)
			throws SQLException;

	/**
	 * Removes an in-memory table definition.
	 * 
	 * @param name
	 * @return true if a definition was removed
	 */
	protected boolean dropTableDefinition(String name) {
		// Removes by bare name. dropByFile calls this first for names without a schema, so on DROP
		// too a DECLARE TABLE definition shadows a file table of the same name.
		return tables.remove(name) != null;
	}

	/**
	 * Looks up a DECLARE TABLE definition by bare name and wraps a new MetaResultSet built from
	 * the stored one, so each query gets its own result object rather than the stored one.
	 */
	private ValuesStatement findDefinedTable(QualifiedName name) {
		MetaResultSet source = (MetaResultSet) tables.get(name.getName());
		return source == null ? null : new ValuesStatement(name,
				new MetaResultSet(source), getConnectionInfo(),
				getCharset());
	}

	/**
	 * Registers an in-memory table definition.
	 * 
	 * @param ignore
	 * @param qn
	 * @param fields
	 * @param extras
	 * @return int
	 * @throws SQLException
	 */
	protected int createTableDefinition(boolean ignore, QualifiedName qn,
			ObjectArrayList fields, ObjectArrayList[] extras) throws SQLException {
		// Definitions are keyed by bare name. A second declaration of the same name returns 0 with
		// the ignore flag and fails with 786710 otherwise.
		if (this.tables.containsKey(qn.getName())) {
			if (ignore)
				return 0;
			throw SQLState
					.SQLException("Failed to create table "
							+ qn
							+ " because it exists.",
							786710);
		}

		// Each column definition is copied from the parsed Column and numbered by position from 0;
		// the table starts with no rows.
		ColumnDefinition[] source = new ColumnDefinition[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			Column column = (Column) fields.get(i);
			source[i] = new ColumnDefinition();
			source[i].copyFrom(column);
			source[i].setIndex(i);

		}
		MetaResultSet s = new MetaResultSet(qn.getName(), source,
				new ObjectArrayList());
		this.tables.put(qn.getName(), s);

		return 1;
	}

	/**
	 * Folds an unknown schema into the table name.
	 * 
	 * @param qn
	 * @throws SQLException
	 */
	protected void qualifyForCatalog(QualifiedName qn) throws SQLException {
		// Folds schema and name into one name with the schema cleared, so s.t becomes the name
		// s.t. This happens when qualifyNames is on, qualifyNameWithSchema declines the schema,
		// and no folder named s exists under the root.
		if (qn.getSchema() != null && !qn.qualifyNameWithSchema(getTableSuffixes())
				&& qualifyNames
				&& !getConnectionInfo().rootFile.getChild(qn.getSchema()).isDirectory()) {
			qn.setName(qn.getSchema() + "." + qn.getName());
			qn.setSchema(null);
		}
	}

	/**
	 * Method qualifyWithDefault.
	 * 
	 * @param qn
	 * @throws SQLException
	 */
	protected void qualifyWithDefault(QualifiedName qn) throws SQLException {
		// Lets the name take in its schema according to the database suffixes; names without a
		// schema are left alone.
		if (qn.getSchema() != null)
			qn.qualifyNameWithSchema(getDatabaseSuffixes());
	}

	/**
	 * Loads the view definitions of a catalog.
	 * 
	 * @param catalog
	 * @return ViewRegistry
	 */
	protected synchronized ViewRegistry getViewRegistry(String catalog)
			throws SQLException {
		// Registries are cached per catalog key and created once. The view file is chosen at
		// creation: beside a database file with the same base name, or hdbview.vws inside a folder
		// catalog.
		String key = catalog == null ? "" : catalog;

		ViewRegistry m = (ViewRegistry) views.get(key);
		if (m == null) {

			m = new ViewRegistry();
			views.put(key, m);
			DatabaseFile folder = getCatalogFolder(catalog, getServerName());
			if (folder.isFile()) {
				m.viewDir = folder.lookupChild(folder.getBaseName(),
						viewSuffix);
			} else
				m.viewDir = folder.findChild(viewDirName, viewSuffix);
		}

		// Checked on every call. A missing file clears the file views. A file newer than the
		// loaded revision is read and parsed again, and each CREATE VIEW is indexed by its full
		// path. In-memory (forwardOnly) definitions are not touched in either case.
		if (!m.viewDir.exists()) {
			m.viewSql.clear();
			m.nameIndex.clear();
		} else if (m.viewDir.isFile() && m.revision < m.viewDir.getRevision()) {
			m.revision = m.viewDir.getRevision();
			m.viewSql.clear();
			m.nameIndex.clear();
			String text = readViewText(m.viewDir);

			if (text.length() > 0) {
				ParsedCatalog table = parse(text);
				for (int j = 0; j < table.statements.size(); j++) {
					DdlStatement ddl = (DdlStatement) table.statements.get(j);
					if (ddl instanceof CreateViewStatement) {
						CreateViewStatement view = (CreateViewStatement) ddl;
						String name = buildFullPath(this, view.value);
						// nameIndex maps the full path to the position of the text in viewSql;
						// createView, dropView and getViewSql rely on that pairing.
						m.nameIndex.put(name, m.viewSql.size());
						m.viewSql.add(view.objectName);
					}

				}
			}
		}
		return m;
	}

	/**
	 * Parses the text of every file view and in-memory view and emits rows according to the form.
	 * Form 71 gives table rows of 10 slots with type VIEW, and form 61 procedure rows of 8 slots.
	 * Form 62 gives procedure column rows through RoutineInfo.collectInto, and form 63 adds the
	 * first matching RoutineInfo and returns. Texts that fail to parse are skipped.
	 */
	protected final void collectViews(int formId, ObjectArrayList records,
			String catalog, String schema, String procedurePattern,
			String columnPattern) throws SQLException {
		ViewRegistry m = getViewRegistry(catalog);
		if (m != null) {
			ObjectArrayList names = new ObjectArrayList(m.viewSql.size() + m.definitions.size());

			names.addAll(m.viewSql);
			names.addArray(m.definitions.values());

			for (int f = 0; f < names.size(); f++) {
				String sql = (String) names.get(f);
				try {
					ParsedCatalog stmt = parse(sql);
					// Only form 71 requires the parsed statement list's type to be 0.
					if (formId == 71 && stmt.type == 0) {
						for (int j = 0; j < stmt.statements.size(); j++) {
							DdlStatement vn = (DdlStatement) stmt.statements.get(j);
							if (vn instanceof CreateViewStatement) {
								String key = ((CreateViewStatement) vn).value.getName();
								if (nameMatches(key, procedurePattern)) {
									Object[] row = new Object[10];
									row[0] = catalog;
									row[1] = schema;
									row[2] = key;
									row[3] = "VIEW";
									row[4] = key;
									row[5] = null;
									row[6] = null;
									row[7] = null;
									row[8] = null;
									row[9] = null;
									records.add(row);
								}
							}
						}
					} else if (formId == 61) {
						for (int j = 0; j < stmt.statements.size(); j++) {
							DdlStatement vn = (DdlStatement) stmt.statements.get(j);
							if (vn instanceof CreateViewStatement) {
								CreateViewStatement view = (CreateViewStatement) vn;
								String key = view.value.getName();
								if (nameMatches(key, procedurePattern)) {
									Object[] cs = new Object[8];
									cs[0] = catalog;
									cs[1] = schema;
									cs[2] = key;
									cs[3] = new Short(
											(short) stmt.type);
									cs[4] = new Short((short) 0);
									cs[5] = new Short((short) 1);
									cs[6] = view.objectName;
									cs[7] = new Short((short) 2);
									records.add(cs);
								}
							}
						}
					} else if (formId == 63
							|| formId == 62) {
						for (int j = 0; j < stmt.statements.size(); j++) {
							DdlStatement vn = (DdlStatement) stmt.statements.get(j);
							if (vn instanceof CreateViewStatement) {
								CreateViewStatement view = (CreateViewStatement) vn;
								if (nameMatches(view.value.getName(),
										procedurePattern)) {
									String key = view.value.getName();
									// The routine body is the text after the first occurrence of
									// the view name, taken from its first SELECT on, with case
									// ignored. For CREATE VIEW v1 AS select a FROM t, the body is
									// select a FROM t.
									String selectSql = sql.substring(view.objectName.indexOf(key)
											+ key.length());
									selectSql = selectSql.substring(selectSql.toUpperCase().indexOf("SELECT"));
									RoutineInfo procedure = new RoutineInfo(selectSql, stmt.type, true);
									if (formId == 63) {
										records.add(procedure);
										return;
									} else {
										procedure.collectInto(this, records, catalog,
												null, key, columnPattern);
									}
								}
							}
						}
					}
				} catch (SQLException se) {
					// parse failure
				}
			}
		}

	}

	/**
	 * Collect view definitions
	 * 
	 * @param formId
	 * @param records
	 * @param catalog
	 * @param schema
	 * @param procedurePattern
	 * @param columnPattern
	 * @throws SQLException
	 */
	protected void collectViewBodies(int formId, ObjectArrayList records,
			String catalog, String schema, String procedurePattern,
			String columnPattern) throws SQLException {
		// Column rows of matching views. Each view is opened by name from its SQL, its columns are
		// written in the given form, and it is closed again; parse or open failures skip that
		// view.
		ViewRegistry m = getViewRegistry(catalog);
		if (m != null) {
			ObjectArrayList names = new ObjectArrayList(m.viewSql.size() + m.definitions.size());
			names.addAll(m.viewSql);
			names.addArray(m.definitions.values());
			for (int f = 0; f < names.size(); f++) {
				String sql = (String) names.get(f);
				try {
					ParsedCatalog stmt = parse(sql);
					if (stmt.type == 0) {
						for (int j = 0; j < stmt.statements.size(); j++) {
							DdlStatement vn = (DdlStatement) stmt.statements.get(j);
							if (vn instanceof CreateViewStatement) {
								CreateViewStatement view = (CreateViewStatement) vn;
								if (nameMatches(view.value.getName(),
										procedurePattern)) {
									DerivedResultSet viewResult = CachedTable2.openTableByName(this,
											view.value, view.objectName);
									try {
										NamedTarget.writeColumns(formId,
												records, viewResult, catalog, schema, columnPattern);
									} finally {
										QueryCompiler.closeItem(viewResult, getConnectionInfo().timeout);
									}
								}
							}
						}
					}
				} catch (SQLException se) {
					// parse failure
				}
			}
		}
	}

	/**
	 * Method createView.
	 * 
	 * @param view
	 * @return int
	 * @throws SQLException
	 */
	protected int createView(CreateViewStatement view) throws SQLException {
		// Views are keyed by their full path in the current catalog. forwardOnly views live only
		// in memory (definitions); all others are also written to the view file, one statement per
		// line ending in CRLF.
		ViewRegistry m = getViewRegistry(getCatalog());
		String key = buildFullPath(this, view.value);
		int i = m.nameIndex.indexOf(key);
		if (i < 0) {
			// A new forwardOnly view may replace an in-memory view of the same name only when
			// scrollable is set.
			if (view.forwardOnly) {
				if ((String) m.definitions.get(key) != null && !view.scrollable)
					throw SQLState.SQLException("Failed to create view "
							+ key + " because there is a defined view.",
							245760);
				m.definitions.put(key, view.objectName);
			} else {
				m.nameIndex.put(key, m.viewSql.size());
				m.viewSql.add(view.objectName);

				// store to file
				ByteArrayBuilder buf = new ByteArrayBuilder(100);
				buf.write(StringUtils.encode(view.objectName, info.charset));
				buf.append((byte) '\r');
				buf.append((byte) '\n');
				PageContext app = FileFactory.open(m.viewDir, 3,
						getFlags(), getConnectionInfo());
				try {
					// Writing at app.length() appends the new view's text to the end of the file.
					app.writeBytes(app.length(), buf.bytesOf(buf.size()),
							0, buf.size());
				} finally {
					app.close();
				}
			}
		} else {
			// An existing file view can be redefined only with scrollable set. A forwardOnly
			// redefinition goes to memory; otherwise the whole file is rewritten from viewSql
			// after being truncated to the new length.
			if (!view.scrollable)
				throw SQLState.SQLException("Failed to create view "
						+ key + " because there is a defined view.",
						245760);
			if (view.forwardOnly) {
				m.definitions.put(key, view.objectName);
			} else {
				m.viewSql.set(i, view.objectName);
				// store to file
				ByteArrayBuilder buf = new ByteArrayBuilder(100);
				for (int k = 0; k < m.viewSql.size(); k++) {
					String sql = (String) m.viewSql.get(k);
					if (sql == null)
						continue;
					buf.write(StringUtils.encode(sql, info.charset));
					buf.append((byte) '\r');
					buf.append((byte) '\n');
				}
				PageContext app = FileFactory.open(m.viewDir, 3,
						getFlags(), getConnectionInfo());
				try {
					app.setLength(buf.size());
					app.writeBytes(0L, buf.bytesOf(buf.size()),
							0, buf.size());
				} finally {
					app.close();
				}
			}
		}
		return 1;
	}

	/**
	 * Method dropView.
	 * 
	 * @param view
	 * @return int
	 * @throws SQLException
	 */
	protected int dropView(ResultBase view) throws SQLException {
		ViewRegistry m = getViewRegistry(getCatalog());
		String key = buildFullPath(this, view.name);
		// nameIndex.remove returns the position, or a negative value when the name is not a file
		// view; in-memory views are tried next.
		int i = m.nameIndex.remove(key);
		if (i < 0) {
			if ((String) m.definitions.remove(key) == null) {
				if (view.ifExists != null)
					return 0;
				throw SQLState.SQLException("Failed to drop view "
						+ key + " because it doesn't exist.",
						212992);
			}
		} else {
			// The slot is set to null rather than removed, so the positions nameIndex holds for
			// other views stay valid. Null slots are skipped when the file is rewritten, and the
			// file is deleted once no view remains.
			m.viewSql.set(i, (Object) null);
			// store to file
			ByteArrayBuilder buf = new ByteArrayBuilder(100);
			for (int k = 0; k < m.viewSql.size(); k++) {
				String sql = (String) m.viewSql.get(k);
				if (sql == null)
					continue;
				buf.write(StringUtils.encode(sql, info.charset));
				buf.append((byte) '\r');
				buf.append((byte) '\n');
			}
			if (buf.size() == 0) {
				m.viewDir.delete();
			} else {
				PageContext app = FileFactory.open(m.viewDir, 3,
						getFlags(), getConnectionInfo());
				try {
					app.setLength(buf.size());
					app.writeBytes(0L, buf.bytesOf(buf.size()),
							0, buf.size());
				} finally {
					app.close();
				}
			}
		}
		return 1;
	}

	/**
	 * Method getViewSql.
	 * 
	 * @param qn
	 * @return String
	 * @throws SQLException
	 */
	protected String getViewSql(QualifiedName qn) throws SQLException {
		// File views take precedence over in-memory ones; the result is null when neither exists.
		ViewRegistry m = getViewRegistry(getCatalog());
		String key = buildFullPath(this, qn);
		int i = m.nameIndex.indexOf(key);
		return i < 0 ? (String) m.definitions.get(key) : (String) m.viewSql
				.get(i);
	}

	/**
	 * Method getRoutine.
	 * 
	 * @param catalog
	 * @param schema
	 * @param name
	 * @return RoutineInfo
	 * @throws SQLException
	 */
	protected RoutineInfo getRoutine(String catalog, String schema, String name)
			throws SQLException {
		// The first match is returned; when no view matches, 212992 is thrown.
		ObjectArrayList procedures = new ObjectArrayList();
		collectViews(63, procedures, catalog, schema,
				name, null);
		if (procedures.size() > 0) {

			return (RoutineInfo) procedures.get(0);
		}
		throw SQLState.SQLException("Stored procedure "+ name + " doesn't exist.",
				212992);
	}

	/**
	 * Method getProcedures.
	 * 
	 * @param catalog
	 * @param schemaPattern
	 * @param namePattern
	 * @return ObjectArrayList
	 * @throws SQLException
	 */
	protected ObjectArrayList getProcedures(String catalog, String schemaPattern,
			String namePattern) throws SQLException {
		// Procedure rows come from the view definitions (form 61) and are ordered by slots 1 and
		// 2.
		String schema = normalizeSchema(schemaPattern);
		String defaultSchema = "dbo";
		ObjectArrayList procedures = new ObjectArrayList();
		if (nameMatches(defaultSchema, schema)) {
			addProcedureNames(procedures, normalizeCatalog(catalog), defaultSchema,
					stripQuotes(namePattern));
		}
		return orderResult(procedures, new int[] { 1, 2 },
				getCharset());
	}

	protected void addProcedureNames(ObjectArrayList procedures, String catalog,
			String schemaPattern, String namePattern) throws SQLException {
		collectViews(61, procedures, catalog,
				schemaPattern, namePattern, null);
	}

	/**
	 * Procedure column rows (form 62); the conditions string, unquoted, serves as the column
	 * pattern.
	 */
	protected ObjectArrayList getProcedureRows(String catalog, String schemaPattern,
			String namePattern, String conditions) throws SQLException {
		String schema = normalizeSchema(schemaPattern);
		String defaultSchema = "dbo";
		ObjectArrayList result = new ObjectArrayList();
		if (nameMatches(defaultSchema, schema)) {
			addProcedureRows(result, normalizeCatalog(catalog), defaultSchema,
					stripQuotes(namePattern), stripQuotes(conditions));
		}
		return orderResult(result, new int[] { 1, 2 },
				getCharset());
	}

	/**
	 * Method stripQuotes.
	 * 
	 * @param quotedName
	 * @return String
	 */
	protected final static String stripQuotes(String quotedName) {
		// Repeatedly peels a matching pair of outer quotes while the text is longer than two
		// characters. A double-quoted t inside single quotes becomes t, and 'a' becomes a. Two
		// quotes alone, or a mismatched pair such as a single quote opening and a double quote
		// closing, stay as they are.
		while (quotedName != null
				&& quotedName.length() > 2
				&& ((quotedName.charAt(0) == '\'' && quotedName.charAt(quotedName
						.length() - 1) == '\'') || (quotedName.charAt(0) == '"' && quotedName
						.charAt(quotedName.length() - 1) == '"')))
			quotedName = quotedName.substring(1, quotedName.length() - 1);

		return quotedName;
	}

	/**
	 * Method normalizeSchema.
	 * 
	 * @param quotedName
	 * @return String
	 */
	protected final static String normalizeSchema(String quotedName) {
		while (quotedName != null
				&& quotedName.length() > 2
				&& ((quotedName.charAt(0) == '\'' && quotedName.charAt(quotedName
						.length() - 1) == '\'') || (quotedName.charAt(0) == '"' && quotedName
						.charAt(quotedName.length() - 1) == '"')))
			quotedName = quotedName.substring(1, quotedName.length() - 1);

		// After unquoting, names that QualifiedName.isEmptyOrDefaultSchema accepts, and a lone
		// double quote, become dbo.
		if (QualifiedName.isEmptyOrDefaultSchema(quotedName)
				|| "\"".equals(quotedName))
			return "dbo";
		return quotedName;
	}

	/**
	 * Method normalizeCatalog.
	 * 
	 * @param quotedName
	 * @return String
	 */
	protected final static String normalizeCatalog(String quotedName) {
		while (quotedName != null
				&& quotedName.length() > 2
				&& ((quotedName.charAt(0) == '\'' && quotedName.charAt(quotedName
						.length() - 1) == '\'') || (quotedName.charAt(0) == '"' && quotedName
						.charAt(quotedName.length() - 1) == '"')))
			quotedName = quotedName.substring(1, quotedName.length() - 1);

		// Same for catalogs, which map to _CURRENT_.
		if (QualifiedName.isEmptyOrCurrentSchema(quotedName)
				|| "\"".equals(quotedName))
			return "_CURRENT_";
		return quotedName;
	}

	/**
	 * Method addProcedureRows.
	 * 
	 * @param result
	 * @param catalog
	 * @param schema
	 * @param namePattern
	 * @param conditions
	 * @throws SQLException
	 */
	protected void addProcedureRows(ObjectArrayList result, String catalog,
			String schema, String namePattern, String conditions)
			throws SQLException {
		collectViews(62, result, catalog,
				schema, namePattern, conditions);
	}

	/**
	 * Method countTableRowsInFile.
	 * 
	 * @param ignore
	 * @param qn
	 * @return long
	 * @throws SQLException
	 */
	protected abstract long countTableRowsInFile(boolean ignore, QualifiedName qn)
			throws SQLException;

	/**
	 * Method countTableRows.
	 * 
	 * @param ignore
	 * @param qn
	 * @return long
	 * @throws SQLException
	 */
	protected abstract long countTableRows(boolean ignore, QualifiedName qn)
			throws SQLException;

	/**
	 * Method alterIndex.
	 * 
	 * @param ignore
	 * @param qn
	 * @param name
	 * @param on
	 * @param pathExprs
	 * @return int
	 * @throws SQLException
	 */
	protected abstract int alterIndex(boolean ignore, QualifiedName qn, String name,
			boolean on, ColumnDef[] pathExprs) throws SQLException;

	/**
	 * Method dropIndexes.
	 * 
	 * @param ignore
	 * @param qn
	 * @param name
	 * @param columns
	 * @return int
	 * @throws SQLException
	 */
	protected abstract int dropIndexes(boolean ignore, QualifiedName qn, String name,
			ObjectArrayList columns) throws SQLException;

	/**
	 * Method insertRows.
	 * 
	 * @param qn
	 * @param rows
	 * @return int
	 * @throws SQLException
	 */
	protected abstract int insertRows(QualifiedName qn, ObjectArrayList rows) throws SQLException;

	/**
	 * Method openFileOperation.
	 * 
	 * @param tf
	 * @param mode
	 * @return FileOperation
	 * @throws SQLException
	 */
	protected FileOperation openFileOperation(DatabaseFile tf, int mode)
			throws SQLException {
		// Default for table-level layouts: every database-level file operation is refused with
		// 40960.
		throw SQLState.SQLException(tf
				+ " is table, not database, level file",
				40960);
	}

	/**
	 * Method applyStatus.
	 * 
	 * @param m
	 * @param mode
	 * @param add
	 * @throws SQLException
	 */
	protected void applyStatus(FileOperation m, int mode, int add)
			throws SQLException {
		// Skips a null operation, so finally blocks can call it even when the operation never
		// opened.
		if (m != null)
			m.applyStatus(mode, add);
	}

	/**
	 * Method prepareFile.
	 * 
	 * @param m
	 */
	protected void prepareFile(FileOperation m) {

	}

	/**
	 * Method finishFile.
	 * 
	 * @param m
	 * @throws SQLException
	 */
	protected void finishFile(FileOperation m) throws SQLException {

	}

	protected void unsupportedOperation(int action, FileOperation m,
			DatabaseFile tf, DatabaseFile ctf) throws SQLException {
		// Default refusal used by performFileAction for types 9 and 10.
		throw SQLState.SQLException(DdlStatement.statementKeyword(action)
				+ " doesn't be support for " + tf,
				40960);
	}

	/**
	 * Creates missing parent folders, prepares the target and copies the source into it from
	 * offset 0. Every failure, including the folder error, is rethrown as one generic message with
	 * code 249856.
	 */
	protected void writeToDirectory(int action, PageContext source,
			DatabaseFile tf) throws SQLException {
		try {
			DatabaseFile parent = tf.getParent();
			if (!parent.exists() && !parent.mkdirs())
				throw SQLState.SQLException("Failed to create directory " + parent,
						393216);
			FileFactory.prepareFile(tf, null,
					getFlags(), getConnectionInfo());
			PageContext app = null;
			try {
				app = FileFactory.open(tf, 0, getFlags(),
						getConnectionInfo());
				app.writeFrom(0L, source, 0L);
			} finally {
				if (app != null) {
					app.close();
					app = null;
				}
			}
		} catch (Exception e) {
			throw SQLState.SQLException("Failed to "+ DdlStatement.statementKeyword(action) + " " + tf.getName()+ ".",
					249856);
		}
	}

	/**
	 * @param action
	 * @param tf
	 * @param extra
	 * @throws SQLException
	 */
	protected void performFileAction(int action, DatabaseFile tf, Object extra) throws SQLException {
		// Opens the database file operation in mode 1 and runs the action: 9 and 10 go to
		// unsupportedOperation, 22 to finishFile, and 23 to prepareFile, only for the root folder.
		// The operation is always released with applyStatus(fo, 1, -1). SQL errors are rethrown
		// with the action keyword and path, keeping their code.
		FileOperation fo = null;
		int mode = 1;

		try {
			fo = openFileOperation(tf, mode);
			switch (action) {
			case 9:
			case 10:
				unsupportedOperation(action, fo, tf, (DatabaseFile) extra);
				break;
			case 22:
				finishFile(fo);
				break;
			case 23:
				if (tf.isRootDir())
					prepareFile(fo);
				break;
			default:
				break;
			}
		} catch (SQLException se) {
			throw SQLState.SQLException(DdlStatement.statementKeyword(action)+ " failed for database " + tf.getPath() + ": " + se.getMessage(),
					se.getErrorCode());
		} catch (Exception e) {
			throw SQLState.SQLException(DdlStatement.statementKeyword(action)+ " failed for database " + tf.getPath() + ".",
					249856);
		} finally {
			applyStatus(fo, mode, -1);
		}
	}

	/**
	 * Method performTableAction.
	 * 
	 * @param action
	 * @param parent
	 * @param qn
	 * @throws SQLException
	 */
	protected void performTableAction(int action, DatabaseFile parent,
			QualifiedName qn) throws SQLException {
		// Opens the table in mode 1 and releases it; no action is carried out, so only the open is
		// exercised, with errors reported as in performFileAction.
		int mode = 1;

		AbstractTable table = null;
		try {
			table = openTableForUpdate(parent, qn, mode);
			switch (action) {
			default:
				break;
			}
		} catch (SQLException se) {
			throw SQLState.SQLException(DdlStatement.statementKeyword(action)
					+ " failed for table " + qn.getName() + ": "
					+ se.getMessage(), se.getErrorCode());
		} catch (Exception e) {
			throw SQLState.SQLException(DdlStatement.statementKeyword(action)
					+ " failed for table " + qn.getName() + ".", 249856);
		} finally {
			if (table != null) {
				table.release(mode, -1);
				table = null;
			}
		}
	}

	/**
	 * Method qualifyTableName.
	 * 
	 * @param name
	 * @return String
	 * @throws SQLException
	 */
	protected String qualifyTableName(String name) throws SQLException {

		// Appends a database suffix to a name that has none: the first suffix after index 0 whose
		// file exists (at a valid path or in memory), else suffix 0. With {a, b}, x becomes x.b if
		// x.b exists, otherwise x.a.
		if (!DatabaseFile.containsName(getDatabaseSuffixes(),
				name)) {
			int k = 0;
			for (int i = 1; i < getDatabaseSuffixes().length; i++) {
				DatabaseFile tf = getConnectionInfo().rootFile.findChild(
						name, getDatabaseSuffixes()[i]);
				if (getConnectionInfo().rootFile.isValidPath(tf)
						|| tf instanceof MemoryFile) {
					if (tf.exists()) {
						k = i;
						break;
					}
				}
			}
			name = name + "." + getDatabaseSuffixes()[k];
		}
		return name;
	}

	/**
	 * Method dropDatabase.
	 * 
	 * @param ds
	 * @return int
	 * @throws SQLException
	 */
	private int dropDatabase(ResultBase ds) throws SQLException {
		// Targets with a reserved suffix go to dropDatabaseFile. Otherwise the target must be a
		// valid path, must exist (or ifExists returns 0) and must be a file. The drop action runs
		// through performFileAction, and the file is deleted unless it is still open.
		qualifyWithDefault(ds.name);
		DatabaseFile tf = resolvePathInternal(true, ds.name, false);

		if (DatabaseFile.isReserved(tf.getSuffix()))
			return dropDatabaseFile(ds.ifExists != null, tf);
		else {
			if (!getConnectionInfo().rootFile.isValidPath(tf)
					&& !(tf instanceof MemoryFile))
				throw SQLState.SQLException("Failed to drop database "
						+ tf + " since it is an invalid database name.",
						249856);

			if (!tf.exists()) {
				if (ds.ifExists != null)
					return 0;
				throw SQLState.SQLException("Failed to drop database "
						+ tf + " because it doesn't exist.",
						249856);
			} else if (!tf.isFile())
				throw SQLState.SQLException("Failed to drop database "
						+ tf + " because it is a directory, not a file.",
						249856);
			performFileAction(ds.type, tf, (Object) null);
			if (!tf.isOpen())
				tf.delete();
			return 1;
		}
	}

	/**
	 * Drop path for reserved suffixes: path and existence checks, then the target is deleted
	 * without opening a file operation.
	 */
	private int dropDatabaseFile(boolean ignore, DatabaseFile tf)
			throws SQLException {
		if (!getConnectionInfo().rootFile.isValidPath(tf)
				&& !(tf instanceof MemoryFile))
			throw SQLState.SQLException("Failed to drop database " + tf
					+ " since it is an invalid database name.", 249856);
		if (!tf.exists()) {
			if (ignore)
				return 0;
			throw SQLState.SQLException("Failed to drop database " + tf
					+ " because it doesn't exist.", 249856);
		} else if (!tf.isDirectory())
			throw SQLState.SQLException("Failed to drop database " + tf
					+ " because it is a directory, not a file.", 249856);
		tf.delete();
		return 1;
	}

	/**
	 * Schema DDL returns 0 and does nothing unless a subclass overrides it.
	 */
	protected int dropSchema(boolean ignore, QualifiedName name)
			throws SQLException {
		return 0;
	}

	protected int createSchema(boolean ignore, QualifiedName name)
			throws SQLException {
		return 0;
	}

	/**
	 * Flush runs performFileAction (type 22, which calls finishFile) on an existing database file;
	 * reserved suffixes return 0 without doing anything.
	 */
	private int flushDatabase(ResultBase ds) throws SQLException {
		qualifyWithDefault(ds.name);
		DatabaseFile tf = resolvePathInternal(true, ds.name,
				false);
		if (DatabaseFile.isReserved(tf.getSuffix()))
			return 0;
		else {
			if (!getConnectionInfo().rootFile.isValidPath(tf)
					&& !(tf instanceof MemoryFile))
				throw SQLState.SQLException("Failed to flush database " + tf
						+ " since it is an invalid database name.", 249856);

			if (!tf.exists()) {
				if (ds.ifExists != null)
					return 0;
				throw SQLState.SQLException("Failed to flush database " + tf
						+ " because it doesn't exist.", 249856);
			} else if (!tf.isFile())
				throw SQLState.SQLException("Failed to flush database " + tf
						+ " because it is a directory, not a file.", 249856);

			performFileAction(ds.type, tf, (Object) null);
			return 1;
		}
	}

	private int createDatabase(SqlHolder ds, CachedStatement stmt)
			throws SQLException {
		InputStream in = null;
		// An optional content source comes from a bound parameter; only an InputStream value is
		// used, and any other value is ignored.
		if (ds.state != null) {
			Literal literal = (Literal) ds.state;
			literal.bindValues(stmt.resultCache);
			Object source = literal.getValue(getConnectionInfo().flags,
					getCharset());
			if (source instanceof InputStream)
				in = (InputStream) source;
		}

		qualifyWithDefault(ds.name);
		DatabaseFile tf = resolvePathInternal(true, ds.name, false);

		if (DatabaseFile.isReserved(tf.getSuffix()))
			return createDatabaseFromStream(ds.ifExists != null, tf, in);
		else {
			// A name that lacks every database suffix, and whose file suffix is not the default,
			// gets the default suffix: with {db, bak}, shop becomes shop.db.
			if (!DatabaseFile.containsName(getDatabaseSuffixes(),
					ds.name.getName())
					&& !CatalogUtils.matches(tf.getSuffix(),
							getDefaultDatabaseName(), true))
				tf = tf.withSuffix(getDefaultDatabaseName());
			if (!getConnectionInfo().rootFile.isValidPath(tf)
					&& !(tf instanceof MemoryFile))
				throw SQLState.SQLException("Failed to create database " + tf
						+ " since it is an invalid database name.", 249856);

			// An existing empty file counts as absent and is overwritten.
			if (tf.exists() && tf.length() > 0L) {
				if (ds.ifExists != null)
					return 0;
				throw SQLState.SQLException("Failed to create database " + tf
						+ " since it exists.", 249856);
			}

			createDatabaseFile(tf, in, info);
			return 1;
		}
	}

	/**
	 * @return the default database file suffix
	 */
	protected String getDefaultDatabaseName() {
		// First database suffix; requires getDatabaseSuffixes to return a non-null array.
		return getDatabaseSuffixes()[0];
	}

	/**
	 * Hooks that supply initial content for CREATE DATABASE: a classpath resource path here, raw
	 * bytes and initDatabase below; initDatabase runs only after content taken from the resource.
	 */
	protected String getResourcePath(Session bean)
			throws SQLException {
		return null;
	}

	protected byte[] getDatabaseBytes(DatabaseFile tf) throws SQLException {
		return null;
	}

	protected void initDatabase(PageContext app, Session bean)
			throws SQLException {

	}

	protected void rejectCreateDatabase(DatabaseFile tf)
			throws SQLException {
		// Thrown when no content source exists for the new database.
		throw SQLState.SQLException(
				"Please contact support@vendor.example to support Create Database "
						+ tf, 40960);
	}

	protected final void createDatabaseFile(DatabaseFile tf, InputStream in,
			Session bean) throws SQLException {
		try {
			DatabaseFile parent = tf.getParent();
			if (!parent.exists() && !parent.mkdirs())
				throw SQLState.SQLException("Failed to create directory " + parent,
						393216);

			// Content is taken from the given stream, else from the resource at getResourcePath,
			// else from getDatabaseBytes. If none exists, rejectCreateDatabase throws, and like
			// every failure here that exception is rewrapped as a generic error with code 249856.
			boolean resource = false;
			if (in == null) {
				String url = getResourcePath(bean);
				if (url != null) {
					in = this.getClass().getResourceAsStream(url);
					resource = true;
				} else {
					byte d[] = getDatabaseBytes(tf);
					if (d != null)
						in = new ByteArrayInputStream(d);
				}
			}

			if (in == null)
				rejectCreateDatabase(tf);
			else {
				PageContext app = null;
				try {
					FileFactory.prepareFile(tf, null,
							getFlags(), getConnectionInfo());
					app = FileFactory.open(tf, 0, getFlags(),
							getConnectionInfo());
					app.writeStream(0L, in);
					if (resource) {
						initDatabase(app, bean);
					}
				} finally {
					// The page context is closed before the input stream, and the stream is closed
					// even if closing the file fails.
					try {
						if (app != null) {
							app.close();
							app = null;
						}
					} finally {
						in.close();
					}
				}
			}
		} catch (Exception e) {
			throw SQLState.SQLException("Failed to create database "
					+ tf.getName() + ".", 249856);
		}
	}

	/**
	 * Reserved suffixes require a stream. An existing target returns 0 with ifExists and fails
	 * otherwise, and the stream is written into a file opened with mode 1.
	 */
	private int createDatabaseFromStream(boolean ignore, DatabaseFile tf,
			InputStream in) throws SQLException {
		if (!getConnectionInfo().rootFile.isValidPath(tf)
				&& !(tf instanceof MemoryFile))
			throw SQLState.SQLException("Failed to create database " + tf
					+ " since it is an invalid database name.", 249856);

		if (tf.exists()) {
			if (ignore)
				return 0;
			throw SQLState.SQLException("Failed to create database " + tf
					+ " since it exists.", 249856);
		} else if (in == null)
			throw SQLState.SQLException("Can not create database " + tf + " for null inputstream.",
					393216);

		try {
			DatabaseFile parent = tf.getParent();
			if (!parent.exists() && !parent.mkdirs())
				throw SQLState.SQLException("Failed to create directory " + parent,
						393216);

			PageContext app = null;
			try {
				app = FileFactory.open(tf, 1, getFlags(),
						getConnectionInfo());
				app.writeStream(0L, in);

			} finally {
				if (app != null) {
					app.close();
					app = null;
				}
			}
			return 1;
		} catch (Exception e) {
			throw SQLState.SQLException("Failed to create database " + tf
					+ ".", 249856);
		}
	}

	/**
	 * Catalogs are plain folders under the root. Names that are empty, _CURRENT_ or not a valid
	 * path are refused, and a failing mkdirs is an error.
	 */
	protected int createCatalog(boolean ignore, String catName)
			throws SQLException {
		catName = stripQuotes(catName);
		if (catName == null || catName.length() <= 0
				|| "_CURRENT_".equalsIgnoreCase(catName))
			throw SQLState.SQLException("Failed to create catalog " + catName
					+ " since it is an invalid catalog name.", 249856);

		DatabaseFile tf = getConnectionInfo().rootFile.getChild(catName);
		if (!getConnectionInfo().rootFile.isValidPath(tf))
			throw SQLState.SQLException("Failed to create catalog " + catName
					+ " since it is an invalid catalog name.", 249856);

		if (tf.exists()) {
			if (ignore)
				return 0;
			throw SQLState.SQLException("Failed to create catalog " + catName
					+ " since it exists.", 249856);
		} else {
			if (!tf.mkdirs())
				throw SQLState.SQLException("Failed to create catalog "
						+ catName + ".", 249856);
		}
		return 1;
	}

	/**
	 * Reads the view file in pieces. Each readInto call advances pos by what it consumed and
	 * leaves text in dataBuf, which is decoded with the connection's charset, cleared, and
	 * appended with CRLF when non-empty. An empty or missing file gives an empty string. The
	 * length is cast to int only to size the buffer.
	 */
	protected String readViewText(DatabaseFile dir) throws SQLException {
		int length = (int) dir.length();
		if (length > 0) {
			PageContext app = FileFactory.open(dir, 6,
					getFlags(), getConnectionInfo());
			try {
				StringBuffer sb = new StringBuffer(length);
				int pos = 0;
				ByteArrayBuilder dataBuf = new ByteArrayBuilder(100);
				byte[] buf = new byte[512];
				int len;
				while ((len = app.readInto(pos, dataBuf, buf)) > 0) {
					pos += len;
					String sql = dataBuf.decode(getConnectionInfo().charset);
					dataBuf.reset();
					if (sql != null && sql.length() != 0) {
						sb.append(sql);
						sb.append('\r');
						sb.append('\n');
					}
				}
				return sb.toString();
			} finally {
				app.close();
			}
		}
		return "";
	}

	protected final static DatabaseFile findFileFor(BaseConnection stmtp,
			DatabaseFile folder, QualifiedName qn, String types[],
			boolean create) throws SQLException {
		// first check the full name
		String pathname = buildFullPath(stmtp, qn);

		DatabaseFile tf = null;
		// In create mode, a dotted name (with the dot not first) that already names a database
		// file by its full path is returned as is; otherwise the table file is searched with the
		// suffixes.
		if (create
				&& (qn.getName().indexOf('.') > 0)
				&& ((tf = folder.getChild(pathname))
						.isDatabase()))
			return tf;
		tf = findFileByName(folder, pathname, types);
		return tf;
	}

	/**
	 * Joins catalog, schema and name with '/'. When the connection has a catalog and
	 * DatabaseFile.rootIndex reports -1 for the result, the connection's catalog is prefixed, so t
	 * with catalog sales becomes sales/t. The result is the key of fileCache and of the view
	 * registry.
	 */
	private final static String buildFullPath(BaseConnection stmtp,
			QualifiedName qn) throws SQLException {
		StringBuffer buf = new StringBuffer(64);
		if (qn.getCatalog() != null) {
			buf.append(qn.getCatalog());
			buf.append('/');
		}
		if (qn.getSchema() != null) {
			buf.append(qn.getSchema());
			buf.append('/');
		}

		buf.append(qn.getName());

		String pathname = buf.toString();
		// if the catalog && no '/' in it then uses catalog instead
		if (stmtp.getCatalog() != null
				&& DatabaseFile.rootIndex(pathname) == -1) {
			buf.insert(0, '/');
			buf.insert(0, stmtp.getCatalog());

			pathname = buf.toString();
		}
		return pathname;
	}

	/**
	 * find the specific table/database file through the file cache,
	 * resolving it again when the cached file no longer exists
	 * 
	 * @param qn
	 *            the table name
	 * @return The fileForName value
	 * @throws SQLException
	 */
	protected DatabaseFile getFileForName(QualifiedName qn)
			throws SQLException {
		// Cached by full path. A cached file that no longer exists is resolved again, and the
		// cache is emptied before a put once it holds more than 300 paths. resolveFile throws for
		// a missing table, and nothing is cached in that case.
		DatabaseFile tf;
		String pathname = buildFullPath(this, qn);
		synchronized (fileCache) {
			// to find table file cache
			tf = (DatabaseFile) fileCache.get(pathname);
			if (tf == null || !tf.exists()) {
				tf = resolveFile(qn);
				if (fileCache.size() > 300)
					fileCache.clear();
				fileCache.put(pathname, tf);
			}
		}

		return tf;
	}

	/**
	 * Driver types 10, 12, 14, 18, 20 and 22 name database files; the others name table files.
	 * This choice decides resolveFile's path and the wording of failNotFound.
	 */
	protected boolean usesTableLevel() {
		switch (info.driverType) {
		case 10:
		case 12:
		case 14:
		case 18:
		case 20:
		case 22:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Always throws; the DatabaseFile return type only lets callers use it in an assignment.
	 */
	protected DatabaseFile failNotFound(DatabaseFile tf)
			throws SQLException {
		throw SQLState.SQLException((usesTableLevel() ? "Table" : "Database")
				+ " "
				+ tf + " doesn't exist.", 212992);
	}

	/**
	 * At table level the schema may be folded into the name, and the table file is looked up and
	 * must be one. At database level the path is resolved and must be a database file.
	 */
	protected DatabaseFile resolveFile(QualifiedName qn) throws SQLException {
		if (usesTableLevel()) {
			qualifyForCatalog(qn);
			DatabaseFile tf = resolveTableFile(qn);
			if (!tf.isDatabase()) {
				tf = failNotFound(tf);
			}
			return tf;
		} else {
			return requireDatabaseFile(false, qn);
		}
	}

	protected DatabaseFile requireDatabaseFile(boolean qualify,
			QualifiedName qn) throws SQLException {
		if (qualify)
			qualifyWithDefault(qn);
		DatabaseFile tf = resolvePathInternal(qualify, qn, false);

		// A directory gets 'is not a database file', anything else 'does not exist'; both use
		// 212992.
		if (!tf.isDatabase()) {
			if (tf.isDirectory())
				throw SQLState.SQLException(tf + " is not a database file.",
						212992);
			else
				throw SQLState.SQLException("Database " + tf
						+ " does not exist.", 212992);
		} else
			return tf;
	}

	protected DatabaseFile resolvePath(QualifiedName qn, boolean toBind)
			throws SQLException {
		return resolvePathInternal(false, qn, toBind);
	}

	/**
	 * Builds the catalog path from catalog and schema, prefixed with the connection's catalog as
	 * buildFullPath does. With qualify the name is itself a path part (a database); without it,
	 * driver types 14, 18, 20 and 22 look the name up as a table inside. Only a path longer than
	 * one character is used as the catalog, and a trailing '/' is dropped from it.
	 */
	protected DatabaseFile resolvePathInternal(boolean qualify,
			QualifiedName qn, boolean toBind) throws SQLException {
		StringBuffer buf = new StringBuffer(64);
		if (qn.getCatalog() != null) {
			buf.append(qn.getCatalog());
			buf.append('/');
		}
		if (qn.getSchema() != null) {
			buf.append(qn.getSchema());
			buf.append('/');
		}

		// if the catalog && no '/' in it then uses catalog instead
		if (getCatalog() != null
				&& DatabaseFile.rootIndex(buf.toString()) == -1) {
			buf.insert(0, '/');
			buf.insert(0, getCatalog());

		}

		String table = null;
		if (qualify) {
			if (buf.length() > 0)
				buf.append('/');
			buf.append(qn.getName());
		} else
			switch (info.driverType) {
			case 14:
			case 18:
			case 20:
			case 22:
				table = qn.getName();
				break;
			default:
				break;
			}

		String catalog = null;
		if (buf.length() > 1) {
			if (buf.charAt(buf.length() - 1) == '/')
				buf.setLength(buf.length() - 1);
			catalog = buf.toString();
		}
		return resolveTableFileFrom(catalog, table, toBind);
	}

	/**
	 * Starts at the root folder, and a root that is a file accepts no catalog. Under a folder root
	 * the catalog is tried as a file child, then with each database suffix from last to first, and
	 * a file found this way becomes the database. In a folder the table is tried with each suffix
	 * from last to first; toBind then requires a match, otherwise the last candidate, or the root,
	 * is returned.
	 */
	private final DatabaseFile resolveTableFileFrom(String catalog,
			String table, boolean toBind) throws SQLException {
		if ("_CURRENT_".equalsIgnoreCase(catalog))
			catalog = null;
		DatabaseFile parent = getConnectionInfo().rootFile;

		String[] types = getDatabaseSuffixes();
		DatabaseFile tf = parent;
		if (!(catalog == null || catalog.length() == 0)) {
			if (parent.isFile()) {
				if (toBind)
					throw SQLState.SQLException("Please assign the operating table name directly", 249856);
				else
					throw SQLState.SQLException("database " + catalog
							+ " can not belong to " + parent, 249856);

			} else {
				boolean bindRoot = true;
				tf = parent.getChild(catalog);
				if (tf.isFile()) {
					bindRoot = false;
				} else if (bindRoot && types != null) {
					for (int k = types.length - 1; k >= 0; k--) {
						tf = parent.findChild(catalog, types[k]);
						if (tf.isFile()) {
							bindRoot = false;
							break;
						}
					}
				}
				if (!bindRoot) {
					// it is a database file
					parent = tf;
				}
			}
		}

		if (parent.isDirectory()) {
			if (table != null && types != null) {
				for (int k = types.length - 1; k >= 0; k--) {
					tf = parent.findChild(table, types[k]);
					if (tf.isFile())
						return tf;
				}
			}

			if (toBind)
				throw SQLState.SQLException("Please use \"databasename\".\"tablename\" to assign the operating table",
						249856);
		}
		return tf;
	}

	protected DatabaseFile resolveDefaultFile(String catalog, String schema)
			throws SQLException {
		// With no table and toBind set, a folder root throws a request for
		// "databasename"."tablename" unless the catalog names a database file.
		return resolveTableFileFrom(catalog, null, true);
	}

	/**
	 * <code>setHoldability</code>
	 */
	public void setHoldability(int holdability) throws SQLException {
		// Accepts only the two JDBC holdability constants; no open check is made.
		if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT
				&& holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw SQLState
					.SQLException(
							"Connection.setHoldability(int holdability) only accept ResultSet.HOLD_CURSORS_OVER_COMMIT",
							139299);
		session.holdability = holdability;
	}

	/**
	 * <code>getHoldability</code> method
	 * 
	 * @exception SQLException
	 *                if an error occurs
	 */
	public int getHoldability() throws SQLException {
		return session.holdability;
	}

	/**
	 * <code>setSavepoint</code> method
	 */
	public Savepoint setSavepoint() throws SQLException {
		synchronized (this) {
			// newSavepoint repeats the open and autocommit checks; the connection's monitor is
			// taken here first and entered again inside.
			SavepointInfo handle = newSavepoint();
			return wrapSavepoint(handle.getId(), handle.getName());
		}
	}

	/**
	 * <code>setSavepoint</code> method
	 */
	public Savepoint setSavepoint(String name) throws SQLException {
		synchronized (this) {
			SavepointInfo handle = newNamedSavepoint(name);
			return wrapSavepoint(handle.getId(), handle.getName());
		}
	}

	/**
	 * <code>rollback</code>
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
		// Savepoints are identified by name only. Autocommit mode is refused, and session errors
		// are thrown after the lock is released.
		if (savepoint == null)
			throw SQLState.SQLException("savepoint is null",
					139299);

		SQLException warning = null;
		synchronized (this) {
			checkOpen();
			if (session.autoCommit) {
				throw SQLState.SQLException("connection is autocommit",
						139299);
			}

			try {
				session.rollbackTo(savepoint.getSavepointName());
			} catch (SQLException se) {
				warning = se;
			}
		}
		if (warning != null)
			throw warning;
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		if (savepoint == null)
			throw SQLState.SQLException("savepoint is null",
					139299);

		SQLException warning = null;
		synchronized (this) {
			checkOpen();
			if (session.autoCommit) {
				throw SQLState.SQLException("connection is autocommit",
						139299);
			}

			try {
				session.releaseSavepoint(savepoint
						.getSavepointName());
			} catch (SQLException se) {
				warning = se;
			}
		}
		if (warning != null)
			throw warning;
	}

	/**
	 * <code>prepareStatement</code> method
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		// Generated keys are requested with Boolean.TRUE; any other flag value passes null.
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, session.holdability,
				autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? Boolean.TRUE
						: null);
	}

	/**
	 * <code>prepareStatement</code> method
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, session.holdability,
				columnIndexes);
	}

	/**
	 * <code>prepareStatement</code> method
	 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, session.holdability,
				columnNames);
	}

	private static int checkResultSetType(int type) throws SQLException {
		switch (type) {
		case ResultSet.TYPE_FORWARD_ONLY:
		case ResultSet.TYPE_SCROLL_INSENSITIVE:
		case ResultSet.TYPE_SCROLL_SENSITIVE:
			return type;
		default:
			throw SQLState.SQLException("Invalid resultSet type: " + type,
					139299);
		}
	}

	private static int checkConcurrency(int concurrency) throws SQLException {
		switch (concurrency) {
		case ResultSet.CONCUR_READ_ONLY:
		case ResultSet.CONCUR_UPDATABLE:
			return concurrency;
		default:
			throw SQLState
					.SQLException("Invalid resultSet concurrency: "
							+ concurrency, 139299);
		}
	}

	/**
	 * Short form with no options, under which a path naming a file is refused.
	 */
	public static void bindPath(EvalContext sb, Session info)
			throws SQLException {
		bindPath(sb, info, null);
	}

	/**
	 * Sets the Session's root folder. An empty path opens an in-memory root. A path naming a file
	 * is refused without options; with a String[] of allowed suffixes the suffix is checked and
	 * the file stays the root; with an Object[] holder the suffix is stored in options[0] and the
	 * file's folder becomes the root. A path that is neither file nor folder is refused only when
	 * restricted, and otherwise becomes the root as is.
	 */
	public static void bindPath(EvalContext sb, Session info, Object options)
			throws SQLException {
		String path = (info).path;

		DatabaseFile parent;
		if (path != null && path.length() > 0) {
			DatabaseFile tf = FileFactory.fromPath(path, sb, info);

			if (!tf.isDirectory()) {
				if (tf.isFile()) {
					if (options == null)
						throw SQLState
								.SQLException(path + " isn't a database directory path!",
										188416);
					// checks if the database file suffix is correct
					else if (options instanceof String[]) {
						if ((tf.getSuffix() == null)
								|| (ArrayUtils.indexOf((String[]) options, tf
										.getSuffix()) < 0))
							throw SQLState
									.SQLException(path
											+ " isn't a database file with correct suffix!",
											188416);
					} else {
						((Object[]) options)[0] = tf.getSuffix();
						tf = tf.getParent();
					}
				} else if (tf.isRestricted() && !tf.isDirectory()) {
					throw SQLState
							.SQLException(path
									+ " doesn't exist or can't be accessed. If you're using mapped drives to access database files, you may need to check the security permissions.",
									188416);
				}
			}
			parent = tf;
		} else {
			// bind the default database file;
			parent = MemoryFile.open(true, null, null, info);
		}
		(info).rootFile = parent;
	}

	/**
	 * Null, empty and a lone % match everything; otherwise the LIKE pattern is matched after
	 * lower-casing both sides, so People matches peo%.
	 */
	protected static boolean nameMatches(String tableName, String namePattern) {
		if (namePattern == null || namePattern.length() == 0
				|| (namePattern.length() == 1 && namePattern.charAt(0) == '%'))
			return true;
		return LikeMatcher.matches(tableName.toLowerCase(), namePattern
				.toLowerCase());
	}

	/**
	 * The single parser keeps state between parse and getParseResult, so both run under its lock.
	 * Parser error 172032 is rewrapped with the text and its cause, and other SQL errors pass
	 * unchanged. Any other Exception or Error, such as StackOverflowError, becomes 'Can't parse'
	 * with 270337.
	 */
	protected ParsedCatalog parse(String sql) throws SQLException  {
		try {
			synchronized (parser) {
				parser.parse(sql);
				return (ParsedCatalog) parser.getParseResult().value;
			}
		} catch (SQLException se) {
			if (se.getErrorCode() == 172032)
				throw SQLState.SQLException("Can't parse "+ sql + "!", se, 270337);
			throw se;
		} catch (Exception e) {
			throw SQLState.SQLException("Can't parse "+ sql + "!", 270337);
		} catch (Error e) {
			throw SQLState.SQLException("Can't parse "+ sql + "!", e, 270337);
		}
	}

	/**
	 * Works only with database suffixes: one row per collected database, with slot 0 holding the
	 * requested catalog and slot 1 its catalog name. Slots 2 and 3 come from getFileParts and stay
	 * null by default. Rows are sorted by the first two slots.
	 */
	protected ObjectArrayList getColumnPrivileges(String catalog,
			String schema, String table) throws SQLException {
		String schemaPattern = normalizeSchema(schema);
		String defaultSchema = "dbo";
		ObjectArrayList result = new ObjectArrayList();
		if (getDatabaseSuffixes() != null && nameMatches(defaultSchema, schemaPattern)) {
			catalog = normalizeCatalog(catalog);
			ObjectArrayList files = new ObjectArrayList();
			ObjectArrayList cats = new ObjectArrayList();
			collectFiles(files, cats, catalog, defaultSchema);
			for (int j = 0; j < files.size(); j++) {
				Object[] entry = new Object[5];
				entry[0] = catalog;
				entry[1] = cats.get(j);

				String names[] = getFileParts(1,
						files.get(j));

				if (names != null) {
					entry[2] = names[0];
					entry[3] = names[1];
				}
				result.add(entry);
			}
		}
		return orderResult(result, new int[] { 0, 1 },
				getCharset());
	}

	/**
	 * The walk starts at the folder of the connection's catalog. A different requested catalog is
	 * split on '/', or on '\' if it has no '/'. When its first part is neither % nor _CURRENT_,
	 * the root is not a database file and the connection has no catalog, a null level is put in
	 * front so the root itself fills level 0; a/b then becomes {null, a, b}. A null catalog, or
	 * the connection's own, gives {null}: the root only.
	 */
	protected void collectFiles(ObjectArrayList files, ObjectArrayList cats,
			String catalog, String schemaPattern) throws SQLException {
		DatabaseFile root = getCatalogFolder(getCatalog(), schemaPattern);

		String pathname[];
		String cat = getCatalog();
		if (catalog != null && !catalog.equalsIgnoreCase(cat)) {
			pathname = StringUtils.split(catalog, catalog.indexOf('/') >= 0 ? '/'
					: '\\');
			if (pathname[0].equalsIgnoreCase("%") == false
					&& pathname[0].equalsIgnoreCase("_CURRENT_") == false
					&& !isTableAccessible(root)
					&& getCatalog() == null)
				pathname = ArrayUtils.insertAt(pathname, 0, null);
		} else {
			pathname = new String[] { null };
		}

		collectFiles0(this, files, cats, cat, root, getDatabaseSuffixes(), pathname, 0);
	}

	protected String[] getFileParts(int index, Object object)
			throws SQLException {
		return null;
	}

	public void setCatalogName(String catalogName) throws SQLException {
		this.catalogName = catalogName;
	}

	public String getServerName() throws SQLException {
		return catalogName;
	}

	public static int getDriverVersionNumber() {
		return 3;
	}

	/**
	 * java.sql.Types values: 12 (VARCHAR) by default, and 4 (INTEGER) for driver types 3, 4 and 6.
	 */
	public static int getDefaultSqlType(int driverType) {
		switch (driverType) {
		case 1:
			return 12;
		case 3:
		case 4:
		case 6:
			return 4;
		default:
			return 12;
		}
	}

	public void closeQuietly() throws SQLException {
		closeInternal();
	}

	/**
	 * Lighter than closeResources: returns at once if already closed, otherwise drops cached
	 * statements, rolls back and closes statements under the monitor. The session is not closed
	 * here, and failures collected in error are not thrown.
	 */
	public void closeInternal() throws SQLException {

		synchronized (this) {
			// close the connection
			if (isClosed())
				return;

			clearPreparedCache();

			SQLException error = null;

			try {
				session.rollback();
			} catch (SQLException se) {
				error = se;
			}

			try {
				synchronized (statements) {
					for (int i = statements.size() - 1; i >= 0; i = statements
							.size() - 1) {
						Statement stmt;
						if (info.strongRefs)
							stmt = (Statement) statements.get(i);
						else
							stmt = (Statement) ((WeakReference) statements.get(i))
									.get();
						statements.removeAt(i);
						if (stmt != null) {
							try {
								stmt.close();
							} catch (SQLException se) {
								se.setNextException(error);
								error = se;
							}
						}
					}
				}
			} finally {
				clearWarnings();
			}
		}
	}

	/**
	 * <code>invokeFunction</code> method
	 * 
	 * @param functionCode
	 *            an <code>int</code> value
	 * @param input
	 *            the encoded arguments
	 * @return an <code>Object</code> value
	 * @exception SQLException
	 *                if an error occurs
	 */
	public Object invokeFunction(int functionCode, ByteArrayBuilder input) throws SQLException {
		try {
			// Function codes map onto Connection methods, and ArgumentDecoder.decode turns input
			// into the shape each method expects (int[], boolean[], String, or Object[] of these).
			// Errors are returned, not thrown. An unknown code gives an internal error object; a
			// NullPointerException gives a closed-connection error when the connection is closed,
			// otherwise a wrapped error.
			switch (functionCode) {
			case 1025:
				return getWarnings();
			case 1026:
				clearWarnings();
				return null;
			case 1027:
				close();
				return null;
			case 1028:
				return isClosed() ? Boolean.TRUE : Boolean.FALSE;
			case 8193:{
				int params[] = (int[])ArgumentDecoder.decode(input);
				return createStatement(params[0], params[1], params[2]);
			}
			case 8194:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				String sql = (String)args[0];
				int params[] = (int[])args[1];
				return prepareStatement(sql, params[0], params[1], params[2], args[2]);	
			}
			case 8195:
				setAutoCommit(((boolean[])ArgumentDecoder.decode(input))[0]);
				return null;
			case 8196:
				setCatalog((String)ArgumentDecoder.decode(input));
				return null;
			case 8197:
				setHoldability(((int[])ArgumentDecoder.decode(input))[0]);
				return null;
			case 8198:
				setReadOnly(((boolean[])ArgumentDecoder.decode(input))[0]);
				return null;
			case 8199:
				setTransactionIsolation(((int[])ArgumentDecoder.decode(input))[0]);
				return null;
			case 8200:
			    return getProductName();
			case 8201:
				return getDriverVersionString();
			case 8208:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getTables((String)args[0], (String)args[1], (String)args[2], (String[])args[3]);
			}
			case 8209:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getColumnRows((String)args[0], (String)args[1], (String)args[2], (String)args[3]);	
			}
			case 8210:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getPrimaryKeys((String)args[0], (String)args[1], (String)args[2], (String)args[3]);
			}
			case 8211:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getSchemas((String)args[0], (String)args[1]);
			}
			case 8212:
				return getCatalogs();
			case 8213:
				return getTableTypes();
			case 8214:
				return getTableTypesRows();
			case 8215:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				boolean flags[] = (boolean[])args[3];
				return getIndexInfo((String)args[0], (String)args[1], (String)args[2], flags[0], flags[1]);
			}
			case 8216:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getProcedureColumns((String)args[0], (String)args[1], (String)args[2]);
			}
			case 8217:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getBestRowIdentifier((String)args[0], (String)args[1], (String)args[2], ((int[])args[3])[0],
						((boolean[])args[4])[0]);
			}
			case 8224:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getSuperTypes((String)args[0], (String)args[1], (String)args[2]);
			}
			case 8225:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getUniqueIndexes((String)args[0], (String)args[1], (String)args[2]);
			}
			case 8226:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getSuperTables((String)args[0], (String)args[1], (String)args[2]);
			}
			case 8227:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getAttributes((String)args[0], (String)args[1], (String)args[2]);
			}
			case 8228:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getFunctionColumns((String)args[0], (String)args[1], (String)args[2], (String)args[4],
						(String)args[5], (String)args[6]);
			}
			case 8229:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getVersionColumns((String)args[0], (String)args[1], (String)args[2], (int[])args[3]);
			}
			case 8230:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getProcedures((String)args[0], (String)args[1], (String)args[2]);
			}
			case 8231:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
				return getProcedureRows((String)args[0], (String)args[1], (String)args[2], (String)args[3]);
			}
			case 8256:{
				SavepointInfo handle = newSavepoint();	
				return new Object[]{new int[]{handle.getId()}, handle.getName()};
			}
			case 8257:{
				SavepointInfo handle =  newNamedSavepoint((String)ArgumentDecoder.decode(input));
				return new Object[]{new int[]{handle.getId()}, handle.getName()};	
			}
			// A null argument array means a rollback of the whole transaction; otherwise slot 1
			// holds the savepoint name.
			case 8258:{
				Object[] args = (Object[])ArgumentDecoder.decode(input);
			    if(args == null){
			    	rollback();
			    	return null;
			    	}
			    rollbackToSavepoint((String)args[1]);
			    return null;
				}
			case 8259:
				releaseSavepointNamed((String)((Object[])ArgumentDecoder.decode(input))[1]);
				return null;
			case 8260:
				commit();
				return null;
			case 8261:{
			   Object[] args = (Object[])ArgumentDecoder.decode(input);
			   String sql = (String)args[0];
			   int params[] = (int[])args[1];
			   return prepareCall(sql, params[0], params[1], params[2]);
			}
			default:
				break;
			}
		} catch (NullPointerException ne) {
			if (isClosed())
				return SQLState.SQLException("Failed to use a closed connection object " + this, 32771);
			else
				return SQLState.SQLException("Failed to call connection function " + functionCode, ne, 393216);
		}
		return SQLState.SQLException("Inner Error for call connection function "+ functionCode, 393216);
	}

	/**
	 * ALTER TABLE is refused unless a subclass overrides this method.
	 */
	protected int alterTable(boolean ignore, QualifiedName qn, AlterSpec alter) throws SQLException  {
		throw SQLState.SQLException("ALTER TABLE doesn't been supported", 40960);
	}

	protected int dropRelation(boolean ignore, QualifiedName name) throws SQLException {
		return dropByFile(ignore, resolveTableFile(name), name);
	}

	/**
	 * A DECLARE TABLE definition is dropped first when the name has no schema. Otherwise
	 * AbstractTable.isSupported decides, and 0 is returned when it refuses. The table is opened
	 * for update and bound, its finishJournal result is returned, and it is always released.
	 */
	protected int dropByFile(boolean ignore, DatabaseFile tf, QualifiedName name) throws SQLException  {
		if(name.getSchema()==null && dropTableDefinition(name.getName()))
			return 1;
		if(!AbstractTable.isSupported(27, ignore, tf)){
			return 0;
		}
		AbstractTable table = null;
		int mode = 1;
		try{
			table = openTableForUpdate(tf, name, mode);	
			table.bind(mode, getConnectionInfo());
			return table.finishJournal(this, getConnectionInfo());
		} finally{
			if (table != null) {
				table.release(mode, -1);
				table = null;
			}	
		}
	}
	
	/**
	 * Table-level layouts search the root for the table file, with qualifyNames as the create
	 * flag; database-level layouts resolve the path with toBind set.
	 */
	protected DatabaseFile resolveTableFile(QualifiedName name) throws SQLException {
		if(usesTableLevel()){
			return findFileFor(this, getConnectionInfo().rootFile, name, getTableSuffixes(), qualifyNames);
		}else{
			return resolvePath(name, true);
		}
	}

	protected abstract AbstractTable openTableForUpdate(DatabaseFile tf, QualifiedName qn, int trace) throws  SQLException;
	
    /**
     * Created on demand from the database path; closeResources closes it and clears the field.
     */
    private EvalConfig metaDataSource;
	
	public EvalConfig getMetaDataSource(){
		if(metaDataSource == null){
		    metaDataSource = new EvalConfig(getDatabasePath(), getConnectionInfo());
		}
		return metaDataSource;
	}
	
	/**
	 * get the table 
	 */
	public Object getTableData(boolean create,  Object name, String sql) throws SQLException {
	    // Loads the table through resolveTableMeta, then clears the columns of the returned data
	    // node (XmlNode.NO_COLUMNS) before handing it out.
	    ResultTable meta = resolveTableMeta(create, name, sql);
		if(meta.getData() != null)
		    meta.getData().setColumns(XmlNode.NO_COLUMNS);
	    return meta.getData();
	}
	
	/**
	 * Accepts a table name (looked up, created when asked), a JSON value (wrapped if needed), a
	 * document node, a parsed document or a list. Anything else is rejected.
	 */
	private ResultTable resolveTableMeta(boolean create, Object tableName, String sql) throws SQLException {
		
		XmlNode buf;
		// A string name is looked up in the EvalConfig with the create flag and must have data. A
		// JSON value that is not already a JsonArray is wrapped in one, then placed in a new
		// XmlNode together with its columns.
		if(tableName instanceof String){
			QueryResult entry = getMetaDataSource().find(create, (String)tableName);  
			if(entry.getData() == null){
				throw SQLState.SQLException("Failed to find data for " + tableName, 212992); 
			}
			buf = entry.getData();
		}else if(tableName instanceof AbstractNode){ 
			AbstractNode value = (AbstractNode)tableName;
			buf = new XmlNode((QName2)null);
			if(!(value instanceof JsonArray)){
				value = new JsonArray(value);
			}
			buf.setColumns(value.getColumns());
			buf.setValue(value);
		}else if(tableName instanceof XmlNode){
			buf = (XmlNode)tableName;
		}else if(tableName instanceof QueryResult){
			buf = ((QueryResult)tableName).getData();
		}else if(tableName instanceof ObjectList){
			ObjectList ds = (ObjectList)tableName;
		    buf = new XmlNode(ds);
			buf.setColumns(ds.getColumns());
		}else
			throw SQLState.SQLException("Doesn't support get table from  " + tableName, 212992); 
			
	    // Every accepted source ends in TableSession.loadTable with the connection's shared parse
	    // options.
	    return TableSession.loadTable(null, buf, sql, this.getParseOptions(), getMetaDataSource(), false);
	}
	/**
	 * The readable flag is passed on as resolveTableMeta's create flag. The table lives in an
	 * in-memory file named by the SQL text and takes the connection's options and its lock and
	 * query timeouts.
	 */
	public DocumentTable getTableBase(boolean readable, Object tableName, String sql)throws SQLException {
		ResultTable meta = resolveTableMeta(readable, tableName, sql);
		if(meta.getData() == null){
			throw SQLState.SQLException("Failed to find data for " + sql, 212992); 
		}
		MemoryFile parent = MemoryFile.open(false, sql, null, this.getConnectionInfo());
		return new com.dorlafen.sql.json.JsonTable(sql, null, parent, meta, sql,
				this.getParseOptions(), this.getOptions(), 3, 4096,
				this.getConnectionInfo().lockTimeout, this.getConnectionInfo().timeout);
	}

	
	protected NamedTarget openCursorFor(AliasRef ref) throws SQLException {
		
		// Only function references open as cursors. An unlabeled reference takes the function type
		// name as its table name and is renamed to f_ followed by that name.
		Object cursor = ref.getValue();
		if(cursor instanceof FunctionNode){
			FunctionNode func = (FunctionNode)cursor;
			String table = ref.getLabel();
		    String name = FunctionNode.typeName(func.getType());
			if(table == null){
				table = name;
				ref.setName("f_" + name);
			}
			
			switch(func.getType()){
			case 257:				
			case 258:
			// Types 257, 258 and 260 bind the function to this connection and open a result as
			// driver type 22 with no session and no table. createDataTable then yields a
			// CachedTable and wrapCursor an IndexPruner, whose source is the function.
			case 260: {
				func.setTarget(this);
				ParameterExpr result = openResultFor(22, (ConnectionContext) null, (AbstractTable) null, (QualifiedName)ref, 3, 0, getConnectionInfo(),
						10, false);
				
				result.setSource(func);
				result.setOwner(result);
				return result;
			}
			// Type 259 evaluates directly to the target. Other types give a one-row, one-column
			// table named after the reference that holds the evaluated value.
			case 259:
				return (NamedTarget) func.evaluate(getConnectionInfo().flags, getConnectionInfo().charset);
			default:
				return new ValuesStatement(table, new ObjectArrayList(new String[]{table}),
						new ObjectArrayList(new Object[]{ func.evaluate(getConnectionInfo().flags, getConnectionInfo().charset)}),
						getConnectionInfo(), getConnectionInfo().charset);
			}
		}else
			throw SQLState.SQLException(new StringBuffer().append("Invalid cursor : ").append(cursor).append(".").toString(), 212992);
	}
	
	

	/*
	 * The row lists under the names DorlafenDatabaseMetaData calls them by.
	 */

	protected final ObjectArrayList getTableRows(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		return getTables(catalog, schemaPattern, tableNamePattern, types);
	}

	protected final ObjectArrayList getSchemaRows(String catalog, String schemaPattern)
			throws SQLException {
		return getSchemas(catalog, schemaPattern);
	}

	protected final ObjectArrayList getCatalogRows() throws SQLException {
		return getCatalogs();
	}

	protected final ObjectArrayList getTableTypeRows() throws SQLException {
		return getTableTypes();
	}

	protected final ObjectArrayList getTypeInfoRows() throws SQLException {
		return getTableTypesRows();
	}

	protected final ObjectArrayList getProcedureRows(String catalog, String schemaPattern,
			String namePattern) throws SQLException {
		return getProcedures(catalog, schemaPattern, namePattern);
	}

	protected final ObjectArrayList getProcedureColumnRows(String catalog,
			String schemaPattern, String namePattern, String columnNamePattern)
			throws SQLException {
		// Forwards to the four-argument getProcedureRows, which gives the form-62 procedure column
		// rows, not to the three-argument overload above.
		return getProcedureRows(catalog, schemaPattern, namePattern, columnNamePattern);
	}

	protected final ObjectArrayList getColumnPrivilegeRows(String catalog, String schema,
			String table, String columnNamePattern) throws SQLException {
		return getPrimaryKeys(catalog, schema, table, columnNamePattern);
	}

	protected final ObjectArrayList getPrimaryKeyRows(String catalog, String schema,
			String table) throws SQLException {
		return getUniqueIndexes(catalog, schema, table);
	}

	protected final ObjectArrayList getIndexInfoRows(String catalog, String schema,
			String table, boolean unique, boolean approximate) throws SQLException {
		return getIndexInfo(catalog, schema, table, unique, approximate);
	}

	protected final ObjectArrayList getBestRowIdentifierRows(String catalog,
			String schemaPattern, String tableNamePattern, int scope, boolean nullable)
			throws SQLException {
		return getBestRowIdentifier(catalog, schemaPattern, tableNamePattern, scope, nullable);
	}

	protected final ObjectArrayList getCrossReferenceRows(String primaryCatalog,
			String primarySchema, String primaryTable, String foreignCatalog,
			String foreignSchema, String foreignTable) throws SQLException {
		return getFunctionColumns(primaryCatalog, primarySchema, primaryTable, foreignCatalog,
				foreignSchema, foreignTable);
	}

	protected final ObjectArrayList getUdtRows(String catalog, String schemaPattern,
			String typeNamePattern, int[] types) throws SQLException {
		return getVersionColumns(catalog, schemaPattern, typeNamePattern, types);
	}

	/*
	 * Between the primary keys and the cross reference the row lists follow the order of
	 * DatabaseMetaData: version columns (never any), imported keys, exported keys; the table
	 * privileges are never any either.
	 */

	protected final ObjectArrayList getVersionColumnRows(String catalog, String schema,
			String table) throws SQLException {
		return getSuperTypes(catalog, schema, table);
	}

	protected final ObjectArrayList getImportedKeyRows(String catalog, String schemaPattern,
			String table) throws SQLException {
		return getSuperTables(catalog, schemaPattern, table);
	}

	protected final ObjectArrayList getExportedKeyRows(String catalog, String schemaPattern,
			String table) throws SQLException {
		return getAttributes(catalog, schemaPattern, table);
	}

	protected final ObjectArrayList getTablePrivilegeRows(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		return getProcedureColumns(catalog, schemaPattern, tableNamePattern);
	}

	/*
	 * The helpers under the names the Access connection (AccessDatabase) calls them by.
	 */

	protected DatabaseFile getDatabaseFile(String catalog, String schema) throws SQLException {
		return resolveDefaultFile(catalog, schema);
	}

	protected final static String normalizeTable(String quotedName) {
		return stripQuotes(quotedName);
	}

	protected static boolean matchesPattern(String name, String namePattern) {
		return nameMatches(name, namePattern);
	}

	protected void collectTables(ObjectArrayList files, ObjectArrayList cats, String catalog,
			String schemaPattern) throws SQLException {
		collectFiles(files, cats, catalog, schemaPattern);
	}

	/**
	 * The charset names and rows are read with (AccessDatabase calls it for TableRef.getName and
	 * the column projections).
	 */
	protected String getDefaultSchema() {
		return getCharset();
	}

	protected void releaseHandle(FileOperation m, int mode, int add) throws SQLException {
		applyStatus(m, mode, add);
	}

	protected DatabaseFile resolveDatabaseFile(boolean qualify, QualifiedName qn, boolean toBind)
			throws SQLException {
		return resolvePathInternal(qualify, qn, toBind);
	}

	protected DatabaseFile toFile(QualifiedName qn) throws SQLException {
		return resolveFile(qn);
	}

	protected void moveDataFile(int action, PageContext source, DatabaseFile tf)
			throws SQLException {
		writeToDirectory(action, source, tf);
	}

	protected final void createDatabase(DatabaseFile tf, InputStream in, Session bean)
			throws SQLException {
		createDatabaseFile(tf, in, bean);
	}

	protected ParameterExpr openRowSet(ConnectionContext session, AbstractTable table,
			QualifiedName name, int mode, int fetchSize, boolean forUpdate) throws SQLException {
		return openResult(session, table, name, mode, fetchSize, forUpdate);
	}

	// The query compiler's names for members above (same shapes).

	/** chooseSource: the table source for a name, as the query compiler keeps it. */
	protected ExecutableStatement openTable(int traceId, QualifiedName name, int limit,
			int fetchSize, boolean forUpdate) throws SQLException {
		// Unlike getUpdatableTable, nothing is checked or closed here; a source that is not an
		// ExecutableStatement fails the cast with ClassCastException.
		return (ExecutableStatement) chooseSource(traceId, name, limit, fetchSize, forUpdate);
	}

	protected void openCatalog(QualifiedName qn) throws SQLException {
		qualifyForCatalog(qn);
	}

	protected void openCatalogChecked(QualifiedName qn) throws SQLException {
		qualifyWithDefault(qn);
	}

	protected DatabaseFile getTableMeta(QualifiedName qn) throws SQLException {
		return resolveFile(qn);
	}

	protected DatabaseFile loadTableMeta(boolean qualify, QualifiedName qn, boolean toBind)
			throws SQLException {
		return resolvePathInternal(qualify, qn, toBind);
	}

	/** getVariableValue for a name given as a ColumnSource or as its text. */
	protected Object getVariable(Object name) throws SQLException {
		// A name that is not a ColumnSource is wrapped with the ColumnSource constructor that
		// takes an Object.
		return getVariableValue(name instanceof ColumnSource ? (ColumnSource) name
				: new ColumnSource(name));
	}

	protected void assignVariable(ColumnSource name, Object value, int driver, String option)
			throws SQLException {
		setVariableValue(name, value, driver, option);
	}

	protected int loadStream(boolean ignore, QualifiedName name, InputStream in)
			throws SQLException {
		return importTable(ignore, name, in);
	}

	/** CLONE/COPY DATABASE (9, 10) from one database file to another. */
	protected void cloneTableColumns(int action, DatabaseFile from, DatabaseFile to)
			throws SQLException {
		performFileAction(action, from, to);
	}

	/** The SQL of the view a name stands for, or null. */
	protected String resolveCatalogName(QualifiedName qn) throws SQLException {
		return getViewSql(qn);
	}

	protected String getConnectionName() {
		return getUrl();
	}

	/**
	 * The transaction context the query compiler binds the lock functions (78, 95, 97, 132, 134)
	 * to: the owner of the locks they take.
	 */
	protected ConnectionContext getDefaultContext() {
		return session;
	}

	/**
	 * What the query compiler binds functions 238 and 259 to (processSpecialFunction). No
	 * function name maps to 238 or 259. The connection itself, as function 186 is bound to it.
	 */
	protected Object getDefaultTarget() {
		return this;
	}

	// TableDdlExecutor's names (the JSON/XML connections) for members above.

	/** getOptions: how results are exported, as the JSON tables take it (JsonTableFactory). */
	public ExportFormat getExportFormat() {
		return getOptions();
	}

	/** openFileOperation: the database file a table of the path lives in, opened. */
	protected FileOperation openSession(DatabaseFile tf, int mode) throws SQLException {
		return openFileOperation(tf, mode);
	}

	/** releaseHandle: gives an opened database file back (null is allowed). */
	protected void closeSession(FileOperation m, int mode, int add) throws SQLException {
		releaseHandle(m, mode, add);
	}

	/** openTableForUpdate: the table of a name in its database file. */
	protected AbstractTable getTableStore(DatabaseFile tf, QualifiedName qn, int trace)
			throws SQLException {
		return openTableForUpdate(tf, qn, trace);
	}

	/** openResult: a result over an opened table. */
	protected ParameterExpr openStoreScan(ConnectionContext session, AbstractTable table,
			QualifiedName name, int mode, int fetchSize, boolean forUpdate) throws SQLException {
		return openResult(session, table, name, mode, fetchSize, forUpdate);
	}

	/** resolvePath: the database file of a table name (toBind: it must be a file). */
	protected FileNode getFileNode(QualifiedName qn, boolean toBind) throws SQLException {
		// The cast requires the file resolvePath returns to be a FileNode.
		return (FileNode) resolvePath(qn, toBind);
	}

	/** createTable: CREATE TABLE with its column definitions and grouped constraints. */
	protected int insertRows(boolean ignore, QualifiedName name, ObjectArrayList fields,
			ObjectArrayList[] extras) throws SQLException {
		return createTable(ignore, name, fields, extras);
	}

	/** createTableDefinition: DECLARE TABLE, a table kept in memory by this connection. */
	protected int updateRows(boolean ignore, QualifiedName name, ObjectArrayList fields,
			ObjectArrayList[] extras) throws SQLException {
		return createTableDefinition(ignore, name, fields, extras);
	}
}
