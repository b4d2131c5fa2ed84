/*
 * Implements java.sql.Statement by forwarding each call to a wrapped statement. Each SQLException
 * from the delegate is first passed to the ConnectionWrapper's handleException, then rethrown
 * unchanged. Result sets from executeQuery, getResultSet and getGeneratedKeys come back wrapped in
 * a ResultSetWrapper bound to this wrapper and its connection. getConnection returns the wrapper
 * connection, and isClosed consults a local flag before asking the delegate.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class StatementWrapper implements Statement {

    /**
     * The wrapper connection, handed to every ResultSetWrapper created here and returned by
     * getConnection.
     */
    protected ConnectionWrapper connection;

    /**
     * Target of all forwarded calls; counts and flags come back exactly as it returns them, and
     * only result sets are wrapped.
     */
    private Statement delegate;
    /**
     * Read by isClosed and checkNotClosed; while true, isClosed answers without asking the
     * delegate.
     */
    private boolean closed;

    public StatementWrapper(Statement delegate, ConnectionWrapper connection) {
        this.connection = connection;
        this.delegate = delegate;
    }

    /**
     * Each catch below calls this before rethrowing, so the connection sees the failure and the
     * caller still receives the same exception object.
     */
    protected void handleException(SQLException e) {
        connection.handleException(e);
    }

    public void close() throws SQLException {
        try {
            // Only the delegate is closed; the ResultSetWrapper objects already handed out are not
            // closed by this class.
            delegate.close();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public boolean execute(String sql) throws SQLException {
        try {
            // True means the first result is a result set, which getResultSet then returns
            // wrapped.
            return delegate.execute(sql);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public Connection getConnection() throws SQLException {
        // Returns the wrapper rather than the delegate's connection, so code going from statement
        // to connection stays in the wrapped layer.
        return connection;
    }

    public SQLWarning getWarnings() throws SQLException {
        try {
            return delegate.getWarnings();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public void clearWarnings() throws SQLException {
        try {
            delegate.clearWarnings();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        try {
            ResultSet rs = delegate.executeQuery(sql);
            // A null from the delegate is returned as null rather than wrapped.
            if (rs == null) {
                return null;
            } else { // Wrap the ResultSet.
                // Each call creates a new wrapper bound to this statement and the wrapper
                // connection.
                return new ResultSetWrapper(rs, connection, this);
            }
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * The delegate's row count is returned unchanged.
     */
    public int executeUpdate(String sql) throws SQLException {
        try {
            return delegate.executeUpdate(sql);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int getMaxFieldSize() throws SQLException {
        try {
            return delegate.getMaxFieldSize();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * In JDBC, 0 means no size limit; the value reaches the delegate unchecked.
     */
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            delegate.setMaxFieldSize(max);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int getMaxRows() throws SQLException {
        try {
            return delegate.getMaxRows();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * In JDBC, 0 means no row limit; a value the delegate rejects still passes through
     * handleException.
     */
    public void setMaxRows(int max) throws SQLException {
        try {
            delegate.setMaxRows(max);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Affects how the delegate treats escape syntax in SQL strings executed later.
     */
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            delegate.setEscapeProcessing(enable);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int getQueryTimeout() throws SQLException {
        try {
            return delegate.getQueryTimeout();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Seconds, where 0 means no timeout in JDBC.
     */
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            delegate.setQueryTimeout(seconds);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * In JDBC this may be called from another thread while an execute is running on the delegate.
     */
    public void cancel() throws SQLException {
        try {
            delegate.cancel();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public void setCursorName(String name) throws SQLException {
        try {
            delegate.setCursorName(name);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public ResultSet getResultSet() throws SQLException {
        try {
            ResultSet rs = delegate.getResultSet();
            if (rs == null) {
                return null;
            } else { // Wrap the ResultSet.
                return new ResultSetWrapper(rs, connection, this);
            }
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * In JDBC this is -1 when the current result is a result set or there are no more results.
     */
    public int getUpdateCount() throws SQLException {
        try {
            return delegate.getUpdateCount();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Used together with getResultSet and getUpdateCount to step through several results of one
     * execute.
     */
    public boolean getMoreResults() throws SQLException {
        try {
            return delegate.getMoreResults();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public void setFetchDirection(int direction) throws SQLException {
        try {
            delegate.setFetchDirection(direction);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int getFetchDirection() throws SQLException {
        try {
            return delegate.getFetchDirection();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * A hint on how many rows the delegate fetches at a time, passed through unchanged.
     */
    public void setFetchSize(int rows) throws SQLException {
        try {
            delegate.setFetchSize(rows);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int getFetchSize() throws SQLException {
        try {
            return delegate.getFetchSize();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Reports the delegate's concurrency, not a property of this wrapper.
     */
    public int getResultSetConcurrency() throws SQLException {
        try {
            return delegate.getResultSetConcurrency();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int getResultSetType() throws SQLException {
        try {
            return delegate.getResultSetType();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * The batch is kept by the delegate, so executeBatch and clearBatch act on the same
     * delegate-side list.
     */
    public void addBatch(String sql) throws SQLException {
        try {
            delegate.addBatch(sql);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public void clearBatch() throws SQLException {
        try {
            delegate.clearBatch();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * The per-statement count array is returned as the delegate gives it.
     */
    public int[] executeBatch() throws SQLException {
        try {
            return delegate.executeBatch();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * The overloads that request generated keys forward that request; the keys are then read
     * through getGeneratedKeys, which wraps them.
     */
    public boolean execute(String sql, int[] columnIndexes)
            throws SQLException {
        try {
            return delegate.execute(sql, columnIndexes);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public boolean execute(String sql, int autoGeneratedKeys)
            throws SQLException {
        try {
            return delegate.execute(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public boolean execute(String sql, String[] columnNames)
            throws SQLException {
        try {
            return delegate.execute(sql, columnNames);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        try {
            return delegate.executeUpdate(sql, columnIndexes);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return delegate.executeUpdate(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        try {
            return delegate.executeUpdate(sql, columnNames);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * current is one of Statement's CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or CLOSE_ALL_RESULTS
     * and is forwarded as is.
     */
    public boolean getMoreResults(int current) throws SQLException {
        try {
            return delegate.getMoreResults(current);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            // Generated keys are wrapped like query results, and null passes through unwrapped.
            ResultSet rs = delegate.getGeneratedKeys();
            if (rs == null) {
                return null;
            } else { // Wrap the ResultSet.
                return new ResultSetWrapper(rs, connection, this);
            }
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public int getResultSetHoldability() throws SQLException {
        try {
            return delegate.getResultSetHoldability();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Raises the error with SQLState code 270339 when the local closed flag is set.
     */
    protected void checkNotClosed() throws SQLException {
        if (closed) {
            throw SQLState.SQLException("This statement is already closed.", 270339);
        }
    }

    /* The members java.sql.Statement has gained since JDBC 3.0, forwarded like the rest. */

    /**
     * Closed when this wrapper was marked closed or the wrapped statement is.
     */
    public boolean isClosed() throws SQLException {
        // When the flag is set it alone decides, so a failing delegate cannot change the answer
        // for a wrapper marked closed.
        if (closed) {
            return true;
        }
        try {
            return delegate.isClosed();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public void setPoolable(boolean poolable) throws SQLException {
        try {
            delegate.setPoolable(poolable);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public boolean isPoolable() throws SQLException {
        try {
            return delegate.isPoolable();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * In JDBC, the delegate then closes itself once all of its result sets are closed.
     */
    public void closeOnCompletion() throws SQLException {
        try {
            delegate.closeOnCompletion();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public boolean isCloseOnCompletion() throws SQLException {
        try {
            return delegate.isCloseOnCompletion();
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * This wrapper itself when it is of the asked type, otherwise what the wrapped statement
     * unwraps to.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap(Statement.class) returns this wrapper itself, since it implements Statement; only
        // other types reach the delegate.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        try {
            return delegate.unwrap(iface);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // isWrapperFor(StatementWrapper.class) or isWrapperFor(Statement.class) is true without
        // asking the delegate.
        if (iface.isInstance(this)) {
            return true;
        }
        try {
            return delegate.isWrapperFor(iface);
        } catch (SQLException e) {
            handleException(e);
            throw e;
        }
    }
}
