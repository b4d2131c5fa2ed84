/*
 * Represents one B-tree node of a DBF index file that spans pageCount fixed-size pages. loadNode
 * splits the stored bytes into an 8-byte header (key count, next page) and entryData, an array of
 * maxKeyLength-byte slots, each a keySize pointer followed by the key bytes. It then classifies
 * the node as leaf or branch. A leaf's pointers are record numbers; a branch's are child page
 * numbers, with one extra trailing pointer after the last key. scan, collectKeys, searchKey and
 * insertKey recurse through loadChild, which reuses the index's page cache and links each child to
 * the node it was reached from. Splits and releases find this node's pointer in the parent through
 * indexInParent, write through flush, and keep the page chain that starts at childEnd linked.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.expression.Expression;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.FilterCondition;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

/**
 * Node of a b-tree index
 */
class IndexNode6 extends IndexNodeBase {
  /**
   * Zero type value: nodeType keeps it until loadNode classifies the page, and OR-ing it with a
   * type leaves that type unchanged.
   */
  static final int FLAG_NONE = 0x00;
  /** Leaf node of an index btree */
  private static final int TYPE_LEAF = 1;
  /** Branch node of an index btree */
  private static final int TYPE_BRANCH = 2;

  /**
   * Decides whether slot pointers are record numbers (leaf) or child page numbers (branch), and
   * whether a trailing pointer follows the last key.
   */
  private int nodeType = FLAG_NONE;

  /** Number of pages in one node */
  private int pageCount;
  /** Index node size, in bytes */
  private int pageSize;
  /** Next node in this btree */
  private int nextPage;
  /** Offset of this node at parent node */
  private int cachedOffset;

  /**
   * Returns the byte offset in the parent's entryData of the slot whose pointer equals this node's
   * page number (nodeOffset / pageSize). The cachedOffset hint is tried first; otherwise keyCount
   * + 1 slots are scanned. Callers must use this before changing nodeOffset. It throws with code
   * 143360 when there is no parent or no slot matches.
   */
  private final int indexInParent() throws SQLException {
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;
    if (parent == null) {
      throw SQLState.SQLException("Please reindex index expression " + index.expressionText
          + ": Failed to find his parent node for a child index node at:" + nodeOffset, 143360);
    }
    if (cachedOffset <= parent.keyCount
        && nodeOffset / pageSize == ByteCodec.readInt(parent.entryData, cachedOffset, parent.keySize)) {
      return cachedOffset;
    }
    // The page number is encoded little-endian so it can be compared byte-wise with the stored
    // pointer.
    final byte[] thisPosition = ByteCodec.intToBytesLE(nodeOffset / pageSize);
    cachedOffset = 0;
    // The bound is <= so that the trailing rightmost-child slot at keyCount * maxKeyLength is
    // checked too.
    for (int i = 0; i <= parent.keyCount; i++) {
      if (ArrayUtils.compare(parent.entryData, cachedOffset, parent.keySize, thisPosition) == 0) {
        return cachedOffset;
      }
      cachedOffset += maxKeyLength;
    }
    throw SQLState.SQLException("Please reindex index expression " + index.expressionText
        + ": Failed to find a child node at:" + nodeOffset + " in his parent node.", 143360);
  }

  protected IndexNode6(DbfIndexFile index, int pageCount, int pageSize) throws SQLException {
    super(index);
    this.pageCount = pageCount;
    this.pageSize = pageSize;
    loadNode();
  }

  /**
   * Returns the node at page pageIndex under parent. A cached node whose parent object differs is
   * relinked when that parent sits at the same offset; otherwise it is dropped and the page is
   * reread, so parent links match the path actually walked.
   */
  private static IndexNode6 loadChild(final IndexNode6 parent, final int pageIndex, final int offset)
      throws SQLException {
    // Byte position is page number times pageSize; page 3 with 512-byte pages starts at 1536.
    final int position = pageIndex * parent.pageSize;
    IndexNodeBase node = parent.index.getCachedPage(position);
    if (node != null && node.parent != parent) {
      if (node.parent.nodeOffset == parent.nodeOffset) {
        node.parent = parent;
      }
      else {
        node = null;
      }
    }
    if (node == null) {
      node = new IndexNode6(parent, pageIndex, offset);
      parent.index.cachePage(node);
    }
    return (IndexNode6) node;
  }

