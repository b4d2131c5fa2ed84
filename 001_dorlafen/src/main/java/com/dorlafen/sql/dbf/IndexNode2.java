/*
 * Implements one page of a paged B-tree index. Each node holds a 12-byte header (flags, entry
 * count, previous page, next page) and a 500-byte area of fixed-size entries, each a key of
 * keyLength bytes followed by a headerSize-byte pointer: a record number in leaves, a child page
 * in interior nodes. splitNode, initRoot and the rightmost-path update in matchesCase keep each
 * interior key equal to the largest key of its child. Search, collection, insert and delete all
 * descend from the root through getOrCreateChild, which reuses child nodes cached in the index
 * file, so a later descent sees changes an earlier one made. Inserts split full pages and
 * rebalance full parents, deletes free pages that become empty, and writeRecords builds a whole
 * tree bottom up from sorted entries.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.storage.BlockWriteBuffer;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.EntryCollector;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sorting.EntrySource;
import com.dorlafen.sql.BTreeNodeBase;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.EncodedValues;

import java.sql.SQLException;

/**
 * Node state lives in the inherited buffers: pendingKey holds the page header and pendingData the
 * entries. Each mutating method updates the header fields in pendingKey before setting the dirty
 * flags and calling flushPending.
 */
class IndexNode2 extends DbfKeyedBase {

    /**
     * Flag bits kept in the first two header bytes; writeRecords sets ROOT and LEAF together when
     * the whole index fits in one page.
     */
    protected static final int FLAG_NONE = 0x0000;
    protected static final int FLAG_ROOT = 0x0001;
    protected static final int FLAG_LEAF = 0x0002;

    /**
     * Byte offset, in the parent's pendingData, of the entry that points at this page;
     * findParentIndex checks this cached hint before it scans.
     */
    private int parentIndex;
    private int flags = FLAG_NONE;
    /**
     * Sibling links on the same level; -1 means there is no neighbour, and updatePointer skips
     * that value.
     */
    private int prevPage = 0;
    private int nextPage = 0;

    /**
     * Returns the offset of this page's entry in the parent. It first trusts the cached
     * parentIndex if that entry still holds this page; otherwise it scans every parent entry,
     * stores the match in parentIndex and returns it. It throws with code 143360 when there is no
     * parent or no entry matches.
     */
    private final int findParentIndex() throws SQLException {
        if (parent == null)
            throw SQLState.SQLException("Please reindex index expression " + indexFile.expression + ": Failed to find his parent node for a child index node at:" + page, 143360);
        DbfKeyedBase pnd = (DbfKeyedBase) parent;
        if (parentIndex < pnd.slot) {
            if (page == ByteCodec.readInt(pnd.pendingData, parentIndex + indexFile.keyLength, pnd.headerSize)) {
                return parentIndex;
            }
        }
        // The page number is encoded little-endian so that its raw bytes can be compared directly
        // with the stored pointer bytes.
        byte[] r = ByteCodec.intToBytesLE((int) page);
        parentIndex = 0;
        for (int p = 0; p < pnd.slot; p++) {
            int m = ArrayUtils.compare(pnd.pendingData, parentIndex + indexFile.keyLength, pnd.headerSize, r);
            if (m == 0) {
                return parentIndex;
            }
            parentIndex += indexFile.keyLength + pnd.headerSize;
        }
        throw SQLState.SQLException("Please reindex index expression " + indexFile.expression + ": Failed to find a child node at:" + page + " in his parent node.", 143360);
    }

    /**
     * Builds a node for the page chosen by the base constructor and decodes it at once.
     */
    protected IndexNode2(DbfTableFile to) throws SQLException {
        super(to);
        load();
    }

    /**
     * Looks up the cached node for a child page and only creates and registers one on a miss, so
     * that two descents share a single in-memory copy of a page.
     */
    private static IndexNode2 getOrCreateChild(IndexNode2 pi, int pindex, int pos) throws SQLException {
        DbfKeyedBase indexPos = (DbfKeyedBase) pi.indexFile.findNode(pi, pindex);
        if (indexPos == null) {
            indexPos = new IndexNode2(pi, pindex, pos);
            pi.indexFile.addNode(indexPos);
        }
        return (IndexNode2) indexPos;
    }

    private IndexNode2(IndexNode2 nd, int p, int index) throws SQLException {
        super(nd, p);
        parentIndex = index;
        load();
    }

