/*
 * Implements a disk-resident B+ tree index node. Each page has a 12-byte header (flags, entry
 * count, previous and next sibling) followed by fixed-length entries, each holding key bytes and a
 * big-endian pointer: record ids in leaves, child page ids in internal nodes. An internal entry's
 * key is the largest key in its child, which insert and splitNode keep up to date. Lookups
 * (findIndex, collectMatches, optimize, collectAll) walk down through loadChild, which reuses
 * nodes cached by the context. insert, insertEntry, splitNode and redistribute grow the tree,
 * setBit and removeEntry shrink it, and buildFromSource builds a whole tree bottom-up from a
 * BinaryWriter.
 */
package com.dorlafen.sql;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.storage.SpillBuffer;
import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.LongList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ScanCallback;

import java.sql.SQLException;

public class BPlusTreeNode extends AbstractIndexNode {

  /**
   * Bits of flags: tests use flags & KIND_LEAF and flags & KIND_ROOT, and KIND_INTERNAL is zero,
   * so an internal node is one with neither bit set.
   */
  protected static final int KIND_INTERNAL = 0;
  protected static final int KIND_ROOT = 1;
  protected static final int KIND_LEAF = 2;
  // 本节点的索引所在父节点的偏移
  private int childOffset;
  // 小于2^16
  private int flags = 0;
  // 同一层中,左侧节点索引标识
  private int prevSibling = 0;
  // 同一层中,右侧节点索引标识
  private int nextSibling = 0;

  /**
   * Returns this node's entry offset in the parent. It uses the cached childOffset when the
   * pointer stored after the key there equals nodeId, otherwise it scans the parent's entries and
   * keeps the hit in childOffset. Example with keySize 8 and pageSize 4: entries start at 0, 12
   * and 24, so a child in the third slot yields 24. A missing parent or entry throws SQLException
   * 143360 asking for a reindex.
   */
  private final int findChildOffset() throws SQLException {
    if (this.parent == null) {
      throw SQLState.SQLException(
          new StringBuffer()
              .append("Please reindex index expression ")
              .append(context.expression)
              .append(": Failed to find his parent node for a child index node at:")
              .append(nodeId)
              .toString(),
          143360);
    }
    final AbstractIndexNode _parent = (AbstractIndexNode) this.parent;
    // Pointers are read as ints, so nodeId is narrowed for the comparison.
    final int _nodeId = (int) nodeId;
    // 缓存的父节点偏移正确
    if (childOffset < _parent.count
        && _nodeId
            == ByteCodec.readIntBE(
                _parent.bitmap, childOffset + context.keySize, _parent.getPageSize())) {
      return childOffset;
    }
    // The cached hint failed, so the scan restarts from the parent's first entry.
    childOffset = 0;
    for (int i = 0; i < _parent.count; i++) {
      if (ByteCodec.readIntBE(
              _parent.bitmap, childOffset + context.keySize, _parent.getPageSize())
          == _nodeId) {
        return childOffset;
      }
      childOffset += context.keySize + _parent.getPageSize();
    }

    // 没有找到BTree定位到的子节点
    throw SQLState.SQLException(
        new StringBuffer()
            .append("Please reindex index expression ")
            .append(context.expression)
            .append(": Failed to find a child node at:")
            .append(nodeId)
            .append(" in his parent node.")
            .toString(),
        143360);
  }

  /**
   * Builds a node with no parent straight from the data file; load runs at once, so flags, count
   * and siblings are valid on return.
   */
  protected BPlusTreeNode(DataFile context) throws SQLException {
    super(context);
    load();
  }

  /**
   * Returns the child at page nodeId, taking the context's cached node when lookupNode finds one
   * and otherwise reading the page and caching it. The offset only seeds childOffset of a newly
   * read node; a cached node keeps its own hint.
   */
  private static BPlusTreeNode loadChild(BPlusTreeNode parent, int nodeId, int offset)
      throws SQLException {
    AbstractIndexNode rs = (AbstractIndexNode) parent.context.lookupNode(parent, nodeId);
    if (rs == null) {
      rs = new BPlusTreeNode(parent, nodeId, offset);
      parent.context.cacheNode(rs);
    }
    return (BPlusTreeNode) rs;
  }

  /**
   * Child constructor: the offset becomes the first childOffset hint, and load reads the page
   * before the node is used.
   */
  private BPlusTreeNode(BPlusTreeNode parent, int nodeId, int offset) throws SQLException {
    super(parent, nodeId);
    this.childOffset = offset;
    load();
  }

  /**
   * 从文件读取节点的页头和数据部分,并解析flags, count, prevSibling, nextSibling.
   *
   * @throws SQLException
   */
  @Override
  protected void load() throws SQLException {
    header = new byte[12]; // 2+2+4+4
    // The entry area is the whole bucket minus the header, and readPage fills both arrays from
    // page nodeId.
    bitmap = new byte[context.getBucketSize() - 12];
    context.getCurrentPage().readPage(nodeId, header, bitmap);
    flags = ByteCodec.readInt(header, 0, 2);
    count = ByteCodec.readInt(header, 2, 2);
    prevSibling = ByteCodec.readInt(header, 4, 4);
    nextSibling = ByteCodec.readInt(header, 8, 4);
  }

