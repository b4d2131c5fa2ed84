/*
 * Reads, searches and edits pages of a multi-level index held in raw page bytes. Each page has a
 * header with free space, parent, previous, next and child page numbers, a prefix length and a
 * sequence byte, followed by a bit map marking where each variable-length record ends. parseHeader
 * turns those bytes into fields and an offsets list, and every record edit goes through
 * insertRecordBytes or deleteRecordAt, which keep offsets, the bit map and the stored free space
 * in step. Searches, inserts and removals recurse into the page numbers held at the end of records
 * on type 3 pages and into the header's childPage. An insert that overflows a page splits it and
 * hands a pair of separator entries back up to the caller.
 */
package com.dorlafen.sql.access;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.util.PageList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Bitmap;
import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.LongList;
import com.dorlafen.global.PageListener;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.KeyedValueEncoder;
import com.dorlafen.sql.KeyPart;
import com.dorlafen.sql.SearchParams;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;

/**
 * Header fields are cached copies of bytes in pageData; code that changes one also rewrites the
 * other, as the setters and record editors below do.
 */
class IndexPage extends AccessPage implements PageListener {
    /**
     * Unused byte count, mirrored in the two bytes at offset 2; insertRecordBytes subtracts each
     * record's length and deleteRecordAt adds it back.
     */
    int freeSpace;
    /**
     * Read from bytes 4 to 7, where buildPageHeader stores the page number of the page passed as
     * parent.
     */
    int parentPage;
    /**
     * Start of the 12 bytes holding previous, next and child page numbers: 8, or 12 when
     * databaseId is non-zero; writeTo writes exactly this range.
     */
    int ptrOffset;
    int prevPage;
    int nextPage;
    int childPage;
    /**
     * Count of leading key bytes shared by the page's records; record 0 stores them in full and
     * later records store only the bytes past them, so readPage must put them back.
     */
    int prefixLength;
    /**
     * Copy of the shared prefix, refreshed from record 0 whenever readPage, readKeyOffsets or
     * readRowOffsets reads that record.
     */
    byte[] prefixBytes;
    /**
     * Byte stored just after the prefix length; a root split increments it and a root that empties
     * back to type 4 resets it to 0.
     */
    short sequence;
    /**
     * Page offsets.
     */
    Bitmap offsets;

    /**
     * Builds a copy of key for comparing against descending columns, whose stored bytes are
     * bitwise complements. Ascending parts keep their code and bytes. For descending parts, codes
     * 1031/1032 and 1033/1034 swap, the listed codes stay, and any other code is left at the new
     * array's default of 0. Each value's bytes are complemented, so 0x05 becomes 0xFA.
     */
    protected static KeyedValueEncoder invertDescendingKeys(AccessTable tab, Index idx, KeyedValueEncoder key) {
        int[] types = new int[key.keyCodes.length];
        for (int kp = 0; kp < types.length; ++kp) {
            if (!idx.descending[key.keys[kp]]) {
                types[kp] = key.keyCodes[kp];
            } else {
                switch (key.keyCodes[kp]) {
                    case 1031: {
                        types[kp] = 1032;
                        break;
                    }
                    case 1032: {
                        types[kp] = 1031;
                        break;
                    }
                    case 1033: {
                        types[kp] = 1034;
                        break;
                    }
                    case 1034: {
                        types[kp] = 1033;
                        break;
                    }
                    case 1035:
                    case 1036:
                    case 1037:
                    case 1071:
                    case 1078:
                    case 1081:
                    case 1082:
                    case 1093: {
                        types[kp] = key.keyCodes[kp];
                        break;
                    }
                }
            }
        }
        KeyedValueEncoder newKey = new KeyedValueEncoder(types, key.keys, key.values, idx.getKeyTypes());
        for (int col = 0; col < key.encoded.length; ++col) {
            if (!idx.descending[key.keys[col]]) {
                newKey.encoded[col] = key.encoded[col];
            } else {
                newKey.encoded[col] = new byte[key.encoded[col].length][];
                for (int val = 0; val < key.encoded[col].length; ++val) {
                    if (key.encoded[col][val] != null) {
                        int length = key.encoded[col][val].length;
                        switch (tab.columns[idx.columnIndexes[key.keys[col]]].getFieldType()) {
                            case 12:
                            case -1: {
                                // For field types 12 and -1 with a non-zero databaseId the copy is
                                // one byte longer; the loop below fills only the original length,
                                // so the extra last byte stays 0, matching the zero
                                // buildSearchKeyOfType writes after complemented values.
                                if (!AccessPage.isZero(tab.databaseId)) {
                                    ++length;
                                    break;
                                }
                                break;
                            }
                        }
                        newKey.encoded[col][val] = new byte[length];
                        for (int byt = 0; byt < key.encoded[col][val].length; ++byt) {
                            newKey.encoded[col][val][byt] = (byte)~key.encoded[col][val][byt];
                        }
                    }
                }
                // For codes 1078 and 1081 the complemented values are also put in reverse order,
                // swapping index i with length-1-i, so [a, b, c] becomes [~c, ~b, ~a].
                switch (key.keyCodes[col]) {
                    case 1078:
                    case 1081: {
                        for (int i = 0; i < key.encoded[col].length / 2; ++i) {
                            byte[] buf = newKey.encoded[col][i];
                            newKey.encoded[col][i] = newKey.encoded[col][key.encoded[col].length - 1 - i];
                            newKey.encoded[col][key.encoded[col].length - 1 - i] = buf;
                        }
                        break;
                    }
                }
            }
        }
        return newKey;
    }

    /**
     * Compares the key parts in order against the columns readKeyOffsets decoded into buf and
     * folds the flags into one value. lastResult starts at 1 and takes all flags of the first
     * part; a later part without bit 0x1 clears bit 0x1 and stops, and a part with bit 0x2 stops.
     * Example: first part 0x1, second 0x0 gives 1 then 0; first part 0x3 gives 0x3 at once.
     */
    private static int matchRow(PageBuffer buf, AccessTable tab, Index ndx, KeyedValueEncoder key) throws SQLException {
        int lastResult = 1;
        for (int i = 0; i < key.keys.length; ++i) {
            int col = key.keys[i];
            // A negative offset is how readKeyOffsets marks a null ascending column, so null data
            // is passed for it.
            int result = KeyPart.compareKey((buf.offsets[col] < 0) ? null : buf.data, buf.ids[col], buf.offsets[col], key.encoded[i], key.keyCodes[i]);
            if (i == 0) {
                lastResult |= result;
            }
            if ((result & 0x1) == 0x0) {
                // Bit 0x1 of lastResult is always set here, since it starts at 1 and only OR is
                // applied before the first clearing, so the decrement clears just that bit.
                if ((lastResult & 0x1) != 0x0) {
                    --lastResult;
                    break;
                }
                break;
            } else {
                if ((result & 0x2) != 0x0) {
                    break;
                }
                continue;
            }
        }
        return lastResult;
    }

