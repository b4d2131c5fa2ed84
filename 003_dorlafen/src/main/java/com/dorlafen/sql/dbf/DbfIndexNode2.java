/*
 * Reads and updates one node of a paged B-tree index whose pages come in two layouts, chosen by
 * the file's pageType. Type 82 nodes keep separate arrays of child page numbers, record ids and
 * keys, while other nodes store each entry as one slot holding a child pointer, a record id and a
 * key. A node is read from the page store when it is constructed, and children are fetched through
 * the file's node cache, so the recursive methods walk down the tree by turning stored page
 * numbers into byte positions. Lookups, scans and deletes visit an entry's left child before the
 * entry itself; inserts add an entry at the found position and split a full node, while deletes
 * clear a field or remove the entry and release emptied children through their parent. bulkLoad
 * instead writes whole pages bottom-up from pre-built entries and ends with the root at this
 * node's page.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ScanCallback;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.util.ArrayShift;
import com.dorlafen.storage.SpillBuffer;
import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.sql.KeyLayout;
import com.dorlafen.sql.Condition;
import com.dorlafen.sql.KeyedValueEncoder;
import com.dorlafen.sql.BaseIndexNode;

import java.sql.SQLException;

/**
 * Node state such as data, header, count, parent, nodeId, dirty and modified comes from
 * BaseIndexNode; this subclass adds childOffset and the byte arithmetic for both layouts.
 */
class DbfIndexNode2 extends BaseIndexNode {
   // cached offset of this node's entry within its parent node
   private int childOffset;

