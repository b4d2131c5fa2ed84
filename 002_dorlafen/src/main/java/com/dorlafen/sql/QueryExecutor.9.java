package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnInfo;
import java.sql.SQLException;

/**
 * SQL 执行引擎
 */
public final class QueryExecutor {
    private static final int DEFAULT_BATCH_SIZE = 8;

    /**
     * 创建视图：规划视图的 SELECT 查询，校验其列数与视图列名列表一致，然后执行创建
     */
    protected static int executeCreateView(ViewDefinition view, SessionContext session, SqlStatement statement, BindContext global) throws SQLException {
        ObjectList columnNames = view.columnNames;
        QueryPlan queryPlan = null;
        try {
            Object result = null;
            int count = 0;
            QueryContext context = new QueryContext(session);
            ConditionNode selectNode = view.selectNode;
            try {
                // On compile failure no plan exists, so the context is released here and the
                // finally block skips release.
                queryPlan = compileSelect(0, null, selectNode, context, statement.getFetchSize(), true, global);
            } catch (SQLException e) {
                context.release(-1);
                throw e;
            }
            int length = context.columns.length;
            if (columnNames == null) {
                // 未指定列名列表时，由 SELECT 列生成列名
                ColumnInfo[] columns = ColumnResolver.resolveColumns(context.columns, global.settings);
                ObjectList generatedNames = new ObjectList(columns.length);
                for (int i = 0; i < columns.length; i++) {
                    generatedNames.add((Object) columns[i].getName());
                }
            } else if (length != columnNames.size()) {
                // Fewer SELECT columns than names reports the missing SELECT columns. For example,
                // 3 names and 2 columns gives "missed 1 SELECT column". More SELECT columns
                // reports the missing column definitions instead.
                if (length < columnNames.size()) {
                    throw SQLState.SQLException(new StringBuffer()
                            .append("Create VIEW Grammar Error: SELECT column list must correspond to column-name list, but you had missed ")
                            .append(columnNames.size() - length).append(" SELECT column.").toString(), 135169);
                }
                throw SQLState.SQLException(new StringBuffer()
                        .append("Create VIEW Grammar Error: SELECT column list must correspond to column-name list, but you had missed ")
                        .append(length - columnNames.size()).append(" column-definition.").toString(), 135169);
            }
            // The view is created only when the counts match or no name list was given.
            return statement.engine.createView(view);
        } finally {
            // The plan is released on every exit, including when createView throws.
            if (queryPlan != null) {
                queryPlan.release(-1);
            }
        }
    }
}
