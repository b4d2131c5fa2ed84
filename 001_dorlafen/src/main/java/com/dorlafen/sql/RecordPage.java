/*
 * Reads and writes index header pages in a paged file. A root page at position 0 can act as a
 * catalog whose entries map zero-padded index names to the positions of child header pages, and
 * each child page holds its own key length, flags, block size and key expression. load builds the
 * page objects from an existing file, and createChain lays out a new file through writeHeaderPage.
 * Key inserts, deletes, scans and lookups go to each page's IndexNode. Allocation state lives in
 * the root header, so child pages forward those calls to their parent, and header changes reach
 * the file only through flushIfDirty.
 */
package com.dorlafen.sql;

import com.dorlafen.data.ColumnSource;
import com.dorlafen.data.EntrySource;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class RecordPage extends IndexBase
{
    /**
     * The first 512 bytes at pageNumber. Header changes are made here and marked dirty rather than
     * written at once.
     */
    public byte[] pageData;
    public int pageNumber = 0;
    public int dataLength = 0;
    public int ordinal = 0;
    private RecordPage parentPage = null;
    /**
     * Assigned by load after construction, not by the constructor; the key methods below depend on
     * it.
     */
    protected IndexNode pageStore = null;
    /**
     * Marker meaning no page is recorded; on the root, a stored first page of 0 is read as this
     * value.
     */
    static final int NO_PAGE = -1;
    /**
     * Both limits are derived from blockSize in readHeader: with the default of 512 they are 500
     * and 488.
     */
    protected int localLimit;
    protected int localLimitWithKey;
    private static final short KIND_LARGE = 128;
    private static final short KIND_MEDIUM = 64;
    private static final short KIND_SMALL = 32;
    /**
     * Set to 128, 64 or 32 from the highest matching bit of the flag byte; stays 0 when none of
     * those bits is set.
     */
    private short kind;
    protected int flags = 0;
    protected int recordType = 0;
    private boolean dirty = false;
    private int firstPage = 0;
    private int endOffset = 0;

    /**
     * Returns the direct parent without walking further up.
     */
    public RecordPage getRoot() { return this.parentPage == null ? this : this.parentPage; }

    protected boolean writeByteField(Object key, int relativePosition, int offset, String encoding) throws SQLException
    {
        byte[] keyBytes = toKeyBytes(key, offset, encoding);
        return this.pageStore.deleteKey(keyBytes, relativePosition);
    }

    protected boolean writeIntField(Object key, int relativePosition, int offset, String encoding) throws SQLException
    {
        byte[] keyBytes = toKeyBytes(key, offset, encoding);
        return this.pageStore.insert(keyBytes, relativePosition);
    }

    protected synchronized int allocate(int blockSize) throws SQLException
    {
        // Rounds the file length up to a whole block and writes the block's last byte to extend
        // the file. With a length of 1500 and a block size of 512, current becomes 1536, byte 2047
        // is written, and 1536 is returned.
        int current = (int)storage.fileLength();
        if (current % blockSize != 0) {
            current += blockSize - current % blockSize;
        }
        storage.writeByteAt(current + blockSize - 1, 0);
        return current;
    }

    protected synchronized int ensureFirstPage() throws SQLException
    {
        if (this.parentPage == null) {
            int page = this.firstPage;
            // With no recorded page, a new block is allocated and the end offset at header bytes 8
            // to 11 moves past it. Otherwise the recorded page is returned and bytes 4 to 7 are
            // cleared, so that page is handed out only once.
            if (this.firstPage == NO_PAGE) {
                page = allocate(blockSize);
                this.endOffset = page + blockSize;
                ByteCodec.writeInt(this.endOffset, this.pageData, 8, 4);
                this.dirty = true;
            }
            else {
                this.firstPage = NO_PAGE;
                ByteCodec.writeInt(this.firstPage, this.pageData, 4, 4);
                this.dirty = true;
            }
            return page;
        }
        return this.parentPage.ensureFirstPage();
    }

    protected synchronized void setFirstPage(int page) throws SQLException
    {
        if (this.parentPage == null) {
            // The page is written and marked dirty only when it changes, so setting the same page
            // again causes no flush.
            if (this.firstPage != page) {
                ByteCodec.writeInt(this.firstPage = page, this.pageData, 4, 4);
                this.dirty = true;
            }
        }
        else {
            this.parentPage.setFirstPage(page);
        }
    }

    protected synchronized boolean flushIfDirty() throws SQLException
    {
        boolean b = false;
        // The parent is flushed first; the result is true if this page or any parent was written.
        if (this.parentPage != null) {
            b = this.parentPage.flushIfDirty();
        }
        if (this.dirty) {
            storage.writeBytes(this.pageNumber, this.pageData);
            this.dirty = false;
            return true;
        }
        return b;
    }

    public void writeTo(final EntrySource entrySource) throws SQLException
    {
        IndexNode.bulkLoad(this.pageStore, entrySource, this.keyLength);
        this.flushIfDirty();
    }

    public IntList fetchValues(final ColumnSource columnSource, final byte[][] array) throws SQLException
    {
        final IntList list = new IntList(5);
        this.pageStore.scan(list, columnSource, array);
        return list;
    }

    public int computeKey(final byte[] array) throws SQLException
    {
        return this.pageStore.lookupValue(array);
    }

    public RecordPage(final PagedStorage pagedStorage, final int pageNumber, final RecordPage parentPage, final byte[] nameBytes, final int ordinal, final String s) throws SQLException {
        super(pagedStorage, true);
        this.pageNumber = pageNumber;
        this.parentPage = parentPage;
        // The name is set before readHeader. When no name bytes are given, it is replaced by the
        // key expression, which is known only once the header has been decoded.
        this.setName(nameBytes);
        this.ordinal = ordinal;
        this.readHeader(s);
        if (nameBytes == null) {
            this.setName(this.expression);
        }
    }
    
    protected void readHeader(final String s) throws SQLException {
        this.pageData = new byte[512];
        this.storage.readAt(this.pageNumber, this.pageData);
        // Header layout: bytes 0 to 3 hold the data length, 4 to 7 the first page, 8 to 11 the end
        // offset, 12 and 13 the key length, 15 the record type, and 36 and 37 the block size.
        this.dataLength = ByteCodec.readInt(this.pageData, 0, 4);
        this.firstPage = ByteCodec.readInt(this.pageData, 4, 4);
        this.endOffset = ByteCodec.readInt(this.pageData, 8, 4);
        this.keyLength = ByteCodec.readInt(this.pageData, 12, 2);
        // the byte at offset 14 selects both the key type and the page kind
        this.flags = this.pageData[14];
        // Bit 0x4 is tested before 0x1, so a byte with both bits gives keyFlags 4, and a byte with
        // neither gives 1.
        if ((this.flags & 0x4) != 0x0) {
            this.keyFlags = 4;
        }
        else if ((this.flags & 0x1) != 0x0) {
            this.keyFlags = 2;
        }
        else {
            this.keyFlags = 1;
        }
        // The flag byte is signed, but widening to int keeps bit 7, so a root written as -32
        // (0xE0) still passes this test and gets kind 128 before the 0x40 and 0x20 tests are
        // reached.
        if ((this.flags & 0x80) != 0x0) {
            this.kind = 128;
        }
        else if ((this.flags & 0x40) != 0x0) {
            this.kind = 64;
        }
        else if ((this.flags & 0x20) != 0x0) {
            this.kind = 32;
        }
        if (this.parentPage == null) {
            // Only the root repairs its pointers: a zero first page becomes NO_PAGE, and a zero
            // end offset, or one past the bound checked here, is reset to the file length.
            if (this.firstPage == 0) {
                this.firstPage = NO_PAGE;
            }
            final int n = (int)this.storage.fileLength();
            if (this.endOffset == 0 || this.endOffset > n + this.blockSize) {
                this.endOffset = n;
            }
        }
        this.recordType = this.pageData[15];
        // Record type 5 with plain key flags adds bit 0x8, giving keyFlags 9.
        if (this.recordType == 5 && this.keyFlags == 1) {
            this.keyFlags |= 0x8;
        }
        this.blockSize = ByteCodec.readInt(this.pageData, 36, 2);
        if (this.blockSize == 0) {
            this.blockSize = 512;
        }
        this.localLimit = this.blockSize - 12;
        this.localLimitWithKey = this.blockSize - 24;
        // Non-catalog pages read text lengths at 506 and 510 and the text itself from the next 512
        // bytes: first the expression, then the filter, which starts at the expression's stored
        // length. Each stored length counts one extra byte, so a length of 1 or less means no
        // text, and a filter is read only when an expression exists.
        if (this.kind != 128) {
            this.keyOptions = new boolean[] { (this.pageData[502] & 0x1) != 0x0 };
            this.keyLengths = new int[] { this.keyLength };
            final int filterLength = ByteCodec.readInt(this.pageData, 506, 2);
            final int expressionLength = ByteCodec.readInt(this.pageData, 510, 2);
            final byte[] array = new byte[512];
            this.storage.readAt(this.pageNumber + 512, array);
            if (expressionLength > 1) {
                this.expression = StringCodec.decode(array, 0, expressionLength - 1, s);
                if (filterLength > 1) {
                    this.filterExpression = StringCodec.decode(array, expressionLength, filterLength - 1, s);
                }
            }
            this.compileExpressions(s);
        }
        else {
            this.initExpression("");
            this.keyOptions = new boolean[] { false };
            this.keyLengths = new int[] { this.keyLength };
        }
    }
    
    public static RecordPage[] load(final PagedStorage pagedStorage, final String s) throws SQLException {
        final int header = pagedStorage.readByteAt(14L);
        if ((header & 0x80) != 0x0) {
            final IndexNode indexNode = new IndexNode(new RecordPage(pagedStorage, 0, null, null, 1, s));
            final IntList all = indexNode.readAll();
            // Positions from readAll and name bytes from collectEntries are paired by index, so
            // both must list catalog entries in the same order; ordinals start at 1.
            if (all != null && all.size() > 0) {
                final RecordPage[] pages = new RecordPage[all.size()];
                final AbstractValueList collectEntries = indexNode.collectEntries();
                for (int i = 0; i < pages.length; ++i) {
                    final byte[] entryBytes = (byte[])collectEntries.get(i);
                    final byte[] nameBytes = ArrayUtil.trimAt(entryBytes, 0, entryBytes.length, (byte)0);
                    pages[i] = new RecordPage(pagedStorage, all.get(i), (RecordPage)indexNode.owner, nameBytes, i + 1, s);
                    pages[i].pageStore = new IndexNode(pages[i]);
                }
                return pages;
            }
        }
        final RecordPage[] pages = new RecordPage[1];
        // Without a catalog, or with an empty one, a single page at position 0 is used when bit
        // 0x40 or 0x20 is set; otherwise the one-element array holds null.
        if ((header & 0x40) != 0x0 || (header & 0x20) != 0x0) {
            (pages[0] = new RecordPage(pagedStorage, 0, null, null, 1, s)).pageStore = new IndexNode(pages[0]);
        }
        return pages;
    }
    
    public final static void createChain(final PagedStorage pagedStorage, final boolean b, final IndexDefinition[] array, final String s) throws SQLException {
        final IndexDefinition indexDefinition = new IndexDefinition();
        // The catalog key length of 10 bytes limits stored names: longer names are cut, shorter
        // ones are padded with zeros.
        indexDefinition.keyLength = 10;
        int maxKeyLength = indexDefinition.keyLength;
        for (int j = 0; j < array.length; ++j) {
            if (maxKeyLength < array[j].keyLength) {
                maxKeyLength = array[j].keyLength;
            }
        }
        // The largest key length, never less than 10, picks the page size: a longest key of 100
        // gives 2048.
        int pageSize = pageSizeFor(maxKeyLength);
        int headerSize = 1024;
        if (headerSize % pageSize != 0) {
            // Reached only for page sizes of 2048 and 4096, where 1024 / pageSize is 0, so
            // headerSize becomes the page size itself.
            headerSize = headerSize / pageSize + pageSize;
        }
        writeHeaderPage(0, pagedStorage, b, indexDefinition, true, headerSize, pageSize, s);
        final IndexNode indexNode = new IndexNode(new RecordPage(pagedStorage, 0, null, null, 1, s));
        final byte[] keyBytes = new byte[indexDefinition.keyLength];
        for (int k = 0; k < array.length; ++k) {
            final byte[] nameBytes = ValueConverter.toBytes(array[k].getName(s), s);
            int count = (nameBytes.length <= indexDefinition.keyLength) ? nameBytes.length : indexDefinition.keyLength;
            for (int l = 0; l < count; ++l) {
                keyBytes[l] = nameBytes[l];
            }
            for (int l = count; l < indexDefinition.keyLength; ++l) {
                keyBytes[l] = 0;
            }
            // Each index takes one slot of header plus node page after the root's slot: with
            // 1024-byte sizes the first index is at 2048 and the second at 4096.
            final int position = (headerSize + pageSize) * (k + 1);
            writeHeaderPage(position, pagedStorage, b, array[k], false, position + headerSize, pageSize, s);
            indexNode.insert(keyBytes, position);
        }
        indexNode.flush();
    }
    
    protected final static void writeHeaderPage(final int position, final PagedStorage pagedStorage, final boolean b, final IndexDefinition indexDefinition, final boolean isRoot, final int dataLength, final int pageSize, final String s) throws SQLException {
        int headerSize = 1024;
        if (headerSize % pageSize != 0) {
            headerSize = headerSize / pageSize + pageSize;
        }
        final byte[] header = new byte[headerSize];
        ByteCodec.writeInt(dataLength, header, 0, 4);
        ByteCodec.writeInt(0, header, 4, 4);
        ByteCodec.writeInt(0, header, 8, 4);
        ByteCodec.writeInt(indexDefinition.keyLength, header, 12, 2);
        if (isRoot) {
            // -32 sets bits 0x80, 0x40 and 0x20, so readHeader gives the root kind 128; the
            // lengths of 1 at 506 and 510 read back as no filter and no expression.
            header[14] = -32;
            header[15] = 1;
            ByteCodec.writeInt(pageSize, header, 36, 2);
            header[504] = 1;
            header[506] = 1;
            header[510] = 1;
        }
        else {
            // Every page createChain writes here has a nonzero position, so it gets kind 64. Bit
            // 0x1 wins over 0x4, matching the order in which readHeader decodes the key flags.
            header[14] = 32;
            if (position != 0) {
                header[14] |= 0x40;
            }
            if (b || (indexDefinition.keyFlags & 0x2) != 0x0) {
                header[14] |= 0x1;
            }
            else if ((indexDefinition.keyFlags & 0x4) != 0x0) {
                header[14] |= 0x4;
            }
            if (indexDefinition.filter != null) {
                header[14] |= 0x8;
            }
            header[15] = 2;
            if ((indexDefinition.keyFlags & 0x8) != 0x0) {
                header[15] = 5;
            }
            ByteCodec.writeInt(pageSize, header, 36, 2);
            if (indexDefinition.keyOptions[0]) {
                header[502] |= 0x1;
            }
            final byte[] expressionBytes = StringCodec.encode(indexDefinition.expression, s);
            // Stored lengths count one extra byte, so the expression text can be at most 511
            // bytes, and the filter must fit in the room the expression leaves.
            if (expressionBytes.length > 511) {
                throw SQLState.SQLException(new StringBuffer().append("the length of ").append(indexDefinition.expression).append(" expression is over 511 bytes limitation.").toString(), 139264);
            }
            final int expressionLength = expressionBytes.length + 1;
            ByteCodec.writeInt(expressionLength, header, 510, 2);
            ByteCodec.writeInt(expressionLength, header, 504, 2);
            ArrayUtils.copyInto(expressionBytes, header, 512);
            if (indexDefinition.filter != null) {
                final byte[] filterBytes = StringCodec.encode(indexDefinition.filterExpression, s);
                if (filterBytes.length > 511 - expressionLength) {
                    throw SQLState.SQLException(new StringBuffer().append("the length of ").append(indexDefinition.expression).append(" for ").append(indexDefinition.filterExpression).append(" expression is over 510 bytes limitation.").toString(), 139264);
                }
                ArrayUtils.copyInto(filterBytes, header, 512 + expressionLength);
                ByteCodec.writeInt(filterBytes.length + 1, header, 506, 2);
            }
            else {
                ByteCodec.writeInt(1, header, 506, 2);
            }
        }
        final byte[] nodePage = new byte[pageSize];
        // A fresh node page of pageSize bytes follows the header, and writePair stores both at
        // position.
        IndexNode.writeHeader(nodePage, 3, 0, pageSize - 24, NO_PAGE, NO_PAGE, IndexNode.bitLength(indexDefinition.keyLength), 3);
        pagedStorage.writePair(position, header, nodePage);
    }
    
    protected static int pageSizeFor(final int n) {
        if (n <= 64) {
            return 1024;
        }
        if (n <= 128) {
            return 2048;
        }
        return 4096;
    }
}