  private IndexNode6(final IndexNode6 parentNode, final int childIndex, final int offset) throws SQLException {
    super(parentNode, childIndex * parentNode.pageSize);
    // offset is this node's slot in the parent, kept as the first guess for indexInParent.
    this.cachedOffset = offset;
    this.pageCount = parentNode.pageCount;
    this.pageSize = parentNode.pageSize;
    loadNode();
  }

  // Loads this node and detects whether it is a leaf or a branch node
  protected void loadNode() throws SQLException {
    // keyCount  nextPage
    countBytes = new byte[8];
    // The 8 header bytes plus entryData cover the whole node of pageCount pages.
    entryData = new byte[pageSize * pageCount - 8];
    // Load data at once
    index.getFile().writeIndexedBytes(nodeOffset, countBytes, entryData);
    // The header holds the key count and then the next page number, which links pages into the
    // chain headed by childEnd.
    keyCount = ByteCodec.readInt(countBytes, 0, 4);
    nextPage = ByteCodec.readInt(countBytes, 4, 4);
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;

    // check if keyCount is valid
    if (keyCount > ((DbfIndexFile) index).keyOffset) {
      // A count above keyOffset, which insertKey treats as the key capacity, is discarded and the
      // node becomes an empty leaf.
      keyCount = 0;
      nodeType = TYPE_LEAF;
      return;
    }
    else if (keyCount == ((DbfIndexFile) index).keyOffset && keyCount * maxKeyLength + this.keySize > entryData.length) {
      nodeType = TYPE_LEAF;
      return;
    }
    else if (ByteCodec.readInt(entryData, keyCount * maxKeyLength, this.keySize) == 0) {
      nodeType = TYPE_LEAF;
      return;
    }
    else {
      // detect leaf node
      nodeType = TYPE_LEAF;

      // check if this is leaf-node or branch-node
      // check reference record;
      int refRecord = 0;
      // This is the last position a child page may start at; pointers past it cannot name a real
      // page.
      final long channelSize = index.getFile().getLength() - pageSize;
      // Every pointer, trailing one included, must name an existing page for a branch; one bad
      // pointer makes it a leaf and zeroes its trailing slot in memory.
      for (int i = keyCount; i >= 0; i--) {
        refRecord = ByteCodec.readInt(entryData, i * maxKeyLength, this.keySize);
        if (refRecord <= 0 || refRecord * pageSize > channelSize) {
          ByteCodec.writeInt(0, entryData, keyCount * maxKeyLength, this.keySize);
          return;
        }
      }
      nodeType = TYPE_BRANCH;
    }
  }

  // ************************************************************************
  // * Code relative with b-tree search
  // ************************************************************************

  protected void scan(final LongHandler visitor, final Expression expression, final byte[][] recordBuffers,
      final int expressionCount) throws SQLException {
    // Reports matching record numbers to visitor in key order. compareKey returns bit flags: 4
    // means the slot's left child holds nothing wanted, 2 means the key is past the upper bound,
    // and 1 means the key matches. Branch slots are compared with onlyKey set.
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;
    int offset = 0;
    int result, nodeIndex, onlyKey;
    for (int i = 0; i < keyCount; i++, offset += maxKeyLength) {
      onlyKey = nodeType == TYPE_BRANCH ? 1 : 0;
      result = compareKey(index, entryData, offset + keySize, expressionCount, recordBuffers, onlyKey, expression);
      // Add left child node first
      if ((result & 4) == 0 && nodeType == TYPE_BRANCH
          && (nodeIndex = ByteCodec.readInt(entryData, offset, keySize)) > 0) {
        // The left child is walked before this key's own bound check, so smaller keys are reported
        // first.
        loadChild(this, nodeIndex, offset).scan(visitor, expression, recordBuffers, expressionCount);
      }
      // detect upper bound of a SQL clause
      if ((result & 2) != 0) {
        // Stopping here also skips the remaining slots and the rightmost child.
        return;
      }
      // Deal with this node (only when is leaf node)
      if ((result & 1) != 0 && nodeType == TYPE_LEAF
          && (nodeIndex = ByteCodec.readInt(entryData, offset, keySize)) > 0) {
        visitor.accept(nodeIndex);
      }
    }
    // Add last right child node
    if (nodeType == TYPE_BRANCH) {
      // offset now points past the last key, where a branch keeps its rightmost child pointer.
      nodeIndex = ByteCodec.readInt(entryData, offset, keySize);
      loadChild(this, nodeIndex, offset).scan(visitor, expression, recordBuffers, expressionCount);
    }
  }

