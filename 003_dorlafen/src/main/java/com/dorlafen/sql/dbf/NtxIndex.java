/*
 * Maintains an NTX B-tree index file: a 1024-byte header holding key length, page capacity, key
 * expression, filter, uniqueness, order and name, followed by 1024-byte pages. writeHeader,
 * through createIndex, lays out a new file with an empty root page at offset 1024; loadHeader, run
 * by the constructor and advance, reads the header back into the fields that DbfIndexNode and the
 * page code use. buildIndex takes keys already sorted in a BinaryWriter and writes leaf pages in
 * file order, passes each separator key up to one SortRun per interior level, then writes those
 * levels and records the last page written as the root. Freed pages form a chain through their
 * first four bytes, headed at header offset 8, which the synchronized allocatePage, freePage and
 * flush maintain. formatValue turns values into fixed-length keys whose byte order matches the
 * order of the values.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.text.DateCodec;
import com.dorlafen.util.ArrayShift;
import com.dorlafen.data.SortRun;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.AbstractIndexTable;
import com.dorlafen.sql.IndexKey;
import com.dorlafen.sql.JdbcTypes;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

import java.sql.SQLException;
import java.sql.Types;

/**
 * NTX index file.
 */

class NtxIndex extends DbfFile {

    static final int DEFAULT_TYPE = 0;

    /**
     * Page size of the index file; part of the on-disk format.
     */
    protected static final int PAGE_SIZE = 1024;

    /**
     * keySize is one page item: a 4-byte child page pointer, a 4-byte record pointer, then
     * keyLength key bytes. keysPerPage comes from header offset 18, and keyLimit from offset 16,
     * which formatValue uses as the decimal scale of NUMERIC keys.
     */
    protected int keySize = 0, keysPerPage = 0, keyLimit = 0;

    /**
     * Sentinel meaning the type has not been looked up yet; getType replaces it on first call.
     */
    private int cachedType = -80298029;

    /**
     * Set when the in-memory header differs from the file; flush writes the whole header and
     * clears it.
     */
    private boolean dirty = false;

    /**
     * Head of the free-page chain (header offset 8), 0 when the chain is empty. It is separate
     * from super.rootPage, which holds the tree root from header offset 4.
     */
    private int rootPage = 0;

    private short collation;

    /**
     * descending is filled by loadHeader, which the constructor calls.
     */
    public boolean isDescending() {
        return descending[0];
    }

    public int getPageSize() {
        return PAGE_SIZE;
    }

    /**
     * Derives the key's JDBC type from getName() once and caches it; compareKey and formatValue
     * switch on it.
     */
    public int getType() {
        if (cachedType == -80298029)
            cachedType = JdbcTypes.getDataType(getName());
        return cachedType;
    }

    /**
     * Reuses the head of the free chain only when the file is not writable and the chain is
     * non-empty; otherwise a new 1024-byte page is allocated.
     */
    public synchronized long allocatePage() throws SQLException {
        int result = 0;
        if (rootPage == 0 || writable) {
            result = allocatePage(PAGE_SIZE);
        } else {
            result = rootPage;
            // Read the next pointer from the reused page and drop it if it isn't a valid page offset
            getStorage().readAt(rootPage, header, 8, 4);
            // The reused page's first four bytes, written by freePage, hold the previous chain
            // head, which becomes the new head.
            rootPage = ByteCodec.readInt(header, 8, 4);
            // A valid next offset is a multiple of 1024, from 1024 on and below the file length. For
            // example, 1024 and 2048 are kept, while 1536 empties the chain. Offset 0 holds the
            // header; 1024, the first page, may have been freed.
            if (rootPage != 0 && (rootPage % PAGE_SIZE != 0
                    || rootPage < PAGE_SIZE || rootPage >= getStorage().getLength())) {
                rootPage = 0;
                ByteCodec.writeInt(rootPage, header, 8, 4);
            }
            dirty = true;
        }
        return result;
    }

    public synchronized void freePage(int rootPage) throws SQLException {
        // Links the freed page to the chain by storing the current head (header bytes 8 to 11) in
        // its first four bytes, then makes it the head. A later allocatePage pops it back in this
        // order.
        getStorage().writeAt(rootPage, header, 8, 4);
        this.rootPage = rootPage;
        ByteCodec.writeInt(this.rootPage, header, 8, 4);
        dirty = true;
    }