  /**
   * Passes every positive record id in this subtree to visitor, depth-first in entry order; leaf
   * entries with zero or negative pointers are skipped. Internal nodes load each child in turn and
   * recurse.
   */
  public final void collectAll(LongList visitor) throws SQLException {
    final int start = 0, incr = ((DataFile) context).recordSize;
    int offset = start;

    /*
     * 叶子层节点
     */
    if ((flags & KIND_LEAF) != 0) {
      int recordId;
      for (int i = 0; i < count; i++, offset += incr) {
        if ((recordId = ByteCodec.readIntBE(bitmap, offset + context.keySize, getPageSize()))
            > 0) {
          visitor.visit((long) recordId);
        }
      }
      return;
    }

    /*
     * 中间层节点
     */
    for (int i = 0; i < count; i++, offset += incr) {
      loadChild(this, ByteCodec.readIntBE(bitmap, offset + context.keySize, getPageSize()), offset)
          .collectAll(visitor);
    }
  }

  /**
   * Streams matching record ids to scan. Mode 1036 uses binary search on key[0] to start at the
   * first entry not below it. For a unique index with a full-length key, only that one entry is
   * checked. matchValue's result decides the rest: bit 1 emits the row, bit 2 stops, and bit 4
   * skips an internal entry's child.
   */
  public void collectMatches(ScanCallback scan, byte[][] key, int mode, Object qualifier, int flags)
      throws SQLException {
    final IndexBase2 context = this.context;
    final int recordLength = ((DataFile) context).recordSize;
    int rs;

    /*
     * 叶子层节点
     */
    int offset = 0;
    // The parameter flags shadows the field, so the node kind must be read through this.flags.
    if ((this.flags & KIND_LEAF) != 0) {
      int from = 0;
      int limit = this.count;
      if (mode == 1036) {
        // Example: a result of -4 means no exact match and an insertion point of 3, so scanning
        // starts at entry 3; with a unique full-length key the limit becomes 4 and only entry 3 is
        // checked.
        from = ArrayUtils.binarySearch(this.bitmap, 0, this.count, recordLength, key[0]);
        if (from < 0) {
          from = -1 - from;
        }
        if (context.isUnique() && from < this.count && context.keySize == key[0].length) {
          limit = from + 1;
        }
        offset += from * recordLength; // offset指向第一个匹配索引的偏移
      }
      for (int i = from; i < limit; i++) {

        rs = matchValue(context, this.bitmap, offset, flags, key, mode, qualifier, false);
        int valueOffset = offset + context.keySize;

        if ((rs & 2) != 0) {
          return;
        }
        if ((rs & 1) != 0) {
          int recordId = ByteCodec.readIntBE(this.bitmap, valueOffset, getPageSize());
          if (recordId > 0) {
            scan.onRow(recordId);
          }
        }
        // Steps past key and pointer to the next entry.
        offset = valueOffset + getPageSize();
      }
      return;
    }

    /*
     *  中间层节点
     */
    int from = 0;
    int limit = this.count;
    if (mode == 1036) {
      from = ArrayUtils.binarySearch(this.bitmap, 0, this.count, recordLength, key[0]);
      if (from < 0) {
        from = -1 - from;
      }
      if (context.isUnique() && from < this.count && context.keySize == key[0].length) {
        limit = from + 1;
      }
      // For internal nodes the scan starts at the first child whose largest key is not below
      // key[0].
      offset = from * recordLength;
    }
    for (int i = from; i < limit; i++) {

      rs = matchValue(context, this.bitmap, offset, flags, key, mode, qualifier, true);

      // The child is searched unless bit 4 says to skip it; the stop bit is only honoured after a
      // child was searched.
      if ((rs & 4) == 0) {
        loadChild(
                this,
                ByteCodec.readIntBE(this.bitmap, offset + context.keySize, getPageSize()),
                offset)
            .collectMatches(scan, key, mode, qualifier, flags);
        if ((rs & 2) != 0) {
          break;
        }
      }
      offset += recordLength;
    }
  }

  /**
   * Same walk as collectMatches, but with no binary-search shortcut: it checks every entry from
   * the first with matchKeys, driven by cursor and search.
   */
  public void optimize(ScanCallback scan, KeyedValueEncoder cursor, KeyLayout search)
      throws SQLException {
    final IndexBase2 context = this.context;
    final int recordLength = ((DataFile) context).recordSize;
    int rs;

    /*
     * 叶子层节点
     */
    int offset = 0;
    if ((this.flags & KIND_LEAF) != 0) {
      for (int i = 0; i < this.count; i++) {

        rs = matchKeys(context, this.bitmap, offset, cursor, search, false);
        int valueOffset = offset + context.keySize;
        if ((rs & 2) != 0) {
          return;
        }
        if ((rs & 1) != 0) {
          int recordId = ByteCodec.readIntBE(this.bitmap, valueOffset, getPageSize());
          if (recordId > 0) {
            scan.onRow(recordId);
          }
        }
        offset = valueOffset + getPageSize();
      }
      return;
    }

    /*
     *  中间层节点
     */
    for (int i = 0; i < this.count; i++) {
      rs = matchKeys(context, this.bitmap, offset, cursor, search, true);
      if ((rs & 4) == 0) {
        loadChild(
                this,
                ByteCodec.readIntBE(this.bitmap, offset + context.keySize, getPageSize()),
                offset)
            .optimize(scan, cursor, search);
        if ((rs & 2) != 0) {
          break;
        }
      }
      offset += recordLength;
    }
  }

