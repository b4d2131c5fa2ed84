package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.JdbcTypes;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.Session;
import com.dorlafen.sql.DbfFile;

import java.sql.SQLException;
import java.util.Date;

/**
 * Index over a paged file whose 1024-byte header is held in rawData. The header is read from, and
 * written back to, byte offset recordCount of the current file.
 */
class CompactIndex extends DbfFile {

    protected byte version;
    /**
     * Header version byte that has its own field layout in doInit. Any version byte other than
     * this one or dbaseVersionFlag is rejected.
     */
    static final byte dbaseVersion = 82;
    static final byte dbaseVersionFlag = -127;
    static final int NONE = -1;

    protected int blockSize = 1024;
    private int keyLength;
    private byte[] collationTable;

    protected int firstPage = 0;

    protected int keyCount = 0;

    /**
     * The names the node class (DbfIndexNode2) reads the layout under: pageType is the version
     * byte, pageSize the block size, keyWidth the key length, maxKeys the keys per node and
     * slotSize the size of an entry (child pointer, record number and key) in version -127 nodes.
     */
    protected int pageType, pageSize, keyWidth, maxKeys, slotSize;

    /** Key length, as read from the header. */
    protected int keyColumn;

    /** Header position in the file. */
    protected long recordCount;

    /** The header bytes. */
    protected byte[] rawData;
    /**
     * -80298029 marks the key type as not yet resolved. doInit overwrites it only when the
     * header's key-type byte is one of the five it recognises.
     */
    private int keyType = -80298029;
    private boolean dirty = false;

    /**
     * Byte offset of the one block kept for reuse, or -1 when there is none. Only a single free
     * block is remembered.
     */
    private int freeBlock = 0;

    private int fileEnd = 0;

    /**
     * Unlisted codes return 0.
     */
    protected long getMaxLength(int expr) {
        switch (expr) {
            case 1:
            case 2:
            case 32:
            case 128:
            case 2048:
                return 2147483646;
            case 4:
            case 64:
            case 512:
            case 1024:
                return 1073741824;
            case 8:
            case 16:
            case 256:
                return 999999999;
            default:
                return 0L;
        }
    }

    /**
     * Unlisted codes fall back to a width of 1024.
     */
    protected int getKeyWidth(int expr) {
        switch (expr) {
            case 1:
            case 2:
            case 32:
            case 128:
            case 2048:
                return 1;
            case 4:
            case 64:
            case 512:
            case 1024:
                return 1073741823;
            case 8:
            case 16:
            case 256:
                return 2;
            default:
                return 1024;
        }
    }

    protected int getBlockSize() {
        return this.blockSize;
    }

    protected int getKeyType() {
        // An unrecognised header key byte leaves the sentinel in place, so the type is then
        // derived from the column type on first use.
        if (this.keyType == -80298029) {
            this.keyType = JdbcTypes.getDataType(this.getName());
        }
        return this.keyType;
    }

    /**
     * Returns the byte offset for a new block. With no free block, or once closed, it appends a
     * block and stores the new end offset at header bytes 8-11. Otherwise it hands out the free
     * block and clears the free slot at bytes 4-7. Both paths mark the header dirty so advance
     * persists it.
     */
    protected synchronized int nextPosition() throws SQLException {
        int r;
        if (this.freeBlock == -1 || this.writable) {
            r = allocatePage(this.blockSize);
            this.fileEnd = r + this.blockSize;
            ByteCodec.writeInt(this.fileEnd, this.rawData, 8, 4);
            this.dirty = true;
        } else {
            r = this.freeBlock;
            this.freeBlock = -1;
            ByteCodec.writeInt(this.freeBlock, this.rawData, 4, 4);
            this.dirty = true;
        }
        return r;
    }

    /**
     * Records pos as the reusable block, replacing any previous one. The header is only dirtied
     * when the value actually changes.
     */
    protected synchronized void setPosition(int pos) {
        if (this.freeBlock != pos) {
            this.freeBlock = pos;
            ByteCodec.writeInt(this.freeBlock, this.rawData, 4, 4);
            this.dirty = true;
        }
    }

