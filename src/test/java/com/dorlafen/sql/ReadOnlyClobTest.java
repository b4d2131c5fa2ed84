package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.LobBuffer;
import com.dorlafen.storage.Session;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * A CLOB read a chunk at a time: each chunk of the chain is decoded on its own, a substring runs
 * on from the chunk that holds its start into the next, and the reader runs through all chunks in
 * order.
 */
public class ReadOnlyClobTest {

    private static AbstractLobStream file(byte[] content) throws Exception {
        File dir = Files.createTempDirectory("roclob").toFile();
        Session s = new Session(1, null, new Properties(), null);
        FileNode f = FileOpener.open("t.fpt", dir.getPath(), s);
        FileOpener.create(f, content, 0, s);
        return FileOpener.open(f, 1, 0, s);
    }

    /** "HELLO " at 80 and then "WORLD" at 10 of the file. */
    private static ReadOnlyClob clob() throws Exception {
        byte[] content = new byte[100];
        System.arraycopy("HELLO ".getBytes("ISO8859_1"), 0, content, 80, 6);
        System.arraycopy("WORLD".getBytes("ISO8859_1"), 0, content, 10, 5);
        LobBuffer chain = new LobBuffer();
        chain.init((byte) 62, 80L, 6, false);
        chain.init((byte) 62, 10L, 5, false);
        return new ReadOnlyClob(file(content), chain, "ISO8859_1");
    }

    @Test
    public void substringsRunOnIntoTheNextChunk() throws Exception {
        ReadOnlyClob clob = clob();
        assertEquals("HEL", clob.getSubString(1, 3));
        assertEquals("ORL", clob.getSubString(8, 3));
        // a substring runs on into the next chunk
        assertEquals("LO WOR", clob.getSubString(4, 6));
        assertEquals(11L, clob.length());
        assertEquals(7L, clob.position("WORLD", 1));
        try {
            clob.getSubString(12, 1);
            fail("past the end");
        } catch (SQLException e) {
            assertEquals(217353, e.getErrorCode());
        }
    }

    @Test
    public void characterStreamReadsEveryChunkInOrder() throws Exception {
        Reader r = clob().getCharacterStream();
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4];
        for (int n; (n = r.read(buf, 0, buf.length)) > 0;)
            sb.append(buf, 0, n);
        assertEquals("HELLO WORLD", sb.toString());
        assertEquals(-1, r.read(buf, 0, 1));
    }

    /** In a multi-byte encoding position counts characters, as getSubString does. */
    @Test
    public void positionCountsCharactersInAMultiByteEncoding() throws Exception {
        byte[] content = "\u00c4\u00d6 WORLD \u00dcWORLD".getBytes("UTF-8");
        LobBuffer chain = new LobBuffer();
        chain.init((byte) 62, 0L, content.length, false);
        ReadOnlyClob clob = new ReadOnlyClob(file(content), chain, "UTF-8");
        assertEquals(4L, clob.position("WORLD", 1));
        assertEquals("WORLD", clob.getSubString(4, 5));
        assertEquals(11L, clob.position("WORLD", 5));
        assertEquals(-1L, clob.position("\u00c4", 2));
    }
}
