package com.dorlafen.sql.text;

import com.dorlafen.xml.XmlParser;
import com.dorlafen.io.CryptoInputFile;
import com.dorlafen.io.FileFactory;
import com.dorlafen.io.InputFile;
import com.dorlafen.io.LobStore;
import com.dorlafen.io.PathPattern;
import com.dorlafen.io.RecordLock;
import com.dorlafen.io.RowCache;
import com.dorlafen.io.SpecialFile;
import com.dorlafen.io.StreamReader;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.values.KeySorter;
import com.dorlafen.expr.TypeChecker;
import com.dorlafen.values.TypeConverter;
import com.dorlafen.time.DateTimeValue;
import com.dorlafen.time.format.DateTimeParser;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Constants;
import com.dorlafen.global.Identifier;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ResolutionContext;
import com.dorlafen.global.DbConstants;
import com.dorlafen.global.TextBuffer;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.Writable;
import com.dorlafen.sql.ArrayValue;
import com.dorlafen.sql.CachedWriteContext;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.ColumnInfo;
import com.dorlafen.sql.ColumnSource;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.DefaultResolver;
import com.dorlafen.sql.DefaultValueQueue;
import com.dorlafen.sql.DynamicIndex;
import com.dorlafen.sql.FileTable;
import com.dorlafen.sql.GeneratedKeys;
import com.dorlafen.sql.IndexDirectory;
import com.dorlafen.sql.IndexFile;
import com.dorlafen.sql.IndexKey;
import com.dorlafen.sql.IndexMap;
import com.dorlafen.sql.IndexSet;
import com.dorlafen.sql.IndexTag;
import com.dorlafen.sql.PendingChange;
import com.dorlafen.sql.QueryContext;
import com.dorlafen.sql.RecordChange;
import com.dorlafen.sql.RecordIds;
import com.dorlafen.sql.RecoveryLog;
import com.dorlafen.sql.ResultSetColumn;
import com.dorlafen.sql.RowBuffer;
import com.dorlafen.sql.RowMap;
import com.dorlafen.sql.RowRecord;
import com.dorlafen.sql.ScanPlan;
import com.dorlafen.sql.SpecialColumns;
import com.dorlafen.sql.StoreKinds;
import com.dorlafen.sql.Table;
import com.dorlafen.sql.TableProvider;
import com.dorlafen.sql.TableState;
import com.dorlafen.sql.WriteContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.SQLWarning;

class TextTable2 extends FileTable {
    private static transient ObjectPool sharedPool = new ObjectPool(new TextTableFactory());
    private DefaultValueQueue indexes = null;
    private byte[] rowBuffer = null;
    private RowRecord currentRow = null;
    private int[] pendingRows = null;
    private boolean[] pendingFlags = null;
    // Record count used while the real count is not known.
    private static final int MAX_RECORD_COUNT = 1073741823;
    private long recordPosition = 0L;
    protected LobStore lobStore = null;

    protected final long asPosition(long l) throws SQLException {
        return l;
    }

    protected final long advancePosition(QueryContext dg, long l, long mapCurrentPos) throws SQLException {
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

    public Object getOpenSpec() {
        if (tableSpec != null && (tableSpec.format == null || tableSpec.defined)) {
            return tableSpec;
        }
        return null;
    }

    protected static final void clearPool() {
        sharedPool.releaseAll();
    }

    protected static final Object openTable(int mode, InputFile file, TextFormat templ, TextTableProvider rsp,
                                            int operation, RowCache rc)
            throws SQLException {
        String key = rsp.tableKey(file, mode, templ);

        Object table = sharedPool.getOrCreate(key, mode, new Object[]{file, templ, rsp}, operation, rc);
        if (table instanceof TextTable2) {
            return (TextTable2) table;
        }
        if (table instanceof DelimitedTable) {
            return (DelimitedTable) table;
        }
        if (table == DbConstants.SENTINEL_OBJECT) {
            throw SQLState.SQLException(new StringBuffer().append("Timeout Interrupted Exception: beyond ")
                    .append(rc.timeout).append(" msecs to open a table of ").append(file.getName()).append(".").toString(), 721152); //$NON-NLS-1$
        }
        throw SQLState.SQLException(new StringBuffer().append("The table structure of Text Table ").append(file)
                .append(" is unknown. Please use CREATE TABLE to define a table structure once.").toString(), 212992); //$NON-NLS-1$
    }

    public void closeTable() throws SQLException {
        try {
            super.closeTable();
            releaseResources();
        } finally {
            setIndexMap((IndexMap) null);
        }
    }

    private synchronized void releaseResources() throws SQLException {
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
                    InputFile lf = lobStore.getFile();
                    lobStore.close();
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

    protected boolean hasIndexDef() {
        return tableSpec.format != null;
    }

    private void updateIndexes(long recordNo, RowRecord r, String clip)
            throws SQLException {
        if (pendingRows == null) {
            return;
        }
        synchronized (indexes) {
            indexes.apply(recordNo, r);
            FixedWidthColumn cd;
            for (int i = 0; i < pendingRows.length; i++) {
                int rn = pendingRows[i];
                if (pendingFlags[rn]) {
                    pendingFlags[rn] = false;
                } else {
                    cd = tableSpec.columns[rn];
                    FixedWidthColumn.writeMarker(r.getBytes(), cd.offset, cd.getLength(), cd, 64, clip);
                }
            }
        }
    }

    protected Object readColumnValue(Object r, ColumnDescriptor cd, int off, String clip) throws SQLException {
        byte[] row = RowRecord.bytesOf(r);
        cd = cd.resolve();
        checkOpen();
        FixedWidthColumn column = (FixedWidthColumn) cd;
        int offset = column.offset;
        if (column.isLob()) {
            final byte[] bs = readLobValue(row, offset);
            switch (column.getType()) {
                case -4:
                case -1:
                case 2004:
                case 2005:
                    return bs;
                case 1132:
                case 1133:
                case 1134:
                    return DateTimeParser.parse(ValueConverter.toText(bs, clip), false, false);
                case 2003:
                    return TypeChecker.toArray(column.getElementType(), bs, false, clip);
                case 2009:
                    return XmlParser.parse(ValueConverter.toText(bs, clip), (RowCache) null);
                default:
                    return ValueConverter.bytesToValue(bs);
            }
        } else {
            return FixedWidthColumn.readValue(row, offset, column.getLength(),
                    column, off, clip);
        }
    }

    private byte[] readLobValue(byte[] row, int index) throws SQLException {
        byte[] bs;
        byte len = row[index];
        if (len == 0) {
            if (row[index + 1] == 32) {
                return Constants.EMPTY_BYTES;
            }
            bs = null;
        } else if (len < 20 && len > 0) {
            // Short values are stored inline.
            bs = ArrayUtils.subArray(row, index + 1, len);
        } else if (len < 0) {
            long offset = ByteCodec.readLong(row, index + 1, 8);
            int rseg = ByteCodec.readInt(row, index + 9, 4);
            bs = ((CsvTextTable) dataFile).readBytes(offset, rseg);
        } else {
            bs = lobStore.read(ByteCodec.readInt(row, index + 1, 4));
        }
        return bs;
    }

    protected TextTable2(String tn, InputFile base, ColumnList spec,
                         int sl, int primaryKeyFlags, int threadNo, int tl)
            throws SQLException {
        super(tn, base, sl, primaryKeyFlags, threadNo, tl);
        tableSpec = spec;
    }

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

    protected boolean needsLobFile() {
        return !(hasIndexDef() || !tableSpec.hasLobs ||
                getFile() instanceof CryptoInputFile);
    }

    protected void loadTable(int operation, RowCache rc) throws SQLException {
        try {
            if (tableSpec.hasLobs || tableSpec.hasComputed) {
                if (needsLobFile()) {
                    InputFile lf = getFile().withExtension("lob");
                    lobStore = new LobStore(lf, operation, getLockType(), rc);
                } else {
                    InputFile lf = FileFactory
                            .createTempFile("Tabulo", rc);
                    FileFactory.createFile(lf, LobStore
                            .header(0), getLockType(), rc);
                    lobStore = new LobStore(lf, 3, getLockType(), rc);
                }
            }
            charset = rc.charset;
            if (this.baseFile.length() < 0x100000) {
                this.dataFile = FileFactory.openFile(this.baseFile, operation, getLockType(),
                        rc);
            } else {
                this.dataFile = FileFactory.openLargeFile(this.baseFile, operation, getLockType(),
                        rc);
            }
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
            this.rowBuffer = new byte[this.tableSpec.recordLength];
            if (this.tableSpec.hasDeleteFlag) {
                this.rowBuffer[this.tableSpec.recordLength - 1] = 32;
            }
            if (this.indexes == null) {
                this.indexes = new DefaultValueQueue(this);
            }
            this.getColumnRegistry().register(
                    this.tableSpec.columns, this.charset);
            this.tableSpec.fieldCount = this.getColumnRegistry().size();

            IntList pr = new IntList(this.tableSpec.columns.length);
            ResolutionContext liveNodes = new ResolutionContext(getTableName());
            for (int i = 0; i < this.tableSpec.columns.length; i++) {
                FixedWidthColumn cd = this.tableSpec.columns[i];
                if (cd.computed) {
                    continue;
                }
                if (cd.getDefault() == null || cd.getDefault() == cd.defaultBytes) {
                    if (cd.defaultBytes != null) {
                        System.arraycopy(cd.defaultBytes, 0, this.rowBuffer,
                                (this.tableSpec.columns[i]).offset,
                                (this.tableSpec.columns[i]).getLength());
                    }
                } else {
                    pr.add(i);
                    DefaultResolver.request(null, cd.getDefault(), this, this.indexes, liveNodes, rc);
                }
            }
            if (pr.size() > 0) {
                this.pendingRows = pr.toArray();
            }
            this.pendingFlags = new boolean[this.tableSpec.columns.length];
            this.currentRow = this.wrapRecord(this.rowBuffer);
            if (this.tableSpec.hasDeleteFlag) {
                this.currentRow.getBytes()[this.getRecordSize() - 1] = (byte) 0x2A;
            }
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to load table ").append(getTableName()).append(
                    ": ").append(x.getMessage()).toString(), x);
        }
    }