  /**
   * Adds every record number of this subtree in slot order, skipping non-positive leaf pointers; a
   * branch recurses into each child and then the rightmost one.
   */
  protected final void collectKeys(final IntList set) throws SQLException {
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;
    int nodeIndex;
    int offset = 0;
    for (int i = 0; i < keyCount; i++, offset += maxKeyLength) {
      if ((nodeIndex = ByteCodec.readInt(entryData, offset, keySize)) > 0) {
        if (nodeType == TYPE_LEAF) {
          set.add(nodeIndex);
        }
        else {
          loadChild(this, nodeIndex, offset).collectKeys(set);
        }
      }
    }
    // Add last right child node
    if (nodeType == TYPE_BRANCH) {
      nodeIndex = ByteCodec.readInt(entryData, offset, keySize);
      loadChild(this, nodeIndex, offset).collectKeys(set);
    }
  }

  /**
   * Removes an expression key
   */
  protected boolean removeKey(final byte[][] recordBuffers, final int recordNum) throws SQLException {
    // The record number is encoded little-endian like stored pointers, so a leaf can match it
    // byte-wise.
    return searchKey(recordBuffers, ByteCodec.intToBytesLE(recordNum), recordNum);
  }

  /**
   * Finds the leaf slot whose key matches the record's key bytes and whose pointer equals
   * recordKeyBytes, and removes it. Branch slots compare against recordBuffers[1] and leaf slots
   * against recordBuffers[0]. A branch tries each child whose separator compares >= 0, in order,
   * and then the rightmost child, stopping at the first success.
   */
  private boolean searchKey(byte[][] recordBuffers, byte[] recordKeyBytes, int recordNum) throws SQLException {
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;
    boolean rclt = false;
    int offset = 0, i;
    for (i = 0; i < keyCount; i++, offset += maxKeyLength) {
      int result = compareBytes(index, entryData, offset + keySize, index.length, recordBuffers[nodeType == TYPE_BRANCH ? 1
          : 0]);
      if (nodeType == TYPE_LEAF) {
        if (result > 0) {
          // keys are sorted, no match can follow
          break;
        }
        else if (result != 0) {
          // The key differs, so this slot is skipped and the search goes on to the next.
          continue;
        }
        // Equal keys may repeat, so the pointer must also equal the record number before removing.
        if (ArrayUtils.compare(entryData, offset, recordKeyBytes) == 0) {
          removeEntry(offset);
          return true;
        }
      }
      else {
        // detect left child node that may contains record
        int nodeIndex;
        if (result >= 0 && ((nodeIndex = ByteCodec.readInt(entryData, offset, keySize)) > 0)) {
          if (rclt = loadChild(this, nodeIndex, offset).searchKey(recordBuffers, recordKeyBytes, recordNum)) {
            return true;
          }
          // else search next node
        }
      }
    }
    // Detect right child node that may contains record
    if (i == keyCount && nodeType == TYPE_BRANCH) {
      int nodeIndex;
      nodeIndex = ByteCodec.readInt(entryData, offset, keySize);
      rclt = loadChild(this, nodeIndex, offset).searchKey(recordBuffers, recordKeyBytes, recordNum);
    }
    return rclt;
  }

