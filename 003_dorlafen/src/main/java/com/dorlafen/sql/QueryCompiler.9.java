package com.dorlafen.sql;

import com.dorlafen.global.Catalog;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

public final class QueryCompiler {

    protected static int executeInsertSelect(InsertSelectStatement esqlstatement, CachedStatement cachedstatement, com.dorlafen.storage.CancelableOperation dml, StatementImpl thestatement, Session session)
        throws SQLException {
        // A RETURNING clause on the statement sets this flag, which is passed on to insertRows or
        // loadStream.
        boolean newflag = esqlstatement.returning != null;
        Catalog newlocation = esqlstatement.catalog;
        ObjectArrayList newtypes = esqlstatement.columnDefs;
        IndexNode2 linkpoint = null;
        ResultSet result = null;
        int lockid;
        try {
            if (esqlstatement.source != null) {
                int i;
                if (esqlstatement.source instanceof SelectStatement) {
                    PlanNode2 plannode = new PlanNode2(cachedstatement);
                    SelectStatement selectStatement = (SelectStatement) esqlstatement.source;
                    try {
                        linkpoint = buildPlan(0, null, selectStatement, plannode, thestatement.getFetchSize(),
                            true, session);
                    } catch (SQLException sqlexception) {
                        // linkpoint is still null here, so the outer finally would not release
                        // this plan node; it has to be released before rethrowing.
                        plannode.release(-1);
                        throw sqlexception;
                    }
                    i = plannode.columnValues.length;
                    // Without an explicit column-definition list, the target columns are taken
                    // from the SELECT's own output columns.
                    if (newtypes == null) {
                        ColumnMeta rsmetas[] = ColumnInfo.toColumnInfos(plannode.columnValues,
                            session.context);
                        newtypes = new ObjectArrayList(rsmetas.length);
                        for (int l = 0; l < rsmetas.length; l++)
                            newtypes.add(DataType.wrap(rsmetas[l]));

                    }
                } else {
                    com.dorlafen.aggregate.ConnectionState foperation = (com.dorlafen.aggregate.ConnectionState) esqlstatement.source;
                    foperation.attach(cachedstatement.resultCache);
                    // The source may produce a ResultSet, which is inserted row by row below, or
                    // an InputStream, which is handed whole to loadStream and returns at once. Any
                    // other result is a grammar error.
                    Object stream = foperation.evaluate(session.pageSize, session.context);
                    if (stream instanceof ResultSet) {
                        result = (ResultSet) stream;
                        ResultSetMetaData rsmetadata = result.getMetaData();
                        i = rsmetadata.getColumnCount();
                        if (newtypes == null) {
                            ColumnMeta rsmetas[] = ColumnInfo.createColumnInfos(newlocation, rsmetadata,
                                session.context);
                            newtypes = new ObjectArrayList(rsmetas.length);
                            // true when the rows come from a source whose long text columns may be narrowed
                            boolean flag4 = false;
                            // flag4 depends on the session of the statement that produced the
                            // rows, not on the session doing the insert.
                            if (result instanceof BaseResultSet && ((BaseResultSet) result).getStatement() instanceof StatementImpl) {
                                Session cinfo = ((StatementImpl) ((BaseResultSet) result).getStatement()).connection.getSession();
                                if (cinfo.protocolType == 6 || cinfo.protocolType == 0 && UrlParser.parseSubprotocol(cinfo.properties.getProperty("dorlafen.jdbc.subprotocol")) == 5)
                                    flag4 = true;
                            }
                            for (int i1 = 0; i1 < rsmetas.length; i1++) {
                                DataType dataType = DataType.wrap(rsmetas[i1]);
                                // Types are only adjusted when the target session is not of the
                                // same kind as the source session.
                                if (flag4 && session.protocolType != 6 && (session.protocolType != 0 || UrlParser.parseSubprotocol(session.properties.getProperty("dorlafen.jdbc.subprotocol")) != 5))
                                    if (dataType.getJdbcType() == -1) {
                                        int size = dataType.getPrecision();
                                        // If the declared size is unknown, an expression column
                                        // computes one with 96 as the hint. Any failure leaves
                                        // size at or below zero, so the column stays LONGVARCHAR.
                                        if (size <= 0 && rsmetas[i1] instanceof com.dorlafen.aggregate.Expression)
                                            try {
                                                com.dorlafen.aggregate.Expression expression = (com.dorlafen.aggregate.Expression) rsmetas[i1];
                                                size = expression.computePrecision(expression.getJdbcType(), 96, session.context);
                                            } catch (SQLException unused) {
                                            } catch (NullPointerException unused) {
                                            }
                                        if (!(size <= 0 || size >= 128)) {
                                            dataType.setJdbcType(12);
                                            dataType.setPrecision(size);
                                        }
                                    } else if (dataType.getJdbcType() == 12 && (dataType.getDisplayLength() <= 0 || dataType.getDisplayLength() > 255))
                                        dataType.setJdbcType(-1);
                                newtypes.add(dataType);
                            }

                        }
                    } else
                    if (stream instanceof InputStream) {
                        return thestatement.connection.loadStream(newflag, newlocation, (InputStream) stream);
                    } else {
                        throw SQLState.SQLException("Insert Grammar Error: a ResultSet as value is exspected.", 135169);
                    }
                }
                // The counts must match exactly. For example, 3 SELECT columns against 5
                // definitions reports 2 missed SELECT columns, and 5 against 3 reports 2 missed
                // column-definitions.
                if (i != newtypes.size())
                    if (i < newtypes.size())
                        throw SQLState.SQLException(new StringBuffer().append("Create Grammar Error: SELECT column list must correspond to column-definition list, but you had missed ").append(newtypes.size() - i).append(" SELECT column.").toString(), 0x21001);
                    else
                        throw SQLState.SQLException(new StringBuffer().append("Create Grammar Error: SELECT column list must correspond to column-definition list, but you had missed ").append(i - newtypes.size()).append(" column-definition.").toString(), 0x21001);
            }
            // insertRows runs for every source. Without a SELECT or stream source its count is the
            // final result. Otherwise the count returned is the one from mapRows.
            int condbranch = thestatement.connection.insertRows(newflag, newlocation, newtypes, ValueBinder.bindArgs(newtypes, esqlstatement.valueExprs));
            if (esqlstatement.source == null)
                return condbranch;
            WritableTable source = null;
            try {
                source = thestatement.connection.openCatalogCursor(68, newlocation, 3, 1, true);
                // The plan is compiled into a ResultSet only now, after the target cursor is open.
                // The non-SELECT path already holds its ResultSet.
                if (linkpoint != null)
                    result = compileStatement(false, linkpoint, dml, thestatement, thestatement.getMaxRows(), thestatement.getFetchSize(), false, false, session);
                bindResultSet(result, source);
                Column scope[];
                // Each definition is matched to a target column by name. An unknown name fails
                // before any row is mapped.
                if (newtypes != null) {
                    scope = new Column[newtypes.size()];
                    for (int i2 = 0; i2 < newtypes.size(); i2++) {
                        Object obj = newtypes.get2(i2);
                        String as;
                        if (obj instanceof DataType)
                            as = ((DataType) obj).getColumnName();
                        else
                            as = ((Column) obj).getName();
                        ColumnInfo column = source.findColumn(as);
                        if (column == null)
                            throw SQLState.SQLException(new StringBuffer().append("Invalid column: ").append(as).toString(), 213249);
                        scope[i2] = column;
                    }

                } else {
                    // Otherwise columns are matched by result-set label, and JDBC labels are
                    // 1-based.
                    ResultSetMetaData metadata = result.getMetaData();
                    scope = new Column[metadata.getColumnCount()];
                    for (int j1 = 0; j1 < scope.length; j1++) {
                        ColumnInfo link = source.findColumn(metadata.getColumnLabel(j1 + 1));
                        if (link == null)
                            throw SQLState.SQLException(new StringBuffer().append("Invalid column: ").append(metadata.getColumnLabel(j1 + 1)).toString(), 213249);
                        scope[j1] = link;
                    }

                }
                // 1003 is ResultSet.TYPE_FORWARD_ONLY. Only scrollable results are rewound,
                // because beforeFirst is not allowed on a forward-only result.
                if (result.getType() != 1003)
                    result.beforeFirst();
                lockid = source.mapRows(scope, result);
            } finally {
                // The target cursor is always closed. The ResultSet is closed here only when it
                // was built from this method's plan. Close errors are ignored so they do not hide
                // an earlier exception.
                closeItem(source, -1);
                if (linkpoint != null && result != null)
                    try {
                        result.close();
                    } catch (SQLException unused) {
                    }
            }
        } finally {
            // The compiled plan is released on every exit path, including the early stream return.
            if (linkpoint != null)
                linkpoint.release(-1);
        }
        return lockid;
    }