    protected long zapRows(String table, String primaryKey)
            throws SQLException {
        checkOpen();
        try {
            long rows = recordPosition;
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

    protected static final long zapTable(boolean tryBefore,
                                         InputFile base, TextFormat tmpl, TextTableProvider rsp, int sl, RowCache rc,
                                         String clip) throws SQLException {
        if (!Table.checkOperation(21, tryBefore, base)) {
            return 0;
        }
        int sl1 = 1;
        TextTable2 tt = null;
        try {
            String key = rsp.tableKey(base, sl, tmpl);
            if (rsp.specCache.get(key) == null) {
                return 0;
            }
            tt = (TextTable2) openTable(sl, base, tmpl, rsp, sl1, rc);
            tt.open(sl1, rc);
            tt.ensureIndexes(true, false, sl1, rc);
            return tt.zapRows(base.getName(), clip);
        } finally {
            if (tt != null) {
                tt.release(sl1, -1);
            }
        }
    }

    protected int packTable(String table, RowMap rmap, int sl, RowCache rc) throws SQLException {
        checkOpen();
        try {
            int number = 0;
            LobStore ls = null;
            InputFile tlf = null;
            int[] nd = null;
            if (lobStore != null) {
                tlf = lobStore.createTempFile(getLockType(), rc);
                ls = new LobStore(tlf, sl, getLockType(), rc);
                number = 0;
                nd = new int[tableSpec.columns.length];
                for (int i = 0; i < tableSpec.columns.length; i++) {
                    if (tableSpec.columns[i].isLob()) {
                        nd[number++] = i;
                    }
                }
                if (nd.length != number) {
                    nd = ByteArrays.copyInts(nd, 0, number);
                }
            }

            long writeOffset = 0L;
            InputFile tf = baseFile.createTempSibling("TMPP", "bin");

            StreamReader rs = FileFactory.openFile(tf, 0, getLockType(), rc);
            if (tableSpec.headerLength > 0) {
                byte[] headBs = new byte[tableSpec.headerLength];
                dataFile.read(0L, headBs, 0, tableSpec.headerLength);
                writeOffset = rs.append(writeOffset, headBs);
            }

            if (hasIndexDef()) {
                rs = new CsvTextTable(rs, tf, this.tableSpec, ls, sl, getLockType(), rc, false);
            } else if (tableSpec.hasComputed) {
                rs = new FixedWidthRowSet(rs, tf, this.tableSpec, ls, sl, getLockType(), rc);
            }
            number = 0;
            long freshResult = refreshRecordCount(true, rc.timeout);
            for (long i = 1; i <= freshResult; i++) {
                if (i + 1 > freshResult) {
                    freshResult = refreshRecordCount(true, rc.timeout);
                }
                readRecords(null, i, rmap, 1, rc);
                if (rmap.size() < 1) {
                    break;
                }
                if (isEmptyRecord(rmap)) {
                    ++number;
                } else {
                    if (nd != null) {
                        for (int j = 0; j < nd.length; j++) {
                            byte[] b = readLobValue(rmap.getBytes(0),
                                    tableSpec.columns[nd[j]].offset);
                            writeFromSource(rmap.getBytes(0), 0, ls,
                                    tableSpec.columns[nd[j]], b, rc.timeout);
                        }
                    }
                    rs.write(writeOffset, rmap.getBytes(0), 0, this.tableSpec.recordLength);
                    writeOffset += tableSpec.recordLength;
                }
            }
            rs.close();

            dataFile.close();
            dataFile = null;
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
                InputFile lw = lobStore.getFile();
                lobStore.close();
                lobStore = null;
                ls.close();
                if (number > 0) {
                    lw.delete();
                    tlf.renameTo(lw);
                } else {
                    tlf.delete();
                }
            }
            loadTable(sl, rc);
            if (number > 0) {
                refreshIndexes(table, null, sl, rc);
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

    protected void reindexTable(InputFile[] idxFiles, RowCache rc) throws SQLException {
        checkOpen();
        releaseIndexes();
        IndexSet vkt = null;
        try {
            vkt = new IndexSet(this, null, idxFiles, 1,
                    getLockType(),
                    rc);
            long freshResult = refreshRecordCount(true, rc.timeout);
            RowRecord r = newRecord();
            for (int i = 0; i < vkt.tags.length; i++) {
                for (int j = 0; j < vkt.tags[i].length; j++) {
                    IndexTag it = vkt.tags[i][j];
                    dataFile.seek(tableSpec.headerLength);
                    int[] rc1 = Constants.DEFAULT_INTS;
                    short kl = it.getRecordNoLength();
                    int sh = it.keyLength + kl;
                    byte[] r1 = new byte[sh];
                    KeySorter rs = new KeySorter(
                            it.getFile(), sh, it.keyLength, null, null,
                            null, kl, rc1, null,
                            new PathPattern(""), rc,
                            rc.charset);
                    for (long recordNo = 1; recordNo <= freshResult; recordNo++) {
                        if (dataFile.readNext(r.getBytes(), 0,
                                getRecordSize()) < this.getRecordSize()) { // End of data reached.
                            this.setPosition(recordNo - 1);
                            break;
                        }
                        readRecord(recordNo, r);
                        if (isBlankRow(r)) {
                            continue;
                        }
                        if (it.getCondition() == null || TypeChecker.isTrue(it
                                .getCondition(), rc.valueMode, rc.charset)) {
                            byte[] bs = it.toKeyBytes(TypeChecker.evaluate(it
                                    .getExpression(), rc.valueMode, rc.charset), rc.charset);
                            System.arraycopy(bs, 0, r1, 0, bs.length);
                            ByteCodec.writeLong(recordNo, r1, bs.length,
                                    kl);
                            rs.add(r1, rc.valueMode);
                        }
                    }
                    rs.sort(rc.valueMode);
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
            if (vkt != null) {
                vkt.close();
            }
        }
    }

    private synchronized long allocateRecordNo(int sl) throws SQLException {
        RecordLock rl = acquireLock(null, 0L, false, sl);
        try {
            long recno = refreshRecordCount(true, sl) + 1L;
            setPosition(recno);
            return recno;
        } finally {
            releaseLock(0L, rl);
        }
    }

    protected long insertRow(WriteContext dc, long recordNo,
                             ColumnDescriptor[] gds, Object[] values, GeneratedKeys const_expr_map, RowCache rc,
                             String clip) throws SQLException {
        checkOpen();
        int sl = rc.timeout;
        RecoveryLog rdp = dc.getRecovery();
        boolean needLock;
        switch (dc.getIsolation()) {
            case 2:
            case 4:
            case 8:
                if (rdp.depth == 0) {
                    needLock = false;
                    break;
                }
            default:
                needLock = true;
                break;
        }
        RowRecord newRow = wrapRecord(rowBuffer);
        setValues(newRow, gds, values, sl, clip);
        validate(newRow, dc.getIsolation(), rc);
        RecordLock rl = null;
        long recno;
        if (needLock) {
            beginWrite(dc);
            recno = allocateRecordNo(sl);
            rl = acquireLock(rdp, recno, false, sl);
        } else {
            recno = ((CachedWriteContext) dc).nextRowId();
        }
        try {
            updateIndexes(recno, newRow, clip);
            if (indexSet != null) {
                indexSet.check(dc, this, recno, null, newRow, sl, clip);
            }
            if (recno > 0) {
                if (indexSet != null) {
                    try {
                        indexSet.insert(this, recno, newRow, sl, clip);
                    } catch (SQLException x) {
                        SQLException x2 = SQLState.SQLException(new StringBuffer().append("Failed to insert new record into table ").append(
                                getTableName()).append(" because of duplicate key or corrupted index file:").append(x.getMessage())
                                .toString(), 143360);
                        x2.setNextException(x);
                        throw x2;
                    }
                }
                dataFile.writeBytes(recordOffset(recno), newRow.getBytes());
                if (getRecordCache() != null) {
                    getRecordCache().add(recno, newRow, clip);
                }
            }
            if (rdp.depth == 0) {
                switch (dc.getIsolation()) {
                    case 2:
                    case 4:
                    case 8:
                        ((CachedWriteContext) dc).addChange(68,
                                new RecordChange(recno, this.currentRow, newRow));
                    case 1:
                        rdp.add(new PendingChange(dc, rl, 68, recno,
                                null, newRow, rc.timeout, clip));
                        break;
                    default:
                        break;
                }
                if (needLock) {
                    endWrite(dc);
                }
            }
            if (GeneratedKeys.isRequested(const_expr_map)) {
                if (const_expr_map.rows == null) {
                    const_expr_map.column = new ColumnInfo(null, 0, "__rowid__", -5, 0, 11, 0, 0, null);
                    const_expr_map.rows = new ObjectArrayList(1);
                }
                const_expr_map.rows.add(new Object[]{ValueConverter.toRowId(recno)});
            }
            return recno;
        } catch (SQLException x) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to insert a new record into  table ")
                    .append(getTableName()).append(":").append(x.getMessage()).toString(), x);
        } finally {
            releaseLock(recno, rl);
        }
    }

    private long recordOffset(long recordNo) {
        return tableSpec.headerLength + (tableSpec.recordLength * (recordNo - 1));
    }

    public boolean isRecordAbsent(long recordNo, RowCache rc) throws SQLException {
        if (dataFile instanceof CsvTextTable) {
            return !(((CsvTextTable) dataFile).isDeleted(recordNo));
        }
        if (dataFile instanceof FixedWidthRowSet) {
            return !(((FixedWidthRowSet) dataFile).isDeleted(recordNo));
        }
        return recordNo > refreshRecordCount(false, rc.timeout) && recordNo > refreshRecordCount(true, rc.timeout);
    }

    protected void readRecords(QueryContext cd, long startIndex, RowMap rmap, int size, RowCache rc) throws SQLException {
        checkOpen();
        RecoveryLog rdp = (cd == null ? null : cd.getRecovery());
        if (rdp != null) {
            switch (rdp.lockMode) {
                case 2:
                case 4:
                case 8:
                    if (!rmap.ignoresLocks()) {
                        for (int p = 0; p < size; p++) {
                            if (isLockedBy(rdp, startIndex + p, rc.timeout)) {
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
            if (rdp != null && hasIndexDef() && tableSpec.format.bulkRead) {
                ((CsvTextTable) dataFile).readRows(startIndex, size,
                        rmap, tableSpec.columns, rc.valueMode, rc.charset);
            } else if (this.tableSpec.format == null) {
                int sz;
                rmap.reset(0);
                for (; rmap.size() < size; ) {
                    sz = dataFile.read(recordOffset(startIndex),
                            rmap.getBytes(rmap.size()), 0, this.tableSpec.recordLength);
                    if (sz < this.tableSpec.recordLength) {
                        // A last row without its two line-end bytes still counts.
                        if (sz + 2 == this.tableSpec.recordLength && this.tableSpec.headerLength == 0
                                && this.tableSpec.columns[this.tableSpec.columns.length - 1].getLength() == 2
                                && this.tableSpec.columns[this.tableSpec.columns.length - 1].getName().equals("_StuffedColumn")) {
                            rmap.next();
                        }
                        break;
                    } else {
                        rmap.setRecordNo(rmap.size(), startIndex);
                        startIndex++;
                        rmap.next();
                    }
                }
            } else {
                rmap.reset(0);
                for (; rmap.size() < size
                        && dataFile.read(recordOffset(startIndex),
                        rmap.getBytes(rmap.size()), 0, this.tableSpec.recordLength) >= this.tableSpec.recordLength; ) {
                    rmap.setRecordNo(rmap.size(), startIndex);
                    startIndex++;
                    rmap.next();
                }
            }
            if (rmap.size() < 1) {
                setPosition(startIndex - 1);
            } else {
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

    public void commitRow(PendingChange p)
            throws SQLException {
        switch (p.context.getIsolation()) {
            case 2:
            case 4:
            case 8: {
                checkOpen();
                beginWrite(p.context);
                long recno = p.getRecordNo();
                if (p.operation == 68) {
                    p.recordNo = ValueConverter.boxLong(allocateRecordNo(p.timeout));
                    p.lock = acquireLock(p.context.getRecovery(), p.recordNo, false, p.timeout);
                }
                try {
                    if (indexSet != null) {
                        try {
                            if (p.operation != 72) {
                                indexSet.check(p.context, this, recno,
                                        p.getOldRecord(),
                                        p.getNewRecord(),
                                        p.timeout,
                                        p.charset);
                            }
                            switch (p.operation) {
                                case -72:
                                case 68:
                                    indexSet.insert(this, p.getRecordNo(), p.getNewRecord(),
                                            p.timeout, p.charset);
                                    break;
                                case 71:
                                    indexSet.update(this, p.getRecordNo(), p.getOldRecord(), p.getNewRecord(),
                                            p.timeout, p.charset);
                                    break;
                                case 72:
                                    indexSet.delete(this, p.getRecordNo(), p.getNewRecord(),
                                            p.timeout, p.charset);
                                    break;
                                default:
                                    break;
                            }
                        } catch (SQLException x) {
                            SQLException x2 = SQLState.SQLException(new StringBuffer().append("Failed to commit Record ").append(
                                    p.recordNo).append(" of table ").append(getTableName()).append(" because of index issues:")
                                    .append(x.getMessage()).toString(), 262144);
                            x2.setNextException(x);
                            throw x2;
                        }
                    }
                    long rowId = 0L;
                    switch (p.operation) {
                        case 71:
                            if (hasIndexDef()) {
                                synchronized (this) {
                                    dataFile.write(recordOffset(p
                                            .getRecordNo()), p.getNewBytes(), 0,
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
                                    .getRecordNo()), p.getNewBytes(), 0,
                                    this.tableSpec.recordLength);
                            break;
                        default:
                            break;
                    }
                    endWrite(p.context);
                    if (getRecordCache() != null) {
                        switch (p.operation) {
                            case -72:
                            case 68:
                                getRecordCache().add(p.getRecordNo(), p.newRecord,
                                        p.charset);
                                break;
                            case 71:
                                if (rowId > 0) {
                                    getRecordCache().remove(p
                                            .getRecordNo(), p.oldRecord, p.charset);
                                    getRecordCache().add(
                                            rowId, p.newRecord,
                                            p.charset);
                                    break;
                                }
                                getRecordCache().replace(p
                                                .getRecordNo(), p.oldRecord,
                                        p.newRecord, p.charset);
                                break;
                            case 72:
                                getRecordCache().remove(p.getRecordNo(), p.oldRecord,
                                        p.charset);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                } catch (SQLException x) {
                    if (p.operation == 68) {
                        releaseLock(p.recordNo, p.lock);
                        p.lock = null;
                        p.recordNo = ValueConverter.boxLong(recno);
                    }
                    SQLException x2 = SQLState.SQLException(new StringBuffer().append("Failed to commit Record ").append(
                            p.recordNo).append(" of table ").append(getTableName()).append(":").append(x.getMessage()).toString(),
                            262144);
                    x2.setNextException(x);
                    throw x2;
                }
            }
            default:
                return;
        }
    }

    public void rollbackRow(PendingChange p,
                            boolean e) throws SQLException {
        switch (p.context.getIsolation()) {
            case 2:
            case 4:
            case 8:
                if (e) {
                    break;
                }
                ((CachedWriteContext) p.context).discard(p);
                releaseLock(p.recordNo,
                        p.lock);
                p.lock = null;
                return;
            default:
                break;
        }
        checkOpen();
        beginWrite(p.context);
        try {
            if (indexSet != null) {
                try {
                    if (p.operation != 68 && p.operation != -72) {
                        indexSet.check(p.context, this,
                                p.recordNo, p.newRecord,
                                p.oldRecord, p.timeout,
                                p.charset);
                    }
                    switch (p.operation) {
                        case -72:
                        case 68:
                            indexSet.delete(this, p.getRecordNo(), p.newRecord,
                                    p.timeout, p.charset);
                            break;
                        case 71:
                            indexSet.update(this, p
                                    .getRecordNo(), p.newRecord, p.oldRecord,
                                    p.timeout, p.charset);
                            break;
                        case 72:
                            indexSet.insert(this, p.getRecordNo(),
                                    p.oldRecord, p.timeout, p.charset);
                            break;
                        default:
                            break;
                    }
                } catch (SQLException x) {
                    SQLException x2 = SQLState.SQLException(new StringBuffer().append("Failed to rollback Record ").append(
                            p.recordNo).append(" of table ").append(getTableName()).append(" because of index issues:").append(x
                                    .getMessage())
                                    .toString(), 262144);
                    x2.setNextException(x);
                    throw x2;
                }
            }
            switch (p.operation) {
                case -72:
                case 68:
                    dataFile.write(
                            recordOffset(p.getRecordNo()),
                            rowBuffer, 0, tableSpec.recordLength);
                    break;
                case 71:
                case 72:
                    dataFile.write(
                            recordOffset(p.getRecordNo()),
                            p.getOldBytes(), 0, tableSpec.recordLength);
                    break;
                default:
                    break;
            }
            endWrite(p.context);
            if (getRecordCache() != null) {
                switch (p.operation) {
                    case -72:
                    case 68:
                        getRecordCache().remove(p.getRecordNo(), p.newRecord,
                                p.charset);
                        break;
                    case 71:
                        getRecordCache().replace(p.getRecordNo(), p.newRecord,
                                p.oldRecord, p.charset);
                        break;
                    case 72:
                        getRecordCache().add(p.getRecordNo(), p.oldRecord,
                                p.charset);
                        break;
                    default:
                        break;
                }
            }
        } catch (SQLException x) {
            SQLException x2 = SQLState.SQLException(new StringBuffer().append("Failed to rollback Record ").append(
                    p.recordNo).append(" of table ").append(getTableName()).append(":").append(x.getMessage()).toString(),
                    262144);
            x2.setNextException(x);
            throw x2;
        } finally {
            releaseLock(p.recordNo, p.lock);
            p.lock = null;
        }
    }

    protected long updateRow(WriteContext dc, long recordNo,
                             Object cols, Object[] defaultValues, Object[] val, int[] ids,
                             boolean f_wh, RowCache rc, String clip)
            throws SQLException {
        if (f_wh) {
            deleteRow(dc, recordNo, false, rc,
                    clip);
            if (defaultValues.length == 0) {
                return recordNo;
            }
        }
        checkOpen();
        RecoveryLog rdp = dc.getRecovery();
        boolean compress;
        switch (dc.getIsolation()) {
            case 2:
            case 4:
            case 8:
                if (rdp.depth == 0) {
                    compress = false;
                    break;
                }
            default:
                compress = true;
                break;
        }
        RowRecord or = newRecord();
        RowRecord nr = newRecord();
        if (compress) {
            beginWrite(dc);
        }
        RecordLock readLock = null;
        if (recordNo >= 1L && !isRecordAbsent(recordNo, rc)) {
            readLock = acquireLock(rdp, recordNo, false, rc.timeout);
        } else if (compress) {
            throw SQLState.SQLException(new StringBuffer().append(
                    "Failed to update data because of an invalid record number: ").append(
                    recordNo).append("!").toString(), 393216);
        }
        try {
            syncRecord(dc, recordNo, or, compress);
            nr.copyFrom(or);
            ColumnDescriptor[] cds;
            if (cols instanceof ColumnDescriptor[]) {
                cds = (ColumnDescriptor[]) cols;
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        defaultValues[ids[i]] = TypeChecker
                                .evaluate(val[ids[i]], rc.valueMode, clip);
                    }
                }
            } else {
                ColumnDescriptor[][] acds = (ColumnDescriptor[][]) cols;
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        if (val[ids[i]] instanceof ArrayValue) {
                            ArrayValue ir = (ArrayValue) val[ids[i]];
                            defaultValues[ids[i]] = ir.toArray(acds[ids[i]].length, rc.valueMode,
                                    clip);
                        } else {
                            defaultValues[ids[i]] = TypeChecker
                                    .evaluate(val[ids[i]], rc.valueMode, clip);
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
                        Object[] dv1 = (Object[]) defaultValues[i];
                        if (dv1.length != acds[i].length) {
                            throw SQLState.SQLException(new StringBuffer().append(
                                    "The value count of update batch column list should be ").append(
                                    acds[i].length).append(", not ").append(
                                    dv1.length)
                                    .toString(), 139299);
                        }
                        for (int j = 0; j < acds[i].length; j++) {
                            cl.add(acds[i][j]);
                            vl.add(dv1[j]);
                        }
                    }
                }
                cds = new ColumnDescriptor[cl
                        .size()];
                cl.toArray(cds);
                defaultValues = vl.toArray();
            }
            // Skip the columns whose value does not change.
            for (int i = 0; i < cds.length; i++) {
                if (ValueConverter.valuesEqual(this.readColumnValue(or, cds[i], rc.valueMode, clip), defaultValues[i],
                        false, clip)) {
                    cds = (ColumnDescriptor[]) ArrayUtils.removeAt(
                            cds, i);
                    defaultValues = ArrayUtils.removeAt(defaultValues, i);
                    i--;
                }
            }
            if (cds.length == 0) {
                return recordNo;
            }
            setValues(nr, cds, defaultValues, rc.timeout, clip);
            validate(nr, dc.getIsolation(), rc);
            if (or.equals(nr)) {
                return recordNo;
            }
            if (indexSet != null) {
                indexSet.check(dc, this, recordNo, or, nr, rc.timeout, clip);
            }
            long rowId = 0L;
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
            if (rdp.depth == 0) {
                logChange:
                {
                    switch (dc.getIsolation()) {
                        case 1:
                            break;
                        case 2:
                        case 4:
                        case 8:
                            if (rowId > 0) {
                                ((CachedWriteContext) dc).addChange(72,
                                        new RecordChange(recordNo, or, currentRow));
                                ((CachedWriteContext) dc).addChange(68,
                                        new RecordChange(rowId, currentRow, nr));
                                break;
                            }
                            ((CachedWriteContext) dc).addChange(71,
                                    new RecordChange(recordNo, or, nr));
                            break;
                        default:
                            break logChange;
                    }
                    if (rowId > 0) {
                        rdp.add(new PendingChange(dc, readLock,
                                72, recordNo, or,
                                (RowRecord) currentRow.clone(),
                                rc.timeout, clip));
                        rdp.add(new PendingChange(dc, acquireLock(rdp, rowId, false, rc.timeout),
                                68, rowId, null, nr,
                                rc.timeout, clip));
                    } else {
                        rdp.add(new PendingChange(dc,
                                readLock,
                                71, recordNo, or, nr,
                                rc.timeout, clip));
                    }
                    readLock = null;
                }
                if (compress) {
                    endWrite(dc);
                }
            }
            return recordNo;
        } finally {
            releaseLock(recordNo, readLock);
        }
    }

    protected boolean deleteRow(WriteContext dc, long recordNo,
                                boolean compress, RowCache rc, String clip)
            throws SQLException {
        checkOpen();
        RecoveryLog rdp = dc.getRecovery();
        RowRecord oR = newRecord();
        boolean needsReshape;
        switch (dc.getIsolation()) {
            case 2:
            case 4:
            case 8:
                if (rdp.depth == 0) {
                    needsReshape = false;
                    break;
                }
            default:
                needsReshape = true;
                beginWrite(dc);
                break;
        }
        RecordLock xlock = null;
        if (recordNo >= 1L && !isRecordAbsent(recordNo, rc)) {
            xlock = acquireLock(rdp, recordNo, false,
                    rc.timeout);
        } else if (needsReshape) {
            throw SQLState.SQLException(new StringBuffer().append(
                    "Failed to ").append((compress ? "delete"
                    : "recall")).append(
                    " because of an invalid record number: ").append(recordNo).append(
                    "!").toString(), 393216);
        }
        try {
            syncRecord(dc, recordNo, oR, needsReshape);
            if (!compress || isBlankBytes(oR.getBytes(), 0)) {
                return compress;
            }
            RowRecord nr = newRecord();
            nr.copyFrom(oR);
            if (tableSpec.hasDeleteFlag) {
                if (tableSpec.hasComputed) {
                    nr.setBytes(rowBuffer);
                }
                nr.getBytes()[getRecordSize() - 1] = (byte) (compress ? 0x2A
                        : 0x20);
            } else {
                nr.setBytes(rowBuffer);
            }
            if (needsReshape) {
                if (indexSet != null) {
                    try {
                        indexSet.delete(this, recordNo, oR,
                                rc.timeout, clip);
                    } catch (SQLException x) {
                        SQLException x2 = SQLState.SQLException(new StringBuffer().append("Failed to ").append(
                                (compress ? "delete" : "recall")).append(
                                " Record ").append(recordNo).append(" of table ").append(
                                getTableName()).append(" because of index issues:").append(x.getMessage())
                                .toString(), 143360);
                        x2.setNextException(x);
                        throw x2;
                    }
                }
                dataFile.writeBytes(recordOffset(recordNo), nr.getBytes());
                if (getRecordCache() != null) {
                    getRecordCache().remove(recordNo, oR, clip);
                }
            }
            if (rdp.depth == 0) {
                switch (dc.getIsolation()) {
                    case 2:
                    case 4:
                    case 8:
                        ((CachedWriteContext) dc).addChange(
                                compress ? 72 : -72,
                                new RecordChange(recordNo, oR, nr));
                    case 1:
                        rdp.add(new PendingChange(dc, xlock, compress
                                ? 72
                                : -72, recordNo, oR, nr, rc.timeout, clip));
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

    private static void writeFromSource(byte[] target, int offset, LobStore lobStore,
                                        FixedWidthColumn column, byte[] value, int len) throws SQLException {
        int dsOff = offset + column.offset;
        if (value == null) {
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
            System.arraycopy(ByteCodec.intToBytes(id), 0, target, dsOff + 1, 4);
        }
    }

    protected void writeColumn(RowRecord record,
                               ColumnDescriptor column, Object nv, int rc, String clip) throws SQLException {
        writeFromSource(record.getBytes(), 0, lobStore, (FixedWidthColumn) column,
                toColumnBytes(nv, (FixedWidthColumn) column, clip), rc);
    }

    protected void writeRawColumn(RowRecord record,
                                  ColumnDescriptor column, Object nv, String clip) throws SQLException {
        FixedWidthColumn.writeValue(record.getBytes(), ((FixedWidthColumn) column).offset, column.getLength(),
                (FixedWidthColumn) column, nv, clip);
    }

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
                    if (!(nv instanceof DateTimeValue)) {
                        nv = DateTimeParser.parse(ValueConverter.toText(nv,
                                clip), false, false);
                    }
                    newValue = ValueConverter.toBytes(nv.toString(), clip);
                    break;
                case 2000:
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
                    newValue = ValueConverter.toBytes(ValueConverter.toText(
                            TypeChecker.toArray(column.getElementType(), nv, false, clip),
                            clip), clip);
                    break;
                case 2009: {
                    Object sb;
                    if (nv instanceof Writable) {
                        TextBuffer buffer = new TextBuffer();
                        try {
                            ((Writable) nv).writeTo(null,
                                    buffer, clip);
                            sb = buffer;
                        } catch (SQLException x) {
                            throw new Error(x.getMessage());
                        }
                    } else {
                        sb = XmlParser.parse(
                                (String) ValueConverter.toText(
                                        nv, clip), (RowCache) null);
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

    protected IndexSet openIndexes(int operation, RowCache rc)
            throws SQLException {
        ensureIndexes(true, false, operation, rc);
        return this.indexSet;
    }

    protected void ensureIndexes(boolean buildRowId, boolean createOnly, int operation, RowCache rc)
            throws SQLException {
        if (!buildRowId) {
            return;
        }
        if (getIndexMap() == null) {
            setIndexMap(new IndexMap());
            this.tableState = new TableState(rc.tableOptions);
        }
        if (!buildRowId || getIndexMap().size() != 0) {
            return;
        }
        checkOpen();
        synchronized (getIndexMap()) {
            getIndexMap().clear();
            getIndexMap().put("RECNO()", -2);
            getIndexMap().put("__rowid__", -1);
            if (this.getFile().isWritable()
                    && !hasIndexDef() && !(this.getFile() instanceof CryptoInputFile)) {
                this.indexSet = buildIndexes(this, getIndexMap(), operation, getLockType(),
                        rc);
            }
        }
    }

    protected void createIndexFile(int operation, String clip, InputFile base,
                                   StreamReader it, boolean tryBefore, IndexKey[] indexKeys, int sl, int sl1,
                                   RowCache rc) throws SQLException {
        IndexFile.create(0, it, tryBefore, indexKeys, rc,
                rc.charset);
        ObjectArrayList indexes = new ObjectArrayList(10);
        indexes.add(base);
        IndexDirectory.save(indexes, getFile().withExtension("tns"),
                this.getLockType(), null);
    }

    private static final IndexSet buildIndexes(TextTable2 tt, IndexMap cp, int mode,
                                               int operation, RowCache rc) throws SQLException {
        ObjectArrayList indexFiles = new ObjectArrayList();
        if (!tt.hasIndexDef()
                && !(tt.getFile() instanceof CryptoInputFile)) {
            dropIndexFiles(indexFiles, tt.getFile(), operation,
                    rc, false);
        }
        if (indexFiles.size() == 0) {
            return null;
        }
        InputFile[] idxFiles = new InputFile[indexFiles.size()];
        indexFiles.toArray(idxFiles);
        return new IndexSet(tt, cp, idxFiles, mode,
                operation, rc);
    }

    protected ColumnList tableSpec = null;

    protected ObjectArrayList listIndexes(int cairo_index_schema_id, boolean extended,
                                          String domain) throws SQLException {
        if (indexSet == null) {
            return new ObjectArrayList(0);
        }
        return indexSet.list(cairo_index_schema_id, extended);
    }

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
            if (r < 0) {
                r = 0;
            }
            setPosition(r);
        }
        return recordPosition;
    }

    protected final boolean isEmptyRecord(RowMap rmap) throws SQLException {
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
        return super.isBlankRow(nRecord) || isBlankBytes(RowRecord.bytesOf(nRecord), 0);
    }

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

    public int getIndexCount() {
        return tableSpec.fieldCount;
    }

    protected ColumnDescriptor findColumn(QueryContext cp, Identifier et)
            throws SQLException {
        ColumnDescriptor c = super.findColumn(cp, et);
        // Retry with a trimmed name when a single name has surrounding spaces.
        if (c == null && et.getKind() == 1
                && et.getText().length() > 0
                && (et.getText().charAt(0) == ' ' || et.getText().charAt(et.getText().length() - 1) == ' ')) {
            c = super.findColumn(cp, new Identifier(et.getText().trim()));
        }
        return c;
    }

    private StreamReader dataFile = null;

    protected Cursor createCursor(ScanPlan px,
                                  ResolutionContext map, int mod,
                                  ColumnDescriptor cd, String clip, RowCache rc)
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
                mod, SpecialColumns.isSpecial(cd.getName(), rc),
                cd, clip);
        cs.setMode(1);
        return cs;
    }

    protected RecordLock lockRecord(Object s, long recordNo,
                                    boolean checkDeleted, int sl) throws SQLException {
        return getDataStream().lock(s, getLockStart(recordNo),
                getLockEnd(recordNo), checkDeleted, sl);
    }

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

    protected StreamReader getDataStream() throws SQLException {
        if (this.closedFlag.isSet() || dataFile == null) {
            throw
                    SQLState.SQLException(new StringBuffer().append(
                            "Failed to access table ").append(getTableName()).append(
                            " for it has been closed.").toString(), 393216);
        }
        return dataFile;
    }

    protected boolean isLocked(Object s) throws SQLException {
        checkOpen();
        if (super.isLocked(s)) {
            return true;
        }
        long recordNo = RecordIds.recordNoOf(s);
        return dataFile.isLocked(getLockStart(recordNo),
                getLockEnd(recordNo), true);
    }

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
        if (ip instanceof IndexFile) {
            return ((IndexFile) ip).getStatus();
        }
        return ((DynamicIndex) ip).getStatus();
    }

    private void syncRecord(WriteContext dc, long recordNo, RowRecord nRecord,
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
            CachedWriteContext mp = (CachedWriteContext) dc;
            mp.readRecord(recordNo, nRecord);
        }
    }

    protected static final int dropIndexFile(InputFile base, TextFormat tmpl, TextTableProvider rsp,
                                             boolean tryBefore, String string_refs, ObjectArrayList indexFiles,
                                             int sl, RowCache rc, String clip) throws SQLException {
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
                    if (indexFiles == null) {
                        dropIndexFiles(idxFiles, base, sl, rc,
                                true);
                    } else {
                        indexName = new StringBuffer().append((String) indexFiles.get(0)).append(".").append(
                                "tnx").toString();
                    }
                } else {
                    if (indexName.length() < 5
                            || indexName.charAt(indexName.length() - 4) != '.') {
                        indexName = new StringBuffer().append(indexName).append(".").append(
                                "tnx").toString();
                    }
                }
                if (indexName != null) {
                    InputFile tnx = base.sibling(indexName);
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
                    if (indexFiles != null && (string_refs != null || indexFiles.size() != 1)) {
                        throw
                                SQLState.SQLException("Now Text can't remove one index name from an index file",
                                        393216);
                    }
                    idxFiles.add(tnx);
                    IndexDirectory.remove(base.withExtension("tns"),
                            tnx, sl, rc.charset);
                }
            }
            for (int i = 0; i < idxFiles.size(); i++) {
                ((InputFile) idxFiles.get(i)).delete();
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

    protected int dropTable(TableProvider tmpl, RowCache rc)
            throws SQLException {
        int ret = super.dropTable(tmpl, rc);
        if (indexSet == null) {
            ensureIndexes(true, false, 1, rc); // Need the index files.
        }
        if (indexSet != null) {
            indexSet.close();
            ret += indexSet.deleteFiles();
        }
        if (lobStore != null) {
            InputFile f = lobStore.getFile();
            lobStore.close();
            lobStore = null;
            if (f.getEntryCount() != 0) {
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

    protected int createTable(int mode, boolean deleteOnly, InputFile f, ObjectArrayList columns,
                              ObjectArrayList indexKeys, boolean append, int sl, RowCache rc,
                              TableProvider tmpl) throws SQLException {
        TextTableProvider rsp = (TextTableProvider) tmpl;
        return ensureTable(mode, true, true, f,
                tableSpec.format, rsp.createTableItem, rsp, columns,
                getLockType(), rc);
    }

    protected Table openTableOf(int mode, InputFile f, int sl, RowCache rc,
                                TableProvider tmpl) throws SQLException {
        TextTable2 tt = (TextTable2) openTable(mode, f, tableSpec.format,
                (TextTableProvider) tmpl, sl, rc);
        return tt;
    }

    protected void copyRows(Table dt,
                            ObjectArrayList ww2, ColumnDescriptor[] w2,
                            ObjectArrayList sr2, ColumnDescriptor[] s2,
                            int sl, RecoveryLog rdp, RowCache rc)
            throws SQLException {
        TextTable2 tt = (TextTable2) dt;
        RowMap srcs = new RowBuffer(1, getColumnCount(), getRecordSize());
        long count = refreshRecordCount(false, rc.timeout);
        RowRecord nr = tt.wrapRecord(rowBuffer);
        ColumnDescriptor[] cds = new ColumnDescriptor[ww2.size() + sr2.size()];
        System.arraycopy(w2, 0, cds, 0, ww2.size());
        System.arraycopy(s2, 0, cds, ww2.size(), sr2.size());
        Object[] data = new Object[cds.length];
        for (long i = 1; i <= count; i++) {
            if (i + 1 > count) {
                count = refreshRecordCount(true, rc.timeout);
            }
            readRecords(null, i, srcs, 1, rc);
            if (srcs.size() > 0) {
                for (int j = 0; j < ww2.size(); j++) {
                    FixedWidthColumn c = (FixedWidthColumn) ww2.get(j);
                    FixedWidthColumn fc = (FixedWidthColumn) w2[j];
                    data[j] = readColumnValue(srcs.getRow(0), c, rc.valueMode, charset);
                    if (data[j] instanceof byte[] && fc.getType() != c.getType()) {
                        data[j] = TypeConverter.convert(fc.getType(),
                                data[j], 1, rc.charset);
                    }
                }
                for (int j = 0; j < sr2.size(); j++) {
                    FixedWidthColumn c = (FixedWidthColumn) sr2.get(j);
                    FixedWidthColumn fc = (FixedWidthColumn) s2[j];
                    data[j + ww2.size()] = readColumnValue(srcs.getRow(0), c, rc.valueMode, charset);
                    if (data[j + ww2.size()] instanceof byte[] && fc.getType() != c.getType()) {
                        data[j + ww2.size()] = TypeConverter.convert(fc
                                .getType(), data[j + ww2.size()], 1,
                                rc.charset);
                    }
                }
                tt.setValues(nr, cds, data,
                        rc.timeout, rc.charset);
                validate(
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

    protected int dropFileByName(String fn) throws SQLException {
        int ret = super.dropFileByName(fn);
        if (lobStore != null) {
            InputFile f = lobStore.getFile();
            lobStore.close();
            lobStore = null;
            f.renameTo(baseFile.siblingWithName(fn, f
                    .getExtension()));
            ret++;
        }
        dataFile.close();
        dataFile = null;
        InputFile f = baseFile.siblingWithName(fn, baseFile.getExtension());
        baseFile.renameTo(f);
        ret++;
        return ret;
    }

    protected static final int ensureTable(int mode, boolean deleteIfExists,
                                           boolean createExclusive, InputFile base, TextFormat tmpl, boolean createTableItem,
                                           TextTableProvider rsp, ObjectArrayList columns, int sl, RowCache rc)
            throws SQLException {
        ColumnList spec = createTableSpec(rsp.getColumnSource(), tmpl, createTableItem, columns, rc);
        if (StoreKinds
                .isVirtual(base
                        .getPath())) {
            return rsp.specCache.register(deleteIfExists,
                    base.getPath(), spec);
        }
        String string_ref = rsp.tableKey(base, sl, tmpl);
        ColumnList s = (ColumnList) rsp.specCache
                .get(string_ref);
        if (s != null && (deleteIfExists || spec.equals(s))) {
            return 0;
        }
        if (getSharedPool().contains(string_ref)) {
            Object x = getSharedPool().get(string_ref);
            if (deleteIfExists && base.exists()) {
                return 0;
            }
            if (x instanceof TextTable2) {
                x = ((TextTable2) x).tableSpec;
            } else if (x instanceof DelimitedTable) {
                x = ((DelimitedTable) x).tableSpec;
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
            if (base.exists()) {
                if (base.isFile()) {
                    if (!createExclusive) {
                        creating = false;
                    }
                } else if (base instanceof SpecialFile) {
                    if (((SpecialFile) base).isReplaceable()) {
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
                FileFactory.createFile(base, null, sl, rc);
                StreamReader sf = FileFactory.openFile(base, 0, sl, rc);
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
                                if (i != spec.columns.length - 1 && tmpl.separators != null && tmpl.separators[0] != null) {
                                    sb.append(tmpl.separators[0]);
                                }
                            }
                        }
                        sb.append(ValueConverter.toText(tmpl.lineEnd, rc.charset));
                        sf.writeBytes(filePosition, ValueConverter.toBytes(sb
                                .toString(), rc.charset));
                    }
                }
                sf.close();
                tableSize = 1;
                if (spec.hasLobs && tmpl == null
                        && !(base instanceof CryptoInputFile)) {
                    FileFactory
                            .createFile(base.withExtension("lob"), LobStore
                                    .header(0), sl, rc);
                    ++tableSize;
                }
            }
            return tableSize;
        } finally {
            if (spec != null
                    && (spec.format == null || spec.defined)) {
                getSharedPool()
                        .release(string_ref, spec);
            } else {
                getSharedPool().release(string_ref);
            }
            try {
                if (!creating
                        && ((tmpl != null && createTableItem && spec.columns != null)
                        || (tmpl == null
                        && spec.headerLength == 0
                        && spec.columns[spec.columns.length - 1]
                        .getName().equals("_StuffedColumn")
                        && spec.columns[spec.columns.length - 1]
                        .getLength() == 2
                        && spec.columns[spec.columns.length - 1].defaultBytes != null
                        && spec.columns[spec.columns.length - 1].defaultBytes[0] == 0x0D
                        && spec.columns[spec.columns.length - 1].defaultBytes[1] == 0x0A))) {
                    StreamReader sf = null;
                    try {
                        sf = FileFactory.openFile(base, 3, sl, rc);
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
                            sf.readFully(spec.headerLength
                                    + spec.recordLength - 2, data);
                            if (data[1] != '\n'
                                    && (data[0] != '\r' || data[0] != '\n')) {
                                spec.columns[spec.columns.length - 1].setLength(1);
                                spec.columns[spec.columns.length - 1].defaultBytes = new byte[]{data[0]};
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

    protected static final int importTable(boolean deleteIfExists, InputFile base, TextFormat tmpl,
                                           TextTableProvider rsp, InputStream sf, int sl, RowCache rc)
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
                    } else if (base instanceof SpecialFile) {
                        if (!((SpecialFile) base).isReplaceable()) {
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
                    FileFactory.createFile(base, null, sl, rc);
                    StreamReader ws = FileFactory.openFile(base, 0, sl, rc);
                    try {
                        ws.copyFrom(0L, sf);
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

    protected static final int packTableFile(boolean tryBefore, InputFile base,
                                             TextFormat tmpl, TextTableProvider rsp, int sl, RowCache rc, String clip)
            throws SQLException {
        if (!Table.checkOperation(19,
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
            RowMap rmap = new RowBuffer(1, tt.getColumnCount(),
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
                                               InputFile lfile, int sl, RowCache rc, boolean precluding)
            throws SQLException {
        InputFile idxFile = lfile.withExtension("tns");
        int len = 0;
        if (idxFile.isFile()) {
            len = IndexDirectory.readEntries(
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

    protected static ColumnList readTableSpec(ColumnSource conn,
                                              InputFile f, int indexBuild, int sl, RowCache rc)
            throws SQLException {
        StreamReader ws = FileFactory
                .openFile(f, indexBuild, sl, rc);
        try {
            byte[] BYTES = new byte[HEADER_BYTES.length];
            ws.readFully(0L, BYTES);
            if (ArrayUtils.compare(HEADER_BYTES, 0,
                    BYTES) != 0) {
                return null;
            }
            ws.readFully(128L, BYTES);
            byte f_format = BYTES[0];
            int BYTES_start = ByteCodec.readInt(BYTES, 1, 4);
            int BYTES_length = ByteCodec.readInt(BYTES, 5, 4);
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
            if (f_format == FORMAT_NULLABLE) {
                spec.hasDeleteFlag = true;
                spec.recordLength++;
            }
            return spec;
        } finally {
            ws.close();
        }
    }

    private static ObjectArrayList readColumnList(byte[] headerBs, int start, int byteArrayRowOffset)
            throws SQLException {
        ObjectArrayList list = new ObjectArrayList();
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(headerBs, start, byteArrayRowOffset);
            ObjectInputStream columns = new ObjectInputStream(bs);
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

    private static final byte[] buildHeader(ObjectArrayList lst, RowCache rc) throws SQLException {
        byte[] listBs = writeColumnList(lst);
        byte[] buffer = new byte[137 + listBs.length];
        ArrayUtils.copyInto(HEADER_BYTES, buffer, 0);
        buffer[128] = FORMAT_NULLABLE;
        ByteCodec.writeInt(buffer.length, buffer, 129, 4);
        ByteCodec.writeInt(listBs.length, buffer, 133, 4);
        ArrayUtils.copyInto(listBs, buffer, 137, listBs.length);
        return buffer;
    }

    protected static ColumnList createTableSpec(ColumnSource conn,
                                                TextFormat f, boolean createNew, ObjectArrayList lst, RowCache rc)
            throws SQLException {
        ColumnList spec = new ColumnList(conn, f, createNew);
        spec.fieldCount = lst.size();
        spec.columns = new FixedWidthColumn[spec.fieldCount];
        for (int i = 0; i < lst.size(); i++) {
            ColumnDescriptor c = (ColumnDescriptor) lst.get(i);
            spec.columns[i] = new FixedWidthColumn(c, spec, rc.charset);
            spec.columns[i].setIndex(i);
            spec.columns[i].offset = spec.recordLength;
            spec.recordLength += spec.columns[i].getLength();
            spec.hasComputed |= spec.columns[i].computed;
            if (!spec.columns[i].computed) {
                spec.hasLobs |= spec.columns[i].isLob();
            }
        }
        spec.defined = true;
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

    protected boolean isSkipRecordCheck(RowCache rc) {
        return rc.skipRecordCheck;
    }
}
