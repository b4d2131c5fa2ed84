/*
 * Maintains a record-number index in a DBF index file as a tree of 512-byte pages. Inner pages
 * hold up to 62 sorted 8-byte entries, each a big-endian last record number followed by a child
 * page pointer. Bitmap pages (flag KIND_MULTI) hold one bit per record for a span of 3968 records
 * starting at baseRecord. Lookups descend from the root through loadChild, which reuses cached
 * nodes, down to bitmap pages. Inserting a record outside existing spans adds a bitmap page and a
 * parent entry, splitting full pages upward while siblings stay doubly linked through prevPointer
 * and nextPointer. The root keeps its file address: when it splits, its content moves to a new
 * page and initAsLeaf rebuilds it as a two-entry page.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.BitUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.EntryCollector;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.IntList;
import com.dorlafen.sql.EncodedValues;
import com.dorlafen.sql.Cursor;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

class IndexNode3 extends DbfKeyedBase {

    /**
     * Raw 2-byte page flags: the KIND_MULTI bit marks a bitmap page, and the KIND_SINGLE bit is
     * set by initAsLeaf and cleared before that content is written to another page.
     */
    private int flags = 0;
    private int prevPointer = 0;//offset of the previous sibling page, or -1 if none
    private int nextPointer = 0;//offset of the next sibling page, or -1 if none
    private int baseRecord = 0;//first record the bitmap page covers
    /**
     * Flag values are tested as bit masks against flags; KIND_EMPTY is the value with no bit set.
     */
    protected static final int KIND_EMPTY = 0;
    protected static final int KIND_SINGLE = 1;
    protected static final int KIND_MULTI = 2;  //If bit is set, the page is a bitmap page
    private static final int PAGE_SPAN = 3968; // 496 * 8  bits in bitmap
    /**
     * Entry capacity of an inner page: 62 entries of 8 bytes use 496 of its 500 data bytes.
     */
    private static final int MAX_ENTRIES = 62;
    /**
     * This is a byte offset, not an index; findSlotInParent rescans the parent and updates it when
     * the parent's entries have moved.
     */
    private int slotOffset;//offset of this node's entry in its parent's page

    protected IndexNode3(DbfBaseColumn relatedCursorColumn) throws SQLException {
        super(relatedCursorColumn);
        readHeader();
    }

    /**
     * Returns the child node at childPointer, reusing the owner's cached instance when one exists
     * so edits to its buffers are seen by later traversals; a newly built node is cached at once.
     */
    private static IndexNode3 loadChild(IndexNode3 parent, int childPointer, int slotOffset) throws SQLException {
        DbfKeyedBase n = (DbfKeyedBase) parent.owner.getCached(parent, childPointer);
        if (n == null) {
            n = new IndexNode3(parent, childPointer, slotOffset);
            parent.owner.putCached(n);
        }
        return (IndexNode3) n;
    }

    /**
     * Builds a child node on the page at childPointer, remembering slotOffset so findSlotInParent
     * can usually skip a scan.
     */
    private IndexNode3(IndexNode3 parentNode, int childPointer, int slotOffset) throws SQLException {
        super(parentNode, childPointer);
        this.slotOffset = slotOffset;
        readHeader();
    }

    /**
     * Reads the 2-byte flags first because they decide the layout: a bitmap page has a 16-byte
     * header ending with a big-endian baseRecord plus 496 data bytes, an inner page a 12-byte
     * header plus 500 data bytes, so both total 512. The page is then read in full into pendingKey
     * and pendingData.
     */
    protected void readHeader() throws SQLException {
        byte[] header = new byte[2];
        ((DbfIndexFile) owner).getCurrentFile().readAt(address, header);
        flags = ByteCodec.readInt(header, 0, 2);
        boolean bitmap = ((flags & KIND_MULTI) != 0);
        if (bitmap) {
            pendingKey = new byte[16];
            pendingData = new byte[500 - 4];//496 * 8  bits in bitmap
        } else {
            pendingKey = new byte[12];
            pendingData = new byte[500];
        }
        ((DbfIndexFile) owner).getCurrentFile().readPage(address, pendingKey, pendingData);
        // On an inner page slot counts entries; on a bitmap page it is one past the highest bit in
        // use.
        slot = ByteCodec.readInt(pendingKey, 2, 2);
        prevPointer = ByteCodec.readInt(pendingKey, 4, 4);
        nextPointer = ByteCodec.readInt(pendingKey, 8, 4);
        if (bitmap) {
            baseRecord = ByteCodec.readIntBE(pendingKey, 12, 4);
        }
    }

    /**
     * Always throws with code 393216, so this node type cannot answer lookups made this way.
     */
    protected void readRecordInfo(EntryCollector buffer, EncodedValues filterBytes, Cursor cursor) throws SQLException {
        throw SQLState.SQLException("Inner error on optimize expression ", 393216);
    }

    /**
     * Appends matching record numbers to buffer: bitmap pages test each bit from the start of
     * their used range up to slot, and inner pages recurse into every child in entry order.
     */
    protected void readRecord(EntryCollector buffer, byte[][] filterBytes, int oper, Object literals, int seg) throws SQLException {
        DbfIndexFile owner = (DbfIndexFile) this.owner;
        if ((flags & KIND_MULTI) != 0) {
            // Record 0 is skipped on the first bitmap page, so numbering there starts at record 1.
            int i = (baseRecord == 0 ? 1 : 0);
            switch (oper) {
                // For these two operators filterBytes[0][0] holds the wanted bit value, and every
                // record whose bit equals it is collected.
                case 1036:
                case 1037: {
                    byte wanted = filterBytes[0][0];
                    for (; i < slot; i++) {
                        if (BitUtil.getBit(pendingData[i / 8], i % 8) == wanted) {
                            buffer.add(baseRecord + i);
                        }
                    }
                    break;
                }
                case 1082: {
                    // only the first matching record is collected
                    byte wanted = filterBytes[0][0];
                    for (; i < slot; i++) {
                        if (BitUtil.getBit(pendingData[i / 8], i % 8) == wanted) {
                            buffer.add(baseRecord + i);
                            break;
                        }
                    }
                    break;
                }
                // Any other operator compares each bit as a one-byte key through compareKey and
                // keeps the record when bit 0 of the result is set.
                default: {
                    byte[] key = new byte[1];
                    for (; i < slot; i++) {
                        key[0] = BitUtil.getBit(pendingData[i / 8], i % 8);
                        if ((compareKey(owner, key, 0, owner.keyBase, filterBytes, oper, literals, false) & 1) != 0) {
                            buffer.add(baseRecord + i);
                        }
                    }
                    break;
                }
            }
        } else {
            int offset = 0;
            for (int i = 0; i < slot; i++) {
            	// Each entry is the last record number its child covers, followed by the child's
            	// page pointer at offset + 4.
            	int childPointer = ByteCodec.readIntBE(pendingData, offset + 4, headerSize);
                loadChild(this, childPointer, offset).readRecord(buffer, filterBytes, oper, literals, seg);
                offset += 8;
            }
        }
    }

    /**
     * Appends every record number the subtree covers, whatever its bit value, from baseRecord (or
     * 1 on the first page) up to baseRecord + slot - 1.
     */
    protected void writeKey(IntList buffer) throws SQLException {
        if ((flags & KIND_MULTI) != 0) {
            int offset = 0;
            for (int i = (baseRecord == 0 ? 1 : 0); i < slot; i++) {
                buffer.add(baseRecord + i);
            }
        } else {
            int offset = 0;
            for (int i = 0; i < slot; i++, offset += 8) {
                int childPointer = ByteCodec.readIntBE(pendingData, offset + 4, headerSize);
                loadChild(this, childPointer, offset).writeKey(buffer);
            }
        }
    }

    /**
     * Updates the bit of a record already inside a bitmap page's used range and writes the page at
     * once; returns false when no page holds it, leaving insertion to matchesCase. On inner pages
     * it descends into the first entry whose last record number is >= recordNo.
     */
    protected boolean matchesChar(byte[] key, int recordNo) throws SQLException {
        if ((flags & KIND_MULTI) != 0) {
            // For example, baseRecord 3968 and recordNo 4000 give bit 32, which is bit 0 of data
            // byte 4.
            recordNo = recordNo - baseRecord;
            if (recordNo >= 0 && recordNo < slot) {
                if (key[0] == 1) {
                    pendingData[recordNo / 8] = BitUtil.setBit(pendingData[recordNo / 8], recordNo % 8);
                } else {
                    pendingData[recordNo / 8] = BitUtil.clearBit(pendingData[recordNo / 8], recordNo % 8);
                }
                dataDirty = true;
                flushPending();
                return true;
            }
        } else {
        	int offset = 0;
            for (int i = 0; i < slot; i++, offset += 8) {
                if (ByteCodec.readIntBE(pendingData, offset, headerSize) >= recordNo) {
                	int childPointer = ByteCodec.readIntBE(pendingData, offset + 4, headerSize);
                    return loadChild(this, childPointer, offset).matchesChar(key, recordNo);
                }
            }
        }
        return false;
    }

    /**
     * Writes the common 12-byte header; a bitmap page's baseRecord is written separately at byte
     * 12.
     */
    protected final static void writeHeader(byte[] node, int flags, int slot, int prevAddr, int nextAddr) {
        ByteCodec.writeInt(flags, node, 0, 2);
        ByteCodec.writeInt(slot, node, 2, 2);
        ByteCodec.writeInt(prevAddr, node, 4, 4);
        ByteCodec.writeInt(nextAddr, node, 8, 4);
    }

    /**
     * Lays out a fresh bitmap page whose span is the 3968-record block containing recordNo, with
     * slot ending exactly at that record.
     */
    protected static void initNodeBytes(byte[] node, int flags, byte[] char1, int recordNo, int prevAddr, int nextAddr) throws SQLException {
        // For example, recordNo 5000 gives baseRecord 3968, delta 1032, slot 1033, and bit 0 of
        // data byte 129 (node byte 145). The bit is set when char1 is non-null and holds 1.
        int baseRecord = (recordNo / PAGE_SPAN) * PAGE_SPAN;
        ByteCodec.writeIntBE(baseRecord, node, 12, 4);
        int delta = recordNo - baseRecord;
        writeHeader(node, flags, delta + 1, prevAddr, nextAddr);
        if (char1 != null && char1[0] == 1) {
            node[16 + (delta / 8)] = BitUtil.setBit(node[16 + (delta / 8)], delta % 8);
        }
    }

    /**
     * Writes a fresh bitmap page at the index file's next free position and returns that position;
     * the whole 512-byte buffer is written, so bytes not set stay zero.
     */
    private int allocateAndWrite(int KIND, byte[] char1, int recordNo, int prevPointer, int nextPointer) throws SQLException {
        byte[] node = new byte[512];
        initNodeBytes(node, KIND, char1, recordNo, prevPointer, nextPointer);
        int result = ((DbfIndexFile) owner).nextPosition();
        ((DbfIndexFile) owner).getCurrentFile().writeAt(result, node);
        return result;
    }

    /**
     * Inserts or updates a record's bit. On an inner page it descends into the first entry whose
     * last record is >= recordNo; when there is none, offset ends at slot * 8, and an unlinked
     * bitmap page is written and appended as an entry keyed by the end of its span, splitting this
     * page if it is full.
     */
    protected boolean matchesCase(byte[] key, int recordNo) throws SQLException {
        if ((flags & KIND_MULTI) != 0) {
            return insertSparse(key, recordNo);
        }
        int childPointer = 0, offset = 0;
        for (int i = 0; i < slot; i++, offset += 8) {
            if (ByteCodec.readIntBE(pendingData, offset, headerSize) >= recordNo) {
                childPointer = ByteCodec.readIntBE(pendingData, offset + 4, headerSize);
                break;
            }
        }
        // For example, recordNo 5000 beyond all entries gives a new page based at 3968 and an
        // entry key of 7935.
        if (childPointer == 0) {
            childPointer = allocateAndWrite(KIND_MULTI, key, recordNo, -1, -1);
            splitAndInsert(offset, ((recordNo / PAGE_SPAN) * PAGE_SPAN) + PAGE_SPAN - 1, childPointer);
            return true;
        }
        return loadChild(this, childPointer, offset).matchesCase(key, recordNo);
    }

    /**
     * Patches a sibling's link directly in the file: with isNext the sibling is the following page
     * and its prev field at byte 4 is set, otherwise its next field at byte 8. The cached node is
     * dropped so a later load rereads it; -1 means no sibling and returns false.
     */
    private boolean updateChildLink(int other, int pointerToNeighbor, boolean isNext) throws SQLException {
        if (other == -1) {
            return false;
        }
        ((DbfIndexFile) owner).getCurrentFile().writeAt(other + (isNext ? 4 : 8), ByteCodec.intToBytesLE(pointerToNeighbor));
        owner.removeCachedAt(other);
        return true;
    }

    /**
     * Inserts an 8-byte (key, child pointer) entry at byte offset; a full page of 62 entries is
     * instead split into this page and a new page at addr2 that follows it in the sibling chain.
     */
    private void splitAndInsert(int offset, int recordNo, int childPointer) throws SQLException {
        DbfIndexFile owner = (DbfIndexFile) this.owner;
        int SIZE = 8;
        if (MAX_ENTRIES > slot) {
            ArrayShift.move(pendingData, offset, offset + SIZE, (slot * SIZE) - offset);
            ByteCodec.writeIntBE(recordNo, pendingData, offset, headerSize);
            ByteCodec.writeIntBE(childPointer, pendingData, offset + 4, headerSize);
            ++slot;
            ByteCodec.writeInt(slot, pendingKey, 2, 2);
        } else {
            byte[] page2 = new byte[pendingData.length];
            // pivotK becomes the number of the slot + 1 entries kept here. With 62 entries,
            // insertion index 0 gives 1, index 62 (append) gives 61, above 41 gives 41, above 20
            // gives 31, and otherwise 20.
            int pivotK = offset / 8;
            //2/3, 1/3 split strategy
            if (pivotK == 0) {//Prepend
                pivotK += 1;
            } else if (pivotK == slot) {//Append
                pivotK -= 1;
            } else if (pivotK > slot * 2 / 3) {
                pivotK = slot * 2 / 3;
            } else if (pivotK > slot / 3) {
                pivotK = slot / 2;
            } else {
                pivotK = slot / 3;
            }
            // slot2 is the new page's entry count; for an append it is 63 - 61 = 2.
            int slot2 = slot + 1 - pivotK;
            // When the new entry lands in the kept half, entries from index pivotK - 1 onward move
            // to page2, because the insert pushes one extra entry past the pivot.
            if (offset < pivotK * SIZE) {
                int n = (pivotK - 1) * SIZE;
                //entries from the pivot onward go to the new page
                ArrayUtils.copy(pendingData, n, page2, 0, slot2 * SIZE);
                //free slot for inserted entry
                ArrayShift.move(pendingData, offset, offset + SIZE, (n - offset));
                ByteCodec.writeIntBE(recordNo, pendingData, offset, headerSize);
                ByteCodec.writeIntBE(childPointer, pendingData, offset + 4, headerSize);
            } else {
                // Otherwise entries pivotK up to the insertion index, then the new entry, then the
                // rest are assembled in page2, and the first pivotK entries stay here.
                int n = pivotK * SIZE;
                ArrayUtils.copy(pendingData, n, page2, 0, offset - n);
                ByteCodec.writeIntBE(recordNo, page2, offset - n, headerSize);
                ByteCodec.writeIntBE(childPointer, page2, offset - n + 4, headerSize);
                ArrayUtils.copy(pendingData, offset, page2, (offset - n) + SIZE, (slot * SIZE) - offset);
            }
            // Content written to addr1 or addr2 must not carry KIND_SINGLE, which initAsLeaf sets
            // on the rebuilt root.
            boolean isLeaf = (flags & KIND_SINGLE) != 0;
            if (isLeaf) {
                flags &= (0xFFFF ^ 1);//KIND_SINGLE;
                ByteCodec.writeInt(flags, pendingKey, 0, 2);
            }
            //Start<assign & save pages>
            int addr2 = owner.nextPosition();
            // A root keeps its address, so its first half moves to a fresh page; a non-root keeps
            // its first half at its own address and drops its cached copy.
            int addr1;
            if (parent == null) {
                addr1 = owner.nextPosition();
            } else {
                addr1 = (int) address;
                owner.removeCachedAt(address);
            }
            // pendingKey is first reused as page2's header: slot2 entries, prev = addr1, and next
            // unchanged from this page.
            ByteCodec.writeInt(slot2, pendingKey, 2, 2);
            ByteCodec.writeInt(addr1, pendingKey, 4, 4);
            owner.getCurrentFile().writePage(addr2, pendingKey, page2);
            // The old next sibling must now point back to addr2.
            updateChildLink(nextPointer, addr2, true);
            // The header is then reset for the kept half, which links forward to addr2.
            slot = pivotK;
            ByteCodec.writeInt(slot, pendingKey, 2, 2);
            ByteCodec.writeInt(prevPointer, pendingKey, 4, 4);
            nextPointer = addr2;
            ByteCodec.writeInt(nextPointer, pendingKey, 8, 4);
            // This matters when addr1 differs from the old address, as for a moved root; for a
            // non-root it rewrites the same value.
            updateChildLink(prevPointer, addr1, false);
            // Root: write the first half out, then rebuild the root in memory with two entries
            // pointing at addr1 and addr2, each keyed by the last key of its half; flushPending
            // below writes it at the root's address.
            if (parent == null) {
                owner.getCurrentFile().writePage(addr1, pendingKey, pendingData);
                initAsLeaf(this, ByteCodec.readIntBE(pendingData, ((pivotK - 1) * SIZE), headerSize), addr1, ByteCodec.readIntBE(page2, ((slot2 - 1) * SIZE), headerSize), addr2);
            } else {
                // Non-root: this node's parent entry takes the kept half's new last key, and an
                // entry for addr2 keyed by page2's last key goes right after it, which may split
                // the parent in turn.
                int disinctValue = ByteCodec.readIntBE(pendingData, ((pivotK - 1) * SIZE), headerSize);
                int slot = findSlotInParent(), nextEntryOffset = slot;
                ByteCodec.writeIntBE(disinctValue, ((DbfKeyedBase) parent).pendingData, nextEntryOffset, headerSize);
                ((IndexNode3) parent).splitAndInsert(nextEntryOffset + SIZE, ((ByteCodec.readIntBE(page2, ((slot2 - 1) * SIZE), headerSize))), addr2);
            }
        }
        // Both buffers are marked dirty so flushPending writes this node at its address.
        keyDirty = true;
        dataDirty = true;
        flushPending();
    }

    /**
     * Returns the byte offset of this node's entry in the parent, trusting slotOffset while its
     * pointer still matches this address and otherwise scanning every parent entry and caching the
     * hit. Throws code 143360 when there is no parent or no entry points here.
     */
    private final int findSlotInParent() throws SQLException {
        if (parent == null) {
            throw SQLState.SQLException("Please reindex index expression " + owner.indexName+": Failed to find his parent node for a child index node at:"
                    + address, 143360);
        }
        DbfKeyedBase parent2 = (DbfKeyedBase) parent;
        if (address == ByteCodec.readIntBE(parent2.pendingData, slotOffset + 4, headerSize)) {
            return slotOffset;
        }
        byte[] k = ByteCodec.intToBytes((int) address);
        slotOffset = 0;
        for (int j = 0; j < parent2.slot; j++) {
            if (ArrayUtils.compare(parent2.pendingData, slotOffset + 4, headerSize, k) == 0) {
                return slotOffset;
            }
            slotOffset += 8;
        }
        throw SQLState.SQLException("Please reindex index expression " + owner.indexName+": Failed to find a child node at:" + address + " in his parent node.", 143360);
    }

    /**
     * Turns a node into a two-entry page with no siblings and flag KIND_SINGLE; bitmap buffers are
     * first swapped for the 12/500 inner layout with headerSize 4, so each entry is a 4-byte key
     * plus a 4-byte pointer.
     */
    private static final void initAsLeaf(IndexNode3 leaf, int key, int value, int key2, int value2) {
        if (leaf.pendingKey.length == 16) {
            leaf.pendingKey = new byte[12];
            leaf.pendingData = new byte[500];
            leaf.headerSize = 4;
        }
        leaf.flags = KIND_SINGLE;//1
        ByteCodec.writeInt(leaf.flags, leaf.pendingKey, 0, 2);
        leaf.slot = 2;
        ByteCodec.writeInt(leaf.slot, leaf.pendingKey, 2, 2);
        leaf.prevPointer = -1;
        ByteCodec.writeInt(leaf.prevPointer, leaf.pendingKey, 4, 4);
        leaf.nextPointer = -1;
        ByteCodec.writeInt(leaf.nextPointer, leaf.pendingKey, 8, 4);
        int n = 0;
        ByteCodec.writeIntBE(key, leaf.pendingData, n, 4);
        n += 4;
        ByteCodec.writeIntBE(value, leaf.pendingData, n, leaf.headerSize);
        n += leaf.headerSize;
        ByteCodec.writeIntBE(key2, leaf.pendingData, n, 4);
        n += 4;
        ByteCodec.writeIntBE(value2, leaf.pendingData, n, leaf.headerSize);
    }

    /**
     * Sets or clears a record's bit in a bitmap page, growing slot when the record lies beyond the
     * used range; a record outside the 3968-record span gets a new bitmap page placed before or
     * after this one.
     */
    private boolean insertSparse(byte[] key, int recordNo) throws SQLException {
        DbfIndexFile owner = (DbfIndexFile) this.owner;
        int delta = recordNo - baseRecord;
        if (delta >= 0 && delta < PAGE_SPAN) {
            if (key[0] == 1) {
                pendingData[delta / 8] = BitUtil.setBit(pendingData[delta / 8], delta % 8);
            } else {
                pendingData[delta / 8] = BitUtil.clearBit(pendingData[delta / 8], delta % 8);
            }
            // For example, slot 10 and delta 25 raise slot to 26, leaving bits 10 to 24 untouched.
            if (delta >= slot) {
                slot = delta + 1;
                ByteCodec.writeInt(slot, pendingKey, 2, 2);
            }
            keyDirty = true;
            dataDirty = true;
            flushPending();
            return true;
        }
        //Allocate & save new ptrs - start
        int addr1, addr2;
        // A root's content moves to a fresh addr1 so the root address can hold the new top page; a
        // non-root stays where it is.
        if (parent == null) {
            addr1 = owner.nextPosition();//Go to next position
        } else {
            addr1 = (int) address;
            owner.removeCachedAt(address);
        }
        addr2 = owner.nextPosition();
        //Allocated & saved new ptrs - end
        byte[] page2 = new byte[512];
        // A record below baseRecord goes on a new page linked between the previous sibling and
        // this one, otherwise between this one and the next. For example, baseRecord 3968 and
        // recordNo 9000 give delta 5032, so the new page follows, based at 7936 with slot 1065.
        if (delta < 0) {
            initNodeBytes(page2, KIND_MULTI, key, recordNo, prevPointer, addr1);
            updateChildLink(prevPointer, addr2, false);
            prevPointer = addr2;
            ByteCodec.writeInt(prevPointer, pendingKey, 4, 4);
        } else {
            initNodeBytes(page2, KIND_MULTI, key, recordNo, addr1, nextPointer);
            updateChildLink(nextPointer, addr2, true);
            nextPointer = addr2;
            ByteCodec.writeInt(nextPointer, pendingKey, 8, 4);
        }
        if ((flags & KIND_SINGLE) != 0) {
            flags &= (0xFFFF ^ 1);//KIND_SINGLE;
            ByteCodec.writeInt(flags, pendingKey, 0, 2);
        }
        // This page is written at addr1 with its updated links, and the new page at addr2.
        owner.getCurrentFile().writePage(addr1, pendingKey, pendingData);
        owner.getCurrentFile().writeAt(addr2, page2);
        // Root: rebuild it as two entries in record order; when the new page comes first the
        // addresses are swapped so addr1 holds the lower span, and each key is the last record of
        // its span.
        if (parent == null) {
            int firstKey, secondKey;
            if (delta <= 0) {
                int t = addr2;
                addr2 = addr1;
                addr1 = t;
                firstKey = (recordNo / PAGE_SPAN) * PAGE_SPAN + PAGE_SPAN - 1;
                secondKey = baseRecord + PAGE_SPAN - 1;
            } else {
                firstKey = baseRecord + PAGE_SPAN - 1;
                secondKey = (recordNo / PAGE_SPAN) * PAGE_SPAN + PAGE_SPAN - 1;
            }
            initAsLeaf(this, firstKey, addr1, secondKey, addr2);
            keyDirty = true;
            dataDirty = true;
            flushPending();
        } else {
            // Non-root: the new page's entry goes at this node's entry offset when its span is
            // lower, otherwise right after it, keyed by the end of the new span.
            int slot = findSlotInParent(), nextEntryOffset = slot;
            if (delta >= 0) {
                nextEntryOffset += 8;
            }
            ((IndexNode3) parent).splitAndInsert(nextEntryOffset, ((recordNo / PAGE_SPAN) * PAGE_SPAN + PAGE_SPAN - 1), addr2);
        }
        return true;
    }
}