  /**
   * Returns the record id stored under an exact key, or 0. A leaf starts at the binary-search
   * position and returns 0 at the first greater key. An internal node descends into each child
   * whose largest key is not below key; after a miss it moves on only while the entry key equals
   * key, because duplicates may span children. For a unique index only the first candidate entry
   * is examined.
   */
  public int findIndex(byte[] key) throws SQLException {

    /*
     * 叶子层节点
     */
    if ((flags & KIND_LEAF) != 0) {
      final int incrementor = ((DataFile) context).recordSize;
      int limit = this.count;
      int from = ArrayUtils.binarySearch(this.bitmap, 0, this.count, incrementor, key);
      if (from < 0) {
        from = -1 - from;
      }
      if (context.isUnique() && from < this.count) {
        limit = from + 1;
      }
      int offset = from * incrementor;
      for (int i = from; i < limit; i++) {
        int rs = context.compareKey(this.bitmap, offset, context.keySize, key);
        int valueOffset = offset + context.keySize;
        if (rs > 0) {
          return 0;
        }
        if (rs == 0) {
          return ByteCodec.readIntBE(this.bitmap, valueOffset, getPageSize());
        }
        offset = valueOffset + getPageSize();
      }
      return 0;
    }

    /*
     *  中间层节点
     */
    final int incrementor = ((DataFile) context).recordSize;
    int limit = this.count;
    int from = ArrayUtils.binarySearch(this.bitmap, 0, this.count, incrementor, key);
    if (from < 0) {
      from = -1 - from;
    }
    if (context.isUnique() && from < this.count) {
      limit = from + 1;
    }
    int offset = from * incrementor;
    for (int i = from; i < limit; i++) {
      int rs = context.compareKey(this.bitmap, offset, context.keySize, key);
      // Because an entry holds its child's largest key, a child can hold key only when its entry
      // compares at or above it.
      if (rs >= 0) {
        int recordId =
            loadChild(
                    this,
                    ByteCodec.readIntBE(this.bitmap, offset + context.keySize, getPageSize()),
                    offset)
                .findIndex(key);
        if (recordId > 0) {
          return recordId;
        }
        // A strictly greater entry key means later children hold only larger keys, so the search
        // ends.
        if (rs > 0) {
          break;
        }
      }
      offset += incrementor;
    }
    return 0;
  }

  // 在指定偏移插入新的索引记录,如果节点已经满了,则分裂节点
  private void insertEntry(int offset, byte[] key, long keyPtr) throws SQLException {
    // When the page has a free slot, the entries from offset onward shift one slot right, the key
    // and pointer are written, and count is stored in the header and flushed. A full page is split
    // first, and the insert is then re-run from the parent (or from this node when it has no
    // parent), because the split may have moved the slot to another page.
    final int incrementor = ((DataFile) context).recordSize;
    if (((DataFile) context).recordsPerPage > count) {
      // Example: recordSize 12, count 3 and offset 12 move 24 bytes from byte 12 to byte 24,
      // freeing the second slot.
      ArrayShift.move(bitmap, offset, incrementor + offset, count * incrementor - offset);
      ArrayUtils.copyInto(key, bitmap, offset, context.keySize);
      ByteCodec.writeIntBE(keyPtr, bitmap, offset + context.keySize, getPageSize());
      ByteCodec.writeInt(++count, header, 2, 2);
      headerDirty = true;
      bitmapDirty = true;
      flushDirty();
    } else {
      splitNode(offset);
      (parent == null ? this : (BPlusTreeNode) parent).insert(key, keyPtr);
    }
  }

