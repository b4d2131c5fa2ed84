package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.LobDescriptor;
import com.dorlafen.storage.LobSource;
import com.dorlafen.storage.LobInputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * <p>Title: </p>
 * <p>Description: A BLOB (Binary Large Object) that is simply a read-only wrapper of an existing Blob</p>
 */

public class ReadOnlyBlob implements Blob {
    private LobDescriptor lobData;
    private AbstractLobStream lobSource;

    ///////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////////////////////////////////////////////////////////////

    private synchronized void checkOpen() throws SQLException {
        // A null lobSource marks this BLOB as closed.
        if (lobSource == null) {
            throw SQLState.SQLException("Invalid operation on closed BLOB", 139264);
        }
    }

    /**
     * Create a BLOB that wraps an existing BLOB. Perform operations on the new
     * BLOB that don't change its state.
     *
     * @param lobSource The storage space for the LOB from which the Blob reads.
     * @param lobData   The data (pointers) for the LOB, such as lob size, lob pointer, etc.
     */
    public ReadOnlyBlob(AbstractLobStream lobSource, LobDescriptor lobData) {
        // Both objects are kept by reference, not copied.
        this.lobSource = lobSource;
        this.lobData = lobData;
    }

    /**
     * Get the length of the wrapper BLOB -- pass it through to the wrapped BLOB.
     *
     * @return The length of the wrapper BLOB as specified in <code>java.sql.Blob</code>.
     */
    public long length() throws SQLException {
        return lobData.length();
    }

