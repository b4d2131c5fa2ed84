package com.dorlafen.sql;

import static com.dorlafen.sql.dbf.DbfFixtures.key;
import static com.dorlafen.sql.dbf.DbfFixtures.scrambled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.global.LongList;
import com.dorlafen.sql.dbf.DbfFixtures;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.PageContext;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A compound CDX file (tag directory + tags, 004 BTreeIndexNode leaves with compressed keys):
 * created, filled, written, opened again from the file and sought; and an IDX file of 004
 * BPlusTreeNode nodes. The key expressions are literals so that their type is known without a
 * table: text ('KEY') or a number (1.5).
 */
public class BTreeIndexFileTest {

    private static final String CS = "ISO8859_1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Session session = new Session(0, null, null, null);

    private static long seek(BTreeIndexFile tag, Object value) throws Exception {
        return tag.locateKey(tag.toBytes(value, CS));
    }

    @Test
    public void compoundFileKeepsItsTagsAcrossReopen() throws Exception {
        java.io.File file = tmp.newFile("t.cdx");
        PageContext[] pages = { new RandomAccessStore(file.getPath(), file, 1, 512) };
        BTreeIndexFile.createCompound(0, pages[0], false,
                new StatementInfo[] { key("'KEY'", 8, "name"), key("1.5", 8, "amount") }, session, CS);

        BTreeIndexFile[] tags = BTreeIndexFile.open(pages, 0, session, CS);
        assertEquals(2, tags.length);
        // the directory is ordered by tag name
        assertEquals("AMOUNT", tags[0].getIndexName(CS));
        assertEquals("NAME", tags[1].getIndexName(CS));
        assertEquals("'KEY'", tags[1].expression);
        for (int i = 1; i <= 600; i++) {
            assertTrue(tags[1].insertKey(scrambled(i, 383, 601), i, CS));
            assertTrue(tags[0].insertKey(Double.valueOf(i * 7 % 601 - 300.5), i, CS));
        }
        // many 512-byte nodes
        // the directory and two tags take 9 blocks, the rest are nodes made by splits (the number
        // keys are kept without their trailing zero bytes)
        assertTrue(pages[0].length() > 20 * 512);
        pages[0].close();

        pages[0] = new RandomAccessStore(file.getPath(), file, 1, 512);
        BTreeIndexFile[] reopened = BTreeIndexFile.open(pages, 0, session, CS);
        for (int i = 1; i <= 600; i += 23) {
            assertEquals(i, seek(reopened[1], scrambled(i, 383, 601)));
            assertEquals(i, seek(reopened[0], Double.valueOf(i * 7 % 601 - 300.5)));
        }
        assertEquals(0, seek(reopened[1], "K99999"));
    }
    /**
     * Keys added in ascending order: the one whose insert splits the full root leaf is the new
     * largest key, and it is found at once, before a larger key comes.
     */
    @Test
    public void theKeyThatSplitsTheRootLeafIsFoundAtOnce() throws Exception {
        java.io.File file = tmp.newFile("a.idx");
        PageContext page = new RandomAccessStore(file.getPath(), file, 1, 512);
        BTreeIndexFile.create(0, 0L, page, 1024L, false, key("'KEY'", 6, null), false, 512, 1, CS);
        BTreeIndexFile tree = new BTreeIndexFile(new PageContext[] { page }, 0, 0L, null, null, 1, session, CS);
        for (int i = 1; i <= 200; i++) {
            assertTrue(tree.insertKey(String.format("K%05d", i), i, CS));
            assertEquals(i, seek(tree, String.format("K%05d", i)));
        }
    }
    @Test
    public void candidateTreeRefusesADuplicateAndForgetsARemovedKey() throws Exception {
        java.io.File file = tmp.newFile("t.idx");
        PageContext page = new RandomAccessStore(file.getPath(), file, 1, 512);
        StatementInfo def = key("'KEY'", 6, null);
        def.setFlags(4);
        BTreeIndexFile.create(0, 0L, page, 1024L, false, def, false, 512, 1, CS);
        BTreeIndexFile tree = new BTreeIndexFile(new PageContext[] { page }, 0, 0L, null, null, 1, session, CS);
        assertTrue(tree.isUnique());
        for (int i = 1; i <= 200; i++) {
            assertTrue(tree.insertKey(scrambled(i, 71, 211), i, CS));
        }
        try {
            tree.insertKey(scrambled(5, 71, 211), 999, CS);
            fail("duplicate key taken");
        } catch (java.sql.SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to insert a duplicate key of Record 999"));
        }
        assertTrue(tree.removeKey(scrambled(5, 71, 211), 5, CS));
        assertEquals(0, seek(tree, scrambled(5, 71, 211)));
        assertEquals(6, seek(tree, scrambled(6, 71, 211)));
    }
    /** Keys bound to a BIGINT column keep all their bits: values 2^32 apart are two keys. */
    @Test
    public void bigintKeysBeyondTheIntRangeStayApart() throws Exception {
        java.io.File file = tmp.newFile("b.idx");
        PageContext page = new RandomAccessStore(file.getPath(), file, 1, 512);
        BTreeIndexFile.create(0, 0L, page, 1024L, false, key("1", 8, null), false, 512, 1, CS);
        BTreeIndexFile tree = new BTreeIndexFile(new PageContext[] { page }, 0, 0L, null, null, 1, session, CS);
        Column id = new Column();
        id.setName("ID");
        id.setSqlType(Types.BIGINT);
        com.dorlafen.expr.Constant column = new com.dorlafen.expr.Constant("ID");
        column.setTarget(id);
        tree.setKeyNode(column);
        long[] values = { 7L, 7L + (1L << 32), -3L, 5000000000L, -5000000000L };
        for (int i = 0; i < values.length; i++) {
            assertTrue(tree.insertKey(Long.valueOf(values[i]), i + 1, CS));
        }
        for (int i = 0; i < values.length; i++) {
            assertEquals(i + 1, seek(tree, Long.valueOf(values[i])));
        }
    }
    /** An IDX tree whose key is a BIGINT (the literal 5000000000) keeps values past 32 bits apart. */
    @Test
    public void idxTreeKeepsBigintKeysBeyondTheIntRange() throws Exception {
        java.io.File file = tmp.newFile("l.idx");
        PageContext page = new RandomAccessStore(file.getPath(), file, 1, 512);
        DataFile.createFile(false, page, false, key("5000000000", 8, null), CS);
        DataFile idx = new DataFile(new PageContext[] { page }, 0, 0, com.dorlafen.global.SentinelValues.NONE, 1,
                (short) 48, session, CS);
        long[] values = { 7L, 7L + (1L << 32), -5000000000L };
        for (int i = 0; i < values.length; i++) {
            assertTrue(idx.insertKey(Long.valueOf(values[i]), i + 1, CS));
        }
        for (int i = 0; i < values.length; i++) {
            assertEquals(i + 1, idx.locateKey(idx.toBytes(Long.valueOf(values[i]), CS)));
        }
    }
    /** The record numbers a tag gives for a condition on its key, as the query compiler asks. */
    private List<Long> rows(DbfFile index, int operator, Object value) throws Exception {
        return DbfFixtures.rows(index, operator, value, session, CS);
    }

