package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

import java.sql.SQLException;

final class CachedColumn extends ColumnRef {
   /**
    * Not serialized; after deserialization it is null and getLength falls back to the column's own
    * length.
    */
   transient TableStore table;

   protected CachedColumn(TableStore table, NamedTarget context, QualifiedName catalog, int index, Column column, String name) throws SQLException {
      super(context, catalog, index, column.resolve(name), column, name);
      this.table = table;
   }

   public void copyFrom(Column column) {
      super.copyFrom(column);
      // Copying from a plain column keeps this column's current table.
      if (column instanceof CachedColumn) {
         this.table = ((CachedColumn)column).table;
      }

   }

   public int getLength() {
      // Only target numbers below 100001 are looked up in the table; others use the inherited
      // length.
      return this.table != null && this.getTarget().getNumber() < 100001 ? this.table.lengthOf(this.getTarget().getNumber()) : super.getLength();
   }
}