    /**
     * Get the specified bytes from the wrapper BLOB -- pass through to wrapped BLOB.
     *
     * @param pos    The position to start at.
     * @param length The length of the section.
     * @return The byte[] requested.
     * @see java.sql.Blob
     */
    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] retVal;

        retVal = null;
        // pos is 1-based and valid from 1 up to the length inclusive.
        if ((pos > lobData.length()) || (pos < 1)) {
            throw SQLState.SQLException(new StringBuffer()
                    .append("Position 'pos' can not be < 1 or >")
                    .append(lobData.length()).toString(), 217353);
        }
        // The request is clipped to the bytes remaining: with 10 bytes, pos 8 and length 5, only 3
        // bytes are read.
        if (length > (lobData.length() - pos + 1)) {
            length = (int) (lobData.length() - pos + 1);
        }
        retVal = new byte[length];

        // Position 1, getBytes start index is zero.
        int byteCount = lobData.read((int) (pos - 1), retVal, 0, length, lobSource);
        // The read may return fewer bytes than asked for; the result is then trimmed to the bytes
        // actually read.
        if (byteCount != length) {
            retVal = ArrayUtils.subArray(retVal, 0, byteCount);
        }

        return retVal;
    }

    /**
     * Get an InputStream from the wrapper BLOB -- pass through to wrapped BLOB.
     *
     * @see java.sql.Blob
     */
    public InputStream getBinaryStream() throws SQLException {
        // Every call creates a new stream over the same source and descriptor.
        return new LobInputStream(lobSource, lobData);
    }

    //*****************************************************************************
    //
    // Unsupported methods
    //
    //*****************************************************************************

    /**
     * Set bytes into the wrapper BLOB -- operation not supported. See class
     * comments.
     *
     * @see java.sql.Blob
     */
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        // A null array is passed on as length 0. Both overloads throw
        // UnsupportedOperationException, not SQLException.
        return setBytes(pos, bytes, 0, (bytes == null) ? 0 : bytes.length);
    }

    /**
     * Set bytes into the wrapper BLOB -- operation not supported. See class
     * comments.
     *
     * @see java.sql.Blob
     */
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new UnsupportedOperationException("Method setBytes() not yet implemented.");
    }

    /**
     * Set an OutputStreamInto the wrapper BLOB -- operation not supported. See class
     * comments.
     *
     * @see java.sql.Blob
     */
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new UnsupportedOperationException("Method setBinaryStream() not yet implemented.");
    }

    /**
     * Do a search for a byte array in the specified BLOB. Exactly the same as
     * {@link java.sql.Blob#position(byte[], long)}, except for a LOB (with possibly a non-resident lob stream)
     *
     * @see java.sql.Blob
     */
    public long position(byte[] pattern, long start) throws SQLException {
        return findBytePosition(lobSource, lobData, pattern, start);
    }

    /**
     * Find the position of <code>pattern</code> in a <code>LOB</code> starting from <code>startPos</code>.
     * (start index of 1)
     *
     * @param lobSource  The underlying stream for the LOB.
     * @param lobData    The data (pointers) for the LOB, such as lob size, lob pointer, etc.
     * @param pattern    a byte[] pattern to find.
     * @param startPos   starting position.
     * @return first index where pattern is found, or -1 if it's not found.
     * @throws java.sql.SQLException if <code>start</code> is out of range.
     */
    protected static long findBytePosition(AbstractLobStream lobSource, LobSource lobData, byte[] pattern,
                                           long startPos) throws SQLException {
        // make sure <code>startPos</code> is in range
        if ((startPos > lobData.length()) || (startPos < 1)) {
            throw SQLState.SQLException(new StringBuffer()
                    .append("Starting position for search can not be < 1 or >")
                    .append(lobData.length()).toString(), 217353);
        }

        // Converts the 1-based position to the 0-based offset used by byteAt.
        startPos -= 1;

        // Stops once fewer bytes remain than the pattern is long: with 10 bytes and a 3-byte
        // pattern, the last offset tried is 7.
        while ((startPos < lobData.length()) && ((pattern.length <= (lobData.length() - startPos)))) {
            //find start of a sequence
            //compare first byte in sequence
            if (byteAt(lobSource, lobData, startPos) == (pattern[0] & 0xff)) {
                //compare rest of bytes
                boolean found = true;
                for (int i = 1; i < pattern.length; i++) {
                    // Masking turns the signed pattern byte into 0..255 before it is compared with
                    // byteAt's result.
                    if (byteAt(lobSource, lobData, startPos + i) != (pattern[i] & 0xff)) {
                        found = false;
                        break;
                    }
                }
                // Converts the 0-based offset back to the 1-based position the Blob API uses.
                if (found) return startPos + 1L;
            }
            startPos++;
        }
        //did not find it
        return -1L;
    }

    /**
     * Do a search for a BLOB in the specified BLOB. Exactly the same as
     * {@link java.sql.Blob#position(Blob, long)}, except for a LOB (with possibly a non-resident lob stream)
     *
     * @see java.sql.Blob
     */
    public long position(Blob pattern, long start) throws SQLException {
        // Offsets are 0-based internally, like in findBytePosition.
        long startPos = start - 1;
        if ((start > lobData.length()) || (start < 1)) {
            throw SQLState.SQLException(new StringBuffer()
                    .append("Starting position for search can not be < 1 or >")
                    .append(lobData.length()).toString(), 217353);
        }

        while ((startPos < lobData.length()) && ((pattern.length() <= (lobData.length() - startPos)))) {
            //find start of a sequence
            //compare first byte in sequence
            if (byteAt(lobSource, lobData, startPos) == (pattern.getBytes(1L, 1)[0] & 0xff)) {
                //compare rest of bytes
                boolean found = true;
                for (int i = 1; i < pattern.length(); i++) {
                    // Blob.getBytes is 1-based, so pattern byte i is read at position i + 1, one
                    // byte per call.
                    if (byteAt(lobSource, lobData, startPos + i) != (pattern.getBytes(i + 1, 1)[0] & 0xff)) {
                        found = false;
                        break;
                    }
                }
                if (found) return startPos + 1L;
            }
            startPos++;
        }

        //did not find it
        return -1L;
    }


    /**
     * The byte at the 0-based offset pos of the LOB (0..255), read through the LOB's pieces
     * like getBytes; -1 past its end.
     */
    private static int byteAt(AbstractLobStream lobSource, LobSource lobData, long pos) throws SQLException {
        byte[] one = new byte[1];
        return (lobData.read(pos, one, 0, 1, lobSource) == 1) ? (one[0] & 0xff) : -1;
    }

    /** Not supported. */
    public void truncate(long len) throws SQLException {
        throw new UnsupportedOperationException("Method truncate() not yet implemented.");
    }

    /**
     * Returns this Blob instance in a printable form.
     *
     * @return This Blob instance in a printable form.
     */
    public String toString() {
        return (new StringBuffer()).append("ReadOnlyBlob@").
                append(Integer.toHexString(hashCode())).toString();
    }

    // JDBC 4

    /** Closes this BLOB; later calls fail as on a closed BLOB. */
    public synchronized void free() throws SQLException {
        lobSource = null;
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new java.io.ByteArrayInputStream(getBytes(pos, (int) length));
    }
}
