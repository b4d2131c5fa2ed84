package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteArrayBuilderTest {

    @Test
    public void littleEndianWritesEnsureAndInsert() throws Exception {
        ByteArrayBuilder b = new ByteArrayBuilder(0);
        b.writeShort(0x0102);
        b.writeInt(0x03040506);
        assertArrayEquals(new byte[] {2, 1, 6, 5, 4, 3}, b.toByteArray());
        b.ensure(8)[7] = 9;
        assertEquals(8, b.length());
        b.setLength(7);
        b.insert(1, (byte) 7);
        b.setShort(0, 0xAABB);
        assertArrayEquals(new byte[] {(byte) 0xBB, (byte) 0xAA, 1, 6, 5, 4, 3, 0}, b.toByteArray());
        b.reset();
        b.write("ab".getBytes());
        assertEquals("ab", b.decode("UTF-8"));
    }
}
