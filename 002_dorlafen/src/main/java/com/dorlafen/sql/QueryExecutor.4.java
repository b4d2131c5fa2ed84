package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.EmptyString;
import com.dorlafen.data.ColumnBinding;
import com.dorlafen.data.Converter;
import com.dorlafen.data.Expression;
import com.dorlafen.data.RecordSource;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ColumnIndex;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.IntSet;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.rowset.Bucket;
import com.dorlafen.rowset.Closable;
import com.dorlafen.rowset.RowIterator;
import com.dorlafen.rowset.Stream;
import com.dorlafen.sql.common.ColumnSpec;
import java.sql.SQLException;

public final class QueryExecutor {

    private static final int DEFAULT_SIZE = 8;

    // -----------------------------------------------------------------
    // Condition & dependency analysis
    // -----------------------------------------------------------------

    /**
     * Builds the per-node condition matrices of a query plan.
     */
    protected static ConnectionInfo createPlan(ObjectList conditions, PlanContext ctx,
                                             boolean hasRightJoin, int joinLevel)
            throws SQLException
    {
        int n = ctx.cursors.length;
        ConnectionInfo plan = new ConnectionInfo();
        plan.rowConditions = new int[n][n][];
        plan.indexConditions = new int[n][n][];

        // No conditions, or a single constant condition
        if (conditions == null || conditions.size() == 0) {
            // With no conditions every cell of both matrices stays null, so no rows are filtered.
            return plan;
        }
        // A lone Boolean is a constant condition. False makes the plan always false. True leaves
        // the plan with no conditions.
        if (conditions.size() == 1 && conditions.get(0) instanceof Boolean) {
            plan.alwaysFalse = !((Boolean) conditions.get(0)).booleanValue();
            return plan;
        }

        // Build the condition lists of every node pair
        IntSet usedConditions = new IntSet(conditions.size());
        IntSet[][] univariateConditions = new IntSet[n][];
        IntSet[][] multivariateConditions = new IntSet[n][];
        plan.groups = assignColumnGroups(ctx, conditions, usedConditions,
                                     univariateConditions, multivariateConditions,
                                     hasRightJoin, joinLevel);

        // Move conditions that can't be kept on the first node to their own node
        for (int i = 1; i < n; i++) {
            if (univariateConditions[0][i] != null) {
                IntSet constConds = univariateConditions[0][i];
                // Walks backward so that removeAt(j) does not shift the entries still to be
                // visited.
                for (int j = constConds.size() - 1; j >= 0; j--) {
                    int idx = constConds.get(j);
                    Object obj = conditions.get(idx);
                    // Only expressions for which canSkipEvaluation holds stay in the first node's
                    // row for column i. Every other condition moves to node i's own diagonal cell
                    // and is tested once node i has a row.
                    if (!(obj instanceof Expression)
                            || !canSkipEvaluation((Expression) obj, ctx)) {
                        constConds.removeAt(j);
                        if (univariateConditions[i][i] == null) {
                            univariateConditions[i][i] = new IntSet(5);
                        }
                        univariateConditions[i][i].add(idx);
                    }
                }
            }
        }

        plan.conditions = conditions.toArray();

        if (usedConditions.size() > 0) {
            plan.usedConditions = usedConditions.toArray();
        }

        for (int i = 0; i < n; i++) {
            plan.rowConditions[i] = IntSet.toArrays(univariateConditions[i]);
            plan.indexConditions[i] = IntSet.toArrays(multivariateConditions[i]);
        }
        return plan;
    }

    // -----------------------------------------------------------------
    // Cartesian join loops
    // -----------------------------------------------------------------

    /**
     * Fills the row lists of the nodes in the given sequence order.
     *
     * Stops as soon as a node produces an empty row list.
     */
    private static void fillChain(RowIdList[][] lists, int seqIdx, ConnectionInfo plan,
                                         QueryNode[] nodes, EmptyString pool,
                                         int[] columnSequence, int startIndex, BindContext ctx)
            throws SQLException
    {
        // For the first sequence position prevIdx is -1, so filling starts at cell 0.
        int prevIdx = seqIdx <= 0 ? -1 : columnSequence[seqIdx - 1];
        int levelIndex = columnSequence[seqIdx];
        for (int q = seqIdx; q < columnSequence.length; q++) {
            int currColIndex = columnSequence[q];
            fillRange(lists, currColIndex, plan, nodes, pool,
                      prevIdx, levelIndex, startIndex, ctx);
            if (lists[currColIndex][levelIndex] != null
                    && lists[currColIndex][levelIndex].size() == 0)
            {
                // When a node other than the level node comes up empty, the level node's own cell
                // is also set to an empty list, so that level yields no rows.
                if (currColIndex != levelIndex) {
                    lists[levelIndex][levelIndex] = new BitSetValue(new IntSet(0), false, 0);
                }
                return;
            }
        }
    }

