/*
 * Implements PreparedStatement by forwarding each call to a wrapped statement. On SQLException
 * every method passes the exception to handleException from StatementWrapper and then rethrows the
 * same object, so callers still see the failure after handleException has run. Result sets from
 * executeQuery and parameter metadata are wrapped again with this wrapper's connection. Other
 * return values come back as the delegate gave them.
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
 * wrapper of prepared statement 
 */
public class WrappedPreparedStatement 
	extends StatementWrapper
	implements PreparedStatement {
	
	/**
	 * Same object passed to the superclass, typed as PreparedStatement so the parameter and
	 * execute methods here can call it directly.
	 */
	PreparedStatement delegate;
	
	/**
	 * The superclass and the field both receive the same delegate; the connection is later handed
	 * to result-set and parameter-metadata wrappers.
	 */
	public WrappedPreparedStatement(PreparedStatement delegate
			, ExceptionHandlingConnection connection) {
		
		super(delegate, connection);
		
		this.delegate = delegate;
	}

	/**
	 * Pattern for every setter below: forward the arguments unchanged, and on SQLException call
	 * handleException before rethrowing the original exception.
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			delegate.setBoolean(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			delegate.setByte(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			delegate.setShort(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			delegate.setInt(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			delegate.setLong(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			delegate.setFloat(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			delegate.setDouble(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		try {
			delegate.setTime(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}	
	}

	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		try {
			delegate.setTime(parameterIndex, x, cal);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}

	/**
	 * Returns only the delegate's flag; nothing is wrapped on this path.
	 */
	public boolean execute() throws SQLException {
		try {
			return delegate.execute();
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}

	/**
	 * Result set metadata is returned unwrapped, unlike getParameterMetaData.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			return delegate.getMetaData();
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}
	
	/**
	 * A null result from the delegate passes through as null. Any other result set is wrapped
	 * together with this statement and the connection, so calls on it go through WrappedResultSet.
	 */
	public ResultSet executeQuery() throws SQLException {
		try {
			ResultSet rs = delegate.executeQuery();
			if (rs == null) {
				return null;
			}
			return new WrappedResultSet(rs, connection, this);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}

	/**
	 * The update count comes straight from the delegate.
	 */
	public int executeUpdate() throws SQLException {
		try {
			return delegate.executeUpdate();
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}

	/**
	 * Batch parameters accumulate in the delegate; this wrapper keeps no batch state of its own.
	 */
	public void addBatch() throws SQLException {
		try {
			delegate.addBatch();
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}	
	}

	/**
	 * sqlType and typeName are forwarded as given; the delegate interprets them.
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		try {
			delegate.setNull(parameterIndex, sqlType, typeName);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			delegate.setNull(parameterIndex, sqlType);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		try {
			delegate.setBigDecimal(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}
	
	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			delegate.setString(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setBytes(int parameterIndex, byte x[]) throws SQLException {
		try {
			delegate.setBytes(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}	
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		try {
			delegate.setDate(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		try {
			delegate.setDate(parameterIndex, x, cal);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		try {
			delegate.setTimestamp(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}
	
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		try {
			delegate.setTimestamp(parameterIndex, x, cal);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}

	/**
	 * The stream and length go to the delegate as passed; this wrapper neither reads nor closes
	 * the stream.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			delegate.setAsciiStream(parameterIndex, x, length);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			delegate.setUnicodeStream(parameterIndex, x, length);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			delegate.setBinaryStream(parameterIndex, x, length);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	/**
	 * Clears parameters only in the delegate, since this wrapper stores none.
	 */
	public void clearParameters() throws SQLException {
		try {
			delegate.clearParameters();
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	/**
	 * All three setObject overloads forward their arguments unchanged, including targetSqlType and
	 * scale.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			delegate.setObject(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		try {
			delegate.setObject(parameterIndex, x, targetSqlType);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scale) throws SQLException {
		try {
			delegate.setObject(parameterIndex, x, targetSqlType, scale);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length)
		throws SQLException {
		try {
			delegate.setCharacterStream(parameterIndex, reader, length);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		try {
			delegate.setRef(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		try {
			delegate.setBlob(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		try {
			delegate.setClob(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
		
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			delegate.setArray(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}
	
	public void setURL(int parameterIndex, URL x) throws SQLException {
		try {
			delegate.setURL(parameterIndex, x);
		} catch (SQLException e) {
			handleException(e);
			throw e;
		}
	}
	
	/**
	 * A null from the delegate stays null; otherwise ParameterMetaDataWrapper.wrap ties the
	 * metadata to the connection.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		try {
			ParameterMetaData pmd = delegate.getParameterMetaData();
			return pmd == null ? null : 
				ParameterMetaDataWrapper.wrap(pmd, connection);
		} catch (SQLException e) {
			// handleException runs before the rethrow, so it sees each failure here even though
			// the caller also receives it.
			handleException(e);
			throw e;
		}
	}
}
