package com.dorlafen.sql.dbf;

import static com.dorlafen.sql.dbf.DbfFixtures.key;
import static com.dorlafen.sql.dbf.DbfFixtures.scrambled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Keys put into, sought in and taken out of the NTX, NDX and MDX index files. The keys are given
 * as values (the table computes them from its rows); the key expressions are literals so that
 * their type is known without a table: text ('KEY') or a number (1.5).
 */
public class DbfIndexFormatsTest {

    private static final String CS = "ISO8859_1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Session session = new Session(0, null, null, null);

    private AbstractLobStream[] newFile(String name) throws Exception {
        return new AbstractLobStream[] { FileOpener.open(new FileNode(tmp.newFile(name)), 1, 0, session) };
    }

    private static long seek(DbfFile index, Object value) throws Exception {
        return index.seekKey(index.readBytes(value, CS));
    }

    @Test
    public void ntxKeysAreFoundAfterPageSplitsAndReopen() throws Exception {
        AbstractLobStream[] streams = newFile("t.ntx");
        NtxIndex.writeHeader(streams[0], false, key("'KEY'", 8, "TAG"), 8, CS);
        NtxIndex ntx = new NtxIndex(streams, 0, session, CS, (short) 0);
        assertEquals(Types.VARCHAR, ntx.getType());
        for (int i = 1; i <= 1200; i++) {
            assertTrue(ntx.insertKey(scrambled(i, 7919, 1201), i, CS));
        }
        ntx.flush(false);
        // many 1024-byte pages
        assertTrue(streams[0].getLength() > 20 * 1024);

        NtxIndex reopened = new NtxIndex(streams, 0, session, CS, (short) 0);
        for (int i = 1; i <= 1200; i += 37) {
            assertEquals(i, seek(reopened, scrambled(i, 7919, 1201)));
        }
        assertEquals(0, seek(reopened, "K99999"));
    }

    /** The record numbers an index gives for a condition on its key, as the query compiler asks. */
    private List<Long> rows(DbfFile index, int operator, Object value) throws Exception {
        return DbfFixtures.rows(index, operator, value, session, CS);
    }

    @Test
    public void ntxConditionsGiveTheRecordNumbersOfMatchingKeys() throws Exception {
        AbstractLobStream[] streams = newFile("q.ntx");
        NtxIndex.writeHeader(streams[0], false, key("'KEY'", 8, "TAG"), 8, CS);
        NtxIndex ntx = new NtxIndex(streams, 0, session, CS, (short) 0);
        for (int i = 100; i >= 1; i--) {
            ntx.insertKey(String.format("K%05d", i), i, CS);
        }
        assertEquals(Arrays.asList(42L), rows(ntx, 1036, "K00042"));
        assertEquals(Arrays.asList(95L, 96L, 97L, 98L, 99L, 100L), rows(ntx, 1033, "K00095"));
        assertEquals(Arrays.asList(96L, 97L, 98L, 99L, 100L), rows(ntx, 1031, "K00095"));
        assertEquals(Arrays.asList(1L, 2L, 3L), rows(ntx, 1034, "K00003"));
        assertEquals(Arrays.asList(10L, 11L, 12L, 13L), rows(ntx, 1078, new Object[] { "K00010", "K00013" }));
        // an IN list in any order, with a value no key has
        assertEquals(Arrays.asList(5L, 77L), rows(ntx, 1081, new Object[] { "K00077", "K00005", "K00200" }));
    }

    /**
     * Numeric NTX keys are the number's text at the header's decimal count (offset 16), zero
     * padded, negatives with their digits mapped below '0': whatever scale a value comes with,
     * the keys sort by value and a search value finds its key.
     */
    @Test
    public void ntxNumericKeysSortByValueAtTheHeadersDecimals() throws Exception {
        AbstractLobStream[] streams = newFile("n.ntx");
        NtxIndex.writeHeader(streams[0], false, key("1.5", 10, "N"), 2, CS);
        NtxIndex ntx = new NtxIndex(streams, 0, session, CS, (short) 0);
        String[] values = { "-2.5", "10", "3", "-100", "0", "0.25", "-0.5", "1000" };
        for (int i = 0; i < values.length; i++) {
            ntx.insertKey(new BigDecimal(values[i]), i + 1, CS);
        }
        assertEquals(Arrays.asList(5L, 6L, 3L, 2L, 8L), rows(ntx, 1033, new BigDecimal("0")));
        assertEquals(Arrays.asList(4L, 1L, 7L), rows(ntx, 1032, Integer.valueOf(0)));
        assertEquals(Arrays.asList(3L), rows(ntx, 1036, Integer.valueOf(3)));
    }