  // 分裂节点,后半部分索引移到新页面
  private void splitNode(int newOffset) throws SQLException {
    final IndexBase2 context = this.context;
    final int recordLength = ((DataFile) context).recordSize;
    final int recordCount = ((DataFile) context).recordsPerPage;
    // This node keeps the first start entries and a new page gets the remaining endpoint entries.
    // The split point comes from nextBucketSize with the insertion slot and count.
    final int start = nextBucketSize(newOffset / recordLength, this.count);
    final int endpoint = this.count - start;

    // The tail entries are copied out and cleared here, so this node's bitmap already holds only
    // the first part.
    byte[] dataEnd = new byte[this.bitmap.length];
    ArrayUtils.copy(this.bitmap, start * recordLength, dataEnd, 0, endpoint * recordLength);
    ArrayUtils.clear(this.bitmap, start * recordLength, endpoint * recordLength);

    // 是否root节点
    if ((this.flags & KIND_ROOT) != 0) {
      // Clears the root bit, since a split root becomes a child of a new root built by
      // initRootNode.
      this.flags &= 0xfffe;
      ByteCodec.writeInt(this.flags, this.header, 0, 2);
    }

    // The new page for the moved entries is placed at the file's current size.
    long dataOffset = context.getSize();
    long targetPage;
    if (this.parent == null) {
      targetPage = context.getSize();
    } else {
      // With a parent, the kept half is rewritten in place at this node's own page id, which is
      // first passed to removePageAt.
      targetPage = (int) this.nodeId;
      context.removePageAt(this.nodeId);
    }

    // 新页面: 后半部分索引
    ByteCodec.writeInt(endpoint, header, 2, 2);
    // The new page's header reuses this node's header with the moved count, and its previous link
    // points at targetPage.
    ByteCodec.writeLong(targetPage, header, 4, 4);
    context.getCurrentPage().writePage(dataOffset, header, dataEnd);
    // The old right neighbour's previous link (header bytes 4-7, selected by after = true) is
    // pointed at the new page.
    updateSibling(this.nextSibling, dataOffset, true);

    // 本节点: 前半部分索引
    this.count = start;
    ByteCodec.writeInt(this.count, header, 2, 2);
    ByteCodec.writeInt(this.prevSibling, header, 4, 4);
    // This node's next link now points at the new page, which keeps the sibling chain in order.
    this.nextSibling = (int) dataOffset;
    ByteCodec.writeInt(this.nextSibling, header, 8, 4);
    if (targetPage != this.nodeId) {
      updateSibling(this.prevSibling, targetPage, false);
    }

    // parent存在且已满,则需要先重新分配索引
    if (this.parent != null && recordCount == ((BPlusTreeNode) this.parent).count) {
      childOffset = ((BPlusTreeNode) this.parent).redistribute(findChildOffset());
    }
    if (this.parent == null) {
      // Without a parent, the kept half is written to targetPage and this node becomes a two-entry
      // root: one entry is the kept half's largest key pointing at targetPage, the other is the
      // moved half's largest key pointing at dataOffset.
      context.getCurrentPage().writePage(targetPage, header, this.bitmap);
      initRootNode(
          this,
          KIND_ROOT,
          this.bitmap,
          (start - 1) * recordLength,
          targetPage,
          dataEnd,
          (endpoint - 1) * recordLength,
          dataOffset);
    }

    this.headerDirty = true;
    this.bitmapDirty = true;
    flushDirty();

    // 插入到父节点
    if (this.parent != null) {

      // 获取本节点在父节点的偏移,并替换当前索引为本节点的最大key
      int parentOffset = findChildOffset();
      ArrayUtils.copy(
          this.bitmap,
          (start - 1) * recordLength,
          ((BPlusTreeNode) this.parent).bitmap,
          parentOffset,
          context.keySize);

      // 父节点中插入新页面的索引
      byte[] endpointBuffer =
          ArrayUtils.subArray(dataEnd, (endpoint - 1) * recordLength, context.keySize);
      ((BPlusTreeNode) this.parent)
          .insertEntry(parentOffset + recordLength, endpointBuffer, dataOffset);
    }
  }

