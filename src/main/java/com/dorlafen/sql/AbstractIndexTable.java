package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;

/**
 * A table kept in one data file with optional index files beside it (DBF, text tables): the file
 * state over TableOperation. It holds the data file, the file lock mode the table's streams are
 * opened with, the table's charset and its open index files. The record hooks of TableOperation
 * and AbstractTable are passed on to the names the file tables give them.
 */
public abstract class AbstractIndexTable extends TableOperation {
    /** The data file of the table. */
    protected final FileNode table;
    /** The data file under the text tables' name (the same file as table). */
    protected final FileNode baseFile;
    /** The table's open index files, null while none are open. */
    protected IndexFileSet indexSet;
    /** The charset of the table's text: the file's code page, else the session's charset. */
    protected String codePageName;
    /** The lock mode the table's files are opened with (FileOpener). */
    private final int lockType;

    /**
     * The four ints go to TableOperation in its order, as the pool factories give them (DbfTableFactory,
     * JsonTableFactory): openFlag the uses the opener takes (the pool's priority), lockType the pool
     * mask, which is also the lock mode of the table's files, then the lock wait and release delay.
     * The table's name is its file's base name.
     */
    protected AbstractIndexTable(String cacheKey, FileNode table, int openFlag, int lockType, int poolFlags, int cachePageCount)
            throws SQLException {
        super(cacheKey, table.getBaseName(), openFlag, lockType, poolFlags, cachePageCount);
        this.table = table;
        this.baseFile = table;
        this.lockType = lockType;
    }

    /** The lock mode the table's files are opened with. */
    protected int getLockType() {
        return lockType;
    }

    /** The data file of the table. */
    public FileNode getFile() {
        return table;
    }

    /** AbstractTable's data file: the table's file. */
    public DatabaseFile getDataFile() {
        return table;
    }

    /**
     * AbstractTable's page-context hook, read only by the page classes of Access tables: a file
     * table reads its records through its own stream, so it has none.
     */
    protected PageContext openPageContext() throws SQLException {
        return null;
    }

    /** AbstractTable's column catalog under the file tables' name (their load sets its columns). */
    protected ColumnCatalog getMetaData() throws SQLException {
        return getCatalog();
    }

    /** The table's charset (index keys are encoded in it). */
    public String getCharset() {
        return codePageName;
    }

    /** The index format of indexFile (IndexFileSet opens each file by it). */
    protected abstract int getIndexType(FileNode indexFile, Session session);

    /** Opens the index tags of the stream streams[streamIndex] in the given format. */
    protected abstract DbfFile[] openIndexes(int type, AbstractLobStream[] streams, int streamIndex, Session session) throws SQLException;

    /** Whether loadTable has read the table's file (initialize). */
    private boolean loaded;

    /**
     * PooledConnection's open hook: reads the table's file. The pool hands the one instance of a
     * file to every statement (AbstractTable.attachIndex opens it each time), so a table read
     * already keeps its files and only moves up to a writing mode (open,
     * then upgradeAccessMode): read again in a reading mode, the handles of a writer (a pending
     * rollback, an updatable result) would turn read-only.
     */
    protected void initialize(int mode, Session session) throws SQLException {
        if (loaded && !isClosed()) {
            if (com.dorlafen.transfer.AccessMode.isWritable(mode))
                upgradeAccessMode(mode);
            return;
        }
        loadTable(mode, session);
        loaded = true;
    }

    /** Moves the table's files to mode (DbfTable and TextTable2 reopen them read-write). */
    public abstract void upgradeAccessMode(int mode) throws SQLException;

    /** Opens the table's data file in mode (and everything it needs: memo, header, columns). */
    protected abstract void loadTable(int mode, Session session) throws SQLException;

    /** Opens the table (PooledConnection.open: loadTable, then ready). */
    protected void load(int mode, Session session) throws SQLException {
        open(mode, session);
    }

    /* The row hooks of TableOperation and AbstractTable under the file tables' names. */

    protected long resolveRowId(long rowId) throws SQLException {
        return toPhysicalRecord(rowId);
    }

    protected abstract long toPhysicalRecord(long recordNo) throws SQLException;

    protected long mapRowId(AbstractCursor cursor, long baseRowId, long rowId) throws SQLException {
        return offsetRecord(cursor, baseRowId, rowId);
    }

    protected abstract long offsetRecord(AbstractCursor context, long recordNo, long delta) throws SQLException;

    protected LobResource findRowsById(Object owner, long rowId, boolean exclusive, int timeout) throws SQLException {
        return lockFile(owner, rowId, exclusive, timeout);
    }

