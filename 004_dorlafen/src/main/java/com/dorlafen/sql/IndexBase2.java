/*
 * Shared base for file-backed key indexes that turns a row value or a search condition into the
 * fixed-width key bytes the node store compares, then asks that store (the store field) to insert,
 * delete or collect matching row numbers. Index expressions are parsed once into key and filter
 * nodes (applyExpression), and buildValues then splits the key into typed parts whose offsets and
 * widths, kept in plan, drive later condition encoding (accepts, encodeValue) and matching
 * (createSource, buildFilterFromBytes). Searches that read the file lock it first through
 * openCursor, which may refresh the cached pages and nodes. The flags2 bits choose growth past the
 * 2GB limit (flag one) and scaled node offsets (flag two).
 */
package com.dorlafen.sql;

import com.dorlafen.util.CharScanner;
import com.dorlafen.transfer.AccessMode;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.PageContext;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.expr.Constant;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.FunctionNode;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.global.TypedValue;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteConverter;
import com.dorlafen.global.LongList;
import com.dorlafen.global.Platform;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.PredicateOps;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ScanCallback;
import com.dorlafen.global.StringUtil;

import java.sql.SQLException;
import java.sql.Types;

public abstract class IndexBase2 extends IndexBase implements SchemaInfo {

    public abstract int getSqlType();


    /**
     * Gives the SQL type of each key part: for 2003 (java.sql.Types.ARRAY) the key node is an
     * array of part expressions and each gets its own JDBC type; any other type is a single-part
     * key, returned as a one-element array.
     */
    protected static int[] sqlTypesOf(IndexBase2 index) {
        int[] types;
        int t = index.getSqlType();
        if (t == 2003) {
            Object[] exprs = (Object[]) index.getKeyNode();
            types = new int[exprs.length];
            for (int i = 0; i < exprs.length; i++) types[i] = JdbcTypes.getDataType(exprs[i]);
        } else {
            types = new int[]{t};
        }
        return types;
    }

    /**
     * The key length under the name the IDX nodes (BPlusTreeNode) read it by; the IDX file
     * (DataFile) sets it with keyLength when it reads its header.
     */
    public int keySize;

    /**
     * Bit set of FLAG_ONE and FLAG_TWO; read through isFlagOneSet and isFlagTwoSet and changed
     * only by setFlags, setFlagOne and setFlagTwo.
     */
    private int flags2 = 0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;

    /* BitmapIndexNode's names for PageCacheBase's node cache (getPage/putPage). */
    public IndexNode lookupNode(IndexNode parent, long nodeId) {
        return getPage(parent, nodeId);
    }

    public void cacheNode(IndexNode node) {
        putPage(node);
    }

    public int getFlags() {
        return flags2;
    }

    /**
     * How the keys are kept: 1 any key, 2 unique (the nodes drop a duplicate silently), 4 a
     * candidate key (a duplicate is refused with an error); DataFile sets it from its header.
     */
    private int storageMode = 1;

    public void setStorageMode(int mode) {
        storageMode = mode;
    }

    public int getStorageMode() {
        return storageMode;
    }

    /** Whether a key may stand once only (storage mode 2 or 4). */
    public boolean isUnique() {
        return storageMode == 2 || storageMode == 4;
    }

    /*
     * StatementExecutor's names (it fills a file-backed temporary index): the charset the keys
     * are encoded with (the file's label), the key's SQL type (2003 for a key of several parts) and
     * the SQL type of each key part.
     */
    public String getCharset() {
        return label;
    }

    public int getKeyType() {
        return getSqlType();
    }

    public int[] getColumnTypes() {
        return sqlTypesOf(this);
    }

    /** The index's name (a temporary index build names its sort by it). */
    public String getFileName() {
        return getIndexName(label);
    }

    /** Drops the cached pages before the entries are loaded anew (reset, then load = writeRow). */
    public void reset() {
        clearPages();
    }

    public void load(com.dorlafen.aggregate.BinaryWriter source) throws SQLException {
        writeRow(source);
    }

    /** Bytes of a pointer inside a node (the nodes' getPageSize), as the entry layouts add it. */
    public short getPointerSize() {
        // The page size is narrowed to a short here, so a value above Short.MAX_VALUE would wrap.
        return (short) getPageSize();
    }

    public void setFlags(int flags) {
        flags2 = flags;
    }

    public AbstractIndexNode getStore() {
        return store;
    }

    /**
     * What a node's file offset is divided by when the file stores node numbers scaled (flag two):
     * the node (block) size, so that a node's offset, always a multiple of it, round-trips.
     */
    public int getDivisor() {
        return getBucketSize();
    }

    /**
     * With flag two set, a stored node number is multiplied back to a file offset; for example, a
     * divisor of 512 turns a stored 2 into offset 1024. Without the flag the value passes through
     * unchanged, as in each scale method below.
     */
    public long scaleUpLong(long value) {
        if (isFlagTwoSet()) value *= getDivisor();
        return value;
    }

    public int scaleUpInt(int value) {
        if (isFlagTwoSet()) value *= getDivisor();
        return value;
    }

    /**
     * Divides before narrowing to int, so with flag two an offset above the int range can still
     * fit once scaled down; without the flag a value above Integer.MAX_VALUE is simply truncated
     * by the cast.
     */
    public int scaleDownToInt(long value) {
        if (isFlagTwoSet()) value /= getDivisor();
        return (int) value;
    }

