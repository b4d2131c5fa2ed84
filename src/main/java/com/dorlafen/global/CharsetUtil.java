package com.dorlafen.global;

/**
 * Byte order marks at the start of text files. detectBom gives a BOM index: 0 UTF-8, 1 UTF-32BE,
 * 2 UTF-32LE, 3 UTF-16BE, 4 UTF-16LE, or -1 for no BOM. Only index 0 keeps the single-byte line
 * structure the text tables scan byte by byte.
 */
public class CharsetUtil {

    private static final byte[][] BOMS = {
            {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
            {0, 0, (byte) 0xFE, (byte) 0xFF},
            {(byte) 0xFF, (byte) 0xFE, 0, 0},
            {(byte) 0xFE, (byte) 0xFF},
            {(byte) 0xFF, (byte) 0xFE}};

    private static final String[] CHARSETS = {"UTF-8", "UTF-32BE", "UTF-32LE", "UTF-16BE", "UTF-16LE"};

    protected CharsetUtil() {
    }

    /**
     * The index of the BOM the bytes start with, or -1. The four-byte marks are tested before the
     * two-byte ones, so FF FE 00 00 is UTF-32LE and not UTF-16LE; a buffer shorter than a mark
     * cannot hold it.
     */
    public static int detectBom(byte[] head) {
        if (head == null)
            return -1;
        for (int i = 0; i < BOMS.length; i++) {
            byte[] bom = BOMS[i];
            if (head.length < bom.length)
                continue;
            int j = 0;
            while (j < bom.length && head[j] == bom[j])
                j++;
            if (j == bom.length)
                return i;
        }
        return -1;
    }

    /** The bytes of the BOM with this index (a copy), or null for an index that names none. */
    public static byte[] bomBytes(int index) {
        if (index < 0 || index >= BOMS.length)
            return null;
        return BOMS[index].clone();
    }

    /** The Java charset name of the BOM with this index, or null for an index that names none. */
    public static String charsetName(int index) {
        if (index < 0 || index >= CHARSETS.length)
            return null;
        return CHARSETS[index];
    }

    /** The text of len bytes from off in the charset (the platform's when null). */
    public static String decode(byte[] b, int off, int len, String charset) {
        return StringUtils.decode(b, off, len, charset);
    }
}
