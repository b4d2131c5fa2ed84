/*
 * Read-only java.sql.Clob over a LobSource. Reads go through source.read with the
 * AbstractLobStream handle, and the bytes are decoded with the configured charset. The handle also
 * serves as the open flag: free() clears it, after which checkNotClosed makes length, getSubString
 * and getAsciiStream throw. Pattern searches encode the text and call
 * ReadOnlyBlob.findBytePosition. Every write method throws UnsupportedOperationException.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.LobInputStream;
import com.dorlafen.storage.LobSource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * JDBC CLOB - read-only implementation
 */
public class ReadOnlyClob2 implements Clob {
    private AbstractLobStream blob;
    private LobSource source;
    private String charsetName;

    private synchronized void checkNotClosed() throws SQLException {
        if (blob == null) {
            throw SQLState.SQLException("Invalid operation on closed BLOB", 139264);
        }
    }

    public ReadOnlyClob2(AbstractLobStream blob, LobSource source, String charsetName) {
        this.blob = blob;
        this.source = source;
        this.charsetName = charsetName;
    }

    public String toString() {
        return new StringBuffer().append("ReadOnlyClob@").append(
            Integer.toHexString(hashCode())).toString();
    }

    public long length() throws SQLException {
        checkNotClosed();
        return source.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        checkNotClosed();
        // Positions are 1-based as in JDBC, so the read below starts at offset pos - 1.
        if (pos > source.length() || pos < 1L) {
            throw SQLState.SQLException(new StringBuffer().append("Starting position for getSubString can not be < 1 or >").append(source.length()).toString(), 217353);
        }
        // Clips the request to what remains: with a source length of 10 and pos 8, a requested
        // length of 5 becomes 10 - 8 + 1 = 3.
        if (length > source.length() - pos + 1L) {
            length = (int) (source.length() - pos + 1L);
        }

        byte[] bytes = new byte[length];

        // The count actually read replaces length, so only those bytes are decoded.
        length = source.read(pos - 1L, bytes, 0, length, blob);

        return StringUtils.decode(bytes, 0, length, charsetName);
    }

    public Reader getCharacterStream() throws SQLException {
        try {
            // Wraps the byte stream in a reader for the same charset; an unknown charset name
            // becomes an SQLException.
            return new InputStreamReader(getAsciiStream(), charsetName);
        } catch (UnsupportedEncodingException e) {
            throw SQLState.SQLException(e, 786688);
        }
    }

    public InputStream getAsciiStream() throws SQLException {
        checkNotClosed();
        return new LobInputStream(blob, source);
    }

    public long position(String str, long pos) throws SQLException {
        byte[] bytes = StringUtils.encode(str, charsetName);

        return ReadOnlyBlob.findBytePosition(blob, source, bytes, pos);
    }

    public long position(Clob pattern, long start) throws SQLException {
        // Reads the whole pattern CLOB into a string and searches for it as text.
        return position(pattern.getSubString(1L, (int) pattern.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str == null ? 0 : str.length());
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new UnsupportedOperationException("Method setString() not yet implemented.");
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new UnsupportedOperationException("Method setAsciiStream() not yet implemented.");
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw new UnsupportedOperationException("Method setCharacterStream() not yet implemented.");
    }

    public void truncate(long len) throws SQLException {
        throw new UnsupportedOperationException("Method truncate() not yet implemented.");
    }


    // JDBC 4

    /** Closes this CLOB; later calls fail as on a closed one. */
    public synchronized void free() throws SQLException {
        blob = null;
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        // Built on getSubString, so the same position check and clipping apply; length is cast to
        // int.
        return new java.io.StringReader(getSubString(pos, (int) length));
    }
}