    protected static int executeDirectUpdate(DirectUpdate eupdatestatement, CachedStatement cachedstatement, com.dorlafen.storage.CancelableOperation dml, StatementImpl thestatement, Session session)
        throws SQLException {
        boolean newflag = eupdatestatement.returning != null;
        Catalog newlocation = eupdatestatement.catalog;
        ObjectArrayList newtypes = eupdatestatement.columnDefs;
        IndexNode2 linkpoint = null;
        Object cursor = null;
        int newsize = 0;
        try {
            return thestatement.connection.updateRows(newflag, newlocation, newtypes, ValueBinder.bindArgs(newtypes, eupdatestatement.valueExprs));
        }
        finally {
            if (linkpoint != null)
                linkpoint.release(-1);
        }
    }

    protected static int cloneRows(ObjectValue ealterstatement, CachedStatement cachedstatement, com.dorlafen.storage.CancelableOperation dml, StatementImpl thestatement, Session session)
        throws SQLException {
        // Only protocol types 2, 4, 6 and 8 can clone. Every other type is rejected before any
        // catalog is opened.
        switch (session.protocolType) {
            case 2:
            case 4:
            case 6:
            case 8: {
                Catalog newlocation;
                Catalog mountpoint;
                FileNode otable;
                FileNode mfrom;
                // For a SourceDescriptor, catalog is the target and source is the origin, and the
                // target is checked first. For a ValueRef the origin is checked first. A failed
                // check returns 0 without doing any work.
                if (ealterstatement instanceof SourceDescriptor) {
                    SourceDescriptor ecreatestatement = (SourceDescriptor) ealterstatement;
                    newlocation = ecreatestatement.source;
                    mountpoint = ecreatestatement.catalog;
                    cachedstatement.connection.openCatalog(mountpoint);
                    otable = cachedstatement.connection.getTableMeta(mountpoint);
                    if (!ExprUtils.checkMatch(ecreatestatement.type, ecreatestatement.returning != null, otable, false))
                        return 0;
                    cachedstatement.connection.openCatalog(newlocation);
                    mfrom = cachedstatement.connection.getTableMeta(newlocation);
                } else {
                    ValueRef ealterstatement1 = (ValueRef) ealterstatement;
                    newlocation = ealterstatement1.catalog;
                    cachedstatement.connection.openCatalog(newlocation);
                    mfrom = cachedstatement.connection.getTableMeta(newlocation);
                    if (!ExprUtils.checkMatch(ealterstatement1.type, ealterstatement1.returning != null, mfrom))
                        return 0;
                    mountpoint = ealterstatement1.targetCatalog;
                    cachedstatement.connection.openCatalog(mountpoint);
                    otable = cachedstatement.connection.getTableMeta(mountpoint);
                }
                // Cloning a table onto itself is rejected.
                if (mfrom.equals(otable))
                    throw SQLState.SQLException(new StringBuffer().append(DdlStatement.statementKeyword(ealterstatement.type)).append(" can not clone self for ").append(newlocation).toString(), 0x42000);
                Table source = null;
                try {
                    source = thestatement.connection.openCursor(69, newlocation, 6, 0, true);
                    // Only a cursor that is a ParameterExpr can supply a cloner. Any other cursor
                    // is treated as read-only.
                    if (!(source instanceof ParameterExpr))
                        throw SQLState.SQLException(new StringBuffer().append("Can not do ").append(ealterstatement.typeName()).append(" for read-only table.").toString(), 40960);
                    else
                        return ((ParameterExpr) source).getCloner().cloneInto(ealterstatement.type, mountpoint, otable, 1, cachedstatement.connection);
                }
                finally {
                    // The cursor is closed whether or not cloneInto succeeds.
                    closeItem(source, -1);
                }
            }
            default:
                throw SQLState.SQLException(new StringBuffer().append("Please contact support@vendor.example to support ").append(ealterstatement.typeName()).toString(), 40960);
        }
    }

