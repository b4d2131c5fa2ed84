/*
 * Serves a table's rows from its underlying DataTable store, tracking each cursor as a ResultChain
 * position plus an offset and size window over fetched rows. moveCursor moves inside the window
 * when it can and otherwise calls fetchRows to refill it. When accessMode is 4096, single-row
 * fetches are kept in rowCache keyed by row position; updateRow and setRowDeleted evict the
 * affected entry and resetState empties it. Loading goes through loadFromResultSet or
 * insertRowValues, each calling prepareLoad on the store before inserting.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.IntHashtable;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Lease;
import com.dorlafen.storage.OpenOptions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * 结果表
 */
public class ResultTable extends AbstractTable {
    // Hashtable for rows that have been fetched.
    private IntHashtable rowCache = new IntHashtable();


    protected ResultTable(Transaction context, String id, QualifiedName tableDescriptor, int qualifier, OpenOptions openOptions) {
        super(context, id, tableDescriptor, qualifier, openOptions);
    }

    /**
     * @return 返回底层存储表，用来完成与DataTable相关的工作
     * @throws SQLException
     */
    protected DataTable getDataTable() throws SQLException {
        // Casts the store, so getStore must return a DataTable for the methods here to work.
        return (DataTable) getStore();
    }

    /**
     * @param rowLocation
     * @return 如果rowLocation是一个有效的位置，则为true，否则为false
     * @throws SQLException
     */
    protected boolean isValidRow(int rowLocation) throws SQLException {
        // Negative locations are rejected without consulting the store.
        if (rowLocation < 0) {
            return false;
        }
        return getDataTable().hasRow(rowLocation);
    }

    /**
     * 解码已编码的行位置，并获取该行对应的{@link Lease}
     *
     * @param context
     * @param rowLocation 一组字节，它们唯一的标识此表中的某一行
     * @return 如果该行存在，则返回{@link Lease}；否则返回null
     * @throws SQLException
     */
    protected Lease decodeRow(Object context, byte[] rowLocation) throws SQLException {
        // The location bytes are decoded to an integer row id, which must pass hasIndex before a
        // lease is attempted.
        int rowId = ByteCodec.toInt(rowLocation);

        if (hasIndex(rowId)) {
            try {
                // Callers cannot tell an id that fails hasIndex from a lease that threw; both end
                // in null.
                return getDataTable().leaseRow(context, rowId, false, tableDef.fetchFlags);
            } catch (SQLException sqle) {
                // 无法获取该行时返回null
            }
        }

        return null;
    }

    /**
     * 该行当前是否可以使用
     *
     * @param context
     * @param rowLocation
     * @return
     * @throws SQLException
     */
    protected boolean matchesRow(Object context, byte[] rowLocation) throws SQLException {
        return getDataTable().matches(context, rowLocation);
    }

    /**
     * 将本表的行收集到rows中
     *
     * @param rows
     * @throws SQLException
     */
    public void insertRows(Vector rows) throws SQLException {
        // Once the table is resolved no rows are added, so getResultSet then builds from an empty
        // vector.
        if (isResolved()) return;
        getDataTable().addRows(rows);
    }

    /**
     * 返回一个包含此表所有行的ResultSet。
     *
     * @return 新的结果集
     * @throws SQLException
     */
    public ResultSet getResultSet() throws SQLException {
        Vector rows = new Vector();
        insertRows(rows);
        return getDataTable().createResultSet(rows, tableName);
    }

    /**
     * 将给定ObjectRowSet中的游标位置移动指定步骤，如果移动到结果集数据之外，且超出结果集范围，则返回false
     *
     * @param resultChain
     * @param steps
     * @return
     * @throws SQLException
     */
    protected boolean moveCursor(ObjectRowSet resultChain, int steps) throws SQLException {
        // When stepping forward from the last row counted so far, a forced recount lets the count
        // grow; error code 721152 is tolerated and any other error is rethrown.
        if (steps == 1 && getRowPosition(resultChain) + 1 == fetchCount(false)) {
            try {
                fetchCount(true);
            } catch (SQLException e) {
                if (e.getErrorCode() != 721152) {
                    throw e;
                }
            }
        }
        // 目标位置
        int target = ((ResultChain) resultChain).position + steps;
        // 在 offset 为 0 时，等价于 resultChain.position = resultChain.position;
        ((ResultChain) resultChain).position -= resultChain.offset;

        // Position now marks the window's first row, e.g. position 12 with offset 2 and size 10
        // gives rows 10 to 19; 3 steps target 15, inside it, so offset becomes 5 and position 15
        // without a fetch.
        if (target >= ((ResultChain) resultChain).position + resultChain.size || ((ResultChain) resultChain).position > target) {
            // Outside the window, refill it starting at the target using the row set's fetch size.
            return fetchRows(target, resultChain, resultChain.fetchSize);
        } else {
            resultChain.offset = target - ((ResultChain) resultChain).position;
            ((ResultChain) resultChain).position = target;
            return true;
        }
    }

