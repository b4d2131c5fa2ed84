/*
 * Reads a table definition, which can span a chain of pages, into counts, columns, index
 * definitions and page usage maps; writes such a definition back; and stores rows. For rows it
 * finds pages with free space, inserts, updates and deletes them while keeping the indexes and the
 * stored record count in step, encodes column values into row bytes and moves through rows by row
 * id. A row id keeps the page number above its low 8 bits and the row slot in them. Most offsets
 * come in two layouts chosen by AccessPage.isZero(databaseId). readDefinition, normally called
 * through open, must run first, since nearly every other instance method uses the columns, maps
 * and indexes it fills in.
 */
package com.dorlafen.sql.access;

import com.dorlafen.storage.Session;
import com.dorlafen.transfer.PageContext;
import com.dorlafen.storage.LobResource;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.Expression;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Bitmap;
import com.dorlafen.global.IntIntMap;
import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.LongList;
import com.dorlafen.global.LruCache;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.ColumnRef;
import com.dorlafen.sql.Column2;
import com.dorlafen.sql.ColumnCatalog;
import com.dorlafen.sql.StateBuffer;

import java.sql.SQLException;

class AccessTable extends AccessPage {

   /**
    * Set by readDefinition; page reads, page allocation and the code page and sort getters all go
    * through it, so it is null until the definition is read.
    */
   protected JetDatabase database;
   /**
    * Set by open: true when the catalog entry has table type 1 and neither bit of mask 0x80000002
    * in its flags.
    */
   boolean hidden;
   /**
    * Filled only for databaseId 1, 2, 3 and 5, from the signed 16-bit value at bytes 2-3 plus 8;
    * other layouts leave it at 0.
    */
   int definitionSize;
   /**
    * Continuation pages of the definition chain, in the order readDefinition follows them;
    * writeLongValue reuses them in that order when it rewrites this table's definition.
    */
   Bitmap usedPages;
   /**
    * The 4-byte value at definition offset 8, which writeLongValue fills with the definition's
    * total length; readLookupEntry counts the long value section back from it.
    */
   int pageCount;
   /**
    * Starts as the count stored in the definition. countRecords may replace it once with a scan,
    * and row inserts and deletes change it and write it back at offset 12 (zero layout) or 16.
    */
   private int recordCount;
   private boolean recordCountKnown = false;
   /**
    * Last auto number handed out, stored at definition offset 16 in the zero layout and 20
    * otherwise; buildRecordData raises it and writes it back.
    */
   int autoNumber;
   /**
    * The last column, in column number order, that is an auto number column of type 4. It is null
    * when there is none, which turns off identity handling in buildRecordData.
    */
   AccessColumn2 identityColumn;
   AccessColumn2[] columnsBackup = null;
   /**
    * Read from the byte after the auto number fields; readDefinition accepts only 0x4E and 0x53.
    */
   int tableType;
   /**
    * Number of columns the null bitmap of a row covers; buildRecordData writes it at the start of
    * each row and sizes the bitmap from it.
    */
   int nullBitCount;
   /**
    * Count of variable-length slots; buildRecordData writes one start offset per slot plus one for
    * the end of the variable area.
    */
   int numVarColumns;
   int columnCount;
   /**
    * Sorted by stored column number at the end of reading, so an array position and the index set
    * through setIndex agree.
    */
   AccessColumn2[] columns = null;
   /**
    * Null when the table has no index definitions; the row write and delete paths test for that
    * before touching index entries.
    */
   IndexManager indexes;
   /**
    * Number of logical index entries. Each names a definition slot through indexSlots, so several
    * entries can share one of the indexDefinitionCount definitions.
    */
   int indexCount;
   /**
    * For each logical index entry, the definition slot it refers to, checked by readDefinition to
    * be below indexDefinitionCount.
    */
   int[] indexSlots;
   int indexDefinitionCount;
   /**
    * Usage map of the table's data pages; nextSetBit over it drives record counting, seeks and row
    * reads.
    */
   UsageMap pageMap;
   /**
    * Map of data pages that still have room. findPageForColumn searches it, using recordOffsets as
    * a cache of each page's known free space and pageOffset as the last page it chose.
    */
   RecordBufferPage freePageMap;
   int fixedDataSize;  // Size of the fixed-length portions of the table
   /**
    * Pairs of {field width in bytes, value} that buildPageHeader packs; despite the name this one
    * serves the zero layout, and entries 9 to 13 are overwritten on each call.
    */
   private static int[][] headerTemplate2007;

   static {
      headerTemplate2007 = new int[][]{{1, 2}, {1, 1}, {1, 0x56}, {1, 0x43}, {4, 0}, {4, 43}, {4, 0}, {4, 0}, {1, 0x4E}, {2, 0}, {2, 0}, {2, 0}, {4, 0}, {4, 0}, {4, 0}, {4, 0}};
   }

   /**
    * Written after the data offset in the definition header and inside each column record in the
    * non-zero layouts.
    */
   protected static final int pageMarker = 0x00000659;
   /**
    * Template for the non-zero layouts, with entries 11 to 15 overwritten on each call of
    * buildPageHeader.
    */
   private static int[][] headerTemplate2003 = {{1, 2}, {1, 1}, {2, 4025}, {4, 0}, {4, 63}, {4, pageMarker}, {4, 0}, {4, 0}, {4, 1}, {12, 0}, {1, 0x4E}, {2, 0}, {2, 0}, {2, 0}, {4, 0}, {4, 0}, {4, 0}, {4, 0}};
   /**
    * Columns in length-rank order, rebuilt at the end of readDefinition; findColumn searches it by
    * name first.
    */
   private volatile ColumnCatalog columnMap;
   /**
    * Alias for which columnsByName was last built. readDefinition resets it with the cache, so the
    * cache is rebuilt after a reload.
    */
   private volatile String cachedLookupName;
   private volatile LruCache columnsByName;
   protected static final int nullCode = 0;
   /**
    * Row id returned past the last row. It equals makeRowId(noPage, 0), so getPageIndex of it
    * gives noPage and the same range tests catch both.
    */
   protected static final int endOfChain = 0x7FFFFF00;
   /**
    * Cleared by open once the definition is loaded.
    */
   protected boolean dirty = false;
   protected Object[] cachedValues = null;
   protected Object[] cachedRows = null;
   protected Object[] cachedIndexes = null;
   protected Object[] cachedKeys = null;

   /**
    * Byte offsets used by setPageFreeSpace: the free space goes at pageLinkOffset and, on
    * 4096-byte pages, a used-size value at pageFreeOffset.
    */
   private static int pageLinkOffset = 8;
   private static int pageFreeOffset = 2;
   /**
    * Set by readDefinition when a non-zero layout column has type 1118.
    */
   protected boolean hasTimestamp = false;

   /**
    * Columns whose values buildRecordData first passes to AccessDatabase2.writeComplexValue, after
    * which the row keeps a number, a snapshot value or null for them.
    */
   protected AccessColumn2[] lookupColumns;

   protected static final int zeroCode = 0;
   /**
    * Page number that the usage map searches return when no further page is set; the row id tests
    * also use it as the upper bound of real data pages.
    */
   protected static final int noPage = 8388607;

   /**
    * Offset of the first index definition count record. In the zero layout the header fields end
    * at 8+4+4+4+1+2+2+2+4+4 = 35, and the two 4-byte map pointers make 43; the non-zero layouts
    * add 4 and 16 header bytes, giving 63.
    */
   protected static int getDataOffset(AccessTable table) {
      return AccessPage.isZero(table.databaseId) ? 43 : 63;
   }

   /**
    * Bytes taken by the per-definition count records read at the start of readDefinition: two
    * 4-byte counts, plus 4 more bytes in the non-zero layouts.
    */
   protected static int getIndexDefinitionsSize(AccessTable table) {
      return table.indexDefinitionCount * (AccessPage.isZero(table.databaseId) ? 8 : 12);
   }

   protected static int getColumnOrder(AccessTable table, int index) {
      // The column number (its low byte) of the index-th stored column definition. For example, in
      // the zero layout with 2 index definitions, column 3 starts at 43 + 16 + 54 = 113: byte 114.
      int offset = getDataOffset(table) + getIndexDefinitionsSize(table) + index * (AccessPage.isZero(table.databaseId) ? 18 : 25);
      // The column number sits after the leading byte, and in the non-zero layouts also after the
      // 4-byte marker, as writeDefinition lays a column record out.
      int flagOffset = AccessPage.isZero(table.databaseId) ? 1 : 5;
      return ByteCodec.toUnsigned(table.pageData[offset + flagOffset]);
   }

   /**
    * Each column record is 18 bytes in the zero layout and 25 otherwise, the amounts
    * readDefinition steps over per column.
    */
   protected static int getColumnDefinitionsSize(AccessTable table) {
      return table.columnCount * (AccessPage.isZero(table.databaseId) ? 18 : 25);
   }

   // Size of the stored column names, read in physical order
   protected static int getVarLengthsSize(AccessTable table, int start) {
      // start must point at the first name's length prefix, which is one byte in the zero layout
      // and two otherwise; for names of 3 and 5 bytes in the zero layout the result is 1+3+1+5 =
      // 10.
      int offset = start;
      for (int i = 0; i < table.columnCount; i++) {
         int length;
         if (AccessPage.isZero(table.databaseId)) {
            length = ByteCodec.toUnsigned(table.pageData[offset]);
            offset++;
         } else {
            length = ByteCodec.readInt(table.pageData, offset, 2);
            offset += 2;
         }
         offset += length;
      }
      return offset - start;
   }

   protected static int getIndexSectionSize(AccessTable table) {
      // A zero layout definition has 30 bytes of column entries, a 4-byte usage map pointer, a
      // 4-byte root page and a flag byte, 39 in all. The non-zero layouts add 4 leading bytes and
      // 9 more, making 52.
      return table.indexDefinitionCount * (AccessPage.isZero(table.databaseId) ? 39 : 52);
   }

   protected static int getIndexEntriesSize(AccessTable table) {
      // Each logical index entry is 20 bytes in the zero layout (index number, slot, relation
      // type, related index, related table, cascade flags, index type) and 28 with the two extra
      // 4-byte fields of the other layouts.
      return table.indexCount * (AccessPage.isZero(table.databaseId) ? 20 : 28);
   }

   protected static int getIndexNamesSize(AccessTable table, int start) {
      // Same walk as getVarLengthsSize, but over indexCount names, each with a one- or two-byte
      // length prefix.
      int offset = start;
      for (int i = 0; i < table.indexCount; i++) {
         int length;
         if (AccessPage.isZero(table.databaseId)) {
            length = ByteCodec.toUnsigned(table.pageData[offset]);
            offset++;
         } else {
            length = ByteCodec.readInt(table.pageData, offset, 2);
            offset += 2;
         }
         offset += length;
      }
      return offset - start;
   }

   // Each long value column takes 10 bytes, plus a 2 byte terminator
   protected static int getLookupSectionSize(AccessTable table) {
      // Counts over the whole columns array, so readDefinition must have filled it. With two long
      // value columns the section is 2*10 + 2 = 22 bytes, matching writeLookupEntries plus the
      // terminator that writeDefinition appends.
      int count = 0;
      for (int i = 0; i < table.columns.length; i++)
      {
         if (table.columns[i].isLongValue()) {
            count++;
         }
      }
      return count * 10 + 2;
   }