    protected static int cloneRowsByColumns(ObjectValue ecreatestatement1, CachedStatement cachedstatement, com.dorlafen.storage.CancelableOperation dml, StatementImpl thestatement, Session session)
        throws SQLException {
        Catalog newlocation;
        Catalog mountpoint;
        FileNode mto;
        FileNode mfrom;
        if (ecreatestatement1 instanceof SourceDescriptor) {
            SourceDescriptor ealterstatement = (SourceDescriptor) ecreatestatement1;
            newlocation = ealterstatement.source;
            mountpoint = ealterstatement.catalog;
            cachedstatement.connection.openCatalogChecked(mountpoint);
            mto = cachedstatement.connection.loadTableMeta(true, mountpoint, false);
            if (!ExprUtils.checkMatch(ealterstatement.type, ealterstatement.returning != null, mto, false))
                return 0;
            cachedstatement.connection.openCatalogChecked(newlocation);
            mfrom = cachedstatement.connection.loadTableMeta(true, newlocation, false);
            if (!ExprUtils.checkMatch(ealterstatement.type, false, mfrom))
                return 0;
        } else {
            ValueRef ecreatestatement = (ValueRef) ecreatestatement1;
            newlocation = ecreatestatement.catalog;
            cachedstatement.connection.openCatalogChecked(newlocation);
            mfrom = cachedstatement.connection.loadTableMeta(true, newlocation, false);
            if (!ExprUtils.checkMatch(ecreatestatement.type, ecreatestatement.returning != null, mfrom))
                return 0;
            mountpoint = ecreatestatement.targetCatalog;
            cachedstatement.connection.openCatalogChecked(mountpoint);
            mto = cachedstatement.connection.loadTableMeta(true, mountpoint, false);
        }
        // The target's file id is replaced by the source's when they differ. This means the
        // self-clone check below compares the two metas with the same file id.
        if (!ValueConverter.compareValues(mto.getFileId(), mfrom.getFileId(), true))
            mto = mto.withFileId(mfrom.getFileId());
        if (mfrom.equals(mto))
            throw SQLState.SQLException(new StringBuffer().append(DdlStatement.statementKeyword(ecreatestatement1.type)).append(" can not clone self for ").append(newlocation).toString(), 0x42000);
        cachedstatement.connection.cloneTableColumns(ecreatestatement1.type, mfrom, mto);
        // Column cloning always reports 1 once it has run.
        return 1;
    }

