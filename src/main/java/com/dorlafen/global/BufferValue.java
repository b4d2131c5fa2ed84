package com.dorlafen.global;

/**
 * A value that is already in SerialBuffer's serialized form: SerialBuffer.writeObject copies its
 * bytes as they are, tag included.
 */
public class BufferValue {

    public final SerialBuffer buffer;

    public BufferValue(SerialBuffer buffer) {
        this.buffer = buffer;
    }
}
