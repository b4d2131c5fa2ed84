package com.dorlafen.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class BlockCacheStoreTest {

    @Test
    public void writesGoThroughAndCachedBlocksStayCurrent() throws Exception {
        Properties p = new Properties();
        p.setProperty("tmpdir", "_memory_");
        Session s = new Session(1, null, p, null);
        FileNode f = FileOpener.open("_memory_/bcs/a.dat", (String) null, s);
        FileOpener.create(f, "abcdefghij".getBytes("ISO8859_1"), 0, s);
        AbstractLobStream under = FileOpener.open(f, 1, 0, s);
        BlockCacheStore st = new BlockCacheStore(under, 4);

        byte[] b = new byte[6];
        st.seek(2L);
        assertEquals(6, st.readBytes(b, 0, 6));
        assertArrayEquals("cdefgh".getBytes("ISO8859_1"), b);
        // patch a cached block: the delegate and the next read both see it
        st.seek(5L);
        st.writeBytes("XY".getBytes("ISO8859_1"), 0, 2);
        assertEquals('X', under.readUnsignedByte(5L));
        st.seek(4L);
        b = new byte[4];
        assertEquals(4, st.readBytes(b, 0, 4));
        assertArrayEquals("eXYh".getBytes("ISO8859_1"), b);
    }

    @Test
    public void readingAtTheEndInsideABlockGivesMinusOne() throws Exception {
        Properties p = new Properties();
        p.setProperty("tmpdir", "_memory_");
        Session s = new Session(1, null, p, null);
        FileNode f = FileOpener.open("_memory_/bcs/b.dat", (String) null, s);
        FileOpener.create(f, "abcdefghij".getBytes("ISO8859_1"), 0, s);
        BlockCacheStore st = new BlockCacheStore(FileOpener.open(f, 1, 0, s), 4);

        byte[] b = new byte[4];
        st.seek(8L);
        assertEquals(2, st.readBytes(b, 0, 4));
        assertEquals(-1, st.readBytes(b, 0, 4));
    }
}
