package com.dorlafen.sql;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.io.ClobReader;
import com.dorlafen.storage.LobDescriptor;
import com.dorlafen.storage.LobInputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Read-only Clob that decodes the source chunk by chunk into a cache; every write method throws
 * UnsupportedOperationException.
 */
public class ReadOnlyClob implements Clob
{
    // set at creation time
    private AbstractLobStream source;
    private LobDescriptor sourceReader;

    private String encoding;
    /**
     * Also used as the capacity the chunk cache is compacted to.
     */
    private int chunkSize = 100;

    // synchronized under "this"
    private IntList chunkEnds = new IntList();
    private IntList chunkStarts = new IntList();
    private IntList chunkLengths = new IntList();
    private ObjectMap chunkCache;
    private ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
    private long length = 0;
    /**
     * -1 means no chunk has been loaded yet.
     */
    int loadedChunks = -1;
    int lastChunk = -1;

    /**
     * Fails once source is null.
     */
    private synchronized void checkOpen() throws SQLException {
        if (source == null) {
            throw SQLState.SQLException("Invalid operation on closed BLOB", 139264);
        }
    }

    /**
     * Construct a ReadOnlyClob.
     */
    public ReadOnlyClob(AbstractLobStream source, LobDescriptor sourceReader, String encoding) {
        this.source = source;
        this.sourceReader = sourceReader;
        this.encoding = encoding;
        this.chunkCache = new ObjectMap(chunkSize);
    }
    
    /**
     * The cache is compacted to chunkSize before each insert; the entry is keyed by offset.
     */
    public void cacheChunk(int offset,char[] value){
        chunkCache.compact(chunkSize);
        chunkCache.put(new Integer(offset),value);
    }
    public String toString() {
        String	result = "ReadOnlyClob@" + Integer.toHexString( hashCode());

        return result;
    }
       
    // ////////////////////////////////////////////////////////////////
    //
    // JDBC CLOB BEHAVIOR
    //
    // ////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Returns the number of characters in the CLOB, loading all chunks.
     * </p>
     *
     * @exception SQLException on error
     */
    public long length() throws SQLException 
    {
        // This reads and decodes every chunk, so its cost grows with the size of the CLOB.
        checkOpen();
        loadChunks(sourceReader.lastChunkIndex());
        return length;
    }