    protected static final Cursor joinExpressions(Cursor fexps, Cursor fexps2)
        throws SQLException {
        // A null or empty operand on either side gives an empty SortableValues, whatever the other
        // side is.
        if (fexps == null || fexps2 == null || fexps.getBitCount() == 0L || fexps2.getBitCount() == 0L)
            return new SortableValues(new com.dorlafen.global.LongList(0L), false, 0);
        // The method dispatches on the pair of cursor kinds. IntValues on either side is converted
        // to SortableValues and retried, and any remaining pair is an internal error.
        if (fexps instanceof SortableValues) {
            if (fexps2 instanceof SortableValues)
                return SortableValues.union((SortableValues) fexps, (SortableValues) fexps2);
            if (fexps2 instanceof BitmapCursor)
                return SortableValues.intersectOperand((SortableValues) fexps, (BitmapCursor) fexps2);
            if (fexps2 instanceof IntScopeCursor)
                return SortableValues.intersectBlock((SortableValues) fexps, (IntScopeCursor) fexps2);
        } else
        if (fexps instanceof IntValues) {
            if (fexps2 instanceof IntValues)
                return IntValues.merge((IntValues) fexps, (IntValues) fexps2);
            return joinExpressions(new SortableValues((IntValues) fexps), fexps2);
        } else
        if (fexps instanceof BitmapCursor) {
            if (fexps2 instanceof BitmapCursor)
                return BitmapCursor.unionOf((BitmapCursor) fexps, (BitmapCursor) fexps2);
            if (fexps2 instanceof SortableValues)
                return BitmapCursor.filterBy((BitmapCursor) fexps, ((SortableValues) fexps2).values);
            if (fexps2 instanceof IntScopeCursor)
                return BitmapCursor.filterBy((BitmapCursor) fexps, ((IntScopeCursor) fexps2).scope);
        } else
        if (fexps instanceof IntScopeCursor) {
            if (fexps2 instanceof IntScopeCursor)
                return IntScopeCursor.unionOf((IntScopeCursor) fexps, (IntScopeCursor) fexps2);
            if (fexps2 instanceof BitmapCursor)
                return IntScopeCursor.intersectWith((IntScopeCursor) fexps, (BitmapCursor) fexps2);
            if (fexps2 instanceof SortableValues)
                return SortableValues.intersectBlockWith((IntScopeCursor) fexps, (SortableValues) fexps2);
        }
        if (fexps2 instanceof IntValues)
            return joinExpressions(fexps, new SortableValues((IntValues) fexps2));
        else
            throw SQLState.SQLException(new StringBuffer().append("Inner Error: failed to join ").append(fexps).append(" and ").append(fexps2).append(".").toString(), 139264);
    }

