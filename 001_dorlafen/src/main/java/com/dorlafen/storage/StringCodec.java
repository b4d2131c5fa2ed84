package com.dorlafen.storage;

import com.dorlafen.global.LruCache;
import com.dorlafen.global.ParserSettings;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueCodec;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Stores serialized objects by appending them to a file and reads them back
 * by their file offset, optionally through a cache.
 */
public
class StringCodec 
{
    /**
     * Everything below is per instance and not persisted; the record positions handed out by the
     * appends are the only link back to the file contents.
     */
    private transient ParserSettings context;
    private transient OpenOptions config;
    /**
     * Position where the next append starts. It begins at 0 for every instance and is never taken
     * from the file length, so a new instance writes from the start of the file. Only the appends
     * change it, each while holding writeBuffer.
     */
    private transient long offset = 0;
    /**
     * Shared scratch buffers: readBuffer is reused by every read that deserializes, writeBuffer by
     * every append.
     */
    private transient SerialBuffer readBuffer;
    private transient SerialBuffer writeBuffer;
    private transient volatile RandomAccessFile file = null;
    /**
     * Cleared by close, so reads after close skip the cache instead of touching a null cache.
     */
    private transient boolean cacheEnabled;
    private transient LruCache cache;

    protected final transient ValueCodec serializer;

    public StringCodec(ParserSettings context, OpenOptions config,
                       boolean cacheEnabled, ValueCodec serializer)
    {
        this.context = context;
        this.config = config;
        this.cacheEnabled = cacheEnabled;

        readBuffer = new SerialBuffer();
        writeBuffer = new SerialBuffer();
        this.serializer = serializer;
    }

    /**
     * Opens the file and, if enabled, creates the cache on first use. The appends call this but
     * the reads do not, so reads assume an append or this call has already run.
     */
    public void ensureOpen() throws SQLException
    {
        if (file == null) {
            synchronized (this) {
                // Checked again under the lock so two threads that both passed the outer check
                // open the file only once.
                if (file == null) {
                    if (cacheEnabled) {
                        cache = new LruCache(1024, config.cacheOption);
                    }
                    DataSource fm = FileManager.open("Examplesoft", config);
                    try {
                        file = new RandomAccessFile(((FileTableOpener) fm).ft, "rw");
                    } catch (IOException ioe) {
                        throw SQLState.SQLException(ioe.toString(),
                                393216);
                    }
                }
            }
        }
    } // ensureOpen

    /**
     * Lets an unreferenced instance release its file handle; close may run more than once without
     * harm.
     */
    protected void finalize() {
        close();
    }

    /**
     * Closes the file if open and drops the cache.
     */
    public void close() {
        config = null;
        if (file != null) {
            try {
                // A failing close is ignored so that the handle and the cache are still dropped
                // below.
                file.close();
            } catch (IOException ioe){
                // nothing
            }
            file = null;
        }
        if (cache != null) {
            cache = null;
            cacheEnabled = false;
        }
    } // close

    /**
     * Appends an object to the end of this file.
     *
     * <p>Writes the given data as a 4 byte length plus the serialized data
     * at the end of the file.
     *
     * <p>The negated file offset of the written record is stored as 4 bytes
     * into <code>intArray</code> beginning at position <code>intIndex</code>.
     *
     * @param data object to write as 4 byte length plus data
     * @param intArray array to write the 4 byte negated offset to
     * @param intIndex position within <code>intArray</code> to write the
     *		4 byte negated offset to
     * @throws SQLException if serialization or writing fails
     */
    public void appendPrefixed(Object data, byte[] intArray, int intIndex)
        throws SQLException
    {
        ensureOpen();

        synchronized (writeBuffer) {
            // Reserve 4 bytes for the length, which is only known after serialization.
            writeBuffer.setSize(4);
            writeBuffer.writeObject(data, serializer);
            // Back-fill the header with the payload length. Example: a 10 byte payload gives size
            // 14, header 10, and moves offset by 14.
            writeBuffer.putIntAt(0, writeBuffer.size() - 4);
            // Store the record start negated; readers expect the negation of this value. The int
            // cast keeps only the low 32 bits of offset, and a record at offset 0 stores 0.
            ByteCodec.writeInt((int) -offset, intArray, intIndex, 4);

            // offset is advanced only after the write succeeds, so a failed write leaves it in
            // place and the next append reuses the same position.
            synchronized (file) {
                try {
                    file.seek(offset);
                    file.write(writeBuffer.getBuffer(), 0, writeBuffer.size());
                } catch (IOException ex) {
                    throw SQLState.SQLException(ex.toString(),
                            393216);
                }
            }

            // hold the offset for future accesses
            offset += writeBuffer.size();
        }
    } // appendPrefixed

