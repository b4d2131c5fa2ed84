/*
 * Keeps one page of a disk-resident B-tree index in memory and searches or changes it in place.
 * Searches (scan, lookupValue, collectKeys) walk down through inner entries, loading children
 * through loadChild, which reuses cached pages and rebinds their parent link. insertKey descends
 * to a leaf and insertEntry adds the entry there; a full node is split by splitNode, which may
 * first make room in a full parent with rebalanceNode, so splits can climb to the root. removeKey
 * deletes the entry matching both key and record number and unlinks pages that become empty.
 * fillLeaves builds a whole tree bottom-up, writing leaf pages first and then one upper level per
 * pass from a spill buffer of each page's last key.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.SpillBuffer;
import com.dorlafen.data.Expression;
import com.dorlafen.data.RecordSource;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.FilterCondition;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

/**
 * One page of the index tree: a 12-byte header (flags, key count, previous and next page) and up
 * to 500 bytes of entries, each a key of index.length bytes followed by a reference of keySize
 * bytes. Entries stay in ascending key order. An inner entry points to a child page and carries
 * that child's last key.
 */
class IndexNode4 extends IndexNodeBase {

  /**
   * Header flag bits, tested with masks: 1 marks the root, 2 a leaf, and 0 an inner page that is
   * not the root.
   */
  protected static final int FLAG_NONE = 0;
  protected static final int FLAG_ROOT = 1;
  protected static final int FLAG_LEAF = 2;

  /**
   * childIndex is a hint: the byte offset of this node's entry inside the parent's entryData,
   * checked and refreshed by findChildSlot.
   */
  private int childIndex, nodeFlags = FLAG_NONE;
  /**
   * Page numbers of the neighbours on the same level; pages written by initAsRoot, rebalanceNode
   * and fillLeaves use -1 for no neighbour.
   */
  private int prevPage = 0, nextPage = 0;

  // locates the offset of this node's entry inside its parent node
  private final int findChildSlot() throws SQLException {
    // Only the root has no parent, so asking the root for its slot is reported as a damaged index.
    if (parent == null) {
      throw SQLState.SQLException("Please reindex index expression " + index.expressionText +
                                  ": Failed to find his parent node for a child index node at:" + nodeOffset,
                                  143360);
    }
    // Fast path: the hint is accepted only if the reference stored after the key at that offset is
    // this node's page.
    if (childIndex < parent.keyCount &&
        nodeOffset == ByteCodec.readIntBE(parent.entryData, childIndex + index.length, parent.keySize)) {
      return childIndex;
    }
    // Slow path: compare every parent entry's reference bytes with this page number, keeping
    // childIndex in step so it is left as the fresh hint.
    byte[] keyBytes = ByteCodec.intToBytes(nodeOffset);
    childIndex = 0;
    for (int n = 0; n < parent.keyCount; n++) {
      if (ArrayUtils.compare(parent.entryData, childIndex + index.length, parent.keySize, keyBytes) == 0) {
        return childIndex;
      }
      childIndex += (index.length + parent.keySize);
    }
    throw SQLState.SQLException("Please reindex index expression " + index.expressionText +
                                ": Failed to find a child node at:" + nodeOffset + " in his parent node.",
                                143360);
  }

  // root node
  protected IndexNode4(DbfTable2 index_) throws SQLException {
    super(index_);
    loadNode();
  }

  // find or load a child node
  private static IndexNode4 loadChild(IndexNode4 parentNode, int pageNo, int slot) throws SQLException {
    // A cached page is reused only if its parent is this node or another object for the same page;
    // in that case it is rebound so upward walks reach the current parent. Otherwise it is dropped
    // and read again.
    IndexNodeBase child = parentNode.index.getCachedPage(pageNo);
    if (child != null && child.parent != parentNode) {
      if (child.parent.nodeOffset == parentNode.nodeOffset) {
        child.parent = parentNode;
      }
      else {
        child = null;
      }
    }
    if (child == null) {
      child = new IndexNode4(parentNode, pageNo, slot);
      parentNode.index.cachePage(child);
    }
    return (IndexNode4)child;
  }

