/*
 * Provides the shared base for SQL resources that expose rows and column metadata, leaving row
 * counting, state save and restore, row fetching, column lookup and handle release to subclasses.
 * Most default hooks return false, null, zero or an empty list, so a subclass overrides only what
 * it supports. The saveState and restoreState pair underpins extendRow and restoreBytes: a caller
 * snapshots the current position, moves elsewhere, then returns to it. addColumnInfo walks a
 * resource's columns through getColumnCount and getColumnAt to build metadata rows. Hashing is
 * based on the lowercased toString text.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.eval.Evaluation;
import com.dorlafen.eval.RowProvider;
import com.dorlafen.global.ByteConstants;
import com.dorlafen.global.ColumnMetaData;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnTypeResolver;
import com.dorlafen.util.RowCopier;
import com.dorlafen.util.StateEntry;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 重上下文的SQL资源抽象实现，提供了一些通用的功能实现
 */
public abstract class AbstractSqlResource extends QualifiedName implements StatementArgs, RowProvider, ColumnMetaData {
    /**
     * 当前资源是否可用
     */
    protected boolean valid = true;

    /**
     * 获取资源中的行数
     *
     * @param force
     * @return
     * @throws SQLException
     */
    public abstract int getRowCount(boolean force) throws SQLException;

    /**
     * 校验rowIndex是否超过了最大行数
     *
     * @param rowIndex
     * @return
     * @throws SQLException
     */
    protected boolean isRowInRange(int rowIndex) throws SQLException {
        // Uses the cached count (force is false); with 10 rows, index 10 is in range and 11 is
        // not.
        return rowIndex <= getRowCount(false);
    }

    /**
     * 存储当前状态，这样我们就可以在{@link #restoreState(byte[])}方法中去恢复状态了
     *
     * @return 返回序列化后的字节数组
     * @throws SQLException
     */
    public abstract byte[] saveState() throws SQLException;

    /**
     * 恢复到指定状态(saveState时的状态)
     *
     * @param state
     * @return 是否恢复成功
     * @throws SQLException
     */
    public abstract boolean restoreState(byte[] state) throws SQLException;

    /**
     * 从给定的{@link Evaluation}中获取一行数据
     *
     * @return 如果成功获取到行数据，则返回true
     */
    public abstract boolean fetchRow(Evaluation evaluation) throws SQLException;

    /**
     * @return 如果我们支持滚动结果集，可以随机定位，则返回true
     * @throws SQLException
     */
    public boolean isScrollable() throws SQLException {
        // Default is non-scrollable; extendRow stores this value inside the FlaggedBytes it
        // appends, so overriding it changes that flag.
        return false;
    }

    /**
     * @return 如果结果集发生变化了，则返回true
     * @throws SQLException
     */
    public boolean isDirty() throws SQLException {
        // Default reports the result set as unchanged.
        return false;
    }

    /**
     * 获取指定的属性	<br>
     * 扩展点，由业务类决定怎么处理
     *
     * @param id
     * @return
     * @throws SQLException
     */
    protected Object getProperty(String id) throws SQLException {
        // Default hook knows no property, so every id yields null.
        return null;
    }

    /**
     * 执行SQL语句	<br>
     * 扩展点，由业务类决定怎么处理
     *
     * @param protocolVersion
     * @param sql
     * @param args
     * @return
     */
    protected int executeWithParams(int protocolVersion, String sql, Object[] args) throws SQLException {
        // Default executes nothing and reports 0 for any sql and args.
        return 0;
    }

    /**
     * Default does nothing, so primary and foreign are left as given unless a subclass overrides
     * it.
     */
    protected void collectKeys(int operationCode, ObjectArrayList primary, ObjectArrayList foreign, int limit, boolean dropConstraints, boolean includeAlias) throws SQLException {
    }


    /**
     * Default returns null for every statement and index.
     */
    protected CallResult lookupColumnValue(CallEntry stmt, int index) throws SQLException {
        return null;
    }

