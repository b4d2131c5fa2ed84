package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assume;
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
        try {
            Class.forName("com.dorlafen.sql.access.AccessDriver");
        } catch (ClassNotFoundException e) {
            Assume.assumeTrue("the Access driver is not built yet", false);
        }
        File file = new File(folder.getRoot(), "q.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        Table t = new TableBuilder("People")
                .addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("Name", DataType.TEXT).setLengthInUnits(40))
                .toTable(db);
        t.addRow(3, "three");
        t.addRow(1, "one");
        t.addRow(2, "two");
        Table objects = db.getSystemTable("MSysObjects");
        int tables = 0;
        for (Row r : objects)
            if ("Tables".equals(r.get("Name")) && ((Number) r.get("Type")).intValue() == 3)
                tables = ((Number) r.get("Id")).intValue();
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("Id", 900);
        query.put("ParentId", tables);
        query.put("Name", "Later");
        query.put("Type", (short) 5);
        query.put("Flags", 0);
        query.put("DateCreate", new Date());
        query.put("DateUpdate", new Date());
        objects.addRowFromMap(query);
        // attribute, expression, name1: 5 a source table, 6 an output column, 8 WHERE, 11 ORDER BY
        Object[][] rows = { { 5, null, "People" }, { 6, "Id", null }, { 6, "Name", null },
                { 8, "Id > 1", null }, { 11, "Id", null } };
        Table queries = db.getSystemTable("MSysQueries");
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("ObjectId", 900);
            m.put("Attribute", ((Integer) rows[i][0]).byteValue());
            m.put("Expression", rows[i][1]);
            m.put("Name1", rows[i][2]);
            m.put("Flag", (short) 0);
            m.put("Order", new byte[] { 0, 0, 0, (byte) i });
            queries.addRowFromMap(m);
        }
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT * FROM Later");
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
}
