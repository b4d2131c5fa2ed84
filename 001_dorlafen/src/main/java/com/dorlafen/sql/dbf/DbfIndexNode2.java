/*
 * Maintains a B-tree of fixed 1024-byte index pages that maps keys to record numbers, supporting
 * filtered reads, ordered listing, insertion and deletion. Each page holds a 2-byte key count, a
 * table of count+1 two-byte entry offsets, and entries of keySize bytes made of a 4-byte child
 * page position, a 4-byte record number and the key bytes. The count lives in pendingKey and the
 * rest of the page in pendingData, so every stored offset has pendingKey.length subtracted before
 * it indexes pendingData. Nodes are reached through childNode, which reuses nodes the owning index
 * caches, and each change is written with flushPending after keyDirty is set. Inserts descend
 * through matchesCase and split full pages upward via splitAndInsert and insertChild; deletes go
 * through matchesChar and removeFrom to removeAt, which merges or rebalances an underfilled node
 * with a sibling through the parent's rebalance.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayRecordList;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.EntryCollector;
import com.dorlafen.global.IntList;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Traversable;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.EncodedValues;

import java.sql.SQLException;

/**
 * Implements Traversable so each ArrayUtil seek and search call below can be given the node
 * itself; compareKey is the key comparison this node supplies.
 */
class DbfIndexNode2 extends DbfKeyedBase implements Traversable {


    /**
     * 页面头部中键个数的偏移量，也是第一个键的索引号
     */
    static final int FIRST_SLOT = 0;

    /**
     * 索引节点的固定大小
     */
    private static final int PAGE_SIZE = 1024;

    /**
     * 本节点在父节点中的子节点索引号
     */
    private int childIndex;

    /**
     * 初始化索引节点的键偏移表, 该表从页面的第2个byte开始
     * @param buf
     * @param count
     * @param keySize
     */
    protected static final void writeSlots(byte [] buf, int count, int keySize) {
        // idx is the page offset of the slot table, just after the 2-byte count; the loop writes
        // count+1 offsets because the extra last slot holds the rightmost child pointer.
        int idx = 2;
        int offset_count = 2;
        int boff = offset_count + count * 2; // 2byte表示键个数数量，即2byte表示节点子页面数量

        // The first entry starts after the count and all count+1 slots, at 2 + 2*count + 2.
        // Example with count 3 and keySize 12: slots at bytes 2..9 receive 10, 22, 34 and 46.
        int usedLen = (boff + 2); // 多出2个byte，对应最后一个子节点的偏移量
        int offset = 0;
        // offset steps 0, 2, ..., 2*count, so exactly count+1 slots are filled, each entry keySize
        // bytes after the previous one; the rest of buf is untouched, so a zeroed buffer yields a
        // page with count 0 and every child pointer 0.
        while (offset <= count * 2) {
            ByteCodec.writeInt(usedLen, buf, idx + offset, 2);
            offset = offset + 2;
            usedLen = (usedLen + keySize);
        }
    }

    /**
     * 从parent节点找出this节点所对应的索引号
     * @return 子页面索引号
     * @throws SQLException
     */
    private final int findChildIndex() throws SQLException {
        // A node without a parent cannot be located in one, so this is reported as an index
        // needing rebuild.
        if (parent == null) {
            throw SQLState.SQLException("Please reindex index expression "
                                                + index.expression
                                                + ": Failed to find its parent node for a child index node at:"//父索引失败！
                                                + position, 143360);
        }
        int offset = ((DbfIndexNode2) parent).getSlotIndex(childIndex);
        // Fast path: the cached childIndex is reused while it is still within the parent's count+1
        // pointers and the child pointer stored there still equals this node's position; inserts
        // and removals in the parent shift entries, which the linear search below handles.
        if (childIndex <= ((DbfKeyedBase) parent).slot
                && position == ByteCodec.readInt(((DbfKeyedBase) parent).pendingData, offset - pendingKey.length, 4)) {
            return childIndex;
        }

        // The position is encoded little-endian so it can be compared byte for byte with the
        // 4-byte child pointer fields.
        byte [] child = ByteCodec.intToBytesLE((int) position);//将子节点的游标转换为byte[]

        // The loop variable is the childIndex field itself, so a successful search also refreshes
        // the value the fast path tries first; indexes 0..slot cover every entry plus the
        // rightmost pointer.
        for (childIndex = 0; childIndex <= ((DbfKeyedBase) parent).slot; childIndex++) {// Linear search 找出子节点的索引号

            offset = ((DbfIndexNode2) parent).getSlotIndex(childIndex);
            if (ArrayUtils.compare(((DbfKeyedBase) parent).pendingData, offset - pendingKey.length, 4, child) == 0) {//比较一下这个子节点的游标
                return childIndex;
            }
        }
        // No pointer in the parent refers to this page, which the code treats as a damaged index.
        throw SQLState.SQLException("Please reindex index expression "
                                            + index.expression
                                            + ": Failed to find a child node at:" + position + " in his parent node."
                                            , 143360);
    }

    /**
     * The page is loaded at once, so slot and both buffers are usable as soon as construction
     * ends.
     */
    protected DbfIndexNode2(NtxIndex ntxIndex) throws SQLException {
        super(ntxIndex);
        loadBuffers();
    }

    /**
     * All descent goes through here: a page the index cache already holds is reused, otherwise a
     * node is read from the file and added to the cache. The childIndex argument only reaches a
     * newly built node.
     */
    private static DbfIndexNode2 childNode(DbfIndexNode2 parent, int fpos, int childIndex)
            throws SQLException {
        DbfKeyedBase child = (DbfKeyedBase) parent.index.findNode(parent, fpos);
        if (child == null) {//缓存中没有
            child = new DbfIndexNode2(parent, fpos, childIndex);
            parent.index.addNode(child);//保存到内存缓存
        }
        return (DbfIndexNode2) child;
    }

    /**
     * 构造一个未保存的索引节点
     * @param parent 父索引节点
     * @param fpos 子节点相对于索引文件的游标
     * @param childIndex 子节点索引号
     */
    private DbfIndexNode2(DbfIndexNode2 parent, int fpos, int childIndex) throws SQLException {
        super(parent, fpos);
        // Only page-aligned positions from 1024 upward are accepted; 2048 passes while 0 or 1500
        // is rejected as an index needing rebuild.
        if (fpos % PAGE_SIZE != 0 || fpos < PAGE_SIZE) {
            throw SQLState.SQLException("Please reindex index expression "
                                                + index.expression
                                                + ": Failed to find a child node at:" + fpos + " in his parent node."
                                                , 143360);
        }
        // Remembers the slot the parent used to reach this node, so findChildIndex can try it
        // first.
        this.childIndex = childIndex;
        loadBuffers();
    }

    /**
     * 从索引文件加载页面
     * @throws SQLException
     */
    protected void loadBuffers() throws SQLException {
        // The count and the remaining 1022 bytes of the page are kept apart; the slot table holds
        // page offsets, hence the pendingKey.length subtracted wherever pendingData is indexed.
        this.pendingKey = new byte[2];
        this.pendingData = new byte[1022];

        ((NtxTreeIndex) index).getCurrentFile().readNode(position, pendingKey, pendingData);
        // slot is the number of keys; slot entry number slot is the rightmost child pointer.
        this.slot = readCount(pendingKey);
    }

