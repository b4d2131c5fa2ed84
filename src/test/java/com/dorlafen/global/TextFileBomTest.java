package com.dorlafen.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BOM detection and line-break rules the text tables start a file with. */
public class TextFileBomTest {

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            r[i] = (byte) v[i];
        return r;
    }

    @Test
    public void bomKindsAndTheirCharsets() {
        assertEquals("UTF-8", CharsetUtil.charsetName(CharsetUtil.detectBom(b(0xEF, 0xBB, 0xBF, 'a'))));
        assertEquals("UTF-32LE", CharsetUtil.charsetName(CharsetUtil.detectBom(b(0xFF, 0xFE, 0, 0))));
        assertEquals("UTF-16LE", EncodingUtil.bomCharset(EncodingUtil.detectBom(b(0xFF, 0xFE, 'a', 0))));
        assertEquals("UTF-16BE", CharsetUtil.charsetName(CharsetUtil.detectBom(b(0xFE, 0xFF, 0, 'a'))));
        assertEquals(4, CharsetUtil.bomBytes(CharsetUtil.detectBom(b(0, 0, 0xFE, 0xFF))).length);
        assertEquals(-1, CharsetUtil.detectBom(b('i', 'd', ',', 'n')));
        assertEquals(-1, CharsetUtil.detectBom(b(0xEF, 0xBB)));
        assertNull(CharsetUtil.bomBytes(-1));
    }

    @Test
    public void lineBreakSeparatorsAndBytes() {
        assertTrue(Utf8Check.isLineBreak("\r\n"));
        assertTrue(CharUtil.isLineBreakSeparator("\n"));
        assertFalse(Utf8Check.isLineBreak(";"));
        assertTrue(CharUtil.isLineBreak((byte) '\r'));
        assertFalse(Utf8Check.isLineBreakByte((byte) ' '));
    }
}
