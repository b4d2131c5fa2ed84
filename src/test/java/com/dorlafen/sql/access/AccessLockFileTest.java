package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;

/**
 * Issue 12: with lockType=ACCESS a connection keeps the lock file beside the database (.ldb for
 * Jet, .laccdb for ACE): it takes the first free one-byte user slot from 0x10000001, writes its
 * 64-byte record at (slot - 1) * 64, and removes the file at close unless another user holds a
 * slot. The file is there while the database is open: during a statement or a transaction.
 */
public class AccessLockFileTest {

    private static final long USER_SLOTS = 0x10000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File makeDatabase(Database.FileFormat format, String name) throws Exception {
        return AccessFixtures.idTable(new File(folder.getRoot(), name), format);
    }

    /**
     * A connection holding the database open: the pool closes an idle database (and removes its
     * lock file) between statements, so a transaction with a change keeps it.
     */
    private static Connection connect(File file) throws Exception {
        Properties p = new Properties();
        p.setProperty("lockType", "ACCESS");
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath(), p);
        con.setAutoCommit(false);
        assertEquals(1, con.createStatement().executeUpdate("INSERT INTO T (Id) VALUES (6)"));
        Thread.sleep(300);
        return con;
    }

    /** The pooled database is given back shortly after it is idle; its lock file goes with it. */
    private static boolean gone(File file) throws InterruptedException {
        for (int i = 0; i < 100 && file.exists(); i++)
            Thread.sleep(50);
        return !file.exists();
    }

    private static String record(File lockFile, int slot) throws Exception {
        byte[] b = Files.readAllBytes(lockFile.toPath());
        assertEquals(slot * 64, b.length);
        return new String(b, (slot - 1) * 64, 64, "ISO-8859-1");
    }

    @Test
    public void aConnectionWritesItsUserRecordAndRemovesTheLockFileAtClose() throws Exception {
        File file = makeDatabase(Database.FileFormat.V2007, "shop.accdb");
        File lockFile = new File(folder.getRoot(), "shop.laccdb");
        Connection con = connect(file);
        try {
            assertTrue(lockFile.exists());
            String rec = record(lockFile, 1);
            assertTrue(rec, rec.startsWith("SampleAccessServer "));
            assertEquals("SampleAccessClient", rec.substring(32).trim());
        } finally {
            con.commit();
            con.close();
        }
        assertTrue(gone(lockFile));
    }

    @Test
    public void anotherUsersSlotIsSkippedAndKeepsTheLockFile() throws Exception {
        File file = makeDatabase(Database.FileFormat.V2003, "shop.mdb");
        File lockFile = new File(folder.getRoot(), "shop.ldb");
        RandomAccessFile other = new RandomAccessFile(lockFile, "rw");
        try {
            other.write(new byte[64]);
            FileLock slot1 = other.getChannel().lock(USER_SLOTS + 1, 1, false);
            Connection con = connect(file);
            try {
                assertTrue(record(lockFile, 2).startsWith("SampleAccessServer"));
            } finally {
                con.close();
            }
            Thread.sleep(1000);
            assertTrue(lockFile.exists());
            slot1.release();
        } finally {
            other.close();
        }
    }
}
