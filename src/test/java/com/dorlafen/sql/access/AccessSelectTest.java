package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

/**
 * An Access file (made here with Jackcess, in the Jet 4 and ACE 2007
 * formats) opens through DriverManager and SELECT reads its rows back, every column kind decoded
 * as Access stores it (a long text in its own long-value pages). Skipped while the Access driver
 * is not built.
 */
public class AccessSelectTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File makeDatabase(Database.FileFormat format, String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        Database db = DatabaseBuilder.create(format, file);
        try {
            Table t = new TableBuilder("People")
                    .addColumn(new ColumnBuilder("Id", DataType.LONG))
                    .addColumn(new ColumnBuilder("Name", DataType.TEXT).setLengthInUnits(50))
                    .addColumn(new ColumnBuilder("Score", DataType.DOUBLE))
                    .addColumn(new ColumnBuilder("Born", DataType.SHORT_DATE_TIME))
                    .addColumn(new ColumnBuilder("Notes", DataType.MEMO))
                    .toTable(db);
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(1990, Calendar.MARCH, 4);
            StringBuilder longText = new StringBuilder();
            for (int i = 0; i < 500; i++)
                longText.append("line ").append(i).append('\n');
            t.addRow(1, "Ann", 2.5, c.getTime(), longText.toString());
            t.addRow(2, "Bob", null, null, null);
            t.addRow(3, "Cy", -7.0, c.getTime(), "short");
        } finally {
            db.close();
        }
        return file;
    }

    private void selectReadsRows(Database.FileFormat format, String name) throws Exception {
        AccessFixtures.assumeDriver();
        File file = makeDatabase(format, name);
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT Id, Name, Score, Born, Notes FROM People ORDER BY Id");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("Ann", rs.getString("Name"));
            assertEquals(2.5, rs.getDouble(3), 0.0);
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(rs.getTimestamp(4).getTime()));
            assertEquals(1990, c.get(Calendar.YEAR));
            assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
            assertEquals(4, c.get(Calendar.DAY_OF_MONTH));
            String notes = rs.getString(5);
            assertTrue(notes, notes.startsWith("line 0\nline 1\n"));
            assertTrue(notes, notes.endsWith("line 499\n"));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            rs.getDouble(3);
            assertTrue(rs.wasNull());
            assertNull(rs.getTimestamp(4));
            assertNull(rs.getString(5));
            assertTrue(rs.next());
            assertEquals("Cy", rs.getString(2));
            assertEquals(-7.0, rs.getDouble(3), 0.0);
            assertFalse(rs.next());
            rs.close();

            rs = st.executeQuery("SELECT Name FROM People WHERE Score < 0");
            assertTrue(rs.next());
            assertEquals("Cy", rs.getString(1));
            assertFalse(rs.next());

            // text as Access stores it compares with text literals (= and LIKE)
            rs = st.executeQuery("SELECT Id FROM People WHERE Name = 'Bob' OR Name LIKE 'C%'");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertFalse(rs.next());
        } finally {
            con.close();
        }
    }

    @Test
    public void selectReadsJet4Rows() throws Exception {
        selectReadsRows(Database.FileFormat.V2003, "people.mdb");
    }

    @Test
    public void selectReadsAce2007Rows() throws Exception {
        selectReadsRows(Database.FileFormat.V2007, "people.accdb");
    }

    /** UNION, INTERSECT and EXCEPT match equal Access text values (char[] cells). */
    @Test
    public void setOperationsMatchEqualTextValues() throws Exception {
        File file = AccessFixtures.idNameTable(new File(folder.getRoot(), "set.mdb"), Database.FileFormat.V2003, "Item", "X1");
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            st.executeUpdate("INSERT INTO Item VALUES (2, 'Y2')");
            st.executeUpdate("INSERT INTO Item VALUES (3, 'X1')");
            st.executeUpdate("INSERT INTO Item VALUES (4, 'Z9')");
            assertEquals("X1 Y2 Z9 ", names(st.executeQuery("SELECT Name FROM Item UNION SELECT Name FROM Item")));
            assertEquals("X1 ", names(st.executeQuery("SELECT Name FROM Item WHERE Id < 3 INTERSECT SELECT Name FROM Item WHERE Id = 3")));
            assertEquals("Y2 Z9 ", names(st.executeQuery("SELECT Name FROM Item EXCEPT SELECT Name FROM Item WHERE Id = 3")));
        } finally {
            con.close();
        }
    }

    /** Grouped MIN/MAX of a NUMERIC(7,0) column (Integer values) keep its scale: 7, not 7.0. */
    @Test
    public void groupedMinAndMaxOfAWholeNumericColumnKeepItsScale() throws Exception {
        File file = AccessFixtures.idNameTable(new File(folder.getRoot(), "mm.mdb"), Database.FileFormat.V2003, "Item", "X1");
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            st.executeUpdate("CREATE TABLE m (g VARCHAR(1), n NUMERIC(7,0))");
            st.executeUpdate("INSERT INTO m VALUES ('a', 1000)");
            st.executeUpdate("INSERT INTO m VALUES ('a', 7)");
            assertEquals("7 1000 ", names(st.executeQuery("SELECT MIN(n) FROM m GROUP BY g UNION ALL SELECT MAX(n) FROM m GROUP BY g")));
        } finally {
            con.close();
        }
    }

    /** A FULL JOIN gives each matched right-hand row once, not a second time with NULLs. */
    @Test
    public void fullJoinGivesAMatchedRightRowOnce() throws Exception {
        File file = AccessFixtures.idNameTable(new File(folder.getRoot(), "fj.mdb"), Database.FileFormat.V2003, "cu", "Ann");
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            con.createStatement().executeUpdate("CREATE TABLE od (oid INTEGER, cid INTEGER)");
            PreparedStatement cu = con.prepareStatement("INSERT INTO cu VALUES (?, ?)");
            PreparedStatement od = con.prepareStatement("INSERT INTO od VALUES (?, ?)");
            for (int i = 2; i <= 3; i++) {
                cu.setInt(1, i);
                cu.setString(2, "N" + i);
                cu.executeUpdate();
            }
            int[][] orders = { { 10, 1 }, { 11, 2 }, { 12, 9 } };
            for (int[] o : orders) {
                od.setInt(1, o[0]);
                od.setInt(2, o[1]);
                od.executeUpdate();
            }
            ResultSet rs = con.createStatement().executeQuery(
                    "SELECT c.Id, o.oid FROM cu c FULL JOIN od o ON o.cid = c.Id ORDER BY o.oid, c.Id");
            StringBuilder b = new StringBuilder();
            while (rs.next())
                b.append(rs.getString(1)).append('|').append(rs.getString(2)).append(' ');
            assertEquals("3|null 1|10 2|11 null|12 ", b.toString());
        } finally {
            con.close();
        }
    }

    private static String names(ResultSet rs) throws Exception {
        StringBuilder b = new StringBuilder();
        while (rs.next())
            b.append(rs.getString(1)).append(' ');
        return b.toString();
    }

    @Test
    public void rowsOnPagesPastTheFirst255AreRead() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "big.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        try {
            Table t = new TableBuilder("Big")
                    .addColumn(new ColumnBuilder("Id", DataType.LONG))
                    .addColumn(new ColumnBuilder("Name", DataType.TEXT).setLengthInUnits(100))
                    .toTable(db);
            java.util.List<Object[]> rows = new java.util.ArrayList<Object[]>();
            for (int i = 1; i <= 30000; i++)
                rows.add(new Object[] { i, "name number " + i + " padded to make the row longer" });
            t.addRows(rows);
        } finally {
            db.close();
        }
        // 30000 rows fill some 800 pages; the last ones lie far past page 255
        assertTrue(file.length() / 4096 > 600);
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT Id, Name FROM Big WHERE Id > 29990");
            int n = 0;
            while (rs.next()) {
                n++;
                assertEquals("name number " + rs.getInt(1) + " padded to make the row longer", rs.getString(2));
            }
            assertEquals(10, n);
        } finally {
            con.close();
        }
    }

    /** A condition on a column named as its table picks that column's rows, not another index's. */
    @Test
    public void aColumnNamedAsItsTableIsSelectedByItsOwnValues() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "item.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        try {
            Table t = new TableBuilder("Item").addColumn(new ColumnBuilder("Item", DataType.LONG))
                    .addColumn(new ColumnBuilder("Code", DataType.LONG))
                    .addIndex(new IndexBuilder("PrimaryKey").addColumns("Item").setPrimaryKey())
                    .addIndex(new IndexBuilder("Code").addColumns("Code")).toTable(db);
            for (int i = 1; i <= 5; i++)
                t.addRow(i, 100 + i);
        } finally {
            db.close();
        }
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT Code FROM Item WHERE Item = 3");
            assertTrue(rs.next());
            assertEquals(103, rs.getInt(1));
            assertFalse(rs.next());
        } finally {
            con.close();
        }
    }

    @Test
    public void emptyMemoAndOleValuesAreNotNull() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "empty.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        try {
            Table t = new TableBuilder("M").addColumn(new ColumnBuilder("Id", DataType.LONG))
                    .addColumn(new ColumnBuilder("Memo", DataType.MEMO)).addColumn(new ColumnBuilder("Ole", DataType.OLE))
                    .toTable(db);
            t.addRow(1, "", new byte[0]);
            t.addRow(2, null, null);
        } finally {
            db.close();
        }
        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT Memo, Ole FROM M WHERE Memo = ''");
            assertTrue(rs.next());
            assertEquals("", rs.getString(1));
            assertEquals(0, ((byte[]) rs.getObject(2)).length);
            assertFalse(rs.next());
        } finally {
            con.close();
        }
    }
}
