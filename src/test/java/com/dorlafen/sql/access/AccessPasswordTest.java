package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;

/**
 * A Jet 4 file with a database password, and one with encrypted pages. The fixtures
 * are Jackcess files whose header is then changed as the Jet 4 format lays it out (the block
 * from 0x18 masked with RC4 under 0x6B39DAC7; the password at 0x42 as UTF-16 masked with the
 * creation date at 0x72; the page key at 0x3E, each later page RC4-encrypted under the page key
 * xor its page number).
 */
public class AccessPasswordTest {

    private static final byte[] HEADER_KEY = { (byte) 0xC7, (byte) 0xDA, 0x39, 0x6B };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void rc4(byte[] key, byte[] data, int from, int to) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++)
            s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        for (int k = from, i = 0, j = 0; k < to; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            data[k] ^= s[(s[i] + s[j]) & 0xff];
        }
    }

    private File makeDatabase(String name) throws Exception {
        return AccessFixtures.idNameTable(new File(folder.getRoot(), name), Database.FileFormat.V2003, "Items", "one");
    }

    /** Page 0 with its masked block unmasked (or masked again: RC4 is its own inverse). */
    private static byte[] maskHeader(byte[] page) {
        rc4(HEADER_KEY, page, 0x18, 0x18 + 128);
        return page;
    }

    private static void setPassword(File file, String password) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            byte[] page = new byte[4096];
            raf.readFully(page);
            maskHeader(page);
            int date = (int) ByteBuffer.wrap(page, 0x72, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            byte[] pwd = new byte[40];
            byte[] text = password.getBytes("UTF-16LE");
            System.arraycopy(text, 0, pwd, 0, text.length);
            for (int i = 0; i < pwd.length; i++)
                page[0x42 + i] = (byte) (pwd[i] ^ (date >> ((i % 4) * 8)));
            raf.seek(0);
            raf.write(maskHeader(page));
        } finally {
            raf.close();
        }
    }

    /** Encrypts (or, given the key it was encrypted with, decrypts) every page after page 0. */
    private static void cryptPages(File file, byte[] pageKey) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            byte[] page = new byte[4096];
            int pages = (int) (raf.length() / page.length);
            for (int n = 1; n < pages; n++) {
                raf.seek(n * 4096L);
                raf.readFully(page);
                byte[] key = pageKey.clone();
                ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN).putInt(0, n);
                for (int i = 0; i < 4; i++)
                    key[i] ^= pageKey[i];
                rc4(key, page, 0, page.length);
                raf.seek(n * 4096L);
                raf.write(page);
            }
        } finally {
            raf.close();
        }
    }

    private static void setPageKey(File file, byte[] pageKey) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            byte[] page = new byte[4096];
            raf.readFully(page);
            maskHeader(page);
            System.arraycopy(pageKey, 0, page, 0x3E, 4);
            raf.seek(0);
            raf.write(maskHeader(page));
        } finally {
            raf.close();
        }
    }

    private static Connection connect(File file, String password) throws SQLException {
        Properties p = new Properties();
        p.setProperty("lockType", "ACCESS");
        if (password != null)
            p.setProperty("password", password);
        return DriverManager.getConnection("jdbc:access:" + file.getPath(), p);
    }

    @Test
    public void aPasswordProtectedFileOpensOnlyWithItsPassword() throws Exception {
        File file = makeDatabase("secret.mdb");
        setPassword(file, "Sesam1");
        Database db = DatabaseBuilder.open(file);
        try {
            assertEquals("Sesam1", db.getDatabasePassword());
        } finally {
            db.close();
        }
        for (String wrong : new String[] { null, "sesam1" }) {
            try {
                connect(file, wrong).close();
                fail("opened with password " + wrong);
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("The password is error!"));
            }
        }
        // a refused open leaves the database closed: its lock file is gone
        File lockFile = new File(folder.getRoot(), "secret.ldb");
        for (int i = 0; i < 100 && lockFile.exists(); i++)
            Thread.sleep(50);
        assertFalse(lockFile.exists());
        Connection con = connect(file, "Sesam1");
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT Name FROM Items WHERE Id = 1");
            assertTrue(rs.next());
            assertEquals("one", rs.getString(1));
        } finally {
            con.close();
        }
    }

    /** The password is asked again of a connection that finds the database already open. */
    @Test
    public void anOpenDatabaseIsNotSharedWithAWrongPassword() throws Exception {
        File file = makeDatabase("shared.mdb");
        setPassword(file, "Sesam1");
        Connection holder = connect(file, "Sesam1");
        try {
            holder.setAutoCommit(false);
            assertEquals(1, holder.createStatement().executeUpdate("INSERT INTO Items (Id, Name) VALUES (2, 'two')"));
            try {
                connect(file, "wrong").close();
                fail("opened with a wrong password");
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("The password is error!"));
            }
            holder.commit();
        } finally {
            holder.close();
        }
    }

    @Test
    public void encryptedPagesAreReadAndWrittenEncrypted() throws Exception {
        File file = makeDatabase("coded.mdb");
        byte[] pageKey = { 0x12, 0x34, 0x56, 0x78 };
        setPageKey(file, pageKey);
        cryptPages(file, pageKey);
        Connection con = connect(file, null);
        try {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT Name FROM Items");
            assertTrue(rs.next());
            assertEquals("one", rs.getString(1));
            assertFalse(rs.next());
            assertEquals(1, st.executeUpdate("INSERT INTO Items (Id, Name) VALUES (2, 'two')"));
        } finally {
            con.close();
        }
        // the pages written are encrypted as the others: decrypted, the file reads as a plain one
        cryptPages(file, pageKey);
        setPageKey(file, new byte[4]);
        assertEquals("[one, two]", AccessFixtures.column(file, "Items", "Name"));
    }
}
