package com.dorlafen.global;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Growable char buffer for rendering text. The static flush methods hand the text gathered so far
 * to an OutputContext, which writes and clears it; with no context the text stays in the buffer.
 */
public class CharArrayBuffer {

    private char[] chars;

    private int length;

    public CharArrayBuffer() {
        this(64);
    }

    public CharArrayBuffer(int capacity) {
        chars = new char[Math.max(capacity, 1)];
    }

    private void ensureCapacity(int capacity) {
        if (capacity > chars.length) {
            char[] grown = new char[Math.max(capacity, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public CharArrayBuffer append(char c) {
        ensureCapacity(length + 1);
        chars[length++] = c;
        return this;
    }

    public CharArrayBuffer append(char[] source, int offset, int count) {
        ensureCapacity(length + count);
        System.arraycopy(source, offset, chars, length, count);
        length += count;
        return this;
    }

    public CharArrayBuffer append(String s) {
        if (s == null)
            s = "null";
        int count = s.length();
        ensureCapacity(length + count);
        s.getChars(0, count, chars, length);
        length += count;
        return this;
    }

    public CharArrayBuffer append(Object o) {
        return append(String.valueOf(o));
    }

    public CharArrayBuffer append(int i) {
        return append(String.valueOf(i));
    }

    public CharArrayBuffer append(long l) {
        return append(String.valueOf(l));
    }

    public CharArrayBuffer appendChar(char c) {
        return append(c);
    }

    public CharArrayBuffer appendString(String s) {
        return append(s);
    }

    /**
     * Appends a comment kept with a node (JsonXmlWriter.writeAttributes): a line comment ("//...")
     * gets back the line end its token left out, so what follows is not commented out.
     */
    public CharArrayBuffer appendItem(String s) {
        append(s);
        return s.startsWith("//") ? append("\n") : this;
    }

    public CharArrayBuffer insert(int index, String s) {
        int count = s.length();
        ensureCapacity(length + count);
        System.arraycopy(chars, index, chars, index + count, length - index);
        s.getChars(0, count, chars, index);
        length += count;
        return this;
    }

    public CharArrayBuffer insert(int index, char c) {
        return insert(index, String.valueOf(c));
    }

    public char charAt(int index) {
        if (index < 0 || index >= length)
            throw new StringIndexOutOfBoundsException(index);
        return chars[index];
    }

    public int length() {
        return length;
    }

    /** The current length, kept to insert or truncate at later. */
    public int mark() {
        return length;
    }

    public void setLength(int newLength) {
        ensureCapacity(newLength);
        for (int i = length; i < newLength; i++)
            chars[i] = 0;
        length = newLength;
    }

    public void truncate(int newLength) {
        if (newLength < length)
            length = newLength;
    }

    public void clear() {
        length = 0;
    }

    public void reset() {
        length = 0;
    }

    public char[] toCharArray() {
        char[] copy = new char[length];
        System.arraycopy(chars, 0, copy, 0, length);
        return copy;
    }

    /** The text encoded in charset, or in the platform charset when charset is null. */
    public byte[] toBytes(String charset) throws SQLException {
        String text = toString();
        if (charset == null)
            return text.getBytes();
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw SQLState.SQLException(e, 270336);
        }
    }

    public String toString() {
        return new String(chars, 0, length);
    }

    /** Hands the text gathered so far to output, which writes it in charset and clears it. */
    public static void flush(OutputContext output, CharArrayBuffer buffer, String charset) throws SQLException {
        if (output != null && buffer.length() > 0)
            output.writeString(buffer, charset);
    }

    public static void flushTo(OutputContext output, CharArrayBuffer buffer, String charset) throws SQLException {
        flush(output, buffer, charset);
    }

    public static void writeTo(OutputContext output, CharArrayBuffer buffer, String charset) throws SQLException {
        flush(output, buffer, charset);
    }

    public static void writeEnd(OutputContext output, CharArrayBuffer buffer, String charset) throws SQLException {
        flush(output, buffer, charset);
    }

    public static void writeChildren(OutputContext output, CharArrayBuffer buffer, String charset) throws SQLException {
        flush(output, buffer, charset);
    }

    public static void appendWhere(OutputContext output, CharArrayBuffer buffer, String charset) throws SQLException {
        flush(output, buffer, charset);
    }
}
