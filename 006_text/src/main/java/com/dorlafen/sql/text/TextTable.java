/*
 * Reads a delimited text file as a read-only SQL table through a memory-mapped buffer.
 * Construction skips a byte order mark and a set number of comment lines, works out the columns
 * from a header or sampled rows, then indexes the rows, using a daemon thread for files over 32
 * MiB, and can sample values to choose column types. For each row, indexing stores a record in a
 * block store: a 4-byte offset count, then that many 8-byte byte offsets, one at the row start and
 * one just past each field separator and the row terminator. rowIndex maps each 0-based row to its
 * record. Reads wait on the index when needed, fetch a row's offsets and decode the bytes between
 * two offsets. The mapped buffer's position is shared, so findRowEnd and readString are
 * synchronized on the table, while the scratch array guards record reads and writes.
 */
package com.dorlafen.sql.text;

import com.dorlafen.transfer.PooledConnection;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.BlockFile;
import com.dorlafen.transfer.LocalFile;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.storage.Session;
import com.dorlafen.global.CharUtil;
import com.dorlafen.global.PositionList;
import com.dorlafen.global.EncodingUtil;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ColumnInfo;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.ColumnCatalog;
import com.dorlafen.sql.ColumnRef;
import com.dorlafen.sql.NamedTarget;
import com.dorlafen.sql.RowBuffer;
import com.dorlafen.sql.ResultSetColumn;
import com.dorlafen.sql.ColumnFiller;
import com.dorlafen.sql.StatementExecutor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.sql.Types;

class TextTable extends PooledConnection implements Runnable, RowProducer {
    /**
     * The table structure.
     */
    protected StatementExecutor schema;
    /**
     * The shared row buffer.
     */
    protected transient RowBuffer rowBuffer = new RowBuffer();
    /**
     * The columns.
     */
    protected ColumnList tableState = null;
    private CsvOptions options;
    /**
     * True when any line-break byte alone ends a row; otherwise every byte of rowSeparator must
     * match in turn.
     */
    private boolean singleByte;
    private byte[] rowSeparator;
    /**
     * Holds the first character of the first separator, cast to one byte; findRowEnd ends a field
     * at each occurrence of it.
     */
    private byte quoteChar;
    /**
     * The encoding (character set).
     */
    protected String charset;
    /**
     * The data file.
     */
    protected RandomAccessFile file;
    /**
     * The mapped file buffer.
     */
    protected MappedByteBuffer mappedData = null;
    /**
     * Set while the background thread indexes; waitForRows polls only while it is true.
     */
    private boolean indexing = false;
    /**
     * Holds the block store position of each row's offset record, by 0-based row number.
     */
    private LongList rowIndex;
    private AbstractLobStream blockStore;
    /**
     * Holds the offsets of the row last read by readFieldOffsets; callers that use them afterwards
     * lock this list.
     */
    private LongList fieldOffsets = new LongList(100L);
    /**
     * Buffer for encoding and decoding offsets, also the lock for block store access and for
     * appends to rowIndex.
     */
    private byte[] scratch = new byte[8];
    /**
     * Holds the offsets found by the latest findRowEnd call; indexAllRows takes its last entry as
     * the next row's start.
     */
    private LongList lineOffsets = new LongList(100L);
    /**
     * Grown to the longest field read so far and reused.
     */
    private byte[] stringBuffer = new byte[1024];
    private int cacheSize;
    private static final int MIN_BLOCK_CACHE_SIZE = 256 * 1024;
    /**
     * Lists the types a sampled column may take; loadColumnData starts every column with all seven
     * and applies a chosen type only when the list has shrunk but is not empty.
     */
    private static final int[] CANDIDATE_TYPES = {
            Types.INTEGER,
            Types.BIGINT,
            Types.NUMERIC,
            Types.DATE,
            Types.TIME,
            Types.TIMESTAMP,
            Types.BIT
    };
    /**
     * Negative when no byte order mark was found; otherwise the mark's charset overrides the
     * requested encoding on every read.
     */
    private int bomIndex;
    private volatile ColumnCatalog columnSet;