   /**
    * Returns the byte offset, within the parent's data, of the child pointer that leads to this
    * node. The cached childOffset is tried first, and a rescan updates it, so repeated calls from
    * removeEntry skip the search. Throws an SQLException with code 143360 when there is no parent
    * or when no pointer matches.
    */
   private final int findChildSlot() throws SQLException {
      if (this.parent == null) {
         throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(this.tableSchema.expression).append(": Failed to find his parent node for a child index node at:").append(this.nodeId).toString(), 143360);
      } else {
         CompactIndex file = (CompactIndex)this.tableSchema;
         BaseIndexNode parentNode = (BaseIndexNode)this.parent;
         if (file.pageType == 82) {
            // nodeId is a byte position; dividing it by pageSize gives the page number that the
            // parent stores.
            int pageNumber = (int)(this.nodeId / (long)file.pageSize);
            if (this.childOffset < parentNode.count && pageNumber == ByteCodec.readInt(parentNode.data, this.childOffset, parentNode.fieldWidth())) {
               return this.childOffset;
            }

            this.childOffset = 0;

            // Type 82 parents hold count + 1 child pointers packed fieldWidth apart, so the scan
            // includes the trailing pointer. For example, with count 3 and fieldWidth 4 it checks
            // offsets 0, 4, 8 and 12.
            for(int i = 0; i <= parentNode.count; ++i) {
               if (ByteCodec.readInt(parentNode.data, this.childOffset, parentNode.fieldWidth()) == pageNumber) {
                  return this.childOffset;
               }

               this.childOffset += parentNode.fieldWidth();
            }
         } else {
            int pageNumber = (int)(this.nodeId / (long)file.pageSize);
            if (this.childOffset < parentNode.count && pageNumber == ByteCodec.readInt(parentNode.data, this.childOffset + 0, parentNode.fieldWidth())) {
               return this.childOffset;
            }

            this.childOffset = 0;

            // Other parents interleave their entries, so each step skips a child pointer, a record
            // id and a key. With fieldWidth 4 and keyWidth 10, the offsets checked are 0, 18, 36
            // and so on.
            for(int i = 0; i < parentNode.count; ++i) {
               if (ByteCodec.readInt(parentNode.data, this.childOffset + 0, parentNode.fieldWidth()) == pageNumber) {
                  return this.childOffset;
               }

               this.childOffset += 2 * parentNode.fieldWidth() + file.keyWidth;
            }
         }

         throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(file.expression).append(": Failed to find a child node at:").append(this.nodeId).append(" in his parent node.").toString(), 143360);
      }
   }

   /**
    * Root constructor: the page at the nodeId set up by BaseIndexNode is read immediately, so the
    * node has its count and data as soon as it exists.
    */
   protected DbfIndexNode2(CompactIndex file) throws SQLException {
      super(file);
      this.loadNode();
   }

   /**
    * Returns the cached node for position under node, or reads a new one and caches it, so a child
    * page is read from the store only once while it stays cached. slot becomes the new child's
    * childOffset hint.
    */
   private static DbfIndexNode2 getOrCreateChild(DbfIndexNode2 node, long position, int slot) throws SQLException {
      BaseIndexNode child = (BaseIndexNode)node.tableSchema.findNode(node, position);
      if (child == null) {
         child = new DbfIndexNode2(node, position, slot);
         node.tableSchema.cacheNode(child);
      }

      return (DbfIndexNode2)child;
   }

   /**
    * slot is the offset of the pointer in the parent that led here. For non-82 pages, loadNode
    * then replaces it with the value read from the header.
    */
   private DbfIndexNode2(DbfIndexNode2 parentNode, long position, int slot) throws SQLException {
      super(parentNode, position);
      this.childOffset = slot;
      this.loadNode();
   }

   protected void loadNode() throws SQLException {
      CompactIndex file = (CompactIndex)this.tableSchema;
      // Type 82 pages split into 4 header bytes and 1020 data bytes, and other pages into 12 and
      // 500. That gives page sizes of 1024 and 512, the same factors used elsewhere to turn stored
      // page numbers into positions.
      if (file.pageType == 82) {
         this.header = new byte[4];
         this.data = new byte[1020];
      } else {
         this.header = new byte[12];
         this.data = new byte[500];
      }

      file.pageStore().readPage(this.nodeId, this.header, this.data);
      // The entry count is read from the first four header bytes, and every loop over entries is
      // bounded by it.
      this.count = ByteCodec.readInt(this.header, 0, 4);
      if (file.pageType != 82) {
         // Non-82 headers also carry a 2-byte value; multiplied by 4, it overwrites the
         // childOffset that the constructor set.
         this.childOffset = ByteCodec.readInt(this.header, 0, 2) * 4;
      }

   }

   /**
    * Appends every positive record id in this subtree in key order. Each entry's left child is
    * walked before the entry's own id, and for type 82 the trailing child comes last. A child
    * pointer of zero means there is no child, and record ids of zero or below are skipped.
    */
   public final void collectRecordIds(LongList recordIds) throws SQLException {
      int offset = 0;
      CompactIndex file = (CompactIndex)this.tableSchema;
      int childPosition;
      int i;
      if (file.pageType == 82) {
         for(i = 0; i < this.count; ++i) {
            // Stored child pointers are page numbers; multiplying by 1024 gives the byte position
            // that a child uses as its nodeId.
            childPosition = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
            if (childPosition != 0) {
               getOrCreateChild(this, (long)childPosition, offset).collectRecordIds(recordIds);
            }

            // Type 82 record ids start after the maxKeys + 1 child pointers, at maxKeys *
            // fieldWidth + 4. For example, with maxKeys 10 and fieldWidth 4, entry 0's id is at 44
            // and entry 2's id is at 52.
            int recordId = ByteCodec.readInt(this.data, offset + file.maxKeys * this.fieldWidth() + 4, this.fieldWidth());
            if (recordId > 0) {
               recordIds.accept((long)recordId);
            }

            offset += this.fieldWidth();
         }

         // After the loop, offset points at child pointer number count, the rightmost subtree,
         // which has no entry of its own.
         int lastChild = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
         if (lastChild != 0) {
            getOrCreateChild(this, (long)lastChild, offset).collectRecordIds(recordIds);
         }
      } else {
         for(i = 0; i < this.count; ++i) {
            // Non-82 child pages are 512 bytes long, so their pointers are scaled by 512.
            childPosition = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 512;
            if (childPosition != 0) {
               getOrCreateChild(this, (long)childPosition, offset).collectRecordIds(recordIds);
            }

            int recordOffset = offset + this.fieldWidth();
            int recordId = ByteCodec.readInt(this.data, recordOffset, this.fieldWidth());
            if (recordId > 0) {
               recordIds.accept((long)recordId);
            }

            offset = recordOffset + this.fieldWidth() + file.slotSize;
         }
      }

   }

   // match bits: 1 = entry matches, 2 = stop scanning, 4 = skip the left child
   public void scanRows(LongHandler handler, byte[][] keyParts, int partIndex, Object value, int compareMode) throws SQLException {
      // Walks the subtree in key order and passes each matching positive record id to handler,
      // with compareEntry deciding for each entry through the bits noted above. The left child is
      // scanned before the stop bit is checked, so smaller keys stored below the entry are still
      // reported before the scan ends.
      CompactIndex file = (CompactIndex)this.tableSchema;
      int offset = 0;
      int match;
      int i;
      if (file.pageType == 82) {
         for(i = 0; i < this.count; ++i) {
            // Type 82 keys start after both pointer arrays, at maxKeys * fieldWidth * 2 + 4, and
            // are one keyWidth apart by entry index i.
            match = compareEntry(file, this.data, file.maxKeys * this.fieldWidth() * 2 + 4 + i * file.keyWidth, compareMode, keyParts, partIndex, value, true);
            if ((match & 4) == 0) {
               int childPosition = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
               if (childPosition != 0) {
                  getOrCreateChild(this, (long)childPosition, offset).scanRows(handler, keyParts, partIndex, value, compareMode);
                  // Stopping here skips this entry and all later ones once the child subtree has
                  // been scanned.
                  if ((match & 2) != 0) {
                     break;
                  }
               }
            }

            if ((match & 2) != 0) {
               break;
            }

            if ((match & 1) != 0) {
               int recordId = ByteCodec.readInt(this.data, offset + file.maxKeys * this.fieldWidth() + 4, this.fieldWidth());
               if (recordId > 0) {
                  handler.accept(recordId);
               }
            }

            offset += this.fieldWidth();
         }

         int lastChild = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
         if (lastChild != 0) {
            getOrCreateChild(this, (long)lastChild, offset).scanRows(handler, keyParts, partIndex, value, compareMode);
         }
      } else {
         for(i = 0; i < this.count; ++i) {
            // In non-82 slots, the key follows the child pointer and the record id.
            match = compareEntry(file, this.data, offset + this.fieldWidth() * 2, compareMode, keyParts, partIndex, value, true);
            if ((match & 4) == 0) {
               int childPosition = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 512;
               if (childPosition != 0) {
                  getOrCreateChild(this, (long)childPosition, offset).scanRows(handler, keyParts, partIndex, value, compareMode);
                  if ((match & 2) != 0) {
                     break;
                  }
               }
            }

            int recordOffset = offset + this.fieldWidth();
            if ((match & 2) != 0) {
               break;
            }

            if ((match & 1) != 0) {
               int recordId = ByteCodec.readInt(this.data, recordOffset, this.fieldWidth());
               if (recordId > 0) {
                  handler.accept(recordId);
               }
            }

            offset = recordOffset + this.fieldWidth() + file.keyWidth;
         }
      }

   }

   /**
    * Follows the same traversal as scanRows, but compareEncodedEntry tests each entry against the
    * encoder's key instead of raw key parts. The match bits have the same meaning as in scanRows.
    */
   public void scanByKey(LongHandler handler, KeyedValueEncoder encoder, KeyLayout context) throws SQLException {
      CompactIndex file = (CompactIndex)this.tableSchema;
      int offset = 0;
      int i;
      int match;
      if (file.pageType == 82) {
         for(i = 0; i < this.count; ++i) {
            match = compareEncodedEntry(file, this.data, file.maxKeys * this.fieldWidth() * 2 + 4 + i * file.keyWidth, encoder, context, true);
            if ((match & 4) == 0) {
               int childPosition = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
               if (childPosition != 0) {
                  getOrCreateChild(this, (long)childPosition, offset).scanByKey(handler, encoder, context);
                  if ((match & 2) != 0) {
                     break;
                  }
               }
            }

            if ((match & 2) != 0) {
               break;
            }

            if ((match & 1) != 0) {
               int recordId = ByteCodec.readInt(this.data, offset + file.maxKeys * this.fieldWidth() + 4, this.fieldWidth());
               if (recordId > 0) {
                  handler.accept(recordId);
               }
            }

            offset += this.fieldWidth();
         }

         int lastChild = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
         if (lastChild != 0) {
            getOrCreateChild(this, (long)lastChild, offset).scanByKey(handler, encoder, context);
         }
      } else {
         for(i = 0; i < this.count; ++i) {
            match = compareEncodedEntry(file, this.data, offset + this.fieldWidth() * 2, encoder, context, true);
            if ((match & 4) == 0) {
               int childPosition = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 512;
               if (childPosition != 0) {
                  getOrCreateChild(this, (long)childPosition, offset).scanByKey(handler, encoder, context);
                  if ((match & 2) != 0) {
                     break;
                  }
               }
            }

            int recordOffset = offset + this.fieldWidth();
            if ((match & 2) != 0) {
               break;
            }

            if ((match & 1) != 0) {
               int recordId = ByteCodec.readInt(this.data, recordOffset, this.fieldWidth());
               if (recordId > 0) {
                  handler.accept(recordId);
               }
            }

            offset = recordOffset + this.fieldWidth() + file.keyWidth;
         }
      }

   }

   /**
    * Returns the first positive record id stored under a key equal to key, or 0 if there is none.
    * For an entry whose compare result is zero or positive, the left child is searched first,
    * because equal keys may also sit there. The first positive result ends the search of this
    * node.
    */
   public int seekRecord(byte[] key) throws SQLException {
      CompactIndex file = (CompactIndex)this.tableSchema;
      int offset = 0;
      int cmp;
      int i;
      int childPosition;
      if (file.pageType == 82) {
         for(i = 0; i < this.count; ++i) {
            cmp = file.compareKey(this.data, file.maxKeys * this.fieldWidth() * 2 + 4 + i * file.keyWidth, file.keyWidth, key);
            if (cmp >= 0) {
               childPosition = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
               if (childPosition != 0) {
                  int found = getOrCreateChild(this, (long)childPosition, offset).seekRecord(key);
                  if (found > 0) {
                     return found;
                  }

                  if (cmp > 0) {
                     break;
                  }
               }
            }

            if (cmp > 0) {
               break;
            }

            // If the key is equal but the record id is zero, as on entries that hold only a child
            // pointer, the scan moves on to the next entry.
            if (cmp == 0) {
               int recordId = ByteCodec.readInt(this.data, offset + file.maxKeys * this.fieldWidth() + 4, this.fieldWidth());
               if (recordId > 0) {
                  return recordId;
               }
            }

            offset += this.fieldWidth();
         }

         int lastChild = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
         if (lastChild != 0) {
            int found = getOrCreateChild(this, (long)lastChild, offset).seekRecord(key);
            if (found > 0) {
               return found;
            }
         }
      } else {
         for(i = 0; i < this.count; ++i) {
            cmp = file.compareKey(this.data, offset + this.fieldWidth() * 2, file.keyWidth, key);
            if (cmp >= 0) {
               childPosition = ByteCodec.readInt(this.data, offset + file.keyWidth, this.fieldWidth()) * 512;
               int found = getOrCreateChild(this, (long)childPosition, offset).seekRecord(key);
               if (found > 0) {
                  return found;
               }

               if (cmp > 0) {
                  break;
               }
            }

            offset += this.fieldWidth();
            if (cmp > 0) {
               break;
            }

            // At this point offset has already moved past the child pointer, so it addresses the
            // record id of the equal entry.
            if (cmp == 0) {
               return ByteCodec.readInt(this.data, offset, this.fieldWidth());
            }

            offset += this.fieldWidth() + file.keyWidth;
         }
      }

      return 0;
   }

   /**
    * Inserts key at byte offset in this node and writes the node back. position is stored as the
    * record id when asRecord is true and as the child pointer otherwise, with the other field set
    * to zero.
    */
   private void insertEntry(int offset, byte[] key, long position, boolean asRecord) throws SQLException {
      CompactIndex file = (CompactIndex)this.tableSchema;
      int maxKeys = file.maxKeys;
      if (maxKeys > this.count) {
         if (file.pageType == 82) {
            // Type 82 shifts the three arrays separately to open slot offset / 4: first the child
            // pointers, including the trailing one (hence the extra 4 bytes), then the record ids,
            // then the keys. For example, with maxKeys 10, keyWidth 8 and offset 8, the pointer
            // goes at 8, the record id at 52 and the key at 84 + 2 * 8 = 100.
            ArrayShift.move(this.data, offset, offset + 4, this.count * 4 - offset + 4);
            ByteCodec.writeLong(asRecord ? 0L : position, this.data, offset, this.fieldWidth());
            ArrayShift.move(this.data, offset + maxKeys * 4 + 4, offset + maxKeys * 4 + 8, this.count * 4 - offset);
            ByteCodec.writeLong(asRecord ? position : 0L, this.data, offset + maxKeys * 4 + 4, this.fieldWidth());
            ArrayShift.move(this.data, maxKeys * 8 + 4 + offset / 4 * file.keyWidth, maxKeys * 8 + 4 + offset / 4 * file.keyWidth + file.keyWidth, (this.count * 4 - offset) / 4 * file.keyWidth);
            ArrayUtils.copyInto(key, this.data, maxKeys * 8 + 4 + offset / 4 * file.keyWidth, file.keyWidth);
         } else {
            int slotSize = file.slotSize;
            // Non-82 slots move as one block; the new slot gets the pointer at offset, the record
            // id at offset + 4 and the key at offset + 8.
            ArrayShift.move(this.data, offset, offset + slotSize, this.count * slotSize - offset);
            ByteCodec.writeLong(asRecord ? 0L : position, this.data, offset, this.fieldWidth());
            ByteCodec.writeLong(asRecord ? position : 0L, this.data, offset + 4, this.fieldWidth());
            ArrayUtils.copyInto(key, this.data, offset + 8, file.keyWidth);
         }

         // The new count is also written into the header, so the page written back carries the
         // added entry.
         ++this.count;
         ByteCodec.writeInt(this.count, this.header, 0, 4);
         this.dirty = true;
         this.modified = true;
         this.writeBack();
      } else {
         // node is full: split it, then insert again from the parent (or from this node when it is the root)
         this.splitNode(offset);
         // After a root split the root itself is the target. Otherwise putKey runs again from the
         // parent, over the node that is now smaller.
         DbfIndexNode2 target = this.parent == null ? this : (DbfIndexNode2)this.parent;
         target.putKey(key, position, asRecord);
      }

   }

   /**
    * Keeps the first keptCount entries here and moves the rest to a newly allocated page, where
    * keptCount comes from nextBucketSize for the insert position. For type 82, this node's
    * trailing child pointer is then set to the new page.
    */
   private void splitNode(int offset) throws SQLException {
      CompactIndex file = (CompactIndex)this.tableSchema;
      int maxKeys = file.maxKeys;
      int entryIndex;
      if (file.pageType == 82) {
         entryIndex = offset / 4;
      } else {
         entryIndex = offset / file.slotSize;
      }

      // For example, with count 10 and keptCount 6, four entries move; for type 82 that copies 4 *
      // 4 + 4 = 20 bytes of child pointers starting at offset 24, the trailing pointer included.
      int keptCount = nextBucketSize(entryIndex, this.count);
      int movedCount = this.count - keptCount;
      byte[] movedData = new byte[this.data.length];
      if (file.pageType == 82) {
         ArrayUtils.copy(this.data, keptCount * 4, movedData, 0, movedCount * 4 + 4);
         ArrayUtils.clear(this.data, keptCount * 4, movedCount * 4 + 4);
         ArrayUtils.copy(this.data, keptCount * 4 + maxKeys * 4 + 4, movedData, maxKeys * 4 + 4, movedCount * 4);
         ArrayUtils.clear(this.data, keptCount * 4 + maxKeys * 4 + 4, movedCount * 4);
         ArrayUtils.copy(this.data, keptCount * file.keyWidth + maxKeys * 8 + 4, movedData, maxKeys * 8 + 4, movedCount * file.keyWidth);
         ArrayUtils.clear(this.data, keptCount * file.keyWidth + maxKeys * 8 + 4, movedCount * file.keyWidth);
      } else {
         int slotSize = file.slotSize;
         ArrayUtils.copy(this.data, keptCount * slotSize, movedData, 0, movedCount * slotSize);
         ArrayUtils.clear(this.data, keptCount * slotSize, movedCount * slotSize);
      }

      // newPage receives the moved entries. Without a parent, a further page is allocated;
      // otherwise this node's own position is used and the file is positioned at it with seekNode.
      long newPage = file.allocatePage();
      long parentPage;
      if (this.parent == null) {
         parentPage = file.allocatePage();
      } else {
         parentPage = (long)((int)this.nodeId);
         file.seekNode(this.nodeId);
      }

      // The shared header briefly holds movedCount so that the moved page is written with its own
      // count. It is reset to keptCount right after, before this node is written back.
      ByteCodec.writeInt(movedCount, this.header, 0, 4);
      if (file.pageType != 82) {
         ByteCodec.writeLong(parentPage / 1024L, this.data, 4, 4);
         ByteCodec.writeInt(keptCount, this.data, 8, 2);
      }

      file.pageStore().writePage(newPage, this.header, movedData);
      this.count = keptCount;
      ByteCodec.writeInt(this.count, this.header, 0, 4);
      if (file.pageType == 82) {
         // newPage / 1024 turns the allocated position back into a page number, matching how type
         // 82 pointers are read.
         ByteCodec.writeLong(newPage / 1024L, this.data, keptCount * 4, 4);
      }

      this.dirty = true;
      this.modified = true;
      this.writeBack();
   }

   /**
    * Rewrites this subtree's pages from entries, then calls flush(false) on the file.
    */
   protected void bulkLoad(BinaryWriter entries) throws SQLException {
      bulkLoadPages(this, entries);
      ((CompactIndex)this.tableSchema).flush(false);
   }

   /**
    * Each entry read from entries is 8 + keyWidth bytes: a 4-byte child page number, a 4-byte
    * record id and the key, taken in the order entries supplies them. Leaves are filled up to
    * maxKeys entries. The entry that does not fit becomes a separator in pending that points at
    * the full leaf, and upper levels are built from pending in the same way until a single page
    * remains, written at root's position.
    */
   private static final void bulkLoadPages(DbfIndexNode2 root, BinaryWriter entries) throws SQLException {
      CompactIndex file = (CompactIndex)root.tableSchema;
      byte[] entry = new byte[8 + file.keyWidth];
      // pending collects the entries for the levels above the leaves; it is closed only after the
      // last level is written, since each pass reads entries appended by the pass before.
      SpillBuffer pending = new SpillBuffer(entry.length, entries.count(), 500);
      int entryCount = 0;
      int maxKeys = file.maxKeys;
      byte[] page = new byte[file.pageSize];

      for(int i = 0; i < entries.size(); ++i) {
         entries.read(i, entry);
         if (maxKeys > entryCount) {
            if (file.pageType == 82) {
               // Type 82 leaves scatter the entry into the three arrays, placed after the 4 header
               // bytes that page also holds: pointer, record id and key at index entryCount.
               ArrayUtils.copy(entry, 0, page, 4 + entryCount * 4, 4);
               ArrayUtils.copy(entry, 4, page, 4 + maxKeys * 4 + 4 + entryCount * 4, 4);
               ArrayUtils.copy(entry, 8, page, 4 + maxKeys * 8 + 4 + entryCount * file.keyWidth, file.keyWidth);
            } else {
               // Other leaves take the entry whole, after the 12-byte header.
               ArrayUtils.copy(entry, 0, page, 12 + entryCount * entry.length, entry.length);
            }

            ++entryCount;
         } else {
            long leafPosition = file.allocatePage();
            ByteCodec.writeInt(entryCount, page, 0, 4);
            file.pageStore().writeRaw(leafPosition, page);
            ArrayUtils.clear(page);
            // The overflowing entry keeps its record id and key and gets the full leaf's page
            // number as its child pointer; it is not copied into any leaf.
            ByteCodec.writeLong(leafPosition / (long)file.pageSize, entry, 0, 4);
            pending.append(entry);
            entryCount = 0;
         }
      }

      // If no leaf overflowed, all entries fit in one page, which is written straight to the root
      // position.
      if (pending.size() == 0) {
         long rootPosition = (long)((int)root.nodeId);
         ByteCodec.writeInt(entryCount, page, 0, 4);
         file.pageStore().writeRaw(rootPosition, page);
      } else {
         // For example, with maxKeys 3 and 7 entries, entries 0 to 2 fill one leaf and entry 3
         // becomes its separator. Entries 4 to 6 fill the leaf written here and get a closing
         // entry, and the next pass places both pending entries in the root page.
         long leafPosition = file.allocatePage();
         ByteCodec.writeInt(entryCount, page, 0, 4);
         file.pageStore().writeRaw(leafPosition, page);
         ArrayUtils.clear(page);
         ByteCodec.writeLong(leafPosition / (long)file.pageSize, entry, 0, 4);
         // The closing entry for the last leaf has record id 0 and still carries the last key that
         // was read.
         ByteCodec.writeInt(0, entry, 4, 4);
         pending.append(entry);
         int levelEnd;

         // each pass builds the next level above the entries pending from the previous one
         for(int levelStart = 0; (levelEnd = pending.size()) > levelStart; levelStart = levelEnd) {
            entryCount = 0;
            ArrayUtils.clear(page, 12, 500);

            for(int i = levelStart; i < levelEnd; ++i) {
               pending.get(i, entry);
               if (maxKeys > entryCount) {
                  // Upper-level pages copy whole entries after 12 bytes, whichever pageType the
                  // file has.
                  ArrayUtils.copy(entry, 0, page, 12 + entryCount * entry.length, entry.length);
                  ++entryCount;
               } else {
                  long fullPosition = file.allocatePage();
                  ByteCodec.writeInt(entryCount, page, 0, 4);
                  file.pageStore().writeRaw(fullPosition, page);
                  if (file.pageType == 82) {
                     for(int j = 0; j < entryCount; ++j) {
                        int childPosition = ByteCodec.readInt(page, 4 + j * 4, 4) * file.pageSize;
                        file.pageStore().writeInt(fullPosition + 4L, childPosition / file.pageSize);
                        file.pageStore().writeShort(fullPosition + 8L, j, 2);
                     }
                  }

                  ArrayUtils.clear(page);
                  // --i re-reads the entry that did not fit, so it starts the next page of this
                  // level. The separator appended for the full page has record id 0.
                  ByteCodec.writeLong(fullPosition / (long)file.pageSize, entry, 0, 4);
                  ByteCodec.writeInt(0, entry, 4, 4);
                  pending.append(entry);
                  entryCount = 0;
                  --i;
               }
            }

            long levelPosition;
            // If no page in this pass overflowed, the level has one page, and it becomes the root
            // at root's own position. Otherwise the level's last page is allocated and referenced
            // from pending, and the loop builds another level.
            if (levelEnd == pending.size()) {
               levelPosition = (long)((int)root.nodeId);
            } else {
               levelPosition = file.allocatePage();
               ByteCodec.writeLong(levelPosition / (long)file.pageSize, entry, 0, 4);
               ByteCodec.writeInt(0, entry, 4, 4);
               pending.append(entry);
            }

            ByteCodec.writeInt(entryCount, page, 0, 4);
            file.pageStore().writeRaw(levelPosition, page);
            if (file.pageType == 82) {
               for(int j = 0; j < entryCount; ++j) {
                  int childPosition = ByteCodec.readInt(page, 4 + j * 4, 4) * file.pageSize;
                  file.pageStore().writeInt(levelPosition + 4L, childPosition / file.pageSize);
                  file.pageStore().writeShort(levelPosition + 8L, j, 2);
               }
            }

            ArrayUtils.clear(page);
            entryCount = 0;
         }
      }

      pending.close();
   }

   /**
    * Adds a record entry: position is stored as a record id, not as a child pointer.
    */
   protected boolean insertKey(byte[] key, long position) throws SQLException {
      return this.putKey(key, position, true);
   }

   /**
    * Stops at the first entry for which Condition.evaluate sets bit 1 on the compare result, using
    * one of two flag sets depending on whether the index is unique. An equal key whose record or
    * child field is empty is filled in place. Returns false only for a duplicate in a unique index
    * when duplicateMode() is 2; other duplicates in a unique index throw.
    */
   protected boolean putKey(byte[] key, long position, boolean asRecord) throws SQLException {
      int compareFlags = this.tableSchema.isUnique() ? 1033 : 1031;
      // cmp starts at -1, so an empty node skips the equal-key and duplicate checks and inserts at
      // the first offset.
      int cmp = -1;
      CompactIndex file = (CompactIndex)this.tableSchema;
      int offset;
      if (file.pageType == 82) {
         offset = 0;
      } else {
         offset = 12;
      }

      boolean inserted;
      int i;
      for(i = 0; i < this.count; ++i) {
         if (file.pageType == 82) {
            cmp = file.compareKey(this.data, offset / 4 * file.keyWidth + file.maxKeys * 8 + 4, file.keyWidth, key);
         } else {
            cmp = file.compareKey(this.data, offset, file.keyWidth, key);
         }

         if ((Condition.evaluate(cmp, compareFlags) & 1) != 0) {
            break;
         }

         if (file.pageType == 82) {
            offset += 4;
         } else {
            offset += file.keyWidth + 8;
         }
      }

      if (i == this.count) {
         // A successful insert in the child ends here. If there is no child, or the child returns
         // false, the key is inserted in this node at offset.
         int childPosition = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
         if (childPosition != 0 && getOrCreateChild(this, (long)childPosition, offset).putKey(key, position, asRecord)) {
            inserted = true;
            return inserted;
         }
      }

      // i < count means the loop stopped on an existing entry, so offset addresses that entry.
      if (cmp == 0 && i < this.count) {
         if (asRecord) {
            if (file.pageType == 82) {
               if (ByteCodec.readInt(this.data, offset + file.maxKeys * 4 + 4, this.fieldWidth()) == 0) {
                  ByteCodec.writeLong(position, this.data, offset + file.maxKeys * 4 + 4, this.fieldWidth());
                  this.dirty = true;
                  this.writeBack();
                  inserted = true;
                  return inserted;
               }
            } else if (ByteCodec.readInt(this.data, offset + 4, this.fieldWidth()) == 0) {
               ByteCodec.writeLong(position, this.data, offset + 4, this.fieldWidth());
               this.dirty = true;
               this.writeBack();
               inserted = true;
               return inserted;
            }
         } else if (file.pageType == 82) {
            int pointer = ByteCodec.readInt(this.data, offset, this.fieldWidth());
            if (pointer == 0) {
               ByteCodec.writeLong(position, this.data, offset, this.fieldWidth());
               this.dirty = true;
               this.writeBack();
               inserted = true;
               return inserted;
            }
         } else {
            int pointer = ByteCodec.readInt(this.data, offset, this.fieldWidth());
            if (pointer == 0) {
               ByteCodec.writeLong(position, this.data, offset, this.fieldWidth());
               this.dirty = true;
               this.writeBack();
               inserted = true;
               return inserted;
            }
         }
      }

      // In a unique index, Integer.MAX_VALUE and Integer.MIN_VALUE from compareKey are handled
      // like an equal key.
      if ((cmp == 0 || cmp == Integer.MAX_VALUE || cmp == Integer.MIN_VALUE) && file.isUnique()) {
         if (file.duplicateMode() != 2) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key of Record ").append(position).toString(), 143360);
         } else {
            inserted = false;
            return inserted;
         }
      } else {
         this.insertEntry(offset, key, position, asRecord);
         inserted = true;
         return inserted;
      }
   }

   /**
    * pointerSlot is true when the entry's record id goes (deleteKey), false when its child pointer
    * goes (an emptied child). While the entry's other field is still in use, only the one that goes
    * is cleared and the method returns early. Falling through removes the whole entry by shifting
    * later entries left by one slot.
    */
   private void removeEntry(int offset, boolean pointerSlot) throws SQLException {
      CompactIndex file = (CompactIndex)this.tableSchema;
      if (pointerSlot) {
         if (file.pageType == 82) {
            if (ByteCodec.readInt(this.data, offset, this.fieldWidth()) != 0) {
               ByteCodec.writeInt(0, this.data, offset + file.maxKeys * 4 + 4, this.fieldWidth());
               this.dirty = true;
               this.writeBack();
               return;
            }
         } else {
            int pointer = ByteCodec.readInt(this.data, offset, this.fieldWidth());
            if (pointer != 0) {
               ByteCodec.writeInt(0, this.data, offset + 4, this.fieldWidth());
               this.dirty = true;
               this.writeBack();
               return;
            }
         }
      } else if (file.pageType == 82) {
         // the last child pointer (at count * 4) has no entry of its own to remove
         if (offset == this.count * 4 || ByteCodec.readInt(this.data, offset + file.maxKeys * 4 + 4, this.fieldWidth()) != 0) {
            ByteCodec.writeInt(0, this.data, offset, this.fieldWidth());
            this.dirty = true;
            this.writeBack();
            return;
         }
      } else if (ByteCodec.readInt(this.data, offset + 4, this.fieldWidth()) != 0) {
         ByteCodec.writeInt(0, this.data, offset, this.fieldWidth());
         this.dirty = true;
         this.writeBack();
         return;
      }

      if (file.pageType == 82) {
         // Type 82 removal closes the gap in each array: the child pointers, including the
         // trailing one, then the record ids and keys, each of which has one fewer live value.
         ArrayShift.move(this.data, offset + 4, offset, this.count * 4 - offset);
         ArrayShift.move(this.data, offset + file.maxKeys * 4 + 8, offset + file.maxKeys * 4 + 4, (this.count - 1) * 4 - offset);
         ArrayShift.move(this.data, offset / 4 * file.keyWidth + file.maxKeys * 8 + 4 + file.keyWidth, offset / 4 * file.keyWidth + file.maxKeys * 8 + 4, ((this.count - 1) * 4 - offset) / 4 * file.keyWidth);
      } else {
         int slotSize = file.slotSize;
         // Non-82 slots shift left by one slotSize.
         ArrayShift.move(this.data, offset + slotSize, offset, (this.count - 1) * slotSize - offset);
      }

      --this.count;
      ByteCodec.writeInt(this.count, this.header, 0, 4);
      // an emptied child node is released and its entry removed from the parent; a type 82 node
      // that still leads to a last child stays
      if (this.parent != null && this.count == 0 && (file.pageType != 82 || ByteCodec.readInt(this.data, 0, this.fieldWidth()) == 0)) {
         // The slot is looked up before the page is freed and unlinked. The parent's removeEntry
         // may in turn empty and release the parent, so the cleanup can climb the tree.
         int slot = this.findChildSlot();
         file.freePage((int)this.nodeId);
         file.unlinkNode(this);
         ((DbfIndexNode2)this.parent).removeEntry(slot, false);
         ((BaseIndexNode)this.parent).writeBack();
      }

      this.dirty = true;
      this.modified = true;
      this.writeBack();
   }

   /**
    * Removes the entry whose key equals key and whose record id equals recordId, searching each
    * entry's left child first as seekRecord does, and returns true once it is removed. Through
    * removeEntry, an entry that still has a child only has its record id zeroed.
    */
   protected boolean deleteKey(byte[] key, long recordId) throws SQLException {
      int offset = 0;
      CompactIndex file = (CompactIndex)this.tableSchema;
      int i;
      int cmp;
      if (file.pageType == 82) {
         for(i = 0; i < this.count; ++i) {
            cmp = file.compareKeyAt(this.data, offset / 4 * file.keyWidth + file.maxKeys * 8 + 4, key);
            if (cmp >= 0) {
               int childPosition = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * file.pageSize;
               if (childPosition != 0) {
                  if (getOrCreateChild(this, (long)childPosition, offset).deleteKey(key, recordId)) {
                     return true;
                  }

                  if (cmp > 0) {
                     return false;
                  }
               }
            }

            if (cmp > 0) {
               return false;
            }

            // Equal keys with a different record id are passed over, so duplicates of one key are
            // told apart by their record id.
            if (cmp == 0 && (long)ByteCodec.readInt(this.data, offset + file.maxKeys * 4 + 4, this.fieldWidth()) == recordId) {
               this.removeEntry(offset, true);
               return true;
            }

            offset += 4;
         }

         int lastChild = ByteCodec.readInt(this.data, offset, this.fieldWidth()) * 1024;
         if (lastChild != 0 && getOrCreateChild(this, (long)lastChild, offset).deleteKey(key, recordId)) {
            return true;
         }
      } else {
         int slotSize = file.slotSize;

         for(i = 0; i < this.count; ++i) {
            cmp = file.compareKeyAt(this.data, offset + 8, key);
            if (cmp >= 0) {
               int childPosition = ByteCodec.readInt(this.data, offset + 8, this.fieldWidth()) * file.pageSize;
               if (childPosition != 0) {
                  if (getOrCreateChild(this, (long)childPosition, offset).deleteKey(key, recordId)) {
                     return true;
                  }

                  if (cmp > 0) {
                     return false;
                  }
               }
            }

            if (cmp > 0) {
               return false;
            }

            if (cmp == 0 && (long)ByteCodec.readInt(this.data, offset + 4, this.fieldWidth()) == recordId) {
               this.removeEntry(offset, true);
               return true;
            }

            offset += slotSize;
         }
      }

      return false;
   }

   /** BaseIndexNode's name of insertKey. */
   protected boolean insert(byte[] key, long recordNo) throws SQLException {
      return insertKey(key, recordNo);
   }

   /** BaseIndexNode's name of deleteKey. */
   protected boolean setBit(byte[] key, long recordNo) throws SQLException {
      return deleteKey(key, recordNo);
   }

   /** BaseIndexNode's name of seekRecord. */
   public int findIndex(byte[] key) throws SQLException {
      return seekRecord(key);
   }

	/** BaseIndexNode's name of scanRows. */
	public void collectMatches(ScanCallback callback, byte[][] keys, int op, Object value, int size) throws SQLException {
		// keys, op and size are passed on by position as keyParts, partIndex and compareMode.
		scanRows(callback, keys, op, value, size);
	}
}
