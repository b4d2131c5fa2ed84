/*
 * Presents a JSON or XML document's rows as a SQL table through the ResultTable schema: stored
 * rows are bound to column values and, when a PathTree filter is set, expanded so each combination
 * of nested array elements becomes its own row, kept as an index path in schema.buffer. Writes
 * change document nodes through XPathSupport at once or, for isolation levels 2, 4 and 8 without
 * autocommit, are logged, then applied by updateRecord at commit or reversed by markDeleted at
 * rollback. schema.buffer, position, rowNumber and values form one scan state shared by
 * readRowValues, storedRowId and writeRowValues. Column types are inferred by sampling during
 * initialize, which follows construction.
 */
package com.dorlafen.sql;

import com.dorlafen.xml.XmlNode;
import com.dorlafen.xpath.LocationStep;
import com.dorlafen.xpath.PathTree;
import com.dorlafen.xpath.XPathSupport;
import com.dorlafen.xpath.ResultTable;
import com.dorlafen.xpath.ParseOptions;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.BooleanFlag;
import com.dorlafen.global.Bitmap;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.FormatPattern;
import com.dorlafen.global.IntRowList;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList2;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SentinelValues;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.ObjectList;
import com.dorlafen.json.ValueUtils;
import com.dorlafen.transfer.AccessMode;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.storage.LobResource;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Subclasses supply createTable; this class holds one document-backed table's store reference,
 * column descriptors and scan state, and implements TableOperation's row, transaction and
 * type-inference hooks.
 */
public abstract class DocumentTable extends TableOperation
{
  /**
   * Only the length, seven, is read: buildColumnDef and initColumnType pick a type from the
   * surviving candidates only while at least one and fewer than seven remain.
   */
  protected static final int[] candidateTypes = {
    Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.BIT};

  /**
   * Shared with every table copied from this one; each holder acquires it with acquire(6) and
   * close releases it, and every write calls flush on it through flushStore.
   */
  TableSession store = null;
  /**
   * Row source and scan cursor in one: its columns and filter, the buffer of expanded index paths,
   * the position of the next stored row to expand, the rowNumber of the bound stored row and that
   * row's bound values.
   */
  public ResultTable schema = null;
  /**
   * Rows sampled per column for type inference; 0 means no limit (buildColumnDef turns it into
   * 2147483646) and a negative value turns sampling off.
   */
  int sampleLimit;
  /**
   * One descriptor per schema column, in the same order; alterTable rebuilds it together with
   * schema.columns so that position i keeps pairing a step with its descriptor.
   */
  private DocumentColumn[] columnDefs;
  /**
   * Counted in initialize; getVisibleColumnCount subtracts it from columnDefs.length, and
   * alterTable walks only the visible columns.
   */
  private int hiddenColumnCount = 0;
  private DatabaseFile storage;
  /**
   * Passed to every DocumentColumn built here and, from buildColumnDef, to type inference, whose
   * number and date tests read its number format and patterns.
   */
  ExportFormat format;

  protected int getRecordLength()
  {
    return -1;
  }

  /**
   * AbstractTable's page-context hook (Access: ConstrainedTable.createCursor, read by its own page
   * classes; AbstractTable itself never calls it). A JSON/XML table has no pages: none.
   */
  protected com.dorlafen.transfer.PageContext openPageContext() throws SQLException
  {
    return null;
  }

  /**
   * Row ids and offsets coincide for this table, so the offset is returned unchanged.
   */
  protected final long resolveRowId(long offset) throws SQLException
  {
    return offset;
  }

  /** The key before the first row, where a scan starts: it keeps no values of an earlier scan. */
  protected long getBaseRowId()
  {
    // Setting rowNumber to -1 makes readRowValues's rowNumber != newId test true for the first row
    // read, so its values are bound afresh instead of reused.
    this.schema.rowNumber = -1L;
    return 0L;
  }

  protected final long mapRowId(AbstractCursor cursor, long offset, long rowId) throws SQLException
  {
    // A negative sum is clamped to 0: offset 5 with rowId -8 gives -3, returned as 0; any
    // non-negative sum passes through.
    offset += rowId;
    if (offset < 0L) {
      offset = 0L;
    }
    return offset;
  }

  private void flushStore() throws SQLException {
    // Without a store there is nothing to flag; each write path calls this right after it changes
    // nodes.
    if (this.store != null) {
      this.store.flush();
    }
  }

  /**
   * TRUNCATE TABLE (TableDdlExecutor): every row goes - ResultTable.flush clears the rows (a
   * one-row table nulls its values) - and the document is marked changed.
   */
  public void clearRows() throws SQLException {
    checkOpen();
    this.schema.flush();
    flushStore();
  }

  private int getPageSize() {
    // A table opened without a store reports 4096, which the copy constructor then passes on.
    if (this.store == null) return 4096;
    return this.store.getPageSize();
  }

  protected DocumentTable(DocumentTable s, ResultTable schema, Session conn)
    throws SQLException
  {
    // The copy keeps the source's key, name and page size but passes mode 3 with this session's id
    // and access mode.
    super(s.key, s.getTableName(), s.getPageSize(), 3, conn.sessionId, conn.accessMode);

    sampleLimit = s.sampleLimit;
    format = s.format;

    this.store = s.store;
    this.storage = s.storage;

    if (this.store != null) {
      // Each table holds the store via acquire(6) and lists it in resources; close gives it back
      // at once with release(6, -1), so a changed document is written when its last table closes.
      this.store.acquire(6);

      this.resources.add(this.store);
    }

    // This table reads through the schema passed in rather than s.schema; marked carries over, so
    // this table's close also compacts slots cleared through s.
    this.schema = schema;
    this.marked = s.marked;
  }

  protected DocumentTable(String catalog, TableSession store, DatabaseFile table, ResultTable schema,
                           String alias, ParseOptions reference, ExportFormat format, int page, int mode, int key, int type)
    throws SQLException
  {
    super(catalog, alias, page, mode, key, type);

    sampleLimit = reference.maxScanRows;
    this.format = format;

    this.store = store;
    this.storage = table;
    if (this.store != null) {
      this.store.acquire(6);
      this.resources.add(this.store);

      // A writable page mode switches the store to mode 3, the same value upgradeAccessMode sets
      // when a table is upgraded later.
      if (AccessMode.isWritable(page)) {
        this.store.setAccessMode(3);
      }
    }

    this.schema = schema;
    // Columns are laid out here, before initialize, which reads schema.columns to build one
    // descriptor for each.
    ResultTable.buildColumns(this.schema, reference.separator, sampleLimit, reference);

    // A freshly opened table has cleared no slots, so close has nothing to remove until a delete
    // sets marked.
    this.marked = false;
  }

  protected void initialize(int tableId, Session conn) throws SQLException
  {
    this.schemaName = conn.currentSchema;

    // Descriptors are built in column order after the constructor's buildColumns call, since
    // buildColumnDef samples stored rows through readFieldValue for each column.
    this.columnDefs = new DocumentColumn[this.schema.columns.length];
    this.hiddenColumnCount = 0;
    for (int i = 0; i < this.schema.columns.length; i++) {
      this.columnDefs[i] = buildColumnDef(i, this.sampleLimit);
      if (this.columnDefs[i].isHidden()) {
        this.hiddenColumnCount += 1;
      }
    }
    // Every descriptor, hidden ones included, is registered in the catalog under the session's
    // current schema.
    getCatalog().addAll(this.columnDefs, this.schemaName);
  }

  protected synchronized void beforeAlter(boolean lock, boolean open, int flags, Session conn) throws SQLException
  {
    // Nothing happens without lock; with it, the column map and a RowCache sized by the session's
    // columnCapacity are created only the first time.
    if (!lock) return;
    if (getColumns() == null) {
      setColumns(new NameIndexMap());
      this.resultCache = new RowCache(conn.columnCapacity);
    }

    if (lock) {
      // The pseudo-columns go only into an empty map, so repeated calls do not add them twice;
      // RECNO() is put with -2 and __rowid__ with -1.
      if (getColumns().size() == 0) {
        checkOpen();
        getColumns().put("RECNO()", -2);
        getColumns().put("__rowid__", -1);
      }
    }
  }

  /* AbstractTable's names: the table's file and its (visible) column count. */
  public DatabaseFile getDataFile() {
    return getStorage();
  }

  public int getColumnCount() {
    return getVisibleColumnCount();
  }

  public int getVisibleColumnCount() {
    return this.columnDefs.length - this.hiddenColumnCount;
  }

  protected Column2 findColumn(AbstractCursor cond, ColumnSource whole)
    throws SQLException
  {
    // The inherited lookup wins; the fallbacks below run only for a single-part, nonempty name it
    // did not find.
    Column2 result = (Column2) super.findColumn(cond, whole);
    if (result == null) {
      if ((whole.getPartCount() == 1) && (whole.getName().length() > 0)) {
        String name = whole.getPart(0);
        // childKeyIndex gives a positive code for special names; such a column is created on first
        // use and added to the catalog, so a later lookup finds it through super.
        int columnType = ResultTable.childKeyIndex(name);
        if (columnType > 0) {
          LocationStep column = new LocationStep(name);
          int type = 12;
          result = new DocumentColumn(column, columnType, null);
          int sqlType = ValueUtils.codeOf(this.schema.getRecordSet().getKind());
          // Code 100002 gets type 12 with precision 255; every other special column takes the code
          // ValueUtils gives for the record set's kind.
          switch (columnType) {
          case 100002:
            type = 12;
            result.setPrecision(255);
            break;
          default:
            type = sqlType;
          }

          result.setSqlType(type);
          getCatalog().add(result, this.schemaName);
        }
        else if (whole.getName().charAt(0) != '@') {
          result = (Column2) super.findColumn(cond, new ColumnSource('@' + whole.getName()));
        }
      }
    }
    return result;
  }

  protected ColumnRef openScan(NamedTarget query, QualifiedName tableName, int accessMode, Column orderBy, String alias, Session conn)
    throws SQLException
  {
    checkOpen();
    // Each scan is a new SequentialScan over this table; checkOpen first rejects a closed table.
    return new SequentialScan(this, query, tableName, accessMode, orderBy, alias);
  }

  public void close()
    throws SQLException
  {
    try
    {
      // Deleted rows (their slots cleared so that row ids stayed while the table was open, its
      // statement or transaction) leave the document's row list (or the array holding the rows).
      if (this.marked) {
        ObjectList rows = writtenRows();
        // The loop runs from the end so that removing slot i leaves the positions of the slots
        // still to visit unchanged; forward true is passed on to deleteRow.
        for (int i = rows.size() - 1; i >= 0; i--) {
          if (rows.getLong(i) == null) deleteRow(rows, i, true);
        }
      }
      // Rows are compacted before super.close and the store is released only after it, so the
      // release sees the compacted document.
      super.close();
      synchronized (this) {
        try {
          // The store is released at most once per table: it is nulled in finally even if release
          // throws, under the same monitor as the synchronized beforeAlter and getColumnWidth.
          if (this.store != null) {
            this.store.release(6, -1);
          }
        } finally {
          this.store = null;
        }
      }
    } finally {
      // schema is cleared even when compaction or super.close throws.
      this.schema = null;
    }
  }

