package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import java.sql.SQLException;

// Compiles select statements into executable plans.
public final class QueryCompiler {
    protected static final int DEFAULT_FLAGS = 0x20;

    // Converts a select statement into a plan node: column resolution, grouping, sorting, limits, union.
    protected static IndexNode2 buildPlan(int mode, ExecutableStatement stmt,
            SelectStatement select, PlanNode2 plan, int depth,
            boolean ordered, com.dorlafen.storage.Session session) throws SQLException {
        // A select with a join clause is handed whole to buildUnion with its order items, and none
        // of the steps below run for it.
        if (select.joinClause != null) {
            return buildUnion(mode, stmt, select.joinClause, select.orderItems, null, plan, depth, session);
        }
        // For kind 70 the caller's ordered request is dropped, though it may be switched back on
        // below when strategy 6, aggregates or group keys need it.
        if (select.kind==70) {
            if (ordered)
                ordered = false;
        }
        int strategy;
        // Strategy 3 is used only for a single select item that is not already a DatabaseMetaBase;
        // everything else gets 6, which later forces ordered output.
        if (ordered || select.selectItems==null || select.selectItems.size() > 1
                || select.selectItems.get2(0) instanceof DatabaseMetaBase)
            strategy = 6;
        else
            strategy = 3;
        prepareSelect(stmt, select, plan, depth, session);
        // Tables are bound only when plan.tables is still null. A null item list gives an empty
        // array, which later code treats as the no-table case.
        if (plan.tables == null) {
            plan.tables = new DatabaseMetaBase[select.selectItems == null ?
                    0 : select.selectItems.size()];
            for (int i = 0; i < plan.tables.length; i++) {
                bindReferenceAt(select.kind, plan.tables, i,
                                select.selectItems.get2(i), plan, strategy, depth, session);
            }
        }
        resolveSelectCandidates(true, false, stmt, select, plan, depth, session);

        linkPlanNodes(plan, plan, depth, session);

        resolveSelectCandidates(false, false, stmt, select, plan, depth, session);

        boolean hasJoinTables = false;
        for (int i = 0; i < plan.tables.length; i++) {
            DatabaseMetaBase table = plan.tables[i];
            if (table instanceof JoinTable) {
                JoinTable joinTable = (JoinTable) table;
                if (select.orderBy == null)
                    select.orderBy = new com.dorlafen.global.ObjectArrayList(5);
                // Each JoinTable adds its filters to select.orderBy, which is created on first
                // use.
                joinTable.pushFilters(select.orderBy);
                hasJoinTables = true;
            }
        }
        if (hasJoinTables) {
            collectJoinTables(plan, null, select.orderBy);
            // An emptied list goes back to null, because later code tests for null rather than for
            // size.
            if (select.orderBy.size()==0)
                select.orderBy = null;
        }

        plan.columnSlice = new com.dorlafen.global.ArraySlice(select.columns.size(), true);
        plan.columns = resolveExpressions(select.columns, plan);
        // A zero count becomes null, so null always means no slice.
        if (plan.columnSlice.count()==0)
            plan.columnSlice = null;
        plan.aggregateColumns = new boolean[plan.columns.length];

        VariableInfo[] variables = null;
        if (select.tables != null) {
            // the select list has to match the into-variable list
            if (select.tables.size() != plan.columns.length) {
                if (select.tables.size() > plan.columns.length)
                    throw SQLState.SQLException("Select Grammar Error: SELECT column list must correspond to into-variable list, but you had missed "+(select.tables.size()-plan.columns.length)+" insert-value.", 135169);
                else
                    throw SQLState.SQLException("Select Grammar Error: SELECT column list must correspond to into-variable list, but you had missed "+(plan.columns.length-select.tables.size())+" column-identifier.", 135169);
            }
            variables = new VariableInfo[select.tables.size()];
            for (int i = 0; i < variables.length; i++) {
                // Each name must resolve on the current connection; an unknown one fails with
                // 213250.
                variables[i] = plan.context.connection.findVariable(
                        new com.dorlafen.global.ColumnSource((String) select.tables.get2(i)));
                if (variables[i] == null) {
                    throw SQLState.SQLException("Can't find variable: "+select.tables.get2(i)+" in connection "+plan.context.connection.getName(), 213250);
                }
            }
        }

        ChangeEntry connectBy = null;
        if (select.groupBy != null) {// START WITH ... CONNECT BY
            // Connect by works only on a single table, and each recurse side may resolve to at
            // most one entry.
            if (plan.tables.length > 1)
                throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not assign filter condition or join filter condition in multi table.", 270337);
            if (resolveRecurseArgs(select.groupBy,
                                   3, plan, 32).length > 1
                    || resolveRecurseArgs(select.groupBy,
                                          4, plan, 32).length > 1)
                throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not assign filter condition or join filter condition in multi table.", 270337);
            // The start condition, groupBy[0], is applied as one more filter in select.orderBy.
            if (select.groupBy[0] != null) {
                if (select.orderBy == null) {
                    select.orderBy = new com.dorlafen.global.ObjectArrayList(5);
                }
                select.orderBy.add(select.groupBy[0]);
            }
            connectBy = new ChangeEntry();
            connectBy.dirty = (select.groupBy[1] == Boolean.TRUE);
            // groupBy[2] TRUE makes [3] the old value and [4] the new one, FALSE swaps them, and
            // any other value leaves connectBy null.
            if (select.groupBy[2] == Boolean.TRUE) {
                connectBy.oldValue = select.groupBy[3];
                connectBy.newValue = select.groupBy[4];
            }
            else if (select.groupBy[2] == Boolean.FALSE) {
                connectBy.oldValue = select.groupBy[4];
                connectBy.newValue = select.groupBy[3];
            }
            else
                connectBy = null;
            String text = ExprUtils.expressionText(plan.tables[0], connectBy.newValue);
            int type = plan.tables[0].update(
                    1036,
                    text,
                    new Object[] {connectBy.newValue, session});
            // An expression column is made only when the first table gives a nonzero type for the
            // new value's text.
            if (type != 0) {
                connectBy.column = createExpression(
                        plan.tables[0],
                        1036,
                        connectBy.newValue,
                        null,
                        text,
                        com.dorlafen.aggregate.Expressions.dataTypeOf(connectBy.newValue),
                        1);
            }
            plan.connectBy = connectBy;
        }

        if (select.target != null) {
            for (int i = 0; i < select.target.size(); i++) {
                // Every target item is resolved before any of them is moved, so moved items are
                // already resolved.
                resolveLimitItem(select.target, i, plan, 11);
            }
            if (select.having != null) {
                if (select.orderBy == null) {
                    select.orderBy = new com.dorlafen.global.ObjectArrayList(5);
                }
                // Walks backwards so remove(i) never shifts an item not yet visited. With having
                // present, only aggregate items stay in target and the rest join orderBy; for [a >
                // 1, sum(x) > 5] orderBy gains a > 1 and target keeps sum(x) > 5.
                for (int i = select.target.size() - 1; i >= 0; i--) {
                    if (!com.dorlafen.aggregate.Expressions.containsAggregate(select.target.get2(i))) {
                        select.orderBy.add(select.target.remove(i));
                    }
                }
                if (select.target.size()==0)
                    select.target = null;
            }
            else if (select.groupBy==null){
                if (select.orderBy==null)
                    select.orderBy = select.target;
                else
                    select.orderBy.addAll(select.target);
                select.target = null;
            }
            if (select.target != null)
                plan.orderRefs = select.target.toArray();
        }

        // Built only after join filters, the start condition and moved target items have all been
        // added to select.orderBy; moving this call earlier would leave those filters out.
        ColumnMap columnMap = buildColumnMap(select.orderBy, plan, true, mode);

        boolean disableSingle = false;
        if (stmt!=null) {
            boolean[] flagHolder = null;
            // Only a PreparedQuery gets a holder, and its flag later disables the single-row plan.
            if (stmt instanceof PreparedQuery) {
                flagHolder = new boolean[1];
            }
            flagColumnUsed(flagHolder, columnMap, plan.tables, stmt);
            if (flagHolder != null) {
                disableSingle = flagHolder[0];
            }
        }

        // Each output column is filed under one table, or under whereTables when it can't be tied
        // to one. resolveExprIndexes returns table indexes. When its first slot holds -2147483546,
        // the index is read from the next slot instead. The column goes to the list of the last
        // index in the array.
        com.dorlafen.global.IntList whereTables = new com.dorlafen.global.IntList(plan.columns.length);
        // At least one list is made even with zero tables, so index 0 stays valid for columns
        // forced to table 0.
        com.dorlafen.global.IntList[] columnsForTable =
                com.dorlafen.global.IntList.newArray(plan.tables.length==0?1:plan.tables.length,
                                                          plan.columns.length);
        for (int i = 0; i < plan.columns.length; i++) {
            int[] tableIdx = resolveExprIndexes(plan.columns, i, plan, 17);
            int offset = 0;
            if (tableIdx[0] == -2147483546) {
                offset = 1;
            }
            if (tableIdx[offset] == -2147483544) {
                tableIdx[offset] = 0;
            }
            else if (tableIdx[offset] == -2147483543) {
                // Zero tables gives 0, one table gives 0, and more gives the last two tables; with
                // 3 tables the array becomes {1, 2} and the column is filed under table 2.
                int cnt = plan.tables.length;
                switch (cnt) {
                    case 0:
                        tableIdx[offset] = 0;
                        break;
                    case 1:
                        tableIdx[offset] = (cnt - 1);
                        break;
                    default:
                        tableIdx = new int[] {cnt - 2, cnt - 1};
                        break;
                }
            }
            // A column falls to whereTables for marker -2147483545, for -2147483548 standing
            // alone, or when there are no tables and the index is negative.
            if (tableIdx[offset] != -2147483545
                    && (tableIdx[offset] != -2147483548 || tableIdx.length != 1)
                    && (plan.tables.length != 0 || tableIdx[offset] >= 0))
                columnsForTable[tableIdx[tableIdx.length - 1]].add(i);
            else
                whereTables.add(i);
        }

        int[] joinConditions;
        // The array is left null when every column was tied to a table.
        if (whereTables.size() > 0)
            joinConditions = whereTables.toArray();
        else
            joinConditions = null;

        int[][] tableColumns = com.dorlafen.global.IntList.toArrays(columnsForTable);

        // Without aggregates the per-column flags are dropped. With them, connect by is rejected,
        // and the order items are cleared when having is null.
        if (plan.aggregates==null)// no aggregate
            plan.aggregateColumns = null;
        else {
            if(plan.connectBy != null)
                throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not allow aggregate functions.", 270337);
            if (select.having == null)
                select.orderItems = null;
        }

        ComputedColumns computedColumns = null;
        int offset = 0; int limit = Integer.MAX_VALUE;
        // Equals 1 only when distinctOn is set.
        int orderByIdx = select.distinctOn!=null?1:0;
        if (orderByIdx!=0 || select.having != null || select.orderItems != null) {
            com.dorlafen.global.ObjectArrayList ordColumns = new com.dorlafen.global.ObjectArrayList(plan.tables.length);
            for (int i = 0; i < plan.tables.length; i++) {
                addIndex(ordColumns, i);
            }
            if (columnMap.conditions != null) {
                for (int i = 0; i < columnMap.conditions.length; i++) {
                    int[] indexes = resolveConditionIndexes(columnMap.conditions, i, plan, 32);
                    int beg = 0;
                    if (indexes[0] == -2147483546) {
                        beg = 1;
                    }
                    // Condition indexes are added only when at least two remain after the skipped
                    // first slot.
                    if (beg < indexes.length - 1)
                        addIndexes(ordColumns, indexes, beg, indexes.length);
                }
            }

            computedColumns = new ComputedColumns();
            com.dorlafen.global.IntIntMap filterColumns = null;
            if (orderByIdx!=0) {
                Object[] ordExprs = null;
                if (select.distinctOn instanceof com.dorlafen.global.ObjectArrayList) {
                    ordExprs = ((com.dorlafen.global.ObjectArrayList)select.distinctOn).toArray();
                }
                else if (select.distinctOn != Boolean.TRUE) {
                    com.dorlafen.global.ObjectArrayList cols = new com.dorlafen.global.ObjectArrayList(20);
                    // collect the columns of the referenced tables
                    com.dorlafen.global.IntList tableList = new com.dorlafen.global.IntList(plan.tables.length);
                    for (int i = 0; i < plan.columns.length; i++) {
                        int[] tableIdx = resolveExprIndexes(plan.columns, i, plan, 33);
                        int offset2 = 0;
                        if (tableIdx[0] == -2147483548)
                            offset2 = 1;
                        if (tableIdx[0] == -2147483546) {
                            offset2 = 1;
                        }
                        if (tableIdx[offset2] == -2147483544) {
                            tableIdx[offset2] = 0;
                        }
                        else if (tableIdx[offset2] == -2147483543) {
                            int cnt = plan.tables.length;
                            if (cnt==1)
                                tableIdx[offset2] = (cnt - 1);
                            else
                                tableIdx = new int[] {cnt - 2, cnt - 1};
                        }
                        if (tableIdx[offset2] == -2147483545)
                            whereTables.add(i);
                        else {
                            for (int j=offset2;j<tableIdx.length;j++) {
                                if (!tableList.contains(tableIdx[j])) {
                                    tableList.add(tableIdx[j]);
                                }
                            }
                            // Scanning stops once every table is referenced, since no further
                            // table can be added.
                            if (tableList.size() == plan.tables.length)
                                break;
                        }
                    }
                    for (int i = 0; i < tableList.size(); i++) {
                        DatabaseMetaBase tableSource = plan.tables[tableList.get(i)];
                        int begIdx = cols.size();
                        // Each referenced table contributes its supported columns up to its first
                        // primary or unique key. A key found at j > 0 drops the j columns added
                        // before it; with no skipped columns, (a, id pk, b) yields just [id].
                        for (int j = 0; j < tableSource.columnCount(); j++) {
                            ColumnInfo col = tableSource.getColumn(j);
                            if (JdbcTypes.isUnsupportedType(col.getType()))
                                continue;
                            com.dorlafen.aggregate.ColumnReference ne = new com.dorlafen.aggregate.ColumnReference(col.getName());
                            ne.setColumn(col);
                            cols.add(ne);
                            if (col.isPrimaryKey() || col.isUniqueKey()) {
                                if (j > 0)
                                    cols.removeRange(begIdx, begIdx + j);
                                break;
                            }
                        }
                    }
                    // Runs from the last select column down, so the selected columns end up at the
                    // front in their select-list order.
                    for (int i=plan.columns.length-1;i>=0;i--) {
                        int idx = cols.indexOf2(plan.columns[i]);
                        if (idx>=0) {
                            cols.insert(0, cols.remove(idx));
                        }
                    }
                    ordExprs = cols.toArray();
                }
                else {
                    // With distinctOn TRUE the key is the non-aggregate select columns without
                    // duplicates; if every column is an aggregate, ordExprs stays null and no
                    // filter map is made.
                    com.dorlafen.global.ObjectArrayList cols = new com.dorlafen.global.ObjectArrayList(20);
                    for (int i = 0; i < plan.columns.length; i++) {
                        if (plan.aggregateColumns!=null && plan.aggregateColumns[i])
                            continue;
                        if (cols.indexOf2(plan.columns[i]) < 0)
                            cols.add(plan.columns[i]);
                    }
                    if (cols.size() > 0)
                        ordExprs = cols.toArray();
                }
                if (ordExprs != null) {
                    filterColumns = new com.dorlafen.global.IntIntMap(ordExprs.length);
                    buildSelectList(ordExprs, plan, computedColumns, ordColumns, filterColumns);
                }
            }

            com.dorlafen.global.IntIntMap namePrefix = null;
            if (select.having != null) {
                namePrefix = new com.dorlafen.global.IntIntMap(select.having.size());
                buildGroupByList(select.having, plan, computedColumns, ordColumns, namePrefix);
            }
            com.dorlafen.global.IntIntMap indexMap = null;
            if (select.orderItems != null) {
                indexMap = new com.dorlafen.global.IntIntMap(select.orderItems.size());
                buildOrderByList((com.dorlafen.global.ListBase) select.orderItems, plan, computedColumns,
                        (com.dorlafen.global.ListBase) ordColumns, indexMap);
            }

            // sortOrder must be computed from ordColumns before the pending maps below are
            // filtered against it.
            computedColumns.sortOrder = collectPositions(ordColumns);
            // A distinct key map left empty by buildSelectList caps the result at one row.
            if (filterColumns != null) {
                if (filterColumns.size()==0)
                    limit = 1;
                else {
                    computedColumns.pendingRows = filterColumnsByIndex(filterColumns, computedColumns.sortOrder);
                }
            }
            if (namePrefix != null) {
                computedColumns.pendingKeys = filterColumnsByIndex(namePrefix, computedColumns.sortOrder);
            }
            if (indexMap != null) {
                computedColumns.pendingIndexes = filterColumnsByIndex(indexMap, computedColumns.sortOrder);
            }
        }
        // Plain columns are checked only when aggregates or distinct or group keys exist;
        // otherwise plainColumns becomes null.
        if (plan.plainColumns.size() != 0
                && (plan.aggregateColumns != null
                || (computedColumns != null && (computedColumns.values != null || computedColumns.keys != null)))) {
            // every plain column has to be a distinct or group by column
            int i = 0;
            if (computedColumns != null
                    && (computedColumns.values!=null || computedColumns.keys != null)) {
                for (; i < plan.plainColumns.size();i++) {
                    if (!containsKey(plan.plainColumns.get2(i), computedColumns))
                        break;
                }
            }
            if (i < plan.plainColumns.size())
                throw SQLState.SQLException("The column "+plan.plainColumns.get2(i)+" can't calculate since it's not a distinct or group by column.", 270336);
        }
        else
            plan.plainColumns = null;

        // Try to serve a single sort column from an index
        if (computedColumns != null) {
            if (select.distinct != null && plan.aggregateColumns != null
                    && computedColumns.pendingKeys != null) {
                // Cube or rollup grouping allows at most 30 key expressions.
                computedColumns.cached = select.distinct;
                if (computedColumns.cached != null
                        && computedColumns.keys.length> 30)
                    throw SQLState.SQLException("The maximum number of columns or expressions in a GROUP BY WITH CUBE or WITH ROLLUP statement is 30.", 40960);
            }
            // Pending entries must be flushed before keyValues, keys and values are read below.
            computedColumns.flushPending();

            // With at most one sort position, a lone keyValues entry or a lone values entry may be
            // served from an index condition. A new column map is tried when there are no
            // conditions; otherwise an existing index condition with the same expression text is
            // reused.
            if (computedColumns.sortOrder.length <= 1) {
                if (computedColumns.keyValues != null
                        && computedColumns.keyValues.length==1
                        && computedColumns.keys == null
                        && computedColumns.values == null) {
                    com.dorlafen.aggregate.AggregateExpression oldMinExpr = new com.dorlafen.aggregate.AggregateExpression(
                            1093,
                            computedColumns.keyValues[0],
                            computedColumns.flags[0]?Boolean.TRUE:Boolean.FALSE);
                    com.dorlafen.global.ObjectArrayList aggList = new com.dorlafen.global.ObjectArrayList(1);
                    aggList.add(oldMinExpr);
                    ColumnMap newbb = buildColumnMap(aggList, plan, false, mode);
                    if (newbb.indexConditions!=null && newbb.indexConditions[0] != null && newbb.indexConditions[0][0] != null) {
                        if (columnMap.conditions == null) {
                            columnMap = newbb;
                            Condition oldMinC = (Condition) newbb.conditions[0];
                            computedColumns.keyValues = null;
                            computedColumns.pendingIndexes = null;
                            oldMinC.operator = computedColumns.flags[0]?
                                        85: 84;
                            oldMinC.indexType = 1093;
                        }
                        else if (columnMap.indexConditions != null && columnMap.indexConditions[0] != null) {
                            if (columnMap.indexConditions[0][0] != null) {
                                String expr2 = ExprUtils.expressionText(plan.tables[0], computedColumns.keyValues[0]);
                                int compLen = -1;
                                for (int i = 0; i < columnMap.indexConditions[0][0].length; i++) {
                                    if (((Condition) columnMap.conditions[columnMap.indexConditions[0][0][i]]).expression
                                            .equals(expr2)) {
                                        // A second match abandons the rewrite, because it is not
                                        // known which condition to reuse.
                                        if (compLen < 0)
                                            compLen = i;
                                        else {// duplicate condition
                                            compLen = -1;
                                            break;
                                        }
                                    }
                                }
                                if (compLen >= 0) {
                                    computedColumns.keyValues = null;
                                    computedColumns.pendingIndexes = null;
                                    Condition oldMinC;
                                    if (compLen>=0){
                                        oldMinC = (Condition)columnMap.conditions[columnMap.indexConditions[0][0][compLen]];
                                    }
                                    else {
                                        oldMinC = (Condition)newbb.conditions[0];
                                        columnMap.conditions = com.dorlafen.global.ArrayUtils.append(columnMap.conditions, oldMinC);
                                        if (columnMap.indexConditions[0][0] != null) {
                                            compLen = columnMap.indexConditions[0][0].length;
                                            columnMap.indexConditions[0][0] = com.dorlafen.global.ArrayUtils
                                                    .appendInt(columnMap.indexConditions[0][0], columnMap.conditions.length -
                                                                         1);
                                        }
                                        else {
                                            compLen = 0;
                                            columnMap.indexConditions[0][0] = new int[] {
                                                    columnMap.conditions.length - 1};
                                        }
                                    }
                                    oldMinC.operator = computedColumns.flags[0]?
                                        85: 84;
                                    oldMinC.indexType = 1093;
                                    // The reused condition is swapped to slot 0 of
                                    // indexConditions[0][0], so it is the first one applied for
                                    // the first table.
                                    if (compLen!=0){
                                        int swap = columnMap.indexConditions[0][0][compLen];
                                        columnMap.indexConditions[0][0][compLen] = columnMap.indexConditions[0][0][0];
                                        columnMap.indexConditions[0][0][0] = swap;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (computedColumns.values != null
                         && computedColumns.values.length == 1
                         && computedColumns.keys == null
                         && computedColumns.keyValues == null
                         && plan.aggregates == null) {
                    String expr2 = ExprUtils.expressionText(plan.tables[0],
                            computedColumns.values[0]);
                    Object[] key3 = new Object[] {computedColumns.values[0],
                                 plan.context.environment};
                    // Only a positive result from update 1091 allows the rewrite. When conditions
                    // already exist, it also needs the derived index type to be 1093.
                    if (plan.tables[0].update(1091, expr2, key3) > 0) {
                        int minIdxType = StatementInfo.resultTypeOf(plan.tables[0].update(1091, expr2, key3));
                        if (columnMap.conditions == null) {
                            com.dorlafen.aggregate.AggregateExpression oldMinExpr = new com.dorlafen.aggregate.
                                    AggregateExpression(
                                    minIdxType,
                                    computedColumns.values[0],
                                    computedColumns.valid[0]?
                                    Boolean.TRUE:
                                    Boolean.FALSE);
                            com.dorlafen.global.ObjectArrayList aggList = new com.dorlafen.global.ObjectArrayList(1);
                            aggList.add(oldMinExpr);
                            ColumnMap newbb = buildColumnMap(aggList, plan, false, mode);
                            if (newbb.indexConditions!=null && newbb.indexConditions[0]!=null
                                    && newbb.indexConditions[0][0] != null) {
                                columnMap = newbb;
                                Condition oldMinC = (Condition) columnMap.conditions[0];
                                computedColumns.values = null;
                                computedColumns.pendingRows = null;
                                oldMinC.operator = computedColumns.valid[
                                        0] ?
                                        85 :
                                        84;
                                oldMinC.indexType = minIdxType;
                            }
                        }
                        else if (columnMap.indexConditions != null && columnMap.indexConditions[0] != null
                                 && columnMap.indexConditions[0][0] != null
                                 && minIdxType == 1093) {
                            int compLen = -1;
                            for (int i = 0; i < columnMap.indexConditions[0][0].length; i++) {
                                if (((Condition) columnMap.conditions[columnMap.indexConditions[0][0][i]]).expression
                                        .equals(expr2)) {
                                    if (compLen < 0)
                                        compLen = i;
                                    else {// duplicate condition
                                        compLen = -1;
                                        break;
                                    }
                                }
                            }
                            if (compLen >= 0) {
                                computedColumns.values = null;
                                computedColumns.pendingRows = null;
                                Condition oldMinC = (Condition) columnMap.conditions[columnMap.indexConditions[
                                        0][0]
                                        [compLen]];
                                oldMinC.operator = computedColumns.valid[
                                        0] ?
                                        85 :
                                        84;
                                oldMinC.indexType = minIdxType;
                                if (compLen!=0){
                                    int swap = columnMap.indexConditions[0][0][compLen];
                                    columnMap.indexConditions[0][0][compLen] = columnMap.indexConditions[0][0][0];
                                    columnMap.indexConditions[0][0][0] = swap;
                                }
                            }
                        }
                    }
                }
            }
            // Dropped when nothing is left to compute, so later code can treat null as having no
            // distinct, group or order work.
            if (com.dorlafen.aggregate.Expressions.isEmpty(computedColumns.values)
                    && com.dorlafen.aggregate.Expressions.isEmpty(computedColumns.keys)
                    && com.dorlafen.aggregate.Expressions.isEmpty(computedColumns.keyValues))
                computedColumns = null;
        }

        // A caller's unordered request is overridden for strategy 6, for aggregates and for group
        // keys.
        if (!ordered
                && (strategy == 6
                    || plan.aggregateColumns != null
                    || (computedColumns != null && computedColumns.keys != null))) {
            ordered = true;
        }

        // A numeric where lowers the limit, an array supplies its first element as a short, and
        // otherwise 100 is kept.
        short where = 100;
        if (select.where != null) {
            if (select.where instanceof Number) {
                int w1 = ((Number) select.where).intValue();
                if (limit > w1) {
                    limit = w1;
                }
            }
            else if (select.where instanceof Object[]) {
                where = ((Number) ((Object[]) select.where)[0]).shortValue();
            }
        }
        Object[] range = null;
        // Numeric bounds are folded into offset and limit and their slots cleared. Offset is only
        // raised and limit only lowered, so values [10, 5] give offset 10, limit 5 and a null
        // range. Non-numeric bounds stay for resolveTree.
        if (select.values != null) {
            range = new Object[] {select.values[0], select.values[1]};
            if (range[0] instanceof Number) {
                if (offset < ((Number) range[0]).intValue()) {
                    offset = ((Number) range[0]).intValue();
                }
                range[0] = null;
            }
            if (range[1] instanceof Number) {
                if (limit > ((Number) range[1]).intValue()) {
                    limit = ((Number) range[1]).intValue();
                }
                range[1] = null;
            }
            if (range[0] != null || range[1] != null) {
                resolveTree((Object) range, (ResourceHolder) plan);
            } else {
                range = null;
            }
        }

        boolean single = false;
        if (plan.tables.length==0) {
            if (hasDelegate(plan)) {
                IndexedGroup indexedGroup = findIndexedGroup(plan);
                single = indexedGroup.tree.nodes[indexedGroup.index].isUnique;
            }
        }
        else {
            // Into-variables fetch at most two rows and never mark the plan single. Without
            // aggregates the plan is single. With aggregates it is single only when the delegate's
            // node is unique.
            if (variables!=null) {
                if (limit>2)
                    limit = 2;
            }
            else if (plan.aggregateColumns==null)
                single = true;
            else {
                if (hasDelegate(plan)) {
                    IndexedGroup indexedGroup = findIndexedGroup(plan);
                    single = indexedGroup.tree.nodes[indexedGroup.index].isUnique;
                }
            }
        }
        // Set from the PreparedQuery flag computed by flagColumnUsed.
        if (disableSingle)
            single = false;
        IndexNode2 indexNode = new IndexNode2(plan, variables, select.outFile, columnMap,
                                                                connectBy,
                                                                joinConditions,
                                                                tableColumns,
                                                                computedColumns,
                                                                ordered,
                                                                select.kind==70,
                                                                offset, limit,
                                                                range, where,
                                                                single);
        // The ascending flag is only considered for a single aggregate of type 3 with no argument
        // that is the first column, either directly or wrapped in a ColumnReference.
        if (plan.aggregateColumns != null && plan.aggregateColumns.length == 1
            && (computedColumns==null
                    || (computedColumns.values==null && computedColumns.keys == null))) {
            com.dorlafen.aggregate.AggregateFunction af = (com.dorlafen.aggregate.AggregateFunction) plan.aggregates.get2(0);
            boolean ascDesc = (af.getType() == 3 && af.getArg() == null)
                    && (af==plan.columns[0]
                    || ((plan.columns[0] instanceof com.dorlafen.aggregate.ColumnReference)
                    && af==((com.dorlafen.aggregate.ColumnReference)plan.columns[0]).getExpression()));
            if (ascDesc) {
                // The flag is cleared if any table has a join filter at [i][i].
                for (int i=0;i<plan.tables.length;i++) {
                    for (int j=0;j<plan.tables.length;j++) {
                        if (columnMap.joinFilters[i][i]!=null) {
                            ascDesc = false;
                            break;
                        }
                    }
                }
            }
            if (ascDesc) {
                // The flag is also cleared if any table after the first has an index condition at
                // [i][i].
                for (int i=1;i<plan.tables.length;i++) {
                    for (int j=0;j<plan.tables.length;j++) {
                        if (columnMap.indexConditions[i][i]!=null) {
                            ascDesc = false;
                            break;
                        }
                    }
                }
                indexNode.ascending = ascDesc;
            }
        }
        return indexNode;
    }

    /**
     * Returns true when the column equals a distinct value or group key. A ColumnReference also
     * counts when some non-aggregate key expression contains it, so column a is covered by key a +
     * 1.
     */
    private static final boolean containsKey(Object column,
            ComputedColumns computedColumns) throws SQLException {
        if (computedColumns.values != null) {
            for (int i = 0; i < computedColumns.values.length;
                    i++) {
                if (column.equals(computedColumns.values[i]))
                    return true;
            }
        }
        if (computedColumns.keys != null) {
            for (int i = 0; i < computedColumns.keys.length;
                    i++) {
                if (column.equals(computedColumns.keys[i]))
                    return true;
            }
            if (column instanceof com.dorlafen.aggregate.ColumnReference) {
                for (int i = 0; i < computedColumns.keys.length;
                        i++) {
                    if ( !com.dorlafen.aggregate.Expressions
                            .containsAggregate(computedColumns.keys[i])) {
                        if (containsExpr(computedColumns.keys[i],
                                    (com.dorlafen.aggregate.ColumnReference)column))
                            return true;
                    }
                }
            }
        }
        return false;
    }

}
