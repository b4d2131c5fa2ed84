package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ObjectList2;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.Session;
import com.dorlafen.text.StringDecoder;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

/**
 * A compact B-tree index file (CDX form) and each of its tags: the nodes are BTreeIndexNode (keys
 * compressed in the leaves) or, for a bitmap tag, BitmapIndexNode. A compound file starts with a
 * tag directory, itself such a tree, whose keys are the tag names and whose record ids are the
 * positions of the tag headers; each tag keeps the directory as its master. The temporary index
 * of FileIndex is a single tree of this form.
 * <p>
 * Header (512 bytes at the tag's offset): 0 root node, 4 a freed node to reuse (-1 none), 8 change
 * counter (big-endian), 12 key length (2 bytes), 14 options (1 unique, 4 candidate, 8 has a
 * filter, 0x20 compact: set on every tree of this form, 0x80 tag directory), 15 format version (5
 * with neither 1 nor 4: a bitmap tag, one bit per record, BitmapIndexNode), 36 node size (2 bytes, 0: 512), 500 position mode (IndexBase2's flags: 2 positions stored divided by
 * getDivisor), 502 order (bit 1 descending), 506 filter length, 510
 * expression length (each with its terminating zero). The block after the header holds the key
 * expression and then the filter text. Positions and lengths are little-endian, as are the node
 * headers; the keys and the pointers inside a node are big-endian.
 * <p>
 * The other per-file names of this class: BTreeContext (BTreeIndexNode), CollatedIndexBase
 * (AbstractIndexNode, BitmapIndexNode), TextIndex (IndexBase2).
 */
public class BTreeIndexFile extends IndexBase2 {

    protected static final int HEADER_LENGTH = 512;

    /** The tag directory of a compound file, null for the directory itself or a single tree. */
    public BTreeIndexFile master;

    /** The tags of a compound file, on its directory. */
    public BTreeIndexFile[] subIndexes;

    /**
     * 0 machine order (no table), 1 a byte[256] map, 2 a byte[256][2] map; see applyCollation
     * (IndexBase2's selectivity hint reads it as matchMode).
     */
    public int collationMode = 0;

    /** The collation table of a text key, or null for the machine order. */
    public Object collation;

    /** Bytes of a node; an inner node's entry area (nodeSize) follows a 12-byte header, a leaf's
     *  (extendedNodeSize) a 24-byte one. */
    protected int blockSize = HEADER_LENGTH;
    public int nodeSize = HEADER_LENGTH - 12;
    public int extendedNodeSize = HEADER_LENGTH - 24;

    protected int options;
    private long freeNode = -1L;
    private boolean dirty = false;
    private int sqlType = -80298029; // not yet computed

    /**
     * Opens the tree whose header is at offset of pages[pageIndex].
     *
     * @param master the tag directory this tag is listed in, or null
     * @param name the tag name (bytes of the directory key), or null / empty when it has none
     * @param tagNo the tag's number in its file, from 1 (the callers count them; not kept)
     */
    public BTreeIndexFile(PageContext[] pages, int pageIndex, long offset, BTreeIndexFile master, byte[] name,
            int tagNo, Session session, String charset) throws SQLException {
        super(pages, pageIndex, offset, name == null || name.length == 0 ? null : name, 0, session, charset);
        this.master = master;
        advance();
    }

    /** Node size for a key length: 512 while three inner entries fit, else the next multiple. */
    public static int entrySize(int keyLength) {
        int need = 12 + 3 * (keyLength + 8);
        return need <= HEADER_LENGTH ? HEADER_LENGTH : (need + HEADER_LENGTH - 1) / HEADER_LENGTH * HEADER_LENGTH;
    }

