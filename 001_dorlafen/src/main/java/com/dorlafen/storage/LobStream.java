/*
 * Reads and writes a paged store as a byte stream from a fixed base offset, so every position here
 * is relative to that base. Single-byte reads use a 1024-byte buffer whose window is bufferStart
 * plus bufferLength, with bufferPos as the cursor. Bulk reads drain that buffer, then read
 * straight into the caller's array. writeBytes drops the buffer before writing, while writeAt and
 * readAt touch the store without moving the stream position.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class LobStream extends BinaryStreamReader {
    private static final int BUFFER_SIZE = 1024;
    private PagedStorage proxy;
    private byte[] buffer2;
    private int bufferLength;
    private long offset;
    private transient long bufferStart;
    private transient int bufferPos;

    public LobStream(PagedStorage proxy) {
        this(proxy, 0L);
    }

    public LobStream(PagedStorage proxy, long offset) {
        this.proxy = proxy;
        this.offset = offset;
        this.buffer2 = new byte[1024];
    }

    @Override
    public long length() throws SQLException {
        return this.proxy.fileLength() - this.offset;
    }

    @Override
    public long position() throws SQLException {
        return this.bufferStart + (long)this.bufferPos;
    }

    /**
     * Inside the buffered window only the cursor moves. Otherwise the window is emptied and
     * restarted at pos, so the next read fetches from there.
     */
    public void seek(long pos) throws SQLException {
        if (this.bufferStart <= pos && pos < this.bufferStart + (long)this.bufferLength) {
            this.bufferPos = (int)(pos - this.bufferStart);
        } else {
            this.bufferStart = pos;
            this.bufferLength = this.bufferPos = 0;
        }
    }

    @Override
    public int readInto(byte[] bytes, int off, int len) throws SQLException {
        int count = 0;
        if (this.bufferPos < this.bufferLength) {
            count = this.bufferLength - this.bufferPos;
            if (count > len) {
                count = len;
            }
            System.arraycopy(this.buffer2, this.bufferPos, bytes, off, count);
            this.bufferPos += count;
            off += count;
            len -= count;
        }
        if (len > 0) {
            // Moving bufferStart past the consumed bytes before emptying the window keeps
            // position() correct after a direct read.
            this.bufferStart += (long)this.bufferPos;
            this.bufferLength = this.bufferPos = 0;
            int i = this.proxy.readBlock(this.offset + this.bufferStart, bytes, off, len);
            if (i > 0) {
                count += i;
                this.bufferStart += (long)i;
            }
        }
        return count;
    }

    @Override
    public int readUnsignedByte() throws SQLException {
        while (this.bufferPos >= this.bufferLength) {
            this.bufferStart += (long)this.bufferPos;
            this.bufferLength = this.bufferPos = 0;
            // A read of 0 bytes retries, and a negative return ends the stream with -1.
            int i = this.proxy.readBlock(this.offset + this.bufferStart, this.buffer2, 0, 1024);
            if (i > 0) {
                this.bufferLength = i;
                break;
            }
            if (i == 0) continue;
            return -1;
        }
        return this.bufferPos < this.bufferLength ? this.buffer2[this.bufferPos++] & 255 : -1;
    }

    @Override
    public void unreadByte() throws SQLException {
        // Steps back within the current window. At a window's start it reseeks one byte earlier so
        // the next read refills from there, and at the base offset it fails.
        if (this.bufferPos > 0 && this.bufferLength > 0) {
            --this.bufferPos;
        } else if (this.bufferStart > 0L) {
            this.seek(this.bufferStart - 1L);
        } else {
            throw SQLState.SQLException("Met BOF but need to rollback more data", 139264);
        }
    }

    public void writeBytes(byte[] bytes, int off, int len) throws SQLException {
        this.bufferStart += (long)this.bufferPos;
        this.bufferLength = this.bufferPos = 0;
        this.proxy.writeRange(this.offset + this.bufferStart, bytes, off, len);
        this.bufferStart += (long)len;
    }

    public void writeAt(long position, byte[] buf, int off, int len) throws SQLException {
        this.proxy.writeRange(this.offset + position, buf, off, len);
    }

    public int readAt(long position, byte[] buf, int off, int len) throws SQLException {
        return this.proxy.readBlock(this.offset + position, buf, off, len);
    }

    /**
     * The copy shares the store and base offset but starts at position 0 with an empty buffer.
     */
    @Override
    public Object clone() {
        return new LobStream(this.proxy, this.offset);
    }

    public void setLength(long len) throws SQLException {
        this.proxy.truncate(this.offset + len);
    }
}
