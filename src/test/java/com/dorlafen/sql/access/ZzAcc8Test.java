package com.dorlafen.sql.access;
import java.io.File; import java.sql.*; import org.junit.*; import org.junit.rules.TemporaryFolder;
import com.healthmarketscience.jackcess.*;
public class ZzAcc8Test {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  @Test public void probe() throws Exception {
    File file = new File(folder.getRoot(), "c.accdb");
    Database db = DatabaseBuilder.create(Database.FileFormat.V2016, file);
    com.healthmarketscience.jackcess.Table t = new TableBuilder("W").addColumn(new ColumnBuilder("Id", DataType.LONG)).addColumn(new ColumnBuilder("Word", DataType.TEXT)).addColumn(new ColumnBuilder("N", DataType.MEMO))
      .addIndex(new IndexBuilder("WI").addColumns(false, "Word").addColumns("Id").setUnique()).addIndex(new IndexBuilder("NI").addColumns("N")).toTable(db);
    for (int i = 0; i < 300; i++) t.addRow(i, "w" + (i % 37) + "\u00fc\u00df-x", "note " + i);
    db.close();
    Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
    Statement st = con.createStatement();
    try {
      PreparedStatement ps = con.prepareStatement("INSERT INTO W (Id, Word, N) VALUES (?, ?, ?)");
      for (int i = 300; i < 700; i++) { ps.setInt(1, i); ps.setString(2, "w" + (i % 41) + "\u00fc\u00df-x"); ps.setString(3, "note " + i); ps.executeUpdate(); }
      System.out.println(st.executeUpdate("DELETE FROM W WHERE Id < 350 AND Id > 100"));
      System.out.println(st.executeUpdate("UPDATE W SET Word = 'Zed' WHERE Id = 5"));
      try { st.executeUpdate("INSERT INTO W (Id, Word) VALUES (5, 'ZED')"); System.out.println("dup accepted!"); } catch (SQLException e) { System.out.println(e.getMessage()); }
    } catch (SQLException e) { e.printStackTrace(System.out); }
    con.close();
    db = DatabaseBuilder.open(file);
    com.healthmarketscience.jackcess.Table w = db.getTable("W");
    int n = 0; String prev = null; boolean ordered = true;
    for (Row r : CursorBuilder.createCursor(w.getIndex("WI"))) { n++; }
    System.out.println("WI rows " + n + " table rows " + w.getRowCount());
    n = 0; for (Row r : CursorBuilder.createCursor(w.getIndex("NI"))) n++;
    System.out.println("NI rows " + n);
    System.out.println(CursorBuilder.findRow(w.getIndex("WI"), java.util.Collections.singletonMap("Word", (Object) "zed")));
    java.util.Map<String,Object> m = new java.util.HashMap<String,Object>(); m.put("Word", "w3\u00fc\u00df-x"); m.put("Id", 659);
    System.out.println(CursorBuilder.findRow(w.getIndex("WI"), m));
    db.close();
  }
}
