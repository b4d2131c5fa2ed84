package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ScanCallback;

import java.sql.SQLException;

/**
 * Base of the page nodes of the DBF index files (NTX, NDX, MDX and the 0x52/0x81 compact files).
 * A node is read from its file position as a small header (the entry count and, for some formats,
 * a link) followed by the entry data; the dirty flags tell a save which parts to write.
 * The node classes were written against this class under several names for the same member: the
 * owner is tableSchema or file, the position nodeId or pageNo, the count count or entryCount, the
 * header flag headerDirty, headerChanged or modified, and the write save, flush or writeBack.
 */
public abstract class BaseIndexNode extends IndexNode {

    /**
     * The index file of this node, typed as such (the base class keeps it as a page cache).
     */
    protected DbfFile tableSchema;

    /**
     * The same index file, as the NTX node names it.
     */
    protected DbfFile file;

    /**
     * The file position of this node, as the NTX node names nodeId; it is fixed at construction.
     */
    protected long pageNo;

    /**
     * Header bytes of the node, stored at the node's position.
     */
    public byte[] header;

    /**
     * Entry bytes of the node, stored right after the header.
     */
    public byte[] data;

    /**
     * Number of entries in the node (the MDX node keeps it as entryCount).
     */
    public int count = 0;

    public int entryCount = 0;

    /**
     * Whether data has changed since it was read or written.
     */
    public boolean dirty = false;

    /**
     * Whether header has changed since it was read or written (headerChanged and modified are
     * the names the NTX and compact nodes use for it).
     */
    public boolean headerDirty = false;

    protected boolean headerChanged = false;

    protected boolean modified = false;

    /**
     * Size in bytes of a page pointer or record number within an entry.
     */
    protected int pointerWidth = 4;

    /**
     * Creates the root node of the file, at the file's root position.
     */
    protected BaseIndexNode(DbfFile file) throws SQLException {
        super(file, null, file.rootPage);
        attach(file);
    }

    /**
     * Creates a child node at the given file position.
     */
    protected BaseIndexNode(BaseIndexNode parent, long position) throws SQLException {
        super(parent.tableSchema, parent, position);
        attach(parent.tableSchema);
        this.pointerWidth = parent.pointerWidth;
    }

    private void attach(DbfFile file) {
        this.tableSchema = file;
        this.file = file;
        this.pageNo = nodeId;
    }

    public int pointerSize() {
        return pointerWidth;
    }

    public int recordSize() {
        return pointerWidth;
    }

    public int fieldWidth() {
        return pointerWidth;
    }

    /**
     * Offset of the key within an entry: entries start with a pointer.
     */
    public int getKeyOffset() {
        return pointerWidth;
    }

    private boolean isHeaderDirty() {
        return headerDirty || headerChanged || modified;
    }

    private void clearHeaderDirty() {
        headerDirty = false;
        headerChanged = false;
        modified = false;
    }

    /**
     * Writes the changed parts of the node. Changed data is written together with the header,
     * since a node that took over another node's arrays may hold a header that was not marked.
     * The file is flushed first, its change counter raised when the node has changes; its result
     * is returned when the node itself had nothing to write.
     */
    public boolean save() throws SQLException {
        boolean written = tableSchema.flush(dirty || isHeaderDirty());
        if (dirty) {
            tableSchema.getStorage().writeBuffers(nodeId, header, data);
            dirty = false;
            clearHeaderDirty();
            return true;
        }
        if (isHeaderDirty()) {
            tableSchema.getStorage().writeBytesAt(nodeId, header);
            clearHeaderDirty();
            return true;
        }
        return written;
    }

    public boolean flush() throws SQLException {
        return save();
    }

    public boolean writeBack() throws SQLException {
        return save();
    }

    /**
     * Matches the key at offset in keys against the bounds of a condition. Result bits: 1 the key
     * matches, 2 the keys past this one can't match (stop), 4 the keys before it can't match (skip
     * the subtree on its left). The branch flag tells a branch key from a leaf key.
     */
    protected static int scanEntry(DbfFile file, byte[] keys, int offset, int size, byte[][] bounds, int op,
            Object value, boolean branch) throws SQLException {
        switch (op) {
        case 1071:
        case 1078:
        case 1081:
        case 1091:
        case 1093:
            break;
        default:
            // Other operators compare only as many leading bytes as the bound has.
            if (size > bounds[0].length)
                size = bounds[0].length;
        }
        return matchRange(file, keys, offset, size, bounds, op, value, (bounds.length - 1) / 2, 0, bounds.length - 1,
                branch);
    }

    protected static int visitEntry(DbfFile file, byte[] keys, int offset, int size, byte[][] bounds, int op,
            Object value, boolean branch) throws SQLException {
        return scanEntry(file, keys, offset, size, bounds, op, value, branch);
    }

    protected static int compareEntry(DbfFile file, byte[] keys, int offset, int size, byte[][] bounds, int op,
            Object value, boolean branch) throws SQLException {
        return scanEntry(file, keys, offset, size, bounds, op, value, branch);
    }