    /**
     * The count is the first 2 bytes of the page.
     */
    private static final int readCount(byte [] buf) {
        return ByteCodec.readInt(buf, FIRST_SLOT, 2);
    }

    protected static final void writeCount(byte [] buf, int count) {
        ByteCodec.writeInt(count, buf, FIRST_SLOT, 2);
    }

    /**
     * Keeps the slot field and the count bytes in step and flags the count for writing; code that
     * assigns slot directly leaves the stored count unchanged until a later setCount.
     */
    private void setCount(int n) {
        slot = n;
        writeCount(pendingKey, n);
        countDirty = true;
    }

    /**
     * Collects record numbers of entries whose keys satisfy logic and value, in tree order.
     * matchKeys returns flags read as: bit 4 set skips the child left of the entry, bit 2 ends the
     * scan of this node, bit 1 adds the entry's record.
     */
    protected void readRecord(EntryCollector reader, byte [][] keys,
                              int logic, Object value, int scanWidth) throws SQLException {
        NtxTreeIndex index = (NtxTreeIndex) this.index;
        if (this.hasChildren()) {
            int first = 0;
            int last = slot;
            // Only for logic 1036 is the starting entry found by binary search on the first key;
            // any other logic scans every entry from 0.
            if (logic == 1036) {
                if (index.ascending[0]) { //升序
                    // 8 - pendingKey.length is the amount added to a slot offset to reach the key
                    // bytes in pendingData, the same shift as offset - pendingKey.length + 8 used
                    // elsewhere.
                    first = ArrayUtil.seekAsc(pendingData, 8 - pendingKey.length,
                            slot, this, keys[FIRST_SLOT]);
                } else { //降序
                    first = ArrayUtil.seekDesc(pendingData,
                            8 - pendingKey.length, slot, this, keys[FIRST_SLOT]);
                }
                // A negative result encodes the insertion point as -1 - point, as in
                // Arrays.binarySearch; -4 becomes entry 3.
                if (first < 0) {
                    first = -1 - first;
                }
                // With a unique index and a search key of full key length at most one entry can
                // match, so the loop examines only entry first and the step after the loop follows
                // entry first+1's child pointer.
                if (index.isUnique() && first < slot//唯一索引需要读取一个
                        && index.keyLength == keys[FIRST_SLOT].length) {
                    last = first + 1;
                }
            }

            int i;
            for (i = first; i < last; i = i + 1) {//找子节点
                int offset = getSlotIndex(i);
                // A slot offset of 0 marks an unused slot and is skipped.
                if (offset == 0) {
                    continue;
                }
                // The child to the left is visited before the entry itself, so records are added
                // in key order.
                int flags = matchKeys(index, pendingData, offset - pendingKey.length + 8,
                        scanWidth, keys, logic, value, true);
                if ((flags & 4) == 0) {//继续搜索子节点
                    int fpos = getChild(offset);
                    // A child pointer of 0 means no subtree hangs there.
                    if (fpos != 0) {
                        DbfIndexNode2 child = childNode(this, fpos, i);
                        child.readRecord(reader, keys, logic, value, scanWidth);
                    }
                }
                if ((flags & 2) != 0) {
                    return;
                }
                if ((flags & 1) == 0) {
                    continue;
                }
                int rec = getRecord(offset);
                // Record numbers of 0 or below are not collected.
                if (rec > 0) {
                    reader.add(rec);
                }
            }

            // Last child
            int offset = getSlotIndex(i);
            // After the loop i is slot unless the unique case stopped earlier, so this follows the
            // rightmost child pointer or the pointer of entry i; an unused slot ends the scan.
            if (offset == 0) {
                return;
            }
            int fpos = getChild(offset);
            if (fpos != 0) {
                DbfIndexNode2 child = childNode(this, fpos, i);
                child.readRecord(reader, keys, logic, value, scanWidth);
            }
        } else { // Leaf

            // Leaves use the same start positioning but have no children, so matchKeys is told
            // false and only bits 2 and 1 are consulted.
            int first = 0;
            int last = slot;
            if (logic == 1036) {
                if (index.ascending[0]) {
                    first = ArrayUtil.seekAsc(pendingData,
                            8 - pendingKey.length, //得到开始搜索的偏移量
                            slot, this, keys[FIRST_SLOT]);
                } else {
                    first = ArrayUtil.seekDesc(pendingData,
                            8 - pendingKey.length, slot, this, keys[FIRST_SLOT]);
                }
                if (first < 0) {
                    first = -1 - first;
                }
                if (index.isUnique() && first < slot//唯一索引需要读取一个
                        && index.keyLength == keys[FIRST_SLOT].length) {
                    last = first + 1;
                }
            }

            for (int i = first; i < last; i = i + 1) {
                int offset = getSlotIndex(i);
                if (offset == 0) {
                    continue;
                }
                int seek = matchKeys(index, pendingData,
                        offset - pendingKey.length + 8, //跳过4byte子节点游标和4byte记录号
                        scanWidth, keys, logic, value, false);
                if ((seek & 2) != 0) { // 匹配结束符号
                    return; // Stop filling
                }
                if ((seek & 1) == 0) {
                    continue; // No Match 不匹配
                }
                int rec = getRecord(offset);
                if (rec > 0) {
                    reader.add(rec);
                }
            }
        }
    }

    /**
     * Same traversal as readRecord but always from entry 0, with scanKeys judging each key against
     * the encoded values and the cursor.
     */
    protected void readRecordInfo(EntryCollector reader, EncodedValues keys,
                                  Cursor cursor) throws SQLException {
        NtxTreeIndex index = (NtxTreeIndex) this.index;
        if (this.hasChildren()) {
            int i;
            for (i = 0; i < slot; i = i + 1) {
                int offset = getSlotIndex(i);
                if (offset == 0) {
                    continue;
                }
                int flags = scanKeys(index, pendingData,
                        offset - pendingKey.length + 8, //跳过4byte子节点游标和4byte记录号
                        keys, cursor, true);
                if ((flags & 4) == 0) {
                    int fpos = getChild(offset);
                    if (fpos != 0) {
                        DbfIndexNode2 child = childNode(this, fpos, i);
                        child.readRecordInfo(reader, keys, cursor);
                    }
                }
                if ((flags & 2) != 0) {
                    return;
                }
                if ((flags & 1) == 0) {
                    continue;
                }
                int rec = getRecord(offset);
                if (rec > 0) {
                    reader.add(rec);
                }
            }

            // Last child
            int offset = getSlotIndex(i);
            if (offset == 0) {
                return;
            }
            int fpos = getChild(offset);
            if (fpos != 0) {
                DbfIndexNode2 child = childNode(this, fpos, i);
                child.readRecordInfo(reader, keys, cursor);
            }
        } else { // Leaf

            for (int i = 0; i < slot; i = i + 1) {
                int offset = getSlotIndex(i);
                if (offset == 0) {
                    continue;
                }
                int seek = scanKeys(index, pendingData,
                        offset - pendingKey.length + 8, //跳过4byte子节点游标和4byte记录号
                        keys, cursor, false);
                if ((seek & 2) != 0) {
                    return; // Stop filling
                }
                if ((seek & 1) == 0) {
                    continue; // No Match
                }
                int rec = getRecord(offset);
                if (rec > 0) {
                    reader.add(rec);
                }
            }
        }
    }


