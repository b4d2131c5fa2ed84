package com.dorlafen.storage;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A special file used to store large objects as records of a fixed record size.
 * A 256-byte header holds a text banner and, at offset 128, a marker byte, the data offset,
 * the record size and the record count.
 *
 * <pre>
 *   byte 0:      bits 0-2: byte count of the stored length
 *                bits 3-5: byte count of the raw length
 *                bit 6:    chained record
 *                bit 7:    compressed content
 *   byte 1:      0
 *   bytes 2-3:   type code
 *   then:        stored length, raw length, content
 * </pre>
 */
public class LargeObjectFile
{
    /**
     * Copied to offset 0 of the header block. It must end before MARKER_OFFSET, or the marker and
     * numbers written later overwrite its tail. getBytes() uses the platform default charset.
     */
    private static final byte[] HEADER = (
          "Zarvox's Large Object File\r\n"
        + "Please don't modify manually any byte, otherwise it's possible to lose data!\r\n"
    ).getBytes();
    
    private static final byte MARKER_VALUE = 29;
    private static final int BLOCK_SIZE = 256;
    private static final int MIN_RECORD_SIZE = 64;

    // the position where system information record begins.
    private static final int MARKER_OFFSET = 128;


    // related object instances.
    private AbstractLobStream file = null;
    private FileNode locator = null;
    
    // settings head.
    private int dataOffset;
    private int recordSize;
    /**
     * Next free location. It starts at 1 because location 1 is the first record after the data
     * offset.
     */
    private int recordCount;

    // how many records are needed to hold MIN_RECORD_SIZE bytes.
    private int blockCount;

    // temporary buffer used to send data to the file.
    private byte[] headerBuffer = new byte[20];

    public FileNode getLocator(){ return locator; }

    /** reserve enough records for length bytes, and returns the first reserved location. */
    private int allocateRecords(int length){
        // Rounds up to whole records. With recordSize 64, 130 bytes take 3 records, and the next
        // call starts 3 locations later.
        int location = recordCount;
        recordCount += length / recordSize;
        if (length % recordSize != 0) recordCount ++;
        return location;
    }
    
    /**
     * Closes the file when it is garbage collected.
     */
    protected void finalize() throws SQLException
    {
        close();
    }

    /** Closes the file and stop operations related to it. */
    public synchronized void close() throws SQLException
    {
        if (this.file != null)
        {
            // Persists the record count to bytes 137-140, so a reopened file continues after the
            // last record.
            this.file.writeIntAt(MARKER_OFFSET + (9), this.recordCount);
            
            this.file.flush();
            this.file.close();

            // With file cleared, a later close, including one from finalize, does nothing.
            this.file = null;
            this.locator = null;
        }
    }
    
    /** Lock a range of bytes.*/
    protected LobResource acquireLock(boolean shared, int lockTimeout) throws SQLException
    {
        try 
        {
            // Uses the segment at 0 with length 4 as the lock region. Any SQLException is reported
            // as a lock held by another process.
            return file.openSegment(null, 0L, 4L, shared, lockTimeout);
        } 
        catch(SQLException e) {
            throw SQLState.SQLException("Large Object File "+file+" has been locked by another process", 721152);
        }
    }

    /**
     * the structure of information record is:
     * 128:     MARKER_VALUE
     * 129-132: offset to large objects
     * 133-136: record size
     * 137-140: current record count.
     *
     */
    public LargeObjectFile(FileNode file, int storeScope, int openMode, Session descriptor) throws SQLException
    {
        this.locator = file;
        this.file = FileOpener.open(file, storeScope, openMode, descriptor);

        // Fills 20 bytes from offset 128: buffer[0] is the marker, 1-4 the data offset, 5-8 the
        // record size and 9-12 the record count.
        this.file.readBytesAt(MARKER_OFFSET, this.headerBuffer);

        this.dataOffset = ByteCodec.readInt(this.headerBuffer, 1, 4);
        this.recordSize = ByteCodec.readInt(this.headerBuffer, 5, 4);
        this.recordCount = ByteCodec.readInt(this.headerBuffer, 9, 4);

        // validate the file flag & record count value.
        if (! (this.headerBuffer[0] == MARKER_VALUE && dataOffset == BLOCK_SIZE && this.recordSize >= 1 && this.recordCount > 0))
            throw SQLState.SQLException("Zarvox doesn't know that kind large object file.", 786689);
        
        // how many records are needed to hold MIN_RECORD_SIZE bytes.
        this.blockCount = 0; 
        // Smallest count with count * recordSize >= 64. recordSize 20 gives 4; recordSize 64 or
        // 100 gives 1.
        for (; (this.blockCount) * this.recordSize < MIN_RECORD_SIZE; this.blockCount++);
    }

