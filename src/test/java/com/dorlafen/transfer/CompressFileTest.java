package com.dorlafen.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorlafen.storage.Session;

public class CompressFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String gunzip(File file) throws Exception {
        InputStream in = new GZIPInputStream(new FileInputStream(file));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Test
    public void pooledFileWritesItsBufferAsGzipOnEachRefresh() throws Exception {
        File f = new File(folder.getRoot(), "log.txt.gz");
        Session s = new Session(2, folder.getRoot().getPath(), new Properties(), null);
        LocalFile file = new LocalFile(f, s);
        CompressFile cf = CompressFile.openFile(file);
        assertSame(cf, CompressFile.openFile(file));
        cf.getOutputBuffer().add("first ".getBytes("UTF-8"));
        cf.getOutputBuffer().add("block\n".getBytes("UTF-8"));
        cf.refresh(0);
        assertEquals("first block\n", gunzip(f));
        cf.getOutputBuffer().add("second\n".getBytes("UTF-8"));
        cf.close();
        assertEquals("first block\nsecond\n", gunzip(f));
    }

    @Test
    public void aClosedFileIsNotOpenAndRefusesARefresh() throws Exception {
        Session s = new Session(2, folder.getRoot().getPath(), new Properties(), null);
        CompressFile cf = CompressFile.openFile(new LocalFile(new File(folder.getRoot(), "c.txt.gz"), s));
        cf.close();
        assertFalse(cf.isOpen());
        try {
            cf.refresh(0);
            fail();
        } catch (SQLException expected) {
            assertEquals(270336, expected.getErrorCode());
        }
    }

    @Test
    public void onlyGzipFilesOpen() throws Exception {
        Session s = new Session(2, folder.getRoot().getPath(), new Properties(), null);
        try {
            CompressFile.openFile(new LocalFile(new File(folder.getRoot(), "plain.txt"), s));
            fail();
        } catch (SQLException expected) {
            assertEquals(393216, expected.getErrorCode());
        }
    }
}
