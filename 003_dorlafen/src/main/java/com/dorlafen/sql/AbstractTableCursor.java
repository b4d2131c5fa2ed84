package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Each Cursor has a means to read and write rows into its corresponding table.
 *
 */
public abstract class AbstractTableCursor extends TableOperation {
  /**
   * The lazily created row index.
   */
  private ByteArrayValue rowIndex = null;
  
  /***
   * Creates table cursor.
   * 
   * @throws SQLException 
   */
  protected AbstractTableCursor(final String parentFilePath, final String
      name, final int nodeVersion, final int startPage, final int rowSize, final int indexCount)
        throws SQLException {
    // All arguments are passed through unchanged; this class adds only the lazily created row
    // index.
    super(parentFilePath, name, nodeVersion, startPage, rowSize, indexCount);
  }
  
  /**
   * Determine whether to use indexing to improve query.
   * @return true when use index.
   */
  protected boolean isIndexed() { return false; }
  
  /**
   * Encode the row key in the data table.
   * @param ccursor The fetcher of the table.
   * @param rowKey the row key bytes of this cursor.
   * @param rowId the row id.
   * @return the row key in data table.
   */
  protected abstract byte[] encodeRowKey(final AbstractCursor ccursor, 
      final Object rowKey, final long rowId) throws SQLException;
  
  /**
   * Fetches some rows starting at the given key into the buffer.
   * 
   * @return true when at least one row was loaded.
   * @throws SQLException
   */
  final protected boolean loadRows(final AbstractCursor ccursor, final Object value,
      final StateBuffer buffer, final int fetchSize, final Session db) throws SQLException {
    try {
      // Count and position are reset before filling, so a fill that adds nothing leaves position 0
      // and the method returns false.
      buffer.setCount(0);
      buffer.setPosition(0);
      buffer.swap(0, fetchSize);
      fillRows(ccursor, Encoder.encodeKey(value), buffer, fetchSize, db);
      // True only when fillRows advanced the buffer position.
      return buffer.getPosition() > 0L;
    }
    catch (NullPointerException e) {
      // Any NullPointerException during the load is reported as this SQLException with code
      // 393216, whatever its cause.
      throw SQLState.SQLException("Maybe you are trying to access a "
          + "closed table " + getTableName(), 393216);
    }
  }
  
  /**
   * Fetches some rows from the underlying table into the buffer.
   * 
   * @throws SQLException
   */
  protected abstract void fillRows(final AbstractCursor ccursor, 
      final Object value, final StateBuffer buffer, final int fetchSize, 
      final Session db) throws SQLException;
  
  /**
   * Build the row key by the condition.
   * 
   * @return the row key bytes.
   * @throws SQLException 
   */
  protected abstract byte[] buildRowKey(final TableFetchHandler buf, final byte[] dist, 
      final Object pkVals, final Object[] cond, final Object[] fkVals, 
      final int[] columnIndex, final boolean cacheData, final Session db, String stored_query) throws SQLException;
  
  /**
   * Determine whether the row matches the search condition.
   * 
   * @throws SQLException 
   */
  protected abstract boolean matchRow(final TableFetchHandler buf, 
      final byte[] row, final boolean cacheData, final Session db, String stored_query) throws SQLException;
  
  /**
   * Determines whether we reach to outside.
   */
  protected abstract boolean isBeforeFirst(final Object value);
  protected abstract boolean isAfterLast(final Object value);

  /**
   * Not supported by this cursor.
   */
  public boolean seekRow(final long row, final Session db) throws SQLException {
    // Always throws an unchecked exception, not the declared SQLException.
    throw new UnsupportedOperationException("Inner erro: Not supported for pararodx.");
  }

  protected abstract byte[] getRowKeyBytes();

  /** StatementExecutor's name for loadRows (AbstractTable.fetch). */
  public boolean fetch(final AbstractCursor ccursor, final Object value,
      final StateBuffer buffer, final int fetchSize, final Session db) throws SQLException {
    return loadRows(ccursor, value, buffer, fetchSize, db);
  }

  protected abstract byte[] getRowDataBytes();

  protected long getRowPosition(final StateBuffer buffer) throws SQLException {
    // The row position is the length of the buffer's current bytes.
    return getRowId(buffer.getBytes());
  }

  /**
   * Scans sql cursor in a two-step approach as following:
   * 1. select row in table according to key-values.
   * 2. filter this row by conditions.
   * 
   * @throws SQLException
   */
  public Object scanRows(final StateBuffer buffer, final ValueSource keys,
      final ColumnReference where, final Session db, String stored_query) throws SQLException {
    ObjectArrayList matchingKeys = new ObjectArrayList(200);
    final ByteCursor ccursor = new ByteCursor();
    keys.start(ccursor);
    while (keys.next(ccursor)) {
       // A fetch size of 1 loads only the row at this key into buffer, and passesFilter then
       // tests that row.
       if (loadRows(null, keys.value(ccursor), buffer, 1, db)
           && passesFilter(where, db, stored_query)) {
         // The key is collected, not the row data.
         matchingKeys.add(keys.value(ccursor));
       }
    }
    // Holds the keys whose row exists and passes the filter; the list is empty when none do.
    return matchingKeys;
  }

  protected abstract byte[] buildSearchKey(final TableFetchHandler ccursor,
      final Column[] cols, final Object[] idxBuf, 
      final ResultSetHolder rsh, final Session db, String stored_query) throws SQLException;
  
  /**
   * Maps the rows found by the superclass to row keys of the data table.
   * 
   * @return  The indexed rows.
   */
  protected ValueSource openCursor(final AbstractCursor ccursor, final Condition options,
      final Object buffer, final String stored_query, final Session db) throws SQLException {
    ValueSource rows = super.openIndexScan(ccursor, options, buffer, stored_query, db);
    // When the superclass finds no rows, its source is returned unchanged.
    if (rows.size() > 0L) {
      final ObjectArrayList rowKeys = new ObjectArrayList((int) rows.size());
      final ByteCursor holder = new ByteCursor();
      rows.start(holder);
      while (rows.next(holder)) {
        // get the row key in data table according to the row id
        final byte[] rowKey = encodeRowKey(ccursor, getRowKeyBytes(), rows.longValue(holder));
        rowKeys.add(rowKey);
      }
      // The replacement source keeps the limit of the condition.
      rows = new ResultSource(stored_query, rowKeys, options.limit);
    }
    return rows;
  }
  
  /**
   * Returns the row index, creating it on first use.
   */
  protected ByteArrayValue getRowIndex() {
      // Created once and reused for the cursor's lifetime.
      if (rowIndex == null) {
        rowIndex = new ByteArrayValue(this);
      }
      return rowIndex;
  }
  
  /**
   * Stores a value in the row index under the given id.
   */
  protected void updateIndex(final long dataHeader, final Object cachedOrBuf) {
     getRowIndex().setRowValue(Encoder.encodeLong(dataHeader), cachedOrBuf);
  }
  
  /**
   * Collects the index columns into the row index.
   * 
   * @throws SQLException 
   */
  protected void executeQuery(final IndexListener listener, final FileNode indexFile, 
      final PageCacheBase index, final int limit, final Session db) throws SQLException {
      // The root and depth are taken from the same page cache that is passed in.
      QueryCompiler.collectIndexColumns(getRowIndex(), this, 
          indexFile.toString(), listener, index, 
          index.getKeyExpression()/*root*/, index.getFilter(), db);
  }
  
}