    /**
     * A page is 12 header bytes plus 500 entry bytes, the same 512-byte layout that writeHeader
     * and writeRecords produce.
     */
    protected void load() throws SQLException {
        pendingKey = new byte[12];
        pendingData = new byte[500];
        ((DbfIndexFile) indexFile).pageFile().read(page, pendingKey, pendingData);
        flags = ByteCodec.readInt(pendingKey, 0, 2);
        slot = ByteCodec.readInt(pendingKey, 2, 2);
        prevPage = ByteCodec.readInt(pendingKey, 4, 4);
        nextPage = ByteCodec.readInt(pendingKey, 8, 4);
    }

    /**
     * Appends every record number in key order: leaves are walked left to right, interior nodes
     * recurse into each child in turn, and pointers of zero or less are skipped.
     */
    protected final void writeKey(IntList keyBuffer) throws SQLException {
        int ns = 0;
        int is = ((DbfTableFile) indexFile).slotSize;
        if ((flags & FLAG_LEAF) != 0) {
            for (int i = 0; i < slot; i++) {
                int p = ByteCodec.readInt(pendingData, ns + indexFile.keyLength, headerSize);
                if (p > 0) {
                    keyBuffer.add(p);
                }
                ns += is;
            }
            return;
        }
        for (int i = 0; i < slot; i++) {
            int p = ByteCodec.readInt(pendingData, ns + indexFile.keyLength, headerSize);
            getOrCreateChild(this, p, ns).writeKey(keyBuffer);
            ns += is;
        }
    }

    /**
     * compareKey's result is used as a bitmask: bit 1 collects the entry's record, bit 2 ends the
     * whole scan, and in interior nodes bit 4 skips that child.
     */
    protected void readRecord(EntryCollector records, byte[][] keys, int cp, Object opValue, int recordIndex) throws SQLException {
        int p = 0, n = 0;
        DbfIndexFile index = (DbfIndexFile) indexFile;
        int is = ((DbfTableFile) index).slotSize;
        int ns = p;
        if ((flags & FLAG_LEAF) != 0) {
            n = slot;
            // operator 1036 starts the scan at the binary search position of the first key
            if (cp == 1036) {
                // binarySearch returns -(insertion point)-1 on a miss. For example, if the key
                // sorts between entries 2 and 3, it returns -4, which becomes p = 3.
                p = ArrayUtils.binarySearch(pendingData, 0, slot, is, keys[0]);
                if (p < 0) {
                    p = -1 - p;
                }
                // In a unique index, a search key of full key length can match only entry p. With
                // slot = 8 and p = 3, only index 3 is examined.
                if (index.isUnique() && p < slot && index.keyLength == keys[0].length) {
                    n = p + 1;
                }
                ns += p * is;
            }
            for (int i = p; i < n; i++) {
                int c, m;
                c = compareKey(index, pendingData, ns, recordIndex, keys, cp, opValue, false);
                // p now points at the entry's pointer, and p + headerSize is the start of the next
                // entry.
                p = ns + index.keyLength;
                if ((c & 2) != 0) {
                    return;
                }
                if ((c & 1) != 0) {
                    m = ByteCodec.readInt(pendingData, p, headerSize);
                    if (m > 0) {
                        records.add(m);
                    }
                }
                ns = p + headerSize;
            }
            return;
        }
        n = slot;
        IndexNode2 nd;
        if (cp == 1036) {
            p = ArrayUtils.binarySearch(pendingData, 0, slot, is, keys[0]);
            if (p < 0) {
                p = -1 - p;
            }
            if (index.isUnique() && p < slot && index.keyLength == keys[0].length) {
                n = p + 1;
            }
            ns += p * is;
        }
        for (int i = p; i < n; i++) {
            int c = compareKey(index, pendingData, ns, recordIndex, keys, cp, opValue, true);
            // The child is entered unless bit 4 is set; bit 2 stops the scan only after that child
            // has been read.
            if ((c & 4) == 0) {
                nd = getOrCreateChild(this, ByteCodec.readInt(pendingData, ns + index.keyLength, headerSize), ns);
                nd.readRecord(records, keys, cp, opValue, recordIndex);
                if ((c & 2) != 0) {
                    return;
                }
            }
            ns += is;
        }
    }

