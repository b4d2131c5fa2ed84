/*
 * Maintains all indexes of one Access table together. The constructor reads each root page,
 * records how many leading key columns are usable, and picks the unique indexes whose keys are
 * checked. insertEntry, removeEntry and updateEntry build each index's search key from the row
 * bytes, edit the pages from the root and rewrite the entry counters in the table definition page.
 * checkUniqueKeys runs before a change is stored and throws if another row holds the new key. It
 * relies on applyIndexes having run first, because applyIndexes creates rowStore and the key
 * expressions that checkUniqueKey locks and evaluates.
 */
package com.dorlafen.sql.access;

import com.dorlafen.expr.Constant;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Bitmap;
import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.AbstractCursor;
import com.dorlafen.sql.MemoryTable;
import com.dorlafen.sql.BinaryValue;
import com.dorlafen.sql.TableRow;
import com.dorlafen.sql.SearchParams;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.PageContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 同一张表的所有索引在同一个类里管理，所以叫做索引管理器
 */
class IndexManager {
    /**
     * The row source shared by the key expressions built in applyIndexes. checkUniqueKey and
     * findConflict each put a row into it and evaluate the key while holding its lock, so two
     * concurrent checks cannot swap rows between the put and the evaluation.
     */
    private TableRow rowStore = null;
    /**
     * Positions in this array are the numbers used by rebuildIndex's col argument and stored in
     * updateOrder.
     */
    Index[] indexes = null;
    // Positions of the unique indexes whose keys are checked, primary key first
    protected int[] updateOrder = null;

    //****** Protected Methods ************************************************//
    protected void applyIndexes(ConstrainedTable table, String name, Session connection) throws SQLException {
        // Each index gets one Constant per key column, named after the column. Each Constant takes
        // its value from what table.openCursor builds over rowStore for that column. A
        // single-column index gets one key expression; other indexes get the whole array.
        rowStore = new TableRow(table);
        QualifiedName qualifiedName = new QualifiedName(table.getTableName());
        for (int i = 0; i < indexes.length; i++) {
            Index index = indexes[i];
            // 需要为了新的索引保存多少个键值
            Constant[] constants = new Constant[index.columnIndexes.length];
            for (int j = 0; j < constants.length; j++) {
                AccessColumn2 column = table.loadTable().columns[index.columnIndexes[j]];
                constants[j] = new Constant(column.getColumnName(name));
                constants[j].setValue(table.openCursor(rowStore, qualifiedName,
                        table.indexOfColumn(column), column,
                        table.getSchemaName(), connection));
            }
            if (constants.length == 1) {
                index.setKeyExpression(constants[0]);
            } else {
                index.setKeyExpressions(constants);
            }
            index.reset();
        }
    }

