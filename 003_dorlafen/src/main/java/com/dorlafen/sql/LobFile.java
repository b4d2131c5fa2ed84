/*
 * Stores large values in a block-structured file. A 512-byte header holds one free-list entry per
 * block size, each size a multiple of chunkSize, and each value is a chain of blocks linked by
 * 8-byte pointers. readHeader must run after the constructor and before any block read or write,
 * since it fills chunkSize, capacity and the per-size tables every block routine indexes. Writes
 * pass through writeCustom or writeColumns to storeBytes and writeChunk, whose writeBlockChain
 * takes a block from a free list or appends one at nextOffset. readChunks and fillLobData walk a
 * chain from its first block to the recorded last one, and flush writes changed free-list entries
 * back to the header.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.BaseNode;
import com.dorlafen.global.LobBits;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.BinaryLob;
import com.dorlafen.storage.CharacterLob;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.LobBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

public class LobFile implements ValueHandler {

    protected static final byte header[] = "Large Object File\r\nExampleCorp\r\n".getBytes();
    /**
     * Offset in the header block of the byte getType returns.
     */
    protected static final byte typeOffset = 30;
    protected static final int blockSize = 512;
    /**
     * Bytes read for a block header: the flag byte, the 8-byte next pointer, and the length and
     * tail fields that follow.
     */
    protected static final int headerLength = 24;
    /**
     * The largest chunkSize readHeader accepts.
     */
    protected static final int maxBlockLength = 256;
    /**
     * writeBlockChain tries compression only for inputs longer than this many bytes.
     */
    protected static final int compressThreshold = 64;
    /**
     * Holds the header block read by readHeader; getType reads from it.
     */
    protected byte buffer[] = new byte[blockSize];
    protected AbstractLobStream storage = null;
    protected FileNode context = null;
    /**
     * File offset where the next new block is placed. It starts at the file length, only grows,
     * and is changed only while holding the lock on this.
     */
    protected long nextOffset;
    /**
     * Pool of ByteArrayBuffers; each routine acquires its scratch buffers from it and releases
     * them when done.
     */
    protected BaseNode bufferPool = new BaseNode();
    /**
     * Scratch space for a block's 9-byte flag and next pointer. It is shared, so readNextPointer
     * locks it while in use.
     */
    private byte[] headerBuffer = new byte[9];

    /**
     * Moves the file's stream to the given access mode, as the table's data file does when a
     * table opened for reading is first written (DbfTable.upgradeAccessMode).
     */
    protected synchronized void upgrade(int mode) throws SQLException {
        if (storage != null) {
            storage.upgrade(mode);
        }
    }

    protected byte getType() {
        return buffer[typeOffset];
    }

    public FileNode getContext() {
        return context;
    }

    protected int flushAll() throws SQLException {
        // flush drops the stream, so after this call only the file node itself is synced.
        flush();
        context.sync();
        return 1;
    }

    protected int setName(String name) throws SQLException {
        // The header entries are written back before the rename. The new name is a sibling of the
        // file with the same extension.
        flush();
        context.renameTo(context.sibling(name, context.getExtension()));
        return 1;
    }

    /**
     * Size unit of every block; each block length is a multiple of it.
     */
    protected int chunkSize;
    /**
     * Length of the largest block, chunkSize times chunkCount; no block is reserved beyond it.
     */
    protected int capacity;
    /**
     * Number of block sizes; entry i covers blocks of (i + 1) * chunkSize bytes.
     */
    protected int chunkCount;
    /**
     * Per block size, the two flag bytes of its header entry. They differ once the free list has
     * changed and not yet been flushed.
     */
    protected byte chunkFlags[][];
    /**
     * Per block size, the first and last block of its free list; 0 means the list is empty.
     */
    protected long chunkPointers[][];
    /**
     * Per block size, how many bytes encode a block's length; writeBlockChain also uses entry 1 as
     * the width of the tail field.
     */
    protected int chunkSizes[];
    protected static final int modeRead = 0;
    protected static final int modeWrite = 1;
    private static final int caseFlag = 0;
    protected static final int flagWrite = 1;
    /**
     * Handler for values that are not one of the four lob types. It is used by writeCustom,
     * readCustom and the serializer in writeColumns.
     */
    protected ValueHandler fallback;

    public LobFile(FileNode context, int mode, int version)
            throws SQLException {
        this.context = context;
        // Only the stream is opened here; the chunk tables stay unset until readHeader runs.
        this.storage = FileOpener.open(context, mode, version, context.getOptions());
    }

    protected void readHeader() throws SQLException {
        storage.readBytesAt(0, buffer);
        // Offsets 31 and 33 each hold a 2-byte value, and byte 90 holds the size count.
        int totalLength = ByteCodec.readInt(buffer, 31, 2);
        chunkSize = ByteCodec.readInt(buffer, 33, 2);
        chunkCount = buffer[90];
        capacity = chunkSize * chunkCount;
        // The header must report a length of 512, a chunkSize from 24 to 256, and at least 2 sizes
        // whose 18-byte entries from offset 91 fit in the block. 23 sizes end at 91 + 414 = 505
        // and pass, while 24 would end at 523 and fail. A negative count byte also fails.
        if (buffer[typeOffset] != getType() || totalLength != blockSize || chunkSize < headerLength || chunkSize > maxBlockLength
                || chunkCount < 2 || 91 + (chunkCount * 18) > totalLength)
            throw SQLState.SQLException("Doesn't know that kind large object file.", 786689);
        // New blocks are appended after the current end of the file.
        nextOffset = context.length();
        chunkFlags = new byte[chunkCount][2];
        chunkPointers = new long[chunkCount][2];
        chunkSizes = new int[chunkCount];
        int pos = 91;
        for (int i = 0; i < chunkCount; i++) {
            chunkFlags[i][0] = buffer[pos++];
            chunkFlags[i][1] = buffer[pos++];
            // An entry whose two flag bytes differ was changed and not flushed. Its pointers are
            // skipped and stay 0, so that free list starts empty.
            if (chunkFlags[i][0] == chunkFlags[i][1]) {
                chunkPointers[i][0] = ByteCodec.readLong(buffer, pos, 8);
                pos += 8;
                chunkPointers[i][1] = ByteCodec.readLong(buffer, pos, 8);
                pos += 8;
            } else {
                pos += 16;
            }
            chunkSizes[i] = LobBits.chunkSizeFor((i + 1) * chunkSize);
        }
    }

    protected void finalize() throws SQLException {
        flush();
    }

    public synchronized void flush() throws SQLException {
        // Only entries marked changed are rewritten, with both flag bytes made equal again so
        // readHeader will load their pointers next time.
        if (storage != null) {
            int pos = 91;
            for (int i = 0; i < chunkCount; i++) {
                if (chunkFlags[i][0] != chunkFlags[i][1]) {
                    storage.writeByteAt(pos++, chunkFlags[i][1]);
                    storage.writeByteAt(pos++, chunkFlags[i][1]);
                    storage.writeLongAt(pos, chunkPointers[i][0]);
                    pos += 8;
                    storage.writeLongAt(pos, chunkPointers[i][1]);
                    pos += 8;
                } else {
                    pos += 18;
                }
            }
            storage.flush();
            // The stream is dropped after writing, so a later flush or upgrade does nothing.
            storage = null;
        }
    }

    /**
     * When appending, the result holds 0 and then the new last block of the chain that starts from
     * startPos. Otherwise it holds the first and last blocks of a new chain.
     */
    public long[] storeBytes(long startPos, byte[] data, int offset, int len, boolean append, boolean force, boolean lzo, int mode)
            throws SQLException {
        if (append) {
            long[] pos = new long[2];
            pos[1] = writeChunk(startPos, force, data, offset, len, lzo, mode);
            return pos;
        } else {
            return writeBytes(data, offset, len, lzo, mode);
        }
    }

    /**
     * Appends to the chain whose last block is at startPos and returns the chain's new last block.
     * The local buffer here hides the buffer field.
     */
    private long writeChunk(long startPos, boolean force, byte[] data, int offset, int len, boolean lzo, int mode) throws SQLException {
        ByteArrayBuffer buffer = bufferPool.acquire();
        storage.readToBuffer(startPos, buffer, 0, headerLength);
        byte[] head = buffer.toBytes();
        // With force set and an uncompressed tail block, bytes first go into the unused space at
        // the end of that block.
        if (force && !LobBits.isDirty(head[0])) {
            int index = 0;
            byte headcode = head[index++];
            int bytelen = LobBits.lengthBytes(headcode) + 1;
            int preLen = LobBits.prefixLength(headcode);
            index += 8;
            int blockLength = ByteCodec.readInt(head, index, bytelen);
            int position = index + bytelen;
            // This is the data currently held in the block: its length minus the flag, the
            // pointer, the length field and, below, the tail field and the unused tail.
            int blockBytes = blockLength - 9 - bytelen;
            if (preLen > 0) {
                int jump = ByteCodec.readInt(head, position, preLen);
                blockBytes -= (preLen + jump);
                if (jump > 0) {
                    // fill the free space left at the end of the last block first
                    int pad = jump > len ? len : jump;
                    storage.writeIntNAt(startPos + position, jump - pad, preLen);
                    storage.writeAt(startPos + (position + preLen + blockBytes),
                            data, offset, pad);
                    offset += pad;
                    len -= pad;
                }
            }
        }
        // Any remaining bytes go to a new chain. The old tail block gets its continuation flag and
        // a pointer to that chain's first block, rewriting only its first 9 bytes.
        if (len > 0) {
            long[] pos = new long[2];
            writeBlocks(pos, data, offset, len, lzo, mode);
            head[0] = LobBits.setFlag(head[0], 0);
            ByteCodec.writeLong(pos[0], head, 1, 8);
            storage.writeAt(startPos, head, 0, 9);
            startPos = pos[1];
        }
        bufferPool.release(buffer);
        // If everything fitted into the old tail block, startPos is returned unchanged as the
        // chain's last block.
        return startPos;
    }

    private void writeBlocks(long[] pos, byte[] data, int offset, int len, boolean lzo, int mode) throws SQLException {
        writeBlockChain(pos, data, offset, len, lzo, mode, 0);
    }

    /**
     * Writes one block and recurses for the rest, leaving the chain's first block in pos[0] and
     * its last block in pos[1].
     */
    private void writeBlockChain(long[] pos, byte[] data, int offset, int len, boolean lzo, int mode, int depth) throws SQLException {
        boolean compressed = false;
        // The compressed form is kept only if it is under five sixths of the input. For 600 bytes
        // that means under 500; otherwise the raw bytes are stored.
        if (lzo && len > compressThreshold) {
            ByteArrayBuffer outBuffer = bufferPool.acquire();
            ByteArrayBuffer midBuffer = bufferPool.acquire();
            ByteCodec.compressInto(data, offset, len, midBuffer, outBuffer);
            if (outBuffer.length() < len * 5 / 6) {
                compressed = true;
                data = outBuffer.toArray();
                offset = 0;
                len = data.length;
            }
            bufferPool.release(outBuffer);
            bufferPool.release(midBuffer);
        }

        // Header overhead plus data is rounded up to a multiple of chunkSize and capped at
        // capacity. If chunkSize is 64 and the two width entries add up to 3, len 100 gives (9 + 3
        // + 100 + 63) / 64 * 64 = 128, which is index 1.
        int reserveLength = (9 + chunkSizes[chunkSizes.length - 1] + chunkSizes[1] + len + chunkSize - 1) / chunkSize * chunkSize;
        if (reserveLength > capacity)
            reserveLength = capacity;
        // Index of the free list for this block size.
        int reserveIndex = reserveLength / chunkSize - 1;
        long position = 0;

        long[] slot = chunkPointers[reserveIndex];

        // The free list for one size is locked on its own pointer pair, so writers of different
        // sizes do not block each other.
        synchronized (slot) {
            position = slot[0];
            if (position > 0) {
                // The first change since the last flush bumps the second flag byte on disk, so
                // readHeader will ignore this entry's pointers if the file is not flushed again.
                if (chunkFlags[reserveIndex][0] == chunkFlags[reserveIndex][1]) {
                    chunkFlags[reserveIndex][1]++;
                    storage.writeByteAt(91 + 18 * reserveIndex + 1,
                            chunkFlags[reserveIndex][1]);
                }
                // If head and last are the same block, taking it empties the list; otherwise the
                // head moves to the next pointer stored in the taken block.
                if (slot[0] == slot[1]) {
                    slot[1] = slot[0] = 0;
                } else {
                    slot[0] = readNextPointer(position);
                }
            }
        }

        // With no free block, space is taken at the end of the file. Writing its last byte extends
        // the file to cover the whole block at once.
        if (position <= 0) {
            synchronized (this) {
                position = nextOffset;
                nextOffset += reserveLength;
                storage.writeByteAt(nextOffset - 1, (byte) 0);
            }
        }

        // Space left after the flag, the pointer and the length field.
        int free = reserveLength - 9 - chunkSizes[reserveIndex];
        int extra = 0;
        byte flag = caseFlag;
        int write, extraSize;
        // Data that fills the block leaves no tail field (-1). Data that fits records the unused
        // tail: free 100, len 30 and a 1-byte tail field give 69.
        if (len >= free) {
            write = free;
            extraSize = -1;
        } else {
            write = len;
            extraSize = free - (write + chunkSizes[1]);
        }
        ByteArrayBuffer extraBuffer = bufferPool.acquire();
        byte[] extraChunk = extraBuffer.reserve(headerLength);
        // The flag carries the length-field width, the continuation bit when data remains, and the
        // tail-field width when that field is present. These are the fields readChunks and
        // fillLobData decode.
        flag |= (byte) ((chunkSizes[reserveIndex] - 1) << 1);
        if (len > write)
            flag = LobBits.setFlag(flag, 0);
        else if (extraSize >= 0) {
            flag |= chunkSizes[1] << 4;
        }
        // Only the first block of a chain is marked as the start of a value, and only there is the
        // compression mark set.
        if (depth == 0) {
            flag = LobBits.setFlag(flag, 6);
            if (compressed)
                flag = LobBits.setFlag(flag, 7);
        }
        extraChunk[extra++] = flag;
        extra += 8;
        ByteCodec.writeInt(reserveLength, extraChunk, extra, chunkSizes[reserveIndex]);
        extra += chunkSizes[reserveIndex];
        if (extraSize >= 0) {
            ByteCodec.writeInt(extraSize, extraChunk, extra, chunkSizes[1]);
            extra += chunkSizes[1];
        }
        // Data goes after the header fields; the header itself is written last, once the next
        // pointer is known.
        storage.writeAt(position + extra, data, offset, write);
        if (len > write) {
            // The continuation is written first, with compression off, so that its first block is
            // in pos[0] before this header records it as next.
            writeBlockChain(pos, data, offset + write, len - write, false, mode, depth + 1);
            ByteCodec.writeLong(pos[0], extraChunk, 1, 8);
        } else {
            pos[1] = position;
            ByteCodec.writeLong(0, extraChunk, 1, 8);
        }
        storage.writeAt(position, extraChunk, 0, extra);
        // pos[0] ends as this block; across the recursion it unwinds to the chain's first block.
        pos[0] = position;
        bufferPool.release(extraBuffer);
    }

    /**
     * Returns the pointer in the block's header when its continuation flag is set, otherwise 0,
     * which leaves an empty list.
     */
    private long readNextPointer(long position) throws SQLException {
        long rtn = -1l;
        synchronized (headerBuffer) {
            storage.readAt(position, headerBuffer, 0, 9);
            if (LobBits.hasNext(headerBuffer[0]))
                rtn = ByteCodec.readLong(headerBuffer, 1, 8);
            else
                rtn = 0;
        }
        return rtn;
    }

    /**
     * Starts a new chain; the returned pair is its first and last block.
     */
    private long[] writeBytes(byte[] data, int offset, int len, boolean lzo, int mode) throws SQLException {
        long[] pos = new long[2];
        writeBlocks(pos, data, offset, len, lzo, 0);
        return pos;
    }

    /**
     * Serialises, in column order, the row count and value of each lob column into one byte string
     * and appends it to the chain at startPos. The result is the new last block.
     */
    public long writeColumns(long startPos, boolean force, Column[] columns, Object[] data, boolean lzo, int mode)
            throws SQLException {
        ByteArrayBuffer buffer = bufferPool.acquire();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isLob()) {
                buffer.writeCount(((RowCounter) columns[i]).getRowCount());
                ValueSerializer.writeValue(buffer, data[i], fallback);
            }
        }
        byte[] line = buffer.toBytes();
        long rtn = writeChunk(startPos, force, line, 0, buffer.length(), lzo, 0);
        bufferPool.release(buffer);
        return rtn;
    }

    /**
     * Appends the data of the chain from startPos to buffer. mode[0] is where the current
     * compressed segment starts, or -1, and mode[1] counts segments.
     */
    protected int readChunks(long startPos, long orgPos, ByteArrayBuffer buffer, int mode[])
            throws SQLException {
        ByteArrayBuffer head = bufferPool.acquire();
        storage.readToBuffer(startPos, head, 0, headerLength);
        byte[] bytes = head.toBytes();
        int index = 0;
        byte code = bytes[index++];
        // Reading stops at the block equal to orgPos, the chain's recorded last block, even if its
        // continuation flag is set.
        boolean more = startPos != orgPos && LobBits.hasNext(code);
        int bytelen = LobBits.lengthBytes(code) + 1;
        int preLen = LobBits.prefixLength(code);
        boolean seperate = LobBits.isSplit(code);
        boolean compress = LobBits.isDirty(code);
        // A block starting a new segment first inflates the segment before it; mode[0] then marks
        // this segment's start if it is compressed.
        if (seperate) {
            truncateBuffer(buffer, mode[0]);
            mode[0] = compress ? buffer.length() : -1;
            mode[1]++;
        }
        long pos = more ? ByteCodec.readLong(bytes, index, 8) : 0;
        index += 8;
        int blockLength = ByteCodec.readInt(bytes, index, bytelen);
        int position = index + bytelen;
        // Data length is the block length less the header fields and, when present, the tail field
        // and unused tail, as in writeChunk.
        int blockBytes = blockLength - 9 - bytelen;
        if (preLen > 0) {
            int jump = ByteCodec.readInt(bytes, position, preLen);
            blockBytes -= (preLen + jump);
            position += preLen;
        }
        int start = buffer.length();
        int all = storage.readToBuffer(startPos + position, buffer, start, blockBytes);
        // the read already sized the buffer to start + blockBytes: it keeps only what was read
        buffer.setLength(start + (all > 0 ? all : 0));
        bufferPool.release(head);
        if (more) {
            mode[0] = readChunks(pos, orgPos, buffer, mode);
        }
        // The final segment is not inflated here. The returned mode[0] is its compressed start or
        // -1, the form truncateBuffer takes.
        return mode[0];
    }

    /**
     * Does nothing when start is negative or not below the current length. Otherwise the bytes
     * from start on (a segment writeBlockChain compressed) are replaced by their inflated form.
     */
    protected void truncateBuffer(ByteArrayBuffer mc, int start)
            throws SQLException {
        if (start >= 0 && mc.length() > start) {
            ByteArrayBuffer inflated = bufferPool.acquire();
            ByteCodec.inflateInto(mc.toBytes(), start, mc.length() - start, inflated);
            mc.setLength(start);
            mc.write(inflated.getBuffer(), 0, inflated.length());
            bufferPool.release(inflated);
        }
    }

    public void setFallback(ValueHandler handler) {
        this.fallback = handler;
    }

    /**
     * Type code for a lob source: 63 InputStream, 64 Reader, 61 Blob, 62 Clob, and 0 when none
     * applies. InputStream is tested first.
     */
    public static byte getLobType(Object detail) {
        if (detail instanceof InputStream)
            return 63;
        else if (detail instanceof Reader)
            return 64;
        else if (detail instanceof Blob)
            return 61;
        else if (detail instanceof Clob)
            return 62;
        return (byte) 0;
    }

    /**
     * A Number in flag[0] selects the type; otherwise the detail's class does. Lob data is written
     * as chains and flag[0] receives their first and last block; other values go to the fallback.
     */
    public boolean writeCustom(ByteArrayBuffer buffer, Object[] flag, Object detail)
            throws SQLException {
        byte lid;
        if (flag[0] instanceof Number) {
            lid = ((Number) flag[0]).byteValue();
        } else
            lid = getLobType(detail);
        if (lid > 0) {
            // Blob and Clob are read in pieces of the largest multiple of chunkSize not over 1024,
            // capped at capacity. For chunkSize 100 that is 1000.
            int size = 1024 / chunkSize * chunkSize;
            if (size > capacity)
                size = capacity;
            long[] opos = new long[2];
            switch (lid) {
                case 63:
                    InputStream is = (InputStream) detail;
                    boolean another = false;
                    byte[] byteChunk = bufferPool.acquire().reserve(1024);
                    try {
                        // Each non-empty read is stored. The first piece starts a chain, and later
                        // pieces append to it, moving only the recorded last block.
                        for (int count = 0; (count = is.read(byteChunk, 0, 1024)) >= 0; ) {
                            if (count > 0) {
                                long[] npos = storeBytes(opos[1], byteChunk, 0, count, another, false, false, context.getOptions().flags);
                                if (another)
                                    opos[1] = npos[1];
                                else {
                                    opos = npos;
                                    another = true;
                                }
                            }
                        }
                    } catch (IOException e) {
                        throw SQLState.SQLException("Failed to read lob value " + e.getMessage(),
                                139264);
                    }
                    break;
                case 64:
                    Reader reader = (Reader) detail;
                    flag[0] = null;
                    another = false;
                    int charCount;
                    char chunk[] = new char[1024];
                    try {
                        for (charCount = 0; (charCount = reader.read(chunk)) >= 0; ) {
                            if (charCount > 0) {
                                // Characters are stored as UTF-8 bytes, so a chunk of 1024
                                // characters can take more than 1024 bytes.
                                byte[] value = StringUtils.toBytes(new String(chunk, 0, charCount), "UTF-8");
                                long[] npos = storeBytes(opos[1], value, 0, value.length, another, false, false, context.getOptions().flags);
                                if (another)
                                    opos[1] = npos[1];
                                else {
                                    opos = npos;
                                    another = true;
                                }
                            }
                        }
                    } catch (IOException e) {
                        throw SQLState.SQLException("Failed to read reader value " + e.getMessage(), 139264);
                    }
                    break;
                case 61:
                    Blob blob = (Blob) detail;
                    another = false;
                    long index = 1l;
                    while (index <= blob.length()) {
                        byte[] value = blob.getBytes(index, size);
                        long[] npos = storeBytes(opos[1], value, 0, value.length, another, false, false, context.getOptions().flags);
                        if (another)
                            opos[1] = npos[1];
                        else {
                            opos = npos;
                            another = true;
                        }
                        index += value.length;
                    }
                    break;
                case 62:
                    Clob clob = (Clob) detail;
                    flag[0] = null;
                    another = false;
                    String value;
                    index = 1l;
                    while (index <= clob.length()) {
                        value = clob.getSubString(index, size);
                        byte[] encoded = StringUtils.toBytes(value, "UTF-8");
                        long[] npos = storeBytes(opos[1], encoded, 0, encoded.length, another, false, false, context.getOptions().flags);
                        if (another)
                            opos[1] = npos[1];
                        else {
                            opos = npos;
                            another = true;
                        }
                        // The Clob position advances by characters, matching getSubString's
                        // character positions, not by the number of encoded bytes.
                        index += value.length();
                    }
                    break;
                default:
                    break;
            }
            // Nothing written, such as an empty stream or an unhandled code, leaves a 0 first
            // block, and flag[0] becomes null.
            flag[0] = (opos[0] == 0) ? null : opos;
            return true;
        } else if (fallback != null) {
            return fallback.writeCustom(buffer, null, detail);
        }
        return false;
    }

    public Object readCustom(byte[] bytes, ByteCursor cursor) throws SQLException {
        // The type byte is peeked at the cursor; lob types leave it for ValueSerializer.readValue
        // to read the block pair.
        byte type = bytes[cursor.getPosition()];
        switch (type) {
            case 61:
            case 62:
            case 63:
            case 64:
                long[] opos = (long[]) ValueSerializer.readValue(bytes, cursor);
                if (opos == null)
                    return null;
                return createLobObject(type, opos);

            default:
                // Other types skip their type byte and are decoded by the fallback; with no
                // fallback the result is ByteArrayBuffer.EMPTY.
                cursor.advance();
                if (fallback != null)
                    return fallback.readCustom(bytes, cursor);
                return ByteArrayBuffer.EMPTY;
        }
    }

    protected Object createLobObject(byte type, long[] opos) throws SQLException {
        LobBuffer dataLocator = new LobBuffer();
        // The chain is mapped into the locator before the type is checked, so an unknown type
        // walks the chain before it throws.
        fillLobData(type, opos[0], opos[1], dataLocator);
        switch (type) {
            case 61:
                return new ReadOnlyBlob(storage, dataLocator);
            case 62:
                return new ReadOnlyClob2(storage, dataLocator, "UTF-8");
            case 63:
                return new BinaryLob(storage, dataLocator);
            case 64:
                return new CharacterLob(storage, dataLocator, "UTF-8");
            default:
                throw SQLState.SQLException("Dirty lob data type " + type, 139264);

        }
    }

    /**
     * Records each block's data offset and length in the locator without reading the data,
     * stopping at orgPos or at a block with no continuation.
     */
    private void fillLobData(byte type, long startPos, long orgPos, LobBuffer dataLocator) throws SQLException {
        boolean more = true;
        while (more) {
            ByteArrayBuffer head = bufferPool.acquire();
            storage.readToBuffer(startPos, head, 0, headerLength);
            byte[] bytes = head.toBytes();
            int index = 0;
            byte code = bytes[index++];
            more = startPos != orgPos && LobBits.hasNext(code);
            int bytelen = LobBits.lengthBytes(code) + 1;
            int preLen = LobBits.prefixLength(code);
            boolean seperate = LobBits.isSplit(code);
            // The locator points at raw bytes in the file, so a compressed chain is refused.
            if (LobBits.isDirty(code)) {
                throw SQLState.SQLException("Dirty lob data", 139264);
            }
            long pos = more ? ByteCodec.readLong(bytes, index, 8) : 0;
            index += 8;
            int blockLength = ByteCodec.readInt(bytes, index, bytelen);
            int position = index + bytelen;
            int blockBytes = blockLength - 9 - bytelen;
            if (preLen > 0) {
                int jump = ByteCodec.readInt(bytes, position, preLen);
                blockBytes -= (preLen + jump);
                position += preLen;
            }
            // The flag tells the locator whether this block starts a new value.
            dataLocator.init(type, startPos + position, blockBytes, seperate);
            bufferPool.release(head);
            if (more) {
                startPos = pos;
            }
        }
    }
}
