package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Base class of tables opened within a transaction.
 */
public abstract class AbstractTable extends QualifiedName implements com.dorlafen.connection.ResultQuery {

    /**
     * Last issued table id, seeded from the clock.
     */
    private static transient int idCounter = (int) com.dorlafen.global.Clock.now() & 0x7fffffff;

    /**
     * Guards the id counter.
     */
    private static final transient Object lock = new Object();



    /**
     * The id of this table.
     */
    private int instanceId;

    protected String tableName = null;

    private static int nextId() {
        synchronized (lock) {
            // Wraps before overflow so ids stay positive: after Integer.MAX_VALUE the next id is
            // 1.
            if (idCounter == Integer.MAX_VALUE) {
                idCounter = 0;
            }
            return ++idCounter;
        }

    }

    /**
     * Returns the table id.
     */
    public int getId() {
        return this.instanceId;
    }

    /**
     * Gets the owner session.
     */
    public com.dorlafen.connection.Session2 getSession() {

        if (owner == null) {
            return null;
        } else {
            // The session is the owner transaction's own owner; null only when there is no
            // transaction.
            return owner.owner;
        }

    }

    /**
     * Gets the owner session pool.
     */

    public com.dorlafen.connection.SessionPool getPool() {

        if (owner == null) {
            return null;
        } else {
            return owner.owner.getPool();
        }

    }

    /**
     * The owner transaction.
     */
    protected Transaction owner;

    /**
     * Isolation level.
     */
    private int typeCode;

    /**
     * Releases resources associated with this <code>AbstractTable</code> in its <code>store</code>.
     */
    public void resolve() throws SQLException {
        // Forcing the count to zero makes the following decrement drop it below one, so the store
        // is closed regardless of outstanding references.
        refCount = 0;
        decrementAndClose(-1);
    }

    /**
     * Tells whether this <code>AbstractTable</code> has been resolved.
     */
    public boolean isResolved() {

        synchronized (storeLock) {
            // A table with no store, or whose store reports itself released, counts as resolved.
            return store == null || store.isReleased();
        }

    }

    /**
     * Returns the status text of the store, or "CLOSED" when there is none.
     */
    public String getSourceText() {
        try {
            // A null store is reported as CLOSED instead of throwing.
            return store.getStatusText();
        } catch (NullPointerException npe) {
            return "CLOSED";
        }
    }

    /**
     * Gets the isolation level.
     */
    public int getTypeCode() {
        return this.typeCode;
    }

    /**
     * Creates an <code>AbstractTable</code>.
     */
    protected AbstractTable(Transaction owner, String xpath, QualifiedName dataSources, int fetchCount, com.dorlafen.storage.OpenOptions openOptions) {
        super(null);
        copyFrom(dataSources);
        setName(xpath);

        this.instanceId = nextId();
        // Without an owner transaction the isolation level is 0.
        this.typeCode = (owner == null ? 0 : owner.isolation);
        setFetchSize(fetchCount);
        // openOptions must not be null, since its name becomes the table name.
        tableDef = openOptions;
        tableName = openOptions.name;
        this.owner = owner;
    }

    /**
     * Sets the table name.
     */
    public void setTableName(String s) {
        tableName = s;
    }

    /**
     * Gets the table name.
     */
    public String getTableName() {
        return tableName;
    }

