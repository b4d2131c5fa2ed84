/*
 * Reads, searches and edits one B-tree node of a DBF index file. Each node's blocks are loaded
 * into an 8-byte header (entry count, then a page-chain link) and an entry area of fixed-size
 * entries. Each entry is a pointer of headerSize bytes followed by a key of keyWidth bytes. Leaf
 * pointers hold record numbers; branch pointers hold child block numbers, plus one trailing
 * pointer after the last key. Children are reached through getOrCreateChild, which reuses nodes
 * the owner already holds, and every edit changes the in-memory buffers, marks them dirty and
 * calls flushPending.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.EntryCollector;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.BTreeNodeBase;
import com.dorlafen.sql.CallEntry;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.EncodedValues;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

/**
 * B树索引节点
 */
class DbfIndexNode extends DbfKeyedBase
{
    static final int INDEX_FIRST = 0;
    private int blockCount; //每个节点占用的块数
    private int blockSize;
    /**
     * Block number from bytes 4–7 of the header, linking this node into a page chain that starts
     * at the owner's lastPage; split, rebalance and removal rewrite it.
     */
    private int parentBlock;

    private static final int STATE_LEAF = 1; //叶子节点
    private static final int STATE_BRANCH = 2; //中间节点
    /**
     * STATE_LEAF or STATE_BRANCH, set by loadNode; it decides whether pointers are record numbers
     * to collect or child blocks to descend into.
     */
    private int nodeState = 0;
    /**
     * Only a hint: findChildSlot checks it against the parent before trusting it.
     */
    private int childSlot; //child在父节点数据中的偏移

    /**
     * Returns the byte offset of the parent entry whose pointer holds this node's block number.
     * The cached childSlot is returned if the parent still stores this block there. Otherwise the
     * slot+1 pointers, including the trailing one, are scanned and childSlot is updated. Throws
     * SQLException 143360 asking for a reindex when there is no parent or no pointer matches.
     */
    private final int findChildSlot() throws SQLException
    {
        final int entrySize = ((DbfIndexFile)owner).nodeFlags;
        if (parent == null)
            throw SQLState.SQLException(
                "Please reindex index expression " + owner.expression +
                ": Failed to find his parent node for a child index node at:" +
                this.nodeOffset, 143360);
        DbfKeyedBase parentNode = (DbfKeyedBase) parent;
        // 先检查记录的偏移是否仍指向当前节点
        if (childSlot <= parentNode.slot &&
            nodeOffset / blockSize == ByteCodec.readInt(parentNode.pendingData, childSlot, parentNode.headerSize))
            return childSlot;
        //遍历母节点的表项, 查找指向当前节点的块号
        byte[] currentOffset = ByteCodec.intToBytesLE((int) (nodeOffset / blockSize));
        childSlot = 0;
        for (int i = 0; i <= parentNode.slot; i++) {
            if (ArrayUtils.compare(parentNode.pendingData, childSlot,
                                              parentNode.headerSize, currentOffset) == 0)
                return childSlot;
            childSlot += entrySize;
        }
        throw SQLState.SQLException(
            "Please reindex index expression " + owner.expression +
            ": Failed to find a child node at:" + nodeOffset +
            " in his parent node.", 143360);
    }

    protected DbfIndexNode(DbfIndexFile owner, int blockCount, int blockSize, short headerSize)
            throws SQLException {
        super(owner);
        this.blockCount = blockCount;
        this.blockSize = blockSize;
        this.headerSize = headerSize;
        loadNode();
    }

    /**
     * Turns a block number into a file offset (block 3 with blockSize 512 gives 1536). Returns the
     * node the owner already holds for that parent and offset, or creates, loads and registers a
     * new one; childOff seeds the child's childSlot hint.
     */
    private static DbfIndexNode getOrCreateChild(DbfIndexNode parent,
                                                 int nodeOff, int childOff)
            throws SQLException {
        int fileOff = nodeOff * parent.blockSize;
        DbfKeyedBase child = (DbfKeyedBase)parent.owner.findNode(parent, fileOff);
        if (child == null) {
            child = new DbfIndexNode(parent, nodeOff, childOff);
            parent.owner.addNode(child);
        }
        return (DbfIndexNode) child;
    }

