package com.dorlafen.sql.dbf;

import static com.dorlafen.sql.dbf.DbfFixtures.connect;
import static com.dorlafen.sql.dbf.DbfFixtures.ids;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.sql.CachedTable;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnInfo;
import com.dorlafen.sql.ConnectionContext;
import com.dorlafen.sql.DataType;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.IndexCatalog;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.sql.ParameterExpr;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileInput;
import com.dorlafen.storage.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** dBASE III tables read and written through the cursor a connection opens on a DBF file. */
public class DbfTableTest {

    private static final String CS = "ISO8859_1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] field(String name, char type, int length) throws Exception {
        byte[] descriptor = new byte[32];
        byte[] bytes = name.getBytes(CS);
        System.arraycopy(bytes, 0, descriptor, 0, bytes.length);
        descriptor[11] = (byte) type;
        descriptor[16] = (byte) length;
        return descriptor;
    }

    /** A dBASE III file: a 32-byte header, the field descriptors, 13, the records, 26. */
    private File table(String name, int version, String[] records, byte[]... fields) throws Exception {
        int headerLength = 32 + 32 * fields.length + 1;
        int recordLength = records[0].length();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[32];
        header[0] = (byte) version;
        header[1] = 124;
        header[2] = 1;
        header[3] = 1;
        header[4] = (byte) records.length;
        header[8] = (byte) headerLength;
        header[10] = (byte) recordLength;
        out.write(header);
        for (byte[] field : fields) {
            out.write(field);
        }
        out.write(13);
        for (String record : records) {
            out.write(record.getBytes(CS));
        }
        out.write(26);
        File file = new File(tmp.getRoot(), name + ".dbf");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private final Session session = new Session(2, null, null, null);

    private ParameterExpr open(String name) throws Exception {
        return DbfDatabase.openIndexedCursor(new ConnectionContext(null),
                new FileInput(tmp.getRoot(), session).getFile(name, "dbf"), new QualifiedName(name), 6, 1, false, 4096,
                session);
    }

    @Test
    public void rowsAreReadWithTheirFieldTypesAndDeletedMark() throws Exception {
        table("people", 3, new String[] {
                "     1Ann       19991231T",
                "    22Bob       20240229F",
                "*  333Cy                ?" },
                field("ID", 'N', 5), field("NAME", 'C', 10), field("BORN", 'D', 8), field("OK", 'L', 1));
        ParameterExpr cursor = open("people");
        ColumnInfo id = cursor.getColumn("ID");
        ColumnInfo name = cursor.getColumn("NAME");
        ColumnInfo born = cursor.getColumn("BORN");
        ColumnInfo ok = cursor.getColumn("OK");
        cursor.beforeFirst();

        assertTrue(cursor.skip(1L));
        assertFalse(cursor.isDeleted());
        assertEquals(new BigDecimal(1), cursor.getValue(id, 0, CS));
        assertArrayEquals("Ann       ".getBytes(CS), (byte[]) cursor.getValue(name, 0, CS));
        assertEquals(java.sql.Date.valueOf("1999-12-31"), cursor.getValue(born, 0, CS));
        assertEquals(Boolean.TRUE, cursor.getValue(ok, 0, CS));

        assertTrue(cursor.skip(1L));
        assertEquals(new BigDecimal(22), cursor.getValue(id, 0, CS));
        assertEquals(java.sql.Date.valueOf("2024-02-29"), cursor.getValue(born, 0, CS));
        assertEquals(Boolean.FALSE, cursor.getValue(ok, 0, CS));

        // a record marked '*' is deleted; its blank date and '?' logical are NULL
        assertTrue(cursor.skip(1L));
        assertTrue(cursor.isDeleted());
        assertEquals(new BigDecimal(333), cursor.getValue(id, 0, CS));
        assertNull(cursor.getValue(born, 0, CS));
        assertNull(cursor.getValue(ok, 0, CS));

        assertFalse(cursor.skip(1L));
        assertEquals(3, cursor.getRowCount(true));
    }

    @Test
    public void memoFieldIsReadFromTheDbtBlockItNames() throws Exception {
        table("m", 0x83, new String[] { "     1         1", "     2          " },
                field("ID", 'N', 5), field("NOTES", 'M', 10));
        // a dBASE III memo file: the next free block, then block 1 with the text and two 0x1A
        byte[] dbt = new byte[1024];
        dbt[0] = 2;
        byte[] text = "a memo text".getBytes(CS);
        System.arraycopy(text, 0, dbt, 512, text.length);
        dbt[512 + text.length] = 26;
        dbt[512 + text.length + 1] = 26;
        Files.write(new File(tmp.getRoot(), "m.dbt").toPath(), dbt);

        ParameterExpr cursor = open("m");
        ColumnInfo notes = cursor.getColumn("NOTES");
        cursor.beforeFirst();
        assertTrue(cursor.skip(1L));
        assertArrayEquals(text, (byte[]) cursor.getValue(notes, 0, CS));
        // a blank block number is no memo
        assertTrue(cursor.skip(1L));
        assertNull(cursor.getValue(notes, 0, CS));
    }

    @Test
    public void insertUpdateAndDeleteRewriteTheRecords() throws Exception {
        File file = table("w", 3, new String[] { "     1Ann       " }, field("ID", 'N', 5), field("NAME", 'C', 10));
        ParameterExpr cursor = open("w");
        DbfTable table = (DbfTable) cursor.getRowSet();
        CachedTable context = (CachedTable) cursor.cursor;
        Column id = cursor.getColumn("ID").getTarget();
        Column name = cursor.getColumn("NAME").getTarget();
        table.upgradeAccessMode(3);

        assertEquals(2, table.insertRecord(context, 0L, new Column[] { id, name },
                new Object[] { new BigDecimal(2), "Bob" }, null, session, CS));
        assertEquals(1, table.updateRecord(context, 1L, new Column[] { name }, new Object[] { "Anna" }, null, null,
                false, session, CS));
        assertTrue(table.deleteRecord(context, 2L, true, session, CS));

        byte[] bytes = Files.readAllBytes(file.toPath());
        int headerLength = 32 + 2 * 32 + 1;
        // the record count in the header, the records, then the end-of-file mark
        assertEquals(2, bytes[4]);
        assertEquals("     1Anna      *    2Bob       \u001a",
                new String(bytes, headerLength, bytes.length - headerLength, CS));
    }

    @Test
    public void packDropsDeletedRecordsAndKeepsTheCount() throws Exception {
        File file = table("p", 3, new String[] { "     1a", "*    2b", "     3c", "*    4d", "     5e" },
                field("ID", 'N', 5), field("N", 'C', 1));
        assertEquals(2, DbfTable.packTable(false, new FileInput(tmp.getRoot(), session).getFile("p", "dbf"), 4096,
                session));
        byte[] bytes = Files.readAllBytes(file.toPath());
        int headerLength = 32 + 2 * 32 + 1;
        // the record count is little-endian, as dBASE keeps it
        assertEquals(3, bytes[4]);
        assertEquals(0, bytes[7]);
        assertEquals("     1a     3c     5e\u001a", new String(bytes, headerLength, bytes.length - headerLength, CS));
    }

    private static DataType column(String name, int type, int precision, int scale) {
        DataType column = new DataType(type, precision, scale, null);
        column.setColumnName(name);
        return column;
    }

    /**
     * CREATE TABLE of each file version (no property: Visual FoxPro 0x30; 83: dBASE III; 8B:
     * dBASE IV), then a row with a memo written and read back.
     */
    @Test
    public void createdTablesOfEachVersionTakeAndGiveBackRows() throws Exception {
        // Visual FoxPro (the default), dBASE III and IV with memo, FoxPro 2 with memo
        String[][] versions = { { null, "fpt", "I" }, { "83", "dbt", "N" }, { "8B", "dbt", "N" }, { "F5", "fpt", "I" } };
        for (int v = 0; v < versions.length; v++) {
            Properties properties = new Properties();
            if (versions[v][0] != null) {
                properties.setProperty("versionNumber", versions[v][0]);
            }
            session.properties = properties;
            String name = "c" + v;
            FileNode file = new FileInput(tmp.getRoot(), session).getFile(name, "dbf");
            ObjectArrayList columns = new ObjectArrayList();
            columns.add(column("id", Types.INTEGER, 0, 0));
            columns.add(column("name", Types.VARCHAR, 12, 0));
            columns.add(column("price", Types.DECIMAL, 8, 2));
            columns.add(column("notes", Types.LONGVARCHAR, 0, 0));
            // the table and its memo file
            assertEquals(2, DbfTable.createTable(1, true, file, columns, null, 4096, session));
            assertTrue(new File(tmp.getRoot(), name + "." + versions[v][1]).isFile());
            assertEquals(versions[v][0] == null ? "30" : versions[v][0],
                    String.format("%02X", Files.readAllBytes(new File(tmp.getRoot(), name + ".dbf").toPath())[0]));

            ParameterExpr cursor = open(name);
            DbfTable table = (DbfTable) cursor.getRowSet();
            String[] names = { "ID", "NAME", "PRICE", "NOTES" };
            Column[] fields = new Column[names.length];
            for (int i = 0; i < names.length; i++) {
                fields[i] = cursor.getColumn(names[i]).getTarget();
            }
            assertEquals(versions[v][2].charAt(0), ((DbfField) fields[0]).dbfType);
            table.upgradeAccessMode(3);
            table.insertRecord((CachedTable) cursor.cursor, 0L, fields,
                    new Object[] { 7, "widget", new BigDecimal("12.50"), "a long note" }, null, session, CS);

            cursor.beforeFirst();
            assertTrue(cursor.skip(1L));
            assertEquals(7, ((Number) cursor.getValue(cursor.getColumn("ID"), 0, CS)).intValue());
            assertArrayEquals("widget      ".getBytes(CS), (byte[]) cursor.getValue(cursor.getColumn("NAME"), 0, CS));
            assertEquals(new BigDecimal("12.50"), cursor.getValue(cursor.getColumn("PRICE"), 0, CS));
            assertArrayEquals("a long note".getBytes(CS), (byte[]) cursor.getValue(cursor.getColumn("NOTES"), 0, CS));
            assertFalse(cursor.skip(1L));
        }
    }

    /**
     * An NTX index on NAME, entered in the table's index list (.CGP): the table fills it from its
     * records, keeps it in step with inserts, updates and deletes, and finds rows by it.
     */
    @Test
    public void ntxIndexFollowsTheTableAndFindsItsRows() throws Exception {
        String[] records = numberedNames(20);
        FileNode ntx = tableWithEmptyNtxOnName(records);

        ParameterExpr cursor = open("t");
        DbfTable table = (DbfTable) cursor.getRowSet();
        CachedTable context = (CachedTable) cursor.cursor;
        table.upgradeAccessMode(3);
        table.reindex(new FileNode[] { ntx }, session);
        DbfFile index = table.getIndexSet(1, session).indexes[0][0];
        // the key NAME is bound to the table's field, so its keys are text
        assertEquals(Types.VARCHAR, index.getType());
        // the query compiler finds it for a condition on NAME: its one key part, the whole key
        assertEquals(0, index.match("NAME"));
        assertEquals(-1, index.match("ID"));
        assertEquals(7, index.seekKey(index.readBytes("name7", CS)));

        Column id = cursor.getColumn("ID").getTarget();
        Column name = cursor.getColumn("NAME").getTarget();
        assertEquals(21, table.insertRecord(context, 0L, new Column[] { id, name },
                new Object[] { new BigDecimal(21), "zed" }, null, session, CS));
        assertEquals(21, index.seekKey(index.readBytes("zed", CS)));
        table.updateRecord(context, 3L, new Column[] { name }, new Object[] { "three" }, null, null, false, session, CS);
        assertEquals(0, index.seekKey(index.readBytes("name3", CS)));
        assertEquals(3, index.seekKey(index.readBytes("three", CS)));
        table.deleteRecord(context, 7L, true, session, CS);
        assertEquals(0, index.seekKey(index.readBytes("name7", CS)));
    }

    /**
     * DBFIndex.createIndex names an NTX file by its suffix, writes it beside the table with the
     * key width taken from the NAME field, fills it from the records and lists it in the .CGP.
     */
    @Test
    public void createIndexWritesAFilledNtxFileAndListsIt() throws Exception {
        String[] records = numberedNames(12);
        table("t", 3, records, field("ID", 'N', 5), field("NAME", 'C', 10));
        ParameterExpr cursor = open("t");
        DbfTable table = (DbfTable) cursor.getRowSet();
        table.upgradeAccessMode(3);
        com.dorlafen.sql.ColumnDef key = new com.dorlafen.sql.ColumnDef();
        key.setName("NAME");
        key.setExpression("NAME");
        FileNode ntx = DBFIndex.createIndex(false, table, "t", "byname.ntx", false,
                new com.dorlafen.sql.ColumnDef[] { key }, 1, 4096, session);
        assertTrue(ntx.exists());
        assertEquals("ntx", ntx.getExtension().toLowerCase());
        DbfFile index = table.getIndexSet(1, session).indexes[0][0];
        assertTrue(index instanceof NtxIndex);
        assertEquals(10, index.keyLength);
        for (int i = 1; i <= 12; i++) {
            assertEquals(i, index.seekKey(index.readBytes("name" + i, CS)));
        }
        // a second create of the same file fails, or is skipped when asked so
        assertNull(DBFIndex.createIndex(true, table, "t", "byname.ntx", false,
                new com.dorlafen.sql.ColumnDef[] { key }, 1, 4096, session));
        try {
            DBFIndex.createIndex(false, table, "t", "byname.ntx", false,
                    new com.dorlafen.sql.ColumnDef[] { key }, 1, 4096, session);
            org.junit.Assert.fail("created twice");
        } catch (java.sql.SQLException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("exists"));
        }
    }

    /**
     * Over JDBC: rows of a table with an NTX index on NAME are selected by name, and INSERT and
     * DELETE statements keep the index file up to date.
     */
    @Test
    public void sqlStatementsKeepTheNtxIndexAndSelectByIt() throws Exception {
        String[] records = numberedNames(10);
        FileNode ntx = tableWithNtxOnName(records);

        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            java.sql.Statement statement = connection.createStatement();
            assertEquals(1, statement.executeUpdate("INSERT INTO t VALUES (21, 'zzz')"));
            assertEquals(1, statement.executeUpdate("DELETE FROM t WHERE id = 7"));
            java.sql.ResultSet rows = statement.executeQuery("SELECT id FROM t WHERE name >= 'name5' ORDER BY name");
            StringBuilder ids = new StringBuilder();
            while (rows.next()) {
                ids.append(rows.getInt(1)).append(' ');
            }
            assertEquals("5 6 8 9 21 ", ids.toString());
        } finally {
            connection.close();
        }

        // the keys as the file holds them, text padded to the key length; the new row is record 11
        NtxIndex file = new NtxIndex(new AbstractLobStream[] { FileOpener.open(ntx, 6, 4096, session) }, 0, session, CS,
                (short) 0);
        assertEquals(11, file.seekKey("zzz       ".getBytes(CS)));
        assertEquals(0, file.seekKey("name7     ".getBytes(CS)));
        assertEquals(8, file.seekKey("name8     ".getBytes(CS)));
    }

    /** t.dbf (ID N 5, NAME C 10) with the records, and t_name.ntx on NAME listed in t.cgp and filled. */
    private FileNode tableWithNtxOnName(String[] records) throws Exception {
        FileNode ntx = tableWithEmptyNtxOnName(records);
        ParameterExpr cursor = open("t");
        ((DbfTable) cursor.getRowSet()).reindex(new FileNode[] { ntx }, session);
        return ntx;
    }

    /** t.dbf (ID N 5, NAME C 10) with the records, and an empty t_name.ntx on NAME listed in t.cgp. */
    private FileNode tableWithEmptyNtxOnName(String[] records) throws Exception {
        table("t", 3, records, field("ID", 'N', 5), field("NAME", 'C', 10));
        FileNode dbf = new FileInput(tmp.getRoot(), session).getFile("t", "dbf");
        FileNode ntx = dbf.sibling("t_name", "ntx");
        StatementInfo key = new StatementInfo();
        key.expression = "NAME";
        key.keyLength = 10;
        key.descending = new boolean[] { false };
        key.setIndexName("T_NAME");
        AbstractLobStream stream = FileOpener.open(ntx, 1, 4096, session);
        NtxIndex.writeHeader(stream, false, key, 10, CS);
        stream.close();
        ObjectArrayList listed = new ObjectArrayList();
        listed.add(ntx);
        IndexCatalog.writeList(listed, DBFIndex.getCgpFile(dbf), 4096, null);
        return ntx;
    }

    /** Records 1..n of (ID N 5, NAME C 10): i, "name" + i. */
    private static String[] numberedNames(int n) {
        String[] records = new String[n];
        for (int i = 1; i <= n; i++) {
            records[i - 1] = String.format(" %5d%-10s", i, "name" + i);
        }
        return records;
    }

    /**
     * Conditions the NTX on NAME serves, on a connection whose first statement is a SELECT (the
     * index file opened for reading, searched under a shared lock): BETWEEN (its NOT slot is not
     * a bound), LIKE (the pattern's fixed prefix bounds the keys, the pattern tests them), IN over
     * a sub-query's rows, and an empty BETWEEN.
     */
    @Test
    public void indexedConditionsOfEachKindGiveTheMatchingRows() throws Exception {
        String[] records = numberedNames(10);
        tableWithNtxOnName(records);
        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            java.sql.Statement statement = connection.createStatement();
            assertEquals("3 ", ids(statement, "SELECT id FROM t WHERE name = 'name3'"));
            assertEquals("2 3 4 ", ids(statement, "SELECT id FROM t WHERE name BETWEEN 'name2' AND 'name4'"));
            assertEquals("", ids(statement, "SELECT id FROM t WHERE name BETWEEN 'name4' AND 'name2'"));
            assertEquals("1 10 ", ids(statement, "SELECT id FROM t WHERE name LIKE 'name1%'"));
            assertEquals("1 2 3 4 5 6 7 8 9 ", ids(statement, "SELECT id FROM t WHERE name LIKE 'name_'"));
            assertEquals("3 ", ids(statement, "SELECT id FROM t WHERE name LIKE '%3'"));
            assertEquals("1 2 ", ids(statement, "SELECT id FROM t WHERE name IN (SELECT name FROM t WHERE id < 3)"));
            assertEquals("1 5 6 7 8 9 10 ", ids(statement, "SELECT id FROM t WHERE name NOT BETWEEN 'name2' AND 'name4'"));
        } finally {
            connection.close();
        }
    }

    /**
     * In a READ_COMMITTED transaction a search by the NTX on NAME after an UPDATE, an INSERT and a
     * DELETE gives the transaction's own rows (each row it holds in memory is tested with the
     * searched key), and commit writes them.
     */
    @Test
    public void aReadCommittedTransactionFindsItsOwnRowsByTheIndex() throws Exception {
        tableWithNtxOnName(numberedNames(3));
        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
            connection.setAutoCommit(false);
            java.sql.PreparedStatement update = connection.prepareStatement("UPDATE t SET name = ? WHERE id = ?");
            update.setString(1, "new");
            update.setInt(2, 1);
            assertEquals(1, update.executeUpdate());
            java.sql.PreparedStatement insert = connection.prepareStatement("INSERT INTO t (id, name) VALUES (?, ?)");
            insert.setInt(1, 4);
            insert.setString(2, "added");
            assertEquals(1, insert.executeUpdate());
            java.sql.PreparedStatement delete = connection.prepareStatement("DELETE FROM t WHERE name = ?");
            delete.setString(1, "name2");
            assertEquals(1, delete.executeUpdate());
            java.sql.PreparedStatement equal = connection.prepareStatement("SELECT id, name FROM t WHERE name = ?");
            equal.setString(1, "new");
            assertEquals("1:new ", idsAndNames(equal.executeQuery()));
            java.sql.PreparedStatement range = connection.prepareStatement(
                    "SELECT id, name FROM t WHERE name >= ? ORDER BY id");
            range.setString(1, "a");
            assertEquals("1:new 3:name3 4:added ", idsAndNames(range.executeQuery()));
            connection.commit();
        } finally {
            connection.close();
        }
        connection = connect(tmp.getRoot());
        try {
            assertEquals("1:new 3:name3 4:added ",
                    idsAndNames(connection.createStatement().executeQuery("SELECT id, name FROM t ORDER BY id")));
        } finally {
            connection.close();
        }
    }

    /**
     * A prepared statement the NTX on NAME serves searches each execution's value (its cached
     * index result is kept under the searched value), at autocommit and in a READ_COMMITTED
     * transaction, whose changes commit writes.
     */
    @Test
    public void aPreparedSearchByTheIndexTakesEachExecutionsValue() throws Exception {
        tableWithNtxOnName(numberedNames(3));
        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            java.sql.PreparedStatement select = connection.prepareStatement("SELECT id, name FROM t WHERE name = ?");
            select.setString(1, "name1");
            assertEquals("1:name1 ", idsAndNames(select.executeQuery()));
            select.setString(1, "name2");
            assertEquals("2:name2 ", idsAndNames(select.executeQuery()));
            connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
            connection.setAutoCommit(false);
            java.sql.PreparedStatement update = connection.prepareStatement("UPDATE t SET id = ? WHERE name = ?");
            update.setInt(1, 10);
            update.setString(2, "name1");
            assertEquals(1, update.executeUpdate());
            update.setInt(1, 30);
            update.setString(2, "name3");
            assertEquals(1, update.executeUpdate());
            connection.commit();
        } finally {
            connection.close();
        }
        connection = connect(tmp.getRoot());
        try {
            assertEquals("2:name2 10:name1 30:name3 ",
                    idsAndNames(connection.createStatement().executeQuery("SELECT id, name FROM t ORDER BY id")));
        } finally {
            connection.close();
        }
    }

    /** Each row as id:name, followed by a space. */
    private static String idsAndNames(java.sql.ResultSet rows) throws Exception {
        StringBuilder text = new StringBuilder();
        while (rows.next()) {
            text.append(rows.getInt(1)).append(':').append(rows.getString(2)).append(' ');
        }
        return text.toString();
    }

    /**
     * LIKE with ESCAPE on the column of the NTX gives the rows a scan gives: the escaped _ is a
     * plain character (the index condition takes the bare pattern, so such a LIKE scans).
     */
    @Test
    public void likeWithEscapeOnTheIndexedColumnMatchesTheEscapedCharacter() throws Exception {
        String[] names = { "a_b", "axb", "a!b", "a_c" };
        String[] records = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            records[i] = String.format(" %5d%-10s", i + 1, names[i]);
        }
        tableWithNtxOnName(records);
        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            java.sql.Statement statement = connection.createStatement();
            assertEquals("1 4 ", ids(statement, "SELECT id FROM t WHERE name LIKE 'a!_%' ESCAPE '!' ORDER BY id"));
            assertEquals("1 2 3 ", ids(statement, "SELECT id FROM t WHERE name LIKE 'a_b' ORDER BY id"));
        } finally {
            connection.close();
        }
    }

    /**
     * java com.dorlafen.sql.dbf.DBFIndex dir table index... lists an existing index file in the
     * table's .CGP, after which the table keeps it up to date; fewer than three arguments print
     * the usage, and OpenAPI.addIndexInfoToCGP refuses a table that does not exist.
     */
    @Test
    public void dbfIndexToolAttachesAnExistingIndexFile() throws Exception {
        table("t", 3, numberedNames(3), field("ID", 'N', 5), field("NAME", 'C', 10));
        FileNode ntx = new FileInput(tmp.getRoot(), session).getFile("t", "dbf").sibling("t_name", "ntx");
        AbstractLobStream stream = FileOpener.open(ntx, 1, 4096, session);
        NtxIndex.writeHeader(stream, false, com.dorlafen.sql.dbf.DbfFixtures.key("NAME", 10, "T_NAME"), 10, CS);
        stream.close();

        java.io.PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            DBFIndex.main(new String[] { tmp.getRoot().getPath(), "t" });
            DBFIndex.main(new String[] { tmp.getRoot().getPath(), "t", "t_name.ntx" });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().startsWith("Use it to supply existent index files"));
        assertEquals(3, printed.toString().split("\n").length);

        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            assertEquals(1, connection.createStatement().executeUpdate("INSERT INTO t VALUES (9, 'nine')"));
        } finally {
            connection.close();
        }
        Thread.sleep(1500); // the pooled table lets its files go
        NtxIndex file = new NtxIndex(new AbstractLobStream[] { FileOpener.open(ntx, 6, 4096, session) }, 0, session, CS,
                (short) 0);
        assertEquals(4, file.seekKey("nine      ".getBytes(CS)));
        try {
            OpenAPI.addIndexInfoToCGP(tmp.getRoot().getPath(), "missing", "t_name.ntx");
            org.junit.Assert.fail("a missing table took an index");
        } catch (java.sql.SQLException e) {
            assertEquals(212992, e.getErrorCode());
        }
    }

    /** + of two character columns joins their text, as || does (their values are the field's bytes). */
    @Test
    public void plusOfTwoCharacterColumnsJoinsTheirText() throws Exception {
        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            java.sql.Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE t (s VARCHAR(10), k CHAR(4))");
            statement.executeUpdate("INSERT INTO t VALUES ('ab', 'cd')");
            java.sql.ResultSet rows = statement.executeQuery("SELECT s + k FROM t");
            assertTrue(rows.next());
            assertEquals("abcd", rows.getString(1));
        } finally {
            connection.close();
        }
    }

    /**
     * Runs the updates on a connection with the URL's options, closes it, and gives the query's
     * rows on a new connection, as "a:b" texts with a space between rows.
     */
    private String writtenThenRead(String options, String query, String... updates) throws Exception {
        java.sql.Connection connection = java.sql.DriverManager.getConnection("jdbc:dbf:" + tmp.getRoot().getPath() + options);
        try {
            for (String update : updates) {
                connection.createStatement().executeUpdate(update);
            }
        } finally {
            connection.close();
        }
        connection = connect(tmp.getRoot());
        try {
            java.sql.ResultSet rows = connection.createStatement().executeQuery(query);
            StringBuilder text = new StringBuilder();
            while (rows.next()) {
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    text.append(i > 1 ? ":" : text.length() > 0 ? " " : "").append(rows.getString(i));
                }
            }
            return text.toString();
        } finally {
            connection.close();
        }
    }

    /** An IDENTITY column counts 1, 2, 3 and keeps a value given for it. */
    @Test
    public void identityColumnCountsFromOneAndKeepsAGivenValue() throws Exception {
        assertEquals("1:a 2:b 3:c 100:x", writtenThenRead("", "SELECT kid, name FROM k ORDER BY kid",
                "CREATE TABLE k (kid INTEGER IDENTITY, name VARCHAR(10))", "INSERT INTO k (name) VALUES ('a')",
                "INSERT INTO k (name) VALUES ('b')", "INSERT INTO k (name) VALUES ('c')",
                "INSERT INTO k (kid, name) VALUES (100, 'x')"));
    }

    /** Generated keys asked for by the table's column index or by name give the IDENTITY value. */
    @Test
    public void generatedKeysAskedByColumnIndexOrNameGiveTheIdentity() throws Exception {
        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            java.sql.Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE k (kid INTEGER IDENTITY, name VARCHAR(10))");
            statement.executeUpdate("INSERT INTO k (name) VALUES ('a')", new int[] { 1 });
            java.sql.ResultSet keys = statement.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(1, keys.getInt(1));
            java.sql.PreparedStatement insert = connection.prepareStatement("INSERT INTO k (name) VALUES (?)", new String[] { "kid" });
            insert.setString(1, "b");
            insert.executeUpdate();
            keys = insert.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(2, keys.getInt(1));
        } finally {
            connection.close();
        }
    }

    /** A dBASE 7 TIMESTAMP left NULL (eight zero bytes) reads NULL. */
    @Test
    public void aNullTimestampOfADbase7TableIsNull() throws Exception {
        assertEquals("1:null 2:null", writtenThenRead("?versionNumber=DB2K", "SELECT id, ts FROM n WHERE ts IS NULL",
                "CREATE TABLE n (id INT, ts TIMESTAMP NULL)", "INSERT INTO n VALUES (1, NULL)", "INSERT INTO n (id) VALUES (2)"));
    }

    /**
     * A dBASE 7 INT stores 0 as 80 00 00 00, apart from the blank 00 00 00 00; Integer.MIN_VALUE,
     * whose form would be the blank, is refused.
     */
    @Test
    public void aDbase7IntStoresZeroApartFromTheBlank() throws Exception {
        assertEquals("0", writtenThenRead("?versionNumber=DB2K", "SELECT i FROM z", "CREATE TABLE z (i INT)", "INSERT INTO z VALUES (0)"));
        byte[] b = Files.readAllBytes(new File(tmp.getRoot(), "z.dbf").toPath());
        int record = (b[8] & 0xFF) | (b[9] & 0xFF) << 8;
        assertEquals("[-128, 0, 0, 0]", java.util.Arrays.toString(java.util.Arrays.copyOfRange(b, record + 1, record + 5)));
        try {
            writtenThenRead("", "SELECT i FROM z", "INSERT INTO z VALUES (" + Integer.MIN_VALUE + ")");
            org.junit.Assert.fail("Integer.MIN_VALUE was stored");
        } catch (java.sql.SQLException e) {
            assertEquals(139264, e.getErrorCode());
        }
    }

    /** Nullable fields of a Visual FoxPro table that an INSERT leaves out are NULL. */
    @Test
    public void nullableFieldsAnInsertLeavesOutAreNull() throws Exception {
        assertEquals("3:null:null:null:null 4:null:null:1.5:null", writtenThenRead("?versionNumber=30",
                "SELECT id, i, s, x, b FROM n WHERE i IS NULL",
                "CREATE TABLE n (id INT, i INT NULL, s VARCHAR(6) NULL, x DOUBLE NULL, b BOOLEAN NULL)",
                "INSERT INTO n (id) VALUES (3)", "INSERT INTO n (id, x) VALUES (4, 1.5)"));
    }

    /** A memo written to a nullable Visual FoxPro field reads back; a NULL or left-out one reads NULL. */
    @Test
    public void aMemoWrittenToANullableFieldReadsBack() throws Exception {
        assertEquals("1:one 2:two 3:null", writtenThenRead("?versionNumber=30", "SELECT id, m FROM w ORDER BY id",
                "CREATE TABLE w (id INT, m LONGVARCHAR NULL)", "INSERT INTO w (id, m) VALUES (1, 'one')",
                "INSERT INTO w (id) VALUES (2)", "UPDATE w SET m = 'two' WHERE id = 2", "INSERT INTO w (id, m) VALUES (3, NULL)"));
    }

    /** Generated keys asked for by a name the table has no column of fail before the row is written. */
    @Test
    public void generatedKeysAskedByAnUnknownNameFailBeforeTheInsert() throws Exception {
        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            java.sql.Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE k (kid INTEGER IDENTITY, name VARCHAR(10))");
            try {
                statement.executeUpdate("INSERT INTO k (name) VALUES ('h')", new String[] { "nosuch" });
                org.junit.Assert.fail("an unknown key column was accepted");
            } catch (java.sql.SQLException e) {
                assertEquals(213249, e.getErrorCode());
            }
            statement.executeUpdate("INSERT INTO k (name) VALUES ('a')");
            java.sql.ResultSet rows = statement.executeQuery("SELECT kid, name FROM k");
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
            assertEquals("a", rows.getString(2));
            assertFalse(rows.next());
        } finally {
            connection.close();
        }
    }

    /** Tables a (1, 3, 5), b (2, 4) and e (1 to 5, named n1 to n5), their values given as parameters. */
    private java.sql.Connection unionAndTopTables() throws Exception {
        java.sql.Connection connection = connect(tmp.getRoot());
        java.sql.Statement statement = connection.createStatement();
        statement.executeUpdate("CREATE TABLE a (id INT)");
        statement.executeUpdate("CREATE TABLE b (id INT)");
        statement.executeUpdate("CREATE TABLE e (id INT, name VARCHAR(10))");
        java.sql.PreparedStatement insert = connection.prepareStatement("INSERT INTO e (id, name) VALUES (?, ?)");
        for (int i = 1; i <= 5; i++) {
            java.sql.PreparedStatement side = connection.prepareStatement(i % 2 == 1 ? "INSERT INTO a (id) VALUES (?)"
                    : "INSERT INTO b (id) VALUES (?)");
            side.setInt(1, i);
            side.executeUpdate();
            insert.setInt(1, i);
            insert.setString(2, "n" + i);
            insert.executeUpdate();
        }
        return connection;
    }

    /** A union's own LIMIT and OFFSET cut its combined, sorted rows. */
    @Test
    public void aUnionTakesItsLimitAndOffset() throws Exception {
        java.sql.Connection connection = unionAndTopTables();
        try {
            assertEquals("2 3 ", ids(connection.createStatement(),
                    "SELECT id FROM a UNION SELECT id FROM b ORDER BY 1 LIMIT 2 OFFSET 1"));
        } finally {
            connection.close();
        }
    }

    /** A read-only TOP n PERCENT result gives that share of the rows. */
    @Test
    public void aReadOnlyTopPercentGivesItsShareOfTheRows() throws Exception {
        java.sql.Connection connection = unionAndTopTables();
        try {
            assertEquals("5 4 ", ids(connection.createStatement(),
                    "SELECT TOP 40 PERCENT id, name FROM e ORDER BY id DESC"));
        } finally {
            connection.close();
        }
    }

    /** An updatable TOP n PERCENT result ends at its share: last() and updateRow address its last row. */
    @Test
    public void anUpdatableTopPercentEndsAtItsShare() throws Exception {
        java.sql.Connection connection = unionAndTopTables();
        try {
            java.sql.ResultSet rows = connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                    java.sql.ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT TOP 40 PERCENT id, name FROM e ORDER BY id DESC");
            assertTrue(rows.last());
            assertEquals("2:4", rows.getRow() + ":" + rows.getInt(1));
            rows.updateString(2, "changed");
            rows.updateRow();
            java.sql.ResultSet all = connection.createStatement().executeQuery("SELECT id, name FROM e ORDER BY id");
            StringBuilder text = new StringBuilder();
            while (all.next()) {
                text.append(all.getInt(1)).append(':').append(all.getString(2)).append(' ');
            }
            assertEquals("1:n1 2:n2 3:n3 4:changed 5:n5 ", text.toString());
        } finally {
            connection.close();
        }
    }

    /** After clearBatch, the parameters set next are the row the batch runs, not a cleared one. */
    @Test
    public void aBatchAfterClearBatchRunsTheParametersSetAfterIt() throws Exception {
        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            connection.createStatement().executeUpdate("CREATE TABLE b (id INT, name VARCHAR(10))");
            java.sql.PreparedStatement insert = connection.prepareStatement("INSERT INTO b (id, name) VALUES (?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "one");
            insert.addBatch();
            insert.setInt(1, 2);
            insert.setString(2, "two");
            insert.addBatch();
            insert.clearBatch();
            insert.setInt(1, 3);
            try {
                insert.addBatch();
                fail("a cleared row's name was taken");
            } catch (java.sql.SQLException expected) {
            }
            insert.setString(2, "three");
            insert.addBatch();
            assertArrayEquals(new int[] { 1 }, insert.executeBatch());
            assertEquals("3 ", ids(connection.createStatement(), "SELECT id FROM b"));
        } finally {
            connection.close();
        }
    }

    /** A batch of SQL texts that fails reports the counts of the texts run before the failing one. */
    @Test
    public void aFailingBatchOfSqlTextsReportsTheCountsBeforeTheFailure() throws Exception {
        java.sql.Connection connection = connect(tmp.getRoot());
        try {
            connection.createStatement().executeUpdate("CREATE TABLE b (id INT)");
            java.sql.PreparedStatement insert = connection.prepareStatement("INSERT INTO b (id) VALUES (?)");
            insert.setInt(1, 1);
            assertEquals(1, insert.executeUpdate());
            insert.addBatch("INSERT INTO b (id) VALUES (2)");
            insert.addBatch("INSERT INTO missing (id) VALUES (3)");
            try {
                insert.executeBatch();
                org.junit.Assert.fail("the batch ran past a missing table");
            } catch (java.sql.BatchUpdateException e) {
                assertArrayEquals(new int[] { 1 }, e.getUpdateCounts());
            }
        } finally {
            connection.close();
        }
    }
}
