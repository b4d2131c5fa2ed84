package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.io.File;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * A LOB file keeps each value as a chain of blocks after its 512-byte header: a value is written
 * and read back whole, also when it needs more than one block.
 */
public class LobFileTest {

    /** The header a LOB file starts with: type, total 512, the chunk size and 12 free-list slots. */
    private static byte[] header(int chunkSize) throws Exception {
        byte[] h = new byte[512];
        h[30] = 30;
        ByteCodec.writeInt(512, h, 31, 2);
        ByteCodec.writeInt(chunkSize, h, 33, 2);
        h[90] = 12;
        return h;
    }

    private static LobFile open(byte[] header) throws Exception {
        File dir = Files.createTempDirectory("lobfile").toFile();
        Session s = new Session(1, null, new Properties(), null);
        FileNode f = FileOpener.open("t.lob", dir.getPath(), s);
        FileOpener.create(f, header, 0, s);
        LobFile lob = new LobFile(f, 1, 0);
        lob.readHeader();
        return lob;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) ('a' + i % 26);
        return b;
    }

    @Test
    public void valuesComeBackWholeAlsoOverSeveralBlocks() throws Exception {
        LobFile lob = open(header(64));
        byte[] small = bytes(40);
        byte[] big = bytes(2000); // more than the 12 * 64 bytes one block can take
        long[] p1 = lob.storeBytes(0, small, 0, small.length, false, false, false, 0);
        long[] p2 = lob.storeBytes(0, big, 0, big.length, false, false, false, 0);

        ByteArrayBuffer read = new ByteArrayBuffer(64);
        lob.readChunks(p2[0], p2[1], read, new int[] { -1, 0 });
        assertArrayEquals(big, read.toBytes());

        Blob blob = (Blob) lob.createLobObject((byte) 61, p1);
        assertEquals(40L, blob.length());
        assertArrayEquals(small, blob.getBytes(1, 40));
        Clob clob = (Clob) lob.createLobObject((byte) 62, p2);
        assertEquals(2000L, clob.length());
        assertEquals(new String(big, 1990, 10, "UTF-8"), clob.getSubString(1991, 10));
    }

    @Test
    public void headerOfAnotherKindIsRefused() throws Exception {
        byte[] h = header(64);
        ByteCodec.writeInt(256, h, 31, 2);
        try {
            open(h);
            fail("total length must be 512");
        } catch (SQLException e) {
            assertEquals(786689, e.getErrorCode());
        }
    }
}
