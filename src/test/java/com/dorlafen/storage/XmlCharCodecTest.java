package com.dorlafen.storage;

import static org.junit.Assert.*;

import java.sql.SQLException;

import org.junit.Test;

public class XmlCharCodecTest {

    private static CharBuffer buffer(byte[] bytes) {
        CharBuffer b = new CharBuffer();
        b.bytes = bytes;
        b.chars = new char[bytes.length];
        return b;
    }

    @Test
    public void strictDecodeRejectsControlCharacter() {
        CharBuffer b = buffer(new byte[] { 'a', 0x01, 'b' });
        try {
            new XmlCharFilter2(true).decode(b, 0, 3, 0, 3);
            fail("no error");
        } catch (SQLException e) {
            assertTrue(e.getMessage().indexOf("XQST0090") >= 0);
        }
    }

    @Test
    public void decodeFastStopsAfterTagEnd() {
        CharBuffer b = buffer(new byte[] { '<', 'a', '>', 'x', 'y' });
        new XmlCharFilter(false).decodeFast(b, 0, 5, 0, 5);
        assertEquals(3, b.in_used);
        assertEquals(3, b.out_count);
        assertEquals("<a>", new String(b.chars, 0, b.out_count));
    }

    @Test
    public void utf16DecoderPairsBytesBigEndian() throws SQLException {
        CharBuffer b = buffer(new byte[] { 0x00, 'h', 0x00, 'i' });
        new XmlCharDecoder(true).decode(b, 0, 4, 0, 2);
        assertEquals(4, b.in_used);
        assertEquals("hi", new String(b.chars, 0, b.out_count));
    }

    @Test
    public void highBitBytesKeepTheirValue() throws SQLException {
        CharBuffer b = buffer(new byte[] { 'a', (byte) 0xe9, 'b' });
        new XmlCharFilter(true).decode(b, 0, 3, 0, 3);
        assertEquals("a\u00e9b", new String(b.chars, 0, b.out_count));
    }
}