   protected static int readLookupEntry(AccessTable table, int index) {
      // Counts back from pageCount to the index-th entry and reads its 2-byte column number; with
      // two long value columns, entry 1 starts at pageCount - 22 + 10 = pageCount - 12.
      int offset = table.pageCount - getLookupSectionSize(table) + index * 10;
      return ByteCodec.readInt(table.pageData, offset, 2);
   }

   /**
    * Adds to list the name of every index that includes column columnIndex. A name already in the
    * list is not added again, and a table without indexes adds nothing.
    */
   protected static void markIndexedColumn(ObjectArrayList list, AccessTable table, int columnIndex, String text) {
      if (table.indexes != null) {
         for (int i = 0; i < table.indexes.indexes.length; i++) {
            Index index = table.indexes.indexes[i];
            String name = index.getName(text);
            if (list.find(name) < 0) {
               for (int j = 0; j < index.columnIndexes.length; j++) {
                  if (columnIndex != index.columnIndexes[j]) {
                     continue;
                  }
                  list.add(name);
                  break;
               }
            }
         }
      }
   }

   protected int getCodePage() {
      return database.codePage;
   }

   protected int getCollatingOrder() {
      return database.collatingOrder;
   }

   protected int getSortOrder() {
      return database.sortOrder;
   }

   protected int getLastPageNumber() {
      return database.lastPageNumber;
   }

   /**
    * With countAll false, or once the count is known, returns the stored count at once. Otherwise
    * it scans every page set in pageMap and sums its valid rows, rechecking the flag inside the
    * lock so that a caller which waited does not repeat the scan.
    */
   protected int countRecords(PageContext ctx, boolean countAll) throws SQLException {
      if (countAll && !recordCountKnown) {
         synchronized (this) {
            if (!recordCountKnown) {
               int pageNum = 0;
               int count = 0;
               for (; ;) {
                  // pageNum is passed back each time, so the loop relies on nextSetBit returning a
                  // page after the one given; noPage ends it.
                  pageNum = pageMap.nextSetBit(pageNum, database, ctx);
                  if (pageNum == noPage) {
                     break;
                  }
                  count += getPage(pageNum, ctx).getValidRowCount();
               }
               recordCount = count;
               recordCountKnown = true;
            }
         }
      }
      return recordCount;
   }

   /**
    * Maps a stored column number to its position in columns by linear search. A number that no
    * column has means the definition is corrupt and raises the invalid-definition error.
    */
   protected int findColumnByPage(int pageRef) throws SQLException {
      for (int i = 0; i < columns.length; i++) {
         if (columns[i].getColumnNumber() == pageRef) {
            return i;
         }
      }
      throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
   }

   protected AccessTable(AccessPage accessPage, int pageNumber, byte[] data) throws SQLException {
      super(accessPage, pageNumber, data);
   }

   /**
    * Reads the table definition.
    */
   protected void readDefinition(JetDatabase database, PageContext ctx) throws SQLException {
      // Stored before any parsing so that the page reads below and the getters can use it.
      this.database = database;
      // Page type 2 marks a table definition page; anything else is rejected.
      if (getPageType() != 2) {
         throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
      }
      // The zero layout carries two fixed check bytes at 2-3, while the other listed layouts keep
      // a 16-bit size there; other databaseId values check neither.
      switch (databaseId) {
         case 0:
            if (pageData[2] != 0x56 || pageData[3] != 0x43)
               throw SQLState.SQLException("An invalid Access table definition page at " + pageNumber, 139264);
            break;
         case 1:
         case 2:
         case 3:
         case 5: {
            definitionSize = (short) ByteCodec.readInt(pageData, 2, 2);
            definitionSize += 8;
            break;
         }
         default: {
            break;
         }
      }

      // Bytes 4-7 hold the next definition page; 0 ends the chain.
      int nextDefPage = ByteCodec.readInt(pageData, 4, 4);
      // Append the chained definition pages, refusing to visit one twice
      usedPages = new Bitmap(5);
      while (nextDefPage != 0) {
         if (usedPages.contains(nextDefPage)) {
            throw SQLState.SQLException("An invalid Access table definition page " + nextDefPage, 139264);
         }
         usedPages.add(nextDefPage);
         // Each continuation page is read whole, tableId bytes, and must also be of type 2.
         byte[] buf = new byte[tableId];
         database.writePageBytes(nextDefPage, buf, ctx);
         if (buf[0] != 2) {
            throw SQLState.SQLException("Failed to find table definition page " + nextDefPage, 139264);
         }
         nextDefPage = ByteCodec.readInt(buf, 4, 4);
         // Grows pageData by tableId - 8 and appends the page minus its 8-byte header, so later
         // offsets run across page boundaries as one array; with tableId 4096, two continuation
         // pages add 8176 bytes.
         pageData = ArrayUtils.resize(pageData, 0, pageData.length, pageData.length + tableId - 8);
         ArrayUtils.copy(buf, 8, pageData, pageData.length - tableId + 8, tableId - 8);
      }

      int offset = 8;
      // The non-zero layouts carry an extra 4-byte field after this one and 16 more bytes after
      // the auto number, so recordCount lands at 12 or 16 and autoNumber at 16 or 20.
      pageCount = ByteCodec.readInt(pageData, offset, 4);
      offset += 4;
      if (AccessPage.isNonZero(databaseId)) {
         offset += 4;
      }
      recordCount = ByteCodec.readInt(pageData, offset, 4);
      offset += 4;
      autoNumber = ByteCodec.readInt(pageData, offset, 4);
      offset += 4;
      if (AccessPage.isNonZero(databaseId)) {
         offset += 16;
      }
      tableType = pageData[offset];
      switch (tableType) {
         case 0x4E:
         case 0x53:
            break;

         default:
            throw SQLState.SQLException("An unknown Access database page " + pageNumber, 139264);
      }
      offset++;
      nullBitCount = ByteCodec.readInt(pageData, offset, 2);
      offset += 2;
      numVarColumns = ByteCodec.readInt(pageData, offset, 2);
      offset += 2;
      columnCount = ByteCodec.readInt(pageData, offset, 2);
      offset += 2;
      indexCount = ByteCodec.readInt(pageData, offset, 4);
      offset += 4;
      indexDefinitionCount = ByteCodec.readInt(pageData, offset, 4);
      offset += 4;
      // The null bitmap must cover every column and every variable slot, there must be at least as
      // many logical index entries as definitions, and at least one column is required.
      if (nullBitCount < numVarColumns || nullBitCount < columnCount || indexCount < indexDefinitionCount || columnCount < 1 || indexDefinitionCount < 0) {
         throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
      }
      // The page map pointer sits at 35 (zero layout) or 55, and the free page map pointer at 39
      // or 59; these are the offsets writeDefinition fills as 0x23/0x37 and 0x27/0x3B.
      pageMap = new UsageMap(pageData, offset, database, ctx);
      offset += 4;
      freePageMap = new RecordBufferPage(pageData, offset, database, ctx);
      offset += 4;

      Index[] indexDefs = new Index[indexDefinitionCount];
      for (int i = 0; i < indexDefinitionCount; i++) {
         indexDefs[i] = new Index(this);
         // countOffset keeps the position of these counts in pageData; a negative count rejects
         // the definition.
         indexDefs[i].countOffset = offset;
         indexDefs[i].hiddenCount = ByteCodec.readInt(pageData, offset, 4);
         offset += 4;
         indexDefs[i].rowsCount = ByteCodec.readInt(pageData, offset, 4);
         if (indexDefs[i].hiddenCount < 0 || indexDefs[i].rowsCount < 0) {
            throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
         }
         offset += 4;
         if (AccessPage.isNonZero(databaseId)) {
            offset += 4;
         }
      }

      columns = new AccessColumn2[columnCount];
      for (int i = 0; i < columnCount; i++) {
         columns[i] = new AccessColumn2();
         columns[i].setIndex(i);
         // Column records are read in stored order, and their names follow all the records in the
         // same order.
         AccessColumn.readColumnRecord(databaseId, columns[i], pageData, offset);
         if (AccessPage.isZero(databaseId)) {
            offset += 18;
         } else {
            offset += 25;
            if (!hasTimestamp && columns[i].getType() == 1118) {
               hasTimestamp = true;
            }
         }

      }
      //Read the column names
      for (int i = 0; i < columnCount; i++) {
         int len;
         if (AccessPage.isZero(databaseId)) {
            len = ByteCodec.toUnsigned(pageData[offset]);
            offset++;
         } else {
            len = ByteCodec.readInt(pageData, offset, 2);
            offset += 2;
         }
         // A name running past the end of the assembled data rejects the definition before any
         // bytes are copied.
         if (offset + len > pageData.length) {
            throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
         }
         if (AccessPage.isZero(databaseId)) {
            // Zero layout names are kept as raw bytes; the other layouts decode them with
            // decodeText.
            columns[i].setName(ArrayUtils.subArray(pageData, offset, len));
         } else {
            columns[i].setName(decodeText(pageData, offset, len, false));
         }
         offset += len;
      }

      int i;
      int[] sortKeys = new int[columnCount];
      for (i = 0; i < columnCount; i++) {
         sortKeys[i] = columns[i].getColumnNumber();
      }
      // Reorders columns by stored column number, so later array positions follow that number
      // rather than the record order.
      ArrayUtils.sortByKeys(sortKeys, columns, 0, columnCount);
      identityColumn = null;
      for (i = 0; i < columnCount; i++) {
         AccessColumn2 column = columns[i];
         column.setIndex(i); // its position after the sort, as rows and keys look columns up by it
         // When several columns qualify, the last one in sorted order wins.
         if (column.isAutoNumber() && column.getType() == 4) {
            identityColumn = column;
         }
      }
      // Give fixed-length columns without an offset the next free one
      int fixedOffset = 0;
      fixedDataSize = 0;
      int fixedNo = 0;
      for (i = 0; i < columnCount; i++) {
         AccessColumn2 column = columns[i];
         // Only columns with the caseSensitive flag take part, and a stored offset (maxLength) of
         // 0 gets the running offset. Lengths 4 and 8 both stored as 0 get offsets 0 and 4,
         // fixedDataSize becomes 12 and their positions 0 and 1.
         if (column.caseSensitive) {
            if (column.maxLength == 0) {
               column.maxLength = fixedOffset;
               fixedOffset += column.getLength();
            }
            fixedDataSize += column.getLength();
            column.position = fixedNo++;
         }
      }

      for (int index = 0; index < indexDefinitionCount; index++) {
         // Definitions are read in slot order; the non-zero layouts start each one with 4 extra
         // bytes.
         if (AccessPage.isNonZero(databaseId)) {
            offset += 4;
         }

         // Read the index columns, at most 10 entries of 3 bytes
         Bitmap indexColumns = new Bitmap();
         boolean[] flags = new boolean[10];
         for (int indexColumn = 0; indexColumn < 10; indexColumn++)
         {
            int column = ByteCodec.readInt(pageData, offset + indexColumn * 3,
                  2);
            // A column number of 65535 ends the list early; at most 10 three-byte entries are
            // read.
            if (column == 65535)
               break;
            column = findColumnByPage(column);
            indexColumns.add(column);

            // Get index order flag
            if ((ByteCodec.toUnsigned(pageData[offset + indexColumn * 3 + 2])
                  & 1) == 0) {
               // A clear low bit in the entry's flag byte marks that column descending.
               indexDefs[index].hasDescending = true;
               flags[indexColumn] = true;
            }

         }
         // The column list always occupies 30 bytes, however many entries were used.
         offset += 30;
         indexDefs[index].columnIndexes = indexColumns.toArray();
         indexDefs[index].descending = new boolean[indexDefs[index].columnIndexes.length];
         indexDefs[index].columnSizes = new int[indexDefs[index].columnIndexes.length];
         indexDefs[index].keySize = 0;
         for (i = 0; i < indexDefs[index].columnIndexes.length; i++) {
            indexDefs[index].descending[i] = flags[i];
            // The key size is the sum of the columns' maximum index sizes.
            indexDefs[index].columnSizes[i] = columns[indexDefs[index].columnIndexes[i]].getMaxIndexSize();
            indexDefs[index].keySize += indexDefs[index].columnSizes[i];
         }
         // Only single-column indexes mark their column: key type 2 marks it unique and 4 marks it
         // as primary key.
         if (indexDefs[index].columnIndexes.length == 1)
         {
            switch (indexDefs[index].getKeyType()) {
               case 2:
                  columns[indexDefs[index].columnIndexes[0]].setUnique(true);
                  break;
               case 4:
                  columns[indexDefs[index].columnIndexes[0]].setPrimaryKey(true);
                  break;
               default:
                  break;
            }
         }
         indexDefs[index].usageMap = new UsageMap(pageData, offset, database, ctx);
         offset += 4;
         indexDefs[index].rootPageNumber = ByteCodec.readInt(pageData, offset, 4);
         offset += 4;
         // The flag byte comes right after the root page in the zero layout; the other layouts put
         // 4 bytes before it and 5 after.
         if (AccessPage.isZero(databaseId)) {
            indexDefs[index].flags = pageData[offset];
            offset += 1;
         } else {
            offset += 4;
            indexDefs[index].flags = pageData[offset];
            offset += 1;
            offset += 5;
         }
      }
      // slotMap records which logical entry names each definition slot. slotMap.get gives a
      // negative value for entries left out, and their names are skipped below.
      IntIntMap slotMap = new IntIntMap(indexCount);
      indexSlots = new int[indexCount];
      for (int index = 0; index < indexCount; index++) {
         if (AccessPage.isNonZero(databaseId)) {
            offset += 4;
         }
         offset += 4;
         int colRef = ByteCodec.readInt(pageData, offset, 4);
         if (colRef < 0 || colRef >= indexDefinitionCount) {
            throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
         }
         indexSlots[index] = colRef;
         offset += 4;
         indexDefs[colRef].relationType = pageData[offset];
         // An entry with relation type 0 always maps. One with a non-zero relation type maps only
         // when no earlier entry already maps that slot, as keyForValue reports.
         boolean foreignIndexUsable = indexDefs[colRef].relationType != 0;
         offset++;
         boolean first = !foreignIndexUsable || slotMap.keyForValue(colRef) < 0;
         if (first) {
            // Map index to index number
            slotMap.put(index, colRef);
         }
         indexDefs[colRef].relatedIndex = ByteCodec.readInt(pageData, offset, 4);
         offset += 4;
         indexDefs[colRef].relatedTable = ByteCodec.readInt(pageData, offset, 4);
         offset += 4;
         indexDefs[colRef].cascadeFlags = (short) ByteCodec.readInt(pageData, offset, 2);
         offset += 2;
         indexDefs[colRef].indexType = pageData[offset];

         // Only the mapping entry sets the key type: bit 0 of the index type byte gives 4,
         // otherwise bit 0 of the definition flags gives 2, otherwise 1.
         if (first) {
            if ((pageData[offset] & 1) != 0)
               indexDefs[colRef].setKeyType(4);
            else if ((indexDefs[colRef].flags & 1)
                  != 0)
               indexDefs[colRef].setKeyType(2);
            else
               indexDefs[colRef].setKeyType(1);
         }

         offset++;
         if (AccessPage.isNonZero(databaseId)) {
            offset += 4;
         }
      }
      // Read the index names
      for (int index = 0; index < indexCount; index++) {
         int nameLength;
         if (AccessPage.isZero(databaseId)) {
            nameLength = ByteCodec.toUnsigned(pageData[offset]);
            offset++;
         } else {
            nameLength = ByteCodec.readInt(pageData, offset, 2);
            offset += 2;
         }
         if (offset + nameLength > pageData.length) {
            throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
         }
         int slot = slotMap.get(index);
         if (slot >= 0)
         {
            if (AccessPage.isZero(databaseId)) {
               indexDefs[slot].setName(ArrayUtils.subArray(pageData, offset, nameLength));
            } else {
               indexDefs[slot].setName(decodeText(pageData, offset,
                     nameLength, false));
            }
         }
         offset += nameLength;
      }
      // indexes stays null when there are no definitions, which the row write and delete paths
      // test for.
      if (indexDefs.length != 0) {
         indexes = new IndexManager(indexDefs, this, ctx);
      }

      // Page maps of the long value columns, terminated by 0xFFFF
      for ( ; ; )
      {
         // Each entry is a 2-byte column number followed by two 4-byte pointers, and the column
         // must be a long value column.
         int column = ByteCodec.readInt(pageData, offset, 2);
         offset += 2;
         if (column == 65535) {
            break;
         }
         int index = findColumnByPage(column);
         if (!columns[index].isLongValue()) {
            throw SQLState.SQLException(
                  "An invalid Access table definition page " + pageNumber, 139264);
         }
         // These two maps become the usage map and free page map that findPageForColumn searches
         // for this column's data.
         columns[index].codec = new UsageMap(pageData,
               offset, database, ctx);
         offset += 4;
         columns[index].defaultValue = new RecordBufferPage(
               pageData,
               offset, database, ctx);
         offset += 4;
      }

      // Ranks columns by octetLength and stores the rank in each column's length field; columnMap
      // then lists columns in rank order. With octetLengths 5, 1 and 3 the ranks are 2, 0 and 1.
      Integer[] orders = new Integer[columnCount];
      for (i = 0; i < columnCount; i++) {
         sortKeys[i] = columns[i].octetLength;
         orders[i] = new Integer(i);
      }
      ArrayUtils.sortByKeys(sortKeys, orders, 0, columnCount);
      columnMap = new ColumnCatalog();
      // Cleared so that findColumn rebuilds its name cache against the new columns.
      cachedLookupName = null;
      columnsByName = null;
      columnMap.ensureCapacity(columnCount);
      for (i = 0; i < columnCount; i++) {
         columns[orders[i].intValue()].length = i;
         columnMap.add(columns[orders[i].intValue()], null);
      }

   }