    protected ObjectPool getPool() {
        return TextTable2.getSharedPool();
    }

    protected void seek(long position)
            throws SQLException {
        // Casts positions to int; open sends files over Integer.MAX_VALUE / 2 bytes to
        // LargeTextTable instead of mapping them here.
        mappedData.position((int) position);
    }

    protected long position() {
        return mappedData.position();
    }

    protected SQLException toSQLException(IOException ioe) {
        // Wraps the I/O error with code 393216 and closes the file and block store; an error while
        // closing is chained to the returned exception.
        SQLException sqle =
                SQLState.SQLException(ioe.toString(),
                        393216);
        try {
            closeFile();
        } catch (SQLException se) {
            sqle.setNextException(se);
        }
        return sqle;
    }

    /**
     * Polls every millisecond until background indexing has at least the given number of rows or
     * has stopped; an interrupt ends the wait early with the rows counted so far. Without
     * background indexing it returns at once.
     */
    private void waitForRows(long rows) {
        while (indexing && rows > rowCount()) {
            try {
                Thread.sleep((long) 1.0);
            } catch (InterruptedException ie) {
                break;
            }
        }
    }

    protected int fullRowCount() {
        // Waiting for Integer.MAX_VALUE - 1 rows amounts to waiting until indexing finishes, so
        // the returned count is final.
        waitForRows(Integer.MAX_VALUE - 1);
        return rowCount();
    }

    protected boolean hasRow(long rowNumber)
            throws SQLException {
        // Treats rowNumber as 1-based: with 5 rows indexed, row 5 exists and row 6 does not.
        waitForRows(rowNumber);
        return (rowNumber <= rowCount());
    }

    /**
     * Returns the declared length; when that is negative, it measures the longest field in bytes
     * among sampled rows and stores it so later calls skip the scan. A sampleRows of 0 scans every
     * row for variable string and binary types and 32767 rows for others; a negative value scans
     * 10. A width of 0 is returned as 20.
     */
    public int computeColumnWidth(FixedWidthColumn column) {
        int max = column.declaredLength;
        if (max < 0) {
            max = 0;
            boolean stringCol = false;
            switch (column.getSqlType()) {
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                    stringCol = true;
                    break;
            }
            int rowsToExamine = options.sampleRows;
            if (rowsToExamine == 0) {
                rowsToExamine = (stringCol ? Integer.MAX_VALUE - 1 : 32767);
            } else if (rowsToExamine < 0) {
                rowsToExamine = 10;
            }
            waitForRows(rowsToExamine);
            if (rowsToExamine > rowCount()) {
                rowsToExamine = rowCount();
            }
            long[] start = new long[1];
            long[] end = new long[1];
            for (int r = 0; r < rowsToExamine; r++) {
                readRowBounds(start, end, r, column.getBaseIndex());
                if (start[0] >= 0) {
                    // Counts a field's bytes up to, not including, the byte that ends it, so
                    // offsets 4 and 9 give a length of 4.
                    int len = (int) (end[0] - start[0] - 1);
                    if (len > max) {
                        max = len;
                    }
                }
            }
            column.declaredLength = max;
        }
        if (max == 0) {
            max = 20;
        }
        return max;
    }

    private int rowCount() {
        return rowIndex.size();
    }

    /**
     * Copies every offset of a 0-based row's record into fieldOffsets; a block store error is
     * rethrown as an Error.
     */
    private void readFieldOffsets(long rowNumber) {
        fieldOffsets.setSize(0);
        synchronized (scratch) {
            long offset = rowIndex.get(rowNumber);
            try {
                blockStore.read(offset, scratch, 0, 4);
                int fieldCount = ByteCodec.readInt(scratch, 0, 4);
                offset += 4;
                for (int i = 0; i < fieldCount; i++) {
                    blockStore.read(offset, scratch, 0, 8);
                    fieldOffsets.add(ByteCodec.readLong(scratch, 0, 8));
                    offset += 8;
                }
            } catch (SQLException se) {
                throw new Error(se);
            }
        }
    }