    protected abstract LobResource lockFile(Object initiator, long pos, boolean isExclusive, int timeout) throws SQLException;

    protected void collectRows(AbstractCursor cursor, long rowId, StateBuffer result, int maxRows, Session connection)
            throws SQLException {
        readRecords(cursor, rowId, (FetchBuffer) result, maxRows, connection);
    }

    protected abstract void readRecords(AbstractCursor context, long recordNo, FetchBuffer readBuffer, int recordCount, Session session)
            throws SQLException;

    protected long insertRow(CachedTable table, long rowId, Object att, Object[] values, Object[] oldValues, int[] columnIndexes,
            boolean isCheckOnly, Session connection, String indexName) throws SQLException {
        return updateRecord(table, rowId, att, values, oldValues, columnIndexes, isCheckOnly, connection, indexName);
    }

    protected abstract long updateRecord(CachedTable context, long recordNo, Object targetColumns, Object[] values, Object[] sources,
            int[] updates, boolean recallFirst, Session session, String encoding) throws SQLException;

    protected boolean deleteRow(CachedTable table, long rowId, boolean isCheckOnly, Session connection, String indexName)
            throws SQLException {
        return deleteRecord(table, rowId, isCheckOnly, connection, indexName);
    }

    protected abstract boolean deleteRecord(CachedTable context, long recordNo, boolean delete, Session session, String encoding)
            throws SQLException;

    protected long executeUpdate(CachedTable table, long rowId, Column2[] cols, Object[] values, ResultSetHolder assignments,
            Session connection, String indexName) throws SQLException {
        return insertRecord(table, rowId, cols, values, assignments, connection, indexName);
    }

    /**
     * The insert as 003 CachedTable calls it (the columns of its CursorBase): straight to
     * insertRecord, as the file tables' fields are Column (DbfField), not the Column2 that
     * TableOperation's overload copies them into.
     */
    protected long executeUpdate(CachedTable table, long rowId, Column[] cols, Object[] values, ResultSetHolder assignments,
            Session connection, String indexName) throws SQLException {
        return insertRecord(table, rowId, cols, values, assignments, connection, indexName);
    }

    protected abstract long insertRecord(CachedTable context, long recordNo, Column[] columns, Object[] values, ResultSetHolder keyHolder,
            Session session, String encoding) throws SQLException;

    protected Object readRawValue(Object recordId, Column column, int flags, String format) throws SQLException {
        return readValue(recordId, column, flags, format);
    }

    protected abstract Object readValue(Object row, Column column, int flags, String encoding) throws SQLException;

    public long countRows(boolean exact, int mode) throws SQLException {
        return getRecordCount(exact, mode);
    }

    public abstract long getRecordCount(boolean refresh, int timeout) throws SQLException;

    public void updateRecord(LogEntry e) throws SQLException {
        commit(e);
    }

    public abstract void commit(LogEntry row) throws SQLException;

    public void markDeleted(LogEntry e, boolean link) throws SQLException {
        rollback(e, link);
    }

    public abstract void rollback(LogEntry row, boolean applied) throws SQLException;

    protected int executeUpdate(int sqlType, String sql, Object[] params) throws SQLException {
        return getFunctionType(sqlType, sql, params);
    }

    /** How a function of the statement is answered on this table (an index it can use, ...). */
    protected abstract int getFunctionType(int semanticsMode, String functionName, Object[] args) throws SQLException;

    /** AbstractTable's executeStatement under the file tables' name. */
    protected int resolveFunction(int sqlType, String sql, Object[] params, int interval) throws SQLException {
        return executeStatement(sqlType, sql, params, interval);
    }

    /* AbstractTable and TableOperation members under the file tables' names. */

    /**
     * The table's executor (AbstractTable.getParent: the temporary indexes over the table), told of
     * every written change, or null: DbfTable's commit calls onInsert/onUpdate/onDelete where
     * ConstrainedTable's calls getParent().onRowInserted/onRowUpdated/onRowDeleted.
     */
    protected final StatementExecutor getListener() {
        return getParent();
    }

    /** getListener under the text tables' name (add/remove/replace/clear/select there). */
    protected final StatementExecutor getRecordCache() {
        return getParent();
    }

    protected final void cacheRecord(long recordNo, Object row) {
        cacheRow(recordNo, row);
    }

    /** The name index: each open index tag and its key text under one position. */
    protected NameIndexMap getNameIndex() {
        return getColumns();
    }

    protected void setNameIndex(NameIndexMap nameIndex) {
        setColumns(nameIndex);
    }

    protected NameIndexMap getIndexMap() {
        return getColumns();
    }

