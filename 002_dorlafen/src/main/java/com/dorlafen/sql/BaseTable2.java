/*
 * Wraps a session-backed table statement. Each instance gets a process-wide id and records the
 * database's isolation as its parent key. Execution, row access, counting and index work go to the
 * session through getSession, which throws once the session is gone. A use counter guarded by
 * sessionLock decides when closeSession detaches the session, tells it to drop this statement and
 * dispatches a close event. getIndexFor builds index objects and caches them by key codec and by
 * expression text, while subclasses supply writing, updating, aborting and closing.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.DbfFileHandle;
import com.dorlafen.text.Converter;
import com.dorlafen.global.Clock;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.AbstractSession;
import com.dorlafen.sql.common.ColumnSpec;
import com.dorlafen.sql.common.SessionPool;
import com.dorlafen.sql.common.Statement2;

import java.sql.SQLException;

/**
 * Users perform data access through a table statement.
 */
public abstract class BaseTable2 extends ColumnSpec implements Statement2 {
    /* Fields */
   /** The resident database. */
    protected TransactionLog database;

   /** The internal alias of this statement. */
    protected String cachedName = null;

    /**
     * Guards nextIdSeed so concurrent constructors never receive the same id.
     */
    private static final transient Object LOCK = new Object();
    /**
     * Starts from the current clock value with the sign bit masked off, so the seed begins
     * non-negative.
     */
    private static transient int nextIdSeed = (int) Clock.currentTime() & Integer.MAX_VALUE;

    private int id;
    private int parentKey;

    private BaseTable session;
    /**
     * Guards useCount and the reads and writes of session in getSession, isOpen and closeSession.
     */
    private Object sessionLock= new Object();
    /**
     * Raised by incrementUse and lowered by closeSession; the session is detached only when the
     * count falls to zero or below.
     */
    private int useCount = 0;
    protected BindContext connection;
    protected int flags;
    protected ParamBatchStatement indexCache;
    protected ObjectMap indexMap;

    /** Return a new global id */
    private static int nextId() {
        // Ids run from 1 to Integer.MAX_VALUE: when the seed reaches the maximum it resets to 0,
        // so the next id returned is 1.
        synchronized(LOCK) {
            if(nextIdSeed==Integer.MAX_VALUE) nextIdSeed = 0;
            nextIdSeed++;
            return nextIdSeed;
        }        
    }

    public int getId() { return this.id; }
    public AbstractSession getKey() { return database==null?null:database.connection; }
    public SessionPool getRowDef() { return database==null?null:database.connection.getPool(); }
    /**
     * Setting useCount to 0 first makes closeSession's decrement reach -1, so the session is
     * detached whatever uses are outstanding; listener id -1 is passed on to releaseStatement.
     */
    public void release() throws SQLException {
        useCount = 0;
        closeSession(-1);
    }

    public boolean isOpen() {
        synchronized(sessionLock) {
            // A statement with no session is reported as open, as is one whose session is
            // reusable.
            return session==null||session.isReusable();
        }
    }

    public String getStatus() {
        // A null session surfaces as NullPointerException, which is reported as CLOSED.
        try {
            return session.getLockState();
        } catch(NullPointerException npe) {
            return "CLOSED";
        }
    }

    public int getParentKey() { return this.parentKey; }

    protected BaseTable2(TransactionLog database, String alias, ColumnSpec def, int flags, BindContext owner) {
        super(alias);
        this.id = nextId();
        // The parent key is the database's isolation value, or 0 without a database; equals
        // compares it to the first element of a lookup key.
        this.parentKey = database==null?0:database.isolation;
        // def must be non-null, because location, catalog and schema are copied from it.
        setLocation(def.getLocation());
        setCatalog( def.getCatalog() );
        setSchema( def.getSchema() );
        this.flags = flags;
        this.connection = owner;
        // owner must be non-null; the cached name starts as its default name and is passed to the
        // session when opening rows, chains and indexes.
        this.cachedName = owner.defaultName;
        this.database = database;
    }