  /**
   * Deletes the slot at offset by shifting later slots left by one slot; in a branch the trailing
   * pointer moves too. Example: leaf, maxKeyLength 12, keyCount 3, offset 12 moves 12 bytes from
   * 24 to 12 and clears bytes 24..35. An emptied leaf is cleared, flushed and removed from its
   * parent, which can release the parent in turn.
   */
  private void removeEntry(int offset) throws SQLException {
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;

    if (nodeType == TYPE_LEAF) {
      // remove it
      ArrayShift.move(entryData, offset + maxKeyLength, offset, (keyCount - 1) * maxKeyLength - offset);
      ArrayUtils.clear(entryData, (keyCount - 1) * maxKeyLength, maxKeyLength);
    }
    else {
      ArrayShift.move(entryData, offset + maxKeyLength, offset, (keyCount - 1) * maxKeyLength - offset + keySize);
      ArrayUtils.clear(entryData, (keyCount - 1) * maxKeyLength + keySize, maxKeyLength);
    }
    keyCount--;
    // Never store a negative key count
    ByteCodec.writeInt(keyCount >= 0 ? keyCount : 0, countBytes, 0, 4);

    // Release this page when it has no more keys
    boolean released = (keyCount == 0 && nodeType == TYPE_LEAF) || keyCount < 0;
    if (released) {
      ArrayUtils.clear(entryData);
      keyCount = 0;
      nodeType = FLAG_NONE | TYPE_LEAF;
    }
    // Both header and entries are marked changed so that flush writes both.
    countDirty = true;
    dataDirty = true;
    flush();

    if (released && parent != null) {
      int indexOffset = indexInParent();
      // Only a pointer among the keyed slots is removed from the parent; a node reached through
      // the parent's trailing pointer leaves the parent unchanged.
      if (indexOffset >= 0 && indexOffset < parent.keyCount * maxKeyLength) {
        ((IndexNode6) parent).removeEntry(indexOffset);
        this.index.seekTo(nodeOffset);
        this.index.updateCache(this);

        // Unlinks this page from the nextPage chain. If this page heads it at childEnd, the head
        // moves to its successor. Otherwise the chain is walked from childEnd to find its
        // predecessor.
        if (((DbfIndexFile) index).childEnd == (nodeOffset / pageSize)) {
          ((DbfIndexFile) index).setChildEnd(this.nextPage);
        }
        else {
          int flagOffset = ((DbfIndexFile) index).childEnd;
          // Pages already visited, starting with this one, end the walk, so a cyclic chain cannot
          // loop forever.
          IntList nodeIndexes = new IntList(100);
          nodeIndexes.add(nodeOffset / pageSize);
          for (IndexNode6 node; flagOffset > 0 && !nodeIndexes.contains(flagOffset); flagOffset = node.nextPage) {
            nodeIndexes.add(flagOffset);
            node = loadChild(this, flagOffset, 0);
            if (node.parent == this) {
              this.index.updateCache(this);
            }
            // The predecessor now skips this page and its header is written at once; it also takes
            // over childStart if this page held it.
            if (node.nextPage == nodeOffset / pageSize) {
              node.nextPage = this.nextPage;
              ByteCodec.writeInt(node.nextPage, node.countBytes, 4, 4);
              node.flush();
              if (((DbfIndexFile) index).childStart == (nodeOffset / pageSize)) {
                ((DbfIndexFile) index).setChildStart(flagOffset);
              }
              break;
            }
          }
        }
      }
    }

  }

  // ************************************************************************
  // * Code relative with b-tree insert
  // ************************************************************************

  /**
   * Insert a expression key
   */