    protected void setIndexMap(NameIndexMap nameIndex) {
        setColumns(nameIndex);
    }

    /*
     * Not final: TextTable2 declares lockRecord(Object, long, boolean, int) for the FILE lock of a
     * record (DbfTable's lockFile) and takes row locks as acquireLock; nothing in the base calls it.
     */
    /**
     * DbfTable's name of AbstractTable.writeField(row, level, session): after a row's values are
     * set, the journal's fields of the row are written (nothing without a journal).
     */
    protected void applyDefaults(BinaryValue row, int isolationLevel, Session session) throws SQLException {
        writeField(row, isolationLevel, session);
    }

    /** The charset the table's index files and index list are written in: the table's. */
    protected String getIndexOptions() {
        return getCharset();
    }

    /**
     * AbstractTable's hook when a cursor attaches to the table (attachIndex): the file tables open
     * their index files and name index then, under their name for it (DocumentTable does the same
     * in beforeAlter).
     */
    protected void beforeAlter(boolean open, boolean refresh, int mode, Session session) throws SQLException {
        ensureIndexes(open, refresh, mode, session);
    }

    protected abstract void ensureIndexes(boolean open, boolean refresh, int mode, Session session) throws SQLException;

    /**
     * A table opened for reading is first written: the journal's file (the NoSQL side file) moves
     * to the new access mode with the data and memo files.
     */
    protected void upgradeAccess(int mode) throws SQLException {
        if (journal != null) {
            journal.upgrade(mode);
        }
    }

    /** DbfTable's names of prepareWrite (before a change is written) and registerOpen (after it). */
    protected void beginWrite(AbstractCursor cursor) throws SQLException {
        prepareWrite(cursor);
    }

    protected void endWrite(AbstractCursor cursor) {
        registerOpen(cursor);
    }

    protected LobResource lockRecord(Object owner, long recordNo, boolean timeWait, int timeout) throws SQLException {
        return lockRowById(owner, recordNo, timeWait, timeout);
    }

    protected final LobResource acquireLock(Object owner, long recordNo, boolean timeWait, int timeout) throws SQLException {
        return lockRowById(owner, recordNo, timeWait, timeout);
    }

    protected void unlockRecord(long recordNo, LobResource lock) throws SQLException {
        unlockRow(recordNo, lock);
    }

    protected void releaseLock(long recordNo, LobResource lock) throws SQLException {
        unlockRow(recordNo, lock);
    }

    /** Columns of a fetch buffer that holds whole records. */
    protected int getPageSize() throws SQLException {
        return getColumnCount();
    }

    /** Sets flag bits of the table (64: the table has index files). */
    protected void addFlags(int flags) {
        setFlags(getFlags() | flags);
    }

    /* The record buffers. */

    /** An empty record buffer of the table's record length. */
    protected BinaryValue newRow() {
        return new BinaryValue(getRecordLength());
    }

    /**
     * A record holding a copy of the bytes given: the tables wrap their blank record (DbfTable's
     * recordBuffer, TextTable2's rowBuffer) for each new row and for their deleted-record template,
     * which must not change the blank record.
     */
    protected BinaryValue wrapRow(byte[] bytes) {
        return new BinaryValue(com.dorlafen.global.ArrayUtils.copyOf(bytes));
    }

    protected BinaryValue newRecord() {
        return newRow();
    }

    protected BinaryValue wrapRecord(byte[] bytes) {
        return wrapRow(bytes);
    }

    /**
     * Writes values[i] into row as columns[i]: a column kept outside the record (Column.isMemo)
     * through writeMemoField, the others in the record through writeField.
     */
    protected void setValues(BinaryValue row, Column[] columns, Object[] values, int timeout, String encoding) throws SQLException {
        for (int i = 0; i < columns.length; i++) {
            // an INSERT's or UPDATE's column may be a cursor's accessor (ColumnRef) of the field
            Column field = columns[i].getTarget();
            if (field.isMemo()) {
                writeMemoField(row, field, values[i], timeout, encoding);
            } else {
                writeField(row, field, values[i], encoding);
            }
        }
    }

    protected abstract void writeMemoField(BinaryValue row, Column field, Object value, int timeout, String encoding) throws SQLException;

    protected abstract void writeField(BinaryValue row, Column field, Object value, String encoding) throws SQLException;

    /* The caches of results over the table. */

    /** Drops the cached results (the index files were rebuilt). */
    protected void clearCache() {
        if (resultCache != null) {
            resultCache.clear();
        }
    }

    /** All records changed at once (ZAP): cached results go and the open cursors are told. */
    protected void invalidateCache() throws SQLException {
        releaseCursor(null);
    }

