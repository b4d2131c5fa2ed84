package com.dorlafen.sql;
import com.dorlafen.expression.ColumnExpression;
import com.dorlafen.expression.ColumnSource;
import com.dorlafen.expression.ExpressionUtil;
import com.dorlafen.expression.LazyColumn;
import com.dorlafen.global.IndexMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.NameKey;
import com.dorlafen.global.NodeList;
import com.dorlafen.global.ObjectIntHashMap;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnTypes;
import com.dorlafen.storage.OpenOptions;
import java.sql.SQLException;

public final class IndexMetadata {
    private static final int BIT_FLAGGED = 0x08;

    protected static QueryPlan compileSelect(int mode, AbstractQuery query, SelectStatement n, CursorState ao,
                                             int callId, boolean writable, OpenOptions oo) throws SQLException {
        if (n.unionQuery != null) return buildUnionNode(mode, query, n.unionQuery, n.orderBy, null, ao, callId, oo);
        if (n.statementType == 64 && writable) writable = false;
        // q is 3 only for a read-only query over at most one FROM entry that is not an
        // AbstractSqlResource, otherwise 6. A value of 6 later forces writable to true.
        int q = (!writable && n.fromList != null && n.fromList.size() <= 1 &&
                    !(n.fromList.get(0) instanceof AbstractSqlResource)
                ) ? 3 : 6;
        // Tables are bound only when the cursor state has none, so a reused state keeps its
        // earlier binding.
        if (ao.tables == null) {
            ao.tables = new AbstractSqlResource[n.fromList == null ? 0 : n.fromList.size()];
            for (int i = 0; i < ao.tables.length; i++) {
                // dialect 7 binds the FROM list in reverse order
                bindSource(n.statementType, ao.tables,
                    ao.session.settings.dialect != 7 ? i :
                        ao.tables.length - 1 - i, n.fromList.get(i), ao, q, callId, oo);
            }
        }
        bindStatement(query, n, ao, callId, oo);
        propagateColumns(ao, ao, callId, oo);
        boolean newJoin = false;
        for (int i = 0; i < ao.tables.length; i++) {
            if (ao.tables[i] instanceof JoinTable) {
                JoinTable s = (JoinTable) ao.tables[i];
                // resolveJoinType receives the WHERE list, so the list is created when absent.
                if (n.whereConditions == null) n.whereConditions = new NodeList(5);
                s.resolveJoinType(n.whereConditions);
                newJoin = true;
            }
        }
        // Conditions are rebound after join types are resolved. An emptied list is reset to null
        // so later null checks mean no WHERE.
        if (newJoin) {
            bindConditions(ao, null, n.whereConditions);
            if (n.whereConditions.size() == 0) n.whereConditions = null;
        }
        // aliasMap is filled while the select list is expanded and is dropped when it stays empty.
        ao.aliasMap = new ObjectIntHashMap(n.selectList.size(), true);
        ao.columns = expandColumns(n.selectList, ao);
        if (ao.aliasMap.size() == 0) ao.aliasMap = null;
        ao.calculated = new boolean[ao.columns.length];
        SessionVariable[] intoVars = null;
        if (n.intoVariables != null) {
            // INTO variables must match select columns one to one. Three variables for two columns
            // report 1 missing insert-value; two variables for three columns report 1 missing
            // column-identifier.
            if (n.intoVariables.size() != ao.columns.length) {
                if (n.intoVariables.size() > ao.columns.length) {
                    throw SQLState.SQLException("Select Grammar Error: SELECT column list must correspond to into-variable list, but you had missed " +
                        (n.intoVariables.size() - ao.columns.length) + " insert-value.",
                        135169);
                } else {
                    throw SQLState.SQLException("Select Grammar Error: SELECT column list must correspond to into-variable list, but you had missed " +
                        (ao.columns.length - n.intoVariables.size()) + " column-identifier.",
                        135169);
                }
            }
            intoVars = new SessionVariable[n.intoVariables.size()];
            for (int i = 0; i < intoVars.length; i++) {
                // Every INTO variable must already exist on the connection; an unknown name fails
                // the compile.
                intoVars[i] = ao.session.connection.findVariable(
                    new NameKey((String) n.intoVariables.get(i)));
                if (intoVars[i] == null)
                    throw SQLState.SQLException("Can't find variable: " + n.intoVariables.get(i) + " in connection " + ao.session.connection.getName(),
                        213250);
            }
        }
        CursorState2 ao2 = null;
        if (n.connectBy != null) {
            // CONNECT BY allows one table only, and each of elements 3 and 4 must resolve to at
            // most one table.
            if (ao.tables.length > 1)
                throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition " +
                    " can not assign filter condition or join filter condition in multi table.",
                    270337);
            if (resolveTableIndexes(n.connectBy, 3, ao, 32).length > 1
                ||
                    resolveTableIndexes(n.connectBy, 4, ao, 32).length > 1)
                throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition " +
                    " can not assign filter condition or join filter condition in multi table.",
                    270337);
            // Element 0 becomes an ordinary WHERE condition.
            if (n.connectBy[0] != null) {
                if (n.whereConditions == null) n.whereConditions = new NodeList(5);
                n.whereConditions.add(n.connectBy[0]);
            }
            ao2 = new CursorState2();
            ao2.noCycle = (n.connectBy[1] == Boolean.TRUE);

