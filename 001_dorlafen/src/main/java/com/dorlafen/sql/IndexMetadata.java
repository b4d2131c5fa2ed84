package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.expr.BinaryNode;
import com.dorlafen.expr.ColumnExpression;
import com.dorlafen.expr.LazyColumn;
import com.dorlafen.expr.ParameterMarker;
import com.dorlafen.expr.ParenthesizedNode;
import com.dorlafen.expr.SqlTable;
import com.dorlafen.expr.UnaryNode;
import com.dorlafen.expr.ValueNode;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.IntList;
import com.dorlafen.global.NodeCollection;
import com.dorlafen.global.ObjectIntHashMap;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnDescriptor;
import java.sql.SQLException;

/**
 * Static helpers that register statement sources by name and bind column, parameter and function
 * references in expressions to those sources or to a table's columns.
 */
public final class IndexMetadata {
    // Single-bit flag values.
    private static final int BIT_0 = 1;
    private static final int BIT_1 = 2;
    private static final int BIT_2 = 4;
    private static final int BIT_3 = 8;
    private static final int BIT_4 = 16;
    private static final int BIT_5 = 32;

    private IndexMetadata() {}

    /**
     * Throws if the alias or name is already in names. An alias is checked only as an alias. An
     * unaliased name is first looked up bare. Only if the bare name is taken does the exact
     * qualified key decide, so "a.t" and "b.t" can coexist, but a bare "t" clashes with any
     * earlier "t".
     */
    private static final void checkDuplicateDeclaration(QualifiedName name, ObjectIntHashMap names) throws SQLException {
        if (name.getAlias() != null) {
            if (names.get(name.getAlias()) >= 0) {
                throw SQLState.SQLException("Alias name " + name.getAlias()
                        + " has been declared more than one time in a same statement.", 212992);
            }
        } else if (names.get(name.getName()) >= 0) {
            if (name.getCatalog() == null && name.getSchema() == null) {
                throw SQLState.SQLException("Table name " + name.getName()
                        + " has been declared more than one time in a same statement.", 212992);
            } else if (name.getSchema() == null) {
                if (names.get(name.getCatalog() + "." + name.getName()) >= 0)
                    throw SQLState.SQLException("Table  " + name.getCatalog() + "." + name.getName()
                            + " has been declared more than one time in a same statement.",
                            212992);
            } else if (name.getCatalog() == null) {
                if (names.get(name.getSchema() + "." + name.getName()) >= 0)
                    throw SQLState.SQLException("Table " + name.getSchema() + "." + name.getName()
                            + " has been declared more than one time in a same statement.",
                            212992);
            } else {
                if (names.get(name.getCatalog() + "." + name.getSchema() + "." + name.getName()) >= 0) {
                    throw SQLState.SQLException("Table " + name.getCatalog() + "." + name.getSchema() + "." + name.getName()
                            + " has been declared more than one time in a same statement.",
                            212992);
                }
            }
        }
    }

    /**
     * Keys must be built exactly as in checkDuplicateDeclaration and findTableIndex:
     * "catalog.name", "schema.name" or "catalog.schema.name". An alias replaces any earlier entry.
     * The bare name keeps its first owner. A source with neither alias nor name is reachable only
     * by position.
     */
    protected static void registerNames(ObjectIntHashMap names, AbstractSqlResource source, int index) {
        if (source.getAlias() != null) {
            names.put(source.getAlias(), index);
        } else if (source.getName() != null) {
            names.putIfAbsent(source.getName(), index);
            if (source.getCatalog() != null || source.getSchema() != null) {
                if (source.getSchema() == null) {
                    names.put(source.getCatalog() + "." + source.getName(), index);
                } else if (source.getCatalog() == null) {
                    names.put(source.getSchema() + "." + source.getName(), index);
                } else {
                    names.put(source.getCatalog() + "." + source.getSchema() + "." + source.getName(), index);
                }
            }
        }
    }