    /**
     * 将给定行提取到给定行集中
     *
     * @param targetPosition 结果集中目标行的基于1的位置
     * @param positionPC     已初始化的ObjectRowSet
     * @param limit          要填充到给定行集中的行数
     * @return 如果此次尝试获取行后，给定行集中有一个可用的行，则为true，否则为false
     * @throws SQLException
     */
    protected boolean fetchRows(int targetPosition, ObjectRowSet positionPC, int limit) throws SQLException {
        // 位置无效时重置游标
        if (targetPosition < 1) {
            // Positions are 1-based, so 0 or less resets the cursor to before the first row and
            // reports no row.
            resetPosition(positionPC);
            return false;
        }

        // Caching applies only when the access mode equals 4096; other modes always fetch straight
        // from the store.
        if (tableDef.accessMode == 4096) {
            syncVersion();

            // 缓存中有可用的行，不需要读取:最好立即返回
            ObjectRowSet cachedRows = (ObjectRowSet) rowCache.get(targetPosition);

            if (cachedRows != null) {
                positionPC.copyFrom(cachedRows);
                return true;
            }

            // Only single-row fetches use the cache; larger limits skip it and fall through to the
            // uncached fetch below.
            if (limit == 1) {
                boolean result = getDataTable().fetchRange(owner, targetPosition, positionPC, limit, tableDef.fetchFlags);

                // 为将来放入缓存准备独家副本
                if (positionPC.size == 1) {
                    // The separate one-row set keeps later changes to positionPC from altering the
                    // cached entry.
                    ObjectRowSet rowSet = getDataTable().newRowSet(this, 1);
                    rowSet.copyFrom(positionPC);

                    // 缓存超过批量大小时清空缓存
                    if (rowCache.getCount() > getBatchSize()) {
                        // Clearing happens before the insert, so the cache can hold up to
                        // getBatchSize plus one entries.
                        rowCache.clear();
                    }
                    rowCache.put(targetPosition, rowSet);

                }

                return result;
            }

        }

        return getDataTable().fetchRange(owner, targetPosition, positionPC, limit, tableDef.fetchFlags);
    }

    /**
     * 从给定结果集中加载行到本表
     *
     * @param validColumns 有效的“1基”行列号，其中第1行的条目表示第1列，等等
     * @param drs          要从中加载行的结果集
     * @return 加载的行数
     * @throws SQLException
     */
    protected int loadFromResultSet(int[] validColumns, ResultSet drs) throws SQLException {
        DataTable resultData = getDataTable();
        resultData.prepareLoad();

        int insertedRows = 0;
        Object[] currentRow = new Object[validColumns.length];
        // Stays false for every row, so each conversion call gets the same direction flag.
        boolean toLocalTime = false;

        Calendar appCal = tableDef.calendar;

        while (drs.next()) {
            for (int col = 0; col < validColumns.length; col++) {
                // Columns are read by position 1 to validColumns.length; the validColumns values
                // themselves go only to insertRow.
                Object o = drs.getObject(col + 1);
                // Conversion happens only when the table definition supplies a calendar;
                // java.sql.Date and Time get their own converters and any other Date, such as a
                // Timestamp, uses the timestamp one.
                if ((o instanceof Date) && appCal != null) {
                    // 按给定的日历转换日期时间值
                    if (o instanceof java.sql.Date) {
                        o = Clock.convertDate((java.sql.Date) o, appCal, toLocalTime);
                    } else if (o instanceof Time) {
                        o = Clock.convertTime((Time) o, appCal, toLocalTime);
                    } else {
                        o = Clock.convertTimestamp((Date) o, appCal, toLocalTime);
                    }
                }

                currentRow[col] = o;
            }

            // The same currentRow array is refilled for each result-set row before insertRow is
            // called.
            resultData.insertRow(this, validColumns, currentRow, null, tableDef, tableName);
            insertedRows++;
        }

        // Counts result-set rows read, not insertRow's return value.
        return insertedRows;
    }

