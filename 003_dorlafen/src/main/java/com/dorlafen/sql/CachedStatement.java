package com.dorlafen.sql;

import com.dorlafen.expr.Literal;

import com.dorlafen.aggregate.ConnectionState;
import com.dorlafen.aggregate.StatementState;
import com.dorlafen.global.CacheKey;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

/**
 * <p>Title: com.dorlafen.sql.CachedStatement</p>
 * <p>Description: Holds the compiled statements of a prepared statement
 * together with the result sets built for them.</p>
 */
class CachedStatement implements CacheKey {
    /**
     * SQL name.
     */
    private String sqlName;

    /**
     * Owning connection. This is set to null at close time.
     */
    protected transient BaseConnection connection;

    /**
     * The owning connection under the names the query compiler uses for it (the database it
     * opens tables in, the SQL connection it reads variables and settings from); set and
     * cleared with connection.
     */
    protected transient BaseConnection database, sqlConnection, tableFactory;

    /**
     * Session of the owning connection.
     */
    protected Session statementInfo;

    /** statementInfo under the query compiler's name. */
    protected Session session;

    /**
     * Compiled statement list.
     */
    protected ParsedCatalog statementInfo2;

    /**
     * The compiled statements, filled in the constructor.
     */
    protected DdlStatement[] parameters;

    /**
     * The same array under the names the connection (parsedStatements) and the callable
     * statement (params) use; set and cleared with parameters.
     */
    protected DdlStatement[] parsedStatements, params;

    /**
     * Result sets built for the statements in parameters. A result set is
     * reused until it has been closed.
     */
    protected ResourceGuard[] resultSets;

    /** resultSets under the connection's name; set and cleared with it. */
    protected ResourceGuard[] results;

    /**
     * Set once a prepared statement uses this object: its plans then keep their tables open
     * between executions, and the connection may keep it in its prepared cache.
     */
    protected transient boolean cacheable = false;

    /**
     * Statement state; closed together with this object.
     */
    protected StatementState resultCache;

    /**
     * Map from ParameterDescriptor to ProcedureCall.
     */
    protected ObjectMap paramMap;

    /**
     * Map from parameter name to its ConnectionState pointer.
     */
    private ObjectMap nameMap;

    /**
     * The generation of this statement.
     */
    private int generation;


    /**
     * A weak reference to the connection, set when this object is closed.
     */
    private transient WeakReference connectionRef;

    /**
     * Get the SQL name of the cached object.
     *
     * @return SQL name of the cached object.
     */
    protected String getName() {
        return sqlName;
    }

    /** The SQL text, the key of the connection's prepared cache. */
    protected String getKey() {
        return sqlName;
    }

    /** The connection's name for getParamName. */
    protected String getSql(int index) {
        return getParamName(index);
    }

    /** The connection's name for getResultSet: the plan of statement i. */
    protected final ResourceGuard getArgs(int stmtNum, StatementImpl stmt) throws SQLException {
        return getResultSet(stmtNum, stmt);
    }

    /** The callable statement's name for getParamIndex. */
    protected int indexOf(String name) throws SQLException {
        return getParamIndex(name);
    }

    /**
     * Falls back to the SQL name once close has cleared parameters, or when the index is past the
     * end.
     */
    protected String getParamName(int index) {
        if (parameters != null && index < parameters.length)
            return parameters[index].objectName;
        else
            return sqlName;
    }