    /**
     * Writes an empty tree at offset: the header, the expression block and an empty root leaf.
     *
     * @param mode position mode kept at header byte 500 (2: positions divided by the divisor)
     * @param headerSize bytes before the root node (header + expression block, 1024 at least)
     * @param directory whether the tree is a tag directory (keys are tag names)
     * @param nodeSize bytes of a node
     * @param version format version byte
     */
    public static void create(int mode, long offset, AbstractLobStream stream, long headerSize, boolean unique,
            StatementInfo def, boolean directory, int nodeSize, int version, String charset) throws SQLException {
        if (headerSize < 2 * HEADER_LENGTH) headerSize = 2 * HEADER_LENGTH;
        byte[] header = new byte[HEADER_LENGTH];
        long root = offset + headerSize;
        ByteCodec.writeInt((int) root, header, 0, 4);
        ByteCodec.writeInt(-1, header, 4, 4);
        ByteCodec.writeInt(def.keyLength, header, 12, 2);
        int opts = 0x20;
        if (unique || (def.getFlags() & 2) != 0) opts |= 1;
        else if ((def.getFlags() & 4) != 0) opts |= 4;
        if (def.filter != null) opts |= 8;
        if (directory) opts |= 0x80;
        header[14] = (byte) opts;
        header[15] = (byte) version;
        ByteCodec.writeInt(mode, header, 500, 2);
        if (def.descending != null && def.descending.length > 0 && def.descending[0]) header[502] = 1;
        ByteCodec.writeInt(nodeSize, header, 36, 2);
        byte[] block = new byte[(int) headerSize - HEADER_LENGTH];
        byte[] expr = def.expression == null ? new byte[0] : StringUtils.encode(def.expression, charset);
        byte[] filter = def.filter == null ? null : StringUtils.encode(def.filter, charset);
        if (expr.length + 1 + (filter == null ? 0 : filter.length + 1) > block.length)
            throw SQLState.SQLException("the length of " + def.expression + " expression is over "
                    + (block.length - 2) + " bytes limitation.", 139264);
        ArrayUtils.copyInto(expr, block, 0);
        ByteCodec.writeInt(expr.length + 1, header, 510, 2);
        if (filter != null) {
            ArrayUtils.copyInto(filter, block, expr.length + 1);
            ByteCodec.writeInt(filter.length + 1, header, 506, 2);
        }
        byte[] node = new byte[nodeSize];
        if (isBitmap(version, opts)) {
            // an empty root leaf of bits from record 0
            BitmapIndexNode.writeHeader(node, 3, 0, -1L, -1L);
        } else {
            // an empty root leaf: 3-byte slots with length fields wide enough for the key length
            BTreeIndexNode.writeHeader(node, 3, 0, nodeSize - 24, -1L, -1L, BTreeIndexNode.bitLength(def.keyLength), 3);
        }
        stream.write(offset, header, 0, header.length);
        stream.write(offset + HEADER_LENGTH, block, 0, block.length);
        stream.write(root, node, 0, node.length);
    }

    /**
     * Writes a compound file into page: an empty tag directory at 0, then one tag per definition
     * (its name from StatementInfo's index name), each listed in the directory.
     */
    public static void createCompound(int mode, PageContext page, boolean unique, StatementInfo[] keys,
            Session session, String charset) throws SQLException {
        page.setLength(0L);
        StatementInfo dir = new StatementInfo();
        dir.keyLength = 10;
        create(mode, 0L, page, 2 * HEADER_LENGTH, true, dir, true, HEADER_LENGTH, 1, charset);
        BTreeIndexFile directory = new BTreeIndexFile(new PageContext[] { page }, 0, 0L, null, null, 0, session, charset);
        for (int i = 0; i < keys.length; i++) {
            long offset = directory.getSize();
            // a tag takes three nodes: its header, its expression block and its root
            directory.getSize();
            directory.getSize();
            create(mode, offset, page, 2 * HEADER_LENGTH, unique, keys[i], false, HEADER_LENGTH, 1, charset);
            directory.store.insert(directory.tagKey(keys[i].getIndexName(charset), charset), offset);
            directory.store.flushDirty();
        }
        directory.seekNext(true);
    }