    /**
     * Offsets hold each record's start followed by the end of the last record, so record idx spans
     * getOffset(idx) to getOffset(idx + 1).
     */
    public int getOffset(final int idx) {
        return this.offsets.get(idx);
    }

    /**
     * Compares test.length bytes of buffer starting at at with all of test, returning
     * ArrayUtils.compare's result.
     */
    public int matchesAt(byte[] buffer, int at, byte[] test) {
        return ArrayUtils.compare(buffer, at, test.length, test, 0, test.length);
    }

    /**
     * Returns record idx as a full key: as stored when the page has no prefix, and with
     * prefixBytes put in front for records after 0. An out-of-range index becomes an SQLException.
     */
    private static byte[] readPage(final IndexPage page, final int idx) throws SQLException {
        try {
            int start = page.getOffset(idx);
            int end = page.getOffset(idx + 1);
            byte[] rtn;
            if (page.prefixLength == 0) {
                rtn = new byte[end - start];
                ArrayUtils.copy(page.pageData, start, rtn, 0, end - start);
            } else if (idx == 0) {
                rtn = new byte[end - start];
                ArrayUtils.copy(page.pageData, start, rtn, 0, end - start);
                ArrayUtils.copy(rtn, 0, page.prefixBytes, 0, page.prefixLength);
            } else {
                rtn = new byte[end - start + page.prefixLength];
                ArrayUtils.copy(page.prefixBytes, 0, rtn, 0, page.prefixLength);
                ArrayUtils.copy(page.pageData, start, rtn, page.prefixLength, end - start);
            }
            return rtn;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw SQLState.SQLException("An invalid index: " + ex, 786692);
        }
    }

    /**
     * Decodes record recIdx's key columns into buf: for each index column, ids gets the first data
     * byte after its flag byte and offsets gets its length, or -1 for a null ascending column and
     * 0 for a null descending one. buf.pos is left at the record's last four bytes, which
     * searchIndex reads as a row id or, on type 3 pages, a child page number.
     */
    private static void readKeyOffsets(PageBuffer buf, AccessTable tab, Index ndx, byte[] previous, IndexPage page, int recIdx) throws SQLException {
        buf.data = page.pageData;
        int start = page.getOffset(recIdx);
        int end = page.getOffset(recIdx + 1);
        // On a prefixed page record 0 refreshes the prefix, and any other record is rebuilt as
        // prefix plus stored bytes in buf.raw, reused when large enough, so positions below are
        // relative to that copy.
        if (page.prefixLength > 0) {
            if (recIdx == 0) {
                if (end - start < page.prefixLength) {
                    throw SQLState.SQLException("An invalid Access compressed index page " + page.pageNumber, 139264);
                }
                ArrayUtils.copy(buf.data, start, previous, 0, page.prefixLength);
            } else {
                int len = page.prefixLength + end - start;
                if (buf.raw == null || buf.raw.length < len) {
                    buf.raw = new byte[len];
                }
                buf.data = buf.raw;
                ArrayUtils.copy(previous, 0, buf.data, 0, page.prefixLength);
                ArrayUtils.copy(page.pageData, start, buf.data, page.prefixLength, end - start);
                start = 0;
                end = len;
            }
        }
        // Key columns end four bytes before the record end, and eight on type 3 pages, whose
        // records carry one more four-byte number.
        buf.pos = end - 4;
        end -= 4;
        if (page.getPageType() == 3) {
            end -= 4;
        }
        for (int i = 0; i < ndx.columnIndexes.length; ++i) {
            AccessColumn2 column = tab.columns[ndx.columnIndexes[i]];
            buf.ids[i] = start + 1;
            // The flag byte is 0 for a null ascending column and -1 for a null descending one, as
            // buildSearchKeyOfType writes them; a null takes only that byte.
            if (!ndx.descending[i]) {
                if (buf.data[start] == 0) {
                    buf.offsets[i] = -1;
                    ++start;
                    continue;
                }
            } else if (buf.data[start] == -1) {
                buf.offsets[i] = 0;
                ++start;
                continue;
            }
            ++start;
            switch (column.getFieldType()) {
                case 12:
                case -1: {
                    int columnLength;
                    // For field types 12 and -1, a column that is not last runs up to and
                    // including its zero terminator, and the last column takes the rest of the key
                    // bytes.
                    if (i < ndx.columnIndexes.length - 1) {
                        for (columnLength = 0; buf.data[start + columnLength] != 0; ++columnLength) {
                        }
                        ++columnLength;
                    } else {
                        columnLength = end - start;
                    }
                    buf.offsets[i] = columnLength;
                    start += columnLength;
                    break;
                }
                default: {
                    // Other types use a fixed width; with getMaxIndexSize 4 and the flag at 10,
                    // ids is 11, offsets is 4 and the next column starts at 15.
                    buf.offsets[i] = column.getMaxIndexSize();
                    start += column.getMaxIndexSize();
                    break;
                }
            }
        }
    }

    /**
     * Like readKeyOffsets but for a RowCursor: sets rc.data, rc.start at the key, rc.end at the
     * record's last four bytes and rc.keyLength as the byte span, flag bytes included, of the
     * first rc.columnCount index columns, which searchEntries, insertEntry and removeEntry pass to
     * KeyPart.compareKey.
     */
    private static void readRowOffsets(RowCursor rc, AccessTable tab, Index ndx, byte[] previous, IndexPage page, int recIdx) throws SQLException {
        rc.data = page.pageData;
        int start = page.getOffset(recIdx);
        int end = page.getOffset(recIdx + 1);
        if (page.prefixLength > 0) {
            if (recIdx == 0) {
                if (end - start < page.prefixLength) {
                    throw SQLState.SQLException("An invalid Access compressed index page " + page.pageNumber, 139264);
                }
                ArrayUtils.copy(rc.data, start, previous, 0, page.prefixLength);
            } else {
                int len = page.prefixLength + end - start;
                if (rc.raw == null || rc.raw.length < len) {
                    rc.raw = new byte[len];
                }
                rc.data = rc.raw;
                ArrayUtils.copy(previous, 0, rc.data, 0, page.prefixLength);
                ArrayUtils.copy(page.pageData, start, rc.data, page.prefixLength, end - start);
                start = 0;
                end = len;
            }
        }
        rc.start = start;
        rc.end = end - 4;
        end -= 4;
        if (page.getPageType() == 3) {
            end -= 4;
        }
        rc.start = start;
        // When the cursor covers every index column, the whole span up to the trailing numbers is
        // used without walking the columns.
        if (ndx.columnIndexes.length == rc.columnCount) {
            rc.keyLength = end - start;
            return;
        }
        rc.keyLength = 0;
        // Otherwise each null column adds 1 byte and each non-null column adds 1 plus its length,
        // so a fixed column of size 4 adds 5.
        for (int i = 0; i < rc.columnCount; ++i) {
            AccessColumn2 column = tab.columns[ndx.columnIndexes[i]];
            if (!ndx.descending[i]) {
                if (rc.data[start] == 0) {
                    ++rc.keyLength;
                    ++start;
                    continue;
                }
            } else if (rc.data[start] == -1) {
                ++rc.keyLength;
                ++start;
                continue;
            }
            ++start;
            switch (column.getFieldType()) {
                case 12:
                case -1: {
                    int columnLength;
                    if (i < ndx.columnIndexes.length - 1) {
                        for (columnLength = 0; rc.data[start + columnLength] != 0; ++columnLength) {
                        }
                        ++columnLength;
                    } else {
                        columnLength = end - start;
                    }
                    rc.keyLength += 1 + columnLength;
                    start += columnLength;
                    break;
                }
                default: {
                    rc.keyLength += 1 + column.getMaxIndexSize();
                    start += column.getMaxIndexSize();
                    break;
                }
            }
        }
    }