    protected synchronized boolean advance(boolean force) throws SQLException {
        if (this.writable && force && this.version == 82) {
            int x = ByteCodec.readInt(this.rawData, 10, 2) + 1;
            ByteCodec.writeInt(x, this.rawData, 10, 2);
            getCurrentFile().writeRange(this.recordCount + 10, this.rawData, 10, 2);
        }
        // The whole header is written back only when a change is pending. The return value reports
        // whether a write happened.
        if (this.dirty) {
            getCurrentFile().writeBytes(this.recordCount, this.rawData);
            this.dirty = false;
            return true;
        }
        return false;
    }

    protected void bindFilter(BinaryWriter scope) throws SQLException {
        ((DbfIndexNode2) this.indexNode).bulkLoad(scope);
    }

    protected CompactIndex(AbstractLobStream[] file, int pageSize, long rowCache, byte[] ext, int standardPages, Session session, String argOK) throws SQLException {
        super(file, pageSize, rowCache, ext, standardPages, session, argOK);
        this.recordCount = rowCache;
        doInit();
    }

    protected void doInit() throws SQLException {
        // The header is always read as a full 1024-byte block, even when blockSize differs.
        this.rawData = new byte[1024];
        getCurrentFile().readAt(this.recordCount, this.rawData);
        this.version = this.rawData[0];
        // the version byte is repeated at offset 512 of the header
        if (this.rawData[512] != this.version) {
            throw SQLState.SQLException("Unknown index file version", 786691);
        }
        switch (this.version) {
            case -127:
            case 82:
                // Bit 0 of header byte 1 selects two fields instead of one.
                if ((this.rawData[1] & 1) != 0) {
                    this.setKind(2);
                } else {
                    this.setKind(1);
                }
                // The key-type byte sits at offset 4 in this layout and at offset 20 in the other.
                int keyTypeOffset = this.version == 82 ? 4 : 20;
                switch (this.rawData[keyTypeOffset]) {
                    case 67:
                        this.keyType = java.sql.Types.VARCHAR;
                        break;
                    case 68:
                        this.keyType = java.sql.Types.DATE;
                        break;
                    case 73:
                        this.keyType = java.sql.Types.INTEGER;
                        break;
                    case 76:
                        this.keyType = java.sql.Types.BIT;
                        break;
                    case 78:
                        this.keyType = java.sql.Types.NUMERIC;
                        break;
                }
                if (this.version == 82) {
                    this.keyColumn = ByteCodec.readInt(this.rawData, 2, 1);
                    if (this.keyType == java.sql.Types.NUMERIC) {
                        this.keyLength = ByteCodec.readInt(this.rawData, 3, 1);
                    }
                    this.blockSize = ByteCodec.readInt(this.rawData, 8, 2);
                    // The header stores block numbers. Multiplying by blockSize turns them into
                    // byte offsets.
                    this.rootPage = ByteCodec.readInt(this.rawData, 16, 4) * this.blockSize;
                    this.freeBlock = ByteCodec.readInt(this.rawData, 4, 4) * this.blockSize;
                    // A stored free block of 0 means none, so it becomes -1 and nextPosition
                    // appends instead.
                    if (this.freeBlock == 0) {
                        this.freeBlock = -1;
                    }
                    this.keyCount = ByteCodec.readInt(this.rawData, 24, 4);
                    this.fileEnd = ByteCodec.readInt(this.rawData, 4, 4) * this.blockSize;
                    int fileLength = (int) getCurrentFile().fileLength();
                    // A stored end that is 0, or more than one block away from the real length, is
                    // replaced by the length rounded down to whole blocks. Example: with blockSize
                    // 512 and length 5000 this gives 4608.
                    if (this.fileEnd == 0 || this.fileEnd > fileLength + this.blockSize || this.fileEnd < fileLength - this.blockSize) {
                        this.fileEnd = (fileLength / this.blockSize) * this.blockSize;
                    }
                    int exprEnd = 82;
                    // Expressions are NUL-terminated and scanned only up to a fixed limit. An
                    // empty string leaves the field unchanged.
                    while (exprEnd < 512 && this.rawData[exprEnd] != 0) {
                        exprEnd++;
                    }
                    if (exprEnd > 82) {
                        this.expression = StringCodec.decode(this.rawData, 82, exprEnd - 82, this.charset);
                    }
                    int filterEnd = 538;
                    while (filterEnd < 738 && this.rawData[filterEnd] != 0) {
                        filterEnd++;
                    }
                    if (filterEnd > 538) {
                        this.filter = StringCodec.decode(this.rawData, 538, filterEnd - 538, this.charset);
                    }
                } else {
                    this.keyColumn = ByteCodec.readInt(this.rawData, 2, 1);
                    this.keyLength = ByteCodec.readInt(this.rawData, 3, 1);
                    this.fileEnd = ByteCodec.readInt(this.rawData, 4, 4) * this.blockSize;
                    int fileLength = (int) getCurrentFile().fileLength();
                    if (this.fileEnd == 0 || this.fileEnd > fileLength + this.blockSize || this.fileEnd < fileLength - this.blockSize) {
                        this.fileEnd = (fileLength / this.blockSize) * this.blockSize;
                    }
                    this.blockSize = ByteCodec.readInt(this.rawData, 8, 2);
                    this.keyColumn = ByteCodec.readInt(this.rawData, 24, 4);
                    this.keyCount = ByteCodec.readInt(this.rawData, 28, 4);
                    int exprEnd = 32;
                    while (exprEnd < 452 && this.rawData[exprEnd] != 0) {
                        exprEnd++;
                    }
                    if (exprEnd > 32) {
                        this.expression = StringCodec.decode(this.rawData, 32, exprEnd - 32, this.charset);
                    }
                    int filterEnd = 538;
                    while (filterEnd < 768 && this.rawData[filterEnd] != 0) {
                        filterEnd++;
                    }
                    if (filterEnd > 538) {
                        this.filter = StringCodec.decode(this.rawData, 538, filterEnd - 538, this.charset);
                    }
                }
                if (this.keyType == 12) {
                    // The 256-byte collation table at header offset 768 is kept only for key type
                    // 12.
                    this.collationTable = ArrayUtils.subArray(this.rawData, 768, 256);
                }
                this.descending = new boolean[]{(this.rawData[1] & 2) != 0};
                this.columnWidths = new int[]{this.keyColumn};
                super.keyLength = this.keyColumn;
                this.keyWidth = this.keyColumn;
                this.pageType = this.version;
                this.pageSize = this.blockSize;
                this.maxKeys = this.keyCount;
                this.slotSize = 8 + this.keyWidth;
                // Must run after keyExpression and filterExpression are set. The IndexNode is
                // built last because it reads from this fully initialised index.
                parseIndexExpression(this.charset, true);
                this.indexNode = new DbfIndexNode2(this);
                return;
            default:
                throw SQLState.SQLException("Unknown index file version", 786691);
        }
    }

