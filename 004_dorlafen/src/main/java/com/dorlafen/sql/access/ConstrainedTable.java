/*
 * Gives the engine a table whose definition, pages and locks come from an AccessDatabase2
 * container. It loads the table definition afresh for each operation, binds column default and
 * computed expressions, and reads column values from cursor snapshots or raw record bytes.
 * Inserts, updates and deletes either write the record at once or, for transactional targets, go
 * to a MemoryTable and the connection log; updateRecord replays a logged entry on commit and
 * markDeleted reverses it on rollback. Referential checks run prepared SQL on the cursor's
 * connection, using key groups that loadKeyConstraints reads from JDBC metadata into the
 * definition. The container, tableInfo, openParams and the shared TableRow cacheContext are
 * instance state, and close clears them.
 */
package com.dorlafen.sql.access;

import com.dorlafen.transfer.AccessMode;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.transfer.PageContext;
import com.dorlafen.storage.LobResource;
import com.dorlafen.expr.Constant;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.Expression;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Bitmap;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.LruCache;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SentinelValues;
import com.dorlafen.sql.AbstractCursor;
import com.dorlafen.sql.BaseIndex;
import com.dorlafen.sql.ResultSetHolder;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnRef;
import com.dorlafen.sql.CachedTable;
import com.dorlafen.sql.ResultHolder;
import com.dorlafen.sql.NamedTarget;
import com.dorlafen.sql.Column2;
import com.dorlafen.sql.ColumnDefinition;
import com.dorlafen.sql.ColumnCatalog;
import com.dorlafen.sql.BaseRowBuffer;
import com.dorlafen.sql.ConnectionContext;
import com.dorlafen.sql.StateBuffer;
import com.dorlafen.sql.IndexChoice;
import com.dorlafen.sql.NameIndexMap;
import com.dorlafen.sql.IndexedRow;
import com.dorlafen.sql.LogEntry;
import com.dorlafen.sql.MemoryTable;
import com.dorlafen.sql.BinaryValue;
import com.dorlafen.sql.RowCache;
import com.dorlafen.sql.QueryCompiler;
import com.dorlafen.sql.TableRow;
import com.dorlafen.sql.SchemaInfo;
import com.dorlafen.sql.StateBuffer;
import com.dorlafen.sql.TableOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Instances are built with a container and TableRef and may be refreshed through initialize; after
 * close, tableContainer is null, so createCursor and getLockSpace throw and getPool returns null.
 */
public class ConstrainedTable extends TableOperation {

	// Specify the jet database container of the table
	AccessDatabase2 tableContainer = null;

	// Table Information
	private TableRow cacheContext = null;
	/**
	 * Given to the constructor. loadTable replaces it with a fresh lookup when its loaded flag is
	 * set, and close sets it to null.
	 */
	TableRef tableInfo = null;
	/**
	 * The session from construction; loadTable uses it for the charset lookup, the definition and
	 * beforeAlter.
	 */
	Session openParams;
	
	/**
	 * Null once close has cleared the container.
	 */
	protected ObjectPool getPool() {
		return (tableContainer != null ? tableContainer.getLocalCache() : null);
	}
	
	
	/**
	 * Load table information from system tables or local buffer.
	 */
	protected AccessTable loadTable() throws SQLException {
		// Fetch buffered Table Information or load it from the database
		boolean wasLoaded = tableInfo.loaded;
		// wasLoaded is read before tableInfo is replaced, so the second check below follows the
		// old reference's flag. The lookup uses the table name and openParams.charset and holds
		// the systemTables lock.
		if (wasLoaded) {
			synchronized(tableContainer.systemTables) {
				tableInfo = tableContainer.systemTables.findObject(getTableName(),openParams.charset, true);
			}
		}
		// The definition is opened every time, so each caller sees the definition current at that
		// call.
		AccessTable def = tableContainer.openTableDefinition(tableInfo, false, openParams);
		if (wasLoaded) {
			synchronized (tableContainer.systemTables) {
				processGeneratedValues(def, openParams);
				// Rebinds expressions and rebuilds the index map (reset requested) while
				// systemTables is still locked.
				beforeAlter(true, true, 6, openParams);
			}
		}
		return def;
	}

	/** The table's name, for the messages of its database (AccessDatabase2). */
	public String getName() {
		return super.getName();
	}

	/**
	 * The key of a table in its database's table cache: the file, the table name (names are
	 * compared without regard to case, so every spelling shares one entry) and the open kind sub.
	 */
	protected static String cacheKey(DatabaseFile file, int sub, String tableName) throws SQLException {
		// Builds the key as file key, '|', upper-cased name, then sub as one char. With file key
		// "db1", sub 65 and "Orders", the result is "db1|ORDERSA".
		return new StringBuffer().append(file.getKey()).append('|').append(tableName.toUpperCase())
				.append((char) sub).toString();
	}

	protected ConstrainedTable(String tableName, AccessDatabase2 container, TableRef tableInfo, String accessMode, int options, int lockTimeout, Session openParams) throws SQLException
	{
		// Passes the table's mode, options and timeout to the superclass, together with the
		// session's lock timeout and flags.
		super(tableName,accessMode,options,lockTimeout, openParams.lockTimeout, openParams.flags);

		// The lock mode is set before anything else. If lockRows fails, the catch resets it with
		// setLockMode(6, 0) and rethrows, so a failed open does not leave the mode in place. close
		// resets it the same way.
		container.setLockMode(6);
		// attached to container: getPool() gives its table cache (the pool this table is an entry of)
		this.tableContainer = container;
	
		try {
			// Only modes for which AccessMode.requiresLock is true take the database row lock.
			if (AccessMode.requiresLock(options)) this.tableContainer.lockRows(3);
		} catch (SQLException e) {
			container.setLockMode(6, 0);
			throw e;
		}
		
		// The reference and session are stored only after the lock step has succeeded.
		this.tableInfo = tableInfo;
		this.openParams = openParams;

	}
	
	// Refresh the table when the schema is re-loaded. The pool hands an instance opened for reading
	// to a writer too: a writing mode raises the database file to "rw" as the constructor does.
	protected void initialize(int lockType, Session openParams) throws SQLException {
		// Same rule as the constructor: a writing mode takes lockRows(3) before the definition is
		// reopened.
		if (AccessMode.requiresLock(lockType)) this.tableContainer.lockRows(3);
		// schemaName is taken from the session's charset field. processGeneratedValues and
		// findColumn use it as the schema argument.
		this.schemaName = openParams.charset;
		processGeneratedValues(
				tableContainer.openTableDefinition(tableInfo, false, openParams), openParams);
	}

	/**
	 * Binds each column's default expression and computed value to this table through a shared
	 * TableRow.
	 */
	private void processGeneratedValues(AccessTable def, Session openParams) throws SQLException {
		// Indexes are applied to this table before any column expression is bound.
		if (def.indexes != null) {
			def.indexes.applyIndexes(this, schemaName, openParams);
		}

		// Get exact values of the default value of the column.
		AccessColumn2 column = null;
		
		// A qualifier naming this table, passed to every bindValue call.
		QualifiedName qualifier = new QualifiedName(getTableName());
		for(int i = 0; i < def.columns.length; i++) {
			column = def.columns[i];
			final Object e = column.getObject();
			// Defaults that are not Expression objects are left as they are.
			if (e instanceof Expression) {
				if (e instanceof Constant) {
					Constant c = (Constant) e;
					String value = c.getString();
					// The constant strings YES and NO (any case) become Boolean values, and NOW is
					// replaced by the parsed expression "now". These three cases skip binding.
					if ("YES".equalsIgnoreCase(value)) {
						c.setValue(Boolean.TRUE);
						continue;
					} else if ("NO".equalsIgnoreCase(value)) {
						c.setValue(Boolean.FALSE);
						continue;
					} else if ("NOW".equalsIgnoreCase(value)) {
						column.setObject(ExprFactory.parse("now"));
						continue;
					}
				}
				// Bind the default expression to this table.
				if (this.cacheContext == null) {
					this.cacheContext = new TableRow(this);
					qualifier = new QualifiedName(getTableName());
				}
				QueryCompiler.bindValue(null, e, this, cacheContext, qualifier, openParams);
			}
			// A column's computed value is bound separately from its default, so a column can have
			// both bound.
			if (column.value != null) {

				if (this.cacheContext == null) {
					this.cacheContext = new TableRow(this);
					qualifier = new QualifiedName(getTableName());
				}
				QueryCompiler.bindValue(null, column.value, this, cacheContext, qualifier, openParams);
			}
		}
	}

