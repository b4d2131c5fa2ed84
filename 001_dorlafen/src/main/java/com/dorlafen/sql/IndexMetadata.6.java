package com.dorlafen.sql;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.QueryCancelState;
import com.dorlafen.g.ColumnExpression;
import com.dorlafen.g.ColumnMetrics;
import com.dorlafen.g.ColumnSource;
import com.dorlafen.g.EntrySource;
import com.dorlafen.g.SqlTable;
import com.dorlafen.g.StorageLayout;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteConstants;
import com.dorlafen.global.IndexMap;
import com.dorlafen.global.NamePath;
import com.dorlafen.global.NodeCollection;
import com.dorlafen.global.NodeList;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnTypeResolver;
import java.sql.SQLException;

public final class IndexMetadata {

    private static final int FLAG_BIT_4 = 4;
    private static final int BIT_FLAGGED = 8;

    /**
     * Enumerates every combination of rows from the bound sources, or replays an earlier result
     * when iter is non-null, into a new entry. The row ids of all sources are packed into one
     * buffer. braceNum is the sum of their decimal digit counts; for example, sources with 5 and 3
     * digits give 8.
     */
    private static EntrySource buildIterativePlan(final AbstractSqlResource[] sources,
                                                  final ColumnList plans, final ValueRow[][] copy0,
                                                  final BindingList bindings,
                                                  final StorageLayout layout,
                                                  EntrySource iter, final QueryCancelState cancel,
                                                  final int maxsize, final OpenOptions options) throws SQLException {
        int braceNum = 0;
        final int[] rowDigitNum = new int[bindings.sources.length];
        for (int i = 0; i < bindings.sources.length; i++) {
            rowDigitNum[i] = sources[bindings.sources[i]].getRowIdDecimalDigits();
            braceNum += rowDigitNum[i];
        }
        // intermediate row buffer
        final RowBuffer buffer = new RowBuffer(bindings.sources, bindings.targets, bindings.keys, bindings.widths,
                bindings.extras, braceNum, layout, null, false, options.settings);
        final EntrySource entry = new EntrySource(1091, buffer.buffer.length,
                buffer.bufferLength, buffer.truncated, buffer.offsets, buffer.columnSizes, buffer.trailerSize, rowDigitNum, layout,
                cancel, options, options.encoding != null ? options.encoding : "ISO8859_1");
        if (iter == null) {
            int hit = 0;
            fillColumns(copy0, hit, plans, sources, cancel, bindings.sources, maxsize, options);
            int p = bindings.sources[hit], h;
            initRow(sources[p], copy0[p][p]);
            // Depth-first nested loop. Hit is the current depth into bindings.sources, and p is
            // the source at that depth. When a level runs out of rows, the loop backs up one
            // level. It ends only when level 0 is exhausted.
            while (true) {
                if (!checkNext(sources[p], copy0[p][p], 1)) {
                    if (hit == 0) {
                        break;
                    }
                    hit--;
                    p = bindings.sources[hit];
                    continue;
                }
                // A row rejected here is skipped, and the same level tries its next row without
                // descending.
                if (!canAdvanceSingle(p, sources, plans, copy0[p][p], options.singleRow, options)) {
                    continue;
                }
                // Only the columns bound at this depth are written here. Deeper levels add their
                // own columns before a row is flushed.
                if (buffer.groupIndexes[hit] != null) {
                    // Idx indexes the per-column arrays (truncated, columnTypes, offsets,
                    // columnSizes), while spot = columnOrder[idx] indexes values and nullFlags.
                    // Swapping the two would read the wrong slot.
                    for (int i = 0, idx, spot; i < buffer.groupIndexes[hit].length; i++) {
                        idx = buffer.groupIndexes[hit][i];
                        spot = buffer.columnOrder[idx];
                        final Object value = ColumnMetrics.convert(buffer.values[spot], options.settings,
                                options.encoding);
                        entry.addColumn(buffer.truncated[idx], buffer.columnTypes[idx],
                                buffer.nullFlags[spot], value, buffer.buffer, buffer.offsets[idx],
                                buffer.columnSizes[idx], (byte) 0);
                    }
                }
                // Writes this source's row id into slot hit of the buffer. It must run before the
                // row is flushed or the loop descends.
                sources[p].restoreBytes(entry, buffer.buffer, hit);
                // Reaching the last source means every level holds a row, so one combined row is
                // emitted. The loop then stays on this level to try the next row.
                if (hit == bindings.sources.length - 1) {
                    if (layout != null) {
                        layout.apply(buffer.buffer, buffer.bufferLength + buffer.trailerSize, options);
                    }
                    entry.flush(buffer.buffer, options.settings);
                    continue;
                }
                // The pre-increment matters. The columns for the next level are filled before it
                // becomes the current level.
                fillColumns(copy0, ++hit, plans, sources, cancel, bindings.sources, maxsize, options);
                h = bindings.sources[hit];
                p = h;
                initRow(sources[h], copy0[h][h]);
            }
        } else {
            // The replay always starts from the first stored row.
            iter.rewind();
            int i, idx;
            while (iter.advance(1)) {
                iter.fetch(buffer.buffer, buffer.bufferLength + buffer.trailerSize, options.settings);
                // Slot i in the buffer and value i from iter both belong to bindings.sources[i].
                // The state is restored before the bytes so that each source matches the stored
                // row.
                for (i = 0; i < bindings.sources.length; i++) {
                    final int hit = bindings.sources[i];
                    sources[hit].restoreState(iter.getValue(i));
                    sources[hit].restoreBytes(entry, buffer.buffer, i);
                }
                // In replay every output column is rebuilt in one pass. Here i indexes the
                // per-column arrays, and columnOrder[i] indexes values and nullFlags.
                for (i = 0; i < buffer.columnOrder.length; i++) {
                    idx = buffer.columnOrder[i];
                    final Object value = ColumnMetrics.convert(buffer.values[idx], options.settings,
                            options.encoding);
                    entry.addColumn(buffer.truncated[i], buffer.columnTypes[i],
                            buffer.nullFlags[idx], value, buffer.buffer, buffer.offsets[i],
                            buffer.columnSizes[i], (byte) 0);
                }
                if (layout != null) {
                    layout.apply(buffer.buffer, buffer.bufferLength + buffer.trailerSize, options);
                }
                entry.flush(buffer.buffer, options.settings);
            }
        }
        entry.finish(options.settings);
        entry.setFetchSize(maxsize);
        return entry;
    }

