package com.dorlafen.sql;

import com.dorlafen.codec.Base64Encoder;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.CalendarFactory;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.IntIntMap;
import com.dorlafen.global.NumberCodec;
import com.dorlafen.global.Platform;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ValueFormatter;
import com.dorlafen.json.ListNode;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.RowSet;
import com.dorlafen.storage.Session;
import com.dorlafen.text.StringSplitter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Writes result sets to files as CSV or XML, and combines sorted row sets with rows of another
 * result set.
 */
public final class QueryCompiler {

    public static final int EXPORT_MODE = 2;

    protected static void exportCsv(final ResultSet rs, final FileNode f, final ExportFormat formats, final Session s)
            throws SQLException {
        final boolean hasHeader = Session.getBooleanProperty(s.properties, "_CSV_Header", true);
        final String usedEncoding = s.encoding;
        String eol = Platform.getLineSeparator();
        final String propEol = s.properties.getProperty("_CSV_EOL");
        if (propEol != null && propEol.length() > 0) {
            eol = ValueConverter.toText(NumberCodec.bytesToChars(ValueConverter
                    .encodeString(propEol, usedEncoding)), usedEncoding);
        }
        String insertedComment = null;
        // The one-element array lets expandRepeatCount report a count back. The comment is written
        // only when that count is above zero.
        final int[] commentRepeatCount = new int[1];
        final String propComment = s.properties.getProperty("_CSV_Comment");
        if (propComment != null) {
            final String useComment = ValueConverter
                    .decodeBytes(NumberCodec.charsToBytes(propComment.toCharArray()));
            if (useComment.length() > 0) {
                insertedComment = expandRepeatCount(commentRepeatCount, eol, useComment, usedEncoding);
            }
        }
        byte[] usedSeparator = {','};
        final String propSeparator = s.properties.getProperty("_CSV_Separator");
        // An empty property keeps the comma.
        if (propSeparator != null && propSeparator.length() > 0) {
            final String dSeparator = ValueConverter
                    .decodeBytes(NumberCodec.charsToBytes(propSeparator.toCharArray()));
            // Only the first of several alternatives joined by "__or__" is used.
            final String[] separators = StringSplitter.split(dSeparator, "__or__");
            if (separators.length > 0) {
                usedSeparator = ValueConverter.encodeString(separators[0], usedEncoding);
            }
        }
        Byte usedQuotation = new Byte((byte) '"');
        final String propQuotation = s.properties.getProperty("_CSV_Quoter");
        if (propQuotation != null) {
            // An empty value or the word null turns quoting off. Otherwise only the first
            // character of the decoded value is used, cast to one byte.
            if (propQuotation.length() > 0 && !propQuotation.equals("null")) {
                final String dQuotation = ValueConverter
                        .decodeBytes(NumberCodec.charsToBytes(propQuotation.toCharArray()));
                usedQuotation = new Byte((byte) dQuotation.charAt(0));
            } else {
                usedQuotation = null;
            }
        } else if (usedSeparator.length == 1 && usedSeparator[0] != ',' && usedSeparator[0] != ';') {
            usedQuotation = null;
        }
        final boolean hasLeadingZero = s.getBoolean("useQuote4BigInteger", false);
        FileOpener.prepareStream(f, null, 4096, s);
        AbstractLobStream fs = FileOpener.openStream(f, 1, 4096, s);
        try {
            // Truncating first makes the export replace any earlier file content.
            fs.truncateAt(0L);

            writeCsvRows(rs, fs, commentRepeatCount[0], insertedComment,
                    hasHeader, usedQuotation, hasLeadingZero, usedSeparator,
                    ValueConverter.encodeString(eol, usedEncoding), usedEncoding, formats, s);
        } finally {
            // The flush runs even when writing fails, so rows already written reach the file.
            fs.flush();
            fs = null;
        }
    }

