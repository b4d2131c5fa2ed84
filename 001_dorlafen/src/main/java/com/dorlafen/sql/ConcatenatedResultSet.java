/*
 * Presents two result sets as a single scrollable result in which every row of first comes before
 * every row of second. One zero-based cursor is mapped onto the correct part through absolute
 * positioning. Both parts are set to scroll-insensitive and, where updatable, to read-only, and
 * the column metadata is taken from the head only. Custom serialization writes the type, the
 * column descriptors and both parts; reading them back rebuilds the name index and puts the cursor
 * before the first row.
 */
package com.dorlafen.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConcatenatedResultSet extends com.dorlafen.sql.common.AbstractResultSet {
   protected com.dorlafen.sql.common.ResultSetBase first;
   protected com.dorlafen.sql.common.ResultSetBase second;

   public String getDescription() {
      return this.first.getDescription();
   }

   public ConcatenatedResultSet(com.dorlafen.sql.common.ResultSetBase head, com.dorlafen.sql.common.ResultSetBase tail) {
      this.first = head;
      this.second = tail;
      // 1004 is ResultSet.TYPE_SCROLL_INSENSITIVE and 1007 is CONCUR_READ_ONLY; absolute
      // positioning in moveCursor needs both parts to be scrollable.
      this.first.setResultSetType(1004);
      if(this.first instanceof UpdatableResultSet) {
         ((UpdatableResultSet)this.first).setConcurrency(1007);
      }

      this.second.setResultSetType(1004);
      if(this.second instanceof UpdatableResultSet) {
         ((UpdatableResultSet)this.second).setConcurrency(1007);
      }

      this.columns = head.getColumns();
      this.resultColumns = head.getResultColumns();
      // Cursor -1 is the position before the first row.
      this.cursor = -1;
      this.nameIndex = com.dorlafen.sql.common.ColumnDescriptor2.buildNameIndex(this.resultColumns);
   }

   /**
    * Each part is set to null after it is closed, so a repeated close skips it.
    */
   public void close() throws SQLException {
      this.closed = true;
      if(this.first != null) {
         this.first.close();
         this.first = null;
      }

      if(this.second != null) {
         this.second.close();
         this.second = null;
      }

   }

   public int countRows(boolean fetchAll) throws SQLException {
      return this.first.countRows(fetchAll) + this.second.countRows(fetchAll);
   }

   /**
    * The after-last position equals the combined row count; for example, 3 rows plus 2 rows puts
    * the cursor at 5.
    */
   protected void moveAfterLast() throws SQLException {
      this.cursor = this.countRows(true);
      this.currentRow = null;
   }

   protected void moveBeforeFirst() throws SQLException {
      this.cursor = -1;
      this.currentRow = null;
   }

   private void writeObject(ObjectOutputStream stream) throws IOException {
      try {
         int type = 0;
         // A scroll-sensitive type is written as scroll-insensitive, and any other type is written
         // unchanged.
         switch(this.getType()) {
		 case ResultSet.TYPE_SCROLL_SENSITIVE:
            type = ResultSet.TYPE_SCROLL_INSENSITIVE;
            break;
         default:
            type = this.getType();
         }

         stream.writeInt(type);
         int count = this.resultColumns.length;
         stream.writeInt(count);

         for(int i = 0; i < count; ++i) {
            stream.writeObject(this.resultColumns[i]);
         }

         stream.writeObject(this.first);
         stream.writeObject(this.second);
      } catch (SQLException e) {
         throw new IOException(e.getMessage());
      }
   }

   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
      this.setResultSetType(stream.readInt());
      // The stored type is applied and then overwritten with 1004, so a deserialized set ends up
      // scroll-insensitive.
      this.setResultSetType(1004);
      int count = stream.readInt();
      // After reading, columns and resultColumns refer to the same array.
      this.columns = this.resultColumns = new com.dorlafen.sql.common.ColumnDescriptor2[count];

      for(int i = 0; i < count; ++i) {
         this.resultColumns[i] = (com.dorlafen.sql.common.ColumnDescriptor2)stream.readObject();
      }

      this.first = (com.dorlafen.sql.common.ResultSetBase)stream.readObject();
      this.second = (com.dorlafen.sql.common.ResultSetBase)stream.readObject();
      // 1000 is ResultSet.FETCH_FORWARD.
      this.fetchDirection = 1000;
      this.cursor = -1;
      this.nameIndex = com.dorlafen.sql.common.ColumnDescriptor2.buildNameIndex(this.resultColumns);
   }

   /**
    * Example with 3 rows in first and 2 in second: cursor 1 calls first.absolute(2), and cursor 3
    * calls second.absolute(3 + 1 - 3), which is row 1 of second. The row counts are recomputed on
    * every move.
    */
   protected boolean moveCursor(int offset) throws SQLException {
      this.checkOpen();
      this.cursor += offset;
      if(this.cursor >= 0 && this.cursor < this.countRows(true)) {
         if(this.cursor < this.first.countRows(true)) {
            this.first.absolute(this.cursor + 1);
            this.currentRow = this.first.getCurrentRow();
         } else {
            this.second.absolute(this.cursor + 1 - this.first.countRows(true));
            this.currentRow = this.second.getCurrentRow();
         }

         return true;
      } else {
         // A move that goes out of range parks the cursor before the first row or after the last
         // one and returns false.
         if(this.cursor < 0) {
            this.moveBeforeFirst();
         } else {
            this.moveAfterLast();
         }

         return false;
      }
   }
}
