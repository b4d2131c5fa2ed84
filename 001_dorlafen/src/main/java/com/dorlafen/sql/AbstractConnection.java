/*
 * Implements the shared part of a JDBC Connection for a file-based SQL driver. Transaction state
 * and control go to the Transaction held in session. SQL text is parsed by one parser per
 * connection, kept as PreparedQuery objects in a timed cache, and run by executeSingle according
 * to the statement type. Table names become FileHandle objects under options.rootFile through a
 * bounded handle cache, and subclasses open them with one of two abstract openTable overloads.
 * Metadata calls build Object[] rows by walking catalogs and table files, then order them with
 * sortRows. Views are kept per catalog in a ViewState backed by a line-per-statement text file,
 * and callFunction maps numeric codes and arguments read from a SerialBuffer onto the same public
 * methods.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.EventHandler;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.d.LikeMatcher;
import com.dorlafen.storage.CancelState;
import com.dorlafen.storage.DataChannel;
import com.dorlafen.storage.DriverOptions;
import com.dorlafen.storage.FileAccess;
import com.dorlafen.storage.FileHandle;
import com.dorlafen.storage.MemoryFileHandle;
import com.dorlafen.storage.RemoteFileHandle;
import com.dorlafen.storage.VirtualFileHandle;
import com.dorlafen.g.Function;
import com.dorlafen.g.Parameter;
import com.dorlafen.g.PropertyAccess;
import com.dorlafen.g.Values;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.CharSequences;
import com.dorlafen.global.CharsetCodec;
import com.dorlafen.global.Constants;
import com.dorlafen.global.DriverInfo;
import com.dorlafen.global.EscapeDecoder;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.StructValue;
import com.dorlafen.global.SystemTime;
import com.dorlafen.global.TableChange;
import com.dorlafen.global.TaskScheduler;
import com.dorlafen.global.VariableName;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ConnectionBase;
import com.dorlafen.sql.common.ListResultSet;
import com.dorlafen.sql.common.ResultSetImpl;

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
import java.util.Properties;
import java.util.Vector;

/**
 * Subclasses supply table opening, DDL and type information; this class holds the per-connection
 * caches and the JDBC entry points. Most state-changing JDBC calls synchronize on the connection
 * itself, the warning chain on warningLock, and each cache on its own object.
 */
public abstract class AbstractConnection extends ConnectionBase implements Connection
{

	/**
	 * Static, so one set of counters is shared by every connection in the JVM, with one slot per
	 * DriverInfo.productNames entry. executeSingle indexes it by options.dialect and bumps it only
	 * when the evaluation option is set. It compares the result with 498, 490 or 499 depending on
	 * the statement type, and nothing in this class lowers the counts.
	 */
	private static int[] recursionCounts = new int[DriverInfo.productNames.length];

	/**
	 * Compared case-insensitively with the schema part of a name in openTable; only the table name
	 * "SQL" in this schema is routed to ParserTable.
	 */
	private static final String infoParserSchema = "INFORMATION_PARSER";
	/**
	 * A name whose schema equals this, ignoring case, is first offered to
	 * InformationSchemaTable.open. A null result falls back to the normal file lookup.
	 */
	private static final String infoSchemaName = "INFORMATION_SCHEMA";

	/**
	 * Created in the constructor and set to null by finalize. It carries autoCommit, isolation,
	 * readOnly and holdability, which the JDBC getters and setters read and write directly.
	 */
	protected Transaction session;

	/**
	 * Filled from the Properties passed to the constructor. The same map object is handed to the
	 * CSV and XML exporters for SELECT INTO OUTFILE.
	 */
	private PropertyMap connectionProperties = new PropertyMap();

	// a cached sql parser
	private SqlParser sqlParser;

	// The metadata object for this connection.
	private transient DatabaseMetaData metaData = null;

	// The first warning in the chain of warnings for this connection.
	private SQLWarning warnings = null;
	/**
	 * addWarning, getWarnings and clearWarnings synchronize on this object rather than on the
	 * connection. clearWarnings can thus run from commit and close while they already hold other
	 * monitors.
	 */
	private Object warningLock = new Object();

	// The type map returned by getTypeMap().
	private Map typeMap = null;

	// Timer used for timing out queries.
	private transient TaskScheduler timer = null;

	// Prepared query cache
	private BaseCache resultCache = new BaseCache();

	// View Cache
	private BaseCache viewCache = new BaseCache(16, true);
	/**
	 * Extension given to findChildWithExtension or getChildWithExtension in getViewState when
	 * locating the file that stores view definitions.
	 */
	private static final String viewFileSuffix = "vws";
	/**
	 * When the root is a directory, the views file is this name plus viewFileSuffix inside that
	 * directory. When the root is a file, the file's base name is used instead.
	 */
	private static final String hdbviewDirName = "hdbview";

	// Table File Handle Cache
	private BaseCache tableHandleCache = new BaseCache();

	protected static final int defaultFlag = 1;

	/**
	 * Seven column headings, in the order given here.
	 */
	public static String[] connectionInfoColumns =
	{ "Conn URL", "Status", "Conn Time", "Conn ID", "Thread ID", "HOST", "PORT" };

	/**
	 * The options field comes from ConnectionBase. This cast is how the class reaches the
	 * DriverOptions fields, such as cacheTimeout, rootFile and dialect.
	 */
	protected DriverOptions getOptions()
	{
		return ((DriverOptions) options);
	}

	/**
	 * finalize sets options to null, so the NullPointerException catch makes toString return an
	 * empty string for a finalized connection instead of failing.
	 */
	public String toString()
	{
		try
		{
			return (options.url);
		}
		catch (NullPointerException npe)
		{
			return "";
		}
	}

	// Groups the open connection states by the database they belong to.
	public void groupStatesByDatabase(Vector groups)
	{
		// Holding the connectionStates monitor keeps the vector stable during the scan. A null
		// slot, or a state whose getDatabase throws, is skipped. Groups are matched by identity of
		// the SharedDatabase, and an unmatched database gets a new group appended to the caller's
		// vector, so existing groups in the vector are reused.
		synchronized (connectionStates)
		{
			for (int i = 0; i < connectionStates.size(); i++)
			{
				ConnectionState state = (ConnectionState) connectionStates.elementAt(i);
				if (state == null)
					continue;
				SharedDatabase database;
				try
				{
					database = state.getDatabase();
				}
				catch (SQLException e)
				{
					continue;
				}
				DatabaseGroup group = null;
				// Linear search over all groups without a break. If the caller passed duplicate
				// groups for one database, the last one wins.
				for (int j = 0; j < groups.size(); j++)
				{
					DatabaseGroup candidate = (DatabaseGroup) groups.elementAt(j);
					if (database == candidate.database)
						group = candidate;
				}
				if (group == null)
				{
					group = new DatabaseGroup(database);
					groups.addElement(group);
				}
				group.states.addElement(state);
			}
		}
	}

	/**
	 * Opens through openTable and only accepts an UpdatableTable. A read-only plan is released
	 * with the cacheTimeout before error 147456 is thrown, so the caller never has to release it.
	 */
	public UpdatableTable prepareUpdatableTable(int lockMode,
			QualifiedName name, int forWhat, int columns, boolean skipTrigger)
			throws SQLException
	{
		QueryPlan plan = openTable(lockMode, name, forWhat, columns, skipTrigger);
		if (plan instanceof UpdatableTable)
		{
			return (UpdatableTable) plan;
		}
		else
		{
			// Releasing before the throw matters: the caller gets no reference to the plan, so it
			// could not release it afterwards.
			SqlExecutor.releasePlan(plan, getOptions().cacheTimeout);
			throw SQLState.SQLException("Got an readonly table but wish to get an updatable table " + name.getName(), 147456);
		}
	}

	protected QueryPlan openTable(int lockMode, QualifiedName name,
			int forWhat, int columns, boolean skipTrigger) throws SQLException
	{
		// With a max-rows limit in force, the requested column count is replaced by 1 before any
		// table is opened.
		if (getMaxRowsLimit() != null)
		{
			columns = 1;
		}
		// Special schemas are checked before the handle cache, so information-schema and parser
		// tables never create file handles.
		if (infoSchemaName.equalsIgnoreCase(name.getSchema()))
		{
			// info schema table
			InformationSchemaTable table = InformationSchemaTable.open(this, name);
			if (table != null)
				return table;
		}

		if (infoParserSchema.equalsIgnoreCase(name.getSchema())
				&& "SQL".equalsIgnoreCase(name.getName()))
		{
			// parser table
			return new ParserTable(this, name.getName(), getOptions());
		}

		// The handle comes from getCachedTableHandle. The key used there adds the connection
		// catalog when the name has no separator.
		FileHandle tableFile = getCachedTableHandle(name);

		ConnectionState connState = null;
		QueryPlan qp = null;

		// There are three paths. With TRANSACTION_NONE and a negative cacheTimeout, the table is
		// opened straight through the session and never enlisted. With no ConnectionState for this
		// name and file, it is opened through the session and may be enlisted. Otherwise the
		// existing shared state is reused by qualified name.
		if (session.isolation == Connection.TRANSACTION_NONE && getOptions().cacheTimeout < 0)
		{
			// not use transaction
			qp = openTable(session, tableFile, name, forWhat, columns,
					skipTrigger);
			if (qp instanceof UpdatableTable)
			{
				// Event 300 is fired with the cursor of each updatable table opened through the
				// session, on both of the first two paths.
				fireEvent(300, ((UpdatableTable) qp).cursor);
			}
		}
		else if ((connState = session.findState(name, tableFile)) == null)
		{
			qp = openTable(session, tableFile, name, forWhat, columns,
					skipTrigger);
			if (qp instanceof UpdatableTable)
			{
				UpdatableTable table2 = (UpdatableTable) qp;
				fireEvent(300, table2.cursor);
				if (!session.autoCommit)
				{
					// Enlistment happens only outside autoCommit. Lock modes 62, 64, 65 and 66
					// always enlist; 63 enlists only when cacheTimeout is zero or more. Every
					// other mode returns the table unenlisted, so a lockMode 63 open with
					// cacheTimeout -1 is never enlisted.
					switch (lockMode)
					{
					case 62:
					case 64:
					case 65:
					case 66:
						break;
					case 63:
						if (getOptions().cacheTimeout < 0)
							return qp;
						break;
					default:
						return qp;
					}
					// The cursor starts its own transaction before the session records it, so it
					// is inside a transaction by the time the session tracks it.
					table2.cursor.beginTransaction();
					session.enlist(table2.cursor);
				}
			}
		}
		else
		{
			// Now using transaction
			qp = openTable(connState, name.getQualifiedName(), forWhat, columns, skipTrigger);
		}
		return qp;
	}

	// Creates a row cursor matching the isolation level of the transaction.
	public static RowCursor createRowCursor(
			Transaction calledBy, String tableFile,
			QualifiedName name2, int forWhat, DriverOptions options2)
	{
		// A null transaction is treated as isolation 0. Isolation 2 (READ_COMMITTED in
		// java.sql.Connection) selects the read-committed subclass; 4 and 8 (REPEATABLE_READ and
		// SERIALIZABLE) share the repeatable-read subclass. Values 0, 1 and anything else get the
		// base RowCursor.
		switch (calledBy == null ? 0 : calledBy.isolation)
		{
		case 2:
			return new ReadCommittedRowCursor(calledBy, tableFile,
					name2, forWhat, options2);
		case 4:
		case 8:
			return new RepeatableReadRowCursor(calledBy, tableFile,
					name2, forWhat, options2);
		default:
			return new RowCursor(calledBy,
					tableFile, name2, forWhat, options2);
		}
	}

	// Creates a cached result set matching the isolation level of the transaction.
	public static CachedResultSet createCachedResultSet(
			Transaction calledBy, String tableFile,
			QualifiedName name2, int forWhat, DriverOptions options2)
	{
		// Same isolation mapping as createRowCursor, applied to the cached result set classes.
		switch (calledBy == null ? 0 : calledBy.isolation)
		{
		case 2:
			return new ReadCommittedCachedResultSet(calledBy, tableFile,
					name2, forWhat, options2);
		case 4:
		case 8:
			return new RepeatableReadCachedResultSet(calledBy, tableFile,
					name2, forWhat, options2);
		default:
			return new CachedResultSet(calledBy, tableFile,
					name2, forWhat, options2);
		}
	}

	// Creates a base cursor matching the isolation level of the transaction.
	public static BaseCursor createBaseCursor(
			Transaction calledBy, String tableFile,
			QualifiedName name2, int forWhat, DriverOptions options2)
	{
		// Same isolation mapping again, for the base cursor classes.
		switch (calledBy == null ? 0 : calledBy.isolation)
		{
		case 2:
			return new ReadCommittedBaseCursor(calledBy, tableFile,
					name2, forWhat, options2);
		case 4:
		case 8:
			return new RepeatableReadBaseCursor(calledBy, tableFile,
					name2, forWhat, options2);
		default:
			return new BaseCursor(calledBy,
					tableFile, name2, forWhat, options2);
		}
	}

	/**
	 * open table or file with a transaction
	 */
	protected abstract QueryPlan openTable(
			Transaction calledBy, FileHandle tableFile,
			QualifiedName name, int forWhat, int columns, boolean skipTrigger) throws SQLException;

	/**
	 * open a shared table with a connection state
	 */
	protected abstract UpdatableTable openTable(
			ConnectionState connState, String tablename, int forWhat, int columns, boolean skipTrigger) throws SQLException;

	/**
	 * The variable is stored in the session first, then the hook runs, so an override of
	 * onVariableChanged already sees the new entry.
	 */
	protected void addEntry(Variable entry) throws SQLException
	{
		session.addVariable(entry);
		onVariableChanged(entry);
	}

	protected Variable getCacheEntry(VariableName variable)
	{
		return session.getVariable(variable);
	}

	/**
	 * A no-op here. It is called after addEntry and after every successful setColumnValue,
	 * including the nested-property path.
	 */
	protected void onVariableChanged(Variable vi) throws SQLException
	{}

	/**
	 * An exact match returns the Variable object itself, while a dotted path returns the nested
	 * value, so callers get either type. For "p.x", with no entry named "p.x", entry "p" is read.
	 * If its value is a StructValue, part "x" is fetched with Values.invoke(1101, ...) and
	 * returned at the last part. If any step is not a StructValue, the result is null.
	 */
	protected Object getColumnValue(VariableName name)
			throws SQLException
	{
		Variable vi = getCacheEntry(name);
		if (vi == null && name.partCount() > 1)
		{
			vi = getCacheEntry(new VariableName(name.part(0)));
			if (vi != null)
			{
				Object value = vi.getValue(getOptions().valueContext, options.charset);
				if (value instanceof StructValue)
				{
					// The loop stops early when an intermediate value is no longer a StructValue;
					// control then falls to the null return below.
					for (int i = 1; i < name.partCount()
							&& value instanceof StructValue; i++)
					{
						value = Values.invoke(1101,
								(StructValue) value, name.part(i),
								getOptions().valueContext, options.charset);
						if (i == name.partCount() - 1)
							return value;
					}
				}
				// Reached when the head variable exists but the full path cannot be followed. A
				// missing head variable instead returns the null vi below.
				return null;
			}
		}
		return vi;
	}

	/**
	 * An exact match merges the new value into the raw value with Values.combine, passing
	 * rowCounter and query. A dotted name with no exact entry writes into the head variable's
	 * StructValue instead. Every other miss raises error 213250.
	 */
	protected void setColumnValue(VariableName name, Object value, int rowCounter,
			String query) throws SQLException
	{
		Variable vi = getCacheEntry(name);
		if (vi == null)
		{
			if (name.partCount() > 1)
			{
				Variable parent = getCacheEntry(new VariableName(name.part(0)));
				if (parent != null)
				{
					Object vd = parent.getValue(getOptions().valueContext, options.charset);
					if (vd instanceof StructValue)
					{
						// Path parts after the head. For "p.x.y" this gives subVars {"x", "y"},
						// which setPath walks from index 0.
						String[] subVars = new String[name.partCount() - 1];
						for (int i = 1; i < name.partCount(); i++)
							subVars[i - 1] = name.part(i);
						Object changed = PropertyAccess.setPath(vd, value, subVars, 0, true, getOptions().valueContext, options.charset);
						if (changed == Constants.FAILED)
							throw SQLState.SQLException("Can't set property for "
									+ " variable: " + parent + " in connection "
									+ getConnectionId(), 213250);
						// The parent's raw value is replaced only when setPath returns something
						// other than the assigned value itself. The change hook runs either way.
						if (changed != value)
							parent.setRawValue(changed);
						onVariableChanged(parent);
						return;
					}
				}
			}
			// Reached for a single-part name with no entry, for a missing head variable, or for a
			// head whose value is not a StructValue.
			throw SQLState.SQLException("Can't find variable: " + name
					+ " in connection " + getConnectionId(), 213250);
		}
		vi.setRawValue(Values.combine(vi.getRawValue(), value, rowCounter, query));
		onVariableChanged(vi);
	}

	/**
	 * Returns the live map filled by the constructor, not a copy.
	 */
	public PropertyMap getConnectionProperties()
	{
		return connectionProperties;
	}

	// *** Constructor ** //

