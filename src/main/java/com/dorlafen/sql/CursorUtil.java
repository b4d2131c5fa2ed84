package com.dorlafen.sql;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.aggregate.RowCodec;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * The query compiler's fetch and release steps under the names the result sets (CachedResultSet)
 * and the table layer (DbfTable) call them by. Every member delegates to QueryCompiler.
 */
public final class CursorUtil {

    private CursorUtil() {
    }

    static void closeItems(DatabaseMetaBase[] items, int state) {
        QueryCompiler.closeItems(items, state);
    }

    /** Closes one table source; release errors are ignored (QueryCompiler.closeItem). */
    public static void close(DatabaseMetaBase item, int state) {
        QueryCompiler.closeItem(item, state);
    }

    static void setBoundValue(PlanNode plan, Object value, int valueNumber) throws SQLException {
        QueryCompiler.setBoundValueAt(plan, value, valueNumber);
    }

    static void replaceBoundValue(PlanNode plan, int valueNumber, Object value) throws SQLException {
        QueryCompiler.setBoundValue(plan, valueNumber, value);
    }

    static void setCursorPosition(PlanNode plan, int position) throws SQLException {
        QueryCompiler.setCursorPosition(plan, position);
    }

    static void resetSource(DatabaseMetaBase cursor, AbstractCursorBase rowIds) throws SQLException {
        QueryCompiler.resetSource(cursor, rowIds);
    }

    /**
     * The row-cache path of resetSource: the cached rows of a sorted or grouped result are read
     * again from the first (CachedResultSet.releaseFetchState).
     */
    static void resetLink(BinaryWriter cache) {
        if (cache != null)
            cache.beforeFirst();
    }

    /** The row-cache path of moving after the last row (CachedResultSet.moveToEnd). */
    static void closeLink(BinaryWriter cache) {
        if (cache != null)
            cache.move(cache.count() + 1);
    }

    /**
     * A result that reads the table it updates through stmt keeps to the rows that were there
     * before (QueryCompiler.flagColumnUsed with no flag holder: each source that is stmt gets the
     * row-number bound).
     */
    static void bindDescriptor(boolean[] flags, RowDescriptor descriptor, DatabaseMetaBase[] tables,
            ExecutableStatement stmt) throws SQLException {
        QueryCompiler.flagColumnUsed(flags, descriptor, tables, stmt);
    }

    static int countRows(boolean useStatistics, DatabaseMetaBase[] cursors, Object[] values,
            CancelableOperation op, PlanNode plan, Session session) throws SQLException {
        return QueryCompiler.countRows(useStatistics, cursors, values, op, plan, session);
    }

    static void fillCostColumn(AbstractCursorBase[][] costs, int from, RowDescriptor map,
            DatabaseMetaBase[] sources, CancelableOperation op, int join, int limit, Session session)
            throws SQLException {
        QueryCompiler.fillCostColumn(costs, from, map, sources, op, join, limit, session);
    }

    static void rebuildPlan(ResultSetBase state, RowDescriptor map, DatabaseMetaBase[] cursors,
            BatchBuffer order, RowCodec aggregator, CancelableOperation op, int isolationLevel,
            Session session) throws SQLException {
        QueryCompiler.rebuildPlan(state, map, cursors, order, aggregator, op, isolationLevel, session);
    }

    static void runJoinLevels(int maxRows, DatabaseMetaBase[] cursors, Object[] values,
            CancelableOperation op, ResultSetCache state, int isolationLevel, Session session)
            throws SQLException {
        QueryCompiler.runJoinLevels(maxRows, cursors, values, op, state, isolationLevel, session);
    }

    static void fetchHierarchyRows(DatabaseMetaBase[] cursors, Object[] values,
            AbstractValueList buffer, CancelableOperation op, ResultSetCache state, int batchSize,
            boolean anySets, Session session) throws SQLException {
        QueryCompiler.fetchHierarchyRows(cursors, values, buffer, op, state, batchSize, anySets, session);
    }

    static void skipRows(int maxRows, DatabaseMetaBase[] cursors, int[] dependencies,
            BinaryWriter part, Object[] values, Session session) throws SQLException {
        QueryCompiler.skipRows(maxRows, cursors, dependencies, part, values, session);
    }

    static void fetchRows(DatabaseMetaBase[] cursors, Object[] values, AbstractValueList buffer,
            CancelableOperation op, ResultSetBase state, int batchSize, boolean anySets,
            Session session) throws SQLException {
        QueryCompiler.fetchRows(cursors, values, buffer, op, state, batchSize, anySets, session);
    }
}
