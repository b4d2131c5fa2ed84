package com.dorlafen.json;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Utility record creator and hydration methods.
 */
public class RecordFactory {

  /**
   * Creates a node from a given type and content.
   */
  public static final AbstractNode createNode(byte typecode, Object contents) {
    // Codes 31 and 33 expect an AbstractValueList and 32 expects an ObjectMap; other content types
    // throw ClassCastException. Unknown codes return null.
    switch (typecode) {
    case 31:
      return new EntryList((AbstractValueList) contents);
    case 32:
      return new JsonObject2((ObjectMap) contents);
    case 33:
      return new ListNode((AbstractValueList) contents);
    case 34:
      return new JsonArray(contents);
    }
    return null;
  }

  /**
   * Returns a byte serialization of a tree-node.
   */
  public static byte[] serialize(AbstractNode node, ValueHandler sh) throws SQLException {
    ByteArrayBuffer out = new ByteArrayBuffer();
    ValueSerializer.writeValue(out, node, sh);
    return out.toByteArray();
  }

  /**
   * Returns a deserialized byte array.
   */
  public static AbstractNode deserialize(byte[] data, ValueHandler sh) throws SQLException {
    // A top-level value that is not a node is wrapped in a JsonArray; a null result stays null.
    Object entity = ValueSerializer.readValue(data, new ByteCursor(), sh);
    AbstractNode node = null;
    if (entity instanceof AbstractNode) {
      node = (AbstractNode) entity;
    } else if (entity != null) {
      node = new JsonArray(entity);
    }
    return node;
  }

  /**
   * Converts a label to a lowercase column name, replacing spaces with underscores.
   */
  public static String toColumnName(String label) {
    // For example, "Order Date" becomes "order_date". toLabel does not restore case, so it gives
    // "order date".
    return StringUtils.replace(label.toLowerCase(), " ", "_");
  }

  /**
   * Converts a column name to a label, replacing underscores with spaces.
   */
  public static String toLabel(String key) {
    return StringUtils.replace(key, "_", " ");
  }

  /**
   * Converts the rows of a result set into a list of entry lists keyed by column name.
   */
  public static ListNode fromResultSet(ResultSet rs) throws SQLException {
    ListNode list = new ListNode();
    ResultSetMetaData metaData = rs.getMetaData();
    int max = metaData.getColumnCount();
    // Sized max + 1 so JDBC's 1-based column numbers index it directly; slot 0 is unused.
    String[] labels = new String[max + 1];
    for (int i = 1; i <= max; i++) {
      labels[i] = toColumnName(metaData.getColumnLabel(i));
    }
    while (rs.next()) {
      EntryList row = new EntryList();
      for (int i = 1; i <= max; i++) {
        Object entity = rs.getObject(i);
        // SQL NULL columns are left out of the row entry, so an absent key means NULL. An empty
        // result set gives an empty list.
        if (entity != null) {
          row.putChecked(labels[i], new JsonArray(entity));
        }
      }
      list.add(row);
    }
    return list;
  }

}
