/*
 * Provides the row-id bookkeeping that table implementations share: subclasses supply the id
 * mapping (mapRowId, resolveRowId), row collection (collectRows), lookups and the insert, delete
 * and update steps, and these methods wrap them. Filtering walks a ValueSource with a ByteCursor,
 * runs matchesFilter on each key into a StateBuffer, and gathers the row ids that pass into a
 * LongList. The result is either wrapped in a RowSet or returned as the raw list. One lazily built
 * TableRow cache is shared by cacheRow, getCacheStore and logOperation. fetchSize is computed once
 * from the record length.
 */
package com.dorlafen.sql;

import com.dorlafen.global.LongList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.storage.LobResource;

import java.sql.SQLException;

/** 结构存储和内存缓存的共用方法 */
public abstract class TableOperation extends AbstractTable
{
  /** 默认缓存的行数大小 */
   protected volatile int fetchSize = 0 ;
  /** 内存缓存类 */
  private TableRow rowCache2 = null ;

   protected abstract long mapRowId(AbstractCursor cursor, long baseRowId, long rowId) throws SQLException;

   protected final LobResource findRows(Object att, Object lock, boolean useDefault, int count) throws SQLException {
     // The lock object is turned into a long with Encoder.toLong and used as the base row id. The
     // other arguments pass through unchanged.
     return findRowsById(att, Encoder.toLong(lock), useDefault, count);
   }

   /** AbstractTable's name for findRows (the row lock lockRowByKey takes). */
   protected LobResource isIndexLock(Object row, Object key, boolean timeWait, int timeout) throws SQLException {
     return findRows(row, key, timeWait, timeout);
   }

   protected abstract LobResource findRowsById(Object obj, long baseRowId, boolean checkOnly, int maxRows)
     throws SQLException;

   protected TableOperation(String parentFilePath, String name, int nodeVersion, int startPage, int rowSize, int indexCount)
     throws SQLException
   {
     super(parentFilePath, name, nodeVersion, startPage, rowSize, indexCount);
   }

   protected final long getRowId(Object row) throws SQLException
   {
     // Same conversion as findRows, followed by the subclass's own id resolution.
     return resolveRowId(Encoder.toLong(row));
   }

   protected abstract long resolveRowId(long rowId)
     throws SQLException;

   protected long getRecordNumber(StateBuffer cursor)
     throws SQLException
   {
     // The buffer's version value is taken as the raw row id to resolve.
     return resolveRowId(cursor.getVersion());
   }

  protected ValueSource filterRows(ValueSource rows, String tableAlias, StateBuffer defaultRow, Condition keyPart, Session connection,
      String indexName) throws SQLException {
    // A key is kept only if three checks hold: matchesFilter finds a row for it with maxRows 1,
    // the filled buffer is not a null value, and matchesKey holds. The RowSet keeps the source's
    // type.
    LongList view = new LongList(1000L);
    ByteCursor holder = new ByteCursor();
    rows.beforeFirst(holder);
    while (rows.next(holder)) {
      Object row = rows.getKey(holder);
      if ((matchesFilter(null, row, defaultRow, 1, connection)) && (!isNullValue(defaultRow)) && 
        (AbstractTable.matchesKey(keyPart, connection, indexName)))
      {
        view.add(rows.getRowId(holder));
      }
    }
    return new RowSet(tableAlias, view, rows.type);
  }

