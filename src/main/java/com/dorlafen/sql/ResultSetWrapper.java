package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The result sets of a pooled connection's statements (StatementWrapper/PreparedStatementWrapper):
 * every call goes to the driver's result set; a failing one is reported to the connection handle
 * first (which tells the pooled connection's listeners) and then rethrown unchanged. getStatement
 * gives the wrapping statement, so the application never reaches the physical objects.
 */
public class ResultSetWrapper implements ResultSet {

    private final ResultSet delegate;

    private final ConnectionWrapper connection;

    private final Statement statement;

    public ResultSetWrapper(ResultSet delegate, ConnectionWrapper connection, Statement statement) {
        this.delegate = delegate;
        this.connection = connection;
        this.statement = statement;
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public void close() throws SQLException {
        try {
            delegate.close();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean isClosed() throws SQLException {
        try {
            return delegate.isClosed();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        return delegate.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }

    /* The rest of java.sql.ResultSet, forwarded. */

    public boolean absolute(int a0) throws SQLException {
        try {
            return delegate.absolute(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean first() throws SQLException {
        try {
            return delegate.first();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean getBoolean(int a0) throws SQLException {
        try {
            return delegate.getBoolean(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean getBoolean(String a0) throws SQLException {
        try {
            return delegate.getBoolean(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean isAfterLast() throws SQLException {
        try {
            return delegate.isAfterLast();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean isBeforeFirst() throws SQLException {
        try {
            return delegate.isBeforeFirst();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean isFirst() throws SQLException {
        try {
            return delegate.isFirst();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean isLast() throws SQLException {
        try {
            return delegate.isLast();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean last() throws SQLException {
        try {
            return delegate.last();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean next() throws SQLException {
        try {
            return delegate.next();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean previous() throws SQLException {
        try {
            return delegate.previous();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean relative(int a0) throws SQLException {
        try {
            return delegate.relative(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean rowDeleted() throws SQLException {
        try {
            return delegate.rowDeleted();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean rowInserted() throws SQLException {
        try {
            return delegate.rowInserted();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean rowUpdated() throws SQLException {
        try {
            return delegate.rowUpdated();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public boolean wasNull() throws SQLException {
        try {
            return delegate.wasNull();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public byte getByte(int a0) throws SQLException {
        try {
            return delegate.getByte(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public byte getByte(String a0) throws SQLException {
        try {
            return delegate.getByte(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public byte[] getBytes(int a0) throws SQLException {
        try {
            return delegate.getBytes(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public byte[] getBytes(String a0) throws SQLException {
        try {
            return delegate.getBytes(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public double getDouble(int a0) throws SQLException {
        try {
            return delegate.getDouble(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public double getDouble(String a0) throws SQLException {
        try {
            return delegate.getDouble(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public float getFloat(int a0) throws SQLException {
        try {
            return delegate.getFloat(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public float getFloat(String a0) throws SQLException {
        try {
            return delegate.getFloat(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public int findColumn(String a0) throws SQLException {
        try {
            return delegate.findColumn(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public int getConcurrency() throws SQLException {
        try {
            return delegate.getConcurrency();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public int getFetchDirection() throws SQLException {
        try {
            return delegate.getFetchDirection();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public int getFetchSize() throws SQLException {
        try {
            return delegate.getFetchSize();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public int getHoldability() throws SQLException {
        try {
            return delegate.getHoldability();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public int getInt(int a0) throws SQLException {
        try {
            return delegate.getInt(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public int getInt(String a0) throws SQLException {
        try {
            return delegate.getInt(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public int getRow() throws SQLException {
        try {
            return delegate.getRow();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public int getType() throws SQLException {
        try {
            return delegate.getType();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.InputStream getAsciiStream(int a0) throws SQLException {
        try {
            return delegate.getAsciiStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.InputStream getAsciiStream(String a0) throws SQLException {
        try {
            return delegate.getAsciiStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.InputStream getBinaryStream(int a0) throws SQLException {
        try {
            return delegate.getBinaryStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.InputStream getBinaryStream(String a0) throws SQLException {
        try {
            return delegate.getBinaryStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.InputStream getUnicodeStream(int a0) throws SQLException {
        try {
            return delegate.getUnicodeStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.InputStream getUnicodeStream(String a0) throws SQLException {
        try {
            return delegate.getUnicodeStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.Reader getCharacterStream(int a0) throws SQLException {
        try {
            return delegate.getCharacterStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.Reader getCharacterStream(String a0) throws SQLException {
        try {
            return delegate.getCharacterStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.Reader getNCharacterStream(int a0) throws SQLException {
        try {
            return delegate.getNCharacterStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.io.Reader getNCharacterStream(String a0) throws SQLException {
        try {
            return delegate.getNCharacterStream(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public Object getObject(int a0) throws SQLException {
        try {
            return delegate.getObject(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public <T> T getObject(int a0, Class<T> a1) throws SQLException {
        try {
            return delegate.getObject(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public Object getObject(int a0, java.util.Map a1) throws SQLException {
        try {
            return delegate.getObject(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public Object getObject(String a0) throws SQLException {
        try {
            return delegate.getObject(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public <T> T getObject(String a0, Class<T> a1) throws SQLException {
        try {
            return delegate.getObject(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public Object getObject(String a0, java.util.Map a1) throws SQLException {
        try {
            return delegate.getObject(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public String getCursorName() throws SQLException {
        try {
            return delegate.getCursorName();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public String getNString(int a0) throws SQLException {
        try {
            return delegate.getNString(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public String getNString(String a0) throws SQLException {
        try {
            return delegate.getNString(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public String getString(int a0) throws SQLException {
        try {
            return delegate.getString(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public String getString(String a0) throws SQLException {
        try {
            return delegate.getString(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.math.BigDecimal getBigDecimal(int a0) throws SQLException {
        try {
            return delegate.getBigDecimal(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException {
        try {
            return delegate.getBigDecimal(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.math.BigDecimal getBigDecimal(String a0) throws SQLException {
        try {
            return delegate.getBigDecimal(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.math.BigDecimal getBigDecimal(String a0, int a1) throws SQLException {
        try {
            return delegate.getBigDecimal(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.net.URL getURL(int a0) throws SQLException {
        try {
            return delegate.getURL(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.net.URL getURL(String a0) throws SQLException {
        try {
            return delegate.getURL(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Array getArray(int a0) throws SQLException {
        try {
            return delegate.getArray(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Array getArray(String a0) throws SQLException {
        try {
            return delegate.getArray(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Blob getBlob(int a0) throws SQLException {
        try {
            return delegate.getBlob(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Blob getBlob(String a0) throws SQLException {
        try {
            return delegate.getBlob(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Clob getClob(int a0) throws SQLException {
        try {
            return delegate.getClob(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Clob getClob(String a0) throws SQLException {
        try {
            return delegate.getClob(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Date getDate(int a0) throws SQLException {
        try {
            return delegate.getDate(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Date getDate(int a0, java.util.Calendar a1) throws SQLException {
        try {
            return delegate.getDate(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Date getDate(String a0) throws SQLException {
        try {
            return delegate.getDate(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Date getDate(String a0, java.util.Calendar a1) throws SQLException {
        try {
            return delegate.getDate(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.NClob getNClob(int a0) throws SQLException {
        try {
            return delegate.getNClob(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.NClob getNClob(String a0) throws SQLException {
        try {
            return delegate.getNClob(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Ref getRef(int a0) throws SQLException {
        try {
            return delegate.getRef(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Ref getRef(String a0) throws SQLException {
        try {
            return delegate.getRef(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        try {
            return delegate.getMetaData();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.RowId getRowId(int a0) throws SQLException {
        try {
            return delegate.getRowId(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.RowId getRowId(String a0) throws SQLException {
        try {
            return delegate.getRowId(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.SQLWarning getWarnings() throws SQLException {
        try {
            return delegate.getWarnings();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.SQLXML getSQLXML(int a0) throws SQLException {
        try {
            return delegate.getSQLXML(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.SQLXML getSQLXML(String a0) throws SQLException {
        try {
            return delegate.getSQLXML(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Time getTime(int a0) throws SQLException {
        try {
            return delegate.getTime(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Time getTime(int a0, java.util.Calendar a1) throws SQLException {
        try {
            return delegate.getTime(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Time getTime(String a0) throws SQLException {
        try {
            return delegate.getTime(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Time getTime(String a0, java.util.Calendar a1) throws SQLException {
        try {
            return delegate.getTime(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Timestamp getTimestamp(int a0) throws SQLException {
        try {
            return delegate.getTimestamp(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException {
        try {
            return delegate.getTimestamp(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Timestamp getTimestamp(String a0) throws SQLException {
        try {
            return delegate.getTimestamp(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException {
        try {
            return delegate.getTimestamp(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public long getLong(int a0) throws SQLException {
        try {
            return delegate.getLong(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public long getLong(String a0) throws SQLException {
        try {
            return delegate.getLong(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public short getShort(int a0) throws SQLException {
        try {
            return delegate.getShort(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public short getShort(String a0) throws SQLException {
        try {
            return delegate.getShort(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void afterLast() throws SQLException {
        try {
            delegate.afterLast();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void beforeFirst() throws SQLException {
        try {
            delegate.beforeFirst();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void cancelRowUpdates() throws SQLException {
        try {
            delegate.cancelRowUpdates();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void clearWarnings() throws SQLException {
        try {
            delegate.clearWarnings();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void deleteRow() throws SQLException {
        try {
            delegate.deleteRow();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void insertRow() throws SQLException {
        try {
            delegate.insertRow();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void moveToCurrentRow() throws SQLException {
        try {
            delegate.moveToCurrentRow();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void moveToInsertRow() throws SQLException {
        try {
            delegate.moveToInsertRow();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void refreshRow() throws SQLException {
        try {
            delegate.refreshRow();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void setFetchDirection(int a0) throws SQLException {
        try {
            delegate.setFetchDirection(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void setFetchSize(int a0) throws SQLException {
        try {
            delegate.setFetchSize(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateArray(int a0, java.sql.Array a1) throws SQLException {
        try {
            delegate.updateArray(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateArray(String a0, java.sql.Array a1) throws SQLException {
        try {
            delegate.updateArray(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException {
        try {
            delegate.updateAsciiStream(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException {
        try {
            delegate.updateAsciiStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException {
        try {
            delegate.updateAsciiStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException {
        try {
            delegate.updateAsciiStream(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException {
        try {
            delegate.updateAsciiStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException {
        try {
            delegate.updateAsciiStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException {
        try {
            delegate.updateBigDecimal(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException {
        try {
            delegate.updateBigDecimal(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException {
        try {
            delegate.updateBinaryStream(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException {
        try {
            delegate.updateBinaryStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException {
        try {
            delegate.updateBinaryStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException {
        try {
            delegate.updateBinaryStream(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException {
        try {
            delegate.updateBinaryStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException {
        try {
            delegate.updateBinaryStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBlob(int a0, java.io.InputStream a1) throws SQLException {
        try {
            delegate.updateBlob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException {
        try {
            delegate.updateBlob(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBlob(int a0, java.sql.Blob a1) throws SQLException {
        try {
            delegate.updateBlob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBlob(String a0, java.io.InputStream a1) throws SQLException {
        try {
            delegate.updateBlob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException {
        try {
            delegate.updateBlob(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBlob(String a0, java.sql.Blob a1) throws SQLException {
        try {
            delegate.updateBlob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBoolean(int a0, boolean a1) throws SQLException {
        try {
            delegate.updateBoolean(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBoolean(String a0, boolean a1) throws SQLException {
        try {
            delegate.updateBoolean(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateByte(int a0, byte a1) throws SQLException {
        try {
            delegate.updateByte(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateByte(String a0, byte a1) throws SQLException {
        try {
            delegate.updateByte(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBytes(int a0, byte[] a1) throws SQLException {
        try {
            delegate.updateBytes(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateBytes(String a0, byte[] a1) throws SQLException {
        try {
            delegate.updateBytes(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException {
        try {
            delegate.updateCharacterStream(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException {
        try {
            delegate.updateCharacterStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException {
        try {
            delegate.updateCharacterStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException {
        try {
            delegate.updateCharacterStream(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException {
        try {
            delegate.updateCharacterStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException {
        try {
            delegate.updateCharacterStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateClob(int a0, java.io.Reader a1) throws SQLException {
        try {
            delegate.updateClob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException {
        try {
            delegate.updateClob(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateClob(int a0, java.sql.Clob a1) throws SQLException {
        try {
            delegate.updateClob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateClob(String a0, java.io.Reader a1) throws SQLException {
        try {
            delegate.updateClob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException {
        try {
            delegate.updateClob(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateClob(String a0, java.sql.Clob a1) throws SQLException {
        try {
            delegate.updateClob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateDate(int a0, java.sql.Date a1) throws SQLException {
        try {
            delegate.updateDate(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateDate(String a0, java.sql.Date a1) throws SQLException {
        try {
            delegate.updateDate(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateDouble(int a0, double a1) throws SQLException {
        try {
            delegate.updateDouble(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateDouble(String a0, double a1) throws SQLException {
        try {
            delegate.updateDouble(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateFloat(int a0, float a1) throws SQLException {
        try {
            delegate.updateFloat(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateFloat(String a0, float a1) throws SQLException {
        try {
            delegate.updateFloat(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateInt(int a0, int a1) throws SQLException {
        try {
            delegate.updateInt(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateInt(String a0, int a1) throws SQLException {
        try {
            delegate.updateInt(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateLong(int a0, long a1) throws SQLException {
        try {
            delegate.updateLong(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateLong(String a0, long a1) throws SQLException {
        try {
            delegate.updateLong(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException {
        try {
            delegate.updateNCharacterStream(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException {
        try {
            delegate.updateNCharacterStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException {
        try {
            delegate.updateNCharacterStream(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException {
        try {
            delegate.updateNCharacterStream(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNClob(int a0, java.io.Reader a1) throws SQLException {
        try {
            delegate.updateNClob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException {
        try {
            delegate.updateNClob(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNClob(int a0, java.sql.NClob a1) throws SQLException {
        try {
            delegate.updateNClob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNClob(String a0, java.io.Reader a1) throws SQLException {
        try {
            delegate.updateNClob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException {
        try {
            delegate.updateNClob(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNClob(String a0, java.sql.NClob a1) throws SQLException {
        try {
            delegate.updateNClob(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNString(int a0, String a1) throws SQLException {
        try {
            delegate.updateNString(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNString(String a0, String a1) throws SQLException {
        try {
            delegate.updateNString(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNull(int a0) throws SQLException {
        try {
            delegate.updateNull(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateNull(String a0) throws SQLException {
        try {
            delegate.updateNull(a0);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateObject(int a0, Object a1) throws SQLException {
        try {
            delegate.updateObject(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateObject(int a0, Object a1, int a2) throws SQLException {
        try {
            delegate.updateObject(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateObject(String a0, Object a1) throws SQLException {
        try {
            delegate.updateObject(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateObject(String a0, Object a1, int a2) throws SQLException {
        try {
            delegate.updateObject(a0, a1, a2);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateRef(int a0, java.sql.Ref a1) throws SQLException {
        try {
            delegate.updateRef(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateRef(String a0, java.sql.Ref a1) throws SQLException {
        try {
            delegate.updateRef(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateRow() throws SQLException {
        try {
            delegate.updateRow();
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateRowId(int a0, java.sql.RowId a1) throws SQLException {
        try {
            delegate.updateRowId(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateRowId(String a0, java.sql.RowId a1) throws SQLException {
        try {
            delegate.updateRowId(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateSQLXML(int a0, java.sql.SQLXML a1) throws SQLException {
        try {
            delegate.updateSQLXML(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateSQLXML(String a0, java.sql.SQLXML a1) throws SQLException {
        try {
            delegate.updateSQLXML(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateShort(int a0, short a1) throws SQLException {
        try {
            delegate.updateShort(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateShort(String a0, short a1) throws SQLException {
        try {
            delegate.updateShort(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateString(int a0, String a1) throws SQLException {
        try {
            delegate.updateString(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateString(String a0, String a1) throws SQLException {
        try {
            delegate.updateString(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateTime(int a0, java.sql.Time a1) throws SQLException {
        try {
            delegate.updateTime(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateTime(String a0, java.sql.Time a1) throws SQLException {
        try {
            delegate.updateTime(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateTimestamp(int a0, java.sql.Timestamp a1) throws SQLException {
        try {
            delegate.updateTimestamp(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }

    public void updateTimestamp(String a0, java.sql.Timestamp a1) throws SQLException {
        try {
            delegate.updateTimestamp(a0, a1);
        } catch (SQLException e) {
            connection.handleException(e);
            throw e;
        }
    }
}
