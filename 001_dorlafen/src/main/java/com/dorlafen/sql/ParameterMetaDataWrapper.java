/*
 * Delegating ParameterMetaData that forwards every call to a wrapped instance. When a call throws
 * SQLException, it reports the exception to an ExceptionHandlingConnection and then rethrows the
 * same exception to the caller. The constructor is private, so instances come only from the static
 * wrap factory. Results are returned exactly as the delegate gives them, with no caching or
 * conversion.
 */
package com.dorlafen.sql;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataWrapper implements ParameterMetaData
{
    private ParameterMetaData delegate;
    private ExceptionHandlingConnection errorHandler;
    
    static ParameterMetaData wrap(final ParameterMetaData parameterMetaData, final ExceptionHandlingConnection exceptionHandlingConnection) {
        return new ParameterMetaDataWrapper(parameterMetaData, exceptionHandlingConnection);
    }
    
    private ParameterMetaDataWrapper(final ParameterMetaData delegate, final ExceptionHandlingConnection errorHandler) {
        this.delegate = delegate;
        this.errorHandler = errorHandler;
    }
    
    /**
     * Each forwarding method calls this before rethrowing, so the connection sees every failure
     * even if the caller later swallows the exception.
     */
    protected void handleError(final SQLException ex) {
        this.errorHandler.reportException(ex);
    }
    
    public int isNullable(final int n) throws SQLException {
        // Parameter indexes are passed through unchanged; range checking is left to the delegate,
        // and its exception takes the same report-and-rethrow path.
        try {
            return this.delegate.isNullable(n);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public boolean isSigned(final int n) throws SQLException {
        try {
            return this.delegate.isSigned(n);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public int getPrecision(final int n) throws SQLException {
        try {
            return this.delegate.getPrecision(n);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public int getScale(final int n) throws SQLException {
        try {
            return this.delegate.getScale(n);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public int getParameterCount() throws SQLException {
        try {
            return this.delegate.getParameterCount();
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public int getParameterType(final int n) throws SQLException {
        try {
            return this.delegate.getParameterType(n);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public String getParameterTypeName(final int n) throws SQLException {
        try {
            return this.delegate.getParameterTypeName(n);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public String getParameterClassName(final int n) throws SQLException {
        try {
            return this.delegate.getParameterClassName(n);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public int getParameterMode(final int n) throws SQLException {
        try {
            return this.delegate.getParameterMode(n);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // The wrapper itself is checked first, so asking for ParameterMetaData or for this class
        // returns the wrapper, not the delegate; only other types are looked up on the delegate.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        try {
            return this.delegate.unwrap(iface);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
    
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        // Mirrors unwrap: it answers true for any type the wrapper already is, without asking the
        // delegate.
        if (iface.isInstance(this)) {
            return true;
        }
        try {
            return this.delegate.isWrapperFor(iface);
        }
        catch (SQLException ex) {
            this.handleError(ex);
            throw ex;
        }
    }
}