    /**
     * 向此表添加新的行
     *
     * @param columnType 此行中每个列的JDBC类型
     * @param colArray   对象表示的所有列的保存位置
     * @param tc         转换器对象(可为 null)，用于将colArray中的列值转换为正确的存储值
     * @return 添加的行数
     * @throws SQLException
     */
    protected int insertRowValues(int[] columnType, Object[] colArray, DefaultConverter tc) throws SQLException {
        DataTable resultData = getDataTable();
        // prepareLoad runs before every insert, as in loadFromResultSet.
        resultData.prepareLoad();
        return resultData.insertRow(this, columnType, colArray, tc, tableDef, tableName);
    }

    /**
     * Eviction comes first so a later cached fetch of this position cannot return the row as it
     * was before the update.
     */
    protected int updateRow(int targetPosition, Object cookie, Object[] row, Object[] oldRow, int[] columnType, boolean doUpdate) throws SQLException {
        // 清除该行的缓存
        evictRow(targetPosition);
        return getDataTable().updateRow(this, targetPosition, cookie, row, oldRow, columnType, doUpdate, tableDef, tableName);
    }

    /**
     * Evicting before the delete keeps the cache from serving the removed row at this position.
     */
    protected boolean setRowDeleted(int targetPosition, boolean isUpdateResultSet) throws SQLException {
        // 清除该行的缓存
        evictRow(targetPosition);
        return getDataTable().setRowDeleted(this, targetPosition, isUpdateResultSet, tableDef, tableName);
    }

    protected Object getCachedValue(ObjectRowSet resultChain, ColumnRef col, int expectedJDBCType, String expectedClassName) throws SQLException {
        // Position 0 means the cursor is before the first row, so there is no value to read.
        if (getRowPosition(resultChain) == 0) {
            return null;
        }
        try {
            // Values are memoised per window slot and column: the store is asked once, then
            // cachedFlags short-circuits later reads.
            if (!resultChain.cachedFlags[resultChain.offset][col.index]) {
                resultChain.cachedValues[resultChain.offset][col.index] =
                        getDataTable().getCachedValue(resultChain.rows[resultChain.offset], col, expectedJDBCType, expectedClassName);
                resultChain.cachedFlags[resultChain.offset][col.index] = true;
            }

            return resultChain.cachedValues[resultChain.offset][col.index];
        } catch (NullPointerException npe) {
            // 表已关闭时会出现空值访问
            throw SQLState.SQLException("Maybe you are trying to access a closed table " + getName(), 393216);
        }
    }

    //////////////////////////////////////////  Position ////////////////////////////////////
    protected int getRowPosition(ObjectRowSet resultChain) throws SQLException {
        // Casts to ResultChain, so every row set passed to these position methods must be one.
        return ((ResultChain) resultChain).position;
    }

    protected void resetPosition(ObjectRowSet resultChain) throws SQLException {
        ((ResultChain) resultChain).position = 0;
        // Position, offset and size all become 0, the before-first state that getCachedValue
        // treats as no row.
        resultChain.offset = 0;
        resultChain.size = 0;
    }

    protected void moveToAfterLast(ObjectRowSet res) throws SQLException {
        ((ResultChain) res).position = fetchCount(false) + 1;
        // Position is count plus one, e.g. 50 rows puts it at 51, with an empty window.
        res.offset = 0;
        res.size = 0;
    }

    ///////////////////////////////////Cache/////////////////////////////////////
    protected void attach(QueryContext context) {
        try {
            // Any SQLException from the store is caught and dropped, so attach never throws.
            getDataTable().attachContext(context);
        } catch (SQLException e) {
        }
    }

    // Flush the cached row
    protected void evictRow(int row) {
        // Removing by position keeps later fetchRows calls from returning an outdated copy.
        rowCache.remove(row);
    }

    protected void resetState() {
        // Drops every cached row set at once.
        rowCache.clear();
    }
}