	/**
	 * Rebuilds the column map from the definition's indexes. With resetIndex the map is rebuilt
	 * even when it is already filled; without it, only an empty map is filled.
	 */
	protected void beforeAlter(boolean isIndex, boolean resetIndex, int lockType, Session openParams) throws SQLException
	{

		// Calls that are not about indexes do nothing.
		if (!isIndex) {
			return;
		}
		
		// The first call creates an empty map and a result cache sized by the session's
		// columnCapacity.
		if (getColumns() == null) {
			setColumns(new NameIndexMap());
			this.resultCache = new RowCache(openParams.columnCapacity);
		}

		AccessTable def = loadTable();

		// Don't update the indexes information for tables with no available
		// indexes or with pre-loaded indexes, unless a reset is requested
		if (!isIndex || def.indexes == null || (getColumns().size() != 0 && !resetIndex)) {
			return;
		}

		// On reset a new map is filled and installed only at the end. Otherwise the current map,
		// which is empty at this point, is filled in place.
		NameIndexMap indexSet = resetIndex ? new NameIndexMap() : getColumns();

		/* Load Index entries */
		synchronized(indexSet) {
			indexSet.clear();
			for(int i = 0; i < def.indexes.indexes.length; i++) {
				// Binds each index to this table and schema before it is stored.
				def.indexes.indexes[i].apply(getTableName(), getSchemaName());
				// Entries are keyed by the index itself, which no column expression the engine looks
				// its own indexes up by (a column named as its table too) can match.
				indexSet.put(def.indexes.indexes[i], def.indexes.indexes[i]);
			}
			
			// The cached results are dropped together with the old map, because they were built
			// against it.
			if (resetIndex) {
				this.resultCache.clear();
				setColumns(indexSet);
			}
		}
	}



	public int getColumnCount() throws SQLException { 
		AccessTable def = loadTable();
		return def.columnCount;
	}

	protected ColumnCatalog getCatalog() throws SQLException
	{
		AccessTable def = loadTable();
		return def.getColumnMap();
	}

	protected Column2 findColumn(AbstractCursor cursor, ColumnSource colName) throws SQLException
	{
		AccessTable def = loadTable();
		// Looks the column up by its name and the schemaName set in initialize.
		return def.findColumn(colName.getName(), schemaName);
	}

	protected ColumnRef openCursor(NamedTarget rowParent, QualifiedName queryObject, int purpose, Column2 colName, String section, Session openParams) throws SQLException
	{
		// Throws on a closed table before the definition is loaded.
		checkOpen();

		AccessTable def = loadTable();
		AccessColumn column = new AccessColumn(rowParent, queryObject, purpose, colName, section);
		// Specify the field value parser proper to the table definition
		column._dbVersion = def.databaseId;
		return column;
	}

	/** AbstractTable's name for openCursor: the accessor of a column of this table (a file column, Column2). */
	protected ColumnRef openScan(NamedTarget store, QualifiedName spt, int pg, Column sortCol, String sortOrder, Session conn) throws SQLException
	{
		// sortCol must be a Column2; any other Column fails the cast.
		return openCursor(store, spt, pg, (Column2) sortCol, sortOrder, conn);
	}

	/**
	 * Estimates a cache size from the definition. With fixedDataSize 24 and tableId 4096,
	 * recordSize is 32 and the result is 4096/32/2 = 64. A zero fixed size, or a result of zero or
	 * less, gives 8.
	 */
	protected int getDefaultSize() throws SQLException
	{
		AccessTable def = loadTable();
		int cacheSize = 8;
		if (def.fixedDataSize > 0) {

			int recordSize = def.fixedDataSize + 8;
			cacheSize = def.tableId/recordSize/2; 
		}

		if (cacheSize <= 0) {
			cacheSize = 8;
		}
		
		return cacheSize;
	}
	
	protected int getRecordLength()
	{
		// Always reports 0.
		return 0;
	}

	public void close() throws SQLException
	{
		try {
			// The superclass closes first. The container and column map are then cleared under
			// this instance's lock, and tableInfo is cleared even if a step throws.
			super.close();

			synchronized(this) {
				try {
					// Undoes the setLockMode(6) from the constructor. The finally block clears the
					// container and map even when this call throws.
					if (tableContainer != null) tableContainer.setLockMode(6, 0);
				} finally {
					tableContainer = null;
					super.setColumns(null);
				}
			}

			super.releaseResources();
		} finally {
			tableInfo = null;
		}
	}

	
	/**
	 * Picks how a row is locked. With no lock file and container state 2 there is no lock (null).
	 * With no lock file otherwise, the page context locks the encoded row id. With a lock file,
	 * the container locks the row's page.
	 */
	protected LobResource findRowsById(Object cursor, long rowid, boolean update, int lockTimeOut) throws SQLException {
		final LobResource pageLock;
		if (tableContainer.lockFile == null) {
			if (tableContainer.getState() == 2) {
				pageLock = null;
			} else {
				pageLock = createCursor().lock(cursor, encodeRowId(rowid), getRowLockFlags(), update, lockTimeOut);
			}
		} else {
			pageLock = tableContainer.lockPage(this, AccessTable.getPageIndex(rowid), update);
		}
		return pageLock;
	}

	/*--------------------------------------------------------------------------------*
	 * ACCESS : Table Instance
	 *--------------------------------------------------------------------------------*/

	private long encodeRowId(long rowId) throws SQLException {
		// The constant equals 2^56. The page index is shifted 16 bits up and the row index is
		// added: page 3, row 5 gives 2^56 + 196608 + 5.
		return 72057594037927936L + ((long) AccessTable.getPageIndex(rowId) << 16) + AccessTable.getRowIndex(rowId);
	}

	// flags for the row lock
	private long getRowLockFlags() throws SQLException {
		// Always 1, passed as the flags of every row lock in findRowsById.
		return 1L;
	}

