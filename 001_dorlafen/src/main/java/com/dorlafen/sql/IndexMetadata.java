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
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectIntHashMap;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnDescriptor;
import java.sql.SQLException;
import com.dorlafen.expression.AggregateFunction;
import com.dorlafen.expression.BinaryExpression;
import com.dorlafen.expression.FunctionCall;
import com.dorlafen.expression.Identifier;
import com.dorlafen.expression.NestedExpression;
import com.dorlafen.expression.Parameter;
import com.dorlafen.expression.UnaryExpression;
import com.dorlafen.expression.WrapperExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Clock;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.d.CostBuckets;
import com.dorlafen.g.ColumnMetrics;
import com.dorlafen.global.BaseCache;
import com.dorlafen.data.Evaluation;
import com.dorlafen.data.ObjectValue;
import com.dorlafen.data.ValueArray;
import com.dorlafen.global.IndexMap;
import com.dorlafen.storage.QueryCancelState;
import com.dorlafen.engine.EntrySource;
import com.dorlafen.index.IndexScan;
import com.dorlafen.index.JoinScan;
import com.dorlafen.g.StorageLayout;
import com.dorlafen.global.ByteConstants;
import com.dorlafen.global.NamePath;
import com.dorlafen.sql.common.ColumnTypeResolver;
import com.dorlafen.expression.ExpressionUtil;
import com.dorlafen.global.NameKey;
import com.dorlafen.sql.common.ColumnTypes;
import com.dorlafen.storage.ObjectList;
import com.dorlafen.sql.common.ColumnDescriptor2;
import com.dorlafen.sql.common.ResultRowSet;
import com.dorlafen.sql.common.ResultSetBase;
import com.dorlafen.data.FrameCursor;
import com.dorlafen.expression.RowCursor;
import com.dorlafen.sql.common.QueryResult;
import java.sql.ResultSet;
import com.dorlafen.expression.ExpressionValues;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ConnectionUrls;
import com.dorlafen.global.Platform;
import java.io.InputStream;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Properties;
import com.dorlafen.e.Base64Util;
import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileManager;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.global.FileSource;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.StringCodec;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers that register statement sources by name and bind column, parameter and function
 * references in expressions to those sources or to a table's columns.
 * <p>
 * Static helpers that compile and execute update, insert and delete statements against a single
 * table.
 * <p>
 * Static helpers that execute statements (CREATE TABLE and VIEW, DECLARE and SET of variables),
 * merge row sets and export result sets as CSV.
 * <p>
 * Static helpers that export a result set as delimited text or as XML, and merge the rows of a
 * result set into a sorted ObjectList.
 */
public final class IndexMetadata {
    // Single-bit flag values.
    private static final int BIT_0 = 1;
    private static final int BIT_1 = 2;
    private static final int BIT_2 = 4;
    private static final int BIT_3 = 8;
    private static final int BIT_4 = 16;
    private static final int BIT_5 = 32;

    /**
     * The class holds only static helpers, so the constructor is private and no instance is made.
     */
    private IndexMetadata() {}