    /**
     * Does the same bitmask-driven walk as readRecord, but always from the first entry, letting
     * scanKeys decide matches against the cursor.
     */
    protected void readRecordInfo(EntryCollector records, EncodedValues keys, Cursor cursor) throws SQLException {
        int p = 0, ns = 0;
        DbfIndexFile index = (DbfIndexFile) indexFile;
        int is = ((DbfTableFile) index).slotSize;
        if ((flags & FLAG_LEAF) != 0) {
            for (int i = 0; i < slot; i++) {
                int c, m;
                c = scanKeys(index, pendingData, ns, keys, cursor, false);
                p = ns + index.keyLength;
                if ((c & 2) != 0) {
                    return;
                }
                if ((c & 1) != 0) {
                    m = ByteCodec.readInt(pendingData, p, headerSize);
                    if (m > 0) {
                        records.add(m);
                    }
                }
                ns = p + headerSize;
            }
            return;
        }
        IndexNode2 nd;
        for (int i = 0; i < slot; i++) {
            int c = scanKeys(index, pendingData, ns, keys, cursor, true);
            if ((c & 4) == 0) {
                nd = getOrCreateChild(this, ByteCodec.readInt(pendingData, ns + index.keyLength, headerSize), ns);
                nd.readRecordInfo(records, keys, cursor);
                if ((c & 2) != 0) {
                    return;
                }
            }
            ns += is;
        }
    }

    /**
     * Returns the record number stored for an exactly equal key, or 0 when the key is absent, so 0
     * cannot serve as a found record number.
     */
    protected int lookup(byte[] key) throws SQLException {
        int p = 0, n, r = 0, c, ns = 0;
        int is = ((DbfTableFile) indexFile).slotSize;
        n = slot;
        p = ArrayUtils.binarySearch(pendingData, 0, slot, is, key);
        if (p < 0) {
            p = -1 - p;
        }
        if (indexFile.isUnique() && p < slot) {
            n = p + 1;
        }
        ns += p * is;
        if ((flags & FLAG_LEAF) != 0) {
            for (int i = p; i < n; i++) {
                c = indexFile.compare(pendingData, ns, indexFile.keyLength, key);
                p = ns + indexFile.keyLength;
                // Leaf entries are sorted, so a stored key greater than the search key means the
                // key is absent.
                if (c > 0) {
                    r = 0;
                    break;
                }
                if (c == 0) {
                    r = ByteCodec.readInt(pendingData, p, headerSize);
                    break;
                }
                ns = p + headerSize;
            }
            return r;
        }
        IndexNode2 nd;
        for (int i = p; i < n; i++) {
            c = indexFile.compare(pendingData, ns, indexFile.keyLength, key);
            // A child whose largest key is at least the search key may hold it. Equal separators
            // let duplicates span several children, so the scan moves on while c is 0 and stops
            // after the first greater separator.
            if (c >= 0) {
                nd = getOrCreateChild(this, ByteCodec.readInt(pendingData, ns + indexFile.keyLength, headerSize), ns);
                p = nd.lookup(key);
                if (p > 0) {
                    return p;
                }
                if (c > 0) {
                    break;
                }
            }
            ns += is;
        }
        return 0;
    }


    /**
     * position is a byte offset. The entry fits while recordsPerPage > slot. For example, with is
     * = 12, slot = 3 and position = 12, bytes 12..35 shift to 24..47 and the new entry fills
     * 12..23.
     */
    private void insertAt(int position, byte[] key, int pos) throws SQLException {
        int is = ((DbfTableFile) indexFile).slotSize;
        if (((DbfTableFile) indexFile).recordsPerPage > slot) {
            ArrayShift.move(pendingData, position, position + is, slot * is - position);
            ArrayUtils.copyInto(key, pendingData, position, indexFile.keyLength);
            position += indexFile.keyLength;
            ByteCodec.writeInt(pos, pendingData, position, headerSize);
            slot++;
            ByteCodec.writeInt(slot, pendingKey, 2, 2);
            keyDirty = true;
            dataDirty = true;
            flushPending();
        } else {
            // After a split, the target page for this key may be the new sibling, so the insert
            // restarts from the parent, or from this node when it was the root and is now the new
            // root.
            splitNode(position);
            IndexNode2 nd = parent == null ? this : (IndexNode2) parent;
            nd.matchesCase(key, pos);
        }
    }

