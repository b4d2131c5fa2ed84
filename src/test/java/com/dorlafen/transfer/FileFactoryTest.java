package com.dorlafen.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.SQLException;

import org.junit.Test;

import com.dorlafen.storage.RandomAccessStore;

public class FileFactoryTest {

    /** A work file is readable and writable while open and gone once closed. */
    @Test
    public void workFileIsDeletedOnClose() throws Exception {
        PageContext page = FileFactory.createPage("TIDX", null);
        File work = ((RandomAccessStore) page).getFile();
        assertTrue(work.getName().startsWith("TIDX"));
        page.writeAt(100, new byte[] {7, 8});
        byte[] b = new byte[2];
        assertEquals(2, page.read(100, b));
        assertArrayEquals(new byte[] {7, 8}, b);
        assertTrue(work.exists());
        page.close();
        assertFalse(work.exists());
    }

    /** extend grows a shorter file to the given last byte and leaves a longer one untouched. */
    @Test
    public void extendOnlyGrows() throws Exception {
        PageContext page = FileFactory.createPage("EXT", null);
        try {
            page.writeAt(0, new byte[] {1, 2, 3});
            page.extend(1, 0);
            assertEquals(3, page.length());
            byte[] b = new byte[3];
            page.read(0, b);
            assertArrayEquals(new byte[] {1, 2, 3}, b);
            page.extend(511, 0);
            assertEquals(512, page.length());
        } finally {
            page.close();
        }
    }

    /** Local paths and file: URLs give local files; other URL schemes are refused. */
    @Test
    public void pathsToFiles() throws Exception {
        File dir = File.createTempFile("ffdir", "");
        dir.delete();
        dir.mkdirs();
        assertTrue(FileFactory.fromPath(dir.getPath(), null, null).isDirectory());
        DatabaseFile viaUrl = FileFactory.fromPath("file:" + dir.getPath() + "/a.mdb", null, null);
        assertEquals("a.mdb", viaUrl.getName());
        assertEquals(new File(dir, "a.mdb").getPath(), ((LocalFile) viaUrl).getFile().getPath());
        if (dir.getPath().startsWith("/"))
            assertTrue(FileFactory.fromPath("file://" + dir.getPath(), null, null).isDirectory());
        assertTrue(FileFactory.fromPath("_memory_/db", null, null) instanceof com.dorlafen.storage.MemoryFile);
        try {
            FileFactory.fromPath("gopher://host/db.mdb", null, null);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().indexOf("gopher") >= 0);
        }
    }
}