   /**
    * Builds a complete definition in memory in the layout readDefinition expects, with new empty
    * map rows and new index root pages, and writes it to newly allocated pages through
    * writeLongValue. It then patches related-table references through deferred, replacing the low
    * 24 bits of rowId with the new head page before the buffered values are flushed.
    */
   protected void writeDefinition(int rowId, JetDatabase db, PageContext ctx, Session conn, DeferredValueBuffer deferred, boolean resetAutoNumber) throws SQLException {
      ByteArrayBuilder builder = new ByteArrayBuilder(db.tableId);
      // Keeps the page type byte; the second header byte is always written as 1.
      builder.writeByte(pageData[0]);
      builder.writeByte((byte) 1);
      switch (db.databaseId) {
         case 0:
            builder.writeByte((byte) 0x56);
            builder.writeByte((byte) 0x43);
            break;
         case 1:
         case 2:
         case 3:
         case 5: {
            builder.writeShort(4025);
            break;
         }
         default: {
            break;
         }
      }
      // Next-page link placeholder at bytes 4-7; writeLongValue fills in the real link.
      builder.writeInt(0);
      switch (db.databaseId) {
         case 0:
            // Placeholder at bytes 8-11 equal to the data offset; writeLongValue later overwrites
            // it with the total length.
            builder.writeInt(43);
            break;
         case 1:
         case 2:
         case 3:
         case 5:
            builder.writeInt(63);

            break;

         default:
            break;
      }
      if (AccessPage.isNonZero(db.databaseId)) {
         builder.writeInt(pageMarker);
      }
      // The record count is written as 0, so the rewritten definition starts counting afresh.
      builder.writeInt(0);
      builder.writeInt(resetAutoNumber ? 0 : autoNumber);
      if (AccessPage.isNonZero(db.databaseId)) {
         builder.writeInt(1);

         builder.writeInt(0);
         builder.writeInt(0);
         builder.writeInt(0);
      }

      builder.writeByte((byte) tableType);
      builder.writeShort(nullBitCount);
      builder.writeShort(numVarColumns);
      builder.writeShort(columnCount);
      builder.writeInt(indexCount);
      builder.writeInt(indexDefinitionCount);
      // Four zero bytes reserve the page map pointer at 0x23 or 0x37. The pointer is then copied
      // over them, so the placeholder must already be written.
      builder.writeInt(0);
      // An empty row of 133 bytes (zero layout) or 69 bytes serves as each new map, the same size
      // buildEmptyPage uses.
      byte[] buf = new byte[AccessPage.isZero(db.databaseId) ? 133 : 69];
      AccessDataPage pageMapPage = findPageWithSpace(buf.length, null, null, db, ctx);
      long pageMapRow = pageMapPage.insertRow(buf, false, db, ctx);
      byte[] ptr = new byte[4];
      // A row pointer is the row index in byte 0 and the page number in bytes 1-3.
      ByteCodec.writeInt(getRowIndex(pageMapRow), ptr, 0, 1);
      ByteCodec.writeInt(getPageIndex(pageMapRow), ptr, 1, 3);
      ArrayUtils.copyInto(ptr, builder.buffer(), AccessPage.isZero(db.databaseId) ? 0x23 : 0x37);
      builder.writeInt(0);
      // The free page map row goes on the same page while it still fits, since findPageWithSpace
      // returns the given page first.
      AccessDataPage freeMapPage = findPageWithSpace(buf.length, pageMapPage, null, db, ctx);
      long freeMapRow = freeMapPage.insertRow(buf, false, db, ctx);
      ByteCodec.writeInt(getRowIndex(freeMapRow), ptr, 0, 1);
      ByteCodec.writeInt(getPageIndex(freeMapRow), ptr, 1, 3);
      ArrayUtils.copyInto(ptr, builder.buffer(), AccessPage.isZero(db.databaseId) ? 0x27 : 0x3B);
      // Index definition counts start at zero.
      for (int i = 0; i < indexDefinitionCount; i++) {
         builder.writeInt(0);
         builder.writeInt(0);
         if (AccessPage.isNonZero(db.databaseId)) {
            builder.writeInt(0);
         }
      }

      // Column definitions
      for (int i = 0; i < columnCount; i++) {
         AccessColumn2 column = columns[i];
         builder.writeByte(column.scale);
         if (AccessPage.isNonZero(db.databaseId)) {
            builder.writeInt(pageMarker);
         }
         builder.writeShort(column.getColumnNumber());
         builder.writeShort(column.columnOrdinal);
         builder.writeShort(column.octetLength);
         if (AccessPage.isZero(db.databaseId)) {
            builder.writeShort(0);
            // Only columns of type 2 or 3 store their own precision and scale; every other type
            // stores 4 and 8.
            builder.writeByte(
                  (byte) (column.getType() != 2 && column.getType() != 3 ? 4 : column.getPrecision()));
            builder.writeByte((byte) (column.getType() != 2 && column.getType() != 3 ? 8 : column.getScale()));
            builder.writeShort(43011);
         } else {
            builder.writeByte(
                  (byte) (column.getType() != 2 && column.getType() != 3 ? 4 : column.getPrecision()));
            builder.writeByte((byte) (column.getType() != 2 && column.getType() != 3 ? 8 : column.getScale()));
            builder.writeShort(0);
         }

         builder.writeByte(column.nullability);
         if (AccessPage.isNonZero(db.databaseId)) {
            // Bit 0x01 marks auto increment and bit 0x20 a writable column.
            byte flags = 0;
            if (column.autoIncrement) {
               flags = (byte) (flags | 0x01);
            }
            if (column.writable) {
               flags = (byte) (flags | 0x20);
            }
            builder.writeByte(flags);
            builder.writeInt(0);
         }

         builder.writeShort(column.maxLength);
         builder.writeShort(column.getLength());
      }

      for (int i = 0; i < columnCount; i++) {
         String name = columns[i].getName();
         byte[] nameBytes = null;
         if (AccessPage.isZero(db.databaseId)) {
            nameBytes = CatalogUtils.getBytes(name, conn.charset);
            builder.writeByte((byte) nameBytes.length);
         } else {
            nameBytes = AccessPage.toUnicodeBytes(name);
            builder.writeShort((short) nameBytes.length);
         }
         builder.write(nameBytes);
      }

      AccessDataPage spacePage = null;
      // Create the index pages
      for (int i = 0; i < indexDefinitionCount; i++) {
         if (AccessPage.isNonZero(db.databaseId)) {
            builder.writeInt(0x783);
         }
         for (int j = 0; j < indexes.indexes[i].columnIndexes.length; j++) {
            builder.writeShort(columns[indexes.indexes[i].columnIndexes[j]].getColumnNumber());
            // Descending is stored as 0 in the flag byte, matching readDefinition's test of a
            // clear low bit.
            builder.writeByte((byte) (indexes.indexes[i].descending[j] ? 0 : 1));
         }
         // Unused column entries are padded to 10 with 0xFFFF, the value readDefinition stops on.
         for (int j = indexes.indexes[i].columnIndexes.length; j < 10; j++) {
            builder.writeShort(-1);
            builder.writeByte((byte) 0);
         }
         byte[] headerBytes = IndexPage.buildPageHeader(db, (byte) 4, 0, 0, 0, 0, (short) 0);
         int newPage = db.allocatePage(ctx);
         db.encryptAndWritePage(newPage, headerBytes, ctx);
         byte[] emptyBytes = buildEmptyPage(db, newPage);
         // The page found for the previous index is reused while it has room for the row plus its
         // 2-byte offset and holds fewer than 255 rows, the same test findPageWithSpace applies.
         if (spacePage == null || spacePage.freeSpace < emptyBytes.length + 2 || spacePage.rowCount >= 255) {
            spacePage = findPageWithSpace(emptyBytes.length, spacePage, null, db, ctx);
         }
         long usageMapRow = spacePage.insertRow(emptyBytes, false, db, ctx);
         int rowIdx = getRowIndex(usageMapRow);
         int pageIdx = getPageIndex(usageMapRow);
         byte[] usageMapPtr = new byte[4];
         usageMapPtr[0] = (byte) rowIdx;
         ByteCodec.writeInt(pageIdx, usageMapPtr, 1, 3);
         builder.write(usageMapPtr);
         //root page
         builder.writeInt(newPage);
         if (AccessPage.isNonZero(db.databaseId)) {
            builder.writeInt(0);
         }
         builder.writeByte(indexes.indexes[i].flags);
         if (AccessPage.isNonZero(db.databaseId)) {
            builder.writeByte((byte) 0);
            builder.writeInt(0);
         }
      }

      // Collects, per related table number, the builder offsets of the relatedTable fields, so the
      // deferred buffer can rewrite them once the definition's page is known.
      AlterSpec relatedTablePositions = new AlterSpec(32);
      for (int i = 0; i < indexCount; i++) {
         if (AccessPage.isNonZero(db.databaseId)) {
            builder.writeInt(0x783);
         }
         builder.writeInt(i);
         builder.writeInt(indexSlots[i]);
         Index idx = indexes.indexes[indexSlots[i]];
         builder.writeByte(idx.relationType);
         builder.writeInt(idx.relatedIndex);
         // builder.length() here is the offset that the relatedTable int is about to take.
         if (idx.relatedTable != 0) {
            DeferredValueBuffer.appendLongValue(relatedTablePositions, idx.relatedTable,
                  builder.length());
         }

         builder.writeInt(idx.relatedTable);
         builder.writeShort(idx.cascadeFlags);
         builder.writeByte(idx.indexType);
         if (AccessPage.isNonZero(db.databaseId))
         {
            builder.writeInt(0);
         }
      }
      // Index names, cut to 128 bytes
      for (int i = 0; i < indexCount; i++) {
         Index idx = indexes.indexes[indexSlots[i]];

         byte[] nameBytes;
         if (AccessPage.isZero(db.databaseId)) {
            nameBytes = CatalogUtils.getBytes(idx.getName(conn.charset), conn.charset);
            if (nameBytes.length > 128) {
               nameBytes = ArrayUtils.subArray(nameBytes, 0, 128);
            }
            builder.writeByte((byte) nameBytes.length);
         } else {
            nameBytes = AccessPage.toUnicodeBytes(idx.getName(conn.charset));
            if (nameBytes.length > 128) {
               nameBytes = ArrayUtils.subArray(nameBytes, 0, 128);
            }
            builder.writeShort((short) nameBytes.length);
         }
         builder.write(nameBytes);
      }

      writeLookupEntries(builder, freeMapPage, db, columns, ctx, conn);

      // 0xFFFF ends the long value section, as readDefinition's loop expects; the two zero bytes
      // after it are left out of the length that writeLongValue stores.
      builder.writeShort(-1);
      builder.writeByte(0);
      builder.writeByte(0);
      // A null table with ownerPage -1 writes to new pages and returns the head page number.
      int rowTail = writeLongValue(null, -1, builder.toByteArray(), db, ctx, conn.charset);
      if (relatedTablePositions.size() != 0) {
         int[] relatedTables = relatedTablePositions.keys();
         for (int x = 0; x < relatedTables.length; x++) {
            LongList positions = (LongList) relatedTablePositions.get(relatedTables[x]);
            // The file position of each field is the head page number times tableId plus the
            // field's offset in the built buffer.
            for (int y = 0; y < positions.size(); y++)
               deferred.bufferOrWriteValue(
                     rowTail * db.tableId + (positions.get(y)), relatedTables[x], ctx);
         }
      }
      // rowId & 0xFF000000 keeps its top byte and ORs in the head page: rowId 0x05000010 with
      // rowTail 0x123 gives 0x05000123.
      deferred.flushBufferedValues(rowId, rowId &((-1) ^ 0xFFFFFF) | rowTail, ctx);
   }