  /*
   * 节点已满时,把一部分索引移到新页面.返回指定索引在本节点中的新偏移.
   */
  private int redistribute(int offset) throws SQLException {
    // Makes room in a full node by moving some entries to a new page at the file's end, and
    // returns the new offset of the entry that was at offset. When that entry is in the first
    // half, the entries after it move; otherwise the entries before it move. With a parent that
    // has room, the new page gets its own parent entry; otherwise this node keeps an entry
    // pointing at it.
    final IndexBase2 context = this.context;
    final int recordLength = ((DataFile) context).recordSize;
    final int recordCount = ((DataFile) context).recordsPerPage;
    int neighborIndex = offset / recordLength;
    byte[] neighborBuffer = new byte[this.bitmap.length];

    // 新节点的页面偏移
    long neighborPtr = context.getSize();
    int prevPtr = -1;
    int nextPtr = -1;
    int neighborCount;

    // Example: recordLength 12, count 10, offset 24 gives index 2, below 5, so entries 3-9 (seven
    // of them) move and the returned offset stays 24.
    if (neighborIndex < this.count / 2) {

      // 指定索引之后的索引移到新节点
      neighborIndex++;
      int moved = this.count - neighborIndex;
      ArrayUtils.copy(
          this.bitmap, neighborIndex * recordLength, neighborBuffer, 0, moved * recordLength);
      ArrayUtils.clear(this.bitmap, neighborIndex * recordLength, moved * recordLength);
      neighborCount = moved;

      // parent未满,把新节点的最后一个键插入到parent
      if (parent != null && recordCount != ((BPlusTreeNode) parent).count) {
        // This node's entry in the parent takes the new largest key (entry neighborIndex - 1), and
        // the new page's largest key is inserted right after it.
        ArrayUtils.copy(
            this.bitmap,
            (neighborIndex - 1) * recordLength,
            ((BPlusTreeNode) parent).bitmap,
            findChildOffset(),
            context.keySize);
        byte[] endpointBuffer =
            ArrayUtils.subArray(neighborBuffer, (moved - 1) * recordLength, context.keySize);
        ((BPlusTreeNode) parent)
            .insertEntry(findChildOffset() + recordLength, endpointBuffer, neighborPtr);
        this.count = neighborIndex;
      } else {

        // parent已满,在本节点末尾加一个指向新节点的索引
        ArrayUtils.copy(
            neighborBuffer,
            (moved - 1) * recordLength,
            this.bitmap,
            neighborIndex * recordLength,
            context.keySize);
        // The parent cannot take an entry, so one is added after the kept entries: the new page's
        // largest key with a pointer to the new page.
        ByteCodec.writeIntBE(
            neighborPtr, this.bitmap, neighborIndex * recordLength + context.keySize, getPageSize());
        this.count = neighborIndex + 1;
      }
    } else {

      // 指定索引之前的索引移到新节点
      int moved = this.count - neighborIndex;
      ArrayUtils.copy(this.bitmap, 0, neighborBuffer, 0, neighborIndex * recordLength);
      neighborCount = neighborIndex;

      // parent未满,把新节点的最后一个键插入到parent
      if (parent != null && recordCount != ((BPlusTreeNode) parent).count) {
        // The kept entries move to the front and the new page's entry is inserted before this
        // node's entry in the parent, because the moved keys are smaller; the tracked entry now
        // sits at offset 0.
        ArrayShift.move(this.bitmap, neighborIndex * recordLength, 0, moved * recordLength);
        ArrayUtils.clear(this.bitmap, moved * recordLength, neighborIndex * recordLength);
        this.count = moved;
        offset = 0;
        byte[] endpointBuffer =
            ArrayUtils.subArray(
                neighborBuffer, (neighborIndex - 1) * recordLength, context.keySize);
        ((BPlusTreeNode) parent).insertEntry(findChildOffset(), endpointBuffer, neighborPtr);
      } else {

        // parent已满,本节点第一个索引指向新节点
        ArrayShift.move(
            this.bitmap, (neighborIndex - 1) * recordLength, 0, (moved + 1) * recordLength);
        ArrayUtils.clear(
            this.bitmap, (moved + 1) * recordLength, (neighborIndex - 1) * recordLength);
        ByteCodec.writeIntBE(neighborPtr, this.bitmap, context.keySize, getPageSize());
        this.count = moved + 1;
        offset = recordLength;
      }
    }

    // 写入新节点到文件
    ByteCodec.writeInt(0, header, 0, 2);
    ByteCodec.writeInt(neighborCount, header, 2, 2);
    ByteCodec.writeInt(prevPtr, header, 4, 4);
    ByteCodec.writeInt(nextPtr, header, 8, 4);
    context.getCurrentPage().writePage(neighborPtr, header, neighborBuffer);

    ByteCodec.writeInt(this.flags, header, 0, 2);
    ByteCodec.writeInt(this.count, header, 2, 2);
    ByteCodec.writeInt(this.prevSibling, header, 4, 4);
    ByteCodec.writeInt(this.nextSibling, header, 8, 4);

    this.headerDirty = true;
    this.bitmapDirty = true;
    this.flushDirty();

    return offset;
  }

  // 修改兄弟页面中的前向(after为true)或后向链接
  private boolean updateSibling(long siblingIdx, long value, boolean after) throws SQLException {
    if (siblingIdx == -1L) {
      return false;
    }
    context.getCurrentPage().writeInt(siblingIdx + (after ? 4 : 8), (int) value);
    context.removePageAt(siblingIdx);
    return true;
  }

  /**
   * Rewrites node as a two-entry page with the given flags and no siblings. Entry 0 takes its key
   * from the array passed as header at keyBegin and points at prevPageOffset; entry 1 takes its
   * key from nextKeyLimit at keyLimit and points at nextPageOffset.
   */
  private static final void initRootNode(
      BPlusTreeNode node,
      int flags,
      byte[] header,
      int keyBegin,
      long prevPageOffset,
      byte[] nextKeyLimit,
      int keyLimit,
      long nextPageOffset) {
    node.flags = flags;
    ByteCodec.writeInt(node.flags, node.header, 0, 2);
    node.count = 2;
    ByteCodec.writeInt(node.count, node.header, 2, 2);
    node.prevSibling = -1;
    ByteCodec.writeInt(node.prevSibling, node.header, 4, 4);
    node.nextSibling = -1;
    ByteCodec.writeInt(node.nextSibling, node.header, 8, 4);

    // 第一个地址块
    int incr = 0;
    ArrayUtils.copy(header, keyBegin, node.bitmap, incr, node.context.keySize);
    incr += node.context.keySize;
    ByteCodec.writeLongBE(prevPageOffset, node.bitmap, incr, node.getPageSize());
    incr += node.getPageSize();

    // 第二个地址块
    ArrayUtils.copy(nextKeyLimit, keyLimit, node.bitmap, incr, node.context.keySize);
    incr += node.context.keySize;
    ByteCodec.writeLongBE(nextPageOffset, node.bitmap, incr, node.getPageSize());
  }

  /**
   * Fills bytes 0-11 of a whole-bucket buffer, so entries in such buffers start at byte 12, as in
   * buildFromSource and writeNewPage.
   */
  protected static final void writeHeader(
      byte[] page, int flags, int count, long prevPtr, long nextPtr) {
    ByteCodec.writeInt(flags, page, 0, 2);
    ByteCodec.writeInt(count, page, 2, 2);
    ByteCodec.writeLong(prevPtr, page, 4, 4);
    ByteCodec.writeLong(nextPtr, page, 8, 4);
  }