    //由母节点获得子节点
    private DbfIndexNode(DbfIndexNode parent, int nodeOff, int childOff) throws SQLException {
        super(parent, nodeOff * parent.blockSize);
        childSlot = childOff;
        // Block geometry must be copied before loadNode, which sizes both buffers from it.
        blockCount = parent.blockCount;
        blockSize = parent.blockSize;
        loadNode();
    }

    //读取节点并判断节点是叶子节点还是中间节点
    protected void loadNode() throws SQLException {
        pendingKey = new byte[8]; //两个int
        pendingData = new byte[blockSize * blockCount - 8]; //节点大小减去8字节头部
        ((AbstractDbfIndex)owner).getCurrentFile().readBlock(nodeOffset, pendingKey, pendingData);
        slot = ByteCodec.readInt(pendingKey, 0, 4);
        parentBlock = ByteCodec.readInt(pendingKey, 4, 4);
        int entrySize = ((DbfIndexFile)owner).nodeFlags;
        // Slot Number大于最大容量
        if (slot > ((DbfIndexFile)owner).nodeParentSlot) {
            slot = 0;
            nodeState = STATE_LEAF;
        }
        // 读取的个数超出了块大小
        else if (slot == ((DbfIndexFile)owner).nodeParentSlot &&
                 slot * entrySize + headerSize > pendingData.length)
            nodeState = STATE_LEAF;
        // 最后一个指针为0则为叶子节点
        else if (ByteCodec.readInt(pendingData, slot * entrySize, headerSize) == 0)
            nodeState = STATE_LEAF;
        else {
            nodeState = STATE_LEAF;
            long fileLength = ((AbstractDbfIndex)owner).getCurrentFile().length();
            // A pointer passes only if its block starts no later than one block before the end:
            // with length 4096 and blockSize 512 the limit is 3584, so block 7 passes and block 8
            // fails.
            fileLength -= blockSize;

            for (int i = slot; i >= 0; i--) {
                //所有指针都在文件范围内才是BRANCH
                int offset = ByteCodec.readInt(pendingData, i * entrySize,
                                                       headerSize);
                //否则清除最后一个指针
                if (offset <= 0 || offset * blockSize > fileLength) {
                    // On the first bad pointer only the in-memory trailing pointer is zeroed and
                    // the node stays a leaf; nothing is marked dirty here.
                    ByteCodec.writeInt(0, pendingData, slot * entrySize, headerSize);
                    return;
                }
            }
            nodeState = STATE_BRANCH;
        }
    }

    /**
     * Range scan that visits each key's child before the key itself, so record numbers reach
     * entryCollector in key order. compareKey's bits decide: 4 skips the child, 2 stops this node
     * without collecting that key or visiting the trailing child, and 1 collects the leaf pointer.
     * If no key stops the scan, a branch finally descends into its trailing pointer.
     */
    protected void readRecord(EntryCollector entryCollector,
                                     byte[][] lower, int lowerInclusive,
                                     Object upper, int upperInclusive)
            throws SQLException {
        AbstractDbfIndex thisOwner = (AbstractDbfIndex)owner;
        final int entrySize = ((DbfIndexFile)thisOwner).nodeFlags;
        int k = 0;
        for (int i = 0; i < slot; i++) {
            // 标志: 1 命中, 2 结束, 4 不进入子节点
            int trace = compareKey(thisOwner, pendingData, k + headerSize, upperInclusive,
                                  lower, lowerInclusive, upper, this.nodeState == STATE_BRANCH);
            int offset;
            if ((trace & 4) == 0 && this.nodeState == STATE_BRANCH &&
                (offset = ByteCodec.readInt(pendingData, k, headerSize)) > 0) {
                getOrCreateChild(this, offset, k).
                    readRecord(entryCollector, lower, lowerInclusive, upper, upperInclusive);
            }
            if ((trace & 2) != 0)
                return;
            if ((trace & 1) != 0 && nodeState == STATE_LEAF &&
                (offset = ByteCodec.readInt(pendingData, k, headerSize)) > 0)
                entryCollector.add(offset);
            k += entrySize;
        }
        // 最后一个指针
        if (this.nodeState == STATE_BRANCH)
            getOrCreateChild(this, ByteCodec.readInt(pendingData, k, headerSize), k).
                readRecord(entryCollector, lower, lowerInclusive, upper, upperInclusive);
    }