    /**
     * Reads the offsets bounding one field of a 0-based row. Both are set to -1 when the row's
     * offset count is not above the field index + 1 (the row has no such field).
     */
    private void readRowBounds(long[] start, long[] end,
                               long rowNumber, int field) {
        synchronized (scratch) {
            long offset = rowIndex.get(rowNumber);
            try {
                blockStore.read(offset, scratch, 0, 4);
                if (ByteCodec.readInt(scratch, 0, 4) > field + 1) {
                    // Skips the 4-byte count and the earlier fields' offsets, and takes the end
                    // from the next offset: field 2 starts at the record position plus 20 and ends
                    // at the offset read from plus 28.
                    offset = offset + 4 + field * 8;
                    blockStore.read(offset, scratch, 0, 8);
                    start[0] = ByteCodec.readLong(scratch, 0, 8);
                    blockStore.read(offset + 8, scratch, 0, 8);
                    end[0] = ByteCodec.readLong(scratch, 0, 8);
                    return;
                }
            } catch (SQLException se) {
                throw new Error(se);
            }
        }
        start[0] = end[0] = -1;
    }

    /**
     * Scans one row from the given position, stores its field offsets in the
     * row index and returns the number of fields, or -1 at the end of data.
     */
    private synchronized int findRowEnd(long startPos)
            throws SQLException {
        seek(startPos);
        lineOffsets.setSize(0);
        // Uses the row start as its first offset, so the first field is measured the same way as
        // any field after a separator.
        lineOffsets.add(position());
        try {
            do {
                byte b = mappedData.get();
                if (b == quoteChar) {
                    // Records the position just past the separator, which is both the end of this
                    // field and the start of the next.
                    lineOffsets.add(position());
                } else {
                    boolean match = false;
                    if (singleByte) {
                        match = CharUtil.isLineBreak(b);
                    } else if (b == rowSeparator[0]) {
                        if (rowSeparator.length == 1) {
                            match = true;
                        } else {
                            // On a partial match of a multi-byte separator, the read goes back to
                            // just after its first byte, so the following bytes are scanned as
                            // data.
                            long markPos = position();
                            match = true;
                            for (int i = 1; i < rowSeparator.length; i++) {
                                if (mappedData.get() != rowSeparator[i]) {
                                    match = false;
                                    break;
                                }
                            }
                            if (!match) {
                                seek(markPos);
                            }
                        }
                    }
                    if (match) {
                        // Drops a row made of nothing but one terminator byte, such as an empty
                        // line: it returns 0 and stores no record, and indexAllRows steps one byte
                        // past it.
                        if (lineOffsets.size() == 1 &&
                                lineOffsets.get(lineOffsets.size() - 1) +
                                        1 == position()) {
                            break;
                        }
                        lineOffsets.add(position());
                        break;
                    }
                }
            } while (true);
        } catch (BufferUnderflowException e) {
            // Stops with -1 when the data ends before any field starts; a last row without a
            // terminator instead gets an end offset one past the data, so its last field keeps its
            // final byte.
            if (lineOffsets.size() == 1) {
                return -1;
            }
            lineOffsets.add(position() + 1);
        }
        if (lineOffsets.size() > 1) {
            // The stored count is the number of offsets, one more than the field count returned.
            // The row is added under the lock that readers take, so none reads it before its
            // record is written.
            synchronized (scratch) {
                rowIndex.add(blockStore.length());
                ByteCodec.writeLong(lineOffsets.size(), scratch, 0, 4);
                blockStore.write(blockStore.length(), scratch, 0, 4);
                for (int i = 0; i < lineOffsets.size(); i++) {
                    ByteCodec.writeLong(lineOffsets.get(i), scratch, 0, 8);
                    blockStore.write(blockStore.length(), scratch, 0, 8);
                }
            }
        }
        // Returns 0 for a dropped empty line and -1 at the end of data.
        return lineOffsets.size() - 1;
    }

