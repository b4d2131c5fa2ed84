package com.dorlafen.sql;

import com.dorlafen.archive.BlobInputStream;
import com.dorlafen.archive.BlobReader;
import com.dorlafen.archive.DataAccess;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.SQLState;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * This class implements the Blob interface as a read-only BLOB.
 */
public class ReadOnlyBlob implements Blob {
    private DataAccess blobSource;
    private BlobReader blobReader;

    /*
     * Throws a SQLException if this Blob is closed
     * @throws SQLException if this Blob is closed
     */
    private synchronized void checkOpen() throws SQLException {
        if (blobSource == null)
            throw SQLState.SQLException("Invalid operation on closed BLOB", 139264);
    }

    /**
     * Constructor.
     *
     *
     * @param sourceStream the source the BLOB bytes are read from
     * @param length the reader for the contents of this SQL BLOB
     */
    public ReadOnlyBlob(DataAccess sourceStream, BlobReader length) {
        this.blobSource = sourceStream;
        this.blobReader = length;
    }

    /**
     * Returns the length of this SQL BLOB in bytes.
     */
    public long length() throws SQLException {
        return blobReader.length();
    }

    /**
     * Returns as an octet array the specified subarray of this SQL BLOB.
     *
     * @param pos the position in this BLOB object at which to start reading
     * @param len the number of consecutive bytes to be copied
     * @return array of bytes containing the specified subarray of this SQL
     * BLOB
     * @exception SQLException if pos is less than 1 or greater than the
     *  length of this BLOB
     */
    public byte[] getBytes(long pos, int len) throws SQLException {
        // Positions are 1-based; pos equal to the length is allowed and reads one byte.
        if ((pos > blobReader.length()) || (pos < 1L)) {
            throw SQLState.SQLException(new StringBuffer().
                    append("Position 'pos' can not be < 1 or >").append(blobReader.length()).toString(), 217353);
        }
        // Clips len to the bytes remaining: length 10, pos 8 and len 5 give 3.
        if (len > blobReader.length() - pos + 1L) {
            len = (int) (blobReader.length() - pos + 1L);
        }
        byte[] bytes = new byte[len];

        // The reader takes a 0-based offset.
        int bytesRead = blobReader.read((int) (pos - 1L), bytes, 0, len, blobSource);

        // A short read returns a shorter array, not a zero-padded one.
        if (bytesRead != len) {
            bytes = ArrayUtils.subArray(bytes, 0, bytesRead);
        }
        return bytes;
    }

    /**
     * Returns an input stream for this SQL BLOB object.
     *
     *
     * @return a binary input stream with which to read the BLOB value
     * @exception SQLException if a database error occurs
     */
    public InputStream getBinaryStream() throws SQLException {
        return new BlobInputStream(blobSource, blobReader);
    }

    /**
     * Determines the position of a specified byte subarray in the SQL BLOB.
     *
     *
     * @param pattern the byte subarray for which to search
     * @param start the first position at which to begin searching
     * @return the position at which the specified subarray occurs, or -1
     *  if there is no such position
     * @exception SQLException if a database error occurs
     */
    public long position(byte[] pattern, long start) throws SQLException {
        return findBytes(blobSource, blobReader, pattern, start);
    }

    protected static long findBytes(DataAccess in, BlobReader length, byte[] pattern, long start) throws SQLException {
        if ((start > length.length()) || (start < 1L)) {
            throw SQLState.SQLException(new StringBuffer().
                    append("Starting position for search can not be < 1 or >").append(length.length()).toString(), 217353);
        }

        // Tries each start offset and stops once fewer bytes remain than the pattern holds. A
        // 10-byte blob and 3-byte pattern stop after offset 7.
        for (long mByte = start - 1L; (mByte < length.length()) && (pattern.length <= length.length() - mByte); mByte += 1L) {
            // Masking with 0xFF compares pattern bytes as 0..255, as readUnsignedByteAt returns
            // them.
            if (in.readUnsignedByteAt(mByte) == (pattern[0] & 0xFF)) {
                boolean foundMatch = true;

                for (int j = 1; j < pattern.length; j++) {
                    if (in.readUnsignedByteAt(mByte + j) !=
                            (pattern[j] & 0xFF)) {
                        foundMatch = false;
                        break;
                    }
                }
                if (foundMatch) {

                    // Converts the 0-based offset back to a 1-based position.
                    return mByte + 1L;
                }
            }
        }
        return -1L;
    }

    /**
     * Determines the position of a specified SQL BLOB pattern in the SQL
     * BLOB.
     *
     * @param pattern the SQL BLOB for which to search
     * @param start the first position at which to begin searching; the
     * position of the first byte in the BLOB value is 1
     * @return the position at which the pattern appears, else -1
     * @exception SQLException if a database error occurs
     */
    public long position(Blob pattern, long start) throws SQLException {
        // The same scan as findBytes, but the pattern is read one byte at a time through its own
        // 1-based getBytes.
        if ((start > blobReader.length()) || (start < 1L)) {
            throw SQLState.SQLException(new StringBuffer().
                    append("Starting position for search can not be < 1 or >").append(blobReader.length()).toString(), 217353);
        }

        for (long mByte = start - 1L; (mByte < blobReader.length()) && (pattern.length() <= blobReader.length() - mByte); mByte += 1L) {
            if (blobSource.readUnsignedByteAt(mByte) == (pattern.getBytes(1L, 1)[0] & 0xFF)) {
                boolean foundMatch = true;

                for (int j = 1; j < pattern.length(); j++) {
                    if (blobSource.readUnsignedByteAt(mByte + j) !=
                            (pattern.getBytes(j + 1, 1)[0] & 0xFF)) {
                        foundMatch = false;
                        break;
                    }
                }
                if (foundMatch) {
                    return mByte + 1L;
                }
            }
        }
        return -1L;
    }

    public String toString() {
        return new StringBuffer().append("ReadOnlyBlob@").
                append(Integer.toHexString(hashCode())).toString();
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        // A null array counts as length 0. Every setter and truncate throws
        // UnsupportedOperationException, so this Blob cannot be changed.
        return setBytes(pos, bytes, 0, bytes == null ? 0 : bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new UnsupportedOperationException(
                "Method setBytes() not yet implemented.");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new UnsupportedOperationException(
                "Method setBinaryStream() not yet implemented.");
    }

    public void truncate(long pos) throws SQLException {
        throw new UnsupportedOperationException(
                "Method truncate() not yet implemented.");
    }

    public synchronized void free() throws SQLException {
        blobSource = null;
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        if ((length < 0L) || (pos + length > blobReader.length() + 1L)) {
            throw SQLState.SQLException(new StringBuffer().
                    append("Length 'length' can not be < 0 or reach past ").append(blobReader.length()).toString(), 217353);
        }
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }
}
