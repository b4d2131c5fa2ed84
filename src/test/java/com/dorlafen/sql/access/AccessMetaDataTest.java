package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.RelationshipBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

/**
 * DatabaseMetaData of an Access file (made with Jackcess): the primary key, the other indexes and
 * the relationships as imported/exported keys. Skipped while the Access driver is not built.
 */
public class AccessMetaDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection c;

    @Before
    public void open() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "meta.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        Table parent = new TableBuilder("Parent").addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("Name", DataType.TEXT))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey())
                .addIndex(new IndexBuilder("ByName").addColumns("Name")).toTable(db);
        new TableBuilder("Child").addColumn(new ColumnBuilder("Cid", DataType.LONG))
                .addColumn(new ColumnBuilder("Pid", DataType.LONG)).toTable(db);
        new RelationshipBuilder("Parent", "Child").addColumns("Id", "Pid").setReferentialIntegrity()
                .setCascadeDeletes().toRelationship(db);
        parent.addRow(1, "a");
        db.close();
        c = DriverManager.getConnection("jdbc:access:" + file.getPath());
    }

    @After
    public void close() throws Exception {
        if (c != null)
            c.close();
    }

    /** getPrimaryKeys gives the key's columns; getIndexInfo the other indexes (not the key). */
    @Test
    public void primaryKeyAndIndexesAreListed() throws Exception {
        DatabaseMetaData md = c.getMetaData();
        ResultSet rs = md.getPrimaryKeys(null, null, "Parent");
        assertTrue(rs.next());
        assertEquals("Id", rs.getString("COLUMN_NAME"));
        assertEquals(1, rs.getInt("KEY_SEQ"));
        assertFalse(rs.next());
        rs = md.getIndexInfo(null, null, "Parent", false, false);
        assertTrue(rs.next());
        assertEquals("ByName", rs.getString("INDEX_NAME"));
        assertEquals("Name", rs.getString("COLUMN_NAME"));
        assertTrue(rs.getBoolean("NON_UNIQUE"));
        assertFalse(rs.next());
        assertFalse(md.getIndexInfo(null, null, "Parent", true, false).next());
    }

    /** A relationship is the child's imported key and the parent's exported key, with its rules. */
    @Test
    public void relationshipsAreImportedAndExportedKeys() throws Exception {
        DatabaseMetaData md = c.getMetaData();
        ResultSet rs = md.getImportedKeys(null, null, "Child");
        assertTrue(rs.next());
        assertEquals("Parent", rs.getString("PKTABLE_NAME"));
        assertEquals("Id", rs.getString("PKCOLUMN_NAME"));
        assertEquals("Child", rs.getString("FKTABLE_NAME"));
        assertEquals("Pid", rs.getString("FKCOLUMN_NAME"));
        assertEquals(DatabaseMetaData.importedKeyCascade, rs.getInt("DELETE_RULE"));
        assertEquals(DatabaseMetaData.importedKeyNoAction, rs.getInt("UPDATE_RULE"));
        assertFalse(rs.next());
        rs = md.getExportedKeys(null, null, "Parent");
        assertTrue(rs.next());
        assertEquals("Child", rs.getString("FKTABLE_NAME"));
        assertFalse(rs.next());
        assertFalse(md.getExportedKeys(null, null, "Child").next());
    }

    /** SELECT ... INTO OUTFILE on an Access file writes the rows as CSV beside the file. */
    @Test
    public void selectIntoOutfileWritesCsvBesideTheFile() throws Exception {
        c.createStatement().executeQuery("SELECT Id, Name INTO OUTFILE 'out' FROM Parent").close();
        assertEquals("Id,Name\n1,a\n", new String(java.nio.file.Files.readAllBytes(
                new File(folder.getRoot(), "out.csv").toPath()), "UTF-8"));
    }
    /** A Jet4 TEXT(255) is stored as 510 bytes: getColumns and ResultSetMetaData give 255 characters. */
    @Test
    public void textColumnReportsItsSizeInCharacters() throws Exception {
        ResultSet rs = c.getMetaData().getColumns(null, null, "Parent", "Name");
        assertTrue(rs.next());
        assertEquals(255, rs.getInt("COLUMN_SIZE"));
        java.sql.ResultSetMetaData md = c.createStatement().executeQuery("SELECT Name FROM Parent").getMetaData();
        assertEquals(255, md.getPrecision(1));
        assertEquals(255, md.getColumnDisplaySize(1));
    }

    /** getTypeInfo lists Access's data types (18 columns); getTableTypes its object type names. */
    @Test
    public void typeInfoAndTableTypesAreListedApart() throws Exception {
        DatabaseMetaData md = c.getMetaData();
        ResultSet rs = md.getTypeInfo();
        StringBuilder types = new StringBuilder();
        while (rs.next())
            types.append(rs.getString("TYPE_NAME")).append('=').append(rs.getInt("DATA_TYPE")).append(' ');
        assertTrue(types.toString(), types.indexOf("BIT=-7 ") >= 0 && types.indexOf("VARCHAR=12 ") >= 0);
        assertTrue(types.toString(), types.indexOf("TABLE") < 0);
        rs = md.getTableTypes();
        StringBuilder kinds = new StringBuilder();
        while (rs.next())
            kinds.append(rs.getString("TABLE_TYPE")).append(' ');
        assertTrue(kinds.toString(), kinds.toString().startsWith("TABLE ") && kinds.indexOf("VIEW") >= 0);
    }

    /**
     * Name patterns of getTables/getColumns, ResultSetMetaData, ParameterMetaData and
     * INFORMATION_SCHEMA over an Access table (INFORMATION_PARSER: JsonMetaDataTest).
     */
    @Test
    public void tablesColumnsAndStatementsAreDescribed() throws Exception {
        DatabaseMetaData md = c.getMetaData();
        ResultSet rs = md.getTables(null, null, "P%", new String[] { "TABLE" });
        assertTrue(rs.next());
        assertEquals("Parent", rs.getString("TABLE_NAME"));
        assertFalse(rs.next());
        rs = md.getColumns(null, null, "Parent", "N%");
        assertTrue(rs.next());
        assertEquals("Name", rs.getString("COLUMN_NAME"));
        assertEquals(2, rs.getInt("ORDINAL_POSITION"));
        assertFalse(rs.next());
        java.sql.ResultSetMetaData rm = c.createStatement().executeQuery("SELECT Id AS k FROM Parent").getMetaData();
        assertEquals("k", rm.getColumnLabel(1));
        assertEquals("Id", rm.getColumnName(1));
        assertEquals(java.sql.Types.INTEGER, rm.getColumnType(1));
        assertEquals(java.sql.Types.VARCHAR, c.prepareStatement("SELECT Id FROM Parent WHERE Name = ?")
                .getParameterMetaData().getParameterType(1));
        rs = c.createStatement().executeQuery("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'Child'");
        assertTrue(rs.next());
        assertEquals("Cid", rs.getString(1));
        assertTrue(rs.next());
        assertEquals("Pid", rs.getString(1));
        assertFalse(rs.next());
    }
}
