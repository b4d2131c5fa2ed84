package com.dorlafen.global;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Growable byte buffer. Numbers are written little-endian, the byte order of the files it builds.
 * The length is the write position: write, append and the write* methods add at the end, setLength
 * and ensure move it.
 */
public class ByteArrayBuilder {

    private byte[] data;

    private int length;

    public ByteArrayBuilder() {
        this(64);
    }

    public ByteArrayBuilder(int capacity) {
        data = new byte[Math.max(capacity, 16)];
    }

    private void grow(int minCapacity) {
        if (minCapacity > data.length) {
            byte[] bigger = new byte[Math.max(minCapacity, data.length * 2)];
            System.arraycopy(data, 0, bigger, 0, length);
            data = bigger;
        }
    }

    /**
     * Makes the content at least size bytes long (new bytes are zero) and returns the backing
     * array, so callers can fill bytes below size in place.
     */
    public byte[] ensure(int size) {
        grow(size);
        if (size > length) {
            java.util.Arrays.fill(data, length, size, (byte) 0);
            length = size;
        }
        return data;
    }

    /** The backing array; only the first length() bytes are content. */
    public byte[] buffer() {
        return data;
    }

    /** The backing array holding at least size bytes of content. */
    public byte[] bytesOf(int size) {
        return ensure(size);
    }

    public int length() {
        return length;
    }

    public int size() {
        return length;
    }

    /** Cuts the content to newLength bytes, or extends it with zero bytes. */
    public void setLength(int newLength) {
        grow(newLength);
        if (newLength > length)
            java.util.Arrays.fill(data, length, newLength, (byte) 0);
        length = newLength;
    }

    public void reset() {
        length = 0;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }

    public void append(byte b) {
        grow(length + 1);
        data[length++] = b;
    }

    public void append(ByteArrayBuilder other) {
        write(other.data, 0, other.length);
    }

    public void put(int b) {
        append((byte) b);
    }

    public void writeByte(int b) {
        append((byte) b);
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int offset, int count) {
        grow(length + count);
        System.arraycopy(b, offset, data, length, count);
        length += count;
    }

    /** Inserts b at pos, moving the bytes from pos on one place up. */
    public void insert(int pos, byte b) {
        grow(length + 1);
        System.arraycopy(data, pos, data, pos + 1, length - pos);
        data[pos] = b;
        length++;
    }

    public void writeShort(int v) {
        ByteCodec.writeInt(v, ensure(length + 2), length - 2, 2);
    }

    public void writeInt(int v) {
        ByteCodec.writeInt(v, ensure(length + 4), length - 4, 4);
    }

    public void writeLong(long v) {
        ByteCodec.writeLong(v, ensure(length + 8), length - 8, 8);
    }

    /** Overwrites the two bytes at pos (within the content) with v. */
    public void setShort(int pos, int v) {
        ByteCodec.writeInt(v, data, pos, 2);
    }

    /** Overwrites the four bytes at pos (within the content) with v. */
    public void setInt(int pos, int v) {
        ByteCodec.writeInt(v, data, pos, 4);
    }

    /** The content as text in charset (the platform's when null). */
    public String decode(String charset) throws SQLException {
        if (charset == null)
            return new String(data, 0, length);
        try {
            return new String(data, 0, length, charset);
        } catch (UnsupportedEncodingException e) {
            throw SQLState.SQLException("Unsupported charset " + charset, 139264);
        }
    }
}
