/*
 * Keeps a table's index files in step with its records and writes index file layouts. For an
 * insert, delete or update, it opens one accessor per distinct table file, then adds or removes
 * each index's key for the record. If a step fails, the steps already done are reversed before the
 * error is rethrown, and the accessors are always closed. Keys come from loading the record into
 * the shared header cursor and evaluating the index expression, and a FOR filter can exclude the
 * record. createIndexFile and writeIndexHeader lay out 1024-byte headers followed by 2048-byte
 * root pages.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.DataAccess;
import com.dorlafen.archive.DbfFileHandle;
import com.dorlafen.archive.IndexAccessor;
import com.dorlafen.expr.Converter;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CharsetCodec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class RecordStore extends BaseStatement {
   protected ObjectArrayList defaultRows = new ObjectArrayList(20);
   public RowCursor header = null;
   protected DataAccess[] pages = null;
   public DbfFileHandle[] indexes = null;
   /**
    * Index descriptors per file number, read by flushPages to rebuild each file.
    */
   public transient IndexFile[][] rowCache = (IndexFile[][])null;

   public synchronized void close() throws SQLException {
      this.rowCache = (IndexFile[][])null;
      if (this.pages != null) {
         for(int i = 0; i < this.pages.length; ++i) {
            if (this.pages[i] != null) {
               this.pages[i].close();
               this.pages[i] = null;
            }
         }

         this.pages = null;
         this.indexes = null;
      }

   }

   /**
    * Each listed file with descriptors is truncated and rewritten. When the first descriptor has a
    * name, a full multi-tag file is built. Otherwise a single header is written at that
    * descriptor's offset with its root page.
    */
   public final void flushPages(int[] fileNumbers, int mode, String charset) throws SQLException {
      for(int i = 0; i < fileNumbers.length; ++i) {
         int fileNo = fileNumbers[i];
         if (this.rowCache[fileNo].length > 0) {
            this.pages[fileNo].truncateTo(0L);
            if (this.rowCache[fileNo][0] instanceof IndexFile) {
               this.pages[fileNo].truncateTo(0L);
               if (this.rowCache[fileNo][0].getIndexName(charset) != null) {
                  createIndexFile(this.pages[fileNo], false, this.rowCache[fileNo], charset);
               } else {
                  writeIndexHeader(this.rowCache[fileNo][0].offset, this.pages[fileNo], false, this.rowCache[fileNo][0], false, this.rowCache[fileNo][0].rootPage, charset);
               }
            }
         }
      }

   }

   /**
    * Returns an array with the same length as the index list. Only the first index of each table
    * file gets an accessor, and later indexes on the same table file leave a null slot. If any
    * open fails, the accessors already opened are closed before the error is thrown.
    */
   private IndexAccessor[] openAccessors(ObjectArrayList indexFiles, int lockMode) throws SQLException {
      IndexAccessor[] accessors = new IndexAccessor[indexFiles.size()];

      for(int i = 0; i < indexFiles.size(); ++i) {
         DataAccess tableFile = ((IndexFile)indexFiles.get(i)).getTableFile();

         // only the first index of each table file opens an accessor
         int previous;
         for(previous = 0; previous < i && (accessors[previous] == null || tableFile != ((IndexFile)indexFiles.get(previous)).getTableFile()); ++previous) {
         }

         if (previous == i) {
            try {
               accessors[i] = ((IndexFile)indexFiles.get(i)).openStream(false, lockMode);
            } catch (SQLException e) {
               IndexAccessor.closeAll(accessors);
               throw e;
            }
         }
      }

      return accessors;
   }

   public void insertRecord(int recordNo, byte[] record, int offset, int length, int evalFlags, int lockMode, String charset) throws SQLException {
      this.insertIntoIndexes(recordNo, this.defaultRows, record, offset, length, evalFlags, lockMode, charset);
   }

   /**
    * Adds the record to every index in order. On failure, the entries added to indexes 0 to done-1
    * are removed again. Errors from that rollback are chained after the original exception, which
    * is the one rethrown.
    */
   private synchronized void insertIntoIndexes(int recordNo, ObjectArrayList indexFiles, byte[] record, int offset, int length, int evalFlags, int lockMode, String charset) throws SQLException {
      IndexAccessor[] accessors = this.openAccessors(indexFiles, lockMode);

      int done = 0;
      SQLException last;
      try {
         for(done = 0; done < indexFiles.size(); ++done) {
            this.addIndexEntry((IndexFile)indexFiles.get(done), recordNo, record, offset, length, evalFlags, charset);
         }
      } catch (SQLException e) {
         // undo the entries already added
         last = e;

         for(int i = 0; i < done; ++i) {
            try {
               this.removeIndexEntry((IndexFile)indexFiles.get(i), recordNo, record, offset, length, evalFlags, charset);
            } catch (SQLException rollbackError) {
               last.setNextException(rollbackError);
               last = rollbackError;
            }
         }

         throw e;
      } finally {
         IndexAccessor.closeAll(accessors);
      }

   }

   public void deleteRecord(int recordNo, byte[] record, int offset, int length, int lockMode, int evalFlags, String charset) throws SQLException {
      this.deleteFromIndexes(this.defaultRows, recordNo, record, offset, length, lockMode, evalFlags, charset);
   }

   /**
    * Same rollback pattern as insertIntoIndexes, with the roles swapped: removed entries are added
    * back if a later removal fails.
    */
   private synchronized void deleteFromIndexes(ObjectArrayList indexFiles, int recordNo, byte[] record, int offset, int length, int lockMode, int evalFlags, String charset) throws SQLException {
      IndexAccessor[] accessors = this.openAccessors(indexFiles, lockMode);

      int done = 0;
      SQLException last;
      try {
         for(; done < indexFiles.size(); ++done) {
            this.removeIndexEntry((IndexFile)indexFiles.get(done), recordNo, record, offset, length, evalFlags, charset);
         }
      } catch (SQLException e) {
         // put back the entries already removed
         last = e;

         for(int i = 0; i < done; ++i) {
            try {
               this.addIndexEntry((IndexFile)indexFiles.get(i), recordNo, record, offset, length, evalFlags, charset);
            } catch (SQLException rollbackError) {
               last.setNextException(rollbackError);
               last = rollbackError;
            }
         }

         throw e;
      } finally {
         IndexAccessor.closeAll(accessors);
      }

   }

   /**
    * The header cursor is shared, so loading the row, checking the FOR filter and evaluating the
    * key all happen under its lock. Returns false without touching the index when the FOR filter
    * rejects the record. The B-tree is flushed after each change.
    */
   private boolean removeIndexEntry(IndexFile indexFile, int recordNo, byte[] record, int offset, int length, int evalFlags, String charset) throws SQLException {
      Object condition = indexFile.forExpression;
      Object key;
      synchronized(this.header) {
         this.header.setRow(recordNo, record, offset, length);
         if (condition != null && !Converter.matches(condition, evalFlags, charset)) {
            return false;
         }

         key = Converter.evaluate(indexFile.expression, evalFlags, charset);
      }

      boolean removed;
      synchronized(indexFile) {
         removed = indexFile.removeEntry(key, recordNo, charset);
         indexFile.getBTree().flush();
         return removed;
      }
   }

   /**
    * Mirror of removeIndexEntry: the key is evaluated under the header lock, then inserted and
    * flushed under the index file's lock.
    */
   private boolean addIndexEntry(IndexFile indexFile, int recordNo, byte[] record, int offset, int length, int evalFlags, String charset) throws SQLException {
      Object condition = indexFile.forExpression;
      Object key;
      synchronized(this.header) {
         this.header.setRow(recordNo, record, offset, length);
         if (condition != null && !Converter.matches(condition, evalFlags, charset)) {
            return false;
         }

         key = Converter.evaluate(indexFile.expression, evalFlags, charset);
      }

      boolean inserted;
      synchronized(indexFile) {
         inserted = indexFile.insertEntry(key, recordNo, charset);
         indexFile.getBTree().flush();
         return inserted;
      }
   }

   public void updateRecordWithIndex(int recordNo, byte[] newRecord, int newOffset, int newLength, byte[] oldRecord, int oldOffset, int oldLength, int lockMode, int evalFlags, String charset) throws SQLException {
      this.updateIndexes(this.defaultRows, recordNo, newRecord, newOffset, newLength, oldRecord, oldOffset, oldLength, lockMode, evalFlags, charset);
   }

   /**
    * Unlike insert and delete, a failure here does not undo the indexes already updated; the
    * accessors are still closed.
    */
   public synchronized void updateIndexes(ObjectArrayList indexFiles, int recordNo, byte[] newRecord, int newOffset, int newLength, byte[] oldRecord, int oldOffset, int oldLength, int lockMode, int evalFlags, String charset) throws SQLException {
      IndexAccessor[] accessors = this.openAccessors(indexFiles, lockMode);

      try {
         for(int i = 0; i < indexFiles.size(); ++i) {
            this.updateIndexEntry((IndexFile)indexFiles.get(i), recordNo, newRecord, newOffset, newLength, oldRecord, oldOffset, oldLength, evalFlags, charset);
         }

      } finally {
         IndexAccessor.closeAll(accessors);
      }
   }

   /**
    * The new key is added before the old one is removed. Any failure is wrapped in an error naming
    * the record, with the cause chained.
    */
   private void updateIndexEntry(IndexFile indexFile, int recordNo, byte[] newRecord, int newOffset, int newLength, byte[] oldRecord, int oldOffset, int oldLength, int evalFlags, String charset) throws SQLException {
      try {
         this.addIndexEntry(indexFile, recordNo, newRecord, newOffset, newLength, evalFlags, charset);
         this.removeIndexEntry(indexFile, recordNo, oldRecord, oldOffset, oldLength, evalFlags, charset);
      } catch (SQLException e) {
         SQLException wrapped = SQLState.SQLException("Failed to update Record " + recordNo + " because of corrupted index file:" + e.getMessage(), 143360);
         wrapped.setNextException(e);
         throw wrapped;
      }
   }

   /**
    * Builds a multi-tag file. A directory header sits at offset 0 with its root at 1024, filling
    * 3072 bytes. Tag i gets its header at 3072*(i+1) with its root 1024 further on, for example
    * tag 0 at 3072 and 4096, and tag 1 at 6144 and 7168. The directory B-tree maps each tag name,
    * cut or zero-padded to 10 bytes, to that header offset.
    */
   protected static final void createIndexFile(DataAccess file, boolean unique, IndexDescriptor[] tags, String charset) throws SQLException {
      // the tag directory: one entry per index, keyed by the index name
      IndexDescriptor directory = new IndexDescriptor();
      directory.length = 10;
      writeIndexHeader(0, file, unique, directory, true, 1024, charset);
      BTreeNode tree = new BTreeNode(new IndexFile(new DataAccess[]{file}, 0, 0, null, null, 0, charset));
      byte[] nameKey = new byte[directory.length];
      // The same name buffer is reused for every tag and refilled before each insert.
      byte[][] entry = new byte[][]{nameKey, nameKey};

      for(int i = 0; i < tags.length; ++i) {
         byte[] name = ValueConverter.toBytes(tags[i].getIndexName(charset), charset);
         int copied = name.length <= directory.length ? name.length : directory.length;

         int pos;
         for(pos = 0; pos < copied; ++pos) {
            nameKey[pos] = name[pos];
         }

         for(pos = copied; pos < directory.length; ++pos) {
            nameKey[pos] = 0;
         }

         int headerOffset = 3072 * (i + 1);
         writeIndexHeader(headerOffset, file, unique, tags[i], false, headerOffset + 1024, charset);
         tree.insert(entry, headerOffset);
      }

      tree.flush();
   }

   /**
    * Writes a 1024-byte header followed by a 2048-byte root page in one call. The header holds the
    * root node at byte 0, the key length at 12 and option bytes at 14 and 15. The expression text
    * starts at 512, and the FOR text follows it directly.
    */
   protected static final void writeIndexHeader(int offset, DataAccess file, boolean unique, IndexDescriptor descriptor, boolean isTagList, int rootNode, String charset) throws SQLException {
      byte[] header = new byte[1024];
      ByteCodec.writeInt(rootNode, header, 0, 4);
      ByteCodec.writeInt(0, header, 4, 4);
      ByteCodec.writeInt(0, header, 8, 4);
      ByteCodec.writeInt(descriptor.length, header, 12, 2);
      if (isTagList) {
         header[14] = -32;
         header[15] = 1;
         header[504] = 1;
         header[506] = 1;
         header[510] = 1;
      } else {
         // option flags: 0x20 always, 0x40 for a tag other than the first, 0x01 unique, 0x08 with FOR clause
         header[14] = 32;
         if (offset != 0) {
            header[14] = (byte)(header[14] | 64);
         }

         if (unique || descriptor.type == 2) {
            header[14] = (byte)(header[14] | 1);
         } else if (descriptor.type == 3) {
            header[14] = (byte)(header[14] | 4);
         }

         if (descriptor.forExpression != null) {
            header[14] = (byte)(header[14] | 8);
         }

         header[15] = 2;
         if (descriptor.type == 4) {
            header[15] = 5;
         }

         if (descriptor.flags[0]) {
            header[502] = (byte)(header[502] | 1);
         }

         byte[] expressionBytes = CharsetCodec.encode(descriptor.expressionText, charset);
         if (expressionBytes.length > 511) {
            throw SQLState.SQLException("the length of " + descriptor.expressionText + " expression is over 511 bytes limitation.", 139264);
         }

         // The stored lengths include one extra byte for a terminator. A 20-byte expression gives
         // 21, so the FOR text starts at 533 and may be at most 490 bytes.
         int expressionLength = expressionBytes.length + 1;
         ByteCodec.writeInt(expressionLength, header, 510, 2);
         ByteCodec.writeInt(expressionLength, header, 504, 2);
         ArrayUtils.copyInto(expressionBytes, header, 512);
         if (descriptor.forExpression != null) {
            byte[] forBytes = CharsetCodec.encode(descriptor.forText, charset);
            if (forBytes.length > 511 - expressionLength) {
               throw SQLState.SQLException("the length of " + descriptor.expressionText + " for " + descriptor.forText + " expression is over 510 bytes limitation.", 139264);
            }

            ArrayUtils.copyInto(forBytes, header, 512 + expressionLength);
            ByteCodec.writeInt(forBytes.length + 1, header, 506, 2);
         } else {
            // Without a FOR clause, the FOR length field is 1, just the terminator.
            ByteCodec.writeInt(1, header, 506, 2);
         }
      }

      byte[] rootPage = new byte[2048];
      BTreeNode.initHeader(rootPage, 3, 0, 2024, -1, -1, BTreeNode.bitLength(descriptor.length), 3);
      file.writeTwoAt(offset, header, rootPage);
   }
}