    /**
     * Fills the cells (startCol..stopCol] for the given node.
     */
    private static void fillRange(RowIdList[][] lists, int colIdx, ConnectionInfo plan,
                                  QueryNode[] nodes, EmptyString pool,
                                  int startCol, int stopCol, int startIndex, BindContext ctx)
            throws SQLException
    {
        for (int i = startCol + 1; i <= stopCol; i++) {
            fillCell(lists[colIdx], i, colIdx, nodes[colIdx],
                     plan, startIndex, ctx);
            // Cancellation is checked after every filled cell.
            pool.checkCancel();
        }
    }

    /**
     * Fills the row lists of all nodes from the given level on.
     *
     * When a node produces an empty row list, mode 48 marks the level as
     * empty and stops; mode 53 only stops.
     */
    protected static void fillColumns(RowIdList[][] lists, int startIndex, ConnectionInfo plan,
                               QueryNode[] nodes, EmptyString pool,
                               int mode, int rightJoinCap, BindContext ctx)
            throws SQLException
    {
        for (int i = startIndex; i < nodes.length; i++) {
            fillCell(lists[i], startIndex, i, nodes[i],
                     plan, rightJoinCap, ctx);
            pool.checkCancel();
            if (lists[i][startIndex] != null
                    && lists[i][startIndex].size() == 0)
            {
                // Only mode 48 empties the level node's own list. Modes other than 48 and 53 go on
                // filling the later nodes.
                if (i != startIndex && mode == 48) {
                    lists[startIndex][startIndex] = new BitSetValue(
                            new IntSet(0), false, 0);
                }
                if (mode == 48 || mode == 53) {
                    return;
                }
            }
        }
    }