    public int scaleDownInt(int value) {
        if (isFlagTwoSet()) value /= getDivisor();
        return value;
    }

    /**
     * Reads a 4-byte node number from a buffer and returns it as a file offset; writeScaledInt is
     * its inverse.
     */
    public int readScaledInt(byte[] buffer, int offset) {
        return scaleUpInt(ByteConverter.getInt(buffer, offset, 4));
    }

    public void writeScaledInt(int value, byte[] buffer, int offset) {
        ByteConverter.putInt(scaleDownInt(value), buffer, offset, 4);
    }

    /**
     * Static form for callers holding only the flag bits and divisor; it still writes 4 bytes, so
     * the scaled value must fit in that width.
     */
    public static void writeScaledLong(long value, byte[] buffer, int offset, int flags, int divisor) {
        if (isFlagTwo(flags)) value /= divisor;
        ByteConverter.putLong(value, buffer, offset, 4);
    }

    public long seekKey(byte[] key) throws SQLException {
        return store.findIndex(key);
    }

    public abstract void advance() throws SQLException;

    /**
     * Clears cached pages and calls advance(), keeping the parsed key and filter nodes across it
     * and putting them back afterwards so that advance() cannot leave them changed.
     */
    public void refresh() throws SQLException {
        clearPages();
        Object exprs = getKeyNode();
        Object values = getFilterNode();
        advance();
        setKeyNode(exprs);
        setFilterNode(values);
    }

    public abstract boolean seekNext(boolean forward) throws SQLException;

    public abstract long getSize() throws SQLException;

    public abstract void setLimit(int limit) throws SQLException;

    /**
     * Reserves a new block of headerSize bytes at the end of the file and returns its offset. The
     * current length is first rounded up to a multiple of headerSize: a 1000-byte file with
     * 512-byte blocks becomes offset 1024, and the file is extended to end at byte 1535. Unless
     * flag one is set, an offset that would pass Integer.MAX_VALUE is refused.
     */
    protected synchronized int allocateSpace(int headerSize) throws SQLException {
        int size = (int) getCurrentPage().length();
        if (size % headerSize != 0) size += headerSize - (size % headerSize);
        if (!isFlagOneSet() && size > Integer.MAX_VALUE - headerSize) {
            throw SQLState.SQLException("Index file "
                    + getCurrentPage() + " can't beyond a maximum file size of 2GB.", 786950);
        }
        getCurrentPage().extend(size + headerSize - 1, 0);
        return size;
    }

    /**
     * The charset the keys are encoded with, also the source of the index name (getFileName).
     */
    protected String label = null;
    public byte[] headerBytes;
    /**
     * Node store behind every key insert, delete and search of this index.
     */
    protected AbstractIndexNode store = null;
    /**
     * Key parts found by buildValues; getRowCount reports their number, 0 before buildValues runs.
     */
    private Object[] values;
    /**
     * Offsets, widths and per-part reversed flags of the key parts, built by buildValues and read
     * when conditions are encoded.
     */
    public KeyLayout plan;

    protected IndexBase2(PageContext[] pages, int numericSpecified, long pageOffset, byte[] desc, int fid,
                         Session conn, String label) throws SQLException {
        // The superclass flag is true when Java is older than 14 or the page is not a
        // RandomAccessStore, and locked is set to its exact negation, so only one of the two ways
        // of locking is in use.
        super(pages, numericSpecified, fid,
                Platform.JAVA_VERSION_CODE < 14 || !(pages[numericSpecified] instanceof RandomAccessStore),
                conn);
        locked = Platform.JAVA_VERSION_CODE >= 14 && (pages[numericSpecified] instanceof RandomAccessStore);
        this.pageOffset = pageOffset;
        setIndexName(desc);
        this.label = label;
    }

    public boolean locked;
    protected LobResource lock;
    /**
     * pageOffset is the index's start in the file, given to the constructor.
     */
    public long pageOffset = 0, position = 0;

    /**
     * Takes at most one lock per index: nothing happens once lock is held, when the connection
     * mode needs no lock, or when this is not a DataFile. Only operation 1024 locks anything, a
     * single byte at offset rid; any failure to get it is reported as the region being locked by
     * another process.
     */
    public void lockOnAccess(int connMode, int op, long rid) throws SQLException {
        if (lock != null ||
                !AccessMode.needsLock(connMode)) return;
        if (!(this instanceof DataFile)) return;
        switch (op) {
            case 1024:
                try {
                    lock = getCurrentPage().lockRegion(null, rid, 1L, false, 0);
                } catch (SQLException e) {
                    throw SQLState.SQLException("Failed to lock "
                            + getCurrentPage() + " since it has been locked by another process",
                            721152);
                }
                break;
        }
    }

