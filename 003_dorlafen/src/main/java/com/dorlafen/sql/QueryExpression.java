package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.ArrayUtils;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Base of query results that can act as searchable operands. Subclasses decide whether they accept
 * column statistics, and they build the value source.
 */
public abstract class QueryExpression extends QueryNode implements SchemaInfo, Searchable {
    private String[] columnNames;
    private String columnList;
    private transient String label;
    private int columnCount;

    protected transient ArraySlice nameIndex = null;
    protected transient RowCache cache = null;

    public final String getColumnName(int i) {
        return columnNames[i];
    }

    public final String getColumnList() {
        return columnList;
    }

    /**
     * columnCount is not derived from the names; it must be set separately with setColumnCount.
     */
    protected final void setColumnNames(String[] names) throws SQLException {

        this.columnNames = names;
        columnList = ArrayUtils.join(names);
    }

    /**
     * Replaces only the joined list; columnNames keeps its old values.
     */
    public final void setColumnList(String v) {
        columnList = v;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String v) {
        label = v;
    }

    public final int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int toIndex(int index) {
        return index;
    }

    /**
     * Returns the position in the result of the column with the given column
     * name.
     *
     * @param name the label of the column
     * @return the position of the column with that label, or -1
     */
    public int indexOfName(String name) {
        return findColumn(name);
    }

    public final int findColumn(String colName) {
        // A null nameIndex gives -1, the same as a name that is absent.
        try {
            return nameIndex.indexOf(colName);
        } catch (NullPointerException e) {
            // no name index
            return -1;
        }
    }

    /**
     * Returns the function id of the underlying {@link TableMeta} when the
     * column labelled with its function name and {@code name} is the first
     * column of this result, else -1.
     */
    public int resolveColumnIndex(String name) {
        // For example, if the table's column index name is "f" and name is "x", this matches only
        // when the label "f(x)" is column 0.
        if (getSource() instanceof TableMeta) {
            TableMeta table = (TableMeta) getSource();

            if (com.dorlafen.expr.FunctionNode.typeName(table.getFunctionId()) != null) {
                String id = com.dorlafen.expr.FunctionNode.typeName(table.getFunctionId());
                if (indexOfName(id + "(" + name + ")") == 0)
                    return table.getFunctionId();
            }
        }
        return -1;
    }

    /*
     * The index as the engine's index choice reads it (SchemaInfo, DbMetaAccess): its parts
     * are its key columns by name, in key order (as an Access index answers them). The row count,
     * column types, nullability, index info, part sizes and schema name are the index file's own.
     */
    public int getColumnIndex(String name) {
        return indexOfName(name);
    }

    public int indexOfKey(String keyName) {
        return indexOfName(keyName);
    }

    /** The rank of the index for a condition on a column: 0 its whole key, n its n-th key part, -1 none. */
    public int match(String columnText) throws SQLException {
        int part = indexOfName(columnText);
        return part < 0 ? -1 : getKeyOrder(part);
    }

    public int getKeyOrder(int part) {
        return getColumnCount() == 1 ? 0 : part + 1;
    }

    public int getColumnPosition(int part) {
        return toIndex(part);
    }

    public int getComparatorType() {
        return getValueType();
    }

    public String getTableName() {
        return getIndexName(null);
    }

    public int getPrecision() {
        return getFlags();
    }

    /** The key parts usable in a search. */
    public int getScale() {
        return getColumnCount();
    }

    protected QueryExpression(Session session) {
        // The row cache exists only in this session cache mode. Otherwise cache stays null,
        // release does nothing and every expression is rebuilt.
        if (session.extraFlags == 4096) {
            cache = new RowCache(session.cacheSize);
        }
    }

    /**
     * Clears the cached results.
     */
    public void release() {
        if (cache != null) {
            cache.clear();
        }
    }

    /** Clears the cached results of the list's entries before a new row is evaluated (StatementExecutor). */
    public static void prepare(ObjectArrayList list) throws SQLException {
        releaseAll(list);
    }

