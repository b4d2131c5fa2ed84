package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;

import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.LobBuffer;
import com.dorlafen.storage.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * position() of a LOB counts in the object, not in the file that holds its pieces.
 */
public class LobPositionTest {

    private static AbstractLobStream file(byte[] content) throws Exception {
        File dir = Files.createTempDirectory("lobpos").toFile();
        Session s = new Session(1, null, new Properties(), null);
        FileNode f = FileOpener.open("t.fpt", dir.getPath(), s);
        FileOpener.create(f, content, 0, s);
        return FileOpener.open(f, 1, 0, s);
    }

    @Test
    public void positionSpansChainedPiecesInObjectCoordinates() throws Exception {
        byte[] content = new byte[100];
        System.arraycopy("xxHELLO ".getBytes("ISO8859_1"), 0, content, 78, 8);
        System.arraycopy("WORLD".getBytes("ISO8859_1"), 0, content, 10, 5);
        LobBuffer chain = new LobBuffer();
        chain.init((byte) 61, 80L, 6, false);
        chain.init((byte) 61, 10L, 5, false);
        AbstractLobStream src = file(content);
        ReadOnlyBlob blob = new ReadOnlyBlob(src, chain);
        assertEquals(5L, blob.position("O WO".getBytes("ISO8859_1"), 1));
        assertEquals(-1L, blob.position("xx".getBytes("ISO8859_1"), 1));
        assertEquals(8L, new ReadOnlyClob2(src, chain, "ISO8859_1").position("ORLD", 2));
    }
}
