package com.dorlafen.sql;

import com.dorlafen.storage.Session;
import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.ConnectionState;
import com.dorlafen.aggregate.Expression;
import com.dorlafen.aggregate.ExpressionEvaluator;
import com.dorlafen.aggregate.FunctionCall;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.aggregate.UnaryExpression;
import com.dorlafen.aggregate.WrappedExpression;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.CalendarFactory;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import java.sql.SQLException;
import java.util.Date;

public final class QueryCompiler {

    /**
     * References are compared by identity, so equal but distinct expressions are each kept.
     */
    private static final void addUniqueReference(final Object ref, final PlanNode2 eResolver) {
        for (int i = eResolver.bitSet.size() - 1; i >= 0; --i) {
            if (eResolver.bitSet.get(i) == ref) {
                return;
            }
        }
        eResolver.bitSet.add(ref);
    }

    /**
     * Only the first identical reference is replaced; arrays and lists are scanned from the end.
     * DelegatingValue wrappers are unwrapped first. Returns false when nothing matched, which
     * callers use to detect that the parent does not hold the reference.
     */
    private static final boolean replaceReference(final Object in, final Object orig, final Expression alter) {
        if (in instanceof Expression) {
            Object x = in;
            while (x instanceof DelegatingValue) {
                x = ((DelegatingValue)x).getWrapped();
            }
            if (x instanceof ColumnReference) {
                final ColumnReference expr = (ColumnReference)x;
                if (expr.getTarget() == orig) {
                    expr.setTarget(alter);
                    return true;
                }
            }
            else if (x instanceof AggregateExpression) {
                final AggregateExpression expr2 = (AggregateExpression)x;
                if (expr2.left == orig) {
                    expr2.left = alter;
                    return true;
                }
                if (expr2.right == orig) {
                    expr2.right = alter;
                    return true;
                }
            }
            else if (x instanceof TableMeta) {
                final TableMeta expr3 = (TableMeta)x;
                final Object[] parameters = expr3.getParameters();
                for (int i = 0; i < parameters.length; ++i) {
                    if (parameters[i] == orig) {
                        expr3.setParameter(i, alter);
                        return true;
                    }
                }
            }
            else if (x instanceof UnaryExpression) {
                final UnaryExpression expr4 = (UnaryExpression)x;
                if (expr4.operand == orig) {
                    expr4.operand = alter;
                    return true;
                }
            }
            else if (x instanceof WrappedExpression) {
                return replaceReference(((WrappedExpression)x).inner, orig, alter);
            }
        }
        else if (in instanceof Object[]) {
            final Object[] objs = (Object[])in;
            for (int i = objs.length - 1; i >= 0; --i) {
                if (objs[i] == orig) {
                    objs[i] = alter;
                    return true;
                }
            }
        }
        else if (in instanceof AbstractValueList) {
            final AbstractValueList list = (AbstractValueList)in;
            for (int i = list.size() - 1; i >= 0; --i) {
                if (list.get(i) == orig) {
                    list.set(i, alter);
                    return true;
                }
            }
        }
        return false;
    }

    private static final void resolveCorrelation(final int flags, final Object col, final Object father,
                                                 final ResourceHolder eResolver) throws SQLException {
        // Bit 0x20 stops re-entry. The nested resolveElement call reaches TableMeta again and
        // calls back here with the bit set. Bit 0x10 is cleared for that nested call, so only this
        // outer call may create a new holder.
        if ((flags & 0x20) != 0x0) {
            return;
        }
        int curNodeDesc = flags | 0x20;
        if ((curNodeDesc & 0x10) != 0x0) {
            curNodeDesc -= 16;
        }
        final int colType = reduceResult(resolveElement(new Object[] { col }, 0, eResolver, curNodeDesc));
        // Only a single plain source index is usable here. The negative marker results leave the
        // expression as it is.
        if (colType < 0 || !(eResolver.sources[colType] instanceof ParameterExpr)) {
            return;
        }
        final StateBuffer handle = ((ParameterExpr)eResolver.sources[colType]).getBuffer();
        DelegatingValue valueHolder = null;
        if (handle.getRows() != null) {
            final DelegatingValue[] bufferHolders = handle.getRows();
            for (int i = 0; i < bufferHolders.length; ++i) {
                // Existing holders are matched with equals, so an equal expression elsewhere
                // reuses the same holder.
                if (col.equals(bufferHolders[i])) {
                    valueHolder = bufferHolders[i];
                    break;
                }
            }
        }
        // The parent already is the holder, so the reference has been swapped before.
        if (valueHolder == father) {
            return;
        }
        if (valueHolder == null && (flags & 0x10) != 0x0) {
            valueHolder = new DelegatingValue(col, handle);
            handle.setRows((handle.getRows() == null) ? new DelegatingValue[] { valueHolder } : ((DelegatingValue[])ArrayUtils.append(handle.getRows(), valueHolder)));
        }
        if (valueHolder != null) {
            replaceReference(father, col, valueHolder);
        }
    }

