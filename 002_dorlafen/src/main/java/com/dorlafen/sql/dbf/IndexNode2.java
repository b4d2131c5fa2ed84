/*
 * A disk-backed B-tree node for a record index, with two page layouts chosen by `fileVersion`.
 * Version 82 uses a 1024-byte page holding a child-pointer array, a record-number array and a key
 * array; other versions use a 512-byte page of interleaved entries. Reads (`collectKeys`, `scan`,
 * `findFirst`) walk a node's entries in order and descend through `loadChild`, which reuses cached
 * pages. Inserts go `insertKey` → `insertAt`, which calls `split` when the page is full and then
 * retries from the parent. Removals go `removeKey` → `searchKey` → `removeAt`, which may clear
 * this page's slot in the parent, found by `locateChild`.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.SpillBuffer;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.FilterCondition;
import com.dorlafen.data.Expression;
import com.dorlafen.data.RecordSource;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

/**
 * Every operation branches on `fileVersion == 82`. Child pointers are stored as page numbers, not
 * byte offsets, and are multiplied back by the block size (or by 1024 / 512) before a page is
 * loaded.
 */
class IndexNode2 extends IndexNodeBase {
    
    /**
     * Byte offset, inside the parent's `entryData`, of the pointer that leads to this node.
     * `loadChild` sets it, `locateChild` refreshes it, and for non-82 pages `loadNode` replaces it
     * with a value taken from the page header.
     */
    private int childPos;

    /**
     * Returns the byte offset of the parent's entry that points at this page. The cached
     * `childPos` is tried first. Otherwise the parent's pointers are compared bytewise with this
     * page's number. Both failure cases throw with vendor code 143360.
     */
    private final int locateChild() throws SQLException {
        // Only the root has no parent, so asking the root for its slot is an error rather than a
        // miss.
        if (parent == null) {
        	throw SQLState.SQLException("Please reindex index expression "
                        + index.expressionText + ": " +
                		"Failed to find his parent node for a child index node at:" 
                		+ nodeOffset, 143360);
        }
        // Fast path: the remembered slot is still valid only if it lies below the parent's key
        // count and its stored page number times the block size equals this node's offset.
        if (((DbfIndexFile2)index).fileVersion == 82) {
            if (childPos < parent.keyCount
                    && nodeOffset == ByteCodec.readInt(parent.entryData, childPos, parent.keySize)
                            * ((DbfIndexFile2)index).blockSize) {
                return childPos;
            }
            // Pointers hold page numbers, so the offset is divided by the block size and encoded
            // little-endian to match the stored bytes. For example, offset 6144 with block size
            // 1024 gives page 6, the bytes 06 00 00 00.
            byte[] key = ByteCodec.intToBytesLE(nodeOffset / ((DbfIndexFile2)index).blockSize);
            childPos = 0;
            // the last child's pointer (at keyCount * 4) is scanned too
            for (int i = 0; i <= parent.keyCount; i++) {
                if (ArrayUtils.compare(parent.entryData, childPos, parent.keySize, key) == 0) {
                    return childPos;
                }
                childPos += parent.keySize;
            }
        } else {
            if (childPos < parent.keyCount
                    && nodeOffset == ByteCodec.readInt(parent.entryData, childPos, parent.keySize)
                            * ((DbfIndexFile2)index).blockSize) {
                return childPos;
            }
            byte[] key = ByteCodec.intToBytesLE(nodeOffset / ((DbfIndexFile2)index).blockSize);
            childPos = 0;
            // Non-82 parents have no trailing pointer, so only `keyCount` entries are checked.
            // Each entry is a pointer, a record number and a key.
            for (int i = 0; i < parent.keyCount; i++) {
                if (ArrayUtils.compare(parent.entryData, childPos, parent.keySize, key) == 0) {
                    return childPos;
                }
                // Advances one whole entry: two `keySize` fields plus the key length.
                childPos += parent.keySize * 2 + index.length;
            }
        }
        throw SQLState.SQLException("Please reindex index expression "
                + index.expressionText + ": " +
        		"Failed to find a child node at:" + nodeOffset 
        		+ " in his parent node.",
                143360);
    }

    /**
     * Root node: the base class fixes its offset, and its page is read at once so `keyCount` and
     * `entryData` are usable on return.
     */
    protected IndexNode2(DbfIndexFile2 index) throws SQLException {
        super(index);
        loadNode();
    }

    /**
     * Returns the child at `offset` with its parent link set to `parent`. A cached page whose
     * parent object differs but sits at the same offset is a stale copy of the same parent, so it
     * is relinked. A page cached under a different parent is ignored, and a fresh node is read and
     * cached.
     */
    private static IndexNode2 loadChild(IndexNode2 parent, int offset, int childPos)
            throws SQLException {
        IndexNodeBase node = parent.index.getCachedPage(offset);
        if (node != null && node.parent != parent) {
            if (node.parent.nodeOffset == parent.nodeOffset) {
                node.parent = parent;
            } else {
                node = null;
            }
        }
        // A newly built node is cached so that later descents to this offset reuse it.
        if (node == null) {
            node = new IndexNode2(parent, offset, childPos);
            parent.index.cachePage(node);
        }
        return (IndexNode2)node;
    }

