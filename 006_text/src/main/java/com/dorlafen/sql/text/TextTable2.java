/*
 * Stores SQL tables in text files: fixed-width records laid out by a ColumnList, or delimited rows
 * read through a CsvTextTable wrapper, with long column values kept inline or in a LobStore. Open
 * tables are shared through one static ObjectPool keyed by the provider's table key. The static
 * helpers (openTable, ensureTable, importTable, zapTable, packTableFile, dropIndexFile) lock or
 * fetch that key and cache each parsed spec in the provider's specCache. After loadTable opens the
 * files and builds a template record, readRecords serves reads and insertRow, updateRow and
 * deleteRow change rows. Those writes happen at once under byte-range locks or, for isolation
 * levels 2, 4 and 8 while the transaction's pendingCount is zero, are handed to the MemoryTable
 * for commitRow or rollbackRow to apply or undo. Record numbers start at 1 and map to byte offsets
 * past the header.
 */
package com.dorlafen.sql.text;

import com.dorlafen.xml.XmlUtil;
import com.dorlafen.io.CryptoInputFile;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.FileNode;
import com.dorlafen.io.LobStore;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.Session;
import com.dorlafen.storage.LobHandle;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.expr.TypeChecker;
import com.dorlafen.aggregate.TypeConverter;
import com.dorlafen.json.AbstractNode;
import com.dorlafen.json.parser.ParserFactory;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.DbConstants;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.Writable;
import com.dorlafen.sql.ResultHolder;
import com.dorlafen.sql.MemoryTable;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.ColumnMeta;
import com.dorlafen.sql.ExportFormat;
import com.dorlafen.sql.ColumnRef;
import com.dorlafen.sql.QueryCompiler;
import com.dorlafen.sql.TableRow;
import com.dorlafen.sql.BaseIndex;
import com.dorlafen.sql.FileTable;
import com.dorlafen.sql.ResultSetHolder;
import com.dorlafen.sql.IndexCatalog;
import com.dorlafen.sql.CdxIndex;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.sql.NameIndexMap;
import com.dorlafen.sql.IndexFileSet;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.LogEntry;
import com.dorlafen.sql.AbstractCursor;
import com.dorlafen.sql.IndexedRow;
import com.dorlafen.sql.RowIdentity;
import com.dorlafen.sql.ConnectionContext;
import com.dorlafen.sql.ResultSetColumn;
import com.dorlafen.sql.SimpleFetchBuffer;
import com.dorlafen.sql.FetchBuffer;
import com.dorlafen.sql.BinaryValue;
import com.dorlafen.sql.NamedTarget;
import com.dorlafen.sql.AbstractTable;
import com.dorlafen.sql.BaseConnection;
import com.dorlafen.sql.RowCache;
import com.dorlafen.sql.CachedTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;

/**
 * A FileTable whose record layout comes from tableSpec. dataFile is the open stream, possibly
 * wrapped in CsvTextTable or FixedWidthRowSet, and lobStore holds long column values. Most
 * instance methods call checkOpen first, so they fail once the table is closed.
 */
class TextTable2 extends FileTable {
    /**
     * One pool shared by every instance and by the static helpers, so opening the same table key
     * twice yields the same pooled object; clearPool releases every entry at once.
     */
    private static transient ObjectPool sharedPool = new ObjectPool(new TextTableFactory());
    /**
     * Rows kept by record number for the bound default expressions. loadTable creates it once, and
     * updateIndexes puts each inserted row in it before filling the pending columns.
     */
    private TableRow indexes = null;
    /**
     * Template record built by loadTable: default bytes are copied in and, with a delete flag, the
     * last byte is a space that marks a live row. Inserts start from it, and deleteRow uses it as
     * the blank replacement row.
     */
    private byte[] rowBuffer = null;
    /**
     * Blank record with its delete byte set to '*'. rollbackRow writes it over undone inserts, and
     * updateRow logs it as the row left behind at a moved record's old number.
     */
    private BinaryValue currentRow = null;
    /**
     * Indices of columns whose default is an expression rather than fixed bytes; null when there
     * are none, which makes updateIndexes return at once.
     */
    private int[] pendingRows = null;
    /**
     * One flag per column; a set flag makes updateIndexes skip that pending column once and then
     * clears it.
     */
    private boolean[] pendingFlags = null;
    // Record count used while the real count is not known.
    private static final int MAX_RECORD_COUNT = 1073741823;
    /**
     * Cached record count. It is set by refreshRecordCount, allocateRecordNo and zapRows, by
     * readRecords when a read finds no row, and by loadTable to MAX_RECORD_COUNT for CSV or
     * computed layouts.
     */
    private long recordPosition = 0L;
    /**
     * Store for column values of 20 bytes or more; it stays null when the spec has neither LOB nor
     * computed columns, and releaseFiles, packTable, dropTable and dropFileByName set it back to
     * null.
     */
    protected LobStore lobStore = null;

    protected final long asPosition(long l) throws SQLException {
        return l;
    }

    /**
     * Moves a position by an offset and clamps the result at 0. For example, position 3 moved by
     * -5 gives 0; no upper bound is applied here.
     */
    protected final long advancePosition(AbstractCursor dg, long l, long mapCurrentPos) throws SQLException {
        l += mapCurrentPos;
        if (l < 0) {
            l = 0;
        }
        return l;
    }

    protected ObjectPool getPool() {
        return sharedPool;
    }

    protected static ObjectPool getSharedPool() {
        return sharedPool;
    }

    /**
     * Offers the spec for reuse only when it is complete: a fixed-width layout (null format) or
     * one whose column types have been detected. Otherwise it returns null.
     */
    public Object getOpenSpec() {
        if (tableSpec != null && (tableSpec.format == null || tableSpec.typesDetected)) {
            return tableSpec;
        }
        return null;
    }

    protected static final void clearPool() {
        sharedPool.releaseAll();
    }

    /**
     * Fetches or creates the pooled table for the key that the provider builds from the file, mode
     * and template. The pool result is returned when it is a TextTable2 or a TextTable. Any other
     * result raises an error: the sentinel reports a wait that ran past the session timeout, and
     * anything else means no table structure is known for the file.
     */
    protected static final Object openTable(int mode, FileNode file, TextFormat templ, TextTableProvider rsp,
                                            int operation, Session rc)
            throws SQLException {
        String key = rsp.tableKey(file, mode, templ);

        Object table = sharedPool.getOrCreate(key, mode, new Object[]{file, templ, rsp}, operation, rc);
        if (table instanceof TextTable2) {
            return (TextTable2) table;
        }
        if (table instanceof TextTable) {
            return (TextTable) table;
        }
        // The sentinel means the pool stopped waiting; the message gives the session timeout in
        // milliseconds.
        if (table == DbConstants.SENTINEL_OBJECT) {
            throw SQLState.SQLException(new StringBuffer().append("Timeout Interrupted Exception: beyond ")
                    .append(rc.timeout).append(" msecs to open a table of ").append(file.getName()).append(".").toString(), 721152); //$NON-NLS-1$
        }
        throw SQLState.SQLException(new StringBuffer().append("The table structure of Text Table ").append(file)
                .append(" is unknown. Please use CREATE TABLE to define a table structure once.").toString(), 212992); //$NON-NLS-1$
    }

    /**
     * The index map is cleared even when closing fails, so the next ensureIndexes call builds a
     * fresh map and RowCache and reopens the index files.
     */
    public void closeTable() throws SQLException {
        try {
            super.closeTable();
            releaseFiles();
        } finally {
            setIndexMap((NameIndexMap) null);
        }
    }

    /**
     * Closes the data stream, the LOB store and the index set, in that order. state holds 4 while
     * this runs and 1 afterwards, even if a close throws. Each reference is nulled in a finally,
     * so a failed close is not attempted again.
     */
    private synchronized void releaseFiles() throws SQLException {
        try {
            state = 4;
            if (dataFile != null) {
                try {
                    dataFile.close();
                } finally {
                    dataFile = null;
                }
            }
            if (lobStore != null) {
                try {
                    FileNode lf = lobStore.getFile();
                    lobStore.close();
                    // When needsLobFile is false, the store is the temporary file that loadTable
                    // created, so it is deleted here. Errors from closing or deleting it are
                    // swallowed.
                    if (!needsLobFile()) {
                        lf.delete();
                    }
                } catch (Exception x) {
                } finally {
                    lobStore = null;
                }
            }
            releaseIndexes();
        } finally {
            state = 1;
        }
    }

    /**
     * Close failures of the index set are swallowed so that the base class still releases its own
     * index state.
     */
    protected void releaseIndexes() {
        if (indexSet != null) {
            try {
                indexSet.close();
            } catch (Exception x) {
            } finally {
                indexSet = null;
            }
        }
        super.releaseIndexes();
    }

    protected Column[] getAlterColumns() {
        return tableSpec.columns;
    }

    /**
     * True when the spec has a text format, which routes reads and writes through CsvTextTable.
     * Fixed-width layouts have a null format.
     */
    protected boolean hasIndexDef() {
        return tableSpec.format != null;
    }

    /**
     * Stores the new row under its record number in indexes, then writes each column listed in
     * pendingRows from its bound source into the row's bytes, unless that column's pendingFlags
     * entry is set. The lock on indexes is held for the whole step.
     */
    private void updateIndexes(long recordNo, BinaryValue r, String clip)
            throws SQLException {
        if (pendingRows == null) {
            return;
        }
        synchronized (indexes) {
            indexes.put(recordNo, r);
            FixedWidthColumn cd;
            for (int i = 0; i < pendingRows.length; i++) {
                int rn = pendingRows[i];
                if (pendingFlags[rn]) {
                    pendingFlags[rn] = false;
                } else {
                    cd = tableSpec.columns[rn];
                    FixedWidthColumn.writeFromSource(r.getBytes(), cd.offset, cd.getLength(), cd, 64, clip);
                }
            }
        }
    }

    /**
     * Decodes one column from a raw record. The column is first resolved through getTarget, so a
     * reference column reads its target's slot. LOB columns read their slot through readLobValue
     * and then convert by type. Other columns are decoded in place from their fixed offset and
     * length.
     */
    protected Object readColumnValue(Object r, Column cd, int off, String clip) throws SQLException {
        byte[] row = BinaryValue.toBytes(r);
        cd = cd.getTarget();
        checkOpen();
        FixedWidthColumn column = (FixedWidthColumn) cd;
        int offset = column.offset;
        if (column.isLob()) {
            final byte[] bs = readLobValue(row, offset);
            // The long binary, long text, BLOB and CLOB types return the stored bytes unchanged.
            // Codes 1132 to 1134 are parsed with ParserFactory, ARRAY by the column's type info,
            // and SQLXML as XML. Other LOB types go through bytesToValue.
            switch (column.getType()) {
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR:
                case Types.BLOB:
                case Types.CLOB:
                    return bs;
                case 1132:
                case 1133:
                case 1134:
                    return ParserFactory.parse(ValueConverter.toText(bs, clip), false, false);
                case Types.ARRAY:
                    return TypeChecker.parseArray(column.getTypeInfo(), bs, false, clip);
                case Types.SQLXML:
                    return XmlUtil.parse(ValueConverter.toText(bs, clip), (Session) null);
                default:
                    return ValueConverter.bytesToValue(bs);
            }
        } else {
            return FixedWidthColumn.decodeValue(row, offset, column.getLength(),
                    column, off, clip);
        }
    }

    /**
     * Decodes a LOB slot by its first byte. A 0 followed by a space is an empty value, and 0
     * otherwise is null. A byte from 1 to 19 gives that many inline bytes. A negative byte gives
     * an 8-byte offset and a 4-byte length in the data file. Any other value gives a 4-byte id in
     * lobStore. For example, the bytes 3,a,b,c decode to the three bytes a,b,c.
     */
    private byte[] readLobValue(byte[] row, int index) throws SQLException {
        byte[] bs;
        byte len = row[index];
        if (len == 0) {
            if (row[index + 1] == 32) {
                return Sentinels.EMPTY_BYTES;
            }
            bs = null;
        } else if (len < 20 && len > 0) {
            // Short values are stored inline.
            bs = ArrayUtils.subArray(row, index + 1, len);
        } else if (len < 0) {
            // This form is read back through the data stream cast to CsvTextTable, so it needs
            // dataFile to be that wrapper.
            long offset = ByteCodec.readLong(row, index + 1, 8);
            int rseg = ByteCodec.readInt(row, index + 9, 4);
            bs = ((CsvTextTable) dataFile).readBytes(offset, rseg);
        } else {
            bs = lobStore.read(ByteCodec.readInt(row, index + 1, 4));
        }
        return bs;
    }

    /**
     * The spec must be set here, before loadTable, which reads its columns, lengths and flags.
     */
    protected TextTable2(String tn, FileNode base, ColumnList spec,
                         int sl, int primaryKeyFlags, int threadNo, int tl)
            throws SQLException {
        super(tn, base, sl, primaryKeyFlags, threadNo, tl);
        tableSpec = spec;
    }

