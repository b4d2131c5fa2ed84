/*
 * Implements a scrollable, optionally updatable JDBC result set whose rows either sit entirely in
 * an in-memory row store or are pulled in batches from its referenced tables through an execution
 * plan. A negative fetchedCount selects the in-memory mode. Otherwise dataStore holds only the
 * current batch, cursorPosition is the absolute row index and currentRow is the index inside that
 * batch. Navigation here is built on moveCursor, which refills the batch, and on releaseFetchState
 * and moveToEnd, which park the cursor before the first or after the last row. Changes and row
 * locks go through the first referenced table, and close releases the tables, auxiliary tables and
 * plan unless keepTables is set.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.RowSet;
import com.dorlafen.storage.Session;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.sql.SQLWarning;

public final class CachedResultSet extends AbstractResultSet {
  /**
   * Filled lazily by getUpdatableColumns; the two arrays below stay null whenever every column is
   * updatable.
   */
  private transient Column[] updatableColumns = null;
  private transient int[] updatableIndexes = null;
  private transient Object[] updateValues = null;

  /**
   * Passed to every CursorUtil read and count as the operation state; readObject gives a
   * deserialized result a fresh one.
   */
  private transient CancelableOperation cursorState;

  /**
   * The referenced tables, null after close or releaseTables; the first entry is the one that
   * takes updates, deletes, inserts, locks and refreshes.
   */
  private transient DatabaseMetaBase[] tables = null;
  protected ResultHolder[] auxiliaryTables;
  /**
   * When true, lockCurrentRows locks every row and insertRow locks each inserted key.
   */
  private transient boolean lockRows;
  /**
   * Supplies charset, flags and strictMode to the row readers; its charset string is also what
   * getTableName returns.
   */
  private Session cursorInfo;
  // 为true时，关闭当前ResultSet不关闭引用表及辅助表
  protected boolean keepTables = false;

  /**
   * Lock owner created by lockCurrentRows when the connection has no session; getLockObject
   * prefers it, and close releases its locks.
   */
  private transient Object lockToken;
  private static final long SERIAL_VERSION = 3L;
  /**
   * -1 means every row is in dataStore; 0 or more is the number of rows in the current batch read
   * from the tables.
   */
  private transient int fetchedCount = -1;
  /**
   * IDLE means the source may hold more rows past the batch, PARTIAL marks a fetch of zero rows,
   * EXHAUSTED means the end was reached or the cursor was parked after the last row.
   */
  private transient int fetchState = STATE_IDLE;
  private final static int STATE_IDLE = 0;
  private final static int STATE_PARTIAL = 1;
  private final static int STATE_EXHAUSTED = 2;
  /**
   * Row count once known, -1 otherwise; getRowCount returns it without counting again, and
   * moveToEnd and moveCursor fill it so counting does not rewind the tables.
   */
  private transient int knownRowCount = -1;
  /**
   * Either a ResultSetCache or a ResultSetBase; its maxRows, offset, percent and limitKey bound
   * and shape every batch read.
   */
  private transient PlanNode cursorPlan = null;

  protected ColumnMeta[] convertRows(Object[] rows) {
    return ColumnInfo.toColumnInfos(rows, getTableName());
  }

  // The names the base classes give these steps.

  protected ColumnMeta[] createColumnArray(Object[] columnValues) {
    // Column metadata is built through convertRows, so it receives the session charset via
    // getTableName.
    return convertRows(columnValues);
  }

  protected int getRowCount2() {
    // Batch size in batch mode, full row count in memory mode; moveToEnd uses it as the in-batch
    // index after the last row.
    return getRowCountSoFar();
  }

  public int readBlock(boolean force) throws SQLException {
    // force is passed on as returnMax, so a forced count may be cached.
    return getRowCount(force);
  }

  protected boolean fetchRelative(int skip) throws SQLException {
    return moveCursor(skip);
  }

  protected void resetToBeforeFirst() throws SQLException {
    releaseFetchState();
  }

  protected void resetToAfterLast() throws SQLException {
    moveToEnd();
  }

  /** The holdability of the statement, taken when the result set is made. */
  private transient int holdability;

  private int computeHoldability() throws SQLException {
    // The base value is read once and stored in holdability, because getHoldability below returns
    // only the stored field.
    return super.getHoldability();
  }

  public int getHoldability() throws SQLException {
    return holdability;
  }

  /**
   * 会同时更新this.updatableIndexes和this.updateValues
   */
  private Column[] getUpdatableColumns() throws SQLException {
    // A column counts as updatable when it is valid and its kind is non-negative. For example,
    // with four columns where the third has a negative kind, this yields three columns,
    // updatableIndexes [0, 1, 3] and a three-slot updateValues.
    if (updatableColumns == null) {
      ObjectArrayList updatable = new ObjectArrayList(rowValues.length);
      IntList indexes = new IntList(rowValues.length);
      for (int i = 0; i < rowValues.length; i++) {
        if (!columnInfos[i].isInvalid() && columnInfos[i].getKind() >= 0) {
          updatable.add(columnInfos[i]);
          indexes.add(i);
        }
      }
      updatableColumns = new Column[updatable.size()];
      updatable.fillArray(updatableColumns);
      if (updatableColumns.length < rowValues.length) {
        updatableIndexes = indexes.toArray();
        updateValues = new Object[updatableColumns.length];
      }
    }
    return updatableColumns;
  }

  private Object[] mapToUpdateColumns(Object[] all) {
    // Full-width rows pass through unchanged. Otherwise the single shared updateValues buffer is
    // refilled, so each call overwrites the array the previous call returned.
    if (updateValues == null)
      return all;
    for (int i = 0; i < updatableIndexes.length; i++)
      updateValues[i] = all[updatableIndexes[i]];
    return updateValues;
  }

  private DatabaseMetaBase[] requireTables() throws SQLException {
    if (tables == null)
      throw SQLState.SQLException("This current ResultSet is also closed when its refered Statement is closed.", 393216);
    return tables;
  }

  /**
   * 返回当前ResultSet可更新的引用表。
   *
   * @throws SQLException
   */
  private ExecutableStatement requireUpdatableTable() throws SQLException {
    // Only an ExecutableStatement in the first slot can take changes; any other table raises an
    // error naming it.
    if (tables[0] instanceof ExecutableStatement)
      return (ExecutableStatement) tables[0];
    throw SQLState.SQLException("Table " + tables[0].getName() + " is not updatable",
                                147456);
  }

  public String getTableName() {
    // Returns the session charset string, which convertRows and the boolean conversion in
    // updateRow receive as their name argument.
    return cursorInfo.charset;
  }

  protected CachedResultSet(CancelableOperation cursorState, StatementImpl statement,
                            DatabaseMetaBase[] tables,
                            ResultHolder[] auxiliaryTables, Object[] fields, AbstractValueList rows,
                            boolean lockRows, Session cursorInfo) throws
      SQLException {
    // cursorInfo is set before initialize because convertRows reads it through getTableName.
    this.lockRows = lockRows;
    this.cursorInfo = cursorInfo;
    initialize(fields, rows);
    knownRowCount = rows.size();
    holdability = computeHoldability();
    this.cursorState = cursorState;
    this.statement = statement;
    this.tables = tables;
    this.auxiliaryTables = auxiliaryTables;
    // Without a statement, the fetch direction, type and concurrency stay at the base defaults.
    // With one, only a single ExecutableStatement table keeps the statement's concurrency, and
    // anything else is forced read-only.
    if (statement != null) {
      setFetchDirection(statement.getFetchDirection());
      setResultSetType(statement.getResultSetType());
      if (tables == null || tables.length != 1
          || !(tables[0] instanceof ExecutableStatement))
        setConcurrency(CONCUR_READ_ONLY);
      else
        setConcurrency(statement.getResultSetConcurrency());
    }
    knownRowCount = -1;
    holdability = computeHoldability();
  }

  public UpdatableResultSet takeSnapshotIfSmall() throws SQLException {
    UpdatableResultSet snapshot = null;
    // Only read-only results are copied. The limit is under 50 rows, or under 200 when the plan is
    // a ResultSetBase; for example, 120 rows under a ResultSetCache plan return null.
    if (getConcurrency() == CONCUR_READ_ONLY) {
      int rowCount = getRowCount(false);
      if (rowCount < 50 || (rowCount < 200 && cursorPlan instanceof ResultSetBase))
        snapshot = takeSnapshot();
    }
    return snapshot;
  }

  public UpdatableResultSet takeSnapshot() throws SQLException {
    ColumnMeta[] columnInfos = getColumnInfos();
    // Under 10000 rows the copy goes into an in-memory list, otherwise into a RowSet. The walk
    // from beforeFirst through next leaves this cursor after the last row.
    AbstractValueList rows;
    if (getRowCount(false) < 10000)
      rows = new ObjectArrayList(200);
    else {
      rows = new RowSet(null, cursorInfo, null);
    }
    beforeFirst();
    while (next())
      rows.add(currentRowData);

    UpdatableResultSet snapshot = new UpdatableResultSet(columnInfos, rows,
        cursorInfo.charset);
    snapshot.setStatement(statement);
    if (warnings != null)
      snapshot.addWarning(warnings);
    return snapshot;
  }

  /**
   * Locks are released before the tables close, because releasing needs tables[0]. The finally
   * block marks the result closed and drops rows, the batch and warnings even when releasing
   * fails.
   */
  public void close() throws SQLException {
    try {
      if (tables != null) {
        if (lockToken != null) {
          ( (ParameterExpr) tables[0]).releaseLocks(lockToken);
          lockToken = null;
        }
        if (!keepTables) {
          // Scope 0 is used when no statement is attached; otherwise it is the connection's
          // session id.
          int scopeId = 0;
          if (statement != null)
            scopeId = ( (StatementImpl) statement).connection.getConnectionInfo().
                      sessionId;
          // An updatable result gives its table back at once (-1, as a statement's close does),
          // so a change made through it is in the file when close returns.
          CursorUtil.closeItems(tables, getConcurrency() == CONCUR_UPDATABLE ? -1 : scopeId);
        }
        tables = null;
      }
      if (auxiliaryTables != null) {
        if (!keepTables) {
          int scopeId = 0;
          if (statement != null)
            scopeId = ( (StatementImpl) statement).connection.getConnectionInfo().
                      sessionId;
          ResultHolder.closeAll(
              auxiliaryTables, scopeId);
        }
        auxiliaryTables = null;
      }
      if (cursorPlan != null) {
        cursorPlan.dispose();
        cursorPlan = null;
      }
      statement = null;
      updatableColumns = null;
      columnInfos = null;
      columnIndexMap = null;
    } finally {
      closed = true;
      rowValues = null;
      if (dataStore != null) {
        dataStore.clear();
        dataStore = null;
      }
      warnings = null;
    }
  }

  protected void lockCurrentRows() throws SQLException {
    // Every row is walked from before the first, its key locked, and the cursor rewound
    // afterwards. On a lock failure the whole result set is closed before the error is rethrown.
    if (lockRows) {
      if (lockToken == null &&
          ( ( (StatementImpl) statement).connection.session == null))
        lockToken = new Object();
      ParameterExpr holder = (ParameterExpr) tables[0];
      // 回到首行之前，清空已取出的记录
      releaseFetchState();
      Object lockBy = getLockObject();
      // A ConnectionContext owner locks through the connection; any other owner uses the table's
      // tryLock, where a null return means another holder has the row.
      if (lockBy instanceof ConnectionContext) {
        ConnectionContext session = (ConnectionContext) lockBy;
        while (moveCursor(1)) {
          try {
            session.lockRow(holder.table, session, getCurrentRowKey());
          }
          catch (SQLException ex) {
            this.close();
            throw ex;
          }
        }
      }
      else {
        while (moveCursor(1)) {
          try {
            if (holder.tryLock(lockBy, getCurrentRowKey()) == null)
              throw SQLState.SQLException(
                  "Failed to lock row " + RowCodec.encode(getCurrentRowKey()) +
                  " because it has been locked by another process",
                  721152);
          }
          catch (SQLException ex) {
            this.close();
            throw ex;
          }
        }
      }
      releaseFetchState();
    }
  }

  public String getCursorName() throws SQLException {
    // Only a single referenced table gives a name, its alias first and its table name otherwise.
    if (tables == null || tables.length != 1)
      throw SQLState.SQLException(
          "That CONCUR_READ_ONLY resultSet hasn't cursorName.", 393216);
    if (tables[0].getAlias() == null)
      return tables[0].getName();
    else
      return tables[0].getAlias();
  }
  
  /*
   * 获取当前ResultSet的CursorName。
   */
  public String cursorNameOrNull(){
	// Same choice as getCursorName, but returns null instead of throwing when there is not exactly
	// one table.
	if (tables == null || tables.length != 1)
	      return null;
	    if (tables[0].getAlias() == null)
	      return tables[0].getName();
	    else
	      return tables[0].getAlias();
  }

  public void insertRow() throws SQLException {
    // Integer.MIN_VALUE in currentRow marks the insert row; any other position is rejected.
    if (getConcurrency() != CONCUR_UPDATABLE)
      throw SQLState.SQLException(
          "Can't call ResultSet.insertRow() because it is not updatable.", 139264);
    if (currentRow != Integer.MIN_VALUE)
      throw SQLState.SQLException(
          "ResultSet.insertRow() called when not on the insert row.", 139264);
    // The insert sends only the updatable columns. The returned key is locked under the same owner
    // rules as lockCurrentRows and is bound into the plan.
    Object inserted = requireUpdatableTable().execute(getUpdatableColumns(),
        mapToUpdateColumns(updatedValues), null);
    if (lockRows) {
      Object lockBy = getLockObject();
      if (lockBy instanceof ConnectionContext)
        ( (ConnectionContext) lockBy).lockRow( ( (ParameterExpr) tables[0]).table,
                                        (ConnectionContext) lockBy, inserted);
      else
        ( (ParameterExpr) tables[0]).tryLock(lockBy, inserted);
    }
    if (cursorPlan != null)
      CursorUtil.setBoundValue(cursorPlan, inserted, cursorInfo.flags);
  }

  public void deleteRow() throws SQLException {
    if (getConcurrency() != CONCUR_UPDATABLE)
      throw SQLState.SQLException(
          "Can't call ResultSet.deleteRow() because it is not updatable.", 139264);
    // checkCondition returns false when another transaction changed the row. The local row is
    // still removed or flagged before that error is raised.
    boolean deleted = requireUpdatableTable().checkCondition(
        getCurrentRowKey(), true);
    // In strict mode the row stays in place with bit 1 set on its key slot, which rowDeleted
    // reads; otherwise it leaves the store.
    if (cursorInfo.strictMode)
      ( (FlaggedValue) currentRowData[currentRowData.length - 1]).flags |= 1;
    else
      dataStore.removeIndex(currentRow);
    if (cursorPlan != null)
      CursorUtil.setCursorPosition(cursorPlan, cursorPosition);
    clearWarnings();
    // In batch mode this keeps the batch count aligned with the shorter store; in memory mode -1
    // only grows more negative, so that mode is kept. moveCursor(0) then reloads the row now at
    // the same position.
    fetchedCount--;
    moveCursor(0);
    if (!deleted)
      throw SQLState.SQLException(
          "Failed to delete a row because it has modified by other transactions.",
          139264);
  }

  public void refreshRow() throws SQLException {
    // In memory mode the row is re-read by its key and replaced in the store. A
    // NullPointerException while reading is reported as missing table information, and a row with
    // no key is left as it is.
    if (currentRow == Integer.MIN_VALUE)
      throw SQLState.SQLException(
          "ResultSet.refreshRow() called when on the insert row.", 139264);
    if (fetchedCount < 0) {
      Object key = getCurrentRowKey();
      if (key != null) {
        try {
          currentRowData = tables[0].extendArray(
              true, rowValues, key, cursorInfo.flags,cursorInfo.charset);
        }
        catch (NullPointerException ex) {
          throw SQLState.SQLException(
              "ResultSet.refreshRow() called but can't find table message.",
              139264);
        }
        dataStore.replace(currentRow, currentRowData);
      }
      clearRowState();
    }
    else {
      // In batch mode the cursor steps back currentRow+1 rows, past the batch start, which forces
      // a refetch, then forward the same amount. For example, currentRow 4 gives moveCursor(-5)
      // then moveCursor(5).
      int rownum = currentRow + 1;
      moveCursor( -rownum);
      moveCursor(rownum);
    }
  }

  private Object getLockObject() throws SQLException {
    // A private lockToken wins; otherwise the connection's session owns the locks.
    return lockToken == null ?
        ( ( (StatementImpl) statement).connection.session) : lockToken;
  }

  public void updateRow() throws SQLException {
    // Derived columns and the pseudo columns (a negative kind) are never written. A column of the
    // special type is copied into the row only so that its value can decide locking below.
    if (dirty) {
      // The key is read before any change, because a key column update may replace it further
      // down.
      Object key = getCurrentRowKey();
      int lockIndex = -1;
      int updatedColumns = 0;
      Column[] updatableColumns;
      Object[] values;
      try {
        for (int i = 0; i < this.updatedFlags.length; i++) {
          if (this.updatedFlags[i]) {
            // Flags on derived or pseudo columns are cleared here, so the later passes count and
            // send only real columns.
            if (columnInfos[i].isInvalid() || columnInfos[i].getKind() < 0) {
              if (columnInfos[i].getSqlType() == -16777218) {
                lockIndex = i;
                currentRowData[i] = updatedValues[i];
              }
              this.updatedFlags[i] = false;
            }
            else
              updatedColumns++;
          }
        }
        updatableColumns = getUpdatableColumns();
        // When every updatable column changed, the whole row is copied and sent through the full
        // mapping. Otherwise only the changed columns go; for example, 2 of 5 changed gives
        // two-element column and value arrays.
        if (updatedColumns == updatableColumns.length) {
          // 所有可更新字段全部修改
          for (int i = 0; i < this.updatedFlags.length; i++) {
            if (this.updatedFlags[i]) {
              currentRowData[i] = updatedValues[i];
              this.updatedFlags[i] = false;
              updatedValues[i] = null;
            }
          }
          values = mapToUpdateColumns(currentRowData);
        }
        else {
          updatableColumns = new Column[updatedColumns];
          values = new Object[updatedColumns];
          int index = 0;
          for (int i = 0; i < this.updatedFlags.length; i++) {
            if (this.updatedFlags[i]) {
              updatableColumns[index] = columnInfos[i];
              this.updatedFlags[i] = false;
              values[index++] = updatedValues[i];
            }
          }
        }
      }
      catch (NullPointerException ex) {
        throw SQLState.SQLException(
            "Can't call ResultSet.updateRow() because it is not updatable.",
            139264);
      }
      dirty = false;
      if (updatedColumns > 0) {
        // evaluateExpr returns the row's key after the update, or null when another transaction
        // changed the row first.
        Object newKey = requireUpdatableTable().evaluateExpr(key,
            updatableColumns, values, null, null, false);
        if (newKey != null) {
          // A changed key is written into the row's key slot and the plan, so later refreshes and
          // locks find the row again.
          if (!ValueConverter.valuesEqual(key, newKey, false)) {
            ( (FlaggedValue) currentRowData[currentRowData.length - 1]).value = newKey;
            if (this.cursorPlan != null)
              CursorUtil.replaceBoundValue(cursorPlan, cursorPosition, newKey);
          }
        }
        else
          throw SQLState.SQLException(
              "Failed to update a row because it has modified by other transactions.",
              139264);
      }
      if (lockIndex >= 0) {
        final ParameterExpr holder = (ParameterExpr) tables[0];
        // The special column's value decides whether the row is locked or unlocked under the
        // original key.
        if (ValueConverter.toBoolean(currentRowData[lockIndex], getTableName()))
          holder.tryLock(getLockObject(), key);
        else
          holder.unlock(getLockObject(), key);
      }
      // The row is read back where it is now: under a changed key, stored above, when it moved.
      currentRowData = tables[0].extendArray(
          true, rowValues, getCurrentRowKey(), cursorInfo.flags,cursorInfo.charset);
      dataStore.replace(currentRow, currentRowData);
    }
  }

  public boolean isAfterLast() throws SQLException {
    // In batch mode an index past the batch is after-last only once the source is known to be
    // exhausted; an IDLE batch end just means the next batch is unread.
    if (fetchedCount < 0)
      return (currentRow >= dataStore.size());
    return (currentRow >= dataStore.size()) && (fetchState != STATE_IDLE);
  }

  protected void releaseFetchState() throws SQLException {
    // In batch mode the source readers are reset and the batch dropped. Both modes then return to
    // IDLE before the first row.
    if (fetchedCount >= 0) {
      if (cursorPlan instanceof ResultSetCache) {
        ResultSetCache resultCache = (ResultSetCache) cursorPlan;
        resultCache.rowCount = 0;
        for (int i = 0; i < tables.length; i++) {
          CursorUtil.resetSource(
              tables[i],
              resultCache.cellBuffers[i][i]);
        }
      }
      else {
        CursorUtil.resetLink(
            ( (ResultSetBase) cursorPlan).cache);
      }
      dataStore.clear();
      fetchedCount = 0;
    }
    fetchState = STATE_IDLE;
    super.resetToBeforeFirst();
  }

  /**
   * Positions after the last row by the cheapest route available: a known count (or one reaching
   * the row cap, maxRows), the table's own after-last, batches of 10000, or row by row.
   */
  protected void moveToEnd() throws SQLException {
    // Counting walks the tables and leaves them before the first row, so the count is taken
    // before they are moved past the end.
    int rowCount = getRowCount(true);
    // Memory mode skips this block and only sets the positions below.
    if (fetchedCount >= 0) {
      if (cursorPlan instanceof ResultSetCache) {
        ResultSetCache resultCache = (ResultSetCache) cursorPlan;
        resultCache.rowCount = 0;
        if (fetchState == STATE_IDLE) {
          // A known count or a count at maxRows lets the tables jump straight past the end. For
          // example, 37 rows with plan offset 5 run the join levels 43 rows.
          if (this.knownRowCount >= 0 || rowCount == cursorPlan.maxRows) {
            releaseFetchState();  // 清空当前已取出的记录后直接定位到末尾
            // the tables go one row past the last (at the row cap, not to their own end)
            CursorUtil.runJoinLevels(rowCount + 1 + cursorPlan.offset, tables, rowValues, cursorState,
                                     resultCache, cursorPlan.maxRows, cursorInfo);
          }
          else if (tables.length == 1
                   && resultCache.descriptor.entries[0][0] == null
                   && tables[0].isSupported()) {
            tables[0].afterLast2();
          }
          else if (resultCache.descriptor.pending == null) {
            // 分批取完全部记录
            // (moveCursor takes the count from knownRowCount rather than counting again)
            knownRowCount = rowCount;
            while (moveCursor(10000))
              ;
          }
          else {
            // 逐行取完全部记录
            while (moveCursor(1))
              ;
          }
        }
      }
      else {
        // A ResultSetBase plan closes its link cache instead of stepping the tables.
        CursorUtil.closeLink(
            ( (ResultSetBase) cursorPlan).cache);
      }
      dataStore.clear();
      fetchedCount = 0;
    }
    fetchState = STATE_EXHAUSTED;
    // kept, so a later move to the end doesn't count (and walk the tables back) again
    knownRowCount = rowCount;
    // After the last row, currentRow is the batch size (0 once the batch is cleared) and
    // cursorPosition is the row count.
    currentRow = getRowCount2();
    cursorPosition = rowCount;
    currentRowData = null;
  }

  public boolean isLast() throws
      SQLException {
    // Before the first row, or on the insert row, there is no last row.
    if (currentRow < 0)
      return false;
    if (fetchedCount < 0)
      return currentRow == dataStore.size() - 1;
    if (currentRow == dataStore.size() - 1) {
      if (fetchState != STATE_IDLE)
        return true;
      // On the last buffered row of an IDLE batch, one step forward probes the source, and the
      // finally step moves back so the position does not change.
      if (fetchedCount <= currentRow+1) {
        try {
          return !moveCursor(1);
        }
        finally {
          moveCursor( -1);
        }
      }
      return false;
    }
    return false;
  }

  public boolean absolute(int row) throws
      SQLException {
    // Forward-only results and row 0 are rejected before any state is cleared.
    if (resultSetType == TYPE_FORWARD_ONLY)
      throw SQLState.SQLException(
          "Called ResultSet.absolute(int row), but this resultset is TYPE_FORWARD_ONLY.",
          139264);
    if (row == 0)
      throw SQLState.SQLException("Row is 0 in ResultSet.absolute(int row).",
                                  139264);
    clearWarnings();
    clearRowState();
    int pos;
    if (row > 0)
      pos = row - 1;
    else {
      // 这里是负数 (counting walks the tables back before the first row, so the count is taken
      // by going after the last row, and the cursor moves from there)
      moveToEnd();
      // cursorPosition now equals the row count, so for 30 rows absolute(-1) targets index 29.
      pos = cursorPosition+row;
    }
    // The upper bound is maxRows in batch mode and the stored row count in memory mode.
    if (pos >= 0
        && pos < (fetchedCount >= 0 ? cursorPlan.maxRows : dataStore.size())) {
      // A backward target in the first half of the way is reached by rewinding and skipping
      // forward. For example, going from position 100 to 40 rewinds because 80 is less than 100.
      if (pos < cursorPosition && pos<<1 < cursorPosition)
        releaseFetchState();
      return moveCursor(pos - cursorPosition);
    }
    else {
      // An out-of-range target parks before the first row when negative and after the last
      // otherwise, returning false either way.
      if (pos < 0)
        releaseFetchState();
      else
        moveToEnd();
      return false;
    }
  }

  public boolean rowUpdated() throws
      SQLException {
    // Bit 2 of the key slot flags marks an updated row, bit 4 an inserted row and bit 1 a deleted
    // row.
    return checkRowFlag((byte) 2);
  }

  public boolean rowInserted() throws
      SQLException {
    return checkRowFlag((byte) 4);
  }

  public boolean rowDeleted() throws
      SQLException {
    return checkRowFlag((byte) 1);
  }

  private boolean checkRowFlag(byte flags) {
    // A row whose last slot is not a FlaggedValue carries no status, so every check returns false.
    try {
      return FlaggedValue.hasFlag( (FlaggedValue) currentRowData[currentRowData.length - 1],
                                  flags);
    }
    catch (ClassCastException ex) {
      return false;
    }
  }

  private void writeObject(ObjectOutputStream stream) throws IOException {
    try {
      // Scroll-sensitive becomes insensitive, since the stream carries a fixed copy of the rows.
      switch (this.getType()) {
        case TYPE_SCROLL_SENSITIVE:
          stream.writeInt(TYPE_SCROLL_INSENSITIVE);
          break;
        default:
          stream.writeInt(this.getType());
      }
      // Layout: charset, flags, column count and columns, then each row as its length followed by
      // its values, ending with -1. Writing walks the cursor to after the last row.
      stream.writeObject(cursorInfo.charset);
      stream.writeInt(cursorInfo.flags);
      stream.writeInt(rowValues.length);
      for (int i = 0; i < rowValues.length; i++)
        stream.writeObject(rowValues[i]);
      beforeFirst();
      while (next()) {
        stream.writeInt(currentRowData.length);
        for (int i = 0; i < currentRowData.length; i++)
          stream.writeObject(currentRowData[i]);
      }
      stream.writeInt( -1);
    }
    catch (SQLException ex) {
      // Only the SQL error's message survives in the IOException.
      throw new IOException(ex.getMessage());
    }
  }

  private void readObject(ObjectInputStream stream) throws
      SQLException, IOException,
      ClassNotFoundException {
    // The type read from the stream is consumed and then replaced; a deserialized result is always
    // scroll-insensitive.
    setResultSetType(stream.readInt());
    setResultSetType(TYPE_SCROLL_INSENSITIVE);
    this.cursorInfo = new Session(0, null, null, null);
    cursorInfo.charset = (String) stream.readObject();
    cursorInfo.flags = stream.readInt();
    int length;
    Object[] rowValue;

    rowValue = new Object[length = stream.readInt()];
    for (int i = 0; i < length; i++)
      rowValue[i] = stream.readObject();
    initColumns(rowValue);

    this.dataStore = new ObjectArrayList(500);
    // Rows are read until the -1 terminator written by writeObject.
    while ( (length = stream.readInt()) >= 0) {
      rowValue = new Object[length];
      for (int i = 0; i < length; i++)
        rowValue[i] = stream.readObject();
      dataStore.add(rowValue);
    }

    // The copy lives in memory mode (fetchedCount -1), is read-only, and starts before the first
    // row with its count known.
    setConcurrency(CONCUR_READ_ONLY);
    fetchSize = 1000;
    setFetchSize(0);
    fetchedCount = -1;
    this.cursorPosition = -1;
    this.currentRow = -1;
    this.savedRow = -1;
    this.knownRowCount = dataStore.size();
    this.cursorState = new CancelableOperation("");
  }

  protected void applyLock(ExecutableStatement session) throws
      SQLException {
    // Only a ResultSetCache plan binds its descriptor to the session; other plans are left
    // unchanged.
    if (cursorPlan instanceof ResultSetCache) {
      CursorUtil.bindDescriptor(null,
          ( (ResultSetCache) cursorPlan).descriptor, tables, session);
    }
  }

  protected int getRowCountSoFar() {
    // Rows in the current batch, or every stored row in memory mode.
    return fetchedCount < 0 ? dataStore.size() : fetchedCount;
  }

  /**
   * The rows after the plan's offset, capped at maxRows. The count is cached only for a maximal
   * count on a non-updatable result, whose row count cannot change through this result set.
   */
  public int getRowCount(boolean returnMax) throws SQLException {
    // The count drops the plan offset and is capped at maxRows. For example, 120 counted rows,
    // offset 20 and maxRows 50 give 50.
    if (fetchedCount < 0)
      return dataStore.size();
    if (knownRowCount >= 0)
      return knownRowCount;
    int count = CursorUtil.countRows(returnMax, tables,
                                     rowValues, cursorState, cursorPlan, cursorInfo);
    count = count > cursorPlan.offset ? count - cursorPlan.offset : 0;
    if (count > cursorPlan.maxRows)
      count = cursorPlan.maxRows;
    if (returnMax && getConcurrency() != CONCUR_UPDATABLE)
      knownRowCount = count;
    return count;
  }

  /**
   * 更新当前缓冲的执行计划
   *
   * @param plan PlanNode
   */
  protected void setPlan(PlanNode plan,boolean isMetaTable) throws SQLException {
    // Fetch size is the smaller of the estimate and maxRows. A null plan keeps the old plan, but
    // positions still reset, and isMetaTable picks batch mode (0) or memory mode (-1).
    if (plan != null) {
      this.cursorPlan = plan;
      setFetchSize(plan.estimatedRows > plan.maxRows ?
                  plan.maxRows : plan.estimatedRows);
    }
      currentRow = -1;
      savedRow = -1;
      fetchedCount = isMetaTable?0:-1;
  }

  /**
   * 根据当前执行计划重新初始化引用表的数据源。
   * @throws SQLException
   */
  protected void initPlan() throws SQLException {
    if (cursorPlan != null) {
      if (cursorPlan instanceof ResultSetCache) {
        ResultSetCache resultCache = (ResultSetCache) cursorPlan;
        // Column handles and the row-level counter are reset before the buffers are refilled from
        // the tables.
        if (resultCache.columnHandles != null)
          for (int i = 0; i < resultCache.columnHandles.length; i++)
            resultCache.columnHandles[i].reset();
        resultCache.rowCount = 0;
        CursorUtil.fillCostColumn(
            resultCache.cellBuffers, 0,
            resultCache.descriptor, tables, cursorState,
            TYPE_FORWARD_ONLY, resultCache.maxRows, cursorInfo);
        // A percent sample lowers maxRows to the counted rows times percent over 100. For example,
        // 400 rows at 25 percent cap the result at 100.
        if (cursorPlan.percent<100) {
          int result = CursorUtil.countRows(true,tables,rowValues,cursorState,cursorPlan,cursorInfo)*cursorPlan.percent/100;
          if (result<cursorPlan.maxRows)
            cursorPlan.maxRows=result;
        }
        // rowCount is 0 here, so the first table is pointed at its own buffer again.
        CursorUtil.resetSource(
              tables[resultCache.rowCount],
              resultCache.cellBuffers[resultCache.rowCount][
              resultCache.rowCount]);
      }
      else {
        ResultSetBase resultCache = (ResultSetBase) cursorPlan;
        // A ResultSetBase plan rebuilds from its holder when it has one, resetting the updater
        // first; its link cache is then reset.
        if (resultCache.holder != null) {
          if (resultCache.updater != null)
            resultCache.updater.reset();
          CursorUtil.rebuildPlan(resultCache, resultCache.holder.columns,
                             tables, resultCache.holder.buffer, resultCache.updater,
                             cursorState, resultCache.maxRows,
                             cursorInfo);
        }
        if (cursorPlan.percent<100) {
          int result = CursorUtil.countRows(true,tables,rowValues,cursorState,cursorPlan,cursorInfo)*cursorPlan.percent/100;
          if (result<cursorPlan.maxRows)
            cursorPlan.maxRows=result;
        }
        CursorUtil.resetLink(resultCache.cache);
      }
    }
  }

  /**
   * 移动游标offset行，超出当前缓存时从数据源取下一批记录。
   * @param offset int
   * @return boolean
   */
  protected synchronized boolean moveCursor(int offset) throws
      SQLException {
    // Both positions shift first and are validated afterwards. synchronized keeps concurrent moves
    // from mixing one batch with another.
    checkNotClosed();
    cursorPosition += offset;
    currentRow += offset;
    // Memory mode only bounds-checks against the stored rows and parks outside them.
    if (this.fetchedCount < 0) {
      if (cursorPosition < 0 || cursorPosition >= dataStore.size()) {
        if (cursorPosition<0)
          releaseFetchState();
        else
          moveToEnd();
        return false;
      }
    }
    else if (cursorPosition < 0) {
      releaseFetchState();
      return false;
    }
    else if (cursorPosition >= cursorPlan.maxRows) {
      // No row is read past the row cap: the cursor goes after its last row
      moveToEnd();
      return false;
    }
    else if (currentRow < 0 || currentRow >= (getRowCountSoFar())) {
      int skipRows;
      if (currentRow<0 ){
        // An exhausted source stands one row further on, so a backward skip needs one more step.
        if (fetchState==STATE_EXHAUSTED){
          skipRows=currentRow-fetchedCount-1;
        }
        else
          skipRows=currentRow-fetchedCount;
      }
      else
        skipRows = currentRow-fetchedCount;
      int oldFetchedCount = fetchedCount;
      dataStore.clear();
      fetchedCount = 0;
      int count = this.getFetchSize();
      // Fetch size is capped to the rows left before maxRows. For example, fetch size 200, maxRows
      // 250 and position 100 give 150.
      if (count > (this.cursorPlan.maxRows - this.cursorPosition))
        count = this.cursorPlan.maxRows - this.cursorPosition;
      if (tables == null) {
        // 无引用表时一次取出全部记录
        count = Integer.MAX_VALUE;
      }
      else
      if (skipRows > count || skipRows + count < 0)
        count = 1;
      // The plan offset is applied only when the move starts before the first row, where the
      // tables stand at their own start (a jump such as absolute(2) skips past it too).
      if (cursorPosition-offset<0)
        skipRows+=cursorPlan.offset;
      if (this.cursorPlan instanceof ResultSetCache) {
        ResultSetCache resultCache = (ResultSetCache) this.cursorPlan;
        if (skipRows != 0)
          CursorUtil.runJoinLevels(skipRows, tables, rowValues, cursorState,
                                   resultCache, this.cursorPlan.maxRows,cursorInfo);
        CursorUtil.fetchHierarchyRows(tables, rowValues, dataStore, cursorState,
                                      resultCache, count,
                                      resultCache.columnHandles != null && cursorPlan.limitKey==null && cursorPosition==0,cursorInfo);
      }
      else {
        ResultSetBase resultCache = (ResultSetBase) this.cursorPlan;
        if (skipRows != 0)
          CursorUtil.skipRows(skipRows, tables, resultCache.rowLengths,
                    resultCache.cache, this.cursorPlan.limitKey,cursorInfo);
        CursorUtil.fetchRows(tables, rowValues, dataStore, cursorState,
                             resultCache, count, resultCache.updater!=null&&cursorPlan.limitKey==null&&cursorPosition==0,cursorInfo);
      }
      fetchedCount = dataStore.size();
      // Fewer rows than asked means the source ended.
      if (fetchedCount < count) {
        // 已取到结果末尾
        if (fetchState==STATE_EXHAUSTED && oldFetchedCount==0 && offset>0){
          cursorPosition-=offset;
        }
        if (offset>1 && fetchedCount==0 && knownRowCount<0) {
          // The skip ran past the last row; counting walks the tables back before the first, so
          // the cursor is put after the last row as afterLast() puts it
          releaseFetchState();
          moveToEnd();
          return false;
        }
        // Rows read after a skip also give the count (counting would walk the tables back)
        knownRowCount = offset<=1||fetchedCount>0?cursorPosition+fetchedCount:getRowCount(true);
        fetchState = STATE_EXHAUSTED;
      }
      else if (count==0) {
        knownRowCount = cursorPosition;
        fetchState = STATE_PARTIAL;
      }
      else {
        fetchState = STATE_IDLE;
      }
      // An empty fetch parks before the first row when moving back, or at the known count when
      // moving forward.
      if (fetchedCount < 1) {
        if (offset < 0) {
          currentRow = -1;
          cursorPosition = -1;
        }
        else {
          currentRow = 0;
          cursorPosition = knownRowCount;
        }
        currentRowData = null;
        return false;
      }
      else if (tables.length==1 && tables[0] instanceof ParameterExpr) {
        // Warnings from a single ParameterExpr table go to the statement, except code 786694,
        // which stays here; the buffer is reset once the warning is handed on.
        StateBuffer buffer = ( (ParameterExpr) tables[0]).getStateBuffer();
        if (buffer.getWarning() != null) {
          SQLWarning w = buffer.getWarning();
          if (statement != null && w.getErrorCode() != 786694)
            ( (StatementImpl) statement).addWarning(w);
          else
            addWarning(w);
          buffer.reset();
        }
      }
      // The new batch starts at the target row.
      currentRow = 0;
    }
    currentRowData = (Object[]) dataStore.get2(currentRow);
    return true;
  }

  private Object getCurrentRowKey() throws SQLException {
    // The last slot of each row is a FlaggedValue holding the row key. A row without one yields
    // null, and a missing current row raises an error that names the insert row case.
    try {
      return ( (FlaggedValue) currentRowData[currentRowData.length - 1]).value;
    }
    catch (NullPointerException ex) {
      // currentRow==null
      if (currentRow == Integer.MIN_VALUE)
        throw SQLState.SQLException(
            "ResultSet.refreshRow(), ResultSet.deleteRow(), and ResultSet.updateRow() can't be called when on the insert row.",
            139264);
      throw SQLState.SQLException(
          "Please move the cursor to a data row first.",
          139264);
    }
    catch (ClassCastException ex) {
      return null;
    }
  }

  protected void releaseTables() {
    // The references are dropped without being closed, so a later close leaves them alone, and the
    // result falls back to memory mode.
    tables = null;
    auxiliaryTables = null;
    cursorPlan = null;
    fetchedCount = -1;
  }
}