    /**
     * Child node: `childPos` is stored before `loadNode`, because for non-82 pages `loadNode` may
     * overwrite it.
     */
    private IndexNode2(IndexNode2 parent, int offset, int childPos) throws SQLException {
        super(parent, offset);
        this.childPos = childPos;
        loadNode();
    }
    
    /**
     * Sizes both buffers to one page: 4 header bytes plus 1020 entry bytes make 1024 for version
     * 82, and 12 plus 500 make 512 otherwise. `keyCount` is decoded from the first four header
     * bytes after the file call with `nodeOffset`.
     */
    protected void loadNode() throws SQLException {
        if (((DbfIndexFile2)index).fileVersion == 82) {
            countBytes = new byte[4];
            entryData = new byte[1020];
        } else {
            countBytes = new byte[12];
            entryData = new byte[500];
        }
        index.getFile().writeIndexedBytes(nodeOffset, countBytes, entryData);
        keyCount = ByteCodec.readInt(countBytes, 0, 4);
        // In non-82 pages the first two header bytes hold a slot index, turned into a byte
        // position by multiplying by 4.
        if (((DbfIndexFile2)index).fileVersion != 82) {
            childPos = ByteCodec.readInt(countBytes, 0, 2) * 4;
        }
    }

    /**
     * In-order walk that appends every record number in this subtree to `collector`. For each
     * entry its left child is visited first, then the entry's own record. A record value of 0 or
     * below is an empty slot and is skipped.
     */
    protected final void collectKeys(IntList collector) throws SQLException {
        int i = 0;
        if (((DbfIndexFile2)index).fileVersion == 82) {
            for (int i1 = 0; i1 < keyCount; i1++) {
                // A zero pointer means no child, so leaf entries contribute only their own record
                // numbers.
                int childOffset = ByteCodec.readInt(entryData, i, keySize)
                        * 1024;
                if (childOffset != 0) {
                    loadChild(this, childOffset, i).collectKeys(collector);
                }
                // The record array starts after `entryCount + 1` pointer slots, that is at
                // `entryCount * keySize + 4` when `keySize` is 4.
                int value = ByteCodec.readInt(entryData, i + ((DbfIndexFile2)index).entryCount
                        * keySize + 4, keySize);
                if (value > 0) {
                    collector.add(value);
                }
                i += keySize;
            }
            // After the loop `i` points at pointer slot `keyCount`, the rightmost child, which
            // holds keys larger than every entry here.
            int i1 = ByteCodec.readInt(entryData, i, keySize)
                    * 1024;
            if (i1 != 0) {
                loadChild(this, i1, i).collectKeys(collector);
            }
        } else {
            // Non-82 entries carry their child pointer first and their record number `keySize`
            // bytes later. Pages are 512 bytes here.
            for (int i1 = 0; i1 < keyCount; i1++) {
                int childOffset = ByteCodec.readInt(entryData, i, keySize) * 512;
                if (childOffset != 0) {
                    loadChild(this, childOffset, i).collectKeys(collector);
                }
                int i3 = i + keySize;
                int value = ByteCodec.readInt(entryData, i3, keySize);
                if (value > 0) {
                    collector.add(value);
                }
                // Steps to the next entry using `DbfIndexFile2.keyCount` as part of the entry
                // stride.
                i = i3 + keySize + ((DbfIndexFile2)index).keyCount;
            }
        }
    }