    /**
     * A numeric MDX tag (type N, as dBASE writes one for a numeric field: here the key's bound
     * value is a number) holds 12-byte packed decimal keys that sort by value, negatives first.
     */
    @Test
    public void mdxNumericTagSortsByValue() throws Exception {
        AbstractLobStream[] streams = newFile("v.mdx");
        StatementInfo amount = key("AMT", 12, "AMT");
        amount.setUserData(BigDecimal.ZERO);
        DbfFileBase.create(false, streams[0], "T", false, new StatementInfo[] { amount }, (short) 3, false, CS);
        DbfFile tag = DbfFileBase.open(streams, 0, session, CS, (short) 3)[0];
        String[] values = { "-2.5", "10", "3", "-100", "0", "0.25", "-0.5", "1000" };
        for (int i = 0; i < values.length; i++) {
            tag.insertKey(new BigDecimal(values[i]), i + 1, CS);
        }
        assertEquals(Arrays.asList(5L, 6L, 3L, 2L, 8L), rows(tag, 1033, BigDecimal.ZERO));
        assertEquals(Arrays.asList(4L, 1L, 7L), rows(tag, 1032, BigDecimal.ZERO));
        assertEquals(Arrays.asList(3L), rows(tag, 1036, Integer.valueOf(3)));
    }

    @Test
    public void ntxRemovedKeyIsGoneAndItsNeighboursStay() throws Exception {
        AbstractLobStream[] streams = newFile("r.ntx");
        NtxIndex.writeHeader(streams[0], false, key("'KEY'", 8, "TAG"), 8, CS);
        NtxIndex ntx = new NtxIndex(streams, 0, session, CS, (short) 0);
        for (int i = 1; i <= 500; i++) {
            ntx.insertKey(String.format("K%05d", i), i, CS);
        }
        assertTrue(ntx.removeKey("K00250", 250, CS));
        assertEquals(0, seek(ntx, "K00250"));
        assertEquals(249, seek(ntx, "K00249"));
        assertEquals(251, seek(ntx, "K00251"));
    }

    @Test
    public void ndxCharacterAndNumericKeys() throws Exception {
        AbstractLobStream[] streams = newFile("t.ndx");
        NdxIndex.create(streams[0], false, key("'KEY'", 8, "TAG"), CS);
        NdxIndex ndx = new NdxIndex(streams, 0, session, CS);
        for (int i = 1; i <= 800; i++) {
            ndx.insertKey(scrambled(i, 7919, 809), i, CS);
        }
        ndx.flush(false);
        NdxIndex reopened = new NdxIndex(streams, 0, session, CS);
        assertEquals(52, seek(reopened, "K00007"));
        assertTrue(reopened.removeKey("K00007", 52, CS));
        assertEquals(0, seek(reopened, "K00007"));

        AbstractLobStream[] numbers = newFile("n.ndx");
        NdxIndex.create(numbers[0], false, key("1.5", 8, "N"), CS);
        NdxIndex amounts = new NdxIndex(numbers, 0, session, CS);
        assertEquals(Types.NUMERIC, amounts.getType());
        amounts.insertKey(new BigDecimal("-2.5"), 1, CS);
        amounts.insertKey(new BigDecimal("10"), 2, CS);
        amounts.insertKey(new BigDecimal("3"), 3, CS);
        assertEquals(1, seek(amounts, new BigDecimal("-2.5")));
        assertEquals(2, seek(amounts, new BigDecimal("10")));
        assertEquals(0, seek(amounts, new BigDecimal("4")));
    }