  // non-root node
  private IndexNode4(IndexNode4 parentNode, int pageNo, int childSlot) throws SQLException {
    super(parentNode, pageNo);
    childIndex = childSlot;
    loadNode();
  }

  // header: flags, key count, previous page, next page
  protected void loadNode() throws SQLException {
    // 12 header bytes plus 500 entry bytes make up one 512-byte page.
    countBytes = new byte[12];
    entryData = new byte[500];
    index.getFile().writeIndexedBytes(nodeOffset, countBytes, entryData);
    // Header layout: bytes 0-1 flags, 2-3 key count, 4-7 previous page, 8-11 next page. Entry
    // references are read with readIntBE instead.
    nodeFlags = ByteCodec.readInt(countBytes, 0, 2);
    keyCount = ByteCodec.readInt(countBytes, 2, 2);
    prevPage = ByteCodec.readInt(countBytes, 4, 4);
    nextPage = ByteCodec.readInt(countBytes, 8, 4);
  }

  /**
   * Appends, depth-first and in key order, every positive reference found in the leaves under this
   * node; references of 0 or less are skipped.
   */
  protected final void collectKeys(IntList ids) throws SQLException {
    int offset = 0;
    if ((nodeFlags & FLAG_LEAF) != 0) {
      for (int n = 0; n < keyCount; n++) {
        int pageRef = ByteCodec.readIntBE(entryData, offset + index.length, keySize);
        if ( pageRef > 0) {
          ids.add(pageRef);
        }
        offset += ((DbfTable2)index).recordLength;
      }
    }
    else {
      for (int n = 0; n < keyCount; n++) {
        loadChild(this, ByteCodec.readIntBE(entryData, offset + index.length, keySize), offset).collectKeys(ids);
        offset += ((DbfTable2)index).recordLength;
      }
    }
  }

  // passes the record numbers of matching leaf entries to the visitor
  protected void scan(LongHandler visitor, Expression expression, byte[][] keys, int depth) throws SQLException {
    int offset = 0;
    if ((nodeFlags & FLAG_LEAF) != 0) {
      for (int n = 0; n < keyCount; n++) {
        int cmp = compareKey(index, entryData, offset, depth, keys, 0, expression);
        int next = offset + index.length;
        // Returning ends only this leaf; the caller's loop still decides from its own result
        // whether to visit later children.
        if ((cmp & 2) != 0) {
          return;
        }
        if ((cmp & 1) != 0) {
          int pageRef = ByteCodec.readIntBE(entryData, next, keySize);
          if (pageRef > 0) {
            visitor.accept(pageRef);
          }
        }
        offset = next + keySize;
      }
    }
    else {
      for (int n = 0; n < keyCount; n++) {
        int cmp = compareKey(index, entryData, offset, depth, keys, 1, expression);
        if ((cmp & 4) == 0) {
          loadChild(this, ByteCodec.readIntBE(entryData, offset + index.length, keySize), offset).scan(visitor, expression, keys, depth);
          if ((cmp & 2) != 0) {
            break;
          }
        }
        offset += ((DbfTable2)index).recordLength;
      }
    }
  }

  /**
   * Returns the reference of the first leaf entry whose key equals keys[0], or 0 if there is none.
   * Inner levels compare keys[1] with each child's last key. Example: with inner keys B, D, F and
   * a search for D, B is skipped; D's child is searched, and if nothing is found there F's child
   * is searched and the loop stops.
   */
  protected int lookupValue(byte[][] keys) throws SQLException {
    int offset = 0;
    if ((nodeFlags & FLAG_LEAF) != 0) {
      for (int n = 0; n < keyCount; n++) {
        int cmp = ArrayUtils.compare(entryData, offset, index.length, keys[0]);
        int next = offset + index.length;
        // Leaf keys ascend, so a greater key means the value is absent.
        if (cmp > 0) {
          return 0;
        }
        else if (cmp == 0) {
          return ByteCodec.readIntBE(entryData, next, keySize);
        }
        offset = next + keySize;
      }
    }
    else {
      int recordLength = ((DbfTable2)index).recordLength;
      for (int n = 0; n < keyCount; n++) {
        int cmp = ArrayUtils.compare(entryData, offset, index.length, keys[1]);
        if (cmp >= 0) {
          int found = loadChild(this, ByteCodec.readIntBE(entryData, offset + index.length, keySize), offset).lookupValue(keys);
          if (found > 0) {
            return found;
          }
          if (cmp > 0) {
            break;
          }
        }
        offset += recordLength;
      }
    }
    return 0;
  }