    /**
     * Decodes one field's bytes, excluding the byte that ends it, under the table lock because it
     * moves the shared buffer position. An empty field is null, except for LONGVARCHAR, which
     * gives "" when the end offset is real; a missing field, with both offsets -1, is always null.
     * A null encoding uses the platform default, and an unsupported one falls back to
     * EncodingUtil.decode.
     */
    private synchronized String readString(int targetType, long startPos,
                                           long endPos, String charEncoding)
            throws SQLException {
        int len = (int) (endPos - startPos - 1);
        if (len <= 0) {
            if (endPos > 0 && targetType == Types.LONGVARCHAR) {
                return "";
            }
            return null;
        }
        if (len > stringBuffer.length) {
            stringBuffer = new byte[len];
        }
        seek(startPos);
        mappedData.get(stringBuffer, 0, len);
        if (charEncoding == null) {
            return new String(stringBuffer, 0, len);
        }
        try {
            return new String(stringBuffer, 0, len, charEncoding);
        } catch (java.io.UnsupportedEncodingException uee) {
            return EncodingUtil.decode(stringBuffer, 0, len, charEncoding);
        }
    }

    /**
     * Runs its steps in a fixed order: the BOM and comment lines fix dataOffset, which the header
     * scan, row indexing and sampling all start from.
     */
    protected TextTable(String tableName, LocalFile lob,
                        ColumnList tableState, int tableMode, Session cache,
                        RandomAccessFile file, MappedByteBuffer mappedData,
                        long fileLength)
            throws SQLException {
        super(tableName, lob.getPath(), tableMode, cache.lockTimeout, cache.accessMode);
        // Sizes the block store cache at a quarter of the session cache, at least 256 KiB: 512 KiB
        // gives 256 KiB and 4 MiB gives 1 MiB.
        this.cacheSize = cache.cacheSize / 4;
        if (cacheSize < MIN_BLOCK_CACHE_SIZE) {
            cacheSize = MIN_BLOCK_CACHE_SIZE;
        }
        this.file = file;
        this.mappedData = mappedData;
        this.tableState = tableState;
        this.options = tableState.options;
        this.charset = cache.charset;
        tableState.dataOffset = 0;
        byte[] bomBytes = new byte[4];
        try {
            file.seek(0);
            file.read(bomBytes);
            this.bomIndex = EncodingUtil.detectBom(bomBytes);
            // Skips the mark's bytes when a byte order mark is found, and its charset replaces the
            // session charset for the whole table.
            if (bomIndex >= 0) {
                byte[] bomByteArray = EncodingUtil.bomBytes(bomIndex);
                if (bomByteArray != null) {
                    tableState.dataOffset += bomByteArray.length;
                }
                charset = EncodingUtil.bomCharset(bomIndex);
            }
        } catch (IOException ioe) {
        }
        // Matches line breaks byte by byte only when the separator is a line break and there is no
        // BOM or BOM index 0.
        singleByte = CharUtil.isLineBreakSeparator(options.lineSeparator) &&
                ((bomIndex < 0) || (bomIndex == 0));
        rowSeparator = ValueConverter.toBytes(options.lineSeparator,
                charset);
        // Skips commentLines lines: a byte equal to the separator's last byte ends a line, and a
        // byte equal to its first byte ends a line and consumes the byte after it, unless that
        // byte starts another separator. With a CR LF separator and 2 comment lines, data "#a", CR
        // LF, "#b", CR LF, "x" leaves dataOffset at 8, the x.
        if (options.commentLines > 0) {
            int foundRows = 0;
            int foundPos = tableState.dataOffset;
            try {
                seek(foundPos);
                while (foundRows < options.commentLines) {
                    byte b = mappedData.get();
                    foundPos++;
                    if (b == rowSeparator[rowSeparator.length - 1]) {
                        foundRows++;
                    } else if (b == rowSeparator[0]) {
                        foundRows++;
                        if (mappedData.get() == rowSeparator[0]) {
                            seek(foundPos);
                        } else {
                            foundPos++;
                        }
                    }
                }
            } catch (BufferUnderflowException e) {
            }
            // Raises an error when the data runs out before enough line ends are found.
            if (foundRows < options.commentLines) {
                throw SQLState.SQLException("Failed to find predefined comment",
                        139264);
            }
            tableState.dataOffset = foundPos;
        }
        rowIndex = new LongList(100L);
        blockStore = BlockFile.create(cache, cacheSize);
        quoteChar = (byte) options.separators[0].charAt(0);
        // With no columns given, the first row sets the column count and, when it is a header, the
        // data start moves past it; an empty file falls back to defaultColumnCount with no header.
        if (tableState.columns == null) {
            ResultSetColumn colDesc =
                    new ResultSetColumn(Types.LONGVARCHAR, 0, 0, null);
            int maxColumns = findRowEnd(tableState.dataOffset);
            if (maxColumns <= 0) {
                maxColumns = options.defaultColumnCount;
                tableState.hasHeader = false;
            } else {
                if (tableState.hasHeader) {
                    tableState.dataOffset = (int) position();
                }
            }
            // Counts the first row as part of columnSampleRows, so a value of 5 scans four more
            // rows, 0 scans all rows, and a negative value fixes the count, -3 giving three
            // columns. The records these scans store are dropped when indexAllRows clears
            // rowIndex.
            int toScan = options.columnSampleRows;
            if (toScan >= 0) {
                if (toScan == 0) {
                    toScan = Integer.MAX_VALUE;
                }
                for (int i = 1; i < toScan; i++) {
                    int fc = findRowEnd(position());
                    if (fc < 0) {
                        break;
                    }
                    if (maxColumns < fc) {
                        maxColumns = fc;
                    }
                }
            } else {
                maxColumns = -toScan;
            }
            tableState.columns = new FixedWidthColumn[maxColumns];
            for (int col = 0; col < tableState.columns.length; col++) {
                colDesc.setColumnName((String) null);
                if (tableState.hasHeader) {
                    if (col == 0) {
                        // Reads record 0, the first row scanned, which is the header; its offsets
                        // stay in fieldOffsets for every later column.
                        readFieldOffsets(0);
                    }
                    if (fieldOffsets.size() > col + 1) {
                        long start = fieldOffsets.get(col);
                        long end = fieldOffsets.get(col + 1);
                        String name = readString(colDesc.getSqlType(),
                                start, end, charset);
                        if (name != null) {
                            name = name.trim();
                        }
                        colDesc.setColumnName(name);
                    }
                }
                if (colDesc.getColumnName() == null) {
                    // Numbers unnamed columns from 1, so the third becomes column3.
                    colDesc.setColumnName("column" + (col + 1));
                }
                tableState.columns[col] =
                        new FixedWidthColumn(colDesc, tableState, charset);
                tableState.columns[col].setBaseIndex(col);
            }
        } else {
            if (tableState.hasHeader) {
                // With columns given, a header row is scanned only to skip past it.
                findRowEnd(tableState.dataOffset);
                tableState.dataOffset = (int) position();
            }
        }
        for (int ci = 0; ci < tableState.columns.length; ci++) {
            // Gives any column named _StuffedColumn, in any case, that exact spelling and hides
            // it.
            if ("_StuffedColumn".equalsIgnoreCase(
                    tableState.columns[ci].getName())) {
                tableState.columns[ci].setName("_StuffedColumn");
                tableState.columns[ci].setHidden(true);
            }
        }
        getColumnSet().setColumns(tableState.columns, charset);
        tableState.columnCount = getColumnSet().size();
        if (tableState.columnCount > 0) {
            // Indexes files over 32 MiB on a daemon thread; indexing is set before the thread
            // starts, so readers wait for rows instead of seeing an empty index.
            if (fileLength > 32 * 1024 * 1024) {
                Thread indexThread = new Thread(this);
                indexThread.setDaemon(true);
                indexing = true;
                indexThread.start();
            } else {
                indexAllRows();
            }
            // Samples types only when they are not already known and sampleRows is not negative.
            if (!tableState.typesDetected && options.sampleRows >= 0) {
                loadColumnData(charset);
            }
        }
    }