    /**
     * Same nested loop as buildIterativePlan, but it always joins afresh and never replays. Column
     * fills are not capped by maxsize, which only sets the fetch size at the end.
     */
    private static EntrySource buildStreamingPlan(final AbstractSqlResource[] sources,
                                                  final ColumnList plans,
                                                  final ValueRow[][] copy0,
                                                  final BindingList bindings,
                                                  final StorageLayout container,
                                                  final QueryCancelState cancel,
                                                  final int maxsize,
                                                  final OpenOptions options) throws SQLException {

        int braceNum = 0;
        final int[] rowDigitNum = new int[bindings.sources.length];
        for (int i = 0; i < bindings.sources.length; i++) {
            rowDigitNum[i] = sources[bindings.sources[i]].getRowIdDecimalDigits();
            braceNum += rowDigitNum[i];
        }

        // intermediate row buffer
        final RowBuffer buffer = new RowBuffer(bindings.sources, bindings.labels, bindings.offsets, bindings.ranges,
                bindings.groups, braceNum, container, bindings.orderKeys, bindings.orderColumns == null, options.settings);

        // The entry kind depends on whether a container was passed in.
        final EntrySource entry = new EntrySource(container == null ? 1091 : 1092,
                buffer.buffer.length, buffer.bufferLength, buffer.truncated, buffer.offsets, buffer.columnSizes, buffer.trailerSize, rowDigitNum, container,
                cancel, options, options.encoding != null ? options.encoding : "ISO8859_1");

        int i;

        final int[] temp = bindings.sources;
        int hit = 0;
        fillColumns(copy0, hit, plans, sources, cancel, temp, Integer.MAX_VALUE, options);
        int p = temp[hit], h;
        initRow(sources[p], copy0[p][p]);
        while (true) {
            if (!checkNext(sources[p], copy0[p][p], 1)) {
                if (hit == 0) {
                    break;
                }
                hit--;
                p = temp[hit];
                // A cancellation is noticed each time the loop backs out of a level, so a long
                // join can be interrupted.
                cancel.checkInterrupt();
                continue;
            }
            if (!canAdvanceSingle(p, sources, plans, copy0[p][p], options.singleRow, options)) {
                continue;
            }

            if (buffer.groupIndexes[hit] != null) {
                for (i = 0; i < buffer.groupIndexes[hit].length; i++) {
                    int idx = buffer.groupIndexes[hit][i];
                    int spot = buffer.columnOrder[idx];
                    final Object value = ColumnMetrics.convert(buffer.values[spot], options.settings, options.encoding);
                    entry.addColumn(buffer.truncated[idx], buffer.columnTypes[idx], buffer.nullFlags[spot],
                            value, buffer.buffer, buffer.offsets[idx], buffer.columnSizes[idx], (byte) 0);
                }
            }
            sources[p].restoreBytes(entry, buffer.buffer, hit);
            if (hit == temp.length - 1) {
                if (container != null) {
                    container.apply(buffer.buffer, buffer.bufferLength + buffer.trailerSize, options);
                }
                entry.flush(buffer.buffer, options.settings);
                continue;
            }

            fillColumns(copy0, ++hit, plans, sources, cancel, temp, Integer.MAX_VALUE, options);
            h = temp[hit];
            p = h;
            initRow(sources[h], copy0[h][h]);
        }

        entry.finish(options.settings);
        entry.setFetchSize(maxsize);
        // Ordering is attached only after every row has been flushed and the entry finished.
        // Whether the order key columns are used depends on bindings.orderColumns being null.
        entry.addOrder(bindings.orderKeys, bindings.orderColumns == null, buffer.buffer, options.settings);
        return entry;
    }