    public void setCachedName(String cachedName) { this.cachedName = cachedName; }
    public String getCachedName() { return cachedName; }
    public TransactionLog getDatabase() { return database; }
    public BaseTable getSession() throws SQLException {
        // Every delegating method below goes through here, so all of them fail with this
        // SQLException after closeSession has detached the session.
        synchronized (sessionLock) {
            if (this.session != null) {
                return session;
            }
        }
        throw SQLState.SQLException("Failed to access table " + getName()+" for it has been closed.", 393216);
    }

    public void setSession(BaseTable t) {
        this.session =t;
    }

    /**
     * Two statements are equal when they hold the same session object, which includes both having
     * none.
     */
    public boolean equals(Object obj) {
        if(obj instanceof BaseTable2) {
            return session==((BaseTable2)obj).session;
        } else if(obj instanceof Object[]) {
            Object[] keys =(Object[])obj;
            // A three-element key matches when its Integer equals parentKey, its ColumnSpec name
            // equals this name ignoring case, and its DbfFileHandle equals the session's row
            // descriptor; a statement without a session matches no key.
            if(session!=null && keys.length==3 && keys[0] instanceof Integer && keys[1] instanceof ColumnSpec && keys[2] instanceof DbfFileHandle)
                try {
                    return parentKey==((Integer)keys[0]).intValue()
                            && getName().equalsIgnoreCase(((ColumnSpec)keys[1]).getName())
                            && session.getRowDescriptor().equals(keys[2]);
                } catch (NullPointerException npe) {
                    // A null name or row descriptor makes the key a mismatch rather than an error.
                    return false;
                }
        }
        return false;
    }

    /**
     * Executes a data manipulation statement.
     * @param mode the requested result mode
     * @param statement the statement text
     * @param parameters the dynamic <code>? </code> parameters
     */
    protected int executeStatement(int mode, String statement, Object[] parameters) throws SQLException {
        return getSession().execute(mode, statement, parameters);
    }

    /**
     * Retrieves the rows selected by the filter.
     *
     * @param messageSource the listener that should receive messages
     * @param filter the selection condition
     */
    protected BaseKey openRow(ChangeListener messageSource, FilterCondition filter, int isolation, boolean forUpdate) throws SQLException {
        return getSession().openCachedEntry(messageSource, filter, isolation, this.connection, this.cachedName, forUpdate);
    }

    /**
     * Creates a sorted row source according to the specification.
     *
     * @param messageSource the listener that should receive messages
     * @param sslColumn the objects describing the chain structure
     * @param columnIndexes column indexes for building indexes
     */
    protected RowSource openSorted(ChangeListener messageSource, Object[] sslColumn, int[] columnIndexes, int isolation) throws SQLException {
        return getSession().loadChain( messageSource, sslColumn, columnIndexes, isolation, this.connection, this.cachedName);
    }

    /**
     * Returns the number of data rows.
     */
    public int getRowCount(boolean isInfo) throws SQLException {
        // Passes the owning connection's fetch mode along with isInfo.
        return getSession().fetchRows(isInfo, connection.fetchMode);
    }

    /**
     * Returns the size reported by the session.
     */
    protected int getSize() throws SQLException {
        return getSession().size();
    }

    protected int getUseCount() {
        synchronized(sessionLock) {
            return useCount;
        }
    }

    protected void incrementUse() { 
        synchronized(sessionLock) {
            useCount++;
        }
    }

    /**
     * Notifies the change.
     */
    protected void notifyChange(Object event) {
        // Reads session into a local once, so the null check and the call see the same object even
        // if closeSession clears the field in between.
        BaseTable sess = session;
        if( sess!=null ) sess.onChange(event);
    }

    /**
     * Releases any resource, used for garbage collection.
     */
    protected void finalize() throws SQLException {
        // Drops the database reference only after release, which uses it to dispatch the close
        // event.
        release();
        this.database =null;
    }
    /**
     * Releases the session once it is no longer in use.
     */
    protected void closeSession(int listenerId) throws SQLException {
        BaseTable sess = null;
        synchronized(sessionLock) {
            // Example: with useCount 2 the first call leaves 1 and returns; the second reaches 0
            // and detaches the session.
            useCount--;
            if(useCount>0) return;
            // Clearing the field inside the lock means only one caller obtains the session to
            // release.
            if(session!=null) {
                sess =session;
                session = null;
            }
        }
        // The session calls run outside sessionLock; the finally block dispatches event 301 with
        // this statement to the connection even when removing or releasing throws.
        if(sess!=null) try {
            sess.removeStatement(this);
            sess.releaseStatement(flags, listenerId);
        } finally {
            if(database !=null) database.connection.dispatch(301,this);
        }
    }

