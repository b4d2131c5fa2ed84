package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

/**
 * A stored query of an Access file (its MSysObjects row of type 5 and its MSysQueries rows: the
 * source table, the output columns, WHERE and ORDER BY) is read as a view: the driver rebuilds its
 * SELECT and runs it. Skipped while the Access driver is not built.
 */
public class AccessStoredQueryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aStoredSelectQueryReadsAsAView() throws Exception {
        File file = new File(folder.getRoot(), "q.mdb");
        Table t = people(file);
        Database db = t.getDatabase();
        t.addRow(3, "three");
        t.addRow(1, "one");
        t.addRow(2, "two");
        // attribute, expression, name1 (an output column's alias), name2, flag: 5 a source table, 6
        // an output column, 8 WHERE, 11 ORDER BY
        addQuery(db, 900, "Later", new Object[][] { { 5, null, "People", null, 0 }, { 6, "Id", null, null, 0 },
                { 6, "Name", "Word", null, 0 }, { 8, "Id > 1", null, null, 0 }, { 11, "Id", null, null, 0 } });
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT * FROM Later");
            assertEquals("Word", rs.getMetaData().getColumnLabel(2));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals("two", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertEquals("three", rs.getString(2));
            assertFalse(rs.next());
        } finally {
            con.close();
        }
    }

    @Test
    public void aDoubleQuotedStringWithAnApostropheKeepsIt() throws Exception {
        File file = new File(folder.getRoot(), "a.mdb");
        Table t = people(file);
        Database db = t.getDatabase();
        t.addRow(1, "it's");
        t.addRow(2, "its");
        addQuery(db, 904, "Owned", new Object[][] { { 5, null, "People", null, 0 }, { 6, "Id", null, null, 0 },
                { 8, "Name = \"it's\"", null, null, 0 } });
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT * FROM Owned");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertFalse(rs.next());
        } finally {
            con.close();
        }
    }

    @Test
    public void aStoredQueryOfACatalogInAFolderReadsItsOwnTables() throws Exception {
        Table t = people(new File(folder.getRoot(), "south.mdb"));
        Database db = t.getDatabase();
        t.addRow(1, "one");
        t.addRow(2, "two");
        addQuery(db, 903, "Adults", new Object[][] { { 5, null, "People", null, 0 }, { 6, "Name", null, null, 0 },
                { 8, "Id > 1", null, null, 0 } });
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT * FROM south.Adults");
            assertTrue(rs.next());
            assertEquals("two", rs.getString(1));
            assertFalse(rs.next());
        } finally {
            con.close();
        }
    }

    @Test
    public void aStoredJoinQueryReadsAsAView() throws Exception {
        File file = new File(folder.getRoot(), "j.mdb");
        Table people = people(file);
        Database db = people.getDatabase();
        people.addRow(1, "one");
        people.addRow(2, "two");
        Table pets = new TableBuilder("Pets")
                .addColumn(new ColumnBuilder("Owner", DataType.LONG))
                .addColumn(new ColumnBuilder("Pet", DataType.TEXT).setLengthInUnits(40))
                .toTable(db);
        pets.addRow(1, "dog");
        pets.addRow(1, "cat");
        pets.addRow(3, "fish");
        addQuery(db, 901, "Owned", new Object[][] { { 5, null, "People", null, 0 }, { 5, null, "Pets", null, 0 },
                { 6, "People.Name", null, null, 0 }, { 6, "Pets.Pet", null, null, 0 },
                { 7, "People.Id = Pets.Owner", "People", "Pets", 1 }, { 11, "Pets.Pet", null, null, 0 } });
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            // the query's inner join: owners with their pets, by pet
            ResultSet rs = con.createStatement().executeQuery("SELECT * FROM Owned");
            assertTrue(rs.next());
            assertEquals("one", rs.getString(1));
            assertEquals("cat", rs.getString(2));
            assertTrue(rs.next());
            assertEquals("dog", rs.getString(2));
            assertFalse(rs.next());
        } finally {
            con.close();
        }
    }

    @Test
    public void leftJoinsOfJoinedTablesStayInTheView() throws Exception {
        File file = new File(folder.getRoot(), "l.mdb");
        Table people = people(file);
        Database db = people.getDatabase();
        people.addRow(1, "one");
        people.addRow(2, "two");
        Table pets = new TableBuilder("Pets")
                .addColumn(new ColumnBuilder("Owner", DataType.LONG))
                .addColumn(new ColumnBuilder("Pet", DataType.TEXT).setLengthInUnits(40))
                .toTable(db);
        pets.addRow(1, "dog");
        pets.addRow(1, "cat");
        Table toys = new TableBuilder("Toys")
                .addColumn(new ColumnBuilder("Pet", DataType.TEXT).setLengthInUnits(40))
                .addColumn(new ColumnBuilder("Toy", DataType.TEXT).setLengthInUnits(40))
                .toTable(db);
        toys.addRow("dog", "ball");
        toys.addRow("bird", "bell");
        // (People INNER JOIN Pets) LEFT JOIN Toys
        addQuery(db, 904, "Played", new Object[][] { { 5, null, "People", null, 0 }, { 5, null, "Pets", null, 0 },
                { 5, null, "Toys", null, 0 }, { 6, "Pets.Pet", null, null, 0 }, { 6, "Toys.Toy", null, null, 0 },
                { 7, "People.Id = Pets.Owner", "People", "Pets", 1 }, { 7, "Pets.Pet = Toys.Pet", "Pets", "Toys", 2 },
                { 11, "Pets.Pet", null, null, 0 } });
        // People LEFT JOIN (Pets INNER JOIN Toys)
        addQuery(db, 905, "Owned", new Object[][] { { 5, null, "People", null, 0 }, { 5, null, "Pets", null, 0 },
                { 5, null, "Toys", null, 0 }, { 6, "People.Name", null, null, 0 }, { 6, "Toys.Toy", null, null, 0 },
                { 7, "People.Id = Pets.Owner", "People", "Pets", 2 }, { 7, "Pets.Pet = Toys.Pet", "Pets", "Toys", 1 },
                { 11, "People.Name", null, null, 0 } });
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            // each pet once, a cat without a toy
            assertEquals("cat|null dog|ball ", rows(con.createStatement().executeQuery("SELECT * FROM Played")));
            // each person once, two without a pet
            assertEquals("one|ball two|null ", rows(con.createStatement().executeQuery("SELECT * FROM Owned")));
        } finally {
            con.close();
        }
    }

    private static String rows(ResultSet rs) throws Exception {
        StringBuilder b = new StringBuilder();
        while (rs.next())
            b.append(rs.getString(1)).append('|').append(rs.getString(2)).append(' ');
        return b.toString();
    }

    @Test
    public void aStoredQueryIsAProcedureThatCallRuns() throws Exception {
        File file = new File(folder.getRoot(), "p.mdb");
        Table t = people(file);
        Database db = t.getDatabase();
        t.addRow(1, "one");
        t.addRow(2, "two");
        addQuery(db, 902, "Later", new Object[][] { { 5, null, "People", null, 0 }, { 6, "Name", null, null, 0 },
                { 8, "Id > 1", null, null, 0 } });
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet procs = con.getMetaData().getProcedures(null, null, "Later");
            assertTrue(procs.next());
            assertEquals("Later", procs.getString("PROCEDURE_NAME"));
            assertEquals(DatabaseMetaData.procedureReturnsResult, procs.getInt("PROCEDURE_TYPE"));
            assertFalse(procs.next());
            ResultSet rs = con.prepareCall("{call Later}").executeQuery();
            assertTrue(rs.next());
            assertEquals("two", rs.getString(1));
            assertFalse(rs.next());
        } finally {
            con.close();
        }
    }

    /**
     * A new Access 2003 file with an empty People table (Id LONG, Name TEXT(40)). Skipped while the
     * Access driver is not built.
     */
    private static Table people(File file) throws Exception {
        AccessFixtures.assumeDriver();
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        return new TableBuilder("People")
                .addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("Name", DataType.TEXT).setLengthInUnits(40))
                .toTable(db);
    }

    /** An MSysObjects row of type 5 and its MSysQueries rows {attribute, expression, name1, name2, flag}. */
    private static void addQuery(Database db, int id, String name, Object[][] rows) throws Exception {
        Table objects = db.getSystemTable("MSysObjects");
        int tables = 0;
        for (Row r : objects)
            if ("Tables".equals(r.get("Name")) && ((Number) r.get("Type")).intValue() == 3)
                tables = ((Number) r.get("Id")).intValue();
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("Id", id);
        query.put("ParentId", tables);
        query.put("Name", name);
        query.put("Type", (short) 5);
        query.put("Flags", 0);
        query.put("DateCreate", new Date());
        query.put("DateUpdate", new Date());
        objects.addRowFromMap(query);
        Table queries = db.getSystemTable("MSysQueries");
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("ObjectId", id);
            m.put("Attribute", ((Integer) rows[i][0]).byteValue());
            m.put("Expression", rows[i][1]);
            m.put("Name1", rows[i][2]);
            m.put("Name2", rows[i][3]);
            m.put("Flag", (short) ((Integer) rows[i][4]).intValue());
            m.put("Order", new byte[] { 0, 0, 0, (byte) i });
            queries.addRowFromMap(m);
        }
    }
}