    private static void writeCsvRows(final ResultSet rs, final AbstractLobStream fs,
                                     final int commentCount, final String comment,
                                     final boolean hasHeader, final Byte usedQuotation,
                                     final boolean hasLeadingZero, final byte[] usedSeparator,
                                     final byte[] byteEol, final String usedEncoding, final ExportFormat format,
                                     final Session s) throws SQLException {
        // Writes are positional, so this offset must advance by every byte written: comment,
        // header, then each line.
        long posStream = 0L;
        if (commentCount > 0) {
            final byte[] bComment = ValueConverter.encodeString(comment, usedEncoding);
            fs.writeBytesAt(posStream, bComment);
            posStream += bComment.length;
        }

        final ResultSetMetaData metaData = rs.getMetaData();
        final int columnCount = metaData.getColumnCount();
        final int[] columnTypes = new int[columnCount];
        final Object[] cellFormattors = new Object[columnCount];
        for (int i = 1; i <= columnCount; i++) {
            columnTypes[i - 1] = metaData.getColumnType(i);
            Object formatter = null;
            String commonPattern = null;
            switch (columnTypes[i - 1]) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // Only the first entry of each pattern array is used.
                    commonPattern = format.numberPatterns[0];
                    break;
                case Types.DATE:
                    commonPattern = format.datePatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "yyyy-MM-dd";
                    }
                    break;
                case Types.TIME:
                    commonPattern = format.timePatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "HH:mm:ss";
                    }
                    break;
                case Types.TIMESTAMP:
                    commonPattern = format.timestampPatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "yyyy-MM-dd HH:mm:ss";
                    }
                    break;
            }
            switch (columnTypes[i - 1]) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // With no pattern and no symbols the formatter stays null, and the value is
                    // written by encodeValue. Symbols without a pattern give a default
                    // DecimalFormat using those symbols.
                    if (format.symbols == null || format.symbols[0] == null) {
                        formatter = commonPattern == null ? null : new DecimalFormat(commonPattern);
                    } else if (commonPattern == null) {
                        formatter = new DecimalFormat();
                        ((DecimalFormat) formatter).setDecimalFormatSymbols(format.symbols[0]);
                    } else {
                        formatter = new DecimalFormat(commonPattern, format.symbols[0]);
                    }
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    formatter = CalendarFactory.createFormatter(commonPattern, format.locales);
                    break;
            }
            cellFormattors[i - 1] = formatter;
        }

        final ByteArrayBuffer line = new ByteArrayBuffer(512);
        if (hasHeader) {
            for (int i = 1; i <= columnCount; i++) {
                // Column names in the header are written as they are, never quoted.
                line.write(ValueConverter.encodeString(metaData.getColumnName(i), usedEncoding));
                if (usedSeparator != null && i < columnCount) {
                    line.write(usedSeparator);
                }
            }
            line.write(byteEol);
            fs.writeAt(posStream, line.toArray(), 0, line.length());
            posStream += line.length();
        }

        final boolean useValues = false;
        final Calendar calendar = s.calendar;
        final ByteArrayBuffer temp = new ByteArrayBuffer(256);
        while (rs.next()) {
            line.clear();
            for (int i = 1; i <= columnCount; i++) {
                Object Value = rs.getObject(i);
                // With a session calendar, date values are converted through it first; toDate,
                // toTime and toTimestamp below then turn the result back into a typed value.
                if (Value instanceof java.util.Date && calendar != null) {
                    if (Value instanceof java.sql.Date) {
                        Value = CalendarFactory.formatDate((java.sql.Date) Value, calendar, useValues);
                    } else if (Value instanceof Time) {
                        Value = CalendarFactory.formatTime((Time) Value, calendar, useValues);
                    } else {
                        Value = CalendarFactory.formatTimestamp((java.util.Date) Value, calendar, useValues);
                    }
                }
                // A null leaves the field empty, so a null and an empty string produce the same
                // output.
                if (Value != null) {
                    byte[] bytes = null;
                    switch (columnTypes[i - 1]) {
                        case Types.BIT:
                        case Types.BOOLEAN:
                            bytes = new byte[1];
                            // A boolean is written as the single byte T or F.
                            bytes[0] = ValueConverter.isTrue(Value, usedEncoding) ? (byte) 'T' : (byte) 'F';
                            break;
                        case Types.TINYINT:
                        case Types.BIGINT:
                        case Types.LONGVARBINARY:
                        case Types.VARBINARY:
                        case Types.BINARY:
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.INTEGER:
                        case Types.SMALLINT:
                        case Types.FLOAT:
                        case Types.REAL:
                        case Types.DOUBLE:
                        case Types.VARCHAR:
                            bytes = ValueConverter.encodeValue(Value, usedEncoding);
                            break;
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                            DecimalFormat formatter = (DecimalFormat) cellFormattors[i - 1];
                            if (formatter == null) {
                                bytes = ValueConverter.encodeValue(Value, usedEncoding);
                            } else {
                                bytes = formatter.format(Value).getBytes();
                            }
                            break;
                        case Types.DATE:
                            java.sql.Date theDate = ValueConverter.toDate(Value, usedEncoding, cellFormattors[i - 1]);
                            ValueFormatter dateFormatter = (ValueFormatter) cellFormattors[i - 1];
                            if (dateFormatter == null) {
                                dateFormatter = CalendarFactory.createFormatter("yyyy-MM-dd", Locale.US);
                            }
                            bytes = dateFormatter.format(theDate).getBytes();
                            break;
                        case Types.TIME:
                            Time theTime = ValueConverter.toTime(Value, usedEncoding, cellFormattors[i - 1]);
                            ValueFormatter timeFormatter = (ValueFormatter) cellFormattors[i - 1];
                            if (timeFormatter == null) {
                                timeFormatter = CalendarFactory.createFormatter("HH:mm:ss", Locale.US);
                            }
                            bytes = timeFormatter.format(theTime).getBytes();
                            break;
                        case Types.TIMESTAMP:
                            Timestamp theTimestamp = ValueConverter.toTimestamp(Value, usedEncoding, cellFormattors[i - 1]);
                            ValueFormatter timestampFormatter = (ValueFormatter) cellFormattors[i - 1];
                            if (timestampFormatter == null) {
                                timestampFormatter = CalendarFactory.createFormatter("yyyy-MM-dd HH:mm:ss", Locale.US);
                            }
                            bytes = timestampFormatter.format(theTimestamp).getBytes();
                            break;
                        default:
                            // A list value is written as its ListNode text; any class not listed
                            // below fails the export.
                            if (Value instanceof AbstractValueList) {
                                Value = new ListNode((AbstractValueList) Value).toString();
                            }
                            if (Value instanceof java.util.Date || Value instanceof Number ||
                                    Value instanceof String || Value instanceof StringBuffer ||
                                    Value instanceof Boolean || Value instanceof byte[]
                                    || Value instanceof char[]) {
                                bytes = ValueConverter.encodeValue(Value, usedEncoding);
                            } else {
                                throw SQLState.SQLException(
                                        new StringBuffer().append(metaData.getColumnName(i)).append(" has an unsupported SQL type ").
                                                append(columnTypes[i - 1]).append(" for OUTFILE.").toString(),
                                        139264);
                            }
                    }
                    writeCsvField(line, temp, usedQuotation, hasLeadingZero, usedSeparator, byteEol, bytes);
                }
                if (usedSeparator != null && i < columnCount) {
                    line.write(usedSeparator);
                }
            }
            line.write(byteEol);
            fs.writeAt(posStream, line.toArray(), 0, line.length());
            posStream += line.length();
        }
        // The loop leaves the cursor past the last row, and previous() moves it back onto the last
        // row. A forward-only BaseResultSet is first switched to scroll-insensitive so that
        // previous() is allowed. Any other forward-only result set is left past the end.
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY && rs instanceof BaseResultSet) {
            ((BaseResultSet) rs).setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        }
        if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
            rs.previous();
        }
    }

    private static void writeCsvField(final ByteArrayBuffer line, final ByteArrayBuffer temp,
                                      final Byte usedQuotation, final boolean hasLeadingZero,
                                      final byte[] usedSeparator, final byte[] byteEol,
                                      final byte[] bytes) throws SQLException {
        boolean enveloped = false;
        temp.clear();
        // Only the length and the last byte are checked. Any value of 16 or more bytes ending in a
        // digit is quoted, whether or not the earlier bytes are digits.
        if (hasLeadingZero && bytes.length > 15 && Character.isDigit((char) bytes[bytes.length - 1])) {
            // long digit strings are quoted so spreadsheets keep them as text
            enveloped = true;
        }
        for (int k = 0; k < bytes.length; k++) {
            final byte bt = bytes[k];
            // A quote byte is written twice, once here and once after the branch, and it forces
            // quoting. With '"' as quoter, the value a"b comes out as "a""b".
            if (usedQuotation != null && bt == usedQuotation.byteValue()) {
                temp.writeByte(bt);
                enveloped = true;
            } else if (usedSeparator != null) {
                // Quoting is also forced when the field holds any single byte of the line end, so
                // a lone CR or LF triggers it under a CRLF ending. It is forced too when the full
                // separator sequence starts at this byte.
                if (containsByte(byteEol, bt) || matchesAt(usedSeparator, bytes, k, bytes.length - k)) {
                    enveloped = true;
                }
            }
            temp.writeByte(bt);
        }
        if (enveloped) {
            // A value that needs quoting with no quote character set fails the whole export with
            // an SQLException.
            if (usedQuotation == null) {
                throw SQLState.SQLException(
                        "Hasn't defined quote character, but has a value need to be quoted",
                        139264);
            }
            line.writeByte(usedQuotation.byteValue());
        }
        // The field is assembled in temp first because quoting is known only after the whole value
        // has been scanned.
        line.write(temp.arrayAt(0), 0, temp.length());
        if (enveloped) {
            line.writeByte(usedQuotation.byteValue());
        }
    }

    private static boolean containsByte(final byte[] sub, final byte bt) {
        // The one- and two-byte cases cover common line endings without a loop.
        switch (sub.length) {
            case 1:
                return bt == sub[0];
            case 2:
                return bt == sub[0] || bt == sub[1];
            default:
                for (int index = 0; index < sub.length; index++) {
                    if (bt == sub[index]) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static boolean matchesAt(final byte[] sub, final byte[] rs,
                                     final int pos, final int rsLen) {
        switch (sub.length) {
            case 1:
                // A one-byte separator always has a byte at pos, so no length check is needed.
                return rs[pos] == sub[0];

            default:
                // A longer separator can only match if enough bytes remain from pos to the end of
                // the value.
                if (rsLen >= sub.length) {
                    for (int k = 0; k < sub.length; k++) {
                        if (rs[pos + k] != sub[k]) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
        }
    }


    protected static void exportXml(final ResultSet rs, final FileNode f,
                                    final ExportFormat format, final Session s) throws SQLException {
        String char_encoding = s.encoding;
        if (char_encoding == null) {
            // A missing session encoding falls back to UTF-8, and the prolog declares the same
            // encoding used for every flush.
            char_encoding = "UTF-8";
        }
        FileOpener.prepareStream(f, null, 4096, s);
        AbstractLobStream fs = FileOpener.openStream(f, 1, 4096, s);
        try {
            fs.truncateAt(0L);

            final CharArrayBuffer buffer = new CharArrayBuffer();
            buffer.append("<?xml");
            buffer.append(" version=\"1.0\"");
            if (char_encoding != null) {
                buffer.append(" encoding=\"");
                buffer.append(char_encoding);
                buffer.append("\"");
            }
            buffer.append("?>");
            flushXmlBuffer(fs, buffer, char_encoding);

            // The root tag is the file name with spaces, &, " and ' replaced by underscores; for
            // example "my file.xml" becomes "my_file.xml". Other characters are kept.
            final String rootTag = xmlTagName(f.getName());
            writeXmlRows(rootTag, rs, fs, buffer, char_encoding, format, s);

        } finally {
            fs.flush();
            fs = null;
        }
    }

    private static final void flushXmlBuffer(final AbstractLobStream fs,
                                             final CharArrayBuffer buffer, final String char_encoding) throws SQLException {
        // An empty buffer writes nothing. Writes here are sequential, following the truncate in
        // exportXml.
        if (buffer.length() > 0) {
            final byte[] line = buffer.toBytes(char_encoding);
            fs.writeBytes(line, 0, line.length);
            buffer.clear();
        }
    }

    /**
     * Appends the value with XML escapes; returns false when it holds a control
     * character that cannot be written as plain text.
     */
    private static boolean writeXmlEscaped(final CharArrayBuffer buffer, final String value) {
        final int len = value.length();
        for (int i = 0; i < len; i++) {
            final char ch = value.charAt(i);
            switch (ch) {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '\"':
                    buffer.append("&quot;");
                    break;
                case '\'':
                    buffer.append("&apos;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case '\t':
                case '\n':
                case '\r':
                    // Tab, newline and carriage return are the only control characters kept as
                    // they are.
                    buffer.append(ch);
                    break;
                default:
                    if (ch < 32) {
                        return false;
                    } else {
                        buffer.append(ch);
                    }
                    break;
            }
        }
        return true;
    }

    private static String xmlTagName(final String n) {
        return StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(n, " ", "_"),
                "&", "_"), "\"", "_"), "'", "_");
    }

    private static void writeXmlRows(final String rootTag, final ResultSet rs,
                                     final AbstractLobStream fs, final CharArrayBuffer buffer,
                                     final String char_encoding, final ExportFormat format, final Session s) throws SQLException {
        final ResultSetMetaData metaData = rs.getMetaData();
        final int columnCount = metaData.getColumnCount();
        final String[] columnNames = new String[columnCount];
        final int[] columnTypes = new int[columnCount];
        final Object[] cellFormattors = new Object[columnCount];
        buffer.append('<');
        buffer.append(rootTag);
        for (int i = 1; i <= columnCount; i++) {
            columnNames[i - 1] = xmlTagName(metaData.getColumnName(i));
            buffer.append(' ');
            buffer.append(columnNames[i - 1]);
            buffer.append('=');
            columnTypes[i - 1] = metaData.getColumnType(i);
            buffer.append('"');
            // Each column becomes a root attribute holding type, display size and scale. For
            // example, type 3 (DECIMAL) with size 12 and scale 2 gives "3,12,2".
            buffer.append(columnTypes[i - 1] + ",");
            buffer.append(metaData.getColumnDisplaySize(i) + ",");
            buffer.append(metaData.getScale(i) + "");
            buffer.append('"');

            Object formatter = null;
            String commonPattern = null;
            switch (columnTypes[i - 1]) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    commonPattern = format.numberPatterns[0];
                    break;
                case Types.DATE:
                    commonPattern = format.datePatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "yyyy-MM-dd";
                    }
                    break;
                case Types.TIME:
                    commonPattern = format.timePatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "HH:mm:ss";
                    }
                    break;
                case Types.TIMESTAMP:
                    commonPattern = format.timestampPatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "yyyy-MM-dd HH:mm:ss";
                    }
                    break;
            }
            switch (columnTypes[i - 1]) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    if (format.symbols == null || format.symbols[0] == null) {
                        formatter = commonPattern == null ? null : new DecimalFormat(commonPattern);
                    } else if (commonPattern == null) {
                        formatter = new DecimalFormat();
                        ((DecimalFormat) formatter).setDecimalFormatSymbols(format.symbols[0]);
                    } else {
                        formatter = new DecimalFormat(commonPattern, format.symbols[0]);
                    }
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    formatter = CalendarFactory.createFormatter(commonPattern, format.locales);
                    break;
            }
            cellFormattors[i - 1] = formatter;
        }
        buffer.append('>');
        final boolean useValues = false;
        final Calendar calendar = s.calendar;
        while (rs.next()) {
            buffer.append("<row>");
            for (int i = 1; i <= columnCount; i++) {
                Object Value = rs.getObject(i);
                if (Value instanceof java.util.Date && calendar != null) {
                    if (Value instanceof java.sql.Date) {
                        Value = CalendarFactory.formatDate((java.sql.Date) Value, calendar, useValues);
                    } else if (Value instanceof Time) {
                        Value = CalendarFactory.formatTime((Time) Value, calendar, useValues);
                    } else {
                        Value = CalendarFactory.formatTimestamp((java.util.Date) Value, calendar, useValues);
                    }
                }
                buffer.append("<");
                buffer.append(columnNames[i - 1]);
                if (Value != null) {
                    switch (columnTypes[i - 1]) {
                        case Types.BIT:
                        case Types.BOOLEAN:
                            Value = ValueConverter.toBit(Value, char_encoding);
                            break;
                        case Types.TINYINT:
                        case Types.BIGINT:
                        case Types.INTEGER:
                        case Types.SMALLINT:
                        case Types.FLOAT:
                        case Types.REAL:
                        case Types.DOUBLE:
                            // Integer and floating values stay as Number and are written with
                            // toString.
                            break;
                        case Types.LONGVARBINARY:
                        case Types.VARBINARY:
                        case Types.BINARY:
                        case Types.JAVA_OBJECT:
                        case Types.BLOB:
                            Value = ValueConverter.encodeValue(Value, char_encoding);
                            break;
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.CLOB:
                            Value = ValueConverter.toText(Value, char_encoding);
                            break;
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                            final DecimalFormat formatter = (DecimalFormat) cellFormattors[i - 1];
                            if (formatter != null) {
                                Value = formatter.format(Value);
                            }
                            break;
                        case Types.DATE:
                            final java.sql.Date theDate = ValueConverter.toDate(Value, char_encoding, cellFormattors[i - 1]);
                            ValueFormatter dateFormatter = (ValueFormatter) cellFormattors[i - 1];
                            if (dateFormatter == null) {
                                dateFormatter = CalendarFactory.createFormatter("yyyy-MM-dd", Locale.US);
                            }
                            Value = dateFormatter.format(theDate);
                            break;
                        case Types.TIME:
                            final Time theTime = ValueConverter.toTime(Value, char_encoding, cellFormattors[i - 1]);
                            ValueFormatter timeFormatter = (ValueFormatter) cellFormattors[i - 1];
                            if (timeFormatter == null) {
                                timeFormatter = CalendarFactory.createFormatter("HH:mm:ss", Locale.US);
                            }
                            Value = timeFormatter.format(theTime);
                            break;
                        case Types.TIMESTAMP:
                            final Timestamp theTimestamp = ValueConverter.toTimestamp(Value, char_encoding, cellFormattors[i - 1]);
                            ValueFormatter timestampFormatter = (ValueFormatter) cellFormattors[i - 1];
                            if (timestampFormatter == null) {
                                timestampFormatter = CalendarFactory.createFormatter("yyyy-MM-dd HH:mm:ss", Locale.US);
                            }
                            Value = timestampFormatter.format(theTimestamp);
                            break;
                        // Unlike the CSV writer there is no list fallback here, so any type not
                        // listed fails the export.
                        default:
                            throw SQLState.SQLException(new StringBuffer().append(metaData.getColumnName(i)).append(
                                    " has an unsupported SQL type ").append(columnTypes[i - 1]).append(" for OUTFILE.")
                                    .toString(), 139264);
                    }
                }
                // A null gives a self-closing element. A value that is not a String, Number,
                // Boolean or byte[] gives an element with no content.
                if (Value == null) {
                    buffer.append("/>");
                } else {
                    buffer.append(">");
                    if (Value instanceof String) {
                        // The mark lets a partly escaped value be dropped from the buffer when
                        // writeXmlEscaped stops at a control character.
                        final int mark = buffer.length();
                        if (!writeXmlEscaped(buffer, (String) Value)) {
                            // fall back to a base64 CDATA section for text with control characters
                            buffer.truncate(mark);
                            buffer.append("<![CDATA[");
                            buffer.append("base64s");
                            // The text is encoded as UTF-8 before base64, whatever the file
                            // encoding. The prefix base64s marks text, and base64b below marks
                            // binary.
                            Base64Encoder.encode(buffer, StringUtils.toBytes((String) Value, "UTF-8"));
                            buffer.append("]]>");
                        }
                    } else if (Value instanceof Number) {
                        buffer.append(((Number) Value).toString());
                    } else if (Value instanceof Boolean) {
                        buffer.append(((Boolean) Value).toString());
                    } else if (Value instanceof byte[]) {
                        buffer.append("<![CDATA[");
                        buffer.append("base64b");
                        Base64Encoder.encode(buffer, (byte[]) Value);
                        buffer.append("]]>");
                    }
                    buffer.append("</");
                    buffer.append(columnNames[i - 1]);
                    buffer.append('>');
                }
            }
            buffer.append("</row>");
            // Flushing after each row keeps only one row in the buffer at a time.
            flushXmlBuffer(fs, buffer, char_encoding);
        }
        buffer.append("</");
        buffer.append(rootTag);
        buffer.append('>');
        flushXmlBuffer(fs, buffer, char_encoding);
        // Same cursor handling as in the CSV writer: the result set ends on its last row unless it
        // is forward-only and not a BaseResultSet.
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY && rs instanceof BaseResultSet) {
            ((BaseResultSet) rs).setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        }
        if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
            rs.previous();
        }
    }

    /**
     * Inserts each row of the other result set that is not yet in the sorted rows,
     * keeping the sort order.
     */
    private static void addMissingRows(boolean sortFirst, RowSet rows, BaseResultSet other,
                                       CancelableOperation op, String collation) throws SQLException {
        // Without sortFirst the caller must pass rows already sorted by the collation, or the
        // binary search gives wrong positions.
        if (sortFirst) {
            rows.sort(op, collation);
        }
        while (other.next()) {
            // The search covers rows inserted earlier in this loop, so a row repeated in the other
            // result set is added only once.
            int found = ArrayUtils.binarySearch(rows, 0, rows.size(), other.getCurrentRow(), collation);
            if (found < 0) {
                // A negative result encodes the insertion point as -1 - found. For example, -3
                // inserts at index 2, which keeps the rows sorted.
                rows.insert(-1 - found, ArrayUtils.copyOf(other.getCurrentRow()));
            }
            // Cancellation is checked once per row read from the other result set.
            op.checkCancel();
        }
    }

    /**
     * Appends each original row that matches a row of the other result set once,
     * then removes the original rows.
     */
    private static void retainMatchingRows(boolean sortFirst, RowSet rows, BaseResultSet other,
                                           CancelableOperation op, String collation) throws SQLException {
        if (sortFirst) {
            rows.sort(op, collation);
        }
        int originalCount = rows.size();
        IntIntMap added = new IntIntMap(16);
        while (other.next()) {
            // Searching only up to originalCount keeps rows appended in this loop out of the
            // match.
            int found = ArrayUtils.binarySearch(rows, 0, originalCount, other.getCurrentRow(), collation);
            // The map records original indexes already appended, and get returns a negative value
            // for an index not yet recorded, so a repeated match adds nothing.
            if (found >= 0 && added.get(found) < 0) {
                added.put(found, found);
                // The same row object is appended, not a copy; the original slot is removed
                // afterwards.
                rows.add(rows.get(found));
            }
            op.checkCancel();
        }
        // Only the appended rows remain, in the order the other result set first matched them.
        rows.removeRange(0, originalCount);
    }

    /**
     * Appends, for each row of the other result set with a match, all equal original
     * rows (on the first match only) and a copy of that row, then removes the original rows.
     */
    private static void retainAllMatchingRows(RowSet rows, BaseResultSet other, CancelableOperation op,
                                              String collation) throws SQLException {
        // Binary search below needs rows sorted by the same collation, so this always sorts,
        // unlike the other two helpers.
        ArrayUtils.sort(rows, 0, rows.size(), collation);
        int originalCount = rows.size();
        IntIntMap added = new IntIntMap(16);
        while (other.next()) {
            int found = ArrayUtils.binarySearch(rows, 0, originalCount, other.getCurrentRow(), collation);
            if (found >= 0) {
                // The original group is added only the first time a search lands on this index,
                // but the other result set's row is added on every match. Example: two originals
                // equal to A, and A read twice with both searches landing on the same index, gives
                // 2 + 2 = 4 rows.
                if (added.get(found) < 0) {
                    added.put(found, found);
                    Object[] row = (Object[]) rows.get(found);
                    rows.add(ArrayUtils.copyOf(row));
                    // Both scans stay inside the original rows, from 0 up to originalCount, and
                    // stop at the first row that compares unequal.
                    for (int k = found - 1; k >= 0 && ArrayUtils.compare((Object) row, rows.get(k), (Object) collation) == 0; k--) {
                        rows.add(ArrayUtils.copyOf(row));
                    }
                    // Equal neighbours are added as copies of the found row, not of themselves, so
                    // rows that are equal only under the collation come out identical.
                    for (int k = found + 1; k < originalCount && ArrayUtils.compare((Object) row, rows.get(k), (Object) collation) == 0; k++) {
                        rows.add(ArrayUtils.copyOf(row));
                    }
                }
                rows.add(ArrayUtils.copyOf(other.getCurrentRow()));
            }
            op.checkCancel();
        }
        rows.removeRange(0, originalCount);
    }
}