    /**
     * Range walk that passes each matching record number to `visitor`. `compareKey` returns bit
     * flags for each entry: 4 skips the left child, 2 stops the walk, and 1 marks the entry as a
     * match.
     */
    protected void scan(LongHandler visitor, Expression expr, byte[][] condData, int recCount)
            throws SQLException {
        int i = 0;
        if (((DbfIndexFile2)index).fileVersion == 82) {
            for (int i1 = 0; i1 < keyCount; i1++) {
                // Keys for version 82 start at `entryCount * keySize * 2 + 4`, after both the
                // pointer and record arrays, and are `index.length` bytes apart.
                int a = compareKey(index, entryData, ((DbfIndexFile2)index).entryCount * keySize
                        * 2 + 4 + i1 * index.length, recCount, condData,
                        1, expr);
                // The left child is visited unless flag 4 says every key under it is out of range.
                // If flag 2 is also set, nothing to the right can match, so the walk ends after
                // that subtree.
                if ((a & 4) == 0) {
                    int i2 = ByteCodec.readInt(entryData, i, keySize)
                            * 1024;
                    if (i2 != 0) {
                        loadChild(this, i2, i).scan(visitor, expr, condData, recCount);
                        if ((a & 2) != 0) {
                            break;
                        }
                    }
                }
                if ((a & 2) != 0) {
                    break;
                }
                // The entry's own record is reported only when the comparison marked it as a match
                // and the slot is not empty.
                if ((a & 1) != 0) {
                    int i3 = ByteCodec.readInt(entryData, i + ((DbfIndexFile2)index).entryCount
                            * keySize + 4, keySize);
                    if (i3 > 0) {
                        visitor.accept(i3);
                    }
                }
                i += keySize;
            }
            // After the loop, the rightmost child is scanned with the same condition.
            int i1 = ByteCodec.readInt(entryData, i, keySize)
                    * 1024;
            if (i1 != 0) {
                loadChild(this, i1, i).scan(visitor, expr, condData, recCount);
            }
        } else {
            for (int i1 = 0; i1 < keyCount; i1++) {
                // Non-82 keys sit after the entry's pointer and record fields, at `i + keySize *
                // 2`.
                int a = compareKey(index, entryData, i + keySize * 2, recCount,
                        condData, 1, expr);
                if ((a & 4) == 0) {
                    int i2 = ByteCodec.readInt(entryData, i, keySize) * 512;
                    if (i2 != 0) {
                        loadChild(this, i2, i).scan(visitor, expr, condData, recCount);
                        if ((a & 2) != 0) {
                            break;
                        }
                    }
                }
                int i3 = i + keySize;
                if ((a & 2) != 0) {
                    break;
                }
                if ((a & 1) != 0) {
                    int value = ByteCodec.readInt(entryData, i3, keySize);
                    if (value > 0) {
                        visitor.accept(value);
                    }
                }
                i = i3 + keySize + index.length;
            }
        }
    }
    
    /**
     * Returns the first non-empty record number whose key equals `condData[1]`, or 0 if there is
     * none. It descends into the left child whenever the entry key is greater than or equal to the
     * target, because equal keys may also sit further left.
     */
    protected int findFirst(byte[][] condData) throws SQLException {
        int i = 0;
        if (((DbfIndexFile2)index).fileVersion == 82) {
            for (int i1 = 0; i1 < keyCount; i1++) {
                int a = ArrayUtils.compare(entryData, ((DbfIndexFile2)index).entryCount
                        * keySize * 2 + 4 + i1 * index.length, index.length, condData[1]);
                // A child result of 0 means nothing was found there. In that case an equal entry
                // is still checked here, while a greater entry ends the search.
                if (a >= 0) {
                    int i2 = ByteCodec.readInt(entryData, i, keySize)
                            * 1024;
                    if (i2 != 0) {
                        int a1 = loadChild(this, i2, i).findFirst(condData);
                        if (a1 > 0) {
                            return a1;
                        } else if (a > 0) {
                            break;
                        }
                    }
                }
                // Entries are in ascending order, so a key past the target means no match exists
                // in the rest of this node.
                if (a > 0) {
                    break;
                } else if (a == 0) {
                    // 排除空键值
                    int value = ByteCodec.readInt(entryData, i + ((DbfIndexFile2)index).entryCount
                            * keySize + 4, keySize);
                    if (value > 0) {
                        return value;
                    }
                }
                i += keySize;
            }
            // Reached only when every entry key was below the target. The match, if any, is in the
            // rightmost child.
            int i1 = ByteCodec.readInt(entryData, i, keySize)
                    * 1024;
            if (i1 != 0) {
                int a = loadChild(this, i1, i).findFirst(condData);
                if (a > 0) {
                    return a;
                }
            }
        } else {
            for (int i1 = 0; i1 < keyCount; i1++) {
                int a = ArrayUtils.compare(entryData, i + keySize * 2, index.length,
                        condData[1]);
                if (a >= 0) {
                    // Non-82 pages descend unconditionally on a key that is greater than or equal
                    // to the target, without testing the pointer for zero first.
                    int a1 = loadChild(this,
                            ByteCodec.readInt(entryData, i + index.length, keySize) * 512, i)
                            .findFirst(condData);
                    if (a1 > 0) {
                        return a1;
                    } else if (a > 0) {
                        break;
                    }
                }
                int i2 = i + keySize;
                if (a > 0) {
                    break;
                } else if (a == 0) {
                    // Non-82 pages return the stored record number as soon as the key is equal,
                    // even when it is 0.
                    return ByteCodec.readInt(entryData, i2, keySize);
                }
                i = i2 + keySize + index.length;
            }
        }
        // 0 tells the caller, or a parent level, that no record was found.
        return 0;
    }
    
