/*
 * Maintains one node of a paged B-tree index held in a block store: an 8-byte header (entry count,
 * next page in a chain) followed by fixed-size entries, each a pointer and then a key. Leaf
 * pointers hold record ids; branch pointers hold child page numbers, with one extra trailing
 * pointer after the last entry for the rightmost child. Children are loaded lazily through
 * getChildNode and shared through the owning file's node registry. Scans and seekKey recurse down
 * from the root, insertKey splits full nodes before retrying from the parent, and removals free
 * emptied leaves and unlink their pages.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ScanCallback;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.LongHandler;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.sql.KeyLayout;
import com.dorlafen.sql.Condition;
import com.dorlafen.sql.KeyedValueEncoder;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.IndexNode;
import com.dorlafen.sql.BaseIndexNode;
import com.dorlafen.util.ByteShifter;

import java.sql.SQLException;

class IndexNode2 extends BaseIndexNode
{
    /**
     * Matches the initial value of nodeType before loadNode sets LEAF or BRANCH.
     */
    static final int NONE = 0;

    private static final int LEAF = 1;

    private static final int BRANCH = 2;

    private int nodeType = 0;

    /**
     * A node spans recordLength*recordsPerBlock bytes, of which the first 8 are the header and the
     * rest is data.
     */
    private int recordsPerBlock;

    /**
     * Bytes per page: a page number stored in an entry is multiplied by this to get the byte
     * offset kept in nodeId, e.g. page 3 with recordLength 512 is offset 1536.
     */
    private int recordLength;

    /**
     * Byte offset within the parent's data of the pointer that refers to this node; findParentSlot
     * checks it first and rewrites it when it rescans.
     */
    private int childIndex;

    /**
     * Page number read from header bytes 4..8, linking this node into the page chain that
     * removeEntry walks and the splits extend.
     */
    private long nextPage;

    /**
     * Returns the byte offset in the parent's data whose pointer equals this node's page number
     * (nodeId/recordLength). The cached childIndex is tried first; otherwise entries 0..entryCount
     * of the parent, including its trailing pointer, are scanned one entrySize apart. A missing
     * parent or a failed scan raises an SQLException asking for a reindex.
     */
    private final int findParentSlot() throws SQLException
    {
        int entrySize = ((DbfFileBase)super.tableSchema).entrySize;

        if ( parent == null )
        {
            throw SQLState.SQLException
            (
                "Please reindex index expression "
                + tableSchema.expression
                + ": Failed to find his parent node for a child index node at:"
                + nodeId,
                143360
            );
        }

        final BaseIndexNode root = (BaseIndexNode)parent;
        final int parentNode = (int)(this.nodeId/this.recordLength);

        if ( this.childIndex <= root.entryCount &&
             parentNode == ByteCodec.readInt(root.data, this.childIndex, root.getKeyOffset()))
        {
            return this.childIndex;
        }

        // The scan uses childIndex as its cursor, so on success the found offset stays cached
        // there.
        this.childIndex = 0;

        for ( int i = 0; i <= root.entryCount; i++ )
        {
            if ( ByteCodec.readInt(root.data, this.childIndex, root.getKeyOffset()) == parentNode )
            {
                return this.childIndex;
            }

            this.childIndex += entrySize;
        }

        throw SQLState.SQLException
        (
            "Please reindex index expression "
            + tableSchema.expression
            + ": Failed to find a child node at:"
            + nodeId
            + " in his parent node.",
            143360
        );
    }

    /**
     * Root constructor: recordLength and recordsPerBlock must be set before loadNode, because they
     * size the buffers it reads into.
     */
    protected IndexNode2
    (
        DbfFileBase store,
        int recordsPerBlock,
        int recordLength
    )
        throws SQLException
    {
        super(store);
        this.recordsPerBlock = recordsPerBlock;
        this.recordLength = recordLength;
        loadNode();
    }

    /**
     * Turns a page number into the byte offset used as nodeId, e.g. page 7 with recordLength 512
     * gives 3584, and returns the node the file already holds for it, or creates, loads and
     * registers a new one so later visits reuse that object.
     */
    private static final IndexNode2 getChildNode
    (
        IndexNode2 parent,
        long childId,
        int nodeIndex
    )
        throws SQLException
    {
        final long nodeId = childId*parent.recordLength;
        BaseIndexNode childNode = (BaseIndexNode)parent.tableSchema.findNode
        (
            parent, nodeId
        );

        if ( childNode == null )
        {
            childNode = new IndexNode2(parent, childId, nodeIndex);
            parent.tableSchema.addNode(childNode);
        }

        return (IndexNode2)childNode;
    }

    /**
     * Here nodeId is a page number and is scaled to a byte offset; childIndex records where the
     * parent points to this node, for findParentSlot.
     */
    private IndexNode2(IndexNode2 parent, long nodeId, int childIndex)
        throws SQLException
    {
        super(parent, nodeId*parent.recordLength);
        this.childIndex = childIndex;
        this.recordsPerBlock = parent.recordsPerBlock;
        this.recordLength = parent.recordLength;
        loadNode();
    }

    /**
     * Reads the block and classifies the node. A branch is recognised by a nonzero pointer after
     * the last entry, at entryCount*entrySize; with recordLength 512 and recordsPerBlock 2 the
     * data holds 1016 bytes. A count above maxEntries is treated as an empty leaf.
     */
    protected void loadNode() throws SQLException
    {
        this.header = new byte[8];
        this.data = new byte[this.recordLength*this.recordsPerBlock - 8];
        tableSchema.getBlockStore().readBlock(nodeId, header, this.data);
        this.entryCount = ByteCodec.readInt(header, 0, 4);
        this.nextPage = ByteCodec.readInt(header, 4, 4);

        final int entrySize = ((DbfFileBase)tableSchema).entrySize;

        if ( this.entryCount > ((DbfFileBase)tableSchema).maxEntries )
        {
            this.entryCount = 0;
            this.nodeType = LEAF;
        }
        else if ( this.entryCount == ((DbfFileBase)tableSchema).maxEntries &&
                  this.entryCount*entrySize + getKeyOffset() > this.data.length )
        {
            // A full node whose trailing pointer would fall outside the data has no trailing
            // child, so it can only be a leaf.
            this.nodeType = LEAF;
        }
        else if ( ByteCodec.readInt
                   (
                       data,
                       this.entryCount*entrySize,
                       getKeyOffset()
                   ) == 0 )
        {
            this.nodeType = LEAF;
        }
        else
        {
            this.nodeType = BRANCH;

            // eof is the byte offset of the last whole record in the store; a child starting past
            // it cannot be read.
            final long eof = tableSchema.getBlockStore().size() - this.recordLength;

            // Every branch pointer, the trailing one included, must name a positive page inside
            // the store; otherwise the node is downgraded to a leaf and its trailing pointer is
            // zeroed in memory to match.
            for ( int i = this.entryCount; i >= 0; i-- )
            {
                final int nodeId = ByteCodec.readInt(this.data, i*entrySize, getKeyOffset());

                if ( nodeId <= 0 || nodeId*this.recordLength > eof )
                {
                    this.nodeType = LEAF;
                    ByteCodec.writeInt(0, this.data, this.entryCount*entrySize, getKeyOffset());
                    return;
                }
            }
        }
    }

    /**
     * Walks entries in order, letting scanEntry judge each key against ranges, qualifiers and
     * inList. Its result is read as bits: 4 skips this entry's child, 2 ends this node's walk, and
     * 1 marks a match, which only a leaf emits as a positive record id to result. Unless stopped,
     * a branch then descends into its trailing child.
     */
    public void visitRecords
    (
        LongHandler result,
        final byte[][] ranges,
        final int qualifiers,
        final Object inList,
        final int rid
    )
        throws SQLException
    {
        // childIndex is the byte offset of the current entry, advanced by entrySize per slot.
        int childIndex = 0;
        final DbfFile tableSchema = this.tableSchema;
        final int entrySize = ((DbfFileBase)tableSchema).entrySize;

        for ( int slot = 0; slot < this.entryCount; slot++ )
        {
            final int c = scanEntry
                   (
                       tableSchema,
                       this.data,
                       childIndex + getKeyOffset(),
                       rid,
                       ranges,
                       qualifiers,
                       inList,
                       this.nodeType == BRANCH
                   );
            final int nodeId;

            // The child under an entry is visited before bit 2 is tested, so an entry that ends
            // the walk still has its subtree scanned.
            if ( (c & 4) == 0 &&
                 this.nodeType == BRANCH &&
                 (nodeId = ByteCodec.readInt(this.data, childIndex, getKeyOffset())) > 0 )
            {
                final IndexNode2 childNode =
                    getChildNode(this, nodeId, childIndex);
                childNode.visitRecords
                (
                    result, ranges, qualifiers, inList, rid
                );
            }

            if ( (c & 2) != 0 )
            {
                // Returning here also skips the trailing child, but only this node's loop ends; a
                // calling parent continues with its next entry.
                return;
            }

            if ( (c & 1) != 0 && this.nodeType == LEAF )
            {
                final int recordId =
                    ByteCodec.readInt(this.data, childIndex, getKeyOffset());

                if ( recordId > 0 )
                {
                    result.accept(recordId);
                }
            }

            childIndex += entrySize;
        }

        // The rightmost child is reached through the pointer after the last entry, e.g. offset
        // 3*entrySize when entryCount is 3.
        if ( this.nodeType == BRANCH )
        {
            final int nodeId =
                ByteCodec.readInt(this.data, childIndex, getKeyOffset());
            final IndexNode2 childNode =
                getChildNode(this, nodeId, childIndex);
            childNode.visitRecords
            (
                result, ranges, qualifiers, inList, rid
            );
        }
    }

    /**
     * Same walk and bit handling as visitRecords, except that scanEntry judges each key through
     * the keyer and layout instead of ranges.
     */
    public void visitRecordsWith
    (
           LongHandler result, KeyedValueEncoder keyer, KeyLayout ctxt
    )
        throws SQLException
    {
        int childIndex = 0;
        final DbfFile tableSchema = this.tableSchema;
        final int entrySize = ((DbfFileBase)tableSchema).entrySize;

        for ( int slot = 0; slot < this.entryCount; slot++ )
        {
            final int c = scanEntry
                   (
                       tableSchema,
                       this.data,
                       childIndex + getKeyOffset(),
                       keyer,
                       ctxt,
                       this.nodeType == BRANCH
                   );
            final int nodeId;

            if ( (c & 4) == 0 &&
                 this.nodeType == BRANCH &&
                 (nodeId = ByteCodec.readInt(this.data, childIndex, getKeyOffset())) > 0 )
            {
                final IndexNode2 childNode =
                    getChildNode(this, nodeId, childIndex);
                childNode.visitRecordsWith(result, keyer, ctxt);
            }

            if ( (c & 2) != 0 )
            {
                return;
            }

            if ( (c & 1) != 0 && this.nodeType == LEAF )
            {
                final int recordId =
                    ByteCodec.readInt(this.data, childIndex, getKeyOffset());

                if ( recordId > 0 )
                {
                    result.accept(recordId);
                }
            }

            childIndex += entrySize;
        }

        if ( this.nodeType == BRANCH )
        {
            final int nodeId =
                ByteCodec.readInt(this.data, childIndex, getKeyOffset());
            final IndexNode2 childNode =
                getChildNode(this, nodeId, childIndex);
            childNode.visitRecordsWith(result, keyer, ctxt);
        }
    }

    /**
     * Gathers, left to right, the pointer of every leaf entry with a positive value (the record
     * ids written by insertEntryAt), descending into each positive branch pointer and then into
     * the trailing child.
     */
    public final void collectPages
    (
        LongList result
    )
        throws SQLException
    {
        int childIndex = 0;
        final int entrySize = ((DbfFileBase)tableSchema).entrySize;

        for ( int slot = 0; slot < this.entryCount; slot++ )
        {
            final int nodeId =
                ByteCodec.readInt(this.data, childIndex, getKeyOffset());

            if ( nodeId > 0 )
            {
                if ( this.nodeType == LEAF )
                {
                    result.accept((long)nodeId);
                }
                else
                {
                    final IndexNode2 childNode =
                        getChildNode(this, nodeId, childIndex);
                    childNode.collectPages(result);
                }
            }

            childIndex += entrySize;
        }

        if ( this.nodeType == BRANCH )
        {
            final int nodeId =
                ByteCodec.readInt(this.data, childIndex, getKeyOffset());
            final IndexNode2 childNode =
                getChildNode(this, nodeId, childIndex);
            childNode.collectPages(result);
        }
    }

    /**
     * Finds the leaf entry whose key compares equal and whose pointer equals recordId, then
     * removes it through removeEntry and returns true. A leaf stops at the first entry that
     * compares greater. A branch tries each child whose separator compares at or above the key,
     * since equal keys may span several children, and then the rightmost child.
     */
    protected boolean seekKey
    (
        final byte[] key,
        final long recordId
    )
        throws SQLException
    {
        int slot;
        int childIndex = 0;
        final DbfFile tableSchema = this.tableSchema;
        final int entrySize = ((DbfFileBase)tableSchema).entrySize;

        for ( slot = 0; slot < this.entryCount; slot++ )
        {
            final int c = tableSchema.compareKey
            (
                this.data,
                childIndex + getKeyOffset(),
                tableSchema.keyLength,
                key
            );

            if ( this.nodeType == LEAF )
            {
                if ( c > 0 )
                {
                    break;
                }
                if ( c == 0 &&
                     ByteCodec.readInt(this.data, childIndex, getKeyOffset()) == recordId )
                {
                    removeEntry(childIndex);
                    return true;
                }
            }
            else
            {
                if ( c >= 0 )
                {
                    final int nodeId =
                        ByteCodec.readInt(this.data, childIndex, getKeyOffset());

                    if ( nodeId > 0 )
                    {
                        final IndexNode2 childNode =
                            getChildNode(this, nodeId, childIndex);
                        if ( childNode.seekKey(key, recordId) )
                        {
                            return true;
                        }
                    }
                }
            }

            childIndex += entrySize;
        }

        // Branches never break out of the loop, so for them this holds once every separator has
        // been tried.
        if ( slot == this.entryCount && this.nodeType == BRANCH )
        {
            final int nodeId =
                ByteCodec.readInt(this.data, childIndex, getKeyOffset());
            final IndexNode2 childNode =
                getChildNode(this, nodeId, childIndex);
            return childNode.seekKey(key, recordId);
        }

        return false;
    }

    /**
     * Takes out the entry at byte offset slot by shifting the later entries and the trailing
     * pointer one entrySize left, clearing the freed tail and writing the new count, clamped at 0,
     * to the header. A node freed this way is reset to an empty leaf, flushed, then removed from
     * its parent and unlinked from the page chain.
     */
    private void removeEntry(final int slot) throws SQLException {
        final DbfFile tableSchema = this.tableSchema;
        final int entrySize = ((DbfFileBase)tableSchema).entrySize;

        ByteShifter.shift
        (
            this.data,
            slot + entrySize,
            slot,
            (this.entryCount - 1)*entrySize
            - slot
            + getKeyOffset()
        );

        ArrayUtils.clear
        (
            this.data,
            (this.entryCount - 1)*entrySize + getKeyOffset(),
            entrySize
        );
        this.entryCount--;
        ByteCodec.writeInt
        (
            this.entryCount >= 0
            ? this.entryCount
            : 0,
            this.header, 0, 4
        );
        // A branch keeps its trailing child at count 0, so it is freed only when its count goes
        // negative, while a leaf is freed at 0.
        final boolean freeNode =
            this.entryCount == 0 && this.nodeType == LEAF
            || this.entryCount < 0;

        if ( freeNode )
        {
            ArrayUtils.clear(this.data);
            this.entryCount = 0;
            this.nodeType = LEAF;
        }

        this.dirty = true;
        this.headerDirty = true;
        flush();

        if ( freeNode && this.parent != null )
        {
            // Only a slot among the parent's keyed entries is removed; a pointer in the parent's
            // trailing position (offset entryCount*entrySize) fails the bound, and the node stays
            // linked.
            final int parentSlot = findParentSlot();

            if ( parentSlot >= 0 && parentSlot < ((BaseIndexNode)parent).entryCount*entrySize )
            {
                ((IndexNode2)parent).removeEntry(parentSlot);
                // Removing from the parent may cascade: if that empties the parent too, it frees
                // itself the same way before this node's page is handed back to the file.
                tableSchema.freeNode((int)this.nodeId);
                tableSchema.registerNode(this);

                // When this page is not the head of the chain, its predecessor must be found and
                // relinked to this.nextPage; when it is the head, the head simply advances to
                // this.nextPage below.
                if ( ((DbfFileBase)tableSchema).freePage != this.nodeId/this.recordLength )
                {
                    // walk the free page chain to unlink this page
                    long fp = ((DbfFileBase)tableSchema).freePage;
                    final LongList fpp = new LongList(100L);
                    fpp.accept((int)this.nodeId/this.recordLength);

                    // fpp records visited pages, seeded with this page, so a chain that loops or
                    // leads back here ends the walk.
                    while ( fp > 0 && ! fpp.contains(fp) )
                    {
                        fpp.accept(fp);
                        IndexNode2 node = getChildNode(this, fp, 0);

                        if ( node.parent == this )
                        {
                            tableSchema.registerNode(this);
                        }

                        // Splice: the predecessor now points past this page, its header bytes 4..8
                        // get the new link and it is flushed, and firstPage moves to the
                        // predecessor if it named this page.
                        if ( node.nextPage == this.nodeId/this.recordLength )
                        {
                            node.nextPage = this.nextPage;
                            ByteCodec.writeLong(node.nextPage, node.header, 4, 4);
                            node.flush();

                            if ( ((DbfFileBase)tableSchema).firstPage ==
                                 this.nodeId/this.recordLength )
                            {
                                ((DbfFileBase)tableSchema).setFirstPage(fp);
                            }

                            return;
                        }

                        fp = node.nextPage;
                    }

                    return;
                }

                ((DbfFileBase)tableSchema).setFreePage(this.nextPage);
            }
        }
    }

    /**
     * Inserts key with recordId into the subtree, returning false when a duplicate is dropped or a
     * branch pointer is not positive. The loop stops at the first entry for which
     * Condition.matches(c, op) has bit 1 set, with op chosen by isUnique. Without a stop,
     * childIndex ends at entryCount*entrySize, the append position in a leaf and the trailing
     * pointer in a branch. An empty node leaves c at -1 and childIndex at 0.
     */
    protected boolean insertKey
    (
        final byte[] key,
        final long recordId
    )
        throws SQLException
    {
        int childIndex = 0;
        final DbfFile tableSchema = this.tableSchema;
        final int entrySize = ((DbfFileBase)tableSchema).entrySize;
        final int maxEntries = ((DbfFileBase)tableSchema).maxEntries;
        final int op = tableSchema.isUnique()
                       ? 1033
                       : 1031;
        int c = -1;

        for ( int slot = 0; slot < this.entryCount; slot++ )
        {
            c = tableSchema.compareKey
            (
                this.data,
                childIndex + getKeyOffset(),
                tableSchema.keyLength,
                key
            );
            if ( (Condition.matches(c, op) & 1) != 0 )
            {
                break;
            }

            childIndex += entrySize;
        }

        if ( this.nodeType == LEAF )
        {
            // On a unique index a stop at c of 0, Integer.MAX_VALUE or Integer.MIN_VALUE is
            // treated as a duplicate: onDuplicate() of 2 drops it with false, and any other value
            // throws.
            if ( (c == 0 ||
                  c == Integer.MAX_VALUE ||
                  c == Integer.MIN_VALUE) &&
                 tableSchema.isUnique() )
            {
                if ( tableSchema.onDuplicate() == 2 )
                {
                    return false;
                }
                else
                {
                    throw SQLState.SQLException
                          (
                              "Failed to insert a duplicate key of Record "
                              + recordId, 143360
                          );
                }
            }

            if ( maxEntries > this.entryCount )
            {
                insertEntryAt(childIndex, key, recordId);
                return true;
            }
            else
            {
                // A full leaf is split first and the insert restarts one level up; for a root,
                // splitBefore turns this object into the new root, so the restart runs on this.
                splitBefore(childIndex);
                return
                    (this.parent == null
                     ? this
                     : (IndexNode2)this.parent).insertKey(key, recordId);
            }
        }

        final int nodeId = ByteCodec.readInt(this.data, childIndex, getKeyOffset());

        if ( nodeId > 0 )
        {
            final IndexNode2 childNode =
                getChildNode(this, nodeId, childIndex);

            // A child at its limit (maxEntries for a leaf, maxEntries - 1 for a branch) may split
            // and push a separator into this node, so when this node has at most one free slot it
            // is split first with splitAfter and the insert restarts from above.
            if ( childNode.entryCount == maxEntries ||
                 childNode.nodeType == BRANCH &&
                 childNode.entryCount == maxEntries - 1 )
            {
                if ( this.entryCount >= maxEntries - 1 )
                {
                    splitAfter(childIndex);
                    return
                        (this.parent == null
                         ? this
                         : (IndexNode2)this.parent).insertKey(key, recordId);
                }
            }

            // Otherwise this node has room for any separator the child's split pushes up through
            // insertEntryAt.
            return childNode.insertKey(key, recordId);
        }

        return false;
    }

    /**
     * Opens a gap at byte offset slot by shifting the remaining entries and the trailing pointer
     * right by entrySize, then writes recordId into the pointer field and the key after it; with
     * entrySize 12 and slot 24, bytes from 24 move up to 36. No capacity check is made, so callers
     * must ensure entryCount is below maxEntries.
     */
    private void insertEntryAt
    (
        final int slot,
        final byte[] key,
        final long recordId
    )
        throws SQLException
    {
        final int entrySize = ((DbfFileBase)tableSchema).entrySize;
        ByteShifter.shift
        (
            this.data,
            slot,
            slot + entrySize,
            this.entryCount*entrySize + getKeyOffset() - slot
        );
        ByteCodec.writeLong(recordId, this.data, slot, getKeyOffset());
        ArrayUtils.copyInto
        (
            key, this.data, slot + getKeyOffset(), tableSchema.keyLength
        );
        this.entryCount++;
        ByteCodec.writeInt(this.entryCount, this.header, 0, 4);
        this.dirty = true;
        this.headerDirty = true;
        flush();
    }

    /**
     * Splits this node in two. The first lc entries, with lc from IndexNode.nextBucketSize, go
     * back to the current page, and this object keeps the other rc entries under a newly allocated
     * page pushed onto the chain headed by freePage. The left half's last key becomes the
     * separator. For a root, the right half is written out and this object becomes a one-entry
     * branch root on yet another page; otherwise the parent gains an entry (separator, old page).
     */
    private void splitBefore(final int slot) throws SQLException
    {
        IndexNode2 parent;
        final DbfFile tableSchema = this.tableSchema;
        final int entrySize = ((DbfFileBase)tableSchema).entrySize;
        final int lc = IndexNode.nextBucketSize(slot/entrySize, this.entryCount);
        final int rc = this.entryCount - lc;
        final byte[] ldata = new byte[this.data.length];
        final long nodeId = this.nodeId;

        tableSchema.reserveNode(this.nodeId);
        final long newNodeId = tableSchema.allocateNode();
        ArrayUtils.copy(this.data, 0, ldata, 0, lc*entrySize);
        ByteCodec.writeInt(lc, this.header, 0, 4);
        // The left half is written straight to the block store under the old page while the header
        // holds lc; the header is then reused for the right half.
        tableSchema.getBlockStore().writeBlock(nodeId, this.header, ldata);
        ByteShifter.shift
        (
            this.data, lc*entrySize, 0, rc*entrySize
        );
        ArrayUtils.clear(this.data, rc*entrySize, lc*entrySize);
        this.entryCount = rc;
        ByteCodec.writeInt(this.entryCount, this.header, 0, 4);
        this.nextPage = ((DbfFileBase)tableSchema).freePage;
        ByteCodec.writeLong(this.nextPage, this.header, 4, 4);
        ((DbfFileBase)tableSchema).setFreePage(newNodeId/this.recordLength);

        if ( this.parent == null )
        {
            tableSchema.getBlockStore().writeBlock(newNodeId, this.header, this.data);

            // New root layout: entry 0 points to the left page with the left half's last key, and
            // the pointer after it, the trailing slot for a count of 1, points to the right page.
            ByteCodec.writeLong(nodeId/this.recordLength, this.data, 0, getKeyOffset());
            ArrayUtils.copy
            (
                ldata,
                (lc - 1)*entrySize + getKeyOffset(),
                this.data,
                getKeyOffset(),
                tableSchema.keyLength
            );
            ByteCodec.writeLong(newNodeId/this.recordLength, this.data, entrySize, getKeyOffset());
            ArrayUtils.clear
            (
                this.data,
                entrySize + getKeyOffset(),
                (rc - 2)*entrySize + tableSchema.keyLength
            );
            this.nodeId = tableSchema.allocateNode();
            ((DbfFileBase)tableSchema).setRootPage((int)this.nodeId);
            this.entryCount = 1;
            ByteCodec.writeInt(this.entryCount, this.header, 0, 4);
            this.nextPage = ((DbfFileBase)tableSchema).freePage;
            ByteCodec.writeLong(this.nextPage, this.header, 4, 4);
            ((DbfFileBase)tableSchema).setFreePage((int)this.nodeId/this.recordLength);
            this.nodeType = BRANCH;
        }
        else
        {
            final byte[] key = ArrayUtils.subArray
            (
                ldata,
                (lc - 1)*entrySize + getKeyOffset(),
                tableSchema.keyLength
            );
            final int pslot = findParentSlot();
            this.nodeId = newNodeId;
            parent = (IndexNode2)this.parent;
            // The parent slot that pointed at the old page now names the new right page, and
            // insertEntryAt shifts it one entry right while inserting (separator, old page) in
            // front, keeping the children in key order.
            ByteCodec.writeLong
            (
                this.nodeId/this.recordLength,
                parent.data,
                pslot,
                getKeyOffset()
            );
            parent.insertEntryAt(pslot, key, nodeId/this.recordLength);
            final int nextSlot = pslot + entrySize;
        }

        // Flush writes this object's data and header under its current nodeId, which is now the
        // right half's page or the new root page.
        this.dirty = true;
        this.headerDirty = true;
        flush();
    }

    /**
     * Splits a branch node. The first lc - 1 entries plus the pointer of entry lc - 1, as trailing
     * pointer, go back to the current page, so that left branch keeps lc children; this object
     * moves to a new page chained through freePage and keeps the rest. The key of entry lc - 1 is
     * the separator, and a root page naming this node moves to the new page.
     */
    private void splitAfter(final int slot) throws SQLException
    {
        IndexNode2 parent;
        final DbfFile tableSchema = this.tableSchema;
        final int entrySize = ((DbfFileBase)tableSchema).entrySize;
        final int maxEntries = ((DbfFileBase)tableSchema).maxEntries;
        int lc = IndexNode.nextBucketSize(slot/entrySize, this.entryCount);
        // With lc of 1 the left branch would keep no separator and a single child; 2 leaves it one
        // separator and two children.
        if ( lc == 1 ) {
            lc = 2;
        }
        final int rc = this.entryCount - lc;
        final byte[] ldata = new byte[this.data.length];
        final long nodeId = this.nodeId;
        tableSchema.reserveNode(this.nodeId);
        final long newNodeId = tableSchema.allocateNode();
        ArrayUtils.copy(this.data, 0, ldata, 0, (lc - 1)*entrySize + getKeyOffset());
        ByteCodec.writeInt(lc - 1, this.header, 0, 4);
        tableSchema.getBlockStore().writeBlock(nodeId, this.header, ldata);
        this.nextPage = ((DbfFileBase)tableSchema).freePage;
        ByteCodec.writeLong(this.nextPage, this.header, 4, 4);
        ((DbfFileBase)tableSchema).setFreePage(newNodeId/this.recordLength);

        if ( tableSchema.rootPage == this.nodeId )
        {
            ((DbfFileBase)tableSchema).setRootPage(newNodeId);
        }

        if ( this.parent != null )
        {
            final int pslot = findParentSlot();
            this.nodeId = newNodeId;
            parent = (IndexNode2)this.parent;
            ByteCodec.writeLong
            (
                this.nodeId/this.recordLength,
                parent.data,
                pslot,
                getKeyOffset()
            );
        }
        else
        {
            this.nodeId = newNodeId;
        }

        // If the parent can take one more entry, the separator goes up: entries from lc onward and
        // the trailing pointer shift to the front, and the parent receives (separator, left page)
        // before this node's slot, so childIndex moves one entry right.
        if ( this.parent != null &&
             ((BaseIndexNode)this.parent).entryCount < maxEntries - 1 &&
             findParentSlot() >= 0 )
        {
            final byte[] key = ArrayUtils.subArray
            (
                this.data,
                (lc - 1)*entrySize + getKeyOffset(),
                tableSchema.keyLength
            );
            ByteShifter.shift(this.data, lc*entrySize, 0, rc*entrySize + getKeyOffset());
            ArrayUtils.clear
            (
                this.data, rc*entrySize + getKeyOffset(), lc*entrySize
            );
            parent = (IndexNode2)this.parent;
            parent.insertEntryAt(findParentSlot(), key, nodeId/this.recordLength);
            this.childIndex += entrySize;
            this.entryCount = rc;
        }
        else
        {
            // Without room above, the separator stays here: this node keeps entries from lc - 1
            // onward, with entry 0's pointer replaced by the left page, e.g. 10 entries with lc 4
            // leave 3 on the left and rc + 1 = 7 here.
            ByteShifter.shift
            (
                this.data, (lc - 1)*entrySize, 0, (rc + 1)*entrySize + getKeyOffset()
            );
            ByteCodec.writeLong(nodeId/this.recordLength, this.data, 0, getKeyOffset());
            ArrayUtils.clear
            (
                this.data,
                (rc + 1)*entrySize + getKeyOffset(),
                (lc - 1)*entrySize
            );
            this.entryCount = rc + 1;
        }

        ByteCodec.writeInt(this.entryCount, this.header, 0, 4);
        this.dirty = true;
        this.headerDirty = true;
        flush();
    }

    /** BaseIndexNode's name of insertKey. */
    protected boolean insert(final byte[] key, final long recordId) throws SQLException
    {
        return insertKey(key, recordId);
    }

    /** BaseIndexNode's name of seekKey, which finds the entry and takes it out. */
    protected boolean setBit(final byte[] key, final long recordId) throws SQLException
    {
        // True only when an entry with an equal key and the same record id was found and removed.
        return seekKey(key, recordId);
    }

	/** BaseIndexNode's name of visitRecords. */
	public void collectMatches(final ScanCallback callback, final byte[][] keys, final int op, final Object value,
		final int size) throws SQLException
	{
		// The ScanCallback serves as the LongHandler, keys as ranges, op as qualifiers and size as
		// the rid argument.
		visitRecords(callback, keys, op, value, size);
	}
}
