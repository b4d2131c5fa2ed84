/*
 * Reads, searches and changes one page-backed node of a B-tree index. Inner nodes hold fixed-width
 * entries made of a key, a 4-byte big-endian value and a child page. Leaf nodes (flag bit 0x2)
 * keep packed entry words at the front of data and prefix/suffix-compressed key bytes growing back
 * from its end. Lookups, scans, inserts and deletes descend through getOrCreateChild, which reuses
 * nodes cached in the tree, and finish in a leaf. Changes edit the header and data arrays and set
 * the dirty flags, and only flush writes them; full pages split and push separators into the
 * parent, while bulkLoad writes whole levels directly.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.BlockWriteBuffer;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.EntryCollector;
import com.dorlafen.global.IntList;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.query.ColumnSource;
import com.dorlafen.query.EntrySource;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

/**
 * Each inner separator equals the largest key of its child's subtree: lookups descend into entries
 * whose key is not below the search key, and a split writes the last key of each half as that
 * half's separator.
 */
public class IndexNode extends BTreeNodeBase
{
  /**
   * Page header: 12 bytes for inner nodes, 24 for leaves; bytes 0-1 flags, 2-3 count, 4-7 previous
   * page, 8-11 next page, and for leaves the packed-layout fields from byte 12 on.
   */
  protected byte[] header;
  /**
   * Set when header bytes change; flush writes the header and clears it.
   */
  protected boolean headerDirty = false;
  /**
   * Page body after the header, sized localLimit for inner nodes and localLimitWithKey for leaves.
   */
  protected byte[] data;
  protected boolean dataDirty = false;

  /**
   * Number of entries, kept in step with header bytes 2-3.
   */
  protected int count = 0;
  /**
   * In a leaf, the width in bytes of each packed entry word; in an inner node, the width of each
   * child page field.
   */
  protected short pointerSize = 4;

  /**
   * Bit values of header bytes 0-1; the code tests them as the literals 0x1 (root) and 0x2 (leaf).
   */
  protected static final int FLAG_NONE = 0;
  protected static final int FLAG_ROOT = 1;
  protected static final int FLAG_LEAF = 2;
  private static final int DEFAULT_POINTER_SIZE = 4;

  // byte offset of this node's entry inside its parent's data
  private int slot;

  /**
   * In-memory copy of header bytes 0-1.
   */
  private int flags = 0;

  /**
   * Sibling page numbers on the same level, -1 when there is none; setSiblingPointer writes
   * nothing for -1.
   */
  private int prevPage = 0;
  private int nextPage = 0;
  /**
   * Leaf only: bytes between the end of the entry words and the start of the key bytes; every leaf
   * insert checks it before writing.
   */
  private int freeSpace = 0;

  /**
   * Leaf only: the low bitCount bits set, used to strip the length fields from a value read out of
   * an entry word; for bitCount 14 it is 0x3FFF.
   */
  private int valueMask = 0;

  /**
   * Masks of the prefix-length and suffix-length fields, already shifted to their bit offsets; two
   * bytes long when a field crosses a byte boundary.
   */
  private byte[] headBits = null;
  private byte[] tailBits = null;
  /**
   * Byte and bit position of the prefix-length field inside an entry word, derived from bitCount.
   */
  private int headByteOffset = 0; private int headBitOffset = 0;
  /**
   * Position of the suffix-length field, which starts tailBitCount bits after the prefix field.
   */
  private int tailByteOffset = 0; private int tailBitOffset = 0;

  /**
   * Leaf only: number of low bits of each entry word that hold the value.
   */
  private short bitCount = 0;
  /**
   * Width in bits of the prefix-length field that follows the value bits.
   */
  private short tailBitCount = 0;
  /**
   * Width in bits of the suffix-length field.
   */
  private short tailFieldBits = 0;

  /**
   * Key of entry cachedIndex - 1 as decoded by loadCachedEntries, reused between calls during a
   * split.
   */
  private transient byte[] cachedData = null;
  /**
   * Number of leaf entries decoded into cachedData; 88888 makes any smaller index restart decoding
   * from the first entry.
   */
  private transient int cachedIndex = 88888;

  /**
   * Start of the stored key bytes of the last decoded entry, counting down from data.length.
   */
  private transient int cachedOffset;

  /**
   * Offset of the entry word of the last decoded entry.
   */
  private transient int cursorOffset;

  /**
   * Tests one key against the condition in columns and returns bit flags that scan acts on: 1
   * keeps a leaf key, 2 ends the scan, and 4 makes an inner node skip that child. Comparison
   * starts at the middle bound of pageBuffers; likeJoin is true when the key is an inner-node
   * separator.
   */
  protected static final int matchPage(RecordPage curIndexPage, byte[] recordData, int startIndex, int length, byte[][] pageBuffers, ColumnSource columns, boolean likeJoin)
    throws SQLException
  {
    return matchRange(curIndexPage, recordData, startIndex, length, pageBuffers, columns, (pageBuffers.length - 1) / 2, 0, pageBuffers.length - 1, likeJoin);
  }

  private static final int matchRange(RecordPage curIndexPage, byte[] recordData, int dataStart, int length, byte[][] pageBuffers, ColumnSource columns, int refPageIndex, int startIndex, int endIndex, boolean likeJoin)
    throws SQLException
  {
    // Operator 1093 accepts every key.
    if (columns.operator == 1093)
    {
      return 1;
    }
    // Operator 1091 keeps a leaf key only when it differs from the key last stored in the middle
    // buffer, so a run of equal keys yields one result; separators always pass.
    if (columns.operator == 1091) {
      if (likeJoin) {
        return 1;
      }
      // The first key seen fills the empty buffer.
      if (pageBuffers[refPageIndex] == null)
      {
        pageBuffers[refPageIndex] = ArrayUtils.subArray(recordData, dataStart, length);
      }
      else
      {
        // Same as the previous key: return 0 so the caller drops it.
        if (curIndexPage.compareRange(recordData, dataStart, length, pageBuffers[refPageIndex]) == 0)
        {
          return 0;
        }
        // Remember this key for the next comparison.
        ArrayUtils.copy(recordData, dataStart, pageBuffers[refPageIndex], 0, length);
      }
      return 1;
    }

    // Compare against the bound chosen by refPageIndex; below, a result of 0 or Integer.MAX_VALUE
    // is treated as a match.
    int temp1 = curIndexPage.compareRange(recordData, dataStart, length, pageBuffers[refPageIndex]);
    Object temp1Obj;
    Boolean temp2;
    switch (columns.operator)
    {
    // Operator 1071: an equal full-length key matches outright; otherwise a definite order decides
    // stop (2) or skip (4), and anything left is decided by ColumnSource.evaluate on the key's
    // value.
    case 1071:
      if ((temp1 == 0) && (length == curIndexPage.keyLength))
      {
        return 1;
      }
      if ((temp1 != 0) && (temp1 != 2147483647)) {
        if (temp1 > 0)
        {
          return 2;
        }
        return 4;
      }

      // Undecided comparison: turn the key bytes into a value and let the operand list decide; a
      // null or false result gives 0.
      temp1Obj = ArrayUtil.toValue(ArrayUtils.subArray(recordData, dataStart, length), (byte)0);
      temp2 = ColumnSource.evaluate(temp1Obj, (Object[])columns.operands, 96, null);

      if ((temp2 instanceof Boolean)) {
        if (temp2.booleanValue()) {
          return 1;
        }
        return 0;
      }

      return 0;
    // Operator 1078 walks the bounds upward from refPageIndex: below a bound skips, above one
    // moves on to the next bound, and at the last bound the key is kept if it is not above it,
    // otherwise the scan stops.
    case 1078:
      if ((temp1 == 0) || (temp1 == 2147483647))
      {
        return 1;
      }
      if (refPageIndex < endIndex)
      {
        if (temp1 < 0)
        {
          return 4;
        }
        return matchRange(curIndexPage, recordData, dataStart, length, pageBuffers, columns, refPageIndex + 1, startIndex, endIndex, likeJoin);
      }

      if (temp1 <= 0)
      {
        return 1;
      }
      return 2;
    // Operator 1081 binary-searches the bounds between startIndex and endIndex for an equal one.
    case 1081:
      if ((temp1 == 0) || (temp1 == 2147483647))
      {
        return 1;
      }
      // Narrow the search to the half that can still hold an equal bound.
      if (temp1 > 0)
      {
        startIndex = refPageIndex + 1;
      }
      else
      {
        endIndex = refPageIndex - 1;
      }
      // Example: five bounds, start 0, end 4, ref 2, key above bound 2: start becomes 3 and the
      // next probe is (3 + 4) / 2 = 3.
      int tempIndex1 = (startIndex + endIndex) / 2;
      // Search exhausted or no new probe: above the last bound the scan stops (2), below the first
      // bound the subtree is skipped (4), and between bounds the key is only not kept (0).
      if ((startIndex > endIndex) || (tempIndex1 == refPageIndex))
      {
        if (temp1 > 0)
        {
          if (refPageIndex >= pageBuffers.length - 1)
          {
            return 2;
          }
          return 0;
        }
        if (refPageIndex <= 0)
        {
          return 4;
        }
        return 0;
      }

      return matchRange(curIndexPage, recordData, dataStart, length, pageBuffers, columns, tempIndex1, startIndex, endIndex, likeJoin);
    }

    // The remaining operators turn the comparison into flags through CallEntry.compareFlags.
    return CallEntry.compareFlags(temp1, columns.operator);
  }

  /**
   * Collects every positive value in the subtree in key order, reversed when tree.descending[0] is
   * set.
   */
  protected final IntList readAll()
    throws SQLException
  {
    IntList list = new IntList();
    collectKeys(list);
    if (tree.descending[0]) {
      list.reverse();
    }
    return list;
  }

  /**
   * Writes this node's pending changes after flushing the tree's own pending state: one write for
   * header and data together, or a single write for whichever changed. Returns true if the tree or
   * this node wrote anything.
   */
  public boolean flush()
    throws SQLException
  {
    RecordPage cache = (RecordPage)tree;
    boolean result = cache.flushIfDirty();

    if ((headerDirty) && (dataDirty)) {
      cache.storage().writePage(pagePos, header, data);

      headerDirty = false;
      dataDirty = false;
    } else if (headerDirty) {
      cache.storage().writeBytes(pagePos, header);

      headerDirty = false;
    } else if (dataDirty) {
      // Data starts right after the header, so its position is pagePos plus the header length.
      cache.storage().writeBytes(pagePos + header.length, data);

      dataDirty = false;
    } else {
      return result;
    }

    return true;
  }

