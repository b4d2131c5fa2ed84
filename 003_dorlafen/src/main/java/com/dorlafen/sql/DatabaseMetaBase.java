/*
 * Base for row sources that act as SQL targets and filters. Each source keeps the session it was
 * built with and reports its current row number as its value, as a long and as its row id.
 * Subclasses supply the row count, positioning (matches, accepts, beforeFirst, afterLast, move),
 * column lookup and release. The remaining methods are defaults or routes onto those.
 * addColumnInfo turns a source's columns into metadata rows for a caller's result list, plus a
 * __rowid__ pseudo column when the pattern asks for it. extendArray moves the source while it
 * works and puts it back on its entry row.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ArrayCopier;
import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.expr.Expression;
import com.dorlafen.filter.Filterable;
import com.dorlafen.filter.Predicate;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.RowValue;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.match.LikeMatcher;
import com.dorlafen.storage.Session;

import java.sql.SQLException;
import java.sql.Types;

public abstract class DatabaseMetaBase extends QualifiedName implements NamedTarget,
        Filterable, RowValue {

    /**
     * Session given to the constructor and read back through getSession and getContext.
     */
    private Session session;

    public abstract long getRowCount(boolean exactCount) throws SQLException;

    /**
     * True when pos lies beyond the estimated row count (exactCount false). For example, with 10
     * rows, pos 11 gives true and pos 10 gives false. Nothing is moved here.
     */
    public boolean seek(long pos, Session session) throws SQLException {
        return pos > getRowCount(false);
    }

    public Object getCurrentValue() throws SQLException {
        // Wraps the row number, so the value a source yields is the same number that extendArray
        // later hands back to matches to restore the position.
        return ValueConverter.toRowValue(getRowNumber());
    }

    /**
     * The number of the current row. The sources name it getRowNumber, getRow (CursorTable) or
     * getRowOffset (JoinTable): each overrides one name and the others reach it. The row id of
     * these sources is their row number (matches and accepts position them by it).
     */
    public long getRowNumber() throws SQLException {
        return getRow();
    }

    /** NamedTarget's qualifier: the alias (AbstractTable.formatExpression clears it while formatting). */
    public String getDomain() {
        return getAlias();
    }

    public void setDomain(String domain) {
        setAlias(domain);
    }

    public long getRow() throws SQLException {
        return getRowOffset();
    }

    public long getRowOffset() throws SQLException {
        return getRowNumber();
    }

    /**
     * Row id and row number are one value, so a subclass that overrides getRowNumber changes the
     * row id and longValue too.
     */
    public long getRowId() throws SQLException {
        return getRowNumber();
    }

    /**
     * The current value as a long: the row number.
     */
    public long longValue() throws SQLException {
        return getRowNumber();
    }

    /**
     * The table name of the source: its name (the catalog/schema prefix and alias are apart).
     */
    public String getTableName() {
        return getName();
    }

    public abstract boolean matches(Object row) throws SQLException;

    public abstract boolean accepts(Predicate predicate) throws SQLException;

    /** Positions the source on the row the cursor is on (JoinTable's name for accepts). */
    public boolean attachCursor(AbstractCursorBase cursor) throws SQLException {
        return accepts(cursor);
    }

    /**
     * Defaults a subclass can override: supported, not forward-only, not updatable, no attributes,
     * updates touching 0 rows, no cursor and no limit handling.
     */
    protected boolean isSupported() throws SQLException {
        return true;
    }

    public boolean isForwardOnly() throws SQLException {
        return false;
    }

    public boolean isUpdatable() throws SQLException {
        return false;
    }

    protected Object getAttribute(String attributeName)throws SQLException {
        return null;
    }

    protected int update(int updateType,
                         String attributeName,
                         Object[] attributeValue) throws SQLException {
        return 0;
    }

    protected AbstractCursorBase openCursor(Condition predicate) throws SQLException {
        return null;
    }

    protected void applyLimit(int limit,
                              ObjectArrayList ord,
                              ObjectArrayList grp, int unionLimit) throws SQLException {

    }

    /**
     * Passes the name to QualifiedName and keeps the session as given.
     */
    protected DatabaseMetaBase(String name, Session session) {
        super(name);
        this.session = session;
    }

    protected Session getSession() {
        return session;
    }

    /** The index layer's name for getSession() (AbstractTableBase, AbstractPivot). */
    protected Session getContext() {
        return getSession();
    }

    public StringBuffer appendTo(StringBuffer sb) {
        // Lowercases the whole toString text, so two sources whose text differs only in case print
        // the same.
        return sb.append(toString().toLowerCase());
    }

    public int hashCode() {
        // Hashes the appendTo text, so sources whose toString gives "T1" and "t1" get the same
        // hash code.
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    protected Object[] extendArray(boolean condition, Object[] orig, Object add,
                                   int attr, String err_msg) throws SQLException {
        // Captures the row the source is on before the call, so the finally block can return to it
        // whatever happens.
        Object entryValue = getCurrentValue();
        try {

            // Positions the source on add. If no row matches, nothing is built and null comes
            // back.
            if (!matches(add)) {
                return null;
            }
            // Adds one slot only when condition holds. For example, a 3-element orig gives 4
            // slots, the last holding add wrapped with the isForwardOnly() flag. With condition
            // false the copy keeps 3 slots.
            Object[] copy = new Object[orig.length + (condition ? 1 : 0)];
            ArrayCopier.copy(orig, copy, attr, err_msg);
            if (condition) {
                copy[orig.length] = new FlaggedValue(add, isForwardOnly());
            }
            return copy;
        } finally {
            // Repositions on the entry row even when the copy or the first match throws, so
            // callers are not left on add.
            matches(entryValue);
        }
    }

    protected void finalize() throws SQLException {
        // On finalization, release gets -1 as its conditionResult.
        release(-1);
    }

    protected abstract void release(int conditionResult) throws SQLException;

    /*
     * The source's scan, under the names QueryCompiler calls on every FROM item
     * (CursorTable: beforeFirst2/afterLast2/relative2, JoinTable: rewind/flush/advanceTo,
     * CursorBase: moveToBeforeFirst/moveToAfterLast/moveToRow).
     */
    public abstract void beforeFirst() throws SQLException;

    public abstract void afterLast() throws SQLException;

    /** Moves by the given number of rows (negative: backwards); false once off the rows. */
    public abstract boolean move(long rows) throws SQLException;

    /** CachedResultSet's name for afterLast (CursorTable declares its own). */
    public void afterLast2() throws SQLException {
        afterLast();
    }

    protected abstract int getColumnCount() throws SQLException;

    /**
     * Called either with an index and a null column (getColumn) or with Integer.MIN_VALUE and a
     * column (fetchColumnByKey); implementations tell the two calls apart by these arguments.
     */
    protected abstract ColumnInfo fetchColumn(int index, Column column);

    protected final ColumnInfo getColumn(int index) {
        return fetchColumn(index, null);
    }

    protected ColumnInfo fetchColumnByKey(Column info) {
        return fetchColumn(Integer.MIN_VALUE, info);
    }

    /** The source's column for a target column (DorlafenParameterMetaData types a parameter by it). */
    public ColumnInfo lookup(Column column) {
        return fetchColumnByKey(column);
    }

    protected abstract ColumnInfo findColumnWith(
            ColumnSource columnSource) throws SQLException;

    public final ColumnInfo findColumn(String sqlColumnName) throws SQLException {
        // Wraps the SQL name in a ColumnSource so that the subclass resolves it through
        // findColumnWith.
        return findColumnWith(new ColumnSource(sqlColumnName));
    }

    protected RowIdColumn createResultInfo() throws SQLException {
        // Built from getRowIdType and getRowIdSize, so overriding those two changes it; by default
        // it is BIGINT with size 8.
        return new RowIdColumn(this, getRowIdType(), getRowIdSize());
    }

    protected int getRowIdType() {
        return Types.BIGINT;
    }

    protected int getRowIdSize() throws SQLException {
        return 8;
    }

    protected void writeValue(BinaryWriter bw,
                              byte[] buffer,
                              int offset) throws SQLException {
        // Writes the encoded current value, which is the row number, into buffer at offset through
        // the writer.
        bw.write(RowCodec.encode(getCurrentValue()), buffer, offset);
    }

    protected ObjectArrayList openResult(int type,
                                         boolean needExec,
                                         String ord) throws SQLException {
        // Default: an empty list of capacity 0, whatever the type, needExec flag or order.
        return new ObjectArrayList(0);
    }

    /**
     * Appends one metadata row per column of table whose label, or name when there is no label,
     * matches tableNamePattern. Type 31 builds 18-field column descriptions and type 32 builds
     * 8-field column privileges. Any other type throws as soon as a column matches; if no column
     * matches, it adds nothing.
     */
    protected final static void addColumnInfo(int type,
                                       ObjectArrayList result,
                                       DatabaseMetaBase table, String catalog,
                                       String schemaPattern,
                                       String tableNamePattern) throws SQLException {
        // A null catalog is reported as "_CURRENT_" in every row, the pseudo row included.
        if (catalog == null) {
            catalog = "_CURRENT_";
        }
        // tablePattern holds the source's own name from getTableName and fills the third field of
        // every row.
        String tablePattern = table.getTableName();
        // Columns are visited in index order, so rows are appended in column order; getColumnCount
        // is asked again on each pass.
        for (int j = 0; j < table.getColumnCount(); j++) {
            ColumnInfo info = table.getColumn(j);
            String columnNamePattern = info.getLabel();
            // An AS name replaces the name both for matching and in the reported COLUMN_NAME
            // (ColumnMeta keeps the first name given as its label, the AS name as column name).
            if (info.getColumnName().length() > 0 || columnNamePattern == null) {
                columnNamePattern = info.getColumnName();
            }
            Object[] row;
            // The chosen column name is matched against tableNamePattern; a column that fails adds
            // no row.
            if (LikeMatcher.nameMatches(columnNamePattern,
                    tableNamePattern)) {
                switch (type) {
                    case 31: // column descriptions

                        // Fields follow the order of JDBC DatabaseMetaData.getColumns rows, from
                        // TABLE_CAT through IS_NULLABLE.
                        row = new Object[18];
                        row[0] = catalog;
                        row[1] = schemaPattern;
                        row[2] = tablePattern;
                        row[3] = columnNamePattern;
                        row[4] = ValueConverter.toInteger(
                                Sentinels.toJdbcType(info.getSqlType()));
                        row[5] = info.getSQLTypeName();
                        // Long and large-object types report Sentinels.UNLIMITED_SIZE as their
                        // size; every other type asks JdbcTypes for a precision.
                        switch (info.getSqlType()) {
                            case Types.LONGVARBINARY:
                            case Types.LONGVARCHAR:
                            case 1113:
                            case 1114:
                            case 1117:
                            case 1118:
                            case 1132:
                            case 1133:
                            case 1134:
                            case Types.JAVA_OBJECT:
                            case Types.BLOB:
                            case Types.CLOB:
                            case Types.SQLXML:
                                row[6] = Sentinels.UNLIMITED_SIZE;
                                break;
                            default:
                                row[6] = ValueConverter.toInteger(
                                        JdbcTypes.getColumnPrecision(info.getSqlType(), info));
                        }
                        row[7] = null;
                        // The reported scale never drops below 0: a scale of -1 is reported as 0.
                        int size = info.getScale();
                        if (size < 0) {
                            size = 0;
                        }
                        row[8] = ValueConverter.toInteger(size);
                        row[9] = ValueConverter.toInteger(10);
                        row[10] = ValueConverter.toInteger(info.getNullable());
                        // Remarks fall back to the label when the column has none.
                        row[11] = info.getRemarks() != null ? info.getRemarks() : info
                                .getLabel();
                        row[12] = info.getDefaultValue();
                        // A default given as an Expression is reported as its text.
                        if (row[12] instanceof Expression) {
                            row[12] = row[12].toString();
                        }
                        row[13] = null;
                        row[14] = null;
                        row[15] = ValueConverter.toInteger(254);
                        // The ordinal position is 1-based: index 0 is reported as 1.
                        row[16] = ValueConverter
                                .toInteger(info.getIndex() + 1);
                        // Maps the nullable code: 0 gives "NO", 1 gives "YES", and any other code
                        // gives an empty string.
                        switch (info.getNullable()) {
                            case 0:
                                row[17] = "NO";
                                break;
                            case 1:
                                row[17] = "YES";
                                break;
                            default:
                                row[17] = "";
                        }
                        break;
                    case 32: // column privileges
                        // The 8 fields follow getColumnPrivileges rows: catalog, schema, table,
                        // column, grantor, grantee, privilege and grantable.
                        row = new Object[8];
                        row[0] = catalog;
                        row[1] = schemaPattern;
                        row[2] = tablePattern;
                        row[3] = columnNamePattern;
                        row[4] = null; //grantor
                        row[5] = ""; //grantee
                        row[6] = "SELECT, INSERT, UPDATE," +
                                "REFRENCES,...";
                        row[7] = "YES";
                        break;
                    default:
                        throw SQLState.SQLException(
                                "Pleae report this bug in addColumnInfo",
                                393216);
                }
                result.add(row);
            }
        }
        // The __rowid__ pseudo column is listed only for a non-null pattern other than "%" that
        // nameMatches accepts, so a plain "%" never shows it.
        if (tableNamePattern != null && !"%".equals(tableNamePattern)
                && LikeMatcher.nameMatches("__rowid__", tableNamePattern)) {
            Object[] row;
            switch (type) {
                case 31:
                    // Uses getRowIdType and getRowIdSize, so it agrees with createResultInfo. It
                    // is reported as nullable 1, ordinal 0 and "YES".
                    row = new Object[]{
                            catalog, schemaPattern, tablePattern, "__rowid__",
                            ValueConverter.toInteger(table.getRowIdType()),
                                    Column.typeName(table.getRowIdType()) +
                                    " AUTO_INCREMENT",
                            ValueConverter.toInteger(table.getRowIdSize()), null, ValueConverter.toInteger(0),
                                    ValueConverter.toInteger(10),//NUM_PREC_RADIX
                            ValueConverter.toInteger(1)
                            , "pseudo column",
                            null, null, null,
                            ValueConverter.toInteger(254),//CHAR_OCTET_LENGTH
                            ValueConverter.toInteger(0), "YES"
                    };
                    break;
                case 32:
                    row = new Object[]{
                            catalog, schemaPattern, tablePattern, "__rowid__",
                            null,
                            "", "SELECT, INSERT, UPDATE,REFRENCES,...", "YES"
                    };
                    break;
                default:
                    // An unknown type ends here without a pseudo row and without throwing.
                    return;
            }
            result.add(row);
        }
    }

    public Object[] getColumnValues(int attr, String err_msg) throws SQLException {
        // One slot per column, each read by getValue with the caller's attr and err_msg, in column
        // order.
        Object[] res = new Object[getColumnCount()];
        for (int j = 0; j < res.length; ++j) {
            res[j] = getValue(getColumn(j), attr, err_msg);
        }
        return res;
    }

}
