/*
 * Shared base for DBF index files: it holds the paged storage files, record counters and key
 * layout, and turns index expression text into parsed key and filter expressions. Subclasses
 * supply initialization, cursor movement and key-byte building, while parseExpressions feeds
 * evalExpression, which retries the parser on rewritten text until one form is accepted.
 * initKeyColumns then builds a where-clause string from the parsed expressions, splits a
 * concatenated key into parts with their offsets and widths, and stores them in keyRange and in
 * the name-to-position map used by the parameter lookup methods. matchKey and matchKeyExact
 * compute key bytes for a value and flush the index store's pending work afterwards, even on
 * error.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.expr.ColumnMetrics;
import com.dorlafen.expr.ColumnNode;
import com.dorlafen.expr.ColumnSource;
import com.dorlafen.expr.EntrySource;
import com.dorlafen.expr.SqlTable;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectIntHashMap;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.sql.CachedKeyCodec;
import com.dorlafen.sql.Cursor;
import com.dorlafen.sql.ExpressionParser;
import com.dorlafen.sql.ParameterOptimizer;
import com.dorlafen.sql.ParameterOwner;
import com.dorlafen.sql.common.ColumnDescriptor2;
import com.dorlafen.storage.Lease;
import com.dorlafen.storage.LockPolicy;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.text.StringUtils;

import java.sql.SQLException;

/**
 * Constructed with true passed to CachedKeyCodec, and acts as its own ParameterOwner: the
 * parameter slots are the key parts gathered in initKeyColumns.
 */
abstract class AbstractDbfIndex extends CachedKeyCodec implements ParameterOwner {
    public byte[] rawData;
    public int recordCount = 0;
    public int position = 0;
    public int dataOffset = 0;
    /**
     * One storage file per slot; currentColumn selects the one used for locking, block allocation
     * and error messages.
     */
    protected PagedStorage[] columns = null;
    protected int currentColumn;
    protected boolean closed;
    /**
     * Set once lockRecord has opened a region; while it is non-null, lockRecord does nothing.
     */
    protected Lease lock;
    protected short type;
    protected String expression = null;
    /**
     * Code page id for the expression; the constructor derives it from the expression text when 0
     * is passed.
     */
    protected short expressionType;
    protected DbfKeyedBase indexStore = null;
    private String whereClause;
    /**
     * Key parts acting as parameters; its length is the value count, which is 0 while it is null.
     */
    private Object[] values;
    /**
     * Per-part flags, start offsets and widths, built by initKeyColumns.
     */
    protected Cursor keyRange;
    /**
     * Maps each key part's text to its position; it stays null unless initKeyColumns handles a key
     * of type 12, and lookupFieldIndex copes with that by returning -1.
     */
    private transient ObjectIntHashMap valueIndex = null;

    /**
     * Right-aligns src in a buffer of len bytes and fills the front with pad; src itself is
     * returned when it is already len bytes or longer. Example: {1,2} at length 4 with pad 0 gives
     * {0,0,1,2}.
     */
    protected static final byte[] padLeft(byte[] src, int len, byte pad) {
        if (src.length >= len) {
            return src;
        }
        byte[] result = new byte[len];
        int padding = len - src.length;
        System.arraycopy(src, 0, result, padding, src.length);
        for (int i = 0; i < padding; i++) {
            result[i] = pad;
        }
        return result;
    }

    /**
     * Mirror of padLeft that keeps src at the front and fills the tail, so {1,2} at length 4 with
     * pad 32 becomes {1,2,32,32}; an input already long enough is returned unchanged.
     */
    protected static final byte[] padRight(byte[] src, int len, byte pad) {
        if (src.length >= len) {
            return src;
        }
        byte[] result = new byte[len];
        System.arraycopy(src, 0, result, 0, src.length);
        int padding = len - src.length;
        for (int i = 0; i < padding; i++) {
            result[src.length + i] = pad;
        }
        return result;
    }