  protected void bulkLoad(BinaryWriter source) throws SQLException {

    // The whole tree is built from source, rooted at this node's page, before the context is
    // advanced with seekNext.
    buildFromSource(this, source, context.keySize);

    context.seekNext(false);
  }

  /*
   * 自底向上构造索引: 先写叶子层页面,每个页面的最大key放入排序缓存,再逐层构造中间节点和根节点.
   */
  private static final void buildFromSource(BPlusTreeNode root, BinaryWriter source, int keySize)
      throws SQLException {
    // Each source item becomes one leaf entry of keySize key bytes plus a pointer. Full leaf pages
    // are written along a sibling chain, and each page's last key with its page id goes into
    // buffer. Those buffer entries are then packed into pages level by level until one level fits
    // a single page, which is written at the root's id.
    final DataFile context = (DataFile) root.context;
    final short keyPtrSize = root.context.getPointerSize();
    byte[] dataBuffer = new byte[keySize + keyPtrSize];

    SpillBuffer buffer = new SpillBuffer(dataBuffer.length, source.getCount(), 1000);
    try {

    // 页面及容量信息
    int currentFlags = KIND_LEAF;
    int currentCount = 0;
    // Entries per page, e.g. bucket 4096 with keySize 8 and pointer 4 gives (4096 - 12) / 12 =
    // 340.
    int recordCount = (context.getBucketSize() - 12) / dataBuffer.length;
    long currentPrevSibling = -1L;
    long currentNextSibling = -1L;

    byte[] dataEnd = new byte[context.getBucketSize()];
    writeHeader(dataEnd, currentFlags, currentCount, currentPrevSibling, currentNextSibling);

    byte[] offsets = null;
    // In this mode keys are read at their own length into a 512-byte buffer and then cut or padded
    // to keySize.
    if (context.isFlagOneSet()) {
      offsets = new byte[512];
    }

    for (int i = 0; i < source.size(); i++) {
      if (context.isFlagOneSet()) {

        // 先读取全部的数据,然后截取或填充到keySize
        int termLength = source.readKey(i, offsets, 0);
        if (termLength > keySize) {
          termLength = keySize;
        } else if (termLength < keySize) {
          ArrayUtils.fill(dataBuffer, termLength, keySize - termLength, context.getPadByte());
        }
        System.arraycopy(offsets, 0, dataBuffer, 0, termLength);
        // The record pointer for item i is written after the key in dataBuffer.
        source.writeRecordPointer(i, dataBuffer, keySize);
      } else {
        source.read(i, dataBuffer);
      }

      // While the page has room, the entry is appended at byte 12 plus count times the entry
      // length.
      if (recordCount > currentCount) {
        ArrayUtils.copy(
            dataBuffer, 0, dataEnd, 12 + currentCount * dataBuffer.length, dataBuffer.length);
        currentCount++;
      }

      // 数据块写满,写入页面并把其最大key加入上层
      else {
        long page;
        // The first full page goes at the file's end; later pages go at the id reserved as the
        // previous page's next link, and the next id is reserved from the file size.
        if (currentNextSibling == -1L) {
          page = context.getSize();
        } else {
          page = currentNextSibling;
          context.removePageAt(page);
        }
        currentNextSibling = context.getSize();
        writeHeader(dataEnd, currentFlags, currentCount, currentPrevSibling, currentNextSibling);
        context.getCurrentPage().writePage(page, dataEnd);
        currentPrevSibling = page;
        ArrayUtils.clear(dataEnd, 12, dataEnd.length - 12);

        if (context.isFlagOneSet()) {
          // The upper-level entry uses item i - 1, the last entry written to this page and so its
          // largest key.
          int termLength = source.readKey(i - 1, offsets, 0);
          if (termLength > keySize) {
            termLength = keySize;
          } else if (termLength < keySize) {
            ArrayUtils.fill(
                dataBuffer, termLength, keySize - termLength, context.getFillByte());
          }
          System.arraycopy(offsets, 0, dataBuffer, 0, termLength);
        } else {
          source.read(i - 1, dataBuffer);
        }

        ByteCodec.writeLongBE(page, dataBuffer, keySize, keyPtrSize);
        buffer.add(dataBuffer);
        // The page had no room for item i, so after starting a fresh page the loop steps back to
        // process it again.
        currentCount = 0;
        // 重新处理当前记录
        i--;
      }
    }

    // 最后一个叶子节点,只有一个页面时即为根节点
    long lastPage;
    // If no page was written yet, all items fit one page, so the leaf is the root and is written
    // at the root's id. Otherwise the last leaf goes at the reserved id, and the entry still in
    // dataBuffer becomes its upper-level entry.
    if (currentNextSibling == -1L) {
      lastPage = (int) root.nodeId;
      currentFlags |= KIND_ROOT;
    } else {
      lastPage = currentNextSibling;
      currentNextSibling = -1L;
      ByteCodec.writeLongBE(lastPage, dataBuffer, keySize, keyPtrSize);
      buffer.add(dataBuffer);
    }

    writeHeader(dataEnd, currentFlags, currentCount, currentPrevSibling, currentNextSibling);
    context.getCurrentPage().writePage(lastPage, dataEnd);

    // 构造中间节点和根节点
    if (buffer.size() > 0) {
      int levelFlags = KIND_INTERNAL;
      int bufferSize;
      // Each pass reads the entries added by the previous pass, from prevCount to bufferSize, and
      // appends the next level's entries to the same buffer. A pass that fits one page adds
      // nothing, sets KIND_ROOT and writes at the root's id, which ends the loop. Example: three
      // leaf pages leave three entries, and one pass builds the root.
      for (int prevCount = 0; (bufferSize = buffer.size()) > prevCount; prevCount = bufferSize) {
        long levelPrevSibling = -1L;
        long levelNextSibling = -1L;
        int levelCount = 0;
        ArrayUtils.clear(dataEnd, 12, dataEnd.length - 12);
        for (int i = prevCount; i < bufferSize; i++) {
          buffer.get(i, dataBuffer);
          if (recordCount > levelCount) {
            ArrayUtils.copy(
                dataBuffer, 0, dataEnd, 12 + levelCount * dataBuffer.length, dataBuffer.length);
            levelCount++;
          }
          // 数据块写满,需要另一个数据块
          else {
            long page;
            if (levelNextSibling == -1L) {
              page = context.getSize();
            } else {
              page = levelNextSibling;
              context.removePageAt(page);
            }
            levelNextSibling = context.getSize();
            writeHeader(dataEnd, levelFlags, levelCount, levelPrevSibling, levelNextSibling);
            context.getCurrentPage().writePage(page, dataEnd);
            levelPrevSibling = page;
            ArrayUtils.clear(dataEnd, 12, dataEnd.length - 12);

            // Item i - 1 is the last entry of the page just written, so its key becomes that
            // page's entry one level up.
            buffer.get(i - 1, dataBuffer);
            ByteCodec.writeLongBE(page, dataBuffer, keySize, keyPtrSize);
            buffer.add(dataBuffer);
            levelCount = 0;
            i--;
          }
        }

        long levelLastPage;
        if (levelNextSibling == -1L) {
          levelLastPage = (int) root.nodeId;
          levelFlags |= KIND_ROOT;
        } else {
          levelLastPage = levelNextSibling;
          levelNextSibling = -1L;
          ByteCodec.writeLongBE(levelLastPage, dataBuffer, keySize, keyPtrSize);
          buffer.add(dataBuffer);
        }

        writeHeader(dataEnd, levelFlags, levelCount, levelPrevSibling, levelNextSibling);
        context.getCurrentPage().writePage(levelLastPage, dataEnd);
      }
    }
    } finally {
      // The spill buffer is closed on every exit path, including exceptions from page writes.
      buffer.close();
    }
  }