    public static void releaseAll(ObjectArrayList list)
            throws SQLException {
        for (int i = 0; i < list.size(); i++) {
            Object res = list.get2(i);
            // Holders are unwrapped to their result, and entries that are not query expressions
            // are skipped.
            if (res instanceof ResultHolder)
                res = ((ResultHolder) res).result;
            if (res instanceof QueryExpression)
                ((QueryExpression) res).release();
        }
    }

    public ValueSource resolveExpression(CursorSource core
            , Condition token
            , Object entry
            , String debug
            , Session store
            , String query) throws SQLException {
        // Sources are cached under the debug text. Dynamic conditions are never stored, so they
        // are rebuilt on every call.
        ValueSource source =
                cache == null ? null : cache.get(debug, token.dynamic);
        // either no cache, or not in the cache, get it
        if (source == null) {
            source = buildExpression(core, token, entry, debug, store, query);
            // see if we need to cache it
            if (!token.dynamic && cache != null)
                cache.put(debug, source);
        }

        return source;
    }

    protected ValueSource buildExpression(CursorSource core
            , Condition op
            , Object aux
            , String debug
            , Session txn, String query) throws SQLException {
        // aux must be a ColumnData. When the statistics are not accepted, an empty row set with
        // the same name is returned.
        ColumnData stats = (ColumnData) aux;
        if (accepts(stats, query)) {
            return createSource(core, op, stats, debug, txn, query);
        }
        return RowSet.empty(debug);
    }

    protected abstract boolean accepts(ColumnData stats, String cond)
            throws SQLException;


    protected abstract ValueSource createSource(CursorSource core
            , Condition op
            , ColumnData stats, String name, Session db
            , String cond)
            throws SQLException;

    public int getValueType() {
        return 65;
    }

    protected static Object toSearchValue(ExpressionList list
            , int index
            , Condition c
            , Session txn
            , String name)
            throws SQLException {
        Object searchValue;
        // For kinds 1 and 2, a ColumnData value is used unchanged. Otherwise the list item at
        // index must be a QueryExpression, and the value becomes an index key.
        switch (c.kind) {
            case 1:
            case 2:
                if (c.right instanceof ColumnData) {
                    searchValue = c.right;
                    break;
                }
                Object item = list.get(index);
                searchValue = toIndexKey(c.operator, (QueryExpression) item, c.right, name);
                break;

            default:
                int valueType;
                // A negative index means there is no operand to ask, so a fixed value type is
                // used.
                if (index >= 0) {
                    Searchable operand = (Searchable) list.get(index);
                    valueType = operand.getValueType();
                } else {
                    valueType = 96;
                }
                searchValue = AggregateExpression.convert(c.operator, c.right, valueType, name);
                searchValue = Condition.bind(c, searchValue, valueType, name);
                break;
        }
        return searchValue;
    }

    protected static ColumnData toIndexKey(int rindex
            , QueryExpression right
            , Object stat
            , String op)
            throws SQLException {
        // With one key, the whole value is converted. With several, the value must be an Object[]
        // holding an element per key, or the query fails. A key count of 0 converts nothing.
        int c = right.getKeyCount();
        int[] ids = new int[c];

        Object[] vals = new Object[c];
        for (int i = 0; i < c; i++) {
            ids[i] = i;

            if (ids.length == 1) {
                vals[i] = AggregateExpression.convert(rindex, stat, right.getValueType(), op);
            } else if (stat instanceof Object[]) {
                vals[i] = AggregateExpression.convert(rindex, ((Object[]) stat)[i], right.getValueType(), op);
            } else {
                throw SQLState.SQLException("Inner error on query optimization with index expression", 393216);
            }
        }

        ColumnData retval;
        // Results whose columns are exactly the keys, with no expressions, use SingleKeyEncoder.
        // Otherwise every key gets the same first argument in KeyedValueEncoder.
        if (right.getColumnCount() == c && !right.hasExpressions()) {
            retval = new SingleKeyEncoder(rindex, ids, vals, right.getValueType());

        } else {
            int cl = c;
            int[] ind = new int[cl];
            for (int i = 0; i < cl; i++) {
                ind[i] = rindex;
                ids[i] = i;
            }

            retval = new KeyedValueEncoder(ind, ids, vals, right.getValueType());
        }


        return retval;
    }
}
