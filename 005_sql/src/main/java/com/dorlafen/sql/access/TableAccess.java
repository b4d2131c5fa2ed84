/*
 * Manages one table of a file-backed database engine: it resolves the table's current state,
 * decodes stored column values, and writes inserts, updates and deletes. resolveState re-reads the
 * table definition whenever its changed flag is set, then rebinds column expressions and the index
 * map. Writes either go to storage at once or, under isolation 2, 4 or 8 with auto-commit off, are
 * held as pending changes on a TransactionalTable. In either case an UndoEntry is logged, and
 * commitLogEntry, replayLogEntry and rollbackLogEntry later apply, re-lock or reverse it.
 * Referential integrity comes from JDBC metadata loaded by loadForeignKeys and is enforced with
 * generated SQL run through the table's connection. The constructor acquires the engine and
 * closeTable releases it; after closing, storage access throws.
 */
package com.dorlafen.sql.access;

import com.dorlafen.a.StringSplitter;
import com.dorlafen.b.AccessModes;
import com.dorlafen.b.ConnectionInfo;
import com.dorlafen.b.DatabaseFile;
import com.dorlafen.b.DbFile;
import com.dorlafen.b.LockHandle;
import com.dorlafen.b.ObjectCache;
import com.dorlafen.expr.Expression;
import com.dorlafen.d.ExpressionUtil;
import com.dorlafen.d.IndexColumn;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Constants;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.UnicodeUtil;
import com.dorlafen.sql.ColumnReader;
import com.dorlafen.sql.CursorSource;
import com.dorlafen.sql.IndexCache;
import com.dorlafen.sql.IndexCursor;
import com.dorlafen.sql.IndexDef;
import com.dorlafen.sql.IndexStatistics;
import com.dorlafen.sql.KeyRange;
import com.dorlafen.sql.LogEntry;
import com.dorlafen.sql.MultiValueExpression;
import com.dorlafen.sql.NamedIndexMap;
import com.dorlafen.sql.RangeCondition;
import com.dorlafen.sql.RowBuffer;
import com.dorlafen.sql.RowChange;
import com.dorlafen.sql.RowContext;
import com.dorlafen.sql.SelectContext;
import com.dorlafen.sql.StatementBase;
import com.dorlafen.sql.StatementCache;
import com.dorlafen.sql.TableBase;
import com.dorlafen.sql.TableImpl;
import com.dorlafen.sql.TableRef;
import com.dorlafen.sql.TransactionalTable;
import com.dorlafen.sql.UndoEntry;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ObjectName;
import com.dorlafen.sql.common.ResultColumn;
import com.dorlafen.sql.common.StaticResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TableAccess extends TableBase {
  /**
   * Pool shared by every instance of the class; openTable acquires tables from it under a key made
   * from file, mode and name, and shutdownSharedPool empties it.
   */
  private static transient ObjectCache sharedPool = new ObjectCache(new AccessTableOpener());
  /**
   * Set by the constructor and nulled by closeTable; getStorage and getPageManager test it to
   * reject use after close.
   */
  AccessDatabase2 engine = null;
  /**
   * Current table definition; resolveState swaps in a fresh lookup when its changed flag is set,
   * and closeTable clears it.
   */
  TableDef rowCursor = null;
  ConnectionInfo context;
  /**
   * Created lazily by bindColumns once a default or computed expression is bound; decodeValue,
   * insertRecord and updateRecord lock on it while they load a row into it and evaluate an
   * expression, so concurrent evaluations cannot see each other's row.
   */
  private RowContext valueWriter = null;

  /**
   * Exposes the class-wide pool rather than a per-instance one.
   */
  protected ObjectCache getSharedPool() {
    return sharedPool;
  }

  protected static final void shutdownSharedPool() {
    sharedPool.clear();
  }

  /**
   * The changed flag is read once into a local, so the lookup and the later rebind act on the same
   * decision. The lookup and the rebind both hold the catalog lock. bindColumns and
   * prepareIndexCache both call back into this method, and after a lookup the index map is rebuilt
   * (rebuild = true) so it matches the new definition.
   */
  protected QueryState resolveState() throws SQLException {
    boolean changed = rowCursor.changed;
    if (changed) {
      synchronized (engine.catalog) {
        rowCursor = engine.catalog.lookupTable(getTableName(), context.version, true);
      }
    }
    QueryState state = engine.getTableState(rowCursor, false, context);
    if (changed) {
      synchronized (engine.catalog) {
        bindColumns(context);
        prepareIndexCache(true, true, context);
      }
    }
    return state;
  }

  /**
   * acquire(6) is paired with release(6, 0) in closeTable. For a writable mode the isPageUsed(3)
   * check runs here, and on failure the acquire is undone before rethrowing, so a failed
   * construction does not leave the engine held.
   */
  protected TableAccess(String name, AccessDatabase2 engine, TableDef rowCursor, String alias, int mode, int options, ConnectionInfo context) throws SQLException {
    super(name, alias, mode, options, context.timeout, context.openOption, context.shareOption);
    engine.acquire(6);
    this.engine = engine;
    if (AccessModes.isWritable(mode)) {
      try {
        this.engine.isPageUsed(3);
      } catch (SQLException e) {
        engine.release(6, 0);
        throw e;
      }
    }
    this.rowCursor = rowCursor;
    this.context = context;
  }

  /**
   * Records the connection's version, binds the index set, then prepares every column's default
   * and computed expressions. Constant defaults of YES or NO (any case) become Boolean TRUE or
   * FALSE, and NOW becomes the parsed now expression. Those three cases continue the loop, so for
   * such a column no computed expression is bound. Any other expression default, and every
   * computed expression, is bound against valueWriter with the table's name.
   */
  protected synchronized void bindColumns(ConnectionInfo info) throws SQLException {
    this.tableVersion = info.version;
    QueryState state = resolveState();
    if (state.indexes != null) {
      state.indexes.bind(this, this.tableVersion);
    }
    ObjectName objectName = new ObjectName(getTableName());
    for (int i = 0; i < state.columns.length; i++) {
      ColumnDefinition column = state.columns[i];
      Object defaultValue = column.getDefaultValue();
      if (defaultValue instanceof Expression) {
        if (defaultValue instanceof IndexColumn) {
          IndexColumn constant = (IndexColumn) defaultValue;
          if ("YES".equalsIgnoreCase(constant.getText())) {
            constant.setValue(Boolean.TRUE);
            continue;
          }
          if ("NO".equalsIgnoreCase(constant.getText())) {
            constant.setValue(Boolean.FALSE);
            continue;
          }
          if ("NOW".equalsIgnoreCase(constant.getText())) {
            column.setDefaultValue(ExpressionUtil.parse("now"));
            continue;
          }
        }
        // The first expression bound creates the shared RowContext; later columns reuse it.
        if (this.valueWriter == null) {
          this.valueWriter = new RowContext(this);
          objectName = new ObjectName(getTableName());
        }
        IndexCache.bindExpression(defaultValue, this.valueWriter, this, objectName);
      }
      if (column.expression != null) {
        if (this.valueWriter == null) {
          this.valueWriter = new RowContext(this);
          objectName = new ObjectName(getTableName());
        }
        IndexCache.bindExpression(column.expression, this.valueWriter, this, objectName);
      }
    }
  }

  /**
   * Returns at once when disabled. The first call creates the name-keyed index map and a 200-entry
   * LRU map. The map is filled only when it is empty or a rebuild is asked for. A rebuild fills a
   * fresh map, then clears the LRU map and swaps the new map in, so readers of the old map never
   * see it half filled. Otherwise the existing map is cleared and refilled in place under its own
   * lock.
   */
  protected synchronized void prepareIndexCache(boolean enabled, boolean rebuild, ConnectionInfo info) throws SQLException {
    if (!enabled)
      return;
    if (this.statistics == null) {
      this.statistics = new NamedIndexMap();
      this.lruCache = new ObjectMap(200);
    }
    QueryState state = resolveState();
    if (enabled && (state.indexes != null) && ((this.statistics.size() == 0) || rebuild)) {
      NamedIndexMap indexMap = rebuild ? new NamedIndexMap() : this.statistics;
      synchronized (indexMap) {
        indexMap.clear();
        for (int i = 0; i < state.indexes.entries.length; i++) {
          // Each index entry is told its table's name before it is keyed by its own name.
          state.indexes.entries[i].bindTable(getTableName());
          indexMap.put(state.indexes.entries[i].getName(), state.indexes.entries[i]);
        }
        if (rebuild) {
          this.lruCache.clear();
          this.statistics = indexMap;
        }
      }
    }
  }

  /**
   * Returns the column's flags, or passes the negative result of findColumn straight through when
   * the name is unknown.
   */
  protected int getColumnFlags(SelectContext query, String columnName) throws SQLException {
    int index = findColumn(columnName);
    if (index >= 0)
      return resolveState().columns[index].flags;
    return index;
  }

  /**
   * Maps the query's column number through the state's column map to the physical column before
   * building the reader.
   */
  protected ColumnReader createCursor(SelectContext query, int column, String encoding) throws SQLException {
    return createRowAccessor(query, column, query, resolveState().columnMap.resolve(column), encoding);
  }

  protected int findColumn(String columnName) throws SQLException {
    return resolveState().findColumn(columnName, this.tableVersion);
  }

  protected ColumnInfo getColumnInfo(int index) throws SQLException {
    return resolveState().columns[index];
  }

  /**
   * Stamps the database version on the accessor, which lets decodeValue pick the byte-level or
   * character-level trimming path for the column.
   */
  protected ColumnReader createRowAccessor(CursorSource source, int index, ObjectName objectName, int columnIndex, String encoding) throws SQLException {
    checkOpen();
    QueryState state = resolveState();
    AccessColumn accessor = new AccessColumn(source, index, objectName, state.columns[columnIndex], encoding);
    accessor.dbVersion = state.dbVersion;
    return accessor;
  }

  /**
   * Aims for half a page of rows, counting 8 bytes of overhead per row. Example: pageSize 4096,
   * rowSize 120 gives 4096 / 128 = 32, halved to 16. With rowSize 4000 the result is 4096 / 4008 /
   * 2 = 0, so the fallback of 8 applies, as it does when the row size is unknown.
   */
  protected int getFetchSize() throws SQLException {
    int size = 8;
    QueryState state = resolveState();
    if (state.rowSize > 0) {
      size = state.pageSize / (state.rowSize + 8) / 2;
    }
    if (size <= 0) {
      size = 8;
    }
    return size;
  }

  public int getRowCount() throws SQLException {
    return resolveState().rowCount;
  }

  /**
   * Releases the engine under the instance lock and clears engine and statistics even when the
   * release throws; rowCursor is cleared whatever fails. After this, getStorage and getPageManager
   * throw.
   */
  public void closeTable() throws SQLException {
    try {
      super.closeTable();
      synchronized (this) {
        try {
          if (this.engine != null)
            this.engine.release(6, 0);
        } finally {
          this.engine = null;
          this.statistics = null;
        }
      }
      super.finishClose();
    } finally {
      this.rowCursor = null;
    }
  }

  /**
   * Without an engine lock file the row is locked through storage under a packed address;
   * otherwise the engine locks the row's page by block number.
   */
  protected LockHandle readLobValue(Object owner, byte[] rowId, boolean exclusive, int wait) throws SQLException {
    if (this.engine.lockFile == null) {
      return getStorage().lock(owner, packBlockAddress(rowId), getDefaultRowId(), exclusive, wait);
    }
    return this.engine.lockPage(this, extractBlockNumber(rowId), exclusive);
  }

  /**
   * The constant equals 1L << 56. The block number is shifted into bits 16 and up and the slot is
   * added in the low bits. Example: block 5, slot 3 gives 2^56 + 327680 + 3.
   */
  private long packBlockAddress(byte[] rowId) throws SQLException {
    return 72057594037927936L + ((long) extractBlockNumber(rowId) << 16) + extractSlotNumber(rowId);
  }

  private long getDefaultRowId() throws SQLException {
    return 1L;
  }

  /**
   * Fails with the 393216 error once the table is closed or the engine has been released.
   */
  protected DatabaseFile getStorage() throws SQLException {
    if ((!this.lifecycle.isClosed()) && (this.engine != null)) {
      return this.engine.getConnection();
    }
    throw SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 393216);
  }

  protected TableCatalog getPageManager() throws SQLException {
    if ((!this.lifecycle.isClosed()) && (this.engine != null)) {
      return this.engine.catalog;
    }
    throw SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 393216);
  }

  public DbFile getStatistics() {
    return this.engine.workspace;
  }

  /**
   * getColumnDef returns an index entry, so the index parameter picks an index and not a column;
   * the condition's lower and upper bounds become a KeyRange for it.
   */
  protected KeyRange openIndexScan(int index, RangeCondition condition, String encoding) throws SQLException {
    return RangeBuilder.build(condition.lower, (AccessIndex) getColumnDef(index), condition.upper, encoding);
  }

  protected boolean checkRowExists(int index, KeyRange range, String encoding) throws SQLException {
    return RangeMatcher.matches(range, resolveState(), (AccessIndex) getColumnDef(index), encoding);
  }

  /**
   * Clears the engine's modified flag before the state opens a cursor over storage in the given
   * direction.
   */
  protected IndexCursor createIndexCursor(int index, RangeCondition condition, KeyRange range, String encoding, int direction, String name) throws SQLException {
    this.engine.setModified(false);
    return resolveState().openIndexCursor(index, condition, range, encoding, getStorage(), direction);
  }

  /**
   * Only the exact flag reaches the state; limit is not used.
   */
  public int fetchRow(boolean exact, int limit) throws SQLException {
    return resolveState().fetchRow(getStorage(), exact);
  }

  /**
   * Null stays null. A computed column is evaluated from the raw value with the null-marker row
   * id, so no stored column is read for it. Otherwise the value is a RowBuffer, whose current row
   * is parsed into a snapshot, or a raw byte[] row, from which the column is read directly.
   * Multi-value columns are then expanded unless raw access was asked for, and mode 32 trims text.
   */
  protected Object decodeValue(Object value, ColumnInfo info, int mode, String encoding) throws SQLException {
    if (value == null) {
      return null;
    }
    ColumnDefinition column = ((AccessColumn) info).column;
    if (column.expression != null) {
      Object computed;
      synchronized (this.valueWriter) {
        this.valueWriter.setRow(getNullMarker(), value);
        computed = ExpressionUtil.evaluate(column.expression, mode, encoding);
      }
      return computed;
    }
    QueryState state = resolveState();
    Object result;
    if (value instanceof RowBuffer) {
      RowBuffer buffer = (RowBuffer) value;
      PageSnapshot snapshot = (PageSnapshot) buffer.snapshots[buffer.current];
      // Parsing is lazy: a snapshot marked closed is parsed from the buffered row once, and later
      // columns of the same row reuse its offsets.
      if (snapshot.closed) {
        PageCipher.parse(snapshot, state, buffer.rows[buffer.current], 0, buffer.rows[buffer.current].length);
        snapshot.closed = false;
      }
      // The column's null flag, offset and length come from the parsed snapshot, indexed by the
      // column's physical position.
      result = PageCipher.decodeColumn(column, snapshot.nullFlags[column.position], snapshot.buffer, snapshot.offsets[column.position], snapshot.lengths[column.position], state, state, getStorage());
    } else {
      byte[] row = (byte[]) value;
      result = PageCipher.readColumn(column.position, row, 0, row.length, state, getStorage());
    }
    if ((column.multiValueSource != null) && (!column.multiValueRaw) && (result != null)) {
      result = AccessDatabase2.loadMultiValue(getTableName(), column, UnicodeUtil.convert(result, encoding), this.engine);
    }
    // mode 32 trims trailing blanks from text values
    if (mode == 32) {
      switch (column.getTypeCategory()) {
      case 1:
      case 12:
        // In the Jet format the text is bytes and is trimmed of 0x20; a trimmed result identical
        // to the shared empty byte array is turned into null.
        if (AccessPage.isJetFormat(state.dbVersion)) {
          result = ArrayUtils.trimTrailing((byte[]) result, (byte) 32);
          if (result == Constants.EMPTY_BYTES)
            result = null;
          break;
        }
        // In other formats the value is a String or a char array; an empty char result is turned
        // into null the same way, while an empty String is kept.
        if (result instanceof String) {
          result = StringSplitter.trimTrailing((String) result, ' ');
          break;
        }
        result = ArrayUtils.trimTrailing((char[]) result, ' ');
        if (result == Constants.EMPTY_CHARS)
          result = null;
        break;
      default:
        break;
      }
    }
    return result;
  }

  /**
   * A row id counts as null when it is the shared marker object or its block number is 0.
   */
  protected boolean isNullRowId(byte[] rowId) {
    return (rowId == QueryState.NULL_MARKER) || (extractBlockNumber(rowId) == 0);
  }

  /**
   * 8388607 is the largest 23-bit value; a row id with that block number, or the END_MARKER object
   * itself, ends the data.
   */
  protected boolean isEndOfData(byte[] rowId) {
    return (rowId == QueryState.END_MARKER) || (extractBlockNumber(rowId) == 8388607);
  }

  protected byte[] getNullMarker() {
    return QueryState.NULL_MARKER;
  }

  protected byte[] getEndMarker() {
    return QueryState.END_MARKER;
  }

  protected byte[] readRowField(byte[] rowId, int field) throws SQLException {
    return resolveState().readRow(rowId, field, getStorage());
  }

  private int extractBlockNumber(byte[] rowId) {
    return QueryState.getPageNumber(rowId);
  }

  private int extractSlotNumber(byte[] rowId) {
    return QueryState.getSlotNumber(rowId);
  }

  protected int getRowLength(byte[] rowId) throws SQLException {
    return resolveState().getRowLength(rowId, getStorage());
  }

  /**
   * Gives each buffer slot its own PageSnapshot the first time the buffer is used; decodeValue and
   * updateRecord parse rows into these snapshots.
   */
  public RowBuffer prepareRowBuffer(int size) throws SQLException {
    RowBuffer buffer = super.prepareRowBuffer(size);
    if (buffer.snapshots == null) {
      PageSnapshot[] snapshots = new PageSnapshot[buffer.capacity];
      QueryState state = resolveState();
      for (int i = 0; i < snapshots.length; i++) {
        snapshots[i] = new PageSnapshot(state);
      }
      buffer.snapshots = snapshots;
    }
    return buffer;
  }

  /**
   * Under isolation 2, 4 or 8 the row lock is checked with a 100 wait unless the buffer opts out.
   * The fetch itself runs under a shared (false) table lock, released in finally even on failure.
   * Errors are rethrown with the row id in hex.
   */
  protected int fetchByRowId(StatementBase statement, byte[] rowId, int count, byte[][] rows, RowBuffer buffer, int options) throws SQLException {
    checkOpen();
    if (statement != null) {
      switch (statement.isolationLevel) {
      case 2:
      case 4:
      case 8:
        if (buffer.skipLockCheck) {
          break;
        }
        checkRowLock(statement, rowId, 100);
        break;
      default:
        break;
      }
    }
    LockHandle[] locks = this.engine.lockTable(this, false);
    int fetched;
    try {
      synchronized (this) {
        fetched = resolveState().fetch(rowId, rows, count, buffer, getStorage());
      }
    } catch (SQLException e) {
      throw SQLState.setNextException("Failed to go Rowid " + ArrayUtils.toHex(rowId) + " of table " + getTableName() + ":" + e.getMessage(), e);
    } finally {
      this.engine.unlockPages(locks);
    }
    return fetched;
  }

  /**
   * With delete false it returns false at once. Otherwise it removes the row at once, or records
   * the delete as pending on the TransactionalTable. Returns false when no old row exists or the
   * storage delete finds nothing, and true after the delete is applied or recorded.
   */
  protected synchronized boolean deleteRecord(TableImpl table, byte[] rowId, boolean delete, ConnectionInfo info, String encoding) throws SQLException {
    if (!delete)
      return false;
    checkOpen();
    StatementBase statement = table.getStatement();
    boolean immediate;
    // Isolation 2, 4 or 8 with auto-commit off defers the delete. With auto-commit on, execution
    // falls through into default, which applies it at once and calls beforeModify.
    switch (table.getTransactionIsolation()) {
    case 2:
    case 4:
    case 8:
      if (statement.autoCommit == 0) {
        immediate = false;
        break;
      }
    default:
      immediate = true;
      beforeModify(table);
      break;
    }

    LockHandle[] locks = null;
    LockHandle lock = null;
    try {
      // An exclusive (true) table lock covers the whole operation and is released in finally.
      locks = this.engine.lockTable(this, true);
      QueryState state = resolveState();
      if (immediate) {
        // Only an applied delete needs a real stored row: block numbers below 1 are rejected and
        // the row itself is locked.
        if (extractBlockNumber(rowId) < 1) {
          throw SQLState.SQLException("Failed to delete because of an invalid record number: " + rowId + "!", 393216);
        }
        lock = lockRecord(statement, rowId, false, info.timeout);
      }
      // An applied delete reads the committed stored row; a deferred one asks the
      // TransactionalTable for its pending version of it.
      byte[] oldRow = loadRowImage(table, rowId, immediate);
      if (oldRow == null) {
        return false;
      }
      // Cascading deletes run before the restrict check, so child rows covered by a cascade are
      // already gone when the restricting keys are tested.
      if (state.deleteCascades != null) {
        checkForeignKeys(table, state, oldRow, true, getStorage());
      }
      // A restricting child row still present makes the delete fail with 143360.
      if (state.restrictingKeys != null && !checkForeignKeys(table, state, oldRow, false, getStorage())) {
        throw SQLState.SQLException("Failed to delete record from table  " + getTableName() + " because primary key referential integrity.", 143360);
      }
      // Only the applied path touches storage and notifies the listener; the deferred path leaves
      // both to commitLogEntry.
      if (immediate) {
        byte[] deletedRow = state.deleteRow(rowId, getStorage(), encoding);
        if (deletedRow == null) {
          return false;
        }
        if (this.listener != null) {
          this.listener.rowDeleted(getNullMarkerOf(rowId), deletedRow, 0, deletedRow.length, info.valueFlags, encoding);
        }
      }
      // Isolation 2, 4 and 8 record a pending change and fall through to also log an undo entry;
      // isolation 1 logs only the undo entry, and other levels log nothing.
      if (statement.autoCommit == 0) {
        // 73 = insert, 76 = update, 77 = delete
        switch (table.getTransactionIsolation()) {
        case 2:
        case 4:
        case 8:
          ((TransactionalTable) table).recordChange(77, new RowChange(rowId, oldRow, null));
        case 1:
          statement.addEntry((LogEntry) new UndoEntry(table, 77, rowId, oldRow, null, info.valueFlags, info.timeout, encoding));
          break;
        default:
          break;
        }
        // afterModify pairs with beforeModify only when auto-commit is off and the delete was
        // applied now.
        if (immediate)
          afterModify(table);
      }
      return true;
    } catch (SQLException e) {
      throw SQLState.setNextException("Failed to " + (delete ? "delete" : "recall") + " Record " + rowId + " of table " + getTableName() + ":" + e.getMessage(), e);
    } finally {
      // Runs on every exit, including the early false returns: the record lock (null when
      // deferred), then the table lock, then the commit tag.
      unlockRecord(rowId, lock);
      this.engine.unlockPages(locks);
      this.engine.setCommitTag();
    }
  }

  /**
   * Builds the stored row from the given columns, fills computed columns, reports generated
   * auto-increment keys, checks parent keys, then inserts at once or records a pending insert.
   * Returns the new physical row id, or the id taken from the TransactionalTable when the insert
   * is deferred.
   */
  protected synchronized byte[] insertRecord(TableImpl table, int[] columnIndexes, Object[] values, Object[] generatedKeys, ConnectionInfo info, String encoding) throws SQLException {
    checkOpen();
    StatementBase statement = table.getStatement();
    int immediate;
    byte[] rowId;
    // Same immediate-or-deferred choice as deleteRecord. A deferred insert takes its row id from
    // the TransactionalTable; an applied insert gets its id from insertRow further down.
    switch (table.getTransactionIsolation()) {
    case 2:
    case 4:
    case 8:
      if (statement.autoCommit == 0) {
        immediate = 0;
        rowId = ((TransactionalTable) table).nextRowId();
        break;
      }
    default:
      immediate = 1;
      beforeModify(table);
      rowId = null;
      break;
    }

    LockHandle[] locks = this.engine.lockTable(this, true);
    try {
      QueryState state = resolveState();
      // No snapshot is passed, so columns the caller did not list get whatever buildRow supplies
      // for a fresh row.
      byte[] newRow = state.buildRow(columnIndexes, values, null, this, info.valueFlags, encoding);
      // Each computed column is evaluated against the row built so far, stored into the value list
      // and the row is rebuilt, so later computed columns see earlier results. Example:
      // columnIndexes {0, 1} with computed column 3 becomes {0, 1, 3}, and values grows to length
      // 3 with the result at position 2.
      if (state.computedColumns != null) {
        for (int i = 0; i < state.computedColumns.length; i++) {
          ColumnDefinition column = state.columns[state.computedColumns[i]];
          int position = ArrayUtils.indexOf(columnIndexes, state.computedColumns[i]);
          if (position < 0) {
            columnIndexes = ArrayUtils.append(columnIndexes, state.computedColumns[i]);
            values = ArrayUtils.resize(values, 0, values.length, values.length + 1);
            position = values.length - 1;
          }
          synchronized (this.valueWriter) {
            this.valueWriter.setRow(getNullMarker(), newRow);
            values[position] = ExpressionUtil.evaluate(column.expression, info.valueFlags, encoding);
            newRow = state.buildRow(columnIndexes, values, null, this, info.valueFlags, encoding);
          }
        }
      }
      // The connection's last auto-increment value is updated for every insert into a table with
      // such a column, whether or not keys were asked for.
      if (state.autoIncrementColumn >= 0) {
        info.lastAutoIncrement = state.autoIncrementValue;
        if (generatedKeys != null) {
          int[] requested = (int[]) generatedKeys[0];
          // generatedKeys[0] arrives as the requested column indexes. An empty request, or one
          // naming the auto-increment column, replaces it with a one-row result set holding the
          // generated value.
          if ((requested.length == 0) || (ArrayUtils.indexOf(requested, state.autoIncrementColumn) >= 0)) {
            ResultColumn[] resultColumns = {
              new ResultColumn(null, 0, state.columns[state.autoIncrementColumn].getName(encoding), 4, 0, 11, 0, 0, null) };
            ObjectArrayList resultRows = new ObjectArrayList(1);
            resultRows.add((Object) new Object[] { UnicodeUtil.toValue(state.autoIncrementValue) });
            generatedKeys[0] = new StaticResultSet(resultColumns, resultRows, null);
          }
        }
      }
      if (state.indexes != null)
        state.indexes.update(table, rowId, null, newRow, this, encoding);
      // skipReferentialCheck is raised by checkCascadeRows while cascaded statements run;
      // otherwise each parent key group must find a matching parent row or the insert fails with
      // 143360.
      if (state.parentKeys != null && !info.skipReferentialCheck && !checkChildRows(table, state, columnIndexes, values)) {
        throw SQLState.SQLException("Failed to insert a new record into table  " + getTableName() + " because foreign key referential integrity.", 143360);
      }
      // Only an applied insert writes storage, runs onRowInserted and notifies the listener.
      if (immediate != 0) {
        rowId = state.insertRow(newRow, this, getStorage(), encoding);
        onRowInserted(rowId);
        if (this.listener != null) {
          this.listener.rowInserted(getNullMarkerOf(rowId), newRow, 0, newRow.length, info.valueFlags, encoding);
        }
      }
      // Same logging as deleteRecord, with operation 73 and only the new row image.
      if (statement.autoCommit == 0) {
        switch (table.getTransactionIsolation()) {
        case 2:
        case 4:
        case 8:
          ((TransactionalTable) table).recordChange(73, new RowChange(rowId, null, newRow));
        case 1:
          statement.addEntry((LogEntry) new UndoEntry(table, 73, rowId, null, newRow, info.valueFlags, info.timeout, encoding));
          break;
        default:
          break;
        }
        if (immediate != 0) {
          afterModify(table);
        }
      }
      return rowId;
    } catch (SQLException e) {
      throw SQLState.setNextException("Failed to insert a new record into table  " + getTableName() + ":" + e.getMessage(), e);
    } finally {
      this.engine.unlockPages(locks);
      this.engine.setCommitTag();
    }
  }

  /**
   * Does work only under isolation 2, 4 or 8. Inserts need nothing; for any other entry the row is
   * locked again and, when a lock is obtained, the entry is added back to its statement. Every
   * path returns true.
   */
  public boolean replayLogEntry(UndoEntry entry) throws SQLException {
    StatementBase statement = entry.table.getStatement();
    switch (entry.table.getTransactionIsolation()) {
    case 2:
    case 4:
    case 8:
      checkOpen();
      byte[] rowId = entry.rowId;
      if (entry.operation == 73)
        return true;
      if (lockRecord(entry.table.getStatement(), entry.rowId, false, entry.timeout) != null) {
        statement.addEntry(entry);
      }
      return true;
    default:
      return true;
    }
  }

  /**
   * Applies a pending change under isolation 2, 4 or 8 and does nothing at other levels. It checks
   * for conflicting writes, updates the indexes, writes storage, notifies the listener, and then
   * registers or unlocks the row.
   */
  public synchronized void commitLogEntry(UndoEntry entry) throws SQLException {
    StatementBase statement = entry.table.getStatement();
    switch (entry.table.getTransactionIsolation()) {
    case 2:
    case 4:
    case 8:
      checkOpen();
      beforeModify(entry.table);
      byte[] rowId = entry.rowId;
      // An insert whose row id has a negative block number has no stored row to lock; every other
      // entry locks its row first.
      LockHandle lock = (entry.operation == 73 && extractBlockNumber(rowId) < 0) ? null
          : lockRecord(entry.table.getStatement(), entry.rowId, false, entry.timeout);
      try {
        // Any entry except an insert compares the committed stored row with the logged old image;
        // a difference means another writer changed it, and the commit fails with 262144.
        if ((entry.operation != 73) && (!ArrayUtils.equals(loadRowImage(entry.table, entry.rowId, true), entry.oldRow))) {
          throw SQLState.SQLException("Failed to commit Record " + ArrayUtils.toHex(entry.rowId) + " of table " +
            getTableName() + " for that row has been modified by other transaction or process.", 262144);
        }
        QueryState state = resolveState();
        if (state.indexes != null) {
          try {
            // Deletes skip the index update; inserts and updates move the index keys from the old
            // image to the new one.
            if (entry.operation != 77)
              state.indexes.update(entry.table, rowId, entry.oldRow, entry.newRow, this, entry.encoding);
          } catch (SQLException e) {
            SQLException error = SQLState.SQLException("Failed to commit Record " + ArrayUtils.toHex(entry.rowId) + " of table " + getTableName() + " because of index issues:" + e.getMessage(), 262144);
            error.setNextException(e);
            throw error;
          }
        }
        // Operation -77 is handled like an insert. For both, entry.rowId is replaced by the
        // physical id insertRow returns, while the local rowId keeps the id the entry was logged
        // under.
        switch (entry.operation) {
        case -77:
        case 73:
          entry.rowId = state.insertRow(entry.newRow, this, getStorage(), entry.encoding);
          onRowInserted(entry.rowId);
          break;
        case 76:
          state.updateRow(entry.rowId, entry.oldRow, entry.newRow, this, getStorage(), entry.encoding);
          break;
        case 77:
          state.deleteRow(entry.rowId, getStorage(), entry.encoding);
          break;
        default:
          break;
        }
        afterModify(entry.table);
        if (this.listener != null) {
          switch (entry.operation) {
          case -77:
          case 73:
            this.listener.rowInserted(getNullMarkerOf(entry.rowId), entry.newRow, 0, entry.newRow.length, entry.flags, entry.encoding);
            break;
          case 76:
            this.listener.rowUpdated(getNullMarkerOf(entry.rowId), entry.oldRow, 0, entry.oldRow.length, entry.newRow, 0, entry.newRow.length, entry.flags, entry.encoding);
            break;
          case 77:
            this.listener.rowDeleted(getNullMarkerOf(entry.rowId), entry.oldRow, 0, entry.oldRow.length, entry.flags, entry.encoding);
            break;
          default:
            break;
          }
        }
      } catch (SQLException e) {
        // A failed insert gets its logged row id back, so the entry still refers to the row it was
        // logged under.
        if (entry.operation == 73) {
          entry.rowId = rowId;
        }
        SQLException error = SQLState.SQLException("Failed to commit Record " + ArrayUtils.toHex(entry.rowId) + " of table " +
          getTableName() + ":" + e.getMessage(), 262144);
        error.setNextException(e);
        throw error;
      } finally {
        // A successful insert is registered with the statement cache under its logged id, keeping
        // that lock in place; every other case releases the row lock taken above.
        if ((entry.operation == 73) && (extractBlockNumber(entry.rowId) >= 0))
          ((StatementCache) statement).registerInsert(rowId, entry);
        else
          unlockRecord(rowId, lock);
      }
      return;
    default:
      return;
    }
  }

  /**
   * Under isolation 2, 4 or 8 without force, the pending change was never written, so the
   * TransactionalTable just drops it. Every other case reverses the stored change: the row is
   * locked, checked against the logged new image, and its indexes, storage and listener are rolled
   * back.
   */
  public synchronized void rollbackLogEntry(UndoEntry entry, boolean force) throws SQLException {
    entry.table.getStatement();
    switch (entry.table.getTransactionIsolation()) {
    case 2:
    case 4:
    case 8:
      if (force) {
        break;
      }
      ((TransactionalTable) entry.table).discard(entry);
      return;
    default:
      break;
    }

    checkOpen();
    beforeModify(entry.table);

    LockHandle[] locks = null;
    LockHandle lock = null;
    try {
      locks = this.engine.lockTable(this, true);
      QueryState state = resolveState();
      // The row lock is taken inside the table lock; both are released in finally in the reverse
      // order.
      lock = lockRecord(entry.table.getStatement(), entry.rowId, false, entry.timeout);
      // If the stored record no longer equals the logged new image, another writer changed it
      // after this entry, and the rollback fails with 262144.
      if (!ArrayUtils.equals(PageCipher.readRecord(extractBlockNumber(entry.rowId), extractSlotNumber(entry.rowId), this.engine.catalog, getStorage()), entry.newRow)) {
        throw SQLState.SQLException("Failed to rollback Record " + ArrayUtils.toHex(entry.rowId) + " of table " +
          getTableName() + " for that row has been modified by other transaction or process.", 262144);
      }
      if (state.indexes != null) {
        try {
          // Inserts, -77 included, are not re-indexed here, since their rows are deleted below;
          // other operations move the index keys from the new image back to the old one.
          if ((entry.operation != 73) && (entry.operation != -77)) {
            state.indexes.update(entry.table, entry.rowId, entry.newRow, entry.oldRow, this, entry.encoding);
          }
        } catch (SQLException e) {
          SQLException error = SQLState.SQLException("Failed to rollback Record " + ArrayUtils.toHex(entry.rowId) + " of table " +
            getTableName() + " because of index issues:" + e.getMessage(), 262144);
          error.setNextException(e);
          throw error;
        }
      }
      // Each operation is undone by its inverse: an inserted row is deleted, an update writes the
      // old image back, and a delete restores the old image through updateRow with no current
      // image.
      switch (entry.operation) {
      case -77:
      case 73:
        state.deleteRow(entry.rowId, getStorage(), entry.encoding);
        break;
      case 76:
        state.updateRow(entry.rowId, entry.newRow, entry.oldRow, this, getStorage(), entry.encoding);
        break;
      case 77:
        state.updateRow(entry.rowId, null, entry.oldRow, this, getStorage(), entry.encoding);
        break;
      default:
        break;
      }
      afterModify(entry.table);
      // The listener gets the inverse event, so an undone insert is reported as a delete and an
      // undone delete as an insert.
      if (this.listener != null) {
        switch (entry.operation) {
        case -77:
        case 73:
          this.listener.rowDeleted(getNullMarkerOf(entry.rowId), entry.newRow, 0, entry.newRow.length, entry.flags, entry.encoding);
          break;
        case 76:
          this.listener.rowUpdated(getNullMarkerOf(entry.rowId), entry.newRow, 0, entry.newRow.length, entry.oldRow, 0, entry.oldRow.length, entry.flags, entry.encoding);
          break;
        case 77:
          this.listener.rowInserted(getNullMarkerOf(entry.rowId), entry.oldRow, 0, entry.oldRow.length, entry.flags, entry.encoding);
          break;
        default:
          break;
        }
      }
    } catch (SQLException e) {
      SQLException error = SQLState.SQLException("Failed to rollback Record " + ArrayUtils.toHex(entry.rowId) + " of table " +
        getTableName() + ":" + e.getMessage(), 262144);
      error.setNextException(e);
      throw error;
    } finally {
      unlockRecord(entry.rowId, lock);
      this.engine.unlockPages(locks);
      this.engine.setCommitTag();
    }
  }

  protected synchronized byte[] updateRecord(TableImpl table, byte[] rowId, RowBuffer buffer, Object columnSpec, Object[] values, Object[] expressions, int[] evaluated, boolean recheck, ConnectionInfo info, String encoding) throws SQLException {
    if (recheck && (!deleteRecord(table, rowId, false, info, encoding) || (values.length == 0))) {
      return null;
    }
    // Reads the old row, expands grouped column assignments, drops columns that would not change,
    // recomputes computed columns and checks keys. It then updates at once or records a pending
    // update. Returns the row id, or null when no row exists or the storage update reports
    // failure.
    checkOpen();
    StatementBase statement = table.getStatement();
    boolean immediate;
    // Same immediate-or-deferred choice as deleteRecord.
    switch (table.getTransactionIsolation()) {
    case 2:
    case 4:
    case 8:
      if (statement.autoCommit == 0) {
        immediate = false;
        break;
      }
    default:
      immediate = true;
      beforeModify(table);
      break;
    }

    LockHandle[] locks = null;
    LockHandle lock = null;
    try {
      locks = this.engine.lockTable(this, true);
      QueryState state = resolveState();
      if (immediate) {
        if (extractBlockNumber(rowId) < 1) {
          throw SQLState.SQLException("Failed to update because of an invalid record number: " + rowId + "!", 393216);
        }
        lock = lockRecord(statement, rowId, false, info.timeout);
      }
      // The applied path reads the committed row; the deferred path sees the transaction's pending
      // version of it.
      byte[] oldRow = loadRowImage(table, rowId, immediate);
      if (oldRow == null)
        return null;
      // The old image is copied into the caller's buffer slot and the slot state set to 1, so the
      // buffer holds a separate copy of the pre-update row.
      buffer.rows[buffer.current] = ArrayUtils.copyOf(oldRow);
      buffer.setState(buffer.current, 1);
      int[] columnIndexes;
      // A plain int[] maps values one-to-one onto columns; only the positions in evaluated hold
      // expressions still to be computed.
      if (columnSpec instanceof int[]) {
        columnIndexes = (int[]) columnSpec;
        if (evaluated != null) {
          for (int i = 0; i < evaluated.length; i++)
            values[evaluated[i]] = ExpressionUtil.evaluate(expressions[evaluated[i]], info.valueFlags, encoding);
        }
      } else {
        // An int[][] groups columns: a one-column group takes its value as is, and a larger group
        // needs an Object[] of exactly its size. A MultiValueExpression is evaluated once for its
        // whole group.
        int[][] columnGroups = (int[][]) columnSpec;
        if (evaluated != null) {
          for (int i = 0; i < evaluated.length; i++) {
            if (expressions[evaluated[i]] instanceof MultiValueExpression) {
              MultiValueExpression expression = (MultiValueExpression) expressions[evaluated[i]];
              values[evaluated[i]] = expression.evaluateAll(columnGroups[evaluated[i]].length, info.valueFlags, encoding);
            } else {
              values[evaluated[i]] = ExpressionUtil.evaluate(expressions[evaluated[i]], info.valueFlags, encoding);
            }
          }
        }
        // Flattens the groups. Example: groups {{2}, {4, 5}} with values {"x", {1, 2}} become
        // columns {2, 4, 5} and values {"x", 1, 2}. The first group's size times the group count
        // is only the starting capacity.
        IntList indexList = new IntList(columnGroups.length * columnGroups[0].length);
        ObjectArrayList valueList = new ObjectArrayList(columnGroups.length * columnGroups[0].length);
        for (int i = 0; i < columnGroups.length; i++) {
          if (columnGroups[i].length == 1) {
            indexList.add(columnGroups[i][0]);
            valueList.add(values[i]);
          } else {
            // A value that is not an Object[], or one of the wrong length, fails with 139299.
            if (!(values[i] instanceof Object[])) {
              throw SQLState.SQLException("Update batch column list need " + columnGroups[i].length + " values", 139299);
            }
            Object[] groupValues = (Object[]) values[i];
            if (groupValues.length != columnGroups[i].length) {
              throw SQLState.SQLException("The value count of update batch column list should be " + columnGroups[i].length + ", not " + groupValues.length, 139299);
            }
            for (int j = 0; j < columnGroups[i].length; j++) {
              indexList.add(columnGroups[i][j]);
              valueList.add(groupValues[j]);
            }
          }
        }
        columnIndexes = indexList.toArray();
        values = valueList.toArray();
      }
      PageSnapshot snapshot = (PageSnapshot) buffer.snapshots[buffer.current];
      // Parsing the old row into the slot's snapshot lets buildRow take every unlisted column from
      // the old image.
      PageCipher.parse(snapshot, state, oldRow, 0, oldRow.length);
      // drop columns whose new value equals the stored one
      for (int i = 0; i < columnIndexes.length; i++) {
        if (UnicodeUtil.isEqual(PageCipher.readColumn(columnIndexes[i], oldRow, 0, oldRow.length, state, getStorage()), values[i], encoding)) {
          // Removing the entry shifts the next one into slot i, so i is decremented to test that
          // slot as well.
          columnIndexes = ArrayUtils.removeAt(columnIndexes, i);
          values = ArrayUtils.removeAt(values, i);
          i--;
        }
      }
      // When every assigned value matches what is stored, nothing is written and the row id is
      // returned unchanged, still under the locks taken above.
      if (columnIndexes.length == 0)
        return rowId;
      byte[] newRow = state.buildRow(columnIndexes, values, snapshot, this, info.valueFlags, encoding);
      // Computed columns are refreshed as in insertRecord, but each rebuild starts from the old
      // row's snapshot.
      if (state.computedColumns != null) {
        for (int i = 0; i < state.computedColumns.length; i++) {
          ColumnDefinition column = state.columns[state.computedColumns[i]];
          int position = ArrayUtils.indexOf(columnIndexes, state.computedColumns[i]);
          if (position < 0) {
            columnIndexes = ArrayUtils.append(columnIndexes, state.computedColumns[i]);
            values = ArrayUtils.resize(values, 0, values.length, values.length + 1);
            position = values.length - 1;
          }
          synchronized (this.valueWriter) {
            this.valueWriter.setRow(getNullMarker(), newRow);
            values[position] = ExpressionUtil.evaluate(column.expression, info.valueFlags, encoding);
            newRow = state.buildRow(columnIndexes, values, snapshot, this, info.valueFlags, encoding);
          }
        }
      }
      // Computed values can restore the old bytes exactly; an identical image is treated as no
      // change.
      if (ArrayUtils.equals(oldRow, newRow)) {
        return rowId;
      }
      if (state.indexes != null) {
        state.indexes.update(table, rowId, oldRow, newRow, this, encoding);
      }
      // Parent keys are checked only for the columns being written, and checkCascadeRows raises
      // the skip flag while its own statements run.
      if (state.parentKeys != null && !info.skipReferentialCheck && !checkChildRows(table, state, columnIndexes, values)) {
        throw SQLState.SQLException("Failed to update table  " + getTableName() + " because foreign key referential integrity.", 143360);
      }
      // Update cascades run before the restrict check, so child rows already moved to the new key
      // are not counted as blocking.
      if (state.updateCascades != null) {
        checkCascadeRows(table, state, oldRow, columnIndexes, values, getStorage(), info, encoding, true);
      }
      if (state.restrictingKeys != null && !checkCascadeRows(table, state, oldRow, columnIndexes, values, getStorage(), info, encoding, false)) {
        throw SQLState.SQLException("Failed to update record from table  " + getTableName() + " because primary key referential integrity.", 143360);
      }
      // A false result from the storage update makes the method return null, after the locks in
      // finally are released.
      if (immediate) {
        if (!state.updateRow(rowId, oldRow, newRow, this, getStorage(), encoding)) {
          return null;
        }
        if (this.listener != null) {
          this.listener.rowUpdated(getNullMarkerOf(rowId), oldRow, 0, oldRow.length, newRow, 0, newRow.length, info.valueFlags, encoding);
        }
      }
      // Same logging as deleteRecord, with operation 76 and both row images.
      if (statement.autoCommit == 0) {
        switch (table.getTransactionIsolation()) {
        case 2:
        case 4:
        case 8:
          ((TransactionalTable) table).recordChange(76, new RowChange(rowId, oldRow, newRow));
        case 1:
          statement.addEntry((LogEntry) new UndoEntry(table, 76, rowId, oldRow, newRow, info.valueFlags, info.timeout, encoding));
          break;
        default:
          break;
        }
        if (immediate) {
          afterModify(table);
        }
      }
      return rowId;
    } finally {
      unlockRecord(rowId, lock);
      this.engine.unlockPages(locks);
      this.engine.setCommitTag();
    }
  }

  protected boolean checkRow(byte[] rowId) throws SQLException {
    checkOpen();
    if (super.checkRow(rowId)) {
      return true;
    }
    return false;
  }

  /**
   * Without index statistics the size is 0. An unknown name whose index code is a non-negative
   * multiple of 1000 counts as 1; for example, code 2000 gives 1 but 2001 does not. Otherwise,
   * with values, the size is estimated. A known name uses the state's entry at that position when
   * it exists, or else the size held in the statistics map.
   */
  protected int getIndexSize(int type, String indexName, Object[] values) throws SQLException {
    checkOpen();
    if (this.statistics == null) {
      return 0;
    }
    int position = this.statistics.indexOf(indexName);
    QueryState state = resolveState();
    if (position < 0) {
      if (state.indexes != null) {
        int code = getIndexCode(indexName);
        if ((code >= 0) && (code % 1000 == 0)) {
          return 1;
        }
      }
      if (values != null) {
        return estimateIndexSize(type, indexName, values);
      }
    }
    if (position < 0) {
      return 0;
    }
    if ((state.indexes != null) && (position < state.indexes.entries.length))
      return state.indexes.entries[position].size;
    return ((IndexStatistics) this.statistics.get(position)).size();
  }

  /**
   * Counts index entries, or 0 when the table has no index set.
   */
  protected int getColumnCount() throws SQLException {
    QueryState state = resolveState();
    if (state.indexes == null)
      return 0;
    return state.indexes.entries.length;
  }

  protected IndexDef getColumnDef(int index) throws SQLException {
    return resolveState().indexes.entries[index];
  }

  /**
   * The mode is changed only after a writable mode passes the isPageUsed(3) check; an unchanged
   * mode returns true without any check.
   */
  public boolean setAccessMode(int accessMode) throws SQLException {
    try {
      if (this.accessMode != accessMode) {
        checkOpen();
        if (AccessModes.isWritable(accessMode))
          this.engine.isPageUsed(3);
        this.accessMode = accessMode;
      }
      return true;
    } catch (SQLException e) {
      throw SQLState.setNextException("Failed to upgrade the access mode of " + getTableName() + " table from \"r\" to \"rw\"", e);
    }
  }

  /**
   * The pool call waits up to the given time; a null result means the wait ran out, which fails
   * with 721152.
   */
  protected static final Object openTable(int mode, DbFile file, String tableName, int wait, ConnectionInfo info) throws SQLException {
    String key = makeTableKey(file, mode, tableName);
    Object table = sharedPool.acquire(key, mode, new Object[] { file, tableName }, wait, info);
    if (table == null) {
      throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + info.timeout + " msecs to open a table of " + file.getName() + ".", 721152);
    }
    return table;
  }

  /**
   * A stored record is read only for a block number above 0. With committed false, the
   * transaction's pending version, given the stored record or null, decides what is returned.
   */
  private byte[] loadRowImage(TableImpl table, byte[] rowId, boolean committed) throws SQLException {
    int block = extractBlockNumber(rowId);
    byte[] row = null;
    if (block > 0) {
      row = PageCipher.readRecord(block, extractSlotNumber(rowId), this.engine.catalog, getStorage());
    }
    if (!committed) {
      row = ((TransactionalTable) table).getPendingRow(rowId, row);
    }
    return row;
  }

  /**
   * Builds the state's key groups once, from JDBC metadata. Exported keys give update cascades,
   * delete cascades and restricting keys, and are read only when the table has a primary key.
   * Imported keys give parentKeys and are read in every case. Each group is keyed by constraint
   * name and holds one {local column index, other table, other column} triple per key column.
   */
  protected void loadForeignKeys(TableRef ref) throws SQLException {
    QueryState state = resolveState();
    if (state.foreignKeysLoaded || ref.getConnection() == null)
      return;

    // The state is marked loaded before the metadata queries run, and the cascade lists are reset
    // for this pass.
    state.foreignKeysLoaded = true;
    state.updateCascades = null;
    state.deleteCascades = null;
    if ((state.indexes != null) && (state.indexes.primaryKey != null)) {
      Connection connection = (Connection) ref.getConnection();
      ResultSet exportedKeys = connection.getMetaData().getExportedKeys(connection.getCatalog(), ref.getSchema(), getTableName());
      ObjectMap restricting = new ObjectMap(11, 0.75F, true);
      ObjectMap updateCascades = new ObjectMap(11, 0.75F, true);
      ObjectMap deleteCascades = new ObjectMap(11, 0.75F, true);
      try {
        // Rows for columns this table does not know, and self-references, are ignored.
        while (exportedKeys.next()) {
          int column = state.findColumn(exportedKeys.getString("PKCOLUMN_NAME"), this.tableVersion);
          String foreignTable = exportedKeys.getString("FKTABLE_NAME");
          if (column >= 0 && !getTableName().equalsIgnoreCase(foreignTable)) {
            // UPDATE_RULE 0 is DatabaseMetaData.importedKeyCascade and adds the row to the update
            // cascades. Rule 4, importedKeySetDefault, continues the result-set loop, so that row
            // adds no delete cascade or restriction either.
            switch (exportedKeys.getInt("UPDATE_RULE")) {
            case 0: {
              ObjectArrayList keyColumns = (ObjectArrayList) updateCascades.get(exportedKeys.getString("FK_NAME"));
              if (keyColumns == null) {
                keyColumns = new ObjectArrayList();
                updateCascades.put(exportedKeys.getString("FK_NAME"), keyColumns);
              }
              keyColumns.add((Object) new Object[] { new Integer(column), foreignTable,
                exportedKeys.getString("FKCOLUMN_NAME") });
              break;
            }
            case 4:
              continue;
            default:
              break;
            }
            // DELETE_RULE 0, importedKeyCascade, adds the row to the delete cascades.
            if (exportedKeys.getInt("DELETE_RULE") == 0) {
              ObjectArrayList keyColumns = (ObjectArrayList) deleteCascades.get(exportedKeys.getString("FK_NAME"));
              if (keyColumns == null) {
                keyColumns = new ObjectArrayList();
                deleteCascades.put(exportedKeys.getString("FK_NAME"), keyColumns);
              }
              keyColumns.add((Object) new Object[] { new Integer(column), foreignTable, exportedKeys.getString("FKCOLUMN_NAME") });
            }
            // DEFERRABILITY 6 is DatabaseMetaData.importedKeyInitiallyImmediate; such keys are
            // checked as restrictions.
            if (exportedKeys.getInt("DEFERRABILITY") == 6) {
              ObjectArrayList keyColumns = (ObjectArrayList) restricting.get(exportedKeys.getString("FK_NAME"));
              if (keyColumns == null) {
                keyColumns = new ObjectArrayList();
                restricting.put(exportedKeys.getString("FK_NAME"), keyColumns);
              }
              keyColumns.add((Object) new Object[] { new Integer(column), foreignTable, exportedKeys.getString("FKCOLUMN_NAME") });
            }
          }
        }
      } finally {
        exportedKeys.close();
      }
      if (restricting.size() > 0)
        state.restrictingKeys = restricting.values();
      if (updateCascades.size() > 0)
        state.updateCascades = updateCascades.values();
      if (deleteCascades.size() > 0)
        state.deleteCascades = deleteCascades.values();
    }

    Connection connection = (Connection) ref.getConnection();
    ResultSet importedKeys = connection.getMetaData().getImportedKeys(connection.getCatalog(), ref.getSchema(), getTableName());
    ObjectMap parents = new ObjectMap(11, 0.75F, true);
    try {
      while (importedKeys.next()) {
        // Imported keys with UPDATE_RULE 4 are skipped; every other row whose foreign-key column
        // is known and whose parent is another table joins its PK_NAME group.
        switch (importedKeys.getInt("UPDATE_RULE")) {
        case 4:
          continue;
        default: {
          int column = state.findColumn(importedKeys.getString("FKCOLUMN_NAME"), this.tableVersion);
          String parentTable = importedKeys.getString("PKTABLE_NAME");
          if (column >= 0 && !getTableName().equalsIgnoreCase(parentTable)) {
            ObjectArrayList keyColumns = (ObjectArrayList) parents.get(importedKeys.getString("PK_NAME"));
            if (keyColumns == null) {
              keyColumns = new ObjectArrayList();
              parents.put(importedKeys.getString("PK_NAME"), keyColumns);
            }
            keyColumns.add((Object) new Object[] { new Integer(column), parentTable,
              importedKeys.getString("PKCOLUMN_NAME") });
          }
          continue;
        }
        }
      }
    } finally {
      importedKeys.close();
    }
    if (parents.size() > 0)
      state.parentKeys = parents.values();
  }

  /**
   * With cascade set, each delete-cascade group runs "delete from T where [c1]=? and [c2]=?" with
   * the key values read from the deleted row. Otherwise each restricting group runs "select 1 from
   * T where ..." and returns false at the first group that finds a child row. Returns true when no
   * group blocks.
   */
  private static boolean checkForeignKeys(TableRef ref, QueryState state, byte[] row, boolean cascade, DatabaseFile storage) throws SQLException {
    if (cascade && state.deleteCascades != null || !cascade && state.restrictingKeys != null) {
      Connection connection = (Connection) ref.getConnection();
      Object[] keys = cascade ? state.deleteCascades : state.restrictingKeys;
      for (int i = 0; i < keys.length; i++) {
        ObjectArrayList keyColumns = (ObjectArrayList) keys[i];
        Object[] keyValues = new Object[keyColumns.size()];
        String sql = null;
        // The first key column starts the statement and each further column adds " and [col]=?",
        // so the parameter order matches keyValues.
        for (int j = 0; j < keyColumns.size(); j++) {
          Object[] keyColumn = (Object[]) keyColumns.get(j);
          keyValues[j] = PageCipher.readColumn(((Number) keyColumn[0]).intValue(), row, 0, row.length, state, storage);
          String prefix;
          if (j == 0) {
            String verb = cascade ? "delete " : "select 1 ";
            prefix = verb + "from " +
              AccessDatabase2.qualifyName(ref.getCatalog(), ref.getSchema(), (String) keyColumn[1]) + " where ";
          } else {
            prefix = sql + " and ";
          }
          sql = prefix + "[" + keyColumn[2] + "]=?";
        }
        PreparedStatement statement = connection.prepareStatement(sql + ";");
        try {
          for (int j = 0; j < keyValues.length; j++) {
            statement.setObject(j + 1, keyValues[j]);
          }
          if (cascade) {
            statement.executeUpdate();
            continue;
          }
          ResultSet resultSet = null;
          try {
            resultSet = statement.executeQuery();
            if (!resultSet.next())
              continue;
            return false;
          } finally {
            if (resultSet != null)
              resultSet.close();
          }
        } finally {
          statement.close();
        }
      }
    }
    return true;
  }

  /**
   * Handles only the key columns being changed to a different value. With cascade set, it runs
   * "update T set [a]=? where [a]=?", binding the new values first and the old ones after. Without
   * it, it runs "select 1 from T where [a]=?" with the old values and returns false when a child
   * still refers to them. Example: a key going from 5 to 7 binds 7, then 5.
   */
  private static boolean checkCascadeRows(TableRef ref, QueryState state, byte[] row, int[] columnIndexes, Object[] values, DatabaseFile storage, ConnectionInfo info, String encoding, boolean cascade) throws SQLException {
    if (cascade && state.updateCascades != null || !cascade && state.restrictingKeys != null) {
      Connection connection = (Connection) ref.getConnection();
      boolean skipCheck = info.skipReferentialCheck;
      // The skip flag is raised while the generated statements run and is restored in finally, so
      // the caller's own setting survives errors.
      info.skipReferentialCheck = true;
      try {
        Object[] keys = cascade ? state.updateCascades : state.restrictingKeys;
        for (int i = 0; i < keys.length; i++) {
          ObjectArrayList keyColumns = (ObjectArrayList) keys[i];
          // Indexed by position in columnIndexes, not by key order, which is why changed keeps
          // those positions for binding.
          Object[] oldValues = new Object[columnIndexes.length];
          IntList changed = new IntList();
          String head = null;
          String setClause = null;
          String whereClause = null;
          for (int j = 0; j < keyColumns.size(); j++) {
            Object[] keyColumn = (Object[]) keyColumns.get(j);
            int column = ((Number) keyColumn[0]).intValue();
            int position = ArrayUtils.indexOf(columnIndexes, column);
            if (position >= 0) {
              Object oldValue = PageCipher.readColumn(column, row, 0, row.length, state, storage);
              if (!UnicodeUtil.isEqual(oldValue, values[position], encoding)) {
                changed.add(position);
                oldValues[position] = oldValue;
                String setPrefix;
                String wherePrefix;
                // The first changed column writes the verb and table name; later ones extend the
                // set and where clauses, so both list columns in the same order.
                if (changed.size() == 1) {
                  String verb = cascade ? "update " : "select 1 from ";
                  head = verb +
                    AccessDatabase2.qualifyName(ref.getCatalog(), ref.getSchema(), (String) keyColumn[1]);
                  setPrefix = " set ";
                  wherePrefix = " where ";
                } else {
                  setPrefix = setClause + ",";
                  wherePrefix = whereClause + " and ";
                }
                setClause = setPrefix + "[" + keyColumn[2] + "]=?";
                whereClause = wherePrefix + "[" + keyColumn[2] + "]=?";
              }
            }
          }
          if (changed.size() > 0) {
            PreparedStatement statement = connection.prepareStatement(head + (cascade ? setClause : "") + whereClause + ";");
            try {
              for (int j = 0; j < changed.size(); j++) {
                if (cascade) {
                  statement.setObject(1 + j, values[changed.get(j)]);
                  statement.setObject(1 + j + changed.size(), oldValues[changed.get(j)]);
                } else {
                  statement.setObject(1 + j, oldValues[changed.get(j)]);
                }
              }
              if (cascade) {
                statement.executeUpdate();
                continue;
              }
              ResultSet resultSet = null;
              try {
                resultSet = statement.executeQuery();
                if (!resultSet.next())
                  continue;
                return false;
              } finally {
                if (resultSet != null)
                  resultSet.close();
              }
            } finally {
              statement.close();
            }
          }
        }
      } finally {
        info.skipReferentialCheck = skipCheck;
      }
    }
    return true;
  }

  /**
   * For each parent key group, checks that a parent row matches the values being written. Columns
   * not being written are left out of the query, and a group is skipped when none of its columns
   * is written or all written values are null. Returns false at the first group with no matching
   * parent.
   */
  private static boolean checkChildRows(TableRef ref, QueryState state, int[] columnIndexes, Object[] values) throws SQLException {
    if (state.parentKeys != null) {
      Connection connection = (Connection) ref.getConnection();
      for (int i = 0; i < state.parentKeys.length; i++) {
        ObjectArrayList keyColumns = (ObjectArrayList) state.parentKeys[i];
        IntList positions = new IntList();
        String sql = null;
        int nonNullCount = 0;
        for (int j = 0; j < keyColumns.size(); j++) {
          Object[] keyColumn = (Object[]) keyColumns.get(j);
          int position = ArrayUtils.indexOf(columnIndexes, ((Number) keyColumn[0]).intValue());
          if (position >= 0) {
            positions.add(position);
            String prefix;
            if (sql == null) {
              prefix = "select 1 from " +
                AccessDatabase2.qualifyName(ref.getCatalog(), ref.getSchema(), (String) keyColumn[1]) + " where ";
            } else {
              prefix = sql + " and ";
            }
            sql = prefix + "[" + keyColumn[2] + "]=?";
            if (values[position] != null)
              nonNullCount++;
          }
        }
        if (sql != null && nonNullCount > 0) {
          PreparedStatement statement = connection.prepareStatement(sql + ";");
          ResultSet resultSet = null;
          try {
            for (int j = 0; j < positions.size(); j++) {
              statement.setObject(1 + j, values[positions.get(j)]);
            }
            resultSet = statement.executeQuery();
            if (resultSet.next())
              continue;
            return false;
          } finally {
            if (resultSet != null)
              resultSet.close();
            statement.close();
          }
        }
      }
    }
    return true;
  }
}