   protected final boolean matchesFilter(AbstractCursor cursor, Object lock, StateBuffer defaultRow, int maxRows, Session connection)
     throws SQLException
   {
     try
     {
       // The buffer is reset to count and position zero and prepared with swap(0, maxRows) before
       // collectRows writes into it.
       defaultRow.setCount(0);
       defaultRow.setPosition(0);
       defaultRow.swap(0, maxRows);

       collectRows(cursor, Encoder.toLong(lock), defaultRow, maxRows, connection);

       // When collectRows wrote nothing, slot 0 gets getIndexedRowId for the session, which is the
       // row count plus one. The result still depends on the position afterwards.
       if (defaultRow.getPosition() == 0) {
         defaultRow.setLong(0, getIndexedRowId(connection.sessionId));
       }

       return defaultRow.getPosition() > 0;
     } catch (NullPointerException e) {
     }
     // Reached only through the catch, because the try block always returns. A
     // NullPointerException becomes an SQLException with code 393216 that names the table.
     throw SQLState.SQLException(new StringBuffer().append("Maybe you are trying to access a closed table ").append(getTableName()).toString(), 393216);
   }

   protected abstract void collectRows(AbstractCursor cursor, long rowId, StateBuffer result, int maxRows, Session connection)
     throws SQLException;

   protected ValueSource openIndexScan(AbstractCursor cursor, Condition keyPart, Object value, String tableAlias, Session connection)
     throws SQLException
   {
     ValueSource rows = super.openIndexScan(cursor, keyPart, value, tableAlias, connection);

     // An empty scan is returned unchanged. Otherwise each id is passed through mapRowId with
     // getBaseRowId, and the RowSet takes keyPart.limit as its third argument.
     if (rows.size() > 0L) {
       LongList view = new LongList(rows.size());
       ByteCursor holder = new ByteCursor();
       rows.beforeFirst(holder);
       while (rows.next(holder)) {
         view.add(mapRowId(cursor, getBaseRowId(), rows.getRowId(holder)));
       }
       rows = new RowSet(tableAlias, view, keyPart.limit);
     }

     return rows;
   }

   /** Whether row id lies past the last row (DbfTable, DocumentTable and ConstrainedTable carry it). */
   public abstract boolean isBeyondEnd(long rowId, Session connection)
     throws SQLException;

   protected long getBaseRowId()
   {
     // Zero unless a subclass overrides it. openIndexScan and getRowKeyBytes both build on this
     // value.
     return 0L;
   }

   /** StatementExecutor's row walk (AbstractTable.advance) in this table's row ids. */
   protected byte[] getRowKeyBytes()
   {
     return Encoder.encodeLong(getBaseRowId());
   }

   public long advance(AbstractCursor cursor, Object key, long rows) throws SQLException
   {
     // The key is converted with Encoder.toLong and used as the base row id for mapRowId.
     return mapRowId(cursor, Encoder.toLong(key), rows);
   }

   protected long getIndexedRowId(int maxRows)
     throws SQLException
   {
     // Gives the number after the last row, for example 42 when getRowCount reports 41.
     return getRowCount(false, maxRows) + 1L;
   }

   protected boolean isNullRowId(long rowId)
   {
     // A row id of zero marks the absence of a row.
     return rowId == 0L;
   }

   protected abstract long insertRow(CachedTable table, long rowId, Object att, Object[] values, Object[] oldValues, int[] columnIndexes, boolean isCheckOnly, 
	      Session connection, String indexName) throws SQLException;

   protected abstract boolean deleteRow(CachedTable table, long rowId, boolean isCheckOnly, Session connection, String indexName)
     throws SQLException;

   protected abstract long executeUpdate(CachedTable table, long rowId, Column2[] cols, Object[] values, ResultSetHolder assignments, Session connection, String indexName)
     throws SQLException;

   /**
    * The insert as CachedTable calls it, with the Column[] its CursorBase gives (the cursor's
    * ColumnRefs): the tables' own columns are file columns (Column2), each reference's target is
    * put into the Column2[] the implementations take. DBF tables take the Column[] themselves
    * (AbstractIndexTable).
    */
   protected long executeUpdate(CachedTable table, long rowId, Column[] cols, Object[] values, ResultSetHolder assignments, Session connection, String indexName)
     throws SQLException
   {
     return executeUpdate(table, rowId, toFileColumns(cols), values, assignments, connection, indexName);
   }