    /**
     * Writes only the 12 header bytes at ptrOffset, enough after setPrevPage or setNextPage on a
     * neighbouring page.
     */
    private void writeTo(JetDatabase db, PageContext ctx) throws SQLException {
        db.writePageRange(this, this.ptrOffset, 12, ctx);
    }

    /**
     * Each setter updates the field and its four header bytes at ptrOffset, ptrOffset + 4 or
     * ptrOffset + 8 in the encoding parseHeader reads; the page still has to be written out
     * afterwards.
     */
    private void setPrevPage(final int idx) {
        this.prevPage = idx;
        ByteCodec.writeInt(this.prevPage, this.pageData, this.ptrOffset, 4);
    }

    private void setNextPage(final int idx) {
        this.nextPage = idx;
        ByteCodec.writeInt(this.nextPage, this.pageData, this.ptrOffset + 4, 4);
    }

    private void setChildPage(final int idx) {
        this.childPage = idx;
        ByteCodec.writeInt(this.childPage, this.pageData, this.ptrOffset + 8, 4);
    }

    /**
     * Stores the length where parseHeader reads it: two bytes at 24 when databaseId is non-zero
     * (12 + 12), one byte at 20 otherwise (8 + 12).
     */
    private void setPrefixLength(final int length) {
        this.prefixLength = length;
        if (AccessPage.isNonZero(this.databaseId)) {
            ByteCodec.writeInt(this.prefixLength, this.pageData, 24, 2);
        } else {
            this.pageData[20] = (byte)this.prefixLength;
        }
    }

    protected IndexPage(AccessPage parent, int pageNumber, byte[] pageData) throws SQLException {
        super(parent, pageNumber, pageData);
    }

    /**
     * Accepts page types 3, 4 and 9 and rejects any other with an SQLException. With databaseId
     * zero the page numbers sit at 8, 12 and 16, the prefix length at 20 and the sequence at 21;
     * otherwise at 12, 16 and 20, with the prefix length in 24 and 25 and the sequence at 26.
     */
    protected void parseHeader() throws SQLException {
        switch (this.getPageType()) {
            case 3:
            case 4:
            case 9: {
                this.freeSpace = ByteCodec.readInt(this.pageData, 2, 2);
                this.parentPage = ByteCodec.readInt(this.pageData, 4, 4);
                int p = 8;
                if (AccessPage.isNonZero(this.databaseId)) {
                    p += 4;
                }
                this.ptrOffset = p;
                this.prevPage = ByteCodec.readInt(this.pageData, p, 4);
                int n = p + 4;
                this.nextPage = ByteCodec.readInt(this.pageData, n, 4);
                p = n + 4;
                this.childPage = ByteCodec.readInt(this.pageData, p, 4);
                p += 4;
                if (AccessPage.isNonZero(this.databaseId)) {
                    this.prefixLength = ByteCodec.readInt(this.pageData, p, 2);
                    p += 2;
                    this.sequence = ByteCodec.toUnsigned(this.pageData[p]);
                } else {
                    this.prefixLength = ByteCodec.toUnsigned(this.pageData[p]);
                    this.sequence = ByteCodec.toUnsigned(this.pageData[++p]);
                }
                // The offsets list starts with the record base, 248 or 480, as record 0's start,
                // and each set bit then adds one record end.
                this.offsets = new Bitmap(200);
                int base;
                int start;
                int end;
                if (AccessPage.isZero(this.databaseId)) {
                    base = 248;
                    start = 22;
                    end = 248;
                } else {
                    base = 480;
                    start = 27;
                    end = 480;
                }
                this.offsets.add(base);
                // each set bit marks the end offset of a record
                for (int j = start; j < end; ++j) {
                    // Bit b of a bitmap byte stands for offset base + b, where base grows by 8 per
                    // byte; with databaseId zero, byte 23 holding 0x05 adds 256 and 258.
                    int value = ByteCodec.toUnsigned(this.pageData[j]);
                    int bit = 0;
                    while (value != 0) {
                        if ((value & 0x1) != 0x0) {
                            this.offsets.add(base + bit);
                        }
                        value >>= 1;
                        ++bit;
                    }
                    base += 8;
                }
                // The prefix is filled from record 0 only when the page holds at least two
                // records.
                this.prefixBytes = new byte[this.prefixLength];
                if (this.prefixLength > 0 && this.offsets.size() > 2) {
                    readPage(this, 0);
                }
                break;
            }
            default: {
                throw SQLState.SQLException("An invalid Access index page " + this.pageNumber, 139264);
            }
        }
    }

    /**
     * Builds a fresh page image of tableId bytes with the header fields at the offsets parseHeader
     * reads and parent's page number at 4. The bitmap is left zero, so the page holds no records,
     * and the free space written at 2 is everything past the record base: tableId minus 248 or
     * 480.
     */
    protected static byte[] buildPageHeader(AccessPage parent, byte pageType, int prevPage, int nextPage, int childPage, int prefixLength, short sequence) {
        byte[] pageHeader = new byte[parent.tableId];
        pageHeader[0] = pageType;
        pageHeader[1] = 1;
        ByteCodec.writeInt(parent.pageNumber, pageHeader, 4, 4);
        int p = 8;
        if (AccessPage.isNonZero(parent.databaseId)) {
            p += 4;
        }
        ByteCodec.writeInt(prevPage, pageHeader, p, 4);
        int n = p + 4;
        ByteCodec.writeInt(nextPage, pageHeader, n, 4);
        p = n + 4;
        ByteCodec.writeInt(childPage, pageHeader, p, 4);
        p += 4;
        if (AccessPage.isNonZero(parent.databaseId)) {
            ByteCodec.writeInt(prefixLength, pageHeader, p, 2);
            p += 2;
            pageHeader[p] = (byte)sequence;
        } else {
            pageHeader[p] = (byte)prefixLength;
            pageHeader[++p] = (byte)sequence;
        }
        ByteCodec.writeInt(parent.tableId - (AccessPage.isZero(parent.databaseId) ? 248 : 480), pageHeader, 2, 2);
        return pageHeader;
    }