    public synchronized void setCount(int count) throws SQLException {
        file.truncateTo(count);
    }
    
    /**
     * Create a template data of large object.
     * Large object file is then created according to this template.
     */
    public static final byte[] createTemplateData(int recSize) throws SQLException
    {
        // normalize raw row size with the minimum row size.
        if (recSize <= 20) recSize = MIN_RECORD_SIZE; 

        byte[] result = new byte[BLOCK_SIZE];
        ArrayUtils.copyInto(HEADER, result, 0);
        result[MARKER_OFFSET] = MARKER_VALUE;

        // append the LOB indexes content.
        ByteCodec.writeInt(BLOCK_SIZE, result, MARKER_OFFSET+1, 4);
        ByteCodec.writeInt(recSize, result, MARKER_OFFSET + (5), 4);
        // The count starts at 1, the first free location.
        ByteCodec.writeInt(1, result, MARKER_OFFSET + (9), 4);

        return result;
    }
    
    /** Create a temporary file used to store large object.*/ 
    public FileNode createTemplateFile(int openMode, Session descriptor) throws SQLException
    {
        // The new file goes into the locator's parent directory and gets this file's record size.
        FileNode result = this.locator.createTemp("TMPL", this.locator.getParent());
        FileOpener.initialize(result, createTemplateData((short)this.recordSize), openMode, descriptor);
        return result;
    }

    /**
     * Returns the file offset of a specific location. location 1 is the first record after the data offset.
     */
    private long recordOffset(int location)
    {
        // Location 1 maps to dataOffset. With offset 256 and recordSize 64, location 3 starts at
        // 384. The long cast keeps large locations from overflowing int.
        return this.dataOffset + (long)(location -1) * this.recordSize;
    }

    /**
     * Read a record from file and returns its content, or null for a location below 1.
     */
    public byte[] read(int location) throws SQLException
    {
        // Locations start at 1, so 0 and negatives mean no record.
        if (location <1 )
        {
            return null;
        }
        else
        {
            ByteArrayBuffer stream = new ByteArrayBuffer();
            readInto(stream, location);
            return stream.toByteArray();
        }
    }
    
    /**
     * Read the content of a record, following chained records, into the stream.
     */ 
    public synchronized void readInto(ByteArrayBuffer stream, int location) throws SQLException
    {
        // seek to the position before starting reading header.
        long offset = recordOffset(location) ;
        // headerBuffer is shared state. readInto, writeRecord and close are synchronized so the
        // buffer is not overwritten mid-record.
        this.file.readBytesAt(offset, headerBuffer);

        // decode the record header.
        byte precision = (byte)(headerBuffer[0] & 7);
        byte scale = (byte)((headerBuffer[0] >>> 3) & 7);
        boolean compressed = (headerBuffer[0] & 128) != 0;  
        boolean chainExists = (headerBuffer[0] & 64) != 0;

        ByteCodec.readInt(this.headerBuffer, 2,  2);
        int indent = 4; // skip flags and type code.
        int rawSize = ByteCodec.readInt(headerBuffer, indent, precision);
        indent += precision;
        int compressedSize = ByteCodec.readInt(headerBuffer, indent, scale);
        indent += scale;

        // analyze the chain data.
        if (chainExists)
        {
            // increase indent so we'll point behind the next chain reference.
            indent += 4;
        } 
        
        // load the raw data from file.
        int writeOffset = readChunk(file, offset + indent, compressed, stream.reserve(Math.max(rawSize, compressedSize)), 0, rawSize);

        // read all chain data into stream, using chain pointer in <em>headerBuffer</em>.
        if (chainExists)
        {
            int nextLoc;
            // A link of 0 or less ends the chain.
            while ( (nextLoc = ByteCodec.readInt(headerBuffer, indent -4, 4)) > 0)
            {
                // prepare loading the next chain.
                offset = recordOffset(nextLoc) ;
                file.readAt(offset, this.headerBuffer, 0, 13);

                // the following block must be kept consistent with first block.
                precision = (byte)(this.headerBuffer[0] & 7);
                compressed = (this.headerBuffer[0] & 128) != 0;  
                indent = 2;
                compressedSize = ByteCodec.readInt(headerBuffer, indent, precision);
                indent += precision;
                indent += 4;

                // continue to read the content of current chain.
                writeOffset = readChunk(file, offset + indent, compressed, stream.array(), writeOffset, compressedSize);
            }
        } // end of nextLoc > 0
        
        // Sets the length to the bytes actually produced, which can differ from the reserved size.
        stream.setLength(writeOffset);
    }
    