    /**
     * Passes each sampled field to ColumnFiller with that column's candidate list, then sets each
     * column's type and lays the columns out end to end. A sampleRows of 0 samples 32767 rows and
     * also gathers string sizes, which let a column whose list was not narrowed still become
     * VARCHAR.
     */
    private void loadColumnData(String charEncoding) throws SQLException {
        int rowsToStats = options.sampleRows;
        if (rowsToStats == 0) {
            rowsToStats = 32767; //Short.MAX_VALUE
        }
        PositionList[] stats = PositionList.createArray(tableState.columns.length, 6);
        for (int s = 0; s < stats.length; s++) {
            stats[s].addAll(CANDIDATE_TYPES);
        }
        while (indexing && rowsToStats > rowCount()) {
            try {
                Thread.sleep((long) 1.0);
            } catch (InterruptedException ie) {
                break;
            }
        }
        if (rowsToStats > rowCount()) {
            rowsToStats = rowCount();
        }
        int[][] stringSizes = ((options.sampleRows == 0) ?
                new int[tableState.columns.length][2] : null);
        for (int r = 1; r <= rowsToStats; r++) {
            // Locks fieldOffsets because it is shared, for as long as this row's offsets are in
            // use.
            synchronized (fieldOffsets) {
                readFieldOffsets(r - 1);
                for (int i = 0; (i < tableState.columns.length) &&
                        ((i + 1) < fieldOffsets.size()); i++) {
                    long rStart = fieldOffsets.get(i);
                    long rEnd = fieldOffsets.get(i + 1);
                    if (stringSizes == null) {
                        ColumnFiller.collectType(stats[i], readString(
                                tableState.columns[i].getSqlType(),
                                rStart, rEnd, charEncoding), charEncoding, tableState);
                    } else {
                        ColumnFiller.collectTypeAndWidth(stats[i], stringSizes[i],
                                (int) (rEnd - rStart - 1),
                                readString(tableState.columns[i].getSqlType(),
                                        rStart, rEnd, charEncoding), charEncoding, tableState);
                    }
                }
            }
        }
        tableState.recordLength = 0;
        for (int fw = 0; fw < tableState.columns.length; fw++) {
            FixedWidthColumn col = tableState.columns[fw];
            // Accumulates column offsets: widths 4 and 10 put the columns at 0 and 4 and make
            // recordLength 14.
            col.offset = tableState.recordLength;
            if (stats[fw].size() > 0 &&
                    stats[fw].size() < CANDIDATE_TYPES.length) {
                FixedWidthColumn.setFromTypeHint(col,
                        ColumnFiller.bestType(stats[fw], false),
                        ((stringSizes == null) ? null : stringSizes[fw]),
                        tableState);
            } else if (stringSizes != null && stringSizes[fw][0] > 0) {
                FixedWidthColumn.setFromTypeHint(col, Types.VARCHAR, stringSizes[fw], tableState);
            }
            tableState.recordLength += col.getWidth();
        }
    }