	protected AbstractConnection(DriverOptions options, Properties info,
			EventHandler eventListener) throws SQLException
	{
		// The base class stores options, info and the listener before any field set up here is
		// touched.
		super(options, info, eventListener);

		session = new Transaction(this);
		// special for http db file system
		// use big buffer size to decrease request times
		if (options.remote && options.blockSize == 4096)
		{
			// Only remote roots with the 4096 block size are adjusted, and values are only raised.
			// bufferSize 100000 becomes 300000, while 500000 stays as it is; cacheTimeout is
			// raised to at least 30000 the same way.
			if (options.bufferSize < 300 * 1000)
				options.bufferSize = 300 * 1000;
			if (options.cacheTimeout < 30 * 1000)
				options.cacheTimeout = 30 * 1000;
		}
		// One parser per connection. parseStatement serialises all use of it on the parser object.
		sqlParser = new SqlParser(this);
		// Dialect 10 sets the parser's aliasMode to 5; other dialects keep the parser's own
		// setting.
		if (options.dialect == 10)
			sqlParser.config.aliasMode = 5;

		// initialize connection variable
		if (info != null)
		{
			// A null info leaves the property map empty.
			connectionProperties.putAll(info);
		}
	}

	public void validateSession() throws SQLException
	{
		if (getOptions().rootFile instanceof RemoteFileHandle)
		{
			RemoteFileHandle ddf = (RemoteFileHandle) getOptions().rootFile;
			if (ddf.exists())
			{

			}
		}
		super.validateSession();
	}

	// ****************************//
	// // java.sql.Connection Interface //
	// ****************************//
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		// Defaults are forward-only and read-only. Holdability is taken from the session in the
		// three-argument overload.
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	public CallableStatement prepareCall(String sql, int type, int concurrency)
			throws SQLException
	{
		return prepareCall(sql, type, concurrency, session.holdability);
	}

	public CallableStatement prepareCall(String sql, int type, int concurrency,
			int holdability) throws SQLException
	{
		// Registration lets commit notify the statement and lets close and closeQuietly close it.
		checkOpen();
		CallableStatementImpl cs = new CallableStatementImpl(this, sql, type,
				concurrency, holdability);
		registerStatement(cs);

		return cs;
	}

