package com.dorlafen.global;

/**
 * Line breaks in text files. A row separator that is itself a line break ("\n", "\r" or "\r\n")
 * lets the text tables end a row at any CR or LF byte, which is safe in single-byte charsets and
 * UTF-8, where these bytes never occur inside a multi-byte character.
 */
public class Utf8Check {

    protected Utf8Check() {
    }

    /** Whether the separator is one of the line breaks "\n", "\r" and "\r\n". */
    public static boolean isLineBreak(String separator) {
        return "\n".equals(separator) || "\r\n".equals(separator) || "\r".equals(separator);
    }

    /** Whether the byte is CR (13) or LF (10). */
    public static boolean isLineBreakByte(byte b) {
        return b == '\n' || b == '\r';
    }
}
