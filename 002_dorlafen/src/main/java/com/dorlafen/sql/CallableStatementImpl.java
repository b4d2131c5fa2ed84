/*
 * Implements JDBC callable statements on top of the prepared statement. At construction, each
 * procedure call node in the parsed command gets a StoredProcedureCall, checked against the
 * procedure's formal parameter count. invokeWithOutParams runs that inner statement: it copies the
 * caller's parameter slots in, executes, copies the values back and stores the return value in the
 * caller's parameter table. Out values are read by index from the row returned by getCurrentRow
 * through getColumnObject, which also records the value for wasNull. Every name-based setter and
 * getter resolves the name with indexOfParameter and delegates to the index-based form.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class CallableStatementImpl extends PreparedStatementImpl implements CallableStatement {
	/**
	 * Holds the last value read through getColumnObject, so wasNull answers for the most recent
	 * getter call; close resets it to null.
	 */
	private Object lastValue = null;

	public CallableStatementImpl(BaseDriver conn, String sql, int resultSetType,
								 int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		super(conn, sql, resultSetType, resultSetConcurrency,
				resultSetHoldability, null);
		// Registration runs only when the command has no procedure-call map yet; a command that
		// already carries one keeps its existing StoredProcedureCall entries.
		if (command.procedureCalls == null) {
			command.procedureCalls = new ObjectMap(
					32, true);
			// Only ProcedureCallNode entries among the command's nodes are registered; all other
			// nodes are skipped.
			for (int i = 0; i < command.nodes.length; i++) {
				if ((command.nodes[i] instanceof ProcedureCallNode)) {
					registerParameter((ProcedureCallNode) command.nodes[i]);
				}
			}
		}
	}

	/**
	 * This is the name lookup used by every name-based setter and getter below, and its result is
	 * passed on unchanged as the parameter index.
	 */
	protected int indexOfParameter(String name) throws SQLException {
		return command.findParameter(name);
	}

	/**
	 * Looks up the procedure's formal parameters in the connection's current catalog with no
	 * schema, checks the argument count, and maps the call node to a new StoredProcedureCall built
	 * from those formal columns.
	 */
	private void registerParameter(ProcedureCallNode param) throws SQLException {
		/* get formal params */
		ProcedureInfo ts =
				connection.getProcedureInfo(
						connection.getCatalog(),
						null,
						param.procedureName);
		// Because the constructor calls this, a call whose argument count differs from the formal
		// count fails when the statement is created, not when it runs.
		if (ts.getParameterCount() != param.getArgumentCount()) {
			throw SQLState.SQLException(
					"Call Stored procedure with wrong parameter count.",
					270337);
		}

		StoredProcedureCall spi = new StoredProcedureCall(
				connection, this, ts.columns);
		command.procedureCalls.put(param, spi);

	}

	/**
	 * Runs the stored call for one node against the current row of this statement's parameter
	 * table. The node must have been registered by the constructor, since a missing map entry
	 * leaves spi null.
	 */
	protected Object invokeWithOutParams(ProcedureCallNode param, int timeout)
			throws SQLException {
		StoredProcedureCall spi = (StoredProcedureCall) command.procedureCalls.get(param);

		/* parameter values */
		if (param.arguments != null) {
			// Arguments occupy consecutive slots starting at the first argument's index: with
			// index 3 and an inner row of 2 types, outer slots 3 and 4 are copied into inner slots
			// 0 and 1.
			int index = param.arguments[0].getParameterIndex();
			// When the inner row has at least one type, the loop below then overwrites inner value
			// slot 0 with the caller's value.
			spi.statement.setObject(1, null);
			for (int i = 0; i < spi.statement.command.paramTable.types[0].length; ++i) {
				spi.statement.command.paramTable.types[0][i] =
						command.paramTable.types[command.paramTable.currentRow][index + i];
				spi.statement.command.paramTable.values[0][i] =
						command.paramTable.values[command.paramTable.currentRow][index + i];
			}
		}
		// Executes the inner statement with its own command and the given timeout; the result is
		// also this method's return value.
		Object ret =
				connection.execute(spi.statement, timeout, spi.statement.command, null, null);
		// After execution, the inner row's values are copied back into the same outer slots, so
		// the caller sees any values changed by the execution; only values go back, not types.
		if (param.arguments != null) {
			int index = param.arguments[0].getParameterIndex();
			for (int i = 0; i < spi.statement.command.paramTable.types[0].length; ++i) {
				command.paramTable.values[command.paramTable.currentRow][index + i] =
						spi.statement.command.paramTable.values[0][i];
			}
		}

		/* return value */
		if (param.returnValue != null) {
			// The execution result is written to the return-value parameter's slot in the current
			// row after the argument copy-back, so it is the value kept if the slots coincide.
			int index = param.returnValue.getParameterIndex();
			command.paramTable.values[command.paramTable.currentRow][index] = ret;
		}

		return ret;
	}

	public void close() throws SQLException {
		// The parent closes first; clearing lastValue afterwards makes wasNull report true until a
		// new value is read.
		super.close();
		lastValue = null;
	}

	/**
	 * 获取列值
	 */
	protected Object getColumnObject(int col) throws SQLException {
		try {
			// The column is 1-based: col 1 reads element 0 of the current row. The field is set
			// before returning, so every successful read also updates wasNull.
			this.lastValue = getCurrentRow()[col - 1];
			return this.lastValue;
		} catch (NullPointerException e) {
			// A null current row surfaces as a NullPointerException and is reported as a
			// positioning error; lastValue keeps its previous value.
			throw SQLState.SQLException(
					"Please move the cursor to a data row first!",
					139264);
		} catch (ArrayIndexOutOfBoundsException e) {
			// A column below 1 or past the row's length, for example 0 or 5 on a 4-column row, is
			// reported as an invalid index, and lastValue is left unchanged.
			throw SQLState.SQLException(
					"Invalid column index: " + col,
					139299);
		}
	}

	public void registerOutParameter(int parameterIndex, int sqlType)
			throws SQLException {
		// Only marks the index as an out parameter; the SQL type is not passed on, and the scale
		// and typeName overloads end in the same call.
		this.markOutParameter(parameterIndex);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
			throws SQLException {
		this.registerOutParameter(parameterIndex, sqlType);
	}

	public boolean wasNull() throws SQLException {
		// Reflects only the last getColumnObject call, so it must follow a getter; called before
		// any getter it reports true, because lastValue starts as null.
		return this.lastValue == null;
	}

	public String getString(int parameterIndex) throws SQLException {
		// The conversions take the statement's conversion context; getBoolean alone converts
		// without one.
		return ValueConverter.toStringValue(getColumnObject(parameterIndex),
				getConversionContext());
	}

	public boolean getBoolean(int parameterIndex) throws SQLException {
		return ValueConverter.toBoolean(getColumnObject(parameterIndex));
	}

	public byte getByte(int parameterIndex) throws SQLException {
		return ValueConverter.toByte(getColumnObject(parameterIndex),
				getConversionContext());
	}

	public short getShort(int parameterIndex) throws SQLException {
		return ValueConverter.toShort(getColumnObject(parameterIndex),
				getConversionContext());
	}

	public int getInt(int parameterIndex) throws SQLException {
		return ValueConverter.toInt(getColumnObject(parameterIndex),
				getConversionContext());
	}

	public long getLong(int parameterIndex) throws SQLException {
		return ValueConverter.toLong(getColumnObject(parameterIndex),
				getConversionContext());
	}

	public float getFloat(int parameterIndex) throws SQLException {
		return ValueConverter.toFloat(getColumnObject(parameterIndex),
				getConversionContext());
	}

	public double getDouble(int parameterIndex) throws SQLException {
		return ValueConverter.toDouble(getColumnObject(parameterIndex),
				getConversionContext(), null);
	}

	public BigDecimal getBigDecimal(int parameterIndex, int scale)
			throws SQLException {
		// The scale argument goes to toScaledBigDecimal; the overload without a scale uses
		// toBigDecimal instead.
		return ValueConverter.toScaledBigDecimal(getColumnObject(parameterIndex),
				scale, getConversionContext());
	}

	public byte[] getBytes(int parameterIndex) throws SQLException {
		return ValueConverter.toBytes(getColumnObject(parameterIndex),
				getConversionContext());
	}

	public Date getDate(int parameterIndex) throws SQLException {
		// The date, time and timestamp getters without a calendar use the statement's default
		// calendar and delegate to the Calendar overloads.
		return getDate(parameterIndex, this.getDefaultCalendar());
	}

	public Time getTime(int parameterIndex) throws SQLException {
		return getTime(parameterIndex, this.getDefaultCalendar());
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return getTimestamp(parameterIndex, this.getDefaultCalendar());
	}

	public Object getObject(int parameterIndex) throws SQLException {
		return getColumnObject(parameterIndex);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
			throws SQLException {
		return ValueConverter.toTimestamp(
				getColumnObject(parameterIndex), cal,
				getConversionContext(), null, true);
	}

	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return ValueConverter.toDate(getColumnObject(parameterIndex),
				cal, getConversionContext(), null, true);
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return ValueConverter.toTime(getColumnObject(parameterIndex),
				cal, getConversionContext(), null, true);
	}

	public void registerOutParameter(int parameterIndex, int sqlType,
									 String typeName) throws SQLException {
		this.markOutParameter(parameterIndex);
	}

	public Array getArray(int i) throws SQLException {
		Object lastValue = getColumnObject(i);
		// A null value returns null, an Array is returned as is, and any other type fails with its
		// class name and value in the message. The local variable shadows the field, but
		// getColumnObject has already updated the field for wasNull.
		if (lastValue == null)
			return null;
		else if (lastValue instanceof Array)
			return (Array) lastValue;
		else {
			throw SQLState.SQLException("Failed to get a java.sql.Array object from " + lastValue.getClass().getName() + ": " + lastValue, 139264);
		}
	}

	public Clob getClob(int i) throws SQLException {
		return ValueConverter.toClob(getColumnObject(i),
				getConversionContext());
	}

	public Blob getBlob(int i) throws SQLException {
		return ValueConverter.toBlob(getColumnObject(i),
				getConversionContext());
	}

	public Ref getRef(int i) throws SQLException {
		Object lastValue = getColumnObject(i);
		// Same rule as getArray, applied to Ref values.
		if (lastValue == null)
			return null;
		else if (lastValue instanceof Ref)
			return (Ref) lastValue;
		else {
			throw SQLState.SQLException("Failed to get a java.sql.Ref value  from " + lastValue.getClass().getName() + ": " + lastValue, 139264);
		}
	}

	public Object getObject(int i, Map map) throws SQLException {
		// The type map is not used; the raw column object is returned, as in getObject(int).
		return getColumnObject(i);
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return ValueConverter.toBigDecimal(getColumnObject(parameterIndex),
				getConversionContext());
	}

	public void registerOutParameter(String parameterName, int sqlType)
			throws SQLException {
		// Resolves the name with indexOfParameter and then takes the same path as the index form;
		// no other check of the name is made here.
		registerOutParameter(indexOfParameter(parameterName), sqlType);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale)
			throws SQLException {
		registerOutParameter(indexOfParameter(parameterName), sqlType, scale);
	}

	public void registerOutParameter(String parameterName, int sqlType,
									 String typeName) throws SQLException {
		registerOutParameter(indexOfParameter(parameterName), sqlType,
				typeName);
	}

	public java.net.URL getURL(int parameterIndex) throws SQLException {
		return ValueConverter.toURL(getColumnObject(parameterIndex),
				getConversionContext());
	}

	public void setURL(String parameterName, java.net.URL val)
			throws SQLException {
		setURL(indexOfParameter(parameterName), val);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
		setNull(indexOfParameter(parameterName), sqlType);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		setBoolean(indexOfParameter(parameterName), x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		setByte(indexOfParameter(parameterName), x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		setShort(indexOfParameter(parameterName), x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		setInt(indexOfParameter(parameterName), x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		setLong(indexOfParameter(parameterName), x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		setFloat(indexOfParameter(parameterName), x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		setDouble(indexOfParameter(parameterName), x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x)
			throws SQLException {
		setBigDecimal(indexOfParameter(parameterName), x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		setString(indexOfParameter(parameterName), x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		setBytes(indexOfParameter(parameterName), x);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		// The named date, time and timestamp setters without a calendar add the default calendar
		// and go through the named Calendar overloads, which then resolve the index.
		setDate(parameterName, x, getDefaultCalendar());
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		setTime(parameterName, x, getDefaultCalendar());
	}

	public void setTimestamp(String parameterName, Timestamp x)
			throws SQLException {
		setTimestamp(parameterName, x, getDefaultCalendar());
	}

	public void setAsciiStream(String parameterName, java.io.InputStream x,
							   int length) throws SQLException {
		setAsciiStream(indexOfParameter(parameterName), x, length);
	}

	public void setBinaryStream(String parameterName, java.io.InputStream x,
								int length) throws SQLException {
		setBinaryStream(indexOfParameter(parameterName), x, length);
	}

	public void setObject(String parameterName, Object x, int targetSqlType,
						  int scale) throws SQLException {
		setObject(indexOfParameter(parameterName), x, targetSqlType,
				scale);
	}

	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		setObject(indexOfParameter(parameterName), x, targetSqlType);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		setObject(indexOfParameter(parameterName), x);
	}

	public void setCharacterStream(String parameterName, java.io.Reader reader,
								   int length) throws SQLException {
		setCharacterStream(indexOfParameter(parameterName), reader,
				length);
	}

	public void setDate(String parameterName, Date x, Calendar cal)
			throws SQLException {
		setDate(indexOfParameter(parameterName), x, cal);
	}

	public void setTime(String parameterName, Time x, Calendar cal)
			throws SQLException {
		setTime(indexOfParameter(parameterName), x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
			throws SQLException {
		setTimestamp(indexOfParameter(parameterName), x, cal);
	}

	public void setNull(String parameterName, int sqlType, String typeName)
			throws SQLException {
		setNull(indexOfParameter(parameterName), sqlType, typeName);
	}

	public String getString(String parameterName) throws SQLException {
		// Named getters resolve the index and reuse the index-based getter, so wasNull follows
		// them too.
		return getString(indexOfParameter(parameterName));
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return getBoolean(indexOfParameter(parameterName));
	}

	public byte getByte(String parameterName) throws SQLException {
		return getByte(indexOfParameter(parameterName));
	}

	public short getShort(String parameterName) throws SQLException {
		return getShort(indexOfParameter(parameterName));
	}

	public int getInt(String parameterName) throws SQLException {
		return getInt(indexOfParameter(parameterName));
	}

	public long getLong(String parameterName) throws SQLException {
		return getLong(indexOfParameter(parameterName));
	}

	public float getFloat(String parameterName) throws SQLException {
		return getFloat(indexOfParameter(parameterName));
	}

	public double getDouble(String parameterName) throws SQLException {
		return getDouble(indexOfParameter(parameterName));
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		return getBytes(indexOfParameter(parameterName));
	}

	public Date getDate(String parameterName) throws SQLException {
		return getDate(indexOfParameter(parameterName));
	}

	public Time getTime(String parameterName) throws SQLException {
		return getTime(indexOfParameter(parameterName));
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return getTimestamp(indexOfParameter(parameterName));
	}

	public Object getObject(String parameterName) throws SQLException {
		return getObject(indexOfParameter(parameterName));
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return getBigDecimal(indexOfParameter(parameterName));
	}

	public Object getObject(String parameterName, Map map) throws SQLException {
		// The map is passed along, but the index form does not use it.
		return getObject(indexOfParameter(parameterName), map);
	}

	public Ref getRef(String parameterName) throws SQLException {
		return getRef(indexOfParameter(parameterName));
	}

	public Blob getBlob(String parameterName) throws SQLException {
		return getBlob(indexOfParameter(parameterName));
	}

	public Clob getClob(String parameterName) throws SQLException {
		return getClob(indexOfParameter(parameterName));
	}

	public Array getArray(String parameterName) throws SQLException {
		return getArray(indexOfParameter(parameterName));
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return getDate(indexOfParameter(parameterName), cal);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return getTime(indexOfParameter(parameterName), cal);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal)
			throws SQLException {
		return getTimestamp(indexOfParameter(parameterName), cal);
	}

	public java.net.URL getURL(String parameterName) throws SQLException {
		return getURL(indexOfParameter(parameterName));
	}

}