    /**
     * Same traversal and flag handling as readRecord, but scanKeys judges each key against results
     * and cursor instead of bounds.
     */
    protected void readRecordInfo(EntryCollector entryCollector,
                                  EncodedValues results, Cursor cursor) throws SQLException {
        AbstractDbfIndex thisOwner = (AbstractDbfIndex)owner;
        final int entrySize = ((DbfIndexFile)thisOwner).nodeFlags;
        int k = 0;
        for (int i = 0; i < slot; i++) {
            int trace = scanKeys(thisOwner, pendingData, k + headerSize, results, cursor, this.nodeState == STATE_BRANCH);
            int offset;
            if ((trace & 4) == 0 && this.nodeState == STATE_BRANCH &&
                    (offset = ByteCodec.readInt(pendingData, k, headerSize)) > 0) {
                getOrCreateChild(this, offset, k).
                    readRecordInfo(entryCollector, results, cursor);
            }
            if ((trace & 2) != 0)
                return;
            if ((trace & 1) != 0 && nodeState == STATE_LEAF &&
                (offset = ByteCodec.readInt(pendingData, k, headerSize)) > 0)
                entryCollector.add(offset);
            k += entrySize;
        }
        if (this.nodeState == STATE_BRANCH)
            getOrCreateChild(this, ByteCodec.readInt(pendingData, k, headerSize), k).
                    readRecordInfo(entryCollector, results, cursor);
    }

    /**
     * Appends every positive record number under this node to intList in stored order. Leaves add
     * their pointers; branches recurse into each positive child pointer and then the trailing
     * pointer.
     */
    protected final void writeKey(IntList intList) throws SQLException {
        int entrySize = ((DbfIndexFile)owner).nodeFlags;
        int k = 0;
        for (int i = 0; i < slot; i++) {
            int offset = ByteCodec.readInt(pendingData, k, headerSize);
            if (offset > 0) {
                if (nodeState == STATE_LEAF)
                    intList.add(offset);
                else {
                    getOrCreateChild(this, offset, k).writeKey(intList);
                }
            }
            k += entrySize;
        }
        if (nodeState == STATE_BRANCH)
            getOrCreateChild(this, ByteCodec.readInt(pendingData, k, headerSize), k).writeKey(intList);
    }

    /**
     * 删除指定记录号对应的键
     */
    protected boolean matchesChar(byte[] targetChars, int targetInt) throws SQLException {
        byte[] targetIntBytes = ByteCodec.intToBytesLE(targetInt);
        return findKeyInNode(targetChars, targetIntBytes, targetInt);
    }