    /**
     * Creates a new IndexManager for accessing an existing index.
     *
     * @param indexes the indexes to manage
     * @param table   the table on which the indices operate
     */
    protected IndexManager(Index[] indexes, AccessTable table,
                           PageContext pageContext) throws SQLException {
        this.indexes = indexes;
        Bitmap bitmap = new Bitmap(); // unique indexes whose keys are checked
        for (int i = 0; i < indexes.length; i++) {
            Index index = indexes[i];
            if ((index.getFlags() & 4) != 0) {
                // the primary key index is checked first
                bitmap.insert(0, i);
            } else if ((index.getFlags() & 2) != 0) {
                bitmap.add(i);
            }
            // Example: with key columns (INTEGER asc, VARCHAR asc, INTEGER asc) the count stops at
            // the VARCHAR and gives 1. With (INTEGER asc, VARCHAR asc) the VARCHAR is last, so the
            // count is 2. A descending first column gives 0.
            int col;
            // Counts the leading ascending columns; a text column ends the count unless it is the last one
            for (col = 0; col < index.columnIndexes.length && !index.descending[col]; col++) {
                if (col < index.columnIndexes.length - 1) {
                    int sqlType = table.columns[index.columnIndexes[col]].getSqlType();
                    if (sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR) {
                        break;
                    }
                }
            }
            index.setUsableColumnCount(col);
        }
        if (bitmap.size() > 0) {
            // Other unique indexes can be dropped only when the first checked index carries flag
            // 4. An index is dropped if it holds the primary key columns as one consecutive run,
            // in order, starting where the first primary key column appears. Example: a primary
            // key on (3,5) and a unique index on (1,3,5) give pos 1, and k reaches 2, so that
            // index is removed. i is then stepped back so the entry that moved into slot i is not
            // skipped.
            if (bitmap.size() > 1 && (indexes[bitmap.get(0)].getFlags() & 4) != 0) {
                Index first = indexes[bitmap.get(0)];
                for (int i = 1; i < bitmap.size(); i++) {
                    Index index = indexes[bitmap.get(i)];
                    int pos = ArrayUtils.indexOf(index.columnIndexes, first.columnIndexes[0]);
                    if (pos >= 0 && index.columnIndexes.length >= first.columnIndexes.length + pos) {
                        int k;
                        for (k = 1; k < first.columnIndexes.length; k++) {
                            if (first.columnIndexes[k] != index.columnIndexes[pos + k]) break;
                        }
                        if (k == first.columnIndexes.length) {
                            // contains all primary key columns in order, so already unique
                            bitmap.removeAt(i);
                            i--;
                        }
                    }
                }
            }
            // updateOrder stays null when no index has flag 2 or 4; hasSortOrder and
            // checkUniqueKeys both test for that.
            updateOrder = bitmap.toArray();
        }
        for (int i = 0; i < indexes.length; i++) {
            // Every later entry insert, removal and search starts from the rootPage read here.
            indexes[i].rootPage = JetDatabase.readIndexPage(indexes[i].rootPageNumber, table, table, pageContext);
            // Pages read below the root count their depth from zero.
            indexes[i].rootPage.recursionDepth = 0;
        }
    }

    protected static void writeKeyBytes(AccessTable table, AccessColumn2 column,
                                          ByteArrayBuilder builder, boolean descending,
                                          byte[] bytes) {
        // Ascending keys get prefix byte 0 for null, or 127 followed by the raw bytes, so nulls
        // sort first. Descending keys reverse this: null becomes -1 (0xFF), and a non-null value
        // gets -128 (0x80) followed by each byte complemented. For example, bytes 0x01 0x02 become
        // 0x80 0xFE 0xFD.
        if (descending) {
            if (bytes == null) {
                builder.append((byte) -1);
            } else {
                builder.append((byte) -128);
                for (int i = 0; i < bytes.length; i++) {
                    builder.append((byte) ~bytes[i]);
                }
                switch (column.getSqlType()) {
                    // ASC sorts null < all non-null values, so DESC sorts it
                    // greater than;
                    // therefore, if no null terminator is added, any value
                    // greater than
                    // the current value sorts higher instead of lower.
                    case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                        if (!AccessPage.isZero(table.databaseId)) {
                            builder.append((byte) 0);
                        }
                        break;
                }
            }
        } else if (bytes == null) {
            builder.append((byte) 0);
        } else {
            builder.append((byte) 127);
            builder.write(bytes);
        }
    }

    /**
     * Rebuilds the entries of one index from all rows of the table.
     *
     * @param col position of the index in this manager
     */
    protected void rebuildIndex(int col, AccessTable table, PageContext pageContext, String name) throws SQLException {
        // Walks the data pages from getNextPage(0) onward and visits every row slot; slots whose
        // bytes come back null are neither indexed nor counted. Each live row is entered under
        // makeRowId(page, slot). Both counters are zeroed before adjustCounts adds the count. For
        // a hidden table both counters end at the row count; for any other table only rowsCount
        // does, and hiddenCount stays 0.
        AccessDataPage page = table.getNextPage(0, pageContext);
        int count = 0;
        for (; page != null; page = table.getNextPage(page.pageNumber, pageContext)) {
            for (int i = 0; i < page.rowCount; i++) {
                byte[] bytes = page.getRowBytes(i, table.database, pageContext);
                if (bytes != null) {
                    count++;
                    long rowId = AccessTable.makeRowId(page.pageNumber, i);
                    Index index = this.indexes[col];
                    SearchParams params = IndexPage.buildSearchKey(index, bytes, table, pageContext, name);
                    RowCursor cursor = new RowCursor(index.columnIndexes.length);
                    this.indexes[col].rootPage.insertEntry(new byte[][]{index.encodeEntry(params, rowId)}, cursor, index, table, pageContext);
                }
            }
        }
        Index index = this.indexes[col];
        this.indexes[col].rowsCount = 0;
        index.hiddenCount = 0;
        adjustCounts(count, this.indexes[col], table, pageContext);
    }

