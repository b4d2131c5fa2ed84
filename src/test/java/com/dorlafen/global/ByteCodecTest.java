package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

public class ByteCodecTest {

    @Test
    public void byteOrders() {
        byte[] b = new byte[6];
        ByteCodec.writeInt(0x01020304, b, 1, 4);
        assertArrayEquals(new byte[] {0, 4, 3, 2, 1, 0}, b);
        assertEquals(0x01020304, ByteCodec.readInt(b, 1, 4));
        ByteCodec.writeIntBE(0x01020304, b, 1, 4);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 0}, b);
        assertEquals(0x01020304, ByteCodec.readIntBE(b, 1, 4));
        assertEquals(0x0403, ByteCodec.readInt(b, 3, 2));
    }

    @Test
    public void shortReadsAreUnsignedAndLongWritesKeepSign() {
        byte[] b = {(byte) 0xFF, (byte) 0xFE, (byte) 0x80};
        assertEquals(0xFEFF, ByteCodec.readInt(b, 0, 2));
        assertEquals(0x80FEFF, ByteCodec.readInt(b, 0, 3));
        assertEquals(0xFFFEL, ByteCodec.readLongBE(b, 0, 2));
        byte[] l = new byte[8];
        ByteCodec.writeInt(-2, l, 0, 8);
        assertEquals(-2L, ByteCodec.readLong(l, 0, 8));
        ByteCodec.writeLongBE(0x0102030405060708L, l, 0, 8);
        assertEquals(0x0102030405060708L, ByteCodec.readLongBE(l, 0, 8));
        assertEquals(0x05060708L, ByteCodec.readLongBE(l, 4, 4));
    }

    @Test
    public void keyBytesSortLikeFlippedValues() {
        byte[] minus = ByteCodec.intToBytes(-1 & Integer.MAX_VALUE);
        byte[] plus = ByteCodec.intToBytes(1 | Integer.MIN_VALUE);
        assertTrue((minus[0] & 0xFF) < (plus[0] & 0xFF));
        assertEquals(1 | Integer.MIN_VALUE, ByteCodec.toInt(plus));
        assertArrayEquals(new byte[] {4, 3, 2, 1}, ByteCodec.intToBytesLE(0x01020304));
        assertArrayEquals(new byte[] {0, 6}, ByteCodec.shortToBytes((short) 6));
    }

    @Test
    public void unescapesBackslashSequences() {
        assertEquals("a\tb\r\n\\;", new String(ByteCodec.unescape("a\\tb\\r\\n\\\\\\;".toCharArray())));
        assertEquals("A\u0001", new String(ByteCodec.unescape("\\u0041\\1".toCharArray())));
        assertArrayEquals(new byte[] {'\t'}, ByteCodec.unescape(new byte[] {'\\', 't'}));
    }

    @Test
    public void compressRoundTrip() throws SQLException {
        byte[] src = new byte[300];
        for (int i = 0; i < src.length; i++)
            src[i] = (byte) (i % 7);
        byte[] packed = ByteCodec.compress(src, 10, 200, new byte[16]);
        assertTrue(packed.length < 200);
        byte[] dest = new byte[205];
        assertEquals(205, ByteCodec.decompress(packed, dest, 5));
        assertEquals(src[10], dest[5]);
        assertEquals(src[209], dest[204]);
    }

    @Test(expected = SQLException.class)
    public void corruptPackedDataFails() throws SQLException {
        ByteCodec.decompress(new byte[] {1, 2, 3}, new byte[10], 0);
    }
    @Test
    public void packedTablesDecodeAndBlankGivesOneEmptyRow() throws Exception {
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(new java.util.zip.DeflaterOutputStream(raw));
        out.writeInt(2);
        out.writeInt(2);
        out.writeShort(-3);
        out.writeShort(7);
        out.writeInt(-1);
        out.close();
        short[][] t = ByteCodec.decodeTable(java.util.Base64.getEncoder().encodeToString(raw.toByteArray()));
        assertArrayEquals(new short[] {-3, 7}, t[0]);
        assertEquals(null, t[1]);
        assertEquals(0, ByteCodec.decodeShortTable("")[0].length);
    }
}
