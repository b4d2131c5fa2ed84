package com.dorlafen.sql.dbf;

import com.dorlafen.storage.SpillBuffer;
import com.dorlafen.util.ArrayShift;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.SQLState;
import com.dorlafen.query.Expression;
import com.dorlafen.query.RecordSource;
import com.dorlafen.sql.FilterCondition;

import java.sql.SQLException;

/**
 * B-tree node of a DBF index. Every entry holds a child page, a record number and a key. Leaves
 * keep child page 0 and a record number; branches keep a child page and NIL, and a branch entry's
 * key is the largest key under that child. pos, slot and childIndex are byte offsets into
 * entryData that step by headerRecordCount.
 */
class IndexNode extends IndexNodeBase {
   static final int NIL = 0;

   // ****** node structure ******

   // +0: key count (int)
   // +4: key entries, headerRecordCount bytes each:
   //     child page number (keySize) + record number (keySize) + key (index.length)

   // ****** node structure ******

   // node size of the index
   private int nodeSize;

   // type of this index node
   private final static int LEAF_TYPE = 1; // leaf record node
   private final static int BRANCH_TYPE = 2; // branch node
   private int nodeType = NIL;

   // slot position pointing this node in its parent node
   private int childIndex;

   /**
    * Find the data-slot in our parent node that points to this child node.
    *
    * @return the slot in the parent entryData that contains the child pointer to this node
    */
   private final int findChildSlot() throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;

      // The root has no parent slot to look up, so this error asks for a reindex.
      if (parent == null)
         throw SQLState.SQLException("Please reindex index expression " + index.expressionText + ": Failed to find his parent node for a child index node at:" + nodeOffset,
          143360);

      // see if the remembered slot still points to this node.
      if (childIndex < parent.keyCount && nodeOffset / nodeSize == ByteCodec.readInt(parent.entryData, childIndex, parent.keySize))
         return childIndex;

      // Search the parent for a slot with our node's page number in it.
      byte[] keyB = ByteCodec.intToBytesLE(nodeOffset / nodeSize);
      // Fallback linear scan of the parent's slots. childIndex is kept as the byte offset it
      // finds, so the next call can take the quick path above.
      childIndex = 0;
      for (int i = 0; i < parent.keyCount; ++i) {
         // Only the first keySize bytes of a slot are compared with this node's page number. Those
         // bytes are the child page field.
         if (ArrayUtils.compare(parent.entryData, childIndex, parent.keySize, keyB) == 0)
            return childIndex;
         childIndex += headerRecordCount;
      }

