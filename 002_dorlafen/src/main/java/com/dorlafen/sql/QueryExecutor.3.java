package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.collect.IntMultiMap;
import com.dorlafen.expr.Converter;
import com.dorlafen.expr.Expression;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.IntSet;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ObjectMap;
import java.sql.SQLException;

public final class QueryExecutor {
    private static final int BIND_FLAG_A = 1;
    private static final int SECONDARY_BIND_FLAG = 8;

    private static void orderJoinPairs(final PlanContext ctx, final ObjectList conditions,
            final ObjectList prods, final int bindFlags) throws SQLException {
        if (ctx.cursors.length <= 1 || !(ctx instanceof QueryContext)) {
            return;
        }
        final Operator[] productItems = ctx.cursors;
        final int numItems = productItems.length;
        // Lower weights place a cursor earlier in the join order.
        int[] weights = new int[numItems];
        for (int i = 0; i < numItems; i++) {
            // The base plus the position keeps every starting weight distinct, so ties fall back
            // to the current order. Cursor 2 starts at 600000002, or at 599920002 if it is a
            // TableScan.
            weights[i] = 600000000 + i;
            if (productItems[i] instanceof TableScan) {
                weights[i] -= 80000;
            } else if (productItems[i] instanceof ResultRow) {
                // One unit per thousand rows, so 250000 rows move the cursor 250 later.
                weights[i] += ((ResultRow) productItems[i]).countRows(false) / 1000;
            }
        }
        boolean hasLinks = false;
        ObjectMap columnPrds1 = null;
        for (int i = 0; i < prods.size(); i++) {
            final SlotPair node = (SlotPair) prods.get(i);
            // A null keyLists marks a node createNodeInfo gave up on, and every pass skips it.
            if (node.keyLists == null) {
                continue;
            }
            int assignBase = 0;
            // A leading -2147483546 is not a cursor, so the cursor indexes start after it.
            if (node.indexes[assignBase] == -2147483546) {
                assignBase = 1;
            }
            if (node.indexes[assignBase] < 0) {
                continue;
            }
            if (assignBase == node.indexes.length - 1) {
                continue;
            }
            hasLinks = true;
            // Only a two-operand opCode 37 expression joining two cursors, with one key per side,
            // joins an equality group.
            if ((node.indexes.length - assignBase != 2) || (node.objects.length != 2)
                    || (node.keyLists[0].length != 1) || (node.keyLists[1].length != 1)
                    || !(conditions.get(i) instanceof Expression)) {
                continue;
            }
            if (((Expression) conditions.get(i)).opCode != 37) {
                continue;
            }
            if (columnPrds1 == null) {
                columnPrds1 = new ObjectMap(10, true);
            }
            // columnPrds1 maps an operand label to the set of condition positions linking it.
            // Labels joined through any chain of such conditions share one IntSet object.
            IntSet grp1 = (IntSet) columnPrds1.get(node.labels[0]);
            final IntSet grp2 = (IntSet) columnPrds1.get(node.labels[1]);
            IntSet mergedGroup;
            if (grp1 == grp2) {
                mergedGroup = grp1;
                if (mergedGroup == null) {
                    mergedGroup = new IntSet();
                    columnPrds1.put(node.labels[0], mergedGroup);
                    columnPrds1.put(node.labels[1], mergedGroup);
                }
            } else if (grp1 == null) {
                mergedGroup = grp2;
                columnPrds1.put(node.labels[0], mergedGroup);
            } else if (grp2 == null) {
                mergedGroup = grp1;
                columnPrds1.put(node.labels[1], mergedGroup);
            } else {

                // Both labels already have groups. grp1 is folded into grp2 and every key still
                // holding grp1 is repointed, so no label keeps the stale set.
                mergedGroup = grp2;
                columnPrds1.put(node.labels[0], mergedGroup);
                mergedGroup.addAll(grp1);
                final Object[] keys = columnPrds1.keys();
                for (int k = 0; k < keys.length; k++) {
                    if (columnPrds1.get(keys[k]) == grp1) {
                        columnPrds1.put(keys[k], mergedGroup);
                    }
                }
            }

            mergedGroup.add(i);
        }
        if (columnPrds1 != null) {
            for (int i = 0; i < prods.size(); i++) {
                final SlotPair node = (SlotPair) prods.get(i);
                if (node.keyLists == null) {
                    continue;
                }
                int assignBase = 0;
                if (node.indexes[assignBase] == -2147483546) {
                    assignBase = 1;
                }
                if (node.indexes[assignBase] < 0) {
                    continue;
                }
                // This pass takes the opposite case: conditions on a single cursor.
                if (assignBase != node.indexes.length - 1) {
                    continue;
                }
                // Exactly one operand must reference a cursor. The other side, such as a constant,
                // is the value propagated through the group.
                if ((node.objects.length != 2) || (node.keyLists[0].length != 1) || (node.keyLists[1].length != 1)
                        || (node.keyLists[0][0] < 0 && node.keyLists[1][0] < 0)
                        || (node.keyLists[0][0] >= 0 && node.keyLists[1][0] >= 0)
                        || !(conditions.get(i) instanceof Expression)) {
                    continue;
                }
                if (((Expression) conditions.get(i)).opCode != 37) {
                    continue;
                }
                if ((conditions.get(i) instanceof FilterCondition) && (((FilterCondition) conditions.get(i)).right instanceof ParamBatch)) {
                    continue;
                }

                Object colVal = null;
                final ObjectMap grouped = new ObjectMap(10, true);
                IntSet other = null;
                if (node.keyLists[0][0] >= 0) {
                    other = (IntSet) columnPrds1.take(node.labels[0]);
                    if (other != null) {
                        final Expression cn = (Expression) conditions.get(i);
                        colVal = cn.right;
                        grouped.put(node.labels[0], cn);
                    }
                } else {
                    other = (IntSet) columnPrds1.take(node.labels[1]);
                    if (other != null) {
                        final Expression cn = (Expression) conditions.get(i);
                        colVal = cn.left;
                        grouped.put(node.labels[1], cn);
                    }
                }
                if (other != null) {
                    // Substitutes colVal into each group condition that shares an already reached
                    // label: a = 5 and a = b turn b's condition into 5 = b, and b is then reached.
                    // Setting j to -1 restarts the scan, because a newly reached label can unlock
                    // an entry skipped earlier.
                    for (int j = 0; j < other.size(); j++) {
                        final int conPos = other.get(j);
                        final Expression cn = (Expression) conditions.get(conPos);
                        final SlotPair cNode = (SlotPair) prods.get(conPos);
                        if (grouped.get(cNode.labels[0]) != null) {
                            grouped.put(cNode.labels[1], cn);
                            cn.left = colVal;
                        } else if (grouped.get(cNode.labels[1]) != null) {
                            grouped.put(cNode.labels[0], cn);
                            cn.right = colVal;
                        } else {
                            continue;
                        }
                        // The operands changed, so the node info is rebuilt at the same position,
                        // keeping prods aligned with conditions.
                        prods.set(conPos,
                                QueryExecutor.createNodeInfo(ctx, conditions.get(conPos),
                                        QueryExecutor.collectOperandFlags(conditions, conPos, ctx, 0), bindFlags));
                        other.removeAt(j);
                        j = -1;
                    }
                    // An emptied group is dropped under every label still pointing at it.
                    if (other.size() == 0) {
                        final Object[] keys = columnPrds1.keys();
                        for (int k = 0; k < keys.length; k++) {
                            if (columnPrds1.get(keys[k]) == other) {
                                columnPrds1.take(keys[k]);
                            }
                        }
                    }
                }
            }
        }
        final boolean[] pruned = new boolean[numItems];
        IntSet conditionsPrds = hasLinks ? new IntSet() : null;
        IntSet[] comparePrds = hasLinks ? new IntSet[numItems] : null;
        ObjectList groups1 = columnPrds1 == null ? null : new ObjectList();
        IntSet[] columnPrds = null;
        if (columnPrds1 != null) {
            if (columnPrds1.size() > 0) {
                final Object[] keys = columnPrds1.keys();
                for (int i = 0; i < keys.length; i++) {
                    final IntSet grp = (IntSet) columnPrds1.get(keys[i]);
                    if (groups1.indexOf(grp) < 0) {
                        groups1.add(grp);
                    }
                }
            }
            // columnPrds[i] collects the cursors referenced by group i. Every one of those cursors
            // then lists all of them in comparePrds.
            columnPrds = new IntSet[groups1.size()];
            for (int i = 0; i < columnPrds.length; i++) {
                columnPrds[i] = new IntSet();
                final IntSet group = (IntSet) groups1.get(i);
                final boolean[] lowerPrds = new boolean[numItems];
                for (int j = 0; j < group.size(); j++) {
                    final int prd = group.get(j);
                    QueryExecutor.penalizeNode(weights, pruned, lowerPrds, comparePrds, conditions, prods, prd);
                    conditionsPrds.add(prd);
                    final SlotPair cp = (SlotPair) prods.get(prd);
                    for (int k = 0; k < cp.indexes.length; k++) {
                        if (cp.indexes[k] < 0) {
                            continue;
                        }
                        if (columnPrds[i].indexOf(cp.indexes[k]) >= 0) {
                            continue;
                        }
                        columnPrds[i].add(cp.indexes[k]);
                    }
                }

                for (int k = 0; k < columnPrds[i].size(); k++) {
                    final int ec = columnPrds[i].get(k);
                    if (comparePrds[ec] == null) {
                        comparePrds[ec] = new IntSet();
                    }
                    comparePrds[ec].addAll(columnPrds[i]);
                }
            }
        }
        // Conditions outside every group are weighted one by one, with no once-per-group limit.
        for (int i = 0; i < prods.size(); i++) {
            if (conditionsPrds == null || conditionsPrds.indexOf(i) < 0) {
                QueryExecutor.penalizeNode(weights, pruned, null, comparePrds, conditions, prods, i);
            }
        }
        if (comparePrds != null) {
            for (int i = 0; i < numItems - 1; i++) {
                // Each call sees the shifts made by the previous ones, so a cursor's partners are
                // drawn forward right after that cursor is placed.
                QueryExecutor.penalizeSuccessors(i, weights, comparePrds);
            }
        }
        final IntMultiMap impactedCursors = new IntMultiMap(numItems);
        for (int i = 0; i < numItems; i++) {
            impactedCursors.put(weights[i], i);
        }
        // Equal weights collapse into one key, so the distinct keys replace weights. Each key
        // yields all of its cursors, which keeps rank dense from 0 to numItems - 1.
        if (impactedCursors.keyCount() != numItems) {
            weights = impactedCursors.keys();
        }
        ByteArrays.sort(weights);
        final int[] rankMap = new int[numItems];
        boolean permutated = false;
        int rank = 0;
        int[] indices;
        for (int i = 0; i < weights.length; i++) {
            indices = impactedCursors.get(weights[i]);
            for (int j = 0; j < indices.length; j++) {
                if (indices[j] != rank) {
                    permutated = true;
                }
                // rankMap maps an old cursor position to its new one.
                rankMap[indices[j]] = rank;
                rank++;
            }
        }

        // With no reordering, indexes, keyLists and cursors stay as they are. Conditions rewritten
        // by the constant pass above stay rewritten.
        if (!permutated) {
            return;
        }
        final QueryContext context = (QueryContext) ctx;
        if (columnPrds1 != null) {
            for (int i = 0; i < columnPrds.length; i++) {
                int moreRight = -1;
                for (int j = 0; j < columnPrds[i].size(); j++) {
                    final int col1 = columnPrds[i].get(j);
                    // Picks the group's cursor with the lowest new rank, the one that comes first
                    // in the new order.
                    if (moreRight < 0 || rankMap[moreRight] > rankMap[col1]) {
                        moreRight = col1;
                    }
                }
                final IntSet group = (IntSet) groups1.get(i);
                Object moreLeft = null;
                for (int j = 0; j < group.size(); j++) {
                    final int prd = group.get(j);
                    final SlotPair sp = (SlotPair) prods.get(prd);
                    // positionOf > 0 matches only when moreRight is not the first entry. If
                    // several conditions match, the operand from the last one is kept.
                    if (ByteArrays.positionOf(sp.indexes, moreRight) > 0) {
                        final Expression cn = (Expression) conditions.get(prd);
                        if (sp.keyLists[0][0] == moreRight) {
                            moreLeft = cn.left;
                        } else {
                            moreLeft = cn.right;
                        }
                        for (int k = 0; k < sp.indexes.length; k++) {
                            if (sp.indexes[k] < 0) {
                                continue;
                            }
                            columnPrds[i].removeValue(sp.indexes[k]);
                        }
                        group.removeAt(j);
                        j--;
                    }
                }
                if (moreLeft != null) {
                    // Each remaining equality with one side already covered gets that side
                    // replaced by moreLeft, and its other cursor becomes covered. The scan
                    // restarts because covering a cursor can make earlier entries eligible.
                    for (int j = 0; j < group.size(); j++) {
                        final int prd = group.get(j);
                        final SlotPair sp = (SlotPair) prods.get(prd);
                        final Expression cn = (Expression) conditions.get(prd);
                        if (!columnPrds[i].contains(sp.keyLists[0][0])
                                || !columnPrds[i].contains(sp.keyLists[1][0])) {
                            if (columnPrds[i].contains(sp.keyLists[1][0])) {
                                cn.left = moreLeft;
                                columnPrds[i].removeValue(sp.keyLists[1][0]);
                            } else {
                                cn.right = moreLeft;
                                columnPrds[i].removeValue(sp.keyLists[0][0]);
                            }
                            prods.set(prd,
                                    QueryExecutor.createNodeInfo(ctx, conditions.get(prd),
                                            QueryExecutor.collectOperandFlags(conditions, prd, ctx, 0), bindFlags));
                            group.removeAt(j);
                            j = -1;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < prods.size(); i++) {
            final SlotPair node = (SlotPair) prods.get(i);
            // indexes and keyLists still hold old cursor numbers. They are remapped through
            // rankMap and re-sorted to stay ordered under the new numbering.
            ByteArrays.remapRange(node.indexes, 0, node.indexes.length, rankMap);
            ByteArrays.sort(node.indexes);
            ByteArrays.remapAll(node.keyLists, rankMap);
            ByteArrays.sortRows(node.keyLists);
        }

        context.joinOrder.applyOrder(rankMap);
        // Writing cursors in place would overwrite entries not yet moved.
        final Operator[] temp = new Operator[numItems];
        for (int i = 0; i < numItems; i++) {
            temp[rankMap[i]] = context.cursors[i];
        }
        for (int i = 0; i < numItems; i++) {
            context.cursors[i] = temp[i];
        }
    }

    private static void penalizeNode(final int[] weights, final boolean[] pruned, final boolean[] lowerPrds,
            final IntSet[] comparePrds, final ObjectList conditions, final ObjectList prods, final int prd) {
        final SlotPair node = (SlotPair) prods.get(prd);
        if (node.keyLists == null) {
            return;
        }
        int assignBase = 0;
        if (node.indexes[assignBase] == -2147483546) {
            assignBase = 1;
        }
        if (node.indexes[assignBase] < 0) {
            return;
        }
        if (assignBase == node.indexes.length - 1) {
            final int column = node.indexes[assignBase];
            if ((node.keyLists.length != 2)
                    || !(ByteArrays.positionOf(node.keyLists[0], column) >= 0)
                    || !(ByteArrays.positionOf(node.keyLists[1], column) >= 0)) {
                weights[column] -= 200;
                for (int i = 0; i < node.labels.length; i++) {
                    if (node.flags[i] > 0) {
                        // Only the first flagged operand counts. opCode 37 or 30, or a
                        // non-Expression, gives 10000; 38 gives 9000; 40 gives 8000; other codes
                        // give 5000. Flag 4, 3 or 2 adds 2000, 3000 or 4000, so opCode 38 with
                        // flag 3 subtracts 12000.
                        int c = 10000;
                        if (conditions.get(prd) instanceof Expression) {
                            switch (((Expression) conditions.get(prd)).opCode) {
                            case 37:
                            case 30:
                                break;
                            case 38:
                                c = 9000;
                                break;
                            case 40:
                                c = 8000;
                                break;
                            default:
                                c = 5000;
                                break;
                            }
                        }
                        switch (node.flags[i]) {
                        case 4:
                            c += 2000;
                            break;
                        case 3:
                            c += 3000;
                            break;
                        case 2:
                            c += 4000;
                            break;
                        default:
                            break;
                        }
                        weights[column] -= c;
                        if (!pruned[column]) {
                            // The 200000000 is added at most once per cursor. It pushes every
                            // cursor with a bound operand behind all unbound ones, and the smaller
                            // deductions then order cursors within each of those two bands.
                            weights[column] += 200000000;
                            pruned[column] = true;
                        }
                        break;
                    }
                }
                return;
            }
            weights[column] -= 100;
            return;
        }
        // Reaching here means the node spans several cursors, which is exactly when orderJoinPairs
        // sets hasLinks, so comparePrds is never null here.
        for (int i = assignBase; i < node.indexes.length; i++) {
            final int j = node.indexes[i];
            if (lowerPrds == null) {
                if (comparePrds[j] == null) {
                    comparePrds[j] = new IntSet();
                }
                comparePrds[j].addFrom(0, node.indexes, assignBase, node.indexes.length - assignBase);
            }
        }
        for (int i = 0; i < node.flags.length; i++) {
            int keyBase = 0;
            if (node.keyLists[i][keyBase] == -2147483546) {
                keyBase = 1;
            }
            if (node.flags[i] <= 0) {
                continue;
            }
            final int column = node.keyLists[i][keyBase];
            // With a per-group lowerPrds, a cursor earns the 50 only once per equality group,
            // however many conditions of that group bind it.
            if ((lowerPrds == null) || !lowerPrds[column]) {
                weights[column] -= 50;
                if (lowerPrds != null) {
                    lowerPrds[column] = true;
                }
            }
            if (!pruned[column]) {
                weights[column] += 200000000;
                pruned[column] = true;
            }
        }

    }

    /**
     * Re-sorts by the current weights and subtracts 300 from every cursor ranked up to index, so
     * the leading cursors keep their order and widen their lead. The cursor at rank index also
     * moves each cursor linked to it in comparePrds 30 closer to the front. With index 2, the
     * first three lose 300 and the third one's partners lose 30 more.
     */
    private static final void penalizeSuccessors(final int index, final int[] weights, final IntSet[] comparePrds) {
        final IntMultiMap lowerPrdsGroups = new IntMultiMap(weights.length);
        for (int i = 0; i < weights.length; i++) {
            lowerPrdsGroups.put(weights[i], i);
        }
        final int[] t = lowerPrdsGroups.keys();
        ByteArrays.sort(t);
        int cnt = 0;
        for (int i = 0; i < t.length; i++) {
            final int[] indices = lowerPrdsGroups.get(t[i]);
            for (int j = 0; j < indices.length; j++) {
                weights[indices[j]] -= 300;
                if (cnt == index) {
                    if (comparePrds[indices[j]] != null) {
                        for (int k = 0; k < comparePrds[indices[j]].size(); k++) {
                            if (indices[j] == comparePrds[indices[j]].get(k)) {
                                continue;
                            }
                            weights[comparePrds[indices[j]].get(k)] -= 30;
                        }
                    }

                    return;
                }
                cnt++;
            }
        }
    }

    /**
     * colRef is stored as indexes. When canSkipEvaluation refuses an Expression, the node comes
     * back with null keyLists, which every caller skips.
     */
    private static SlotPair createNodeInfo(final PlanContext context, final Object prd, final int[] colRef,
            final int assign) throws SQLException {
        final SlotPair node = new SlotPair();
        node.indexes = colRef;
        int keyBase = 0;
        int opCode = 0;
        if (prd instanceof Expression) {
            final Expression p1 = (Expression) prd;
            if (!QueryExecutor.canSkipEvaluation(p1, context)) {
                return node;
            }
            node.objects = new Object[] { p1.left, p1.right };
            opCode = p1.opCode;
            if (node.indexes[0] == -2147483546) {
                keyBase = 1;
            }
        } else {
            // A non-Expression is handled as a single operand under opCode 37.
            node.objects = new Object[] { prd };
            opCode = 37;
        }
        node.keyLists = new int[node.objects.length][];
        node.labels = new String[node.objects.length];
        node.flags = new int[node.objects.length];
        for (int i = 0; i < node.objects.length; i++) {
            node.keyLists[i] = QueryExecutor.collectOperandFlags(node.objects, i, context, 0);
        }
        // Labels and bind flags are only computed when the two operands do not end on the same cursor.
        if (node.keyLists.length != 2 || node.keyLists[0][node.keyLists[0].length - 1]
                != node.keyLists[1][node.keyLists[1].length - 1]) {
            for (int i = 0; i < node.objects.length; i++) {
                final int col = QueryExecutor.commonIndex(node.keyLists[i]);
                if ((col < 0) || (col >= context.cursors.length)) {
                    continue;
                }
                // The alias is cleared while the label is rendered, so the label text leaves it
                // out, and it is restored only if there was one.
                final String alias = context.cursors[col].getAlias();
                if (alias != null) {
                    context.cursors[col].setAlias(null);
                }
                node.labels[i] = Converter.appendValue(new StringBuffer(), node.objects[i]).toString();
                if (alias != null) {
                    context.cursors[col].setAlias(alias);
                }
                final BindContext bindInfo = context.owner.bindContext;
                // The operand and bind context are passed only when assign is nonzero, the marker
                // is present, or the estimate exceeds 60000.
                node.flags[i] = context.cursors[col].bindParam(opCode, node.labels[i],
                        assign == 0 && keyBase == 0 && bindInfo.estimate <= 60000 ? null
                                : new Object[] { node.objects[i], bindInfo });
            }
        }
        return node;
    }

    /**
     * prds is built at the same positions as conditions. Each condition then goes into assignSets
     * or entrySets under [event2][event], or into leadSet. The result is true if any node carried
     * the -2147483546 marker.
     */
    private static boolean assignColumnGroups(final PlanContext planContext, final ObjectList conditions,
            final IntSet leadSet, final IntSet[][] assignSets, final IntSet[][] entrySets, final boolean columnSwitch,
            final int assign) throws SQLException {
        boolean func = false;
        int assign2 = assign;
        if (planContext.cursors.length > 1) {
            assign2 |= 1;
        }
        final ObjectList prds = new ObjectList(conditions.size());
        for (int i = 0; i < conditions.size(); i++) {
            prds.add(QueryExecutor.createNodeInfo(planContext, conditions.get(i),
                    QueryExecutor.collectOperandFlags(conditions, i, planContext, 0), assign2));
        }
        final int count = planContext.cursors.length;
        for (int i = 0; i < count; i++) {
            planContext.cursors[i].resolveJoin(i, conditions, prds, assign2,
                    planContext.owner.bindContext.strict);
        }
        // Reordering renumbers indexes, so it must come before the loop that files conditions by
        // those numbers.
        if (columnSwitch) {
            QueryExecutor.orderJoinPairs(planContext, conditions, prds, assign2);
        }
        for (int i = 0; i < count; i++) {
            assignSets[i] = IntSet.newSets(count, prds.size());
            entrySets[i] = IntSet.newSets(count, prds.size());
        }
        for (int i = 0; i < prds.size(); i++) {
            int keyBase = 0;
            final SlotPair c = (SlotPair) prds.get(i);
            int j = 0;
            if (c.indexes[0] == -2147483546) {
                func = true;
                j = 1;
            }
            // -2147483544 becomes the first cursor. -2147483543 becomes the last cursor, or the
            // last two when there are several.
            if (c.indexes[j] == -2147483544) {
                c.indexes[j] = 0;
            } else if (c.indexes[j] == -2147483543) {
                if (count == 1) {
                    c.indexes[j] = count - 1;
                } else {
                    c.indexes = new int[] { count - 2, count - 1 };
                }
            }
            if (c.indexes[j] == -2147483545) {
                leadSet.add(i);
            } else {
                // event is the last cursor the condition needs. event2 is one past the cursor
                // before it, or 0 for a single cursor, so indexes {1, 3} gives event 3 and event2
                // 2.
                final int event = c.indexes[c.indexes.length - 1];
                int event2 = 0;
                if (c.indexes.length - 1 > j) {
                    event2 = c.indexes[c.indexes.length - 2] + 1;
                } else if ((planContext.cursors[event] instanceof FilterOperator) && (c.keyLists != null)
                        && (c.objects.length == 2)
                        && (c.keyLists[0][c.keyLists[0].length - 1] != c.keyLists[1][c.keyLists[1].length - 1])
                        && ((FilterOperator) planContext.cursors[event])
                                .canSkipRow((Expression) conditions.get(i))) {
                    // The FilterOperator takes this condition over, and it goes into no set.
                    continue;
                }
                // keyBase is reused as a flag: nonzero sends the condition to entrySets instead of
                // assignSets.
                if (c.keyLists != null) {
                    if (c.flags.length == 1) {
                        if (c.flags[0] > 0) {
                            keyBase = 1;
                            if (c.objects[0] instanceof FilterCondition) {
                                conditions.set(i, c.objects[0]);
                            } else {
                                conditions.set(i,
                                        new FilterCondition(0, 37, c.objects[0], Boolean.TRUE, c.labels[0], assign2));
                            }
                        }
                    } else {
                        final Expression p = (Expression) conditions.get(i);
                        if (c.keyLists[0][c.keyLists[0].length - 1] != c.keyLists[1][c.keyLists[1].length - 1]) {
                            if ((c.flags[0] > 0) && (c.keyLists[0][c.keyLists[0].length - 1] == event)) {
                                keyBase = 1;
                                if (p instanceof FilterCondition) {
                                    conditions.set(i, p);
                                } else {
                                    conditions.set(i, new FilterCondition(0, p.opCode, p.left, p.right, c.labels[0],
                                            assign2));
                                }
                            } else if ((c.flags[1] > 0) && (c.keyLists[1][c.keyLists[1].length - 1] == event)) {
                                keyBase = 1;
                                // The bound operand is on the right, so the expression is negated
                                // in place before wrapping, and the original condition object
                                // changes.
                                p.negate();
                                conditions.set(i,
                                        new FilterCondition(0, p.opCode, p.left, p.right, c.labels[1], assign2));
                            }
                        }
                    }
                }
                if (keyBase != 0) {
                    entrySets[event2][event].add(i);
                } else {
                    assignSets[event2][event].add(i);
                }
            }
        }
        return func;
    }
}
