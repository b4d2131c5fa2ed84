package com.dorlafen.data;

import com.dorlafen.text.ArrayShifter;

import java.math.BigDecimal;

/**
 * The fixed-width field helpers under the names the text tables use: format is
 * ArrayShifter.formatNumber and readText is ArrayShifter.trimToString (NumericFieldWriter formats a
 * numeric index key with scale, width and fill byte).
 */
public final class DecimalFormatter extends ArrayShifter {

    private DecimalFormatter() {
    }

    public static byte[] format(BigDecimal value, int width, boolean rightAlign) {
        return formatNumber(value, width, rightAlign);
    }

    /** value at scale places, right-aligned to width with fill; null when it does not fit. */
    public static byte[] format(Number value, int scale, int width, byte fill) {
        BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        byte[] text = formatNumber(d.setScale(scale, java.math.RoundingMode.HALF_UP), width, true);
        for (int i = 0; text != null && i < text.length && text[i] == ' '; i++)
            text[i] = fill;
        return text;
    }

    public static byte[] readText(byte[] b, int off, int len, byte pad, int mode) {
        return trimToString(b, off, len, pad, mode);
    }
}