    /**
     * Opens a slot at `position` and writes `key[0]` and `recno` into it. `position` is a byte
     * offset into the pointer array for version 82, so `position / 4` is the entry index.
     * `duplicatable` chooses whether `recno` goes into the record slot (true) or into the pointer
     * slot (false).
     */
    private void insertAt(int position, byte[][] key, int recno, boolean duplicatable) throws SQLException {
        int entryCount = ((DbfIndexFile2)index).entryCount;
        // There is room while fewer than `entryCount` keys are stored. Otherwise the node is split
        // first.
        if (entryCount > keyCount) {
            if (((DbfIndexFile2)index).fileVersion == 82) {
                // Shifts pointers from `position` up by one slot, including the trailing pointer.
                // For example, with `keyCount` 3 and position 4, the 12 bytes at 4..15 move to
                // 8..19.
                ArrayShift.move(entryData, position, position + 4, keyCount * 4 - position + 4);
                ByteCodec.writeInt(duplicatable ? 0 : recno, entryData, position,
                        keySize);
                // The record array is shifted the same way, but it has no trailing slot, so 4
                // fewer bytes move.
                ArrayShift.move(entryData, position + entryCount * 4 + 4, position
                        + entryCount * 4 + 8, keyCount * 4 - position);
                ByteCodec.writeInt(duplicatable ? recno : 0, entryData, position
                        + entryCount * 4 + 4, keySize);
                // The key array is shifted by whole keys from entry `position / 4`. The new key is
                // then copied into the gap.
                ArrayShift.move(entryData, entryCount * 8 + 4 + position / 4 * index.length,
                        entryCount * 8 + 4 + (position / 4 + 1) * index.length,
                        (keyCount - position / 4) * index.length);
                ArrayUtils.copyInto(key[0], entryData, entryCount * 8 + 4 + position / 4
                        * index.length, index.length);
            } else {
                // Non-82 entries are a single interleaved block, so one move of the stride opens
                // the slot. The pointer goes at +0, the record at +4 and the key at +8.
                int keyCountField = ((DbfIndexFile2)index).keyCount;
                ArrayShift.move(entryData, position, position + keyCountField, keyCount
                        * keyCountField - position);
                ByteCodec.writeInt(duplicatable ? 0 : recno, entryData, position,
                        keySize);
                ByteCodec.writeInt(duplicatable ? recno : 0, entryData, position + 4,
                        keySize);
                ArrayUtils.copyInto(key[0], entryData, position + 8, index.length);
            }
            // The count is written back into the header buffer, and both dirty flags are set, so
            // `flush` persists the header and the entries.
            keyCount++;
            ByteCodec.writeInt(keyCount, countBytes, 0, 4);
            countDirty = true;
            dataDirty = true;
            flush();
        } else {
            // After the split this node holds fewer keys. The insert restarts from the parent, or
            // from this node if it is the root, so the key is placed under the changed structure.
            split(position);
            (parent == null ? this : (IndexNode2)parent).insertKey(key, recno,
                    duplicatable);
        }
    }
    
    /**
     * Moves the upper part of this node into a new page and keeps the lower part here. The cut
     * point `i` follows from the insertion entry: 0 becomes 1, the end becomes `keyCount - 1`,
     * past two thirds becomes two thirds, past one third becomes half, and anything else becomes
     * one third. For example, `keyCount` 30 with insertion at entry 25 gives `i` 20 and moves 10
     * entries.
     */
    private void split(int position) throws SQLException {
        int entryCount = ((DbfIndexFile2)index).entryCount;
        int i;
        if (((DbfIndexFile2)index).fileVersion == 82) {
            i = position / 4;
        } else {
            i = position / ((DbfIndexFile2)index).keyCount;
        }
        if (i == 0) {
            i++;
        } else if (i == keyCount) {
            i--;
        } else if (i > keyCount * 2 / 3) {
            i = keyCount * 2 / 3;
        } else if (i > keyCount / 3) {
            i = keyCount / 2;
        } else {
            i = keyCount / 3;
        }
        // `h` entries move. Version 82 moves `h + 1` pointers, so the rightmost child travels with
        // them, plus `h` records and `h` keys, each packed to the start of its area in `buf`.
        int h = keyCount - i;
        byte[] buf = new byte[entryData.length];
        if (((DbfIndexFile2)index).fileVersion == 82) {
            ArrayUtils.copy(entryData, i * 4, buf, 0, h * 4 + 4);
            ArrayUtils.clear(entryData, i * 4, h * 4 + 4);
            ArrayUtils.copy(entryData, i * 4 + entryCount * 4 + 4, buf, entryCount * 4 + 4,
                    h * 4);
            ArrayUtils.clear(entryData, i * 4 + entryCount * 4 + 4, h * 4);
            ArrayUtils.copy(entryData, i * index.length + entryCount * 8 + 4, buf,
                    entryCount * 8 + 4, h * index.length);
            ArrayUtils.clear(entryData, i * index.length + entryCount * 8 + 4, h * index.length);
        } else {
            int keyCountField = ((DbfIndexFile2)index).keyCount;
            ArrayUtils.copy(entryData, i * keyCountField, buf, 0, h * keyCountField);
            ArrayUtils.clear(entryData, i * keyCountField, h * keyCountField);
        }
        // The upper half always gets a new page. A root with no parent also reserves another page
        // number; otherwise this page is passed to `index.removePage` first.
        int newOffset = index.newPageNumber();
        int parentOffset;
        if (parent == null) {
            parentOffset = index.newPageNumber();
        } else {
            parentOffset = nodeOffset;
            index.removePage(nodeOffset);
        }
        // `countBytes` is reused as the header of the new page, with count `h`, before being reset
        // to `i` for this node. The order of these writes matters.
        ByteCodec.writeInt(h, countBytes, 0, 4);
        if (((DbfIndexFile2)index).fileVersion != 82) {
            ByteCodec.writeInt(parentOffset / 1024, entryData,
                    4, 4);
            ByteCodec.writeInt(i, entryData, 8, 2);
        }
        // The new page is written directly here, while this node is written later through `flush`.
        index.getFile().writeBuffers(newOffset, countBytes, buf);
        keyCount = i;
        ByteCodec.writeInt(keyCount, countBytes, 0, 4);
        // For version 82, the freed pointer slot `i` now holds the new page's number. The number
        // is divided by 1024 because pointers store page numbers.
        if (((DbfIndexFile2)index).fileVersion == 82) {
            ByteCodec.writeInt(newOffset / 1024, entryData,
                    i * 4, 4);
        }
        countDirty = true;
        dataDirty = true;
        flush();
    }
    