    protected AbstractSqlResource(String qn) {
        super(qn);
    }

    /**
     * 将SQL资源的全程（全小写）输出
     *
     * @param sb
     * @return
     */
    public StringBuffer appendTo(StringBuffer sb) {
        // Lowercasing makes names that differ only in letter case print the same text.
        return sb.append(toString().toLowerCase());
    }

    public int hashCode() {
        // Hash comes from the lowercased name text, so resources whose toString differs only in
        // case get equal hash codes.
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    protected Object[] extendRow(boolean addBytes, Object[] row, byte[] rowLocation, int colOffset, String cookie) throws SQLException {
        // Snapshot the current position first so the finally block can return to it whether the
        // copy succeeds, fails or throws.
        byte[] state = saveState();
        Object[] nrow;
        try {
            // A location that cannot be restored gives null, and the finally block still puts the
            // saved state back.
            if (!restoreState(rowLocation)) {
                return null;
            }
            int ncols = row.length;
            // Reserves one extra slot when addBytes is set, e.g. a 3-column row becomes a 4-slot
            // array with the location bytes at index 3.
            nrow = new Object[ncols + (addBytes ? 1 : 0)];
            // 拷贝行数据
            RowCopier.copyValues(row, nrow, colOffset, cookie);
            if (addBytes) {
                // 将rowLocation封装成FlaggedBytes，然后放在数组的最后一个位置
                nrow[row.length] = new FlaggedBytes(rowLocation, isScrollable());
            }
        } finally {
            // 恢复原始状态
            restoreState(state);
        }
        return nrow;
    }

    protected void finalize() throws SQLException {
        releaseHandle(-1);
    }

    /**
     * 释放与正在使用此SQLResource的答案相关联的所有存储和其他句柄。
     *
     * @param mode 释放模式，-1表示由finalize调用
     * @throws SQLException
     */
    protected abstract void releaseHandle(int mode) throws SQLException;

    //////////////////////////////////ColumnMetaData/////////////////////////////////////////////////////////////////

    protected int getMaxRowIndex() throws SQLException {
        // Index of the last column, derived from the column count; a resource with no columns
        // gives -1.
        return getColumnCount() - 1;
    }

    protected abstract int getColumnCount() throws SQLException;

    protected abstract ColumnWriter getColumnAt(int position);

    protected abstract ColumnWriter lookupColumn(ColumnSource source) throws SQLException;


    protected ColumnWriter findColumnByName(String namePattern) throws SQLException {
        // Wraps the pattern in a ColumnSource so name lookup goes through the same lookupColumn
        // path that subclasses implement.
        return lookupColumn(new ColumnSource(namePattern));
    }

    protected Subquery createRowSet() throws SQLException {
        // Row id width and digits come from the overridable getters below, both 4 by default.
        return new Subquery(this, getRowIdSize(), getRowIdDecimalDigits());
    }

    protected int getRowIdSize() {
        return 4;
    }

    protected int getRowIdDecimalDigits() throws SQLException {
        return 4;
    }

    protected void restoreBytes(StateEntry entry, byte[] rowLocation, int i) throws SQLException {
        // Hands the entry a fresh snapshot of the current state together with the row location and
        // index.
        entry.restore(saveState(), rowLocation, i);
    }

    protected ObjectArrayList createResultCollector(int operationCode, boolean ignoreCase, String cookie) throws SQLException {
        // Default collector is empty with no initial capacity; operationCode, ignoreCase and
        // cookie are not used here.
        return new ObjectArrayList(0);
    }

    /**
     * 根据源资源和列样式获取匹配的列，并将匹配结果添加到rowsSoFar中  <br>
     * type=31时添加列信息，type=32时添加列权限信息
     *
     * @param type
     * @param rowsSoFar
     * @param src
     * @param catalogName
     * @param schemaName
     * @param columnPattern
     * @throws SQLException
     */
    protected static final void addColumnInfo(int type, ObjectArrayList rowsSoFar, AbstractSqlResource src, String catalogName, String schemaName, String columnPattern) throws SQLException {
        // 当前数据库或者当前会话名称
        if (catalogName == null) {
            // A null catalog is reported as the literal _CURRENT_ in the first field of each row.
            catalogName = "_CURRENT_";
        }
        // 资源名称(表名或会话名)
        String name = src.getName();

        // 行数据
        Object[] currentRow;

        // Column count is re-read on every iteration, and each column is fetched by its zero-based
        // position.
        for (int i = 0; i < src.getColumnCount(); i++) {
            // 获取指定列信息
            ColumnWriter column = src.getColumnAt(i);
            String userColName = column.getName();
            // 列名
            if (column.getLabel() != null) {
                // A label, when present, replaces the column name both for pattern matching and in
                // the output row.
                userColName = column.getLabel();
            }
            // 列名是否匹配{主要处理'%'模式}
            if (!AbstractConnection.matchesPattern(userColName, columnPattern)) {
                continue;
            }

            // Only types 31 and 32 build rows; any other type throws at the first column that
            // passes the pattern, so when no column matches nothing is thrown.
            switch (type) {
                case 31:
                    // 设置VTI的各个属性
                    currentRow = new Object[18];
                    // 数据库名称
                    currentRow[0] = catalogName;
                    // 模式名称
                    currentRow[1] = schemaName;
                    // 表名称
                    currentRow[2] = name;
                    // 列名
                    currentRow[3] = userColName;
                    // 列类型
                    currentRow[4] = ValueConverter.of(ByteConstants.mapType(column.getSqlType()));
                    // 列类型名
                    currentRow[5] = column.getTypeName();
                    // 列精度
                    switch (column.getSqlType()) {
                        case Types.LONGVARBINARY:
                        case Types.LONGVARCHAR:
                        case 1113:
                        case 1114:
                        case 1117:
                        case 1118:
                        case 1132:
                        case 1133:
                        case Types.JAVA_OBJECT:
                        case Types.BLOB:
                        case Types.CLOB:
                            // These long and large-object types report an unbounded size instead
                            // of the column's own size.
                            currentRow[6] = ByteConstants.UNBOUNDED_SIZE;
                            break;
                        default:
                            currentRow[6] = ValueConverter.of(column.getColumnSize());
                    }
                    // 保留
                    currentRow[7] = null;
                    // 小数位数
                    int digitNum = column.getDecimalDigits();
                    if (digitNum < 0) {
                        // Negative decimal digits are clamped, e.g. -1 is reported as 0.
                        digitNum = 0;
                    }
                    currentRow[8] = ValueConverter.of(digitNum);
                    // 基数
                    currentRow[9] = ValueConverter.of(10);
                    // 空值策略
                    currentRow[10] = ValueConverter.of(column.getNullable());
                    // 注释
                    currentRow[11] = column.getRemarks() != null ? column.getRemarks() : column.getLabel();
                    // 列默认值
                    currentRow[12] = column.getDefaultValue();
                    if (currentRow[12] instanceof RowAccessor) {
                        // A RowAccessor default is turned into its string form before it is
                        // stored.
                        currentRow[12] = currentRow[12].toString();
                    }
                    // 保留
                    currentRow[13] = null;
                    // 保留
                    currentRow[14] = null;
                    // BYTE字节长度
                    currentRow[15] = ValueConverter.of(254);
                    // 列所在的位置，此处为从1开始计
                    currentRow[16] = ValueConverter.of(column.getOrdinalPosition() + 1);
                    // 是否可以为NULL(与空值策略保持一致)
                    switch (column.getNullable()) {
                        case ResultSetMetaData.columnNoNulls:
                            currentRow[17] = "NO";
                            break;
                        case ResultSetMetaData.columnNullable:
                            currentRow[17] = "YES";
                            break;
                        default:
                            // ResultSetMetaData.columnNullableUnknown:
                            currentRow[17] = "";
                            break;
                    }
                    break;
                case 32:
                    currentRow = new Object[8];
                    // 数据库名称
                    currentRow[0] = catalogName;
                    // 模式名称
                    currentRow[1] = schemaName;
                    // 表名称
                    currentRow[2] = name;
                    // 列名称
                    currentRow[3] = userColName;
                    // 保留
                    currentRow[4] = null;
                    // 当前登录用户在此列上的特权授权者
                    currentRow[5] = "";
                    // 权限类型
                    currentRow[6] = "SELECT, INSERT, UPDATE,REFRENCES,...";
                    // 是否是GRANT
                    currentRow[7] = "YES";
                    break;
                default:
                    throw SQLState.SQLException("Pleae report this bug in addColumnInfo", 393216);
            }
            // Rows are added in column position order, so output order follows getColumnAt.
            rowsSoFar.addRow(currentRow);
        }
        // 伪列 _rowid_ 仅在列样式显式匹配时返回
        if (columnPattern != null
                && !"%".equals(columnPattern)
                && AbstractConnection.matchesPattern("_rowid_", columnPattern)) {
            // The pseudo row is appended after all real columns and only for an explicit pattern:
            // a null or bare % pattern never lists it.
            switch (type) {
                case 31:
                    // Type code, type name and precision here come from getRowIdSize,
                    // ColumnTypeResolver and getRowIdDecimalDigits, so overriding those getters
                    // changes this row.
                    rowsSoFar.addRow(new Object[]{
                            // 数据库名称
                            catalogName,
                            // 模式名称
                            schemaName,
                            // 表名称
                            name,
                            // 伪列 ROWID 名称
                            "_rowid_",
                            // 列类型
                            ValueConverter.of(src.getRowIdSize()),
                            // 列类型名
                            new StringBuffer().append(ColumnTypeResolver.typeNameOf(src.getRowIdSize())).append(" AUTO_INCREMENT").toString(),
                            // 列精度
                            ValueConverter.of(src.getRowIdDecimalDigits()),
                            // 保留
                            null,
                            // 小数位数
                            ValueConverter.of(0),
                            // 基数
                            ValueConverter.of(10),
                            // 空值策略
                            ValueConverter.of(1),
                            // 注释
                            "pseudo column",
                            // 列默认值
                            null,
                            // 保留
                            null,
                            // 保留
                            null,
                            // BYTE字节长度
                            ValueConverter.of(254),
                            // 列所在的位置，此处为伪列，所在的位置为0
                            ValueConverter.of(0),
                            // 是否可以为NULL(与空值策略保持一致)
                            "YES"
                    });
                    break;
                case 32:
                    rowsSoFar.addRow(new Object[]{
                            // 数据库名称
                            catalogName,
                            // 模式名称
                            schemaName,
                            // 表名称
                            name,
                            // 列名称(此处为"_rowid_")
                            "_rowid_",
                            // 保留
                            null,
                            // 当前登录用户在此列上的特权授权者
                            "",
                            // 权限类型
                            "SELECT, INSERT, UPDATE,REFRENCES,...",
                            // 是否是GRANT
                            "YES"
                    });
                    break;
                default:
                    // Unlike the per-column switch, an unknown type here is ignored rather than
                    // thrown.
                    break;
            }
        }
    }


    /**
     * 获取所有列的值
     *
     * @param maxValueLength
     * @param cal
     * @return
     */
    public Object[] getColumnValues(int maxValueLength, String cal) throws SQLException {
        // One slot per column, filled in position order; maxValueLength and cal are passed
        // unchanged to getColumnValue for each column.
        Object[] row = new Object[getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = getColumnValue(getColumnAt(i), maxValueLength, cal);
        }
        return row;
    }

}
