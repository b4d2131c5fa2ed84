package com.dorlafen.sql.dbf;

import com.dorlafen.expression.Expression;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.KeyArrayList;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.PointerTable;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A page of a dbf B-tree index: a two byte key count, a table of entry offsets
 * and entries holding a child page number, a record number and the key.
 */
class BTreeNode extends IndexNodeBase implements PointerTable {

    /**
     * Entry 0, whose child page tells an internal node from a leaf.
     */
    static final int ROOT_POSITION = 0;

    /**
     * Every page is NODE_SIZE bytes, and child page numbers are byte offsets, so they are
     * multiples of it.
     */
    private static final int NODE_SIZE = 1024;


    // position of the reference to this node in the parent node
    private int childIndex;


    /**
     * writes the offset table of an empty page, the entries following the table
     */
    protected static final void fillEntries(byte[] buf, int numEntries, int recordSize) {
        // the offset table starts after the count
        int offset = 2;
        int entrySize = 2; // size of one table slot

        int entryNumber = 0;

        // The first entry follows the count and numEntries + 1 table slots, where the extra slot
        // is for the rightmost child pointer. With numEntries 4 and recordSize 20, the slots hold
        // 12, 32, 52, 72 and 92.
        int bufOffset = 2 + numEntries * 2 + entrySize;

        // The bound is inclusive, so numEntries + 1 slots are written.
        while (entryNumber <= numEntries * 2) {
            // store the offset of this entry
            ByteCodec.writeInt(bufOffset, buf, offset + entryNumber, 2);

            // advance to the next slot and entry
            entryNumber += 2;
            bufOffset += recordSize;
        }

    }


    /**
     * return the index of this node in the parent's children table
     */
    private final int findIndexInParent() throws SQLException {
        // The root has no parent entry to find.
        if (parent == null) {
            throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(index.expression)
                    .append(": Failed to find its parent node for a child index node at:").append(nodeOffset).toString(),
                    143360);
        }

        // childIndex can go stale once the parent's entries are shifted by an insert, removal or
        // merge. For that reason it is checked against the child page stored in the parent.
        int pos = ((BTreeNode) parent).getPointer(childIndex);

        // check the remembered child index first
        if (childIndex <= parent.keyCount && nodeOffset == ByteCodec.readInt(parent.entryData, pos - countBytes.length, 4)) {
            return childIndex;
        }

        // otherwise search the parent's entries
        byte[] nodeOffsetBytes = ByteCodec.intToBytesLE(nodeOffset);

        // look starting at 0
        for (childIndex = 0; childIndex <= parent.keyCount; childIndex++) {

            pos = ((BTreeNode) parent).getPointer(childIndex);
            // The first 4 bytes of an entry are its child page, and they are compared with this
            // node's offset in the form ByteUtil.toBytes gives. The loop also stores the found
            // index in childIndex.
            int result = ArrayUtils.compare(parent.entryData, pos - countBytes.length, 4, nodeOffsetBytes);

            if (result == 0) {
                return childIndex;
            }

        }