    /**
     * Returns true only when the whole header was written. Bumping increments the one-byte
     * modification count at offset 2 and writes just that byte, so other readers can detect the
     * change through hasHeaderChanged.
     */
    public synchronized boolean flush(boolean bumpCounter) throws SQLException {
        if (writable && bumpCounter) {
            header[2]++;
            getStorage().writeAt(headerOffset + 2L, header, 2, 1);
        }
        if (dirty) {
            getStorage().writeBytesAt(headerOffset, header);
            dirty = false;
            return true;
        }
        return false;
    }

    /**
     * Rereads the first 16 header bytes over the in-memory copy, so the refreshed root and
     * free-chain fields stay in the buffer; only the modification count byte is compared.
     */
    protected boolean hasHeaderChanged() throws SQLException {
        byte modCount = header[2];
        getStorage().readAt(0L, header, 0, 16);
        return modCount != header[2];
    }

    public void buildIndex(BinaryWriter index) throws SQLException {
        sortIntoRuns(this, index, keyLength);
    }

    /**
     * Adds key as a separator to the run for interior level index. When that level already holds
     * pageKeys keys, they are written out as a page first and the key climbs one level. Returns
     * the offset of the last page written.
     */
    private static final int mergeRuns(SortRun[] runs, int index, NtxIndex ntx,
                                       int pageOffset, byte[] page, byte[] key, int pageKeys) throws SQLException {
        // A full run becomes a page: its keys fill the item slots, and the extra slot after them
        // gets the page just written below as its right child.
        if (runs[index].getCount() == pageKeys) {
            for (int i = 0; i < pageKeys; i++) {
                int start = ByteCodec.readInt(page, 2 + (i << 1), 2);
                ArrayUtils.copy(runs[index].getRecord(i),
                        0, page, start, ntx.keySize);
            }
            int start = pageOffset;
            int end = pageOffset + page.length;
            DbfIndexNode.writeCount(page, pageKeys);
            int pointerOffset = ByteCodec.readInt(page,
                    2 + (pageKeys << 1), 2);
            ByteCodec.writeInt(start, page, pointerOffset, 4);
            // Pages are written one after another, each 1024 bytes past the last; for example, a
            // leaf at 3072 puts this parent at 4096.
            ntx.getStorage().writeBytesAt(end, page);
            runs[index].setRange(0, pageKeys);

            ArrayUtils.clear(page, pointerOffset, 4);
            // The separator now points to the new parent page and is offered to the level above,
            // with that page as the new pageOffset.
            ByteCodec.writeInt(end, key, 0, 4);
            pageOffset = mergeRuns(runs, index + 1, ntx, end, page, key, pageKeys);
        } else {
            // Below capacity, the separator points to the page just written (its left child) and
            // joins the run.
            ByteCodec.writeInt(pageOffset, key, 0, 4);
            runs[index].setFirstKey(ArrayUtils.toKey(key));
        }
        return pageOffset;
    }