    /**
     * Returns the slot of the column's table, or a negative value when unknown. A table found only
     * inside a nested join yields the slot of that join in this context, not its inner position.
     */
    private static int findTableIndex(QueryContext context, ColumnMetadata column) {
        int index;
        if (column.getTableAlias() != null) {
            index = context.names.get(column.getTableAlias());
        } else if (column.getCatalog() == null && column.getSchema() == null) {
            index = context.names.get(column.getTableName());
        } else if (column.getSchema() == null) {
            index = context.names.get(column.getCatalog() + "." + column.getTableName());
        } else if (column.getCatalog() == null) {
            index = context.names.get(column.getSchema() + "." + column.getTableName());
        } else {
            index = context.names.get(
                    column.getCatalog() + "." + column.getSchema() + "." + column.getTableName());
        }

        // Searches join contexts recursively, so the first join containing the table anywhere in
        // its tree wins.
        if (index < 0) {
            for (int j = 0; j < context.sources.length; j++) {
                if (context.sources[j] instanceof JoinTable) {
                    if (findTableIndex(((JoinTable) context.sources[j]).context, column) >= 0) {
                        return j;
                    }
                }
            }
        }
        return index;
    }

    /**
     * The duplicate check runs before anything is opened. The cast means every identifier kind
     * must also be a QualifiedName.
     */
    protected static void bindSource(int objectType, AbstractSqlResource[] sources, int index, Object identifier,
            CursorState context, int openMode, int accessMode, OpenOptions options) throws SQLException {

        checkDuplicateDeclaration((QualifiedName) identifier, context.names);

        if (identifier instanceof SqlTableRef) {
            sources[index] = (SqlTableRef) identifier;
        } else if (identifier instanceof ValuesCursor) {
            sources[index] = (ValuesCursor) identifier;
        } else if (identifier instanceof JoinTable) {
            JoinTable table = (JoinTable) identifier;
            sources[index] = table;
            // Children are initialized first so that table.context.names is filled before it is
            // read below.
            table.initChildren(context, openMode, accessMode, options);
            // The correlated flag survives only if at least one of the join's own names is already
            // registered in the enclosing context. When none of them is, the flag is cleared.
            if (table.correlated) {
                boolean isCorrelated = true;
                Object[] names = table.context.names.keys();
                for (int j = 0; j < names.length; j++) {
                   if (context.names.get(names[j]) >= 0) {
                       isCorrelated = false;
                       break;
                   }
                }
                if (isCorrelated) {
                   table.correlated = false;
                }
            }
            // For an uncorrelated or unnamed join, every inner name becomes visible outside and
            // maps to this join's slot. putIfAbsent lets names already in the outer context win.
            if (!table.correlated || table.getName() == null) {
                Object[] names = table.context.names.keys();
                for (int j = 0; j < names.length; j++) {
                   context.names.putIfAbsent(names[j], index);
                }
            }
        } else if (identifier instanceof PivotCursor) {
            sources[index] = (PivotCursor) identifier;
        } else if (identifier instanceof DerivedTable) {
            sources[index] = (DerivedTable) identifier;
        } else {
            QualifiedName name = (QualifiedName) identifier;

            try {
                sources[index] = context.session.state.createFilter(objectType, name, openMode, accessMode, true);
            } catch (SQLException e) {
                // Only error code 212992 falls back to a stored text definition. Any failure in
                // the fallback, including a missing definition, rethrows the first exception, so
                // the caller never sees the fallback's error.
                if (e.getErrorCode() != 212992)
                    throw e;

                try {
                    String definition = context.session.state.lookupText((QualifiedName) identifier);
                    if (definition == null)
                        throw e;
                    sources[index] = TableHandle.openTableByName(context.session.state, name, definition);
                } catch (Exception e2) {
                    throw e;
                }
            }
        }
        IndexMetadata.registerNames(context.names, sources[index], index);
    }

    /**
     * A null array is allowed. Every slot is released and cleared even when a release fails.
     */
    protected static final void releaseAll(AbstractSqlResource[] sources, int options) {
        if (sources != null) {
            for (int i = 0; i < sources.length; i++) {
                IndexMetadata.release(sources[i], options);
                sources[i] = null;
            }
        }
    }

