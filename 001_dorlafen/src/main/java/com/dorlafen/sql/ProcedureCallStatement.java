/*
 * Implements JDBC CallableStatement on top of the prepared statement. Each procedure call found in
 * the parsed SQL is bound to a nested statement built from the procedure's stored SQL, and cached
 * on the parsed statement. fetchParameterValue copies the caller's current argument row into that
 * nested statement, runs it through the connection, and copies the values back so output
 * parameters become visible. It also stores the call's result at the procedure descriptor's slot.
 * Index getters read the current row through getRawColumn, which records the value for wasNull,
 * and convert it with ValueConverter. Name-based setters and getters resolve the name to an index
 * first.
 */
package com.dorlafen.sql;

import com.dorlafen.global.BaseCache;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnTypeResolver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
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

public class ProcedureCallStatement extends PreparedStatementImpl
  implements CallableStatement
{
  /**
   * Value returned by the latest successful getRawColumn; wasNull depends on it, and close clears
   * it.
   */
  private Object lastValue = null;

  public ProcedureCallStatement(AbstractConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    super(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability, null);

    // The cache is filled only when it is missing or empty. A parsed statement that already holds
    // entries is reused without looking any procedure up again.
    if ((parsed.procedureCache == null) || (parsed.procedureCache.size() == 0)) {
      if (parsed.procedureCache == null)
        parsed.procedureCache = new BaseCache(32, true);
      // Every ProcedureCall element gets its nested statement here, so fetchParameterValue can
      // find it in the cache.
      for (int i = 0; i < parsed.elements.length; i++)
        if ((parsed.elements[i] instanceof ProcedureCall))
          prepareOutParameter((ProcedureCall)parsed.elements[i]);
    }
  }

  /**
   * Name lookups come from the parsed statement. Every name-based setter, getter and
   * registerOutParameter overload goes through this method.
   */
  public int indexOfParameter(String paramName)
    throws SQLException
  {
    return parsed.getParameterIndex(paramName);
  }

  /**
   * The procedure is looked up in the connection's current catalog and schema. Example: a
   * procedure with 3 parameters called with 2 arguments fails here, before anything is cached.
   */
  private void prepareOutParameter(ProcedureCall procedureCallable)
    throws SQLException
  {
    MetaDataSource procedure = connection.getProcedure(connection.getCatalog(), connection.getSchemaName(), procedureCallable.procedureName);

    if (procedure.getParameterCount() != procedureCallable.getArgumentCount()) {
      throw SQLState.SQLException("Call Stored procedure with wrong parameter count.", 270337);
    }

    // The holder's nested statement is prepared from the procedure's SQL and keyed by the call
    // element itself.
    CallableStatementHolder csInfo = new CallableStatementHolder(connection, this, procedure.sql);

    parsed.procedureCache.put(procedureCallable, csInfo); }

  /**
   * Expects the call to be in the cache, put there by the constructor. The index argument goes
   * unchanged to executeCall, and its result is returned.
   */
  protected Object fetchParameterValue(ProcedureCall procedureCallable, int index) throws SQLException {
    CallableStatementHolder csInfo = (CallableStatementHolder)parsed.procedureCache.get(procedureCallable);

    // copy the caller's current argument row into the procedure statement
    if (procedureCallable.arguments != null) {
      // The call's arguments occupy a contiguous run of the caller's parameters, starting at the
      // first argument's offset. Nested slot i takes caller slot start+i; with start 2 and three
      // nested parameters, caller slots 2, 3 and 4 go to nested slots 0, 1 and 2.
      int start = procedureCallable.arguments[0].getParameterOffset();
      csInfo.statement.setObject(1, null);

      for (int i = 0; i < csInfo.statement.parsed.parameterData.types[0].length; i++) {
        csInfo.statement.parsed.parameterData.types[0][i] = parsed.parameterData.types[parsed.parameterData.currentRow][(start + i)];
        csInfo.statement.parsed.parameterData.values[0][i] = parsed.parameterData.values[parsed.parameterData.currentRow][(start + i)];
      }

    }

    Object ret = connection.executeCall(csInfo.statement, index, csInfo.statement.parsed, new DefaultConverter());

    // copy the values back so that output parameters become visible to the caller
    if (procedureCallable.arguments != null) {
      // The whole run is copied back, input slots included, but only values and not types. After
      // the call the caller's row holds whatever the nested statement left there.
      int start = procedureCallable.arguments[0].getParameterOffset();
      for (int i = 0; i < csInfo.statement.parsed.parameterData.types[0].length; i++)
        parsed.parameterData.values[parsed.parameterData.currentRow][(start + i)] = csInfo.statement.parsed.parameterData.values[0][i];
    }

    // A call with a procedure descriptor also receives the call's result in that descriptor's
    // parameter slot of the current row.
    if (procedureCallable.procedureDescriptor != null) {
      int start = procedureCallable.procedureDescriptor.getParameterOffset();
      parsed.parameterData.values[parsed.parameterData.currentRow][start] = ret;
    }
    return ret;
  }

  /**
   * The last value is cleared after the parent closes, so wasNull reports true afterwards.
   */
  public void close()
    throws SQLException
  {
    super.close();
    this.lastValue = null;
  }

  /**
   * columnIndex counts from 1. With no current row the NullPointerException becomes a request to
   * move the cursor first. An index outside the row, such as 0, which reads slot -1, is reported
   * as an invalid column index. lastValue changes only when the read succeeds.
   */
  public Object getRawColumn(int columnIndex)
    throws SQLException
  {
    try
    {
      this.lastValue = getCurrentRow()[(columnIndex - 1)];

      return this.lastValue;
    } catch (NullPointerException e) {
      throw SQLState.SQLException("Please move the cursor to a data row first!", 139264);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw SQLState.SQLException("Invalid column index: " + columnIndex, 139299);
    }
  }

  /**
   * Only marks the parameter as output. The SQL type, and the scale and type name in the other
   * overloads, are not recorded.
   */
  public void registerOutParameter(int parameterIndex, int sqlType)
    throws SQLException
  {
    markOutParameter(parameterIndex);
  }

  public void registerOutParameter(int parameterIndex, int sqlType, int scale)
    throws SQLException
  {
    registerOutParameter(parameterIndex, sqlType);
  }

  /**
   * Reflects only the most recent getRawColumn read, whichever getter triggered it.
   */
  public boolean wasNull()
    throws SQLException
  {
    return this.lastValue == null;
  }

  /**
   * Each typed getter reads the raw value, updating lastValue, and converts it with the
   * statement's converter context; a failed conversion surfaces from ValueConverter.
   */
  public String getString(int columnIndex)
    throws SQLException
  {
    return ValueConverter.toStringValue(getRawColumn(columnIndex), getConverterContext());
  }

  public boolean getBoolean(int columnIndex)
    throws SQLException
  {
    return ValueConverter.toBoolean(getRawColumn(columnIndex), getConverterContext());
  }

  public byte getByte(int columnIndex)
    throws SQLException
  {
    return ValueConverter.toByte(getRawColumn(columnIndex), getConverterContext());
  }

  public short getShort(int columnIndex)
    throws SQLException
  {
    return ValueConverter.toShort(getRawColumn(columnIndex), getConverterContext());
  }

  public int getInt(int columnIndex)
    throws SQLException
  {
    return ValueConverter.toInt(getRawColumn(columnIndex), getConverterContext());
  }

  public long getLong(int columnIndex)
    throws SQLException
  {
    return ValueConverter.toLong(getRawColumn(columnIndex), getConverterContext());
  }

  public float getFloat(int columnIndex) throws SQLException {
    return ValueConverter.toFloat(getRawColumn(columnIndex), getConverterContext());
  }
  /**
   * The converter's third argument is passed as null here, as in the date and time getters.
   */
  public double getDouble(int columnIndex) throws SQLException {
    return ValueConverter.toDouble(getRawColumn(columnIndex), getConverterContext(), null);
  }
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    return ValueConverter.toBigDecimalWithScale(getRawColumn(columnIndex), scale, getConverterContext());
  }
  public byte[] getBytes(int columnIndex) throws SQLException {
    return ValueConverter.toBytes(getRawColumn(columnIndex), getConverterContext());
  }

  /**
   * Getters without a Calendar use the statement's default calendar and then follow the same path
   * as the Calendar overloads.
   */
  public Date getDate(int columnIndex) throws SQLException {
    return getDate(columnIndex, getDefaultCalendar());
  }

  public Time getTime(int columnIndex) throws SQLException {
    return getTime(columnIndex, getDefaultCalendar());
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    return getTimestamp(columnIndex, getDefaultCalendar());
  }

  /**
   * Returns the raw value with no conversion. The Map overload below ignores its type map the same
   * way.
   */
  public Object getObject(int columnIndex) throws SQLException {
    return getRawColumn(columnIndex);
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    return ValueConverter.toTimestamp(getRawColumn(columnIndex), cal, getConverterContext(), null, true);
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    return ValueConverter.toDate(getRawColumn(columnIndex), cal, getConverterContext(), null, true);
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    return ValueConverter.toTime(getRawColumn(columnIndex), cal, getConverterContext(), null, true);
  }

  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
  {
    markOutParameter(parameterIndex);
  }

  /**
   * No conversion is tried. Null stays null, an existing java.sql.Array is returned, and any other
   * value is rejected with its class name and text.
   */
  public Array getArray(int columnIndex) throws SQLException {
    Object value = getRawColumn(columnIndex);

    if (value == null) {
      return null;
    }
    if ((value instanceof Array)) {
      return (Array)value;
    }
    throw SQLState.SQLException("Failed to get a java.sql.Array object from " + value.getClass().getName() + ": " + value, 139264);
  }

  /**
   * Clob, Blob and URL conversions are handed to ColumnTypeResolver with the same converter
   * context.
   */
  public Clob getClob(int columnIndex) throws SQLException
  {
    return ColumnTypeResolver.toClob(getRawColumn(columnIndex), getConverterContext());
  }

  public Blob getBlob(int columnIndex) throws SQLException {
    return ColumnTypeResolver.toBlob(getRawColumn(columnIndex), getConverterContext());
  }

  /**
   * Follows the same rules as getArray: null passes through, only an existing Ref is accepted, and
   * other values are rejected.
   */
  public Ref getRef(int columnIndex) throws SQLException {
    Object value = getRawColumn(columnIndex);
    if (value == null) {
      return null;
    }
    if ((value instanceof Ref)) {
      return (Ref)value;
    }
    throw SQLState.SQLException("Failed to get a java.sql.Ref value  from " + value.getClass().getName() + ": " + value, 139264);
  }

  public Object getObject(int columnIndex, Map map)
    throws SQLException
  {
    return getRawColumn(columnIndex);
  }

  public BigDecimal getBigDecimal(int columnIndex)
    throws SQLException
  {
    return ValueConverter.toBigDecimal(getRawColumn(columnIndex), getConverterContext());
  }

  /**
   * Name-based registration resolves the index first, so a name the parsed statement cannot map
   * fails before anything is marked.
   */
  public void registerOutParameter(String parameterName, int sqlType) throws SQLException
  {
    registerOutParameter(indexOfParameter(parameterName), sqlType);
  }

  public void registerOutParameter(String parameterName, int sqlType, int scale)
    throws SQLException
  {
    registerOutParameter(indexOfParameter(parameterName), sqlType, scale);
  }

  public void registerOutParameter(String parameterName, int sqlType, String typeName)
    throws SQLException
  {
    registerOutParameter(indexOfParameter(parameterName), sqlType, typeName);
  }

  public URL getURL(int columnIndex)
    throws SQLException
  {
    return ColumnTypeResolver.toURL(getRawColumn(columnIndex), getConverterContext());
  }

  /**
   * Every name-based setter resolves the index and then calls the index setter with the same
   * arguments.
   */
  public void setURL(String parameterName, URL val)
    throws SQLException
  {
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

  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
    setBigDecimal(indexOfParameter(parameterName), x);
  }

  public void setString(String parameterName, String x) throws SQLException {
    setString(indexOfParameter(parameterName), x);
  }

  public void setBytes(String parameterName, byte[] x) throws SQLException {
    setBytes(indexOfParameter(parameterName), x);
  }

  /**
   * The date, time and timestamp setters without a Calendar go through the name-based Calendar
   * overloads, which use the default calendar.
   */
  public void setDate(String parameterName, Date x) throws SQLException {
    setDate(parameterName, x, getDefaultCalendar());
  }

  public void setTime(String parameterName, Time x) throws SQLException {
    setTime(parameterName, x, getDefaultCalendar());
  }

  public void setTimestamp(String parameterName, Timestamp x) throws SQLException
  {
    setTimestamp(parameterName, x, getDefaultCalendar());
  }

  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
  {
    setAsciiStream(indexOfParameter(parameterName), x, length);
  }

  public void setBinaryStream(String parameterName, InputStream x, int length)
    throws SQLException
  {
    setBinaryStream(indexOfParameter(parameterName), x, length);
  }

  public void setObject(String parameterName, Object x, int targetSqlType, int scale)
    throws SQLException
  {
    setObject(indexOfParameter(parameterName), x, targetSqlType, scale);
  }

  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
  {
    setObject(indexOfParameter(parameterName), x, targetSqlType);
  }

  public void setObject(String parameterName, Object x) throws SQLException {
    setObject(indexOfParameter(parameterName), x);
  }

  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
  {
    setCharacterStream(indexOfParameter(parameterName), reader, length);
  }

  public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
  {
    setDate(indexOfParameter(parameterName), x, cal);
  }

  public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
  {
    setTime(indexOfParameter(parameterName), x, cal);
  }

  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
  {
    setTimestamp(indexOfParameter(parameterName), x, cal);
  }

  public void setNull(String paramName, int sqlType, String typeName)
    throws SQLException
  {
    setNull(indexOfParameter(paramName), sqlType, typeName);
  }

  /**
   * Name-based getters resolve the index and then use the index getters. They read the same
   * current row and update lastValue, so wasNull works after them too.
   */
  public String getString(String parameterName) throws SQLException {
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

  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
  {
    return getTimestamp(indexOfParameter(parameterName), cal);
  }

  public URL getURL(String parameterName) throws SQLException {
    return getURL(indexOfParameter(parameterName));
  }
}