  protected boolean insertKey(final byte[][] recordBuffers, final int recordNum) throws SQLException {
    // Inserts the key in recordBuffers[0] for recordNum. The loop stops at the first slot for
    // which seekAscending returns bit 1 under compareMode (32 for index type 1, else 34). offset
    // then marks the insertion slot, or the slot past the last key, and result holds the last
    // comparison made.
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;
    final int keyOffset = ((DbfIndexFile) index).keyOffset;

    final int compareMode = index.type != 1 ? 34 : 32;
    int result = -1;
    int offset = 0;
    for (int i = 0; i < keyCount; i++, offset += maxKeyLength) {
      result = compareBytes(index, entryData, offset + keySize, index.length, recordBuffers[0]);

      if ((FilterCondition.seekAscending(result, compareMode) & 1) != 0) {
        break;
      }
    }
    // insert key
    if (nodeType == TYPE_LEAF) {
      // duplicate keys are only allowed for index type 1
      if (index.type != 1 && (result == 0 || result == Integer.MAX_VALUE || result == Integer.MIN_VALUE)) {
        // An equal result (0, Integer.MAX_VALUE or Integer.MIN_VALUE) is a duplicate: type 2
        // returns false, and other types except 1 throw with code 143360.
        if (index.type == 2) {
          return false;
        }
        throw SQLState.SQLException("Failed to insert a duplicate key of Record " + recordNum, 143360);
      }
      // Below keyOffset keys the leaf still has room.
      if (keyOffset > keyCount) {
        // insert entry
        insertAt(offset, recordBuffers[0], recordNum);
        return true;
      }
      // if this is a leaf node
      splitNode(offset);
      // After the split this node holds the right half, or has become a one-key root branch. The
      // insert therefore restarts from the parent, or from this node at the root.
      return (parent == null ? this : (IndexNode6) parent).insertKey(recordBuffers, recordNum);
    }
    else {
      // else if this is a branch node
      int nodeIndex = ByteCodec.readInt(entryData, offset, keySize);

      // A non-positive child pointer makes the insert fail with false.
      if (nodeIndex > 0) {
        IndexNode6 node = loadChild(this, nodeIndex, offset);
        // split this node first when the child is full and this node is nearly full
        if ((node.keyCount == keyOffset || (node.nodeType == TYPE_BRANCH && node.keyCount == keyOffset - 1))
            && keyCount >= keyOffset - 1) {
          // Splitting top-down, while this node is near full and the child is full (keyOffset keys
          // for a leaf, keyOffset - 1 for a branch), leaves room here for the separator that a
          // child split pushes up.
          splitNodeBalanced(offset);
          return (parent == null ? this : (IndexNode6) parent).insertKey(recordBuffers, recordNum);
        }
        return node.insertKey(recordBuffers, recordNum);
      }
      else {
        return false;
      }
    }
  }

  /**
   * insert a entry into this node
   * <p>
   * this page must not be full
   */
  private void insertAt(int offset, byte[] key, int recordNum) throws SQLException {
    // Opens a slot at offset by shifting later slots right by maxKeyLength, then writes recordNum
    // and the index.length key bytes. In a branch the shift moves the old pointer at offset one
    // slot right, so the new pointer becomes its left neighbour. Example: leaf, keyCount 2,
    // maxKeyLength 12, offset 12 moves 12 bytes from 12 to 24.
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;
    // make room for the new entry
    if (nodeType == TYPE_BRANCH) {
      ArrayShift.move(entryData, offset, offset + maxKeyLength, keyCount * maxKeyLength + keySize - offset);
    }
    else {
      ArrayShift.move(entryData, offset, offset + maxKeyLength, keyCount * maxKeyLength - offset);
    }

    ByteCodec.writeInt(recordNum, entryData, offset, keySize);
    ArrayUtils.copyInto(key, entryData, offset + keySize, index.length);
    keyCount++;
    ByteCodec.writeInt(keyCount, countBytes, 0, 4);
    countDirty = true;
    dataDirty = true;
    flush();
  }

