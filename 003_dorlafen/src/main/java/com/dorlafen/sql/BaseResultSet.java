package com.dorlafen.sql;

import com.dorlafen.cache.CacheGroup;
import com.dorlafen.cache.CacheGroupHolder;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.Clock;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Common base for the driver's result sets. Cursor movement is built on the abstract reset and
 * fetchRelative steps, and column indexes are 1-based. Column reads go through getCurrentValue or
 * getRawValue, which turn a missing row and out-of-range indexes into SQLExceptions.
 */
public abstract class BaseResultSet extends CacheGroupHolder implements ResultSet {

    protected int rowCount;
    protected ColumnMeta[] columnInfos;
    protected Object[] rowValues;
    /**
     * The value from the most recent getCurrentValue call, which wasNull() reads.
     */
    private Object lastValue = null;
    /**
     * Scroll-insensitive by default. Once this is TYPE_FORWARD_ONLY, first(), last(),
     * beforeFirst(), afterLast() and previous() throw, and setFetchDirection() accepts only
     * FETCH_FORWARD.
     */
    protected int resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
    /**
     * Null whenever no row is current. getRow() then returns 0 and reading a column raises the
     * "move the cursor" error.
     */
    protected transient Object[] currentRowData = null;
    protected transient int fetchDirection = ResultSet.FETCH_FORWARD;
    protected transient SQLWarning warnings = null;
    protected transient Statement statement = null;
    protected transient ArraySlice columnIndexMap = null; // column name --> index
    /**
     * Zero until setFetchSize is called, and setFetchSize itself never stores 0.
     */
    protected transient int fetchSize = 0;
    protected boolean closed = false;
    /**
     * Used by the date, time and timestamp getters that take no Calendar.
     */
    private Calendar calendar = Clock.getCalendar();
    /**
     * Same values as the java.sql.ResultSet constants of these names, which these declarations
     * hide within this class.
     */
    public final static int HOLD_CURSORS_OVER_COMMIT = 1;
    public final static int CLOSE_CURSORS_AT_COMMIT = 2;

    /**
     * The 0-based index of the current row, where -1 is before the first row. beforeFirst() treats
     * -1 as already being there.
     */
    protected transient int cursorPosition = -1;

    protected abstract void resetToBeforeFirst() throws SQLException;

    protected abstract void resetToAfterLast() throws SQLException;

    /**
     * Called with 1 by first() and next() and with -1 by last() and previous(). Its result goes
     * back to the caller as whether a row is now current.
     */
    protected abstract boolean fetchRelative(int skip) throws SQLException;

    /**
     * Called before each step by next(), previous(), beforeFirst() and afterLast(). first() and
     * last() do not call it.
     */
    protected abstract void clearRowState() throws SQLException;

