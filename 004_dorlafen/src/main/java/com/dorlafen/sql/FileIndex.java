/*
 * Keeps a temporary index's entries in a file it creates on first need. The file is either a
 * B-tree (BTreeIndexFile with a BTreeIndexNode store) or a DataFile with a BPlusTreeNode store,
 * depending on useBTree. ensureIndex derives key widths from the key value, creates the page and
 * file once, and on every call refreshes the file and copies the descriptor's expression, key
 * node, order and widths into it. Inserts and deletes reach the file only while inProgress is set,
 * and reset clears that flag. openCursor and allocate call initOnce before touching indexImpl.
 */
package com.dorlafen.sql;

import com.dorlafen.expr.ExprFactory;
import com.dorlafen.global.SentinelValues;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.FileFactory;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;

class FileIndex extends BaseIndex {

    /**
     * The session whose flags and charset size the key columns; the page file is also created for
     * it.
     */
    protected Session tableDesc;
    protected boolean useBTree;
    protected IndexBase2 indexImpl;

    protected FileIndex(boolean b_tree, StatementExecutor manager, int nMode,
                  String col, Object key, Session tableDesc) throws SQLException {
        super(manager, nMode, col, key);
        this.useBTree = b_tree;
        this.tableDesc = tableDesc;
    }

    /**
     * Only an index in progress is reset. Both flags are cleared before the page is truncated, so
     * a failed truncation is ignored but still leaves the index marked not in progress and not
     * initialized.
     */
    protected void reset() {
        if (this.inProgress) {
            synchronized (this) {
                this.inProgress = false;
                this.initialized = false;
                try {
                    this.indexImpl.getCurrentPage().setLength(0L);
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Entries are inserted only while the index is in progress; otherwise the call does nothing.
     */
    protected void writeAt(Object key, long row, String col)
            throws SQLException {
        if (this.inProgress)
            synchronized (this) {
                this.indexImpl.insertEntry(key, row, col);
            }
    }

    /**
     * Despite the name, this deletes the entry, and only while in progress.
     */
    protected synchronized void readAt(Object key, long row, String col)
            throws SQLException {
        if (this.inProgress)
            this.indexImpl.deleteEntry(key, row, col);
    }


    /** Searchable's name for openCursor. */
    public ValueSource resolveExpression(CursorSource st, Condition start, Object keyVal, String col,
                                    Session ti, String table) throws SQLException {
        return openCursor(st, start, keyVal, col, ti, table);
    }

    public ValueSource openCursor(CursorSource st, Condition start, Object keyVal, String col,
                                    Session ti, String table) throws SQLException {
        initOnce(ti, table);
        return this.indexImpl.resolveExpression(st, start, keyVal, col, ti, table);
    }

    /**
     * The key is encoded to bytes by the index file, and the search runs in that file's node: the
     * B-tree's index node, or the DataFile's store.
     */
    protected long allocate(Object key, Session ti, String table)
            throws SQLException {
        initOnce(ti, table);
        if (this.useBTree)
            return ((BTreeIndexNode) ((BTreeIndexFile) this.indexImpl).getIndexNode()).findIndex(this.indexImpl.toBytes(key,
                    table));
        else
            return ((BPlusTreeNode) ((DataFile) this.indexImpl).getStore()).findIndex(
                    this.indexImpl.toBytes(key, table));
    }

    /** StatementExecutor's name for ensureIndex (before and after it fills the index). */
    protected void refresh(String sql) throws SQLException {
        ensureIndex(sql);
    }

    /**
     * A composite key (an Object[]) gets one width per part, summed into keyLength. For example,
     * parts of widths 10 and 4 give keyLengths {10, 4} and keyLength 14. Every part is ascending,
     * because a new boolean array holds only false. A single key gets one-element arrays.
     */
    protected void ensureIndex(String sql) throws SQLException {
        if (this.indexImpl == null) {
            Object keyVal = getKey();
            int nType;
            if (keyVal instanceof Object[]) {
                Object[] keys = (Object[]) keyVal;
                this.descriptor.descending = new boolean[keys.length];
                this.descriptor.keyLengths = new int[keys.length];
                this.descriptor.keyLength = 0;
                for (int i = 0; i < keys.length; i++) {
                    nType = JdbcTypes.getDataType(keys[i]);
                    this.descriptor.keyLengths[i] = ExprFactory.columnWidth(keys[i], nType,
                            this.tableDesc.flags, this.tableDesc.charset);
                    this.descriptor.keyLength += this.descriptor.keyLengths[i];
                }
            } else {
                nType = JdbcTypes.getDataType(keyVal);
                this.descriptor.descending = new boolean[]{false};
                this.descriptor.keyLengths = new int[]{ExprFactory.columnWidth(keyVal, nType,
                        this.tableDesc.flags, this.tableDesc.charset)};
                this.descriptor.keyLength = this.descriptor.keyLengths[0];
            }
            // The page and file are created only while indexImpl is null; later calls skip to the
            // refresh below.
            PageContext pm = FileFactory.createPage("TIDX", this.tableDesc);
            String old = this.descriptor.expression;
            // The key text is "1" only while the file is created (the header keeps at most 220
            // bytes of it). The finally block restores it even if creation fails, and the restored
            // value is what indexImpl.expression receives.
            this.descriptor.expression = "1";
            try {
                if (this.useBTree) {
                    int nTypes = BTreeIndexFile.entrySize(this.descriptor.keyLength);
                    int nEntries = 1024;
                    if (nEntries % nTypes != 0)
                        nEntries = (nEntries / nTypes) + nTypes;
                    BTreeIndexFile.create(1, 0L, pm,
                            nEntries, false, this.descriptor, false, nTypes, 1, sql);
                    this.indexImpl = new BTreeIndexFile(
                            new PageContext[]{pm}, 0, 0L, null,
                            SentinelValues.NONE, 1, this.tableDesc, sql);
                } else {
                    DataFile.createFile(false, pm, false, this.descriptor, sql);
                    this.indexImpl = new DataFile(
                            new PageContext[]{pm}, 0, 0,
                            SentinelValues.NONE, 1, (short) 48,
                            this.tableDesc, sql);
                }
            } finally {
                this.descriptor.expression = old;
            }
        }

        // These steps run on every call, not only after creation, so descriptor changes reach the
        // index file. The store node is replaced each time.
        this.indexImpl.refresh();
        this.indexImpl.expression = this.descriptor.expression;
        this.indexImpl.setKeyNode(this.descriptor.getUserData());
        this.indexImpl.descending = this.descriptor.descending;
        this.indexImpl.keyLengths = this.descriptor.keyLengths;
        this.indexImpl.keyLength = this.descriptor.keyLength;
        if (this.useBTree)
            ((BTreeIndexFile) this.indexImpl).store = new BTreeIndexNode(
                    (BTreeIndexFile) (this.indexImpl));
        else
            ((DataFile) this.indexImpl).store = new BPlusTreeNode(
                    (DataFile) this.indexImpl);
    }
}