    /**
     * An NDX file of three levels whose first keys are all taken out, so a branch below the root
     * loses its last entry: keys put in again below the rest are found.
     */
    @Test
    public void ndxKeysPutBackAfterABranchIsEmptied() throws Exception {
        AbstractLobStream[] streams = newFile("e.ndx");
        NdxIndex.create(streams[0], false, key("'KEY'", 8, "TAG"), CS);
        NdxIndex ndx = new NdxIndex(streams, 0, session, CS);
        for (int i = 1; i <= 2000; i++) {
            assertTrue(ndx.insertKey(String.format("K%05d", i), i, CS));
        }
        for (int i = 1; i <= 1000; i++) {
            assertTrue(ndx.removeKey(String.format("K%05d", i), i, CS));
        }
        for (int i = 1; i <= 1000; i += 99) {
            assertTrue(ndx.insertKey(String.format("K%05d", i), i, CS));
        }
        assertEquals(100, seek(ndx, "K00100"));
        assertEquals(1001, seek(ndx, "K01001"));
        assertEquals(0, seek(ndx, "K00002"));
    }

    /**
     * An NDX file that leads to larger keys by tail pointers (header bytes 20-21 set) and whose
     * root's last child is its tail: a split of the first child adds a root entry, and the keys of
     * the tail child are still found on reopen.
     */
    @Test
    public void ndxRootKeepsItsTailWhenAChildSplits() throws Exception {
        AbstractLobStream[] streams = newFile("r.ndx");
        NdxIndex.create(streams[0], false, key("'KEY'", 8, "TAG"), CS);
        NdxIndex ndx = new NdxIndex(streams, 0, session, CS);
        for (int i = 1; i <= 40; i++) {
            assertTrue(ndx.insertKey(String.format("K%05d", i), i, CS));
        }
        ndx.flush(false);
        // the root (block 1) held two entries: one stays, the second becomes the tail pointer
        streams[0].writeBytesAt(20L, new byte[] { 1, 0 });
        streams[0].writeBytesAt(512L, new byte[] { 1, 0, 1, 0 });
        ndx = new NdxIndex(streams, 0, session, CS);
        for (int i = 1; i <= 31; i++) {
            assertTrue(ndx.insertKey("K00001", 100 + i, CS));
        }
        ndx.flush(false);
        assertEquals(40, seek(new NdxIndex(streams, 0, session, CS), "K00040"));
    }

    @Test
    public void mdxTagsKeepTheirOwnKeys() throws Exception {
        AbstractLobStream[] streams = newFile("t.mdx");
        DbfFileBase.create(true, streams[0], "T", false,
                new StatementInfo[] { key("'KEY'", 8, "NAME"), key("1.5", 8, "AMOUNT") }, (short) 3, false, CS);
        DbfFile[] tags = DbfFileBase.open(streams, 0, session, CS, (short) 3);
        assertEquals(2, tags.length);
        assertEquals("NAME", new String(tags[0].getTagName(), CS));
        assertEquals("AMOUNT", new String(tags[1].getTagName(), CS));
        for (int i = 1; i <= 600; i++) {
            tags[0].insertKey(scrambled(i, 7919, 601), i, CS);
            tags[1].insertKey(new BigDecimal(i * 3), i, CS);
        }
        tags[0].flush(false);
        tags[1].flush(false);

        DbfFile[] reopened = DbfFileBase.open(streams, 0, session, CS, (short) 3);
        assertEquals(482, seek(reopened[0], "K00007"));
        assertEquals(100, seek(reopened[1], new BigDecimal(300)));
        assertTrue(reopened[1].removeKey(new BigDecimal(300), 100, CS));
        assertEquals(0, seek(reopened[1], new BigDecimal(300)));
        // the other tag is untouched
        assertEquals(482, seek(reopened[0], "K00007"));
    }