  /**
   * A node has room while keyCount is below recordsPerBlock. Example: recordLength 12, keyCount 3,
   * offset 12: the 24 bytes from 12 are moved to 24 and the new entry fills 12..23.
   */
  private void insertEntry(int offset, byte[][] keys, int value) throws SQLException {
    int recordLength = ((DbfTable2)index).recordLength;
    if (((DbfTable2)index).recordsPerBlock > keyCount) {
      ArrayShift.move(entryData, offset, offset + recordLength, keyCount * recordLength - offset);
      // Leaves store keys[0] and inner nodes keys[1], matching the keys the searches compare at
      // each level.
      ArrayUtils.copyInto(keys[(nodeFlags & FLAG_LEAF) != 0 ? 0 : 1], entryData, offset, index.length);
      ByteCodec.writeIntBE(value, entryData, offset + index.length, keySize);
      keyCount++;
      ByteCodec.writeInt(keyCount, countBytes, 2, 2);
      countDirty = dataDirty = true;
      flush();
    }
    else {
      // After the split, insertion restarts from the parent so the descent picks the half that now
      // covers the key. A split root is already the new two-entry root, so it restarts from
      // itself.
      splitNode(offset);
      (parent == null ? this : (IndexNode4)parent).insertKey(keys, value);
    }

  }

