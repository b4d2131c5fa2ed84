/*
 * Describes an INSERT into one table. writeCommand adds a table entry, then one COLUMN entry for
 * each listed column, then the base class entries.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

class InsertCommand extends BaseRequest {
   protected QualifiedName table;
   protected com.dorlafen.global.ObjectArrayList columns;
   protected Object values;

   protected InsertCommand(QualifiedName tableName, com.dorlafen.global.ObjectArrayList columnList, Object rowValues) {
      this.commandType = 62;
      this.table = tableName;
      this.columns = columnList;
      this.values = rowValues;
   }

   protected void writeCommand(com.dorlafen.global.ObjectArrayList entries) {
      entries.add(new Object[]{"INSERT", "TABLE", this.table, this.owner});
      // A null column list adds only the table entry, and the row values held in values are not
      // written by this method.
      if(this.columns != null) {
         for(int i = 0; i < this.columns.size(); ++i) {
            entries.add(new Object[]{"INSERT", "COLUMN", this.columns.get(i), this.owner});
         }
      }

      super.writeCommand(entries);
   }
}
