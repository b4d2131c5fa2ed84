package com.dorlafen.sql.access;
import java.io.File; import java.sql.*; import org.junit.*; import org.junit.rules.TemporaryFolder;
import com.healthmarketscience.jackcess.*;
public class ZzAcc8bTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  @Test public void probe() throws Exception {
    File file = new File(folder.getRoot(), "c.accdb");
    Database db = DatabaseBuilder.create(Database.FileFormat.V2010, file);
    com.healthmarketscience.jackcess.Table t = new TableBuilder("T").addColumn(new ColumnBuilder("A", DataType.LONG)).addColumn(new ColumnBuilder("B", DataType.TEXT)).addColumn(new ColumnBuilder("C", DataType.BOOLEAN)).toTable(db);
    t.addRow(1, "x", true); db.close();
    Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
    Statement st = con.createStatement();
    try {
    ResultSet rs = st.executeQuery("SELECT * FROM MSysACEs"); ResultSetMetaData md = rs.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) System.out.print(md.getColumnName(i)+":"+md.getColumnTypeName(i)+" "); System.out.println();
    while (rs.next()) { for (int i = 1; i <= md.getColumnCount(); i++) { Object o = rs.getObject(i); System.out.print((o instanceof byte[] ? "bytes"+((byte[])o).length : o)+" "); } System.out.println(); }
    rs = st.executeQuery("SELECT 99,SID,1048575,FALSE FROM MSysACEs WHERE OBJECTID = 2"); md = rs.getMetaData();
    while (rs.next()) { for (int i = 1; i <= md.getColumnCount(); i++) { Object o = rs.getObject(i); System.out.print(md.getColumnTypeName(i)+"="+(o instanceof byte[] ? "bytes"+((byte[])o).length : o)+" "); } System.out.println(); }
    System.out.println(st.executeUpdate("insert into MSysACEs (ObjectId,SID,ACM,FINHERITABLE) SELECT 99,SID,1048575,FALSE FROM MSysACEs WHERE OBJECTID = 2"));
    } catch (SQLException e) { e.printStackTrace(System.out); }
    con.close();
    db = DatabaseBuilder.open(file);
    for (Row r : db.getTable("T")) System.out.println(r);
    db.close();
  }
}
