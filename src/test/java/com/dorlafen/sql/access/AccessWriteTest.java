package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

/**
 * Rows written through the driver (INSERT, UPDATE, DELETE on an Access table) are the rows
 * another reader of the format (Jackcess) finds in the file. Skipped while the Access driver is
 * not built.
 */
public class AccessWriteTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void insertUpdateDeleteReachTheFile() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "w.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        Table t = new TableBuilder("Items")
                .addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("Name", DataType.TEXT).setLengthInUnits(40))
                .addColumn(new ColumnBuilder("Notes", DataType.MEMO)).toTable(db);
        t.addRow(1, "one", null);
        t.addRow(2, "two", null);
        db.close();

        StringBuilder memo = new StringBuilder();
        for (int i = 0; i < 3000; i++)
            memo.append((char) ('a' + i % 26));
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            PreparedStatement ps = con.prepareStatement("INSERT INTO Items (Id, Name, Notes) VALUES (?, ?, ?)");
            ps.setInt(1, 3);
            ps.setString(2, "three");
            ps.setString(3, memo.toString());
            assertEquals(1, ps.executeUpdate());
            Statement st = con.createStatement();
            assertEquals(1, st.executeUpdate("UPDATE Items SET Name = 'TWO' WHERE Id = 2"));
            assertEquals(1, st.executeUpdate("DELETE FROM Items WHERE Id = 1"));
        } finally {
            con.close();
        }

        db = DatabaseBuilder.open(file);
        try {
            List<String> rows = new ArrayList<String>();
            String notes = null;
            for (Row r : db.getTable("Items")) {
                rows.add(r.get("Id") + ":" + r.get("Name"));
                if (Integer.valueOf(3).equals(r.get("Id")))
                    notes = (String) r.get("Notes");
            }
            assertEquals("[2:TWO, 3:three]", rows.toString());
            assertEquals(memo.toString(), notes);
        } finally {
            db.close();
        }
    }

    @Test
    public void oleValuesOverOnePageRowAreWrittenInACreatedTable() throws Exception {
        File file = AccessFixtures.idTable(new File(folder.getRoot(), "ole.mdb"), Database.FileFormat.V2003);
        byte[] small = new byte[300];
        byte[] large = new byte[3000];
        for (int i = 0; i < large.length; i++)
            large[i] = (byte) (i * 7);
        System.arraycopy(large, 0, small, 0, small.length);
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            con.createStatement().executeUpdate("CREATE TABLE m (id INTEGER, t LONGVARCHAR, b LONGVARBINARY)");
            PreparedStatement ps = con.prepareStatement("INSERT INTO m (id, b) VALUES (?, ?)");
            ps.setInt(1, 1);
            ps.setBytes(2, small);
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 2);
            ps.setBinaryStream(2, new java.io.ByteArrayInputStream(large), large.length);
            assertEquals(1, ps.executeUpdate());
        } finally {
            con.close();
        }

        con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT b FROM m WHERE id = 2");
            assertTrue(rs.next());
            org.junit.Assert.assertArrayEquals(large, rs.getBytes(1));
        } finally {
            con.close();
        }
        Database db = DatabaseBuilder.open(file);
        try {
            Row row = db.getTable("m").iterator().next();
            org.junit.Assert.assertArrayEquals(small, (byte[]) row.get("b"));
        } finally {
            db.close();
        }
    }

    @Test
    public void otherTypesNamedByGetTypeInfoMakeCurrencyOleAndGuidColumns() throws Exception {
        File file = AccessFixtures.idTable(new File(folder.getRoot(), "ty.accdb"), Database.FileFormat.V2007);
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            st.executeUpdate("CREATE TABLE ty (id INTEGER, cur OTHER (Currency), o OTHER (OLE), g OTHER (GUID))");
            PreparedStatement ps = con.prepareStatement("INSERT INTO ty (id, cur) VALUES (?, ?)");
            ps.setInt(1, 1);
            ps.setBigDecimal(2, new java.math.BigDecimal("1234.5678"));
            assertEquals(1, ps.executeUpdate());
        } finally {
            con.close();
        }

        con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT cur, o, g FROM ty");
            assertEquals(1112, rs.getMetaData().getColumnType(1));
            assertEquals(1114, rs.getMetaData().getColumnType(2));
            assertEquals(1117, rs.getMetaData().getColumnType(3));
            assertTrue(rs.next());
            assertEquals(new java.math.BigDecimal("1234.5678"), rs.getBigDecimal(1));
        } finally {
            con.close();
        }
        Database db = DatabaseBuilder.open(file);
        try {
            Table ty = db.getTable("ty");
            assertEquals(DataType.MONEY, ty.getColumn("cur").getType());
            assertEquals(DataType.OLE, ty.getColumn("o").getType());
            assertEquals(DataType.GUID, ty.getColumn("g").getType());
        } finally {
            db.close();
        }
    }

    @Test
    public void aRolledBackDeleteCountsItsRowAgain() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "orders.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        Table t = new TableBuilder("Orders")
                .addColumn(new ColumnBuilder("OrderNo", DataType.LONG))
                .addColumn(new ColumnBuilder("Amount", DataType.DOUBLE)).toTable(db);
        for (int i = 0; i < 6; i++)
            t.addRow(100 + i, 10.0 * i);
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            con.setAutoCommit(false);
            st.executeUpdate("UPDATE Orders SET Amount = 999 WHERE OrderNo = 100");
            st.executeUpdate("INSERT INTO Orders VALUES (300, 2.0)");
            st.executeUpdate("DELETE FROM Orders WHERE OrderNo = 101");
            con.rollback();
            ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(Amount) FROM Orders");
            assertTrue(rs.next());
            assertEquals(6, rs.getInt(1));
            assertEquals(150.0, rs.getDouble(2), 0.0);
        } finally {
            con.close();
        }
        db = DatabaseBuilder.open(file);
        try {
            assertEquals(6, db.getTable("Orders").getRowCount());
        } finally {
            db.close();
        }
    }

    @Test
    public void datesBefore1900KeepTheirDayAndTimeBothWays() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "old.mdb");
        String[] values = { "1899-12-29 06:00:00.0", "1850-06-15 18:30:00.0", "1850-06-15 00:00:00.0", "1700-01-01 12:00:00.0" };
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        db.setDateTimeType(com.healthmarketscience.jackcess.DateTimeType.LOCAL_DATE_TIME);
        Table t = new TableBuilder("D")
                .addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("At", DataType.SHORT_DATE_TIME)).toTable(db);
        for (int i = 0; i < values.length; i++)
            t.addRow(i, java.sql.Timestamp.valueOf(values[i]).toLocalDateTime());
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT Id, At FROM D");
            PreparedStatement ps = con.prepareStatement("INSERT INTO D (Id, At) VALUES (?, ?)");
            while (rs.next()) {
                assertEquals(values[rs.getInt(1)], rs.getTimestamp(2).toString());
                ps.setInt(1, 10 + rs.getInt(1));
                ps.setTimestamp(2, rs.getTimestamp(2));
                assertEquals(1, ps.executeUpdate());
            }
        } finally {
            con.close();
        }

        con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT Id, At FROM D WHERE Id >= 10");
            for (int i = 0; i < values.length; i++) {
                assertTrue(rs.next());
                assertEquals(values[rs.getInt(1) - 10], rs.getTimestamp(2).toString());
            }
        } finally {
            con.close();
        }
        db = DatabaseBuilder.open(file);
        try {
            db.setDateTimeType(com.healthmarketscience.jackcess.DateTimeType.LOCAL_DATE_TIME);
            for (Row r : db.getTable("D"))
                if ((Integer) r.get("Id") >= 10)
                    assertEquals(java.sql.Timestamp.valueOf(values[(Integer) r.get("Id") - 10]).toLocalDateTime(), r.get("At"));
        } finally {
            db.close();
        }
    }

    @Test
    public void aDuplicatePrimaryKeyIsRefusedAndTheIndexKeepsTheNewRow() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "pk.accdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2007, file);
        Table t = new TableBuilder("Keys")
                .addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("Name", DataType.TEXT).setLengthInUnits(20))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey())
                .toTable(db);
        t.addRow(1, "one");
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            assertEquals(1, st.executeUpdate("INSERT INTO Keys (Id, Name) VALUES (5, 'five')"));
            try {
                st.executeUpdate("INSERT INTO Keys (Id, Name) VALUES (1, 'again')");
                fail();
            } catch (SQLException e) {
                assertEquals(143360, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains("duplicate key"));
                assertTrue(e.getMessage(), e.getMessage().contains("(1)"));
            }
        } finally {
            con.close();
        }

        db = DatabaseBuilder.open(file);
        try {
            Row five = com.healthmarketscience.jackcess.CursorBuilder.findRowByPrimaryKey(db.getTable("Keys"), 5);
            assertEquals("five", five.get("Name"));
            assertEquals(2, db.getTable("Keys").getRowCount());
        } finally {
            db.close();
        }
    }

    @Test
    public void writesKeepATextIndexInTheGeneralSortOrder() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "txt.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        Table t = new TableBuilder("Words")
                .addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("Word", DataType.TEXT).setLengthInUnits(30))
                .addIndex(new IndexBuilder("WordIdx").addColumns("Word").setUnique())
                .addIndex(new IndexBuilder("WordDesc").addColumns(false, "Word"))
                .toTable(db);
        t.addRow(1, "pear");
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            PreparedStatement ps = con.prepareStatement("INSERT INTO Words (Id, Word) VALUES (?, ?)");
            String[] words = { "Apple", "\u00e9clair", "zebra", "apple pie", "Banana" };
            for (int i = 0; i < words.length; i++) {
                ps.setInt(1, i + 2);
                ps.setString(2, words[i]);
                assertEquals(1, ps.executeUpdate());
            }
            Statement st = con.createStatement();
            assertEquals(1, st.executeUpdate("UPDATE Words SET Word = 'cherry' WHERE Id = 4"));
            assertEquals(1, st.executeUpdate("DELETE FROM Words WHERE Word = 'Banana'"));
            try {
                st.executeUpdate("INSERT INTO Words (Id, Word) VALUES (9, 'PEAR')");
                fail();
            } catch (SQLException e) {
                assertEquals(143360, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains("duplicate key"));
            }
        } finally {
            con.close();
        }

        // Jackcess walks both indexes in key order and finds rows through them.
        db = DatabaseBuilder.open(file);
        try {
            Table words = db.getTable("Words");
            List<String> asc = new ArrayList<String>();
            for (Row r : CursorBuilder.createCursor(words.getIndex("WordIdx")))
                asc.add((String) r.get("Word"));
            assertEquals("[Apple, apple pie, cherry, \u00e9clair, pear]", asc.toString());
            List<String> desc = new ArrayList<String>();
            for (Row r : CursorBuilder.createCursor(words.getIndex("WordDesc")))
                desc.add((String) r.get("Word"));
            assertEquals("[pear, \u00e9clair, cherry, apple pie, Apple]", desc.toString());
            assertEquals(5, CursorBuilder.findRow(words.getIndex("WordIdx"), Collections.singletonMap("Word", (Object) "APPLE PIE")).get("Id"));
            assertNull(CursorBuilder.findRow(words.getIndex("WordIdx"), Collections.singletonMap("Word", (Object) "Banana")));
        } finally {
            db.close();
        }
    }

    @Test
    public void createAndDropTableKeepTheCatalogIndexIntact() throws Exception {
        AccessFixtures.assumeDriver();
        // An ACE 2010 file: its catalog's text index is in the General sort order (version 1).
        File file = new File(folder.getRoot(), "ddl.accdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2010, file);
        new TableBuilder("Old").addColumn(new ColumnBuilder("Id", DataType.LONG)).toTable(db).addRow(1);
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            assertEquals(1, st.executeUpdate("CREATE TABLE Fresh (Id INTEGER, Name VARCHAR(20), Price DOUBLE)"));
            assertEquals(1, st.executeUpdate("INSERT INTO Fresh (Id, Name, Price) VALUES (7, 'seven', 1.5)"));
            ResultSet rs = st.executeQuery("SELECT Name FROM Fresh WHERE Id = 7");
            assertTrue(rs.next());
            assertEquals("seven", rs.getString(1));
            assertEquals(1, st.executeUpdate("DROP TABLE Old"));
        } finally {
            con.close();
        }

        db = DatabaseBuilder.open(file);
        try {
            assertEquals("[Fresh]", db.getTableNames().toString());
            Row row = db.getTable("Fresh").iterator().next();
            assertEquals("7:seven:1.5", row.get("Id") + ":" + row.get("Name") + ":" + row.get("Price"));
            Table objects = db.getSystemTable("MSysObjects");
            Row fresh = CursorBuilder.findRow(objects.getIndex("ParentIdName"), Collections.singletonMap("Name", (Object) "Fresh"));
            assertEquals(Short.valueOf((short) 1), fresh.get("Type"));
            assertNull(CursorBuilder.findRow(objects.getIndex("ParentIdName"), Collections.singletonMap("Name", (Object) "Old")));
        } finally {
            db.close();
        }
    }

    @Test
    public void aCreateTableWhoseKeyIsRefusedLeavesNoTable() throws Exception {
        File file = AccessFixtures.idTable(new File(folder.getRoot(), "pk4.accdb"), Database.FileFormat.V2007);
        Database db = DatabaseBuilder.open(file);
        int aces = db.getSystemTable("MSysACEs").getRowCount();
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            con.createStatement().executeUpdate("CREATE TABLE t4 (k INT NOT NULL, Name VARCHAR(20), CONSTRAINT pk PRIMARY KEY (k))");
            fail();
        } catch (SQLException e) {
            assertEquals(40960, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("CREATE INDEX"));
        } finally {
            con.close();
        }

        db = DatabaseBuilder.open(file);
        try {
            assertEquals("[T]", db.getTableNames().toString());
            assertEquals(aces, db.getSystemTable("MSysACEs").getRowCount());
        } finally {
            db.close();
        }
    }

    @Test
    public void packAndTruncateDatabaseRebuildTheFileWithItsIndexes() throws Exception {
        AccessFixtures.assumeDriver();
        // An ACE 2010 file: its system table MSysResources has a complex column, which the copy
        // doesn't take (only user tables' complex columns stop a pack).
        File file = new File(folder.getRoot(), "p.accdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2010, file);
        Table t = new TableBuilder("T")
                .addColumn(new ColumnBuilder("A", DataType.LONG).setAutoNumber(true))
                .addColumn(new ColumnBuilder("B", DataType.TEXT))
                .addColumn(new ColumnBuilder("M", DataType.MEMO))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("A").setPrimaryKey())
                .addIndex(new IndexBuilder("BIdx").addColumns("B").setUnique())
                .toTable(db);
        StringBuilder memo = new StringBuilder();
        for (int i = 0; i < 3000; i++)
            memo.append('m');
        for (int i = 1; i <= 40; i++)
            t.addRow(null, "name" + (100 - i), i == 3 ? memo.toString() : "short");
        db.close();
        long before = file.length();

        Connection con = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        try {
            Statement st = con.createStatement();
            assertEquals(37, st.executeUpdate("DELETE FROM p.T WHERE A > 3"));
            assertEquals(1, st.executeUpdate("PACK DATABASE p.accdb"));
        } finally {
            con.close();
        }
        assertTrue(file.length() < before);
        assertTrue(new File(folder.getRoot(), "p.bak").exists());

        db = DatabaseBuilder.open(file);
        try {
            Table packed = db.getTable("T");
            List<String> rows = new ArrayList<String>();
            for (Row r : CursorBuilder.createCursor(packed.getIndex("BIdx")))
                rows.add(r.get("A") + ":" + r.get("B") + ":" + ((String) r.get("M")).length());
            assertEquals("[3:name97:3000, 2:name98:5, 1:name99:5]", rows.toString());
            assertEquals("name98", CursorBuilder.findRowByPrimaryKey(packed, 2).get("B"));
        } finally {
            db.close();
        }

        con = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        try {
            assertEquals(1, con.createStatement().executeUpdate("TRUNCATE DATABASE p.accdb"));
        } finally {
            con.close();
        }
        db = DatabaseBuilder.open(file);
        try {
            assertEquals(0, db.getTable("T").getRowCount());
            assertEquals(2, db.getTable("T").getIndexes().size());
        } finally {
            db.close();
        }
    }

    @Test
    public void aPackWhoseBackupNameIsTakenIsRefusedAndLeavesNoCopy() throws Exception {
        File file = freshDatabaseWithThreeRows();
        assertTrue(new File(folder.getRoot(), "fresh.bak/kept").mkdirs());
        Connection con = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        try {
            con.createStatement().executeUpdate("PACK DATABASE fresh.mdb");
            fail();
        } catch (SQLException e) {
            assertEquals(249856, e.getErrorCode());
        } finally {
            con.close();
        }
        String[] names = folder.getRoot().list();
        java.util.Arrays.sort(names);
        assertEquals("[fresh.bak, fresh.mdb]", java.util.Arrays.toString(names));
        assertEquals("[n1, n2, n3]", AccessFixtures.column(file, "p", "name"));
    }

    @Test
    public void createDatabaseWritesAnEmptyFileOfTheConfiguredVersion() throws Exception {
        AccessFixtures.assumeDriver();
        java.util.Properties props = new java.util.Properties();
        props.put("versionNumber", "JET5");
        Connection con = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath(), props);
        try {
            Statement st = con.createStatement();
            assertEquals(1, st.executeUpdate("CREATE DATABASE fresh"));
            try {
                st.executeUpdate("CREATE DATABASE fresh");
                fail();
            } catch (SQLException e) {
                assertEquals(249856, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains("exists"));
            }
        } finally {
            con.close();
        }

        // JET5 names the .accdb suffix and the ACE 2007 template.
        Database db = DatabaseBuilder.open(new File(folder.getRoot(), "fresh.accdb"));
        try {
            assertEquals(Database.FileFormat.V2007, db.getFileFormat());
            assertTrue(db.getTableNames().isEmpty());
            assertTrue(db.getSystemTableNames().contains("MSysObjects"));
        } finally {
            db.close();
        }
    }

    /**
     * At SERIALIZABLE the rows behind a row the transaction deleted stay: its reads, COUNT(*) and
     * a further DELETE find them, and the commit writes both deletes.
     */
    @Test
    public void serializableReadsKeepTheRowsAfterADeletedOne() throws Exception {
        File file = freshDatabaseWithThreeRows();
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            con.setAutoCommit(false);
            assertEquals(1, st.executeUpdate("DELETE FROM p WHERE id = 1"));
            ResultSet rs = st.executeQuery("SELECT id, name FROM p");
            StringBuilder got = new StringBuilder();
            while (rs.next())
                got.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
            assertEquals("2=n2 3=n3 ", got.toString());
            rs = st.executeQuery("SELECT COUNT(*) FROM p");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals(1, st.executeUpdate("DELETE FROM p WHERE id = 3"));
            con.commit();
        } finally {
            con.close();
        }
        assertEquals("[n2]", AccessFixtures.column(file, "p", "name"));
    }

    @Test
    public void packingAMissingDatabaseIsRefusedUnlessIfExists() throws Exception {
        AccessFixtures.assumeDriver();
        Connection con = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        try {
            Statement st = con.createStatement();
            try {
                st.executeUpdate("PACK DATABASE gone.mdb");
                fail();
            } catch (SQLException e) {
                assertEquals(249856, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains("doesn't exist"));
            }
            assertEquals(0, st.executeUpdate("TRUNCATE DATABASE IF EXISTS gone.mdb"));
        } finally {
            con.close();
        }
    }

    @Test
    public void aDeleteAfterASubqueryOverItsTableWritesTheFile() throws Exception {
        // the subquery's statement keeps the table opened for reading; the DELETE gets that instance
        File file = AccessFixtures.idNameTable(new File(folder.getRoot(), "s.mdb"), Database.FileFormat.V2003, "T", "one");
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT Name FROM T WHERE Id >= (SELECT MAX(Id) FROM T)");
            assertTrue(rs.next());
            assertEquals("one", rs.getString(1));
            rs.close();
            assertEquals(1, st.executeUpdate("DELETE FROM T WHERE Id = 1"));
        } finally {
            con.close();
        }
        assertEquals("[]", AccessFixtures.column(file, "T", "Id"));
    }

    @Test
    public void anInsertWhileAPreparedSelectHoldsTheTableWritesTheFile() throws Exception {
        File file = AccessFixtures.idNameTable(new File(folder.getRoot(), "i.mdb"), Database.FileFormat.V2003, "T", "one");
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            PreparedStatement ps = con.prepareStatement("SELECT Name FROM T WHERE Id = ?");
            ps.setInt(1, 100);
            ps.executeQuery().close();
            assertEquals(1, con.createStatement().executeUpdate("INSERT INTO T (Id, Name) VALUES (100, 'chk')"));
        } finally {
            con.close();
        }
        assertEquals("[one, chk]", AccessFixtures.column(file, "T", "Name"));
    }

    @Test
    public void parameterMetaDataOfInsertAndUpdateNamesTheColumnTypes() throws Exception {
        File file = AccessFixtures.idNameTable(new File(folder.getRoot(), "m.mdb"), Database.FileFormat.V2003, "T", "one");
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            java.sql.ParameterMetaData md = con.prepareStatement("INSERT INTO T (Id, Name) VALUES (?, ?)").getParameterMetaData();
            assertEquals(2, md.getParameterCount());
            assertEquals(java.sql.Types.INTEGER, md.getParameterType(1));
            assertEquals(java.sql.Types.VARCHAR, md.getParameterType(2));
            md = con.prepareStatement("UPDATE T SET Name = ? WHERE Id = ?").getParameterMetaData();
            assertEquals(java.sql.Types.VARCHAR, md.getParameterType(1));
            assertEquals(java.sql.Types.INTEGER, md.getParameterType(2));
        } finally {
            con.close();
        }
    }

    @Test
    public void aRepeatableReadTransactionReadsItsOwnUpdateAndInsert() throws Exception {
        File file = freshDatabaseWithThreeRows();
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            con.setAutoCommit(false);
            PreparedStatement update = con.prepareStatement("UPDATE p SET name = ? WHERE id = ?");
            update.setString(1, "one");
            update.setInt(2, 1);
            assertEquals(1, update.executeUpdate());
            assertEquals("[1/one, 2/n2, 3/n3]", rows(st.executeQuery("SELECT id, name FROM p ORDER BY id")));
            PreparedStatement insert = con.prepareStatement("INSERT INTO p (id, name) VALUES (?, ?)");
            insert.setInt(1, 4);
            insert.setString(2, "n4");
            assertEquals(1, insert.executeUpdate());
            assertEquals("[1/one, 2/n2, 3/n3, 4/n4]", rows(st.executeQuery("SELECT id, name FROM p")));
            con.commit();
        } finally {
            con.close();
        }
        assertEquals("[one, n2, n3, n4]", AccessFixtures.column(file, "p", "name"));
    }

    /**
     * At REPEATABLE_READ the transaction writes its own rows again: a row it inserted is updated
     * and another deleted, a committed row is updated twice, and the commit writes that.
     */
    @Test
    public void aRepeatableReadTransactionWritesItsOwnRowsAgain() throws Exception {
        File file = freshDatabaseWithThreeRows();
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            con.setAutoCommit(false);
            // prepared in the transaction, so that its rows are the transaction's own
            PreparedStatement insert = con.prepareStatement("INSERT INTO p (id, name) VALUES (?, ?)");
            for (int i = 4; i <= 5; i++) {
                insert.setInt(1, i);
                insert.setString(2, "n" + i);
                assertEquals(1, insert.executeUpdate());
            }
            PreparedStatement update = con.prepareStatement("UPDATE p SET name = ? WHERE id = ?");
            update.setString(1, "uno");
            update.setInt(2, 1);
            assertEquals(1, update.executeUpdate());
            update.setString(1, "unO");
            assertEquals(1, update.executeUpdate());
            update.setString(1, "four");
            update.setInt(2, 4);
            assertEquals(1, update.executeUpdate());
            PreparedStatement delete = con.prepareStatement("DELETE FROM p WHERE id = ?");
            delete.setInt(1, 5);
            assertEquals(1, delete.executeUpdate());
            assertEquals("[1/unO, 2/n2, 3/n3, 4/four]", rows(st.executeQuery("SELECT id, name FROM p ORDER BY id")));
            con.commit();
        } finally {
            con.close();
        }
        assertEquals("[unO, n2, n3, four]", AccessFixtures.column(file, "p", "name"));
    }

    /**
     * At READ_COMMITTED a row the transaction inserts after deleting another is read where the
     * deleted one was, and the commit writes both.
     */
    @Test
    public void aReadCommittedTransactionReadsItsInsertAfterADelete() throws Exception {
        File file = freshDatabaseWithThreeRows();
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            con.setAutoCommit(false);
            assertEquals(1, st.executeUpdate("DELETE FROM p WHERE id = 3"));
            // prepared in the transaction, so that its row is the transaction's own
            PreparedStatement insert = con.prepareStatement("INSERT INTO p (id, name) VALUES (?, ?)");
            insert.setInt(1, 4);
            insert.setString(2, "n4");
            assertEquals(1, insert.executeUpdate());
            assertEquals("[1/n1, 2/n2, 4/n4]", rows(st.executeQuery("SELECT id, name FROM p ORDER BY id")));
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM p");
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            con.commit();
        } finally {
            con.close();
        }
        assertEquals("[n1, n2, n4]", AccessFixtures.column(file, "p", "name"));
    }

    /** fresh.mdb made by CREATE DATABASE in the folder, with table p (id, name) holding 1/n1, 2/n2, 3/n3. */
    private File freshDatabaseWithThreeRows() throws Exception {
        AccessFixtures.assumeDriver();
        Connection con = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        try {
            assertEquals(1, con.createStatement().executeUpdate("CREATE DATABASE fresh"));
        } finally {
            con.close();
        }
        File file = new File(folder.getRoot(), "fresh.mdb");
        con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            con.createStatement().executeUpdate("CREATE TABLE p (id INTEGER, name VARCHAR(10))");
            PreparedStatement insert = con.prepareStatement("INSERT INTO p (id, name) VALUES (?, ?)");
            for (int i = 1; i <= 3; i++) {
                insert.setInt(1, i);
                insert.setString(2, "n" + i);
                insert.executeUpdate();
            }
        } finally {
            con.close();
        }
        return file;
    }

    private static String rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next())
            rows.add(rs.getInt(1) + "/" + rs.getString(2));
        rs.close();
        return rows.toString();
    }
}
