package com.dorlafen.data;

import com.dorlafen.text.ArrayShifter;

import java.math.BigDecimal;

/**
 * The fixed-width field helpers under the names the text tables use: format is
 * ArrayShifter.formatNumber and readText is ArrayShifter.trimToString.
 */
public final class DecimalFormatter extends ArrayShifter {

    private DecimalFormatter() {
    }

    public static byte[] format(BigDecimal value, int width, boolean rightAlign) {
        return formatNumber(value, width, rightAlign);
    }

    public static byte[] readText(byte[] b, int off, int len, byte pad, int mode) {
        return trimToString(b, off, len, pad, mode);
    }
}