    public long allocatePage() throws SQLException {
        return nextPosition();
    }

    public void freePage(int page) throws SQLException {
        setPosition(page);
    }

    public boolean flush(boolean bumpCounter) throws SQLException {
        return advance(bumpCounter);
    }

    /**
     * Writes the key and filter texts again where doInit reads them: version 82 keeps the key at
     * 82 (to 512) and the filter at 538 (to 738), the other version the key at 32 (to 452) and the
     * filter at 538 (to 768).
     */
    public void invalidate() throws SQLException {
        putText(this.rawData, this.version == 82 ? 82 : 32, this.version == 82 ? 512 : 452, getName().toString(), this.charset);
        if (getExtra() != null) {
            putText(this.rawData, 538, this.version == 82 ? 738 : 768, getExtra().toString(), this.charset);
        }
        this.dirty = true;
        flush(false);
    }

    public int getPageSize() {
        return getBlockSize();
    }

    protected byte[] formatValue(int length, Object value, String charset) throws SQLException {
        return buildKeyBytes(length, value, 0, charset);
    }

    /**
     * Keys are encoded so that their bytes compare in key order (see valueToBytes).
     */
    public int compareKey(byte[] keys, int offset, int length, byte[] key) {
        return ArrayUtils.compare(keys, offset, length, key, 0, key.length);
    }

    /**
     * Compares a whole stored key with a search key.
     */
    public int compareKeyAt(byte[] keys, int offset, byte[] key) {
        return compareKey(keys, offset, this.keyWidth, key);
    }

    protected byte[] buildKeyBytes(int width, Object key, int type, String ext) throws SQLException {
        return valueToBytes(getKeyType(), key, width, type, ext);
    }