  // splits a full node; the upper part moves to a new page
  private void splitNode(int offset) throws SQLException {
    // The split point follows the insert position. Example with keyCount 30: entry 0 splits at 1;
    // entry 30 at 29; entry 25 at 20; entry 12 at 15; entry 5 at 10.
    int recordLength = ((DbfTable2)index).recordLength, recordsPerBlock = ((DbfTable2)index).recordsPerBlock;
    int split = offset / recordLength;
    if (split == 0) {
      split += 1;
    }
    else if (split == keyCount) {
      split -= 1;
    }
    else if (split > 2 * keyCount / 3) {
      split = 2 * keyCount / 3;
    }
    else if (split > keyCount / 3) {
      split = keyCount / 2;
    }
    else {
      split = keyCount / 3;
    }
    int rightCount = keyCount - split;
    byte[] rightData = new byte[entryData.length];
    ArrayUtils.copy(entryData, split * recordLength, rightData, 0, rightCount * recordLength);
    ArrayUtils.clear(entryData, split * recordLength, rightCount * recordLength);
    // Clears the root bit (0xfffe), since neither half written to disk is the root.
    if ((nodeFlags & FLAG_ROOT) != 0) {
      nodeFlags &= 0xfffe;
      ByteCodec.writeInt(nodeFlags, countBytes, 0, 2);
    }

    int rightPage = index.newPageNumber();
    int leftPage;
    if (parent == null) {
      // the root keeps its page, so its lower part moves to a new page
      leftPage = index.newPageNumber();
    }
    else {
      leftPage = nodeOffset;
      // The cached copy of this page is discarded because its contents are about to change.
      index.removePage(nodeOffset);
    }

    // countBytes temporarily serves as the right page's header: its count, and a previous link to
    // leftPage. Its next link and flags are still this node's, so the right page inherits the old
    // next neighbour.
    ByteCodec.writeInt(rightCount, countBytes, 2, 2);
    ByteCodec.writeInt(leftPage, countBytes, 4, 4);
    index.getFile().writeBuffers(rightPage, countBytes, rightData);

    // The old next neighbour's previous-page field is pointed at the new right page.
    updateSiblingLink(nextPage, rightPage, true);

    // Restores the header for the left part, whose next link is now the right page.
    keyCount = split;
    ByteCodec.writeInt(keyCount, countBytes, 2, 2);
    ByteCodec.writeInt(prevPage, countBytes, 4, 4);
    nextPage = rightPage;
    ByteCodec.writeInt(nextPage, countBytes, 8, 4);

    // Only a root split moves the left part to a new page, and then the previous neighbour's next
    // field is updated.
    if (leftPage != nodeOffset) {
      updateSiblingLink(prevPage, leftPage, false);
    }
    // A full parent cannot take the separator, so rebalanceNode makes room first; it returns this
    // node's adjusted entry offset, which becomes the new hint.
    if (parent != null && recordsPerBlock == parent.keyCount) {
      childIndex = ((IndexNode4)parent).rebalanceNode(findChildSlot());
    }
    if (parent == null) {
      // The root's lower half goes to leftPage. The root is then rewritten in memory as an inner
      // root, flag 1, with two entries carrying the last keys of both halves.
      index.getFile().writeBuffers(leftPage, countBytes, entryData);
      initAsRoot(this, 1, entryData, (split - 1) * recordLength, leftPage, rightData, (rightCount - 1) * recordLength, rightPage);
    }

    dataDirty = countDirty = true;
    flush();
    // The parent entry for this page takes the left part's new last key, and a new entry for the
    // right page goes directly after it.
    if (parent != null) {
      int slot = findChildSlot();
      ArrayUtils.copy(entryData, (split - 1) * recordLength, parent.entryData, slot, index.length);

      byte[][] keys = new byte[2][];
      keys[0] = keys[1] = ArrayUtils.subArray(rightData, (rightCount - 1) * recordLength, index.length);
      ((IndexNode4)parent).insertEntry(slot + recordLength, keys, rightPage);
    }
  }

