package com.dorlafen.sql.dbf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.sql.DataType;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Memo blocks written and read back in each memo file kind (FoxPro .fpt, dBASE III/IV .dbt, .smt). */
public class DbfMemoFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file;

    /** A new memo file of the table file type, as DbfTable creates it, opened as memo kind. */
    private DbfMemoFile create(String extension, int kind, short fileType, int blockSize) throws Exception {
        file = tmp.newFile("t." + extension);
        Files.write(file.toPath(), DbfMemoFile.buildHeader(null, "T", fileType, blockSize, "ISO8859_1"));
        FileNode node = new FileNode(file);
        node.setType(kind);
        return new DbfMemoFile(fileType, false, node, 1, 0, new Session(0, null, null, null));
    }

    private static DbfField memoField(boolean vfp) throws Exception {
        DataType dt = new DataType(Types.LONGVARCHAR, 0, 0, null);
        dt.setColumnName("notes");
        DbfField field = new DbfField(0, 1);
        DbfField.fromDefinition(field, dt, false, vfp, false, false, "ISO8859_1");
        return field;
    }

    private byte[] fileBytes() throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] text(String s) throws Exception {
        return s.getBytes("ISO8859_1");
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void fptBlocksCarryTypeAndLengthBigEndian() throws Exception {
        DbfMemoFile memo = create("fpt", 1, (short) 48, 64);
        DbfField field = memoField(true);
        String longText = repeat('x', 100);
        int first = memo.write(field, "hello", "ISO8859_1", 0);
        int second = memo.write(field, longText, "ISO8859_1", 0);
        // 512 header bytes are 8 blocks of 64; "hello" takes one block (8 + 5 bytes), so the next
        // memo starts right after it, and 8 + 100 bytes need two blocks
        assertEquals(8, first);
        assertEquals(9, second);
        byte[] bytes = fileBytes();
        assertEquals(11, ByteCodec.readIntBE(bytes, 0, 4));
        assertEquals(1, ByteCodec.readIntBE(bytes, first * 64, 4));
        assertEquals(5, ByteCodec.readIntBE(bytes, first * 64 + 4, 4));
        assertArrayEquals(text("hello"), (byte[]) memo.read(field, first, 4, "ISO8859_1"));
        assertArrayEquals(text(longText), (byte[]) memo.read(field, second, 4, "ISO8859_1"));
    }

    @Test
    public void dbase3MemoEndsWithTwoEndMarks() throws Exception {
        DbfMemoFile memo = create("dbt", 2, (short) 131, 512);
        DbfField field = memoField(false);
        int first = memo.write(field, "first memo", "ISO8859_1", 0);
        int second = memo.write(field, "second", "ISO8859_1", 0);
        assertEquals(1, first);
        assertEquals(2, second);
        byte[] bytes = fileBytes();
        // the next free block, little-endian
        assertEquals(3, ByteCodec.readInt(bytes, 0, 4));
        assertEquals(0x1A, bytes[512 + 10]);
        assertEquals(0x1A, bytes[512 + 11]);
        assertArrayEquals(text("first memo"), (byte[]) memo.read(field, first, 10, "ISO8859_1"));
        assertArrayEquals(text("second"), (byte[]) memo.read(field, second, 10, "ISO8859_1"));
    }

    @Test
    public void dbase4MemoHasPrefixWithLength() throws Exception {
        DbfMemoFile memo = create("dbt", 2, (short) 139, 512);
        DbfField field = memoField(false);
        String longText = repeat('y', 600);
        int first = memo.write(field, longText, "ISO8859_1", 0);
        int second = memo.write(field, "next", "ISO8859_1", 0);
        // 8 + 600 bytes take two 512-byte blocks
        assertEquals(1, first);
        assertEquals(3, second);
        byte[] bytes = fileBytes();
        assertArrayEquals(new byte[] { -1, -1, 8, 0 }, Arrays.copyOfRange(bytes, 512, 516));
        assertEquals(608, ByteCodec.readInt(bytes, 516, 4));
        assertArrayEquals(text(longText), (byte[]) memo.read(field, first, 10, "ISO8859_1"));
        assertArrayEquals(text("next"), (byte[]) memo.read(field, second, 10, "ISO8859_1"));
    }

    /** A FlexFile array memo holds a date element's day, so the date and the element after it read back. */
    @Test
    public void flexFileArrayKeepsItsDateElement() throws Exception {
        DbfMemoFile memo = create("fpt", 5, (short) 48, 64);
        DbfField field = memoField(true);
        Object[] array = { java.sql.Date.valueOf("2024-03-15"), Integer.valueOf(7) };
        int block = memo.write(field, array, "ISO8859_1", 0);
        assertArrayEquals(array, (Object[]) memo.read(field, block, 10, "ISO8859_1"));
    }

    /**
     * A memo file opened for a table with the extended header is read in the 140 layout whatever
     * the table's type: its header's block length (1024 here) places the memo of block 1.
     */
    @Test
    public void extendedHeaderMemoTakesBlockLengthFrom140Header() throws Exception {
        file = tmp.newFile("t.dbt");
        byte[] bytes = new byte[2048];
        System.arraycopy(DbfMemoFile.buildHeader(null, "T", (short) 140, 1024, "ISO8859_1"), 0, bytes, 0, 1024);
        System.arraycopy(new byte[] { -1, -1, 8, 0, 13, 0, 0, 0 }, 0, bytes, 1024, 8);
        System.arraycopy(text("hello"), 0, bytes, 1032, 5);
        Files.write(file.toPath(), bytes);
        FileNode node = new FileNode(file);
        node.setType(2);
        DbfMemoFile memo = new DbfMemoFile(131, true, node, 1, 0, new Session(0, null, null, null));
        assertArrayEquals(text("hello"), (byte[]) memo.read(memoField(false), 1, 10, "ISO8859_1"));
    }

    @Test
    public void smtBlocksHoldTheBareText() throws Exception {
        DbfMemoFile memo = create("smt", 4, (short) 229, 32);
        DbfField field = memoField(false);
        String longText = repeat('z', 40);
        int first = memo.write(field, longText, "ISO8859_1", 0);
        int second = memo.write(field, "abc", "ISO8859_1", 0);
        // 512 header bytes are 16 blocks of 32; 40 bytes take two blocks, without a block header
        assertEquals(16, first);
        assertEquals(18, second);
        byte[] bytes = fileBytes();
        assertEquals(19, ByteCodec.readInt(bytes, 0, 4));
        assertArrayEquals(text(longText), Arrays.copyOfRange(bytes, 16 * 32, 16 * 32 + 40));
        assertArrayEquals(text(longText), (byte[]) memo.read(field, first, 40, "ISO8859_1"));
        assertArrayEquals(text("abc"), (byte[]) memo.read(field, second, 3, "ISO8859_1"));
    }

    /**
     * Binary memos of a dBASE III table (versionNumber 3, .dbt, a value ends with two 0x1A) hold
     * single 0x1A bytes; a new connection reads each whole, one ending at a block's end too.
     */
    @Test
    public void dbase3BinaryMemosKeepTheir1ABytes() throws Exception {
        File folder = tmp.newFolder("db");
        byte[][] pics = new byte[4][];
        int[] sizes = { 3000, 600, 511, 4 };
        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + folder + "?versionNumber=3")) {
            c.createStatement().executeUpdate("CREATE TABLE m (id INT, pic LONGVARBINARY)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO m VALUES (?, ?)");
            for (int r = 0; r < pics.length; r++) {
                pics[r] = new byte[sizes[r]];
                for (int i = 0; i < sizes[r]; i++)
                    pics[r][i] = (byte) (i * 13 + r);
                ps.setInt(1, r);
                ps.setBytes(2, pics[r]);
                assertEquals(1, ps.executeUpdate());
            }
        }
        try (Connection c = DbfFixtures.connect(folder)) {
            ResultSet rs = c.createStatement().executeQuery("SELECT pic FROM m");
            for (int r = 0; r < pics.length; r++) {
                assertTrue(rs.next());
                assertArrayEquals(pics[r], rs.getBytes(1));
            }
        }
    }

    /**
     * A binary memo over 256 bytes in an .fpt file (versionNumber 30) is read back whole by a new
     * connection, as bytes and as a stream, after its SELECT has closed the table and memo file.
     */
    @Test
    public void binaryMemoIsReadBackByANewConnection() throws Exception {
        File folder = tmp.newFolder("db");
        byte[] pic = new byte[3000];
        for (int i = 0; i < pic.length; i++)
            pic[i] = (byte) (i * 7);
        try (Connection c = DriverManager.getConnection("jdbc:dbf:" + folder + "?versionNumber=30")) {
            c.createStatement().executeUpdate("CREATE TABLE m (id INT, pic LONGVARBINARY)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO m VALUES (1, ?)");
            ps.setBytes(1, pic);
            assertEquals(1, ps.executeUpdate());
        }
        try (Connection c = DbfFixtures.connect(folder)) {
            ResultSet rs = c.createStatement().executeQuery("SELECT pic FROM m");
            assertTrue(rs.next());
            assertArrayEquals(pic, rs.getBytes(1));
            DataInputStream in = new DataInputStream(rs.getBinaryStream(1));
            byte[] streamed = new byte[pic.length];
            in.readFully(streamed);
            assertEquals(-1, in.read());
            assertArrayEquals(pic, streamed);
        }
    }
}