    public Transaction getOwner() {
        return owner;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    /**
     * Sets fetch size.
     */
    public void setFetchSize(int size) {
        this.fetchSize = size;
    }

    /**
     * Returns the store, or throws if this table has been closed.
     */
    public AbstractCachedTable getStore() throws SQLException {
        synchronized (storeLock) {
            if (store != null) {
                return store;
            }
        }
        // Reached when no store is set, either never given or already taken by decrementAndClose.
        throw SQLState.SQLException(
                new StringBuffer().append("Failed to access table ").append(getName()).append(" for it has been closed.").toString(),
                393216);

    }

    /**
     * Sets the store.
     */
    public void setStore(AbstractCachedTable st) {
        this.store = st;
    }

    /**
     * Tests if two <code>AbstractTable</code>s are equal.
     */
    public boolean equals(Object other) {
        if (other instanceof AbstractTable) {
            // Tables are equal when they hold the very same store object.
            return (this.store == ((AbstractTable) other).store);
        } else if (other instanceof Object[]) {
            Object[] ll = (Object[]) other;
            // An Object[] of isolation level, name and row source matches when the level is equal,
            // the name equal ignoring case and the store's row source equal; a table without a
            // store never matches.
            if (store == null || ll.length != 3 || !(ll[0] instanceof Integer) || !(ll[1] instanceof QualifiedName)
                    || !(ll[2] instanceof com.dorlafen.storage.DataSource)) {
                return false;
            } else {
                try {
                    return typeCode == ((Integer) ll[0]).intValue() && getName().equalsIgnoreCase(((QualifiedName) ll[1]).getName())
                            && store.getRowSource().equals(ll[2]);
                } catch (NullPointerException npe) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    protected int executeWithParams(int type, String text, Object[] args) throws SQLException {

        return getStore().executeWithParams(type, text, args);

    }

    protected BaseRowidList openCursor(RowSource choice, CallEntry row, int config) throws SQLException {
        return getStore().createEntry(this, choice, row, config, tableDef, tableName);
    }

    protected ValueRow openCursorWithArgs(RowSource choice, Object[] err, int[] ordinalPosition, int config) throws SQLException {
        return getStore().buildChain(this, choice, err, ordinalPosition, config, tableDef, tableName);
    }

    public int fetchCount(boolean refresh) throws SQLException {
        return getStore().getSizeFor(refresh, tableDef.limit);

    }

    protected boolean hasIndex(int pageNum) throws SQLException {
        return getStore().fitsInLimit(pageNum, tableDef);

    }

    protected int getLastCount() throws SQLException {
        return getStore().getRowCount();

    }

    private int fetchSize;

    /**
     * Returns how many times this object is referenced.
     */
    protected int getRefCount() {
        synchronized (storeLock) {
            return refCount;
        }

    }

    private Object storeLock = new Object();

    protected void incrementRefCount() {
        synchronized (storeLock) {
            refCount++;
        }
    }

    /**
     * The counter to show how many times this object is referenced.
     */
    private int refCount = 0;

    /**
     * Hands the object to the store, if there is one.
     */
    protected void recordObject(Object ll) {
        if (store != null) {
            store.releaseValue(ll);
        }

    }

    /**
     * Close and finalize.
     */

    protected void finalize() throws SQLException {
        resolve();
        // for gc.
        owner = null;
    }

    /**
     * Drops one reference and closes the store when no references remain.
     */
    protected void decrementAndClose(int leaseInfo) throws SQLException {
        AbstractCachedTable closedStore = null;
        synchronized (storeLock) {
            // Only the call that brings the count to zero or below takes the store; later calls
            // find it null and close nothing.
            refCount--;
            if (refCount > 0) {
                return;
            }
            if (store != null) {
                closedStore = store;
                store = null;
            }
        }
        // Closing runs outside the lock, and the owner session is notified in finally even if
        // closing fails.
        if (closedStore != null) {
            try {
                closedStore.closeSession(this);
                closedStore.releaseHandle(getFetchSize(), leaseInfo);
            } finally {
                if (owner != null) {
                    owner.owner.handleEvent(301, this);
                }
            }
        }
    }

    /**
     * The related data store.
     */
    private AbstractCachedTable store;

    /**
     * Apply fetch count.
     */
    protected void applyFetchSize(int fetchCount) throws SQLException {
        getStore().setFetchSize(fetchCount);
    }

    /** The associated table definition. */
    protected com.dorlafen.storage.OpenOptions tableDef;


    /* Abstract methods follow */

    /**
     * Sets the context.
     * 
     * @param services the related source context.
     */
    protected abstract void attach(RowSource services);

    /**
     * Converts from external to internal format.
     */
    protected abstract com.dorlafen.storage.Lease decodeRow(Object src, byte[] et) throws SQLException;

    /**
     * Decides whether the <code>store</code>'s type matches.
     */
    protected abstract boolean matchesRow(Object type, byte[] search) throws SQLException;

    protected abstract void resetState();

    public void reset() {
        resetState();
    }

    public void invalidate() {
        resetState();
    }

    protected SqlStatement tempIndexes;

    protected com.dorlafen.global.BaseCache cache;

    protected int bindParameters(ParamSpec sql, com.dorlafen.global.ColumnSource gen) throws SQLException {

        return getStore().bindParameters(sql, gen);

    }

    protected ColumnMetadata prepareStatement(ParamSpec sql, int default_is_skipped) throws SQLException {

        return getStore().prepareColumn(sql, default_is_skipped, tableName);

    }


    /**
     * Returns the temporary index filter for the given key, building and caching it on first use.
     */
    public synchronized BaseFilter getTempIndex(CachedKeyCodec cst) throws SQLException {
        synchronized (this) {
            // The statement and cache are created together on first use under this table's lock.
            if (tempIndexes == null) {
                tempIndexes = new SqlStatement(this, 0);
                cache = new com.dorlafen.global.BaseCache();
            }
        }

        // Lookup is first by key object, then by the rendered condition text, so keys with equal
        // conditions share one filter.
        BaseFilter candidate = (BaseFilter) cache.get(cst);

        if (candidate == null) {
            StringBuffer buffer = new StringBuffer();
            com.dorlafen.format.ColumnMetrics.appendCondition(buffer, cst.column);
            if (cst.condition != null) {
                buffer.append(" AND ");
                com.dorlafen.format.ColumnMetrics.appendCondition(buffer, cst.condition);
            }
            String s = buffer.toString();
            candidate = (BaseFilter) cache.get(s);

            if (candidate != null) { // seen this exact index before
                cache.put(cst, candidate);
            } else {
                String t = com.dorlafen.format.ColumnMetrics.formatKey(cst.column);
                Object k = ValueFactory.createValue(1, t, tableDef.mode, tableDef.name);

                // Without a condition a plain filter suffices; with one, a query carries the
                // condition text and its value.
                if (cst.condition == null) {
                    candidate = SqlStatement.createFilter(4, k, tableDef);
                } else {
                    BaseQuery query = SqlStatement.createQuery(4, t, k, tableDef);

                    if (cst.condition != null) {
                        query.filter.text = com.dorlafen.format.ColumnMetrics.formatKey(cst.condition);
                        query.filter.value = ValueFactory.createValue(1, query.filter.text, tableDef.mode, tableDef.name);
                    }

                    candidate = query;
                }

                IndexMetadata.addIndex(tempIndexes.indexes, this, "temporary index", tempIndexes, candidate, candidate.getAlias(),
                        candidate.getSchema());
                tempIndexes.entries.add(candidate);

                // Stored under both keys so either lookup hits next time.
                cache.put(cst, candidate);
                cache.put(s, candidate);
            }
        }

        return candidate;
    }


    protected int getBatchSize() {
        return 2000;
    }


    /** Internal table version identifier. */
    private int version = 0;

    protected void bumpVersion() {
        version++;
    }

    protected void setVersion(int version) {
        this.version = version;
    }

    /**
     * Synchronize the version identifier
     */

    protected void syncVersion() {
        try {
            // When the store's count differs from the kept version, cached state is reset and the
            // version taken from the store; with no store nothing happens.
            if (store.getRefCount() != version) {
                resetState();
                version = store.getRefCount();
            }
        } catch (NullPointerException npe) {
        }
    }

}