    /**
     * Throws when the source about to be bound repeats a name that an earlier FROM item already
     * put in names. An alias is checked on its own. Without an alias, the bare table name is
     * tested first, and only when it is already taken does the qualified key decide. Example:
     * after a.orders registered both orders and a.orders, binding b.orders finds orders taken but
     * b.orders free, so no error; binding plain orders a second time fails at once.
     */
    private static final void checkDuplicateDeclaration(QualifiedName name, ObjectIntHashMap names) throws SQLException {
        if (name.getAlias() != null) {
            if (names.get(name.getAlias()) >= 0) {
                // All duplicate cases share error code 212992. bindSource also tests this code,
                // but only on errors from createFilter, which is called after this check and
                // outside its try.
                throw SQLState.SQLException("Alias name " + name.getAlias()
                        + " has been declared more than one time in a same statement.", 212992);
            }
        } else if (names.get(name.getName()) >= 0) {
            // With no catalog and no schema, the bare name is the whole key, so finding it already
            // means a duplicate.
            if (name.getCatalog() == null && name.getSchema() == null) {
                throw SQLState.SQLException("Table name " + name.getName()
                        + " has been declared more than one time in a same statement.", 212992);
            } else if (name.getSchema() == null) {
                // Only the catalog is given, so the key is catalog.name, the same form
                // registerNames stores.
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
     * Stores every key under which later references may name this source, each mapping to slot
     * index. An alias overwrites any earlier owner of that key. The bare name uses putIfAbsent, so
     * the first source with that name keeps it. A qualified key is added only when a catalog or a
     * schema exists. Example: schema s and name t at slot 2 give t→2 (if free) and s.t→2. A source
     * with neither alias nor name registers nothing.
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
     * Maps a column's table qualifier to a slot in context.sources. It builds the same key shape
     * registerNames stored: alias, bare name, catalog.name, schema.name or catalog.schema.name.
     * The result is negative when no source claims the key.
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

        // Not found at this level, so each join's own name map is searched recursively. The slot
        // of the join that holds the table is returned, not the slot inside the join, so callers
        // address the join as one source.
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
     * Places FROM item identifier into sources[index] and registers its names in context.names.
     * The duplicate check runs first, so a repeated name fails before any table is opened. Sources
     * that are already built (table references, value cursors, pivots, derived tables) are stored
     * as they are. A JoinTable initializes its children first. Any other item is a QualifiedName
     * opened through the session state.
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
            table.initChildren(context, openMode, accessMode, options);
            // A join marked correlated keeps that mark only if one of its inner names already
            // exists in the outer map. When none does, the mark is cleared.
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
            // The inner names of an uncorrelated or unnamed join are exposed in the outer map, all
            // pointing at the join's slot. putIfAbsent keeps earlier outer sources as owners of
            // their names.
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
                // Only error code 212992 from this call leads to the fallback below; a failure
                // with any other code is rethrown as it is.
                sources[index] = context.session.state.createFilter(objectType, name, openMode, accessMode, true);
            } catch (SQLException e) {
                if (e.getErrorCode() != 212992)
                    throw e;

                // Fallback: the stored definition text for the name is looked up and the table is
                // opened from it. If there is no text, or opening fails in any way, the original
                // createFilter error is thrown, so the caller sees the first failure and not the
                // fallback's.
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
        // Registration comes after the slot is filled because registerNames reads alias and name
        // from sources[index]. Later FROM items then see this source in their duplicate check.
        IndexMetadata.registerNames(context.names, sources[index], index);
    }

    /**
     * Releases each source with the given options and clears its slot, so a second call on the
     * same array finds only nulls and does nothing. A null array is ignored.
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
     * A release error is swallowed so releaseAll can go on through the remaining sources; a null
     * source is skipped.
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
     * Binds a function whose result depends on the session or on a FROM source, and records in
     * list the slot it depends on. The start value -2147483545 is the code collectActions adds
     * when nothing else was collected, so functions not tied to a source report that code. The
     * method returns false only when silent is set and the work-area argument is out of range;
     * every other failure throws.
     */
    private static boolean resolveSpecialFunction(IntList list, SqlTable function, QueryContext context, boolean silent)
            throws SQLException {
        int index = -2147483545;
        switch (function.getFunctionId()) {
            // For these four ids the optional first argument picks a source. No argument means the
            // only source, when exactly one exists; a Number is a 1-based slot; anything else is
            // looked up as a name. Example: argument 2 selects sources[1], while no argument with
            // two sources leaves index negative and fails.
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
                if (identifier == null) {
                    if (context.sources.length == 1) {
                        index = 0;
                    }
                } else if (identifier instanceof Number) {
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
                // A name that resolves to an uncorrelated join is followed down through the join's
                // children until a non-join or correlated source is reached, so the function binds
                // to the table itself rather than to the join wrapper.
                if (source instanceof JoinTable && identifier != null && !(identifier instanceof Number)) {
                    while (source instanceof JoinTable && !((JoinTable) source).correlated) {
                        JoinTable join = (JoinTable) source;
                        int index2 = join.context.names.get(identifier);
                        source = join.context.sources[index2];
                    }
                }
                function.setResult(source);
                // Id 91 binds its result but resets index, so it adds no source dependency to
                // list. Id 90 also flags a FrameHolder's state as referenced.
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
            // Id 150 first tries the same SequenceFunction as id 149. If that throws and the call
            // has exactly two string arguments, it binds to the session state instead. With any
            // other argument count the original error is rethrown, and a non-string argument
            // raises its own error.
            case 150 :
                try{
                    function.setResult(new SequenceFunction(context.session.state, function.getFunctionId(), function.getArg(0)));
                }catch(SQLException e){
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
        // list is null when the caller is bindReferences, which needs only the binding and not the
        // dependency.
        if (list != null)
            addIndex(list, index);
        return true;
    }

    /**
     * Used for expressions bound outside a statement, such as defaults and index keys. Ids 66 and
     * 74 get the connection context as their result; every other id is left unchanged.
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
     * Resolves a column expression against one cached table, binds it to a filter built for that
     * column, and returns the column index or -1. A reference that is ColumnMetadata is looked up
     * by its column name only. Example: orders.id on table orders misses as a whole; its first
     * part equals the table name ignoring case, so the expression's source becomes id and the
     * lookup is repeated.
     */
    protected static int resolveColumnRef(ColumnExpression expr, ConnectionContext user, AbstractCachedTable table,
            QualifiedName finalValues) throws SQLException {
        ColumnSource name = expr.getReference() instanceof ColumnMetadata
                ? new ColumnSource(((ColumnMetadata) expr.getReference()).getColumnName())
                : expr.getColumnSource();
        int index = table.findIndex(name);
        if (index < 0 && name.size() > 1
                && table.getTableName().equalsIgnoreCase(name.get(0))) {
            // The shortened name stays on the expression even if the second lookup also misses.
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
     * Walks a default-value expression and binds its column references to table and its simple
     * functions to user. LazyValue wrappers are removed first. Object[] argument lists are visited
     * element by element, and node kinds not listed are left as they are. Any column that table
     * can't supply makes the default invalid and raises error 213249.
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
     * Binds an index's key expressions (before, and after when given) against the table behind
     * source, and reports each column to indexFile. The assignment inside the if both sets persist
     * and tests it: an AbstractTable is swapped for its store and counts as persistent.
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

        // The second expression is bound even when the first already returned true, because its
        // call stands on its own; resolved is true when either one reached a simple function.
        boolean resolved = bindIndexExpression(before, context, source, name, indexName, indexFile, finalValues, before,
                after);
        if (after != null)
            resolved |= bindIndexExpression(after, context, source, name, indexName, indexFile, finalValues, before, after);

        // When a function was bound and the source isn't persistent, one extra addColumn is made.
        // Its position argument is the source's column count, or getRowCount for a cached table.
        if (resolved && !persist) {
            int columns = source instanceof AbstractSqlResource ? ((AbstractSqlResource) source).getColumnCount()
                    : ((AbstractCachedTable) source).getRowCount();
            if (indexFile != null)
                indexFile.addColumn(source, columns, finalValues);
        }

    }

    /**
     * Recursive worker for bindExpression. Column references are resolved through a QueryPlanner's
     * lookupColumn or through resolveColumnRef, and each index found is passed to
     * indexFile.addColumn. A missing column throws 213249 naming the index and its expressions.
     * The result is true only when some node of the tree was a simple function.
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
                        // For function ids 222 and 224 a failed argument binding is not fatal: the
                        // error is dropped, and id 222 also gets the text U. Any other function
                        // rethrows it.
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
                // The non-short-circuit | makes both operands bind even when the left one already
                // returned true.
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
     * Finds the metadata for a possibly qualified column name. With two or more parts, the first
     * part is tried as a source name; a join receives the full name so it can match its own inner
     * qualifiers, any other source the name without its first part. If that fails, every source is
     * asked for the full name in slot order and the first hit wins. null means no source has the
     * column.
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

    /**
     * True when unresolved names may be tried in an enclosing query: the context is itself a
     * TableReference, or it is a cursor with an outerTable.
     */
    private static boolean hasOuterTable(QueryContext c) {
        return c instanceof TableReference || (c instanceof CursorState && ((CursorState) c).outerTable != null);
    }
    /**
     * Returns the enclosing reference; call it only after hasOuterTable returned true, since for
     * other context types the cast fails.
     */
    private static TableReference getOuterTable(QueryContext c) {
        if (c instanceof TableReference)
            return (TableReference) c;
        return ((CursorState) c).outerTable;
    }

    /**
     * Binds every name in an expression tree for statements that don't collect source
     * dependencies, such as INSERT values, DECLARE defaults and SET. Qualified columns copy their
     * descriptor from the owning source. An unresolved name is tried as a session value, then as a
     * column, then as a select-list alias, then as a new variable. Aggregates are rejected because
     * only SELECT may use them.
     */
    private static final void bindReferences(Object expression, QueryContext context) throws SQLException {
        if (expression instanceof RowAccessor) {
            // A parameter marker binds to the session's parameter list; nothing else is recorded,
            // since this method collects no dependencies.
            if (expression instanceof ParameterMarker) {
                ((ParameterMarker) expression).bind(context.session.parameters);
            } else if (expression instanceof ColumnMetadata) {
                ColumnMetadata column = (ColumnMetadata) expression;
                int index = findTableIndex(context, column);
                // A qualifier that names no local source is retried against the outer query's
                // context before it is reported as an invalid cursor name.
                if (index < 0) {
                    if (hasOuterTable(context)) {
                        bindReferences(column, getOuterTable(context).source);
                    } else
                        throw SQLState.SQLException("Invalid cursor name: " + column.getCursorName() + ".",
                                212992);
                } else {
                    // The owning source's column descriptor is copied into the reference, so later
                    // evaluation reads that column.
                    ColumnMetadata c = context.sources[index].getColumn(column.getColumnName());
                    if (c == null) {
                        throw SQLState.SQLException("Invalid column: " + column, 213249);
                    }
                    column.copyFrom((ColumnDescriptor) c);
                }
            } else if (expression instanceof ColumnExpression) {
                ColumnExpression expr = (ColumnExpression) expression;
                Object reference = expr.getReference();
                if (reference == null) {
                    // Session values are tried before columns, so a variable with the same name as
                    // a column wins.
                    Object value = context.session.state.getValueByName(expr.getColumnSource());
                    if (value != null) {
                        expr.setResolved(value);
                        return;
                    }

                    ColumnMetadata column = findColumn(expr.getColumnSource(), context);
                    if (column == null) {
                        // No column matched. A cursor with an alias index may bind the name to a
                        // select-list value; the checks below still run afterwards, and a later
                        // match replaces this binding.
                        if (context instanceof CursorState && ((CursorState) context).aliasIndex != null) {
                            CursorState cursor = (CursorState) context;
                            int i = cursor.aliasIndex.get(expr.getColumnSource());
                            if (i >= 0) {
                                expr.setResolved(cursor.aliasValues[i]);
                            }
                        }
                        // An expression without a default value becomes a newly declared variable
                        // when the session has a dictionary, and that variable is bound
                        // recursively.
                        if (expr.getDefaultValue() == null && context.session.dictionary != null) {
                            ParameterMarker var = context.session.declareVariable(expr.getColumnSource());
                            expr.setResolved(var);
                            bindReferences(var, context);
                        }
                        // isRequired raises the error even when a variable or an alias was bound
                        // above.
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
                // An aggregate reaches this method only outside SELECT, so it is refused with
                // error 270336.
                throw SQLState.SQLException("The aggregate function " + expression
                        + " can only be used in SELECT statement.", 270336);
            }
        } else if (expression instanceof Object[]) {
            Object[] nodes = (Object[]) expression;
            for (int i = 0; i < nodes.length; i++) {
                bindReferences(nodes[i], context);
            }
        } else if (expression instanceof AbstractValueList) {
            AbstractValueList nodes = (AbstractValueList) expression;
            for (int i = 0; i < nodes.size(); i++) {
                bindReferences(nodes.get(i), context);
            }
        }
    }

    /**
     * Appends expr to rowBuffer unless that very object (identity, not equals) is already there.
     * The scan runs from the end, so recently added items are found soonest.
     */
    private static final void addIfAbsent(Object expr, CursorState context) {
        for (int j = context.rowBuffer.size() - 1; j >= 0; j--) {
            if (context.rowBuffer.get(j) == expr)
                return;
        }
        context.rowBuffer.add(expr);
    }

  private static final int BIT_FLAGGED = 8;

  /**
   * Replaces the first direct reference to target inside node with replacement and returns true,
   * comparing by identity. Only one level is searched, except that a NestedExpression passes the
   * search on to its inner node. Arrays and lists are scanned from the end, so with duplicates the
   * last occurrence is replaced. The result is false when no slot held target.
   */
  private static final boolean replaceReference(Object node, Object target, RowAccessor replacement)
  {
    if ((node instanceof RowAccessor)) {
      while (node instanceof LazyValue)
        node = ((LazyValue)node).getSource();
      if ((node instanceof Identifier)) {
        Identifier identifier = (Identifier)node;
        // An identifier counts as a match when it is bound to target; it is rebound instead of
        // being replaced in its parent.
        if (identifier.getBound() == target) {
          identifier.bind(replacement);
          return true;
        }
      } else if ((node instanceof BinaryExpression)) {
        BinaryExpression binary = (BinaryExpression)node;
        if (binary.left == target) {
          binary.left = replacement;
          return true;
        }
        if (binary.right == target) {
          binary.right = replacement;
          return true;
        }
      } else if ((node instanceof FunctionCall)) {
        FunctionCall call = (FunctionCall)node;
        Object[] args = call.getArgs();
        for (int i = 0; i < args.length; i++) {
          if (args[i] == target) {
            call.setArg(i, replacement);
            return true;
          }
        }
      } else if ((node instanceof UnaryExpression)) {
        UnaryExpression unary = (UnaryExpression)node;
        if (unary.operand == target) {
          unary.operand = replacement;
          return true;
        }
      } else if ((node instanceof NestedExpression)) {
        return replaceReference(((NestedExpression)node).inner, target, replacement);
      }
    } else if ((node instanceof Object[])) {
      Object[] items = (Object[])node;
      for (int i = items.length - 1; i >= 0; i--) {
        if (items[i] == target) {
          items[i] = replacement;
          return true;
        }
      }
    } else if ((node instanceof AbstractValueList)) {
      AbstractValueList collection = (AbstractValueList)node;
      for (int i = collection.size() - 1; i >= 0; i--) {
        if (collection.get(i) == target) {
          collection.set(i, replacement);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gives a non-simple function call a shared LazyValue entry in the row source of the one frame
   * it depends on, and points parent at that entry so the value can be reused. Bit 0x20 marks a
   * nested run, so the resolve below can't come back here. Bit 0x10 allows a new entry to be
   * created when no equal one exists.
   */
  private static final void addScopeEntry(int flags, Object expression, Object parent, QueryContext context) throws SQLException {
    if ((flags & 0x20) != 0) {
      return;
    }
    // Bit 0x20 is set and 0x10 cleared for the inner resolve. Example: flags 0x12 become 0x32,
    // then 0x22 after 16 is subtracted.
    int resolveFlags = flags | 0x20;
    if ((resolveFlags & 0x10) != 0) {
      resolveFlags -= 16;
    }

    int[] actions = resolveOperand(new Object[] { expression }, 0, context, resolveFlags);
    // reduceActions returns a frame slot only when the call depends on exactly one source; all
    // other results are negative codes and end the method here.
    int frameIndex = reduceActions(actions);
    if ((frameIndex < 0) || (!(context.frames[frameIndex] instanceof FrameHolder))) {
      return;
    }

    RowSource rowSource = ((FrameHolder)context.frames[frameIndex]).getRowSource();
    LazyValue entry = null;
    if (rowSource.children != null) {
      for (int i = 0; i < rowSource.children.length; i++) {
        // Entries are matched with equals, so two structurally equal calls share one entry.
        if (expression.equals(rowSource.children[i])) {
          entry = rowSource.children[i];
          break;
        }
      }
    }
    // The call already sits inside its own entry; replacing it would make the entry point at
    // itself.
    if (entry == parent) {
      return;
    }

    // A new entry is created only when the caller passed 0x10, and the children array grows by one
    // each time.
    if ((entry == null) && ((flags & 0x10) != 0)) {
      entry = new LazyValue(expression, rowSource);
      if (rowSource.children == null) {
        rowSource.children = new LazyValue[] { entry };
      } else {
        rowSource.children = ((LazyValue[])ArrayUtils.append(rowSource.children, entry));
      }
    }

    if (entry != null) {
      replaceReference(parent, expression, entry);
    }
  }

  /**
   * Resolves every name in an expression tree and records in actions which sources the tree
   * depends on: a source slot for each column, plus negative codes for parameters, simple calls,
   * outer references and aggregates. lenient turns resolution failures into a false return instead
   * of an error, and every recursive call passes false straight up. path holds values already
   * followed through select-list aliases, and depth counts the recursion to catch cycles. Flag
   * bits: 0x1 allows aggregates, 0x2 requests column linking, 0x4 marks being inside an aggregate.
   */
  protected static final boolean resolveTree(IntList actions, AbstractValueList path, int flags, Object node, Object parent, QueryContext context, boolean lenient, int depth)
    throws SQLException
  {
    if ((node instanceof RowAccessor)) {
      if ((node instanceof Parameter)) {
        // A ? placeholder can be bound only when the connection carries parameter values; each
        // bound parameter adds the code -2147483546.
        if (context.connection.paramValues == null) {
          throw SQLState.SQLException("A sql with ? can not run directly.", 213250);
        }
        ((Parameter)node).bindValues(context.connection.paramValues);
        addToSet(actions, -2147483546);
      } else if ((node instanceof ColumnMetadata)) {
        ColumnMetadata column = (ColumnMetadata)node;

        // A qualified column adds its source slot. If no local source claims it but an outer query
        // exists, the outer-reference code -2147483543 is added instead.
        int frameIndex = findTableIndex(context, column);
        if (frameIndex < 0)
        {
          if (!hasOuterTable(context)) {
            if (lenient) {
              return false;
            }
            throw SQLState.SQLException(new StringBuffer().append("Invalid cursor name: ").append(column.getCursorName()).append(".").toString(), 212992);
          }

          frameIndex = -2147483543;
        }

        addToSet(actions, frameIndex);
      } else if ((node instanceof Identifier)) {
        Identifier identifier = (Identifier)node;

        // An unbound identifier is tried in this order: connection variable, column of a source,
        // select-list alias of this cursor, outer query, the special name level, and finally a new
        // parameter from the connection defaults.
        if (identifier.isUnbound()) {
          Object variable = context.connection.sqlConnection.getVariable(identifier.getName());
          // A variable binds at once and returns without recording any source for this node.
          if (variable != null) {
            identifier.bind(variable);
            return true;
          }

          ColumnMetadata cursor = findColumn(identifier.getName(), context);

          if (cursor == null)
          {
            // The name matches an alias in the select list. Its value expression is followed, and
            // path records the chain so a reference back to an earlier node is found.
            if (((context instanceof CursorState)) && (((CursorState)context).buffer != null)) {
              CursorState cursorState = (CursorState)context;
              int valueIndex = cursorState.buffer.indexOf(identifier.getName());
              if (valueIndex >= 0) {
                // path is shared through the recursion; a new list of five is made only at the
                // first alias hop.
                AbstractValueList visited = path == null ? new ObjectArrayList(5) : path;
                visited.add(cursorState.values[valueIndex]);
                for (int i = 0; i < visited.size(); i++) {
                  Object current = visited.get(i);
                  // A value that leads back to this node, or a chain nested too deep, is a circular reference
                  if ((node == current) || (((current instanceof Identifier)) && (node == ((Identifier)current).getBound())) || (((current instanceof Identifier)) && ((((Identifier)current).getBound() instanceof UnaryExpression)) && (node == ((UnaryExpression)((Identifier)current).getBound()).operand)) || (((current instanceof Identifier)) && (depth > 65)))
                  {
                    // For the error message, first and second name the two ends of the cycle: the
                    // node and its neighbour in visited, each replaced by its parent name when an
                    // identifier has one.
                    Object first = node;
                    int neighbour = i > 0 ? i - 1 : i + 1;
                    if (neighbour == visited.size()) neighbour--;
                    Object second = visited.get(neighbour);

                    if ((first == second) && ((first instanceof Identifier)))
                      second = ((Identifier)first).getParentName();
                    else {
                      if (((first instanceof Identifier)) && (((Identifier)first).getParentName() != null))
                        first = ((Identifier)first).getParentName();
                      if (((second instanceof Identifier)) && (((Identifier)second).getParentName() != null)) {
                        second = ((Identifier)second).getParentName();
                      }
                    }
                    throw SQLState.SQLException(new StringBuffer().append("Across reference: ").append(first).append(" and ").append(second).toString(), 213249);
                  }
                }
                if (((node instanceof Identifier)) && (((Identifier)node).getParentName() != null)) {
                  visited.add(node);
                }

                // The identifier is bound to the alias's value before that value is resolved, and
                // the value's dependencies go into the same actions list.
                identifier.bind(cursorState.values[valueIndex]);
                if (!resolveTree(actions, visited, flags, cursorState.values[valueIndex], cursorState.values, context, lenient, depth + 1))
                {
                  return false;
                }
              }
            }

            if (identifier.isUnbound())
            {
              // Still unbound: the outer query is tried with a fresh action list. On success the
              // outer table entry is flagged and the outer-reference code is added here.
              if (hasOuterTable(context)) {
                TableReference outer = getOuterTable(context);
                if (!resolveTree(new IntList(1), null, 0, node, parent, outer.source, lenient, depth + 1))
                {
                  return false;
                }
                outer.source.tableEntries[outer.index].flagged = true;
                addToSet(actions, -2147483543);
              } else if ((identifier.getName().equalsIgnoreCase("level")) && ((context instanceof CursorState)) && (((CursorState)context).levelHolder != null))
              {
                // The name level binds to one shared identifier per cursor's level holder, created
                // on first use with default 1, so every reference to level reads the same value.
                if (((CursorState)context).levelHolder.levelVariable == null) {
                  ((CursorState)context).levelHolder.levelVariable = new Identifier("level");
                  ((CursorState)context).levelHolder.levelVariable.setDefault(ValueConverter.fromInt(1));
                }
                if (((CursorState)context).levelHolder.levelVariable != identifier) {
                  identifier.bind(((CursorState)context).levelHolder.levelVariable);
                }
              } else {
                if (lenient) {
                  return false;
                }

                // A name with a parent qualifier, or any name when the connection has no defaults,
                // can't become a parameter. Text with an opening parenthesis after its first
                // character is reported as an unknown function (213251), anything else as an
                // unknown column or variable (213249).
                if ((identifier.getParentName() != null) || (context.connection.defaults == null)) {
                  if (identifier.getName().toText().indexOf('(') > 0) {
                    throw SQLState.SQLException(new StringBuffer().append("Invalid function or variable:").append(identifier.getName()).append(".").toString(), 213251);
                  }
                  throw SQLState.SQLException(new StringBuffer().append("Invalid column or variable: ").append(identifier).toString(), 213249);
                }

                // Otherwise the name becomes a connection parameter, and the parameter itself is
                // resolved so that its code is recorded.
                Parameter parameter = context.connection.createParameter(identifier.getName());
                identifier.bind(parameter);
                resolveTree(actions, path, flags, parameter, identifier, context, lenient, depth + 1);
              }
            }
          }
          else
          {
            // A column found by name binds the identifier and records the slot of the source that
            // owns it.
            identifier.bind(cursor);

            int frameIndex = findTableIndex(context, cursor);
            if (frameIndex < 0)
            {
              if (lenient) {
                return false;
              }
              throw SQLState.SQLException(new StringBuffer().append("Invalid cursor name: ").append(cursor.getCursorName()).append(".").toString(), 212992);
            }

            addToSet(actions, frameIndex);
          }
        } else {
          // An identifier bound earlier is resolved through its bound value, so its dependencies
          // are still counted.
          if (!resolveTree(actions, path, flags, identifier.getBound(), identifier, context, lenient, depth + 1)) {
            return false;
          }
        }

        // With 0x2 set and outside an aggregate, a column-bound identifier is linked into the
        // cursor; in that case context must be a CursorState for the cast.
        if (((flags & 0x2) != 0) && ((flags & 0x4) == 0)) {
          if ((identifier.getBound() instanceof ColumnMetadata)) {
            linkColumn(identifier, (CursorState)context);
          }
        }
      } else if ((node instanceof LazyValue)) {
        LazyValue lazy = (LazyValue)node;
        if (!resolveTree(actions, path, flags, lazy.getSource(), lazy, context, lenient, depth + 1))
        {
          return false;
        }
      } else if ((node instanceof FunctionCall)) {
        FunctionCall call = (FunctionCall)node;

        // Special calls bind through resolveSpecialFunction, which adds their source slot or the
        // constant code. Calls 67 and 107 are not linked as tables, even when linking is
        // requested.
        if (FunctionCall.isSpecialCall(call)) {
          if (!resolveSpecialFunction(actions, call, context, lenient)) {
            return false;
          }
          if (((flags & 0x2) != 0) && ((flags & 0x4) == 0))
          {
            if ((call.getFunctionId() != 67) && (call.getFunctionId() != 107))
            {
              linkTable(call, (CursorState)context);
            }
          }
        } else {
          if (!resolveTree(actions, path, flags, call.getArgs(), call, context, lenient, depth + 1))
          {
            return false;
          }
          // A simple call adds the code -2147483544 after its arguments; any other call may get a
          // shared scope entry through addScopeEntry.
          if (FunctionCall.isSimpleCall(call)) {
            addToSet(actions, -2147483544);
          } else {
            switch (call.getFunctionId()) {
            case 78:
            case 134:
              // Ids 78 and 134 receive the connection's current value as their result at bind
              // time.
              call.setResult(context.connection.sqlConnection.currentValue());
              break;
            default:
              break;
            }

            addScopeEntry(flags, call, parent, context);
          }
        }
      } else if ((node instanceof BinaryExpression)) {
        BinaryExpression binary = (BinaryExpression)node;

        if (!resolveTree(actions, path, flags, binary.left, binary, context, lenient, depth + 1))
        {
          return false;
        }
        if (!resolveTree(actions, path, flags, binary.right, binary, context, lenient, depth + 1))
        {
          return false;
        }

        // When a plain identifier of type 91, 92 or 93 is compared with a non-empty string
        // literal, the literal is replaced by Clock.convertText's result at bind time.
        if (((binary.left instanceof Identifier)) && (!(binary.left instanceof LazyValue)) && ((binary.right instanceof String)))
        {
          if (((String)binary.right).length() > 0) {
            switch (((Identifier)binary.left).getType()) {
            case 91:
            case 92:
            case 93:
              binary.right = Clock.convertText((String)binary.right);
              break;
            default:
              break;
            }
          }
        }
      } else if ((node instanceof UnaryExpression)) {
        UnaryExpression unary = (UnaryExpression)node;
        if (!resolveTree(actions, path, flags, unary.operand, unary, context, lenient, depth + 1))
        {
          return false;
        }
      } else if ((node instanceof NestedExpression)) {
        NestedExpression nested = (NestedExpression)node;
        if (!resolveTree(actions, path, flags, nested.inner, nested, context, lenient, depth + 1))
        {
          return false;
        }
      } else if ((node instanceof AggregateFunction)) {
        AggregateFunction aggregate = (AggregateFunction)node;
        // Aggregate rules, checked in this order: the context must be a SELECT cursor, the
        // aggregate must not sit inside another one (0x4), and the caller must allow aggregates
        // (0x1). Each violation raises 270336.
        if (!(context instanceof CursorState))
        {
          throw SQLState.SQLException(new StringBuffer().append("The aggregate function ").append(node).append(" can only be used in SELECT statement.").toString(), 270336);
        }

        if ((flags & 0x4) != 0)
        {
          throw SQLState.SQLException(new StringBuffer().append("The aggregate function ").append(aggregate).append(" is contained in other aggregate function.").toString(), 270336);
        }

        if ((flags & 0x1) == 0)
        {
          throw SQLState.SQLException(new StringBuffer().append("The aggregate function ").append(node).append(" can only be used in select-list, HAVING clause, and ORDER BY clause of SELECT statement.").toString(), 270336);
        }

        // The argument is resolved with 0x4 set, so a nested aggregate is caught. Kind 3 also adds
        // the outer-reference code, and every aggregate adds -2147483548.
        if (!resolveTree(actions, path, flags | 0x4, aggregate.getArgument(), aggregate, context, lenient, depth + 1))
        {
          return false;
        }
        if (aggregate.getKind() == 3) {
          addToSet(actions, -2147483543);
        }
        addToSet(actions, -2147483548);
        CursorState cursorState = (CursorState)context;
        // pageStore collects the aggregates of the cursor and is created on first use.
        if (cursorState.pageStore == null) cursorState.pageStore = new ObjectArrayList();
        int existing = cursorState.pageStore.indexOfNode(aggregate);
        // Reuse an aggregate already collected by pointing the parent at it
        if ((existing < 0) || (!replaceReference(parent, aggregate, (AggregateFunction)cursorState.pageStore.get(existing))))
        {
          // The aggregate is added when no equal one was stored, or when parent could not be
          // pointed at the stored one, for example when parent holds it deeper than
          // replaceReference searches.
          cursorState.pageStore.add(aggregate);
        }
      } else {
        // A TableEntry adds the outer-reference code only when an earlier outer resolution flagged
        // it.
        if ((node instanceof TableEntry)) {
          TableEntry entry = (TableEntry)node;
          if (entry.flagged) {
            addToSet(actions, -2147483543);
          }
        } else if ((node instanceof WrapperExpression)) {
          WrapperExpression wrapper = (WrapperExpression)node;
          if (!resolveTree(actions, path, flags, wrapper.getInner(), wrapper, context, lenient, depth + 1))
          {
            return false;
          }
        }
      }
    } else if ((node instanceof Object[])) {
      // Array elements keep the array's own parent, so any replacement made below targets the
      // enclosing node.
      Object[] items = (Object[])node;
      for (int i = 0; i < items.length; i++) {
        if (!resolveTree(actions, path, flags, items[i], parent, context, lenient, depth + 1))
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Resolves one operand in place and returns its sorted dependency codes. When the operand is a
   * select-list value (container is cursorState.values), flag 0x1 is set and an aggregate was
   * found, the slot is marked valid and the tree is resolved a second time with 0x2 so its columns
   * get linked.
   */
  private static int[] resolveOperand(Object container, int index, QueryContext context, int flags)
    throws SQLException {
    // container must be an Object[] or a ObjectArrayList; any other type fails the cast.
    Object operand = (container instanceof Object[]) ? ((Object[])container)[index] : ((ObjectArrayList)container).get(index);

    IntList actions = new IntList(context.frames.length);
    // lenient is false here, so any name that can't be resolved throws instead of returning false.
    resolveTree(actions, null, flags, operand, container, context, false, 0);
    if (((flags & 0x1) != 0) && (actions.contains(-2147483548))) {
      CursorState cursorState = (CursorState)context;
      if (cursorState.values == container) {
        cursorState.valid[index] = true;
        resolveTree(actions, null, flags | 0x2, operand, container, context, false, 0);
      }
    }

    return collectActions(actions);
  }

  /**
   * Normalizes a dependency list. An outer reference makes every other source slot irrelevant, an
   * empty list becomes the constant code -2147483545, and a parameter code is kept in every case.
   * The result is sorted ascending; since every code lies just above Integer.MIN_VALUE, the codes
   * come before every slot. Example: {2, 0, -2147483546} becomes [-2147483546, 0, 2], and {1,
   * -2147483543} becomes [-2147483543].
   */
  public static final int[] collectActions(IntList actions)
  {
    boolean hasParameter = actions.contains(-2147483546);

    actions.contains(-2147483545);
    if (actions.size() > 1) {
      actions.contains(-2147483544);
    }

    boolean hasOuterReference = actions.contains(-2147483543);
    if (hasOuterReference) {
      // Clearing also drops the parameter code; it is added back below from hasParameter.
      actions.clear();
    }
    if (hasOuterReference) {
      addToSet(actions, -2147483543);
    }

    if (actions.size() == 0) {
      addToSet(actions, -2147483545);
    }

    if (hasParameter) addToSet(actions, -2147483546);
    int[] result = actions.toArray();
    ArrayUtils.sort(result);
    return result;
  }

  // Reduces the sorted action codes to one frame index or a negative marker code
  public static final int reduceActions(int[] actions) {
    // Example traces: [1] returns 1; [0, 2] returns -2147483542 (more than one source);
    // [-2147483546, 3] returns -2147483541 (one source plus a parameter); [-2147483546] alone
    // returns the constant code -2147483545; [-2147483544] alone returns -2147483544, while
    // [-2147483544, 0] returns 0.
    int position = 0;

    boolean hasParameter = false;
    if (actions[position] == -2147483546) {
      position++;

      hasParameter = true;
      if (position >= actions.length) return -2147483545;
    }

    // A simple-call code is skipped so the slot after it decides; it is returned only when it
    // stands alone.
    if (actions[position] == -2147483544) {
      position++;
      if (position >= actions.length) return -2147483544;
    } else {
      if (actions[position] == -2147483543) {
        return -2147483543;
      }
    }

    if (actions[position] == -2147483545) {
      return -2147483545;
    }

    if (actions.length - 1 > position) {
      return -2147483542;
    }

    if (hasParameter) {
      return -2147483541;
    }

    return actions[position];
  }

  /**
   * Decides whether a comparison may become an index lookup. Operators 1036, 1037 and 1031 to 1034
   * pass outright. So do 1082 with an array on the left, 1078 and 1081 whose right array starts
   * with null, and 1071 when its length and element tests hold. Of the rest only 1093 and 1091 can
   * pass, and only under the connection settings tested below; every other operator returns false.
   */
  private static boolean isOperatorAllowed(BinaryExpression condition, QueryContext context) throws SQLException
  {
    if ((condition.operator == 1036) || ((condition.operator == 1082) && ((condition.left instanceof Object[]))) || (condition.operator == 1037) || (condition.operator == 1031) || (condition.operator == 1032) || (condition.operator == 1033) || (condition.operator == 1034) || ((condition.operator == 1078) && (((Object[])condition.right)[0] == null)) || ((condition.operator == 1081) && (((Object[])condition.right)[0] == null)) || ((condition.operator == 1071) && (((Object[])condition.right)[2] == null) && (((((Object[])condition.right).length == 5) && (((Number)((Object[])condition.right)[4]).intValue() >= 0)) || ((((Object[])condition.right).length == 7) && (((Object[])condition.right)[5] instanceof Parameter))))) {
      return true;
    }

    // Operator 1093 is refused in options mode 8.
    if ((condition.operator == 1093) && (context.connection.options.mode == 8)) {
      return false;
    }

    // Returns false for any other operator. It also returns false when the isolation is neither 0
    // nor 1 while autocommit is off, and for operator 1091 when options.flag is off in mode 2.
    if (((condition.operator != 1093) && (condition.operator != 1091)) || ((context.connection.sqlConnection.getTransactionIsolation() != 0) && (context.connection.sqlConnection.getTransactionIsolation() != 1) && (!context.connection.sqlConnection.getAutoCommit())) || ((condition.operator != 1093) && (!context.connection.options.flag) && (context.connection.options.mode == 2)))
    {
      return false;
    }

    return true;
  }

private static final int PAIR_SIZE = 2;

/**
 * Chooses the order in which the FROM sources are scanned, then renumbers every constraint's
 * source slots to match. Each source gets a priority value, lower meaning earlier, and
 * accumulateCost and applyGroupPenalty adjust it. Equality joins between two columns are grouped
 * into classes of columns that must be equal, so a constant known for one column can be carried to
 * the others. Runs only for a QueryContext2 with more than one node, and changes the ids and
 * indexes arrays of each PairArrays in place.
 */
private static void    reorderTables(QueryContext ctx,ObjectArrayList colInfo,ObjectArrayList distinctOperators,int mask) throws SQLException {	
	if (ctx.nodes.length>1 && ctx instanceof QueryContext2) {
	AbstractSqlResource[] n=ctx.nodes;
	
	int[] pos=new int[n.length];
	for (int i=0;i<pos.length;i++) {	
		   // The base priority keeps the written order as tie-breaker, 200 apart per slot. Joins
		   // move 80000 earlier, a TableSource without an index 200000000 earlier, and a table
		   // with a key 300 earlier. Example: slot 1, a TableSource without an index, starts at
		   // 600000200 - 200000000 = 400000200.
		   pos[i]=600000000+i*200;
		   if (n[i] instanceof JoinTable) {
			  pos[i]-=80000;
		   }
		   else
		   if (n[i] instanceof TableSource) {
			   TableSource bm=(TableSource)n[i];
			   if (!bm.scan.indexed)
				  pos[i]-=200000000;
			   if (bm.scan.table.definition.key!=null) {
				  pos[i]-=200;
				  pos[i]-=100;
			   }
		   }
		   else
		   if (n[i] instanceof FrameHolder) {
		   }
	}
	
	boolean trust=false;
	BaseCache joins=null;
	// First pass: any constraint that touches two or more sources sets trust. A plain equality
	// between exactly two single-slot sides puts both sides' texts into one class in joins; a
	// class is an IntList of constraint positions, shared by every text key that belongs to it.
	for (int i=0;i<distinctOperators.size();i++) {
		PairArrays d=(PairArrays)distinctOperators.get(i);
		if (d.indexes==null) continue;
		int index=0;
		// a leading -2147483546 marks a join entry and is skipped
		if (d.ids[index]==-2147483546) index=1;		
		// The comparison with != false reads the same as d.ids[index] >= 0; a nonnegative first
		// slot that isn't the last one means the constraint spans sources.
		if (d.ids[index]>=0!=false && index!=d.ids.length-1) {
			trust=true;			
			// Only equalities (1036) between one column of each of two sources form classes; a
			// CallEntry whose right operand is a ResultValues is left out.
			if (d.ids.length-index==2 && d.values.length==2 && d.indexes[0].length==1 && d.indexes[1].length==1 && colInfo.get(i) instanceof ColumnSource && ((ColumnSource)colInfo.get(i)).opcode==1036 && !(colInfo.get(i) instanceof CallEntry && ((CallEntry)colInfo.get(i)).rightOperand instanceof ResultValues)) {
	             if (joins==null)
					joins=new BaseCache(10,true);
				 IntList o=(IntList)joins.get(d.names[0]);
				 IntList existing2=(IntList)joins.get(d.names[1]);
				 IntList existing=null;
				 // Classes are merged here. Two unknown sides create a shared list; one known side
				 // lends its list to the other; two different lists are merged into existing2, and
				 // every key that pointed at o is repointed. Example: x=y, then y=z, then z=w all
				 // end in one list of three positions.
				 if (o==existing2) {
					 if (o==null) {
						 existing=new IntList();
						 joins.put(d.names[0],existing);
						 joins.put(d.names[1],existing);
					 }
					 else
						 existing=o;
				 }
				 else {
					 if (existing2==null) {
						 existing=o;
						 joins.put(d.names[1],existing);
					 }
					 else {
						 existing=existing2;
						 joins.put(d.names[0],existing);						
						 if (o!=null) {
							existing.addAll(o);
							Object[] a=joins.keys();
							for (int j=0;j<a.length;j++)
								if (joins.get(a[j])==o)
									joins.put(a[j],existing);
						 }
					 }						 
				 }
				 existing.add(i);
			}
		}
	}
	
	// Second pass: an equality between a column and an operand with no source slot pins that
	// column. Its class is removed from joins, the value v is carried into each constraint of the
	// class that has a side already pinned, and that constraint is rebuilt by buildOperand so it
	// can serve as a lookup. Example: a=5 with class {a=b, b=c} turns a=b into 5=b, pins b, then
	// turns b=c into 5=c.
	if (joins!=null)
	for (int i=0;i<distinctOperators.size();i++) {
		PairArrays d=(PairArrays)distinctOperators.get(i);
		if (d.indexes==null) continue;
		int index=0;
		if (d.ids[index]==-2147483546) index=1;		
		if (d.ids[index]>=0!=false && index==d.ids.length-1 && d.values.length==2 && d.indexes[0].length==1 && d.indexes[1].length==1 && (d.indexes[0][0]>=0 && d.indexes[1][0]<0 || d.indexes[0][0]<0 && d.indexes[1][0]>=0) && colInfo.get(i) instanceof ColumnSource && ((ColumnSource)colInfo.get(i)).opcode==1036 && !(colInfo.get(i) instanceof CallEntry && ((CallEntry)colInfo.get(i)).rightOperand instanceof ResultValues)) {
		   IntList existing=null;
		   Object v=null;
		   BaseCache a=new BaseCache(10,true);

		   // The side with a source slot is the column; its class is taken from joins under its
		   // text, and the other operand becomes v.
		   if (d.indexes[0][0]>=0) {
			   existing=(IntList)joins.remove(d.names[0]);
			   if (existing!=null) {
				   ColumnSource cs=(ColumnSource)colInfo.get(i);
				   v=cs.rightOperand;
				   a.put(d.names[0],cs);
			   }
		   }
		   else {
			   existing=(IntList)joins.remove(d.names[1]);
			   if (existing!=null) {
				   ColumnSource cs=(ColumnSource)colInfo.get(i);
				   v=cs.leftOperand;
				   a.put(d.names[1],cs);
			   }
		   }
		   if (existing!=null) {
    			 for (int j=0;j<existing.size();j++) {
    				 int p=existing.get(j);
    				 ColumnSource cs=(ColumnSource)colInfo.get(p);
    				 PairArrays ds=(PairArrays)distinctOperators.get(p);
    				 // A constraint whose left text is pinned gets v as its left operand and pins
    				 // its right text; the mirror case pins the left text.
    				 if (a.get(ds.names[0])!=null) {
    					 a.put(ds.names[1],cs);
    		    		 cs.leftOperand=v;
    				 }
    				 else
        			 if (a.get(ds.names[1])!=null) {
        				 a.put(ds.names[0],cs);
        				 cs.rightOperand=v;
       				 }
        			 else
        				continue;
    				 
    				 distinctOperators.set(p,buildOperand(ctx,colInfo.get(p),resolveOperand(colInfo,p,ctx,32),mask));
    				 existing.removeAt(j);
 					 // Restarting at -1 scans the class again after each rewrite, because pinning
 					 // one column can enable constraints already passed.
 					 j=-1;
    				}
    			// An emptied class is removed under every key that still maps to it.
    			if (existing.size()==0) {
    				Object[] c=joins.keys();
    				for (int j=0;j<c.length;j++)
    					if (joins.get(c[j])==existing)
    						joins.remove(c[j]);
    			}				
				}
		}				 
	}				 
	
	// A records which sources already got the one-time 200000000 boost in accumulateCost; s[i]
	// lists the sources related to i through multi-source constraints; free holds the constraint
	// positions already costed with their class.
	boolean[] A=new boolean[n.length];
	
	
	IntList free=trust?new IntList():null;
	IntList[] s=trust?new IntList[n.length]:null;
	
	ObjectArrayList o=joins==null?null:new ObjectArrayList();
	IntList[] existing=null;
	if (joins!=null) {
		// Several keys share one class list, so each distinct list is gathered once.
		if (joins.size()>0) {
			Object[] keys=joins.keys();
			for (int i=0;i<keys.length;i++) {
				IntList key=(IntList)joins.get(keys[i]);
				if (o.find(key)<0)
					 o.add(key);
			}
		}
		existing=new IntList[o.size()];
		for (int i=0;i<existing.length;i++) {
			 existing[i]=new IntList();
			 IntList key=(IntList)o.get(i);
			 // A2 is new for each class, so within one class each source gets the 50-point bonus
			 // at most once. existing[i] collects the sources the class touches, and each of them
			 // is related to all the others.
			 boolean[] A2=new boolean[n.length];
			 for (int j=0;j<key.size();j++) {
				 int m=key.get(j);
				 accumulateCost(pos,A,A2,s,colInfo,distinctOperators,m);
				 free.add(m);
			     PairArrays c=(PairArrays)distinctOperators.get(m);
			     for (int t=0;t<c.ids.length;t++)	
			    	 if (c.ids[t]>=0!=false && existing[i].indexOf(c.ids[t])<0)
			    		 existing[i].add(c.ids[t]);
			 }
			 for (int j=0;j<existing[i].size();j++) {
				 int m=existing[i].get(j);
				 if (s[m]==null)
					 s[m]=new IntList();
				 s[m].addAll(existing[i]);
			 }
		}
	}
	// Constraints not costed as part of a class are costed alone, without the per-class limit.
	for (int i=0;i<distinctOperators.size();i++)
	if (free==null || free.indexOf(i)<0)
		accumulateCost(pos,A,null,s,colInfo,distinctOperators,i);
	
	// applyGroupPenalty runs for every position but the last, each time on the order as it stands
	// after the previous call.
	if (s!=null)
	for (int i=0;i<n.length-1;i++) 
    	applyGroupPenalty(i,pos,s);	
		
	// CostBuckets groups slots by equal priority value. When values collide, the distinct values
	// are used and each value then yields its whole group. id maps an old slot to its new
	// position, and f records whether any slot moves.
	CostBuckets  g=new CostBuckets(n.length);
	for (int i=0;i<n.length;i++) 
		g.add(pos[i],i);
	if (g.size()!=n.length) {
	    pos=g.toArray(); 
	}	
	ArrayUtil.sort(pos);
	int[] id=new int[n.length];
	boolean f=false;
    int j=0;
    for (int i=0;i<pos.length;i++) {
	  IntList list=g.groupOf(pos[i]);
	  for (int k=0;k<list.size();k++) {
		  if (list.get(k)!=j)
			  f=true;
		  id[list.get(k)]=j++;
	  }
	}
	
	QueryContext2 g1=(QueryContext2)ctx;
	// Only when the order changed: in each class the source scanned first keeps its own column.
	// Constraints naming it supply v from its side and leave the class, and the remaining
	// constraints are rewritten against v.
	if (f) {
		if (joins!=null) {
			 for (int i=0;i<existing.length;i++) {
				 int t=-1;
				 for (int k=0;k<existing[i].size();k++) {
					 // t is the source of the class with the smallest new position.
					 if (t<0 || id[t]>id[existing[i].get(k)])
						 t=existing[i].get(k);
				 }
				 IntList list=(IntList)o.get(i);

				 Object v=null;
				 for (int k=0;k<list.size();k++) {
					 int p=list.get(k);
					 PairArrays c=(PairArrays)distinctOperators.get(p);
					 // A constraint that names t after its first slot gives v, the operand on t's
					 // side, and leaves the class together with its sources.
					 if (ArrayUtils.indexOf(c.ids,t)>0) {
						 ColumnSource cs=(ColumnSource)colInfo.get(p);
						 if (c.indexes[0][0]==t) {
							 v=cs.leftOperand;
						 }
						 else
							 v=cs.rightOperand;
						 for (int j2=0;j2<c.ids.length;j2++)
							 if (c.ids[j2]>=0)
								 existing[i].removeValue(c.ids[j2]);
						 list.removeAt(k);
						 k--;
					 }
				 }
				 if (v!=null) {
					 for (int k=0;k<list.size();k++) {
						 int p=list.get(k);
						 PairArrays c=(PairArrays)distinctOperators.get(p);
						 ColumnSource cs=(ColumnSource)colInfo.get(p);
						 // A constraint with one side no longer pending has that side replaced by
						 // v, its other source is taken out of the pending set, and the constraint
						 // is rebuilt; scanning restarts from the first entry.
						 if (!existing[i].contains(c.indexes[0][0]) || !existing[i].contains(c.indexes[1][0])) {
							 if (existing[i].contains(c.indexes[1][0])) {
								 cs.leftOperand=v;
								 existing[i].removeValue(c.indexes[1][0]);
						     } 
							 else {
								 cs.rightOperand=v;
								 existing[i].removeValue(c.indexes[0][0]);
							 }	    
							 distinctOperators.set(p,buildOperand(ctx,colInfo.get(p),resolveOperand(colInfo,p,ctx,32),mask));
							 list.removeAt(k);
							 k=-1;
						 }
					 }
				 }
			 }
		}	
		
		// Every constraint's slot numbers are remapped to the new order and sorted again, so the
		// last id stays the highest slot, which fillPlan treats as the join slot.
		for (int i=0;i<distinctOperators.size();i++) {
			PairArrays pf=(PairArrays)distinctOperators.get(i);
			ArrayUtil.remapValues(pf.ids,id);
			ArrayUtil.sort(pf.ids);
			ArrayUtil.remapNested(pf.indexes,id);
			ArrayUtil.sortNested(pf.indexes);
		}
		
		// The plan and the node array are permuted with the same id map: node i moves to position
		// id[i].
		g1.plan.reduceActions(id);
		AbstractSqlResource[] n1=new AbstractSqlResource[n.length];
		for (int i=0;i<n.length;i++)	
			n1[id[i]]=g1.nodes[i];
		for (int i=0;i<n.length;i++)	
			g1.nodes[i]=n1[i];
	} 
	}
}

/**
 * Lowers the priority of the sources a constraint can serve. A source with a usable lookup (size
 * positive, bit 0x80 clear) becomes cheaper and, the first time, is pushed 200000000 later in the
 * order. Constraints without indexes were refused by buildOperand and add nothing.
 */
private static void    accumulateCost(int[] pos,boolean[] A,boolean[] a2,IntList[] s,ObjectArrayList colInfo,ObjectArrayList distinctOperators,int j) {
	PairArrays c=(PairArrays)distinctOperators.get(j);
	if (c.indexes==null) return;
	int index=0;
	if (c.ids[index]==-2147483546) index=1;		
	if (c.ids[index]>=0!=false) {
		// Single-source constraint on slot f. Comparing two columns of f gives only 100. Otherwise
		// it gives 200, plus a weight for the first usable side by operator: 1036 and 1037 10000,
		// 1071 9000, 1081 8000, other comparisons 5000, non-comparisons 10000. Bit 4 adds 3000,
		// else bit 2 adds 4000, else bit 8 adds 100. Example: 1036 with bit 2 lowers pos[f] by 200
		// + 14000, then the first boost adds 200000000.
		if (index==c.ids.length-1) {
			int f=c.ids[index];
			if (c.indexes.length==2 && ArrayUtils.indexOf(c.indexes[0],f)>=0 && ArrayUtils.indexOf(c.indexes[1],f)>=0) {
				pos[f]-=100;			
			}
			else {
				pos[f]-=200;			    
				for (int j2=0;j2<c.names.length;j2++) 
					if (c.sizes[j2]>0 && (c.sizes[j2]&128)==0) {
					   int s2=10000;
					   if (colInfo.get(j) instanceof ColumnSource) {
						   switch (((ColumnSource)colInfo.get(j)).opcode) {
						     case 1036:
							 case 1037:
								 break;
							 case 1071:
								 s2=9000;
								 break;
							 case 1081:
								 s2=8000;
								 break;
							 default:
								 s2=5000;	 	 
						   }
					   }
					   if ((c.sizes[j2]&4)!=0) 
						   s2+=3000;
					   else
					   if ((c.sizes[j2]&2)!=0) {
						   s2+=4000;
					   }
					   else
					   if ((c.sizes[j2]&8)!=0) 
						   s2+=100;
					   
					   pos[f]-=s2;
					   if (!A[f]) {
						  A[f]=true;
						  pos[f]+=200000000;
					   }
					   break;
					}					
			}			   
		}
		else {
			// Multi-source constraint. Outside a class (a2 null), every involved source gets the
			// involved slots put at the front of its related list. Then each side with a usable
			// lookup lowers its first non-parameter slot by 50, once per class when a2 is given.
			for (int i2=index;i2<c.ids.length;i2++) {						 
				if (a2==null) {
				  if (s[c.ids[i2]]==null)
					  s[c.ids[i2]]=new IntList();
				  s[c.ids[i2]].insertRange(0,c.ids,index,c.ids.length-index);			
				}
			}
			for (int i2=0;i2<c.sizes.length;i2++) {
			   int n=0;
			   if (c.indexes[i2][n]==-2147483546)
				   n=1;
			   if (c.sizes[i2]>0 && (c.sizes[i2]&128)==0) {
				  int x=c.indexes[i2][n]; 
				  if (a2==null || !a2[x]) {
				     pos[x]-=50;
				     if (a2!=null)
				        a2[x]=true;
				  }
				  if (!A[x]) {
					  A[x]=true;				      
					  pos[x]+=200000000;
				  }
			   }
		    }
			
		}			  
	}
}

/**
 * Walks the sources in current priority order, lowering each by 300 until the position numbered
 * source is reached. There the sources related to that slot, other than itself, are lowered by 30
 * and the walk stops. The first source+1 sources move together and keep their order, while
 * partners of the chosen one move closer. Example: source 0 lowers only the earliest slot by 300
 * and its partners by 30.
 */
private static final void applyGroupPenalty(int source,int[] priority,IntList[] s) {
	CostBuckets  g=new CostBuckets(priority.length);
	for (int i=0;i<priority.length;i++)	
	  	g.add(priority[i],i);
	int[] o=g.toArray();
	ArrayUtil.sort(o);
	int j=0;
	for (int i=0;i<o.length;i++) {
	IntList list=g.groupOf(o[i]);
	for (int ig=0;ig<list.size();ig++) {
		priority[list.get(ig)]-=300; 
	if (j==source) {
		IntList o2=s[list.get(ig)];
		if (o2!=null) {
			for (int j2=0;j2<o2.size();j2++)
				if (list.get(ig)!=o2.get(j2))
			priority[o2.get(j2)]-=30;
		}
		return;
	}
	j++;
	}}
}

/**
 * Renders o as SQL text with the source's alias cleared, so lookups are keyed by the real name.
 * The alias is restored in finally, even if rendering throws.
 */
protected static String   toSqlText(AbstractSqlResource n,Object o) throws SQLException {
	   String alias=n.getAlias();
	   if (alias!=null)
		   n.setAlias(null);
	   try {
	     return ColumnMetrics.appendTo(new StringBuffer(),o).toString();
	   }
	   finally {
	     if (alias!=null)
	         n.setAlias(alias);
	   }
}

/**
 * Analyzes one constraint for planning. ids are its sorted dependency codes and values its
 * operands (two for a comparison, one otherwise). indexes holds each operand's own codes, names
 * each operand's SQL text, and sizes what the owning source reports from executeWithParams. A
 * comparison the operator rules refuse comes back with only ids set, and callers take indexes ==
 * null as not usable.
 */
private static PairArrays buildOperand(QueryContext ctx,Object constant,int[] ids,int flags) throws SQLException {
	PairArrays sqlResult=new PairArrays();
	int sqlType=1036;
	sqlResult.ids=ids;	
	
    int index2=0;
    
    if (constant instanceof LazyValue)
    	constant=((LazyValue)constant).getSource();
    
	if (constant instanceof ColumnSource) {
		ColumnSource cs=(ColumnSource)constant;
		
		if (!isOperatorAllowed(cs,ctx))
			return sqlResult;
		
		
		Object left=cs.leftOperand;
		if (left instanceof LazyValue)
			left=((LazyValue)left).getSource();
		
		Object right=cs.rightOperand;
		if (right instanceof LazyValue)
			right=((LazyValue)right).getSource();
		
			
	    sqlResult.values=new Object[]{left,right};
	    sqlType=cs.opcode;
    	// index2 notes a leading parameter code, which forces the full parameter array below.
    	if (sqlResult.ids[0]==-2147483546) index2=1;
	}
	else
		sqlResult.values=new Object[]{constant};
	sqlResult.indexes=new int[sqlResult.values.length][];
	sqlResult.names=new String[sqlResult.values.length];
	sqlResult.sizes=new int[sqlResult.values.length];
	
	for (int i=0;i<sqlResult.values.length;i++)		
		sqlResult.indexes[i]=resolveValueOperand(sqlResult.values,i,ctx,32);	
	
	// Operands that end on the same slot compare two columns of one source and are not offered as
	// lookups; otherwise each side is offered to its own source.
	if (sqlResult.indexes.length!=2 || sqlResult.indexes[0][sqlResult.indexes[0].length-1]!=sqlResult.indexes[1][sqlResult.indexes[1].length-1])
	for (int i=0;i<sqlResult.values.length;i++)		
	{
	   int nodeIndex=nodeIndexOf(sqlResult.indexes[i]);
	   
	   if (nodeIndex<0 || nodeIndex>=ctx.nodes.length)
		   continue;
	   
	   OpenOptions options2=ctx.args.options;

	   // With options flag bit 8 and a kind other than 10, a column expression of type 12 is not
	   // offered.
	   if ((options2.flags&8)!=0 && options2.kind!=10 && sqlResult.values[i] instanceof ColumnExpression && ((ColumnExpression)sqlResult.values[i]).getType()==12)
		   continue;
	   
	   sqlResult.names[i]=toSqlText(ctx.nodes[nodeIndex],sqlResult.values[i]);
	   // Parameters are passed only when needed. None go for a constraint with mode 0, no
	   // parameter code, limit up to 60000 and a source other than TableSource; otherwise the
	   // operand and the options go along.
	   sqlResult.sizes[i]=ctx.nodes[nodeIndex].executeWithParams(sqlType,sqlResult.names[i],flags==0 && index2==0 && options2.limit<=60000 && !(ctx.nodes[nodeIndex] instanceof TableSource)?null:new Object[]{sqlResult.values[i],options2});
	}		
	
	return sqlResult;
}

	private static final int BIT_MULTI  = 1 << 1;

	/**
	 * Builds the per-source plan for WHERE constraints. Each constraint is analyzed by
	 * buildOperand, each source may collect its own keys, and reorderTables may change the order.
	 * Then each constraint lands in at most one place at [tableIndex][joinIndex]: postponed (no
	 * source), prefills, backSteps (a lookup CallEntry that replaces it in constraints) or steps
	 * (a row filter). Returns whether any constraint had a leading parameter code.
	 */
	private static boolean fillPlan(QueryContext context, ObjectArrayList constraints,
			IntList postponed, ValueArray prefills, IntList[][] steps, IntList[][] backSteps, boolean trackingSet, int mode
			) throws SQLException {
		// Bit 1 of mode marks a multi-source query and is passed on to buildOperand and
		// collectKeys.
		if (context.sources.length > 1) mode |= 1;
		ObjectArrayList plan = new ObjectArrayList(constraints.size());
		for (int i = 0; i < constraints.size(); i++) {
			Object obj = constraints.get(i);
			plan.add(buildOperand(context, obj, resolveOperandSlots(constraints, i, context, 16), mode));
		}

		int tableCount = context.sources.length;
		for (int sourceIndex = 0; sourceIndex < tableCount; ++sourceIndex) {
			context.sources[sourceIndex].collectKeys(sourceIndex, constraints, plan, mode, context.settings.options.ordered, trackingSet);
		}

		if (trackingSet) reorderTables(context, constraints, plan, mode);

		for (int sourceIndex = 0; sourceIndex < tableCount; ++sourceIndex) {
			steps[sourceIndex] = IntList.createArray(tableCount, plan.size());
			backSteps[sourceIndex] = IntList.createArray(tableCount, plan.size());
		}

		boolean outerArea = false;
		for (int k = 0; k < plan.size(); ++k) {
			int prefix = 0;
			ConstraintInfo ci = (ConstraintInfo) plan.get(k);
			// outerArea becomes true once any constraint has a leading parameter code; that code
			// is skipped through prefix.
			if (ci.ids[0] == -2147483546) {
				outerArea = true; ++prefix;
			}
			// The same code normalization as bindItems: a simple-call code means slot 0, and an
			// outer reference means the last source, or the last two when there are several.
			if (ci.ids[prefix] == -2147483544) {
				ci.ids[prefix] = 0;
			} else if (ci.ids[prefix] == -2147483543) {
				if (tableCount == 1) {
					ci.ids[prefix] = tableCount - 1;
				} else {
					ci.ids = new int[] { tableCount - 2, tableCount - 1 };
				}
			}
			// A constraint with no source is postponed and ends in ColumnList.selected.
			if (ci.ids[prefix] == -2147483545) {
				postponed.add(k); continue;
			}
			// joinIndex is the innermost source the constraint needs; tableIndex is one past the
			// next innermost, or 0. Example: ids [0, 2] give tableIndex 1 and joinIndex 2, so the
			// constraint is filed at [1][2].
			int joinIndex = ci.ids[ci.ids.length - 1];
			int tableIndex = 0;
			if (ci.ids.length - 1 > prefix) {
				tableIndex = ci.ids[ci.ids.length - 2] + 1;
			} else if (context.sources[joinIndex] instanceof ConditionFilter) {
				boolean yes = true;
				if (ci.indexes != null && ci.values.length == 2) {
					int[] indexes0 = ci.indexes[0];
					if (indexes0[indexes0.length - 1] != ci.indexes[1][ci.indexes[1].length - 1]) {
						ColumnSource next = (ColumnSource) constraints.get(k);
						ConditionFilter join = (ConditionFilter) context.sources[joinIndex];
						yes = !join.accepts(next);
					}
				}
				if (!yes) continue;
			}

			// Create lookup call
			boolean found = false;
			if (ci.indexes != null) {
				if (ci.sizes.length == 1) {
					// A single-operand constraint becomes a lookup when its source reports a
					// positive size without bit 0x80, or bit 0x80 together with an earlier source
					// or an outer query. Unless it is already a CallEntry, it is wrapped in one
					// with operator 1036 against TRUE.
					boolean available = 
							((ci.sizes[0] > 0 && (ci.sizes[0] & 0x80) == 0) || ((ci.sizes[0] & 0x80) != 0 && (joinIndex > 0 || hasOuterTable(context)))
							);
					if (available) {
						found = true;
						// add forward lookup
						if (ci.values[0] instanceof CallEntry) {
							constraints.set(k, ci.values[0]);
						} else {
							constraints.set(k, new CallEntry(0, 1036, ci.values[0], Boolean.TRUE, ci.names[0], mode));
						}
					}
				} else {
					ColumnSource opnode = (ColumnSource) constraints.get(k);
					if (ci.indexes[0][ci.indexes[0].length - 1] != ci.indexes[1][ci.indexes[1].length - 1]) {
						int size1 = ci.sizes[0];
						int size2 = ci.sizes[1];
						int tableIndex1 = ci.indexes[0][ci.indexes[0].length - 1];
						int tableIndex2 = ci.indexes[1][ci.indexes[1].length - 1];

						// For a two-operand comparison the left side is tried first and must live
						// on joinIndex; the right side is the backward case and marks the node
						// resolved. If neither fits, but the query had a parameter code and the
						// left side also starts with one, the constraint goes to prefills for this
						// source instead of steps.
						boolean available = 
								((size1 > 0 && (size1 & 0x80) == 0) || ((size1 & 0x80) != 0 && (joinIndex > 0 || hasOuterTable(context)))
								) && tableIndex1 == joinIndex;
						if (available) {
							found = true;
							// add forward lookup
							if (opnode instanceof CallEntry) {
								constraints.set(k, opnode);
							} else {
								Object leftNode = opnode.left;
								Object rightNode = opnode.right;
								if (opnode.left instanceof LazyValue) {
									leftNode = ((LazyValue) opnode.left).getSource();
								}
								if (opnode.right instanceof LazyValue) {
									rightNode = ((LazyValue) opnode.right).getSource();
								}
								constraints.set(k, new CallEntry(0, opnode.operator, leftNode, rightNode, ci.names[0], mode));
							}
						} else {
							available = ((size2 > 0 && (size2 & 0x80) == 0) || ((size2 & 0x80) != 0 && (joinIndex > 0 || hasOuterTable(context)))
									) && tableIndex2 == joinIndex;
							if (available) {
								found = true;
								// add backward lookup
								opnode.markResolved();
								Object leftNode = opnode.left;
								Object rightNode = opnode.right;
								if (opnode.left instanceof LazyValue) {
									leftNode = ((LazyValue) opnode.left).getSource();
								}
								if (opnode.right instanceof LazyValue) {
									rightNode = ((LazyValue) opnode.right).getSource();
								}
								constraints.set(k, new CallEntry(0, opnode.operator, leftNode, rightNode, ci.names[1], mode));
							} else if (outerArea && joinIndex == tableIndex && tableIndex1 == joinIndex && ci.indexes[0][0] == -2147483546) {
								prefills.record(joinIndex, k); continue;
							}
						}
					}
				}
			}

			// Lookups go to backSteps, which become reverseKeys; everything else goes to steps,
			// which become forwardKeys and are tested row by row in fillCell.
			if (found) {
				backSteps[tableIndex][joinIndex].add(k);
			} else {
				steps[tableIndex][joinIndex].add(k);
			}
		}
		return outerArea;
	}

	/**
	 * Produces the ColumnList used at run time. forwardKeys and reverseKeys are count by count
	 * matrices of constraint positions, entries the rewritten constraints, selected the
	 * constraints without a source, and extra the prefills. With no constraints the matrices stay
	 * empty. A single Boolean constraint returns early: FALSE sets noMatch, TRUE plans nothing.
	 */
	protected static ColumnList buildPlan(ObjectArrayList targetConstraints, QueryContext coreParser,
			boolean trackingSet, int mode
			) throws SQLException {
		int count = coreParser.sources.length;
		ColumnList result = new ColumnList();
		result.forwardKeys = new int[count][count][];
		result.reverseKeys = new int[count][count][];
		
		if (targetConstraints != null && targetConstraints.size() != 0) {
			if (targetConstraints.size() == 1 && targetConstraints.get(0) instanceof Boolean) {
				result.noMatch = !((Boolean) targetConstraints.get(0)).booleanValue();
				return result;
			}

			IntList postponed = new IntList(targetConstraints.size());
			ValueArray prefills = new ValueArray(count);
			IntList[][] steps = new IntList[count][];
			IntList[][] backSteps = new IntList[count][];
			result.changed = fillPlan(coreParser, targetConstraints, 
				postponed, prefills, 
				steps, backSteps, trackingSet, mode);
			
			// Steps of the first table that are not allowed there move to their own table
			for (int t = 1; t < count; ++t) {
				// Walking from the end keeps the remaining positions valid while removeAt shrinks
				// the list.
				if (steps[0][t] != null) {
					IntList array = steps[0][t];
					for (int n = array.size() - 1; n >= 0; --n) {
						int pos = array.get(n);
						Object op = targetConstraints.get(pos);
						if (!(op instanceof ColumnSource) || !isOperatorAllowed((ColumnSource) op, coreParser))
						{
							array.removeAt(n);
							if (steps[t][t] == null) steps[t][t] = new IntList(5);
							steps[t][t].add(pos);
						}
					}
				}
			}

			// entries is taken after fillPlan, so it holds the CallEntry replacements.
			result.entries = targetConstraints.toArray();
			if (postponed.size() > 0) result.selected = postponed.toArray();
			for (int t = 0; t < count; ++t) {
				result.forwardKeys[t] = IntList.toArrays(steps[t]);
				result.reverseKeys[t] = IntList.toArrays(backSteps[t]);
			}
			if (prefills.size() > 0) result.extra = prefills.toArray();
		}
		return result;
	}

	/**
	 * Fills the cached row sets for sources order[start] onward; each source fills the columns
	 * prev+1 through curr of its row, where curr is the source at start. If a cell comes out
	 * empty, the current source's own cell is also made empty (when it is another source) and
	 * filling stops, so the nested loop finds no row at this level.
	 */
	private static void fillColumns(ValueRow[][] cache, int start, ColumnList plan, AbstractSqlResource[] tables, QueryCancelState hurrier,
			int[] order, int option, OpenOptions options) throws SQLException {
		int prev = start <= 0 ? -1 : order[start - 1];
		int curr = order[start];
		for (int t = start; t < order.length; ++t) {
			int core = order[t];
			fillRange(cache, core, plan, tables, hurrier, prev, curr, option, options);
			if (cache[core][curr] != null && cache[core][curr].count() == 0) {
				if (core != curr) cache[curr][curr] = new ConstantCursor(new IntList(0), false, 0);
				return;
			}
		}
	}

	/**
	 * Each cell builds on the previous column's set, so columns are filled left to right;
	 * cancellation is checked after every cell.
	 */
	private static void fillRange(ValueRow[][] rows, int t, ColumnList plan, AbstractSqlResource[] tables,
			QueryCancelState hurrier, int prev, int op, int flag, OpenOptions options) throws SQLException {
		for (int last = prev + 1; last <= op; ++last) {
			fillCell(rows[t], last, t, tables[t], plan, flag, options);
			hurrier.checkInterrupt();
		}
	}

	/**
	 * Fills column currentLevel for every source from currentLevel on, checking cancellation after
	 * each. With counter 1003 an empty cell of a later source also empties the current level's own
	 * cell. Counters 1003 and 1001 stop at the first empty cell, and any other counter fills on.
	 */
	protected static void fillRows(ValueRow[][] rows, int currentLevel, ColumnList plan, AbstractSqlResource[] tables, QueryCancelState hurrier,
			int counter, int option, OpenOptions options) throws SQLException {
		for (int t = currentLevel; t < tables.length; ++t) {
			fillCell(rows[t], currentLevel, t, tables[t], plan, option, options);
			hurrier.checkInterrupt();
			if (rows[t][currentLevel] != null && rows[t][currentLevel].count() == 0) {
				if (t != currentLevel && counter == 1003) {
					rows[currentLevel][currentLevel] = new ConstantCursor(new IntList(0), false, 0);
				}
				if (counter == 1003 || counter == 1001) return;
			}
		}
	}

	/**
	 * Computes cell row[posCol] for the source at posRow. It starts from the previous column's
	 * set, narrows it with each reverse-key lookup, then with forward keys by scanning and testing
	 * rows. cap bounds the rows collected: a flag below 214748 counts in units of 10000, since
	 * 214748 × 10000 still fits an int while 214749 × 10000 would overflow. Example: flag 5 gives
	 * 50000.
	 */
	private static void fillCell(ValueRow[] row, int posCol, int posRow,
			AbstractSqlResource table, ColumnList plan, int flag, OpenOptions options) throws SQLException {
		boolean limited = flag < 214748;
		int cap = limited ? flag * 10000 : flag;
		if (posCol > 0) {
			row[posCol] = row[posCol - 1];
		} else {
			row[posCol] = null;
		}
		if (plan.reverseKeys[posCol][posRow] != null) {
			int[] files = plan.reverseKeys[posCol][posRow];
			// Several lookups on a FrameHolder with nothing inherited are evaluated together in
			// one call. Otherwise each lookup result is merged with the set so far by mergeRanges,
			// stopping early once the set is empty.
			if (files.length > 1 && row[posCol] == null && table instanceof FrameHolder) {
				row[posCol] = ((FrameHolder) table).evaluate(plan.entries, files, options.limit);
			} else {
				for (int n = 0; n < files.length; ++n) {
					if (row[posCol] != null && row[posCol].count() == 0) break;
					ValueRow last = row[posCol];
					row[posCol] = table.lookupColumnValue((CallEntry) plan.entries[files[n]], options.limit);
					if (last != null) row[posCol] = mergeRanges(last, row[posCol]);
				}
			}
		}
		if (plan.forwardKeys[posCol][posRow] != null) {
			// Forward keys on the last source's own cell are skipped here; canAdvanceSingle
			// applies plan.matches to that case.
			if (posCol != posRow || posCol < plan.forwardKeys.length - 1) {
				ValueRow old = row[posCol];
				// Row identifiers of 4 bytes are kept in an int list and others in an object list,
				// both starting with room for 1000.
				if (table.getRowIdSize() == 4) {
					row[posCol] = new ConstantCursor(new IntList(1000), false, 0);
				} else {
					row[posCol] = new AliasCursor(new ObjectValue(1000), false, 0);
				}
				initRow(table, old);
				// Scans the old set, or the whole source when there is none, and keeps rows that
				// pass plan.matches until cap is reached. A row is also skipped when forwardOnly
				// is off and the source is scrollable.
				while (checkNext(table, old, 1) && row[posCol].count() < cap) {
					if (!options.forwardOnly && table.isScrollable() || !plan.matches(posCol, posRow, options.limit, options.flag)) {
						continue;
					}
					row[posCol].add(table);
				}
			}
		}
	}

	/**
	 * Runs the reverse-key lookups of the first source's own cell as one Evaluation. It returns
	 * null when there are none, and checkNext then scans the source directly.
	 */
	private static Evaluation evaluateCandidate(FrameHolder table, ColumnList constraints, int pagination) throws SQLException {
		int[] files = constraints.reverseKeys[0][0];
		if (files != null) {
			if (files.length == 1) {
				return table.evaluate((CallEntry) constraints.entries[files[0]], pagination);
			} else if (files.length > 1) {
				return table.evaluate(constraints.entries, files, pagination);
			}
		}
		return null;
	}

	/**
	 * A row passes when the cache was built or the source isn't scrollable, and when the
	 * forward-key test holds. That test is made only for the last source's own cell, the case
	 * fillCell leaves out.
	 */
	private static boolean canAdvance(int core, int t, AbstractSqlResource[] tables, ColumnList plan, Evaluation root,
			boolean cached, OpenOptions options) throws SQLException {
		return ((cached || !tables[t].isScrollable())
				&& (core != t || t < tables.length - 1
				|| plan.matches(core, t, options.limit, options.flag))
				);
	}

	/**
	 * The same test, for a source's own cell.
	 */
	private static boolean canAdvanceSingle(int core, AbstractSqlResource[] tables, ColumnList plan, Evaluation root,
			boolean cached, OpenOptions options) throws SQLException {
		return ((cached || !tables[core].isScrollable())
				&& (core < tables.length - 1 || plan.matches(core, core, options.limit, options.flag))
		);
	}

	/**
	 * Expands the select list: a one-element String[] is table.* and a longer one is *. For
	 * table.* on an uncorrelated join only columns whose table or alias name matches are taken,
	 * since the join exposes all its children's columns. Column expressions with a reference
	 * record it in columnIndex under their position in the unexpanded list.
	 */
	private static Object[] expandColumns(AbstractValueList nodes, SelectContext context) throws SQLException {
		ObjectArrayList next = new ObjectArrayList(nodes.size() * 3);
		for (int i = 0; i < nodes.size(); ++i) {
			Object obj = nodes.get(i);
			if (obj instanceof String[]) {
				if (((String[]) obj).length == 1) {
					String name = ((String[]) obj)[0];
					int tableIndex = context.tableIndex.get(name);
					// table.* must name a source already bound in this statement, or error 212992
					// is raised.
					if (tableIndex < 0) throw SQLState.SQLException("Can't call the table " + name + " before it is declared.", 212992);
					AbstractSqlResource table = context.sources[tableIndex];
					if (table instanceof JoinTable && !((JoinTable) table).correlated) {
						for (int n = 0; n < table.getColumnCount(); ++n) {
							ColumnMetadata field = table.getColumnAt(n);
							if (name.equalsIgnoreCase(field.getTableName())
									|| name.equalsIgnoreCase(field.getAliasName())) {
								next.add(field);
							}
						}
					} else {
						for (int i2 = 0; i2 < table.getColumnCount(); ++i2) next.add(table.getColumnAt(i2)); 
					}
				} else {
					for (int t = 0; t < context.sources.length; ++t) {
						for (int i2 = 0; i2 < context.sources[t].getColumnCount(); ++i2) next.add(context.sources[t].getColumnAt(i2));
					}
				}
			} else {
				if (obj instanceof ColumnExpression) {
					ColumnExpression ce = (ColumnExpression) obj;
					if (ce.getReference() != null) {
						context.columnIndex.put(ce.getReference(), i);
					}
				}
				next.add(obj);
			}
		}
		return next.toArray();
	}

	/**
	 * Returns the first of the first count sets that contains any of indexes[from..to), or null.
	 */
	private static IntList findSet(AbstractValueList markers, int count, int[] indexes, int from, int to) {
		for (int i = 0; i < count; ++i) {
			IntList head = (IntList) markers.get(i);
			for (int j = from; j < to; ++j) {
				if (head.contains(indexes[j])) return head;
			}
		}
		return null;
	}
	private static void addToSet(IntList head, int index) {
		if (!head.contains(index)) head.add(index);
	}
	/**
	 * Puts index in a new set unless some set already contains it.
	 */
	private static void addToAnySet(AbstractValueList markers, int index) {
		for (int i = 0; i < markers.size(); ++i) {
			if (((IntList) markers.get(i)).contains(index)) return;
		}
		IntList head = new IntList(5);
		markers.add(head);
		addToSet(head, index);
	}
	/**
	 * Adds indexes[from..to) to the first set that shares any of them, or to a new set. Example:
	 * sets [[0,1]] with indexes [1,2] give [[0,1,2]]; with [3] they give [[0,1],[3]].
	 */
	private static void mergeIndexes(AbstractValueList markers, int[] indexes, int from, int to) {
		IntList head = findSet(markers, markers.size(), indexes, from, to);
		if (head == null) markers.add(head = new IntList(to - from + 1));
		for (int i = from; i < to; ++i) {
			addToSet(head, indexes[i]);
		}
	}
	/**
	 * Merges sets transitively, last to first, into the earliest set they overlap, then returns
	 * the members of each remaining set sorted and concatenated. Example: [[0,1],[2],[1,3]] merges
	 * [1,3] into the first set, leaving [0,1,3] and [2], and returns [0,1,3,2].
	 */
	private static int[] mergeAll(AbstractValueList markers) {
		for (int i = markers.size() - 1; i > 0; --i) {
			int[] indexes = ((IntList) markers.get(i)).toArray();
			IntList head = findSet(markers, i, indexes, 0, indexes.length);
			if (head != null) {
				for (int j = 0; j < indexes.length; ++j) {
					addToSet(head, indexes[j]);
				}
				markers.removeAt(i);
			}
		}
		IntList indexes = new IntList();
		for (int i = 0; i < markers.size(); ++i) {
			IntList head = (IntList) markers.get(i);
			head.sort();
			indexes.addAll(head);
		}
		return indexes.toArray();
	}
	/**
	 * Keeps the positions whose first source appears in indexes, in the order filter.keys()
	 * returns them.
	 */
	private static int[] filterIndexes(IndexMap filter, int[] indexes) {
		IntList result = new IntList(filter.size());
		int[] fields = filter.keys();
		for (int i = 0; i < fields.length; ++i) {
			if (ArrayUtils.contains(indexes, filter.get(fields[i])))
				result.add(fields[i]);
		}
		return result.toArray();
	}
	/**
	 * Binds DISTINCT items. Each item's sources join the dependency sets in markers, filter maps
	 * the item's bound position to its first source, and its last source is queued. Items with no
	 * source and subquery expressions are left out.
	 */
	private static void bindItems(Object[] columns, SelectContext context, BindingList plan,
			AbstractValueList markers, IndexMap filter) throws SQLException {
		ObjectArrayList fields = new ObjectArrayList(columns.length);
		IntList queue = new IntList(columns.length);
		for (int i = 0; i < columns.length; ++i) {
			int prefix = 0;
			int[] indexes;
			// A constant flagged in constantFlags is treated as depending on every source.
			if (columns == context.constants && context.constantFlags != null && context.constantFlags[i]) {
				indexes = new int[context.sources.length];
				for (int j = 0; j < indexes.length; ++j) {
					indexes[j] = j;
				}
			} else {
				indexes = resolveSlots(columns, i, context, 1);
				if (indexes[0] == -2147483546) {
					prefix = 1;
				}
				if (indexes[prefix] == -2147483544) {
					indexes[prefix] = 0;
				} else if (indexes[prefix] == -2147483543) {
					int length = context.sources.length;
					if (length == 1) {
						indexes[prefix] = length - 1;
					} else {
						indexes = new int[] { length - 2, length - 1 };
					}
				}
				// Items reduced to the constant code, and column expressions over a Subquery, are
				// skipped and get no position.
				if (indexes[prefix] == -2147483545
						|| columns[i] instanceof ColumnExpression
						&& ((ColumnExpression) columns[i]).getSubquery() instanceof Subquery) continue;
			}
			mergeIndexes(markers, indexes, prefix, indexes.length);
			filter.set(fields.size(), indexes[prefix]);
			fields.add(columns[i]);
			queue.add(indexes[indexes.length - 1]);
		}
		plan.boundItems = fields.toArray();
		plan.boundIndexes = queue.toArray();
		plan.boundFlags = new boolean[plan.boundItems.length];
	}
	/**
	 * Binds GROUP BY items the way bindItems binds distinct ones; groupSlots keeps each item's
	 * last source.
	 */
	private static void bindGroupBy(ObjectArrayList groups, SelectContext context, BindingList plan,
			AbstractValueList markers, IndexMap filter) throws SQLException {
		plan.groupItems = groups.toArray();
		plan.groupFlags = new boolean[plan.groupItems.length];
		plan.groupSlots = new int[plan.groupItems.length];
		for (int i = 0; i < plan.groupItems.length; ++i) {
			int[] indexes = resolveSlots(plan.groupItems, i, context, 0);
			int prefix = 0;
			if (indexes[0] == -2147483546) prefix = 1;
			
			if (indexes[prefix] == -2147483544) {
				indexes[prefix] = 0;
			} else if (indexes[prefix] == -2147483543) {
				int length = context.sources.length;
				if (length == 1) {
					indexes[prefix] = length - 1;
				} else {
					indexes = new int[] { length - 2, length - 1 };
				}
			}
			plan.groupSlots[i] = indexes[indexes.length - 1];
			
			// A GROUP BY item that depends on no source raises error 270337.
			if (indexes[prefix] == -2147483545) {
				throw SQLState.SQLException("Please don't use " + plan.groupItems[i] + ", one constant value, as Group By condition.", 270337);
			} else {
				mergeIndexes(markers, indexes, prefix, indexes.length);
				filter.set(i, indexes[prefix]);
			}
		}
	}
	/**
	 * Binds ORDER BY items. An item wrapped in an Object[] is unwrapped and its flag set; the rest
	 * follows bindGroupBy, including the error for an item without a source.
	 */
	private static void bindOrderBy(AbstractValueList sorts, SelectContext context, BindingList plan,
			AbstractValueList markers, IndexMap filter) throws SQLException {
		plan.orderItems = new Object[sorts.size()];
		plan.orderFlags = new boolean[plan.orderItems.length];
		plan.orderSlots = new int[plan.orderItems.length];
		for (int i = 0; i < sorts.size(); ++i) {
			Object raw = sorts.get(i);
			Object op;
			boolean flag;
			if (raw instanceof Object[]) {
				op = ((Object[]) raw)[0];
				flag = true;
			} else {
				op = raw;
				flag = false;
			}
			// a number refers to a position in the select list
			if (op instanceof Integer && (Integer) op >= 1 && (Integer) op <= context.constants.length) {
				op = context.constants[(Integer) op - 1];
			}
			plan.orderItems[i] = op;
			plan.orderFlags[i] = flag;
			int[] indexes = resolveSlots(plan.orderItems, i, context, 1);
			int prefix = 0;
			if (indexes[0] == -2147483546) prefix = 1;
			
			if (indexes[prefix] == -2147483544) {
				indexes[prefix] = 0;
			} else if (indexes[prefix] == -2147483543) {
				int length = context.sources.length;
				if (length == 1) {
					indexes[prefix] = length - 1;
				} else {
					indexes = new int[] { length - 2, length - 1 };
				}
			}
			plan.orderSlots[i] = indexes[indexes.length - 1];
			
			if (indexes[prefix] == -2147483545) {
				throw SQLState.SQLException("Please don't use " + op + ", one constant value, as Order By condition.", 270337);
			} else {
				mergeIndexes(markers, indexes, prefix, indexes.length);
				filter.set(i, indexes[prefix]);
			}
		}
	}

	/**
	 * Converts the flagged values and adds the result to fields only when
	 * every value was non-null and converted.
	 */
	private static void fillDefaults(AbstractValueList fields, Object[] queue, boolean[] errors, int x, String alias) {
		// count grows only for flagged slots that were non-null and converted, so the row is added
		// only when every slot is flagged and converts. A conversion error leaves its slot null
		// and the count short.
		Object[] curr = new Object[queue.length];
		int count = 0;
		for (int i = 0; i < curr.length; ++i) {
			if (!errors[i]) continue;
			try {
				curr[i] = ColumnMetrics.convert(queue[i], x, alias);
				if (queue[i] != null) ++count;
			} catch (SQLException sqlEx) {}
		}
		if (count == curr.length) fields.add(curr);
	}

		private static final int FLAG_BIT_4 = 0x04;

		/**
		 * Positions the resource before its first row. With an index scan the scan is reset, and
		 * statements and joins are reset as well.
		 */
		protected static final void closeNode(AbstractSqlResource resource,
				IndexScan result) throws SQLException
		{
			if (result == null)
				resource.beforeFirst();
			else
			{
				if (((resource instanceof BaseStatement)) || ((resource instanceof JoinTable))) {
					resource.beforeFirst();
				}
				result.beforeFirst();
			}
		}

		/**
		 * Mirror of closeNode that positions after the last row, used when walking backwards.
		 */
		protected static final void reopenNode(AbstractSqlResource resource,
				IndexScan result) throws SQLException
		{
			if (result == null)
				resource.afterLast();
			else
			{
				if (((resource instanceof BaseStatement)) || ((resource instanceof JoinTable))) {
					resource.afterLast();
				}
				result.afterLast();
			}
		}

		protected static final void closeJoin(JoinScan join)
				throws SQLException
		{
			join.beforeFirst();
		}

		protected static final void reopenJoin(JoinScan join)
				throws SQLException
		{
			join.afterLast();
		}

		/**
		 * Advances one step in direction. With an index scan the scan moves and the resource is
		 * moved to the scan's row. The result is false when either step fails, which ends this
		 * level of the nested loop.
		 */
		protected static boolean checkNext(AbstractSqlResource resource,
				Evaluation result, int direction) throws SQLException
		{
			if (result == null)
				return resource.next(direction);
			if (result.next(direction)) {
				return resource.moveTo(result);
			}
			return false;
		}

		// Moves the nested cursors by the given number of matching rows; a negative count moves backwards.
		protected static final void fetchRows(int skip,
				AbstractSqlResource[] resources, Object[] columnValues,
				QueryCancelState cancelState, CachedStatement2 cached,
				int fetchSize, OpenOptions rules) throws SQLException
		{
			// level resumes from the depth where the previous fetch stopped. Each inner level is
			// refilled and repositioned whenever an outer row is accepted, which makes the loop
			// nested.
			int level = cached.rowOffset;
			int step = 1;
			if (skip < 0)
			{
				step = -step;
				skip = -skip;
			}

			while (skip > 0)
			{
				if (checkNext(resources[level], cached.resultCache[level][level], step))
				{
					if (canAdvanceSingle(level, resources, cached.rowSource,
							cached.resultCache[level][level], rules.includeDeleted, rules))
					{
						// indexMap[level] lists the select-list slots that can be computed once
						// this level's row is current; aggregate slots are left for later.
						if (cached.indexMap[level] != null) {
							for (int k = 0; k < cached.indexMap[level].length; 
								k++)
							{
								int slot = cached.indexMap[level][k];
								if ((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])) {
									cached.rowValues[slot] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[slot], 
											rules.session, 
											rules.parameters);
								}
							}
						}
						// Only a complete row at the last level that meets all conditions counts
						// toward skip.
						if (level == resources.length - 1)
						{
							if (allMatch(cached.conditions, rules)) {
								skip--;
							}
						}
						else {
							level++;
							fillRows(cached.resultCache, level, cached.rowSource, 
									resources, cancelState, 1003, fetchSize, rules);
							// Going forward the next level starts before its first row; going
							// backward, after its last row.
							if (step > 0)
								closeNode(resources[level], cached.resultCache[level][level]);
							else
								reopenNode(resources[level], cached.resultCache[level][level]);
						}
					}
				}
				else
				{
					// An exhausted level returns to its parent; exhausting level 0 ends the walk
					// even if skip is not used up.
					if (level == 0)
						break;
					level--;
				}

				cancelState.checkInterrupt();
			}
			// The depth is saved so the next fetch continues from the same place.
			cached.rowOffset = level;
		}

		/**
		 * Applies value as a row limit to the stream buffer of a RowCursor2, or to the first
		 * source's cached row set of a CachedStatement2; without either nothing changes.
		 */
		protected static final void setRowLimit(BaseResult baseResult,
				int value) throws SQLException
		{
			if ((baseResult instanceof RowCursor2)) {
				RowCursor2 cursor = (RowCursor2)baseResult;
				if ((cursor.buffer instanceof EntrySource)) {
					cursor.buffer.setLimit(value);
				}
			} else {
				CachedStatement2 cached = (CachedStatement2)baseResult;
				if ((cached.resultCache != null) && (cached.resultCache[0][0] != null))
					cached.resultCache[0][0].setLimit(value);
			}
		}

		/**
		 * Same dispatch as setRowLimit, storing data at index.
		 */
		protected static final void setBinaryValue(BaseResult baseResult,
				int index, byte[] data) throws SQLException
		{
			if ((baseResult instanceof RowCursor2)) {
				RowCursor2 cursor = (RowCursor2)baseResult;
				if ((cursor.buffer instanceof EntrySource)) {
					cursor.buffer.putBytes(index, data);
				}
			} else {
				CachedStatement2 cached = (CachedStatement2)baseResult;
				if ((cached.resultCache != null) && (cached.resultCache[0][0] != null))
					cached.resultCache[0][0].putBytes(index, data);
			}
		}

		/**
		 * Same dispatch; for a RowCursor2 the buffer is written without a type check.
		 */
		protected static final void writeBytes(BaseResult baseResult,
				byte[] data, int offset) throws SQLException
		{
			if ((baseResult instanceof RowCursor2)) {
				RowCursor2 cursor = (RowCursor2)baseResult;
				cursor.buffer.write(data, offset);
			} else {
				CachedStatement2 cached = (CachedStatement2)baseResult;
				if ((cached.resultCache != null) && (cached.resultCache[0][0] != null))
					cached.resultCache[0][0].write(data);
			}
		}

		/**
		 * Skips skip matching rows by stepping elseSource; a negative count steps backwards. Rows
		 * that fail any condition in values don't count, and the loop stops early when the source
		 * ends.
		 */
		protected static final void skipRows(int skip, AbstractSqlResource[] resources,
				int[] elseQualifierCode, EntrySource elseSource,
				Object[] values, OpenOptions rules)
				throws SQLException
		{
			int direction = 1;
			if (skip < 0)
			{
				direction = -direction;
				skip = -skip;
			}

			while ((skip > 0) && 
					(elseSource.next(direction))) {
				if (allMatch(values, rules))
					skip--;
			}
		}

		/**
		 * Counts result rows. Aggregated statements give 1. An estimate (exact false, or nothing
		 * to filter with deleted rows included) multiplies the source sizes, using the first
		 * source's cached set when present. Otherwise rows are counted by walking the nested loop
		 * up to maxRows, and every source is reset afterwards. Stream results ask their buffer.
		 */
		protected static final int computeRowCount(boolean exact,
				AbstractSqlResource[] resources, Object[] columnValues,
				QueryCancelState cancelState, BaseResult baseResult,
				OpenOptions rules) throws SQLException
		{
			int rowCount = 0;
			if ((baseResult instanceof CachedStatement2)) {
				CachedStatement2 cached = (CachedStatement2)baseResult;
				if (cached.compiledItems != null)
				{
					rowCount = 1;
				}
				else if ((!exact) || ((cached.rowSource.filter == null) && (rules.includeDeleted)))
				{
					rowCount = 1;

					// Example: a first source cached with 3 rows and a second source reporting 4
					// give 12.
					for (int i = 0; i < resources.length; i++)
						if ((i <= 0) && 
								(cached.resultCache[i][i] != null)) {
							rowCount *= cached.resultCache[i][i].rowCount();
						}
						else
							rowCount *= resources[i].rowCount(exact);
				} else {
					// No sources: one row, or as many as the longest array value among the select
					// columns, matching how fetchBatch expands them.
					if (resources.length == 0)
					{
						rowCount = 1;

						int level = 0;

						if (cached.indexMap[level] != null) {
							for (int k = 0; k < cached.indexMap[level].length; 
								k++)
							{
								int slot = cached.indexMap[level][k];
								if ((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])) {
									cached.rowValues[slot] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[slot], 
											rules.session, 
											rules.parameters);

									if (((cached.rowValues[slot] instanceof Object[])) && 
											(rowCount < ((Object[])cached.rowValues[slot]).length)) {
										rowCount = ((Object[])cached.rowValues[slot]).length;
									}
								}
							}
						}

					}
					else
					{
						rowCount = 0;

						int level = 0;
						int next = baseResult.maxRows;
						// The walk stops at maxRows, so the exact count is capped by it.
						while (rowCount < next) {
							if (checkNext(resources[level], cached.resultCache[level][level], 1))
							{
								if (canAdvanceSingle(level, resources, cached.rowSource, 
										cached.resultCache[level][level], 
										rules.includeDeleted, rules))
								{
									if (level == resources.length - 1) {
										rowCount++;
									} else {
										level++;
										fillRows(cached.resultCache, level, cached.rowSource, 
												resources, cancelState, 1003, next, rules);
										closeNode(resources[level], cached.resultCache[level][level]);
									}
								}
							}
							else
							{
								if (level == 0)
									break;
								level--;
							}
							cancelState.checkInterrupt();
						}
						for (int i = 0; i < resources.length; i++) {
							closeNode(resources[i], cached.resultCache[i][i]);
						}
					}
				}

				// A product that overflowed to a negative value is made positive by clearing the
				// sign bit and setting bit 28.
				if (rowCount < 0)
					rowCount = rowCount & 0x7FFFFFFF | 0x10000000;
				return rowCount;
			}
			return ((RowCursor2)baseResult).buffer.rowCount();
		}

		/**
		 * Fetches rows into array until it holds minValueForIncrement rows or the sources run out,
		 * continuing from cached.rowOffset. Each accepted complete row is copied, and when
		 * cached.rowValues has an extra slot that slot gets the row locator. With aggregates
		 * (compiledItems) every row is accumulated but only the first is stored, and updateTopRow
		 * later fills its aggregate slots.
		 */
		protected static void fetchBatch(AbstractSqlResource[] resources,
				Object[] columnValues, AbstractValueList array,
				QueryCancelState cancelState, CachedStatement2 cached,
				int minValueForIncrement, boolean incrementInSizeOfArray,
				OpenOptions rules) throws SQLException
		{
			int level = cached.rowOffset;
			// With aggregates array stays at one row, so a minimum of 2 keeps the loop running
			// until the sources are exhausted.
			if ((minValueForIncrement <= 1) && (cached.compiledItems != null)) {
				minValueForIncrement = 2;
			}

			// No sources: the select list is evaluated once, as one row.
			if (resources.length == 0)
			{
				int arrayReference = 0;
				if (cached.indexMap[level] != null) {
					for (int k = 0; k < cached.indexMap[level].length; 
						k++)
					{
						int slot = cached.indexMap[level][k];
						if ((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])) {
							cached.rowValues[slot] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[slot], 
									rules.session, 
									rules.parameters);

							if (((cached.rowValues[slot] instanceof Object[])) && 
									(arrayReference < ((Object[])cached.rowValues[slot]).length)) {
								arrayReference = ((Object[])cached.rowValues[slot]).length;
							}
						}
					}
				}
				if (cached.compiledItems != null) {
					for (int i = 0; i < cached.compiledItems.length; i++)
					{
						cached.compiledItems[i].accumulate(rules.session, 
								rules.parameters);
					}
					if (array.size() == 0) {
						array.add(com.dorlafen.global.ArrayUtils
								.copyOf(cached.rowValues));
					}
				}
				else if (allMatch(cached.conditions, rules))
				{
					// Only a row meeting all conditions is stored; the slot past the select
					// columns, when present, gets the bookmark and deleted flag.
					if (cached.rowValues.length > columnValues.length)
					{
						cached.rowValues[columnValues.length] = new FlaggedBytes(resources[level]
								.getBookmark(), resources[level].isDeleted());
					}
					array.add(com.dorlafen.global.ArrayUtils
							.copyOf(cached.rowValues));
				}

				// Aggregates are finished here. With no row, a default row is added when
				// incrementInSizeOfArray is set; otherwise the stored row gets its aggregate
				// values or is dropped when conditions fail. Accumulators are then reset for the
				// next use.
				if ((cached.compiledItems != null) && (cached.aggregateFlags != null)) {
					if (array.size() == 0)
					{
						if (incrementInSizeOfArray)
							fillDefaults(array, columnValues, cached.aggregateFlags, 
									rules.session, rules.parameters);
					}
					else {
						updateTopRow(array, columnValues, cached, rules);
					}
					for (int i = 0; i < cached.compiledItems.length; i++)
						cached.compiledItems[i].reset();
				}
				// Expand array-valued columns of the last row into one row per element.
				if (arrayReference > 0)
				{
					// Example: a stored row whose slot 2 holds [a, b] gets two more rows, with
					// slot 2 set to a and to b; a shorter array gives null in later rows. The
					// stored row itself stays in array.
					Object[] firstRow = (Object[])array.get(array.size() - 1);
					for (int i = 0; i < arrayReference; i++)
					{
						Object[] newRow = com.dorlafen.global.ArrayUtils
								.copyOf(firstRow);

						for (int m = 0; m < cached.indexMap[level].length; 
							m++)
						{
							int slot = cached.indexMap[level][m];
							if (((firstRow[slot] instanceof Object[])) && 
									((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])))
							{
								Object[] srcCol = (Object[])firstRow[slot];
								if (srcCol.length > i)
									newRow[slot] = srcCol[i];
								else {
									newRow[slot] = null;
								}
							}
						}
						array.add(newRow);
					}
				}
				return;
			}

			// The nested-loop walk of fetchRows, always forward, until enough rows are stored.
			while (array.size() < minValueForIncrement) {
				if (checkNext(resources[level], cached.resultCache[level][level], 1))
				{
					if (canAdvanceSingle(level, resources, cached.rowSource,
							cached.resultCache[level][level], rules.includeDeleted, rules))
					{
						if (cached.indexMap[level] != null) {
							for (int k = 0; k < cached.indexMap[level].length; 
									k++)
							{
								int slot = cached.indexMap[level][k];
								if ((cached.aggregateFlags == null) || (!cached.aggregateFlags[slot])) {
									cached.rowValues[slot] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[slot], 
											rules.session, 
											rules.parameters);
								}
							}
						}
						if (level == resources.length - 1)
						{
							if (cached.compiledItems != null)
							{
								for (int i = 0; i < cached.compiledItems.length; 
										i++)
								{
									cached.compiledItems[i].accumulate(rules.session, 
											rules.parameters);
								}

								if (array.size() == 0) {
									array.add(com.dorlafen.global.ArrayUtils
											.copyOf(cached.rowValues));
								}
							}
							else if (allMatch(cached.conditions, rules))
							{
								if (cached.rowValues.length > columnValues.length)
								{
									cached.rowValues[columnValues.length] = new FlaggedBytes(resources[level]
											.getBookmark(), resources[level].isDeleted());
								}
								array.add(com.dorlafen.global.ArrayUtils
										.copyOf(cached.rowValues));
							}
						}
						else {
							level++;
							fillRows(cached.resultCache, level, cached.rowSource, 
									resources, cancelState, 1003, minValueForIncrement, 
									rules);
							closeNode(resources[level], cached.resultCache[level][level]);
						}
					}
				}
				else
				{
					if (level == 0)
						break;
					level--;
				}
				cancelState.checkInterrupt();
			}

			// The same aggregate finish as above, done once after the walk.
			if ((cached.compiledItems != null) && (cached.aggregateFlags != null)) {
				if (array.size() == 0)
				{
					if (incrementInSizeOfArray)
						fillDefaults(array, columnValues, cached.aggregateFlags, 
								rules.session, rules.parameters);
				}
				else {
					updateTopRow(array, columnValues, cached, rules);
				}
			}
			// The depth is saved for the next batch.
			cached.rowOffset = level;
		}

		// Emits the rows of one CONNECT BY level and recurses into their children.
		private static void connectByRecurse(CursorState2 cursorState,
				com.dorlafen.global.BaseCache baseCache, int level, Object currRowID,
				AbstractSqlResource resource, Object[] columnValues, AbstractValueList array,
				QueryCancelState cancelState, int minValueForIncrement,
				OpenOptions rules) throws SQLException
		{
			// The level column reads level for rows emitted at this depth. It is set again after
			// each recursive call, because the child sets it one deeper.
			if (cursorState.levelColumn != null) {
				cursorState.levelColumn.setValue(com.dorlafen.global.ValueConverter.valueOf(level));
			}

			Object[] outputRow = new Object[1 + columnValues.length];

			// Without an index lookup the whole source is scanned again for every parent: a row is
			// a child when matchExpression evaluates equal (operator 1036) to currRowID.
			if (cursorState.indexLookup == null)
			{
				resource.beforeFirst();

				while ((array.size() < minValueForIncrement) && (resource.next(1))) {
					if (((rules.includeDeleted) || (!resource.isDeleted())) && 
							(com.dorlafen.engine.ColumnMetrics.compare(1036, 
									com.dorlafen.engine.ColumnMetrics.evaluate(cursorState.matchExpression, rules.session, rules.parameters), 
									currRowID, rules.session, rules.parameters) == Boolean.TRUE))
					{
						for (int k = 0; k < columnValues.length; k++) {
							outputRow[k] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[k], 
									rules.session, rules.parameters);
						}
						byte[] row = resource.getBookmark();
						// A bookmark already in baseCache means the row was emitted under this
						// root. That is error 5174 unless NOCYCLE was given, in which case the row
						// is skipped.
						if (baseCache.contains(row)) {
							if (!cursorState.noCycle)
								throw SQLState.SQLException("CONNECT BY loop in user data", 5174);
						} else {
							outputRow[columnValues.length] = new FlaggedBytes(row, resource.isDeleted());
							array.add(outputRow);
							// A new array is made for the next row, because the stored one now
							// belongs to array.
							outputRow = new Object[1 + columnValues.length];

							baseCache.add(row);
							// The position is saved before recursing, since the recursion scans
							// the source again, and it is restored with seek afterwards.
							byte[] row2 = resource.getBookmark();
							Object nextRowID = com.dorlafen.engine.ColumnMetrics.evaluate(cursorState.keyExpression, rules.session, 
									rules.parameters);
							connectByRecurse(cursorState, baseCache, level + 1, 
									nextRowID, resource, columnValues, array, cancelState, 
									minValueForIncrement, rules);
							resource.seek(row2);
							if (cursorState.levelColumn != null) {
								cursorState.levelColumn.setValue(com.dorlafen.global.ValueConverter.valueOf(level));
							}
						}
					}
					cancelState.checkInterrupt();
				}
			}
			else {
				// With an index lookup the children are found by searching for key currRowID; the
				// scan holds its own position, so no seek follows the recursion.
				cursorState.indexLookup.key = currRowID;
				Evaluation subquery = resource.search(cursorState.indexLookup, rules.session);
				closeNode(resource, subquery);
				while ((array.size() < minValueForIncrement) && (subquery.next(1)) && 
						(resource.moveTo(subquery))) {
					if ((rules.includeDeleted) || (!resource.isDeleted()))
					{
						for (int k = 0; k < columnValues.length; k++) {
							outputRow[k] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[k], 
									rules.session, rules.parameters);
						}
						byte[] row = resource.getBookmark();
						if (baseCache.contains(row)) {
							if (!cursorState.noCycle)
								throw SQLState.SQLException("CONNECT BY loop in user data", 5174);
						} else {
							outputRow[columnValues.length] = new FlaggedBytes(row, resource.isDeleted());
							array.add(outputRow);
							outputRow = new Object[1 + columnValues.length];

							baseCache.add(row);
							Object nextRowID = com.dorlafen.engine.ColumnMetrics.evaluate(cursorState.keyExpression, rules.session, 
									rules.parameters);
							connectByRecurse(cursorState, baseCache, level + 1, 
									nextRowID, resource, columnValues, array, cancelState, 
									minValueForIncrement, rules);
							if (cursorState.levelColumn != null) {
								cursorState.levelColumn.setValue(com.dorlafen.global.ValueConverter.valueOf(level));
							}
						}
					}
					cancelState.checkInterrupt();
				}
			}
		}

		/**
		 * True when every value evaluates true; a null or empty array means there are no
		 * conditions.
		 */
		private static final boolean allMatch(Object[] columnValues,
				OpenOptions rules) throws SQLException
		{
			if (columnValues != null)
				for (int i = 0; i < columnValues.length; i++) {
					if (!com.dorlafen.engine.ColumnMetrics.isTrue(columnValues[i], 
							rules.session, rules.parameters))
						return false;
				}
			return true;
		}

		/**
		 * Completes the last stored row of an aggregate. If conditions still hold, each aggregate
		 * slot is evaluated into it; otherwise the row is removed.
		 */
		private static final void updateTopRow(AbstractValueList array,
				Object[] columnValues, CachedStatement2 cached,
				OpenOptions rules) throws SQLException
		{
			if (allMatch(cached.conditions, rules)) {
				Object[] topRow = (Object[])array.getRow(array.size() - 1);
				for (int i = 0; i < cached.aggregateFlags.length; i++)
					if (cached.aggregateFlags[i])
						topRow[i] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[i], 
								rules.session, rules.parameters);
			}
			else {
				array.remove(array.size() - 1);
			}
		}

		/**
		 * Reads rows from a stream buffer built by buildCombinedPlan. Each row repositions the
		 * contributing sources by their bookmarks, then evaluates the select list. With a value
		 * store, group or total values are computed per row, and a total without an index keeps
		 * one row that each new row replaces.
		 */
		protected static void fetchFromStream(AbstractSqlResource[] resources,
				Object[] columnValues, AbstractValueList array,
				QueryCancelState cancelState, RowCursor2 stream,
				int minValueForIncrement, boolean incrementInSizeOfArray,
				OpenOptions rules) throws SQLException
		{
			while (array.size() < minValueForIncrement) {
				if (!stream.buffer.next(1))
					break;
				if (stream.valueStore != null)
				{
					if (stream.hasIndex)
						stream.buffer.computeGroup(null, 0, rules.session);
					else {
						stream.buffer.computeTotal(null, 0, rules.session);
					}
				}

				for (int k = 0; k < stream.columnIndexes.length; k++) {
					resources[stream.columnIndexes[k]].seek(stream.buffer.getBookmark(k));
				}
				for (int k = 0; k < columnValues.length; k++) {
					stream.rowValues[k] = com.dorlafen.engine.ColumnMetrics.evaluate(columnValues[k], 
							rules.session, 
							rules.parameters);
				}
				if (allMatch(stream.conditions, rules))
				{
					if (stream.rowValues.length > columnValues.length)
					{
						stream.rowValues[columnValues.length] = new FlaggedBytes(resources[stream.columnIndexes[0]]
								.getBookmark(), resources[stream.columnIndexes[0]].isDeleted());
					}

					// Totals without grouping: array holds one row that is overwritten, so only
					// the latest values remain.
					if ((stream.valueStore != null) && (!stream.hasIndex) && 
							(array.size() == 1)) {
						array
								.set(0, com.dorlafen.global.ArrayUtils
										.copyOf(stream.rowValues));
					}
					else
					{
						if ((stream.valueStore != null) && 
								(stream.valueStore.maskExpression != null)) {
							// The mask value takes effect only when it is a Number. Example: value
							// 5 with maskColumns [[2, 1], [4, 2]] clears slot 2 (5 & 1 is set) and
							// keeps slot 4 (5 & 2 is 0).
							int properBitsOnRow = 0;
							Object properValue = stream.valueStore.maskExpression
									.evaluate(rules.session, 
											rules.parameters);
							if ((properValue instanceof Number)) {
								properBitsOnRow = ((Number)properValue)
										.intValue();
							}
							// Columns whose mask bit is set in the row's value are cleared.
							if (properBitsOnRow != 0)
							{
								int[][] defs = stream.valueStore.maskColumns;
								for (int i = 0; i < defs.length; i++) {
									if ((properBitsOnRow & defs[i][1]) != 0) {
										stream.rowValues[defs[i][0]] = null;
									}

								}

							}

						}

						array.add(com.dorlafen.global.ArrayUtils
								.copyOf(stream.rowValues));
					}

				}

				cancelState.checkInterrupt();
			}

			// An empty result gets a default row when one is requested and aggregates are present.
			if ((array.size() == 0) && (incrementInSizeOfArray) && (stream.aggregateFlags != null))
			{
				fillDefaults(array, columnValues, stream.aggregateFlags, rules.session, 
						rules.parameters);
			}
		}

		/**
		 * Replaces cursor's buffer with a newly built one, closing the old buffer first. The
		 * row-set matrix is new, so no cached lookup results carry over.
		 */
		protected static void initCursor(RowCursor2 cursor,
				ColumnList resultColumnGroup, AbstractSqlResource[] resources,
				BindingList bindings, com.dorlafen.engine.StorageLayout layout, 
				QueryCancelState cancelState,
				int limit, OpenOptions rules) throws SQLException
		{
			ValueRow[][] rows = new ValueRow[resources.length][resources.length];

			if (cursor.buffer != null)
				cursor.buffer.close();
			cursor.buffer = buildCombinedPlan(resources, resultColumnGroup, 
					rows, bindings, layout, cancelState, limit, rules);
		}

    /**
     * Writes one buffer record per row into an EntrySource of kind 1091. With iter null the
     * sources are walked as a nested loop in bindings.sources order; otherwise the rows of iter
     * are replayed by restoring each source's state. braceNum totals the row-identifier digits of
     * all sources and is passed to RowBuffer.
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
        // hit is the depth in bindings.sources and p the source at that depth; exhausting a depth
        // moves up, and exhausting depth 0 ends the loop.
        if (iter == null) {
            int hit = 0;
            fillColumns(copy0, hit, plans, sources, cancel, bindings.sources, maxsize, options);
            int p = bindings.sources[hit], h;
            initRow(sources[p], copy0[p][p]);
            while (true) {
                if (!checkNext(sources[p], copy0[p][p], 1)) {
                    if (hit == 0) {
                        break;
                    }
                    hit--;
                    p = bindings.sources[hit];
                    continue;
                }
                if (!canAdvanceSingle(p, sources, plans, copy0[p][p], options.singleRow, options)) {
                    continue;
                }
                // Columns bound to this depth are converted and written into the record as soon as
                // its row is current, so deeper levels only add their own columns.
                if (buffer.groupIndexes[hit] != null) {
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
                sources[p].restoreBytes(entry, buffer.buffer, hit);
                // At the last depth the record is complete: the layout is applied and the record
                // flushed, and the loop goes on at the same depth.
                if (hit == bindings.sources.length - 1) {
                    if (layout != null) {
                        layout.apply(buffer.buffer, buffer.bufferLength + buffer.trailerSize, options);
                    }
                    entry.flush(buffer.buffer, options.settings);
                    continue;
                }
                fillColumns(copy0, ++hit, plans, sources, cancel, bindings.sources, maxsize, options);
                h = bindings.sources[hit];
                p = h;
                initRow(sources[h], copy0[h][h]);
            }
        } else {
            // Replay: each stored record restores every source, and all columns are written again.
            iter.rewind();
            int i, idx;
            while (iter.advance(1)) {
                iter.fetch(buffer.buffer, buffer.bufferLength + buffer.trailerSize, options.settings);
                for (i = 0; i < bindings.sources.length; i++) {
                    final int hit = bindings.sources[i];
                    sources[hit].restoreState(iter.getValue(i));
                    sources[hit].restoreBytes(entry, buffer.buffer, i);
                }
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
     * The nested loop of buildIterativePlan without a row cap (Integer.MAX_VALUE). It uses kind
     * 1092 when a layout container is given, and after finishing adds an order from
     * bindings.orderKeys.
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
        entry.addOrder(bindings.orderKeys, bindings.orderColumns == null, buffer.buffer, options.settings);
        return entry;
    }

    /**
     * Final stage, kind 1093: the same nested loop or replay, but no layout is applied before each
     * flush.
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
     * Chains up to three stages: a streaming stage when groups exist, an iterative stage when
     * extras exist (fed by the streaming output), and a filter stage when order indexes exist (fed
     * by the previous output). Each intermediate is closed once it has been read. Example: groups
     * and order indexes without extras run the streaming stage, then filterPlan on its output.
     */
    private static EntrySource buildCombinedPlan(final AbstractSqlResource[] sources, final ColumnList plans,
                                          final ValueRow[][] copy0, final BindingList bindings,
                                          final StorageLayout container,
                                          final QueryCancelState cancel, final int maxsize,
                                          final OpenOptions options) throws SQLException {

        // The chained assignment starts both variables as null.
        EntrySource app0, filter = app0 = null;

        // The layout goes to the streaming stage only when no iterative stage follows.
        if (bindings.groups != null) {
            app0 = buildStreamingPlan(sources, plans, copy0, bindings,
                    bindings.extras != null ? null : container, cancel, maxsize, options);
        }

        if (bindings.extras != null) {
            filter = buildIterativePlan(sources, plans, copy0, bindings, container, app0,
                    cancel, maxsize, options);
            if (app0 != null) {
                app0.close();
            }
        } else {
            filter = app0;
        }

        app0 = null;
        if (bindings.orderIndexes != null) {
            app0 = filterPlan(sources, plans, copy0, bindings, container, filter,
                    cancel, maxsize, options);
            if (filter != null) {
                filter.close();
            }
            return app0;
        } else {
            return filter;
        }
    }

    /**
     * Compiles each sub-request of app that has no plan yet, passing a TableReference so the
     * subquery can reach this context. For kind -80298029 with a single sub-request and a SELECT
     * over it, the outer projections may be moved into the inner statement. That requires the
     * inner statement to have no filter, no select-list column to have a source, and every
     * projection to pass the operand tests below.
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
                                    if (context.statements.length == 1
                                            && context.statements[i] instanceof BaseStatement) {
                                        if (stat.filter == null) {
                                            boolean flag = true;
                                            sub = (SelectStatement) app;
                                            if (sub.projections != null) {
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
                                                                        // The qualifier is removed only when it names the
                                                                        // inner statement, ignoring case.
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
                                                            // A grouped inner statement receives the projections
                                                            // as pendingList, any other as projections; the
                                                            // outer list is cleared in both cases.
                                                            if (stat.pendingList == null) {
                                                                stat.pendingList = new ObjectArrayList();
                                                            }
                                                            stat.pendingList.addAll(sub.projections);
                                                            sub.projections = null;
                                                        } else {
                                                            if (stat.projections == null) {
                                                                stat.projections = new ObjectArrayList();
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
                        // Code 1082 sets the default mode and then falls through to the default
                        // break.
                        case 1082:
                            stat.mode = ByteConstants.DEFAULT_MODE;
                        default:
                            break;
                    }
                    context.columns[i].plan = compileSelect(2, threads,
                            stat, prefix, maxsize, true, options);
                }
            }
        }
    }

    /**
     * Lets each column of the context apply itself before execution; a context without columns
     * does nothing.
     */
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
     * True for codes 1011, 1013 and 1015.
     */
    private static final boolean isJoinType(final int t) {
        return t == 1011
                || t == 1013
                || t == 1015;
    }

    /**
     * Compiles a union tree. An UpdateCounts node gets one sub-plan per child, its head at
     * position 0, and a leaf is compiled as a SELECT. The first leaf fixes the union's columns in
     * head's state, and each later leaf must match their count and types (270337). Only the top
     * call has head null, so it reuses cs; every nested call works on a new CursorState.
     */
    private static QueryPlan buildUnionNode(final int state, final AbstractQuery parent,
                                            final Object cur, final ObjectArrayList orderBy,
                                            QueryPlan head, final CursorState cs,
                                            final int maxsize, final OpenOptions options) throws SQLException {

        CursorState cursor;
        if (head == null) {
            cursor = cs;
        } else {
            cursor = new CursorState(cs);
            // A TableReference parent is kept as stateCache so the branch can still reach the
            // outer query.
            if (cs instanceof TableReference) {
                cursor.stateCache = (TableReference) cs;
            }
        }

        QueryPlan up;
        if (cur instanceof UpdateCounts) {
            UpdateCounts bs = (UpdateCounts) cur;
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
            if (first.values == null) {
                first.values = cursor.values;
                // ORDER BY is bound once, against the first branch, and each order column must be
                // found among that branch's values.
                if (orderBy != null) {
                    ObjectArrayList select_list = new ObjectArrayList(1);
                    addEntry(select_list, 0);
                    IndexMap map = new IndexMap(orderBy.size());
                    final BindingList bindings = new BindingList();
                    bindOrderBy((AbstractValueList) orderBy, cursor, bindings,
                            (AbstractValueList) select_list, map);

                    bindings.orderIndexes = new int[bindings.orderColumns.length];
                    for (int i = 0; i < bindings.orderColumns.length; i++) {
                        bindings.orderIndexes[i] = ArrayUtils.indexOf(cursor.values,
                                bindings.orderColumns[i]);
                        if (bindings.orderIndexes[i] < 0) {
                            throw SQLState.SQLException("unmatched order list for table union.",
                                    270337);
                        }
                    }
                    head.bindings = bindings;
                }
            } else {
                // Column types are compared through ColumnTypeResolver, position by position.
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
     * For each source equal to request: with arr given, arr[0] becomes true and the scan stops;
     * otherwise a row-count constraint on that source is appended to plans.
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
     * Adds a constraint that compares function 66 over the source (operator 1032) with power + 1,
     * and files it as a lookup of source scan. Example: power 10 gives a comparison with 11.
     */
    protected static void appendColumnNode(final ColumnList select_list, final AbstractSqlResource[] cursors,
                                           final int scan, final long power) throws SQLException {
        final SqlTable st = new SqlTable(66, null);
        st.addSource(cursors[scan]);
        select_list.entries = ArrayUtils.append(select_list.entries, new ColumnSource(1032,
                st, ValueConverter.fromLong(power + 1L)));
        select_list.indexes[0][scan] = ArrayUtils.append(select_list.indexes[0][scan],
                select_list.entries.length - 1);
    }

    /**
     * Hands the compiled outer state to every child that needs it. Bound columns are bound to the
     * plan state of their context, joins are visited recursively, and pivots and subquery nodes do
     * their own work.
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
     * Flattens joins into source.children: each JoinTable adds its rows and updates nameMap, while
     * plain children are registered under their new slot. A new array is made only when the count
     * changed. Returns whether any join reported a change.
     */
    protected static final boolean expandChildren(final CursorState source,
                                                  final JoinTable parent,
                                                  final ObjectArrayList outdated) throws SQLException {
        boolean update = false;
        final ObjectArrayList children = new ObjectArrayList(source.children.length + 5);
        source.nameMap.clear();
        for (int j = 0; j < source.children.length; j++) {
            final AbstractSqlResource plan = source.children[j];
            if (plan instanceof JoinTable) {
                update |= ((JoinTable) plan).joinRows(children, source.nameMap,
                        parent, outdated);
            } else {
                registerNames(source.nameMap, plan, children.size());
                children.add(plan);
            }
        }
        if (children.size() != source.children.length) {
            source.children = new AbstractSqlResource[children.size()];
            children.copyTo(source.children);
        }
        return update;
    }

    /**
     * Compiles a SELECT into a QueryPlan. It binds FROM and the statement, moves join conditions
     * into WHERE, expands the select list, checks INTO variables and CONNECT BY, splits HAVING,
     * plans WHERE, and assigns each select column to the source after which it can be computed.
     * Then it binds DISTINCT, GROUP BY and ORDER BY, tries to serve a single ordering or distinct
     * key from an index, applies TOP and LIMIT, and decides parallel and forwardOnly. Each step
     * reads state that earlier steps wrote into ao; a union goes to buildUnionNode instead.
     */
    protected static QueryPlan compileSelect(int mode, AbstractQuery query, SelectStatement n, CursorState ao,
                                             int callId, boolean writable, OpenOptions oo) throws SQLException {
        if (n.unionQuery != null) return buildUnionNode(mode, query, n.unionQuery, n.orderBy, null, ao, callId, oo);
        // Statement type 64 is compiled read-only.
        if (n.statementType == 64 && writable) writable = false;
        // Open mode 3 is used for a read-only query over at most one FROM item that isn't already
        // a source, 6 otherwise; mode 6 also makes the plan writable below.
        int q = (!writable && n.fromList != null && n.fromList.size() <= 1 &&
                    !(n.fromList.get(0) instanceof AbstractSqlResource)
                ) ? 3 : 6;
        // FROM items are bound only on the first compile; a context compiled again keeps its
        // sources.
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
                // Each join adds its join conditions to WHERE, so they are planned together with
                // the other constraints.
                if (n.whereConditions == null) n.whereConditions = new ObjectArrayList(5);
                s.resolveJoinType(n.whereConditions);
                newJoin = true;
            }
        }
        // Conditions are bound again when joins added some, and an empty WHERE becomes null.
        if (newJoin) {
            bindConditions(ao, null, n.whereConditions);
            if (n.whereConditions.size() == 0) n.whereConditions = null;
        }
        // aliasMap collects select-list aliases while expandColumns runs.
        ao.aliasMap = new ObjectIntHashMap(n.selectList.size(), true);
        ao.columns = expandColumns(n.selectList, ao);
        // With no aliases the map becomes null, which later code tests for.
        if (ao.aliasMap.size() == 0) ao.aliasMap = null;
        // calculated has one flag per expanded column and is dropped below when there are no
        // aggregates.
        ao.calculated = new boolean[ao.columns.length];
        SessionVariable[] intoVars = null;
        if (n.intoVariables != null) {
            // INTO variables must match the expanded columns one to one; the message states how
            // many are missing on the short side.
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
            // Each INTO name must be an existing connection variable, or error 213250 is raised.
            intoVars = new SessionVariable[n.intoVariables.size()];
            for (int i = 0; i < intoVars.length; i++) {
                intoVars[i] = ao.session.connection.findVariable(
                    new NameKey((String) n.intoVariables.get(i)));
                if (intoVars[i] == null)
                    throw SQLState.SQLException("Can't find variable: " + n.intoVariables.get(i) + " in connection " + ao.session.connection.getName(),
                        213250);
            }
        }
        CursorState2 ao2 = null;
        if (n.connectBy != null) {
            // CONNECT BY works on one table, and neither its key nor its recursion condition may
            // span more than one source.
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
            // The START WITH condition, element 0, becomes an ordinary WHERE condition.
            if (n.connectBy[0] != null) {
                if (n.whereConditions == null) n.whereConditions = new ObjectArrayList(5);
                n.whereConditions.add(n.connectBy[0]);
            }
            ao2 = new CursorState2();
            ao2.noCycle = (n.connectBy[1] == Boolean.TRUE);

            // Element 2 tells which of elements 3 and 4 is the key and which the condition: TRUE
            // takes element 3 as key, FALSE element 4.
            if (n.connectBy[2] == Boolean.TRUE) {
                ao2.cursorKey = n.connectBy[3];
                ao2.pending = n.connectBy[4];
            } else if (n.connectBy[2] == Boolean.FALSE) {
                ao2.cursorKey = n.connectBy[4];
                ao2.pending = n.connectBy[3];
            } else {
                ao2 = null;
            }
            // When the table reports support for the condition (operator 1082), it is also made
            // into a lookup CallEntry.
            String s = toSqlText(ao.tables[0], ao2.pending);
            if (ao.tables[0].executeWithParams(1082, s,
                new Object[]{ao2.pending, oo}) != 0) {
                ao2.statement = new CallEntry(0,
                    1036, ao2.pending, null, s, 1);
            }
            ao.connectBy = ao2;
        }
        // HAVING without GROUP BY is merged into WHERE whole. With GROUP BY only conditions
        // without aggregates move, iterating backwards so remove keeps the indexes valid.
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
                if (n.whereConditions == null) n.whereConditions = new ObjectArrayList(5);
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
        // WHERE is planned with tracking on, so reorderTables may change the source order.
        ColumnList p = planConditions(n.whereConditions, ao, true, mode);
        boolean forwardOnly = false;
        if (query != null) {
            boolean[] o = null;
            // For a CachedStatement, finding the request among the sources turns on forwardOnly,
            // which later turns parallel off.
            if (query instanceof CachedStatement) {
                o = new boolean[1];
            }
            markMatchingColumns(o, p, ao.tables, query);
            if (o != null) forwardOnly = o[0];
        }
        IntList temp = new IntList(ao.columns.length);
        IntList[] orCons = IntList.createArray(ao.tables.length == 0 ? 1 : ao.tables.length, ao.columns.length);
        // Each select column goes to the innermost source it needs, in orCons. Columns that need
        // no source or only an aggregate, and every column when there are no sources, are computed
        // separately (oc2).
        for (int i = 0; i < ao.columns.length; i++) {
            int[] b2;
            b2 = resolveTableIndexes(ao.columns, i, ao, 17);
            int o = 0;
            if (b2[0] == -2147483546) o = 1;
            if (b2[o] == -2147483544) b2[o] = 0;
            else if (b2[o] == -2147483543) {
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
            // The constant code, a lone aggregate code, or any negative code without sources sends
            // the column to temp.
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

        // No aggregates: calculated is dropped. Aggregates refuse CONNECT BY. Aggregates without
        // GROUP BY yield one row, so ORDER BY is dropped.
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
        // Distinct, grouping and ordering share one BindingList and one set of source groups
        // (al3), started with one group per source.
        if (distinct || n.groupBy != null || n.orderBy != null) {
            oc = new BindingList();
            ObjectArrayList al3 = new ObjectArrayList(ao.tables.length);
            for (int i = 0; i < ao.tables.length; i++) {
                addTableNode(al3, i);
            }
            // Every planned call spanning several sources joins its sources into one group.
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
                // DISTINCT forms: an explicit list is used as it is; a value other than TRUE
                // distincts over all columns of the sources the select list touches; TRUE
                // distincts over the select columns that are not aggregates, each once.
                if (n.distinct instanceof ObjectArrayList) {
                    distincts = ((ObjectArrayList) n.distinct).toArray();
                } else if (n.distinct != Boolean.TRUE) {
                    ObjectArrayList distincts2 = new ObjectArrayList(20);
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
                            // Once every source is covered, the remaining columns need not be
                            // checked.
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
                                // Example: a key at position 2 of a table's columns removes the
                                // two columns added before it, leaving the key alone for that
                                // table.
                                if (j > 0) {
                                    distincts2.removeRange(idx, idx + j);
                                }
                                break;
                            }
                        }
                    }
                    // move columns of the select list to the front
                    for (int i = ao.columns.length - 1; i >= 0; i--) {
                        int idx = distincts2.find(ao.columns[i]);
                        if (idx >= 0) {
                            distincts2.insert(0, distincts2.remove(idx));
                        }
                    }
                    distincts = distincts2.toArray();
                } else {
                    ObjectArrayList distincts2 = new ObjectArrayList(20);
                    for (int i = 0; i < ao.columns.length; i++) {
                        // Aggregate columns are left out, and a column already listed is not added
                        // twice.
                        if ((ao.calculated == null || !ao.calculated[i]) && distincts2.find(ao.columns[i]) < 0) {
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
                bindOrderBy((AbstractValueList) n.orderBy, ao, oc, (AbstractValueList) al3, tb3);
            }

            // tableOrder merges the source groups, and the distinct, group and order positions are
            // kept only when their source appears in it. A DISTINCT with no bound item limits the
            // result to one row.
            oc.tableOrder = computeTableOrder(al3);
            if (tb1 != null) {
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

        // Columns that depend on aggregation are allowed only with aggregates or distinct/group
        // keys; when keys exist, each such column must be one of them.
        if (ao.dependentColumns.size() == 0) {
            ao.dependentColumns = null;
        } else if (ao.calculated != null || (oc != null && (oc.distinctKeys != null || oc.groupKeys != null))) {
            int i = 0;
            if (oc != null && (oc.distinctKeys != null || oc.groupKeys != null)) {
                // The loop stops at the first dependent column that is not a key, and the check
                // below reports it.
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
                // GROUP BY WITH CUBE or ROLLUP allows at most 30 keys.
                if (oc.groupingMode != null && oc.groupKeys.length > 30) {
                    throw SQLState.SQLException("The maximum number of columns or expressions in a GROUP BY WITH CUBE or WITH ROLLUP statement is 30.",
                        40960);
                }
            }
            oc.prepare();
            // Single-source shortcut. One ORDER BY key with no grouping or distinct, or one
            // distinct key on a BinaryField without aggregates, may be served by the source's
            // index when executeWithParams reports support. With no other planned calls, a new
            // plan with that index call is used; otherwise the one planned call with the same SQL
            // text is reused and swapped to the front. The sort is then dropped and the call
            // marked with statistic 79 or 78 by the key's flag.
            if (oc.tableOrder.length <= 1) {
                if (oc.orderKeys != null) {
                    if (oc.orderKeys.length == 1 && oc.groupKeys == null && oc.distinctKeys == null) {
                        String s = toSqlText(ao.tables[0], oc.orderKeys[0]);
                        if (ao.tables[0].executeWithParams(1093, s,
                            new Object[]{oc.orderKeys[0], ao.session.settings}) > 0) {
                            if (p.calls == null) {
                                ColumnSource ce = new ColumnSource(1093,
                                    oc.orderKeys[0], oc.orderDescending[0] ? Boolean.TRUE : Boolean.FALSE);
                                ObjectArrayList cl2 = new ObjectArrayList(1);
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
                                    int index = -1;
                                    for (int b = 0; b < p.indexedCalls[0][0].length; b++) {
                                        CallEntry c2 = (CallEntry) p.calls[p.indexedCalls[0][0][b]];
                                        if (c2.sqlText.equals(s)) {
                                            // Two calls with the same text make the choice
                                            // ambiguous, so none is reused.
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
                    if (oc.distinctKeys.length == 1 && oc.groupKeys == null && oc.orderKeys == null && ao.aggregates == null
                        && ao.tables[0] instanceof BinaryField
                        ) {
                        String s = toSqlText(ao.tables[0], oc.distinctKeys[0]);
                        Object[] param = new Object[]{oc.distinctKeys[0], ao.session.settings};
                        if (ao.tables[0].executeWithParams(1091, s, param) > 0) {
                            // The source is asked a second time, and its answer is turned into the
                            // call type.
                            int ct = IndexDefinition.toCallType(ao.tables[0].executeWithParams(1091, s, param));
                            if (p.calls == null) {
                                ColumnSource ce = new ColumnSource(ct, oc.distinctKeys[0],
                                    oc.distinctDescending[0] ? Boolean.TRUE : Boolean.FALSE);
                                ObjectArrayList cl2 = new ObjectArrayList(1);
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

            // A BindingList left with no keys is dropped.
            if (ExpressionUtil.isEmpty(oc.distinctKeys) &&
                ExpressionUtil.isEmpty(oc.groupKeys) &&
                ExpressionUtil.isEmpty(oc.orderKeys)) {
                oc = null;
            }
        }

        // Grouping, aggregates or open mode 6 force a writable plan.
        if (!writable && (q == 6 || ao.calculated != null || (oc != null && oc.groupKeys != null)))
            writable = true;

        short maxCount = 100;
        // TOP n caps maxRows, while the array form sets maxCount instead.
        if (n.topClause != null) {
            if (n.topClause instanceof Number) {
                int mmax = ((Number) n.topClause).intValue();
                if (maxRows > mmax) maxRows = mmax;
            } else if (n.topClause instanceof Object[]) {
                maxCount = ((Number) ((Object[]) n.topClause)[0]).shortValue();
            }
        }

        Object[] offsets = null;
        if (n.limitClause != null) {
            // Numeric LIMIT values are folded into minRows and maxRows now; expressions stay in
            // offsets and are bound for evaluation at run time. Example: numbers 10 and 5 give
            // minRows 10 and maxRows 5.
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
        // With no sources, parallel comes from the outer entry. With INTO, maxRows is capped at 2,
        // enough for executeQuery to detect more than one row. Without aggregates parallel is on,
        // with aggregates it comes from the outer entry. forwardOnly turns it off in every case.
        if (ao.tables.length == 0) {
            if (hasOuterTable(ao)) {
                TableReference df = getOuterTable(ao);
                parallel = df.source.entries[df.index].parallel;
            }
        } else if (intoVars != null) {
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
        // Unless the storage format is 4096, every call used as an index lookup is flagged
        // indexed.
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
        // The plan keeps the state, INTO variables, WHERE plan, CONNECT BY state, column
        // assignment, bindings, row bounds and offsets computed above.
        QueryPlan v = new QueryPlan(ao, intoVars, n.queryOptions, p,
            ao2, oc2, orCons2,
            oc, writable, n.statementType == 64,
            minRows, maxRows, offsets, maxCount, parallel);
        // A single aggregate of fire type 3 without an argument, as the only column and without
        // distinct or group keys, may be answered from candidate counts. forwardOnly is set when
        // no source has join calls on its own cell and no source after the first has index calls
        // on its own cell.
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

  /**
   * Tests operand with equals against the primary items, then against the secondary ones.
   */
  private final static boolean containsOperand(Object operand, SelectItems items) {
    if (items.primary != null) {
      for (int i = 0; i < items.primary.length; i++) {
        if (operand.equals(items.primary[i])) return true;
      }
    }
    if (items.secondary != null) {
      for (int i = 0; i < items.secondary.length; i++) {
        if (operand.equals(items.secondary[i])) return true;
      }
    }
    return false;
  }

  /**
   * Runs a union plan: the first branch's result, then each further branch combined with the rows
   * so far by the operator code between them. Without ORDER BY and with every code 1012, results
   * are chained without being read into memory. Otherwise all rows are read into an ObjectList,
   * combined, sorted for ORDER BY, and returned as a ResultRowSet with the first branch's columns.
   */
  private static ResultSetBase buildResult(boolean flag, QueryPlan plan, QueryCancelState ctx, ResourceCloser closer, int max, int fetch, boolean fetchOnly, OpenOptions options) throws SQLException {
    ResultSetBase rs = executeQuery(flag, plan.subPlans[0], ctx, closer, max, fetch, fetchOnly, false, options);

    if (plan.bindings == null) {
      int i;
      for (i = 0; i < plan.subPlanIndexes.length; i++) {
        if (plan.subPlanIndexes[i] != 1012) break;
      }
      // Sub-plans linked only by operator 1012 are simply concatenated.
      if (i == plan.subPlanIndexes.length) {
        for (i = 1; i < plan.subPlans.length; i++) {
          ResultSetBase rs2 = executeQuery(flag, plan.subPlans[i], ctx, closer, max, fetch, fetchOnly, false, options);
          rs = new ConcatenatedResultSet(rs, rs2);
        }
        return rs;
      }
    }

    ObjectList list = createRowBuffer(rs, options);

    for (int i = 1; i < plan.subPlans.length; i++) {
      ResultSetBase rs2 = executeQuery(flag, plan.subPlans[i], ctx, closer, max, fetch, fetchOnly, false, options);
      switch (plan.subPlanIndexes[i - 1]) {
        case 1011:
          // isExternal is true for the first operator, or when the previous operator is not a set
          // operation; it decides whether matching rows are cleared from the list first.
          appendRowsByKey((i == 1 || i > 1 && !isSetOperation(plan.subPlanIndexes[i - 2])), list, rs2, ctx, options.context);
          break;
        case 1012:
          readRows(list, rs2);
          break;
        case 1013:
          appendDistinctRows((i == 1 || i > 1 && !isSetOperation(plan.subPlanIndexes[i - 2])), list, rs2, ctx, options.context);
          break;
        case 1014:
          appendGroupedRows(list, rs2, ctx, options.context);
          break;
        case 1015:
          appendMatchingRows((i == 1 || i > 1 && !isSetOperation(plan.subPlanIndexes[i - 2])), list, rs2, ctx, options.context);
          break;
        case 1016:
          appendRangeRows(list, rs2, ctx, options.context);
      }
      // Each branch's result is closed as soon as its rows are merged.
      rs2.close();
    }
    if (plan.bindings != null) {
      ArrayUtil.copyRange(list, 0, list.size(), plan.bindings.offsets, plan.bindings.kinds, options.context);
      ctx.checkInterrupt();
    }

    ColumnDescriptor2[] columns = rs.getColumns();
    ResultRowSet resultSet = new ResultRowSet(columns, list, options.context);
    resultSet.setStatement(rs.getStatement());
    if (rs.getWarnings() != null) resultSet.setWarnings(rs.getWarnings());

    rs.close();

    return resultSet;
  }

  private static ObjectList createRowBuffer(ResultSetBase rs, OpenOptions options) throws SQLException {
    ObjectList list = new ObjectList(null, options, null);
    readRows(list, rs);
    return list;
  }

  private static void readRows(ObjectList list, ResultSetBase rs) throws SQLException {
    while (rs.next()) {
      list.add(ArrayUtil.toObjects(rs.fetchRowBytes()));
    }
  }

  /**
   * Executes one compiled SELECT and returns its result set. It works out rowCount, skip and
   * limit, hands unions to buildResult and returns a single row for a query without sources.
   * Otherwise it opens the data source, builds a CachedStatement2 (nested loop) or a RowCursor2
   * (stream buffer), and either fetches now or leaves fetching to the result set.
   */
  protected static ResultSetBase executeQuery(boolean b, QueryPlan plan, QueryCancelState cancel, ResourceCloser closer, int maxRows, int fetchSize, boolean fetchOnly, boolean compile, OpenOptions options) throws SQLException {
    int rowCount = fetchOnly ? 0 : maxRows;
    if (fetchOnly) {
      rowCount = 0;
    }

    // A row count is kept only when the plan has a fetch direction and a row cap, and 0 then means
    // unlimited; otherwise direction and cap are cleared and no count is used.
    if (plan.fetchDirection != 0 && plan.maxRows != 0) {
      if (rowCount == 0) {
        rowCount = Integer.MAX_VALUE;
      }
    } else {
      plan.fetchDirection = 0;
      plan.maxRows = 0;
      rowCount = 0;
    }
    int skip = plan.skipCount;
    int limit = plan.maxRows;
    // LIMIT values given as parameters are evaluated now; the offset may only grow and the row
    // count only shrink compared with the compiled values.
    if (plan.parameters != null) {
      if (plan.parameters[0] != null) {
        Object obj = ColumnMetrics.evaluate(4, plan.parameters[0], options.session, options.context);
        if (obj instanceof Number) {
          int i = ((Number) obj).intValue();
          if (i > skip) skip = i;
        }
      }
      if (plan.parameters[1] != null) {
        Object obj = ColumnMetrics.evaluate(4, plan.parameters[1], options.session, options.context);
        if (obj instanceof Number) {
          int i = ((Number) obj).intValue();
          if (i < limit) limit = i;
        }
      }
    }
    if (limit < rowCount && plan.bindings == null) rowCount = limit;

    if (plan.subPlans != null) {
      return buildResult(b, plan, cancel, closer, maxRows, fetchSize, fetchOnly, options);
    }

    CursorState state = (CursorState) plan.state;

    prepareState(b, state, cancel, closer, maxRows, fetchSize, options);

    // A query without sources yields a single row of evaluated expressions.
    if (state.sources.length == 0 && !compile) {
      ColumnDescriptor2[] columns = ColumnMetadata.toColumns(state.values, options.context);
      // A single expression column whose label is its own SQL text (the same object) is labeled
      // Expression.
      if (columns.length == 1 && columns[0].getLabel() == columns[0].toSqlText())
        columns[0].setLabel("Expression");

      // Aggregates are resolved over no rows before the values are read.
      if (state.valid != null) {
        for (int i = 0; i < state.pageStore.size(); i++) {
          ((LazyColumn) state.pageStore.get(i)).resolve(options.session, options.context);
        }
      }

      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        row[i] = ColumnMetrics.fetchValue(state.values[i], options.session, options.context);
      }
      ObjectArrayList valueStore = new ObjectArrayList(1);
      valueStore.add(row);

      ResultRowSet resultSet = new ResultRowSet(columns, valueStore, options.context);
      resultSet.setStatement(closer);
      // INTO variables receive the values of the single row.
      if (plan.columns != null) {
        for (int i = 0; i < row.length; i++) {
          plan.columns[i].setValue(ColumnMetrics.copyValue(plan.columns[i].getValue(), row[i], options.session, options.context));
        }
      }
      return resultSet;
    }

    // Joins prepare their children with the row count, or without a cap when the data source is
    // cached.
    for (int i = 0; i < state.sources.length; i++) {
      AbstractSqlResource store = state.sources[i];
      if (store instanceof JoinTable)
        ((JoinTable) store).initChildren(plan.dataSource.cache == null ? rowCount : 0x7FFFFFFF, cancel, options);
    }

    ObjectArrayList valueStore;
    BaseResult statement=null;
    boolean keepStatement=plan.closeOnCommit;
    try{
      // open reports whether there are rows to fetch. The value store is sized for the expected
      // rows: one row for aggregates unless bindings carry indexes, at most 500 slots for large
      // counts.
      boolean hasResult = plan.dataSource.open(plan.state, options);
      if (hasResult) {
        if (state.valid != null) {
          valueStore = plan.bindings==null || ColumnMetrics.isEmptyArray(plan.bindings.indexes) ? new ObjectArrayList(1) : new ObjectArrayList(50);
        } else if (rowCount != 0x7fffffff) {
          valueStore = new ObjectArrayList(rowCount > 2000 ? 500 : rowCount);
        } else {
          valueStore = new ObjectArrayList(300);
        }
      } else {
        // A cached plan without rows gets a one-slot store and is not kept.
        if (plan.isCached) {
          valueStore = new ObjectArrayList(1);
          keepStatement = false;
          rowCount = 0;
        } else {
          valueStore = new ObjectArrayList(10);
        }
      }

      // One extra slot holds the row locator when it is needed later.
      Object[] buffer = new Object[state.values.length + (keepStatement && !plan.isCached || plan.resultMeta != null ? 1 : 0)];

      // Columns that don't depend on rows are evaluated once into the buffer.
      if (plan.columnTypes != null) {
        for (int i = 0; i < plan.columnTypes.length; i++) {
          buffer[plan.columnTypes[i]] = ColumnMetrics.fetchValue(state.values[plan.columnTypes[i]], options.session, options.context);
        }
      }

      if (hasResult) {
        int fetchCount = fetchSize;
        if (plan.resultMeta != null) {
          fetchCount = rowCount;
        }
        // Without sources all rows are fetched at once.
        if (state.sources.length == 0)
          fetchCount = Integer.MAX_VALUE;

        // Without bindings rows come from the nested loop (CachedStatement2). With bindings they
        // come from a stream buffer built by initCursor, or, when only compiling, from a handle
        // that builds it later.
        if (plan.bindings == null) {
          CachedStatement2 cache = new CachedStatement2(plan, state, buffer, rowCount, fetchCount);
          statement = cache;
          cache.columnIndexes = plan.columnIndexes;
          cache.resultCache = new ValueRow[state.sources.length][state.sources.length];
        } else {
          RowCursor2 cursor = new RowCursor2(plan, state, buffer, rowCount, fetchCount, options.session);
          statement = cursor;
          if (compile)
            cursor.source = new ConnectionHandle(plan.dataSource, plan.bindings);
          else {
            initCursor(cursor, plan.dataSource, state.sources, plan.bindings, cursor.valueStore, cancel, rowCount, options);
          }
        }
        statement.skip = skip;
        statement.limit = limit;
        statement.direction = plan.fetchDirection;
        // maxCount is capped by the limit.
        if (statement.maxCount > statement.limit)
          statement.maxCount = statement.limit;
      }

      // The result set takes the sources, filters, values and the rows fetched so far; validate is
      // skipped when only compiling.
      TableResultSet resultSet = new TableResultSet(cancel, closer, state.sources, state.filters, state.values, valueStore, plan.readOnly, options);
      resultSet.bind(statement, plan.resultMeta == null);
      if (!compile) resultSet.validate();

      // Rows are fetched now when the statement isn't kept, or when CONNECT BY needs them.
      if (!keepStatement || plan.resultMeta != null) {
        if (hasResult) {
          if (statement instanceof CachedStatement2) {
            CachedStatement2 cache = (CachedStatement2) statement;

            if (plan.forwardOnly && (options.forceScan || plan.state.owner.settings.mode != 2)) {
              // Only the number of candidate rows is returned.
              int product = 1, i = 0;
              // Multiplies candidate counts level by level, filling each next level's sets, and
              // stops early once the product is zero or has overflowed to a negative value.
              // Example: 3 cached rows and then a source of 4 give 12.
              while (product > 0) {
                if (cache.resultCache[i][i] == null) {
                  product *= (state.sources[i].getRowCount(true));
                } else {
                  product *= cache.resultCache[i][i].size();
                }

                if (i == state.sources.length - 1) {
                  break;
                }
                i++;
                fillRows(cache.resultCache, i, cache.resultMeta, state.sources, cancel, 1003, rowCount, options);
              }
              valueStore.add(new Object[]{new Integer(product)});
            } else {
              // Skipping is done here only without CONNECT BY; with it, skip is applied after
              // expansion.
              if (statement.skip != 0 && plan.resultMeta == null) {
                skipRows(statement.skip, state.sources, state.values, cancel, cache, statement.maxCount, options);
              }
              fetchBatch(state.sources, state.values, valueStore, cancel, cache, statement.maxCount, statement.rowKeys != null && statement.keys == null, options);
            }
          } else {
            RowCursor2 cursor = (RowCursor2) statement;
            if (statement.skip != 0 && plan.resultMeta == null) {
              skipStreamRows(statement.skip, state.sources, cursor.columnIndexes, cursor.buffer, statement.keys, options);
            }
            fetchFromStream(state.sources, state.values, valueStore, cancel, cursor, statement.maxCount, statement.rowKeys != null && statement.keys == null, options);
          }
        }
        // CONNECT BY: each fetched root row whose state can be restored is kept and followed by
        // its descendants from level 2, with a new cycle set per root. skip and limit then trim
        // the expanded list.
        if (plan.resultMeta != null) {
          ObjectArrayList tmp = new ObjectArrayList();
          tmp.addAll(valueStore);
          valueStore.clear();
          
          AbstractSqlResource source=state.sources[0];
          for (int i = 0; i < tmp.size(); i++) {
            Object[] values = (Object[]) tmp.get(i);
            if(source.restoreState(((FlaggedBytes)values[state.values.length]).data)){
              valueStore.add(values);
              BaseCache control=new BaseCache();
              connectByRecurse(plan.resultMeta, control, 2, ColumnMetrics.fetchValue(plan.resultMeta.metaIndex, options.session, options.context),
                  source, state.values, valueStore, cancel, rowCount, options);
            }
          }
          if(statement.skip>0)
            valueStore.removeRange(0, statement.skip);
          if(statement.limit<valueStore.size())
            valueStore.removeRange(statement.limit, valueStore.size());
        }
        if (plan.columns != null) {
          // INTO takes at most one row: one row is copied into the variables, more raise error
          // 5159, and none leaves them unchanged.
          if (valueStore.size()==1) {
            for (int i = 0; i < buffer.length; i++) {
              plan.columns[i].setValue(ColumnMetrics.copyValue(plan.columns[i].getValue(), buffer[i], options.session, options.context));
            }
          } else if (valueStore.size()>1) {
            throw SQLState.SQLException("single-row query returns more than one row for INTO variable[,...]", 5159);
          }
        }
      }

      // A kept statement either shares its sources (b set) or clears them and the filters from the
      // state.
      if (keepStatement) {
        if (b) {
          resultSet.sharedSource = b;
        } else {
          state.sources = null;
          state.filters = null;
        }
      } else {
        resultSet.finish();
      }
      resultSet.complete();

      return resultSet;
    }finally{
      // A statement that is not kept is released even when fetching failed.
      if(!keepStatement && statement!=null){
        statement.release();
      }
    }
    
  }

  /**
   * Runs the nested loop for a data-changing statement and collects, per source, the matching row
   * identifiers in cursors returned in source order. type 1001 or 1004 also binds the counters
   * when backing out of a level that collected nothing; 1002 or 1004 adds a second pass over
   * source 1. Collection stops once the first cursor holds pendingCount rows.
   */
  protected static ValueRow[] buildRowSets(int type, AbstractSqlResource[] sources, ColumnList columns, QueryCancelState cancel, int pendingCount, OpenOptions options) throws SQLException {

    int n = sources.length, i, j;

    ValueRow[][] resultCache = new ValueRow[n][n];
    AbstractStatement[] tmpCursor = new AbstractStatement[n];
    CounterSource[] counter = new CounterSource[n];

    for (i = 0; i < n; i++) {
      // Sources with 4-byte row identifiers use int-based cursors and counters, others
      // object-based ones.
      if (sources[i].getRowIdSize() == 4) {
        tmpCursor[i] = new ConstantCursor(new IntList(200), false, 0);
        counter[i] = new ResultCounter();
      } else {
        tmpCursor[i] = new AliasCursor(new ObjectValue(200), false, 0);
        counter[i] = new ValueCounter();
      }
    }

    i = 0;
    fillRows(resultCache, i, columns, sources, cancel, type, pendingCount, options);
    initRow(sources[i], resultCache[i][i]);

    boolean writeFlag = type == 1001 || type == 1004;
    boolean updateFlag = type == 1002 || type == 1004;

    while (tmpCursor[0].rowCount() < pendingCount) {
      if (advanceRow(sources[i], resultCache[i][i], 1)) {
        if (canAdvanceSingle(i, sources, columns, resultCache[i][i], options.forceScan, options)) {
          counter[i].add(sources[i]);

          // At the last source a full combination is found, and every source's counter is bound
          // into its cursor.
          if (i == sources.length - 1) {
            for (j = 0; j < sources.length; j++) {
              tmpCursor[j].bindParams(counter[j]);
            }
          } else {
            i++;
            counter[i].reset();
            fillRows(resultCache, i, columns, sources, cancel, type, pendingCount, options);
            initRow(sources[i], resultCache[i][i]);
          }
        }
      } else {
        if (i == 0) {
          break;
        }
        if (writeFlag && i > 0 && counter[i].isEmpty()) {
          for (j = 0; j < sources.length; j++) {
            tmpCursor[j].bindParams(counter[j]);
          }
        }
        i--;
      }

      cancel.checkInterrupt();
    }

    // Second pass over the second source against the value last read.
    if (updateFlag) {
      counter[0].reset();
      Object value = tmpCursor[1].readValue();
      initRow(sources[1], resultCache[1][0]);
      while (tmpCursor[0].rowCount() < pendingCount && advanceRow(sources[1], resultCache[1][0], 1)) {
        // In the second pass, rows of source 1 are read through cell [1][0] and kept when evaluate
        // against the value read earlier returns below 0.
        if (canAdvance(0, 1, sources, columns, resultCache[1][0], options.forceScan, options) && tmpCursor[1].evaluate(value, sources[1]) < 0) {
          counter[1].add(sources[1]);

          for (j = 0; j < sources.length; j++)
            tmpCursor[j].bindParams(counter[j]);
        }
        cancel.checkInterrupt();
      }
    }

    return tmpCursor;
  }

  /**
   * Binds a DELETE to its single table and plans its WHERE; the descriptors at the select indexes
   * of the table's own cell are marked as keys.
   */
  protected static BoundQuery prepareQuery(DeleteCommand command, QueryContext context, int mode, OpenOptions options) throws SQLException {
    context.sources = new AbstractQuery[]{context.owner.builder.createQuery(command.schema, command.table, 3, mode, true)};
    bindQuery(context.root, context.sources[0], 0);

    bindCommand(null, command, context, mode, options);
    ColumnList columns = resolveWhere(command.where, context, false, 0);

    int[] primaryKeys = columns.indexSets[0][0];
    if (primaryKeys != null) {
      for (int i = 0; i < primaryKeys.length; i++) {
        ((ColumnDescriptor) columns.descriptors[primaryKeys[i]]).isKey = true;
      }
    }

    return new BoundQuery(context, columns);
  }

  /**
   * Counts the rows of the single table that pass the plan and for which executeWithFlag(true)
   * returns true. Nothing is counted when the plan's range check fails.
   */
  protected static int countRows(boolean keepReference, BoundQuery query, QueryCancelState ctx, ResourceCloser closer, OpenOptions options) throws SQLException {
    IndexedPredicate table = (IndexedPredicate) query.context.sources[0];

    prepareState(keepReference, query.context, ctx, closer, closer.getMaxRows(), closer.getFetchSize(), options);

    int rowCount = 0;
    if (query.columns.matches(query.context, options)) {
      Evaluation res = evaluateCandidate(table, query.columns, options.session);

      prepareEvaluation(table, res);
      boolean rowFlag;
      while (advanceEvaluation(table, res, 1)) {
        if (canAdvanceEvaluation(0, query.context.sources, query.columns, res, false, options)) {
          rowFlag = table.executeWithFlag(true);
        } else {
          rowFlag = false;
        }
        if (rowFlag) {

          rowCount++;
        }
        ctx.checkInterrupt();
      }
    }

    return rowCount;
  }

	// -- operand mode used when resolving update values --
	private static final int UPDATE_CALLER = 32;

	/**
	 * Compiles an UPDATE into a StoredResult. Each SET entry names one or more columns and a
	 * value: columns are mapped to indexes, special names are handled, and each value is resolved
	 * to see whether it depends on the current row. Values with no source are listed in asgnValues
	 * and the others in asgnColumns, by position in the assignment array.
	 */
	protected static StoredResult compileUpdate(UpdateRequest plan,
			QueryContext context, int commandPattern, OpenOptions options) throws SQLException {
		AbstractQuery table = context.session.planner.openTable(plan.schemaName,plan.tableName,3,commandPattern,true);
		context.tables = new AbstractQuery[] { table };
		registerNames(context.names, table, 0);
		FrameHolder selectTable = null;
		// Only a FrameHolder that has a frame gets its selected columns bound.
		if (table instanceof FrameHolder) {
			if (((FrameHolder) table).hasFrame()) {
				selectTable = (FrameHolder) table;
			}
		}
		prepareUpdateFrame(selectTable, plan, context, commandPattern, options);

		// -- Bind plan values to handle --
		ColumnList cols = buildPlan(plan.selectNodes, context, false, 0);

		// -- bind the selected columns of a framed table --
		if (selectTable != null) {
			bindSelectedColumns(cols, context.tables, 0);
		}

		// -- prepare static assigned columns & their values --
		ObjectArrayList updColumns = plan.updates;
		Object updValues = null;
		boolean deFlag = false;
		ValueArray indexes = new ValueArray(
				updColumns.size());
		ObjectArrayList constValues = new ObjectArrayList(
				updColumns.size());
		IntList asgnColumns = new IntList(
				updColumns.size());
		IntList asgnValues = new IntList(
				updColumns.size());
		int detectConflicts = 0;
		for (int i = 0; i < updColumns.size(); i++) {
			Object[] assignment = (Object[]) updColumns
					.get(i);
			// -- check column list detect conflict --
			 ObjectArrayList updColumn = (ObjectArrayList) assignment[0];
			Object assignmentValue = assignment[1];
			IntList columnList = new IntList(
					updColumn.size());
			for (int j = 0; j < updColumn.size(); j++) {
				String colName = (String) updColumn.get(j);
				ColumnMetadata column = table.findColumnByName(colName);
				// A name the table doesn't know is allowed only alone: _DeletedFlag, which accepts
				// only false and sets deFlag, or _rowid_, which is accepted and skipped.
				if (column == null) {
					if (updColumn.size() > 1) {
						throw SQLState.SQLException(colName+" can not be used in update batch column list",
								139264);
					}
					// -- confirm that the DeleteFlag column is assigned as
					// false --
					if ("_DeletedFlag".equals(colName)) {
						if (assignmentValue instanceof Boolean
								&& !((Boolean) assignmentValue).booleanValue()) {
							deFlag = true;
						} else {
							throw SQLState.SQLException(
									"_DeletedFlag can only use false as value to unmark records marked for deletion!",
									139264);
						}

					} else if (!"_rowid_".equals(colName)) {
						// -- unknown column --
						throw SQLState.SQLException("Can't find column: " + colName + " in table " + table.getName(), 213249);
					}
				} else {// -- column found --
					// A negative index is a system column, allowed only alone; index -2 supplies
					// updValues, with null taken as FALSE.
					if (column.getIndex() < 0) {
						// -- SYS Static columns --
						if (updColumn.size() > 1) {
							throw SQLState.SQLException(
									colName+" can not be used in update batch column list",
									139264);
						}
						switch (column.getIndex()) {
						case -2:
							updValues = assignmentValue;
							if (updValues == null) {
								// -- treat null as "false" --
								updValues = Boolean.FALSE;
								break;
							}
							resolveOperand(new Object[] { updValues }, 0,
									context, UPDATE_CALLER);
							break;
						default:
							break;
						}
					} else if (column.isReadOnly()) { // -- readonly column --
						throw SQLState.SQLException(colName+" is readonly, and can not be used in update batch column list",
								139264);
					} else { // -- normal column --
						columnList.add(column.getIndex());
					}
				}
			}

			// -- check value list --
			if (columnList.size() > 0) {
				// A column list with an array of the same length pairs columns and values one by
				// one. Otherwise the whole list shares one value, and more than one column sets
				// detectConflicts.
				if (columnList.size() > 1 && assignmentValue instanceof Object[]
						&& ((Object[]) assignmentValue).length == columnList
								.size()) {
					// -- one value per column --
					Object[] constantValues = (Object[]) assignmentValue;
					for (int valueIndex = 0; valueIndex < columnList.size(); valueIndex++) {
						// -- store assignment --
						int[] tmps = { columnList.get(valueIndex) };
						indexes.add(tmps);
						constValues.add(constantValues[valueIndex]);
						int[] lids = resolveOperand(constantValues,
								valueIndex, context,
								UPDATE_CALLER);
						int streamId = 0;
						if (lids[0] == -2147483546) {
							streamId = 1;
						}
						// The code after an optional parameter code decides: the constant code
						// means the value needs no source.
						if (lids[streamId] == -2147483545) {
							asgnValues.add(constValues.size() - 1);
						} else {
							asgnColumns.add(constValues.size() - 1);
						}
					}
				} else {
					// -- column List Mapped to single value --
					detectConflicts |= columnList.size() > 1 ? 1 : 0;
					indexes.add(columnList.toArray());
					constValues.add(assignmentValue);
					int[] lids = resolveOperand(constValues,
							constValues.size() - 1, context,
							UPDATE_CALLER);
					int streamId = 0;
					if (lids[0] == -2147483546) {
						streamId = 1;
					}
					if (lids[streamId] == -2147483545) {
						asgnValues.add(constValues.size() - 1);
					} else {
						asgnColumns.add(constValues.size() - 1);
					}
				}
			}
		}

		Object updateColumns;
		// Shape of the update columns: a matrix when any entry lists several columns, the shared
		// empty array when there are none, otherwise the first entry's array.
		if (detectConflicts != 0) {
			updateColumns = indexes.toMatrix();
		} else if (indexes.size() == 0) {
			updateColumns = ByteConstants.EMPTY_INTS;
		} else {
			updateColumns = indexes.get(0);
		}
		Object[] assignmentArray = constValues.toArray();

		// -- mark the selected columns as referenced --
		int[] selectColumns = cols.selectIndexes[0][0];
		if (selectColumns != null) {
			for (int i = 0; i < selectColumns.length; i++) {
				((ColumnDescriptor) cols.columns[selectColumns[i]])
						.referenced = true;
			}
		}
		return new StoredResult(context, cols,
				updValues, updateColumns, assignmentArray, asgnValues
						.size() == 0 ? null : asgnValues.toArray(), asgnColumns
						.size() == 0 ? null : asgnColumns.toArray(),deFlag);

	}

	/**
	 * Applies a compiled UPDATE, and row deletion when result.key is set, to the table and returns
	 * the affected count. Values that don't depend on rows are converted once before the scan, and
	 * each row passing the range check is updated, deleted, or both.
	 */
	protected static int executeUpdate(boolean throwsError, 
			StoredResult result, QueryCancelState cancel,
			ResourceCloser closer,OpenOptions options) throws SQLException {
		FrameHolder dataTable = (FrameHolder) result.context.tables[0];
		int i, counts = 0;

		applyToColumns(throwsError,result.context,cancel,closer,closer.getMaxRows(),closer.getFetchSize(),options);

		// -- check range --
		if (result.cursor.matches(result.context,
				options)) {
			// -- start cursor --
			Object[] constants = new Object[result.args.length];
			// columnIndexes are the assignments that need no source; their converted values fill
			// constants before any row is read.
			if (result.columnIndexes != null) {
				for (i = 0; i < result.columnIndexes.length; i++) {
					constants[result.columnIndexes[i]] = ColumnMetrics.convertValue(
							result.args[result.columnIndexes[i]],
							options.sessionFlags,
							options.maxRows);
				}
			}
			FrameCursor cursor = fetchStartFrame(
					dataTable, result.cursor,
					options.sessionFlags);
			fetchStartRow(dataTable, cursor);
			// -- update result set --
			while (advanceFrame(dataTable, cursor, 1)) {
				// -- skip rows marked as deleted unless they are unmarked or read anyway --
				if ((result.scrollable || options.readOnly)
						|| (!dataTable.isDeleted())) {
					if ((!result.cursor.matchesRow(0,
							0,
							options.sessionFlags,
							options.maxRows))) {
						continue;
					}

					// -- update --
					if (result.value != ByteConstants.EMPTY_INTS || result.scrollable) {
						// The shared EMPTY_INTS instance, compared by identity, means no columns
						// to assign; such rows are updated only when scrollable.
						if (dataTable.updateRow(
								result.value, constants, result.args,
								result.sortIndexes, result.scrollable)) {
							counts++;
						}

					}
					// -- delete rows  --
					if (result.key != null) {
						boolean isDeleted;

						if (ColumnMetrics.matchesFilter(result.key,
								options.sessionFlags,
								options.maxRows)) {
							isDeleted = dataTable.deleteAndFetch(closer.connection.session,dataTable
									.currentPosition()) != null;
						} else {
							isDeleted = dataTable.delete(closer.connection.session,dataTable
									.currentPosition());
						}
						// A deletion is counted only when there are no assignments, so a row both
						// updated and deleted counts once.
						if (isDeleted && result.value== ByteConstants.EMPTY_INTS) {
							counts++;
						}


					}
				}
			}

		}

		return counts;
	}

	/**
	 * Deletes every row of the named table in one call, through deleteAndFetch when remove is set.
	 * Returns 1 when the call reports a deletion, else 0, and releases the table in finally.
	 */
	protected static int deleteFromTable(QualifiedName name,boolean remove,DatabaseConnection session)
	throws SQLException {

		FrameHolder dataTable = session.openTable(65,
				name, 3,0, true);
		int counts = 0;

		boolean isDeleted = false;
		try {
			if (remove) {
				isDeleted = dataTable
						.deleteAndFetch(session.session,
								ByteConstants.ALL_ROWS) != null;
			} else {
				isDeleted = dataTable.delete(session.session,
						ByteConstants.ALL_ROWS);
			}
			if (isDeleted)
				counts++;
		} finally {
			release(dataTable,session.getDatabase().tablePool);
		}

		return counts;
	}

	/**
	 * Compiles an INSERT into an InsertPlan with the target column indexes and either literal
	 * rows, a compiled SELECT or a parameter marker. The number of values per row must equal the
	 * number of columns.
	 */
	protected static InsertPlan compileInsert(boolean throwsError,
			InsertCommand plan, QueryContext context,
			int commandPattern, OpenOptions options)
			throws SQLException {
		AbstractQuery table = context.session.planner.openTable(plan.schemaName,plan.tableName,3,1,true);
		context.tables = new AbstractQuery[] { table };
		registerNames(context.names, table, 0);

		// -- Bind plan tree --
		bindInsert(null, plan, context, commandPattern, options);

		// -- Bind plan values to handle --
		int[] columns;
		AbstractValueList tmpColumns = plan.columnNames;
		// Without a column list every table column is a target.
		if (tmpColumns == null) {
			// -- whole columns --
			columns = new int[table.getColumnCount()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = table.getColumn(i).getIndex();
			}
		} else {
			int tmpHit = 0;
			// -- lookup columns --
			columns = new int[tmpColumns.size()];
			for (int i = 0; i < columns.length; i++) {
				try {
					columns[i] = table.findColumnByName((String)tmpColumns.get(i)).getIndex();
					if (columns[i] < 0) {
						tmpHit++;
					}
				} catch (NullPointerException errIgnore) {
					// An unknown name shows up as a NullPointerException from the chained getIndex
					// and is reported as error 213249.
					throw SQLState.SQLException(
							"Can't find column: " + tmpColumns.get(i) + " in table " + table.getName(),
							213249);
				}
			}

			// -- drop system columns from the column list and the values --
			if (tmpHit > 0) {
				// System columns (negative index) are dropped from the target list along with
				// their value. With one row array of full length the value is cut from it;
				// otherwise the list element at that position is removed. i goes back by one after
				// a removal so the shifted next column is not missed.
				for (int i = 0; i < columns.length; i++) {
					if (columns[i] >= 0 || ! (plan.source instanceof ObjectArrayList)) {
						continue;
					}

					ObjectArrayList tmpColumn = (ObjectArrayList) plan.source;
					if (tmpColumn.size() == 1
							&& tmpColumn.get(0) instanceof Object[]
							&& ((Object[]) tmpColumn.get(0)).length == columns.length) {
						tmpColumn
								.set(0, ArrayUtils.removeAt(
										(Object[])tmpColumn.get(0), i));
					} else if (tmpColumn.size() > i) {
						tmpColumn.remove(i);
					}

					// -- cut the entry --
					columns = ArrayUtils.removeAt(
							columns, i);
					if (--tmpHit <= 0) {
						break;
					}
					i--;
				}
			}
		}

		// -- "VALUES" Clause --
		QueryPlan nested = null;
		Object[][] values = null;
		ParameterMarker marker = null;
		int colCount;
		if (plan.source instanceof ObjectArrayList) {
			ObjectArrayList insList = (ObjectArrayList) plan.source;
			// A single target column with several plain values means one row per value: values [1,
			// 2] become rows [1] and [2].
			if (columns.length == 1 && insList.size() > 1
					&& !(insList.get(0) instanceof Object[])) {
				// -- Make list as list --
				ObjectArrayList tmpV = new ObjectArrayList(insList.size());
				for (int j = 0; j < insList.size(); j++) {
					tmpV.add(new Object[] { insList.get(j) });
				}
				insList = tmpV;
			}

			if (insList.size() > 0 && insList.get(0) instanceof Object[]) {
				colCount = ((Object[])insList.get(0)).length;

				// -- more or less columns declared --
				if (colCount == columns.length) {
					values = new Object[insList.size()][];
					for (int i = 0; i < insList.size(); i++) {
						if (!(insList.get(i) instanceof Object[])) {
							throw SQLState
									.SQLException(
											"Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
													+ (1 - columns.length)
													+ " column-identifier.",
											135169);
						}

						Object[] lastRow = (Object[]) insList
								.get(i);
						// A row of a different length stops the copy and changes colCount, so the
						// count check below reports the mismatch.
						if (lastRow.length != colCount) {
							colCount = lastRow.length;
							break;
						}

						values[i] = lastRow;
					}
				}
			} else {
				// A flat list is one row of values.
				colCount = insList.size();
				if (colCount == columns.length) {
					values = new Object[1][colCount];
					insList.copyInto(values[0]);
				}
			}

			// -- collect the column mapping --
			if (colCount == columns.length) {
				// Row values are bound only when their count fits the columns.
				for (int i = 0; i < values.length; i++) {
					for (int j = 0; j < colCount; j++) {
						bindReferences(
								values[i][j], context);
					}
				}
			}
		} else if (plan.source instanceof SelectStatement) {
			// -- normal select nested query --
			SubqueryContext selectContext = new SubqueryContext(
					context);
			nested = compileSelect(0, table,
					(SelectStatement) plan.source,
					selectContext, commandPattern, true, options);
			colCount = selectContext.columns.length;
		} else {
			// A parameter marker is bound to the session cursor and assumed to supply all columns;
			// its result set is checked at run time.
			marker = (ParameterMarker) plan.source;
			marker.bind(context.session.cursor);
			colCount = columns.length;
		}

		// -- columns should be equal to values --
		if (columns.length != colCount) {
			if (columns.length > colCount) {
				throw SQLState
						.SQLException(
								("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
										+ (columns.length - colCount) + " insert-value."),
								135169);
			} else {
				throw SQLState
						.SQLException(
								"Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
										+ (colCount - columns.length) + " column-identifier.",
								135169);
			}
		}

		return new InsertPlan(context, columns,
				values, nested, marker);
	}

	/**
	 * Binds each result set to table, descending into concatenated result sets to reach both
	 * halves; other kinds are left alone.
	 */
	private static void bindResultSet(ResultSet resultSet, AbstractQuery table) throws SQLException {
		// -- bind recursively through concatenated result sets --
		if(resultSet instanceof TableResultSet){
			TableResultSet inner=(TableResultSet)resultSet;
			inner.bindQuery(table);
		}else if(resultSet instanceof ConcatenatedResultSet){
			ConcatenatedResultSet concatenated=(ConcatenatedResultSet)resultSet;
			bindResultSet(concatenated.first,table);
			bindResultSet(concatenated.second,table);
		}
	}

	/**
	 * Executes an INSERT plan and returns the number of rows inserted: literal rows one by one,
	 * rows of a compiled SELECT, or rows of a result set passed as a parameter.
	 */
	protected static int executeInsert(boolean throwsError,
			InsertPlan plan, com.dorlafen.storage.QueryCancelState cancel, ResourceCloser closer,
			DefaultConverter plan2,
			OpenOptions options) throws SQLException {
		AbstractQuery table = (AbstractQuery) plan.context.tables[0];
		applyToColumns(throwsError, plan.context,
				cancel, closer, closer.getMaxRows(), closer.getFetchSize(), options);
		if (plan.rows != null) {
			// -- get columns now vaild --

			if (DefaultConverter
					.hasColumnTargets(plan2)) {

				// Generated keys requested as TRUE give an empty index list; names are mapped by
				// name; numbers are 1-based positions in plan.columns. Example: [2] with columns
				// [5, 7, 9] gives index 7.
				int[] columnIndexes = null;
				if (plan2.generatedKeys == Boolean.TRUE) {
					columnIndexes = ByteConstants.EMPTY_INTS;
				} else if (plan2.generatedKeys instanceof String[]) {
					String[] ids = (String[]) plan2.generatedKeys;
					columnIndexes = new int[ids.length];
					for (int i = 0; i < columnIndexes.length; i++) {
						columnIndexes[i] = table.findColumnByName(ids[i])
								.getIndex();
					}
				} else if (plan2.generatedKeys instanceof int[]) {
					int[] ids = (int[]) plan2.generatedKeys;
					columnIndexes = new int[ids.length];
					for (int i = 0; i < columnIndexes.length; i++) {
						if (ids[i] < 1 || ids[i] > plan.columns.length) {
							throw SQLState.SQLException(
									"Invalid column index: " + ids[i],
									217346);
						}

						columnIndexes[i] = plan.columns[ids[i] - 1];
					}
				}
				plan2.generatedKeys = columnIndexes;
			}

			// -- Bind plan values to handle --
			int insertCount = 0;
			// One row array is reused for every insert. All rows but the last are inserted with no
			// converter and the last with plan2, so generated-key handling is attached to the last
			// insert only.
			Object[] row = new Object[plan.rows[insertCount].length];
			if (plan.rows.length > 1) {
				for (; insertCount < plan.rows.length - 1; insertCount++) {
					ColumnMetrics.copyRow(plan.rows[insertCount],
							row, options.sessionFlags,
							options.maxRows);
					table.insertRow(plan.columns, row, null);
				}
			}
			ColumnMetrics.copyRow(plan.rows[insertCount], row,
					options.sessionFlags, options.maxRows);
			table.insertRow(plan.columns, row, plan2);
			return ++insertCount;
		} else if (plan.query != null) {
			// -- Bind plan values to handle --
			QueryResult query = null;
			try {
				query = executeQuery(throwsError, plan.query, 
						cancel, closer, closer.getMaxRows(), closer
								.getFetchSize(), false, false, options);
				return table.insertRows(
							plan.columns, query);
			} finally {
				// The query result is closed in every case, and close errors are ignored.
				if (query != null) {
					try {
						query.close();
					} catch (SQLException ignore) {
					}

					query = null;
				}
			}
		} else {
			Object temp = plan.marker.evaluate(
					options.sessionFlags, options.maxRows);
			if (temp instanceof ResultSet) {
				// -- Insert into ... select result --
				ResultSet result = (ResultSet) temp;

				// -- the result-set and column-identifier list
				// should have same count --
				int selectCount = result.getMetaData()
						.getColumnCount();
				if (plan.columns.length != selectCount) {
					if (plan.columns.length > selectCount) {
						throw SQLState
								.SQLException(
										(("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
												+ (plan.columns.length - selectCount) + " insert-value.")),
										135169);
					} else {
						throw SQLState
								.SQLException(
										"Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed "
												+ (selectCount - plan.columns.length) + " column-identifier.",
										135169);
					}
				}
				bindResultSet(result,table);

				// -- rewind a scrollable result set --
				if (result.getType() != ResultSet.TYPE_FORWARD_ONLY) {
					// A scrollable result set is rewound, since it may already have been read.
					result.beforeFirst();
				}

				return table.insertRows(
						plan.columns, result);
			}

			throw SQLState
					.SQLException(
							"Insert Grammar Error: a ResultSet as value is exspected.",
							135169);
		}
	}

	/**
	 * Inserts paramCount rows from a batch. With arr1, rows come from the batch cursor: arr1[j]
	 * names a slot of the insert row and arr2[j] the cursor column it takes. Without arr1 the same
	 * prepared row is inserted again and again.
	 */
	protected static int executeBatchInsert(InsertPlan plan,
			BatchContext countMatrix,
			DefaultConverter plan2,
			int paramCount,
			Object[] result,
			int[] arr1,
			int[] arr2
			,OpenOptions options)
	throws SQLException {
		// -- Bind plan values to handle --
		AbstractQuery table = (AbstractQuery) plan.context.tables[0];
		int insertCount = 0;

		try {
			int[] tempColumn = plan.columns;
			if (arr1 != null) {
				// -- rows come from the batch cursor --
				RowCursor tmpRCr = countMatrix.cursor;
				// When the mapping is the identity (same length and arr2[j] == j), cursor rows are
				// inserted directly without copying.
				boolean isFlat = tempColumn.length == arr1.length;
				if (isFlat) {
					for (int j = 0; j < arr2.length; j++) {
						if (j != arr2[j]) {
							isFlat = false;
							break;
						}
					}
				}

				if (isFlat) {
					// -- same layout, insert the cursor rows directly --
					while (insertCount < paramCount) {
						table
								.insertRow(tempColumn,
										tmpRCr.rows[tmpRCr.position],
										null);
						tmpRCr.position++;
						insertCount++;
					}
				} else {
					while (insertCount < paramCount) {
						for (int j = 0; j < arr1.length; j++) {
							result[arr1[j]] = tmpRCr.rows[tmpRCr.position][arr2[j]];
						}


						table.insertRow(tempColumn, result, null);
						tmpRCr.position++;
						insertCount++;
					}
				}
			} else {
				// -- insert the same row repeatedly --
				while (insertCount < paramCount) {
					table.insertRow(tempColumn, result, null);
					insertCount++;
				}
			}
		} finally {
			// -- generate result --
			int[] tmpY = new int[insertCount];
			// This runs in finally, so rowCounts holds a 1 for each row inserted before any
			// failure.
			for (int i = 0; i < tmpY.length; i++) {
				tmpY[i] = 1;
			}

			plan2.rowCounts = tmpY;
		}
		return insertCount;

	}

    /**
     * Executes CREATE TABLE, optionally filled from a SELECT or a parameter. With a SELECT the
     * column definitions can be derived from its values; with a parameter, from the result set's
     * metadata, while an InputStream creates a database instead. After the table is created, its
     * rows are read in by column name.
     */
    protected static int executeInsert(CreateTableStatement s,
                                       BatchContext ml,
                                       com.dorlafen.storage.QueryCancelState dw,
                                       ResourceCloser ho,
                                       com.dorlafen.storage.OpenOptions bd) throws SQLException {

        // temporary is true when a source is set.
        boolean temporary = (s.source != null);

        QualifiedName name = s.name;
        com.dorlafen.global.ObjectArrayList columns = s.columns;
        QueryPlan qp = null;

        try {
            ResultSet crs = null;
            int columnCount = 0;

            if (s.values != null) {
                ResultSetMetaData ctmd = null;
                if (s.values instanceof SelectStatement) {
                    CursorState g = new CursorState(ml);
                    SelectStatement stmt = (SelectStatement) s.values;
                    try {
                        qp = compileSelect(0, null, stmt, g,
                                ho.getFetchSize(), true, bd);
                    } catch (SQLException ex) {
                        g.reset(-1);
                        throw ex;
                    }
                    columnCount = g.values.length;
                    if (columns == null) {
                        ColumnDescriptor[] list = ColumnMetadata.toColumns(g.values,
                                bd.encoding);
                        columns = new com.dorlafen.global.ObjectArrayList(list.length);
                        for (int k = 0; k < list.length; k++)
                            columns.add(ColumnType.fromCommonType(list[k]));
                    }
                } else {
                    ParameterMarker pm = (ParameterMarker) s.values;
                    pm.bind(ml.parameters);
                    Object value = pm.evaluate(bd.parameters, bd.encoding);
                    if (value instanceof ResultSet)
                        crs = (ResultSet) value;
                    else if (value instanceof InputStream)
                        return ho.connection.createDatabase(temporary, name,
                                (InputStream) value);
                    else
                        throw SQLState.SQLException("Insert Grammar Error: a " +
                                "ResultSet as value is exspected.",
                                135169);

                    ctmd = crs.getMetaData();
                    columnCount = ctmd.getColumnCount();
                    if (columns == null) {
                        ColumnDescriptor[] list = ColumnMetadata.createColumns(name,
                                ctmd, bd.encoding);
                        columns = new com.dorlafen.global.ObjectArrayList(list.length);

                        // column types are adjusted when the rows come from a statement of this driver
                        // in mode 6, or in mode 0 with subprotocol 5
                        boolean isRDB = false;
                        if (crs instanceof com.dorlafen.sql.common.ResultSetBase && ((com.dorlafen.sql.common.ResultSetBase) crs).getStatement() instanceof ResourceCloser) {
                            com.dorlafen.storage.OpenOptions sourceOptions = ((ResourceCloser) ((com.dorlafen.sql.common.ResultSetBase) crs).getStatement()).connection.getOptions();
                            isRDB = (sourceOptions.mode == 6
                                    ||
                                    ((sourceOptions.mode == 0) && (ConnectionUrls.subprotocolCode(sourceOptions.properties.getProperty("dorlafen.jdbc.subprotocol")) == 5)));
                        }

                        for (int k = 0; k < list.length; k++) {
                            ColumnType ct = ColumnType.fromCommonType(list[k]);
                            // Type adjustment: SQL type -1 with a known length under 128 becomes
                            // VARCHAR, and VARCHAR with an unknown length or one over 255 becomes
                            // LONGVARCHAR. The length falls back to attribute 96 when the
                            // descriptor is a RowAccessor.
                            if (isRDB) {
                                if (ct.getSqlType() == -1) {
                                    int len = ct.getLength();
                                    if (len <= 0 && list[k] instanceof com.dorlafen.global.RowAccessor) {
                                        try {
                                            len = ((com.dorlafen.global.RowAccessor) list[k]).getIntAttribute(96);
                                        } catch (SQLException ign) {
                                        }
                                    }
                                    if (len > 0) {
                                        if (len < 128) {
                                            ct.setSqlType(Types.VARCHAR);
                                        }
                                    }
                                } else if (ct.getSqlType() == Types.VARCHAR) {
                                    if (ct.getLength() <= 0 ||
                                            ct.getLength() > 255) {
                                        ct.setSqlType(Types.LONGVARCHAR);
                                    }
                                }
                            }
                            columns.add(ct);
                        }
                    }
                }
                // The derived or declared columns must match the result's column count.
                if (columnCount != columns.size()) {
                    if (columnCount < columns.size())
                        throw SQLState.SQLException("Create Grammar Error: SELECT column list " +
                                "must correspond to column-definition list, but you had missed " +
                                (columns.size() - columnCount) + " SELECT column.",
                                135169);
                    else
                        throw SQLState.SQLException("Create Grammar Error: SELECT column list " +
                                "must correspond to column-definition list, but you had missed " +
                                (columnCount - columns.size()) + " column-definition.",
                                135169);
                }
            }
            int rc = ho.connection.createTable(temporary, name, columns,
                    ConstraintDef.groupConstraints(columns, s.constraints));
            // Without values only the table is created.
            if (s.values == null) return rc;

            AbstractQuery qres = null;

            try {
                qres = ho.connection.getUpdatableTable(62, name,
                        3, 1, true);
                if (qp != null)
                    crs = executeQuery(false, qp, dw, ho, ho.getMaxRows(),
                            ho.getFetchSize(), false, false, bd);
                bindResultSet(crs, qres);
                int[] cns = null;
                // Target columns are looked up by name in the new table: from the column
                // definitions, or else from the result labels.
                if (columns != null) {
                    cns = new int[columns.size()];
                    for (int k = 0; k < columns.size(); k++) {
                        ColumnMetadata metadata = qres.findColumn(((ColumnType)
                                columns.get(k)).getName());
                        if (metadata == null)
                            throw SQLState.SQLException("Invalid column: " +
                                    ((ColumnType) columns.get(k)).getName(), 213249);
                        cns[k] = metadata.getIndex();
                    }
                } else {
                    ResultSetMetaData ctmd = crs.getMetaData();
                    cns = new int[ctmd.getColumnCount()];
                    for (int k = 0; k < cns.length; k++) {
                        ColumnMetadata metadata = qres.findColumn(ctmd.getColumnLabel(k + 1));
                        if (metadata == null)
                            throw SQLState.SQLException("Invalid column: " +
                                    ctmd.getColumnLabel(k + 1), 213249);
                        cns[k] = metadata.getIndex();
                    }
                }
                if (crs.getType() != ResultSet.TYPE_FORWARD_ONLY)
                    crs.beforeFirst();
                rc = qres.readRowInto(cns, crs);
            } finally {
                // The new table is released. A result set produced here from the compiled plan is
                // closed, while one passed in as a parameter is not.
                release(qres, -1);
                if (qp != null && crs != null)
                    try {
                        crs.close();
                    } catch (SQLException ign) {
                    }
            }

            return rc;
        } finally {
            // The compiled plan's handle is released last, after the result set.
            if (qp != null)
                qp.releaseHandle(-1);
        }
    }

    /**
     * Combines two row sets of any supported kind; fillCell uses it to merge successive lookup
     * results. Either side null or empty gives an empty ConstantCursor. AliasCursor operands are
     * converted to ConstantCursor and merged again, and an unsupported pair raises 139264.
     */
    protected static final ValueRow mergeRanges(ValueRow x, ValueRow y) throws SQLException {
        if (x == null || y == null || x.size() == 0 || y.size() == 0)
            return new ConstantCursor(new com.dorlafen.global.IntList(0), false, 0);
        if (x instanceof ConstantCursor) {
            if (y instanceof ConstantCursor)
                return ConstantCursor.join((ConstantCursor) x, (ConstantCursor) y);
            else if (y instanceof StreamCursor)
                return ConstantCursor.joinStream((ConstantCursor) x,
                        (StreamCursor) y);
            else if (y instanceof ByteValue)
                return ConstantCursor.joinBytes((ConstantCursor) x,
                        (ByteValue) y);
        } else if (x instanceof AliasCursor) {
            if (y instanceof AliasCursor)
                return AliasCursor.join
                        ((AliasCursor) x, (AliasCursor) y);
            else
                return mergeRanges(new ConstantCursor
                        ((AliasCursor) x), y);
        } else if (x instanceof StreamCursor) {
            if (y instanceof StreamCursor)
                return StreamCursor.join((StreamCursor) x,
                        (StreamCursor) y);
            else if (y instanceof ConstantCursor)
                return StreamCursor.joinList((StreamCursor) x,
                        ((ConstantCursor) y).rows);
            else if (y instanceof ByteValue)
                return StreamCursor.joinBuffer((StreamCursor) x,
                        ((ByteValue) y).buffer);
        } else if (x instanceof ByteValue) {
            if (y instanceof ByteValue)
                return ByteValue.concatValues((ByteValue) x, (ByteValue) y);
            else if (y instanceof StreamCursor)
                return ByteValue.concatStream((ByteValue) x, (StreamCursor) y);
            else if (y instanceof ConstantCursor)
                return ConstantCursor.joinFromBytes
                        ((ByteValue) x, (ConstantCursor) y);
        }
        if (y instanceof AliasCursor) {
            return mergeRanges(x, new ConstantCursor
                    ((AliasCursor) y));
        } else
            throw SQLState.SQLException("Inner Error: failed to join " + x + " and " + y + ".", 139264);
    }

    /**
     * The same dispatch as mergeRanges, for cache entries, with op passed through. A
     * MaterializedRowSet is wrapped as a ValueEntry and retried. For IntScopeRowList with
     * ValueEntry, errorCode 0 swaps the operands and retries, and any other code uses
     * combineScanFirst.
     */
    protected static final CacheEntry mergeNamedRanges(String op, int errorCode, CacheEntry x, CacheEntry y) throws SQLException {
        if (x.count() == 0 || y.count() == 0)
            return ValueEntry.emptyEntry(op);
        if (x instanceof ValueEntry) {
            if (y instanceof ValueEntry)
                return ValueEntry.combine(op, (ValueEntry) x,
                        (ValueEntry) y);
            else if (y instanceof ScopeEntry)
                return ValueEntry.combineScope(op, (ValueEntry) x,
                        (ScopeEntry) y);
            else if (y instanceof IntScopeRowList)
                return ValueEntry.combineScan(op, (ValueEntry) x,
                        (IntScopeRowList) y);
        } else if (x instanceof MaterializedRowSet) {
            if (y instanceof MaterializedRowSet)
                return MaterializedRowSet.combine(op,
                        (MaterializedRowSet) x,
                        (MaterializedRowSet) y);
            else
                return mergeNamedRanges(op, errorCode, new ValueEntry
                        ((MaterializedRowSet) x), y);
        } else if (x instanceof ScopeEntry) {
            if (y instanceof ScopeEntry)
                return ScopeEntry.combine(op,
                        (ScopeEntry) x, (ScopeEntry) y);
            else if (y instanceof ValueEntry)
                return ValueEntry.combineScope(op,
                        (ValueEntry) y, (ScopeEntry) x);
            else if (y instanceof IntScopeRowList)
                return IntScopeRowList.restrictScan(op,
                        (IntScopeRowList) y, (ScopeEntry) x);
        } else if (x instanceof IntScopeRowList) {
            if (y instanceof IntScopeRowList)
                return IntScopeRowList.combineScans(op,
                        (IntScopeRowList) x,
                        (IntScopeRowList) y);
            else if (y instanceof ScopeEntry)
                return IntScopeRowList.restrictScan
                        (op, (IntScopeRowList) x,
                                (ScopeEntry) y);
            else if (y instanceof ValueEntry) {
                if (errorCode == 0)
                    return mergeNamedRanges(op, errorCode, y, x);
                else
                    return ValueEntry.combineScanFirst(op,
                            (IntScopeRowList) x,
                            (ValueEntry) y);
            }
        }
        if (y instanceof MaterializedRowSet)
            return mergeNamedRanges(op, errorCode, x, new ValueEntry((MaterializedRowSet) y));
        else
            throw SQLState.SQLException("Inner Error: failed to join " + x + " and " + y + ".", 139264);
    }

    /**
     * Builds open options for a connection name. Modes 3 and 4 are raised by 2 when the name
     * supports that mode. The given properties become the defaults of a new Properties, so
     * settings made on it don't change the caller's object.
     */
    public static com.dorlafen.storage.OpenOptions newConfig(int mode,
                                       String name,
                                       Properties properties) throws SQLException {
        if(mode==3||mode==4){
            if(ConnectionUrls.supportsMode(mode+2,name))
                mode+=2;

        }
        Properties p = new Properties(properties);
        String encoding = ConnectionUrls.resolveEncoding(p, name);
        String tempPath = ConnectionUrls.resolvePath(mode, name, p, encoding);
        return new com.dorlafen.storage.OpenOptions(mode, encoding, p, tempPath);
    }

    /**
     * Returns null without a connection. Otherwise executeExists with true decides: a positive
     * result leads to a second call with false and returns FALSE, and zero or less returns TRUE.
     * Error 393216 also returns TRUE, and other errors propagate.
     */
    public static Boolean exists(SqlTable f)
            throws SQLException {
        String name = (String) f.getParameter(0);

        AbstractConnection br = (AbstractConnection) f.getConnection();
        if (br == null)
            return null;

        QualifiedName tableName = new QualifiedName(name);
        try {
            if (executeExists(tableName, true, br) > 0) {
                executeExists(tableName, false, br);
                return Boolean.FALSE;
            } else
                return Boolean.TRUE;
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() == 393216)
                return Boolean.TRUE;
            throw sqle;
        }
    }

    /**
     * Opens the object named by the first parameter (type 63, mode 6) and looks up the second
     * parameter in it, releasing it in finally with the connection's release mode; null without a
     * connection.
     */
    public static Object getValue(SqlTable f)
            throws SQLException {
        String ns = (String) f.getParameter(0);
        String name = (String) f.getParameter(1);
        AbstractConnection br = (AbstractConnection) f.getConnection();
        if (br == null)
            return null;

        AbstractSqlResource g = br.openTable(63, new QualifiedName(ns),
                6, 0, true);
        try {
            return g.lookup(name);
        } finally {
            release(g, br.getOptions().releaseMode);
        }
    }

    /**
     * Binds definition in a context with no sources, so only parameters, variables and special
     * functions can resolve.
     */
    private static void resetArguments(Object definition, BatchContext ml) throws SQLException {
        QueryContext ao = new QueryContext(ml);
        ao.resources = new AbstractSqlResource[0];

        bindReferences(definition, ao);
    }

    /**
     * DECLARE: works out one type and value and registers a variable of that type for each
     * declared name, returning the number of names.
     */
    protected static int declareVariables(DeclareStatement d,
                                          BatchContext ml,
                                          int mode,
                                          String encoding) throws SQLException {

        int type;
        Object value;

        if (d.value instanceof ColumnType) {
            ColumnType p = (ColumnType) d.value;
            type = p.getSqlType();
            switch (type) {
                // Type -80298029 takes its type and current value from an existing variable named
                // as the type.
                case -80298029: {
                    // the type is taken from an existing variable
                    CacheKey variable = ml.connection.findVariable(new com.dorlafen.global.ColumnSource(p.getTypeName()));
                    if (variable == null)
                        throw SQLState.SQLException("Can't find variable: " + p.getTypeName() + " in connection " + ml.connection.getName(),
                                213250);
                    type = variable.getSqlType();
                    value = ValueConverter.normalize(variable.getValue(mode, encoding));
                    break;
                }
                case Types.OTHER:
                    throw SQLState.SQLException("DECLARE variable don't know the SQL type " + p.getTypeName() + " of " + p.getName(), 139264);
                default:
                    value = p.getDefaultValue();
                    // A null default of ARRAY type is converted element-wise from null; other null
                    // defaults stay null.
                    if (value == null) {
                        switch (type) {
                            case Types.ARRAY:
                                value = ExpressionValues.convertElements(p.getBaseType(), value, true, encoding);
                                break;
                        }
                    } else {
                        resetArguments(value, ml);
                        value = ExpressionValues.convert(type, value, mode, encoding);
                    }
                    break;
            }
        } else {
            // A value that is not a column type is stored unchanged as type 1132.
            type = 1132;
            value = d.value;
        }

        for (int i = 0; i < d.names.size(); i++) {
            CacheKey va = new CacheKey(new com.dorlafen.global.ColumnSource((String) d.names.get(i)), type, value);
            ml.connection.registerChange(va);
        }

        return d.names.size();
    }

    /**
     * SET: binds all assigned expressions first, then assigns each name-value pair in order;
     * returns the number of assignments.
     */
    protected static int assignVariables(SetStatement dv, BatchContext ml, int mode, String encoding)
            throws SQLException {
        resetArguments(dv.assignments, ml);
        for (int i = 0; i < dv.assignments.size(); i++) {
            Object[] values = (Object[]) dv.assignments.get(i);
            ml.connection.setVariableValue(new com.dorlafen.global.ColumnSource((String) values[0]), values[1], mode, encoding);
        }

        return dv.assignments.size();
    }

    /**
     * Evaluates ce. When the result is null and ce is a column expression owned by a table source,
     * it moves backwards from the current row until a non-null value appears, then restores the
     * position. Example: values 4, null, null with the cursor on the last row return 4. Other
     * expression kinds return null through the ignored ClassCastException.
     */
    public static Object fetchValue(Object ce, int mode, String encoding) throws SQLException {
        Object res = ExpressionValues.evaluate(ce, mode, encoding);
        if (res == null) {
            try {
                ColumnMetadata md = (ColumnMetadata) ((com.dorlafen.expression.ColumnExpression) ce).getSource();
                if (md.getOwner() instanceof AbstractSqlResource) {
                    AbstractSqlResource g = (AbstractSqlResource) md.getOwner();
                    byte[] scope = g.saveState();
                    try {
                        while (g.moveNext(-1)) {
                            if ((res = md.getColumnValue(mode, encoding)) != null)
                                break;
                        }
                    } finally {
                        g.restoreState(scope);
                    }
                }
            } catch (ClassCastException ignore) {
            }
        }

        return res;
    }

    /**
     * Like fetchValue, but an empty value (per ValueConverter.isEmpty) also starts the backward
     * search, and the last value read is returned even if it is still empty.
     */
    public static Object fetchValueNonNull(Object ce, int mode, String encoding) throws SQLException {
        Object res = ExpressionValues.evaluate(ce, mode, encoding);
        if (ValueConverter.isEmpty(res, encoding)) {
            try {
                ColumnMetadata md = (ColumnMetadata) ((com.dorlafen.expression.ColumnExpression) ce).getSource();
                if (md.getOwner() instanceof AbstractSqlResource) {
                    AbstractSqlResource g = (AbstractSqlResource) md.getOwner();
                    byte[] scope = g.saveState();
                    try {
                        while (g.moveNext(-1)) {
                            res = md.getColumnValue(mode, encoding);
                            if (!ValueConverter.isEmpty(res, encoding))
                                break;
                        }
                    } finally {
                        g.restoreState(scope);
                    }
                }
            } catch (ClassCastException ignore) {
            }
        }

        return res;
    }

    /**
     * CREATE VIEW: compiles the query to check it and count its columns, checks any declared
     * column names against that count, then creates or replaces the view. The compiled plan serves
     * only this check and is released afterwards.
     */
    protected static int executeCreateView(CreateViewStatement d,
                                           BatchContext ml,
                                           ResourceCloser ho,
                                           com.dorlafen.storage.OpenOptions bd) throws SQLException {
        com.dorlafen.global.ObjectArrayList columns = d.columnNames;
        QueryPlan qp = null;

        try {
            SelectStatement stmt = null;
            int columnCount = 0;

            CursorState g = new CursorState(ml);
            stmt = d.query;
            try {
                qp = compileSelect(0, null, stmt, g,
                        ho.getFetchSize(), true, bd);
            } catch (SQLException ex) {
                g.reset(-1);
                throw ex;
            }
            columnCount = g.values.length;
            if (columns == null) {
                ColumnDescriptor[] list = ColumnMetadata.toColumns(g.values,
                        bd.encoding);
                columns = new com.dorlafen.global.ObjectArrayList(list.length);
                for (int k = 0; k < list.length; k++)
                    columns.add(list[k].getName());
            } else if (columnCount != columns.size()) {
                if (columnCount < columns.size())
                    throw SQLState.SQLException("Create VIEW Grammar Error: SELECT column list " +
                            "must correspond to column-name list, but you had missed " +
                            (columns.size() - columnCount) + " SELECT column.",
                            135169);
                else
                    throw SQLState.SQLException("Create VIEW Grammar Error: SELECT column list " +
                            "must correspond to column-name list, but you had missed " +
                            (columnCount - columns.size()) + " column-definition.",
                            135169);
            }

            int rc = ho.connection.createOrReplaceView(d);
            return rc;
        } finally {
            if (qp != null)
                qp.releaseHandle(-1);
        }
    }

    /**
     * Exports crs as delimited text into h, reading _CSV_Header, _CSV_EOL, _CSV_Comment,
     * _CSV_Separator and _CSV_Quoter from the properties. The file is truncated before writing and
     * closed in finally.
     */
    protected static void exportCsv(ResultSet crs, com.dorlafen.storage.DataSource h, ExportContext ho,
                                    com.dorlafen.storage.OpenOptions bd)
            throws SQLException {
        boolean colnames = com.dorlafen.storage.OpenOptions.getBoolean(bd.properties, "_CSV_Header", true);
        String charenc = bd.encoding;

        byte[] eol = Platform.lineSeparator();
        String eolv = bd.properties.getProperty("_CSV_EOL");
        if (eolv != null && eolv.length() > 0) {
            byte[] eol2 = ByteCodec.unescape(ValueConverter.toBytes(eolv, charenc));
            // An EOL override is used only when it unescapes to fewer than 3 bytes.
            if (eol2.length < 3)
                eol = eol2;
        }
        int commentLines = 0;
        String comment = bd.properties.getProperty("_CSV_Comment");
        if (comment != null) {
            comment = ValueConverter.asString(ByteCodec.unescape(comment.toCharArray()));
            // a number gives the count of empty comment lines, any other text is counted by its line ends
            boolean linesGiven = false;
            try {
                int times = Integer.parseInt(comment);
                // Example: comment 2 gives two empty lines; a number outside 1 to 2999 is treated
                // as text.
                if (times > 0 && times < 3000) {
                    commentLines = times;
                    comment = "";
                    for (int i = 0; i < times; i++)
                        comment += ValueConverter.decode(eol, charenc);
                    linesGiven = true;
                }
            } catch (NumberFormatException ign) {
            }

            if (!linesGiven) {
                byte[] commentBytes = comment.getBytes();
                for (int i = 0; i < commentBytes.length; i++) {
                    if (commentBytes[i] == eol[eol.length - 1])
                        commentLines++;
                    else if (commentBytes[i] == eol[0]) {
                        commentLines++;
                        if (i + 1 < commentBytes.length && commentBytes[i + 1] == eol[eol.length - 1])
                            ++i;
                    }
                }
                if (commentLines <= 0)
                    comment = null;
            }
        }

        byte[] separator = {(byte) ','};
        String separatorv = bd.properties.getProperty("_CSV_Separator");
        if (separatorv != null && separatorv.length() > 0) {
            separator = ValueConverter.toBytes(ValueConverter.
                    asString(ByteCodec.unescape(separatorv.toCharArray())), charenc);
        }

        Byte quoter = new Byte((byte) (34));
        String quoterv = bd.properties.getProperty("_CSV_Quoter");
        if (quoterv != null) {
            if (quoterv.length() > 0 && !quoterv.equals("null")) {
                quoterv = ValueConverter.asString(ByteCodec.unescape(quoterv.toCharArray()));
                quoter = new Byte((byte) (quoterv.charAt(0)));
            } else
                quoter = null;
        } else {
            if (separator.length == 1 &&
                    separator[0] != (byte) ',' && separator[0] != (byte) ';')
                quoter = null;
        }

        com.dorlafen.storage.FileManager.open(h, null, 4096, bd);
        com.dorlafen.storage.PagedStorage fb = com.dorlafen.storage.FileManager.open(h, 1, 4096, bd);
        try {
            fb.truncate(0L);

            writeDelimitedRows(crs, fb, commentLines, comment, colnames, quoter, separator,
                    eol, charenc, ho, bd);
        } finally {
            fb.close();
        }
    }

    static private final int INT_BYTES = 4;
    static private final int INT_BITS = 32;

    static private void writeDelimitedRows( ResultSet rs, PagedStorage ri,
        int delimitedFlag, String sqlText,
        boolean withColumns, Byte optionallyEnclosed, byte[] fieldDelim,
        byte[] lineSep, String charsetOfFile, ExportFormat format,
        OpenOptions opts) throws SQLException
    {
        long offset = 0;
        if (delimitedFlag > 0)
        {
            byte[] bytes = ValueConverter.toBytes(sqlText, charsetOfFile);
            ri.writeBytes(offset, bytes);
            offset += bytes.length;
        }
        ResultSetMetaData meta = rs.getMetaData();
        int colNum = meta.getColumnCount();
        Object[] colFormats = new Object[colNum];
        int[] colTypes = new int[colNum];
        for (int i = 1; i <= colNum; i++)
        {
            int type = meta.getColumnType(i);
            colTypes[i - 1] = type;

            String pattern = null;
            switch (colTypes[i - 1])
            {
                case Types.DECIMAL:
                case Types.NUMERIC: 
                {
                    pattern = format.decimalPattern;
                    if (pattern == null && format.decimalSymbols == null)
                    {
                    }
                    break;
                }
                case Types.DATE:
                    pattern = format.datePattern;
                    if (pattern == null)
                    {
                        pattern = "yyyy-MM-dd";
                    }
                    break;
                case Types.TIME:
                    pattern = format.timePattern;
                    if (pattern == null)
                    {
                        pattern = "HH:mm:ss";
                    }
                    break;
                case Types.TIMESTAMP:
                    pattern = format.timestampPattern;
                    if (pattern == null)
                    {
                        pattern = "yyyy-MM-dd HH:mm:ss";
                    }
                    break;
            }

            switch (type)
            {
                case Types.NUMERIC:
                case Types.DECIMAL:
                {
                    DecimalFormat df = null;
                    if (format.decimalSymbols == null)
                    {
                        if (pattern != null)
                        {
                            df = new DecimalFormat(pattern);
                        }
                    } 
                    else if (pattern == null)
                    {
                        df = new DecimalFormat();
                        df.setDecimalFormatSymbols(format.decimalSymbols);
                    } 
                    else
                    {
                        df = new DecimalFormat(pattern, format.decimalSymbols);
                    }
                    colFormats[i - 1] = df;
                    break;
                }
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    colFormats[i - 1] = Clock.createFormat(pattern,
                            format.locale);
                    break;
            }
        }
        SerialBuffer lineBuf = new SerialBuffer(512);
        if (withColumns)
        {
            for (int i = 1; i <= colNum; i++)
            {
                lineBuf.write(ValueConverter.toBytes(meta.getColumnName(i),
                        charsetOfFile));
                if (fieldDelim != null && i < colNum)
                {
                    lineBuf.write(fieldDelim);
                }
            }
            lineBuf.write(lineSep);
            ri.writeRange(offset, lineBuf.getBuffer(), 0, lineBuf.size());
            offset += lineBuf.size();
        }
        boolean oppositeSign = false;
        Calendar cal = opts.calendar;
        SerialBuffer tmpBuf = new SerialBuffer(256);
        while (rs.next())
        {
            lineBuf.reset();
            for (int i = 1; i <= colNum; i++)
            {
                Object v = rs.getObject(i);
                if (v instanceof Date && cal != null)
                {
                    if (v instanceof java.sql.Date)
                    {
                        v = Clock.convertDate((java.sql.Date) v, cal,
                                oppositeSign);
                    } 
                    else if (v instanceof Time)
                    {
                        v = Clock.convertTime((Time) v, cal, oppositeSign);
                    } 
                    else
                    {
                        v = Clock.convertDateTime((Date) v, cal, oppositeSign);
                    }
                }
                if (v != null)
                {
                    byte[] bytes;
                    switch (colTypes[i - 1])
                    {
                        case Types.BOOLEAN:
                        case Types.BIT:
                            bytes = new byte[1];
                            if (ValueConverter.isTrue(v, charsetOfFile))
                            {
                                bytes[0] = 'T';
                            } 
                            else
                            {
                                bytes[0] = 'F';
                            }
                            break;
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                        {
                            DecimalFormat df = (DecimalFormat) colFormats[i - 1];
                            if (df == null)
                            {
                                bytes = ValueConverter.toBytes(v, charsetOfFile); 
                            } 
                            else
                            {
                                String str = df.format(v);
                                bytes = str.getBytes();
                            }
                            break;
                        }
                        case Types.SMALLINT:
                        case Types.INTEGER:
                        case Types.TINYINT:
                        case Types.DOUBLE:
                        case Types.FLOAT:
                        case Types.REAL:
                        case Types.BIGINT:
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.LONGVARCHAR:
                        case Types.BINARY:
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                            bytes = ValueConverter.toBytes(v, charsetOfFile);
                            break;
                        case Types.DATE:
                        {
                            java.sql.Date date = ValueConverter.toDate(v, charsetOfFile,
                                    colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("yyyy-MM-dd",
                                        Locale.US);
                            }
                            String str = sdf.format(date);
                            bytes = str.getBytes();
                            break;
                        }
                        case Types.TIME:
                        {
                            Time time = ValueConverter.toTime(v, charsetOfFile,
                                    colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("HH:mm:ss",
                                        Locale.US);
                            }
                            String str = sdf.format(time);
                            bytes = str.getBytes();
                            break;
                        }
                        case Types.TIMESTAMP:
                        {
                            Timestamp time = ValueConverter.toTimestamp(v,
                                    charsetOfFile, colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("yyyy-MM-dd HH:mm:ss",
                                        Locale.US);
                            }
                            String str = sdf.format(time);
                            bytes = str.getBytes();
                            break;
                        }
                        default:
                            throw SQLState.SQLException(meta.getColumnName(i)
                                    + " has an unsupported SQL type"
                                    + colTypes[i - 1] + " for OUTFILE.",
                                    139264);
                    }
                    writeDelimitedField(lineBuf, tmpBuf, optionallyEnclosed,
                            fieldDelim, lineSep, bytes);
                }
                if (fieldDelim != null && i < colNum)
                {
                    lineBuf.write(fieldDelim);
                }
            }
            lineBuf.write(lineSep);
            ri.writeRange(offset, lineBuf.getBuffer(), 0, lineBuf.size());
            offset += lineBuf.size();
        }
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY 
            && rs instanceof ResultSetBase)
        {
            ((ResultSetBase) rs).setConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE);
        }
        if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY)
        {
            rs.previous();
        }
    }
    // Appends one field; it is quoted when it holds the quote character,
    // a line separator byte or the field delimiter.
    static private void writeDelimitedField( SerialBuffer lineBuf,
        SerialBuffer tmpBuf, Byte optionallyEnclosed, byte[] fieldDelim,
        byte[] lineSep, byte[] bytes) throws SQLException
    {
        boolean enclosed = false;
        tmpBuf.reset();
        for (int i = 0, max = bytes.length; i < max; i++)
        {
            byte b = bytes[i];
            if (optionallyEnclosed != null && b == optionallyEnclosed.byteValue())
            {
                tmpBuf.appendByte(b);
                enclosed = true;
            } 
            else if (fieldDelim != null)
            {
                if (containsByte(lineSep, b) 
                    || matchesByteSequenceAt(fieldDelim, bytes, i,
                                bytes.length-i))
                {
                    enclosed = true;
                }
            }
            tmpBuf.appendByte(b);
        }
        if (enclosed)
        {
            if (optionallyEnclosed == null)
            {
                throw SQLState.SQLException("Hasn't defined quote character"
                        + ", but has a value need to be quoted",
                        139264);
            } 
            lineBuf.appendByte(optionallyEnclosed.byteValue());
        }
        lineBuf.write(tmpBuf.getBytes(0), 0, tmpBuf.size());
        if (enclosed)
        {
            lineBuf.appendByte(optionallyEnclosed.byteValue());
        }
    }
    static private boolean containsByte( byte[] bytes, byte b)
    {
        switch (bytes.length)
        {
            case 1:
                return b == bytes[0];
            case 2:
                return b == bytes[0] || b == bytes[1];
            default:
                for (int i = 0; i < bytes.length; i++)
                {
                    if (b == bytes[i])
                    {
                        return true;
                    }
                }
                return false;
        }
    }
    static private boolean matchesByteSequenceAt( byte[] pattern, byte[] data,
        int offset, int remaining)
    {
        switch (pattern.length)
        {
            case 1:
                return data[offset] == pattern[0];
            default:
                if (remaining >= pattern.length)
                {
                    for (int i = 0; i < pattern.length; i++)
                    {
                        if (data[offset + i] != pattern[i])
                        {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
        }
    }
    static protected void writeXmlDocument( ResultSet rs, DataSource ds,
        ExportFormat format, OpenOptions opts) throws SQLException
    {
        String encoding = opts.encoding;
        if (encoding == null)
        {
            encoding = "UTF-8";
        }
        FileManager.prepare(ds, null, 4096, opts);
        PagedStorage ri = FileManager.openFile(ds, 1,
                4096, opts);
        try
        {
            ri.truncate(0L);
            FileSource buf = new FileSource();
            buf.appendText("<?xml");
            buf.appendText(" version=\"1.0\"");
            if (encoding != null)
            {
                buf.appendText(" encoding=\"");
                buf.appendText(encoding);
                buf.appendText("\"");
            }
            buf.appendText("?>");
            flushXmlBuffer(ri, buf, encoding);
            writeXmlTable(toXmlElementName(ds.getTableName()), rs, ri,
                buf, encoding, format, opts);
        } 
        finally
        {
            ri.close();
            ri = null;
        }
    }
    static private final void flushXmlBuffer( PagedStorage ri, FileSource buf,
        String encoding) throws SQLException
    {
        if (buf.length() > 0)
        {
            byte[] bytes = buf.toBytes(encoding);
            ri.write(bytes, 0, bytes.length);
            buf.reset();
        }
    }
    // Returns false when the text holds a control character that XML can't carry.
    static private boolean writeXmlEscapedText( FileSource buf, String text)
    {
        for (int i = 0, max = text.length(); i < max; i++)
        {
            char ch = text.charAt(i);
            switch (ch)
            {
                case '>':
                    buf.appendText("&gt;");
                    break;
                case '<':
                    buf.appendText("&lt;");
                    break;
                case '&':
                    buf.appendText("&amp;");
                    break;
                case '\'':
                    buf.appendText("&apos;");
                    break;
                case '"':
                    buf.appendText("&quot;");
                    break;
                case '\t':
                case '\n':
                case '\r':
                    buf.appendChar(ch);
                    break;
                default:
                {
                    if (ch < 32)
                    {
                        return false;
                    } 
                    else
                    {
                        buf.appendChar(ch);
                    }
                }
            }
        }
        return true;
    }
    static private String toXmlElementName( String name)
    {
        name = StringCodec.replaceAll(name, " ", "_");
        name = StringCodec.replaceAll(name, "&", "_");
        name = StringCodec.replaceAll(name, "\"", "_");
        name = StringCodec.replaceAll(name, "'", "_");
        return name;
    }
    static private void writeXmlTable( String tableName, ResultSet rs,
        PagedStorage ri, FileSource buf, String encoding,
        ExportFormat format, OpenOptions opts) throws SQLException
    {
        ResultSetMetaData meta = rs.getMetaData();
        int colNum = meta.getColumnCount();
        String[] colNames = new String[colNum];
        int[] colTypes = new int[colNum];
        Object[] colFormats = new Object[colNum];
        buf.appendChar('<');
        buf.appendText(tableName);
        for (int i = 1; i <= colNum; i++)
        {
            colNames[i - 1] = toXmlElementName(meta.getColumnName(i));
            buf.appendChar(' ');
            buf.appendText(colNames[i - 1]);
            buf.appendChar('=');
            int type = meta.getColumnType(i);
            colTypes[i - 1] = type;
            buf.appendChar('\"');
            buf.appendText(type + ",");
            buf.appendText(meta.getColumnDisplaySize(i) + ",");
            buf.appendText(meta.getScale(i) + "");
            buf.appendChar('\"');
            String pattern = null;
            switch (colTypes[i - 1])
            {
                case Types.DECIMAL:
                case Types.NUMERIC:
                {
                    pattern = format.decimalPattern;
                    if (pattern == null && format.decimalSymbols == null)
                    {
                    }
                    break;
                }
                case Types.DATE:
                    pattern = format.datePattern;
                    if (pattern == null)
                    {
                        pattern = "yyyy-MM-dd";
                    }
                    break;
                case Types.TIME:
                    pattern = format.timePattern;
                    if (pattern == null)
                    {
                        pattern = "HH:mm:ss";
                    }
                    break;
                case Types.TIMESTAMP:
                    pattern = format.timestampPattern;
                    if (pattern == null)
                    {
                        pattern = "yyyy-MM-dd HH:mm:ss";
                    }
                    break;
            }
            switch (type)
            {
                case Types.NUMERIC:
                case Types.DECIMAL:
                {
                    DecimalFormat df = null;
                    if (format.decimalSymbols == null)
                    {
                        if (pattern != null)
                        {
                            df = new DecimalFormat(pattern);
                        }
                    } 
                    else if (pattern == null)
                    {
                        df = new DecimalFormat();
                        df.setDecimalFormatSymbols(format.decimalSymbols);
                    } 
                    else
                    {
                        df = new DecimalFormat(pattern, format.decimalSymbols);
                    }
                    colFormats[i - 1] = df;
                    break;
                }
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    colFormats[i - 1] = Clock.createFormat(pattern,
                            format.locale);
                    break;
            }
        }
        buf.appendChar('>');
        boolean oppositeSign = false;
        Calendar cal = opts.calendar;
        while (rs.next())
        {
            buf.appendText("<row>");
            for (int i = 1; i <= colNum; i++)
            {
                Object v = rs.getObject(i);
                if (v instanceof Date && cal != null)
                {
                    if (v instanceof java.sql.Date)
                    {
                        v = Clock.convertDate((java.sql.Date) v, cal,
                                oppositeSign);
                    } 
                    else if (v instanceof Time)
                    {
                        v = Clock.convertTime((Time) v, cal, oppositeSign);
                    } 
                    else
                    {
                        v = Clock.convertDateTime((Date) v, cal, oppositeSign);
                    }
                }
                buf.appendText("<");
                buf.appendText(colNames[i - 1]);
                if (v != null)
                {
                    switch (colTypes[i - 1])
                    {
                        case Types.BOOLEAN:
                        case Types.BIT:
                            v = ValueConverter.toCharString(v, encoding);
                            break;
                        case Types.TINYINT:
                        case Types.SMALLINT:
                        case Types.INTEGER:
                        case Types.BIGINT:
                        case Types.FLOAT:
                        case Types.REAL:
                        case Types.DOUBLE:
                            break;
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.LONGVARCHAR:
                        case Types.CLOB:
                            v = ValueConverter.toText(v, encoding);
                            break;
                        case Types.BINARY:
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                        case Types.BLOB:
                        case Types.JAVA_OBJECT:
                            v = ValueConverter.toBytes(v, encoding);
                            break;
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                        {
                            DecimalFormat df = (DecimalFormat) colFormats[i - 1];
                            if (df != null)
                            {
                                v = df.format(v);
                            }
                            break;
                        }
                        case Types.DATE:
                        {
                            java.sql.Date date = ValueConverter.toDate(v, encoding,
                                    colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("yyyy-MM-dd",
                                        Locale.US);
                            }
                            v = sdf.format(date);
                            break;
                        }
                        case Types.TIME:
                        {
                            Time time = ValueConverter.toTime(v, encoding, colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("HH:mm:ss",
                                        Locale.US);
                            }
                            v = sdf.format(time);
                            break;
                        }
                        case Types.TIMESTAMP:
                        {
                            Timestamp time = ValueConverter.toTimestamp(v, encoding,
                                    colFormats[i - 1]);
                            SimpleDateFormat sdf = (SimpleDateFormat) colFormats[i - 1];
                            if (sdf == null)
                            {
                                sdf = Clock.createFormat("yyyy-MM-dd HH:mm:ss",
                                        Locale.US);
                            }
                            v = sdf.format(time);
                            break;
                        }
                        default:
                            throw SQLState.SQLException(meta.getColumnName(i)
                                    + " has an unsupported SQL type"
                                    + colTypes[i - 1] + " for OUTFILE.",
                                    139264);
                    }
                }
                if (v == null)
                {
                    buf.appendText("/>");
                } 
                else
                {
                    buf.appendText(">");
                    if (v instanceof String)
                    {
                        int pos = buf.length();
                        if (!writeXmlEscapedText(buf, (String) v))
                        {
                            // text with control characters goes as base64 in a CDATA section
                            buf.truncate(pos);
                            buf.appendText("<![CDATA[");
                            buf.appendText("base64s");
                            Base64Util.encode(buf, StringCodec.toBytes(
                                    (String) v, "UTF_8"));
                            buf.appendText("]]>");
                        }
                    } 
                    else if (v instanceof Number)
                    {
                        buf.appendText(v.toString());
                    } 
                    else if (v instanceof Boolean)
                    {
                        buf.appendText(v.toString());
                    } 
                    else if (v instanceof byte[])
                    {
                        buf.appendText("<![CDATA[");
                        buf.appendText("base64b");
                        Base64Util.encode(buf, (byte[]) v);
                        buf.appendText("]]>");
                    }
                    buf.appendText("</");
                    buf.appendText(colNames[i-1]);
                    buf.appendChar('>');
                }
            }
            buf.appendText("</row>");
            flushXmlBuffer(ri, buf, encoding);
        }
        buf.appendText("</");
        buf.appendText(tableName);
        buf.appendChar('>');
        flushXmlBuffer(ri, buf, encoding);
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY 
            && rs instanceof ResultSetBase)
        {
            ((ResultSetBase) rs).setConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE);
        }
        if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY)
        {
            rs.previous();
        }
    }
    static private void appendRowsByKey( boolean isExternal,
        ObjectList rows, ResultSetBase rs,
        QueryCancelState state, String calledBy)
        throws SQLException
    {
        if (isExternal)
        {
            rows.deleteMatching(state, calledBy);
        }
        while (rs.next())
        {
            int index = ArrayUtils.binarySearch(rows, 0,
                    rows.size(), rs.currentRow(), calledBy);
            if (index < 0)
            {
                rows.insert(-1 - index,
                        ArrayUtil.copyRow(rs.currentRow()));
            }
            state.checkInterrupt();
        }
    }
    static private void appendDistinctRows( boolean isExternal,
        ObjectList rows, ResultSetBase rs,
        QueryCancelState state, String calledBy)
        throws SQLException
    {
        if (isExternal)
        {
            rows.deleteMatching(state, calledBy);
        }
        int end = rows.size();
        IndexMap indexHashes = new IndexMap(16);
        while (rs.next())
        {
            int index = ArrayUtils.binarySearch(rows, 0, end,
                    rs.currentRow(), calledBy);
            if (index >= 0 && indexHashes.get(index) < 0)
            {
                indexHashes.put(index, index);
                rows.add(rows.getAt(index));
            }
            state.checkInterrupt();
        }
        rows.removeRange(0, end);
    }
    static private void appendGroupedRows( ObjectList rows, ResultSetBase rs,
        QueryCancelState state, String calledBy)
        throws SQLException
    {
        ArrayUtil.sortRange(rows, 0, rows.size(), calledBy);
        int top = rows.size();
        IndexMap indexHashes = new IndexMap(16);
        while (rs.next())
        {
            int index = ArrayUtils.binarySearch(rows, 0, top, rs.currentRow(),
                    calledBy);
            if (index >= 0)
            {
                if (indexHashes.get(index) < 0)
                {
                    indexHashes.put(index, index);
                    Object[] row = (Object[]) rows.getAt(index);
                    int cp;
                    rows.add(ArrayUtil.copyRow(row));
                    for (cp = index - 1; cp >= 0; cp--)
                    {
                        if (ArrayUtils.compare(row, rows.getAt(cp), calledBy) == 0)
                        {
                            rows.add(ArrayUtil.copyRow(row));
                        } 
                        else
                        {
                            break;
                        }
                    }
                    for (cp = index + 1; cp < top; cp++)
                    {
                        if (ArrayUtils.compare(row, rows.getAt(cp), calledBy) == 0)
                        {
                            rows.add(ArrayUtil.copyRow(row));
                        } 
                        else
                        {
                            break;
                        }
                    }
                } 

                rows.add(ArrayUtil.copyRow(rs.currentRow()));
            }
            state.checkInterrupt();
        }
        rows.removeRange(0, top);
    }
    static private void appendMatchingRows( boolean byIdx, ObjectList rows,ResultSetBase rs, QueryCancelState state,
            String calledBy)
        throws SQLException
    {
        if (byIdx)
        {
            rows.deleteMatching(state, calledBy);
        }
        while (rs.next())
        {
            int idx = ArrayUtils.binarySearch(rows, 0, rows.size(),
                    rs.currentRow(), calledBy);
            if (idx >= 0)
            {
                rows.removeAt(idx);
            }
            state.checkInterrupt();
        }
    }
    static private void appendRangeRows( ObjectList rows, ResultSetBase rs,
        QueryCancelState state, String calledBy)
        throws SQLException
    {
        ArrayUtil.sortRange(rows, 0, rows.size(), calledBy);
        while (rs.next())
        {
            int index = ArrayUtils.binarySearch(rows, 0, rows.size(),
                    rs.currentRow(), calledBy);
            if (index >= 0)
            {
                int from, to;
                for (from = index; from > 0 && ArrayUtils.compare(
                    rs.currentRow(), rows.getAt(from - 1), calledBy) == 0; from--);
                for (to = index + 1; to < rows.size() && ArrayUtils.compare(
                    rs.currentRow(), rows.getAt(to), calledBy) == 0; to++);
                rows.removeRange(from, to);
            }
            state.checkInterrupt();
        }
    }

    // The pieces of this class call some helpers under other names; these delegate to the one
    // implementation each.

    private static int[] resolveTableIndexes(Object container, int index, QueryContext context, int flags)
        throws SQLException {
        return resolveOperand(container, index, context, flags);
    }

    private static int[] resolveSlots(Object container, int index, QueryContext context, int flags)
        throws SQLException {
        return resolveOperand(container, index, context, flags);
    }

    private static int[] resolveOperandSlots(Object container, int index, QueryContext context, int flags)
        throws SQLException {
        return resolveOperand(container, index, context, flags);
    }

    private static int[] resolveValueOperand(Object container, int index, QueryContext context, int flags)
        throws SQLException {
        return resolveOperand(container, index, context, flags);
    }

    private static void initRow(AbstractSqlResource resource, IndexScan result) throws SQLException {
        closeNode(resource, result);
    }

    private static void prepareState(boolean cleanup, QueryContext context, QueryCancelState cancel,
                                     ResourceCloser perm, int publish, int maxsize, OpenOptions options)
        throws SQLException {
        applyToColumns(cleanup, context, cancel, perm, publish, maxsize, options);
    }

    private static int[] markUsage(Object container, int index, QueryContext context, int flags)
        throws SQLException {
        return resolveOperand(container, index, context, flags);
    }

    private static ColumnList planConditions(ObjectArrayList targetConstraints, QueryContext context,
                                             boolean trackingSet, int mode) throws SQLException {
        return buildPlan(targetConstraints, context, trackingSet, mode);
    }
}