  /**
   * Splits a full node at midKey. The first midKey slots are written back to the old page, the
   * rest stay here for a new page, and the last key of the left half becomes the separator in the
   * parent or in a new root.
   */
  private void splitNode(int offset) throws SQLException {
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;
    int midKey = offset / maxKeyLength;
    // midKey starts at the insertion slot and advances by one only while it is below keyCount - 1.
    // With keyCount 10, slot 0 gives 1 (1 left, 9 right), slot 4 gives 5, and slot 9 stays 9.
    if (midKey == 0) {
      midKey++;
    }
    else {
      if (midKey != keyCount && (midKey < keyCount - 1)) {
        midKey++;
      }
    }
    int rightPart = keyCount - midKey;
    byte[] tmpData = new byte[entryData.length];

    int oldPagePosition = nodeOffset;
    // Delete old page from free page queue
    index.removePage(nodeOffset);
    // Get free page position
    int newPagePosition = index.newPageNumber();

    // The left half goes to the old page with count midKey; the header's nextPage bytes are
    // written unchanged.
    ArrayUtils.copy(entryData, 0, tmpData, 0, midKey * maxKeyLength);
    // Set key count
    ByteCodec.writeInt(midKey, countBytes, 0, 4);
    index.getFile().writeBuffers(oldPagePosition, countBytes, tmpData);

    // This object keeps the right half at the front of entryData and clears the vacated tail.
    ArrayShift.move(entryData, midKey * maxKeyLength, 0, rightPart * maxKeyLength);
    ArrayUtils.clear(entryData, rightPart * maxKeyLength, midKey * maxKeyLength);

    keyCount = rightPart;
    ByteCodec.writeInt(keyCount, countBytes, 0, 4);
    // The new page is pushed on the front of the chain: it links to the old childEnd and becomes
    // childEnd.
    nextPage = ((DbfIndexFile) index).childEnd;
    ByteCodec.writeInt(nextPage, countBytes, 4, 4);
    ((DbfIndexFile) index).setChildEnd(newPagePosition / pageSize);

    // If index this node is a root node
    if (parent == null) {
      // First create one new page for this
      index.getFile().writeBuffers(newPagePosition, countBytes, entryData);
      // Set first key
      ByteCodec.writeInt(oldPagePosition / pageSize, entryData, 0, this.keySize);
      // At the root, the right half is already on the new page, and this object is reused as a
      // root: the old page with the left half's last key as separator, then the new page as the
      // trailing child.
      ArrayUtils.copy(tmpData, (midKey - 1) * maxKeyLength + this.keySize, entryData, this.keySize, index.length);
      // Set second key
      ByteCodec.writeInt(newPagePosition / pageSize, entryData, maxKeyLength, this.keySize);
      ArrayUtils.clear(entryData, maxKeyLength + keySize, (keyCount - 2) * maxKeyLength + index.length);

      // set new position as root node position
      this.nodeOffset = index.newPageNumber();

      // Set record number
      ((DbfIndexFile) index).setRecordNumber(this.nodeOffset);
      // Set key count
      keyCount = 1;
      // The root is placed on another fresh page, passed to setRecordNumber, and pushed on the
      // chain like the split page.
      ByteCodec.writeInt(keyCount, countBytes, 0, 4);
      nextPage = ((DbfIndexFile) index).childEnd;
      ByteCodec.writeInt(nextPage, countBytes, 4, 4);
      ((DbfIndexFile) index).setChildEnd(this.nodeOffset / pageSize);

      // The reused object becomes a branch, so later inserts descend instead of adding leaf
      // entries.
      nodeType = FLAG_NONE | TYPE_BRANCH;
    }
    else {
      // The separator is the left half's last key, read from tmpData.
      byte[] parentKey = ArrayUtils.subArray(tmpData, (midKey - 1) * maxKeyLength + this.keySize, index.length);

      // This lookup must happen before nodeOffset changes, since indexInParent matches on the old
      // page number.
      int parentOffset = indexInParent();
      this.nodeOffset = newPagePosition;
      // The parent slot is redirected to the new page; insertAt then shifts it right and puts the
      // old page and separator in front, so the left half precedes the right.
      ByteCodec.writeInt(this.nodeOffset / pageSize, ((IndexNode6) parent).entryData, parentOffset, this.keySize);

      // insert new parent key
      ((IndexNode6) parent).insertAt(parentOffset, parentKey, oldPagePosition / pageSize);
      parentOffset += maxKeyLength;
    }
    countDirty = true;
    dataDirty = true;
    flush();
  }

