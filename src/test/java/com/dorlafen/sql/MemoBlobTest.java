package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.LobAddress;
import com.dorlafen.storage.LobBuffer;
import com.dorlafen.storage.Session;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * A memo read as a Blob, as DbfMemoFile hands out memos over 256 bytes: the bytes after the
 * 8-byte block header, read in place from the memo file.
 */
public class MemoBlobTest {

    private static AbstractLobStream memoFile(byte[] content) throws Exception {
        File dir = Files.createTempDirectory("memo").toFile();
        Session s = new Session(1, null, new Properties(), null);
        FileNode f = FileOpener.open("t.fpt", dir.getPath(), s);
        FileOpener.create(f, content, 0, s);
        return FileOpener.open(f, 1, 0, s);
    }

    @Test
    public void blobReadsTheBlockPayloadInPlace() throws Exception {
        byte[] file = new byte[600];
        byte[] payload = new byte[300];
        for (int i = 0; i < payload.length; i++)
            payload[i] = (byte) ('a' + i % 26);
        System.arraycopy(payload, 0, file, 64 + 8, payload.length);
        AbstractLobStream memo = memoFile(file);
        LobAddress addr = new LobAddress();
        addr.set(64 + 8, payload.length);
        ReadOnlyBlob blob = new ReadOnlyBlob(memo, addr);
        assertEquals(300L, blob.length());
        assertArrayEquals(payload, blob.getBytes(1, 300));
        assertArrayEquals("xyz".getBytes("ISO8859_1"), blob.getBytes(24, 3));
        InputStream in = blob.getBinaryStream();
        byte[] all = new byte[300];
        int n = 0;
        for (int r; n < all.length && (r = in.read(all, n, all.length - n)) > 0;)
            n += r;
        assertEquals(-1, in.read());
        assertArrayEquals(payload, all);
    }

    @Test
    public void chainedBlocksReadAsOneObject() throws Exception {
        byte[] file = new byte[100];
        System.arraycopy("HELLO ".getBytes("ISO8859_1"), 0, file, 80, 6);
        System.arraycopy("WORLD".getBytes("ISO8859_1"), 0, file, 10, 5);
        LobBuffer chain = new LobBuffer();
        chain.init((byte) 61, 80L, 6, false);
        chain.init((byte) 61, 10L, 5, false);
        ReadOnlyBlob blob = new ReadOnlyBlob(memoFile(file), chain);
        assertEquals(11L, blob.length());
        assertArrayEquals("HELLO WORLD".getBytes("ISO8859_1"), blob.getBytes(1, 11));
        assertArrayEquals("O W".getBytes("ISO8859_1"), blob.getBytes(5, 3));
    }
}
