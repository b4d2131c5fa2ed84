package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.Expression;
import com.dorlafen.expression.ExpressionEvaluator;
import com.dorlafen.aggregate.FunctionCall;
import com.dorlafen.expression.NestedExpression;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.expression.TypeConverter;
import com.dorlafen.expression.UnaryExpression;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntList;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.index.KeyRange;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.RowSet;
import com.dorlafen.storage.Session;
import java.sql.SQLException;
import java.sql.Types;

public final class QueryCompiler {
    private static final int BASE_VALUE = 1;


    /**
     *  Builds the result set of a query.
     */
    protected static BaseResultSet compileStatement(boolean keepTables, ResultSetImpl rs,
                                                        CancelableOperation op,
                                                        JdbcStatementBase stmt, int i1, int i2,
                                                        boolean z1, boolean z2, Session session) throws SQLException {
        int i5 = i1;
        if (z1) {
            i5 = 0;
        }

        // A zero fill factor or limit forces both to zero and i5 to 0. Otherwise an i5 of 0 means
        // no bound and becomes Integer.MAX_VALUE, so z1 alone yields an unbounded i5 unless the
        // limit is zero.
        if (rs.fillFactor == 0 || rs.limit == 0) {
            i5 = rs.fillFactor = rs.limit = 0;
        } else {
            if (i5 == 0) {
                i5 = Integer.MAX_VALUE;
            }
        }
        int i3 = rs.position, i6 = rs.limit;
        // The keys can only narrow the window. The lower bound is raised, never lowered, and the
        // upper bound is lowered, never raised. A key that doesn't convert to a Number is ignored.
        // Example: position 0 and limit 100 with keys converting to 5 and 20 give i3 = 5 and i6 =
        // 20.
        if (rs.keys != null) {
            if (rs.keys[0] != null) {
                // lower bound
                Object o1 = TypeConverter.convert(Types.INTEGER, rs.keys[0], 
                                 session.parameters, session.charset);
                if (o1 instanceof Number) {
                    int i4 = ((Number) o1).intValue();
                    if (i4 > i3) {
                        i3 = i4;
                    }
                }
            }
            if (rs.keys[1] != null) {
                // upper bound
                Object o1 = TypeConverter.convert(Types.INTEGER, rs.keys[1], 
                                 session.parameters, session.charset);
                if (o1 instanceof Number) {
                    int i4 = ((Number) o1).intValue();
                    if (i4 < i6) {
                        i6 = i4;
                    }
                }
            }
        }
        // i5 is capped by the upper bound only when rs.cursor is null. With a cursor it keeps its
        // earlier value.
        if (i6 < i5 && rs.cursor == null) {
            i5 = i6;
        }
        if (rs.children != null) {
            // Compound statements return here, before any tables are prepared. The bounds worked
            // out above are not passed on, since compileCompound starts again from i1, i2 and z1.
            return compileCompound(keepTables, rs, op, stmt, i1, i2, z1, session);
        }
        PlanNode2 plan = (PlanNode2) rs.result;

        prepareStatement(keepTables, plan, op, stmt, i1, i2, session);
        if ((plan.columns.length == 0) && !z2) {
            // Create a UpdatableResultSet of one row
            ColumnInfo[] infos = ColumnInfoBuilder.toColumnInfos(plan.args, 
                                                                   session.charset);

            // if only one field and no name
            if (infos.length == 1) {
                // This is a reference comparison, so the rename happens only when name and alias
                // are the same String object.
                if (infos[0].getColumnName() == infos[0].getAlias()) {
                    infos[0].setColumnName("Expression");
                }
            }
            // Each aggregate accumulates exactly once, before the arguments are evaluated, so the
            // evaluated values see this single row.
            if (plan.aggregate != null) {
                for (int i4 = 0; i4 < plan.aggregateCalls.size(); i4++) {
                    AggregateFunction func = 
                        (AggregateFunction) plan.aggregateCalls.get2(i4);

                    func.accumulate(session.parameters, session.charset);
                }
            }
            Object[] values = new Object[infos.length];

            for (int i4 = 0; i4 < infos.length; i4++) {
                values[i4] = ExpressionEvaluator.evaluate(plan.args[i4], 
                                     session.parameters, 
                                     session.charset);
            }
            ObjectArrayList rows = new ObjectArrayList(1);

            rows.add(values);

            UpdatableResultSet rs2 = new UpdatableResultSet(
                                                                 infos, rows, 
                                                                 session.charset);

            rs2.setStatement(stmt);

            // Assign values to each host variable
            if (rs.columns != null) {
                // rs.columns is indexed in step with values, so it needs at least as many entries
                // as there are fields.
                for (int i4 = 0; i4 < values.length; i4++) {
                    rs.columns[i4].setValue(TypeConverter.convert(
                                                                  rs.columns[
                                                                  i4].getSqlType(), 
                                                                  values[i4], 
                                                                  session.parameters, 
                                                                  session.charset));
                }
            }
            return rs2;
        }

        // Initialize for all cursors
        for (int i4 = 0; i4 < plan.columns.length; i4++) {
            // JoinTable cursors get i5 as their fetch bound only when the key descriptor has no
            // keyCount. Otherwise they are unbounded.
            DatabaseMetaBase c = plan.columns[i4];
            
            if (c instanceof JoinTable) {
                 ((JoinTable) c).prepareFetch(
                    rs.keyDescriptor.keyCount == null ? i5 : Integer.MAX_VALUE,
                    op, session);
            }
        }
        PlanNode plan1 = null;

        // flag decides who owns plan1. When it is false, rows are fetched here and plan1 is
        // released in the finally block, even on an exception. When it is true, plan1 stays with
        // the returned result set.
        boolean flag = rs.closed;
        try {
            // When prepare returns false, no fetch plan is built, plan1 stays null and rows stays
            // empty. A unique result then also clears flag, so its tables are released below.
            final boolean b1 = rs.keyDescriptor.prepare(rs.result, session);
            ObjectArrayList rows;
            if (b1) {
                if (plan.aggregate != null) {
                    if ((rs.cursor != null) && !ExpressionEvaluator.isConstant(
                                rs.cursor.columns)) {
                        rows = new ObjectArrayList(50);
                    } else {
                        rows = new ObjectArrayList(1);
                    }
                } else if (i5 != Integer.MAX_VALUE) {
                    // Initial capacity follows the row bound but is capped: i5 = 10 gives 10, and
                    // i5 = 5000 gives 500.
                    rows = new ObjectArrayList(
                        i5 > 2000 ? 500 : i5);
                } else {
                    rows = new ObjectArrayList(300);
                }
            } else {
                if (rs.unique) {
                    rows = new ObjectArrayList(1);
                    i5 = 0;
                    flag = false;
                } else {
                    rows = new ObjectArrayList(10);
                }
            }

            // An extra slot holds the row reference
            int i4 = ((flag && !rs.unique) || (rs.args != null)) ? 1 : 0;
            // Example: three plan arguments plus the extra slot give a length of four. Connect-by
            // rows carry their RowReference at index plan.args.length, which is 3 here.
            Object[] actualArgs = new Object[plan.args.length + i4];

            // Evaluate the mapped arguments up front
            if (rs.columnMap != null) {
                for (int i8 = 0; i8 < rs.columnMap.length; i8++) {
                    actualArgs[rs.columnMap[i8]] = ExpressionEvaluator.evaluate(
                        plan.args[rs.columnMap[i8]], 
                        session.parameters, session.charset);
                }
            }
            if (b1) {
                // The fetch bound i7 is the fetch size i2 by default. It becomes the row bound i5
                // for connect-by queries and is unbounded when there are no cursors.
                int i7 = i2;

                if (rs.args != null) {
                    i7 = i5;
                }

                // No cursors, so no fetch limit
                if (plan.columns.length == 0) {
                    i7 = Integer.MAX_VALUE;
                }

                if (rs.cursor == null) {
                    ResultSetCache ct = new ResultSetCache(rs, plan, 
                                                               actualArgs, i5, 
                                                               i7);

                    plan1 = ct;
                    ct.keyMap = rs.keyMap;
                    ct.costs = 
                         new AbstractCursorBase[plan.columns.length][plan
                                                                         .columns.length];
                } else {
                    String text = session.charset != null ? 
                                      session.charset
                                                                             : 
                                      "UTF-8";
                    ResultSetBase rt = new ResultSetBase(rs, 
                                                               plan, 
                                                               actualArgs, i5, 
                                                               i7, 
                                                               session.parameters, 
                                                               text);

                    plan1 = rt;
                    if (z2) {
                        rt.container =  new FieldContainer(
                            rs.keyDescriptor, rs.cursor);

                    } else {
                        bindCursors(rt, rs.keyDescriptor, plan.columns, rs.cursor, rt.keyBuffer, 
                                             op, i5, session);

                    }
                }
                plan1.offset = i3;
                plan1.limit = i6;
                plan1.fillFactor = rs.fillFactor;
                // fetchLimit never exceeds the row limit.
                if (plan1.fetchLimit > plan1.limit) {
                    plan1.fetchLimit = plan1.limit;
                }
            }

            CachedResultSet rs2 = new CachedResultSet(
                                                               op, stmt, 
                                                               plan.columns, 
                                                               plan.orderSpec, 
                                                               plan.args, rows, 
                                                               rs.options, 
                                                               session);

            rs2.setPlan(plan1, rs.args == null);

            if (!z2) {
                rs2.initPlan();
            }
            // Rows are fetched here only when this method releases the plan itself, or for
            // connect-by. Otherwise fetching is left to rs2 through plan1.
            if ((flag == false) || (rs.args != null)) {
                if (b1) {
                    DatabaseMetaBase[] cursors1 =
                        plan.columns;

                    if (plan1 instanceof ResultSetCache) {
                        ResultSetCache cache =
                            (ResultSetCache) plan1;

                        if (rs.ascending && 
                                ((session.strictJoins == true) || 
                                 (rs.result.context.config.joinMode != 2))) {

                            // Multiply the row counts of the join levels
                            int i8 = 1;
                            int i9 = 0;

                            // The loop runs only while the product stays positive, so a level with
                            // zero rows ends it early with 0. The last level ends it with a break.
                            // Example: levels with 4, 5 and 2 rows give 40, stored as a single
                            // one-column row.
                            while (i8 > 0) {
                                if (cache.costs[i9][i9] 
                                        == null) {
                                    i8 *= cursors1[i9].estimateRowCount(
                                        true);
                                } else {
                                    i8 *= cache.costs[i9][i9]
                                        .size();
                                }
                                if (i9 == plan.columns.length - 1) {
                                    break;
                                }
                                // i9 is advanced inside the argument list, so the cost column
                                // filled here belongs to the level whose count is read on the next
                                // pass.
                                fillCostColumn(
                                    cache.costs,
                                    i9 += 1, 
                                    cache.descriptor, 
                                    cursors1, op, 
                                    1003, 
                                    i5, session);
                            }

                            rows.add(new Object[] {
                                    new Integer(i8)
                                });
                        } else {
                            // The offset is skipped at fetch time only without connect-by.
                            // Connect-by trims its rows after the tree is built.
                            if ((plan1.offset != 0) && (rs.args 
                                    == null)) {
                                runJoinLevels(
                                    plan1.offset, 
                                    cursors1, 
                                    plan.args, op, 
                                    cache, plan1.fetchLimit, 
                                    session);
                            }
                            fetchHierarchyRows(cursors1, plan.args, 
                                                         rows, op, cache, 
                                                         plan1.fetchLimit, 
                                                         (plan1.groupKeys != null) && 
                                                         (plan1.sortKeys == null), 
                                                         session);
                        }
                    } else {
                        ResultSetBase rt = 
                            (ResultSetBase) plan1;

                        if ((plan1.offset != 0) && (rs.args 
                                == null)) {
                            applySortKeys(
                                plan1.offset, 
                                cursors1, 
                                rt.rowLengths, rt.cache, 
                                plan1.sortKeys, session);
                        }
                        fetchRows(cursors1, plan.args, rows, 
                                            op, rt, plan1.fetchLimit, 
                                            (plan1.groupKeys != null) && 
                                            (plan1.sortKeys == null), 
                                            session);
                    }
                    if (rs.args != null) {

                        // Use temporary list
                        ObjectArrayList t = new ObjectArrayList();

                        // Rows are moved to a temporary list so they can be rebuilt in tree order.
                        // Each root that matches the start condition is added, followed by
                        // whatever walkConnectBy appends for it.
                        t.addAll(rows);
                        rows.clear();

                        DatabaseMetaBase cursor = 
                            plan.columns[0];

                        for (int i8 = 0;
                                i8 < t.size(); i8++) {
                            Object[] values = 
                                (Object[]) t.get2(i8);

                            if (cursor.matches(((RowReference) 
                                    values[plan.args.length]).
                                                    value)) {
                                rows.add(values);

                                com.dorlafen.global.ObjectMap map = 
                                    new com.dorlafen.global.ObjectMap();

                                // Each root gets a fresh map, so nothing recorded for one tree
                                // carries into the next.
                                walkConnectBy(
                                    plan1, 
                                    rs.args, 
                                    map, 
                                    2, 
                                    ExpressionEvaluator.evaluate(
                                        rs.args.value, 
                                        session.parameters, 
                                        session.charset), 
                                    cursor, 
                                    plan.args, rows, 
                                    op, i5, 
                                    session);
                            }
                        }

                        // Apply offset and limit
                        if (plan1.offset > 0) {
                            // Example: 10 rows with offset 2 and limit 5 leave 8 rows after this
                            // cut and 5 after the next one.
                            rows.removeRange(
                                0, 
                                plan1.offset);
                        }
                        if (plan1.limit < 
                                rows.size()) {
                            rows.removeRange(
                                plan1.limit, 
                                rows.size());
                        }
                    }
                }

                // The value in the input column of the assignment is set
                if (rs.columns != null) {
                    // Exactly one row fills the INTO variables. No row leaves them unchanged, and
                    // more than one fails.
                    if (rows.size() == 1) {
                        Object[] values = 
                            (Object[]) rows.get2(0);

                        for (int i8 = 0; i8 < values.length; i8++) {
                            rs.columns[i8].setValue(
                                TypeConverter.convert(
                                                              rs.columns[
                                                              i8].
                                                              getSqlType(), 
                                                              values[i8], 
                                                              session.parameters, 
                                                              session.charset));
                        }
                    } else if (rows.size() > 1) {
                        throw SQLState.SQLException(
                            "single-row query returns more than one row for INTO variable[,...]", 
                            5159);
                    }
                }
            }

            if ((rs.args != null) && 
                    (rs.cursor != null) && (rs.cursor.indexes != null)) {
                // Ordering is applied only with more than one row. Sort columns that aren't among
                // plan.args are left out, and each kept column takes its descending flag from the
                // same cursor position.
                if (rows.size() > 1) {
                    IntList list = 
                        new IntList(rs.cursor.indexes.length);
                    IntList list1 = 
                        new IntList(rs.cursor.indexes.length);

                    for (int i8 = 0; i8 < rs.cursor.indexes.length; 
                            i8++) {
                        int i9 = ArrayUtils.indexOf(
                            plan.args, 
                            rs.cursor.indexes[i8], true);

                        if (i9 >= 0) {
                            list.add(i8);
                            list1.add(i9);
                        }
                    }
                    if (list.size() > 0) {
                        int[] is1 = new int[list.size()];
                        boolean[] flags = new boolean[is1.length];

                        for (int i10 = 0; i10 < is1.length; i10++) {
                            is1[i10] = list1.get(i10);
                            flags[i10] = rs.cursor.descending[
                                    list.get(i10)];
                        }

                        rows.findAllMarked(
                            is1, flags, session.charset);
                    }
                }
            }
            // With flag set, the plan's columns and orderSpec are cleared unless keepTables hands
            // the tables to rs2. Without flag, rs2 releases them now.
            if (flag) {
                if (keepTables) {
                    rs2.keepTables = keepTables;
                } else {
                    plan.columns = null;
                    plan.orderSpec = null;
                }
            } else {
                rs2.releaseTables();
            }
            rs2.lockCurrentRows();
            return rs2;

        } finally {
            if (!flag && (plan1 != null)) {
                plan1.release();
            }
        }
    }

