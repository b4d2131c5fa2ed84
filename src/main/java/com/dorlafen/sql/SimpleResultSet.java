package com.dorlafen.sql;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.filter.Predicate;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The FROM-clause source over a document table's cursor (BaseConnection.wrapCursor's
 * SimpleResultSet, driver type 8): what 003 CursorBase/TableCursor do over a CachedTable, done over
 * a TableFetchHandler, whose rows are found by their key bytes instead of a row number. The
 * handler's names: setEmpty/setDefault = before first/after last, seekRelative = move,
 * fetchValue = seek to a key, loadRows = fill from a result set, encodeRow = insert, getField =
 * read a value.
 */
public class SimpleResultSet extends ParameterExpr {

    /** The column references handed out, in the order they were asked for. */
    protected final ObjectArrayList columnRefs = new ObjectArrayList();

    public SimpleResultSet(TableFetchHandler table, String alias, Session session) {
        super(table, alias, session);
    }

    private TableFetchHandler handler() {
        return (TableFetchHandler) table;
    }

    public void beforeFirst() throws SQLException {
        handler().setEmpty(getCursor());
    }

    public void afterLast() throws SQLException {
        handler().setDefault(getCursor());
    }

    public boolean move(long rows) throws SQLException {
        return handler().seekRelative(getCursor(), rows);
    }

    /** One row, the one of the key. */
    public boolean seekToKey(Object rowKey) throws SQLException {
        return handler().fetchValue(RowCodec.encode(rowKey), getCursor(), 1);
    }

    public boolean seekToPosition(Predicate f) throws SQLException {
        return handler().fetchValue(RowCodec.fromRowId(f.getRowId()), getCursor(), 1);
    }

    protected int populateRows(Column[] cols, ResultSet rs) throws SQLException {
        return handler().loadRows(cols, rs);
    }

    /** The inserted row's key. */
    protected Object computeResult(Column[] cols, Object[] values, ResultSetHolder holder)
            throws SQLException {
        return handler().encodeRow(cols, values, holder);
    }

    public Object getValueOf(ColumnInfo column, int mode, String charset) throws SQLException {
        return handler().getField(getCursor(), (ColumnRef) column, mode, charset);
    }

    protected void writeBytes(BinaryWriter writer, byte[] data, int position) throws SQLException {
        writer.write(getCursor().getHandle(), data, position);
    }

    protected int getColumnCount() throws SQLException {
        return cursor.getHandle().getColumnCountFor(cursor);
    }

    /**
     * The reference to column (or, for a null column, to the table's column at index); the same
     * reference each time it is asked for.
     */
    protected ColumnInfo fetchColumn(int index, Column column) {
        return TableCursor.fetchColumn(this, columnRefs, index, column);
    }

    protected ColumnInfo findColumnWith(ColumnSource name) throws SQLException {
        Column column = cursor.getHandle().findColumn(cursor, name);
        return column == null ? null : fetchColumn(Integer.MIN_VALUE, column);
    }
}
