/*
 * Stores byte records in a file split into fixed-size blocks addressed by integer ids. A 256-byte
 * header holds a banner and, from offset 128, the marker, first block offset, block size and
 * used-block count. The constructor validates this header and newTemplate builds it. write appends
 * a record through writeBlock while holding a non-shared region lock, and readInto reads a record,
 * following any block chain, into a SerialBuffer. The used count lives in memory and is written
 * back on close and reset.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;

import java.sql.SQLException;

public class LargeObjectFile {
    private static final byte[] HEADER = "Verdant's Large Object File\r\nPlease don't modify manually any byte, otherwise it's possible to lose data!\r\n".getBytes();
    private static final byte HEADER_MARKER = 29;
    private static final int BLOCK_SIZE = 256;
    private static final int MIN_CHUNK = 64;
    private static final int MARKER_OFFSET = 128;
    private PagedStorage file = null;
    private DataSource lobHandle = null;
    private int firstBlock;
    private int blockSize;
    private int usedBlocks;
    private int depth;
    private byte[] headerBuf = new byte[20];

    public DataSource getHandle() {
        return this.lobHandle;
    }

    /**
     * Returns the current end of the used area as the new id, then advances it by the requested
     * bytes rounded up to whole blocks: with 64-byte blocks, a 150-byte record takes 3.
     */
    private int allocate(int blockSize) {
        int block = this.usedBlocks;
        this.usedBlocks += blockSize / this.blockSize;
        if (blockSize % this.blockSize != 0) {
            ++this.usedBlocks;
        }
        return block;
    }

    protected void finalize() throws SQLException {
        this.close();
    }

    public synchronized void close() throws SQLException {
        if (this.file != null) {
            this.file.writeIntBytes(137, this.usedBlocks);
            this.file.close();
            this.file = null;
            this.lobHandle = null;
        }
    }

    protected Lease lockFile(boolean share, int timeout) throws SQLException {
        Lease ra;
        try {
            ra = this.file.openRegion(null, 0L, 4L, share, timeout);
        }
        catch (SQLException e) {
            throw SQLState.SQLException(new StringBuffer().append("Large Object File ").append(this.file).append(" has been locked by another process").toString(), 721152);
        }
        return ra;
    }

    public LargeObjectFile(DataSource proxy, int server1, int mode, OpenOptions flags) throws SQLException {
        this.lobHandle = proxy;
        this.file = FileManager.open(proxy, server1, mode, flags);
        // Indexes 0, 1, 5 and 9 of this 20-byte read hold the marker, first block, block size and
        // used count, i.e. file offsets 128, 129, 133 and 137.
        this.file.readAt(128L, this.headerBuf);
        this.firstBlock = ByteCodec.readInt(this.headerBuf, 1, 4);
        this.blockSize = ByteCodec.readInt(this.headerBuf, 5, 4);
        this.usedBlocks = ByteCodec.readInt(this.headerBuf, 9, 4);
        if (this.headerBuf[0] != 29 || this.firstBlock != 256 || this.blockSize < 1 || this.usedBlocks <= 0) {
            throw SQLState.SQLException("Verdant doesn't know that kind large object file.", 786689);
        }
        // depth becomes the fewest blocks that cover 64 bytes: 20-byte blocks give 4, and blocks
        // of 64 or more give 1.
        this.depth = 0;
        do {
            ++this.depth;
        } while (this.depth * this.blockSize < 64);
    }

    public synchronized void setSize(int size) throws SQLException {
        this.file.setAccessMode(size);
    }

    /**
     * The used count starts at 1, so the first record gets id 1. A requested size of 20 or less
     * becomes 64, so n = 16 yields 64-byte blocks.
     */
    public static final byte[] newTemplate(int n) throws SQLException {
        if (n <= 20) {
            n = 64;
        }
        byte[] tmpl = new byte[256];
        ArrayUtils.copyInto(HEADER, tmpl, 0);
        tmpl[128] = 29;
        ByteCodec.writeInt(256, tmpl, 129, 4);
        ByteCodec.writeInt(n, tmpl, 133, 4);
        ByteCodec.writeInt(1, tmpl, 137, 4);
        return tmpl;
    }

    public DataSource newTemplateHandle(int type, OpenOptions options) throws SQLException {
        DataSource hdl = this.lobHandle.createSibling("TMPL", this.lobHandle.getParent());
        FileManager.create(hdl, LargeObjectFile.newTemplate((short)this.blockSize), type, options);
        return hdl;
    }

    /**
     * Id 1 starts at firstBlock; with 64-byte blocks, id 3 is at 256 + 2 × 64 = 384.
     */
    private long blockOffset(int id) {
        return (long)this.firstBlock + (long)(id - 1) * (long)this.blockSize;
    }

    public byte[] readBytes(int blockId) throws SQLException {
        if (blockId < 1) {
            return null;
        }
        SerialBuffer ext = new SerialBuffer();
        this.readInto(ext, blockId);
        return ext.toByteArray();
    }

    public synchronized void readInto(SerialBuffer text, int blockId) throws SQLException {
        long off;
        off = this.blockOffset(blockId);
        this.file.readAt(off, this.headerBuf);
        // flag byte: bits 0-2 width of stored length, bits 3-5 width of raw length, 0x80 compressed, 0x40 chained
        byte ls = (byte)(this.headerBuf[0] & 7);
        byte ns = (byte)(this.headerBuf[0] >>> 3 & 7);
        boolean packed = (this.headerBuf[0] & 128) != 0;
        boolean multi = (this.headerBuf[0] & 64) != 0;
        ByteCodec.readInt(this.headerBuf, 2, 2);
        // Index 1 is not read and bytes 2-3 hold the type. Then come the stored and raw lengths in
        // the flag's widths, so 300 stored and 300 raw bytes put the payload at 4 + 2 + 2 = 8.
        int i = 4;
        int len = ByteCodec.readInt(this.headerBuf, i, ls);
        i += ls;
        int rawlen = ByteCodec.readInt(this.headerBuf, i, ns);
        i += ns;
        // A chained record keeps the next block id in the 4 bytes before its payload, which is
        // read back below from i - 4.
        if (multi) {
            i += 4;
        }
        int total = 0;
        total = LargeObjectFile.readBlock(this.file, off + (long)i, packed, text.ensureBuffer(rawlen), 0, len);
        if (multi) {
            // Each link's header is re-read into headerBuf, so the next id comes from the block
            // just visited.
            while ((blockId = ByteCodec.readInt(this.headerBuf, i - 4, 4)) > 0) {
                long pos = this.blockOffset(blockId);
                this.file.readBlock(pos, this.headerBuf, 0, 13);
                ls = (byte)(this.headerBuf[0] & 7);
                packed = (this.headerBuf[0] & 128) != 0;
                i = 2;
                len = ByteCodec.readInt(this.headerBuf, i, ls);
                i += ls;
                i += 4;
                total = LargeObjectFile.readBlock(this.file, pos + (long)i, packed, text.getBuffer(), total, len);
            }
        }
        text.setSize(total);
    }

    /**
     * Packed data is read at its stored size and decompressed into data at off. The returned value
     * is the new end offset.
     */
    private static int readBlock(PagedStorage proxy, long offset, boolean packed, byte[] data, int off, int rawlen) throws SQLException {
        if (packed) {
            byte[] tmp = new byte[rawlen];
            proxy.readBlock(offset, tmp, 0, rawlen);
            off = ByteCodec.decompress(tmp, data, off);
        } else {
            off += proxy.readBlock(offset, data, off, rawlen);
        }
        return off;
    }

    private static final int byteCount(int tlen) {
        int n = 0;
        while (tlen > 0) {
            ++n;
            tlen >>>= 8;
        }
        return n;
    }

    public synchronized int write(int type, byte[] content, int off, int len, boolean comp, int chksum) throws SQLException {
        Lease ra = this.lockFile(false, chksum);
        try {
            int n = this.writeBlock(type, content, off, len, comp);
            return n;
        }
        finally {
            Lease.closeHandle(ra);
        }
    }

    private int writeBlock(int type, byte[] content, int off, int len, boolean compress) throws SQLException {
        int rawlen = len;
        int zlen = len;
        boolean packed = false;
        // Only payloads over 64 bytes are compressed, and the result is kept while it is shorter
        // than the original plus a third of a block: len 100 with 64-byte blocks allows up to 120.
        if (compress && len > 64) {
            byte[] zip = ByteCodec.compress(content, off, zlen, new byte[1024]);
            if (zip.length < len + this.blockSize / 3) {
                packed = true;
                content = zip;
                off = 0;
                zlen = zip.length;
            }
        }
        int n_zlen = LargeObjectFile.byteCount(zlen);
        int n_rawlen = LargeObjectFile.byteCount(rawlen);
        // Widths are at most 4, so the flag peaks at 4 + (4 << 3) = 36 and never gets the chain
        // bit; records written here are single-block.
        this.headerBuf[0] = (byte)(n_zlen + (n_rawlen << 3));
        if (packed) {
            this.headerBuf[0] = (byte)(this.headerBuf[0] | -128);
        }
        this.headerBuf[1] = 0;
        ByteCodec.writeInt(type, this.headerBuf, 2, 2);
        int i = 4;
        ByteCodec.writeInt(zlen, this.headerBuf, i, n_zlen);
        ByteCodec.writeInt(rawlen, this.headerBuf, i += n_zlen, n_rawlen);
        int n_header = i + n_rawlen;
        int blockId = this.allocate(n_header + zlen);
        long offset = this.blockOffset(blockId);
        this.file.writeRange(offset, this.headerBuf, 0, n_header);
        this.file.writeRange(offset += (long)n_header, content, off, zlen);
        return blockId;
    }

    /**
     * The count returns to 1 on disk and the file is cut back to the header, so the next record
     * again gets id 1.
     */
    public int reset() throws SQLException {
        this.usedBlocks = 1;
        this.file.writeIntBytes(137, this.usedBlocks);
        this.file.truncate(this.firstBlock);
        return 1;
    }
}
