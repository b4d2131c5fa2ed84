package com.dorlafen.sql;

import com.dorlafen.filter.Predicate;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A FROM-clause source over a table cursor (004 calls it DataSet): the query compiler and the
 * result sets read a table through it. The cursor (an AbstractCursor; 003 CachedTable) is held
 * under the names its users give it: table (003), cursor (BaseConnection), owner (AbstractTable)
 * and columns (QueryCompiler.matchColumns); the cursor's owner is this source (AbstractCursor
 * reopens a closed handle through it). The row state the cursor moves is one StateBuffer of the
 * cursor's table, taken on first use (getCursor = getBuffer = getStateBuffer). Rows locked through
 * the source (an updatable result) are held until unlocked or released.
 * <p>
 * Subclasses (003 CursorBase) position the cursor by row key or by a row-id cursor (seekToKey,
 * seekToPosition: what matches/accepts do) and read its values (getValueOf).
 */
public abstract class ParameterExpr extends ExecutableStatement {

    public final AbstractCursor table;

    public final AbstractCursor cursor;

    public final AbstractCursor owner;

    public final AbstractCursor columns;

    private StateBuffer buffer;

    private int openMode;

    /** Whether release has given the cursor back (the source's one use of it). */
    private boolean released;

    /** Row id of each row locked here -> {lock token, the lock}. */
    private final Map<Long, Object[]> locks = new HashMap<Long, Object[]>();

    protected ParameterExpr(AbstractCursor cursor, String alias, Session session) {
        super(fromItem(cursor).getName(), session);
        this.table = cursor;
        this.cursor = cursor;
        this.owner = cursor;
        this.columns = cursor;
        setAlias(alias);
        setCatalog(fromItem(cursor).getCatalog());
        setSchema(fromItem(cursor).getSchema());
        // from now on the cursor's owner is this source (the FROM item's name is copied above)
        cursor.setOwner(this);
        // released again by release(int)
        cursor.incUseCount();
    }

    /**
     * The name the cursor was opened for: the FROM item it keeps as its owner until a source takes
     * it over (AbstractCursor's constructor), else the cursor itself.
     */
    private static com.dorlafen.connection.QualifiedName fromItem(AbstractCursor cursor) {
        Object item = cursor.getOwner();
        return item instanceof com.dorlafen.connection.QualifiedName
                ? (com.dorlafen.connection.QualifiedName) item : cursor;
    }

    /** How the source was opened (AbstractTable.attachIndex). */
    public void setOpenMode(int mode) {
        openMode = mode;
    }

    public int getOpenMode() {
        return openMode;
    }

    /** What the source was made from (the function of FROM f(args)), or null. */
    public Object getProvider() {
        return getOwner();
    }

    /** The table of the cursor; it copies itself for CLONE/COPY TABLE (rebuildTable). */
    public AbstractTable getCloner() throws SQLException {
        return cursor.getHandle();
    }

    /** The row state the cursor moves, taken from the cursor's table on first use. */
    public StateBuffer getCursor() throws SQLException {
        if (buffer == null)
            buffer = cursor.getHandle().getOrCreateStatement(cursor, 1);
        return buffer;
    }

    public StateBuffer getBuffer() throws SQLException {
        return getCursor();
    }

    public StateBuffer getStateBuffer() throws SQLException {
        return getCursor();
    }

    /** The table of the cursor, whose rows the cursor walks (CursorBase.hasNext asks it). */
    public AbstractTable getRowSet() throws SQLException {
        return cursor.getHandle();
    }

    /**
     * The id of the row the cursor is on (the version of its row state): the key
     * (getCurrentValue) a result keeps and the row changes go by.
     */
    public long getRowId() throws SQLException {
        return getCursor().getVersion();
    }

    public Object getCurrentValue() throws SQLException {
        return com.dorlafen.global.ValueConverter.toRowValue(getRowId());
    }

    /** The current value as a long: the row id (a join's FULL pass looks up by it). */
    public long longValue() throws SQLException {
        return getRowId();
    }

    /**
     * The number of the row the cursor is on, as its table counts them (the record number of a
     * DBF or text table; an Access row's 1-based position): what RECNO() gives.
     */
    public long getRowNumber() throws SQLException {
        return cursor.getHandle().getRecordNumber(getCursor());
    }

