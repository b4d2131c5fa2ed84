package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntList;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.SQLState;
import com.dorlafen.query.Expression;
import com.dorlafen.sql.FilterCondition;

import java.sql.SQLException;

/**
 * Base of index nodes. A page at nodeOffset holds a 4-byte count and the entries, and the dirty
 * flags let flush() write only the changed part.
 */
abstract class IndexNodeBase {

   protected IndexBase index;

   /**
    * Parent node of this index node.
    */
   protected IndexNodeBase parent = null;

   /**
    * Bytes holding the entry count of this index node.
    */
   protected byte[] countBytes;

   /**
    * Whether entry count of this index node has changed.
    */
   protected boolean countDirty = false;

   /**
    * Entry data of this index node.
    */
   protected byte[] entryData;

   /**
    * Whether entry data of this index node has changed.
    */
   protected boolean dataDirty = false;

   /**
    * Node offset of this index node.
    */
   protected int nodeOffset = 0;

   /**
    * Number of entries in this index node.
    */
   protected int keyCount = 0;

   /**
    * Size of a node pointer or record number in bytes.
    */
   protected short keySize = 4;

   protected IndexNodeBase(IndexBase index) {
      this.index = index;
      // The index's position2 must point at the node's page before this constructor runs.
      nodeOffset = index.position2;
   }

   /**
    * Maximum depth of the b-tree.
    */
   protected static final int MAX_DEPTH = 512;

   /**
    * Depth of this node in the b-tree.
    */
   private int depth = 0;

   /**
    * Create a child node.
    *
    * @param parent     the parent node
    * @param nodeOffset where is this new node
    * @throws SQLException if b-tree recurrance detected or max depth exceeded
    */
   protected IndexNodeBase(final IndexNodeBase parent, final int nodeOffset)
    throws SQLException {
      this.parent = parent;
      this.index = parent.index;
      this.nodeOffset = nodeOffset;
      this.depth = parent.depth + 1;

      // A child at its parent's own offset or deeper than MAX_DEPTH means the page links loop.
      // Longer cycles are caught only by the depth limit.
      if (nodeOffset != parent.nodeOffset && depth <= MAX_DEPTH)
         return;

      if (depth > MAX_DEPTH)
         throw SQLState.SQLException("Please reindex index expression " + index.expressionText + ": Stopped at:" + parent.nodeOffset + " for node depth bigger than " + MAX_DEPTH,
          143360);

      // found some recurrances in the tree
      throw SQLState.SQLException("Please reindex index expression " + index.expressionText + ": Found some recursive information at:" + parent.nodeOffset,
       143360);
   }

   /**
    * Load the node entryData.
    */
   protected abstract void loadNode() throws SQLException;

   /**
    * Compare two index keys by taking into consideration the expression type.
    */
   protected final static int compareKey(final IndexBase index, final byte[] nodeKeys, final int pos, int keySize, final byte[][] keyRange,
                                         final int offset, final Expression keyExpr)
    throws SQLException {
      switch (keyExpr.operator) {
         case '(':
         case ')':
         case '_':
         case 'b':
            break;

         default:
            // For ordinary operators the compared length is cut to the first range key, so a
            // shorter search key matches as a prefix.
            if (keySize > keyRange[0].length) keySize = keyRange[0].length;
      }

      // keyRange holds pairs: keyRange[2m] for leaves and keyRange[2m + 1] for branches. With 8
      // arrays there are 4 pairs, so right is 3 and the search starts at middle 1.
      return searchKey(index, nodeKeys, pos, keySize, keyRange, offset, keyExpr, (keyRange.length / 2 - 1) / 2, 0, keyRange.length / 2 - 1);
   }

