package com.dorlafen.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class SingleBlockStoreTest {

    @Test
    public void cachedBlockFollowsWritesAndReadsRunAcrossBlocks() throws Exception {
        Properties p = new Properties();
        p.setProperty("tmpdir", "_memory_");
        Session s = new Session(1, null, p, null);
        FileNode f = FileOpener.open("_memory_/sbs/a.dat", (String) null, s);
        FileOpener.create(f, "0123456789".getBytes("ISO8859_1"), 0, s);
        SingleBlockStore st = new SingleBlockStore(FileOpener.open(f, 1, 0, s), 4);

        byte[] b = new byte[3];
        st.seek(5L);
        assertEquals(3, st.readBytes(b, 0, 3));
        assertArrayEquals("567".getBytes("ISO8859_1"), b);
        // a write inside the cached block [4, 8) is seen by the next read
        st.seek(6L);
        st.writeBytes("x".getBytes("ISO8859_1"), 0, 1);
        st.seek(4L);
        b = new byte[4];
        assertEquals(4, st.readBytes(b, 0, 4));
        assertArrayEquals("45x7".getBytes("ISO8859_1"), b);
        // reaching the short last block ends the read there
        st.seek(7L);
        b = new byte[4];
        assertEquals(3, st.readBytes(b, 0, 4));
        assertEquals('9', b[2]);
    }

    @Test
    public void truncatingInsideTheCachedBlockEndsTheData() throws Exception {
        Properties p = new Properties();
        p.setProperty("tmpdir", "_memory_");
        Session s = new Session(1, null, p, null);
        FileNode f = FileOpener.open("_memory_/sbs/b.dat", (String) null, s);
        FileOpener.create(f, "0123456789".getBytes("ISO8859_1"), 0, s);
        SingleBlockStore st = new SingleBlockStore(FileOpener.open(f, 1, 0, s), 4);

        byte[] b = new byte[2];
        st.seek(4L);
        assertEquals(2, st.readBytes(b, 0, 2));
        st.truncateAt(6L);
        st.seek(6L);
        assertEquals(-1, st.readBytes(b, 0, 2));
    }
}
