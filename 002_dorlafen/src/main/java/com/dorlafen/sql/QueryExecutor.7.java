package com.dorlafen.sql;

import com.dorlafen.expr.Expression;
import com.dorlafen.expr.Expressions;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IntSet;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.RowMarks;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueBuffer;
import com.dorlafen.archive.BindContext;
import com.dorlafen.runtime.QueryContext;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ColumnSpec;
import com.dorlafen.sql.common.CommonResultSet;
import com.dorlafen.sql.common.SourceResult;
import com.dorlafen.util.Bucket;
import com.dorlafen.util.RowIterator;
import java.sql.SQLException;

/**
 * Static execution routines for query plans: opening cursors, combining the results of set
 * operations, buffering join levels and applying row updates.
 */
public final class QueryExecutor {
    private final static int DEFAULT_BATCH_SIZE = 8;

    /** Returns true if {@code value} is one of the values listed in {@code filter}. */
    private static final boolean containsElement(Object value, ColumnFilter filter) {
        if ((filter).objectValues != null) {
            for (int i = 0; i < filter.objectValues.length; i++) {
                if (value.equals(filter.objectValues[i]))
                    return true;
            }
        }
        if (filter.objectRows != null) {
            for (int i = 0; i < filter.objectRows.length; i++) {
                if (value.equals(filter.objectRows[i]))
                    return true;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Opens every subplan of a compound query and combines the results according to the plan's
     * operators, either by chaining them or by collecting the rows in memory.
     */
    private static SourceResult buildResult(boolean scrollable, QueryPlan plan, QueryContext ctx,
            StatementOptions options, int maxRows, int fetchSize, boolean forward, BindContext bind)
            throws SQLException {
        // The first subplan is opened before the plan is inspected. It supplies the column info,
        // statement and warnings of the final result, and when rows are collected its rows come
        // first.
        SourceResult result = openCursor(scrollable, plan.subplans[0], ctx, options, maxRows, fetchSize, forward,
                false, bind);
        if (plan.connectPlan == null) {
            // only operator 60: the subresults may be chained without collecting them
            int i;
            // This loop only finishes with i equal to the operator count when every operator is
            // 60. Any other operator breaks out early and forces in-memory collection.
            for (i = 0; i < plan.joinOps.length; i++) {
                if (plan.joinOps[i] != 60)
                    break;
            }
            if (i == plan.joinOps.length) {
                for (i = 0; i < plan.subplans.length; i++) {
                    // A subplan that has reuseFlag set, no connectPlan and probe conditions also
                    // forces collection, even when every operator is 60.
                    if (plan.subplans[i].reuseFlag && plan.subplans[i].connectPlan == null
                            && plan.subplans[i].probe.conditions != null)
                        break;
                }
                if (i == plan.subplans.length) {
                    for (i = 1; i < plan.subplans.length; i++) {
                        SourceResult result2 = openCursor(scrollable, plan.subplans[i], ctx, options, maxRows,
                                fetchSize, forward, false, bind);
                        // Chaining nests from left to right. Three subplans give
                        // BaseResult(BaseResult(r0, r1), r2), and none of the rows are copied.
                        result = new BaseResult(result, result2);
                    }
                    return result;
                }
            }
        }
        // This reads the first cursor to its end. The cursor stays open until line 123 because its
        // metadata is still needed.
        RowCollector inMemory = createCollector(result, bind);

        for (int i = 1; i < plan.subplans.length; i++) {

            SourceResult result2 = openCursor(scrollable, plan.subplans[i], ctx, options, maxRows, fetchSize, forward,
                    false, bind);

            // joinOps[i - 1] is the operator between subplan i - 1 and subplan i, so joinOps must
            // hold at least subplans.length - 1 entries.
            switch (plan.joinOps[i - 1]) {
            case 57:
                // The first argument is true for the first operator and whenever the preceding
                // operator is not a set operation according to isSetOperation.
                inMemory.appendOuter(i == 1 || i > 1 && !isSetOperation(plan.joinOps[i - 2]), result2, ctx,
                        bind.lookup);
                break;
            case 58:
                inMemory.appendInner(i == 1 || i > 1 && !isSetOperation(plan.joinOps[i - 2]), result2, ctx,
                        bind.lookup);
                break;
            case 59:
                inMemory.appendSemi(i == 1 || i > 1 && !isSetOperation(plan.joinOps[i - 2]), result2, ctx, bind.lookup);
                break;
            case 60:
                collectRows(inMemory, result2);
                break;
            case 61:
                RowCollector inMemory2 = createCollector(result2, bind);
                inMemory.addFrom(inMemory2, ctx, bind.lookup);
                break;
            case 62:
                inMemory.addPlain(result2, ctx, bind.lookup);
                break;
            // An unlisted operator still opens and closes its subplan but adds no rows.
            default:
                break;
            }
            // Each later subresult is closed as soon as it has been consumed, so only the first
            // cursor remains open during the merge.
            result2.close();
        }
        // The connect step runs once, on the fully combined rows, and only after every subplan has
        // been merged.
        if (plan.connectPlan != null) {
            inMemory.applyConnect(plan.connectPlan.keyColumns, plan.connectPlan.linkColumns, bind.lookup);
            ctx.checkInterrupt();
        }
        ColumnInfo[] columnInfos = result.getColumns();
        CommonResultSet aResultSet = new CommonResultSet(columnInfos, inMemory, bind.lookup);
        aResultSet.setStatement(result.getStatement());
        if (result.getWarnings() != null)
            aResultSet.setWarnings(result.getWarnings());
        // The first result is closed only after its columns, statement and warnings have been
        // copied to the new result set.
        result.close();
        return aResultSet;
    }

    /**
     * The whole cursor is read here but not closed. Closing it is left to the caller.
     */
    private static RowCollector createCollector(SourceResult result, BindContext bind) throws SQLException {
        RowCollector inMemory = new RowCollector(bind);
        collectRows(inMemory, result);
        return inMemory;
    }

    private static void collectRows(RowCollector inmem, SourceResult cursor) throws SQLException {

        while (cursor.next())
            inmem.add((Object) ArrayUtil.copyValues(cursor.getRowValues()));
    }

    /**
     * Opens a cursor over the given plan. Compound plans are delegated to
     * {@link #buildResult}; plans without operators yield a single row of evaluated expressions.
     */
    protected static SourceResult openCursor(boolean scrollable, QueryPlan plan, QueryContext ctx,
            StatementOptions stmtOptions, int maxRows, int fetchSize, boolean fetchAll, boolean tracker, BindContext bind)
            throws SQLException {
        // A limit of 0 means no limit. When fetchAll is set, maxRows is ignored.
        int innerMaxRows = fetchAll ? 0 : maxRows;
        if (fetchAll)
            innerMaxRows = 0;

        // The plan's row window applies only when both minRows and maxRows are nonzero. An
        // unlimited 0 then becomes Integer.MAX_VALUE so that line 177 can lower it. Otherwise the
        // plan itself is reset to 0/0, which changes it for later calls.
        if (plan.minRows != 0 && plan.maxRows != 0) {
            if (innerMaxRows == 0)
                innerMaxRows = Integer.MAX_VALUE;
        } else
            innerMaxRows = plan.minRows = plan.maxRows = 0;
        // row range
        int offset = plan.startRow;
        int endRowNr = plan.maxRows;
        // Bound expressions are evaluated on every call and can only narrow the window. For
        // example, with startRow 5, a start bound of 10 gives offset 10, but a start bound of 3
        // leaves it at 5. Results that are not numbers are ignored.
        if (plan.rowBounds != null) {
            if (plan.rowBounds[0] != null) {
                Object start = Expressions.convert(4, plan.rowBounds[0], bind.session, bind.lookup);
                if (start instanceof Number) {
                    int nPartials = ((Number) start).intValue();
                    if (nPartials > offset)
                        offset = nPartials;
                }
            }
            if (plan.rowBounds[1] != null) {
                Object end = Expressions.convert(4, plan.rowBounds[1], bind.session, bind.lookup);
                if (end instanceof Number) {
                    int nPartials = ((Number) end).intValue();
                    if (nPartials < endRowNr)
                        endRowNr = nPartials;
                }
            }
        }

        // The end row caps the fetch limit only when the plan has no connectPlan.
        if (endRowNr < innerMaxRows && plan.connectPlan == null)
            innerMaxRows = endRowNr;

        // Compound plans receive the caller's maxRows. The offset and end row computed above are
        // not passed to them.
        if (plan.subplans != null)
            return buildResult(scrollable, plan, ctx, stmtOptions, maxRows, fetchSize, fetchAll, bind);
        SelectContext context = (SelectContext) plan.context;
        checkPlan(scrollable, context, ctx, stmtOptions, maxRows, fetchSize, bind);

        if (context.operators.length == 0) {
            ColumnInfo[] columns = Column.buildColumns(context.expressions, bind.lookup);

            // The strings are compared with ==, so the label is replaced only when it is the very
            // same String instance as the name.
            if (columns.length == 1 && columns[0].getLabel() == columns[0].getName()) {
                columns[0].setLabel("Expression");
            }
            // Aggregate functions are bound before the expressions below are evaluated.
            if (context.aggregates != null)
                for (int i = 0; i < context.aggregateFunctions.size(); i++)
                    ((Expression) context.aggregateFunctions.get(i)).bind(bind.session, bind.lookup);

            Object[] expressions = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                expressions[i] = Expressions.evaluate(context.expressions[i], bind.session, bind.lookup);

            ObjectList list = new ObjectList(1);
            list.add((Object) expressions);
            CommonResultSet rs = new CommonResultSet(columns, list, bind.lookup);
            rs.setStatement(stmtOptions);
            // intoVars must have at least as many entries as there are columns.
            if (plan.intoVars != null) {
                for (int i = 0; i < expressions.length; i++)
                    plan.intoVars[i]
                            .setValue(Expressions.convert(plan.intoVars[i].getType(), expressions[i], bind.session,
                                    bind.lookup));
            }
            return rs;
        }

        for (int i = 0; i < context.operators.length; i++) {
            Operator op = context.operators[i];
            // A scan receives the row limit only when the probe has no conditions. Otherwise it is
            // configured as unlimited.
            if (op instanceof TableScan)
                ((TableScan) op).configure(plan.probe.conditions == null ? innerMaxRows : Integer.MAX_VALUE, ctx,
                        bind);
        }

        Plan state = null;
        boolean isProjection = plan.reuseFlag;
        try {
            // If the probe fails, no state is created and no fetch loop runs. The cursor then
            // returns only what the RowRunner produces without a state.
            boolean blockingFlush = plan.probe.test(bind.session, bind.lookup);
            ObjectList results;
            if (blockingFlush) {
                if (context.aggregates != null) {
                    if (plan.connectPlan == null || Expressions.isEmpty(plan.connectPlan.condition))
                        results = new ObjectList(1);
                    else
                        results = new ObjectList(50);
                } else if (innerMaxRows != Integer.MAX_VALUE) {
                    // This is a capacity hint only. For example, a limit of 5000 gives 500 slots
                    // and a limit of 150 gives 150.
                    results = new ObjectList(innerMaxRows > 2000 ? 500 : innerMaxRows);
                } else
                    results = new ObjectList(300);
            } else if (plan.singleRow) {
                results = new ObjectList(1);
                isProjection = false;
                innerMaxRows = 0;
            } else
                results = new ObjectList(10);

            // An extra trailing slot is added for projections that are not single-row, and always
            // when there is a nestedPlan. With 3 expressions and a nestedPlan the array length is
            // 4, and line 331 reads the RowKey from index 3.
            Object[] target = new Object[context.expressions.length
                    + (isProjection && !plan.singleRow || plan.nestedPlan != null ? 1 : 0)];
            // Fixed slots are evaluated once, before any row is fetched. Each index addresses both
            // target and context.expressions.
            if (plan.fixedSlots != null) {
                for (int i = 0; i < plan.fixedSlots.length; i++) {
                    target[plan.fixedSlots[i]] = Expressions.evaluate(context.expressions[plan.fixedSlots[i]],
                            bind.session, bind.lookup);
                }
            }

            if (blockingFlush) {
                int rowLimit = fetchSize;
                // With a nestedPlan, the batch size becomes the inner row limit instead of the
                // fetch size.
                if (plan.nestedPlan != null)
                    rowLimit = innerMaxRows;

                if (plan.connectPlan == null) {
                    PlanState planState = new PlanState(plan, context, target, innerMaxRows, rowLimit);
                    state = planState;
                    planState.startOffset = plan.startOffset;
                    planState.levelSources = new RowSource[context.operators.length][context.operators.length];
                } else {
                    SimplePlan simplePlan = new SimplePlan(plan, context, target, innerMaxRows, rowLimit,
                            bind.session);
                    state = simplePlan;
                    // With a tracker, the cursor is neither rebuilt here nor initialised at line
                    // 282.
                    if (tracker) {
                        simplePlan.statementContext = new StatementContext(plan.probe, plan.connectPlan);
                    } else {
                        rebuildCursor(simplePlan, plan.probe, context.operators, plan.connectPlan,
                                simplePlan.rowFilter, ctx, innerMaxRows, bind);
                    }
                }
                state.offset = offset;
                state.endRow = endRowNr;
                state.minRows = plan.minRows;
                // For example, a fetchLimit of 100 with an endRow of 20 becomes 20.
                if (state.fetchLimit > state.endRow)
                    state.fetchLimit = state.endRow;
            }

            RowRunner cursor = new RowRunner(ctx, stmtOptions, context.operators, context.columnMap,
                    context.expressions, results, plan.detached, bind);
            boolean joinRequired = plan.nestedPlan == null;
            cursor.begin(state, joinRequired);
            if (!tracker)
                cursor.init();
            if (!isProjection || plan.nestedPlan != null) {
                if (blockingFlush) {
                    if (state instanceof PlanState) {
                        PlanState cstate = (PlanState) state;
                        // The single result row holds the product of the per-level estimates
                        // instead of data. For estimates 10, 4 and 0 the values run 10, 40, then
                        // 0, and the loop stops. A product that overflows to zero or below also
                        // ends the loop. Each further level is prepared with mode 48 before its
                        // estimate is read.
                        if (plan.multiRow && (bind.verify || plan.context.owner.config.mode != 2)) {
                            // estimate
                            int estimate = 1;
                            int i = 0;
                            while (estimate > 0) {
                                if (cstate.levelSources[i][i] == null)
                                    estimate *= context.operators[i].estimate();
                                else
                                    estimate *= cstate.levelSources[i][i].estimate();

                                if (i == context.operators.length - 1)
                                    break;
                                i++;
                                fillColumns(cstate.levelSources, i, cstate.joinPlan, context.operators, ctx, 48,
                                        innerMaxRows, bind);
                            }
                            results.add((Object) new Object[] { new Integer(estimate) });
                        } else {

                            // Offset rows are skipped before fetching only when there is no
                            // nestedPlan. With a nestedPlan the window is applied after the tree
                            // is built, at lines 341 to 344.
                            if (state.offset != 0 && plan.nestedPlan == null)
                                runLoop(state.offset, context.operators, context.expressions, ctx, cstate,
                                        state.fetchLimit, bind);
                            runFetchLoop(context.operators, context.expressions, results, ctx, cstate,
                                    state.fetchLimit, state.sortOrder != null && state.sortIndex == null, bind);
                        }
                    } else {
                        SimplePlan cstate = (SimplePlan) state;
                        if (state.offset != 0 && plan.nestedPlan == null)
                            runCursorSteps(state.offset, context.operators, cstate.steps, cstate.positions,
                                    state.sortIndex, bind);
                        iterateRows(context.operators, context.expressions, results, ctx, cstate, state.fetchLimit,
                                state.sortOrder != null && state.sortIndex == null, bind);
                    }
                }

                if (plan.nestedPlan != null) {
                    ObjectList temp = new ObjectList();
                    temp.addAll(results);
                    results.clear();
                    Operator first = context.operators[0];
                    for (int i = 0; i < temp.size(); i++) {
                        Object[] row = (Object[]) temp.get(i);

                        RowKey rowValue = (RowKey) row[context.expressions.length];
                        if (first.hasKey(rowValue.index)) {
                            results.add((Object) row);
                            // Each root row gets a fresh buffer, so the walk from one root does
                            // not see the rows visited from another.
                            ValueBuffer seen = new ValueBuffer();
                            walkConnectBy(plan.nestedPlan, seen, 2,
                                    Expressions.evaluate(plan.nestedPlan.rootValue, bind.session, bind.lookup), first,
                                    context.expressions, results, ctx, innerMaxRows, bind);
                        }

                    }
                    // The end row is counted after the offset rows have been removed. For 10 rows
                    // with offset 2 and endRow 5, rows 2 to 6 of the original list remain.
                    if (state.offset > 0)
                        results.removeRange(0, state.offset);
                    if (state.endRow < results.size())
                        results.removeRange(state.endRow, results.size());
                }

                if (plan.intoVars != null) {
                    // Exactly one row assigns the values held in target. Zero rows leave the
                    // variables unchanged, and more than one row throws 5159. intoVars must cover
                    // target.length, including any extra slot.
                    if (results.size() == 1) {
                        for (int i = 0; i < target.length; i++) {
                            plan.intoVars[i].setValue(
                                    Expressions.convert(plan.intoVars[i].getType(), target[i], bind.session,
                                            bind.lookup));
                        }
                    } else if (results.size() > 1) {
                        throw SQLState.SQLException("single-row query returns more than one row for INTO variable[,...]",
                                5159);
                    }
                }
            }

            // A non-scrollable projection clears operators and columnMap on the shared context.
            // Non-projections are rewound instead.
            if (isProjection) {
                if (scrollable) {
                    cursor.keepCursor = scrollable;
                } else {
                    context.operators = null;
                    context.columnMap = null;
                }
            } else
                cursor.rewind();

            cursor.end();

            return cursor;
        } finally {
            // A projection keeps its state open because the returned cursor was started with it.
            // Only non-projection states are closed here.
            if (!isProjection && state != null)
                state.close();
        }
    }

    /**
     * Walks the join levels of {@code op} and buffers the accepted rows of every level until
     * {@code limit} rows are held at the first level.
     */
    protected static RowSource[] fetchIntoBuffers(int mode, Operator[] op, JoinPlan plan, QueryContext ctx,
            int limit, BindContext bind) throws SQLException {

        int levels = op.length;
        RowSource sources[][] = new RowSource[levels][levels];
        RowBuffer[] permanent = new RowBuffer[levels];
        RowOperation[] commands = new RowOperation[levels];

        for (int i = 0; i < levels; i++) {
            // Kind 4 levels buffer into an IntSet, and all other levels buffer into a Bucket, each
            // with an initial capacity of 200.
            if (op[i].getKind() == 4) {
                permanent[i] = new FixedRowSource(new IntSet(200), false, 0);
                commands[i] = new IndexRowOperation();
            } else {
                permanent[i] = new LazyRowSource(new Bucket(200), false, 0);
                commands[i] = new ScanRowOperation();
            }
        }

        int ix = 0;
        fillColumns(sources, ix, plan, op, ctx, mode, limit, bind);
        beginRows(op[ix], sources[ix][ix]);
        // Mode 49 enables both the prefetch behaviour and the second nested-loop pass.
        boolean prefetchMatchingRows2 = mode == 53 || mode == 49;
        boolean nestedLoop = mode == 54 || mode == 49;

        // This is a depth-first walk over the levels. It ends when level 0 is exhausted or when
        // the level 0 buffer holds limit rows.
        while (permanent[0].count() < limit) {

            // When a level runs out of rows, the walk backs up one level. Running out at level 0
            // ends the walk.
            if (!advanceCursor(op[ix], sources[ix][ix], 1)) {
                if (ix == 0)
                    break;
                if (prefetchMatchingRows2 && ix > 0 && commands[ix].hasMore()) {
                    for (int i = 0; i < op.length; i++)
                        permanent[i].applyCommand(commands[i]);
                }
                ix--;
            } else if (canAdvance(ix, ix, op, plan, sources[ix][ix], bind.verify, bind)) {
                commands[ix].executeRow(op[ix]);
                // A complete combination has been found at the last level, so the pending command
                // of every level is applied.
                if (ix == op.length - 1) {
                    for (int i = 0; i < op.length; i++) {
                        permanent[i].applyCommand(commands[i]);
                    }
                } else {
                    // Before descending, the next level's command is closed, and then its sources
                    // are filled and its rows begun.
                    commands[++ix].closeOperation();
                    fillColumns(sources, ix, plan, op, ctx, mode, limit, bind);
                    beginRows(op[ix], sources[ix][ix]);
                }
            }
            ctx.checkInterrupt();
        }

        // The second pass scans level 1 through sources[1][0] against the count of level 1
        // buffered after the flush. It adds a row only when execute returns a negative value, and
        // it is still bounded by limit.
        if (nestedLoop) {
            commands[0].closeOperation();
            permanent[1].flush();
            int ix2 = permanent[1].count();
            beginRows(op[1], sources[1][0]);
            while (permanent[0].count() < limit) {
                if (!advanceCursor(op[1], sources[1][0], 1))
                    break;
                if (canAdvance(0, 1, op, plan, sources[1][0], bind.verify, bind)
                        && permanent[1].execute(ix2, op[1]) < 0) {
                    commands[1].executeRow(op[1]);
                    for (int i = 0; i < op.length; i++) {
                        permanent[i].applyCommand(commands[i]);
                    }
                }
                ctx.checkInterrupt();
            }
        }
        return permanent;
    }

    //---------------------------------------------------------------------------------------------

    protected static SelectPlan prepareSelect(SelectRequest request, PlanContext context, int flags,
            BindContext bind) throws SQLException {
        RowProducer rt = context.owner.driver.prepareStatement(request.target,
                 request.groupAccess, 3, flags, true);
        context.roots = new RowProducer[] { rt };
        bindRoots(context.scope, context.roots[0], 0);

        prepareSelectHead(null, request, context, flags, bind);
        JoinPlan jdo = prepareJoin(request.groupValues, context, false, 0);
        // The condition entries listed in levelIndexes[0][0] must be ColumnRef instances, and they
        // are marked as already evaluated.
        int[] ids = jdo.levelIndexes[0][0];
        if (ids != null)
            for (int i = 0; i < ids.length; i++)
                ((ColumnRef) jdo.conditions[ids[i]]).evaluated = true;
        SelectPlan st = new SelectPlan(context, jdo);
        return st;
    }

    protected static int countRows(boolean scrollable, SelectPlan st, QueryContext ctx, StatementOptions options,
            BindContext bind) throws SQLException {

        ResultRow node = (ResultRow) st.plan.roots[0];
        checkPlan(scrollable, st.plan, ctx, options, options.getMaxRows(), options.getFetchSize(), bind);

        int rows = 0;
        // If the cached row test fails, 0 is returned without scanning. addRow is only called for
        // rows that pass canAdvance.
        if (st.cachedRow.test(bind.session, bind.lookup)) {
            RowIterator nsm = createIterator(node, st.cachedRow, bind.session);

            beginRows(node, nsm);
            while (advanceCursor(node, nsm, 1)) {
                if (canAdvance(0, 0, st.plan.roots, st.cachedRow, nsm,
                        false, bind) && node.addRow(true)) {
                    rows++;
                }
                ctx.checkInterrupt();
            }
        }
        return rows;
    }

    protected static UpdatePlan prepareColumnUpdate(UpdateRequest request, PlanContext ctx, int flags,
            BindContext bind) throws SQLException {
        RowProducer rt = ctx.owner.driver.prepareStatement(request.target, request.targetCodes, 3,
                flags, true);

        ctx.roots = new RowProducer[] { rt };
        bindRoots(ctx.scope, rt, 0);

        ResultRow updTable = null;
        // The update table is set only for an exhausted ResultRow. Otherwise prepareUpdate
        // receives null and the join roots are not rebound.
        if (rt instanceof ResultRow && ((ResultRow) rt).isExhausted())
            updTable = (ResultRow) rt;

        prepareUpdate(updTable, request, ctx, flags, bind);
        JoinPlan jdo = prepareJoin(request.where, ctx, false, 0);

        if (updTable != null)
            bindJoinRoots(jdo, ctx.roots, 0);

        ObjectList list = request.assignments;
        Object evcVal = null;
        // The arrays are sized for every assignment, but only real columns advance evals. Four
        // assignments that include _DeletedFlag and _rowid_ leave evals at 2, and the arrays are
        // trimmed at line 575.
        int[] ixs = new int[list.size()];
        Object[] provider = new Object[ixs.length];
        boolean flgIx = false;

        IntSet unqIx = new IntSet(provider.length);
        IntSet notNullIx = new IntSet(provider.length);
        int evals = 0;
        for (int i = 0; i < ixs.length; i++) {
            Object[] pair = (Object[]) list.get(i);
            Column col = rt.getColumnByName((String) pair[0]);
            if (col == null) {
                // Only Boolean.FALSE is accepted here, and true, null or any non-Boolean throws.
                // This assignment sets flgIx and takes no array slot.
                if ("_DeletedFlag".equals(pair[0]))
                {
                    if (!(pair[1] instanceof Boolean) || ((Boolean) pair[1]).booleanValue())
                        throw SQLState.SQLException(
                                "_DeletedFlag can only use false as value to unmark records marked for deletion!",
                                139264);
                    flgIx = true;
                } else if ("_rowid_".equals(pair[0]))
                    ;
                else
                    throw SQLState.SQLException(
                            new StringBuffer().append("Can't find column: ").append(pair[0]).append(" in table ")
                                    .append(rt.getTableName()).toString(),
                            213249);
            } else if (col.getOrdinal() < 0) // pseudo column
            {
                switch (col.getOrdinal()) {
                // A null value becomes FALSE. A non-null value is placed in provider[evals], but
                // evals is not advanced, so the next column assignment reuses that slot.
                case -2: {
                    evcVal = pair[1];
                    if (evcVal == null)
                    {
                        evcVal = Boolean.FALSE;
                    } else {
                        provider[evals] = evcVal;
                        buildOperands(provider, evals, ctx, 0);

                    }
                    break;
                }
                default:
                    break;
                }
            } else {
                ixs[evals] = col.getOrdinal();
                provider[evals] = pair[1];

                int[] operands = buildOperands(provider, evals, ctx, 0);
                int op = 0;
                // When the first operand equals -2147483546, the second operand decides which
                // index set the assignment goes into.
                if (operands[0] == -2147483546)
                    op = 1;

                if (operands[op] == -2147483545)
                    unqIx.add(evals);
                else
                    notNullIx.add(evals);
                evals++;
            }
        }

        if (evals != ixs.length) {
            int temp[] = new int[evals];
            System.arraycopy(ixs, 0, temp, 0, evals);
            ixs = temp;
            provider = ArrayUtil.copyOf(provider, evals);
        }

        int[] ids = jdo.levelIndexes[0][0];
        if (ids != null)
            for (int i = 0; i < ids.length; i++)
                ((ColumnRef) jdo.conditions[ids[i]]).evaluated = true;

        // An empty index set is passed as null.
        UpdatePlan st = new UpdatePlan(ctx, jdo, evcVal, ixs, provider, unqIx.size() == 0 ? null : unqIx.toArray(),
                notNullIx.size() == 0 ? null : notNullIx.toArray(), flgIx);

        return st;
    }

    protected static int executeUpdate(boolean scrollable, UpdatePlan st, QueryContext ctx,
            StatementOptions options, BindContext bind) throws SQLException {
        ResultRow node = (ResultRow) st.plan.roots[0];
        int rows = 0;

        checkPlan(scrollable, st.plan, ctx, options, options.getMaxRows(), options.getFetchSize(), bind);
        // If the owner test fails, 0 is returned and no rows are scanned.
        if (st.owner.test(bind.session, bind.lookup)) {
            Object[] pv = new Object[st.values.length];
            // Only the value positions listed in ids are evaluated, once, before the scan. All
            // other entries of pv stay null.
            if (st.ids != null)
                for (int i = 0; i < st.ids.length; i++)
                    pv[st.ids[i]] = Expressions.evaluate(st.values[st.ids[i]], bind.session, bind.lookup);

            RowIterator nsm = createIterator(node, st.owner, bind.session);

            beginRows(node, nsm);
            while (advanceCursor(node, nsm, 1)) {
                // This is read as (not valid and not verify and done) or testAt failing. Either
                // case skips the row.
                if (!st.valid && !bind.verify && node.isDone() || !st.owner.testAt(0, 0, bind.session, bind.lookup))
                    continue;
                if ((st.key.length != 0 || st.valid) && node.fetchRow(st.key, pv, st.values, st.scales, st.valid))
                    rows++;
                if (st.deletedFlag != null) {
                    boolean codeblock;
                    if (Expressions.isTrue(st.deletedFlag, bind.session, bind.lookup))
                        codeblock = node.updateBytes(options.driver, node.getMark());
                    else
                        codeblock = node.updateParam(options.driver, node.getMark());

                    // The flag update counts a row only when there are no key columns.
                    if (codeblock && st.key.length == 0)
                        rows++;
                }
            }
        }
        return rows;
    }

    protected static int runStatement(ColumnSpec list, boolean log, BaseDriver ctx)
            throws SQLException {

        ResultRow node = ctx.prepareStatement(76, list, 3, 0, true);
        boolean codeblock = false;
        try {

            if (log)
                codeblock = node.updateBytes(ctx, RowMarks.DEFAULT);
            else
                codeblock = node.updateParam(ctx, RowMarks.DEFAULT);

            return codeblock ? 1 : 0;
        } finally {
            // The statement is released even when the update throws.
            releaseStatement(node, ctx.getSettings().mode);
        }
    }
}