   /**
    * Quick searching of the key.
    */
   private final static int searchKey(final IndexBase index, final byte[] nodeKeys, final int pos, final int keySize, final byte[][] keyRange, final int offset, final Expression keyExpr, final int middle, final int left, final int right)
    throws SQLException {
      // Result bits: 1 the key matches, 2 past the range so stop, 4 before the range so skip. 'b'
      // matches every key.
      if (keyExpr.operator == 'b')
         return 1;

      if (keyExpr.operator == '_') {
         // '_' lets every branch key through. In leaves, keyRange remembers the last key seen and
         // an equal key returns 0, so each distinct key matches once.
         if (offset % 2 == 1)
            return 1;

         if (keyRange[middle * 2 + offset] == null) {
            // get a new range
            keyRange[middle * 2 + offset] = ArrayUtils.subArray(nodeKeys, pos, keySize);
         } else {
            // try matching the range with the new range
            if ((index instanceof DbfIndexFile
             ? compareBytes(index, nodeKeys, pos, keySize, keyRange[middle * 2 + offset])
             : ArrayUtils.compare(nodeKeys, pos, keySize, keyRange[middle * 2 + offset])) == 0)
               return 0;

            // replace the old range
            ArrayUtils.copy(nodeKeys, pos, keyRange[middle * 2 + offset], 0, keySize);
         }

         return 1;
      }

      int comp;
      if (index instanceof DbfIndexFile)
         comp = compareBytes(index, nodeKeys, pos, keySize, keyRange[middle * 2 + offset]);
      else
         comp = ArrayUtils.compare(nodeKeys, pos, keySize, keyRange[middle * 2 + offset]);

      // Whether the search direction is reversed
      final boolean trim = index.flags[0] && index instanceof DbfDataFile;

      switch (keyExpr.operator) {
         case '&': {
            // '&' matches directly only on full-length equality. Other ordered results stop or
            // skip, and the rest evaluate keyExpr against the key.
            if (comp == 0 && keySize == index.length)
               return 1;

            if (comp != 0 && comp != Integer.MAX_VALUE) {
               if (comp > 0) return trim ? 4 : 2;
               return trim ? 2 : 4;
            }

            // evaluate the padded node key against the expression's arguments
            final byte[] newKey = ArrayUtils.subArray(nodeKeys, pos, index.length);
            // Padding uses zero bytes when the key's last byte is zero, spaces otherwise.
            final byte[] padded = ArrayUtils.trimTrailing(newKey, newKey[newKey.length - 1] == 0 ? (byte) 0 : (byte) ' ');

            Boolean matched;
            if (index instanceof DbfBaseRecord) {
               final DbfBaseRecord translated = (DbfBaseRecord) index;
               switch (translated.dataType) {
                  case 0:
                  case 1:
                  case 2:
                     matched = Expression.evaluate(DbfBaseRecord.mapBytes(padded, translated.value), (Object[]) keyExpr.arguments, 32, null);
                     break;
                  // Other translate modes accept every key.
                  default:
                     return 1;
               }
            } else {
               matched = Expression.evaluate(padded, (Object[]) keyExpr.arguments, 32, null);
            }

            if (matched instanceof Boolean && (Boolean) matched) return 1;

            return 0;
         }

         case '(':
            if (comp == 0 || comp == Integer.MAX_VALUE) return 1;

            final int low, high;
            // narrow the range to the half that can hold the key
            if (comp > 0) {
               low = middle + 1;
               high = right;
            } else {
               low = left;
               high = middle - 1;
            }

            final int pivot = (low + high) / 2;

            if (low <= high && pivot != middle)
               return searchKey(index, nodeKeys, pos, keySize, keyRange, offset, keyExpr, pivot, low, high);

            if (comp > 0)
               if (middle >= keyRange.length / 2 - 1) return trim ? 4 : 2;
                  else return 0;

            if (middle <= 0) return trim ? 2 : 4;
              else return 0;

         case ')':
            if (comp == 0 || comp == Integer.MAX_VALUE) return 1;

            // may be some more searching there
            if (middle < right) {
               if (comp < 0) return trim ? 2 : 4;
                  else return searchKey(index, nodeKeys, pos, keySize, keyRange, offset, keyExpr, middle + 1, left, right);
            }

            if (comp > 0)
               return trim ? 4 : 2;
            else
               return 1;

         default:
            return trim ? FilterCondition.seekDescending(comp, keyExpr.operator) : FilterCondition.seekAscending(comp, keyExpr.operator);
      }
   }