	/**
	 * The container's systemTables; a closed table throws with code 393216.
	 */
	protected JetDatabase getLockSpace() throws SQLException {
		if (!isClosed() && tableContainer != null) {
			return tableContainer.systemTables;
		} else {
			throw  SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 393216);
		}
	}

	/*--------------------------------------------------------------------------------*
	 * ACCESS : To PageContext
	 *--------------------------------------------------------------------------------*/

	public DatabaseFile getDataFile() {
		// Null after close instead of an exception, unlike createCursor.
		return tableContainer == null ? null : tableContainer.getConnection();
	}

	/**
	 * Every record read and write in this class goes through the page context returned here, so
	 * all of them throw once the table is closed.
	 */
	protected PageContext createCursor() throws SQLException {
		if (!isClosed() && tableContainer != null) {
			return tableContainer.getDataFile();
		} else {

			throw  SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 393216);
		}
	}

	/** AbstractTable's name for createCursor: the database file the table's pages are read from. */
	protected PageContext openPageContext() throws SQLException {
		return createCursor();
	}

	/**
	 * Always false.
	 */
	public boolean usesSingleName() {
		return false;
	}

	/*--------------------------------------------------------------------------------*
	 * ACCESS : As a Dynamic Table
	 *--------------------------------------------------------------------------------*/

	public long countRows(boolean updateStatistics, int lockType) throws SQLException {
		// The definition counts the records through the page context; updateStatistics is passed
		// through.
		return loadTable().countRecords(createCursor(), updateStatistics);
	}

	/** AbstractTable's column-value hook: the column is the accessor openScan built (a ColumnRef). */
	protected Object readRawValue(Object row, Column column, int flags, String format) throws SQLException {
		return readColumnValue(row, column, flags, format);
	}

	/**
	 * Returns a column's value for a row context. A null context, or a target that is not an
	 * AccessColumn2, gives null.
	 */
	protected Object readColumnValue(Object context, Column col, int targetType, String charset) throws SQLException {
		if (context == null) {
			return null;
		}
		
		// col must be a ColumnRef, as built by openCursor; its target is the file column.
		Column column = ((ColumnRef)  col).getTarget();
		if (!(column instanceof AccessColumn2)) {
			return null;
		}

		// Evaluate the computed value of the column, if any
		AccessColumn2 acol = (AccessColumn2) column;
		// For a computed column, the row is put into the shared TableRow under key getBaseRowId()
		// (0), and the expression is evaluated under the same lock. Without the lock, another
		// thread's row could replace this one before evaluation.
		if (acol.value != null) {
			// Row Cache Context is shared by multiple components, so update a value only if it can be synchronized. 
			synchronized(cacheContext) {
				cacheContext.put(getBaseRowId(), context);
				return ExprFactory.toValue(acol.value, targetType, charset);
			}
		}


		// Read the value from the row snapshot or from the record bytes.
		AccessTable def = loadTable();
		Object value;
		if (context instanceof CursorSnapshot) {
			CursorSnapshot current = (CursorSnapshot) context;
			// A snapshot whose valid flag is set yields null, exactly as the code reads.
			if (current.valid) {
				return null;
			}
			// The column's position indexes the snapshot's parallel nullFlags, lengths and sizes
			// arrays.
			int pageIndex = acol.getPosition();
			value = AccessDataPage.decodeValue(acol, current.nullFlags[pageIndex], current.data, current.lengths[pageIndex], current.sizes[pageIndex], def, def, createCursor());
		} else {
			// Any other context is turned into bytes and read as a whole record from offset 0.
			byte[] ro  = BinaryValue.toBytes(context);
			value = AccessDataPage.readFieldValue(acol, ro, 0, ro.length, def, createCursor());
		}
		
		// Typed columns that are not unsigned and not null are coerced to the charset and fitted
		// to the column by AccessDatabase2.fitColumn.
		if (acol.type != null) {
			if (!acol.unsigned && value != null) {
				AccessDatabase2 container = tableContainer;
				value = AccessDatabase2.fitColumn(getTableName(), acol, CatalogUtils.coerce(value, charset), tableContainer);
			}
		}

		// Trim the padding of text values
		if (targetType == 96) {
			switch (acol.getSqlType()) {
			case Types.CHAR:
			case Types.VARCHAR:
				if (AccessPage.isZero(def.databaseId)) {	
					Object result = ArrayUtils.trimTrailing((byte[]) value, (byte) ' ');
					value = result == SentinelValues.NULL_BYTES ? null : result;
				} else {
					if (value instanceof String) {
						value = AccessDatabase2.stripChar((String) value, ' ', true);
					} else {
						Object result = ArrayUtils.trimTrailing((char[]) value, ' ');
						value = result == SentinelValues.NULL_CHARS ? null : result;
					}
				}
				break;
			}
		} 

		return value;
	}

	/**
	 * Id 0, or any id whose page index is 0, counts as a null row.
	 */
	protected boolean isNullRowId(long rowId)
	{
		return (rowId == 0 || AccessTable.getPageIndex(rowId) == 0);
	}

	
	/**
	 * An id at or above 2147483392, or with page index 8388607, is past the end.
	 */
	public boolean isBeyondEnd(long position, Session openParams) throws SQLException {
		return position >= 2147483392L || AccessTable.getPageIndex(position) == 8388607; 
	}

	/**
	 * The key under which readers put the current record into the shared TableRow.
	 */
	protected long getBaseRowId() {
		return 0;
	}

	/**
	 * Returns the same bound that isBeyondEnd checks, so isBeyondEnd treats this id as past the
	 * end.
	 */
	protected long getIndexedRowId(int lower) {
		return 2147483392L;
	}

	protected long mapRowId(AbstractCursor cursor, long start, long end) throws SQLException {
		return loadTable().seekRecord(start, end, createCursor());
	}

	protected long resolveRowId(long rowNumber) throws SQLException {
		return  loadTable().getRowPosition(rowNumber, createCursor());
	}

	/*--------------------------------------------------------------------------------*
	 * ACCESS : To statement cache
	 *--------------------------------------------------------------------------------*/

	public StateBuffer getOrCreateStatement(AbstractCursor cursor, int setter) throws SQLException {
		// Replaces the buffer's row values with CursorSnapshot objects built on the current
		// definition, one per buffer slot. Later calls find CursorSnapshot[] and keep it.
		BaseRowBuffer stmt = (BaseRowBuffer) super.getOrCreateStatement(cursor, setter);
		if (!(stmt.rowValues instanceof CursorSnapshot[])) {
			CursorSnapshot[] rows = new CursorSnapshot[stmt.getSize()];
			final AccessTable def = loadTable();
			for(int i = 0; i < rows.length; i++) {
				rows[i] = new CursorSnapshot(def);
			}
			stmt.rowValues = rows;
		}

		return stmt;
	}

	/*--------------------------------------------------------------------------------*
	 * ACCESS for a single row
	 *--------------------------------------------------------------------------------*/

	protected void collectRows(AbstractCursor parent, long startFrom, StateBuffer result, int lockType, Session openParams) throws SQLException {

		// Reads records from startFrom into result, under the container's locks.
		checkOpen();

		ConnectionContext context = parent == null ? null : parent.getParent();
		if (context != null) {
			// Isolation levels 2, 4 and 8 wait up to 100 for the row lock, and only on the first
			// fetch (result position 0).
			switch (context.isolation) {
			case 2:
			case 4:
			case 8:

				// Wait for the row lock in these transaction modes.
				if (result.getPosition() != 0) {
					break;
				}
				waitForLock(context, startFrom, 100);
				break;
			}
		}
		
		// Locks taken with false here. The finally block releases them whether the read succeeds
		// or fails.
		LobResource[] rowLocks = tableContainer.acquireLocks(this, false);
		try {
			synchronized(this) {
				AccessTable def = loadTable();
				// readRecords returns the next position, which is stored back into result for the
				// following fetch.
				result.setPosition(def.readRecords(startFrom, result, lockType, createCursor()));
			}
		} catch (SQLException e) {
			// Errors are rethrown with the row and table named and the original chained.
			throw SQLState.setNextException("Failed to go row " + startFrom + " of table " + getTableName() + ":" + e.getMessage(), e);
		} finally {
			tableContainer.releaseLocks(rowLocks);
		}
	}

	// Delete a row directly or log the deletion in the transaction context
	protected boolean deleteRow(CachedTable target, long row, boolean save, Session session, String charset) throws SQLException {
		// With save false nothing happens and false is returned. insertRow depends on this.
		if (!save)  {
			return false;
		}
		
		checkOpen();
		
		LobResource[] rowLocks = null;
		boolean isUniqueRow;
		
		ConnectionContext context = target.getParent();
		// For target types 2, 4 and 8 without autoCommit, the delete goes to the MemoryTable and
		// the log (isUniqueRow false). Every other case, including those types with autoCommit on,
		// falls through to default and deletes the record at once.
		switch (target.getType()) {
		case 2:
		case 4:
		case 8:
			if (!context.autoCommit) {
				isUniqueRow = false;
				break;
			}
		default:
			isUniqueRow = true;
			releaseCursor(target);
		}
		
		LobResource pageLock = null;
		try {
			rowLocks = tableContainer.acquireLocks(this, true);
			final AccessTable def = loadTable();

			// Page index below 1 is an error only for a direct delete; transactional temporary
			// rows go on without a row lock.
			if (AccessTable.getPageIndex(row) < 1) {
			  if (isUniqueRow) {
				throw SQLState.SQLException("Failed to delete because of an invalid row " + row + "!", 393216);
			  }
			} else {
				pageLock = lockRowById(context, row, false, session.lockTimeout);
			}
			
			// Null means the row is gone, or missing from the MemoryTable view, and the delete
			// reports false.
			byte[] oldValue = readRowBytes(target, row, isUniqueRow);
			if (oldValue == null) {
				return false;
			}
				
			// Checking referential integrity rules
			if (def.cachedIndexes != null) {
				// Cascading deletes (cachedIndexes) run first. The restrict check (cachedValues)
				// then fails with 143360 if child rows still refer to the record.
				checkReferencesOnDelete(target, def, oldValue, true, createCursor());
			}
			if (def.cachedValues != null) {
				if (!checkReferencesOnDelete(target, def, oldValue, false, createCursor())) {
					throw SQLState.SQLException("Failed to delete record from table  " + getTableName() + " because primary key referential integrity.", 143360);
				}
			}
			
			
			// Mark the record as deleted
			if (isUniqueRow) {
				// The record is marked through def.readRecord; a null result ends with false
				// before the parent is told.
				final byte[] currentValue = def.readRecord(row, createCursor(), charset);
				if (currentValue == null) {
					return false;
				}
			
				if (getParent() != null) {
					getParent().onRowDeleted(row, currentValue, charset);
				}
			}
			
			// Types 2, 4 and 8 apply op 72 to the MemoryTable and fall through to logging; type 1
			// only logs. The LogEntry keeps the page lock, so pageLock is cleared and the finally
			// block does not release it.
			if (!context.autoCommit) {
				switch (target.getType()) {
				case 2:
				case 4:
				case 8:
					((MemoryTable) target).applyRowOp(72, new IndexedRow(row, new BinaryValue(oldValue), null));
				case 1:
					context.log(new LogEntry(target, pageLock, 72, row, new BinaryValue(oldValue), null, session.lockTimeout, charset));
					pageLock = null;
				}
			
				if (isUniqueRow) {
					registerOpen(target);
				}
			}
		} catch (SQLException e) {
			// save is always true by this point, so the message reads "delete".
			throw SQLState.setNextException("Failed to " + (save ? "delete" : "recall") + " row " + row + " of table " + getTableName() + ":" + e.getMessage(), e);
		} finally {
			// Runs on every exit, including the early returns: row lock, container locks, then the
			// commit tag.
			unlockRow(row, pageLock);
			tableContainer.releaseLocks(rowLocks);
			tableContainer.writeCommitTag();
		}

		return true;
	}

	// Insert a new row directly or log the insertion in the transaction context and return its row id. 
	protected long executeUpdate(CachedTable target, long rowId, Column2[] fileColumns, Object[] values, ResultSetHolder keyHolder, Session session, String charset) throws SQLException {
		checkOpen();
		
		long row;
		boolean isUniqueRow;
		ConnectionContext context = target.getParent();
		// Transactional inserts get a temporary id from the MemoryTable. Direct inserts start at 0
		// and get the real id from writeRecord.
		switch (target.getType()) {
		case 2:
		case 4:
		case 8:
			if (!context.autoCommit) {
				isUniqueRow = false;
				row = ((MemoryTable) target).nextTempRowId();
				break;
			}
		default:
			isUniqueRow = true;
			releaseCursor(target);
			row = 0;
		}
		
		// Acquired before the try block, so a failure here releases nothing.
		final LobResource[] rowLocks = tableContainer.acquireLocks(this, true);
		LobResource pageLock = null;
		try {
			final AccessTable def = loadTable();

			// Generate the record value to insert.
			byte[] recordBytes = def.buildRecordData(fileColumns, values, null, this, session.flags, charset);
			// Evaluate the generated values
			if (def.columnsBackup != null) {
				int index;
				for(int j = 0; j < def.columnsBackup.length; j++) {
					index = ArrayUtils.indexOf(fileColumns, def.columnsBackup[j], true);
					if (index < 0) {
						// Add identity or default values that isn't specified.
						fileColumns = ArrayUtils.append(fileColumns, def.columnsBackup[j]);
						values = ArrayUtils.resize(values, 0, values.length,  values.length + 1);
						index = values.length - 1;
					}
					// Evaluate the default value of the identity column.
					synchronized(cacheContext) {
						cacheContext.put(getBaseRowId(), new BinaryValue(recordBytes));
						values[index] = ExprFactory.toValue(def.columnsBackup[j].value, session.flags, charset);

						// Redo the data.
						recordBytes = def.buildRecordData(fileColumns, values, null, this, session.flags, charset);
					}
				}
			}

			String identityName = "__rowid__";
			long myRow = 0;
			// The session always gets autoNumber. It becomes the returned key only when the key
			// holder asks for no columns (meaning all) or names the identity column.
			if (def.identityColumn != null) {
				session.identityValue = def.autoNumber;
				if (ResultSetHolder.isValid(keyHolder)) {
					Column[] columns = (Column[]) keyHolder.value;
					if (columns.length == 0 || ColumnRef.indexOf(columns, def.identityColumn)  >= 0) {
						identityName = def.identityColumn.resolveName(charset);
						myRow = def.autoNumber;
					}
				}
			}
			
			// Update records on indexes.
			if (def.indexes != null) {
				// Unique keys are checked with no old record.
				def.indexes.checkUniqueKeys(target, row, null, recordBytes, this, charset);
			}
			
			// Check for referential integrity.
			if (def.cachedKeys != null && !session.inFkCheck) {
				if (!checkParentReferences(target, def, fileColumns, values)) {
					throw SQLState.SQLException("Failed to insert a new record into table  " + getTableName() + " because foreign key referential integrity.", 143360);
				}
			}
			
			
			// Add the record.
			if (isUniqueRow) {
				// The row id is known only after the write, so the row lock is taken after it.
				row = def.writeRecord(recordBytes, this, createCursor(), charset);
				pageLock = lockRowById(context, row, false, session.lockTimeout);
				notifyRowDeleted(row);
				
				if (getParent() != null) {
					getParent().onRowInserted(row, recordBytes, charset);
				}
			} 
			
			
			// Without an identity key: an empty request returns the row position from
			// resolveRowId, and any named columns clear the holder's value, so no key is added.
			if (ResultSetHolder.isValid(keyHolder)) {
				if (identityName == "__rowid__") {
					if (((Column[])keyHolder.value).length == 0) {
						myRow = resolveRowId(row);
					} else {
						keyHolder.value = null;
					}
				}
				
				if (ResultSetHolder.isValid(keyHolder)) {
					// The first key builds one BIGINT column under identityName; each insert then
					// adds one row.
					if (keyHolder.metaData == null) {
						keyHolder.source = new ColumnDefinition(null, 0, identityName, Types.BIGINT,  0, 11, 0, 0, null);
						keyHolder.metaData = new ObjectArrayList(1);
					}

					keyHolder.metaData.add(new Object[] {CatalogUtils.wrapLong(myRow)});
				}
			}
			
			// Log the change into the transaction context.
			if (!context.autoCommit) {
				switch (target.getType()) {
				case 2:
				case 4:
				case 8:
					((MemoryTable) target).applyRowOp(68, new IndexedRow(row, null, new BinaryValue(recordBytes)));
				case 1:
					context.log(new LogEntry(target, pageLock, 68, row, null, new BinaryValue(recordBytes), session.lockTimeout,charset));
					pageLock = null;
				}

				if (isUniqueRow) {
					// Register the log in the association of tables
					registerOpen(target);
				}
			}

			// A real row id for a direct insert, the temporary id for a transactional one.
			return row;

		} catch (SQLException e) {
			throw SQLState.setNextException("Failed to insert a new record into table  " + getTableName() + ":" + e.getMessage(), e);
		} finally {
			unlockRow(row, pageLock);
			tableContainer.releaseLocks(rowLocks);
			tableContainer.writeCommitTag();
		}
	}

	/*--------------------------------------------------------------------------------*
	 * ACCESS : As a JET Table
	 *--------------------------------------------------------------------------------*/

	public void updateRecord(LogEntry logEntry) throws SQLException
	{
		// Replays a logged change on commit. Only types 2, 4 and 8 have anything to replay; others
		// return at once.
		switch (logEntry.connection.getType()) {
		case 2:
		case 4:
		case 8:
			break;

		default:
			return;
		}

		checkOpen();
		
		releaseCursor(logEntry.connection);

		// Captured before the replay, because inserts overwrite logEntry.bytes; the catch writes
		// this value back.
		final long rowNumber = logEntry.getRowId();

		try {

			final AccessTable def = loadTable();

			if (def.indexes != null) {
				try {
					// Deletes (72) skip the unique-key check.
					if (logEntry.kind != 72) {
						def.indexes.checkUniqueKeys(logEntry.connection, rowNumber, logEntry.getFirstBytes(), logEntry.getSecondBytes(), this, logEntry.text);
					}
				} catch (SQLException e) {
					SQLException error  = SQLState.SQLException("Failed to commit row " + logEntry.getRowId() + " of table " + getTableName() + " because of index issues:" + e.getMessage(), 262144);
					error.setNextException(e);
					throw error;

				}
			}

			// Apply the logged operation to the table.
			switch (logEntry.kind) {
			// 71 rewrites old to new, 72 removes the record, 68 and -72 write it again. The new id
			// is stored into logEntry.bytes, and the row lock is kept in the entry.
			case 71:
			    def.updateRecord(logEntry.getRowId(), logEntry.getFirstBytes(), logEntry.getSecondBytes(), this, createCursor(), logEntry.text);
				break;
			case 72:
				def.readRecord(logEntry.getRowId(), createCursor(), logEntry.text);
				break;
			case -72:
			case 68:
				logEntry.bytes = CatalogUtils.encodeLong(def.writeRecord(logEntry.getSecondBytes(), this, createCursor(), logEntry.text));
				logEntry.lock = lockRowById((logEntry.connection).getParent(),logEntry.getRowId(), false, logEntry.timeout);
				notifyRowDeleted(logEntry.getRowId());
				break;
			}

			registerOpen(logEntry.connection);
			if (getParent() != null) {
				switch (logEntry.kind) {
				case 72:
					getParent().onRowDeleted(logEntry.getRowId(), logEntry.first, logEntry.text);
					break;
				case 71:
					getParent().onRowUpdated(logEntry.getRowId(), logEntry.first, logEntry.second, logEntry.text);
					break;
				case -72:
				case 68:
					getParent().onRowInserted(logEntry.getRowId(), logEntry.second, logEntry.text);
					break;
				}
			}
		} catch (SQLException e) {
			// A failed insert replay releases its lock and restores the captured row id before the
			// error is raised with code 262144.
			if (logEntry.kind == 68 || logEntry.kind == -72) {
				unlockRow(logEntry.getRowId(), logEntry.lock);
				logEntry.lock = null;
				logEntry.bytes = CatalogUtils.encodeLong(rowNumber);
			}
			SQLException error  = SQLState.SQLException("Failed to commit row " + logEntry.getRowId() + " of table " + getTableName() + ":" + e.getMessage(), 262144);
			error.setNextException(e);
			throw error;
		}
	}

	public void markDeleted(LogEntry logEntry, boolean isCommitting) throws SQLException
	{

		logEntry.connection.getParent();
		// Reverses a logged change. Types 2, 4 and 8 that are not committing only undo in the
		// MemoryTable and drop the row lock; all other calls undo in the file.
		switch (logEntry.connection.getType()) {
		case 2:
		case 4:
		case 8:

			if (!isCommitting) {
				((MemoryTable) logEntry.connection).applyRowRef(logEntry);

				unlockRow(logEntry.getRowId(), logEntry.lock);
				logEntry.lock = null;
				return;
			}
		}

		checkOpen();
		releaseCursor(logEntry.connection);

		LobResource[] rowLocks = null;
		try {
			rowLocks = tableContainer.acquireLocks(this, true);
			final AccessTable def = loadTable();

			if (def.indexes != null) {
				try {
					// The unique-key check runs with old and new swapped and is skipped for
					// inserts, since the inverse is a delete.
					if (logEntry.kind != 68 && logEntry.kind != -72) {
						def.indexes.checkUniqueKeys(logEntry.connection, logEntry.getRowId(), logEntry.getSecondBytes(), logEntry.getFirstBytes(), this, logEntry.text);
					}
				} catch (SQLException e) {
					final SQLException error  = SQLState.SQLException("Failed to rollback row " + (logEntry.getRowId()) + " of table " + getTableName() + " because of index issues:" + e.getMessage(), 262144);
					error.setNextException(e);
					throw error;

				}
			}

			// The inverse of each op: inserts are removed, updates are rewritten new to old, and
			// deletes are written back from the old bytes with no old record.
			switch (logEntry.kind) {
			case -72:
			case 68:
				def.readRecord(logEntry.getRowId(), createCursor(), logEntry.text);
				break;
			case 71:
			    def.updateRecord(logEntry.getRowId(), logEntry.getSecondBytes(), logEntry.getFirstBytes(), this, createCursor(), logEntry.text);
				break;
			case 72:
			    def.updateRecord(logEntry.getRowId(), null, logEntry.getFirstBytes(), this, createCursor(), logEntry.text);
				break;
			}

			registerOpen(logEntry.connection);
			// Parent notifications are inverted in the same way as the operations.
			if (getParent() != null) {
				switch (logEntry.kind) {
				case -72:
				case 68:
					getParent().onRowDeleted(logEntry.getRowId(), logEntry.second, logEntry.text);
					break;
				case 71:
					getParent().onRowUpdated(logEntry.getRowId(), logEntry.second, logEntry.first, logEntry.text);
					break;
				case 72:
					getParent().onRowInserted(logEntry.getRowId(), logEntry.first, logEntry.text);
					break;
				}
			}
		} catch (SQLException e) {
			SQLException error  = SQLState.SQLException("Failed to rollback row " + logEntry.getRowId() + " of table " + getTableName() + ":" + e.getMessage(), 262144);
			error.setNextException(e);
			throw error;
		} finally {
			// Release the lock of the row.

			unlockRow(logEntry.getRowId(), logEntry.lock);
			logEntry.lock = null;

			tableContainer.releaseLocks(rowLocks);
			tableContainer.writeCommitTag();
		}
	}

	
	
	protected long insertRow(CachedTable target, long row, Object updateColumns, Object[] filters, Object[] filtersCopy, int[] updatePos,
			boolean isOverwrite, Session session, String charset) throws SQLException {
		// deleteRow with save false returns false at once, so a call with isOverwrite set returns
		// 0 before any work.
		if (isOverwrite && (!deleteRow(target, row, false, session, charset) || filters.length == 0)) {
			return 0;
		}

		checkOpen();

		LobResource[] rowLocks = null;
		boolean isUniqueRow;  

		ConnectionContext context = target.getParent();
		// Same choice between a direct write and a MemoryTable write as in deleteRow.
		switch (target.getType()) {
		case 2:
		case 4:
		case 8:
			if (!context.autoCommit) {
				isUniqueRow = false;
				break;
			}
		default:
			isUniqueRow = true;
			releaseCursor(target);			
		}
		
		LobResource pageLock = null;
		
		try {

			rowLocks = tableContainer.acquireLocks(this, true);
			final AccessTable def = loadTable();

			if (AccessTable.getPageIndex(row) < 1) {
				if (isUniqueRow) {
					throw SQLState.SQLException("Failed to update data because of an invalid row " + row + "!", 393216);
				}
			} else {
				pageLock = lockRowById(context, row, false, session.lockTimeout);
			}

			// Null means no current row, and the update returns 0.
			byte[] oldValue = readRowBytes(target, row, isUniqueRow);
			if (oldValue == null) {
				return 0;
			}

			Column2[] fileColumns;
			// Single-column form: positions in updatePos are evaluated from filtersCopy into
			// filters, and filters then becomes the value list.
			if (updateColumns instanceof Column[]) {
				fileColumns = toFileColumns((Column[]) updateColumns);

				if (updatePos != null) {
					for(int i = 0; i < updatePos.length; i++) {
						filters[updatePos[i]] = ExprFactory.toValue(filtersCopy[updatePos[i]], session.flags, charset);
					}	
				}
				filtersCopy = filters;
			} else {
				// Column-list form: a ResultHolder expands into as many values as its list has
				// columns.
				Column[][] columnLists = (Column[][]) updateColumns;

				if (updatePos != null) {
					for(int i = 0; i < updatePos.length; i++) {
						if (filtersCopy[updatePos[i]] instanceof ResultHolder) {
							ResultHolder values = (ResultHolder) filtersCopy[updatePos[i]];
							filters[updatePos[i]] = values.convertValues(columnLists[updatePos[i]].length, session.flags, charset);
						} else {
							filters[updatePos[i]] = ExprFactory.toValue(filtersCopy[updatePos[i]], session.flags, charset);
						}
					}	
				}

				ObjectArrayList assignedColumns = new ObjectArrayList(columnLists.length * columnLists[0].length);
				ObjectArrayList assignedValues = new ObjectArrayList(columnLists.length * columnLists[0].length);
				// Lists are flattened in order. [[A],[B,C]] with values [1,{2,3}] gives columns
				// [A,B,C] and values [1,2,3]. A multi-column list without a matching array fails
				// with 139299.
				for (int i = 0; i < columnLists.length; i++) {
					if (columnLists[i].length == 1) {
						assignedColumns.add(columnLists[i][0]);
						assignedValues.add(filters[i]);
					} else {
						if (!(filters[i] instanceof Object[])) {
							throw SQLState.SQLException("Update batch column list need " + columnLists[i].length + " values", 139299);
						}
						Object[] currValues = (Object[]) filters[i];
						if (currValues.length != columnLists[i].length) {
							throw SQLState.SQLException("The value count of update batch column list should be " + columnLists[i].length + ", not " + currValues.length, 139299);
						}
						for(int j = 0; j < columnLists[i].length; j++) {
							assignedColumns.add(columnLists[i][j]);
							assignedValues.add(currValues[j]);
						}
					}

				}
					
				Column[] assigned = new Column[assignedColumns.size()];
				assignedColumns.toArray(assigned);
				fileColumns = toFileColumns(assigned);
				filtersCopy = assignedValues.toArray();
			} 

			// The parsed old layout is the base that buildRecordData starts from for unassigned
			// columns.
			final CursorSnapshot reader = new CursorSnapshot(def);
			AccessDataPage.parseRowLayout(reader, def, oldValue, 0, oldValue.length);

			// Assignments equal to the current value are dropped, and i steps back to revisit the
			// shifted slot. With [A,B] where A is unchanged, B moves to 0 and is checked next.
			for(int i = 0; i < fileColumns.length; i++) {
				Object actualValue = AccessDataPage.readFieldValue((AccessColumn2) fileColumns[i].getColumn(), oldValue, 0, oldValue.length, def, createCursor());
				if (CatalogUtils.sameValue(actualValue, filtersCopy[i], false, charset)) {
					fileColumns = ArrayUtils.removeAt(fileColumns, i);
					filtersCopy = ArrayUtils.removeAt(filtersCopy, i);
					i --;
				}
			}

			// All the assignments have unchanged values
			if (fileColumns.length == 0) {
				return row;
			}

			// Build the new record data.
			byte[] newValue = def.buildRecordData(fileColumns, filtersCopy, reader, this, session.flags, charset);
			// Evaluate the generated values
			if (def.columnsBackup != null) {
				int index;
				for(int j = 0; j < def.columnsBackup.length; j++) {
					index = ArrayUtils.indexOf(fileColumns, def.columnsBackup[j], true);
					if (index < 0) {
						// Add identity or default values that isn't specified.
						fileColumns = ArrayUtils.append(fileColumns, def.columnsBackup[j]);
						filtersCopy = ArrayUtils.resize(filtersCopy, 0, filtersCopy.length,  filtersCopy.length + 1);
						index = filtersCopy.length - 1;
					}
					// Evaluate the default value of the identity column.
					synchronized(cacheContext) {
						cacheContext.put(getBaseRowId(), new BinaryValue(newValue));
						filtersCopy[index] = ExprFactory.toValue(def.columnsBackup[j].value, session.flags, charset);
						newValue = def.buildRecordData(fileColumns, filtersCopy, reader, this, session.flags, charset);
					}
				}
			}
			
			// Identical bytes also skip the write.
			if (ArrayUtils.equals(oldValue, newValue)) {
				return row;
			}

			/* Update indexed items */
			if (def.indexes != null) {
				def.indexes.checkUniqueKeys(target, row, oldValue, newValue, this, charset);
			}

			// Check reference integrity rules.
			if (def.cachedKeys != null && !session.inFkCheck) {
				boolean updated = checkParentReferences(target, def, fileColumns, filtersCopy);
				if (!updated) {
					throw SQLState.SQLException("Failed to update table  " + getTableName() + " because foreign key referential integrity.", 143360);
				}
			}

			// Cascading key updates (cachedRows) run before the restrict check (cachedValues),
			// which fails with 143360.
			if (def.cachedRows != null) {
				checkReferencesOnUpdate(target, def, oldValue, fileColumns, filtersCopy, createCursor(), session, charset, true);
			}
			if (def.cachedValues != null) {
				boolean updated = checkReferencesOnUpdate(target, def, oldValue, fileColumns, filtersCopy, createCursor(), session, charset, false);
				// Cancel the update when there are prevailing child rows.  
				if (!updated) {
					throw SQLState.SQLException("Failed to update record from table  " + getTableName() + " because primary key referential integrity.", 143360);
				}
			}

			if (isUniqueRow) {
				// A false result from the definition's update returns 0 and skips the parent
				// notification.
				if (!def.updateRecord(row, oldValue, newValue, this, createCursor(), charset)) {
					return 0;
				}

				if (getParent() != null) {
					getParent().onRowUpdated(row, oldValue, newValue, charset);
				}
			}

			// Same logging pattern, with op 71 and both records.
			if (!context.autoCommit) {
				switch (target.getType()) {
				case 2:
				case 4:
				case 8:
					((MemoryTable) target).applyRowOp(71, new IndexedRow(row, new BinaryValue(oldValue), new BinaryValue(newValue)));
				case 1:
					context.log(new LogEntry(target, pageLock, 71, row, new BinaryValue(oldValue), new BinaryValue(newValue), session.lockTimeout,charset));
					pageLock = null;
				}
			
				if (isUniqueRow) {
					// Register the log in the association of tables
					registerOpen(target);
				}
			}
			
			return row;

		} finally {
			unlockRow(row, pageLock);
			tableContainer.releaseLocks(rowLocks);
			tableContainer.writeCommitTag();
		}
	}

	protected boolean isLocked(Object value) throws SQLException
	{
		checkOpen();

		// Adds only the open check to the superclass answer.
		if (super.isLocked(value)) {
			return true;
		}
		return false;
	}

	/**
	 * Looks name up in the column map. A name not in the map returns 1 if an exact index by that
	 * name exists. Otherwise, when values are given and there are no indexes, no such index, or
	 * its rank is above 1, executeStatement handles it.
	 */
	protected int executeUpdate(int filter, String name, Object[] currValues) throws SQLException
	{
		checkOpen();

		
		if (getColumns() == null) {
			return 0;
		}
		
		int where = getColumns().indexOf(name);

		AccessTable def = loadTable();
		IndexChoice entry = null;
		if (where < 0) {

			if (def.indexes != null) {
				entry = findIndexByName(name, false);
				if (entry != null && entry.isExact()) {
					return 1;
				}
			}

			if (currValues != null && (def.indexes == null || entry == null || entry.rank > 1)) {
				return executeStatement(filter, name, currValues, 0);
			}
		}

		// For a name found in the map: positions within the definition's index array report that
		// index's precision, later positions report the stored BaseIndex's flags.
		if (where < 0) {
			return 0;
		} else {
			if (def.indexes != null && where < def.indexes.indexes.length) {
				return def.indexes.indexes[where].getPrecision();
			} else {
				return ((BaseIndex) getColumns().get(where)).getFlags();
			}
		}
	}

	protected int getIndexCount() throws SQLException {
		AccessTable def = loadTable();
		return def.indexes == null ? 0 : def.indexes.indexes.length;
	}

	/**
	 * index must be below getIndexCount.
	 */
	protected SchemaInfo getIndexAt(int index) throws SQLException {
		AccessTable def = loadTable();
		return def.indexes.indexes[index];
	}

	public void upgradeAccessMode(int accessMode) throws SQLException
	{
		try {
			checkOpen();

			// Only writing modes take the database row lock; reading modes just pass the open
			// check.
			if (AccessMode.requiresLock(accessMode))
				this.tableContainer.lockRows(3);
		} catch (SQLException e) {
			throw SQLState.setNextException("Failed to upgrade the access mode of " + getTableName() + " table from \"r\" to \"rw\"", e);
		}
	}

	/**
	 * Switches the table from access mode from to mode to (AccessDatabase2.reindexRows takes mode 1
	 * while it rebuilds the index pages, then gives the caller's mode back): a writing mode takes the
	 * row lock of the database as upgradeAccessMode does.
	 */
	protected void changeMode(int from, int to) throws SQLException
	{
		// Equal modes do nothing.
		if (from != to) {
			upgradeAccessMode(to);
		}
	}


	/**
	 * Reads the stored record when the page index is positive. For transactional targets, the
	 * MemoryTable's value is returned instead, given the file bytes (null for a temporary row).
	 */
	private byte[] readRowBytes(CachedTable target, long row, boolean isUniqueRow) throws SQLException {
		byte[] currentArray = null;
		
		int pageIndex = AccessTable.getPageIndex(row);
		if (pageIndex > 0) {
				currentArray = AccessDataPage.fetchRowBytes(pageIndex, AccessTable.getRowIndex(row), tableContainer.systemTables, createCursor());
		}
        
		if (!isUniqueRow) {
			currentArray = BinaryValue.toBytes(((MemoryTable) target).getRowValue(row, currentArray));
		}
        
        return currentArray;
	}

	
	
	
	/**
	 * The database the cursor's table was named in: the catalog/schema of its FROM item (on a
	 * folder connection, the file "north" of north.Shops), or null for a bare table name.
	 */
	private static String databaseOf(AbstractCursor cursor) {
		// Only a QualifiedName owner gives a name; any other owner gives null.
		Object ref = cursor.getOwner();
		return ref instanceof QualifiedName ? QualifiedName.joinQualified(((QualifiedName) ref).getCatalog(),
				((QualifiedName) ref).getSchema()) : null;
	}

	/**
	 * Collects foreign key groups once per definition: dirty is set before the queries, so later
	 * calls, and calls after a failure, return at once. Without a connection nothing is read.
	 */
	protected void loadKeyConstraints(AbstractCursor cursor) throws SQLException {
		/* Find referential integrity rules. */
		AccessTable def = loadTable();
		if (def.dirty || cursor.getConnection() == null) {
			return;
		}
		// Only the two cascade lists are reset; cachedValues and cachedKeys are replaced only when
		// new groups are found.
		def.dirty  = true;
		def.cachedRows = null;
		def.cachedIndexes = null;

		// Exported keys are read only when the indexes have an updateOrder. Entries for unknown
		// columns and self-references are skipped.
		if (def.indexes != null && def.indexes.updateOrder != null) {
			Connection connection = (Connection) cursor.getConnection();
			ResultSet rs = connection.getMetaData().getExportedKeys(QualifiedName.build(connection.getCatalog(), databaseOf(cursor)), null, getTableName());		
		
		
			LruCache refsNonDeferInitiallyImmediate = new LruCache(11, 0.75f, true );
			LruCache refsByCascadeUpdate = new LruCache(11, 0.75f, true );
			LruCache refsCascadeDelete = new LruCache(11, 0.75f, true );

			try {
			while (rs.next()) {
				// Check update rules
				Column2 column = def.findColumn(rs.getString("PKCOLUMN_NAME"), schemaName);
				String dependentName = rs.getString("FKTABLE_NAME");
				
				if (column == null || getTableName().equalsIgnoreCase(dependentName)) {
					continue;
				}

				// By the JDBC metadata constants, update rule 0 is cascade, so those rows go into
				// the cascade-update groups. Rule 4 (set default) skips the whole row, including
				// its delete and deferrability rules.
				switch (rs.getInt("UPDATE_RULE")) {
				case 0:
					ObjectArrayList values = (ObjectArrayList) refsByCascadeUpdate.get(rs.getString("FK_NAME"));
					if (values == null) {
						refsByCascadeUpdate.put(rs.getString("FK_NAME"), values = new ObjectArrayList() );
					}
					values.add(new Object[] { column, dependentName, rs.getString("FKCOLUMN_NAME")});
					break;
				case 4:
					continue;
				}

				// Check delete rules
				switch (rs.getInt("DELETE_RULE")) {
				case 0:
					ObjectArrayList values2 = (ObjectArrayList) refsCascadeDelete.get(rs.getString("FK_NAME"));
					if (values2 == null) {
						refsCascadeDelete.put(rs.getString("FK_NAME"), values2 = new ObjectArrayList() );
					}
					values2.add(new Object[] { column, dependentName, rs.getString("FKCOLUMN_NAME")});
					break;
				}

				// Check deferrability rules
				if (rs.getInt("DEFERRABILITY") == 6) {
					ObjectArrayList values3 = (ObjectArrayList) refsNonDeferInitiallyImmediate.get(rs.getString("FK_NAME"));
					if (values3 == null) {
						refsNonDeferInitiallyImmediate.put(rs.getString("FK_NAME"), values3 = new ObjectArrayList() );
					}
					
					values3.add(new Object[] { column, dependentName, rs.getString("FKCOLUMN_NAME") });
				} 
			}
				
			} finally {
				rs.close();
			}
			// Specify the collected cache result.
			if (refsNonDeferInitiallyImmediate.size() > 0) {
				def.cachedValues = refsNonDeferInitiallyImmediate.toArray();
			}
			if (refsByCascadeUpdate.size() > 0) {
				def.cachedRows  = refsByCascadeUpdate.toArray();
			}
			if (refsCascadeDelete.size() > 0) {
				def.cachedIndexes = refsCascadeDelete.toArray();
			}
		}
			
		// Read index referential rules
		Connection connection = (Connection) cursor.getConnection();
		// Imported keys are grouped by parent key name into cachedKeys, which the insert and
		// update paths check. Set-default rows, unknown columns and self-references are skipped.
		ResultSet rs = connection.getMetaData().getImportedKeys(QualifiedName.build(connection.getCatalog(), databaseOf(cursor)), null, getTableName());		
	
		LruCache refsToParent = new LruCache(11, 0.75f, true );
		try {
		while (rs.next()) {
			// Check update rules
			switch (rs.getInt("UPDATE_RULE")) {
			case 4:
				continue;
			}
				
			Column2 column = def.findColumn(rs.getString("FKCOLUMN_NAME"), schemaName);
			final String parentTableName = rs.getString("PKTABLE_NAME");
			
			if (column == null || getTableName().equalsIgnoreCase(parentTableName)) {
				continue;
			}

			// Group the referenced columns by the parent key name
			ObjectArrayList values = (ObjectArrayList) refsToParent.get(rs.getString("PK_NAME"));
			if (values == null) {
				refsToParent.put(rs.getString("PK_NAME"), values = new ObjectArrayList() );
			}
			values.add(new Object[] { column, parentTableName, rs.getString("PKCOLUMN_NAME")});
		}
		
		} finally {
			rs.close();
		}
		if (refsToParent.size() > 0) {
			def.cachedKeys = refsToParent.toArray();
		} 			
	}

	/*--------------------------------------------------------------------------------*
	 * Referential integrity checks
	 *--------------------------------------------------------------------------------*/

	private static boolean checkReferencesOnDelete(AbstractCursor parentCursor, AccessTable def, byte[] values, boolean cascadeIndex, PageContext workspace) throws SQLException {
		// Returns true when the chosen list is empty. Otherwise it runs one statement per group,
		// with values read from the deleted record.
		if (cascadeIndex && def.cachedIndexes == null || !cascadeIndex && def.cachedValues == null) {
			return true;
		}
		
		Connection connection = (Connection) parentCursor.getConnection();
		Object[] refs = cascadeIndex ? def.cachedIndexes : def.cachedValues;
		for(int i = 0; i < refs.length; i++) {
			ObjectArrayList currColumns = (ObjectArrayList) refs[i];
			Object[] params = new Object[currColumns.size()];
			String query = null;			
			for(int j = 0; j < currColumns.size(); j++) {
				Object[] col = (Object[]) currColumns.get(j);
				params[j] = AccessDataPage.readFieldValue((AccessColumn2) col[0], values, 0, values.length, def, workspace);

				if (j == 0) {
					// A group {ID, Orders, CustId} gives "delete from Orders where [CustId]=?" for
					// cascade, or "select 1 from Orders where [CustId]=?" for the check, with the
					// table name built from the cursor.
					query = (cascadeIndex ? "delete " : "select 1 ") + "from " + QualifiedName.build(parentCursor, (String) col[1]) + " where ";
				} else {
					query += " and ";
				}
				query += "[" + col[2] + "]=?";
			}

			// Check parent or child records and find the prepared query.
			PreparedStatement stmt = connection.prepareStatement(query + ";");
			try {
				// Set all the parameters
				for(int j = 0; j < params.length; j++) {
					stmt.setObject(j + 1, params[j]);
				}
			
				if (cascadeIndex) {
					stmt.executeUpdate();
				} else {
					ResultSet rs = null;
					try {
						rs = stmt.executeQuery();
						// Any child row found by the check makes the delete fail.
						if (rs.next()) {
							return false;
						}
					} finally {
						if (rs != null) {
							rs.close();
						}
					}
				}
			} finally {
				stmt.close();
			}
		}
		
		return true;
	}
	
	/**
	 * Cascades changed key values to the referring rows, or checks that no referring rows exist.
	 */
	private static boolean checkReferencesOnUpdate(AbstractCursor parentCursor, AccessTable def, byte[] values, Column2[] columns, Object[] params, PageContext workspace, Session session,String charset,  boolean cascadeIndex) throws SQLException {
		// Cascades changed key values into child tables, or checks that no child row refers to the
		// old values.
		if (cascadeIndex && def.cachedRows == null || !cascadeIndex && def.cachedValues == null) {
			return true;
		}

		Connection connection = (Connection) parentCursor.getConnection();
		// inFkCheck is set for the duration and restored in the finally block, so statements run
		// here skip parent checks.
		boolean oldValue = session.inFkCheck;
		session.inFkCheck  = true;
		try {
			Object[] refs = cascadeIndex ? def.cachedRows : def.cachedValues;
			for(int i = 0; i < refs.length; i++) {
				ObjectArrayList columns2 = (ObjectArrayList) refs[i];
				Object[] newValues = new Object[columns.length];
				Bitmap updatedColumns = new Bitmap();
				String assignment = null, condition = null, query = null;
				for(int j = 0; j < columns2.size(); j++) {
					Object[] col = (Object[]) columns2.get(j);
					AccessColumn2 column = (AccessColumn2) col[0];
					// Only key columns that are assigned and whose stored value differs from the
					// new value take part; the bitmap holds their positions in columns.
					int columnIndex = ArrayUtils.indexOf(columns, column, true);
					if (columnIndex < 0) {
						continue;
					}
					Object newValue = AccessDataPage.readFieldValue(column, values, 0, values.length, def, workspace);
					boolean areSameVal = CatalogUtils.sameValue(newValue, params[columnIndex], false, charset);
					if (areSameVal) {
						continue;
					}
					
					updatedColumns.set(columnIndex); 
					newValues[columnIndex] = newValue;
					if (updatedColumns.cardinality() == 1) {
						query = cascadeIndex ? "update " : "select 1 from ";
						query = query + QualifiedName.build(parentCursor, (String) col[1]);
						assignment = " set ";
						condition = " where ";
					} else {
						assignment += ",";
						condition += " and ";
					}
					assignment += "[" + col[2] + "]=?";
					condition += "[" + col[2] + "]=?";
				}
				if (updatedColumns.cardinality() <= 0) {
					continue;
				}
				
				// Check parent or child records and find the prepared query.
				PreparedStatement stmt = connection.prepareStatement(query + (cascadeIndex ? assignment : "") + condition + ";");
				try {
					// Set all the new query parameters.
					for(int j = 0; j < updatedColumns.cardinality(); j++) {
						if (cascadeIndex) {
							stmt.setObject(1 + j, params[updatedColumns.bit(j)]);
							stmt.setObject(1 + j + updatedColumns.cardinality(), newValues[updatedColumns.bit(j)]);
						} else {			
							// The check queries child rows by the stored values; any match returns
							// false.
							stmt.setObject(1 + j, newValues[updatedColumns.bit(j)]);
						}
					}
				
					if (cascadeIndex) {
						stmt.executeUpdate();				
					} else {
						ResultSet rs = null;
						try {
							rs = stmt.executeQuery();
							if (rs.next()) {
								return false;
							}
						} finally {
							if (rs != null) {
								rs.close();
							}
						}
					}
				} finally {
					stmt.close();
				}
			}
		} finally {
			session.inFkCheck = oldValue;
		}
		return true;
	}

	
	/*--------------------------------------------------------------------------------*
	 * Referential integrity checks : Insert
	 *--------------------------------------------------------------------------------*/

	// Checks that the parent rows referenced by the assigned foreign key values exist.
	private static boolean checkParentReferences(AbstractCursor parentCursor, AccessTable def, Column2[] columns, Object[] params) throws SQLException {
		// Checks that each parent key group's assigned values exist in the parent table.
		if (def.cachedKeys == null) {
			return true;
		}
		Connection connection = (Connection) parentCursor.getConnection();
		for(int i = 0; i < def.cachedKeys.length; i++) {
			ObjectArrayList currColumns = (ObjectArrayList) def.cachedKeys[i];
			Bitmap updatedColumns = new Bitmap();
			String query = null;
			int foreignKeyCount = 0;
			for(int j = 0; j < currColumns.size(); j++) {
				Object[] col = (Object[]) currColumns.get(j);
				int columnIndex = ArrayUtils.indexOf(columns, (AccessColumn2) col[0], true);
				if (columnIndex < 0) {
					continue;
				}
				updatedColumns.set(columnIndex);
				if (query == null) {
					query = "select 1 from " + QualifiedName.build(parentCursor, (String) col[1]) + " where ";
				} else {
					query += " and ";
				}
				query += "[" + col[2] + "]=?";
				// Only non-null values are counted; a group with no assigned columns, or with only
				// nulls, is skipped.
				if (params[columnIndex] != null) {
					foreignKeyCount ++;
				}
			}
			
			// Skip keys without assigned non-null values
			if (query == null ||foreignKeyCount <= 0) {
				continue;
			}
			
			// Check parent or child records and find the prepared query.
			PreparedStatement stmt = connection.prepareStatement(query + ";");
			ResultSet rs = null;
			try {
				// Set all the new query parameters.
				for(int j = 0; j < updatedColumns.cardinality(); j++) {
					stmt.setObject(1 + j, params[updatedColumns.bit(j)]);
				}
			
				rs = stmt.executeQuery();
				// A missing parent row makes the whole check false.
				if (rs.next()) {
					continue;
				} else {
					return false;
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				stmt.close();
			}
		}
		return true;
	}
	
	
	protected Object getDefaultValue(String name) throws SQLException {
		AccessTable def = loadTable();
		// Whatever the name, this gives autoNumber when there is an identity column and null
		// otherwise.
		return def.identityColumn == null ? null : CatalogUtils.wrap(def.autoNumber);
	}

	
	protected ObjectArrayList listRows(int filter, boolean oneRowMax, String charset) throws SQLException {
		AccessTable def = loadTable();
		// Without indexes, an empty list with capacity 1.
		return def.indexes == null? new ObjectArrayList(1) : def.indexes.list(getTableName(), def, oneRowMax, filter, charset);
	}
}
