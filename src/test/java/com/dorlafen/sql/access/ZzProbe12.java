package com.dorlafen.sql.access;

import java.io.File;
import java.sql.*;
import org.junit.Test;
import com.healthmarketscience.jackcess.*;

public class ZzProbe12 {
    @Test
    public void probe() throws Exception {
        File f = File.createTempFile("probe", ".mdb"); f.delete();
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, f);
        com.healthmarketscience.jackcess.Table t = new TableBuilder("T")
            .addColumn(new ColumnBuilder("Id", com.healthmarketscience.jackcess.DataType.LONG))
            .addColumn(new ColumnBuilder("Name", com.healthmarketscience.jackcess.DataType.TEXT).setLengthInUnits(200))
            .addColumn(new ColumnBuilder("Ok", com.healthmarketscience.jackcess.DataType.BOOLEAN))
            .addColumn(new ColumnBuilder("At", com.healthmarketscience.jackcess.DataType.SHORT_DATE_TIME))
            .addColumn(new ColumnBuilder("M", com.healthmarketscience.jackcess.DataType.MEMO)).toTable(db);
        for (int i = 1; i <= 60; i++) t.addRow(i, "n" + i, i % 2 == 0, new java.util.Date(1000000000000L + i * 3600000L), i == 1 ? "short" : null);
        db.close();
        Connection con = DriverManager.getConnection("jdbc:access:" + f.getPath());
        Statement st = con.createStatement();
        StringBuilder big = new StringBuilder(); for (int i = 0; i < 20000; i++) big.append((char) ('a' + i % 26));
        String[] sqls = {
            "UPDATE T SET Name = 'a much longer name that no longer fits in the place the row had on its page, so the row may have to move to another page altogether ........................................' WHERE Id <= 40",
            "UPDATE T SET M = '" + big + "' WHERE Id = 1",
            "UPDATE T SET M = NULL, Name = NULL WHERE Id = 2",
            "SELECT count(*) FROM T WHERE Ok = TRUE",
            "SELECT count(*) FROM T WHERE Name LIKE 'a much%'", "SELECT count(*) FROM T WHERE Name = 'n50'", "SELECT count(*) FROM T WHERE Name LIKE 'n5%'", "SELECT count(*) FROM T WHERE UCASE(Name) LIKE 'N5%'", "SELECT Name FROM T WHERE Id = 50",
            "SELECT At FROM T WHERE Id = 3",
            "SELECT count(*) FROM T WHERE At > #2001-09-09 06:00:00#" };
        for (String q : sqls) {
            String shown = q.length() > 70 ? q.substring(0, 70) + "..." : q;
            try {
                if (q.startsWith("SELECT")) { ResultSet rs = st.executeQuery(q); while (rs.next()) System.out.println(shown + " -> " + rs.getObject(1)); }
                else System.out.println(shown + " -> " + st.executeUpdate(q));
            } catch (Throwable e) { System.out.println(shown + " FAILED " + e); }
        }
        con.setAutoCommit(false);
        st.executeUpdate("INSERT INTO T (Id, Name) VALUES (100, 'tx')");
        con.rollback();
        st.executeUpdate("INSERT INTO T (Id, Name) VALUES (101, 'tx2')");
        con.commit();
        con.close();
        db = DatabaseBuilder.open(f);
        int n = 0, longNames = 0; String m1 = null; Object n2 = "x", m2 = "x"; boolean has100 = false, has101 = false;
        for (Row r : db.getTable("T")) { n++; Object id = r.get("Id"); if (r.get("Name") != null && ((String) r.get("Name")).startsWith("a much")) longNames++;
            if (Integer.valueOf(1).equals(id)) m1 = (String) r.get("M"); if (Integer.valueOf(2).equals(id)) { n2 = r.get("Name"); m2 = r.get("M"); }
            if (Integer.valueOf(100).equals(id)) has100 = true; if (Integer.valueOf(101).equals(id)) has101 = true; }
        System.out.println("jackcess rows " + n + " long names " + longNames + " m1 ok " + big.toString().equals(m1) + " row2 " + n2 + "/" + m2 + " has100 " + has100 + " has101 " + has101);
        db.close();
    }
}