  protected LobResource findRowsById(Object owner, long rowId, boolean exclusive, int facet)
    throws SQLException
  {
    // The latch covers one row, keyed by the offset form of the id that toStoredRowId returns.
    return new ObjectLatch(owner, toStoredRowId(rowId), 1L, exclusive);
  }

  // Stored row ids are offset by 2^56.
  protected long toStoredRowId(long rowIdentifier)
    throws SQLException
  {
    // Example: row id 3 becomes 72057594037927939.
    return 72057594037927936L + rowIdentifier;
  }

  public DatabaseFile getStorage()
  {
    return this.storage;
  }

  public long countRows(boolean lock, int writeMode) throws SQLException
  {
    // getValueType counts the top-level rows: a list's array size, or 1 or 0 for an XmlNode
    // depending on whether it holds attributes or a value.
    long rows = getValueType(this.schema.getCurrentTable());

    // With array expansion the count is exact only once every stored row was expanded (position
    // equals the stored count): 3 stored rows, position 3 and 7 buffered paths give 7. Until then
    // 2147483647 is returned.
    if (this.schema.filter != null) {
      if (this.schema.position == rows) {
        rows = this.schema.buffer.size();
      }
      else {
        rows = 2147483647L;
      }
    }
    return rows;
  }

  private int getValueType(ObjectList vs) {
    // Starts at 1: a list counts its array's size only when it has a second item, so a one-item
    // list counts 1, and a value that is neither a list nor an XmlNode counts 1 too.
    int columnType = 1;
    if (TypeMapper.isList(vs)) {
      if (vs.getLong(1L) != SentinelValues.END)
        columnType = ((ObjectArrayList)vs.getValue()).size();
    }
    else if (vs instanceof XmlNode) {
      XmlNode rsv = (XmlNode)vs;
      if ((rsv.getAttributes() != null) || rsv.hasValue())
        columnType = 1;
      else {
        columnType = 0;
      }
    }
    return columnType;
  }

  /** AbstractTable's column-value hook (the column is the cursor's ColumnRef over a DocumentColumn). */
  protected Object readRawValue(Object row, Column column, int flags, String format) throws SQLException {
    return readColumnValue(row, column, flags, format);
  }

  /**
   * Reads one column from a row made by fetchRow, readRowValues or a pending MemoryTable row;
   * string values of date and time columns are parsed afterwards.
   */
  protected Object readColumnValue(Object rowIdentifier, Column info, int at, String format)
    throws SQLException
  {
    // The schema column is found by the descriptor's hash and name; a negative result means schema
    // has no such column, as for special columns added by findColumn.
    Object[] rows = (Object[])rowIdentifier;
    DocumentColumn defs = (DocumentColumn)((ColumnRef)info).getTarget();
    Object columnValue = null;

    if (rows != null) {
      int column = this.schema.indexOfColumn(defs.hashCode(), defs.getColumnName());
      // A transaction's pending row (its MemoryTable row, in fetchRow's form) holds its columns'
      // values and no node in slot 0 (an inserted row has none; insertRow logs a changed row
      // without the stored one), where a stored row always holds its node there and its members'
      // nodes in the slots: a pending row's column reads its own slot.
      boolean pending = rows[0] == null;
      if (pending && column >= 0 && column < rows.length && this.schema.columns[column].getTestKind() < 100001) {
        columnValue = rows[column];
      }
      else if (column >= 0) {
        columnValue = evalColumnValue(rows, column >= 0 ? this.schema.columns[column] : null);
      }
      else if (rows[0] != null)
      {
        if (rows.length > defs.getIndex()) {
          columnValue = rows[defs.getIndex()];
        }
        else {
          int columnType = ResultTable.childKeyIndex(defs.getColumnName());
          if (columnType > 0)
            columnValue = ResultTable.resolveSpecial(rows[0], columnType, this.schema.context.flagByte);
          else if (rows.length > defs.getIndex())
            columnValue = rows[defs.getIndex()];
        }
      }
    }
    // String values of DATE, TIME and TIMESTAMP columns (91, 92, 93) are parsed when the
    // descriptor carries a format (DocumentColumn.parse).
    switch (info.getSqlType())
    {
    case 91:
    case 92:
    case 93:
      if ((columnValue instanceof String)) {
        if ((defs instanceof DocumentColumn)) {
          columnValue = DocumentColumn.parse((String)columnValue, defs, format);
        }
      }
    }

    return columnValue;
  }

  public boolean isBeyondEnd(long rowId, Session conn)
    throws SQLException
  {
    // A row id is past the end only when it exceeds both counts getRowCount gives for this
    // session, with false and with true.
    return (rowId > getRowCount(false, conn.sessionId)) && (rowId > getRowCount(true, conn.sessionId));
  }

  protected void collectRows(AbstractCursor cond, long rowId, StateBuffer rows, int requiredRows, Session conn)
    throws SQLException
  {
    checkOpen();
    // Lock checks apply only to a cursor with a context at isolation 2, 4 or 8 whose buffer does
    // not ignore locks; the first row locked by another holder aborts with code 270338 before
    // anything is read.
    ConnectionContext performer = cond == null ? null : cond.getContext();
    if (performer != null) {
      switch (performer.isolation) {
      case 8:
      case 4:
      case 2:
        if (!rows.ignoresLocks()) {
          for (int i = 0; i < requiredRows; i++) {
            if (!isRowLocked(performer, rowId + i, conn.sessionId))
              continue;
            throw SQLState.SQLException("Failed to read Record of " + (rowId + i) + " in " + 
              getTableName() + " since it has been locked by another process", 270338);
          }
        }
      }
    }

    // The buffer is reset before the range checks, so ids below 1 or above 2047 return with no
    // rows in it.
    rows.setPosition(0);
    try {
      if (rowId <= 0L) {
        return;
      }
      if (rowId > 2047L) {
        return;
      }

      long current = rowId;
      // Rows are read in order from rowId until requiredRows are filled or the row count ends:
      // rowId 5, requiredRows 3 and 6 rows yield rows 5 and 6. Each entry takes the values, then
      // its id, then flush moves on.
      for (; (requiredRows > 0) && (current <= getRowCount(false, 0)); requiredRows--) {
        rows.setEntry(rows.getPosition(), readRowValues(current));
        rows.setLong(rows.getPosition(), current);
        rows.flush();

        current += 1L;
      }
    }
    catch (SQLException sqle)
    {
      // Any read failure is rethrown naming the starting row id and the table, with the original
      // exception chained.
      throw SQLState.setNextException("Failed to go Rowid " + rowId + " of table " + 
        getTableName() + ":" + sqle.getMessage(), sqle);
    }
  }

  /** deleteRow under its own first-commit name (insertRow calls it so). */
  protected boolean deleteRecord(CachedTable owner, long rowId, boolean deleting, Session conn, String format) throws SQLException
  {
    return deleteRow(owner, rowId, deleting, conn, format);
  }

  /**
   * Deletes logical row rowId now or defers it to commit, logging the old values for rollback;
   * returns whether a row was deleted or logged.
   */
  protected boolean deleteRow(CachedTable owner, long rowId, boolean deleting, Session conn, String format)
    throws SQLException
  {
    // Only a real delete proceeds; insertRow's check-only call relies on deleting false returning
    // false with no side effect.
    if (!deleting) {
      return false;
    }
    checkOpen();
    ConnectionContext performer = owner.getContext();
    boolean update = true;
    LobResource fileLock = null;

    // At isolation 2, 4 and 8 without autocommit the delete is deferred (update false): only the
    // log records it and updateRecord performs it at commit. Every other case falls through to
    // default and writes now after prepareWrite.
    switch (owner.getIsolationLevel()) {
    case 2:
    case 4:
    case 8:
      if (!performer.autoCommit) {
        update = false;
        break;
      }
    default:
      update = true;

      prepareWrite(owner);
    }

    // An id below 1 is an error only when writing now; a deferred delete proceeds without a lock
    // and fetchRow asks the MemoryTable for its pending row.
    if (rowId < 1L) {
      if (update) {
        throw SQLState.SQLException("Failed to delete because of an invalid record number: " + rowId + "!", 393216);
      }

    }
    else
    {
      fileLock = lockRowById(performer, rowId, false, conn.sessionId);
    }
    try
    {
      // A null old row means there was nothing to delete: false is returned with nothing written
      // or logged.
      Object[] oldRow = fetchRow(owner, rowId, update, format);
      if (oldRow == null){ 
        return false;
      }

      if (this.schema.filter != null) {
      }

      if (update)
      {
        // storedRowId maps the logical id to the 1-based stored row or array element, hence the -1
        // for the 0-based position; the marked flag set here is what makes close compact.
        deleteRow(writtenRows(), storedRowId(rowId) - 1L, false);
        this.marked = true;
        flushStore();

        if (getIndexes() != null) {
          getIndexes().remove(rowId, oldRow, format);
        }
      }
      // At isolation 2, 4 and 8 the change also goes to the MemoryTable and then falls through to
      // case 1, so each non-autocommit delete gets a LogEntry; the entry takes over fileLock, so
      // the finally block no longer unlocks it.
      if (!performer.autoCommit) {
        switch (owner.getIsolationLevel()) {
        case 2:
        case 4:
        case 8:
          MemoryTable table = (MemoryTable)owner;
          table.logChange(72, new IndexedRow(rowId, oldRow, null));
        case 1:
          LogEntry entry = new LogEntry(owner, fileLock, 72, rowId, oldRow, null, conn.sessionId, format);
          performer.addLogEntry(entry);
          fileLock = null;
          break;
        }

        // registerOpen runs only when the row was written now, not for a deferred delete.
        if (update) {
          registerOpen(owner);
        }
      }
      return true;
    }
    catch (SQLException sqle) {
      throw SQLState.setNextException("Failed to " + (deleting ? "delete" : "recall") + " Record " + 
        rowId + " of table " + getTableName() + ":" + sqle
        .getMessage(), sqle);
    } finally {
      // unlockRow gets null once a LogEntry owns the lock, or the lock still held when nothing was
      // logged.
      unlockRow(rowId, fileLock);
    }
  }