  // moves part of a full node into a new page and returns the adjusted entry offset
  private int rebalanceNode(int offset) throws SQLException {
    int recordLength = ((DbfTable2)index).recordLength, recordsPerBlock = ((DbfTable2)index).recordsPerBlock;
    // Entries on one side of the entry at offset move to new page pageS. Example: keyCount 10 and
    // entry 2 give split 3, so entries 3..9 move. With a parent that has room, pageS gets its own
    // entry there; otherwise this node gains an entry pointing to pageS.
    int split = offset / recordLength;
    byte[] tmp = new byte[entryData.length];
    int pageS = index.newPageNumber();
    // pageS is written with flags 0 and sibling links of -1.
    int leftSibling = -1, rightSibling = -1, leftCount;
    if (split < keyCount / 2) {
      split += 1;
      int newCount = keyCount - split;
      ArrayUtils.copy(entryData, split * recordLength, tmp, 0, newCount * recordLength);
      ArrayUtils.clear(entryData, split * recordLength, newCount * recordLength);
      leftCount = newCount;
      if (parent != null && recordsPerBlock != parent.keyCount) {
        ArrayUtils.copy(entryData, (split - 1) * recordLength, parent.entryData, findChildSlot(), index.length);
        byte[][] keys = new byte[2][];
        keys[0] = keys[1] = ArrayUtils.subArray(tmp, (newCount - 1) * recordLength, index.length);
        ((IndexNode4)parent).insertEntry(findChildSlot() + recordLength, keys, pageS);
        keyCount = split;
      }
      else {
        // Appends an entry at position split that references pageS and carries its last key, so
        // keyCount becomes split+1.
        ArrayUtils.copy(tmp, (newCount - 1) * recordLength, entryData, split * recordLength, index.length);
        ByteCodec.writeIntBE(pageS, entryData, split * recordLength + index.length, keySize);
        keyCount = split + 1;
      }

    }
    else {
      int newCount = keyCount - split;
      // Entries before split move to pageS; their last key, entry split-1, becomes the separator.
      ArrayUtils.copy(entryData, 0, tmp, 0, split * recordLength);
      leftCount = split;
      if (parent != null && recordsPerBlock != parent.keyCount) {
        ArrayShift.move(entryData, split * recordLength, 0, newCount * recordLength);
        ArrayUtils.clear(entryData, newCount * recordLength, split * recordLength);
        keyCount = newCount;
        offset = 0;
        byte[][] keys = new byte[2][];
        keys[0] = keys[1] = ArrayUtils.subArray(tmp, (split - 1) * recordLength, index.length);
        ((IndexNode4)parent).insertEntry(findChildSlot(), keys, pageS);
      }
      else {
        // Keeps entry split-1 and everything after it, then points entry 0 at pageS. Entry 0's key
        // is already pageS's last key.
        ArrayShift.move(entryData, (split - 1) * recordLength, 0, (newCount + 1) * recordLength);
        ArrayUtils.clear(entryData, (newCount + 1) * recordLength, (split - 1) * recordLength);
        ByteCodec.writeIntBE(pageS, entryData, index.length, keySize);
        keyCount = newCount + 1;
        offset = recordLength;
      }
    }
    // countBytes is borrowed for pageS's header and restored with this node's own fields right
    // after the write.
    ByteCodec.writeInt(0, countBytes, 0, 2);
    ByteCodec.writeInt(leftCount, countBytes, 2, 2);
    ByteCodec.writeInt(leftSibling, countBytes, 4, 4);
    ByteCodec.writeInt(rightSibling, countBytes, 8, 4);
    index.getFile().writeBuffers(pageS, countBytes, tmp);

    ByteCodec.writeInt(nodeFlags, countBytes, 0, 2);
    ByteCodec.writeInt(keyCount, countBytes, 2, 2);
    ByteCodec.writeInt(prevPage, countBytes, 4, 4);
    ByteCodec.writeInt(nextPage, countBytes, 8, 4);

    dataDirty = countDirty = true;
    flush();
    return offset;
  }

  /**
   * For the next neighbour, its previous-page field (header byte 4) is written; otherwise its
   * next-page field (byte 8). The cached copy is dropped so the change is seen on the next load. A
   * -1 page number means there is no neighbour.
   */
  private boolean updateSiblingLink(int pageNo, int value, boolean isNext) throws SQLException {
    if (pageNo == -1) {
      return false;
    }
    index.getFile().writeIntAt(pageNo + (isNext ? 4 : 8), value);
    index.removePage(pageNo);
    return true;
  }

  // root
  private static final void initAsRoot(IndexNode4 node, int flags, byte[] leftEntries, int leftOffset, int leftPage,
                                       byte[] rightEntries, int rightOffset, int rightPage) {
    // The root becomes an inner node with exactly two entries, each holding the last key and page
    // of one half, and no neighbours.
    node.nodeFlags = flags;
    ByteCodec.writeInt(node.nodeFlags, node.countBytes, 0, 2);
    node.keyCount = 2;
    ByteCodec.writeInt(node.keyCount, node.countBytes, 2, 2);

    node.prevPage = -1;
    ByteCodec.writeInt(node.prevPage, node.countBytes, 4, 4);
    node.nextPage = -1;
    ByteCodec.writeInt(node.nextPage, node.countBytes, 8, 4);

    int keyOff = 0;
    ArrayUtils.copy(leftEntries, leftOffset, node.entryData, keyOff, node.index.length);
    int pageOff = keyOff + node.index.length;
    ByteCodec.writeIntBE(leftPage, node.entryData, pageOff, node.keySize);
    int rightKeyOff = pageOff + node.keySize;
    ArrayUtils.copy(rightEntries, rightOffset, node.entryData, rightKeyOff, node.index.length);
    int rightPageOff = rightKeyOff + node.index.length;
    ByteCodec.writeIntBE(rightPage, node.entryData, rightPageOff, node.keySize);
  }