    /** The index rows of the source's table (DatabaseMetaData.getIndexInfo/getPrimaryKeys, 51/52). */
    protected com.dorlafen.global.ObjectArrayList openResult(int type, boolean unique, String charset)
            throws SQLException {
        return cursor.getHandle().listRows(type, unique, charset);
    }

    /** Where the cursor stands in its table. */
    public int getPosition() throws SQLException {
        return cursor.getPosition();
    }

    /* The row changes of ExecutableStatement under the subclasses' and the cursor's names. */

    /** Adds a row (CursorBase: through the table). */
    protected abstract Object computeResult(Column[] columns, Object[] values, ResultSetHolder holder)
            throws SQLException;

    /** Loads the rows of a result set (CursorBase: through the table). */
    protected abstract int populateRows(Column[] columns, ResultSet rows) throws SQLException;

    protected Object execute(Column[] columns, Object[] values, ResultSetHolder holder) throws SQLException {
        return computeResult(columns, values, holder);
    }

    protected int mapRows(Column[] columns, ResultSet rows) throws SQLException {
        return populateRows(columns, rows);
    }

    /**
     * Hands the table the conditions of a plan an index of it can serve (QueryCompiler's
     * push-down calls applyLimit(source, conditions, plan entries, join type) on each source):
     * 004 AbstractTable.applyIndexConditions turns them into index conditions.
     */
    protected void applyLimit(int idx, com.dorlafen.global.ObjectArrayList exprs,
            com.dorlafen.global.ObjectArrayList plan, int joinType) throws SQLException {
        cursor.openHandle().applyIndexConditions(this, idx, exprs, plan, joinType, getContext());
    }

    /** Changes the row of key (the cursor's evaluate: the table's update). */
    protected Object evaluateExpr(Object key, Object version, Object[] columns, Object[] values, int[] offsets,
            boolean document) throws SQLException {
        return cursor.evaluate(key, version, columns, values, offsets, document);
    }

    /** Removes the row of key (the cursor's skip: the table's delete). */
    protected boolean checkCondition(Object key, boolean before) throws SQLException {
        return cursor.skip(key, before);
    }

    /**
     * Changes (or, with delete, removes) the row the source is on: ExecutableStatement.matches
     * under QueryCompiler's name for the rows an UPDATE or DELETE reaches.
     */
    public boolean recordRow(Object keyColumns, Object[] row, Object[] columns, int[] flags, boolean delete)
            throws SQLException {
        return matches(keyColumns, row, columns, flags, delete);
    }

    /**
     * Removes the row the source is on (QueryCompiler.executeTableScan, a DELETE's rows): the
     * same as checkCondition with the current row's key; false when the row is not removed.
     */
    public boolean processCurrentRow(boolean before) throws SQLException {
        return checkCondition(getCurrentValue(), before);
    }

    /** What the source keeps for the functions that name its work area. */
    public static final class SourceState {

        private boolean active;

        /** Marks the source as read by such a function (QueryCompiler, function code 90). */
        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }

    private final SourceState state = new SourceState();

    public SourceState getState() {
        return state;
    }

    /** The key of the row the source is on (QueryCompiler locks the updated row by it). */
    public Object size() throws SQLException {
        return getCurrentValue();
    }

    /* Positioning: the subclasses' names for matches and accepts. */

    public abstract boolean seekToKey(Object rowKey) throws SQLException;

    public abstract boolean seekToPosition(Predicate cursor) throws SQLException;

    public abstract Object getValueOf(ColumnInfo column, int flags, String charset) throws SQLException;

    public boolean matches(Object rowKey) throws SQLException {
        return seekToKey(rowKey);
    }

    public boolean accepts(Predicate predicate) throws SQLException {
        return seekToPosition(predicate);
    }

    public Object getValue(ColumnInfo column, int flags, String charset) throws SQLException {
        return getValueOf(column, flags, charset);
    }

    /*
     * DbfTable's names for a scan of a table it reads row by row itself (a .dbc container, an
     * index list): the column of a name, the next rows, and whether the current row is deleted
     * (its table judges the row the cursor stands on).
     */
    public ColumnInfo getColumn(String name) throws SQLException {
        return findColumn(name);
    }

    public boolean skip(long rows) throws SQLException {
        return move(rows);
    }

