package com.dorlafen.global;

/**
 * ByteArrayBuffer under the names the text tables use for their row and field buffers:
 * position() is the number of bytes written (where the next write goes), setSize cuts or extends
 * the content, and reset empties it.
 */
public class ByteSink extends ByteArrayBuffer {

    public ByteSink() {
        super();
    }

    public ByteSink(int capacity) {
        super(capacity);
    }

    public int position() {
        return size();
    }

    public void setSize(int size) {
        setLength(size);
    }

    public void reset() {
        clear();
    }

    /** Adds one byte. */
    public void append(byte b) {
        writeByte(b);
    }
}