    protected static final ValueSource joinStringExpressions(String st, int type, ValueSource fexps, ValueSource fexps2)
        throws SQLException {
        // An empty operand on either side gives an empty RowSet named by st.
        if (fexps.getCount() == 0L || fexps2.getCount() == 0L)
            return RowSet.empty(st);
        if (fexps instanceof RowSet) {
            if (fexps2 instanceof RowSet)
                return RowSet.intersect(st, (RowSet) fexps, (RowSet) fexps2);
            if (fexps2 instanceof BitSetResult)
                return RowSet.intersectWith(st, (RowSet) fexps, (BitSetResult) fexps2);
            if (fexps2 instanceof ScopeRowidList)
                return RowSet.union(st, (RowSet) fexps, (ScopeRowidList) fexps2);
        } else
        if (fexps instanceof ValueBlock) {
            if (fexps2 instanceof ValueBlock)
                return ValueBlock.joinSets(st, (ValueBlock) fexps, (ValueBlock) fexps2);
            return joinStringExpressions(st, type, new RowSet((ValueBlock) fexps), fexps2);
        } else
        if (fexps instanceof BitSetResult) {
            if (fexps2 instanceof BitSetResult)
                return BitSetResult.andOf(st, (BitSetResult) fexps, (BitSetResult) fexps2);
            if (fexps2 instanceof RowSet)
                return RowSet.intersectWith(st, (RowSet) fexps2, (BitSetResult) fexps);
            if (fexps2 instanceof ScopeRowidList)
                return ScopeRowidList.restrict(st, (ScopeRowidList) fexps2, (BitSetResult) fexps);
        } else
        if (fexps instanceof ScopeRowidList) {
            if (fexps2 instanceof ScopeRowidList)
                return ScopeRowidList.merge(st, (ScopeRowidList) fexps, (ScopeRowidList) fexps2);
            if (fexps2 instanceof BitSetResult)
                return ScopeRowidList.restrict(st, (ScopeRowidList) fexps, (BitSetResult) fexps2);
            // With type 0 the operands are swapped, so the RowSet-first branch handles this pair.
            // Other types use unionWith.
            if (fexps2 instanceof RowSet)
                if (type == 0)
                    return joinStringExpressions(st, type, fexps2, fexps);
                else
                    return RowSet.unionWith(st, (ScopeRowidList) fexps, (RowSet) fexps2);
        }
        // A ValueBlock on the right is converted to a RowSet and retried. Any other unmatched pair
        // is an internal error.
        if (fexps2 instanceof ValueBlock)
            return joinStringExpressions(st, type, fexps, new RowSet((ValueBlock) fexps2));
        else
            throw SQLState.SQLException(new StringBuffer().append("Inner Error: failed to join ").append(fexps).append(" and ").append(fexps2).append(".").toString(), 139264);
    }

