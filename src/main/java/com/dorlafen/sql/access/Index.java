package com.dorlafen.sql.access;

import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.sql.IndexOptimizer;
import com.dorlafen.sql.SchemaInfo;
import com.dorlafen.sql.SearchParams;

import java.sql.SQLException;
import java.sql.Types;

/**
 * One logical index of an Access table, as its table definition describes it (AccessTable reads
 * it, IndexManager keeps the indexes of a table, IndexPage walks its B-tree pages), and the key
 * encoding of its entries.
 * <p>
 * An entry is, for each index column, a flag byte (ascending: 0 for no value, 127 before a value;
 * descending: -1 and -128 with the value bytes complemented) and the column's key bytes, then a
 * 4-byte row pointer: 3 bytes of page number (big-endian, so entries of equal keys sort by row)
 * and 1 byte of row index. The key bytes sort as unsigned bytes in the order of the values.
 * <p>
 * It is an index definition of the engine (ColumnDef): the key type is its flags, the key
 * expression its expression, and name and descending flags are the definition's.
 * <p>
 * As the engine's index choice sees it (SchemaInfo) its parts are its key columns, in key order
 * (a one-column key has order 0, the n-th column of a longer key order n); it takes no condition
 * (see match).
 */
class Index extends ColumnDef implements SchemaInfo {

    /** The key types setKeyType takes from the definition. */
    static final int plainKey = 1;
    static final int uniqueKey = 2;
    static final int primaryKey = 4;

    /** The table whose definition lists this index. */
    final AccessTable table;
    /**
     * Offset in the table definition of this index's two counters: 4 bytes hiddenCount, then 4
     * bytes rowsCount.
     */
    int countOffset;
    int hiddenCount;
    int rowsCount;
    /** Positions in table.columns of the index columns, in key order. */
    int[] columnIndexes;
    boolean hasDescending;
    /** Key bytes of each column (AccessColumn2.getMaxIndexSize) and their sum. */
    int[] columnSizes;
    int keySize;
    /** The pages the index owns. */
    UsageMap usageMap;
    int rootPageNumber;
    /** The root page, read when the table's IndexManager is built. */
    IndexPage rootPage;
    /** Flag byte of the definition: bit 0 unique. */
    byte flags;
    /** From the index entry of the definition: non-zero for the side of a relationship. */
    byte relationType;
    int relatedIndex;
    int relatedTable;
    short cascadeFlags;
    /** Type byte of the index entry: bit 0 marks the primary key. */
    byte indexType;

    /** Leading ascending columns a range search may use (see IndexManager). */
    private int usableColumnCount;
    /** Evaluation mode of the key expression. */
    private int keyTypes;

    protected Index(AccessTable table) {
        this.table = table;
        setFlags(plainKey);
    }

    /** The key type (the definition's flags): 4 primary key, 2 unique, 1 neither. */
    protected int getKeyType() {
        return getFlags();
    }

    protected void setKeyType(int keyType) {
        setFlags(keyType);
    }

    /** The charset of the table that opened the index (ConstrainedTable passes it as its schema). */
    private String ownerCharset;

    /** The name of the table that opened the index. */
    private String ownerTable;

    /**
     * Binds the index to the table that opened it: its name, and as schema the connection's
     * charset, which decodes the index's and its columns' names.
     */
    public void apply(String tableName, String schema) {
        ownerTable = tableName;
        ownerCharset = schema;
    }

    /** The name of the table that opened the index (as apply bound it). */
    public String getTableName() {
        return ownerTable;
    }

    /** The index's weight among a table's indexes (as a temporary index's flags): its key type. */
    public int getPrecision() {
        return getFlags();
    }

    /** What a duplicate key meets: 4 (primary key) and 2 (unique) refuse it. */
    protected int getConflictAction() {
        return getFlags();
    }

    protected boolean isPrimary() {
        return getFlags() == primaryKey;
    }

    protected boolean isUnique() {
        return getFlags() == primaryKey || getFlags() == uniqueKey;
    }

    protected void setUsableColumnCount(int count) {
        usableColumnCount = count;
    }

    protected int getUsableColumnCount() {
        return usableColumnCount;
    }

    protected void setKeyExpression(Object expression) {
        setExpression(expression);
    }

    protected void setKeyExpressions(Object[] expressions) {
        setExpression(expressions);
    }

    protected Object getKeyExpression() {
        return getExpression();
    }

    protected int getKeyTypes() {
        return keyTypes;
    }

    /**
     * The walk starts again from the root page: pages read from it count their depth (AccessPage's
     * guard against looping page chains) from zero, as when the root was first read.
     */
    protected void reset() {
        if (rootPage != null)
            rootPage.recursionDepth = 0;
    }

