package com.dorlafen.text;

import java.math.BigDecimal;

/**
 * Byte helpers for fixed-width fields: trimming the pad bytes off a field, telling a blank field,
 * and laying a number out as right-aligned text.
 */
public class ArrayShifter {

    /** Trim mode bit: the trailing pad bytes are cut off. */
    public static final int TRIM_TRAILING = 32;

    protected ArrayShifter() {
    }

    /**
     * The field's text bytes; the caller decodes them with the table's code page. With trim mode
     * TRIM_TRAILING (32) the trailing pad bytes are cut ("AB  " gives "AB", a blank field an empty
     * array); with mode 0 (DBF tables with _NullFlags, where null is kept apart from blank) the
     * field comes back whole.
     */
    public static byte[] trimToString(byte[] b, int off, int len, byte pad, int mode) {
        int end = off + len;
        if ((mode & TRIM_TRAILING) != 0) {
            while (end > off && b[end - 1] == pad)
                end--;
        }
        byte[] result = new byte[end - off];
        System.arraycopy(b, off, result, 0, result.length);
        return result;
    }

    /** True when all len bytes from off are the pad byte. */
    public static boolean isBlank(byte[] b, int off, int len, byte pad) {
        for (int i = off; i < off + len; i++) {
            if (b[i] != pad)
                return false;
        }
        return true;
    }

    /**
     * The number as ASCII text no longer than width: plain notation, e.g. 12.50 or -3. With
     * rightAlign the text is padded on the left with spaces to exactly width bytes, as numeric DBF
     * fields hold it. A null number is width spaces (a blank field). A number whose text is wider
     * than width gives null, so that the caller reports an overflow.
     */
    public static byte[] formatNumber(BigDecimal value, int width, boolean rightAlign) {
        if (value == null) {
            byte[] blank = new byte[width];
            for (int i = 0; i < width; i++)
                blank[i] = ' ';
            return blank;
        }
        String text = value.toPlainString();
        if (text.length() > width)
            return null;
        int pad = rightAlign ? width - text.length() : 0;
        byte[] result = new byte[pad + text.length()];
        for (int i = 0; i < pad; i++)
            result[i] = ' ';
        for (int i = 0; i < text.length(); i++)
            result[pad + i] = (byte) text.charAt(i);
        return result;
    }
}