    // 按关键字顺序把所有记录号加入file
    protected final void writeKey(IntList file) throws SQLException {
        // In-order walk: each entry's left subtree, then its record, and finally the rightmost
        // subtree, so file receives record numbers sorted by key; leaves only list their records.
        if (hasChildren()) {
            int i;
            for (i = 0; i < slot; i = i + 1) {
                int offset = getSlotIndex(i);
                if (offset == 0) {
                    continue;
                }
                int fpos = getChild(offset);
                if (fpos != 0) {
                    DbfIndexNode2 child = childNode(this, fpos, i);
                    child.writeKey(file);
                }
                int record = getRecord(offset);
                if (record > 0) {
                    file.add(record);
                }
            }

            // Last child
            int offset = getSlotIndex(i);
            if (offset == 0) {
                return;
            }
            int fpos = getChild(offset);
            if (fpos != 0) {
                DbfIndexNode2 child = childNode(this, fpos, i);
                child.writeKey(file);
            }
        } else { // Leaf

            for (int i = 0; i < slot; i = i + 1) {
                int offset = getSlotIndex(i);
                if (offset == 0) {
                    continue;
                }
                int record = getRecord(offset);
                if (record > 0) {
                    file.add(record);
                }
            }
        }
    }


    /**
     * Returns every key's bytes, index.keyLength each and without child pointer or record number,
     * in tree order.
     */
    protected AbstractValueList collect() throws SQLException {
        AbstractValueList collection = new ArrayRecordList();
        collectInto(collection);
        return collection;
    }

    /**
     * Leaves need no separate branch: their child pointers are 0, so only keys are added.
     */
    private final void collectInto(AbstractValueList collection)
            throws SQLException {
        int i;
        for (i = 0; i < slot; i = i + 1) {
            int offset = getSlotIndex(i);
            if (offset == 0) {
                continue;
            }
            int fpos = getChild(offset);
            if (fpos != 0) {
                DbfIndexNode2 child = childNode(this, fpos, i);
                child.collectInto(collection);
            }
            // The key is copied out starting past the 8-byte child pointer and record number.
            collection.add(ArrayUtils.subArray(pendingData,
                    offset - pendingKey.length + 8, index.keyLength));
        }

        // Last child
        int offset = getSlotIndex(i);
        if (offset == 0) {
            return;
        }
        int fpos = getChild(offset);
        if (fpos != 0) {
            DbfIndexNode2 child = childNode(this, fpos, i);
            child.collectInto(collection);
        }
    }


    /**
     * @param data 索引表达式得到的值
     * @param recordNo 当前内存记录中的记录号
     * @return
     * @throws SQLException
     */
    protected boolean matchesChar(byte [] data, int recordNo) throws SQLException {
        // Encodes the record number as the 4 little-endian bytes stored in entries, so removal can
        // pick the exact entry among duplicate keys.
        byte [] char_position = ByteCodec.intToBytesLE(recordNo);
        return removeFrom(data, char_position, recordNo);
    }

