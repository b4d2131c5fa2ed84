package com.dorlafen.global;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Growable byte array with the writers of the serialized value format, and static readers that
 * take the bytes and a ByteCursor. Numbers are big-endian.
 * <p>
 * A packed int starts with a tag byte that is also a value tag of ValueSerializer.readValue: 44,
 * 45, 46 and 47 are followed by 1 to 4 bytes of the signed value, 48 stands for 0 and 49 for -1.
 * A packed long is a packed int when the value fits an int, else tag 6 and 8 bytes. Strings and
 * byte arrays are a packed length (-1 for null) and the bytes (strings in UTF-8).
 */
public class ByteArrayBuffer extends OutputStream {

    /** Returned by readers in place of a value when there is nothing to read. */
    public static final Object NO_VALUE = new Object();

    /** Returned by a ValueHandler that skipped a value it does not know. */
    public static final Object SKIPPED = new Object();

    /** LobFile's name for SKIPPED: a tag it does not know, with no fallback handler to ask. */
    public static final Object EMPTY = SKIPPED;

    private static final byte[] NO_BYTES = new byte[0];

    private byte[] buffer;

    private int length;

    public ByteArrayBuffer() {
        this(64);
    }

    public ByteArrayBuffer(int capacity) {
        buffer = new byte[Math.max(capacity, 1)];
    }