    /**
     * Appends already serialized data to the end of this file.
     *
     * <p>Writes the given serialized data as a 4 byte length plus the
     * serialized data at the end of the file.
     *
     * <p>The negated file offset of the written record is stored as 4 bytes
     * into <code>intArray</code> beginning at position <code>intIndex</code>.
     *
     * @param data serialized data as byte array to write as 4 byte length
     *		plus data
     * @param intArray array to write the 4 byte negated offset to
     * @param intIndex position within <code>intArray</code> to write the
     *		4 byte negated offset to
     * @throws SQLException if writing fails
     */
    public void appendBytes(byte[] data, byte[] intArray, int intIndex)
        throws SQLException
    {
        ensureOpen();

        synchronized (writeBuffer) {
            // Only the first 4 bytes of writeBuffer are used here; its size is whatever the last
            // append left, which is why exactly 4 bytes are written.
            writeBuffer.putIntAt(0, data.length);

            synchronized (file) {
                try {
                    file.seek(offset);
                    file.write(writeBuffer.getBuffer(), 0, 4);
                } catch (IOException ex) {
                    throw SQLState.SQLException(ex.toString(),
                            393216);
                }
            }

            // adapt and hold offset
            ByteCodec.writeInt((int) -offset, intArray, intIndex, 4);
            // The negated start was encoded before this step, so it names the header, not the
            // payload. If the body write below fails, offset already points past the header.
            offset += 4;

            // write data
            synchronized (file) {
                try {
                    file.seek(offset);
                    file.write(data, 0, data.length);
                } catch (IOException ex) {
                    throw SQLState.SQLException(ex.toString(),
                            393216);
                }
            }

            // adapt and hold offset
            offset += data.length;
        }
    } // appendBytes

