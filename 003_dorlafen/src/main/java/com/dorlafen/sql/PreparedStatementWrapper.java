/*
 * Wraps a java.sql.PreparedStatement so each call is forwarded to it, and any SQLException it
 * raises is passed to handleError before being rethrown unchanged. The constructor hands the
 * delegate to StatementWrapper and also keeps it in this class's own typed field, which the
 * prepared-statement methods use. Only two results are wrapped on the way out: executeQuery
 * returns a ResultSetWrapper built with the connection and this statement, and
 * getParameterMetaData returns a ParameterMetaDataWrapper. A null from either stays null. Every
 * other value, result-set metadata included, goes back exactly as the delegate returned it.
 */
package com.dorlafen.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Each method catches only SQLException; runtime exceptions and errors from the delegate skip
 * handleError and propagate as they are.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {
    /**
     * Create a new instance of PreparedStatementWrapper object.
     */
    public PreparedStatementWrapper(PreparedStatement delegate, ConnectionWrapper connection) {
        // The superclass gets the same delegate; the field below keeps it typed as
        // PreparedStatement, so the setters need no cast.
        super(delegate, connection);
        // This runs after super returns, so the field's null initializer has already run and
        // cannot undo it; while the super constructor runs, this field is still null.
        this.delegate = (delegate);
    }

    /**
     * Parameter indexes are 1-based, as in JDBC. An index out of range fails inside the delegate
     * and is reported like any other SQLException.
     */
    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        try {
            this.delegate.setBoolean(parameterIndex, x);
        } catch (SQLException ex) {
            // The same exception object is rethrown, so its SQLState, vendor code and chained
            // causes reach the caller untouched.
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        // Narrow values such as byte and short are forwarded as given; converting them to the
        // column's type is left to the delegate.
        try {
            this.delegate.setByte(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        try {
            this.delegate.setShort(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        try {
            this.delegate.setInt(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        // A long is passed through whole; no range check against the target column happens here.
        try {
            this.delegate.setLong(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        // Float and double values are forwarded without rounding and without any check for NaN or
        // infinity.
        try {
            this.delegate.setFloat(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        try {
            this.delegate.setDouble(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * Without a Calendar the delegate applies its own default time zone; the overload below passes
     * the caller's Calendar through instead.
     */
    @Override
    public void setTime(int parameterIndex, Time time) throws SQLException {
        try {
            this.delegate.setTime(parameterIndex, time);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setTime(int parameterIndex, Time time, Calendar calend)
            throws SQLException {
        try {
            this.delegate.setTime(parameterIndex, time, calend);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * Returns the delegate's flag unchanged. A true result means a result set is pending, and this
     * method does not wrap it.
     */
    @Override
    public boolean execute() throws SQLException {
        try {
            return this.delegate.execute();
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * Unlike executeQuery and getParameterMetaData, this metadata comes back without a wrapper; a
     * driver may answer null when it cannot describe the result before execution.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            return this.delegate.getMetaData();
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * A new wrapper is built on every call; the raw result set is not kept by this statement.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        try {
            ResultSet rs = this.delegate.executeQuery();

            // A null from the delegate is returned as null rather than wrapped.
            if (rs == null) {
                return null;
            }

            return new ResultSetWrapper(rs, connection, this);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * Returns the delegate's update count unchanged; on failure the exception is reported and
     * rethrown, and no count is returned.
     */
    @Override
    public int executeUpdate() throws SQLException {
        try {
            return this.delegate.executeUpdate();
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void addBatch() throws SQLException {
        // Queues the parameter values currently set on the delegate as one batch entry.
        try {
            this.delegate.addBatch();
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * typeName serves user-defined and REF parameters; sqlType is a java.sql.Types code.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName)
            throws SQLException {
        try {
            this.delegate.setNull(parameterIndex, sqlType, typeName);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * sqlType is a java.sql.Types code, for example Types.VARCHAR for a null string parameter.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        try {
            this.delegate.setNull(parameterIndex, sqlType);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * A null BigDecimal is forwarded as it is; how the delegate treats it is the delegate's
     * choice.
     */
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x)
            throws SQLException {
        try {
            this.delegate.setBigDecimal(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        try {
            this.delegate.setString(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * The array reference is handed straight to the delegate; this wrapper makes no copy of its
     * own.
     */
    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        try {
            this.delegate.setBytes(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        try {
            this.delegate.setDate(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * The Calendar only steers how the delegate interprets the date; it is passed through
     * untouched.
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal)
            throws SQLException {
        try {
            this.delegate.setDate(parameterIndex, x, cal);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x)
            throws SQLException {
        try {
            this.delegate.setTimestamp(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
            throws SQLException {
        try {
            this.delegate.setTimestamp(parameterIndex, x, cal);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * length counts the bytes to read from the stream. Overloads with a long length or with no
     * length appear further down.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        try {
            this.delegate.setAsciiStream(parameterIndex, x, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * Still part of the PreparedStatement interface, so it is forwarded in the same way as the
     * other stream setters.
     */
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        try {
            this.delegate.setUnicodeStream(parameterIndex, x, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        try {
            this.delegate.setBinaryStream(parameterIndex, x, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void clearParameters() throws SQLException {
        // Resets the delegate's parameter values; any values queued by addBatch are not touched by
        // this call.
        try {
            this.delegate.clearParameters();
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * With no target type, the delegate infers the SQL type from the Java class of x.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        try {
            this.delegate.setObject(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * targetSqlType is a java.sql.Types code that the delegate converts x to before sending.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType)
            throws SQLException {
        try {
            this.delegate.setObject(parameterIndex, x, targetSqlType);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * scale gives the digits after the decimal point when the target type is DECIMAL or NUMERIC.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
            throws SQLException {
        try {
            this.delegate.setObject(parameterIndex, x, targetSqlType, scale);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length)
            throws SQLException {
        try {
            this.delegate.setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * REF, BLOB, CLOB and ARRAY values below are driver objects, handed to the delegate without
     * unwrapping.
     */
    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        try {
            this.delegate.setRef(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        try {
            this.delegate.setBlob(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        try {
            this.delegate.setClob(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        try {
            this.delegate.setArray(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }


    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        try {
            this.delegate.setURL(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * A non-null answer is wrapped together with this statement's connection; a null one is
     * returned as null.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        try {
            ParameterMetaData pm = this.delegate.getParameterMetaData();

            return (pm == null) ? null : ParameterMetaDataWrapper.wrap(pm,
                    this.connection);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * Package-private typed reference to the object also given to StatementWrapper; every
     * forwarding method in this class reads it.
     */
    PreparedStatement delegate = null;
    

    /* The setters java.sql.PreparedStatement has gained since JDBC 3.0, forwarded like the rest. */

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // These setters lack @Override, but as PreparedStatement members they still implement the
        // interface and are dispatched to like the rest. With no length, the delegate reads the
        // stream to its end.
        try {
            this.delegate.setAsciiStream(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * The long length allows streams longer than Integer.MAX_VALUE bytes, which the int overloads
     * above cannot describe.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            this.delegate.setAsciiStream(parameterIndex, x, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            this.delegate.setBinaryStream(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            this.delegate.setBinaryStream(parameterIndex, x, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * Character streams are read as chars rather than bytes; this variant also reads until the
     * reader is exhausted.
     */
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        try {
            this.delegate.setCharacterStream(parameterIndex, reader);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            this.delegate.setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * The N variants carry national character set data, forwarded the same way as the plain ones.
     */
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        try {
            this.delegate.setNCharacterStream(parameterIndex, value);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        try {
            this.delegate.setNCharacterStream(parameterIndex, value, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * This Blob and Clob take a raw stream or reader instead of a driver object; the delegate
     * builds the large value itself.
     */
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        try {
            this.delegate.setBlob(parameterIndex, inputStream);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        try {
            this.delegate.setBlob(parameterIndex, inputStream, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            this.delegate.setClob(parameterIndex, reader);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            this.delegate.setClob(parameterIndex, reader, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * An NClob object is forwarded directly; the reader overloads below let the delegate build one
     * instead.
     */
    public void setNClob(int parameterIndex, java.sql.NClob value) throws SQLException {
        try {
            this.delegate.setNClob(parameterIndex, value);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            this.delegate.setNClob(parameterIndex, reader);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            this.delegate.setNClob(parameterIndex, reader, length);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * Forwarded as its own call rather than through setString, so the delegate can treat the value
     * as national character data.
     */
    public void setNString(int parameterIndex, String value) throws SQLException {
        try {
            this.delegate.setNString(parameterIndex, value);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * A RowId is usually driver-specific; this wrapper forwards it without inspecting or
     * unwrapping it.
     */
    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException {
        try {
            this.delegate.setRowId(parameterIndex, x);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * The SQLXML object is forwarded as given; its content is not read here.
     */
    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws SQLException {
        try {
            this.delegate.setSQLXML(parameterIndex, xmlObject);
        } catch (SQLException ex) {
            handleError(ex);
            throw ex;
        }
    }

    /**
     * This file's name for StatementWrapper.handleException: the owning connection hears of the
     * failure before it is rethrown.
     */
    protected void handleError(SQLException ex) {
        // Every catch block in this class goes through this single method, so error reporting for
        // prepared statements changes in one place.
        handleException(ex);
    }
}
