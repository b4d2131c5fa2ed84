/*
 * Builds the rows of an explain result. For each table of the statement, writeRows adds one row
 * per filter or join condition in the plan, with an id shared by all rows of that table. Writers
 * added with addChild then add their rows, continuing the numbering. explain() defines the four
 * columns id, table, expression and key, starts the numbering at 0 and wraps the rows in an
 * UpdatableResultSet.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;

class ExplainWriter {
    transient ResourceHolder statement;
    transient com.dorlafen.global.ObjectArrayList children;
    /**
     * When null, each table gets one row with no condition; when alwaysFalse is set, each table
     * gets one row with the expression "false".
     */
    transient RowDescriptor plan;

    public ExplainWriter(ResourceHolder statement) {
        this.statement = statement;
    }

    protected void addChild(ExplainWriter explain) {
        if (children == null) children = new com.dorlafen.global.ObjectArrayList();
        children.add(explain);
    }

    // Writes one explain row per table and condition; the row id advances once per table.
    public int writeRows(com.dorlafen.global.AbstractValueList list, int rowIndex) {
        if (statement.resources != null)
            for (int i = 0; i < statement.resources.length; i++) {
                // write lets rowIndex advance only on the first row written for a table, so all of
                // that table's rows share one id. A table with no filter or join entries writes no
                // row and takes no id.
                boolean write = true;
                if (plan == null && write) {
                    write = false;
                    writeRow(list, ++rowIndex, statement.resources[i], null, null);
                } else if (plan.alwaysFalse) {
                    if (write) {
                        write = false;
                        ++rowIndex;
                    }
                    writeRow(list, rowIndex,
                            statement.resources[i], "false", null);
                } else {
                    // filters[i][j] holds indexes into plan.conditions, and the row it writes
                    // names table j, not table i.
                    for (int j = 0; j < plan.filters[i].length; j++) {
                        if (plan.filters[i][j] != null) {
                            DatabaseMetaBase table = statement.resources[j];
                            for (int k = 0; k < plan.filters[i][j].length; k++) {
                                Object condition = plan.conditions[plan.filters[i][j][k]];
                                if (write) {
                                    write = false;
                                    ++rowIndex;
                                }
                                writeRow(list, rowIndex, table, condition, null);
                            }
                        }
                    }
                    // Join entries are scanned only for j from i upward; each row also carries the
                    // condition's expression in the key column.
                    for (int j = i; j < plan.joins[i].length; j++) {
                        if (plan.joins[i][j] != null) {
                            DatabaseMetaBase table = statement.resources[j];
                            for (int k = 0; k < plan.joins[i][j].length; k++) {
                                Condition condition = (Condition) plan.conditions[plan.joins[i][j][k]];
                                if (write) {
                                    write = false;
                                    ++rowIndex;
                                }
                                writeRow(list, rowIndex, table, condition, condition.expression);
                            }
                        }
                    }
                }
            }
        if (children != null)
            for (int i = 0; i < children.size(); i++) {
                ExplainWriter child = (ExplainWriter) children.elementAt(i);
                // Children continue the numbering: if this writer ended at 2, the child's first
                // table gets id 3.
                if (child != null) rowIndex = child.writeRows(list, rowIndex);
            }
        return rowIndex;
    }

    private static void writeRow(com.dorlafen.global.AbstractValueList list,
                                 int id, DatabaseMetaBase relation, Object expr, Object detail) {
        String exprStr = null;
        // An array is joined with ", ", so {a, b} gives "a, b"; the array must not be empty, since
        // element 0 is read first.
        if (detail != null)
            if (detail instanceof Object[]) {
                Object[] exprs = (Object[]) detail;
                exprStr = exprs[0].toString();
                for (int i = 1; i < exprs.length; i++)
                    exprStr += ", " + exprs[i].toString();
            } else {
                exprStr = detail.toString();
            }
        // The order matches explain's columns: id, table name, expression, key.
        list.add(new Object[]
                {

                        new Integer(id),
                        relation == null ? null : relation.getName(),
                        expr == null ? null : expr.toString(),
                        exprStr
                });
    }

    ResultSet explain() {
        String catalog = null;
        ColumnMeta[] cols = new ColumnMeta[4];
        int i = 0;
        // The index expression i++ runs before the constructor arguments, so columns are numbered
        // 1 to 4.
        cols[i++] = new ColumnMeta(null, i, "id", java.sql.Types.INTEGER, 1, 8, 0, 0, catalog);
        cols[i++] = new ColumnMeta(null, i, "table", java.sql.Types.VARCHAR, 1, 40, 0, 0, catalog);
        cols[i++] = new ColumnMeta(null, i, "expression", java.sql.Types.VARCHAR, 1, 40, 0, 0, catalog);
        cols[i++] = new ColumnMeta(null, i, "key", java.sql.Types.VARCHAR, 1, 40, 0, 0, catalog);
        com.dorlafen.global.ObjectArrayList rows = new com.dorlafen.global.ObjectArrayList();
        // Starting at 0 makes the first id 1.
        writeRows(rows, 0);
        return new UpdatableResultSet(cols, rows, catalog);
    }
}
