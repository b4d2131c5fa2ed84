/*
 * Spills values into a temporary stream that is opened on first write, appending each record at
 * writePosition and giving the caller a reference to find it again. Records come in two layouts.
 * One is a 4-byte length prefix followed by the serialized value; its offset is either returned or
 * stored negated in a 4-byte slot. The other is an unprefixed value whose offset and length are
 * packed into a 12-byte reference made of a marker, an 8-byte offset and a 3-byte length. Writes
 * synchronize on writeBuffer and decoding reads synchronize on readBuffer. When caching is on,
 * decoded values are kept in a PageCache keyed by record offset. The read methods use blob
 * directly, so a write must already have opened it.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.EvalContext;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.PageCache;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;

import java.sql.SQLException;

public class LobStore {
    /**
     * Offset of the next free byte. It only grows, so a record, once written, is never overwritten
     * by a later append.
     */
    private transient long writePosition = 0L;
    /**
     * volatile so that the double-checked test in ensureInitialized sees a fully assigned stream.
     */
    private transient volatile AbstractLobStream blob = null;
    private transient PageCache pageCache;
    private transient EvalContext context;
    /**
     * Turned off by close, so cache lookups stop once the cache has been dropped.
     */
    private transient boolean useCache;
    private transient Session session;
    private transient ByteArrayBuffer readBuffer;
    private transient ByteArrayBuffer writeBuffer;
    protected final transient ValueHandler serializer;

    /**
     * No file is created here; the temporary stream is opened on the first write.
     */
    public LobStore(EvalContext ctx, Session session, boolean canCache, ValueHandler serializer) {
        this.context = ctx;
        this.session = session;
        this.useCache = canCache;
        this.readBuffer = new ByteArrayBuffer();
        this.writeBuffer = new ByteArrayBuffer();
        this.serializer = serializer;
    }

    /**
     * The null test is repeated inside the lock so that only one thread opens the file. The cache
     * is created before blob is assigned.
     */
    public void ensureInitialized() throws SQLException {
        if (blob == null)
            synchronized (this) {
                if (blob == null) {
                    if (useCache)
                        pageCache = new PageCache(1024, session.cacheSettings);
                    blob = FileOpener.open(FileOpener.createTempFile("Velmora", session), 3, 4096, session, 64);
                }
            }
    }

    protected void finalize() {
        close();
    }

    /**
     * Flush errors are ignored, and the stream and cache references are dropped. writePosition is
     * not reset.
     */
    public void close() {
          session = null;
        if (blob != null) {
            try {
                blob.flush();
            } catch (SQLException sQLException) {
            }
            blob = null;
        }
        if (pageCache != null) {
            pageCache = null;
            useCache = false;
        }
    }

    // Stores the value with a 4-byte length prefix; the negated offset is written into pk.
    public void appendPrefixedObject(Object value, byte[] pk, int posOfOffset) throws SQLException {
        ensureInitialized();
        synchronized (writeBuffer) {
            // Four bytes are reserved for the prefix and the value is serialized after them. The
            // prefix is then filled in with the serialized size, that is length - 4.
            writeBuffer.setLength(4);
            ValueSerializer.writeValue(writeBuffer, value, serializer);
            writeBuffer.setIntAt(0, writeBuffer.length() - 4);
            // The slot holds the negated offset of the prefix; a record at 1000 is stored as
            // -1000. The int cast limits which offsets can be stored.
            ByteCodec.writeInt((int) -writePosition, pk, posOfOffset, 4);

            blob.writeAt(writePosition, writeBuffer.getBuffer(), 0, writeBuffer.length());
            writePosition += writeBuffer.length();
        }
    }

    /**
     * Uses the same prefixed layout as appendPrefixedObject, writing the prefix straight to the
     * stream and then the data, so readByteArray and readBytesInto can read the record back.
     */
    public void appendBytesWithHeader(byte[] data, byte[] pk, int posOfOffset) throws SQLException {
        ensureInitialized();
        synchronized (writeBuffer) {
            blob.writeIntAt(writePosition, data.length);
            writeBuffer.setIntAt(0, data.length);
            ByteCodec.writeInt((int) -writePosition, pk, posOfOffset, 4);
            writePosition += 4L;
            blob.writeAt(writePosition, data, 0, data.length);
            writePosition += data.length;
        }
    }

    /**
     * offset points at the length prefix. On a cache hit the value is removed from the cache, so a
     * second read of the same offset decodes from the file again.
     */
    public Object readObject(int offset) throws SQLException {
        if (this.useCache) {
            Object value = this.pageCache.remove(offset);
            if (value != null)
                return value;
        }

        int strLen = blob.readInt(offset);
        offset += 4;

        synchronized (readBuffer) {
            byte[] escaped = readBuffer.reserve(strLen);
            blob.readAt(offset, escaped, 0, strLen);
            readBuffer.setLength(strLen);
            return ValueSerializer.readValue(readBuffer, serializer);
        }
    }

    /**
     * The cache is keyed by the prefix offset (offset - 4 after the += 4 step), which is the same
     * key readObject looks up. A hit here leaves the value cached.
     */
    public Object readAndCacheObject(int offset) throws SQLException {
        if (this.useCache) {
            Object value = this.pageCache.get(offset);
            if (value != null)
                return value;
        }

        int strLen = blob.readInt(offset);
        offset += 4;

        synchronized (readBuffer) {
            byte[] escaped = readBuffer.reserve(strLen);
            blob.readAt(offset, escaped, 0, strLen);
            readBuffer.setLength(strLen);
            if (this.useCache) {
                Object value = ValueSerializer.readValue(readBuffer, serializer);
                pageCache.put(offset - 4, value);
                return value;
            }
            return ValueSerializer.readValue(readBuffer, serializer);
        }
    }

    /**
     * Allocates exactly the length stored in the prefix and fills it from the bytes that follow.
     */
    public byte[] readByteArray(int offset) throws SQLException {
        int len = blob.readInt(offset);
        byte[] data = new byte[len];
        offset += 4;
        blob.readAt(offset, data, 0, len);
        return data;
    }

    /**
     * A size of 0 or less, or one larger than the stored length, means the whole record. The
     * stored length is returned either way; for a 50-byte record read with size 20, 20 bytes are
     * copied and 50 is returned.
     */
    public int readBytesInto(int offset, byte[] dest, int pos, int size) throws SQLException {
        int len = blob.readInt(offset);
        offset += 4;
        if (size <= 0 || size > len)
            size = len;
        blob.readAt(offset, dest, pos, size);
        return len;
    }

    // Reference layout in data: marker byte -1, 8-byte offset, 3-byte length.
    public void writeIndexedObject(Object value, byte[] data, int pos) throws SQLException {
        ensureInitialized();
        synchronized (writeBuffer) {
            writeBuffer.setLength(0);
            ValueSerializer.writeValue(writeBuffer, value, serializer);
            blob.writeAt(writePosition, writeBuffer.getBuffer(), 0, writeBuffer.length());
            // The reference takes 12 bytes from pos: the marker, the offset at pos+1 and the
            // length at pos+9. The 3-byte length bounds the record sizes it can describe.
            data[pos] = -1;
            ByteCodec.writeLong(writePosition, data, pos + 1, 8);
            ByteCodec.writeInt(writeBuffer.length(), data, pos + 9, 3);
            writePosition += writeBuffer.length();
        }
    }

    /**
     * Writes raw bytes without a prefix and describes them with the same 12-byte reference.
     */
    public void writeIndexedBytes(byte[] value, byte[] data, int pos) throws SQLException {
        ensureInitialized();
        synchronized (writeBuffer) {
            blob.writeAt(writePosition, value, 0, value.length);
            data[pos] = -1;
            ByteCodec.writeLong(writePosition, data, pos + 1, 8);
            ByteCodec.writeInt(value.length, data, pos + 9, 3);
            writePosition += value.length;
        }
    }

    public Object readIndexedObject(byte[] pk, int posOfOffset) throws SQLException {
        // The offset is read at posOfOffset+1, skipping the marker byte. The cache is used only
        // for offsets below Integer.MAX_VALUE, and a hit removes the entry.
        long offset = ByteCodec.readLong(pk, posOfOffset + 1, 8);
        if (this.useCache && offset < Integer.MAX_VALUE) {
            Object value = this.pageCache.remove(offset);
            if (value != null)
                return value;
        }

        int strLen = ByteCodec.readInt(pk, posOfOffset + 9, 3);

        synchronized (readBuffer) {
            byte[] escaped = readBuffer.reserve(strLen);
            blob.readAt(offset, escaped, 0, strLen);
            readBuffer.setLength(strLen);
            return ValueSerializer.readValue(readBuffer, serializer);
        }
    }

    public Object readIndexedObjectAndCache(byte[] pk, int posOfOffset) throws SQLException {
        // Same as readIndexedObject, except that a cache hit keeps the entry and a freshly decoded
        // value is added to the cache.
        long offset = ByteCodec.readLong(pk, posOfOffset + 1, 8);
        if (this.useCache && offset < Integer.MAX_VALUE) {
            Object value = this.pageCache.get(offset);
            if (value != null)
                return value;
        }

        int strLen = ByteCodec.readInt(pk, posOfOffset + 9, 3);

        synchronized (readBuffer) {
            byte[] escaped = readBuffer.reserve(strLen);
            blob.readAt(offset, escaped, 0, strLen);
            readBuffer.setLength(strLen);
            if (this.useCache && offset < Integer.MAX_VALUE) {
                Object value = ValueSerializer.readValue(readBuffer, serializer);
                pageCache.put(offset, value);
                return value;
            }
            return ValueSerializer.readValue(readBuffer, serializer);
        }
    }

    public byte[] readIndexedBytes(byte[] pk, int posOfOffset) throws SQLException {
        long offset = ByteCodec.readLong(pk, posOfOffset + 1, 8);
        int len = ByteCodec.readInt(pk, posOfOffset + 9, 3);
        byte[] data = new byte[len];
        blob.readAt(offset, data, 0, len);
        return data;
    }

    /**
     * The clamping and return value follow readBytesInto: the stored length comes back even when
     * fewer bytes were copied.
     */
    public int readIndexedBytesInto(byte[] pk, int posOfOffset, byte[] dest, int pos, int size) throws SQLException {
        long offset = ByteCodec.readLong(pk, posOfOffset + 1, 8);
        int len = ByteCodec.readInt(pk, posOfOffset + 9, 3);
        if (size <= 0 || size > len)
            size = len;
        // dest needs room for size bytes from pos.
        blob.readAt(offset, dest, pos, size);
        return len;
    }

    public int readIndexedBytesToBuffer(byte[] pk, int posOfOffset, ByteArrayBuffer dest, int pos) throws SQLException {
        long offset = ByteCodec.readLong(pk, posOfOffset + 1, 8);
        int len = ByteCodec.readInt(pk, posOfOffset + 9, 3);
        // The buffer is grown to pos + len so that the read at pos fits.
        byte[] buf = dest.reserve(pos + len);
        blob.readAt(offset, buf, pos, len);
        return len;
    }

    /**
     * Reads prefixed records such as those from appendObject, addressed by their full long offset.
     */
    public Object readObjectAtOffset(long offset) throws SQLException {
        if (this.useCache && offset < Integer.MAX_VALUE) {
            Object value = this.pageCache.get(offset);
            if (value != null)
                return value;
        }

        synchronized (readBuffer) {
            // Read a first chunk, then the rest if the length prefix says the value is longer.
            int totalRead = blob.readAt(offset, readBuffer.reserve(512), 0, 512);
            // The length prefix is in the first 4 bytes. If the value reaches past the first
            // 512-byte read, the remainder is read in behind what already arrived; for example, a
            // 1000-byte value needs a first read of 512 and then 492 more from offset+512.
            int dataLen = ByteCodec.readInt(readBuffer.getBuffer(), 0, 4);
            if (dataLen + 4 > totalRead) {
                blob.readAt(offset + totalRead, readBuffer.reserve(dataLen + 4), totalRead, dataLen + 4 - totalRead);
            }
            // Decoding starts at index 4, just past the prefix.
            ByteCursor cursor = new ByteCursor(4);
            if (this.useCache && offset < Integer.MAX_VALUE) {
                Object value = ValueSerializer.readValue(readBuffer.getBuffer(), cursor, serializer);
                pageCache.put(offset, value);
                return value;
            }
            return ValueSerializer.readValue(readBuffer.getBuffer(), cursor, serializer);
        }
    }

    /**
     * Writes the same layout as appendPrefixedObject but returns the offset as a long, which
     * readObjectAtOffset accepts.
     */
    public long appendObject(Object value) throws SQLException {
        ensureInitialized();
        synchronized (writeBuffer) {
            writeBuffer.setLength(4);
            ValueSerializer.writeValue(writeBuffer, value, serializer);
            writeBuffer.setIntAt(0, writeBuffer.length() - 4);

            long offset = writePosition;

            blob.writeAt(writePosition, writeBuffer.getBuffer(), 0, writeBuffer.length());
            writePosition += writeBuffer.length();
            return offset;
        }
    }
}
