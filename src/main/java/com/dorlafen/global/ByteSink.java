package com.dorlafen.global;

/**
 * ByteArrayBuffer under the names the text tables use for their row and field buffers:
 * position() is the number of bytes written (where the next write goes), setSize cuts or extends
 * the content, reserve makes room without changing it, and reset empties it.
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

    /**
     * Makes room for size bytes and returns the backing array, leaving the bytes in use as they
     * are: the text tables read into the room past them and then write or setSize them in.
     */
    public byte[] reserve(int size) {
        if (size > getBuffer().length) {
            int inUse = size();
            setLength(size);
            setLength(inUse);
        }
        return getBuffer();
    }

    /** Appends count bytes of data from off; a count of 0 or less appends nothing. */
    public void write(byte[] data, int off, int count) {
        if (count > 0)
            super.write(data, off, count);
    }

    /** Inserts count copies of b at pos; the bytes from pos on move up by count. */
    public void fill(int pos, int count, byte b) {
        if (count <= 0)
            return;
        int inUse = size();
        byte[] buf = reserve(inUse + count);
        System.arraycopy(buf, pos, buf, pos + count, inUse - pos);
        for (int i = pos; i < pos + count; i++)
            buf[i] = b;
        setLength(inUse + count);
    }

    public void reset() {
        clear();
    }

    /** Adds one byte. */
    public void append(byte b) {
        writeByte(b);
    }
}