    /**
     * The trees of a file: the tags listed in its directory, or the file's one tree.
     */
    public static BTreeIndexFile[] open(PageContext[] pages, int pageIndex, Session session, String charset)
            throws SQLException {
        BTreeIndexFile first = new BTreeIndexFile(pages, pageIndex, 0L, null, null, 1, session, charset);
        if ((first.options & 0x80) == 0) return new BTreeIndexFile[] { first };
        ObjectList2 names = ((BTreeIndexNode) first.store).getRecords();
        LongList positions = new LongList(names.size());
        first.store.collectAll(positions);
        BTreeIndexFile[] tags = new BTreeIndexFile[names.size()];
        for (int i = 0; i < tags.length; i++) {
            byte[] name = (byte[]) names.get(i);
            int end = name.length;
            while (end > 0 && (name[end - 1] == 0 || name[end - 1] == ' ')) end--;
            tags[i] = new BTreeIndexFile(pages, pageIndex, positions.get(i), first,
                    ArrayUtils.subArray(name, 0, end), i + 1, session, charset);
        }
        first.subIndexes = tags;
        return tags;
    }

    /** A tag name as a directory key: upper case, padded with zero bytes to the key length. */
    protected byte[] tagKey(String name, String charset) throws SQLException {
        byte[] b = StringUtils.encode(name == null ? "" : name.toUpperCase(), charset);
        byte[] key = new byte[keyLength];
        ArrayUtils.copyInto(b, key, 0, Math.min(b.length, keyLength));
        return key;
    }

    /** Reads the header (and the expression block) and makes the root node. */
    public void advance() throws SQLException {
        headerBytes = new byte[HEADER_LENGTH];
        getCurrentPage().read(pageOffset, headerBytes);
        position = ByteCodec.readInt(headerBytes, 0, 4) & 0xffffffffL;
        freeNode = ByteCodec.readInt(headerBytes, 4, 4);
        if (freeNode == 0) freeNode = -1L;
        keyLength = ByteCodec.readInt(headerBytes, 12, 2);
        keySize = keyLength;
        options = headerBytes[14] & 0xff;
        // storage mode (see IndexBase2.isUnique): 4 a candidate key, 2 unique, 1 any key
        setStorageMode((options & 4) != 0 ? 4 : (options & 1) != 0 ? 2 : 1);
        setFlags(ByteCodec.readInt(headerBytes, 500, 2));
        int size = ByteCodec.readInt(headerBytes, 36, 2);
        blockSize = size == 0 ? HEADER_LENGTH : size;
        nodeSize = blockSize - 12;
        extendedNodeSize = blockSize - 24;
        descending = new boolean[] { (headerBytes[502] & 1) != 0 };
        keyLengths = new int[] { keyLength };
        int exprLength = ByteCodec.readInt(headerBytes, 510, 2);
        int filterLength = ByteCodec.readInt(headerBytes, 506, 2);
        if ((options & 0x80) == 0 && exprLength > 1) {
            byte[] block = new byte[exprLength + filterLength];
            getCurrentPage().read(pageOffset + HEADER_LENGTH, block);
            expression = StringDecoder.decode(block, 0, exprLength - 1, label);
            filter = (options & 8) != 0 && filterLength > 1
                    ? StringDecoder.decode(block, exprLength, filterLength - 1, label) : null;
            applyExpression(label, true);
        }
        dirty = false;
        store = isBitmap(headerBytes[15], options) ? (AbstractIndexNode) new BitmapIndexNode(this) : new BTreeIndexNode(this);
    }

    /** A bitmap tag: format version 5 on a tree whose keys are neither unique nor candidate. */
    protected static boolean isBitmap(int version, int options) {
        return version == 5 && (options & 5) == 0;
    }

    /** Writes the header when it changed (the master's too); true when anything was written. */
    public synchronized boolean seekNext(boolean changed) throws SQLException {
        boolean wrote = master != null && master.seekNext(changed);
        if (changed && master == null) {
            ByteCodec.writeIntBE(ByteCodec.readIntBE(headerBytes, 8, 4) + 1, headerBytes, 8, 4);
            dirty = true;
        }
        if (dirty) {
            getCurrentPage().writeAt(pageOffset, headerBytes);
            dirty = false;
            return true;
        }
        return wrote;
    }

