package com.dorlafen.sql;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.aggregate.ValueEvaluator;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.FunctionNode;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.global.LongList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Base of the DBF index files (NTX, NDX, MDX and the 0x52/0x81 compact files). An index file sits
 * in one of the streams it is given, its header at headerOffset; its nodes (see BaseIndexNode) are
 * pages of that stream, kept in the page cache of PageCacheBase by position. The subclass reads
 * and writes its header, hands out and takes back pages and encodes keys so that their bytes
 * compare in key order.
 */
public abstract class DbfFile extends PageCacheBase {

    /**
     * The streams of the table's index files; this file is streams[streamIndex].
     */
    protected AbstractLobStream[] streams;

    protected int streamIndex;

    protected Session session;

    /**
     * Header bytes as last read or written, at headerOffset.
     */
    public byte[] header;

    public long headerOffset;

    /**
     * Position of the root node; the root node is read from there.
     */
    public long rootPage;

    /**
     * The root node.
     */
    public BaseIndexNode indexNode;

    public int[] columnWidths;

    public String charset;

    /**
     * Set when other processes share the file: released pages are then not reused, and every
     * change raises the change counter in the header so that the others reload.
     */
    public boolean writable;

    /**
     * Bits the opener gives the file (the 5th constructor argument).
     */
    protected int flags;

    /**
     * 1 for an ordinary index, other values for a unique one; onDuplicate tells what a duplicate
     * key does: 2 skips it.
     */
    private int kind = 1;

    private byte[] tagName;

    /**
     * The table's lock scheme (IndexFileSet sets it when it opens the file); the scans of
     * createSource lock the file under it.
     */
    public int lockType;

    /** The key part that NumericFieldWriter formats (0: the file's own key). */
    public int index;

    protected DbfFile(AbstractLobStream[] streams, int streamIndex, long headerOffset, byte[] tagName, int flags,
            Session session, String charset) throws SQLException {
        super(true, session);
        this.streams = streams;
        this.streamIndex = streamIndex;
        this.headerOffset = headerOffset;
        this.tagName = tagName;
        this.flags = flags;
        this.session = session;
        this.charset = charset;
        // the key length, filter text and descending flags are the definition's (StatementInfo):
        // one ascending key column until the header is read
        this.descending = new boolean[] { false };
    }

    /**
     * The stream this index file is stored in.
     */
    public AbstractLobStream getStorage() {
        return streams[streamIndex];
    }

    public AbstractLobStream getCurrentFile() {
        return getStorage();
    }

    public AbstractLobStream pageStore() {
        return getStorage();
    }

    public AbstractLobStream storage() {
        return getStorage();
    }

    public AbstractLobStream getBlockStore() {
        return getStorage();
    }

    /**
     * Appends a page of the given size at the end of the file, aligned to the size, and returns
     * its position. A file can't grow beyond 2 GB.
     */
    protected synchronized int allocatePage(int pageSize) throws SQLException {
        long length = getStorage().getLength();
        if (length % pageSize != 0) {
            length += pageSize - length % pageSize;
        }
        if (length > Integer.MAX_VALUE - pageSize) {
            throw SQLState.SQLException("Index file " + getStorage() + " can't beyond a maximum file size of 2GB.",
                    786950);
        }
        getStorage().writeByteAt(length + pageSize - 1, 0);
        return (int) length;
    }

    /**
     * Hands out a page for a new node: a released page or a new one.
     */
    public abstract long allocatePage() throws SQLException;

    /**
     * Takes back the page at the given position for reuse.
     */
    public abstract void freePage(int page) throws SQLException;

    public long newPageId() throws SQLException {
        return allocatePage();
    }

    public long allocateNode() throws SQLException {
        return allocatePage();
    }

    public void releasePage(int page) throws SQLException {
        freePage(page);
    }

    public void freeNode(int page) throws SQLException {
        freePage(page);
    }

    /**
     * Writes the header if it changed; with bumpCounter set on a shared file the change counter is
     * raised so that other readers reload. Returns true if the header was written.
     */
    public abstract boolean flush(boolean bumpCounter) throws SQLException;