    /**
     * In a leaf it stops at the first key greater than the target and removes the entry whose key
     * and pointer bytes both match. A branch does not stop at the first larger key: each child
     * whose key is >= the target is tried in turn, so equal keys spread over several children are
     * all reachable. Since a branch never breaks out of the loop, its trailing child is always
     * tried last.
     */
    private boolean findKeyInNode(byte[] targetChars, byte[] targetIntBytes, int targetInt)
            throws SQLException {
        AbstractDbfIndex thisOwner = (AbstractDbfIndex)owner;
        int entrySize = ((DbfIndexFile)thisOwner).nodeFlags;
        int k = 0, i, cmp, offset;
        for (i = 0; i < slot; i++) {
            cmp = thisOwner.compareKeyBytes(pendingData, k + headerSize, thisOwner.keyWidth, targetChars);
            
            if (nodeState == STATE_LEAF) {
                if (cmp > 0) break;
                if (cmp == 0 && ArrayUtils.compare(pendingData, k, targetIntBytes) == 0) {
                    removeEntry(k);
                    return true;
                }
            } else if (cmp >= 0 && (offset = ByteCodec.readInt(pendingData, k, headerSize)) > 0 &&
                       getOrCreateChild(this, offset, k).findKeyInNode(targetChars, targetIntBytes, targetInt))
                return true;
            k += entrySize;
        }
        if (i == slot && nodeState == STATE_BRANCH)
            return getOrCreateChild(this, ByteCodec.readInt(pendingData, k, headerSize), k).
                findKeyInNode(targetChars, targetIntBytes, targetInt);
        return false;
    }

    /**
     * Shifts later entries and the trailing pointer left by one entry, clears the freed tail,
     * writes the new count and flushes. Example with entrySize 12, headerSize 4, slot 5, k 24: 28
     * bytes move from 36 to 24 and 12 bytes are cleared at 52.
     */
    private void removeEntry(int k) throws SQLException {
        AbstractDbfIndex thisOwner = (AbstractDbfIndex)owner;
        int entrySize = ((DbfIndexFile)thisOwner).nodeFlags;
        ArrayShift.move(pendingData, k + entrySize, k, (slot - 1) * entrySize - k + headerSize);
        ArrayUtils.clear(pendingData, (slot - 1) * entrySize + headerSize, entrySize);
        slot--;
        ByteCodec.writeInt(slot >= 0 ? slot : 0, pendingKey, 0, 4);
        // A leaf left with no entries, or a count that went negative, becomes an empty leaf with a
        // zeroed data area.
        boolean setEmpty = (slot == 0 && nodeState == STATE_LEAF) || slot < 0;
        if (setEmpty) {
            // 如果是LEAF节点且删除了所有记录, 也把LEAF节点的记录都刷掉
            ArrayUtils.clear(pendingData);
            slot = 0;
            nodeState = STATE_LEAF;
        }

        keyDirty = true;
        dataDirty = true;
        flushPending();

        //如果删除的节点空了则要移除节点
        if (setEmpty && parent != null) {
            k = findChildSlot();
            if (k >= 0 && k < ((DbfKeyedBase)parent).slot * entrySize) {
                ((DbfIndexNode)parent).removeEntry(k);
                thisOwner.setPosition((int)nodeOffset);
                thisOwner.saveNode(this);
                // When this node is not the chain head, the chain is walked from lastPage through
                // each node's parentBlock link. The node that links here is redirected to this
                // node's own link, and freeListHead moves to it if it pointed here. The trace list
                // ends the walk on a cycle, and a link of 0 also ends it.
                if (((DbfIndexFile)thisOwner).lastPage != nodeOffset / blockSize) {
                    //沿链表查找指向当前节点的节点, 使其跳过当前节点
                    k = ((DbfIndexFile)thisOwner).lastPage;
                    IntList trace = new IntList(100);
                    trace.add((int)nodeOffset / blockSize);
                    while (k > 0 && !trace.contains(k)) {
                        trace.add(k);
                        DbfIndexNode child = getOrCreateChild(this, k, 0);
                        if (child.parent == this) {
                            thisOwner.saveNode(this);
                        }
                        if (child.parentBlock == nodeOffset / blockSize) {
                            child.parentBlock = this.parentBlock;
                            ByteCodec.writeInt(child.parentBlock,
                                                    child.pendingKey, 4, 4);
                            child.flushPending();
                            if (((DbfIndexFile)thisOwner).freeListHead == nodeOffset /
                                blockSize)
                                ((DbfIndexFile)thisOwner).setFreeListHead(k);
                            break;
                        }
                        k = child.parentBlock;
                    }
                } else
                    ((DbfIndexFile)thisOwner).setLastPage(parentBlock);
            }
        }
    }