    /**
     * Variant for the ordering pass. It uses the order bindings to lay out the buffer and never
     * applies the container layout to rows. When filter is non-null, that entry's rows are
     * replayed instead of joining afresh.
     */
    private static EntrySource filterPlan(final AbstractSqlResource[] sources,
                                          final ColumnList plans, final ValueRow[][] copy0,
                                          final BindingList bindings, final StorageLayout container,
                                          EntrySource filter, final QueryCancelState cancel,
                                          final int maxsize, final OpenOptions options) throws SQLException {

        int i, braceNum = 0;
        final int[] rowDigitNum = new int[bindings.sources.length];
        for (i = 0; i < bindings.sources.length; i++) {
            rowDigitNum[i] = sources[bindings.sources[i]].getRowIdDecimalDigits();
            braceNum += rowDigitNum[i];
        }

        // storage row buffer
        final RowBuffer buffer = new RowBuffer(bindings.sources, bindings.orderColumns, bindings.flags, bindings.auxiliary,
                bindings.orderIndexes, braceNum, container, null, false, options.settings);

        final EntrySource entry = new EntrySource(1093, buffer.buffer.length,
                buffer.bufferLength, buffer.truncated, buffer.offsets, buffer.columnSizes, buffer.trailerSize, rowDigitNum,
                container, cancel, options, options.encoding != null ? options.encoding : "ISO8859_1");

        int idx, spot, p, h;
        if (filter == null) {
            int hit = 0;
            fillColumns(copy0, hit, plans, sources, cancel, bindings.sources, maxsize, options);
            p = bindings.sources[hit];
            initRow(sources[p], copy0[p][p]);
            while (true) {
                if (!checkNext(sources[p], copy0[p][p], 1)) {
                    if (hit == 0) {
                        break;
                    }
                    hit--;
                    p = bindings.sources[hit];
                    cancel.checkInterrupt();
                    continue;
                }
                if (!canAdvanceSingle(p, sources, plans, copy0[p][p], options.singleRow, options)) {
                    continue;
                }
                if (buffer.groupIndexes[hit] != null) {
                    int i1;
                    for (i1 = 0; i1 < buffer.groupIndexes[hit].length; i1++) {
                        idx = buffer.groupIndexes[hit][i1];
                        spot = buffer.columnOrder[idx];
                        final Object value = ColumnMetrics.convert(buffer.values[spot], options.settings, options.encoding);
                        entry.addColumn(buffer.truncated[idx], buffer.columnTypes[idx], buffer.nullFlags[spot],
                                value, buffer.buffer, buffer.offsets[idx], buffer.columnSizes[idx], (byte) 0);
                    }
                }
                sources[p].restoreBytes(entry, buffer.buffer, hit);
                if (hit == bindings.sources.length - 1) {
                    entry.flush(buffer.buffer, options.settings);
                    continue;
                }
                fillColumns(copy0, ++hit, plans, sources, cancel, bindings.sources, maxsize, options);
                h = bindings.sources[hit];
                p = h;
                initRow(sources[h], copy0[h][h]);
            }
        } else {
            filter.rewind();
            int i1;
            while (filter.advance(1)) {
                filter.fetch(buffer.buffer, buffer.bufferLength + buffer.trailerSize, options.settings);
                for (i1 = 0; i1 < bindings.sources.length; i1++) {
                    final int tmp = bindings.sources[i1];
                    sources[tmp].restoreState(filter.getValue(i1));
                    sources[tmp].restoreBytes(entry, buffer.buffer, i1);
                }
                for (i1 = 0; i1 < buffer.columnOrder.length; i1++) {
                    idx = buffer.columnOrder[i1];
                    final Object value = ColumnMetrics.convert(buffer.values[idx],
                            options.settings, options.encoding);
                    entry.addColumn(buffer.truncated[i1], buffer.columnTypes[i1],
                            buffer.nullFlags[idx], value, buffer.buffer, buffer.offsets[i1],
                            buffer.columnSizes[i1], (byte) 0);
                }
                entry.flush(buffer.buffer, options.settings);
            }
        }
        entry.finish(options.settings);
        entry.setFetchSize(maxsize);
        return entry;
    }