    /**
     * An NDX (dBASE III) and an MDX (dBASE IV) file on NAME, listed in the table's .CGP, are kept
     * by INSERT, DELETE and UPDATE through a connection, and a WHERE on NAME finds the rows.
     */
    @Test
    public void ndxAndMdxFilesAreKeptByTheTablesStatements() throws Exception {
        for (String kind : new String[] { "ndx", "mdx" }) {
            java.io.File dir = tmp.newFolder(kind);
            try (java.sql.Connection c = DbfFixtures.connect(dir)) {
                c.createStatement().executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10))");
            }
            FileNode table = new com.dorlafen.storage.FileInput(dir, session).getFile("t", "dbf");
            FileNode file = table.sibling("t_name", kind);
            AbstractLobStream stream = FileOpener.open(file, 1, 4096, session);
            if (kind.equals("ndx")) {
                NdxIndex.create(stream, false, key("NAME", 10, "NAME"), CS);
            } else {
                DbfFileBase.create(true, stream, "T", false, new StatementInfo[] { key("NAME", 10, "NAME") }, (short) 3, false, CS);
            }
            stream.close();
            com.dorlafen.global.ObjectArrayList listed = new com.dorlafen.global.ObjectArrayList();
            listed.add(file);
            com.dorlafen.sql.IndexCatalog.writeList(listed, DBFIndex.getCgpFile(table), 4096, null);
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:" + dir)) {
                java.sql.Statement q = c.createStatement();
                java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
                for (int i = 1; i <= 30; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "name" + i);
                    ps.executeUpdate();
                }
                assertEquals(1, q.executeUpdate("DELETE FROM t WHERE id = 7"));
                assertEquals(1, q.executeUpdate("UPDATE t SET name = 'yyy' WHERE id = 8"));
                assertEquals("8 ", DbfFixtures.ids(q, "SELECT id FROM t WHERE name = 'yyy'"));
                assertEquals("1 10 11 12 ", DbfFixtures.ids(q, "SELECT id FROM t WHERE name BETWEEN 'name1' AND 'name12' ORDER BY id"));
            }
            Thread.sleep(1500); // the pooled table lets its files go
            AbstractLobStream[] check = { FileOpener.open(file, 6, 4096, session) };
            DbfFile tag = kind.equals("ndx") ? new NdxIndex(check, 0, session, CS) : DbfFileBase.open(check, 0, session, CS, (short) 3)[0];
            assertEquals(kind, 30, seek(tag, "name30"));
            assertEquals(kind, 0, seek(tag, "name7"));
            assertEquals(kind, 0, seek(tag, "name8"));
            assertEquals(kind, 8, seek(tag, "yyy"));
            check[0].close();
        }
    }

    /** A DATE key in an NDX and an MDX file: a condition on the column finds the rows in date order. */
    @Test
    public void dateKeysAreFoundInDateOrder() throws Exception {
        for (String kind : new String[] { "ndx", "mdx" }) {
            java.io.File dir = tmp.newFolder("date" + kind);
            try (java.sql.Connection c = DbfFixtures.connect(dir)) {
                c.createStatement().executeUpdate("CREATE TABLE t (id INT, d DATE)");
            }
            FileNode table = new com.dorlafen.storage.FileInput(dir, session).getFile("t", "dbf");
            FileNode file = table.sibling("t_d", kind);
            AbstractLobStream stream = FileOpener.open(file, 1, 4096, session);
            StatementInfo d = key("D", 8, "D");
            d.setUserData(java.sql.Date.valueOf("2000-01-01"));
            if (kind.equals("ndx")) {
                NdxIndex.create(stream, false, d, CS);
            } else {
                DbfFileBase.create(true, stream, "T", false, new StatementInfo[] { d }, (short) 3, false, CS);
            }
            stream.close();
            com.dorlafen.global.ObjectArrayList listed = new com.dorlafen.global.ObjectArrayList();
            listed.add(file);
            com.dorlafen.sql.IndexCatalog.writeList(listed, DBFIndex.getCgpFile(table), 4096, null);
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:" + dir)) {
                java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
                String[] dates = { "2000-01-01", "1999-12-31", "2000-03-01", "2021-06-15", "1970-01-02", "2000-01-02" };
                for (int i = 0; i < dates.length; i++) {
                    ps.setInt(1, i + 1);
                    ps.setDate(2, java.sql.Date.valueOf(dates[i]));
                    ps.executeUpdate();
                }
                java.sql.Statement q = c.createStatement();
                assertEquals(kind, "3 4 6 ", DbfFixtures.ids(q, "SELECT id FROM t WHERE d >= {d '2000-01-02'} ORDER BY id"));
                assertEquals(kind, "1 2 5 ", DbfFixtures.ids(q, "SELECT id FROM t WHERE d < {d '2000-01-02'} ORDER BY id"));
            }
        }
    }

    /**
     * A compact index with version byte 82 (an .idx or .cdx file that starts with it): a 1024-byte
     * header with the key length at 2, the block size at 8, the root block at 16, the keys per node
     * at 24 and the key expression at 82, then the empty root node. Keys K00001..K00006 go in
     * under record numbers 1..6.
     */
    private CompactIndex compactIndexOfSixKeys(String name) throws Exception {
        return compactIndex(name, 20, 6);
    }

    /** The same with the given keys per node and keys K00001, K00002... under record numbers 1, 2... */
    private CompactIndex compactIndex(String name, int keysPerNode, int keys) throws Exception {
        return compactIndex(name, keysPerNode, keys, new byte[2048]);
    }

    /** The same over the given file image, whose blocks past the header hold the nodes. */
    private CompactIndex compactIndex(String name, int keysPerNode, int keys, byte[] bytes) throws Exception {
        java.io.File file = tmp.newFile(name);
        bytes[0] = 82;
        bytes[512] = 82;
        bytes[2] = 8;
        com.dorlafen.global.ByteCodec.writeInt(1024, bytes, 8, 2);
        com.dorlafen.global.ByteCodec.writeInt(1, bytes, 16, 4);
        com.dorlafen.global.ByteCodec.writeInt(keysPerNode, bytes, 24, 4);
        byte[] expression = "'KEY'".getBytes(CS);
        System.arraycopy(expression, 0, bytes, 82, expression.length);
        java.nio.file.Files.write(file.toPath(), bytes);
        AbstractLobStream[] streams = { FileOpener.open(new FileNode(file), 1, 0, session) };
        CompactIndex index = new CompactIndex(streams, 0, 0, null, 1, session, CS);
        for (int i = 1; i <= keys; i++) {
            assertTrue(index.insertKey(String.format("K%05d", i), i, CS));
        }
        return index;
    }

    @Test
    public void compactIndexRemovedKeyLeavesTheOtherRecordNumbers() throws Exception {
        CompactIndex index = compactIndexOfSixKeys("c.idx");
        assertTrue(index.removeKey("K00003", 3, CS));
        assertEquals(Arrays.asList(), rows(index, 1036, "K00003"));
        assertEquals(Arrays.asList(2L), rows(index, 1036, "K00002"));
        assertEquals(Arrays.asList(6L), rows(index, 1036, "K00006"));
    }

    @Test
    public void compactIndexKeepsAKeyPutBeforeAnother() throws Exception {
        CompactIndex index = compactIndex("o.idx", 20, 0);
        assertTrue(index.insertKey("K00002", 2, CS));
        assertTrue(index.insertKey("K00001", 1, CS));
        assertEquals(1, seek(index, "K00001"));
        assertEquals(2, seek(index, "K00002"));
    }

    @Test
    public void compactIndexFindsEveryKeyAfterNodeSplits() throws Exception {
        CompactIndex index = compactIndex("n.idx", 4, 0);
        for (int i = 1; i <= 60; i++) {
            assertTrue(index.insertKey(scrambled(i, 7919, 61), i, CS));
        }
        for (int i = 1; i <= 60; i++) {
            assertEquals(i, seek(index, scrambled(i, 7919, 61)));
        }
        assertEquals(60, rows(index, 1033, "K00000").size());
    }

    @Test
    public void compactIndexRemovedKeyLeavesTheKeysOfTheLastChild() throws Exception {
        CompactIndex index = compactIndex("l.idx", 4, 12);
        assertTrue(index.removeKey("K00001", 1, CS));
        assertEquals(0, seek(index, "K00001"));
        assertEquals(12, seek(index, "K00012"));
        assertEquals(11, rows(index, 1033, "K00000").size());
    }

    /**
     * Writes a node of a compact index of 20 keys per node at the block: its count, then the child
     * blocks from 0, the record numbers from 84 and the keys (padded to 8 bytes) from 164. Record n
     * has the key K0000n.
     */
    private static void compactNode(byte[] bytes, int block, int[] children, int... records) {
        int at = block * 1024;
        com.dorlafen.global.ByteCodec.writeInt(records.length, bytes, at, 4);
        for (int i = 0; i < children.length; i++) {
            com.dorlafen.global.ByteCodec.writeInt(children[i], bytes, at + 4 + i * 4, 4);
        }
        for (int i = 0; i < records.length; i++) {
            com.dorlafen.global.ByteCodec.writeInt(records[i], bytes, at + 88 + i * 4, 4);
            System.arraycopy(String.format("K%05d  ", records[i]).getBytes(), 0, bytes, at + 168 + i * 8, 8);
        }
    }

    /** A root with K00003 between two leaves: K00001 and K00002 on its left, K00004 and K00005 on its right. */
    private CompactIndex compactIndexOfTwoLeaves(String name) throws Exception {
        byte[] bytes = new byte[4096];
        compactNode(bytes, 1, new int[] { 2, 3 }, 3);
        compactNode(bytes, 2, new int[0], 1, 2);
        compactNode(bytes, 3, new int[0], 4, 5);
        return compactIndex(name, 20, 0, bytes);
    }

    @Test
    public void compactIndexRemovedKeyOverALeafLeavesTheOthers() throws Exception {
        CompactIndex index = compactIndexOfTwoLeaves("b.idx");
        assertTrue(index.removeKey("K00003", 3, CS));
        assertEquals(0, seek(index, "K00003"));
        assertEquals(1, seek(index, "K00001"));
        assertEquals(Arrays.asList(1L, 2L, 4L, 5L), rows(index, 1033, "K00000"));
        CompactIndex emptied = compactIndexOfTwoLeaves("e.idx");
        assertTrue(emptied.removeKey("K00001", 1, CS));
        assertTrue(emptied.removeKey("K00002", 2, CS));
        assertEquals(3, seek(emptied, "K00003"));
        assertEquals(Arrays.asList(3L, 4L, 5L), rows(emptied, 1033, "K00000"));
    }

    @Test
    public void compactIndexKeepsBothRecordsOfAKey() throws Exception {
        CompactIndex index = compactIndex("d.idx", 20, 1);
        assertTrue(index.insertKey("K00001", 7, CS));
        assertEquals(Arrays.asList(1L, 7L), rows(index, 1036, "K00001"));
    }

    @Test
    public void compactIndexRemovedKeysOfTheLastLeafLeaveTheOthers() throws Exception {
        CompactIndex index = compactIndexOfTwoLeaves("t.idx");
        assertTrue(index.removeKey("K00004", 4, CS));
        assertTrue(index.removeKey("K00005", 5, CS));
        assertEquals(3, seek(index, "K00003"));
        assertEquals(Arrays.asList(1L, 2L, 3L), rows(index, 1033, "K00000"));
    }

    @Test
    public void compactIndexEmptiedNodeKeepsTheNodesAfterIt() throws Exception {
        CompactIndex index = compactIndex("m.idx", 4, 12);
        for (int i = 4; i <= 6; i++) {
            assertTrue(index.removeKey(String.format("K%05d", i), i, CS));
        }
        assertEquals(12, seek(index, "K00012"));
        assertEquals(9, rows(index, 1033, "K00000").size());
    }

    @Test
    public void compactIndexRemovedKeyOverALeafStaysRemovedOnReopen() throws Exception {
        CompactIndex index = compactIndexOfTwoLeaves("w.idx");
        assertTrue(index.removeKey("K00003", 3, CS));
        CompactIndex reopened = new CompactIndex(new AbstractLobStream[] { index.getStorage() }, 0, 0, null, 1, session, CS);
        assertEquals(Arrays.asList(1L, 2L, 4L, 5L), rows(reopened, 1033, "K00000"));
    }

    @Test
    public void compactIndexPointerPutUnderAnEqualUniqueKeyIsKept() throws Exception {
        byte[] bytes = new byte[2048];
        bytes[1] = 1;
        CompactIndex index = compactIndex("p.idx", 20, 1, bytes);
        assertTrue(((DbfIndexNode2) index.indexNode).putKey(index.readBytes("K00001", CS), 3, false));
        CompactIndex reopened = new CompactIndex(new AbstractLobStream[] { index.getStorage() }, 0, 0, null, 1, session, CS);
        assertEquals(3, com.dorlafen.global.ByteCodec.readInt(reopened.indexNode.data, 0, 4));
    }
}