    /**
     * 插入键, 节点满时先分裂再重新查找插入点
     */
    protected boolean matchesCase(byte[] targetChars, int targetInt) throws SQLException {
        AbstractDbfIndex thisOwner = (AbstractDbfIndex)owner;
        int entrySize = ((DbfIndexFile)thisOwner).nodeFlags;
        int parentEntryCount = ((DbfIndexFile)thisOwner).nodeParentSlot;
        int stage = thisOwner.isUnique() ? 1033 : 1031;
        // Starting at -1 makes an empty node count as no match, so the key goes in at offset 0.
        int cmp = -1;
        int k = 0, i;
        for (i = 0; i < slot; i++) {
            cmp = thisOwner.compareKeyBytes(pendingData, k + headerSize, thisOwner.keyWidth, targetChars);
            if ((CallEntry.evaluate(cmp, stage) & 1) != 0)
                break;
            k += entrySize;
        }

        if (nodeState == STATE_LEAF) {
            //插入到叶子节点
            if ((cmp != 0 && cmp != Integer.MAX_VALUE && cmp != Integer.MIN_VALUE) ||
                !thisOwner.isUnique()) {
                // nodeParentSlot is the maximum entry count, so a leaf already holding that many
                // is split first.
                if (parentEntryCount > slot) {
                    insertEntry(k, targetChars, targetInt);
                    return true;
                }
                splitNode(k);
                //分裂后需从上一节点重新查找合适的插入点
                return (parent == null ? this : (DbfIndexNode)parent).matchesCase(targetChars, targetInt);
            } else {
                //重复键
                if (thisOwner.duplicatePolicy == 2)
                    return false;
                throw SQLState.SQLException(
                        "Failed to insert a duplicate key of Record " + targetInt, 143360);
            }
        }

        //非叶节点: 进入子节点
        cmp = ByteCodec.readInt(pendingData, k, headerSize);
        if (cmp > 0) {
            DbfIndexNode child = getOrCreateChild(this, cmp, k);
            //子节点已满时先分裂当前节点
            if (child.slot == parentEntryCount ||
                (child.nodeState == STATE_BRANCH && child.slot == parentEntryCount - 1)) {
                if (slot >= parentEntryCount - 1) {
                    rebalanceNode(k);
                    return (parent == null ? this : (DbfIndexNode)parent).matchesCase(targetChars, targetInt);
                } else {
                    return child.matchesCase(targetChars, targetInt);
                }
            }
            return child.matchesCase(targetChars, targetInt);
        }
        return false;
    }

    /**
     * Shifts the entries from k, plus the trailing pointer, right by one entry, then writes the
     * pointer and keyWidth key bytes and bumps the count. Example with slot 3, entrySize 12,
     * headerSize 4, k 12: 28 bytes move from 12 to 24. Nothing here checks capacity; callers must
     * split first.
     */
    private void insertEntry(int k, byte[] targetChars, int targetInt) throws SQLException {
        int entrySize = ((DbfIndexFile)owner).nodeFlags;
        ArrayShift.move(pendingData, k, k + entrySize, slot * entrySize + headerSize - k);
        ByteCodec.writeInt(targetInt, pendingData, k, headerSize);
        ArrayUtils.copyInto(targetChars, pendingData, k + headerSize,
                              owner.keyWidth);
        slot++;
        ByteCodec.writeInt(slot, pendingKey, 0, 4);

        keyDirty = true;
        dataDirty = true;
        flushPending();
    }

