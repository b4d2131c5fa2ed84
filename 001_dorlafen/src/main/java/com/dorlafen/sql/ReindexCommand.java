/*
 * Describes a REINDEX of one table with command type 114. writeCommand adds a table entry, then
 * one INDEX_FILE entry for each listed index, then the base class entries.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

class ReindexCommand extends BaseRequest {
   protected QualifiedName table;
   protected com.dorlafen.global.ObjectArrayList indexList;

   protected ReindexCommand(QualifiedName tableName, com.dorlafen.global.ObjectArrayList indexes) {
      this.commandType = 114;
      this.table = tableName;
      this.indexList = indexes;
   }

   protected void writeCommand(com.dorlafen.global.ObjectArrayList entries) {
      entries.add(new Object[]{"REINDEX", "TABLE", this.table, this.owner});
      // A null index list writes only the table entry.
      if(this.indexList != null) {
         for(int i = 0; i < this.indexList.size(); ++i) {
            entries.add(new Object[]{"REINDEX", "INDEX_FILE", this.indexList.get(i), this.owner});
         }
      }

      super.writeCommand(entries);
   }
}
