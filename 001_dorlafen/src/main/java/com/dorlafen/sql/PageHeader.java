/*
 * Loads a 512-byte header block, read from file offset pageSize, into buffer and decodes its
 * fields. The layout is: bytes 0-3 page count, 4-7 free offset, 8-11 data offset, 12-13 row
 * length, 14 flags, 15 record flags, 16-235 name, 236-455 description, 457-458 slot size.
 * takeFreeOffset and setFreeOffset write their changes into buffer and set headerDirty, and
 * flushHeader writes the whole buffer back. Key lookups and changes are forwarded to pageReader,
 * the BTreeNode created at the end of parseHeader.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Reads and maintains the 512-byte header block stored at pageSize.
 */
class PageHeader extends PageBase {
    /**
     * In-memory copy of the header; every header change goes here first and reaches the file only
     * through flushHeader.
     */
    public byte[] buffer;
    /**
     * File offset of the header block, set by the constructor before parseHeader reads from it.
     */
    public int pageSize = 0;
    public int pageCount = 0;
    protected BTreeNode pageReader = null;

    /**
     * Marks that no free offset is recorded. A stored 0 is also read back as this value.
     */
    static final int NO_OFFSET = -1;
    protected int headerLength = 0;
    protected int slotCount = 0;
    protected int flags = 0;
    protected int recordFlags = 0;
    private boolean headerDirty = false;
    private int freeOffset = 0;
    private int dataOffset = 0;

    protected boolean matchKey(Object data, int index, int portSize, String handle) throws SQLException {
        return pageReader.remove(buildKey(data, portSize, handle), index);
    }

    protected boolean readKey(Object data, int index, int portSize, String handle) throws SQLException {
        return pageReader.insert(buildKey(data, portSize, handle), index);
    }

    public com.dorlafen.global.IntList readRows(com.dorlafen.eval.ColumnSource p, byte[][] a) throws SQLException {
        com.dorlafen.global.IntList b = new com.dorlafen.global.IntList(5);
        pageReader.scan(b, p, a);

        return b;
    }

    public int readIndex(byte[] d) throws SQLException {
        return pageReader.lookup(d);
    }

    /**
     * For example, with a file length of 1000 and len 512, the block starts at 1024 and a zero
     * byte is written at 1535.
     */
    protected synchronized int allocate(int len) throws SQLException {
        // Round the file end up to a multiple of len and reserve one block there
        int newPos = (int) storage.fileLength();

        if (newPos % len != 0) {
            newPos += len - newPos % len;
        }

        storage.writeByteAt(newPos + len - 1, 0);

        return newPos;
    }

    /**
     * Reuses the one recorded free offset if there is one, and clears it to -1 in the header.
     * Otherwise it allocates a new slot at the file end and moves the data offset just past it.
     */
    protected synchronized int takeFreeOffset() throws SQLException {
        int pos;

        if (freeOffset == NO_OFFSET) {
            pos = allocate(slotSize);

            dataOffset = pos + slotSize;

            com.dorlafen.global.ByteCodec.writeInt(dataOffset, buffer, 8, 4);

            headerDirty = true;
        } else {
            pos = freeOffset;
            freeOffset = NO_OFFSET;

            com.dorlafen.global.ByteCodec.writeInt(freeOffset, buffer, 4, 4);

            headerDirty = true;
        }

        return pos;
    }

    /**
     * Only one free offset is held, and setting the same value again does not mark the header
     * dirty.
     */
    protected synchronized void setFreeOffset(int offset) {
        if (freeOffset != offset) {
            freeOffset = offset;

            com.dorlafen.global.ByteCodec.writeInt(freeOffset, buffer, 4, 4);

            headerDirty = true;
        }
    }

    /**
     * Writes the full buffer at pageSize only when something changed, and reports whether it
     * wrote.
     */
    protected synchronized boolean flushHeader(boolean immediate) throws SQLException {
        if (headerDirty) {
            storage.writeBytes(pageSize, buffer);

            headerDirty = false;

            return true;
        }

        return false;
    }

    public void writeHeader(com.dorlafen.eval.EntrySource s) throws SQLException {
        BTreeNode.bulkLoad(pageReader, s, rowLength);
        flushHeader(false);
    }

    /**
     * pageSize must be set before parseHeader, which reads at that offset. The name set from
     * headerName when info is null exists only after parsing.
     */
    protected PageHeader(com.dorlafen.storage.PagedStorage f, int offset, byte[] info, String database) throws SQLException {
        super(f, true);

        pageSize = offset;

        setData((Object) info);
        parseHeader(database);

        if (info == null) {
            setData((Object) headerName);
        }
    }

    protected void parseHeader(String database) throws SQLException {
        buffer = new byte[512];

        storage.readAt(pageSize, buffer);

        pageCount = com.dorlafen.global.ByteCodec.readInt(buffer, 0, 4);
        freeOffset = com.dorlafen.global.ByteCodec.readInt(buffer, 4, 4);
        dataOffset = com.dorlafen.global.ByteCodec.readInt(buffer, 8, 4);
        rowLength = com.dorlafen.global.ByteCodec.readInt(buffer, 12, 2);
        // Each slot entry is the row length plus 4 bytes.
        headerLength = rowLength + 4;
        flags = buffer[14];
        // Flag bit 4 takes precedence over bit 1; with neither set, pointers are 1 byte.
        if ((flags & 4) != 0) {
            pointerBytes = 4;
        } else if ((flags & 1) != 0) {
            pointerBytes = 2;
        } else {
            pointerBytes = 1;
        }
        if (freeOffset == 0) {
            freeOffset = NO_OFFSET;
        }
        recordFlags = buffer[15];
        dirty = new boolean[]{ false };
        sizes = new int[]{ rowLength };

        int i = 16;

        // The name runs until the first zero byte, or to byte 236 at most; the description is read
        // only when flag bit 8 is set.
        while (i < 236 && buffer[i] != 0) {
            i++;
        }

        if (i > 16) {
            headerName = com.dorlafen.global.StringCodec.decode(buffer, 16, i - 16, database);
        }

        if ((flags & 8) != 0) {
            int j = 236;

            while (j < 456 && buffer[j] != 0) {
                j++;
            }

            if (j > 236) {
                description = com.dorlafen.global.StringCodec.decode(buffer, 236, j - 236, database);
            }
        }

        slotSize = com.dorlafen.global.ByteCodec.readInt(buffer, 457, 2);
        // For example, slotSize 512 and rowLength 8 give entries of 12 bytes and (512-12)/12 = 41
        // slots.
        slotCount = (slotSize - 12) / headerLength;

        int size = (int) storage.fileLength();

        // A data offset of 0, or one more than a slot past the file end, falls back to the file
        // length.
        if (dataOffset == 0 || dataOffset > size + slotSize) {
            dataOffset = size;
        }

        readColumns(database);

        // The BTreeNode is built last, after the column definitions are read.
        pageReader = new BTreeNode(this);
    }
}
