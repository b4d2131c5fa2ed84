package com.dorlafen.sql;

import com.dorlafen.expression.CachedExpression;
import com.dorlafen.expression.ColumnBinding;
import com.dorlafen.expression.Dispatcher;
import com.dorlafen.expression.Expression;
import com.dorlafen.expression.ExpressionBase;
import com.dorlafen.expression.ExpressionNode;
import com.dorlafen.expression.ExpressionWrapper;
import com.dorlafen.expression.UnaryExpression;
import com.dorlafen.expression.VariableRef;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.IntSet;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.Clock;
import com.dorlafen.global.ValueConverter;
import java.sql.SQLException;

/**
 * Static helpers that bind expression trees for a plan context and collect the table indexes each
 * expression reads.
 */
public final class QueryExecutor {
    private static final int BIND_FLAG_C = 4;
    private static final int BIND_FLAG_BIT3 = 8;

    // Replaces the first reference to target held directly by node with replacement.
    private static final boolean replaceReference(Object node, ExpressionBase target,
            ExpressionBase replacement) {
        if (node instanceof ExpressionNode) {
            if (node instanceof ColumnBinding) {
                ColumnBinding columnBinding = (ColumnBinding) node;
                if (columnBinding.getTarget() == target) {
                    columnBinding.setTarget(replacement);
                    return true;
                }
            } else if (node instanceof Expression) {
                Expression expression = (Expression) node;
                if (expression.left == target) {
                    expression.left = replacement;
                    return true;
                }
                if (expression.right == target) {
                    expression.right = replacement;
                    return true;
                }
            } else if (node instanceof Dispatcher) {
                Dispatcher function = (Dispatcher) node;
                Object[] arguments = function.getArguments();
                for (int i = 0; i < arguments.length; i++) {
                    if (arguments[i] == target) {
                        function.setArgument(i, replacement);
                        return true;
                    }
                }
            } else if (node instanceof UnaryExpression) {
                UnaryExpression unaryOperator = (UnaryExpression) node;
                if (unaryOperator.operand == target) {
                    unaryOperator.operand = replacement;
                    return true;
                }
            } else if (node instanceof ExpressionWrapper) {
                return replaceReference(((ExpressionWrapper) node).inner, target, replacement);
            }
        } else if (node instanceof Object[]) {
            Object[] objArr = (Object[]) node;
            // Matching is by identity. Arrays and lists are scanned from the end, so the last
            // occurrence is replaced, while Expression checks left before right.
            for (int index = objArr.length - 1; index >= 0; index--) {
                if (objArr[index] == target) {
                    objArr[index] = replacement;
                    return true;
                }
            }
        } else if (node instanceof ColumnList) {
            ColumnList expressionList = (ColumnList) node;
            for (int index = expressionList.size() - 1; index >= 0; index--) {
                if (expressionList.get(index) == target) {
                    expressionList.set(index, replacement);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks node recursively, binding unresolved names and adding to tables the table index or
     * marker for every source read. With lenient set, an unresolvable name returns false; without
     * it the same cases throw. In bindFlags, bit 1 permits aggregates, bit 4 is set inside an
     * aggregate argument, and bit 2 with bit 4 clear registers bound columns and special functions
     * through addIfAbsent. Values of other types pass through unchanged and return true.
     */
    protected static final boolean resolveExpression(IntSet tables, ColumnList visited, int bindFlags, Object node,
            Object parent, PlanContext context, boolean lenient) throws SQLException {
        if (node instanceof ExpressionNode) {
            if (node instanceof VariableRef) {
                ((VariableRef) node).bind(context.owner.variableValues);
                // A variable adds a marker instead of a table index. finalizeFlags keeps this
                // marker.
                addIfMissing(tables, -2147483546);
            } else if (node instanceof Column) {
                Column column = (Column) node;
                int tableIndex = findTableIndex(context, column);
                if (tableIndex < 0) {
                    // A table not found here falls back to the enclosing cursor scope and is
                    // recorded as the outer-reference marker.
                    if (hasCursorScope(context)) {
                        tableIndex = -2147483543;
                    } else if (lenient) {
                        return false;
                    } else {
                        throw SQLState.SQLException(
                                new StringBuffer().append("Invalid cursor name: ").append(column.getName()).append(".")
                                        .toString(),
                                212992);
                    }
                }
                addIfMissing(tables, tableIndex);
            } else if (node instanceof ColumnBinding) {
                ColumnBinding columnBinding = (ColumnBinding) node;
                if (columnBinding.getTarget() == null) {
                    // Named values on the connection win over columns of the same name. Binding to
                    // one returns at once, so nothing is added to tables and the flag-2
                    // registration below is skipped.
                    NamedValue namedValue = context.owner.connection.namedValues.find(columnBinding.getName());
                    if (namedValue != null) {
                        columnBinding.setTarget(namedValue);
                        return true;
                    }
                    Column column = findColumn(columnBinding.getName(), context);
                    if (column == null) {
                        if (context instanceof QueryContext) {
                            QueryContext queryContext = (QueryContext) context;
                            if (queryContext.rowBuffer != null) {
                                int valueIndex = queryContext.rowBuffer.indexOf(columnBinding.getName());
                                if (valueIndex >= 0) {
                                    // visited holds the chain of row-buffer values being followed.
                                    // It is created only for the outermost lookup and dropped
                                    // afterwards, so sibling bindings start with a fresh chain.
                                    boolean createdVisited = visited == null;
                                    if (createdVisited) {
                                        visited = new ObjectList(5);
                                    }
                                    visited.add(queryContext.values[valueIndex]);
                                    // Finding node already in the chain means the alias leads back
                                    // to itself. The error names node and its neighbour in the
                                    // list: the previous entry, or the next one when node is
                                    // first.
                                    for (int i = 0; i < visited.size(); i++) {
                                        if (node == visited.get(i)) {
                                            Object first = node;
                                            int otherIndex = i > 0 ? i - 1 : i + 1;
                                            // With a single entry the neighbour index is clamped
                                            // back to 0, so first and second are the same object
                                            // and the qualified name is shown instead.
                                            if (otherIndex == visited.size()) {
                                                otherIndex--;
                                            }
                                            Object second = visited.get(otherIndex);
                                            if (first == second && (first instanceof ColumnBinding)) {
                                                second = ((ColumnBinding) first).getQualifiedName();
                                            } else {
                                                if ((first instanceof ColumnBinding)
                                                        && ((ColumnBinding) first).getQualifiedName() != null) {
                                                    first = ((ColumnBinding) first).getQualifiedName();
                                                }
                                                if ((second instanceof ColumnBinding)
                                                        && ((ColumnBinding) second).getQualifiedName() != null) {
                                                    second = ((ColumnBinding) second).getQualifiedName();
                                                }
                                            }
                                            throw SQLState.SQLException(new StringBuffer().append("Across reference: ")
                                                    .append(first).append(" and ").append(second).toString(), 213249);
                                        }
                                    }
                                    // Only bindings carrying a qualified name join the chain
                                    // checked above.
                                    if ((node instanceof ColumnBinding)
                                            && ((ColumnBinding) node).getQualifiedName() != null) {
                                        visited.add(node);
                                    }
                                    columnBinding.setTarget(queryContext.values[valueIndex]);
                                    if (!resolveExpression(tables, visited, bindFlags, queryContext.values[valueIndex],
                                            queryContext.values, context, lenient)) {
                                        return false;
                                    }
                                    if (createdVisited) {
                                        visited = null;
                                    }
                                }
                            }
                        }
                        if (columnBinding.getTarget() == null) {
                            if (hasCursorScope(context)) {
                                ResultMeta cursorScope = getCursorScope(context);
                                // The outer context is resolved with a fresh table set and flags
                                // 0, so its tables do not leak into this expression. Only the
                                // outer-reference marker is recorded here, and the outer subquery
                                // result is marked cached.
                                if (!resolveExpression(new IntSet(1), null, 0, node, parent, cursorScope.context,
                                        lenient)) {
                                    return false;
                                }
                                cursorScope.context.subqueryResults[cursorScope.index].cached = true;
                                addIfMissing(tables, -2147483543);
                            } else if ("level".equalsIgnoreCase(columnBinding.getName())
                                    && (context instanceof QueryContext)
                                    && ((QueryContext) context).hierarchy != null) {
                                // One "level" binding with initial value 1 is created lazily per
                                // hierarchy. Every unresolved "level" in this context shares it.
                                if (((QueryContext) context).hierarchy.levelColumn == null) {
                                    ((QueryContext) context).hierarchy.levelColumn = new ColumnBinding("level");
                                    ((QueryContext) context).hierarchy.levelColumn.setValue(ValueConverter.valueOf(1));
                                }
                                columnBinding.setTarget(((QueryContext) context).hierarchy.levelColumn);
                            } else if (lenient) {
                                return false;
                            } else {
                                // An unresolved name becomes a new variable only when it is
                                // unqualified and the owner has a variable store.
                                if (columnBinding.getQualifiedName() != null || context.owner.variableStore == null) {
                                    // 40 is '('. A name containing it after the first character is
                                    // reported as a function rather than a column.
                                    if (columnBinding.getName().indexOf(40) > 0) {
                                        throw SQLState.SQLException(
                                                new StringBuffer().append("Invalid function or variable:")
                                                        .append(columnBinding.getName()).append(".").toString(),
                                                213251);
                                    }
                                    throw SQLState.SQLException(
                                            new StringBuffer().append("Invalid column or variable: ").append(columnBinding)
                                                    .toString(),
                                            213249);
                                }
                                VariableRef variable = context.owner.createVariable(columnBinding.getName());
                                columnBinding.setTarget(variable);
                                // The result is ignored; the VariableRef branch returns true or
                                // throws.
                                resolveExpression(tables, visited, bindFlags, variable, columnBinding, context, lenient);
                            }
                        }
                    } else {
                        columnBinding.setTarget(column);
                        int tableIndex = findTableIndex(context, column);
                        if (tableIndex < 0) {
                            if (lenient) {
                                return false;
                            }
                            throw SQLState.SQLException(new StringBuffer().append("Invalid cursor name: ")
                                    .append(column.getName()).append(".").toString(), 212992);
                        }
                        addIfMissing(tables, tableIndex);
                    }
                } else if (!resolveExpression(tables, visited, bindFlags, columnBinding.getTarget(), columnBinding,
                        context, lenient)) {
                    return false;
                }
                if ((bindFlags & 2) != 0 && (bindFlags & 4) == 0 && (columnBinding.getTarget() instanceof Column)) {
                    addIfAbsent(columnBinding, (QueryContext) context);
                }
            } else if (node instanceof Dispatcher) {
                Dispatcher function = (Dispatcher) node;
                if (Dispatcher.isSpecial(function)) {
                    if (!bindSpecialFunction(tables, function, context, lenient)) {
                        return false;
                    }
                    if ((bindFlags & 2) != 0 && (bindFlags & 4) == 0 && function.getFunctionId() != 67
                            && function.getFunctionId() != 107) {
                        addIfAbsent(function, (QueryContext) context);
                    }
                } else if (!resolveExpression(tables, visited, bindFlags, function.getArguments(), function, context,
                        lenient)) {
                    return false;
                }
            } else if (node instanceof Expression) {
                Expression expression = (Expression) node;
                if (!resolveExpression(tables, visited, bindFlags, expression.left, expression, context, lenient)) {
                    return false;
                }
                if (!resolveExpression(tables, visited, bindFlags, expression.right, expression, context, lenient)) {
                    return false;
                }
                // Date and time strings compared with DATE, TIME or TIMESTAMP columns are parsed
                // once here, rewriting the tree. Empty strings are left as they are.
                if ((expression.left instanceof ColumnBinding) && (expression.right instanceof String)
                        && ((String) expression.right).length() > 0) {
                    // 91, 92, 93: java.sql.Types DATE, TIME and TIMESTAMP
                    switch (((ColumnBinding) expression.left).getSqlType()) {
                        case 91:
                        case 92:
                        case 93:
                            expression.right = Clock.parseDateTime((String) expression.right);
                            break;
                        default:
                            break;
                    }
                }
            } else if (node instanceof UnaryExpression) {
                UnaryExpression unaryOperator = (UnaryExpression) node;
                if (!resolveExpression(tables, visited, bindFlags, unaryOperator.operand, unaryOperator, context,
                        lenient)) {
                    return false;
                }
            } else if (node instanceof ExpressionWrapper) {
                ExpressionWrapper expressionWrapper = (ExpressionWrapper) node;
                if (!resolveExpression(tables, visited, bindFlags, expressionWrapper.inner, expressionWrapper, context,
                        lenient)) {
                    return false;
                }
            } else if (node instanceof ExpressionBase) {
                ExpressionBase aggregate = (ExpressionBase) node;
                // Checks run in order: a query context, then no enclosing aggregate, then an
                // allowed clause.
                if (!(context instanceof QueryContext)) {
                    throw SQLState.SQLException(
                            new StringBuffer().append("The aggregate function ").append(node)
                                    .append(" can only be used in SELECT statement.").toString(),
                            270336);
                }
                if ((bindFlags & 4) != 0) {
                    throw SQLState.SQLException(
                            new StringBuffer().append("The aggregate function ").append(aggregate)
                                    .append(" is contained in other aggregate function.").toString(),
                            270336);
                }
                if ((bindFlags & 1) == 0) {
                    throw SQLState.SQLException(new StringBuffer().append("The aggregate function ").append(node)
                            .append(
                                    " can only be used in select-list, HAVING clause, and ORDER BY clause of SELECT statement.")
                            .toString(), 270336);
                }
                // Bit 4 makes a nested aggregate throw. It also keeps this argument's columns out
                // of the addIfAbsent registration.
                if (!resolveExpression(tables, visited, bindFlags | 4, aggregate.getArgument(), aggregate, context,
                        lenient)) {
                    return false;
                }
                if (aggregate.getAggregateType() == 3) {
                    addIfMissing(tables, -2147483543);
                }
                addIfMissing(tables, -2147483548);
                QueryContext queryContext = (QueryContext) context;
                if (queryContext.columnIndex == null) {
                    queryContext.columnIndex = new ObjectList();
                }
                // When indexOf finds an earlier entry and the parent holds this aggregate
                // directly, the parent is pointed at that entry so both uses share one instance.
                // Otherwise this aggregate is listed as a new entry.
                int existing = queryContext.columnIndex.indexOf(aggregate);
                if (existing < 0
                        || !replaceReference(parent, aggregate, (ExpressionBase) queryContext.columnIndex.get(
                                existing))) {
                    queryContext.columnIndex.add(aggregate);
                }
            } else if (node instanceof SubqueryResult) {
                if (((SubqueryResult) node).cached) {
                    addIfMissing(tables, -2147483543);
                }
            } else if (node instanceof CachedExpression) {
                CachedExpression cachedResultExpr = (CachedExpression) node;
                if (!resolveExpression(tables, visited, bindFlags, cachedResultExpr.getExpression(), cachedResultExpr,
                        context, lenient)) {
                    return false;
                }
            }
        } else if (node instanceof Object[]) {
            // Elements keep the array's parent, so replaceReference in the aggregate branch can
            // find them, for example in a Dispatcher's arguments.
            Object[] objArr = (Object[]) node;
            for (int i = 0; i < objArr.length; i++) {
                if (!resolveExpression(tables, visited, bindFlags, objArr[i], parent, context, lenient)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int[] collectOperandFlags(Object list, int index, PlanContext context, int bindFlags)
            throws SQLException {
        Object operand;
        if (list instanceof Object[]) {
            operand = ((Object[]) list)[index];
        } else {
            operand = ((ObjectList) list).get(index);
        }
        // Returns the sorted indexes and markers for one operand. Resolution is strict here, so
        // unresolved names throw.
        IntSet tables = new IntSet(context.cursors.length);
        resolveExpression(tables, null, bindFlags, operand, list, context, false);
        // Only when aggregates are allowed and the operand held one, and only for the query's own
        // value list, is the slot flagged in nulls. The operand is then resolved again with bit 2
        // to register the columns and functions that sit outside aggregates.
        if ((bindFlags & 1) != 0 && tables.remove(-2147483548)) {
            QueryContext queryContext = (QueryContext) context;
            if (queryContext.values == list) {
                queryContext.nulls[index] = true;
                resolveExpression(tables, null, bindFlags | 2, operand, list, context, false);
            }
        }
        return finalizeFlags(tables);
    }

    /**
     * Normalizes collected table indexes and markers into a sorted array that is never empty.
     * -2147483545 is always dropped and comes back only when nothing else remains. -2147483544
     * survives only as the sole entry. -2147483543 replaces every table index. -2147483546 is kept
     * beside whatever is left. Examples: {2, -2147483544} gives {2}; {4, -2147483543} gives
     * {-2147483543}; {} gives {-2147483545}; {-2147483546} gives both -2147483545 and -2147483546.
     */
    public static final int[] finalizeFlags(IntSet tables) {
        boolean hadVariables = tables.remove(-2147483546);
        tables.remove(-2147483545);
        if (tables.size() > 1) {
            tables.remove(-2147483544);
        }
        boolean hadOuterReference = tables.remove(-2147483543);
        if (hadOuterReference) {
            tables.clear();
        }
        if (hadOuterReference) {
            addIfMissing(tables, -2147483543);
        }
        if (tables.size() == 0) {
            addIfMissing(tables, -2147483545);
        }
        if (hadVariables) {
            addIfMissing(tables, -2147483546);
        }
        int[] result = tables.toArray();
        ByteArrays.sort(result);
        return result;
    }

    // Returns the single non-negative index shared by all entries, or -1 if there is none or several.
    public static final int commonIndex(int[] indexes) {
        int common = indexes[0];
        for (int i = 1; i < indexes.length; i++) {
            if (common != indexes[i]) {
                if (common < 0) {
                    common = indexes[i];
                } else if (indexes[i] >= 0) {
                    return -1;
                }
            }
        }
        return common < 0 ? -1 : common;
    }

    /**
     * A fixed set of operator codes always qualifies. For 40 and 41, the right operand must be an
     * array whose first element is null. For 38, its third element must be null and it must have 7
     * elements, or 5 with a non-negative fifth.
     */
    private static boolean canSkipEvaluation(Expression expression, PlanContext context) throws SQLException {
        if (expression.operator == 37 || expression.operator == 30 || expression.operator == 32
                || expression.operator == 33 || expression.operator == 34 || expression.operator == 35
                || (expression.operator == 41 && ((Object[]) expression.right)[0] == null)
                || (expression.operator == 40 && ((Object[]) expression.right)[0] == null)
                || (expression.operator == 38
                        && ((Object[]) expression.right)[2] == null
                        && (((Object[]) expression.right).length == 5
                                && ((Number) ((Object[]) expression.right)[4]).intValue() >= 0
                                || ((Object[]) expression.right).length == 7))) {
            return true;
        }
        // Otherwise only 98 and 95 qualify, and only at isolation level 0 or 1. 98 never qualifies
        // in mode 8. 95 also needs settings.enabled or a mode other than 2.
        if (expression.operator != 98 || context.owner.settings.mode != 8) {
            return (expression.operator == 98 || expression.operator == 95)
                    && (context.owner.connection.getTransactionIsolation() == 0
                            || context.owner.connection.getTransactionIsolation() == 1)
                    && (expression.operator == 98 || context.owner.settings.enabled
                            || context.owner.settings.mode != 2);
        }
        return false;
    }

}