    /**
     * Returns true once the entry with key data and record bytes char_position is deleted from
     * this subtree, false if none exists. cmp compares the stored key with data; entries with cmp
     * <= 0 when ascending, or cmp >= 0 when descending, are examined, and a strict inequality on
     * that side stops the loop.
     */
    private boolean removeFrom(byte [] data, byte [] char_position, int rec)
            throws SQLException {
        int keySize = ((NtxIndex) index).keySize;
        if (hasChildren()) {
            int first = 0;
            int off;
            //预查找
            if (index.ascending[0]) {//升序
                first = ArrayUtil.seekAsc(pendingData,
                        8 - pendingKey.length, slot, this, data);
            } else {
                first = ArrayUtil.seekDesc(pendingData, 8 - pendingKey.length,
                                                   slot, this, data);
            }
            int last = slot;
            if (first < 0) {
                first = -1 - first;
            }
            // A unique index holds at most one entry per key, so only entry first is tried before
            // the pointer after the loop.
            if (index.isUnique() && first < slot) {
                last = first + 1;
            }
            int i;
            for (i = first; i < last; i = i + 1) {
                off = getSlotIndex(i);
                if (off == 0) {
                    continue;
                }
                int cmp = (index.compareKeyAt(pendingData, off - pendingKey.length + 8, data));
                if ((!index.ascending[0] && cmp >= 0)
                        || (index.ascending[0] && cmp <= 0)) {
                    int fpos = getChild(off);
                    // Both the key and the 4 record bytes at entry offset +4 must match; with
                    // duplicate keys this selects the one entry belonging to the record.
                    if (cmp == 0
                            //第4到第7个byte代表主记录号
                            && (ArrayUtils.compare(pendingData, off - pendingKey.length + 4, char_position)
                            == 0)) {
                        // An entry without a child is deleted directly.
                        if (fpos == 0) {//找到最底层的子节点
                            removeAt(i);
                        } else {//用子树最右边的关键字替换本节点的关键字

                            DbfIndexNode2 child;
                            // For an inner entry the key is replaced by its predecessor: the loop
                            // starts at the entry's left child and follows each node's rightmost
                            // pointer (slot number slot) down to a leaf, whose last entry supplies
                            // the record number and key.
                            for (child = childNode(this, fpos, i); child.hasChildren();
                                 child = childNode(child, child.getChild(child.getSlotIndex(child.slot)), child.slot)) {
                            }

                            // Copy record and data to this node
                            int chsOff = child.getSlotIndex(child.slot - 1);
                            //将子节点最后一个节点的数据补充到本节点
                            ArrayUtils.copy(//不复制子节点游标
                                    child.pendingData, (chsOff - pendingKey.length) + 4,
                                    pendingData, off - pendingKey.length + 4,
                                    keySize - 4);
                            // Only keySize - 4 bytes from +4 were copied, so this entry keeps its
                            // own child pointer; the page is written before the leaf entry is
                            // removed, since that removal can merge nodes.
                            keyDirty = true;
                            flushPending();
                            child.removeAt(child.slot - 1);
                        }
                        return true;
                    } else {
                        // Otherwise the left subtree is searched; a hit anywhere below ends the
                        // search.
                        if (//有子节点，继续扫描子节点
                                fpos != 0
                                        && childNode(this, fpos, i).
                                        removeFrom(data,char_position, rec)) {
                            return true;
                        }
                        if ((!index.ascending[0] && cmp > 0)
                                || (index.ascending[0] && cmp < 0)) {
                            break;//节点内定位结束搜索
                        }
                    }
                }
            }

            // Last child
            off = getSlotIndex(i);
            // i now points at the rightmost pointer or at the entry where the loop stopped; an
            // unused slot there means the key is absent.
            if (off == 0) {
                return false;//这个关键值不存在
            }
            int fpos = getChild(off);
            if (fpos != 0) {
                return childNode(this, fpos, i).
                        removeFrom(data, char_position, rec);
            } else {
                return false;//这个关键值不存在
            }
        } else { // Leaf

            int first = 0;
            int i;
            //预查找
            if (index.ascending[0]) {
                first = ArrayUtil.seekAsc(pendingData,
                        8 - pendingKey.length, slot, this, data);
            } else {
                first = ArrayUtil.seekDesc(pendingData, 8 - pendingKey.length,
                                                   slot, this, data);
            }
            int last = slot;
            if (first < 0) {
                first = -1 - first;
            }
            if (index.isUnique() && first < slot) {
                last = first + 1;
            }
            for (i = first; i < last; i = i + 1) {
                int off = getSlotIndex(i);
                if (off == 0) {
                    continue;
                }
                int cmp = (index.compareKeyAt(pendingData, off - pendingKey.length + 8, data));
                // A stored key strictly on the far side of data ends the leaf scan with false.
                if ((!index.ascending[0] && cmp > 0)
                        || (index.ascending[0] && cmp < 0)) {
                    return false;//节点内定位结束搜索
                }
                if (cmp == 0
                        //第4到第7个byte代表主记录号
                        && (ArrayUtils.compare(pendingData, off - pendingKey.length + 4, char_position)
                        == 0)) {
                    removeAt(i);
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * 删除第idx索引对应的key
     * 合并逻辑是
     * <ul>
     *   <li>父索引节点没有关键字时，本节点的内容移到父索引节点，本节点页面释放</li>
     *   <li>索引节点内容个数小于最大键数的一半时，索引节点需要与兄弟节点合并或重新分配</li>
     * </ul>
     * @param idx 需要移除的索引
     * @throws SQLException
     */
    private void removeAt(int idx) throws SQLException {
        // Deletes entry idx, then repairs the tree: the node is folded into a keyless parent, or
        // merged or rebalanced with a sibling when it holds fewer than maxKeys/2 keys. With
        // maxKeys 20, a node left with 9 keys takes the sibling step.
        NtxTreeIndex index = (NtxTreeIndex) this.index;
        int keySize = ((NtxIndex) index).keySize;
        int maxKeys = ((NtxIndex) index).maxKeys;
        int off = getSlotIndex(idx);

        // Entries right of idx move one slot left; then the rightmost child pointer is copied into
        // the last moved position, because once the count drops by one that position serves as the
        // rightmost pointer.
        if (idx < slot) {
            int lastOff = off;
            for (int i = idx + 1; i < slot; i = i + 1) { // Move keys to left
                off = getSlotIndex(i);
                ArrayUtils.copy(pendingData, off - pendingKey.length,
                        pendingData, lastOff - pendingKey.length,
                        keySize);
                lastOff = off;
            }
            ArrayUtils.copy(pendingData,
                    getSlotIndex(slot) - pendingKey.length,
                    pendingData, lastOff - pendingKey.length,
                    4); // Last child
        } else {
            // idx == slot addresses the rightmost pointer itself, which is cleared.
            ArrayUtils.clear(pendingData,
                    off - pendingKey.length,
                    4); // Clear last child slot
        }
        // The count shrinks and the page is written before any restructuring, so the sibling logic
        // below works on the updated node.
        setCount(slot - 1);
        keyDirty = true;
        flushPending();

        // A parent with count 0 has this node as its only child: this page is released and the
        // parent takes over this node's count and buffer arrays, so both nodes refer to the same
        // arrays, then the parent is written.
        if (parent != null && ((DbfKeyedBase) parent).slot == 0) {
            //父索引节点只有本节点一个子节点：释放本节点页面，所有内容复制到父索引节点
            DbfIndexNode2 self = this;
            index.setPosition((int) self.position);
            index.releaseNode(self);

            ((DbfKeyedBase) parent).slot = self.slot;
            ((DbfKeyedBase) parent).pendingKey = self.pendingKey;
            ((DbfKeyedBase) parent).pendingData = self.pendingData;
            ((DbfKeyedBase) parent).keyDirty = true;
            ((DbfKeyedBase) parent).flushPending();
        } else if (slot < maxKeys / 2 && parent != null && ((DbfKeyedBase)parent).slot > 0
                ) { // Merge
            // Merging needs a sibling under the same parent: the left sibling when this is the
            // rightmost child (midx == parent slot), else the right sibling; node1 is always the
            // left node and node2 the right, as rebalance expects.
            int midx = findChildIndex(); // Index of this child in parent
            DbfIndexNode2 node1;
            DbfIndexNode2 node2;
            if (midx == ((DbfKeyedBase)parent).slot) { // Last child node

                node1 = childNode(((DbfIndexNode2) parent),
                        ((DbfIndexNode2) parent).getChild(((DbfIndexNode2) parent).getSlotIndex(midx - 1)), midx - 1);
                node2 = this;
            } else { // Merge with right node
                node2 = childNode(((DbfIndexNode2) parent),
                        ((DbfIndexNode2) parent).getChild(((DbfIndexNode2) parent).getSlotIndex(midx + 1)), midx + 1);
                node1 = this;
            }
            ((DbfIndexNode2) parent).rebalance(node1, node2);
        }
    }

    /**
     * Runs on the parent of adjacent children node1 (left) and node2 (right). cnt counts both
     * nodes' keys plus the divider key in the parent, which a merge pulls down: 4 + 1 + 2 gives 7.
     */
    private void rebalance(DbfIndexNode2 node1, DbfIndexNode2 node2)
            throws SQLException {

        int keySize = ((NtxIndex) index).keySize;

        int maxKeys = ((NtxIndex) index).maxKeys;

        int cnt = node1.slot + 1 + node2.slot;

        // All keys fit one page: node1 absorbs the divider and node2, node2's entry leaves the
        // parent and its page is released.
        if (cnt <= maxKeys) { // Merge


            /* Merge 示例
             *                    关键字索引   1
             *                   子节点       1    2
             *                   关键字个数        4      2
             *                   关键字            5 7 8 9 | 10 11
             * 假设删除10
             *                   关键字索引   1
             *                   子节点       1    2
             *                   关键字个数        4      1
             *                   关键字            5 7 8 9 | 11
             * 移动node2的值象node1的图
             *                   关键字索引   1
             *                   子节点       1    2
             *                   关键字个数        5
             *                   关键字            5 7 8 9 | 11
             * 然后与父节点合并
             *                   关键字索引        2
             *                   子节点       1    2
             *                   关键字个数   4      3
             *                   关键字         5 7 8 11
             */

            //此时node1和node2还未合并，找到分割关键字

            int u = node1.findChildIndex();
            // u is node1's index in this parent, so entry u is the divider whose child is node1.
            // Its record and key go to node1's position slot, which held node1's rightmost
            // pointer; that pointer stays as the new entry's left child.
            int off = getSlotIndex(u);
            ArrayUtils.copy(pendingData,//分割关键字的主记录号
                    off - pendingKey.length + 4,
                    node1.pendingData,
                    node1.getSlotIndex(node1.slot) - node1.pendingKey.length + 4,
                    keySize - 4);
            // node2's entries follow the divider unchanged, child pointers included, and node2's
            // rightmost pointer becomes node1's rightmost.
            for (int i = 0; i < node2.slot; i = i + 1) { // Clone this node
                int noff = node2.getSlotIndex(i);
                ArrayUtils.copy(node2.pendingData,
                        noff - node2.pendingKey.length,
                        node1.pendingData,
                        node1.getSlotIndex(node1.slot + 1 + i) - node1.pendingKey.length,
                        keySize);
            }

            // Last child node 最右边的子索引节点
            ArrayUtils.copy(node2.pendingData,
                    node2.getSlotIndex(node2.slot) - node2.pendingKey.length,
                    node1.pendingData,
                    node1.getSlotIndex(node1.slot + 1 + node2.slot) - node1.pendingKey.length,
                    4);
            // New node1 count is node1.slot + 1 + node2.slot, e.g. 4 + 1 + 1 = 6.
            node1.setCount(node1.slot + 1 + node2.slot);
            node1.keyDirty = true;
            node1.flushPending();

            // Remove key from parent node 移除分割关键字
            int midx = node2.findChildIndex();
            // midx is node2's index, u + 1. When node2 is not rightmost, entry midx's record and
            // key move into entry u, which keeps node1 as child, and removing entry midx drops the
            // pointer to node2. When node2 is rightmost, removeAt clears that pointer and position
            // u becomes the rightmost pointer, node1. removeAt can in turn merge this parent.
            if (midx < slot) { // Copy to shift key to overwrite node index
                off = getSlotIndex(midx);//分割关键字位于midx的右边
                ArrayUtils.copy(pendingData,//分割关键字的主记录号
                        off - pendingKey.length + 4,
                        pendingData,
                        getSlotIndex(u) - pendingKey.length + 4,
                        keySize - 4);
            }
            // node2要删除
            removeAt(midx);

            ((NtxTreeIndex) this.index).setPosition((int) node2.position);
            // node2's page is released only after the parent no longer refers to it.
            this.index.releaseNode(node2);
        } else { // Rebalance

            /* 两个索引需要重新平衡
             *                    关键字索引   1
             *                   子节点       1    2
             *                   关键字个数   4       5
             *                   关键字       5 9 9 9 | 50 70 90 90 90
             * 加入30，25，25，10，20
             *                   关键字索引   1
             *                   子节点       1    2
             *                   关键字个数   6       7
             *                   关键字       5 9 9 9 10 20 | 25 25 30 50 70 90 9
             * 重新平衡
             *                   关键字索引   2
             *                   子节点       1    2
             *                   关键字个数   5       6
             *                   关键字       5 9 9 9 10 | 20 25 25 30 50 70
             *
             */

            int mid = (cnt / 2) + (cnt % 2 != 0 ? 1 : 0);
            // mid is cnt/2 rounded up; dis is how many keys node1 gives (positive) or takes
            // (negative). Example: node1 12 keys, node2 5: cnt 18, mid 9, dis 13 - 9 = 4.
            int dis = (node1.slot + 1) - mid;

            // dis == 0 means the division is already at the middle; nothing is written.
            if (dis == 0) {
                return;//已经平衡
            }

            // Moving right: node2 first opens dis slots at its front, moving the rightmost pointer
            // and then its entries from the end backwards so nothing is overwritten before being
            // copied.
            if (dis > 0) { // ---> 移动到node2

                // Make space for the new nodes node2最右边的子索引节点
                ArrayUtils.copy(node2.pendingData,
                        node2.getSlotIndex(node2.slot) - node2.pendingKey.length,
                        node2.pendingData,
                        node2.getSlotIndex(node2.slot + dis) - node2.pendingKey.length,
                        4);
                for (int i = node2.slot - 1; i >= 0; i = i - 1) {//从后往前移动，避免覆盖
                    ArrayUtils.copy(node2.pendingData,
                            node2.getSlotIndex(i) - node2.pendingKey.length,
                            node2.pendingData,
                            node2.getSlotIndex(i + dis) - node2.pendingKey.length,
                            keySize);
                }

                //node1和node2在父节点中的分割关键字移动到node2的前面dis-1位

                // Move the parent/divider node index to node2
                int idx = node1.findChildIndex();
                // The old divider becomes node2 entry dis-1 and node1's last dis-1 entries fill
                // node2 entries 0..dis-2; with node1 at 12 keys and dis 4, node1 entries 9, 10, 11
                // go to node2 0, 1, 2 and the divider to entry 3.
                ArrayUtils.copy(pendingData, //分割关键字的主记录号
                        getSlotIndex(idx) - pendingKey.length + 4,

                        // First item to move to node2
                        node2.pendingData,
                        node2.getSlotIndex(dis - 1) - node2.pendingKey.length + 4,
                        keySize - 4);


                // Move items from node1 to node2
                for (int i = 0; i < dis - 1; i++) {
                    ArrayUtils.copy(node1.pendingData,
                            node1.getSlotIndex(node1.slot + 1 - dis + i) - node1.pendingKey.length,
                            node2.pendingData,
                            node2.getSlotIndex(i) - node2.pendingKey.length,
                            keySize);
                }
                // node1's rightmost pointer becomes the child of the divider now in node2 entry
                // dis-1; then node1 entry slot - dis (entry 8 in the example) rises as the new
                // divider, its child pointer staying behind as node1's new rightmost pointer.
                ArrayUtils.copy(node1.pendingData,
                        node1.getSlotIndex(node1.slot) - node1.pendingKey.length,
                        node2.pendingData,
                        node2.getSlotIndex(dis - 1) - node2.pendingKey.length,
                        4);

                // Copy key for parent index key 分割关键字
                ArrayUtils.copy(node1.pendingData,
                        node1.getSlotIndex(node1.slot - dis) - node1.pendingKey.length + 4,
                        pendingData,
                        getSlotIndex(idx) - pendingKey.length + 4,
                        keySize - 4);
            } else { // <--- 移动到node1
                // dis is made positive for the copies and negated back afterwards, so the shared
                // count updates below serve both directions.
                dis = -dis;

                // Move the parent node index to node1
                int idx = node1.findChildIndex();
                // The divider goes to node1's position slot, keeping node1's rightmost pointer as
                // its left child, and node2's first dis-1 entries follow. Example: node1 5 keys,
                // node2 12: cnt 18, mid 9, dis 3, so node2 entries 0 and 1 land at node1 6 and 7.
                ArrayUtils.copy(pendingData, //分割关键字的主记录号
                        getSlotIndex(idx) - pendingKey.length + 4,

                        // First item to move to node1
                        node1.pendingData,
                        node1.getSlotIndex(node1.slot) - node1.pendingKey.length + 4,
                        keySize - 4);

                // Move items from node2 to node1
                for (int i = 0; i < dis - 1; i++) {
                    ArrayUtils.copy(node2.pendingData,
                            node2.getSlotIndex(i) - node2.pendingKey.length,
                            node1.pendingData,
                            node1.getSlotIndex(node1.slot + 1 + i) - node1.pendingKey.length,
                            keySize);
                }
                // node2 entry dis-1's child pointer becomes node1's new rightmost pointer, and its
                // record and key rise to the parent as the divider.
                ArrayUtils.copy(node2.pendingData,
                        node2.getSlotIndex(dis - 1) - node2.pendingKey.length,
                        node1.pendingData,
                        node1.getSlotIndex(node1.slot + dis) - node1.pendingKey.length,
                        4);

                // Copy key for parent index key
                ArrayUtils.copy(node2.pendingData,
                        node2.getSlotIndex(dis - 1) - node2.pendingKey.length + 4,
                        pendingData, //分割关键字的主记录号
                        getSlotIndex(idx) - pendingKey.length + 4,
                        keySize - 4);

                // Move remaining items on node2
                for (int i = 0; i < node2.slot - dis; i++) {
                    // node2's remaining entries and its rightmost pointer shift left by dis; in
                    // the example entries 3..11 move to 0..8 and pointer 12 moves to 9.
                    ArrayUtils.copy(node2.pendingData,
                            node2.getSlotIndex(i + dis) - node2.pendingKey.length,
                            node2.pendingData,
                            node2.getSlotIndex(i) - node2.pendingKey.length,
                            keySize);
                }

                ArrayUtils.copy(node2.pendingData,
                        node2.getSlotIndex(node2.slot) - node2.pendingKey.length,
                        node2.pendingData,
                        node2.getSlotIndex(node2.slot - dis) - node2.pendingKey.length,
                        4);

                dis = -dis;
            }


            // dis carries its sign here: node1 loses dis and node2 gains dis, e.g. 12 - 4 = 8 and
            // 5 + 4 = 9, or 5 + 3 = 8 and 12 - 3 = 9. Both children and this parent, whose divider
            // changed, are written.
            node1.setCount(node1.slot - dis);
            node1.keyDirty = true;
            node1.flushPending();

            node2.setCount(node2.slot + dis);
            node2.keyDirty = true;
            node2.flushPending();

            keyDirty = true;
            flushPending();
        }
    }


    /**
     * Reads slot keyIndex from a full page buffer, count included, such as a page built before it
     * is written.
     */
    private static int slotOffset(byte [] buf, int keyIndex) {
        return ByteCodec.readInt(buf, 2 + (keyIndex << 1), 2);
    }


    /**
     * 获得在索引节点中第index个索引的偏移量
     * @param index
     * @return
     */
    public int getSlotIndex(int index) {
        // pendingData lacks the 2-byte count, so its slot table starts at byte 0; the result is
        // still a page offset, and callers subtract pendingKey.length.
        return ByteCodec.readInt(pendingData, index << 1, 2);
    }

    /**
     * 比较页面数据中offset处的关键字与key
     * @param pendingData 页面数据
     * @param offset 关键字的偏移量
     * @param key
     * @return
     */
    public int compareKey(byte [] pendingData, int offset, byte [] key) {
        // Delegates to the index's comparison; its sign decides the ordering every search here
        // relies on.
        return (this.index.compareKeyAt(pendingData, offset, key));
    }

    private int getChild(int offset) {
        // First 4 bytes of an entry: the child page position, 0 when none.
        return (ByteCodec.readInt(pendingData, offset - pendingKey.length, 4));
    }

    private int getRecord(int offset) {
        // Bytes 4..7 of an entry: the record number.
        return (ByteCodec.readInt(pendingData, offset - pendingKey.length + 4, 4));
    }

    /**
     * 是否有子节点
     * @return
     */
    private boolean hasChildren() {
        // The first entry decides for the whole page; insertInPlace stores 0 as child for every
        // key it adds, so a leaf reads 0 here.
        return getChild(getSlotIndex(FIRST_SLOT)) != 0;
    }

    /**
     *
     * @param data key
     * @param recordNo the physical record number in dbf file
     * @return
     * @throws SQLException
     */
    protected boolean matchesCase(byte [] data, int recordNo) throws
            SQLException {

        // Inserts data for recordNo by descending to a leaf. Unique indexes search with searchAsc
        // or searchDesc, others with the Dup variants; a negative result is decoded to its
        // insertion point.
        if (hasChildren()) {
            int off = index.isUnique()
                    ? (index.ascending[0]
                    ? ArrayUtil.searchAsc(pendingData, 8 - pendingKey.length,
                    slot, this, data)
                    : ArrayUtil.searchDesc(pendingData, 8 - pendingKey.length,
                    slot, this, data))
                    : (index.ascending[0]
                    ? ArrayUtil.searchAscDup(pendingData, 8 - pendingKey.length,
                    slot, this, data)
                    : ArrayUtil.searchDescDup(pendingData, 8 - pendingKey.length,
                    slot, this, data));
            boolean insertable = !index.isUnique();
            if (off < 0) {// Middle key
                off = -1 - off;
                insertable = true; // Push down as child 向下走
            }
            // A unique index rejects an existing key at any level with an SQLException.
            if (!insertable && index.isUnique()) {
                throw SQLState
                        .SQLException("Failed to insert a duplicate key of Record "
                                + recordNo, 143360);
            }

            // The child at the chosen position receives the key; if none exists, an empty page is
            // created and linked first.
            int fpos = getChild(getSlotIndex(off)); //向下走
            if (fpos == 0) {//创建一个新的空子节点页面
                // writeSlots prepares a zeroed page with a slot table for maxKeys entries; its
                // count stays 0.
                byte [] buf = new byte[PAGE_SIZE];
                writeSlots(buf, ((NtxIndex) index).maxKeys, ((NtxIndex) index).keySize);
                fpos = ((NtxTreeIndex) index).nextPosition();
                ((NtxTreeIndex) index).getCurrentFile().writeNode(fpos, buf);
                ByteCodec.writeInt(fpos,
                        pendingData, getSlotIndex(off) - pendingKey.length, 4);
                // The link to the new page is written before descending into it.
                keyDirty = true;
                flushPending();
            }

            DbfIndexNode2 child = childNode(this, fpos, off);
            return child.matchesCase(data, recordNo);
        } else { // Leaf 分离
            int off = index.isUnique()
                    ? (index.ascending[0]
                    ? ArrayUtil.searchAsc(pendingData, 8 - pendingKey.length,
                    slot, this, data)
                    : ArrayUtil.searchDesc(pendingData, 8 - pendingKey.length,
                    slot, this, data))
                    : (index.ascending[0]
                    ? ArrayUtil.searchAscDup(pendingData, 8 - pendingKey.length,
                    slot, this, data)
                    : ArrayUtil.searchDescDup(pendingData, 8 - pendingKey.length,
                    slot, this, data));
            boolean insertable = !index.isUnique();
            if (off < 0) {
                off = -1 - off;
                insertable = true; // Insert point 插入点
            }

            if (!insertable && index.isUnique()) {   //插入冲突
                throw SQLState
                        .SQLException("Failed to insert a duplicate key of Record "
                                + recordNo, 143360);
            }
            // Leaves always take the key here; a full leaf is split inside insertInPlace.
            insertInPlace(off, data, recordNo);
            return true;
        }
    }


    /**
     * 将数据和记录号插入到当前内存页面的第index个位置
     * @param index
     * @param data
     * @param recordNo
     * @throws SQLException
     */
    private void insertInPlace(int index, byte [] data, int recordNo)
            throws SQLException {
        // The index parameter is the entry position and shadows the field; this.index is the
        // owning index.
        int keySize = ((NtxIndex) this.index).keySize;

        // With room, the rightmost pointer moves from slot to slot+1 and entries slot-1 down to
        // index move one slot right, from the end so nothing is overwritten before being copied.
        if (((NtxIndex) this.index).maxKeys > slot) {
            ArrayUtils.copy(//将最后一个子节点的4个byte游标后移一个位置
                    pendingData, getSlotIndex(slot) - pendingKey.length,
                    pendingData, getSlotIndex(slot + 1) - pendingKey.length,
                    4); //拷贝子节点游标信息
            for (int i = (slot - 1); i >= index; --i) { // 将原来的索引后移
                ArrayUtils
                        .copy(pendingData,
                                getSlotIndex(i) - pendingKey.length,
                                pendingData,
                                getSlotIndex(i + 1) - pendingKey.length,
                                keySize);
            }

            // 写入新键：子节点游标、记录号和键值
            int offset = getSlotIndex(index);
            // The new entry gets child 0, the record number at +4 and the key at +8.
            ByteCodec.writeInt(0, pendingData,
                    offset - pendingKey.length, 4);//没有子节点
            ByteCodec.writeInt(recordNo,
                    pendingData, offset - pendingKey.length + 4,
                    4);  //写入主记录号(dbf record number)
            ArrayUtils.copyInto(//将索引表达式内容写入pendingData
                    data, pendingData,
                    offset - pendingKey.length + 8);
            setCount(slot + 1);
            keyDirty = true;
            flushPending();
        } else {
            // A full node (slot == maxKeys) is split instead.
            splitAndInsert(index, data, recordNo);
        }
    }


    /**
     * 节点已满时把后一半关键字移到新页面，并插入关键字，中间关键字上移到父节点
     * @param keyIndex
     * @param data
     * @param recordNo
     * @throws SQLException
     */
    private void splitAndInsert(int keyIndex, byte [] data, int recordNo)
            throws SQLException {
        // Splits a full leaf so this node and a new page each end with maxKeys/2 keys, and pushes
        // one middle entry up. With maxKeys 20 (half 10) this node keeps entries 0..9.
        NtxTreeIndex index = (NtxTreeIndex) this.index;
        int keySize = ((NtxIndex) index).keySize;
        int maxKeys = ((NtxIndex) index).maxKeys;

        int mid, node;
        byte [] midData;
        mid = node = 0;
        byte [] cdata = new byte[PAGE_SIZE];

        writeSlots(cdata, maxKeys, keySize);
        // New key in the left half: entries 10..19 move to the new page first.
        if (keyIndex <= maxKeys / 2) {
            for (int i = 0; i < maxKeys / 2; i = i + 1) {
                ArrayUtils.copy(pendingData,
                        getSlotIndex(maxKeys / 2 + i) - pendingKey.length,
                        cdata,
                        slotOffset(cdata, i),
                        keySize);
            }
            // keyIndex 10: the new key itself is the middle entry, built in midData with record at
            // +4 and key at +8, and this node keeps entries 0..9.
            if (keyIndex == maxKeys / 2) { // Mid item
                mid = keyIndex;
                midData = new byte[keySize];
                ByteCodec.writeInt(recordNo, midData, 4,
                        4);
                ArrayUtils.copyInto(data, midData,
                        8, data.length);
                //删除内存页面pendingData的后一半


                setCount(maxKeys / 2);//删除一半
                keyDirty = true;
                flushPending();
            } else {
                // keyIndex below 10: entry 9 rises; setting slot to 9 drops it and everything
                // after from this node, and insertInPlace adds the new key to reach 10 keys,
                // rewriting the count.
                mid = maxKeys / 2 - 1;
                int offset = getSlotIndex(mid);
                midData = ArrayUtils.subArray(pendingData,
                        offset - pendingKey.length, keySize);
                this.slot = mid;
                insertInPlace(keyIndex, data, recordNo);
            }
        } else {
            // New key in the right half: entry 10 rises and node counts old entries 11..keyIndex-1
            // placed before the new key. keyIndex 15 gives node 4: entries 11..14 to 0..3, new key
            // to 4, entries 15..19 to 5..9.
            mid = maxKeys / 2;
            int offset = getSlotIndex(mid);
            midData = ArrayUtils.subArray(pendingData,
                    offset - pendingKey.length, keySize);
            node = keyIndex - (mid + 1);
            //先存放插入点前面的键
            if (node > 0) {
                for (int i = 0; i < node; i = i + 1) {
                    ArrayUtils.copy(pendingData,
                            getSlotIndex(maxKeys / 2 + 1 + i) - pendingKey.length,
                            cdata,
                            slotOffset(cdata, i),
                            keySize);
                }
            }

            // slotOffset gives a full-page offset, which fits cdata since it has no separate count
            // buffer.
            int slotOff = slotOffset(cdata, node);
            ByteCodec.writeInt(0, cdata, slotOff, 4);
            ByteCodec.writeInt(recordNo, cdata, slotOff + 4,
                    4);
            ArrayUtils.copyInto(data, cdata, slotOff + 8);

            //再加入后面

            for (int i = 0; i < maxKeys / 2 - 1 - node; i = i + 1) {
                ArrayUtils.copy(pendingData,
                        getSlotIndex(maxKeys / 2 + 1 + node + i)
                                - pendingKey.length,
                        cdata,
                        slotOffset(cdata, node + 1 + i),
                        keySize);
            }

            // This node keeps entries 0..9; entry 10 lives on only in midData.
            setCount(mid); // New count for parent key
            keyDirty = true;
            flushPending();
        }
        // The new page holds maxKeys/2 keys in every branch.
        writeCount(cdata, maxKeys / 2);

        // The new page is written at a newly allocated position before any parent changes.
        int fpos = index.nextPosition();
        index.getCurrentFile().writeNode(fpos, cdata);
        // Root split: this node keeps its position and is rebuilt as a root with the single key
        // midData, whose child is a second newly allocated position and whose rightmost pointer is
        // the new page; readPage is called for that position with this node's buffers first.
        if (parent == null) { // Root
            int rootPos = index.nextPosition();
            index.getCurrentFile().readPage(rootPos, pendingKey, pendingData);
            ByteCodec.writeInt(rootPos, midData, FIRST_SLOT, 4);
            int offset = getSlotIndex(FIRST_SLOT);
            ArrayUtils.copyInto(midData, pendingData, offset - pendingKey.length, keySize);
            setCount(1);
            offset = getSlotIndex(slot);
            ByteCodec.writeInt(fpos, pendingData, offset - pendingKey.length, 4);
            keyDirty = true;
            flushPending();
        } else {
            // The parent entry that pointed at this node now points at the new page, and midData,
            // carrying this node's position as child, is inserted before it, so it separates the
            // two halves; insertChild may split the parent in turn.
            int mindex = findChildIndex();//本节点在父节点中的索引号

            int offset = ((DbfIndexNode2) parent).getSlotIndex(mindex);
            ByteCodec.writeInt(fpos,
                    ((DbfKeyedBase) parent).pendingData // 当前节点存储的子节点游标
                    , offset - pendingKey.length, 4);//改变父节点的相关结构，新建一个子索引
            // Only 4 bytes are written, the width of a child pointer field.
            ByteCodec.writeLong(position, midData, 0, 4); // 保存本节点游标作为父节点的子节点游标， Set index node
            ((DbfIndexNode2) parent).insertChild(mindex, midData);
        }
    }

    /**
     * 插入节点到parent节点的第index个子节点前面
     * @param index
     * @param data
     * @throws SQLException
     */
    private void insertChild(int index, byte [] data) throws SQLException {
        // Inner-node counterpart of insertInPlace: data is a whole entry, child pointer included,
        // stored as given.
        int keySize = ((NtxIndex) this.index).keySize;
        if (((NtxIndex) this.index).maxKeys > slot) {

            // Shift last node index
            ArrayUtils.copy(pendingData,//移动最右边的子节点索引
                    getSlotIndex(slot) - pendingKey.length,
                    pendingData,
                    getSlotIndex(slot + 1) - pendingKey.length,
                    4);
            for (int i = (slot - 1); i >= index; i = i - 1) { // Shift nodes 移动中间的单元
                ArrayUtils.copy(pendingData,
                        getSlotIndex(i) - pendingKey.length,
                        pendingData,
                        getSlotIndex(i + 1) - pendingKey.length,
                        keySize);
            }

            // Parent 加入父子关系的子节点游标
            ArrayUtils.copyInto(data, pendingData,
                    getSlotIndex(index) - pendingKey.length);
            setCount(slot + 1);
            keyDirty = true;
            flushPending();
        } else {
            splitAndInsertChild(index, data);
        }
    }


    /**
     * Inner-node version of splitAndInsert: entries carry child pointers, so the rightmost pointer
     * at slot maxKeys also moves to the new page, at slot maxKeys/2.
     */
    private void splitAndInsertChild(int keyIndex, byte [] data)
            throws SQLException {
        NtxTreeIndex index = (NtxTreeIndex) this.index;
        int keySize = ((NtxIndex) index).keySize;
        int maxKeys = ((NtxIndex) index).maxKeys;

        int mid, node;
        byte [] midData;
        mid = node = 0;

        byte [] cdata = new byte[PAGE_SIZE];
        writeSlots(cdata, maxKeys, keySize);


        if (keyIndex <= maxKeys / 2) {
            for (int i = 0; i < maxKeys / 2; i = i + 1) {
                ArrayUtils.copy(pendingData,
                        getSlotIndex(maxKeys / 2 + i) - pendingKey.length,
                        cdata,
                        slotOffset(cdata, i),
                        keySize);
            }
            ArrayUtils.copy(pendingData,
                    getSlotIndex(maxKeys) - pendingKey.length,
                    cdata,
                    slotOffset(cdata, maxKeys / 2),
                    4); // Copy last child index

            // The inserted entry rises; its child pointer goes to slot half, becoming this node's
            // rightmost pointer once the count drops to half. midData is the same array as data,
            // so this copy must precede the overwrite of midData's child field below.
            if (keyIndex == maxKeys / 2) { // Mid item
                mid = keyIndex;
                midData = data; // As parent index

                ArrayUtils.copy(data, 0, // First child index
                        pendingData,
                        getSlotIndex(maxKeys / 2) - pendingKey.length,
                        4);
                //从内存页面删除已经复制到新页面cdata中的索引，将前一半保存在内存页面pendingData中
                setCount(maxKeys / 2);
                keyDirty = true;
                flushPending();
            } else {
                // Entry half-1 rises; its child pointer stays in place as this node's rightmost
                // pointer, and insertChild moves it to slot half while adding data.
                mid = maxKeys / 2 - 1;
                int offset = getSlotIndex(mid);
                midData = ArrayUtils.subArray(pendingData,
                        offset - pendingKey.length, keySize);
                this.slot = mid;
                insertChild(keyIndex, data);
            }
        } else {
            // Entry half rises; its child pointer remains in slot half and becomes this node's
            // rightmost pointer after setCount(half).
            mid = maxKeys / 2;
            int offset = getSlotIndex(mid);
            midData = ArrayUtils.subArray(pendingData,
                    offset - pendingKey.length, keySize);
            node = keyIndex - (mid + 1);
            if (node > 0) {
                for (int i = 0; i < node; i = i + 1) {
                    ArrayUtils.copy(pendingData,
                            getSlotIndex(maxKeys / 2 + 1 + i) - pendingKey.length,
                            cdata,
                            slotOffset(cdata, i),
                            keySize);
                }
            }
            // The new entry is copied whole, child pointer included.
            ArrayUtils.copyInto(data, cdata,
                    slotOffset(cdata, node), keySize);
            for (int i = 0; i < maxKeys / 2 - 1 - node; i = i + 1) {
                ArrayUtils.copy(pendingData,
                        getSlotIndex(maxKeys / 2 + 1 + node + i) - pendingKey.length,
                        cdata,
                        slotOffset(cdata, node + 1 + i),
                        keySize);
            }
            // The original rightmost pointer goes last on the new page.
            ArrayUtils.copy(pendingData,//最后保存一个子节点游标
                    getSlotIndex(maxKeys) - pendingKey.length,
                    cdata,
                    slotOffset(cdata, maxKeys / 2), 4);

            setCount(mid); // New count for parent key
            keyDirty = true;
            flushPending();
        }
        writeCount(cdata, maxKeys / 2);
        int fpos = index.nextPosition();
        index.getCurrentFile().writeNode(fpos, cdata);
        // Root and non-root cases link the two halves exactly as in splitAndInsert.
        if (parent == null) { // Root
            int rootPos = index.nextPosition();
            index.getCurrentFile().readPage(rootPos, pendingKey, pendingData);
            ByteCodec.writeInt(rootPos, midData, FIRST_SLOT, 4);
            int offset = getSlotIndex(FIRST_SLOT);
            ArrayUtils.copyInto(midData, pendingData,
                    offset - pendingKey.length, keySize);
            setCount(1);
            offset = getSlotIndex(slot);
            ByteCodec.writeInt(fpos, pendingData, offset - pendingKey.length, 4);
            keyDirty = true;
            flushPending();
        } else {
            int mindex = findChildIndex();
            int offset = ((DbfIndexNode2) parent).getSlotIndex(mindex);
            ByteCodec.writeInt(fpos,
                    ((DbfKeyedBase) parent).pendingData, offset - pendingKey.length, 4);
            ByteCodec.writeLong(position, midData, 0, 4); // Set index node
            ((DbfIndexNode2) parent).insertChild(mindex, midData);
        }
    }
}