    /**
     * Splits a full node around BTreeNodeBase.splitPoint(insertion index, slot). The first
     * splitSlot entries stay at the original block, written at once from a copy, and the rest move
     * to the front of this object, which takes a newly allocated block. If splitPoint gave 4 for
     * slot 10, the original keeps 4 entries and this node 6. The new block is pushed onto the page
     * chain.
     */
    private void splitNode(int cmpOffset) throws SQLException {
        AbstractDbfIndex thisOwner = (AbstractDbfIndex)owner;
        int entrySize = ((DbfIndexFile)thisOwner).nodeFlags;
        final int splitSlot = BTreeNodeBase.splitPoint(cmpOffset / entrySize, slot);
        final int parentSlot = slot - splitSlot;
        byte[] attachmentData = new byte[pendingData.length];
        int originalPos = (int)nodeOffset,
            attachmentPos;
        thisOwner.lockNode(nodeOffset);
        attachmentPos = thisOwner.nextPosition();
        //前半部分写回原位置
        ArrayUtils.copy(pendingData, 0, attachmentData, 0, splitSlot * entrySize);
        ByteCodec.writeInt(splitSlot, pendingKey, 0, 4);
        thisOwner.getCurrentFile().writeBlock(originalPos, pendingKey, attachmentData);
        //后半部分移到开头
        ArrayShift.move(pendingData, splitSlot * entrySize, 0, parentSlot * entrySize);
        ArrayUtils.clear(pendingData, parentSlot * entrySize, splitSlot * entrySize);
        slot = parentSlot;
        ByteCodec.writeInt(slot, pendingKey, 0, 4);
        parentBlock = ((DbfIndexFile)thisOwner).lastPage;
        ByteCodec.writeInt(parentBlock, pendingKey, 4, 4);
        ((DbfIndexFile)thisOwner).setLastPage(attachmentPos / blockSize);
        if (parent == null) {
                //根节点分裂: 后半部分写到新位置, 当前节点成为新的根节点
                thisOwner.getCurrentFile().writeBlock(attachmentPos, pendingKey, pendingData);
                //第一个表项指向原位置, 键为分裂点的键
                ByteCodec.writeInt(originalPos / blockSize, pendingData, 0, headerSize);
                ArrayUtils.copy(attachmentData, (splitSlot - 1) * entrySize + headerSize,
                                  pendingData, headerSize, thisOwner.keyWidth);
                //第二个指针指向新位置
                ByteCodec.writeInt(attachmentPos / blockSize, pendingData, entrySize, headerSize);
                // Clears the leftover upper-half bytes after the second pointer so exactly one key
                // remains.
                ArrayUtils.clear(pendingData, entrySize + headerSize,
                                  (slot - 2) * entrySize + thisOwner.keyWidth);
                // The new root takes yet another block; its offset is recorded with setTotalPages
                // and it heads the page chain.
                nodeOffset = thisOwner.nextPosition();
                ((DbfIndexFile)thisOwner).setTotalPages((int)nodeOffset);

                //root now
                slot = 1;
                ByteCodec.writeInt(slot, pendingKey, 0, 4);
                parentBlock = ((DbfIndexFile)thisOwner).lastPage;
                ByteCodec.writeInt(parentBlock, pendingKey, 4, 4);
                ((DbfIndexFile)thisOwner).setLastPage((int)nodeOffset / blockSize);
                nodeState = STATE_BRANCH;
        } else {
                // The separator is the last key of the lower half. The parent pointer that held
                // this node is rewritten to the new block. insertEntry then puts an entry for the
                // original block with the separator at that same offset, shifting the rewritten
                // pointer right, so the parent points to lower half then upper half.
                byte[] parentKey = ArrayUtils.subArray(
                        attachmentData, (splitSlot - 1) * entrySize + headerSize, thisOwner.keyWidth);
                cmpOffset = findChildSlot();
                //当前节点移到新位置
                nodeOffset = attachmentPos;
                ByteCodec.writeLong(nodeOffset / blockSize, ((DbfIndexNode)parent).pendingData,
                                          cmpOffset, headerSize);
                //在母节点中插入指向原位置的表项
                ((DbfIndexNode)parent).insertEntry(cmpOffset, parentKey, originalPos / blockSize);
                cmpOffset += entrySize;
        }

        keyDirty = true;
        dataDirty = true;
        flushPending();
    }

