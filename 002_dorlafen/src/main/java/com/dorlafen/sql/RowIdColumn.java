/*
 * Pseudo-column named "_rowid_" whose value is the owning node's current row id. It is returned as
 * an integer when the column's data type is 4, and as raw bytes otherwise. Cloning uses the
 * private no-argument constructor plus copyFrom.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class RowIdColumn extends ColumnDescriptor {
   protected RowIdColumn(QueryNode node, int index, int size) {
      super(node, -1, "_rowid_", index, 1, size, 0, 0, null);
      this.source = node;
   }

   public Object getValue(int row, String charset) throws SQLException {
      byte[] rowId = ((QueryNode)this.source).getRowId();
      return this.getDataType() == 4 ? ValueConverter.valueOf(ByteCodec.toInt(rowId)) : rowId;
   }

   private RowIdColumn() {
   }

   public Object clone() {
      RowIdColumn copy = new RowIdColumn();
      copy.copyFrom(this);
      return copy;
   }

   public StringBuffer appendName(StringBuffer buffer) {
      return buffer.append("_rowid_");
   }
}