    /**
     *  Combine compound instructions in the result set.
     */
    private static BaseResultSet compileCompound(boolean keepTables, 
            ResultSetImpl rs, 
            CancelableOperation op, JdbcStatementBase stmt,
            int i1, int i2, boolean z1, Session session) throws SQLException {
        int i3;
        BaseResultSet rs1 = compileStatement(keepTables, 
                rs.children[0], op, stmt, i1, i2, z1, false, session);

        // Without ordering, a chain where every operator is 1012 is returned as a lazy
        // concatenation, and nothing is materialized.
        if (rs.cursor == null) {
            for (i3 = 0; i3 < rs.childIds.length; i3++) {
                if (rs.childIds[i3] != 1012) {
                    break;
                }
            }
            if (i3 == rs.childIds.length) {

                // Every child is simply appended
                for (i3 = 1; i3 < rs.children.length; i3++) {
                    BaseResultSet rs2 = compileStatement(keepTables, 
                            rs.children[i3], op, stmt, i1, i2, z1, false, session);

                    rs1 = new ConcatenatedResultSet(rs1, rs2);
                }
                return rs1;
            }
        }

        // use a temporary table to save the data that has been executed.
        RowSet rt = materialize(rs1, session);
        // Otherwise the first result is copied into a RowSet, and each later child is merged into
        // it by the operator stored just before it.
        for (i3 = 1; i3 < rs.children.length; i3++) {
            BaseResultSet rs2 = compileStatement(keepTables, 
                    rs.children[i3], op, stmt, i1, i2, z1, false, session);

            // The operator applied for child i3 is childIds[i3 - 1].
            switch (rs.childIds[i3 - 1]) {
                case 1011 :
                    // eliminate is true for the first merge. Later it is true only when the
                    // previous operator is not an outer join type per isOuterJoinType.
                    boolean eliminate = 
                        (i3 == 1) || ((i3 > 1) && 
                        !isOuterJoinType(rs.childIds[i3 - 2]));

                    appendRows(eliminate, rt, rs2, op, session.charset);
                    break;
                case 1012 :
                    fillResult(rt, rs2);
                    break;
                case 1013 :
                    eliminate = (i3 == 1) || ((i3 > 1) && 
                        !isOuterJoinType(rs.childIds[i3 - 2]));
                    appendDistinctRows(eliminate, rt, rs2, 
                            op, session.charset);
                    break;
                case 1014 :
                    appendGroupedRows(rt, rs2, op, session.charset);
                    break;
                case 1015 :
                    eliminate = (i3 == 1) || ((i3 > 1) && 
                        !isOuterJoinType(rs.childIds[i3 - 2]));
                    processRows(eliminate, rt, rs2, op, session.charset);
                    break;
                case 1016 :
                    markGroupRanges(rt, rs2, op, session.charset);
                    break;
                default :
                    break;
            }
            // Each child is closed once merged. rs1 is closed only after its column infos,
            // statement and warnings have been taken.
            rs2.close();
        }
        // Sorting happens once, after all children are merged, and is followed by an interruption
        // check.
        if (rs.cursor != null) {

            // Sort the combined rows
            ArrayUtils.sort(rt, 0,
                    rt.size(), rs.cursor.orderColumns, 
                    rs.cursor.descending, session.charset);
            op.throwIfInterrupted();
        }

        // Using the contents of the temporary table as data 
        ColumnInfo[] metas = rs1.getColumnInfos();
        UpdatableResultSet rs2 = new UpdatableResultSet(metas, 
                rt, session.charset);

        rs2.setStatement(rs1.getStatement());

        // Carry over warnings of the first result
        if (rs1.getWarnings() != null)
        {
            rs2.addWarning(rs1.getWarnings());
        }

        rs1.close();
        return rs2;
    }

