package com.dorlafen.sql.access;

import java.io.File;
import java.sql.*;
import org.junit.Test;
import com.healthmarketscience.jackcess.*;

public class AccessMetaDataProbe {
    @Test
    public void probe() throws Exception {
        File f = File.createTempFile("probe", ".mdb"); f.delete();
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, f);
        com.healthmarketscience.jackcess.Table t = new TableBuilder("People")
            .addColumn(new ColumnBuilder("Id", com.healthmarketscience.jackcess.DataType.LONG).setAutoNumber(true))
            .addColumn(new ColumnBuilder("Name", com.healthmarketscience.jackcess.DataType.TEXT).setLengthInUnits(50))
            .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey())
            .toTable(db);
        t.addRow(null, "Ann");
        db.close();
        Connection con = DriverManager.getConnection("jdbc:access:" + f.getPath());
        DatabaseMetaData md = con.getMetaData();
        System.out.println(md.getDatabaseProductName() + " / " + md.getDriverName());
        dump(md.getTables(null, null, "%", null));
        dump(md.getColumns(null, null, "People", "%"));
        dump(md.getPrimaryKeys(null, null, "People"));
        dump(md.getIndexInfo(null, null, "People", false, false));
        con.close();
    }
    static void dump(ResultSet rs) throws Exception {
        ResultSetMetaData m = rs.getMetaData();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= m.getColumnCount(); i++) sb.append(m.getColumnName(i)).append('=').append(rs.getObject(i)).append(' ');
            System.out.println(sb);
        }
    }
}