    /**
     * width is the key width. It sizes null keys and fixed-width byte strings.
     */
    private static final byte[] valueToBytes(int dataType, Object value, int width, int type, String ext) throws SQLException {
        if (value == null) {
            // A null key becomes width zero bytes. For DATE the first byte is set to 0x80.
            byte[] b = new byte[width];
            switch (dataType) {
                case java.sql.Types.DATE:
                    b[0] = Byte.MIN_VALUE;
                    break;
            }
            return b;
        }
        switch (dataType) {
            case java.sql.Types.BIT:
                byte[] bitKey = new byte[1];
                if (ValueConverter.toBoolean(value, ext)) {
                    bitKey[0] = 1;
                } else {
                    bitKey[0] = 0;
                }
                return bitKey;
            case java.sql.Types.TINYINT:
            case java.sql.Types.BIGINT:
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
                // flip the sign bit so that unsigned byte order matches numeric order
                int x = ValueConverter.toInt(value, ext);
                // Examples: 1 becomes 0x80000001, 0 becomes 0x80000000, and -1 becomes 0x7FFFFFFF.
                int y = x >= 0 ? Integer.MIN_VALUE | x : Integer.MAX_VALUE & x;
                return ByteCodec.intToBytes(y);
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.VARBINARY:
            case java.sql.Types.BINARY:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
                byte[] bb = ValueConverter.toBytes(value, ext);
                // Byte strings are truncated or space-padded to exactly width bytes.
                if (bb.length == width) {
                    return bb;
                }
                byte[] to = new byte[width];
                int len = bb.length <= width ? bb.length : width;
                for (int i = 0; i < len; i++) {
                    to[i] = bb[i];
                }
                for (int i = len; i < width; i++) {
                    to[i] = 32;
                }
                return to;
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
            case java.sql.Types.DOUBLE:
                byte[] packed = ArrayShift.toBytes(ValueConverter.toNumber(value, ext, null));
                // A packed value with a clear top bit gets it set. One with a set top bit has
                // every byte inverted, which clears the bit. This keeps the two groups apart in
                // byte order.
                if ((packed[0] & 128) == 0) {
                    packed[0] = (byte) (packed[0] | 128);
                } else {
                    for (int i = 0; i < packed.length; i++) {
                        packed[i] = (byte) (packed[i] ^ 255);
                    }
                }
                return packed;
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
                long time = Clock.toMillis((Date) ValueConverter.toDate(value, ext));
                // Exactly 0 ms skips the day/offset encoding and stays 0.
                if (time != 0) {
                    if (dataType == 93) {
                        // Seconds into the day are scaled so that a full day stays below 2^31 and
                        // fits under the day field shifted by 31. For 86399 s: 86399*24855 + 11648
                        // = 2147458793, which is under 2147483648. For 3600 s, scaled is 4853, so
                        // frac is 485.
                        long millisOfDay = time % 86400000;
                        long secondsOfDay = millisOfDay / 1000;
                        long scaled = (secondsOfDay * 116480) / 86399;
                        // frac is scaled/10, rounded up only when the dropped digit is 8 or 9.
                        long frac = scaled % 10 > 7 ? (scaled / 10) + 1 : scaled / 10;
                        time = ((time / 86400000) << 31) + (4702495534168932352L + (secondsOfDay * 24855 + frac));
                    } else {
                        time = ((time / 86400000) << 31) + 4702495534168932352L;
                    }
                }
                // Non-negative values get the sign bit set. Negative values are bit-complemented.
                long s = time >= 0 ? time | Long.MIN_VALUE : ~time;
                return ByteCodec.longToBytes(s);
            case 1112:
                // Money keys use the same sign-bit flip as int keys, on the 64-bit value.
                long l = value instanceof LongWrapper ? ((LongWrapper) value).getValue() : ValueConverter.toLong(value, ext);
                long r = l >= 0 ? l | Long.MIN_VALUE : l & Long.MAX_VALUE;
                return ByteCodec.longToBytes(r);
            default:
                throw SQLState.SQLException(new StringBuffer().append("Failed to transfer class ").append(value.getClass().getName()).append(": ").append(value).append(" to byte[] because data type is ").append(dataType).append(".").toString(), 139264);
        }
    }

    /** DbfFile's name of doInit. */
    public void advance() throws SQLException {
        doInit();
    }

    /** DbfFile's name of bindFilter. */
    public void writeRow(BinaryWriter entries) throws SQLException {
        bindFilter(entries);
    }
}