    /**
     * Chains up to three passes over the same join. A grouping pass runs only when bindings.groups
     * is set, an extras pass only when bindings.extras is set, and an ordering pass only when
     * bindings.orderIndexes is set. Each later pass replays the rows of the one before it. If none
     * of the three fields is set, null is returned.
     */
    private static EntrySource buildCombinedPlan(final AbstractSqlResource[] sources, final ColumnList plans,
                                          final ValueRow[][] copy0, final BindingList bindings,
                                          final StorageLayout container,
                                          final QueryCancelState cancel, final int maxsize,
                                          final OpenOptions options) throws SQLException {

        EntrySource app0, filter = app0 = null;

        if (bindings.groups != null) {
            // The container is withheld here when an extras pass follows, so the layout is applied
            // once, by that later pass, and not twice.
            app0 = buildStreamingPlan(sources, plans, copy0, bindings,
                    bindings.extras != null ? null : container, cancel, maxsize, options);
        }

        if (bindings.extras != null) {
            filter = buildIterativePlan(sources, plans, copy0, bindings, container, app0,
                    cancel, maxsize, options);
            // The grouping result has been fully replayed into the new entry by this point, so it
            // can be closed. The caller owns only the entry that is returned.
            if (app0 != null) {
                app0.close();
            }
        } else {
            filter = app0;
        }

        // Reset so that app0 can hold the ordering pass. Filter still holds the entry that pass
        // will read.
        app0 = null;
        if (bindings.orderIndexes != null) {
            app0 = filterPlan(sources, plans, copy0, bindings, container, filter,
                    cancel, maxsize, options);
            // Closed only after filterPlan has read every row from it.
            if (filter != null) {
                filter.close();
            }
            return app0;
        } else {
            return filter;
        }
    }