    /**
     * A node position: the freed node when there is one, else a new block at the end of the file.
     * The tags of a compound file take their nodes through the directory, which keeps the one
     * freed-node slot of the file.
     */
    public synchronized long getSize() throws SQLException {
        if (master != null) return master.getSize();
        long r;
        if (freeNode == -1L || locked) {
            r = allocateSpace(blockSize);
        } else {
            r = freeNode;
            freeNode = -1L;
            ByteCodec.writeInt(-1, headerBytes, 4, 4);
            dirty = true;
        }
        return r;
    }

    /** Remembers a freed node for the next getSize. */
    public synchronized void setLimit(int node) throws SQLException {
        if (master != null) {
            master.setLimit(node);
            return;
        }
        if (freeNode != node) {
            freeNode = node;
            ByteCodec.writeInt(node, headerBytes, 4, 4);
            dirty = true;
        }
    }

    /** Writes the key and filter texts (expression, filter) into the expression block at once. */
    public void saveHeader() throws SQLException {
        byte[] expr = expression == null ? new byte[0] : StringUtils.encode(expression, label);
        byte[] where = filter == null ? null : StringUtils.encode(filter, label);
        byte[] block = new byte[expr.length + 1 + (where == null ? 0 : where.length + 1)];
        if (block.length > HEADER_LENGTH)
            throw SQLState.SQLException("the length of " + expression + " expression is over "
                    + (HEADER_LENGTH - 2) + " bytes limitation.", 139264);
        ArrayUtils.copyInto(expr, block, 0);
        ByteCodec.writeInt(expr.length + 1, headerBytes, 510, 2);
        if (where != null) {
            ArrayUtils.copyInto(where, block, expr.length + 1);
            headerBytes[14] |= 8;
        } else {
            headerBytes[14] &= ~8;
        }
        ByteCodec.writeInt(where == null ? 0 : where.length + 1, headerBytes, 506, 2);
        getCurrentPage().writeAt(pageOffset + HEADER_LENGTH, block);
        dirty = true;
        seekNext(false);
    }

    /** The root node (FileIndex's name for store). */
    public AbstractIndexNode getIndexNode() {
        return store;
    }

    public int getBucketSize() {
        return blockSize;
    }

    /** Width of a pointer inside a node (the nodes' getPageSize). */
    public int getPageSize() {
        return 4;
    }

    /** Keys of a nullable tree carry a leading marker byte; these files have none. */
    public boolean isNullable() {
        return false;
    }

    public boolean isDescending() {
        return false;
    }

    /** The size of a key part: its width. */
    public int getIntValue(int part) {
        return keyLengths != null && part < keyLengths.length ? keyLengths[part] : keyLength;
    }

    /** The index's text: the key expression. */
    public String getSchemaName() {
        return expression;
    }

    public int getSqlType() {
        if (sqlType == -80298029) {
            sqlType = (options & 0x80) != 0 ? Types.VARCHAR : JdbcTypes.getDataType(getExpression());
        }
        return sqlType;
    }

    /**
     * A search key as stored: through the collation, and, for a whole-key search, padded to the
     * key length with the pad byte. A search of every key (1091/1093) has no key: null.
     */
    public byte[] encodeKey(byte[] raw, boolean wholeKey) {
        if (raw == null) return null;
        byte[] key = applyCollation(raw, collation);
        if (wholeKey && key.length < keyLength) {
            byte[] padded = new byte[keyLength];
            System.arraycopy(key, 0, padded, 0, key.length);
            ArrayUtils.fill(padded, key.length, keyLength - key.length, getPadByte());
            key = padded;
        }
        return key;
    }