    /**
     * Runs background indexing; an error is printed to standard error, and indexing is cleared
     * either way so waiting readers stop.
     */
    public void run() {
        try {
            indexAllRows();
        } catch (SQLException se) {
            System.err.println(se);
        } finally {
            indexing = false;
        }
    }

    /**
     * Restarts the index from dataOffset; each next row begins at the previous row's last offset,
     * just past its terminator, and a dropped one-byte line is stepped over by one byte.
     */
    private void indexAllRows() throws SQLException {
        rowIndex.setSize(0);
        int next;
        long lastStart = tableState.dataOffset;
        while ((next = findRowEnd(lastStart)) >= 0) {
            if (lineOffsets.size() == 1) {
                lastStart = lastStart + 1;
            } else {
                lastStart = lineOffsets.get(lineOffsets.size() - 1);
            }
        }
    }

    public void close() throws SQLException {
        closeFile();
    }

    /**
     * The pool's open hook: the table is read when it is made (open), so there is nothing more to
     * load; one whose file was closed can't be opened again.
     */
    protected void initialize(int mode, Session options) throws SQLException {
        if (file == null) {
            throw SQLState.SQLException("Failed to access table " + getName() + " for it has been closed.", 393216);
        }
    }

    protected void closeFile() throws SQLException {
        // Clears the file reference even if closing fails, which makes initialize refuse the table
        // afterwards.
        if (file != null) {
            try {
                file.close();
            } catch (IOException ioe) {
            } finally {
                file = null;
            }
        }
        if (blockStore != null) {
            blockStore.close();
            blockStore = null;
        }
    }