    /**
     * Maps each type code to a size limit; a code not listed gives 0.
     */
    public long getMaxSize(int type) {
        switch (type
                ) {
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
     * Maps each type code to an element size; codes not listed get 512.
     */
    public int getElementSize(int type) {
        switch (type
                ) {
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
     * True when every char is a letter or digit; an empty string returns true, though the caller
     * only passes a non-empty prefix.
     */
    private static boolean isAlphanumeric(String s) {
        for (int i = 0; i < s.length(); i++)
            if (!Character.isLetterOrDigit(s.charAt(i))) return false;
        return true;
    }

    /**
     * Parses the key and filter expressions into nodes. With flag one set both go straight to the
     * parser in mode 1; otherwise each is first stripped of field qualifiers and handed to
     * parseIndexExpression's retrying parse.
     */
    protected void applyExpression(String args, boolean indexWithFieldToken) throws SQLException {
        try {
            if (isFlagOneSet()) {
                int op = 96;
                if (expression != null)
                    setKeyNode(ExpressionParser.parse(1, expression, op, args));
                if (filter != null)
                    setFilterNode(ExpressionParser.parse(1, filter, op, args));
                return;
            }
            if (expression != null) {
                String expr = expression;
                // Removes every "FIELD->", then a leading alphanumeric qualifier with its arrow,
                // so "CUST->NAME" becomes "NAME"; a prefix holding other chars, such as a space,
                // is left in place.
                if (indexWithFieldToken) {
                    if (expr.indexOf("FIELD->") >= 0)
                        expr = StringUtil.replace(expr, "FIELD->", "");
                    int j = expr.indexOf("->");
                    if (j > 0) {
                        if (isAlphanumeric(expr.substring(0, j)))
                            expr = StringUtil.replace(expr,
                                    expr.substring(0, j + 2), "");
                    }
                }
                setKeyNode(parseIndexExpression(expr, args));
            }
            if (filter != null) {
                String expr = filter;
                if (indexWithFieldToken) {
                    if (expr.indexOf("FIELD->") >= 0)
                        expr = StringUtil.replace(expr, "FIELD->", "");
                    int j = expr.indexOf("->");
                    if (j > 0) {
                        if (isAlphanumeric(expr.substring(0, j)))
                            expr = StringUtil.replace(expr,
                                    expr.substring(0, j + 2), "");
                    }
                }
                setFilterNode(parseIndexExpression(expr, args));
            }
        } catch (SQLException e) {
            // Names the key expression when the key node was never set, otherwise the filter, and
            // chains the parser's own error behind this one.
            SQLException e0 = SQLState.SQLException(
                    "Can't parse index expression "
                            + (getKeyNode() == null ? expression
                            : filter), 270336);
            e0.setNextException(e);
            throw e0;
        }
    }

    /**
     * Tries to parse the expression, and on each failure rewrites it and tries again: '#' to " !=
     * ", dotted operators from a table, '!' and '#' one by one, "=>" and "=<" reversed and quote
     * pairs, "->" to ".", and last the whole text quoted. Each stage works on the text left by the
     * stage before, and if every retry fails the first parse's exception is thrown.
     */
    protected static Object parseIndexExpression(String expr, String args) throws SQLException {
        int op = 96;
        try {
            // The test is "> 0", so a '#' at the very start is left for the later single-character
            // pass.
            if (expr.indexOf("#") > 0)
                expr = StringUtil.replace(expr, "#", " != ");
            return ExpressionParser.parse(
                    2, expr, op, args);
        } catch (SQLException e) {
            StringBuffer sb = new StringBuffer(expr.length());
            char[][] operators = new char[][]{};
            for (int i = 0; i < expr.length(); i++) {
                // A dot with at least two chars after it is checked against each table entry,
                // comparing from the entry's second char with lowercase input folded to upper
                // case.
                if (expr.charAt(i) == '.' && i < expr.length() - 2) {
                    int j;
                    for (j = 0; j < operators.length; j++) {
                        // Try to see if the operator can be found starting from ith
                        // character.
                        char c;
                        if (i < expr.length() + 1 - operators[j].length) {
                            // Compare until where its not matching
                            int k;
                            for (k = 1; k < operators[j].length; k++) {
                                c = expr.charAt(i + k);
// To ignore the case, convert everything to upper case.
                                if (c >= 'a' && c <= 'z')
                                    c -= 32;
                                if (c != operators[j][k]) break;
                            }
                            if (k == operators[j].length) break;
                        }
                    }
                    // We found one of the operators
                    if (j < operators.length) {
                        // Literal. append true/false
                        if (operators[j].length == 3) {
                            if (operators[j][1] == 'T')
                                sb.append("true");
                            else
                                sb.append("false");
                        }
                        // Join operator. append the operator
                        else {
                            sb.append(' ');
                            sb.append(operators[j],
                                    1, operators[j].length - 2);
                            sb.append(' ');
                        }
                        // Skips the rest of the matched entry; the loop's own increment steps past
                        // its last char.
                        i += operators[j].length - 1;
                    }
// Nothing related is present , just append the char '.'
                    else sb.append(expr.charAt(i));
                } else sb.append(expr.charAt(i));
            }
            expr = sb.toString();
            try {
                return ExpressionParser.parse(2,
                        expr, op, args);
            } catch (SQLException e1) {
                sb = new StringBuffer(expr.length());
// Apply specialized parsing for ! and #.
                for (int i = 0; i < expr.length(); i++) {
                    // A '!' not followed by '=' becomes NOT, so "!=" survives; a '!' as the last
                    // char is kept as is.
                    if (expr.charAt(i) == '!') {
                        if ((i < expr.length() - 1) &&
                                (expr.charAt(i + 1) != '='))
                            sb.append(" NOT ");
                        else
                            sb.append(expr.charAt(i));
                    } else if (expr.charAt(i) == '#') {
                        // A '#' anywhere but the last position becomes " != ".
                        if ((i < expr.length() - 1))
                            sb.append(" != ");
                        else
                            sb.append(expr.charAt(i));
                    } else
                        sb.append(expr.charAt(i));
                }
                expr = sb.toString();
                try {
                    return ExpressionParser.parse(2,
                            expr, op, args);
                } catch (SQLException e2) {
                    try {
                        int i = expr.indexOf("=>");
                        if (i > 0) {
                            expr = StringUtil.replace(expr, "=>",
                                    ">=");
                        }
// Fix any syntax problems arising from symbols being present in the
// field name.
                        i = expr.indexOf("=<");
                        if (i > 0)
                            expr = StringUtil.replace(expr, "=<",
                                    "<=");
                        int startIndex = 0;
                        char[] exprAry = expr.toCharArray();
                        // Walks begin and end positions from the scanner and turns each pair into
                        // double quotes, stopping when no end is found or the pair is out of
                        // order.
                        do {
                            int begin = CharScanner.indexOf(exprAry, startIndex,
                                    new char[]{});
                            int end = CharScanner.indexOf(exprAry, startIndex,
                                    new char[]{});
                            if (begin >= end)
                                break;
                            if (end < 0)
                                break;
                            exprAry[end] = exprAry[begin] = '"';
                            startIndex = end + 1;
                        } while (startIndex < exprAry.length);
                        expr = new String(exprAry);
                        return ExpressionParser.parse(
                                2, expr, op, args);
                    } catch (SQLException e3) {
                        try {
// Try alternate syntax for path level navigation.
                            return ExpressionParser.parse(
                                    2, StringUtil.replace(expr, "->", "."), op, args);
                        } catch (SQLException e4) {
// Quote the whole expression as a field name when it contains no spaces.
                            try {
                                // Only an expression without spaces is wrapped in quotes as one
                                // field name; otherwise this last try parses the text unchanged.
                                if (expr.indexOf(' ') < 0)
                                    expr = "\"" + expr + "\"";
                                return ExpressionParser.parse(
                                        2, expr, op, args);
                            } catch (SQLException e5) {
                            }
                        }
                    }
                }
            }
// Throw the original exception
            throw e;
        }
    }

    /* IndexBase's key operations, the same for every file of this form (BTreeIndexFile, DataFile). */

    /** A value as the key bytes of this file (PageCacheBase's search encoding). */
    public byte[] readBytes(Object value, String charset) throws SQLException {
        return toBytes(value, charset);
    }

    public long locateKey(byte[] key) throws SQLException {
        return store.findIndex(key);
    }

    public boolean insertKey(Object key, long recno, String cds) throws SQLException {
        return insertEntry(key, recno, cds);
    }

    public boolean removeKey(Object key, long recno, String cds) throws SQLException {
        return deleteEntry(key, recno, cds);
    }

    /**
     * Encodes the key and adds its row pointer under the index lock; dirty nodes are flushed even
     * when insert throws.
     */
    public synchronized boolean insertEntry(Object obj, long pointer, String p) throws SQLException {
        try {
            return store.insert(toBytes(obj, p
            ), pointer);
        } finally {
            store.flushDirty();
        }
    }

    /**
     * Removal goes through the store's setBit with the same encoding and the same flush in
     * finally.
     */
    public synchronized boolean deleteEntry(Object obj, long pointer, String table) throws SQLException {
        try {
            return store.setBit(toBytes(obj,
                    table), pointer);
        } finally {
            store.flushDirty();
        }
    }

    /**
     * A type of 0 stands for the index's own key length. Encoding errors are rethrown with the
     * index expression in the message and the cause chained.
     */
    public byte[] computeIndexValue(int type, Object object, String database) throws SQLException {
        try {
            if (type == 0) type = keyLength;
            return computeKeyBytes(type, object, database
            );
        } catch (SQLException e) {
            throw SQLState.setNextException("Failed to calculate index "
                    + "value for index expression " + expression, e);
        }
    }

    /**
     * Compares length bytes of a stored key with a search key as unsigned bytes: the keys are
     * encoded (computeKeyBytes) so that this order is the key order. The nodes call it on their
     * file; a file with a collation compares through it instead.
     */
    public int compareKey(byte[] keys, int offset, int length, byte[] key) {
        return ArrayUtils.compare(keys, offset, length, key, 0, key.length);
    }

    /** Compares a whole stored key with a search key. */
    public int compareKey(byte[] keys, int offset, byte[] key) {
        return compareKey(keys, offset, keyLength, key);
    }

    /**
     * Whether the keys themselves are stored in descending order, so that a scan's stop and skip
     * bits swap; these files keep a descending tag's keys ascending and flag it instead.
     */
    public boolean isDescending() {
        return false;
    }

    public byte[] toBytes(Object object, String db) throws SQLException {
        return computeKeyBytes(keyLength, object, db);
    }

    protected abstract byte[] computeKeyBytes(int type, Object value,
                                              String database) throws SQLException;

    /**
     * Counts the key parts found by buildValues, 0 before it runs.
     */
    public int getRowCount() {
        return values == null ? 0 : values.length;
    }

    public int getColumnType(int colNo) {
        return colNo;
    }

    public int getNullable(int colNo) {
        return colNo;
    }

    /**
     * Passes at least 1 as the part count, so an index whose parts were never built still looks
     * like one part.
     */
    public IndexOptimizer getIndexInfo() throws SQLException {
        return new IndexOptimizer(this, getRowCount() == 0 ?
                1 : getRowCount());
    }

    /**
     * Describes the key's parts and registers extra search paths in p. A VARCHAR or ARRAY key is
     * split into parts laid end to end: widths 10, 8 and 4 give offsets 0, 10 and 18. Splitting
     * stops at the first part that is not a VARCHAR value or has no width, and only the parts
     * before it are kept. Any other key is one part of the whole key length.
     */
    public void buildValues(ObjectArrayList p, Session conn) throws SQLException {
        // The label holds the key expression, or the filter and the expression joined by a comma.
        setLabel(filter == null ? expression : filter + " , " + expression);
        int[] offsets, lengths;
        if (getSqlType() == Types.VARCHAR || getSqlType() == Types.ARRAY) {
            if (getSqlType() == Types.VARCHAR) {
                ObjectArrayList al = new ObjectArrayList();
                // A VARCHAR key is split at operator 1051 into its operands; an ARRAY key node is
                // already the array of parts.
                collectValues(al, getKeyNode());
                values = al.toArray();
            } else
                values = (Object[]) getKeyNode();
            // Maps each part's text to its position, so a condition naming a part can find its
            // offset.
            nameIndex = new ArraySlice(values.length << 2, true);
            offsets = new int[values.length];
            lengths = new int[values.length];
            String[] strExprs = new String[values.length];
            StringBuffer sb = new StringBuffer();
            int currOffset = 0, i;
            for (i = 0; i < values.length; i++) {
                Object obj = values[i];
                if (!(obj instanceof TypedValue) ||
                        ((TypedValue) obj).getJdbcType() != Types.VARCHAR) {
                    values = ArrayUtils.resize(values, i);
                    strExprs = ArrayUtils.resize(strExprs, i);
                    break;
                }
                lengths[i] = ExprFactory.columnWidth(obj, ((TypedValue) obj).getJdbcType(), getContext(),
                        conn.charset);
                if (lengths[i] <= 0) {
                    values = ArrayUtils.resize(values, i);
                    break;
                }
                offsets[i] = currOffset;
                currOffset += lengths[i];
                if (i > 0) sb.append('+');
                strExprs[i] = ExprFactory.appendTo(new StringBuffer(), obj).toString();
                nameIndex.put(strExprs[i], i);
                sb.append(strExprs[i]);
                // A prefix index is added for every leading run of at least two parts that leaves
                // at least one part out, and only without a filter; with three parts, at i = 1 it
                // covers "a+b" and the first 18 bytes in the widths example. The bound is the
                // key's full length (values.length) before any truncation.
                if (i < values.length - 1 && i > 0 && getFilterNode() == null) {
                    p.add(new PrefixIndex(this, currOffset,
                            sb.toString()));
                }
            }
            // Trims offsets and lengths to the number of parts kept.
            if (values.length < offsets.length) {
                offsets = ArrayUtils.resize(offsets, 0, values.length,
                        values.length);
                lengths = ArrayUtils.resize(lengths, 0, values.length,
                        values.length);
            }
            setColumnNames(strExprs);
            // Without a filter, a key that is function 61 over a column constant no wider than the
            // key also gets a function index, with the mode taken from the third argument when
            // that is a Number and 0 otherwise.
            if (getFilterNode() == null &&
                    getKeyNode() instanceof FunctionNode) {
                FunctionNode fun = (FunctionNode) getKeyNode();
                if (fun.getFunctionId() == 61 &&
                        fun.getArgument(0) instanceof Constant) {
                    Constant constant = (Constant) fun.getArgument(0);
                    if (constant.getValue() instanceof Column &&
                            ((Column) constant.getValue()).getLength() <= keyLength) {
                        String signature = ExprFactory.appendTo(new StringBuffer(), constant).
                                toString();
                        int mode = 0;
                        if (fun.getArguments().length >= 3 && fun.getArgument(2) instanceof Number)
                            mode = ((Number) fun.getArgument(2)).intValue();
                        p.add(new FunctionIndex(this, mode, signature));
                    }
                }
            }
        } else {
            values = new Object[]{getKeyNode()};
            nameIndex = new ArraySlice(values.length << 2, true);
            offsets = new int[]{0};
            lengths = new int[]{keyLength};
            String signature = ExprFactory.appendTo(new StringBuffer(), getKeyNode()).
                    toString();
            nameIndex.put(signature, 0);
            setColumnNames(new String[]{signature});
        }
        setColumnCount(values.length);
        // Reversed flags start all false; they are set only when the first descending flag is true
        // and isDescending() is, which in this class it is not.
        plan = new KeyLayout(new boolean[offsets.length],
                offsets, lengths);
        if (descending[0] && isDescending()) {
            for (int i = 0; i < plan.reversed.length; i++) {
                plan.reversed[i] = true;
            }
        }
    }

    /**
     * Flattens a tree of operator 1051 into its leaves in left-to-right order: (a op b) op c adds
     * a, b, c. Any other node is added whole.
     */
    private static void collectValues(ObjectArrayList cv, Object object) {
        if (object instanceof OperatorExpr &&
                ((OperatorExpr) object).operator == 1051) {
            collectValues(cv, ((OperatorExpr) object).left);
            collectValues(cv, ((OperatorExpr) object).right);
        } else cv.add(object);
    }

    /**
     * A column condition is handled by the superclass; any other condition is encoded against the
     * full key length here.
     */
    protected ValueSource buildExpression(CursorSource core, Condition fc,
                               Object condition, String db, Session conn,
                               String alias) throws SQLException {
        if (condition instanceof ColumnData) {
            return super.buildExpression(core, fc, condition, db, conn, alias);
        }
        return buildFilterByValue((AbstractTable) core, keyLength, fc,
                condition, db, conn, alias);
    }

    /**
     * Encodes a condition's values into key bytes ahead of the search and reports whether it can
     * match. A single-key condition encodes its one value; several keys under one operator are
     * each encoded at their own width and concatenated into one key from the first byte array of
     * each. A keyed condition encodes each value at the width of the part it names, with its own
     * operator. Any null encoding means no row can match and gives false.
     */
    protected boolean accepts(ColumnData cc, String database) throws SQLException {
        if (cc instanceof SingleKeyEncoder) {
            SingleKeyEncoder dpc = (SingleKeyEncoder) cc;
            int op = dpc.operator;
            if (dpc.keys.length == 1) {
                Object value = OperatorExpr.convertOperand(op,
                        dpc.values[0], getContext(), database);
                dpc.encoded = encodeValue(this,
                        plan.lengths[0], op, value, database);
                return dpc.encoded != null;
            }
            ByteArrayBuilder baos = new ByteArrayBuilder();
            for (int i = 0; i < dpc.keys.length; i++) {
                Object value = OperatorExpr.convertOperand(op,
                        dpc.values[i], getContext(), database);
                dpc.encoded = encodeValue(this,
                        plan.lengths[i], op, value, database);
                if (dpc.encoded == null) return false;
                baos.write(dpc.encoded[0]);
            }
            dpc.encoded = new byte[][]{baos.toByteArray()};
        } else {
            KeyedValueEncoder cdpc = (KeyedValueEncoder) cc;
            for (int i = 0; i < cdpc.keys.length; i++) {
                Object value = OperatorExpr.convertOperand(cdpc.keyCodes[i],
                        cdpc.values[i], getContext(), database);
                cdpc.encoded[i] = encodeValue(this, plan.lengths[cdpc.keys[i]],
                        cdpc.keyCodes[i], value, database);
                if (cdpc.encoded[i] == null) return false;
            }
        }
        return true;
    }

    /**
     * The values of a BETWEEN (1078) or IN (1081) condition as an index searches them: the
     * engine's operand arrays start with the NOT slot (expr.OperatorExpr: {NOT, low, high},
     * {NOT, item...}; a condition with NOT set never reaches an index), the index takes
     * {low, high} and the items; a single item that is a list or a sub-query's rows is expanded.
     * An array already in the index's form (BETWEEN of two, IN whose first item is not null) is
     * kept.
     */
    public static Object[] listOperands(int op, Object[] values) throws SQLException {
        // BETWEEN with three operands drops the NOT slot: {null, 5, 9} becomes {5, 9}; two
        // operands are kept as they are.
        if (op == 1078) {
            return values.length == 3 ? new Object[] { values[1], values[2] } : values;
        }
        // An IN array that is empty or whose first item is set is already in the index's form.
        if (values.length == 0 || values[0] != null) {
            return values;
        }
        Object[] items = new Object[values.length - 1];
        System.arraycopy(values, 1, items, 0, items.length);
        // For IN {null, x} where x is an array, a collection or a result set, the items come from
        // x, a result set contributing the first column of each of its remaining rows.
        if (items.length == 1) {
            Object one = items[0];
            if (one instanceof Object[]) {
                return (Object[]) one;
            }
            if (one instanceof java.util.Collection) {
                return ((java.util.Collection) one).toArray();
            }
            if (one instanceof java.sql.ResultSet) {
                java.sql.ResultSet rs = (java.sql.ResultSet) one;
                java.util.ArrayList list = new java.util.ArrayList();
                while (rs.next()) {
                    list.add(rs.getObject(1));
                }
                return list.toArray();
            }
        }
        return items;
    }

    /**
     * The bytes a LIKE condition bounds the keys by: the pattern's fixed prefix (the text before
     * its first '%' or '_'), encoded in charset; bytes are taken as that prefix already.
     */
    static byte[] likePrefix(Object value, String charset) throws SQLException {
        // For a string, the prefix runs to the first wildcard: "ab%c" gives "ab", and a pattern
        // starting with '%' or '_', or a null value, gives empty bytes.
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        String pattern = value == null ? "" : com.dorlafen.aggregate.ValueConverter.toStr(value, charset);
        int wild = 0;
        while (wild < pattern.length() && pattern.charAt(wild) != '%' && pattern.charAt(wild) != '_') {
            wild++;
        }
        return com.dorlafen.global.StringUtils.encode(pattern.substring(0, wild), charset);
    }

    /**
     * Turns a condition value into the key bytes the store searches with, or null when nothing can
     * match.
     */
    protected static byte[][] encodeValue(IndexBase2 index, int i, int op, Object value, String database
    ) throws SQLException {
        byte[][] dpv;
        switch (op) {
            case 1081:
            case 1078:
                Object[] objs = listOperands(op, (Object[]) value);
                // BETWEEN is checked with operator 1034 over low and high, and anything but
                // Boolean true means no key can match, so null is returned; an IN with no items
                // also returns null.
                if (op == 1078) {
                    Object obj = ExprFactory.evaluate(1034, objs[0], objs[1],
                            index.getContext(), database);
                    if (!(obj instanceof Boolean) || !((Boolean) obj).booleanValue()) {
                        return null;
                    }
                } else if (objs.length == 0) return null;
                dpv = new byte[objs.length][];
                int j = 0;
                for (j = 0; j < objs.length; j++) {
                    dpv[j] = index.computeIndexValue(i, objs[j], database);
                }
                // IN keys are sorted when there is more than one, so the store meets them in key
                // order.
                if (op == 1081 && objs.length > 1)
                    ArrayUtils.sortKeys(dpv, database);
                break;
            case 1071:
                // The LIKE prefix is encoded at the index width and then cut back to the prefix's
                // length, so only that many bytes bound the search; a 2-byte prefix padded to 10
                // bytes keeps its first 2. When the encoding is not longer than the prefix, null
                // is returned.
                byte[] orig = likePrefix(value, database);
                byte[] myValue = index.computeIndexValue(i, orig, database
                );
                if (myValue instanceof byte[] && orig.length != myValue.length) {
                    if (orig.length >= myValue.length)
                        return null;
                    myValue = ArrayUtils.subArray(myValue, 0,
                            orig.length);
                }
                dpv = new byte[][]{myValue};
                break;
            // Operators 1091 and 1093 carry one null key slot instead of encoded bytes.
            case 1091:
            case 1093:
                dpv = new byte[1][];
                break;
            default:
                dpv = new byte[][]{
                        index.computeIndexValue(i, value, database)};
        }
        return dpv;
    }

    /**
     * Locks the file; with region locking in use it does so while holding the current page's
     * monitor and then, since shouldPrepare asks for it here, refreshes the cache so the search
     * reads current nodes. For a BTreeIndexFile the master, or this index when it has none, is
     * advanced and each of its sub-indexes refreshed in place of the plain refresh.
     */
    public LobResource openCursor(int lockLevel, boolean primaryTable,
                               int waitInterval) throws SQLException {
        if (locked) {
            synchronized (getCurrentPage()) {
                LobResource ps = super.lockFile(lockLevel, primaryTable, waitInterval);
                boolean needsRefresh = shouldPrepare();
                if (needsRefresh) {
                    if (this instanceof BTreeIndexFile) {
                        BTreeIndexFile si = ((BTreeIndexFile) this).master;
                        if (si == null) si = (BTreeIndexFile) this;
                        si.advance();
                        if (si.subIndexes != null) {
                            for (int i = 0; i < si.subIndexes.length; i++) {
                                si.subIndexes[i].refresh();
                            }
                        }
                        needsRefresh = false;
                    }
                }
                if (needsRefresh) refresh();
                return ps;
            }
        } else return super.lockFile(lockLevel, primaryTable, waitInterval);
    }

    protected boolean shouldPrepare() throws SQLException {
        return true;
    }

    /**
     * Encodes the value with the condition's operator and passes the bytes on; the alias is given
     * as the encoding charset.
     */
    protected ValueSource buildFilterByValue(AbstractTable table, int i,
                                          Condition fc, Object value, String database, Session conn,
                                          String alias) throws SQLException {
        return buildFilterFromBytes(table, i, fc, encodeValue(this, i, fc.operator, value, alias),
                fc.operator, fc.right, database, conn);
    }

    /**
     * Builds the row source for an encoded condition. A single-key condition reuses the bytes made
     * by accepts; a keyed condition is matched by the store's optimize over a sub-layout of the
     * named parts while the file is locked.
     */
    protected ValueSource createSource(CursorSource core,
                                 Condition fc, ColumnData cond, String db, Session conn,
                                 String alias) throws SQLException {
        if (cond instanceof SingleKeyEncoder) {
            SingleKeyEncoder dpc = (SingleKeyEncoder) cond;
            int index = 0;
            Object resolvedValue;
            if (dpc.keys.length == 1) {
                // a LIKE pattern goes to the nodes as the {pattern, escape} operands they test keys with
                resolvedValue = dpc.operator == 1071 ? DbfFile.likeOperands(dpc.values[0], alias) : dpc.values[0];
                index += plan.lengths[0];
            } else {
                // Lays the parts' values out as one string at their key offsets, padding with
                // spaces: widths 3 and 5 with values "ab" and "xyz" give "ab xyz", and index ends
                // at 8.
                StringBuffer bifValue = new StringBuffer(index);
                for (int i = 0; i < dpc.keys.length; i++) {
                    for (int k = bifValue.length(); k < index; k++) {
                        bifValue.append(' ');
                    }
                    bifValue.append(
                            OperatorExpr.convertOperand(dpc.operator,
                                    dpc.values[i], 96, alias));
                    index += plan.lengths[i];
                }
                resolvedValue = bifValue.toString();
            }
            return buildFilterFromBytes((AbstractTable) core, index, fc,
                    dpc.encoded, dpc.operator, resolvedValue, db, conn);
        } else {
            KeyedValueEncoder cdpc = (KeyedValueEncoder) cond;
            // 85 marks a descending result, 84 an ascending one, as in buildFilterFromBytes.
            int planType = descending[0] ? 85 : 84;
            KeyLayout subplan = new KeyLayout(
                    plan, cdpc.keys);
            LongList rbs = new LongList(5L);
            // The lock is released in finally so it is dropped even when optimize throws.
            LobResource ps = openCursor(((AbstractTable) core).getLockMode(), true,
                    conn.lockTimeout);
            try {
                store.optimize(rbs, cdpc, subplan);
            } finally {
                LobResource.release(ps);
            }
// Adjust the selectivity hint of text indexes that found matches.
            if (fc.selectivity == 0) {
                if (this instanceof BTreeIndexFile && cdpc.keyCodes[0] !=
                        1093 && rbs.count() != 0) {
                    BTreeIndexFile si = (BTreeIndexFile) this;
                    switch (si.getSqlType()) {
                        case Types.BINARY:
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.LONGVARCHAR:
                            switch (si.collationMode) {
                                case 0:
                                case 1:
                                case 2:
                                    fc.selectivity = 4;
                                    break;
                                default:
                                    fc.selectivity = 3;
                                    break;
                            }
                            break;
                    }
                }
            }
            return new RowSet(db, rbs, planType);
        }
    }

    /**
     * Collects the row numbers whose keys match dpv. Null bytes mean no key can match, so an empty
     * list is returned without locking the file.
     */
    private ValueSource buildFilterFromBytes(AbstractTable table, int i,
                                          Condition fc, byte[][] dpv, int op, Object value,
                                          String database, Session conn) throws SQLException {
        ScanCallback rbs = null;
        if (dpv == null) {
            rbs = new LongList(0L);
        } else {
            LobResource ps = openCursor(table.getLockMode(), true,
                    conn.lockTimeout);
            try {
                boolean isBitMapEligible = false;
                // A bitmap store with one of the listed operators collects into a bit set sized to
                // the row count when the table holds at most 2,000,000 rows; every other case
                // collects into a list of row numbers.
                if (store instanceof BitmapIndexNode) {
                    switch (op) {
                        case 1031:
                        case 1032:
                        case 1033:
                        case 1034:
                        case 1078:
                            isBitMapEligible = table.countRows(false, conn.lockTimeout) <= 2000000;
                            break;
                    }
                }
                if (isBitMapEligible) {
                    rbs = new PredicateOps((int) table.countRows(false, conn.lockTimeout));
                } else {
                    rbs = new LongList(5L);
                }
                store.collectMatches(rbs, dpv, op, value,
                        i);
            } finally {
                LobResource.release(ps);
            }
// Adjust the selectivity hint of text indexes that found matches.
            if (fc.selectivity == 0) {
                // A bit-set result counts as having found rows without being checked.
                if (this instanceof BTreeIndexFile && fc.operator !=
                        1093 && (!(rbs instanceof LongList)
                        || (((LongList) rbs).count() != 0))) {
                    BTreeIndexFile si = (BTreeIndexFile) this;
                    switch (si.getSqlType()) {
                        case Types.BINARY:
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.LONGVARCHAR:
                            switch (si.collationMode) {
                                case 0:
                                case 1:
                                case 2:
                                    fc.selectivity = 4;
                                    break;
                                default:
                                    fc.selectivity = 3;
                                    break;
                            }
                            break;
                    }
                }
            }
        }
        // A bit set is returned as a BitSetResult; a list as a RowSet ordered by the first key
        // part's direction.
        if (rbs instanceof PredicateOps) {
            return new BitSetResult(database,
                    (PredicateOps) rbs);
        } else {
            int type = descending[0] ? 85 : 84;
            return new RowSet(database,
                    (LongList) rbs, type);
        }
    }

    protected boolean isFlagOneSet() {
        return isFlagOne(flags2);
    }

    protected static boolean isFlagOne(int flags2) {
        return (flags2 & FLAG_ONE) != 0;
    }

    /**
     * Besides the bit, this sets the storage mode: 8 when set and 4 when cleared.
     */
    public void setFlagOne(boolean set) {
        if (set) flags2 |= FLAG_ONE;
        else flags2 &= ~FLAG_ONE;
        short mode = 8;
        if (!set) mode = 4;
        setStorageMode(mode);
    }

    protected boolean isFlagTwoSet() {
        return isFlagTwo(flags2);
    }

    public static boolean isFlagTwo(int flags) {
        return (flags & FLAG_TWO) == FLAG_TWO;
    }

    public void setFlagTwo(boolean set) {
        if (set) flags2 |= FLAG_TWO;
        else flags2 &= ~FLAG_TWO;
    }

    /**
     * True for function 61, or an operator 1051 chain whose leftmost operand is that function; the
     * check follows only the left side.
     */
    public static boolean isCallOfKind(Object object) {
        if (object instanceof FunctionNode) {
            return
                    ((FunctionNode) object).getFunctionId() ==
                            61;
        }
        if (object instanceof OperatorExpr) {
            OperatorExpr ael = (OperatorExpr) object;
            if (ael.operator == 1051) {
                return
                        isCallOfKind(ael.left);
            }
        }
        return false;
    }

    /**
     * Returns the bytes unchanged when already long enough; otherwise puts them at the right end
     * of a padLength array and fills the front: {1, 2} to length 4 with 0 gives {0, 0, 1, 2}.
     */
    protected static final byte[] padLeft(byte[] bytes, int padLength, byte padder) {
        if (bytes.length >= padLength) return bytes;
        byte[] padded = new byte[padLength];
        int offset = padLength - bytes.length;
        System.arraycopy(bytes, 0, padded, offset, bytes.length);
        for (int i = 0; i < offset; i++) padded[i] = padder;
        return padded;
    }

    /**
     * Same as padLeft but keeps the bytes at the front and fills the tail: {1, 2} to length 4 with
     * 0 gives {1, 2, 0, 0}.
     */
    protected static final byte[] padRight(byte[] bytes, int padLength, byte padder) {
        if (bytes.length >= padLength) return bytes;
        byte[] padded = new byte[padLength];
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        int offset = padLength - bytes.length;
        for (int i = 0; i < offset; i++) padded[bytes.length + i] = padder;
        return padded;
    }

}
