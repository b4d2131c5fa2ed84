package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.AggregateUtils;
import com.dorlafen.aggregate.BoundParameter;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.filter.Predicate;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntIntMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.IntRowList;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;
import java.sql.SQLException;

public final class QueryCompiler {
    private static boolean pushDownPredicates(ResourceHolder holder,
            ObjectArrayList exprs, ObjectArrayList plan, IntList placed,
            IntRowList rows, IntList[][] forward, IntList[][] backward,
            boolean reorder, int joinType) throws SQLException {
        if (reorder) {
            // Operands are reordered before applyLimit runs, so each source sees the final operand
            // order.
            reorderOperands(holder, exprs, plan, joinType);
        }
        int sourceCount = holder.resources.length;
        for (int i = 0; i < sourceCount; i++) {
            holder.resources[i].applyLimit(i, exprs, plan, joinType);
        }
        for (int i = 0; i < sourceCount; i++) {
            forward[i] = IntList.newArray(sourceCount, plan.size());
            backward[i] = IntList.newArray(sourceCount, plan.size());
        }
        // Once any entry starts with the marker this stays true for all later entries, and it is
        // returned as the map's outer-reference flag.
        boolean leftOuterFree = false;
        for (int i = 0; i < plan.size(); i++) {
            boolean pushed = false;
            PlanEntry entry = (PlanEntry) plan.get2(i);
            int firstCol = 0;
            // large negative values are markers, not source indexes
            if (entry.columns[0] == -2147483546) {
                leftOuterFree = true;
                firstCol = 1;
            }
            if (entry.columns[firstCol] == -2147483544) {
                entry.columns[firstCol] = 0;
            } else if (entry.columns[firstCol] == -2147483543) {
                // The marker is rewritten to the last one or two sources. With 3 sources it
                // becomes {1, 2}; with 1 source it becomes 0.
                if (sourceCount == 1) {
                    entry.columns[firstCol] = sourceCount - 1;
                } else {
                    entry.columns = new int[] { sourceCount - 2, sourceCount - 1 };
                }
            }
            // Entries carrying this marker go only into placed, which later becomes
            // conditionOrder. They are never added to the per-source lists.
            if (entry.columns[firstCol] == -2147483545) {
                placed.add(i);
            } else {
                // desired is the last source an entry touches. outIdx is one past the
                // second-to-last, or 0 when only one is named. For columns {0, 2}, outIdx is 1 and
                // desired is 2.
                int desired = entry.columns[entry.columns.length - 1];
                int outIdx = 0;
                if (entry.columns.length - 1 > firstCol) {
                    outIdx = entry.columns[entry.columns.length - 2] + 1;
                } else {
                    if (holder.resources[desired] instanceof MetaDataResultSet &&
                        entry.sourceIndexes != null &&
                        entry.expressions.length == 2 &&
                        entry.sourceIndexes[0][entry.sourceIndexes[0].length - 1] !=
                        entry.sourceIndexes[1][entry.sourceIndexes[1].length - 1] &&
                        ((MetaDataResultSet) holder.resources[desired])
                        .captureMetaFilter((AggregateExpression) exprs.get2(i))) {
                        // The metadata source took this filter itself, so the entry is left out of
                        // placed, rows and both lists.
                        continue;
                    }
                }
                if (entry.sourceIndexes != null) {
                    if (entry.counts.length == 1) {
                        if ((entry.counts[0] > 0 && (entry.counts[0] & 128) == 0) ||
                            ((entry.counts[0] & 128) != 0 && (hasDelegate(holder) ||
                            desired > 0 || holder.connection.database
                            .getConfig().version >= 2500 &&
                            !hasPredicateOnTable(exprs, plan, desired)))) {
                            pushed = true;
                            if (entry.expressions[0] instanceof Condition) {
                                exprs.replace(i, entry.expressions[0]);
                            } else {
                                exprs.replace(i, createExpression(
                                    holder.resources[entry.sourceIndexes[0]
                                    [entry.sourceIndexes[0].length - 1]],
                                    1036, entry.expressions[0], Boolean.TRUE,
                                    entry.names[0], AggregateUtils.getKind
                                    (entry.expressions[0]), joinType));
                            }
                        }
                    } else {
                        AggregateExpression aggExpr =
                            (AggregateExpression) exprs.get2(i);
                        // The two operands end on different sources. At most one side is rewritten
                        // against its own source, and only if that source is desired.
                        if (entry.sourceIndexes[0][entry.sourceIndexes[0].length - 1] !=
                            entry.sourceIndexes[1][entry.sourceIndexes[1].length - 1]) {
                            if (((entry.counts[0] > 0 && (entry.counts[0] & 128) == 0) ||
                                ((entry.counts[0] & 128) != 0 && (hasDelegate(holder) ||
                                desired > 0 || holder.connection.database.getConfig().
                                version >= 2500 && !hasPredicateOnTable(exprs, plan,
                                desired)))) && entry.sourceIndexes[0][entry.sourceIndexes[0]
                                .length - 1] == desired) {
                                pushed = true;
                                if (aggExpr instanceof Condition) {
                                    exprs.replace(i, aggExpr);
                                } else {
                                    Object first = aggExpr.lowValue;
                                    if (first instanceof DelegatingValue) {
                                        first = ((DelegatingValue) first).unwrap();
                                    }
                                    Object second = aggExpr.highValue;
                                    if (second instanceof DelegatingValue) {
                                        second = ((DelegatingValue) second).unwrap();
                                    }
                                    exprs.replace(i, createExpression(
                                        holder.resources[entry.sourceIndexes[0]
                                        [entry.sourceIndexes[0].length - 1]],
                                        aggExpr.functionId, first, second,
                                        entry.names[0], AggregateUtils.getKind
                                        (entry.expressions[0]), joinType));
                                }
                            } else if (((entry.counts[1] > 0 && (entry.counts[1] & 128) == 0) ||
                                ((entry.counts[1] & 128) != 0 && (hasDelegate(holder) ||
                                desired > 0 || holder.connection.database.getConfig().
                                version >= 2500 && !hasPredicateOnTable(exprs, plan,
                                desired)))) && entry.sourceIndexes[1][entry.sourceIndexes[1]
                                .length - 1] == desired) {
                                pushed = true;
                                aggExpr.prepare();
                                Object first = aggExpr.lowValue;
                                if (first instanceof DelegatingValue) {
                                    first = ((DelegatingValue) first).unwrap();
                                }
                                Object second = aggExpr.highValue;
                                if (second instanceof DelegatingValue) {
                                    second = ((DelegatingValue) second).unwrap();
                                }
                                exprs.replace(i, createExpression(
                                    holder.resources[entry.sourceIndexes[1]
                                    [entry.sourceIndexes[1].length - 1]],
                                    aggExpr.functionId, first, second,
                                    entry.names[1], AggregateUtils.getKind
                                    (entry.expressions[1]), joinType));
                            } else if (leftOuterFree && desired == outIdx &&
                                entry.sourceIndexes[0][entry.sourceIndexes[0].length - 1] ==
                                desired && entry.sourceIndexes[0][0] ==
                                -2147483546) {
                                rows.addPair(desired, i);
                                continue;
                            }
                        }
                    }
                }
                (pushed ? backward : forward)[outIdx][desired].add(i);
            }
        }
        return leftOuterFree;
    }

