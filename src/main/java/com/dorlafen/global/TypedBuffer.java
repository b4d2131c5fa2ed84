package com.dorlafen.global;

/**
 * Bytes already in serialized form, written by ValueSerializer as the packed type followed by
 * the data.
 */
public class TypedBuffer {

    public int type;

    public ByteArrayBuffer data;

    public TypedBuffer(int type, ByteArrayBuffer data) {
        this.type = type;
        this.data = data;
    }
}