   /** The tables' own (file) columns the cursor's ColumnRefs stand for; null stays null. */
   protected static Column2[] toFileColumns(Column[] cols)
   {
     Column2[] fileColumns = null;
     if (cols != null) {
       fileColumns = new Column2[cols.length];
       for (int i = 0; i < cols.length; i++) {
         // A ColumnRef is replaced by its target, and every entry is then cast to Column2. An
         // entry that is not a Column2 throws ClassCastException.
         Column target = cols[i] instanceof ColumnRef ? ((ColumnRef) cols[i]).getTarget() : cols[i];
         fileColumns[i] = (Column2) target;
       }
     }
     return fileColumns;
   }

   protected final void logChange(long rowId, Object att)
   {
     // The IndexedRow is built only when observers are registered, and its third field is always
     // null.
     if (hasObservers())
       notifyObservers(new IndexedRow(rowId, att, null));
   }

   /** 按行大小计算每个 512 字节块中放入的行数，行大小未知时取 30 */
   protected int getDefaultSize()
     throws SQLException
   {
     // Double-checked locking: fetchSize is volatile, so the fast check outside the lock sees a
     // finished value. The second check stops two threads from computing it twice.
     if (fetchSize == 0) {
       synchronized (this) {
         if (fetchSize == 0) {
           int size;
           if (getRecordLength() < 0)
             size = 30;
           else {
             size = 8;

             // First grows size from 8 while one more row still fits in 512 bytes. For length 30
             // this reaches 17, since 18 * 30 = 540.
             while ((size + 1) * getRecordLength() < 512) {
               size += 1;
             }
             // Then grows size until the bytes used in the last 512-byte block reach 384, with a
             // cap of 50. For length 100, 8 rows use 800 % 512 = 288, so size becomes 9 (388).
             // Lengths whose remainder modulo 512 is at most 8 skip this loop.
             while ((getRecordLength() % 512 > 8) && 
               (size * getRecordLength() % 512 < 384)) {
               if (size >= 50) {
                 break;
               }
               size += 1;
             }
           }
           fetchSize = size;
         }
       }
     }
     return fetchSize;
   }

  /** 获取内存缓存并实例化 */
  protected final synchronized AbstractTableRow getRowCache() {
    // Synchronized on the table, so at most one TableRow is ever created and shared.
    if (rowCache2 == null)
      rowCache2 = new TableRow(this);
    return rowCache2;
  }

  /** AbstractTable's name for the row view (index expressions read the row being changed). */
  protected NamedTarget getCacheStore() {
    return getRowCache();
  }

  /** 行号和内容放入内存缓存对象中 */
  protected final void cacheRow(long rowId, Object att) {
    ((TableRow) getRowCache()).put(rowId, att);
  }

  /** 记录日志 */
  protected void logOperation(IndexListener log, DatabaseFile file, PageCacheBase cachedTable, int maxRows, Session connection)
    throws SQLException
  {
    // The file's string form names the output, and the key expression and filter come from
    // cachedTable.
    QueryCompiler.write(getRowCache(), this, file.toString(), log, cachedTable, cachedTable.getKeyExpression(), cachedTable.getFilter(), connection);
  }

  public long fetchCount(CachedTable table, boolean bool, int maxRows)
    throws SQLException
  {
    // Delegates straight to getRowCount with the flag and limit.
    return getRowCount(bool, maxRows);
  }

   public Object readRowsFor(StateBuffer cursor, ValueSource rows, OperatorExpr condition, Session connection, String tableAlias)
     throws SQLException { LongList view = new LongList(200L);
     ByteCursor holder = new ByteCursor();
     rows.beforeFirst(holder);
     while (rows.next(holder)) {
       Object row = rows.getKey(holder);
       if ((matchesFilter(null, row, cursor, 1, connection)) && 
         (AbstractTable.matchesCondition(condition, connection, tableAlias)))
       {
         view.add(rows.getRowId(holder));
       }
     }
     return view; }

}