    /**
     * This scans the whole plan, including entries the push-down loop has already replaced in
     * place. The answer therefore depends on how many earlier entries were already rewritten to a
     * Condition.
     */
    private static final boolean hasPredicateOnTable(ObjectArrayList exprs,
            ObjectArrayList plan, int tableIndex) {
        for (int i = 0; i < plan.size(); i++) {
            if (exprs.get2(i) instanceof Condition) {
                PlanEntry entry = (PlanEntry) plan.get2(i);
                if (entry.columns[entry.columns.length - 1] == tableIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds nothing unless update reports a positive count. Otherwise exprs and plan stay
     * index-aligned, with one plan entry per expression.
     */
    private static void addDerivedPredicate(ObjectArrayList exprs,
            ObjectArrayList plan, ParameterExpr declaration, int tableIndex,
            Session session) throws SQLException {
        TableMeta meta = new TableMeta(74, null);
        meta.setSource(declaration);
        BoundParameter param = new BoundParameter(1041, meta);
        String paramName = ExprUtils.paramName(declaration, param);
        int updated = declaration.update(param.token, paramName,
            new Object[] { param, session });
        if (updated > 0) {
            PlanEntry entry = new PlanEntry();
            entry.columns = new int[] { tableIndex };
            entry.expressions = new Object[] { param };
            entry.sourceIndexes = new int[][] { { tableIndex } };
            entry.names = new String[] { paramName };
            entry.counts = new int[] { updated };
            exprs.add(param);
            plan.add(entry);
        }
    }

    protected static RowDescriptor buildColumnMap(ObjectArrayList exprs,
            ResourceHolder holder, boolean reorder, int joinType) throws SQLException {
        int sourceCount = holder.resources.length;
        Session session = holder.connection.session;
        int[] tracker = null;
        // Unreferenced parameter sources are only tracked under these session settings. Without a
        // tracker, no derived predicates are added.
        if (session.mode == 2 &&
            !session.strict && session.version >= 2500 &&
            session.getProperty("url") == null) {
            tracker = new int[sourceCount];
        }
        if (holder.resources.length > 1) {
            // With more than one source, bit 1 of joinType is always set before plan entries are
            // built.
            joinType |= 1;
        }
        ObjectArrayList plan = null;
        if (exprs != null) {
            plan = new ObjectArrayList(exprs.size());
            for (int i = 0; i < exprs.size(); i++) {
                PlanEntry entry = buildPlanEntry(holder, exprs.get2(i),
                    collectSourceIndexes(exprs, i, holder, 16), joinType);
                plan.add(entry);
                // Counts each source that appears in any operand with a positive count. A source
                // whose count stays 0 gets a derived predicate below.
                if (tracker != null && entry.counts != null) {
                    for (int j = 0; j < entry.counts.length; j++) {
                        if (entry.counts[j] > 0) {
                            for (int k = 0; k < entry.sourceIndexes[j].length; k++) {
                                int col = entry.sourceIndexes[j][k];
                                if (col >= 0 && col < sourceCount) {
                                    tracker[col]++;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (tracker != null) {
            for (int i = 0; i < sourceCount; i++) {
                if (tracker[i] == 0 && holder.resources[i] instanceof ParameterExpr) {
                    if (exprs == null) {
                        exprs = new ObjectArrayList();
                        plan = new ObjectArrayList();
                    }
                    addDerivedPredicate(exprs, plan, (ParameterExpr) holder.resources[i],
                        i, session);
                }
            }
        }
        RowDescriptor map = new RowDescriptor();
        map.filters = new int[sourceCount][sourceCount][];
        map.joins = new int[sourceCount][sourceCount][];
        if (exprs != null && exprs.size() != 0) {
            // A lone Boolean builds no lists. false marks the map always-false, and true leaves it
            // with no conditions.
            if (exprs.size() == 1 && exprs.get2(0) instanceof Boolean) {
                map.alwaysFalse = !((Boolean) exprs.get2(0)).booleanValue();
            } else {
                IntList placed = new IntList(exprs.size());
                IntRowList rows = new IntRowList(sourceCount);
                IntList[][] forward = new IntList[sourceCount][];
                IntList[][] backward = new IntList[sourceCount][];
                map.hasOuterRef = pushDownPredicates(holder, exprs, plan, placed,
                    rows, forward, backward, reorder, joinType);
                // Filters listed under source 0 for a later source i stay only if they are
                // aggregate expressions that checkTransactionAllowed accepts. Anything else moves
                // to the diagonal list forward[i][i].
                for (int i = 1; i < sourceCount; i++) {
                    if (forward[0][i] != null) {
                        IntList list = forward[0][i];
                        // Walks backwards so removeAt does not shift entries still to be visited.
                        for (int j = list.size() - 1; j >= 0; j--) {
                            int idx = list.get(j);
                            Object o = exprs.get2(idx);
                            if (!(o instanceof AggregateExpression) || !checkTransactionAllowed(
                                (AggregateExpression) o, holder)) {
                                list.removeAt(j);
                                if (forward[i][i] == null) {
                                    forward[i][i] = new IntList(5);
                                }
                                forward[i][i].add(idx);
                            }
                        }
                    }
                }
                map.conditions = exprs.toArray();
                if (placed.size() > 0) {
                    map.conditionOrder = placed.toIntArray();
                }
                for (int i = 0; i < sourceCount; i++) {
                    map.filters[i] = IntList.mergeAll(forward[i]);
                    map.joins[i] = IntList.mergeAll(backward[i]);
                }
                if (rows.size() > 0) {
                    map.sortedIndexes = rows.getRows();
                }
            }
        }
        return map;
    }

    private static void fillCostsFromRow(RowIdSet[][] costs, int row,
            RowDescriptor map, DatabaseMetaBase[] sources,
            CancelableOperation operation, int[] order, int limit,
            Session session) throws SQLException {
        // The first row has no predecessor, so from is -1 and the range starts at column 0.
        int from = row <= 0 ? -1 : order[row - 1];
        int to = order[row];
        for (int k = row; k < order.length; k++) {
            int current = order[k];
            fillCostRange(costs, current, map, sources, operation,
                from, to, limit, session);
            // An empty set ends the pass early. When it was found off the diagonal, the target's
            // own entry is also marked empty.
            if (costs[current][to] != null && costs[current][to].size() == 0L) {
                if (current != to) {
                    costs[to][to] = new SortableValues(new LongList(0L), false, 0);
                }
                return;
            }
        }
    }

    private static void fillCostRange(RowIdSet[][] costs, int row,
            RowDescriptor map, DatabaseMetaBase[] sources,
            CancelableOperation operation, int from, int to,
            int limit, Session session) throws SQLException {
        for (int k = from + 1; k <= to; k++) {
            computeCost(costs[row], k, row, sources[row], map, limit, session);
            operation.throwIfInterrupted();
        }
    }

    protected static void fillCostColumn(RowIdSet[][] costs, int from,
            RowDescriptor map, DatabaseMetaBase[] sources,
            CancelableOperation operation, int join, int limit,
            Session session) throws SQLException {
        for (int k = from; k < sources.length; k++) {
            computeCost(costs[k], from, k, sources[k], map, limit, session);
            operation.throwIfInterrupted();
            // An empty set marks the diagonal empty only for join 1003. The scan stops early for
            // 1003 and 1001, while other join kinds keep filling.
            if (costs[k][from] != null && costs[k][from].size() == 0L) {
                if (k != from && join == 1003) {
                    costs[from][from] = new SortableValues(new LongList(0L), false, 0);
                }
                if (join == 1003 ||
                    join == 1001) {
                    return;
                }
            }
        }
    }

    private static void computeCost(RowIdSet[] costs, int row, int column,
            DatabaseMetaBase source, RowDescriptor map, int limit,
            Session session) throws SQLException {
        // scale the limit only where the product still fits in an int
        if (limit < 214748) {
            limit *= 10000;
        }
        // Each column's set starts from the set of the column before it, so costs along a row
        // accumulate. Column 0 starts empty (null).
        if (row > 0) {
            costs[row] = costs[row - 1];
        } else {
            costs[row] = null;
        }
        int[] bits = map.joins[row][column];
        if (bits != null) {
            // Several join conditions with no earlier set are combined into one predicate by the
            // parameter source. Otherwise one cursor is opened per condition and intersected with
            // the running set.
            if (bits.length > 1 && costs[row] == null && source instanceof ParameterExpr) {
                costs[row] = ((ParameterExpr) source).toPredicate(map.conditions, bits);
            } else {
                // Stops as soon as the running set is empty, since further joins cannot add rows.
                for (int k = 0; k < bits.length && (costs[row] == null ||
                    costs[row].size() != 0L); k++) {
                    RowIdSet previous = costs[row];
                    costs[row] = source.openCursor((Condition) map.conditions[bits[k]]);
                    if (previous != null) {
                        costs[row] = joinExpressions(previous, costs[row]);
                    }
                }
            }
        }
        // Filters are skipped on the diagonal of the last source. That case is handled by
        // canEvaluate in the step checks instead.
        if (map.filters[row][column] != null && (row != column ||
            row < map.filters.length - 1)) {
            RowIdSet previous = costs[row];
            if (source.getRowIdType() == -5) {
                costs[row] = new SortableValues(new LongList(1000L), false, 0);
            } else {
                costs[row] = new SortableObjectValues(new ObjectArrayList(1000), false, 0);
            }
            bindCursor(source, previous);
            // Collects at most limit rows. The continue branches skip a row without adding it, and
            // the loop re-tests canAdvance.
            while (canAdvance(source, previous, 1) && costs[row].size() < limit) {
                if (!session.strict && source.isForwardOnly()) {
                    continue;
                }
                if (!map.canEvaluate(row, column, session.fetchSize, session.maxRows)) {
                    continue;
                }
                costs[row].addFromCursor(source);
            }
        }
    }

    private static Predicate getBestCostNode(ParameterExpr source,
            RowDescriptor map) throws SQLException {
        // Only the diagonal of source 0 is used. One condition opens a cursor, several are
        // combined, and none gives null.
        int[] bits = map.joins[0][0];
        if (bits != null) {
            if (bits.length == 1) {
                return source.openCursor((Condition) map.conditions[bits[0]]);
            } else if (bits.length > 1) {
                return source.toPredicate(map.conditions, bits);
            }
        }
        return null;
    }

    private static boolean isValidJoinStep(int row, int column,
            DatabaseMetaBase[] sources, RowDescriptor map, Predicate memo,
            boolean forward, Session session) throws SQLException {
        // Non-forward steps need a source that can move backwards. The diagonal of the last source
        // must also pass canEvaluate.
        return (forward || !sources[column].isForwardOnly()) &&
            (row != column || column < sources.length - 1 ||
            map.canEvaluate(row, column, session.fetchSize, session.maxRows));
    }

    private static boolean isValidSingleStep(int column, DatabaseMetaBase[] sources,
            RowDescriptor map, Predicate memo, boolean forward,
            Session session) throws SQLException {
        return (forward || !sources[column].isForwardOnly()) &&
            (column < sources.length - 1 ||
            map.canEvaluate(column, column, session.fetchSize, session.maxRows));
    }

    private static Object[] expandSelectColumns(AbstractValueList values,
            PlanNode2 result) throws SQLException {
        ObjectArrayList list = new ObjectArrayList(values.size() * 3);
        for (int i = 0; i < values.size(); i++) {
            Object item = values.get2(i);
            // A one-element String[] names one table and expands to its columns. Any other length
            // expands every column of every source, in source order.
            if (item instanceof String[]) {
                if (((String[]) item).length == 1) {
                    String name = ((String[]) item)[0];
                    int index = result.tableIndex.indexOf(name);
                    // A name that is not yet in tableIndex throws here instead of expanding to
                    // nothing.
                    if (index < 0) {
                        throw SQLState.SQLException("Can't call the table " + name +
                            " before it is declared.", 212992);
                    }
                    DatabaseMetaBase source = result.sources[index];
                    // For a non-lateral join table, only columns whose catalog or schema equals
                    // the name, ignoring case, are taken.
                    if (source instanceof JoinTable &&
                        !((JoinTable) source).lateral) {
                        for (int k = 0; k < source.getColumnCount(); k++) {
                            ColumnInfo info = source.getColumn(k);
                            if (name.equalsIgnoreCase(info.getCatalog()) ||
                                name.equalsIgnoreCase(info.getSchema())) {
                                list.add(info);
                            }
                        }
                    } else {
                        for (int k = 0; k < source.getColumnCount(); k++) {
                            list.add(source.getColumn(k));
                        }
                    }
                } else {
                    for (int k = 0; k < result.sources.length; k++) {
                        for (int j = 0; j < result.sources[k].getColumnCount(); j++) {
                            list.add(result.sources[k].getColumn(j));
                        }
                    }
                }
            } else {
                if (item instanceof ColumnReference) {
                    ColumnReference ref = (ColumnReference) item;
                    if (ref.getName() != null) {
                        // Registers the item's index in values, not its position in the expanded
                        // list. The two differ once an earlier item has expanded.
                        result.columnIndex.register(ref.getName(), i);
                    }
                }
                list.add(item);
            }
        }
        return list.toArray();
    }

    /**
     * Returns the first of the first count sets that shares any column in columns[start, end), or
     * null.
     */
    private static IntList findBitSetContaining(AbstractValueList values,
            int count, int[] columns, int start, int end) {
        for (int i = 0; i < count; i++) {
            IntList set = (IntList) values.get2(i);
            for (int k = start; k < end; k++) {
                if (set.contains(columns[k])) {
                    return set;
                }
            }
        }
        return null;
    }

    private static void markColumnIfAbsent(IntList set, int column) {
        if (!set.contains(column)) {
            set.add(column);
        }
    }

    private static void addBitSetForColumn(AbstractValueList values, int column) {
        for (int i = 0; i < values.size(); i++) {
            if (((IntList) values.get2(i)).contains(column)) {
                return;
            }
        }
        IntList set = new IntList(5);
        values.add(set);
        set.add(column);
    }

    /**
     * Columns are merged into the first overlapping set only. Sets that overlap each other are
     * joined later by getDelegate.
     */
    private static void mergeBitSets(AbstractValueList values,
            int[] columns, int start, int end) {
        IntList set = findBitSetContaining(values, values.size(), columns, start,
            end);
        if (set == null) {
            set = new IntList(end - start + 1);
            values.add(set);
        }
        for (int i = start; i < end; i++) {
            if (!set.contains(columns[i])) {
                set.add(columns[i]);
            }
        }
    }

    private static int[] getDelegate(AbstractValueList values) {
        // Runs from the last set down to index 1, so removeIndex(i) never moves a set still to be
        // visited. Set 0 is never removed, and merges chain down towards it.
        for (int i = values.size() - 1; i > 0; i--) {
            int[] columns = ((IntList) values.get2(i)).toIntArray();
            IntList set = findBitSetContaining(values, i, columns, 0, columns.length);
            if (set != null) {
                for (int k = 0; k < columns.length; k++) {
                    if (!set.contains(columns[k])) {
                        set.add(columns[k]);
                    }
                }
                values.removeIndex(i);
            }
        }
        IntList merged = new IntList();
        for (int i = 0; i < values.size(); i++) {
            IntList set = (IntList) values.get2(i);
            set.compact();
            merged.addAll(set);
        }
        return merged.toIntArray();
    }

    /**
     * Keeps the keys whose mapped column is in columns, in the order map.keys() returns them.
     */
    private static int[] filterColumnsByIndex(IntIntMap map, int[] columns) {
        IntList out = new IntList(map.size());
        int[] keys = map.keys();
        for (int i = 0; i < keys.length; i++) {
            if (ArrayUtils.contains(columns, map.get(keys[i]))) {
                out.add(keys[i]);
            }
        }
        return out.toIntArray();
    }

    private static void buildSelectList(Object[] items, PlanNode2 result,
            BatchBuffer buffer, AbstractValueList values, IntIntMap indexMap)
            throws SQLException {
        ObjectArrayList list = new ObjectArrayList(items.length);
        IntList resolved = new IntList(items.length);
        for (int i = 0; i < items.length; i++) {
            int pos = 0;
            int[] cols;
            // Items flagged in paramSet depend on every source. For 3 sources, cols is {0, 1, 2}.
            if (items == result.paramValues && result.paramSet != null &&
                result.paramSet[i]) {
                cols = new int[result.sources.length];
                for (int k = 0; k < cols.length; k++) {
                    cols[k] = k;
                }
            } else {
                cols = resolveItemColumns(items, i, result, 1);
                if (cols[0] == -2147483546) {
                    pos = 1;
                }
                // This marker rewrite matches the one in pushDownPredicates and in the group-by
                // and order-by builders, and the four must stay in step.
                if (cols[pos] == -2147483544) {
                    cols[pos] = 0;
                } else if (cols[pos] == -2147483543) {
                    int length = result.sources.length;
                    if (length == 1) {
                        cols[pos] = length - 1;
                    } else {
                        cols = new int[] { length - 2, length - 1 };
                    }
                }
                // Skipped items leave no trace, so indexMap keys are positions in the kept list.
                // For example, when item 1 of 3 is skipped, item 2 is stored under key 1.
                if (cols[pos] == -2147483545 || (items[i] instanceof ColumnReference &&
                    ((ColumnReference) items[i]).getTarget() instanceof RowIdColumn)) {
                    continue;
                }
            }
            mergeBitSets(values, cols, pos, cols.length);
            indexMap.put(list.size(), cols[pos]);
            list.add(items[i]);
            resolved.add(cols[cols.length - 1]);
        }
        buffer.values = list.toArray();
        buffer.positions = resolved.toIntArray();
        // Sized to the kept items only, not to items.length.
        buffer.valid = new boolean[buffer.values.length];
    }

    private static void buildGroupByList(ObjectArrayList items,
            PlanNode2 result, BatchBuffer buffer, AbstractValueList values,
            IntIntMap indexMap) throws SQLException {
        buffer.keys = items.toArray();
        buffer.dirty = new boolean[buffer.keys.length];
        buffer.ranks = new int[buffer.keys.length];
        for (int i = 0; i < buffer.keys.length; i++) {
            int[] cols = resolveItemColumns(buffer.keys, i, result, 0);
            int pos = 0;
            if (cols[0] == -2147483546) {
                pos = 1;
            }
            if (cols[pos] == -2147483544) {
                cols[pos] = 0;
            } else if (cols[pos] == -2147483543) {
                int length = result.sources.length;
                if (length == 1) {
                    cols[pos] = length - 1;
                } else {
                    cols = new int[] { length - 2, length - 1 };
                }
            }
            // The rank is stored before the constant check, so a failing key still leaves its rank
            // set when the exception is thrown.
            buffer.ranks[i] = cols[cols.length - 1];
            if (cols[pos] == -2147483545) {
                throw SQLState.SQLException("Please don't use " + buffer.keys[i] +
                    ", one constant value, as Group By condition.", 270337);
            }
            mergeBitSets(values, cols, pos, cols.length);
            indexMap.put(i, cols[pos]);
        }
    }

    private static void buildOrderByList(AbstractValueList items,
            PlanNode2 result, BatchBuffer buffer, AbstractValueList values,
            IntIntMap indexMap) throws SQLException {
        buffer.keyValues = new Object[items.size()];
        buffer.flags = new boolean[buffer.keyValues.length];
        buffer.order = new int[buffer.keyValues.length];
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get2(i);
            Object value;
            boolean flag;
            // An Object[] item carries its value in slot 0 and sets the flag. A bare value leaves
            // the flag false.
            if (item instanceof Object[]) {
                value = ((Object[]) item)[0];
                flag = true;
            } else {
                value = item;
                flag = false;
            }
            if (value instanceof Integer) {
                int intValue = ((Integer) value).intValue();
                // An integer from 1 to the select-list length is a 1-based select position: 2
                // becomes paramValues[1]. Other integers stay as they are and resolve as values.
                if (intValue >= 1 && intValue <= result.paramValues.length) {
                    value = result.paramValues[intValue - 1];
                }
            }
            buffer.keyValues[i] = value;
            buffer.flags[i] = flag;
            int[] cols = resolveItemColumns(buffer.keyValues, i, result, 1);
            int pos = 0;
            if (cols[0] == -2147483546) {
                pos = 1;
            }
            if (cols[pos] == -2147483544) {
                cols[pos] = 0;
            } else if (cols[pos] == -2147483543) {
                int length = result.sources.length;
                if (length == 1) {
                    cols[pos] = length - 1;
                } else {
                    cols = new int[] { length - 2, length - 1 };
                }
            }
            buffer.order[i] = cols[cols.length - 1];
            if (cols[pos] == -2147483545) {
                throw SQLState.SQLException("Please don't use " + value +
                    ", one constant value, as Order By condition.", 270337);
            }
            mergeBitSets(values, cols, pos, cols.length);
            indexMap.put(i, cols[pos]);
        }
    }

}
