package com.dorlafen.sql.dbf;

import static com.dorlafen.sql.dbf.DbfFixtures.connect;
import static com.dorlafen.sql.dbf.DbfFixtures.ids;
import static com.dorlafen.sql.dbf.DbfFixtures.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.sql.CdxIndex;
import com.dorlafen.sql.DataFile;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.IndexCatalog;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileInput;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A compound CDX file and an IDX file listed for a DBF table (its .CGP list) are kept by the
 * table's INSERT, DELETE and UPDATE statements: each tag holds the key of every live row, read back
 * from the file.
 */
public class CdxTableTest {

    private static final String CS = "ISO8859_1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The stored key of an INT column: the value with its sign bit flipped, big-endian (read
     * without the table, the key expression's column type is not known).
     */
    private static byte[] intKey(int value) {
        return com.dorlafen.global.ByteCodec.intToBytes(value ^ 0x80000000);
    }

    /** The stored key of a VARCHAR(10) column: the text padded with spaces. */
    private static byte[] textKey(String value) throws Exception {
        return String.format("%-10s", value).getBytes(CS);
    }

    @Test
    public void tableStatementsKeepEveryTagOfItsCdxFile() throws Exception {
        File dir = tmp.newFolder("db");
        Session s = new Session(2, null, null, null);
        FileNode table = tableWithCdx(dir, s, key("NAME", 10, "NAME"), key("ID", 4, "ID"));
        FileNode cdx = table.sibling("t_x", "cdx");
        // an IDX file that is not compact (DbfTable's COMPACTEDINDEX=false form)
        FileNode idx = table.sibling("t_id", "idx");
        AbstractLobStream stream = FileOpener.open(idx, 1, 4096, s);
        DataFile.createFile(true, stream, false, key("ID", 4, "ID"), CS);
        stream.close();
        ObjectArrayList files = new ObjectArrayList();
        files.add(cdx);
        files.add(idx);
        IndexCatalog.writeList(files, DBFIndex.getCgpFile(table), 4096, null);

        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + dir); Statement q = c.createStatement()) {
            PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
            for (int i = 1; i <= 60; i++) {
                ps.setInt(1, i);
                ps.setString(2, "name" + (i * 7 % 61));
                ps.executeUpdate();
            }
            assertEquals(1, q.executeUpdate("DELETE FROM t WHERE id = 7"));
            assertEquals(1, q.executeUpdate("UPDATE t SET name = 'yyy' WHERE id = 8"));
        }
        Thread.sleep(1500); // the pooled table lets its files go

        AbstractLobStream check = FileOpener.open(cdx, 6, 4096, s);
        DbfFile[] tags = CdxIndex.load(new AbstractLobStream[] { check }, 0, null, s, CS);
        // the directory lists the tags by name
        assertEquals("ID", tags[0].expression);
        assertEquals("NAME", tags[1].expression);
        assertEquals(3, tags[0].seekKey(intKey(3)));
        assertEquals(0, tags[0].seekKey(intKey(7)));
        assertEquals(60, tags[1].seekKey(textKey("name" + (60 * 7 % 61))));
        assertEquals(0, tags[1].seekKey(textKey("name" + (7 * 7 % 61))));
        assertEquals(8, tags[1].seekKey(textKey("yyy")));
        assertEquals(0, tags[1].seekKey(textKey("name" + (8 * 7 % 61))));
        check.close();

        check = FileOpener.open(idx, 6, 4096, s);
        DbfFile plain = CdxIndex.load(new AbstractLobStream[] { check }, 0, null, s, CS)[0];
        assertEquals(60, plain.seekKey(intKey(60)));
        assertEquals(0, plain.seekKey(intKey(7)));
        check.close();
    }

    /**
     * A SELECT as a connection's first statement (the CDX file opened for reading) finds its rows
     * through the NAME tag: an equal key and a LIKE pattern, whose prefix bounds the keys.
     */
    @Test
    public void selectSearchesTheCdxTagOfItsColumn() throws Exception {
        File dir = tmp.newFolder("db");
        Session s = new Session(2, null, null, null);
        listedWithRows(dir, tableWithCdx(dir, s, key("NAME", 10, "NAME")), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);

        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + dir); Statement q = c.createStatement()) {
            assertEquals("3 ", ids(q, "SELECT id FROM t WHERE name = 'name3'"));
            assertEquals("1 10 11 12 ", ids(q, "SELECT id FROM t WHERE name LIKE 'name1%'"));
            assertEquals("2 12 ", ids(q, "SELECT id FROM t WHERE name LIKE '%2' ORDER BY id"));
        }
    }

    /**
     * A descending CDX tag (order byte 502) keeps its keys ascending and only flags the order:
     * ORDER BY its column either way round, served from the tag, and a range on it.
     */
    @Test
    public void orderByIsServedByADescendingTag() throws Exception {
        File dir = tmp.newFolder("db");
        Session s = new Session(2, null, null, null);
        StatementInfo id = key("ID", 4, "ID");
        id.descending[0] = true;
        FileNode cdx = listedWithRows(dir, tableWithCdx(dir, s, id), 5, 2, 9, 1, 7, 3, 8, 4, 6);

        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + dir); Statement q = c.createStatement()) {
            assertEquals("1 2 3 4 5 6 7 8 9 ", ids(q, "SELECT id FROM t ORDER BY id"));
            assertEquals("9 8 7 6 5 4 3 2 1 ", ids(q, "SELECT id FROM t ORDER BY id DESC"));
            assertEquals("5 6 7 8 9 ", ids(q, "SELECT id FROM t WHERE id > 4 ORDER BY id"));
        }
        Thread.sleep(1500);
        AbstractLobStream check = FileOpener.open(cdx, 6, 4096, s);
        assertTrue(CdxIndex.load(new AbstractLobStream[] { check }, 0, null, s, CS)[0].descending[0]);
        check.close();
    }

    /**
     * A unique IDX file (not compact) whose root had split: once every row is deleted its root is
     * an empty inner node, and a new row puts its key in once.
     */
    @Test
    public void aRowInsertedAfterEveryRowIsDeletedKeysItsIdxOnce() throws Exception {
        File dir = tmp.newFolder("db");
        Session s = new Session(2, null, null, null);
        try (Connection c = connect(dir); Statement q = c.createStatement()) {
            q.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10))");
        }
        FileNode table = new FileInput(dir, s).getFile("t", "dbf");
        FileNode idx = table.sibling("t_id", "idx");
        AbstractLobStream stream = FileOpener.open(idx, 1, 4096, s);
        StatementInfo id = key("ID", 4, "ID");
        id.setFlags(4);
        DataFile.createFile(true, stream, false, id, CS);
        stream.close();
        ObjectArrayList files = new ObjectArrayList();
        files.add(idx);
        IndexCatalog.writeList(files, DBFIndex.getCgpFile(table), 4096, null);

        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + dir); Statement q = c.createStatement()) {
            PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
            for (int i = 1; i <= 100; i++) {
                ps.setInt(1, i);
                ps.setString(2, "name" + i);
                ps.executeUpdate();
            }
            assertEquals(100, q.executeUpdate("DELETE FROM t WHERE id > 0"));
            assertEquals(1, q.executeUpdate("INSERT INTO t VALUES (7, 'again')"));
            assertEquals("7 ", ids(q, "SELECT id FROM t WHERE id = 7"));
        }
    }

    /** The first tag's header in a file of createCompound: after the directory's header, expression block and root. */
    private static final int TAG = 1536;

    /**
     * A numeric tag's leaf as another program writes it: each 8-byte key of N(6) QTY without its
     * trailing zero bytes (a text key drops trailing spaces). An equal key and a range find their rows.
     */
    @Test
    public void numericTagDropsTrailingZeroBytes() throws Exception {
        File dir = tmp.newFolder("db");
        Session s = new Session(2, null, null, null);
        int[] qty = { 100, 200, 450, 450, 500 };
        try (Connection c = connect(dir); Statement q = c.createStatement()) {
            q.executeUpdate("CREATE TABLE n (id INT, qty NUMERIC(6,0))");
            for (int i = 0; i < qty.length; i++)
                q.executeUpdate("INSERT INTO n VALUES (" + (i + 1) + ", " + qty[i] + ")");
        }
        FileNode table = new FileInput(dir, s).getFile("n", "dbf");
        FileNode cdx = table.sibling("n", "cdx");
        AbstractLobStream stream = FileOpener.open(cdx, 1, 4096, s);
        CdxIndex.createCompound(0, stream, false, new StatementInfo[] { key("QTY", 8, "QTY") }, s, CS);
        stream.close();
        try (RandomAccessFile f = new RandomAccessFile(cdx.getFile(), "rw")) {
            f.seek(TAG);
            long root = Integer.reverseBytes(f.readInt());
            byte[] leaf = new byte[512];
            f.seek(root);
            f.readFully(leaf);
            // entries of 3 bytes from 24: record number (16 bits), duplicate and trailing byte counts (4 bits each);
            // the kept key bytes from the end of the node
            int end = leaf.length;
            for (int i = 0; i < qty.length; i++) {
                byte[] k = ByteCodec.longToBytes(Double.doubleToLongBits(qty[i]) | Long.MIN_VALUE);
                int kept = k.length;
                while (k[kept - 1] == 0)
                    kept--;
                end -= kept;
                System.arraycopy(k, 0, leaf, end, kept);
                ByteCodec.writeInt((i + 1) | (k.length - kept) << 20, leaf, 24 + 3 * i, 3);
            }
            ByteCodec.writeInt(qty.length, leaf, 2, 2);
            ByteCodec.writeInt(end - 24 - 3 * qty.length, leaf, 12, 2);
            f.seek(root);
            f.write(leaf);
        }
        ObjectArrayList files = new ObjectArrayList();
        files.add(cdx);
        IndexCatalog.writeList(files, DBFIndex.getCgpFile(table), 4096, null);

        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + dir); Statement q = c.createStatement()) {
            assertEquals("2 ", ids(q, "SELECT id FROM n WHERE qty = 200"));
            assertEquals("5 ", ids(q, "SELECT id FROM n WHERE qty > 450"));
        }
    }

    /**
     * Header bytes 504-505 set, as the 7.0 writer (001 DBFIndex) sets them: 1 in the directory, the
     * key expression's length + 1 in a tag. The nodes are read as they are.
     */
    @Test
    public void headerBytes504AreNotANodeSize() throws Exception {
        File dir = tmp.newFolder("db");
        Session s = new Session(2, null, null, null);
        FileNode table = tableWithCdx(dir, s, key("NAME", 10, "NAME"));
        try (RandomAccessFile f = new RandomAccessFile(table.sibling("t_x", "cdx").getFile(), "rw")) {
            f.seek(504);
            f.write(new byte[] { 1, 0 });
            f.seek(TAG + 504);
            f.write(new byte[] { 5, 0 });
        }
        listedWithRows(dir, table, 1, 2, 3);

        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + dir); Statement q = c.createStatement()) {
            assertEquals("2 ", ids(q, "SELECT id FROM t WHERE name = 'name2'"));
        }
    }

    /**
     * An INSERT while a prepared SELECT holds the table open for reading: opening it for writing
     * reads the tags again, and each keeps its key bound to the table's column, whose type gives
     * the key bytes.
     */
    @Test
    public void insertAfterAPreparedSelectKeysEveryTag() throws Exception {
        File dir = tmp.newFolder("db");
        Session s = new Session(2, null, null, null);
        listedWithRows(dir, tableWithCdx(dir, s, key("ID", 4, "ID"), key("NAME", 10, "NAME")), 1, 2, 3);

        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + dir); Statement q = c.createStatement()) {
            PreparedStatement select = c.prepareStatement("SELECT id FROM t WHERE id = ?");
            select.setInt(1, 2);
            select.executeQuery().close();
            PreparedStatement insert = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
            insert.setInt(1, 4);
            insert.setString(2, "name4");
            assertEquals(1, insert.executeUpdate());
            assertEquals("4 ", ids(q, "SELECT id FROM t WHERE name = 'name4'"));
        }
    }

    /**
     * Lists table's t_x.cdx in its .CGP and inserts the rows (id, "name" + id) through the driver;
     * gives the .cdx once the pooled table has let its files go.
     */
    private static FileNode listedWithRows(File dir, FileNode table, int... ids) throws Exception {
        FileNode cdx = table.sibling("t_x", "cdx");
        ObjectArrayList files = new ObjectArrayList();
        files.add(cdx);
        IndexCatalog.writeList(files, DBFIndex.getCgpFile(table), 4096, null);
        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + dir)) {
            PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
            for (int i : ids) {
                ps.setInt(1, i);
                ps.setString(2, "name" + i);
                ps.executeUpdate();
            }
        }
        Thread.sleep(1500); // the pooled table lets its files go
        return cdx;
    }

    /**
     * dir/t.dbf (id INT, name VARCHAR(10)) made by CREATE TABLE, with t_x.cdx of the tags beside it
     * (not listed yet). Skipped while the DBF driver or its connection class is not in the build.
     */
    private static FileNode tableWithCdx(File dir, Session s, StatementInfo... tags) throws Exception {
        try (Connection c = connect(dir); Statement q = c.createStatement()) {
            q.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10))");
        }
        FileNode table = new FileInput(dir, s).getFile("t", "dbf");
        AbstractLobStream stream = FileOpener.open(table.sibling("t_x", "cdx"), 1, 4096, s);
        CdxIndex.createCompound(0, stream, false, tags, s, CS);
        stream.close();
        return table;
    }
}