    /**
     * Called at the end of a bulk build: writes the header, which holds the new root.
     */
    public void setBuilding(boolean bumpCounter) throws SQLException {
        flush(bumpCounter);
    }

    /**
     * Makes the node at the given position the root; the header is written on the next flush.
     */
    public void truncateTo(long rootPosition) {
        rootPage = rootPosition;
    }

    /**
     * Returns the cached node at the given position, or null.
     */
    public IndexNode getNode(IndexNode parent, long position) {
        return getPage(parent, position);
    }

    public IndexNode findNode(IndexNode parent, long position) {
        return getPage(parent, position);
    }

    public void addNode(IndexNode node) {
        putPage(node);
    }

    public void cacheNode(IndexNode node) {
        putPage(node);
    }

    /**
     * Drops a node from the cache, once its page has been freed or its content moved.
     */
    public void freeNode(IndexNode node) {
        removePage(node);
    }

    public void releaseNode(IndexNode node) {
        removePage(node);
    }

    public void registerNode(IndexNode node) {
        removePage(node);
    }

    public void reserveNode(long position) {
        removePageAt(position);
    }

    public void seekNode(long position) {
        removePageAt(position);
    }

    public void unlinkNode(IndexNode node) {
        removePage(node);
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public boolean isUnique() {
        return kind != 1;
    }

    public int onDuplicate() {
        return kind;
    }

    public int duplicateMode() {
        return onDuplicate();
    }

    /**
     * Whether scans walk the keys in descending order, so that the stop and skip bits of a key
     * comparison swap. Only NTX files do (NtxIndex overrides this); a descending MDX or CDX/IDX
     * tag keeps its keys ascending and only flags the order (descending[0]).
     */
    public boolean isDescending() {
        return false;
    }

    /**
     * The tag name as stored in the file.
     */
    public void setName(Object tagName) {
        this.tagName = (byte[]) tagName;
    }

    public byte[] getTagName() {
        return tagName;
    }

    /**
     * The parsed key expression.
     */
    public Object getName() {
        return getUserData();
    }

    /**
     * Parses the key and filter texts into the key and filter expressions. With removeFieldAlias
     * set, "FIELD->" and a leading "alias->" are dropped from the texts first; '#' is dBASE's
     * not-equal.
     */
    protected void parseIndexExpression(String charset, boolean removeFieldAlias) throws SQLException {
        try {
            if (expression != null) {
                setKeyNode(parseExpression(expression, charset, removeFieldAlias));
            }
            if (filter != null) {
                setExtra(parseExpression(filter, charset, removeFieldAlias));
            }
        } catch (SQLException e) {
            SQLException ex = SQLState.SQLException("Can't parse index expression "
                    + (getName() == null ? expression : filter), 270336);
            ex.setNextException(e);
            throw ex;
        }
    }

    private static Object parseExpression(String text, String charset, boolean removeFieldAlias) throws SQLException {
        if (removeFieldAlias) {
            if (text.indexOf("FIELD->") >= 0) {
                text = StringUtils.replace(text, "FIELD->", "");
            }
            int arrow = text.indexOf("->");
            if (arrow > 0 && isAlphanumeric(text.substring(0, arrow))) {
                text = StringUtils.replace(text, text.substring(0, arrow + 2), "");
            }
        }
        if (text.indexOf('#') > 0) {
            text = StringUtils.replace(text, "#", " != ");
        }
        return ExpressionParser.parse(2, text, 96, charset);
    }

    private static boolean isAlphanumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isLetterOrDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * NtxIndex's name of parseIndexExpression, at the end of its header reading: parses the key
     * and filter texts with the charset.
     */
    public void setCharset(String charset, boolean removeFieldAlias) throws SQLException {
        parseIndexExpression(charset, removeFieldAlias);
    }

    /**
     * Character keys of a STR() key expression (function 61), alone or as the left operand of a
     * concatenation (1051), are right-aligned, so they are padded on the left.
     */
    protected static boolean isSpacePadded(Object keyExpression) {
        if (keyExpression instanceof FunctionNode) {
            return ((FunctionNode) keyExpression).getFunctionId() == 61;
        }
        if (keyExpression instanceof OperatorExpr && ((OperatorExpr) keyExpression).operator == 1051) {
            return isSpacePadded(((OperatorExpr) keyExpression).left);
        }
        return false;
    }

    /**
     * Pads data on the left with fill up to length, or cuts it to length.
     */
    protected static final byte[] padBytes(byte[] data, int length, byte fill) {
        byte[] padded = new byte[length];
        int copyLength = data.length <= length ? data.length : length;
        int padCount = length - copyLength;
        System.arraycopy(data, 0, padded, padCount, copyLength);
        for (int i = 0; i < padCount; i++) {
            padded[i] = fill;
        }
        return padded;
    }

    /**
     * Pads data on the right with fill up to length, or cuts it to length.
     */
    protected static final byte[] padRight(byte[] data, int length, byte fill) {
        byte[] padded = new byte[length];
        int copyLength = data.length <= length ? data.length : length;
        System.arraycopy(data, 0, padded, 0, copyLength);
        for (int i = copyLength; i < length; i++) {
            padded[i] = fill;
        }
        return padded;
    }

    /**
     * Encodes a value as key bytes of the given length.
     */
    protected abstract byte[] formatValue(int length, Object value, String charset) throws SQLException;

    /**
     * Encodes a value as a key of this file.
     */
    public byte[] readBytes(Object value, String charset) throws SQLException {
        try {
            return formatValue(keyLength, value, charset);
        } catch (SQLException e) {
            SQLException ex = SQLState.SQLException("Failed to calculate index value for index expression "
                    + expression, 393216);
            ex.setNextException(e);
            throw ex;
        }
    }

    /**
     * Compares length bytes of a stored key with a search key.
     */
    public abstract int compareKey(byte[] keys, int offset, int length, byte[] key);

    /**
     * Compares a whole stored key with a search key.
     */
    public int compareKey(byte[] keys, int offset, byte[] key) {
        return compareKey(keys, offset, keyLength, key);
    }

    /**
     * The key column a scan condition on column colNo stands for.
     */
    public int getColumnType(int colNo) {
        return colNo;
    }

    /** The operands the pattern test of a LIKE on the key takes: {pattern} (no escape). */
    protected static Object[] likeOperands(Object value, String charset) throws SQLException {
        if (value instanceof Object[]) {
            return (Object[]) value;
        }
        Object pattern = OperatorExpr.convertOperand(1071, value, 96, charset);
        return new Object[] { pattern instanceof byte[] ? new String((byte[]) pattern, 0, ((byte[]) pattern).length,
                java.nio.charset.Charset.defaultCharset()) : pattern };
    }

    /**
     * Tests a key, its padding trimmed, against the values of a pattern condition.
     */
    protected boolean matchesPattern(byte[] key, Object values) throws SQLException {
        Object test = OperatorExpr.evaluate(key, (Object[]) values, 96, null);
        return test instanceof Boolean && ((Boolean) test).booleanValue();
    }

    // Locking and the keys of whole rows. The members carry the names IndexBase/IndexBase2
    // give them (the index-file base this class is to be joined with); addRecord, getFilter,
    // getKeyExpression, encodeKey and getKeyLength are the names DbfTable uses.

    /**
     * Start of the lock region of an index file under the table's lock scheme (lockType is the
     * table's: FoxPro, dBASE, Clipper ...), as IndexBase2 gives it.
     */
    public long getMaxSize(int lockType) {
        switch (lockType) {
        case 1:
        case 2:
        case 32:
        case 64:
        case 128:
        case 512:
        case 2048:
            return 2147483646;
        case 4:
        case 1024:
            return 1073741824;
        case 8:
        case 256:
            return 1000000000;
        case 16:
            return 4294901759L;
        default:
            return 0;
        }
    }

    /**
     * Length of the lock region of an index file under the table's lock scheme.
     */
    public int getElementSize(int lockType) {
        switch (lockType) {
        case 1:
        case 2:
        case 8:
        case 16:
        case 32:
        case 64:
        case 128:
        case 256:
        case 512:
        case 2048:
            return 1;
        case 4:
        case 1024:
            return 1073741823;
        default:
            return 512;
        }
    }

    /**
     * Locks the index file (for a change, or shared for a search) and, on a file that other processes share, reloads it
     * when its header says another process changed it. Any lock failure is reported as a file
     * locked by another process.
     */
    public LobResource openCursor(int lockType, boolean shared, int timeout) throws SQLException {
        LobResource lock;
        try {
            // the stream's lock takes 'shared' (a search); a change locks not shared
            lock = getStorage().lock(null, getMaxSize(lockType), getElementSize(lockType), shared, timeout);
        } catch (SQLException e) {
            throw SQLState.SQLException("Index file " + getStorage() + " has been locked by another process",
                    721152);
        }
        try {
            if (writable && hasHeaderChanged()) {
                refresh();
            }
        } catch (SQLException e) {
            LobResource.release(lock);
            throw e;
        }
        return lock;
    }

    /**
     * Whether another process changed the file since its header was read; the formats that keep
     * a change counter in the header compare it (NTX), the others always reload.
     */
    protected boolean hasHeaderChanged() throws SQLException {
        return true;
    }

    /**
     * Drops the cached nodes and reads the header and the root node again; the parsed key and
     * filter expressions are kept.
     */
    public void refresh() throws SQLException {
        clearPages();
        Object keyNode = getName();
        Object filterNode = getExtra();
        advance();
        setKeyNode(keyNode);
        setExtra(filterNode);
    }

    /**
     * Reads the header and the root node of the file (each format's header reader).
     */
    public abstract void advance() throws SQLException;

    /**
     * Writes the key and filter texts into the file again from the parsed expressions: after a
     * column they name was renamed, the parsed expressions print the new name (DbfTable's
     * renameColumns calls it for the indexes on a renamed column). Each format writes the texts
     * where its header keeps them.
     */
    public abstract void invalidate() throws SQLException;

    /**
     * Puts text into header[from, to), NUL-padded, as the formats keep their key and filter texts;
     * a text longer than the area is refused.
     */
    protected static void putText(byte[] header, int from, int to, String text, String charset) throws SQLException {
        byte[] bytes = StringUtils.encode(text, charset);
        if (bytes.length > to - from) {
            throw SQLState.SQLException("the length of " + text + " expression is over " + (to - from)
                    + " bytes limitation.", 139264);
        }
        for (int i = from; i < to; i++) {
            header[i] = i - from < bytes.length ? bytes[i - from] : 0;
        }
    }

    /**
     * Puts the key of a row into the index, and writes the changed nodes.
     */
    public synchronized boolean insertKey(Object key, long recordNo, String charset) throws SQLException {
        try {
            return indexNode.insert(readBytes(key, charset), recordNo);
        } finally {
            indexNode.save();
        }
    }

    /**
     * Takes the key of a row out of the index, and writes the changed nodes.
     */
    public synchronized boolean removeKey(Object key, long recordNo, String charset) throws SQLException {
        try {
            return indexNode.setBit(readBytes(key, charset), recordNo);
        } finally {
            indexNode.save();
        }
    }

    /**
     * Indexes the table's current row as record recordNo: rows the filter leaves out are not
     * indexed (false). The key and filter are evaluated against the current row, so the row must
     * be set first.
     */
    public final boolean insertRecord(long recordNo, String charset) throws SQLException {
        Object filter = getExtra();
        if (filter != null && !ValueEvaluator.matches(filter, getCollation(), charset)) {
            return false;
        }
        return insertKey(ValueEvaluator.evaluate(getName(), getCollation(), charset), recordNo, charset);
    }

    /**
     * Takes the table's current row, as record recordNo, out of the index; the row must be the
     * image its key was made from.
     */
    public final boolean removeRecord(long recordNo, String charset) throws SQLException {
        Object filter = getExtra();
        if (filter != null && !ValueEvaluator.matches(filter, getCollation(), charset)) {
            return false;
        }
        return removeKey(ValueEvaluator.evaluate(getName(), getCollation(), charset), recordNo, charset);
    }

    /** DbfTable's name of insertRecord. */
    public boolean addRecord(long recordNo, String charset) throws SQLException {
        return insertRecord(recordNo, charset);
    }

    /**
     * The record number of the first entry with the key, or 0 when none is found.
     */
    public long seekKey(byte[] key) throws SQLException {
        return indexNode.findIndex(key);
    }

    /**
     * The flags the key and filter expressions are evaluated with: always 1.
     */
    public int getCollation() {
        return 1;
    }

    /**
     * Orders the entries of a bulk build (key, then record number) as the file orders its keys.
     */
    public java.util.Comparator<byte[]> getKeyComparator() {
        return new java.util.Comparator<byte[]>() {
            public int compare(byte[] a, byte[] b) {
                byte[] key = new byte[keyLength];
                System.arraycopy(b, 0, key, 0, keyLength);
                int c = compareKey(a, 0, keyLength, key);
                return c == Integer.MAX_VALUE ? 0 : c;
            }
        };
    }

    /** DbfTable's name of the parsed filter (getExtra). */
    public Object getFilter() {
        return getExtra();
    }

    /** DbfTable's name of the parsed key expression (getName). */
    public Object getKeyExpression() {
        return getName();
    }

    /** DbfTable's name of readBytes. */
    public byte[] encodeKey(Object value, String charset) throws SQLException {
        return readBytes(value, charset);
    }

    /**
     * The width of the record number that follows the key in a sorted entry of a bulk build
     * (DbfTable.reindex: an entry is the key, keyLength bytes, then the record number).
     */
    public short getKeyLength() {
        return 4;
    }

    /**
     * Fills the index from entries sorted by key (key bytes and record number each), writing the
     * tree from scratch; IndexBase's name (its RecordSource is the sorted entry buffer).
     */
    public abstract void writeRow(BinaryWriter entries) throws SQLException;

    /**
     * Empties the index (ZAP, and before a rebuild): a bulk build from no entries writes an empty
     * tree, then the header and the root are read again. Formats whose bulk build does not write
     * the whole tree (MDX tags) override it.
     */
    public void clear() throws SQLException {
        BinaryWriter none = new BinaryWriter(null, keyLength + 4, keyLength, null, null, null, 4, null, null,
                null, session, charset);
        clearPages();
        writeRow(none);
        refresh();
    }

    /** DbfTable's name of writeRow. */
    public void load(BinaryWriter entries) throws SQLException {
        writeRow(entries);
    }

    /**
     * The SQL type of the key expression's values (IndexBase2 calls it getSqlType).
     */
    public int getType() {
        return JdbcTypes.getDataType(getName());
    }

    // The index as a searchable operand of the query compiler (QueryExpression), as IndexBase2
    // does it for its files: a condition of one operator on the key (SingleKeyEncoder) is taken
    // when its values encode to key bytes, and the source it gives is the record numbers of the
    // matching keys, in key order.

    protected boolean accepts(ColumnData stats, String charset) throws SQLException {
        if (!(stats instanceof SingleKeyEncoder) || stats.keys.length != 1) {
            return false;
        }
        SingleKeyEncoder condition = (SingleKeyEncoder) stats;
        Object value = OperatorExpr.convertOperand(condition.operator, condition.values[0], getCollation(), charset);
        switch (condition.operator) {
        case 1071: { // LIKE: the pattern's fixed prefix bounds the keys, the pattern tests them
            byte[] bound;
            if (value instanceof byte[]) {
                bound = (byte[]) value;
            } else {
                String pattern = value == null ? "" : com.dorlafen.aggregate.ValueConverter.toStr(value, charset);
                int wild = 0;
                while (wild < pattern.length() && pattern.charAt(wild) != '%' && pattern.charAt(wild) != '_') {
                    wild++;
                }
                String prefix = pattern.substring(0, wild);
                int length = StringUtils.encode(prefix, charset).length;
                // the prefix as key bytes (through the collation), without the key's padding
                bound = length == 0 ? new byte[0] : readBytes(prefix, charset);
                if (bound.length > length) {
                    bound = com.dorlafen.global.ArrayUtils.subArray(bound, 0, length);
                }
            }
            condition.encoded = new byte[][] { bound };
            return true;
        }
        case 1078: // BETWEEN: an empty range matches nothing
        case 1081: // IN
            Object[] values = IndexBase2.listOperands(condition.operator, (Object[]) value);
            if (condition.operator == 1078) {
                Object ordered = ExprFactory.evaluate(1034, values[0], values[1], getCollation(), charset);
                if (!(ordered instanceof Boolean) || !((Boolean) ordered).booleanValue()) {
                    return false;
                }
            } else if (values.length == 0) {
                return false;
            }
            condition.encoded = new byte[values.length][];
            for (int i = 0; i < values.length; i++) {
                condition.encoded[i] = readBytes(values[i], charset);
            }
            // the nodes binary-search an IN list's keys
            if (condition.operator == 1081 && values.length > 1) {
                com.dorlafen.global.ArrayUtils.sortKeys(condition.encoded, charset);
            }
            return true;
        case 1091:
        case 1093:
            condition.encoded = new byte[1][];
            return true;
        default:
            condition.encoded = new byte[][] { readBytes(value, charset) };
            return true;
        }
    }

    protected ValueSource createSource(CursorSource core, Condition op, ColumnData stats, String name, Session db,
            String cond) throws SQLException {
        SingleKeyEncoder condition = (SingleKeyEncoder) stats;
        LongList rows = new LongList(5L);
        // a search: a shared lock (a file opened for reading can take no other)
        LobResource lock = openCursor(lockType, true, db.lockTimeout);
        try {
            indexNode.collectMatches(rows, condition.encoded, condition.operator,
                    condition.operator == 1071 ? likeOperands(condition.values[0], db.charset) : condition.values[0],
                    keyLength);
        } finally {
            LobResource.release(lock);
        }
        return new RowSet(name, rows, isDescending() ? 85 : 84);
    }

    // The index as the engine's index choice reads it (SchemaInfo; QueryExpression answers the
    // names and ranks of its parts), as IndexBase2 answers it for its files.

    /**
     * Names the key as the one searchable part of the index, by the text of the parsed (bound)
     * key expression, so that a condition on that column expression finds the index (IndexBase2's
     * buildValues for a key of one part; IndexFileSet calls it when it opens the file).
     */
    public void buildValues(com.dorlafen.global.ObjectArrayList derived, Session session) throws SQLException {
        Object key = getName();
        if (key == null) {
            return;
        }
        String signature = com.dorlafen.expr.ExprFactory.appendTo(new StringBuffer(), key).toString();
        nameIndex = new com.dorlafen.global.ArraySlice(4, true);
        nameIndex.put(signature, 0);
        setColumnNames(new String[] { signature });
        setColumnCount(1);
    }

    /** The key parts: 1 once the key is named (buildValues), else 0. */
    public int getRowCount() {
        return getColumnCount();
    }

    /** The size of a key part: the key's width. */
    public int getIntValue(int part) {
        return columnWidths != null && part < columnWidths.length ? columnWidths[part] : keyLength;
    }

    /*
     * An operand over one key part (IndexedOperand, a Searchable of the part): a value encoded as
     * the bytes of that part (its width), and the rows of a condition on it, which the index
     * answers as for its whole key.
     */
    public byte[] encode(int part, Object value, String charset) throws SQLException {
        return formatValue(getIntValue(part), value, charset);
    }

    public ValueSource resolveAt(CursorSource core, int part, Condition condition, Object entry, String name,
            Session session, String query) throws SQLException {
        return resolveExpression(core, condition, entry, name, session, query);
    }

    public int getNullable(int colNo) {
        return colNo;
    }

    /** The index's text (DbMetaAccess.text, beside its label, the name): the key expression. */
    public String getSchemaName() {
        return expression;
    }

    public IndexOptimizer getIndexInfo() throws SQLException {
        return new IndexOptimizer(this, getRowCount() == 0 ? 1 : getRowCount());
    }
}