  protected static final int compareBytes(final IndexBase index, final byte[] nodeKeys, final int pos, final int keySize, final byte[] currentKey) {
     int comp;
     // The value of countRecords() selects the comparison: 91 compares raw bytes, 2 uses
     // compareRaw, anything else uses KeyComparator with keyFlags.
     final int keyType = index.countRecords();
     if (keyType == 91)
      comp = com.dorlafen.global.ArrayUtils.compare(nodeKeys, pos, keySize, currentKey, 0, currentKey.length);
     else if (keyType == 2)
      comp = compareRaw(nodeKeys, pos, currentKey, 0);
     else
      comp = KeyComparator.compare(index.keyFlags, nodeKeys, pos, keySize, currentKey, 0, currentKey.length);
     return comp;
  }

  private final static int compareRaw(final byte[] buf1, final int off1, final byte[] buf2, final int off2) {
    int c;

    if (buf1[off1 + 1] == (byte)'\uFFFD' || buf2[off2 + 1] == (byte)'\uFFFD') {
      if (buf1[off1 + 1] == buf2[off2 + 1]) {
        if (buf1[off1] == buf2[off2]) {
          c = -ArrayUtils.compare(buf1, off1 + 2, 10, buf2, off2 + 2, 10);
        } else if (buf1[off1] < buf2[off2]) {
          c = 1;
        } else {
          c = -1;
        }
      } else {
        if (buf1[off1 + 1] == (byte)'\uFFFD')
          c = -1;
        else
          c = 1;
      }
    } else {
      if (buf1[off1] == buf2[off2]) {
        c = ArrayUtils.compare(buf1, off1 + 2, 10, buf2, off2 + 2, 10);
      } else if (buf1[off1] < buf2[off2]) {
        c = -1;
      } else {
        c = 1;
      }
    }
    return c;
  }

   /**
    * Collect all the keys of this node into a new key-set.
    *
    * @throws SQLException if fail to collect keys from this node
    */
   protected final IntList newKeyBuffer()
    throws SQLException {
      IntList keyBuf = new IntList(20);
      collectKeys(keyBuf);
      // Normalizing is limited to indexes other than data files whose first flag is set.
      if (index.flags[0] && !(index instanceof DbfDataFile)) {
         keyBuf.reverse();
      }
      return keyBuf;
   }

   /**
    * Dump all the keys to a buffer.
    *
    * @throws SQLException if fail to collect keys from this node
    */
   protected abstract void collectKeys(IntList keyBuf) throws SQLException;

   /**
    * Visit all the records in the node that match the keyExpr, pass them to the visitor.
    *
    * @param keyExpr key expression
    */
   protected abstract void scan(LongHandler visitor, Expression keyExpr, byte[][] keyRange, final int keyLength)
    throws SQLException;

   /**
    * Remove the key in a record and keep the b-tree consist.
    */
   protected abstract boolean removeKey(byte[][] key, int recordNo) throws SQLException;

   /**
    * Insert a key into the tree of the same index.
    *
    * @param key      key data to be inserted
    * @param recordNo the record to be inserted
    * @return whether the new key has been inserted.
    */
   protected abstract boolean insertKey(final byte[][] key, final int recordNo)
    throws SQLException;

   /**
    * Save the current node to the index file
    */
   protected final boolean flush() throws SQLException {
      // moveToRecord learns whether anything will be written, and its result also counts as dirty.
      // The count goes to nodeOffset and the entries to nodeOffset + 4, in one call when both
      // changed.
      boolean dirty = index.moveToRecord(countDirty || dataDirty);
      if (countDirty && dataDirty) {
         index.getFile().writeBuffers(nodeOffset, countBytes, entryData);
         countDirty = false;
         dataDirty = false;
         dirty = true;
      } else if (countDirty) {
         index.getFile().writeBytesAt(nodeOffset, countBytes);
         countDirty = false;
         dirty = true;
      } else if (dataDirty){
         index.getFile().writeBytesAt(nodeOffset + countBytes.length, entryData);
         dataDirty = false;
         dirty = true;
      }

      return dirty;
   }
}