    private static final void sortIntoRuns(NtxIndex ntx, BinaryWriter index,
                                           int keyLength) throws SQLException {
        // Counts tree levels: with 50 keys per page and 3000 keys, size goes 50, 2500, 125000,
        // giving 3 levels and 2 runs for the interior levels above the leaves.
        int pageKeys = ntx.keysPerPage;
        int levels = 1;
        int size = pageKeys;
        while (size < index.getCount()) {
            size *= pageKeys;
            levels++;
        }
        SortRun[] runs = new SortRun[levels - 1];
        for (int i = 0; i < runs.length; i++)
            runs[i] = new SortRun(200L);
        // key is built as child pointer (bytes 0 to 3), record pointer (4 to 7) and key value
        // (from 8), matching keySize.
        byte[] key = new byte[ntx.keySize];
        byte[] rec = new byte[ntx.keySize];
        int pageCount = 0;

        // Template page whose slot table, written by writeChildPointers, gives the byte offset of
        // each item; slot i is read at 2 + 2 * i.
        byte[] defaultPage = new byte[PAGE_SIZE];
        DbfIndexNode.writeChildPointers(defaultPage, pageKeys,
                key.length);
        byte[] page = new byte[PAGE_SIZE];
        System.arraycopy(defaultPage, 0, page, 0, defaultPage.length);
        // The header occupies offset 0, so the first leaf is written at 0 + 1024.
        int pageOffset = 0;
        for (int i = 0; i < index.getCount(); i++) {
            int npage = pageKeys;
            // With more than two interior levels, leaves take one key fewer while the lowest run
            // holds more than half a page of separators.
            if (runs.length > 2 && runs[0].getCount() > pageKeys / 2 + 1
                    && runs[0].getCount() <= pageKeys) {
                npage = pageKeys - 1;
            }
            // A descending index reads the sorted entries from the last to the first.
            if (ntx.descending[0]) {
                index.writeKeyAt(index.getCount() - 1L - i, key, 8);
                index.writeRecordPointer(index.getCount() - 1L - i, key, 4);
            } else {
                index.writeKeyAt(i, key, 8);
                index.writeRecordPointer(i, key, 4);
            }
            // Reverses the byte order of the record pointer written at offset 4.
            ArrayUtils.reverse(key, 4, 4);

            // While the leaf has room the key goes into the next slot; otherwise the full leaf is
            // written and this key, not stored in the leaf, becomes its separator in the level
            // above.
            if (npage > pageCount) {
                int recOffset = ByteCodec.readInt(page,
                        2 + (pageCount << 1), 2);
                ArrayUtils.copy(key, 0, page, recOffset, key.length);
                pageCount++;
            } else {
                int start = pageOffset + page.length;
                DbfIndexNode.writeCount(page, pageCount);
                ntx.getStorage().writeBytesAt(start, page);
                // Attach the key to runs
                pageOffset = mergeRuns(runs, 0, ntx, start, page, key, pageKeys);
                pageCount = 0;
                // Clears the child pointer so the next leaf keys carry none.
                ArrayUtils.clear(key, 0, 4);
            }
        }
        // Write the last leaf page and then fill up parent runs
        int lastPageTail = pageOffset + page.length;
        // The last leaf is written even if it holds no keys, then each interior level is written
        // from its run, lowest level first.
        DbfIndexNode.writeCount(page, pageCount);
        ntx.getStorage().writeBytesAt(lastPageTail, page);
        for (int i = 0; i < runs.length; i++) {
            int lastTail = lastPageTail;
            System.arraycopy(defaultPage, 0, page, 0, defaultPage.length);
            int keysInPage = 0;
            for (int k = 0; k < runs[i].getCount(); k++) {
                if (pageKeys > keysInPage) {
                    int recOffset = ByteCodec.readInt(page,
                            2 + (keysInPage << 1), 2);
                    ArrayUtils.copy(runs[i].getRecord(k),
                            0, page, recOffset, key.length);
                    keysInPage++;
                } else {
                    // A full page gets, in its extra slot, a right pointer to the page written
                    // after it; k-- retries the current key on a fresh page.
                    int pointerOffset = ByteCodec.readInt(page,
                            2 + (keysInPage << 1), 2);
                    lastPageTail += page.length;

                    ByteCodec.writeInt(lastPageTail + page.length,
                            page, pointerOffset, 4);
                    DbfIndexNode.writeCount(page, keysInPage);
                    ntx.getStorage().writeBytesAt(lastPageTail, page);
                    keysInPage = 0;
                    k--;
                }
            }
            // The final page of a level gets, as its right child, the last page of the level below
            // (lastTail).
            ByteCodec.writeInt(lastTail,
                    page,
                    ByteCodec.readInt(page, 2 + (keysInPage << 1), 2),
                    4);

            lastPageTail += page.length;
            DbfIndexNode.writeCount(page, keysInPage);
            ntx.getStorage().writeBytesAt(lastPageTail, page);
            runs[i].reset();
        }
        // Update the header
        ByteCodec.writeInt(lastPageTail, ntx.header, 4, 4);
        // The last page written becomes the root at offset 4, and offset 8 is zeroed, leaving the
        // free-page chain empty.
        ByteCodec.writeInt(0, ntx.header, 8, 4);
        ntx.getStorage().writeBytesAt(ntx.headerOffset, ntx.header);
    }