    public boolean isDeleted() throws SQLException {
        return getRowSet().isDeleted(getCursor().peek());
    }

    /** The query compiler's name for isDeleted: its scans skip such rows unless deletes are visible. */
    public boolean isForwardOnly() throws SQLException {
        return isDeleted();
    }

    /** Whether rows can be changed through the source: its table says (AbstractTable.isUpdatable). */
    public boolean isUpdatable() throws SQLException {
        return cursor.getHandle().isUpdatable(getSession());
    }

    public long getRowCount(boolean exact) throws SQLException {
        return cursor.getRowCount(exact);
    }

    /** Starts the cursor over (ResourceHolder.releaseAll, before a plan runs again). */
    public void reset() {
        // a MemoryTable's resetCursor also drops its transaction's pending rows: only its row
        // cache starts over
        if (cursor instanceof MemoryTable) {
            ((CachedTable) cursor).clearCache();
        } else {
            cursor.resetCursor();
        }
    }

    /* Searching. */

    /** The row-id cursor of the rows that meet an index condition, or null. */
    protected AbstractCursorBase openCursor(Condition condition) throws SQLException {
        ValueSource rows = cursor.createCursor(getCursor(), condition);
        return rows == null ? null : rows.toCursor(condition.limit);
    }

    /**
     * The rows that meet all of conditions[bits[0]], conditions[bits[1]], ...: the cursor of each
     * intersected with those before, stopping once none is left.
     */
    public AbstractCursorBase toPredicate(Object[] conditions, int[] bits) throws SQLException {
        AbstractCursorBase result = null;
        for (int k = 0; k < bits.length && (result == null || result.size() != 0L); k++) {
            AbstractCursorBase next = openCursor((Condition) conditions[bits[k]]);
            result = result == null ? next : QueryCompiler.joinExpressions(result, next);
        }
        return result;
    }

    /** The row of the key (a lock-aware lookup of the cursor), or null when there is none. */
    public LobResource findRow(Object key, Object version) throws SQLException {
        return cursor.lookup(key, version);
    }

    public boolean containsRow(Object key, Object version) throws SQLException {
        return cursor.matches(key, version);
    }

    /* Row locks. */

    /** Locks the row of key for lockBy; a row already locked here stays as it is. Returns the lock. */
    public Object tryLock(Object lockBy, Object key) throws SQLException {
        Long id = Long.valueOf(RowCodec.toRowId(key));
        synchronized (locks) {
            if (!locks.containsKey(id))
                locks.put(id, new Object[] { lockBy, new RowLock(table, lockBy, key) });
            return locks.get(id)[1];
        }
    }

    public void unlock(Object lockBy, Object key) throws SQLException {
        Object[] held;
        synchronized (locks) {
            held = locks.remove(Long.valueOf(RowCodec.toRowId(key)));
        }
        if (held != null)
            ((RowLock) held[1]).release();
    }

    /** Releases the row locks taken with token (all of them for null). */
    public void releaseLocks(Object token) throws SQLException {
        SQLException failure = null;
        synchronized (locks) {
            for (Iterator<Object[]> it = locks.values().iterator(); it.hasNext();) {
                Object[] held = it.next();
                if (token == null || held[0] == token) {
                    it.remove();
                    try {
                        ((RowLock) held[1]).release();
                    } catch (SQLException e) {
                        failure = e;
                    }
                }
            }
        }
        if (failure != null)
            throw failure;
    }

    /** Whether the current row is locked through this source (the _LockFlag_ column). */
    public boolean isLocked() throws SQLException {
        synchronized (locks) {
            return locks.containsKey(Long.valueOf(RowCodec.toRowId(getCurrentValue())));
        }
    }

    /**
     * Ends the source: its locks go, its row state returns to the table, the cursor is released
     * once (a second release, the finalizer's after a close, gives back nothing: the cursor may
     * still be kept by the transaction).
     */
    protected void release(int fetchState) throws SQLException {
        try {
            releaseLocks(null);
        } finally {
            StateBuffer state = buffer;
            buffer = null;
            if (state != null && !cursor.isClosed())
                cursor.getHandle().cacheStatement(state);
            if (!released) {
                released = true;
                cursor.release(fetchState);
            }
        }
    }
}