    protected ColumnCatalog getColumnSet() throws SQLException {
        if (columnSet == null) {
            columnSet = new ColumnCatalog();
        }
        return columnSet;
    }

    protected ColumnDescriptor findColumn(ColumnSource columnId, Session cache)
            throws SQLException {
        return columnSet.find(columnId.toString(), cache);
    }

    protected final Column columnAt(int cn) {
        return columnSet.get(cn);
    }

    protected final int indexOfColumn(Column column) {
        return columnSet.indexOf(column);
    }

    protected ColumnInfo createScanRow(NamedTarget qc, QualifiedName sess,
                                 int colNum, ColumnDescriptor column, String charEncoding,
                                 Session cache) throws SQLException {
        // Lets a detected BOM's charset override the requested encoding for the returned column.
        if (bomIndex >= 0) {
            charEncoding = charset;
        }
        TextScanRow ret = new TextScanRow(this, qc, sess, colNum,
                ColumnRef.resolveColumnName(column.getName(), cache),
                column,
                charEncoding);
        ret.setPrecisionMode(1);
        return ret;
    }

    protected Object getValueAt(long rowNum, FixedWidthColumn column,
                                String charEncoding)
            throws SQLException {
        if (bomIndex >= 0) {
            charEncoding = charset;
        }
        long[] start = new long[1];
        long[] end = new long[1];
        // Treats rowNum as 1-based; a field the row lacks reads as null.
        readRowBounds(start, end, rowNum - 1, column.getBaseIndex());
        return readString(column.getSqlType(), start[0], end[0], charEncoding);
    }

    /**
     * Returns one string per field the record holds, which may differ from the column count, or
     * null when it holds none.
     */
    protected Object[] getRowValues(long rowNum, int saveLength,
                                    String charEncoding)
            throws SQLException {
        if (bomIndex >= 0) {
            charEncoding = charset;
        }
        synchronized (fieldOffsets) {
            Object[] colVals = null;
            readFieldOffsets(rowNum - 1);
            int offsetCount = fieldOffsets.size();
            if (offsetCount > 1) {
                colVals = new Object[offsetCount - 1];
                for (int i = 1; i < offsetCount; i++) {
                    colVals[i - 1] = readString(Types.VARCHAR,
                            fieldOffsets.get(i - 1),
                            fieldOffsets.get(i),
                            charEncoding);
                }
            }
            return colVals;
        }
    }

    /**
     * Returns null for a non-empty file whose BOM index is positive, and a LargeTextTable for
     * files over Integer.MAX_VALUE / 2 bytes; otherwise the whole file is mapped read-only. I/O
     * errors become an SQLException with code 393216.
     */
    protected static TextTable open(String tableName, LocalFile lob,
                                    ColumnList tableState, int mode, Session cache)
            throws SQLException {
        RandomAccessFile file = null;
        TextTable table = null;
        try {
            file = new RandomAccessFile(lob.getFile(), "r");
            long fileLength = lob.length();
            if (fileLength > 0) {
                byte[] bomBytes = new byte[4];
                file.seek(0);
                file.read(bomBytes);
                int bomIndex = EncodingUtil.detectBom(bomBytes);
                if ((bomIndex >= 0) && bomIndex != 0) {
                    return null;
                }
            }
            if (fileLength > Integer.MAX_VALUE / 2) {
                return table = new LargeTextTable(tableName, lob, tableState, mode,
                        cache, file, fileLength);
            }
            MappedByteBuffer mappedData =
                    file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
            return table = new TextTable(tableName, lob, tableState, mode,
                    cache, file, mappedData, fileLength);
        } catch (IOException ioe) {
            throw SQLState.SQLException(ioe.toString(), 393216);
        } finally {
            // A file that gives no table (a BOM other than 0, or a failure) is closed again.
            if (table == null && file != null) {
                try {
                    file.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
}