    /**
     * Splits a full node: entries from index ns onward move to a new page np, and the lower half
     * stays in this page, or goes to a fresh page when this is the root.
     */
    private void splitNode(int position) throws SQLException {
        DbfIndexFile index = (DbfIndexFile) indexFile;
        int is = ((DbfTableFile) index).slotSize;
        int n = ((DbfTableFile) index).recordsPerPage;
        // splitIndex picks how many entries stay; dl entries move to the keys buffer for the new
        // page.
        int ns = BTreeNodeBase.splitIndex(position / is, slot);
        int dl = slot - ns;
        byte[] keys = new byte[pendingData.length];
        ArrayUtils.copy(pendingData, ns * is, keys, 0, dl * is);
        ArrayUtils.clear(pendingData, ns * is, dl * is);
        boolean root = ((flags & FLAG_ROOT) != 0);
        if (root) {
            flags &= (0xFFFF - FLAG_ROOT);
            ByteCodec.writeInt(flags, pendingKey, 0, 2);
        }
        int np = index.nextPosition();
        int targetPage;
        if (parent == null) {
            // A root keeps its page position, so its lower half needs a second new page, and the
            // root page is reused for the new root.
            targetPage = index.nextPosition();
        } else {
            targetPage = (int) page;
            index.invalidate(page);
        }
        // The new page's header gets count dl and prev = targetPage, and it inherits the old next
        // page still held in bytes 8..11.
        ByteCodec.writeInt(dl, pendingKey, 2, 2);
        ByteCodec.writeInt(targetPage, pendingKey, 4, 4);
        index.pageFile().write(np, pendingKey, keys);
        // Points the old right neighbour's prev link at the new page np.
        updatePointer(nextPage, np, true);
        slot = ns;
        ByteCodec.writeInt(slot, pendingKey, 2, 2);
        ByteCodec.writeInt(prevPage, pendingKey, 4, 4);
        nextPage = np;
        ByteCodec.writeInt(nextPage, pendingKey, 8, 4);
        // Only in the root case has the lower half moved, so only then is the left neighbour's
        // next link redirected to targetPage.
        if (targetPage != page) {
            updatePointer(prevPage, targetPage, false);
        }
        // A full parent is rebalanced first so it can take the new separator; rebalance returns
        // this child's entry offset after the reshuffle.
        if (parent != null && n == ((IndexNode2) parent).slot) {
            parentIndex = ((IndexNode2) parent).rebalance(findParentIndex());
        }
        if (parent == null) {
            // The lower half is written out before initRoot overwrites this node as a two-entry
            // root whose keys are the last keys of each half.
            index.pageFile().write(targetPage, pendingKey, pendingData);
            initRoot(this, FLAG_ROOT, pendingData, (ns - 1) * is, targetPage, keys, (dl - 1) * is, np);
        }
        keyDirty = true;
        dataDirty = true;
        flushPending();
        if (parent != null) {
            int parentPos = findParentIndex();

            // The parent's entry for this page gets the last key kept here, and an entry for np,
            // keyed by np's last key, is inserted right after it.
            ArrayUtils.copy(pendingData, ((ns - 1) * is), ((IndexNode2) parent).pendingData, parentPos, index.keyLength);
            byte[] nkey = ArrayUtils.subArray(keys, ((dl - 1) * is), index.keyLength);
            ((IndexNode2) parent).insertAt(parentPos + is, nkey, np);
        }
    }