  /**
   * Inserts one row built from the given columns and values, now or deferred as deleteRow does;
   * returns the new row id.
   */
  protected long executeUpdate(CachedTable owner, long rowId, Column2[] columns, Object[] values, ResultSetHolder insertMode, Session conn, String format)
    throws SQLException
  {
    checkOpen();
    ConnectionContext performer = owner.getContext();
    // A deferred insert takes its id from the MemoryTable's nextRowId; a direct insert gets it
    // from writeRowValues below.
    int update = 1;
    long newRowId = 0L;

    switch (owner.getIsolationLevel()) {
    case 2:
    case 4:
    case 8:
      if (!performer.autoCommit) {
        update = 0;
        newRowId = ((MemoryTable)owner).nextRowId();
        break;
      }
    default:
      update = 1;

      prepareWrite(owner);
      newRowId = 0L;
    }

    LobResource operation = null;
    try
    {
      // The record is laid out by column index; ColumnRef wrappers from the cursor are unwrapped
      // first, and an index beyond the schema's columns drops that value. Example: columns with
      // indexes 2 and 1 and values [x, y] set record[2] = x and record[1] = y.
      Object[] record = new Object[this.schema.columns.length];
      for (int j = 0; j < columns.length; j++) {
        Column c = columns[j];
        if ((c instanceof ColumnRef)) {
          c = ((ColumnRef)c).getTarget();
        }
        int k = c.getIndex();
        if (k < record.length) {
          record[k] = values[j];
        }

      }

      if (update != 0)
      {
        // writeRowValues normalizes record in place, so the index insert below sees the stored
        // forms; the new row is locked so that the LogEntry can hold the lock until commit.
        newRowId = writeRowValues(record, format);
        flushStore();
        operation = lockRowById(performer, newRowId, false, conn.sessionId);

        if (getIndexes() != null) {
          getIndexes().insert(newRowId, record, format);
        }
      }
      if (!performer.autoCommit) {
        switch (owner.getIsolationLevel()) {
        case 2:
        case 4:
        case 8:
          ((MemoryTable)owner).logChange(68, new IndexedRow(newRowId, null, record));
        case 1:
          LogEntry entry = new LogEntry(owner, operation, 68, newRowId, null, record, conn.sessionId, format);
          performer.addLogEntry(entry);
          operation = null;
          break;
        }

        if (update != 0) {
          registerOpen(owner);
        }
      }
      // When the caller asks for generated keys, one __rowid__ column of type -5 is described on
      // the first insert and each insert appends its new id as a one-value row.
      if (ResultSetHolder.isRequested(insertMode)) {
        if (insertMode.metaData == null) {
          insertMode.source = new ColumnDefinition(null, 0, "__rowid__", 
            -5, 0, 11, 0, 0, null);

          insertMode.metaData = new ObjectArrayList(1);
        }
        insertMode.metaData.add(new Object[] { CatalogUtils.toLongObject(newRowId) });
      }

      return newRowId;
    }
    catch (SQLException sqle) {
      throw SQLState.setNextException("Failed to insert a new record into table  " + 
        getTableName() + ":" + sqle.getMessage(), sqle);
    } finally {
      // operation is null once a LogEntry owns it, and a deferred insert never took one here.
      unlockRow(newRowId, operation);
    }
  }

  /**
   * Commit step for one deferred change: writes the logged insert, update or delete into the
   * document, then brings the indexes in line.
   */
  public void updateRecord(LogEntry logEntry)
    throws SQLException
  {
    // Only isolation 2, 4 and 8 defer writes, so any other level returns without touching storage;
    // its changes were written when they were made.
    switch (logEntry.connection.getIsolationLevel()) {
    case 2:
    case 4:
    case 8:
      break;
    default:
      return;
    }

    checkOpen();
    prepareWrite(logEntry.connection);
    // The id the log used, restored into bytes if writing an insert fails.
    long oldRowId = logEntry.getRowId();
    try {
      long storedId = 0L;

      // Inserts (68, with -72 handled the same way) get a new stored id on commit, so rowKey and
      // the row lock move to that id. 71 rewrites values in place and 72 deletes the row, in the
      // stored row or element the row id reads.
      switch (logEntry.kind) {
      case 68:
      case -72:
        storedId = writeRowValues(logEntry.getNewValues(), logEntry.text);

        flushStore();
        logEntry.bytes = CatalogUtils.toRowKey(storedId);
        logEntry.lock = lockRowById(logEntry.connection.getContext(), logEntry.getRowId(), false, logEntry.timeout);

        break;
      case 71:
        storedId = logEntry.getRowId();
        updateRowValues(storedRowId(storedId), logEntry.getNewValues(), logEntry.text);
        flushStore();
        break;
      case 72:
        storedId = logEntry.getRowId();
        deleteRow(writtenRows(), storedRowId(storedId) - 1L, false);
        this.marked = true;
        flushStore();
      }

      registerOpen(logEntry.connection);
      // Index maintenance follows the data change: inserts add the second-array values under the
      // stored id, 71 replaces first-array values with second-array values, and 72 removes the
      // first-array values.
      if (getIndexes() != null) {
        switch (logEntry.kind) {
        case 68:
        case -72:
          getIndexes().insert(storedId, logEntry.getSecondArray(), logEntry.text);

          break;
        case 71:
          getIndexes().update(storedId, logEntry.getFirstArray(), logEntry.getSecondArray(), logEntry.text);

          break;
        case 72:
          getIndexes().remove(storedId, logEntry.getFirstArray(), logEntry.text);
        }
      }
    }
    catch (SQLException sqle) {
      // A failed insert gives back the lock it took and restores the original key, so the error
      // message names the id the transaction knew.
      if (logEntry.kind == 68 || logEntry.kind == -72) {
        unlockRow(logEntry.getRowId(), logEntry.lock);
        logEntry.lock = null;
        logEntry.bytes = CatalogUtils.toRowKey(oldRowId);
      }
      SQLException newSqle = SQLState.SQLException("Failed to commit Record " + logEntry.bytes + 
        " of table " + getTableName() + ":" + sqle.getMessage(), 262144);

      newSqle.setNextException(sqle);
      throw newSqle;
    }
  }

  /**
   * Rollback step for one logged change; storage is reversed only where the change was written,
   * then the indexes are reversed.
   */
  public void markDeleted(LogEntry logEntry, boolean willReuse)
    throws SQLException
  {
    // A rollback at isolation 2, 4 or 8 that won't reuse the entry only undoes the MemoryTable
    // change and frees its lock, since nothing reached the document. With willReuse, and at any
    // other level, storage is reversed below.
    switch (logEntry.connection.getIsolationLevel()) {
    case 2:
    case 4:
    case 8:
      if (!willReuse) {
        MemoryTable memoryTable = (MemoryTable)logEntry.connection;
        memoryTable.undo(logEntry);

        unlockRow(logEntry.getRowId(), logEntry.lock);
        logEntry.lock = null;
        return;
      }
      break;
    case 1:
    case 3:
    case 5:
    case 6:
    case 7:
    }
    checkOpen();
    prepareWrite(logEntry.connection);
    try {
      long storedId = logEntry.getRowId();

      // An insert is reversed by deleting the row (its slot cleared, dropped when the table
      // closes); an update or delete is reversed by rewriting the old values at the same position.
      // Operations 69, 70, 73 and 74 change nothing.
      switch (logEntry.kind) {
      case 68:
      case -72:
        deleteRow(writtenRows(), storedRowId(storedId) - 1L, false);
        this.marked = true;
        break;
      case 72:
        // The deleted row's node goes back in its cleared slot (the stored row or element the row
        // id reads) before its values are rewritten.
        XPathSupport.restoreNode(writtenRows(), storedRowId(storedId) - 1L, logEntry.getOldValues()[0]);
      case 71:
        updateRowValues(storedRowId(storedId), logEntry.getOldValues(), logEntry.text);
        flushStore();
        break;
      case 69:
      case 70:
      case 73:
      case 74:
      }

      registerOpen(logEntry.connection);
      // Index changes mirror updateRecord in reverse: inserted values are removed, 71 goes back
      // from second-array to first-array values, and a deleted row's values are inserted again.
      if (getIndexes() != null) {
        switch (logEntry.kind) {
        case 68:
        case -72:
          getIndexes().remove(storedId, logEntry.getSecondArray(), logEntry.text);

          break;
        case 71:
          getIndexes().update(storedId, logEntry.getSecondArray(), logEntry.getFirstArray(), logEntry.text);

          break;
        case 72:
          getIndexes().insert(storedId, logEntry.getFirstArray(), logEntry.text);

          break;
        case 69:
        case 70:
        case 73:
        case 74:
        case 75: }
      }
    }
    catch (SQLException sqle) {
      SQLException newSqle = SQLState.SQLException("Failed to rollback Record " + logEntry.bytes + 
        " of table " + getTableName() + ":" + sqle.getMessage(), 262144);

      newSqle.setNextException(sqle);
      throw newSqle;
    }
    finally
    {
      // The lock is freed whether reversal worked or failed, and the entry's reference cleared.
      unlockRow(logEntry.getRowId(), logEntry.lock);
      logEntry.lock = null;
    }
  }