  /**
   * Writes the same header layout that loadNode reads.
   */
  protected static final void writeHeader(byte[] buf, int flags, int count, int prev, int next) {
    ByteCodec.writeInt(flags, buf, 0, 2);
    ByteCodec.writeInt(count, buf, 2, 2);
    ByteCodec.writeInt(prev, buf, 4, 4);
    ByteCodec.writeInt(next, buf, 8, 4);
  }

  protected void bulkLoad(RecordSource source) throws SQLException {
    fillLeaves(this, source, index.length);
    index.moveToRecord(false);
  }

  // writes the sorted keys into leaf pages, then builds the upper levels from the last key of each page
  private static final void fillLeaves(final IndexNode4 node, RecordSource source, int keyLen) throws SQLException {
    // Each record is the key followed by a 4-byte reference. Example: keyLen 8 gives 12-byte
    // records and 500/12 = 41 entries per page.
    byte[] rec = new byte[keyLen + 4];
    SpillBuffer upperKeys = new SpillBuffer(rec.length, source.sortContext(), 500);
    try {
    int flags = IndexNode4.FLAG_LEAF;
    int bufPosition = 0;
    int recsPerPage = 500 / rec.length;
    int prevPageNo = -1, nextPageNo = -1;
    byte[] buf = new byte[512];
    writeHeader(buf, flags, bufPosition, prevPageNo, nextPageNo);
    for (int n = 0; n < source.size(); n++) {
      source.read(n, rec);
      ByteCodec.readIntBE(rec, keyLen, 4);
      // When the page is full, it is written out and n is decremented so the same record is read
      // again into the emptied buffer.
      if (recsPerPage > bufPosition) {
        ArrayUtils.copy(rec, 0, buf, 12 + bufPosition * rec.length, rec.length);
        bufPosition++;
      }
      else {
        int pageNo;
        // Later pages take the number reserved as the previous page's next link, so that link is
        // right before the page exists.
        if (nextPageNo == -1) {
          pageNo = node.index.newPageNumber();
        }
        else {
          pageNo = nextPageNo;
          node.index.removePage(pageNo);
        }
        nextPageNo = node.index.newPageNumber();
        writeHeader(buf, flags, bufPosition, prevPageNo, nextPageNo);
        node.index.getFile().writeBytesAt(pageNo, buf);
        prevPageNo = pageNo;
        ArrayUtils.clear(buf, 12, 500);
        // The last record on the page just written, with its reference replaced by the page
        // number, becomes that page's entry on the next level.
        source.read(n - 1, rec);
        ByteCodec.writeIntBE(pageNo, rec, keyLen, 4);
        upperKeys.add(rec);
        bufPosition = 0;
        n -= 1;
      }
    }
    int pageToWrite;
    // If only one leaf page was ever needed, it is written at the root's own page with leaf and
    // root flags, and no upper level is built. An empty source gives an empty root leaf.
    if (nextPageNo == -1) {
      pageToWrite = node.nodeOffset;
      flags |= IndexNode4.FLAG_ROOT;
    }
    else {
      pageToWrite = nextPageNo;
      nextPageNo = -1;
      // rec still holds the final record read, so the last leaf's last key feeds the upper level.
      ByteCodec.writeIntBE(pageToWrite, rec, keyLen, 4);
      upperKeys.add(rec);
    }
    writeHeader(buf, flags, bufPosition, prevPageNo, nextPageNo);
    node.index.getFile().writeBytesAt(pageToWrite, buf);
    if (upperKeys.size() > 0) {
      int levelFlags = IndexNode4.FLAG_NONE;
      int end;
      // Each pass packs entries [start, end) into pages and appends their entries for the next
      // level after end. The loop ends when a level fits one page, which is written as the root.
      // Example: 100 leaf entries at 41 per page give 3 pages, then one root page.
      for (int start = 0; (end = upperKeys.size()) > start; start = end) {
        int levelPrev = -1, levelNext = -1;
        int levelCount = 0;
        ArrayUtils.clear(buf, 12, 500);
        for (int m = start; m < end; m++) {
          upperKeys.get(m, rec);
          if (recsPerPage > levelCount) {
            ArrayUtils.copy(rec, 0, buf, 12 + levelCount * rec.length, rec.length);
            levelCount++;
          }
          else {
            int pageNo;
            if (levelNext == -1) {
              pageNo = node.index.newPageNumber();
            }
            else {
              pageNo = levelNext;
              node.index.removePage(pageNo);
            }
            levelNext = node.index.newPageNumber();
            writeHeader(buf, levelFlags, levelCount, levelPrev, levelNext);
            node.index.getFile().writeBytesAt(pageNo, buf);
            levelPrev = pageNo;
            ArrayUtils.clear(buf, 12, 500);
            // Same refill step as for leaves: the page's last entry, re-pointed to the page just
            // written, goes up one level.
            upperKeys.get(m - 1, rec);
            ByteCodec.writeIntBE(pageNo, rec, keyLen, 4);
            upperKeys.add(rec);
            levelCount = 0;
            m -= 1;
          }
        }
        int levelPage;
        if (levelNext == -1) {
          levelPage = node.nodeOffset;
          levelFlags |= IndexNode4.FLAG_ROOT;
        }
        else {
          levelPage = levelNext;
          levelNext = -1;
          ByteCodec.writeIntBE(levelPage, rec, keyLen, 4);
          upperKeys.add(rec);
        }
        writeHeader(buf, levelFlags, levelCount, levelPrev, levelNext);
        node.index.getFile().writeBytesAt(levelPage, buf);
      }
    }
    } finally {
      // The spill buffer is closed on failure too.
      upperKeys.close();
    }
  }