   /**
    * Looks up each index column's name as nameFor gives it for text, in the index's column order.
    */
   protected String[] getIndexColumnNames(Index index, String text) {
      String[] names = new String[index.columnIndexes.length];
      for (int i = 0; i < names.length; i++) {
         names[i] = columns[index.columnIndexes[i]].nameFor(text);
      }
      return names;
   }

   /**
    * Returns the next data page after the given one, or null.
    */
   protected AccessDataPage getNextPage(int pageNum, PageContext ctx) throws SQLException {
      // Returns the next page set in pageMap after pageNum, read as a data page.
      int next = pageMap.nextSetBit(pageNum, database, ctx);
      if (next == noPage) {
         return null;
      }
      return getPage(next, ctx);
   }

   /**
    * All data page reads go through here, holding this table's lock while reading.
    */
   protected synchronized AccessDataPage getPage(int pageNum, PageContext ctx) throws SQLException {
      return JetDatabase.readDataPage(pageNum, this, database, ctx);
   }

   /**
    * Builds the header of a table definition page.
    */
   protected static byte[] buildPageHeader(JetDatabase db, int first, int second, int third) {
      // Each call copies the chosen template entry by entry, so the writes below never change the
      // shared static arrays.
      int[][] shared = AccessPage.isZero(db.databaseId) ? headerTemplate2007 : headerTemplate2003;
      int[][] template = new int[shared.length][];
      for (int i = 0; i < shared.length; i++) {
         template[i] = shared[i].clone();
      }
      int pos = 9;
      if (AccessPage.isNonZero(db.databaseId)) {
         pos = 11;
      }
      // Each call fills five entries of its own copy of the template, starting at entry 9 in
      // the zero layout and entry 11 otherwise. The second entry holds first minus second.
      template[pos++][1] = first;
      template[pos++][1] = first - second;
      template[pos++][1] = first;
      template[pos++][1] = third;
      template[pos++][1] = third;

      // The filled {width, value} pairs go to AccessDatabase2.packFields for the header bytes.
      return AccessDatabase2.packFields(template);
   }

   /**
    * Builds an empty row that refers to the given page.
    */
   protected static byte[] buildEmptyPage(AccessPage accessPage, int pageNum) {
      // Same size as the map rows writeDefinition inserts: the page number goes at bytes 1-4 and
      // byte 5 is set to 1.
      byte[] buf = new byte[
            AccessPage.isZero(accessPage.databaseId) ? 133 : 69];
      ByteCodec.writeInt(pageNum, buf, 1, 4);
      buf[5] = 1;
      return buf;
   }

   protected static void writeLookupEntries(ByteArrayBuilder builder, AccessDataPage page, JetDatabase db, AccessColumn2[] columns, PageContext ctx, Session conn) throws SQLException {
      // For each long value column, writes its 2-byte column number and pointers to two new empty
      // rows. readDefinition later loads this pair as the column's usage map and free page map, 10
      // bytes per column as getLookupSectionSize counts.
      for (int i = 0; i < columns.length; i++) {
         AccessColumn2 column = columns[i];
         if (!column.isLongValue()) {
            continue;
         }
         byte[] ptr = new byte[4];
         byte[] dataBuf = new byte[
               AccessPage.isZero(db.databaseId) ? 133 : 69];
         builder.writeShort((short) column.getColumnNumber());
         AccessDataPage first = findPageWithSpace(dataBuf.length, page, null, db, ctx);
         long firstRow = first.insertRow(dataBuf, false, db, ctx);
         ByteCodec.writeInt(getRowIndex(firstRow), ptr, 0, 1);
         ByteCodec.writeInt(getPageIndex(firstRow), ptr, 1, 3);
         builder.write(ptr);

         // The page holding the second row becomes the first candidate for the next column, so the
         // rows pack onto as few pages as fit.
         page = findPageWithSpace(dataBuf.length, first, null, db, ctx);
         long secondRow = page.insertRow(dataBuf, false, db, ctx);
         ByteCodec.writeInt(getRowIndex(secondRow), ptr, 0, 1);
         ByteCodec.writeInt(getPageIndex(secondRow), ptr, 1, 3);
         builder.write(ptr);

      }
   }

