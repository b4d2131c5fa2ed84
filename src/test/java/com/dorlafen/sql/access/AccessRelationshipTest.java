package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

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
 * A relationship of an Access file with referential integrity and cascading deletes
 * (MSysRelationships) is kept by the driver: deleting a parent row deletes its child rows, and a
 * child row whose parent is missing is refused. Skipped while the Access driver is not built.
 */
public class AccessRelationshipTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void deletesCascadeAndOrphansAreRefused() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "rel.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        Table parent = new TableBuilder("Parent")
                .addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey())
                .toTable(db);
        Table child = new TableBuilder("Child")
                .addColumn(new ColumnBuilder("Cid", DataType.LONG))
                .addColumn(new ColumnBuilder("Pid", DataType.LONG))
                .toTable(db);
        new RelationshipBuilder("Parent", "Child").addColumns("Id", "Pid").setReferentialIntegrity()
                .setCascadeDeletes().toRelationship(db);
        parent.addRow(1);
        parent.addRow(2);
        child.addRow(10, 1);
        child.addRow(11, 1);
        child.addRow(20, 2);
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            Statement st = con.createStatement();
            assertEquals(1, st.executeUpdate("DELETE FROM Parent WHERE Id = 1"));
            try {
                st.executeUpdate("INSERT INTO Child (Cid, Pid) VALUES (30, 9)");
                fail();
            } catch (SQLException e) {
                assertEquals(143360, e.getErrorCode());
            }
        } finally {
            con.close();
        }

        assertEquals("[20]", AccessFixtures.column(file, "Child", "Cid"));
    }

    @Test
    public void aChildRowGivingOneColumnOfATwoColumnKeyIsInserted() throws Exception {
        AccessFixtures.assumeDriver();
        File file = new File(folder.getRoot(), "rel2.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        Table parent = new TableBuilder("Parent")
                .addColumn(new ColumnBuilder("A", DataType.LONG))
                .addColumn(new ColumnBuilder("B", DataType.LONG))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("A", "B").setPrimaryKey())
                .toTable(db);
        new TableBuilder("Child")
                .addColumn(new ColumnBuilder("Cid", DataType.LONG))
                .addColumn(new ColumnBuilder("Pa", DataType.LONG))
                .addColumn(new ColumnBuilder("Pb", DataType.LONG))
                .toTable(db);
        new RelationshipBuilder("Parent", "Child").addColumns("A", "Pa").addColumns("B", "Pb")
                .setReferentialIntegrity().toRelationship(db);
        parent.addRow(1, 5);
        db.close();

        Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
        try {
            assertEquals(1, con.createStatement().executeUpdate("INSERT INTO Child (Cid, Pb) VALUES (30, 5)"));
        } finally {
            con.close();
        }
        assertEquals("[30]", AccessFixtures.column(file, "Child", "Cid"));
    }
}