    /** The entry of a row: the key built by IndexPage.buildSearchKey and the row pointer. */
    protected byte[] encodeEntry(SearchParams params, long rowId) {
        byte[] key = params.keyBytes[0];
        byte[] entry = new byte[key.length + 4];
        System.arraycopy(key, 0, entry, 0, key.length);
        ByteCodec.writeIntBE(AccessTable.getPageIndex(rowId), entry, key.length, 3);
        entry[key.length + 3] = (byte) AccessTable.getRowIndex(rowId);
        return entry;
    }

    /**
     * The key of an evaluated key expression: value is the value of a one-column key, or the
     * array of the column values.
     */
    protected byte[] encodeKey(Object value, String charset) throws SQLException {
        ByteArrayBuilder builder = new ByteArrayBuilder(keySize + columnIndexes.length);
        for (int i = 0; i < columnIndexes.length; i++) {
            Object v = columnIndexes.length == 1 && !(value instanceof Object[]) ? value : ((Object[]) value)[i];
            IndexManager.writeKeyBytes(table, table.columns[columnIndexes[i]], builder, descending[i],
                    encodeKeyValue(0, this, i, v, charset));
        }
        return builder.toByteArray();
    }

    /**
     * Key bytes of value in column i of the index, before the flag byte and the complement of a
     * descending column; null when there is no value. They are formed from the bytes a row stores
     * (AccessDataPage.encodeFieldValue): integers big-endian with the sign bit flipped, floating
     * point and dates big-endian with the sign bit flipped, or every bit when negative, currency as
     * its scaled integer, decimals as a sign byte (0xFF positive, 0 negative) and 16 bytes of
     * magnitude, GUIDs as 8 bytes, 9, 8 bytes, 8, and binary values as one block of 8 bytes and
     * its length (9 when more follow). The search type doesn't change the bytes.
     */
    protected static byte[] encodeKeyValue(int type, Index index, int i, Object value, String charset)
            throws SQLException {
        if (value == null)
            return null;
        AccessColumn2 column = index.table.columns[index.columnIndexes[i]];
        int sqlType = column.getSqlType();
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                // Yes (-1) sorts before No (0).
                return new byte[] { AccessDataPage.encodeFieldValue(column, value, index.table, charset) != null
                        ? (byte) 0 : (byte) -1 };
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR: {
                // The text sort orders map each character through code tables; Jackcess holds the
                // General ones (see textKey). Others can't be written.
                byte[] key = textKey(index.table, com.dorlafen.global.ValueConverter.toStringValue(value, charset));
                if (key != null)
                    return key;
                throw SQLState.SQLException("The sort order " + index.table.getSortOrder()
                        + " of text keys isn't available for index " + index.getName(charset), 139264);
            }
            default:
                break;
        }
        byte[] stored = AccessDataPage.encodeFieldValue(column, value, index.table, charset);
        if (stored == null)
            return null;
        switch (sqlType) {
            case Types.TINYINT:
            case 1116:
                return stored;
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case 1118:
            case 1112: {
                byte[] key = reverse(stored);
                key[0] ^= (byte) 0x80;
                return key;
            }
            case Types.REAL:
            case Types.DOUBLE:
            case Types.TIMESTAMP: {
                byte[] key = reverse(stored);
                if (key[0] < 0) {
                    for (int k = 0; k < key.length; k++)
                        key[k] = (byte) ~key[k];
                } else {
                    key[0] ^= (byte) 0x80;
                }
                return key;
            }
            case Types.NUMERIC:
            case Types.DECIMAL: {
                // Stored: a sign byte, then four 32-bit groups, most significant first, each
                // little-endian.
                boolean negative = (stored[0] & 0x80) != 0;
                byte[] key = new byte[17];
                for (int g = 0; g < 4; g++)
                    for (int k = 0; k < 4; k++)
                        key[1 + g * 4 + k] = stored[1 + g * 4 + 3 - k];
                if (negative) {
                    for (int k = 1; k < key.length; k++)
                        key[k] = (byte) ~key[k];
                }
                key[0] = negative ? (byte) 0 : (byte) -1;
                return key;
            }
            case 1117: {
                byte[] key = new byte[18];
                System.arraycopy(stored, 0, key, 0, Math.min(8, stored.length));
                key[8] = 9;
                if (stored.length > 8)
                    System.arraycopy(stored, 8, key, 9, Math.min(8, stored.length - 8));
                key[17] = 8;
                return key;
            }
            case Types.BINARY:
            case Types.VARBINARY: {
                byte[] key = new byte[9];
                System.arraycopy(stored, 0, key, 0, Math.min(8, stored.length));
                key[8] = (byte) (stored.length > 8 ? 9 : stored.length);
                return key;
            }
            default:
                throw SQLState.SQLException("Dorlafen Access doesn't support use " + column.getTypeName()
                        + " as index column", 139264);
        }
    }

    /* SchemaInfo: the key columns of the index, named as the table that opened it decodes them. */

    private AccessColumn2 keyColumn(int part) {
        return table.columns[columnIndexes[part]];
    }

    public int getColumnCount() {
        return columnIndexes.length;
    }

    /** The number of key parts. */
    public int getRowCount() {
        return columnIndexes.length;
    }

    /** The key bytes of key column col. */
    public int getIntValue(int col) {
        return columnSizes[col];
    }

    /** The key part of the column named name (without regard to case), or -1. */
    public int getColumnIndex(String name) {
        for (int i = 0; i < columnIndexes.length; i++) {
            if (keyColumn(i).getColumnName(ownerCharset).equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public int findColumn(String name) {
        return getColumnIndex(name);
    }

    public String getSchemaName() {
        return ownerCharset;
    }

    public String getColumnName(int col) {
        return keyColumn(col).getColumnName(ownerCharset);
    }

    /** The key columns a range search may use (the leading ascending ones). */
    public int getScale() {
        return usableColumnCount;
    }

    public int getColumnType(int col) {
        return keyColumn(col).getSqlType();
    }

    /** A key column's nullability as DatabaseMetaData gives it (columnNoNulls 0, columnNullable 1). */
    public int getNullable(int col) {
        return keyColumn(col).getNullability();
    }

    public IndexOptimizer getIndexInfo() throws SQLException {
        return new IndexOptimizer(this, columnIndexes.length);
    }

    /**
     * -1: no condition is handed to an Access index. The engine searches the index it picks
     * through its table's key map (AbstractTable.executeQuery: a PageCacheBase found by the
     * condition's expression), and an Access index is not such a node, so the search would fall
     * back to every row while the condition was taken off the row filter. Conditions on its
     * columns are therefore evaluated row by row.
     */
    public int match(String columnText) throws SQLException {
        return -1;
    }

    public int getKeyOrder(int part) {
        return columnIndexes.length == 1 ? 0 : part + 1;
    }

    public int indexOfKey(String keyName) {
        return getColumnIndex(keyName);
    }

    /** The position in the table of key part part's column. */
    public int getColumnPosition(int part) {
        return columnIndexes[part];
    }

    /** The SQL type of the first key column, the type its keys are compared as. */
    public int getComparatorType() {
        return keyColumn(0).getSqlType();
    }

    /**
     * The ascending key bytes of a text value (as a row holds it: char[], String, Jet3 bytes,
     * made a String) in the table's sort order (General, 1033), or null
     * for another sort order. The code tables are Jackcess's (package-private, so reached
     * reflectively): General 97 for Jet3 files, legacy General for version 0 of the sort order
     * (Access 2000-2007), General for version 1 (Access 2010 and later); a sort order of 0 is
     * the file format's default. The bytes end with Jackcess's end-of-text markers; the flag
     * byte and the complement of a descending column are IndexManager.writeKeyBytes's.
     */
    private static byte[] textKey(AccessTable table, String value) throws SQLException {
        int version = table.getCollatingOrder();
        if (table.getSortOrder() == 0)
            version = table.databaseId >= 3 ? 1 : 0;
        else if (table.getSortOrder() != 1033 || version > 1)
            return null;
        String codes = AccessPage.isZero(table.databaseId) ? "General97IndexCodes.GEN_97_INSTANCE"
                : version == 1 ? "GeneralIndexCodes.GEN_INSTANCE" : "GeneralLegacyIndexCodes.GEN_LEG_INSTANCE";
        try {
            String pkg = "com.healthmarketscience.jackcess.impl.";
            java.lang.reflect.Field instance = Class.forName(pkg + codes.substring(0, codes.indexOf('.')))
                    .getDeclaredField(codes.substring(codes.indexOf('.') + 1));
            instance.setAccessible(true);
            Class streamClass = Class.forName(pkg + "ByteUtil$ByteStream");
            java.lang.reflect.Method write = Class.forName(pkg + "GeneralLegacyIndexCodes")
                    .getDeclaredMethod("writeNonNullIndexTextValue", Object.class, streamClass, boolean.class);
            write.setAccessible(true);
            java.io.OutputStream out = (java.io.OutputStream) streamClass.newInstance();
            write.invoke(instance.get(null), value, out, Boolean.TRUE);
            return (byte[]) streamClass.getMethod("toByteArray").invoke(out);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw SQLState.SQLException(String.valueOf(e.getCause()), e.getCause(), 139264);
        } catch (ReflectiveOperationException e) {
            throw SQLState.SQLException("The text sort order tables (Jackcess) can't be loaded: " + e, 139264);
        }
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int k = 0; k < bytes.length; k++)
            out[k] = bytes[bytes.length - 1 - k];
        return out;
    }
}