  /**
   * Splits a branch before an insert descends, picking midKey from the insertion slot: past 2/3 of
   * keyCount gives keyCount*2/3, past 1/3 gives keyCount/2, otherwise keyCount/3, and 1 becomes 2.
   * With keyCount 9, slot 7 gives 6, slot 4 gives 4 and slot 2 gives 3; with keyCount 4, slot 0
   * gives 2.
   */
  private void splitNodeBalanced(int offset) throws SQLException {
    final int maxKeyLength = ((DbfIndexFile) index).maxKeyLength;
    final int keyOffset = ((DbfIndexFile) index).keyOffset;

    int midKey = offset / maxKeyLength;
    if (midKey > keyCount * 2 / 3) {
      midKey = keyCount * 2 / 3;
    }
    else if (midKey > keyCount / 3) {
      midKey = keyCount / 2;
    }
    else {
      midKey = keyCount / 3;
    }
    if (midKey == 1) {
      midKey = 2;
    }
    int rightPart = keyCount - midKey;

    byte[] tmpData = new byte[entryData.length];
    int oldPagePosition = nodeOffset;
    // Delete old page from free page queue
    index.removePage(nodeOffset);
    // Get free page position
    int newPagePosition = index.newPageNumber();
    // The old page keeps midKey - 1 keys plus slot midKey - 1's pointer as its trailing child;
    // that slot's key is the separator.
    ArrayUtils.copy(entryData, 0, tmpData, 0, midKey * maxKeyLength + keySize - maxKeyLength);
    // Set key count
    ByteCodec.writeInt(midKey - 1, countBytes, 0, 4);
    index.getFile().writeBuffers(oldPagePosition, countBytes, tmpData);
    nextPage = ((DbfIndexFile) index).childEnd;
    ByteCodec.writeInt(nextPage, countBytes, 4, 4);
    ((DbfIndexFile) index).setChildEnd(newPagePosition / pageSize);

    // When this node sits at index.position2, the new page is handed to setRecordNumber, the same
    // call splitNode makes for a new root.
    if (index.position2 == nodeOffset) {
      // set new position as root node position
      ((DbfIndexFile) index).setRecordNumber(newPagePosition);
    }
    if (parent != null) {
      // This lookup must happen before nodeOffset changes; the parent's pointer is then redirected
      // to the new page.
      int parentOffset = indexInParent();
      this.nodeOffset = newPagePosition;
      ByteCodec.writeInt(this.nodeOffset / pageSize, ((IndexNode6) parent).entryData, parentOffset, this.keySize);
    }
    else {
      this.nodeOffset = newPagePosition;
    }

    // When the parent has room, the separator moves up and this node keeps only the slots after
    // it. indexInParent is called again because the pointer now names the new page.
    if (parent != null && parent.keyCount < keyOffset - 1 && indexInParent() >= 0) {
      byte[] parentKey = ArrayUtils.subArray(entryData, (midKey - 1) * maxKeyLength + this.keySize, index.length);
      ArrayShift.move(entryData, midKey * maxKeyLength, 0, rightPart * maxKeyLength + keySize);
      ArrayUtils.clear(entryData, rightPart * maxKeyLength + keySize, midKey * maxKeyLength);

      ((IndexNode6) parent).insertAt(indexInParent(), parentKey, oldPagePosition / pageSize);
      // insertAt in the parent shifted this node's pointer one slot right, so the hint follows it.
      cachedOffset += maxKeyLength;
      keyCount = rightPart;
    }
    else {
      // Otherwise the separator stays here: slot midKey - 1 moves to the front with its pointer
      // set to the old page, making the left half this node's first child, with rightPart + 1
      // keys.
      ArrayShift.move(entryData, (midKey - 1) * maxKeyLength, 0, (rightPart + 1) * maxKeyLength + keySize);
      ByteCodec.writeInt(oldPagePosition / pageSize, entryData, 0, this.keySize);
      ArrayUtils.clear(entryData, (rightPart + 1) * maxKeyLength + keySize, (midKey - 1) * maxKeyLength);
      keyCount = (rightPart + 1);
    }
    ByteCodec.writeInt(keyCount, countBytes, 0, 4);

    countDirty = true;
    dataDirty = true;
    flush();
  }
}
