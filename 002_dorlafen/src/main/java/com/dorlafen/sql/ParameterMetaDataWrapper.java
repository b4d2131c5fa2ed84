/*
 * Decorates a ParameterMetaData so that each call is forwarded to the wrapped object and any
 * SQLException it throws is first passed to the owning ConnectionWrapper and then rethrown
 * unchanged. Objects are made only through the package-level wrap factory, since the constructor
 * is private. unwrap and isWrapperFor check the wrapper itself before deferring to the delegate.
 */
package com.dorlafen.sql;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataWrapper implements ParameterMetaData {
    private ParameterMetaData delegate;
    private ConnectionWrapper handler;

    static ParameterMetaData wrap(ParameterMetaData data, ConnectionWrapper handler) {
        ParameterMetaData rc = new ParameterMetaDataWrapper(data, handler);
        return rc;
    }

    private ParameterMetaDataWrapper(ParameterMetaData delegate, ConnectionWrapper handler) {
        this.delegate = delegate;
        this.handler = handler;
    }

    /**
     * Sends the failure to the connection's reportError before the caller rethrows it; nothing
     * here swallows or replaces the exception.
     */
    protected void handleError(SQLException e) {
        handler.reportError(e);
    }

    /* Wrappers for java.sql.ParameterMetaData methods. */

    public int isNullable(int param) throws SQLException {
        // Same pattern as each method below: forward the call, report a failure to the handler,
        // then rethrow the original exception so callers see the delegate's own error and code.
        try {
            return this.delegate.isNullable(param);
        } catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }

    public boolean isSigned(int param) throws SQLException {
        try {
            return this.delegate.isSigned(param);
        } catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }

    public int getPrecision(int param) throws SQLException {
        try {
            return this.delegate.getPrecision(param);
        } catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }

    public int getScale(int param) throws SQLException {
        try {
            return this.delegate.getScale(param);
        } catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }

    public int getParameterCount() throws SQLException {
        try {
            return this.delegate.getParameterCount();
        } catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }

    public int getParameterType(int param) throws SQLException {
        try {
            return this.delegate.getParameterType(param);
        } catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }

    public String getParameterTypeName(int param) throws SQLException {
        try {
            return this.delegate.getParameterTypeName(param);
        } catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }

    public String getParameterClassName(int param) throws SQLException {
        try {
            return this.delegate.getParameterClassName(param);
        } catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }

    public int getParameterMode(int param) throws SQLException {
        try {
            return this.delegate.getParameterMode(param);
        } catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    /**
     * Answers with this wrapper when it already implements the requested interface, for example
     * ParameterMetaData.class; any other type is passed on to the delegate's unwrap.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        return delegate.unwrap(iface);
    }

    /**
     * Mirrors unwrap: true if either this wrapper or the delegate can supply the interface.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }
}