    /**
     * Parses an index expression, retrying with progressively rewritten text
     * when the parser rejects it. The first parser error is rethrown if all
     * attempts fail.
     */
    protected static Object evalExpression(String text, String regId) throws SQLException {
        // Every attempt passes the same flag and regId. Later rewrites work on the text as left by
        // earlier ones, except the '->' replacement, which is tried without being kept.
        int flag = 96;
        try {
            // A '#' is read as not-equal before the first attempt, but only when the first '#' is
            // past position 0, so "A#B" becomes "A != B" while "#A" is left for a later step.
            if (text.indexOf("#") > 0) {
                text = StringCodec.replace(text, "#", " != ");
            }
            return ExpressionParser.parse(2, text, flag, regId);
        } catch (SQLException e) {
            // translate dotted operators
            StringBuffer buf = new StringBuffer(text.length());
            char[][] builtins = {};
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '.' && i < text.length() - 2) {
                    int j;
                    for (j = 0; j < builtins.length; j++) {
                        if (i < text.length() + 1 - builtins[j].length) {
                            int k;
                            for (k = 1; k < builtins[j].length; k++) {
                                char c = text.charAt(i + k);
                                if (c >= 'a' && c <= 'z') {
                                    c -= 32;
                                }
                                if (c != builtins[j][k]) {
                                    break;
                                }
                            }
                            if (k == builtins[j].length) {
                                break; // found match
                            }
                        }
                    }
                    if (j < builtins.length) {
                        if (builtins[j].length == 3) { // three-character boolean literal
                            if (((char) builtins[j][1]) == 'T') {
                                buf.append("true");
                            } else {
                                buf.append("false");
                            }
                        } else {
                            buf.append(' ');
                            buf.append((char[]) builtins[j], 1,
                                    builtins[j].length - 2);
                            buf.append(' ');
                        }
                        i += builtins[j].length - 1;
                        continue;
                    }
                }
                buf.append(text.charAt(i));
            }
            // The rewritten form is parsed next; if that fails, the operator rewrite below runs on
            // this text.
            text = buf.toString();
            try {
                return ExpressionParser.parse(2, text, flag, regId);
            } catch (SQLException ex2) {
                buf = new StringBuffer(text.length());
                for (int i = 0; i < text.length(); i++) {
                    // A '!' not followed by '=' becomes NOT, so "!A" reads " NOT A" while "A != B"
                    // keeps its operator; a '!' in the last position is copied as it is.
                    if (text.charAt(i) == '!') {
                        if (i < text.length() - 1
                                && text.charAt(i + 1) != '=') {
                            buf.append(" NOT "); // !  -> NOT
                            continue;
                        }
                    } else if (text.charAt(i) == '#' && i < text.length() - 1) {
                        buf.append(" != "); // # -> !=
                        continue;
                    }
                    buf.append(text.charAt(i));
                }
                text = buf.toString();
                try {
                    return ExpressionParser.parse(2, text, flag, regId);
                } catch (SQLException ex3) {
                    try {
                        // check => and =<
                        if (text.indexOf("=>") > 0) {
                            text = StringCodec.replace(text, "=>", ">=");
                        }
                        if (text.indexOf("=<") > 0) {
                            text = StringCodec.replace(text, "=<", "<=");
                        }
                        // replace delimiter pairs with double quotes
                        int i = 0;
                        char[] c = text.toCharArray();
                        do {
                            int j, k;
                            j = StringUtils.indexOfAny(c, i, new char[]{});
                            k = StringUtils.indexOfAny(c, i, new char[]{});
                            if (j < k && k >= 0) {
                                c[k] = '"';
                                c[j] = '"';
                                i = k + 1;
                            } else {
                                break;
                            }
                        } while (i < c.length);
                        text = new String(c);
                        return ExpressionParser.parse(2, text, flag, regId);
                    } catch (SQLException ex4) {
                        try {
                            // -> becomes .
                            return ExpressionParser.parse(2,
                                    StringCodec.replace(text, "->", "."), flag, regId);
                        } catch (SQLException ex5) {
                            try {
                                // As a last try, text with no spaces is wrapped in double quotes,
                                // so ABC becomes "ABC".
                                if (text.indexOf(' ') < 0) {
                                    text = new StringBuffer().append("\"").append(
                                            text).append("\"").toString();
                                }
                                return ExpressionParser.parse(2, text, flag, regId);
                            } catch (SQLException ex6) {
                                // When every form fails, the error from the first attempt is
                                // reported, not one raised by a rewrite.
                                throw e;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the storage files, the selected slot, the record count, the key map and the data
     * offset; a code page of 0 with a non-null expression is replaced by one derived from the
     * expression text.
     */
    protected AbstractDbfIndex(PagedStorage[] file, int column, int count,
                               byte[] map, int size, short type, String expression,
                               short exprCodePage)
            throws SQLException {
        super(true);
        columns = file;
        currentColumn = column;
        this.recordCount = count;
        setKeyMap(map);
        dataOffset = size;
        this.type = type;
        this.expression = expression;
        if (exprCodePage == 0 && expression != null) {
            // derive from the expression text
            exprCodePage = DBFTable.codePageIdOf(expression);
        }
        this.expressionType = exprCodePage;
    }

    protected abstract void doInit() throws SQLException;

    /**
     * Indexing follows array rules, so a currentColumn outside columns throws, as does a call
     * while columns is still null.
     */
    protected PagedStorage getCurrentFile() {
        return columns[this.currentColumn];
    }

    /**
     * Acts only when no lock is held yet, LockPolicy is enabled for the row, and this object is a
     * DbfTableFile; otherwise it returns quietly. Only action 1024 acquires a lock, and any other
     * action does nothing.
     */
    protected void lockRecord(int row, int action, long timeout) throws SQLException {
        if (this.lock == null && LockPolicy.isEnabled(row)) {
            if (!(this instanceof DbfTableFile)) {
                return;
            }
            switch (action) {
                case 1024: // acquire lock
                    try {
                        // Opens a region of length 1 on the current file with the given timeout;
                        // the result stays in lock, so later calls skip locking.
                        this.lock = getCurrentFile().openRegion(null, timeout, 1L, false, 0);
                    } catch (SQLException e) {
                        // Any failure to open the region is reported as the file being locked by
                        // another process, and the original exception is not chained.
                        throw SQLState.SQLException("Failed to lock "
                                + getCurrentFile()
                                + " since it has been locked by another process",
                                721152);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * doInit may overwrite the parsed key and filter expressions, so they are saved first and put
     * back afterwards; if doInit throws, they are not restored.
     */
    protected void runPreservingIndex() throws SQLException {
        Object expr = this.keyExpression;
        Object filter = this.filterExpression;
        doInit();
        this.keyExpression = expr;
        this.filterExpression = filter;
    }

    protected abstract void bindFilter(EntrySource expr) throws SQLException;

    protected abstract boolean advance(boolean next) throws SQLException;

    protected abstract int getKeyType();

    protected abstract int nextPosition() throws SQLException;

    protected abstract void setPosition(int nodepos) throws SQLException;

    /**
     * Reserves size bytes at the end of the current file, starting at the next multiple of size,
     * by writing one byte at the block's last position so the file grows to cover it. Example:
     * length 1000 and size 512 give newpos 1024 and a write at 1535. Being synchronized keeps two
     * callers from getting the same block.
     */
    protected synchronized int allocateBlock(int size) throws SQLException {
        int newpos = (int) getCurrentFile().fileLength();
        if (newpos % size != 0) {
            newpos += size - newpos % size;
        }
        // A block whose end would pass Integer.MAX_VALUE is rejected before anything is written.
        if (newpos > Integer.MAX_VALUE - size) {
            throw SQLState.SQLException("Index file " + this.getCurrentFile()
                            + " can\'t beyond a maximum file size of 2GB.",
                    786950);
        }
        this.getCurrentFile().writeByteAt(newpos + size - 1, 0);
        return newpos;
    }

    /**
     * Maps a key type code to a length limit; any code not listed gives 0.
     */
    protected long getMaxLength(int type) {
        switch (type) {
            case 4:
            case 0x400:
                return 1073741824L;
            case 0x10:
                return 4294901759L;
            case 8:
            case 0x100:
                return 1000000000L;
            case 1:
            case 0x02:
            case 0x20:
            case 0x40:
            case 0x80:
            case 0x200:
            case 0x800:
                return 2147483646L;
            default:
                return 0L;
        }
    }

    /**
     * Maps a key type code to a width: codes 4 and 0x400 give 1073741823, the other listed codes
     * give 1, and any unlisted code gives 512.
     */
    protected int getKeyWidth(int type) {
        switch (type) {
            case 4:
            case 0x400:
                return (int) (1024 * 1024 * 1024 - 1L);
            case 0x10:
            case 8:
            case 0x100:
                return 1;
            case 0x02:
            case 0x20:
            case 0x40:
            case 0x80:
            case 0x200:
            case 0x800:
                return 1;
            case 1:
                return 1;
            default:
                return 512;
        }
    }

    /**
     * Parses the key and filter expressions, optionally removing
     * "FIELD->" prefixes first.
     */
    protected void parseExpressions(String ctx, boolean refToCtx) throws SQLException {
        // The key text is parsed into keyExpression and deCreationChunkSize into filterExpression;
        // either step is skipped when its text is null, which leaves that field as it was.
        try {
            if (this.expressionText != null) {
                String expr = this.expressionText;
                // With refToCtx set, every "FIELD->" is removed, so "FIELD->NAME" becomes "NAME".
                if (refToCtx && expr.indexOf("FIELD->") >= 0) {
                    expr = StringCodec.replace(expr, "FIELD->", "");
                }
                keyExpression = evalExpression(expr, ctx);
            }
            if (this.deCreationChunkSize != null) {
                String expr = this.deCreationChunkSize;
                if (refToCtx && expr.indexOf("FIELD->") >= 0) {
                    expr = StringCodec.replace(expr, "FIELD->", "");
                }
                filterExpression = evalExpression(expr, ctx);
            }
        } catch (SQLException ex) {
            // The message names expressionText while keyExpression is still null and the filter
            // text otherwise; the parser's error is chained as the next exception.
            SQLException e = SQLState.SQLException(
                    "Can\'t parse index expression " +
                            (keyExpression == null ? expressionText
                                    : deCreationChunkSize),
                    270336);
            e.setNextException(ex);
            throw e;
        }
    }

    /**
     * Builds key bytes for bkey from keyColumn and asks the index store for a match through
     * matchesCase; the finally block flushes the store's pending work even when building or
     * matching throws. matchKeyExact below works the same way through matchesChar.
     */
    protected synchronized boolean matchKey(Object bkey,
                                            int keyType, int width, String charset) throws SQLException {
        try {
            return indexStore.matchesCase(
                    computeIndexValue(keyColumn, bkey, width, charset), keyType);
        } finally {
            indexStore.flushPending();
        }
    }

    protected synchronized boolean matchKeyExact(Object bkey, int keyType, int width,
                                                 String charset) throws SQLException {
        try {
            return indexStore.matchesChar(
                    computeIndexValue(keyColumn, bkey, width, charset), keyType);
        } finally {
            indexStore.flushPending();
        }
    }

    /**
     * Wraps buildKeyBytes so that a failure carries the index expression text, with the original
     * exception chained.
     */
    protected byte[] computeIndexValue(int column, Object obj, int regId, String dataWindow) throws SQLException {
        try {
            return buildKeyBytes(column, obj, regId, dataWindow);
        } catch (SQLException e) {
            throw SQLState.setNextException("Failed to calculate index value for index expression " +
                    expressionText, e);
        }
    }

    /**
     * Builds the key the same way as computeIndexValue, with keyColumn fixed and errors passed on
     * unwrapped.
     */
    public byte[] readBytes(Object obj, int regId, String dataWindow) throws SQLException {
        return buildKeyBytes(keyColumn, obj, regId, dataWindow);
    }

    protected abstract byte[] buildKeyBytes(int width, Object rowAccessor, int length, String charset)
            throws SQLException;

    public String getWhereClause() {
        return whereClause;
    }

    /**
     * Field and value counts are the same number, the count of key parts, which is 0 before
     * initKeyColumns has set values.
     */
    public int getFieldCount() {
        return getValueCount();
    }

    public int getValueCount() {
        return values == null ? 0 : values.length;
    }

    /**
     * Indexes map one to one: mapIndex, toDbfIndex and toSqlIndex each return their argument.
     */
    public int mapIndex(int index) {
        return index;
    }

    public int findFieldIndex(String n) {
        return lookupFieldIndex(n);
    }

    /**
     * While valueIndex is null the lookup throws NullPointerException, which is turned into -1
     * here.
     */
    public int lookupFieldIndex(String n) {
        try {
            return valueIndex.get(n);
        } catch (NullPointerException e) {
            // might be called before parameters initialized
            return -1;
        }
    }

    public int toDbfIndex(int index) {
        return index;
    }

    public int toSqlIndex(int index) {
        return index;
    }

    public ParameterOptimizer openCursor() throws SQLException {
        // The optimizer gets at least one slot, because a key with no parts is still counted as
        // one.
        return new ParameterOptimizer(this, getValueCount() == 0 ? 1 : getValueCount());
    }

    /**
     * Builds whereClause from the key expression, as "key AND filter" when a filter exists. For
     * key type 12 the key is split into its concatenated parts; otherwise the whole key is one
     * part at offset 0 with width keyColumn. Derived columns are added to the given list, and
     * keyRange is built last from the part offsets and widths.
     */
    protected void initKeyColumns(ObjectArrayList columns) throws SQLException {
        StringBuffer whereClause = ColumnMetrics.appendTo(new StringBuffer(), this.keyExpression);
        if (this.filterExpression != null) {
            StringBuffer filter = ColumnMetrics.appendTo(new StringBuffer(), this.filterExpression);
            whereClause.append(" AND ");
            whereClause.append(filter);
        }
        this.whereClause = whereClause.toString();
        int dims = 0;
        int[] lengths;
        int[] positions;
        String name;
        Object ei;
        int regId;
        if (this.getKeyType() == 12) {
            // split the key into its concatenated parts
            ObjectArrayList v = new ObjectArrayList();
            // Flattens the nested operator-1051 tree into its leaves, left to right.
            collectColumns(v, this.keyExpression);
            this.values = v.toArray();
            // The map is sized at four times the part count.
            valueIndex = new ObjectIntHashMap(this.values.length << 2, true);

            positions = new int[this.values.length];
            lengths = new int[this.values.length];
            whereClause = new StringBuffer();

            // Parts are accepted in order until one is not a RowAccessor of data type 12 or has no
            // positive length; values is then cut to the accepted prefix and later parts are
            // ignored. Example: lengths 10, 8 and 4 give offsets 0, 10 and 18, and dims ends at
            // 22.
            for (regId = 0; regId < v.size(); regId++) {
                ei = v.get(regId);
                if (!(ei instanceof RowAccessor) || ((RowAccessor) ei).getDataType() != 12) {
                    this.values = ArrayUtils.resize(this.values, regId);
                    break;
                }
                lengths[regId] = ColumnMetrics.getLength(ei, 1);
                if (lengths[regId] <= 0) {
                    this.values = ArrayUtils.resize(this.values, regId);
                    break;
                }
                positions[regId] = dims;
                dims += lengths[regId];
                // whereClause is reused here to hold the running "A+B+C" text of accepted part
                // names.
                if (regId > 0) {
                    whereClause.append('+');
                }
                name = ColumnMetrics.appendTo(new StringBuffer(), ei).toString();
                valueIndex.put(name, regId);
                whereClause.append(name);
                // Without a filter, a DbfColumn is added for each prefix of two or more parts that
                // is shorter than the full part list; for parts A, B and C with lengths 10, 8 and
                // 4 that is one column for "A+B" with dims 18.
                if (regId < v.size() - 1 && regId > 0 &&
                        this.filterExpression == null) {
                    columns.add(new DbfColumn(this,
                            dims,
                            whereClause.toString()));
                }
            }
            // positions and lengths are cut to the size of values, so keyRange covers only the
            // accepted parts.
            if (this.values.length < positions.length) {
                // shrink positions & lengths to the accepted parts
                positions = ArrayUtil.subArray(positions, 0, this.values.length,
                        this.values.length);
                lengths = ArrayUtil.subArray(lengths, 0, this.values.length,
                        this.values.length);
            }
            // Without a filter, a key whose top operator is 61, applied to a column numbered no
            // higher than keyColumn, also gets a NumericColumn for that column; the third operand
            // gives the number passed when it is a Number, otherwise 0 is used.
            if (this.filterExpression == null &&
                    this.keyExpression instanceof SqlTable) {
                // operator 61 applied to a column within the key length
                SqlTable op = (SqlTable) this.keyExpression;
                if (op.getOperator() == 61 &&
                        op.getOperand(0) instanceof ColumnNode &&
                        ((ColumnNode) op.getOperand(0)).getColumn() instanceof ColumnDescriptor2 &&
                        ((ColumnDescriptor2) ((ColumnNode) op.getOperand(0)).getColumn()).getColumnNumber() <=
                                this.keyColumn) {
                    whereClause = ColumnMetrics.appendTo(new StringBuffer(), op.getOperand(0));
                    regId = 0;
                    if (op.getOperands().length >= 3 &&
                            op.getOperand(2) instanceof Number) {
                        regId = ((Number) op.getOperand(2)).intValue();
                    }

                    columns.add(new NumericColumn(this, regId,
                            whereClause.toString()));
                }
            }
        } else {
            // A key of any other type is a single part; valueIndex stays null, so lookupFieldIndex
            // returns -1 for any name.
            this.values = new Object[] {this.keyExpression};
            positions = new int[] {0};
            lengths = new int[] {this.keyColumn};
        }
        // Each part's flag starts out false.
        this.keyRange = new Cursor(new boolean[positions.length], positions, lengths);
        if (dims_match[0] && this instanceof NtxIndex) {
            // When dims_match[0] is set and this is an NtxIndex, every part flag is set to true.
            for (int i = 0; i < this.keyRange.flags.length; i++) {
                keyRange.flags[i] = true;
            }
        }
    }

    /**
     * Recursively gathers the leaves of a tree of ColumnSource nodes with operator 1051, left
     * operand first; any other node, null included, is added as one entry. Example: (A op B) op C
     * yields A, B, C.
     */
    private static void collectColumns(ObjectArrayList into, Object v) {
        if (v instanceof ColumnSource && ((ColumnSource) v).operator == 1051) {
            // recurse into both operands and collect them
            collectColumns(into, ((ColumnSource) v).left);
            collectColumns(into, ((ColumnSource) v).right);
        } else {
            into.add(v);
        }
    }
}