    /**
     * Rebuilds this subtree from `source` in one pass, then has the index reposition itself with
     * `moveToRecord(false)`.
     */
    protected void rebuildFrom(RecordSource source) throws SQLException {
        bulkLoad(this, source);
        index.moveToRecord(false);
    }

    /**
     * Builds a tree bottom-up from records that arrive in order. Each record is 8 + key-length
     * bytes: a 4-byte pointer field, a 4-byte record number and the key. Leaves are filled up to
     * `entryCount` entries. Each separator entry is queued in a `SpillBuffer` backed by the
     * source's temp file, and levels are packed until one fits on the root page.
     */
    private static final void bulkLoad(IndexNode2 node, RecordSource source) throws SQLException {
        DbfIndexFile2 dbf = (DbfIndexFile2)node.index;
        byte[] rec = new byte[8 + dbf.length];
        SpillBuffer sorter = new SpillBuffer(rec.length, source.tempFile(), 500);
        int i = 0;
        int entryCount = dbf.entryCount;
        byte[] blockBuf = new byte[dbf.blockSize];
        for (int i1 = 0; i1 < source.recordCount(); i1++) {
            source.readRecord(i1, rec);
            // Version 82 splits the record across its three arrays, while other versions copy it
            // whole after the 12-byte header.
            if (entryCount > i) {
                if (dbf.fileVersion == 82) {
                    ArrayUtils.copy(rec, 0, blockBuf, 4 + i * 4, 4);
                    ArrayUtils.copy(rec, 4, blockBuf, 4 + entryCount * 4 + 4 + i * 4, 4);
                    ArrayUtils.copy(rec, 8, blockBuf, 4 + entryCount * 8 + 4 + i
                            * dbf.length, dbf.length);
                } else {
                    ArrayUtils.copy(rec, 0, blockBuf, 12 + i * rec.length, rec.length);
                }
                i++;
            } else {
                // A full leaf is written to a new page. The record that did not fit is not stored
                // in the leaf. Its first four bytes are set to that page's number and it is queued
                // as an upper-level entry whose left child is the leaf.
                int newOffset = node.index.newPageNumber();
                ByteCodec.writeInt(i, blockBuf, 0, 4);
                node.index.getFile().writeBytesAt(newOffset, blockBuf);
                ArrayUtils.clear(blockBuf);
                ByteCodec.writeInt(newOffset / dbf.blockSize, rec, 0, 4);
                sorter.add(rec);
                i = 0;
            }
        }
        // With nothing queued, every record fit in one block, which becomes the node's own page.
        if (sorter.size() == 0) {
            int nodeOff = node.nodeOffset;
            ByteCodec.writeInt(i, blockBuf, 0, 4);
            node.index.getFile().writeBytesAt(nodeOff, blockBuf);
        } else {
            // The last partial leaf gets its own page. An entry with record number 0 is queued for
            // it, acting as the rightmost pointer of the level above.
            int newOffset = node.index.newPageNumber();
            ByteCodec.writeInt(i, blockBuf, 0, 4);
            node.index.getFile().writeBytesAt(newOffset, blockBuf);
            ArrayUtils.clear(blockBuf);
            ByteCodec.writeInt(newOffset / dbf.blockSize, rec, 0, 4);
            ByteCodec.writeInt(0, rec, 4, 4);
            sorter.add(rec);
            int i1 = 0;
            int size;
            // Each pass packs the entries queued from `i2` to `size` into blocks. Entries added
            // during the pass form the next level, so the loop ends once a level produces no new
            // entry.
            for (int i2 = 0; (size = sorter.size()) > i2; i2 = size) {
                int i3 = 0;
                ArrayUtils.clear(blockBuf, 12, 500);
                for (int i4 = i2; i4 < size; i4++) {
                    sorter.get(i4, rec);
                    // An overflowing entry closes the block. A pointer entry to that block is
                    // queued, and `i4--` makes the same entry start the next block.
                    if (entryCount > i3) {
                        ArrayUtils.copy(rec, 0, blockBuf, 12 + i3 * rec.length, rec.length);
                        i3++;
                    } else {
                        int pageOffset = node.index.newPageNumber();
                        ByteCodec.writeInt(i3, blockBuf, 0, 4);
                        node.index.getFile().writeBytesAt(pageOffset, blockBuf);
                        if (dbf.fileVersion == 82) {
                            for (int i5 = 0; i5 < i3; i5++) {
                                int childOff = ByteCodec.readInt(blockBuf, 4 + i5 * 4, 4)
                                        * dbf.blockSize;
                                node.index.getFile().writeIntAt(pageOffset + 4,
                                        childOff / dbf.blockSize);
                                node.index.getFile().writeIntNAt(pageOffset + 8, i5, 2);
                            }
                        }
                        ArrayUtils.clear(blockBuf);
                        ByteCodec.writeInt(pageOffset / dbf.blockSize, rec, 0, 4);
                        ByteCodec.writeInt(0, rec, 4, 4);
                        sorter.add(rec);
                        i3 = 0;
                        i4--;
                    }
                }
                int nodeOff;
                // If this pass queued nothing new, its only block is the top level and is written
                // at the node's own offset. Otherwise the last block gets a new page and a pointer
                // entry, and another pass runs.
                if (size == sorter.size()) {
                    nodeOff = node.nodeOffset;
                } else {
                    nodeOff = node.index.newPageNumber();
                    ByteCodec.writeInt(nodeOff / dbf.blockSize, rec, 0, 4);
                    ByteCodec.writeInt(0, rec, 4, 4);
                    sorter.add(rec);
                }
                ByteCodec.writeInt(i3, blockBuf, 0, 4);
                node.index.getFile().writeBytesAt(nodeOff, blockBuf);
                if (dbf.fileVersion == 82) {
                    for (int i4 = 0; i4 < i3; i4++) {
                        int childOff = ByteCodec.readInt(blockBuf, 4 + i4 * 4, 4)
                                * dbf.blockSize;
                        node.index.getFile().writeIntAt(nodeOff + 4, childOff / dbf.blockSize);
                        node.index.getFile().writeIntNAt(nodeOff + 8, i4, 2);
                    }
                }
                ArrayUtils.clear(blockBuf);
                int i4 = 0;
            }
        }
        sorter.close();
    }
    