    /** The table is closed: its result cache is let go. */
    protected void releaseCache() {
        resultCache = null;
    }

    /** Closes what the base holds for the table's indexes: the temporary indexes and the name index. */
    protected void closeIndexes() {
        releaseResources();
    }

    protected void releaseIndexes() {
        closeIndexes();
    }

    /** The table column of that name (null when there is none). */
    protected Column findColumn(String name) throws SQLException {
        return getColumn(name);
    }

    /* ALTER TABLE hooks of AbstractTable under the file tables' names. */

    /** RENAME: the table's files take the new base name; gives the number of files renamed. */
    protected int registerIndexName(String newName) throws SQLException {
        return renameFiles(newName);
    }

    protected int renameFiles(String newName) throws SQLException {
        return super.registerIndexName(newName);
    }

    /** The table's index files (each file followed by its definitions) an ALTER TABLE carries over. */
    protected ObjectArrayList getPendingReferences(Session session) throws SQLException {
        return listIndexFiles(session);
    }

    protected ObjectArrayList listIndexFiles(Session session) throws SQLException {
        return super.getPendingReferences(session);
    }

    /** Columns renamed only (ALTER TABLE ... RENAME COLUMN). */
    protected void recordRenames(ObjectArrayList fields, Session session) throws SQLException {
        renameColumns(fields, session);
    }

    protected void renameColumns(ObjectArrayList fields, Session session) throws SQLException {
        super.recordRenames(fields, session);
    }

    /* The ALTER TABLE work-table hooks of AbstractTable under DbfTable's names (its files are FileNodes). */

    protected int copyRowsForAlter(int streamIndex, boolean readUnCommited, DatabaseFile outputTable, ObjectArrayList columns,
            ObjectArrayList during, boolean strict, int lower, Session session, BaseConnection conn) throws SQLException {
        return recreate(streamIndex, readUnCommited, (FileNode) outputTable, columns, during, strict, lower, session, conn);
    }

    /** Creates the table's file anew with the given columns (the ALTER TABLE work table). */
    protected int recreate(int accessMode, boolean create, FileNode table, ObjectArrayList columns, ObjectArrayList longNames,
            boolean allowLowerCase, int poolFlags, Session session, BaseConnection options) throws SQLException {
        return super.copyRowsForAlter(accessMode, create, table, columns, longNames, allowLowerCase, poolFlags, session, options);
    }

    protected AbstractTable openAlterTable(int flag, DatabaseFile table, int lower, Session session, BaseConnection conn)
            throws SQLException {
        return openSibling(flag, (FileNode) table, lower, session, conn);
    }

    /** Opens another table of this kind over file (the ALTER TABLE work table). */
    protected AbstractTable openSibling(int accessMode, FileNode file, int poolFlags, Session session, BaseConnection options)
            throws SQLException {
        return super.openAlterTable(accessMode, file, poolFlags, session, options);
    }

    protected void copyAlterRows(AbstractTable destTable, ObjectArrayList cols, Column[] endUp, ObjectArrayList clist,
            Column[] newMap, int acn, ConnectionContext transaction, Session session) throws SQLException {
        copyRecords(destTable, cols, endUp, clist, newMap, acn, transaction, session);
    }

    /** Copies the records into target (the ALTER TABLE work table) in the transaction given. */
    protected void copyRecords(AbstractTable target, ObjectArrayList sourceColumns, Column[] targetColumns,
            ObjectArrayList valueColumns, Column[] valueTargets, int directCount, ConnectionContext transaction, Session session)
            throws SQLException {
        super.copyAlterRows(target, sourceColumns, targetColumns, valueColumns, valueTargets, directCount, transaction, session);
    }

    /** AbstractTable's default index format of a file: the file table's own choice (getIndexType). */
    protected int getDefaultFlags(DatabaseFile file, Session session) {
        if (file instanceof FileNode) {
            return getIndexType((FileNode) file, session);
        }
        return super.getDefaultFlags(file, session);
    }

    /**
     * TableOperation's index binding (the index expression is compiled against the table's
     * columns, log told of each column it reads) under the file tables' name: DbfTable gives the
     * index its header lock position there first.
     */
    protected void logOperation(IndexListener log, DatabaseFile file, PageCacheBase index, int mode, Session session)
            throws SQLException {
        attachIndex(log, (FileNode) file, index, mode, session);
    }

    protected void attachIndex(IndexListener log, FileNode file, PageCacheBase index, int mode, Session session) throws SQLException {
        super.logOperation(log, file, index, mode, session);
    }
}