    public static Session newConnectionInfo(int conntype, String s, Properties properties)
        throws SQLException {
        int i = conntype;
        // For types 3 and 4, a URL with the matching prefix promotes the type by 2. Both then fall
        // through to the shared construction.
        switch (conntype) {
        case 3:
        case 4:
            if (UrlParser.hasPrefixAt(conntype + 2, s))
                i = conntype + 2;

        default:
            // The caller's properties become defaults of a new Properties, so values set while
            // resolving stay out of the caller's object.
            Properties newproperties = new Properties(properties);
            String s2 = UrlParser.resolveProperty(newproperties, s);
            String s3 = UrlParser.buildUrl(i, s, newproperties, s2);
            return new Session(i, s2, newproperties, s3);
        }
    }

    /**
     * The result is null without a connection. It is TRUE when no row is found or error 393216 is
     * raised, and FALSE when a row exists, after a second check with false. Other errors
     * propagate.
     */
    public static Boolean tryAcquireLock(com.dorlafen.aggregate.TableMeta specJobHandler) throws SQLException {
        String lockName = (String) specJobHandler.getArgument(0);
        ConnectionImpl connInfo = (ConnectionImpl) specJobHandler.getConnection();
        Boolean res = null;
        if (connInfo != null) {
            Catalog location = new Catalog(lockName);
            try {
                int rowId = checkRowExists(location, true, connInfo);
                if (rowId > 0) {
                    checkRowExists(location, false, connInfo);
                    res = Boolean.FALSE;
                } else res = Boolean.TRUE;
            } catch (SQLException e) {
                if (e.getErrorCode() == 393216) {
                    res = Boolean.TRUE;
                } else {
                    throw e;
                }
            }
        }
        return res;
    }

    public static Object getCellValue(com.dorlafen.aggregate.TableMeta aIlJobHandler) throws SQLException {
        String varName = (String) aIlJobHandler.getArgument(0);
        String defName = (String) aIlJobHandler.getArgument(1);
        ConnectionImpl connInfo = (ConnectionImpl) aIlJobHandler.getConnection();
        Object result = null;
        if (connInfo != null) {
            Catalog varCatalog = new Catalog(varName);
            // The cursor is closed with the session's lock timeout even when reading the attribute
            // fails.
            Table cursor = connInfo.openCursor(69, varCatalog, 6, 0, true);
            try {
                result = cursor.getAttribute(defName);
            } finally {
                closeItem(cursor, connInfo.getSession().lockTimeout);
            }
        }
        return result;
    }

    /**
     * Parameters are resolved with an empty resource array, so no tables are available while
     * resolving.
     */
    private static void prepareParameters(Object root, CachedStatement stmt) throws SQLException {
        ExecContext ctx = new ExecContext(stmt);
        ctx.resources = new Table[]{};
        resolveTree(root, ctx);
    }