    /**
     * Fills a single cell of the matrix: looks up rows through the index
     * conditions, then scans the node for the row conditions.
     */
    private static void fillCell(RowIdList[] lists, int colIdx, int targetColIdx, QueryNode node,
                                 ConnectionInfo plan, int rightJoinCap,
                                 BindContext ctx)
            throws SQLException
    {
        // Caps below 214748 are scaled by 10000 and still fit in an int, since 214748 * 10000 =
        // 2,147,480,000. A cap of 5 allows 50,000 rows. Larger caps are used unchanged. A cap of 0
        // stays 0, so the scan below adds no rows.
        if (rightJoinCap < 214748) {
            rightJoinCap = rightJoinCap * 10000;
        }
        // Start from the row list of the previous cell
        if (colIdx > 0) {
            // The cell starts from the previous cell's list, so the conditions narrow the rows
            // cumulatively from column to column.
            lists[colIdx] = lists[colIdx - 1];
        } else {
            lists[colIdx] = null;
        }
        // Apply index conditions
        int[] paradicIndexes = plan.indexConditions[colIdx][targetColIdx];
        if (paradicIndexes != null) {
            // Several index conditions on an IndexedTable with no rows yet go to findAll in one
            // call. Otherwise each condition is looked up in turn and combined with the rows so
            // far through joinOperands.
            if (paradicIndexes.length > 1 && lists[colIdx] == null
                    && node instanceof IndexedTable)
            {
                lists[colIdx] = ((IndexedTable) node).findAll(
                        plan.conditions, paradicIndexes, ctx.connectType);
            } else {
                for (int i = 0; i < paradicIndexes.length; i++) {
                    // Once the list is empty, the remaining index lookups are skipped.
                    if (lists[colIdx] == null
                            || lists[colIdx].size() != 0)
                    {
                        RowIdList currList = lists[colIdx];
                        lists[colIdx] = node.find(
                                (FilterCondition) plan.conditions[paradicIndexes[i]],
                                ctx.connectType);
                        if (currList != null) {
                            lists[colIdx] = joinOperands(currList,
                                    lists[colIdx]);
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        // Scan the rows for the row conditions
        if (plan.rowConditions[colIdx][targetColIdx] != null
                && (colIdx != targetColIdx || colIdx < plan.rowConditions.length - 1))
        {
            RowIdList currList = lists[colIdx];
            // Node type 4 collects into an IntSet-backed list. Every other type collects into a
            // Bucket-backed one.
            if (node.getType() == 4) {
                lists[colIdx] = new BitSetValue(new IntSet(1000), false, 0);
            } else {
                lists[colIdx] = new LobValue(new Bucket(1000), false, 0);
            }
            finishCursor(node, currList);
            while (advanceCursor(node, currList, 1)
                    && lists[colIdx].size() < rightJoinCap)
            {
                // Hidden rows are skipped before the row conditions are tested and do not count
                // against the cap.
                if (!ctx.includeHidden
                        && node.isHidden())
                {
                    // Skip hidden records
                    continue;
                }
                if (plan.matches(colIdx, targetColIdx,
                        ctx.connectType, ctx.charset))
                {
                    lists[colIdx].add(node);
                }
            }
        }
    }

    /**
     * Looks up the candidate rows of the first node through its index conditions.
     */
    private static RowIterator firstCandidate(IndexedTable node, ConnectionInfo plan,
                                               int sharedPoolId)
            throws SQLException
    {
        int[] paradicIndexes = plan.indexConditions[0][0];
        if (paradicIndexes != null) {
            if (paradicIndexes.length == 1) {
                return node.find(
                        (FilterCondition) plan.conditions[paradicIndexes[0]],
                        sharedPoolId);
            } else if (paradicIndexes.length > 1) {
                return node.findAll(plan.conditions, paradicIndexes,
                                        sharedPoolId);
            }
        }
        // Returns null when there are no index conditions, including an empty array of them.
        return null;
    }

    /**
     * Determines whether the current row of a node is accepted.
     *
     * Hidden rows are rejected unless included; the row conditions of the
     * last node are evaluated here.
     */
    private static boolean canAdvance(int colIdx, int targetColIdx, QueryNode[] nodes,
                           ConnectionInfo plan, RowIterator listCursor,
                           boolean includeHidden, BindContext ctx)
            throws SQLException
    {
        // This must mirror fillCell. Only the last node's own row conditions are tested here,
        // because fillCell skips scanning exactly that cell. Hidden rows are rejected first unless
        // includeHidden is set.
        return ((includeHidden
                  || !nodes[targetColIdx].isHidden())
                && (colIdx != targetColIdx
                  || targetColIdx < nodes.length - 1
                  || plan.matches(colIdx, targetColIdx,
                            ctx.connectType, ctx.charset)));
    }

    // -----------------------------------------------------------------
    // Select list resolution
    // -----------------------------------------------------------------

    /**
     * Expands table.* and * references of a select list into columns.
     */
    private static Object[] expandSelectList(ColumnList list, ScanState pool)
            throws SQLException
    {
        ObjectList results = new ObjectList(list.size() * 3);
        for (int i = 0; i < list.size(); i++) {
            Object columnOrTable = list.get(i);
            // A one-element String[] names a table for table.*. Any other String[] takes every
            // column of every node.
            if (columnOrTable instanceof String[]) {
                if (((String[]) columnOrTable).length == 1) {
                    String tableId = ((String[]) columnOrTable)[0];
                    int tableIndex = pool.tableNames.indexOf(tableId);
                    if (tableIndex < 0) {
                        throw SQLState.SQLException("Can't call the table "
                                + tableId + " before it is declared.",
                                212992);
                    }
                    QueryNode node = pool.nodes[tableIndex];
                    // For a TableScan that is not joined, only columns whose spec names this table
                    // or alias, ignoring case, are taken. Columns without a spec are left out.
                    if (node instanceof TableScan
                            && !((TableScan) node).joined)
                    {
                        for (int j = 0; j < node.getColumnCount(); j++) {
                            Column col = node.getColumn(j);
                            ColumnSpec cat = col.getColumnSpec();
                            if (cat != null
                                    && (tableId.equalsIgnoreCase(cat.getTableName())
                                         || tableId.equalsIgnoreCase(
                                             cat.getTableAlias())))
                            {
                                results.add(col);
                            }
                        }
                    } else {
                        for (int j = 0; j < node.getColumnCount(); j++) {
                            results.add(node.getColumn(j));
                        }
                    }
                } else { // Use all tables
                    for (int i1 = 0; i1 < pool.nodes.length; i1++) {
                        for (int j = 0; j < pool.nodes[i1].getColumnCount(); j++) {
                            results.add(pool.nodes[i1].
                                    getColumn(j));
                        }
                    }
                }
            } else {
                if (columnOrTable instanceof ColumnBinding) {
                    ColumnBinding t = (ColumnBinding) columnOrTable;
                    if (t.getAlias() != null) {
                        // The alias maps to i, the item's position in the unexpanded list. That
                        // position differs from its place in the result once an earlier star
                        // reference has expanded.
                        pool.rowBuffer.put(t.getAlias(), i);
                    }
                }
                results.add(columnOrTable);
            }
        }
        return results.toArray();
    }

    // -----------------------------------------------------------------
    // Column group operations
    // -----------------------------------------------------------------

    /**
     * Finds the first of the given groups holding any of the columns.
     * @return the matching IntSet, or null if not found
     */
    private static IntSet findMatchingSet(ColumnList groups, int groupselected,
                                                   int[] paradicIndexes,
                                                   int start, int stop)
    {
        IntSet rkk;
        for (int i = 0; i < groupselected; i++) {
            rkk = (IntSet) groups.get(i);
            for (int j = start; j < stop; j++) {
                if (rkk.contains(paradicIndexes[j])) {
                    return rkk;
                }
            }
        }
        return null;
    }

    /**
     * Adds a column to a column group if absent.
     */
    private static void addIfMissing(IntSet kk, int ic) {
        if (!kk.contains(ic)) {
            kk.add(ic);
        }
    }

    /**
     * Creates a new column group for a column unless some group
     * already holds it.
     */
    private static void addToAnySet(ColumnList set, int ic) {
        IntSet n;
        for (int t = 0; t < set.size(); t++) {
            n = (IntSet) set.get(t);
            if (n.contains(ic)) {
                return;
            }
        }
        n = new IntSet(5);
        set.add(n);
        n.add(ic);
    }

    /**
     * Merges a column array into the first group sharing a column with it,
     * or into a new group if there is none.
     */
    private static void mergeGroup(ColumnList tset, int[] group, int startIndex, int endIndex) {
        // Only the first group that shares a column receives the new columns, even if a later
        // group shares one too. mergeAllGroups joins such groups afterwards.
        IntSet rset = findMatchingSet(tset, tset.size(), group, startIndex, endIndex);
        if (rset == null) {
            rset = new IntSet(endIndex - startIndex + 1);
            tset.add(rset);
        }
        for (int i = startIndex; i < endIndex; i++) {
            if (!rset.contains(group[i])) {
                rset.add(group[i]);
            }
        }
    }

    /**
     * Merges column groups that share a column.
     * @return the columns of all groups, each group sorted
     */
    private static int[] mergeAllGroups(ColumnList colsets) {
        IntSet cis = null;
        // Walks from the last group down, folding each group into the first earlier group that
        // shares a column and then removing it. Going backward keeps the indexes of unvisited
        // groups valid. For groups {3,1}, {5}, {1,4}: {1,4} joins {3,1}, each group is sorted, and
        // the result is [1, 3, 4, 5].
        for (int i = colsets.size() - 1; i > 0; i--) {
            int[] group = ((IntSet) colsets.get(i)).toArray();
            cis = findMatchingSet(colsets, i, group, 0, group.length);
            if (cis != null) {
                for (int j = 0; j < group.length; j++) {
                    if (!cis.contains(group[j])) {
                        cis.add(group[j]);
                    }
                }
                colsets.removeAt(i);
            }
        }
        cis = new IntSet();
        for (int i = 0; i < colsets.size(); i++) {
            IntSet set = (IntSet) colsets.get(i);
            set.sort();
            cis.addAll(set);
        }
        return cis.toArray();
    }

    /**
     * Returns the keys of the index whose values are among the given columns.
     */
    private static int[] filterColumns(ColumnIndex combo, int[] columns) {
        IntSet cis = new IntSet(combo.size());
        int[] otiic = combo.keys();
        for (int i = 0; i < otiic.length; i++) {
            if (ByteArrays.contains(columns, combo
                    .get(otiic[i]))) {
                cis.add(otiic[i]);
            }
        }
        return cis.toArray();
    }

    // -----------------------------------------------------------------
    // Select / GROUP BY / ORDER BY resolution
    // -----------------------------------------------------------------

    /**
     * Resolves select projections into their tables and builds groups.
     */
    private static void resolveSelect(Object[] prjs, ScanState pool,
                         BoundSet stmts, ColumnList tset,
                         ColumnIndex combo)
            throws SQLException
    {
        int[] cis;
        ObjectList computed = new ObjectList(prjs.length);
        IntSet brIndexes = new IntSet(prjs.length);
        for (int i = 0; i < prjs.length; i++) {
            int asterisked = 0;
            // The star-column flags apply only when prjs is the select list array itself, compared
            // by identity. Such a projection refers to every node.
            if (prjs == pool.selectList
                    && pool.starColumns != null
                    && pool.starColumns[i])
            {
                cis = new int[pool.nodes.length];
                for (int j = 0; j < cis.length; j++) {
                    cis[j] = j;
                }
            } else {
                // Parse column references
                cis = resolveColumnTables(prjs, i, pool, 1);
                // When cis[0] is -2147483546, the table indexes start at position 1, and that
                // first entry is skipped below.
                if (cis[0] == -2147483546) {
                    asterisked = 1;
                }
                // The value -2147483544 becomes table 0. The value -2147483543 becomes the last
                // table, or the last two tables when there is more than one node.
                if (cis[asterisked] == -2147483544) {
                    cis[asterisked] = 0;
                } else if (cis[asterisked] == -2147483543) {
                    int trySize = pool.nodes.length;
                    if (trySize == 1) {
                        cis[asterisked] = trySize - 1;
                    } else {
                        cis = new int[]{trySize - 2, trySize - 1};
                    }
                }
                // A -2147483545 entry is left out of the projections. GROUP BY and ORDER BY throw
                // an error for it instead.
                if (cis[asterisked] == -2147483545) {
                    continue;
                }
                // Row-id columns are left out of the computed projections and of the column
                // groups.
                if (prjs[i] instanceof ColumnBinding
                        && ((ColumnBinding) prjs[i]).getColumn()
                                   instanceof RowIdColumn)
                {
                    continue;
                }
            }
            // Add the referenced tables to the column groups
            mergeGroup(tset, cis, asterisked, cis.length);
            // The key is the position in the computed list, not in prjs, because skipped items
            // leave no entry there.
            combo.put(computed.size(), cis[asterisked]);
            computed.add(prjs[i]);
            // Remember the last referenced table
            brIndexes.add(cis[cis.length - 1]);
        }
        stmts.selectItems = computed.toArray();
        stmts.selectTables = brIndexes.toArray();
        stmts.selectFlags = new boolean[stmts.selectItems.length];
    }

    /**
     * Resolves GROUP BY columns into their tables and builds groups.
     */
    private static void resolveGroupBy(ObjectList result,
                             ScanState pool, BoundSet stmts,
                             ColumnList tset, ColumnIndex combo)
            throws SQLException
    {
        int[] cis;
        stmts.groupItems = result.toArray();
        stmts.groupFlags = new boolean[stmts.groupItems.length];
        stmts.groupTables = new int[stmts.groupItems.length];
        for (int gc = 0; gc < stmts.groupItems.length; gc++) {
            cis = resolveColumnTables(stmts.groupItems, gc, pool, 0);
            int asterisked = 0;
            if (cis[0] == -2147483546) {
                asterisked = 1;
            }
            if (cis[asterisked] == -2147483544) {
                cis[asterisked] = 0;
            } else if (cis[asterisked] == -2147483543) {
                int trySize = pool.nodes.length;
                if (trySize == 1) {
                    cis[asterisked] = trySize - 1;
                } else {
                    cis = new int[]{trySize - 2, trySize - 1};
                }
            }
            // Remember the last referenced table
            stmts.groupTables[gc] = cis[cis.length - 1];
            if (cis[asterisked] == -2147483545) {
                throw SQLState.SQLException("Please don't use "
                        + stmts.groupItems[gc]
                        + ", one constant value, as Group By condition.",
                        270337);
            }
            // Add the referenced tables to the column groups
            mergeGroup(tset, cis, asterisked, cis.length);
            combo.put(gc, cis[asterisked]);
        }
    }

    /**
     * Resolves ORDER BY columns into their tables and builds groups.
     */
    private static void resolveOrderBy(ColumnList obys, ScanState pool,
                            BoundSet stmts, ColumnList tset,
                            ColumnIndex combo)
            throws SQLException
    {
        int[] cis;
        stmts.orderItems = new Object[obys.size()];
        stmts.orderFlags = new boolean[stmts.orderItems.length];
        stmts.orderTables = new int[stmts.orderItems.length];
        for (int i = 0; i < obys.size(); i++) {
            Object item = obys.get(i);
            Object obj;
            boolean wrapped;
            // An Object[] item carries the expression in its first element and sets the order
            // flag. A bare item leaves the flag false.
            if (item instanceof Object[]) {
                obj = ((Object[]) item)[0];
                wrapped = true;
            } else {
                obj = item;
                wrapped = false;
            }
            // A number refers to a position in the select list
            if (obj instanceof Integer) {
                int index = ((Integer) obj).intValue();
                if (index >= 1 && index <= pool.selectList.length) {
                    // For example, ORDER BY 2 takes pool.selectList[1]. Integers outside
                    // 1..selectList.length are kept as they are.
                    obj = pool.selectList[index - 1];
                }
            }
            stmts.orderItems[i] = obj;
            stmts.orderFlags[i] = wrapped;
            cis = resolveColumnTables(stmts.orderItems, i, pool, 1);
            int asterisked = 0;
            if (cis[0] == -2147483546) {
                asterisked = 1;
            }
            if (cis[asterisked] == -2147483544) {
                cis[asterisked] = 0;
            } else if (cis[asterisked] == -2147483543) {
                int trySize = pool.nodes.length;
                if (trySize == 1) {
                    cis[asterisked] = trySize - 1;
                } else {
                    cis = new int[]{trySize - 2, trySize - 1};
                }
            }
            // Remember the last referenced table
            stmts.orderTables[i] = cis[cis.length - 1];
            if (cis[asterisked] == -2147483545) {
                throw SQLState.SQLException("Please don't use "
                        + obj
                        + ", one constant value, as Order By condition.",
                        270337);
            }
            // Add the referenced tables to the column groups
            mergeGroup(tset, cis, asterisked, cis.length);
            combo.put(i, cis[asterisked]);
        }
    }

    // -----------------------------------------------------------------
    // Value conversions
    // -----------------------------------------------------------------

    /**
     * Converts the flagged values and adds them as a row when every value
     * is flagged and not null.
     */
    private static void convertColumns(ColumnList result,
                    Object[] values, boolean[] ipat, int connectType,
                    String charset) {
        int aad = 0;
        Object[] rvs = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            if (ipat[i]) {
                try {
                    rvs[i] = Converter.convert(values[i],
                            connectType, charset);
                    // The count rises only after a non-null value converts. A failed conversion
                    // leaves rvs[i] null and blocks the row.
                    if (values[i] != null) {
                        aad++;
                    }
                } catch (SQLException ex) {
                    // Conversion failures are ignored
                }
            }
        }
        // A row is added only when every value was flagged, non-null and converted without error.
        // An empty values array adds an empty row, since 0 equals 0.
        if (aad == values.length) {
            result.add((Object) rvs);
        }
    }

    // -----------------------------------------------------------------
    // Cursor and stream helpers
    // -----------------------------------------------------------------

    /**
     * Resets a node, or its row list, for a forward scan.
     */
    protected static final void finishCursor(QueryNode node, Closable list)
            throws SQLException
    {
        if (list == null) {
            node.beforeFirst();
        } else {
            // With a row list, only ResultSetBase and TableScan nodes are reset themselves as
            // well. Other nodes are positioned through the list alone.
            if (node instanceof ResultSetBase
                    || node instanceof TableScan)
            {
                node.beforeFirst();
            }
            list.beforeFirst();
        }
    }

    /**
     * Resets a node, or its row list, for a backward scan.
     */
    protected static final void finishCursorNext(QueryNode node, Closable list)
            throws SQLException
    {
        if (list == null) {
            node.afterLast();
        } else {
            if (node instanceof ResultSetBase
                    || node instanceof TableScan)
            {
                node.afterLast();
            }
            list.afterLast();
        }
    }

    protected static final void closeStream(Stream stream) throws SQLException {
        stream.beforeFirst();
    }

    protected static final void resetStream(Stream stream) throws SQLException {
        stream.afterLast();
    }

    /**
     * Moves a node backward or forward.
     * With a row list, moves the list and positions the node on its row.
     */
    protected static boolean advanceCursor(QueryNode node, RowIterator
                                                   listCursor, int advanceUnits)
            throws SQLException
    {
        if (listCursor == null) {
            return node.move(advanceUnits);
        } else {
            // The node is moved onto the list's row only after the list itself moves. The result
            // is false when the list is exhausted or the node can't be positioned.
            return (listCursor.move(advanceUnits)
                     && node.moveTo(listCursor));
        }
    }

    // -----------------------------------------------------------------
    // Query loops (runLoop, runFetchLoop)
    // -----------------------------------------------------------------

    /**
     * Moves over the joined rows of the plan by the given number of
     * matching rows, forward for a positive count, backward for a
     * negative one.
     */
    protected static final void runLoop(int relativeRow, QueryNode[] plan,
                          Object[] channel0Processors, EmptyString pool,
                          PlanState state, int maxRows,
                          BindContext ctx)
            throws SQLException
    {
        int distance = 1;
        if (relativeRow < 0) {
            distance = -distance;
            relativeRow = -relativeRow;
        }
        int cutoffId = (state.level);
        // Depth-first over the nodes. An accepted row at the last node counts toward relativeRow
        // when all conditions match. At other nodes the scan descends and refills the next node's
        // lists. An exhausted node returns to the one above. A relativeRow of 0 moves nothing.
        while (relativeRow > 0) {
            boolean shouldContent = advanceCursor(plan[cutoffId],
                    state.rowLists[cutoffId][cutoffId],
                    distance);
            if (shouldContent) {
                if (canAdvance(cutoffId, cutoffId,
                        plan, state.plan,
                        state.rowLists[cutoffId][cutoffId],
                        ctx.includeHidden, ctx))
                {
                    if (state.columnsAtLevel[cutoffId] != null) {
                        for (int i = 0; i < state.columnsAtLevel[cutoffId].length; i++) {
                            int idx = state.columnsAtLevel[cutoffId][i];
                            // Values flagged in state.fixed are never overwritten.
                            if (state.fixed == null
                                    || !state.fixed[idx])
                            {
                                state.values[idx] = Converter.convert(
                                        channel0Processors[idx], ctx.connectType, ctx.charset);
                            }
                        }
                    }
                    if (cutoffId == plan.length - 1) {
                        if (allMatch(state.conditions, ctx)) {
                            relativeRow--;
                        }
                    } else {
                        cutoffId++;
                        fillColumns(state.rowLists, cutoffId,
                                state.plan, plan, pool, 48, maxRows, ctx);
                        // The next node is placed at its start or its end to match the direction
                        // of travel.
                        if (distance > 0) {
                            finishCursor(plan[cutoffId],
                                    state.rowLists[cutoffId][cutoffId]);
                        } else {
                            finishCursorNext(plan[cutoffId],
                                    state.rowLists[cutoffId][cutoffId]);
                        }
                    }
                }
            } else {
                // The first node is exhausted; end the query
                if (cutoffId == 0) {
                    break;
                } else {
                    cutoffId--;
                }
            }
            pool.checkCancel();
        }
        // The reached depth is stored so that the next call resumes at the same node.
        state.level = cutoffId;
    }

    /**
     * Positions the source of the plan.
     */
    protected static final void applyRowCount(Plan plan, int nBytes)
            throws SQLException
    {
        if (plan instanceof SimplePlan) {
            SimplePlan simple = (SimplePlan) plan;
            if (simple.source instanceof RecordSource) {
                simple.source.seek(nBytes);
            }
        } else {
            PlanState state = (PlanState) plan;
            // Only the first node's row list is positioned. Nothing happens before the lists
            // exist.
            if (state.rowLists != null
                           && state.rowLists[0][0] != null)
            {
                state.rowLists[0][0].seek(nBytes);
            }
        }
    }

    /**
     * Positions the source of the plan with the given data.
     */
    protected static final void applyRowBytes(Plan plan, int nBytes,
                                              byte[] data)
            throws SQLException
    {
        if (plan instanceof SimplePlan) {
            SimplePlan simple = (SimplePlan) plan;
            if (simple.source instanceof RecordSource) {
                simple.source.seek(
                        nBytes, data);
            }
        } else {
            PlanState state = (PlanState) plan;
            if (state.rowLists != null
                           && state.rowLists[0][0] != null)
            {
                state.rowLists[0][0].seek(nBytes, data);
            }
        }
    }

    /**
     * Restores the source of the plan from the given data.
     */
    protected static final void applyRowText(Plan plan, byte[] data, int mode, String charset)
            throws SQLException
    {
        // mode and charset are used only for a simple plan. A plan state restores its first row
        // list from data alone.
        if (plan instanceof SimplePlan) {
            ((SimplePlan) plan).source.restore(
                    data, mode, charset);
        } else {
            PlanState state = (PlanState) plan;
            if (state.rowLists != null
                           && state.rowLists[0][0] != null)
            {
                state.rowLists[0][0].restore(data);
            }
        }
    }

    /**
     * Moves a record source by the given number of matching rows,
     * forward for a positive count, backward for a negative one.
     */
    protected static final void runCursorSteps(int relativeRow, QueryNode[] plan,
                        int[] validCase, RecordSource rs, Object[] current,
                        BindContext ctx)
            throws SQLException
    {
        int n = 1;
        if (relativeRow < 0) {
            n = -n;
            relativeRow = -relativeRow;
        }
        while (relativeRow > 0) {
            // Returns as soon as the source can't move, so fewer than relativeRow matching rows
            // may have been passed.
            if (!rs.move(n)) {
                return;
            }
            if (allMatch(current, ctx)) {
                // Only rows for which allMatch holds count toward relativeRow.
                if (--relativeRow <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Estimates how many rows the given open plan returns.
     *
     * An overflowing product is folded back into a positive value.
     */
    protected static final int countRows(QueryNode[] plan, Plan state, boolean all)
            throws SQLException
    {
        if (state instanceof PlanState) {
            int sum = 1;
            for (int i = 0; i < plan.length; i++) {
                // Only the first node uses the size of its filled row list. Every other node uses
                // its full row count.
                if (i <= 0
                        && ((PlanState) state).rowLists[i][i] != null)
                {
                    sum *= ((PlanState) state).
                            rowLists[i][i].size();
                } else {
                    sum *= plan[i].getRowCount(all);
                }
                if (sum < 0) {
                    // An overflowed product is folded back: the sign bit is dropped and bit 28 is
                    // set, so the estimate stays at least 268,435,456. For 50000 rows times 50000
                    // rows the int product is -1,794,967,296, which folds to 352,516,352.
                    sum = (sum & 0x7fffffff) | 0x10000000;
                }
            }
            return sum;
        } else {
            return ((SimplePlan) state).source.getRowCount();
        }
    }

    // -----------------------------------------------------------------
    // Fetch loop (runFetchLoop)
    // -----------------------------------------------------------------

    /**
     * Fetches matching rows of a query into the given list until it holds
     * maxRows rows or the rows are exhausted.
     */
    protected static void runFetchLoop(QueryNode[] plan, Object[] values,
                             ColumnList list, EmptyString pool,
                             PlanState state, int maxRows,
                             boolean undecided, BindContext ctx)
            throws SQLException
    {
        int cutoffId = (state.level);
        // With aggregates, read on until the rows are exhausted
        if (maxRows <= 1
                && state.aggregates != null)
        {
            // With aggregates only one row is ever added to the list, so a limit of 2 is never
            // reached. The loop then runs until the rows are exhausted and accumulates every row.
            maxRows = 2;
        }
        while (list.size() < maxRows)
        {
            boolean shouldContent = advanceCursor(plan[cutoffId],
                    state.rowLists[cutoffId][cutoffId], 1);
            if (shouldContent) {
                if (canAdvance(cutoffId, cutoffId,
                        plan, state.plan,
                        state.rowLists[cutoffId][cutoffId],
                        ctx.includeHidden, ctx))
                {
                    if (state.columnsAtLevel[cutoffId] != null) {
                        for (int i = 0; i < state.columnsAtLevel[cutoffId].length; i++) {
                            int idx = state.columnsAtLevel[cutoffId][i];
                            if (state.fixed == null
                                    || !state.fixed[idx])
                            {
                                state.values[idx] = Converter.convert(
                                        values[idx], ctx.connectType, ctx.charset);
                            }
                        }
                    }
                    if (cutoffId == plan.length - 1) {
                        if (state.aggregates
                                != null)
                        {
                            for (int i = 0; i < state.aggregates.length; i++) {
                                state.aggregates[i].accumulate(ctx.connectType, ctx.charset);
                            }
                            // Only the first accepted row's values become the result row. Later
                            // rows only feed the aggregates.
                            if (list.size() == 0) {
                                list.add((Object) ByteArrays.copyOf(state.values));
                            }
                        } else if (allMatch(state.conditions, ctx)) {
                            // The slot just past the selected values, when there is one, holds the
                            // record number and hidden flag of the last node's current row.
                            if (state.values.length > values.length)
                            {
                                // Mark the record of the last node
                                state.values[values.length]
                                    = new Placeholder(plan[cutoffId].getRecordNumber(),
                                        plan[cutoffId].isHidden());
                            }
                            // state.values is rewritten for every accepted row, so the list
                            // receives ByteArrays.copyOf of it rather than the array itself.
                            list.add((Object) ByteArrays.copyOf(state.values));
                        }
                    } else {
                        cutoffId++;
                        fillColumns(state.rowLists, cutoffId,
                                state.plan, plan, pool, 48, maxRows, ctx);
                        finishCursor(plan[cutoffId],
                                state.rowLists[cutoffId][cutoffId]);
                    }
                }
            } else {
                // The first node is exhausted; end the query
                if (cutoffId == 0) {
                    break;
                } else {
                    cutoffId--;
                }
            }
            pool.checkCancel();
        }
        // After aggregation with fixed flags, an empty list gets at most one row of converted
        // values, and only when undecided is set. Otherwise the aggregate row is appended.
        if (state.aggregates != null
                       && state.fixed != null) {
            if (list.size() == 0)
            {
                if (undecided) {
                    convertColumns(list, values,
                            state.fixed, ctx.connectType, ctx.charset);
                }
            } else {
                appendAggregateRow(list, values, state, ctx);
            }
        }
        state.level = cutoffId;
    }
}