            // Element 2 picks the roles of elements 3 and 4: TRUE makes 3 the cursor key and 4
            // pending, FALSE swaps them.
            if (n.connectBy[2] == Boolean.TRUE) {
                ao2.cursorKey = n.connectBy[3];
                ao2.pending = n.connectBy[4];
            } else if (n.connectBy[2] == Boolean.FALSE) {
                ao2.cursorKey = n.connectBy[4];
                ao2.pending = n.connectBy[3];
            } else {
                ao2 = null;
            }
            String s = toSqlText(ao.tables[0], ao2.pending);
            // A CallEntry is prepared from the pending expression's SQL text only when table 0
            // accepts it for call type 1082.
            if (ao.tables[0].executeWithParams(1082, s,
                new Object[]{ao2.pending, oo}) != 0) {
                ao2.statement = new CallEntry(0,
                    1036, ao2.pending, null, s, 1);
            }
            ao.connectBy = ao2;
        }
        // HAVING entries are marked before any move. Without GROUP BY, all of them join WHERE.
        // With GROUP BY, only entries without an aggregate move, so HAVING keeps only what needs
        // grouped rows.
        if (n.having != null) {
            for (int i = 0; i < n.having.size(); i++) {
                markUsage(n.having, i, ao, 11);
            }
            if (n.groupBy == null) {
                if (n.whereConditions == null) {
                    n.whereConditions = n.having;
                } else {
                    n.whereConditions.addAll(n.having);
                }
                n.having = null;
            } else {
                if (n.whereConditions == null) n.whereConditions = new NodeList(5);
                // Iterates backwards so that remove(i) does not shift entries not yet visited.
                for (int i = n.having.size() - 1; i >= 0; i--) {
                    if (!ExpressionUtil.containsAggregate(n.having.get(i))) {
                        n.whereConditions.add(n.having.remove(i));
                    }
                }
                if (n.having.size() == 0) n.having = null;
            }
            if (n.having != null) {
                ao.havingConditions = n.having.toArray();
            }
        }
        ColumnList p = planConditions(n.whereConditions, ao, true, mode);
        boolean forwardOnly = false;
        if (query != null) {
            boolean[] o = null;
            if (query instanceof CachedStatement) {
                o = new boolean[1];
            }
            markMatchingColumns(o, p, ao.tables, query);
            // For a CachedStatement the flag written by markMatchingColumns makes the plan
            // forward-only, which also turns off parallel.
            if (o != null) forwardOnly = o[0];
        }
        // Each select column goes to the bucket of the last table it resolves to. Columns that
        // resolve to no single table go to temp and end up in oc2. orCons always has at least one
        // bucket, so an empty FROM list still has somewhere to put columns.
        IntList temp = new IntList(ao.columns.length);
        IntList[] orCons = IntList.createArray(ao.tables.length == 0 ? 1 : ao.tables.length, ao.columns.length);
        for (int i = 0; i < ao.columns.length; i++) {
            int[] b2;
            b2 = resolveTableIndexes(ao.columns, i, ao, 17);
            int o = 0;
            // When the first entry is this leading value, the table index is read from position 1.
            if (b2[0] == -2147483546) o = 1;
            if (b2[o] == -2147483544) b2[o] = 0;
            else if (b2[o] == -2147483543) {
                // This value is replaced by the last table, or by the last two when there are
                // several. For 4 tables b2 becomes {2, 3}; with no tables it becomes 0.
                switch (ao.tables.length) {
                    case 0:
                        b2[o] = 0;
                        break;
                    case 1:
                        b2[o] = ao.tables.length - 1;
                        break;
                    default:
                        b2 = new int[]{ao.tables.length - 2, ao.tables.length - 1};
                }
            }
            if (b2[o] == -2147483545 ||
                (b2[o] == -2147483548 && b2.length == 1)
                ||
                    (ao.tables.length == 0 && b2[o] < 0)
                ) {
                temp.add(i);
            } else {
                orCons[b2[b2.length - 1]].add(i);
            }
        }
        int[] oc2 = temp.size() > 0 ? temp.toArray() : null;
        int[][] orCons2 = IntList.toArrays(orCons);

        // Without aggregates, calculated is dropped. CONNECT BY rejects aggregates. Aggregates
        // without GROUP BY discard ORDER BY.
        if (ao.aggregates == null) {
            ao.calculated = null;
        } else if (ao.connectBy != null) {
            throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition " +
                " can not allow aggregate functions.",
                270337);
        } else if (n.groupBy == null) {
            n.orderBy = null;
        }
        BindingList oc = null;
        int minRows = 0, maxRows = Integer.MAX_VALUE;

        boolean distinct = (n.distinct != null);
        if (distinct || n.groupBy != null || n.orderBy != null) {
            oc = new BindingList();
            // al3 starts with one node per table. Conditions spanning several tables add
            // dependencies, and computeTableOrder derives the table order from them.
            NodeList al3 = new NodeList(ao.tables.length);
            for (int i = 0; i < ao.tables.length; i++) {
                addTableNode(al3, i);
            }
            if (p.calls != null) {
                for (int i = 0; i < p.calls.length; i++) {
                    int[] b2 = resolveTableIndexes(p.calls, i, ao, 32);
                    int st = 0;
                    if (b2[0] == -2147483546) st = 1;
                    if (st < b2.length - 1) {
                        addDependencies(al3, b2, st, b2.length);
                    }
                }
            }
            IndexMap tb1 = null;
            if (distinct) {//has distinct, bind distinct
                Object[] distincts = null;
                if (n.distinct instanceof NodeList) {
                    distincts = ((NodeList) n.distinct).toArray();
                } else if (n.distinct != Boolean.TRUE) {
                    NodeList distincts2 = new NodeList(20);
                    IntList ic = new IntList(ao.tables.length);
                    for (int i = 0; i < ao.columns.length; i++) {
                        int[] b2 = resolveTableIndexes(ao.columns, i, ao, 33);
                        int st = 0;
                        if (b2[0] == -2147483548) st = 1;
                        if (b2[0] == -2147483546) st = 1;
                        if (b2[st] == -2147483544) b2[st] = 0;
                        else if (b2[st] == -2147483543) {
                            switch (ao.tables.length) {
                                case 1:
                                    b2[st] = ao.tables.length - 1;
                                    break;
                                default:
                                    b2 = new int[]{ao.tables.length - 2, ao.tables.length - 1};
                            }
                        }
                        if (b2[st] == -2147483545) {
                            temp.add(i);
                            continue;
                        } else {
                            for (int d = st; d < b2.length; d++) {
                                if (!ic.contains(b2[d])) {
                                    ic.add(b2[d]);
                                }
                            }
                            if (ic.size() == ao.tables.length) {
                                break;
                            }
                        }
                    }
                    for (int i = 0; i < ic.size(); i++) {
                        AbstractSqlResource tn = ao.tables[ic.get(i)];
                        int idx = distincts2.size();
                        for (int j = 0; j < tn.getColumnCount(); j++) {
                            ColumnMetadata cx = tn.getColumnAt(j);
                            if (ColumnTypes.isHiddenType(cx.getTypeCode())) {
                                continue;
                            }
                            ColumnExpression ce = new ColumnExpression(cx.getName());
                            ce.setColumn(cx);
                            distincts2.add(ce);
                            // a key column alone stands for the table's other columns
                            if (cx.isAutoIncrement() || cx.isPrimaryKey()) {
                                if (j > 0) {
                                    distincts2.removeRange(idx, idx + j);
                                }
                                break;
                            }
                        }
                    }
                    // move columns of the select list to the front
                    for (int i = ao.columns.length - 1; i >= 0; i--) {
                        int idx = distincts2.indexOf(ao.columns[i]);
                        if (idx >= 0) {
                            distincts2.insert(0, distincts2.remove(idx));
                        }
                    }
                    distincts = distincts2.toArray();
                } else {
                    // Plain DISTINCT uses each non-calculated select column once. A duplicate
                    // column is added only the first time.
                    NodeList distincts2 = new NodeList(20);
                    for (int i = 0; i < ao.columns.length; i++) {
                        if ((ao.calculated == null || !ao.calculated[i]) && distincts2.indexOf(ao.columns[i]) < 0) {
                            distincts2.add(ao.columns[i]);
                        }
                    }
                    if (distincts2.size() > 0) {
                        distincts = distincts2.toArray();
                    }
                }
                if (distincts != null) {
                    tb1 = new IndexMap(distincts.length);
                    bindItems(distincts, ao, oc, al3, tb1);
                }
            }
            //bind group columns
            IndexMap tb2 = null;
            if (n.groupBy != null) {
                tb2 = new IndexMap(n.groupBy.size());
                bindGroupBy(n.groupBy, ao, oc, al3, tb2);
            }
            //bind order columns
            IndexMap tb3 = null;
            if (n.orderBy != null) {
                tb3 = new IndexMap(n.orderBy.size());
                bindOrderBy((ObjectList) n.orderBy, ao, oc, (ObjectList) al3, tb3);
            }

            oc.tableOrder = computeTableOrder(al3);
            if (tb1 != null) {
                // An empty DISTINCT key map caps the result at one row.
                if (tb1.size() == 0) {
                    maxRows = 1;
                } else {
                    oc.distinctIndexes = filterIndexes(tb1, oc.tableOrder);
                }
            }
            if (tb2 != null) {
                oc.groupIndexes = filterIndexes(tb2, oc.tableOrder);
            }
            if (tb3 != null) {
                oc.orderIndexes = filterIndexes(tb3, oc.tableOrder);
            }
        }

        // Dependent columns are allowed with aggregates or DISTINCT/GROUP BY keys only if each is
        // one of those keys. With aggregates but no such keys, any dependent column fails. The
        // error names the first column not found.
        if (ao.dependentColumns.size() == 0) {
            ao.dependentColumns = null;
        } else if (ao.calculated != null || (oc != null && (oc.distinctKeys != null || oc.groupKeys != null))) {
            int i = 0;
            if (oc != null && (oc.distinctKeys != null || oc.groupKeys != null)) {
                for (; i < ao.dependentColumns.size(); i++) {
                    if (!containsOperand(ao.dependentColumns.get(i), oc)) {
                        break;
                    }
                }
            }
            if (i < ao.dependentColumns.size()) {
                throw SQLState.SQLException("The column " + ao.dependentColumns.get(i) + " can't calculate since it's not a distinct or group by column.",
                    270336);
            }
        } else {
            ao.dependentColumns = null;
        }

        if (oc != null) {
            if (n.groupingMode != null && ao.calculated != null && oc.groupIndexes != null) {
                oc.groupingMode = n.groupingMode;
                // CUBE or ROLLUP grouping is limited to 30 keys.
                if (oc.groupingMode != null && oc.groupKeys.length > 30) {
                    throw SQLState.SQLException("The maximum number of columns or expressions in a GROUP BY WITH CUBE or WITH ROLLUP statement is 30.",
                        40960);
                }
            }
            oc.prepare();
            // Index-driven ordering is tried only when the order covers at most one table.
            if (oc.tableOrder.length <= 1) {
                if (oc.orderKeys != null) {
                    // A single ORDER BY key with no grouping or DISTINCT is served by table 0 when
                    // it accepts call type 1093 on that key. With no conditions a new indexed scan
                    // is planned; otherwise a matching indexed condition is reused. Either way the
                    // sort keys are cleared and statistic becomes 79 for descending and 78 for
                    // ascending.
                    if (oc.orderKeys.length == 1 && oc.groupKeys == null && oc.distinctKeys == null) {
                        String s = toSqlText(ao.tables[0], oc.orderKeys[0]);
                        if (ao.tables[0].executeWithParams(1093, s,
                            new Object[]{oc.orderKeys[0], ao.session.settings}) > 0) {
                            if (p.calls == null) {
                                ColumnSource ce = new ColumnSource(1093,
                                    oc.orderKeys[0], oc.orderDescending[0] ? Boolean.TRUE : Boolean.FALSE);
                                NodeList cl2 = new NodeList(1);
                                cl2.add(ce);
                                ColumnList p2 = planConditions(cl2, ao, false, mode);
                                if (p2.indexedCalls != null && p2.indexedCalls[0] != null && p2.indexedCalls[0][0] != null) {
                                    p = p2;
                                    CallEntry ce2 = (CallEntry) p.calls[0];
                                    oc.orderKeys = null;
                                    oc.orderIndexes = null;
                                    ce2.statistic = oc.orderDescending[0] ? 79 : 78;
                                    ce2.callType = 1093;
                                }
                            } else {
                                if (p.indexedCalls != null && p.indexedCalls[0] != null && p.indexedCalls[0][0] != null) {
                                    // An existing indexed condition is reused only when exactly
                                    // one has the same SQL text. A second match resets index to
                                    // -1, so the sort step stays.
                                    int index = -1;
                                    for (int b = 0; b < p.indexedCalls[0][0].length; b++) {
                                        CallEntry c2 = (CallEntry) p.calls[p.indexedCalls[0][0][b]];
                                        if (c2.sqlText.equals(s)) {
                                            if (index >= 0) {
                                                index = -1;
                                                break;
                                            } else {
                                                index = b;
                                            }
                                        }
                                    }
                                    if (index >= 0) {
                                        oc.orderKeys = null;
                                        oc.orderIndexes = null;
                                        CallEntry c2 = (CallEntry) p.calls[p.indexedCalls[0][0][index]];
                                        c2.statistic = oc.orderDescending[0] ? 79 : 78;
                                        c2.callType = 1093;
                                        // The reused call is swapped to the front of table 0's
                                        // first index list, so it is that list's first entry.
                                        if (index != 0) {
                                            int b = p.indexedCalls[0][0][index];
                                            p.indexedCalls[0][0][index] = p.indexedCalls[0][0][0];
                                            p.indexedCalls[0][0][0] = b;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (oc.distinctKeys != null) {
                    // Same as the ORDER BY case, but only for one DISTINCT key on a BinaryField
                    // table with no aggregates. Reusing an existing condition also requires the
                    // derived call type to be 1093.
                    if (oc.distinctKeys.length == 1 && oc.groupKeys == null && oc.orderKeys == null && ao.aggregates == null
                        && ao.tables[0] instanceof BinaryField
                        ) {
                        String s = toSqlText(ao.tables[0], oc.distinctKeys[0]);
                        Object[] param = new Object[]{oc.distinctKeys[0], ao.session.settings};
                        if (ao.tables[0].executeWithParams(1091, s, param) > 0) {
                            int ct = IndexDefinition.toCallType(ao.tables[0].executeWithParams(1091, s, param));
                            if (p.calls == null) {
                                ColumnSource ce = new ColumnSource(ct, oc.distinctKeys[0],
                                    oc.distinctDescending[0] ? Boolean.TRUE : Boolean.FALSE);
                                NodeList cl2 = new NodeList(1);
                                cl2.add(ce);
                                ColumnList p2 = planConditions(cl2, ao, false, mode);
                                if (p2.indexedCalls != null && p2.indexedCalls[0] != null && p2.indexedCalls[0][0] != null) {
                                    p = p2;
                                    CallEntry ce2 = (CallEntry) p.calls[0];
                                    oc.distinctKeys = null;
                                    oc.distinctIndexes = null;
                                    ce2.statistic = oc.distinctDescending[0] ? 79 : 78;
                                    ce2.callType = ct;
                                }
                            } else {
                                if (p.indexedCalls != null && p.indexedCalls[0] != null && p.indexedCalls[0][0] != null && ct == 1093) {
                                    int index = -1;
                                    for (int b = 0; b < p.indexedCalls[0][0].length; b++) {
                                        CallEntry c2 = (CallEntry) p.calls[p.indexedCalls[0][0][b]];
                                        if (c2.sqlText.equals(s)) {
                                            if (index >= 0) {
                                                index = -1;
                                                break;
                                            } else {
                                                index = b;
                                            }
                                        }
                                    }
                                    if (index >= 0) {
                                        oc.distinctKeys = null;
                                        oc.distinctIndexes = null;
                                        CallEntry c2 = (CallEntry) p.calls[p.indexedCalls[0][0][index]];
                                        c2.statistic = oc.distinctDescending[0] ? 79 : 78;
                                        c2.callType = ct;
                                        if (index != 0) {

                                            int b = p.indexedCalls[0][0][index];
                                            p.indexedCalls[0][0][index] = p.indexedCalls[0][0][0];
                                            p.indexedCalls[0][0][0] = b;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // An ordering step with no keys left is dropped entirely.
            if (ExpressionUtil.isEmpty(oc.distinctKeys) &&
                ExpressionUtil.isEmpty(oc.groupKeys) &&
                ExpressionUtil.isEmpty(oc.orderKeys)) {
                oc = null;
            }
        }

        // A read-only query becomes writable when q is 6, aggregates exist, or group keys remain.
        if (!writable && (q == 6 || ao.calculated != null || (oc != null && oc.groupKeys != null)))
            writable = true;

        short maxCount = 100;
        if (n.topClause != null) {
            // A numeric TOP only lowers maxRows. The array form sets maxCount (default 100) from
            // its first element instead, truncated by shortValue.
            if (n.topClause instanceof Number) {
                int mmax = ((Number) n.topClause).intValue();
                if (maxRows > mmax) maxRows = mmax;
            } else if (n.topClause instanceof Object[]) {
                maxCount = ((Number) ((Object[]) n.topClause)[0]).shortValue();
            }
        }

        Object[] offsets = null;
        // Numeric LIMIT parts fold into minRows (the larger value wins) and maxRows (the smaller
        // value wins), then are cleared. Only non-numeric parts are bound. LIMIT 10, 5 gives
        // minRows 10 and maxRows 5.
        if (n.limitClause != null) {
            offsets = new Object[]{n.limitClause[0], n.limitClause[1]};
            if (offsets[0] instanceof Number) {//start row
                if (minRows < ((Number) offsets[0]).intValue())
                    minRows = ((Number) offsets[0]).intValue();
                offsets[0] = null;
            }
            if (offsets[1] instanceof Number) {//rows
                if (maxRows > ((Number) offsets[1]).intValue())
                    maxRows = ((Number) offsets[1]).intValue();
                offsets[1] = null;
            }
            if (offsets[0] == null && offsets[1] == null) {
                offsets = null;
            } else {
                bindLimitExpressions((Object) offsets, (QueryScope) ao);
            }
        }
        boolean parallel = false;
        // parallel is inherited from the outer table when there are no tables, or when aggregates
        // exist. It is true for a plain non-aggregate query, and it stays false for SELECT INTO or
        // a forward-only plan.
        if (ao.tables.length == 0) {
            if (hasOuterTable(ao)) {
                TableReference df = getOuterTable(ao);
                parallel = df.source.entries[df.index].parallel;
            }
        } else if (intoVars != null) {
            // SELECT INTO reads at most 2 rows.
            if (maxRows > 2) {
                maxRows = 2;
            }
        } else if (ao.calculated == null) {
            parallel = true;
        } else if (hasOuterTable(ao)) {
            TableReference df = getOuterTable(ao);
            parallel = df.source.entries[df.index].parallel;
        }
        if (forwardOnly) parallel = false;
        // Calls reached through index lists are flagged as indexed, except when storageFormat is
        // 4096.
        if (p.indexedCalls != null && ao.session.settings.storageFormat != 4096) {
            for (int i0 = 0; i0 < p.indexedCalls.length; i0++) {
                if (p.indexedCalls[i0] != null) {
                    for (int i1 = 0; i1 < p.indexedCalls[i0].length; i1++) {
                        if (p.indexedCalls[i0][i1] != null) {
                            for (int i2 = 0; i2 < p.indexedCalls[i0][i1].length; i2++) {
                                ((CallEntry) p.calls[p.indexedCalls[i0][i1][i2]]).indexed = true;
                            }
                        }
                    }
                }
            }
        }
        QueryPlan v = new QueryPlan(ao, intoVars, n.queryOptions, p,
            ao2, oc2, orCons2,
            oc, writable, n.statementType == 64,
            minRows, maxRows, offsets, maxCount, parallel);
        // A lone aggregate column with fire type 3 and no argument, without DISTINCT or group
        // keys, may use a forward-only plan. This holds only when the checked join and index slots
        // are empty; v.forwardOnly is set only if the flag survives both checks.
        if (ao.calculated != null && ao.calculated.length == 1
            && (oc == null || (oc.distinctKeys == null && oc.groupKeys == null))
            ) {
            LazyColumn dd = (LazyColumn) ao.aggregates.get(0);
            if (dd.getFireType() == 3 &&
                dd.getArgument() == null &&
                (dd == ao.columns[0] ||
                    (ao.columns[0] instanceof ColumnExpression && dd == ((ColumnExpression) ao.columns[0]).getLazyColumn())
                )) {
                forwardOnly = true;
                for (int i = 0; i < ao.tables.length; i++) {
                    for (int i2 = 0; i2 < ao.tables.length; i2++) {
                        if (p.joinCalls[i][i] != null) {
                            forwardOnly = false;
                            break;
                        }
                    }
                }
                if (forwardOnly) {
                    for (int i = 1; i < ao.tables.length; i++) {
                        for (int i2 = 0; i2 < ao.tables.length; i2++) {
                            if (p.indexedCalls[i][i] != null) {
                                forwardOnly = false;
                                break;
                            }
                        }
                    }
                    v.forwardOnly = forwardOnly;
                }
            }
        }
        return v;
    }

}