    /**
     * Makes room in a full interior node before a child's separator is added; cindex is that
     * child's byte offset, and the method returns its offset afterwards.
     */
    private int rebalance(int cindex) throws SQLException {
        DbfIndexFile index = (DbfIndexFile) indexFile;
        int is = ((DbfTableFile) index).slotSize;
        int n = ((DbfTableFile) index).recordsPerPage;
        int ns = cindex / is;
        int nm = -1;
        int nn = -1;
        int dl = 0;
        int dl2 = 0;
        byte[] keys = new byte[pendingData.length];
        int np = index.nextPosition();
        // Child in the lower half. For example, with slot = 10 and cindex = 3*is, ns becomes 4 and
        // entries 4..9 (dl2 = 6) move to page np.
        if (ns < slot / 2) {
            ns++;
            dl2 = slot - ns;
            ArrayUtils.copy(pendingData, ns * is, keys, 0, dl2 * is);
            ArrayUtils.clear(pendingData, ns * is, dl2 * is);
            dl = dl2;
            // When the parent has room, np becomes this node's sibling: this node's separator in
            // the parent is updated and np's entry is inserted after it.
            if (parent != null && n != ((IndexNode2) parent).slot) {
                ArrayUtils.copy(pendingData, (ns - 1) * is, ((IndexNode2) parent).pendingData, findParentIndex(), index.keyLength);
                byte[] nkey = ArrayUtils.subArray(keys, (dl2 - 1) * is, index.keyLength);
                ((IndexNode2) parent).insertAt(findParentIndex() + is, nkey, np);
                slot = ns;
            } else {
                // Otherwise np becomes a child of this node, under one entry keyed by its largest
                // moved key, so the tree grows one level below this node.
                ArrayUtils.copy(keys, (dl2 - 1) * is, pendingData, ns * is, index.keyLength);
                ByteCodec.writeInt(np, pendingData, ns * is + index.keyLength, headerSize);
                slot = ns + 1;
            }
        } else {
            // Child in the upper half: the first ns entries move to np.
            dl2 = slot - ns;
            ArrayUtils.copy(pendingData, 0, keys, 0, ns * is);
            dl = ns;
            if (parent != null && n != ((IndexNode2) parent).slot) {
                // The remaining entries shift to the front; the child was at index ns, so it is
                // now at offset 0.
                ArrayShift.move(pendingData, ns * is, 0, dl2 * is);
                ArrayUtils.clear(pendingData, dl2 * is, ns * is);
                slot = dl2;
                cindex = 0;
                byte[] nkey = ArrayUtils.subArray(keys, (ns - 1) * is, index.keyLength);
                ((IndexNode2) parent).insertAt(findParentIndex(), nkey, np);
            } else {
                // Entry ns-1, the largest moved key, lands at index 0 and is repointed to np; the
                // child moves to index 1, hence cindex = is.
                ArrayShift.move(pendingData, (ns - 1) * is, 0, (dl2 + 1) * is);
                ArrayUtils.clear(pendingData, (dl2 + 1) * is, (ns - 1) * is);
                ByteCodec.writeInt(np, pendingData, index.keyLength, headerSize);
                slot = dl2 + 1;
                cindex = is;
            }

        }
        // The new page is written as an interior node with count dl and no siblings; the header
        // bytes are then restored from this node's fields.
        ByteCodec.writeInt(0, pendingKey, 0, 2);
        ByteCodec.writeInt(dl, pendingKey, 2, 2);
        ByteCodec.writeInt(nm, pendingKey, 4, 4);
        ByteCodec.writeInt(nn, pendingKey, 8, 4);
        index.pageFile().write(np, pendingKey, keys);
        ByteCodec.writeInt(flags, pendingKey, 0, 2);
        ByteCodec.writeInt(slot, pendingKey, 2, 2);
        ByteCodec.writeInt(prevPage, pendingKey, 4, 4);
        ByteCodec.writeInt(nextPage, pendingKey, 8, 4);
        keyDirty = true;
        dataDirty = true;
        flushPending();
        return cindex;
    }

    /**
     * Writes n at dpn+4 (the prev field) when forNext is true, as used on a right neighbour, or at
     * dpn+8 (the next field) otherwise. It then invalidates any cached copy of that page so it is
     * reloaded.
     */
    private boolean updatePointer(long dpn, int n, boolean forNext) throws SQLException {
        if (dpn == -1) {
            return false;
        }
        ((DbfIndexFile) indexFile).pageFile().writeInt(dpn + (forNext ? 4 : 8), n);
        indexFile.invalidate(dpn);
        return true;
    }

    /**
     * Turns nd into a root with two entries: the key at buff[len] pointing to page bl2 and the key
     * at buff2[len2] pointing to page bl3, with no siblings.
     */
    private static final void initRoot(IndexNode2 nd, int rootFlags, byte[] buff, int len, long bl2, byte[] buff2, int len2, long bl3) {
        int po;
        nd.flags = rootFlags;
        ByteCodec.writeInt(nd.flags, nd.pendingKey, 0, 2);
        nd.slot = 2;
        ByteCodec.writeInt(nd.slot, nd.pendingKey, 2, 2);
        nd.prevPage = -1;
        ByteCodec.writeInt(nd.prevPage, nd.pendingKey, 4, 4);
        nd.nextPage = -1;
        ByteCodec.writeInt(nd.nextPage, nd.pendingKey, 8, 4);
        po = 0;
        ArrayUtils.copy(buff, len, nd.pendingData, po, nd.indexFile.keyLength);
        po += nd.indexFile.keyLength;
        ByteCodec.writeInt(bl2, nd.pendingData, po, nd.headerSize);
        po += nd.headerSize;
        ArrayUtils.copy(buff2, len2, nd.pendingData, po, nd.indexFile.keyLength);
        po += nd.indexFile.keyLength;
        ByteCodec.writeInt(bl3, nd.pendingData, po, nd.headerSize);
    }

