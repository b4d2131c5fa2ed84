/*
 * Gives SQL code a cursor over one open table. It forwards updates, queries, row counts, key
 * lookups and scans to that table through openHandle. openHandle can reopen the table only when
 * the owner is a ParameterExpr whose provider is a FunctionNode. The handle field and the holder
 * count are guarded by handleLock, and release closes the table only once the count falls to zero
 * or below. Subclasses supply binding, matching, evaluation and stepping. The cursor also builds a
 * StatementExecutor on first use, along with a cache of temporary indexes reachable by two keys.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.Condition;
import com.dorlafen.global.Clock;
import com.dorlafen.global.LruCache;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.FunctionNode;
import com.dorlafen.connection.Session2;
import com.dorlafen.connection.SessionPool;
import com.dorlafen.connection.ResultQuery;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.storage.LobResource;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractCursor extends QualifiedName implements ResultQuery {

    private static final transient Object counterLock = new Object();
    /**
     * The seed keeps only the low 31 bits of the clock value, so the counter starts non-negative.
     */
    private static transient int idCounter = (int) (Clock.now() & 0x7FFF_FFFF);

    private int connId;
    private int type;
    private Session tableDesc;
    protected String name = null;
    protected ConnectionContext parent;
    private int fetchSize;
    private AbstractTable handle;
    private Object handleLock = new Object();
    private int useCount = 0;       // reference count to this cursor
    private StatementExecutor tempManager;
    private LruCache resultCache;
    /**
     * Holds the table's open count as last seen by refreshIfChanged. incChangeCount and
     * setChangeCount can move it, which forces or suppresses a later reset.
     */
    private int changeCount = 0;

    /**
     * Ids come from one counter shared by all cursors and are taken under counterLock. When the
     * counter reaches Integer.MAX_VALUE it goes back to 0, so the next id is 1 and never negative.
     * Ids can therefore repeat after a full cycle.
     */
    private static int nextId() {
        int newId;
        synchronized (counterLock) {
            if (idCounter == Integer.MAX_VALUE)
                idCounter = 0;
            newId = ++idCounter;
        }

        return newId;
    }

    public int getConnId() {
        return this.connId;
    }

    public Session2 getConnection() {
        return (this.parent == null ? null : this.parent.connection);
    }

    public SessionPool getDbMetaData() {
        return this.parent == null ? null : this.parent.connection.getPool();
    }

    /**
     * Setting the count to zero makes the decrement in release reach -1. The table is then
     * detached however many holders remain, and -1 is passed on as the fetch state.
     */
    public void forceClose() throws SQLException {
        this.useCount = 0;
        release(-1);
    }

    public boolean isClosed() {
        // Reports closed both when no handle is held and when the held table itself reports
        // closed.
        synchronized (this.handleLock) {
            return (this.handle == null || this.handle.isClosed());
        }
    }

    /**
     * A missing handle surfaces as the caught NullPointerException and yields "CLOSED".
     */
    public String getState() {
        try {
            return this.handle.getStatusText();
        } catch (NullPointerException ne) {
            return "CLOSED";
        }
    }

    /* PoolMember's names (getId = the instance id, getPool = the session pool). */
    public int getId() {
        return getConnId();
    }

    public SessionPool getPool() {
        return getDbMetaData();
    }

    /* ResultQuery's names for the cursor's session, closing and source text. */
    public Session2 getSession() {
        return getConnection();
    }

    public void resolve() throws SQLException {
        forceClose();
    }

    public boolean isResolved() {
        return isClosed();
    }

    public String getSourceText() {
        return getState();
    }

    public int getType() {
        return this.type;
    }

    /** DocumentTable's name for getType: the transaction isolation the cursor was opened under. */
    public int getIsolationLevel() {
        return getType();
    }

    /**
     * tableInfo must not be null, because its charset becomes the initial cursor name. Without a
     * parent the type (isolation) is 0.
     */
    protected AbstractCursor(ConnectionContext parent, String alias,
                             QualifiedName st, int fetchSize, Session tableInfo) {
        super(null);
        setOwner(st);
        setAlias(alias);
        this.connId = AbstractCursor.nextId();
        this.type = parent == null ? 0 : parent.isolation;
        setFetchSize(fetchSize);
        this.tableDesc = tableInfo;
        this.name = tableInfo.charset;
        this.parent = parent;
    }

    /** AbstractTable's name (the scope a column name is looked up in: the cursor's session). */
    public Session getScope() {
        return getTableDesc();
    }

    public Session getTableDesc() {
        return this.tableDesc;
    }

    public void setName(String cursor) {
        this.name = cursor;
    }

    public String getName() {
        return (this.name);
    }

    /** DocumentTable's name for getParent: the transaction the cursor reads in. */
    public ConnectionContext getContext() {
        return getParent();
    }

    /** DbfTable's name for getParent (the transaction its changes are logged in). */
    public ConnectionContext getTransaction() {
        return getParent();
    }

    public ConnectionContext getParent() {
        return this.parent;
    }

    public int getFetchSize() {
        return this.fetchSize;
    }

    public void setFetchSize(int n) {
        this.fetchSize = n;
    }

    /**
     * The fast path reads the field without the lock and returns any non-null handle as it is.
     * Under the lock the field is checked again before reopening. The reopen evaluates the
     * FunctionNode with the session's flags and charset and attaches the cursor only if the result
     * is an AbstractTable. Any other owner or result falls through to the exception.
     */
    public AbstractTable openHandle() throws SQLException {
        // return running table object or try to open it again
        AbstractTable current = this.handle;
        if (current != null)
            return current;
        synchronized (this.handleLock) {
            if (this.handle == null && getOwner() instanceof ParameterExpr) {
                ParameterExpr sn = (ParameterExpr) getOwner();
                if (sn.getProvider() instanceof FunctionNode) {
                    FunctionNode pn = (FunctionNode) sn.getProvider();
                    Object t = pn.evaluate(tableDesc.flags, tableDesc.charset);
                    if (t instanceof AbstractTable) {
                        this.handle = (AbstractTable) t;
                        this.handle.attachIndex(sn, 10, this.fetchSize, 0, tableDesc, false);
                    }
                }
            }
            if (this.handle != null)
                return this.handle;
        }
        throw SQLState.SQLException("Failed to access table " + getQualifiedName()
                                    + " for it has been closed.", 393216);
    }

    /** AbstractTable's name (getIndexKind: a data set's owner cursor gives its table). */
    public AbstractTable getTable() throws SQLException {
        return getHandle();
    }

    /** CachedTable's names for getHandle and getTableDesc. */
    protected AbstractTable getBaseTable() throws SQLException {
        return getHandle();
    }

    protected Session getDescriptor() {
        return getTableDesc();
    }

    /**
     * Unlike release and openHandle, this assignment takes no lock.
     */
    public void setHandle(AbstractTable table) {
        this.handle = table;
    }

    /**
     * BaseConnection's name for openHandle: the open table, reopened when it can be, or an error
     * for a closed cursor.
     */
    public AbstractTable getHandle() throws SQLException {
        return openHandle();
    }

    /** The table reference the cursor was opened for (its owner) names it. */
    public String getQualifiedName() {
        // A cursor that is its own owner falls back to the inherited name, so the lookup never
        // calls itself.
        Object owner = getOwner();
        if (owner instanceof QualifiedName && owner != this) {
            return ((QualifiedName) owner).getQualifiedName();
        }
        return super.getQualifiedName();
    }

    @Override
    public boolean equals(Object obj) {
        // Two cursors are equal when they hold the same handle object, which includes both holding
        // none. The three-element array form compares isolation type, the qualified name ignoring
        // case, and the handle's data file. A null met on the way makes the result false.
        if (obj instanceof AbstractCursor) {
            return this.handle == ((AbstractCursor) obj).handle;
        } else if (obj instanceof Object[]) {
            Object[] pair = (Object[]) obj;
            if (this.handle != null && pair.length == 3 &&
                    pair[0] instanceof Integer && pair[1] instanceof QualifiedName &&
                    pair[2] instanceof DatabaseFile) {
                try {
                    return this.type == ((Integer) pair[0]).intValue() &&
                            getQualifiedName().equalsIgnoreCase(((QualifiedName) pair[1]).getQualifiedName()) &&
                            this.handle.getDataFile().equals(pair[2]);
                } catch (NullPointerException pe) {
                }
            }
        }

        return false;
    }

    /**
     * This method and the other forwarding methods below go through openHandle, so on a closed
     * cursor that cannot reopen they throw instead of running.
     */
    protected int executeUpdate(int nMode, String sql, Object[] args)
            throws SQLException {
        return openHandle().executeUpdate(nMode, sql, args);
    }

    protected ValueSource createCursor(StateBuffer st, Condition curVal) throws SQLException {
        return openHandle().executeQuery(this, st, curVal, this.tableDesc, this.name);
    }

    protected AbstractCursorBase createCursorWithParams(StateBuffer st, Object[] head,
                                               int[] args) throws SQLException {
        return openHandle().executeIndexed(this, st, head, args, this.tableDesc, this.name);
    }

    /**
     * The table counts rows for this session's id; exact is passed through unchanged.
     */
    public long getRowCount(boolean exact) throws SQLException {
        return openHandle().countRows(exact, this.tableDesc.sessionId);
    }

    protected int getPosition() throws SQLException {
        return openHandle().positionOf(this);
    }

    protected int getUseCount() {
        synchronized (this.handleLock) {
            return (this.useCount);
        }
    }

    protected void incUseCount() {
        synchronized (this.handleLock) {
            this.useCount++;
        }
    }

    /**
     * BaseConnection's name for incUseCount: one more holder (the transaction keeping the cursor).
     */
    protected void retain() {
        incUseCount();
    }

    /**
     * The handle is read once into a local, so the null check and the call use the same object
     * even if release clears the field in between.
     */
    protected void notifyUpdate(Object table) {
        AbstractTable handle = this.handle;
        if (handle != null)
            handle.releaseLocks(table);
    }

    /**
     * parent is cleared only after forceClose, so release can still fire its connection event.
     */
    protected void finalize() throws SQLException {
        forceClose();
        this.parent = null;
    }

    /**
     * Only the release that brings useCount to zero or below detaches the handle. The field is
     * cleared inside the lock, so isClosed reports closed at once. The slower close runs outside
     * the lock, under the cursor's monitor: Connection.close takes it to wait for a release in
     * progress (a finalizer's) before it returns.
     */
    protected synchronized void release(int fetchState) throws SQLException {
        AbstractTable table = null;

        synchronized (this.handleLock) {
            // The decrement happens before the check. With two holders, the first release leaves 1
            // and returns early, and the second reaches 0 and detaches the table.
            if (--this.useCount > 0)
                return;

            if (this.handle != null) {
                table = this.handle;
                this.handle = null;
            }
        }

        // The finally block fires the connection event even when detaching or releasing the table
        // throws.
        if (table != null) {
            try {
                table.detachCursor(this);
                table.release(getFetchSize(), fetchState);
            } finally {
                if (this.parent != null)
                    this.parent.connection.fireEvent(301,
                            this);
            }
        }

        // This runs whenever the count reaches zero or below, even if no handle was held.
        setSource(null);
    }

    protected void applyMode(int mode) throws SQLException {
        openHandle().setMode(mode);
    }

    public void invalidate() {
        resetCursor();
    }

    public void invalidateCursor() {
        resetCursor();
    }

    protected Column createKey(Condition cond) throws SQLException {
        return openHandle().buildKey(this, cond);
    }

    protected ColumnRef createScan(ParameterExpr set, int limit, Column key) throws SQLException {
        // Integer.MIN_VALUE asks the table for its default size
        if (limit == Integer.MIN_VALUE)
            limit = openHandle().defaultScanSize(key);
        // The size resolved above, or the caller's own limit, is passed on together with the
        // cursor name and session.
        return openHandle().openScan(set, set, limit, key, this.name, this.tableDesc);
    }

    protected final Column getKey(int pos) throws SQLException {
        return openHandle().keyAt(this, pos);
    }

    protected abstract void bind(StateBuffer st);

    protected abstract boolean matches(Object rc, Object temp)
            throws SQLException;

    protected abstract LobResource lookup(Object head, Object tail)
            throws SQLException;

    protected abstract void resetCursor();

    protected abstract Object evaluate(Object obj, Object output, Object[] keyVal, Object[] objs, int[] rowType, boolean reposition) throws SQLException;

    protected abstract boolean skip(Object compVal, boolean next)
            throws SQLException;

    protected abstract boolean advance(StateBuffer st, boolean reposition)
            throws SQLException;

    /**
     * Subclasses can override this batch size.
     */
    protected int getDefaultBatchSize() {
        return 2000;
    }

    /**
     * Double-checked creation under the cursor's monitor. The executor and the result cache are
     * created together, so the cache exists whenever the executor does.
     */
    protected StatementExecutor getTempManager() throws SQLException {
        if (this.tempManager == null)
            synchronized (this) {
                if (this.tempManager == null) {
                    this.tempManager = new StatementExecutor(this);
                    this.resultCache = new LruCache();
                }
            }

        return this.tempManager;
    }

    /**
     * The index is looked up first by the info object itself, then by the text of its key
     * expression. When there is a filter, that text is the key text, " AND ", then the filter
     * text. A hit on the text is also stored under the info object. On a miss a new index is
     * built, registered in the executor's rows, and cached under both keys, so a different info
     * object with the same text reuses it.
     */
    public synchronized BaseIndex getTempIndex(PageCacheBase ti, Session table) throws SQLException {
        StatementExecutor manager = getTempManager();
        BaseIndex result = (BaseIndex) this.resultCache.get(ti);

        if (result == null) {
            // fall back to the text of the key expression and its filter
            StringBuffer buff = new StringBuffer();
            ExprFactory.appendTo(buff, ti.getKeyExpression());
            if (ti.getFilter() != null) {
                buff.append(" AND ");
                ExprFactory.appendTo(buff, ti.getFilter());
            }
            String disambig = buff.toString();
            result = (BaseIndex) this.resultCache.get(disambig);

            if (result != null) {
                this.resultCache.put(ti, result);
            } else {
                String col = ExprFactory.toText(ti.getKeyExpression());
                Object key = ExpressionParser.parse(1, col, table.flags,
                        table.charset);
                // A sorted index is built only when there is a filter and the session's driverType
                // is not 8; only the sorted index gets the filter text and its parsed form. Every
                // other case uses a hashed index.
                if (ti.getFilter() != null && table.driverType != 8) {
                    result = StatementExecutor.createSorted(manager, 4, col, key, table);
                    if (ti.getFilter() != null) {
                        result.descriptor.filter = ExprFactory.toText(ti.getFilter());
                        result.descriptor.setExtra(ExpressionParser.parse(1, result.descriptor.filter, table.flags, table.charset));
                    }
                } else {
                    result = StatementExecutor.createHashed(manager, 4, col, key, table);
                }

                QueryCompiler.attach(manager.engine, this, "temporary index", manager, result,
                        result.getKey(), result.getColumn(), table);
                manager.rows.add(result);
                this.resultCache.put(ti, result);
                this.resultCache.put(disambig, result);
            }
        }

        return result;
    }

    protected void incChangeCount() {
        this.changeCount++;
    }

    protected void setChangeCount(int count) {
        this.changeCount = count;
    }

    /**
     * When the table's open count differs from the recorded one, the cursor is reset and the new
     * count recorded. Without a handle, the caught NullPointerException leaves everything
     * unchanged.
     */
    protected void refreshIfChanged() {
        try {
            if (this.handle.getOpenCount() != this.changeCount) {
                this.resetCursor();
                this.changeCount = this.handle.getOpenCount();
            }
        } catch (NullPointerException ne) {
        }
    }

    /**
     * The cursor name selects what the table returns.
     */
    public final ResultSet getResultSet() throws SQLException {
        return openHandle().select(this.name);
    }

}