    /**
     * Adds the entries of a row to every index.
     */
    protected void insertEntry(long rowId, byte[] rowBytes, AccessTable table, PageContext pageContext, String name)
            throws SQLException {
        // Each index gets one entry and a counter increase of one. adjustCounts writes the
        // definition page on every call, so one row insert writes it once per index.
        for (int i = 0; i < indexes.length; i++) {
            Index index = indexes[i];
            SearchParams params = IndexPage.buildSearchKey(index, rowBytes, table, pageContext, name);
            RowCursor cursor = new RowCursor(index.columnIndexes.length);
            index.reset();
            index.rootPage.insertEntry(new byte[][]{index.encodeEntry(params, rowId)}, cursor, indexes[i], table, pageContext);
            adjustCounts(1, index, table, pageContext);
        }
    }

    protected void removeEntry(long rowId, byte[] rowBytes, AccessTable table, PageContext pageContext, String name)
            throws SQLException {
        // Keys are built with buildSearchKeyOfType and 1036, the same form that updateEntry and
        // checkUniqueKey use for existing row bytes. A counter drops only when removeEntry reports
        // that it found the entry, so a row missing from an index leaves that count unchanged.
        for (int i = 0; i < indexes.length; i++) {
            Index index = indexes[i];
            SearchParams params = IndexPage.buildSearchKeyOfType(1036, index, rowBytes, table, pageContext, name);
            RowCursor cursor = new RowCursor(index.columnIndexes.length);
            index.reset();
            if (index.rootPage.removeEntry(params, rowId, cursor, index, table, pageContext)) {
                adjustCounts(-1, index, table, pageContext);
            }
        }
    }

    // Hidden tables change both counters, other tables only rowsCount
    private static final void adjustCounts(int offset, Index index,
                                           AccessTable table, PageContext pageContext) throws SQLException {
        // Both counters are clamped at zero; for example, rowsCount 0 with offset -1 stays 0. They
        // are then stored as two 4-byte ints, hiddenCount at countOffset and rowsCount at
        // countOffset + 4, in table.pageData. Those 8 bytes are written back through the database.
        if (table.hidden) {
            index.hiddenCount += offset;
            index.rowsCount += offset;
        } else {
            index.rowsCount += offset;
        }
        if (index.hiddenCount < 0) index.hiddenCount = 0;
        if (index.rowsCount < 0) index.rowsCount = 0;
        ByteCodec.writeInt(index.hiddenCount, table.pageData, index.countOffset, 4);
        ByteCodec.writeInt(index.rowsCount, table.pageData, index.countOffset + 4, 4);
        table.database.writePageRange(table, index.countOffset, 8, pageContext);
    }

    protected static int allocateRecord(Index index, AccessTable table, PageContext pageContext) throws SQLException {
        // The new page is marked as used in this index's usage map before its number is returned.
        int page = table.database.allocatePage(pageContext);
        UsageMap.markPage(page, true, index.usageMap, table.database, pageContext);
        return page;
    }

    protected static void releaseRecord(IndexPage page, Index index, AccessTable table, PageContext pageContext) throws SQLException {
        // The page's bit is cleared in the index's usage map before the page is written back.
        UsageMap.markPage(page.pageNumber, false, index.usageMap, table.database, pageContext);
        table.database.writeUpdatedPage(page, pageContext);
    }

    // Replaces the index entries whose key values changed
    protected void updateEntry(long rowId, byte[] oldBytes, byte[] newBytes,
                               AccessTable table, PageContext pageContext, String name)
            throws SQLException {
        for (int i = 0; i < indexes.length; i++) {
            Index index = indexes[i];
            SearchParams oldParams = IndexPage.buildSearchKeyOfType(1036, index, oldBytes, table, pageContext, name);
            SearchParams newParams = IndexPage.buildSearchKey(index, newBytes, table, pageContext, name);
            // col stops at the first key column whose bytes differ. If it reaches the end, the
            // entry already matches and the pages are not touched. Otherwise the old entry is
            // removed and the new one inserted with the same cursor. The counters stay unchanged,
            // because one entry replaces another.
            int col;
            for (col = 0; col < oldParams.keys.length; col++) {
                if (!ArrayUtils.equals(oldParams.keys[col], newParams.keys[col])) {
                    break;
                }
            }
            if (col != oldParams.keys.length) {
                RowCursor cursor = new RowCursor(index.columnIndexes.length);
                index.reset();
                index.rootPage.removeEntry(oldParams, rowId, cursor, index, table, pageContext);
                index.rootPage.insertEntry(new byte[][]{index.encodeEntry(newParams, rowId)}, cursor, index, table, pageContext);
            }
        }
    }