  /**
   * Applies an UPDATE's assignments to row rowId, now or deferred; returns rowId, writing and
   * logging nothing when no value changes.
   */
  protected long insertRow(CachedTable owner, long rowId, Object columns, Object[] exps, Object[] oldValues, int[] cols, boolean isCheckOnly, Session conn, String format)
    throws SQLException
  {
    // deleteRecord returns false whenever deleting is false, so an isCheckOnly call returns 0 here.
    if ((isCheckOnly) && ((!deleteRecord(owner, rowId, false, conn, format)) || (exps.length == 0))) {
      return 0L;
    }

    checkOpen();

    ConnectionContext context = owner.getContext();
    boolean update = true;
    LobResource lock = null;

    // Same deferral rule as deleteRow, written as if/else: isolation 2, 4 and 8 without autocommit
    // defer; every other case calls prepareWrite and writes now.
    switch (owner.getIsolationLevel()) {
    case 2:
    case 4:
    case 8:
      if (!context.autoCommit) {
        update = false;
      } else {
        update = true;
        prepareWrite(owner);
      }

      break;
    default:
      update = true;
      prepareWrite(owner);
    }

    // An id below 1 is an error when writing now; a deferred update takes no lock for it.
    if (rowId < 1L) {
      if (update)
        throw SQLState.SQLException("Failed to update data because of an invalid record number: " + rowId + "!", 393216);

    }
    else
    {
      lock = lockRowById(context, rowId, false, conn.sessionId);
    }
    try {
      // storedValues is the row before the change: member values plus the node in slot 0, or the
      // MemoryTable's pending row when deferred.
      Object[] storedValues = fetchRow(owner, rowId, update, format);
      Column2[] targets;
      // An UPDATE's SET columns come as the cursor's ColumnRefs over the table's columns.
      if (columns instanceof Column[] && !(columns instanceof Column2[])) columns = toFileColumns((Column[]) columns);
      if ((columns instanceof Column2[])) {
        targets = (Column2[])columns;

        // Positions listed in cols hold expressions from the oldValues argument, evaluated now.
        // This argument is separate from the row read into storedValues.
        if (cols != null)
          for (int i = 0; i < cols.length; i++)
            exps[cols[i]] = ExprFactory.evaluate(oldValues[cols[i]], conn.flags, format);

      }
      else
      {
        // Grouped form: columnsList[i] lists the columns one SET item assigns; cols marks items
        // evaluated now, where a ResultHolder yields as many values as its group has columns.
        Column2[][] columnsList = (Column2[][])columns;

        if (cols != null) {
          for (int i = 0; i < cols.length; i++) {
            if ((oldValues[cols[i]] instanceof ResultHolder)) {
              ResultHolder alist = (ResultHolder)oldValues[cols[i]];
              exps[cols[i]] = alist.evaluate(columnsList[cols[i]].length, conn.flags, format);

              continue;
            }

            exps[cols[i]] = ExprFactory.evaluate(oldValues[cols[i]], conn.flags, format);
          }

        }

        // Groups are flattened into parallel names and values. Example: groups [[a], [b, c]] with
        // exps [1, {2, 3}] give targets [a, b, c] and exps [1, 2, 3]; a two-column group given a
        // non-array or a three-value array fails with code 139299.
        ObjectArrayList names = new ObjectArrayList(columnsList.length * columnsList[0].length);
        ObjectArrayList vals = new ObjectArrayList(columnsList.length * columnsList[0].length);
        for (int i = 0; i < columnsList.length; i++) {
          if (columnsList[i].length == 1) {
            names.add(columnsList[i][0]);
            vals.add(exps[i]);

            continue;
          }

          if (!(exps[i] instanceof Object[])) {
            throw SQLState.SQLException("Update batch column list need " + columnsList[i].length + " values", 139299);
          }

          Object[] avals = (Object[])exps[i];
          if (avals.length != columnsList[i].length) {
            throw SQLState.SQLException("The value count of update batch column list should be " + columnsList[i].length + ", not " + avals.length, 139299);
          }

          for (int j = 0; j < columnsList[i].length; j++) {
            names.add(columnsList[i][j]);
            vals.add(avals[j]);
          }
        }

        targets = new Column2[names.size()];
        names.copyInto(targets);

        exps = vals.toArray();
      }

      // Assignments that leave a value as stored are dropped; i-- rechecks the position the next
      // entry shifted into. When none remain rowId is returned with nothing written or logged.
      if (storedValues != null) {
        for (int i = 0; i < targets.length; i++) {
          if (!CatalogUtils.valueEquals(storedValues[targets[i].getIndex()], exps[i], false, format))
            continue;
          targets = ArrayUtils.removeAt(targets, i);
          exps = ArrayUtils.removeAt(exps, i);

          i--;
        }

        if (targets.length == 0) {
          return rowId;
        }

      }

      // newValues starts as a copy of the stored row cut to the owner's column count, then takes
      // the remaining assignments by column index.
      Object[] newValues = new Object[getColumnCount(owner)];
      if (storedValues != null) {
        System.arraycopy(storedValues, 0, newValues, 0, storedValues.length > 
          getColumnCount(owner) ? getColumnCount(owner) : storedValues.length);

      }

      for (int i = 0; i < targets.length; i++) {
        newValues[targets[i].getIndex()] = exps[i];
      }

      // The assembled row is compared as a whole with the stored one; when equal, rowId is
      // returned before any write.
      if (CatalogUtils.rowEquals(storedValues, newValues, false)) {
        return rowId;
      }
      if (this.schema.filter != null)
      {
      }

      if (update) {
        // Values are normalized before updateIndexes stores them into the row's node at its
        // 0-based position; index maintenance then uses the indexes that select returns for the
        // changed targets.
        for (int i = 0; i < targets.length; i++) {
          exps[i] = CatalogUtils.normalize(exps[i], format);
        }

        updateIndexes(writtenRows(), storedRowId(rowId) - 1L, this.schema, targets, exps);
        flushStore();

        if (getIndexes() != null) {
          getIndexes().updateSelected(getIndexes().select(this, targets, false), rowId, storedValues, newValues, format);
        }

      }

      if (!context.autoCommit) {
        switch (owner.getIsolationLevel()) {
        case 2:
        case 4:
        case 8:
          MemoryTable table = (MemoryTable)owner;
          // The changed row has no node until the commit writes it: a read tells it by that.
          newValues[0] = null;
          table.logChange(71, new IndexedRow(rowId, storedValues, newValues));
        case 1:
          LogEntry entry = new LogEntry(owner, lock, 71, rowId, storedValues, newValues, conn.sessionId, format);

          context.addLogEntry(entry);
          lock = null;

          break;
        default:
          break;
        }

        if (update) {
          registerOpen(owner);
        }
      }
      return rowId;
    }
    finally
    {
      unlockRow(rowId, lock);
    }
  }

  protected boolean isLocked(Object owner)
    throws SQLException
  {
    checkOpen();
    return super.isLocked(owner);
  }

  protected int executeUpdate(int columnId, String columnName, Object[] aliases)
    throws SQLException
  {
    checkOpen();

    // Without a column map (beforeAlter not yet run with lock) the answer is 0.
    if (getColumns() == null) {
      return 0;
    }
    int cmd = getColumns().indexOf(columnName);

    if (cmd < 0) {
      // An index of -2 or -1 answers 2; any other unknown name is handed to insertValues when
      // aliases are given, else 0.
      if ((cmd == -2) || (cmd == -1)) {
        return 2;
      }
      if (aliases != null) {
        return insertValues(columnId, columnName, aliases, 0);
      }
      return 0;
    }
    // A known name answers the type of the BaseIndex stored under it.
    return ((BaseIndex)getColumns().get(cmd)).getType();
  }

  public void upgradeAccessMode(int mode)
    throws SQLException
  {
    try {
      checkOpen();

      // Only a writable mode changes anything: the store, if any, moves to mode 3; a read-only
      // request returns with no effect.
      if (AccessMode.isWritable(mode)) {
        int rwMode = 3;
        if (this.store != null)
          this.store.setAccessMode(rwMode);
      }
    }
    catch (SQLException sqle)
    {
      throw SQLState.setNextException("Failed to upgrade the access mode of " + 
        getTableName() + " table from \"r\" to \"rw\"", sqle);
    }
  }

  private Object[] fetchRow(CachedTable table, long rowId, boolean read, String format)
    throws SQLException
  {
    Object[] oldValues = null;
    // Ids below 1 read nothing from storage. With read false, the MemoryTable's pending row is
    // returned instead. A stored row gives its columns' values (as readColumnValue reads them),
    // not its members' nodes, which a change rewrites in place: the log keeps the values before
    // the change for a rollback. Slot 0 (__self__) keeps the row's node (an array's element where
    // one holds the rows: writtenRows).
    if (rowId > 0L) {
      Object[] row = readRowValues(rowId);
      if (row != null) {
        oldValues = new Object[row.length];
        // Slot 0 comes from writtenRows, so for an array holding the rows it is the row's element,
        // not the single stored row.
        oldValues[0] = writtenRows().getLong(storedRowId(rowId) - 1L);
        // Member columns store their evaluated value; special columns (test kind 100001 and above)
        // keep the raw slot.
        for (int i = 1; i < row.length; i++)
          oldValues[i] = this.schema.columns[i].getTestKind() < 100001 ? evalColumnValue(row, this.schema.columns[i]) : row[i];
      }
    }

    if (!read) {
      oldValues = (Object[])((MemoryTable)table).getPendingRow(rowId, oldValues);
    }

    return oldValues;
  }

  /** TableDdlExecutor's name for alterTable (ALTER TABLE on a JSON/XML table; the connection runs it). */
  public int alter(AlterSpec alterInfo, BaseConnection connection) throws SQLException
  {
    return alterTable(alterInfo, connection);
  }