   /**
    * Writes the data over a chain of definition pages and returns the number of the first page.
    */
   protected static int writeLongValue(AccessTable table, int ownerPage, byte[] buf, JetDatabase db, PageContext ctx, String text) throws SQLException {
      // A new definition needs ownerPage -1 and no table; a rewrite needs a table and its own page
      // number.
      if ((ownerPage < 0 && table != null) || (ownerPage > 0 && table == null) || (ownerPage > 0 && ownerPage != table.pageNumber)) {
         throw SQLState.SQLException("call parameter error ", 217353);
      }

      int count = 0;
      int lastPage = 0;
      // Each continuation page carries an 8-byte header, leaving tableId - 8 data bytes.
      int chunkMax = db.tableId - 8;
      int firstFlag = 1;
      // totalLen leaves out the last two bytes of buf.
      int totalLen = buf.length - 2;
      int chunkNo = 0;
      Bitmap owned = null;
      if (table != null) {
         owned = table.usedPages;
      }

      // Write the tail chunks first, so each page can link to the one written before it
      while (buf.length > db.tableId) {
         int firstChunk = 1;
         byte[] chunk = new byte[db.tableId];
         chunk[0] = 2;
         chunk[1] = 1;
         int lastIdx = buf.length - 1;
         int unusedB = 0;
         // splitAt is the start of the last chunk. With tableId 4096 and 10000 bytes,
         // (9999-4096)/4088 = 1 gives 8184 and a 1816-byte tail; the next pass splits at 4096, and
         // the first 4096 bytes stay for the head page.
         int splitAt = db.tableId + (lastIdx - db.tableId) / chunkMax * chunkMax;
         int tailLen = lastIdx - splitAt + 1;
         ArrayUtils.copy(buf, splitAt, chunk, 8, tailLen);

         ByteCodec.writeInt(lastPage, chunk, 4, 4);
         if (firstFlag != 0) {
            // Only the first chunk written, the last in the chain, records tableId minus its data
            // length at bytes 2-3.
            ByteCodec.writeInt(db.tableId - tailLen, chunk, 2, 2);
            firstFlag = 0;
         }
         // A rewrite reuses the table's existing continuation pages in order and allocates only
         // when they run out.
         if (ownerPage >= 0 && owned.size() > chunkNo) {
            lastPage = owned.get(chunkNo);
         } else {
            lastPage = db.allocatePage(ctx);
         }
         db.encryptAndWritePage(lastPage, chunk, ctx);
         buf = ArrayUtils.subArray(buf, 0, splitAt);
         chunkNo++;
      }
      byte[] chunk = new byte[db.tableId];
      // The head page takes the first bytes of buf as they are, header included, then gets its
      // link and, outside the zero layout, tableId minus its length at bytes 2-3.
      ArrayUtils.copyInto(buf, chunk, 0);
      ByteCodec.writeInt(lastPage, chunk, 4, 4);
      if (AccessPage.isNonZero(db.databaseId)) {
         ByteCodec.writeInt(db.tableId - buf.length, chunk, 2, 2);
      }
      // Bytes 8-11 of the head hold the total length, header included, up to the 0xFFFF end (the
      // two zero bytes after it not counted); readDefinition reads this field into pageCount.
      ByteCodec.writeInt(totalLen, chunk, 8, 4);
      // -1 asks for a new head page; otherwise the table's own page is overwritten.
      if (ownerPage == -1) {
         ownerPage = db.allocatePage(ctx);
      }
      db.encryptAndWritePage(ownerPage, chunk, ctx);
      return ownerPage;
   }

   protected static AccessDataPage findPageWithSpace(int size, AccessDataPage page, AccessTable table, JetDatabase db, PageContext ctx) throws SQLException {
      // Two extra bytes make room for the row's slot in the page's offset table.
      size += 2;

      // The given page wins whenever it has room and fewer than 255 rows; next come the pages
      // holding each index usage map, then the table's page map and free page map pages, and only
      // when none fits is a new page allocated.
      if (page != null && page.freeSpace >= size && page.rowCount < 255)
      {
         return page;
      }

      IndexManager im = null;
      if (table != null) {
         im = table.indexes;
      }
      // visited stops a usage map page shared by two indexes from being read twice.
      Bitmap visited = new Bitmap(5);
      byte[] buf = new byte[db.tableId];
      for (int i = 0; im != null && i < im.indexes.length; i++) {
         int pageNum = im.indexes[i].usageMap.pageNumber;
         if (!visited.contains(pageNum)) {
            visited.add(pageNum);
            AccessDataPage candidate = JetDatabase.readDataPage(pageNum, table, db, ctx);
            if (candidate.freeSpace >= size && candidate.rowCount < 255) {
               return candidate;
            }
         }
      }

      if (table != null) {
         AccessDataPage candidate = JetDatabase.readDataPage(table.pageMap.pageNumber, table,
               db, ctx);
         if (candidate.freeSpace >= size && candidate.rowCount < 255) {
            return candidate;
         }
         if (table.freePageMap.pageNumber != table.pageMap.pageNumber) {
            AccessDataPage other = JetDatabase.readDataPage(table.freePageMap.pageNumber,
                  table, db, ctx);
            if (other.freeSpace >= size && other.rowCount < 255) {
               return other;
            }
         }
      }

      // Write the header of a new data page
      buf[0] = 1;
      // A new data page gets type 1, second byte 1, and its free space at bytes 2-3: tableId minus
      // 10 in the zero layout, minus 14 otherwise.
      buf[1] = 1;
      ByteCodec.writeInt(AccessPage.isZero(db.databaseId) ? db.tableId - 10
            : db.tableId - 14, buf, 2, 2);
      int newPage = db.allocatePage(ctx);
      db.encryptAndWritePage(newPage, buf, ctx);
      return JetDatabase.readDataPage(newPage, db, db, ctx);
   }

   /**
    * Finds a data page with room for size bytes, searching a long value column's own maps when
    * column is given and the table's maps otherwise, and allocating and marking a new page when
    * none fits. The chosen page is kept in the free map's pageOffset.
    */
   private static int findPageForColumn(int size, AccessColumn2 column, AccessTable table, PageContext ctx) throws SQLException {
      size += 2;     //per row needed 2 byte offset space
      boolean hasColumn = column != null;
      UsageMap usageA;
      RecordBufferPage bufferB;
      if (hasColumn) {
         usageA = column.codec;
         bufferB = column.defaultValue;
      } else {
         usageA = table.pageMap;
         bufferB = table.freePageMap;
      }

      int pageIdx = bufferB.pageOffset;
      if (hasColumn) {
         // A long value search starts from page 0 when the row fits on one page (2032 or 4076
         // bytes, slot included) and from noPage otherwise; only table searches try the last
         // chosen page first.
         pageIdx = size <= (AccessPage.isZero(table.databaseId) ? 2032 : 4076)
               ? 0 : noPage;
      } else if (pageIdx > 0) {
         AccessDataPage page = table.getPage(pageIdx, ctx);
         // A page with 255 rows or fewer than 6 free bytes is taken out of the free map and its
         // cached space set to 0.
         if (page.rowCount != 255 && page.freeSpace >= 6) {
            bufferB.recordOffsets.put(pageIdx, page.freeSpace);
            if (page.freeSpace >= size) {
               return pageIdx;
            }
         } else {
            UsageMap.markPage(pageIdx, false, bufferB, table.database, ctx);
            bufferB.recordOffsets.put(pageIdx, 0);
         }
      }
      for (; ; ) {
         pageIdx = bufferB.nextSetBit(pageIdx, table.database, ctx);
         if (pageIdx == noPage) {
            // No candidate left: a new empty page is written and marked in both the usage map and
            // the free map.
            pageIdx = table.database.allocatePage(ctx);
            table.database.encryptAndWritePage(pageIdx, AccessDataPage.createEmptyPage(table,
                  hasColumn), ctx);
            UsageMap.markPage(pageIdx, true, usageA, table.database, ctx);
            UsageMap.markPage(pageIdx, true, bufferB, table.database, ctx);
            break;
         }
         // Unless refreshLock asks for fresh reads, a cached free space known to be too small
         // skips the page without reading it; a negative cached value means no entry, so the page
         // is read.
         if (!table.database.pageLocks.refreshLock(true)) {
            int known = bufferB.recordOffsets.get(pageIdx);
            if (known >= 0 && known < size) {
               // cached free space is too small
               continue;
            }
         }
         AccessDataPage page = table.getPage(pageIdx, ctx);
         if (page.rowCount == 255 || page.freeSpace < 6)
         {
            UsageMap.markPage(pageIdx, false, bufferB, table.database, ctx);
            bufferB.recordOffsets.put(pageIdx, 0);
            continue;
         }
         bufferB.recordOffsets.put(pageIdx, page.freeSpace);
         if (page.freeSpace >= size) {
            break;
         }
      }
      // Remembered so that the next table search tries this page first.
      bufferB.pageOffset = pageIdx;
      return pageIdx;
   }

   protected ColumnCatalog getColumnMap() throws SQLException {
      return columnMap;
   }

   /** The columns in the order of their length rank (the order of the column map). */
   protected ColumnCatalog columnList() throws SQLException {
      return columnMap;
   }

   protected Column2 findColumn(String name, String alias) {
      // Searches the column map by name first; only zero layout tables with an alias fall back to
      // names decoded with nameFor.
      Column2 column = (Column2) columnMap.find(name, (Session) null);
      if (column == null && AccessPage.isZero(databaseId) && alias != null)
      {
         // The lock keeps a rebuild and the lookup together; the cache is rebuilt only when alias
         // differs, ignoring case, from the one it was built for.
         synchronized (columnMap) {
            if (!alias.equalsIgnoreCase(cachedLookupName)) {
               LruCache cache = new LruCache(columns.length, true);
               for (int i = 0; i < columns.length; i++) {
                  cache.put(columns[i].nameFor(alias), columns[i]);
               }
               columnsByName = cache;
               cachedLookupName = alias;
            }
            column = (Column2) columnsByName.get(name);
         }
      }
      return column;
   }

   protected static int getPageIndex(long rowId) {
      // The page number sits above the low 8 bits, so row id 0x1205 gives page 0x12 and row 5.
      // Values above noPage are negated, which the seek methods' <= 0 tests then treat as before
      // the start.
      int i = (int) (rowId >>> 8);
      if (i > noPage) {
         i = -i;
      }
      return i;
   }

   protected static int getRowIndex(long rowId) {
      return (int) (rowId & 0xFFL);
   }

   protected static long makeRowId(int pageNum, int rowIndex) {
      // Inverse of getPageIndex and getRowIndex for page numbers up to noPage and row indexes up
      // to 255: makeRowId(18, 5) is 0x1205.
      return pageNum << 8 | rowIndex;
   }

   /**
    * Moves offset active rows from rowId. A page at or below 0 counts as before the first row and
    * one at or above noPage as after the last, and both return the matching boundary id when the
    * move points further out.
    */
   protected long seekRecord(long rowId, long offset, PageContext ctx) throws SQLException {
      int pageIdx = getPageIndex(rowId);
      int rowIdx = getRowIndex(rowId);
      if (pageIdx <= 0) {
         // From the start, offset 1 calls seekForward with remaining 0 and row -1, which lands on
         // the first active row.
         return offset <= 0 ? 0x00000000 : seekForward(0, -1, offset - 1, ctx);
      } else if (pageIdx >= noPage) {
         return offset >= 0 ? endOfChain
               : seekBackward(noPage, Integer.MAX_VALUE, offset, ctx);
      } else {
         return offset >= 0 ? seekForward(pageIdx, rowIdx, offset, ctx)
               : seekBackward(pageIdx, rowIdx, offset, ctx);
      }
   }

