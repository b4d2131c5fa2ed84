package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;

/**
 * With lockType=ACCESS a connection keeps the lock file beside the database (.ldb for
 * Jet, .laccdb for ACE): it takes the first free one-byte user slot from 0x10000001, writes its
 * 64-byte record at (slot - 1) * 64, and removes the file at close unless another user holds a
 * slot. The file is there while the connection is open, between its statements too.
 */
public class AccessLockFileTest {

    private static final long USER_SLOTS = 0x10000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File makeDatabase(Database.FileFormat format, String name) throws Exception {
        return AccessFixtures.idTable(new File(folder.getRoot(), name), format);
    }

    private static Connection connect(File file) throws Exception {
        Properties p = new Properties();
        p.setProperty("lockType", "ACCESS");
        return DriverManager.getConnection("jdbc:access:" + file.getPath(), p);
    }

    /** The database is given back shortly after the connection closes; its lock file goes with it. */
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
    public void aConnectionKeepsItsUserRecordBetweenStatementsAndRemovesTheLockFileAtClose() throws Exception {
        File file = makeDatabase(Database.FileFormat.V2007, "shop.accdb");
        File lockFile = new File(folder.getRoot(), "shop.laccdb");
        Connection con = connect(file);
        try {
            assertEquals(1, con.createStatement().executeUpdate("INSERT INTO T (Id) VALUES (6)"));
            Thread.sleep(300);
            assertTrue(lockFile.exists());
            String rec = record(lockFile, 1);
            assertTrue(rec, rec.startsWith("SampleAccessServer "));
            assertEquals("SampleAccessClient", rec.substring(32).trim());
            assertEquals(1, con.createStatement().executeUpdate("DELETE FROM T WHERE Id = 6"));
        } finally {
            con.close();
        }
        assertTrue(gone(lockFile));
    }

    /** A transaction writes one data page again (another row, the same row) under its own page lock. */
    @Test
    public void aTransactionWritesTheSamePageTwice() throws Exception {
        File file = makeDatabase(Database.FileFormat.V2003, "shop.mdb");
        Connection con = connect(file);
        try {
            con.setAutoCommit(false);
            Statement st = con.createStatement();
            assertEquals(1, st.executeUpdate("INSERT INTO T (Id) VALUES (6)"));
            assertEquals(1, st.executeUpdate("UPDATE T SET Id = 7 WHERE Id = 5"));
            assertEquals(1, st.executeUpdate("UPDATE T SET Id = 8 WHERE Id = 7"));
            con.commit();
        } finally {
            con.close();
        }
        assertEquals("[8, 6]", AccessFixtures.column(file, "T", "Id"));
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