    /** The backing array; its length can exceed getLength(). */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }

    public int size() {
        return length;
    }

    /** The same as size (the export writers' name). */
    public int length() {
        return length;
    }

    /** Sets the number of bytes in use, growing the array as needed; new bytes are zero. */
    public void setLength(int newLength) {
        ensureCapacity(newLength);
        if (newLength < length) {
            for (int i = newLength; i < length; i++)
                buffer[i] = 0;
        }
        length = newLength;
    }

    /**
     * Overwrites the 4 bytes at pos (inside the bytes in use) with value, low byte first: the
     * length prefix a LobStore record keeps, read back by AbstractLobStream.readInt.
     */
    public void setIntAt(int pos, int value) {
        if (pos < 0 || pos + 4 > length)
            throw new IndexOutOfBoundsException("setIntAt " + pos + " in " + length + " bytes");
        ByteCodec.writeInt(value, buffer, pos, 4);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > buffer.length) {
            byte[] grown = new byte[Math.max(capacity, buffer.length * 2)];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
    }

    /**
     * Makes the buffer at least size bytes long (new bytes are zero) and returns the backing
     * array, so a reader can fill it directly.
     */
    public byte[] reserve(int size) {
        if (size > length)
            setLength(size);
        return buffer;
    }

    public byte[] array() {
        return buffer;
    }

    /**
     * The bytes from offset on: the backing array itself for 0 (its length can exceed the bytes
     * in use), else a copy of the bytes in use from offset.
     */
    public byte[] arrayAt(int offset) {
        if (offset == 0)
            return buffer;
        byte[] copy = new byte[length - offset];
        System.arraycopy(buffer, offset, copy, 0, copy.length);
        return copy;
    }

    public void clear() {
        setLength(0);
    }

    /** The same as toByteArray. */
    public byte[] toArray() {
        return toByteArray();
    }

    /** The same as toByteArray (LobFile's name). */
    public byte[] toBytes() {
        return toByteArray();
    }

    /** Makes this buffer hold the bytes other holds. */
    public void copyFrom(ByteArrayBuffer other) {
        setLength(0);
        write(other.getBuffer(), 0, other.length());
    }

    public byte[] toByteArray() {
        byte[] copy = new byte[length];
        System.arraycopy(buffer, 0, copy, 0, length);
        return copy;
    }

    public void putByte(byte value) {
        ensureCapacity(length + 1);
        buffer[length++] = value;
    }

    /** The same as putByte (SortKey's name). */
    public void append(byte value) {
        putByte(value);
    }

    public void writeByte(int value) {
        putByte((byte) value);
    }

    public void write(int b) {
        putByte((byte) b);
    }

    public void write(byte[] data, int offset, int count) {
        ensureCapacity(length + count);
        System.arraycopy(data, offset, buffer, length, count);
        length += count;
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void writeShort(int value) {
        ensureCapacity(length + 2);
        buffer[length++] = (byte) (value >>> 8);
        buffer[length++] = (byte) value;
    }

    public void writeInt(int value) {
        ensureCapacity(length + 4);
        ByteCodec.writeIntBE(value, buffer, length, 4);
        length += 4;
    }

    public void writeLong(long value) {
        ensureCapacity(length + 8);
        ByteCodec.writeLongBE(value, buffer, length, 8);
        length += 8;
    }

    /**
     * writeShort, writeInt and writeLong little-endian: the byte order of the typed values and
     * arrays DbfMemoFile keeps in FlexFile memos (and reads back with ByteCodec.readInt/readLong).
     */
    public void writeShortLE(int value) {
        ensureCapacity(length + 2);
        ByteCodec.writeInt(value, buffer, length, 2);
        length += 2;
    }

    public void writeIntLE(int value) {
        ensureCapacity(length + 4);
        ByteCodec.writeInt(value, buffer, length, 4);
        length += 4;
    }

    public void writeLongLE(long value) {
        ensureCapacity(length + 8);
        ByteCodec.writeLong(value, buffer, length, 8);
        length += 8;
    }

    public void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    public void writeBoolean(boolean value) {
        putByte(value ? (byte) 1 : (byte) 0);
    }

    /** LobFile's name: a count written before a value, packed (readable by ValueSerializer). */
    public void writeCount(int value) {
        writePackedInt(value);
    }

    public void writePackedInt(int value) {
        if (value == 0) {
            putByte((byte) 48);
            return;
        }
        if (value == -1) {
            putByte((byte) 49);
            return;
        }
        int count = (value >= -0x80 && value < 0x80) ? 1
                : (value >= -0x8000 && value < 0x8000) ? 2
                : (value >= -0x800000 && value < 0x800000) ? 3 : 4;
        ensureCapacity(length + 1 + count);
        buffer[length++] = (byte) (43 + count);
        ByteCodec.writeIntBE(value, buffer, length, count);
        length += count;
    }

    public void writePackedLong(long value) {
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            writePackedInt((int) value);
            return;
        }
        putByte((byte) 6);
        writeLong(value);
    }

    public static void writeString(ByteArrayBuffer out, String value) {
        if (value == null) {
            out.writePackedInt(-1);
            return;
        }
        try {
            writeBytes(out, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void writeBytes(ByteArrayBuffer out, byte[] value) {
        if (value == null) {
            out.writePackedInt(-1);
            return;
        }
        writeByteRange(out, value, 0, value.length);
    }

    public static void writeByteRange(ByteArrayBuffer out, byte[] value, int offset, int count) {
        out.writePackedInt(count);
        out.write(value, offset, count);
    }

    /** Writes count bytes at position pos, extending the length when they reach past it. */
    public void write(int pos, byte[] data, int offset, int count) {
        if (pos + count > length)
            setLength(pos + count);
        System.arraycopy(data, offset, buffer, pos, count);
    }

    /** Reads up to count bytes from position pos; returns the number read, or -1 at the end. */
    public int read(int pos, byte[] dest, int offset, int count) {
        if (pos >= length)
            return -1;
        int n = Math.min(count, length - pos);
        System.arraycopy(buffer, pos, dest, offset, n);
        return n;
    }

    /** A 4-byte int as writeInt wrote it. */
    public static int readInt(byte[] bytes, ByteCursor cursor) {
        return readFixedInt(bytes, cursor, 4);
    }

    /** An 8-byte long as writeLong wrote it. */
    public static long readLong(byte[] bytes, ByteCursor cursor) {
        return readFixedLong(bytes, cursor);
    }

    public static boolean readBoolean(byte[] bytes, ByteCursor cursor) {
        return bytes[cursor.next()] != 0;
    }

    public static int readPackedInt(byte[] bytes, ByteCursor cursor) {
        int tag = bytes[cursor.next()];
        switch (tag) {
        case 48:
            return 0;
        case 49:
            return -1;
        case 44:
        case 45:
        case 46:
        case 47: {
            int count = tag - 43;
            int value = ByteCodec.readIntBE(bytes, cursor.advance(count), count);
            int shift = 32 - 8 * count;
            return (value << shift) >> shift;
        }
        default:
            throw new IllegalStateException("Not a packed int: tag " + tag);
        }
    }

    public static long readPackedLong(byte[] bytes, ByteCursor cursor) {
        if (bytes[cursor.getPosition()] == 6) {
            cursor.next();
            return readFixedLong(bytes, cursor);
        }
        return readPackedInt(bytes, cursor);
    }

    /** Signed big-endian int of count (1..4) bytes. */
    public static int readFixedInt(byte[] bytes, ByteCursor cursor, int count) {
        int value = ByteCodec.readIntBE(bytes, cursor.advance(count), count);
        int shift = 32 - 8 * count;
        return (value << shift) >> shift;
    }

    public static long readFixedLong(byte[] bytes, ByteCursor cursor) {
        return ByteCodec.readLongBE(bytes, cursor.advance(8), 8);
    }

    public static double readDouble(byte[] bytes, ByteCursor cursor) {
        return Double.longBitsToDouble(readFixedLong(bytes, cursor));
    }

    public static byte[] readByteArray(byte[] bytes, ByteCursor cursor) {
        int count = readPackedInt(bytes, cursor);
        if (count < 0)
            return null;
        if (count == 0)
            return NO_BYTES;
        byte[] value = new byte[count];
        System.arraycopy(bytes, cursor.advance(count), value, 0, count);
        return value;
    }

    public static String readString(byte[] bytes, ByteCursor cursor) {
        int count = readPackedInt(bytes, cursor);
        if (count < 0)
            return null;
        try {
            return new String(bytes, cursor.advance(count), count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