    /**
     * Create a cached statement for the given connection and compiled
     * statement list. On a read-only connection, all statements must be of
     * type 69.
     */
    protected CachedStatement(BaseConnection conn, ParsedCatalog stmt, String sqlName) throws SQLException {
        // Save off everything for later.
        this.connection = conn;
        this.statementInfo = conn.getSession();
        this.session = statementInfo;
        this.database = sqlConnection = tableFactory = conn;
        this.statementInfo2 = stmt;
        this.sqlName = sqlName;

        // Create parameter and results set arrays of the right size based on
        // the number of cached statements.
        parameters = new DdlStatement[stmt.statements.size()];
        stmt.statements.copyInto(parameters);
        // resultSets runs parallel to parameters: slot i caches the result set of statement i.
        resultSets = new ResourceGuard[parameters.length];
        parsedStatements = params = parameters;
        results = resultSets;

        // Disallow other statement types for read-only connections; throw on
        // first occurrence.
        if (conn.isReadOnly()) {
            // Every statement is checked; the first one that is not type 69 aborts construction.
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].type != 69) {
                    throw SQLState.SQLException(
                            "Error: The database is in read-only mode so that you can only use SELECT sql command, ohterwise please use Connection.setReadOnly(false) first.", 147456);
                }
            }
        }
    }

    /**
     * Finalizer; releases everything held.
     */
    protected void finalize() {
        // close is a no-op after it has run once, so an earlier explicit close makes this
        // harmless.
        close(-1);
    }

    protected final synchronized ResourceGuard getResultSet(int stmtNum, StatementImpl stmt)
            throws SQLException {
        // Check if there is an existing / reusable result set. If not, create
        // a new one.
        ResourceGuard rs = resultSets[stmtNum];
        // A cached result set is reused until its holder is closed; then a new one is built in the
        // same slot.
        if ((rs == null) || (rs.owner.closed)) {
            // Get a result holder for this new result set.
            ResourceHolder holder;
            // These types need a SelectPlan holder, because buildPlan below casts the holder to
            // SelectPlan.
            switch (parameters[stmtNum].type) {
                case 3:
                case 69:
                case 70:
                    holder = new SelectPlan(this);
                    break;

                default:
                    holder = new ResourceHolder(this);
                    break;
            }

            // If the statement is not concurrent, the result set should not
            // be shared.
            if (parameters[stmtNum].source == Boolean.FALSE)
                holder.state = new ExplainWriter(holder);

            // Get result set based on statement type.
            try {
                // Cleared so a closed result set is never returned. For types not listed below,
                // null is returned and nothing is cached.
                rs = null;
                switch (parameters[stmtNum].type) {
                    case 3:
                        rs = QueryCompiler.buildPlan(0, null,
                                ((CreateViewStatement) parameters[stmtNum]).owner,
                                (SelectPlan) holder,
                                stmt.getFetchSize(),
                                stmt.getResultSetConcurrency() !=
                                        java.sql.ResultSet.CONCUR_UPDATABLE,
                                statementInfo);
                        break;

                    case 69:
                    case 70:
                        rs = QueryCompiler.buildPlan(0, null,
                                (SelectStatement) parameters[stmtNum],
                                (SelectPlan) holder,
                                stmt.getFetchSize(),
                                stmt.getResultSetConcurrency() !=
                                        java.sql.ResultSet.CONCUR_UPDATABLE,
                                statementInfo);
                        break;

                    case 72:
                        rs = QueryCompiler.compileTableScan(
                                (ValueNode) parameters[stmtNum],
                                holder, stmt.getFetchSize(),
                                statementInfo);
                        break;

                    case 68:
                        rs = QueryCompiler.buildInsert(cacheable,
                                (InsertStatementNode) parameters[stmtNum],
                                holder, stmt.getFetchSize(),
                                statementInfo);
                        break;

                    case 71:
                        rs = QueryCompiler.buildUpdate(
                                (UpdateStatement) parameters[stmtNum],
                                holder, stmt.getFetchSize(),
                                statementInfo);
                        break;
                }


                // If all went well, make it cached and return it.
                if (rs != null) {
                    resultSets[stmtNum] = rs;
                }
            }// Closes result set so we have no leaks.
            catch (SQLException sql) {
                // On failure the new holder is released and the cache slot keeps its old entry.
                holder.release(-1);
                throw sql;
            }
        }

        return (rs);
    }

    /**
     * Call to free up the statement.
     *
     * @param errorCode The code passed on to each released result set.
     */
    protected void close(int errorCode) {
        // parameters is cleared first, so repeated calls and the finalizer do nothing after the
        // first close.
        if (parameters != null) {
            // Set parameter array to NULL so this runs only once.
            parameters = null;
            parsedStatements = params = null;

            // Release all result sets we may have kept.
            if (resultSets != null) {
                for (int i = 0; i < resultSets.length; i++) {
                    if (resultSets[i] != null) {
                        resultSets[i].release(errorCode);
                        resultSets[i] = null;
                    }
                }

                resultSets = null;
                results = null;
            }

            // Close off and forget the statement state.
            if (resultCache != null) {
                resultCache.close();
                resultCache = null;
            }

            // Close all inner procedure calls.
            if (paramMap != null) {
                Object[] values;
                // Values are copied out and the map dropped before the calls are closed.
                values = paramMap.getValues();

                // Scrub the map clean.
                paramMap.clear();
                paramMap = null;

                // Go around and close all procedure calls.
                for (int i = 0; i < values.length; i++)
                    ((ProcedureCall) values[i]).close();
            }

            // Scrub clean the name map - no more lookups after this.
            if (nameMap != null) {
                nameMap.clear();
                nameMap = null;
            }

            // Keep only a weak reference to the connection.
            if (connection != null) {
                // The weak reference lets isConnectionClosed still check the connection without
                // keeping it alive.
                connectionRef = new WeakReference(connection);
                connection = null;
                database = sqlConnection = tableFactory = null;
            }
        }
    }

    /**
     * Get a 1-based parameter index from a parameter name. The name is looked
     * up in this statement first, then in each inner procedure call, offset by
     * the index of that call's first parameter.
     */
    protected int getParamIndex(String name) throws SQLException {
        // Return number corresponding to the name.
        if (nameMap != null) {
            // Stored indexes are 0-based; the returned index is 1-based.
            ConnectionState val = (ConnectionState) nameMap.getValue(name);
            if (val != null)
                return val.getIndex() + 1;
        }

        // Descend and find it somewhere.
        Object keys[] = (paramMap == null) ? new Object[0] : paramMap.getKeys();
        for (int i = 0; i < keys.length; i++) {
            // Determine the distance to the next arguments.
            int base = ((ParameterDescriptor) keys[i]).children[0].getIndex();

            // Look the name up in the inner call.
            ProcedureCall inner = (ProcedureCall) paramMap.getValue(keys[i]);
            // Inner names are offset by the call's first parameter: base 3 and inner index 1 give
            // 5.
            if (inner.statement.handle.nameMap != null) {
                ConnectionState val =
                        (ConnectionState) inner.statement.handle.nameMap.getValue(name);
                if (val != null)
                    return base + val.getIndex() + 1;
            }
        }

        // Not found anywhere.
        throw SQLState.SQLException(
                new StringBuffer().append("An invalid parameter name ")
                        .append(name).toString(),
                139299);
    }

    /**
     * Get the parameter pointer for the given name, creating it with the next
     * parameter index if it does not exist yet.
     *
     * @param name The name of the object to extract.
     * @return ConnectionState for this name.
     */
    protected ConnectionState getOrCreateParam(ColumnSource name) {
        // Do some basic init of the map if neccessary.
        if (nameMap == null)
            nameMap = new ObjectMap(100, true);

        // Check if we have the item, and return it if we do.
        ConnectionState pos = (ConnectionState) nameMap.getValue(name);
        // A known name returns its existing pointer, so repeated names do not use up another
        // index.
        if (pos == null) {
            // Indexes come from the shared plan in creation order: the first name gets 0, which
            // getParamIndex reports as 1.
            pos = new Literal(statementInfo2.type++);
            pos.setName(name);
            nameMap.put(name, pos);
        }

        return (pos);
    }

    /** The query compiler's name for getOrCreateParam: the named parameter a name stands for. */
    protected ConnectionState createState(ColumnSource name) {
        return getOrCreateParam(name);
    }

    /** The query compiler's name for a reference's name (a ColumnSource or its text). */
    protected ConnectionState createVariable(Object name) {
        return getOrCreateParam(name instanceof ColumnSource ? (ColumnSource) name
                : new ColumnSource(name));
    }

    /**
     * Returns the generation number of this CachedStatement.
     *
     * @return CachedStatement generation number
     */
    protected synchronized int getGeneration() {
        return generation;
    }


    /**
     * Increments the CachedStatment generation number by one.
     */
    protected synchronized void incrementGeneration() {
        generation++;
    }

    /**
     * Taken out of the prepared cache for another execution: a timeout scheduled under the old
     * generation no longer closes it.
     */
    protected void reset() {
        incrementGeneration();
    }

    /** The slot the cleaner schedules this object's timeout under: its generation. */
    protected int getTaskType() {
        return getGeneration();
    }

    /**
     * Any difference counts as stale, whether the given generation is older or newer.
     */
    public synchronized boolean isInterrupted(int currentGeneration) {
        return (generation != currentGeneration);
    }

    /**
     * Checks if the connection held by this CachedStatement has been closed.
     *
     * @param currentGeneration ignored
     * @return true if the connection held by this object is known and closed
     */
    public boolean isTimedOut(int currentGeneration) {
        /*
         * Use the connection, or after close the weak reference to it if the
         * connection has not been garbage collected yet.
         */
        BaseConnection conn = connection;
        // After close only the weak reference remains; once the connection is collected, false is
        // returned.
        if (conn == null && connectionRef != null) {
            conn = (BaseConnection) connectionRef.get();
        }
        if (conn != null) {
            try {
                // A failing check is treated as not closed.
                return ((java.sql.Connection) conn).isClosed();
            } catch (SQLException e) {
                // Treat a failing check as not closed.
                return false;
            }
        } else {
            // No connection available, so return false.
            return false;
        }
    }

    public synchronized void setTimeout(int currentGeneration) {
        if (!isInterrupted(currentGeneration))
            close(-1);
    }
}
