package com.dorlafen.global;

/**
 * Utf8Check under the names the memory-mapped text table uses: isLineBreakSeparator(String) is
 * isLineBreak(String), and isLineBreak(byte) is isLineBreakByte.
 */
public final class CharUtil extends Utf8Check {

    private CharUtil() {
    }

    public static boolean isLineBreakSeparator(String separator) {
        return isLineBreak(separator);
    }

    public static boolean isLineBreak(byte b) {
        return isLineBreakByte(b);
    }
}
