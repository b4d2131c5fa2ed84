package com.dorlafen.sql;
import com.dorlafen.e.Base64Util;
import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileManager;
import com.dorlafen.storage.ObjectList;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.storage.QueryCancelState;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.Clock;
import com.dorlafen.global.FileSource;
import com.dorlafen.global.IndexMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ResultSetBase;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers that export a result set as delimited text or as XML, and merge the rows of a
 * result set into a sorted ObjectList.
 */
public final class IndexMetadata
{
    static private final int INT_BYTES = 4;
    static private final int INT_BITS = 32;

    /**
     * Writes rs as delimited text into ri, one line per row with lineSep after every line, header
     * included. An empty result still gets the prefix and the header when they are requested.
     */
    static private void writeDelimitedRows( ResultSet rs, PagedStorage ri,
        int delimitedFlag, String sqlText,
        boolean withColumns, Byte optionallyEnclosed, byte[] fieldDelim,
        byte[] lineSep, String charsetOfFile, ExportFormat format,
        OpenOptions opts) throws SQLException
    {
        // Every write goes to an explicit offset, so offset must advance by exactly the bytes
        // written or the next line overwrites the previous one.
        long offset = 0;
        // A positive flag writes sqlText, encoded in the file's charset, at the very start of the
        // file, before any header or row.
        if (delimitedFlag > 0)
        {
            byte[] bytes = ValueConverter.toBytes(sqlText, charsetOfFile);
            ri.writeBytes(offset, bytes);
            offset += bytes.length;
        }
        ResultSetMetaData meta = rs.getMetaData();
        int colNum = meta.getColumnCount();
        Object[] colFormats = new Object[colNum];
        int[] colTypes = new int[colNum];
        for (int i = 1; i <= colNum; i++)
        {
            int type = meta.getColumnType(i);
            colTypes[i - 1] = type;

            String pattern = null;
            // Date and time columns fall back to a fixed pattern when none is given, so a format
            // object is always requested for them; decimal columns keep a null pattern.
            switch (colTypes[i - 1])
            {
                case Types.DECIMAL:
                case Types.NUMERIC: 
                {
                    pattern = format.decimalPattern;
                    if (pattern == null && format.decimalSymbols == null)
                    {
                    }
                    break;
                }
                case Types.DATE:
                    pattern = format.datePattern;
                    if (pattern == null)
                    {
                        pattern = "yyyy-MM-dd";
                    }
                    break;
                case Types.TIME:
                    pattern = format.timePattern;
                    if (pattern == null)
                    {
                        pattern = "HH:mm:ss";
                    }
                    break;
                case Types.TIMESTAMP:
                    pattern = format.timestampPattern;
                    if (pattern == null)
                    {
                        pattern = "yyyy-MM-dd HH:mm:ss";
                    }
                    break;
            }

            switch (type)
            {
                case Types.NUMERIC:
                case Types.DECIMAL:
                {
                    // A DecimalFormat is built only when a pattern or symbols were given; with
                    // neither the entry stays null and values go through ValueConverter.
                    DecimalFormat df = null;
                    if (format.decimalSymbols == null)
                    {
                        if (pattern != null)
                        {
                            df = new DecimalFormat(pattern);
                        }
                    } 
                    else if (pattern == null)
                    {
                        df = new DecimalFormat();
                        df.setDecimalFormatSymbols(format.decimalSymbols);
                    } 
                    else
                    {
                        df = new DecimalFormat(pattern, format.decimalSymbols);
                    }
                    colFormats[i - 1] = df;
                    break;
                }
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    colFormats[i - 1] = Clock.createFormat(pattern,
                            format.locale);
                    break;
            }
        }
        // lineBuf collects one whole line so each line reaches storage in a single writeRange
        // call.
        SerialBuffer lineBuf = new SerialBuffer(512);
        if (withColumns)
        {
            for (int i = 1; i <= colNum; i++)
            {
                lineBuf.write(ValueConverter.toBytes(meta.getColumnName(i),
                        charsetOfFile));
                if (fieldDelim != null && i < colNum)
                {
                    lineBuf.write(fieldDelim);
                }
            }
            lineBuf.write(lineSep);
            ri.writeRange(offset, lineBuf.getBuffer(), 0, lineBuf.size());
            offset += lineBuf.size();
        }
        boolean oppositeSign = false;
        Calendar cal = opts.calendar;
        SerialBuffer tmpBuf = new SerialBuffer(256);
        while (rs.next())
        {
            lineBuf.reset();
            for (int i = 1; i <= colNum; i++)
            {
                Object v = rs.getObject(i);
                // Values are shifted through the calendar from the open options before formatting.
                // Timestamp and plain java.util.Date values take the last branch.
                if (v instanceof Date && cal != null)
                {
                    if (v instanceof java.sql.Date)
                    {
                        v = Clock.convertDate((java.sql.Date) v, cal,
                                oppositeSign);
                    } 
                    else if (v instanceof Time)
                    {
                        v = Clock.convertTime((Time) v, cal, oppositeSign);
                    } 
                    else
                    {
                        v = Clock.convertDateTime((Date) v, cal, oppositeSign);
                    }
                }
                // Null values skip the type switch, so a column of an unsupported type fails only
                // once it holds a non-null value.
                if (v != null)
                {
                    byte[] bytes;
                    switch (colTypes[i - 1])
                    {
                        // Booleans are written as the single byte T or F.
                        case Types.BOOLEAN:
                        case Types.BIT:
                            bytes = new byte[1];
                            if (ValueConverter.isTrue(v, charsetOfFile))
                            {
                                bytes[0] = 'T';
                            } 
                            else
                            {
                                bytes[0] = 'F';
                            }
                            break;
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                        {
                            DecimalFormat df = (DecimalFormat) colFormats[i - 1];
                            if (df == null)
                            {
                                bytes = ValueConverter.toBytes(v, charsetOfFile); 
                            } 
                            else
                            {
                                String str = df.format(v);
                                bytes = str.getBytes();
                            }
                            break;
                        }
                        case Types.SMALLINT:
                        case Types.INTEGER:
                        case Types.TINYINT:
                        case Types.DOUBLE:
                        case Types.FLOAT:
                        case Types.REAL:
                        case Types.BIGINT:
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.LONGVARCHAR:
                        case Types.BINARY:
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                            bytes = ValueConverter.toBytes(v, charsetOfFile);
                            break;
                        case Types.DATE:
                        {
                            java.sql.Date date = ValueConverter.toDate(v, charsetOfFile,
                                    colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("yyyy-MM-dd",
                                        Locale.US);
                            }
                            String str = sdf.format(date);
                            bytes = str.getBytes();
                            break;
                        }
                        case Types.TIME:
                        {
                            Time time = ValueConverter.toTime(v, charsetOfFile,
                                    colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("HH:mm:ss",
                                        Locale.US);
                            }
                            String str = sdf.format(time);
                            bytes = str.getBytes();
                            break;
                        }
                        case Types.TIMESTAMP:
                        {
                            Timestamp time = ValueConverter.toTimestamp(v,
                                    charsetOfFile, colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("yyyy-MM-dd HH:mm:ss",
                                        Locale.US);
                            }
                            String str = sdf.format(time);
                            bytes = str.getBytes();
                            break;
                        }
                        default:
                            throw SQLState.SQLException(meta.getColumnName(i)
                                    + " has an unsupported SQL type"
                                    + colTypes[i - 1] + " for OUTFILE.",
                                    139264);
                    }
                    writeDelimitedField(lineBuf, tmpBuf, optionallyEnclosed,
                            fieldDelim, lineSep, bytes);
                }
                // The delimiter is written between columns even for a null value, so a null leaves
                // an empty field; three columns with a null in the middle and delimiter ',' give
                // a,,c. No delimiter follows the last column.
                if (fieldDelim != null && i < colNum)
                {
                    lineBuf.write(fieldDelim);
                }
            }
            lineBuf.write(lineSep);
            ri.writeRange(offset, lineBuf.getBuffer(), 0, lineBuf.size());
            offset += lineBuf.size();
        }
        // previous() runs only for a scrollable set and leaves the cursor on the last row.
        // getType() is read again because the call above may change what it returns.
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY 
            && rs instanceof ResultSetBase)
        {
            ((ResultSetBase) rs).setConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE);
        }
        if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY)
        {
            rs.previous();
        }
    }
    // Appends one field; it is quoted when it holds the quote character,
    // a line separator byte or the field delimiter.
    static private void writeDelimitedField( SerialBuffer lineBuf,
        SerialBuffer tmpBuf, Byte optionallyEnclosed, byte[] fieldDelim,
        byte[] lineSep, byte[] bytes) throws SQLException
    {
        boolean enclosed = false;
        tmpBuf.reset();
        for (int i = 0, max = bytes.length; i < max; i++)
        {
            byte b = bytes[i];
            if (optionallyEnclosed != null && b == optionallyEnclosed.byteValue())
            {
                // The quote byte is appended here and again below, so each quote inside a value is
                // doubled; with quote '"' the value a"b is written as "a""b".
                tmpBuf.appendByte(b);
                enclosed = true;
            } 
            else if (fieldDelim != null)
            {
                // Quoting is also forced by any line separator byte or by the start of a full
                // field delimiter inside the value; with no field delimiter only the quote byte
                // itself forces quoting.
                if (containsByte(lineSep, b) 
                    || matchesByteSequenceAt(fieldDelim, bytes, i,
                                bytes.length-i))
                {
                    enclosed = true;
                }
            }
            tmpBuf.appendByte(b);
        }
        if (enclosed)
        {
            // A value that needs quoting cannot be written without a quote character, so the row
            // fails here instead of producing a line that splits into the wrong fields.
            if (optionallyEnclosed == null)
            {
                throw SQLState.SQLException("Hasn't defined quote character"
                        + ", but has a value need to be quoted",
                        139264);
            } 
            lineBuf.appendByte(optionallyEnclosed.byteValue());
        }
        // tmpBuf already holds the escaped bytes, so the opening quote must reach lineBuf before
        // they are copied.
        lineBuf.write(tmpBuf.getBytes(0), 0, tmpBuf.size());
        if (enclosed)
        {
            lineBuf.appendByte(optionallyEnclosed.byteValue());
        }
    }
    static private boolean containsByte( byte[] bytes, byte b)
    {
        switch (bytes.length)
        {
            case 1:
                return b == bytes[0];
            case 2:
                return b == bytes[0] || b == bytes[1];
            default:
                for (int i = 0; i < bytes.length; i++)
                {
                    if (b == bytes[i])
                    {
                        return true;
                    }
                }
                return false;
        }
    }
    static private boolean matchesByteSequenceAt( byte[] pattern, byte[] data,
        int offset, int remaining)
    {
        switch (pattern.length)
        {
            case 1:
                // remaining is at least one for every position the caller passes, so a one-byte
                // pattern needs no bounds check.
                return data[offset] == pattern[0];
            default:
                // A longer pattern that would run past the end of the data never matches; "||"
                // tested at the last byte of "a|" returns false.
                if (remaining >= pattern.length)
                {
                    for (int i = 0; i < pattern.length; i++)
                    {
                        if (data[offset + i] != pattern[i])
                        {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
        }
    }
    /**
     * Writes rs as one XML document into the file of ds, replacing its old content; the root
     * element is named after the table.
     */
    static protected void writeXmlDocument( ResultSet rs, DataSource ds,
        ExportFormat format, OpenOptions opts) throws SQLException
    {
        String encoding = opts.encoding;
        // The same encoding names the declaration and encodes every byte written, so the two
        // always agree.
        if (encoding == null)
        {
            encoding = "UTF-8";
        }
        FileManager.prepare(ds, null, 4096, opts);
        PagedStorage ri = FileManager.openFile(ds, 1,
                4096, opts);
        try
        {
            // Truncating first keeps bytes of an older, longer file from trailing the new
            // document.
            ri.truncate(0L);
            FileSource buf = new FileSource();
            buf.appendText("<?xml");
            buf.appendText(" version=\"1.0\"");
            if (encoding != null)
            {
                buf.appendText(" encoding=\"");
                buf.appendText(encoding);
                buf.appendText("\"");
            }
            buf.appendText("?>");
            flushXmlBuffer(ri, buf, encoding);
            writeXmlTable(toXmlElementName(ds.getTableName()), rs, ri,
                buf, encoding, format, opts);
        } 
        finally
        {
            // The file is closed even when a row fails, which leaves the rows flushed so far in
            // it.
            ri.close();
            ri = null;
        }
    }
    static private final void flushXmlBuffer( PagedStorage ri, FileSource buf,
        String encoding) throws SQLException
    {
        // This is called after every row, so the buffer holds at most one row's markup at a time.
        if (buf.length() > 0)
        {
            byte[] bytes = buf.toBytes(encoding);
            ri.write(bytes, 0, bytes.length);
            buf.reset();
        }
    }
    // Returns false when the text holds a control character that XML can't carry.
    static private boolean writeXmlEscapedText( FileSource buf, String text)
    {
        for (int i = 0, max = text.length(); i < max; i++)
        {
            char ch = text.charAt(i);
            switch (ch)
            {
                case '>':
                    buf.appendText("&gt;");
                    break;
                case '<':
                    buf.appendText("&lt;");
                    break;
                case '&':
                    buf.appendText("&amp;");
                    break;
                case '\'':
                    buf.appendText("&apos;");
                    break;
                case '"':
                    buf.appendText("&quot;");
                    break;
                case '\t':
                case '\n':
                case '\r':
                    buf.appendChar(ch);
                    break;
                default:
                {
                    if (ch < 32)
                    {
                        return false;
                    } 
                    else
                    {
                        buf.appendChar(ch);
                    }
                }
            }
        }
        return true;
    }
    /**
     * Only space, &, double quote and single quote are replaced by '_'; "order date" becomes
     * order_date.
     */
    static private String toXmlElementName( String name)
    {
        name = StringCodec.replaceAll(name, " ", "_");
        name = StringCodec.replaceAll(name, "&", "_");
        name = StringCodec.replaceAll(name, "\"", "_");
        name = StringCodec.replaceAll(name, "'", "_");
        return name;
    }
    static private void writeXmlTable( String tableName, ResultSet rs,
        PagedStorage ri, FileSource buf, String encoding,
        ExportFormat format, OpenOptions opts) throws SQLException
    {
        ResultSetMetaData meta = rs.getMetaData();
        int colNum = meta.getColumnCount();
        String[] colNames = new String[colNum];
        int[] colTypes = new int[colNum];
        Object[] colFormats = new Object[colNum];
        // Each column becomes an attribute of the root element with the value "type,display
        // size,scale"; a VARCHAR column name with display size 20 and scale 0 gives
        // name="12,20,0".
        buf.appendChar('<');
        buf.appendText(tableName);
        for (int i = 1; i <= colNum; i++)
        {
            colNames[i - 1] = toXmlElementName(meta.getColumnName(i));
            buf.appendChar(' ');
            buf.appendText(colNames[i - 1]);
            buf.appendChar('=');
            int type = meta.getColumnType(i);
            colTypes[i - 1] = type;
            buf.appendChar('\"');
            buf.appendText(type + ",");
            buf.appendText(meta.getColumnDisplaySize(i) + ",");
            buf.appendText(meta.getScale(i) + "");
            buf.appendChar('\"');
            String pattern = null;
            switch (colTypes[i - 1])
            {
                case Types.DECIMAL:
                case Types.NUMERIC:
                {
                    pattern = format.decimalPattern;
                    if (pattern == null && format.decimalSymbols == null)
                    {
                    }
                    break;
                }
                case Types.DATE:
                    pattern = format.datePattern;
                    if (pattern == null)
                    {
                        pattern = "yyyy-MM-dd";
                    }
                    break;
                case Types.TIME:
                    pattern = format.timePattern;
                    if (pattern == null)
                    {
                        pattern = "HH:mm:ss";
                    }
                    break;
                case Types.TIMESTAMP:
                    pattern = format.timestampPattern;
                    if (pattern == null)
                    {
                        pattern = "yyyy-MM-dd HH:mm:ss";
                    }
                    break;
            }
            switch (type)
            {
                case Types.NUMERIC:
                case Types.DECIMAL:
                {
                    DecimalFormat df = null;
                    if (format.decimalSymbols == null)
                    {
                        if (pattern != null)
                        {
                            df = new DecimalFormat(pattern);
                        }
                    } 
                    else if (pattern == null)
                    {
                        df = new DecimalFormat();
                        df.setDecimalFormatSymbols(format.decimalSymbols);
                    } 
                    else
                    {
                        df = new DecimalFormat(pattern, format.decimalSymbols);
                    }
                    colFormats[i - 1] = df;
                    break;
                }
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    colFormats[i - 1] = Clock.createFormat(pattern,
                            format.locale);
                    break;
            }
        }
        buf.appendChar('>');
        boolean oppositeSign = false;
        Calendar cal = opts.calendar;
        while (rs.next())
        {
            buf.appendText("<row>");
            for (int i = 1; i <= colNum; i++)
            {
                Object v = rs.getObject(i);
                if (v instanceof Date && cal != null)
                {
                    if (v instanceof java.sql.Date)
                    {
                        v = Clock.convertDate((java.sql.Date) v, cal,
                                oppositeSign);
                    } 
                    else if (v instanceof Time)
                    {
                        v = Clock.convertTime((Time) v, cal, oppositeSign);
                    } 
                    else
                    {
                        v = Clock.convertDateTime((Date) v, cal, oppositeSign);
                    }
                }
                buf.appendText("<");
                buf.appendText(colNames[i - 1]);
                if (v != null)
                {
                    switch (colTypes[i - 1])
                    {
                        case Types.BOOLEAN:
                        case Types.BIT:
                            v = ValueConverter.toCharString(v, encoding);
                            break;
                        // Integer and floating types keep the value from getObject and are written
                        // with toString when it is a Number.
                        case Types.TINYINT:
                        case Types.SMALLINT:
                        case Types.INTEGER:
                        case Types.BIGINT:
                        case Types.FLOAT:
                        case Types.REAL:
                        case Types.DOUBLE:
                            break;
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.LONGVARCHAR:
                        case Types.CLOB:
                            v = ValueConverter.toText(v, encoding);
                            break;
                        case Types.BINARY:
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                        case Types.BLOB:
                        case Types.JAVA_OBJECT:
                            v = ValueConverter.toBytes(v, encoding);
                            break;
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                        {
                            DecimalFormat df = (DecimalFormat) colFormats[i - 1];
                            // Without a DecimalFormat the value keeps its own type and is written
                            // through toString.
                            if (df != null)
                            {
                                v = df.format(v);
                            }
                            break;
                        }
                        case Types.DATE:
                        {
                            java.sql.Date date = ValueConverter.toDate(v, encoding,
                                    colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("yyyy-MM-dd",
                                        Locale.US);
                            }
                            v = sdf.format(date);
                            break;
                        }
                        case Types.TIME:
                        {
                            Time time = ValueConverter.toTime(v, encoding, colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("HH:mm:ss",
                                        Locale.US);
                            }
                            v = sdf.format(time);
                            break;
                        }
                        case Types.TIMESTAMP:
                        {
                            Timestamp time = ValueConverter.toTimestamp(v, encoding,
                                    colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("yyyy-MM-dd HH:mm:ss",
                                        Locale.US);
                            }
                            v = sdf.format(time);
                            break;
                        }
                        default:
                            throw SQLState.SQLException(meta.getColumnName(i)
                                    + " has an unsupported SQL type"
                                    + colTypes[i - 1] + " for OUTFILE.",
                                    139264);
                    }
                }
                // A null value becomes an empty element such as <name/>, while an empty string
                // gives <name></name>.
                if (v == null)
                {
                    buf.appendText("/>");
                } 
                else
                {
                    buf.appendText(">");
                    if (v instanceof String)
                    {
                        // pos marks where the escaped text starts, so a failed escape can drop the
                        // text already appended before the base64 form replaces it.
                        int pos = buf.length();
                        if (!writeXmlEscapedText(buf, (String) v))
                        {
                            // text with control characters goes as base64 in a CDATA section
                            buf.truncate(pos);
                            buf.appendText("<![CDATA[");
                            // The base64s marker tells a reader the CDATA holds UTF-8 text bytes,
                            // whatever the file encoding; base64b below marks raw binary.
                            buf.appendText("base64s");
                            Base64Util.encode(buf, StringCodec.toBytes(
                                    (String) v, "UTF_8"));
                            buf.appendText("]]>");
                        }
                    } 
                    else if (v instanceof Number)
                    {
                        buf.appendText(v.toString());
                    } 
                    else if (v instanceof Boolean)
                    {
                        buf.appendText(v.toString());
                    } 
                    else if (v instanceof byte[])
                    {
                        buf.appendText("<![CDATA[");
                        buf.appendText("base64b");
                        Base64Util.encode(buf, (byte[]) v);
                        buf.appendText("]]>");
                    }
                    buf.appendText("</");
                    buf.appendText(colNames[i-1]);
                    buf.appendChar('>');
                }
            }
            buf.appendText("</row>");
            flushXmlBuffer(ri, buf, encoding);
        }
        buf.appendText("</");
        buf.appendText(tableName);
        buf.appendChar('>');
        flushXmlBuffer(ri, buf, encoding);
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY 
            && rs instanceof ResultSetBase)
        {
            ((ResultSetBase) rs).setConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE);
        }
        if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY)
        {
            rs.previous();
        }
    }
    /**
     * rows must already be sorted in the order binarySearch uses with calledBy. Each row of rs not
     * yet present is copied in at its sorted place, so rows stays sorted and a value repeated in
     * rs is added only once.
     */
    static private void appendRowsByKey( boolean isExternal,
        ObjectList rows, ResultSetBase rs,
        QueryCancelState state, String calledBy)
        throws SQLException
    {
        if (isExternal)
        {
            rows.deleteMatching(state, calledBy);
        }
        while (rs.next())
        {
            int index = ArrayUtil.binarySearch(rows, 0,
                    rows.size(), rs.currentRow(), calledBy);
            if (index < 0)
            {
                // A negative result encodes the insertion point as -1 - point; a result of -3
                // inserts at position 2.
                rows.insert(-1 - index,
                        ArrayUtil.copyRow(rs.currentRow()));
            }
            // checkInterrupt runs once per row of rs, so a long merge can be cancelled between
            // rows.
            state.checkInterrupt();
        }
    }
    /**
     * Keeps only the rows of rows[0, end) that match some row of rs, each once, in the order of
     * their first match; that range must already be sorted. With rows [a,b,c] and rs giving c, a,
     * c, the result is [c, a].
     */
    static private void appendDistinctRows( boolean isExternal,
        ObjectList rows, ResultSetBase rs,
        QueryCancelState state, String calledBy)
        throws SQLException
    {
        if (isExternal)
        {
            rows.deleteMatching(state, calledBy);
        }
        int end = rows.size();
        IndexMap indexHashes = new IndexMap(16);
        while (rs.next())
        {
            // The search stops at end, so rows appended below are never matched again.
            int index = ArrayUtil.binarySearch(rows, 0, end,
                    rs.currentRow(), calledBy);
            // indexHashes records which original positions were already copied; a negative lookup
            // counts as not yet copied.
            if (index >= 0 && indexHashes.get(index) < 0)
            {
                indexHashes.put(index, index);
                // The same row object is appended, not a copy, because the originals are removed
                // at the end.
                rows.add(rows.getAt(index));
            }
            state.checkInterrupt();
        }
        // Dropping the first end entries leaves only the appended matches.
        rows.removeRange(0, end);
    }
    /**
     * Sorts rows, then rebuilds it from the original rows that match rs. On the first match of an
     * equal run the whole run is copied once, and every matching row of rs is added as well. With
     * rows [a,a,b] and rs giving a twice, the result holds four a rows and b is dropped.
     */
    static private void appendGroupedRows( ObjectList rows, ResultSetBase rs,
        QueryCancelState state, String calledBy)
        throws SQLException
    {
        ArrayUtil.sortRange(rows, 0, rows.size(), calledBy);
        int top = rows.size();
        IndexMap indexHashes = new IndexMap(16);
        while (rs.next())
        {
            int index = ArrayUtil.binarySearch(rows, 0, top, rs.currentRow(),
                    calledBy);
            if (index >= 0)
            {
                if (indexHashes.get(index) < 0)
                {
                    indexHashes.put(index, index);
                    Object[] row = (Object[]) rows.getAt(index);
                    int cp;
                    rows.add(ArrayUtil.copyRow(row));
                    // Equal neighbours are scanned both ways within [0, top), so the whole equal
                    // run is covered whichever position binarySearch returned.
                    for (cp = index - 1; cp >= 0; cp--)
                    {
                        if (ArrayUtil.compareValues(row, rows.getAt(cp), calledBy) == 0)
                        {
                            rows.add(ArrayUtil.copyRow(row));
                        } 
                        else
                        {
                            break;
                        }
                    }
                    for (cp = index + 1; cp < top; cp++)
                    {
                        if (ArrayUtil.compareValues(row, rows.getAt(cp), calledBy) == 0)
                        {
                            rows.add(ArrayUtil.copyRow(row));
                        } 
                        else
                        {
                            break;
                        }
                    }
                } 

                // Every matching row of rs is added, repeats included.
                rows.add(ArrayUtil.copyRow(rs.currentRow()));
            }
            state.checkInterrupt();
        }
        rows.removeRange(0, top);
    }
    /**
     * Each row of rs removes only one equal row from rows, which must be sorted; a value held
     * twice in rows needs two matching rows in rs to vanish.
     */
    static private void appendMatchingRows( boolean byIdx, ObjectList rows,ResultSetBase rs, QueryCancelState state,
            String calledBy)
        throws SQLException
    {
        if (byIdx)
        {
            rows.deleteMatching(state, calledBy);
        }
        while (rs.next())
        {
            int idx = ArrayUtil.binarySearch(rows, 0, rows.size(),
                    rs.currentRow(), calledBy);
            if (idx >= 0)
            {
                rows.removeAt(idx);
            }
            state.checkInterrupt();
        }
    }
    /**
     * Unlike appendMatchingRows, each row of rs removes the whole run of equal rows; rows is
     * sorted first so that equal rows sit next to each other.
     */
    static private void appendRangeRows( ObjectList rows, ResultSetBase rs,
        QueryCancelState state, String calledBy)
        throws SQLException
    {
        ArrayUtil.sortRange(rows, 0, rows.size(), calledBy);
        while (rs.next())
        {
            int index = ArrayUtil.binarySearch(rows, 0, rows.size(),
                    rs.currentRow(), calledBy);
            if (index >= 0)
            {
                int from, to;
                // The run is widened left and right from index, so [from, to) covers every row
                // equal to the current row.
                for (from = index; from > 0 && ArrayUtil.compareValues(
                    rs.currentRow(), rows.getAt(from - 1), calledBy) == 0; from--);
                for (to = index + 1; to < rows.size() && ArrayUtil.compareValues(
                    rs.currentRow(), rows.getAt(to), calledBy) == 0; to++);
                rows.removeRange(from, to);
            }
            state.checkInterrupt();
        }
    }
}