    /**
     * By default an equal key may take a second record number in the same entry.
     */
    protected boolean insertKey(byte[][] key, int recno) throws SQLException {
        return insertKey(key, recno, true);
    }

    /**
     * Descends to the entry where `key[0]` belongs and stores `recno`. It returns false only when
     * a type-2 index rejects a duplicate. `c` starts at -1, so an empty node goes straight to
     * `insertAt` at the start.
     */
    protected boolean insertKey(byte[][] key, int recno, boolean duplicatable)
            throws SQLException {
        // The type code passed to `FilterCondition.seekAscending` is 32 for index type 1 and 34
        // for any other type. The scan stops at the first entry whose result has bit 1 set.
        int fileType = index.type != 1 ? 34 : 32;
        int position, c = -1;
        // Version 82 tracks the pointer slot, stepping by 4. Other versions start after the
        // 12-byte header and step one key plus 8 bytes.
        if (((DbfIndexFile2)index).fileVersion == 82) {
            position = 0;
        } else {
            position = 12;
        }
        int previousPosition = -1;
        int i;
        for (i = 0; i < keyCount; i++) {
            if (((DbfIndexFile2)index).fileVersion == 82) {
                // The key for pointer slot `position` is entry `position / 4` in the key array,
                // which starts at `entryCount * 8 + 4`.
                c = ArrayUtils.compare(entryData, position / 4 * index.length
                        + ((DbfIndexFile2)index).entryCount * 8 + 4, index.length, key[0]);
            } else {
                c = ArrayUtils.compare(entryData, position, index.length, key[0]);
            }
            if ((FilterCondition.seekAscending(c, fileType) & 1) != 0) {
                break;
            }
            if (((DbfIndexFile2)index).fileVersion == 82) {
                position += 4;
            } else {
                position += index.length + 8;
            }
            int lastCompare = c;
        }
        // Every key compared below the new one, so it belongs under the rightmost pointer. If that
        // child exists and takes the key, nothing changes here.
        if (i == keyCount) {
            int childOff = ByteCodec.readInt(entryData, position, keySize)
                    * 1024;
            if (childOff != 0
                    && loadChild(this, childOff, position).insertKey(key,
                            recno, duplicatable)) {
                return true;
            }
        }
        // An equal key whose target slot is still 0 takes `recno` in place, without shifting any
        // entries.
        if (c == 0) {
            if (duplicatable) {
                if (((DbfIndexFile2)index).fileVersion == 82) {
                    if (ByteCodec.readInt(entryData, position + ((DbfIndexFile2)index).entryCount
                            * 4 + 4, 4) == 0) {
                        ByteCodec.writeInt(recno, entryData, position
                                + ((DbfIndexFile2)index).entryCount * 4 + 4, 4);
                        dataDirty = true;
                        flush();
                        return true;
                    }
                } else if (ByteCodec.readInt(entryData, position + 4, 4) == 0) {
                    ByteCodec.writeInt(recno, entryData, position + 4, 4);
                    dataDirty = true;
                    flush();
                    return true;
                }
            } else {
                if (((DbfIndexFile2)index).fileVersion == 82) {
                    int value = ByteCodec.readInt(entryData, position, 4);
                    if (value == 0) {
                        ByteCodec.writeInt(recno, entryData, position, 4);
                        dataDirty = true;
                        flush();
                        return true;
                    }
                } else {
                    int value = ByteCodec.readInt(entryData, position, 4);
                    if (value == 0) {
                        ByteCodec.writeInt(recno, entryData, position, 4);
                        dataDirty = true;
                        flush();
                        return true;
                    }
                }
            }
        }
        // For index types other than 1, an equal comparison, or a result of `Integer.MAX_VALUE` or
        // `Integer.MIN_VALUE`, counts as a duplicate. Type 2 rejects it with false; any other type
        // throws with vendor code 143360.
        if (index.type != 1
                && (c == 0 || c == Integer.MAX_VALUE || c == Integer.MIN_VALUE)) {
            if (index.type == 2) {
                return false;
            }
            throw SQLState.SQLException(
                    "Failed to insert a duplicate key of Record " + recno,
                    143360);
        }
        // No free slot was found on an equal key, or the key is new, so a slot is opened at the
        // stopping position.
        insertAt(position, key, recno, duplicatable);
        return true;
    }

