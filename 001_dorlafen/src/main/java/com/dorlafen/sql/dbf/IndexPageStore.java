package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.EntryCollector;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sort.EntrySource;
import com.dorlafen.sql.BTreeNodeBase;
import com.dorlafen.sql.CallEntry;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.EncodedValues;
import com.dorlafen.storage.BlockWriteBuffer;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

/**
 * A node page of an index B-tree. A leaf node holds record numbers, a branch node
 * holds the page numbers of its child nodes; every entry also carries its key.
 */
class IndexPageStore extends DbfKeyedBase {
    // Node types
    static final int NONE = 0;
    /**
     * load() assigns the literals 1 and 2 to nodeType, so these values must stay equal to them.
     */
    private static final int LEAF = 1;
    private static final int BRANCH = 2;
    // Size of a node page in bytes
    private int nodeSize;
    // LEAF or BRANCH
    private int nodeType;
    // Offset of this node's entry within its parent node
    private int childIndex;
    // Second count kept in the node header
    private int overflowCount;
    /**
     * Returns the byte offset, not the entry number, of this node's entry in the parent. It
     * throws, asking for a reindex, if the parent is missing or does not list this node's page.
     */
    private final int findChildIndex() throws SQLException {
        int fieldCount = ((DbfTableBase) this.index).fieldCount;
        if (this.parent == null) {
            throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(this.index.expression).append(": Failed to find his parent node for a child index node at:").append(this.address).toString(), 143360);
        }
        DbfKeyedBase parentNode = (DbfKeyedBase) this.parent;
        // Fast path: the cached offset is reused only if it is still in range and the entry there
        // still holds this node's page number.
        if (this.childIndex <= parentNode.slot && this.address / nodeSize == ByteCodec.readInt(parentNode.pendingData, this.childIndex, parentNode.headerSize)) {
            return this.childIndex;
        }
        // Entries are matched on the raw bytes of the page number, which is address divided by
        // nodeSize.
        byte[] pageBytes = ByteCodec.intToBytesLE((int) (this.address / nodeSize));
        this.childIndex = 0;
        int entry = 0;
        while (true) {
            // The bound is inclusive so that the pointer stored after the last entry is also
            // checked.
            if (entry > parentNode.slot) {
                throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(this.index.expression).append(": Failed to find a child node at:").append(this.address).append(" in his parent node.").toString(), 143360);
            } else if (ArrayUtils.compare(parentNode.pendingData, this.childIndex, parentNode.headerSize, pageBytes) == 0) {
                return this.childIndex;
            } else {
                this.childIndex += fieldCount;
                entry++;
            }
        }
    }

    protected IndexPageStore(DbfTableBase table, int nodeSize) throws SQLException {
        super(table);
        this.nodeType = 0;
        this.overflowCount = 0;
        this.nodeSize = nodeSize;
        load();
    }

    /**
     * pathIndex is a page number, e.g. page 3 with 512-byte nodes is address 1536. A node already
     * cached for that address is reused rather than read again.
     */
    private static IndexPageStore childNode(IndexPageStore node, int pathIndex, int pathOffset) throws SQLException {
        int pageAddress = pathIndex * node.nodeSize;
        DbfKeyedBase cached = (DbfKeyedBase) node.index.getCachedNode(node, pageAddress);
        if (cached == null) {
            cached = new IndexPageStore(node, pageAddress, pathOffset);
            node.index.cacheNode(cached);
        }
        return (IndexPageStore) cached;
    }

    /**
     * pathOffset is the entry's byte offset in the parent and only seeds the findChildIndex fast
     * path.
     */
    private IndexPageStore(IndexPageStore parentNode, int address, int pathOffset) throws SQLException {
        super(parentNode, address);
        this.nodeType = 0;
        this.overflowCount = 0;
        this.childIndex = pathOffset;
        this.nodeSize = parentNode.nodeSize;
        load();
    }

    /**
     * The first 4 bytes of the page are the header: entry count in the first 2 bytes,
     * overflowCount in the next 2. The rest is entry data.
     */
    protected void load() throws SQLException {
        this.pendingKey = new byte[4];
        this.pendingData = new byte[(this.nodeSize - 4)];
        ((IndexFile) this.index).getCurrentFile().readPage(this.address, this.pendingKey, this.pendingData);
        this.slot = ByteCodec.readInt(this.pendingKey, 0, 2);
        this.overflowCount = ByteCodec.readInt(this.pendingKey, 2, 2);
        // A node with no entries, or whose first entry has a zero pointer, is treated as a leaf.
        if (this.slot == 0 || ByteCodec.readInt(this.pendingData, 0, this.headerSize) == 0) {
            this.nodeType = 1;
        } else {
            this.nodeType = 2;
        }
    }

    /**
     * Collects matching record numbers in key order. In compareKey's result, bit 4 skips the
     * child, bit 2 ends the scan and bit 1 marks a leaf match.
     */
    protected void readRecord(EntryCollector entryCollector, byte[][] keys, int keyCount, Object arg, int operator) throws SQLException {
        IndexFile indexFile = (IndexFile) this.index;
        int fieldCount = ((DbfTableBase) indexFile).fieldCount;
        int offset = 0;
        int entry = 0;
        while (entry < this.slot) {
            // The key starts after two headerSize-wide fields: the child page, then the record
            // number.
            int compareKey = compareKey(indexFile, this.pendingData, offset + this.headerSize + this.headerSize, operator, keys, keyCount, arg, this.nodeType == BRANCH);
            if ((compareKey & 4) == 0 && this.nodeType == BRANCH) {
                int childPage = ByteCodec.readInt(this.pendingData, offset, this.headerSize);
                // A zero or negative page number is never followed.
                if (childPage > 0) {
                    childNode(this, childPage, offset).readRecord(entryCollector, keys, keyCount, arg, operator);
                }
            }
            if ((compareKey & 2) != 0) {
                break;
            }
            if ((compareKey & 1) != 0 && this.nodeType == LEAF) {
                int recordNumber = ByteCodec.readInt(this.pendingData, this.headerSize + offset, this.headerSize);
                if (recordNumber > 0) {
                    entryCollector.collect(recordNumber);
                }
            }
            offset += fieldCount;
            entry++;
        }
        // A branch with overflowCount above zero holds one more child pointer after its last
        // entry. It is visited last, at the offset where the loop stopped.
        if (this.nodeType == BRANCH && this.overflowCount > 0) {
            childNode(this, ByteCodec.readInt(this.pendingData, offset, this.headerSize), offset).readRecord(entryCollector, keys, keyCount, arg, operator);
        }
    }

    /**
     * Same walk as readRecord, but scanKeys decides the flags.
     */
    protected void readRecordInfo(EntryCollector entryCollector, EncodedValues encodedValues, Cursor cursor) throws SQLException {
        IndexFile indexFile = (IndexFile) this.index;
        int fieldCount = ((DbfTableBase) indexFile).fieldCount;
        int offset = 0;
        int entry = 0;
        while (entry < this.slot) {
            int scanKeys = scanKeys(indexFile, this.pendingData, offset + this.headerSize + this.headerSize, encodedValues, cursor, this.nodeType == BRANCH);
            if ((scanKeys & 4) == 0 && this.nodeType == BRANCH) {
                int childPage = ByteCodec.readInt(this.pendingData, offset, this.headerSize);
                if (childPage > 0) {
                    childNode(this, childPage, offset).readRecordInfo(entryCollector, encodedValues, cursor);
                }
            }
            if ((scanKeys & 2) != 0) {
                break;
            }
            if ((scanKeys & 1) != 0 && this.nodeType == LEAF) {
                int recordNumber = ByteCodec.readInt(this.pendingData, this.headerSize + offset, this.headerSize);
                if (recordNumber > 0) {
                    entryCollector.collect(recordNumber);
                }
            }
            offset += fieldCount;
            entry++;
        }
        if (this.nodeType == BRANCH && this.overflowCount > 0) {
            childNode(this, ByteCodec.readInt(this.pendingData, offset, this.headerSize), offset).readRecordInfo(entryCollector, encodedValues, cursor);
        }
    }

    /**
     * Adds every record number below this node in entry order. Zero and negative numbers are left
     * out.
     */
    protected final void writeKey(IntList intList) throws SQLException {
        int fieldCount = ((DbfTableBase) this.index).fieldCount;
        int offset = 0;
        int entry = 0;
        while (entry < this.slot) {
            if (this.nodeType == BRANCH) {
                int childPage = ByteCodec.readInt(this.pendingData, offset, this.headerSize);
                if (childPage > 0) {
                    childNode(this, childPage, offset).writeKey(intList);
                }
            } else {
                int recordNumber = ByteCodec.readInt(this.pendingData, this.headerSize + offset, this.headerSize);
                if (recordNumber > 0) {
                    intList.add(recordNumber);
                }
            }
            offset += fieldCount;
            entry++;
        }
        if (this.nodeType == BRANCH && this.overflowCount > 0) {
            childNode(this, ByteCodec.readInt(this.pendingData, offset, this.headerSize), offset).writeKey(intList);
        }
    }

    /**
     * Removes the entry holding both key and recordNumber. Returns false if no such entry exists.
     */
    protected boolean matchesChar(byte[] key, int recordNumber) throws SQLException {
        return seekInNode(key, ByteCodec.intToBytesLE(recordNumber), recordNumber);
    }

    private boolean seekInNode(byte[] key, byte[] recordBytes, int recordNumber) throws SQLException {
        int fieldCount = ((DbfTableBase) this.index).fieldCount;
        int offset = 0;
        int entry;
        for (entry = 0; entry < this.slot; entry++) {
            int cmp = this.index.compareEntry(this.pendingData, this.headerSize + offset + this.headerSize, key);
            // A branch key is the highest key of its child, so a child is searched once its key is
            // not below the search key.
            if (cmp >= 0 && this.nodeType == BRANCH) {
                int childPage = ByteCodec.readInt(this.pendingData, offset, this.headerSize);
                if (childPage > 0 && childNode(this, childPage, offset).seekInNode(key, recordBytes, recordNumber)) {
                    return true;
                }
            }
            if (cmp > 0) {
                break;
            }
            // Equal keys can repeat, so the record number must match as well before an entry is
            // removed.
            if (cmp == 0 && ArrayUtils.compare(this.pendingData, this.headerSize + offset, recordBytes) == 0) {
                removeEntry(offset);
                return true;
            }
            offset += fieldCount;
        }
        // The trailing pointer is tried only if no entry stopped the scan.
        return entry == this.slot && this.nodeType == BRANCH && this.overflowCount > 0 && childNode(this, ByteCodec.readInt(this.pendingData, offset, this.headerSize), offset).seekInNode(key, recordBytes, recordNumber);
    }

    /**
     * Removes the entry at a byte offset. A leaf, or a branch without a trailing pointer, left with
     * no entries is released and its entry removed from the parent, which can cascade upwards.
     */
    private void removeEntry(int offset) throws SQLException {
        int fieldCount = ((DbfTableBase) this.index).fieldCount;
        if (this.overflowCount == 0) {
            // With slot 5 and offset at entry 2, entries 3 and 4 move down one place, then the
            // last place is zeroed.
            ArrayShift.move(this.pendingData, offset + fieldCount, offset, ((this.slot - 1) * fieldCount) - offset);
            ArrayUtils.clear(this.pendingData, (this.slot - 1) * fieldCount, fieldCount);
        } else {
            // The extra headerSize bytes carry the trailing child pointer along with the entries.
            ArrayShift.move(this.pendingData, offset + fieldCount, offset, (((this.slot - 1) * fieldCount) - offset) + this.headerSize);
            ArrayUtils.clear(this.pendingData, ((this.slot - 1) * fieldCount) + this.headerSize, fieldCount);
        }
        this.slot--;
        ByteCodec.writeInt(this.slot, this.pendingKey, 0, 2);
        // A branch left with zero entries is kept only while it still holds its trailing pointer.
        boolean emptied = (this.slot == 0 && (this.nodeType == LEAF || this.overflowCount == 0)) || this.slot < 0;
        if (emptied) {
            ArrayUtils.clear(this.pendingData);
            this.slot = 0;
            this.nodeType = LEAF;
        }
        this.keyDirty = true;
        this.dataDirty = true;
        // The page is written before the parent is changed, since the parent lookup may load and
        // update other nodes.
        flushPending();
        if (emptied) {
            this.nodeType = LEAF;
            // An empty node is released and its entry removed from the parent
            if (this.parent != null) {
                ((IndexFile) this.index).setPosition((int) this.address);
                this.index.removeCachedNode(this);
                ((IndexPageStore) this.parent).removeEntry(findChildIndex());
            }
        }
    }

    protected void buildFrom(EntrySource entrySource) throws SQLException {
        int fieldCount = ((DbfTableBase) this.index).fieldCount;
        int fieldLength = ((DbfTableBase) this.index).fieldLength;
        buildFromSource(this, entrySource, this.index.keyLength, fieldCount, fieldLength);
        ((IndexFile) this.index).advance(false);
    }

    /**
     * Builds the tree bottom up from entries that are already sorted. fieldLength is the most
     * entries a page holds and recordSize is the byte size of one entry. Each page written adds an
     * entry to blockWriteBuffer for the next level up.
     */
    private static final void buildFromSource(IndexPageStore node, EntrySource entrySource, int indexExprIndex, int recordSize, int fieldLength) throws SQLException {
        int pageAddress;
        IndexFile indexFile = (IndexFile) node.index;
        byte[] entry = new byte[recordSize];
        BlockWriteBuffer blockWriteBuffer = new BlockWriteBuffer(entry.length, entrySource.capacity(), 500);
        int entryCount = 0;
        byte[] page = new byte[node.nodeSize];
        for (int n = 0; n < entrySource.size(); n++) {
            // Entry layout: bytes 0-3 child page, bytes 4-7 record number, key from byte 8.
            entrySource.copyKey(n, entry, 8);
            entrySource.copyRecordNumber(n, entry, 4);
            ArrayUtils.reverse(entry, 4, 4);
            // Bytes 0-3 of the page are the entry count. The entry's zero page field is skipped,
            // so data lands at 4 + n*recordSize + 4.
            ArrayUtils.copy(entry, 4, page, 4 + (entryCount * recordSize) + 4, entry.length - 4);
            entryCount++;
            if (fieldLength == entryCount) {
                ByteCodec.writeInt(entryCount, page, 0, 4);
                int newPage = indexFile.allocatePage();
                indexFile.getCurrentFile().writeBlock(newPage, page);
                ArrayUtils.clear(page);
                // The key part of entry is not overwritten, so the upward reference carries the
                // last, and highest, key of the page just written.
                ByteCodec.writeInt(newPage / node.nodeSize, entry, 0, 4);
                ByteCodec.writeInt(0, entry, 4, 4);
                blockWriteBuffer.write(entry);
                entryCount = 0;
            }
        }
        // If no page ever filled, every entry fits in one leaf, and that leaf is written at the
        // root's address.
        if (blockWriteBuffer.count() == 0) {
            pageAddress = (int) node.address;
            indexFile.setRootAddress((long) pageAddress);
        } else {
            pageAddress = indexFile.allocatePage();
            ByteCodec.writeInt(pageAddress / node.nodeSize, entry, 0, 4);
            ByteCodec.writeInt(0, entry, 4, 4);
            blockWriteBuffer.write(entry);
        }
        // The last, partly filled page is always written, even when it holds fewer entries than
        // fieldLength.
        ByteCodec.writeInt(entryCount, page, 0, 4);
        indexFile.getCurrentFile().writeBlock(pageAddress, page);
        // Build the upper levels from the page references collected for the level below
        if (blockWriteBuffer.count() > 0) {
            int levelStart = 0;
            while (true) {
                // Buffer entries from levelStart to levelEnd are the pages of the previous level.
                // Entries added during this pass form the next level.
                int levelEnd = blockWriteBuffer.count();
                if (levelEnd <= levelStart) {
                    break;
                }
                int count = 0;
                ArrayUtils.clear(page);
                for (int n = levelStart; n < levelEnd; n++) {
                    blockWriteBuffer.read(n, entry);
                    ArrayUtils.copy(entry, 0, page, 4 + (count * recordSize), entry.length);
                    count++;
                    if (fieldLength == count) {
                        ByteCodec.writeInt(count, page, 0, 4);
                        int newPage = indexFile.allocatePage();
                        indexFile.getCurrentFile().writeBlock(newPage, page);
                        ArrayUtils.clear(page);
                        ByteCodec.writeInt(newPage / node.nodeSize, entry, 0, 4);
                        blockWriteBuffer.write(entry);
                        count = 0;
                    }
                }
                // No page filled on this level, so its single page is the top one and takes the
                // root's address. The next pass finds no new entries and stops.
                if (levelEnd == blockWriteBuffer.count()) {
                    pageAddress = (int) node.address;
                    indexFile.setRootAddress((long) pageAddress);
                } else {
                    pageAddress = indexFile.allocatePage();
                    ByteCodec.writeInt((int) (pageAddress / node.nodeSize), entry, 0, 4);
                    ByteCodec.writeInt(0, entry, 4, 4);
                    blockWriteBuffer.write(entry);
                }
                ByteCodec.writeInt(count, page, 0, 4);
                indexFile.getCurrentFile().writeBlock(pageAddress, page);
                levelStart = levelEnd;
            }
        }
        blockWriteBuffer.close();
    }

    /**
     * Inserts key with recordNumber into the subtree. Returns false when a unique index drops a
     * duplicate or no child page exists.
     */
    protected boolean matchesCase(byte[] key, int recordNumber) throws SQLException {
        int fieldCount = ((DbfTableBase) this.index).fieldCount;
        int fieldLength = ((DbfTableBase) this.index).fieldLength;
        int compareFlags = this.index.isUnique() ? 1033 : 1031;
        int cmp = -1;
        int offset = 0;
        int entry = 0;
        while (entry < this.slot) {
            int result = this.index.compareKeys(this.pendingData, this.headerSize + offset + this.headerSize, this.index.keyLength, key);
            cmp = result;
            // The scan stops at the first entry the key must go before.
            if ((CallEntry.matchFlags(result, compareFlags) & 1) != 0) {
                break;
            }
            offset += fieldCount;
            entry++;
        }
        if (this.nodeType == LEAF) {
            // On a unique index, a comparison of 0 or either extreme int counts as a duplicate
            // key.
            if ((cmp == 0 || cmp == Integer.MAX_VALUE || cmp == Integer.MIN_VALUE) && this.index.isUnique()) {
                if (this.index.duplicateMode == 2) {
                    return false;
                }
                throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key of Record ").append(recordNumber).toString(), 143360);
            }
            insertAt(offset, key, recordNumber);
            return true;
        }
        // The key sorts after every entry and there is no trailing pointer. The last entry's key
        // is raised to the new key so it stays the highest key of its child.
        if (entry == this.slot && this.overflowCount == 0) {
            entry--;
            offset -= fieldCount;
            if (cmp != 0) {
                ArrayUtils.copyInto(key, this.pendingData, offset + this.headerSize + this.headerSize, this.index.keyLength);
                this.dataDirty = true;
                flushPending();
            }
        }
        int childPage = ByteCodec.readInt(this.pendingData, offset, this.headerSize);
        if (childPage <= 0) {
            return false;
        }
        IndexPageStore child = childNode(this, childPage, offset);
        // When both the child and this node are full, this node is restructured and the insert
        // starts again from the parent, or from here at the root.
        if (child.slot == fieldLength && this.slot >= fieldLength) {
            rebalance(offset);
            return (this.parent == null ? this : (IndexPageStore) this.parent).matchesCase(key, recordNumber);
        }
        return child.matchesCase(key, recordNumber);
    }

    /**
     * Inserts an entry before the given offset. A full node is split and the insert repeated from
     * the parent, because the target position may have moved to the new page.
     */
    private void insertAt(int offset, byte[] key, int pointer) throws SQLException {
        int fieldCount = ((DbfTableBase) this.index).fieldCount;
        int fieldLength = ((DbfTableBase) this.index).fieldLength;
        // A leaf keeps the record number in the second field. A branch keeps the child page in the
        // first.
        int pointerOffset = this.nodeType == LEAF ? 4 : 0;
        // Room remains only while slot is below fieldLength.
        if (fieldLength > this.slot) {
            if (this.overflowCount == 0) {
                ArrayShift.move(this.pendingData, offset, offset + fieldCount, (this.slot * fieldCount) - offset);
            } else {
                ArrayShift.move(this.pendingData, offset, offset + fieldCount, (this.slot * fieldCount) + this.headerSize - offset);
            }
            ByteCodec.writeInt(pointer, this.pendingData, offset + pointerOffset, this.headerSize);
            ArrayUtils.copyInto(key, this.pendingData, offset + this.headerSize + this.headerSize, this.index.keyLength);
            this.slot++;
            this.dataDirty = true;
            this.keyDirty = true;
            ByteCodec.writeInt(this.slot, this.pendingKey, 0, 2);
            flushPending();
            return;
        }
        split(offset);
        (this.parent == null ? this : (IndexPageStore) this.parent).matchesCase(key, pointer);
    }

    private void split(int offset) throws SQLException {
        IndexFile indexFile = (IndexFile) this.index;
        int fieldCount = ((DbfTableBase) indexFile).fieldCount;
        int fieldLength = ((DbfTableBase) indexFile).fieldLength;
        // Entries before leftCount stay here. The rest are written to a new page.
        int leftCount = BTreeNodeBase.splitPoint(offset / fieldCount, this.slot);
        int rightCount = this.slot - leftCount;
        byte[] rightData = new byte[this.pendingData.length];
        ArrayUtils.copy(this.pendingData, leftCount * fieldCount, rightData, 0, rightCount * fieldCount);
        ByteCodec.writeInt(rightCount, this.pendingKey, 0, 4);
        int rightPage = indexFile.allocatePage();
        indexFile.getCurrentFile().writePage(rightPage, this.pendingKey, rightData);
        ArrayUtils.clear(this.pendingData, leftCount * fieldCount, rightCount * fieldCount);
        if (this.parent == null) {
            // The root keeps its page and becomes a branch over the two halves
            ByteCodec.writeInt(leftCount, this.pendingKey, 0, 4);
            int leftPage = indexFile.allocatePage();
            indexFile.getCurrentFile().writePage(leftPage, this.pendingKey, this.pendingData);
            // The root keeps its own page. Its left half moves to a new page and the root becomes
            // a branch with two entries.
            this.slot = 2;
            this.nodeType = BRANCH;
            ByteCodec.writeInt(leftPage / this.nodeSize, this.pendingData, 0, this.headerSize);
            ByteCodec.writeInt(0, this.pendingData, this.headerSize, this.headerSize);
            // This must run before entry 1 is rewritten, because the left half's last entry may be
            // entry 1.
            ArrayUtils.copy(this.pendingData, ((leftCount - 1) * fieldCount) + this.headerSize + this.headerSize, this.pendingData, this.headerSize + this.headerSize, this.index.keyLength);
            ByteCodec.writeInt(rightPage / this.nodeSize, this.pendingData, fieldCount, this.headerSize);
            ByteCodec.writeInt(0, this.pendingData, fieldCount + this.headerSize, this.headerSize);
            ArrayUtils.copy(rightData, ((rightCount - 1) * fieldCount) + this.headerSize + this.headerSize, this.pendingData, fieldCount + this.headerSize + this.headerSize, this.index.keyLength);
            // The right half was cleared already. This clears the rest of the left half after the
            // two new entries.
            ArrayUtils.clear(this.pendingData, 2 * fieldCount, (leftCount - 2) * fieldCount);
        } else {
            int parentOffset = findChildIndex();
            // The parent's entry for this node takes the new highest key, which is the left half's
            // last key.
            ArrayUtils.copy(this.pendingData, ((leftCount - 1) * fieldCount) + this.headerSize + this.headerSize, ((DbfKeyedBase) this.parent).pendingData, parentOffset + this.headerSize + this.headerSize, this.index.keyLength);
            ((DbfKeyedBase) this.parent).dataDirty = true;
            ((DbfKeyedBase) this.parent).flushPending();
            // The right page is listed in the parent right after this node, keyed with its own
            // last key.
            byte[] separatorKey = ArrayUtils.subArray(rightData, ((rightCount - 1) * fieldCount) + this.headerSize + this.headerSize, this.index.keyLength);
            ((IndexPageStore) this.parent).insertAt(parentOffset + fieldCount, separatorKey, rightPage / this.nodeSize);
            this.slot = leftCount;
        }
        // CDX headers hold two 2-byte counts, and a split node gets an overflowCount of at least
        // 1. Otherwise the count fills all 4 bytes.
        if (((DbfTableBase) indexFile).hasCdx) {
            ByteCodec.writeInt(this.slot, this.pendingKey, 0, 2);
            if (this.overflowCount == 0) {
                this.overflowCount = 1;
            }
            ByteCodec.writeInt(this.overflowCount, this.pendingKey, 2, 2);
        } else {
            ByteCodec.writeInt(this.slot, this.pendingKey, 0, 4);
        }
        this.keyDirty = true;
        this.dataDirty = true;
        flushPending();
    }

    /**
     * Moves the entries on one side of position to a new child page, which frees room in this full
     * branch.
     */
    private void rebalance(int offset) throws SQLException {
        int fieldCount = ((DbfTableBase) this.index).fieldCount;
        IndexFile indexFile = (IndexFile) this.index;
        int position = offset / fieldCount;
        // With slot 10 and position 2, entries 3 to 9 move out. Entries 0 to 2 stay, entry 3
        // points to the new page, and slot becomes 4.
        if (position < this.slot / 2) {
            int splitAt = position + 1;
            int movedCount = this.slot - splitAt;
            byte[] movedData = new byte[this.pendingData.length];
            if (((DbfTableBase) indexFile).hasCdx) {
                // In CDX mode the trailing pointer moves with the upper entries.
                ArrayUtils.copy(this.pendingData, splitAt * fieldCount, movedData, 0, (movedCount * fieldCount) + this.headerSize);
                ByteCodec.writeInt(movedCount, this.pendingKey, 0, 2);
                ByteCodec.writeInt(this.overflowCount, this.pendingKey, 2, 2);
            } else {
                ArrayUtils.copy(this.pendingData, splitAt * fieldCount, movedData, 0, movedCount * fieldCount);
                ByteCodec.writeInt(movedCount, this.pendingKey, 0, 4);
            }
            int newPage = indexFile.allocatePage();
            indexFile.getCurrentFile().writePage(newPage, this.pendingKey, movedData);
            if (((DbfTableBase) indexFile).hasCdx) {
                ArrayUtils.clear(this.pendingData, splitAt * fieldCount, (movedCount * fieldCount) + this.headerSize);
            } else {
                ArrayUtils.clear(this.pendingData, splitAt * fieldCount, movedCount * fieldCount);
            }
            ByteCodec.writeInt(newPage / this.nodeSize, this.pendingData, splitAt * fieldCount, this.headerSize);
            ByteCodec.writeInt(0, this.pendingData, (splitAt * fieldCount) + this.headerSize, this.headerSize);
            ArrayUtils.copy(movedData, ((movedCount - 1) * fieldCount) + this.headerSize + this.headerSize, this.pendingData, (splitAt * fieldCount) + this.headerSize + this.headerSize, this.index.keyLength);
            this.slot = splitAt + 1;
        } else {
            // With slot 10 and position 7, entries 0 to 6 move out and 7 to 9 shift to places 1 to
            // 3. Entry 0 points to the new page, and slot becomes 4.
            int remainingCount = this.slot - position;
            byte[] movedData = new byte[this.pendingData.length];
            ArrayUtils.copy(this.pendingData, 0, movedData, 0, position * fieldCount);
            if (((DbfTableBase) indexFile).hasCdx) {
                ByteCodec.writeInt(position, this.pendingKey, 0, 2);
                ByteCodec.writeInt(this.overflowCount, this.pendingKey, 2, 2);
            } else {
                ByteCodec.writeInt(position, this.pendingKey, 0, 4);
            }
            int newPage = indexFile.allocatePage();
            indexFile.getCurrentFile().writePage(newPage, this.pendingKey, movedData);
            if (((DbfTableBase) indexFile).hasCdx) {
                ArrayShift.move(this.pendingData, position * fieldCount, fieldCount, (remainingCount * fieldCount) + this.headerSize);
                // Data used to end at (position + remainingCount) entries and now ends at
                // remainingCount + 1. The (position - 1) entries in between are zeroed.
                ArrayUtils.clear(this.pendingData, ((remainingCount + 1) * fieldCount) + this.headerSize, (position - 1) * fieldCount);
            } else {
                ArrayShift.move(this.pendingData, position * fieldCount, fieldCount, remainingCount * fieldCount);
                ArrayUtils.clear(this.pendingData, (remainingCount + 1) * fieldCount, (position - 1) * fieldCount);
            }
            ByteCodec.writeInt(newPage / this.nodeSize, this.pendingData, 0, this.headerSize);
            ByteCodec.writeInt(0, this.pendingData, this.headerSize, this.headerSize);
            ArrayUtils.copy(movedData, ((position - 1) * fieldCount) + this.headerSize + this.headerSize, this.pendingData, this.headerSize + this.headerSize, this.index.keyLength);
            this.slot = remainingCount + 1;
        }
        if (((DbfTableBase) indexFile).hasCdx) {
            ByteCodec.writeInt(this.slot, this.pendingKey, 0, 2);
            // Each CDX rebalance raises overflowCount by one.
            this.overflowCount++;
            ByteCodec.writeInt(this.overflowCount, this.pendingKey, 2, 2);
        } else {
            ByteCodec.writeInt(this.slot, this.pendingKey, 0, 4);
        }
        this.keyDirty = true;
        this.dataDirty = true;
        flushPending();
    }
}
