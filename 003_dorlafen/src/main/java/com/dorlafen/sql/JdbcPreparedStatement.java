/*
 * Prepared statement whose parameter values live in rows of the StatementState held by a
 * CachedStatement that the connection returns for the SQL text. paramFlags and paramValues point
 * at the row for the current batch index, so each setter writes straight into that row through
 * setParamValue, which sets flag bits. The execute methods check that every parameter was flagged,
 * then call executeInternal with a mode number and cacheKey. addBatch records ranges of row
 * indexes and moves to a fresh row. executeBatch runs each range or SQL string and always ends
 * with clearBatch, which returns to row 0.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.StatementState;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.json.AbstractNode;
import com.dorlafen.xml.DelegatingNode;
import com.dorlafen.xml.XmlNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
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

public class JdbcPreparedStatement extends StatementImpl
        implements PreparedStatement {

    /**
     * Statement from the connection; its resultCache holds the parameter rows. It is null after
     * close.
     */
    protected CachedStatement handle = null;
    /**
     * When true, the next execute or addBatch checks the current row for unset parameters.
     * loadParamState and clearParameters set it, and a passing check clears it.
     */
    private boolean dirty = false;
    /**
     * Taken from handle.statementInfo2.type. With 0, paramFlags and paramValues stay null.
     */
    private int paramCount = 0;
    /**
     * Flag bits per parameter of the current row: bits 1 and 4 come from setParamValue and bit 2
     * from markParamSet. A flag of 0 means the parameter was never set.
     */
    protected byte[] paramFlags;
    /**
     * The same array as handle.resultCache.valueRows at the current batch index, not a copy.
     */
    private Object[] paramValues;
    /**
     * Handed to every executeInternal call and, for batches, to the ResultSetHolder.
     */
    private Object cacheKey;

    public void setUnicodeStream(int parameterIndex, InputStream x,
                                 int length) throws SQLException {
        // A null stream binds NULL. Otherwise the bytes are read exactly as setBinaryStream reads
        // them, with no character decoding.
        if (x == null) {
            setParamValue(parameterIndex, null);
        } else {
            setBinaryStream(parameterIndex, x, length);
        }
    }

    public int getParamCount() {
        return paramCount;
    }

    protected Object[] getParamValues() {
        return paramValues;
    }

    private void loadParamState(int resultId) {
        // With no parameters the arrays stay null and dirty stays false, so checkParamsSet never
        // enters its loop.
        if (paramCount > 0) {
            dirty = true;
            // The fields alias the cached row, so later setter calls change the row held in
            // handle.resultCache.
            paramFlags = handle.resultCache.flagRows[resultId];
            paramValues = handle.resultCache.valueRows[resultId];
        }
    }

    private void growParamArrays(int extraCount) {
        if (paramCount > 0) {
            // Makes sure rows 0 to extraCount exist, and growth adds 100 spare rows. For example,
            // from 100 rows a call with 100 grows to 200 and keeps the first 100.
            int length = handle.resultCache.valueRows == null ? 0
                    : handle.resultCache.valueRows.length;
            if (length < extraCount + 1) {
                int newSize = extraCount + 100;
                byte[][] newFlags = new byte[newSize][];
                Object[][] newValues = new Object[newFlags.length][];
                // Existing rows are moved, not rebuilt, so values already stored for earlier batch
                // rows survive.
                if (length > 0) {    // Copy old arrays
                    System.arraycopy(handle.resultCache.flagRows, 0,
                            newFlags, 0, length);
                    System.arraycopy(handle.resultCache.valueRows, 0,
                            newValues, 0, length);
                }
                // Only the new rows get fresh arrays, each paramCount long.
                for (int i = length; i < newSize; i++) {
                    newFlags[i] = new byte[paramCount];
                    newValues[i] = new Object[paramCount];
                }
                handle.resultCache.flagRows = newFlags;
                handle.resultCache.valueRows = newValues;
            }
        }
    }

    protected JdbcPreparedStatement(BaseConnection conn,
                                    String sql,
                                    int resultSetType,
                                    int resultSetConcurrency,
                                    int resultSetHoldability,
                                    Object cacheKey) throws SQLException {
        super(conn, resultSetType,
                resultSetConcurrency, resultSetHoldability);
        // A null resultCache marks a statement from the connection that has not been set up yet;
        // otherwise its state is reused.
        handle = conn.getCachedStatement(sql, false);

        if (handle.resultCache == null) {
            handle.cacheable = true;
            handle.resultCache = new StatementState();
            // A callable statement also gets a parameter map and has each of the handle's result
            // sets resolved here.
            if (this instanceof CallableStatement) {
                if (handle.paramMap == null) {
                    handle.paramMap = new ObjectMap(32, true);
                }
                int outParamCount = handle.resultSets.length;
                for (int i = 0; i < outParamCount; ++i) {
                    handle.getResultSet(i, this);
                }
            }
        } else {
            // Reused state starts again at batch row 0.
            handle.resultCache.batchIndex = 0;
        }
        paramCount = handle.statementInfo2.type;

        // Both steps need paramCount, so they follow its assignment. Row 0 must exist before
        // loadParamState reads it.
        growParamArrays(0);
        loadParamState(0);
        this.cacheKey = cacheKey;
        // This setting is later handed to releaseStatement by close.
        setKeepGeneratedKeys(true);
    }

    public ResultSet executeQuery() throws SQLException {
        checkOpen();
        checkParamsSet();
        // 69: run as a query
        return (ResultSet) executeInternal(69,
                handle, cacheKey);
    }

    public int executeUpdate() throws SQLException {

        checkOpen();
        checkParamsSet();
        // 71: run as an update
        Object o = executeInternal
                (71, handle, cacheKey);
        // A null result counts as 0 rows; any other result must be a Number.
        if (o == null) {
            return 0;
        }
        return ((Number) o).intValue();
    }

    public Object[] executeWithParams(int type, Object[] paramValues) throws SQLException {

        checkOpen();
        // Binds in order, so element 0 becomes parameter 1; this path runs without checkParamsSet.
        if (paramValues != null) {
            for (int i = 0; i < paramValues.length; i++) {
                setParamValue(i + 1, paramValues[i]);
            }
        }
        executeInternal(type, handle, cacheKey);
        // The result is the content of entries after execution, not the value executeInternal
        // returns.
        return entries.toArray();
    }

    protected void markParamSet(int paramIndex) throws SQLException {
        try {
            // Makes the index 0-based in place; the out-of-range message adds 1 back to report the
            // caller's index.
            paramFlags[--paramIndex] |= 2;
        } catch (NullPointerException e) {
            throw SQLState.SQLException(
                    "Your statment hasn't any parameter!",
                    139299);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw SQLState.SQLException(
                    "ParameterIndex is from 1 to " + paramValues.length +
                            ", but you have used " + (++paramIndex),
                    139299);
        }
    }

    private void setParamValue(final int paramIndex, final Object x)
            throws SQLException {
        try {
            // Bits 1 and 4 mark the parameter as set; clearParameters later drops only bit 4.
            paramFlags[paramIndex - 1] |= 1;
            paramFlags[paramIndex - 1] |= 4;
            paramValues[paramIndex - 1] = x;
        } catch (NullPointerException e) {
            throw SQLState.SQLException(
                    "Your statment hasn't any parameter!",
                    139299);
        } catch (ArrayIndexOutOfBoundsException e) {
            // With three parameters, index 0 or 4 lands here and the message reports the range 1
            // to 3.
            throw SQLState.SQLException(
                    "ParameterIndex is from 1 to " + paramValues.length +
                            ", but you have used " + paramIndex,
                    139299);
        }
    }

    public void setNull(int parameterIndex, int sqlType)
            throws SQLException {
        setParamValue(parameterIndex, null);
    }

    public void setBoolean(int parameterIndex, boolean x)
            throws SQLException {

        setParamValue(parameterIndex, (x ? Boolean.TRUE : Boolean.FALSE));
    }

    public void setByte(int parameterIndex, byte x)
            throws SQLException {
        setParamValue(parameterIndex, new Byte(x));
    }

    public void setShort(int parameterIndex, short x)
            throws SQLException {
        setParamValue(parameterIndex, new Short(x));
    }

    public void setInt(int parameterIndex, int x)
            throws SQLException {
        setParamValue(parameterIndex, ValueConverter.toInteger(x));
    }

    public void setLong(int parameterIndex, long x)
            throws SQLException {
        setParamValue(parameterIndex, ValueConverter.toLong(x));
    }

    public void setFloat(int parameterIndex, float x)
            throws SQLException {
        setParamValue(parameterIndex, new Float(x));
    }

    public void setDouble(int parameterIndex, double x)
            throws SQLException {
        setParamValue(parameterIndex, ValueConverter.toDouble(x));
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x)
            throws SQLException {
        setParamValue(parameterIndex, x);
    }

    public void setString(int parameterIndex, String x)
            throws SQLException {
        setParamValue(parameterIndex, x);
    }

    public void setBytes(int parameterIndex, byte[] x)
            throws SQLException {
        setParamValue(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x)
            throws SQLException {
        // Without a Calendar, the statement's getCalendar() is used.
        setDate(parameterIndex, x, getCalendar());
    }

    public void setTime(int parameterIndex, Time x)
            throws SQLException {
        setTime(parameterIndex, x, getCalendar());
    }

    public void setTimestamp(int parameterIndex, Timestamp x)
            throws SQLException {
        setTimestamp(parameterIndex, x, getCalendar());
    }

    public void setAsciiStream(int parameterIndex, InputStream x,
                               int length) throws SQLException {
        if (x == null) {
            setParamValue(parameterIndex, null);
        } else {
            setBinaryStream(parameterIndex, x, length);
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x,
                                int length)
            throws SQLException {
        if (x == null) {
            setParamValue(parameterIndex, null);
        } else {
            // A non-negative length allocates exactly that many bytes and stores that buffer after
            // reads repeated until length bytes are in or the stream ends.
            if (length >= 0) {
                // Reading stops early at the end of the stream. For example, length 10 with 6
                // bytes available stores 10 bytes whose last 4 are 0.
                byte[] buffer = new byte[length];
                try {
                    int start = 0, len;
                    while ((start < length)
                            && (len = x.read(buffer, start, length - start)) >= 0) {
                        start += len;
                    }
                } catch (IOException e) {
                    throw SQLState.SQLException(e,
                            393216);
                }
                setParamValue(parameterIndex, buffer);
            } else {
                // With no length, the stream is read in 1024-byte chunks into a growing buffer
                // until read returns -1, then stored as one array.
                byte[] temp = new byte[1024];
                ByteArrayBuffer bb = new ByteArrayBuffer(4096);
                int count;
                try {
                    while ((count = x.read(temp)) >= 0) {
                        bb.write(temp, 0, count);
                    }
                } catch (IOException e) {
                    throw SQLState.SQLException(e,
                            393216);
                }
                setParamValue(parameterIndex, bb.toByteArray());
            }
        }
    }

    public void clearParameters() throws SQLException {
        // Only bit 4 is dropped, so a parameter set earlier keeps bit 1 and still passes
        // checkParamsSet, now with a null value.
        if (paramValues != null) {
            for (int i = 0; i < paramValues.length; ++i) {
                paramValues[i] = null;
                if ((paramFlags[i] & 4) != 0) {
                    paramFlags[i] -= 4;
                }
            }
            // Makes the next execute or addBatch run the check again.
            dirty = true;
        }
    }

    private void checkParamsSet() throws SQLException {
        if (dirty) {
            // Stops at the first parameter whose flags are all 0 and reports its 1-based number.
            // For example, flags {1, 0} report parameter 2.
            for (int i = 0; i < paramValues.length; i++) {
                if (paramFlags[i] == 0) {
                    throw SQLState.SQLException(
                            "Please set value for parameter " + (i + 1) +
                                    ".", 139299);
                }
            }
            dirty = false;
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType,
                          int scale) throws SQLException {
        // A null value skips conversion and is stored as null, whatever targetSqlType says.
        if (x != null) {
            switch (targetSqlType) {
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                    if (!(x instanceof String)) {
                        // A non-String value becomes text through ValueConverter, using the
                        // connection URL.
                        x = ValueConverter.convertToString(x, getUrl());
                    }
                    break;
                case java.sql.Types.LONGVARCHAR:
                    // A Reader is read as characters with scale as the length, and -1 reads it to
                    // its end; nothing else in this method then runs.
                    if (x instanceof Reader) {
                        setCharacterStream(parameterIndex, (Reader) x, scale);
                        return;
                    }
                    if (!(x instanceof String)) {
                        x = ValueConverter.convertToString(x, getUrl());
                    }
                    break;
                case java.sql.Types.BINARY:
                case java.sql.Types.VARBINARY:
                case java.sql.Types.LONGVARBINARY:
                case 1113:
                case 1114:
                case 1117:
                    // An InputStream is read as bytes with scale as the length, and -1 reads it to
                    // its end.
                    if (x instanceof InputStream) {
                        setBinaryStream(parameterIndex, (InputStream) x, scale);
                        return;
                    }
                    if (!(x instanceof byte[])) {
                        x = ValueConverter.convertToBytes(x, getUrl());
                    }
                    break;
                case java.sql.Types.BIT:
                case java.sql.Types.BOOLEAN:
                    if (!(x instanceof Boolean)) {
                        x = ValueConverter.convertToBoolean(x, getUrl());
                    }
                    break;
                case java.sql.Types.TINYINT:
                    if (!(x instanceof Byte)) {
                        x = new Byte(ValueConverter.convertToByte(x, getUrl()));
                    }
                    break;
                case java.sql.Types.SMALLINT:
                case 1116:
                    if (!(x instanceof Short)) {
                        x = new Short(ValueConverter.convertToShort(x, getUrl()));
                    }
                    break;
                case java.sql.Types.INTEGER:
                    // INTEGER and BIGINT convert even a value that already has the target class.
                    x = ValueConverter.convertToInteger(x, getUrl());
                    break;
                case java.sql.Types.BIGINT:
                    x = ValueConverter.convertToLong(x, getUrl());
                    break;
                case java.sql.Types.REAL:
                    if (!(x instanceof Float)) {
                        x = ValueConverter.convertToFloat(x, getUrl());
                    }
                    break;
                case java.sql.Types.FLOAT:
                case java.sql.Types.DOUBLE:
                    if (!(x instanceof Double)) {
                        x = ValueConverter.convertToDouble(x, getUrl(), null);
                    }
                    break;
                case java.sql.Types.DECIMAL:
                case java.sql.Types.NUMERIC:
                    if (!(x instanceof BigDecimal)) {
                        x = ValueConverter.convertToBigDecimal(x, scale, getUrl());
                    }
                    break;
                case java.sql.Types.DATE:
                    if (!(x instanceof Date)) {
                        x = ValueConverter.convertToDate(x, getUrl(),
                                null);
                    }
                    break;
                case java.sql.Types.TIME:
                    if (!(x instanceof Time)) {
                        x = ValueConverter.convertToTime(x, getUrl(),
                                null);
                    }
                    break;
                case java.sql.Types.TIMESTAMP:
                    if (!(x instanceof Timestamp)) {
                        x = ValueConverter.convertToTimestamp(x, getUrl(),
                                null);
                    }
                    break;
                case 1115:
                    if (!(x instanceof Character)) {
                        x = ValueConverter.convertToCharacter(x);
                    }
                    break;
                case 1118:
                case java.sql.Types.JAVA_OBJECT:
                    x = ValueConverter.convertToObject(x);
                    break;
                case 1132:
                case 1133:
                case 1134:
                    // Node values and strings pass unchanged; anything else becomes its text.
                    if (!(x instanceof AbstractNode)
                            && !(x instanceof String)) {
                        x = ValueConverter.convertToString(x, getUrl());
                    }
                    break;
                case java.sql.Types.CLOB:
                    if (x instanceof Reader) {
                        setCharacterStream(parameterIndex, (Reader) x, scale);
                        return;
                    }
                    if (!(x instanceof char[]) && !(x instanceof Clob)) {
                        x = JdbcTypes.toClob(x, getUrl());
                    }
                    break;
                case java.sql.Types.BLOB:
                    if (x instanceof InputStream) {
                        setBinaryStream(parameterIndex, (InputStream) x, scale);
                        return;
                    } else if (!(x instanceof byte[])
                            && !(x instanceof Blob)) {
                        x = JdbcTypes.toBlob(x, getUrl());
                    }
                    break;
                case java.sql.Types.SQLXML:
                    if (!(x instanceof XmlNode)
                            && !(x instanceof DelegatingNode)
                            && !(x instanceof String)) {
                        x = ValueConverter.convertToString(x, getUrl());
                    }
                    break;
                default:
                    // Any other type code stores x unconverted.
                    break;
            }
        }
        setParamValue(parameterIndex, x);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
            throws SQLException {
        // DECIMAL and NUMERIC get scale 0; every other type gets -1, which makes a Reader or
        // InputStream be read to its end.
        int scale = -1;
        switch (targetSqlType) {
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                scale = 0;
                break;
        }
        setObject(parameterIndex, x, targetSqlType, scale);
    }

    public void setObject(int parameterIndex, Object x)
            throws SQLException {
        // Stores x as given, with no conversion.
        setParamValue(parameterIndex, x);
    }

    public boolean execute() throws SQLException {
        checkOpen();
        checkParamsSet();
        // -80298029: run as either a query or an update
        Object res = executeInternal(
                -80298029, handle, cacheKey);
        // True only when the result is a ResultSet; an update count gives false.
        return res instanceof ResultSet;
    }

    public void close() throws SQLException {
        // The parent closes first. The handle is released only once, because a second close finds
        // it null.
        super.close();
        if (handle != null) {
            connection.releaseStatement(handle, isKeepGeneratedKeys());
            handle = null;
            // With the arrays dropped, later setters fail with the no-parameter error.
            paramFlags = null;
            paramValues = null;
        }
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        ResourceGuard res = handle.getResultSet(0, this);

        // Returns null unless the first result set is an CompiledSelect.
        if (res instanceof CompiledSelect) {
            Object[] columnInfoRes =
                    ((SelectPlan) res.owner).columns;
            return new ResultSetMetaDataImpl(
                    ((CompiledSelect) res).source,
                    ColumnInfo.
                            toColumnInfos(columnInfoRes, getUrl()));
        }
        return null;
    }

    public void setTimestamp(int parameterIndex, Timestamp x,
                             Calendar cal) throws SQLException {
        Object res = ValueConverter.
                adjustTimestamp(x, cal,
                        null, null, false);
        setParamValue(parameterIndex, res);
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
            throws SQLException {
        setParamValue(parameterIndex, ValueConverter.
                adjustTime(x, cal, null, null,
                        false));
    }

    public void setDate(int parameterIndex, Date x, Calendar cal)
            throws SQLException {
        setParamValue(parameterIndex, ValueConverter.adjustDate(x, cal, null, null, false));
    }

    public void setArray(int parameterIndex, Array x)
            throws SQLException {
        setParamValue(parameterIndex, x);
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        if (x == null) {
            setParamValue(parameterIndex, null);
        } else {
            // Reads the whole Clob into one String from position 1, with its length cast to int.
            setParamValue(parameterIndex, x.getSubString(1, (int) x.length()));
        }
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        if (x == null) {
            setParamValue(parameterIndex, null);
        } else {
            // Reads the whole Blob into one byte array from position 1, with its length cast to
            // int.
            setParamValue(parameterIndex, x.getBytes(1, (int) x.length()));
        }
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        setParamValue(parameterIndex, x);
    }

    public void setNull(int paramIndex, int sqlType, String typeName)
            throws SQLException {
        setParamValue(paramIndex, null);
    }

    public void setCharacterStream(int parameterIndex,
                                   java.io.Reader x,
                                   int length)
            throws SQLException {
        if (x == null) {
            setParamValue(parameterIndex, null);
        } else {
            // With no length, the array is a 512-char read buffer; with a length, it holds the
            // result directly.
            char[] value = new char[(length >= 0 ? length : 512)];
            try {
                if (length >= 0) {
                    int len = 0;
                    int count = 0;
                    while (len < length) {
                        count = x.read(value, len, length - len);
                        if (count < 0) {
                            break;
                        }
                        len += count;
                    }
                    // A short stream is trimmed: length 10 with only 6 chars available stores a
                    // 6-char array.
                    if (len < length) {
                        value = ArrayUtils.subArray(value, 0, len);
                    }
                } else {
                    CharArrayBuffer buffer = new CharArrayBuffer(1024);
                    int count;
                    // Chunks of up to 512 chars are appended until read returns -1.
                    while ((count = x.read(value)) != -1) {
                        buffer.append(value, 0, count);
                    }
                    value = buffer.toCharArray();
                }
            } catch (IOException e) {
                throw SQLState.SQLException(e,
                        393216);
            }
            setParamValue(parameterIndex, value);
        }
    }

    public void clearBatch() throws SQLException {
        super.clearBatch();
        // Also resets the batch index: the current parameter row becomes row 0, so the values
        // set since the last addBatch stay and none of a cleared row's come back.
        int current = handle.resultCache.batchIndex;
        // Swaps the arrays instead of copying them. The arrays that paramFlags and paramValues
        // point at move into row 0, and the old row 0 arrays go to the current index, so no row
        // arrays are lost.
        if (paramCount > 0 && current > 0) {
            byte[] flags = handle.resultCache.flagRows[0];
            Object[] values = handle.resultCache.valueRows[0];
            handle.resultCache.flagRows[0] = paramFlags;
            handle.resultCache.valueRows[0] = paramValues;
            handle.resultCache.flagRows[current] = flags;
            handle.resultCache.valueRows[current] = values;
        }
        handle.resultCache.batchIndex = 0;
        // Reloads row 0, which now holds the arrays just swapped in, and marks it dirty.
        loadParamState(0);
    }

    public void addBatch() throws SQLException {
        // The row being added must have every parameter set.
        checkParamsSet();
        int[] range = null;
        if (batchCommands.size() > 0) {
            Object obj = batchCommands
                    .get(batchCommands.size() - 1);
            // Consecutive addBatch calls share one range: three calls give [0, 2]. An SQL string
            // added in between makes the next call open a new range.
            if (obj instanceof int[]) {
                range = (int[]) obj;
                range[1] = handle.resultCache.batchIndex;
            }
        }
        if (range == null) {
            range = new int[2];
            range[0] = handle.resultCache.batchIndex;
            range[1] = handle.resultCache.batchIndex;
            batchCommands.add(range);
        }
        // Moves to the next row, creating it if needed, and makes it current and dirty, so the
        // next addBatch checks it.
        handle.resultCache.batchIndex++;
        growParamArrays(handle.resultCache.batchIndex);
        loadParamState(handle.resultCache.batchIndex);
    }


    public int[] executeBatch() throws SQLException {
        checkOpen();
        ResultSetHolder config =
                new ResultSetHolder(cacheKey);
        // Counts of the commands that finished, reported when a failure occurs.
        IntList result =
                new IntList();
        try {
            // Execution reads the parameter rows from row 0 again.
            handle.resultCache.batchIndex = 0;

            if (batchCommands.size() == 1) {
                Object obj =
                        batchCommands.get(0);
                if (obj instanceof int[]) {
                    // executeInternal runs the range's rows with mode 71, and the counts are then
                    // read from config.updateCounts.
                    config.batchRange = (int[]) obj;
                    executeInternal(71,
                            handle, config);
                } else {
                    config.updateCounts = new int[]{
                            executeUpdateInternal((String) obj, cacheKey)};
                }
            } else {
                for (int i = 0; i < batchCommands.size();
                     i++) {
                    Object obj =
                            batchCommands.get(i);
                    if (obj instanceof int[]) {
                        config.batchRange = (int[]) obj;
                        executeInternal(71,
                                handle, config);
                        // The counts of each range and each SQL string are appended in command
                        // order.
                        result.addAll(config.updateCounts);
                    } else {
                        result.add(executeUpdateInternal((String) obj, cacheKey));
                    }
                }
                config.updateCounts = result.toArray();
            }
            // After success the statement returns to row 0; clearBatch in the finally block then
            // drops the commands.
            handle.resultCache.batchIndex = 0;
            loadParamState(0);
            return config.updateCounts;
        } catch (SQLException e) {
            if (config.batchRange == null) {
                // When only plain SQL strings ran, the counts are those of the commands that
                // finished before the failure.
                config.updateCounts = result.toArray();
            }

            // Keeps the cause's text, SQL state and error code, and links the cause as its next
            // exception.
            BatchUpdateException e1 = new BatchUpdateException(
                    e.toString(), e.getSQLState(), e.getErrorCode(),
                    config.updateCounts);
            e1.setNextException(e);
            throw e1;
        } finally {
            // Runs on success and failure alike, so batch commands never outlive an executeBatch
            // call.
            clearBatch();
        }
    }

    public void setURL(int parameterIndex, URL x)
            throws SQLException {
        setParamValue(parameterIndex, x);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {

        // Each result set is resolved and stored back into handle.resultSets before the metadata
        // reads them.
        for (int j = 0; j < handle.resultSets.length; ++j) {
            handle.resultSets[j] = handle.getResultSet(j, this);
        }
        return new DorlafenParameterMetaData(handle.resultSets, paramCount);
    }

    /* The setters java.sql.PreparedStatement has gained since JDBC 3.0. A stream or reader
     * without a length is read to its end, as a negative length does above. */

    private static int streamLength(long length) throws SQLException {
        // Lengths above Integer.MAX_VALUE, such as 3000000000, are rejected; negative lengths pass
        // through and mean read to the end.
        if (length > Integer.MAX_VALUE) {
            throw SQLState.SQLException("Stream length " + length
                    + " is beyond the largest parameter value of " + Integer.MAX_VALUE + ".",
                    139299);
        }
        return (int) length;
    }

    public void setAsciiStream(int parameterIndex, InputStream x)
            throws SQLException {
        // With no length, -1 makes the stream be read to its end.
        setAsciiStream(parameterIndex, x, -1);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        setAsciiStream(parameterIndex, x, streamLength(length));
    }

    public void setBinaryStream(int parameterIndex, InputStream x)
            throws SQLException {
        setBinaryStream(parameterIndex, x, -1);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        setBinaryStream(parameterIndex, x, streamLength(length));
    }

    public void setCharacterStream(int parameterIndex, Reader reader)
            throws SQLException {
        setCharacterStream(parameterIndex, reader, -1);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length)
            throws SQLException {
        setCharacterStream(parameterIndex, reader, streamLength(length));
    }

    public void setNCharacterStream(int parameterIndex, Reader value)
            throws SQLException {
        setCharacterStream(parameterIndex, value, -1);
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length)
            throws SQLException {
        setCharacterStream(parameterIndex, value, streamLength(length));
    }

    public void setBlob(int parameterIndex, InputStream inputStream)
            throws SQLException {
        setBinaryStream(parameterIndex, inputStream, -1);
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length)
            throws SQLException {
        setBinaryStream(parameterIndex, inputStream, streamLength(length));
    }

    public void setClob(int parameterIndex, Reader reader)
            throws SQLException {
        setCharacterStream(parameterIndex, reader, -1);
    }

    public void setClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        setCharacterStream(parameterIndex, reader, streamLength(length));
    }

    public void setNClob(int parameterIndex, java.sql.NClob value)
            throws SQLException {
        // An NClob goes through setClob and is bound as a String.
        setClob(parameterIndex, value);
    }

    public void setNClob(int parameterIndex, Reader reader)
            throws SQLException {
        setCharacterStream(parameterIndex, reader, -1);
    }

    public void setNClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        setCharacterStream(parameterIndex, reader, streamLength(length));
    }

    public void setNString(int parameterIndex, String value)
            throws SQLException {
        // Bound exactly as setString binds it.
        setString(parameterIndex, value);
    }

    /**
     * The XML document is bound as its text.
     */
    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject)
            throws SQLException {
        setParamValue(parameterIndex, xmlObject == null ? null : xmlObject.getString());
    }

    /**
     * Tables have no row id type that a parameter could carry.
     */
    public void setRowId(int parameterIndex, java.sql.RowId x)
            throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("setRowId");
    }
}