    /**
     * Reads the four-byte page number at the end of record recIndex straight from pageData, where
     * a record's end is the same whether or not the page has a prefix.
     */
    private int readChildPointer(final int recIndex) {
        return ByteCodec.readIntBE(this.pageData, this.offsets.get(recIndex + 1) - 4, 4);
    }

    /**
     * Visits pages below this one depth first: on type 3 pages it recurses into each record's
     * child page, then into childPage, and only after its descendants does it hand this page to
     * IndexManager.releaseRecord, unless it is the index root. The RowCursor is shared by all
     * levels.
     */
    protected synchronized void writeEntries(RowCursor rc, Index ndx, AccessTable tab, PageContext ctx) throws SQLException {
        if (this.getPageType() == 3) {
            for (int i = 0; i < this.offsets.size() - 1; ++i) {
                readRowOffsets(rc, tab, ndx, this.prefixBytes, this, i);
                // rc.end marks the record's trailing page number, as set by readRowOffsets.
                int pagenum = ByteCodec.readIntBE(rc.data, rc.end, 4);
                IndexPage page = JetDatabase.readIndexPage(pagenum, this, tab, ctx);
                page.writeEntries(rc, ndx, tab, ctx);
            }
        }
        if (this.childPage != 0) {
            IndexPage child = JetDatabase.readIndexPage(this.childPage, this, tab, ctx);
            child.writeEntries(rc, ndx, tab, ctx);
        }
        if (this.pageNumber != ndx.rootPageNumber) {
            IndexManager.releaseRecord(this, ndx, tab, ctx);
        }
    }

    /**
     * Scans records in order using matchRow's flags: bit 0x4 clear sends the search into the
     * record's child page on type 3 pages, bit 0x2 ends the scan of this page without visiting
     * childPage, and bit 0x1 on type 4 pages passes the record's row id to visitor. Otherwise the
     * search ends in childPage, where insertEntry puts entries past the last record.
     */
    protected synchronized void searchIndex(LongList visitor, KeyedValueEncoder key, PageBuffer buf, Index ndx, AccessTable tab, PageContext ctx) throws SQLException {
        for (int i = 0; i < this.offsets.size() - 1; ++i) {
            readKeyOffsets(buf, tab, ndx, this.prefixBytes, this, i);
            int result = matchRow(buf, tab, ndx, key);
            if ((result & 0x4) == 0x0 && this.getPageType() == 3) {
                IndexPage page = JetDatabase.readIndexPage(ByteCodec.readIntBE(buf.data, buf.pos, 4), this, tab, ctx);
                page.searchIndex(visitor, key, buf, ndx, tab, ctx);
            }
            if ((result & 0x2) != 0x0) {
                return;
            }
            if ((result & 0x1) != 0x0 && this.getPageType() == 4) {
                visitor.visit(buf.readRowId());
            }
        }
        if (this.childPage != 0) {
            IndexPage child = JetDatabase.readIndexPage(this.childPage, this, tab, ctx);
            child.searchIndex(visitor, key, buf, ndx, tab, ctx);
        }
    }

    /**
     * Same walk as searchIndex, but compares each record's key span from readRowOffsets with the
     * encoded search bytes through KeyPart.compareKey.
     */
    protected synchronized void searchEntries(LongList visitor, SearchParams search, RowCursor rc, Index ndx, AccessTable tab, PageContext ctx) throws SQLException {
        int i = 0;
        int keysCount = this.offsets.size() - 1;
        // For type 1036 on a page without prefix, a binary search finds the first candidate
        // record; a negative result is -1 minus the insertion point, so -4 gives 3.
        if (search.type == 1036 && this.prefixLength == 0) {
            i = ArrayUtils.binarySearchEntries(this.pageData, 0, keysCount, this, search.keyBytes[0]);
            if (i < 0) {
                i = -1 - i;
            }
            // On a primary index searched on all its columns only record i is checked: with 10
            // records and i = 3, keysCount becomes 4, though childPage is still searched if no
            // record stops the scan.
            if (ndx.isPrimary() && i < keysCount && search.columnIndexes.length == ndx.columnIndexes.length) {
                keysCount = i + 1;
            }
        }
        while (i < keysCount) {
            readRowOffsets(rc, tab, ndx, this.prefixBytes, this, i);
            int result = KeyPart.compareKey(rc.data, rc.start, rc.keyLength, search.keyBytes, search.type);
            if ((result & 0x4) == 0x0 && this.getPageType() == 3) {
                IndexPage page = JetDatabase.readIndexPage(ByteCodec.readIntBE(rc.data, rc.end, 4), this, tab, ctx);
                page.searchEntries(visitor, search, rc, ndx, tab, ctx);
            }
            if ((result & 0x2) != 0x0) {
                return;
            }
            if ((result & 0x1) != 0x0 && this.getPageType() == 4) {
                visitor.visit(rc.getRowId());
            }
            ++i;
        }
        if (this.childPage != 0) {
            IndexPage child = JetDatabase.readIndexPage(this.childPage, this, tab, ctx);
            child.searchEntries(visitor, search, rc, ndx, tab, ctx);
        }
    }

    /**
     * Primary indexes use search type 1033 and others 1031.
     */
    protected static SearchParams buildSearchKey(Index index, byte[] dbKey, AccessTable tab, PageContext ctx, String charset) throws SQLException {
        return buildSearchKeyOfType(index.isPrimary() ? 1033 : 1031, index, dbKey, tab, ctx, charset);
    }