  private int allocPage(int flags, byte[] key, int value, int prevNo, int nextNo) throws SQLException {
    byte[] buf = new byte[512];
    // The new page holds one entry when a key is given, otherwise none.
    writeHeader(buf, flags, key == null ? 0 : 1, prevNo, nextNo);
    if (key != null) {
      ArrayUtils.copyInto(key, buf, 12, index.length);
      ByteCodec.writeIntBE(value, buf, 12 + index.length, keySize);
    }
    int newPageNo = index.newPageNumber();
    index.getFile().writeBytesAt(newPageNo, buf);
    return newPageNo;
  }

  protected boolean insertKey(byte[][] keys, int recordNo) throws SQLException {
    int recordLength = ((DbfTable2)index).recordLength;
    boolean isLeaf = (nodeFlags & FLAG_LEAF) != 0;
    // The loop stops at the first entry for which seekAscending sets bit 1 in the given mode; the
    // mode differs when type is 1. prevCmp keeps the comparison for the entry before it.
    int seekMode = index.type != 1 ? 34 : 32;
    int cmp = -1, prevCmp = -1, offset = 0, pos = 0;
    for (; pos < keyCount; pos++) {
      cmp = ArrayUtils.compare(entryData, offset, index.length, isLeaf ? keys[0] : keys[1]);
      if ((FilterCondition.seekAscending(cmp, seekMode) & 1) != 0) {
        break;
      }
      offset += recordLength;
      prevCmp = cmp;
    }
    if (isLeaf) {
      // Unless type is 1, an equal key is a duplicate, and the results Integer.MAX_VALUE and
      // MIN_VALUE count as equal. type 2 rejects the duplicate by returning false; other lock
      // types throw.
      if (index.type != 1 &&
          (cmp == 0 || cmp == Integer.MAX_VALUE || cmp == Integer.MIN_VALUE)) {
        if (index.type == 2) {
          return false;
        }
        throw SQLState.SQLException("Failed to insert a duplicate key of Record " + recordNo,
                                    143360);
      }
      insertEntry(offset, keys, recordNo);
      return true;
    }
    else if (keyCount == 0) {
      // An empty inner node gets a new leaf page (flag 2) holding the entry, and an entry here
      // that references it.
      insertEntry(offset, keys, allocPage(2, keys[0], recordNo, -1, -1));
      return true;
    }
    IndexNode4 node;
    // If only the last entry compared equal, insert under the last child instead of raising the
    // right edge.
    if (pos == keyCount && cmp == 0) {
      pos -= 1;
      offset -= recordLength;
    }
    // Every key here is smaller. The last key of each node down the rightmost path is replaced by
    // the new key, stopping at a leaf or an empty node, which then receives the insertion.
    if (pos >= keyCount) {
      // the key is beyond the last entry: raise the last key along the right edge
      node = this;
      do {
        int lastOff = (node.keyCount - 1) * (index.length + node.keySize);
        ArrayUtils.copyInto(keys[1], node.entryData, lastOff, node.index.length);
        node.dataDirty = true;
        node.flush();
        node = loadChild(node, ByteCodec.readIntBE(node.entryData, lastOff + index.length, node.keySize), lastOff);
      } while (node.keyCount > 0 && (node.nodeFlags & FLAG_LEAF) == 0);
    }
    else {
      node = loadChild(this, ByteCodec.readIntBE(entryData, offset + index.length, keySize), offset);
      // If the previous entry's last key equals the new key and the chosen child already starts
      // higher, the previous child is used so equal keys stay together.
      if (cmp > 0 && prevCmp == 0 && ArrayUtils.compare(node.entryData, 0, index.length, keys[1]) > 0) {
        offset -= recordLength;
        node = loadChild(this, ByteCodec.readIntBE(entryData, offset + index.length, keySize), offset);
      }
    }
    return node.insertKey(keys, recordNo);
  }