    /**
     * 子节点已满且当前节点接近满时分裂当前节点
     */
    private void rebalanceNode(int cmpOffset) throws SQLException {
        AbstractDbfIndex thisOwner = (AbstractDbfIndex)owner;
        int entrySize = ((DbfIndexFile)thisOwner).nodeFlags;
        int parentEntryCount = ((DbfIndexFile)thisOwner).nodeParentSlot;
        int splitSlot = BTreeNodeBase.splitPoint(cmpOffset / entrySize, slot);
        if (splitSlot == 1) splitSlot = 2;
        final int parentSlot = slot - splitSlot;
        byte[] attachmentData = new byte[pendingData.length];
        int originalPos = (int)nodeOffset,
            attachmentPos;
        thisOwner.lockNode(nodeOffset);
        attachmentPos = thisOwner.nextPosition();
        ArrayUtils.copy(pendingData, 0, attachmentData, 0, (splitSlot - 1) * entrySize + headerSize);
        //写回原位置
        ByteCodec.writeInt(splitSlot - 1, pendingKey, 0, 4);
        thisOwner.getCurrentFile().writeBlock(originalPos, pendingKey, attachmentData);
        parentBlock = ((DbfIndexFile)thisOwner).lastPage;
        ByteCodec.writeInt(parentBlock, pendingKey, 4, 4);
        ((DbfIndexFile)thisOwner).setLastPage(attachmentPos / blockSize);
        if (thisOwner.position == nodeOffset) {
            ((DbfIndexFile)thisOwner).setTotalPages(attachmentPos);
        }
        //当前节点移到新位置, 并更新母节点中的指针
        if (parent != null) {
            cmpOffset = findChildSlot();
            nodeOffset = attachmentPos;
            ByteCodec.writeLong(nodeOffset / blockSize, ((DbfIndexNode)parent).pendingData,
                                      cmpOffset, headerSize);
        } else nodeOffset = attachmentPos;

        // If the parent has room, key splitSlot-1 is promoted and this node keeps entries from
        // splitSlot on: in the example keys 4–7 plus the trailing pointer, so slot becomes 4.
        // childSlot moves one entry right because the parent insert shifts this node's pointer.
        if (parent != null && ((DbfKeyedBase)parent).slot < parentEntryCount - 1 &&
                (cmpOffset = findChildSlot()) >= 0) {
            //分裂点的键插入到母节点中
            byte[] parentKey = ArrayUtils.subArray(
                    pendingData, (splitSlot - 1) * entrySize + headerSize, thisOwner.keyWidth);
            ArrayShift.move(pendingData, splitSlot * entrySize, 0, parentSlot * entrySize + headerSize);
            ArrayUtils.clear(pendingData, parentSlot * entrySize + headerSize, splitSlot * entrySize);
            ((DbfIndexNode)parent).insertEntry(findChildSlot(), parentKey, originalPos / blockSize);
            childSlot += entrySize;
            slot = parentSlot;
        } else {
            //第一个表项指向原位置
            ArrayShift.move(pendingData, (splitSlot - 1) * entrySize,
                                  0, (parentSlot + 1) * entrySize + headerSize);
            ByteCodec.writeInt(originalPos / blockSize, pendingData, 0, headerSize);
            ArrayUtils.clear(pendingData, (parentSlot + 1) * entrySize + headerSize,
                                  (splitSlot - 1) * entrySize);
            slot = parentSlot + 1;
        }
        ByteCodec.writeInt(slot, pendingKey, 0, 4);

        keyDirty = true;
        dataDirty = true;
        flushPending();
    }
}