    /**
     * Gets the object at the given index as 4 bytes length plus serialized
     * object within the file.
     *
     * @param index offset within file to read the 4 byte length of serialized
     *		object from,
     * @return object read at <code>index</code>
     * @throws SQLException if handling file fails
     */
    public Object readObject(int index) throws SQLException {
        // index must be a record start from a prefixed append, i.e. the negation of the value
        // stored in intArray or the value appendObject returned. This variant only looks up the
        // cache and never fills it.
        int l;

        if (cacheEnabled) {
            Object existing = cache.get(index);
            if (existing != null) {
                return existing;
            }
        }

        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    // read header: length of row data
                    file.seek(index);
                    file.read(readBuffer.ensureBuffer(4), 0, 4);
                    // l is the payload length; the payload follows directly after the 4 byte header.
                    l = readBuffer.readIntAt(0);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }
        }

        // advance offset to row data
        index += 4;

        // readBuffer stays locked while it is filled and deserialized, so another read using it
        // cannot overwrite it midway.
        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    // read actual row
                    file.seek(index);
                    file.read(readBuffer.ensureBuffer(l), 0, l);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }
            readBuffer.setSize(l);
            return readBuffer.readObject(serializer);
        }
    } // readObject

    /**
     * Gets the object at the given index as 4 bytes length plus serialized
     * object within the file and keeps it in the cache if enabled.
     *
     * @param index offset within file to read the 4 byte length of serialized
     *		object from,
     * @return object read at <code>index</code>
     * @throws SQLException if handling file fails
     */
    public Object readObjectCached(int index) throws SQLException {
        int l;

        if (cacheEnabled) {
            Object existing = cache.get(index);
            if (existing != null) {
                return existing;
            }
        }

        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    // read header: length of row data
                    file.seek(index);
                    file.read(readBuffer.ensureBuffer(4), 0, 4);
                    l = readBuffer.readIntAt(0);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }
        }

        // advance offset to row data
        index += 4;

        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    // read actual row
                    file.seek(index);
                    file.read(readBuffer.ensureBuffer(l), 0, l);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }
            // keep a cache of the row
            readBuffer.setSize(l);

            if (cacheEnabled) {
                Object obj = readBuffer.readObject(serializer);
                // cache under the record start used for the lookup
                cache.put(index - 4, obj);
                return obj;
            } else {
                return readBuffer.readObject(serializer);
            }
        }
    } // readObjectCached

    /**
     * Gets the serialized object at the given index from the file as
     * byte array.
     *
     * <p>A 4 byte length of the serialized object is read from the file access
     * position <code>index</code> and the serialized object is taken from the
     * following file access position.
     *
     * @param index offset within file to read the 4 byte length of serialized
     *		object from,
     * @return serialized object read at <code>index</code> as byte array
     * @throws SQLException if reading field fails
     */
    public byte[] readBytes(int index) throws SQLException {
        // Returns a new array of exactly the payload length; the cache is not used. A header
        // holding a negative length makes the array allocation throw NegativeArraySizeException.
        int l;

        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    // read header: length of row data
                    file.seek(index);
                    file.read(readBuffer.ensureBuffer(4), 0, 4);
                    l = readBuffer.readIntAt(0);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }
        }

        // advance offset to row data
        byte[] buffer = new byte[l];
        index += 4;

        synchronized (file) {
            try {
                // read actual row
                file.seek(index);
                file.read(buffer, 0, l);
            } catch (IOException e) {
                throw SQLState.SQLException(e.toString(),
                        393216);
            }
        }

        return buffer;
    } // readBytes

    /**
     * Gets a serialized object at the given index from the file as
     * byte array into the given byte array.
     *
     * <p>The serialized object, without its 4 byte length, is read into
     * <code>data</code> beginning at position <code>offset</code>.
     *
     * @param index offset within file to read the 4 byte length of serialized
     *		object from,
     * @param data array to read the serialized object to,
     * @param offset within <code>data</code> to read the serialized
     *		object to,
     * @return length of the serialized object
     * @see #readBytes
     * @throws SQLException if reading file fails
     */
    public int readInto(int index, byte[] data, int offset)
        throws SQLException
    {
        // The parameter offset is the start within data and shadows the append position field,
        // which this method never changes. data needs room for offset plus the payload length.
        int l;

        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    // read header: length of row data
                    file.seek(index);
                    file.read(readBuffer.ensureBuffer(4), 0, 4);
                    l = readBuffer.readIntAt(0);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }
        }

        // advance offset to row data
        index += 4;

        synchronized (file) {
            try {
                // read actual row
                file.seek(index);
                file.read(data, offset, l);
            } catch (IOException e) {
                throw SQLState.SQLException(e.toString(),
                        393216);
            }
        }

        return l;
    } // readInto

    /**
     * Appends an object to the end of this file without a length prefix.
     *
     * <p>Unlike {@link #appendPrefixed}, this method writes a 12 byte
     * reference into <code>intArray</code> beginning at position
     * <code>intIndex</code>:<br>
     * a marker byte of -1, the 8 byte file offset of the serialized
     * <code>data</code> and its length in the remaining 3 bytes.
     *
     * @param data object to write
     * @param intArray array to write the 12 byte reference to
     * @param intIndex position within <code>intArray</code> to write the
     *		12 byte reference to
     * @see #appendPrefixed
     * @throws SQLException if serialization or writing fails
     */
    public void appendRef(Object data, byte[] intArray, int intIndex)
        throws SQLException
    {
        ensureOpen();

        synchronized (writeBuffer) {
            // no length prefix
            writeBuffer.setSize(0);
            writeBuffer.writeObject(data, serializer);

            // intArray is filled only after the write succeeds, so a failed write leaves the
            // reference untouched.
            synchronized (file) {
                try {
                    file.seek(offset);
                    file.write(writeBuffer.getBuffer(), 0, writeBuffer.size());
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }

            // keep type and offset
            intArray[intIndex] = (byte) -1;
            // Reference layout: byte 0 is -1, bytes 1 to 8 the data start, bytes 9 to 11 the
            // length. Three bytes can represent lengths up to 16,777,215. Example: 300 bytes
            // written at offset 4096 give -1, then 4096 in 8 bytes, then 300 in 3 bytes.
            ByteCodec.writeLong(offset, intArray, intIndex + 1, 8);
            // keep a short reference to length
            ByteCodec.writeInt(writeBuffer.size(), intArray, intIndex + 9, 3);

            offset += writeBuffer.size();
        }
    } // appendRef

    /**
     * Appends already serialized data to the end of this file without a
     * length prefix.
     *
     * <p>Like {@link #appendRef}, this method writes a 12 byte reference
     * into <code>intArray</code> beginning at position <code>intIndex</code>:
     * <br>
     * a marker byte of -1, the 8 byte file offset of <code>data</code> and
     * its length in the remaining 3 bytes.
     *
     * @param data serialized data to write
     * @param intArray array to write the 12 byte reference to
     * @param intIndex position within <code>intArray</code> to write the
     *		12 byte reference to
     * @see #appendBytes
     * @see #appendRef
     * @throws SQLException if writing fails
     */
    public void appendRawRef(byte[] data, byte[] intArray, int intIndex)
        throws SQLException
    {
        ensureOpen();

        // writeBuffer itself is not used here; locking it keeps this append from interleaving with
        // the others, which all read and move offset under the same lock.
        synchronized (writeBuffer) {
            synchronized (file) {
                try {
                    file.seek(offset);
                    file.write(data, 0, data.length);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }

            // keep type and offset
            intArray[intIndex] = (byte) -1;
            ByteCodec.writeLong(offset, intArray, intIndex + 1, 8);
            // keep a short reference to length
            ByteCodec.writeInt(data.length, intArray, intIndex + 9, 3);

            offset += data.length;
        }
    } // appendRawRef

    /**
     * Gets the object the given 12 byte reference refers to.
     *
     * <p>The reference at <code>intIndex</code> consists of a marker byte,
     * an 8 byte file offset and a 3 byte length. The bytes at that offset
     * are read and interpreted as serialized object.
     *
     * @param pos array holding the 12 byte reference
     * @param intIndex position of the reference within <code>pos</code>
     * @return object, the serialized form of which was referenced by the
     *		12 byte representation
     * @throws SQLException if accessing file fails
     */
    public Object readRef(byte[] pos, int intIndex) throws SQLException {
        // record is the start of the data itself, there is no length header; the marker byte at
        // intIndex is not checked.
        long record = ByteCodec.readLong(pos, intIndex + 1, 8);
        // The cache is keyed by int, so only positions below Integer.MAX_VALUE are looked up or
        // stored; larger ones always go to the file.
        if (cacheEnabled && record < Integer.MAX_VALUE) {
            Object o = cache.get((int) record);
            if (o != null) {
                return o;
            }
        }

        // Despite its name, this local holds the 3 byte payload length.
        int offset = ByteCodec.readInt(pos, intIndex + 9, 3);

        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    file.seek(record);
                    file.read(readBuffer.ensureBuffer(offset), 0, offset);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }
            readBuffer.setSize(offset);
            return readBuffer.readObject(serializer);
        }
    } // readRef

    /**
     * Gets the object the given 12 byte reference refers to and keeps it in
     * the cache if enabled.
     *
     * <p>The reference at <code>intIndex</code> consists of a marker byte,
     * an 8 byte file offset and a 3 byte length. The bytes at that offset
     * are read and interpreted as serialized object.
     *
     * @param pos array holding the 12 byte reference
     * @param intIndex position of the reference within <code>pos</code>
     * @return object, the serialized form of which was referenced by the
     *		12 byte representation
     * @see #readRef
     * @throws SQLException if accessing file fails
     */
    public Object readRefCached(byte[] pos, int intIndex)
        throws SQLException
    {
        long record = ByteCodec.readLong(pos, intIndex + 1, 8);

        // look up cached object
        if (cacheEnabled && record < Integer.MAX_VALUE) {
            Object o = cache.get((int) record);
            if (o != null) {
                return o;
            }
        }

        int offset = ByteCodec.readInt(pos, intIndex + 9, 3);

        synchronized (readBuffer) {
            synchronized (file) {
                try {
                    file.seek(record);
                    file.read(readBuffer.ensureBuffer(offset), 0, offset);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }
            readBuffer.setSize(offset);

            // Same bound as the lookup, so every key stored here can be found again.
            if (cacheEnabled && record < Integer.MAX_VALUE) {
                Object obj = readBuffer.readObject(serializer);
                cache.put((int) record, obj);
                return obj;
            } else {
                return readBuffer.readObject(serializer);
            }
        }
    } // readRefCached

    /**
     * Gets the serialized object the given 12 byte reference refers to
     * as byte array.
     *
     * <p>The reference at <code>intIndex</code> consists of a marker byte,
     * an 8 byte file offset and a 3 byte length.
     *
     * @param pos array holding the 12 byte reference
     * @param intIndex position of the reference within <code>pos</code>
     * @see #readBytes
     * @return serialized object, referenced by the 12 byte representation
     * @throws SQLException if reading file fails
     */
    public byte[] readRefBytes(byte[] pos, int intIndex) throws SQLException {
        long record = ByteCodec.readLong(pos, intIndex + 1, 8);
        int offset = ByteCodec.readInt(pos, intIndex + 9, 3);
        // Array sized to the stored length; the cache is neither read nor filled.
        byte[] b = new byte[offset];

        synchronized (file) {
            try {
                file.seek(record);
                file.read(b, 0, offset);
            } catch (IOException e) {
                throw SQLState.SQLException(e.toString(),
                        393216);
            }
        }

        return b;
    } // readRefBytes

    /**
     * Gets the serialized object the given 12 byte reference refers to
     * into the given byte array.
     *
     * <p>The reference at <code>intIndex</code> consists of a marker byte,
     * an 8 byte file offset and a 3 byte length. The referenced bytes are
     * read into <code>b</code> beginning at position <code>offset</code>.
     *
     * @param pos array holding the 12 byte reference
     * @param intIndex position of the reference within <code>pos</code>
     * @param b array to read the given serialized data to
     * @param offset offset within <code>b</code> to read the given serialized
     *		data to
     * @return length of the serialized object
     * @see #readInto
     * @see #readRefBytes
     * @throws SQLException if reading file fails
     */
    public int readRefInto(byte[] pos, int intIndex, byte[] b, int offset)
        throws SQLException
    {
        long record = ByteCodec.readLong(pos, intIndex + 1, 8);
        // b needs room for offset plus l bytes.
        int l = ByteCodec.readInt(pos, intIndex + 9, 3);

        synchronized (file) {
            try {
                file.seek(record);
                file.read(b, offset, l);
            } catch (IOException e) {
                throw SQLState.SQLException(e.toString(),
                        393216);
            }
        }
        return l;
    } // readRefInto

    /**
     * Reads the serialized object the given 12 byte reference refers to
     * into the given buffer.
     *
     * <p>The reference at <code>intIndex</code> consists of a marker byte,
     * an 8 byte file offset and a 3 byte length.
     *
     * @param pos array holding the 12 byte reference
     * @param intIndex position of the reference within <code>pos</code>
     * @param buffer buffer to read the serialized object to
     * @param offset offset within <code>buffer</code> to read the serialized
     *		object to
     * @return length of the serialized object
     * @see #readRef
     * @throws SQLException if reading file fails
     */
    public int readRefIntoBuffer(byte[] pos, int intIndex,
                                 SerialBuffer buffer, int offset)
        throws SQLException
    {
        long record = ByteCodec.readLong(pos, intIndex + 1, 8);
        int l = ByteCodec.readInt(pos, intIndex + 9, 3);

        synchronized (file) {
            try {
                file.seek(record);
                // The buffer is grown to hold offset plus l bytes; its size is not set here.
                file.read(buffer.ensureBuffer(offset + l), offset, l);
            } catch (IOException e) {
                throw SQLState.SQLException(e.toString(),
                        393216);
            }
        }
        return l;
    } // readRefIntoBuffer

    /**
     * Gets the object at the given index within this file.
     *
     * <p>The object to return is a 4 byte length plus serialized object
     * within the file.
     *
     * @return object read at <code>pos</code>
     * @param pos offset within file to read the the 4 byte length of object
     * @throws SQLException if accessing this file fails
     */
    public Object readAt(long pos) throws SQLException {
        // pos is a record start as returned by appendObject, not negated. The cache key is the
        // same int record start that readObject and readObjectCached use, so records read either
        // way share entries.
        if (cacheEnabled && pos < Integer.MAX_VALUE) {
            Object o = cache.get((int) pos);
            if (o != null) {
                return o;
            }
        }

        synchronized (readBuffer) {
            int suc;
            synchronized (file) {
                try {
                    // read a first block of up to 512 bytes
                    file.seek(pos);
                    // One read of up to 512 bytes gets the header and, for small records, the
                    // whole payload, saving a second seek. suc is the count actually read, which
                    // is smaller near the end of the file.
                    suc = file.read(readBuffer.ensureBuffer(512), 0, 512);
                } catch (IOException e) {
                    throw SQLState.SQLException(e.toString(),
                            393216);
                }
            }

            // length of the serialized object
            int compressed = ByteCodec.readInt(readBuffer.getBuffer(),
                    0, 4);

            // compressed is the payload length from the header. Example: a 1000 byte payload needs
            // 1004 bytes; if 512 arrived, the remaining 492 are read from pos + 512 into the
            // buffer at index 512.
            if (compressed + 4 > suc) {
                synchronized (file) {
                    try {
                        // read the remainder of the object
                        file.seek(pos + suc);
                        file.read(readBuffer.ensureBuffer(compressed + 4),
                                suc, compressed + 4 - suc);
                    } catch (IOException e) {
                        throw SQLState.SQLException(e.toString(),
                                393216);
                    }
                }
            }

            int[] cursor = SerialBuffer.newCursor();
            // Deserialization starts right after the 4 byte header.
            cursor[0] = 4;

            if (cacheEnabled && pos < Integer.MAX_VALUE) {
                Object obj = SerialBuffer.deserializeValue(
                        readBuffer.getBuffer(), cursor, serializer);
                cache.put((int) pos, obj);
                return obj;
            } else {
                return SerialBuffer.deserializeValue(readBuffer.getBuffer(),
                        cursor, serializer);
            }
        }
    } // readAt

    /**
     * Appends the given data as a 4 byte length plus the serialized data,
     * and always in the last chunk in the file, i.e., the end of the file.
     *
     * <p>This method returns the start of the 4 byte length of the given
     * <code>data</code> instead of writing a position into an array.
     *
     * @param data object to write as 4 byte length plus data
     * @return index within the file, that is the beginning of the 4 byte
     *		length of <code>data</code>
     * @throws SQLException if serialization or writing fails
     */
    public long appendObject(Object data) throws SQLException {
        // Same record layout as appendPrefixed, but the start is returned as a long and not
        // negated, which is the form readAt expects.
        ensureOpen();

        synchronized (writeBuffer) {
            writeBuffer.setSize(4);
            writeBuffer.writeObject(data, serializer);
            writeBuffer.putIntAt(0, writeBuffer.size() - 4);

            // Captured before the write so the caller gets the position of the header.
            long l = offset;
            synchronized (file) {
                try {
                    file.seek(offset);
                    file.write(writeBuffer.getBuffer(), 0, writeBuffer.size());
                } catch (IOException ex) {
                    throw SQLState.SQLException(ex.toString(),
                            393216);
                }
            }

            // hold the offset for future accesses
            offset += writeBuffer.size();
            return l;
        }
    } // appendObject

}