    /**
     * Maps text bytes through a collation table: a byte[256] replaces each byte; a byte[256][2]
     * gives two bytes per byte, all first bytes and then all second bytes. Trailing spaces keep
     * their bytes; null is the machine order.
     */
    public static byte[] applyCollation(byte[] bytes, Object collation) {
        if (collation == null) return bytes;
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == ' ') end--;
        if (collation instanceof byte[]) {
            byte[] map = (byte[]) collation;
            byte[] r = ArrayUtils.copyOf(bytes);
            for (int i = 0; i < end; i++) r[i] = map[bytes[i] & 0xff];
            return r;
        }
        byte[][] map = (byte[][]) collation;
        byte[] r = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) r[i] = map[bytes[i] & 0xff][0];
        for (int i = 0; i < bytes.length; i++) r[bytes.length + i] = map[bytes[i] & 0xff][1];
        return r;
    }

    /** Sets the collation of a text key (see applyCollation). */
    public void setCollation(Object table) {
        collation = table;
        collationMode = table == null ? 0 : table instanceof byte[] ? 1 : 2;
    }

    /**
     * The byte a key is padded with, and that a leaf entry's trailing bytes stand for: 0 in the tag
     * directory and for number, date and binary keys, else a space.
     */
    protected byte getPadByte() {
        int t = (options & 0x80) != 0 ? Types.BINARY : getSqlType();
        return JdbcTypes.isNumericType(t) || t == Types.DATE || t == Types.TIME || t == Types.TIMESTAMP
                || t == Types.BINARY || t == Types.VARBINARY || t == Types.LONGVARBINARY ? 0 : (byte) ' ';
    }

    protected void initialize(com.dorlafen.transfer.DatabaseFile file, PageContext page, IndexBase[] others,
            String charSet, AbstractTable tb) throws SQLException {
        page.setLength(0L);
        create(0, 0L, page, 2 * HEADER_LENGTH, false, others[0], false, entrySize(others[0].keyLength), 1,
                charSet);
    }

    public void writeRow(com.dorlafen.aggregate.BinaryWriter source) throws SQLException {
        ((BTreeIndexNode) store).bulkLoad(source);
        seekNext(true);
    }

    /**
     * Key bytes that compare, as unsigned bytes, in the order of the values: text padded with
     * spaces, numbers and dates with the sign bit flipped (negative values inverted).
     */
    protected byte[] computeKeyBytes(int length, Object val, String charSet) throws SQLException {
        int sqlType = getSqlType();
        if (val == null) {
            byte[] ret = new byte[length];
            if (sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR)
                ArrayUtils.fill(ret, getPadByte());
            return ret;
        }
        switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
            // a bitmap tag keeps the bit itself
            if (store instanceof BitmapIndexNode) return new byte[] { CatalogUtils.toBoolean(val, charSet) ? (byte) 1 : 0 };
            return new byte[] { CatalogUtils.toBoolean(val, charSet) ? (byte) 'T' : (byte) 'F' };
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER: {
            int i = CatalogUtils.toInt(val, charSet);
            return ByteCodec.intToBytes(i >= 0 ? i | 0x80000000 : i & 0x7fffffff);
        }
        case Types.BIGINT: {
            long l = CatalogUtils.toLong(val, charSet);
            return ByteCodec.longToBytes(l >= 0 ? l | 0x8000000000000000L : l & 0x7fffffffffffffffL);
        }
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE: {
            byte[] b = ByteCodec.longToBytes(Double.doubleToLongBits(
                    CatalogUtils.toBigDecimal(val, charSet, null).doubleValue()));
            if ((b[0] & 0x80) == 0) b[0] |= 0x80;
            else for (int i = 0; i < b.length; i++) b[i] ^= 0xff;
            return b;
        }
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP: {
            long l = DateUtil.toMillis((Date) CatalogUtils.toDate(val, charSet));
            if (l != 0L) l = (l / 86400000L << 31) + 4702495534168932352L;
            return ByteCodec.longToBytes(l >= 0 ? l | 0x8000000000000000L : ~l);
        }
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY: {
            byte[] b = CatalogUtils.toBytes(val, charSet);
            if (b.length >= length) return ArrayUtils.subArray(b, 0, length);
            byte[] r = new byte[length];
            System.arraycopy(b, 0, r, 0, b.length);
            ArrayUtils.fill(r, b.length, length - b.length, getPadByte());
            return r;
        }
        default:
            throw SQLState.SQLException("Failed to transfer class " + val.getClass().getName() + ": " + val
                    + " to byte[] because data type is " + sqlType + ".", 139264);
        }
    }
}