    private static RowSet materialize(BaseResultSet cursor, Session session) throws SQLException
    {
        RowSet rows = new RowSet(null, session, null);
        fillResult(rows, cursor);
        return rows;
    }

    /**
     * Reads the cursor to its end and stores a copy of each row's values. The cursor is left open.
     */
    private static void fillResult(RowSet rows, BaseResultSet cursor) throws SQLException
    {
        while (cursor.next())
        {
            rows.add(ArrayUtils.copyRowValues(cursor.getCurrentRowData()));
        }
    }

    /**
     * Searches an expression tree for a column equal to n1. Branches are tried in order, so a type
     * matching several takes the first. A column reference also searches its qualifier. Arrays and
     * value lists match if any element does. Any other object, including null, gives false.
     */
    public static boolean containsExpr(Object o1, ColumnReference n1) throws SQLException {
        if (o1 instanceof Expression) {
            if (o1 instanceof AggregateFunction) {
                return containsExpr(
                    ((AggregateFunction) o1).getArg(),
                    n1);
            }
            if (o1 instanceof ColumnReference) {
                ColumnReference c1 = (ColumnReference) o1;

                return c1.equals(n1) ? 
                    true
                    : containsExpr(c1.getQualifier(), n1);
            }
            if (o1 instanceof TableMeta) {
                TableMeta fx = (TableMeta) o1;

                return containsExpr(fx.getDefinition(), n1);
            }
            if (o1 instanceof AggregateExpression) {
                AggregateExpression e1 = 
                    (AggregateExpression) o1;

                return containsExpr(e1.left, n1) || 
                    containsExpr(e1.right, 
                    n1);
            }
            if (o1 instanceof UnaryExpression) {
                return containsExpr(((UnaryExpression) o1).operand, n1);
            }
            if (o1 instanceof NestedExpression) {
                return containsExpr(((NestedExpression) o1).operand, n1);
            }
            if (o1 instanceof FunctionCall) {
                return containsExpr(((FunctionCall) o1).getArguments(), n1);
            }
            if (o1 instanceof DelegatingValue) {
                return containsExpr(((DelegatingValue) o1).getExpression(), 
                                         n1);
            }
        } else if (o1 instanceof Object[]) {
            Object[] os = (Object[]) o1;

            for (int i2 = 0; i2 < os.length; i2++) {
                if (containsExpr(os[i2], n1)) {
                    return true;
                }
            }
        } else if (o1 instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) 
                                                   o1;

            for (int i2 = 0; i2 < list.size(); i2++) {
                if (containsExpr(list.get2(i2), n1)) {
                    return true;
                }
            }
        }
        return false;
    }




    /**
     *  Walks the join levels and collects the matching rows of each cursor.
     *
     * @param  i1       Join method.
     * @param  os       The cursors of the join.
     * @param  dc1      The column mapper.
     * @param  op       Current execution operation.
     * @param  i2       Maximum number of rows to collect.
     * @exception  SQLException  Vehicle exception.
     */
    protected static AbstractCursorBase[] joinCursors(int i1,
            DatabaseMetaBase[] os, ColumnMap dc1, CancelableOperation op,
            int i2, Session session) throws SQLException 
    {
        int level = os.length;
        AbstractCursorBase[][] exs =
            new AbstractCursorBase[level][level];
        AbstractRowSource[] dms =
            new AbstractRowSource[level];
        AbstractValueCodec[] dws =
            new AbstractValueCodec[level];

        // Each join level gets one sortable value list and one codec. Row ids of type -5,
        // java.sql.Types.BIGINT, use the long variants.
        for (int idn = 0; idn < level; idn++) {

            // BIGINT values are kept in a long list
            if (os[idn].getRowIdType() == -5) {
                dms[idn] = new SortableValues(new LongList(200L), false, 0);
                dws[idn] = new LongValueCodec();
            } else {
                dms[idn] = new ObjectSortableValues(new ObjectArrayList(200), 
                        false, 0);
                dws[idn] = new ObjectValueCodec();
            }
        }
        int idn = 0;
        fillCostColumn(exs, idn, dc1, os, op, i1, i2, session);
        resetSource(os[idn], exs[idn][idn]);

        boolean flag = (i1 == 1001) || (i1 == 1004);
        boolean flag1 = (i1 == 1002) || (i1 == 1004);

        // Depth-first walk over the join levels. It ends once level 0's list holds i2 rows or
        // level 0 runs out. A valid step writes the level's value. At the last level every list
        // gets its codec as listener. At any other level the walk moves down with a reset codec
        // and freshly filled costs. An exhausted level steps back up.
        while (dms[0].size() < i2) {
            if (advanceSource(os[idn], exs[idn][idn], 1)) {
                if (isValidSingleStep(idn, os, dc1, exs[idn][idn],
                        session.strictJoins, session)) {
                    dws[idn].writeTo(os[idn]);

                    if (idn == os.length - 1) {
                        for (int i3 = 0; i3 < os.length; i3++) {
                            dms[i3].setListener(dws[i3]);
                        }
                    } else {
                        idn += 1;
                        dws[idn].reset();

                        fillCostColumn(exs, idn, dc1, os, op, i1, i2, session);
                        resetSource(os[idn], exs[idn][idn]);
                    }
                }
            } else if (idn == 0) {
                break;
            } else {
                // For i1 1001 or 1004, a level that ran out without writing anything still
                // registers the listeners before stepping back.
                if (flag && (idn > 0)) {
                    if (dws[idn].isEmpty()) {
                        for (int i3 = 0; i3 < os.length; i3++) {
                            dms[i3].setListener(dws[i3]);
                        }
                    }
                }
                idn -= 1;
            }

            // Checked on every step, so a cancel stops the walk between rows.
            op.throwIfInterrupted();
        }

        // For i1 1002 or 1004, a second pass scans level 1 against exs[1][0]. This needs at least
        // two cursors. A row is written only when applyRow returns a negative value.
        if (flag1) {
            dws[0].reset();

            Object[] os1 = dms[1].fetchRow();
            resetSource(os[1], exs[1][0]);

            while ((dms[0].size() < i2) &&
                    advanceSource(os[1], exs[1][0], 1)) {
                if (isValidJoinStep(0, 1, os, dc1, exs[1][0], 
                        session.strictJoins, session)) {
                    if (dms[1].applyRow(os1, os[1]) < 0) {
                        dws[1].writeTo(os[1]);
                        for (int i3 = 0; i3 < os.length; i3++) {
                            dms[i3].setListener(dws[i3]);
                        }
                    }
                }
                op.throwIfInterrupted();
            }
        }
        return dms;
    }

    /**
     *  Opens the cursor of the statement's table and builds the plan that scans it.
     */
    protected static TableScanPlan compileTableScan(TableStatement statement, QueryPlan plan, int i1,
            Session session) throws SQLException {
        plan.columns = new TableCursor[] {
                plan.database.catalog.openCursor(statement.tableName, statement.tableAlias, 3, i1, true)
            };
        registerItemName(plan.items, plan.columns[0], 0);
        prepareTables(null, statement, plan, i1, session);
        resolveColumns(false, false, null, statement, plan, i1, session);
        ColumnMap map = buildColumnMap(statement.where, plan, false, 0);
        // Conditions listed for level 0 are flagged as marked, and every entry there must be a
        // ColumnCondition.
        int[] is = map.levelIndexes[0][0];
        if (is != null) {
            for (int i2 = 0; i2 < is.length; i2++) {
                ((ColumnCondition) map.conditions[is[i2]]).marked = true;
            }
        }
        return new TableScanPlan(plan, map);
    }

    /**
     *  Scans the table of the plan and returns the number of rows processed.
     */
    protected static int executeTableScan(boolean keepTables, TableScanPlan scanPlan, CancelableOperation op,
            JdbcStatementBase stmt, Session session) throws SQLException {
        ModifiableCursor cursor = (ModifiableCursor) scanPlan.plan.columns[0];
        prepareStatement(keepTables, scanPlan.plan, op, stmt, stmt.getMaxRows(), stmt.getFetchSize(), session);
        int count = 0;
        // When prepare returns false, no row is scanned and the count is 0.
        if (scanPlan.columnMap.prepare(scanPlan.plan, session)) {
            KeyRange range = findKeyRange(cursor, scanPlan.columnMap);
            // stepBack holds only with no key range and compatibility mode 8. In that case the
            // cursor moves back one position after each counted row, before the next advance.
            boolean stepBack = range == null && session.compatibilityMode == 8;
            resetSource(cursor, range);
            while (advanceSource(cursor, range, 1)) {
                // A row counts only if it meets the conditions and processCurrentRow(true) returns
                // true.
                if (isValidSingleStep(0, scanPlan.plan.columns, scanPlan.columnMap, range, false, session)
                        && cursor.processCurrentRow(true)) {
                    count++;
                    if (stepBack) {
                        advanceSource(cursor, range, -1);
                    }
                }
                op.throwIfInterrupted();
            }
        }
        return count;
    }
}