  protected int alterTable(AlterSpec alterInfo, BaseConnection connection)
    throws SQLException
  {
    checkOpen();
    flushStore();
    try
    {
      // Key 100 holds renames as [old, new] name pairs; each column is renamed in its descriptor
      // and the catalog first, and an unknown name fails with code 213249.
      ObjectArrayList renames = (ObjectArrayList)alterInfo.get(100);
      if (renames != null) {
        int[] renamedColumns = new int[renames.size()];
        String[] renamedTo = new String[renamedColumns.length];
        for (int j = 0; j < renames.size(); j++) {
          String[] aliases = (String[])renames.get(j);
          Column2 column = (Column2) getColumn(aliases[0]);
          if (column == null) {
            throw SQLState.SQLException("Invalid column: " + aliases[0], 213249);
          }

          renamedColumns[j] = column.getIndex();
          renamedTo[j] = aliases[1];

          column.setName(aliases[1]);
          getCatalog().rename(aliases[0], column);
        }

        // The document's data is then rewritten under the new names, and each renamed schema
        // column gets a fresh LocationStep; its descriptor is renamed and re-registered under the
        // old step's name.
        ResultTable.updateColumnNames(this.schema.getCurrentTable(), this.schema, renamedColumns, renamedTo);

        for (int j = 0; j < renamedColumns.length; j++) {
          int aliasIndex = renamedColumns[j];
          String oldAlias = this.schema.columns[aliasIndex].getName();
          this.schema.columns[aliasIndex] = new LocationStep(renamedTo[j]);
          DocumentColumn cd = this.columnDefs[aliasIndex];
          cd.setName(renamedTo[j]);
          getCatalog().rename(oldAlias, cd);
        }

        this.schema.reset();
      }
    }
    catch (SQLException sqle) {
      throw SQLState.setNextException("Failed to alter table " + getTableName() + ":" + sqle.getMessage(), sqle);
    }

    // Keys 99, 102 and 73 carry added column metas, modified column metas and dropped names; with
    // none of them the alter ends after the renames and returns 1.
    ObjectArrayList added = (ObjectArrayList)alterInfo.get(99);
    ObjectArrayList updated = (ObjectArrayList)alterInfo.get(102);
    ObjectArrayList dropped = (ObjectArrayList)alterInfo.get(73);

    if ((added == null) && (updated == null) && (dropped == null)) {
      return 1;
    }
    // list holds a [new meta, existing descriptor] pair per column: visible columns first at their
    // own indexes, then each added name once, found again through table by name. A second add of
    // one name replaces the pending meta.
    ObjectArrayList list = new ObjectArrayList();
    ArraySlice table = new ArraySlice(5, true);
    for (int i = 0; i < getVisibleColumnCount(); i++) {
      list.add(new Object[] { null, this.columnDefs[i] });
    }

    if (added != null) {
      for (int i = 0; i < added.size(); i++) {
        ColumnMeta cd = (ColumnMeta)added.get(i);
        Column2 find = (Column2) getColumn(cd.getName());
        if (find != null) {
          throw SQLState.SQLException("Refuse to add an existed column " + cd.getName(), 213249);
        }

        int listIndex = table.indexOf(cd.getName());
        if (listIndex < 0) {
          table.put(cd.getName(), list.size());
          list.add(new Object[] { cd, null });
        }
        else {
          ((Object[])list.get(listIndex))[0] = cd;
        }

      }

    }

    if (updated != null) {
      for (int i = 0; i < updated.size(); i++) {
        ColumnMeta cd = (ColumnMeta)updated.get(i);
        Column2 find = (Column2) getColumn(cd.getName());
        Object[] alter = null;
        // A modify targets an existing column at its index or a column added in this same
        // statement; any other name fails with code 213249.
        if (find != null) {
          alter = (Object[])list.get(find.getIndex());
        }
        else {
          int listIndex = table.indexOf(cd.getName());
          if (listIndex >= 0)
            alter = (Object[])list.get(listIndex);
          else {
            throw SQLState.SQLException("Refuse to modify an inexistent column " + cd.getName(), 213249);
          }

        }

        alter[0] = cd;
      }

    }

    // A drop clears both halves of its pair and, for an existing column, marks its index; pairs
    // left empty are removed afterwards.
    boolean[] droppedIds = new boolean[this.columnDefs.length];
    if (dropped != null) {
      for (int i = 0; i < dropped.size(); i++) {
        String name = (String)dropped.get(i);
        Column2 find = (Column2) getColumn(name);
        Object[] alter = null;
        if (find != null) {
          alter = (Object[])list.get(find.getIndex());
          droppedIds[find.getIndex()] = true;
        } else {
          int listIndex = table.indexOf(name);
          if (listIndex >= 0) {
            alter = (Object[])list.get(listIndex);
          } else {
            throw SQLState.SQLException("Refuse to drop an inexistent column " + name, 213249);
          }

        }

        alter[1] = null;
        alter[0] = null;
      }

    }

    for (int i = list.size() - 1; i >= 0; i--) {
      Object[] alter = (Object[])list.get(i);
      if ((alter[0] == null) && (alter[1] == null))
        list.remove(i);
    }
    // Dropped columns leave the data from the highest index down, so each removal leaves the lower
    // indexes still to remove unchanged.
    for (int i = droppedIds.length - 1; i >= 0; i--) {
      if (droppedIds[i])
        ResultTable.updateColumn(this.schema.getCurrentTable(), this.schema, i);
    }
    ObjectArrayList keptColumns = new ObjectArrayList();
    ObjectArrayList keptDefs = new ObjectArrayList();
    // A column survives only when it is not dropped and isDependent links it to no dropped column;
    // once a dependency is found the inner loop stops.
    for (int i = 0; i < this.schema.columns.length; i++) {
      boolean drop = droppedIds[i];
      if (!drop) {
        for (int k = 0; k < droppedIds.length; k++) {
          if (drop)
            break;
          if (!droppedIds[k])
            continue;
          ResultTable meta = this.schema;
          drop = 
            ResultTable.isDependent(this.schema.columns[k], this.schema.
            columns[i], this.schema.context.flagByte);
        }

        if (!drop) {
          keptColumns.add(this.schema.columns[i]);
          keptDefs.add(this.columnDefs[i]);
        }
      }
    }
    // schema.columns and columnDefs are rebuilt from the same survivors so position i still pairs
    // a step with its descriptor, and the catalog is refilled from scratch.
    this.schema.columns = new LocationStep[keptColumns.size()];
    keptColumns.copyInto(this.schema.columns);
    this.schema.reset();
    this.columnDefs = new DocumentColumn[keptDefs.size()];
    keptDefs.copyInto(this.columnDefs);

    getCatalog().clear();
    getCatalog().addAll(this.columnDefs, this.schemaName);
    // list is empty only when every visible column was dropped and nothing was added; -1 is
    // returned then.
    if (list.size() == 0) {
      return -1;
    }
    // Pairs without a descriptor are new columns appended at the end, with precision 20 when none
    // was given; pairs with both halves set the existing descriptor's type and, if nonzero,
    // precision. Example: columns a, b, c, drop b, add d: a and c remain and d gets index 2.
    for (int i = 0; i < list.size(); i++) {
      Object[] alter = (Object[])list.get(i);
      if (alter[1] == null) {
        ColumnMeta cd = (ColumnMeta)alter[0];
        int id = this.schema.columns.length;
        LocationStep column = this.schema.addColumn(id, cd.getName());
        DocumentColumn def = new DocumentColumn(column, id, this.format);
        def.setSqlType(cd.getSqlType());
        if (cd.getPrecision() == 0)
          def.setPrecision(20);
        else {
          def.setPrecision(cd.getPrecision());
        }
        this.columnDefs = 
          ArrayUtils.append(this.columnDefs, def);
        getCatalog().add(def, this.schemaName);
      }
      else if (alter[0] != null) {
        ColumnMeta cd = (ColumnMeta)alter[0];
        DocumentColumn def = (DocumentColumn)alter[1];
        def.setSqlType(cd.getSqlType());
        if (cd.getPrecision() != 0)
          def.setPrecision(cd.getPrecision());
      }
    }

    return 1;
  }

  private void updateRowValues(long rowId, Object[] row, String format) throws SQLException {
    // A null row writes nothing; values are normalized in place and written into the node at the
    // 1-based rowId's position in writtenRows.
    if (row != null) {
      for (int i = 0; i < row.length; i++) {
        row[i] = CatalogUtils.normalize(row[i], format);
      }
      XPathSupport.fillNodeSet(writtenRows(), rowId - 1L, this.schema, row);
    }
  }

  /**
   * Normalizes the caller's array in place, skips nulls and returns appendRow's result as the new
   * row id; with expanded rows, the id after every row read before it (the id storedRowId takes).
   */
  private long writeRowValues(Object[] row, String format) throws SQLException {
    // getRecordData supplies a new node for the row; null values create no path in it.
    XmlNode result = this.schema.getRecordData();
    for (int i = 0; i < row.length; i++) {
      row[i] = CatalogUtils.normalize(row[i], format);
      if (row[i] == null)
        continue;
      XPathSupport.storeAtPath(result, this.schema.columns[i], row[i], this.schema.context, 0);
    }
    // A new row of an array holding the rows is its new last element (the rows are expanded again
    // to read it).
    ObjectList rows = writtenRows();
    long rowId = 0L;
    // With expansion every stored row is expanded first (reading up to Long.MAX_VALUE), so the new
    // id is the count of rows read plus one: 7 expanded rows give 8.
    if (this.schema.filter != null) {
      readRowValues(Long.MAX_VALUE);
      rowId = this.schema.buffer.size() + 1;
    }
    // An array holding the rows takes the node as its last element; clearing buffer and position
    // forces the next read to expand from scratch, new element included.
    if (rows != this.schema.getCurrentTable()) {
      rows.add(result);
      this.schema.buffer.clear();
      this.schema.position = 0;
      return rowId > 0L ? rowId : rows.size();
    }

    long stored = this.schema.insertRow(result);
    return rowId > 0L ? rowId : stored;
  }

  protected int appendEmptyRow()
    throws SQLException
  {
    XmlNode result = this.schema.getRecordData();
    // Unlike writeRowValues, storeAtPath is called for every column, each with null, before
    // schema.insertRow stores the node and its result is returned.
    for (int i = 0; i < this.schema.columns.length; i++) {
      XPathSupport.storeAtPath(result, this.schema.columns[i], null, this.schema.context, 0);
    }

    return this.schema.insertRow(result);
  }

  public synchronized int getColumnWidth(int column)
  {
    LocationStep col = this.schema.columns[column];
    // A negative index means no width is known yet: every row is scanned and the longest String
    // value becomes the column's index, which is returned. A read failure ends the scan and keeps
    // the width reached so far.
    if (col.getIndex() < 0)
    {
      try {
        for (int i = 0; (this.schema.getCurrentTable().getItem(i) != SentinelValues.END) && (
          (i < getRowCount(false, 0))); i++)
        {
          Object temp = readFieldValue(col, i);
          if ((temp instanceof String)) {
            int width = ((String)temp).length();
            if (width > col.getIndex())
              col.setIndex(width);
          }
        }
      }
      catch (SQLException sqle)
      {
      }
    }

    return this.schema.columns[column].getIndex();
  }

  private Object readFieldValue(LocationStep expr, int rowId)
    throws SQLException
  {
    // rowId is 0-based here while readRowValues takes 1-based ids.
    Object[] row = readRowValues(rowId + 1);
    return evalColumnValue(row, expr);
  }

  /**
   * Returns the values of 1-based row rowId with the stored row's node in slot 0, or null; with a
   * filter it moves the shared scan state.
   */
  private Object[] readRowValues(long rowId)
    throws SQLException
  {
    // Without expansion, logical row id n is stored position n - 1, and a past-the-end position
    // or a deleted row (its slot cleared) returns null.
    if (this.schema.filter == null) {
      Object storedValue = this.schema.getCurrentTable().getLong(rowId - 1L);
      if (storedValue == SentinelValues.END || storedValue == null) return null;
      return XPathSupport.bindArguments(storedValue, this.schema);
    }

    long lastid = rowId;
    // Stored rows are expanded one by one from position until the buffer holds rowId paths or the
    // stored rows end; Long.MAX_VALUE reads them all.
    while (this.schema.buffer.size() < rowId) {
      this.schema.rowNumber = lastid;

      Object tempRow = this.schema.getCurrentTable().getItem(this.schema.position);

      if (tempRow == SentinelValues.END) {
        this.schema.values = null;
        break;
      }
      this.schema.values = XPathSupport.bindArguments(tempRow, this.schema);
      expandRows(this.schema.values);

      this.schema.position += 1;
    }

    // Past the last expanded row there is nothing to return.
    if (rowId > this.schema.buffer.size()) {
      return null;
    }
    // The path's last int is the 1-based stored row. Example: stored row 1 holding a three-element
    // array gives paths [0,1], [1,1] and [2,1]; row id 2 reads [1,1], so stored row 1 and element
    // 1.
    int[] sId = this.schema.buffer.get((int)rowId - 1);
    long newId = sId[(sId.length - 1)];
    // A deleted row (its stored row, or its element of an array holding the rows, cleared until
    // the table closes) returns null, as without expansion; but the scan that cleared a stored row
    // (a DELETE of one of its rows) reads its rows after that one from the values it kept, so the
    // DELETE counts them too.
    ObjectList rows = writtenRows();
    if (rows.getLong(rows != this.schema.getCurrentTable() ? sId[0] : newId - 1L) == null
        && (rows != this.schema.getCurrentTable() || this.schema.rowNumber != newId)) return null;
    // Consecutive rows from the same stored row reuse the bound values; only a change of stored
    // row binds again.
    if (this.schema.rowNumber != newId) {
      this.schema.rowNumber = newId;

      Object tempRow = this.schema.getCurrentTable().getLong(newId - 1L);
      if (tempRow == SentinelValues.END)
        this.schema.values = null;
      else {
        this.schema.values = XPathSupport.bindArguments(tempRow, this.schema);
      }
    }
    // fillRowValues writes into a copy, so the bound values stay as read for the next row of the
    // same stored row.
    Object[] result = ArrayUtils.copyOf(this.schema.values);

    fillRowValues(result, sId, this.schema.filter);
    return result;
  }