    protected static int declareVariables(ConstantValue ecreatestatement, CachedStatement cachedstatement, int row, String dbencoding)
        throws SQLException {
        int type;
        Object defvalue = null;
        if (ecreatestatement.metadata instanceof DataType) {
            DataType dataType = (DataType) ecreatestatement.metadata;
            type = dataType.getJdbcType();
            switch (type) {
            default:
                // A null default stays null, except for ARRAY (2003), which is coerced to the
                // column's subtype. A non-null default is resolved and then converted to the
                // declared type.
                defvalue = dataType.getDefaultValue();
                if (defvalue == null)
                    switch (type) {
                    case 2003: 
                        defvalue = com.dorlafen.aggregate.ArrayUtils.coerce(dataType.getSubtype(), defvalue, true, dbencoding);
                        break;
                    }
                else {
                    prepareParameters(defvalue, cachedstatement);
                    defvalue = com.dorlafen.aggregate.TypeConverter.convertValue(type, defvalue, row, dbencoding);
                }
                break;

            // the value is taken over from a variable already declared in the connection
            case -80298029: 
                Variable rtnedvar = cachedstatement.connection.findVariable(new ColumnSource(dataType.getTypeName2()));
                if (rtnedvar != null) {
                    type = rtnedvar.getType();
                    defvalue = com.dorlafen.global.ValueConverter.wrapValue(rtnedvar.getObjectValue(row, dbencoding));
                } else {
                    throw SQLState.SQLException(new StringBuffer().append("Can't find variable: ").append(dataType.getTypeName2()).append(" in connection ").append(cachedstatement.connection.getConnectionName()).toString(), 213250);
                }
                break;

            // 1111 is Types.OTHER. A variable whose SQL type is unknown cannot be declared.
            case 1111: 
                throw SQLState.SQLException(new StringBuffer().append("DECLARE variable don't know the SQL type ").append(dataType.getTypeName2()).append(" of ").append(dataType.getColumnName()).toString(), 139264);
            }
        } else {
            // Non-DataType metadata is itself the value, with type 1132.
            defvalue = ecreatestatement.metadata;
            type = 1132;
        }
        // Every listed name gets the same type and the same default object. The return value is
        // the number of names declared.
        for (int i = 0; i < ecreatestatement.valueObject.size(); i++) {
            Variable avar = new Variable(new ColumnSource((String) ecreatestatement.valueObject.get2(i)), type, defvalue);
            cachedstatement.connection.declareVariable(avar);
        }

        return ecreatestatement.valueObject.size();
    }

    protected static int setVariables(VariableAssignment ectrlstmt, CachedStatement cachedstatement, int row, String dbencoding)
        throws SQLException {
        // The whole pair list is resolved before any assignment. A resolve failure therefore
        // leaves every variable unchanged.
        prepareParameters(ectrlstmt.pairs, cachedstatement);
        for (int i = 0; i < ectrlstmt.pairs.size(); i++) {
            Object pair[] = (Object[]) ectrlstmt.pairs.get2(i);
            cachedstatement.connection.assignVariable((ColumnSource) pair[0], pair[1], row, dbencoding);
        }

        return ectrlstmt.pairs.size();
    }

    public static Object fetchResultValue(Object value, int row, String dbencoding)
        throws SQLException {
        // A null value from a column reference is looked up in earlier rows of its owning table.
        Object dataCol = com.dorlafen.aggregate.ArrayUtils.resolveValue(value, row, dbencoding);
        if (dataCol == null)
            try {
                ColumnInfo column = (ColumnInfo) ((com.dorlafen.aggregate.ColumnReference) value).getColumn();
                if (column.getOwnerConnection() instanceof Table) {
                    Table dubtable = (Table) column.getOwnerConnection();
                    Object srclocpos = dubtable.getCurrentValue();
                    try {
                        // walk back through earlier rows until a value is found
                        for (; dubtable.moveRelative(-1L); ) {
                            if ((dataCol = column.getObjectValue(row, dbencoding)) != null)
                                break;
                        }

                    } finally {
                        // The table is always moved back to its original position, whether or not
                        // a value was found.
                        dubtable.matches(srclocpos);
                    }
                }
            } catch (ClassCastException unused) { }
        return dataCol;
    }

    /**
     * This works like fetchResultValue, but empty values, not just null, count as missing.
     */
    public static Object fetchResultValueChecked(Object value, int row, String dbencoding)
        throws SQLException {
        Object dataCol = com.dorlafen.aggregate.ArrayUtils.resolveValue(value, row, dbencoding);
        if (ValueConverter.isEmptyValue(dataCol, dbencoding))
            try {
                ColumnInfo column = (ColumnInfo) ((com.dorlafen.aggregate.ColumnReference) value).getColumn();
                if (column.getOwnerConnection() instanceof Table) {
                    Table dubtable = (Table) column.getOwnerConnection();
                    Object srclocpos = dubtable.getCurrentValue();
                    try {
                        for (; dubtable.moveRelative(-1L); ) {
                            if (!ValueConverter.isEmptyValue(dataCol = column.getObjectValue(row, dbencoding), dbencoding))
                                break;
                        }

                    } finally {
                        dubtable.matches(srclocpos);
                    }
                }
            } catch (ClassCastException unused) { }
        return dataCol;
    }

