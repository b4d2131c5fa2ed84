package com.dorlafen.global;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.InflaterInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Reads and writes numbers in byte arrays. The file formats mix both byte orders: DBF, Access
 * and most index headers are little-endian (readInt, writeInt, ...), while the entry pointers of
 * compact index nodes, FPT memo headers and the sortable key forms are big-endian (the ...BE
 * methods, and intToBytes/longToBytes/shortToBytes).
 * <p>
 * The length argument gives the number of bytes taken. A read of fewer bytes than the type holds
 * is unsigned (the missing high bytes are zero); a write of fewer bytes keeps the low bytes.
 */
public class ByteCodec {

    protected ByteCodec() {
    }

    /** Little-endian int of len bytes (1..4) at off. */
    public static int readInt(byte[] b, int off, int len) {
        int v = 0;
        for (int i = len - 1; i >= 0; i--)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** Big-endian int of len bytes (1..4) at off. */
    public static int readIntBE(byte[] b, int off, int len) {
        int v = 0;
        for (int i = 0; i < len; i++)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** Little-endian long of len bytes (1..8) at off. */
    public static long readLong(byte[] b, int off, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** Big-endian long of len bytes (1..8) at off. */
    public static long readLongBE(byte[] b, int off, int len) {
        long v = 0;
        for (int i = 0; i < len; i++)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** Writes the low len bytes of v little-endian; bytes past the fourth take the sign. */
    public static void writeInt(int v, byte[] b, int off, int len) {
        writeLong(v, b, off, len);
    }

    /** writeLong under the name the text tables give it for a file offset. */
    public static void writeInt(long v, byte[] b, int off, int len) {
        writeLong(v, b, off, len);
    }

    /** Writes the low len bytes of v big-endian; bytes past the fourth take the sign. */
    public static void writeIntBE(int v, byte[] b, int off, int len) {
        writeLongBE(v, b, off, len);
    }

    /** writeIntBE of a long (a node position or record number), its low len bytes. */
    public static void writeIntBE(long v, byte[] b, int off, int len) {
        writeLongBE(v, b, off, len);
    }

    public static void writeLong(long v, byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) v;
            v >>= 8;
        }
    }

    public static void writeLongBE(long v, byte[] b, int off, int len) {
        for (int i = len - 1; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>= 8;
        }
    }

    /** Two bytes, little-endian, at off. */
    public static void writeShort(short v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    public static short toUnsigned(byte b) {
        return (short) (b & 0xFF);
    }

    /** A float from its four little-endian bits at off. */
    public static float readFloat(byte[] b, int off) {
        return Float.intBitsToFloat(readInt(b, off, 4));
    }

    /** The four bytes of v, big-endian, so unsigned byte order follows unsigned value order. */
    public static byte[] intToBytes(int v) {
        byte[] b = new byte[4];
        writeIntBE(v, b, 0, 4);
        return b;
    }

    /** The four low bytes of v (a bit position or row number), big-endian. */
    public static byte[] intToBytes(long v) {
        return intToBytes((int) v);
    }

    /** The four bytes of v, little-endian. */
    public static byte[] intToBytesLE(int v) {
        byte[] b = new byte[4];
        writeInt(v, b, 0, 4);
        return b;
    }

    /** The eight bytes of v, big-endian. */
    public static byte[] longToBytes(long v) {
        byte[] b = new byte[8];
        writeLongBE(v, b, 0, 8);
        return b;
    }

    /** The two bytes of v, big-endian. */
    public static byte[] shortToBytes(short v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    /** The big-endian int of all bytes of b (at most four): the inverse of intToBytes. */
    public static int toInt(byte[] b) {
        return readIntBE(b, 0, b.length);
    }
    /**
     * Resolves backslash escapes as in Java literals: \b \t \n \f \r \" \' \\, octal \0 to
     * \377 and \\uXXXX. A backslash before any other character (or at the end) stands for that
     * character itself.
     */
    public static char[] unescape(char[] s) {
        StringBuilder sb = new StringBuilder(s.length);
        for (int i = 0; i < s.length; i++) {
            char c = s[i];
            if (c != '\\' || i + 1 >= s.length) {
                sb.append(c);
                continue;
            }
            c = s[++i];
            switch (c) {
            case 'b': sb.append('\b'); break;
            case 't': sb.append('\t'); break;
            case 'n': sb.append('\n'); break;
            case 'f': sb.append('\f'); break;
            case 'r': sb.append('\r'); break;
            case 'u':
                if (i + 4 < s.length) {
                    try {
                        sb.append((char) Integer.parseInt(new String(s, i + 1, 4), 16));
                        i += 4;
                        break;
                    } catch (NumberFormatException e) {
                        // not four hex digits: keep the 'u'
                    }
                }
                sb.append(c);
                break;
            default:
                if (c >= '0' && c <= '7') {
                    int v = c - '0';
                    int max = c <= '3' ? 2 : 1;
                    for (int k = 0; k < max && i + 1 < s.length && s[i + 1] >= '0' && s[i + 1] <= '7'; k++)
                        v = v * 8 + (s[++i] - '0');
                    sb.append((char) v);
                } else {
                    sb.append(c);
                }
            }
        }
        char[] r = new char[sb.length()];
        sb.getChars(0, r.length, r, 0);
        return r;
    }

    /** The escapes of {@link #unescape(char[])} on single-byte text. */
    public static byte[] unescape(byte[] b) {
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++)
            c[i] = (char) (b[i] & 0xFF);
        c = unescape(c);
        byte[] r = new byte[c.length];
        for (int i = 0; i < c.length; i++)
            r[i] = (byte) c[i];
        return r;
    }

    /** Deflates len bytes of src from off; buf is the working buffer (any size above zero). */
    public static byte[] compress(byte[] src, int off, int len, byte[] buf) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(src, off, len);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(len / 2 + 16);
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Inflates the whole of packed (as made by compress) into dest from off and returns the
     * offset after the last byte written.
     */
    public static int decompress(byte[] packed, byte[] dest, int off) throws java.sql.SQLException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            while (!inflater.finished()) {
                int n = inflater.inflate(dest, off, dest.length - off);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary() || off >= dest.length))
                    throw SQLState.SQLException("Compressed data is corrupt or longer than its block", 0x22000);
                off += n;
            }
            return off;
        } catch (DataFormatException e) {
            throw SQLState.SQLException("Compressed data is corrupt: " + e.getMessage(), e, 0x22000);
        } finally {
            inflater.end();
        }
    }
    /** compress with a working buffer of its own. */
    public static byte[] compressRange(byte[] src, int off, int len) {
        return compress(src, off, len, new byte[1024]);
    }

    /**
     * Deflates len bytes of data from off and appends them to out; mid takes the raw compressed
     * form first, so out receives only finished output.
     */
    public static void compressInto(byte[] data, int off, int len, ByteArrayBuffer mid, ByteArrayBuffer out) {
        mid.setLength(0);
        byte[] packed = compress(data, off, len, new byte[1024]);
        mid.write(packed, 0, packed.length);
        out.write(mid.getBuffer(), 0, mid.getLength());
    }

    /**
     * Inflates len bytes of src from off (as made by compress) and appends the result to out;
     * returns the number of bytes appended.
     */
    public static int inflateInto(byte[] src, int off, int len, ByteArrayBuffer out) throws java.sql.SQLException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(src, off, len);
            byte[] buf = new byte[1024];
            int total = 0;
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw SQLState.SQLException("Compressed data is corrupt or truncated", 0x22000);
                out.write(buf, 0, n);
                total += n;
            }
            return total;
        } catch (DataFormatException e) {
            throw SQLState.SQLException("Compressed data is corrupt: " + e.getMessage(), e, 0x22000);
        } finally {
            inflater.end();
        }
    }

    /** Appends len bytes of src from start to out. */
    public static void copyRange(byte[] src, int start, int len, ByteArrayBuffer out) {
        out.write(src, start, len);
    }
    // ------------------------------------------------------------------ packed tables

    /**
     * A table of shorts from its packed text: Base64 of the DEFLATE of a big-endian stream of the
     * row count, then per row its length (-1 for a null row) and its shorts. A 1-D table is the
     * one-row case. Blank text (a table not filled in) gives one empty row.
     */
    public static short[][] decode(String packed) {
        if (packed == null || packed.length() == 0)
            return new short[][] {new short[0]};
        try {
            DataInputStream in = new DataInputStream(new InflaterInputStream(
                    new ByteArrayInputStream(Base64.getDecoder().decode(packed))));
            short[][] table = new short[in.readInt()][];
            for (int i = 0; i < table.length; i++) {
                int length = in.readInt();
                if (length < 0)
                    continue;
                table[i] = new short[length];
                for (int j = 0; j < length; j++)
                    table[i][j] = in.readShort();
            }
            return table;
        } catch (IOException e) {
            throw new IllegalStateException("corrupt packed table", e);
        }
    }

    public static short[][] decodeTable(String packed) {
        return decode(packed);
    }

    public static short[][] decodeTables(String packed) {
        return decode(packed);
    }

    public static short[][] decodeShortTable(String packed) {
        return decode(packed);
    }

    public static short[][] decodeShortTables(String packed) {
        return decode(packed);
    }

    public static short[][] decodeShorts(String packed) {
        return decode(packed);
    }

    public static short[][] unpackTable(String packed) {
        return decode(packed);
    }
}