        // Reached when no entry of the parent refers to this page.
        throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(index.expression)
                .append(": Failed to find a child node at:").append(nodeOffset).append(" in his parent node.").toString(),
                143360);
    }

    /**
     * root node constructor
     */
    protected BTreeNode(DbfDataFile index) throws SQLException {
        super(index);
        loadNode();
    }


    /**
     * returns the child node at the given page, from the cache if possible
     */
    private static BTreeNode getChild(BTreeNode parent, int pageNo, int childIndex) throws SQLException {
        // look first in the page cache of the index
        IndexNodeBase child = parent.index.getCachedPage(pageNo);

        // parent may have changed, so ignore cache in that case
        if (child != null && child.parent != parent) {
            // A parent with the same page offset is the same page, so the cached child is kept and
            // re-parented. A child cached under any other page is dropped and read again.
            if (child.parent.nodeOffset == parent.nodeOffset) {
                child.parent = parent;
            } else {
                child = null;
            }
        }

        if (child == null) {
            // The new node is cached so that later lookups of this page share one object and its
            // dirty state.
            child = new BTreeNode(parent, pageNo, childIndex);
            parent.index.cachePage(child);
        }

        return (BTreeNode) child;
    }

    private BTreeNode(BTreeNode parent, int pageNo, int childIndex) throws SQLException {
        super(parent, pageNo);
        // a child page must lie on a page boundary after the header
        if (pageNo % NODE_SIZE != 0 || pageNo < NODE_SIZE) {
            throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(index.expression)
                    .append(": Failed to find a child node at:").append(pageNo).append(" in his parent node.").toString(),
                    143360);
        }
        // Remembered so that findIndexInParent can usually skip the scan of the parent.
        this.childIndex = childIndex;

        loadNode();
    }

    protected void loadNode() throws SQLException {

        // the key count of this page
        countBytes = new byte[2];

        // This holds the page without its 2-byte count. Offsets from getPointer count from the
        // page start, so indexes into entryData subtract countBytes.length.
        entryData = new byte[NODE_SIZE - 2];

        index.getFile().writeIndexedBytes(nodeOffset, countBytes, entryData);


        keyCount = readCount(countBytes);
    }

    private static final int readCount(byte[] countBytes) {
        return ByteCodec.readInt(countBytes, 0, 2);
    }

    protected static final void writeCount(byte[] countBytes, int count) {
        ByteCodec.writeInt(count, countBytes, 0, 2);
    }

    /**
     * Keeps keyCount and the stored count bytes equal and marks the count for writing. The splits
     * set keyCount alone only when an insert call follows that writes it.
     */
    private void setCount(int count) {
        keyCount = count;
        writeCount(countBytes, count);
        countDirty = true;
    }


    /**
     * Visits entries in index order, each child before its entry, and adds matching record numbers
     * to collector. Empty slots (offset 0) and record numbers of 0 or less are skipped.
     */
    protected void scan(LongHandler collector, Expression condition, byte[][] keyInfo, int thisRecord) throws SQLException {

        // traverse the nodes, recursing as we go
        if (hasChildren()) {

            int startAt = 0;
            int endInPage = keyCount;

            // for this condition the search can start at the key instead of the first entry
            if (condition.opCode == 37) {
                startAt = index.flags[0] ?
                        ByteArrays.searchDescending(entryData,
                                8 - countBytes.length,
                                keyCount,
                                this,
                                keyInfo[1]) :
                        ByteArrays.search(entryData,
                                8 - countBytes.length,
                                keyCount,
                                this,
                                keyInfo[1]);
                // A negative result encodes the insertion point as -1 - point, so -3 starts the
                // scan at entry 2.
                if (startAt < 0) {
                    startAt = -1 - startAt;
                }


                // here we can terminate at the key, if it fits
                if (index.type != 1 && startAt < keyCount && index.length == keyInfo[1].length) {
                    endInPage = startAt + 1;
                }
            }

            int currentEntry = startAt;

            while (currentEntry < endInPage) {
                int childOffset = getPointer(currentEntry);

                if (childOffset != 0) {
                    // check the key
                    int result = compareKey(index, entryData,
                            childOffset - countBytes.length + 8, thisRecord, keyInfo, 0, condition);

                    // bit 4: do not descend into the child
                    if ((result & 4) == 0) {
                        // get the child node for this key
                        int nextPage = getChildPageNo(childOffset);

                        if (nextPage != 0) {
                            // Passing currentEntry lets the child find its parent entry again
                            // without a scan.
                            BTreeNode childNode = getChild(this, nextPage, currentEntry);
                            childNode.scan(collector, condition, keyInfo, thisRecord);
                        }
                    }

                    // bit 2: stop scanning
                    if ((result & 2) != 0) {
                        return;
                    }

                    // bit 1: the record matches
                    if ((result & 1) != 0) {
                        int recNo = getRecordNo(childOffset);
                        if (recNo > 0) {
                            collector.accept(recNo);
                        }
                    }

                } // else  - do nothing - hole in index keyCount

                currentEntry++;
            }


            // get last child node for this key
            int childOffset = getPointer(currentEntry);

            if (childOffset != 0) {
                int nextPage = getChildPageNo(childOffset);

                if (nextPage != 0) {
                    BTreeNode childNode = getChild(this, nextPage, currentEntry);
                    childNode.scan(collector, condition, keyInfo, thisRecord);
                }
            }
        } // else leaf node

        else {

            int startAt = 0;
            int endInPage = keyCount;

            if (condition.opCode == 37) {
                startAt = index.flags[0] ?
                        ByteArrays.searchDescending(entryData,
                                8 - countBytes.length,
                                keyCount,
                                this,
                                keyInfo[0]) :
                        ByteArrays.search(entryData,
                                8 - countBytes.length,
                                keyCount,
                                this,
                                keyInfo[0]);
                if (startAt < 0) {
                    startAt = -1 - startAt;
                }


                // here we can terminate at the key, if it fits
                if (index.type != 1 && startAt < keyCount && index.length == keyInfo[0].length) {
                    endInPage = startAt + 1;
                }
            }

            int currentEntry = startAt;

            while (currentEntry < endInPage) {
                int childOffset = getPointer(currentEntry);

                if (childOffset != 0) {
                    // check the key
                    int result = compareKey(index, entryData,
                            childOffset - countBytes.length + 8, thisRecord, keyInfo, 0, condition);

                    // Leaf entries have no child to skip, so only the stop and match bits are
                    // checked.
                    if ((result & 2) != 0) {
                        break;
                    }

                    if ((result & 1) != 0) {
                        int recNo = getRecordNo(childOffset);
                        if (recNo > 0) {
                            // there is a holder set up for the record number
                            collector.accept(recNo);
                        } //   else a place holder -- do nothing
                    }
                } // else  - do nothing - hole in index keyCount

                currentEntry++;
            }
        } // end else leafnode

    }// end scan


    /**
     * add the record numbers of all keys that have one
     */
    protected final void collectKeys(IntList keys) throws SQLException {

        if (hasChildren()) {
            int i = 0;
            // i is kept after the loop so that the rightmost child, at slot keyCount, is read
            // last.
            for (; i < keyCount; i++) {
                // get the pointer entry
                int childOffset = getPointer(i);

                if (childOffset != 0) {
                    // recurse in to the child
                    int nextPage = getChildPageNo(childOffset);

                    if (nextPage != 0) {
                        BTreeNode childNode = getChild(this, nextPage, i);
                        childNode.collectKeys(keys);
                    }

                    // add the record number for this key (if it fits)
                    int recNo = getRecordNo(childOffset);
                    if (recNo > 0) {
                        // there is a holder set up for the record number
                        keys.add(recNo);
                    } // else a place holder
                }
            } // end for
            // recurse into last child
            int childOffset = getPointer(i);
            if (childOffset != 0) {
                int nextPage = getChildPageNo(childOffset);

                if (nextPage != 0) {
                    BTreeNode childNode = getChild(this, nextPage, i);
                    childNode.collectKeys(keys);
                }
            }

        } // end child condition

        // no children, can simply store the keys
        else {
            for (int i = 0; i < keyCount; i++) {
                int childOffset = getPointer(i);
                if (childOffset != 0) {
                    int recNo = getRecordNo(childOffset);
                    if (recNo > 0) {
                        // there is a holder set up for the record number
                        keys.add(recNo);
                    } // else a place holder
                }
            }
        }

    }// end collectKeys()


    /**
     * returns all keys of this node and its children as strings
     */
    protected ColumnList getKeys() throws SQLException {
        KeyArrayList keys = new KeyArrayList();
        fillKeys(keys);
        return keys;
    }

    /**
     * Keys are read as keyLength bytes in the platform default charset, in index order.
     * Placeholder entries are listed too, because only empty slots are skipped.
     */
    private final void fillKeys(ColumnList keys) throws SQLException {

        int i = 0;
        for (; i < keyCount; i++) {
            // get the pointer entry
            int childOffset = getPointer(i);

            if (childOffset != 0) {
                // recurse in to the child
                int nextPage = getChildPageNo(childOffset);

                if (nextPage != 0) {
                    BTreeNode childNode = getChild(this, nextPage, i);
                    childNode.fillKeys(keys);
                }

                // add the key (note: encoding issues)
                keys.add(new String(entryData,
                        childOffset - countBytes.length + 8,
                        index.length));
            }
        }

        // recurse into last child
        int childOffset = getPointer(i);
        if (childOffset != 0) {
            int nextPage = getChildPageNo(childOffset);

            if (nextPage != 0) {
                BTreeNode childNode = getChild(this, nextPage, i);
                childNode.fillKeys(keys);
            }
        }

    }// end fillKeys()


    /**
     * remove a key for a deleted record
     */
    protected boolean removeKey(byte[][] keyInfo, int thisRecord) throws SQLException {
        // The record number is compared as the 4 bytes produced by ByteUtil.toBytes.
        return deleteRecord(keyInfo, ByteCodec.intToBytesLE(thisRecord), thisRecord);
    }


    /**
     * removes the entry of the key and record, accommodating duplicate keys as well
     */
    private boolean deleteRecord(byte[][] keyInfo, byte[] recordBytes, int thisRecord) throws SQLException {

        int i;
        // recordSize covers the child page, record number and key, so recordSize - 4 is the record
        // number plus the key.
        int recordSize = ((DbfDataFile) index).recordSize;

        // not a leaf node
        if (hasChildren()) {

            i = 0;
            int startAt = index.flags[0] ?
                    ByteArrays.searchDescending(entryData,
                            8 - countBytes.length,
                            keyCount,
                            this,
                            keyInfo[1]) :
                    ByteArrays.search(entryData,
                            8 - countBytes.length,
                            keyCount,
                            this,
                            keyInfo[1]);
            int endInPage = keyCount;
            if (startAt < 0) {
                startAt = -1 - startAt;
            }

            // In a unique index only the entry at the search point can hold the key. With
            // duplicates the loop runs to the end of the page.
            if (index.type != 1 && startAt < keyCount) {
                endInPage = startAt + 1;
            }


            for (i = startAt; i < endInPage; i++) {
                // get the pointer entry
                int childOffset = getPointer(i);

                if (childOffset != 0) {
                    // compare the key
                    int compare = ArrayUtils.compare(entryData,
                            childOffset - countBytes.length + 8,
                            keyInfo[0]); // only one keyVal

                    // Only entries at or past the key, in index order, can hold it or have it in
                    // their left subtree.
                    if ((!index.flags[0] && compare >= 0) ||
                            (index.flags[0] && compare <= 0)) {
                        int nextPage = getChildPageNo(childOffset);

                        // if they match, we have found the node and can replace it
                        if (compare == 0 && ArrayUtils.compare(entryData,
                                childOffset - countBytes.length + 4,
                                recordBytes) == 0) {

                            // without a child the entry can simply be removed
                            if (nextPage == 0) {
                                removeAt(i);
                                return true;
                            } else {

                                // find the rightmost leaf node in this child
                                BTreeNode cNode = getChild(this, nextPage, i);
                                // The rightmost leaf of the left subtree holds the in-order
                                // predecessor of this entry. It replaces the deleted entry, and
                                // the internal entry keeps its own child page.
                                while (cNode.hasChildren()) {
                                    int cpOffset = cNode.getPointer(cNode.keyCount);
                                    nextPage = cNode.getChildPageNo(cpOffset);
                                    cNode = getChild(cNode, nextPage, cNode.keyCount);
                                }

                                // get the pointer to the largest record in that node
                                int newOffset = cNode.getPointer(cNode.keyCount - 1); // keyCount base 0

                                // copy the record info from the leaf node over the old one
                                int termBytes = recordSize - 4;

                                ArrayUtils.copy(cNode.entryData,
                                        newOffset - cNode.countBytes.length + 4,
                                        entryData,
                                        childOffset - countBytes.length + 4,
                                        termBytes);

                                // mark dirty and flush
                                dataDirty = true;
                                // This node is written before the leaf entry is removed, because
                                // that removal can merge or rebalance pages up the parent chain.
                                flush();

                                // delete the end child
                                cNode.removeAt(cNode.keyCount - 1);
                            }// end else

                            return true;
                        }

                        if (nextPage != 0) {
                            // get the child node and recurse in to it
                            BTreeNode childNode = getChild(this, nextPage, i);

                            // With duplicate keys the record can sit in any child whose range
                            // includes the key, so a miss here continues with the next entry.
                            if (childNode.deleteRecord(keyInfo, recordBytes, thisRecord)) {
                                return true;
                            }
                        }

                        // An entry beyond the key ends the loop, since the key cannot lie further
                        // right.
                        if ((!index.flags[0] && compare > 0) ||
                                (index.flags[0] && compare < 0)) {
                            break;
                        }
                    }
                }

            } // end for each node

            // recurse into last child
            int childOffset = getPointer(i);
            if (childOffset != 0) {
                int nextPage = getChildPageNo(childOffset);

                if (nextPage != 0) {
                    BTreeNode childNode = getChild(this, nextPage, i);
                    return childNode.deleteRecord(keyInfo, recordBytes, thisRecord);
                }
            }

            return false;

        }// end child condition

        // we are a leaf node
        else {
            // find the position that this belongs
            int startAt = index.flags[0] ?
                    ByteArrays.searchDescending(entryData,
                            8 - countBytes.length,
                            keyCount,
                            this,
                            keyInfo[0]) :
                    ByteArrays.search(entryData,
                            8 - countBytes.length,
                            keyCount,
                            this,
                            keyInfo[0]);

            int endInPage = keyCount;
            if (startAt < 0) {
                startAt = -1 - startAt;
            }

            if (index.type != 1 && startAt < keyCount) {
                endInPage = startAt + 1;
            }

            for (i = startAt; i < endInPage; i++) {
                int childOffset = getPointer(i);

                if (childOffset != 0) {

                    // compare the key
                    int compare = ArrayUtils.compare(entryData,
                            childOffset - countBytes.length + 8,
                            keyInfo[0]); // only one keyVal

                    // Leaf entries are kept in index order, so once an entry is past the key the
                    // record is not in this page.
                    if ((!index.flags[0] && compare > 0) ||
                            (index.flags[0] && compare < 0)) {
                        break;
                    }

                    // if they match, we have found the node and can delete it
                    if (compare == 0 && ArrayUtils.compare(entryData,
                            childOffset - countBytes.length + 4,
                            recordBytes) == 0) {

                        removeAt(i);

                        return true;
                    } // end if match
                } // end if not empty slot

            }// end for

            // false tells the caller to go on with the next subtree.
            return false;
        } // end else leaf node

    }// end deleteRecord()


    /**
     * remove the node reference at the specified position
     */
    private void removeAt(int removeAt) throws SQLException {
        DbfDataFile cdx = (DbfDataFile) index;
        int termBytes = cdx.recordSize;
        int fanOut = cdx.fanout;

        int deletePtr = getPointer(removeAt);

        // we need to make sure we don't do this on the rightmost pointer
        if (removeAt < keyCount) {
            // Slot offsets stay fixed and the data slides down one slot at a time. Each copy moves
            // recordSize bytes, including the child page.
            int savePtr = deletePtr;
            for (int i = removeAt + 1; i < keyCount; i++) {
                // copy the next entry over the previous one
                deletePtr = getPointer(i);

                ArrayUtils.copy(entryData,
                        deletePtr - countBytes.length,
                        entryData,
                        savePtr - countBytes.length,
                        termBytes);

                savePtr = deletePtr;
            }

            // the rightmost pointer has no key data, only its child page is moved
            deletePtr = getPointer(keyCount);

            // Only 4 bytes are copied, because the slot at keyCount holds nothing but the
            // rightmost child page. After the shift, the old last key slot takes over that role.
            ArrayUtils.copy(entryData,
                    deletePtr - countBytes.length,
                    entryData,
                    savePtr - countBytes.length,
                    4);

        } else {
            // we are deleting the last pointer, so just zero it out
            ArrayUtils.clear(entryData,
                    deletePtr - countBytes.length,
                    4);
        }


        // decrement the number of nodes and keep going
        setCount(keyCount - 1);
        dataDirty = true;
        flush();


        // our parent has only this child left -- pull our contents up into it
        if (parent != null && parent.keyCount == 0) {

            // release this page and then copy over the child's data to parent
            index.seekTo(nodeOffset);
            index.updateCache(this);

            parent.keyCount = keyCount;
            parent.countBytes = countBytes;
            parent.entryData = entryData; // replace w/ ours
            parent.dataDirty = true;

            parent.flush();

        } else if (keyCount < fanOut / 2 && parent != null && parent.keyCount > 0) {

            // too few keys left: merge or rebalance with a sibling

            // a left node to merge
            BTreeNode hLeft;
            BTreeNode hRight;

            // merge with a left node if this is the last child
            int siblingIndex = findIndexInParent();

            // The rightmost child has no right sibling, so it pairs with its left neighbour. merge
            // always receives the left page first.
            if (siblingIndex == parent.keyCount) {
                hLeft = getChild((BTreeNode) parent,
                        ((BTreeNode) parent).getChildPageNo(((BTreeNode) parent).getPointer(siblingIndex - 1)),
                        siblingIndex - 1);
                ((BTreeNode) parent).merge(hLeft, this);
            } else {
                // merge with right node
                hRight = getChild((BTreeNode) parent,
                        ((BTreeNode) parent).getChildPageNo(((BTreeNode) parent).getPointer(siblingIndex + 1)),
                        siblingIndex + 1);
                ((BTreeNode) parent).merge(this, hRight);
            }

        } // end else merge siblings to balance
    }// end removeAt()


    /**
     * Merge or balance data from siblings
     * <p/>
     * If both fit into one page, hRight is merged into hLeft together with the
     * separating key of the parent and hRight is removed; otherwise the entries
     * are balanced between the two.
     */
    private void merge(BTreeNode hLeft, BTreeNode hRight) throws SQLException {
        DbfDataFile cdx = (DbfDataFile) index;
        int termBytes = cdx.recordSize;
        int fanOut = cdx.fanout;


        // The merged page must hold both key sets plus the separator pulled down from the parent,
        // and that total may not exceed fanOut.
        int maxSize = (hLeft.keyCount + 1) + hRight.keyCount;
        if (maxSize <= fanOut) {

            // merge hRight into hLeft and delete hRight

            // first take the break point which will be deleted and put it on the end
            int leftIndex = hLeft.findIndexInParent();

            // Only the record number and key are copied, starting at offset 4. hLeft's rightmost
            // slot keeps its child page, which becomes the child to the left of the former
            // separator.
            ArrayUtils.copy(entryData,
                    getPointer(leftIndex) - countBytes.length + 4,
                    hLeft.entryData,
                    hLeft.getPointer(hLeft.keyCount) - hLeft.countBytes.length + 4,
                    termBytes - 4);

            // now copy over the right data
            for (int i = 0; i < hRight.keyCount; i++) {
                ArrayUtils.copy(hRight.entryData,
                        hRight.getPointer(i) - hRight.countBytes.length,
                        hLeft.entryData,
                        hLeft.getPointer(hLeft.keyCount + 1 + i) - hLeft.countBytes.length,
                        termBytes);
            }

            // finally move the last pointer over
            ArrayUtils.copy(hRight.entryData,
                    hRight.getPointer(hRight.keyCount) - hRight.countBytes.length,
                    hLeft.entryData,
                    hLeft.getPointer(hLeft.keyCount + 1 + hRight.keyCount) - hLeft.countBytes.length,
                    4);

            // The count is set only after the copies, since all offsets above were taken from the
            // old hLeft.keyCount.
            hLeft.setCount(hLeft.keyCount + 1 + hRight.keyCount);
            hLeft.dataDirty = true;
            hLeft.flush();


            // now we can delete hRight
            int i = hRight.findIndexInParent();

            // move the following key data over the separator of hLeft
            if (i < keyCount) {
                // The key data of hRight's parent entry moves onto hLeft's entry, so the entry at
                // leftIndex now bounds the whole merged page before entry i is dropped.
                ArrayUtils.copy(entryData,
                        getPointer(i) - countBytes.length + 4,
                        entryData,
                        getPointer(leftIndex) - countBytes.length + 4,
                        termBytes - 4);
            }// end if more data to adjust past indexOfLeft

            // removeAt on the parent may leave it under half full as well, and then it merges or
            // rebalances one level up.
            removeAt(i);

            // release the page of hRight
            index.seekTo(hRight.nodeOffset);
            index.updateCache(hRight);

        } // end else merge

        else {
            // just rebalance the tree
            int total = hLeft.keyCount + 1 + hRight.keyCount;
            // balancePoint is total / 2 rounded up. With hLeft.keyCount 9 and hRight.keyCount 1,
            // total is 11, balancePoint is 6 and leftToMove is 4, which leaves 5 keys on each side
            // and one separator in the parent.
            int balancePoint = total / 2;
            if (total % 2 != 0) {
                balancePoint++;
            }

            // A positive leftToMove moves entries from hLeft into hRight, and a negative one moves
            // them from hRight into hLeft. The counts are set only at the end, because every
            // getPointer offset below is taken from the old keyCount values.
            int leftToMove = (hLeft.keyCount + 1) - balancePoint;
            if (leftToMove == 0) {
                // it is exactly balanced already
                return;
            } else if (leftToMove > 0) { // left to move > 0

                // save the last pointer from hRight first
                ArrayUtils.copy(hRight.entryData,
                        hRight.getPointer(hRight.keyCount) - hRight.countBytes.length,
                        hRight.entryData,
                        hRight.getPointer(hRight.keyCount + leftToMove) - hRight.countBytes.length,
                        4);


                // now move the rest
                for (int i = hRight.keyCount - 1; i >= 0; i--) {
                    // This runs from the highest entry down, so shifting hRight up by leftToMove
                    // never overwrites an entry that has not been moved yet.
                    ArrayUtils.copy(hRight.entryData,
                            hRight.getPointer(i) - hRight.countBytes.length,
                            hRight.entryData,
                            hRight.getPointer(i + leftToMove) - hRight.countBytes.length,
                            termBytes);
                }

                // copy the separator of the parent down into hRight
                ArrayUtils.copy(entryData,
                        getPointer(hLeft.findIndexInParent()) - countBytes.length + 4,
                        hRight.entryData,
                        hRight.getPointer(leftToMove - 1) - hRight.countBytes.length + 4,
                        termBytes - 4);


                // move the rightmost of hLeft into hRight
                for (int i = 0; i < leftToMove - 1; i++) {
                    ArrayUtils.copy(hLeft.entryData,
                            hLeft.getPointer(hLeft.keyCount + 1 - leftToMove + i) - hLeft.countBytes.length,
                            hRight.entryData,
                            hRight.getPointer(i) - hRight.countBytes.length,
                            termBytes);
                }

                // The child page of hLeft's rightmost pointer becomes the child of the separator
                // that came down from the parent, so no subtree is lost.
                ArrayUtils.copy(hLeft.entryData,
                        hLeft.getPointer(hLeft.keyCount) - hLeft.countBytes.length,
                        hRight.entryData,
                        hRight.getPointer(leftToMove - 1) - hRight.countBytes.length,
                        4);


                // finally move the new separator up into the parent
                ArrayUtils.copy(hLeft.entryData,
                        hLeft.getPointer(hLeft.keyCount - leftToMove) - hLeft.countBytes.length + 4,
                        entryData,
                        getPointer(hLeft.findIndexInParent()) - countBytes.length + 4,
                        termBytes - 4);


            } // end else move data right
            else { // left to move < 0


                // With hLeft.keyCount 1 and hRight.keyCount 9, leftToMove is -4. hLeft takes the
                // separator and three entries of hRight. The key of the fourth entry goes up to
                // the parent, and its child page becomes hLeft's rightmost pointer.
                leftToMove = -leftToMove;

                // take the break point which will be deleted and put it on the end
                ArrayUtils.copy(entryData,
                        getPointer(hLeft.findIndexInParent()) - countBytes.length + 4,
                        hLeft.entryData,
                        hLeft.getPointer(hLeft.keyCount) - hLeft.countBytes.length + 4,
                        termBytes - 4);

                // move them
                for (int i = 0; i < leftToMove - 1; i++) {
                    ArrayUtils.copy(hRight.entryData,
                            hRight.getPointer(i) - hRight.countBytes.length,
                            hLeft.entryData,
                            hLeft.getPointer(hLeft.keyCount + 1 + i) - hLeft.countBytes.length,
                            termBytes);
                }

                // now save the last pointer
                ArrayUtils.copy(hRight.entryData,
                        hRight.getPointer(leftToMove - 1) - hRight.countBytes.length,
                        hLeft.entryData,
                        hLeft.getPointer(hLeft.keyCount + leftToMove) - hLeft.countBytes.length,
                        4);


                // copy one directly over the break point
                ArrayUtils.copy(hRight.entryData,
                        hRight.getPointer(leftToMove - 1) - hRight.countBytes.length + 4,
                        entryData,
                        getPointer(hLeft.findIndexInParent()) - countBytes.length + 4,
                        termBytes - 4);

                // now fix up hRight
                for (int i = 0; i < hRight.keyCount - leftToMove; i++) {
                    // This runs in ascending order, so shifting hRight down never overwrites an
                    // entry that has not been moved yet.
                    ArrayUtils.copy(hRight.entryData,
                            hRight.getPointer(i + leftToMove) - hRight.countBytes.length,
                            hRight.entryData,
                            hRight.getPointer(i) - hRight.countBytes.length,
                            termBytes);
                }

                // update the last pointer in right
                ArrayUtils.copy(hRight.entryData,
                        hRight.getPointer(hRight.keyCount) - hRight.countBytes.length,
                        hRight.entryData,
                        hRight.getPointer(hRight.keyCount - leftToMove) - hRight.countBytes.length,
                        4);

                // leftToMove is negated back so that the setCount calls below subtract from hLeft
                // and add to hRight with the same sign in both directions.
                leftToMove = -leftToMove;


            }// end else move data left

            // After the count changes, the slot at the new hLeft.keyCount is hLeft's rightmost
            // pointer and keeps the child page stored there.
            hLeft.setCount(hLeft.keyCount - leftToMove);
            hLeft.dataDirty = true;
            hLeft.flush();

            hRight.setCount(hRight.keyCount + leftToMove);
            hRight.dataDirty = true;
            hRight.flush();

            dataDirty = true;
            flush();

        } // end else rebalance
    }// end merge()


    /**
     * return the offset from the buffer start of the specified entry
     */
    private static int entryOffset(byte[] buf, int entryNumber) {
        // This reads from a whole page buffer, where the table starts after the 2-byte count.
        // getPointer reads the same table in entryData, where it starts at 0.
        return ByteCodec.readInt(buf, 2 + (entryNumber << 1), 2);
    }


    /**
     * return the offset of the specified entry, counted from the start of the page
     */
    public int getPointer(int entryNumber) {
        // Each slot takes two bytes, and the value counts from the page start.
        return ByteCodec.readInt(entryData, entryNumber << 1, 2);
    }


    /**
     * return the page number of the child node for this entry (0 if none)
     */
    private int getChildPageNo(int offset) {
        // These are the first 4 bytes of the entry whose page offset is given.
        return ByteCodec.readInt(entryData, offset - countBytes.length, 4);
    }

    /**
     * if rn>0, then it is the record number, else just a placeholder for a value
     */
    private int getRecordNo(int offset) {
        return ByteCodec.readInt(entryData, offset - countBytes.length + 4, 4);
    }


    /**
     * indicates if this is an internal node or a leaf
     */
    private boolean hasChildren() {
        // Leaf entries always get child page 0 when inserted, so entry 0 decides the node type. A
        // page with no entries reads as a leaf.
        int pageNo = getChildPageNo(getPointer(ROOT_POSITION));
        return pageNo != 0;
    }


    /**
     * recursively inserts key, record pair
     */
    protected boolean insertKey(byte[][] keyInfo, int thisRecord) throws SQLException {

        // if this is an internal node
        if (hasChildren()) {
            // search our keys
            int compare = index.type != 1 ?
                    (index.flags[0] ?
                            ByteArrays.insertPointDescending(entryData,
                                    8 - countBytes.length,
                                    keyCount,
                                    this,
                                    keyInfo[1]) :
                            ByteArrays.insertPoint(entryData,
                                    8 - countBytes.length,
                                    keyCount,
                                    this,
                                    keyInfo[1])) :
                    (index.flags[0] ?
                            ByteArrays.insertPointDescendingDuplicates(entryData,
                                    8 - countBytes.length,
                                    keyCount,
                                    this,
                                    keyInfo[1]) :
                            ByteArrays.insertPointDuplicates(entryData,
                                    8 - countBytes.length,
                                    keyCount,
                                    this,
                                    keyInfo[1]));
            // For type 1 duplicates are allowed, so a found key is also a valid insertion
            // point.
            boolean result = index.type != 1 ? false : true;

            // -1 - compare turns the encoded insertion point back into a slot number, so -1
            // becomes 0.
            if (compare < 0) {
                compare = -1 - compare;
                result = true;
            }

            // A non-negative result on a unique index means the key is already present.
            if (!result && index.type != 1) {
                throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key of Record ")
                        .append(thisRecord).toString(), 143360);
            }

            // retrieve the child
            BTreeNode child = getChild(this, getChildPageNo(getPointer(compare)), compare);

            // recurse into him
            return child.insertKey(keyInfo, thisRecord);
        } // end not leaf

        // we are a leaf node
        else {

            // search our keys
            int compare = index.type != 1 ?
                    (index.flags[0] ?
                            ByteArrays.insertPointDescending(entryData,
                                    8 - countBytes.length,
                                    keyCount,
                                    this,
                                    keyInfo[0]) :
                            ByteArrays.insertPoint(entryData,
                                    8 - countBytes.length,
                                    keyCount,
                                    this,
                                    keyInfo[0])) :
                    (index.flags[0] ?
                            ByteArrays.insertPointDescendingDuplicates(entryData,
                                    8 - countBytes.length,
                                    keyCount,
                                    this,
                                    keyInfo[0]) :
                            ByteArrays.insertPointDuplicates(entryData,
                                    8 - countBytes.length,
                                    keyCount,
                                    this,
                                    keyInfo[0]));
            boolean result = index.type != 1 ? false : true;

            if (compare < 0) {
                compare = -1 - compare;
                result = true;
            }

            if (!result && index.type != 1) {
                throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key of Record ")
                        .append(thisRecord).toString(), 143360);
            }

            // insert the pair
            insertIntoLeaf(compare, keyInfo, thisRecord);

            // Always true; a failure throws instead.
            return true;
        }
    }

    private void insertIntoLeaf(int position, byte[][] keyInfo, int thisRecord) throws SQLException {
        int recLen = ((DbfDataFile) index).recordSize;

        // A page has fanout + 1 slots, so while keyCount is below fanout, slot keyCount + 1 exists
        // for the rightmost pointer to move into.
        if (((DbfDataFile) index).fanout > keyCount) {
            // move the last child pointer up one entry
            ArrayUtils.copy(entryData,
                    getPointer(keyCount) - countBytes.length,
                    entryData,
                    getPointer(keyCount + 1) - countBytes.length,
                    4);

            // This runs from the end down, so each entry is moved before it is overwritten.
            for (int i = keyCount - 1; i >= position; i--) {
                ArrayUtils.copy(entryData,
                        getPointer(i) - countBytes.length,
                        entryData,
                        getPointer(i + 1) - countBytes.length,
                        recLen);
            }

            // insert our key value pair
            int pointer = getPointer(position);
            ByteCodec.writeInt(0, entryData, pointer - countBytes.length, 4); // child page no
            ByteCodec.writeInt(thisRecord, entryData, pointer - countBytes.length + 4, 4);
            // All of keyInfo[0] is written, so its length decides how much of the key area is
            // filled.
            ArrayUtils.copyInto(keyInfo[0], entryData, pointer - countBytes.length + 8);

            // bump up the number saved
            setCount(keyCount + 1);
            dataDirty = true;
            flush();
        } // end if space to add at end
        else {
            // make vacancies by promoting a key
            splitLeaf(position, keyInfo, thisRecord);
        }
    } // end insertIntoLeaf()


    /**
     * Splits a full leaf. The lower entries stay here, fanOut / 2 entries go to a new page, and
     * one entry moves up to the parent. With fanOut 4 and position 1, entries 2 and 3 go to the
     * new page, entry 1 is promoted, and the new key lands in slot 1 next to entry 0.
     */
    private void splitLeaf(int position, byte[][] keyInfo, int thisRecord) throws SQLException {
        int recLen = ((DbfDataFile) index).recordSize;
        int fanOut = ((DbfDataFile) index).fanout;

        byte[] buf = new byte[NODE_SIZE];

        // fill the new buffer with the offset table of empty entries
        fillEntries(buf, fanOut, recLen);


        // save to promote the new pair
        byte[] toPromote;

        // insert before the top half of the tree so we need to split near middle
        if (position <= fanOut / 2) {
            // copy over the node pair to the new buffer
            for (int i = 0; i < fanOut / 2; i++) {
                // copy the nodes after half way over to the new node
                ArrayUtils.copy(entryData,
                        getPointer(fanOut / 2 + i) - countBytes.length,
                        buf,
                        entryOffset(buf, i),
                        recLen);
            }

            // it is exactly at where we split it
            if (position == fanOut / 2) {
                // The new key itself is promoted. Its child page stays 0 until it is set below.
                toPromote = new byte[recLen];

                // copy our key
                ByteCodec.writeInt(thisRecord, toPromote, 4, 4);
                ArrayUtils.copyInto(keyInfo[0], toPromote, 8, keyInfo[0].length);

                // decrement count
                setCount(fanOut / 2);
                dataDirty = true;
                flush();
            } else {

                // save the largest key name to promote
                int pointer = getPointer(fanOut / 2 - 1);
                toPromote = ArrayUtils.subArray(entryData,
                        pointer - countBytes.length,
                        recLen);
                // decrement count
                keyCount = fanOut / 2 - 1;

                // keyCount was set to fanOut / 2 - 1 without writing the count. This call adds one
                // and writes fanOut / 2, reusing the slot the promoted entry left.
                insertIntoLeaf(position, keyInfo, thisRecord);
            } // end else

        } else // tack on at the end
        {

            // save the largest key name to promote
            int pointer = getPointer(fanOut / 2);
            toPromote = ArrayUtils.subArray(entryData,
                    pointer - countBytes.length,
                    recLen);

            // figure out where we are inserting
            int offset = position - (fanOut / 2 + 1);



            // With fanOut 4 and position 4, entry 2 is promoted and offset is 1, so entry 3 goes
            // to slot 0 and the new key to slot 1.
            if (offset > 0) {
                // copy the nodes after half way over to the new node
                for (int i = 0; i < offset; i++) {
                    ArrayUtils.copy(entryData,
                            getPointer(fanOut / 2 + 1 + i) - countBytes.length,
                            buf,
                            entryOffset(buf, i),
                            recLen);
                }
            }


            // insert into the new node
            pointer = entryOffset(buf, offset);

            ByteCodec.writeInt(0, buf, pointer, 4); // child page no
            ByteCodec.writeInt(thisRecord, buf, pointer + 4, 4);
            ArrayUtils.copyInto(keyInfo[0], buf, pointer + 8);

            // copy over the rest of the information
            for (int i = 0; i < (fanOut / 2 - 1 - offset); i++) {
                ArrayUtils.copy(entryData,
                        getPointer(fanOut / 2 + 1 + offset + i) - countBytes.length,
                        buf,
                        entryOffset(buf, offset + 1 + i),
                        recLen);
            }


            // decrement count
            setCount(fanOut / 2);
            dataDirty = true;
            flush();
        } // end else


        // count includes the key, but not the null pointer after it
        writeCount(buf, fanOut / 2);

        // write the new node to a new page
        int filePosition = index.newPageNumber();

        // The new page always holds fanOut / 2 keys. Outside the root, the parent entry that
        // pointed here is redirected to it, and the promoted key, pointing back to this page, is
        // inserted at the same position just before it.
        index.getFile().writeBytesAt(filePosition, buf);


        // if we are at the root of the tree, we have a special set of promotions
        if (parent == null) {
            // move the old left half to a new page
            int nextSibling = index.newPageNumber();

            // The left half must be on its new page before the root's entries are overwritten.
            index.getFile().writeBuffers(nextSibling, countBytes, entryData);

            // the root now holds the promoted key pointing to the left half
            ByteCodec.writeInt(nextSibling, toPromote, 0, 4);
            // The root keeps its own page. It now holds one entry pointing to the left half and a
            // rightmost pointer to the new right half.
            int pos = getPointer(0);
            ArrayUtils.copyInto(toPromote, entryData, pos - countBytes.length, recLen);

            // update the keyCount
            setCount(1);

            // the last pointer refers to the new right half
            int pointer = getPointer(keyCount);
            ByteCodec.writeInt(filePosition, entryData, pointer - countBytes.length, 4); // child page no
            dataDirty = true;
            flush();

        } else {
            // now we need to lookup our position in the node above us and insert there
            int parentPos = findIndexInParent();

            // the parent's entry now refers to the new right half
            ByteCodec.writeInt(filePosition, ((BTreeNode) parent).entryData, ((BTreeNode) parent).getPointer(parentPos) - countBytes.length, 4); // child page no
            // the promoted key points to this node
            ByteCodec.writeInt(nodeOffset, toPromote, 0, 4);

            // now insert it into the parent node (may or may not be full)
            ((BTreeNode) parent).insertChild(parentPos, toPromote);
        } // end not root node

    } // end splitLeaf()


    /**
     * Inserts a child as part of the balanced tree structure
     * <p/>
     * it may cause the parent to be split if it is full
     */
    private void insertChild(int position, byte[] newChild) throws SQLException {
        int recLen = ((DbfDataFile) index).recordSize;

        // There is room while keyCount is below fanout. A full page splits and sends one entry up,
        // which may split the parent in turn.
        if (((DbfDataFile) index).fanout > keyCount) {
            // move the last child pointer up one entry
            ArrayUtils.copy(entryData,
                    getPointer(keyCount) - countBytes.length,
                    entryData,
                    getPointer(keyCount + 1) - countBytes.length,
                    4);

            for (int i = keyCount - 1; i >= position; i--) {
                ArrayUtils.copy(entryData,
                        getPointer(i) - countBytes.length,
                        entryData,
                        getPointer(i + 1) - countBytes.length,
                        recLen);
            }

            // insert our key value pair
            ArrayUtils.copyInto(newChild, entryData, getPointer(position) - countBytes.length);

            // bump up the number saved
            setCount(keyCount + 1);
            dataDirty = true;
            flush();
        } // end if space to add at end
        else {
            // make vacancies by promoting a key
            splitInternal(position, newChild);
        }
    } // end insertChild()


    /**
     * Works like splitLeaf, but entries carry child pages. The slot at fanOut holds the rightmost
     * child pointer, which always moves to slot fanOut / 2 of the new page.
     */
    private void splitInternal(int position, byte[] newChild) throws SQLException {
        int recLen = ((DbfDataFile) index).recordSize;
        int fanOut = ((DbfDataFile) index).fanout;

        byte[] buf = new byte[NODE_SIZE];

        // fill the new buffer with the offset table of empty entries
        fillEntries(buf, fanOut, recLen);


        // save to promote the new pair
        byte[] toPromote;

        // insert before the top half of the tree so we need to split near middle
        if (position <= fanOut / 2) {

            // copy over the node pair to the new buffer
            for (int i = 0; i < fanOut / 2; i++) {
                // copy the nodes after half way over to the new node
                ArrayUtils.copy(entryData,
                        getPointer(fanOut / 2 + i) - countBytes.length,
                        buf,
                        entryOffset(buf, i),
                        recLen);
            }

            // move the last child pointer to the new node
            ArrayUtils.copy(entryData,
                    getPointer(fanOut) - countBytes.length,
                    buf,
                    entryOffset(buf, fanOut / 2),
                    4);

            // it is exactly at where we split it
            if (position == fanOut / 2) {
                // newChild's child page becomes this page's rightmost pointer, while its key goes
                // up to the parent.
                ArrayUtils.copy(newChild,
                        0,
                        entryData,
                        getPointer(fanOut / 2) - countBytes.length,
                        4);

                toPromote = newChild;

                // decrement count
                setCount(fanOut / 2);
                dataDirty = true;
                flush();
            } else {

                // save the largest key name to promote
                int pointer = getPointer(fanOut / 2 - 1);
                // The promoted entry stays in slot fanOut / 2 - 1. insertChild first moves that
                // slot's child page up as the new rightmost pointer, so the promoted key's left
                // subtree stays in this page.
                toPromote = ArrayUtils.subArray(entryData,
                        pointer - countBytes.length,
                        recLen);

                // decrement count
                keyCount = fanOut / 2 - 1;

                // now insert it into the old node
                insertChild(position, newChild);
            } // end else

        } else // tack on at the end
        {

            // save the largest key name to promote
            int pointer = getPointer(fanOut / 2);
            // Slot fanOut / 2 is not cleared. Once the count drops to fanOut / 2, it is this
            // page's rightmost pointer and keeps its child page.
            toPromote = ArrayUtils.subArray(entryData,
                    pointer - countBytes.length,
                    recLen);


            // figure out where we are inserting
            int offset = position - (fanOut / 2 + 1);


            // offset is the new entry's slot in the new page; fanOut 4 and position 3 give offset
            // 0.
            if (offset > 0) {
                // copy the nodes after half way over to the new node
                for (int i = 0; i < offset; i++) {
                    ArrayUtils.copy(entryData,
                            getPointer(fanOut / 2 + 1 + i) - countBytes.length,
                            buf,
                            entryOffset(buf, i),
                            recLen);
                }
            }


            // insert into the new node
            ArrayUtils.copyInto(newChild, buf, entryOffset(buf, offset), recLen);

            // copy over the rest of the information
            for (int i = 0; i < (fanOut / 2 - 1 - offset); i++) {
                ArrayUtils.copy(entryData,
                        getPointer(fanOut / 2 + 1 + offset + i) - countBytes.length,
                        buf,
                        entryOffset(buf, offset + 1 + i),
                        recLen);
            }

            // move over the last child pointer to the new node as well
            ArrayUtils.copy(entryData,
                    getPointer(fanOut) - countBytes.length,
                    buf,
                    entryOffset(buf, fanOut / 2),
                    4);


            // decrement count
            setCount(fanOut / 2);
            dataDirty = true;
            flush();
        } // end else


        // count includes the key, but not the null pointer after it
        writeCount(buf, fanOut / 2);

        // write the new node to a new page
        int filePosition = index.newPageNumber();

        index.getFile().writeBytesAt(filePosition, buf);


        // if we are at the root of the tree, we have a special set of promotions
        if (parent == null) {
            // move the old left half to a new page
            int nextSibling = index.newPageNumber();

            // As in splitLeaf, the left half is written out before the root is overwritten.
            index.getFile().writeBuffers(nextSibling, countBytes, entryData);

            // the root now holds the promoted key pointing to the left half
            ByteCodec.writeInt(nextSibling, toPromote, 0, 4);
            int pos = getPointer(0);
            ArrayUtils.copyInto(toPromote, entryData, pos - countBytes.length, recLen);

            // update the keyCount
            setCount(1);

            // the last pointer refers to the new right half
            int pointer = getPointer(keyCount);
            ByteCodec.writeInt(filePosition, entryData, pointer - countBytes.length, 4); // child page no
            dataDirty = true;
            flush();

        } else {
            // now we need to lookup our position in the node above us and insert there
            int parentPos = findIndexInParent();

            // the parent's entry now refers to the new right half
            ByteCodec.writeInt(filePosition, ((BTreeNode) parent).entryData, ((BTreeNode) parent).getPointer(parentPos) - countBytes.length, 4); // child page no
            // the promoted key points to this node
            ByteCodec.writeInt(nodeOffset, toPromote, 0, 4);

            // now insert it into the parent node (may or may not be full)
            ((BTreeNode) parent).insertChild(parentPos, toPromote);
        } // end not root node

    }// end splitInternal()


}// end BTreeNode