    /**
     * Compiles a plan for each sub-request whose column slot has none yet. Context.columns is
     * taken from app when unset, so it must have at least as many entries as app.subRequests.
     */
    private static void applyColumnDefaults(final AbstractQuery threads, final BaseRequest app,
                                            final QueryContext context, final int maxsize,
                                            final OpenOptions options) throws SQLException {

        if (app.subRequests != null) {
            if (context.columns == null) {
                context.columns = app.columns;
            }
            SelectStatement stat, sub;
            for (int i = 0; i < app.subRequests.length; i++) {
                if (context.columns[i].plan == null) {
                    final TableReference prefix = new TableReference(context, i);
                    stat = app.subRequests[i].statement;
                    switch (context.columns[i].kind) {
                        case -80298029:
                            if (app instanceof SelectStatement) {
                                if (app.subRequests.length == 1) {
                                    // The projection move is tried only for a select with a single
                                    // sub-request, whose one statement is a BaseStatement and
                                    // whose inner statement has no filter.
                                    if (context.statements.length == 1
                                            && context.statements[i] instanceof BaseStatement) {
                                        if (stat.filter == null) {
                                            boolean flag = true;
                                            sub = (SelectStatement) app;
                                            if (sub.projections != null) {
                                                // Any select-list column expression that names a
                                                // source blocks the move.
                                                for (int j = 0; j < sub.selectList.size(); j++) {
                                                    Object ver = sub.selectList.get(j);
                                                    if (ver instanceof ColumnExpression) {
                                                        if (((ColumnExpression) ver).getSource() != null) {
                                                            flag = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (flag) {
                                                    if (sub.projections != null) {
                                                        for (int j = 0; j < sub.projections.size(); j++) {
                                                            if (!flag) {
                                                                break;
                                                            }
                                                            Object ver = sub.projections.get(j);
                                                            // A ColumnSource entry blocks the move when the
                                                            // two-part test below holds. A RowAccessor entry
                                                            // always blocks it. A plain column expression that
                                                            // is not a LazyValue is accepted as it is.
                                                            if (ver instanceof ColumnSource) {
                                                                ColumnSource v = (ColumnSource) ver;
                                                                if ((!(v.left instanceof ColumnExpression)
                                                                        || v.left instanceof LazyValue
                                                                        || ColumnMetrics.isConstant(v.right))
                                                                        && (!(v.right instanceof ColumnExpression)
                                                                        || v.right instanceof LazyValue
                                                                        || !ColumnMetrics.isConstant(v.left))) {
                                                                    flag = false;
                                                                }
                                                            } else if (ver instanceof ColumnExpression &&
                                                                    !(ver instanceof LazyValue)) {
                                                                continue;
                                                            } else if (ver instanceof RowAccessor) {
                                                                flag = false;
                                                            }
                                                        }
                                                        // The names are rewritten in place, before the list
                                                        // moves. A two-part name whose first part equals the
                                                        // inner statement's name, ignoring case, keeps only
                                                        // its second part. For example, t.a becomes a when
                                                        // the inner statement is named t. Other names are
                                                        // left unchanged.
                                                        if (flag) {
                                                            // drop the table qualifier of two-part column names
                                                            for (int j = 0; j < sub.projections.size(); j++) {
                                                                if (!flag) {
                                                                    break;
                                                                }
                                                                Object value = sub.projections.get(j);
                                                                ColumnExpression expr = null;
                                                                if (value instanceof ColumnSource) {
                                                                    ColumnSource remove = (ColumnSource) value;
                                                                    if (remove.left instanceof ColumnExpression &&
                                                                            !(remove.left instanceof LazyValue)) {
                                                                        expr = (ColumnExpression) remove.left;
                                                                    } else if (remove.right instanceof ColumnExpression &&
                                                                            !(remove.right instanceof LazyValue)) {
                                                                        expr = (ColumnExpression) remove.right;
                                                                    }
                                                                } else if (value instanceof ColumnExpression &&
                                                                        !(value instanceof LazyValue)) {
                                                                    expr = (ColumnExpression) value;
                                                                }
                                                                if (expr != null) {
                                                                    NamePath cf = expr.getColumn();
                                                                    if (cf.size() == 2) {
                                                                        if (cf.get(0).equalsIgnoreCase(
                                                                                context.statements[i].getName())) {
                                                                            cf.removeAt(0);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (flag) {
                                                        // move the list over to the inner statement
                                                        if (stat.grouping != null) {
                                                            if (stat.pendingList == null) {
                                                                stat.pendingList = new NodeList();
                                                            }
                                                            stat.pendingList.addAll(sub.projections);
                                                            sub.projections = null;
                                                        } else {
                                                            if (stat.projections == null) {
                                                                stat.projections = new NodeList();
                                                            }
                                                            stat.projections.addAll(sub.projections);
                                                            sub.projections = null;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        // Falls through to default, which only breaks. The plan is then compiled
                        // below like every other kind.
                        case 1082:
                            stat.mode = ByteConstants.DEFAULT_MODE;
                        default:
                            break;
                    }
                    // Compiled after any rewriting above, so the plan sees the moved projections.
                    context.columns[i].plan = compileSelect(2, threads,
                            stat, prefix, maxsize, true, options);
                }
            }
        }
    }

    private static void applyToColumns(final boolean cleanup, final QueryContext context,
                                       final QueryCancelState cancel, final ResourceCloser perm,
                                       final int publish, final int maxsize, final OpenOptions options) throws SQLException {
        if (context.columns != null) {
            for (int i = 0; i < context.columns.length; i++) {
                context.columns[i].applyToColumn(cleanup, cancel, perm, publish, maxsize, options);
            }
        }
    }

    /**
     * True for exactly these three codes.
     */
    private static final boolean isJoinType(final int t) {
        return t == 1011
                || t == 1013
                || t == 1015;
    }

    /**
     * Builds the plan tree for a union recursively. Head is the first node built, and its state is
     * shared as the reference column list. Nested calls get a copy of the cursor state, which
     * keeps cs as its cache when cs is a TableReference.
     */
    private static QueryPlan buildUnionNode(final int state, final AbstractQuery parent,
                                            final Object cur, final NodeList orderBy,
                                            QueryPlan head, final CursorState cs,
                                            final int maxsize, final OpenOptions options) throws SQLException {

        CursorState cursor;
        if (head == null) {
            cursor = cs;
        } else {
            cursor = new CursorState(cs);
            if (cs instanceof TableReference) {
                cursor.stateCache = (TableReference) cs;
            }
        }

        QueryPlan up;
        if (cur instanceof UpdateCounts) {
            UpdateCounts bs = (UpdateCounts) cur;
            // Slot 0 holds the head branch, and the children follow in order. For example, two
            // children give three sub-plans.
            up = new QueryPlan(cursor, new QueryPlan[1 + bs.children.size()], bs.sizes.toArray());
            if (head == null) {
                head = up;
            }
            up.subPlans[0] = buildUnionNode(state, parent, bs.head, orderBy,
                    head, cursor, maxsize, options);
            for (int i = 0; i < bs.children.size(); i++) {
                up.subPlans[1 + i] = buildUnionNode(state, parent, bs.children.get(i), orderBy,
                        head, cursor, maxsize, options);
            }
        } else {
            up = compileSelect(state, parent, (SelectStatement) cur, cursor, maxsize, true, options);
            // the first branch of the union fixes the column list
            final CursorState first = (CursorState) head.state;
            // The first leaf reached fixes the column list for the whole union, along with any
            // ORDER BY bound to it.
            if (first.values == null) {
                first.values = cursor.values;
                if (orderBy != null) {
                    NodeList select_list = new NodeList(1);
                    addEntry(select_list, 0);
                    IndexMap map = new IndexMap(orderBy.size());
                    final BindingList bindings = new BindingList();
                    bindOrderBy((NodeCollection) orderBy, cursor, bindings,
                            (NodeCollection) select_list, map);

                    // Every ORDER BY column must be one of the first branch's columns. A column
                    // that cannot be found makes the whole union fail.
                    bindings.orderIndexes = new int[bindings.orderColumns.length];
                    for (int i = 0; i < bindings.orderColumns.length; i++) {
                        bindings.orderIndexes[i] = ArrayUtil.indexOf(cursor.values,
                                bindings.orderColumns[i]);
                        if (bindings.orderIndexes[i] < 0) {
                            throw SQLState.SQLException("unmatched order list for table union.",
                                    270337);
                        }
                    }
                    head.bindings = bindings;
                }
            } else {
                // Every later branch must match the first branch in column count and in resolved
                // type at each position.
                if (first.values.length != cursor.values.length) {
                    throw SQLState.SQLException("unmatched column list for table union.",
                            270337);
                }
                for (int i = 0; i < first.values.length; i++) {
                    if (ColumnTypeResolver.resolveType(first.values[i])
                            != ColumnTypeResolver.resolveType(cursor.values[i])) {
                        throw SQLState.SQLException("unmatched column type for table union.",
                                270337);
                    }
                }
            }
        }
        return up;
    }

    /**
     * With arr given, only the first source equal to request is recorded, by setting arr[0], and
     * the loop stops. Without arr, a column node is added for every matching source, so duplicates
     * add several.
     */
    protected static void markMatchingColumns(final boolean[] arr, final ColumnList plans,
                                              final AbstractSqlResource[] sources, final AbstractQuery request) throws SQLException {
        for (int i = 0; i < sources.length; i++) {
            if (sources[i].equals(request)) {
                if (arr != null) {
                    arr[0] = true;
                    break;
                } else {
                    addSelectedColumn(plans, sources, i);
                }
            }
        }
    }

    private static void addSelectedColumn(final ColumnList plans, final AbstractSqlResource[] sources,
                                          final int spot) throws SQLException {
        appendColumnNode(plans, sources, spot, sources[spot].getRowCount(true));
    }

    /**
     * Appends a column built from a single-source table and the value power + 1. For example, a
     * row count of 41 gives 42. The new entry's index is also recorded under scan in indexes[0],
     * so both arrays grow together.
     */
    protected static void appendColumnNode(final ColumnList select_list, final AbstractSqlResource[] cursors,
                                           final int scan, final long power) throws SQLException {
        final SqlTable st = new SqlTable(66, null);
        st.addSource(cursors[scan]);
        select_list.entries = ArrayUtil.append(select_list.entries, new ColumnSource(1032,
                st, ValueConverter.fromLong(power + 1L)));
        select_list.indexes[0][scan] = ArrayUtil.appendInt(select_list.indexes[0][scan],
                select_list.entries.length - 1);
    }

    /**
     * Only BoundColumn, JoinTable, PivotCursor and SubqueryNode children are handled, and other
     * children are left as they are. A BoundColumn binds to the state of the plan at its context
     * index in src0, so that plan must already be compiled. JoinTable children are handled by
     * recursing into their own context.
     */
    private static void propagateColumns(final CursorState src0, final CursorState target,
                                         final int sX, final OpenOptions options) throws SQLException {
        for (int i = 0; i < target.children.length; i++) {
            AbstractSqlResource source = target.children[i];
            if (source instanceof BoundColumn) {
                BoundColumn qr = (BoundColumn) source;
                qr.bind((TableReference) src0.contexts[qr.contextIndex].plan.state,
                        options.encoding);
            } else if (source instanceof JoinTable) {
                propagateColumns(src0, ((JoinTable) source).context,
                        sX, options);
            } else if (source instanceof PivotCursor) {
                PivotCursor pivot = (PivotCursor) source;
                pivot.execute(src0, target, sX, options);
            } else if (source instanceof SubqueryNode) {
                SubqueryNode virt = (SubqueryNode) source;
                virt.propagate(src0, target, sX, options);
            }
        }
    }

    /**
     * Flattens JoinTable children into the list and renumbers names to their new positions. The
     * name map is cleared first because the old positions no longer hold. Returns true if any
     * joinRows call reported a change.
     */
    protected static final boolean expandChildren(final CursorState source,
                                                  final JoinTable parent,
                                                  final NodeList outdated) throws SQLException {
        boolean update = false;
        final NodeList children = new NodeList(source.children.length + 5);
        source.nameMap.clear();
        for (int j = 0; j < source.children.length; j++) {
            final AbstractSqlResource plan = source.children[j];
            if (plan instanceof JoinTable) {
                update |= ((JoinTable) plan).joinRows(children, source.nameMap,
                        parent, outdated);
            } else {
                // The name is registered before the add, so children.size() is this child's new
                // index.
                registerNames(source.nameMap, plan, children.size());
                children.add(plan);
            }
        }
        // The array is replaced only when the child count changed.
        if (children.size() != source.children.length) {
            source.children = new AbstractSqlResource[children.size()];
            children.copyTo(source.children);
        }
        return update;
    }
}