    /**
     * Reads the header at once, so the key layout and descending flag are set before any other
     * call.
     */
    protected NtxIndex(AbstractLobStream[] parents, int depth, Session statement,
                       String name, short collation) throws SQLException {
        super(parents, depth, 0L, null, 1, statement, name);
        this.collation = collation;
        loadHeader();
    }

    /**
     * Character keys compare through the index's collation; every other type compares raw bytes,
     * which formatValue encodes to sort in value order.
     */
    public int compareKey(byte[] src, int offset, int length, byte[] key) {
        switch (getType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return Collation.compare(collation, src, offset, length,
                        key, 0, key.length);
        }
        return ArrayUtils.compare(src, offset, key);
    }

    public void loadHeader() throws SQLException {
        header = new byte[PAGE_SIZE];
        getStorage().readBytesAt(headerOffset, header);
        // Offset 4 is the tree root, which writeHeader sets to 1024 and buildIndex to its last
        // page.
        super.rootPage = ByteCodec.readInt(header, 4, 4);
        rootPage = ByteCodec.readInt(header, 8, 4);
        keyLength = ByteCodec.readInt(header, 14, 2);
        // For example, a 10-byte key gives 18-byte items.
        keySize = 8 + keyLength;
        keyLimit = ByteCodec.readInt(header, 16, 2);
        // Offset 18 holds the item count that writeHeader computes, twice the half-page count it
        // stores at offset 20.
        keysPerPage = ByteCodec.readInt(header, 18, 2);
        int i = 22;
        // The key expression is NUL-terminated within the 256 bytes from offset 22; it stays unset
        // when the first byte is NUL.
        while (i < 278 && header[i] != 0) {
            i++;
        }
        if (i > 22)
            expression = StringUtils.decodeString(header, 22, i - 22, charset);
        // Bit 0 at offset 278, written for primary or unique indexes, selects kind 2; kind 1
        // otherwise.
        if ((header[278] & 1) != 0)
            setKind(2);
        else
            setKind(1);

        descending = new boolean[]{(header[280] & 1) != 0};
        columnWidths = new int[]{keyLength};
        i = 282;
        while (i < 538 && header[i] != 0) i++;
        if (i > 282)
            filter = StringUtils.decodeString(header, 282, i - 282, charset);
        // The index name is up to 12 bytes at offset 538, cut at the first NUL.
        setName((Object) ArrayUtils.copyUntil(header, 538, 12, (byte) 0));
        setCharset(charset, true);
        // The node reader is created last so it sees the loaded key sizes.
        indexNode = new DbfIndexNode(this);
    }

    protected static final void writeHeader(AbstractLobStream raf,
                                            boolean primary, StatementInfo index, int keyLimit, String charset)
            throws SQLException {
        byte[] header = new byte[PAGE_SIZE];
        header[0] = 6;
        header[2] = 1; // Modification count
        // The root starts as the empty page written at offset 1024 just after this header.
        ByteCodec.writeInt(PAGE_SIZE, header, 4, 4);
        ByteCodec.writeInt(index.keyLength + 8, header, 12, 2);
        ByteCodec.writeInt(index.keyLength, header, 14, 2);
        ByteCodec.writeInt(keyLimit, header, 16, 2);
        // Capacity from the 1022 bytes after the count: a 10-byte key gives 1022 / 20 = 51, minus
        // 1 is 50, halved is 25, so offset 18 gets 50 and offset 20 gets 25.
        int keysPerPage = PAGE_SIZE - 2;
        keysPerPage = (keysPerPage / (2 + index.keyLength + 8)) - 1;
        keysPerPage = keysPerPage >> 1; // Keys per page
        // Long keys leave fewer than 2; a 240-byte key gives 1022 / 250 = 4, 3, then 1, and is
        // rejected.
        if (keysPerPage < 2)
            throw SQLState.SQLException(
                    "Key length " + index.keyLength
                            + "is too long", 270337);
        int itemSize = keysPerPage << 1;
        ByteCodec.writeInt(itemSize, header, 18, 2);
        ByteCodec.writeInt(keysPerPage, header, 20, 2);
        byte[] expr = StringUtils.encode(index.expression, charset);
        if (expr.length > 256)
            throw SQLState.SQLException("the length of " + index.expression
                            + " expression is over 256 bytes limitation.",
                    139264);
        ArrayUtils.copyInto(expr, header, 22);
        // A primary request or flag 2 marks the index unique; flag 4 alone is refused.
        if (primary || (index.getFlags() & 2) != 0) {
            header[278] = 1;
        } else if ((index.getFlags() & 4) != 0) {
            throw SQLState.SQLException("NTX index files can't support PRIMARY KEY",
                    270337);
        }
        if (index.descending[0])
            header[280] = 1;
        // The filter area stays zero unless the definition carries an extra condition.
        if (index.getExtra() != null) {
            byte[] where = StringUtils.encode(index.filter, charset);
            if (where.length > 256)
                throw SQLState.SQLException("the length of "
                                + index.filter
                                + " expression is over 256 bytes limitation.",
                        139264);
            ArrayUtils.copyInto(where, header, 282);
        }
        ArrayUtils.copyInto(
                ValueConverter.toBytes(index.getIndexName(charset), charset), header,
                538, 12);
        raf.writeBytesAt(0L, header);
        ArrayUtils.clear(header);

        // An empty page with its slot table is written right after the header as the initial root.
        byte[] initPage = new byte[PAGE_SIZE];
        DbfIndexNode.writeChildPointers(initPage, itemSize, 8 + index.keyLength);
        raf.writeBytesAt(header.length, initPage);
    }