   /**
    * Counts active rows across pages in pageMap order; rowIdx -1 lets the page's first row count
    * too, otherwise the current row is left by one step. From page 3 row 2 with offset 2 and rows
    * 3 and 4 active, the step leaves remaining 1, row 3 takes it to 0 and row 4 to -1, so row 4 is
    * returned.
    */
   private long seekForward(int pageIdx, int rowIdx, long remaining, PageContext ctx) throws SQLException {
      if (pageIdx > 0) {
         // The loops here rely on nextSetBit returning a page after the one given, so stepping
         // back one page lets the current page be found again.
         pageIdx--;
      }
      for (; ; ) {
         pageIdx = pageMap.nextSetBit(pageIdx, database, ctx);
         if (pageIdx == noPage) {
            return endOfChain;
         }
         AccessDataPage page = getPage(pageIdx, ctx);
         if (rowIdx < 0) {
            rowIdx = 0;
         } else if (remaining == 0) {
            return makeRowId(pageIdx, rowIdx);
         } else {
            rowIdx++;
            remaining--;
         }
         // Starting at row 0 with remaining at least the page's row count, the target cannot be on
         // this page, so its valid rows are subtracted without walking them.
         if (rowIdx == 0 && remaining >= page.rowCount) {
            remaining -= page.getValidRowCount();
         } else {
            for (int i = rowIdx; i < page.rowCount; i++) {
               if (page.isRowActive(i)) {
                  remaining--;
                  if (remaining < 0) {
                     return makeRowId(pageIdx, i);
                  }
               }
            }
         }
         rowIdx = -1;
      }
   }

   /**
    * Mirror of seekForward: remaining is negative and climbs to 0, rows are walked downward, and
    * prevSetBit returning 0 means the start has been passed.
    */
   private long seekBackward(int pageIdx, int rowIdx, long remaining, PageContext ctx) throws SQLException {
      if (pageIdx < noPage) {
         pageIdx++;
      }
      for (; ; ) {
         pageIdx = pageMap.prevSetBit(pageIdx, database, ctx);
         if (pageIdx == 0) {
            return 0x00000000;
         }
         AccessDataPage page = getPage(pageIdx, ctx);
         if (rowIdx >= page.rowCount) {
            rowIdx = page.rowCount - 1;
         } else if (remaining == 0) {
            return makeRowId(pageIdx, rowIdx);
         } else {
            rowIdx--;
         }
         // Skips a whole page when starting at its last row while more rows remain to be crossed
         // than it holds.
         if (rowIdx == page.rowCount - 1 && remaining + page.rowCount < 0) {
            remaining += page.getValidRowCount();
         } else {
            for (int i = rowIdx; i >= 0; i--) {
               if (page.isRowActive(i)) {
                  remaining++;
                  if (remaining >= 0) {
                     return makeRowId(pageIdx, i);
                  }
               }
            }
         }
         rowIdx = Integer.MAX_VALUE;
      }
   }

   /**
    * Turns a row index that runs past its page into a position on a later page by taking off each
    * page's row count; with a page of 10 rows, row 12 becomes row 2 of the next page. Boundary
    * ids, and a chain that runs out, map to 0 and endOfChain.
    */
   private long resolveRowId(long rowId, PageContext ctx) throws SQLException {
      int pageIdx = getPageIndex(rowId);
      if (pageIdx <= 0) {
         return 0x00000000;
      } else if (pageIdx >= noPage) {
         return endOfChain;
      }

      int rowIdx = getRowIndex(rowId);
      AccessDataPage page = getPage(pageIdx, ctx);
      if (page.rowCount > rowIdx) {
         return rowId;
      }
      for (; page.rowCount <= rowIdx; ) {
         rowIdx -= page.rowCount;
         page = getNextPage(pageIdx, ctx);
         if (page == null) {
            break;
         }
         pageIdx = page.pageNumber;
      }
      if (page == null) {
         return endOfChain;
      }
      return makeRowId(pageIdx, rowIdx);
   }

   /**
    * Position among active rows in page order: 0 before the first row, and the record count plus 1
    * after the last or when the page is not in pageMap. Otherwise it is the rows counted on
    * earlier pages plus countValidRowsUpTo on its own page.
    */
   protected int getRowPosition(long rowId, PageContext ctx) throws SQLException {
      long resolved = resolveRowId(rowId, ctx);
      if (resolved == 0x00000000) {
         return 0;
      } else if (resolved == endOfChain) {
         return countRecords(ctx, true) + 1;
      }
      int pageIdx = getPageIndex(resolved);
      int rowIdx = getRowIndex(resolved);
      int i = 0;
      int count = 0;
      for (; ; ) {
         i = pageMap.nextSetBit(i, database, ctx);
         if (i == noPage) {
            return countRecords(ctx, true) + 1;
         }
         AccessDataPage page = getPage(i, ctx);
         if (i == pageIdx) {
            return count + page.countValidRowsUpTo(rowIdx);
         }
         count += page.getValidRowCount();
      }
   }

   /**
    * Fills cursor with up to max rows from rowId on, reusing the CursorSnapshot in each slot and
    * storing each row's id beside it; rows that loadRow rejects take no slot. Returns the count,
    * and when none is found or rowId is a boundary, slot 0 gets the boundary id instead.
    */
   protected int readRecords(long rowId, StateBuffer cursor, int max, PageContext ctx) throws SQLException {
      long resolved = resolveRowId(rowId, ctx);
      if (resolved == 0x00000000 || resolved == endOfChain) {
         cursor.setLong(0, resolved);
         return 0;
      }

      int pageIdx = getPageIndex(resolved);
      int rowIdx = getRowIndex(resolved);
      if (rowIdx > 255)
      {
         return 0;
      }
      AccessDataPage page = getPage(pageIdx, ctx);
      int found = 0;
      for (; ; ) {
         for (int j = rowIdx; j < page.rowCount && found < max; j++) {
            // A row the transaction deleted leaves its slot empty (MemoryTable puts its row there).
            if (cursor.getAt(found) == null) {
               // Slots are indexed by found, not j, so snapshots fill from slot 0 without gaps.
               cursor.setEntry(found, new CursorSnapshot(this));
            }
            if (page.loadRow((CursorSnapshot) (cursor.getAt(found)), j, this, ctx)) {
               cursor.setLong(found, makeRowId(pageIdx, j));
               found++;
            }
         }
         if (found >= max) {
            break;
         }
         page = getNextPage(pageIdx, ctx);
         if (page == null) {
            break;
         }
         pageIdx = page.pageNumber;
         // Later pages are read from their first row.
         rowIdx = 0;
      }
      if (found == 0) {
         cursor.setLong(0, endOfChain);
      }
      return found;
   }

   /**
    * Removes the row through page.updateRow, which returns the removed bytes or null. With bytes,
    * the index entries are removed, the stored count goes down and the page is marked again in the
    * free page map with a cached free space of 0. Returns those bytes, or null for a boundary id.
    */
   protected synchronized byte[] readRecord(long rowId, PageContext ctx, String text) throws SQLException {
      int pageIdx = getPageIndex(rowId);
      if (pageIdx <= 0 || pageIdx >= noPage) {
         return null;
      }
      int rowIdx = getRowIndex(rowId);
      AccessDataPage page = getPage(pageIdx, ctx);
      byte[] data = page.updateRow(rowIdx, this, ctx);
      if (data != null) {
         if (indexes != null) {
            try {
               indexes.removeEntry(rowId, data, this, ctx, text);
            }
            catch (SQLException e) {
               throw e;
            }
         }
         decrementRecordCount(ctx);
         if (page.rowCount <= 254 & page.freeSpace > 5) {
            UsageMap.markPage(pageIdx, true, freePageMap, database, ctx);
            freePageMap.recordOffsets.put(pageIdx, 0);
         }
      }
      return data;
   }

   /**
    * Never takes the count below 0; the new value is written into pageData at 12 or 16, and only
    * those 4 bytes go to disk.
    */
   private void decrementRecordCount(PageContext ctx) throws SQLException {
      if (recordCount > 0) {
         recordCount--;
         int offset = AccessPage.isZero(databaseId) ? 12 : 16;
         ByteCodec.writeInt(recordCount, pageData, offset, 4);
         database.writePageRange(this, offset, 4, ctx);
      }
   }

   /**
    * Skips a negative count and otherwise mirrors decrementRecordCount.
    */
   private void incrementRecordCount(PageContext ctx) throws SQLException {
      if (recordCount >= 0) {
         recordCount++;
         int offset = AccessPage.isZero(databaseId) ? 12 : 16;
         ByteCodec.writeInt(recordCount, pageData, offset, 4);
         database.writePageRange(this, offset, 4, ctx);
      }
   }

   /**
    * Inserts a new row; passing false means the indexes and the record count are updated.
    */
   protected long writeRecord(byte[] data, ConstrainedTable owner, PageContext ctx, String text) throws SQLException {
      return writeRecordData(data, false, owner, ctx, text);
   }

   /**
    * Writes the free space at bytes 8-11 and, only for 4096-byte buffers, the used size at bytes
    * 2-3: free space 1000 gives 4096 - 1000 - 8 = 3088.
    */
   protected static void setPageFreeSpace(byte[] buf, int freeSpace) {
      ByteCodec.writeInt(freeSpace, buf, pageLinkOffset, 4);
      if (buf.length == 4096) {
         ByteCodec.writeInt(4096 - freeSpace - 8, buf, pageFreeOffset, 2);
      }
   }

   /**
    * Finds a page, locks it for owner when one is given, and inserts the row; a returned location
    * of 0 means nothing was written. New rows get index entries and raise the count, and if adding
    * the entries fails the row is removed again and the error rethrown. Overflow copies from
    * updateRecord pass replacing true and skip both.
    */
   protected synchronized long writeRecordData(byte[] data, boolean replacing, ConstrainedTable owner, PageContext ctx, String text) throws SQLException {
      int pageIdx = findPageForColumn(data.length, null, this, ctx);
      LobResource lock = null;
      if (owner != null) {
         lock = database.pageLocks.lockPage(owner, pageIdx, false);
      }
      try {
         AccessDataPage page = getPage(pageIdx, ctx);
         long loc = page.insertRow(data, replacing, database, ctx);
         if (loc != 0) {
            if (!replacing) {
               if (indexes != null) {
                  try {
                     indexes.insertEntry(loc, data, this, ctx, text);
                  }
                  catch (SQLException e) {
                     page.updateRow(getRowIndex(loc), this, ctx);
                     throw e;
                  }
               }
               incrementRecordCount(ctx);

            }
            // A page left with 255 rows or fewer than 6 free bytes leaves the free page map.
            if (page.rowCount == 255 || page.freeSpace < 6) {
               UsageMap.markPage(pageIdx, false, freePageMap, database, ctx);
            }
         }
         return loc;
      }
      finally {
         // Released in finally, so a failed insert does not keep the page locked.
         LobResource.releaseQuietly(lock);
      }
   }

