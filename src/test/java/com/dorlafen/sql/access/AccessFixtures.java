package com.dorlafen.sql.access;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.TableBuilder;

/**
 * Setups the Access tests share: the driver check, new files (written by Jackcess) with one small
 * table, and a table's column as Jackcess reads it back.
 */
public class AccessFixtures {

    /** Skips the test while the Access driver is not in the build. */
    public static void assumeDriver() {
        try {
            Class.forName("com.dorlafen.sql.access.AccessDriver");
        } catch (ClassNotFoundException e) {
            Assume.assumeTrue("the Access driver is not built yet", false);
        }
    }

    /** A new file of the format with a table T (Id LONG) holding the row 5. Skipped while the driver is not built. */
    public static File idTable(File file, Database.FileFormat format) throws Exception {
        assumeDriver();
        Database db = DatabaseBuilder.create(format, file);
        try {
            new TableBuilder("T").addColumn(new ColumnBuilder("Id", DataType.LONG)).toTable(db).addRow(5);
        } finally {
            db.close();
        }
        return file;
    }

    /**
     * A new file of the format with a table (Id LONG, Name TEXT(50)) holding the row 1, name.
     * Skipped while the driver is not built.
     */
    public static File idNameTable(File file, Database.FileFormat format, String table, String name) throws Exception {
        assumeDriver();
        Database db = DatabaseBuilder.create(format, file);
        try {
            new TableBuilder(table)
                    .addColumn(new ColumnBuilder("Id", DataType.LONG))
                    .addColumn(new ColumnBuilder("Name", DataType.TEXT).setLengthInUnits(50))
                    .toTable(db).addRow(1, name);
        } finally {
            db.close();
        }
        return file;
    }

    /** The values of a table's column in the file's row order, as Jackcess reads them. */
    public static String column(File file, String table, String column) throws Exception {
        Database db = DatabaseBuilder.open(file);
        try {
            List<Object> values = new ArrayList<Object>();
            for (Row row : db.getTable(table))
                values.add(row.get(column));
            return values.toString();
        } finally {
            db.close();
        }
    }
}