  /**
   * Appends a page at the file's size with the given header values and, when key is non-null, one
   * entry; returns the new page id.
   */
  private long writeNewPage(int flags, byte[] key, long value, int prevSibling, int nextSibling)
      throws SQLException {
    byte[] bucket = new byte[context.getBucketSize()];
    writeHeader(bucket, flags, key == null ? 0 : 1, prevSibling, nextSibling);
    if (key != null) {
      ArrayUtils.copyInto(key, bucket, 12, context.keySize);
      ByteCodec.writeIntBE(value, bucket, 12 + context.keySize, getPageSize());
    }
    long idx = context.getSize();
    context.getCurrentPage().writePage(idx, bucket);
    return idx;
  }

  /**
   * Finds the insertion slot by binary search. For a unique index, cmp 0 marks an exact hit;
   * otherwise 1 forces insertion. A leaf inserts at that slot. An internal node picks a child and
   * recurses, so each call goes down one level.
   */
  protected boolean insert(byte[] data, long value) throws SQLException {
    final int incrementor = ((DataFile) context).recordSize;
    final boolean below = (flags & KIND_LEAF) != 0;

    int i;
    int cmp;
    if (context.isUnique()) {
      i = ArrayUtils.binarySearch(bitmap, 0, count, incrementor, data);
      cmp = 0;
    } else {
      i = ArrayUtils.binarySearch(bitmap, 0, count, incrementor, data);
      cmp = 1;
    }

    // 没有找到时返回的是应该插入的位置的负值
    if (i < 0) {
      // Example: a result of -3 means the key belongs before entry 2, so i becomes 2.
      i = -1 - i;
      cmp = 1;
    }

    int offset = i * incrementor;
    int prevCmp = -1;
    // For a unique index, the previous entry is compared too; at the end of the node it alone
    // decides whether the key duplicates the last entry.
    if (i > 0 && context.isUnique()) {
      // 与前一个索引值比较
      prevCmp = context.compareKey(bitmap, offset - incrementor, context.keySize, data);
      if (i == count) {
        cmp = prevCmp;
      }
    }

    // 叶子层,直接插入
    if (below) {
      // Insertion is refused only when the index is unique and cmp is 0, MAX_VALUE or
      // MIN_VALUE.
      if (cmp != 0 && cmp != Integer.MAX_VALUE && cmp != Integer.MIN_VALUE
          || !context.isUnique()) {
        insertEntry(offset, data, value);
        return true;
      }
      // In storage mode 2 the refusal is reported as false instead of an exception.
      if (context.getStorageMode() == 2) {
        return false;
      }
      throw SQLState.SQLException(
          new StringBuffer()
              .append("Failed to insert a duplicate key of Record ")
              .append(value)
              .toString(),
          143360);
    }

    // 空的中间节点,先创建一个叶子页面
    if (this.count == 0) {
      // An empty internal node gets a new leaf page that already holds the entry.
      insertEntry(offset, data, writeNewPage(KIND_LEAF, data, value, -1, -1));
      return true;
    }

    // The key equals the last entry's key, so the search goes into the last child rather than past
    // the end.
    if (i == count && cmp == 0) {
      i--;
      offset -= incrementor;
    }

    BPlusTreeNode loadedChild;
    // The key is above every entry, so the last key on each level of the rightmost path is
    // replaced by the new key, down to a leaf or an empty node. Each internal entry therefore
    // still holds its child's largest key.
    if (i >= count) {
      // 大于所有索引值: 沿最右路径把最大key更新为新的key
      loadedChild = this;
      do {
        int lastOffset = (loadedChild.count - 1) * (context.keySize + loadedChild.getPageSize());
        ArrayUtils.copyInto(data, loadedChild.bitmap, lastOffset, loadedChild.context.keySize);
        loadedChild.bitmapDirty = true;
        loadedChild.flushDirty();
        loadedChild =
            loadChild(
                loadedChild,
                ByteCodec.readIntBE(
                    loadedChild.bitmap, lastOffset + context.keySize, loadedChild.getPageSize()),
                lastOffset);
      } while (loadedChild.count > 0 && (loadedChild.flags & KIND_LEAF) == 0);
    } else {
      loadedChild =
          loadChild(this, ByteCodec.readIntBE(bitmap, offset + context.keySize, getPageSize()), offset);
      // An equal key may sit at the end of the previous child. When the previous entry equals the
      // key and the chosen child's first key is larger, the insert goes to the previous child, so
      // the uniqueness check sees the duplicate.
      if (cmp > 0
          && prevCmp == 0
          && context.compareKey(loadedChild.bitmap, 0, context.keySize, data) > 0) {
        int prevOffset = offset - incrementor;
        loadedChild =
            loadChild(
                this,
                ByteCodec.readIntBE(bitmap, prevOffset + context.keySize, getPageSize()),
                prevOffset);
      }
    }
    return loadedChild.insert(data, value);
  }

