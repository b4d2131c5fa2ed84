package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;

/**
 * A connection on a folder of Access files. Each file is a catalog (its file name);
 * its tables are named catalog.table, with or without the file's suffix.
 */
public class AccessFolderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyFileOfTheFolderIsACatalogOfItsTables() throws Exception {
        AccessFixtures.idNameTable(new File(folder.getRoot(), "north.mdb"), Database.FileFormat.V2003, "Shops", "north shop");
        File south = AccessFixtures.idNameTable(new File(folder.getRoot(), "south.accdb"), Database.FileFormat.V2007, "Shops", "south shop");
        Connection con = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        try {
            DatabaseMetaData md = con.getMetaData();
            List<String> catalogs = new ArrayList<String>();
            ResultSet rs = md.getCatalogs();
            while (rs.next())
                catalogs.add(rs.getString(1));
            assertTrue(catalogs.toString(), catalogs.contains("north.mdb"));
            assertTrue(catalogs.toString(), catalogs.contains("south.accdb"));
            List<String> tables = new ArrayList<String>();
            rs = md.getTables(null, null, "Shops", new String[] { "TABLE" });
            while (rs.next())
                tables.add(rs.getString("TABLE_CAT") + "." + rs.getString("TABLE_NAME"));
            assertEquals(2, tables.size());
            assertTrue(tables.toString(), tables.contains("north.mdb.Shops") && tables.contains("south.accdb.Shops"));

            // the first statement on each file names it without its suffix
            Statement st = con.createStatement();
            rs = st.executeQuery("SELECT Name FROM north.Shops");
            assertTrue(rs.next());
            assertEquals("north shop", rs.getString(1));
            assertFalse(rs.next());
            assertEquals(1, st.executeUpdate("INSERT INTO south.Shops (Id, Name) VALUES (2, 'south two')"));
            rs = st.executeQuery("SELECT n.Name, s.Name FROM north.Shops n, \"south.accdb\".Shops s WHERE n.Id = s.Id");
            assertTrue(rs.next());
            assertEquals("north shop", rs.getString(1));
            assertEquals("south shop", rs.getString(2));
            assertFalse(rs.next());
        } finally {
            con.close();
        }
        assertEquals("[south shop, south two]", AccessFixtures.column(south, "Shops", "Name"));
    }

    @Test
    public void theSourceCatalogOfAnInsertSelectCanBeWrittenAfterIt() throws Exception {
        File north = AccessFixtures.idNameTable(new File(folder.getRoot(), "north.mdb"), Database.FileFormat.V2003, "Items", "n1");
        File east = AccessFixtures.idNameTable(new File(folder.getRoot(), "east.accdb"), Database.FileFormat.V2007, "Items", "e1");
        Connection con = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        try {
            Statement st = con.createStatement();
            assertEquals(1, st.executeUpdate("INSERT INTO east.Items (Id, Name) SELECT Id + 200, Name FROM north.Items WHERE Id > 0"));
            assertEquals(1, st.executeUpdate("UPDATE north.Items SET Name = 'x1' WHERE Id = 1"));
        } finally {
            con.close();
        }
        assertEquals("[x1]", AccessFixtures.column(north, "Items", "Name"));
        assertEquals("[1, 201]", AccessFixtures.column(east, "Items", "Id"));
    }
}