  /**
   * The stored row (1-based) a row id reads: itself, or with expanded arrays the stored row its
   * path ends with (as readRowValues reads it, which builds the path again if an INSERT cleared
   * them), or the element of an array holding the rows (writtenRows) its path starts with.
   */
  private long storedRowId(long rowId) throws SQLException {
    if (this.schema.filter == null) return rowId;
    // readRowValues fills the buffer up to rowId, so the path read below exists for a row id
    // within the rows.
    readRowValues(rowId);
    int[] sId = this.schema.buffer.get((int)rowId - 1);
    return writtenRows() != this.schema.getCurrentTable() ? sId[0] + 1 : sId[sId.length - 1];
  }

  /**
   * The rows writes change: the stored rows, or the array in which a document's top object holds
   * its rows ({"rows":[{...},{...}]}: one stored row, whose only member column is that expanded
   * array, its objects' members the other columns), whose elements are the rows a read shows.
   */
  private ObjectList writtenRows() {
    ObjectList rows = this.schema.getCurrentTable();
    LocationStep array = null;
    boolean members = false;
    // Only a single absolute top-level member column can be the array; a second such column or a
    // non-absolute one means the stored rows are written. members records whether any column sits
    // under a parent.
    for (int i = 0; i < this.schema.columns.length; i++) {
      LocationStep column = this.schema.columns[i];
      if (column.getTestKind() < 100001 && column.getParent() == null) {
        if (array != null || !column.isAbsolute()) return rows;
        array = column;
      }
      members |= column.getParent() != null;
    }
    // The array is evaluated only for exactly one stored row with child columns; a result that is
    // not a list keeps the stored rows.
    Object elements = array == null || !members || rows.size() != 1 ? null : XPathSupport.evaluateStep(rows.getLong(0L), array, this.schema.context);
    return elements instanceof ObjectList ? (ObjectList)elements : rows;
  }

  /** Deletes the row at pos (0-based) of rows, the stored rows or an array's (writtenRows). */
  private void deleteRow(ObjectList rows, long pos, boolean forward) throws SQLException {
    if (rows == this.schema.getCurrentTable()) this.schema.deleteRow(pos, forward);
    else XPathSupport.trimNodeSet(rows, pos, forward);
  }

  private void fillRowValues(Object[] entry, int[] indexes, PathTree node)
  {
    // Nodes with pathIndex < 0 leave their slot untouched. Array values are reduced to the element
    // at indexes[pathIndex] (an empty array to null); scalars keep their value.
    if (node.endPos >= 0) {
      // Example: indexes [1, 4] and a node with endPos 0 over a three-element array put element 1
      // into entry[startPos]; children are then filled in order after their parent.
      Object value = evalColumn(entry, node.step, this.schema.context);
      if ((value instanceof ObjectList)) {
        value = ((ObjectList)value).getItem(indexes[node.endPos]);
      }
      entry[node.startPos] = value == SentinelValues.END ? null : value;
    }
    if (node.children != null)
      for (int i = 0; i < node.children.length; i++)
        fillRowValues(entry, indexes, node.children[i]);
  }

  private Object evalColumnValue(Object[] row, LocationStep column)
  {
    // An expanded (array) column reads its slot: the element fillRowValues chose for this row.
    Object value = (row != null) && column.isAbsolute() ? row[column.getSlot()] : evalColumn(row, column, this.schema.context);
    // With the context's flagChar set, a list is unwrapped to its single value for member columns,
    // single-valued ones and untyped kind-100001 columns; other lists stay whole.
    if ((this.schema.context.flagChar) && ((value instanceof ObjectList)) && ((column.getTestKind() < 100001) || 
      (column.isSingleValued()) || (
      (column.getTestKind() == 100001) && 
      (!column.hasDeclaredType())))) {
      value = ((ObjectList)value).getValue();
    }
    return value;
  }

  private Object evalStoredValue(Object value, LocationStep column) {
    // The same unwrapping as evalColumnValue, but the path is evaluated on a given node instead of
    // a row; buildColumnDef uses it for each array element.
    Object result = XPathSupport.evaluateStep(value, column, this.schema.context);
    if ((this.schema.context.flagChar) && ((result instanceof ObjectList)) && ((column.getTestKind() < 100001) || 
      (column.isSingleValued()) || 
      ((column.getTestKind() == 100001) && 
      (!column.hasDeclaredType())))) {
      result = ((ObjectList)result).getValue();
    }
    return result;
  }

  private static Object evalColumn(Object[] row, LocationStep column, ParseOptions parser)
  {
    Object value;
    // A null row evaluates as null. A child column reads its parent's slot (a top-level member's,
    // bound by name, or an expanded array's) or evaluates the parent recursively; a top-level
    // column reads the whole record in row[0].
    if (row == null) {
      value = null;
    }
    else if (column.getParent() != null) {
      if (column.getParent().hasSlot() && (!column.getParent().hasParent() || column.getParent().isAbsolute())) {
        value = row[column.getParent().getSlot()];
      }
      else
        value = evalColumn(row, column.getParent(), parser);
    }
    else
    {
      value = row[0];
    }

    return XPathSupport.evaluateStep(value, column, parser);
  }

  // Infers the type of an untyped column by sampling stored values.
  private DocumentColumn buildColumnDef(int at, int sampleLimit) throws SQLException {
    LocationStep column = this.schema.columns[at];
    BooleanFlag foundValue = new BooleanFlag();
    // Only untyped columns whose hashSeed still equals -80298029 are sampled, and only with a
    // non-negative limit.
    if ((!column.hasDeclaredType()) && (column.hashSeed == -80298029) && (sampleLimit >= 0)) {
      if (sampleLimit == 0) sampleLimit = 2147483646;
      // dfLens holds [longest string length, most digits after a decimal point], filled by
      // collectType and collectNumericType.
      int[] dfLens = new int[2];

      Bitmap types = new Bitmap(6);

      // allowChar is true only when the record set kind's code is 2009; then strings are tested as
      // numbers and dates instead of adding type 12.
      boolean allowChar = ValueUtils.codeOf(this.schema.getRecordSet().getKind()) == 2009;
      BooleanFlag foundArray = new BooleanFlag();

      ByteCursor csType = new ByteCursor();
      csType.set(-1);
      Object temp;
      LocationStep arrayCol = column.getParent();
      // Rows are sampled from the first one while the limit, the stored rows and the row count all
      // allow.
      for (int i = 0; (i < sampleLimit) && (this.schema.getCurrentTable().getItem(i) != SentinelValues.END) && 
        (i < getRowCount(false, 0)); i++) {
        // For a column under an array parent, each element of the parent array is sampled, up to
        // sampleLimit per row. A non-array parent value (or a one-member object's, which unwraps to
        // its member, kind 35) falls back to reading the column itself.
        if (arrayCol == null) {
          temp = readFieldValue(column, i);
          inferType(foundArray, csType, foundValue, temp, types, dfLens, allowChar);
        }
        else
        {
          temp = readFieldValue(arrayCol, i);
          if ((temp instanceof ObjectList) && (((ObjectList)temp).getTypeCode() != 35)) {
            ObjectList tempSource = (ObjectList)temp;
            for (int j = 0; (j < sampleLimit) && ((temp = tempSource.getItem(j)) != SentinelValues.END); j++)
            {
              temp = evalStoredValue(temp, column);

              inferType(foundArray, csType, foundValue, temp, types, dfLens, allowChar);

              if (foundArray.get()) break;
              if (types.size() == 0) break;
            }
          }
          else {
            temp = readFieldValue(column, i);
            inferType(foundArray, csType, foundValue, temp, types, dfLens, allowChar);
          }
        }
        // An array value ends sampling; so does a value that empties the candidate set, which also
        // clears the recorded length.
        if (foundArray.get()) {
          break;
        }

        if (types.size() == 0) {
          dfLens[0] = 0;
          break;
        }

      }

      // One to six surviving candidates: pickBestType chooses and applyColumnType records type and
      // lengths. Otherwise a recorded length applies csType, the array's kind or -1 if none was
      // seen; otherwise only hashSeed takes csType.
      if ((types.size() > 0) && (types.size() < candidateTypes.length)) {
        int colType = pickBestType(types, true);
        applyColumnType(column, colType, dfLens == null ? null : dfLens);
      }
      else if (dfLens[0] > 0) {
        applyColumnType(column, csType.get(), dfLens);
      }
      else {
        column.hashSeed = csType.get();
      }
    }

    DocumentColumn result = new DocumentColumn(column, at, this.format);
    // A column still carrying -80298029 that met no non-null value other than an array is
    // described as type 12 with precision 20.
    if ((column.hashSeed == -80298029) && 
      (!foundValue.get())) {
      result.setSqlType(12);
      result.setPrecision(20);
    }

    return result;
  }

  private void inferType(BooleanFlag foundArray, ByteCursor csType, BooleanFlag foundValue, Object temp, Bitmap types, int[] dfLens, boolean allowChar)
  {
    // Nulls are skipped. An array clears all candidates and fixes csType to the array's kind. A
    // one-member object's value (its member, kind 35) adds no candidate, as an object's members do.
    if (temp == null)
      return;
    if ((temp instanceof ObjectList) && (((ObjectList)temp).getTypeCode() != 35)) {
      types.clear();
      csType.set(ValueUtils.codeOf(((ObjectList)temp).getTypeCode()));

      foundArray.set(true);
    }
    else
    {
      // foundValue tells buildColumnDef a non-null value other than an array was met; kind-35
      // values set it as well.
      foundValue.set(true);

      if (!(temp instanceof ObjectList))
        collectType(types, dfLens, temp, allowChar, this.schemaName, this.format);
    }
  }

  protected static void initColumnType(ColumnDefinition column, ObjectList2 types, String tfmt, ExportFormat format)
    throws SQLException
  {
    // The same inference as buildColumnDef, over a given list of values instead of stored rows,
    // and with allowChar false so a String adds type 12 and its length.
    LocationStep arrayCol = new LocationStep(column.getColumnName());

    int[] dfLens = new int[2];
    Bitmap candidates = new Bitmap(6);

    boolean allowChar = false;
    boolean hasValue = false;
    int csType = 12;

    // Nulls add nothing; the first array fixes csType to its kind and ends the scan with no
    // candidates, and an empty candidate set after any element ends it too.
    for (int i = 0; i < types.size(); i++) {
      Object temp = types.get(i);
      if (temp != null) {
        if ((temp instanceof ObjectList)) {
          candidates.clear();
          csType = ValueUtils.codeOf(((ObjectList)temp).getTypeCode());

          break;
        }

        hasValue = true;

        collectType(candidates, dfLens, temp, allowChar, tfmt, format);
      }
      if (candidates.size() == 0) {
        break;
      }
    }

    if ((candidates.size() > 0) && (candidates.size() < candidateTypes.length)) {
      int colType = pickBestType(candidates, true);
      applyColumnType(arrayCol, colType, dfLens == null ? null : dfLens);
    }
    else if (dfLens[0] > 0) {
      applyColumnType(arrayCol, csType, dfLens);
    }
    else {
      arrayCol.hashSeed = csType;
    }

    // The inferred type lives on a throwaway step and descriptor; its type, precision, scale and
    // flags are copied onto column, with 12 and 20 when no value was seen and the step still
    // carries -80298029.
    DocumentColumn newCol = new DocumentColumn(arrayCol, column.getIndex(), format);
    if ((arrayCol.hashSeed == -80298029) && 
      (!hasValue)) {
      newCol.setSqlType(12);
      newCol.setPrecision(20);
    }

    column.setSqlType(newCol.getSqlType());
    column.setPrecision(newCol.getPrecision());
    column.setScale(newCol.getScale());
    column.setFlags(newCol.getFlags());
  }