    @Test
    public void cdxConditionsGiveTheRecordNumbersOfMatchingKeys() throws Exception {
        AbstractLobStream[] streams = { FileOpener.open(
                new FileNode(tmp.newFile("q.cdx")), 1, 0, session) };
        CdxIndex.createCompound(0, streams[0], false, new StatementInfo[] { key("'KEY'", 6, "tag") }, session, CS);
        DbfFile tag = CdxIndex.load(streams, 0, null, session, CS)[0];
        for (int i = 100; i >= 1; i--) {
            tag.insertKey(String.format("K%05d", i), i, CS);
        }
        assertEquals(Arrays.asList(42L), rows(tag, 1036, "K00042"));
        assertEquals(Arrays.asList(95L, 96L, 97L, 98L, 99L, 100L), rows(tag, 1033, "K00095"));
        assertEquals(Arrays.asList(96L, 97L, 98L, 99L, 100L), rows(tag, 1031, "K00095"));
        assertEquals(Arrays.asList(1L, 2L, 3L), rows(tag, 1034, "K00003"));
        assertEquals(Arrays.asList(10L, 11L, 12L, 13L), rows(tag, 1078, new Object[] { "K00010", "K00013" }));
        // an IN list in any order, with a value no key has
        assertEquals(Arrays.asList(5L, 77L), rows(tag, 1081, new Object[] { "K00077", "K00005", "K00200" }));
    }
    /** LIKE on a tree of the 004 engine: the pattern's fixed prefix bounds the keys, the pattern tests them. */
    @Test
    public void likeOnATreeGivesTheKeysOfThePattern() throws Exception {
        java.io.File file = tmp.newFile("l.idx");
        PageContext page = new RandomAccessStore(file.getPath(), file, 1, 512);
        BTreeIndexFile.create(0, 0L, page, 1024L, false, key("'KEY'", 6, null), false, 512, 1, CS);
        BTreeIndexFile tree = new BTreeIndexFile(new PageContext[] { page }, 0, 0L, null, null, 1, session, CS);
        for (int i = 1; i <= 200; i++) {
            tree.insertKey(scrambled(i, 71, 211), i * 71 % 211, CS);
        }
        // the key bound to a text column, as a table's index has it
        Column name = new Column();
        name.setName("NAME");
        name.setSqlType(Types.VARCHAR);
        name.setPrecision(6);
        com.dorlafen.expr.Constant column = new com.dorlafen.expr.Constant("NAME");
        column.setTarget(name);
        tree.setKeyNode(column);
        tree.buildValues(null, session);
        // the engine hands the pattern as text
        SingleKeyEncoder like = new SingleKeyEncoder(1071, new int[] { 0 }, new Object[] { "K0004%" }, Types.VARCHAR);
        assertTrue(tree.accepts(like, CS));
        assertArrayEquals("K0004".getBytes(CS), like.encoded[0]);
        LongList found = new LongList(5L);
        tree.getStore().collectMatches(found, like.encoded, 1071, DbfFile.likeOperands("K0004%", CS), 6);
        List<Long> rows = new ArrayList<Long>();
        for (int k = 0; k < found.size(); k++) {
            rows.add(found.get(k));
        }
        assertEquals(Arrays.asList(40L, 41L, 42L, 43L, 44L, 45L, 46L, 47L, 48L, 49L), rows);
    }
    @Test
    public void cdxTagIsRebuiltFromSortedEntries() throws Exception {
        AbstractLobStream[] streams = { FileOpener.open(new FileNode(tmp.newFile("b.cdx")), 1, 0, session) };
        CdxIndex.createCompound(0, streams[0], false, new StatementInfo[] { key("'KEY'", 6, "tag") }, session, CS);
        DbfFile tag = CdxIndex.load(streams, 0, null, session, CS)[0];
        tag.insertKey("K99999", 7, CS);
        // as DbfTable.reindex fills it: key, then the record number big-endian, sorted by key
        com.dorlafen.aggregate.BinaryWriter sorter = new com.dorlafen.aggregate.BinaryWriter(tag.getKeyComparator(),
                6 + 4, 6, null, null, null, 4, null, null, null, session, CS);
        byte[] entry = new byte[10];
        for (int n = 1; n <= 900; n++) {
            byte[] key = tag.encodeKey(scrambled(n, 631, 907), CS);
            System.arraycopy(key, 0, entry, 0, 6);
            com.dorlafen.global.ByteCodec.writeLongBE(n, entry, 6, 4);
            sorter.add(entry, 1);
        }
        sorter.sort(1);
        tag.clear();
        tag.load(sorter);

        DbfFile reopened = CdxIndex.load(streams, 0, null, session, CS)[0];
        for (int n = 1; n <= 900; n += 29) {
            assertEquals(n, reopened.seekKey(reopened.readBytes(scrambled(n, 631, 907), CS)));
        }
        // the key put in before the rebuild is gone
        assertEquals(0, reopened.seekKey(reopened.readBytes("K99999", CS)));
        assertTrue(reopened.insertKey("K99998", 901, CS));
        assertEquals(901, reopened.seekKey(reopened.readBytes("K99998", CS)));
        assertTrue(reopened.removeKey("K99998", 901, CS));
        assertEquals(0, reopened.seekKey(reopened.readBytes("K99998", CS)));
    }
    @Test
    public void idxTreeOfBPlusNodesKeepsItsKeysAcrossReopen() throws Exception {
        java.io.File file = tmp.newFile("n.idx");
        PageContext page = new RandomAccessStore(file.getPath(), file, 1, 512);
        DataFile.createFile(false, page, false, key("'KEY'", 6, null), CS);
        DataFile idx = new DataFile(new PageContext[] { page }, 0, 0, com.dorlafen.global.SentinelValues.NONE, 1,
                (short) 48, session, CS);
        for (int i = 1; i <= 400; i++) {
            assertTrue(idx.insertKey(scrambled(i, 113, 401), i, CS));
        }
        assertTrue(idx.removeKey(scrambled(200, 113, 401), 200, CS));
        page.close();

        page = new RandomAccessStore(file.getPath(), file, 1, 512);
        DataFile reopened = new DataFile(new PageContext[] { page }, 0, 0, com.dorlafen.global.SentinelValues.NONE, 1,
                (short) 48, session, CS);
        for (int i = 1; i <= 400; i += 19) {
            assertEquals(i, reopened.locateKey(reopened.toBytes(scrambled(i, 113, 401), CS)));
        }
        assertEquals(0, reopened.locateKey(reopened.toBytes(scrambled(200, 113, 401), CS)));
    }
    @Test
    public void bitmapTagKeepsOneBitPerRecord() throws Exception {
        java.io.File file = tmp.newFile("m.cdx");
        PageContext page = new RandomAccessStore(file.getPath(), file, 1, 512);
        BTreeIndexFile.create(0, 0L, page, 1024L, false, key("1 = 1", 1, null), false, 512, 5, CS);
        BTreeIndexFile tag = new BTreeIndexFile(new PageContext[] { page }, 0, 0L, null, null, 1, session, CS);
        assertTrue(tag.getIndexNode() instanceof BitmapIndexNode);
        for (long r : new long[] { 5, 6, 9, 5000, 5001 }) {
            assertTrue(tag.insertKey(Boolean.valueOf(r != 6 && r != 5001), r, CS));
        }
        // record 9 turns false again
        assertTrue(tag.removeKey(Boolean.FALSE, 9, CS));
        page.close();

        page = new RandomAccessStore(file.getPath(), file, 1, 512);
        BTreeIndexFile reopened = new BTreeIndexFile(new PageContext[] { page }, 0, 0L, null, null, 1, session, CS);
        com.dorlafen.global.LongList set = new com.dorlafen.global.LongList(5L);
        reopened.getIndexNode().collectMatches(set, new byte[][] { { 1 } }, 1036, null, 1);
        assertEquals(2, set.count());
        assertEquals(5, set.get(0));
        assertEquals(5000, set.get(1));
    }
    /** A false key that opens a new span of a bitmap tag (record 5000, span 3968-7935) keeps its bit clear. */
    @Test
    public void bitmapTagKeepsAFalseKeyThatOpensASpan() throws Exception {
        java.io.File file = tmp.newFile("f.cdx");
        PageContext page = new RandomAccessStore(file.getPath(), file, 1, 512);
        BTreeIndexFile.create(0, 0L, page, 1024L, false, key("1 = 1", 1, null), false, 512, 5, CS);
        BTreeIndexFile tag = new BTreeIndexFile(new PageContext[] { page }, 0, 0L, null, null, 1, session, CS);
        assertTrue(tag.insertKey(Boolean.TRUE, 5, CS));
        assertTrue(tag.insertKey(Boolean.FALSE, 5000, CS));
        com.dorlafen.global.LongList set = new com.dorlafen.global.LongList(5L);
        tag.getIndexNode().collectMatches(set, new byte[][] { { 1 } }, 1036, null, 1);
        assertEquals(1, set.count());
        assertEquals(5, set.get(0));
    }
}