  protected boolean removeKey(byte[][] keys, int recordNo) throws SQLException {
    // Only an entry with both an equal key and the same reference bytes is removed.
    return removeMatching(keys, ByteCodec.intToBytes(recordNo), recordNo);
  }

  private boolean removeMatching(byte[][] keys, byte[] recordBytes, int recordNo) throws SQLException {
    int offset = 0;
    boolean isLeaf = (nodeFlags & FLAG_LEAF) != 0;
    int recordLength = ((DbfTable2)index).recordLength;
    for (int n = 0; n < keyCount; n++) {
      int cmp = ArrayUtils.compare(entryData, offset, keys[isLeaf ? 0 : 1]);
      if (isLeaf) {
        if (cmp > 0) {
          return false;
        }
        else if (cmp == 0 && ArrayUtils.compare(entryData, offset + index.length, recordBytes) == 0) {
          removeEntry(offset);
          return true;
        }
      }
      else if (cmp >= 0 &&
               loadChild(this, ByteCodec.readIntBE(entryData, offset + index.length, keySize), offset).removeMatching(keys, recordBytes, recordNo)) {
        return true;
      }
      else if (cmp > 0) {
        return false;
      }
      offset += recordLength;
    }
    return false;
  }

  private void removeEntry(int offset) throws SQLException {
    int recordLength = ((DbfTable2)index).recordLength;
    // Later entries move down one record. Example: recordLength 12, keyCount 4, offset 12: 24
    // bytes from 24 move to 12.
    ArrayShift.move(entryData, offset + recordLength, offset, ((keyCount - 1) * recordLength) - offset);
    keyCount--;
    ByteCodec.writeInt(keyCount, countBytes, 2, 2);
    if (parent != null && keyCount == 0) {
      // an emptied node is unlinked from its siblings and removed from its parent
      updateSiblingLink(prevPage, nextPage, false);
      updateSiblingLink(nextPage, prevPage, true);
      // The slot has to be found while the parent still holds this node's entry.
      int slot = findChildSlot();
      index.seekTo(nodeOffset);
      index.updateCache(this);
      ((IndexNode4)parent).removeEntry(slot);
      // The parent is flushed here, after its own removeEntry has updated it.
      parent.flush();
    }
    countDirty = dataDirty = true;
    flush();
  }
}