    /**
     * Compares the key with bounds[mid]; low and high limit the bounds still searched.
     */
    private static int matchRange(DbfFile file, byte[] keys, int offset, int size, byte[][] bounds, int op,
            Object value, int mid, int low, int high, boolean branch) throws SQLException {
        // 1093 matches every key.
        if (op == 1093)
            return 1;
        if (op == 1091) {
            // Distinct keys: every branch key passes. In leaves the bound keeps the last key seen,
            // so only the first key of a run of equal keys matches.
            if (branch)
                return 1;
            if (bounds[mid] == null) {
                bounds[mid] = ArrayUtils.subArray(keys, offset, size);
            } else {
                if (file.compareKey(keys, offset, size, bounds[mid]) == 0)
                    return 0;
                ArrayUtils.copy(keys, offset, bounds[mid], 0, size);
            }
            return 1;
        }
        int r = file.compareKey(keys, offset, size, bounds[mid]);
        // A LIKE bound is the pattern's fixed prefix, shorter than the key: a key that begins
        // with it compares as Integer.MAX_VALUE ('starts with'), the form the cases below test.
        if (op == 1071 && r != 0 && r != Integer.MAX_VALUE && bounds[mid].length < size
                && file.compareKey(keys, offset, bounds[mid].length, bounds[mid]) == 0) {
            r = Integer.MAX_VALUE;
        }
        boolean descending = file.isDescending();
        switch (op) {
        case 1071:
            if (r == 0 && size == file.keyLength)
                return 1;
            // An equal prefix is trimmed of its padding and tested against the pattern values.
            if (r == 0 || r == Integer.MAX_VALUE) {
                byte[] key = ArrayUtils.subArray(keys, offset, size);
                if (key.length > 0)
                    key = ArrayUtils.trimTrailing(key, key[key.length - 1] == 0 ? (byte) 0 : (byte) ' ');
                return file.matchesPattern(key, value) ? 1 : 0;
            }
            if (r > 0)
                return descending ? 4 : 2;
            return descending ? 2 : 4;
        case 1078:
            // Bounds are walked upward while the key stays greater.
            if (r == 0 || r == Integer.MAX_VALUE)
                return 1;
            if (mid < high) {
                if (r >= 0)
                    return matchRange(file, keys, offset, size, bounds, op, value, mid + 1, low, high, branch);
                return descending ? 2 : 4;
            }
            if (r > 0)
                return descending ? 4 : 2;
            return 1;
        case 1081: {
            // IN list: a binary search over the sorted bounds.
            if (r == 0 || r == Integer.MAX_VALUE)
                return 1;
            if (r > 0)
                low = mid + 1;
            else
                high = mid - 1;
            int next = (low + high) / 2;
            if (low <= high && next != mid)
                return matchRange(file, keys, offset, size, bounds, op, value, next, low, high, branch);
            if (r > 0) {
                if (mid >= bounds.length - 1)
                    return descending ? 4 : 2;
                return 0;
            }
            if (mid <= 0)
                return descending ? 2 : 4;
            return 0;
        }
        default:
            return descending ? Condition.read(r, op) : Condition.evaluate(r, op);
        }
    }

    /**
     * Matches the key at from against every condition of encoder: keyCodes give the operators,
     * keys the key columns and encoded their bounds. The columns are tested in order and the first
     * that fails clears the match bit; only the first key column adds its stop and skip bits.
     */
    protected static int scanEntry(DbfFile file, byte[] keys, int from, KeyedValueEncoder encoder,
            KeyLayout context, boolean branch) throws SQLException {
        int flags = 1;
        for (int i = 0; i < encoder.keys.length; ++i) {
            int column = encoder.keys[i];
            int size = context.sizes[column];
            int offset = from + context.offsets[column];
            int r = scanEntry(file, keys, offset, size, encoder.encoded[i], encoder.keyCodes[i], encoder.values[i],
                    branch);
            if (column == file.getColumnType(0))
                flags |= r;
            if ((r & 1) == 0) {
                if ((flags & 1) != 0)
                    --flags;
                break;
            }
            if ((r & 2) != 0)
                break;
        }
        return flags;
    }

    protected static int visitEntry(DbfFile file, byte[] keys, int from, KeyedValueEncoder encoder,
            KeyLayout context, boolean branch) throws SQLException {
        return scanEntry(file, keys, from, encoder, context, branch);
    }

    protected static int compareEncodedEntry(DbfFile file, byte[] keys, int from, KeyedValueEncoder encoder,
            KeyLayout context, boolean branch) throws SQLException {
        return scanEntry(file, keys, from, encoder, context, branch);
    }

    /**
     * Puts an entry (key bytes, record number) into the subtree of this node; false when the file
     * refuses it. 004 AbstractIndexNode's name: each node class maps it onto its own insert.
     */
    protected abstract boolean insert(byte[] key, long recordNo) throws SQLException;

    /**
     * Takes the entry (key bytes, record number) out of the subtree of this node; false when it
     * is not there. 004 AbstractIndexNode's name for the node's delete.
     */
    protected abstract boolean setBit(byte[] key, long recordNo) throws SQLException;

    /**
     * Passes the record numbers of the entries that match op against the bounds in keys to the
     * callback, in key order; size is the number of key bytes compared. 004 AbstractIndexNode's
     * name of the node scan: each node class maps it onto its own.
     */
    public abstract void collectMatches(ScanCallback callback, byte[][] keys, int op, Object value, int size)
            throws SQLException;

    /**
     * The record number of the first entry with the key, or 0 when there is none.
     */
    public int findIndex(byte[] key) throws SQLException {
        final long[] first = { 0L };
        collectMatches(new ScanCallback() {
            public void accept(long recordNo) {
                if (first[0] == 0L) {
                    first[0] = recordNo;
                }
            }
        }, new byte[][] { key }, 1036, null, key.length);
        return (int) first[0];
    }
}
