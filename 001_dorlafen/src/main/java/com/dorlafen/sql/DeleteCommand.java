/*
 * Describes a DELETE on one table. The condition is converted to a node list by ColumnMetrics with
 * code 1042, and writeCommand adds a DELETE table entry ahead of the entries the base class
 * writes.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.expression.ColumnMetrics;

class DeleteCommand extends BaseRequest {
   protected QualifiedName table;
   protected com.dorlafen.global.ObjectArrayList condition;

   protected DeleteCommand(QualifiedName tableName, Object where) {
      this.commandType = 66;
      this.table = tableName;
      this.condition = ColumnMetrics.toNodeList(where, 1042);
   }

   protected void writeCommand(com.dorlafen.global.ObjectArrayList entries) {
      entries.add(new Object[]{"DELETE", "TABLE", this.table, this.owner});
      super.writeCommand(entries);
   }
}
