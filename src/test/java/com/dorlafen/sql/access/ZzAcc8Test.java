package com.dorlafen.sql.access;
import java.io.File; import java.sql.*; import org.junit.*; import org.junit.rules.TemporaryFolder;
import com.healthmarketscience.jackcess.*;
public class ZzAcc8Test {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  @Test public void probe() throws Exception {
    File file = new File(folder.getRoot(), "c.accdb");
    Database db = DatabaseBuilder.create(Database.FileFormat.V2010, file);
    com.healthmarketscience.jackcess.Table t = new TableBuilder("Old").addColumn(new ColumnBuilder("Id", DataType.LONG)).toTable(db);
    t.addRow(1); db.close();
    Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
    Statement st = con.createStatement();
    try {
    System.out.println(st.executeUpdate("CREATE TABLE Fresh (Id INTEGER, Name VARCHAR(20), Price DOUBLE)"));
    System.out.println(st.executeUpdate("INSERT INTO Fresh (Id, Name, Price) VALUES (1, 'one', 1.5)"));
    ResultSet rs = st.executeQuery("SELECT Id, Name FROM Fresh"); while (rs.next()) System.out.println(rs.getInt(1)+" "+rs.getString(2));
    System.out.println("drop " + st.executeUpdate("DROP TABLE Old"));
    } catch (SQLException e) { e.printStackTrace(System.out); }
    con.close();
    java.nio.file.Files.copy(file.toPath(), new File("/tmp/acc8/probe.accdb").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    db = DatabaseBuilder.open(file);
    System.out.println(db.getTableNames());
    for (com.healthmarketscience.jackcess.Column c : db.getTable("Fresh").getColumns()) System.out.println(c);
    for (Row r : db.getTable("Fresh")) System.out.println(r);
    com.healthmarketscience.jackcess.Table objs = db.getSystemTable("MSysObjects");

    for (Row r : CursorBuilder.createCursor(objs.getIndex("ParentIdName"))) System.out.println(r.get("ParentId")+" "+r.get("Name")+" "+r.get("Type"));
    db.close();
  }
}