  protected static void mergeColumnType(ColumnDefinition column, ObjectList2 types, boolean forceChange)
    throws SQLException
  {
    // Each listed type is merged into column in order; forceChange adopts the first one wholesale,
    // and the walk stops as soon as column is definite.
    boolean changed = forceChange;
    for (int i = 0; i < types.size(); i++) {
      Column2 arrayCol = (Column2)types.get(i);
      if (!changed) {
        // A definite listed type is adopted outright, whatever column holds.
        if (arrayCol.isDefinite()) {
          changed = true;
        }
        else if ((!ExprFactory.isCharType(column.getSqlType())) && 
          (!ExprFactory.isCharType(arrayCol.getSqlType())))
        {
          // Both non-character: types 2 and 3 adopt a wider precision of the same type; any other
          // mismatch makes column type 12 sized by the listed display size, without adopting.
          // Example: column 4 and listed -5 give type 12 with -5's display size.
          switch (arrayCol.getSqlType()) {
          case 2:
          case 3:
            if (column.getSqlType() == arrayCol.getSqlType()) {
              changed = column.getPrecision() < arrayCol.getPrecision();
            }
            else {
              column.setSqlType(12);
              column.setPrecision(arrayCol.getDisplaySize());
            }
            break;
          case 4:
          case 5:
          case 6:
          case 7:
          default:
            if (column.getSqlType() != arrayCol.getSqlType()) {
              column.setSqlType(12);
              column.setPrecision(arrayCol.getDisplaySize());
            }
          }

        }
        else if (column.getSqlType() == arrayCol.getSqlType()) {
          // At least one side is character here: the same type adopts a wider listed precision, a
          // character listed type of another kind is adopted, and a non-character one only widens
          // column to its display size.
          changed = arrayCol.getPrecision() > column.getPrecision();
        }
        else if (ExprFactory.isCharType(arrayCol.getSqlType())) {
          changed = true;
        } else {
          if (arrayCol.getDisplaySize() > column.getPrecision()) {
            column.setPrecision(arrayCol.getDisplaySize());
          }
        }
      }
      // Adopting copies type, precision, scale and flags and resets changed for the next entry.
      if (changed) {
        column.setSqlType(arrayCol.getSqlType());
        column.setPrecision(arrayCol.getPrecision());
        column.setScale(arrayCol.getScale());
        column.setFlags(arrayCol.getFlags());
        changed = false;
      }

      if (column.isDefinite()) break;
    }
  }
  /**
   * initColumnType for a ColumnMeta (ColumnDefinition's other name) and any value list:
   * TableStore.populate(column, values, charset, options) in KeyedPivot. The inferred type is
   * copied back onto column.
   */
  protected static void initColumnType(ColumnMeta column, com.dorlafen.global.AbstractValueList types, String tfmt, ExportFormat format)
    throws SQLException
  {
    ColumnDefinition def = new ColumnDefinition();
    def.copyFrom(column);
    ObjectList2 list = new ObjectList2(types.size());
    for (int i = 0; i < types.size(); i++) {
      list.add(types.get(i));
    }
    initColumnType(def, list, tfmt, format);
    column.copyFrom(def);
  }

  /**
   * mergeColumnType for a ColumnMeta over a list of column metas: TableStore.populate(column,
   * columns, forceChange) in KeyedPivot. The merged type is copied back onto column.
   */
  protected static void mergeColumnType(ColumnMeta column, com.dorlafen.global.AbstractValueList types, boolean forceChange)
    throws SQLException
  {
    ColumnDefinition def = new ColumnDefinition();
    def.copyFrom(column);
    ObjectList2 list = new ObjectList2(types.size());
    for (int i = 0; i < types.size(); i++) {
      // Each entry is copied into a new Column2, the type mergeColumnType reads from the list.
      Column2 col = new Column2();
      col.copyFrom((Column) types.get(i));
      list.add(col);
    }
    mergeColumnType(def, list, forceChange);
    column.copyFrom(def);
  }

  public static int pickBestType(Bitmap aBitmap, boolean canUseChar) {
    // One candidate wins outright; otherwise the first present in the order 12 (when allowed), -5,
    // 4, 8, 2, 93, 91, 92, -7 wins, and -1 when none is. Example: {4, 8} gives 4 and {91, 93}
    // gives 93.
    if (aBitmap.size() == 1) return aBitmap.get(0);
    if ((canUseChar) && (aBitmap.contains(12))) return 12;

    if (aBitmap.contains(-5)) return -5;

    if (aBitmap.contains(4)) return 4;

    if (aBitmap.contains(8)) return 8;

    if (aBitmap.contains(2)) return 2;

    if (aBitmap.contains(93)) return 93;

    if (aBitmap.contains(91)) return 91;

    if (aBitmap.contains(92)) return 92;

    if (aBitmap.contains(-7)) return -7;

    return -1;
  }

  public static void collectType(Bitmap aBitmap, int[] dfLens, Object temp, boolean canUseChar, String tfmt, ExportFormat format) {
    // Each Java value adds its matching code once; a java.sql.Timestamp is not a java.sql.Date, so
    // it reaches its own branch. Values of unlisted classes add nothing.
    if ((temp instanceof Integer)) {
      int index = aBitmap.indexOf(4);
      if (index < 0)
        aBitmap.add(4);
    }
    else if ((temp instanceof Long)) {
      int index = aBitmap.indexOf(-5);
      if (index < 0)
        aBitmap.add(-5);
    }
    else if ((temp instanceof Boolean)) {
      int index = aBitmap.indexOf(-7);
      if (index < 0)
        aBitmap.add(-7);
    }
    else if ((temp instanceof Double)) {
      int index = aBitmap.indexOf(8);
      if (index < 0)
        aBitmap.add(8);
    }
    else if ((temp instanceof Date)) {
      int index = aBitmap.indexOf(91);
      if (index < 0) {
        aBitmap.add(91);
      }
    }
    else if ((temp instanceof Time)) {
      int index = aBitmap.indexOf(92);
      if (index < 0) {
        aBitmap.add(92);
      }
    }
    else if ((temp instanceof Timestamp)) {
      int index = aBitmap.indexOf(93);
      if (index < 0) {
        aBitmap.add(93);
      }
    }
    else if ((temp instanceof String)) {
      // With canUseChar a String narrows the candidates by what it parses as; otherwise it adds 12
      // and raises dfLens[0] to its length.
      if (canUseChar)
        collectNumericType(aBitmap, dfLens, ((String)temp).length(), (String)temp, tfmt, format);
      else {
        int index = aBitmap.indexOf(12);
        if (index < 0) {
          aBitmap.add(12);
        }
        if (dfLens[0] < ((String)temp).length())
          dfLens[0] = ((String)temp).length();
      }
    }
    else if ((temp instanceof ObjectList)) {
      // An ObjectList replaces every candidate with its kind's code.
      aBitmap.clear();
      aBitmap.add(ValueUtils.codeOf(((ObjectList)temp).getTypeCode()));
    }
  }

  public static void collectNumericType(Bitmap aBitmap, int[] dfLens, int length, String aString, String tfmt, ExportFormat format) {
    // dfLens[0] keeps the longest string seen, whatever its type.
    if (dfLens[0] < length) {
      dfLens[0] = length;
    }
    filterTypes(aBitmap, aString, tfmt, format);
    // While 8 or 2 remains, dfLens[1] tracks the most digits after a point. Example: "12.345" has
    // its last '.' at 2, giving 3 digits; a later "12345" with dfLens [6, 3] has no point, so
    // dfLens[0] grows to 3 + 5 = 8 to fit its digits plus the fraction.
    if ((aString != null) && (
      (aBitmap.indexOf(8) >= 0) || 
      (aBitmap.indexOf(2) >= 0)))
    {
      if (dfLens[1] < aString.length()) {
        int dotIndex;
        // A '.' exactly at position dfLens[1] is taken as the point without searching the string.
        if (aString.charAt(dfLens[1]) == '.')
          dotIndex = dfLens[1];
        else {
          dotIndex = aString.lastIndexOf('.');
        }

        if (dotIndex > 0) {
          if (aString.length() - dotIndex - 1 > dfLens[1])
            dfLens[1] = (aString.length() - dotIndex - 1);
        }
        else if ((dfLens[1] > 0) && (dfLens[1] + aString.length() > dfLens[0])) {
          dfLens[0] = (dfLens[1] + aString.length());
        }
      }
    }
  }