	/**
	 * No translation is done; the SQL is returned unchanged.
	 */
	public String nativeSQL(String sql) throws SQLException
	{
		return sql;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// commit() is called while this monitor is held. That is allowed because Java monitors are
		// reentrant, and commit synchronizes on the same object.
		synchronized (this)
		{
			checkOpen();
			// See if anything really changed.
			if (session.autoCommit == autoCommit)
				return;

			// Commit any outstanding transactions.
			commit();

			// Assign the new autoCommit value.
			session.autoCommit = autoCommit;

			// See if we need to reset the transaction mode.
			if (!autoCommit)
			{
				// setIsolationLevelInternal forces autoCommit back on for TRANSACTION_NONE.
				// Switching autoCommit off therefore also moves the isolation to READ_UNCOMMITTED,
				// or the change would not hold.
				if (session.isolation == Connection.TRANSACTION_NONE)
					setIsolationLevelInternal(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
		}
	}

	public boolean getAutoCommit() throws SQLException
	{
		synchronized (this)
		{
			checkOpen();
			return (session.autoCommit);
		}
	}

	/**
	 * The session commit runs under the connection monitor. Registered statements are then told
	 * under the statements monitor, newest first. A failure does not stop the loop: each new
	 * statement exception gets the previous one chained behind it, so the thrown exception is the
	 * last failure and its chain leads back to the session's.
	 */
	public void commit() throws SQLException
	{
		SQLException topSQLException = null;
		synchronized (this)
		{
			checkOpen();

			try
			{
				session.commit();
			}
			catch (SQLException se)
			{
				topSQLException = se;
			}
		}
		// Notify the statements registered with this connection of the commit.
		synchronized (statements)
		{
			for (int i = statements.size() - 1; i >= 0; i--)
			{
				StatementImpl stmt = null;
				// Remote connections keep strong references in the statements list; local ones
				// keep WeakReference entries whose referent may already be gone, and a cleared
				// entry is skipped.
				if (options.remote)
					stmt = (StatementImpl) statements.get(i);
				else
				{
					stmt = (StatementImpl) ((WeakReference) statements.get(i))
							.get();
				}

				if (stmt != null)
				{
					try
					{
						stmt.onCommit();
					}
					catch (SQLException se)
					{
						se.setNextException(topSQLException);
						topSQLException = se;
					}
				}
			}

			// Warnings are cleared even when the commit or a statement failed. The exceptions are
			// thrown only after this.
			clearWarnings();
		}

		// Notify the client application of any SQL exceptions that
		// were returned from the statements.
		if (topSQLException != null)
			throw topSQLException;
	}

	/**
	 * Unlike commit, statements are not notified and warnings are kept.
	 */
	public void rollback() throws SQLException
	{
		SQLException topSQLException = null;
		synchronized (this)
		{
			// Check for a closed connection.
			checkOpen();

			// Rollback the transaction if needed.
			try
			{
				session.rollback();
			}
			catch (SQLException sqlse)
			{
				topSQLException = sqlse;
			}
		}
		// Notify the client application of any SQL errors that
		// were encountered while rolling back the transaction.
		if (topSQLException != null)
			throw topSQLException;
	}

	// Rolls back to the named savepoint, or the whole transaction for a null name.
	protected void setSavepointName(String savepoint) throws SQLException
	{
		// A null name means a full rollback and is checked before the empty-name error 270337. An
		// empty string is rejected, not treated as null.
		if (savepoint == null)
		{
			rollback();
			return;
		}
		else if (savepoint.length() == 0)
		{
			throw SQLState.SQLException("savepoint name is null", 270337);
		}
		SQLException topSQLException = null;
		synchronized (this)
		{
			// Check for a closed connection.
			checkOpen();

			// Savepoint operations need autoCommit off. The same check, with error 139299, guards
			// every savepoint method in this class.
			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit", 139299);

			// Rollback to the savepoint.
			try
			{
				session.rollbackTo(savepoint);
			}
			catch (SQLException sqlse)
			{
				topSQLException = sqlse;
			}
		}
		if (topSQLException != null)
			throw topSQLException;
	}

	/**
	 * Unlike setSavepointName, a null name is rejected here too, because releasing without a name
	 * has no fallback.
	 */
	protected void releaseSavepointName(String savepoint) throws SQLException
	{
		if (savepoint == null || savepoint.length() == 0)
			throw SQLState.SQLException("savepoint name is null", 270337);

		SQLException topSQLException = null;
		synchronized (this)
		{
			// Check for a closed connection.
			checkOpen();

			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit", 139299);

			// Release the savepoint.
			try
			{
				session.releaseSavepoint(savepoint);
			}
			catch (SQLException sqlse)
			{
				topSQLException = sqlse;
			}
		}
		if (topSQLException != null)
			throw topSQLException;
	}

	/**
	 * A null name asks the session for an unnamed savepoint; the session supplies the id and name
	 * in the returned SavepointInfo.
	 */
	protected SavepointInfo createSavepointUnnamed() throws SQLException
	{
		synchronized (this)
		{
			checkOpen();

			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit", 139299);

			return session.setSavepoint(null);
		}
	}

	protected SavepointInfo createSavepointNamed(String savepoint)
			throws SQLException
	{
		if (savepoint == null || savepoint.length() == 0)
			throw SQLState.SQLException("savepoint name is null", 270337);

		synchronized (this)
		{
			checkOpen();

			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit", 139299);
			return session.setSavepoint(savepoint);
		}
	}

	/**
	 * closed is checked without the lock for a fast exit, then again under it, so only one thread
	 * runs the shutdown. Setting it first makes any re-entrant close, such as from finalize,
	 * return at once.
	 */
	public void close() throws SQLException
	{
		if (closed)
			return;
		synchronized (this)
		{
			if (closed)
				return;
			closed = true;
			// Cached prepared queries are released before the rollback and the statement closing.
			releaseCachedStatements();
			Statement stmt = null;
			SQLException topSQLException = null;
			try
			{
				// Open work is rolled back, never committed, and the session is released in the
				// finally even if the rollback throws.
				session.rollback();
			}
			catch (SQLException sqe)
			{
				topSQLException = sqe;
			}
			finally
			{
				session.release();
			}
			try
			{
				synchronized (statements)
				{
					// The index is recomputed from the current size after each step. The loop
					// therefore ends only when the list is empty, whatever stmt.close does to the
					// list.
					for (int i = statements.size() - 1; i >= 0; i = statements
							.size() - 1)
					{
						if (options.remote)
							stmt = (Statement) statements.get(i);
						else
							stmt = (Statement) ((WeakReference) statements
									.get(i)).get();
						// do this no matter WeakReference is null or not
						statements.remove(i);
						if (stmt != null)
						{
							try
							{
								stmt.close();
							}
							catch (SQLException ex)
							{
								ex.setNextException(topSQLException);
								topSQLException = ex;
							}
						}
					}
				}
			}
			finally
			{
				// This cleanup and the event run whether or not a statement failed. Event 201 is
				// fired only when a listener exists, and the collected exception is thrown last.
				// The connection stays marked closed even when this throws.
				clearWarnings();
				metaData = null;
				if (eventListener != null)
					fireEvent(201, this);
				// do this no matter exception is null or not
				if (topSQLException != null)
					throw topSQLException;
			}
		}
	}

	/**
	 * close errors are dropped. The fields are then nulled, so later calls on this object fail
	 * with NullPointerException, which toString and callFunction catch.
	 */
	protected void finalize()
	{
		try
		{
			close();
		}
		catch (SQLException ex)
		{}
		// release all objects on memory
		statements = null;
		options = null;
		session = null;
	}

	public boolean isClosed()
	{
		return closed;
	}

	/**
	 * The metadata object is created on first use and kept until close resets it to null.
	 */
	public DatabaseMetaData getMetaData() throws SQLException
	{
		checkOpen();

		// Create a metadata object if necessary.
		if (metaData == null)
			metaData = new DatabaseMetaDataImpl(this,
					options.charset);

		return (metaData);
	}

	/**
	 * Only the session flag changes here. SELECT INTO OUTFILE in executeSingle checks it through
	 * isReadOnly.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		synchronized (this)
		{
			checkOpen();
			session.readOnly = readOnly;
		}
	}

	public boolean isReadOnly() throws SQLException
	{
		synchronized (this)
		{
			checkOpen();
			return (session.readOnly);
		}
	}


	public void setCatalog(String catalog) throws SQLException
	{
		checkOpen();
		// normalizeCatalogName strips quotes and maps default catalog names to "_CURRENT_".
		// buildTableKey later prefixes this catalog to names that have no separator.
		getOptions().catalog = normalizeCatalogName(catalog);
	}

	public String getCatalog() throws SQLException
	{
		checkOpen();
		return (getOptions().catalog);
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		synchronized (this)
		{
			checkOpen();
			// Commit any outstanding transactions.
			commit();
			// Outstanding work is committed before the level is validated, so even a rejected
			// level commits the open transaction.
			if (!(level == Connection.TRANSACTION_READ_UNCOMMITTED
					|| level == Connection.TRANSACTION_READ_COMMITTED
					|| level == Connection.TRANSACTION_REPEATABLE_READ
					|| level == Connection.TRANSACTION_SERIALIZABLE || level == Connection.TRANSACTION_NONE))
				throw SQLState.SQLException(
						"Connection.setTransactionIsolation(int level) only accept "
								+ "Connection.TRANSACTION_READ_UNCOMMITTED, "
								+ "Connection.TRANSACTION_READ_COMMITTED, "
								+ "Connection.TRANSACTION_REPEATABLE_READ, "
								+ "Connection.TRANSACTION_SERIALIZABLE" + ", or "
								+ "Connection.TRANSACTION_NONE"
								, 139299);

			// Assign the new isolation mode.
			setIsolationLevelInternal(level);
		}
	}

	/**
	 * The session commits only when the level actually changes. TRANSACTION_NONE always turns
	 * autoCommit on, even when the level was already NONE.
	 */
	protected void setIsolationLevelInternal(int level) throws SQLException
	{
		if (session.isolation != level)
		{
			session.commit();
			session.isolation = level;
		}

		if (level == Connection.TRANSACTION_NONE)
			session.autoCommit = true;
	}

	public int getTransactionIsolation() throws SQLException
	{
		synchronized (this)
		{
			checkOpen();
			return (session.isolation);
		}
	}

	public void addWarning(SQLWarning warning)
	{
		// Attach the warning to the end of the warning chain.
		synchronized (warningLock)
		{
			// setNextWarning adds to the end of the existing chain, so warnings come back in the
			// order they were added.
			if (this.warnings == null)
				this.warnings = warning;
			else
				this.warnings.setNextWarning(warning);
		}
	}

	public SQLWarning getWarnings() throws SQLException
	{
		checkOpen();
		synchronized (warningLock)
		{
			return (warnings);
		}
	}

	public void clearWarnings() throws SQLException
	{
		// No checkOpen here, so close and closeQuietly can call it on a connection already marked
		// closed.
		synchronized (warningLock)
		{
			warnings = null;
		}
	}

	// ----------------------- Metadata Operations ------------------------ //

	protected int getDefaultSize()
	{
		// The row of DriverInfo.dataSizes is picked by getVersionIndex. Column 0 gives the size
		// and column 1 the scale.
		return DriverInfo.dataSizes[getVersionIndex()][0];
	}

	protected int getDefaultScale()
	{
		return DriverInfo.dataSizes[getVersionIndex()][1];
	}

	/**
	 * Reads the same table cells as getDefaultSize and getDefaultScale.
	 */
	protected int getDefaultSizeAlt()
	{
		return DriverInfo.dataSizes[getVersionIndex()][0];
	}

	protected int getDefaultScaleAlt()
	{
		return DriverInfo.dataSizes[getVersionIndex()][1];
	}

	/**
	 * Positive dialects are shifted down by one and 0 stays 0. Dialect 10 gives index 9, while
	 * dialects 1 and 0 both give index 0.
	 */
	protected int getVersionIndex()
	{
		int index = options.dialect;
		if (index > 0)
			index--;
		return index;
	}

	/**
	 * Uses entries 0 and 3 of the productNames row chosen by getVersionIndex.
	 */
	protected String getDriverVersionString()
	{
		int index = getVersionIndex();
		return "Acme " + DriverInfo.productNames[index][0] + " JDBC Driver -- "
				+ "A Type 4 JDBC" + "3.0" + " "
				+ "driver for " + DriverInfo.productNames[index][3];
	}

	protected abstract String getDatabaseProductName();

	/**
	 * Returns table-style rows of 11 columns for table files and views. The only schema is "dbo",
	 * so a schema pattern that doesn't match "dbo" yields an empty list. callFunction code 8208
	 * reaches this method.
	 */
	protected final ObjectArrayList getProcedure(String catalog,
			String schema, String procedure, String[] tableTypes)
			throws SQLException
	{
		schema = normalizeSchemaName(schema);
		String schemaName = "dbo";
		ObjectArrayList rowList = new ObjectArrayList();
		// Table files are scanned when no types are given, when "TABLE" is requested, or when
		// "VIEW" is requested under dialect 10. Views are added separately below.
		if (matchesPattern(schemaName, schema))
		{
			catalog = normalizeCatalogName(catalog);
			procedure = stripQuotes(procedure);
			if (tableTypes == null
					|| ArrayUtils.indexOf(tableTypes, "TABLE") >= 0
					|| (ArrayUtils.indexOf(tableTypes,
							"VIEW") >= 0 && getOptions().dialect == 10))
			{
				// Find all matching tables by searching for directory
				// structures.
				ObjectArrayList tables = new ObjectArrayList();
				ObjectArrayList keys = new ObjectArrayList();
				collectTableNames(tables, keys, catalog, schemaName);
				for (int i = 0; i < tables.size(); i++)
					addTableRows(rowList, (FileHandle) tables.get(i),
							(String) keys.get(i), schemaName, procedure,
							tableTypes);
			}
			// Add any views that match.
			if (tableTypes == null
					|| ArrayUtils.indexOf(tableTypes, "VIEW") >= 0)
				addViewRows(71, rowList, catalog, schemaName,
						procedure, null);
		}

		// sortRows orders by columns 3, 1 and 2, comparing strings without quotes and in lower
		// case.
		return sortRows(rowList, new int[]
		{ 3, 1, 2 }, getCharset());
	}

	/**
	 * Names come from findChildren when getKnownCatalogs is set, otherwise from collectChildNames,
	 * which adds nothing unless a subclass overrides it. Each entry is either a String, taken as a
	 * TABLE whose column 4 repeats the name, or an Object[3] giving columns 2, 3 and 4.
	 */
	private final void addTableRows(ObjectArrayList rowList,
			FileHandle tableFile, String tablename, String schemaName,
			String procedure, String[] tableTypes) throws SQLException
	{
		ObjectArrayList tableNames = null;
		// Compute the master list of table names to match in the pattern.
		if (getKnownCatalogs() != null)
		{
			tableNames = new ObjectArrayList();
			// Full file names are used when the known-catalog list has more than one entry or a
			// single null entry; a single non-null entry gives base names instead.
			boolean shortName = (getKnownCatalogs() != null && (getKnownCatalogs().length != 1 || getKnownCatalogs()[0] == null));
			ObjectArrayList names = findChildren(tableFile, procedure);
			for (int i = 0; i < names.size(); i++)
			{
				FileHandle dbf = (FileHandle) names.get(i);
				tableNames.add((shortName) ? dbf.getName() : dbf
						.getBaseName());
			}
		}
		else
		{
			tableNames = new ObjectArrayList();
			collectChildNames(tableNames, tableFile, procedure, tableTypes);
		}

		for (int i = 0; i < tableNames.size(); i++)
		{
			Object[] row = new Object[11];

			// Start by assigning all of the catalog, schema, and table
			// names.
			row[0] = tablename;
			row[1] = schemaName;
			Object compound = tableNames.get(i);
			if (compound instanceof String)
			{
				row[2] = (String) compound;
				row[3] = ("TABLE");
				row[4] = row[2];
			}
			else
			{
				Object[] array = (Object[]) compound;
				row[2] = (String) array[0];
				row[3] = (String) array[1];
				row[4] = (String) array[2];
			}

			row[5] = null;
			row[6] = null;
			row[7] = null;
			row[8] = null;
			row[9] = null;
			// Only dialect 12 fills column 10, with the 1-based position of the name in this
			// table's list; other dialects leave it null.
			switch (options.dialect)
			{
			case 12:
				row[10] = new Integer(i + 1);
				break;
			default:
				break;
			}
			rowList.add(row);
		}
	}

	/**
	 * With no types, this is a plain child lookup. Otherwise the first type is used as an
	 * extension, and if that file is missing the others are tried in order. For types {"csv",
	 * "txt"}, a missing t.csv and an existing t.txt give t.txt; if neither exists the t.csv handle
	 * is returned, and it does not exist.
	 */
	protected static FileHandle resolveChildByName(
			FileHandle container, String preloadName,
			String[] tableTypes) throws SQLException
	{
		FileHandle file = null;
		if (tableTypes == null)
			file = container.getChild(preloadName);
		else
		{
			file = container.getChildWithExtension(preloadName, tableTypes[0]);
			if (tableTypes.length > 1 && !file.exists())
			{
				for (int i = 1; i < tableTypes.length; i++)
				{
					FileHandle file2 = container.getChildWithExtension(preloadName,
							tableTypes[i]);
					if (file2.exists())
					{
						file = file2;
						break;
					}
				}
			}
		}
		return file;
	}

	/**
	 * Same fallback order as resolveChildByName, but with the container's find lookups instead of
	 * get.
	 */
	protected static FileHandle findChildByName(
			FileHandle container, String preloadName,
			String[] tableTypes) throws SQLException
	{
		FileHandle file = null;
		if (tableTypes == null)
			file = container.findChild(preloadName);
		else
		{
			file = container.findChildWithExtension(preloadName, tableTypes[0]);
			if (tableTypes.length > 1 && !file.exists())
			{
				for (int i = 1; i < tableTypes.length; i++)
				{
					FileHandle file2 = container.findChildWithExtension(preloadName,
							tableTypes[i]);
					if (file2.exists())
					{
						file = file2;
						break;
					}
				}
			}
		}
		return file;
	}

	/**
	 * Empty here. Without an override, metadata scans that rely on it, because getKnownCatalogs is
	 * null, find no tables.
	 */
	protected void collectChildNames(ObjectArrayList names,
			FileHandle tableFile, String name, String[] tableTypes)
			throws SQLException
	{
	}

	/**
	 * Matches archive entries against patterns built from the known catalogs. Each catalog acts as
	 * an extension, and null stands for no extension. Non-archive containers, or a null
	 * known-catalog list, give an empty result. With catalogs {null, "csv"} and name "t", the
	 * patterns are "t" and "t.csv"; with no name they are "%" and "%.csv".
	 */
	protected final ObjectArrayList findChildren(
			FileHandle container, String preloadName) throws SQLException
	{
		ObjectArrayList names = new ObjectArrayList();
		// Null unless the container is an archive whose listing succeeded.
		String[] childNames = getTableNameParts(container);
		if (childNames != null)
		{
			FileHandle targetTable = toCatalogHandle(container);
			String[] searchQualifiers = getKnownCatalogs();
			ObjectArrayList searchPointList = new ObjectArrayList();
			ObjectArrayList searchPatternList = new ObjectArrayList();

			// Compute the known table names that match the pattern.
			if (searchQualifiers != null)
			{
				if (preloadName != null && preloadName.length() != 0)
				{
					// Check for dotted name syntax.
					int dotNum = preloadName.indexOf('.');
					// Only the text after the first dot is compared with the catalog list. "t.csv"
					// yields "csv" and a single pattern; "a.b.csv" yields "b.csv", which misses,
					// so every catalog gets its own pattern.
					if (dotNum >= 0)
						dotNum = ArrayUtils.indexOf(searchQualifiers,
								preloadName.substring(dotNum + 1));
					if (dotNum >= 0)
					{
						searchPointList.add(searchQualifiers[dotNum]);
						searchPatternList.add(preloadName);
					}
					else
					{
						for (int i = 0; i < searchQualifiers.length; i++)
						{
							searchPointList.add(searchQualifiers[i]);
							if (searchQualifiers[i] == null)
								searchPatternList.add(preloadName);
							else
								searchPatternList.add(preloadName + "."
										+ searchQualifiers[i]);
						}
					}
				}
				else
				{
					// Need to look everywhere when no base pattern is specified.
					for (int i = 0; i < searchQualifiers.length; i++)
					{
						searchPointList.add(searchQualifiers[i]);
						if (searchQualifiers[i] == null)
							searchPatternList.add("%");
						else
							searchPatternList
									.add("%." + searchQualifiers[i]);
					}
				}

				// Now add any table files that match the pattern.
				for (int i = 0; i < childNames.length; i++)
				{
					// Each listed name is resolved against the catalog handle from
					// toCatalogHandle, and anything that is not a file is ignored.
					FileHandle childFile = targetTable.getChild(childNames[i]);
					if (!childFile.isFile())
						continue;
					for (int j = 0; j < searchPatternList.size(); j++)
					{
						// A pattern made from a null catalog only accepts children with no
						// extension. A file is added once, at the first pattern it matches.
						if ((searchPointList.get(j) != null || childFile.getExtension() == null)
								&& matchesPattern(childFile.getName(), (String) searchPatternList.get(j)))
						{
							names.add(childFile);
							break;
						}
					}
				}
			}
			else if (preloadName == null || preloadName.length() == 0)
			{
				searchPointList.add(null);
				searchPatternList.add("%");
			}
		}
		return (names);
	}

	/**
	 * A container that is not an archive, or whose listing failed, gives null, which findChildren
	 * treats as nothing to scan.
	 */
	protected String[] getTableNameParts(FileHandle tableFile)
			throws SQLException
	{
		if (tableFile != null && tableFile.isArchive())
			return listTableColumnNames(tableFile);
		return null;
	}

	/**
	 * Produces column metadata rows, type 31, for every table file found under the catalog. Views
	 * are added only for the current catalog, and the result is ordered by columns 1, 2 and 16
	 * through sortRows.
	 */
	protected final ObjectArrayList getColumnsForTable(String catalog,
			String schema, String tablename, String columnPattern)
			throws SQLException
	{
		schema = normalizeSchemaName(schema);
		String schemaName = "dbo";
		ObjectArrayList rowList = new ObjectArrayList();
		if (matchesPattern(schemaName, schema))
		{
			catalog = normalizeCatalogName(catalog);
			// Find all matching tables by searching for directory structures.
			ObjectArrayList tables = new ObjectArrayList();
			ObjectArrayList keys = new ObjectArrayList();
			// Fills tables with file handles and keys with their names in the same order. The loop
			// below relies on index i meaning the same table in both lists.
			collectTableNames(tables, keys, catalog, schemaName);
			tablename = stripQuotes(tablename);
			// Add the tables and columns relative to each location.
			for (int i = 0; i < tables.size(); i++)
				addColumnRows(31, rowList,
						(FileHandle) tables.get(i),
						(String) keys.get(i), schemaName, tablename, columnPattern);
			// Add any views that match.
			if (catalog == null || catalog.equalsIgnoreCase("_CURRENT_"))
				addViewColumnRowsChecked(31, rowList,
						catalog, schemaName, tablename, columnPattern);
		}

		// The ordering columns are fixed by position in the rows QueryPlan.addMetadataRows
		// produces.
		return sortRows(rowList, new int[]
		{ 1, 2, 16 }, getCharset());
	}

	/**
	 * Type 31 scans many tables and type 32 targets one; any other type processes nothing. Each
	 * table is opened without a transaction, with forWhat 6 and columns 0. An open or metadata
	 * failure becomes a connection warning and the loop moves to the next table, and the plan is
	 * always released.
	 */
	private final void addColumnRows(int actionType,
			ObjectArrayList rowList, FileHandle tableFile,
			String table, String schemaName, String tablename, String columnPattern)
			throws SQLException
	{
		ObjectArrayList tableFiles = null;
		ObjectArrayList tableNames = null;
		FileHandle targetTable = null;
		String basename = null;

		switch (actionType)
		{
		// With known catalogs, the files come from findChildren and basename stays null. Otherwise
		// names from collectChildNames are opened relative to the container itself.
		case 31:
			// Compute the master list of table names to match in the pattern.
			if (getKnownCatalogs() != null)
			{
				tableFiles = findChildren(tableFile, tablename);
				break;
			}
			tableNames = new ObjectArrayList();
			collectChildNames(tableNames, tableFile, tablename, null);
			targetTable = tableFile;
			break;
		// For type 32, a single handle is resolved by name or through resolveOperatingTable. It is
		// dropped when it is not a file, which gives a loop size of 0.
		case 32:
			if (getKnownCatalogs() != null)
			{
				targetTable = resolveTableHandleByName(table, schemaName,
						tablename);
				basename = targetTable.getBaseName();
			}
			else
			{
				targetTable = resolveOperatingTable(table, schemaName);
				basename = tablename;
			}

			if (!targetTable.isFile())
				targetTable = null;
			break;
		default:
			break;
		}

		// Size comes from whichever source was set. For type 32 it is 1 or 0.
		int size;
		if (tableFiles != null)
			size = tableFiles.size();
		else if (tableNames != null)
			size = tableNames.size();
		else
			size = targetTable == null ? 0 : 1;

		for (int i = 0; i < size; i++)
		{
			if (tableFiles != null)
				targetTable = (FileHandle) tableFiles.get(i);
			if (tableNames != null)
			{
				Object objName = tableNames.get(i);
				if (objName instanceof String)
					basename = (String) objName;
				else
				{
					Object[] tmpName = (Object[]) objName;
					basename = (String) tmpName[0];
				}
			}

			// Open the table to generate the metadata for its columns.
			QueryPlan sp = null;
			try
			{
				sp = openTable(null, targetTable,
						new QualifiedName(table, null, basename,
						null), 6, 0, false);

				// Insert metadata rows for the table columns.
				QueryPlan.addMetadataRows(actionType, rowList, sp, table, schemaName,
						columnPattern);
			}
			catch (SQLException e)
			{
				// continue inside the catch still runs the finally block, so the plan is released
				// before the next table.
				addWarning(SQLState.SQLWarning(e));
				continue;
			}
			finally
			{
				if (sp != null)
					SqlExecutor.releasePlan(sp, getOptions().cacheTimeout);
			}
		}
	}

	/**
	 * Column metadata of type 32 for one table, plus matching views of the current catalog. The
	 * rows are sorted in place by columns 2 and 6 with ObjectArrayList.sort, not sortRows, so the
	 * quote stripping and lower-casing of sortRows do not apply.
	 */
	protected final ObjectArrayList getIndexInfoAll(String catalog,
			String schema, String table, String columnPattern) throws SQLException
	{
		schema = normalizeSchemaName(schema);
		String schemaName = "dbo";
		ObjectArrayList rowList = new ObjectArrayList();
		if (matchesPattern(schemaName, schema))
		{
			catalog = normalizeCatalogName(catalog);

			table = stripQuotes(table);
			// A null container is fine here because the type 32 branch of addColumnRows resolves
			// its own handle and never reads this argument.
			addColumnRows(32, rowList, null,
					catalog, schemaName, table, columnPattern);

			// Add any views that match.
			if (catalog == null || catalog.equalsIgnoreCase("_CURRENT_"))
				addViewColumnRowsChecked(32, rowList,
						catalog, schemaName, table, columnPattern);
		}

		rowList.sort(new int[]
		{ 2, 6 }, getCharset());
		return (rowList);
	}

	/**
	 * Index rows of kind 51, with readPrimaryTable passed on as scanIndexInfo's creation flag.
	 * Columns 0 to 2 of every row are overwritten afterwards, and the list is sorted in place by
	 * columns 3, 6, 5 and 7.
	 */
	protected final ObjectArrayList getPrimaryKeys(String catalog,
			String schema, String table, boolean readPrimaryTable,
			boolean creation) throws SQLException
	{
		ObjectArrayList rows;
		FileHandle tableFile;
		String schemaName;
		schema = normalizeSchemaName(schema);
		schemaName = "dbo";
		if (matchesPattern(schemaName, schema))
		{
			catalog = normalizeCatalogName(catalog);

			table = stripQuotes(table);

			if (getKnownCatalogs() != null)
				tableFile = resolveTableHandleByName(catalog,
						schemaName, table);
			else
				tableFile = resolveOperatingTable(catalog, schemaName);

			// see if this table file has any primary key info
			rows = AbstractConnection.scanIndexInfo(51, readPrimaryTable,
					this, tableFile, catalog, table);
			// A null catalog is reported as "_CURRENT_", so metadata consumers never see a null
			// catalog in these rows.
			String tmp_catalog = catalog;
			if (tmp_catalog == null)
				tmp_catalog = "_CURRENT_";
			for (int i = 0; i < rows.size(); i++)
			{
				Object[] columnRows = (Object[]) rows.get(i);
				columnRows[0] = tmp_catalog;
				columnRows[1] = schemaName;
				columnRows[2] = table;
			}
		}
		else
			rows = new ObjectArrayList();

		rows.sort(new int[]
		{ 3, 6, 5, 7 }, getCharset());
		return rows;
	}

	/**
	 * A handle that is not a file gives an empty list without opening anything. The table is
	 * opened with skipTrigger true. Only kinds 51 and 52 are accepted, and the plan is released in
	 * the finally even when the kind is rejected.
	 */
	protected static final ObjectArrayList scanIndexInfo(int type,
			boolean creation, AbstractConnection fs, FileHandle tableFile,
			String agName, String tableName) throws SQLException
	{
		if (!tableFile.isFile())
			return new ObjectArrayList();

		// The open happens before the try, so a failure here leaves no plan to release.
		QueryPlan plan = fs.openTable(null, tableFile,
				new QualifiedName(agName, null, tableName, null),
				6, 0, true);
		ObjectArrayList rows = null;
		try
		{
			switch (type)
			{
			case 51:
			case 52:
				rows = plan.getIndexRows(type, creation, fs
						.getCharset());
				break;
			default:
				throw SQLState.SQLException("Internal Error in "
						+ "getTableIndexInfo: " + type
						, 270337);
			}
		}
		finally
		{
			SqlExecutor.releasePlan(plan, fs.getOptions().cacheTimeout);
		}
		return rows;
	}

	/**
	 * Same lookup as getPrimaryKeys, but asks for kind 52 with creation true. Rows are sorted in
	 * place by column 3 only.
	 */
	protected final ObjectArrayList getIndexInfoOnly(String agName,
			String schemaName, String tableName) throws SQLException
	{
		ObjectArrayList rows;
		FileHandle tableFile;
		schemaName = normalizeSchemaName(schemaName);
		String schemaNamePattern = "dbo";
		if (matchesPattern(schemaNamePattern, schemaName))
		{
			agName = normalizeCatalogName(agName);

			tableName = stripQuotes(tableName);

			if (getKnownCatalogs() != null)
				tableFile = resolveTableHandleByName(agName,
						schemaNamePattern, tableName);
			else
				tableFile = resolveOperatingTable(agName,
						schemaNamePattern);

			// see if this table file has the index file
			rows = AbstractConnection.scanIndexInfo(52,
					true, this, tableFile, agName, tableName);
			// As in getPrimaryKeys, the first three columns are rewritten to the normalised
			// catalog, "dbo" and the stripped table name.
			String tmp_catalog = agName;
			if (tmp_catalog == null)
				tmp_catalog = "_CURRENT_";
			for (int i = 0; i < rows.size(); i++)
			{
				Object[] columnRows = (Object[]) rows.get(i);
				columnRows[0] = tmp_catalog;
				columnRows[1] = schemaNamePattern;
				columnRows[2] = tableName;
			}
		}
		else
			rows = new ObjectArrayList();

		rows.sort(new int[]
		{ 3 }, getCharset());
		return rows;
	}

	/**
	 * Always returns an empty list; the same holds for table privileges, best row identifier,
	 * cross reference, exported keys and imported keys below.
	 */
	protected final ObjectArrayList getColumnPrivileges(String catalog,
			String schema, String table) throws SQLException
	{
		return (new ObjectArrayList(0));
	}

	protected ObjectArrayList getTablePrivileges(String catalog,
			String schemaPattern, String tableNamePattern) throws SQLException
	{
		return (new ObjectArrayList(0));
	}

	protected ObjectArrayList getBestRowIdentifier(String catalog,
			String schema, String table) throws SQLException
	{
		return (new ObjectArrayList(0));
	}

	protected final ObjectArrayList getCrossReference(String parentCatalog,
			String parentSchema, String parentTable, String foreignCatalog,
			String foreignSchema, String foreignTable) throws SQLException
	{
		return (new ObjectArrayList(0));
	}

	protected final ObjectArrayList getExportedKeys(String agName,
			String schemaName, String tableName, int[] tableTypes)
			throws SQLException
	{
		return (new ObjectArrayList(0));
	}

	protected final ObjectArrayList getImportedKeys(String pAgName,
			String pSchema, String pTableName) throws SQLException
	{
		return (new ObjectArrayList(0));
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// JDBC V2.0 DatabaseMetaData OPERATIONS
	//
	// //////////////////////////////////////////////////////////////////////////

	// Gets information about the schemas present in the database.
	protected ObjectArrayList getSchemas(String agName, String pattern)
			throws SQLException
	{
		pattern = normalizeSchemaName(pattern);
		String schemaName = "dbo";
		ObjectArrayList rows = new ObjectArrayList();
		// Each catalog name becomes a row with "dbo" in column 0 and the catalog in column 1.
		if (matchesPattern(schemaName, pattern))
		{
			// Return the rows matching the pattern specified.
			ObjectArrayList tables = getCatalogNames(normalizeCatalogName(agName));
			for (int i = 0; i < tables.size(); i++)
				rows.add(new Object[]
				{ schemaName, tables.get(i) });
		}

		return (rows);
	}

	// Gets the names of all catalogs as single-column rows.
	protected ObjectArrayList getSchemaNamesAll() throws SQLException
	{
		// Each catalog name is wrapped in a one-element row in place before sorting by that single
		// column.
		ObjectArrayList tables = getCatalogNames(null);
		for (int i = 0; i < tables.size(); i++)
			tables.set(i, new Object[]
			{ tables.get(i) });
		return sortRows(tables, new int[]
		{ 0 }, getCharset());
	}

	// Gets the catalog names.
	protected ObjectArrayList getCatalogNames(String pattern)
			throws SQLException
	{
		// Passing null for the files list makes collectTableNames record keys only. The pattern is
		// used as the catalog argument, so it follows the same rules as a catalog name there.
		ObjectArrayList catalogs = new ObjectArrayList(20);
		collectTableNames(null, catalogs, pattern, null);
		return (catalogs);
	}

	// Return a list of catalogs for which we will collect
	// table/column metadata; null by default.
	protected String[] getKnownCatalogs()
	{
		// Null by default. When a subclass returns a list, its entries act as file extensions,
		// with null meaning none. Metadata and index lookups then go through findChildren and
		// resolveTableHandleByName instead of collectChildNames and resolveOperatingTable.
		return null;
	}

	/**
	 * Null by default. isTableUsable then accepts no file as a table, isDirectoryUsable accepts
	 * every archive, and resolveOperatingTable opens catalogs by plain name.
	 */
	protected String[] getIncludedCatalogs()
	{
		return null;
	}

	// open the db directly from the database file /database directory
	protected FileHandle resolveTableHandleQualified(String catalog,
			String databaseName) throws SQLException
	{
		// The second argument is not used. Null, empty or "_CURRENT_" gives the root; "sales"
		// gives root/sales.
		FileHandle tableFile = getOptions().rootFile;
		if (!"_CURRENT_".equalsIgnoreCase(catalog) && catalog != null && catalog.length() > 0)
			tableFile = tableFile.getChild(catalog);
		return tableFile;
	}

	// directly open the database file/directory or
	// indirectly find database file/directory within current database.
	protected FileHandle resolveOperatingTable(String catalog,
			String schemaName) throws SQLException
	{
		// Catalog "_CURRENT_" counts as no catalog. A catalog under a file root raises 249856.
		// With no catalog, an archive root raises 249856 as well, and any other root is returned
		// as it is.
		if ("_CURRENT_".equalsIgnoreCase(catalog))
			catalog = null;
		FileHandle tableFile = getOptions().rootFile;
		String[] extensions = getIncludedCatalogs();

		// case 1: database can be specified by catalog directly
		if (catalog != null && catalog.length() != 0)
		{
			if (tableFile.isFile())
				throw SQLState.SQLException("Please assign the operating table name directly", 249856);
			FileHandle dbFile = tableFile;

			// case 1.1: catalog is included in the filename, so open it
			// directly.
			boolean open = true;
			// A dot after the first character marks a name with its extension. When that child is
			// a file it is returned as it is; otherwise the extension search below runs.
			if (catalog.indexOf('.') > 0)
			{
				tableFile = dbFile.getChild(catalog);
				if (tableFile.isFile())
					open = false;
			}
			if (open)
			{
				if (extensions == null)
					return dbFile.getChild(catalog);
				// case 1.2: open the db directly from current directory
				for (int i = extensions.length - 1; i >= 0; i--)
				{
					// Extensions are tried from last to first. With {"csv", "txt"}, sales.txt is
					// tried before sales.csv. If neither is a file, the sales.csv handle, tried
					// last, is returned.
					tableFile = dbFile.getChildWithExtension(catalog, extensions[i]);
					if (tableFile.isFile())
						return tableFile;
				}
				return tableFile;
			}
		}
		// case 2: no catalog
		else if (tableFile.isArchive())
			throw SQLState.SQLException("Please use \"databasename\".\"tablename\" to assign the operating table", 249856);
		return tableFile;
	}

	// Returns the file handle that is associated with the specified catalog,
	// schema, and table name.
	protected FileHandle resolveTableHandleByName(String catalog,
			String schemaName, String tableName) throws SQLException
	{
		// The root-relative catalog handle is adjusted by toCatalogHandle, then the table is
		// looked up with the known catalogs as extensions.
		return resolveChildByName(toCatalogHandle(resolveTableHandleQualified(catalog,
				schemaName)), tableName, getKnownCatalogs());
	}

	protected FileHandle toCatalogHandle(FileHandle h)
			throws SQLException
	{
		// For dialects 2, 4, 6 and 16, a handle that is not an archive is replaced by its parent;
		// other dialects and archives pass through unchanged.
		switch (getOptions().dialect)
		{
		case 2:
		case 4:
		case 6:
		case 16:
			if (h.isArchive())
				break;
			h = h.getParent();
			break;
		default:
			break;
		}
		return h;
	}

	/**
	 * Lists the container's children. A listing failure yields null instead of an exception, which
	 * callers treat as no children.
	 */
	protected static final String[] listTableColumnNames(FileHandle tableFile)
	{
		try
		{
			return tableFile.list();
		}
		catch (SQLException ioe)
		{
			return null;
		}
	}

	// Checks to see if the container holds tables or databases that
	// should be returned to the caller, recursing into nested databases.
	protected static void collectTableNames(AbstractConnection connection,
			ObjectArrayList files, ObjectArrayList keys,
			String preloadName, FileHandle container, String tableName)
			throws SQLException
	{
		// preloadName is the key of this container (null at the top) and tableName the key being
		// sought (null for all). The top container is added under the key "_CURRENT_" when it is a
		// usable archive or usable table file and the target is null or "_CURRENT_". Only the top
		// call can do this, because recursive calls pass a non-null prefix.
		if (container == null)
			return;
		if (preloadName == null && (tableName == null || tableName
						.equalsIgnoreCase("_CURRENT_"))
				&& (container.isArchive() && connection.isDirectoryUsable(container)
						|| container.isFile() && connection.isTableUsable(container)))
		{
			// add it
			if (files != null)
				files.add(container);
			// The key goes in at position 0 while the file is appended. In the instance
			// collectTableNames both lists start empty, so the two stay aligned.
			keys.insert(0, "_CURRENT_");
			if (tableName != null)
				return;
		}
		// A subtree is scanned when there is no target, at the top level, or when the target is
		// longer than the current prefix. Target "a/b" under prefix "a" is scanned; under prefix
		// "a/b/c" it is not.
		if (tableName == null || preloadName == null
				|| tableName.length() > preloadName.length())
		{
			String[] primaryTables = null;
			if (container.isArchive())
			{
				primaryTables = listTableColumnNames(container);
			}
			else if (!container.isFile()
					&& connection.getIncludedCatalogs() != null)
			{
				// A container that is neither archive nor file, when included catalogs are set, is
				// listed as one child bearing its own name.
				primaryTables = new String[]
				{ container.getName() };
			}

			if (primaryTables != null)
			{
				for (int i = 0; i < primaryTables.length; i++)
				{
					FileHandle subFile = container.getChild(primaryTables[i]);
					// Sub-archives get the joined key and are added when they match the target and
					// are usable. Recursion into them happens even when they were not added
					// themselves.
					if (subFile.isArchive())
					{
						// get the full name
						String key = QualifiedName.join(preloadName, subFile
								.getName());

						if ((tableName == null || tableName.equalsIgnoreCase(key))
								&& connection.isDirectoryUsable(subFile))
						{
							if (files != null)
								files.add(subFile);
							keys.add(key);
						}
						// Collect all nested databases if any.
						collectTableNames(connection, files, keys, key, subFile,
								tableName);
					}
					else if (subFile.isFile()
							&& connection.isTableUsable(subFile))
					{
						String key = subFile.getName();
						if (preloadName != null)
						{
							key = preloadName + '/' + key;
						}
						String matchSchema = tableName;
						// When the target lacks the file's extension, it is appended before
						// comparing. Target "a/t" and file key "a/t.csv" therefore match, while
						// "a/t.csv" is compared as it is.
						if (matchSchema != null && subFile.getExtension() != null
								&& !matchSchema.toLowerCase().endsWith("." + subFile.getExtension().toLowerCase()))
						{
							// dotted name
							matchSchema += "." + subFile.getExtension();
						}

						// This is a real table file -
						// add it to the list if it matches.
						if (matchSchema == null || matchSchema.equalsIgnoreCase(key))
						{
							if (files != null)
								files.add(subFile);
							keys.add(key);
						}
					}
				}
			}
		}
	}

	/**
	 * A file counts as a table only when its extension is in the included list. With no list, no
	 * file qualifies.
	 */
	protected boolean isTableUsable(FileHandle subFile) throws SQLException
	{
		return (getIncludedCatalogs() != null && ArrayUtils.indexOf(
				getIncludedCatalogs(), subFile.getExtension()) >= 0);
	}

	/**
	 * The argument is not used. Any archive is usable when there is no included list, or under
	 * dialect 2 even with a list.
	 */
	protected boolean isDirectoryUsable(FileHandle subFile) throws SQLException
	{
		return (getIncludedCatalogs() == null || getOptions().dialect == 2);
	}

	// Gets information about the table types supported in this database.
	protected ObjectArrayList getTableTypesList() throws SQLException
	{
		// Two single-column rows, TABLE and VIEW, in that order.
		ObjectArrayList types = new ObjectArrayList(2);
		types.add(new Object[]
		{ "TABLE" });
		types.add(new Object[]
		{ "VIEW" });
		return (types);
	}

	// Gets information about the data types supported in this database.
	protected abstract ObjectArrayList getTypeInfo() throws SQLException;

	/**
	 * Index rows come from getIndexInfoOnly. When there are none, a single row is made for the
	 * built-in "_rowid_" column if it exists. Otherwise each index row is turned into an 8-column
	 * row, with columns 2 to 6 copied from the matching column's metadata. An index whose name
	 * pattern matches zero or several columns is left out.
	 */
	protected final ObjectArrayList getIndexInfo(String agName, String schemaName,
			String tableName, int uniqueness, boolean calculateStatistics)
			throws SQLException
	{
		ObjectArrayList primaryCols = getIndexInfoOnly(agName, schemaName, tableName);
		ObjectArrayList rows = new ObjectArrayList();
		if (primaryCols.size() == 0)
		{
			// Return rowid specific rows for the built-in primary key.
			Object[] row = getRowIdIndex(agName, schemaName, tableName);
			if (row != null)
				rows.add(row);
		}
		else
		{
			for (int i = 0; i < primaryCols.size(); i++)
			{
				Object[] row = (Object[]) primaryCols.get(i);
				// With more than two index rows, only the "_rowid_" row is kept; with one or two
				// rows, all are used.
				if (primaryCols.size() > 2
						&& !"_rowid_".equals(row[3]))
					continue;
				// Column 1 is the index name. "_rowid_" gets 0 in column 0 and 2 in column 7, and
				// any other index gets 1 in both.
				Object[] pk = new Object[8];
				pk[1] = row[3]; // INDEX_NAME
				if ("_rowid_".equals(pk[1]))
				{
					pk[0] = new Short((short) 0);
					pk[7] = new Short((short) 2);
				}
				else
				{
					pk[0] = new Short((short) 1);
					pk[7] = new Short((short) 1);
				}
				ObjectArrayList cols = getColumnsForTable(agName, schemaName,
						tableName, (String) pk[1]);
				if (cols.size() == 1)
				{
					Object[] c = (Object[]) cols.get(0);
					pk[2] = c[4];
					pk[3] = c[5];
					pk[4] = c[6];
					pk[5] = c[7];
					pk[6] = c[8];
					rows.add(pk);
				}
			}
		}
		return rows;
	}

	/**
	 * Returns the same 8-column shape as getIndexInfo, built only when exactly one column matches
	 * "_rowid_". Null means the table has no such column.
	 */
	protected Object[] getRowIdIndex(String catalog, String schema,
			String table) throws SQLException
	{
		ObjectArrayList rows = getColumnsForTable(catalog, schema, table,
				"_rowid_");
		if (rows.size() == 1)
		{
			Object[] c = (Object[]) rows.get(0);
			Object[] pk = new Object[8];
			pk[0] = new Short((short) 0);
			pk[1] = "_rowid_";
			pk[2] = c[4];
			pk[3] = c[5];
			pk[4] = c[6];
			pk[5] = c[7];
			pk[6] = c[8];
			pk[7] = new Short((short) 2);
			return pk;
		}
		else
			return null;
	}

	// Sorts a row list of metadata by one or more column ordinals.
	protected static final ObjectArrayList sortRows(ObjectArrayList input,
			int[] columnNums, String charsetName) throws SQLException
	{
		// Return early if there is less than 2 rows.
		if (input.size() <= 1)
			return (input);

		// Copy relevant columns and then sort and adjust ordering using those.
		ObjectArrayList copy = new ObjectArrayList(input.size());
		// Sorting uses keys, not rows. Each row is projected onto the requested columns, with
		// strings stripped of quotes and lower-cased. Its original position is appended, and the
		// projections are sorted on the first columnNums.length slots. The input list is left
		// unchanged, except that lists of 0 or 1 rows are returned as the same object.
		for (int i = 0; i < input.size(); i++)
		{
			Object[] row = (Object[]) input.get(i);
			Object[] subset = new Object[columnNums.length + 1];
			for (int j = 0; j < columnNums.length; j++)
			{
				subset[j] = row[columnNums[j]];
				if (subset[j] instanceof String)
					subset[j] = stripQuotes((String) subset[j])
							.toLowerCase();
			}
			// The original index sits after all sort columns, so it is excluded from comparison
			// and only maps each sorted key back to its row. For columnNums {3, 1, 2}, a row at
			// position 5 becomes {row[3], row[1], row[2], 5}.
			subset[columnNums.length] = new Integer(i);
			copy.add(subset);
		}

		// Sort the subsets relative to their new ordinal locations.
		int[] sortColumns = new int[columnNums.length];
		for (int i = 0; i < sortColumns.length; i++)
			sortColumns[i] = i;
		copy.sort(sortColumns, charsetName);

		// Reorder the original array.
		ObjectArrayList output = new ObjectArrayList(input.size());
		for (int i = 0; i < copy.size(); i++)
		{
			Object[] subset = (Object[]) copy.get(i);
			Number num = (Number) subset[columnNums.length];
			output.add(input.get(num.intValue()));
		}

		return (output);
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// CREATE A NEW STATEMENT
	//
	// //////////////////////////////////////////////////////////////////////////
	public Statement createStatement() throws SQLException
	{
		// Forward-only, read-only defaults; holdability comes from the session.
		return (createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY));
	}

	public Statement createStatement(int type, int concurrency)
			throws SQLException
	{
		return (createStatement(type, concurrency, session.holdability));
	}

	public Statement createStatement(int type, int concurrency, int holdability)
			throws SQLException
	{
		// Registration puts the statement in the list that commit, close and closeQuietly walk.
		checkOpen();

		// Create a statement with the specified characteristics. Register this
		// statement so it will be closed as needed.
		StatementImpl s = new StatementImpl(this, type, concurrency,
				holdability);
		registerStatement(s);
		return (s);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return (prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY));
	}

	public PreparedStatement prepareStatement(String sql, int type,
			int concurrency) throws SQLException
	{
		return (prepareStatement(sql, type, concurrency, session.holdability));
	}

	public PreparedStatement prepareStatement(String sql, int type,
			int concurrency, int holdability) throws SQLException
	{
		return (prepareStatement(sql, type, concurrency, holdability, null));
	}

	/**
	 * keyColInfo is passed through untouched. The overloads in this class send null, Boolean.TRUE
	 * for RETURN_GENERATED_KEYS, an int[] of column indexes or a String[] of column names.
	 */
	public PreparedStatement prepareStatement(String sql, int type,
			int concurrency, int holdability, Object keyColInfo)
			throws SQLException
	{
		checkOpen();

		// Create a prepared statement with the specified characteristics.
		// Register this statement so it will be closed as needed.
		PreparedStatementImpl ps = new PreparedStatementImpl(this, sql, type,
				concurrency, holdability, keyColInfo);
		registerStatement(ps);

		return (ps);
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// OTHER CONNECTION INTERFACE
	//
	// //////////////////////////////////////////////////////////////////////////
	public Map getTypeMap() throws SQLException
	{
		// A null map, whether unset or set through setTypeMap(null), is replaced here by a new
		// empty HashMap.
		if (typeMap == null)
			// Create an empty type map if we haven't been given one.
			typeMap = new HashMap(0);

		return (typeMap);
	}

	public void setTypeMap(Map map) throws SQLException
	{
		this.typeMap = map;
	}

	public String getCharset()
	{
		return options.charset;
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// MEMORY MANAGEMENT
	//
	// //////////////////////////////////////////////////////////////////////////
	protected int getBlockSize()
	{
		return getOptions().blockSize;
	}

	protected void setElseFlag(boolean b)
	{
		options.elseFlag = b;
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Prepared Query Cache
	//
	// //////////////////////////////////////////////////////////////////////////
	protected void releaseQuery(PreparedQuery cq, boolean cacheable)
	{
		// A query is kept for reuse only when caching was requested, cacheTimeout is positive, it
		// holds exactly one statement of type 62 to 66, and its first plan has source tables.
		// Anything else is released at once with the same timeout.
		int timeoutSec = getOptions().cacheTimeout;
		if (cacheable && timeoutSec > 0 && cq.statements != null
				&& cq.statements.length == 1)
		{
			switch (cq.statements[0].type)
			{
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
				if (cq.plans[0] != null
						&& cq.plans[0].source.tables != null)
				{
					cacheQuery(cq, timeoutSec);
					return;
				}
				break;
			default:
				break;
			}
		}
		cq.release(timeoutSec);
	}

	/**
	 * Over 300 entries, a cleanup pass removes queries never prepared and releases those not in
	 * use. If more than 150 are still left, every cached query is released. The query is then
	 * stored under its SQL and scheduled on the timer with its own timer mode and the timeout.
	 */
	private void cacheQuery(PreparedQuery cq, int timeoutSec)
	{
		// if too many in the cache, release the cached queries
		// that are not in use first.
		if (resultCache.size() > 300)
		{
			synchronized (resultCache)
			{
				Object[] array = resultCache.values();
				for (int i = 0; i < array.length; i++)
				{
					PreparedQuery cached = (PreparedQuery) array[i];
					if (cached.statements == null)
					{
						// no prepare result, remove it early
						resultCache.remove(cached.getSql());
					}
					else if (!cached.inUse)
					{
						resultCache.remove(cached.getSql());
						cached.release(getOptions().cacheTimeout);
					}
				}
			}
			if (resultCache.size() > 150)
				releaseCachedStatements();
		}

		// cache the query to wait for re-execution
		resultCache.put(cq.getSql(), cq);
		// The timer is created lazily, shared by cached queries and cancel states, and guarded by
		// the resultCache monitor.
		synchronized (resultCache)
		{
			if (timer == null)
				timer = new TaskScheduler();
		}

		timer.schedule(cq, cq.getTimerMode(),
				timeoutSec, true);
	}

	protected CancelState createQueryCancelState(int sec, String query) throws SQLException
	{
		CancelState cs = new CancelState(query);
		// A positive timeout is scheduled in milliseconds with mode 1; 30 seconds becomes 30000. A
		// zero or negative timeout gives a cancel state that never fires.
		if (sec > 0)
		{
			synchronized (resultCache)
			{
				if (timer == null)
					timer = new TaskScheduler();
			}
			// Timeout the statement.
			timer.schedule(cs, 1, sec * 1000, true);
		}
		return cs;
	}

	/**
	 * The cache is emptied under its lock, and the queries are released after the lock is dropped,
	 * so release work does not hold up other cache users.
	 */
	private void releaseCachedStatements()
	{
		Object[] array = null;
		int i;
		synchronized (resultCache)
		{
			array = resultCache.values();
			resultCache.clear();
			i = 0;
		}
		for (; i < array.length; i++)
		{
			PreparedQuery cached = (PreparedQuery) array[i];
			cached.release(getOptions().cacheTimeout);
		}
	}

	/**
	 * When useBackslash is set and the text contains a backslash, the escapes are decoded first,
	 * so the cache key is the decoded SQL. Removing the entry gives the caller sole use of a
	 * cached query; an entry that was never prepared is dropped and the SQL is parsed again.
	 */
	protected PreparedQuery getPreparedQuery(String sql, boolean useBackslash) throws SQLException
	{
		// decode backslash escapes
		if (useBackslash && sql.indexOf("\\") >= 0)
			sql = CharSequences.asString(EscapeDecoder.decode(sql.toCharArray()));
		PreparedQuery cq = (PreparedQuery) resultCache.remove(sql);
		if (cq != null)
		{
			// if the statement has been prepared, return it directly
			cq.touch();
			if (cq.statements != null)
				return cq;
		}
		return (new PreparedQuery(this, parseStatement(sql), sql));
	}

	// ************************************************//
	// executeBatch(), executeOne() from PreparedStatement //
	// ************************************************//

	/**
	 * Executes all statements of the query; update counts and result sets are
	 * added to result in the order of the statements.
	 */
	protected synchronized void executeBatch(ObjectArrayList result,
			StatementImpl st, int actionType, PreparedQuery query,
			BatchContext parameter) throws SQLException
	{
		// All statements share one cancel state built from the statement's timeout. Number results
		// are summed and collected; ResultSet results are collected; any other result, such as
		// Constants.DONE or null, is left out of the list. Exceptions that are not SQLException
		// are wrapped with code 393216.
		try
		{
			// Event 202 is sent before execution and 203 only after every statement succeeded.
			// forgetStatement receives the whole SQL text.
			if (eventListener != null)
			{
				forgetStatement(query.getSql());
				eventListener.handleEvent(202, this);
			}

			// Counts only numeric results. The final commit needs a positive sum, autoCommit on
			// and an isolation other than TRANSACTION_NONE.
			int sum = 0;
			CancelState cs = createQueryCancelState(
					st.getQueryTimeout(), query.getSql());
			for (int i = 0; i < query.statements.length; i++)
			{
				Object n = executeOne(st, actionType, query, query.statements[i],
						query.getInput(i, st), parameter, cs);
				if (n instanceof Number)
				{
					sum += ((Number) n).intValue();
					result.add(n);
				}
				else if (n instanceof ResultSet)
					result.add(n);
			}
			if (eventListener != null)
				eventListener.handleEvent(203, this);
			// auto commit
			if (session.isolation != Connection.TRANSACTION_NONE
					&& session.autoCommit
					&& sum > 0)
				commit();
		}
		catch (SQLException sqe)
		{
			throw sqe;
		}
		catch (Exception e)
		{
			throw SQLState.SQLException(e, 393216);
		}
	}

	/**
	 * Executes the first statement of the query.
	 * executeUpdate: Integer, executeQuery: ResultSet
	 */
	protected synchronized Object executeOne(StatementImpl st, int actionType,
			PreparedQuery query, BatchContext parameter)
			throws SQLException
	{
		// Runs only statement 0. forgetStatement gets that statement's own SQL, while the cancel
		// state is labelled with the full query text. The commit after it needs a positive numeric
		// result under autoCommit with an isolation other than TRANSACTION_NONE.
		try
		{
			if (eventListener != null)
			{
				forgetStatement(query.getStatementSql(0));
				eventListener.handleEvent(202, this);
			}
			CancelState cs = createQueryCancelState(
					st.getQueryTimeout(), query.getSql());
			Object val = executeOne(st, actionType, query, query.statements[0],
					query.getInput(0, st), parameter, cs);

			if (eventListener != null)
				eventListener.handleEvent(203, this);

			// auto commit
			if (session.isolation != Connection.TRANSACTION_NONE
					&& session.autoCommit
					&& val instanceof Number
					&& ((Number) val).intValue() > 0)
				commit();
			return val;
		}
		catch (SQLException sqe)
		{
			throw sqe;
		}
		catch (Exception e)
		{
			throw SQLState.SQLException(e, 393216);
		}
	}

	// Preloads the rows of a single-table select, also for each UNION ALL part.
	private void prefetchSelect(SelectInput qsp) throws SQLException
	{
		// Preloads rows only for a plain single-table source. Dialects 12, 14, 16, 18 and 20 use a
		// buffer of 100 rows, others 1000. For unions, the first part is always considered and
		// each later part only when the operator before it is 1012.
		if (qsp.source.tables != null)
		{
			boolean singleTable = qsp.source.tables.length == 1;
			if (singleTable)
			{
				int bufferSize;
				switch (options.dialect)
				{
				case 12:
				case 14:
				case 16:
				case 18:
				case 20:
					bufferSize = 100;
					break;
				default:
					bufferSize = 1000;
					break;
				}
				// The select list is inspected only when there is no filter and no positive
				// offset. There, any function other than id 1078 cancels the preload, while with a
				// filter the preload goes ahead whatever the select list holds.
				if (qsp.selectList.expressions != null && qsp.filter == null && qsp.offset <= 0)
				{
					for (int i = 0; i < qsp.selectList.expressions.length; i++)
					{
						if (qsp.selectList.expressions[i] instanceof Function
								&& ((Function) qsp.selectList.expressions[i]).functionId != 1078)
						{
							singleTable = false;
							break;
						}
					}
				}
				if (singleTable)
					SqlExecutor.preloadRows(qsp.selectList, qsp.source.tables, 0, bufferSize);
			}
		}
		else if (qsp.unionParts != null)
		{
			prefetchSelect(qsp.unionParts[0]);

			for (int i = 1; i < qsp.unionParts.length; i++)
			{
				// Operator i-1 joins part i-1 and part i. With operators {1012, 7}, parts 0 and 1
				// are preloaded and part 2 is not.
				if (qsp.unionOperators[i - 1] == 1012)
					prefetchSelect(qsp.unionParts[i]);
			}
		}
	}

	/**
	 * Executes one statement of the query, once or for each parameter row of
	 * the batch range.
	 */
	private Object executeOne(StatementImpl st, int actionType,
			PreparedQuery cq, SqlStatement ss, StatementInput inputParams,
			BatchContext parameter, CancelState cs) throws SQLException
	{
		// Action 63 only accepts statement types 63, 64, 156 and 150, and action 65 refuses types
		// 63 and 64, each with error 155648. Other actions run any type.
		switch (actionType)
		{
		case 63:
			if (ss.type != 63
					&& ss.type != 64
					&& ss.type != 156
					&& ss.type != 150)
				throw SQLState.SQLException("Error: Please use executeUpdate, not executeQuery", 155648);
			break;
		case 65:
			if (ss.type == 63
					|| ss.type == 64)
				throw SQLState.SQLException("Error: Please use executeQuery, not executeUpdate", 155648);
			break;
		default:
			break;
		}

		if (getOptions().evaluation)
		{
			switch (ss.type)
			{
			case 63:
			case 64:
				prefetchSelect((SelectInput) inputParams);
				break;
			default:
				break;
			}
		}

		Object val = null;

		// With no batch range, the statement runs once and its result is returned as it is, after
		// the cancel state is finished.
		if (parameter.range == null)
		{
			if (ss.type == 63 && getOptions().rowLimitLevel > 0)
				prefetchSelect((SelectInput) inputParams);
			val = executeSingle(st, actionType, cq, ss, inputParams, parameter, cs);
			cs.finish();
			return val;
		}
		else
		{
			// The range is inclusive: {0, 9} means 10 executions.
			int querys = (parameter.range[1] - parameter.range[0] + 1);

			// More than 5 rows of a type 62 statement with one VALUES row and no subquery may take
			// the batchInsert path. That path is skipped when the evaluation option is on.
			if (querys > 5 && !getOptions().evaluation)
			{
				switch (ss.type)
				{
				case 62:
				{
					InsertInput qsp = (InsertInput) inputParams;
					if (qsp.valueRows != null && qsp.valueRows.length == 1 && qsp.target.subquery == null)
					{
						Object[] array = qsp.valueRows[0];
						Object[] params = new Object[array.length];
						boolean useBatch = true;
						// parameter index -> column index
						IntList parameterIndexs = new IntList();
						IntList columnIndexs = new IntList();
						// Literal values are evaluated once into params. Parameter slots record
						// their target column index in parameterIndexs and their parameter index
						// in columnIndexs, both in value order. A dynamic non-parameter value
						// means the row must be evaluated per execution, so the batch path is
						// abandoned.
						for (int i = 0; i < array.length; i++)
						{
							if (array[i] instanceof Parameter)
							{
								parameterIndexs.add(qsp.columnIndexes[i]);
								columnIndexs.add(((Parameter) array[i]).getIndex());
							}
							else
							{
								if (Values.isDynamic(array[i]))
								{
									useBatch = false;
									break;
								}
								params[i] = Values.evaluate(array[i], getOptions().valueContext, options.charset);
							}
						}
						// check whether the parameters lost
						if (useBatch && (cq.parameterSet.values == null || columnIndexs.size() == cq.parameterSet.values[0].length))
						{
							// The batch path is taken when no parameter rows are bound, or when
							// the number of parameter slots equals the width of the first bound
							// row. It returns the inserted count from batchInsert.
							int[] parameters0 = null;
							int[] parameters1 = null;
							if (parameterIndexs.size() > 0)
							{
								parameters0 = parameterIndexs.toArray();
								parameters1 = columnIndexs.toArray();
							}
							return new Integer(SqlExecutor.batchInsert(qsp,
									cq, parameter, querys, params,
									parameters0, parameters1, getOptions()));
						}
					}
					break;
				}
				default:
					break;
				}
			}

			// One slot per parameter row. Rows whose result is not a Number keep 0.
			int[] counters = new int[querys];

			int count = 0;
			try
			{
				for (; count < querys; count++)
				{
					val = executeSingle(st, actionType, cq, ss, inputParams,
							parameter, cs);
					if (val instanceof Number)
					{
						counters[count] = ((Number) val).intValue();
					}
					// Advancing the row index moves parameter binding to the next row before the
					// next executeSingle.
					cq.parameterSet.rowIndex++;
				}
				cs.finish();
				// Returns the number of executions, not the sum of their update counts; the
				// per-row counts go to parameter.updateCounts.
				return new Integer(count);
			}
			finally
			{
				// After an early failure, counters is rebuilt by ArrayUtil.subArray using count,
				// so the stored counts cover the rows that ran. Ten rows failing at the fifth
				// store four counts, and the exception still propagates.
				if (count < querys)
					counters = ArrayUtil.subArray(counters, 0, count, count);
				parameter.updateCounts = counters;
			}
		}
	}

	private Object executeSingle(StatementImpl st, int actionType,
			PreparedQuery cq, SqlStatement ss, StatementInput inputParams,
			BatchContext parameter, CancelState cs) throws SQLException
	{
		// Dispatches on the parsed statement type. The cases that release cached queries and
		// commit before running (5, 10, 14 to 21, 23 and 114) do so in that order, so no cached
		// plan or open transaction spans the change. Unknown types raise 40960 with the SQL text.
		switch (ss.type)
		{
		case 2:
			return new Integer(SqlExecutor.executeScript((ScriptStatement) ss, cq, cs, st, getOptions()));
		case 3:
			return new Integer(SqlExecutor.executeCreateView((ViewStatement) ss, cq, st, getOptions()));
		case 5:
			// before a DDL, commit all changes first
			releaseCachedStatements();
			// Same release and commit order as the comment above describes, repeated for each such
			// case below.
			commit();
			return new Integer(createIndex(((CreateIndexStatement) ss).ifNotExists != null,
					((CreateIndexStatement) ss).table, ((CreateIndexStatement) ss).indexName,
					((CreateIndexStatement) ss).unique != null, ((CreateIndexStatement) ss).columns));
		case 6:
			return new Integer(UserCommands.grant(this, ((GrantStatement) ss).option != null,
					((GrantStatement) ss).privileges, ((GrantStatement) ss).grantees));
		case 7:
			return new Integer(createCatalog(((CreateCatalogStatement) ss).ifNotExists != null,
					((CreateCatalogStatement) ss).catalog));
		case 8:
		{
			CreateDatabaseStatement cds = (CreateDatabaseStatement) ss;
			InputStream udt = null;
			// A source parameter is bound to the current parameter set, and only an InputStream
			// value is used. Any other value leaves udt null, and createDatabase then refuses with
			// 393216.
			if (cds.source != null)
			{
				Parameter holder = cds.source;
				holder.bind(cq.parameterSet);
				Object val = holder.getValue(getOptions().valueContext, getCharset());
				if (val instanceof InputStream)
					udt = (InputStream) val;
			}
			return new Integer(createDatabase(cds.ifNotExists != null, cds.databaseName, udt));
		}
		case 9:
			return new Integer(UserCommands.revoke(this, ((RevokeStatement) ss).privileges,
					((RevokeStatement) ss).grantees));
		case 10:
			releaseCachedStatements();
			commit();
			return new Integer(alterTable(((AlterTableStatement) ss).ifExists != null,
					((AlterTableStatement) ss).table, ((AlterTableStatement) ss).change));
		case 12:
			return new Integer(SqlExecutor.setTableLocks(((LockTablesStatement) ss).tables, true, this));
		case 13:
			return new Integer(SqlExecutor.setTableLocks(((UnlockTablesStatement) ss).tables, false, this));
		case 14:
			releaseCachedStatements();
			commit();
			return new Integer(dropUser(((DropUserStatement) ss).ifExists != null,
					((DropUserStatement) ss).user));
		case 15:
			releaseCachedStatements();
			commit();
			return new Integer(dropSchema(((DropSchemaStatement) ss).ifExists != null,
					((DropSchemaStatement) ss).schema));
		case 16:
			releaseCachedStatements();
			commit();
			return new Integer(truncateDatabase(((TruncateDatabaseStatement) ss).ifExists != null,
					((TruncateDatabaseStatement) ss).database));
		case 17:
			releaseCachedStatements();
			commit();
			return new Integer(createSchemaStatement(((CreateSchemaStatement) ss).ifNotExists != null,
					((CreateSchemaStatement) ss).schema));
		case 18:
			releaseCachedStatements();
			commit();
			return new Integer(dropCatalog(((DropCatalogStatement) ss).ifExists != null,
					((DropCatalogStatement) ss).catalog));
		case 19:
			releaseCachedStatements();
			commit();
			return new Integer(dropDatabase(((DropDatabaseStatement) ss).ifExists != null,
					((DropDatabaseStatement) ss).database));
		case 20:
			releaseCachedStatements();
			commit();
			return new Integer(createTable(((CreateTableStatement) ss).ifNotExists != null,
					((CreateTableStatement) ss).table, ((CreateTableStatement) ss).columns,
					((CreateTableStatement) ss).children));
		case 21:
			releaseCachedStatements();
			commit();
			return new Integer(dropView((DropViewStatement) ss));
		case 22:
			return new Integer(UserCommands.createUser(this, ((CreateUserStatement) ss).ifNotExists != null,
					((CreateUserStatement) ss).user));
		case 23:
			releaseCachedStatements();
			commit();
			return new Integer(dropTable(((DropTableStatement) ss).ifExists != null,
					((DropTableStatement) ss).table));
		case 62:
			if (getOptions().evaluation)
			{
				// The counter is static and keyed by dialect, so inserts from all connections add
				// up. The 499th increment raises limitExceeded.
				recursionCounts[options.dialect]++;
				if (recursionCounts[options.dialect] > 498)
					throw DriverInfo.limitExceeded(getVersionIndex(), getDatabaseProductName());
			}
			return new Integer(SqlExecutor.executeInsert(cq.inUse, (InsertInput) inputParams, cs, st, parameter, getOptions()));
		case 63:
		case 64:
		{
			if (getOptions().evaluation)
			{
				// Remote connections add 1 per query and local ones 10. Locally, 49 queries reach
				// 490, and the 50th reaches 500 and raises limitExceeded. This branch also caps
				// st.rowLimit at 100 or 1000 by dialect.
				if (options.remote)
					recursionCounts[options.dialect]++;
				else
					recursionCounts[options.dialect] += 10;
				if (recursionCounts[options.dialect] > 490)
					throw DriverInfo.limitExceeded(getVersionIndex(), getDatabaseProductName());
				switch (options.dialect)
				{
				case 12:
				case 14:
				case 16:
				case 18:
				case 20:
					st.rowLimit = 100L;
					break;
				default:
					st.rowLimit = 1000L;
					break;
				}
			}
			SelectInput qsp = (SelectInput) inputParams;
			FileHandle outFile = null;
			boolean csv = true;
			if (qsp.outfile != null)
			{
				// Writing an outfile is refused on a read-only connection with 147456, before any
				// file is touched.
				if (isReadOnly())
					throw SQLState.SQLException("Error: SELECT INTO OUTFILE sql can't be used for readonly connection",
							147456);
				// Outfiles are placed in the root directory, or in the root file's parent.
				FileHandle dir = getOptions().rootFile;
				if (dir.isFile())
					dir = dir.getParent();
				String name = qsp.outfile;
				int len = name.length();
				// an outfile with .xml extension is written as xml, else as csv
				if (len > 4 && name.charAt(len - 4) == '.'
						&& (name.charAt(len - 3) == 'x' || name.charAt(len - 3) == 'X')
						&& (name.charAt(len - 2) == 'm' || name.charAt(len - 2) == 'M')
						&& (name.charAt(len - 1) == 'l' || name.charAt(len - 1) == 'L'))
				{
					// A name ending in ".xml", in any letter case and longer than 4 characters, is
					// used as the file name and written as XML. "r.XML" is such a name, while
					// ".xml" alone is not.
					outFile = dir.getChild(name);
					csv = false;
				}
				else
				{
					// Other names get the csvfileExtension property as extension, or "csv" when
					// the property is missing or ".". With no property, "out" becomes out.csv.
					String extension = options.properties.getProperty("csvfileExtension");
					if (extension == null || extension.equalsIgnoreCase("."))
						extension = "csv";
					outFile = dir.getChildWithExtension(name, extension);
				}
				// The target must lie inside the chosen directory unless it is a virtual handle,
				// and an existing directory of the same name is refused. Both cases raise 245760.
				if (!dir.contains(outFile) && !(outFile instanceof VirtualFileHandle))
					throw SQLState.SQLException("Failed to select into outfile " + name
							+ " since it is an invalid file name.", 245760);
				if (outFile.exists() && !outFile.isFile())
					throw SQLState.SQLException("Failed to select into outfile " + outFile
							+ " because there is a directory with the same name.", 245760);
			}
			if (st.rowLimit > 4096L && getOptions().rowLimitLevel > 0)
				st.rowLimit = (int) (SystemTime.now() % 4096L / 12L);
			// The result set is produced first and exported afterwards. The same result set is
			// also returned to the caller.
			ResultSetImpl rs = SqlExecutor.executeSelect(cq.inUse, qsp, cs, st, st.getMaxRows(), st.getFetchSize(), false,
					false, getOptions());
			if (outFile != null)
			{
				if (csv)
					SqlExecutor.exportCsv(rs, outFile, getConnectionProperties(), getOptions());
				else
					SqlExecutor.exportXml(rs, outFile, getConnectionProperties(), getOptions());
			}
			return rs;
		}
		case 65:
			if (getOptions().evaluation)
			{
				recursionCounts[options.dialect]++;
				if (recursionCounts[options.dialect] > 499)
					throw DriverInfo.limitExceeded(getVersionIndex(), getDatabaseProductName());
			}
			return new Integer(SqlExecutor.executeUpdate(cq.inUse, (UpdateInput) inputParams, cs, st, getOptions()));
		case 66:
			return new Integer(SqlExecutor.executeDelete(cq.inUse, (DeleteInput) inputParams, cs, st, getOptions()));
		case 73:
			return new Integer(SqlExecutor.executeLoad((LoadStatement) ss,
					cq, getOptions().valueContext, options.charset));
		case 114:
			releaseCachedStatements();
			commit();
			return new Integer(alterConstraints(((AlterConstraintsStatement) ss).table,
					((AlterConstraintsStatement) ss).constraints));
		case 135:
		case 136:
		{
			TransactionMode cap = null;
			// A SetTransactionStatement only applies its mode. A StartTransactionStatement first
			// turns autoCommit off, which commits any open work through setAutoCommit.
			if (ss instanceof SetTransactionStatement)
			{
				cap = ((SetTransactionStatement) ss).mode;
			}
			else
			{
				setAutoCommit(false);
				cap = ((StartTransactionStatement) ss).mode;
			}
			// setTransactionIsolation commits before changing level, so a START or SET with an
			// isolation also commits outstanding work.
			if (cap != null)
			{
				// -80298029 marks an unspecified isolation level
				if (cap.isolation != -80298029)
					setTransactionIsolation(cap.isolation);
				if (cap.readOnly != null)
					setReadOnly(cap.readOnly);
			}
			return Constants.DONE;
		}
		case 145:
			commit();
			return Constants.DONE;
		// setSavepointName treats a null savepoint as a full rollback, so a plain ROLLBACK
		// statement lands there too.
		case 146:
			setSavepointName(((RollbackStatement) ss).savepoint);
			return Constants.DONE;
		// Type 148 covers both creating a named savepoint and releasing one; the statement's class
		// decides which.
		case 148:
			if (ss instanceof SavepointStatement)
			{
				createSavepointNamed(((SavepointStatement) ss).name);
			}
			else
				releaseSavepointName(((ReleaseSavepointStatement) ss).name);
			return Constants.DONE;
		// Only a CallableStatementImpl can run a procedure; any other statement gets error 270337.
		case 150:
			if (st instanceof CallableStatementImpl)
			{
				// exec the procedure and get CallableStatement for OUT parameter
				return ((CallableStatementImpl) st).executeProcedure((ProcedureCallStatement) ss,
						actionType);
			}
			throw SQLState.SQLException(
					"Stored procedure can be only used in CallableStatement"
					, 270337);
		case 155:
			return new Integer(SqlExecutor.executeBulk((BulkStatement) ss,
					cq, getOptions().valueContext, options.charset));
		case 156:
		{
			// a comment returns a single-column result set for queries
			if (actionType != 63 && actionType != 64)
				return null;
			// One row and one column named COMMENT holding the statement text. The display size is
			// computed from that text.
			ObjectArrayList rows = new ObjectArrayList(1);
			rows.add(new Object[]
			{ ss.text });
			ColumnInfo[] columns =
			{ new ColumnInfo(null, 0, "COMMENT", 12, 1,
					Values.getDisplaySize(ss.text, getOptions().valueContext), 0, 0, options.charset) };
			ListResultSet rs = new ListResultSet(columns, rows, options.charset);
			rs.setStatement(st);
			return rs;
		}
		default:
			throw SQLState.SQLException("Inner error: an unsupported sql type: "
					+ ss.type + " for " + cq.getSql(), 40960);
		}
	}

	protected abstract int createTable(boolean mayExist, QualifiedName tableName,
			ObjectArrayList columns, ObjectArrayList[] childrenQueries) throws SQLException;

	protected abstract int createTableFromStream(boolean mayExist, QualifiedName tableName,
			InputStream udt) throws SQLException;

	protected abstract int dropTable(boolean mayExist, QualifiedName toName)
			throws SQLException;

	// ////////////////////////////////////////////////////////////
	// view cache
	// ////////////////////////////////////////////////////////////
	protected synchronized ViewState getViewState(
			String catalog) throws SQLException
	{
		// A null catalog is cached under the key "". The method is synchronized on the connection,
		// so the creation and reload below run one at a time.
		String connKey = (catalog == null ? "" : catalog);
		ViewState viewState = (ViewState) viewCache.get(connKey);
		if (viewState == null)
		{
			viewState = new ViewState();
			viewCache.put(connKey, viewState);

			// On first use for a catalog, the views file is located. A file root gets a file named
			// after its base name with the views suffix; a directory root gets hdbview with that
			// suffix inside it.
			FileHandle dbFile = resolveTableHandleQualified(
					catalog, getSchemaName());
			if (dbFile.isFile())
				viewState.file = dbFile.findChildWithExtension(dbFile
						.getBaseName(), viewFileSuffix);
			else
			{
				// catch current db
				viewState.file = dbFile.getChildWithExtension(hdbviewDirName,
						viewFileSuffix);
			}
		}
		// clear for old mode
		if (!viewState.file.exists())
		{
			// A missing file empties the persistent definitions on every call. Temporary views are
			// kept.
			viewState.definitions.clear();
			viewState.index.clear();
		}
		else if (viewState.file.isFile()
				&& viewState.lastModified < viewState.file.lastModified())
		{
			// A reload happens only when the file is newer than the last load. The recorded time
			// is updated first, then the text is parsed and every ViewStatement is indexed by its
			// table key at its position in definitions.
			viewState.lastModified = viewState.file.lastModified();

			// clear old cache
			viewState.definitions.clear();
			viewState.index.clear();

			// reload
			String viewsSQL = readViewText(viewState.file);
			if (viewsSQL.length() > 0)
			{
				ParsedScript bs = parseStatement(viewsSQL);
				for (int i = 0; i < bs.statements.size(); i++)
				{
					SqlStatement ss = (SqlStatement) bs.statements.get(i);
					if (ss instanceof ViewStatement)
					{
						ViewStatement vs = (ViewStatement) ss;
						String key = buildTableKey(this, vs.name);
						viewState.index.put(key, viewState.definitions.size());
						viewState.definitions.add(vs.sql);
					}
				}
			}
		}
		return viewState;
	}

	protected final void addViewRows(int type, ObjectArrayList list,
			String catalog, String schema, String viewPattern,
			String columnPattern) throws SQLException
	{
		// Persistent definitions come first, then temporary ones, and each text is parsed again. A
		// text that fails to parse is skipped without a warning. Type 71 gives 10-column VIEW
		// rows, 61 gives 8-column procedure rows, 62 gives column rows, 63 adds one ProcedureMeta
		// and returns, and other types add nothing.
		ViewState viewState = getViewState(catalog);
		if (viewState != null)
		{
			ObjectArrayList views = new ObjectArrayList(viewState.definitions
					.size()
					+ viewState.temporaryViews.size());
			views.addAll(viewState.definitions);
			views.addArray(viewState.temporaryViews.values(), 0);

			for (int i = 0; i < views.size(); i++)
			{
				String view1 = (String) views.get(i);
				try
				{
					ParsedScript bs = parseStatement(view1);
					// Table-style rows are built only from scripts whose type is 0; other scripts
					// skip to the type 61 test below.
					if (type == 71 && bs.type == 0)
					{
						for (int j = 0; j < bs.statements.size(); j++)
						{
							SqlStatement ss = (SqlStatement) bs.statements
									.get(j);
							if (ss instanceof ViewStatement)
							{
								String matchSchema = ((ViewStatement) ss).name
										.getName();
								if (matchesPattern(matchSchema, viewPattern))
								{
									Object[] vs = new Object[10];
									vs[0] = catalog;
									vs[1] = schema;
									vs[2] = matchSchema;
									vs[3] = "VIEW";
									vs[4] = matchSchema;
									vs[5] = null;
									vs[6] = null;
									vs[7] = null;
									vs[8] = null;
									vs[9] = null;
									list.add(vs);
								}
							}
						}
						continue;
					}
					// Column 3 holds the script type, column 6 the view SQL, and columns 4, 5 and
					// 7 hold the fixed shorts 0, 1 and 2.
					if (type == 61)
					{
						for (int j = 0; j < bs.statements.size(); j++)
						{
							SqlStatement ss = (SqlStatement) bs.statements
									.get(j);
							if (ss instanceof ViewStatement)
							{
								ViewStatement vs = (ViewStatement) ss;
								String matchSchema = vs.name.getName();

								if (matchesPattern(matchSchema, viewPattern))
								{
									Object[] procedureRow = new Object[8];
									procedureRow[0] = catalog;
									procedureRow[1] = schema;
									procedureRow[2] = matchSchema;
									procedureRow[3] = new Short(
											(short) (bs.type));
									procedureRow[4] = new Short(
											(short) (0));
									procedureRow[5] = new Short(
											(short) (1));
									procedureRow[6] = vs.sql;
									procedureRow[7] = new Short(
											(short) (2));
									list.add(procedureRow);
								}
							}
						}
						continue;
					}
					if (type != 63 && type != 62)
						continue;
					// get the column name or procedure sql description
					for (int j = 0; j < bs.statements.size(); j++)
					{
						SqlStatement ss = (SqlStatement) bs.statements
								.get(j);
						if (ss instanceof ViewStatement)
						{
							ViewStatement qsp = (ViewStatement) ss;
							if (matchesPattern(qsp.name.getName(), viewPattern))
							{
								String matchSchema = qsp.name.getName();
								// The declaration is cut after the view name, located with
								// indexOf, and the code starts at the first SELECT in any letter
								// case. For "CREATE VIEW v AS SELECT a FROM t", the code is
								// "SELECT a FROM t".
								String declaration = view1
										.substring(qsp.sql
												.indexOf(matchSchema)
												+ matchSchema.length());
								String code = declaration
										.substring(declaration
												.toUpperCase().indexOf(
														"SELECT"));
								ProcedureMeta meta = new ProcedureMeta(code,
										bs.type, true);
								// Type 63 stops at the first matching view, which is what
								// getProcedureMeta relies on.
								if (type == 63)
								{
									list.add(meta);
									return;
								}
								meta.addColumns(this, list, catalog, null, matchSchema, columnPattern);
							}
						}
					}
				}
				catch (SQLException ioe)
				{}
			}
		}
	}

	/**
	 * Each matching view in a type-0 script is opened as a ViewTable, and its columns are added
	 * under the caller's type, 31 or 32. The table is released in the finally, and any parse or
	 * open failure skips that view without a warning.
	 */
	protected void addViewColumnRowsChecked(int type, ObjectArrayList list,
			String catalog, String schema, String viewPattern,
			String columnPattern) throws SQLException
	{
		ViewState viewState = getViewState(catalog);
		if (viewState != null)
		{
			ObjectArrayList views = new ObjectArrayList(viewState.definitions
					.size()
					+ viewState.temporaryViews.size());
			views.addAll(viewState.definitions);
			views.addArray(viewState.temporaryViews.values(), 0);

			for (int i = 0; i < views.size(); i++)
			{
				String sql = (String) views.get(i);
				try
				{
					ParsedScript bs = parseStatement(sql);
					if (bs.type == 0)
					{
						for (int j = 0; j < bs.statements.size(); j++)
						{
							SqlStatement ss = (SqlStatement) bs.statements
									.get(j);
							if (ss instanceof ViewStatement)
							{
								ViewStatement qsp = (ViewStatement) ss;

								if (matchesPattern(qsp.name.getName(),
										viewPattern))
								{
									ViewTable table = ViewFactory.open(
											this, qsp.name, qsp.sql);
									try
									{
										QueryPlan.addMetadataRows(type, list, table,
												catalog, schema, columnPattern);
									}
									finally
									{
										SqlExecutor.releasePlan(table, getOptions().cacheTimeout);
									}
								}
							}
						}
					}
				}
				catch (SQLException ioe)
				{}
			}
		}
	}

	/**
	 * Keys come from buildTableKey, so the connection catalog is part of them. A temporary view
	 * lives only in memory. A persistent view is appended to the file as encoded SQL plus CRLF,
	 * and replacing one rewrites the whole file. An existing name without replace raises 245760.
	 */
	protected int createView(ViewStatement cq) throws SQLException
	{
		ViewState viewState = getViewState(getCatalog());
		String key = buildTableKey(this, cq.name);
		// Only persistent views are in the index, so a temporary name is checked separately in the
		// branch below.
		int index = viewState.index.indexOf(key);
		if (index < 0)
		{
			if (cq.temporary)
			{
				// in cache
				if ((String) viewState.temporaryViews.get(key) != null
						&& !cq.replace)
					throw SQLState.SQLException("Failed to create view " + key
							+ " because there is a defined view.",
							245760);

				viewState.temporaryViews.put(key, cq.sql);
			}
			else
			{
				// add in cache
				viewState.index.put(key, viewState.definitions.size());
				// The index entry points at the slot being added, which is the current size before
				// the add.
				viewState.definitions.add(cq.sql);

				// append to file
				SerialBuffer o = new SerialBuffer(100);
				o.write(CharsetCodec.encode(cq.sql, this.options.charset));
				o.writeByte((byte) '\r');
				o.writeByte((byte) '\n');

				// Mode 3 with a write at the current size appends, so earlier definitions in the
				// file are untouched.
				DataChannel file = FileAccess.openChannel(viewState.file,
						3, getBlockSize(), getOptions());
				try
				{
					file.write(file.size(), o.getBytes(o.length()),
							0, o.length());
				}
				finally
				{
					file.close();
				}
			}
		}
		else if (!cq.replace)
		{
			throw SQLState.SQLException("Failed to create view " + key
					+ " because there is a defined view.",
					245760);
		}
		else
		{
			// Replacing a persistent view as temporary adds a temporary entry and leaves the
			// persistent definition and file unchanged.
			if (cq.temporary)
				viewState.temporaryViews.put(key, cq.sql);
			else
			{
				// The slot is overwritten in place so the positions held by the index stay valid.
				// The file is then rebuilt from every non-null slot.
				viewState.definitions.replace(index, cq.sql);

				// rewrite the whole file
				SerialBuffer o = new SerialBuffer(100);
				for (int i = 0; i < viewState.definitions.size(); i++)
				{
					String text = (String) viewState.definitions.get(i);
					if (text != null)
					{
						o.write(CharsetCodec.encode(text, options.charset));
						o.writeByte((byte) '\r');
						o.writeByte((byte) '\n');
					}
				}
				DataChannel file = FileAccess.openChannel(viewState.file,
						3, getBlockSize(), getOptions());
				// The length is set to the new size before writing, so a shorter file leaves no
				// trailing bytes from the old content.
				file.setLength(o.length());
				file.write(0L, o.getBytes(o.length()), 0, o.length());
				file.close();
			}
		}
		return 1;
	}

	/**
	 * Persistent views are looked up first, then temporary ones. A missing name returns 0 under IF
	 * EXISTS and otherwise raises 212992; a successful drop returns 1.
	 */
	protected int dropView(DropViewStatement cq) throws SQLException
	{
		ViewState viewState = getViewState(getCatalog());

		String key = buildTableKey(this, cq.name);
		// remove returns the former position, or a negative value when the key was not indexed.
		int index = viewState.index.remove(key);
		if (index < 0)
		{
			if ((String) viewState.temporaryViews.remove(key) == null)
			{
				if (cq.ifExists != null)
					return 0;
				throw SQLState.SQLException("Failed to drop view " + key
						+ " because it doesn't exist.",
						212992);
			}
		}
		else
		{
			// The slot becomes null rather than being removed, so the positions stored for the
			// other views stay correct.
			viewState.definitions.replace(index, null);

			SerialBuffer os = new SerialBuffer(100);
			for (int i = 0; i < viewState.definitions.size(); i++)
			{
				String text = (String) viewState.definitions.get(i);
				if (text != null)
				{
					os.write(CharsetCodec.encode(text, options.charset));
					os.writeByte((byte) '\r');
					os.writeByte((byte) '\n');
				}
			}
			// When no definitions are left, the file is deleted, and getViewState will then clear
			// the cache on its next call.
			if (os.length() == 0)
				viewState.file.delete();
			else
			{
				// rewrite the whole file
				DataChannel w = FileAccess.openChannel(viewState.file,
						3, getBlockSize(), getOptions());
				try
				{
					w.setLength(os.length());
					w.write(0L, os.getBytes(os.length()), 0, os.length());
				}
				finally
				{
					w.close();
				}
			}
		}
		return 1;
	}

	/**
	 * Persistent definitions win over temporary ones with the same key. A name in neither gives
	 * null.
	 */
	protected String getViewDefinition(QualifiedName name) throws SQLException
	{
		ViewState viewState = getViewState(getCatalog());

		String key = buildTableKey(this, name);
		int index = viewState.index.indexOf(key);
		if (index < 0)
		{
			return (String) viewState.temporaryViews.get(key);
		}
		else
			return (String) viewState.definitions.get(index);
	}

	/**
	 * Type 63 makes addViewRows return after the first matching view, so the list holds at most
	 * that one ProcedureMeta. No match raises 212992.
	 */
	protected ProcedureMeta getProcedureMeta(String agName, String ownerName, String name)
			throws SQLException
	{
		ObjectArrayList list = new ObjectArrayList();
		addViewRows(63, list, agName, ownerName, name, null);
		if (list.size() > 0)
			return (ProcedureMeta) list.get(0);
		throw SQLState.SQLException("Stored procedure " + name
				+ " doesn't exist.", 212992);
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// DATABASE METADATA EXT INTERFACE
	//
	// //////////////////////////////////////////////////////////////////////////
	protected ObjectArrayList getProcedures(String agName,
			String ownerName, String name) throws SQLException
	{
		// Same "dbo" gate as the other metadata calls. The rows come from addProcedureRows and are
		// sorted by columns 1 and 2.
		ownerName = normalizeSchemaName(ownerName);
		String schemaName = "dbo";
		ObjectArrayList rowList = new ObjectArrayList();
		if (matchesPattern(schemaName, ownerName))
		{
			addProcedureRows(rowList, normalizeCatalogName(agName), schemaName, stripQuotes(name));
		}

		return sortRows(rowList, new int[]
		{ 1, 2 }, getCharset());
	}

	/**
	 * Procedures are drawn from view definitions, as rows of type 61.
	 */
	protected void addProcedureRows(ObjectArrayList rowList, String agName,
			String schemaName, String name) throws SQLException
	{
		addViewRows(61, rowList, agName, schemaName,
				name, null);
	}

	/**
	 * Uses type 62 of addViewRows. The quote-stripped settings string is the column pattern.
	 */
	protected ObjectArrayList getProcedureColumns(String agName,
			String schemaName, String name, String settings)
			throws SQLException
	{
		schemaName = normalizeSchemaName(schemaName);
		String schemaNamePattern = "dbo";
		ObjectArrayList rows = new ObjectArrayList();
		if (matchesPattern(schemaNamePattern, schemaName))
		{
			addProcedureColumnRows(rows, normalizeCatalogName(agName), schemaNamePattern,
					stripQuotes(name), stripQuotes(settings));
		}

		return sortRows(rows, new int[]
		{ 1, 2 }, getCharset());
	}

	/**
	 * Matching outer quotes are peeled off repeatedly while the string is longer than 2. "'\"t\"'"
	 * becomes "t" and "'a'" becomes "a", but "''" and "\"\"" are left as they are. Null passes
	 * through.
	 */
	protected static final String stripQuotes(String s)
	{
		while (s != null && s.length() > 2
				&& (((s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') || (s
						.charAt(0) == '\"' && s.charAt(s
						.length() - 1) == '\"'))))
			s = s.substring(1, s.length() - 1);
		return s;
	}

	protected final static String normalizeSchemaName(String schema)
	{
		schema = stripQuotes(schema);
		// Default schema names, and a lone double quote, become "dbo", which is the one schema
		// every metadata call matches against.
		if (QualifiedName.isDefaultSchema(schema)
				|| "\"".equals(schema))
			schema = "dbo";

		return schema;
	}

	protected final static String normalizeCatalogName(String catalog)
	{
		catalog = stripQuotes(catalog);
		// Default catalog names, and a lone double quote, become "_CURRENT_", which the file
		// lookups treat as the root.
		if (QualifiedName.isDefaultCatalog(catalog)
				|| "\"".equals(catalog))
			catalog = "_CURRENT_";

		return catalog;
	}

	protected void addProcedureColumnRows(ObjectArrayList rows,
			String agName, String schemaName, String name, String settings)
			throws SQLException
	{
		addViewRows(62, rows, agName, schemaName,
				name, settings);
	}

	protected abstract int createSchemaStatement(boolean mayExist,
			QualifiedName schemaName) throws SQLException;

	protected abstract int dropSchema(boolean mayExist, QualifiedName schemaName)
			throws SQLException;

	protected abstract int alterTable(boolean mayExist, QualifiedName toName,
			TableChange strategy) throws SQLException;

	protected abstract int createIndex(boolean mayExist, QualifiedName name,
			String constraintText, boolean unique, IndexColumn[] columns)
			throws SQLException;

	protected abstract int createConstraint(boolean mayExtst, QualifiedName name,
			String ndeText, ObjectArrayList constraints)
			throws SQLException;

	protected abstract int alterConstraints(QualifiedName name, ObjectArrayList constraints)
			throws SQLException;

	protected int dropDatabase(boolean mayExist, String dbName)
			throws SQLException
	{
		// The compressed-suffix check runs on the name as passed, before quotes are stripped.
		if (!FileHandle.hasCompressedSuffix(dbName))
			throw SQLState.SQLException("Refuse to drop database " + dbName
					+ " since it has not compressed file suffix.",
					249856);
		dbName = stripQuotes(dbName);
		if (dbName != null && dbName.length() > 0)
		{
			FileHandle dbFile = getOptions().rootFile
					.getChild(dbName);
			// The target must lie inside the root unless it is a virtual handle. A missing target
			// returns 0 when that is allowed; otherwise it, or a target that is not an archive,
			// raises 249856. Success deletes the file and returns 1.
			if (getOptions().rootFile.contains(dbFile) || dbFile instanceof VirtualFileHandle)
			{
				if (!dbFile.exists())
				{
					if (mayExist)
						return 0;
					throw SQLState.SQLException("Failed to drop database " + dbFile
							+ " because it doesn't exist.",
							249856);
				}
				if (!dbFile.isArchive())
					throw SQLState.SQLException("Failed to drop database " + dbFile
							+ " because it is a directory, not a file.",
							249856);

				dbFile.delete();
				return 1;
			}
		}
		throw SQLState.SQLException("Failed to drop database " + dbName
				+ " since it is an invalid database name.",
				249856);
	}

	/**
	 * Returns 0 without doing anything; dropUser and dropCatalog below do the same.
	 */
	protected int truncateDatabase(boolean mayExist, String dbName)
			throws SQLException
	{
		return 0;
	}

	protected int dropUser(boolean mayExist, String username)
			throws SQLException
	{
		return 0;
	}

	protected int dropCatalog(boolean mayExist, String catalog) throws SQLException
	{
		return 0;
	}

	/**
	 * Needs a compressed suffix, a target inside the root or virtual, no existing file unless that
	 * is allowed (then 0), and a non-null stream. Parent directories are created as needed and the
	 * stream is written from offset 0. Success returns 1.
	 */
	protected int createDatabase(boolean mayExist, String dbName, InputStream udt) throws SQLException
	{
		if (!FileHandle.hasCompressedSuffix(dbName))
			throw SQLState.SQLException("Refuse to create database " + dbName
					+ " since it has not compressed file suffix.",
					249856);
		dbName = stripQuotes(dbName);
		if (dbName != null && dbName.length() > 0)
		{
			FileHandle dbFile =
				getOptions().rootFile.getChild(dbName);
			if (getOptions().rootFile.contains(dbFile) || dbFile instanceof VirtualFileHandle)
			{
				if (dbFile.exists())
				{
					if (mayExist)
						return 0;
					throw SQLState.SQLException("Failed to create database " + dbName
							+ " since it exists.",
							249856);
				}

				// Without a stream there is nothing to write, so the name is refused with 393216
				// instead of creating an empty database.
				if (udt == null)
					throw SQLState.SQLException("Can not create database " + dbName
							+ " for null inputstream.",
							393216);

				try
				{
					FileHandle parent = dbFile.getParent();
					if (!parent.exists() && !parent.mkdirs())
						throw SQLState.SQLException(
								"Failed to create directory " + parent,
								393216);

					// Any failure inside this try, including the directory error just above, is
					// rethrown as a generic 249856 error naming the database.
					DataChannel fm = FileAccess.openChannel(dbFile,
							1, getBlockSize(), getOptions());
					try
					{
						// don't close the inputstream from blob
						fm.writeFrom(0L, udt);
					}
					finally
					{
						fm.close();
					}
					return 1;
				}
				catch (Exception e)
				{
					throw SQLState.SQLException("Failed to create database " + dbName + ".",
							249856);
				}
			}
		}
		throw SQLState.SQLException("Failed to create database " + dbName
				+ " since it is an invalid database name.",
				249856);
	}

	protected int createCatalog(boolean mayExist, String catalog) throws SQLException
	{
		catalog = stripQuotes(catalog);
		// Null, empty and "_CURRENT_" are refused, because "_CURRENT_" already means the root in
		// every lookup.
		if (catalog == null || catalog.length() <= 0
				|| catalog.equalsIgnoreCase("_CURRENT_"))
			throw SQLState.SQLException(
					"Failed to create catalog " + catalog
							+ " since it is an invalid catalog name.",
					249856);

		FileHandle dbFile =
			getOptions().rootFile.getChild(catalog);
		if (!getOptions().rootFile.contains(dbFile))
			throw SQLState.SQLException("Failed to create catalog " + catalog
					+ " since it is an invalid catalog name.",
					249856);
		// A new directory tree gives 1. An existing one gives 0 when that is allowed and 249856
		// otherwise. A failed mkdirs also raises 249856.
		if (!dbFile.exists())
		{
			if (dbFile.mkdirs())
				return 1;
			throw SQLState.SQLException("Failed to create catalog " + catalog + ".",
					249856);
		}
		if (!mayExist)
			throw SQLState.SQLException("Failed to create catalog " + catalog
					+ " since it exists.",
					249856);
		return 0;
	}

	protected String readViewText(FileHandle dbFile)
			throws SQLException
	{
		// The length is cast to int and used to size the buffer. An empty file returns "" without
		// opening a channel.
		int sz = (int) dbFile.length();
		if (sz > 0)
		{
			// read sql
			DataChannel file = FileAccess.openChannel(dbFile,
					6, getBlockSize(), getOptions());
			try
			{
				StringBuffer text = new StringBuffer(sz);
				int pointer = 0;
				SerialBuffer o = new SerialBuffer(
						100);
				byte[] buf = new byte[512];
				int readed = 0;
				// readLine returns the bytes consumed, which advance the file position. Zero or
				// less ends the loop.
				while ((readed = file.readLine(pointer, o, buf)) > 0)
				{
					pointer += readed;
					String sql = o.readLine(getOptions()
							.charset);
					o.reset();
					// Blank lines are dropped, and each kept line gets CRLF, the same separator
					// createView writes.
					if (sql == null || sql.length() == 0)
						continue;
					text.append(sql);
					text.append('\r');
					text.append('\n');
				}
				return text.toString();
			}
			finally
			{
				file.close();
				file = null;
			}
		}
		else
			return "";
	}

	/**
	 * Locate the table file of a qualified table name within the container.
	 * A dotted table name may be opened directly as a file when toFile is set;
	 * otherwise the table types are tried as file extensions.
	 */
	protected final static FileHandle locateTable(
			AbstractConnection fs, FileHandle container,
			QualifiedName tableName, String[] tableTypes, boolean toFile)
			throws SQLException
	{
		// The key includes catalog and schema prefixes. A dotted name with toFile set is tried as
		// a direct path and used only if it can be read; otherwise the table types are tried as
		// extensions.
		FileHandle tableFile = null;
		String preloadName = buildTableKey(fs, tableName);

		if (toFile && tableName.getName().indexOf('.') > 0)
		{
			tableFile = container.getChild(preloadName);
			if (tableFile.canRead())
				return tableFile;
		}

		return resolveChildByName(container, preloadName,
				tableTypes);
	}

	/**
	 * Catalog, schema and name are joined with '/'. When the result has no separator, the
	 * connection catalog is prefixed: "t" with catalog "sales" becomes "sales/t", while "db/t"
	 * stays as it is. getCatalog runs checkOpen, so this throws on a closed connection.
	 */
	private final static String buildTableKey(AbstractConnection c,
			QualifiedName qname) throws SQLException
	{
		StringBuffer name = new StringBuffer(64);
		if (qname.getCatalog() != null)
		{
			name.append(qname.getCatalog());
			name.append('/');
		}
		if (qname.getSchema() != null)
		{
			name.append(qname.getSchema());
			name.append('/');
		}
		name.append(qname.getName());
		String preloadName = name.toString();

		// if a catalog is set and the name doesn't contain a separator, add catalog/ to name
		if (c.getCatalog() != null
				&& FileHandle.indexOfSeparator(preloadName) == -1)
		{
			name.insert(0, '/');
			name.insert(0, c.getCatalog());
			preloadName = name.toString();
		}
		return preloadName;
	}

	/**
	 * A cached handle is reused only while its file exists, so a handle for a missing table is
	 * resolved again on every call. The whole cache is cleared once it holds more than 300
	 * entries.
	 */
	protected FileHandle getCachedTableHandle(QualifiedName name)
			throws SQLException
	{
		FileHandle tableFile;
		String key = buildTableKey(this, name);
		synchronized (tableHandleCache)
		{
			tableFile = (FileHandle) tableHandleCache
					.get(key);
			if (tableFile == null || !tableFile.exists())
			{
				tableFile = resolveTableHandle(name);
				if (tableHandleCache.size() > 300)
					tableHandleCache.clear();
				tableHandleCache.put(key, tableFile);
			}
		}
		return tableFile;
	}

	protected abstract FileHandle resolveTableHandle(QualifiedName name)
			throws SQLException;

	// ////////////////////////////////////////////////////////////
	// JDBC3 EXTENSION
	//
	// ////////////////////////////////////////////////////////////
	public void setHoldability(int holdability) throws SQLException
	{
		// Both holdability constants are accepted; any other value raises 139299.
		if (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT
				|| holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			session.holdability = holdability;
		else
			throw SQLState.SQLException(
					"Connection.setHoldability(int holdability) only accept "
							+ "ResultSet.HOLD_CURSORS_OVER_COMMIT", 139299);
	}

	public int getHoldability() throws SQLException
	{
		return session.holdability;
	}

	/**
	 * The session's savepoint id and name are wrapped into a java.sql.Savepoint by
	 * createSavepointHandle.
	 */
	public Savepoint setSavepoint() throws SQLException
	{
		synchronized (this)
		{
			SavepointInfo st = createSavepointUnnamed();
			return createSavepointHandle(st.getId(), st.getName());
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		synchronized (this)
		{
			SavepointInfo st = createSavepointNamed(name);
			return createSavepointHandle(st.getId(), st.getName());
		}
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		if (savepoint == null)
			throw SQLState.SQLException("savepoint is null", 139299);
		SQLException topSQLException = null;
		synchronized (this)
		{
			// Check for a closed connection.
			checkOpen();

			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit", 139299);

			// Rollback to the savepoint.
			try
			{
				// Rolls back by the savepoint's name; the session looks it up by that name.
				session.rollbackTo(savepoint.getSavepointName());
			}
			catch (SQLException sqlse)
			{
				topSQLException = sqlse;
			}
		}
		if (topSQLException != null)
			throw topSQLException;
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		if (savepoint == null)
			throw SQLState.SQLException("savepoint is null", 139299);
		SQLException topSQLException = null;
		synchronized (this)
		{
			// Check for a closed connection.
			checkOpen();

			if (session.autoCommit)
				throw SQLState.SQLException("connection is autocommit", 139299);

			// Release the savepoint.
			try
			{
				session.releaseSavepoint(savepoint.getSavepointName());
			}
			catch (SQLException sqlse)
			{
				topSQLException = sqlse;
			}
		}
		if (topSQLException != null)
			throw topSQLException;
	}

	/**
	 * RETURN_GENERATED_KEYS becomes Boolean.TRUE as keyColInfo, and any other flag becomes null.
	 */
	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys)
			throws SQLException
	{
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, session.holdability,
				autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS
						? Boolean.TRUE : null);
	}

	/**
	 * The column index and column name overloads pass their arrays as keyColInfo unchanged.
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException
	{
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, session.holdability, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException
	{
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, session.holdability, columnNames);
	}

	private final static int checkResultSetType(int rs_type) throws SQLException
	{
		switch (rs_type)
		{
		case ResultSet.TYPE_FORWARD_ONLY:
		case ResultSet.TYPE_SCROLL_INSENSITIVE:
		case ResultSet.TYPE_SCROLL_SENSITIVE:
			return rs_type;
		default:
			throw SQLState.SQLException("Invalid resultSet type: " + rs_type,
					139299);
		}
	}

	private final static int checkResultSetConcurrency(int rs_concurrency)
			throws SQLException
	{
		switch (rs_concurrency)
		{
		case ResultSet.CONCUR_READ_ONLY:
		case ResultSet.CONCUR_UPDATABLE:
			return rs_concurrency;
		default:
			throw SQLState.SQLException(
				"Invalid resultSet concurrency: " + rs_concurrency,
					139299);
		}
	}

	/**
	 * A null ext means the path must name a database directory or archive.
	 */
	public static void initRootFile(DriverOptions options) throws SQLException
	{
		initRootFile(options, null);
	}

	/**
	 * check if the file is a directory or database file
	 *
	 * @param options
	 * @param ext
	 *            null to require a database directory, the accepted file
	 *            suffixes, or an array receiving the suffix of the file
	 * @throws SQLException
	 *             if not valid
	 */
	public static void initRootFile(DriverOptions options, Object ext)
			throws SQLException
	{
		// table file name
		String name = options.databasePath;
		// An empty or missing path gives an in-memory root. Otherwise an archive is accepted at
		// once. A file is checked against ext. A non-existent local path is refused with 188416,
		// and other non-archive handles become the root as they are.
		if (name != null && name.length() > 0)
		{
			FileHandle fileHandle = FileAccess.open(name, options);
			if (!fileHandle.isArchive())
			{
				if (fileHandle.isFile())
				{
					// A null ext refuses a plain file. A String[] ext requires the file's
					// extension to be in the list.
					if (ext == null)
						throw SQLState.SQLException(name
								+ " isn't a database directory path!",
								188416);
					// a file already and standardize names
					else if (ext instanceof String[])
					{
						String[] suffixes = (String[]) ext;
						if (fileHandle.getExtension() == null
								|| ArrayUtils.indexOf(suffixes, fileHandle.getExtension()) < 0)
							throw SQLState.SQLException(name
									+ " isn't a database file with correct suffix!",
									188416);
					}
					else // return the suffix and use the parent directory
					{
						// Any other ext must be an Object[] that receives the extension. The root
						// becomes the file's directory: "data/t.csv" stores "csv" and roots at
						// "data".
						Object[] tmp = (Object[]) ext;
						tmp[0] = fileHandle.getExtension();
						fileHandle = fileHandle.getParent();
					}
				}
				else if (fileHandle.isLocal() && !fileHandle.isArchive())
					throw SQLState.SQLException(name
							+ " doesn't exist or can't be accessed."
							+ " If you're using mapped drives to access database files,"
							+ " you may need to check the security permissions.",
							188416);
			}
			options.rootFile = fileHandle;
		}
		else
			options.rootFile = new MemoryFileHandle(null, options);
	}

	// //////////////////////////
	// Tool Methods
	// //////////////////////////
	protected static boolean matchesPattern(String name,
			String asteriskPattern)
	{
		// an empty pattern or a single % matches everything
		if (asteriskPattern == null || asteriskPattern.length() == 0
				|| (asteriskPattern.length() == 1 && asteriskPattern.charAt(0) == '%'))
			return true;
		else
			return LikeMatcher.matches(name.toLowerCase(), asteriskPattern
					.toLowerCase());
	}

	/**
	 * The parser is reset and run under its own monitor because one instance serves the whole
	 * connection. Parser error 172032 is rewrapped as 270337 with the SQL and cause, and other
	 * SQLExceptions pass through. Other exceptions become 270337 without their cause, while Errors
	 * keep theirs.
	 */
	protected ParsedScript parseStatement(String sql)
			throws SQLException
	{
		ParsedScript parserStmt = null;
		try
		{
			synchronized (sqlParser)
			{
				sqlParser.reset(sql);
				parserStmt = (ParsedScript) sqlParser
						.parse().value;
			}
		}
		catch (SQLException t)
		{
			if (t.getErrorCode() == 172032)
				throw SQLState.SQLException("Can't parse " + sql + "!", t, 270337);
			throw t;
		}
		catch (Exception e)
		{
			throw SQLState.SQLException("Can't parse " + sql + "!", 270337);
		}
		catch (Error e)
		{
			throw SQLState.SQLException("Can't parse " + sql + "!", e, 270337);
		}
		return parserStmt;
	}

	// ////////////////////////////////////////////////////////////////////
	// OPTIONAL interface
	// ////////////////////////////////////////////////////////////////////
	protected ObjectArrayList getFunctionColumns(String arg0,
			String arg1, String arg2) throws SQLException
	{
		arg1 = normalizeSchemaName(arg1);
		String schemaName = "dbo";
		ObjectArrayList rowList = new ObjectArrayList();
		// Only subclasses with included catalogs produce rows. Each table found gives {catalog,
		// key, first name, second name, null}, with the names taken from getColumnNames(1, file),
		// and the rows are sorted by columns 0 and 1.
		if (this.getIncludedCatalogs() != null && matchesPattern(schemaName, arg1))
		{
			arg0 = normalizeCatalogName(arg0);
			ObjectArrayList tables = new ObjectArrayList();
			ObjectArrayList keys = new ObjectArrayList();
			collectTableNames(tables, keys, arg0, schemaName);

			for (int i = 0; i < tables.size(); i++)
			{
				Object[] row = new Object[5];
				row[0] = arg0;
				row[1] = keys.get(i);
				String[] columnNames = getColumnNames(1, tables.get(i));
				row[2] = columnNames[0];
				row[3] = columnNames[1];
				rowList.add(row);
			}
		}

		return sortRows(rowList, new int[] { 0, 1 }, getCharset());
	}

	// table files in a family or table file is accepted
	protected void collectTableNames(ObjectArrayList pList,
			ObjectArrayList objectList, String agName, String schemaName)
			throws SQLException
	{
		FileHandle targetTable = null;
		String basename = null;
		// A concrete catalog name is opened as root/name and used as the key prefix, with
		// "_CURRENT_" as target. This needs no included catalogs and no "%", "_" or "_CURRENT_" in
		// the name. Anything else starts at the root with no prefix and the catalog as target.
		if (agName != null && !agName.equalsIgnoreCase("_CURRENT_")
				&& this.getIncludedCatalogs() == null
				&& agName.indexOf('%') < 0
				&& agName.indexOf('_') < 0)
		{
			targetTable = resolveTableHandleQualified(agName,
					schemaName);
			basename = agName;
			agName = "_CURRENT_";
		}
		else
		{
			targetTable = resolveTableHandleQualified(null,
					schemaName);
			basename = null;
		}
		// Recursively collect all matching databases and tables.
		if (targetTable.exists())
		{
			// A missing start directory yields no rows and no error.
			collectTableNames(this, pList,
					objectList, basename, targetTable, agName);
		}
	}

	/**
	 * Null here; getFunctionColumns reads the first two entries of whatever an override returns.
	 */
	protected String[] getColumnNames(int type, Object table) throws SQLException
	{
		return null;
	}

	private String schemaName;

	public void setSchemaName(String name) throws SQLException
	{
		schemaName = name;
	}

	public String getSchemaName() throws SQLException
	{
		return schemaName;
	}

	public static int getMajorVersion()
	{
		return 3;
	}

	/**
	 * Codes 3, 4 and 6 give 4; 1 and every other code give 12.
	 */
	public static int getDefaultSizeFor(int jdbcType)
	{
		switch (jdbcType)
		{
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

	/**
	 * Recycling a connection only resets it through closeQuietly; it stays open for reuse.
	 */
	public void recycle() throws SQLException
	{
		closeQuietly();
	}

	// Rolls back and closes all statements but leaves the connection open.
	public void closeQuietly() throws SQLException
	{
		// Differs from close in that the closed flag is left false and the session is not
		// released. metaData is kept and no event is fired, so the connection stays usable.
		synchronized (this)
		{
			// Unlike close, there is no check outside the lock; the flag is read only under the
			// monitor.
			if (closed)
				return;
			releaseCachedStatements();
			Statement stmt = null;
			SQLException topSQLException = null;
			try
			{
				session.rollback();
			}
			catch (SQLException sqe)
			{
				topSQLException = sqe;
			}
			try
			{
				// Same drain order as close: remove each entry first, then close the statement,
				// recomputing the index from the size each time.
				synchronized (statements)
				{
					for (int i = statements.size() - 1; i >= 0; i = statements
							.size() - 1)
					{
						if (options.remote)
							stmt = (Statement) statements.get(i);
						else
							stmt = (Statement) ((WeakReference) statements
									.get(i)).get();
						// do this no matter WeakReference is null or not
						statements.remove(i);
						// now close the statement
						if (stmt != null)
						{
							try
							{
								stmt.close();
							}
							catch (SQLException ex)
							{
								ex.setNextException(topSQLException);
								topSQLException = ex;
							}
						}
					}
				}
			}
			finally
			{
				// Warnings are cleared here, but collected statement and rollback exceptions are
				// not thrown by this method.
				clearWarnings();
			}
		}
	}


	// Dispatches a connection function call by its code; arguments are read from the buffer.
	public Object callFunction(int typeCode, SerialBuffer varsBuffer) throws SQLException
	{
		// Arguments come as one object read from the buffer: arrays of ints or booleans for flags,
		// and Object[] for multi-argument calls. Savepoints travel back as {int[]{id}, name}.
		// Errors caught here, and unknown codes, are returned as SQLException objects rather than
		// thrown.
		try
		{
			Object[] os;
			switch (typeCode)
			{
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
			// The int array carries type, concurrency and holdability in that order; 8261 uses the
			// same triple for prepareCall.
			case 8193:
			{
				int[] i3 = (int[]) varsBuffer.readObject();
				return createStatement(i3[0], i3[1], i3[2]);
			}
			case 8194:
			{
				Object[] os4 = (Object[]) varsBuffer.readObject();
				String strStatement = (String) os4[0];
				int[] i4 = (int[]) os4[1];
				return prepareStatement(strStatement, i4[0], i4[1], i4[2], os4[2]);
			}
			case 8195:
				setAutoCommit(((boolean[]) varsBuffer.readObject())[0]);
				return null;
			case 8196:
				setCatalog((String) varsBuffer.readObject());
				return null;
			case 8197:
				setHoldability(((int[]) varsBuffer.readObject())[0]);
				return null;
			case 8198:
				setReadOnly(((boolean[]) varsBuffer.readObject())[0]);
				return null;
			case 8199:
				setTransactionIsolation(((int[]) varsBuffer.readObject())[0]);
				return null;
			case 8200:
				return getDatabaseProductName();
			case 8201:
				return getDriverVersionString();
			case 8208:
				os = (Object[]) varsBuffer.readObject();
				return getProcedure((String) os[0], (String) os[1], (String) os[2], (String[]) os[3]);
			case 8209:
				os = (Object[]) varsBuffer.readObject();
				return getColumnsForTable((String) os[0], (String) os[1], (String) os[2], (String) os[3]);
			case 8210:
				os = (Object[]) varsBuffer.readObject();
				return getIndexInfoAll((String) os[0], (String) os[1], (String) os[2], (String) os[3]);
			case 8211:
				os = (Object[]) varsBuffer.readObject();
				return getSchemas((String) os[0], (String) os[1]);
			case 8212:
				return getSchemaNamesAll();
			case 8213:
				return getTableTypesList();
			case 8214:
				return getTypeInfo();
			case 8215:
			{
				os = (Object[]) varsBuffer.readObject();
				boolean[] m = (boolean[]) os[3];
				return getPrimaryKeys((String) os[0], (String) os[1], (String) os[2], m[0], m[1]);
			}
			case 8216:
				os = (Object[]) varsBuffer.readObject();
				return getImportedKeys((String) os[0], (String) os[1], (String) os[2]);
			case 8217:
				os = (Object[]) varsBuffer.readObject();
				return getIndexInfo((String) os[0], (String) os[1], (String) os[2], ((int[]) os[3])[0],
						((boolean[]) os[4])[0]);
			case 8224:
				os = (Object[]) varsBuffer.readObject();
				return getColumnPrivileges((String) os[0], (String) os[1], (String) os[2]);
			case 8225:
				os = (Object[]) varsBuffer.readObject();
				return getIndexInfoOnly((String) os[0], (String) os[1], (String) os[2]);
			case 8226:
				os = (Object[]) varsBuffer.readObject();
				return getTablePrivileges((String) os[0], (String) os[1], (String) os[2]);
			case 8227:
				os = (Object[]) varsBuffer.readObject();
				return getBestRowIdentifier((String) os[0], (String) os[1], (String) os[2]);
			case 8228:
				os = (Object[]) varsBuffer.readObject();
				// Slot 3 of the argument array is skipped, and slots 4 to 6 carry the foreign
				// catalog, schema and table.
				return getCrossReference((String) os[0], (String) os[1], (String) os[2], (String) os[4], (String) os[5],
						(String) os[6]);
			case 8229:
				os = (Object[]) varsBuffer.readObject();
				return getExportedKeys((String) os[0], (String) os[1], (String) os[2], (int[]) os[3]);
			case 8230:
				os = (Object[]) varsBuffer.readObject();
				return getProcedures((String) os[0], (String) os[1], (String) os[2]);
			case 8231:
				os = (Object[]) varsBuffer.readObject();
				return getProcedureColumns((String) os[0], (String) os[1], (String) os[2], (String) os[3]);
			case 8256:
			{
				SavepointInfo stub = createSavepointUnnamed();
				return new Object[]
				{
					new int[]
					{ stub.getId() }, stub.getName()
				};
			}
			case 8257:
			{
				SavepointInfo stub = createSavepointNamed((String) varsBuffer.readObject());
				return new Object[]
				{
					new int[]
					{ stub.getId() }, stub.getName()
				};
			}
			// A null argument array means a full rollback. Otherwise the savepoint name is in slot
			// 1, as with 8259.
			case 8258:
			{
				os = (Object[]) varsBuffer.readObject();
				if (os == null)
				{
					rollback();
					return null;
				}
				setSavepointName((String) os[1]);
				return null;
			}
			case 8259:
				releaseSavepointName((String) ((Object[]) varsBuffer.readObject())[1]);
				return null;
			case 8260:
				commit();
				return null;
			case 8261:
			{
				os = (Object[]) varsBuffer.readObject();
				String strStatement = (String) os[0];
				int[] i4 = (int[]) os[1];
				return prepareCall(strStatement, i4[0], i4[1], i4[2]);
			}
			default:
				break;
			}
		}
		catch (NullPointerException e)
		{
			// A NullPointerException, such as one from fields nulled by finalize, is turned into a
			// returned error. It reports a closed connection when isClosed is true, and a general
			// failure with code 393216 otherwise.
			if (isClosed())
				return SQLState.SQLException("Failed to use a closed connection object " + this, 32771);
			return SQLState.SQLException("Failed to call connection function " + typeCode, e, 393216);
		}
		// Reached only for a code with no case; the error is returned, not thrown, like the ones
		// above.
		return SQLState.SQLException("Inner Error for call connection function " + typeCode, 393216);
	}
}