    protected static final void writeHeader(byte[] data, int localFlag, int pageSize, int po, int pendingPage) {
        ByteCodec.writeInt(localFlag, data, 0, 2);
        ByteCodec.writeInt(pageSize, data, 2, 2);
        ByteCodec.writeInt(po, data, 4, 4);
        ByteCodec.writeInt(pendingPage, data, 8, 4);
    }

    /**
     * Bulk-builds this index from the sorted entries, then advances the index file.
     */
    protected void writeAll(EntrySource records) throws SQLException {
        writeRecords(this, records, indexFile.keyLength);
        ((DbfIndexFile) indexFile).advance(false);
    }

    /**
     * Packs the entries into chained pages level by level. Each full page gives one separator (its
     * last key, pointing to the page) that is appended to the leaf buffer, and those separators
     * become the entries of the next level up.
     */
    private static final void writeRecords(IndexNode2 node, EntrySource records, int kl) throws SQLException {
        int maxKeys, localFlag, psize = 0, po = -1, pendingPage = -1;
        DbfIndexFile index = (DbfIndexFile) node.indexFile;
        byte[] tmp = new byte[kl + 4];
        BlockWriteBuffer leaf = new BlockWriteBuffer(tmp.length, records.capacity(), 1000);
        localFlag = FLAG_LEAF;
        psize = 0;
        // Entries per page. For example, kl = 8 gives 12-byte entries and 500/12 = 41 per page, so
        // 100 records fill leaves of 41, 41 and 18, and their 3 separators fit in one root page.
        maxKeys = 500 / tmp.length;
        po = -1;
        pendingPage = -1;
        final byte[] header = new byte[512];
        writeHeader(header, localFlag, psize, po, pendingPage);
        for (int i = 0; i < records.size(); i++) {
            records.get(i, tmp);
            ByteCodec.readInt(tmp, kl, 4);
            if (maxKeys > psize) {
                ArrayUtils.copy(tmp, 0, header, 12 + psize * tmp.length, tmp.length);
                psize++;
            } else {

                final int j;
                // The first page gets a fresh position; later pages use the position reserved as
                // pendingPage earlier, which the previous page already names as its next page.
                if (pendingPage == -1) {
                    j = index.nextPosition();
                } else {
                    j = pendingPage;
                    index.invalidate((long) j);
                }
                pendingPage = index.nextPosition();
                writeHeader(header, localFlag, psize, po, pendingPage);
                index.pageFile().writePage(j, header);
                po = j;
                ArrayUtils.clear(header, 12, header.length - 12);
                // The separator is the last entry placed on the page just written (i-1), with its
                // pointer replaced by page j.
                records.get(i - 1, tmp);
                ByteCodec.writeInt(j, tmp, kl, 4);
                leaf.write(tmp);

                psize = 0;
                // The current entry has not been placed yet, so it is read again into the emptied
                // page.
                i--;
            }
        }
        final int dpn;
        // If everything fit in one page, that page is the root and is written at this node's own
        // page; otherwise the last page takes the reserved position, and its separator comes from
        // tmp, which still holds the last entry read.
        if (pendingPage == -1) {
            dpn = (int) node.page;
            localFlag |= FLAG_ROOT;
        } else {
            dpn = pendingPage;
            pendingPage = -1;
            ByteCodec.writeInt(dpn, tmp, kl, 4);
            leaf.write(tmp);
        }
        writeHeader(header, localFlag, psize, po, pendingPage);
        index.pageFile().writePage(dpn, header);
        // build the upper levels from the separator entries collected for the level below
        if (leaf.getBlockCount() > 0) {
            localFlag = 0;
            int levelEnd;
            // Each pass reads the separators written by the level below; a pass that fits in one
            // page adds no blocks, so the loop ends with that page as the root.
            for (int levelStart = 0; (levelEnd = leaf.getBlockCount()) > levelStart; levelStart = levelEnd) {
                po = -1;
                pendingPage = -1;
                psize = 0;
                ArrayUtils.clear(header, 12, header.length - 12);
                for (int i = levelStart; i < levelEnd; i++) {
                    leaf.read(i, tmp);

                    if (maxKeys > psize) {
                        ArrayUtils.copy(tmp, 0, header, 12 + psize * tmp.length, tmp.length);
                        psize++;
                    } else {
                        final int j;
                        if (pendingPage == -1) {
                            j = index.nextPosition();
                        } else {
                            j = pendingPage;
                            index.invalidate((long) j);
                        }
                        pendingPage = index.nextPosition();
                        writeHeader(header, localFlag, psize, po, pendingPage);
                        index.pageFile().writePage(j, header);
                        po = j;
                        ArrayUtils.clear(header, 12, header.length - 12);
                        leaf.read(i - 1, tmp);
                        ByteCodec.writeInt(j, tmp, kl, 4);
                        leaf.write(tmp);
                        psize = 0;
                        i--;
                    }
                }

                // As at the leaf level, a level that fits in one page becomes the root at this
                // node's page.
                final int m;
                if (pendingPage == -1) {
                    m = (int) node.page;
                    localFlag |= FLAG_ROOT;
                } else {
                    m = pendingPage;
                    pendingPage = -1;
                    ByteCodec.writeInt(m, tmp, kl, 4);
                    leaf.write(tmp);
                }
                writeHeader(header, localFlag, psize, po, pendingPage);
                index.pageFile().writePage(m, header);
            }
        }
        leaf.close();
    }