  public static void filterTypes(Bitmap aBitmap, String aString, String tfmt, ExportFormat format) {
    // Null or blank strings leave every candidate; otherwise each candidate the string can't be is
    // removed, walking backwards so removeAt leaves unvisited positions in place.
    if (aString == null) {
      return;
    }
    String trimmed = aString.trim();
    if (trimmed.length() == 0) {
      return;
    }
    for (int i = aBitmap.size() - 1; i >= 0; i--)
      try {
        // Codes with no case here, such as 8 and 12, stay in the set for any string.
        switch (aBitmap.get(i)) {
        case -5:
          // Integer codes -5 and 4 reject a point, an exponent or a non-integer under the format's
          // number format; the parse then confirms it, a thrown SQLException removing the
          // candidate in the outer catch.
          if ((trimmed.indexOf(".") >= 0) || (trimmed.indexOf("e") >= 0) || (trimmed.indexOf("E") >= 0) || (!CatalogUtils.isInteger(trimmed, format.numberFormat)))
          {
            aBitmap.removeAt(i);
          }
          else
            CatalogUtils.parseLong(trimmed, tfmt);
          break;
        case 4:
          if ((trimmed.indexOf(".") >= 0) || (trimmed.indexOf("e") >= 0) || (trimmed.indexOf("E") >= 0) || (!CatalogUtils.isInteger(trimmed, format.numberFormat)))
          {
            aBitmap.removeAt(i);
          }
          else
            CatalogUtils.parseInt(trimmed, tfmt);
          break;
        case 2:
          if (!CatalogUtils.isNumeric(trimmed, format.numberFormat))
            aBitmap.removeAt(i);
          else
            CatalogUtils.parseDecimal(trimmed, tfmt, format.numberFormat);
          break;
        case -7:
          // A boolean candidate survives only if parseBoolean does not throw.
          CatalogUtils.parseBoolean(trimmed, tfmt);

          break;
        case 91:
          // Date, time and timestamp first try DateUtil.parse: a non-null result keeps the
          // candidate only when it is the matching java.sql class, while a null result or a parse
          // error falls back to the format's patterns.
          try {
            java.util.Date date = DateUtil.parse(trimmed);
            if (date != null) {
              if (!(date instanceof Date)) {
                aBitmap.removeAt(i);
              }
              break;
            }
          }
          catch (SQLException sqle)
          {
          }

          FormatPattern[] oPatterns = format.getDatePatterns();
          // Without a first date pattern, text with ':' or a space is no date; otherwise one of
          // the patterns must parse it.
          if ((oPatterns[0] == null) && ((trimmed.indexOf(":") >= 0) || 
            (trimmed.indexOf(" ") >= 0)))
          {
            aBitmap.removeAt(i);
          }
          else if (DateUtil.parseWithPatterns(91, trimmed, oPatterns) == null) {
            aBitmap.removeAt(i);
          }

          break;

        case 92:
          try {
            java.util.Date date = DateUtil.parse(trimmed);
            if (date != null) {
              if (!(date instanceof Time)) {
                aBitmap.removeAt(i);
              }
              break;
            }
          }
          catch (SQLException sqle)
          {
          }
          FormatPattern[] tPatterns = format.getTimePatterns();
          // Without a first time pattern, a '-', '/' or space rules out a time.
          if ((tPatterns[0] == null) && ((trimmed.indexOf("-") >= 0) || 
            (trimmed.indexOf("/") >= 0) || 
            (trimmed.indexOf(" ") >= 0)))
          {
            aBitmap.removeAt(i);
          }
          else if (DateUtil.parseWithPatterns(92, trimmed, tPatterns) == null) {
            aBitmap.removeAt(i);
          }

          break;

        case 93:
          try {
            java.util.Date date = DateUtil.parse(trimmed);
            if (date != null) {
              if (!(date instanceof Timestamp)) {
                aBitmap.removeAt(i);
              }
              break;
            }

          }
          catch (SQLException sqle)
          {
          }

          FormatPattern[] sPatterns = format.getTimestampPatterns();
          // Without a first timestamp pattern, a timestamp needs both a ':' and a space.
          if ((sPatterns[0] == null) && ((trimmed.indexOf(":") < 0) || 
            (trimmed.indexOf(" ") < 0)))
          {
            aBitmap.removeAt(i);
          }
          else if (DateUtil.parseWithPatterns(93, trimmed, sPatterns) == null) {
            aBitmap.removeAt(i);
          }
        }

      }
      catch (SQLException sqle)
      {
        aBitmap.removeAt(i);
      }
  }

  protected static final void applyColumnType(LocationStep column, int csType, int[] dfLens)
  {
    switch (csType)
    {
      // For type 2 with fraction digits and a length above scale + 1, cost takes the scale: dfLens
      // [8, 3] sets cost 3.
      case 2:
        if (dfLens != null)
          if ((dfLens[1] > 0) && (dfLens[0] > dfLens[1] + 1)) {
            column.cost = dfLens[1];
          }
    }

    // hashSeed takes the type for every code, and index takes the length that getColumnWidth later
    // returns.
    column.hashSeed = csType;
    if (dfLens != null)
      column.setIndex(dfLens[0]);
  }

  public static void updateIndexes(ObjectList datum, long at, ResultTable schema, Column2[] columns, Object[] values)
    throws SQLException
  {
    // Writes values into the node at 0-based position at; a list with a null value, or an entry
    // that is not an XmlNode, is left unchanged.
    if (datum.getValue() == null)
      return;
    Object temp = datum.getLong(at);
    if ((temp instanceof XmlNode)) {
      updateIndexEntries((XmlNode)temp, schema, columns, values);
    }
  }

  private static void updateIndexEntries(XmlNode rsv, ResultTable schema, Column2[] columns, Object[] values) throws SQLException
  {
    // Values are stored only into a node that reports itself writable for the table; each goes to
    // the schema path at its column's index.
    if (rsv.isWritable(schema.tableName, schema.context)) { for (int i = 0; i < 
        columns.length; i++) {
        Column column = columns[i];
        if ((column instanceof ColumnRef)) {
          column = ((ColumnRef)column).getTarget();
        }
        XPathSupport.storeAtPath(rsv, schema.columns[column.getIndex()], values[i], schema.context, 0); }
    }
  }

  protected abstract DocumentTable createTable(ResultTable schema, Session conn)
    throws SQLException;

  /**
   * Called once per stored row from readRowValues while position still points at it, so position +
   * 1 is the 1-based stored row tagged onto each path.
   */
  private void expandRows(Object[] values)
  {
    // A root without endPos only groups paths, so its children are expanded; otherwise the root
    // itself is the single path.
    int count = this.schema.position + 1;
    PathTree node = this.schema.filter;
    if (node.endPos < 0) {
      expandCombinations(this.schema.position + 1, values, node.indexSet, this.schema.buffer, node.children, this.schema, 0);
    }
    else {
      expandCombinations(this.schema.position + 1, values, node.indexSet, this.schema.buffer, 
        new PathTree[] { node }, this.schema, 0);
    }
  }

  // Enumerates every combination of nested array positions and records the index paths.
  private static void expandCombinations(int currRow, Object[] flagRow, com.dorlafen.global.IntList flagCols, IntRowList pathsBuilder, PathTree[] paths, ResultTable fInfo, int atLevel)
  {
    // indexes start at -1 and limits hold each path's array size; a missing or empty array gets
    // limit 1, so the stored row still yields one combination.
    int[] indexes = new int[paths.length];
    int[] limits = new int[paths.length];
    for (int i = 0; i < paths.length; i++) {
      indexes[i] = -1;
      flagRow[paths[i].startPos] = 
        evalColumn(flagRow, paths[i].step, fInfo.context);

      if ((flagRow[paths[i].startPos] instanceof ObjectList)) {
        limits[i] = ((ObjectList)flagRow[paths[i].startPos]).size();
      }
      if (limits[i] == 0) {
        limits[i] = 1;
      }
    }
    Object[] ipaths = null;
    int level = 0;
    int count = 0;
    // Works like an odometer: each step advances indexes[level], descends on success and backs up
    // on overflow, recording a combination whenever every level holds an index. Example: arrays of
    // 2 and 3 give 6 combinations, the last index turning fastest.
    while (true) {
      if (level >= limits.length) {
        int row = pathsBuilder.size();
        for (int i = 0; i < indexes.length; i++) {
          // Only the outermost call tags the last column with currRow. Each finished path
          // therefore ends with the 1-based stored row number that readRowValues reads back as
          // sId[length - 1]. Elsewhere -1 is passed, which fails appendPath's storedRow > 0 test
          // and adds nothing.
          appendPath(row, pathsBuilder, indexes[i], paths[i].ranges, (atLevel == 0) && (i == indexes.length - 1) ? currRow : -1);
        }

        level--;
      }

      indexes[level] += 1;
      if (indexes[level] != limits[level]) {
        // A path with children evaluates its current element into ipaths and recurses, collecting
        // the children's paths in its ranges for appendPath to cross with this index.
        if (paths[level].children != null) {
          if (ipaths == null) {
            ipaths = new Object[flagRow.length];
          }
          Object flagCol = evalColumn(flagRow, paths[level].step, fInfo.context);
          if ((flagCol instanceof ObjectList)) {
            flagCol = ((ObjectList)flagCol).getItem(indexes[level]);
          }
          ipaths[paths[level].startPos] = flagCol;
          paths[level].ranges.clear();

          expandCombinations(currRow, ipaths, paths[level].indexSet, paths[level].ranges, paths[level].children, fInfo, atLevel + 1);
        }

        level++;
      }
      else
      {
        // Overflow at level 0 means every combination of this stored row was recorded.
        if (level == 0) {
          return;
        }
        // A level's ranges are cleared when it resets, so sub-paths collected for one element are
        // not reused for the next.
        if (paths[level].children != null)
          paths[level].ranges.clear();
        indexes[level] = -1;

        level--;
      }
      count++;
    }
  }
  /**
   * If the builder holds exactly rowIndex entries, this is the first column of a new combination
   * and fresh paths are started. Otherwise every path added since rowIndex is extended by this
   * column's index, crossed with each sub-path, and the originals are then removed. Example:
   * rowIndex 5, entries [1] and [2], columnIndex 0, no sub-paths, storedRow 9. This appends [1,0,9]
   * and [2,0,9], then removes the two originals.
   */
  private static void appendPath(int rowIndex, IntRowList pathsBuilder, int columnIndex, IntRowList subPaths, int storedRow) {
    if (pathsBuilder.size() == rowIndex) {
      // Example: columnIndex 2 and storedRow 4 with no sub-paths start [2, 4]; with sub-paths [0]
      // and [1] they start [2, 0, 4] and [2, 1, 4].
      if (subPaths == null) {
        int[] path = { columnIndex };
        if (storedRow > 0) {
          path = new int[2];
          path[0] = columnIndex;
          path[(path.length - 1)] = storedRow;
        }
        pathsBuilder.add(path);
      } else {
        for (int i = 0; i < subPaths.size(); i++) {
          int[] oldPaths = subPaths.get(i);
          int[] newPaths = new int[1 + (storedRow > 0 ? 1 : 0) + 
            oldPaths.length];
          newPaths[0] = columnIndex;
          System.arraycopy(oldPaths, 0, newPaths, 1, oldPaths.length);
          if (storedRow > 0) {
            newPaths[(newPaths.length - 1)] = storedRow;
          }
          pathsBuilder.add(newPaths);
        }
      }
    } else {
      int end = pathsBuilder.size();

      // Extended copies are appended after end and the originals removed by removeRange, so the
      // entries from rowIndex on are exactly this combination's paths.
      for (int j = rowIndex; j < end; j++) {
        int[] oldIndexes = pathsBuilder.get(j);
        if (subPaths == null) {
          int[] newIndexes = new int[oldIndexes.length + 1 + (
            storedRow > 0 ? 1 : 0)];
          System.arraycopy(oldIndexes, 0, newIndexes, 0, oldIndexes.length);

          newIndexes[oldIndexes.length] = columnIndex;
          if (storedRow > 0) {
            newIndexes[(newIndexes.length - 1)] = storedRow;
          }
          pathsBuilder.add(newIndexes);
        } else {
          for (int k = 0; k < subPaths.size(); k++) {
            int[] subPath = subPaths.get(k);
            int[] newIndexes = new int[oldIndexes.length + 1 + (
              storedRow > 0 ? 1 : 0) + 
              subPath.length];
            System.arraycopy(oldIndexes, 0, newIndexes, 0, 
              oldIndexes.length);
            newIndexes[oldIndexes.length] = columnIndex;
            System.arraycopy(subPath, 0, newIndexes, oldIndexes.length + 1, 
              subPath.length);
            if (storedRow > 0) {
              newIndexes[(newIndexes.length - 1)] = storedRow;
            }
            pathsBuilder.add(newIndexes);
          }
        }
      }
      pathsBuilder.removeRange(rowIndex, end);
    }
  }
}
