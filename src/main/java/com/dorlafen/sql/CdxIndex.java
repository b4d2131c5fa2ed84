package com.dorlafen.sql;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.global.LongList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.PagedLob;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A tag of a CDX file (or of a text table's .tnx file, the same form), or an IDX file, as the 003
 * DBF engine holds its index files: a DbfFile that IndexFileSet keeps with the NTX/NDX/MDX files of
 * the table. The tree itself is a 004 index file (IndexBase2): a BTreeIndexFile, whose nodes
 * (BTreeIndexNode) do the key work, or for an IDX file that is not compact a DataFile
 * (BPlusTreeNode); this class gives it the DbfFile members the table calls. DBFIndex and TextTable2
 * open a file's tags with load (their IndexLoader.load); DbfTable and TextTable2 write new files
 * with createSingle and createCompound.
 */
public class CdxIndex extends DbfFile {

    /** The tag's tree. */
    public final IndexBase2 tree;

    protected CdxIndex(AbstractLobStream[] streams, int streamIndex, IndexBase2 tree, Session session,
            String charset) throws SQLException {
        super(streams, streamIndex, tree.pageOffset, null, 0, session, charset);
        this.tree = tree;
        String name = tree.getIndexName(charset);
        setName(name == null ? null : StringUtils.encode(name, charset));
        copyDefinition();
    }

    /**
     * The positional file under stream: itself, or the file a PagedLob (FileOpener's view) reads.
     */
    protected static PageContext pageOf(AbstractLobStream stream) throws SQLException {
        if (stream instanceof PageContext) {
            return (PageContext) stream;
        }
        if (stream instanceof PagedLob) {
            return ((PagedLob) stream).getPage();
        }
        throw SQLState.SQLException("Index file " + stream + " can't be opened for positional access.", 786950);
    }

    /**
     * Writes a file of one tree (see BTreeIndexFile.create).
     */
    public static void createSingle(int mode, long offset, AbstractLobStream stream, long headerSize, boolean unique,
            StatementInfo key, boolean directory, int nodeSize, int version, String charset) throws SQLException {
        BTreeIndexFile.create(mode, offset, stream, headerSize, unique, key, directory, nodeSize, version, charset);
    }

    /**
     * Writes a compound file of one tag per key definition (named by its index name).
     */
    public static void createCompound(int mode, AbstractLobStream stream, boolean unique, StatementInfo[] keys,
            Session session, String charset) throws SQLException {
        BTreeIndexFile.createCompound(mode, pageOf(stream), unique, keys, session, charset);
    }

    /**
     * The tags of the file streams[index]: those of a CDX-form file (header option bits 0xe0, see
     * IndexFactory), one for a file of a single compact tree, else the one tree of an IDX file.
     *
     * @param collation a collation table for the text keys (see BTreeIndexFile.applyCollation),
     *        or null for the machine order
     */
    public static DbfFile[] load(AbstractLobStream[] streams, int index, Object collation, Session session,
            String charset) throws SQLException {
        PageContext[] pages = new PageContext[streams.length];
        pages[index] = pageOf(streams[index]);
        // kind 48 as AbstractTable.createIndexes opens an IDX file
        IndexBase[] trees = IndexFactory.create(pages, index, (short) 48, session, charset);
        DbfFile[] tags = new DbfFile[trees.length];
        for (int i = 0; i < trees.length; i++) {
            int type = ((IndexBase2) trees[i]).getSqlType();
            if (collation != null && trees[i] instanceof BTreeIndexFile
                    && (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR)) {
                ((BTreeIndexFile) trees[i]).setCollation(collation);
            }
            tags[i] = new CdxIndex(streams, index, (IndexBase2) trees[i], session, charset);
        }
        return tags;
    }

    /** Takes the tree's definition: key length, texts, order, uniqueness; parses the texts. */
    private void copyDefinition() throws SQLException {
        header = tree.headerBytes;
        rootPage = tree.position;
        keyLength = tree.keyLength;
        columnWidths = new int[] { keyLength };
        descending = tree.descending;
        expression = tree.expression;
        filter = tree.filter;
        setKind(tree.getStorageMode());
        setCharset(charset, true);
        // one parsed key and filter: the table binds them to its columns, which gives the tree the
        // key type its key bytes follow
        tree.setKeyNode(getName());
        tree.setFilterNode(getExtra());
    }

    public int getPageSize() {
        return tree.getPageSize();
    }

    public long allocatePage() throws SQLException {
        return tree.getSize();
    }

    public void freePage(int page) throws SQLException {
        tree.setLimit(page);
    }

    public boolean flush(boolean bumpCounter) throws SQLException {
        return tree.seekNext(bumpCounter);
    }

    protected byte[] formatValue(int length, Object value, String charset) throws SQLException {
        return tree.computeKeyBytes(length, value, charset);
    }

    public int compareKey(byte[] keys, int offset, int length, byte[] key) {
        return tree.compareKey(keys, offset, length, key);
    }

    /** Reads the header again and drops the cached nodes (another process changed the file). */
    public void advance() throws SQLException {
        tree.refresh();
        copyDefinition();
    }

    /** The tree keeps the bound key and filter too: copyDefinition gave it newly parsed ones. */
    public void refresh() throws SQLException {
        super.refresh();
        tree.setKeyNode(getName());
        tree.setFilterNode(getExtra());
    }

    /** Writes the current key and filter texts into the file. */
    public void invalidate() throws SQLException {
        tree.expression = getName() == null ? expression : getName().toString();
        tree.filter = getExtra() == null ? null : getExtra().toString();
        tree.saveHeader();
    }

    public void writeRow(BinaryWriter entries) throws SQLException {
        tree.writeRow(entries);
    }

    public synchronized boolean insertKey(Object key, long recordNo, String charset) throws SQLException {
        return tree.insertEntry(key, recordNo, charset);
    }

    public synchronized boolean removeKey(Object key, long recordNo, String charset) throws SQLException {
        return tree.deleteEntry(key, recordNo, charset);
    }

    public long seekKey(byte[] key) throws SQLException {
        return tree.locateKey(key);
    }

    /** The record numbers of the keys that meet the condition, in key order (as DbfFile's). */
    protected ValueSource createSource(CursorSource core, Condition op, ColumnData stats, String name, Session db,
            String cond) throws SQLException {
        SingleKeyEncoder condition = (SingleKeyEncoder) stats;
        LongList rows = new LongList(5L);
        LobResource lock = openCursor(lockType, true, db.lockTimeout);
        try {
            tree.getStore().collectMatches(rows, condition.encoded, condition.operator,
                    condition.operator == 1071 ? likeOperands(condition.values[0], db.charset)
                            : condition.values[0], keyLength);
        } finally {
            LobResource.release(lock);
        }
        return new RowSet(name, rows, isDescending() ? 85 : 84);
    }
}