    /**
     * bottom is true when the entry's record number goes, false when its child pointer goes (an
     * emptied child). While the entry's other slot is still in use, clearing the one that goes is
     * enough and the entry stays. Otherwise the entry is removed by shifting the rest down.
     */
    private void removeAt(int position, boolean bottom) throws SQLException {
        if (bottom) {
            if (((DbfIndexFile2)index).fileVersion == 82) {
                if (ByteCodec.readInt(entryData, position, 4) != 0) {
                    ByteCodec.writeInt(0, entryData, position
                            + ((DbfIndexFile2)index).entryCount * 4 + 4, 4);
                    dataDirty = true;
                    flush();
                    return;
                }
            } else {
                int value = ByteCodec.readInt(entryData, position, 4);
                if (value != 0) {
                    ByteCodec.writeInt(0, entryData, position + 4, 4);
                    dataDirty = true;
                    flush();
                    return;
                }
            }
        } else {
            if (((DbfIndexFile2)index).fileVersion == 82) {
                // the last child pointer (at keyCount * 4) has no entry of its own to remove
                if (position == keyCount * 4
                        || ByteCodec.readInt(entryData, position + ((DbfIndexFile2)index).entryCount
                        * 4 + 4, 4) != 0) {
                    ByteCodec.writeInt(0, entryData, position, 4);
                    dataDirty = true;
                    flush();
                    return;
                }
            } else {
                if (ByteCodec.readInt(entryData, position + 4, 4) != 0) {
                    ByteCodec.writeInt(0, entryData, position, 4);
                    dataDirty = true;
                    flush();
                    return;
                }
            }
        }
        // Removes the entry from all three arrays. Pointers after `position`, including the
        // trailing one, move down one slot, and records and keys move by one entry. For example,
        // `keyCount` 3 and position 4 move 8 pointer bytes, 4 record bytes and one key.
        if (((DbfIndexFile2)index).fileVersion == 82) {
            ArrayShift.move(entryData, position + 4, position, keyCount * 4
                    - position);
            ArrayShift.move(entryData, position + ((DbfIndexFile2)index).entryCount * 4
                    + 8, position + ((DbfIndexFile2)index).entryCount * 4 + 4, (keyCount - 1)
                    * 4 - position);
            ArrayShift.move(entryData, position / 4 * index.length
                    + ((DbfIndexFile2)index).entryCount * 8 + 4 + index.length, position / 4
                    * index.length + ((DbfIndexFile2)index).entryCount * 8 + 4,
                    (((keyCount - 1) * 4 - position) / 4) * index.length);
        } else {
            // Non-82 pages close the gap in the interleaved entries with a single move of the
            // stride.
            int keyCountField = ((DbfIndexFile2)index).keyCount;
            ArrayShift.move(entryData, position + keyCountField, position, (keyCount - 1)
                    * keyCountField - position);
        }
        // The header buffer is updated now, but the page is written only by the `flush` at the
        // end.
        keyCount--;
        ByteCodec.writeInt(keyCount, countBytes, 0, 4);
        // A non-root page left with no keys is detached, unless a format 82 page still leads to a
        // last child. Its slot in the parent is located before the node is removed, then that slot
        // is cleared in the parent.
        if (parent != null && keyCount == 0 && (((DbfIndexFile2)index).fileVersion != 82
                || ByteCodec.readInt(entryData, 0, 4) == 0)) {
            // `locateChild` must run while the parent still points at this page, because it
            // searches for exactly that pointer.
            int c = locateChild();
            index.seekTo(nodeOffset);
            index.updateCache(this);
            ((IndexNode2)parent).removeAt(c, false);
            // The parent is flushed explicitly because `removeAt` was called on the parent, not on
            // this node.
            parent.flush();
        }
        // Reached by both the detach and keep paths, so the reduced count and shifted entries are
        // always written for this page.
        countDirty = true;
        dataDirty = true;
        flush();
    }

