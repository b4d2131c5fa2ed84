/*
 * Implements one page of a disk-backed B-tree index: each node holds a 12-byte header and a packed
 * array of fixed-width entries, each a key followed by a child page pointer (branch) or a row
 * pointer (leaf). Flag bit 0x2 marks a leaf and 0x1 the root. Nodes are reached through
 * getOrCreateChild, which asks the index header's node cache before reading from disk, and each
 * changed node writes itself back through flush right away. Lookups, scans, inserts and removals
 * recurse downward from a node, while splits, sibling shifts and deletions climb back up through
 * the parent link. Each branch key is set to the last key of its child when that child is built or
 * split, and is raised when a larger key is appended, so walks descend into the first child whose
 * key is not below the target. bulkLoad instead builds a whole tree bottom-up.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.BlockWriteBuffer;
import com.dorlafen.expression.ColumnSource;
import com.dorlafen.expression.EntrySource;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.EntryCollector;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

class BTreeNode extends BTreeNodeBase {
    protected byte[] header; // flags (2 bytes), entry count (2), previous page (4), next page (4)
    /**
     * headerDirty and entriesDirty tell flush which of the two buffers to write; the mutating
     * methods here set both before they flush.
     */
    protected boolean headerDirty = false;
    protected byte[] entryBytes; // entries: key followed by a child page or row pointer
    protected boolean entriesDirty = false;
    /**
     * Mirrors the count held in header bytes 2..3; every change rewrites both.
     */
    protected int entryCount = 0;
    /**
     * Width in bytes of the pointer stored after each key.
     */
    protected short pointerSize = 4;
    protected static final int TYPE_LEAF = 0;
    protected static final int TYPE_INTERNAL = 1;
    protected static final int TYPE_ROOT = 2;
    /**
     * Byte offset of this node's entry inside the parent's entryBytes; the child constructor seeds
     * it, and findChildOffset and split refresh it.
     */
    private int childOffset;
    private int flags = 0;
    /**
     * Page offsets of the neighbours on the same level, or -1 at either end; writePointer does
     * nothing for -1.
     */
    private int prevPageId = 0;
    private int nextPageId = 0;

    /**
     * Writes back only the dirty parts: both buffers as one record, the header alone at pageId, or
     * the entries alone at pageId plus 12. The index header flushes its own state first, and the
     * result is true if either it or this node wrote anything.
     */
    protected final boolean flush() throws SQLException {
        BTreeIndexHeader indexHeader = (BTreeIndexHeader) pageHeader;
        boolean flushed = indexHeader.flushHeader(headerDirty || entriesDirty);
        if (headerDirty && entriesDirty) {
            indexHeader.getStore().writeRecord(pageId, header, entryBytes);
            headerDirty = entriesDirty = false;
            flushed = true;
        } else if (headerDirty) {
            indexHeader.getStore().writeBytes(pageId, header);
            headerDirty = false;
            flushed = true;
        } else if (entriesDirty) {
            indexHeader.getStore().writeBytes(pageId + header.length, entryBytes);
            entriesDirty = false;
            flushed = true;
        }
        return flushed;
    }

    /**
     * Trusts the cached childOffset when the parent's pointer there still equals this page id.
     * Otherwise it scans the parent's entries, comparing the pointer bytes, and caches the match.
     * If this page is absent from the parent, or there is no parent, it raises an SQLException
     * asking for a reindex.
     */
    private final int findChildOffset() throws SQLException {
        if (parent == null) {
            throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(pageHeader.indexName).append(": Failed to find his parent node for a child index node at:").append(pageId).toString(), 143360);
        }
        BTreeNode parentNode = (BTreeNode) parent;
        if (childOffset < parentNode.entryCount&&pageId==ByteCodec.readIntBE(parentNode.entryBytes,childOffset+pageHeader.keyLength,parentNode.pointerSize)) {
            return childOffset;
        }
        byte[] pointer = ByteCodec.intToBytes((int)pageId);
        childOffset=0;
        for (int i = 0; i < parentNode.entryCount; i++) {
            if ((ArrayUtils.compare(parentNode.entryBytes, childOffset + pageHeader.keyLength, parentNode.pointerSize, pointer)) == 0) {
                return childOffset;
            } else {
                childOffset += (pageHeader.keyLength + parentNode.pointerSize);
            }
        }
        throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(pageHeader.indexName).append(": Failed to find a child node at:").append(pageId).append(" in his parent node.").toString(), 143360);
    }

    /**
     * Builds a node with no parent link, passes the index header's pageCount as the page argument,
     * and reads the page at once.
     */
    protected BTreeNode(BTreeIndexHeader parent) throws SQLException {
        super(parent,null,parent.pageCount);
        load();
    }
    /**
     * Callers pass the child's page pointer, read from the parent entry, as childOffset and that
     * entry's byte offset as pageIndex. A node that getNode finds is returned; otherwise a new
     * node is read from disk and registered with putNode.
     */
    private static BTreeNode getOrCreateChild(BTreeNode parentNode, int childOffset, int pageIndex) throws SQLException {
        BTreeNodeBase child = parentNode.pageHeader.getNode(parentNode, childOffset);
        if (child == null) {
            child = new BTreeNode(parentNode, childOffset, pageIndex);
            parentNode.pageHeader.putNode(child);
        }
        return (BTreeNode) child;
    }

    /**
     * The third super argument is the page pointer. pageIndex, the entry's byte offset in the
     * parent, seeds childOffset so findChildOffset can usually skip its scan.
     */
    private BTreeNode(BTreeNode parent, int childOffset, int pageIndex) throws SQLException {
        super(parent.pageHeader,parent,childOffset);
        this.childOffset = pageIndex;
        load();
    }

    /**
     * Reads the page as a 12-byte header plus the rest of the page as entry bytes, then decodes
     * the header fields. The entry buffer is sized from the page size, so its capacity does not
     * depend on entryCount.
     */
    protected void load() throws SQLException {
        header = new byte[12];
        entryBytes = new byte[pageHeader.getPageSize() - header.length];
        ((BTreeIndexHeader) pageHeader).getStore().readRecord(pageId, header, entryBytes);
        flags = ByteCodec.readInt(header, 0, 2);
        entryCount = ByteCodec.readInt(header, 2, 2);
        prevPageId = ByteCodec.readInt(header, 4, 4);
        nextPageId = ByteCodec.readInt(header, 8, 4);
    }

    /**
     * Tests one stored key against the search keys and returns the bit mask described above
     * searchRange. The walk starts at the middle index, (length - 1) / 2, over the range
     * 0..length-1; with 3 search keys it starts at index 1.
     */
    protected static final int search(BTreeIndexHeader h, byte[] opRow, int opPos, int opLen, byte[][] searchKeys, ColumnSource cd, boolean single) throws SQLException {
        return searchRange(h, opRow, opPos, opLen, searchKeys, cd, (searchKeys.length - 1) / 2, 0, searchKeys.length - 1, single);
    }

    // Result bits: 1 = entry matches, 2 = past the upper end, 4 = before the lower end.
    private static final int searchRange(BTreeIndexHeader h, byte[] opRow, int opPos, int opLen, byte[][] searchKeys, ColumnSource cd, int pos, int low, int high, boolean single) throws SQLException {
        // Kind 1093 matches every entry without comparing keys.
        if (cd.kind == 1093) {
            return 1;
        }
        // Kind 1091 keeps the last key seen in searchKeys[pos] and matches only when the current
        // key differs from it, so a run of equal keys yields one match. With single set, as in
        // branch descent, every entry matches and nothing is recorded.
        if (cd.kind == 1091) {
            if (single) {
                return 1;
            }
            if (searchKeys[pos] == null) {
                searchKeys[pos] = ArrayUtils.subArray(opRow, opPos, opLen);
                return 1;
            } else {
                if (h.compareKey(opRow, opPos, opLen, searchKeys[pos]) == 0) {
                    return 0;
                }
                ArrayUtils.copy(opRow, opPos, searchKeys[pos], 0, opLen);
                return 1;
            }
        } else {
            // c compares the stored key with searchKeys[pos]; the cases below treat
            // Integer.MAX_VALUE like equality.
            int c = h.compareKey(opRow, opPos, opLen, searchKeys[pos]);
            int newPos;
            switch (cd.kind) {
                // Kind 1078 steps through the search keys in order. While the stored key is at or
                // beyond the current search key, the walk moves to the next one; a smaller stored
                // key is before the lower end. At the last search key a greater stored key is past
                // the upper end, and a smaller one still matches.
                case 1078:
                    if (c == 0 || c == 2147483647) {
                        return 1;
                    }
                    if (pos < high) {
                        if (c >= 0) {
                            newPos = searchRange(h, opRow, opPos, opLen, searchKeys, cd, pos + 1, low, high, single);
                            return newPos;
                        } else {
                            return 4;
                        }
                    } else {
                        return c > 0 ? 2 : 1;
                    }
                // Kind 1071 accepts an exact full-length match directly and reports an ordered
                // mismatch as after or before. Otherwise it evaluates cd.arguments against the
                // key, with trailing zero bytes trimmed, and matches only on Boolean true.
                case 1071:
                    if (c == 0 && opLen == h.keyLength) {
                        return 1;
                    }
                    if (c != 0 && c != Integer.MAX_VALUE) {
                        return c > 0 ? 2 : 4;
                    } else {
                        byte[] data = ArrayUtils.subArray(opRow, opPos, opLen);
                        Object f = ColumnSource.evaluate(ArrayUtils.trimTrailing(data, (byte) 0), (Object[]) cd.arguments, 96, null);
                        return (f instanceof Boolean && (Boolean) f) ? 1 : 0;
                    }
                // Kind 1081 binary-searches the sorted search keys, narrowing the range toward the
                // stored key. With keys k0, k1, k2 and a stored key above k2: at pos 1 low becomes
                // 2 and newPos 2; at pos 2 low becomes 3 > high 2, and pos equals length - 1, so 2
                // is returned. A key between two search keys gives 0, and one below k0 gives 4.
                case 1081:
                    if (c == 0 || c == Integer.MAX_VALUE) {
                        return 1;
                    }
                    if (c > 0) {
                        low = pos + 1;
                    } else {
                        high = pos - 1;
                    }
                    newPos = (low + high) / 2;
                    if (low > high || newPos == pos) {
                        if (c > 0) {
                            return (pos < searchKeys.length - 1) ? 0 : 2;
                        } else {
                            return (pos > 0) ? 0 : 4;
                        }
                    } else {
                        newPos = searchRange(h, opRow, opPos, opLen, searchKeys, cd, newPos, low, high, single);
                        return newPos;
                    }
                // Other kinds reduce to a single test of c against the operator.
                default:
                    return ColumnDescriptor.compareOp(c, cd.kind);
            }
        }
    }

    /**
     * Collects every positive row pointer under this node, depth-first in entry order; every
     * branch entry is followed regardless of its key.
     */
    protected final void visitEntries(IntList entries) throws SQLException {
        // headerLength serves as the byte stride between entries here and in the other walks.
        int stride = ((BTreeIndexHeader) pageHeader).headerLength;
        int z = 0;
        if ((flags & 2) != 0) {
            for (int i = 0; i < entryCount; i++) {
                int rowId = ByteCodec.readIntBE(entryBytes, z + pageHeader.keyLength, pointerSize);
                if (rowId > 0) {
                    entries.add(rowId);
                }
                z += stride;
            }
        } else {
            for (int i = 0; i < entryCount; i++) {
                getOrCreateChild(this, ByteCodec.readIntBE(entryBytes, z + pageHeader.keyLength, pointerSize), z).visitEntries(entries);
                z += stride;
            }
        }
    }
    /**
     * Adds to result the row pointers of leaf entries that search reports as matching, and stops
     * at the first entry past the upper end. A branch entry before the lower end is skipped, since
     * its whole child lies below the range.
     */
    protected void scan(EntryCollector result, ColumnSource cd, byte[][] arrayOfByte) throws SQLException {
        BTreeIndexHeader h = (BTreeIndexHeader) pageHeader;
        int stride = h.headerLength;
        int n = 0, m = entryCount, z = 0;
        if ((flags & 2) != 0) { //leaf node
            // For kind 1036 the walk starts at the binary-search position of the first search key.
            // A negative result is turned into the insertion point -1 - n, so -3 becomes 2. When
            // allowsDuplicates() is true and the key is full length, only that one slot is
            // examined.
            if (cd.kind == 1036) {
                n = ArrayUtils.binarySearch(entryBytes, 0, entryCount, stride, arrayOfByte[0]);
                n = n < 0 ? (-1 - n) : n;
                if (h.allowsDuplicates() && n < entryCount && h.keyLength == arrayOfByte[0].length) {
                    m = n + 1;
                }
                z += stride * n;
            }
            for (int i = n; i < m; i++) {
                int result2 = search(h, entryBytes, z, h.keyLength, arrayOfByte, cd, false);
                int v = z + h.keyLength;
                if ((result2 & 0x2) != 0) {
                    return;
                }
                if ((result2 & 0x1) != 0) {
                    int rowId = ByteCodec.readIntBE(entryBytes, v, pointerSize);
                    if (rowId > 0) {
                        result.add(rowId);
                    }
                }
                // Adding the pointer width to the offset just past the key moves z to the next
                // entry.
                z = v + pointerSize;
            }
        } else { //branch node
            if (cd.kind == 1036) {
                n = ArrayUtils.binarySearch(entryBytes, 0, entryCount, stride, arrayOfByte[0]);
                n = n < 0 ? (-1 - n) : n;
                if (h.allowsDuplicates() && n < entryCount && h.keyLength == arrayOfByte[0].length) {
                    m = n + 1;
                }
                z += stride * n;
            }
            for (int i = n; i < m; i++) {
                // single is true here, so kind 1091 does not record branch keys as seen.
                int b = search(h, entryBytes, z, h.keyLength, arrayOfByte, cd, true);
                if ((b & 0x4) == 0) {
                    getOrCreateChild(this, ByteCodec.readIntBE(entryBytes, z + h.keyLength, pointerSize), z).scan(result, cd, arrayOfByte);
                    // A branch key past the upper end can still lead to a child holding keys in
                    // range, so that child is scanned before the loop stops.
                    if ((b & 0x2) != 0) {
                        break;
                    }
                }
                z += stride;
            }
        }
    }

    /**
     * Returns the row pointer stored with the first key equal to arrayOfByte, or 0 when there is
     * none. Both branches start at the binary-search insertion point and, when allowsDuplicates()
     * is true, look only at that one slot.
     */
    protected int lookup(byte[] arrayOfByte) throws SQLException {
        int z = 0;
        if ((flags & 2) != 0) {//leaf node
            int stride = ((BTreeIndexHeader) pageHeader).headerLength;
            int m = entryCount;
            int n = ArrayUtils.binarySearch(entryBytes, 0, entryCount, stride, arrayOfByte);
            n = n < 0 ? (-1 - n) : n;
            if (pageHeader.allowsDuplicates() && n < entryCount) {
                m = n + 1;
            }
            z += stride * n;
            for (int i = n; i < m; i++) {
                int c = pageHeader.compareKey(entryBytes, z, pageHeader.keyLength, arrayOfByte);
                z += pageHeader.keyLength;
                // Entries are sorted, so a larger stored key means the target is absent.
                if (c > 0) {
                    return 0;
                }
                if (c == 0) {
                    return ByteCodec.readIntBE(entryBytes, z, pointerSize);
                }
                z += pointerSize;
            }
        } else { //branch node
            int stride = ((BTreeIndexHeader) pageHeader).headerLength;
            int m = entryCount;
            int n = ArrayUtils.binarySearch(entryBytes, 0, entryCount, stride, arrayOfByte);
            n = n < 0 ? (-1 - n) : n;
            if (pageHeader.allowsDuplicates() && n < entryCount) {
                m = n + 1;
            }
            z += stride * n;
            for (int i = n; i < m; i++) {
                int c = pageHeader.compareKey(entryBytes, z, pageHeader.keyLength, arrayOfByte);
                // Children whose key is not below the target are searched in order. After an equal
                // key the next child is also tried, because equal keys may continue there; a
                // greater key ends the search.
                if (c >= 0) {
                    int v = getOrCreateChild(this, ByteCodec.readIntBE(entryBytes, z + pageHeader.keyLength, pointerSize), z).lookup(arrayOfByte);
                    if (v > 0) {
                        return v;
                    }
                    if (c > 0) {
                        break;
                    }
                }
                z += stride;
            }
        }
        return 0;
    }

    /**
     * Parents also call this to add branch entries. With free capacity it opens a slot at byte
     * offset pos, writes the key and pointer, bumps the count and flushes. A full node is split
     * first, and the insert restarts from the parent, or from this node when it is the root,
     * because the target slot may now be in a different page.
     */
    private void insertIntoLeaf(int pos, byte[] arrayOfByte, int i) throws SQLException {
        int stride = ((BTreeIndexHeader) pageHeader).headerLength;
        if (((BTreeIndexHeader) pageHeader).slotCount > entryCount) {
            // The tail is entryCount * stride - pos bytes: with 3 entries of 12 bytes and pos 12,
            // 24 bytes move to offset 24.
            ArrayShift.move(entryBytes, pos, pos + stride, entryCount * stride - pos);// reserve a slot to insert
            ArrayUtils.copyInto(arrayOfByte, entryBytes, pos, pageHeader.keyLength);
            ByteCodec.writeIntBE(i, entryBytes, pos + pageHeader.keyLength, pointerSize);
            ByteCodec.writeInt(++entryCount, header, 2, 2);
            headerDirty = true;
            entriesDirty = true;
            flush();
        } else {
            split(pos);
            ((parent == null) ? this : (BTreeNode) parent).insert(arrayOfByte, i);
        }
    }

    /**
     * Keeps the first z entries and moves the rest to a new right page at nextOffset, relinking
     * the level's prev/next chain. A root also copies its left half to another new page and
     * becomes a two-entry branch over both halves, so the root stays at pageId. A non-root node
     * rewrites its parent key to its new last key and inserts a parent entry for the new page
     * right after its own. If computeSplitIndex gives 6 for 10 entries, 6 stay and 4 move.
     */
    private void split(int pos) throws SQLException {
        BTreeIndexHeader pageHeaderProper = (BTreeIndexHeader) pageHeader;
        int stride = pageHeaderProper.headerLength;
        int slotCount=pageHeaderProper.slotCount;
        int z = BTreeNodeBase.computeSplitIndex(pos / stride, entryCount);
        int m = entryCount - z;
        byte[] morebytes = new byte[entryBytes.length];
        ArrayUtils.copy(entryBytes, z * stride, morebytes, 0, m * stride);
        ArrayUtils.clear(entryBytes, z * stride, m * stride);
        // Neither half is the root any more; the cleared flags also go into the new page's header.
        if ((flags & 0x1) != 0) {
            flags &= 0xFFFE;
            ByteCodec.writeInt(flags, header, 0, 2);
        }
        int nextOffset = pageHeaderProper.takeFreeOffset();
        int prevOffset;
        if (parent == null) {
            prevOffset = pageHeaderProper.takeFreeOffset();
        } else {
            prevOffset = (int) pageId;
            pageHeaderProper.freePage(pageId);
        }
        // header is reused: it first describes the new right page (count m, prev at the left page,
        // next still the old neighbour), then it is rewritten for this node.
        ByteCodec.writeInt(m, header, 2, 2);
        ByteCodec.writeInt(prevOffset, header, 4, 4);
        pageHeaderProper.getStore().writeRecord(nextOffset, header, morebytes);
        // The old right neighbour's prev link is redirected to the new page.
        writePointer(nextPageId, nextOffset, true);
        entryCount = z;
        ByteCodec.writeInt(entryCount, header, 2, 2);
        ByteCodec.writeInt(prevPageId, header, 4, 4);
        nextPageId = nextOffset;
        ByteCodec.writeInt(nextPageId, header, 8, 4);
        // The previous neighbour's next link needs redirecting only when a root moved its left
        // half to a new page.
        if (prevOffset != pageId) {
            writePointer(prevPageId, prevOffset, false);
        }
        // A full parent must make room before it can take the new entry. The offset it returns
        // replaces the cached one because the parent's entries moved.
        if ((parent != null) && (slotCount == ((BTreeNode) parent).entryCount)) {
            childOffset = ((BTreeNode) parent).shiftToSibling(findChildOffset());
        }
        if (parent == null) {

            // The left half is written to its new page before initRoot overwrites this node's
            // buffers.
            pageHeaderProper.getStore().writeRecord(prevOffset, header, entryBytes);
            initRoot(this, 1, entryBytes, (z - 1) * stride, prevOffset, morebytes, (m - 1) * stride, nextOffset);
        }
        headerDirty = true;
        entriesDirty = true;
        flush();
        if (parent != null) {
            int offset = findChildOffset();
            ArrayUtils.copy(entryBytes, (z - 1) * stride, ((BTreeNode) parent).entryBytes, offset, pageHeaderProper.keyLength);
            byte[] arrayOfByte1 = ArrayUtils.subArray(morebytes, (m - 1) * stride, pageHeaderProper.keyLength);
            ((BTreeNode) parent).insertIntoLeaf(offset + stride, arrayOfByte1, nextOffset);
        }
    }

    // Moves part of this full node's entries to a new page and returns the adjusted entry offset.
    private int shiftToSibling(int pos) throws SQLException {
        // Called on a full parent while its child splits, with pos at the child's entry. When that
        // entry is in the lower half, entries after it move to a new branch page; otherwise
        // entries before it do. If this node's parent has room, the new page becomes a sibling
        // through an entry inserted there. For a root, or under a full parent, the new page
        // becomes a child reached through one entry holding its last key.
        BTreeIndexHeader h = (BTreeIndexHeader) pageHeader;
        int newPos = pos;
        int stride = h.headerLength;
        int slotCount = h.slotCount;
        int entrySlot = pos / stride;
        byte[] morebytes = new byte[entryBytes.length];
        int newCount;
        int freeOffset = h.takeFreeOffset();
        // With 10 entries and pos at slot 2, the slot becomes 3 and 7 entries move; this node
        // keeps 3, or 4 when it also gains the child entry.
        if (entrySlot < entryCount / 2) {
            entrySlot++;
            int m = entryCount - entrySlot;
            ArrayUtils.copy(entryBytes, entrySlot * stride, morebytes, 0, m * stride);
            ArrayUtils.clear(entryBytes, entrySlot * stride, m * stride);
            newCount = m;
            if (parent == null || slotCount == (((BTreeNode) parent).entryCount)) {
                // The moved entries are reached through a new entry at entrySlot that carries
                // their last key.
                ArrayUtils.copy(morebytes, (m - 1) * stride, entryBytes, entrySlot * stride, h.keyLength);
                ByteCodec.writeIntBE(freeOffset, entryBytes, entrySlot * stride + h.keyLength, pointerSize);
                entryCount = entrySlot + 1;
            } else {
                // This node's parent key becomes its new last key, and an entry for the new page
                // is added right after it.
                ArrayUtils.copy(entryBytes, (entrySlot-1) * stride, ((BTreeNode) parent).entryBytes, findChildOffset(), h.keyLength);
                byte[] arrayOfByte1 = ArrayUtils.subArray(morebytes, (m - 1) * stride, h.keyLength);
                ((BTreeNode) parent).insertIntoLeaf(findChildOffset() + stride, arrayOfByte1, freeOffset);
                entryCount = entrySlot;
            }
        } else {
            int m = entryCount - entrySlot;
            ArrayUtils.copy(entryBytes, 0, morebytes, 0, entrySlot * stride);
            newCount =  entrySlot;
            if (parent != null && slotCount != (((BTreeNode) parent).entryCount)) {
                // The remaining entries shift to the front, so the child's entry, formerly at
                // entrySlot, is now at offset 0. The new page holding the lower part is inserted
                // before this node in the parent.
                ArrayShift.move(entryBytes, entrySlot * stride, 0, m * stride);
                ArrayUtils.clear(entryBytes, m * stride, entrySlot * stride);
                entryCount = m;
                newPos = 0;
                byte[] arrayOfByte1 = ArrayUtils.subArray(morebytes, (entrySlot - 1) * stride, h.keyLength);
                ((BTreeNode) parent).insertIntoLeaf(findChildOffset(), arrayOfByte1, freeOffset);
            } else {

                // The entry at entrySlot - 1 stays in front, now pointing at the new page, and the
                // rest follow it, so the child's entry ends at offset stride.
                ArrayShift.move(entryBytes, (entrySlot -1) * stride, 0, (m + 1) * stride);
                ArrayUtils.clear(entryBytes, (m + 1) * stride, (entrySlot - 1) * stride);
                ByteCodec.writeIntBE(freeOffset, entryBytes, h.keyLength, pointerSize);
                entryCount = m + 1;
                newPos = stride;
            }
        }
        // The new page is written as a non-root branch with -1 links. Then this node's own fields
        // are restored into the shared header buffer.
        ByteCodec.writeInt(0, header, 0, 2);
        ByteCodec.writeInt(newCount, header, 2, 2);
        ByteCodec.writeInt(-1, header, 4, 4);
        ByteCodec.writeInt(-1, header, 8, 4);
        h.getStore().writeRecord(freeOffset, header, morebytes);
        ByteCodec.writeInt(flags, header, 0, 2);
        ByteCodec.writeInt(entryCount, header, 2, 2);
        ByteCodec.writeInt(prevPageId, header, 4, 4);
        ByteCodec.writeInt(nextPageId, header, 8, 4);
        headerDirty = true;
        entriesDirty = true;
        flush();
        return newPos;
    }

    /**
     * Writes targetOffset into the neighbour page at nodeOffset. When next is true the neighbour
     * follows, so its prev field at offset + 4 is written; otherwise its next field at offset + 8
     * is. The neighbour is then passed to freePage, and for -1 nothing is written and false is
     * returned.
     */
    private boolean writePointer(long nodeOffset, int targetOffset, boolean next) throws SQLException {
        if (nodeOffset == -1L) {
            return false;
        }
        ((BTreeIndexHeader) pageHeader).getStore().writeInt(nodeOffset + (next ? 4 : 8), targetOffset);
        pageHeader.freePage(nodeOffset);
        return true;
    }
    /**
     * Turns root into a two-entry node with the given flags and no siblings. The first entry is
     * the key at offset m of arrayOfByte1 with pointer c, the second the key at offset n of
     * arrayOfByte2 with pointer d. split passes the last key of each half.
     */
    private static final void initRoot(BTreeNode root, int flags, byte[] arrayOfByte1, int m, long c, byte[] arrayOfByte2, int n, long d) {
        root.flags = flags;
        ByteCodec.writeInt(root.flags, root.header, 0, 2);
        root.entryCount = 2;
        ByteCodec.writeInt(root.entryCount, root.header, 2, 2);
        root.prevPageId = -1;
        ByteCodec.writeInt(root.prevPageId, root.header, 4, 4);
        root.nextPageId = -1;
        ByteCodec.writeInt(root.nextPageId, root.header, 8, 4);
        int z = 0;
        ArrayUtils.copy(arrayOfByte1, m, root.entryBytes, z, root.pageHeader.keyLength);
        z += root.pageHeader.keyLength;
        ByteCodec.writeLongBE(c, root.entryBytes, z, root.pointerSize);
        z += root.pointerSize;
        ArrayUtils.copy(arrayOfByte2, n, root.entryBytes, z, root.pageHeader.keyLength);
        z += root.pageHeader.keyLength;
        ByteCodec.writeLongBE(d, root.entryBytes, z, root.pointerSize);
    }

    /**
     * Encodes the same 12-byte layout that load decodes.
     */
    protected static final void writeHeader(byte[] buf, int flags, int entryCount, int prevOffset, int nextOffset) {
        int z = 0;
        ByteCodec.writeInt(flags, buf, z, 2);
        z += 2;
        ByteCodec.writeInt(entryCount, buf, z, 2);
        z += 2;
        ByteCodec.writeInt(prevOffset, buf, z, 4);
        z += 4;
        ByteCodec.writeInt(nextOffset, buf, z, 4);
    }

    /**
     * Packs entries from es into leaf pages in the order read, linking each page to its
     * neighbours. Each closed page's last key and offset are buffered in bwb as an entry for the
     * level above, and each buffered level is packed the same way until one page remains. That
     * page is written at parent.pageId with the root flag; with no entries it is an empty root
     * leaf.
     */
    protected static final void bulkLoad(BTreeNode parent, EntrySource es, int keyLength) throws SQLException {
        BTreeIndexHeader h = (BTreeIndexHeader) parent.pageHeader;
        // One entry: keyLength key bytes followed by a 4-byte pointer.
        byte[] bytes = new byte[keyLength + 4];
        BlockWriteBuffer bwb = new BlockWriteBuffer(bytes.length, es.getBlockSize(), 500);
        int pageFlags = 0x2;//leaf
        int entryCount = 0;
        // A 4096-byte page with 8-byte keys holds (4096 - 12) / 12 = 340 entries.
        int entriesPerPage = (h.getPageSize() - 12) / bytes.length;
        int lastPageOffset = -1;
        int freeOffset = -1;
        byte[] tmpbuf = new byte[512];
        byte[] buf = new byte[h.getPageSize()];

        writeHeader(buf, pageFlags, entryCount, lastPageOffset, freeOffset);
        for (int i = 0; i < es.getCount(); i++) {
            int len = es.readEntry(i, tmpbuf);
            // Keys are cut to keyLength or padded with padByte, so every entry has the same width.
            if (len > keyLength) {
                len = keyLength;
            } else if (len < keyLength) {
                ArrayUtils.fill(bytes, len, keyLength - len, h.padByte);
            }
            System.arraycopy(tmpbuf, 0, bytes, 0, len);
            es.copyEntryTo(i, bytes, keyLength);
            if (entriesPerPage > entryCount) {
                ArrayUtils.copy(bytes, 0, buf, 12 + entryCount * bytes.length, bytes.length);
                entryCount++;
                continue;
            } else {
                // The closed page goes to the offset reserved as the previous page's next link, or
                // to a fresh one for the first page. A new offset is reserved now so this page's
                // next link can point at it.
                int currentOffset;
                if (freeOffset == -1) {
                    currentOffset = h.takeFreeOffset();
                } else {
                    currentOffset = freeOffset;
                    h.freePage(currentOffset);
                }
                freeOffset = h.takeFreeOffset();
                writeHeader(buf, pageFlags, entryCount, lastPageOffset, freeOffset);
                h.getStore().writeBytes(currentOffset, buf);
                lastPageOffset = currentOffset;
                ArrayUtils.clear(buf, 12, buf.length - 12);
                // The page's last key, entry i - 1, is re-read and paired with the page offset for
                // the level above. i is stepped back so entry i starts the next page.
                int j = es.readEntry(i - 1, tmpbuf);
                if (j > keyLength) {
                    j = keyLength;
                } else if (j < keyLength) {
                    ArrayUtils.fill(bytes, j, keyLength - j, h.padByte);
                }
                System.arraycopy(tmpbuf, 0, bytes, 0, j);
                ByteCodec.writeIntBE(lastPageOffset, bytes, keyLength, 4);
                bwb.write(bytes);
                entryCount = 0;
                --i;
                continue;
            }
        }
        int targetOffset;
        // No page was closed, so the single leaf is the root. Otherwise the last leaf takes the
        // reserved offset with a -1 next link, and its separator is buffered.
        if (freeOffset == -1) {//only one level
            targetOffset = (int) parent.pageId;
            pageFlags |= 1;//root
        } else {
            targetOffset = freeOffset;
            freeOffset = -1;
            ByteCodec.writeIntBE(targetOffset, bytes, keyLength, 4);
            bwb.write(bytes);
        }
        writeHeader(buf, pageFlags, entryCount, lastPageOffset, freeOffset);
        h.getStore().writeBytes(targetOffset, buf);

        // upper levels are built from the buffered first key of each page
        pageFlags = 0;
        if (bwb.getBlockCount() > 0) {
            // p marks where the current level starts in bwb and blocks where it ends. Closing a
            // page appends blocks for the next level, so the loop runs until a level fits in one
            // page and adds nothing.
            for (int p = 0, blocks; (blocks = bwb.getBlockCount()) > p; p = blocks) {
                lastPageOffset = -1;
                freeOffset = -1;
                entryCount = 0;
                ArrayUtils.clear(buf, 12, buf.length - 12);
                for (int i2 = p; i2 < blocks; i2++) {
                    bwb.readBlock(i2, bytes);
                    if (entriesPerPage > entryCount) {
                        ArrayUtils.copy(bytes, 0, buf, 12 + entryCount * bytes.length, bytes.length);
                        entryCount++;
                        continue;
                    }
                    int currentOffset;
                    if (freeOffset == -1) {
                        currentOffset = h.takeFreeOffset();
                    } else {
                        currentOffset = freeOffset;
                        h.freePage(currentOffset);
                    }
                    freeOffset = h.takeFreeOffset();
                    writeHeader(buf, pageFlags, entryCount, lastPageOffset, freeOffset);
                    h.getStore().writeBytes(currentOffset, buf);
                    lastPageOffset = currentOffset;
                    ArrayUtils.clear(buf, 12, buf.length - 12);
                    // As at the leaf level, the last block placed on the closed page becomes its
                    // separator, and i2 steps back to reprocess the block that did not fit.
                    bwb.readBlock(i2 - 1, bytes);
                    ByteCodec.writeIntBE(lastPageOffset, bytes, keyLength, 4);
                    bwb.write(bytes);
                    entryCount = 0;
                    --i2;
                }

                int levelOffset;
                // A level that fit in one page becomes the root at parent.pageId; otherwise its
                // last page gets the reserved offset and a separator.
                if (freeOffset == -1) {
                    levelOffset = (int) parent.pageId;
                    pageFlags |= 1;
                } else {
                    levelOffset = freeOffset;
                    freeOffset = -1;
                    ByteCodec.writeIntBE(levelOffset, bytes, keyLength, 4);
                    bwb.write(bytes);
                }
                writeHeader(buf, pageFlags, entryCount, lastPageOffset, freeOffset);
                h.getStore().writeBytes(levelOffset, buf);
            }
        }
        bwb.close();
    }

    /**
     * Writes a fresh page holding one entry, or none when key is null, at a newly taken offset and
     * returns that offset.
     */
    private int newPage(int pageFlags, byte[] key, int rowid, int prevOffset, int nextOffset) throws SQLException {
        BTreeIndexHeader h = (BTreeIndexHeader) pageHeader;
        byte[] buf = new byte[h.getPageSize()];
        writeHeader(buf, pageFlags, key == null ? 0 : 1, prevOffset, nextOffset);
        if (key != null) {
            ArrayUtils.copyInto(key, buf, 12, h.keyLength);
            ByteCodec.writeIntBE(rowid, buf, 12 + h.keyLength, pointerSize);
        }
        int offset = h.takeFreeOffset();
        h.getStore().writeBytes(offset, buf);
        return offset;
    }

    /**
     * Descends to the leaf that should hold key and inserts it there with rowid. It returns false
     * only when an equal key is rejected in duplicateMode 2. comp is 0 when an equal key was found
     * and allowsDuplicates() is true, and nonzero otherwise.
     */
    protected boolean insert(byte[] key, int rowid) throws SQLException {
        int comp;
        int pos;

        int stride = ((BTreeIndexHeader) pageHeader).headerLength;
        boolean isLeaf = (flags & 0x2) != 0;


        if (pageHeader.allowsDuplicates()) {
            pos = ArrayUtils.binarySearchLast(entryBytes, 0, entryCount, stride, key);
            comp = 0;
        } else {
            pos = ArrayUtils.binarySearch(entryBytes, 0, entryCount, stride, key);
            comp = 1;
        }
        if (pos < 0) {
            pos = -1 - pos;//insert into position 'pos'
            comp = 1;
        }

        int z = pos * stride;
        int c = -1;
        // At the end of the entries, comp becomes the comparison with the last key, so a key equal
        // to it counts as found.
        if (pos > 0 && pageHeader.allowsDuplicates()) {
            c = pageHeader.compareKey(entryBytes, z - stride, pageHeader.keyLength, key);
            if (pos == entryCount) {
                comp = c;
            }
        }
        if (isLeaf) {
            // When allowsDuplicates() is false the key is always inserted. Otherwise an equal key
            // is rejected: false in duplicateMode 0x2, an SQLException in any other mode.
            if (comp != 0 && comp != Integer.MAX_VALUE && comp != Integer.MIN_VALUE || !pageHeader.allowsDuplicates()) {
                insertIntoLeaf(z, key, rowid);
                return true;
            } else if (pageHeader.duplicateMode == 0x2) {
                return false;
            } else {
                throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key of Record ").append(rowid).toString(), 143360);
            }
        } else {//branch node
            // An empty branch gets a new leaf holding the key and an entry pointing at it.
            if (entryCount == 0) {
                insertIntoLeaf(z, key, newPage(0x2, key, rowid, -1, -1));
                return true;
            }
            if (pos == entryCount && comp == 0) {
                --pos;
                z -= stride;
            }
            BTreeNode child;
            // A key above every branch key goes down the rightmost path. Each level's last key is
            // raised to the new key and flushed until a leaf or an empty node is reached.
            if (pos >= entryCount) {
                child = this;
                do {
                    int x = (child.entryCount - 1) * (pageHeader.keyLength + child.pointerSize);
                    ArrayUtils.copyInto(key, child.entryBytes, x, child.pageHeader.keyLength);
                    child.entriesDirty = true;
                    child.flush();

                    child = getOrCreateChild(child, ByteCodec.readIntBE(child.entryBytes, x + pageHeader.keyLength, child.pointerSize), x);
                } while (child.entryCount > 0 && ((child.flags & 0x2) == 0));

            } else {
                child = getOrCreateChild(this, ByteCodec.readIntBE(entryBytes, z + pageHeader.keyLength, pointerSize), z);
                // When the previous entry's key equals key but the chosen child's first key is
                // greater, the previous child is used instead.
                if (comp > 0 && c == 0 && pageHeader.compareKey(child.entryBytes, 0, pageHeader.keyLength, key) > 0) {
                    z -= stride;
                    child = getOrCreateChild(this, ByteCodec.readIntBE(entryBytes, z + pageHeader.keyLength, pointerSize), z);
                }
            }
            return child.insert(key, rowid);
        }

    }

    /**
     * Removes the entry at byte offset pos by shifting the following (entryCount - 1) * stride -
     * pos bytes left. A non-root node left empty unlinks itself from its neighbours, returns its
     * page through setFreeOffset and leaves the node cache. It then deletes its entry from the
     * parent, which can cascade upward. The parent slot is looked up before the node is released.
     */
    private void deleteAt(int pos) throws SQLException {
        int stride = ((BTreeIndexHeader) pageHeader).headerLength;
        ArrayShift.move(entryBytes, pos + stride, pos, (entryCount - 1) * stride - pos);
        ByteCodec.writeInt(--entryCount, header, 2, 2);
        if (parent != null && entryCount == 0) {
            writePointer(prevPageId, nextPageId, false);
            writePointer(nextPageId, prevPageId, true);
            int parentPos = findChildOffset();
            ((BTreeIndexHeader) pageHeader).setFreeOffset((int) pageId);//free myself
            pageHeader.releaseNode(this);
            ((BTreeNode) parent).deleteAt(parentPos);
            ((BTreeNode) parent).flush();
        }
        headerDirty = true;
        entriesDirty = true;
        flush();
    }

    /**
     * Removes the leaf entry whose key equals arrayOfByte and whose pointer equals i, comparing
     * the pointer as the bytes of intToBytes(i).
     */
    protected boolean remove(byte[] arrayOfByte, int i) throws SQLException {
        return removeEntry(arrayOfByte, ByteCodec.intToBytes(i), i);
    }

    /**
     * Walks like lookup, but a leaf entry must match both the key and the stored pointer bytes.
     * Among equal keys, later children are tried until a greater key is seen, and true is returned
     * once an entry is deleted.
     */
    private boolean removeEntry(byte[] arrayOfByte, byte[] value, int i) throws SQLException {
        BTreeIndexHeader h = (BTreeIndexHeader) pageHeader;
        int z = 0;
        boolean leaf = (flags & 0x2) != 0;

        int stride = h.headerLength;
        int pos = ArrayUtils.binarySearch(entryBytes, 0, entryCount, stride, arrayOfByte);
        int m = entryCount;
        pos = pos < 0 ? (-1 - pos) : pos;
        if (h.allowsDuplicates() && pos < entryCount) {
            m = pos + 1;
        }
        z += stride * pos;

        for (int n = pos; n < m; n++) {
            int c = h.compareKeyAt(entryBytes, z, arrayOfByte);
            if (leaf) {
                if (c > 0) {
                    return false;
                }
                if (c == 0 && (ArrayUtils.compare(entryBytes, z + h.keyLength, value)) == 0) {
                    deleteAt(z);
                    return true;
                }
            } else if (c >= 0) {
                if (getOrCreateChild(this, ByteCodec.readIntBE(entryBytes, z + h.keyLength, pointerSize), z).removeEntry(arrayOfByte, value, i)) {
                    return true;
                }
                if (c > 0) {
                    return false;
                }
            }
            z += stride;
        }
        return false;
    }

}
