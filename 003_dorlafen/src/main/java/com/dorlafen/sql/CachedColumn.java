/*
 * A column reference that remembers the DocumentTable it came from and asks that table for its
 * display width when it can.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

import java.sql.SQLException;

final class CachedColumn extends ColumnRef {
   /**
    * Marked transient, so Java serialization skips it and a deserialized column falls back to the
    * inherited display size.
    */
   transient DocumentTable table;

   protected CachedColumn(DocumentTable table, NamedTarget context, QualifiedName catalog, int index, Column column, String name) throws SQLException {
      super(context, catalog, index, column.nameFor(name), column, name);
      this.table = table;
   }

   public void copyFrom(Column column) {
      super.copyFrom(column);
      // Only another CachedColumn supplies a table; copying from a plain Column keeps the table
      // this column already had.
      if (column instanceof CachedColumn) {
         this.table = ((CachedColumn)column).table;
      }

   }

   public int getDisplaySize() {
      // The table is used only for target indexes below 100001. For example, index 5 asks
      // table.getColumnWidth(5), while index 100001 or a null table uses the inherited size.
      return this.table != null && this.getTarget().getIndex() < 100001 ? this.table.getColumnWidth(this.getTarget().getIndex()) : super.getDisplaySize();
   }
}