    @Override
    public boolean first() throws SQLException {
        // The forward-only check runs before any state change, so a rejected call leaves the
        // cursor where it was.
        if (this.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw SQLState
                    .SQLException(
                            "Called ResultSet.first(), but this resultset is TYPE_FORWARD_ONLY.",
                            139264);
        // The cursor is put before the first row and stepped one forward. On an empty set this
        // returns false, as fetchRelative reports.
        resetToBeforeFirst();
        return fetchRelative(1);
    }

    @Override
    public void beforeFirst() throws SQLException {
        // On a set still before its first row this returns at once, ahead of the forward-only
        // check. So beforeFirst() on a fresh TYPE_FORWARD_ONLY set is not an error, and warnings
        // and row state are left as they are.
        if (this.cursorPosition == -1) return;
        if (this.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw SQLState
                    .SQLException(
                            "Called ResultSet.beforeFirst() but this resultset is TYPE_FORWARD_ONLY.",
                            139264);
        this.clearWarnings();
        clearRowState();
        resetToBeforeFirst();
    }

    @Override
    public boolean last() throws SQLException {
        if (this.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw SQLState
                    .SQLException(
                            "Called ResultSet.last(), but this resultset is TYPE_FORWARD_ONLY.",
                            139264);
        // The cursor goes past the end and steps one back, so an empty set gives false.
        resetToAfterLast();
        return fetchRelative(-1);
    }

    @Override
    public void afterLast() throws SQLException {
        if (this.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw SQLState
                    .SQLException(
                            "Called ResultSet.afterLast() but this resultset is TYPE_FORWARD_ONLY.",
                            139264);
        this.clearWarnings();
        clearRowState();
        resetToAfterLast();
        // Clearing the row makes getRow() return 0, and typed getters then report that no data row
        // is current.
        currentRowData = null;
    }

    @Override
    public boolean next() throws SQLException {
        // Warnings and per-row state are cleared before moving, so warnings from the previous row
        // are not reported for the new one.
        this.clearWarnings();
        this.clearRowState();
        return fetchRelative(1);
    }

    @Override
    public boolean previous() throws SQLException {
        if (this.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw SQLState
                    .SQLException(
                            "Called ResultSet.previous(), but this resultset is TYPE_FORWARD_ONLY.",
                            139264);
        this.clearWarnings();
        clearRowState();
        return fetchRelative(-1);
    }

    public abstract void fillRow(boolean bindBatch[], Object vec[]) throws SQLException;

    public abstract void setRowValues(Object vec[]) throws SQLException;

    public abstract int readBlock(boolean updatable) throws SQLException;

    /** The row count, read to the end when force is set: readBlock under the table sources' name. */
    public int countRows(boolean force) throws SQLException {
        return readBlock(force);
    }

    /** The same as countRows (ConcatenatedResultSet's name). */
    public int getRowCount(boolean force) throws SQLException {
        return readBlock(force);
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // The flag passed is true for every concurrency except CONCUR_UPDATABLE.
        return new ResultSetMetaDataImpl(this.getConcurrency() != ResultSet.CONCUR_UPDATABLE,
                this.columnInfos);
    }

    /**
     * The column alias is what conversions receive as the column type name. A null columnInfos, as
     * on a closed set, gives the closed error.
     */
    protected String getColumnTypeName(int colInd) throws SQLException {
        try {
            return this.columnInfos[colInd - 1].getAlias();
        } catch (NullPointerException ex) {
            throw SQLState.SQLException("Failed to access a closed resultSet.",
                    147456);
        }
    }

    public ColumnMeta[] getColumnInfos() {
        return ColumnMeta.copyArray(columnInfos);
    }

    /**
     * @return the number of columns in the row.
     */
    public int getColumnCount() {
        // Counted from rowValues, not columnInfos. getCurrentValue uses the same length to tell a
        // missing trailing value from a bad index.
        return rowValues.length;
    }

    /**
     * Returns the array itself, so caller changes affect getColumnCount() and getRawValue().
     */
    public Object[] getRowValues() {
        return rowValues;
    }

    /**
     * Reads the rowValues entry, not the current row. An index outside 1..length becomes the
     * invalid index error.
     */
    public Object getRawValue(int col) throws SQLException {
        try {
            return rowValues[col - 1];
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw SQLState.SQLException("Invalid column index: " + col,
                    217346);
        }
    }

    public abstract String getTableName();

    public void setResultSetType(int resultSetType) {
        this.resultSetType = resultSetType;
    }

    @Override
    public int getType() throws SQLException {
        return this.resultSetType;
    }

    public Object[] getCurrentRowData() {
        return currentRowData;
    }

    /** The same as getCurrentRowData (the query compiler's name). */
    public Object[] getCurrentRow() {
        return getCurrentRowData();
    }

    protected Object getCurrentValue(int col) throws SQLException {
        try {
            // lastValue is set before the value is returned so that wasNull() reports on this
            // read. A null currentRowData means no row is current, and it surfaces here as the
            // NullPointerException handled below.
            lastValue = currentRowData[col - 1];

            return lastValue;
        } catch (NullPointerException ex) {
            throw SQLState.SQLException("Please move the cursor to a data row first!",
                    139264);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // The row array may be shorter than the declared column count. A column inside
            // 1..rowValues.length that the row does not hold reads as null. With rowValues.length
            // 5 and a 3-entry row, column 4 gives null, while column 0 or 6 throws the invalid
            // index error.
            if ((col <= rowValues.length) && (col >= 1)) {
                lastValue = null;
                return null;
            }
            else
                throw SQLState.SQLException("Invalid column index: " + col,
                        217346);
        }
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        if ((this.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
                && (direction != ResultSet.FETCH_FORWARD))
            throw SQLState.SQLException("the result set type is TYPE_FORWARD_ONLY.",
                    139299);
        // Every accepted direction is stored as FETCH_FORWARD, so getFetchDirection() returns
        // FETCH_FORWARD whatever was passed. The forward-only test above runs first, so
        // FETCH_REVERSE on a forward-only set fails with the type message.
        switch (direction) {
            case (FETCH_FORWARD):
            case (FETCH_REVERSE):
            case (FETCH_UNKNOWN):
                fetchDirection = ResultSet.FETCH_FORWARD;
                break;
            default:
                throw SQLState
                        .SQLException(
                                "ResultSet.setFetchDirection(int direction) only accept ResultSet.FETCH_FORWARD, ResultSet.FETCH_REVERSE or ResultSet.FETCH_UNKNOWN",
                                139299);
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    /**
     * The first warning becomes the head. Later ones go through setNextWarning on the head, which
     * appends them at the end of the chain.
     */
    public void addWarning(SQLWarning warning) {
        if (warnings == null)
            warnings = warning;
        else
            warnings.setNextWarning(warning);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    @Override
    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    @Override
    public Statement getStatement() throws SQLException {
        return statement;
    }

    public CacheGroup getGroup() {
        // Null when the statement is null or is not a CacheGroup.
        return statement instanceof CacheGroup ? (CacheGroup) statement : null;
    }

    /**
     * Lookup order is the name as given, then a form built from the name and the table name when
     * getTableName() is non-null, then the trimmed name when the name starts or ends with a blank.
     * The recursion goes only one level deeper, since the trimmed name has no outer blanks.
     */
    @Override
    public int findColumn(String columnName) throws SQLException {
        int ind;
        try {
            ind = columnIndexMap.indexOf(columnName);
            if (ind < 0) {
                if (getTableName() != null) {
                    ind = columnIndexMap.indexOf(ValueConverter.toStringValue(ValueConverter.toBytes(
                            columnName, null), getTableName()));
                }
                if (ind < 0) {
                    // retry without surrounding blanks
                    if ((columnName != null)
                            && (columnName.length() > 0)
                            && ((columnName.charAt(0) == ' ') || (columnName.charAt(columnName
                                    .length() - 1) == ' ')))
                        return findColumn(columnName.trim());

                    throw SQLState.SQLException("Invalid column name: " + columnName,
                            213249);
                }
            }
        } catch (NullPointerException ex) {
            // A null columnIndexMap, as on a closed result set, shows up as this
            // NullPointerException.
            throw SQLState.SQLException("Failed to access a closed resultSet.",
                    147456);
        }
        // The map holds 0-based positions and JDBC columns are 1-based, so position 0 is column 1.
        return ind + 1;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0)
            throw SQLState.SQLException(
                    "Error: rows>=0 in ResultSet.setFetchSize(int rows), but you have used " + rows
                            + ".", 139299);
        // Zero asks for the driver default and is stored as 10, so getFetchSize() returns 10
        // afterwards and never 0. Negative counts were rejected just above.
        if (rows == 0) rows = 10;
        applyFetchSize(rows);
    }

    /**
     * Sub classes can override this method to obtain more logic on fetch size.
     * 
     * @param rows
     */
    protected void applyFetchSize(int rows) {
        // setFetchSize calls this only with a value of at least 1.
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public boolean isMarkedClosed() throws SQLException {
        return closed;
    }

    protected void checkNotClosed() throws SQLException {
        // Checks only the flag. getColumnTypeName and findColumn detect a closed set through null
        // fields instead.
        if (closed) {
            throw SQLState.SQLException("Failed to access a closed resultSet.",
                    147456);
        }
    }

    @Override
    protected void finalize() {
        try {
            close();
        } catch (SQLException ignored) {
        }
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int col, int scale) throws SQLException {
        // Checked before the column is read, so a bad scale leaves wasNull() unchanged.
        if (scale < 0)
            throw SQLState.SQLException(
                    "The scale value of ResultSet.getBigDecimal should >=0",
                    139299);
        return ValueConverter.toScaledBigDecimal(getCurrentValue(col), scale,
                getColumnTypeName(col));
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // Uses the same conversion as getBinaryStream.
        return JdbcTypes.toBinaryStream(getCurrentValue(columnIndex),
                getColumnTypeName(columnIndex));
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(findColumn(columnName));
    }

    @Override
    public InputStream getAsciiStream(int col) throws SQLException {
        return JdbcTypes.toAsciiStream(getCurrentValue(col), getColumnTypeName(col));
    }

    @Override
    public InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    @Override
    public BigDecimal getBigDecimal(int col) throws SQLException {
        return ValueConverter.toBigDecimal(
                getCurrentValue(col), getColumnTypeName(col));
    }

    @Override
    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    @Override
    public InputStream getBinaryStream(int col) throws SQLException {
        return ValueConverter.toBinaryStream(getCurrentValue(col), getColumnTypeName(col));
    }

    @Override
    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    @Override
    public boolean getBoolean(int col) throws SQLException {
        return ValueConverter.toBoolean(getCurrentValue(col), getColumnTypeName(col));
    }

    @Override
    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    @Override
    public byte getByte(int col) throws SQLException {
        return ValueConverter.toByte(getCurrentValue(col), getColumnTypeName(col));
    }

    @Override
    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    @Override
    public byte[] getBytes(int col) throws SQLException {
        return ValueConverter.toBytes(getCurrentValue(col), getColumnTypeName(col));
    }

    @Override
    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    /**
     * Returns the field itself, so changes made through it apply to later getDate, getTime and
     * getTimestamp calls without a Calendar.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    public Date getDate(int col) throws SQLException {
        return getDate(col, getCalendar());
    }

    public Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        return getDate(findColumn(columnName), cal);
    }

    public double getDouble(int col) throws SQLException {
        return ValueConverter.toDouble(getCurrentValue(col), getColumnTypeName(col), null);
    }

    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    public float getFloat(int col) throws SQLException {
        return ValueConverter.toFloat(getCurrentValue(col), getColumnTypeName(col));
    }

    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    public int getInt(int col) throws SQLException {
        return ValueConverter.toInt(getCurrentValue(col), getColumnTypeName(col));
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(int col) throws SQLException {
        return ValueConverter.toLong(getCurrentValue(col), getColumnTypeName(col));
    }

    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    /**
     * The type comes from getRawValue(col), the rowValues entry for the column, not from the value
     * in the current row. Types in the first switch handle null through their typed getters, and
     * the rest fall through to the second switch.
     */
    public Object getObject(int col) throws SQLException {
        // 1115, 1116 and 1117 are driver specific type codes
        int type = JdbcTypes.getDataType(getRawValue(col));
        switch (type) {
            case Types.VARBINARY:
            case Types.BINARY:
            case 1117:
                return getBytes(col);
            case Types.LONGVARCHAR: {
                Object obj = getCurrentValue(col);
                // Only char[] and byte[] are turned into a String. Any other value, including a
                // String or null, is returned unchanged.
                if ((obj instanceof char[]) || (obj instanceof byte[]))
                    return ValueConverter.toStringValue(obj, getColumnTypeName(col));
                return obj;
            }
            case Types.CHAR:
            case Types.VARCHAR:
                return getString(col);
            case Types.NUMERIC:
            case Types.DECIMAL:
                return getBigDecimal(col);
            case Types.DATE:
                return getDate(col);
            case Types.TIME:
                return getTime(col);
            case Types.TIMESTAMP:
                return getTimestamp(col);
            case 1115:
                return getCharacter(col);
            default:
                break;
        }

        Object obj = getCurrentValue(col);
        // Returning here keeps a SQL NULL from being boxed by the primitive getters below into
        // false or 0.
        if (obj == null) return obj;
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                return getBoolean(col) ? Boolean.TRUE : Boolean.FALSE;
            case Types.TINYINT:
                return new Byte(getByte(col));
            case Types.BIGINT:
                return ValueConverter.toLongObject(obj, getColumnTypeName(col));
            case Types.INTEGER:
                return ValueConverter.toIntegerObject(obj, getColumnTypeName(col));
            case Types.SMALLINT:
            case 1116:
                return new Short(getShort(col));
            case Types.FLOAT:
            case Types.DOUBLE:
                // Any Number is returned as it is, so a FLOAT or DOUBLE column holding a Float or
                // Integer yields that type rather than a Double.
                if (obj instanceof Number) return obj;
                return ValueConverter.toDoubleObject(obj, getColumnTypeName(col), null);
            case Types.REAL:
                return new Float(getFloat(col));
            case Types.JAVA_OBJECT:
                return ValueConverter.toJavaObject(obj);
            case Types.BLOB:
                // A raw byte[] is returned directly rather than wrapped in a Blob. The CLOB case
                // below does the same for char[].
                if (obj instanceof byte[])
                    return obj;
                return getBlob(col);
            case Types.CLOB:
                if (obj instanceof char[])
                    return obj;
                return getClob(col);
            default:
                return obj;
        }
    }

    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    public short getShort(int col) throws SQLException {
        return ValueConverter.toShort(getCurrentValue(col), getColumnTypeName(col));
    }

    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    public String getString(int col) throws SQLException {
        return ValueConverter.toStringValue(getCurrentValue(col), getColumnTypeName(col));
    }

    public Character getCharacter(int col) throws SQLException {
        return ValueConverter.toCharacter(getCurrentValue(col));
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public Time getTime(int col) throws SQLException {
        return getTime(col, getCalendar());
    }

    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        return getTime(findColumn(columnName), cal);
    }

    public Timestamp getTimestamp(int col) throws SQLException {
        return getTimestamp(col, getCalendar());
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    /**
     * Reports the value last read through getCurrentValue. Cursor moves do not reset it.
     */
    public boolean wasNull() throws SQLException {
        return lastValue == null;
    }

    public Date getDate(int col, Calendar cal) throws SQLException {
        return ValueConverter.toDate(
                getCurrentValue(col), cal, getColumnTypeName(col), null, true);
    }

    public Time getTime(int col, Calendar cal) throws SQLException {
        return ValueConverter.toTime(getCurrentValue(col), cal, getColumnTypeName(col),
                null, true);
    }

    public Timestamp getTimestamp(int col, Calendar cal) throws SQLException {
        return ValueConverter.toTimestamp(getCurrentValue(col), cal, getColumnTypeName(col),
                null, true);
    }

    /*
     * Get the value of a column in the current row as a JAVA mapping
     * Parameters: i - the first column is 1, the second is 2 Returns: the value
     * returned as a JAVA mapping Throws: SQLException - if the columnIndex is
     * not valid; if a database access error occurs or this method is called on
     * a closed result set
     */

    public Array getArray(int i) throws SQLException {
        // Null maps to null, and only a value that is already a java.sql.Array is returned.
        // Anything else fails with its class and value in the message.
        Object value = getCurrentValue(i);
        if (value == null) return null;

        if (value instanceof java.sql.Array)
            return (java.sql.Array) value;
        else
            throw SQLState.SQLException("Failed to get a java.sql.Array object from "
                    + value.getClass().getName() + ": " + value, 139264);
    }

    /*
     * Get the value of a column in the current row as a JAVA mapping
     * Parameters: colName - the column name Returns: the value returned as a
     * JAVA mapping Throws: SQLException - if the columnName is not valid; if a
     * database access error occurs or this method is called on a closed result
     * set
     */

    public Array getArray(String colName) throws SQLException {
        return getArray(findColumn(colName));
    }

    /**
     * Get the value of a column in the current row as a JAVA Blob. Parameters:
     * columnIndex - the first column is 1, the second is 2 Returns: the column
     * value; null if SQL NULL value
     * 
     * @param col
     * @exception SQLException
     *                Thrown on failure.
     */
    public Blob getBlob(int col) throws SQLException {
        return JdbcTypes.toBlob(getCurrentValue(col), getColumnTypeName(col));
    }

    /*
     * Get a BLOB value in the current row as a java.sql.Blob Returns:
     * the BLOB value if the value is null, then null is returned Throws
     * SQLException - if the column is not a BLOB; if a database access error
     * occurs
     */
    public Blob getBlob(String columnName) throws SQLException {
        return getBlob(findColumn(columnName));
    }

    /*
     * Get the value of a column in the current row as a stream of
     * two-byte Unicode chars. Parameters: columnIndex - the first column is 1,
     * the second is 2 Returns: the column value; if the value is SQL NULL, the
     * value returned is null Throws SQLException - if the columnIndex is not
     * valid; if a database access error occurs
     */

    public Reader getCharacterStream(int i) throws SQLException {
        return JdbcTypes.toCharacterStream(getCurrentValue(i),
                getColumnTypeName(i));
    }

    /*
     * Get the value of a column in the current row as a stream of
     * two-byte Unicode characters. Parameters: columnName - the column name
     * Returns: the column value; if the value is SQL NULL,
     * the value returned is null Throws SQLException - if the columnName is not
     * valid; if a database access error occurs
     */

    public Reader getCharacterStream(String name) throws SQLException {
        return getCharacterStream(findColumn(name));
    }

    /*
     * Get a CLOB value in the current row as a java.sql.Clob Returns:
     * the CLOB value if the value is null then null is returned Throws
     * SQLException - if the column is not a CLOB; if a database access error
     * occurs
     */

    public Clob getClob(int col) throws SQLException {
        return JdbcTypes.toClob(getCurrentValue(col), getColumnTypeName(col));
    }

    /*
     * Get a CLOB value in the current row as a java.sql.Clob Returns:
     * the CLOB value if the value is null then null is returned Throws
     * SQLException - if the column is not a CLOB; if a database access error
     * occurs
     */

    public Clob getClob(String columnName) throws SQLException {
        return getClob(findColumn(columnName));
    }

    /*
     * Get a REF(&lt;structured-type&gt;) value in the current row as
     * a java.sql.Ref
     * 
     * Parameters: i - the first column is 1, the second is 2 Returns: the REF
     * value if the value is null, then null is returned Throws SQLException -
     * if the columnIndex is not a REF; if a database access error occurs or
     * this method is called on a closed result set
     */

    public Ref getRef(int i) throws SQLException {
        Object value = getCurrentValue(i);
        if (value == null) return null;

        if (value instanceof Ref)
            return (Ref) value;
        else
            throw SQLState.SQLException(
                    "Failed to get a java.sql.Ref value  from "
                            + value.getClass().getName() + ": " + value,
                    139264);
    }

    /*
     * Get a REF(&lt;structured-type&gt;) value in the current row as
     * a java.sql.Ref Returns: the REF value if the value is null, then null is
     * returned Throws SQLException - if the column is not a REF type; if a
     * database access error occurs
     */

    public Ref getRef(String columnName) throws SQLException {
        return getRef(findColumn(columnName));
    }

    /*
     * Get the value of a column in the current row as a Java object
     * Parameters: i - the first column is 1, the second is 2 Returns: the
     * column value if value is null, then null is returned Throws SQLException -
     * if the columnIndex is not valid; if a database access error occurs or
     * this method is called on a closed result set
     */

    public Object getObject(int i, java.util.Map map) throws SQLException {
        // The map is only checked for the key, and the value always comes from getObject(i)
        // whatever class the map names. The key is the type name when the raw entry is a
        // ColumnMeta, otherwise the class name from JdbcTypes.
        String key;

        Object o = getRawValue(i);
        if (o instanceof ColumnMeta) {
            key = ((ColumnMeta) o).getTypeName();
        } else {
            key = JdbcTypes.getColumnClassName(o);
        }

        // An unmapped key fails before the current row is read.
        if (!map.containsKey(key)) {
            throw SQLState.SQLException("No type mapping defined for" + key
                    + " data type.", 139264);
        }

        return getObject(i);
    }

    /*
     * Get the value of a column in the current row as a Java object
     * Parameters: colName - the column name Returns: the column value if value
     * is null, then null is returned Throws SQLException - if the columnName is
     * not valid; if a database access error occurs or this method is called on
     * a closed result set
     */

    public Object getObject(String colName, java.util.Map map)
            throws SQLException {
        return getObject(findColumn(colName), map);
    }

    /*
     * Get a URL value in the current row as a java.net.URL Returns:
     * the URL value if the value is null, then null is returned Throws:
     * SQLException - if the column is not a URL; if a database access error
     * occurs
     */
    public URL getURL(int col) throws SQLException {
        return JdbcTypes.toUrl(getCurrentValue(col), getColumnTypeName(col));
    }

    /*
     * Get a URL value in the current row as a java.net.URL Returns:
     * the URL value if the value is null, then null is returned Throws:
     * SQLException - if the column is not a URL; if a database access error
     * occurs
     */
    public URL getURL(String columnName) throws SQLException {
        return getURL(findColumn(columnName));
    }

    /*
     * Update the value of a column in the current row as a REF
     * Parameters: i - the first column is 1, the second is 2 x - the new column
     * value Throws SQLException - if the columnIndex is not valid; if a
     * database access error occurs
     */

    public void updateRef(int i, Ref x) throws SQLException {
        updateObject(i, x);
    }

    /*
     * Update a column with a REF value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if the columnName is not valid; if a database access
     * occurs
     */

    public void updateRef(String colName, Ref x) throws SQLException {
        updateRef(findColumn(colName), x);
    }

    /*
     * Update the value of a column in the current row as a BLOB
     * Parameters: i - the first column is 1, the second is 2 x - the new column
     * value Throws SQLException - if the columnIndex is not valid; if a
     * database access error occurs
     */

    public void updateBlob(int i, Blob x) throws SQLException {
        updateObject(i, x);
    }

    /*
     * Update a column with a BLOB value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateBlob(String colName, Blob x) throws SQLException {
        updateBlob(findColumn(colName), x);
    }

    /*
     * Update the value of a column in the current row as a CLOB
     * Parameters: i - the first column is 1, the second is 2 x - the new column
     * value Throws SQLException - if the columnIndex is not valid; if a
     * database access error occurs
     */

    public void updateClob(int i, Clob x) throws SQLException {
        updateObject(i, x);
    }

    /*
     * Update a column with a CLOB value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateClob(String colName, Clob x) throws SQLException {
        updateClob(findColumn(colName), x);
    }

    /*
     * Update the value of a column in the current row as a JAVA ARRAY
     * Parameters: i - the first column is 1, the second is 2 x - the new column
     * value Throws SQLException - if the columnIndex is not valid; if a
     * database access error occurs
     */

    public void updateArray(int i, java.sql.Array x) throws SQLException {
        updateObject(i, x);
    }

    /*
     * Update a column with a ARRAY value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateArray(String colName, java.sql.Array x)
            throws SQLException {
        updateArray(findColumn(colName), x);
    }

    /*
     * Update a column with an ascii stream value The updateXXX()
     * methods are used to update column values in the current row, or the
     * insert row. The updateXXX() methods do not update the underlying
     * database, instead the updateRow() or insertRow() methods are called to
     * update the database. Parameters: columnIndex - the first column is 1, the
     * second is 2 stream - the new column value length - the length of the stream
     * Throws SQLException - if the columnIndex is not valid; if a database access
     * occurs
     */

    public void updateAsciiStream(int col, InputStream stream, int length)
            throws SQLException {
        // The stream is read into an array of exactly length bytes, with reads repeated until
        // length bytes are in or the stream ends, and stored as a byte[]. A null stream stores
        // SQL NULL. An IOException is rethrown as a SQLException.
        if (stream == null) {
            updateObject(col, null);
            return;
        }
        byte value[] = new byte[length];
        try {
            int start = 0, len;
            while ((start < length)
                    && (len = stream.read(value, start, length - start)) >= 0) {
                start += len;
            }
        } catch (java.io.IOException ex) {
            throw SQLState.SQLException(ex, 139264);
        }
        updateObject(col, value);
    }

    /*
     * Update a column with an ascii stream value The updateXXX()
     * methods are used to update column values in the current row, or the
     * insert row. The updateXXX() methods do not update the underlying
     * database, instead the updateRow() or insertRow() methods are called to
     * update the database. Parameters: columnName - the name of the column x -
     * the new column value length - the length of the stream Throws SQLException -
     * if columnName is not valid; if a database access occurs
     */

    public void updateAsciiStream(String col, java.io.InputStream x, int length)
            throws SQLException {
        updateAsciiStream(findColumn(col), x, length);

    }

    /*
     * Update a column with a BigDecimal value The updateXXX() methods
     * are used to update column values in the current row, or the insert row.
     * The updateXXX() methods do not update the underlying database, instead
     * the updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateBigDecimal(int i, BigDecimal x) throws SQLException {
        updateObject(i, x);
    }

    /*
     * Update a column with a BigDecimal value The updateXXX() methods
     * are used to update column values in the current row, or the insert row.
     * The updateXXX() methods do not update the underlying database, instead
     * the updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateBigDecimal(String col, BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(col), x);
    }

    /*
     * Update a column with a binary stream value The updateXXX()
     * methods are used to update column values in the current row, or the
     * insert row. The updateXXX() methods do not update the underlying
     * database, instead the updateRow() or insertRow() methods are called to
     * update the database. Parameters: columnIndex - the first column is 1, the
     * second is 2 x - the new column value length - the length of the stream;
     * a negative length reads the stream to its end. Throws
     * SQLException - if the columnIndex is not valid; if a database access occurs
     */

    public void updateBinaryStream(int col, InputStream x, int length)
            throws SQLException {
        // A null stream stores SQL NULL without reading anything.
        if (x == null) {
            updateObject(col, null);
            return;
        }

        byte data[];
        // A non-negative length allocates exactly that many bytes and fills them with repeated
        // reads until length bytes are in or the stream ends.
        if (length >= 0) {
            data = new byte[length];
            try {
                int start = 0, len;
                while ((start < length)
                        && (len = x.read(data, start, length - start)) >= 0) {
                    start += len;
                }
            } catch (IOException ex) {
                throw SQLState.SQLException(ex,
                        393216);
            }
        } else { // dynamic buffer
            // With a negative length the stream is drained to its end in 1024-byte reads,
            // collected in a ByteArrayBuffer with an initial size of 4096.
            byte temp[] = new byte[1024];
            int len;
            ByteArrayBuffer buffer = new ByteArrayBuffer(4096);
            try {
                // The loop stops only on -1. A read of 0 bytes writes nothing and loops again.
                while ((len = x.read(temp)) >= 0) {
                    buffer.write(temp, 0, len);
                }
            } catch (IOException ex) {
                throw SQLState.SQLException(ex,
                        139264);
            }
            data = buffer.toByteArray();
        }
        updateObject(col, data);

    }

    /*
     * Update a column with a binary stream value The updateXXX()
     * methods are used to update column values in the current row, or the
     * insert row. The updateXXX() methods do not update the underlying
     * database, instead the updateRow() or insertRow() methods are called to
     * update the database. Parameters: columnName - the name of the column x -
     * the new column value length - the length of the stream Throws
     * SQLException - if columnName is not valid; if a database access occurs
     */

    public void updateBinaryStream(String col, InputStream x, int length)
            throws SQLException {
        updateBinaryStream(findColumn(col), x, length);

    }

    /*
     * Update a column with a boolean value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateBoolean(int i, boolean x) throws SQLException {
        updateObject(i, x ? Boolean.TRUE : Boolean.FALSE);
    }

    /*
     * Update a column with a boolean value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateBoolean(String col, boolean x) throws SQLException {
        updateBoolean(findColumn(col), x);
    }

    /*
     * Update a column with a byte value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateByte(int col, byte x) throws SQLException {
        updateObject(col, new Byte(x));
    }

    /*
     * Update a column with a byte value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateByte(String columnName, byte x) throws SQLException {
        updateByte(findColumn(columnName), x);
    }

    /*
     * Update a column with a byte array value The updateXXX() methods
     * are used to update column values in the current row, or the insert row.
     * The updateXXX() methods do not update the underlying database, instead
     * the updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateBytes(int col, byte[] x) throws SQLException {
        updateObject(col, x);
    }

    /*
     * Update a column with a byte array value The updateXXX() methods
     * are used to update column values in the current row, or the insert row.
     * The updateXXX() methods do not update the underlying database, instead
     * the updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateBytes(String colName, byte[] x) throws SQLException {
        updateBytes(findColumn(colName), x);
    }

    /*
     * Update a column with a character stream value The updateXXX()
     * methods are used to update column values in the current row, or the
     * insert row. The updateXXX() methods do not update the underlying
     * database, instead the updateRow() or insertRow() methods are called to
     * update the database. Parameters: columnIndex - the first column is 1, the
     * second is 2 x - the new column value length - the length of the stream;
     * a negative length reads the stream to its end. Throws
     * SQLException - if the columnIndex is not valid; if a database access occurs
     */

    public void updateCharacterStream(int col, java.io.Reader x, int length)
            throws SQLException {

        if (x == null)
            updateObject(col, null);
        else {
            // A non-negative length sizes the result exactly. A negative length makes this a
            // 512-character scratch buffer for the loop below.
            char data[] = new char[(length >= 0) ? length : 512];
            try {
                int start = 0, len;
                if (length >= 0) {
                    // Reader.read may return fewer characters than asked. Reading repeats until
                    // length characters are in or the stream returns -1.
                    while ((start < length)
                            && (len = x.read(data, start, length - start)) >= 0) {
                        start += len;
                    }
                    // When the stream ends before length characters, the array is cut to what was
                    // read. With length 100 and a 60-character stream, the stored array holds 60
                    // chars.
                    if (start < length) {
                        data = ArrayUtils.subArray(data, 0, start);
                    }
                } else {
                    // For a negative length, chunks are appended until read returns -1, and the
                    // collected array is stored.
                    CharArrayBuffer charBuffer = new CharArrayBuffer(1024);
                    while ((len = x.read(data)) != -1) {
                        charBuffer.append(data, 0, len);
                    }
                    data = charBuffer.toCharArray();
                }
            } catch (IOException ex) {
                throw SQLState.SQLException(ex,
                        139264);
            }
            // The column receives a char[], not a String.
            updateObject(col, data);
        }

    }

    /*
     * Update a column with a character stream value The updateXXX()
     * methods are used to update column values in the current row, or the
     * insert row. The updateXXX() methods do not update the underlying
     * database, instead the updateRow() or insertRow() methods are called to
     * update the database. Parameters: columnName - the name of the column x -
     * the new column value length - the length of the stream Throws
     * SQLException - if columnName is not valid; if a database access occurs
     */

    public void updateCharacterStream(String col, java.io.Reader x, int length)
            throws SQLException {
        updateCharacterStream(findColumn(col), x, length);
    }

    /*
     * Update a column with a Date value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateDate(int col, Date x) throws SQLException {
        updateObject(col, x);
    }

    /*
     * Update a column with a Date value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateDate(String col, Date x) throws SQLException {
        updateDate(findColumn(col), x);
    }

    /*
     * Update a column with a double value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateDouble(int col, double x) throws SQLException {
        updateObject(col, ValueConverter.boxDouble(x));
    }

    /*
     * Update a column with a double value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateDouble(String col, double x) throws SQLException {
        updateDouble(findColumn(col), x);
    }

    /*
     * Update a column with a float value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x -
     * the new column value Throws SQLException - if the columnIndex is not
     * valid; if a database access error occurs
     */

    public void updateFloat(int col, float x) throws SQLException {
        updateObject(col, new Float(x));
    }

    /*
     * Update a column with a float value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateFloat(String col, float x) throws SQLException {
        updateFloat(findColumn(col), x);
    }

    /*
     * Update a column with an integer value The updateXXX() methods
     * are used to update column values in the current row, or the insert row.
     * The updateXXX() methods do not update the underlying database, instead
     * the updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateInt(int col, int x) throws SQLException {
        updateObject(col, ValueConverter.boxInt(x));
    }

    /*
     * Update a column with an integer value The updateXXX() methods
     * are used to update column values in the current row, or the insert row.
     * The updateXXX() methods do not update the underlying database, instead
     * the updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateInt(String col, int x) throws SQLException {
        updateInt(findColumn(col), x);
    }

    /*
     * Update a column with a long value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateLong(int col, long x) throws SQLException {
        updateObject(col, ValueConverter.boxLong(x));
    }

    /*
     * Update a column with a long value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateLong(String col, long x) throws SQLException {
        updateLong(findColumn(col), x);
    }

    /*
     * Update a column with a Null value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 Throws
     * SQLException - if the columnIndex is not valid; if a database access error
     * occurs
     */

    public void updateNull(int col) throws SQLException {
        updateObject(col, null);
    }

    /*
     * Update a column with a Null value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column Throws SQLException - if
     * columnName is not valid; if a database access occurs
     */

    public void updateNull(String col) throws SQLException {
        updateNull(findColumn(col));
    }

    /*
     * Update a column with an Object value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value length - the scale for numbers other than BigDecimal,
     * or the length for Reader and InputStream values. Throws SQLException - if
     * the columnIndex is not valid; if a database access error occurs
     */

    public void updateObject(int col, Object x, int length)
            throws SQLException {
        // For numbers, length acts as the scale. Any Number but a BigDecimal is converted by
        // toScaledBigDecimal with length, while a BigDecimal is stored unchanged and length is
        // ignored.
        if (x instanceof Number) {
            if (x instanceof BigDecimal)
                updateObject(col, x);
            else
                updateObject(col, ValueConverter.toScaledBigDecimal(x, length, getColumnTypeName(col)));
            return;
        }
        // For Reader and InputStream values, length is the character or byte count and keeps the
        // negative-length meaning of the stream updaters. Values of any other type ignore length.
        if (x instanceof java.io.Reader) {
            updateCharacterStream(col, (Reader) x, length);
            return;
        }

        if (x instanceof java.io.InputStream) {
            updateBinaryStream(col, (InputStream) x, length);
            return;
        }
        updateObject(col, x);
    }

    public void updateObject(String col, Object x) throws SQLException {
        updateObject(findColumn(col), x);
    }

    public void updateObject(String col, Object x, int length)
            throws SQLException {
        updateObject(findColumn(col), x, length);
    }

    /*
     * Update a column with a short value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateShort(int col, short x) throws SQLException {
        updateObject(col, new Short(x));
    }

    /*
     * Update a column with a short value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateShort(String col, short x) throws SQLException {
        updateShort(findColumn(col), x);
    }

    /*
     * Update a column with a String value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateString(int col, String x) throws SQLException {
        updateObject(col, x);
    }

    /*
     * Update a column with a String value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateString(String col, String x) throws SQLException {
        updateString(findColumn(col), x);
    }

    /*
     * Update a column with a Time value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateTime(int col, Time x) throws SQLException {
        updateObject(col, x);
    }

    /*
     * Update a column with a Time value The updateXXX() methods are
     * used to update column values in the current row, or the insert row. The
     * updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateTime(String col, Time x) throws SQLException {
        updateTime(findColumn(col), x);
    }

    /*
     * Update a column with a Timestamp value The updateXXX() methods
     * are used to update column values in the current row, or the insert row.
     * The updateXXX() methods do not update the underlying database, instead
     * the updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnIndex - the first column is 1, the second is 2 x - the
     * new column value Throws SQLException - if the columnIndex is not valid; if
     * a database access error occurs
     */

    public void updateTimestamp(int col, java.sql.Timestamp x)
            throws SQLException {
        updateObject(col, x);
    }

    /*
     * Update a column with a Timestamp value The updateXXX() methods
     * are used to update column values in the current row, or the insert row.
     * The updateXXX() methods do not update the underlying database, instead
     * the updateRow() or insertRow() methods are called to update the database.
     * Parameters: columnName - the name of the column x - the new column value
     * Throws SQLException - if columnName is not valid; if a database access
     * occurs
     */

    public void updateTimestamp(String col, java.sql.Timestamp x)
            throws SQLException {
        updateTimestamp(findColumn(col), x);
    }

    /**
     * Retrieves the current row number. The first row is number 1, the second
     * number 2, and so on.
     * 
     * @return the current row number; <code>0</code> if there is no current row
     * @exception SQLException
     *                if a database access error occurs or this method is called
     *                on a closed result set
     */
    @Override
    public int getRow() throws SQLException {
        // cursorPosition is 0-based, so position 0 reports row 1. With no current row, including
        // before the first and after the last row, the result is 0 regardless of cursorPosition.
        return currentRowData == null ? 0 : cursorPosition + 1;
    }

    /**
     * Retrieves whether the cursor is on the first row of this
     * <code>ResultSet</code> object.
     * 
     * @return <code>true</code> if the cursor is on the first row; <code>false</code>
     *         otherwise
     * @exception SQLException
     *                if a database access error occurs or this method is called
     *                on a closed result set
     */
    @Override
    public boolean isFirst() throws SQLException {
        // True only when getRow() is 1, so never without a current row.
        return getRow() == 1;
    }

    /*
     * Determine if the cursor is before the first row in the result set.
     * 
     * Returns: true if there is no current row, false otherwise.
     * Throws: SQLException - if a database-access error occurs.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        // afterLast() clears currentRowData, so this is also true after the last row and on an
        // empty set.
        return this.getRow() < 1;
    }


    // ------------------------------------------------------------------ JDBC 4 members

    public boolean isClosed() throws SQLException {
        return closed;
    }

    /** The holdability of the statement that made this set; without one, cursors are held. */
    public int getHoldability() throws SQLException {
        return statement != null ? statement.getResultSetHoldability() : HOLD_CURSORS_OVER_COMMIT;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw SQLState.SQLException(getClass().getName() + " is not a wrapper for " + iface.getName() + ".", 139264);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * The column's value as the given class, by the getter of that type; SQL NULL gives null for
     * every class. A class no getter yields fails as an invalid cast.
     */
    public <T> T getObject(int col, Class<T> type) throws SQLException {
        if (type == null)
            throw SQLState.SQLException("Type is null in ResultSet.getObject(int, Class).", 139264);
        Object value;
        if (type == String.class)
            value = getString(col);
        else if (type == Integer.class)
            value = Integer.valueOf(getInt(col));
        else if (type == Long.class)
            value = Long.valueOf(getLong(col));
        else if (type == Short.class)
            value = Short.valueOf(getShort(col));
        else if (type == Byte.class)
            value = Byte.valueOf(getByte(col));
        else if (type == Double.class)
            value = Double.valueOf(getDouble(col));
        else if (type == Float.class)
            value = Float.valueOf(getFloat(col));
        else if (type == Boolean.class)
            value = Boolean.valueOf(getBoolean(col));
        else if (type == BigDecimal.class)
            value = getBigDecimal(col);
        else if (type == Date.class)
            value = getDate(col);
        else if (type == Time.class)
            value = getTime(col);
        else if (type == Timestamp.class)
            value = getTimestamp(col);
        else if (type == byte[].class)
            value = getBytes(col);
        else if (type == Blob.class)
            value = getBlob(col);
        else if (type == Clob.class)
            value = getClob(col);
        else if (type == URL.class)
            value = getURL(col);
        else {
            value = getObject(col);
            if (value != null && !type.isInstance(value))
                throw SQLState.SQLException("Can't convert " + value.getClass().getName() + " value of column "
                        + col + " to " + type.getName() + ".", 0x22018);
        }
        return wasNull() ? null : type.cast(value);
    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
        return getObject(findColumn(columnName), type);
    }

    public String getNString(int col) throws SQLException {
        return getString(col);
    }

    public String getNString(String columnName) throws SQLException {
        return getString(columnName);
    }

    public Reader getNCharacterStream(int col) throws SQLException {
        return getCharacterStream(col);
    }

    public Reader getNCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(columnName);
    }

    public void updateNString(int col, String x) throws SQLException {
        updateString(col, x);
    }

    public void updateNString(String columnName, String x) throws SQLException {
        updateString(columnName, x);
    }

    /** The length of a stream update: it must fit the int the engine's stream updates take. */
    private static int streamLength(long length) throws SQLException {
        if (length < 0 || length > Integer.MAX_VALUE)
            throw SQLState.SQLException("Invalid stream length: " + length, 139264);
        return (int) length;
    }

    public void updateAsciiStream(int col, InputStream x, long length) throws SQLException {
        updateAsciiStream(col, x, streamLength(length));
    }

    public void updateAsciiStream(String col, InputStream x, long length) throws SQLException {
        updateAsciiStream(findColumn(col), x, streamLength(length));
    }

    /** Without a length the stream is read to its end. */
    public void updateAsciiStream(int col, InputStream x) throws SQLException {
        updateObject(col, ValueConverter.toBytes(x, null));
    }

    public void updateAsciiStream(String col, InputStream x) throws SQLException {
        updateAsciiStream(findColumn(col), x);
    }

    public void updateBinaryStream(int col, InputStream x, long length) throws SQLException {
        updateBinaryStream(col, x, streamLength(length));
    }

    public void updateBinaryStream(String col, InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(col), x, streamLength(length));
    }

    public void updateBinaryStream(int col, InputStream x) throws SQLException {
        updateObject(col, ValueConverter.toBytes(x, null));
    }

    public void updateBinaryStream(String col, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(col), x);
    }

    public void updateCharacterStream(int col, Reader x, long length) throws SQLException {
        updateCharacterStream(col, x, streamLength(length));
    }

    public void updateCharacterStream(String col, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(col), x, streamLength(length));
    }

    public void updateCharacterStream(int col, Reader x) throws SQLException {
        updateObject(col, ValueConverter.asString(x, null));
    }

    public void updateCharacterStream(String col, Reader x) throws SQLException {
        updateCharacterStream(findColumn(col), x);
    }

    public void updateNCharacterStream(int col, Reader x, long length) throws SQLException {
        updateCharacterStream(col, x, length);
    }

    public void updateNCharacterStream(String col, Reader x, long length) throws SQLException {
        updateCharacterStream(col, x, length);
    }

    public void updateNCharacterStream(int col, Reader x) throws SQLException {
        updateCharacterStream(col, x);
    }

    public void updateNCharacterStream(String col, Reader x) throws SQLException {
        updateCharacterStream(col, x);
    }

    public void updateBlob(int col, InputStream x, long length) throws SQLException {
        updateBinaryStream(col, x, length);
    }

    public void updateBlob(String col, InputStream x, long length) throws SQLException {
        updateBinaryStream(col, x, length);
    }

    public void updateBlob(int col, InputStream x) throws SQLException {
        updateBinaryStream(col, x);
    }

    public void updateBlob(String col, InputStream x) throws SQLException {
        updateBinaryStream(col, x);
    }

    public void updateClob(int col, Reader x, long length) throws SQLException {
        updateCharacterStream(col, x, length);
    }

    public void updateClob(String col, Reader x, long length) throws SQLException {
        updateCharacterStream(col, x, length);
    }

    public void updateClob(int col, Reader x) throws SQLException {
        updateCharacterStream(col, x);
    }

    public void updateClob(String col, Reader x) throws SQLException {
        updateCharacterStream(col, x);
    }

    public void updateNClob(int col, java.sql.NClob x) throws SQLException {
        updateClob(col, x);
    }

    public void updateNClob(String col, java.sql.NClob x) throws SQLException {
        updateClob(col, x);
    }

    public void updateNClob(int col, Reader x, long length) throws SQLException {
        updateCharacterStream(col, x, length);
    }

    public void updateNClob(String col, Reader x, long length) throws SQLException {
        updateCharacterStream(col, x, length);
    }

    public void updateNClob(int col, Reader x) throws SQLException {
        updateCharacterStream(col, x);
    }

    public void updateNClob(String col, Reader x) throws SQLException {
        updateCharacterStream(col, x);
    }

    // The engine has no NCLOB, ROWID or SQLXML values.

    public java.sql.NClob getNClob(int col) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("NCLOB values are not supported.");
    }

    public java.sql.NClob getNClob(String col) throws SQLException {
        return getNClob(findColumn(col));
    }

    public java.sql.RowId getRowId(int col) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("ROWID values are not supported.");
    }

    public java.sql.RowId getRowId(String col) throws SQLException {
        return getRowId(findColumn(col));
    }

    public void updateRowId(int col, java.sql.RowId x) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("ROWID values are not supported.");
    }

    public void updateRowId(String col, java.sql.RowId x) throws SQLException {
        updateRowId(findColumn(col), x);
    }

    public java.sql.SQLXML getSQLXML(int col) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("SQLXML values are not supported.");
    }

    public java.sql.SQLXML getSQLXML(String col) throws SQLException {
        return getSQLXML(findColumn(col));
    }

    public void updateSQLXML(int col, java.sql.SQLXML x) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("SQLXML values are not supported.");
    }

    public void updateSQLXML(String col, java.sql.SQLXML x) throws SQLException {
        updateSQLXML(findColumn(col), x);
    }
}