    /**
     * Builds one byte string in the stored key layout, a flag byte then bytes for each column.
     * Ascending columns write 0 for a null or empty value, else 127 and the bytes; descending ones
     * write -1, else -128 and the complemented bytes, so 0x41 becomes 0x80 0xBE. For field types
     * 12, 1 and -1 with a non-zero databaseId a descending value also gets a trailing 0.
     */
    protected static SearchParams buildSearchKeyOfType(int type, Index index, byte[] dbKey, AccessTable tab, PageContext ctx, String charset) throws SQLException {
        SearchParams search = buildSearchParams(type, index, dbKey, tab, ctx);
        int keySize = index.columnIndexes.length;
        ByteArrayBuilder bout = new ByteArrayBuilder(10);
        for (int i = 0; i < keySize; ++i) {
            byte[] coded = Index.encodeKeyValue(type, index, i, search.values[i], charset);
            if (!index.descending[i]) {
                if (coded == null || coded.length == 0) {
                    bout.writeByte((byte) 0);
                } else {
                    bout.writeByte((byte) 127);
                    bout.write(coded);
                }
            } else if (coded == null || coded.length == 0) {
                bout.writeByte((byte) -1);
            } else {
                bout.writeByte((byte) -128);
                for (int j = 0; j < coded.length; ++j) {
                    bout.writeByte((byte) ~coded[j]);
                }
                switch (index.table.columns[index.columnIndexes[i]].getFieldType()) {
                    case 12:
                    case 1:
                    case -1: {
                        if (!AccessPage.isZero(tab.databaseId)) {
                            bout.writeByte((byte) 0);
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // The whole encoded key is the single element of keyBytes, which searchEntries and
        // removeEntry use for their binary search.
        search.keyBytes = new byte[][] { bout.toByteArray() };
        return search;
    }

    /**
     * Pairs each index position 0..n-1 with that column's value read from the row bytes in dbKey;
     * with dbKey null every value stays null.
     */
    private static SearchParams buildSearchParams(int type, Index index, byte[] dbKey, AccessTable tab, PageContext ctx) throws SQLException {
        int keySize = index.columnIndexes.length;
        int[] columns = new int[keySize];
        Object[] values = new Object[keySize];
        for (int i = 0; i < keySize; ++i) {
            columns[i] = i;
            if (dbKey != null) {
                values[i] = AccessDataPage.readColumnValue(index.columnIndexes[i], dbKey, 0, dbKey.length, tab, ctx);
            }
        }
        return new SearchParams(type, columns, values, index.getKeyTypes());
    }

    /**
     * Returns the full bytes of the last record reached along childPage links: a page with a
     * childPage defers to that page, otherwise its own last record is used, minus the trailing
     * page number on type 3 pages. splitPage uses the result, plus a page number, as each half's
     * separator.
     */
    private byte[] readPageBytes(AccessTable tab, PageContext ctx) throws SQLException {
        if (this.childPage > 0) {
            IndexPage page = JetDatabase.readIndexPage(this.childPage, this, tab, ctx);
            return page.readPageBytes(tab, ctx);
        }
        byte[] pageBytes = readPage(this, this.offsets.size() - 2);
        if (this.getPageType() == 3) {
            pageBytes = ArrayUtils.subArray(pageBytes, 0, pageBytes.length - 4);
        }
        return pageBytes;
    }

    /**
     * Inserts the encoded entry newEntry[0] below this page and returns null, or a pair of
     * separators when this page split and the caller must record both halves; each separator ends
     * in a page number from appendPageNumber. The position is the first record whose compareKey
     * result, over key plus trailing four bytes, has bit 0x1, starting from a binary search when
     * the page has no prefix.
     */
    protected byte[][] insertEntry(byte[][] newEntry, RowCursor rc, Index ndx, AccessTable tab, PageContext ctx) throws SQLException {
        int k = 0;
        int i = 0;
        int keysCount = this.offsets.size() - 1;
        if (this.prefixLength == 0) {
            i = ArrayUtils.binarySearchKeyBytes(this.pageData, 0, keysCount, this, newEntry[0]);
            if (i < 0) {
                i = -1 - i;
            }
        }
        while (i < keysCount) {
            readRowOffsets(rc, tab, ndx, this.prefixBytes, this, i);
            k = KeyPart.compareKey(rc.data, rc.start, rc.keyLength + 4, newEntry, 1031);
            if ((k & 0x1) != 0x0) {
                break;
            }
            ++i;
        }
        int pos = i;
        if (this.getPageType() == 4) {
            // With conflict action 2 or 4, a result carrying bit 0x8 aborts the insert with an
            // SQLException naming the row at that position.
            if ((ndx.getConflictAction() == 2 || ndx.getConflictAction() == 4) && (k & 0x8) != 0x0) {
                throw SQLState.SQLException("Failed to insert a duplicate key for conflict with row " + rc.getRowId(), 143360);
            }
            // On type 4 pages the entry is stored here, splitting the page if it does not fit.
            return this.splitPage(pos, newEntry[0], ndx, tab, ctx);
        } else {
            int nextPageNumber;
            if (pos < this.offsets.size() - 1) {
                nextPageNumber = ByteCodec.readIntBE(rc.data, rc.end, 4);
            } else {
                // Entries past the last record go to childPage; if there is none yet, the last
                // record's page number becomes childPage and that record is dropped before
                // descending.
                if (this.childPage == 0 && this.offsets.size() > 1) {
                    this.setChildPage(this.readChildPointer(this.offsets.size() - 2));
                    this.deleteRecordAt(this.offsets.size() - 2);
                    tab.database.writePageEncrypted(this, ctx);
                }
                nextPageNumber = this.childPage;
            }
            IndexPage page = JetDatabase.readIndexPage(nextPageNumber, this, tab, ctx);
            byte[][] split = page.insertEntry(newEntry, rc, ndx, tab, ctx);
            if (split != null) {
                // When the descent went through childPage, the right half becomes the new
                // childPage and the left separator is stored as a record at pos, past the last
                // record.
                if (nextPageNumber == this.childPage) {
                    this.setChildPage(ByteCodec.readIntBE(split[1], split[1].length - 4, 4));
                    split = this.splitPage(pos, split[0], ndx, tab, ctx);
                } else {
                    // Otherwise the record at pos pointed to the child page, whose number the left
                    // half keeps; it is replaced by the left separator if the size change fits in
                    // freeSpace and pos 0 of a prefixed page is not involved, and the right
                    // separator goes in at pos + 1.
                    byte[] separator = (pos == 0) ? split[0] : this.stripPrefix(split[0], tab, ctx);
                    if ((pos != 0 || this.prefixLength == 0) && separator.length - (this.offsets.get(pos + 1) - this.offsets.get(pos)) <= this.freeSpace) {
                        this.deleteRecordAt(pos);
                        this.insertRecord(pos, separator);
                        split = this.splitPage(pos + 1, split[1], ndx, tab, ctx);
                    } else {
                        // Else the old record is removed and the right separator inserted first;
                        // if that fit, the left separator goes in front of it at pos. If this page
                        // split, leftKeys counts the left half's records, plus one for a promoted
                        // childPage, to pick the half and position for the left separator, and the
                        // new pair is returned upward.
                        this.removeEntryAt(pos);
                        byte[][] pair = this.splitPage(pos, split[1], ndx, tab, ctx);
                        if (pair == null) {
                            split = this.splitPage(pos, split[0], ndx, tab, ctx);
                        } else {
                            IndexPage leftPage = JetDatabase.readIndexPage(ByteCodec.readIntBE(pair[0], pair[0].length - 4, 4), this, tab, ctx);
                            int leftKeys = leftPage.offsets.size() - 1;
                            if (leftPage.getPageType() == 3 && leftPage.childPage > 0) {
                                ++leftKeys;
                            }
                            if (leftKeys >= pos) {
                                leftPage.splitPage(pos, split[0], ndx, tab, ctx);
                            } else {
                                IndexPage rightPage = JetDatabase.readIndexPage(ByteCodec.readIntBE(pair[1], pair[1].length - 4, 4), this, tab, ctx);
                                rightPage.splitPage(pos - leftKeys, split[0], ndx, tab, ctx);
                            }
                            split = pair;
                        }
                    }
                }
            }
            return split;
        }
    }

    /**
     * Returns newEntry without its first prefixLength bytes when the page has a prefix and
     * newEntry starts with it and is longer; otherwise returns the same array, and splitPage
     * relies on that identity to tell whether stripping happened. Before that, an entry too big
     * for a page without prefix triggers prefix compression through applyPrefix.
     */
    private byte[] stripPrefix(byte[] newEntry, AccessTable tab, PageContext ctx) throws SQLException {
        if (this.freeSpace < newEntry.length && this.prefixLength == 0) {
            byte[] minEntry = readPage(this, 0);
            byte[] maxEntry = readPage(this, this.offsets.size() - 2);
            int prevLength;
            // The candidate prefix is the common start of the first and last records' full bytes.
            for (prevLength = 0; minEntry.length > prevLength && maxEntry.length > prevLength && minEntry[prevLength] == maxEntry[prevLength]; ++prevLength) {
            }
            // If the prefix reaches into the last 4 bytes of record 0 on type 4 pages, or the last
            // 7 on others, it is cut by that amount: with record 0 of 10 bytes and 8 bytes in
            // common on a type 4 page, 8 + 4 > 10 leaves 4.
            if (this.getPageType() == 4) {
                if (prevLength + 4 > minEntry.length) {
                    prevLength -= 4;
                }
            } else if (prevLength + 7 > minEntry.length) {
                prevLength -= 7;
            }
            // With databaseId zero the length is stored in one header byte, so it is capped at
            // 255.
            if (prevLength > 255 && AccessPage.isZero(this.databaseId)) {
                prevLength = 255;
            }
            if (prevLength > 0) {
                this.applyPrefix(minEntry, prevLength, tab, ctx);
            }
        }
        if (this.prefixLength <= 0 || newEntry.length <= this.prefixLength || ArrayUtils.compare(this.prefixBytes, newEntry, 0, this.prefixLength) != 0) {
            return newEntry;
        }
        byte[] stripped = new byte[newEntry.length - this.prefixLength];
        ArrayUtils.copy(newEntry, this.prefixLength, stripped, 0, stripped.length);
        return stripped;
    }

    /**
     * Rewrites the page so records after 0 store only the bytes past the first prevLength: each is
     * read in full, all are deleted from the end backwards so indices stay valid, and each is put
     * back shortened. Record 0 stays as it is because it keeps the full prefix. The length is set
     * after the deletions, since deleteRecordAt resets a non-zero prefix once one record remains.
     */
    private void applyPrefix(byte[] prefix, int prevLength, AccessTable tab, PageContext ctx) throws SQLException {
        PageList keys = new PageList(this.offsets.size() - 1);
        for (int i = 1; i < this.offsets.size() - 1; ++i) {
            keys.add(readPage(this, i));
        }
        for (int i = this.offsets.size() - 2; i > 0; --i) {
            this.deleteRecordAt(i);
        }
        this.setPrefixLength(prevLength);
        this.prefixBytes = new byte[this.prefixLength];
        ArrayUtils.copy(prefix, 0, this.prefixBytes, 0, this.prefixLength);
        for (int i = 0; i < keys.size(); ++i) {
            byte[] currKey = keys.get(i);
            byte[] newKey = new byte[currKey.length - this.prefixLength];
            ArrayUtils.copy(currKey, this.prefixLength, newKey, 0, newKey.length);
            this.insertRecord(i + 1, newKey);
        }
        tab.database.writePageEncrypted(this, ctx);
    }

    /**
     * Inserts newRecord at recordPointer, or splits the page when it does not fit, returning null
     * or the pair of separators for the two halves. The record first goes through stripPrefix; a
     * prefixed page also splits when the record could not be shortened, since readPage puts the
     * prefix in front of every record after 0.
     */
    private byte[][] splitPage(int recordPointer, byte[] newRecord, Index ndx, AccessTable tab, PageContext ctx) throws SQLException {
        byte[] orgRecord = newRecord;
        newRecord = this.stripPrefix(newRecord, tab, ctx);
        if (this.freeSpace < newRecord.length || (this.prefixLength != 0 && newRecord.length >= orgRecord.length)) {
            int leftPageNumber;
            // A non-root page keeps its number for the left half, so its previous neighbour's next
            // link stays valid; the root instead gets two new pages and is rewritten below as
            // their parent.
            if (this.pageNumber == ndx.rootPageNumber) {
                leftPageNumber = IndexManager.allocateRecord(ndx, tab, ctx);
            } else {
                leftPageNumber = this.pageNumber;
                tab.database.updateCache(this);
            }
            int rightPageNumber = IndexManager.allocateRecord(ndx, tab, ctx);
            // The split point i starts at the middle record, or stays at recordPointer when
            // appending or when a prefixed page could not strip the record; 9 records give i = 4.
            int i = recordPointer;
            if (recordPointer != this.offsets.size() - 1 && (this.prefixLength <= 0 || orgRecord != newRecord)) {
                i = (this.offsets.size() - 1) / 2;
            }
            // i then moves so each half fits: right while the records from i on plus the new
            // record reach the space past the record base, or left while the records before i plus
            // the new record reach tableId.
            if (recordPointer >= i && i != 0) {
                int maxLength = this.tableId - (AccessPage.isZero(this.databaseId) ? 248 : 480);
                int usedLength = this.offsets.get(this.offsets.size() - 1);
                while (recordPointer >= i && usedLength - this.offsets.get(i) + ((recordPointer == i) ? orgRecord : newRecord).length >= maxLength) {
                    ++i;
                }
            } else {
                while (recordPointer < i && this.offsets.get(i) + ((recordPointer == i) ? orgRecord : newRecord).length >= this.tableId) {
                    --i;
                }
            }
            // The left half links back to this page's previous page and forward to the right half;
            // it drops the prefix when the new record goes left unstripped or when i is 0.
            byte[] header = buildPageHeader(tab, this.getPageType(), this.prevPage, rightPageNumber, 0, ((recordPointer < i && orgRecord == newRecord) || i == 0) ? 0 : this.prefixLength, this.sequence);
            tab.database.encryptAndWritePage(leftPageNumber, header, ctx);
            IndexPage left = JetDatabase.readIndexPage(leftPageNumber, this, tab, ctx);
            // Records move as full keys when the left half has no prefix but this page has;
            // otherwise stored bytes are copied, except that record 0 loses its prefix bytes when
            // the new record will become the left half's record 0.
            if (left.prefixLength == 0 && this.prefixLength > 0) {
                for (int j = 0; j < i; ++j) {
                    left.insertRecord(j, readPage(this, j));
                }
            } else {
                for (int j = 0; j < i; ++j) {
                    if (j == 0 && recordPointer == 0) {
                        left.insertRecordBytes(j, this.pageData, this.offsets.get(j) + this.prefixLength, this.offsets.get(j + 1) - this.offsets.get(j) - this.prefixLength);
                    } else {
                        left.insertRecordBytes(j, this.pageData, this.offsets.get(j), this.offsets.get(j + 1) - this.offsets.get(j));
                    }
                }
            }
            // The right half links back to the left half, forward to this page's next page, and
            // inherits childPage; it drops the prefix when no old records move to it.
            header = buildPageHeader(tab, this.getPageType(), leftPageNumber, this.nextPage, this.childPage, (i == this.offsets.size() - 1) ? 0 : this.prefixLength, this.sequence);
            tab.database.encryptAndWritePage(rightPageNumber, header, ctx);
            IndexPage right = JetDatabase.readIndexPage(rightPageNumber, this, tab, ctx);
            if (i != this.offsets.size() - 1) {
                int k = i;
                // Unless the new record lands at i, the right half's first old record is stored in
                // full because it becomes that half's record 0; the rest keep their stored bytes.
                if (recordPointer != i) {
                    right.insertRecord(0, readPage(this, i));
                    ++k;
                }
                while (k < this.offsets.size() - 1) {
                    right.insertRecordBytes(k - i, this.pageData, this.offsets.get(k), this.offsets.get(k + 1) - this.offsets.get(k));
                    ++k;
                }
            }
            // The new record goes in full when it becomes record 0 of its half, and stripped
            // otherwise.
            if (recordPointer >= i && i != 0) {
                right.insertRecord(recordPointer - i, (recordPointer == i) ? orgRecord : newRecord);
            } else {
                left.insertRecord(recordPointer, (recordPointer == 0) ? orgRecord : newRecord);
            }
            // Re-reading record 0 refreshes each half's prefixBytes from its new first record.
            if (left.prefixLength > 0) {
                readPage(left, 0);
            }
            if (right.prefixLength > 0) {
                readPage(right, 0);
            }
            // Separators are taken before the last record of a type 3 half is turned into its
            // childPage, because readPageBytes follows childPage once it is set.
            byte[] leftBytes = left.readPageBytes(tab, ctx);
            byte[] rightBytes = right.readPageBytes(tab, ctx);
            if (left.getPageType() == 3 && left.childPage == 0) {
                left.setChildPage(left.readChildPointer(left.offsets.size() - 2));
                left.deleteRecordAt(left.offsets.size() - 2);
            }
            if (right.getPageType() == 3 && right.childPage == 0) {
                right.setChildPage(right.readChildPointer(right.offsets.size() - 2));
                right.deleteRecordAt(right.offsets.size() - 2);
            }
            tab.database.writePageEncrypted(left, ctx);
            tab.database.writePageEncrypted(right, ctx);
            // A split root is rebuilt in place as a type 3 page with the right half as childPage,
            // an incremented sequence and one record: the left separator with the left page
            // number.
            if (this.pageNumber == ndx.rootPageNumber) {
                header = buildPageHeader(tab, (byte)3, 0, 0, rightPageNumber, 0, ++this.sequence);
                tab.database.encryptAndWritePage(this.pageNumber, header, ctx);
                tab.database.updateCache(this);
                this.pageData = header;
                this.parseHeader();
                this.insertRecord(0, appendPageNumber(leftBytes, leftPageNumber));
                tab.database.writePageEncrypted(this, ctx);
            } else if (this.nextPage > 0) {
                IndexPage nextLeaf = JetDatabase.readIndexPage(this.nextPage, this, tab, ctx);
                nextLeaf.setPrevPage(rightPageNumber);
                nextLeaf.writeTo(tab.database, ctx);
            }
            return new byte[][] { appendPageNumber(leftBytes, leftPageNumber), appendPageNumber(rightBytes, rightPageNumber) };
        }
        // Without a split, inserting at 0 on a prefixed page makes the new record the first one:
        // the old record 0 is put back stripped and the full new record goes in front of it.
        if (this.prefixLength != 0 && recordPointer <= 0) {
            byte[] head = readPage(this, recordPointer);
            this.deleteRecordAt(recordPointer);
            this.insertRecord(recordPointer, this.stripPrefix(head, tab, ctx));
            this.insertRecord(recordPointer, orgRecord);
        } else {
            this.insertRecord(recordPointer, newRecord);
        }
        tab.database.writePageEncrypted(this, ctx);
        return null;
    }

    /**
     * Returns a copy of src four bytes longer whose tail holds pageNumber, the form insertEntry
     * and readChildPointer read back with readIntBE; a 6-byte key becomes 10 bytes.
     */
    private static byte[] appendPageNumber(byte[] src, int pageNumber) {
        int len = src.length + 4;
        byte[] dest = ArrayUtils.resize(src, 0, src.length, len);
        ByteCodec.writeIntBE(pageNumber, dest, len - 4, 4);
        return dest;
    }

    private void insertRecord(final int idx, final byte[] record) {
        this.insertRecordBytes(idx, record, 0, record.length);
    }

    /**
     * Opens room for length bytes at record idx's start by shifting later bytes, copies the record
     * in, and fixes offsets: entries from idx on move up by length, then insertAt is placed at idx
     * as the new start. With offsets 248, 260, 270 and 5 bytes at idx 1 they become 248, 265, 275
     * and then 248, 260, 265, 275.
     */
    private void insertRecordBytes(final int idx, final byte[] record, final int recordStart, final int length) {
        this.freeSpace -= length;
        ByteCodec.writeInt(this.freeSpace, this.pageData, 2, 2);
        int insertAt = this.offsets.get(idx);
        int end = this.offsets.get(this.offsets.size() - 1);
        int late = end - insertAt;
        if (late > 0) {
            ArrayShift.move(this.pageData, insertAt, insertAt + length, late);
        }
        ArrayUtils.copy(record, recordStart, this.pageData, insertAt, length);
        for (int i = idx; i < this.offsets.size(); ++i) {
            this.offsets.set(i, this.offsets.get(i) + length);
        }
        this.offsets.setAt(idx, insertAt);
        // The header bitmap must match offsets, since parseHeader rebuilds offsets from it when
        // the page is read again.
        this.rebuildOffsetBitmap();
    }

    /**
     * Clears the bitmap area and sets one bit per record end, the reverse of parseHeader's
     * decoding; offset 0, the record base, gets no bit. With databaseId zero an end at 258 is bit
     * 2 of byte 23.
     */
    private void rebuildOffsetBitmap() {
        int n;
        int start;
        int size;
        if (AccessPage.isZero(this.databaseId)) {
            n = 248;
            start = 22;
            size = 248;
        } else {
            n = 480;
            start = 27;
            size = 480;
        }
        for (int i = start; i < size; ++i) {
            this.pageData[i] = 0;
        }
        for (int i = 1; i < this.offsets.size(); ++i) {
            int bpos = this.offsets.get(i) - n;
            this.pageData[start + bpos / 8] |= (byte)(1 << bpos % 8);
        }
    }

    /**
     * Removes the entry whose key matches and whose trailing bytes name rowId's page and row,
     * returning true once removed. Type 4 pages compare a three-byte page index and a one-byte row
     * index at rc.end; other pages recurse into records' child pages while bit 0x4 is clear, and
     * into childPage when no record stopped the scan.
     */
    protected boolean removeEntry(SearchParams key, long rowId, RowCursor rc, Index ndx, AccessTable tab, PageContext ctx) throws SQLException {
        int i = 0;
        int keysCount = this.offsets.size() - 1;
        if (this.prefixLength == 0) {
            i = ArrayUtils.binarySearchEntries(this.pageData, 0, keysCount, this, key.keyBytes[0]);
            if (i < 0) {
                i = -1 - i;
            }
            // On a primary index only the record found by the binary search is checked before
            // moving on to childPage.
            if (ndx.isPrimary() && i < keysCount) {
                keysCount = i + 1;
            }
        }
        while (i < keysCount) {
            readRowOffsets(rc, tab, ndx, this.prefixBytes, this, i);
            int result = KeyPart.compareKey(rc.data, rc.start, rc.keyLength, key.keyBytes, key.type);
            if (this.getPageType() == 4) {
                if ((result & 0x2) != 0x0) {
                    break;
                }
                if ((result & 0x1) != 0x0 && AccessTable.getPageIndex(rowId) == ByteCodec.readIntBE(rc.data, rc.end, 3) && AccessTable.getRowIndex(rowId) == ByteCodec.toUnsigned(rc.data[rc.end + 3])) {
                    this.removeEntryAt(i);
                    tab.database.writePageEncrypted(this, ctx);
                    return true;
                }
            } else {
                int pagenum = ByteCodec.readIntBE(rc.data, rc.end, 4);
                if ((result & 0x4) == 0x0) {
                    IndexPage page = JetDatabase.readIndexPage(pagenum, this, tab, ctx);
                    if (page.removeEntry(key, rowId, rc, ndx, tab, ctx)) {
                        // A child left with no records and no childPage is unlinked: its pointer
                        // record goes, its neighbours are linked to each other, and the page is
                        // released.
                        if (page.offsets.size() == 1 && page.childPage == 0) {
                            this.removeEntryAt(i);
                            if (page.prevPage > 0) {
                                IndexPage prev = JetDatabase.readIndexPage(page.prevPage, this, tab, ctx);
                                prev.setNextPage(page.nextPage);
                                prev.writeTo(tab.database, ctx);
                            }
                            if (page.nextPage > 0) {
                                IndexPage next = JetDatabase.readIndexPage(page.nextPage, this, tab, ctx);
                                next.setPrevPage(page.prevPage);
                                next.writeTo(tab.database, ctx);
                            }
                            IndexManager.releaseRecord(page, ndx, tab, ctx);
                            // A root left empty becomes a type 4 page again, with its sequence
                            // field and sequence header byte cleared.
                            if (this.pageNumber == ndx.rootPageNumber && this.offsets.size() == 1 && this.childPage == 0) {
                                this.pageData[0] = 4;
                                this.sequence = 0;
                                if (AccessPage.isNonZero(this.databaseId)) {
                                    this.pageData[26] = 0;
                                } else {
                                    this.pageData[21] = 0;
                                }
                            }
                            tab.database.writePageEncrypted(this, ctx);
                        }
                        // True is returned whether or not the child emptied, so callers up the
                        // tree stop searching.
                        return true;
                    }
                }
                if ((result & 0x2) != 0x0) {
                    return false;
                }
            }
            ++i;
        }
        if (this.childPage != 0) {
            IndexPage child = JetDatabase.readIndexPage(this.childPage, this, tab, ctx);
            if (child.removeEntry(key, rowId, rc, ndx, tab, ctx)) {
                // When the emptied child is childPage, either childPage is cleared or the last
                // record's page number takes its place and that record is dropped, with that
                // page's next link cleared, before the emptied child's neighbours are relinked.
                if (child.offsets.size() == 1 && child.childPage == 0) {
                    if (this.offsets.size() == 1 || this.getPageType() == 4) {
                        this.setChildPage(0);
                    } else {
                        this.setChildPage(this.readChildPointer(this.offsets.size() - 2));
                        IndexPage previous = JetDatabase.readIndexPage(this.readChildPointer(this.offsets.size() - 2), this, tab, ctx);
                        previous.setNextPage(0);
                        previous.writeTo(tab.database, ctx);
                        this.deleteRecordAt(this.offsets.size() - 2);
                    }
                    if (child.prevPage > 0) {
                        IndexPage previous = JetDatabase.readIndexPage(child.prevPage, this, tab, ctx);
                        previous.setNextPage(child.nextPage);
                        previous.writeTo(tab.database, ctx);
                    }
                    if (child.nextPage > 0) {
                        IndexPage following = JetDatabase.readIndexPage(child.nextPage, this, tab, ctx);
                        following.setPrevPage(child.prevPage);
                        following.writeTo(tab.database, ctx);
                    }
                    IndexManager.releaseRecord(child, ndx, tab, ctx);
                    if (this.pageNumber == ndx.rootPageNumber && this.offsets.size() == 1 && this.childPage == 0) {
                        this.pageData[0] = 4;
                        this.sequence = 0;
                        if (AccessPage.isNonZero(this.databaseId)) {
                            this.pageData[26] = 0;
                        } else {
                            this.pageData[21] = 0;
                        }
                    }
                    tab.database.writePageEncrypted(this, ctx);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Removing record 0 from a prefixed page with more records would leave record 1 without the
     * full prefix, so record 1's start moves back by prefixLength into record 0's space and its
     * full bytes are written there before the shortened record 0 is deleted. The move leaves free
     * space unchanged, since one record shrinks as the other grows.
     */
    private void removeEntryAt(final int idx) throws SQLException {
        if (this.prefixLength > 0 && idx == 0 && this.offsets.size() > 2) {
            byte[] bytes = readPage(this, idx + 1);
            this.offsets.set(idx + 1, this.offsets.get(idx + 1) - this.prefixLength);
            ArrayUtils.copyInto(bytes, this.pageData, this.offsets.get(idx + 1));
        }
        this.deleteRecordAt(idx);
    }

    /**
     * Gives the record's bytes back to freeSpace, shifts later bytes down over it, lowers later
     * offsets by its length and drops its start from offsets. With offsets 248, 260, 265, 275,
     * deleting idx 1 gives 248, 260, 270.
     */
    private void deleteRecordAt(final int idx) {
        this.freeSpace += this.offsets.get(idx + 1) - this.offsets.get(idx);
        ByteCodec.writeInt(this.freeSpace, this.pageData, 2, 2);
        int start = this.offsets.get(idx);
        int end = this.offsets.get(idx + 1);
        int last = this.offsets.get(this.offsets.size() - 1);
        int late = last - end;
        if (late > 0) {
            ArrayShift.move(this.pageData, end, start, late);
        }
        for (int i = idx + 1; i < this.offsets.size(); ++i) {
            this.offsets.set(i, this.offsets.get(i) - (end - start));
        }
        this.offsets.remove(idx);
        this.rebuildOffsetBitmap();
        // With one record or none left there is nothing to share, so the prefix length is reset to
        // 0.
        if (this.prefixLength > 0 && this.offsets.size() <= 2) {
            this.setPrefixLength(0);
        }
    }
}