    /**
     * The record number is encoded as 4 little-endian bytes so it can be compared bytewise with
     * the stored record slots.
     */
    protected boolean removeKey(byte[][] key, int recno) throws SQLException {
        return searchKey(key, ByteCodec.intToBytesLE(recno), recno);
    }

    /**
     * Finds the entry with key `key[0]` and record `recordNo` and removes it through
     * `removeAt(position, true)`. Its traversal matches `findFirst`: descend left on a key that is
     * greater than or equal, stop on a greater key, and for version 82 try the rightmost child
     * after the loop. It returns true once something is removed.
     */
    private boolean searchKey(byte[][] key, byte[] recordNo, int recno)
            throws SQLException {
        int position = 0;
        int i = 0;
        if (((DbfIndexFile2)index).fileVersion == 82) {
            for (i = 0; i < keyCount; i++) {
                int a = ArrayUtils.compare(entryData, position / 4 * index.length
                        + ((DbfIndexFile2)index).entryCount * 8 + 4, key[0]);
                // Equal keys can repeat across children, so the left subtree is searched before
                // the entry itself. A greater key with no removal below means the pair is absent.
                if (a >= 0) {
                    int i2 = ByteCodec.readInt(entryData, position, keySize)
                            * ((DbfIndexFile2)index).blockSize;
                    if (i2 != 0) {
                        if (loadChild(this, i2, position).searchKey(key,
                                recordNo, recno)) {
                            return true;
                        } else if (a > 0) {
                            return false;
                        }
                    }
                }
                if (a > 0) {
                    return false;
                } else if (a == 0) {
                    // Only the entry whose record slot holds this exact record number is removed.
                    // Other entries with the same key are skipped.
                    if (ArrayUtils.compare(entryData, position
                            + ((DbfIndexFile2)index).entryCount * 4 + 4, recordNo) == 0) {
                        removeAt(position, true);
                        return true;
                    }
                }
                position += 4;
            }
            // Every key was smaller, so only the rightmost child can hold the pair.
            int i2 = ByteCodec.readInt(entryData, position, keySize)
                    * 1024;
            if (i2 != 0
                    && loadChild(this, i2, position).searchKey(key, recordNo,
                            recno)) {
                return true;
            }
        } else {
            // Non-82 entries hold their record number at +4 and their key at +8, with entries
            // `DbfIndexFile2.keyCount` bytes apart.
            int keyCountField = ((DbfIndexFile2)index).keyCount;
            for (i = 0; i < keyCount; i++) {
                int a = ArrayUtils.compare(entryData, position + 8, key[0]);
                if (a >= 0) {
                    int i2 = ByteCodec.readInt(entryData, position + 8, keySize)
                            * ((DbfIndexFile2)index).blockSize;
                    if (i2 != 0) {
                        if (loadChild(this, i2, position).searchKey(key,
                                recordNo, recno)) {
                            return true;
                        } else if (a > 0) {
                            return false;
                        }
                    }
                }
                if (a > 0) {
                    return false;
                } else if (a == 0) {
                    // A removal at the matching slot clears the record or drops the whole entry,
                    // as decided in `removeAt`.
                    if (ArrayUtils.compare(entryData, position + 4, recordNo) == 0) {
                        removeAt(position, true);
                        return true;
                    }
                }
                position += keyCountField;
            }
        }
        return false;
    }
}