    /**
     * Returns false only when isAnaly is set and a name cannot be resolved; otherwise resolution
     * failures throw. Resolved column indexes and markers are accumulated in fields. The level
     * rises by one per nesting step and feeds the alias loop check.
     */
    protected static final boolean resolveNode(final IntList fields, final AbstractValueList colReference, final int curNodeDesc, final Object in, final Object father, final ResourceHolder eResolver, final boolean isAnaly, final int level) throws SQLException {
        if (in instanceof Expression) {
            if (in instanceof ConnectionState) {
                // Parameter markers can only be bound when the connection supplies parameter
                // values.
                if (eResolver.connection.parameters == null) {
                    throw SQLState.SQLException("A sql with ? can not run directly.", 213250);
                }
                final ConnectionState pros = (ConnectionState)in;
                pros.bindParameters(eResolver.connection.parameters);
                // The -2147483546 marker survives collectResult even when column indexes are
                // discarded.
                addPrefixType(fields, -2147483546);
            }
            else if (in instanceof ColumnInfo) {
                ColumnInfo col = (ColumnInfo)in;
                int colNo = findColumnIndex(eResolver, col);
                if (colNo < 0) {
                    // Without a delegate, an unknown column is an error unless isAnaly is set.
                    if (hasDelegate(eResolver)) {
                        colNo = -2147483543;
                    }
                    else {
                        if (isAnaly) {
                            return false;
                        }
                        throw SQLState.SQLException("Invalid cursor name: " + col.getName() + ".", 212992);
                    }
                }
                addPrefixType(fields, colNo);
            }
            else if (in instanceof ColumnReference) {
                final ColumnReference expr = (ColumnReference)in;
                resolved: {
                    if (expr.isUnresolved()) {
                        // A connection variable takes priority over any column of the same name.
                        // The early return also skips the reference collection done for bit 0x2
                        // below.
                        final Object var = eResolver.connection.sqlConnection.getVariable(expr.getName());
                        if (var != null) {
                            expr.setTarget(var);
                            return true;
                        }
                        Object columnInfo = null;
                        final ColumnInfo col = resolveTree(expr.getName(), eResolver);
                        if (col == null) {
                            if (eResolver instanceof PlanNode2 && ((PlanNode2)eResolver).columnAliases != null) {
                                final PlanNode2 select = (PlanNode2)eResolver;
                                final int idx = select.columnAliases.indexOf(expr.getName());
                                if (idx >= 0) {
                                    // The caller's list is shared through the recursion so loops
                                    // spanning several aliases are caught.
                                    final AbstractValueList nodes = (colReference == null) ? new ObjectArrayList(5) : colReference;
                                    nodes.add(select.columns[idx]);
                                    // an alias that leads back to this node is a circular reference
                                    for (int i = 0; i < nodes.size(); ++i) {
                                        final Object name = nodes.get(i);
                                        // The nodes list holds each alias target met on the way
                                        // here. Finding the current node again, whether directly,
                                        // as a column target, as a unary operand or as a function
                                        // parameter, means the aliases loop back on themselves.
                                        // Once the depth passes 45, any column reference in the
                                        // list is treated as such a loop, which bounds the
                                        // recursion.
                                        if ((in == name || (name instanceof ColumnReference && in == ((ColumnReference)name).getTarget()) || (name instanceof ColumnReference && ((ColumnReference)name).getTarget() instanceof UnaryExpression && in == ((UnaryExpression)((ColumnReference)name).getTarget()).operand) || (name instanceof ColumnReference && ((ColumnReference)name).getTarget() instanceof TableMeta && ((TableMeta)((ColumnReference)name).getTarget()).getParameters() != null && ArrayUtils.indexOf(((TableMeta)((ColumnReference)name).getTarget()).getParameters(), in, true) >= 0) || (name instanceof ColumnReference && level > 45))) {
                                            Object o = in;
                                            // The neighbouring entry names the other side of the
                                            // loop in the message. With a single entry, i + 1
                                            // equals the size and is stepped back to 0, so the
                                            // entry is compared with itself.
                                            int idx2 = (i > 0) ? (i - 1) : (i + 1);
                                            if (idx2 == nodes.size()) {
                                                --idx2;
                                            }
                                            Object o2 = nodes.get(idx2);
                                            if (o == o2 && o instanceof ColumnReference) {
                                                o2 = ((ColumnReference)o).getQualifier();
                                            }
                                            else {
                                                if (o instanceof ColumnReference && ((ColumnReference)o).getQualifier() != null) {
                                                    o = ((ColumnReference)o).getQualifier();
                                                }
                                                if (o2 instanceof ColumnReference && ((ColumnReference)o2).getQualifier() != null) {
                                                    o2 = ((ColumnReference)o2).getQualifier();
                                                }
                                            }
                                            if (o.equals(o2)) {
                                                throw SQLState.SQLException("non-existent column: " + o, 213249);
                                            }
                                            throw SQLState.SQLException("Across reference: " + o + " and " + o2, 213249);
                                        }
                                    }
                                    if (in instanceof ColumnReference && ((ColumnReference)in).getQualifier() != null) {
                                        nodes.add(in);
                                    }
                                    expr.setTarget(select.columns[idx]);
                                    if (!resolveNode(fields, nodes, curNodeDesc, select.columns[idx], select.columns, eResolver, isAnaly, level + 1)) {
                                        return false;
                                    }
                                }
                            }
                            if (expr.isUnresolved()) {
                                // All references to level in a CONNECT BY query share one
                                // pseudo-column, created once with the value 1.
                                if (expr.getName().matches("level", true) && eResolver instanceof PlanNode2 && ((PlanNode2)eResolver).connectBy != null) {
                                    if (((PlanNode2)eResolver).connectBy.levelColumn == null) {
                                        ((PlanNode2)eResolver).connectBy.levelColumn = new ColumnReference("level");
                                        ((PlanNode2)eResolver).connectBy.levelColumn.setValue(ValueConverter.valueOf(1));
                                    }
                                    if (((PlanNode2)eResolver).connectBy.levelColumn != expr) {
                                        expr.setTarget(((PlanNode2)eResolver).connectBy.levelColumn);
                                    }
                                    addPrefixType(fields, -2147483543);
                                }
                                else if (hasDelegate(eResolver)) {
                                    final IndexedGroup trigger = getDelegate(eResolver);
                                    // The name is resolved against the outer query with a fresh
                                    // field list and no flags; the outer indexes found there are
                                    // not merged into this list.
                                    if (!resolveNode(new IntList(1), null, 0, in, father, trigger.outer, isAnaly, level + 1)) {
                                        return false;
                                    }
                                    trigger.outer.results[trigger.index].referenced = true;
                                    addPrefixType(fields, -2147483543);
                                }
                                else {
                                    if (isAnaly) {
                                        return false;
                                    }
                                    // Qualified names, or connections without session variables,
                                    // are errors. Any other unknown name becomes a new connection
                                    // variable.
                                    if (expr.getQualifier() != null || eResolver.connection.sessionVariables == null) {
                                        // Character 40 is '('. Text with a parenthesis after its
                                        // first character gets the function-specific message.
                                        if (expr.getText().indexOf(40) > 0) {
                                            throw SQLState.SQLException(new StringBuffer().append("Invalid function or variable:").append(expr.getText()).append(".").toString(), 213251);
                                        }
                                        final Session session = eResolver.connection.sqlConnection.getSession();
                                        switch (session.dialect) {
                                            case 22: {
                                                final String s = session.getProperty("nonexistentColumnAsValue");
                                                // The setting is ignored when it is absent or
                                                // "false" in any case; other dialects always reach
                                                // the error below.
                                                if (s != null && !s.equalsIgnoreCase("false")) {
                                                    Object vo;
                                                    try {
                                                        vo = GetCommand.parse(1, s, session.environment, session.options);
                                                        if (vo instanceof ColumnReference) {
                                                            vo = ((ColumnReference)vo).getText();
                                                        }
                                                        if (vo instanceof Expression) {
                                                            vo = ExpressionEvaluator.evaluate(vo, session.environment, session.options);
                                                        }
                                                    }
                                                    catch (Exception e) {
                                                        // the setting is used literally when it cannot be parsed
                                                        vo = s;
                                                    }
                                                    expr.setValue(vo);
                                                    // Leaving the labelled block still runs the
                                                    // reference collection below.
                                                    break resolved;
                                                }
                                                break;
                                            }
                                        }
                                        throw SQLState.SQLException("Invalid column or variable: " + expr, 213249);
                                    }
                                    else {
                                        final ConnectionState lov = eResolver.connection.createVariable(expr.getName());
                                        expr.setTarget(lov);
                                        resolveNode(fields, colReference, curNodeDesc, lov, expr, eResolver, isAnaly, level + 1);
                                    }
                                }
                            }
                        }
                        else {
                            expr.setTarget(col);
                            final int columnNo2 = findColumnIndex(eResolver, col);
                            if (columnNo2 < 0) {
                                if (isAnaly) {
                                    return false;
                                }
                                throw SQLState.SQLException("Invalid cursor name: " + col.getName() + ".", 212992);
                            }
                            else {
                                addPrefixType(fields, columnNo2);
                            }
                        }
                    }
                    else if (!resolveNode(fields, colReference, curNodeDesc, expr.getTarget(), expr, eResolver, isAnaly, level + 1)) {
                        return false;
                    }
                }
                // Bit 0x2 is only set by resolveElement after it has checked that eResolver is a
                // PlanNode2, so the cast holds. Columns inside an aggregate (bit 0x4) are not
                // collected.
                if ((curNodeDesc & 0x2) != 0x0 && (curNodeDesc & 0x4) == 0x0 && expr.getTarget() instanceof ColumnInfo) {
                    addUniqueReference(expr, (PlanNode2)eResolver);
                }
            }
            else if (in instanceof DelegatingValue) {
                final DelegatingValue expr2 = (DelegatingValue)in;
                if (!resolveNode(fields, colReference, curNodeDesc, expr2.getWrapped(), expr2, eResolver, isAnaly, level + 1)) {
                    return false;
                }
            }
            else if (in instanceof TableMeta) {
                final TableMeta expr3 = (TableMeta)in;
                if (TableMeta.isSpecialFunction(expr3)) {
                    if (!processSpecialFunction(fields, expr3, eResolver, isAnaly)) {
                        return false;
                    }
                    if ((curNodeDesc & 0x2) != 0x0 && (curNodeDesc & 0x4) == 0x0 && expr3.getFunctionId() != 67 && expr3.getFunctionId() != 107) {
                        addUniqueReference(expr3, (PlanNode2)eResolver);
                    }
                }
                else {
                    switch (expr3.getFunctionId()) {
                        case 95:
                        case 97:
                            // 95 and 97 are bound only when they carry parameters; 78, 132 and 134
                            // always are.
                            if (expr3.getParameters() == null) {
                                break;
                            }
                            // with parameters these are bound like the ones below
                        case 78:
                        case 132:
                        case 134:
                            // Binding happens before the parameters are resolved.
                            expr3.bind(eResolver.connection.sqlConnection.getDefaultContext());
                            break;
                        default:
                            break;
                    }
                    if (!resolveNode(fields, colReference, curNodeDesc, expr3.getParameters(), expr3, eResolver, isAnaly, level + 1)) {
                        return false;
                    }
                    if (TableMeta.isIndependent(expr3)) {
                        addPrefixType(fields, -2147483544);
                    }
                    else {
                        resolveCorrelation(curNodeDesc, expr3, father, eResolver);
                        switch (expr3.getFunctionId()) {
                            case 257:
                            case 258:
                            case 259:
                            case 260: {
                                expr3.bind(eResolver.connection.sqlConnection);
                                // The flag is set from the markers gathered so far in this field
                                // list, which are those of the parameters resolved just above.
                                eResolver.closed = fields.contains(-2147483546);
                                if (eResolver.closed) {
                                    expr3.markDynamic();
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            else if (in instanceof AggregateExpression) {
                final AggregateExpression expr4 = (AggregateExpression)in;
                if (!resolveNode(fields, colReference, curNodeDesc, expr4.left, expr4, eResolver, isAnaly, level + 1)) {
                    return false;
                }
                if (!resolveNode(fields, colReference, curNodeDesc, expr4.right, expr4, eResolver, isAnaly, level + 1)) {
                    return false;
                }
                // Only non-empty strings are converted, and a DelegatingValue on the left is
                // excluded. If the string does not parse, or parses to null, the literal stays a
                // string.
                if (expr4.left instanceof ColumnReference && !(expr4.left instanceof DelegatingValue) && expr4.right instanceof String && ((String)expr4.right).length() > 0) {
                    // date, time and timestamp columns compared with a string literal
                    switch (((ColumnReference)expr4.left).getDataType()) {
                        case 91:
                        case 92:
                        case 93: {
                            try {
                                Date vo2 = CalendarFactory.parseDate((String)expr4.right);
                                if (vo2 != null) {
                                    expr4.right = vo2;
                                    break;
                                }
                                break;
                            }
                            catch (SQLException ex) {}
                            break;
                        }
                    }
                }
            }
            else if (in instanceof UnaryExpression) {
                final UnaryExpression expr5 = (UnaryExpression)in;
                if (!resolveNode(fields, colReference, curNodeDesc, expr5.operand, expr5, eResolver, isAnaly, level + 1)) {
                    return false;
                }
            }
            else if (in instanceof WrappedExpression) {
                final WrappedExpression expr6 = (WrappedExpression)in;
                if (!resolveNode(fields, colReference, curNodeDesc, expr6.inner, expr6, eResolver, isAnaly, level + 1)) {
                    return false;
                }
            }
            else if (in instanceof AggregateFunction) {
                final AggregateFunction func = (AggregateFunction)in;
                // The checks run in this order, so a nested aggregate is reported before a
                // misplaced one.
                if (!(eResolver instanceof PlanNode2)) {
                    throw SQLState.SQLException("The aggregate function " + in + " can only be used in SELECT statement.", 270336);
                }
                if ((curNodeDesc & 0x4) != 0x0) {
                    throw SQLState.SQLException("The aggregate function " + func + " is contained in other aggregate function.", 270336);
                }
                if ((curNodeDesc & 0x1) == 0x0) {
                    throw SQLState.SQLException("The aggregate function " + in + " can only be used in select-list, HAVING clause, and ORDER BY clause of SELECT statement.", 270336);
                }
                // Bit 0x4 makes any aggregate inside the argument fail the nesting check.
                if (!resolveNode(fields, colReference, curNodeDesc | 0x4, func.getArg(), func, eResolver, isAnaly, level + 1)) {
                    return false;
                }
                if (func.getType() == 3) {
                    addPrefixType(fields, -2147483543);
                }
                // This marker tells resolveElement the expression contains an aggregate.
                // resolveElement removes it before the result is reduced.
                addPrefixType(fields, -2147483548);
                final PlanNode2 selectTLII = (PlanNode2)eResolver;
                if (selectTLII.aggregates == null) {
                    selectTLII.aggregates = new ObjectArrayList();
                }
                // an equal aggregate already collected is shared instead of added again
                final int idx3 = selectTLII.aggregates.indexOf(func);
                // If the parent does not hold this aggregate directly, it is added even though an
                // equal one exists.
                if (idx3 < 0 || !replaceReference(father, func, (AggregateFunction)selectTLII.aggregates.get(idx3))) {
                    selectTLII.aggregates.add(func);
                }
            }
            else if (in instanceof ResultHolder) {
                if (((ResultHolder)in).referenced) {
                    addPrefixType(fields, -2147483543);
                }
            }
            else if (in instanceof FunctionCall) {
                final FunctionCall func2 = (FunctionCall)in;
                if (!resolveNode(fields, colReference, curNodeDesc, func2.getArguments(), func2, eResolver, isAnaly, level + 1)) {
                    return false;
                }
            }
        }
        else if (in instanceof Object[]) {
            final Object[] objs = (Object[])in;
            for (int k = 0; k < objs.length; ++k) {
                if (!resolveNode(fields, colReference, curNodeDesc, objs[k], father, eResolver, isAnaly, level + 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected static int[] resolveElement(final Object exprs, final int index, final ResourceHolder eResolver, final int curNodeDesc) throws SQLException {
        Object colNode;
        if (exprs instanceof Object[]) {
            colNode = ((Object[])exprs)[index];
        }
        else {
            colNode = ((ObjectArrayList)exprs).get(index);
        }
        final IntList fields = new IntList(eResolver.sources.length);
        // The first pass resolves names. A select-list column found to contain an aggregate is
        // flagged and resolved a second time with bit 0x2 so its plain column references are
        // collected. The second pass appends to the same field list.
        resolveNode(fields, null, curNodeDesc, colNode, exprs, eResolver, false, 0);
        if ((curNodeDesc & 0x1) != 0x0 && fields.remove(-2147483548) >= 0) {
            final PlanNode2 select = (PlanNode2)eResolver;
            if (select.columns == exprs) {
                select.aggregateColumns[index] = true;
                resolveNode(fields, null, curNodeDesc | 0x2, colNode, exprs, eResolver, false, 0);
            }
        }
        return collectResult(fields);
    }

    public static final int[] collectResult(final IntList fields) {
        // Example: {4, -2147483544} becomes [4], because that marker is dropped when anything else
        // is present. {2, -2147483543, -2147483546} becomes [-2147483546, -2147483543]: the
        // -2147483543 marker discards every index, while -2147483546 is always kept.
        final boolean hasSubQuery = fields.remove(-2147483546) >= 0;
        fields.remove(-2147483545);
        if (fields.size() > 1) {
            fields.remove(-2147483544);
        }
        final boolean hasColumn = fields.remove(-2147483543) >= 0;
        if (hasColumn) {
            fields.clear();
        }
        if (hasColumn) {
            addPrefixType(fields, -2147483543);
        }
        // An empty result gets the -2147483545 marker, so callers never see an empty array.
        if (fields.size() == 0) {
            addPrefixType(fields, -2147483545);
        }
        if (hasSubQuery) {
            addPrefixType(fields, -2147483546);
        }
        final int[] v = fields.toArray();
        ArrayUtils.sort(v);
        return v;
    }

    public static final int reduceResult(final int[] fields) {
        int p = 0;
        boolean t = false;
        // This relies on the sorted array from collectResult. The markers sit just above
        // Integer.MIN_VALUE, so -2147483546 can only come first, followed by -2147483544 or
        // -2147483543. The array must not be empty, and collectResult always returns at least one
        // entry. Examples: [2] gives 2; [1, 3] gives -2147483542; [-2147483546, 2] gives
        // -2147483541; [-2147483544, 4] gives 4.
        if (fields[0] == -2147483546) {
            t = true;
            if (++p >= fields.length) {
                return -2147483545;
            }
        }
        if (fields[p] == -2147483544) {
            if (++p >= fields.length) {
                return -2147483544;
            }
        }
        else if (fields[p] == -2147483543) {
            return -2147483543;
        }
        if (fields[p] == -2147483545) {
            return -2147483545;
        }
        if (fields.length - 1 > p) {
            return -2147483542;
        }
        if (t) {
            return -2147483541;
        }
        return fields[p];
    }

    private static boolean checkTransactionAllowed(final AggregateExpression com, final ResourceHolder eResolver) throws SQLException {
        // The listed operations return true at once. 1082 is listed only when the left side is an
        // array; 1078 and 1081 only when right[0] is null. 1071 is listed only when right[2] is
        // null and either the array has five entries with right[4] at least 0, or seven entries
        // with right[5] a ConnectionState. These branches assume right is an array of that size.
        if (com.opcode != 1036 && (com.opcode != 1082 || !(com.left instanceof Object[])) && com.opcode != 1037 && com.opcode != 1031
                && com.opcode != 1032 && com.opcode != 1033 && com.opcode != 1034
                && (com.opcode != 1078 || ((Object[])com.right)[0] != null)
                && (com.opcode != 1081 || ((Object[])com.right)[0] != null) && (com.opcode != 1071
                || ((Object[])com.right)[2] != null || (((Object[])com.right).length != 5
                || ((Number)((Object[])com.right)[4]).intValue() < 0)
                && (((Object[])com.right).length != 7 || !(((Object[])com.right)[5] instanceof ConnectionState)))) {
            if (com.opcode == 1093 && eResolver.connection.settings.mode == 8) {
                return false;
            }
            // Any other operation except 1091 and 1093 is refused. Those two pass only with
            // isolation level 0 or 1, or with auto-commit on. 1091 is also refused when the
            // settings are disabled and the mode is 2.
            if (com.opcode != 1093 && com.opcode != 1091 || eResolver.connection.sqlConnection.getTransactionIsolation() != 0
                    && eResolver.connection.sqlConnection.getTransactionIsolation() != 1 && !eResolver.connection.sqlConnection.getAutoCommit()
                    || com.opcode != 1093 && !eResolver.connection.settings.enabled && eResolver.connection.settings.mode == 2) {
                return false;
            }
            return true;
        }
        return true;
    }
}