    /**
     * The LOB store and index set are upgraded only when the data file reports an upgrade, so all
     * three move to the same mode together. A failure is rethrown with the table name, chained to
     * the cause.
     */
    public synchronized void upgradeAccessMode(int threadNo) throws SQLException {
        try {
            checkOpen();
            if (dataFile.upgrade(threadNo)) { // The access modes have been upgraded.
                if (lobStore != null) {
                    lobStore.upgrade(threadNo);
                }
                if (indexSet != null) {
                    indexSet.upgrade(threadNo, null);
                }
            }
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append(
                    "Failed to upgrade the access mode of ").append(
                    getTableName()).append(" table from \"r\" to \"rw\"")
                    .toString(), x);
        }
    }

    private void setPosition(long pos) {
        recordPosition = pos;
    }

    protected int getRecordSize() {
        return tableSpec.recordLength;
    }

    /**
     * True only for a fixed-width table (no format) with LOB columns whose file is not a
     * CryptoInputFile. Those LOBs then persist in a .lob file beside the table. In the other cases
     * loadTable uses a temporary store, which releaseFiles deletes.
     */
    protected boolean needsLobFile() {
        return !(hasIndexDef() || !tableSpec.hasLobs ||
                getFile() instanceof CryptoInputFile);
    }

    /**
     * Opens the data and LOB files and builds the row templates. It must run before any read or
     * write, and packTable runs it again after swapping files. Failures are rethrown with the
     * table name.
     */
    protected void loadTable(int operation, Session rc) throws SQLException {
        try {
            // LOB and computed columns both need a store: either the persistent .lob file or a
            // temporary file opened in mode 3.
            if (tableSpec.hasLobs || tableSpec.hasComputed) {
                if (needsLobFile()) {
                    FileNode lf = getFile().withExtension("lob");
                    lobStore = new LobStore(lf, operation, getLockType(), rc);
                } else {
                    FileNode lf = FileOpener
                            .createTempFile("Tabulo", rc);
                    FileOpener.create(lf, LobStore
                            .header(0), getLockType(), rc);
                    lobStore = new LobStore(lf, 3, getLockType(), rc);
                }
            }
            charset = rc.charset;
            // A file of 1 MB (0x100000 bytes) or more is opened with 64 KB blocks; smaller files
            // use the default.
            if (this.baseFile.length() < 0x100000) {
                this.dataFile = FileOpener.open(this.baseFile, operation, getLockType(),
                        rc);
            } else {
                this.dataFile = FileOpener.open(this.baseFile, operation, getLockType(),
                        rc, 0x10000); // a large file is read in 64 KB blocks
            }
            // CSV and computed layouts cannot be counted from the file length. Their count is set
            // to the MAX_RECORD_COUNT placeholder until a read reaches the end. Plain fixed-width
            // files are counted from their length right away.
            if (hasIndexDef()) {
                this.dataFile = new CsvTextTable(this.dataFile, this.baseFile, this.tableSpec,
                        this.lobStore, operation,
                        this.getLockType(), rc, false);
                this.setPosition(MAX_RECORD_COUNT);
            } else {
                if (tableSpec.hasComputed) {
                    this.dataFile = new FixedWidthRowSet(this.dataFile, this.baseFile,
                            this.tableSpec, this.lobStore,
                            operation, getLockType(),
                            rc);
                    this.setPosition(MAX_RECORD_COUNT);
                } else {
                    this.refreshRecordCount(true, rc.timeout);
                }
            }
            // The template starts as zero bytes. Default bytes are copied in below, and with a
            // delete flag the last byte becomes a space for a live row.
            this.rowBuffer = new byte[this.tableSpec.recordLength];
            if (this.tableSpec.hasDeleteFlag) {
                this.rowBuffer[this.tableSpec.recordLength - 1] = 32;
            }
            if (this.indexes == null) {
                this.indexes = new TableRow(this);
            }
            this.getMetaData().setColumns(
                    this.tableSpec.columns, this.charset);
            this.tableSpec.columnCount = this.getMetaData().size();

            // Columns with pascalStyle set are skipped. A column whose value is absent or is its
            // own bytes has those bytes copied into the template. Any other value is an
            // expression, which is bound against this table and recorded in pendingRows for
            // updateIndexes.
            IntList pr = new IntList(this.tableSpec.columns.length);
            QualifiedName liveNodes = new QualifiedName(getTableName());
            for (int i = 0; i < this.tableSpec.columns.length; i++) {
                FixedWidthColumn cd = this.tableSpec.columns[i];
                if (cd.pascalStyle) {
                    continue;
                }
                if (cd.getValue() == null || cd.getValue() == cd.bytes) {
                    if (cd.bytes != null) {
                        System.arraycopy(cd.bytes, 0, this.rowBuffer,
                                (this.tableSpec.columns[i]).offset,
                                (this.tableSpec.columns[i]).getLength());
                    }
                } else {
                    pr.add(i);
                    QueryCompiler.bindValue(null, cd.getValue(), this, this.indexes, liveNodes, rc);
                }
            }
            if (pr.size() > 0) {
                this.pendingRows = pr.toArray();
            }
            // The flags are sized to the full column count so they can be indexed by column
            // number, as updateIndexes does.
            this.pendingFlags = new boolean[this.tableSpec.columns.length];
            // currentRow is built from rowBuffer, and with a delete flag its last byte is set to
            // '*', which gives the blank deleted row used by updateRow and rollbackRow.
            this.currentRow = this.wrapRecord(this.rowBuffer);
            if (this.tableSpec.hasDeleteFlag) {
                this.currentRow.getBytes()[this.getRecordSize() - 1] = (byte) 0x2A;
            }
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to load table ").append(getTableName()).append(
                    ": ").append(x.getMessage()).toString(), x);
        }
    }

    /**
     * Empties the table. It counts the rows, cuts the data file back to its header, resets the
     * count to 0, and clears the LOB store, the index set and the record cache. It returns the
     * count taken before truncation.
     */
    protected long zapRows(String table, String primaryKey)
            throws SQLException {
        checkOpen();
        try {
            long rows = refreshRecordCount(true, 0); // a CSV table holds a placeholder count until it is read to the end
            dataFile.truncate(tableSpec.headerLength);
            setPosition(0L);
            if (lobStore != null) {
                lobStore.clear();
            }
            if (indexSet != null) {
                indexSet.zap(table, null, this);
            }
            if (getRecordCache() != null) {
                getRecordCache().clear();
            }
            return rows;
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to zap table ").append(getTableName()).append(":")
                    .append(x.getMessage()).toString(), x);
        }
    }

    /**
     * Static entry point for ZAP. It returns 0 when the file check fails or the provider has no
     * cached spec for the key. Otherwise it opens the table in mode 1, builds its indexes and zaps
     * it. The table is released in the finally whenever it was opened.
     */
    protected static final long zapTable(boolean tryBefore,
                                         FileNode base, TextFormat tmpl, TextTableProvider rsp, int sl, Session rc,
                                         String clip) throws SQLException {
        if (!AbstractTable.checkFileExists(21, tryBefore, base)) {
            return 0;
        }
        int sl1 = 1;
        TextTable2 textTable = null;
        try {
            String key = rsp.tableKey(base, sl, tmpl);
            if (rsp.specCache.get(key) == null) {
                return 0;
            }
            textTable = (TextTable2) openTable(sl, base, tmpl, rsp, sl1, rc);
            textTable.open(sl1, rc);
            textTable.ensureIndexes(true, false, sl1, rc);
            return textTable.zapRows(base.getName(), clip);
        } finally {
            if (textTable != null) {
                textTable.release(sl1, -1);
            }
        }
    }

    /**
     * Rewrites the table without its empty rows into a temporary file, copying the header first,
     * then swaps the files in. It returns the number of rows removed, forced to at least 1 when
     * the files were replaced anyway. Failures are rethrown with the table name.
     */
    protected int packTable(String table, FetchBuffer rmap, int sl, Session rc) throws SQLException {
        checkOpen();
        try {
            int number = 0;
            LobStore ls = null;
            FileNode tlf = null;
            int[] lobColumns = null;
            // Kept rows have their LOB values rewritten into a new store, so values of removed
            // rows are not carried over. lobColumns is trimmed to the LOB column indices; for
            // example, LOBs in columns 1 and 4 of 6 give {1, 4}.
            if (lobStore != null) {
                tlf = lobStore.createTempFile(getLockType(), rc);
                ls = new LobStore(tlf, sl, getLockType(), rc);
                number = 0;
                lobColumns = new int[tableSpec.columns.length];
                for (int i = 0; i < tableSpec.columns.length; i++) {
                    if (tableSpec.columns[i].isLob()) {
                        lobColumns[number++] = i;
                    }
                }
                if (lobColumns.length != number) {
                    lobColumns = ByteArrays.copyInts(lobColumns, 0, number);
                }
            }

            long writeOffset = 0L;
            FileNode tf = baseFile.createTemp("TMPP", "bin");

            AbstractLobStream rs = FileOpener.open(tf, 0, getLockType(), rc);
            if (tableSpec.headerLength > 0) {
                byte[] headBs = new byte[tableSpec.headerLength];
                dataFile.read(0L, headBs, 0, tableSpec.headerLength);
                rs.writeBytesAt(writeOffset, headBs);
                writeOffset += headBs.length;
            }

            // The temporary stream is wrapped the same way as the data file, so row writes use the
            // same layout.
            if (hasIndexDef()) {
                rs = new CsvTextTable(rs, tf, this.tableSpec, ls, sl, getLockType(), rc, false);
            } else if (tableSpec.hasComputed) {
                rs = new FixedWidthRowSet(rs, tf, this.tableSpec, ls, sl, getLockType(), rc);
            }
            // number now counts the rows that isEmptyRecord reports as empty and that are
            // therefore skipped.
            number = 0;
            long freshResult = refreshRecordCount(true, rc.timeout);
            for (long i = 1; i <= freshResult; i++) {
                // At the last known record the count is taken again, so rows beyond the first
                // count are still visited.
                if (i + 1 > freshResult) {
                    freshResult = refreshRecordCount(true, rc.timeout);
                }
                readRecords(null, i, rmap, 1, rc);
                // A read that returns no row means the end of the data, even when the count said
                // otherwise.
                if (rmap.size() < 1) {
                    break;
                }
                if (isEmptyRecord(rmap)) {
                    ++number;
                } else {
                    if (lobColumns != null) {
                        for (int j = 0; j < lobColumns.length; j++) {
                            byte[] b = readLobValue(rmap.getBytes(0),
                                    tableSpec.columns[lobColumns[j]].offset);
                            writeFromSource(rmap.getBytes(0), 0, ls,
                                    tableSpec.columns[lobColumns[j]], b, rc.timeout);
                        }
                    }
                    rs.write(writeOffset, rmap.getBytes(0), 0, this.tableSpec.recordLength);
                    writeOffset += tableSpec.recordLength;
                }
            }
            rs.close();

            dataFile.close();
            dataFile = null;
            // A CSV table is always replaced, as is one whose old LOB file is larger than the new
            // one. A fixed-width table with no empty rows and no LOB shrink keeps its files, and
            // the temporary files are deleted.
            if (number == 0 && hasIndexDef()) {
                number = 1;
            }
            if (number == 0 && lobStore != null && lobStore.getFile().length() > tlf.length()) {
                number = 1;
            }
            if (number > 0) {
                baseFile.delete();
                tf.renameTo(baseFile);
            } else {
                tf.delete();
            }
            if (lobStore != null) {
                FileNode lobFile = lobStore.getFile();
                lobStore.close();
                lobStore = null;
                ls.close();
                if (number > 0) {
                    lobFile.delete();
                    tlf.renameTo(lobFile);
                } else {
                    tlf.delete();
                }
            }
            // The table is reloaded from whichever files are now in place. Indexes and cache are
            // rebuilt only when the files changed.
            loadTable(sl, rc);
            if (number > 0) {
                rebuildIndexes(table, null, sl, rc);
                if (getRecordCache() != null) {
                    getRecordCache().clear();
                }
            }
            return number;
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to pack table ").append(getTableName()).append(":")
                    .append(x.getMessage()).toString(), x);
        }
    }

    /**
     * Rebuilds each tag of the given index files by scanning every record from the header. Each
     * row that is not blank and passes the tag's filter adds one entry: the encoded key followed
     * by the record number in kl bytes. The sorted entries then replace the tag's contents, while
     * a tag with no entries is left as it was. Failures are rethrown with the table name, and the
     * file set is closed in the finally.
     */
    protected void reindexTable(FileNode[] idxFiles, Session rc) throws SQLException {
        checkOpen();
        releaseIndexes();
        IndexFileSet fileSet = null;
        try {
            fileSet = new IndexFileSet(this, null, idxFiles, 1,
                    getLockType(),
                    rc);
            long freshResult = refreshRecordCount(true, rc.timeout);
            BinaryValue r = newRecord();
            for (int i = 0; i < fileSet.indexes.length; i++) {
                for (int j = 0; j < fileSet.indexes[i].length; j++) {
                    DbfFile it = fileSet.indexes[i][j];
                    // Each tag rescans from the first record, so the data file is read once per
                    // tag.
                    dataFile.seek(tableSpec.headerLength);
                    int[] sortOrder = Sentinels.DEFAULT_SORT_ORDER;
                    short kl = it.getKeyLength();
                    int sh = it.keyLength + kl;
                    byte[] keyEntry = new byte[sh];
                    BinaryWriter rs = new BinaryWriter(
                            it.getKeyComparator(), sh, it.keyLength, null, null,
                            null, kl, sortOrder, null,
                            new CancelableOperation(""), rc,
                            rc.charset);
                    for (long recordNo = 1; recordNo <= freshResult; recordNo++) {
                        // A short read ends the scan and sets the count to the last full record.
                        if (dataFile.readBytes(r.getBytes(), 0,
                                getRecordSize()) < this.getRecordSize()) { // End of data reached.
                            this.setPosition(recordNo - 1);
                            break;
                        }
                        // Makes r the current row so that the filter and key expressions evaluate
                        // against it.
                        setCurrentRow(recordNo, r);
                        if (isBlankRow(r)) {
                            continue;
                        }
                        if (it.getFilter() == null || TypeChecker.isTrue(it.getFilter(), rc.flags, rc.charset)) {
                            byte[] bs = it.encodeKey(TypeChecker.evaluate(it.getKeyExpression(), rc.flags, rc.charset), rc.charset);
                            System.arraycopy(bs, 0, keyEntry, 0, bs.length);
                            // The record number goes right after the encoded key bytes. For
                            // example, with kl 4, record 7 takes four bytes after the key.
                            ByteCodec.writeLong(recordNo, keyEntry, bs.length,
                                    kl);
                            rs.add(keyEntry, rc.flags);
                        }
                    }
                    rs.sort(rc.flags);
                    // Only a non-empty result clears and reloads the tag.
                    if (rs.count() > 0) {
                        it.clear();
                        it.load(rs);
                    }
                    rs.close();
                }
            }
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to reindex table ").append(getTableName())
                    .append(":").append(x.getMessage()).toString(), x);
        } finally {
            if (fileSet != null) {
                fileSet.close();
            }
        }
    }

    /**
     * Takes the next record number as the freshly counted total plus one while holding a one-byte
     * lock, then stores it as the count, so concurrent inserters each get a different number. The
     * lock is released in the finally. The number returned has not been written yet.
     */
    private synchronized long allocateRecordNo(int sl) throws SQLException {
        // The count is taken under the byte just before the table range, as DbfTable.lockTable
        // does for its 1000000000-based lock types: the table range itself (record 0) spans every
        // record's byte, so a transaction holding a record lock could never insert.
        LobResource rl = getDataStream().lock(null, getLockStart(0L) - 1L, 1L, false, sl);
        try {
            long recno = refreshRecordCount(true, sl) + 1L;
            setPosition(recno);
            return recno;
        } finally {
            LobResource.release(rl);
        }
    }

    /**
     * Inserts a row and returns its record number. Values are set into a record wrapped from
     * rowBuffer and passed to writeField. The row then takes a new number under a record lock, or,
     * for isolation 2, 4 or 8 while pendingCount is zero, a number from the MemoryTable. Indexes,
     * file and cache are written for a positive number. When generated keys are requested, the
     * number is added to them.
     */
    protected long insertRow(CachedTable dc, long recordNo,
                             Column[] gds, Object[] values, ResultSetHolder const_expr_map, Session rc,
                             String clip) throws SQLException {
        checkOpen();
        int sl = rc.timeout;
        ConnectionContext transaction = dc.getTransaction();
        boolean needLock;
        // For levels 2, 4 and 8, a non-zero pendingCount falls through to the default, which needs
        // the lock.
        switch (dc.getIsolationLevel()) {
            case 2:
            case 4:
            case 8:
                if (transaction.pendingCount == 0) {
                    needLock = false;
                    break;
                }
            default:
                needLock = true;
                break;
        }
        BinaryValue newRow = wrapRecord(rowBuffer);
        setValues(newRow, gds, values, sl, clip);
        writeField(newRow, dc.getIsolationLevel(), rc);
        LobResource rl = null;
        long recno;
        if (needLock) {
            beginWrite(dc);
            recno = allocateRecordNo(sl);
            rl = acquireLock(transaction, recno, false, sl);
        } else {
            recno = ((MemoryTable) dc).nextRowId();
        }
        try {
            // Expression defaults are filled before the index check, so the keys see the final
            // values.
            updateIndexes(recno, newRow, clip);
            if (indexSet != null) {
                indexSet.check(dc, this, recno, null, newRow, sl, clip);
            }
            // Only a positive record number is written to the indexes, the data file and the
            // cache.
            if (recno > 0) {
                if (indexSet != null) {
                    try {
                        indexSet.insert(this, recno, newRow, sl, clip);
                    } catch (SQLException x) {
                        SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to insert new record into table ").append(
                                getTableName()).append(" because of duplicate key or corrupted index file:").append(x.getMessage())
                                .toString(), 143360);
                        wrapped.setNextException(x);
                        throw wrapped;
                    }
                }
                dataFile.writeBytes(recordOffset(recno), newRow.getBytes());
                if (getRecordCache() != null) {
                    getRecordCache().add(recno, newRow, clip);
                }
            }
            // Levels 2, 4 and 8 record the change in the MemoryTable and fall through to level 1's
            // log entry. The log entry takes over the lock, so rl is nulled to keep the finally
            // from releasing it. Other levels log nothing.
            if (transaction.pendingCount == 0) {
                switch (dc.getIsolationLevel()) {
                    case 2:
                    case 4:
                    case 8:
                        ((MemoryTable) dc).addChange(68,
                                new IndexedRow(recno, this.currentRow, newRow));
                    case 1:
                        transaction.add(new LogEntry(dc, rl, 68, recno,
                                null, newRow, rc.timeout, clip));
                        rl = null;
                        break;
                    default:
                        break;
                }
                if (needLock) {
                    endWrite(dc);
                }
            }
            // The first requested key sets up a single __rowid__ column of type -5 (BIGINT); each
            // insert then adds one row holding its record number.
            if (ResultSetHolder.isRequested(const_expr_map)) {
                if (const_expr_map.metaData == null) {
                    const_expr_map.source = new ColumnMeta(null, 0, "__rowid__", -5, 0, 11, 0, 0, null);
                    const_expr_map.metaData = new ObjectArrayList(1);
                }
                const_expr_map.metaData.add(new Object[]{ValueConverter.toRowId(recno)});
            }
            return recno;
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to insert a new record into  table ")
                    .append(getTableName()).append(":").append(x.getMessage()).toString(), x);
        } finally {
            releaseLock(recno, rl);
        }
    }

    /**
     * Maps a record number to its byte offset. For example, with a 100-byte header and 50-byte
     * records, record 3 starts at 100 + 50 × 2 = 200.
     */
    private long recordOffset(long recordNo) {
        return tableSpec.headerLength + (tableSpec.recordLength * (recordNo - 1));
    }

    /**
     * CSV and computed layouts ask their wrapper whether the row exists. A plain fixed-width file
     * treats a number as absent only when it lies beyond both the cached count and a fresh count
     * from the file length.
     */
    public boolean isRecordAbsent(long recordNo, Session rc) throws SQLException {
        if (dataFile instanceof CsvTextTable) {
            return !(((CsvTextTable) dataFile).hasRow(recordNo));
        }
        if (dataFile instanceof FixedWidthRowSet) {
            return !(((FixedWidthRowSet) dataFile).hasRow(recordNo));
        }
        return recordNo > refreshRecordCount(false, rc.timeout) && recordNo > refreshRecordCount(true, rc.timeout);
    }

    // The row id after the last row, where a step back starts: a CSV table's count is
    // MAX_RECORD_COUNT until it is counted, so it is counted here.
    protected long getIndexedRowId(int operation) throws SQLException {
        return refreshRecordCount(true, operation) + 1L;
    }

    /**
     * Fills rmap with up to size records, starting at startIndex. Under isolation 2, 4 or 8, each
     * requested record is first checked for a lock, unless the buffer ignores locks. A locked
     * record raises an error before any read.
     */
    protected void readRecords(AbstractCursor cd, long startIndex, FetchBuffer rmap, int size, Session rc) throws SQLException {
        checkOpen();
        ConnectionContext transaction = (cd == null ? null : cd.getTransaction());
        if (transaction != null) {
            switch (transaction.isolation) {
                case 2:
                case 4:
                case 8:
                    if (!rmap.ignoresLocks()) {
                        for (int p = 0; p < size; p++) {
                            if (isRowLocked(transaction, startIndex + p, rc.timeout)) {
                                throw
                                        SQLState.SQLException(new StringBuffer().append("Failed to read Record of ").append(
                                                startIndex + p).append(" in ").append(getTableName()).append(
                                                " since it has been locked by another process")
                                                .toString(), 721152);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        try {
            if (startIndex > 2047) {
                return;
            }
            // A CSV table with bulkRead, when called with a transaction, lets its stream fill the
            // buffer directly, decoding values by column.
            if (transaction != null && hasIndexDef() && tableSpec.format.bulkRead) {
                ((CsvTextTable) dataFile).fillRows(startIndex, size,
                        rmap, tableSpec.columns, rc.flags, rc.charset);
            } else if (this.tableSpec.format == null) {
                // Fixed-width layouts read one whole record per step and stop at the first short
                // read. Each full record gets its number, and startIndex advances.
                int sz;
                rmap.setSize(0);
                for (; rmap.size() < size; ) {
                    sz = dataFile.read(recordOffset(startIndex),
                            rmap.getBytes(rmap.size()), 0, this.tableSpec.recordLength);
                    if (sz < this.tableSpec.recordLength) {
                        // A last row without its two line-end bytes still counts.
                        if (sz + 2 == this.tableSpec.recordLength && this.tableSpec.headerLength == 0
                                && this.tableSpec.columns[this.tableSpec.columns.length - 1].getLength() == 2
                                && this.tableSpec.columns[this.tableSpec.columns.length - 1].getName().equals("_StuffedColumn")) {
                            rmap.advance();
                        }
                        break;
                    } else {
                        rmap.setRecordNo(rmap.size(), startIndex);
                        startIndex++;
                        rmap.advance();
                    }
                }
            } else {
                // Other layouts read the same way, but without the short last-row allowance.
                rmap.setSize(0);
                for (; rmap.size() < size
                        && dataFile.read(recordOffset(startIndex),
                        rmap.getBytes(rmap.size()), 0, this.tableSpec.recordLength) >= this.tableSpec.recordLength; ) {
                    rmap.setRecordNo(rmap.size(), startIndex);
                    startIndex++;
                    rmap.advance();
                }
            }
            // When no row was read, the count is set to the record just before startIndex, which
            // replaces the placeholder once a CSV read runs off the end.
            if (rmap.size() < 1) {
                setPosition(startIndex - 1);
            } else {
                // CSV parse warnings are moved onto the buffer and cleared from the stream, so
                // each warning is reported once.
                if (hasIndexDef()) {
                    SQLWarning w = ((CsvTextTable) dataFile)
                            .getWarnings();
                    if (w != null) {
                        rmap.addWarning(w);
                        ((CsvTextTable) dataFile)
                                .clearWarnings();
                    }
                }
            }
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to go Record ").append(startIndex).append(
                    " of table ").append(getTableName()).append(":").append(x.getMessage())
                    .toString(), x);
        }
    }

    /**
     * Applies a logged change to the files when the connection's isolation is 2, 4 or 8. Other
     * levels return at once, since their changes were written when made. Kind 68 is what insertRow
     * logs, 71 comes from updateRow, and 72 and -72 come from deleteRow for a delete and a recall.
     */
    public void commitRow(LogEntry p)
            throws SQLException {
        switch (p.connection.getIsolationLevel()) {
            case 2:
            case 4:
            case 8: {
                checkOpen();
                beginWrite(p.connection);
                long recno = p.getRowId();
                // A deferred insert gets its real record number and lock only now. recno keeps the
                // earlier number so that a failure can restore it.
                if (p.kind == 68) {
                    p.bytes = ValueConverter.boxLong(allocateRecordNo(p.timeout));
                    p.lock = acquireLock(p.connection.getTransaction(), p.getRowId(), false, p.timeout);
                }
                try {
                    if (indexSet != null) {
                        try {
                            // Deletes skip the index check; the other kinds check the old and new
                            // rows before the index is changed.
                            if (p.kind != 72) {
                                indexSet.check(p.connection, this, recno,
                                        p.getFirstObject(),
                                        p.getSecondObject(),
                                        p.timeout,
                                        p.text);
                            }
                            switch (p.kind) {
                                case -72:
                                case 68:
                                    indexSet.insert(this, p.getRowId(), p.getSecondObject(),
                                            p.timeout, p.text);
                                    break;
                                case 71:
                                    indexSet.update(this, p.getRowId(), p.getFirstObject(), p.getSecondObject(),
                                            p.timeout, p.text);
                                    break;
                                case 72:
                                    indexSet.delete(this, p.getRowId(), p.getSecondObject(),
                                            p.timeout, p.text);
                                    break;
                                default:
                                    break;
                            }
                        } catch (SQLException x) {
                            SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to commit Record ").append(
                                    p.getRowId()).append(" of table ").append(getTableName()).append(" because of index issues:")
                                    .append(x.getMessage()).toString(), 262144);
                            wrapped.setNextException(x);
                            throw wrapped;
                        }
                    }
                    long rowId = 0L;
                    switch (p.kind) {
                        case 71:
                            // In CSV layouts an update may move the row. The relocated number is
                            // read and reset inside the same synchronized block as the write. For
                            // other layouts, kind 71 falls through to the plain write.
                            if (hasIndexDef()) {
                                synchronized (this) {
                                    dataFile.write(recordOffset(p
                                            .getRowId()), p.getSecondBytes(), 0,
                                            tableSpec.recordLength);
                                    // The row was moved to a new record number.
                                    if (((CsvTextTable) dataFile).relocatedRecordNo > 0) {
                                        rowId = ((CsvTextTable) dataFile).relocatedRecordNo;
                                        ((CsvTextTable) dataFile).relocatedRecordNo = 0;
                                    }
                                }
                                break;
                            }
                        case -72:
                        case 68:
                        case 72:
                            dataFile.write(recordOffset(p
                                    .getRowId()), p.getSecondBytes(), 0,
                                    this.tableSpec.recordLength);
                            break;
                        default:
                            break;
                    }
                    endWrite(p.connection);
                    // The cache follows the file: inserts and recalls add the row, a moved update
                    // removes the old number and adds the new one, a plain update replaces it, and
                    // a delete removes it.
                    if (getRecordCache() != null) {
                        switch (p.kind) {
                            case -72:
                            case 68:
                                getRecordCache().add(p.getRowId(), p.getSecondObject(),
                                        p.text);
                                break;
                            case 71:
                                if (rowId > 0) {
                                    getRecordCache().remove(p
                                            .getRowId(), p.getFirstObject(), p.text);
                                    getRecordCache().add(
                                            rowId, p.getSecondObject(),
                                            p.text);
                                    break;
                                }
                                getRecordCache().replace(p
                                                .getRowId(), p.getFirstObject(),
                                        p.getSecondObject(), p.text);
                                break;
                            case 72:
                                getRecordCache().remove(p.getRowId(), p.getFirstObject(),
                                        p.text);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                } catch (SQLException x) {
                    // A failed insert gives back its lock and restores the earlier number before
                    // the error is rethrown.
                    if (p.kind == 68) {
                        releaseLock(p.getRowId(), p.lock);
                        p.lock = null;
                        p.bytes = ValueConverter.boxLong(recno);
                    }
                    SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to commit Record ").append(
                            p.getRowId()).append(" of table ").append(getTableName()).append(":").append(x.getMessage()).toString(),
                            262144);
                    wrapped.setNextException(x);
                    throw wrapped;
                }
            }
            default:
                return;
        }
    }

    /**
     * For levels 2, 4 and 8 with e false, the change is discarded from the MemoryTable and its
     * lock released. Otherwise the change is undone on disk: index operations run in reverse, old
     * bytes are written back, the cache is reversed, and the lock is released in the finally.
     */
    public void rollbackRow(LogEntry p,
                            boolean e) throws SQLException {
        switch (p.connection.getIsolationLevel()) {
            case 2:
            case 4:
            case 8:
                if (e) {
                    break;
                }
                ((MemoryTable) p.connection).discard(p);
                releaseLock(p.getRowId(),
                        p.lock);
                p.lock = null;
                return;
            default:
                break;
        }
        checkOpen();
        beginWrite(p.connection);
        try {
            if (indexSet != null) {
                try {
                    // The check runs with the old and new rows swapped, because the rollback turns
                    // the new row back into the old one. Inserts and recalls skip it.
                    if (p.kind != 68 && p.kind != -72) {
                        indexSet.check(p.connection, this,
                                p.getRowId(), p.getSecondObject(),
                                p.getFirstObject(), p.timeout,
                                p.text);
                    }
                    switch (p.kind) {
                        case -72:
                        case 68:
                            indexSet.delete(this, p.getRowId(), p.getSecondObject(),
                                    p.timeout, p.text);
                            break;
                        case 71:
                            indexSet.update(this, p
                                    .getRowId(), p.getSecondObject(), p.getFirstObject(),
                                    p.timeout, p.text);
                            break;
                        case 72:
                            indexSet.insert(this, p.getRowId(),
                                    p.getFirstObject(), p.timeout, p.text);
                            break;
                        default:
                            break;
                    }
                } catch (SQLException x) {
                    SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to rollback Record ").append(
                            p.getRowId()).append(" of table ").append(getTableName()).append(" because of index issues:").append(x
                                    .getMessage())
                                    .toString(), 262144);
                    wrapped.setNextException(x);
                    throw wrapped;
                }
            }
            switch (p.kind) {
                case -72:
                case 68:
                    // An insert is undone by the blank record marked deleted ('*' when the table
                    // has a delete flag), the one updateRow logs for a moved row's old place.
                    dataFile.write(
                            recordOffset(p.getRowId()),
                            currentRow.getBytes(), 0, tableSpec.recordLength);
                    break;
                case 71:
                case 72:
                    dataFile.write(
                            recordOffset(p.getRowId()),
                            p.getFirstBytes(), 0, tableSpec.recordLength);
                    break;
                default:
                    break;
            }
            endWrite(p.connection);
            if (getRecordCache() != null) {
                switch (p.kind) {
                    case -72:
                    case 68:
                        getRecordCache().remove(p.getRowId(), p.getSecondObject(),
                                p.text);
                        break;
                    case 71:
                        getRecordCache().replace(p.getRowId(), p.getSecondObject(),
                                p.getFirstObject(), p.text);
                        break;
                    case 72:
                        getRecordCache().add(p.getRowId(), p.getFirstObject(),
                                p.text);
                        break;
                    default:
                        break;
                }
            }
        } catch (SQLException x) {
            SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to rollback Record ").append(
                    p.getRowId()).append(" of table ").append(getTableName()).append(":").append(x.getMessage()).toString(),
                    262144);
            wrapped.setNextException(x);
            throw wrapped;
        } finally {
            releaseLock(p.getRowId(), p.lock);
            p.lock = null;
        }
    }

    /**
     * Updates one record and returns its number, which differs from recordNo when a CSV write
     * moved the row. With f_wh, deleteRow is first called on the record with compress false, and
     * the method returns at once when defaultValues is empty. compress is true for an immediate
     * locked write, and false (levels 2, 4, 8 with pendingCount zero) when the change goes to the
     * MemoryTable.
     */
    protected long updateRow(CachedTable dc, long recordNo,
                             Object cols, Object[] defaultValues, Object[] val, int[] ids,
                             boolean f_wh, Session rc, String clip)
            throws SQLException {
        if (f_wh) {
            deleteRow(dc, recordNo, false, rc,
                    clip);
            if (defaultValues.length == 0) {
                return recordNo;
            }
        }
        checkOpen();
        ConnectionContext transaction = dc.getTransaction();
        boolean compress;
        switch (dc.getIsolationLevel()) {
            case 2:
            case 4:
            case 8:
                if (transaction.pendingCount == 0) {
                    compress = false;
                    break;
                }
            default:
                compress = true;
                break;
        }
        BinaryValue or = newRecord();
        BinaryValue nr = newRecord();
        if (compress) {
            beginWrite(dc);
        }
        LobResource readLock = null;
        // An absent or non-positive record number is an error only for an immediate write; in the
        // deferred case the update goes on without a lock.
        if (recordNo >= 1L && !isRecordAbsent(recordNo, rc)) {
            readLock = acquireLock(transaction, recordNo, false, rc.timeout);
        } else if (compress) {
            throw SQLState.SQLException(new StringBuffer().append(
                    "Failed to update data because of an invalid record number: ").append(
                    recordNo).append("!").toString(), 393216);
        }
        try {
            // or holds the current row, read from the file or supplied by the MemoryTable. nr
            // starts as a copy of it and receives the new values.
            syncRecord(dc, recordNo, or, compress);
            nr.copyFrom(or);
            Column[] cds;
            if (cols instanceof ColumnDescriptor[]) {
                cds = (Column[]) cols;
                // ids lists the positions whose entries in val are expressions; these are
                // evaluated into defaultValues before use.
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        defaultValues[ids[i]] = TypeChecker
                                .evaluate(val[ids[i]], rc.flags, clip);
                    }
                }
            } else {
                // Each group assigns one column, or several columns from an Object[] of the same
                // length. For example, groups [a] and [b, c] with values 1 and {2, 3} flatten to
                // columns a, b, c with values 1, 2, 3. A ResultHolder is converted to as many
                // values as its group has columns.
                ColumnDescriptor[][] acds = (ColumnDescriptor[][]) cols;
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        if (val[ids[i]] instanceof ResultHolder) {
                            ResultHolder resultHolder = (ResultHolder) val[ids[i]];
                            defaultValues[ids[i]] = resultHolder.convertValues(acds[ids[i]].length, rc.flags,
                                    clip);
                        } else {
                            defaultValues[ids[i]] = TypeChecker
                                    .evaluate(val[ids[i]], rc.flags, clip);
                        }
                    }
                }
                ObjectArrayList cl = new ObjectArrayList(acds.length * acds[0].length);
                ObjectArrayList vl = new ObjectArrayList(acds.length * acds[0].length);
                for (int i = 0; i < acds.length; i++) {
                    if (acds[i].length == 1) { // A single column
                        cl.add(acds[i][0]);
                        vl.add(defaultValues[i]);
                    } else {
                        if (!(defaultValues[i] instanceof Object[])) {
                            throw SQLState.SQLException(new StringBuffer().append(
                                    "Update batch column list need ").append(acds[i].length)
                                    .append(" values").toString(), 139299);
                        }
                        Object[] values = (Object[]) defaultValues[i];
                        if (values.length != acds[i].length) {
                            throw SQLState.SQLException(new StringBuffer().append(
                                    "The value count of update batch column list should be ").append(
                                    acds[i].length).append(", not ").append(
                                    values.length)
                                    .toString(), 139299);
                        }
                        for (int j = 0; j < acds[i].length; j++) {
                            cl.add(acds[i][j]);
                            vl.add(values[j]);
                        }
                    }
                }
                cds = new Column[cl
                        .size()];
                cl.toArray(cds);
                defaultValues = vl.toArray();
            }
            // Skip the columns whose value does not change.
            for (int i = 0; i < cds.length; i++) {
                if (ValueConverter.valuesEqual(this.readColumnValue(or, cds[i], rc.flags, clip), defaultValues[i],
                        false, clip)) {
                    cds = ArrayUtils.removeAt(
                            cds, i);
                    defaultValues = ArrayUtils.removeAt(defaultValues, i);
                    // Stepping back makes the loop examine the element that moved into slot i
                    // after the removal.
                    i--;
                }
            }
            // When nothing changes, the method returns without writing, locking anything further
            // or logging.
            if (cds.length == 0) {
                return recordNo;
            }
            setValues(nr, cds, defaultValues, rc.timeout, clip);
            writeField(nr, dc.getIsolationLevel(), rc);
            // writeField may adjust the record, so a new record equal to the old one is also left
            // unwritten.
            if (or.equals(nr)) {
                return recordNo;
            }
            if (indexSet != null) {
                indexSet.check(dc, this, recordNo, or, nr, rc.timeout, clip);
            }
            long rowId = 0L;
            // An immediate write updates only the indexes that touch the changed columns, then
            // writes the record, and refreshes the cache only for the selected columns unless the
            // row moved.
            if (compress) {
                if (indexSet != null) {
                    indexSet.updateSelected(this, indexSet.selectIndexes(this, cds, true), recordNo, or, nr,
                            rc.timeout, clip);
                }
                if (hasIndexDef()) {
                    synchronized (this) {
                        dataFile.writeBytes(recordOffset(recordNo), nr.getBytes());
                        if (((CsvTextTable) dataFile).relocatedRecordNo > 0) {
                            rowId = ((CsvTextTable) dataFile).relocatedRecordNo;
                            ((CsvTextTable) dataFile).relocatedRecordNo = 0;
                        }
                    }
                } else {
                    dataFile.writeBytes(recordOffset(recordNo), nr.getBytes());
                }
                if (getRecordCache() != null) {
                    if (rowId > 0) {
                        getRecordCache().remove(recordNo, or,
                                clip);
                        getRecordCache().add(rowId, nr,
                                clip);
                    } else {
                        getRecordCache().replaceSelected(getRecordCache().select(this, cds,
                                false), recordNo, or,
                                nr, clip);
                    }
                }
            }
            // Levels 2, 4 and 8 give the MemoryTable either one update or, for a moved row, a
            // delete of the old number plus an insert at the new one, then go on to the log like
            // level 1. Levels other than 1, 2, 4 and 8 leave the labelled block without logging.
            if (transaction.pendingCount == 0) {
                logChange:
                {
                    switch (dc.getIsolationLevel()) {
                        case 1:
                            break;
                        case 2:
                        case 4:
                        case 8:
                            if (rowId > 0) {
                                ((MemoryTable) dc).addChange(72,
                                        new IndexedRow(recordNo, or, currentRow));
                                ((MemoryTable) dc).addChange(68,
                                        new IndexedRow(rowId, currentRow, nr));
                                break;
                            }
                            ((MemoryTable) dc).addChange(71,
                                    new IndexedRow(recordNo, or, nr));
                            break;
                        default:
                            break logChange;
                    }
                    // A moved row logs a delete of the old number, with a clone of the blank
                    // deleted row as its new bytes, and an insert at the new number under a lock
                    // of its own.
                    if (rowId > 0) {
                        transaction.add(new LogEntry(dc, readLock,
                                72, recordNo, or,
                                (BinaryValue) currentRow.clone(),
                                rc.timeout, clip));
                        transaction.add(new LogEntry(dc, acquireLock(transaction, rowId, false, rc.timeout),
                                68, rowId, null, nr,
                                rc.timeout, clip));
                    } else {
                        transaction.add(new LogEntry(dc,
                                readLock,
                                71, recordNo, or, nr,
                                rc.timeout, clip));
                    }
                    // The read lock now belongs to the log entry; nulling it keeps the finally
                    // from releasing it.
                    readLock = null;
                }
                if (compress) {
                    endWrite(dc);
                }
            }
            // a row moved to the end has a new record number
            return rowId > 0 ? rowId : recordNo;
        } finally {
            releaseLock(recordNo, readLock);
        }
    }

    /**
     * Deletes (compress true) or recalls (compress false) a record and returns true when it
     * changed. When the record is already in the requested state, it returns compress: deleting a
     * deleted row gives true, recalling a live row gives false.
     */
    protected boolean deleteRow(CachedTable dc, long recordNo,
                                boolean compress, Session rc, String clip)
            throws SQLException {
        checkOpen();
        ConnectionContext transaction = dc.getTransaction();
        BinaryValue oldRecord = newRecord();
        boolean needsReshape;
        // Levels 2, 4 and 8 with pendingCount zero defer the write; every other case writes at
        // once inside beginWrite.
        switch (dc.getIsolationLevel()) {
            case 2:
            case 4:
            case 8:
                if (transaction.pendingCount == 0) {
                    needsReshape = false;
                    break;
                }
            default:
                needsReshape = true;
                beginWrite(dc);
                break;
        }
        LobResource xlock = null;
        if (recordNo >= 1L && !isRecordAbsent(recordNo, rc)) {
            xlock = acquireLock(transaction, recordNo, false,
                    rc.timeout);
        } else if (needsReshape) {
            throw SQLState.SQLException(new StringBuffer().append(
                    "Failed to ").append((compress ? "delete"
                    : "recall")).append(
                    " because of an invalid record number: ").append(recordNo).append(
                    "!").toString(), 393216);
        }
        try {
            syncRecord(dc, recordNo, oldRecord, needsReshape);
            // With a delete flag, blankness means the last byte is '*', so this compares the
            // request with the current state.
            if (compress == isBlankBytes(oldRecord.getBytes(), 0)) {
                return compress;
            }
            BinaryValue nr = newRecord();
            nr.copyFrom(oldRecord);
            // With a delete flag only the last byte changes, to '*' on delete and to a space on
            // recall; a computed layout takes the template rowBuffer as its bytes first. Without a
            // flag, the bytes are replaced by the template rowBuffer.
            if (tableSpec.hasDeleteFlag) {
                if (tableSpec.hasComputed) {
                    nr.setBytes(rowBuffer);
                }
                nr.getBytes()[getRecordSize() - 1] = (byte) (compress ? 0x2A
                        : 0x20);
            } else {
                nr.setBytes(rowBuffer);
            }
            // On the immediate path, the old record's index entries are removed before the new
            // bytes are written and the cached row is dropped.
            if (needsReshape) {
                if (indexSet != null) {
                    try {
                        indexSet.delete(this, recordNo, oldRecord,
                                rc.timeout, clip);
                    } catch (SQLException x) {
                        SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to ").append(
                                (compress ? "delete" : "recall")).append(
                                " Record ").append(recordNo).append(" of table ").append(
                                getTableName()).append(" because of index issues:").append(x.getMessage())
                                .toString(), 143360);
                        wrapped.setNextException(x);
                        throw wrapped;
                    }
                }
                dataFile.writeBytes(recordOffset(recordNo), nr.getBytes());
                if (getRecordCache() != null) {
                    getRecordCache().remove(recordNo, oldRecord, clip);
                }
            }
            // As in insertRow, levels 2, 4 and 8 record the change and fall through to the level 1
            // log entry, which takes over the lock.
            if (transaction.pendingCount == 0) {
                switch (dc.getIsolationLevel()) {
                    case 2:
                    case 4:
                    case 8:
                        ((MemoryTable) dc).addChange(
                                compress ? 72 : -72,
                                new IndexedRow(recordNo, oldRecord, nr));
                    case 1:
                        transaction.add(new LogEntry(dc, xlock, compress
                                ? 72
                                : -72, recordNo, oldRecord, nr, rc.timeout, clip));
                        xlock = null;
                        break;
                    default:
                        break;
                }
                if (needsReshape) {
                    endWrite(dc);
                }
            }
            return true;
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to ").append(
                    (compress ? "delete" : "recall")).append(" Record ").append(
                    recordNo).append(" of table ").append(getTableName()).append(":").append(x
                    .getMessage())
                    .toString(), x);
        } finally {
            releaseLock(recordNo, xlock);
        }
    }

    /**
     * Writes a LOB slot at offset plus the column's offset. Null becomes 0,0 and empty becomes 0
     * and a space. A value under 20 bytes is stored as its length byte plus the bytes. Anything
     * longer goes to lobStore, and the slot holds 20 and the 4-byte id. For example, 3 bytes give
     * 3,b0,b1,b2, while 25 bytes give 20 and the id.
     */
    private static void writeFromSource(byte[] target, int offset, LobStore lobStore,
                                        FixedWidthColumn column, byte[] value, int len) throws SQLException {
        int dsOff = offset + column.offset;
        if (value == null || value.length == 0) {
            target[dsOff] = (byte) 0;
            target[dsOff + 1] = (byte) (value == null ? 0
                    : 32);
            return;
        }
        if (value.length < 20) {
            target[dsOff] = (byte) value.length;
            System.arraycopy(value, 0, target, dsOff + 1, value.length);
        } else {
            int id = lobStore.write(column.getType(), value, 0,
                    value.length, false, len);
            target[dsOff] = (byte) 20;
            System.arraycopy(ByteCodec.intToBytesLE(id), 0, target, dsOff + 1, 4);
        }
    }

    /**
     * LOB columns are converted by toColumnBytes and stored in the slot form above; rc is passed
     * on to lobStore.write.
     */
    protected void writeColumn(BinaryValue record,
                               ColumnDescriptor column, Object nv, int rc, String clip) throws SQLException {
        writeFromSource(record.getBytes(), 0, lobStore, (FixedWidthColumn) column,
                toColumnBytes(nv, (FixedWidthColumn) column, clip), rc);
    }

    /**
     * Fixed-width columns are written straight into their bytes at the column's offset and length.
     */
    protected void writeRawColumn(BinaryValue record,
                                  ColumnDescriptor column, Object nv, String clip) throws SQLException {
        FixedWidthColumn.writeValue(record.getBytes(), ((FixedWidthColumn) column).offset, ((FixedWidthColumn) column).getLength(),
                (FixedWidthColumn) column, nv, clip);
    }

    /**
     * Converts a value to stored bytes by its java.sql.Types code: -4 LONGVARBINARY, -1
     * LONGVARCHAR, 2000 JAVA_OBJECT, 2003 ARRAY, 2004 BLOB, 2005 CLOB, 2009 SQLXML, plus the codes
     * 1132 to 1134 that readColumnValue parses with ParserFactory. Null is accepted only for these
     * types and yields null. A byte[] is used as it is for any type, and any other code is
     * rejected.
     */
    private static final byte[] toColumnBytes(Object nv,
                                              FixedWidthColumn column, String clip) throws SQLException {
        byte[] newValue = null;
        if (nv == null) {
            switch (column.getType()) {
                case -4:
                case -1:
                case 1132:
                case 1133:
                case 1134:
                case 2000:
                case 2003:
                case 2004:
                case 2005:
                case 2009:
                    break;
                default:
                    throw SQLState.SQLException(new StringBuffer().append(
                            "column ").append(column.getName()).append(" can't accept ")
                            .append(nv).append(" as value because it has an unkown type '").append(
                            column.getType()).append("'.").toString(), 139264);
            }
        } else if (nv instanceof byte[]) {
            newValue = (byte[]) nv;
        } else {
            switch (column.getType()) {
                case -4:
                case -1:
                case 2004:
                case 2005:
                    try {
                        newValue = ValueConverter.toBytes(nv, clip);
                    } catch (SQLException x) {
                        throw SQLState.SQLException(new StringBuffer().append(
                                "column ").append(column.getName()).append(
                                " can't accept ").append(nv.getClass().getName()).append(": ")
                                .append(nv).append(" as value.").toString(), 139264);
                    }
                    break;
                case 1132:
                case 1133:
                case 1134:
                    // Values are parsed unless already an AbstractNode, and the parsed form's
                    // toString is stored, so each stored value is the text the parser gives back.
                    if (!(nv instanceof AbstractNode)) {
                        nv = ParserFactory.parse(ValueConverter.toText(nv,
                                clip), false, false);
                    }
                    newValue = ValueConverter.toBytes(nv.toString(), clip);
                    break;
                case 2000:
                    // A Serializable object is serialized; anything else is tried through toBytes,
                    // and a value that gives no bytes is rejected with the column name and the
                    // value's class.
                    if (nv instanceof Serializable) {
                        newValue = ValueConverter.serialize(
                                (Serializable) nv, 1024);
                    } else {
                        try {
                            newValue = ValueConverter.toBytes(nv, clip);
                        } catch (SQLException x) {
                            // Reported below as an unacceptable value.
                        }
                    }
                    if (newValue == null) {
                        throw SQLState.SQLException(new StringBuffer().append(
                                "column ").append(column.getName()).append(
                                " can't accept ").append(nv.getClass().getName()).append(": ")
                                .append(nv).append(" as value.").toString(), 139264);
                    }
                    break;
                case 2003:
                    // The value is parsed as an array of the column's type info, and its text form
                    // is stored.
                    newValue = ValueConverter.toBytes(ValueConverter.toText(
                            TypeChecker.parseArray(column.getTypeInfo(), ValueConverter.toBytes(nv, clip), false, clip),
                            clip), clip);
                    break;
                case 2009: {
                    Object sb;
                    // A Writable writes itself into a character buffer; anything else is parsed as
                    // XML from its text. Either way, the text form is stored.
                    if (nv instanceof Writable) {
                        CharArrayBuffer buffer = new CharArrayBuffer();
                        try {
                            ((Writable) nv).writeTo(null,
                                    buffer, clip);
                            sb = buffer;
                        } catch (SQLException x) {
                            throw new Error(x.getMessage());
                        }
                    } else {
                        sb = XmlUtil.parse(
                                ValueConverter.toText(
                                        nv, clip), (Session) null);
                    }
                    newValue = ValueConverter.toBytes(sb.toString(), clip);
                    break;
                }
                default:
                    throw SQLState.SQLException(new StringBuffer().append(
                            "column ").append(column.getName()).append(" can't accept ").append(
                            nv).append(" as value because it has an unkown type '").append(
                            column.getType()).append("'.").toString(), 139264);
            }
        }
        return newValue;
    }

    /** A text table's index files (.tnx) are compound index files in CDX's form. */
    protected int getIndexType(FileNode indexFile, Session session) {
        return 101;
    }

    /**
     * Loads the tags of the given streams as compound CDX indexes, using the table's charset.
     */
    protected DbfFile[] openIndexes(int type, AbstractLobStream[] streams, int flag, Session session) throws SQLException {
        return CdxIndex.load(streams, flag, null, session, getCharset());
    }

    /** Rebuilds index files from the records (after PACK): those given, else all the table's (.tns list, .tnx). */
    protected void rebuildIndexes(String table, ObjectArrayList indexFiles, int sl, Session rc) throws SQLException {
        if (indexFiles == null) {
            indexFiles = new ObjectArrayList();
            dropIndexFiles(indexFiles, getFile(), getLockType(), rc, false);
        }
        if (indexFiles.size() > 0) {
            FileNode[] files = new FileNode[indexFiles.size()];
            indexFiles.toArray(files);
            reindexTable(files, rc);
        }
    }

    /**
     * Returns the index set after making sure the map and index files are in place. It can be
     * null, for example for CSV or read-only tables or when no index file exists.
     */
    protected IndexFileSet openIndexes(int operation, Session rc)
            throws SQLException {
        ensureIndexes(true, false, operation, rc);
        return this.indexSet;
    }

    /**
     * Does nothing unless buildRowId is true. On first use it creates the index map and a RowCache
     * of the session's size. While the map is empty, it registers the RECNO() and __rowid__
     * pseudo-indexes and opens the index files of a writable fixed-width file that is not a
     * CryptoInputFile.
     */
    protected void ensureIndexes(boolean buildRowId, boolean createOnly, int operation, Session rc)
            throws SQLException {
        if (!buildRowId) {
            return;
        }
        if (getIndexMap() == null) {
            setIndexMap(new NameIndexMap());
            this.resultCache = new RowCache(rc.cacheSize);
        }
        if (!buildRowId || getIndexMap().size() != 0) {
            return;
        }
        checkOpen();
        synchronized (getIndexMap()) {
            getIndexMap().clear();
            getIndexMap().put("RECNO()", -2);
            getIndexMap().put("__rowid__", -1);
            if (!this.getFile().isReadOnly()
                    && !hasIndexDef() && !(this.getFile() instanceof CryptoInputFile)) {
                this.indexSet = buildIndexes(this, getIndexMap(), operation, getLockType(),
                        rc);
            }
        }
    }

    /**
     * Creates a compound index in the given stream, then writes a .tns catalog beside the table
     * that lists base.
     */
    protected void createIndexFile(int operation, String clip, FileNode base,
                                   AbstractLobStream it, boolean tryBefore, StatementInfo[] indexKeys, int sl, int sl1,
                                   Session rc) throws SQLException {
        CdxIndex.createCompound(0, it, tryBefore, indexKeys, rc,
                rc.charset);
        ObjectArrayList indexes = new ObjectArrayList(10);
        indexes.add(base);
        IndexCatalog.writeList(indexes, getFile().withExtension("tns"),
                this.getLockType(), null);
    }

    /**
     * Collects .tns or .tnx files only for a fixed-width table that is not a CryptoInputFile. It
     * returns null when none are found, which leaves indexSet null.
     */
    private static final IndexFileSet buildIndexes(TextTable2 tt, NameIndexMap cp, int mode,
                                               int operation, Session rc) throws SQLException {
        ObjectArrayList indexFiles = new ObjectArrayList();
        if (!tt.hasIndexDef()
                && !(tt.getFile() instanceof CryptoInputFile)) {
            dropIndexFiles(indexFiles, tt.getFile(), operation,
                    rc, false);
        }
        if (indexFiles.size() == 0) {
            return null;
        }
        FileNode[] idxFiles = new FileNode[indexFiles.size()];
        indexFiles.toArray(idxFiles);
        return new IndexFileSet(tt, cp, idxFiles, mode,
                operation, rc);
    }

    /**
     * Record layout, shared with the pool and the specCache: column offsets and lengths,
     * recordLength, headerLength, format and flags.
     */
    protected ColumnList tableSpec = null;

    /**
     * A table without an index set reports an empty list.
     */
    protected ObjectArrayList listIndexes(int cairo_index_schema_id, boolean extended,
                                          String domain) throws SQLException {
        if (indexSet == null) {
            return new ObjectArrayList(0);
        }
        return indexSet.list(cairo_index_schema_id, extended);
    }

    /**
     * With refresh, recounts the records from the file length and caches the result; without it,
     * returns the cached count, which may still be the MAX_RECORD_COUNT placeholder.
     */
    public long refreshRecordCount(boolean refresh, int operation) throws SQLException {
        if (refresh) {
            int r = (int) ((dataFile.length() - tableSpec.headerLength) / tableSpec.recordLength);
            // A last row without its two line-end bytes still counts.
            if (tableSpec.format == null
                    && tableSpec.headerLength == 0
                    && tableSpec.columns[tableSpec.columns.length - 1].getLength() == 2
                    && tableSpec.columns[tableSpec.columns.length - 1].getName().equals("_StuffedColumn")
                    && dataFile.length() % tableSpec.recordLength != 0L
                    && (dataFile.length() + 2) % tableSpec.recordLength == 0L) {
                ++r;
            }
            // A file shorter than its header gives a negative quotient, which is clamped to 0.
            if (r < 0) {
                r = 0;
            }
            setPosition(r);
        }
        return recordPosition;
    }

    /**
     * Tells whether the buffer's current row counts as removed. With a delete flag, it checks for
     * '*' in the last byte. Otherwise the row is empty only when every column is blank in the
     * bytes and has no value set in the buffer, with _StuffedColumn skipped for fixed-width
     * layouts.
     */
    protected final boolean isEmptyRecord(FetchBuffer rmap) throws SQLException {
        byte[] roww = rmap.getBytes(rmap.current());
        int offset = 0;
        if (tableSpec.hasDeleteFlag) {
            return roww[offset + tableSpec.recordLength - 1] == (byte) 0x2A;
        }
        if (hasIndexDef()) {
            for (int i = 0; i < tableSpec.columns.length; i++) {
                FixedWidthColumn cd = tableSpec.columns[i];
                if (rmap.isSet(rmap.current(), i) && rmap.getValue(rmap.current(), i) != null
                        || !FixedWidthColumn.isBlank(roww, offset + cd.offset, cd.getLength(), cd)) {
                    return false;
                }
            }
            return true;
        }
        for (int i = 0; i < tableSpec.columns.length; i++) {
            FixedWidthColumn cd = tableSpec.columns[i];
            if ("_StuffedColumn".equalsIgnoreCase(cd.getName())) {
                continue;
            }
            if (rmap.isSet(rmap.current(), i) && rmap.getValue(rmap.current(), i) != null
                    || !FixedWidthColumn.isBlank(roww, offset + cd.offset, cd.getLength(), cd)) {
                return false;
            }
        }
        return true;
    }

    protected boolean isBlankRow(Object nRecord) throws SQLException {
        // A row is blank when the base class says so or when its raw bytes pass isBlankBytes.
        return super.isBlankRow(nRecord) || isBlankBytes(BinaryValue.toBytes(nRecord), 0);
    }

    /**
     * Applies the same test as isEmptyRecord to raw bytes at an offset; a null array counts as
     * blank.
     */
    protected boolean isBlankBytes(byte[] nRecord, int byteArrayRowOffset)
            throws SQLException {
        if (nRecord == null) {
            return true;
        }
        if (tableSpec.hasDeleteFlag) {
            return nRecord[byteArrayRowOffset + tableSpec.recordLength - 1] == (byte) 0x2A;
        }
        if (hasIndexDef()) {
            for (int i = 0; i < tableSpec.columns.length; i++) {
                FixedWidthColumn record = tableSpec.columns[i];
                if (FixedWidthColumn.isBlank(nRecord, byteArrayRowOffset
                        + record.offset, record.getLength(), record)) {
                    continue;
                }
                return false;
            }
            return true;
        }
        for (int i = 0; i < tableSpec.columns.length; i++) {
            FixedWidthColumn record = tableSpec.columns[i];
            if ("_StuffedColumn".equalsIgnoreCase(record.getName())) {
                continue;
            }
            if (FixedWidthColumn.isBlank(nRecord, byteArrayRowOffset
                    + record.offset, record.getLength(), record)) {
                continue;
            }
            return false;
        }
        return true;
    }

    public int getColumnCount() {
        return tableSpec.columnCount;
    }

    protected Column findColumn(AbstractCursor cp, ColumnSource et)
            throws SQLException {
        Column c = super.findColumn(cp, et);
        // Retry with a trimmed name when a single name has surrounding spaces.
        if (c == null && et.getPartCount() == 1
                && et.getName().length() > 0
                && (et.getName().charAt(0) == ' ' || et.getName().charAt(et.getName().length() - 1) == ' ')) {
            c = super.findColumn(cp, new ColumnSource(et.getName().trim()));
        }
        return c;
    }

    /**
     * The open data stream, null before loadTable and after packTable, dropTable, dropFileByName
     * or releaseFiles null it. getDataStream throws instead of returning it while null.
     */
    private AbstractLobStream dataFile = null;

    /**
     * Builds a TextScanRow over the CSV stream, or over null for other layouts. A CSV stream's own
     * encoding replaces the charset that was passed in.
     */
    protected ColumnRef createCursor(NamedTarget px,
                                  QualifiedName map, int mod,
                                  ColumnDescriptor cd, String clip, Session rc)
            throws SQLException {
        checkOpen();
        if (dataFile instanceof CsvTextTable) {
            String encoding = ((CsvTextTable) dataFile)
                    .encoding;
            if (encoding != null) {
                clip = encoding;
            }
        }
        TextScanRow cs = new TextScanRow(
                (dataFile instanceof CsvTextTable) ? (CsvTextTable) dataFile
                        : null, px, map,
                mod, ColumnRef.resolveColumnName(cd.getName(), rc),
                cd, clip);
        cs.setPrecisionMode(1);
        return cs;
    }

    /**
     * Locks a record's byte range: record n locks one byte at 1000000000 + n, while record 0 locks
     * 1000000000 bytes from 1000000001, covering every record's byte.
     */
    protected LobResource lockRecord(Object s, long recordNo,
                                    boolean checkDeleted, int sl) throws SQLException {
        return getDataStream().lock(s, getLockStart(recordNo),
                getLockEnd(recordNo), checkDeleted, sl);
    }

    /**
     * Only lock types 4096 and 8192 are supported; any other type throws.
     */
    private long getLockStart(long recordNo) throws SQLException {
        switch (getLockType()) {
            case 4096:
            case 8192:
                return recordNo == 0 ? 1000000001L
                        : 1000000000L + recordNo;
            default:
                throw SQLState.SQLException(new StringBuffer().append(
                        "An unknown lock type:").append(getLockType()).toString(),
                        393216);
        }
    }

    private long getLockEnd(long recordNo) throws SQLException {
        switch (getLockType()) {
            case 4096:
            case 8192:
                return recordNo == 0 ? 1000000000L : 1L;
            default:
                throw SQLState.SQLException(new StringBuffer().append(
                        "An unknown lock type:").append(getLockType()).toString(),
                        393216);
        }
    }

    protected AbstractLobStream getDataStream() throws SQLException {
        if (isClosed() || dataFile == null) {
            throw
                    SQLState.SQLException(new StringBuffer().append(
                            "Failed to access table ").append(getTableName()).append(
                            " for it has been closed.").toString(), 393216);
        }
        return dataFile;
    }

    /**
     * The base class lock is consulted first, then the record's byte range in the data file.
     */
    protected boolean isLocked(Object s) throws SQLException {
        checkOpen();
        if (super.isLocked(s)) {
            return true;
        }
        long recordNo = RowIdentity.recordNoOf(s);
        return dataFile.isLocked(getLockStart(recordNo),
                getLockEnd(recordNo), true);
    }

    /**
     * Returns 0 without an index map. A name the map does not hold gives 2 when indexOf returns -1
     * or -2; otherwise it gives the lookupIndexStatus result when clip is set, and 0 when it is
     * not.
     */
    protected int getIndexStatus(int indexKeys, String string_refs, Object[] clip)
            throws SQLException {
        checkOpen();
        if (getIndexMap() == null) {
            return 0;
        }
        int tmp = getIndexMap().indexOf(string_refs);
        if (tmp < 0) {
            if (tmp == -2 || tmp == -1) {
                return 2;
            }
            if (clip != null) {
                return lookupIndexStatus(indexKeys, string_refs, clip, 0);
            }
            return 0;
        }
        Object ip = getIndexMap().get(tmp);
        if (ip instanceof DbfFile) { // an index tag: kept for lookups, not for the 1091 rewrite (as DbfTable's)
            return indexKeys == 1091 ? 0 : 1;
        }
        // Any other map entry reports its own BaseIndex flags.
        return ((BaseIndex) ip).getFlags();
    }

    /**
     * With compress, reads the record from the file and caches it only after a full read.
     * Otherwise it reads the file for a positive number and then lets the MemoryTable fill nRecord
     * with its view of the row.
     */
    private void syncRecord(CachedTable dc, long recordNo, BinaryValue nRecord,
                            boolean compress) throws SQLException {
        int rSize = getRecordSize();
        if (compress) {
            if (dataFile.read(recordOffset(recordNo),
                    nRecord.getBytes(), 0, rSize) == rSize) {
                cacheRecord(recordNo, nRecord);
            }
        } else {
            if (recordNo > 0) {
                dataFile.read(
                        recordOffset(recordNo),
                        nRecord.getBytes(), 0, rSize);
            }
            MemoryTable mp = (MemoryTable) dc;
            mp.readRow(recordNo, nRecord);
        }
    }

    /**
     * Static DROP INDEX for a fixed-width table (null template) that is not a CryptoInputFile. The
     * table's indexes are released, the chosen .tnx files are removed from the .tns catalog or
     * collected, and then deleted. It returns how many files were deleted, and 0 when the pooled
     * object is not a TextTable2.
     */
    protected static final int dropIndexFile(FileNode base, TextFormat tmpl, TextTableProvider rsp,
                                             boolean tryBefore, String string_refs, ObjectArrayList indexFiles,
                                             int sl, Session rc, String clip) throws SQLException {
        int sl1 = 1;
        TextTable2 tt = null;
        try {
            Object o = openTable(sl, base, tmpl, rsp, sl1, rc);
            if (o instanceof TextTable2) {
                tt = (TextTable2) o;
            } else {
                return 0;
            }
            tt.open(sl1, rc);
            tt.releaseIndexes();
            ObjectArrayList idxFiles = new ObjectArrayList(5);
            if (tmpl == null
                    && !(tt.getFile() instanceof CryptoInputFile)) {
                String indexName = string_refs;
                if (indexName == null) {
                    // With no name and no list, every index file and the .tns itself are
                    // collected; with a list, its first entry is used with .tnx added.
                    if (indexFiles == null) {
                        dropIndexFiles(idxFiles, base, sl, rc,
                                true);
                    } else {
                        indexName = new StringBuffer().append((String) indexFiles.get(0)).append(".").append(
                                "tnx").toString();
                    }
                } else {
                    // A name without a three-letter extension gets .tnx added: "idx1" becomes
                    // "idx1.tnx", while "idx1.tnx" is kept because its fourth-from-last character
                    // is a dot.
                    if (indexName.length() < 5
                            || indexName.charAt(indexName.length() - 4) != '.') {
                        indexName = new StringBuffer().append(indexName).append(".").append(
                                "tnx").toString();
                    }
                }
                if (indexName != null) {
                    FileNode tnx = base.sibling(indexName);
                    if (!tnx.exists()) {
                        if (tryBefore) {
                            // Nothing to do if it doesn't exist.
                            return 0;
                        }
                        throw
                                SQLState.SQLException(new StringBuffer().append(
                                        "Failed to drop index from ").append(tnx).append(
                                        " because it doesn't exist.").toString(), 393216);
                    }
                    // A list may name only one file, and never together with an explicit index
                    // name.
                    if (indexFiles != null && (string_refs != null || indexFiles.size() != 1)) {
                        throw
                                SQLState.SQLException("Now Text can't remove one index name from an index file",
                                        393216);
                    }
                    idxFiles.add(tnx);
                    IndexCatalog.remove(base.withExtension("tns"),
                            tnx, sl, rc.charset);
                }
            }
            for (int i = 0; i < idxFiles.size(); i++) {
                ((FileNode) idxFiles.get(i)).delete();
            }
            return idxFiles.size();
        } catch (SQLException x) {
            throw
                    SQLState.setNextException(new StringBuffer().append(
                            "Failed to drop index file for ").append
                            (x.getMessage())
                            .toString(), x);
        } finally {
            if (tt != null) {
                tt.release(sl1, -1);
            }
        }
    }

    /**
     * Drops the table's files and returns how many were deleted: the base class's count, plus the
     * index files, plus the LOB file when its memo type is not zero, plus the data file.
     */
    protected int dropTable(BaseConnection tmpl, Session rc)
            throws SQLException {
        int ret = super.dropTable(tmpl, rc);
        if (indexSet == null) {
            // Opens the index set when it is missing, so that its files are known and can be
            // deleted.
            ensureIndexes(true, false, 1, rc); // Need the index files.
        }
        if (indexSet != null) {
            indexSet.close();
            ret += indexSet.deleteFiles();
        }
        if (lobStore != null) {
            FileNode f = lobStore.getFile();
            lobStore.close();
            lobStore = null;
            if (f.getMemoType() != 0) {
                f.delete();
                ret++;
            }
        }
        dataFile.close();
        dataFile = null;
        baseFile.delete();
        ret++;
        return ret;
    }

    /**
     * Creates the table file through ensureTable, replacing any cached definition and using this
     * table's format.
     */
    protected int createTable(int mode, boolean deleteOnly, FileNode f, ObjectArrayList columns,
                              ObjectArrayList indexKeys, boolean append, int sl, Session rc,
                              BaseConnection tmpl) throws SQLException {
        TextTableProvider rsp = (TextTableProvider) tmpl;
        return ensureTable(mode, true, true, f,
                tableSpec.format, rsp.createTableItem, rsp, columns,
                getLockType(), rc);
    }

    protected AbstractTable openTableOf(int mode, FileNode f, int sl, Session rc,
                                BaseConnection tmpl) throws SQLException {
        TextTable2 tt = (TextTable2) openTable(mode, f, tableSpec.format,
                (TextTableProvider) tmpl, sl, rc);
        return tt;
    }

    /**
     * Appends every source row to table dt. Source columns and value columns are read and mapped
     * to their targets, and byte values are converted when the target type differs. Each row is
     * written at a newly allocated record number after its expression defaults are filled.
     */
    protected void copyRows(AbstractTable dt,
                            ObjectArrayList sourceColumns, ColumnDescriptor[] targetColumns,
                            ObjectArrayList valueColumns, ColumnDescriptor[] valueTargets,
                            int sl, ConnectionContext transaction, Session rc)
            throws SQLException {
        TextTable2 tt = (TextTable2) dt;
        FetchBuffer srcs = new SimpleFetchBuffer(1, getColumnCount(), getRecordSize());
        long count = refreshRecordCount(false, rc.timeout);
        BinaryValue nr = tt.wrapRecord(tt.rowBuffer);
        Column[] cds = new Column[sourceColumns.size() + valueColumns.size()];
        System.arraycopy(targetColumns, 0, cds, 0, sourceColumns.size());
        System.arraycopy(valueTargets, 0, cds, sourceColumns.size(), valueColumns.size());
        Object[] data = new Object[cds.length];
        for (long i = 1; i <= count; i++) {
            // At the last known record the source is counted again, so a count that has grown
            // since the loop began is followed.
            if (i + 1 > count) {
                count = refreshRecordCount(true, rc.timeout);
            }
            readRecords(null, i, srcs, 1, rc);
            if (srcs.size() > 0) {
                for (int j = 0; j < sourceColumns.size(); j++) {
                    FixedWidthColumn c = (FixedWidthColumn) sourceColumns.get(j);
                    FixedWidthColumn fc = (FixedWidthColumn) targetColumns[j];
                    data[j] = readColumnValue(srcs.getRow(0), c, rc.flags, charset);
                    if (data[j] instanceof byte[] && fc.getType() != c.getType()) {
                        data[j] = TypeConverter.convert(fc.getType(),
                                data[j], 1, rc.charset);
                    }
                }
                for (int j = 0; j < valueColumns.size(); j++) {
                    FixedWidthColumn c = (FixedWidthColumn) valueColumns.get(j);
                    FixedWidthColumn fc = (FixedWidthColumn) valueTargets[j];
                    data[j + sourceColumns.size()] = readColumnValue(srcs.getRow(0), c, rc.flags, charset);
                    if (data[j + sourceColumns.size()] instanceof byte[] && fc.getType() != c.getType()) {
                        data[j + sourceColumns.size()] = TypeConverter.convert(fc
                                .getType(), data[j + sourceColumns.size()], 1,
                                rc.charset);
                    }
                }
                tt.setValues(nr, cds, data,
                        rc.timeout, rc.charset);
                writeField(
                        nr,
                        0,
                        rc);
                long recordNo = tt.allocateRecordNo(rc.timeout);
                tt.updateIndexes(
                        recordNo, nr, rc.charset);
                tt.dataFile
                        .writeBytes(tt.recordOffset(recordNo), nr.getBytes());
            }
        }
    }

    /**
     * Renames the LOB and data files to fn, each keeping its own extension, after the base class's
     * rename. It returns the number of files renamed.
     */
    protected int dropFileByName(String fn) throws SQLException {
        int ret = super.dropFileByName(fn);
        if (lobStore != null) {
            FileNode f = lobStore.getFile();
            lobStore.close();
            lobStore = null;
            f.renameTo(baseFile.sibling(fn, f
                    .getExtension()));
            ret++;
        }
        dataFile.close();
        dataFile = null;
        FileNode f = baseFile.sibling(fn, baseFile.getExtension());
        baseFile.renameTo(f);
        ret++;
        return ret;
    }

    /**
     * Defines a table and creates its file when needed, returning how many files were made. The
     * spec is cached in the specCache in the finally, even when creation fails.
     */
    protected static final int ensureTable(int mode, boolean deleteIfExists,
                                           boolean createExclusive, FileNode base, TextFormat tmpl, boolean createTableItem,
                                           TextTableProvider rsp, ObjectArrayList columns, int sl, Session rc)
            throws SQLException {
        ColumnList spec = createTableSpec(rsp.getExportFormat(), tmpl, createTableItem, columns, rc);
        // Only the definition is kept where no file can be made: a read-only url (http(s),
        // LobHandle.isReadOnly) without the file. A _memory_ folder takes the table's file as a
        // folder on disk does, as 001 StorageFilePath.resolve and 003 RemoteFile.resolveFile give
        // a _memory_ path its file.
        if (base instanceof LobHandle && base.isReadOnly() && !base.exists()) {
            return rsp.specCache.register(deleteIfExists,
                    base.getPath(), spec);
        }
        String string_ref = rsp.tableKey(base, sl, tmpl);
        ColumnList s = (ColumnList) rsp.specCache
                .get(string_ref);
        // A cached spec ends the call when deleteIfExists is set or the definition is the same.
        if (s != null && (deleteIfExists || spec.equals(s))) {
            return 0;
        }
        // A pooled table with an equal spec has that spec cached; the call then returns 0 if the
        // file exists.
        if (getSharedPool().contains(string_ref)) {
            Object x = getSharedPool().get(string_ref);
            if (deleteIfExists && base.exists()) {
                return 0;
            }
            if (x instanceof TextTable2) {
                x = ((TextTable2) x).tableSpec;
            } else if (x instanceof TextTable) {
                x = ((TextTable) x).tableState;
            }
            if (x instanceof ColumnList && spec.equals(x)) {
                rsp.specCache.put(deleteIfExists,
                        string_ref, spec);
                if (base.exists()) {
                    return 0;
                }
            }
        }
        boolean creating = true;
        try {
            int timeout = rc.timeout;
            // The key lock waits at least 120000 ms (two minutes), whatever the session timeout.
            if (timeout < 120000) {
                timeout = 120000;
            }
            if (!getSharedPool().lockKey(string_ref, timeout)) {
                throw
                        SQLState.SQLException(new StringBuffer().append(
                                "Failed to define a table view ").append(base).append(
                                " because its relative table is open.").toString(), 245760);
            }
            int tableSize = 0;
            // An existing plain file is kept unless createExclusive is set. A removable LobHandle
            // is recreated when createExclusive is set or its length is unknown (negative); a
            // non-removable one is kept. A directory with the name is an error.
            if (base.exists()) {
                if (base.isFile()) {
                    if (!createExclusive) {
                        creating = false;
                    }
                } else if (base instanceof LobHandle) {
                    if (((LobHandle) base).isRemovable()) {
                        creating = createExclusive || base.length() < 0L;
                    } else {
                        creating = false;
                    }
                } else {
                    throw
                            SQLState.SQLException(new StringBuffer().append(
                                    "Failed to create table ").append(base)
                                    .append(
                                            " because there is a directory with the same name.").toString(),
                                    245760);
                }
            }
            if (creating) {
                FileOpener.create(base, null, sl, rc);
                AbstractLobStream sf = FileOpener.open(base, 0, sl, rc);
                // For CSV, the template's header text is written first, then, with
                // createTableItem, a title line of column names joined by the first separator.
                if (tmpl != null) {
                    int filePosition = 0;
                    if (tmpl.headerLength > 0) {
                        byte[] tableBs = ValueConverter.toBytes(
                                tmpl.header, rc.charset);
                        sf.writeBytes(0L, tableBs);
                        filePosition += tableBs.length;
                    }
                    if (createTableItem) {
                        // Writes the column names as the title line.
                        StringBuffer sb = new StringBuffer();
                        if (spec.columns != null) {
                            for (int i = 0; i < spec.columns.length; i++) {
                                sb.append(spec.columns[i].getName());
                                if (i != spec.columns.length - 1 && tmpl.options.separators != null && tmpl.options.separators[0] != null) {
                                    sb.append(tmpl.options.separators[0]);
                                }
                            }
                        }
                        sb.append(ValueConverter.toText(tmpl.options.lineSeparator, rc.charset));
                        sf.writeBytes(filePosition, ValueConverter.toBytes(sb
                                .toString(), rc.charset));
                    }
                }
                sf.close();
                tableSize = 1;
                // A .lob file is created only for a fixed-width table with LOB columns that is not
                // a CryptoInputFile, and it adds one to the file count.
                if (spec.hasLobs && tmpl == null
                        && !(base instanceof CryptoInputFile)) {
                    FileOpener
                            .create(base.withExtension("lob"), LobStore
                                    .header(0), sl, rc);
                    ++tableSize;
                }
            }
            return tableSize;
        } finally {
            // The key is released together with the spec only when the spec is complete, as
            // getOpenSpec requires.
            if (spec != null
                    && (spec.format == null || spec.typesDetected)) {
                getSharedPool()
                        .release(string_ref, spec);
            } else {
                getSharedPool().release(string_ref);
            }
            try {
                // An existing file is checked against the definition. A CSV file is scanned by
                // CsvTextTable, with its warnings passed to the provider. A fixed-width file whose
                // _StuffedColumn expects CR LF is checked for its real line end.
                if (!creating
                        && ((tmpl != null && createTableItem && spec.columns != null)
                        || (tmpl == null
                        && spec.headerLength == 0
                        && spec.columns[spec.columns.length - 1]
                        .getName().equals("_StuffedColumn")
                        && spec.columns[spec.columns.length - 1]
                        .getLength() == 2
                        && spec.columns[spec.columns.length - 1].bytes != null
                        && spec.columns[spec.columns.length - 1].bytes[0] == 0x0D
                        && spec.columns[spec.columns.length - 1].bytes[1] == 0x0A))) {
                    AbstractLobStream sf = null;
                    try {
                        sf = FileOpener.open(base, 3, sl, rc);
                        if (tmpl != null) {
                            sf = new CsvTextTable(sf, base, spec, null,
                                    3, sl, rc, true);
                            SQLWarning w = ((CsvTextTable) sf).getWarnings();
                            if (w != null) {
                                rsp.addWarning(w);
                                ((CsvTextTable) sf).clearWarnings();
                            }
                        } else if (sf.length() - 1 > spec.recordLength) {
                            // Checks whether the rows really end with CR LF.
                            byte[] data = new byte[2];
                            // Reads the last two bytes of the first record. If the last one is not
                            // '\n', the stuffed column is cut to one byte holding the first byte
                            // read, and recordLength drops by one; for example, 52-byte records
                            // become 51.
                            sf.readFully(spec.headerLength
                                    + spec.recordLength - 2, data, 0, 2);
                            if (data[1] != '\n'
                                    && (data[0] != '\r' || data[0] != '\n')) {
                                spec.columns[spec.columns.length - 1].setSize(1);
                                spec.columns[spec.columns.length - 1].bytes = new byte[]{data[0]};
                                spec.recordLength--;
                            }
                        }
                    } finally {
                        if (sf != null) {
                            sf.close();
                        }
                    }
                }
            } finally {
                rsp.specCache.put(deleteIfExists,
                        string_ref, spec);
            }
        }
    }

    /**
     * Creates the table file by copying the stream into it when the file is absent or a removable
     * LobHandle, and returns 1 then, 0 otherwise. With deleteIfExists, a key already known to the
     * specCache or the pool returns 0 at once.
     */
    protected static final int importTable(boolean deleteIfExists, FileNode base, TextFormat tmpl,
                                           TextTableProvider rsp, InputStream sf, int sl, Session rc)
            throws SQLException {
        String string_ref = rsp.tableKey(base, sl, tmpl);
        if (deleteIfExists
                && (rsp.specCache.get(string_ref) != null || getSharedPool().contains(string_ref))) {
            return 0;
        } else {
            try {
                int timeout = rc.timeout;
                if (timeout < 120000) {
                    timeout = 120000;
                }
                if (!getSharedPool().lockKey(string_ref, timeout)) {
                    throw
                            SQLState.SQLException(new StringBuffer().append(
                                    "Failed to define a table view ").append(base).append(
                                    " because its relative table is open.").toString(), 245760);
                }
                int tableSize = 0;
                boolean creating = true;
                if (base.exists()) {
                    if (base.isFile()) {
                        creating = false;
                    } else if (base instanceof LobHandle) {
                        if (!((LobHandle) base).isRemovable()) {
                            creating = false;
                        }
                    } else {
                        throw
                                SQLState.SQLException(new StringBuffer().append(
                                        "Failed to create table ").append(base)
                                        .append(
                                                " because there is a directory with the same name.").toString(),
                                        245760);
                    }
                }
                if (creating) {
                    FileOpener.create(base, null, sl, rc);
                    AbstractLobStream ws = FileOpener.open(base, 0, sl, rc);
                    try {
                        ws.writeStream(0L, sf);
                    } finally {
                        ws.close();
                    }
                    tableSize = 1;
                }
                return tableSize;
            } finally {
                getSharedPool().release(string_ref);
            }
        }
    }

    /**
     * Static PACK entry point: returns 0 when the file check fails; otherwise it opens the table
     * in mode 1, builds its indexes and packs it. The table is released in the finally whenever it
     * was opened.
     */
    protected static final int packTableFile(boolean tryBefore, FileNode base,
                                             TextFormat tmpl, TextTableProvider rsp, int sl, Session rc, String clip)
            throws SQLException {
        if (!AbstractTable.checkFileExists(19,
                tryBefore, base)) {
            return 0;
        }
        int sl1 = 1;
        TextTable2 tt = null;
        try {
            rsp.tableKey(base, sl, tmpl);
            tt = (TextTable2) openTable(sl, base, tmpl, rsp, sl1, rc);
            tt.open(sl1, rc);
            tt.ensureIndexes(true, false, sl1, rc);
            FetchBuffer rmap = new SimpleFetchBuffer(1, tt.getColumnCount(),
                    tt.getRecordSize());
            return tt.packTable(base.getName(), rmap, sl1, rc);
        } finally {
            if (tt != null) {
                tt.release(sl1, -1);
            }
        }
    }

    /**
     * Collects the index files of a table: those listed in its .tns file,
     * or else its .tnx file.
     *
     * @param precluding if true, the .tns file itself is collected too.
     */
    protected static final void dropIndexFiles(ObjectArrayList indexFiles,
                                               FileNode lfile, int sl, Session rc, boolean precluding)
            throws SQLException {
        FileNode idxFile = lfile.withExtension("tns");
        int len = 0;
        if (idxFile.isFile()) {
            len = IndexCatalog.readList(
                    indexFiles, idxFile, sl, rc.charset);
            if (precluding) {
                indexFiles.add(idxFile);
            }
        }
        if (len == 0) {
            idxFile = lfile.withExtension("tnx");
            if (idxFile.isFile()) {
                if (!indexFiles.contains(idxFile)) {
                    indexFiles.add(idxFile);
                }
            }
        }
    }

    /**
     * Reads the spec of a binary data file. It returns null unless the file starts with
     * HEADER_BYTES. The header's format byte, header length and column list length are read from
     * offset 128; the serialized column list starts at 137. The stream is closed in all cases.
     */
    protected static ColumnList readTableSpec(ExportFormat conn,
                                              FileNode f, int indexBuild, int sl, Session rc)
            throws SQLException {
        AbstractLobStream ws = FileOpener
                .open(f, indexBuild, sl, rc);
        try {
            byte[] BYTES = new byte[HEADER_BYTES.length];
            ws.readFully(0L, BYTES, 0, BYTES.length);
            if (ArrayUtils.compare(HEADER_BYTES, 0,
                    BYTES) != 0) {
                return null;
            }
            ws.readFully(128L, BYTES, 0, BYTES.length);
            byte f_format = BYTES[0];
            int BYTES_start = ByteCodec.readInt(BYTES, 1, 4);
            int BYTES_length = ByteCodec.readInt(BYTES, 5, 4);
            // Rejects an unknown format byte, a header length below 137 or below the list length,
            // and a file shorter than its header.
            if (f_format != FORMAT_STANDARD && f_format != FORMAT_NULLABLE || BYTES_start < 124 + 13
                    || BYTES_start < BYTES_length || ws.length() < BYTES_start) {
                throw
                        SQLState.SQLException("Tabulo doesn't know that kind binary data file.", 786689);
            }
            if (BYTES.length < BYTES_length) {
                BYTES = new byte[BYTES_length];
            }
            ws.read(124 + 13, BYTES, 0, BYTES_length);
            ColumnList spec = createTableSpec(conn, null, false, readColumnList(BYTES, 0, BYTES_length), rc);
            spec.headerLength = BYTES_start;
            // FORMAT_NULLABLE adds a trailing delete byte, so recordLength grows by one.
            if (f_format == FORMAT_NULLABLE) {
                spec.hasDeleteFlag = true;
                spec.recordLength++;
            }
            return spec;
        } finally {
            ws.close();
        }
    }

    /**
     * Reads a column count, then that many serialized columns. Class resolution is limited to
     * COLUMN_CLASSES, so any other class in the stream raises InvalidClassException, which is
     * reported as invalid data.
     */
    private static ObjectArrayList readColumnList(byte[] headerBs, int start, int byteArrayRowOffset)
            throws SQLException {
        ObjectArrayList list = new ObjectArrayList();
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(headerBs, start, byteArrayRowOffset);
            ObjectInputStream columns = new ObjectInputStream(bs) {
                // only the classes of a column list: the column, its table name, size hints and a plain default
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!COLUMN_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not in a column list");
                    }
                    return super.resolveClass(desc);
                }
            };
            int count = columns.readInt();
            for (int i = 0; i < count; i++) {
                list.add((ResultSetColumn) columns.readObject());
            }
            return list;
        } catch (IOException x) {
            throw
                    SQLState.SQLException("Invalid data", x, 139264);
        } catch (ClassNotFoundException x) {
            throw
                    SQLState.SQLException("Invalid data", x, 139264);
        }
    }

    /**
     * Class names that readColumnList accepts: the column types, QualifiedName, int and byte
     * arrays, and the boxed numbers, Boolean, Character, BigDecimal and BigInteger.
     */
    private static final java.util.List<String> COLUMN_CLASSES = java.util.Arrays.asList("com.dorlafen.sql.ResultSetColumn",
            "com.dorlafen.sql.DataType", "com.dorlafen.sql.ColumnMeta", "com.dorlafen.connection.QualifiedName", "[I", "[B",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Double",
            "java.lang.Float", "java.lang.Boolean", "java.lang.Character", "java.math.BigDecimal", "java.math.BigInteger");

    /**
     * Writes the count and then each column, the same order in which readColumnList reads them
     * back.
     */
    private static byte[] writeColumnList(ObjectArrayList list)
            throws SQLException {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream(2048);
            ObjectOutputStream columns = new ObjectOutputStream(bs);
            columns.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                columns.writeObject(list.get(i));
            }
            return bs.toByteArray();
        } catch (IOException x) {
            throw
                    SQLState.SQLException("Invalid data", x, 139264);
        }
    }

    private static final byte[] HEADER_BYTES = "Tabulo's Binary Data File\r\nPlease don't modify manually any byte, otherwise it's possible to lose data!\r\n".getBytes(); //$NON-NLS-1$
    private static final byte FORMAT_STANDARD = 15;
    protected static final byte FORMAT_NULLABLE = 16;

    /**
     * Lays out a binary header: HEADER_BYTES from offset 0, FORMAT_NULLABLE at 128, the total
     * header length at 129 to 132, the list length at 133 to 136, and the list from 137. For
     * example, a 500-byte list gives a 637-byte header.
     */
    private static final byte[] buildHeader(ObjectArrayList lst, Session rc) throws SQLException {
        byte[] listBs = writeColumnList(lst);
        byte[] buffer = new byte[137 + listBs.length];
        ArrayUtils.copyInto(HEADER_BYTES, buffer, 0);
        buffer[128] = FORMAT_NULLABLE;
        ByteCodec.writeInt(buffer.length, buffer, 129, 4);
        ByteCodec.writeInt(listBs.length, buffer, 133, 4);
        ArrayUtils.copyInto(listBs, buffer, 137, listBs.length);
        return buffer;
    }

    /**
     * Builds a spec by placing columns one after another. For example, lengths 10 and 4 get
     * offsets 0 and 10 and a recordLength of 14. A CSV format or a computed column adds a trailing
     * delete byte, making 15. A CSV format with no columns instead leaves columns null and sets
     * hasLobs.
     */
    protected static ColumnList createTableSpec(ExportFormat conn,
                                                TextFormat f, boolean createNew, ObjectArrayList lst, Session rc)
            throws SQLException {
        ColumnList spec = new ColumnList(conn, f, createNew);
        spec.columnCount = lst.size();
        spec.columns = new FixedWidthColumn[spec.columnCount];
        for (int i = 0; i < lst.size(); i++) {
            ColumnDescriptor c = (ColumnDescriptor) lst.get(i);
            spec.columns[i] = new FixedWidthColumn(c, spec, rc.charset);
            spec.columns[i].setIndex(i);
            spec.columns[i].offset = spec.recordLength;
            spec.recordLength += spec.columns[i].getLength();
            spec.hasComputed |= spec.columns[i].pascalStyle;
            if (!spec.columns[i].pascalStyle) {
                spec.hasLobs |= spec.columns[i].isLob();
            }
        }
        spec.typesDetected = true;
        if (f != null && spec.columns.length == 0) {
            spec.columns = null;
            spec.hasLobs = true;
        } else if (f != null || spec.hasComputed) {
            spec.hasDeleteFlag = true;
            spec.recordLength++;
        }
        return spec;
    }

    protected boolean hasFormatDefinition() throws SQLException {
        return hasIndexDef();
    }

    protected boolean isSkipRecordCheck(Session rc) {
        return rc.ignoreIndexLocks;
    }
}
