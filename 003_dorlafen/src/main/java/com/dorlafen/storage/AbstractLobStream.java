/*
 * Provides a positioned random-access byte store built from a few abstract primitives: seek,
 * readBytes/writeBytes at the current position, lockRange/unlockRange around a region, and
 * end-of-stream management. Nearly every positioned helper follows the same order: lock the range,
 * seek, transfer, then unlock in a finally block so that a failed transfer still releases the
 * lock. Fixed-width integers are staged in the scratch array and encoded or decoded by ByteCodec,
 * in either its default or its big-endian form. Many public methods are extra names that forward
 * to one implementation, so a change in behaviour belongs in the target method rather than in the
 * alias.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public abstract class AbstractLobStream implements OutputContext, CommentBase {

    /**
     * Eight bytes hold the widest value, a long. Every integer and single-byte helper reuses this
     * array, so its contents are valid only until the next such call on the same instance.
     */
    protected byte[] scratch = new byte[8];


    /**
     * Nothing is written when the buffer is empty. Otherwise its contents are converted by
     * str.toBytes(val), written at the current position, and the buffer is cleared so the next
     * call starts empty.
     */
    public void writeString(CharArrayBuffer str, String val) throws SQLException {
        int strLen = str.length();
        if (strLen > 0) {
            byte[] data = str.toBytes(val);
            writeBytes(data, 0, data.length);
            str.clear();
        }
    }

    /**
     * Returns null here, so callers must cope with a stream that has no File behind it.
     */
    public File getFile() {
        return null;
    }

    /**
     * Calling reserve(pos + count) makes sure the buffer's array can take count bytes starting at
     * pos. The read then happens at the stream's current position, and the count reported by
     * readBytes is returned.
     */
    public int readFromBuffer(ByteArrayBuffer sb, int pos, int count) throws SQLException {
        byte[] b = sb.reserve(pos + count);
        return readBytes(b, pos, count);
    }

    public abstract void seek(long pos) throws SQLException;

    public abstract int readBytes(byte[] b, int off, int len) throws SQLException;

    public abstract void writeBytes(byte[] data, int off, int len) throws SQLException;

    /**
     * The positioned helpers in this class pass the top of the region to lock: pos + length for
     * reads, but only pos for most writes.
     */
    protected abstract void lockRange(long topPosition) throws SQLException;

    protected abstract void unlockRange();

    public abstract int getCapacity();

    public abstract void setCapacity(int allocationChunk);

    public abstract void truncateTo(int newLen) throws SQLException;

    protected abstract void syncAll() throws SQLException;

    protected abstract void setEnd(long len) throws SQLException;

    protected abstract long getEndPosition() throws SQLException;

    /**
     * Masking gives a value from 0 to 255, so a stored 0xFF comes back as 255 and -1 is left free
     * to mean that nothing could be read, as with InputStream.read.
     */
    private final int readByte() throws SQLException {
        int bytesRead = readBytes(scratch, 0, 1);
        if (bytesRead > 0)
            return scratch[0] & 255;
        return -1;
    }

    private final void writeByte(int b) throws SQLException {
        scratch[0] = (byte) b;
        writeBytes(scratch, 0, 1);
    }

    /**
     * Encodes with ByteCodec.writeInt, the non-BE form, and writes at the current position without
     * locking. Callers must seek first, which the *At methods do.
     */
    protected final void writeInt(int val) throws SQLException {
        ByteCodec.writeInt(val, scratch, 0, 4);
        writeBytes(scratch, 0, 4);
    }

    /**
     * The size argument is the number of bytes encoded and written. It must not exceed the 8 bytes
     * of scratch.
     */
    protected final void writeIntN(int val, int size) throws SQLException {
        ByteCodec.writeInt(val, scratch, 0, size);
        writeBytes(scratch, 0, size);
    }

    protected final void writeLong(long val) throws SQLException {
        ByteCodec.writeLong(val, scratch, 0, 8);
        writeBytes(scratch, 0, 8);
    }

    protected final void writeIntBE(int val) throws SQLException {
        ByteCodec.writeIntBE(val, scratch, 0, 4);
        writeBytes(scratch, 0, 4);
    }

    protected final void writeIntNBE(int val, int size) throws SQLException {
        ByteCodec.writeIntBE(val, scratch, 0, size);
        writeBytes(scratch, 0, size);
    }

    protected final void writeLongBE(long val) throws SQLException {
        ByteCodec.writeLongBE(val, scratch, 0, 8);
        writeBytes(scratch, 0, 8);
    }

    public final int readBytesAt(long pos, byte[] buf) throws SQLException {
        return readAt(pos, buf, 0, buf.length);
    }

    public final void writeBytesAt(long pos, byte[] buf) throws SQLException {
        writeAt(pos, buf, 0, buf.length);
    }

    /**
     * Returns the position just past the written bytes so that calls can be chained; for example,
     * writing 10 bytes at 100 returns 110.
     */
    public final long appendBytes(long pos, byte[] buf) throws SQLException {
        writeAt(pos, buf, 0, buf.length);
        return pos + buf.length;
    }

    /**
     * Locks through pos+4, reads 4 bytes and decodes them with ByteCodec.readInt. A short read
     * returns -1, which looks the same as a stored value of -1.
     */
    public int readInt(long pos) throws SQLException {
        lockRange(pos + 4L);
        try {
            seek(pos);
            if (readBytes(scratch, 0, 4) != 4)
                return -1;
            return ByteCodec.readInt(scratch, 0, 4);
        } finally {
            unlockRange();
        }
    }

    /** readInt under the DBF table's name. */
    public int readIntAt(long pos) throws SQLException {
        return readInt(pos);
    }

    /** The 4 bytes at pos as an unsigned number (the DBF table's autoincrement counter). */
    public long readUInt32At(long pos) throws SQLException {
        // The mask widens the signed int to the range 0..4294967295; for example, stored bytes
        // that decode to -1 give 4294967295.
        return readInt(pos) & 0xFFFFFFFFL;
    }

    /**
     * The access mode the stream is open in (getCapacity): the DBF table takes no region locks
     * in modes 0, 1 and 4.
     */
    public int getLockMode() {
        return getCapacity();
    }

    /**
     * Only pos is passed to lockRange, not pos+4; the integer is written after seeking.
     */
    public void writeIntAt(long pos, int val) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeInt(val);
        } finally {
            unlockRange();
        }
    }

    public void writeIntNAt(long pos, int val, int size) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeIntN(val, size);
        } finally {
            unlockRange();
        }
    }

    public void writeLongAt(long pos, long val) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeLong(val);
        } finally {
            unlockRange();
        }
    }

    /**
     * This is the big-endian counterpart of readInt, with the same -1 result on a short read.
     */
    public int readIntBE(long pos) throws SQLException {
        lockRange(pos + 4L);
        try {
            seek(pos);
            if (readBytes(scratch, 0, 4) != 4)
                return -1;
            return ByteCodec.readIntBE(scratch, 0, 4);
        } finally {
            unlockRange();
        }
    }

    /**
     * The cast keeps only the low 32 bits, so 0x100000005L is stored as 5.
     */
    public void writeLongAsIntAt(long pos, long val) throws SQLException {
        writeIntAt(pos, (int) val);
    }

    public void writeIntBEAt(long pos, int val) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeIntBE(val);
        } finally {
            unlockRange();
        }
    }

    public void writeIntNBEAt(long pos, int val, int size) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeIntNBE(val, size);
        } finally {
            unlockRange();
        }
    }

    /**
     * Decodes with readLongBE, so it pairs with writeLongBEAt. A short read returns -1L.
     */
    public long readLong(long pos) throws SQLException {
        lockRange(pos + 8L);
        try {
            seek(pos);
            if (readBytes(scratch, 0, 8) != 8)
                return -1L;
            return ByteCodec.readLongBE(scratch, 0, 8);
        } finally {
            unlockRange();
        }
    }

    public void writeLongBEAt(long pos, long val) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeLongBE(val);
        } finally {
            unlockRange();
        }
    }

    /**
     * Copies from the current position in 4096-byte chunks until in.read returns -1. An
     * IOException is wrapped in a SQLException, and in is left open.
     */
    public void writeStream(long pos, InputStream in) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf, 0, 4096)) != -1)
                writeBytes(buf, 0, len);
        } catch (IOException e) {
            throw SQLState.SQLException(e, 393216);
        } finally {
            unlockRange();
        }
    }

    /**
     * Both streams are positioned before the loop. Chunks of 4096 bytes are copied until the other
     * stream's readBytes returns -1, and only this stream's range is locked.
     */
    public void copyFromLob(long pos, AbstractLobStream otherLob, long otherLobPos) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            byte[] buf = new byte[4096];
            otherLob.seek(otherLobPos);
            int len;
            while ((len = otherLob.readBytes(buf, 0, 4096)) != -1)
                writeBytes(buf, 0, len);
        } finally {
            unlockRange();
        }
    }

    /**
     * The buffer is grown to off + length before the array-based readAt fills it.
     */
    public final int readAt(long pos, ByteArrayBuffer sb, int off, int length) throws SQLException {
        byte[] p = sb.reserve(off + length);
        return readAt(pos, p, off, length);
    }

    /**
     * Locks through pos+length and returns whatever readBytes reports, which may be fewer than
     * length bytes. readFully loops on this method to get the full amount.
     */
    public final int readAt(long pos, byte[] p, int off, int length) throws SQLException {
        lockRange(pos + length);
        try {
            seek(pos);
            return readBytes(p, off, length);
        } finally {
            unlockRange();
        }
    }

    public void writeAt(long pos, byte[] b, int off, int len) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeBytes(b, off, len);
        } finally {
            unlockRange();
        }
    }

    /** readUnsignedByte under ReadOnlyBlob's name. */
    public int readByte(long pos) throws SQLException {
        return readUnsignedByte(pos);
    }

    /**
     * Locks through pos+1 and returns 0..255, or -1 when no byte is available.
     */
    public final int readUnsignedByte(long pos) throws SQLException {
        lockRange(pos + 1L);
        try {
            seek(pos);
            return readByte();
        } finally {
            unlockRange();
        }
    }

    public final void writeByteAt(long pos, int val) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeByte(val);
        } finally {
            unlockRange();
        }
    }

    /**
     * Reads key.length bytes into key, then data.length bytes into data, from consecutive
     * positions starting at pos, all under one lock reaching pos+key.length+data.length. readNode,
     * readBlock and readPage forward here.
     */
    public void writeIndexedBytes(long pos, byte[] key, byte[] data) throws SQLException {
        lockRange(pos + key.length + data.length);
        try {
            seek(pos);
            readBytes(key, 0, key.length);
            readBytes(data, 0, data.length);
        } finally {
            unlockRange();
        }
    }

    /**
     * Writes data1 and then data2 back to back from pos, under a single lock and a single seek.
     */
    public void writeBuffers(long pos, byte[] data1, byte[] data2) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeBytes(data1, 0, data1.length);
            writeBytes(data2, 0, data2.length);
        } finally {
            unlockRange();
        }
    }

    /**
     * Index pages: a node is read and written as its header followed by its data (the index node
     * classes call these readNode/readBlock, writeNode/writeBlock and writePage).
     */
    public void readNode(long pos, byte[] header, byte[] data) throws SQLException {
        writeIndexedBytes(pos, header, data);
    }

    public void readBlock(long pos, byte[] header, byte[] data) throws SQLException {
        writeIndexedBytes(pos, header, data);
    }

    public void writeNode(long pos, byte[] header, byte[] data) throws SQLException {
        writeBuffers(pos, header, data);
    }

    public void writeBlock(long pos, byte[] header, byte[] data) throws SQLException {
        writeBuffers(pos, header, data);
    }

    public void writePage(long pos, byte[] page) throws SQLException {
        writeBytesAt(pos, page);
    }

    /**
     * size, length and fileLength all report getLength.
     */
    public long size() throws SQLException {
        return getLength();
    }

    /**
     * The same operations under the names the older index files use.
     */
    public int readAt(long pos, byte[] buf) throws SQLException {
        return readBytesAt(pos, buf);
    }

    public void writeBytes(long pos, byte[] buf) throws SQLException {
        writeBytesAt(pos, buf);
    }

    public void writeRange(long pos, byte[] buf, int off, int len) throws SQLException {
        writeAt(pos, buf, off, len);
    }

    /**
     * The positioned and sequential transfers under the names the text tables use: read/write at
     * a position (readAt/writeAt), at the current position (readBytes/writeBytes), length().
     */
    public int read(long pos, byte[] buf) throws SQLException {
        return readAt(pos, buf, 0, buf.length);
    }

    public int read(long pos, byte[] buf, int off, int len) throws SQLException {
        return readAt(pos, buf, off, len);
    }

    public int read(byte[] buf, int off, int len) throws SQLException {
        return readBytes(buf, off, len);
    }

    public void write(long pos, byte[] buf, int off, int len) throws SQLException {
        writeAt(pos, buf, off, len);
    }

    public void write(byte[] buf, int off, int len) throws SQLException {
        writeBytes(buf, off, len);
    }

    public long length() throws SQLException {
        return getLength();
    }

    public long fileLength() throws SQLException {
        return getLength();
    }

    public void readPage(long pos, byte[] header, byte[] data) throws SQLException {
        writeIndexedBytes(pos, header, data);
    }

    public void writePage(long pos, byte[] header, byte[] data) throws SQLException {
        writeBuffers(pos, header, data);
    }

    public void writeRaw(long pos, byte[] buf) throws SQLException {
        writeBytesAt(pos, buf);
    }

    public void writeInt(long pos, int val) throws SQLException {
        writeIntAt(pos, val);
    }

    public void writeShort(long pos, int val, int size) throws SQLException {
        writeIntNAt(pos, val, size);
    }

    /**
     * Writes key and then the single byte s right after it, at pos + key.length.
     */
    public void writeArrayAndByte(long pos, byte[] key, byte s) throws SQLException {
        lockRange(pos);
        try {
            seek(pos);
            writeBytes(key, 0, key.length);
            writeByte(s);
        } finally {
            unlockRange();
        }
    }

    /**
     * flush and close both call syncAll.
     */
    public void flush() throws SQLException {
        syncAll();
    }

    /**
     * Tries syncAll. If the sync also fails, the sync error becomes the returned head and e is
     * chained behind it with setNextException, so neither error is lost. Otherwise e is returned
     * unchanged.
     */
    protected SQLException chainFlushError(SQLException e) {
        try {
            syncAll();
        } catch (SQLException sqlException) {
            sqlException.setNextException(e);
            e = sqlException;
        }
        return e;
    }

    /**
     * Wraps the text of e in a new SQLException first and then syncs. A sync failure is chained
     * behind the wrapper, so the wrapper stays at the head, the reverse of the order in
     * chainFlushError.
     */
    protected SQLException flushAndWrap(Exception e) {
        SQLException ex = SQLState.SQLException(e.toString(), 393216);
        try {
            syncAll();
        } catch (SQLException e2) {
            ex.setNextException(e2);
        }
        return ex;
    }

    protected void finalize() throws SQLException {
        syncAll();
    }

    /**
     * Reads the end position, then locks up to it and releases the lock straight away. The value
     * returned is the one read before locking.
     */
    public long getLength() throws SQLException {
        long curLen = getEndPosition();
        lockRange(curLen);
        long l = curLen;
        unlockRange();
        return l;
    }

    /**
     * Uses the whole of buf as the read window.
     */
    public final int readLine(long pos, ByteArrayBuffer sb, byte[] buf) throws SQLException {
        return readLineBuffered(pos, sb, buf, buf.length);
    }

    // Copies bytes up to CR, LF or CRLF into sb; returns the bytes consumed including the line end.
    public final int readLineBuffered(long pos, ByteArrayBuffer sb, byte[] buf, int bufSize) throws SQLException {
        int totalReadBytes = 0;
        int lineReadBytes = -1;
        boolean endOfLine = false;
        int readBytes;
        // Each pass reads up to bufSize bytes at pos. The loop ends when readAt returns 0 or less,
        // or after a line end has been found.
        while ((readBytes = readAt(pos, buf, 0, bufSize)) > 0 && !endOfLine) {
            pos += readBytes;
            int i = 0;
            while (i < readBytes) {
                totalReadBytes++;
                // Bytes other than CR (13) and LF (10) are copied one at a time into sb, and every
                // byte examined counts towards the result.
                if (buf[i] != 13 && buf[i] != 10) {
                    sb.write(buf, i, 1);
                    i++;
                    continue;
                }
                endOfLine = true;
                // After a CR, the next byte is examined; if the CR was the last byte in the
                // window, one more byte is read at pos into buf[0]. A following LF is counted too,
                // so CRLF consumes two bytes. For example, "ab\r\ncd" puts "ab" into sb and
                // returns 4.
                if (buf[i] == 13) {
                    if (++i == readBytes) {
                        i = 0;
                        readBytes = readAt(pos, buf, 0, 1);
                    }
                    if (readBytes > 0 && buf[i] == 10)
                        totalReadBytes++;
                }
                break;
            }
        }
        return totalReadBytes;
    }

    /**
     * Repeats readAt at the advancing position and offset until length bytes have arrived. It
     * throws only when readAt reports a negative count.
     */
    public final void readFully(long pos, byte[] p, int off, int length) throws SQLException {
        int totalReadBytes = 0;
        while (totalReadBytes < length) {
            int readBytes = readAt(pos + totalReadBytes, p, off + totalReadBytes, length - totalReadBytes);
            if (readBytes < 0)
                throw SQLState.SQLException("Failed to read enough data", 139264);
            totalReadBytes += readBytes;
        }
    }

    /** LobFile's name for readAt into a growable buffer: len bytes from pos at off. */
    public int readToBuffer(long pos, ByteArrayBuffer sb, int off, int len) throws SQLException {
        return readAt(pos, sb, off, len);
    }

    /** LobData's name for truncateAt: the stream ends at len (cut or extended). */
    public void setLength(long len) throws SQLException {
        truncateAt(len);
    }

    /** LobData's name for truncateAt. */
    public void truncate(long len) throws SQLException {
        truncateAt(len);
    }

    /**
     * The lock reaches pos-1, the last byte kept, and setEnd(pos) makes pos the new length.
     */
    public void truncateAt(long pos) throws SQLException {
        lockRange(pos - 1L);
        try {
            setEnd(pos);
        } finally {
            unlockRange();
        }
    }

    public abstract LobResource openSegment(Object key, long from, long to, boolean exclusive, int flags) throws SQLException;

    public abstract boolean tryLock(long from, long to, boolean exclusive) throws SQLException;

    protected abstract void setRegionLength(long from, long to) throws SQLException;

    /**
     * Switches the stream to another access mode (truncateTo; getCapacity gives the current one)
     * and tells whether it really changed. DelegatingLob passes it on to its delegate under this
     * name; the DBF table and memo file call it upgrade.
     */
    public boolean isLocked(int mode) throws SQLException {
        if (getCapacity() == mode)
            return false;
        truncateTo(mode);
        return true;
    }

    public final boolean upgrade(int mode) throws SQLException {
        return isLocked(mode);
    }

    /** The DBF table's and memo file's name for tryLock: true when another holds the region. */
    public final boolean isLocked(long from, long len, boolean exclusive) throws SQLException {
        return tryLock(from, len, exclusive);
    }

    /** The DBF table's name for openSegment: locks len bytes from from for owner. */
    public final LobResource lock(Object owner, long from, long len, boolean exclusive, int flags) throws SQLException {
        return openSegment(owner, from, len, exclusive, flags);
    }

    /** The DBF table's name for syncAll: writes out and closes the stream. */
    public void close() throws SQLException {
        syncAll();
    }

    // Searches backwards from the end of the range, one window of scratch.length bytes at a time.
    public long indexOfInRange(long rangeStart, long rangeEnd, byte[] b, byte[] scratch) throws SQLException {
        if (rangeStart < 0L)
            rangeStart = 0L;
        long endPos = rangeEnd - scratch.length;
        while (rangeStart <= endPos) {
            long startIndex = searchRange(endPos, rangeEnd, b, scratch);
            if (startIndex >= 0L)
                return startIndex;
            rangeEnd -= scratch.length - b.length + 1;
            endPos = rangeEnd - scratch.length;
        }
        return -1L;
    }

    /**
     * Searches forward from pos up to the current end position.
     */
    public long indexOf(long pos, byte[] b, byte[] scratch) throws SQLException {
        return searchRange(pos, getEndPosition(), b, scratch);
    }

    /**
     * Reads full windows forward from pos and stops at the first short read, so bytes in a final
     * partial window are never scanned. It advances by readBytes - b.length + 1 to keep the
     * overlap, and a hit is returned as an absolute stream position.
     */
    private long searchRange(long pos, long endPos, byte[] b, byte[] scratch) throws SQLException {
        while (pos < endPos) {
            int readBytes = readAt(pos, scratch, 0, scratch.length);
            if (readBytes < scratch.length)
                break;
            int idx = ArrayUtils.indexOf(scratch, 0, readBytes, b);
            if (idx >= 0)
                return pos + idx;
            pos += readBytes - b.length + 1;
        }
        return -1L;
    }
}