    /**
     * Writes a fresh page with the given header and at most one entry, and returns its position.
     */
    private int createNode(int localFlag, byte[] key, int pos, int pendingPage, int pendingPosition) throws SQLException {
        final byte[] buff = new byte[512];
        writeHeader(buff, localFlag, key == null ? 0 : 1, pendingPage, pendingPosition);
        if (key != null) {
            ArrayUtils.copyInto(key, buff, 12, indexFile.keyLength);
            ByteCodec.writeInt(pos, buff, 12 + indexFile.keyLength, headerSize);
        }
        int ph = ((DbfIndexFile) indexFile).nextPosition();
        ((DbfIndexFile) indexFile).pageFile().writePage(ph, buff);
        return ph;
    }

    /**
     * Inserts the key with its record number into this subtree; returns false when a duplicate key is skipped.
     */
    protected boolean matchesCase(byte[] key, int pos) throws SQLException {
        int is = ((DbfTableFile) indexFile).slotSize;
        boolean leaf = (flags & FLAG_LEAF) != 0;
        int c = 0, n = 0, ns = 0;
        // In a non-unique index c is forced to 1, so equal keys are never rejected and the new key
        // goes at the insertion point.
        if (indexFile.isUnique()) {
            ns = ArrayUtils.binarySearch(pendingData, 0, slot, is, key);
        } else {
            ns = ArrayUtils.binarySearch(pendingData, 0, slot, is, key);
            c = 1;
        }


        if (ns < 0) {
            ns = -1 - ns;
            c = 1;
        }
        n = ns;
        ns *= is;
        int m = -1;
        // In a unique index the previous entry is compared with the key; at the end of the node
        // that result decides c, which catches a key equal to the last entry.
        if (n > 0 && indexFile.isUnique()) {
            m = indexFile.compare(pendingData, ns - is, indexFile.keyLength, key);
            if (n == slot) {
                c = m;
            }

        }
        if (leaf) {
            // c is 0 only for a unique index with an equal key. Duplicate mode 2 skips the key and
            // returns false; any other mode throws.
            if (c == 0 || c == Integer.MAX_VALUE
                || c == Integer.MIN_VALUE) {
                if (indexFile.isUnique()) {
                    if (indexFile.duplicateMode == 2) {
                        return false;
                    }
                    throw SQLState.SQLException("Failed to insert a duplicate key of Record " + pos, 143360);
                }

            }
            insertAt(ns, key, pos);
            return true;
        }

        // An empty interior node gets a new leaf page holding the key, and that page is linked in
        // as its first child.
        if (slot == 0) {
            int p = createNode(FLAG_LEAF, key, pos, -1, -1);
            insertAt(ns, key, p);
            return true;
        }
        // An exact match past the last entry is moved back onto the last entry so the existing
        // child is used.
        if (n == slot && c == 0) {
            n--;
            ns -= is;
        }
        IndexNode2 nd;
        // The key exceeds every separator, so down the rightmost path each node's last key becomes
        // the new key, keeping separators equal to their child's largest key, until a leaf or an
        // empty node is reached.
        if (n >= slot) {
            nd = this;
            do {
                ns = (nd.slot - 1) * (indexFile.keyLength + nd.headerSize);
                ArrayUtils.copyInto(key, nd.pendingData, ns, nd.indexFile.keyLength);
                nd.dataDirty = true;
                nd.flushPending();
                nd = getOrCreateChild(nd, ByteCodec.readInt(nd.pendingData, ns + indexFile.keyLength, nd.headerSize), ns);
            } while (nd.slot > 0 && (nd.flags & FLAG_LEAF) == 0);

        } else {
            nd = getOrCreateChild(this, ByteCodec.readInt(pendingData, ns + indexFile.keyLength, headerSize), ns);
            // When the previous separator equals the key but the chosen child starts with a larger
            // key, the previous child is used instead.
            if (c > 0) {
                if (m == 0 && indexFile.compare(nd.pendingData, 0, indexFile.keyLength, key) > 0) {
                    int p = ns - is;
                    nd = getOrCreateChild(this, ByteCodec.readInt(pendingData, p + indexFile.keyLength, headerSize), p);
                }
            }

        }
        return nd.matchesCase(key, pos);

    }