      // No parent slot points to this page, so parent and child disagree on disk.
      throw SQLState.SQLException("Please reindex index expression " + index.expressionText + ": Failed to find a child node at:" + nodeOffset + " in his parent node.",
       143360);
   }

   /**
    * Opens the node at index.position2, the offset the base constructor reads. This is the root,
    * which has no parent.
    */
   protected IndexNode(final DBFTable index, final int nodeSize) throws SQLException {
      super(index);
      this.nodeSize = nodeSize;
      loadNode();
   }

   /**
    * slot is the byte offset of the pointing entry in parent. It is remembered so findChildSlot
    * can check it first.
    */
   private static IndexNode getChild(final IndexNode parent, final int pageNumber, final int slot) throws SQLException {
      IndexNodeBase cachedChild = parent.index.getCachedPage(pageNumber * parent.nodeSize);
      if (cachedChild != null) {
         // adopt a cached node whose parent lives at the same offset, drop any other
         if (cachedChild.parent != parent) {
            // A cached node may hold an older object for the same parent page. It is re-attached
            // to this parent so later splits and removals update the live object. A node cached
            // under a parent at another offset is not reused.
            if (cachedChild.parent.nodeOffset == parent.nodeOffset)
               cachedChild.parent = parent;
            else
               cachedChild = null;
         }
      }

      if (cachedChild == null) {
         // The constructor rejects a child at its parent's own offset or deeper than MAX_DEPTH, so
         // a looping page chain surfaces here as an SQLException.
         cachedChild = new IndexNode(parent, pageNumber, slot);
         parent.index.cachePage(cachedChild);
      }

      return (IndexNode) cachedChild;
   }

   private IndexNode(final IndexNode parent, final int pageNumber, final int slot) throws SQLException {
      super(parent, pageNumber * parent.nodeSize);
      this.childIndex = slot;
      this.nodeSize = parent.nodeSize;
      loadNode();
   }

   protected void loadNode() throws SQLException {
      // countBytes and entryData together cover the nodeSize bytes of a page: a 4-byte count, then
      // the entries.
      countBytes = new byte[4];
      entryData = new byte[nodeSize - 4];
      index.getFile().writeIndexedBytes(nodeOffset, countBytes, entryData);

      keyCount = ByteCodec.readInt(countBytes, 0, 4);

      // an empty node or one without a child pointer is a leaf.
      if (keyCount == 0
       || ByteCodec.readInt(entryData, 0, keySize) == 0) {
         // Only the first entry decides the type. A zero child page there makes the whole node a
         // leaf, and an empty node is a leaf too.
         nodeType = LEAF_TYPE;
         return;
      }

      this.nodeType = BRANCH_TYPE;
   }

   /**
    * Scan my entires for any valid data pointers.  For any child nodes found,
    * pass the scanning job down.  For child found out of range, stop the scan.
    *
    * @param keyExpr key expression
    */
   protected void scan(final LongHandler visitor, final Expression keyExpr, final byte[][] keyRange, final int keyLength)
    throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;
      int pos = 0, nodeIndex;
      for (int i = 0; i < keyCount; ++i) {
         // Result bits: 1 the key matches, 2 the range is passed, 4 the key lies before the range.
         // Branches compare against the odd keyRange slots and leaves against the even ones.
         final int cmpRes = compareKey(index, entryData, pos + keySize + keySize, keyLength, keyRange, nodeType == BRANCH_TYPE ? 1 : 0, keyExpr);

         // A branch key is the largest key below it, so a key before the range rules out the whole
         // subtree. Child page 0 is skipped.
         if ((cmpRes & 4) == 0
          && nodeType == BRANCH_TYPE && (nodeIndex = ByteCodec.readInt(entryData, pos, keySize)) > 0)
            getChild(this, nodeIndex, pos).scan(visitor, keyExpr, keyRange, keyLength);

         // The stop test runs after descending, so the child whose largest key lies past the range
         // is still scanned.
         if ((cmpRes & 2) != 0)
            break;

         // Leaves report the record number from the entry's second field.
         if ((cmpRes & 1) != 0 && nodeType == LEAF_TYPE
          && (nodeIndex = ByteCodec.readInt(entryData, pos + keySize, keySize)) > 0)
            visitor.accept(nodeIndex);

         pos += headerRecordCount;
      }
   }

   /**
    * Dump all the keys to a buffer.
    *
    * @throws SQLException if fail to collect keys from this node
    */
   protected final void collectKeys(final IntList keyBuf) throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;
      int nodeIndex, pos = 0;
      // Collects every record number under this node in key order, without filtering. Only numbers
      // greater than 0 are added.
      for (int i = 0; i < keyCount; ++i) {
         if (nodeType == BRANCH_TYPE) {
            nodeIndex = ByteCodec.readInt(entryData, pos, keySize);
            if (nodeIndex > 0)
               getChild(this, nodeIndex, pos).collectKeys(keyBuf);
         } else {
            nodeIndex = ByteCodec.readInt(entryData, pos + keySize, keySize);
            if (nodeIndex > 0)
               keyBuf.add(nodeIndex);
         }

         pos += headerRecordCount;
      }
   }

   /**
    * Remove the key in a record and keep the b-tree consist.
    */
   protected boolean removeKey(final byte[][] keyRange, final int recordNo) throws SQLException {
      final byte[] recordNoB = ByteCodec.intToBytesLE(recordNo);
      return removeFromNode(keyRange, recordNoB, recordNo);
   }

   private boolean removeFromNode(final byte[][] keyRange, final byte[] recordNoB, final int recordNo) throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;
      int pos = 0, nodeIndex;
      for (int i = 0; i < keyCount; ++i) {
         // Branches compare with keyRange[1] and leaves with keyRange[0], starting at the key
         // field after the two pointer fields.
         final int cmpRes = ArrayUtils.compare(entryData, pos + keySize + keySize, keyRange[nodeType == BRANCH_TYPE ? 1 : 0]);
         if (cmpRes >= 0) {
            // Every child whose key is at least the search key is searched, since equal keys may
            // span several children. The first child that removes the record ends the search.
            if (nodeType == BRANCH_TYPE && (nodeIndex = ByteCodec.readInt(entryData, pos, keySize)) > 0) {
               if (getChild(this, nodeIndex, pos).removeFromNode(keyRange, recordNoB, recordNo))
                  return true;
            }

            // Past the search key nothing further can match.
            if (cmpRes > 0)
               break;

            // Among equal keys, only the entry whose record-number field equals recordNoB is
            // removed.
            if (ArrayUtils.compare(entryData, pos + keySize, recordNoB) == 0) {
               removeEntry(pos);
               return true;
            }
         }

         pos += headerRecordCount;
      }
      return false;
   }

   /**
    * Remove an entry at a position in this entryData and keep the b-tree consist.
    *
    * @param pos the position of the entry to remove
    */
   private void removeEntry(final int pos) throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;

      // Shifts the later entries one slot left. Example: keyCount 3, headerRecordCount 20, pos 20
      // moves 20 bytes from offset 40 to offset 20.
      ArrayShift.move(entryData, pos + headerRecordCount, pos, (keyCount - 1) * headerRecordCount - pos);
      // The freed last slot is zeroed so stale bytes are not read as an entry.
      ArrayUtils.clear(entryData, (keyCount - 1) * headerRecordCount, headerRecordCount);

      // save the modified entryData to disk
      keyCount -= 1;
      ByteCodec.writeInt(keyCount, countBytes, 0, 4);
      countDirty = true;
      dataDirty = true;
      // This node is on disk with its shorter list before the parent is touched.
      flush();

      // see if we have to remove this node
      if (keyCount == 0) {
         // yes, remove this node
         nodeType = LEAF_TYPE;

         // An emptied root stays as an empty leaf. An emptied child page is released and its
         // pointer removed from the parent, which may in turn empty and release the parent.
         if (parent != null) {
            // seek index to the node to remove
            index.seekTo(nodeOffset);
            index.updateCache(this);

            // remove the pointer to us in the parent
            ((IndexNode) parent).removeEntry(findChildSlot());
         }
      }
   }

  /**
    * Bulk load the index.
    *
    * @param ds where to read the keys
    */
   protected void bulkLoad(final RecordSource ds) throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;
      final int recordLength = ((DBFTable) index).recordLength;

      // copy keys
      copyRecords(this, ds, index.length, headerRecordCount, recordLength);

      index.moveToRecord(false);
   }

   /**
    * Builds the tree bottom-up from the rows in source order: leaves first, then one branch level
    * per pass. Each full node goes to a new page, and its last key and page number are appended to
    * sortFile as an entry for the level above. The root always ends at node.nodeOffset.
    */
   private final static void copyRecords(final IndexNode node, final RecordSource ds, final int keySize, final int headerRecordCount, final int recordLength)
    throws SQLException {
      // dumbBuf holds one entry in page layout: child page at 0, record number at 4, key at 8. The
      // literal 4 and 8 assume keySize 4.
      final byte[] dumbBuf = new byte[headerRecordCount];
      final SpillBuffer sortFile = new SpillBuffer(dumbBuf.length, ds.rowSize(), 500);
      int pos = 0;
      final byte[] entryData = new byte[node.nodeSize];

      // fill leaf nodes with the rows of the data source, recording each full leaf in the sorting buffer.
      for (int i = 0; i < ds.rowCount(); ++i) {
         // read keys from a row
         ds.readKey(i, dumbBuf, 8);

         // add the record pointer
         ds.readPointer(i, dumbBuf, 4);
         // The record pointer is stored with its 4 bytes reversed from the order the source gives.
         ArrayUtils.reverse(dumbBuf, 4, 4);

         // recordLength is the most entries a node holds. A leaf's child page stays zero, so only
         // bytes from offset 4 on are copied. Entry pos starts at 4 + pos * headerRecordCount,
         // after the node's count.
         if (recordLength > pos) {
            ArrayUtils.copy(dumbBuf, 4, entryData, 4 + pos * headerRecordCount + 4, dumbBuf.length - 4);
            ++pos;
         } else {
            // save what we have now
            ByteCodec.writeInt(pos, entryData, 0, 4);
            // The branch entry for a full leaf takes the key of its last stored row, i - 1, which
            // is the leaf's largest.
            pos = 0;

            // write the leaf to the file
            final int offset = node.index.newPageNumber();
            node.index.getFile().writeBytesAt(offset, entryData);
            ArrayUtils.clear(entryData);

            // read the last row back
            ds.readKey(i - 1, dumbBuf, 8);

            // write the newer branch to the sorting buffer
            ByteCodec.writeInt(offset / node.nodeSize, dumbBuf, 0, 4);
            ByteCodec.writeInt(NIL, dumbBuf, 4, 4);
            // The current row is not stored yet; i is stepped back so the next pass puts it into
            // the emptied leaf.
            sortFile.add(dumbBuf);

            // the row is not stored yet, so move backwards
            i -= 1;
         }
      }

      // The last leaf is the root when no full leaf was recorded, otherwise it goes to a new page.
      final int rootNodeIndex;
      // With no full leaf the single leaf is the root. Otherwise the last leaf gets a new page and
      // joins the leaf level in sortFile; dumbBuf still holds the last row's key. An empty source
      // yields a root with count 0.
      if (sortFile.size() == 0) {
         rootNodeIndex = node.nodeOffset;
         node.index.removePage(rootNodeIndex);
      } else {
         rootNodeIndex = node.index.newPageNumber();
         ByteCodec.writeInt(rootNodeIndex / node.nodeSize, dumbBuf, 0, 4);
         ByteCodec.writeInt(NIL, dumbBuf, 4, 4);
         sortFile.add(dumbBuf);
      }

      ByteCodec.writeInt(pos, entryData, 0, 4);
      node.index.getFile().writeBytesAt(rootNodeIndex, entryData);

      // save upper levels of the b-tree (if any)
      int nextLevelSize;
      if (sortFile.size() > 0) {
         pos = 0;
         // pos and nextLevelSize bound the current level in sortFile, and entries appended in this
         // pass form the level above. The loop ends once a pass appends nothing.
         while ((nextLevelSize = sortFile.size()) > pos) {
            int rowCount = 0;
            ArrayUtils.clear(entryData);

            // put the lower nodes to this level
            for (int i = pos, s = nextLevelSize; i < s; ++i) {
               sortFile.get(i, dumbBuf);

               // Packing works as for leaves, but the whole entry is copied, including the child
               // page. Example: with headerRecordCount 20, the third entry starts at 4 + 2 * 20 =
               // 44.
               if (recordLength > rowCount) {
                  ArrayUtils.copy(dumbBuf, 0, entryData, 4 + rowCount * headerRecordCount, dumbBuf.length);
                  ++rowCount;
               } else {
                  // save what we have now
                  ByteCodec.writeInt(rowCount, entryData, 0, 4);
                  rowCount = 0;

                  // write the node to the file
                  final int offset = node.index.newPageNumber();
                  node.index.getFile().writeBytesAt(offset, entryData);

                  ArrayUtils.clear(entryData);

                  // read the last row back
                  sortFile.get(i - 1, dumbBuf);

                  // write the newer branch to the sorting buffer
                  ByteCodec.writeInt(offset / node.nodeSize, dumbBuf, 0, 4);
                  // Only the page number is replaced. The NIL record number and the last key come
                  // from entry i - 1, which was just read back, and i is stepped back to retry
                  // entry i.
                  sortFile.add(dumbBuf);

                  i -= 1;
               }
            }

            // The last node of the top level becomes the root, otherwise it is recorded for the next level.
            final int offset;
            // Nothing appended means the level fit in one node, which becomes the root at
            // node.nodeOffset.
            if (nextLevelSize == sortFile.size()) {
               offset = node.nodeOffset;
               node.index.removePage(offset);
            } else {
               offset = node.index.newPageNumber();
               ByteCodec.writeInt(offset / node.nodeSize, dumbBuf, 0, 4);
               ByteCodec.writeInt(NIL, dumbBuf, 4, 4);
               sortFile.add(dumbBuf);
            }

            ByteCodec.writeInt(rowCount, entryData, 0, 4);

            // save what we have now
            node.index.getFile().writeBytesAt(offset, entryData);
            // The next pass reads the entries appended during this one.
            pos = nextLevelSize;
         }
      }

      // clear the temporary sorting file
      sortFile.close();
   }

   /**
    * Insert a key into the tree.
    *
    * @param key the new key to insert
    */
   protected boolean insertKey(final byte[][] key, final int recordNo) throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;
      final int recordLength = ((DBFTable) index).recordLength;
      final int mode = index.type != 1 ? 34 : 32;

      int comp = -1, pos = 0, i;
      for (i = 0; i < keyCount; ++i) {
         comp = ArrayUtils.compare(entryData, pos + keySize + keySize, index.length, key[nodeType == BRANCH_TYPE ? 1 : 0]);
         // The insert position is the first entry that the seek mode accepts, or the end when none
         // does. Type 1 indexes use a different mode from the others.
         if ((FilterCondition.seekAscending(comp, mode) & 1) != 0)
            break;

         pos += headerRecordCount;
      }

      if (nodeType == LEAF_TYPE) {
         // For types other than 1, a leaf rejects an equal key; Integer.MAX_VALUE and
         // Integer.MIN_VALUE count as equal. Type 2 returns false, other types throw. An empty
         // leaf keeps comp at -1 and never rejects.
         if (index.type != 1 && (comp == 0 || comp == Integer.MAX_VALUE || comp == Integer.MIN_VALUE)) {
            if (index.type == 2)
               return false;
            throw SQLState.SQLException("Failed to insert a duplicate key of Record " + recordNo, 143360);
         }
         insertAt(pos, key, recordNo);
         return true;
      }

      // A key beyond every branch key goes to the last child. That entry's key is raised to the
      // new key so it stays the largest under the child.
      if (i == this.keyCount) {
         --i;
         pos -= headerRecordCount;

         if (comp != 0) {
            // put the buffer to the entryData
            ArrayUtils.copyInto(key[1], entryData, pos + keySize + keySize, index.length);
            dataDirty = true;
            flush();
         }
      }

      int nodeIndex = ByteCodec.readInt(entryData, pos, keySize);
      if (nodeIndex > 0) {
         IndexNode child = getChild(this, nodeIndex, pos);
         // A full child under a full branch: this branch is rebalanced first, and the insert
         // restarts from the parent, or from this node when it is the root, since the target child
         // may have moved.
         if (child.keyCount == recordLength && keyCount >= recordLength) {
            rebalanceNode(pos);
            return (parent == null ? this : (IndexNode) parent).insertKey(key, recordNo);
         }
         return child.insertKey(key, recordNo);
      }
      // A branch entry without a child page leaves the key uninserted.
      return false;
   }

   /**
    * Insert the record number at a position in this entryData and keep the b-tree consist.
    *
    * @param pos    the position to insert data to
    * @param keyBuf data to insert to this entryData
    */
   private void insertAt(final int pos, final byte[][] keyBuf, final int recordNo) throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;
      final int recordLength = ((DBFTable) index).recordLength;
      // recordNo goes to the record-number field in a leaf and to the child-page field in a
      // branch, so splits pass a page number here. The 4 assumes keySize 4.
      final int keyOffset = nodeType == LEAF_TYPE ? 4 : 0;

      // Shifting keyCount * headerRecordCount - pos bytes moves every later entry one slot right.
      if (recordLength > keyCount) {
         // move everything behind the position down one block
         ArrayShift.move(entryData, pos, pos + headerRecordCount, keyCount * headerRecordCount - pos);

         // insert the key (node index or row index)
         ByteCodec.writeInt(recordNo, entryData, pos + keyOffset, keySize);

         // insert key
         ArrayUtils.copyInto(keyBuf[nodeType == LEAF_TYPE ? 0 : 1], entryData, pos + keySize + keySize, index.length);

         // save the modified entryData to disk
         ++keyCount;
         ByteCodec.writeInt(keyCount, countBytes, 0, 4);
         countDirty = true;
         dataDirty = true;
         flush();
      } else {
         // After the split, the insert restarts from the parent, or from this node when it was the
         // root, because the position may now lie in the new right node.
         splitNode(pos);
         (parent == null ? this : (IndexNode) parent).insertKey(keyBuf, recordNo);
      }
   }

   /**
    * Split a full entryData in two nodes.
    *
    * @param pos position in this entryData where the insertion to leaf node failed.
    */
   private void splitNode(final int pos) throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;
      final int recordLength = ((DBFTable) index).recordLength;

      // splitPos is a slot index, adjusted so neither half is empty. Example: keyCount 10 with an
      // insert at slot 4 gives 5 and 5; slot 0 gives 1 and slot 10 gives 9.
      int splitPos = pos / headerRecordCount;
      if (splitPos == 0)
         ++splitPos; // do not leave the node blank
      else if (splitPos == keyCount)
         --splitPos;
      else if (splitPos < keyCount - 1)
         ++splitPos; // spread to two sub-nodes

      // spawn another node
      final int rightKeyCount = keyCount - splitPos;
      final byte[] rightData = new byte[entryData.length];
      ArrayUtils.copy(entryData, splitPos * headerRecordCount, rightData, 0, rightKeyCount * headerRecordCount);

      // countBytes is reused: first for the right node's count, then for the left node's, then for
      // this node's own.
      ByteCodec.writeInt(rightKeyCount, countBytes, 0, 4);
      int rightPos = this.index.newPageNumber();
      this.index.getFile().writeBuffers(rightPos, countBytes, rightData);

      // trim unwanted keys
      ArrayUtils.clear(entryData, splitPos * headerRecordCount, rightKeyCount * headerRecordCount);

      // the previous root node is full
      if (parent == null) {
         // spawn another node
         ByteCodec.writeInt(splitPos, countBytes, 0, 4);
         // A full root keeps its page. Both halves move to new pages, and the root becomes a
         // branch with two entries, each pointing to a half with that half's largest key.
         int leftPos = this.index.newPageNumber();
         this.index.getFile().writeBuffers(leftPos, countBytes, entryData);

         // the root becomes a branch pointing to the two new nodes
         keyCount = 2;
         nodeType = BRANCH_TYPE;
         ByteCodec.writeInt(leftPos / nodeSize, entryData, 0, keySize);
         ByteCodec.writeInt(NIL, entryData, keySize, keySize);
         // This copy must precede the writes to slot 1 below, since with splitPos 2 the left
         // half's last key lives in slot 1. The two writes above touch only slot 0's pointer
         // fields.
         ArrayUtils.copy(entryData, (splitPos - 1) * headerRecordCount + keySize + keySize, entryData, keySize + keySize, this.index.length);
         ByteCodec.writeInt(rightPos / nodeSize, entryData, headerRecordCount, keySize);
         ByteCodec.writeInt(NIL, entryData, headerRecordCount + keySize, keySize);
         ArrayUtils.copy(rightData, (rightKeyCount - 1) * headerRecordCount + keySize + keySize, entryData, headerRecordCount + keySize + keySize, index.length);

         // trim unwanted keys
         ArrayUtils.clear(entryData, 2 * headerRecordCount, (splitPos - 2) * headerRecordCount);
      } else {
         // one node is full, the upper branch node takes the last key of this node
         int slot = findChildSlot();

         // The parent entry for this node takes the left half's last key. The right node is then
         // inserted after it, with its own last key and its page number as recordNo.
         ArrayUtils.copy(entryData, (splitPos - 1) * headerRecordCount + keySize + keySize, parent.entryData, slot + keySize + keySize, this.index.length);

         parent.dataDirty = true;
         parent.flush();

         // insert the new right node behind us in the parent
         byte[][] nodeKeys = new byte[2][];
         nodeKeys[1] = nodeKeys[0] = ArrayUtils.subArray(rightData, (rightKeyCount - 1) * headerRecordCount + keySize + keySize, index.length);
         ((IndexNode) parent).insertAt(slot + headerRecordCount, nodeKeys, rightPos / nodeSize);

         this.keyCount = splitPos;
      }

      // we always need to flush the changes.
      ByteCodec.writeInt(this.keyCount, countBytes, 0, 4);
      // Both paths leave this node's changed count and entries to be written here.
      countDirty = true;
      dataDirty = true;
      flush();
   }

   private void rebalanceNode(final int pos) throws SQLException {
      final int headerRecordCount = ((DBFTable) index).headerRecordCount;

      // Runs on a full branch whose target child is also full. One side moves to a new node, and a
      // single entry here points to it.
      int splitPos = pos / headerRecordCount;
      // Example: keyCount 10, pos at slot 2. Slots 3–9 move to a new right node, slot 3 points to
      // it, and keyCount becomes 4.
      if (splitPos < keyCount / 2) {
         // extract a sub-branch
         ++splitPos;

         final int rightKeyCount = keyCount - splitPos;
         final byte[] rightData = new byte[entryData.length];
         ArrayUtils.copy(entryData, splitPos * headerRecordCount, rightData, 0, rightKeyCount * headerRecordCount);

         ByteCodec.writeInt(rightKeyCount, countBytes, 0, 4);
         final int rightPos = this.index.newPageNumber();
         this.index.getFile().writeBuffers(rightPos, countBytes, rightData);

         // trim unwanted keys
         ArrayUtils.clear(entryData, splitPos * headerRecordCount, rightKeyCount * headerRecordCount);

         // point to the new sub-branch with its last key
         ByteCodec.writeInt(rightPos / nodeSize, entryData, splitPos * headerRecordCount, keySize);
         // The pointer entry carries the moved side's last key, so it stays the largest key under
         // its child.
         ByteCodec.writeInt(NIL, entryData, splitPos * headerRecordCount + keySize, keySize);
         ArrayUtils.copy(rightData, (rightKeyCount - 1) * headerRecordCount + keySize + keySize, entryData, splitPos * headerRecordCount + keySize + keySize, index.length);

         // update the modified entryData count
         this.keyCount = splitPos + 1;
      } else {
         // extract a left node, shift any key between split position and the current position in front of the entryData.
         final int leftKeyCount = keyCount - splitPos;
         final byte[] leftData = new byte[entryData.length];
         ArrayUtils.copy(entryData, 0, leftData, 0, splitPos * headerRecordCount);

         ByteCodec.writeInt(splitPos, countBytes, 0, 4);
         final int leftPos = this.index.newPageNumber();
         this.index.getFile().writeBuffers(leftPos, countBytes, leftData);

         // prepare the right entryData
         ArrayShift.move(entryData, splitPos * headerRecordCount, headerRecordCount, leftKeyCount * headerRecordCount);

         // Zeroes the old slots past the shifted entries.
         ArrayUtils.clear(entryData, (leftKeyCount + 1) * headerRecordCount, (splitPos - 1) * headerRecordCount);

         // point to the new left node with its last key
         ByteCodec.writeInt(leftPos / nodeSize, entryData, 0, keySize);
         ByteCodec.writeInt(NIL, entryData, keySize, keySize);
         ArrayUtils.copy(leftData, (splitPos - 1) * headerRecordCount + keySize + keySize, entryData, keySize + keySize, index.length);

         // update the modified entryData count
         this.keyCount = leftKeyCount + 1;
      }

      // update and save our new entryData
      ByteCodec.writeInt(keyCount, countBytes, 0, 4);
      countDirty = true;
      dataDirty = true;
      flush();
   }
}
