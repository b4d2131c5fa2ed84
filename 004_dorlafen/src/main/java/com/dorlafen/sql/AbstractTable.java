/*
 * Serves as the base for tables the SQL layer reads through cursors: it keeps an in-JVM map of row
 * and header locks, pools fetch buffers, and answers indexed searches with a result cache that is
 * cleared before writes. executeIndexed runs executeQuery for the first condition and narrows that
 * result with intersectStep, after applyIndexConditions has moved conditions onto indexes picked
 * by chooseBestIndex. A journal of column definitions feeds loadMetadata and records renames.
 * alterTable and rebuildTable copy rows into a new file through subclass hooks. releaseCursor
 * hands a WorkQueue to the other open cursors, and notifyObservers and notifyRowDeleted then feed
 * it.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.ConnectionSettings;
import com.dorlafen.expr.Constant;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.FunctionNode;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.Markers;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.RowIdArray;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.PageContext;
import com.dorlafen.storage.LobResource;
import com.dorlafen.transfer.PooledConnection;
import com.dorlafen.storage.MemoryFile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

public abstract class AbstractTable extends PooledConnection implements CursorSource {

    protected String schemaName = null;
    /**
     * Doubles as CursorSource's count and as the cursor's mode. executeQuery and intersectStep
     * store results in resultCache only while it equals 4096. insertKeyValue passes it to the
     * index lock and openJournal to the journal, so changing it also changes how those behave.
     */
    private int flags;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * CursorSource's count: the table's flags (a read-only AbstractTableBase answers the fixed
     * 4096, the value executeQuery tests getFlags() against before caching a result).
     */
    public int getCount() {
        return getFlags();
    }

    /** AbstractCursor.applyMode's name for setFlags (the cursor's mode is the table's flags). */
    public void setMode(int mode) {
        setFlags(mode);
    }

    /** AbstractCursor.getPosition's name for CursorSource.attach (the cursor's slot on the table). */
    public int positionOf(AbstractCursor cursor) {
        return attach(cursor);
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * The table's name: the second constructor argument (the first is the key it is pooled under;
     * DocumentTable's copy constructor passes catalogName, getTableName() through), as getName.
     */
    public String getTableName() {
        return getValue();
    }

    public int estimateCost(AbstractCursor cursor) {
        return 1;
    }

    /*
     * CursorSource (the table as the source QueryExpression.resolveExpression, MemoryIndex and
     * StatementExecutor.createTempIndex take). attach = estimateCost (both answer 1 for a cursor:
     * AbstractTableBase.attach); seek = DatabaseMetaBase.seek's rule (past the estimated row
     * count, under the session's count mode as AbstractCursor.getRowCount asks it); nextPosition
     * (boolean, int) -> long = countRows by shape (StatementExecutor calls it before building an
     * index, result unused); getBuffer/setBuffer = the table's index registry (IndexRegistry),
     * held as AbstractTableBase holds it.
     */
    public int attach(AbstractCursor cursor) {
        return estimateCost(cursor);
    }

    /** CursorBase's question: whether a row stands after position (the row count is above it). */
    public boolean hasRowAfter(int position) throws SQLException {
        // True when the row count, taken without an exact count under the session's id, is above
        // position. With 10 rows, position 9 gives true and position 10 gives false.
        return countRows(false, getContext().sessionId) > position;
    }

    public boolean seek(long pos, Session session) throws SQLException {
        // This is the reverse test of hasRowAfter: true only when pos lies past the estimated
        // count. With 10 rows, seek(11) is true and seek(10) is false.
        return pos > countRows(false, session.sessionId);
    }

    public long nextPosition(boolean forward, int offset) throws SQLException {
        // forward goes to countRows as its exact flag and offset as its mode, so the long returned
        // is a row count, not a position.
        return countRows(forward, offset);
    }

    /**
     * Transient, so it is not serialized with the table; setBuffer is the only writer shown.
     */
    private transient RowBuffer indexRegistry;

    public RowBuffer getBuffer() {
        return indexRegistry;
    }

    public void setBuffer(RowBuffer buffer) {
        this.indexRegistry = buffer;
    }

    protected boolean isCacheable() {
        return true;
    }

    protected String getTypeName() {
        return "table";
    }

    protected String getStatusText() {
        // With the default type name the result is "CLOSED" for a closed table, "table idle" for
        // an open one with no holders and no row locks, and an empty string otherwise.
        String detail = getTypeName();
        String status;
        if (isClosed()) {
            status = "CLOSED";
        } else if (isIdle()) {
            status = detail + " idle";
        } else {
            status = "";
        }
        return status;
    }

    protected abstract long getRecordNumber(StateBuffer cursor) throws SQLException;

    protected boolean isNullValue(StateBuffer cursor) throws SQLException {
        // A record counts as null when the cursor's version object is null. Subclasses widen this
        // through isNullRecord, which isDeleted and isRemoved also use.
        return isNullRecord(cursor.getVersion());
    }

    protected boolean isNullRecord(Object recordId) throws SQLException {
        return recordId == null;
    }

    /* AbstractTableRow's names: a row's number, whether it is deleted, a column's value in it. */
    protected long getRowNumber(Object row) throws SQLException {
        return getRowId(row);
    }

    protected boolean isDeleted(Object row) throws SQLException {
        return isNullRecord(row);
    }

    protected Object getValue(Object row, Column column, int flags, String format) throws SQLException {
        return readRawValue(row, column, flags, format);
    }

    /* MemoryTable's names: a row without data is a deleted one, the current row the cursor holds. */
    protected boolean isRemoved(Object rowData) throws SQLException {
        return isNullRecord(rowData);
    }

    protected boolean isCurrentRowRemoved(StateBuffer cursor) throws SQLException {
        return isNullValue(cursor);
    }

    public abstract DatabaseFile getDataFile();

    protected abstract PageContext openPageContext() throws SQLException;

    public boolean usesSingleName() {
        return true;
    }

    /** The lock type the table was opened with (an index file of the table locks under it). */
    public int getLockMode() {
        return type;
    }

    public Session getContext() {
        return getDataFile().getOptions();
    }

    /**
     * The charset the table's text and index keys are in (QueryCompiler passes it to openScan as
     * the column accessor's charset): the connection's (Session.charset; null = the table's own
     * code page). A DBF table gives its code page (AbstractIndexTable).
     */
    public String getCharset() {
        return getContext().charset;
    }

    /**
     * Collects the tables held in the given map.
     */
    public static Vector collectTables(ObjectMap tables) {
        // The map's values are copied under the map's own monitor, so the loop below runs on a
        // snapshot while other threads may change the map.
        Object[] values;
        synchronized (tables) {
            values = tables.values();
        }
        Vector result = new Vector(values.length);
        // Only AbstractTable values are kept, in map order, and any other value is skipped. An
        // empty map gives an empty Vector, never null.
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof AbstractTable) {
                result.addElement(values[i]);
            }
            // Clears each slot of the snapshot array as it is read; the Vector keeps its own
            // references.
            values[i] = null;
        }
        return result;
    }

    protected static final int getIndexKind(NamedTarget target, String name) throws SQLException {
        // Only a ParameterExpr target leads to a table; for any other target, null included, the
        // kind is 0 and no lookup happens.
        if (target instanceof ParameterExpr) {
            return ((ParameterExpr) target).owner.getTable().getIndexKind(name);
        }
        return 0;
    }

    protected int getIndexKind(String name) {
        // Requires the column map to be set, since it is read without a null check. The result is
        // 1 only for an entry that is a QueryExpression but not a FunctionIndex; a missing name or
        // any other entry gives 0.
        int index = columns.find(name);
        if (index >= 0) {
            Object entry = columns.get(index);
            if (entry instanceof QueryExpression && !(entry instanceof FunctionIndex)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * rowCache maps a lock key (a row id, a wrapped byte[] key, or Markers.HEADER for the whole
     * table) to the LobResource holding it. statementCache holds reset fetch buffers under short
     * char-string keys.
     */
    private ObjectMap rowCache = new ObjectMap(100);
    private ObjectMap statementCache = new ObjectMap();

    protected AbstractTable(String name, String schemaName, int lockType, int flags, int bufferKb, int minReserve) throws SQLException {
        // schemaName goes only to the PooledConnection constructor here; the schemaName field
        // keeps its null default unless a subclass assigns it.
        super(name, schemaName, lockType, bufferKb, minReserve);
        setFlags(flags);
    }

    private StatementExecutor parent;

    /**
     * Negative results of columns.find that executeQuery treats as "no usable index", so it falls
     * back to a serial scan; any other negative result is reported as an inner error.
     */
    protected static final int INDEX_NONE = -1;
    protected static final int INDEX_ALL = -2;
    private transient NameIndexMap columns = null;

    public static final int MAX_SIZE = 2000000;
    /**
     * Created lazily by getCatalog and dropped by close, so the first lookup after a close builds
     * a new, empty catalog.
     */
    private volatile ColumnCatalog catalog;
    /**
     * Raised by registerOpen and read through getOpenCount; close leaves it unchanged.
     */
    private int openCount = 0;
    protected int connectionId;
    protected Column identityColumn;
    protected LobData journal;
    /**
     * executeQuery and intersectStep read and fill it and releaseCursor clears it. It starts as
     * null and is nulled by close, so it must be assigned before any search runs.
     */
    protected transient RowCache resultCache = null;
    /*
     * Fields that DocumentTable
     * writes: the shared resources a table holds (DocumentTable lists the TableSession it
     * acquired; close gives that back itself; nothing reads them) and a mark it clears when built
     * and sets when it deletes a row (its close then drops the deleted rows' slots).
     */
    protected final ObjectArrayList resources = new ObjectArrayList();

    protected boolean marked;

    /**
     * openCursors holds the Callback cursors registered on this table; observers holds the
     * WorkQueues that releaseCursor created. Each list is guarded by its own monitor.
     */
    private ObjectArrayList openCursors = new ObjectArrayList();
    private ObjectArrayList observers = new ObjectArrayList();

    protected abstract LobResource isIndexLock(Object row, Object key, boolean timeWait, int timeout) throws SQLException;

    protected boolean isLocked(Object key) throws SQLException {
        // A row counts as locked when it has its own entry or when a header entry exists, whoever
        // owns either one.
        return rowCache.get(key) != null || rowCache.get(Markers.HEADER) != null;
    }

    /** The owner of the table lock (LOCK TABLE) held in this JVM, or null while none is. */
    protected Object tableLockOwner() {
        // Only the header entry is consulted; row entries have no effect on the result.
        LobResource pl = (LobResource) rowCache.get(Markers.HEADER);
        return pl == null ? null : pl.getOwner();
    }

    /** True while any row or header lock of this table is held in this JVM. */
    protected boolean holdsRowLocks() {
        return rowCache.size() > 0;
    }

    public boolean isIdle() {
        // Adds one condition to the pooled idle test: no lock entry of any kind may remain.
        return super.isIdle() && rowCache.size() == 0;
    }

    public void close() throws SQLException {
        // Drops the catalog, result cache and column map first, so later lookups rebuild or fail
        // instead of using stale definitions.
        catalog = null;
        resultCache = null;
        columns = null;
        if (rowCache.size() > 0) {
            Object[] locks;
            // The lock entries are copied and the map emptied in one step under its monitor;
            // releasing happens after the monitor is given up, so a slow release does not block
            // other lockers.
            synchronized (rowCache) {
                locks = rowCache.values();
                rowCache.clear();
            }
            for (int i = 0; i < locks.length; i++) {
                try {
                    // A failed release is ignored so that every remaining lock still gets its
                    // release attempt.
                    LobResource.release((LobResource) locks[i]);
                } catch (SQLException e) {
                }
            }
        }
        openCursors.clear();
        observers.clear();
    }

    protected final LobResource lockRowById(Object row, long rowId, boolean timeWait, int timeout) throws SQLException {
        // Turns the numeric row id into the key object through ValueConverter.toLong; normalizeKey
        // then maps a row id of 0 to the header.
        return lockRowByKey(row, ValueConverter.toLong(rowId), timeWait, timeout);
    }

    private static final Object normalizeKey(Object key) {
        // a zero row id stands for the table header
        if (key instanceof Number) {
            long v = ((Number) key).longValue();
            if (v == 0) {
                key = Markers.HEADER;
            }
        }
        return key;
    }

    /**
     * Locks a row of table data with principal and timeout.
     * <p>
     * On success, returns its lock or null if the row is already locked by the principal.
     * On failure, throws an exception if any error or timeout occurs.
     *
     * @param row      the principal who owns the lock
     * @param key      the table data key
     * @param timeWait the wait flag passed on to the lock
     * @param timeout  the maximum time to wait
     * @return the acquired lock, or null if the row is already locked by the principal
     */
    protected final LobResource lockRowByKey(Object row, Object key, boolean timeWait, int timeout) throws SQLException {

        try {
            // Normalization happens inside the try, so the catch below sees the header marker when
            // building its message.
            key = normalizeKey(key);

            LobResource pl;
            // With no entry for the row, the loop below waits on the header lock; with an entry,
            // only its owner matters.
            if ((pl = (LobResource) rowCache.get(key)) == null) {
                int waitInterval = 0;
                // When the row has no entry, wait for any header lock to go. Each pass sleeps 5 ms
                // and adds 5 to waitInterval, so a timeout of 20 waits about 25 ms, five sleeps,
                // before failing. An interrupt ends the wait with that failure, the thread's interrupt
                // status kept. If this row itself holds the header, null is returned.
                while ((pl = ((LobResource) rowCache.get(Markers.HEADER))) != null) {
                    if (pl.getOwner() == row) {
                        return null;
                    } else if (waitInterval <= timeout) {
                        waitInterval += 5;
                        try {
                            Thread.sleep(5L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw SQLState.SQLException("Table " + getName()
                                    + " has been locked by another process", 721152);
                        }
                    } else {
                        throw SQLState.SQLException("Table " + getName()
                                + " has been locked by another process", 721152);
                    }
                }
            } else if (pl.getOwner() == row) {
                // The row already belongs to this principal, so nothing new is acquired and the
                // caller gets null, which unlockRow and unlockRowByKey treat as nothing to
                // release.
                return null;
            }

            // isIndexLock does the actual acquisition; a null result is returned as is and nothing
            // is recorded in the map.
            pl = isIndexLock(row, key, timeWait, timeout);
            if (pl != null) {
                // byte[] keys are wrapped with ArrayUtil.wrap before storing, the same form
                // unlockRowByKey and releaseIfOwnedBy store back under.
                if (key instanceof byte[]) {
                    key = ArrayUtil.wrap((byte[]) key);
                }
                rowCache.put(key, pl);
            }

            return pl;
        } catch (SQLException e) {
            // Every SQLException is rewritten here, the header-wait failures above included. A key
            // of 0 yields a message starting "Table header", while a row id such as 42 yields
            // "Rowid" followed by the key's text and the table name, with the state code 721152.
            throw SQLState.SQLException((key == Markers.HEADER ? "Table header " : "Rowid " + ValueConverter.toText(key, null))
                    + " in " + getName() + " has been locked by another process", 721152);
        }
    }

    /** DocumentTable's name for waitForLock (true: the row stays locked by another transaction). */
    protected boolean isRowLocked(ConnectionContext row, long rowId, int timeout) throws SQLException {
        return waitForLock(row, rowId, timeout);
    }

    protected boolean waitForLock(ConnectionContext row, long rowId, int timeout) throws SQLException {
        return waitForLockByKey(row, ValueConverter.toLong(rowId), timeout);
    }

    protected boolean waitForLockByKey(ConnectionContext row, Object key, int timeout) throws SQLException {
        // Returns false at once when the principal owns the row's entry, or when there is no row
        // entry and it owns the header, since its own lock need not be waited for.
        key = normalizeKey(key);

        LobResource pl = (LobResource) rowCache.get(key);
        if (pl == null) {
            pl = (LobResource) rowCache.get(Markers.HEADER);
            if (pl != null && pl.getOwner() == row) {
                return false;
            }
        } else if (pl.getOwner() == row) {
            return false;
        }

        // Polls isLocked every 5 ms and lowers timeout by 5 each pass. A timeout of 12 sleeps at
        // 12, 7 and 2, then reaches -3 and returns true if the row is still held. Interrupts are
        // absorbed and polling goes on.
        while (isLocked(key)) {
            if (timeout <= 0) {
                return true;
            }
            timeout -= 5;
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }
        }
        // False means the lock was gone within the timeout.
        return false;
    }

    protected void unlockRow(long rowId, LobResource pl) throws SQLException {
        unlockRowByKey(ValueConverter.toLong(rowId), pl);
    }

    protected void unlockRowByKey(Object key, LobResource pl) throws SQLException {
        // A null lock, as lockRowByKey returns when the row was already held, makes this a no-op.
        if (pl != null) {
            key = normalizeKey(key);
            if (key instanceof byte[]) {
                key = ArrayUtil.wrap((byte[]) key);
            }

            Object held;
            synchronized (rowCache) {
                // Removal and put-back run under one monitor, so no other thread sees the row
                // unlocked while a different holder's entry is being restored.
                held = rowCache.remove(key);
                // Only the entry for pl is dropped: if the key now maps to another lock, that
                // entry is put back under the same key.
                if (held != pl && held != null) {
                    if (key instanceof byte[]) {
                        key = ArrayUtil.wrap((byte[]) key);
                    }
                    rowCache.put(key, held);
                }
            }
            // pl is released even when the map no longer held it under this key.
            LobResource.release(pl);
        }
    }

    /** LockEntry's name for releaseIfOwnedBy (rolling back gives the row lock back). */
    protected boolean removeRow(Object row, Object key) {
        return releaseIfOwnedBy(row, key);
    }

    protected boolean releaseIfOwnedBy(Object row, Object key) {

        // Unlike unlockRowByKey, this finds the lock from the map and only acts when row owns it.
        key = normalizeKey(key);
        LobResource pl;
        synchronized (rowCache) {
            pl = (LobResource) rowCache.remove(key);
            // The entry belongs to someone else: it goes back and nothing is released, yet the
            // method still returns true.
            if (pl != null && pl.getOwner() != row) {
                if (key instanceof byte[]) {
                    key = ArrayUtil.wrap((byte[]) key);
                }
                rowCache.put(key, pl);
                pl = null;
            }
        }

        try {
            if (pl != null) {
                LobResource.release(pl);
            }
            // True also when there was no entry at all; false only when the release itself threw.
            return true;
        } catch (SQLException ex) {
        }
        return false;
    }

    protected void releaseLocks(Object row) {
        // Works on one snapshot of keys and locks. Each entry owned by row is unlocked by key, and
        // failures are skipped so the remaining entries are still tried.
        if (rowCache.size() > 0) {
            Object[][] entries = rowCache.entries();
            Object[] pageIds = entries[0];
            Object[] locks = entries[1];
            for (int i = 0; i < pageIds.length; i++) {
                LobResource pl = (LobResource) locks[i];
                if (pl != null && pl.getOwner() == row) {
                    try {
                        unlockRowByKey(pageIds[i], pl);
                    } catch (SQLException ex) {
                    }
                }
            }
        }
    }

    public final ResultSet selectAll() throws SQLException {
        return select(null);
    }

    /**
     * Builds a result set listing the locked records of the table.
     *
     * @param timeZone
     * @return result
     */
    public final ResultSet select(String timeZone) throws SQLException {
        Vector v = new Vector();
        collectCachedRows(v);
        return buildResultSet(v, getContext(), timeZone);
    }

    public final void collectCachedRows(Vector v) throws SQLException {
        // A closed table, or one with no entries, adds nothing. Otherwise the entries are copied
        // under the map's monitor and each becomes a LockEntry with the row id getRowId derives
        // from its key.
        if (!isClosed() && rowCache.size() > 0) {
            Object[][] entries;
            synchronized (rowCache) {
                entries = rowCache.entries();
            }
            Object[] pageIds = entries[0];
            Object[] locks = entries[1];
            for (int i = 0; i < pageIds.length; i++) {
                Object pageId = pageIds[i];
                v.addElement(new LockEntry((LobResource) locks[i], this, pageId, this.getRowId(pageId)));
            }
        }
    }

    protected abstract long getRowId(Object pageId) throws SQLException;

    /**
     * Build a result set of the given lock entries.
     *
     * @param v        A Vector containing the lock entries
     * @param context
     * @param timeZone
     * @return result
     */
    protected final ResultSet buildResultSet(Vector v, Session context, String timeZone)
            throws SQLException {
        int columnCount = getColumnCount();
        // The result has three columns more than the table: RECORD NUMBER first, then each table
        // column, then STATUS and LOCK. With 3 table columns that is 6, with STATUS at index 4 and
        // LOCK at index 5.
        ColumnDefinition[] columns = new ColumnDefinition[columnCount + 3];

        columns[0] = new ColumnDefinition(null, 0, "RECORD NUMBER", Types.BIGINT, 1, 8, 0, 0, timeZone);
        for (int i = 0; i < columnCount; i++) {
            columns[1 + i] = ColumnDefinition.describe(getColumnAt(null, i), timeZone);
        }
        columns[columnCount + 1] = new ColumnDefinition(null, 0, "STATUS", Types.VARCHAR, 1, 40, 0, 0, timeZone);
        columns[columnCount + 2] = new ColumnDefinition(null, 0, "LOCK", Types.JAVA_OBJECT, 1, 40, 0, 0, timeZone);
        ObjectArrayList values = new ObjectArrayList(v.size());

        if (v.size() > 0) {
            // One buffer of size 1 is fetched once and reused for every entry. An empty list
            // builds a result with no rows and never asks for a buffer.
            StateBuffer cursor = getOrCreateStatement(null, 1);
            for (int i = 0; i < v.size(); i++) {
                LockEntry pp = (LockEntry) v.elementAt(i);
                Object[] row = new Object[columns.length];
                row[0] = ValueConverter.valueOf(pp.rowId);
                // The column values are read only when matchesFilter loads the locked record into
                // the buffer; otherwise they stay null while the record number, status and LOCK
                // entry are still filled.
                if (this.matchesFilter(null, pp.rowData, cursor, 1, context)) {
                    for (int j = 0; j < columnCount; j++) {
                        row[1 + j] = readValue(cursor, columns[1 + j], 96, timeZone);
                    }
                }
                row[columnCount + 1] = pp.getStatus();
                row[columnCount + 2] = pp;
                values.add(row);
            }
        }

        return new MetaResultSet(columns, values, timeZone);
    }

    protected abstract int getRecordLength();

    protected abstract int getDefaultSize() throws SQLException;

    /**
     * Recycles a cursor to future use.
     */
    protected final void cacheStatement(StateBuffer cursor) {
        if (cursor != null) {
            // The buffer is reset before it is pooled, so the next taker starts from an empty
            // state.
            cursor.reset();
            StringBuffer sb = new StringBuffer(3);
            // The key is two chars, the buffer's size and its capacity, each cast to char.
            sb.append((char) cursor.getSize());
            sb.append((char) cursor.getCapacity());
            String key = sb.toString();
            synchronized (statementCache) {
                // Once more than 50 buffers are pooled, the whole pool is dropped before this one
                // is added: with 51 present, the cache holds just this buffer afterwards.
                if (statementCache.size() > 50) {
                    // clear the cache when it grows too large
                    statementCache.clear();
                }
                statementCache.put(key, cursor);
            }
        }
    }

    /**
     * Gets a cursor for the specified arguments from a cache.
     * If any cursor is absent, creates one.
     *
     * @param sourceCursor
     * @param bufferSize
     */
    /*
     * StatementExecutor's walk over the rows when it fills a temporary index: createBuffer =
     * getOrCreateStatement, getRowKeyBytes = the key before the first row, advance = the row n
     * rows after a key (rows are numbered from 1 here; TableOperation maps them by mapRowId),
     * fetch = matchesFilter (load the row into the buffer).
     */
    public StateBuffer createBuffer(AbstractCursor sourceCursor, int bufferSize) throws SQLException {
        return getOrCreateStatement(sourceCursor, bufferSize);
    }

    protected byte[] getRowKeyBytes() {
        // The walk starts from key 0, and advance adds the row count to the key's numeric value:
        // from key 0, advancing 5 rows gives 5, and from key 5, advancing 3 gives 8.
        return Encoder.encodeLong(0L);
    }

    public long advance(AbstractCursor cursor, Object key, long rows) throws SQLException {
        return Encoder.toLong(key) + rows;
    }

    public boolean fetch(AbstractCursor cursor, Object key, StateBuffer buffer, int rows, Session session)
            throws SQLException {
        return matchesFilter(cursor, key, buffer, rows, session);
    }

    public StateBuffer getOrCreateStatement(AbstractCursor sourceCursor, int bufferSize) throws SQLException {
        // A non-positive size means the subclass's default size.
        if (bufferSize <= 0) {
            bufferSize = getDefaultSize();
        }
        StringBuffer sb = new StringBuffer(3);
        // The lookup key is three chars: the buffer size, the column count for the cursor and the
        // record length, each cast to char.
        sb.append((char) bufferSize);
        sb.append((char) this.getColumnCountFor(sourceCursor));
        sb.append((char) getRecordLength());
        String key = sb.toString();
        StateBuffer cursor = null;
        synchronized (statementCache) {
            // The buffer is removed from the pool rather than read, so a pooled buffer goes to one
            // caller at a time until it is handed back.
            cursor = (StateBuffer) statementCache.remove(key);
            if (cursor == null) {
                // Only the constructor form depends on driverType: 10, 12, 14, 18, 20 and 22 build
                // the buffer without a record length; 8, 16 and every other value pass
                // getRecordLength.
                switch (this.getContext().driverType) {
                    case 8:
                        cursor = new SimpleFetchBuffer(bufferSize, this.getResultColumns(sourceCursor), this.getRecordLength());
                        break;
                    case 10:
                    case 12:
                    case 14:
                    case 18:
                    case 20:
                    case 22:
                        cursor = new SimpleFetchBuffer(bufferSize, this.getResultColumns(sourceCursor));
                        break;
                    case 16:
                        cursor = new SimpleFetchBuffer(bufferSize, this.getResultColumns(sourceCursor), this.getRecordLength());
                        break;
                    default:
                        cursor = new SimpleFetchBuffer(bufferSize, this.getResultColumns(sourceCursor), this.getRecordLength());
                        break;
                }

            }
        }
        return cursor;
    }

    protected abstract boolean matchesFilter(AbstractCursor sourceCursor, Object recordId, StateBuffer cursor, int flags, Session conn) throws SQLException;


    protected abstract Object readRawValue(Object recordId, Column column, int flags, String format) throws SQLException;


    protected Object readValue(StateBuffer cursor, Column column, int flags, String format) throws SQLException {
        // The record id comes from the buffer's top entry, so the buffer must already hold a
        // loaded row.
        Object pageId = cursor.peek();
        return readRawValue(pageId, column, flags, format);
    }

    public StatementExecutor getParent() {
        return parent;
    }

    public void setParent(StatementExecutor parent) {
        this.parent = parent;
    }

    /* CursorSource's names for the executor (StatementExecutor.createTempIndex keeps it so). */
    public StatementExecutor getCursor() {
        return getParent();
    }

    public void setCursor(StatementExecutor cursor) {
        setParent(cursor);
    }

    public NameIndexMap getColumns() {
        return columns;
    }

    /**
     * DocumentTable's name for getParent: the table's index executor, told of each written row
     * change (insert/update/remove where ConstrainedTable calls onRowInserted/onRowUpdated/
     * onRowDeleted at the same points).
     */
    public StatementExecutor getIndexes() {
        return getParent();
    }

    public void setColumns(NameIndexMap columns) {
        this.columns = columns;
    }

    protected void releaseResources() {
        // Closes the index executor once and forgets it, then drops the column map, so index
        // lookups need a fresh setColumns first.
        if (parent != null) {
            parent.close();
            parent = null;
        }
        columns = null;
    }

    protected abstract int executeUpdate(int sqlType, String sql, Object[] params) throws SQLException;

    /**
     * Executes a compound search on this table.
     * This method is always used for querying on an indexed column, or
     * for an intersection or union operation on more than one columns.
     *
     * @param source The query source
     * @param sum    The search operation descriptor
     * @param order  The order array to execute the operation
     * @param context
     * @param conn
     * @return the search result
     */
    protected final AbstractCursorBase executeIndexed(AbstractCursor source, StateBuffer cursor, Object[] sum, int[] order,
                                                    Session context, String conn) throws SQLException {
        // The first search runs the condition at order[0]; its group number then tells
        // intersectStep how each later result is combined.
        Condition spt = (Condition) sum[order[0]];
        ValueSource v = executeQuery(source, cursor, spt, context, conn);
        int tsn = spt.group;
        // Conditions are applied in the order array's sequence and stop as soon as the running
        // result is empty. With order {2, 0}, sum[2] runs first and sum[0] only narrows a
        // non-empty result.
        for (int i = 1; i < order.length && v.size() != 0L; i++) {
            v = intersectStep(tsn, source, cursor, v, (Condition) sum[order[i]], context, conn);
        }
        // Encode the search result.
        return v.encode(spt.limit);
    }

    /**
     * Gets the matched row records for the given key part.
     * A cache is used for quick simple query.
     *
     * @param cursor
     * @param spt
     * @param context
     * @param conn
     * @return the result index collection
     */
    protected final ValueSource executeQuery(AbstractCursor cursor, StateBuffer reusableCursor, Condition spt,
                                        Session context, String conn) throws SQLException {
        // Throws when the table is not open; columns and resultCache must both be set, since both
        // are read without null checks.
        ensureOpen();
        // Check the column index
        int ip = columns.find(spt.expression);
        // toSearchValue turns the condition's value into the search value for the matched column,
        // and that value becomes part of the cache key.
        Object pp = QueryExpression.toSearchValue(columns, ip, spt, context, conn);

        // Check the cache
        String key = Condition.getConstraints(spt, pp);
        // A condition with flag bit 1 set, or a table whose flags differ from 4096, is treated as
        // dynamic: resultCache.get is told so, and the finally block stores nothing.
        boolean disp = (spt.flags & 1) != 0 ||
                getFlags() != 4096;
        ValueSource v = resultCache.get(key, disp);
        if (v != null) {
            return v;
        }
        boolean scanned = false;
        try {
            // Both sentinel results fall back to a serial scan through openIndexScan, and only
            // that path sets scanned.
            if (ip == INDEX_ALL || ip == INDEX_NONE) {
                // Execute a serial local scan
                scanned = true;
                v = openIndexScan(cursor, spt, pp, key, context);
                return v;
            } else if (ip < 0) {
                throw SQLState.SQLException("Inner error on query with index expression", 393216);
            } else {
                // Execute a search on an index column.
                v = ((PageCacheBase) columns.get(ip)).resolveExpression(this, spt, pp, key, context, conn);

                if ((spt.flags & 1) != 0) {
                    // Flag bit 1 asks for the index hits to be re-checked row by row through
                    // filterRowSet.
                    v = filterRowSet(v, key, reusableCursor, spt, context, conn);
                }
                return v;
            }
        } finally {
            // Runs on every exit, errors included: it records whether the result came from a scan
            // and stores it in the cache when the search was not dynamic.
            if (v != null) {
                v.nullable = scanned;
            }
            if (!disp) {
                resultCache.put(key, v);
            }
        }
    }

    /**
     * Build a unique key for the specified OP expression.
     *
     * @param parser
     * @param op
     * @param format The format for the associated connection
     * @return the key
     */
    public static final String buildKey(DatabaseFile parser, int op, String format) throws SQLException {
        // Joins the file's path, the op as one char, "&" and the format. With op 61 and format
        // "ymd" the key is the path followed by "=&ymd"; buildKeyPrefix gives the same text up to
        // the op char, so it matches every format's key.
        return parser.getPath() + ((char) op) + "&" + format;
    }

    /**
     * Builds a pre-fix for the keys of the specified OP expression.
     *
     * @param parser
     * @param op
     * @return the pre-fix
     */
    public static final String buildKeyPrefix(DatabaseFile parser, int op) throws SQLException {
        return parser.getPath() + ((char) op);
    }

    protected int getColumnCountFor(AbstractCursor cursor) throws SQLException {
        return getColumnCount();
    }

    public abstract int getColumnCount() throws SQLException;

    protected int[] getResultColumns(AbstractCursor cursor) throws SQLException {
        return getAllColumnIndexes();
    }

    protected int[] getAllColumnIndexes() throws SQLException {
        // Returns 0 to n-1 for n columns, e.g. {0, 1, 2} for three, so by default each cursor
        // reads every column in table order.
        int[] values = new int[getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
        return values;
    }

    protected ColumnCatalog getCatalog() throws SQLException {
        // Lazily built on first use; close clears it, so the next call starts from an empty
        // catalog.
        if (catalog == null) {
            catalog = new ColumnCatalog();
        }
        return catalog;
    }

    protected Column findColumn(AbstractCursor source, ColumnSource cnm) throws SQLException {
        // A cursor supplies its scope to the lookup; without one the lookup gets a null scope.
        return getCatalog().find(cnm.toString(), source == null ? null : source.getScope());
    }

    protected final Column findColumnByName(ColumnSource name) throws SQLException {
        return findColumn((AbstractCursor) null, name);
    }

    /** QueryCompiler's name for findColumnByName. */
    public final Column lookupColumn(ColumnSource name) throws SQLException {
        return findColumnByName(name);
    }

    protected final Column getColumn(String shortName) throws SQLException {
        return findColumn((AbstractCursor) null, new ColumnSource(shortName));
    }

    protected Column getColumnAt(AbstractCursor source, int columnNumber) throws SQLException {
        return getCatalog().get(columnNumber);
    }

    /*
     * AbstractCursor's key hooks (createKey/createScan/getKey): a key is a table column and the
     * scan over it is openScan's column accessor, whose int is the column's ordinal (QC passes
     * keyOf(col) = indexOfColumn there) - so defaultScanSize(key) = indexOfColumn(key),
     * keyAt(cursor, i) = getColumnAt(cursor, i), buildKey(cursor, cond) = the column the
     * condition's expression names (findColumn; Condition.expression is the name NameIndexMap.find
     * looks up in executeQuery).
     */
    public Column buildKey(AbstractCursor cursor, Condition cond) throws SQLException {
        return findColumn(cursor, new ColumnSource(cond.expression));
    }

    public Column keyAt(AbstractCursor cursor, int pos) throws SQLException {
        return getColumnAt(cursor, pos);
    }

    public int defaultScanSize(Column key) throws SQLException {
        return indexOfColumn(key);
    }

    public int indexOfColumn(Column column) throws SQLException {
        return getCatalog().indexOf(column);
    }

    protected abstract ColumnRef openScan(NamedTarget store,
                                     QualifiedName spt, int pg, Column sortCol, String sortOrder,
                                     Session conn) throws SQLException;

    /* The name-lookup hooks' fallback under the subclasses' names (ConstrainedTable calls it executeStatement). */
    protected int insertValues(int sqlType, String sql, Object[] params, int interval) throws SQLException {
        return executeStatement(sqlType, sql, params, interval);
    }

    protected int resolveFunction(int sqlType, String sql, Object[] params, int interval) throws SQLException {
        return executeStatement(sqlType, sql, params, interval);
    }

    /** DocumentTable's name for getColumnCountFor. */
    protected int getColumnCount(AbstractCursor cursor) throws SQLException {
        return getColumnCountFor(cursor);
    }

    protected int executeStatement(int sqlType, String sql, Object[] params, int interval) throws SQLException {
        // Null params means nothing to do and 0 is returned; otherwise the work and its count come
        // from StatementExecutor.createTempIndex.
        if (params != null) {
            return StatementExecutor.createTempIndex(this, sqlType, sql, params, interval);
        }
        return 0;
    }

    protected int getIndexCount() throws SQLException {
        return 0;
    }

    protected SchemaInfo getIndexAt(int indexNumber) throws SQLException {
        return null;
    }

    protected boolean isFullScanRequired() {
        return false;
    }

    protected boolean isIndexUsable(SchemaInfo node) {
        return false;
    }

    protected boolean isIndexOnly() {
        return false;
    }

    protected static String formatExpression(NamedTarget nt, Object exp) {
        // Formats the expression with the target's domain cleared, so conditions compare as text
        // without that domain. The finally block puts the domain back even when formatting throws.
        String dom = nt == null ? null : nt.getDomain();
        if (dom != null) {
            nt.setDomain(null);
        }
        try {
            return ExprFactory.format(new StringBuffer(), exp).toString();
        } finally {
            if (dom != null) {
                nt.setDomain(dom);
            }
        }
    }

    private static IntList buildColumnBitmap(NamedTarget nt, int idx, ObjectArrayList sum, ObjectArrayList ordi, Object filter, boolean tempSpace) {
        // Splits the filter into parts with ExprFactory.split(filter, 1042) and needs every part
        // to match one of the conditions in ordi. A single unmatched part makes the whole result
        // null.
        ObjectArrayList v = ExprFactory.split(filter, 1042);
        IntList ledp = null;
        for (int i = 0; i < v.size(); i++) {
            Object exp = v.get(i);
            String fml = formatExpression(nt, exp);
            int ni = findMatchingIndex(fml, nt, idx, sum, ordi, tempSpace);
            if (ni < 0) {
                ledp = null;
                break;
            }
            if (ledp == null) {
                ledp = new IntList();
            }
            // A "NOT DELETED()" part counts as matched but gives no condition position, so a
            // filter made only of that part yields an empty, non-null list.
            if (ni < Integer.MAX_VALUE) {
                ledp.add(ni);
            }
        }
        return ledp;
    }

    private static int findMatchingIndex(String fml, NamedTarget nt, int idx, ObjectArrayList sum, ObjectArrayList ordi, boolean tempSpace) {
        int ni = -1;
        if (ordi != null) {
            for (int i = 0; i < ordi.size(); i++) {
                PlanEntry dpt = (PlanEntry) ordi.get(i);
                // A condition matches when its plan entry reduces to this table's position idx and
                // its formatted text equals the filter part's text.
                if (idx == QueryCompiler.reduceResult(dpt.columns)
                        && fml.equals(formatExpression(nt, sum.get(i)))) {
                    ni = i;
                    break;
                }
            }
        }
        if (ni < 0 && !tempSpace) {
            // Outside strict mode the text "NOT DELETED()" is accepted even without a matching
            // condition, marked with Integer.MAX_VALUE.
            if ("NOT DELETED()".equals(fml)) {
                ni = Integer.MAX_VALUE;
            }
        }
        return ni;
    }

    private IndexChoice lookupIndex(IntList ledp, int operator, String op,
                                    int idx, int vsn, NamedTarget nt,
                                    int columnIndex, ObjectArrayList sum, ObjectArrayList dsp,
                                    boolean tempSpace) throws SQLException {
        int no = columns.find(op);
        IndexChoice ins;
        // When op is not a column name, or the operator has the binary flag, the index set is
        // searched; a column entry that is itself a SchemaInfo is used directly unless the table
        // is index-only, and any other entry gives null.
        if (no < 0 || StatementInfo.isBinaryFlag(operator)) {
            ins = chooseBestIndex(ledp, op, idx, vsn, nt, columnIndex, sum, dsp, tempSpace);
        } else if (columns.get(no) instanceof SchemaInfo && !isIndexOnly()) {
            ins = IndexChoice.of(op, no);
        } else {
            ins = null;
        }
        return ins;
    }

    protected IndexChoice findIndexByName(String op, boolean tempSpace) throws SQLException {
        return chooseBestIndex(null, op, -1, -1, null, 0, null, null, tempSpace);
    }

    private IndexChoice chooseBestIndex(IntList ledp, String op, int idx, int vsn, NamedTarget nt,
                                        int columnIndex, ObjectArrayList sum, ObjectArrayList dsp,
                                        boolean tempSpace) throws SQLException {
        int bno = Integer.MIN_VALUE;
        int csc = Integer.MIN_VALUE;
        int nxt = Integer.MIN_VALUE;
        String jtt = null;
        FunctionNode lo = null;

        int indexN = getIndexCount();
        IntList ds = new IntList();
        // Candidates are tried in a fixed order: the indexes listed in ledp first, without
        // repeats, then every other index from 0 upward.
        if (ledp != null) {
            for (int ind = 0; ind < ledp.size(); ind++) {
                int idm = ledp.get(ind);
                if (!ds.contains(idm)) {
                    ds.add(idm);
                }
            }
        }
        for (int i = 0; i < indexN; i++) {
            if (ledp == null || !ledp.contains(i)) {
                ds.add(i);
            }
        }
        for (int no = 0; no < ds.size(); no++) {
            int ino = ds.get(no);
            SchemaInfo node = getIndexAt(ino);
            if (node != null) {
                // An index with a filter is skipped unless each part of its filter matches a known
                // condition, as buildColumnBitmap decides.
                if (node instanceof ColumnDef) {
                    Object bs = ((ColumnDef) node).getFilter();
                    if (bs != null && buildColumnBitmap(nt, columnIndex, sum, dsp, bs, tempSpace) == null) {
                        continue;
                    }
                }
                int rt = node.match(op);
                // This branch takes a negative match result, or a positive one once a function
                // choice exists. It can turn the choice into a function lookup when the condition
                // at idx has operator 1036 and its scan side holds a Constant wrapping a
                // ColumnRef.
                if (rt != 0 && (rt <= 0 || lo != null)) {
                    if (csc != 0 && sum != null && node instanceof QueryExpression) {
                        Object condition = sum.get(idx);
                        if (condition instanceof OperatorExpr && ((OperatorExpr) condition).operator == 1036) {
                            Object scanSide = vsn == 0 ? ((OperatorExpr) condition).left : ((OperatorExpr) condition).right;
                            if (scanSide instanceof Constant && ((Constant) scanSide).getValue() instanceof ColumnRef) {
                                int stp = ((QueryExpression) node).resolveColumnIndex(op);
                                if (stp >= 0) {
                                    jtt = node.getKeyName(0);
                                    lo = new FunctionNode(stp, new Object[]{vsn == 1 ? ((OperatorExpr) condition).left : ((OperatorExpr) condition).right});
                                    bno = ino;
                                    // A function choice sets the score to 0, so later nodes can
                                    // replace it only by an equal score with more keys.
                                    csc = 0;
                                    nxt = node.getKeyCount();
                                }
                            }
                        }
                    }
                } else if (csc < 0 || rt < csc || (rt == csc && node.getKeyCount() > nxt)) {
                    lo = null;
                    bno = ino;
                    csc = rt;
                    nxt = node.getKeyCount();
                    // The search stops at index 0 when a full scan is required, or at a positive
                    // match on an index already listed in ledp.
                    if (ino == 0 && isFullScanRequired() || rt > 0 && ledp != null && ledp.contains(ino)) {
                        break;
                    }
                }
            }
        }
        IndexChoice ins = null;
        // null means no index node gave a usable match.
        if (bno != Integer.MIN_VALUE) {
            ins = new IndexChoice(op, bno, csc);
            if (lo != null) {
                ins.function = lo;
                ins.keyName = jtt;
            }
        }
        return ins;
    }

    protected void applyIndexConditions(NamedTarget nt, int idx, ObjectArrayList sum, ObjectArrayList dsp, int sn, Session ctx) throws SQLException {
        // Does nothing for a table without indexes. Otherwise it works in phases: conditions on
        // this table are taken out of sum and dsp and grouped by index choice, displaced ones go
        // back, each index's groups are turned into an IndexOptimizer, and each optimizer is
        // applied through IndexCondition.apply.
        int indexN = this.getIndexCount();
        if (indexN == 0) {
            return;
        }
        ObjectMap v = new ObjectMap();
        ObjectArrayList sq = new ObjectArrayList();
        IntList ds = new IntList(); // indexes already chosen
        for (int n = 0; n < sum.size(); n++) {
            Object crn = sum.get(n);
            // Plain Conditions and entries without sides are left in sum.
            if (crn instanceof Condition) {
                continue;
            }
            PlanEntry dpt = (PlanEntry) dsp.get(n);
            if (dpt.sides == null) {
                continue;
            }
            int aim = QueryCompiler.reduceResult(dpt.columns);
            // The two sentinel results take the second branch below; for any other result the
            // entry must point at idx, either directly or as -2147483541 with idx as its last
            // column.
            if (aim != -2147483542 && aim != -2147483543) {
                if (aim != idx && (aim != -2147483541 || dpt.columns[dpt.columns.length - 1] != idx)) {
                    continue;
                }
                // When both sides end at the same position, the entry gives no index lookup; its
                // sides are cleared and it is skipped.
                if (dpt.sides.length == 2
                        && dpt.sides[0][dpt.sides[0].length - 1] == dpt.sides[1][dpt.sides[1].length - 1]) {
                    dpt.sides = null;
                    continue;
                }
                for (int i = 0; i < dpt.sides.length; i++) {
                    if (QueryCompiler.reduceResult(dpt.sides[i]) != idx) {
                        continue;
                    }
                    // ds holds the indexes already chosen exactly, so chooseBestIndex tries them
                    // first and stops at one of them on a positive match.
                    IndexChoice ins = lookupIndex(ds, dpt.flags[i], dpt.keys[i], n, i, nt, idx, sum, dsp, ctx.strictMode);
                    if (ins == null) {// no matching index found
                        continue;
                    }
                    ObjectArrayList sop = (ObjectArrayList) v.get(ins);
                    // If this choice already has conditions, the first one is moved to sq when its
                    // path is not on idx, and the new condition takes its place. If it is on idx,
                    // the new condition keeps its place in sum and only its flag for this side is
                    // cleared.
                    if (sop != null) {
                        ConditionEntry firstEntry = (ConditionEntry) sop.get(0);
                        PlanEntry dk = firstEntry.path;
                        aim = QueryCompiler.reduceResult(dk.columns);
                        if (aim != idx && (aim != -2147483541 || dk.columns[dk.columns.length - 1] != idx)) {
                            sq.add(sop.take(0));
                        } else {
                            //remove the condition
                            dpt.flags[i] = 0;
                            sop = null;
                        }
                    } else {
                        sop = new ObjectArrayList();
                    }

                    if (sop != null) {
                        // When the match is on side 0, the expression is inverted and the plan
                        // entry swapped together, so the two stay consistent.
                        if (i == 0) {
                            OperatorExpr crhs = (OperatorExpr) sum.get(n);
                            crhs.invert();
                            dpt.swap();
                        }
                        ConditionEntry ed = new ConditionEntry();
                        ed.expression = sum.take(n);
                        ed.path = (PlanEntry) dsp.take(n);
                        ed.keyName = ins.keyName;
                        ed.function = ins.function;
                        sop.add(ed);
                        v.put(ins, sop);
                        // take removed the element at n, so n is stepped back and the element that
                        // moved into slot n is visited next.
                        n--;
                        if (ins.isExact() && !ds.contains(ins.index)) {
                            ds.add(ins.index);
                        }
                    }
                    // Only the first side that yields an index is processed for this entry.
                    break;
                }
            } else {
                for (int i = 0; i < dpt.sides.length; i++) {
                    if (idx != QueryCompiler.reduceResult(dpt.sides[i])) {
                        continue;
                    }
                    // For the sentinel -2147483542 the other side must reduce to a position below
                    // idx; a negative or later position clears this side's flag instead.
                    if (aim == -2147483542) {
                        int oppo = (i == 0) ? 1 : 0;
                        int oh = -2147483542;
                        if (dpt.sides.length == 2) {
                            oh = QueryCompiler.reduceResult(dpt.sides[oppo]);
                        }
                        if (oh < 0 || oh >= idx) {
                            dpt.flags[i] = 0;
                            continue;
                        }
                    }

                    IndexChoice ins = lookupIndex(ds, dpt.flags[i], dpt.keys[i], n, i, nt, idx, sum, dsp, ctx.strictMode);
                    if (ins == null) {// no matching index found
                        continue;
                    }
                    ObjectArrayList sop;
                    // Only the first condition per index choice is kept here; a duplicate just
                    // loses its flag for this side.
                    if (v.get(ins) != null) {
                        dpt.flags[i] = 0;
                        sop = null;
                    } else {
                        sop = new ObjectArrayList();
                    }

                    if (sop != null) {
                        if (i == 0) {
                            OperatorExpr crhs = (OperatorExpr) sum.get(n);
                            crhs.invert();
                            dpt.swap();
                        }

                        ConditionEntry ed = new ConditionEntry();
                        ed.expression = sum.take(n);
                        ed.path = (PlanEntry) dsp.take(n);
                        ed.keyName = ins.keyName;
                        ed.function = ins.function;
                        sop.add(ed);
                        v.put(ins, sop);
                        n--;
                        if (ins.isExact() && !ds.contains(ins.index)) {
                            ds.add(ins.index);
                        }
                    }
                }
            }
        }
        // Conditions displaced earlier go back to the end of sum and dsp, with the first flag that
        // points at idx cleared so they are not matched to this table again.
        for (int n = 0; n < sq.size(); n++) {
            ConditionEntry sdp = (ConditionEntry) sq.get(n);
            sum.add(sdp.expression);
            for (int i = 0; i < sdp.path.sides.length; i++) {
                if (sdp.path.flags[i] != 0 && QueryCompiler.reduceResult(sdp.path.sides[i]) == idx) {
                    sdp.path.flags[i] = 0;
                    break;
                }
            }
            dsp.add(sdp.path);
        }
        if (v.size() == 0) {
            return;
        }

        //process optimized conditions
        IndexOptimizer nc = null;
        ObjectArrayList udex = new ObjectArrayList(v.size());
        for (int no = 0; no < indexN; no++) {
            // Indexes are visited in number order and the loop stops at the first missing one.
            SchemaInfo node = getIndexAt(no);
            if (node == null) {
                break;
            }

            // An exact choice on the first key column takes precedence. When it exists, or when no
            // partial choice exists, the conditions found for the other key columns of this index
            // go back to sum with this table's operator cleared.
            ObjectArrayList sqx = (ObjectArrayList) v.remove(IndexChoice.of(node.getKeyName(0), no));
            if (sqx != null || v.get(IndexChoice.partial(node.getKeyName(0), no)) == null) {
                for (int s = 0; s < node.getKeyCount(); s++) {
                    ObjectArrayList ais = (ObjectArrayList) v.remove(new IndexChoice(node.getKeyName(s), no, node.getKeyOrder(s)));
                    if (ais != null) {
                        for (int j = 0; j < ais.size(); j++) {
                            ConditionEntry sdp = (ConditionEntry) ais.get(j);
                            sum.add(sdp.expression);
                            for (int k = 0; k < sdp.path.sides.length; k++) {
                                if (sdp.path.flags[k] != 0 && QueryCompiler.reduceResult(sdp.path.sides[k]) == idx) {
                                    sdp.path.flags[k] = 0;
                                    break;
                                }
                            }
                            dsp.add(sdp.path);
                        }
                    }
                }
            }
            IndexOptimizer indexCondition = null;
            // An exact choice puts all its conditions at key position 0; a partial choice places
            // each condition at the position of its key name in the index.
            if (sqx != null) {
                indexCondition = node.newCondition();
                for (int i = 0; i < sqx.size(); i++) {
                    ConditionEntry sdp = (ConditionEntry) sqx.get(i);
                    indexCondition.add(0, sdp);
                }
            } else if (v.get(IndexChoice.partial(node.getKeyName(0), no)) != null) {
                indexCondition = node.newCondition();
                for (int s = 0; s < node.getKeyCount(); s++) {
                    ObjectArrayList ais = (ObjectArrayList) v.remove(new IndexChoice(node.getKeyName(s), no, node.getKeyOrder(s)));
                    if (ais != null) {
                        for (int i = 0; i < ais.size(); i++) {
                            ConditionEntry sdp = (ConditionEntry) ais.get(i);
                            indexCondition.add(node.indexOfKey(sdp.keyName), sdp);
                        }
                    }
                }

            } else {
                continue;
            }
            // A usable index becomes nc, and a later usable index replaces it; the others are
            // gathered in udex.
            if (isIndexUsable(node)) {
                nc = indexCondition;
            } else {
                udex.add(indexCondition);
            }
        }
        // Choices that matched no index node are left over; in that case nothing is applied, even
        // though their conditions have already left sum.
        if (v.size() > 0) {
            return;
        }
        if (nc != null) {
            // nc is merged into each other optimizer, or becomes the only one when there are none.
            if (udex.size() > 0) {
                for (int i = 0; i < udex.size(); i++) {
                    ((IndexOptimizer) udex.get(i)).merge(nc);
                }
            } else {
                udex.add(nc);
            }
            nc = null;
        }

        //process index
        for (int no = 0; no < udex.size(); no++) {
            IndexOptimizer csc = (IndexOptimizer) udex.get(no);
            // cbs keeps the used key positions and ibs the matching column positions in the index,
            // in the same order.
            IntList cbs = new IntList(csc.used.length);
            IntList ibs = new IntList(csc.used.length);
            for (int i = 0; i < csc.used.length; i++) {
                if (csc.used[i]) {
                    cbs.add(i);
                    ibs.add(csc.getIndex().getColumnPosition(i));
                }
            }
            int[] ks = ibs.toArray();
            // After sorting, types and values are gathered in column order, each through the first
            // used position that maps to that column.
            ArrayUtil.sort(ks);
            //gather
            int[] types = new int[ks.length];
            Object[] vals = new Object[ks.length];
            for (int i = 0; i < ks.length; i++) {
                int usedIndex = ibs.indexOf(ks[i]);
                types[i] = csc.types[cbs.get(usedIndex)];
                vals[i] = csc.values[cbs.get(usedIndex)];
            }

            // A single-type key needs no forced full scan, enough index columns, and used columns
            // forming positions 0 to n-1. Sorted {0, 1, 2} ends at 2 = 3-1 and passes; {0, 2} ends
            // at 2, not 1, and fails.
            boolean single = !isFullScanRequired() && csc.getIndex().getColumnCount() >= ks.length;
            if (single && ks[ks.length - 1] != ks.length - 1) {
                single = false;
            }
            if (single) {
                for (int i = 1; i < types.length; i++) {
                    // All types must be the same and none of 1081, 1078 or 1071; otherwise the
                    // multi-type encoder is used.
                    if (types[0] != types[i] || types[0] == 1081 || types[0] == 1078 || types[0] == 1071) {
                        single = false;
                        break;
                    }
                }
            }
            ColumnData csp = null;
            if (single) {// single type
                csp = new SingleKeyEncoder(types[0], ks, vals, csc.getIndex().getComparatorType());
            } else {
                csp = new KeyedValueEncoder(types, ks, vals, csc.getIndex().getComparatorType());
            }
            // Mode 1 is passed with the single-type encoder and mode 2 with the multi-type one.
            IndexCondition.apply(idx, sum, dsp, csc, single ? 1 : 2, csp, sn);
            if (csc.getIndex() instanceof ColumnDef) {
                Object bs = ((ColumnDef) csc.getIndex()).getFilter();
                if (bs != null) {
                    // When the index's filter is fully matched by conditions that are still in
                    // sum, those conditions are dropped, walking backwards so the removals do not
                    // shift positions not yet visited.
                    IntList le = buildColumnBitmap(nt, idx, sum, dsp, bs, ctx.strictMode);
                    if (le != null) {
                        for (int i = sum.size() - 1; i >= 0; i--) {
                            if (le.contains(i)) {
                                sum.removeAt(i);
                                dsp.removeAt(i);
                            }
                        }
                    }
                }
            }
        }
    }

    private ValueSource intersectStep(int tsn, AbstractCursor source, StateBuffer cursor, ValueSource v, Condition spt,
                                 Session context, String conn) throws SQLException {
        // Check the column index
        int ip = columns.find(spt.expression);
        // The value type comes from the indexed column when one exists; otherwise the session's
        // flags are used.
        int styp = ip >= 0 ? ((PageCacheBase) columns.get(ip)).getValueType() : context.flags;
        Object pp = OperatorExpr.evaluate(spt.operator, spt.right, styp, conn);
        String key = Condition.getConstraints(spt, pp);

        // The cache key chains the running result's name and this condition's key: result "A" with
        // key "B" is stored as "A&B".
        String cacheKey = v.name + "&" + key;
        // Unlike executeQuery, dynamic here comes from the condition's dynamic field rather than
        // its flag bit.
        boolean disp = spt.dynamic || getFlags() != 4096;
        ValueSource result = resultCache.get(cacheKey, disp);
        if (result != null) {
            return result;
        }
        try {
            // A running result of up to 800 rows is checked row by row through readRowsFor. A
            // larger one runs this condition as its own search and combines the two by the group
            // number tsn.
            if (v.size() <= 800L) {
                Object sop = readRowsFor(cursor, v, spt, context, conn);
                // readRowsFor may answer a LongList of row numbers or a list of objects, and the
                // wrapper is chosen to match.
                if (sop instanceof com.dorlafen.global.LongList) {
                    result = new RowSet(cacheKey, (com.dorlafen.global.LongList) sop, v.type);
                } else {
                    result = new ResultSource(cacheKey, (ObjectArrayList) sop, v.type);
                }
            } else {
                // Execute a search on an index column.
                ValueSource indexResult = executeQuery(source, cursor, spt, context, conn);
                result = QueryCompiler.combine(cacheKey, tsn, v, indexResult);
                result.nullable = indexResult.nullable;
            }
            return result;
        } finally {
            // The result is stored even when the attempt above failed, as long as the search is
            // not dynamic.
            if (!disp) {
                resultCache.put(cacheKey, result);
            }
        }
    }

    protected abstract Object readRowsFor(StateBuffer cursor, ValueSource table, OperatorExpr expr, Session conn, String format) throws SQLException;

    protected static boolean isUsableCondition(OperatorExpr expr, Session conn, String format)
            throws SQLException {
        return ExprFactory.test(expr, conn.flags, format);
    }

    /** The same test for any condition node (AbstractTableCursor/CachedTableCursor pass a ColumnReference). */
    protected static boolean passesFilter(Object expr, Session conn, String format) throws SQLException {
        return ExprFactory.test(expr, conn.flags, format);
    }

    /** isUsableCondition under the names the table classes use: the condition holds for the current row. */
    protected static boolean matchesCondition(OperatorExpr expr, Session conn, String format) throws SQLException {
        return isUsableCondition(expr, conn, format);
    }

    protected static boolean matchesKey(OperatorExpr expr, Session conn, String format) throws SQLException {
        return isUsableCondition(expr, conn, format);
    }

    protected static boolean matches(OperatorExpr expr, Session conn, String format) throws SQLException {
        return isUsableCondition(expr, conn, format);
    }

    protected boolean evaluateOperator(OperatorExpr expr, Session conn, String format) throws SQLException {
        return isUsableCondition(expr, conn, format);
    }

    /**
     * Builds a RowSet of the cached records that pass the filter and are not null.
     *
     * @param cached          The cached records
     * @param key             the cache key
     * @param reusableCursor  single cursor for scan
     * @param expr            the filter
     * @param context
     * @param timeZone
     * @return a new RowSet
     */
    protected ValueSource filterRowSet(
            ValueSource cached,
            String key,
            StateBuffer reusableCursor,
            Condition expr,
            Session context,
            String timeZone) throws SQLException {
        // The initial capacity of 200 is only a size hint; the list grows with the matches.
        ObjectArrayList lot = new ObjectArrayList(200);
        ByteCursor capacity = new ByteCursor();
        cached.start(capacity);
        Object recordId;
        // Each record is loaded into the reusable buffer; one that fails to load or has a null
        // version is skipped before the condition is tested.
        while (cached.next(capacity)) {
            recordId = cached.current(capacity);
            if (this.matchesFilter(null, recordId, reusableCursor, 1, context)) {
                if (!isNullValue(reusableCursor)) {
                    if (isUsableCondition(expr, context, timeZone)) {
                        // The current position is read again to store it; the cursor has not moved
                        // since the record was loaded.
                        lot.add(cached.current(capacity));
                    }
                }
            }
        }
        return new ResultSource(key, lot, cached.type);
    }

    /**
     * Executes an index scan for the given key part.
     *
     * @param cursor
     * @param spt
     * @param orderPath
     * @param key      the cache key
     * @param context
     * @return the scan result
     */
    protected ValueSource openIndexScan(AbstractCursor cursor, Condition spt, Object orderPath, String key,
                                   Session context) throws SQLException {
        return IndexScan.open(cursor, this, spt, orderPath, key, context);
    }

    protected int getOpenCount() {
        return openCount;
    }

    /**
     * Register the table is actively opened.
     *
     * @param cursor
     */
    protected void registerOpen(AbstractCursor cursor) {
        // Each open is counted, and a given cursor has its change count raised so it can see that
        // the table was opened again.
        openCount++;
        if (cursor != null) {
            cursor.incChangeCount();
        }
    }

    /**
     * attachIndex's name for onStart (it opens with prepareAlter, then marks the table started:
     * the two steps of PooledConnection.open). onStart may run twice that way; it only sets state.
     */
    protected void markOpen(int mode) throws SQLException {
        onStart(mode);
    }

    protected void onStart(int mode) throws SQLException {
        // A table whose data file is a MemoryFile is never left shared; the flag is cleared before
        // the base class starts the table.
        if (shared && getDataFile() instanceof MemoryFile) {
            shared = false;
        }
        super.onStart(mode);
    }

    protected void openJournal(DatabaseFile fullFile, String connectionId, int joinType) throws SQLException {
        // A journal exists only for tables with an identity column. Its file is the data file with
        // connectionId as extension, and its header is read at once.
        if (identityColumn != null) {
            DatabaseFile journalParser = fullFile.withExtension(connectionId);
            journal = new LobData((com.dorlafen.storage.FileNode) journalParser, joinType, flags);
            journal.readHeader();
        }
    }

    protected void loadMetadata(ObjectArrayList columnDefs, boolean omitHidden) {
        // Builds one field per non-null journal entry, in key order. A String entry gives a
        // nullable field of the default type 2000 with that name; an array entry also carries type
        // details.
        if (journal != null) {
            com.dorlafen.global.AlterTableSpec cp = journal.getValues();
            int[] elements = cp.keys();
            for (int i = 0; i < elements.length; i++) {
                Object ty = cp.get(elements[i]);
                if (ty != null) {
                    RowCounter ctp = new RowCounter();
                    ctp.setJournaled(true);
                    ctp.setOrdinal(elements[i]);
                    // Field slots are numbered negatively by the entry's place: the first entry
                    // gets -1 and the third gets -3. writeValue later uses this as the value's
                    // slot.
                    ctp.setRowCount(-i - 1);
                    ctp.setType(2000);
                    if (ty instanceof String) {
                        ctp.setName((String) ty);
                        ctp.setNullable(true);
                    } else {
                        // The array holds the name at 0 and, optionally, an int[] at 1 with type,
                        // length, precision, scale and a nullable flag, where 1 means nullable.
                        Object[] cpt = (Object[]) ty;
                        ctp.setName(cpt[0]);
                        ctp.setOverwriteCount(1);
                        int[] ci = (int[]) cpt[1];
                        if (ci != null) {
                            ctp.setType(ci[0]);
                            ctp.setLength(ci[1]);
                            ctp.setPrecision(ci[2]);
                            ctp.setScale(ci[3]);
                            ctp.setNullable(ci[4] == 1);
                        }
                    }
                    switch (ctp.getType()) {
                        case -7:
                        case 16:
                            ctp.setLength(1);
                            break;
                        case -6:
                            ctp.setLength(1);
                            ctp.setPrecision(4);
                            break;
                        case -5:
                            ctp.setLength(8);
                            ctp.setPrecision(20);
                            break;
                        case -3:
                        case -2:
                        case 1:
                        case 12:
                            break;
                        case 2:
                        case 3:
                            // Without a positive scale the length equals the precision. Otherwise
                            // the scale is capped at the precision and one more char is added, so
                            // precision 8 with scale 2 gives length 9.
                            if (ctp.getScale() <= 0) {
                                ctp.setScale(0);
                                ctp.setLength(ctp.getPrecision());
                            } else {
                                if (ctp.getScale() > ctp.getPrecision()) {
                                    ctp.setScale(ctp.getPrecision());
                                }
                                ctp.setLength(ctp.getPrecision() + 1);
                            }
                            // Lengths are capped at 20. Precision 25 with scale 2 first gives
                            // length 26, which becomes length 20 with precision 19 and scale 2;
                            // precision 25 with scale 0 becomes length 20 with precision 20.
                            if (ctp.getLength() > 20) {
                                ctp.setLength(20);
                                if (ctp.getScale() == 0) {
                                    ctp.setPrecision(20);
                                } else {
                                    ctp.setPrecision(19);
                                }
                                if (ctp.getScale() > ctp.getPrecision()) {
                                    ctp.setScale(ctp.getPrecision());
                                }
                            }
                            break;
                        case 4:
                            ctp.setLength(4);
                            ctp.setPrecision(11);
                            break;
                        case 5:
                            ctp.setLength(2);
                            ctp.setPrecision(6);
                            break;
                        case 6:
                        case 8:
                            ctp.setLength(8);
                            break;
                        case 7:
                            ctp.setLength(4);
                            break;
                        case 91:
                        case 92:
                        case 93:
                            ctp.setLength(8);
                            break;
                        case 1112:
                            ctp.setLength(8);
                            ctp.setScale(4);
                            break;
                        case 1115:
                            ctp.setLength(2);
                            ctp.setPrecision(5);
                            break;
                        case 1116:
                            ctp.setLength(1);
                            ctp.setPrecision(3);
                            break;
                        // Every type code not listed, the default 2000 included, gets length 0.
                        default:
                            ctp.setLength(0);
                            break;
                    }
                    // Hidden columns are left out only when omitHidden is set.
                    if (!omitHidden || !ctp.isHidden()) {
                        columnDefs.add(ctp);
                    }
                }
            }
        }
    }

    protected final Object readField(BinaryValue rowValue, RowCounter field) throws SQLException {
        // Looks the value up in the journal through the connectionId field and the field's name.
        return LobData.getValue(journal, rowValue, connectionId, field.getName());
    }

    protected void writeField(BinaryValue mrv, int jnl, Session context) throws SQLException {
        if (journal != null) {
            // identityColumn is read here; it is non-null whenever openJournal created the
            // journal.
            LobData.writeValue(journal, mrv, connectionId, identityColumn.getLength(), jnl, context);
        }
    }

    protected void commitJournal() throws SQLException {
        if (journal != null) {
            journal.flush();
        }
    }

    /**
     * Records a column rename in the journal.
     *
     * @param oldNm
     * @param newNm
     */
    public void recordColumnRename(String oldNm, String newNm) {
        if (journal != null) {
            journal.updateField(oldNm, newNm);
        }
    }

    protected void discardJournal() {
        if (journal != null) {
            // A failed flush ends quietly, and the finally block drops the journal either way, so
            // later journal calls do nothing.
            try {
                journal.flush();
            } catch (Exception ex) {
                return;
            } finally {
                journal = null;
            }
        }
    }

    protected void syncJournal() throws SQLException {
        if (journal != null) {
            journal.flushAll();
        }
    }

    /**
     * Trims the journal to the specified length.
     *
     * @param length value to be set to
     */
    protected void trimJournal(int length) throws SQLException {
        if (journal != null) {
            journal.setLength(length);
        }
    }

    protected static void writeValue(BinaryValue mrv, RowCounter field, Object pp) {
        LobData.putValue(mrv, field.getRowCount(), pp);
    }

    private ObjectArrayList renameColumns(AlterSpec newdf, boolean strict) throws SQLException {
        ObjectArrayList oldCols = null;
        try {
            // Entry 100 holds pairs of old and new names; an unknown old name fails the whole
            // alter.
            ObjectArrayList cupList = (ObjectArrayList) newdf.get(100);
            if (cupList != null) {

                boolean changed = false;
                for (int i = 0; i < cupList.size(); i++) {
                    String[] ocupNames = (String[]) cupList.get(i);
                    Column ocup = getColumn(ocupNames[0]);

                    if (ocup == null) {
                        throw SQLState.SQLException("Invalid column: " + ocupNames[0], 213249);
                    }
                    if (!ocupNames[0].equals(ocupNames[1])) {
                        // A virtual column is renamed in the journal, which is flushed once after
                        // all pairs; a LOB column cannot be renamed, and other columns are only
                        // collected.
                        if (ocup.isVirtual()) {
                            recordColumnRename(ocupNames[0], ocupNames[1]);
                            changed = true;
                            if (oldCols == null) {
                                oldCols = new ObjectArrayList(1);
                            }
                            oldCols.add(ocup);
                        } else if (ocup.isLob()) {
                            throw SQLState.SQLException("LobNoSQL column CAN NOT be " + ocupNames[0], 143360);
                        } else {
                            // With lower-case names not allowed, the new name is upper-cased:
                            // "price" becomes "PRICE".
                            if (!strict) {
                                ocupNames[1] = ocupNames[1].toUpperCase();
                            }
                            if (oldCols == null) {
                                oldCols = new ObjectArrayList(1);
                            }
                            oldCols.add(ocup);
                        }
                    }
                    // Every listed column gets the new name, unchanged pairs too, and is stored
                    // back in the catalog under its old name.
                    ocup.setName(ocupNames[1]);
                    getCatalog().put(ocupNames[0], ocup);
                }
                if (changed) {
                    commitJournal();
                }
            }
        } catch (SQLException ex) {
            // Any failure is rethrown with the table name prefixed.
            throw SQLState.setNextException("Failed to alter table " + getName() + ":"
                    + ex.getMessage(), ex);
        }
        // null when no pair changed a name; otherwise the columns whose names changed.
        return oldCols;
    }

    protected int alterTable(QualifiedName name, AlterSpec newdf, int bfs, BaseConnection context) throws SQLException {

        ensureOpen();
        String newName = null;
        // The last name in entry 15 becomes the new table name, unless it equals the data file's
        // name ignoring case.
        if (newdf.get(15) != null) { // rename table
            ObjectArrayList cpt = (ObjectArrayList) newdf.get(15);
            newName = (String) cpt.get(cpt.size() - 1);
            if (newName.equalsIgnoreCase(getDataFileName())) {
                newName = null;
            }
        }
        int rx = 0;
        // The property defaults to true when absent, which keeps the new names' case.
        boolean strict = ConnectionSettings.getBoolean(context.getConnectionInfo().properties, "allowLowerCaseFieldName", true);
        //rename first
        ObjectArrayList af = renameColumns(newdf, strict);
        //added columns
        ObjectArrayList ntw = (ObjectArrayList) newdf.get(99);
        //modified columns
        ObjectArrayList besp = (ObjectArrayList) newdf.get(102);
        //deleted columns
        ObjectArrayList cupList = (ObjectArrayList) newdf.get(73);
        if (af != null) {
            // Renames alone, with nothing added, changed or dropped, are recorded through
            // recordRenames.
            if (ntw == null && besp == null && cupList == null && af.size() > 0) {
                // simple renaming columns only
                this.recordRenames(af, context.getConnectionInfo());
            }
            if (af.size() == 0) {
                af = null;
            }
        }
        if (ntw == null && besp == null && cupList == null && af == null) {
            // With only a table rename, or nothing at all, no rows are copied: just the journal's
            // name is changed.
            if (newName != null) {
                rx = this.registerIndexName(newName);
            }
        } else {
            // Each column becomes a pair: slot 0 for a new or changed definition, slot 1 for the
            // current column, found through odmap by name.
            Column[] odp = this.getAlterColumns();
            ObjectArrayList coq = new ObjectArrayList(odp.length + 5);
            ObjectMap odmap = new ObjectMap(odp.length, true);
            for (int i = 0; i < odp.length; i++) {
                Object[] doj = new Object[]{null, odp[i]};
                coq.add(doj);
                odmap.put(odp[i].getName(), doj);
            }
            ObjectMap addedColumns = new ObjectMap(5, true);
            if (ntw != null) {
                for (int i = 0; i < ntw.size(); i++) {
                    ColumnMeta cup = (ColumnMeta) ntw.get(i);
                    // Adding a column whose name already exists fails; a new pair is made for each
                    // added name.
                    if (getColumn(cup.getTargetName()) != null) {
                        throw SQLState.SQLException("Refuse to add an existed column "
                                + cup.getTargetName(), 213249);
                    }
                    Object[] doj = (Object[]) odmap.get(cup.getTargetName());
                    if (doj == null) {
                        doj = new Object[]{cup, null};
                        coq.add(doj);
                        odmap.put(cup.getTargetName(), doj);
                        addedColumns.put(cup.getTargetName(), cup);
                    } else {
                        doj[0] = cup;
                    }
                }
            }
            if (besp != null) {
                for (int i = 0; i < besp.size(); i++) {
                    ColumnMeta cup = (ColumnMeta) besp.get(i);
                    Column ocup = getColumn(cup.getTargetName());
                    // A changed column must exist in the table or be one just added; its pair
                    // takes the new definition in slot 0.
                    if (ocup == null) {
                        ocup = (Column) addedColumns.get(cup.getTargetName());
                        if (ocup == null) {
                            throw SQLState.SQLException("Refuse to modify an inexistent column "
                                    + cup.getTargetName(), 213249);
                        }
                    }

                    Object[] doj = (Object[]) odmap.get(cup.getTargetName());
                    if (doj == null) {
                        doj = new Object[]{null, ocup};
                        coq.add(doj);
                        odmap.put(ocup.getName(), doj);
                    }
                    if (doj != null) {
                        doj[0] = cup;
                    }
                }
            }

            ObjectArrayList rcs = this.getPendingReferences(context.getConnectionInfo());
            ObjectArrayList rcc = new ObjectArrayList();
            if (cupList != null) {
                for (int i = 0; i < cupList.size(); i++) {
                    String ocu = (String) cupList.get(i);
                    Column cup = getColumn(ocu);
                    if (cup == null) {
                        cup = (Column) addedColumns.get(ocu);
                        if (cup == null) {
                            throw SQLState.SQLException("Refuse to drop an inexistent column "
                                    + ocu, 213249);
                        }
                    } else {
                        // A dropped column present in the table is first taken out of the pending
                        // index lists.
                        this.removeFromIndexes(rcs, 73, cup);
                    }

                    Object[] doj = (Object[]) odmap.get(ocu);
                    if (doj == null) {
                        rcc.add(cup);
                    } else {
                        // Clearing both slots marks the pair for removal below; virtual columns
                        // are also listed in rcc.
                        doj[1] = null; //drop column
                        doj[0] = null;
                        if (cup.isVirtual()) {
                            rcc.add(cup);
                        }
                    }
                }
            }

            // Walks backwards so that removing a pair does not shift the pairs not yet checked.
            for (int i = coq.size() - 1; i >= 0; i--) {
                Object[] doj = (Object[]) coq.get(i);
                if (doj[0] == null && doj[1] == null) {
                    coq.removeAt(i);
                }
            }

            if (coq.size() == 0) {
                // When no column remains, the journal is saved and the negated count comes back: 3
                // saved entries give -3.
                return -finishJournal(context, context.getConnectionInfo());
            }


            ObjectArrayList cols = new ObjectArrayList(odp.length);
            ObjectArrayList columnsList = new ObjectArrayList(odp.length);
            ObjectArrayList os = new ObjectArrayList(odp.length);
            ObjectArrayList columnRefs = new ObjectArrayList(odp.length);
            ObjectArrayList elist = new ObjectArrayList(odp.length);
            ObjectArrayList map = new ObjectArrayList(odp.length);
            ObjectArrayList targetColumns = new ObjectArrayList(coq.size());
            ObjectArrayList sr = new ObjectArrayList();
            Column acd = null;
            // A pair with only a current column is cloned and sorted by category; a pair with both
            // slots keeps the current column's value under the new definition; a pair with only a
            // new definition adds a field, virtual ones going to sr. A LOB column in any slot goes
            // to acd.
            for (int i = 0; i < coq.size(); i++) {
                Object[] cpt = (Object[]) coq.get(i);
                Column ocup = (Column) cpt[0];
                Column cup = (Column) cpt[1];
                if (cup != null) {
                    if (ocup == null) { //new column
                        Column nup = (Column) cup.clone();
                        switch (cup.getCategory()) {
                            case 1:
                                if (cup.isLob()) {
                                    acd = nup;
                                    break;
                                }
                                columnsList.add(nup);
                                cols.add(cup);
                                targetColumns.add(nup);
                                break;
                            case 2:
                                columnRefs.add(nup);
                                os.add(cup);
                                targetColumns.add(nup);
                                break;
                            case 4:
                                map.add(nup);
                                elist.add(cup);
                                sr.add(nup);
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (ocup.isLob()) {
                            acd = ocup;
                        } else {
                            map.add(ocup);
                            elist.add(cup);
                            if (ocup instanceof ColumnMeta
                                    && ((ColumnMeta) ocup).getTargetName().equalsIgnoreCase(cup.getName())) {
                                ((ColumnMeta) ocup).setTargetName(cup.getName());
                            }
                            targetColumns.add(ocup);
                        }
                    }
                } else {
                    if (ocup.isLob()) {
                        acd = ocup;
                    } else {
                        if (ocup.isVirtual()) {
                            sr.add(ocup);
                        } else {
                            targetColumns.add(ocup);
                        }
                    }
                }
            }

            // References come in pairs of file and index list, so the loop steps twice per pass;
            // the built scripts are stored in entry 5 of the alter spec.
            if (rcs != null) {
                StringBuffer altls = new StringBuffer();
                for (int i = 0; i < rcs.size(); i++) {
                    DatabaseFile indName = (DatabaseFile) rcs.get(i++);
                    ObjectArrayList ois = (ObjectArrayList) rcs.get(i);
                    if (ois.size() > 0) {
                        altls.append(IndexScript.build(name, newName, indName, ois, context.getConnectionInfo()));
                    }
                }
                if (altls.length() > 0) {
                    newdf.put(5, altls.toString());
                }
            }
            // construct the expression list for the new columns
            ObjectArrayList expressions = LobData.filterLobs(targetColumns, sr, acd, false, context.getConnectionInfo());
            // acn counts the category 2 columns, which are moved to the front of map and elist so
            // the copy handles them first.
            int acn = os.size();
            map.insertAll(0, columnRefs);
            elist.insertAll(0, os);
            AbstractTable destTable = null;
            try {
                DatabaseFile dop = this.getDataFile();
                // Rows are copied into a temporary file named with the prefix "TMPA" and the data
                // file's extension; that copy is then opened and prepared as the target table.
                DatabaseFile tempFile = dop.createTemp("TMPA", dop.getExtension());
                rx = this.copyRowsForAlter(2, false, tempFile, targetColumns,
                        expressions, strict, bfs, context.getConnectionInfo(), context);
                destTable = openAlterTable(this.getFlags(), tempFile, bfs, context.getConnectionInfo(), context);
                destTable.prepareAlter(bfs, context.getConnectionInfo());

                Column[] startUp = new Column[map.size()];
                for (int i = 0; i < startUp.length; i++) {
                    startUp[i] = destTable.getColumn(((Column) map.get(i)).getName());
                }
                Column[] endUp = new Column[columnsList.size()];
                for (int i = 0; i < endUp.length; i++) {
                    endUp[i] = destTable.getColumn(((Column) columnsList.get(i)).getName());
                }
                this.copyAlterRows(destTable, cols, endUp, elist, startUp, acn, context.session, context.getConnectionInfo());
                this.finishJournal(context, context.getConnectionInfo());
                if (newName == null) {
                    newName = this.getDataFile().getBaseName();
                }
                // Without a new name, the target keeps the current data file's base name.
                destTable.registerIndexName(newName);
            } finally {
                // The target is released in every case, when the copy fails too.
                if (destTable != null) {
                    destTable.releaseAlter(bfs, -1);
                    destTable = null;
                }
            }
        }
        return rx;
    }

    /** QueryCompiler's name for rebuildTable (CLONE/COPY of a table through its cursor's cloner). */
    public int cloneInto(int streamIndex, QualifiedName name, DatabaseFile outputTable, int lower, BaseConnection context) throws SQLException {
        return rebuildTable(streamIndex, name, outputTable, lower, context);
    }

    /**
     * Rebuilds the table into the given output file.
     */
    protected int rebuildTable(int streamIndex, QualifiedName name, DatabaseFile outputTable, int lower, BaseConnection context) throws SQLException {
        // Works like alterTable with no changes: every column is cloned as is and sorted by the
        // same categories, then rows are copied into outputTable.
        ensureOpen();
        int rx = 0;
        boolean strict = ConnectionSettings.getBoolean(context.getConnectionInfo().properties, "allowLowerCaseFieldName", true);
        Column[] odp = this.getAlterColumns();
        ObjectArrayList cols = new ObjectArrayList(odp.length);
        ObjectArrayList columnsList = new ObjectArrayList(odp.length);
        ObjectArrayList os = new ObjectArrayList(odp.length);
        ObjectArrayList columnRefs = new ObjectArrayList(odp.length);
        ObjectArrayList elist = new ObjectArrayList(odp.length);
        ObjectArrayList map = new ObjectArrayList(odp.length);
        ObjectArrayList targetColumns = new ObjectArrayList(odp.length);
        ObjectArrayList sr = new ObjectArrayList();
        Column acd = null;
        for (int i = 0; i < odp.length; i++) {
            Column ocup = odp[i];
            Column cup = (Column) ocup.clone();
            switch (ocup.getCategory()) {
                case 1:
                    if (ocup.isLob()) {
                        acd = cup;
                        break;
                    }
                    columnsList.add(cup);
                    cols.add(ocup);
                    targetColumns.add(cup);
                    break;
                case 2:
                    columnRefs.add(cup);
                    os.add(ocup);
                    targetColumns.add(cup);
                    break;
                case 4:
                    map.add(cup);
                    elist.add(ocup);
                    sr.add(cup);
                    break;
                default:
                    break;
            }
        }

        // construct the expression list for the new columns
        ObjectArrayList expressions = LobData.filterLobs(targetColumns, sr, acd, false, context.getConnectionInfo());
        int acn = os.size();

        map.insertAll(0, columnRefs);
        elist.insertAll(0, os);
        AbstractTable destTable = null;
        try {
            rx = this.copyRowsForAlter(streamIndex, false, outputTable, targetColumns,
                    expressions, strict, lower, context.getConnectionInfo(), context);
            destTable = openAlterTable(this.getFlags(), outputTable, lower, context.getConnectionInfo(), context);
            destTable.prepareAlter(lower, context.getConnectionInfo());
            Column[] beforeColumn = new Column[map.size()];
            for (int i = 0; i < beforeColumn.length; i++) {
                beforeColumn[i] = destTable.getColumn(((Column) map.get(i)).getName());
            }
            Column[] afterColumn = new Column[columnsList.size()];
            for (int i = 0; i < afterColumn.length; i++) {
                afterColumn[i] = destTable.getColumn(((Column) columnsList.get(i)).getName());
            }

            this.copyAlterRows(destTable, cols, afterColumn, elist, beforeColumn, acn, context.session, context.getConnectionInfo());
        } finally {
            if (destTable != null) {
                destTable.releaseAlter(lower, -1);
                destTable = null;
            }
        }
        // Index files whose base name starts with the data file's name, ignoring case, are renamed
        // to match the output. Data "ORDERS" with output "COPY" turns "ORDERS_X" into "COPY_X" and
        // "ORDERS" into "COPY".
        ObjectArrayList refs = this.getPendingReferences(context.getConnectionInfo());
        if (refs != null) {
            StringBuffer altls = new StringBuffer();
            for (int i = 0; i < refs.size(); i++) {
                DatabaseFile indName = (DatabaseFile) refs.get(i++);
                String str = indName.getBaseName();
                String dop = this.getDataFile().getBaseName();
                if (str.toLowerCase().startsWith(dop.toLowerCase())) {
                    String nm;
                    if (str.length() == dop.length()) {
                        nm = outputTable.getBaseName();
                    } else {
                        nm = outputTable.getBaseName()
                                + str.substring(dop.length());
                    }
                    indName = indName.withName(nm, indName.getExtension());
                }
                ObjectArrayList ois = (ObjectArrayList) refs.get(i);
                if (ois.size() > 0) {
                    altls.append(IndexScript.build(name, null, indName, ois, context.getConnectionInfo()));
                }
            }
            if (altls.length() > 0) {
                // The scripts run on a new statement, which is always closed, and their update
                // count is added to the result.
                Statement stmt = context.createStatement();
                try {
                    rx += stmt.executeUpdate(altls.toString());
                } finally {
                    stmt.close();
                }
            }
        }
        return rx;
    }

    protected String getDataFileName() {
        // A table with one name uses the data file's base name; any other table uses its own name.
        if (usesSingleName()) {
            return getDataFile().getBaseName();
        }
        return getName();
    }

    protected String getQualifiedName() {
        if (usesSingleName()) {
            return getDataFile().getBaseName();
        }
        return getDataFile().getBaseName() + "_" + getName();
    }

    protected String qualifyName(String name) {
        // With base name "DATA", name "T1" becomes "DATA_T1"; a table with one name keeps "T1".
        if (usesSingleName()) {
            return name;
        }
        return getDataFile().getBaseName() + "_" + name;
    }

    protected void removeFromIndexes(ObjectArrayList indexes, int operator, Column column) {
        if (indexes != null) {
            for (int i = 0; i < indexes.size(); i++) {
                // The list alternates file and index list, so ++i skips the file; only operator 73
                // removes matching index definitions.
                ObjectArrayList ois = (ObjectArrayList) indexes.get(++i);
                for (int e = ois.size() - 1; e >= 0; e--) {
                    if (matchesColumn((ColumnDef) ois.get(e), column)) {
                        switch (operator) {
                            case 73:
                                ois.removeAt(e);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    protected int finishJournal(BaseConnection conn, Session connId) throws SQLException {
        int n = 0;
        // Returns the count saved by the journal, or 0 without one; the journal is dropped
        // afterwards.
        if (journal != null) {
            n = journal.saveAll();
            journal = null;
        }
        return n;
    }

    protected int registerIndexName(String baseName) throws SQLException {
        // Without a journal nothing is renamed and 0 is returned.
        if (journal != null) {
            return journal.setName(qualifyName(baseName));
        }
        return 0;
    }

    protected void recordRenames(ObjectArrayList indv, Session context) throws SQLException {
    }

    protected Column[] getAlterColumns() {
        // The alter hooks throw by default, so alterTable and rebuildTable work only on subclasses
        // that override them.
        throw new UnsupportedOperationException("Not supported yet for alter table.");
    }

    protected int copyRowsForAlter(int streamIndex, boolean readUnCommited, DatabaseFile outputTable,
                                   ObjectArrayList columns, ObjectArrayList during, boolean strict,
                                   int lower, Session connId, BaseConnection conn) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet for alter table.");
    }

    protected AbstractTable openAlterTable(int flag, DatabaseFile table,
                                           int lower, Session connId, BaseConnection conn) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet for alter table.");
    }

    protected void copyAlterRows(AbstractTable destTable, ObjectArrayList cols,
                                 Column[] endUp, ObjectArrayList clist, Column[] newMap, int acn,
                                 ConnectionContext pidc, Session connId) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet for alter table.");
    }

    protected ObjectArrayList getPendingReferences(Session connId) throws SQLException {
        return null;
    }

    protected boolean matchesColumn(ColumnDef bsdft, Column cup) {
        return false;
    }

    protected int getDefaultFlags(DatabaseFile fullFile, Session context) {
        return 101;
    }

    protected IndexBase[] createIndexes(int flag, PageContext[] cs, int ts, Session context) throws SQLException {
        // Every index is built with the fixed value 48 and the connection's charset.
        return IndexFactory.create(cs, ts, (short) 48, context, context.charset);
    }

    protected abstract void logOperation(IndexListener e, DatabaseFile indexParser, PageCacheBase spec, int dept, Session context) throws SQLException;

    protected abstract NamedTarget getCacheStore();

    protected abstract void cacheRow(long pageId, Object rowData);

    /*
     * The names MemoryTable and IndexBase give the row view: its lock, and loading the row that
     * index expressions are evaluated against (cacheRow).
     */
    protected Object getLock() {
        return getCacheStore();
    }

    protected void setCurrentRow(long pageId, Object rowData) {
        cacheRow(pageId, rowData);
    }

    protected void loadRow(long pageId, Object rowData) {
        cacheRow(pageId, rowData);
    }

    /**
     * Checks whether writing coldp at pageId would give index base a duplicate key, under the
     * index lock taken here.
     */
    protected void insertKeyValue(AbstractCursor cursor, IndexBase base, long pageId, Object tn, Object coldp, int vsn, String format) throws SQLException {
        // locks the index for modification
        LobResource il = base.lock(flags, false, vsn);
        try {
            Object key = null;
            // cacheRow sets the row that the filter and key expressions read, so loading and
            // evaluating happen under the cache store's monitor, keeping other threads from
            // swapping the row in between.
            synchronized (getCacheStore()) {
                cacheRow(pageId, coldp);
                if (base.getFilter() != null
                        && !ExprFactory.test(base.getFilter(),
                        base.getValueType(), format)) {
                    // A row outside the index filter has no key, so there is nothing to check.
                    return;
                }
                key = ExprFactory.evaluate(base.getKeyExpression(),
                        base.getValueType(), format);
            }

            // When the second row image tn also passes the filter and gives the same key, the key
            // is unchanged and no duplicate check is needed.
            if (tn != null) {
                synchronized (getCacheStore()) {
                    cacheRow(pageId, tn);
                    if ((base.getFilter() == null
                            || ExprFactory.test(base.getFilter(),
                            base.getValueType(), format))
                            && ValueConverter.isEqual(key, ExprFactory.evaluate(base.getKeyExpression(),
                            base.getValueType(), format), false)) {
                        return;
                    }
                }
            }

            byte[] kc = base.encodeKey(key, format);
            // find returns 0 when no entry holds the key. MemoryTable and CachedTableCursor
            // cursors refine the match through their own scans.
            long dup = base.find(kc);

            if (cursor instanceof MemoryTable) {
                dup = ((MemoryTable) cursor).seekRow(base,
                        (int) dup, kc, key, format);
            } else if (cursor instanceof CachedTableCursor) {
                dup = ((CachedTableCursor) cursor).scanRange(base,
                        dup, kc, key, format);
            }
            // A match on the same record is not a conflict: with pageId 57, a hit on 57 passes and
            // a hit on 58 fails, naming record 58.
            if (dup != 0 && dup != pageId) {
                throw SQLState.SQLException("Failed to insert a duplicate key for conflict with record " + dup, 143360);
            }

        } finally {
            // The index lock is released on every path, the early returns included.
            LobResource.release(il);
        }
    }

    protected final void detachCursor(AbstractCursor sc) {
        if (sc instanceof Callback) {
            unregisterCursor((Callback) sc);
        }
    }

    /** The number of rows; exact asks for a count even when it is costly. */
    public abstract long countRows(boolean exact, int mode) throws SQLException;

    /** countRows under the name TableOperation uses. */
    public long getRowCount(boolean exact, int mode) throws SQLException {
        return countRows(exact, mode);
    }

    public abstract void updateRecord(LogEntry e) throws SQLException;

    public abstract void markDeleted(LogEntry e, boolean link) throws SQLException;

    /** DocumentTable's name for releaseCursor (run before a change is written; ConstrainedTable calls it so). */
    protected void prepareWrite(AbstractCursor source) throws SQLException {
        releaseCursor(source);
    }

    protected void releaseCursor(AbstractCursor source) throws SQLException {
        // The result cache is cleared before anything else, so searches after a write never return
        // older results.
        if (resultCache != null) {
            resultCache.clear();
        }
        if (openCursors.size() == 0) {
            return;
        }
        // Nothing more is done when no cursor is open or when source is the only one.
        if (openCursors.size() <= 1 && openCursors.size() == 1
                && openCursors.get(0) == source) {
            return;
        }
        WorkQueue obs = new WorkQueue(this);
        if (openCursors.size() <= 0) {
            return;
        }
        // The WorkQueue is registered as an observer before any cursor gets it, so changes
        // announced after this point reach it.
        addObserver(obs);
        synchronized (openCursors) {
            for (int i = openCursors.size() - 1; i >= 0; i--) {
                // Cursors are taken from the end; source is put back at the end of the list, every
                // other cursor gets the queue and is added as its waiter.
                Callback cursor = (Callback) openCursors.take(i);
                if (cursor == source) {
                    openCursors.add(cursor);
                    cursor = null;
                    continue;
                }
                cursor.handle(obs);
                obs.addWaiter(cursor);
            }
        }
    }

    protected final void registerCursor(Callback cursor) {
        synchronized (openCursors) {
            openCursors.add(cursor);
        }
    }

    protected final void unregisterCursor(Callback cursor) {
        synchronized (openCursors) {
            openCursors.remove(cursor);
        }
    }

    /**
     * Add an observer to watch the state of data update
     *
     * @param o the observer
     */
    private void addObserver(WorkQueue o) {
        synchronized (observers) {
            observers.add(o);
        }
    }

    /**
     * Removes an observer to watch the state of data update
     *
     * @param o the observer
     */
    protected final void removeObserver(WorkQueue o) {
        synchronized (observers) {
            observers.remove(o);
        }
    }

    /* WorkQueue's names: its id is the row count when it was made (rows above it came later). */
    protected long allocateId(boolean exact, int mode) throws SQLException {
        return countRows(exact, mode);
    }

    protected final void releaseQueue(WorkQueue o) {
        removeObserver(o);
    }

    final boolean hasObservers() {
        return observers.size() > 0;
    }

    protected final void notifyObservers(ValueWrapper except) {
        // Every registered queue gets the value, in registration order, under the observers
        // monitor.
        synchronized (observers) {
            for (int i = 0; i < observers.size(); i++) {
                WorkQueue nc = (WorkQueue) observers.get(i);
                nc.enqueue(except);
            }
        }
    }

    protected final void notifyRowDeleted(long row) {
        // The size check skips locking when no one observes; each queue marks the row as seen.
        if (observers.size() > 0) {
            synchronized (observers) {
                for (int i = 0; i < observers.size(); i++) {
                    WorkQueue nc = (WorkQueue) observers.get(i);
                    nc.markSeen(ValueConverter.toLong(row));
                }
            }
        }
    }

    /**
     * Test if it is updatable
     *
     * @param context Session
     * @return true if it is updatable
     */
    protected boolean isUpdatable(Session context) {
        return true;
    }

    protected boolean requiresSync() throws SQLException {
        return false;
    }

    protected Object getDefaultValue(String cnm) throws SQLException {
        return null;
    }

    protected ObjectArrayList listRows(int filter, boolean forward, String format) throws SQLException {
        return new ObjectArrayList(0);
    }

    protected void beforeAlter(boolean sq, boolean deleted, int flag, Session connId) throws SQLException {
    }

    /**
     * Attaches this table to the DataSet when opening the DataSet.
     *
     * @param ds         The data set
     * @param ippc       The open mode of the data set
     * @param lower
     * @param openFlag
     * @param connId
     * @param isReadOnly
     */
    protected void attachIndex(ParameterExpr ds, int ippc, int lower, int openFlag, Session connId, boolean isReadOnly)
            throws SQLException {
        // Order matters: open first, then mark started, then run beforeAlter. The schema name is
        // copied to the data set's owner only when the owner has none, and the open mode is set
        // last.
        this.prepareAlter(lower, connId);
        this.markOpen(lower);
        this.beforeAlter(isReadOnly, false, lower, connId);
        if (getSchemaName() != null && ds.owner.getSchema() == null) {
            ds.owner.setSchema(getSchemaName());
        }
        ds.setOpenMode(ippc);
    }

    protected int getMaxDepth() throws SQLException {
        return 8;
    }


    /**
     * Checks if a file can be created.
     *
     * @param lower
     * @param left
     * @param parser
     * @param tmp
     * @return false if the file exists and left is set
     * @exception SQLException if the file is a directory or already exists
     */
    public static boolean checkFileCreate(int lower, boolean left, DatabaseFile parser, boolean tmp) throws SQLException {
        // A directory of that name always fails. With left set, an existing file gives false. A
        // non-empty file fails, as does any file when tmp is set and its name lacks the "TMP"
        // prefix: an empty "TMPA1" gives true, an empty "DATA" with tmp fails.
        if (parser.exists()) {
            if (!parser.isFile()) {
                throw SQLState.SQLException(DdlStatement.statementKeyword(lower)
                        + " failed because " + parser
                        + " is a directory with the same name.", 245760);
            } else if (left) {
                return false;
            } else if (tmp && !parser.getBaseName().startsWith("TMP") || parser.length() > 0L) {
                throw SQLState.SQLException(DdlStatement.statementKeyword(lower)
                        + " failed because " + parser + " exists.", 786710);
            }
        }
        return true;
    }

    /** BaseConnection's name for checkFileExists (DROP TABLE [IF EXISTS]). */
    public static boolean isSupported(int lower, boolean left, DatabaseFile parser) throws SQLException {
        return checkFileExists(lower, left, parser);
    }

    /** BaseConnection's name for prepareAlter: the table is opened for the statement. */
    public void bind(int mode, Session options) throws SQLException {
        prepareAlter(mode, options);
    }

    /**
     * Check if a file exists, or the action fails.
     *
     * @param lower
     * @param left
     * @param parser
     * @return true if the file exists, false if it doesn't and left is set
     * @exception SQLException if the file doesn't exist or it is a directory
     */
    public static boolean checkFileExists(int lower, boolean left, DatabaseFile parser) throws SQLException {
        // A file gives true and a directory always fails; a missing file gives false with left set
        // and fails otherwise.
        if (parser.isFile()) {
            return true;
        } else if (parser.isDirectory()) {
            throw SQLState.SQLException("Failed to " + DdlStatement.statementKeyword(lower) + " "
                    + parser + " because it is a directory, not a file.", 212992);
        } else if (left) {
            return false;
        } else {
            throw SQLState.SQLException("Failed to  " + DdlStatement.statementKeyword(lower) + " "
                    + parser + " because it doesn't exist.", 212992);
        }
    }


}
