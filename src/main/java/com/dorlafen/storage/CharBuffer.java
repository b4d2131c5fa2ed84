package com.dorlafen.storage;

/**
 * The byte and char buffers a CharCodec decodes between, with the counters of the last decode:
 * where it started in each (in_offset, out_offset), the bytes it used (in_used) and the chars it
 * produced (out_count). length is the number of chars in chars that are valid.
 */
public class CharBuffer {

    public byte[] bytes;

    public char[] chars;

    public int length;

    public int in_offset;

    public int out_offset;

    public int in_used;

    public int out_count;
}