    // Loads chunks until the loaded chunk index reaches pos.
    private synchronized void loadChunks(int pos) throws SQLException {
        // readChunk returns the index to continue from, which replaces the incremented counter.
        // lastChunk counts decoded chunks from 0 and is the cache key that getSubString looks up.
        while (loadedChunks < pos) {
          loadedChunks++;
          // The shared buffer must be emptied before each read, or chunks would run together.
          buffer.setLength(0);
          loadedChunks =
            sourceReader.readChunk(loadedChunks, buffer, source);
          char[] cs=StringUtils.decode(buffer.getBuffer(),0,buffer.getLength(),encoding).toCharArray();
          lastChunk++;
          chunkCache.put(new Integer(lastChunk),cs);
          chunkEnds.add(lastChunk);
          chunkStarts.add(loadedChunks);
          chunkLengths.add(cs.length);

          // The length counts decoded characters, not source bytes.
          length += cs.length;
        }
    }
    /**
     * <p>
     * The getSubString method returns a copy of the specified substring in the
     * CLOB value designated by this CLOB, limited to the end of the CLOB.
     * </p>
     *
     * @param pos the first character of the substring to be extracted.
     * The first character is at position 1.
     * @param length The number of consecutive characters to be copied
     *
     * @return The substring
     *
     * @exception SQLException on non-positive pos, or substring that doesn't exist.
     */
    public synchronized String getSubString(long pos, int length) throws SQLException 
    {

        checkOpen();
        if (pos < 1) {
            throw SQLState.SQLException( "Starting position for getSubString can not be < 1", 217353);
        }
        // Only as many chunks are loaded as are needed to reach pos.
        while (pos > this.length && loadedChunks < sourceReader.lastChunkIndex()) {
            loadChunks(loadedChunks + 1);
        }
        if (pos > this.length) {
            throw SQLState.SQLException( "Starting position for getSubString can not be >" + length(),217353);
        }
        while (pos - 1 + length > this.length && loadedChunks < sourceReader.lastChunkIndex()) {
            loadChunks(loadedChunks + 1);
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for (int i = 0; i < chunkLengths.size(); i++) {
          // Example: with chunk lengths 100 and 100 and pos 150, the first chunk covers offsets 0
          // to 99. The second covers 100 to 199, so the offset inside it is 49.
          if (start + chunkLengths.get(i) > pos-1 && pos-1 >= start) { //this is the chunk we need
              int mylength = (int)(pos-1-start);
              // The part taken from this chunk is capped at what it holds from the start position
              // on; the rest comes from the following chunks.
              int part = length;
              if (part > chunkLengths.get(i) - mylength) {
                 part = chunkLengths.get(i) - mylength;
              }
              // After compaction a chunk can be missing; it is then read and decoded again and put
              // back into the cache.
              char[] result = (char[])chunkCache.getValue(new Integer(i));
              if (result==null) {
                buffer.setLength(0);
                sourceReader.readChunk(i,buffer,source);
                result =
                  StringUtils.decode(buffer.getBuffer(),0,buffer.getLength(),encoding).toCharArray();
                chunkCache.put(new Integer(i),result);
              }
              sb.append(result,mylength,part);
              length -= part;
              pos += part;
              if (length <= 0) {
                return sb.toString();
              }
            }
            start += chunkLengths.get(i);
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        // Reached only when no loaded chunk covers pos.
        throw SQLState.SQLException("Internal error for getSubString", 217353);
    }

    /**
     * <p>
     * Gets a <code>Reader</code> over the characters of the CLOB.
     * </p>
     *
     * @exception SQLException on error
     */
    public  Reader getCharacterStream() throws SQLException {
        // Each call returns a new reader over the same source.
        checkOpen();
        return new ClobReader(source, sourceReader, encoding);
    }

    /**
     * <p>
     * Gets an <code>InputStream</code> over the bytes of the CLOB.
     * </p>
     *
     * @exception SQLException on error
     */
    public  InputStream getAsciiStream() throws SQLException {
        checkOpen();
        return new LobInputStream(source, sourceReader);
    }

    /**
     * <p>
     * The position method determines the position of the pattern start
     * pattern within the CLOB. The search begins at start. The position
     * returned is the SQL position, meaning it begins at 1.
     * </p>
     *
     * @param searchStr The substring to search for.
     * @param start The position to start the search from.
     *
     * @return the position the substring occurs within the CLOB.
     *
     * @exception SQLException on error
     */
    public  long position(String searchStr, long start) throws SQLException 
    {
        // The pattern is searched for in the decoded characters from start on, so start and the
        // result count characters, as length and getSubString do.
        String rest=getSubString(start,(int)(length()-start+1));
        int at=rest.indexOf(searchStr);
        return  at < 0 ? -1L : start+at;
    }

    /**
     * <p>
     * The position method determines the position of the pattern start
     * in the CLOB.  The search begins at start.  The position
     * returned is the SQL position, meaning it begins at 1.
     * </p>
     *
     * @param pattern the pattern to search for
     * @param start the position to start the search from.
     *
     * @return the position the substring occurs within the CLOB.
     *
     * @exception SQLException on error
     */
    public  long position(Clob pattern, long start) throws SQLException 
    {
        // The whole pattern CLOB is read into one String; the cast limits its length to the int
        // range.
        return position(pattern.getSubString(1,(int)pattern.length()),start);
    }

    /**
     * <p>
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * </p>
     *
     * @param pos The position to write the string (first position == 1).
     * @param str The string to write.
     */
    public  int setString(long pos, String str) throws SQLException {

        // A null string is passed on with length 0.
        return setString( pos, str, 0, str == null ? 0 : str.length());
    } // end of setString( long, String)


    /**
     * <p>
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * </p>
     *
     * @param pos the position at which to start writing to the CLOB value that this Clob object
     * represents.
     * @param str the string to be written
     * @param offset the offset into str to start reading the characters to be written.
     * @param len the number of characters to be written.
     */
    public  int setString(long pos, String str, int offset, 
                         int len) throws SQLException {
        throw new UnsupportedOperationException(
            "Method setString() not yet implemented.");
    } // end of setString( long, String, int, int)

    /**
     * <p>
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * </p>
     *
     * @param pos the position at which to start writing to the Clob value.
     */
    public  OutputStream setAsciiStream(long pos) throws SQLException {
        throw new UnsupportedOperationException(
            "Method setAsciiStream() not yet implemented.");
    } // end of setAsciiStream( long)

    /**
     * <p>
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * </p>
     *
     * @param pos the position at which to start writing to the Clob value.
     */
    public  Writer setCharacterStream(long pos) throws SQLException {
        throw new UnsupportedOperationException(
            "Method setCharacterStream() not yet implemented.");
    } // end of setCharacterStream( long)

    /**
     * <p>
     * Not supported; always throws <code>UnsupportedOperationException</code>.
     * </p>
     *
     * @param len the size to truncate the clob to.
     */
    public  void truncate(long len) throws SQLException {
        throw new UnsupportedOperationException(
            "Method truncate() not yet implemented.");
    } // end of truncate( long)

    // JDBC 4

    /** Lets go of the store; the CLOB can't be read afterwards. */
    public synchronized void free() throws SQLException {
        source = null;
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new java.io.StringReader(getSubString(pos, (int) length));
    }
} // End class ReadOnlyClob