   /**
    * Rewrites the row in place when its growth is below the page's free space; writeRow returns a
    * negative value for failure, 0 for no room and a positive value once written. With no room, an
    * existing overflow row is tried next, and failing that the data becomes a new overflow row
    * with a 4-byte link left in the old slot. Returns false only on a negative result.
    */
   protected synchronized boolean updateRecord(long rowId, byte[] oldData, byte[] newData, ConstrainedTable owner, PageContext ctx, String text) throws SQLException {
      int pageIdx = getPageIndex(rowId);
      int rowIdx = getRowIndex(rowId);
      AccessDataPage page = getPage(pageIdx, ctx);
      int result = 0;
      // Growth is measured against the current row length, so a row going from 40 to 100 bytes
      // needs more than 60 free bytes.
      if ((newData.length - page.getRowLength(rowIdx)) < page.freeSpace) {
         result = page.writeRow(rowIdx, newData, false, false, oldData == null,
               database, ctx);
      }
      if (result < 0) {
         return false;
      } else if (result == 0) {
         int[] overflow = page.getOverflowLink(rowIdx);
         if (overflow != null) {
            result = JetDatabase.readDataPage(overflow[0], this,
                  database, ctx).writeRow(
                  overflow[1], newData, true, false, false, database, ctx);
         }
         if (result < 0) {
            return false;
         }
         // Store the record elsewhere and leave a link in its place
         if (result == 0) {
            long loc = writeRecordData(newData, true, owner, ctx, text);
            byte[] link = new byte[4];
            link[0] = (byte) getRowIndex(loc);
            // The link holds the row index in byte 0 and the page in bytes 1-3, the same pointer
            // form used in the definition.
            ByteCodec.writeInt(getPageIndex(loc), link, 1, 3);
            result = page.writeRow(rowIdx, link, false, true, false, database, ctx);
         }
      }
      // Index entries change only once the row is written; with oldData null the row is coming
      // back, so its entry is inserted rather than updated.
      if (result > 0 && indexes != null) {
         if (oldData == null) {
            indexes.insertEntry(rowId, newData, this, ctx, text);
         } else {
            indexes.updateEntry(rowId, oldData, newData, this, ctx, text);
         }
      }
      // A null oldData restores a deleted row (a DELETE rolled back), which readRecord uncounted.
      if (result > 0 && oldData == null) {
         incrementRecordCount(ctx);
      }
      return true;
   }

   /**
    * Prepares an insert (snapshot null) or update row: assigns auto numbers, writes complex lookup
    * values, fills defaults and checks the null and zero-length rules, then encodes the row. keys
    * and values may be replaced by longer arrays along the way. owner must not be null, since its
    * cursor is used for the encoding.
    */
   protected byte[] buildRecordData(Column2[] keys, Object[] values, CursorSnapshot snapshot, ConstrainedTable owner, int paramIndex, String text) throws SQLException {
      if (identityColumn != null) {
         if (database.pageLocks.lockFile != null) {
            // Reload the stored auto number
            int offset = AccessPage.isNonZero(databaseId) ? 20 : 16;
            // With a lock file present, the counter is reread from the file first, so it starts
            // from the stored value rather than the one cached in pageData.
            owner.createCursor().read(pageNumber * tableId + offset, pageData, offset,
                  4);
            autoNumber = ByteCodec.readInt(pageData, offset, 4);
         }
         // Only inserts assign numbers: without an identity value one is appended, a null value is
         // replaced, and an explicit value above the counter raises it. With the counter at 7, an
         // explicit 10 makes the next generated value 11.
         int previousAuto = autoNumber;
         int idIdx = ColumnRef.indexOf(keys, identityColumn);
         if (snapshot == null) {
            if (idIdx < 0) {
               keys = ArrayUtils.append(keys, identityColumn);
               values = ArrayUtils.resize(values, 0, values.length, values.length + 1);
               values[values.length - 1] = new Integer(++autoNumber);
            } else if (values[idIdx] == null) {
               values[idIdx] = new Integer(++autoNumber);
            } else if (autoNumber < ((Number) values[idIdx]).intValue()) {
               autoNumber = ((Number) values[idIdx]).intValue();
            }
            // The counter goes back to the definition page only when it changed.
            if (previousAuto != autoNumber) {
               int offset = AccessPage.isNonZero(databaseId) ? 20 : 16;
               ByteCodec.writeInt(autoNumber, pageData, offset, 4);
               database.writePageRange(this, offset, 4, owner.createCursor());
            }
         }
      }

      if (lookupColumns != null) {
         int previousAuto = autoNumber;
         // valuesShared stays 1 while values may still be the caller's array. Appending makes a
         // new array, and before writing in place the array is copied.
         int valuesShared = 1;
         for (int i = 0; i < lookupColumns.length; i++) {
            int idIdx = ColumnRef.indexOf(keys, lookupColumns[i]);
            if (idIdx >= 0 && values[idIdx] != null) {
               AccessColumn2 column = lookupColumns[i];
               // A linked lookup column keys its data by the referenced column's value, which gets
               // a new auto number on insert or when it is null, and otherwise is read from the
               // snapshot.
               if (column.lookupLinked) {
                  AccessColumn2 refColumn =
                        (AccessColumn2) findColumn(column.type.columnName, text);
                  int colIdx = refColumn.getColumnNumber();
                  int fieldValue;
                  if (snapshot == null || snapshot.nullFlags[colIdx]) {
                     keys = ArrayUtils.append(keys, refColumn);
                     values = ArrayUtils.resize(values, 0, values.length, values.length + 1);
                     fieldValue = ++autoNumber;
                     values[values.length - 1] = new Integer(fieldValue);
                     valuesShared = 0;
                  } else {
                     fieldValue = CatalogUtils.toInt(AccessDataPage.decodeValue(refColumn,
                           snapshot.nullFlags[colIdx], snapshot.data, snapshot.lengths[
                           colIdx], snapshot.sizes[colIdx], this, this,
                           owner.createCursor()), text);
                  }
                  AccessDatabase2.writeComplexValue(column, fieldValue, values[idIdx], owner.tableContainer,
                        true);
               } else if (column.type.dateColumn != null) {
                  int colIdx = column.getColumnNumber();
                  if (snapshot == null || snapshot.nullFlags[colIdx]) {
                     values[idIdx] = null;
                  } else
                  {
                     values[idIdx] = AccessDataPage.decodeValue(column, snapshot.nullFlags[colIdx], snapshot.data, snapshot.lengths[colIdx], snapshot.sizes[colIdx], this, this, owner.createCursor());
                  }
               } else {
                  // Other lookup columns use their own value as the key, numbering it afresh when
                  // none is stored; the row then holds that key, and fresh is true when the key
                  // was just numbered.
                  boolean fresh = false;
                  int colIdx = column.getColumnNumber();
                  int fieldValue;
                  if (snapshot == null || snapshot.nullFlags[colIdx]) {
                     fresh = true;
                     fieldValue = ++autoNumber;
                  } else {
                     fieldValue = CatalogUtils.toInt(AccessDataPage.decodeValue(column,
                           snapshot.nullFlags[colIdx], snapshot.data, snapshot.lengths[
                           colIdx], snapshot.sizes[colIdx], this, this,
                           owner.createCursor()), text);
                  }
                  AccessDatabase2.writeComplexValue(column, fieldValue, values[idIdx], owner.tableContainer,
                        fresh);
                  if (valuesShared != 0) {
                     values = ArrayUtils.copyOf(values);
                     valuesShared = 0;
                  }
                  values[idIdx] = new Integer(fieldValue);
               }
            }
         }
         if (previousAuto != autoNumber) {
            int offset = AccessPage.isNonZero(databaseId) ? 20 : 16;
            ByteCodec.writeInt(autoNumber, pageData, offset, 4);
            database.writePageRange(this, offset, 4, owner.createCursor());
         }
      }
      if (snapshot == null) {
         // Fill in default values and check the null and zero length rules
         for (int i = 0; i < columnCount; i++) {
            AccessColumn2 column = columns[i];
            // A sentinel outside the range indexOfColumn can return, meaning the column has not
            // been searched for yet.
            int keyIdx = -80298029;
            // Defaults apply only to columns absent from keys.
            if (column.hasDefault() && column.getDefaultValue() != null) {
               keyIdx = ColumnRef.indexOfColumn(keys, i);
               if (keyIdx < 0) {
                  keyIdx = keys.length;
                  keys = ArrayUtils.append(keys, column);
                  values = ArrayUtils.resize(values, 0, keyIdx, keyIdx + 1);
                  // Type 1117 gets a 16-byte value built from the page number, the record count
                  // and the current time in milliseconds.
                  if (column.getType() == 1117) {
                     byte[] bs = new byte[16];
                     ByteCodec.writeInt(pageNumber, bs, 0, 4);
                     ByteCodec.writeInt(recordCount, bs, 4, 4);
                     ByteCodec.writeLong(System.currentTimeMillis(), bs, 8, 8);
                     values[keyIdx] = bs;
                  } else {
                     values[keyIdx] = column.getDefaultValue();
                     // Expression defaults are evaluated now with paramIndex and text.
                     if (values[keyIdx] instanceof Expression) {
                        values[keyIdx] = ExprFactory.evaluate(values[keyIdx], paramIndex, text);
                     }
                  }
               }
            }
            // Nullability 0 forbids null, and a column that is not searchable forbids an empty
            // string when its type is 12 or -1; a column absent from keys counts as null.
            if (column.getNullability() == 0 || !column.searchable)
            {
               Object o = null;
               if (keyIdx == -80298029) {
                  keyIdx = ColumnRef.indexOfColumn(keys, i);
               }
               if (keyIdx >= 0) {
                  o = values[keyIdx];
               }
               if (column.getNullability() == 0 && o == null) {
                  throw SQLState.SQLException(column.getName()
                        + " column doesn't allow null value.", 143360);
               } else if (!column.searchable && o instanceof String && ((String) o).length() == 0 && (column.getType() == 12 || column.getType() == -1)) {
                  throw SQLState.SQLException(column.getName()
                        + " column doesn't allow zero length.", 143360);
               }
            }
         }
      }
      return buildRecordData(keys, values, snapshot, owner.createCursor(),
            text);
   }

