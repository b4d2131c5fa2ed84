package com.dorlafen.global;

/**
 * A range of a byte array: data[offset .. offset+length).
 */
public class ByteSegment {

    public byte[] data;

    public int offset;

    public int length;

    public ByteSegment(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
