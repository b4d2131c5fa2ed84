package com.dorlafen.sql.dbf;

import static com.dorlafen.sql.dbf.DbfFixtures.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DBF jobs through JDBC only, on a folder the test makes: rows written, changed, deleted and
 * read back from the .dbf file, memo values in the memo file, updatable result sets, deleted-row
 * visibility and recall, the names metadata gives, and the statements the DBF driver refuses.
 * Skipped while the DBF driver or its connection class is not in the build. The evaluation
 * counters count every statement of the class's JVM, so each test keeps to a few.
 */
public class DbfSqlJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;

    private Connection c;

    private Statement st;

    @Before
    public void open() throws Exception {
        folder = tmp.newFolder("db");
        c = connect(folder);
        st = c.createStatement();
    }

    @After
    public void close() throws SQLException {
        if (c != null)
            c.close();
    }

    private void table(String definition, Object[][] rows) throws SQLException {
        st.executeUpdate("CREATE TABLE " + definition);
        String name = definition.substring(0, definition.indexOf(' '));
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < rows[0].length; i++)
            marks.append(i == 0 ? "?" : ", ?");
        PreparedStatement ps = c.prepareStatement("INSERT INTO " + name + " VALUES (" + marks + ")");
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < rows[r].length; i++)
                ps.setObject(i + 1, rows[r][i]);
            assertEquals(1, ps.executeUpdate());
        }
        ps.close();
    }

    /** The rows of a query as "a:b" texts, values trimmed. */
    private static String rows(ResultSet rs) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        StringBuilder b = new StringBuilder();
        while (rs.next()) {
            if (b.length() > 0)
                b.append(' ');
            for (int i = 1; i <= n; i++) {
                String v = rs.getString(i);
                b.append(i > 1 ? ":" : "").append(v == null ? null : v.trim());
            }
        }
        rs.close();
        return b.toString();
    }

    private String query(String sql) throws SQLException {
        return rows(st.executeQuery(sql));
    }

    /** Closes the connection and opens another on the folder with the URL's options. */
    private void reconnect(String options) throws SQLException {
        c.close();
        c = DriverManager.getConnection("jdbc:dbf:" + folder.getPath() + options);
        st = c.createStatement();
    }

    private void assertRefused(String sql, int code) {
        try {
            st.executeUpdate(sql);
            fail(sql + " was not refused");
        } catch (SQLException e) {
            assertEquals(e.getMessage(), code, e.getErrorCode());
        }
    }

    /**
     * The job: rows inserted with parameters are changed by UPDATE (with and without WHERE),
     * removed by DELETE, and a parameter SELECT ... WHERE ... ORDER BY gives the rest in order.
     */
    @Test
    public void rowsAreUpdatedDeletedAndSelectedInOrder() throws Exception {
        table("t (id INT, name VARCHAR(20))", new Object[][] { { 1, "one" }, { 2, "two" },
                { 3, "three" }, { 4, "four" } });
        assertEquals(4, st.executeUpdate("UPDATE t SET name = 'x'"));
        PreparedStatement up = c.prepareStatement("UPDATE t SET name = ? WHERE id >= ?");
        up.setString(1, "big");
        up.setInt(2, 3);
        assertEquals(2, up.executeUpdate());
        assertEquals(1, st.executeUpdate("DELETE FROM t WHERE id = 3"));
        PreparedStatement sel = c.prepareStatement("SELECT id, name FROM t WHERE id > ? ORDER BY id DESC");
        sel.setInt(1, 1);
        assertEquals("4:big 2:x", rows(sel.executeQuery()));
    }

    /**
     * A LONGVARCHAR column is a memo field: its values go to the table's memo file (not to the
     * NoSQL side file), longer than a memo block, and an UPDATE writes a new value read back whole.
     */
    @Test
    public void memoValuesGoToTheMemoFileAndAreRewritten() throws Exception {
        char[] text = new char[700];
        Arrays.fill(text, 'm');
        String memo = new String(text) + "end";
        table("m (id INT, note LONGVARCHAR)", new Object[][] { { 1, memo }, { 2, null } });
        Names names = new Names(folder.list());
        assertTrue(names.toString(), names.has("m.fpt") || names.has("m.dbt"));
        assertFalse(names.toString(), names.has("m.dbn"));
        assertEquals("1:" + memo + " 2:null", query("SELECT id, note FROM m"));
        assertEquals(1, st.executeUpdate("UPDATE m SET note = 'short' WHERE id = 1"));
        assertEquals("short", query("SELECT note FROM m WHERE id = 1"));
    }

    /** getBinaryStream of a Blob value (a Blob parameter in the select list) streams the Blob's bytes. */
    @Test
    public void binaryStreamOfABlobValueGivesItsBytes() throws Exception {
        table("b (id INT)", new Object[][] { { 1 } });
        PreparedStatement ps = c.prepareStatement("SELECT ? FROM b");
        ps.setObject(1, new javax.sql.rowset.serial.SerialBlob(new byte[] { 1, 2, 3 }));
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        byte[] streamed = new byte[4];
        assertEquals(3, rs.getBinaryStream(1).read(streamed));
        assertEquals("[1, 2, 3, 0]", Arrays.toString(streamed));
        rs.close();
    }

    /** Field types the driver writes come back as they were given, NULL included. */
    @Test
    public void typedValuesAndNullsComeBack() throws Exception {
        table("v (id INT, d DATE, amt NUMERIC(10,2), ok BOOLEAN, big BIGINT)", new Object[][] {
                { 1, java.sql.Date.valueOf("2024-01-31"), new BigDecimal("12.50"), true, 5000000000L },
                { 2, null, null, false, null } });
        ResultSet rs = st.executeQuery("SELECT d, amt, ok, big FROM v ORDER BY id");
        assertTrue(rs.next());
        assertEquals(java.sql.Date.valueOf("2024-01-31"), rs.getDate(1));
        assertEquals(0, new BigDecimal("12.50").compareTo(rs.getBigDecimal(2)));
        assertTrue(rs.getBoolean(3));
        assertEquals(5000000000L, rs.getLong(4));
        assertTrue(rs.next());
        assertNull(rs.getDate(1));
        assertNull(rs.getBigDecimal(2));
        assertFalse(rs.getBoolean(3));
        assertNull(rs.getObject(4));
        rs.close();
        // a column of a negative SQL type (BIGINT) takes an UPDATE too
        assertEquals(2, st.executeUpdate("UPDATE v SET big = 7"));
        assertEquals("7 7", query("SELECT big FROM v"));
    }

    /** An updatable result set changes, deletes and inserts rows of the file. */
    @Test
    public void updatableResultSetWritesRowsThrough() throws Exception {
        table("u (id INT, name VARCHAR(20))", new Object[][] { { 1, "one" }, { 2, "two" }, { 3, "three" } });
        Statement us = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = us.executeQuery("SELECT * FROM u");
        assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
        assertTrue(rs.next());
        assertTrue(rs.next());
        rs.updateString(2, "TWO");
        rs.updateRow();
        assertTrue(rs.next());
        rs.deleteRow();
        rs.moveToInsertRow();
        rs.updateInt(1, 4);
        rs.updateString(2, "four");
        rs.insertRow();
        rs.close();
        assertEquals("1:one 2:TWO 4:four", query("SELECT id, name FROM u ORDER BY id"));
    }

    /**
     * A deleted record stays in the file with its mark: queries and COUNT(*) skip it until
     * UPDATE ... SET _DeletedFlag = false recalls it; setting the flag true is refused.
     */
    @Test
    public void deletedRowsAreHiddenUntilRecalled() throws Exception {
        table("d (id INT)", new Object[][] { { 1 }, { 2 }, { 3 } });
        assertEquals(2, st.executeUpdate("DELETE FROM d WHERE id < 3"));
        assertEquals("3", query("SELECT id FROM d"));
        assertEquals("1", query("SELECT COUNT(*) FROM d"));
        assertEquals(2, countMarks(new File(folder, "d.dbf")));
        assertEquals(3, st.executeUpdate("UPDATE d SET _DeletedFlag = false"));
        assertEquals("1 2 3", query("SELECT id FROM d ORDER BY id"));
        assertRefused("UPDATE d SET _DeletedFlag = true", 139264);
    }

    /**
     * With deletesAreVisible a deleted record is read like the others, and DELETED() tells it
     * apart: true for it, false for the rest, also as a WHERE condition.
     */
    @Test
    public void deletedIsTrueForADeletedRowWhenDeletesAreVisible() throws Exception {
        table("d (id INT)", new Object[][] { { 1 }, { 2 }, { 3 } });
        assertEquals(1, st.executeUpdate("DELETE FROM d WHERE id = 2"));
        reconnect("?deletesAreVisible=true");
        assertEquals("1:false 2:true 3:false", query("SELECT id, DELETED() FROM d ORDER BY id"));
        assertEquals("2", query("SELECT id FROM d WHERE DELETED()"));
    }

    /** With deletesAreBlank a deleted record is blanked; recalling it clears its deleted mark. */
    @Test
    public void aBlankedDeletedRecordIsRecalled() throws Exception {
        table("d (id INT)", new Object[][] { { 1 }, { 2 } });
        reconnect("?deletesAreBlank=true");
        assertEquals(1, st.executeUpdate("DELETE FROM d WHERE id = 2"));
        assertEquals(1, countMarks(new File(folder, "d.dbf")));
        st.executeUpdate("UPDATE d SET _DeletedFlag = false");
        assertEquals(0, countMarks(new File(folder, "d.dbf")));
    }

    /**
     * CREATE TABLE ... AS SELECT names each new field by its select item's AS name (a column or
     * an expression) and copies the rows.
     */
    @Test
    public void createTableAsSelectNamesFieldsByTheirAsNames() throws Exception {
        table("src (id INT, name VARCHAR(10))", new Object[][] { { 1, "one" }, { 2, "two" } });
        assertEquals(2, st.executeUpdate("CREATE TABLE cp AS SELECT id AS k, id * 2 AS dd, name FROM src"));
        assertEquals("1:2:one 2:4:two", query("SELECT k, dd, name FROM cp ORDER BY k"));
    }

    /** A CREATE TABLE refused for a column's type leaves no file: the name is then free. */
    @Test
    public void aRefusedCreateTableLeavesNoFile() throws Exception {
        assertRefused("CREATE TABLE t (id INT, cy CURRENCY)", 270336);
        assertEquals("[]", Arrays.toString(folder.list()));
        table("t (id INT, name VARCHAR(5))", new Object[][] { { 7, "ab" } });
        assertEquals("7:ab", query("SELECT id, name FROM t"));
    }

    /** A table header: file type, record count, header length, record length. */
    private static byte[] header(int type, int records, int headerLength, int recordLength) {
        byte[] header = new byte[32];
        header[0] = (byte) type;
        header[4] = (byte) records;
        header[8] = (byte) headerLength;
        header[9] = (byte) (headerLength >> 8);
        header[10] = (byte) recordLength;
        return header;
    }

    /** A field descriptor of a dBASE III header. */
    private static byte[] field(String name, char type, int length) {
        byte[] descriptor = new byte[32];
        byte[] bytes = name.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, descriptor, 0, bytes.length);
        descriptor[11] = (byte) type;
        descriptor[16] = (byte) length;
        return descriptor;
    }

    /**
     * A dBASE III table with a .dbt memo file, written byte by byte as another program would, is
     * read through the driver (numbers, text, memo; its deleted record left out) and takes a new
     * row whose memo goes to the same memo file.
     */
    @Test
    public void aDbaseIIIFileWithMemoIsReadAndWritten() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[][] fields = { field("ID", 'N', 5), field("NAME", 'C', 10), field("NOTES", 'M', 10) };
        String[] records = { "     1Ann                1", "    22Bob                 ",
                "*  333Cy                  " };
        byte[] header = new byte[32];
        header[0] = (byte) 0x83;
        header[1] = 124;
        header[2] = 1;
        header[3] = 1;
        header[4] = (byte) records.length;
        header[8] = (byte) (32 + 32 * fields.length + 1);
        header[10] = (byte) records[0].length();
        out.write(header);
        for (int i = 0; i < fields.length; i++)
            out.write(fields[i]);
        out.write(13);
        for (int i = 0; i < records.length; i++)
            out.write(records[i].getBytes("ISO8859_1"));
        out.write(26);
        java.nio.file.Files.write(new File(folder, "old.dbf").toPath(), out.toByteArray());
        // the memo file: the next free block, then block 1 with the text ended by two 0x1A
        byte[] dbt = new byte[1024];
        dbt[0] = 2;
        byte[] text = "a memo text".getBytes("ISO8859_1");
        System.arraycopy(text, 0, dbt, 512, text.length);
        dbt[512 + text.length] = 26;
        dbt[512 + text.length + 1] = 26;
        java.nio.file.Files.write(new File(folder, "old.dbt").toPath(), dbt);

        assertEquals("1:Ann:a memo text 22:Bob:null", query("SELECT id, name, notes FROM old ORDER BY id"));
        PreparedStatement ps = c.prepareStatement("INSERT INTO old VALUES (?, ?, ?)");
        ps.setInt(1, 4);
        ps.setString(2, "Dee");
        ps.setString(3, "another memo");
        assertEquals(1, ps.executeUpdate());
        assertEquals("4:another memo", query("SELECT id, notes FROM old WHERE name = 'Dee'"));
        assertTrue(new File(folder, "old.dbt").length() > 1024);
        assertEquals("3", query("SELECT COUNT(*) FROM old"));
    }

    /** The type letters of a table's field descriptors (32 bytes each, up to the 13 ending them). */
    private static String fieldTypes(File dbf) throws Exception {
        byte[] b = java.nio.file.Files.readAllBytes(dbf.toPath());
        StringBuilder types = new StringBuilder();
        for (int at = 32; b[at] != 13; at += 32)
            types.append(types.length() == 0 ? "" : " ").append((char) b[at + 11]);
        return types.toString();
    }

    /**
     * The field types a Visual FoxPro table is made of (F T Y G P X I, and the _NullFlags field
     * 0 its NULL column needs) take a row and give it back; the NULL reads as NULL.
     */
    @Test
    public void eachFieldTypeOfAVisualFoxProTableComesBack() throws Exception {
        st.executeUpdate("CREATE TABLE ft (f DECIMAL(8,2), t TIMESTAMP, y OTHER(Currency), g BLOB,"
                + " p OTHER(Graphics), x XML, n INT NULL)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO ft VALUES (?, ?, ?, ?, ?, ?, ?)");
        ps.setBigDecimal(1, new BigDecimal("5.50"));
        ps.setTimestamp(2, java.sql.Timestamp.valueOf("2024-02-29 13:14:15"));
        ps.setBigDecimal(3, new BigDecimal("12.3456"));
        ps.setBytes(4, new byte[] { 1, 2, 3 });
        ps.setBytes(5, new byte[] { 4, 5 });
        ps.setString(6, "<a/>");
        ps.setNull(7, java.sql.Types.INTEGER);
        assertEquals(1, ps.executeUpdate());
        assertEquals("F T Y G P X I 0", fieldTypes(new File(folder, "ft.dbf")));
        ResultSet rs = st.executeQuery("SELECT f, t, y, g, p, x, n FROM ft");
        assertTrue(rs.next());
        assertEquals(new BigDecimal("5.50"), rs.getBigDecimal(1));
        assertEquals(java.sql.Timestamp.valueOf("2024-02-29 13:14:15"), rs.getTimestamp(2));
        assertEquals(new BigDecimal("12.3456"), rs.getBigDecimal(3));
        assertEquals("[1, 2, 3]", Arrays.toString(rs.getBytes(4)));
        assertEquals("[4, 5]", Arrays.toString(rs.getBytes(5)));
        assertEquals("<a/>", rs.getString(6));
        assertNull(rs.getObject(7));
        rs.close();
    }

    /**
     * A table of file type 0xE5 keeps its memos in an .smt file (a 10-byte binary pointer with
     * the length): written, read back, rewritten; DROP TABLE removes the memo file with the table.
     */
    @Test
    public void smtMemosAreWrittenReadAndDroppedWithTheirTable() throws Exception {
        reconnect("?versionNumber=E5");
        st.executeUpdate("CREATE TABLE s (id INT, m LONGVARCHAR)");
        st.executeUpdate("INSERT INTO s VALUES (1, 'hello memo')");
        assertEquals(1, st.executeUpdate("UPDATE s SET m = 'a longer memo than the first, over one block of 64' WHERE id = 1"));
        assertEquals("1:a longer memo than the first, over one block of 64", query("SELECT id, m FROM s"));
        assertEquals("[s.dbf, s.smt]", Arrays.toString(sorted(folder.list())));
        st.executeUpdate("DROP TABLE s");
        assertEquals("[]", Arrays.toString(folder.list()));
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    /**
     * A dBASE 7 table (versionNumber=DB2K: 68-byte header, 48-byte field descriptors) stores a
     * TIMESTAMP as '@' and a DOUBLE as 'O', and gives both back.
     */
    @Test
    public void aDbase7TableKeepsTimestampsAndDoubles() throws Exception {
        reconnect("?versionNumber=DB2K");
        st.executeUpdate("CREATE TABLE d7 (t TIMESTAMP, d DOUBLE)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO d7 VALUES (?, ?)");
        ps.setTimestamp(1, java.sql.Timestamp.valueOf("2024-02-29 13:14:15"));
        ps.setDouble(2, -2.75);
        assertEquals(1, ps.executeUpdate());
        byte[] b = java.nio.file.Files.readAllBytes(new File(folder, "d7.dbf").toPath());
        assertEquals("@O", "" + (char) b[68 + 32] + (char) b[68 + 48 + 32]);
        ResultSet rs = st.executeQuery("SELECT t, d FROM d7");
        assertTrue(rs.next());
        assertEquals(java.sql.Timestamp.valueOf("2024-02-29 13:14:15"), rs.getTimestamp(1));
        assertEquals(-2.75, rs.getDouble(2), 0.0);
        rs.close();
    }

    /**
     * A DOUBLE of a dBASE IV table with a memo (type 0x8B, where 'B' is a binary memo) is written
     * as 'O' and reads back as a number.
     */
    @Test
    public void aDoubleOfADbaseIVTableWithAMemoStaysANumber() throws Exception {
        reconnect("?versionNumber=4");
        st.executeUpdate("CREATE TABLE t (id INT, x DOUBLE, m LONGVARCHAR)");
        assertEquals(1, st.executeUpdate("INSERT INTO t (id, x) VALUES (1, 2.5)"));
        reconnect("");
        ResultSet rs = st.executeQuery("SELECT x, x + 1 FROM t");
        assertTrue(rs.next());
        assertEquals(java.sql.Types.DOUBLE, rs.getMetaData().getColumnType(1));
        assertEquals(2.5, rs.getObject(1));
        assertEquals(3.5, rs.getDouble(2), 0.0);
        rs.close();
    }

    /**
     * A Visual FoxPro 9 table (type 0x32) with V and Q fields, written as that program does: a
     * value shorter than the field has its null bit set and its length in the field's last byte.
     * The driver reads them, and an UPDATE writes a short value the same way (a binary value
     * ending in a space keeps it).
     */
    @Test
    public void varcharAndVarbinaryFieldsOfAVisualFoxPro9TableKeepTheirLength() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(header(0x32, 2, 32 + 4 * 32 + 1 + 263, 24));
        byte[][] fields = { field("ID", 'I', 4), field("V", 'V', 10), field("Q", 'Q', 8), field("_NullFlags", '0', 1) };
        fields[3][18] = 5; // a hidden system field
        for (int i = 0, offset = 1; i < fields.length; offset += fields[i][16], i++) {
            fields[i][12] = (byte) offset;
            out.write(fields[i]);
        }
        out.write(13);
        out.write(new byte[263]);
        // record 1: "abc" (length 3, null bit 0) and bytes 1 2 3 (length 3, null bit 1); record 2
        // fills both fields
        out.write(new byte[] { ' ', 1, 0, 0, 0, 'a', 'b', 'c', ' ', ' ', ' ', ' ', ' ', ' ', 3, 1, 2, 3, 0, 0, 0, 0, 3, 3 });
        out.write(' ');
        out.write(new byte[] { 2, 0, 0, 0 });
        out.write("0123456789ABCDEFGH".getBytes("ISO8859_1"));
        out.write(0);
        out.write(26);
        java.nio.file.Files.write(new File(folder, "vq.dbf").toPath(), out.toByteArray());

        ResultSet rs = st.executeQuery("SELECT v, q FROM vq ORDER BY id");
        assertTrue(rs.next());
        assertEquals("abc", rs.getString(1));
        assertEquals("[1, 2, 3]", Arrays.toString(rs.getBytes(2)));
        assertTrue(rs.next());
        assertEquals("0123456789", rs.getString(1));
        assertEquals("ABCDEFGH", new String(rs.getBytes(2), "ISO8859_1"));
        rs.close();
        PreparedStatement ps = c.prepareStatement("UPDATE vq SET v = ?, q = ? WHERE id = 2");
        ps.setString(1, "xy");
        ps.setBytes(2, new byte[] { 'z', ' ' });
        assertEquals(1, ps.executeUpdate());
        rs = st.executeQuery("SELECT v, q FROM vq WHERE id = 2");
        assertTrue(rs.next());
        assertEquals("xy", rs.getString(1));
        assertEquals("[122, 32]", Arrays.toString(rs.getBytes(2)));
        rs.close();
    }

    /** Records whose mark byte is '*' (the deleted mark): header length at bytes 8-9. */
    private static int countMarks(File dbf) throws Exception {
        byte[] b = java.nio.file.Files.readAllBytes(dbf.toPath());
        int header = (b[8] & 0xFF) | (b[9] & 0xFF) << 8;
        int length = (b[10] & 0xFF) | (b[11] & 0xFF) << 8;
        int count = (b[4] & 0xFF) | (b[5] & 0xFF) << 8;
        int marks = 0;
        for (int i = 0; i < count; i++)
            marks += b[header + i * length] == '*' ? 1 : 0;
        return marks;
    }

    /** INFORMATION_SCHEMA and DatabaseMetaData name a table by its name, not its file's path. */
    @Test
    public void metadataNamesTablesWithoutTheirPath() throws Exception {
        table("t (id INT, name VARCHAR(20))", new Object[][] { { 1, "one" } });
        assertEquals("t", query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"));
        assertEquals("t:id t:name", query("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"));
        DatabaseMetaData md = c.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", null);
        assertTrue(rs.next());
        assertEquals("t", rs.getString("TABLE_NAME"));
        assertEquals("TABLE", rs.getString("TABLE_TYPE"));
        assertFalse(rs.next());
        rs = md.getColumns(null, null, "t", "%");
        assertTrue(rs.next());
        assertEquals("t", rs.getString("TABLE_NAME"));
        assertEquals("id", rs.getString("COLUMN_NAME"));
        assertEquals(java.sql.Types.INTEGER, rs.getInt("DATA_TYPE"));
    }

    /** CREATE/DROP INDEX, TRUNCATE and PACK are refused on a DBF connection with error 40960. */
    @Test
    public void maintenanceStatementsAreRefused() throws Exception {
        table("t (id INT)", new Object[][] { { 1 } });
        assertRefused("CREATE INDEX ix ON t (id)", 40960);
        assertRefused("DROP INDEX ix ON t", 40960);
        assertRefused("TRUNCATE TABLE t", 40960);
        assertRefused("PACK TABLE t", 40960);
        assertRefused("REINDEX ON t", 40960);
        assertEquals("1", query("SELECT id FROM t"));
    }

    /**
     * Without auto-commit, rollback undoes the inserts and updates of the transaction, also when a
     * query read the table in between (savepoints and record locks: DbfTransactionTest).
     */
    @Test
    public void rollbackUndoesChangesAfterAQueryReadTheTable() throws Exception {
        table("r (id INT, name VARCHAR(20))", new Object[][] { { 1, "one" } });
        c.setAutoCommit(false);
        st.executeUpdate("INSERT INTO r VALUES (2, 'two')");
        st.executeUpdate("UPDATE r SET name = 'ONE' WHERE id = 1");
        assertEquals("1:ONE 2:two", query("SELECT id, name FROM r ORDER BY id"));
        c.rollback();
        c.setAutoCommit(true);
        assertEquals("1:one", query("SELECT id, name FROM r"));
    }

    /**
     * A table made under charSet=Cp1252 records code page 3 (Windows ANSI) in its header, holds
     * its text in that code page, and gives back the text and memo it was given.
     */
    @Test
    public void textIsKeptInTheConnectionsCodePage() throws Exception {
        Connection ansi = DriverManager.getConnection("jdbc:dbf:" + folder.getPath() + "?charSet=Cp1252");
        try {
            Statement as = ansi.createStatement();
            as.executeUpdate("CREATE TABLE w (id INT, name VARCHAR(10), note LONGVARCHAR)");
            PreparedStatement ps = ansi.prepareStatement("INSERT INTO w VALUES (1, ?, ?)");
            ps.setString(1, "Gr\u00fc\u00dfe \u20ac");
            ps.setString(2, "memo \u20ac");
            assertEquals(1, ps.executeUpdate());
            assertEquals("Gr\u00fc\u00dfe \u20ac:memo \u20ac", rows(as.executeQuery("SELECT name, note FROM w")));
        } finally {
            ansi.close();
        }
        byte[] b = java.nio.file.Files.readAllBytes(new File(folder, "w.dbf").toPath());
        assertEquals(3, b[29]);
        int header = (b[8] & 0xFF) | (b[9] & 0xFF) << 8;
        String record = new String(b, header, b.length - header, "Cp1252");
        assertTrue(record, record.contains("Gr\u00fc\u00dfe \u20ac"));
    }

    /**
     * A file another program wrote with code page mark 0x65 (DOS Cyrillic, Cp866) in its header
     * is decoded in that code page, whatever the connection's own charset.
     */
    @Test
    public void aFilesCodePageMarkDecodesItsText() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] header = header(3, 1, 65, 11);
        header[29] = 0x65;
        out.write(header);
        out.write(field("NAME", 'C', 10));
        out.write(13);
        out.write(' ');
        out.write(String.format("%-10s", "\u041f\u0440\u0438\u0432\u0435\u0442").getBytes("Cp866"));
        out.write(26);
        java.nio.file.Files.write(new File(folder, "dos.dbf").toPath(), out.toByteArray());
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", query("SELECT name FROM dos"));
    }

    /**
     * SELECT ... INTO OUTFILE writes the rows beside the tables: a .xml name as XML (a row element
     * per row, an element per column), another name as CSV with the csv suffix and a header line.
     */
    @Test
    public void selectIntoOutfileWritesXmlOrCsv() throws Exception {
        table("t (id INT, name VARCHAR(20))", new Object[][] { { 1, "one" }, { 2, "two" } });
        st.executeQuery("SELECT id, name INTO OUTFILE 'out.xml' FROM t WHERE id = 2").close();
        org.w3c.dom.Document xml = javax.xml.parsers.DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new File(folder, "out.xml"));
        org.w3c.dom.NodeList rows = xml.getDocumentElement().getElementsByTagName("row");
        assertEquals(1, rows.getLength());
        org.w3c.dom.Element row = (org.w3c.dom.Element) rows.item(0);
        assertEquals("2", row.getElementsByTagName("id").item(0).getTextContent());
        assertEquals("two", row.getElementsByTagName("name").item(0).getTextContent().trim());
        st.executeQuery("SELECT id, name INTO OUTFILE 'out' FROM t ORDER BY id").close();
        String csv = new String(java.nio.file.Files.readAllBytes(new File(folder, "out.csv").toPath()), "UTF-8");
        assertEquals("id,name\n1,one\n2,two\n", csv);
    }

    /**
     * A DOUBLE and a FLOAT column of a Visual FoxPro table (8-byte 'B' fields with no decimals)
     * give back their fractions.
     */
    @Test
    public void doubleColumnsKeepTheirFractions() throws Exception {
        table("d (id INT, x DOUBLE, f FLOAT)", new Object[][] { { 1, 1.5, 2.25 }, { 2, -3.75, 0.5 } });
        assertEquals("1:1.5:2.25 2:-3.75:0.5", query("SELECT id, x, f FROM d ORDER BY id"));
        assertEquals("2", query("SELECT id FROM d WHERE x < -3.5"));
    }

    /** ORDER BY names a select item by its position, also when the item is a function call. */
    @Test
    public void orderByPositionOfAFunctionItem() throws Exception {
        table("t (id INT, name VARCHAR(10))", new Object[][] { { 1, "bb" }, { 2, "a" }, { 3, "C" } });
        assertEquals("2:A 1:BB 3:C", query("SELECT id, UPPER(name) FROM t ORDER BY 2"));
        assertEquals("3:C 1:BB 2:A", query("SELECT id, UPPER(name) FROM t ORDER BY 2 DESC"));
    }

    /** A memory file record: the 32-byte header (name, type letter at 11, 'C' width at 16) and the value. */
    private static byte[] memVar(String name, char type, byte[] value) throws Exception {
        byte[] rec = new byte[32 + value.length];
        byte[] n = name.getBytes("ISO8859_1");
        System.arraycopy(n, 0, rec, 0, n.length);
        rec[11] = (byte) type;
        rec[16] = (byte) value.length;
        rec[17] = (byte) (value.length >> 8);
        System.arraycopy(value, 0, rec, 32, value.length);
        return rec;
    }

    private static byte[] littleEndian(long bits) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++)
            b[i] = (byte) (bits >>> (8 * i));
        return b;
    }

    /**
     * The job: with the connection property memoryFile, the variables of that file (character,
     * numeric as an IEEE double, logical; the file ends with byte 26) are known to the SQL.
     */
    @Test
    public void memoryFileVariablesAreReadAtConnect() throws Exception {
        java.io.ByteArrayOutputStream mem = new java.io.ByteArrayOutputStream();
        mem.write(memVar("CITY", 'C', "Oslo\0".getBytes("ISO8859_1")));
        mem.write(memVar("RATE", 'N', littleEndian(Double.doubleToLongBits(2.5))));
        mem.write(memVar("OPEN", 'L', new byte[] { 1 }));
        mem.write(26);
        java.nio.file.Files.write(new File(folder, "vars.mem").toPath(), mem.toByteArray());
        table("t (id INT)", new Object[][] { { 1 } });
        c.close();
        java.util.Properties p = new java.util.Properties();
        p.setProperty("memoryFile", "vars.mem");
        c = DriverManager.getConnection("jdbc:dbf:" + folder.getPath(), p);
        st = c.createStatement();
        assertEquals("1:Oslo:2.5:true", query("SELECT id, CITY, RATE, OPEN FROM t"));
    }

    /**
     * A memory file with an empty array before another variable: the connection opens (no
     * statement here, the class is at the evaluation limit).
     */
    @Test
    public void memoryFileWithAnEmptyArrayOpens() throws Exception {
        java.io.ByteArrayOutputStream mem = new java.io.ByteArrayOutputStream();
        mem.write(memVar("NONE", 'A', new byte[4]));
        mem.write(memVar("CITY", 'C', "Oslo\0".getBytes("ISO8859_1")));
        mem.write(26);
        java.nio.file.Files.write(new File(folder, "vars.mem").toPath(), mem.toByteArray());
        c.close();
        java.util.Properties p = new java.util.Properties();
        p.setProperty("memoryFile", "vars.mem");
        c = DriverManager.getConnection("jdbc:dbf:" + folder.getPath(), p);
        assertFalse(c.isClosed());
    }

    /**
     * A container: a DBF table with the container flag (header byte 28, bit 4) saved as
     * name.dbc with its memo in name.dct. Each row is OBJECTID, PARENTID, OBJECTTYPE, OBJECTNAME
     * and a PROPERTY whose table path starts at byte 15 and ends with a zero byte.
     */
    private void container(String name, Object[][] objects) throws Exception {
        table("dbcrows (OBJECTID INT, PARENTID INT, OBJECTTYPE VARCHAR(10), OBJECTNAME VARCHAR(128), PROPERTY LONGVARCHAR)",
                objects);
        c.close();
        File dbf = new File(folder, "dbcrows.dbf");
        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(dbf, "rw");
        raf.seek(28);
        int flags = raf.read();
        raf.seek(28);
        raf.write(flags | 4);
        raf.close();
        assertTrue(dbf.renameTo(new File(folder, name + ".dbc")));
        for (File memo : folder.listFiles())
            if (memo.getName().startsWith("dbcrows."))
                assertTrue(memo.renameTo(new File(folder, name + ".dct")));
        c = connect(folder);
        st = c.createStatement();
    }

    private static String tablePath(String path) {
        return "\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001" + path + "\u0000";
    }

    /**
     * The job: a table of a .dbc container is named container.table; its file is the path the
     * container's "Table" row stores, so the long name finds the short file.
     */
    @Test
    public void aContainerTableIsFoundByItsLongName() throws Exception {
        table("cust (id INT, name VARCHAR(10))", new Object[][] { { 7, "Ann" } });
        container("sales", new Object[][] { { 1, 1, "Database", "Database", null },
                { 2, 1, "Table", "customers", tablePath("cust.dbf") } });
        assertEquals("7:Ann", query("SELECT id, name FROM sales.customers"));
    }

    /**
     * The job: DatabaseMetaData.getTables with a .dbc as catalog lists the container's tables
     * (its query keeps the rows with deleted()=false).
     */
    @Test
    public void getTablesListsAContainersTables() throws Exception {
        table("cust (id INT, name VARCHAR(10))", new Object[][] { { 7, "Ann" } });
        container("sales", new Object[][] { { 1, 1, "Database", "Database", null },
                { 2, 1, "Table", "customers", tablePath("cust.dbf") } });
        ResultSet rs = c.getMetaData().getTables("sales.dbc", null, "%", null);
        assertTrue(rs.next());
        assertEquals("cust", rs.getString("TABLE_NAME"));
        assertFalse(rs.next());
    }

    /**
     * The job: a Visual FoxPro table whose header backlink (the 263 bytes before the first row)
     * names a .dbc takes its long field names, by position, from the container's "Field" rows
     * under the table's "Table" row.
     */
    @Test
    public void aTableLinkedToAContainerGetsItsLongFieldNames() throws Exception {
        table("emp (id INT, nm VARCHAR(10))", new Object[][] { { 3, "Bo" } });
        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(new File(folder, "emp.dbf"), "rw");
        assertEquals(0x30, raf.read());
        raf.seek(8);
        int headerLength = raf.read() | raf.read() << 8;
        raf.seek(headerLength - 263);
        raf.write("staff.dbc".getBytes("ISO8859_1"));
        raf.close();
        container("staff", new Object[][] { { 1, 1, "Database", "Database", null },
                { 2, 1, "Table", "emp", tablePath("emp.dbf") }, { 3, 2, "Field", "employee_id", null },
                { 4, 2, "Field", "full_name", null } });
        assertEquals("3:Bo", query("SELECT employee_id, full_name FROM emp"));
    }

    /**
     * The job: the memo of a container (its header flag makes it one) is its .dct file; a memo
     * value written through SQL (OtherExtensions lets a .dbc be named) goes there and reads back.
     */
    @Test
    public void aContainersMemoIsItsDctFile() throws Exception {
        container("sales", new Object[][] { { 1, 1, "Database", "Database", null } });
        c.close();
        java.util.Properties p = new java.util.Properties();
        p.setProperty("OtherExtensions", "true");
        c = DriverManager.getConnection("jdbc:dbf:" + folder.getPath(), p);
        st = c.createStatement();
        PreparedStatement ps = c.prepareStatement("UPDATE \"sales.dbc\" SET PROPERTY = ? WHERE OBJECTID = 1");
        ps.setString(1, "kept in the dct");
        assertEquals(1, ps.executeUpdate());
        ps.close();
        assertEquals("kept in the dct", query("SELECT PROPERTY FROM \"sales.dbc\""));
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(folder, "sales.dct").toPath()), "ISO8859_1")
                .contains("kept in the dct"));
    }

    /** A case-insensitive file list. */
    private static final class Names {
        private final String[] names;

        Names(String[] names) {
            this.names = names;
        }

        boolean has(String name) {
            for (int i = 0; i < names.length; i++)
                if (names[i].equalsIgnoreCase(name))
                    return true;
            return false;
        }

        public String toString() {
            return Arrays.toString(names);
        }
    }
}
