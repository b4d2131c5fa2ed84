package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;

/**
 * lockType=MultiJVM locks the whole database file for the opening connection. A write
 * switches the file to mode 3, which reopens it; the lock must still keep another program (here a
 * second JVM) out afterwards.
 */
public class AccessWholeFileLockTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Run in a second JVM: prints "free" when it can lock the file's first byte, else "held". */
    public static void main(String[] args) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(args[0], "rw");
        try {
            FileLock lock = raf.getChannel().tryLock(0, 1, false);
            System.out.print(lock == null ? "held" : "free");
        } finally {
            raf.close();
        }
    }

    private static String otherJvm(File file) throws Exception {
        String cp = new File(AccessWholeFileLockTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getPath();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-cp", cp, AccessWholeFileLockTest.class.getName(), file.getPath())
                .redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        p.waitFor();
        return new String(out, StandardCharsets.UTF_8).trim();
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) > 0;)
            b.write(buf, 0, n);
        return b.toByteArray();
    }

    @Test
    public void theWholeFileLockOutlivesTheFirstWrite() throws Exception {
        File file = AccessFixtures.idTable(new File(folder.getRoot(), "shop.mdb"), Database.FileFormat.V2003);
        Properties p = new Properties();
        p.setProperty("lockType", "MultiJVM");
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath(), p);
        try {
            // an open transaction keeps the pooled database (and its lock) open; the INSERT opens
            // the table for writing, which switches the file to mode 3 (AccessDatabase2.lockRows)
            con.setAutoCommit(false);
            assertEquals(1, con.createStatement().executeUpdate("INSERT INTO T (Id) VALUES (6)"));
            String other = otherJvm(file);
            con.commit();
            assertEquals("held", other);
        } finally {
            con.close();
        }
    }
}