    /**
     * Read data chunk from file and then decompress it if needed. Returns the new write offset.
     */
    private static int readChunk(AbstractLobStream file, long offset, boolean compressed, byte[] result, int writeOffset, int compressedSize) throws SQLException {
        
        // readAt may return fewer bytes than asked. A count of 0 or less leaves writeOffset
        // unchanged.
        int readCount = file.readAt(offset, result, writeOffset, compressedSize);
        if (readCount > 0)
        {
            if (compressed) {
                ByteArrayBuffer stream = new ByteArrayBuffer(compressedSize);
                int len = ByteCodec.inflateInto(result, writeOffset, readCount, stream);
                if (len > 0) {
                    // Inflated bytes overwrite the compressed ones at writeOffset, so result needs
                    // room for the inflated size.
                    ArrayUtils.copyInto(stream.array(), result, writeOffset, len);
                    writeOffset += len;
                }
            }
            else {
                writeOffset += readCount;
            }
        }
        return writeOffset;
    }
    
    /**
     * Calculate how many bytes the given integer value costs.
     */
    private static final int byteCount(int value){
        // 0 gives 0, 255 gives 1, 256 gives 2 and 70000 gives 3; negative values give 0.
        int result = 0;
        while (value > 0){
            result ++;
            value >>>= 8;
        }
        return result;
    }

    /**
     * Write the given content to a new record under a lock, and returns its location.
     */
    public synchronized int writeRecord(int typeCode, byte[] content,  int pos, int len, boolean compress, int lockSpan) throws SQLException{
        // The lock is released in finally even when writeChunk throws.
        LobResource lock = acquireLock(false, lockSpan);
        try {
            return writeChunk(typeCode, content, pos, len, compress);
        }
        finally {
            LobResource.releaseQuietly(lock);
        }
    }
    
    /**
     * Internal implementation of writeRecord without locking.
     */ 
    private int writeChunk(int typeCode, byte[] content,  int pos, int len, boolean compress) throws SQLException{
        int rawSize = len;
        int actualSize = len;

        boolean compressed = false;
        // Compression is tried only for content longer than MIN_RECORD_SIZE.
        if (compress && len > MIN_RECORD_SIZE) {
            byte[] data = ByteCodec.compressRange(content, pos, actualSize);
            // With recordSize 96, a 100-byte value compressing to 120 bytes is still kept
            // compressed, since 120 < 100 + 32.
            if (data.length < len + this.recordSize / 3) 
            {
                // keep the compressed form unless it grows past the raw size by a third of a record.
                compressed = true;
                content = data;
                pos = 0;
                actualSize = data.length;
            }
        }

        int precision = byteCount(actualSize);
        int scale = byteCount(rawSize);
        
        if (precision > 7 || scale > 7) {
            throw SQLState.SQLException(rawSize + " bytes is too big to store in large object file.", 139264);
        }
        
        // Bits 0-2 hold the stored-length byte count, bits 3-5 the raw-length byte count and bit 7
        // compression. Bit 6 (chain) is never set here.
        this.headerBuffer[0] = (byte)(precision + (scale << 3));
        if (compressed) this.headerBuffer[0] |= 128;
        
        this.headerBuffer[1] = 0;
        
        ByteCodec.writeInt(typeCode, this.headerBuffer, 2, 2);
        int indent = 4;
        ByteCodec.writeInt(actualSize, this.headerBuffer, indent, precision);
        indent += precision;
        ByteCodec.writeInt(rawSize, this.headerBuffer, indent, scale);
        indent += scale;

        // Header and content are allocated together so the record is contiguous. For 100 raw
        // bytes, 4+1+1+100 = 106 bytes take 2 records of 64.
        int location = allocateRecords(indent + actualSize);
        long offset = recordOffset(location);
        file.writeAt(offset, this.headerBuffer, 0, indent);
        file.writeAt(offset + indent, content, pos, actualSize);

        return location;
    }

    /** clear file and make it empty. */
    public synchronized int reset() throws SQLException
    {
        // Resets the next location to 1 and cuts the file at the data offset, keeping the 256-byte
        // header.
        this.recordCount = 1;
        this.file.writeIntAt(MARKER_OFFSET + (9), this.recordCount);
        this.file.truncateAt(this.dataOffset);
        return 1;
    }
}