    /**
     * Removes the entry at byte offset po by shifting the later entries left by one slot.
     */
    private void removeAt(int po) throws SQLException {
        int is = ((DbfTableFile) indexFile).slotSize;
        ArrayShift.move(pendingData, po + is, po, (slot - 1) * is - po);
        slot--;
        ByteCodec.writeInt(slot, pendingKey, 2, 2);
        // An emptied non-root page is unlinked from both siblings, freed, dropped from the cache,
        // and its parent entry is removed, which can cascade upward. The parent offset is looked
        // up before the page is removed from the cache.
        if (parent != null && slot == 0) {
            updatePointer(prevPage, nextPage, false);
            updatePointer(nextPage, prevPage, true);
            po = findParentIndex();
            ((DbfIndexFile) indexFile).freePage((int) page);

            indexFile.removeNode(this);
            ((IndexNode2) parent).removeAt(po);

            ((DbfKeyedBase) parent).flushPending();
        }
        keyDirty = true;
        dataDirty = true;
        flushPending();

    }

    /**
     * Deletes the entry whose key equals key and whose stored pointer bytes equal pos encoded
     * little-endian.
     */
    protected boolean matchesChar(byte[] key, int pos) throws SQLException {
        final byte[] ad = ByteCodec.intToBytesLE(pos);
        return deleteFrom(key, ad, pos);
    }

    /**
     * Returns true once a matching leaf entry is removed. The walk starts at the binary-search
     * position, is limited to one entry in a unique index, and descends into children whose
     * separator is at least the key, stopping after the first greater one.
     */
    private boolean deleteFrom(byte[] key, byte[] data, int p) throws SQLException {
        int c, m;
        DbfIndexFile index = (DbfIndexFile) indexFile;
        boolean leaf = (flags & FLAG_LEAF) != 0;
        IndexNode2 nd;
        int is = ((DbfTableFile) index).slotSize;
        int ns = ArrayUtils.binarySearch(pendingData, 0, slot, is, key);
        int n = slot;
        if (ns < 0) {
            ns = -1 - ns;
        }
        if (index.isUnique() && ns < slot) {
            n = ns + 1;
        }
        int first = ns;
        ns *= is;
        for (int i = first; i < n; i++) {
            c = index.compareAt(pendingData, ns, key);
            if (leaf) {
                if (c > 0) {
                    return false;
                }
                // An equal key alone is not enough, because a non-unique index may hold several;
                // the record pointer must match as well.
                if (c == 0 && ArrayUtils.compare(pendingData, ns + index.keyLength, data) == 0) {
                    removeAt(ns);
                    return true;
                }
            } else {
                if (c >= 0) {
                    m = ByteCodec.readInt(pendingData, ns + index.keyLength, headerSize);
                    nd = getOrCreateChild(this, m, ns);
                    if (nd.deleteFrom(key, data, p)) {
                        return true;
                    }
                    if (c > 0) {
                        return false;
                    }
                }
            }
            ns += is;
        }
        return false;
    }
}
