/*
 * Reads and writes a table file of fixed-length records that sit behind a binary header and field
 * descriptors, with an optional memo file for long values and a set of index files, as a pooled
 * AbstractIndexTable. loadTable turns the header into DbfField columns, a blank row and a template
 * marked deleted. readValue and readFieldValue decode a field from a row's bytes, and writeField
 * and writeFieldValue encode one into them. insertRecord, updateRecord and deleteRecord either
 * write to the file at once or, under isolation levels 2, 4 and 8 without auto-commit, leave the
 * change to a MemoryTable and a LogEntry that commit and rollback later apply or undo. Record and
 * table locks are byte ranges of the data file whose place and length depend on the lock type, and
 * static helpers create, truncate, pack or drop indexes on tables taken from the shared pool.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.aggregate.TypeConverter;
import com.dorlafen.aggregate.ValueEvaluator;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.Clock;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.DbConstants;
import com.dorlafen.global.IntList;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.global.Markers;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ValueSerializer;
import com.dorlafen.global.Writable;
import com.dorlafen.json.AbstractNode;
import com.dorlafen.json.RecordFactory;
import com.dorlafen.json.parser.ParserFactory;
import com.dorlafen.sql.AbstractIndexTable;
import com.dorlafen.sql.BaseIndex;
import com.dorlafen.sql.AbstractTable;
import com.dorlafen.sql.BinaryValue;
import com.dorlafen.sql.MemoryTable;
import com.dorlafen.sql.LogEntry;
import com.dorlafen.sql.CachedTable;
import com.dorlafen.sql.CdxIndex;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnRef;
import com.dorlafen.sql.ColumnMeta;
import com.dorlafen.sql.AbstractCursor;
import com.dorlafen.sql.CursorUtil;
import com.dorlafen.sql.NamedTarget;
import com.dorlafen.sql.DataType;
import com.dorlafen.sql.LobData;
import com.dorlafen.sql.FetchBuffer;
import com.dorlafen.sql.DataFile;
import com.dorlafen.sql.IndexCatalog;
import com.dorlafen.sql.IndexFileSet;
import com.dorlafen.sql.IndexListener;
import com.dorlafen.sql.PageCacheBase;
import com.dorlafen.sql.JsonCodec;
import com.dorlafen.sql.IndexBase2;
import com.dorlafen.sql.NameIndexMap;
import com.dorlafen.sql.SchemaInfo;
import com.dorlafen.sql.ParameterExpr;
import com.dorlafen.sql.ResultHolder;
import com.dorlafen.sql.ResultSetHolder;
import com.dorlafen.sql.RowCache;
import com.dorlafen.sql.RowCounter;
import com.dorlafen.sql.RowIdentity;
import com.dorlafen.sql.ConnectionContext;
import com.dorlafen.sql.SimpleFetchBuffer;
import com.dorlafen.sql.IndexedRow;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.BaseConnection;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.transfer.AccessMode;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.FileInput;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.ObjectPool;
import com.dorlafen.storage.Session;
import com.dorlafen.text.ArrayShifter;
import com.dorlafen.text.DateCodec;
import com.dorlafen.text.StringDecoder;
import com.dorlafen.xml.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Instances come from the openTables pool. loadTable must run before any record access, because
 * every reader and writer works from header, headerLength, recordLength and columns, which
 * loadTable sets.
 */
class DbfTable extends AbstractIndexTable {
    /**
     * Shared pool keyed by AbstractTable.buildKeyPrefix. openTable takes instances from it, and
     * createFromStream and createTableWithFields claim the same key so the file can't be open
     * while they write it.
     */
    private static transient ObjectPool openTables = new ObjectPool(new DbfTableFactory());
    /**
     * Stream over the data file. It is null before loadTable and after closeResources, pack,
     * finishJournal or renameFiles have closed it.
     */
    private AbstractLobStream dataFile = null;
    /**
     * In-memory copy of the fixed header, 32 or 68 bytes. readRecordCount and writeRecordCount
     * keep bytes 4..7 in step with the file, and the next value of an 8-byte auto-increment field
     * lives in bytes 20..27.
     */
    private byte[] header = null;
    /**
     * Blank row built by loadTable from blankField for every field. Byte 0 is 32, the not-deleted
     * mark, and when _NullFlags exists the null bit of every nullable field is set.
     */
    private byte[] recordBuffer = null;
    /**
     * Row over the blank buffer whose byte 0 loadTable sets to 42, the mark isDeletedMark tests
     * for. lockNextRecord writes it to reserve a slot, and deletes with deletesAreBlank overwrite
     * a row with it.
     */
    private BinaryValue recordTemplate = null;
    /**
     * Header byte 29 as read. recreate and createIndex pass the same value into the files they
     * create.
     */
    protected short codePageId;
    /**
     * The collation table the text keys of the table's CDX tags compare under (DBFIndex hands it to
     * CdxIndex.load); null is the machine order, the only one this program knows (see Collation).
     */
    protected Object cdxOptions = null;
    /**
     * Single-byte lock taken by lockHeader, only for lock type 1024 in a writable mode.
     * attachIndex and upgradeAccessMode hand it, or its position, to the index files.
     */
    protected LobResource headerLock;
    /**
     * Header byte 0 as an unsigned value. It picks the field-count formula, the memo version, the
     * descriptor flag layout and several value encodings.
     */
    protected short fileType;
    /**
     * Header bytes 1..3 as loaded. encodeLastUpdate writes fresh values into the header and never
     * reads these fields.
     */
    private short lastUpdateYear;
    private short lastUpdateMonth;
    private short lastUpdateDay;
    /**
     * True only after loadTable has seen the low three bits of byte 0 equal 4 and a valid
     * signature. It selects the 68/48/32-byte sizes and is passed as binaryNumber to the field
     * codecs, which switches integers, doubles and timestamps to their sign-flipped big-endian
     * forms.
     */
    protected boolean hasExtendedHeader;
    /**
     * Cached record count. readRecordCount refreshes it from header bytes 4..7; until
     * getRecordCount(true, ...) runs it can lag behind rows that other processes appended.
     */
    private long recordCount = 0L;
    /**
     * Bytes per record, including the one-byte deletion mark at offset 0. Every field offset
     * therefore starts at 1 or later.
     */
    private int recordLength = 0;
    /**
     * Loaded fields minus the hidden ones; _NullFlags is not counted because it never enters
     * columns.
     */
    private int userFieldCount = 0;
    /**
     * Copied from session.ignoreIndexLocks at load. When true, deleteRecord, commit and rollback
     * leave index keys alone for delete and recall.
     */
    private boolean ignoreLocks;
    /**
     * Every loaded field except _NullFlags, hidden fields included, in descriptor order, so a
     * DbfField's position matches its descriptor index.
     */
    private Column[] columns;
    protected static final int LOCK_NONE = 0;
    protected static final int LOCK_SHARED = 1;
    protected static final int LOCK_EXCLUSIVE = 2;
    /**
     * 0 by default; 2 when header byte 28 has bit 4 and the extension isn't dbf; 1 when the header
     * names a container. With 2, collectIndexFiles looks only at the dcx sibling.
     */
    private int indexFormat;
    private String dbcName = null;
    /**
     * Null when the table has no memo, or when the memo file is missing and session mode 1 lets
     * the load go on. Memo reads then return null and writing a memo value throws.
     */
    private DbfMemoFile memoFile = null;
    /**
     * Header byte 28 bit 0, also forced on for file type 245. It decides whether DBFIndex opens a
     * production index and whether collectIndexFiles looks for the structural index.
     */
    private boolean hasCdxFlag;
    private boolean hasMemo = false;
    /**
     * 1, 2 or 4 as loadTable derives it from the file type. DbfMemoFile.locate uses it to find the
     * memo file.
     */
    private int memoVersion = 0;
    /**
     * Starts true, so the first writeRecordCount of an instance also stamps the last-update date;
     * later calls write only the count.
     */
    private boolean headerDirty = true;
    /**
     * File offset of record 1: the fixed header, the descriptors, the terminator byte and any
     * container backlink and array block.
     */
    private int headerLength = 0;
    /**
     * Row offset of the _NullFlags bytes, or 0 when there are none. Offset 0 is the deletion byte,
     * so the null-bit checks test for a value above 0.
     */
    private int nullFlagsOffset;
    /**
     * Null when no field auto-increments; otherwise the auto-increment fields in descriptor order.
     */
    private DbfField[] autoIncFields = null;
    private static final String MEMO_INDEX_NAME = "dbn";
    private static final String INDICES_NAME = "INDICES";
    private static final String IDS_NAME = "ids";
    private static final String INDEX_FILES_NAME = "INDEXFILES";

    /**
     * Record numbers are file record numbers as they stand; recordOffset turns them into byte
     * positions.
     */
    protected final long toPhysicalRecord(long recordNo) throws SQLException {
        return recordNo;
    }

    /**
     * Moves by delta with no upper bound and clamps below 0, so record 3 moved by -5 gives 0.
     */
    protected final long offsetRecord(AbstractCursor context, long recordNo, long delta) throws SQLException {
        long target = recordNo + delta;
        if (target < 0L) {
            target = 0L;
        }

        return target;
    }

    protected ObjectPool getPool() {
        return openTables;
    }

    protected static final void releasePool() {
        // Releases every pooled table; any instance still in use must be reopened through
        // openTable afterwards.
        openTables.releaseAll();
    }

    /**
     * Takes a pooled instance for the file. The acquire call can wait up to session.timeout and
     * then returns DbConstants.SENTINEL_OBJECT instead of a table.
     */
    protected static final DbfTable openTable(int accessMode, FileNode dbfFile, int poolFlags, Session session) throws SQLException {
        // Tables of the same file under a different access mode get separate pool entries, because
        // the key includes the mode.
        String key = AbstractTable.buildKeyPrefix(dbfFile, accessMode);
        Object result = openTables.getOrCreate(key, accessMode, dbfFile, poolFlags, session);
        if (result == DbConstants.SENTINEL_OBJECT) {
            throw SQLState.SQLException(new StringBuffer().append("Timeout Interrupted Exception: beyond ").append(session.timeout).append(" msecs to open a table of ").append(dbfFile.getBaseName()).append(".").toString(), 721152);
        }
        return (DbfTable) result;
    }

    /**
     * openTable under the name the connection (DbfDatabase) calls it by.
     */
    protected static final DbfTable openHandle(int accessMode, FileNode dbfFile, int poolFlags, Session session) throws SQLException {
        return openTable(accessMode, dbfFile, poolFlags, session);
    }

    /**
     * The superclass closes first, then the files and indexes; the name index is dropped even if
     * either step throws.
     */
    public void close() throws SQLException {
        try {
            super.close();
            this.closeResources();
        } finally {
            this.setNameIndex((NameIndexMap) null);
        }

    }

    /**
     * Maps header byte 29 to a Java charset name. Several ids share a name, and an id in 0..255
     * with no case gives null, after which loadTable falls back to the session charset. Ids above
     * 255 throw.
     */
    private static final String codePageName(short codePageId) throws SQLException {
        if (codePageId > 255) {
            throw SQLState.SQLException(new StringBuffer().append("DBF driver doesn't know what's the meaning of CodePageID ").append(codePageId).append(". Please email support@vendor.example a dbf sample file and tell him what's your local charset for support.").toString(), 786688);
        }
        String codeName;
        switch (codePageId) {
            case 1:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 21:
            case 23:
            case 24:
            case 25:
            case 27:
            case 30:
            case 33:
                codeName = "Cp437";
                break;
            case 2:
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 22:
            case 26:
            case 29:
            case 37:
                codeName = "Cp850";
                break;
            case 3:
                codeName = "Cp1252";
                break;
            case 4:
                codeName = "MacSymbol";
                break;
            case 6:
            case 7:
            case 19:
            case 28:
            case 36:
            case 122:
                codeName = "GBK";
                break;
            case 8:
            case 102:
                codeName = "Cp865";
                break;
            case 31:
            case 34:
            case 35:
            case 100:
                codeName = "Cp852";
                break;
            case 32:
            case 104:
                codeName = "Cp895";
                break;
            case 38:
            case 101:
                codeName = "Cp866";
                break;
            case 103:
                codeName = "Cp861";
                break;
            case 105:
                codeName = "Mazovia";
                break;
            case 106:
                codeName = "Cp737";
                break;
            case 107:
                codeName = "Cp857";
                break;
            case 108:
                codeName = "Cp863";
                break;
            case 120:
                codeName = "Big5_HKSCS";
                break;
            case 121:
                codeName = "Cp949";
                break;
            case 123:
                codeName = "MS932";
                break;
            case 124:
                codeName = "Cp874";
                break;
            case 125:
                codeName = "Cp1255";
                break;
            case 126:
                codeName = "Cp1256";
                break;
            case 150:
                codeName = "KOI8_R";
                break;
            case 151:
                codeName = "MacCentralEurope";
                break;
            case 152:
                codeName = "MacGreek";
                break;
            case 200:
                codeName = "Cp1250";
                break;
            case 201:
                codeName = "Cp1251";
                break;
            case 202:
                codeName = "Cp1254";
                break;
            case 203:
                codeName = "Cp1253";
                break;
            case 204:
                codeName = "Cp1257";
                break;
            default:
                codeName = null;
                break;
        }

        return codeName;
    }

    /**
     * Reverse of codePageName, used to write new headers. It picks one id per name (Cp437 gives 1
     * although 9, 11 and others also read as Cp437) and accepts aliases: Cp620 and Mazovia give
     * 105, Cp950 and BIG5 give 120, MS936 and GB18030 give 122, MS874 gives 124. Null or any other
     * name gives 0.
     */
    protected static final short codePageId(String codePageName) {
        if (codePageName == null) {
            return 0;
        } else if (codePageName.equals("Cp437")) {
            return 1;
        } else if (codePageName.equals("Cp850")) {
            return 2;
        } else if (codePageName.equals("Cp1252")) {
            return 3;
        } else if (codePageName.equals("MacSymbol")) {
            return 4;
        } else if (codePageName.equals("Cp852")) {
            return 100;
        } else if (codePageName.equals("Cp865")) {
            return 102;
        } else if (codePageName.equals("Cp866")) {
            return 101;
        } else if (codePageName.equals("Cp861")) {
            return 103;
        } else if (codePageName.equals("Cp895")) {
            return 104;
        } else if (!codePageName.equals("Cp620") && !codePageName.equals("Mazovia")) {
            if (codePageName.equals("Cp737")) {
                return 106;
            } else if (codePageName.equals("Cp857")) {
                return 107;
            } else if (codePageName.equals("KOI8_R")) {
                return 150;
            } else if (codePageName.equals("MacCentralEurope")) {
                return 151;
            } else if (codePageName.equals("MacGreek")) {
                return 152;
            } else if (codePageName.equals("Cp1250")) {
                return 200;
            } else if (codePageName.equals("Cp1251")) {
                return 201;
            } else if (codePageName.equals("Cp1254")) {
                return 202;
            } else if (codePageName.equals("Cp1253")) {
                return 203;
            } else if (codePageName.equals("Cp863")) {
                return 108;
            } else if (!codePageName.equals("Cp950") && !codePageName.equals("BIG5") && !codePageName.equals("Big5_HKSCS")) {
                if (codePageName.equals("Cp949")) {
                    return 121;
                } else if (!codePageName.equals("GBK") && !codePageName.equals("MS936") && !codePageName.equals("GB18030")) {
                    if (codePageName.equals("MS932")) {
                        return 123;
                    } else if (!codePageName.equals("Cp874") && !codePageName.equals("MS874")) {
                        if (codePageName.equals("Cp1255")) {
                            return 125;
                        } else if (codePageName.equals("Cp1256")) {
                            return 126;
                        } else {
                            return (short) (codePageName.equals("Cp1257") ? 204 : 0);
                        }
                    } else {
                        return 124;
                    }
                } else {
                    return 122;
                }
            } else {
                return 120;
            }
        } else {
            return 105;
        }
    }

    /**
     * Writes the current date into header bytes 1..3 as year minus 1900, month and day. For types
     * 3 and 131, or an access mode with bit 0x4000, a year value above 100 drops by 100, so 123 is
     * stored as 23.
     */
    private static final void encodeLastUpdate(byte[] hdr, short fileType, int accessMode) {
        Date now = ValueConverter.toSqlDate(Clock.now());
        int year = DateCodec.getYear(now) - 1900;
        if (year > 100 && (fileType == 3 || fileType == 131 || (accessMode & 0x4000) != 0)) {
            year -= 100;
        }

        hdr[1] = (byte) year;
        hdr[2] = (byte) DateCodec.getMonth(now);
        hdr[3] = (byte) DateCodec.getDay(now);
    }

    /**
     * Bit n of the flags lives in byte n / 8, mask 1 << (n % 8); bit 10 reads byte headerOffset +
     * 1 with mask 4.
     */
    private static final boolean isNullBit(byte[] header, int headerOffset, int nullBitIndex) {
        return (header[headerOffset + nullBitIndex / 8] & 1 << nullBitIndex % 8) != 0;
    }

    /**
     * Clearing XORs the mask with 0xff, so bit 10 is cleared by ANDing byte headerOffset + 1 with
     * 0xFB.
     */
    private static final void setNullBit(byte[] header, int headerOffset, int nullBitIndex, boolean isNull) {
        int index = headerOffset + nullBitIndex / 8;
        if (isNull) {
            header[index] |= 1 << nullBitIndex % 8;
        } else {
            header[index] &= 0xff ^ 1 << nullBitIndex % 8;
        }
    }

    /**
     * Blanks one field of a whole row, with field.offset counted from the row start; false means
     * the type has no blank form and nothing was written.
     */
    private static final boolean blankField(byte[] record, int headerOffset, DbfField field) {
        return fillBlankField(record, headerOffset + field.offset, field.getLength(), field);
    }