    protected static int createView(CursorBase2 eexecstatement, CachedStatement cachedstatement, StatementImpl thestatement, Session session)
        throws SQLException {
        ObjectArrayList econd = eexecstatement.cursorState;
        IndexNode2 linkpoint = null;
        try {
            Object srcdesc = null;
            int obj = 0;
            PlanNode2 cond_node = new PlanNode2(cachedstatement);
            // View rows are filled before the plan is built.
            fillViewRows(null, eexecstatement, cond_node, thestatement.getFetchSize(), session);
            SelectStatement obj_expr = eexecstatement.owner;
            try {
                linkpoint = buildPlan(0, null, obj_expr, cond_node, thestatement.getFetchSize(), true, session);
            } catch (SQLException sqlexception) {
                // The plan node is released here because linkpoint is still null when buildPlan
                // fails.
                cond_node.release(-1);
                throw sqlexception;
            }
            int i = cond_node.columnValues.length;
            // Without a column-name list, the names come from the SELECT. Otherwise the counts
            // must match, as for INSERT.
            if (econd == null) {
                ColumnMeta rsmetas[] = ColumnInfo.toColumnInfos(cond_node.columnValues, session.context);
                econd = new ObjectArrayList(rsmetas.length);
                for (int i1 = 0; i1 < rsmetas.length; i1++)
                    econd.add(rsmetas[i1].getColumnName());

            } else
            if (i != econd.size())
                if (i < econd.size())
                    throw SQLState.SQLException(new StringBuffer().append("Create VIEW Grammar Error: SELECT column list must correspond to column-name list, but you had missed ").append(econd.size() - i).append(" SELECT column.").toString(), 0x21001);
                else
                    throw SQLState.SQLException(new StringBuffer().append("Create VIEW Grammar Error: SELECT column list must correspond to column-name list, but you had missed ").append(i - econd.size()).append(" column-definition.").toString(), 0x21001);
            return thestatement.connection.createView(eexecstatement);
        } finally {
            // The plan is only needed to validate the columns and is released on every exit path.
            if (linkpoint != null)
                linkpoint.release(-1);
        }
    }

    public static final String expandRepeatCount(int count[], String repeat, String value, String dbencoding)
        throws SQLException {
        // The count is reset first, so a null or empty value returns null with a count of 0.
        count[0] = 0;
        String valueset = null;
        if (value != null) {
            value = com.dorlafen.global.ValueConverter.normalizeValue(com.dorlafen.global.CharCodec.toBytes(value.toCharArray()));
            if (value.length() > 0) {
                // a leading number means: repeat the text that many times
                if (Character.isDigit(value.charAt(0))) {
                    try {
                        int j = Integer.parseInt(value);
                        if (j > 0 && j < 3000) {
                            count[0] = j;
                            String rptbuf = "";
                            for (int i = 0; i < j; i++)
                                rptbuf = new StringBuffer().append(rptbuf).append(com.dorlafen.global.ValueConverter.repeatValue(repeat, dbencoding)).toString();

                            return rptbuf;
                        }
                    } catch (NumberFormatException unused) { }
                }
                valueset = value;
                String valuelist = repeat;
                if (com.dorlafen.global.Platform.isNewline(valuelist)) {
                    valuelist = "\r";
                    com.dorlafen.global.StringUtils.replace(valuelist, "\r\n", "\r");
                    value = com.dorlafen.global.StringUtils.replace(valuelist, "\n", "\r");
                }
                // otherwise count how often the text occurs
                int pos = 0;
                int val;
                while ((val = value.indexOf(valuelist, pos)) >= 0) {
                    count[0]++;
                    pos = val + valuelist.length();
                }
            }
        }
        return valueset;
    }
}