    protected void createIndex(FileNode file, AbstractLobStream storage,
                               DbfFile[] indexes, String charset, AbstractIndexTable utils) throws SQLException {
        // Truncating first discards all old pages, so the file holds only the new header and empty
        // root.
        storage.truncateAt(0L);
        writeHeader(storage, false, indexes[0],
                ((NtxIndex) indexes[0]).keyLimit, utils.getCharset());
    }

    /** DbfFile's name of updateExpressions. */
    public void invalidate() throws SQLException {
        updateExpressions();
    }

    /**
     * Rewrites the expression area from getName() and, when getExtra() is set, the filter area.
     * Both are zeroed first so a shorter value leaves no old bytes; the header is written at once,
     * without bumping the modification count.
     */
    public void updateExpressions() throws SQLException {
        byte[] expr = StringUtils.encode(getName().toString(), charset);
        byte[] where = null;
        if (getExtra() != null) {
            where = StringUtils.encode(getExtra().toString(), charset);
        }
        ArrayUtils.clear(header, 22, 256);
        ArrayUtils.copyInto(expr, header, 22, expr.length);
        if (where != null) {
            ArrayUtils.clear(header, 282, 256);
            ArrayUtils.copyInto(where, header, 282, where.length);
        }
        dirty = true;
        flush(false);
    }