    /**
     * Fills a field with its empty form by type: spaces, zeros, or spaces with a trailing zero
     * length byte. Returns false for a type none of the cases lists, which writeFieldValue turns
     * into an error for null values.
     */
    private static final boolean fillBlankField(byte[] dest, int destPos, int length, DbfField field) {
        switch (field.dbfType) {
            // For these types, a 10-byte field (the textual memo pointer width) is blanked with
            // spaces; any other length falls through into the zero-fill group.
            case 48:
            case 71:
            case 77:
            case 80:
                if (length == 10) {
                    for (int i = destPos; i < destPos + length; i++) {
                        dest[i] = 32;
                    }
                    break;
                }
            case 49:
            case 50:
            case 64:
            case 65:
            case 66:
            case 73:
            case 74:
            case 79:
            case 84:
            case 88:
            case 89:
            case 106:
                for (int i = destPos; i < destPos + length; i++) {
                    dest[i] = 0;
                }
                break;
            case 67:
            case 68:
            case 70:
            case 76:
            case 78:
            case 99:
            case 100:
            case 102:
            case 108:
            case 110:
                for (int i = destPos; i < destPos + length; i++) {
                    dest[i] = 32;
                }
                break;
            // Types 81 and 86 with sqlType -1 are all spaces. Otherwise the last byte is the
            // stored length, and 0 there is what readValue reads as a NULL value for file type 50.
            case 81:
            case 86:
                if (field.getSqlType() == -1) {
                    for (int i = destPos; i < destPos + length; i++) {
                        dest[i] = 32;
                    }
                    break;
                }
                for (int i = destPos; i < destPos + length - 1; i++) {
                    dest[i] = 32;
                }
                dest[destPos + length - 1] = 0;
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Marks the table as closing (state 4), drops the header lock, closes the data and memo files,
     * then releases the cache and indexes. The state goes back to 1 even if a step throws.
     */
    private synchronized void closeResources() throws SQLException {
        try {
            this.state = 4;
            if (this.headerLock != null) {
                this.headerLock = null;
            }

            // A close failure of the data file propagates, but the reference is cleared first so a
            // later close doesn't retry it.
            if (this.dataFile != null) {
                try {
                    this.dataFile.close();
                } finally {
                    this.dataFile = null;
                }
            }

            // Errors from closing the memo file are swallowed so cache and index release still
            // run.
            if (this.memoFile != null) {
                try {
                    this.memoFile.close();
                } catch (Exception ignored) {
                } finally {
                    this.memoFile = null;
                }
            }

            this.releaseCache();
            this.closeIndexes();
        } finally {
            this.state = 1;
        }

    }

    /**
     * Closes this class's index file set, ignoring its errors, before the superclass releases its
     * own index state.
     */
    protected void closeIndexes() {
        if (this.indexSet != null) {
            try {
                this.indexSet.close();
            } catch (Exception ignored) {
            } finally {
                this.indexSet = null;
            }
        }

        super.closeIndexes();
    }

    /**
     * The header has two layouts: a 32- or 68-byte fixed header, 32- or 48-byte field descriptors,
     * and an 11- or 32-byte name area at each descriptor's start. Every header offset in this
     * class is computed from these three sizes.
     */
    private static int headerSize(boolean extendedHeader) {
        return extendedHeader ? 68 : 32;
    }

    private static int descriptorSize(boolean extendedHeader) {
        return extendedHeader ? 48 : 32;
    }

    private static int fieldNameLength(boolean extendedHeader) {
        return extendedHeader ? 32 : 11;
    }

    /**
     * Fills a DbfField from one descriptor. The extended layout keeps length and scale at bytes 33
     * and 34; the short layout keeps them at 16 and 17 and, for file types 48, 49 and 50, a flag
     * byte at 18 with auto-increment data at 19..23.
     */
    private static void readFieldDescriptor(DbfField field, byte[] header, int headerOffset, boolean extendedHeader, short fileType) throws SQLException {
        // Nullability starts at 1; only the flag byte of file types 48, 49 and 50 changes it
        // below.
        field.setNullability(1);
        // The name runs to the first zero byte within the name area, so a full 11-byte name has no
        // terminator.
        field.setName(ArrayUtils.copyUntil(header, headerOffset, fieldNameLength(extendedHeader), (byte) 0));
        field.dbfType = header[headerOffset + fieldNameLength(extendedHeader)];
        field.setSqlType(DbfField.sqlTypeOf(field.dbfType, extendedHeader, fileType));
        if (extendedHeader) {
            field.setLength(ByteCodec.toUnsigned(header[headerOffset + 33]));
            field.setScale(ByteCodec.toUnsigned(header[headerOffset + 34]));
            // Decimal sqlTypes 2 and 3 with a scale lose one display position to the decimal
            // point: length 10, scale 2 gives display size 9.
            if (field.getSqlType() == 3 || field.getSqlType() == 2) {
                if (field.getScale() > 0) {
                    field.setDisplaySize(field.getLength() - 1);
                } else {
                    field.setDisplaySize(field.getLength());
                }
            }

            // Type 43 is the auto-increment form of the extended layout; its next value sits at
            // descriptor bytes 42..45 and the step is always 1.
            if (field.dbfType == 43) {
                field.setAutoIncrement(true);
                field.nextValue = ByteCodec.readInt(header, headerOffset + 42, 4);
                field.step = 1;
            }
        } else {
            // For the character and binary sqlTypes (-3, -2, 1, 12), byte 17 is not a scale but
            // may be the high byte of a length above 255, as writeFieldDescriptor stores it.
            switch (field.getSqlType()) {
                case -3:
                case -2:
                case 1:
                case 12:
                    // File type 3 reads only the one-byte length. Other types read two bytes, and
                    // a two-byte value above 1024 is replaced by the single byte at 16.
                    switch (fileType) {
                        case 3:
                            field.setLength(ByteCodec.toUnsigned(header[headerOffset + 16]));
                            break;
                        default:
                            field.setLength(ByteCodec.readInt(header, headerOffset + 16, 2));
                            if (field.getLength() > 1024) {
                                field.setLength(ByteCodec.toUnsigned(header[headerOffset + 16]));
                            }
                            break;
                    }

                    field.setScale(0);
                    break;
                default:
                    // Every other sqlType reads a one-byte length and a one-byte scale.
                    field.setLength(ByteCodec.toUnsigned(header[headerOffset + 16]));
                    field.setScale(ByteCodec.toUnsigned(header[headerOffset + 17]));
                    if (field.getSqlType() != 3 && field.getSqlType() != 2) {
                        break;
                    }
                    if (field.getScale() > 0) {
                        field.setDisplaySize(field.getLength() - 1);
                        break;
                    }
                    field.setDisplaySize(field.getLength());
                    break;
            }

            // Only file types 48, 49 and 50 carry the flag byte at 18.
            switch (fileType) {
                case 48:
                case 49:
                case 50:
                    // A flag value of exactly 12 marks auto-increment. Any other value is a bit
                    // set: 2 nullable, 1 system (hidden), 4 binary.
                    if (header[headerOffset + 18] == 12) {
                        field.setAutoIncrement(true);
                        // An 8-byte auto-increment field keeps its next value in header bytes
                        // 20..27, which loadTable reads after all descriptors, so only
                        // placeholders are set here.
                        if (field.getLength() == 8) {
                            field.nextValue = 1L;
                            field.step = 1;
                        } else {
                            field.nextValue = ByteCodec.readInt(header, headerOffset + 19, 4);
                            field.step = ByteCodec.toUnsigned(header[headerOffset + 23]);
                        }

                        field.binary = true;
                    } else {
                        // A system field is hidden from statements; loadTable also checks whether
                        // it is _NullFlags or a hidden key field.
                        field.nullable = (header[headerOffset + 18] & 2) != 0;
                        field.systemField = (header[headerOffset + 18] & 1) != 0;
                        if (field.systemField) {
                            field.setHidden(true);
                        }

                        field.binary = (header[headerOffset + 18] & 4) != 0;
                    }

                    // Reported nullability is taken from the flag bit before types 81 and 86 are
                    // forced nullable below. Being nullable gives those types a null bit in
                    // loadTable, which file type 50 uses to mark a value shorter than the field.
                    field.setNullability(field.nullable ? 1 : 0);
                    switch (field.dbfType) {
                        case 81:
                        case 86:
                            field.nullable = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Writes one descriptor into header at headerOffset; the caller clears the buffer first, so
     * bytes not written here stay zero. The layout mirrors readFieldDescriptor.
     */
    private static void writeFieldDescriptor(byte[] header, int headerOffset, DbfField field, boolean extendedHeader, boolean isVfp, boolean hasFieldFlags, boolean isDbase, short fileType, String encoding) {
        byte[] fieldNameBytes = field.getNameBytes(encoding);
        // Names longer than the name area are cut to 11 or 32 bytes; shorter ones leave the
        // cleared zeros as terminator.
        ArrayUtils.copy(fieldNameBytes, 0, header, headerOffset, fieldNameBytes.length > fieldNameLength(extendedHeader) ? fieldNameLength(extendedHeader) : fieldNameBytes.length);
        header[headerOffset + fieldNameLength(extendedHeader)] = field.dbfType;
        if (extendedHeader) {
            // In the extended layout an auto-increment field of type 73 gets its type byte
            // rewritten to 43, with byte 42 seeded to 1, the form readFieldDescriptor recognises.
            if (field.isAutoIncrement() && header[headerOffset + fieldNameLength(extendedHeader)] == 73) {
                header[headerOffset + 32] = 43;
                header[headerOffset + 42] = 1;
            }

            header[headerOffset + 33] = (byte) field.getLength();
            header[headerOffset + 34] = (byte) field.getScale();
        } else {
            // The field's row offset goes into bytes 12..15 only for short-layout tables classed
            // as isVfp or isDbase, and never for file types 3 and 4.
            if (fileType != 3 && fileType != 4 && (isVfp || isDbase)) {
                ByteCodec.writeInt(field.offset, header, headerOffset + 12, 4);
            }

            header[headerOffset + 16] = (byte) field.getLength();
            // A length above 255 puts its high byte at 17 in place of the scale: length 300 writes
            // 44 at 16 and 1 at 17.
            if (field.getLength() > 255) {
                header[headerOffset + 17] = (byte) (field.getLength() >>> 8);
            } else {
                header[headerOffset + 17] = (byte) field.getScale();
            }

            // Only file types that createTableWithFields gives hasFieldFlags (2, 48, 49, 50, 245,
            // 251) get a flag byte at 18.
            if (hasFieldFlags) {
                int flags = 0;
                if (field.nullable) {
                    flags |= 2;
                }

                if (field.systemField) {
                    flags |= 1;
                }

                if (field.binary) {
                    flags |= 4;
                }

                // Auto-increment adds 12 to the flags and normalizes the counter: a next value of
                // 0 or below becomes 1, and a step of 0 or below, or 255 or above, becomes 1.
                if (field.isAutoIncrement()) {
                    flags |= 0xc;
                    if (field.nextValue <= 0L) {
                        field.nextValue = 1L;
                    }

                    if (field.step <= 0 || field.step >= 255) {
                        field.step = 1;
                    }

                    // A 4-byte counter is stored in the descriptor; an 8-byte one goes into header
                    // bytes 20..27, which createTableWithFields writes.
                    if (field.getLength() != 8) {
                        ByteCodec.writeLong(field.nextValue, header, headerOffset + 19, 4);
                        header[headerOffset + 23] = (byte) field.step;
                    }
                }

                header[headerOffset + 18] = (byte) flags;
            }
        }

    }

    /**
     * Creates the table file and copies a raw stream into it as the whole file content. Returns 1,
     * the number of files created, or 0 when checkFileCreate refuses.
     */
    protected static final int createFromStream(boolean create, FileNode table, InputStream stream, int accessMode, Session session) throws SQLException {
        if (!AbstractTable.checkFileCreate(2, create, table, true)) {
            return 0;
        }
        String key = AbstractTable.buildKeyPrefix(table, accessMode);
        try {
            // Claiming the pool key with a timeout fails while the table is open, so an open table
            // is never overwritten.
            if (!openTables.acquireWithTimeout(key, session.timeout)) {
                throw SQLState.SQLException(new StringBuffer().append("Failed to create table ").append(table).append(" because it's open.").toString(), 4097);
            }
            FileOpener.create(table, null, accessMode, session);
            AbstractLobStream dataStream = FileOpener.open(table, 0, accessMode, session);
            try {
                dataStream.writeStream(0L, stream);
            } finally {
                dataStream.close();
                dataStream = null;
            }

            return 1;
        } finally {
            // Runs on every exit, including when the pool claim failed, and hands the key back to
            // openTables.
            openTables.acquire(key);
        }
    }

    /**
     * Block size for a new memo file: 64 unless the session sets blockSize or BLOCKSIZE. A value
     * that isn't a short makes Short.parseShort throw NumberFormatException.
     */
    protected static short getBlockSize(short fileType, Session session) {
        short nBlockSize = 64;
        String blockSize = session.getProperty("blockSize");
        if (blockSize == null) {
            blockSize = session.getProperty("BLOCKSIZE");
        }

        if (blockSize != null) {
            nBlockSize = Short.parseShort(blockSize, 10);
            // For these file types a negative value becomes 1 and values up to 32 count blocks of
            // 512 bytes (2 gives 1024). For others values below 64 count blocks of 64 bytes (8
            // gives 512).
            switch (fileType) {
                case 2:
                case 48:
                case 49:
                case 50:
                case 245:
                case 251:
                    if (nBlockSize < 0) {
                        nBlockSize = 1;
                        break;
                    }

                    if (nBlockSize <= 32) {
                        nBlockSize *= 512;
                    }
                    break;
                default:
                    if (nBlockSize < 64) {
                        nBlockSize *= 64;
                    }
                    break;
            }
        }

        return nBlockSize;
    }

    /**
     * Creates a table from the session's versionNumber property, block size, charset and
     * allowLowerCaseFieldName (default true), then hands off to createTableWithFields.
     */
    protected static final int createTable(int accessMode, boolean create, FileNode table, AbstractValueList columns, ObjectArrayList longNames, int poolFlags, Session session) throws SQLException {
        short fileType = 48;
        boolean extended = false;
        String fileTypeStr = Session.findProperty(session.properties, "versionNumber", "Version Number");
        if (fileTypeStr != null) {
            // The four-character value DB2K selects file type 4 with the extended header. Any
            // other value is read as hex, so 30 gives 48 and 8B gives 139, and text that isn't hex
            // throws NumberFormatException.
            if (fileTypeStr.length() == 4 && "DB2K".equalsIgnoreCase(fileTypeStr)) {
                fileType = 4;
                extended = true;
            } else {
                fileType = Short.parseShort(fileTypeStr, 16);
            }
        }

        return createTableWithFields(accessMode, create, table, columns, longNames, Session.getBooleanProperty(session.properties, "allowLowerCaseFieldName", true), fileType, getBlockSize(fileType, session), codePageId(session.charset), extended, poolFlags, session);
    }

    /**
     * Writes a new, empty table file: a zero header placeholder, one descriptor per column, an
     * optional _NullFlags descriptor, the terminator, an optional container backlink and array
     * block, and finally the real header. It then creates the memo file and long-name file where
     * needed and returns the number of files created.
     */
    protected static final int createTableWithFields(int accessMode, boolean create, FileNode table, AbstractValueList columns, ObjectArrayList longNames, boolean allowLowerCase, short fileType, short blockSize, short codePageId, boolean extendedHeader, int poolFlags, Session session) throws SQLException {
        if (!AbstractTable.checkFileCreate(accessMode, create, table, true)) {
            return 0;
        }
        // The pool key here is built from poolFlags, while createFromStream builds it from
        // accessMode.
        String key = AbstractTable.buildKeyPrefix(table, poolFlags);
        try {
            if (!openTables.acquireWithTimeout(key, session.timeout)) {
                throw SQLState.SQLException(new StringBuffer().append("Failed to create table ").append(table).append(" because it's open.").toString(), 4097);
            }
            boolean isDbase = false;
            boolean isVfp = false;
            boolean hasFieldFlags = false;
            boolean hasMemo = false;
            // The table has a memo when any column is a memo column; that decides the file type
            // variants chosen below.
            for (int i = 0; i < columns.size(); i++) {
                if (((Column) columns.get(i)).isMemo()) {
                    hasMemo = true;
                    break;
                }
            }

            // Switches the file type between its memo and memo-less variant to match the columns:
            // 3 becomes 131 with a memo, 131, 229 and 245 become 3 without one, 139 becomes 4
            // without one, and so on.
            switch (fileType) {
                case 3:
                    if (hasMemo) {
                        fileType = 131;
                    }
                    break;
                case 4:
                    if (hasMemo) {
                        if (extendedHeader) {
                            fileType = 140;
                            break;
                        }
                        fileType = 139;
                    }
                    break;
                case 67:
                    if (hasMemo) {
                        fileType = 179;
                    }
                    break;
                case 99:
                case 142:
                    if (hasMemo) {
                        fileType = 203;
                    }
                    break;
                case 123:
                case 139:
                    if (!hasMemo) {
                        fileType = 4;
                    }
                    break;
                case 131:
                case 229:
                case 245:
                    if (!hasMemo) {
                        fileType = 3;
                    }
                    break;
                case 179:
                    if (!hasMemo) {
                        fileType = 67;
                    }
                    break;
                case 203:
                    if (!hasMemo) {
                        fileType = 142;
                    }
                    break;
                default:
                    break;
            }

            // Types 48, 49, 50 and 245 are isVfp and fall through, so they also get hasFieldFlags.
            // 2 and 251 get flags only; the remaining listed types are isDbase.
            switch (fileType) {
                case 48:
                case 49:
                case 50:
                case 245:
                    isVfp = true;
                case 2:
                case 251:
                    hasFieldFlags = true;
                    break;
                case 3:
                case 131:
                    isDbase = true;
                    break;
                case 4:
                case 67:
                case 99:
                case 123:
                case 139:
                case 140:
                case 142:
                case 179:
                case 203:
                    isDbase = true;
                    break;
                case 5:
                    isDbase = true;
                    break;
                default:
                    break;
            }

            int nullableCount = 0;
            boolean hasArrays = false;
            // The header is first written as zeros so descriptors can follow at the right offset.
            // The real header overwrites it once headerLength and the record length are known.
            FileOpener.create(table, null, poolFlags, session);
            AbstractLobStream dataStream = FileOpener.open(table, 0, poolFlags, session);
            byte[] header = new byte[headerSize(extendedHeader)];
            dataStream.writeAt(0L, header, 0, headerSize(extendedHeader));
            int pos = headerSize(extendedHeader);
            DbfField autoIncField = null;
            // Byte 0 of every record is the deletion mark, so the first field starts at 1.
            int fieldStart = 1;
            for (int i = 0; i < columns.size(); i++) {
                // One buffer is reused for every descriptor and must be cleared each time, because
                // writeFieldDescriptor leaves unused bytes untouched.
                ArrayUtils.clear(header, 0, descriptorSize(extendedHeader));
                Object definition = columns.get(i);
                DbfField field;
                // A column already given as a DbfField is reused as it is, only renumbered and
                // placed at the running offset.
                if (definition instanceof DbfField) {
                    field = (DbfField) definition;
                    field.setPosition(i);
                    field.offset = fieldStart;
                } else {
                    DataType column = (DataType) definition;
                    field = new DbfField(i, fieldStart);
                    try {
                        DbfField.fromDefinition(field, column, extendedHeader, isVfp, isDbase, allowLowerCase, session.charset);
                        // 'B' reads as a binary memo in type 139 (sqlTypeOf): a double is 'O' there.
                        if (fileType == 139 && field.dbfType == 'B') {
                            field.dbfType = 'O';
                        }
                    } catch (SQLException e) {
                        // A refused column leaves no file behind.
                        dataStream.close();
                        table.delete();
                        throw e;
                    }
                    // The caller's list now holds the DbfField. The array-block loop below casts
                    // every entry to DbfField and relies on this.
                    columns.set(i, field);
                }

                // Counts fields that need a null bit; with field flags, such fields are also
                // marked nullable so the descriptor's bit 2 is set.
                if (field.getNullability() == 1 || field.nullable) {
                    nullableCount++;
                    if (hasFieldFlags) {
                        field.nullable = true;
                    }
                }

                // With a long-name list, the last column is written as a system binary field, so
                // loadTable will treat it as hidden.
                if (longNames != null && i == columns.size() - 1) {
                    field.systemField = true;
                    field.binary = true;
                }

                fieldStart += field.getLength();
                writeFieldDescriptor(header, 0, field, extendedHeader, isVfp, hasFieldFlags, isDbase, fileType, session.charset);
                if (field.isAutoIncrement()) {
                    autoIncField = field;
                }

                dataStream.writeAt(pos, header, 0, descriptorSize(extendedHeader));
                pos += descriptorSize(extendedHeader);
                hasArrays |= field.getSqlType() == 2003;
            }

            int fieldCount = columns.size();
            // Nullable fields of isVfp types other than 245 get a trailing hidden _NullFlags field
            // of one bit per nullable field: 9 nullable fields need (9 - 1) / 8 + 1 = 2 bytes.
            if (nullableCount > 0 && isVfp && fileType != 245) {
                ArrayUtils.clear(header, 0, descriptorSize(extendedHeader));
                DbfField nullFlags = new DbfField(fieldCount, fieldStart);
                nullFlags.setName("_NullFlags");
                nullFlags.dbfType = 48;
                nullFlags.setLength((nullableCount - 1) / 8 + 1);
                nullFlags.systemField = true;
                nullFlags.setHidden(true);
                nullFlags.binary = true;
                fieldStart += nullFlags.getLength();
                writeFieldDescriptor(header, 0, nullFlags, extendedHeader, isVfp, hasFieldFlags, isDbase, fileType, session.charset);
                dataStream.writeAt(pos, header, 0, descriptorSize(extendedHeader));
                pos += descriptorSize(extendedHeader);
                fieldCount++;
            }

            // The byte 13 terminates the descriptor list; loadTable's field-count formulas count
            // it.
            dataStream.writeByteAt(pos, 13);
            pos++;
            if (isVfp) {
                // backlink to the database container
                byte[] backlink = new byte[263];
                // The container name goes into the 263-byte backlink; with no container it stays
                // zero, which loadTable reads as none.
                if (table.getContainer() != null) {
                    ArrayUtils.copyInto(StringUtils.encode(table.getContainer().getName(), session.charset), backlink, 0);
                }

                dataStream.writeBytesAt(pos, backlink);
                pos += backlink.length;
            }

            // Each array field's getArrayInfo is serialized in column order, followed by the
            // block's length as an int. loadTable reads the length from the last 4 bytes before
            // headerLength and walks the block in the same order.
            if (hasArrays) {
                ByteArrayBuffer arrayInfo = new ByteArrayBuffer();
                for (int i = 0; i < columns.size(); i++) {
                    DbfField field = (DbfField) columns.get(i);
                    if (field.getSqlType() == 2003) {
                        ValueSerializer.writeValue(arrayInfo, field.getArrayInfo());
                    }
                }

                dataStream.writeAt(pos, arrayInfo.getBuffer(), 0, arrayInfo.size());
                pos += arrayInfo.size();
                dataStream.writeIntAt(pos, arrayInfo.size());
                pos += 4;
            }

            // headerLength is where record 1 starts.
            int headerLength = pos;
            // Types other than 48, 49 and 50 flag a memo with bit 0x80 of the type byte; those
            // three use bit 2 of byte 28 instead.
            switch (fileType) {
                case 48:
                case 49:
                case 50:
                    break;
                default:
                    if (hasMemo) {
                        fileType |= 0x80;
                    }
                    break;
            }

            ArrayUtils.clear(header);
            header[0] = (byte) fileType;
            encodeLastUpdate(header, fileType, poolFlags);
            // A header length above 65535 goes big-endian at 12..15 and bytes 8..9 stay 0, which
            // loadTable takes as the sign to read the large form.
            if (headerLength > 65535) {
                ByteCodec.writeIntBE(headerLength, header, 12, 4);
            } else {
                ByteCodec.writeShort((short) headerLength, header, 8);
            }

            if (fieldStart > 65535) {
                ByteCodec.writeIntBE(fieldStart, header, 16, 4);
            } else {
                ByteCodec.writeShort((short) fieldStart, header, 10);
            }

            byte tableFlags = 0;
            // An 8-byte auto-increment field keeps its next value as a double in header bytes
            // 20..27.
            if (autoIncField != null && autoIncField.getLength() == 8) {
                ByteCodec.writeLong(Double.doubleToLongBits(autoIncField.nextValue), header, 20, 8);
            }

            switch (fileType) {
                case 48:
                case 49:
                case 50:
                    if (hasMemo) {
                        tableFlags |= 2;
                    }
                    header[28] = tableFlags;
                    break;
                default:
                    break;
            }

            // The code page id is stored in byte 29 whatever the file type.
            header[29] = (byte) codePageId;
            // The extended form writes eight fixed signature bytes at 32..39. loadTable only
            // accepts the extended layout when non-zero bytes start at 32 and everything after the
            // first zero up to 63 is zero.
            if (extendedHeader) {
                header[32] = 68;
                header[33] = 66;
                header[34] = 87;
                header[35] = 73;
                header[36] = 78;
                header[37] = 85;
                header[38] = 83;
                header[39] = 48;
            }

            dataStream.writeAt(0L, header, 0, headerSize(extendedHeader));
            dataStream.close();
            dataStream = null;
            int fileCount = 1;
            if (hasMemo) {
                FileNode memoFileNode;
                // The memo file sits next to the table with an extension chosen by file type: fpt
                // for 48, 49, 50 and 245, smt for 229, dbt otherwise.
                switch (fileType) {
                    case 48:
                    case 49:
                    case 50:
                    case 245:
                        memoFileNode = table.withExtension("fpt");
                        break;
                    case 229:
                        memoFileNode = table.withExtension("smt");
                        break;
                    default:
                        memoFileNode = table.withExtension("dbt");
                        break;
                }

                // The memo file is created with DbfMemoFile.buildHeader as its content, using the
                // chosen block size.
                FileOpener.create(memoFileNode, DbfMemoFile.buildHeader(null, table.getBaseName(), fileType, blockSize, session.charset), poolFlags, session);
                fileCount++;
            }

            // The long field names go into a dbn sibling file.
            if (longNames != null) {
                LobData.writeColumns(table.withExtension("dbn"), longNames, poolFlags);
                fileCount++;
            }

            return fileCount;
        } finally {
            openTables.acquire(key);
        }
    }

    /**
     * Returns one column's value from a row. RowCounter columns go to readField, memo columns to
     * readMemoValue, and other fields are decoded in place, with NULL taken from the _NullFlags
     * bits.
     */
    protected Object readValue(Object row, Column column, int flags, String encoding) throws SQLException {
        BinaryValue binRow = (BinaryValue) row;
        Column handleCol = column.getTarget();
        this.ensureOpen();
        Object result;
        // Maps the column kind to a case number: 4 for a RowCounter, 2 for memo, 0 for a plain
        // field.
        switch (handleCol instanceof RowCounter ? 4 : handleCol.isMemo() ? 2 : 0) {
            case 2:
                result = this.readMemoValue(binRow.getBytes(), 0, (DbfField) handleCol, true, flags, encoding);
                break;
            case 4:
                result = this.readField(binRow, (RowCounter) handleCol);
                break;
            default: {
                DbfField field = (DbfField) handleCol;
                int rowOffset = 0;
                byte[] rowBytes = binRow.getBytes();
                // In file type 50, types 86 and 81 use their null bit to mean the stored value is
                // shorter than the field, with its length in the last byte. A clear bit returns
                // all field bytes.
                if (this.fileType == 50 && (field.dbfType == 86 || field.dbfType == 81)) {
                    int maxLen = field.getLength();
                    int offset;
                    // With the bit set, a stored length of 0 is NULL. A length of maxLen or more
                    // returns the first maxLen - 1 bytes trimmed as text, and anything less
                    // returns that many raw bytes: field length 10 with length byte 4 gives 4
                    // bytes.
                    if (isNullBit(rowBytes, rowOffset + this.nullFlagsOffset, field.nullBitIndex)) {
                        offset = rowOffset + field.offset;
                        short realLen = ByteCodec.toUnsigned(rowBytes[offset + maxLen - 1]);
                        if (realLen == 0) {
                            return null;
                        }

                        if (realLen >= maxLen) {
                            return ArrayShifter.trimToString(rowBytes, offset, maxLen - 1, (byte) 32, flags);
                        }

                        maxLen = realLen;
                    } else {
                        offset = rowOffset + field.offset;
                    }

                    return ArrayUtils.subArray(rowBytes, offset, maxLen);
                }

                // Only a nullable field of a table with _NullFlags can be NULL this way; otherwise
                // readFieldValue decides from the bytes alone.
                if (field.nullable && this.nullFlagsOffset > 0 && isNullBit(rowBytes, rowOffset + this.nullFlagsOffset, field.nullBitIndex)) {
                    return null;
                }

                // hasExtendedHeader is passed as binaryNumber, so extended tables decode integers,
                // doubles and timestamps in their big-endian sign-flipped forms.
                result = readFieldValue(rowBytes, rowOffset, field, this.hasExtendedHeader, this.nullFlagsOffset > 0, flags, encoding);
                break;
            }
        }

        // Text columns (sqlType -1 or 12) are converted with the table's code page only when the
        // caller gave no encoding.
        switch (handleCol.getSqlType()) {
            case -1:
            case 12:
                if (this.codePageName != null && encoding == null) {
                    result = ValueConverter.toStr(result, this.codePageName != null ? this.codePageName : encoding);
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Reads a memo value and, when decode is true and the raw result is bytes, turns it into the
     * column's object type: parsed nodes, a deserialized record, an array, XML or binary.
     * copyRecords passes false to keep the raw bytes.
     */
    private final Object readMemoValue(byte[] row, int rowOffset, DbfField field, boolean decode, int flags, String encoding) throws SQLException {
        Object obj = this.readMemoRaw(row, rowOffset, field, flags, encoding);
        if (decode && obj instanceof byte[]) {
            switch (field.getSqlType()) {
                case 1132:
                case 1134:
                    if (obj instanceof AbstractNode) {
                        return obj;
                    }

                    // sqlTypes 1132 and 1134 parse the text through ParserFactory.
                    return ParserFactory.parse(ValueConverter.toStr(obj, encoding), false, false);
                case 1133:
                    if (obj instanceof AbstractNode) {
                        return obj;
                    }

                    // sqlType 1133 is stored in binary form and rebuilt with RecordFactory and
                    // JsonCodec.
                    return RecordFactory.deserialize(ValueConverter.toBytes(obj, encoding), JsonCodec.getInstance());
                case 2000:
                    break;
                case 2003:
                    if (obj instanceof Object[]) {
                        return obj;
                    }

                    // Array values are stored serialized by ValueSerializer, as toFieldBytes wrote
                    // them for type 65.
                    return ValueSerializer.readValue(ValueConverter.toBytes(obj, encoding));
                case 2004:
                    if (this.fileType == 50) {
                        return obj;
                    }
                    break;
                case 2009:
                    if (obj instanceof Writable) {
                        return obj;
                    }

                    return XmlUtil.parse(ValueConverter.toStr(obj, encoding), (Session) null);
                default:
                    return obj;
            }

            // sqlType 2000, and 2004 outside file type 50, come back wrapped by
            // ValueConverter.toBinary.
            return ValueConverter.toBinary(obj);
        }

        return obj;
    }

    /**
     * Fetches a memo field's raw content. Type 86 keeps a prefix in the row and the rest in the
     * memo file; other memo types hold a pointer, in text or binary form, and the memo file
     * returns the whole value.
     */
    private final Object readMemoRaw(byte[] row, int rowOffset, DbfField field, int flags, String encoding) throws SQLException {
        // Type 86 layout: the last 2 bytes hold the full length, the 4 bytes before them a memo
        // pointer, and the bytes before that the value's start. An all-space field is NULL.
        if (field.dbfType == 86) {
            if (ArrayShifter.isBlank(row, rowOffset + field.offset, field.getLength(), (byte) 32)) {
                return null;
            }
            int length = ByteCodec.readInt(row, rowOffset + field.offset + field.getLength() - 2, 2);
            // Values shorter than fieldLength - 2 live entirely in the row: for a 20-byte field,
            // up to 17 bytes.
            if (length < field.getLength() - 2) {
                return ArrayShifter.trimToString(row, rowOffset + field.offset, length, (byte) 32, flags);
            }
            if (this.memoFile == null) {
                return null;
            }
            // Longer values keep their first fieldLength - 6 bytes in the row and the rest in the
            // memo. For a 20-byte field and a 30-byte value, the memo holds 30 - 14 = 16 bytes and
            // the row 14.
            int vcMemoPointer = ByteCodec.readInt(row, rowOffset + field.offset + field.getLength() - 6, 4);
            Object memoObj = this.memoFile.read(field, vcMemoPointer, length - (field.getLength() - 6), encoding);
            if (memoObj instanceof byte[]) {
                byte[] vcBytes = (byte[]) memoObj;
                byte[] bytes = new byte[field.getLength() - 6 + (vcBytes == null ? 0 : vcBytes.length)];
                System.arraycopy(row, rowOffset + field.offset, bytes, 0, field.getLength() - 6);
                if (vcBytes != null) {
                    System.arraycopy(vcBytes, 0, bytes, field.getLength() - 6, vcBytes.length);
                }

                return ArrayUtils.trimTrailing(bytes, (byte) 32);
            }

            return memoObj;
        }

        // Other memo types are NULL when their null bit is set or when there is no memo file.
        if (field.nullable && this.nullFlagsOffset > 0 && isNullBit(row, rowOffset + this.nullFlagsOffset, field.nullBitIndex) || this.memoFile == null) {
            return null;
        }

        int fieldOffset = rowOffset + field.offset;
        int memoPointer;
        int memoLength;
        // A 10-byte field whose byte 1 is 0 and byte 0 is in 0..8 holds a binary pointer: byte 0
        // of 0 means empty, the length sits at 2..5 and the pointer at 6..9.
        if (field.getLength() == 10 && row[fieldOffset + 1] == 0 && row[fieldOffset] >= 0 && row[fieldOffset] <= 8) {
            if (row[fieldOffset] == 0) {
                return null;
            }

            memoPointer = ByteCodec.readInt(row, fieldOffset + 6, 4);
            memoLength = ByteCodec.readInt(row, fieldOffset + 2, 4);
            if (memoPointer <= 0 || memoLength <= 0) {
                return null;
            }
        } else {
            // Otherwise the pointer is read by readIntField and the length is left open
            // (Integer.MAX_VALUE), so the memo file decides how much to return.
            memoPointer = readIntField(row, fieldOffset, field.getLength());
            memoLength = Integer.MAX_VALUE;
        }

        return this.memoFile.read(field, memoPointer, memoLength, encoding);
    }

    /**
     * Reads a memo pointer: a 10-byte field is either the binary form (byte 0 in 1..8, byte 1
     * zero, pointer at 6..9) or digits parsed by ValueConverter.toInt; other widths are binary
     * integers.
     */
    private static final int readIntField(byte[] row, int fieldOffset, int fieldLength) throws SQLException {
        switch (fieldLength) {
            case 10:
                if (row[fieldOffset + 1] == 0 && row[fieldOffset] > 0 && row[fieldOffset] <= 8) {
                    return ByteCodec.readInt(row, fieldOffset + 6, 4);
                }

                return ValueConverter.toInt(ArrayUtils.subArray(row, fieldOffset, fieldLength), null);
            default:
                return ByteCodec.readInt(row, fieldOffset, fieldLength);
        }
    }

    /**
     * Stores a memo pointer in the row in the form readIntField and readMemoRaw read back: binary
     * for non-10-byte fields and memo type 4, otherwise digits right-aligned with spaces.
     */
    private static final void writeMemoPointer(DbfMemoFile memoFile, int memoPointer, DbfField field, Object obj, byte[] row, int fieldOffset, int fieldLength, String encoding) throws SQLException {
        switch (fieldLength) {
            case 10: {
                // Memo type 4 uses the binary 10-byte form: byte 0 is 8 with a pointer, or 0 with
                // length and pointer cleared, and the value's byte length is stored at 2..5.
                if (memoFile.table.getMemoType() == 4) {
                    int memoLength;
                    if (memoPointer > 0) {
                        row[fieldOffset] = 8;
                        byte[] bytes = toFieldBytes(field, obj, encoding);
                        memoLength = bytes == null ? 0 : bytes.length;
                    } else {
                        row[fieldOffset] = 0;
                        memoLength = 0;
                        memoPointer = 0;
                    }

                    row[fieldOffset + 1] = 0;
                    ByteCodec.writeInt(memoPointer, row, fieldOffset + 6, 4);
                    ByteCodec.writeInt(memoLength, row, fieldOffset + 2, 4);
                    break;
                }

                // The digits are right-aligned with spaces: pointer 123 becomes seven spaces then
                // 123. A pointer wider than 10 digits would write nothing of padding and overrun
                // nothing less than its digits.
                byte[] memoPointerBytes = StringUtils.encode(new StringBuffer().append(memoPointer).append("").toString(), encoding);
                int i = 0;
                while (i < 10 - memoPointerBytes.length) {
                    row[fieldOffset] = 32;
                    i++;
                    fieldOffset++;
                }

                int j = 0;
                while (j < memoPointerBytes.length) {
                    row[fieldOffset] = memoPointerBytes[j];
                    j++;
                    fieldOffset++;
                }
                break;
            }
            default:
                ByteCodec.writeInt(memoPointer, row, fieldOffset, fieldLength);
                break;
        }

    }

    /**
     * Zeroes a memo field's pointer when it has one and reports whether the row changed.
     * repairMemo uses it so rows stop pointing into a memo file that no longer holds their data.
     */
    private static final boolean clearFieldIfSet(byte[] row, int rowOffset, DbfField field) throws SQLException {
        // For type 86 only the pointer part is cleared, and only when the value was long enough to
        // have spilled into the memo file; the inline prefix and the length stay.
        if (field.dbfType == 86) {
            if (ArrayShifter.isBlank(row, rowOffset + field.offset, field.getLength(), (byte) 32)) {
                return false;
            } else if (ByteCodec.readInt(row, rowOffset + field.offset + field.getLength() - 2, 2) < field.getLength() - 2) {
                return false;
            } else if (ByteCodec.readInt(row, rowOffset + field.offset + field.getLength() - 6, 4) > 0) {
                ArrayUtils.clear(row, rowOffset + field.offset + field.getLength() - 6, 4);
                return true;
            } else {
                return false;
            }
        }

        if (readIntField(row, rowOffset + field.offset, field.getLength()) > 0) {
            ArrayUtils.clear(row, rowOffset + field.offset, field.getLength());
            return true;
        }

        return false;
    }

    /**
     * Undoes encodeSignedInt: a positive stored word gets the top bit set and any other word has
     * it cleared, so stored 0x80000005 reads as 5, 0x7FFFFFFB as -5, and the blank 0 as 0.
     */
    private static final int readSignedInt(byte[] row, int rowOffset, int fieldLength) {
        int storedInt = ByteCodec.readIntBE(row, rowOffset, fieldLength);
        int realInt;
        if (storedInt > 0) {
            realInt = storedInt | Integer.MIN_VALUE;
        } else {
            realInt = storedInt & Integer.MAX_VALUE;
        }

        return realInt;
    }

    /**
     * Values from 0 up get the top bit set and negative ones have it cleared: 0 becomes
     * 0x80000000, 5 becomes 0x80000005 and -5 becomes 0x7FFFFFFB. The bytes are written big-endian.
     */
    private static final byte[] encodeSignedInt(int realInt) {
        int storedInt;
        if (realInt >= 0) {
            storedInt = realInt | Integer.MIN_VALUE;
        } else {
            storedInt = realInt & Integer.MAX_VALUE;
        }

        return ByteCodec.intToBytes(storedInt);
    }

    /**
     * Same scheme for 8 bytes, used for binary doubles: a positive stored word gets the top bit
     * set and other words have it cleared.
     */
    private static final long readSignedLong(byte[] row, int rowOffset, int fieldLength) {
        long storedLong = ByteCodec.readLongBE(row, rowOffset, fieldLength);
        long realLong;
        if (storedLong > 0L) {
            realLong = storedLong | Long.MIN_VALUE;
        } else {
            realLong = storedLong & Long.MAX_VALUE;
        }

        return realLong;
    }

    /**
     * Encodes a double's bit pattern so big-endian byte order sorts like the numbers: positive
     * patterns get the top bit set, and zero or negative ones have it cleared.
     */
    private static final byte[] encodeSignedLong(long realLong) {
        long storedLong;
        if (realLong > 0L) {
            storedLong = realLong | Long.MIN_VALUE;
        } else {
            storedLong = realLong & Long.MAX_VALUE;
        }

        return ByteCodec.longToBytes(storedLong);
    }

    /**
     * Binary timestamps are doubles of milliseconds offset by 6.21356832E13, which is 719163 days
     * × 86400000 ms. encodeDate adds the same amount. Eight zero bytes are the empty value, read
     * as readTimestampInt reads its empty value.
     */
    private static final Timestamp readTimestampDouble(byte[] row, int rowOffset, int flags) throws SQLException {
        if (ByteCodec.readLong(row, rowOffset, 8) == 0L) {
            return (flags & 0x40) != 0 ? null : Sentinels.EMPTY_TIMESTAMP;
        }

        return ValueConverter.toTimestamp(Clock.fromMillis((long) (Double.longBitsToDouble(ByteCodec.readLongBE(row, rowOffset, 8)) - 6.21356832E13)));
    }

    /**
     * Writes a date as the double offset described at readTimestampDouble; readTimestampDouble
     * reverses it.
     */
    protected static final byte[] encodeDate(java.util.Date date) {
        return ByteCodec.longToBytes(Double.doubleToLongBits(Clock.toMillis(date) + 62135683200000L));
    }

    /**
     * Reads the two-word timestamp encodeTimestamp writes: a day count at 0..3 and milliseconds of
     * the day at 4..7.
     */
    private static final Timestamp readTimestampInt(byte[] row, int rowOffset, int flags) {
        int julianDay = ByteCodec.readInt(row, rowOffset, 4);
        int milliseconds = ByteCodec.readInt(row, rowOffset + 4, 4);
        // Both words equal to 0, or both equal to 538976288 (four bytes of 32), mean an empty
        // value: null when flags has 0x40, else Sentinels.EMPTY_TIMESTAMP.
        if (julianDay == milliseconds && (julianDay == 0 || julianDay == 538976288)) {
            return (flags & 0x40) != 0 ? null : Sentinels.EMPTY_TIMESTAMP;
        }

        int rounded;
        // Milliseconds round to whole seconds, with exactly 500 rounding down: 12345678 gives
        // 12346000 and 12345500 gives 12345000.
        if (milliseconds % 1000 > 500) {
            rounded = (milliseconds / 1000 + 1) * 1000;
        } else {
            rounded = milliseconds / 1000 * 1000;
        }

        // Day 2440588 is the epoch day, so day 2440589 with 0 milliseconds is 86400000 ms after
        // the epoch.
        return ValueConverter.toTimestamp(Clock.fromMillis((julianDay - 2440588) * 86400000L + rounded));
    }

    /**
     * Adds 210866803200000 ms, which is 2440588 days of 86400000 ms, so epoch millisecond 0
     * becomes day 2440588 with 0 milliseconds. Both words are written little-endian and no
     * rounding is applied on write.
     */
    private static final byte[] encodeTimestamp(java.util.Date timestamp) {
        long ts = Clock.toMillis(timestamp) + 210866803200000L;
        byte[] day = ByteCodec.intToBytesLE((int) (ts / 86400000L));
        byte[] millis = ByteCodec.intToBytesLE((int) (ts % 86400000L));
        byte[] result = new byte[8];
        System.arraycopy(day, 0, result, 0, 4);
        System.arraycopy(millis, 0, result, 4, 4);
        return result;
    }

    /**
     * Decodes a non-memo field by its sqlType. binaryNumber picks the sign-flipped big-endian
     * integer, double and timestamp forms, and exceedNullBit says the table has _NullFlags, so
     * blank text isn't NULL.
     */
    private static final Object readFieldValue(byte[] row, int rowOffset, DbfField field, boolean binaryNumber, boolean exceedNullBit, int flags, String encoding) throws SQLException {
        int fieldOffset = rowOffset + field.offset;
        int fieldLength = field.getLength();
        switch (field.getSqlType()) {
            case -7:
                // The first byte decides: 32 or 63 is NULL unless the table has null flags, in
                // which case it reads as FALSE; four byte values (84, 89, 116, 121) are TRUE;
                // anything else is FALSE.
                switch (row[fieldOffset]) {
                    case 32:
                    case 63:
                        if (exceedNullBit) {
                            break;
                        }

                        return null;
                    case 84:
                    case 89:
                    case 116:
                    case 121:
                        return Boolean.TRUE;
                    default:
                        break;
                }

                return Boolean.FALSE;
            // sqlType -4 returns all the field bytes, copied out.
            case -4:
                return ArrayUtils.subArray(row, fieldOffset, fieldLength);
            // sqlType -3 has a big-endian length prefix of 1 byte, or 2 bytes when the field is
            // longer than 255, followed by the data: a 20-byte field with prefix 5 returns bytes
            // 1..5.
            case -3: {
                int offsetLength = field.getLength() > 255 ? 2 : 1;
                return ArrayUtils.subArray(row, fieldOffset + offsetLength, ByteCodec.readIntBE(row, fieldOffset, offsetLength));
            }
            case -2:
                // sqlType -2 is returned as text trimmed of zero bytes.
                return ArrayShifter.trimToString(row, fieldOffset, fieldLength, (byte) 0, 32);
            // With flags bit 1 the raw bytes come back untrimmed (copyRecords asks for this).
            // Tables with null flags trim with flags 0, so the caller's flags can't make a blank
            // value NULL there.
            case 1:
            case 12:
                if ((flags & 1) != 0) {
                    return ArrayUtils.subArray(row, fieldOffset, fieldLength);
                }

                if (exceedNullBit) {
                    return ArrayShifter.trimToString(row, fieldOffset, fieldLength, (byte) 32, 0);
                }

                return ArrayShifter.trimToString(row, fieldOffset, fieldLength, (byte) 32, flags);
            // Numeric text is decoded as ISO8859_1. An empty result is NULL unless flags has 0x10,
            // which asks for Sentinels.EMPTY_NUMBER.
            case 2:
            case 3: {
                String str = StringDecoder.decode(row, fieldOffset, fieldLength, "ISO8859_1");
                if (str.length() == 0) {
                    return (flags & 0x10) == 0 ? null : Sentinels.EMPTY_NUMBER;
                }

                return ValueConverter.toDecimal(str, field.getScale(), encoding);
            }
            case 4:
                return ValueConverter.toInteger(binaryNumber ? readSignedInt(row, fieldOffset, fieldLength) : ByteCodec.readInt(row, fieldOffset, fieldLength));
            // Scale 1..18 returns a decimal with that scale. Any other scale returns the raw
            // Double: the field holds a whole IEEE double, and a decimal count of 0 (a dBASE 7 'O'
            // field always has it, a DOUBLE column created by SQL too) keeps its fraction.
            case 8: {
                Double doubleVal = ValueConverter.doubleFromBits(binaryNumber ? readSignedLong(row, fieldOffset, fieldLength) : ByteCodec.readLong(row, fieldOffset, fieldLength));
                if (field.getScale() > 0 && field.getScale() <= 18) {
                    return ValueConverter.toDecimal(doubleVal, field.getScale(), encoding);
                }

                return doubleVal;
            }
            // Dates are 8 bytes of text handed to DateCodec.parse with the caller's flags.
            case 91:
                return DateCodec.parse(StringDecoder.decodeRaw(row, fieldOffset, 8, "ISO8859_1"), flags);
            case 93:
                return binaryNumber ? readTimestampDouble(row, fieldOffset, flags) : readTimestampInt(row, fieldOffset, flags);
            case 1112:
                // sqlType 1112 reads a binary long and converts it with ValueConverter.toMoney;
                // writeFieldValue stores type 89 through toScaledLong.
                return ValueConverter.toMoney(ByteCodec.readLong(row, fieldOffset, fieldLength));
            default:
                return new String("Unknow");
        }
    }

    /**
     * Only records the pool key, file and lock settings; nothing is read until loadTable.
     */
    protected DbfTable(String cacheKey, FileNode table, int openFlag, int lockType, int poolFlags, int cachePageCount) throws SQLException {
        super(cacheKey, table, openFlag, lockType, poolFlags, cachePageCount);
    }

    /**
     * 0 until ensureIndexes has opened an index set; after that the size of the name index, which
     * includes the two entries ensureIndexes seeds (RECNO() and __rowid__).
     */
    protected int getIndexCount() {
        if (this.indexSet == null) {
            return 0;
        }
        return this.getNameIndex().size();
    }

    /**
     * Entries of the name index that aren't SchemaInfo, such as the seeded record-number names,
     * come back as null.
     */
    protected SchemaInfo getIndexAt(int index) throws SQLException {
        Object result = this.getNameIndex().get(index);
        if (result instanceof SchemaInfo) {
            return (SchemaInfo) result;
        }
        return null;
    }

    protected boolean supportsIndex() {
        return true;
    }

    /**
     * Moves an open table to a writable mode. Only when the data file actually upgrades are the
     * header lock, memo file, superclass state and index files brought along, in that order, and
     * the index files get the header lock.
     */
    public synchronized void upgradeAccessMode(int mode) throws SQLException {
        try {
            this.ensureOpen();
            if (this.dataFile.upgrade(mode)) {
                this.lockHeader(mode);
                if (this.memoFile != null) {
                    this.memoFile.upgrade(mode);
                }

                this.upgradeAccess(mode);
                if (this.indexSet != null) {
                    this.indexSet.upgrade(mode, this.headerLock);
                }
            }

        } catch (SQLException e) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to upgrade the access mode of ").append(this.getTableName()).append(" table from \"r\" to \"rw\"").toString(), e);
        }
    }

    private void setRecordCount(long recordCount) {
        this.recordCount = recordCount;
    }

    protected int getRecordLength() {
        return this.recordLength;
    }

    protected Column[] getAlterColumns() {
        return this.columns;
    }

    /**
     * Parses the whole header: fixed header, field descriptors, container backlink, array block.
     * It then opens the memo file. Every field this class reads later is set here, and pack calls
     * it again to reload after swapping files.
     */
    protected void loadTable(int mode, Session session) throws SQLException {
        // Kept for deleteRecord, commit and rollback, which then skip index key work for delete
        // and recall.
        this.ignoreLocks = session.ignoreIndexLocks;

        try {
            this.dataFile = FileOpener.open(this.table, mode, this.getLockType(), session);
            // The header lock is taken before reading, so index files opened later can use its
            // position.
            this.lockHeader(mode);
            // Reads the short header first, sized by whatever hasExtendedHeader holds; that is
            // false on a first load and keeps the last value when pack reloads.
            this.header = new byte[headerSize(this.hasExtendedHeader)];
            if (this.dataFile.readBytesAt(0L, this.header) < this.header.length) {
                throw SQLState.SQLException("An invalid DBF file header", 147456);
            }

            this.fileType = ByteCodec.toUnsigned(this.header[0]);
            // The extended layout is only a candidate when the low 3 bits of byte 0 are 4; the
            // signature test below confirms it, and a file shorter than 68 bytes falls back to the
            // short layout.
            this.hasExtendedHeader = (this.fileType & 7) == 4;
            if (this.hasExtendedHeader) {
                byte[] extendedHeader = new byte[68];
                if (this.dataFile.readBytesAt(0L, extendedHeader) < extendedHeader.length) {
                    this.hasExtendedHeader = false;
                } else {
                    // The signature is the bytes from 32 up to the first zero. It must be
                    // non-empty, and every byte after that zero up to 63 must be zero, as
                    // createTableWithFields writes it.
                    int signatureEnd = ArrayUtils.findEnd(extendedHeader, 32, 32, (byte) 0);
                    this.hasExtendedHeader = signatureEnd > 0;
                    if (this.hasExtendedHeader) {
                        for (int i = signatureEnd + 1; i < 64; i++) {
                            if (extendedHeader[i] != 0) {
                                this.hasExtendedHeader = false;
                                break;
                            }
                        }
                    }
                }

                if (this.hasExtendedHeader) {
                    this.header = extendedHeader;
                }
            }

            this.lastUpdateYear = ByteCodec.toUnsigned(this.header[1]);
            this.lastUpdateMonth = ByteCodec.toUnsigned(this.header[2]);
            this.lastUpdateDay = ByteCodec.toUnsigned(this.header[3]);
            this.setRecordCount(ByteCodec.readInt(this.header, 4, 4));
            // A zero header length in bytes 8..9 means the big-endian value at 12..15 holds it,
            // and that form is only accepted above 65535.
            this.headerLength = ByteCodec.readInt(this.header, 8, 2);
            if (this.headerLength == 0) {
                this.headerLength = ByteCodec.readIntBE(this.header, 12, 4);
                if (this.headerLength <= 65535) {
                    throw SQLState.SQLException("Unsupported header format:  the size of header is zero.", 393216);
                }
            }

            // The record length follows the same rule with bytes 10..11 and 16..19.
            this.recordLength = ByteCodec.readInt(this.header, 10, 2);
            if (this.recordLength == 0) {
                this.recordLength = ByteCodec.readIntBE(this.header, 16, 4);
                if (this.recordLength <= 65535) {
                    throw SQLState.SQLException("Unsupported header format:  the record size is zero.", 393216);
                }
            }

            // The blank row starts with byte 0 set to 32 (not deleted); the loop below blanks each
            // field in it.
            this.recordBuffer = new byte[this.recordLength];
            this.recordBuffer[0] = 32;
            // Byte 28: bit 0 is the production index flag, bit 2 marks a memo for types 48, 49 and
            // 50, and bit 4 selects index format 2 unless the file's extension is dbf.
            this.hasCdxFlag = (this.header[28] & 1) != 0;
            if ((this.header[28] & 4) == 0) {
                this.indexFormat = 0;
            } else {
                this.indexFormat = 2;
                if ("dbf".equalsIgnoreCase(this.table.getExtension())) {
                    this.indexFormat = 0;
                }
            }

            int fieldCount;
            switch (this.fileType) {
                case 48:
                case 49:
                case 50:
                    // These types carry the 263-byte backlink, and headerLength / descriptor size
                    // - 9 absorbs it: 3 fields give 32 + 96 + 1 + 263 = 392 bytes, 392 / 32 = 12,
                    // minus 9 = 3.
                    fieldCount = this.headerLength / descriptorSize(this.hasExtendedHeader) - 9;
                    if ((this.header[28] & 2) != 0) {
                        this.hasMemo = true;
                        this.memoVersion = 1;
                    }
                    break;
                default:
                    // Types with bit 0x80 have a memo: 229 uses memo version 4, 245 version 1 and
                    // always the production index flag, any other version 2.
                    if ((this.fileType & 0x80) != 0) {
                        this.hasMemo = true;
                        if (this.fileType == 229) {
                            this.memoVersion = 4;
                        } else if (this.fileType == 245) {
                            this.memoVersion = 1;
                            this.hasCdxFlag = true;
                        } else {
                            this.memoVersion = 2;
                        }
                    }

                    // (headerLength - fixed header - terminator) / descriptor size: 3 fields in
                    // the short layout give (129 - 33) / 32 = 3. Extra bytes such as an array
                    // block fall away in the division.
                    fieldCount = (this.headerLength - headerSize(this.hasExtendedHeader) - 1) / descriptorSize(this.hasExtendedHeader);
                    break;
            }

            this.codePageId = ByteCodec.toUnsigned(this.header[29]);
            // An id codePageName doesn't know leaves the session charset as the table's text
            // encoding.
            this.codePageName = codePageName(this.codePageId);
            if (this.codePageName == null) {
                this.codePageName = session.charset;
            }

            byte[] descriptors = new byte[descriptorSize(this.hasExtendedHeader) * fieldCount];
            if (this.dataFile.readBytesAt(headerSize(this.hasExtendedHeader), descriptors) < descriptors.length) {
                throw SQLState.SQLException("An invalid DBF file header", 147456);
            }

            // The backlink is read only when the header is long enough for all descriptors, the
            // terminator and 263 more bytes; a non-zero first byte names the container and sets
            // index format 1.
            if (this.headerLength >= headerSize(this.hasExtendedHeader) + descriptorSize(this.hasExtendedHeader) * fieldCount + 1 + 263) {
                byte[] backlink = new byte[263];
                if (this.dataFile.readBytesAt(headerSize(this.hasExtendedHeader) + descriptorSize(this.hasExtendedHeader) * fieldCount + 1, backlink) < backlink.length) {
                    throw SQLState.SQLException("An invalid DBF file header", 147456);
                }

                if (backlink[0] != 0) {
                    this.indexFormat = 1;
                    this.dbcName = StringUtils.decode(ArrayUtils.copyUntil(backlink, 0, 263, (byte) 0), this.codePageName);
                }
            }

            boolean hasArrays = false;
            DbfField autoIncField = null;
            int fieldStart = 1;
            int nullBitCount = 0;
            int hiddenCount = 0;
            ObjectArrayList allColumns = new ObjectArrayList(fieldCount);
            ObjectArrayList autoIncColumns = new ObjectArrayList(fieldCount);
            int i = 0;
            int descriptorOffset = 0;
            while (i < fieldCount) {
                // Each field starts where the previous one ended; the offsets stored in
                // descriptors are not read back.
                DbfField curField = new DbfField(i, fieldStart);
                readFieldDescriptor(curField, descriptors, descriptorOffset, this.hasExtendedHeader, this.fileType);
                // The auto-increment field is recorded before the termination test below, so an
                // auto-increment flag on a terminating entry is still seen by the 8-byte read
                // after the loop.
                if (curField.isAutoIncrement()) {
                    autoIncField = curField;
                }

                // A zero type byte or an empty name ends the list early, so fieldCount is only an
                // upper bound.
                if (curField.dbfType == 0 || curField.getName().length() == 0) {
                    break;
                }

                if (curField.isAutoIncrement()) {
                    autoIncColumns.add(curField);
                }

                // Null bit indexes are handed out in descriptor order to nullable fields only: the
                // first and third nullable fields get bits 0 and 1 whatever their column
                // positions.
                if (curField.nullable) {
                    curField.nullBitIndex = nullBitCount;
                    nullBitCount++;
                }

                if (curField.isHidden()) {
                    // _NullFlags is recognised only as the last descriptor. It sets
                    // nullFlagsOffset and ends the loop without being added to the columns.
                    if (i == fieldCount - 1 && "_NullFlags".equalsIgnoreCase(curField.getName())) {
                        this.nullFlagsOffset = curField.offset;
                        // The blank row has the null bit of every nullable field set, so a field
                        // that an INSERT leaves out is NULL.
                        for (int n = 0; n < nullBitCount; n++) {
                            setNullBit(this.recordBuffer, this.nullFlagsOffset, n, true);
                        }
                        break;
                    }

                    // A hidden key field's row offset and column are kept in connectionId and
                    // identityColumn; the latter triggers the dbn journal below.
                    if (curField.isHiddenKeyField()) {
                        this.connectionId = curField.offset;
                        this.identityColumn = curField;
                    }

                    hiddenCount++;
                }

                // Every kept field is blanked in the blank row; a type with no blank form keeps
                // whatever the buffer held, zeros for a new array.
                blankField(this.recordBuffer, 0, curField);
                allColumns.add(curField);
                fieldStart = curField.offset + curField.getLength();
                hasArrays |= curField.getSqlType() == 2003;
                i++;
                descriptorOffset += descriptorSize(this.hasExtendedHeader);
            }

            // An 8-byte auto-increment counter is a double in header bytes 20..27, truncated to a
            // long here.
            if (autoIncField != null && autoIncField.getLength() == 8) {
                autoIncField.nextValue = (long) Double.longBitsToDouble(ByteCodec.readLong(this.header, 20, 8));
            }

            // The container path may use backslashes; on platforms whose separator is / they are
            // replaced before resolving the container file next to the table.
            if (this.dbcName != null) {
                String dbcPath = this.dbcName;
                if (File.separatorChar == '/') {
                    dbcPath = StringUtils.replace(dbcPath, "\\", "/");
                }

                loadDbcFieldNames(allColumns, this.table.sibling(dbcPath, "dbc"), this.table, this.getLockType(), session);
            }

            // Tables with a hidden key field open the dbn sibling and load metadata into the
            // fields.
            if (this.identityColumn != null) {
                this.openJournal(this.table, "dbn", mode);
                loadMetadata(allColumns, true);
            }

            this.columns = new Column[allColumns.size()];
            allColumns.toArray(this.columns);
            this.userFieldCount = this.columns.length - hiddenCount;
            if (autoIncColumns.size() > 0) {
                this.autoIncFields = new DbfField[autoIncColumns.size()];
                autoIncColumns.toArray(this.autoIncFields);
            }

            // The template's byte 0 is set to 42, so a reserved but unwritten slot reads as
            // deleted.
            this.recordTemplate = this.wrapRow(this.recordBuffer);
            this.recordTemplate.getBytes()[0] = 42;
            if (hasArrays) {
                // The array block length is the int in the last 4 bytes before headerLength, and
                // the block sits just before it, as createTableWithFields wrote it.
                int arrayInfoLength = this.dataFile.readIntAt(this.headerLength - 4);
                byte[] arrayInfo = new byte[arrayInfoLength];
                this.dataFile.readBytesAt(this.headerLength - 4 - arrayInfoLength, arrayInfo);
                ByteCursor cursor = new ByteCursor();

                for (int j = 0; j < allColumns.size(); j++) {
                    DbfField field = (DbfField) allColumns.get(j);
                    if (field.getSqlType() == 2003) {
                        field.setArrayInfo((int[]) ValueSerializer.readValue(arrayInfo, cursor));
                    }
                }
            }

            if (this.hasMemo) {
                FileNode memoFileNode = DbfMemoFile.locate(this, this.memoVersion);
                if (!memoFileNode.exists()) {
                    this.memoFile = null;
                    // A missing memo file: mode 1 goes on without one; mode 2 clears every memo
                    // pointer with repairMemo and creates an empty memo file with block size 64,
                    // typed by extension; any other mode throws.
                    switch (session.missingMemoFileMode) {
                        case 1:
                            break;
                        case 2:
                            this.repairMemo(session);
                            if ("smt".equalsIgnoreCase(memoFileNode.getExtension())) {
                                memoFileNode.setType(4);
                            } else if ("fpt".equalsIgnoreCase(memoFileNode.getExtension())) {
                                memoFileNode.setType(1);
                            } else {
                                memoFileNode.setType(2);
                            }

                            FileOpener.create(memoFileNode, DbfMemoFile.buildHeader(null, this.table.getBaseName(), this.fileType, 64, session.charset), this.getLockType(), session);
                            break;
                        default:
                            throw SQLState.SQLException(new StringBuffer().append("Failed to find or open the relative memo file for ").append(this.table).append(" .").toString(), 212992);
                    }
                }

                // After a repair the new file exists and is opened below, so memoFile is set in
                // that case too.
                if (memoFileNode.exists()) {
                    this.memoFile = new DbfMemoFile(this.fileType, this.hasExtendedHeader, memoFileNode, mode, this.getLockType(), session);
                }
            }

            // The metadata gets every loaded field and the text encoding.
            this.getMetaData().setColumns(this.columns, this.codePageName);
        } catch (SQLException e) {
            // Any failure is rethrown with the table name and the original as next exception.
            throw SQLState.setNextException(new StringBuffer().append("Failed to load table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(), e);
        }
    }

    /**
     * Empties the table: count 0 in the header, the file cut to headerLength plus one trailer
     * byte, memo and indexes emptied, cache dropped and the listener told. Returns the count held
     * before, as cached (not refreshed).
     */
    protected long zap(String tableName, String encoding) throws SQLException {
        this.ensureOpen();

        try {
            long result = this.getRecordCount(false, 0);
            this.setRecordCount(0L);
            this.writeRecordCount();
            // The file keeps a single byte 26 after the header, the same trailer that appends
            // write after their last record.
            this.dataFile.writeByteAt(this.headerLength, 26);
            this.dataFile.truncateAt(this.headerLength + 1);
            if (this.memoFile != null) {
                this.memoFile.zap();
            }

            this.invalidateCache();
            if (this.indexSet != null) {
                this.indexSet.zap(tableName, null, this);
            }

            if (this.getListener() != null) {
                this.getListener().onTruncate();
            }

            return result;
        } catch (SQLException e) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to zap table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(), e);
        }
    }

    /**
     * Clears every memo pointer in the table before a new empty memo file is created, so no record
     * points at data that isn't there. It needs write access, hence the upgrade to mode 3, and
     * ends early when no column is a memo.
     */
    private void repairMemo(Session session) throws SQLException {
        this.upgradeAccessMode(3);
        IntList columnPositions = new IntList(this.columns.length);

        for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i].isMemo()) {
                columnPositions.add(i);
            }
        }

        if (columnPositions.size() == 0) {
            return;
        }

        int[] eachColumnPosition = columnPositions.toArray();
        boolean changed = false;
        int readCount = 1;
        FetchBuffer buffer = new SimpleFetchBuffer(readCount, this.getPageSize(), this.getRecordLength());
        long recordCount = this.getRecordCount(false, session.timeout);
        long pos = this.headerLength;

        // One record per pass. Near the end the count is refreshed so records appended meanwhile
        // are covered too.
        for (int i = 1; i <= recordCount; i += readCount) {
            if (i + readCount > recordCount) {
                recordCount = this.getRecordCount(true, session.timeout);
            }

            this.readRecords(null, i, buffer, readCount, session);
            if (buffer.size() > 0) {
                int j = 0;
                int offset = 0;

                while (j < buffer.size()) {
                    for (int k = 0; k < eachColumnPosition.length; k++) {
                        changed |= clearFieldIfSet(buffer.getBytes(j), offset, (DbfField) this.columns[eachColumnPosition[k]]);
                    }

                    // Only rows that actually had a pointer cleared are written back; pos follows
                    // each record's file position.
                    if (changed) {
                        this.dataFile.writeAt(pos, buffer.getBytes(j), 0, this.recordLength);
                        changed = false;
                    }

                    pos += (long) this.recordLength;
                    j++;
                    offset += this.recordLength;
                }
            }
        }
    }

    /**
     * Rewrites the table without deleted records into temporary data and memo files, moving memo
     * values to the new memo file. It swaps the files in when anything was removed, reloads the
     * table and rebuilds the indexes. Returns the number of removed records.
     */
    protected int pack(String tableName, FetchBuffer buffer, int mode, Session session) throws SQLException {
        this.ensureOpen();

        try {
            byte[] headerBytes = new byte[this.headerLength];
            this.dataFile.readAt(0L, headerBytes, 0, this.headerLength);
            // The copied header gets count 0; the kept count is written at offset 4 after the
            // copy.
            ByteCodec.writeInt(0, headerBytes, 4, 4);
            long tempPos = 0L;
            FileNode tempDatFile = this.table.createTemp("TMPP", this.table.getExtension());
            AbstractLobStream tempStream = FileOpener.open(tempDatFile, 0, this.getLockType(), session);
            long pos = tempStream.appendBytes(tempPos, headerBytes);
            FileNode tempMemoFileNode = null;
            DbfMemoFile tempMemo = null;
            int[] memoPositions = null;
            // The temporary memo file is opened in mode 0, and the memo column positions are
            // collected once for the copy loop.
            if (this.memoFile != null) {
                tempMemoFileNode = this.memoFile.createTemp(this.getLockType(), session);
                tempMemo = new DbfMemoFile(this.fileType, this.hasExtendedHeader, tempMemoFileNode, 0, this.getLockType(), session);
                IntList memoPositionsList = new IntList(this.columns.length);

                for (int i = 0; i < this.columns.length; i++) {
                    if (this.columns[i].isMemo()) {
                        memoPositionsList.add(i);
                    }
                }

                memoPositions = memoPositionsList.toArray();
            }

            int removedCount = 0;
            int keptCount = 0;
            long recordCount = this.getRecordCount(false, session.timeout);

            for (int i = 1; i <= recordCount; i++) {
                this.readRecords(null, i, buffer, 1, session);
                // A short read ends the copy early; the count written below then reflects only the
                // records read.
                if (buffer.size() < 1) {
                    break;
                }

                if (this.isDeleted(buffer.getRow(0))) {
                    removedCount++;
                } else {
                    keptCount++;
                    if (memoPositions != null) {
                        for (int c = 0; c < memoPositions.length; c++) {
                            DbfField field = (DbfField) this.columns[memoPositions[c]];
                            // Each kept record's memo values are rewritten into the temporary memo
                            // file and its pointer changed in the buffer before the record is
                            // written, so pointers always refer to the new memo file.
                            Object obj = this.readMemoRaw(buffer.getBytes(0), 0, field, 32, session.charset);
                            if (obj != null) {
                                writeMemoPointer(tempMemo, tempMemo.write(field, obj, session.charset, session.timeout), field, obj, buffer.getBytes(0), field.offset, field.getLength(), session.charset);
                            }
                        }
                    }

                    tempStream.writeAt(pos, buffer.getBytes(0), 0, this.recordLength);
                    pos += (long) this.recordLength;
                }
            }

            // The trailer byte 26 follows the last record and the kept count goes into header
            // bytes 4..7.
            tempStream.writeByteAt(pos, 26);
            tempStream.writeIntAt(4L, keptCount);
            tempStream.close();
            tempStream = null;
            this.dataFile.close();
            this.dataFile = null;
            // With nothing deleted but a smaller rewritten memo file, removedCount becomes 1 so
            // the compacted files are swapped in. The returned count then reads 1.
            if (removedCount == 0 && this.memoFile != null && this.memoFile.table.length() > tempMemoFileNode.length()) {
                removedCount = 1;
            }

            // The old files are deleted before the temporary ones are renamed onto their names;
            // with nothing to remove, the temporary files are just deleted.
            if (removedCount > 0) {
                this.table.delete();
                tempDatFile.renameTo(this.table);
            } else {
                tempDatFile.delete();
            }

            if (this.memoFile != null) {
                FileNode memoFileNode = this.memoFile.table;
                this.memoFile.close();
                this.memoFile = null;
                tempMemo.close();
                tempMemo = null;
                if (removedCount > 0) {
                    memoFileNode.delete();
                    tempMemoFileNode.renameTo(memoFileNode);
                } else {
                    tempMemoFileNode.delete();
                }
            }

            // loadTable reopens the files, so header, counts and memoFile describe the packed
            // files.
            this.loadTable(mode, session);
            // Indexes are rebuilt only when records moved, since record numbers in the keys
            // changed.
            if (removedCount > 0) {
                this.rebuildIndexes(tableName, (ObjectArrayList) null, mode, session);
                if (this.getListener() != null) {
                    this.getListener().onTruncate();
                    return removedCount;
                }
            }

            return removedCount;
        } catch (SQLException e) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to pack table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(), e);
        }
    }

    /**
     * Writes the new names of renamed columns into their descriptors and invalidates every index
     * that covers a renamed column. An index set opened only for this is closed again, and the
     * fields list is emptied on return.
     */
    protected void renameColumns(ObjectArrayList fields, Session session) throws SQLException {
        super.renameColumns(fields, session);
        boolean isNewDbfIndexFile = false;
        if (this.indexSet == null) {
            this.ensureIndexes(true, false, 1, session);
            isNewDbfIndexFile = true;
        }

        byte[] tableHeader = new byte[this.headerLength];
        this.dataFile.readAt(0L, tableHeader, 0, this.headerLength);

        for (int i = 0; i < fields.size(); i++) {
            Column col = (Column) fields.get(i);
            if (!col.isVirtual()) {
                // A column's descriptor sits at fixed header + descriptor size × column index; the
                // name is cut to the name area and the rest zero-filled.
                int fieldOffset = headerSize(this.hasExtendedHeader) + descriptorSize(this.hasExtendedHeader) * col.getIndex();
                byte[] fieldBytes = StringUtils.encode(col.getName(), session.charset);
                int nameLength = fieldBytes.length < fieldNameLength(this.hasExtendedHeader) ? fieldBytes.length : fieldNameLength(this.hasExtendedHeader);

                for (int k = 0; k < nameLength; k++) {
                    tableHeader[fieldOffset + k] = fieldBytes[k];
                }

                for (int k = nameLength; k < fieldNameLength(this.hasExtendedHeader); k++) {
                    tableHeader[fieldOffset + k] = 0;
                }
            }

            if (this.indexSet != null) {
                for (int x = 0; x < this.indexSet.indexes.length; x++) {
                    for (int y = 0; y < this.indexSet.indexes[x].length; y++) {
                        if (this.isIndexed(this.indexSet.indexes[x][y], col)) {
                            this.indexSet.indexes[x][y].invalidate();
                        }
                    }
                }
            }
        }

        this.dataFile.writeBytesAt(0L, tableHeader);
        if (this.indexSet != null && isNewDbfIndexFile) {
            this.indexSet.close();
        }

        fields.clear();
    }

    protected int getIndexType(FileNode indexFile, Session session) {
        return DBFIndex.getIndexType(DBFIndex.getIndexTypes(session), indexFile.getExtension());
    }

    protected DbfFile[] openIndexes(int mode, AbstractLobStream[] streams, int flag, Session session) throws SQLException {
        return DBFIndex.openIndexes(mode, this, streams, flag, session);
    }

    /** The lock type the table's files open under (IndexFileFactory opens a new index file so). */
    int fileLockType() {
        return getLockType();
    }

    /**
     * The table's column a key expression names, or null when it names none (a key expression
     * over functions): IndexFileFactory takes a missing key width from it.
     */
    Column keyColumn(String expression) throws SQLException {
        try {
            return getColumn(expression);
        } catch (SQLException notAColumn) {
            return null;
        }
    }

    protected void createIndex(int indexType, String tableName, FileNode indexFile, AbstractLobStream stream, boolean unique, StatementInfo[] keys, int indexOption, int lockType, Session session) throws SQLException {
        // A type 101 or 103 index whose base name equals the table name, ignoring case, is the
        // production index: it sets the header flag instead of being listed in the catalog.
        boolean productionIndex = (indexType == 101 || indexType == 103) && indexFile.getBaseName().equalsIgnoreCase(tableName);
        // Index file layout by type: 104, 103 and 105 have their own writers. Other types with one
        // key get a single compact tag unless COMPACTEDINDEX is false. Type 101, or more than one
        // key, gets a compound file whose first argument is 2 when the lock type has bit 0x4000.
        if (indexType == 104) {
            NtxIndex.writeHeader(stream, unique, keys[0], indexOption, session.charset);
        } else if (indexType == 103) {
            DbfFileBase.create(productionIndex, stream, tableName, unique, keys, this.codePageId, this.hasExtendedHeader, session.charset);
        } else if (indexType == 105) {
            NdxIndex.create(stream, unique, keys[0], session.charset);
        } else if (indexType != 101 && keys.length <= 1) {
            if (indexType != 101 && !session.getBoolean("COMPACTEDINDEX", true)) {
                DataFile.createFile(true, stream, unique, keys[0], session.charset);
            } else {
                CdxIndex.createSingle(0, 0L, stream, 1024L, unique, keys[0], false, 512, 1, session.charset);
            }
        } else {
            CdxIndex.createCompound((lockType & 0x4000) == 0 ? 0 : 2, stream, unique, keys, session, this.getIndexOptions());
        }

        if (productionIndex) {
            this.setCdxFlag(true);
        } else {
            // Other index files are recorded in the catalog file DBFIndex.getCgpFile names, so
            // collectIndexFiles finds them later.
            ObjectArrayList indexFiles = new ObjectArrayList(10);
            indexFiles.add(indexFile);
            IndexCatalog.writeList(indexFiles, DBFIndex.getCgpFile(this.getFile()), this.getLockType(), null);
        }

    }

    /**
     * Index files (IndexBase2) are given the header lock's position so that they lock the same byte
     * as the table.
     */
    protected void attachIndex(IndexListener catalog, FileNode indexFile, PageCacheBase target, int flag, Session session) throws SQLException {
        if (this.headerLock != null && target instanceof IndexBase2) {
            ((IndexBase2) target).lockOnAccess(flag, this.getLockType(), this.headerLock.getPosition());
        }

        super.attachIndex(catalog, indexFile, target, flag, session);
    }

    /**
     * Rebuilds the given index files from the data file. Sortable indexes get all keys collected,
     * sorted and bulk-loaded; the other kinds get keys added one record at a time. Indexes are
     * closed first and the temporary set is closed on every exit.
     */
    protected void reindex(FileNode[] indexFiles, Session session) throws SQLException {
        this.ensureOpen();
        this.closeIndexes();
        IndexFileSet allIndices = null;

        try {
            allIndices = new IndexFileSet(this, null, indexFiles, 1, this.getLockType(), session);
            long recordCount = this.getRecordCount(true, session.timeout);
            BinaryValue row = new BinaryValue(this.recordLength);
            // The row cache is cleared because rows are read straight from the file below.
            this.clearCache();

            for (int i = 0; i < allIndices.indexes.length; i++) {
                for (int j = 0; j < allIndices.indexes[i].length; j++) {
                    DbfFile oneIndex = allIndices.indexes[i][j];
                    int collation = oneIndex.getCollation();
                    // Each index scans from record 1 again, since the stream is repositioned to
                    // headerLength for every index.
                    this.dataFile.seek(this.headerLength);
                    if (oneIndex.getType() != 8 && !(oneIndex instanceof DbfFileBase) && !(oneIndex instanceof NtxIndex)) {
                        int[] sortOrder = Sentinels.DEFAULT_SORT_ORDER;
                        short keyLen = oneIndex.getKeyLength();
                        // Each sorter entry is the encoded key followed by the record number
                        // written big-endian in getKeyLength() bytes, so entries with equal keys
                        // still carry their record.
                        int bufferLen = oneIndex.keyLength + keyLen;
                        byte[] buffer = new byte[bufferLen];
                        BinaryWriter sorter = new BinaryWriter(oneIndex.getKeyComparator(), bufferLen, oneIndex.keyLength, null, null, null, keyLen, sortOrder, null, new CancelableOperation(""), session, session.charset);

                        for (long n = 1L; n <= recordCount; n++) {
                            // A short read means the file holds fewer records than the header
                            // says. The count is cut to the records read and written back, and the
                            // scan stops.
                            if (this.dataFile.readBytes(row.getBytes(), 0, this.recordLength) < this.recordLength) {
                                this.setRecordCount(n - 1L);
                                this.writeRecordCount();
                                break;
                            }

                            this.setCurrentRow(n, row);
                            // Only records that pass the index's filter get a key; both
                            // expressions are evaluated against the row set by setCurrentRow.
                            if (oneIndex.getFilter() == null || ValueEvaluator.matches(oneIndex.getFilter(), collation, session.charset)) {
                                byte[] key = oneIndex.encodeKey(ValueEvaluator.evaluate(oneIndex.getKeyExpression(), collation, session.charset), session.charset);
                                System.arraycopy(key, 0, buffer, 0, key.length);
                                ByteCodec.writeLongBE(n, buffer, key.length, keyLen);
                                sorter.add(buffer, collation);
                            }
                        }

                        sorter.sort(collation);
                        // The index is always cleared. An empty sorter leaves it empty.
                        oneIndex.clear();
                        if (sorter.count() > 0L) {
                            oneIndex.load(sorter);
                        }

                        sorter.close();
                        sorter = null;
                    } else {
                        for (long n = 1L; n <= recordCount; n++) {
                            if (this.dataFile.readBytes(row.getBytes(), 0, this.recordLength) < this.recordLength) {
                                this.setRecordCount(n - 1L);
                                this.writeRecordCount();
                                break;
                            }

                            this.setCurrentRow(n, row);
                            oneIndex.addRecord(n, session.charset);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to reindex table").append(this.getTableName()).append(":").append(e.getMessage()).toString(), e);
        } finally {
            if (allIndices != null) {
                allIndices.close();
            }

        }

    }

    /**
     * Loads the stored next value of an auto-increment field: an 8-byte field's double from header
     * bytes 20..27, otherwise an unsigned 32-bit value at the descriptor offset the callers
     * compute.
     */
    private void readAutoIncrement(long offset, DbfField field) throws SQLException {
        if (field.getLength() == 8) {
            this.dataFile.readAt(20L, this.header, 20, 8);
            field.nextValue = (long) Double.longBitsToDouble(ByteCodec.readLong(this.header, 20, 8));
        } else {
            field.nextValue = this.dataFile.readUInt32At(offset);
        }

    }

    /**
     * Stores next value back where readAutoIncrement reads it; the header copy is updated too for
     * the 8-byte form.
     */
    private void writeAutoIncrement(long offset, DbfField field) throws SQLException {
        if (field.getLength() == 8) {
            ByteCodec.writeLong(Double.doubleToLongBits(field.nextValue), this.header, 20, 8);
            this.dataFile.writeAt(20L, this.header, 20, 8);
        } else {
            this.dataFile.writeLongAsIntAt(offset, field.nextValue);
        }

    }

    /**
     * Appends a row without record locks, transaction logging or unique checks, for copyRecords'
     * bulk copy. It fills auto-increment values, adds index keys and writes the record and
     * trailer; the count changes only in memory until the caller writes it.
     */
    private void quickInsert(BinaryValue row, Column[] columns, Object[] values, int timeout, Session session, String encoding) throws SQLException {
        this.ensureOpen();
        if (this.autoIncFields != null) {
            for (int i = 0; i < this.autoIncFields.length; i++) {
                DbfField field = this.autoIncFields[i];
                LobResource lock = null;

                try {
                    // The counter sits at descriptor byte 19, or 42 in the extended layout, of the
                    // field's descriptor.
                    int offset = headerSize(this.hasExtendedHeader) + descriptorSize(this.hasExtendedHeader) * field.getPosition();
                    if (this.hasExtendedHeader) {
                        offset += 42;
                    } else {
                        offset += 19;
                    }

                    this.readAutoIncrement(offset, field);
                    int pos = ColumnRef.lastIndexOfColumn(columns, field);
                    if (pos >= 0) {
                        // A supplied value at or above the stored counter is kept and moves the
                        // counter on; a smaller one is replaced by the counter. With counter 10
                        // and step 1, supplying 7 stores 10 and leaves 11, supplying 15 stores 15
                        // and leaves 16.
                        long requested = ValueConverter.toLongValue(values[pos], encoding);
                        if (requested >= field.nextValue) {
                            field.nextValue = requested;
                        } else {
                            values[pos] = new Long(field.nextValue);
                        }
                    } else {
                        // A row that doesn't name the field gets it appended with the counter
                        // value; the local arrays are replaced, the caller's stay as they were.
                        columns = ArrayUtils.append(columns, field);
                        values = ArrayUtils.resize(values, 0, values.length, values.length + 1);
                        values[values.length - 1] = new Long(field.nextValue);
                    }

                    field.nextValue += (long) field.step;
                    this.writeAutoIncrement(offset, field);
                } finally {
                    LobResource.release(lock);
                }
            }
        }

        try {
            this.setValues(row, columns, values, 0, encoding);
            this.applyDefaults(row, 0, session);
            // The new record goes after the cached count; nothing checks the file for rows other
            // processes appended.
            long newRecordNo = this.getRecordCount(false, 3000) + 1L;
            if (this.indexSet != null) {
                try {
                    this.indexSet.insertKeys(this, newRecordNo, row, 0, encoding);
                } catch (SQLException e) {
                    SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to quick insert record into  table").append(this.getTableName()).append(" because of duplicate key or corrupted index file:").append(e.getMessage()).toString(), 143360);
                    wrapped.setNextException(e);
                    throw wrapped;
                }
            }

            // The record and a trailer byte 26 are written in one call at the new record's offset.
            this.dataFile.writeArrayAndByte(this.recordOffset(newRecordNo), row.getBytes(), (byte) 26);
            this.setRecordCount(newRecordNo);
            if (this.getListener() != null) {
                this.getListener().onInsert(newRecordNo, row, encoding);
            }

        } catch (SQLException e) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to quick insert a new record into table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(), e);
        }
    }

    /**
     * Inserts one record and returns its number. Auto-increment values are assigned under a table
     * lock, then the row is either written at a freshly reserved slot or, in a deferred
     * transaction, numbered by the MemoryTable. Unique checks and index keys come before the data
     * write, and a failure undoes the count change.
     */
    protected long insertRecord(CachedTable context, long recordNo, Column[] columns, Object[] values, ResultSetHolder keyHolder, Session session, String encoding) throws SQLException {
        this.ensureOpen();
        int timeout = session.timeout;
        // The generated-key column name stays __rowid__ unless an auto-increment column in the
        // requested key set replaces it.
        String keyName = "__rowid__";
        long keyValue = 0L;
        if (this.autoIncFields != null) {
            for (int i = 0; i < this.autoIncFields.length; i++) {
                DbfField field = this.autoIncFields[i];
                LobResource lock = null;

                try {
                    int offset = headerSize(this.hasExtendedHeader) + descriptorSize(this.hasExtendedHeader) * field.getPosition();
                    if (this.hasExtendedHeader) {
                        offset += 42;
                    } else {
                        offset += 19;
                    }

                    // The table lock covers the read, adjust and write-back of each counter, so
                    // two inserts can't hand out the same value.
                    lock = this.lockTable(false, timeout);
                    this.readAutoIncrement(offset, field);
                    int pos = ColumnRef.lastIndexOfColumn(columns, field);
                    if (pos >= 0) {
                        int requested = ValueConverter.toInt(values[pos], encoding);
                        if (requested >= field.nextValue) {
                            field.nextValue = requested;
                        } else {
                            values[pos] = new Long(field.nextValue);
                        }
                    } else {
                        columns = ArrayUtils.append(columns, field);
                        values = ArrayUtils.resize(values, 0, values.length, values.length + 1);
                        values[values.length - 1] = new Long(field.nextValue);
                    }

                    field.nextValue += (long) field.step;
                    this.writeAutoIncrement(offset, field);
                    // lastInsertId is the value the row received: the new counter minus one step.
                    session.lastInsertId = field.nextValue - field.step;
                } finally {
                    LobResource.release(lock);
                }

                if (ResultSetHolder.isRequested(keyHolder)) {
                    Column[] keyColumns = (Column[]) keyHolder.value;
                    if (keyColumns.length == 0 || ColumnRef.indexOf(keyColumns, field) >= 0) {
                        keyName = field.getDisplayName(encoding);
                        keyValue = session.lastInsertId;
                    }
                }
            }
        }

        ConnectionContext transaction = context.getTransaction();
        boolean writeNow;
        // Isolation levels 2, 4 and 8 without auto-commit defer the write to the MemoryTable;
        // every other case writes now.
        switch (context.getIsolationLevel()) {
            case 2:
            case 4:
            case 8:
                if (!transaction.autoCommit) {
                    writeNow = false;
                    break;
                }
            default:
                writeNow = true;
                break;
        }

        // The new row starts from the blank row, so columns not supplied keep their blank value
        // and, with _NullFlags, a set null bit.
        BinaryValue newRow = this.wrapRow(this.recordBuffer);
        this.setValues(newRow, columns, values, timeout, encoding);
        this.applyDefaults(newRow, context.getIsolationLevel(), session);
        LobResource lock = null;
        long newRecordNo;
        if (writeNow) {
            this.beginWrite(context);
            // The header wait and slot reservation only happen for an immediate write; a deferred
            // insert gets its file slot in commit.
            this.waitHeaderLock(timeout);
            long[] nextRecord = new long[1];
            lock = this.lockNextRecord(nextRecord, transaction, timeout);
            newRecordNo = nextRecord[0];
        } else {
            newRecordNo = ((MemoryTable) context).nextRecordNo();
        }

        // Generated keys: with no auto-increment key, an empty requested list returns the record
        // number, while a non-empty one clears the request and no key row is added.
        if (ResultSetHolder.isRequested(keyHolder)) {
            // Reference comparison with the literal: keyName keeps that literal object unless an
            // auto-increment column replaced it.
            if (keyName == "__rowid__") {
                if (((Column[]) keyHolder.value).length == 0) {
                    keyValue = newRecordNo;
                } else {
                    keyHolder.value = null;
                }
            }

            if (ResultSetHolder.isRequested(keyHolder)) {
                if (keyHolder.metaData == null) {
                    // The key result has one column of sqlType -5, created on the first key row;
                    // later rows are appended to the same list.
                    keyHolder.source = new ColumnMeta(null, 0, keyName, -5, 0, 11, 0, 0, null);
                    keyHolder.metaData = new ObjectArrayList(1);
                }

                keyHolder.metaData.add(new Object[]{ValueConverter.toLong(keyValue)});
            }
        }

        try {
            try {
                if (this.indexSet != null) {
                    // Uniqueness is checked before anything is written, so a duplicate fails
                    // before the file grows further.
                    this.indexSet.checkUnique(context, this, newRecordNo, null, newRow, timeout, encoding);
                }

                if (newRecordNo > 0L) {
                    // Without maxFileSize the limit is Integer.MAX_VALUE: the insert fails when
                    // the record's offset is more than Integer.MAX_VALUE - recordLength.
                    if (session.maxFileSize <= 0L) {
                        if (this.recordOffset(newRecordNo) > Integer.MAX_VALUE - this.recordLength) {
                            throw SQLState.SQLException(new StringBuffer().append("Table file ").append(this.dataFile).append(" can't beyond a maximum file size of 2GB.").toString(), 786950);
                        }
                    } else if (this.recordOffset(newRecordNo) > session.maxFileSize - this.recordLength) {
                        throw SQLState.SQLException(new StringBuffer().append("Table file ").append(this.dataFile).append(" can't beyond a maximum file size of ").append(session.maxFileSize).append(".").toString(), 786950);
                    }

                    // Index keys go in before the row is written, so a duplicate-key failure
                    // leaves the reserved slot still marked deleted and undoInsert can give it
                    // back.
                    if (this.indexSet != null) {
                        try {
                            this.indexSet.insertKeys(this, newRecordNo, newRow, timeout, encoding);
                        } catch (SQLException e) {
                            SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to insert new record into table ").append(this.getTableName()).append(" because of duplicate key or corrupted index file:").append(e.getMessage()).toString(), 143360);
                            wrapped.setNextException(e);
                            throw wrapped;
                        }
                    }

                    this.dataFile.writeBytesAt(this.recordOffset(newRecordNo), newRow.getBytes());
                    if (this.getListener() != null) {
                        this.getListener().onInsert(newRecordNo, newRow, encoding);
                    }
                }

                if (!transaction.autoCommit) {
                    switch (context.getIsolationLevel()) {
                        case 2:
                        case 4:
                        // Deferred isolation levels record the change in the MemoryTable and fall
                        // through to case 1, which also logs a LogEntry that takes over the record
                        // lock.
                        case 8:
                            ((MemoryTable) context).addChange(68, new IndexedRow(newRecordNo, this.recordTemplate, newRow));
                        case 1:
                            transaction.add(new LogEntry(context, lock, 68, newRecordNo, null, newRow, session.timeout, encoding));
                            // The LogEntry now owns the lock, so the finally block below must not
                            // release it.
                            lock = null;
                            break;
                        default:
                            break;
                    }

                    if (writeNow) {
                        this.endWrite(context);
                    }
                }

                return newRecordNo;
            } catch (SQLException e) {
                // undoInsert only gives back the slot when it is still the last record, and its
                // own failure is ignored so the original error is reported.
                if (newRecordNo > 0L) {
                    try {
                        this.undoInsert(newRecordNo, timeout);
                    } catch (SQLException ignored) {
                    }
                }

                throw SQLState.setNextException(new StringBuffer().append("Failed to insert a new record into table  ").append(this.getTableName()).append(":").append(e.getMessage()).toString(), e);
            }
        } finally {
            this.unlockRecord(newRecordNo, lock);
        }
    }

    /**
     * Byte position of a record: headerLength + (recordNo - 1) × recordLength, so with
     * headerLength 296 and recordLength 50, record 3 starts at 396.
     */
    private long recordOffset(long recordNo) {
        return this.headerLength + (recordNo - 1L) * this.recordLength;
    }

    /**
     * The cached count is tried first; the file's count is read under a shared lock only when the
     * record lies past it.
     */
    public boolean isBeyondEnd(long recordNo, Session session) throws SQLException {
        return recordNo > this.getRecordCount(false, session.timeout) && recordNo > this.getRecordCount(true, session.timeout);
    }

    /**
     * Fills readBuffer with up to recordCount consecutive records from recordNo. Under isolation
     * levels 2, 4 and 8 it first fails on any record another transaction holds, unless the buffer
     * ignores locks. Ends short at the end of the table, and an empty read shrinks the cached
     * count.
     */
    protected void readRecords(AbstractCursor context, long recordNo, FetchBuffer readBuffer, int recordCount, Session session) throws SQLException {
        this.ensureOpen();
        ConnectionContext transaction = context == null ? null : context.getTransaction();
        if (transaction != null) {
            switch (transaction.isolation) {
                case 2:
                case 4:
                case 8:
                    if (readBuffer.ignoresLocks()) {
                        break;
                    }

                    for (int i = 0; i < recordCount; i++) {
                        if (this.isRowLocked(transaction, recordNo + i, session.timeout)) {
                            throw SQLState.SQLException(new StringBuffer().append("Failed to read Record of ").append(recordNo + i).append(" in ").append(this.getTableName()).append(" since it has been locked by another process").toString(), 721152);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        readBuffer.setSize(0);

        try {
            // Reading past the cached count refreshes it from the file, except for lock types with
            // bit 0x1000.
            if (recordNo > this.recordCount && (this.getLockType() & 0x1000) == 0) {
                this.getRecordCount(true, session.timeout);
            }

            // The request is clipped at the last record: with 10 records, reading 5 from record 9
            // reads 10 + 1 - 9 = 2; starting past record 10 reads nothing.
            if (recordNo + recordCount > this.recordCount + 1L) {
                if (this.recordCount + 1L <= recordNo) {
                    return;
                }

                recordCount = (int) (this.recordCount + 1L - recordNo);
            }

            // Reading stops at the first short read; each record's number is stored beside its
            // bytes.
            while (readBuffer.size() < recordCount && this.dataFile.readAt(this.recordOffset(recordNo), readBuffer.getBytes(readBuffer.size()), 0, this.recordLength) >= this.recordLength) {
                readBuffer.setRecordNo(readBuffer.size(), recordNo);
                recordNo += 1L;
                readBuffer.advance();
            }

            // Nothing read means the file ends before the header count, so the count drops to
            // recordNo - 1.
            if (readBuffer.size() < 1) {
                this.setRecordCount(recordNo - 1L);
            }

        } catch (SQLException e) {
            throw SQLState.setNextException(new StringBuffer().append("Failed to go Record ").append(recordNo).append(" of table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(), e);
        }
    }

    /**
     * Applies one deferred change at commit, only under isolation levels 2, 4 and 8. An insert
     * first reserves its real record number; then uniqueness, index keys and the data write
     * follow, then the listener. Kinds are 68 insert, 71 update, 72 delete and -72 recall.
     */
    public void commit(LogEntry row) throws SQLException {
        switch (row.connection.getIsolationLevel()) {
            case 2:
            case 4:
            case 8: {
                this.ensureOpen();
                this.beginWrite(row.connection);
                this.waitHeaderLock(row.timeout);
                // The deferred record number is kept so a failed insert can restore it in the
                // entry.
                long recordNo = row.getRowId();
                if (row.kind == 68) {
                    long[] nextRecord = new long[1];
                    row.lock = this.lockNextRecord(nextRecord, row.connection.getTransaction(), row.timeout);
                    // The entry's record number is replaced with the reserved slot, so getRowId()
                    // below returns the real record.
                    row.bytes = ValueConverter.normalizeRecordNo(nextRecord[0]);
                }

                try {
                    if (this.indexSet != null) {
                        // Deletes skip the unique check since they add no keys; with ignoreLocks,
                        // delete and recall also leave index keys alone.
                        if (row.kind != 72) {
                            this.indexSet.checkUnique(row.connection, this, recordNo, row.getFirstObject(), row.getSecondObject(), row.timeout, row.text);
                        }

                        try {
                            switch (row.kind) {
                                case -72:
                                    if (this.ignoreLocks) {
                                        break;
                                    }
                                    this.indexSet.insertKeys(this, row.getRowId(), row.getSecondObject(), row.timeout, row.text);
                                    break;
                                case 68:
                                    this.indexSet.insertKeys(this, row.getRowId(), row.getSecondObject(), row.timeout, row.text);
                                    break;
                                case 71:
                                    this.indexSet.updateKeys(this, row.getRowId(), row.getFirstObject(), row.getSecondObject(), row.timeout, row.text);
                                    break;
                                case 72:
                                    if (this.ignoreLocks) {
                                        break;
                                    }
                                    this.indexSet.deleteKeys(this, row.getRowId(), row.getFirstObject(), row.timeout, row.text);
                                    break;
                                default:
                                    break;
                            }
                        } catch (SQLException e) {
                            SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to commit Record ").append(row.getRowId()).append(" of table ").append(this.getTableName()).append(" because of index issues:").append(e.getMessage()).toString(), 262144);
                            wrapped.setNextException(e);
                            throw wrapped;
                        }
                    }

                    // Every kind writes the new row image in full: for deletes and recalls that
                    // image carries the changed deletion byte.
                    switch (row.kind) {
                        case -72:
                        case 68:
                        case 71:
                        case 72:
                            this.dataFile.writeAt(this.recordOffset(row.getRowId()), row.getSecondBytes(), 0, this.recordLength);
                            break;
                        default:
                            break;
                    }

                    this.endWrite(row.connection);
                    if (this.getListener() != null) {
                        switch (row.kind) {
                            case -72:
                            case 68:
                                this.getListener().onInsert(row.getRowId(), row.getSecondObject(), row.text);
                                break;
                            case 71:
                                this.getListener().onUpdate(row.getRowId(), row.getFirstObject(), row.getSecondObject(), row.text);
                                break;
                            case 72:
                                this.getListener().onDelete(row.getRowId(), row.getFirstObject(), row.text);
                                break;
                            default:
                                break;
                        }
                    }

                    return;
                } catch (SQLException e) {
                    // A failed insert gives its slot back, unlocks it and puts the deferred number
                    // back into the entry; errors during that cleanup are ignored.
                    if (row.kind == 68) {
                        try {
                            this.undoInsert(row.getRowId(), row.timeout);
                            this.unlockRecord(row.getRowId(), row.lock);
                            row.lock = null;
                            row.bytes = ValueConverter.normalizeRecordNo(recordNo);
                        } catch (SQLException ignored) {
                        }
                    }

                    SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to commit Record ").append(row.getRowId()).append(" of table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(), 262144);
                    wrapped.setNextException(e);
                    throw wrapped;
                }
            }
            default:
                return;
        }
    }

    /**
     * Undoes one logged change. Under isolation levels 2, 4 and 8 a change not yet applied is only
     * dropped from the MemoryTable and unlocked. Otherwise the index keys and file contents are
     * restored from the old image and the listener told the reverse event.
     */
    public void rollback(LogEntry row, boolean applied) throws SQLException {
        switch (row.connection.getIsolationLevel()) {
            case 2:
            case 4:
            case 8:
                if (applied) {
                    break;
                }

                ((MemoryTable) row.connection).discard(row);
                this.unlockRecord(row.getRowId(), row.lock);
                row.lock = null;
                return;
            default:
                break;
        }

        this.ensureOpen();
        this.beginWrite(row.connection);
        this.waitHeaderLock(row.timeout);

        try {
            if (this.indexSet != null) {
                // Inserts and recalls are undone by removing keys, which can't collide; other
                // kinds re-add keys of the old image and are checked for uniqueness with the
                // images swapped.
                if (row.kind != 68 && row.kind != -72) {
                    this.indexSet.checkUnique(row.connection, this, row.getRowId(), row.getSecondObject(), row.getFirstObject(), row.timeout, row.text);
                }

                try {
                    switch (row.kind) {
                        case -72:
                            if (this.ignoreLocks) {
                                break;
                            }
                            this.indexSet.deleteKeys(this, row.getRowId(), row.getSecondObject(), row.timeout, row.text);
                            break;
                        case 68:
                            this.indexSet.deleteKeys(this, row.getRowId(), row.getSecondObject(), row.timeout, row.text);
                            break;
                        case 71:
                            this.indexSet.updateKeys(this, row.getRowId(), row.getSecondObject(), row.getFirstObject(), row.timeout, row.text);
                            break;
                        case 72:
                            if (this.ignoreLocks) {
                                break;
                            }
                            this.indexSet.insertKeys(this, row.getRowId(), row.getFirstObject(), row.timeout, row.text);
                            break;
                        default:
                            break;
                    }
                } catch (SQLException e) {
                    SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to rollback Record ").append(row.getRowId()).append(" of table ").append(this.getTableName()).append(" because of index issues:").append(e.getMessage()).toString(), 262144);
                    wrapped.setNextException(e);
                    throw wrapped;
                }
            }

            // Undoing an insert or recall only writes byte 0 as 42 (deleted); updates and deletes
            // write the old image back in full.
            switch (row.kind) {
                case -72:
                case 68:
                    row.getSecondBytes()[0] = 42;
                    this.dataFile.writeAt(this.recordOffset(row.getRowId()), row.getSecondBytes(), 0, 1);
                    break;
                case 71:
                case 72:
                    this.dataFile.writeAt(this.recordOffset(row.getRowId()), row.getFirstBytes(), 0, this.recordLength);
                    break;
                default:
                    break;
            }

            this.endWrite(row.connection);
            if (this.getListener() != null) {
                switch (row.kind) {
                    case -72:
                    case 68:
                        this.getListener().onDelete(row.getRowId(), row.getSecondObject(), row.text);
                        break;
                    case 71:
                        this.getListener().onUpdate(row.getRowId(), row.getSecondObject(), row.getFirstObject(), row.text);
                        break;
                    case 72:
                        this.getListener().onInsert(row.getRowId(), row.getFirstObject(), row.text);
                        break;
                    default:
                        break;
                }
            }
        } catch (SQLException e) {
            SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to rollback Record ").append(row.getRowId()).append(" of table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(), 262144);
            wrapped.setNextException(e);
            throw wrapped;
        } finally {
            // The record lock is released on every path and detached from the entry so it is never
            // released twice.
            this.unlockRecord(row.getRowId(), row.lock);
            row.lock = null;
        }
    }

    /**
     * Updates one record and returns its number. recallFirst recalls the record before the update.
     * Columns whose value doesn't change are dropped; if nothing is left, or the bytes end up the
     * same, nothing is written. Otherwise the unique check, selected index updates and the data
     * write follow, or the change is logged for a deferred transaction.
     */
    protected long updateRecord(CachedTable context, long recordNo, Object targetColumns, Object[] values, Object[] sources, int[] updates, boolean recallFirst, Session session, String encoding) throws SQLException {
        // With recallFirst and no values, the call only recalls the record.
        if (recallFirst) {
            this.deleteRecord(context, recordNo, false, session, encoding);
            if (values.length == 0) {
                return recordNo;
            }
        }

        this.ensureOpen();
        ConnectionContext transaction = context.getTransaction();
        boolean writeNow;
        switch (context.getIsolationLevel()) {
            case 2:
            case 4:
            case 8:
                if (!transaction.autoCommit) {
                    writeNow = false;
                    break;
                }
            default:
                writeNow = true;
                break;
        }

        BinaryValue curBytes = this.newRow();
        BinaryValue newBytes = this.newRow();
        if (writeNow) {
            this.beginWrite(context);
            this.waitHeaderLock(session.timeout);
        }

        LobResource lock = null;
        // A record number outside the table only fails for immediate writes; a deferred
        // transaction may address rows the MemoryTable holds, and no record lock is taken for
        // them.
        if (recordNo >= 1L && !this.isBeyondEnd(recordNo, session)) {
            lock = this.lockRecord(transaction, recordNo, false, session.timeout);
        } else if (writeNow) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to update data because of an invalid record number: ").append(recordNo).append("!").toString(), 393216);
        }

        try {
            this.readRow(context, recordNo, curBytes, writeNow);
            newBytes.copyFrom(curBytes);
            Column[] realCols;
            // A flat column list: values marked in updates are evaluated from their sources first.
            if (targetColumns instanceof Column[]) {
                realCols = (Column[]) targetColumns;
                if (updates != null) {
                    for (int i = 0; i < updates.length; i++) {
                        values[updates[i]] = ValueEvaluator.evaluate(sources[updates[i]], session.flags, encoding);
                    }
                }
            } else {
                // Grouped columns: a group of one takes a single value, and a larger group needs
                // an Object[] of the same size, so columns (A, B) with values (1, 2) expand into A
                // = 1 and B = 2. A ResultHolder source is converted to the group's width.
                Column[][] indexedCols = (Column[][]) targetColumns;
                if (updates != null) {
                    for (int i = 0; i < updates.length; i++) {
                        if (sources[updates[i]] instanceof ResultHolder) {
                            ResultHolder holder = (ResultHolder) sources[updates[i]];
                            values[updates[i]] = holder.convertValues(indexedCols[updates[i]].length, session.flags, encoding);
                        } else {
                            values[updates[i]] = ValueEvaluator.evaluate(sources[updates[i]], session.flags, encoding);
                        }
                    }
                }

                ObjectArrayList cols = new ObjectArrayList(indexedCols.length * indexedCols[0].length);
                ObjectArrayList vals = new ObjectArrayList(indexedCols.length * indexedCols[0].length);

                for (int i = 0; i < indexedCols.length; i++) {
                    if (indexedCols[i].length == 1) {
                        cols.add(indexedCols[i][0]);
                        vals.add(values[i]);
                    } else {
                        if (!(values[i] instanceof Object[])) {
                            throw SQLState.SQLException(new StringBuffer().append("Update batch column list need ").append(indexedCols[i].length).append(" values").toString(), 139299);
                        }

                        Object[] rows = (Object[]) values[i];
                        if (rows.length != indexedCols[i].length) {
                            throw SQLState.SQLException(new StringBuffer().append("The value count of update batch column list should be ").append(indexedCols[i].length).append(", not ").append(rows.length).toString(), 139299);
                        }

                        for (int j = 0; j < indexedCols[i].length; j++) {
                            cols.add(indexedCols[i][j]);
                            vals.add(rows[j]);
                        }
                    }
                }

                realCols = new Column[cols.size()];
                cols.toArray(realCols);
                values = vals.toObjectArray();
            }

            // A column whose new value equals the current one is removed; i steps back so the
            // element that shifted into place is checked too.
            for (int i = 0; i < realCols.length; i++) {
                if (ValueConverter.valuesEqual(this.readValue(curBytes, realCols[i], session.flags, encoding), values[i], false, encoding)) {
                    realCols = ArrayUtils.removeAt(realCols, i);
                    values = ArrayUtils.removeAt(values, i);
                    i--;
                }
            }

            // Setting an auto-increment column to a value at or above its counter moves the
            // counter to value plus step (counter 10, value 20, step 1 leaves 21). A smaller value
            // is dropped from the update and the column keeps its current value.
            if (this.autoIncFields != null) {
                for (int i = 0; i < this.autoIncFields.length; i++) {
                    DbfField member = this.autoIncFields[i];
                    int dependentIdx = ColumnRef.lastIndexOfColumn(realCols, member);
                    if (dependentIdx >= 0) {
                        LobResource memberLock = null;

                        try {
                            int pos = headerSize(this.hasExtendedHeader) + descriptorSize(this.hasExtendedHeader) * member.getPosition();
                            if (this.hasExtendedHeader) {
                                pos += 42;
                            } else {
                                pos += 19;
                            }

                            memberLock = this.lockTable(false, session.timeout);
                            this.readAutoIncrement(pos, member);
                            int memberVal = ValueConverter.toInt(values[dependentIdx], encoding);
                            if (memberVal >= member.nextValue) {
                                member.nextValue = memberVal + member.step;
                                this.writeAutoIncrement(pos, member);
                                session.lastInsertId = member.nextValue - member.step;
                            } else {
                                realCols = ArrayUtils.removeAt(realCols, dependentIdx);
                                values = ArrayUtils.removeAt(values, dependentIdx);
                            }
                        } finally {
                            LobResource.release(memberLock);
                        }
                    }
                }
            }

            if (realCols.length == 0) {
                return recordNo;
            }

            this.setValues(newBytes, realCols, values, session.timeout, encoding);
            this.applyDefaults(newBytes, context.getIsolationLevel(), session);
            // Defaults may undo the differences, so the bytes are compared once more before any
            // index or file work.
            if (curBytes.equals(newBytes)) {
                return recordNo;
            }

            if (this.indexSet != null) {
                this.indexSet.checkUnique(context, this, recordNo, curBytes, newBytes, session.timeout, encoding);
            }

            if (writeNow) {
                if (this.indexSet != null) {
                    // Only indexes covering the changed columns get their keys updated.
                    this.indexSet.updateSelectedKeys(this, this.indexSet.selectIndexes(this, realCols, true), recordNo, curBytes, newBytes, session.timeout, encoding);
                }

                this.dataFile.writeBytesAt(this.recordOffset(recordNo), newBytes.getBytes());
                if (this.getListener() != null) {
                    this.getListener().onColumnsUpdate(this.getListener().resolveColumns(this, realCols, false), recordNo, curBytes, newBytes, encoding);
                }
            }

            if (!transaction.autoCommit) {
                switch (context.getIsolationLevel()) {
                    case 2:
                    case 4:
                    case 8:
                        ((MemoryTable) context).addChange(71, new IndexedRow(recordNo, curBytes, newBytes));
                    case 1:
                        transaction.add(new LogEntry(context, lock, 71, recordNo, curBytes, newBytes, session.timeout, encoding));
                        lock = null;
                        break;
                    default:
                        break;
                }

                if (writeNow) {
                    this.endWrite(context);
                }
            }

            return recordNo;
        } finally {
            this.unlockRecord(recordNo, lock);
        }
    }

    /**
     * Sets (delete true) or clears (delete false) the deletion mark of one record and returns
     * true, also when the record already had the requested state. With session.deletesAreBlank a
     * deleted row is overwritten with the template. Index keys are removed on delete and re-added,
     * after a unique check, on recall.
     */
    protected boolean deleteRecord(CachedTable context, long recordNo, boolean delete, Session session, String encoding) throws SQLException {
        this.ensureOpen();
        ConnectionContext transaction = context.getTransaction();
        BinaryValue curRow = this.newRow();
        boolean writeNow;
        switch (context.getIsolationLevel()) {
            case 2:
            case 4:
            case 8:
                if (!transaction.autoCommit) {
                    writeNow = false;
                    break;
                }
            default:
                writeNow = true;
                // The write window and header wait open only for immediate writes, in the default
                // branch.
                this.beginWrite(context);
                this.waitHeaderLock(session.timeout);
                break;
        }

        LobResource lock = null;
        if (recordNo >= 1L && !this.isBeyondEnd(recordNo, session)) {
            lock = this.lockRecord(transaction, recordNo, false, session.timeout);
        } else if (writeNow) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to ").append(delete ? "delete" : "recall").append(" because of an invalid record number: ").append(recordNo).append("!").toString(), 393216);
        }

        try {
            try {
                this.readRow(context, recordNo, curRow, writeNow);
                if (this.isDeleted(curRow) == delete) {
                    return true;
                }

                BinaryValue changedRow = this.newRow();
                changedRow.copyFrom(curRow);
                if (delete) {
                    // A blanked delete copies the template, whose byte 0 is 42; otherwise only
                    // byte 0 changes.
                    if (session.deletesAreBlank) {
                        changedRow.copyFrom(this.recordTemplate);
                    } else {
                        changedRow.getBytes()[0] = 42;
                    }
                } else {
                    changedRow.getBytes()[0] = 32;
                }

                // A recall re-adds keys, so it is checked for duplicates first unless ignoreLocks
                // is set.
                if (this.indexSet != null && !delete && !this.ignoreLocks) {
                    this.indexSet.checkUnique(context, this, recordNo, null, changedRow, session.timeout, encoding);
                }

                if (writeNow) {
                    if (this.indexSet != null && !this.ignoreLocks) {
                        try {
                            if (delete) {
                                this.indexSet.deleteKeys(this, recordNo, changedRow, session.timeout, encoding);
                            } else {
                                this.indexSet.insertKeys(this, recordNo, changedRow, session.timeout, encoding);
                            }
                        } catch (SQLException e) {
                            SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to ").append(delete ? "delete" : "recall").append(" Record ").append(recordNo).append(" of table ").append(this.getTableName()).append(" because of index issues:").append(e.getMessage()).toString(), 143360);
                            wrapped.setNextException(e);
                            throw wrapped;
                        }
                    }

                    // A blanked delete writes the whole template row; any other change writes only
                    // byte 0.
                    if (delete && session.deletesAreBlank) {
                        changedRow.copyFrom(this.recordTemplate);
                        this.dataFile.writeBytesAt(this.recordOffset(recordNo), changedRow.getBytes());
                    } else {
                        this.dataFile.writeAt(this.recordOffset(recordNo), changedRow.getBytes(), 0, 1);
                    }

                    if (this.getListener() != null) {
                        if (delete) {
                            this.getListener().onDelete(recordNo, changedRow, encoding);
                        } else {
                            this.getListener().onInsert(recordNo, changedRow, encoding);
                        }
                    }
                }

                if (!transaction.autoCommit) {
                    switch (context.getIsolationLevel()) {
                        case 2:
                        case 4:
                        case 8:
                            ((MemoryTable) context).addChange(delete ? 72 : -72, new IndexedRow(recordNo, curRow, changedRow));
                        case 1:
                            transaction.add(new LogEntry(context, lock, delete ? 72 : -72, recordNo, curRow, changedRow, session.timeout, encoding));
                            lock = null;
                            break;
                        default:
                            break;
                    }

                    if (writeNow) {
                        this.endWrite(context);
                    }
                }

                return true;
            } catch (SQLException e) {
                throw SQLState.setNextException(new StringBuffer().append("Failed to ").append(delete ? "delete" : "recall").append(" Record ").append(recordNo).append(" of table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(), e);
            }
        } finally {
            this.unlockRecord(recordNo, lock);
        }
    }

    /**
     * Writes a memo field into a row: NULL blanks the field, type 86 keeps short values in the row
     * and spills long ones to the memo file, other types store a pointer to a new memo block.
     */
    private static void writeMemoValue(byte[] buffer, DbfMemoFile memoFile, DbfField field, boolean binary, Object value, int timeout, String encoding) throws SQLException {
        if (value == null) {
            int fill = 0;
            // NULL fills with spaces for 10-byte textual pointers and type 86, and with zeros for
            // binary pointers (memo type 4 or other widths).
            if (field.getLength() == 10 && (memoFile == null || memoFile.table.getMemoType() != 4) || field.dbfType == 86) {
                fill = 32;
            }

            for (int i = 0; i < field.getLength(); i++) {
                buffer[field.offset + i] = (byte) fill;
            }
        } else {
            // Writing a non-NULL memo value needs the memo file, which is absent only when session
            // mode 1 let the table load without it.
            if (memoFile == null) {
                throw SQLState.SQLException("You should use \"repair\" value for missingMemoFile properity, otherwise you can't write memo value.", 139264);
            }

            if (field.dbfType == 86) {
                byte[] bytes = toFieldBytes(field, value, encoding);
                // Type 86 values are cut at 65535 bytes, the most the 2-byte length can hold.
                if (bytes.length > 65535) {
                    bytes = ArrayUtils.subArray(bytes, 0, 65535);
                }

                // Values shorter than fieldLength - 2 stay in the row. For a 20-byte field and 30
                // bytes, the first 14 go into the row, the other 16 into the memo file with the
                // pointer at bytes 14..17.
                if (bytes.length < field.getLength() - 2) {
                    writeFieldValue(buffer, 0, field, binary, bytes, encoding);
                } else {
                    System.arraycopy(bytes, 0, buffer, field.offset, field.getLength() - 6);
                    ByteCodec.writeInt(memoFile.write(field, ArrayUtils.subArray(bytes, field.getLength() - 6, bytes.length - (field.getLength() - 6)), encoding, timeout), buffer, field.offset + field.getLength() - 6, 4);
                }

                // The length goes into the last 2 bytes in both cases; readMemoRaw uses it to tell
                // inline from spilled values.
                ByteCodec.writeInt(bytes.length, buffer, field.offset + field.getLength() - 2, 2);
            } else {
                writeMemoPointer(memoFile, memoFile.write(field, value, encoding, timeout), field, value, buffer, field.offset, field.getLength(), encoding);
            }
        }

    }

    protected void writeMemoField(BinaryValue curRow, Column field, Object value, int timeout, String encoding) throws SQLException {
        writeMemoValue(curRow.getBytes(), this.memoFile, (DbfField) field, this.hasExtendedHeader, value, timeout, encoding);
        // As writeBytesField does, keeps the null bit in step with the value, where _NullFlags exists.
        if (((DbfField) field).nullable && this.nullFlagsOffset > 0) {
            setNullBit(curRow.getBytes(), this.nullFlagsOffset, ((DbfField) field).nullBitIndex, value == null);
        }
    }

    /**
     * Plain fields go through writeBytesField, which also keeps the null bit in step.
     */
    protected void writeField(BinaryValue curRow, Column field, Object value, String encoding) throws SQLException {
        this.writeBytesField(curRow.getBytes(), (DbfField) field, value, encoding);
    }

    /**
     * Converts a value into the bytes a memo field stores, by field type; byte arrays pass through
     * unchanged and null gives null.
     */
    protected static final byte[] toFieldBytes(DbfField field, Object value, String encoding) throws SQLException {
        byte[] result = null;
        if (value != null) {
            if (value instanceof byte[]) {
                result = (byte[]) value;
            } else {
                switch (field.dbfType) {
                    case 48:
                    case 66:
                    case 71:
                    case 80:
                        // Serializable objects other than strings are serialized; anything else is
                        // converted to bytes, and a failed conversion throws with the value's
                        // class.
                        if (value instanceof Serializable && !(value instanceof String)) {
                            result = ValueConverter.serialize((Serializable) value, 1024);
                        } else {
                            try {
                                result = ValueConverter.toBytes(value, encoding);
                            } catch (SQLException ignored) {
                            }
                        }

                        if (result == null) {
                            throw SQLState.SQLException(new StringBuffer().append("Types.BLOB and Types.JAVA_OBJECT can't accept ").append(value.getClass().getName()).append(": ").append(value).append(" as value.").toString(), 139264);
                        }
                        break;
                    // Array values are first shaped by the field's array info, then serialized
                    // with ValueSerializer.
                    case 65: {
                        Object array = ValueEvaluator.convertArray(field.getArrayInfo(), value, false, encoding);
                        ByteArrayBuffer arrayBuffer = new ByteArrayBuffer();
                        ValueSerializer.writeValue(arrayBuffer, array);
                        result = arrayBuffer.toByteArray();
                        break;
                    }
                    // Type 74 stores the text of the parsed node, so text that doesn't parse
                    // throws.
                    case 74:
                        if (!(value instanceof AbstractNode)) {
                            value = ParserFactory.parse(ValueConverter.toStr(value, encoding), false, false);
                        }

                        result = ValueConverter.toBytes(value.toString(), encoding);
                        break;
                    case 77:
                    case 86:
                        try {
                            result = ValueConverter.toBytes(value, encoding);
                            break;
                        } catch (SQLException e) {
                            throw SQLState.SQLException(new StringBuffer().append("Types.VARCHAR can't accept ").append(value.getClass().getName()).append(": ").append(value).append(" as value.").toString(), 139264);
                        }
                    // XML values are stored as their written or parsed text.
                    case 88: {
                        Object xml;
                        if (value instanceof Writable) {
                            CharArrayBuffer chars = new CharArrayBuffer();

                            try {
                                ((Writable) value).write(null, chars, encoding);
                                xml = chars;
                            } catch (SQLException e) {
                                throw new Error(e.getMessage());
                            }
                        } else {
                            xml = XmlUtil.parse(ValueConverter.toStr(value, encoding), (Session) null);
                        }

                        result = ValueConverter.toBytes(xml.toString(), encoding);
                        break;
                    }
                    // Type 106 stores the node in RecordFactory's binary form, which readMemoValue
                    // rebuilds for sqlType 1133.
                    case 106:
                        if (!(value instanceof AbstractNode)) {
                            value = ParserFactory.parse(ValueConverter.toStr(value, encoding), false, false);
                        }

                        result = RecordFactory.serialize((AbstractNode) value, JsonCodec.getInstance());
                        break;
                    default:
                        throw SQLState.SQLException(new StringBuffer().append("Error: column ").append(field.getDisplayName(encoding)).append(" can't accept ").append(value).append(" as value because it has an unkown type '").append(field.dbfType).append("'.").toString(), 139264);
                }
            }
        }

        return result;
    }

    /**
     * Writes a field and updates its null bit. A value is NULL when nothing was written, except
     * that a non-null value of type 67 (such as an empty string) stays non-null. Types 86 and 81
     * in file type 50 set the bit for any value shorter than the field.
     */
    private int writeBytesField(byte[] row, DbfField field, Object obj, String encoding) throws SQLException {
        int fieldLength = writeFieldValue(row, 0, field, this.hasExtendedHeader, obj, encoding);
        if (field.nullable) {
            boolean isNull = false;
            if (this.fileType == 50 && (field.dbfType == 86 || field.dbfType == 81)) {
                if (fieldLength != field.getLength()) {
                    isNull = true;
                }
            } else if (fieldLength == 0 && (obj == null || field.dbfType != 67)) {
                isNull = true;
            }

            setNullBit(row, this.nullFlagsOffset, field.nullBitIndex, isNull);
        }

        return fieldLength;
    }

    /**
     * Encodes obj into a field and returns the number of value bytes written: 0 for NULL, the
     * type's width for fixed binary forms, else the copied length. Encoded values are padded or
     * cut to the field.
     */
    private static final int writeFieldValue(byte[] row, int rowOffset, DbfField field, boolean binaryNumber, Object obj, String encoding) throws SQLException {
        byte[] value = null;
        if (obj == null) {
            if (!blankField(row, rowOffset, field)) {
                throw SQLState.SQLException(new StringBuffer().append("You can't use ").append(obj == null ? "null" : obj.getClass().getName()).append(" for ").append(field.getDisplayName(encoding)).append(".").toString(), 139264);
            }

            return 0;
        }

        int fieldOffset = rowOffset + field.offset;
        encode: {
            // A byte array is stored as given, padded or cut like any other value.
            if (obj instanceof byte[]) {
                value = (byte[]) obj;
            } else {
                switch (field.dbfType) {
                    case 43:
                    // With binaryNumber, integers are stored sign-flipped big-endian through the
                    // padding path below; otherwise as a 4-byte binary int returning 4.
                    case 73: {
                        int intValue = ValueConverter.toInt(obj, encoding);
                        if (binaryNumber) {
                            // Integer.MIN_VALUE has no stored form: it would be 00 00 00 00, the blank.
                            if (intValue == Integer.MIN_VALUE) {
                                throw SQLState.SQLException(new StringBuffer().append("Overflow Error: Can't set ").append(field.getDisplayName(encoding)).append(" with ").append(obj).append("!").toString(), 139264);
                            }

                            value = encodeSignedInt(intValue);
                            break encode;
                        }

                        ByteCodec.writeInt(intValue, row, fieldOffset, 4);
                        return 4;
                    }
                    // Text-like types take the value's bytes in the encoding.
                    case 49:
                    case 50:
                    case 67:
                    case 81:
                    case 86:
                    case 99:
                        value = ValueConverter.toBytes(obj, encoding);
                        break encode;
                    // Timestamps use the double form with binaryNumber, otherwise the two-word day
                    // and millisecond form.
                    case 64:
                    case 84:
                        value = binaryNumber ? encodeDate(ValueConverter.toTimestampValue(obj, encoding, null)) : encodeTimestamp(ValueConverter.toTimestampValue(obj, encoding, null));
                        break encode;
                    case 66:
                        if (binaryNumber) {
                            break encode;
                        }
                        break;
                    case 68:
                    case 100:
                        value = DateCodec.encode(ValueConverter.toDateValue(obj, encoding, null));
                        break encode;
                    // Numeric text is formatted to the field width at the field's scale; a value
                    // that doesn't fit throws an overflow error.
                    case 70:
                    case 78:
                    case 102:
                    case 110:
                        value = ArrayShifter.formatNumber(ValueConverter.toDecimal(obj, field.getScale(), encoding), field.getLength(), true);
                        if (value == null) {
                            throw SQLState.SQLException(new StringBuffer().append("Overflow Error: Can't set ").append(field.getDisplayName(encoding)).append(" with ").append(obj).append("!").toString(), 139264);
                        }
                        break encode;
                    // Booleans store one byte, 84 for true and 70 for false, which readFieldValue
                    // reads back.
                    case 76:
                    case 108:
                        row[fieldOffset] = ValueConverter.toBoolean(obj, encoding) ? (byte) 84 : (byte) 70;
                        return 1;
                    case 79:
                        break;
                    // Type 89 stores an 8-byte scaled long; a LongWrapper passes its value through
                    // as it is.
                    case 89: {
                        long longVal;
                        if (obj instanceof LongWrapper) {
                            longVal = ((LongWrapper) obj).getValue();
                        } else {
                            longVal = ValueConverter.toScaledLong(obj, encoding);
                        }

                        ByteCodec.writeLong(longVal, row, fieldOffset, 8);
                        return 8;
                    }
                    default:
                        throw SQLState.SQLException(new StringBuffer().append("Error: column ").append(field.getDisplayName(encoding)).append(" can't accept ").append(obj).append(" as value because it has an unkown type '").append(field.dbfType).append("'.").toString(), 139264);
                }

                // Type 79, and 66 when binaryNumber is false, reach this double path: 8 raw bytes,
                // or the sign-flipped form when binaryNumber is true.
                long doubleBits = ValueConverter.toDoubleBits(obj, encoding, null);
                if (!binaryNumber) {
                    ByteCodec.writeLong(doubleBits, row, fieldOffset, 8);
                    return 8;
                }

                value = encodeSignedLong(doubleBits);
            }
        }

        // Padding is spaces by default and zero bytes for sqlTypes -2 and -3; sqlType -3 also
        // writes its big-endian length prefix and shrinks the data area by it.
        int fillByte = 32;
        int length = value.length;
        int fieldLength = field.getLength();
        if (field.dbfType != 86 && field.dbfType != 81) {
            if (field.getSqlType() == -2 || field.getSqlType() == -3) {
                fillByte = 0;
                if (field.getSqlType() == -3) {
                    // A 20-byte sqlType -3 field has a 1-byte prefix, so a 30-byte value is cut to
                    // 19 bytes with 19 in the prefix.
                    int offsetLength = fieldLength > 255 ? 2 : 1;
                    if (length >= fieldLength - offsetLength) {
                        length = fieldLength - offsetLength;
                    }

                    ByteCodec.writeIntBE(length, row, fieldOffset, offsetLength);
                    fieldOffset += offsetLength;
                    fieldLength -= offsetLength;
                }
            }
        } else if (length <= fieldLength - 1) {
            // the last byte holds the length: the padding below stops before it
            ByteCodec.writeIntBE(length, row, fieldOffset + --fieldLength, 1);
        } else {
            length = fieldLength;
        }

        // Values at least as long as the field are cut to it; shorter ones are padded, and the
        // copied length is returned.
        if (length >= fieldLength) {
            System.arraycopy(value, 0, row, fieldOffset, fieldLength);
            length = fieldLength;
        } else {
            System.arraycopy(value, 0, row, fieldOffset, length);

            for (int j = length; j < fieldLength; j++) {
                row[fieldOffset + j] = (byte) fillByte;
            }
        }

        return length;
    }

    protected int getIndexFormat() {
        return this.indexFormat;
    }

    protected String getDbcName() {
        return this.dbcName;
    }

    /**
     * Opens the indexes if needed before handing out the set, which may still be null for a
     * read-only file.
     */
    protected IndexFileSet getIndexSet(int mode, Session session) throws SQLException {
        this.ensureIndexes(true, false, mode, session);
        return this.indexSet;
    }

    /**
     * Prepares the name index and, on first use, the row cache. When the map is empty it seeds the
     * record-number names and opens the index files, unless the file is read-only. refresh is not
     * read.
     */
    protected void ensureIndexes(boolean open, boolean refresh, int mode, Session session) throws SQLException {
        if (!open) {
            return;
        }

        if (this.getNameIndex() == null) {
            this.setNameIndex(new NameIndexMap());
            this.resultCache = new RowCache(session.cacheSize);
        }

        if (open && this.getNameIndex().size() == 0) {
            this.ensureOpen();
            synchronized (this.getNameIndex()) {
                this.getNameIndex().clear();
                // These two names resolve to record number -2 and row id -1; getFunctionType
                // reports both as 2.
                this.getNameIndex().put("RECNO()", -2);
                this.getNameIndex().put("__rowid__", -1);
                if (!this.getFile().isReadOnly()) {
                    this.indexSet = DBFIndex.openIndexFileSet(this, this.getNameIndex(), this.hasCdxFlag, mode, this.getLockType(), session);
                }

                // For lock type 32 and file types other than 48, 49 and 50, flag 64 is added
                // unless the table is type 3 with the production index flag and at least one open
                // CdxIndex.
                if (this.getLockType() == 32) {
                    switch (this.fileType) {
                        case 48:
                        case 49:
                        case 50:
                            break;
                        default: {
                            int markFlag = this.fileType == 3 && this.hasCdxFlag && this.indexSet != null ? 0 : 1;
                            if (markFlag == 0) {
                                markFlag = 1;
                                for (int i = 0; i < this.indexSet.indexes.length; i++) {
                                    for (int j = 0; j < this.indexSet.indexes[i].length; j++) {
                                        if (this.indexSet.indexes[i][j] instanceof CdxIndex) {
                                            markFlag = 0;
                                            i = this.indexSet.indexes.length;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (markFlag != 0) {
                                this.addFlags(64);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * With no index set, an empty list.
     */
    protected ObjectArrayList getIndexFields(int mode, boolean flag, String columnName) throws SQLException {
        return this.indexSet == null ? new ObjectArrayList(1) : this.indexSet.getIndexFields(mode, flag);
    }

    /** AbstractTable's name for getIndexFields (the table's getIndexInfo/getPrimaryKeys rows). */
    protected ObjectArrayList listRows(int mode, boolean flag, String columnName) throws SQLException {
        return getIndexFields(mode, flag, columnName);
    }

    /**
     * Returns the cached count; refresh first rereads header bytes 4..7 under a shared table lock.
     */
    public long getRecordCount(boolean refresh, int timeout) throws SQLException {
        if (refresh) {
            this.ensureOpen();
            LobResource lock = this.lockTable(true, timeout);

            try {
                this.readRecordCount();
            } finally {
                LobResource.release(lock);
            }
        }

        return this.recordCount;
    }

    /**
     * For lock type 256 only: polls every 20 ms until the file ends exactly one trailer byte after
     * the last counted record, and that byte is 26. It throws once the time waited exceeds
     * timeout.
     */
    private void waitHeaderLock(int timeout) throws SQLException {
        switch (this.getLockType()) {
            case 256: {
                int waited = 0;

                while (true) {
                    this.readRecordCount();
                    long fileLength = this.dataFile.getLength();
                    // With headerLength 296, recordLength 50 and 4 records, the file must be 296 +
                    // 4 × 50 + 1 = 497 bytes long with 26 as its last byte.
                    if (this.recordOffset(this.recordCount + 1L) + 1L == fileLength && this.dataFile.readUnsignedByte(fileLength - 1L) == 26) {
                        return;
                    }

                    if (waited > timeout) {
                        throw SQLState.SQLException(new StringBuffer().append("Timeout Interrupted Exception: beyond ").append(timeout).append(" msecs to get a lock on the header of table ").append(this.getTableName()).append(".").toString(), 721152);
                    }

                    try {
                        Thread.sleep(20L);
                        waited += 20;
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            default:
                break;
        }
    }

    /**
     * Only bytes 4..7 are reread; the rest of the cached header stays as loaded.
     */
    private void readRecordCount() throws SQLException {
        this.dataFile.readAt(4L, this.header, 4, 4);
        this.setRecordCount(ByteCodec.readInt(this.header, 4, 4));
    }

    /**
     * Writes header bytes 0..7: type, date and count. The date is stamped only on the first call
     * after the instance is created.
     */
    private void writeRecordCount() throws SQLException {
        if (this.headerDirty) {
            encodeLastUpdate(this.header, this.fileType, this.getLockType());
            this.headerDirty = false;
        }

        ByteCodec.writeLong(this.recordCount, this.header, 4, 4);
        this.dataFile.writeAt(0L, this.header, 0, 8);
    }

    protected boolean hasMemoFile() {
        return this.hasMemo;
    }

    protected int getMemoVersion() {
        return this.memoVersion;
    }

    protected boolean hasCdxFlag() {
        return this.hasCdxFlag;
    }

    /**
     * Keeps bit 0 of header byte 28 in step with the flag, writing the byte only when it changes.
     */
    protected void setCdxFlag(boolean hasCdxFlag) throws SQLException {
        this.hasCdxFlag = hasCdxFlag;
        int flags = this.dataFile.readUnsignedByte(28L);
        if (this.hasCdxFlag) {
            if ((flags & 1) == 0) {
                this.dataFile.writeByteAt(28L, flags | 1);
            }
        } else if ((flags & 1) != 0) {
            this.dataFile.writeByteAt(28L, flags & 0xfe);
        }

    }

    /**
     * Reserves the next record slot, writes the deleted-marked template there, raises the header
     * count and returns the record lock; the number is returned in nextRecord[0]. Lock types 8, 16
     * and 256 work from the file length and retry every 20 ms until timeout; the others work from
     * the header count under the table lock.
     */
    private LobResource lockNextRecord(long[] nextRecord, ConnectionContext transaction, int timeout) throws SQLException {
        switch (this.getLockType()) {
            case 8:
            case 16:
            case 256: {
                int waited = 0;

                while (true) {
                    long fileLength = this.dataFile.getLength();
                    // The slot is taken only when the file ends on a record boundary, with or
                    // without the trailer byte: headerLength 296, recordLength 50 and length 447
                    // give (447 - 296) % 50 = 1, so the next record is 151 / 50 + 1 = 4.
                    if ((fileLength - this.headerLength) % this.recordLength <= 1L) {
                        nextRecord[0] = (int) ((fileLength - this.headerLength) / this.recordLength + 1L);
                        LobResource lock = this.lockRecord(transaction, nextRecord[0], false, timeout);

                        try {
                            // An unchanged length after locking means no other writer appended
                            // meanwhile; otherwise, or on a write failure, the lock is released
                            // and the loop tries again.
                            if (fileLength == this.dataFile.getLength()) {
                                this.dataFile.writeBytesAt(this.recordOffset(nextRecord[0]), this.recordTemplate.getBytes());
                                this.setRecordCount(nextRecord[0]);
                                this.writeRecordCount();
                                return lock;
                            }
                        } catch (SQLException e) {
                        }
                        this.unlockRecord(nextRecord[0], lock);
                    }

                    if (waited > timeout) {
                        throw SQLState.SQLException(new StringBuffer().append("Timeout Interrupted Exception: beyond ").append(timeout).append(" msecs to get a lock on the header of table ").append(this.getTableName()).append(".").toString(), 721152);
                    }

                    try {
                        Thread.sleep(20L);
                        waited += 20;
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            default: {
                // lockTable takes no lock while this JVM holds the table: another owner stops here.
                if (this.tableLockOwner() != null && this.tableLockOwner() != transaction) {
                    throw SQLState.SQLException(new StringBuffer().append("Table ").append(this.getTableName()).append(" has been locked by another process").toString(), 721152);
                }
                // The count is reread from the file under the table lock, so concurrent appenders
                // get different numbers.
                LobResource lock = this.lockTable(false, timeout);

                try {
                    this.readRecordCount();
                    nextRecord[0] = this.getRecordCount(false, timeout) + 1L;
                    this.setRecordCount(nextRecord[0]);
                    this.writeRecordCount();
                    this.dataFile.writeArrayAndByte(this.recordOffset(nextRecord[0]), this.recordTemplate.getBytes(), (byte) 26);
                } finally {
                    LobResource.release(lock);
                }

                // The record lock is taken after the table lock is released.
                return this.lockRecord(transaction, nextRecord[0], false, timeout);
            }
        }
    }

    /**
     * Gives back an inserted slot by lowering the header count, only for lock types with bit
     * 0x1000 and only when the record is still the last one; otherwise the slot stays as a
     * deleted-marked record.
     */
    private void undoInsert(long recordNo, int timeout) throws SQLException {
        if ((this.getLockType() & 0x1000) != 0) {
            LobResource lock = this.lockTable(false, timeout);

            try {
                this.readRecordCount();
                if (recordNo == this.getRecordCount(false, timeout)) {
                    this.setRecordCount(this.getRecordCount(false, timeout) - 1L);
                    this.writeRecordCount();
                }
            } finally {
                LobResource.release(lock);
            }
        }

    }

    private static final boolean isDeletedMark(byte mark) {
        return mark == 42;
    }

    /**
     * A row is deleted when the superclass says so or its first byte is 42.
     */
    protected boolean isDeleted(Object row) throws SQLException {
        return super.isDeleted(row) || isDeletedMark(BinaryValue.toBytes(row)[0]);
    }

    /**
     * Returns the last value handed out by an auto-increment field: the only one, or the one
     * named. 4-byte fields give an Integer, others a Long, and null when no field matches. With
     * next 11 and step 1, the result is 10.
     */
    protected Object getLastAutoIncrement(String name) throws SQLException {
        if (this.autoIncFields != null) {
            DbfField autoIncField = null;
            if (this.autoIncFields.length == 1) {
                autoIncField = this.autoIncFields[0];
            } else {
                Column col = this.findColumn(name);
                if (col != null) {
                    int pos = ArrayUtils.indexOf(this.autoIncFields, col, true);
                    if (pos >= 0) {
                        autoIncField = this.autoIncFields[pos];
                    }
                }
            }

            if (autoIncField != null) {
                if (autoIncField.getLength() == 4) {
                    return ValueConverter.toInteger((int) (autoIncField.nextValue - autoIncField.step));
                }

                return ValueConverter.toLong(autoIncField.nextValue - autoIncField.step);
            }
        }

        return null;
    }

    public int getUserFieldCount() {
        return this.userFieldCount;
    }

    /** The columns a statement sees: the user fields (hidden system fields left out). */
    public int getColumnCount() {
        // Hidden system fields are left out of the count.
        return this.getUserFieldCount();
    }

    /** AbstractTable's name of createAccessor (the column accessor of a scan). */
    protected ColumnRef openScan(NamedTarget source, QualifiedName catalog, int flags, Column column, String columnName, Session session) throws SQLException {
        return this.createAccessor(source, catalog, flags, column, columnName, session);
    }

    protected ColumnRef createAccessor(NamedTarget source, QualifiedName catalog, int flags, Column column, String columnName, Session session) throws SQLException {
        this.ensureOpen();
        return new DbfColumn(source, catalog, flags, column, columnName);
    }

    /**
     * Maps a driver name, ignoring case, to one of the lock-type flags lockStart, lockLength and
     * lockTable switch on. Null, names shorter than 3 characters and unknown names give 4096.
     */
    protected static final int getFlagsFromVersion(String driverName) {
        if (driverName != null && driverName.length() >= 3) {
            if (driverName.equalsIgnoreCase("CLIPPER")) {
                return 8;
            } else if (!driverName.equalsIgnoreCase("VFP") && !driverName.equalsIgnoreCase("FOXPRO")) {
                if (driverName.equalsIgnoreCase("Alaska")) {
                    return 2048;
                } else if (driverName.equalsIgnoreCase("FOXPRO4UNIX")) {
                    return 512;
                } else if (!driverName.equalsIgnoreCase("DBASE") && !driverName.equalsIgnoreCase("DBASEIV") && !driverName.equalsIgnoreCase("DBASE4BDE") && !driverName.equalsIgnoreCase("FOXPRO4BDE")) {
                    if (driverName.equalsIgnoreCase("DBASEIII")) {
                        return 1;
                    } else if (driverName.equalsIgnoreCase("FOXBASE4UNIX")) {
                        return 1024;
                    } else if (driverName.equalsIgnoreCase("FOXBASE")) {
                        return 4;
                    } else if (driverName.equalsIgnoreCase("PowerPlus")) {
                        return 256;
                    } else if (driverName.equalsIgnoreCase("CLIPPER5.3")) {
                        return 16;
                    } else if (driverName.equalsIgnoreCase("SoftC")) {
                        return 128;
                    } else if (driverName.equalsIgnoreCase("DampSoft")) {
                        return 16384;
                    } else if (driverName.equalsIgnoreCase("DampSoftRead")) {
                        return 20480;
                    } else {
                        return 4096;
                    }
                } else {
                    return 2;
                }
            } else {
                return 32;
            }
        } else {
            return 4096;
        }
    }

    /**
     * Locks the range for a record, or the whole table for pos 0, as lockStart and lockLength give
     * it. Lock type 512 first fails when another process holds byte 1073741822, and lock type
     * 16384 always takes shared locks.
     */
    protected LobResource lockFile(Object initiator, long pos, boolean isExclusive, int timeout) throws SQLException {
        switch (this.getLockType()) {
            case 512:
                if (this.getDataStream().isLocked(1073741822L, 1L, true)) {
                    throw SQLState.SQLException(new StringBuffer().append(this.getTableName()).append(" is exclusively opened by Foxpro").toString(), 721152);
                }
                break;
            default:
                break;
        }

        switch (this.getLockType()) {
            case 16384:
                isExclusive = false;
                break;
            default:
                break;
        }

        return this.getDataStream().lock(initiator, this.lockStart(pos), this.lockLength(pos), isExclusive, timeout);
    }

    /**
     * Where the lock range begins: pos 0 is the table, any other pos a record. For lock type 8, 16
     * or 256, record 5 starts at 1000000005 and the table at 1000000001; lock type 1 starts a
     * record at its file offset.
     */
    private long lockStart(long pos) throws SQLException {
        switch (this.getLockType()) {
            case 1:
                return pos == 0L ? 1000000001L : this.recordOffset(pos);
            case 2:
                // Lock type 2 counts down: record n at 4026531838 - n, the table at 4026531838
                // with length 2.
                return pos == 0L ? 4026531838L : 4026531838L - pos;
            case 4:
            case 1024:
                return pos == 0L ? 1073741824L : 1073741824L + this.recordOffset(pos);
            case 8:
            case 16:
            case 256:
                return pos == 0L ? 1000000001L : 1000000000L + pos;
            case 32:
            case 2048:
            case 4096:
                break;
            case 64:
            case 512:
                return pos == 0L ? 1073741824L : 1073741824L + this.recordOffset(pos);
            case 128:
                return 67108864L + (pos << 1);
            case 16384:
                return 4611686014132420608L + pos;
            default:
                if ((this.getLockType() & 0x1000) == 0) {
                    return 0L;
                }
                break;
        }

        // Lock types 32, 2048 and 4096, and any type with bit 0x1000, count down from 2147483646:
        // record n at 2147483646 - n, the table at 1073741856 for 1073741791 bytes, ending at
        // 2147483646 so it spans the record bytes.
        return pos == 0L ? 1073741856L : 2147483646L - pos;
    }

    /**
     * Length of the range lockStart gives: a single byte per record for most types, a whole record
     * for types 1, 4 and 1024; types without bit 0x1000 and no case of their own lock 134217727
     * bytes from 0.
     */
    private long lockLength(long pos) throws SQLException {
        switch (this.getLockType()) {
            case 1:
                return pos == 0L ? 1L : this.recordLength;
            case 2:
                return pos == 0L ? 2L : 1L;
            case 4:
            case 1024:
                return pos == 0L ? 1073741823L : this.recordLength;
            case 8:
            case 16:
            case 256:
                return pos == 0L ? 1000000000L : 1L;
            case 32:
            case 2048:
            case 4096:
                break;
            case 64:
            case 512:
                return pos == 0L ? 1073741823L : 1L;
            case 128:
                return pos == 0L ? 67108861L : 1L;
            case 16384:
                return 1L;
            default:
                if ((this.getLockType() & 0x1000) == 0) {
                    return 134217727L;
                }
                break;
        }

        return pos == 0L ? 1073741791L : 1L;
    }

    /**
     * Throws when the table or the data file has been closed.
     */
    protected AbstractLobStream getDataStream() throws SQLException {
        if (!this.isClosed() && this.dataFile != null) {
            return this.dataFile;
        }

        throw SQLState.SQLException(new StringBuffer().append("Failed to access table ").append(this.getTableName()).append(" for it has been closed.").toString(), 393216);
    }

    /**
     * For lock type 1024 in a writable mode, takes the first free byte among
     * 1073740049..1073740269 without waiting. It throws when every byte is held.
     */
    private void lockHeader(int mode) throws SQLException {
        if (this.headerLock == null && AccessMode.isWritable(mode)) {
            switch (this.getLockType()) {
                case 1024:
                    for (int i = 17; i <= 237; i++) {
                        long position = 1073740032 + i;
                        if (!this.dataFile.isLocked(position, 1L, false)) {
                            try {
                                this.headerLock = this.dataFile.lock(null, position, 1L, false, 0);
                                break;
                            } catch (SQLException ignored) {
                            }
                        }
                    }

                    if (this.headerLock == null) {
                        throw SQLState.SQLException(new StringBuffer().append("Failed to lock ").append(this.getTableName()).append(" since it has been locked by another process").toString(), 721152);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Takes the table's header lock, shared or exclusive, as a byte range that depends on the lock
     * type. It returns null (no lock) when the data file's lock mode is 0, 1 or 4, and throws for
     * a lock type without bit 0x1000 that has no case.
     */
    private LobResource lockTable(boolean shared, int timeout) throws SQLException {
        switch (this.dataFile.getLockMode()) {
            case 0:
            case 1:
            case 4:
                return null;
            default: {
                // While this JVM holds the table lock (LOCK TABLE), no other process can hold the
                // header byte, which several lock types keep inside the table range.
                if (super.isLocked(Markers.HEADER)) return null;
                long start;
                long length;
                switch (this.getLockType()) {
                    // Lock types 1, 4 and 1024 lock the header bytes themselves, from 0 for
                    // headerLength bytes.
                    case 1:
                        start = 0L;
                        length = this.headerLength;
                        break;
                    case 2:
                        start = 4026531839L;
                        length = 1L;
                        break;
                    case 4:
                    case 1024:
                        start = 0L;
                        length = this.headerLength;
                        break;
                    case 8:
                    case 16:
                    case 256:
                        start = 1000000000L;
                        length = 1L;
                        break;
                    // A type with bit 0x1000 and no case of its own falls through to the
                    // 32/2048/4096 range, byte 2147483646.
                    default:
                        if ((this.getLockType() & 0x1000) == 0) {
                            throw SQLState.SQLException(new StringBuffer().append("An unknown lock type:").append(this.getLockType()).toString(), 393216);
                        }
                    case 32:
                    case 2048:
                    case 4096:
                        start = 2147483646L;
                        length = 1L;
                        break;
                    case 64:
                        start = 1073741824L;
                        length = 1L;
                        break;
                    case 128:
                        start = 67108864L;
                        length = 1L;
                        break;
                    case 512:
                        start = 1073741822L;
                        length = 1L;
                        break;
                    case 16384:
                        start = 4611686014132420608L;
                        length = 1L;
                        break;
                }

                return this.dataFile.lock(null, start, length, shared, timeout);
            }
        }
    }

    /**
     * Tells whether a record, or the table when the initiator maps to record 0, is locked by
     * anyone. A free record range is followed, for some lock types, by a probe of the table range,
     * since a table lock also covers the record.
     */
    protected boolean isLocked(Object initiator) throws SQLException {
        this.ensureOpen();
        if (super.isLocked(initiator)) {
            return true;
        }

        long pos = RowIdentity.recordNoOf(initiator);
        boolean locked = this.dataFile.isLocked(this.lockStart(pos), this.lockLength(pos), true);
        // Types 1, 2, 4, 4096 and others with bit 0x1000 go on to probe the table range; 512
        // probes its exclusive byte; 1024 probes the table range or the first 1073741568 bytes;
        // other types answer false.
        if (!locked) {
            switch (this.getLockType()) {
                case 1:
                case 2:
                case 4:
                case 4096:
                    break;
                case 512:
                    return this.dataFile.isLocked(1073741822L, 1L, true);
                case 1024:
                    return this.dataFile.isLocked(this.lockStart(0L), this.lockLength(0L), true) || this.dataFile.isLocked(0L, 1073741568L, true);
                default:
                    if ((this.getLockType() & 0x1000) == 0) {
                        return locked;
                    }
                    break;
            }

            // The table range spans the record ranges: while this JVM holds record locks on the
            // table no other process can hold the table lock, and the probe would only meet them.
            return !this.holdsRowLocks() && this.dataFile.isLocked(this.lockStart(0L), this.lockLength(0L), true);
        }

        return locked;
    }

    /**
     * Classifies a name used in an expression through the name index: 2 for the record-number
     * names, the result type of a StatementInfo, the type of a BaseIndex, or 1 (0 under
     * semanticsMode 1091) for other entries. Unknown names with arguments go to resolveFunction;
     * without arguments they give 0.
     */
    protected int getFunctionType(int semanticsMode, String functionName, Object[] args) throws SQLException {
        this.ensureOpen();
        if (this.getNameIndex() == null) {
            return 0;
        }

        int member = this.getNameIndex().indexOf(functionName);
        if (member < 0) {
            if (member != -2 && member != -1) {
                if (args != null) {
                    return this.resolveFunction(semanticsMode, functionName, args, 0);
                }

                return 0;
            }

            return 2;
        }

        Object obj = this.getNameIndex().get(member);
        if (obj instanceof StatementInfo) {
            return ((StatementInfo) obj).getResultType();
        }

        if (obj instanceof BaseIndex) {
            return ((BaseIndex) obj).getType();
        }

        switch (semanticsMode) {
            case 1091:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Reads a record for an update or delete. Immediate writes read from the file and cache the
     * row when it was read in full; deferred ones read the file (for real record numbers) and then
     * let the MemoryTable lay the transaction's own version over it.
     */
    private void readRow(CachedTable context, long recordNo, BinaryValue buffer, boolean writeNow) throws SQLException {
        int recordLength = this.getRecordLength();
        if (writeNow) {
            if (this.dataFile.readAt(this.recordOffset(recordNo), buffer.getBytes(), 0, recordLength) == recordLength) {
                this.cacheRow(recordNo, buffer);
            }
        } else {
            if (recordNo > 0L) {
                this.dataFile.readAt(this.recordOffset(recordNo), buffer.getBytes(), 0, recordLength);
            }

            ((MemoryTable) context).readRow(recordNo, buffer);
        }

    }

    /**
     * Opens the table from the pool in mode 1, loads it, closes its indexes so their files are
     * free, and lets DBFIndex drop the named index or tags. The table goes back to the pool on
     * every exit.
     */
    protected static final int dropIndex(FileNode dbfFile, boolean triggered, String indexName, ObjectArrayList tags, int lockType, Session session) throws SQLException {
        DbfTable table = null;
        int mode = 1;

        try {
            table = openTable(lockType, dbfFile, mode, session);
            table.load(mode, session);
            table.closeIndexes();
            return DBFIndex.dropIndex(triggered, table, table.getTableName(), indexName, tags, lockType, session);
        } catch (SQLException e) {
            SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to drop index file for ").append(e.getMessage()).toString(), 393216);
            wrapped.setNextException(e);
            throw wrapped;
        } finally {
            if (table != null) {
                table.release(mode, -1);
                table = null;
            }

        }
    }

    /**
     * Empties a table by name; returns 0 when checkFileExists refuses. Lock types without bit
     * 0x1000 take the table lock (record 0) first and fail when another process holds it; indexes
     * are opened so zap can empty them too.
     */
    protected static final long truncate(boolean create, FileNode table, int lockType, Session session) throws SQLException {
        if (!AbstractTable.checkFileExists(21, create, table)) {
            return 0L;
        }

        DbfTable dTable = null;
        LobResource tableLock = null;
        int mode = 1;

        try {
            dTable = openTable(lockType, table, mode, session);
            dTable.load(mode, session);
            if ((lockType & 0x1000) == 0) {
                try {
                    tableLock = dTable.lockRecord(null, 0L, false, session.timeout);
                } catch (SQLException e) {
                    SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to truncate table ").append(table).append(" because it has been locked by another process").toString(), 721152);
                    wrapped.setNextException(e);
                    throw wrapped;
                }
            }

            dTable.ensureIndexes(true, false, mode, session);
            return dTable.zap(table.getBaseName(), session.charset);
        } finally {
            if (dTable != null) {
                if (tableLock != null) {
                    dTable.unlockRecord(0L, tableLock);
                }

                dTable.release(mode, -1);
                dTable = null;
            }

        }
    }

    /**
     * Packs a table by name on the same pattern as truncate. The count is refreshed before the
     * table lock, and a one-record buffer is used.
     */
    protected static final int packTable(boolean create, FileNode table, int lockType, Session session) throws SQLException {
        if (!AbstractTable.checkFileExists(19, create, table)) {
            return 0;
        }

        DbfTable dTable = null;
        LobResource tableLock = null;
        int mode = 1;

        try {
            dTable = openTable(lockType, table, mode, session);
            dTable.load(mode, session);
            dTable.getRecordCount(true, session.timeout);
            if ((lockType & 0x1000) == 0) {
                try {
                    tableLock = dTable.lockRecord(null, 0L, false, session.timeout);
                } catch (SQLException e) {
                    SQLException wrapped = SQLState.SQLException(new StringBuffer().append("Failed to pack table ").append(table).append(" because it has been locked by another process").toString(), 721152);
                    wrapped.setNextException(e);
                    throw wrapped;
                }
            }

            dTable.ensureIndexes(true, false, mode, session);
            SimpleFetchBuffer buffer = new SimpleFetchBuffer(1, dTable.getPageSize(), dTable.getRecordLength());
            return dTable.pack(table.getBaseName(), buffer, mode, session);
        } finally {
            if (dTable != null) {
                if (tableLock != null) {
                    dTable.unlockRecord(0L, tableLock);
                }

                dTable.release(mode, -1);
                dTable = null;
            }

        }
    }

    /**
     * Recreates this table's file with the same file type, code page, header layout and lock type,
     * taking the block size from the session; the access mode passed on is always 2.
     */
    protected int recreate(int accessMode, boolean create, FileNode table, ObjectArrayList columns, ObjectArrayList longNames, boolean allowLowerCase, int poolFlags, Session session, BaseConnection options) throws SQLException {
        return createTableWithFields(2, create, table, columns, longNames, allowLowerCase, this.fileType, getBlockSize(this.fileType, session), this.codePageId, this.hasExtendedHeader, this.getLockType(), session);
    }

    protected AbstractTable openSibling(int accessMode, FileNode dbfFile, int poolFlags, Session session, BaseConnection options) throws SQLException {
        return openTable(accessMode, dbfFile, poolFlags, session);
    }

    /**
     * Copies every record of this table into target, the table to receive them (another DbfTable),
     * by quickInsert. Fields whose layout matches are copied byte for byte, memo values move raw,
     * and the rest is read and, where the SQL types differ, converted. The target's header count
     * is written once at the end.
     */
    protected void copyRecords(AbstractTable target, ObjectArrayList sourceColumns, Column[] targetColumns, ObjectArrayList valueColumns, Column[] valueTargets, int directCount, ConnectionContext transaction, Session session) throws SQLException {
        DbfTable dbfTable = (DbfTable) target;
        Object[] values = new Object[valueTargets.length];
        // Flags 33 include bit 1, so readValue returns character fields as raw bytes.
        int flags = 33;
        BinaryValue curRow = dbfTable.wrapRow(dbfTable.recordBuffer);
        FetchBuffer fetchBuffer = new SimpleFetchBuffer(1, this.getPageSize(), this.getRecordLength());
        long recordCount = this.getRecordCount(false, session.timeout);

        for (int n = 1; n <= recordCount; n++) {
            // Near the end the count is refreshed, so records appended meanwhile are copied too.
            if (n + 1 > recordCount) {
                recordCount = this.getRecordCount(true, session.timeout);
            }

            this.readRecords(null, n, fetchBuffer, 1, session);
            if (fetchBuffer.size() > 0) {
                // Each target row restarts from the target's blank row and takes the source's
                // deletion byte, so deleted records are copied as deleted.
                curRow.setBytes(dbfTable.recordBuffer);
                curRow.getBytes()[0] = fetchBuffer.getBytes(0)[0];

                for (int i = 0; i < sourceColumns.size(); i++) {
                    DbfField sourceField = (DbfField) sourceColumns.get(i);
                    DbfField targetField = (DbfField) targetColumns[i];
                    // Byte-copied fields take the target field's length from the source offset.
                    System.arraycopy(fetchBuffer.getBytes(0), sourceField.offset, curRow.getBytes(), targetField.offset, targetField.getLength());
                }

                for (int i = 0; i < directCount; i++) {
                    DbfField memoField = (DbfField) valueColumns.get(i);
                    // The first directCount value columns are memo fields whose raw content moves
                    // with decode false.
                    values[i] = this.readMemoValue(fetchBuffer.getBytes(0), 0, memoField, false, flags, session.charset);
                }

                for (int i = directCount; i < valueTargets.length; i++) {
                    Column column = (Column) valueColumns.get(i);
                    values[i] = this.readValue(fetchBuffer.getRow(0), column, 1, session.charset);
                    if (values[i] instanceof byte[] && valueTargets[i].getSqlType() != column.getSqlType()) {
                        values[i] = TypeConverter.evaluateTyped(valueTargets[i].getSqlType(), values[i], 1, session.charset);
                    }
                }

                // quickInsert writes the record but changes the target's count only in memory;
                // writeRecordCount below stores it.
                dbfTable.quickInsert(curRow, valueTargets, values, flags, session, session.charset);
            }
        }

        dbfTable.writeRecordCount();
        if (this.hasCdxFlag) {
            dbfTable.setCdxFlag(true);
        }

    }

    /**
     * Deletes the table's files: the index files (opening them first if needed), the memo file
     * unless its memo type is 0, and the data file. Returns the number deleted, the superclass's
     * included.
     */
    protected int finishJournal(BaseConnection options, Session session) throws SQLException {
        int fileCount = super.finishJournal(options, session);
        if (this.indexSet == null) {
            this.ensureIndexes(true, false, 1, session);
        }

        if (this.indexSet != null) {
            this.indexSet.close();
            fileCount += this.indexSet.deleteFiles();
        }

        if (this.memoFile != null) {
            FileNode memoFileNode = this.memoFile.getFile();
            this.memoFile.close();
            this.memoFile = null;
            if (memoFileNode.getMemoType() != 0) {
                memoFileNode.delete();
                fileCount++;
            }
        }

        this.dataFile.close();
        this.dataFile = null;
        this.table.delete();
        fileCount++;
        return fileCount;
    }

    /**
     * Renames the memo and data files to newName, keeping their extensions; both are closed first,
     * so the table must be reloaded before further use.
     */
    protected int renameFiles(String newName) throws SQLException {
        int fileCount = super.renameFiles(newName);
        if (this.memoFile != null) {
            FileNode memoFileNode = this.memoFile.getFile();
            this.memoFile.close();
            this.memoFile = null;
            memoFileNode.renameTo(this.table.sibling(newName, memoFileNode.getExtension()));
            fileCount++;
        }

        this.dataFile.close();
        this.dataFile = null;
        this.table.renameTo(this.table.sibling(newName, this.table.getExtension()));
        fileCount++;
        return fileCount;
    }

    /**
     * Rebuilds index files from the records (after PACK): those given, else all the table's
     * (production index, the index list's files and the numbered ones).
     */
    protected void rebuildIndexes(String tableName, ObjectArrayList indexFiles, int mode, Session session) throws SQLException {
        if (indexFiles == null) {
            indexFiles = new ObjectArrayList();
            collectIndexFiles(indexFiles, this, this.getLockType(), session, false);
        }

        if (indexFiles.size() > 0) {
            FileNode[] files = new FileNode[indexFiles.size()];
            indexFiles.toArray(files);
            this.reindex(files, session);
        }
    }

    /**
     * Adds the index set's files to the superclass's list; an index set opened only for this is
     * closed again.
     */
    protected ObjectArrayList listIndexFiles(Session session) throws SQLException {
        ObjectArrayList indexFiles = super.listIndexFiles(session);
        boolean isNewDbfIndexFile = false;
        if (this.indexSet == null) {
            this.ensureIndexes(true, false, 1, session);
            isNewDbfIndexFile = true;
        }

        if (this.indexSet != null) {
            if (isNewDbfIndexFile) {
                this.indexSet.close();
            }

            if (indexFiles == null) {
                indexFiles = new ObjectArrayList();
            }

            this.indexSet.collectFiles(indexFiles);
        }

        return indexFiles;
    }

    /**
     * With no index set, no index covers any column.
     */
    protected boolean isIndexed(StatementInfo index, Column column) {
        if (this.indexSet != null) {
            return this.indexSet.covers(index, column);
        }
        return false;
    }

    protected boolean defersIndexUpdates(Session session) {
        return session.ignoreIndexLocks;
    }

    /**
     * Gives fields their long names from the container file: finds the Table object whose stored
     * path matches the table, then walks that table's Field objects in container order and pairs
     * the nth with the nth field. A name equal to the short one leaves longName null.
     */
    protected static final void loadDbcFieldNames(ObjectArrayList fields, FileNode dbcFile, FileNode tableFile, int accessMode, Session session) throws SQLException {
        if (dbcFile.isFile()) {
            ParameterExpr cursor = DbfDatabase.openIndexedCursor(null, dbcFile, new QualifiedName(dbcFile.getBaseName()), 6, 1, false, accessMode, session);

            try {
                ColumnRef objectIdDesc = (ColumnRef) cursor.getColumn("OBJECTID");
                ColumnRef parentIdDesc = (ColumnRef) cursor.getColumn("PARENTID");
                ColumnRef objectTypeDesc = (ColumnRef) cursor.getColumn("OBJECTTYPE");
                ColumnRef objectNameDesc = (ColumnRef) cursor.getColumn("OBJECTNAME");
                ColumnRef propertyDesc = (ColumnRef) cursor.getColumn("PROPERTY");
                // Nothing is read when the container lacks any of the five columns.
                if (objectIdDesc != null && parentIdDesc != null && objectTypeDesc != null && objectNameDesc != null && propertyDesc != null) {
                    int tableObjectId = -1;
                    cursor.beforeFirst();

                    while (cursor.skip(1L)) {
                        if (cursor.isDeleted() || !"Table".equals(ValueConverter.toStr(cursor.getValue(objectTypeDesc, 96, session.charset), session.charset))) {
                            continue;
                        }

                        byte[] property = ValueConverter.toBytes(cursor.getValue(propertyDesc, 96, session.charset), session.charset);
                        // The path sits in the property bytes from offset 15 to the first zero;
                        // shorter properties are skipped.
                        if (property == null || property.length <= 15) {
                            continue;
                        }

                        String path = ValueConverter.toStr(ArrayUtils.copyUntil(property, 15, property.length - 15, (byte) 0), session.charset);
                        if (File.separatorChar == '/') {
                            path = StringUtils.replace(path, "\\", "/");
                        }

                        // A match is the same file name, or a path ending with the table's file
                        // name whose resolved directory is the table's directory.
                        if (tableFile.getName().equalsIgnoreCase(path) || path.toLowerCase().endsWith(tableFile.getName().toLowerCase()) && tableFile.getDirectory().equals(dbcFile.sibling(path, tableFile.getExtension()).getDirectory())) {
                            tableObjectId = ValueConverter.toInt(cursor.getValue(objectIdDesc, 96, session.charset), session.charset);
                            break;
                        }
                    }

                    if (tableObjectId > 0) {
                        int fieldIndex = 0;
                        cursor.beforeFirst();

                        while (cursor.skip(1L)) {
                            if (cursor.isDeleted() || !"Field".equals(ValueConverter.toStr(cursor.getValue(objectTypeDesc, 96, session.charset), session.charset)) || tableObjectId != ValueConverter.toInt(cursor.getValue(parentIdDesc, 96, session.charset), session.charset)) {
                                continue;
                            }

                            String fieldName = ValueConverter.toStr(cursor.getValue(objectNameDesc, 96, session.charset), session.charset);
                            // Fields are paired by order, not by name; the walk stops when every
                            // field has a name.
                            DbfField field = (DbfField) fields.get(fieldIndex);
                            if (field.getName().equals(fieldName)) {
                                field.longName = null;
                            } else {
                                field.longName = ValueConverter.toBytes(fieldName, session.charset);
                            }

                            fieldIndex++;
                            if (fieldIndex >= fields.size()) {
                                break;
                            }
                        }
                    }
                }
            } finally {
                CursorUtil.close(cursor, -1);
            }
        }

    }

    /**
     * Looks up a table by name in the container and returns its stored path, from property byte 15
     * to the first zero, or null when the container doesn't exist or has no such table.
     */
    protected static final String findDbcTablePath(FileNode dbcFile, String tableName, int accessMode, Session session) throws SQLException {
        if (dbcFile.isFile()) {
            ParameterExpr cursor = DbfDatabase.openIndexedCursor(null, dbcFile, new QualifiedName(dbcFile.getBaseName()), 6, 1, false, accessMode, session);

            try {
                ColumnRef objectTypeDesc = (ColumnRef) cursor.getColumn("OBJECTTYPE");
                ColumnRef objectNameDesc = (ColumnRef) cursor.getColumn("OBJECTNAME");
                ColumnRef propertyDesc = (ColumnRef) cursor.getColumn("PROPERTY");
                if (objectTypeDesc != null && objectNameDesc != null && propertyDesc != null) {
                    cursor.beforeFirst();

                    while (cursor.skip(1L)) {
                        if (cursor.isDeleted() || !"Table".equals(ValueConverter.toStr(cursor.getValue(objectTypeDesc, 96, session.charset), session.charset)) || !tableName.equalsIgnoreCase(ValueConverter.toStr(cursor.getValue(objectNameDesc, 96, session.charset), session.charset))) {
                            continue;
                        }

                        byte[] property = ValueConverter.toBytes(cursor.getValue(propertyDesc, 96, session.charset), session.charset);
                        // The property must exceed 16 bytes here, one more than loadDbcFieldNames
                        // requires.
                        if (property != null && property.length > 16) {
                            return ValueConverter.toStr(ArrayUtils.copyUntil(property, 15, property.length - 15, (byte) 0), session.charset);
                        }
                    }
                }
            } finally {
                CursorUtil.close(cursor, -1);
            }
        }

        return null;
    }

    /**
     * The index list lives in an INDICES sibling when one exists, else the ids sibling, which may
     * not exist either.
     */
    private static final FileNode findIndexListFile(FileNode table) throws SQLException {
        FileNode indicesFile = table.withExtension("INDICES");
        if (indicesFile.isFile()) {
            return indicesFile;
        }
        return table.withExtension("ids");
    }

    /**
     * Adds, without duplicates, every index file that belongs to the table. Format 2 has only the
     * dcx sibling. Otherwise it takes the files named in the index list file, the production
     * catalog's entries, numbered index files, and the structural index where one applies.
     * forDeletion also adds the catalog file itself.
     */
    protected static final void collectIndexFiles(AbstractValueList relatedIndexes, DbfTable dbfTable, int accessMode, Session session, boolean forDeletion) throws SQLException {
        if (dbfTable.getIndexFormat() == 2) {
            FileNode dcxFile = dbfTable.getFile().withExtension("dcx");
            if (dcxFile.isFile() && !relatedIndexes.contains(dcxFile)) {
                relatedIndexes.add(dcxFile);
            }
        } else {
            NameIndexMap targetTypeMap = DBFIndex.getIndexTypes(session);
            short incrementalIndexType = DBFIndex.getIncrementalIndexType(session);
            FileNode productionIndexFile = DBFIndex.getCgpFile(dbfTable.getFile());
            FileNode indexListFile = findIndexListFile(dbfTable.getFile());
            if (indexListFile.isFile()) {
                // Each non-deleted INDEXFILES value is resolved relative to the list file and kept
                // when that file exists; the column must be a character type.
                ParameterExpr cursor = DbfDatabase.openIndexedCursor(null, indexListFile, new QualifiedName(indexListFile.getBaseName()), 6, 1, false, accessMode, session);
                try {
                ColumnRef indexFilesDesc = (ColumnRef) cursor.getColumn("INDEXFILES");
                if (indexFilesDesc != null && ValueEvaluator.isCharacterType(indexFilesDesc.getSqlType())) {
                    cursor.beforeFirst();
                    while (cursor.skip(1L)) {
                        if (cursor.isDeleted()) {
                            continue;
                        }

                        String value = ValueConverter.toStr(cursor.getValue(indexFilesDesc, 96, session.charset), session.charset);
                        if (value != null && value.length() != 0) {
                            FileNode indexFile = indexListFile.resolve(value);
                            if (indexFile.isFile() && !relatedIndexes.contains(indexFile)) {
                                relatedIndexes.add(indexFile);
                            }
                        }
                    }
                }
                } finally {
                    CursorUtil.close(cursor, -1);
                }
                // A removable list file is migrated: what has been collected so far is written
                // into the production catalog and the list file deleted.
                if (indexListFile instanceof FileInput && indexListFile.isFile() && indexListFile.isRemovable()) {
                    IndexCatalog.writeList(relatedIndexes, productionIndexFile, accessMode, dbfTable.getIndexOptions());
                    indexListFile.delete();
                }
            }

            int listedCount = 0;
            if (productionIndexFile.isFile()) {
                // The catalog's entries are added, and their count decides below whether the
                // structural index is looked for.
                listedCount = IndexCatalog.readList(relatedIndexes, productionIndexFile, accessMode, session.charset);
                if (forDeletion) {
                    relatedIndexes.add(productionIndexFile);
                }
            }

            // Numbered index files are probed as table1..table9, then table01..table09 plus
            // table011..table019, then table001..table009 plus table011..table019 again, with the
            // incremental type's extension. Each probe stops at the first missing name only while
            // nothing has been found yet, so T1 and T3 are both found even when T2 is missing.
            if (incrementalIndexType != 0) {
                int startCount = relatedIndexes.size();
                for (int i = 1; i < 10; i++) {
                    FileNode candidate = dbfTable.getFile().sibling(new StringBuffer().append(dbfTable.getTableName()).append(i).toString(), targetTypeMap.extensionOf(incrementalIndexType));
                    if (candidate.isFile()) {
                        if (!relatedIndexes.contains(candidate)) {
                            relatedIndexes.add(candidate);
                        }
                    } else if (startCount == relatedIndexes.size()) {
                        break;
                    }
                }

                if (startCount == relatedIndexes.size()) {
                    for (int i = 1; i < 10; i++) {
                        FileNode candidate = dbfTable.getFile().sibling(new StringBuffer().append(dbfTable.getTableName()).append("0").append(i).toString(), targetTypeMap.extensionOf(incrementalIndexType));
                        if (candidate.isFile()) {
                            if (!relatedIndexes.contains(candidate)) {
                                relatedIndexes.add(candidate);
                            }
                        } else if (startCount == relatedIndexes.size()) {
                            break;
                        }
                    }

                    if (startCount != relatedIndexes.size()) {
                        for (int i = 11; i < 20; i++) {
                            FileNode candidate = dbfTable.getFile().sibling(new StringBuffer().append(dbfTable.getTableName()).append(i).toString(), targetTypeMap.extensionOf(incrementalIndexType));
                            if (candidate.isFile()) {
                                if (!relatedIndexes.contains(candidate)) {
                                    relatedIndexes.add(candidate);
                                }
                            } else if (startCount == relatedIndexes.size()) {
                                break;
                            }
                        }
                    }
                }

                if (startCount == relatedIndexes.size()) {
                    for (int i = 1; i < 10; i++) {
                        FileNode candidate = dbfTable.getFile().sibling(new StringBuffer().append(dbfTable.getTableName()).append("00").append(i).toString(), targetTypeMap.extensionOf(incrementalIndexType));
                        if (candidate.isFile()) {
                            if (!relatedIndexes.contains(candidate)) {
                                relatedIndexes.add(candidate);
                            }
                        } else if (startCount == relatedIndexes.size()) {
                            break;
                        }
                    }

                    if (startCount != relatedIndexes.size()) {
                        for (int i = 11; i < 20; i++) {
                            FileNode candidate = dbfTable.getFile().sibling(new StringBuffer().append(dbfTable.getTableName()).append("0").append(i).toString(), targetTypeMap.extensionOf(incrementalIndexType));
                            if (candidate.isFile()) {
                                if (!relatedIndexes.contains(candidate)) {
                                    relatedIndexes.add(candidate);
                                }
                            } else if (startCount == relatedIndexes.size()) {
                                break;
                            }
                        }
                    }
                }
            }

            // With the production flag set, or with no catalog file at all, the structural index
            // is added. A same-named entry in the same directory is removed first, and when that
            // happens and the catalog file is removable, the catalog is rewritten without it (or
            // just deleted when it listed nothing else).
            if (listedCount == 0 && !productionIndexFile.isFile() || dbfTable.hasCdxFlag()) {
                FileNode structuralIndex = DBFIndex.findIndexFile(productionIndexFile, dbfTable.hasCdxFlag(), targetTypeMap, accessMode);
                if (structuralIndex != null) {
                    String structuralName = structuralIndex.getName();
                    int i = 0;
                    while (i < relatedIndexes.size()) {
                        FileNode existing = (FileNode) relatedIndexes.get(i);
                        if (!structuralName.equalsIgnoreCase(existing.getName()) || !structuralIndex.getDirectory().equals(existing.getDirectory())) {
                            i++;
                            continue;
                        }

                        relatedIndexes.remove(i);
                        if (productionIndexFile instanceof FileInput && productionIndexFile.isFile() && productionIndexFile.isRemovable()) {
                            productionIndexFile.delete();
                            if (relatedIndexes.size() > 0) {
                                IndexCatalog.writeList(relatedIndexes, productionIndexFile, accessMode, dbfTable.getIndexOptions());
                            }
                        }
                        break;
                    }

                    // The structural index always ends up last in the list.
                    relatedIndexes.add(structuralIndex);
                    return;
                }
            }
        }
    }
}