    protected boolean hasIndex(String name, String schema) {
        // Names are compared case-insensitively with each index's name as resolved for the given
        // schema.
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i].getName(schema).equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** True when one of the indexes is the table's primary key. */
    protected boolean hasPrimaryKey() {
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i].isPrimary()) return true;
        }
        return false;
    }

    /**
     * True exactly when the constructor found at least one index with flag 2 or 4.
     */
    protected boolean hasSortOrder() {
        return updateOrder != null;
    }

    protected ObjectArrayList list(String tableName, AccessTable table,
                                      boolean unique, int algorithm, String name)
            throws SQLException {
        // Builds metadata rows. When unique is set, only indexes with flag 2 or 4 are considered.
        // Algorithm 52 emits primary key rows, one per key column, with the column name in slot 3,
        // its 1-based sequence in slot 4 and the index name in slot 5. Algorithm 51 emits one row
        // per column of every index except the primary key, with the non-unique flag in slot 3 and
        // the column name in slot 8. Any other algorithm value throws once an index passes the
        // filter.
        ObjectArrayList result = new ObjectArrayList(10);
        for (int i = 0; i < indexes.length; i++) {
            Index index = indexes[i];
            if (!unique ||
                    (index.getFlags() & 2) != 0 || (index.getFlags() & 4) != 0) {
                if (algorithm == 52) {
                    if ((index.getFlags() & 4) != 0) {
                        Object[] primaryKey = new Object[6];
                        String[] columns = table.getIndexColumnNames(index, name);
                        primaryKey[5] = index.getName(name);
                        for (int kt = 0; kt < columns.length; kt++) {
                            primaryKey[3] = columns[kt];
                            primaryKey[4] = new Short((short) (kt + 1));
                            result.add(primaryKey);
                            // The row just added is copied before the next column is written, so
                            // each result row keeps its own column name and sequence.
                            if (kt < columns.length - 1) {
                                primaryKey = ArrayUtils.copyOf(primaryKey);
                            }
                        }
                    }
                } else {
                    if (algorithm != 51) {
                        throw SQLState.SQLException("Internal Error in getIndexInfo: " + algorithm, 393216);
                    }
                    if ((index.getFlags() & 4) == 0) {
                        // The sort direction comes from the first key column only and is repeated
                        // on every row of the index.
                        Object[] indexRow = new Object[]{null, null, null,
                                (index.isUnique() ? Boolean.FALSE : Boolean.TRUE),
                                tableName, index.getName((String) null),
                                new Short(DatabaseMetaData.tableIndexOther),
                                new Short((short) 0), null,
                                index.descending[0] ? "D" : "A",
                                null, null, null};
                        String[] columns = table.getIndexColumnNames(index, name);
                        for (int kt = 0; kt < columns.length; kt++) {
                            indexRow[8] = columns[kt];
                            result.add(indexRow);
                            if (kt < columns.length - 1) {
                                indexRow = ArrayUtils.copyOf(indexRow);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    protected void checkUniqueKeys(AbstractCursor target, long rowId, byte[] oldBytes,
                                   byte[] newBytes, ConstrainedTable table, String name) throws SQLException {
        // Indexes are checked in updateOrder, and the first duplicate throws, so the indexes after
        // it are not checked.
        if (updateOrder != null) {
            AccessTable accessTable = table.loadTable();
            PageContext pageContext = table.createCursor();
            for (int i = 0; i < updateOrder.length; i++) {
                checkUniqueKey(target, updateOrder[i], rowId, oldBytes, newBytes, accessTable, pageContext, name);
            }
        }
    }

    // Throws if another row already holds the new key of this unique index
    private void checkUniqueKey(AbstractCursor target, int idx, long rowId,
                                byte[] oldBytes, byte[] newBytes, AccessTable table,
                                PageContext pageContext, String name)
            throws SQLException {
        Index index = indexes[idx];
        long conflictRow = 0;
        SearchParams newParams = IndexPage.buildSearchKeyOfType(1036, index, newBytes, table, pageContext, name);
        int j;
        // Ignore if index does not have any non-null columns
        for (j = 0; j < newParams.values.length; j++) {
            if (newParams.values[j] != null) break;
        }
        if (j == newParams.keys.length) {
            return;
        }
        // oldBytes is null for an insert. For an update, a key whose bytes match the old key
        // column by column belongs to the row itself, so no search is needed.
        if (oldBytes != null) {
            SearchParams oldParams = IndexPage.buildSearchKeyOfType(1036, index, oldBytes, table, pageContext, name);
            int col;
            for (col = 0; col < oldParams.keys.length; col++) {
                if (!ArrayUtils.equals(oldParams.keys[col], newParams.keys[col])) {
                    break;
                }
            }
            if (col == oldParams.keys.length) {
                return; // skip check if current & new params the same => update
            }
        }
        // The search collects matching row ids into visitor. Only the first id is taken as the
        // candidate conflict, and 0 means none was found.
        LongList visitor = new LongList(1L);
        RowCursor rowCursor = new RowCursor(index.columnIndexes.length);
        index.rootPage.searchEntries(visitor, newParams, rowCursor, index, table, pageContext);
        if (visitor.size() > 0L) {
            conflictRow = visitor.get(0L);
        }
        // A MemoryTable holds the changes of its transaction, so the file's index alone cannot
        // settle the question. The new row is put into rowStore under rowId, and its key is
        // evaluated and encoded. findConflict then decides whether the candidate row still holds
        // that key.
        if (target instanceof MemoryTable) {
            Object value;
            synchronized (rowStore) {
                rowStore.put(rowId, new BinaryValue(newBytes));
                value = ExprFactory.evaluate(index.getKeyExpression(), index.getKeyTypes(), name);
            }
            byte[] keyBytes = index.encodeKey(value, name);
            MemoryTable databaseTable = (MemoryTable) target;
            conflictRow = findConflict(databaseTable, index, conflictRow, keyBytes, value, name);
        }
        // If an entry is found, make sure it does not belong to the same row
        if (conflictRow != 0 && conflictRow != rowId) {
            String arg;
            // If the key values cannot be turned into text, the message leaves them out, and the
            // duplicate error is still thrown.
            try {
                arg = new StringBuffer().append(": ").append(CatalogUtils.toDisplayString(newParams.values, name)).toString();
            } catch (Exception e) {
                arg = "";
            }
            throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key for conflict with row ").append(conflictRow).append(arg).toString(), 143360);
        }
    }

    /**
     * The conflicting row of a key for a table whose changes are held in memory: the row the
     * file's index found still holds the key unless this transaction deleted it or gave it another
     * key (value, encoded as keyBytes, is the new row's key). Rows the transaction inserted are in
     * no index yet; they are checked when the commit writes them, one after the other, and the
     * ones written before are then in the file's index.
     */
    private long findConflict(MemoryTable table, Index index, long row, byte[] keyBytes, Object value,
                              String name) throws SQLException {
        if (row == 0) {
            return 0;
        }
        // After getRowValue, a holder that still carries this very array, compared by reference
        // rather than by content, means the row is returned as the conflict. Null bytes mean no
        // conflict. For any other bytes, the key of the held row is evaluated and compared byte
        // for byte with keyBytes.
        byte[] unchanged = new byte[0];
        BinaryValue held = new BinaryValue(unchanged);
        table.getRowValue(row, held);
        if (held.getBytes() == unchanged) {
            return row;
        }
        if (held.getBytes() == null) {
            return 0;
        }
        Object heldValue;
        // The held row goes into rowStore under its own id, under the same lock that
        // checkUniqueKey uses, so the key expression reads that row and not the new one.
        synchronized (rowStore) {
            rowStore.put(row, held);
            heldValue = ExprFactory.evaluate(index.getKeyExpression(), index.getKeyTypes(), name);
        }
        return ArrayUtils.equals(index.encodeKey(heldValue, name), keyBytes) ? row : 0;
    }
}