    /**
     * format the object to the byte[] then is saved to the file.
     */
    protected byte[] formatValue(int length, Object obj, String charset) throws SQLException {
        int type = getType();
        // A null key fills the whole length: spaces for character and binary types, '0' characters
        // for dates, zero bytes for the rest.
        if (obj == null) {
            byte[] nullValue = new byte[length];
            switch (type) {
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    for (int i = 0; i < nullValue.length; i++)
                        nullValue[i] = ' ';
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    for (int i = 0; i < nullValue.length; i++)
                        nullValue[i] = '0';
                    break;
                default:
                    // 通常是0的字节
            }
            return nullValue;
        }
        switch (type) {
            case Types.BIT:
                byte[] rs = new byte[1];
                if (ValueConverter.toBoolean(obj, charset))
                    rs[0] = 'T';
                else
                    rs[0] = 'F';
                return rs;
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                // Flipping the sign bit makes unsigned order match signed order: -2 becomes
                // 0x7FFFFFFE, -1 0x7FFFFFFF, 0 0x80000000 and 5 0x80000005.
                int value = ValueConverter.toInt(obj, charset);
                if (value >= 0)
                    value |= (1 << 31); // Set the sign
                else
                    value &= 0x7F << 24 | 0xFF << 16 | 0xFF << 8 | 0xFF; // clear the sign
                return ByteCodec.intToBytes(value);
            case Types.BIGINT:
            case 1112:
                // Same flip on 64 bits; a LongWrapper gives its raw value directly.
                long llValue = (obj instanceof LongWrapper) ?
                        ((LongWrapper) obj).getValue() : ValueConverter.toLong(obj, charset);

                if (llValue >= 0)
                    llValue |= (1L << 63); // Set the sign
                else
                    llValue &= 0x7FL << 56 | 0xFFL << 48 | 0xFFL << 40 | 0xFFL << 32 |
                            0XFFL << 24 | 0xFFL << 16 | 0xFFL << 8 | 0xFF; // clear the sign

                return ByteCodec.longToBytes(llValue);

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                byte[] tmpByte = ValueConverter.toBytes(obj, charset);
                if (tmpByte.length == length) {
                    return tmpByte;
                } else {
                    // A value of the exact length is used as it is; otherwise one of two
                    // space-padding helpers is chosen by isSpacePadded.
                    return isSpacePadded(getName()) ?
                            padBytes(tmpByte, length, (byte) ' ') :
                            padRight(tmpByte, length, (byte) ' ');
                }
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Formatted with keyLimit decimal places as a plain string.
                String number = ValueConverter.toBigDecimalWithScale(obj, keyLimit, charset).toPlainString();
                byte[] byteValue = StringUtils.encode(number, charset);
                // Negative digits map '0' to ',' down to '9' to '#', all below '0', so negatives
                // sort before positives and larger magnitudes sort lower.
                boolean negative = byteValue[0] == '-';
                if (negative) {
                    // Drop the sign and map the digits to characters that sort in reverse order
                    byteValue = ArrayUtils.subArray(byteValue, 1, byteValue.length - 1);
                    for (int i = 0; i < byteValue.length; i++) {
                        switch (byteValue[i]) {
                            case '0':
                                byteValue[i] = ',';
                                break;
                            case '1':
                                byteValue[i] = '+';
                                break;
                            case '2':
                                byteValue[i] = '*';
                                break;
                            case '3':
                                byteValue[i] = ')';
                                break;
                            case '4':
                                byteValue[i] = '(';
                                break;
                            case '5':
                                byteValue[i] = '\'';
                                break;
                            case '6':
                                byteValue[i] = '&';
                                break;
                            case '7':
                                byteValue[i] = '%';
                                break;
                            case '8':
                                byteValue[i] = '$';
                                break;
                            case '9':
                                byteValue[i] = '#';
                                break;
                        }
                    }
                }
                byte[] result = null;
                if (byteValue.length == length) {
                    result = byteValue;
                } else {
                    // Values longer than the key are rejected. Shorter ones are left-padded with
                    // the zero digit: with length 6, 12 becomes "000012" and -12 becomes ",,,,+*".
                    if (byteValue.length >= length)
                        throw SQLState.SQLException("Overflow Error: Can't set a numeric value in NTX index file!",
                                139264);
                    result = new byte[length];
                    int padding = result.length - byteValue.length;
                    int paddingChar = negative ? ',' : '0';
                    for (int i = 0; i < padding; i++)
                        result[i] = (byte) paddingChar;
                    for (int i = 0; i < byteValue.length; i++)
                        result[padding + i] = byteValue[i];
                }
                return result;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                byte[] floatBytes = ArrayShift.toBytes(ValueConverter.toDouble(obj, charset, null));
                // Set the sign bit of positive values and invert all bits of negative ones
                if ((floatBytes[0] & 0x80) == 0) {
                    // Positive doubles get the sign bit set and negatives are fully inverted, so
                    // 1.0 (3FF0...) becomes BFF0... while -1.0 becomes 400F..., sorting first.
                    floatBytes[0] |= 0x80;
                } else {
                    for (int i = 0; i < floatBytes.length; i++)
                        floatBytes[i] ^= 0xff;
                }
                return floatBytes;
            case Types.DATE:
                // Dates, times and timestamps are all encoded by DateCodec.
                return DateCodec.toBytes(ValueConverter.toDateValue(obj, charset, null));
            case Types.TIME:
            case Types.TIMESTAMP:
                return DateCodec.toBytes(ValueConverter.toDateValue(obj, charset, null));
            default:
                throw SQLState.SQLException("Failed to transfer class " + obj.getClass().getName()
                                + ": " + obj + " to byte[] because data type is " + type + ".",
                        139264);
        }
    }

    /** DbfFile's name of loadHeader. */
    public void advance() throws SQLException {
        loadHeader();
    }

    /** DbfFile's name of buildIndex. */
    public void writeRow(BinaryWriter entries) throws SQLException {
        buildIndex(entries);
    }
}