    /**
     * Resets the statement on the session.
     */
    protected void resetStatement(int listenerId) throws SQLException {
        getSession().resetStatement(listenerId);
    }

    public void onClose() {
        // Close and clear notifications are handled the same way, by the subclass's doClose.
        doClose();
    }

    public void onClear() {
        doClose();
    }

    protected int findColumnIndex(ResultRow row, String name) throws SQLException {
        return getSession().findColumnIndex(row, name);
    }

    protected Column openIndex(ResultRow row, int listener) throws SQLException {
        return getSession().openIndex(row, listener,cachedName);
    }

    protected abstract void abort(ChangeListener messageSource);
    protected abstract boolean writeRow(Object caller, byte[] buffer) throws SQLException;
    protected abstract boolean updateRow(Object caller, byte[] buffer) throws SQLException;
    protected abstract void doClose();

    /**
     * Default batch size of 2000; subclasses may override it.
     */
    protected int getBatchSize() { return 2000; }

    public IndexBase getIndexFor(KeyCodec keyCodec) throws SQLException {
        // The whole lookup, including lazy creation of indexCache and indexMap, runs under this
        // statement's monitor, so concurrent callers never build the same index twice.
        synchronized (this) {
            if (this.indexCache == null) {
                this.indexCache = new ParamBatchStatement(this, 0);
                this.indexMap = new ObjectMap();
            }
        // The first lookup uses the codec itself as key.
        IndexBase indexBase = (IndexBase) this.indexMap.get(keyCodec);
        if (indexBase == null) {
            // On a miss, builds a text key from the expression, plus the for-expression joined by
            // AND when one is present, so distinct codecs with the same text share one index.
            StringBuffer looksGood = new StringBuffer();
            Converter.append(looksGood, keyCodec.expression);
            if (keyCodec.forExpression != null) {
                looksGood.append(" AND ");
                Converter.append(looksGood, keyCodec.forExpression);
            }
            String str = looksGood.toString();
            indexBase = (IndexBase) this.indexMap.get(str);
            if (indexBase != null) {
                // Caches the hit under this codec as well, so the next call skips rebuilding the
                // text key.
                this.indexMap.put(keyCodec, indexBase);
            } else {
                String text = Converter.toText(keyCodec.expression);
                // Parses the key expression with the connection's parse options and default name.
                Object paramEntity = SqlParser.parseSelect(1, text, this.connection.parseOptions, this.connection.defaultName);
                Object expr = null;
                // Without a for-expression a RowIndex is built; otherwise a TempIndex whose
                // delegate also receives the for-expression text and its parsed form.
                if (keyCodec.forExpression == null) {
                    indexBase = new RowIndex(paramEntity);
                } else {
                    indexBase = new TempIndex(text, paramEntity,keyCodec.expression, connection, connection.defaultName);
                    if (keyCodec.forExpression != null) {
                        ((TempIndex)indexBase).delegate.forText=Converter.toText(keyCodec.
                            forExpression);
                        ((TempIndex) indexBase).delegate.forExpression= SqlParser.parseSelect(1, ((TempIndex)indexBase).delegate.forText, this.connection.
                            parseOptions,
                            this.connection.defaultName);
                    }
                }
                Object paramsDef = indexBase.getValue();
                // Binds the index's expressions to indexCache with a null expression argument,
                // then registers the index as a listener of indexCache and stores it under both
                // keys.
                QueryExecutor.bindIndexExpressions(this.indexCache.handler, this, "temporary index",
                                                   this.indexCache,
                                                   indexBase, paramsDef, expr);
                this.indexCache.listeners.add(indexBase);
                this.indexMap.put(keyCodec, indexBase);
                this.indexMap.put(str, indexBase);
            }
        }
        return indexBase;
        }
    }	
}