   /**
    * Encodes a row: a column count, the fixed-length area, the variable-length data, a table of
    * variable offsets in reverse order, the variable count and finally the null bitmap. A column
    * with a new value uses it; otherwise a non-null snapshot value keeps its stored bytes, and
    * anything else stays null.
    */
   protected byte[] buildRecordData(Column2[] keys, Object[] values, CursorSnapshot snapshot, PageContext ctx, String text) throws SQLException {
      ByteArrayBuilder builder = new ByteArrayBuilder(400);
      int fixedStart = 0;
      if (AccessPage.isZero(databaseId)) {
         builder.ensure(fixedStart + 1)[fixedStart] = (byte) nullBitCount;
         fixedStart++;
      } else {
         ByteCodec.writeInt(nullBitCount, builder.ensure(fixedStart + 2), fixedStart, 2);
         fixedStart += 2;
      }
      // One bit per column number, rounded up: 10 columns take 2 bytes, and column 10 sets bit 2
      // of byte 1.
      byte[] nullBytes = new byte[(nullBitCount + 7) / 8];
      int maxEnd = 0;
      for (int columnIdx = 0; columnIdx < columnCount; columnIdx++) {
         AccessColumn2 column = columns[columnIdx];
         int columnNo = column.getColumnNumber();
         if (column.caseSensitive) {
            int valueIdx = ColumnRef.indexOfColumn(keys, columnIdx);
            if (valueIdx >= 0) {
               byte[] valueBytes = AccessDataPage.encodeFieldValue(column, values[valueIdx], this, text);
               if (valueBytes != null) {
                  // Each fixed value is copied at fixedStart plus the column's offset kept in
                  // maxLength.
                  ArrayUtils.copy(valueBytes, 0, builder.ensure(fixedStart + column.maxLength + valueBytes.length), fixedStart + column.maxLength, valueBytes.length);
                  nullBytes[columnNo / 8] |= 1 << columnNo % 8;
               }
            } else if (snapshot != null && !snapshot.nullFlags[columnNo]) {
               ArrayUtils.copy(snapshot.data, snapshot.lengths[columnNo], builder.ensure(fixedStart + column.maxLength + snapshot.sizes[columnNo]), fixedStart + column.maxLength, snapshot.sizes[columnNo]);
               nullBytes[columnNo / 8] |= 1 << columnNo % 8;
            }
            // The fixed area always spans every fixed column, null ones included, so the offsets
            // after it do not depend on which values are present.
            if (maxEnd < column.maxLength + column.getLength()) {
               maxEnd = column.maxLength + column.getLength();
            }
         }
      }
      int end = fixedStart + maxEnd;
      builder.ensure(end);
      if (numVarColumns > 0) {
         // Variable columns are placed by their columnOrdinal, each paired with its position in
         // keys or -1.
         int[][] varIdx = new int[numVarColumns][];
         for (int columnIdx = 0; columnIdx < columnCount; columnIdx++) {
            AccessColumn2 column = columns[columnIdx];
            if (!column.caseSensitive) {
               varIdx[column.columnOrdinal] = new int[]{columnIdx, ColumnRef.indexOfColumn(keys, columnIdx)};
            }
         }
         int[] varStart = new int[numVarColumns + 1];
         int[] varLen = new int[numVarColumns];
         // varStart has one slot more than numVarColumns, for the end of the variable area.
         varStart[0] = end;
         for (int varNo = 0; varNo < numVarColumns; varNo++) {
            if (varIdx[varNo] != null) {
               int colNo = varIdx[varNo][0];
               AccessColumn2 column = columns[colNo];
               int columnNo = column.getColumnNumber();
               varStart[column.columnOrdinal] = end;
               int valueIdx = varIdx[varNo][1];
               if (valueIdx >= 0) {
                  byte[] valueBytes = AccessDataPage.encodeFieldValue(column, values[valueIdx], this, text);
                  if (valueBytes != null) {
                     if (column.isLongValue()) {
                        // Long values are replaced by the 12-byte reference or small inline copy
                        // that writeLongValueColumn returns.
                        valueBytes = writeLongValueColumn(end, valueBytes, column, ctx, text);
                     }
                     ArrayUtils.copy(valueBytes, 0, builder.ensure(end + valueBytes.length), end, valueBytes.length);
                     varLen[column.columnOrdinal] = valueBytes.length;
                     end += valueBytes.length;
                     nullBytes[columnNo / 8] |= 1 << columnNo % 8;
                  }
               } else if (snapshot != null && !snapshot.nullFlags[columnNo]) {
                  ArrayUtils.copy(snapshot.data, snapshot.lengths[columnNo], builder.ensure(end + snapshot.sizes[columnNo]), end, snapshot.sizes[columnNo]);
                  varLen[column.columnOrdinal] = snapshot.sizes[columnNo];
                  end += snapshot.sizes[columnNo];
                  nullBytes[columnNo / 8] |= 1 << columnNo % 8;
               }
            }
         }
         // A slot that got no start, left behind its neighbour, takes the previous start plus the
         // previous length, so the offsets never decrease.
         for (int varNo = 1; varNo < varStart.length - 1; varNo++) {
            if (varStart[varNo] < varStart[varNo - 1]) {
               varStart[varNo] = varStart[varNo - 1] + varLen[varNo - 1];
            }
         }
         varStart[varStart.length - 1] = end;
         // The zero layout writes each offset as one byte, last slot first.
         if (AccessPage.isZero(databaseId)) {
            for (int varNo = varStart.length - 1; varNo >= 0; varNo--) {
               builder.ensure(end + 1)[end] = (byte) varStart[varNo];
               end++;
            }
            // Offsets beyond 255 need a jump table
            if (end + 1 + nullBytes.length > 0x100) {
               // A 0xFF byte is added when the last variable start plus the offsets, jump table
               // and null bitmap would reach a later 256-byte block than that start alone.
               int lastBlock = varStart[varStart.length - 1] >> 8;
               if (lastBlock < (varStart[varStart.length - 1] + numVarColumns + lastBlock + 1 + nullBytes.length) >> 8) {
                  builder.ensure(end + 1)[end] = -1;
                  end++;
               }
               int jumpTablePos = end;
               builder.setLength(end);
               int jumps = 0;
               // Each offset above 255 adds one byte holding its slot number for every 256 it
               // exceeds, all inserted at jumpTablePos; an offset of 300 in slot 2 with no earlier
               // jumps adds a single byte 2.
               for (int varNo = 0; varNo < varStart.length; varNo++) {
                  int rest = varStart[varNo] - jumps * 0x100;
                  while (rest > 0xFF) {
                     rest -= 0x100;
                     builder.insert(jumpTablePos, (byte) varNo);
                     jumps++;
                  }
               }
               end = builder.length();
            }
            builder.ensure(end + 1)[end] = (byte) numVarColumns;
            end++;
         } else {
            // Other layouts write 2-byte offsets, last slot first, then a 2-byte count, and need
            // no jump table.
            for (int varNo = varStart.length - 1; varNo >= 0; varNo--) {
               ByteCodec.writeInt(varStart[varNo], builder.ensure(end + 2), end, 2);
               end += 2;
            }
            ByteCodec.writeInt(numVarColumns, builder.ensure(end + 2), end, 2);
            end += 2;
         }
      }
      // Cuts off any extra length left by ensure before the null bitmap is appended last.
      builder.setLength(end);
      builder.write(nullBytes);
      return builder.toByteArray();
   }

   /**
    * Returns the 12-byte field stored in the row for a long value: a length in bytes 0-3 with flag
    * bits in byte 3, then a location. Small values are copied inline after the 12 bytes, and
    * others go on one page of the column's own maps or over a chain of pages.
    */
   private byte[] writeLongValueColumn(int pageRef, byte[] value, AccessColumn2 column, PageContext ctx, String text) throws SQLException {
      if (value == null) {
         return null;
      } else if (value.length <= 32 && pageRef + value.length < (tableId / 8)) // This is inline data
      {
         // Inline when at most 32 bytes and ending before tableId/8: 20 bytes at pageRef 100 with
         // tableId 4096 end at 120, below 512, giving a 32-byte field with 0x80 set in byte 3.
         byte[] small = new byte[12 + value.length];
         ByteCodec.writeInt(value.length, small, 0, 4);
         small[3] |= 0x80;
         ArrayUtils.copy(value, 0, small, 12, value.length);
         return small;
      }
      switch (column.getType()) {
         case -1: {
            // Text of type -1 that starts with a byte order mark in a non-zero layout is decoded,
            // converted with text and re-encoded before storing.
            if (AccessPage.isNonZero(databaseId) && hasUnicodeBom(value)) {
               value = AccessPage.toUnicodeBytes(CatalogUtils.convertText(
                     decodeText(value, true), text));
            }
            break;
         }
         default:
            break;
      }

      byte[] head = new byte[12];
      if (value.length >= 0x40000000)
      {
         throw SQLState.SQLException("OLE length can't beyond a maximum length of 1073741824.", 139264);
      }
      ByteCodec.writeInt(value.length, head, 0, 4);

      int chunkMax = AccessPage.isZero(databaseId) ? 2032 : 4076;
      if (value.length <= chunkMax + 4) {
         // Stored as a single row on one page
         head[3] |= 0x40;
         // A value of up to chunkMax + 4 bytes goes in one row, flagged with 0x40 in byte 3; its
         // row index goes in byte 4 and its page in bytes 5-7.
         int pageNo = findPageForColumn(value.length, column, this, ctx);
         AccessDataPage page = getPage(pageNo, ctx);
         long loc = page.insertRow(value, false, database, ctx);
         // The page leaves the column's free map once full, like the table pages in
         // writeRecordData.
         if (page.rowCount == 255 || page.freeSpace < 6) {
            UsageMap.markPage(pageNo, false, column.defaultValue,
                  database, ctx);
         }
         head[4] = (byte) getRowIndex(loc);
         ByteCodec.writeInt(getPageIndex(loc), head, 5, 3);
      } else {
         // Stored as a chain of pages
         if (AccessPage.isNonZero(databaseId)) {
            // Chained pieces carry a 4-byte link before their data, so the non-zero layouts take 4
            // off the chunk size.
            chunkMax -= 4;
         }
         Bitmap chain = new Bitmap();
         int i;
         // Every page is chosen before writing so each piece can name the next one, and taking
         // each out of the column's free map at once keeps the next search from returning it
         // again. 10000 bytes with chunkMax 4072 need 3 pages.
         for (i = 0; i < value.length; i += chunkMax) {
            int pageNo = findPageForColumn(4 + chunkMax, column, this, ctx);
            UsageMap.markPage(pageNo, false, column.defaultValue,
                  database, ctx);
            chain.add(pageNo);
         }

         i = 0;
         int lastLen = chunkMax;
         byte[] piece = new byte[4 + lastLen];
         for (int chainIdx = 0; chainIdx < chain.size(); chainIdx++) {
            int pageNo = chain.get(chainIdx);
            int nextPage;
            if (chainIdx == chain.size() - 1) {
               nextPage = 0;
               // The last piece holds the remainder, 10000 % 4072 = 1856 in that case, or a full
               // chunk when the length divides evenly, and links to 0.
               lastLen = value.length % chunkMax;
               if (lastLen == 0) {
                  lastLen = chunkMax;
               } else {
                  piece = new byte[4 + lastLen];
               }
            } else {
               nextPage = chain.get(chainIdx + 1);
            }
            AccessDataPage page = getPage(pageNo, ctx);
            // Bytes 1-3 of each piece link to the next page; byte 0 stays 0.
            ByteCodec.writeInt(nextPage, piece, 1, 3);
            ArrayUtils.copy(value, i, piece, 4, lastLen);
            page.insertRow(piece, false, database, ctx);
            i += lastLen;
         }
         // A chained value has row 0 in byte 4 and the first page at bytes 5-7.
         head[4] = (byte) 0;
         ByteCodec.writeInt(chain.get(0), head, 5, 3);
      }
      return head;
   }

   /**
    * Reads the definition and, when a catalog entry is given, sets hidden and registers the table
    * under the entry's raw name; a null tableRef loads the table without registering it.
    */
   protected void open(JetDatabase db, TableRef tableRef, PageContext ctx, String text) throws SQLException {
      readDefinition(db, ctx);
      if (tableRef != null) {
         hidden = tableRef.tableType == 1 && (tableRef.flags & 0x80000002) == 0;
         db.registerTable(this, tableRef.rawName, text);
      }
      dirty = false;
   }

}