  /**
   * Closes the gap at offset by shifting later entries left and lowering count. Example:
   * recordSize 12, count 4 and offset 12 move 24 bytes from byte 24 to byte 12.
   */
  private void removeEntry(int offset) throws SQLException {
    final int incrementor = ((DataFile) context).recordSize;
    ArrayShift.move(bitmap, offset + incrementor, offset, (count - 1) * incrementor - offset);
    count--;

    ByteCodec.writeInt(count, header, 2, 2);
    // A non-root node that empties is spliced out of the sibling chain. Its parent offset is found
    // before the page is released, then the parent's entry is removed too, which may cascade
    // upward.
    if (parent != null && count == 0) {
      // 节点已空: 从兄弟链中移除,并从父节点删除其索引
      updateSibling(prevSibling, nextSibling, false);
      updateSibling(nextSibling, prevSibling, true);
      final int parentOffset = findChildOffset();
      context.setLimit((int) nodeId);
      context.removePage(this);
      ((BPlusTreeNode) parent).removeEntry(parentOffset);
      ((AbstractIndexNode) parent).flushDirty();
    }

    headerDirty = true;
    bitmapDirty = true;
    flushDirty();
  }

  /**
   * Removes the leaf entry whose key equals data and whose pointer equals value, and returns
   * whether one was removed. The walk matches findIndex. A leaf gives up at the first greater key.
   * An internal node tries each child whose largest key is not below data, and stops after the
   * first strictly greater one.
   */
  protected boolean setBit(byte[] data, long value) throws SQLException {
    final IndexBase2 context = this.context;
    final boolean below = (flags & KIND_LEAF) != 0;
    final int incrementor = ((DataFile) context).recordSize;
    int idx = ArrayUtils.binarySearch(bitmap, 0, this.count, incrementor, data);
    int i = this.count;
    if (idx < 0) {
      idx = -1 - idx;
    }
    if (context.isUnique() && idx < this.count) {
      i = idx + 1;
    }
    int offset = idx * incrementor;
    int cmp;
    for (; idx < i; idx++) {
      cmp = context.compareKey(bitmap, offset, data);

      if (below) {
        if (cmp > 0) {
          return false;
        }
        // Equal keys with other pointers are passed over, so among duplicates only the entry for
        // this value goes.
        if (cmp == 0
            && ByteCodec.readIntBE(bitmap, offset + context.keySize, getPageSize()) == value) {
          removeEntry(offset);
          return true;
        }
      } else if (cmp >= 0) {
        BPlusTreeNode childNode =
            loadChild(
                this,
                ByteCodec.readIntBE(bitmap, offset + context.keySize, getPageSize()),
                offset);
        if (childNode.setBit(data, value)) {
          return true;
        }
        if (cmp > 0) {
          return false;
        }
      }
      offset += incrementor;
    }
    return false;
  }
}