  /**
   * Returns the byte offset of this node's entry in its parent, matched by child page number. The
   * remembered slot is checked first; otherwise a linear walk over the parent's entries moves slot
   * along, and a miss raises an error asking for a reindex.
   */
  private final int findChildIndex()
    throws SQLException
  {
    if (parent == null) {
      throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(tree.expression).append(": Failed to find his parent node for a child index node at:").append(pagePos).toString(), 143360);
    }

    IndexNode temp1 = (IndexNode)parent;
    if ((slot < temp1.count) && (pagePos == ByteCodec.readIntBE(temp1.data, slot + tree.keyLength + 4, temp1.pointerSize)))
    {
      return slot;
    }

    // Target page number as bytes, compared against each entry's child field.
    byte[] temp10 = ByteCodec.intToBytes((int)pagePos);
    slot = 0;
    for (int temp4 = 0; temp4 < temp1.count; ++temp4)
    {
      if (ArrayUtils.compare(temp1.data, slot + tree.keyLength + 4, temp1.pointerSize, temp10) == 0)
      {
        return slot;
      }

      slot += tree.keyLength + 4 + temp1.pointerSize;
    }

    throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(tree.expression).append(": Failed to find a child node at:").append(pagePos).append(" in his parent node.").toString(), 143360);
  }

  /**
   * Root node: it has no parent, and its header and body are loaded right away.
   */
  public IndexNode(RecordPage cache)
    throws SQLException
  {
    super(cache, null, cache.dataLength);

    loadHeader();
  }

  /**
   * Returns the node for childPage from the tree's node cache, creating and registering a new one
   * on a miss.
   */
  private static IndexNode getOrCreateChild(IndexNode parent, int childPage, int slot)
    throws SQLException
  {
    IndexNode temp1 = (IndexNode)parent.tree.findNode(parent, childPage);
    if (temp1 == null)
    {
      temp1 = new IndexNode(parent, childPage, slot);
      parent.tree.addNode(temp1);
    }

    return temp1;
  }

  /**
   * Child constructor; slot is the byte offset of the parent's entry pointing here, which
   * findChildIndex checks first.
   */
  private IndexNode(IndexNode parent, int childPage, int slot)
    throws SQLException
  {
    super(parent.tree, parent, childPage);

    this.slot = slot;

    loadHeader();
  }

  /**
   * Reads the two flag bytes first because the leaf bit decides both the header size and the body
   * size, then reads the whole page and decodes the header fields.
   */
  private void loadHeader()
    throws SQLException
  {
    byte[] headerBytes = new byte[2];

    ((RecordPage)tree).storage().readBytes(pagePos, headerBytes);

    flags = ByteCodec.readInt(headerBytes, 0, 2);
    boolean ignoreIndexNodes = (this.flags & 0x2) != 0;

    if (ignoreIndexNodes)
    {
      // Leaf pages use the 24-byte header and the larger localLimitWithKey body.
      header = new byte[24];
      data = new byte[((RecordPage)tree).localLimitWithKey];
    }
    else
    {
      header = new byte[12];
      data = new byte[((RecordPage)tree).localLimit];
    }

    ((RecordPage)tree).storage().readPage(pagePos, header, data);

    count = ByteCodec.readInt(header, 2, 2);

    prevPage = ByteCodec.readInt(header, 4, 4);
    nextPage = ByteCodec.readInt(header, 8, 4);

    // leaf pages carry an extended header describing the packed entry layout
    if (ignoreIndexNodes) {
      // Bytes 12-13 free space, 14-17 value mask, 18 and 19 unshifted field masks, 20 value bits,
      // 21 prefix-field width, 22 suffix-field width, 23 entry width.
      freeSpace = ByteCodec.readInt(header, 12, 2);

      valueMask = ByteCodec.readInt(header, 14, 4);

      short headValue = ByteCodec.toUnsigned(header[18]);

      short tailValue = ByteCodec.toUnsigned(header[19]);

      bitCount = ByteCodec.toUnsigned(header[20]);

      tailBitCount = ByteCodec.toUnsigned(header[21]);
      tailFieldBits = ByteCodec.toUnsigned(header[22]);

      pointerSize = ByteCodec.toUnsigned(header[23]);

      // The prefix field starts right after the value bits; for bitCount 14 it begins at byte 1,
      // bit 6.
      headByteOffset = (this.bitCount / 8);
      headBitOffset = (this.bitCount % 8);

      // A field of tailBitCount bits starting at headBitOffset spills into the next byte when the
      // two add up past 8; with offset 6 and width 5 it covers bits 6-7 of one byte and bits 0-2
      // of the next.
      if (headBitOffset + tailBitCount > 8)
      {
        headBits = new byte[2];
      }
      else {
        headBits = new byte[1];
      }

      // Low byte of the shifted mask; with mask 31 and offset 6 this is 0xC0, and the second byte
      // below is 31 >>> 2 = 0x07.
      headBits[0] = (byte)(headValue << headBitOffset);

      if (headBits.length == 2)
      {
        headBits[1] = (byte)(headValue >>> 8 - headBitOffset);
      }

      // The suffix field begins after the prefix field: for bitCount 14 and width 5 that is bit
      // 19, which is byte 2, bit 3, giving the one-byte mask 31 << 3 = 0xF8.
      tailByteOffset = ((bitCount + tailBitCount) / 8);
      tailBitOffset = ((bitCount + tailBitCount) % 8);

      if (tailBitOffset + tailFieldBits > 8)
      {
        tailBits = new byte[2];
      }
      else {
        tailBits = new byte[1];
      }

      tailBits[0] = (byte)(tailValue << tailBitOffset);

      if (tailBits.length == 2)
      {
        tailBits[1] = (byte)(tailValue >>> 8 - tailBitOffset);
      }
    }
  }

  // reads a masked little-endian bit field starting at offset
  private static final int readBits(byte[] mask, byte[] data, int offset, int shift)
  {
    // Bytes are combined highest first, so mask[0] lands in the low byte; each byte is masked and
    // cleared of sign extension before the shift down by the field's bit offset. With masks 0xC0,
    // 0x07 and shift 6, the stored bits become a count from 0 to 31.
    int result = 0;
    for (int i = mask.length - 1; i >= 0; --i) {
      result <<= 8;
      result |= mask[i] & data[(offset + i)] & 0xFF;
    }

    result >>>= shift;

    return result;
  }

  /**
   * Adds each positive value in this subtree to list, walking leaf entry words in order and inner
   * entries child by child.
   */
  protected final void collectKeys(IntList list)
    throws SQLException
  {
    int temp1 = 0;

    if ((flags & 0x2) != 0)
    {
      // Bytes to read for a value: bitCount rounded up to whole bytes, at most 4; the mask then
      // removes the length bits sharing the last byte.
      int temp3 = bitCount / 8 + (this.bitCount % 8 == 0 ? 0 : 1);
      if (temp3 > 4)
      {
        temp3 = 4;
      }

      for (int temp2 = 0; temp2 < this.count; ++temp2) {
        int value = ByteCodec.readInt(data, temp1, temp3) & valueMask;

        // A zero value is not reported.
        if (value > 0) list.add(value);

        temp1 += pointerSize;
      }
    }
    else
    {
      for (int temp2 = 0; temp2 < count; ++temp2) {
        // The child page field follows the key and the 4-byte value in each inner entry.
        getOrCreateChild(this, ByteCodec.readIntBE(data, temp1 + tree.keyLength + 4, pointerSize), temp1).collectKeys(list);

        temp1 += tree.keyLength + 4 + pointerSize;
      }
    }
  }

  /**
   * Returns every key in the subtree, in stored order, rebuilt to full length.
   */
  protected AbstractValueList collectEntries()
    throws SQLException
  {
    ObjectArrayList list = new ObjectArrayList();
    collectEntriesInto(list);
    return list;
  }

  /**
   * Leaf keys are rebuilt one after another: each reuses the first prefix bytes of the previous
   * key, takes its stored bytes from the end region and fills its trailing suffix with padByte.
   */
  private final void collectEntriesInto(AbstractValueList collection)
    throws SQLException
  {
    RecordPage cache = (RecordPage)tree;
    int temp1 = 0;

    if ((flags & 0x2) != 0)
    {
      byte[] resultData = new byte[cache.keyLength];

      // Starts one word before the first entry so the loop's first step lands on offset 0.
      temp1 = -pointerSize;
      // Key bytes are stored backwards from the end of data, with the first entry at the highest
      // address.
      int temp2 = data.length;

      int temp3 = 0; int temp4 = 0; int temp5 = 0; int temp6 = 0;

      int temp7 = bitCount / 8 + (this.bitCount % 8 == 0 ? 0 : 1);
      if (temp7 > 4)
      {
        temp7 = 4;
      }

      for (int temp8 = 0; temp8 < count; ++temp8)
      {
        temp1 += pointerSize;

        temp3 = readBits(headBits, data, temp1 + headByteOffset, headBitOffset);

        temp4 = readBits(tailBits, data, temp1 + tailByteOffset, tailBitOffset);

        // Stored byte count; for example keyLength 6, prefix 2 and suffix 3 leave 1 stored byte.
        temp6 = cache.keyLength - temp3 - temp4;

        // A negative count means the length fields add up to more than the key length.
        if (temp6 < 0)
        {
          throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(cache.expression).append(": Found some corrupted information at:").append(pagePos).toString(), 143360);
        }

        // Move the read position down to this entry's bytes.
        temp2 -= temp6;

        for (temp5 = 0; temp5 < temp6; ++temp5) {
          resultData[(temp3 + temp5)] = data[(temp2 + temp5)];
        }

        // Everything after the stored bytes is padding; with prefix 2, 1 stored byte and keyLength
        // 6, positions 3-5 get padByte.
        for (temp5 = temp3 + temp6; temp5 < resultData.length; ++temp5)
        {
          resultData[temp5] = cache.padByte;
        }

        collection.add(ArrayUtil.wrap(resultData));
      }

    }
    else
    {
      for (int temp9 = 0; temp9 < count; ++temp9) {
        getOrCreateChild(this, ByteCodec.readIntBE(data, temp1 + cache.keyLength + 4, pointerSize), temp1).collectEntriesInto(collection);

        temp1 += cache.keyLength + 4 + pointerSize;
      }
    }
  }

  /**
   * Reports to collector the value of every leaf key that matchPage keeps, and returns at the
   * first result carrying flag 2. Inner nodes visit each child whose separator is not flagged 4,
   * starting at a binary-searched entry for operator 1036.
   */
  public void scan(EntryCollector collector, ColumnSource columns, byte[][] pageBuffers)
    throws SQLException
  {
    RecordPage cache = (RecordPage)tree;
    int result = 0;
    int temp1 = 0;

    if ((flags & 0x2) != 0)
    {
      byte[] resultData = new byte[cache.keyLength];

      temp1 = -pointerSize;
      int temp2 = data.length;

      int temp3 = 0; int temp4 = 0; int temp5 = 0; int temp7 = 0; int temp8 = -1;

      // Value byte count, worked out as in collectKeys.
      int temp6 = bitCount / 8 + (this.bitCount % 8 == 0 ? 0 : 1);
      if (temp6 > 4)
      {
        temp6 = 4;
      }

      for (int temp9 = 0; temp9 < this.count; ++temp9)
      {
        temp1 += pointerSize;

        temp3 = readBits(headBits, data, temp1 + headByteOffset, headBitOffset);

        temp4 = readBits(tailBits, data, temp1 + tailByteOffset, tailBitOffset);

        // Stored byte count of this entry.
        temp7 = cache.keyLength - temp3 - temp4;

        // an entry with no stored bytes and the same suffix repeats the previous key
        if ((temp7 != 0) || (temp8 != temp4))
        {
          // Step back over this entry's stored bytes and rebuild the key on top of the previous
          // one.
          temp2 -= temp7;

          System.arraycopy(data, temp2, resultData, temp3, temp7);

          for (temp5 = temp3 + temp7; temp5 < resultData.length; ++temp5)
          {
            resultData[temp5] = cache.padByte;
          }

          // Leaf keys are tested with likeJoin false, so operator 1091 compares each one with the
          // key before it.
          result = matchPage(cache, resultData, 0, cache.keyLength, pageBuffers, columns, false);

          if ((result & 0x2) != 0)
          {
            return;
          }

          if ((result & 0x1) != 0)
          {
            // The value is the low bitCount bits of the entry word.
            int value = ByteCodec.readInt(data, temp1, temp6) & valueMask;
            if (value > 0)
              collector.add(value);
          }

          // Remember the suffix to detect the next repeated key.
          temp8 = temp4;
        }
        else if ((result & 0x1) != 0) {
          int value = ByteCodec.readInt(data, temp1, temp6) & valueMask;
          if (value > 0) {
            collector.add(value);
          }
        }
      }
    }
    else {
      // Inner entry width: key, 4-byte value, child field.
      int temp10 = cache.keyLength + 4 + pointerSize;
      int temp11 = 0;
      int temp12 = this.count;

      // For operator 1036 the walk starts at the binary-search position of the first bound; a miss
      // comes back as -(insertion point) - 1 and is decoded below.
      if (columns.operator == 1036)
      {
        temp11 = ArrayUtils.binarySearch(data, 0, this.count, temp10, pageBuffers[0]);

        if (temp11 < 0)
        {
          temp11 = -1 - temp11;
        }

        // On a unique tree with a full-length bound only that one entry can lead to the key, so
        // the walk is limited to it.
        if ((cache.isUnique()) && (temp11 < this.count) && (cache.keyLength == pageBuffers[0].length))
        {
          temp12 = temp11 + 1;
        }

        // Convert the entry index to a byte offset.
        temp1 = temp11 * temp10;
      }

      for (int temp9 = temp11; temp9 < temp12; ++temp9) {
        // Separators are tested with likeJoin true.
        result = matchPage(cache, data, temp1, cache.keyLength, pageBuffers, columns, true);

        // Flag 4 means this child is skipped; otherwise descend, and a flag 2 ends the scan once
        // the child is done.
        if ((result & 0x4) == 0)
        {
          getOrCreateChild(this, ByteCodec.readIntBE(data, temp1 + cache.keyLength + 4, pointerSize), temp1).scan(collector, columns, pageBuffers);

          if ((result & 0x2) != 0)
          {
            return;
          }
        }

        temp1 += temp10;
      }
    }
  }

  /**
   * Returns the value stored for keyData, or 0 when the key is absent. Leaves are searched
   * linearly in key order; inner nodes start at the binary-search position.
   */
  public int lookupValue(byte[] keyData)
    throws SQLException
  {
    RecordPage cache = (RecordPage)tree;
    int temp1 = 0;

    if ((flags & 0x2) != 0)
    {
      byte[] resultData = new byte[cache.keyLength];

      temp1 = -pointerSize;
      int temp2 = data.length;

      int temp3 = 0; int temp4 = 0;
      int temp5;
      int temp6 = 0; int temp7 = 0; int temp8 = 0;

      temp5 = bitCount / 8 + (this.bitCount % 8 == 0 ? 0 : 1);
      if (temp5 > 4)
      {
        temp5 = 4;
      }

      for (int temp10 = 0; temp10 < this.count; ++temp10)
      {
        temp1 += pointerSize;

        temp3 = readBits(headBits, data, temp1 + headByteOffset, headBitOffset);

        temp4 = readBits(tailBits, data, temp1 + tailByteOffset, tailBitOffset);

        temp8 = cache.keyLength - temp3 - temp4;

        temp2 -= temp8;

        for (temp6 = 0; temp6 < temp8; ++temp6) {
          resultData[(temp3 + temp6)] = data[(temp2 + temp6)];
        }

        for (temp6 = temp3 + temp8; temp6 < resultData.length; ++temp6)
        {
          resultData[temp6] = cache.padByte;
        }

        // Keys are in ascending order, so the first larger key ends the search.
        temp7 = cache.compareKeys(resultData, keyData);

        if (temp7 > 0)
        {
          return 0;
        }

        if (temp7 == 0)
        {
          // Equal key: return the value bits of its entry word.
          return ByteCodec.readInt(data, temp1, temp5) & valueMask;
        }
      }

      return 0;
    }

    int temp9 = cache.keyLength + 4 + pointerSize;

    int temp11 = this.count;

    // Binary search over fixed-width entries; a negative result encodes the insertion point as
    // -(point) - 1.
    int temp12 = ArrayUtils.binarySearch(data, 0, this.count, temp9, keyData);

    if (temp12 < 0)
    {
      temp12 = -1 - temp12;
    }

    // With unique keys only the first separator not below the key can hold it.
    if ((cache.isUnique()) && (temp12 < this.count))
    {
      temp11 = temp12 + 1;
    }

    temp1 = temp12 * temp9;

    for (int temp10 = temp12; temp10 < temp11; ++temp10) {
      // Descend only where the separator is not below the key; on a non-unique tree equal keys may
      // go on into later children, but a larger separator after an empty child result ends the
      // search.
      int result = cache.compareRange(data, temp1, cache.keyLength, keyData);
      if (result >= 0)
      {
        int temp13 = getOrCreateChild(this, ByteCodec.readIntBE(data, temp1 + cache.keyLength + 4, pointerSize), temp1).lookupValue(keyData);

        if (temp13 > 0)
        {
          return temp13;
        }

        if (result > 0)
        {
          return 0;
        }
      }

      temp1 += temp9;
    }

    return 0;
  }

  /**
   * Counts padding bytes at the end of buffer; for [a, b, P, P] with marker P the result is 2.
   */
  private static final int countTrailing(byte[] buffer, byte marker)
  {
    return countTrailingFrom(buffer, buffer.length, marker);
  }

  private static final int countTrailingFrom(byte[] buffer, int from, byte marker)
  {
    // Counts marker bytes immediately before position from; if every byte before it is a marker,
    // the result is from itself.
    int temp1 = from - 1;
    while (temp1 >= 0) {
      if (buffer[temp1] != marker) {
        break;
      }
      --temp1;
    }
    return from - 1 - temp1;
  }

  private static final int commonPrefixLength(byte[] a, byte[] b, int length)
  {
    // Length of the common prefix of a and b within the first length bytes.
    int temp1 = 0;
    while (temp1 < length) {
      if (a[temp1] != b[temp1]) {
        break;
      }
      ++temp1;
    }
    return temp1;
  }

  private static void writeEntry(byte[] data, int offset, int value, int prefix, int suffix, int pointerSize, byte[] headBits, int headByteOffset, int headBitOffset, byte[] tailBits, int tailByteOffset, int tailBitOffset)
  {
    // Writes one leaf entry word at offset: value bytes low byte first, zeros up to pointerSize,
    // then the prefix and suffix counts ORed into their fields. The value must fit in the value
    // bits, or its high bits merge with the length fields.
    int temp1 = 0;
    while (value > 0) {
      data[(offset + temp1)] = (byte)(value & 0xFF);
      value >>>= 8;
      ++temp1;
    }
    while (temp1 < pointerSize) {
      data[(offset + temp1)] = 0;
      ++temp1;
    }

    // The OR relies on those bits being zero, which the zero fill above gives when the value fits.
    data[(offset + headByteOffset)] |= (byte)(prefix << headBitOffset & 0xFF);

    if (headBits.length == 2) {
      data[(offset + headByteOffset + 1)] |= (byte)(prefix >>> 8 - headBitOffset);
    }

    data[(offset + tailByteOffset)] |= (byte)(suffix << tailBitOffset & 0xFF);

    if (tailBits.length == 2)
      data[(offset + tailByteOffset + 1)] |= (byte)(suffix >>> 8 - tailBitOffset);
  }

  private void writeBits(byte[] data, int offset, int prefix, int suffix)
  {
    // Replaces the counts of an existing entry word: clears the prefix bits of the shared byte and
    // zeroes every later byte, which keeps the value bits below headBitOffset, then writes both
    // fields.
    data[(offset + headByteOffset)] &= (byte)(0xFF ^ headBits[0]);

    for (int temp1 = headByteOffset + 1; temp1 < pointerSize; ++temp1) {
      data[(offset + temp1)] = 0;
    }

    data[(offset + headByteOffset)] |= (byte)(prefix << headBitOffset & 0xFF);

    if (headBits.length == 2) {
      data[(offset + headByteOffset + 1)] |= (byte)(prefix >>> 8 - headBitOffset);
    }

    data[(offset + tailByteOffset)] |= (byte)(suffix << tailBitOffset & 0xFF);

    if (tailBits.length == 2)
      data[(offset + tailByteOffset + 1)] |= (byte)(suffix >>> 8 - tailBitOffset);
  }

  // widens every entry's value field by the given number of bytes
  private void expandEntries(int shift)
  {
    // Rewrites entry words from last to first because the wider words end further right, so
    // writing backwards never overwrites a word not yet copied; temp1 is the last byte of the
    // widened word area.
    int temp1 = (pointerSize + shift) * count - 1;

    // Byte-aligned field start: copy the length bytes, insert shift zero bytes, then copy the
    // value bytes.
    if (headBitOffset == 0)
    {
      for (int temp2 = (count - 1) * pointerSize; temp2 >= 0; temp2 -= pointerSize)
      {
        for (int temp3 = pointerSize - 1; temp3 >= headByteOffset; --temp3)
        {
          data[(temp1--)] = data[(temp2 + temp3)];
        }

        for (int temp3 = 0; temp3 < shift; ++temp3)
        {
          data[(temp1--)] = 0;
        }

        for (int temp3 = headByteOffset - 1; temp3 >= 0; --temp3)
        {
          data[(temp1--)] = data[(temp2 + temp3)];
        }
      }

    }
    else
    {
      // Unaligned: the byte at headByteOffset holds the value's top bits below headBitOffset and
      // length bits above it, so it is split: the length bits move up by shift bytes and the value
      // bits stay put.
      byte temp4 = (byte)((1 << headBitOffset) - 1);

      byte temp5 = (byte)(0xFF ^ temp4);

      for (int temp2 = (count - 1) * pointerSize; temp2 >= 0; temp2 -= pointerSize)
      {
        for (int temp3 = pointerSize - 1; temp3 > headByteOffset; --temp3)
        {
          data[(temp1--)] = data[(temp2 + temp3)];
        }

        // The length bits go to their new byte; with offset 6 and shift 1, bits 6-7 move up one
        // byte.
        data[(temp1--)] = (byte)(data[(temp2 + headByteOffset)] & temp5);

        // Only shift - 1 zero bytes, since the two halves of the split byte already fill one of
        // the new bytes.
        for (int temp3 = 0; temp3 < shift - 1; ++temp3)
        {
          data[(temp1--)] = 0;
        }

        data[(temp1--)] = (byte)(data[(temp2 + headByteOffset)] & temp4);

        for (int temp3 = headByteOffset - 1; temp3 >= 0; --temp3) {
          data[(temp1--)] = data[(temp2 + temp3)];
        }
      }
    }

    // Each existing entry grew by shift bytes, taken from the free space.
    freeSpace -= count * shift;
    ByteCodec.writeInt(freeSpace, header, 12, 2);

    // Value bits grow by 8 per byte, and the mask and field positions are recomputed; for bitCount
    // 14 and shift 1 the mask becomes 0x3FFFFF.
    bitCount = (short)(bitCount + shift * 8);
    header[20] = (byte)bitCount;

    valueMask = -1 >>> (bitCount >= 32 ? 0 : 32 - bitCount);

    ByteCodec.writeInt(valueMask, header, 14, 4);

    pointerSize = (short)(pointerSize + shift);
    header[23] = (byte)pointerSize;

    short headValue = ByteCodec.toUnsigned(header[18]);

    short tailValue = ByteCodec.toUnsigned(header[19]);

    headByteOffset = (this.bitCount / 8);
    headBitOffset = (this.bitCount % 8);

    if (headBitOffset + tailBitCount > 8)
    {
      headBits = new byte[2];
    }
    else {
      headBits = new byte[1];
    }

    headBits[0] = (byte)(headValue << headBitOffset);

    if (headBits.length == 2)
    {
      headBits[1] = (byte)(headValue >>> 8 - headBitOffset);
    }

    tailByteOffset = ((bitCount + tailBitCount) / 8);
    tailBitOffset = ((bitCount + tailBitCount) % 8);

    if (tailBitOffset + tailFieldBits > 8)
    {
      tailBits = new byte[2];
    }
    else {
      tailBits = new byte[1];
    }

    tailBits[0] = (byte)(tailValue << tailBitOffset);

    if (tailBits.length == 2)
    {
      tailBits[1] = (byte)(tailValue >>> 8 - tailBitOffset);
    }
  }

  private void invalidateCache()
  {
    // Makes the next cached decode start again from the first entry.
    cachedIndex = 88888;
  }

  private int cachedOffsetAt(int index)
  {
    // Start of the stored bytes of entry index - 1 once index entries are decoded.
    if (cachedIndex != index) {
      loadCachedEntries(index);
    }
    return cachedOffset;
  }

  // decodes entries up to index, continuing from the cached position when possible
  private byte[] loadCachedEntries(int index)
  {
    // Decodes entries so that cachedData holds the key of entry index - 1, with cursorOffset and
    // cachedOffset at its word and bytes, then returns a copy of that key. An index below
    // cachedIndex restarts from the first entry; a larger one continues where the last call
    // stopped.
    if (cachedIndex != index)
    {
      int temp1;
      if (index < cachedIndex)
      {
        // Restart: cursor one word before the first entry and byte position at the end of data.
        temp1 = index;
        cursorOffset = (-pointerSize);
        cachedOffset = data.length;

        if (cachedData == null)
        {
          cachedData = new byte[tree.keyLength];
        }

      }
      else
      {
        // Continue: only entries cachedIndex to index - 1 still need decoding, starting after the
        // word of entry cachedIndex - 1.
        temp1 = index - cachedIndex;
        cursorOffset = ((cachedIndex - 1) * pointerSize);
      }

      for (int temp2 = 0; temp2 < temp1; ++temp2)
      {
        cursorOffset += pointerSize;

        int temp3 = readBits(headBits, data, cursorOffset + headByteOffset, headBitOffset);

        int temp4 = readBits(tailBits, data, cursorOffset + tailByteOffset, tailBitOffset);

        int temp5 = tree.keyLength - temp3 - temp4;

        cachedOffset -= temp5;

        for (int temp6 = 0; temp6 < temp5; ++temp6) {
          cachedData[(temp3 + temp6)] = data[(cachedOffset + temp6)];
        }

        for (int temp6 = temp3 + temp5; temp6 < cachedData.length; ++temp6)
        {
          cachedData[temp6] = ((RecordPage)tree).padByte;
        }
      }

      cachedIndex = index;
    }

    // Copy, so callers can keep the key while later calls overwrite cachedData.
    byte[] resultData = new byte[cachedData.length];

    for (int temp7 = 0; temp7 < cachedData.length; ++temp7)
    {
      resultData[temp7] = cachedData[temp7];
    }

    return resultData;
  }

  private int readValueAt(int index)
  {
    // Value of entry index - 1, read from the word at cursorOffset after decoding.
    if (cachedIndex != index) {
      loadCachedEntries(index);
    }

    // Value byte count, worked out as in collectKeys.
    int temp1 = bitCount / 8 + (this.bitCount % 8 == 0 ? 0 : 1);
    if (temp1 > 4)
    {
      temp1 = 4;
    }

    return ByteCodec.readInt(data, cursorOffset, temp1) & valueMask;
  }

  private boolean insertKey(byte[] keyData, int value)
    throws SQLException
  {
    RecordPage cache = (RecordPage)tree;

    if (keyData.length > cache.keyLength) {
      throw SQLState.SQLException(new StringBuffer().append("An unknown error when insert: keyLength is ").append(cache.keyLength).append(" but the value length is ").append(keyData.length).toString(), 139264);
    }

    int temp1 = 0;

    // Mode codes 1033 and 1031 are passed to CallEntry.compareFlags to pick the insert position
    // for unique and non-unique trees.
    if (cache.isUnique()) {
      temp1 |= 1033;
    } else {
      temp1 |= 1031;
    }

    int temp3 = -1;

    // temp4 holds the predecessor key and temp6 the key under the cursor; temp5 is the
    // predecessor's suffix count.
    byte[] temp4 = new byte[cache.keyLength];
    int temp5 = 0; byte[] temp6 = new byte[cache.keyLength];

    int temp7 = -pointerSize;
    int temp9 = data.length;

    int temp10 = 0; int temp11 = 0; int temp13 = 0;

    int temp8;
    for (temp8 = 0; temp8 < count; ++temp8)
    {
      temp7 += pointerSize;

      temp10 = readBits(headBits, data, temp7 + headByteOffset, headBitOffset);

      temp11 = readBits(tailBits, data, temp7 + tailByteOffset, tailBitOffset);

      temp13 = cache.keyLength - temp10 - temp11;

      if (temp13 < 0)
      {
        throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(cache.expression).append(": Found some corrupted information at:").append(pagePos).toString(), 143360);
      }

      temp9 -= temp13;

      for (int temp12 = 0; temp12 < temp13; ++temp12) {
        temp6[(temp10 + temp12)] = data[(temp9 + temp12)];
      }

      for (int temp12 = temp10 + temp13; temp12 < temp6.length; ++temp12)
      {
        temp6[temp12] = cache.padByte;
      }

      int temp2 = cache.compareKeys(temp6, keyData);

      // Flag 1 marks the first entry the new key goes before.
      if ((CallEntry.compareFlags(temp2, temp1) & 0x1) != 0)
      {
        // A comparison of 0, Integer.MAX_VALUE or Integer.MIN_VALUE counts as equal here, which is
        // a duplicate on a unique tree.
        if ((temp2 == 0) || (temp2 == 2147483647) || (temp2 == -2147483648))
        {
          if (cache.isUnique())
          {
            throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key of Record ").append(value).toString(), 143360);
          }
        }

        break;
      }

      // Advance the predecessor copy: stored bytes go after the shared prefix, and only as many
      // pad bytes as this suffix exceeds the previous one are rewritten, since bytes further right
      // already hold padding.
      for (int temp12 = 0; temp12 < temp13; ++temp12) {
        temp4[(temp10 + temp12)] = temp6[(temp10 + temp12)];
      }

      for (int temp12 = 0; temp12 < temp11 - temp5; ++temp12)
      {
        temp4[(temp10 + temp13 + temp12)] = cache.padByte;
      }

      temp5 = temp11;
    }

    // No larger entry: append after the last one, with an empty displaced entry.
    if (temp8 == count)
    {
      temp7 += pointerSize;

      temp13 = 0;
      temp10 = 0; temp11 = 0;
    }

    // temp9 is where the displaced entry's stored bytes begin, or where the last entry's begin
    // when appending.
    splitAndInsert(temp8, keyData, value, temp4, temp6, temp9, temp7, temp13, temp10, temp11);

    headerDirty = true;
    dataDirty = true;

    return true;
  }

  private void splitAndInsert(int index, byte[] keyData, int value, byte[] lastBuffer, byte[] currentBuffer, int keyStart, int offset, int length, int prefix, int suffix)
    throws SQLException
  {
    RecordPage cache = (RecordPage)tree;

    // Example with keyLength 6 and pad P: predecessor abcPPP and new key abdxPP give suffix 2,
    // prefix 2 and 2 stored bytes.
    int temp1 = countTrailing(keyData, cache.padByte);

    int temp2 = index == 0 ? 0 : commonPrefixLength(lastBuffer, keyData, keyData.length - temp1);

    int temp3 = keyData.length - temp2 - temp1;

    if (temp3 < 0) {
      throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(cache.expression).append(": Found some corrupted information at:").append(pagePos).toString(), 143360);
    }

    // Space needed: one entry word plus the stored bytes.
    int temp4 = pointerSize + temp3;

    // Bits the value needs; bitLength(20000) is 15, so a leaf with 14 value bits widens by one
    // byte.
    int temp5 = bitLength(value);
    int temp6 = 0;
    // every extra value byte costs one byte per existing and new entry
    while (temp5 > bitCount)
    {
      temp5 -= 8;
      ++temp6;
      temp4 += count + 1;
    }

    int temp7 = 0;

    if (index < count)
    {
      // Gain in shared prefix for the displaced entry, which the new key will now precede.
      temp7 = commonPrefixLength(keyData, currentBuffer, currentBuffer.length - suffix) - prefix;

      if (temp7 != 0)
      {
        prefix += temp7;
        length -= temp7;
        temp4 -= temp7;
      }
    }

    if (freeSpace >= temp4)
    {
      // Widen first, then move the insert offset by the bytes added to each earlier word, and drop
      // from the need what expandEntries already took, leaving the new word and its stored bytes.
      if (temp6 > 0) {
        expandEntries(temp6);

        offset += index * temp6;
        temp4 -= count * temp6;
      }

      if (index < count)
      {
        if (temp7 != 0)
        {
          writeBits(data, offset, prefix, suffix);
        }

        // Open a word slot at offset by moving the later words right.
        ArrayShift.move(data, offset, offset + pointerSize, count * pointerSize - offset);

        // Free space lies between the words and the key bytes, so the key region starts here.
        int strOffset = freeSpace + count * pointerSize;

        // Shift the stored bytes of later entries, which lie below keyStart, by the displaced
        // entry's saving less the new key's bytes, then rewrite the displaced entry's shortened
        // bytes.
        ArrayShift.move(data, strOffset, strOffset + temp7 - temp3, keyStart - strOffset);

        ArrayUtils.copy(currentBuffer, prefix, data, keyStart + temp7 - temp3, length);
      }

      writeEntry(data, offset, value, temp2, temp1, pointerSize, headBits, headByteOffset, headBitOffset, tailBits, tailByteOffset, tailBitOffset);

      // The new key's bytes end at keyStart + temp7 + length, where the displaced entry's old
      // bytes ended, or at keyStart when appending.
      ArrayUtils.copy(keyData, temp2, data, keyStart + temp7 - temp3 + length, temp3);

      ++count;
      ByteCodec.writeInt(count, header, 2, 2);

      freeSpace -= temp4;
      ByteCodec.writeInt(freeSpace, header, 12, 2);
    }
    else
    {
      // Choose how many entries stay in the left part: 1 when inserting at the front, count - 1
      // when appending, else count / 3, count / 2 or 2 * count / 3. Example count 30: index 25
      // gives 20, index 12 gives 15, index 5 gives 10.
      int temp9 = index;

      if (temp9 == 0)
      {
        temp9++;
      }
      else if (temp9 == count)
      {
        temp9--;
      }
      else if (temp9 > count * 2 / 3)
      {
        temp9 = count * 2 / 3;
      }
      else if (temp9 > count / 3)
      {
        temp9 = count / 2;
      }
      else temp9 = count / 3;

      int temp11 = count - temp9;

      // True when the new key belongs in the left part.
      boolean temp12 = index < temp9;

      byte[] data0 = new byte[data.length];

      // Decode the boundaries: last key and value of the left part with the start of its bytes,
      // first key of the right part with the start of its bytes, then the last key, value and
      // bytes overall.
      byte[] keyDataA = loadCachedEntries(temp9);
      int valueInt1 = readValueAt(temp9);
      int offset0 = cachedOffsetAt(temp9);

      byte[] keyDataB = loadCachedEntries(temp9 + 1);

      int offset1 = cachedOffsetAt(temp9 + 1);

      int temp18 = countTrailing(keyDataB, cache.padByte);

      byte[] keyDataC = loadCachedEntries(count);

      int offset3 = cachedOffsetAt(count);

      int valueInt3 = readValueAt(count);

      // The cached decode describes the layout before the split.
      invalidateCache();

      // The right page's first entry must have prefix 0, so its whole key minus trailing padding
      // is stored at the end of the new body.
      int temp21 = keyDataB.length - temp18;

      ArrayUtils.copy(keyDataB, 0, data0, data0.length - temp21, temp21);

      // Copy the right part's entry words, then set the first one's prefix to 0.
      ArrayUtils.copy(data, temp9 * pointerSize, data0, 0, temp11 * pointerSize);

      writeBits(data0, 0, 0, temp18);

      // Stored bytes of the remaining right entries go just below the first key's bytes.
      ArrayUtils.copy(data, offset3, data0, data0.length - temp21 - (offset1 - offset3), offset1 - offset3);

      int freeSpace1 = data0.length - temp11 * pointerSize - temp21 - (offset1 - offset3);

      // Left free space runs from the end of its words to the start of its last entry's bytes.
      int freeSpace0 = offset0 - temp9 * pointerSize;

      // One new page always; a root split needs a second one for its old contents, since the root
      // page becomes the new inner node.
      int temp23 = cache.allocatePage();

      int temp24 = 0;
      if (parent == null) {
        temp24 = cache.allocatePage();
      } else {
        temp24 = (int)pagePos;
        cache.invalidatePage(pagePos);
      }

      // Neither half is the root any more.
      boolean temp25 = (flags & 0x1) != 0;

      if (temp25) {
        flags &= 65534;
        ByteCodec.writeInt(flags, header, 0, 2);
      }

      // Key goes left: the new page takes the right part and is linked after this page, and this
      // page's old next page now points back to it.
      if (temp12)
      {
        setSiblingPointer(nextPage, temp23, true);

        ByteCodec.writeInt(temp11, header, 2, 2);
        // The header is reused for the new page; its previous page is temp24, which will hold the
        // left part.
        ByteCodec.writeInt(temp24, header, 4, 4);

        ByteCodec.writeInt(freeSpace1, header, 12, 2);
        cache.storage().writePage(temp23, header, data0);

        // This page keeps the left part; its bytes below offset0 now count as free.
        count = temp9;
        ByteCodec.writeInt(count, header, 2, 2);
        ByteCodec.writeInt(prevPage, header, 4, 4);

        nextPage = temp23;
        ByteCodec.writeInt(nextPage, header, 8, 4);
        freeSpace = freeSpace0;
        ByteCodec.writeInt(freeSpace, header, 12, 2);
      } else {
        // Key goes right: the new page takes the left part, linked before this page, and this
        // page's old previous page now points forward to it.
        setSiblingPointer(prevPage, temp23, false);

        ByteCodec.writeInt(temp9, header, 2, 2);
        ByteCodec.writeInt(temp24, header, 8, 4);

        ByteCodec.writeInt(freeSpace0, header, 12, 2);
        cache.storage().writePage(temp23, header, data);

        count = temp11;
        ByteCodec.writeInt(count, header, 2, 2);
        prevPage = temp23;
        ByteCodec.writeInt(prevPage, header, 4, 4);
        ByteCodec.writeInt(nextPage, header, 8, 4);

        freeSpace = freeSpace1;
        ByteCodec.writeInt(freeSpace, header, 12, 2);
        data = data0;
      }

      // splitting the root: its contents move to a new page and it becomes a two-entry inner node
      if (parent == null) {
        // Insert into the half still in memory before it is written to its own page, then rebuild
        // this page as an inner node over both halves.
        insertKey(keyData, value);

        cache.storage().writePage(temp24, header, data);

        // Order the pages so temp24 is the left half and temp23 the right.
        if (!temp12)
        {
          int tempSwap = temp23;
          temp23 = temp24;
          temp24 = tempSwap;
        }

        if (index == temp9)
        {
          keyDataA = keyData;
          valueInt1 = value;
        }
        else if (index == count)
        {
          keyDataC = keyData;
          valueInt3 = value;
        }

        writeNodeEntries(this, keyDataA, 0, valueInt1, temp24, keyDataC, 0, valueInt3, temp23);

        return;
      }

      int temp30 = findChildIndex();
      // Left case: this page's separator becomes the left part's last key, and an entry for the
      // right page with the overall last key goes after it. Right case: an entry for the left
      // page, keyed by its last key, goes before this page's entry, which keeps the overall last
      // key.
      if (temp12) {
        if (index == temp9)
        {
          keyDataA = keyData;
          valueInt1 = value;
        }

        ArrayUtils.copyInto(keyDataA, ((IndexNode)parent).data, temp30, cache.keyLength);

        ByteCodec.writeIntBE(valueInt1, ((IndexNode)parent).data, temp30 + cache.keyLength, 4);

        ((IndexNode)parent).insertAt(temp30 + cache.keyLength + 4 + ((IndexNode)parent).pointerSize, keyDataC, valueInt3, temp23);
      }
      else
      {
        ((IndexNode)parent).insertAt(temp30, keyDataA, valueInt1, temp23);
      }

      ((IndexNode)parent).flush();

      // Retry on this node now that it holds fewer entries; if it is still full it splits again
      // the same way.
      insertKey(keyData, value);
    }
  }

  private void insertAt(int offset, byte[] keyData, int value, int childPage)
    throws SQLException
  {
    RecordPage cache = (RecordPage)tree;
    int temp1 = cache.keyLength + 4 + pointerSize;

    // Room check: how many whole entries fit in data.
    if (data.length / temp1 > count)
    {
      ArrayShift.move(data, offset, offset + temp1, count * temp1 - offset);

      ArrayUtils.copyInto(keyData, data, offset, cache.keyLength);
      ByteCodec.writeIntBE(value, data, offset + cache.keyLength, 4);

      ByteCodec.writeIntBE(childPage, data, offset + cache.keyLength + 4, pointerSize);

      ++count;
      ByteCodec.writeInt(count, header, 2, 2);
    }
    else
    {
      byte[] data0 = new byte[data.length];
      int temp2 = BTreeNodeBase.splitCount(offset / temp1, count);
      int temp3 = count + 1 - temp2;
      // New entry falls in the left part: the old entries from temp2 - 1 on move to the right page
      // so the left keeps temp2 entries.
      if (offset < temp2 * temp1)
      {
        int tempo0 = (temp2 - 1) * temp1;

        ArrayUtils.copy(data, tempo0, data0, 0, temp3 * temp1);

        ArrayShift.move(data, offset, offset + temp1, tempo0 - offset);

        ArrayUtils.copyInto(keyData, data, offset, cache.keyLength);
        ByteCodec.writeIntBE(value, data, offset + cache.keyLength, 4);

        ByteCodec.writeIntBE(childPage, data, offset + cache.keyLength + 4, pointerSize);
      } else {
        // New entry falls in the right part: build it in data0 between the old entries before and
        // after it.
        int tempo0 = temp2 * temp1;

        ArrayUtils.copy(data, tempo0, data0, 0, offset - tempo0);

        ArrayUtils.copyInto(keyData, data0, offset - tempo0, cache.keyLength);

        ByteCodec.writeIntBE(value, data0, offset - tempo0 + cache.keyLength, 4);

        ByteCodec.writeIntBE(childPage, data0, offset - tempo0 + cache.keyLength + 4, pointerSize);

        ArrayUtils.copy(data, offset, data0, offset - tempo0 + temp1, count * temp1 - offset);
      }

      boolean temp4 = (flags & 0x1) != 0;

      if (temp4) {
        flags &= 65534;
        ByteCodec.writeInt(flags, header, 0, 2);
      }

      // The right page is new; the left part stays on this page, or goes to another new page when
      // this is the root.
      int temp5 = cache.allocatePage();
      int temp6 = 0;
      if (parent == null) {
        temp6 = cache.allocatePage();
      } else {
        temp6 = (int)pagePos;
        cache.invalidatePage(pagePos);
      }

      // Write the right page with the shared header: its previous page is temp6 and its next page
      // is this page's old next.
      ByteCodec.writeInt(temp3, header, 2, 2);
      ByteCodec.writeInt(temp6, header, 4, 4);
      cache.storage().writePage(temp5, header, data0);

      setSiblingPointer(nextPage, temp5, true);

      count = temp2;
      ByteCodec.writeInt(count, header, 2, 2);
      ByteCodec.writeInt(prevPage, header, 4, 4);

      nextPage = temp5;
      ByteCodec.writeInt(nextPage, header, 8, 4);

      // This page's old previous page now points forward to temp6.
      setSiblingPointer(prevPage, temp6, false);

      if (parent == null) {
        cache.storage().writePage(temp6, header, data);

        // The root's two separators are the last key and value of each part.
        int tempo1 = (temp2 - 1) * temp1;

        int tempV1 = ByteCodec.readIntBE(data, tempo1 + cache.keyLength, 4);

        int tempo3 = (temp3 - 1) * temp1;

        int tempV3 = ByteCodec.readIntBE(data0, tempo3 + cache.keyLength, 4);

        writeNodeEntries(this, data, tempo1, tempV1, temp6, data0, tempo3, tempV3, temp5);
      }
      else
      {
        int tempo1 = (temp2 - 1) * temp1;

        int tempV1 = ByteCodec.readIntBE(data, tempo1 + cache.keyLength, 4);

        int temp7 = findChildIndex();

        // The left part's last key replaces this page's separator in the parent, and the right
        // page's entry is added after it.
        ArrayUtils.copy(data, tempo1, ((IndexNode)parent).data, temp7, cache.keyLength);

        ByteCodec.writeIntBE(tempV1, ((IndexNode)parent).data, temp7 + cache.keyLength, 4);

        int tempo3 = (temp3 - 1) * temp1;

        int tempV3 = ByteCodec.readIntBE(data0, tempo3 + cache.keyLength, 4);

        ((IndexNode)parent).insertAt(temp7 + cache.keyLength + 4 + ((IndexNode)parent).pointerSize, ArrayUtils.subArray(data0, tempo3, cache.keyLength), tempV3, temp5);

        ((IndexNode)parent).flush();
      }
    }

    headerDirty = true;
    dataDirty = true;
  }

  private boolean setSiblingPointer(int siblingPage, int newSiblingPage, boolean settingPrev)
    throws SQLException
  {
    if (siblingPage == -1)
    {
      return false;
    }
    ((RecordPage)tree).storage().writeIntAt(siblingPage + (settingPrev ? 4 : 8), newSiblingPage);

    tree.invalidatePage((long)siblingPage);

    return true;
  }

  protected static final int bitLength(int value)
  {
    // Number of bits up to the highest set bit: 20 gives 5, 20000 gives 15, and 0 or any negative
    // value gives 0.
    int temp1 = 0;
    for (; value > 0; ++temp1) {
      value /= 2;
    }

    return temp1;
  }

  private static final int lowBitMask(int bits)
  {
    // Int with the low bits set: 5 gives 31.
    int temp1 = 0;
    for (int temp2 = 0; temp2 < bits; ++temp2) {
      temp1 <<= 1;
      ++temp1;
    }
    return temp1;
  }

  protected static final void writeHeader(byte[] header, int flags, int count, int freeSpace, int prevPage, int nextPage, int valueBits, int pointerSize)
  {
    // Fills a leaf header. Each entry word of pointerSize bytes holds the value in its low bits
    // and two length fields of valueBits bits each, so pointerSize 3 and valueBits 5 leave 14
    // value bits, mask 0x3FFF and field masks 31.
    writeHeaderFields(header, flags, count, prevPage, nextPage);

    ByteCodec.writeInt(freeSpace, header, 12, 2);

    int temp1 = pointerSize * 8 - valueBits * 2;

    header[20] = (byte)temp1;

    header[21] = (byte)valueBits;

    header[22] = header[21];

    header[23] = (byte)pointerSize;

    ByteCodec.writeInt(-1 >>> (header[20] >= 32 ? 0 : 32 - header[20]), header, 14, 4);

    header[18] = (byte)lowBitMask(valueBits);

    header[19] = header[18];
  }

  protected static final void writeHeaderFields(byte[] header, int flags, int count, int prevPage, int nextPage)
  {
    // Writes the 12-byte header shared by leaf and inner pages.
    ByteCodec.writeInt(flags, header, 0, 2);
    ByteCodec.writeInt(count, header, 2, 2);
    ByteCodec.writeInt(prevPage, header, 4, 4);
    ByteCodec.writeInt(nextPage, header, 8, 4);
  }

  private IndexNode createChild(int slot)
    throws SQLException
  {
    RecordPage temp7 = (RecordPage)tree;

    byte[] pageData = new byte[temp7.pageSize];

    int valueBits = bitLength(temp7.keyLength);

    writeHeader(pageData, 2, 0, temp7.localLimitWithKey, -1, -1, valueBits, 3);

    int recordPage = temp7.allocatePage();
    temp7.storage().writeBytes(recordPage, pageData);

    return getOrCreateChild(this, recordPage, slot);
  }

  protected static final void bulkLoad(IndexNode root, EntrySource source, int keyLength)
    throws SQLException
  {
    RecordPage temp35 = (RecordPage)root.tree;
    // Inner entry layout: key, 4-byte value, 4-byte page number.
    byte[] nodeData = new byte[keyLength + 8];
    BlockWriteBuffer compactBuffer = new BlockWriteBuffer(nodeData.length, source.estimatedSize(), 500);

    int temp36 = 2;

    // Width of each length field, as in createChild.
    int temp37 = bitLength(keyLength);

    // smallest entry width that still leaves at least 6 value bits
    int temp1 = 2;
    // Example: keyLength 20 needs 5-bit fields, and 2 bytes leave 16 - 10 = 6 value bits, so 2 is
    // used; keyLength 100 needs 7-bit fields and starts at 3 bytes.
    while (temp1 * 8 - temp37 * 2 < 6) {
      temp1++;
    }

    // The parallel arrays hold, for each width from temp1 up to 6 bytes, the field masks, entry
    // width, value bits and field positions.
    byte[][] temp44 = new byte[7 - temp1][];
    byte[][] temp45 = new byte[temp44.length][];
    byte[][] temp46 = new byte[temp44.length][];

    int[] temp50 = new int[temp44.length];
    int[] temp47 = new int[temp44.length];

    int[] temp48 = new int[temp44.length];

    int[] temp49 = new int[temp44.length];

    int[] temp52 = new int[temp44.length];
    int[] temp53 = new int[temp44.length];

    // one leaf page template per possible entry width
    for (int temp38 = 0; temp38 < temp44.length; ++temp38)
    {
      temp44[temp38] = new byte[temp35.pageSize];

      writeHeader(temp44[temp38], temp36, 0, temp35.localLimitWithKey, -1, -1, temp37, temp1 + temp38);

      byte[] headerData = temp44[temp38];

      ByteCodec.readInt(headerData, 14, 4);

      short headValue = ByteCodec.toUnsigned(headerData[18]);

      short tailValue = ByteCodec.toUnsigned(headerData[19]);

      short bitCount = ByteCodec.toUnsigned(headerData[20]);

      short tailBitCount = ByteCodec.toUnsigned(headerData[21]);
      short tailFieldBits = ByteCodec.toUnsigned(headerData[22]);

      short pointerSize = ByteCodec.toUnsigned(headerData[23]);

      int tmpTemp2 = bitCount / 8;
      int tmpTemp5 = bitCount % 8;

      byte[] tmpHB;
      byte[] tmpTB;
      if (tmpTemp5 + tailBitCount > 8)
      {
        tmpHB = new byte[2];
      }
      else {
        tmpHB = new byte[1];
      }

      tmpHB[0] = (byte)(headValue << tmpTemp5);

      if (tmpHB.length == 2)
      {
        tmpHB[1] = (byte)(headValue >>> 8 - tmpTemp5);
      }

      int tmpTemp3 = (bitCount + tailBitCount) / 8;
      int tmpTemp6 = (bitCount + tailBitCount) % 8;

      if (tmpTemp6 + tailFieldBits > 8)
      {
        tmpTB = new byte[2];
      }
      else {
        tmpTB = new byte[1];
      }

      tmpTB[0] = (byte)(tailValue << tmpTemp6);

      if (tmpTB.length == 2)
      {
        tmpTB[1] = (byte)(tailValue >>> 8 - tmpTemp6);
      }

      temp45[temp38] = tmpHB;
      temp46[temp38] = tmpTB;
      temp50[temp38] = pointerSize;

      temp47[temp38] = bitCount;
      temp48[temp38] = tmpTemp2;
      temp49[temp38] = tmpTemp5;
      temp52[temp38] = tmpTemp3;
      temp53[temp38] = tmpTemp6;
    }

    // temp2 is the last written leaf page and temp3 the page reserved for the next leaf (-1 when
    // none); temp4 and packed hold the current and previous keys and are swapped after each entry.
    int temp2 = -1;
    int temp3 = -1;

    byte[] temp4 = new byte[512];
    byte[] packed = new byte[temp4.length];

    // Last value and key length written, used for the separator when the page is closed.
    int temp5 = 0;
    int temp6 = 0;

    // Entries placed in the current page.
    int temp7 = 0;

    // Free bytes left in the current page.
    int temp9 = temp35.localLimitWithKey;
    int temp38 = 0;

    for (int temp39 = 0; temp39 < source.size(); ++temp39) {
      int temp41 = source.readKey(temp39, temp4);
      int sourceLength = temp41;

      source.readRecord(temp39, nodeData);

      int value = ByteCodec.readIntBE(nodeData, 0, 4);

      int temp43 = bitLength(value);

      // the value needs a wider entry: restart the current page with a wider layout
      if (temp43 > temp47[temp38])
      {
        // Pick the first template wide enough for the value.
        do {
          ++temp38; } while (temp47[temp38] < temp43);

        temp9 = temp35.localLimitWithKey;

        // Entries already placed used the narrower layout, so clear the page and step the loop
        // back to the page's first entry to pack them all again.
        if (temp7 > 0)
        {
          ArrayUtils.clear(temp44[temp38], 24, temp35.localLimitWithKey);

          temp39 -= temp7;
          temp39--;
          temp7 = 0;
          continue;
        }

      }

      int temp10 = 0;

      // Trailing padding: for a source key shorter than keyLength the missing bytes count as
      // padding too; a longer key is cut to keyLength.
      if (sourceLength > keyLength)
      {
        sourceLength = keyLength;
        temp10 = countTrailingFrom(temp4, sourceLength, temp35.padByte);
      }
      else
      {
        temp10 = keyLength - sourceLength + countTrailingFrom(temp4, sourceLength, temp35.padByte);
      }

      // Shared prefix with the previous key, 0 for a page's first entry.
      int temp11 = temp7 == 0 ? 0 : commonPrefixLength(packed, temp4, sourceLength - temp10);

      int temp12 = keyLength - temp11 - temp10;

      // Entry does not fit: close this leaf on the reserved page or a new one, reserve the next
      // page so nextPage can be written now, buffer the separator, and retry the same source entry
      // on an empty page with the narrowest template.
      if (temp9 < temp50[temp38] + temp12)
      {
        int temp13;
        if (temp3 == -1) {
          temp13 = temp35.allocatePage();
        } else {
          temp13 = temp3;
          temp35.invalidatePage((long)temp13);
        }

        temp3 = temp35.allocatePage();

        writeHeader(temp44[temp38], temp36, temp7, temp9, temp2, temp3, temp37, temp50[temp38]);

        temp35.storage().writeBytes(temp13, temp44[temp38]);

        temp2 = temp13;

        ArrayUtils.clear(temp44[temp38], 24, temp35.localLimitWithKey);

        // The separator key is the previous key padded to keyLength.
        System.arraycopy(packed, 0, nodeData, 0, temp6);

        if (temp6 < keyLength)
        {
          ArrayUtils.fill(nodeData, temp6, keyLength - temp6, temp35.padByte);
        }

        ByteCodec.writeIntBE(temp5, nodeData, keyLength, 4);

        ByteCodec.writeIntBE(temp13, nodeData, keyLength + 4, 4);

        compactBuffer.write(nodeData);

        temp7 = 0;
        temp9 = temp35.localLimitWithKey;
        temp38 = 0;

        temp39--;

        continue;
      }

      // Entry words follow the 24-byte header; key bytes go at the end of the free area, just
      // below the earlier keys.
      writeEntry(temp44[temp38], 24 + temp7 * temp50[temp38], value, temp11, temp10, temp50[temp38], temp45[temp38], temp48[temp38], temp49[temp38], temp46[temp38], temp52[temp38], temp53[temp38]);

      ArrayUtils.copy(temp4, temp11, temp44[temp38], 24 + temp7 * temp50[temp38] + temp9 - temp12, temp12);

      temp9 -= temp50[temp38] + temp12;

      temp5 = value;
      temp6 = sourceLength;

      byte[] tmpData = packed;

      packed = temp4;
      temp4 = tmpData;

      ++temp7;
    }

    int recordPage;
    // A single leaf becomes the root page itself, with the root bit added to the leaf flag.
    if (temp3 == -1)
    {
      recordPage = (int)root.pagePos;

      temp36 |= 1;
    }
    else {
      // Otherwise the last leaf goes on the reserved page with no next page, and its separator is
      // buffered like the others.
      recordPage = temp3;
      temp3 = -1;

      System.arraycopy(packed, 0, nodeData, 0, temp6);

      if (temp6 < keyLength)
      {
        ArrayUtils.fill(nodeData, temp6, keyLength - temp6, temp35.padByte);
      }

      ByteCodec.writeIntBE(temp5, nodeData, keyLength, 4);

      ByteCodec.writeIntBE(recordPage, nodeData, keyLength + 4, 4);

      compactBuffer.write(nodeData);
    }

    writeHeader(temp44[temp38], temp36, temp7, temp9, temp2, temp3, temp37, temp50[temp38]);

    temp35.storage().writeBytes(recordPage, temp44[temp38]);

    // build the inner levels from the buffered separator entries
    if (compactBuffer.getBlockCount() > 0)
    {
      // Inner pages: flags 0 and a 12-byte header.
      temp36 = 0;

      byte[] levelPage = new byte[temp35.pageSize];
      writeHeaderFields(levelPage, temp36, 0, -1, -1);

      // Entries per inner page.
      int temp55 = temp35.localLimit / nodeData.length;

      int blockEnd;
      // Each pass turns the separators in blocks temp56 to blockEnd into one level of pages and
      // appends that level's separators; a pass that fits in one page writes the root and adds
      // nothing, which ends the loop.
      for (int temp56 = 0; (blockEnd = compactBuffer.getBlockCount()) > temp56; temp56 = blockEnd)
      {
        temp2 = -1;

        temp3 = -1;

        temp38 = 0;

        ArrayUtils.clear(levelPage, 12, temp35.localLimit);

        for (int temp39 = temp56; temp39 < blockEnd; ++temp39)
        {
          compactBuffer.readBlock(temp39, nodeData);

          if (temp55 > temp38)
          {
            ArrayUtils.copy(nodeData, 0, levelPage, 12 + temp38 * nodeData.length, nodeData.length);

            ++temp38;
          }
          else {
            // Page full: write it, buffer a separator made from the last entry it holds with this
            // page's number, and retry the current block on an empty page.
            int levelPageNo;
            if (temp3 == -1) {
              levelPageNo = temp35.allocatePage();
            } else {
              levelPageNo = temp3;
              temp35.invalidatePage((long)levelPageNo);
            }

            temp3 = temp35.allocatePage();

            writeHeaderFields(levelPage, temp36, temp38, temp2, temp3);

            temp35.storage().writeBytes(levelPageNo, levelPage);

            temp2 = levelPageNo;

            ArrayUtils.clear(levelPage, 12, temp35.localLimit);

            compactBuffer.readBlock(temp39 - 1, nodeData);

            ByteCodec.writeIntBE(levelPageNo, nodeData, keyLength + 4, 4);

            compactBuffer.write(nodeData);

            temp38 = 0;

            --temp39;
          }
        }

        int levelTarget;
        // The whole level fit in one page, so it is the root.
        if (temp3 == -1)
        {
          levelTarget = (int)root.pagePos;
          temp36 |= 1;
        } else {
          levelTarget = temp3;
          temp3 = -1;

          // nodeData still holds the last block read, whose key and value become the separator for
          // the final page.
          ByteCodec.writeIntBE(levelTarget, nodeData, keyLength + 4, 4);

          compactBuffer.write(nodeData);
        }

        writeHeaderFields(levelPage, temp36, temp38, temp2, temp3);

        temp35.storage().writeBytes(levelTarget, levelPage);
      }

    }

    compactBuffer.close();
  }

  public boolean insert(byte[] keyData, int value)
    throws SQLException
  {
    if ((flags & 0x2) != 0)
    {
      return insertKey(keyData, value);
    }

    int temp5 = tree.keyLength + 4 + pointerSize;
    int temp6;
    int temp1;

    // temp1 starts at 0 on a unique tree and 1 otherwise; a miss sets it to 1.
    if (tree.isUnique()) {
      temp6 = ArrayUtils.binarySearch(data, 0, count, temp5, keyData);
      temp1 = 0;
    } else {
      temp6 = ArrayUtils.binarySearch(data, 0, count, temp5, keyData);
      temp1 = 1;
    }

    if (temp6 < 0)
    {
      temp6 = -1 - temp6;
      temp1 = 1;
    }

    int temp7 = temp6 * temp5;
    int temp8 = -1;

    // On a unique tree temp8 compares the previous separator with the key; when the key lies past
    // all separators that comparison replaces temp1.
    if ((temp6 > 0) && (tree.isUnique())) {
      temp8 = tree.compareRange(data, temp7 - temp5, tree.keyLength, keyData);
      if (temp6 == count) temp1 = temp8;
    }

    // Empty inner node: create a leaf, insert there, then add its entry.
    if (count == 0) {
      IndexNode temp10 = createChild(0);

      temp10.insert(keyData, value);

      temp10.flush();

      insertAt(temp7, keyData, value, (int)temp10.pagePos);

      return true;
    }

    // Key equal to the last separator on a unique tree: step back to that entry and store the new
    // value in it before descending.
    if ((temp6 == count) && (temp1 == 0)) {
      temp6--;
      temp7 -= temp5;

      ByteCodec.writeIntBE(value, data, temp7 + tree.keyLength, 4);

      dataDirty = true;
      flush();
    }

    IndexNode temp10;
    if (temp6 >= count) {
      // the key goes past every separator: update the last separators down the right edge
      temp10 = this;
      do {
        int temp11 = temp10.count - 1;

        int temp14 = temp11 * (tree.keyLength + 4 + temp10.pointerSize);

        ArrayUtils.copyInto(keyData, temp10.data, temp14, temp10.tree.keyLength);

        ByteCodec.writeIntBE(value, temp10.data, temp14 + tree.keyLength, 4);

        temp10.dataDirty = true;
        temp10.flush();

        // Follow the last entry's child; the walk stops at a leaf or an empty node.
        temp10 = getOrCreateChild(temp10, ByteCodec.readIntBE(temp10.data, temp14 + tree.keyLength + 4, temp10.pointerSize), temp14);
      }
      while ((temp10.count > 0) && ((temp10.flags & 0x2) == 0));
    }
    else {
      temp10 = getOrCreateChild(this, ByteCodec.readIntBE(data, temp7 + tree.keyLength + 4, pointerSize), temp7);

      // On a unique tree, when the previous separator equals the key and the chosen child's first
      // keyLength data bytes compare above it, descend into the previous child instead.
      if ((temp1 > 0) && (temp8 == 0) && (tree.compareRange(temp10.data, 0, tree.keyLength, keyData) > 0))
      {
        int temp12 = temp7 - temp5;

        temp10 = getOrCreateChild(this, ByteCodec.readIntBE(data, temp12 + tree.keyLength + 4, pointerSize), temp12);
      }
    }

    // Insert below, then write the child's changes.
    boolean temp13 = temp10.insert(keyData, value);

    temp10.flush();

    return temp13;
  }

  private boolean removeKey(byte[] keyData, int value)
    throws SQLException
  {
    RecordPage cache = (RecordPage)tree;

    int temp1 = 0;
    if (cache.isUnique())
    {
      temp1 |= 1033;
    }
    else {
      temp1 |= 1031;
    }

    int temp4 = -1;

    byte[] keyDataA = new byte[cache.keyLength];

    int temp6 = 0;
    byte[] keyDataB = new byte[cache.keyLength];

    int temp7 = -pointerSize;
    int temp9 = data.length;

    int temp10 = 0; int temp11 = 0; int temp14 = 0;

    int temp8 = bitCount / 8 + (this.bitCount % 8 == 0 ? 0 : 1);
    if (temp8 > 4)
    {
      temp8 = 4;
    }

    int temp3;
    for (temp3 = 0; temp3 < count; ++temp3)
    {
      temp7 += pointerSize;

      temp10 = readBits(headBits, data, temp7 + headByteOffset, headBitOffset);

      temp11 = readBits(tailBits, data, temp7 + tailByteOffset, tailBitOffset);

      temp14 = cache.keyLength - temp10 - temp11;

      temp9 -= temp14;

      for (int temp20 = 0; temp20 < temp14; ++temp20) {
        keyDataB[(temp10 + temp20)] = data[(temp9 + temp20)];
      }

      for (int temp20 = temp10 + temp14; temp20 < keyDataB.length; ++temp20)
      {
        keyDataB[temp20] = cache.padByte;
      }

      // Sorted order: a larger key means the pair is not here.
      int temp2 = cache.compareKeys(keyDataB, keyData);

      if (temp2 > 0)
      {
        return false;
      }

      // Equal keys are matched on value as well, so on a non-unique tree duplicates are removed
      // one at a time.
      if ((temp2 == 0) && ((ByteCodec.readInt(data, temp7, temp8) & valueMask) == value))
      {
        break;
      }

      // Keep the predecessor key as insertKey does.
      for (int temp20 = 0; temp20 < temp14; ++temp20) {
        keyDataA[(temp10 + temp20)] = keyDataB[(temp10 + temp20)];
      }

      for (int temp20 = 0; temp20 < temp11 - temp6; ++temp20)
      {
        keyDataA[(temp10 + temp14 + temp20)] = cache.padByte;
      }

      temp6 = temp11;
    }

    if (temp3 == count) {
      return false;
    }

    int temp13 = temp14;

    // re-encode the following entry against the new predecessor
    if (temp3 < count - 1)
    {
      // temp12 is the removed entry's stored length and temp15 where its bytes begin.
      int temp12 = temp14;
      int temp15 = temp9;

      // Drop the removed word; the following entry's word now sits at temp7.
      ArrayShift.move(data, temp7 + pointerSize, temp7, (count - temp3 - 1) * pointerSize);

      temp10 = readBits(headBits, data, temp7 + headByteOffset, headBitOffset);

      temp11 = readBits(tailBits, data, temp7 + tailByteOffset, tailBitOffset);

      int temp16 = cache.keyLength - temp10 - temp11;

      // The following entry's bytes lie just below the removed entry's.
      int temp17 = temp15 - temp16;

      for (int temp20 = 0; temp20 < temp16; ++temp20) {
        keyDataB[(temp10 + temp20)] = data[(temp17 + temp20)];
      }

      for (int temp20 = temp10 + temp16; temp20 < keyDataB.length; ++temp20)
      {
        keyDataB[temp20] = cache.padByte;
      }

      // New prefix against the removed entry's predecessor, or 0 when the follower becomes the
      // first entry.
      int tempi4 = temp3 == 0 ? 0 : commonPrefixLength(keyDataA, keyDataB, keyDataB.length - temp11);

      int temp18 = temp13 + temp16;

      int temp19 = cache.keyLength - tempi4 - temp11;

      // Bytes freed: the removed entry's bytes plus the change in the follower's stored length;
      // removing 2 bytes while the follower goes from 1 to 3 stored bytes frees 2 + 1 - 3 = 0.
      temp13 = temp18 - temp19;

      // Move the key region below the follower up by the freed bytes, then write the follower's
      // new bytes to end where the removed entry's bytes ended.
      ArrayShift.move(data, count * pointerSize, count * pointerSize + temp13, temp17 - count * pointerSize);

      ArrayUtils.copy(keyDataB, tempi4, data, temp15 + temp12 - temp19, temp19);

      writeBits(data, temp7, tempi4, temp11);
    }

    // Space returned: freed key bytes plus one entry word.
    int temp2 = temp13 + pointerSize;

    --count;
    ByteCodec.writeInt(count, header, 2, 2);

    freeSpace += temp2;
    ByteCodec.writeInt(freeSpace, header, 12, 2);

    // An empty non-root leaf is unlinked from its siblings, its page freed and its parent entry
    // removed, which can cascade upward through removeAt.
    if ((parent != null) && (count == 0))
    {
      setSiblingPointer(prevPage, nextPage, false);
      setSiblingPointer(nextPage, prevPage, true);

      int temp5 = findChildIndex();

      cache.freePage((int)pagePos);
      cache.removeNode(this);

      ((IndexNode)parent).removeAt(temp5);
      ((IndexNode)parent).flush();
    }

    headerDirty = true;
    dataDirty = true;

    return true;
  }

  private void removeAt(int offset)
    throws SQLException
  {
    int temp2 = tree.keyLength + 4 + pointerSize;

    ArrayShift.move(data, offset + temp2, offset, (count - 1) * temp2 - offset);

    --count;
    ByteCodec.writeInt(count, header, 2, 2);

    if ((parent != null) && (count == 0))
    {
      setSiblingPointer(prevPage, nextPage, false);
      setSiblingPointer(nextPage, prevPage, true);

      int temp3 = findChildIndex();

      ((RecordPage)tree).freePage((int)pagePos);
      tree.removeNode(this);

      ((IndexNode)parent).removeAt(temp3);
      ((IndexNode)parent).flush();
    }

    headerDirty = true;
    dataDirty = true;
  }

  protected boolean deleteKey(byte[] keyData, int value)
    throws SQLException
  {
    return deleteRecursive(keyData, ByteCodec.intToBytes(value), value);
  }

  private boolean deleteRecursive(byte[] keyData, byte[] valueBytes, int value)
    throws SQLException
  {
    if ((flags & 0x2) != 0) {
      return removeKey(keyData, value);
    }

    int temp5 = 0;

    int temp6 = tree.keyLength + 4 + pointerSize;

    temp5 = ArrayUtils.binarySearch(data, 0, count, temp6, keyData);

    int temp7 = count;

    if (temp5 < 0) {
      temp5 = -1 - temp5;
    }

    if ((tree.isUnique()) && (temp5 < count))
    {
      temp7 = temp5 + 1;
    }

    int temp8 = temp5 * temp6;

    for (int temp4 = temp5; temp4 < temp7; ++temp4) {
      int result = tree.compareAt(data, temp8, keyData);

      if (result >= 0)
      {
        IndexNode temp9 = getOrCreateChild(this, ByteCodec.readIntBE(data, temp8 + tree.keyLength + 4, pointerSize), temp8);

        if (temp9.deleteRecursive(keyData, valueBytes, value))
        {
          // Write the child that changed.
          temp9.flush();
          return true;
        }
        if (result > 0)
        {
          break;
        }
      }

      temp8 += temp6;
    }

    return false;
  }

  // turns the node into a root holding two child entries
  private static void writeNodeEntries(IndexNode node, byte[] k1, int o1, int v1, int i1, byte[] k2, int o2, int v2, int i2)
  {
    // Entries are key, 4-byte big-endian value and child page, with k1 read from offset o1 and k2
    // from offset o2.
    RecordPage cache = (RecordPage)node.tree;

    // A leaf being promoted gets an inner header and body, its packed-layout fields cleared and
    // 4-byte child fields.
    if (node.header.length == 24)
    {
      node.header = new byte[12];
      node.data = new byte[cache.localLimit];
      node.freeSpace = 0;
      node.valueMask = 0;
      node.bitCount = 0;
      node.tailBitCount = 0;
      node.tailFieldBits = 0;
      node.headByteOffset = 0;
      node.headBitOffset = 0;
      node.tailByteOffset = 0;
      node.tailBitOffset = 0;
      node.headBits = null;
      node.tailBits = null;
      node.pointerSize = 4;
    }

    // Flags 1: root, not leaf.
    node.flags = 1;
    ByteCodec.writeInt(node.flags, node.header, 0, 2);

    node.count = 2;
    ByteCodec.writeInt(node.count, node.header, 2, 2);

    // The root has no siblings.
    node.prevPage = -1;
    ByteCodec.writeInt(node.prevPage, node.header, 4, 4);

    node.nextPage = -1;
    ByteCodec.writeInt(node.nextPage, node.header, 8, 4);

    int temp1 = 0;
    ArrayUtils.copy(k1, o1, node.data, temp1, cache.keyLength);
    temp1 += cache.keyLength;
    ByteCodec.writeIntBE(v1, node.data, temp1, 4);
    temp1 += 4;
    ByteCodec.writeIntBE(i1, node.data, temp1, node.pointerSize);
    temp1 += node.pointerSize;

    ArrayUtils.copy(k2, o2, node.data, temp1, cache.keyLength);
    temp1 += cache.keyLength;
    ByteCodec.writeIntBE(v2, node.data, temp1, 4);
    temp1 += 4;
    ByteCodec.writeIntBE(i2, node.data, temp1, node.pointerSize);
  }
}