    /**
     * A null source is allowed. SQLException from releaseHandle is dropped so cleanup loops keep
     * going, while runtime exceptions still propagate.
     */
    public static final void release(AbstractSqlResource source, int options) {
        if (source != null) {
            try {
                source.releaseHandle(options);
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Returns false only when silent is set and the work-area argument is invalid. Otherwise it
     * returns true or throws. The index given to list keeps its starting marker unless a work-area
     * argument resolved a source.
     */
    private static boolean resolveSpecialFunction(IntList list, SqlTable function, QueryContext context, boolean silent)
            throws SQLException {
        int index = -2147483545;
        switch (function.getFunctionId()) {
            case 66 :
            case 74 :
            case 90 :
            case 91 : {
                Object identifier;
                if (function.getArgs() == null) {
                    identifier = null;
                } else {
                    identifier = function.getArg(0);
                }
                // With no argument, only a single-source context resolves. Otherwise the negative
                // marker stays and the range check rejects it.
                if (identifier == null) {
                    if (context.sources.length == 1) {
                        index = 0;
                    }
                } else if (identifier instanceof Number) {
                    // Numeric arguments are one-based: 1 selects sources[0], and 0 or anything
                    // above sources.length is rejected.
                    index = ((Number) identifier).intValue() - 1;
                } else {
                    index = context.names.get(identifier);
                }
                if (index < 0 || index >= context.sources.length) {
                    if (silent)
                        return false;
                    throw SQLState.SQLException("Invalid nWorkArea or cTableAlias in " + function + ".",
                            212992);
                }
                AbstractSqlResource source = context.sources[index];
                // An alias that names a non-correlated join descends through the join's own
                // sources until it reaches a non-join or a correlated join. A numeric argument
                // stops at the join itself. The alias must be registered at every join level it
                // passes.
                if (source instanceof JoinTable && identifier != null && !(identifier instanceof Number)) {
                    while (source instanceof JoinTable && !((JoinTable) source).correlated) {
                        JoinTable join = (JoinTable) source;
                        int index2 = join.context.names.get(identifier);
                        source = join.context.sources[index2];
                    }
                }
                function.setResult(source);
                // For 91 the source is still set as the result, but the index reported to list
                // reverts to the marker.
                if (function.getFunctionId() == 91) {
                    index = -2147483545;
                } else if (function.getFunctionId() == 90) {
                    if (source instanceof FrameHolder) {
                        ((FrameHolder) source).getState().referenced = true;
                    }
                }
                break;
            }
            case 67 :
                function.setText(context.session.config.name);
                break;
            case 107 :
                function.setText(context.session.state.getCatalog());
                break;
            case 149 :
                function.setResult(new SequenceFunction(context.session.state, function.getFunctionId(), function.getArg(0)));
                break;
            case 150 :
                try{
                    function.setResult(new SequenceFunction(context.session.state, function.getFunctionId(), function.getArg(0)));
                }catch(SQLException e){
                    // On failure, only a two-argument call with two strings falls back to the
                    // session state. Other argument counts rethrow the original error.
                    if (function.getArgs().length == 2) {
                        if (!(function.getArg(0) instanceof String)) {
                            throw SQLState.SQLException("Invalid cTableName in " + function + ".", 212992);
                        }
                        if (!(function.getArg(1) instanceof String)) {
                            throw SQLState.SQLException("Invalid cColumnName in " + function + ".", 212992);
                        }
                        function.setResult(context.session.state);
                    }else{
                        throw e;
                    }
                }
                break;
            case 186 :
                if (!(function.getArg(0) instanceof String)) {
                    throw SQLState.SQLException("Invalid cTableName in " + function + ".", 212992);
                }
                function.setResult(context.session.state);
                break;
            case 238 :
                function.setResult(context.session.state.getTempStore());
                break;
            default :
                break;
        }
        if (list != null)
            addIndex(list, index);
        return true;
    }

    /**
     * Only 66 and 74 receive the connection as their result; other IDs are left unchanged.
     */
    protected static void applyFunctionResult(SqlTable function, ConnectionContext context) throws SQLException {
        switch (function.getFunctionId()) {
            case 66 :
            case 74 :
                function.setResult(context);
                break;
            default :
                break;
        }
    }

    /**
     * Returns the column's position in table, or -1. A ColumnMetadata reference contributes only
     * its column name, dropping qualifiers.
     */
    protected static int resolveColumnRef(ColumnExpression expr, ConnectionContext user, AbstractCachedTable table,
            QualifiedName finalValues) throws SQLException {
        ColumnSource name = expr.getReference() instanceof ColumnMetadata
                ? new ColumnSource(((ColumnMetadata) expr.getReference()).getColumnName())
                : expr.getColumnSource();
        int index = table.findIndex(name);
        // If a qualified name misses and its first part equals the table name ignoring case, the
        // qualifier is stripped from expr for good and the lookup retried. Example: "ORDERS.id"
        // against table "orders" becomes "id".
        if (index < 0 && name.size() > 1
                && table.getTableName().equalsIgnoreCase(name.get(0))) {
            expr.setColumnSource(name.tail());
            index = table.findIndex(expr.getColumnSource());
        }
        if (index < 0) {
            return -1;
        }
        expr.setResolved(table.createFilter(user, -1, finalValues, index, table.label));
        return index;
    }

    /**
     * Walks a default expression and resolves every column reference against table. Literals and
     * other non-node values are ignored, and LazyValue wrappers are unwrapped first.
     */
    public static void resolveDefault(Object expression, ConnectionContext user, AbstractCachedTable table,
            QualifiedName finalValues) throws SQLException {
        if (expression instanceof RowAccessor) {
            while (expression instanceof LazyValue) {
                expression = ((LazyValue) expression).getSource();
            }
            if (expression instanceof ColumnExpression) {
                ColumnExpression expr = (ColumnExpression) expression;
                if (resolveColumnRef(expr, user, table, finalValues) < 0) {
                    throw SQLState.SQLException("Default " + expression
                            + " is an invalid expression since failed to parse " + expr.getColumnSource() + " !",
                            213249);
                }
            } else if (expression instanceof SqlTable) {
                if (SqlTable.isSimple((SqlTable) expression)) {
                    applyFunctionResult((SqlTable) expression, user);
                } else {
                    resolveDefault(((SqlTable) expression).getArgs(), user, table, finalValues);
                }
            } else if (expression instanceof LazyColumn) {
                resolveDefault(((LazyColumn) expression).getInner(), user, table, finalValues);
            } else if (expression instanceof BinaryNode) {
                BinaryNode node = (BinaryNode) expression;
                resolveDefault(node.left, user, table, finalValues);
                resolveDefault(node.right, user, table, finalValues);
            } else if (expression instanceof UnaryNode) {
                resolveDefault(((UnaryNode) expression).operand, user, table, finalValues);
            } else if (expression instanceof ParenthesizedNode) {
                resolveDefault(((ParenthesizedNode) expression).inner, user, table, finalValues);
            } else if (expression instanceof ValueNode) {
                resolveDefault(((ValueNode) expression).getValue(), user, table, finalValues);
            }
        } else if (expression instanceof Object[]) {
            Object[] nodes = (Object[]) expression;
            for (int i = 0; i < nodes.length; i++) {
                resolveDefault(nodes[i], user, table, finalValues);
            }
        }
    }

    /**
     * An AbstractTable is replaced by its store, and persist records that this happened. After
     * unwrapping, source must be an AbstractSqlResource or an AbstractCachedTable.
     */
    public static void bindExpression(ConnectionContext context, Object source, String indexName, BaseIndexManager indexFile,
            Object finalValues, Object before, Object after) throws SQLException {
        boolean persist = false;
        if (persist = source instanceof AbstractTable) {
            source = ((AbstractTable) source).getStore();
        }
        String tableName = source instanceof AbstractSqlResource ? ((AbstractSqlResource) source).getName()
                : ((AbstractCachedTable) source).getTableName();
        QualifiedName name = new QualifiedName(tableName);

        boolean resolved = bindIndexExpression(before, context, source, name, indexName, indexFile, finalValues, before,
                after);
        // The `|=` form always binds after, even when before already reported a simple function.
        if (after != null)
            resolved |= bindIndexExpression(after, context, source, name, indexName, indexFile, finalValues, before, after);

        // resolved is true only when a simple function appears in either expression. The column
        // count, or the row count for cached tables, is then passed where a column index goes
        // otherwise.
        if (resolved && !persist) {
            int columns = source instanceof AbstractSqlResource ? ((AbstractSqlResource) source).getColumnCount()
                    : ((AbstractCachedTable) source).getRowCount();
            if (indexFile != null)
                indexFile.addColumn(source, columns, finalValues);
        }

    }

    /**
     * Each column reference adds its position to indexFile in visit order. Returns true only if a
     * simple function was found somewhere in the tree.
     */
    private static boolean bindIndexExpression(Object expression, ConnectionContext user, Object source, QualifiedName name,
            String indexName, BaseIndexManager indexFile, Object finalValues, Object before, Object after)
            throws SQLException {
        boolean done = false;
        if (expression instanceof RowAccessor) {
            while (expression instanceof LazyValue) {
                expression = ((LazyValue) expression).getSource();
            }
            if (expression instanceof ColumnExpression) {
                ColumnExpression expr = (ColumnExpression) expression;

                int index;
                if (source instanceof QueryPlanner) {
                    ColumnMetadata column = ((QueryPlanner) source).lookupColumn(expr.getColumnSource());
                    if (column != null) {
                        expr.setResolved(column);
                        index = column.getIndex();
                    } else {
                        index = -1;
                    }
                } else {
                    index = resolveColumnRef(expr, user, (AbstractCachedTable) source, name);
                }

                if (index < 0)
                    throw SQLState.SQLException("Index " + indexName + " should have an invalid index expression "
                            + before + (after == null ? "" : (" for " + after))
                            + ", since failed to find column " + expr.getColumnSource() + " !",
                            213249);
                if (indexFile != null) {
                    indexFile.addColumn(source, index, finalValues);
                }
            } else if (expression instanceof SqlTable) {

                SqlTable function = (SqlTable) expression;
                if (SqlTable.isSimple(function)) {
                    applyFunctionResult(function, user);
                    done = true;
                } else {
                    try {
                        done |= bindIndexExpression(function.getArgs(), user, source, name, indexName, indexFile, finalValues,
                                before, after);
                    } catch (SQLException e) {
                        // Errors inside the arguments of 222 or 224 are dropped, and 222 gets text
                        // "U". Columns already added to indexFile before the failure stay.
                        if (function.getFunctionId() == 222
                                || function.getFunctionId() == 224) {
                            if (function.getFunctionId() == 222)
                                function.setText("U");
                        } else {
                            throw e;
                        }
                    }
                }
            } else if (expression instanceof LazyColumn) {
                done = bindIndexExpression(((LazyColumn) expression).getInner(), user, source, name, indexName, indexFile,
                        finalValues, before, after);
            } else if (expression instanceof BinaryNode) {
                BinaryNode node = (BinaryNode) expression;
                // Non-short-circuit `|` binds both sides even when the left already returned true.
                done = bindIndexExpression(node.left, user, source, name, indexName, indexFile, finalValues, before, after)
                        | bindIndexExpression(node.right, user, source, name, indexName, indexFile, finalValues, before,
                                after);
            } else if (expression instanceof UnaryNode) {
                done = bindIndexExpression(((UnaryNode) expression).operand, user, source, name, indexName, indexFile,
                        finalValues, before, after);
            } else if (expression instanceof ParenthesizedNode) {
                done = bindIndexExpression(((ParenthesizedNode) expression).inner, user, source, name, indexName, indexFile,
                        finalValues, before, after);
            } else if (expression instanceof ValueNode) {
                done = bindIndexExpression(((ValueNode) expression).getValue(), user, source, name, indexName, indexFile,
                        finalValues, before, after);
            }
        } else if (expression instanceof Object[]) {
            Object[] nodes = (Object[]) expression;
            for (int i = 0; i < nodes.length; i++) {
                done |= bindIndexExpression(nodes[i], user, source, name, indexName, indexFile, finalValues, before, after);
            }
        }
        return done;
    }

    /**
     * If the first part names a registered source, that source is asked first. A join receives the
     * full name, and other sources receive it without the qualifier. On a miss, every source is
     * tried with the full name and the first match wins. Returns null when nothing matches.
     */
    protected static ColumnMetadata findColumn(ColumnSource name, QueryContext context) throws SQLException {
        ColumnMetadata column = null;
        if (name.size() > 1) {
            int p = context.names.get(name.get(0));
            if (p >= 0) {
                AbstractSqlResource s = context.sources[p];
                if (s instanceof JoinTable) {
                    column = s.lookupColumn(name);
                } else {
                    column = s.lookupColumn(name.tail());
                }
            }
        }
        if (column == null) {
            for (int k = 0; k < context.sources.length; k++) {
                column = context.sources[k].lookupColumn(name);
                if (column != null)
                    break;
            }
        }
        return column;
    }

    private static boolean hasOuterTable(QueryContext c) {
        return c instanceof TableReference || (c instanceof CursorState && ((CursorState) c).outerTable != null);
    }
    /**
     * Only valid when hasOuterTable(c) is true.
     */
    private static TableReference getOuterTable(QueryContext c) {
        if (c instanceof TableReference)
            return (TableReference) c;
        return ((CursorState) c).outerTable;
    }

    private static final void bindReferences(Object expression, QueryContext context) throws SQLException {
        if (expression instanceof RowAccessor) {
            if (expression instanceof ParameterMarker) {
                ((ParameterMarker) expression).bind(context.session.parameters);
            } else if (expression instanceof ColumnMetadata) {
                ColumnMetadata column = (ColumnMetadata) expression;
                int index = findTableIndex(context, column);
                if (index < 0) {
                    // Unresolved columns retry in the outer table's context, recursively outward.
                    // The error is raised only when no outer table remains.
                    if (hasOuterTable(context)) {
                        bindReferences(column, getOuterTable(context).source);
                    } else
                        throw SQLState.SQLException("Invalid cursor name: " + column.getCursorName() + ".",
                                212992);
                } else {
                    ColumnMetadata c = context.sources[index].getColumn(column.getColumnName());
                    if (c == null) {
                        throw SQLState.SQLException("Invalid column: " + column, 213249);
                    }
                    // Copies the source column's metadata into this expression node in place.
                    column.copyFrom((ColumnDescriptor) c);
                }
            } else if (expression instanceof ColumnExpression) {
                ColumnExpression expr = (ColumnExpression) expression;
                Object reference = expr.getReference();
                // Resolution order: session named values, then source columns, then cursor
                // aliases, then a newly declared variable when there is no default and a
                // dictionary exists. The variable step can overwrite an alias match.
                if (reference == null) {
                    Object value = context.session.state.getValueByName(expr.getColumnSource());
                    if (value != null) {
                        expr.setResolved(value);
                        return;
                    }

                    ColumnMetadata column = findColumn(expr.getColumnSource(), context);
                    if (column == null) {
                        if (context instanceof CursorState && ((CursorState) context).aliasIndex != null) {
                            CursorState cursor = (CursorState) context;
                            int i = cursor.aliasIndex.get(expr.getColumnSource());
                            if (i >= 0) {
                                expr.setResolved(cursor.aliasValues[i]);
                            }
                        }
                        if (expr.getDefaultValue() == null && context.session.dictionary != null) {
                            ParameterMarker var = context.session.declareVariable(expr.getColumnSource());
                            expr.setResolved(var);
                            bindReferences(var, context);
                        }
                        // isRequired raises the error regardless of what the alias or variable
                        // steps resolved.
                        if (expr.isRequired())
                            throw SQLState.SQLException("Invalid column or variable: " + expression,
                                    213249);
                    } else {
                        expr.setResolved(column);
                    }
                } else {
                    bindReferences(reference, context);
                }
            } else if (expression instanceof SqlTable) {
                SqlTable function = (SqlTable) expression;
                if (SqlTable.isSimple(function)) {
                    resolveSpecialFunction(null, function, context, false);
                } else {
                    bindReferences(function.getArgs(), context);
                }
            } else if (expression instanceof BinaryNode) {
                BinaryNode node = (BinaryNode) expression;
                bindReferences(node.left, context);
                bindReferences(node.right, context);
            } else if (expression instanceof UnaryNode) {
                bindReferences(((UnaryNode) expression).operand, context);
            } else if (expression instanceof ParenthesizedNode) {
                bindReferences(((ParenthesizedNode) expression).inner, context);
            } else if (expression instanceof LazyColumn) {
                // Aggregates are rejected here; they are only accepted in a SELECT statement.
                throw SQLState.SQLException("The aggregate function " + expression
                        + " can only be used in SELECT statement.", 270336);
            }
        } else if (expression instanceof Object[]) {
            Object[] nodes = (Object[]) expression;
            for (int i = 0; i < nodes.length; i++) {
                bindReferences(nodes[i], context);
            }
        } else if (expression instanceof NodeCollection) {
            NodeCollection nodes = (NodeCollection) expression;
            for (int i = 0; i < nodes.size(); i++) {
                bindReferences(nodes.get(i), context);
            }
        }
    }

    /**
     * Compares by identity and scans from the end. An equal but distinct object is still added.
     */
    private static final void addIfAbsent(Object expr, CursorState context) {
        for (int j = context.rowBuffer.size() - 1; j >= 0; j--) {
            if (context.rowBuffer.get(j) == expr)
                return;
        }
        context.rowBuffer.add(expr);
    }

}
