package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.expression.ExpressionValues;
import com.dorlafen.expression.ParameterMarker;
import com.dorlafen.expression.SqlTable;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ConnectionUrls;
import com.dorlafen.global.Platform;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnDescriptor;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * Static helpers that execute statements (CREATE TABLE and VIEW, DECLARE and SET of variables),
 * merge row sets and export result sets as CSV.
 */
public final class IndexMetadata {

    /**
     * Creates a table, temporary when s.source is set. When values are given, it fills the table
     * from a SELECT or from a bound ResultSet and returns the row count. Without values it returns
     * the createTable result.
     */
    protected static int executeInsert(CreateTableStatement s,
                                       BatchContext ml,
                                       com.dorlafen.storage.QueryCancelState dw,
                                       ResourceCloser ho,
                                       com.dorlafen.storage.OpenOptions bd) throws SQLException {

        boolean temporary = (s.source != null);

        QualifiedName name = s.name;
        com.dorlafen.global.NodeList columns = s.columns;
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
                        // The cursor state is reset before rethrowing, so a failed compile leaves
                        // nothing open.
                        g.reset(-1);
                        throw ex;
                    }
                    columnCount = g.values.length;
                    if (columns == null) {
                        ColumnDescriptor[] list = ColumnMetadata.toColumns(g.values,
                                bd.encoding);
                        columns = new com.dorlafen.global.NodeList(list.length);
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
                        columns = new com.dorlafen.global.NodeList(list.length);

                        // column types are adjusted when the rows come from a statement of this driver
                        // in mode 6, or in mode 0 with subprotocol 5
                        boolean isRDB = false;
                        // Types are adjusted only when the rows come from a statement opened by a
                        // connection of this driver. Rows from any other source keep their
                        // reported types.
                        if (crs instanceof com.dorlafen.sql.common.ResultSetBase && ((com.dorlafen.sql.common.ResultSetBase) crs).getStatement() instanceof ResourceCloser) {
                            com.dorlafen.storage.OpenOptions sourceOptions = ((ResourceCloser) ((com.dorlafen.sql.common.ResultSetBase) crs).getStatement()).connection.getOptions();
                            isRDB = (sourceOptions.mode == 6
                                    ||
                                    ((sourceOptions.mode == 0) && (ConnectionUrls.subprotocolCode(sourceOptions.properties.getProperty("dorlafen.jdbc.subprotocol")) == 5)));
                        }

                        for (int k = 0; k < list.length; k++) {
                            ColumnType ct = ColumnType.fromCommonType(list[k]);
                            if (isRDB) {
                                // Types.LONGVARCHAR is -1. A LONGVARCHAR column with a known
                                // length under 128 becomes VARCHAR, for example 50 gives VARCHAR.
                                // Lengths from 128 up, or an unknown length, stay LONGVARCHAR.
                                if (ct.getSqlType() == -1) {
                                    int len = ct.getLength();
                                    // If the descriptor reports no length, the attribute is read
                                    // instead. A failure there is ignored and leaves the column
                                    // type unchanged.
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
                                    // A VARCHAR with an unknown length or one over 255 becomes
                                    // LONGVARCHAR, for example VARCHAR(300). Lengths from 1 to 255
                                    // are kept.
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
                // Source and target column counts must match. For example, 3 SELECT columns
                // against 5 definitions reports 2 missing SELECT columns. Columns derived from the
                // source always match.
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
            // The table is created before the select runs. If copying fails afterwards, the table
            // stays in place, because nothing here drops it.
            int rc = ho.connection.createTable(temporary, name, columns,
                    TableConstraint.groupConstraints(columns, s.constraints));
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
                if (columns != null) {
                    // cns[k] is the index in the new table of the column named like source column
                    // k. A name that cannot be found stops the copy with an error.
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
                // Scrollable result sets are rewound so every row is copied. A forward-only set is
                // read from its current position.
                if (crs.getType() != ResultSet.TYPE_FORWARD_ONLY)
                    crs.beforeFirst();
                rc = qres.readRowInto(cns, crs);
            } finally {
                release(qres, -1);
                // Only a result set produced here from the compiled select is closed. A ResultSet
                // passed in as a parameter is left open for its owner.
                if (qp != null && crs != null)
                    try {
                        crs.close();
                    } catch (SQLException ign) {
                    }
            }

            return rc;
        } finally {
            // The compiled plan is released on every exit path, including the early returns and
            // all errors.
            if (qp != null)
                qp.releaseHandle(-1);
        }
    }

    /**
     * Joins two row sets by their concrete types. A null or empty operand yields an empty
     * ConstantCursor, and an unsupported pair raises an error.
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
        // An AliasCursor is converted to a ConstantCursor and the join is retried. The recursion
        // ends because the converted operand is no longer an alias.
        if (y instanceof AliasCursor) {
            return mergeRanges(x, new ConstantCursor
                    ((AliasCursor) y));
        } else
            throw SQLState.SQLException("Inner Error: failed to join " + x + " and " + y + ".", 139264);
    }

    /**
     * Combines two entries by their concrete types, passing op through unchanged. Either count
     * being 0 gives an empty entry for op. Neither operand may be null.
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
                // With errorCode 0 the operands are swapped, so the ValueEntry branch handles the
                // pair through combineScan. Any other code keeps the scan first through
                // combineScanFirst.
                if (errorCode == 0)
                    return mergeNamedRanges(op, errorCode, y, x);
                else
                    return ValueEntry.combineScanFirst(op,
                            (IntScopeRowList) x,
                            (ValueEntry) y);
            }
        }
        // A MaterializedRowSet on the right is wrapped as a ValueEntry and the combine is retried.
        if (y instanceof MaterializedRowSet)
            return mergeNamedRanges(op, errorCode, x, new ValueEntry((MaterializedRowSet) y));
        else
            throw SQLState.SQLException("Inner Error: failed to join " + x + " and " + y + ".", 139264);
    }

    public static com.dorlafen.storage.OpenOptions newConfig(int mode,
                                       String name,
                                       Properties properties) throws SQLException {
        // Mode 3 or 4 is raised by 2, for example 4 to 6, but only when the URL name supports the
        // higher mode.
        if(mode==3||mode==4){
            if(ConnectionUrls.supportsMode(mode+2,name))
                mode+=2;

        }
        // The caller's properties act only as defaults. Settings stored into p do not change the
        // caller's object.
        Properties p = new Properties(properties);
        String encoding = ConnectionUrls.resolveEncoding(p, name);
        // The encoding must be resolved first because the temp path depends on it.
        String tempPath = ConnectionUrls.resolvePath(mode, name, p, encoding);
        return new com.dorlafen.storage.OpenOptions(mode, encoding, p, tempPath);
    }

    public static Boolean exists(SqlTable f)
            throws SQLException {
        String name = (String) f.getParameter(0);

        AbstractConnection br = (AbstractConnection) f.getConnection();
        // Without a connection the result is null rather than an error.
        if (br == null)
            return null;

        QualifiedName tableName = new QualifiedName(name);
        try {
            // A positive first probe is followed by a second call with false, and the result is
            // FALSE. A zero probe, or an error with this code, gives TRUE. Other errors propagate.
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
            // The table is released with the connection's release mode, even when the lookup
            // throws.
            release(g, br.getOptions().releaseMode);
        }
    }

    private static void resetArguments(Object definition, BatchContext ml) throws SQLException {
        QueryContext ao = new QueryContext(ml);
        // Binding uses an empty resource array rather than null.
        ao.resources = new AbstractSqlResource[0];

        bindReferences(definition, ao);
    }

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
                // This type code takes both the type and the current value from an existing
                // variable of that name.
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
                    if (value == null) {
                        // A null default stays null, except for ARRAY, which gets an element
                        // conversion of the base type.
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
            // A value that is not a column type is stored as it is, under this type code.
            type = 1132;
            value = d.value;
        }

        // Every declared name receives the same type and the same value object. The return value
        // is the count of names.
        for (int i = 0; i < d.names.size(); i++) {
            CacheKey va = new CacheKey(new com.dorlafen.global.ColumnSource((String) d.names.get(i)), type, value);
            ml.connection.registerChange(va);
        }

        return d.names.size();
    }

    protected static int assignVariables(SetStatement dv, BatchContext ml, int mode, String encoding)
            throws SQLException {
        // All assignments are bound first, then applied in order. Each entry is {name, value}.
        resetArguments(dv.assignments, ml);
        for (int i = 0; i < dv.assignments.size(); i++) {
            Object[] values = (Object[]) dv.assignments.get(i);
            ml.connection.setVariableValue(new com.dorlafen.global.ColumnSource((String) values[0]), values[1], mode, encoding);
        }

        return dv.assignments.size();
    }

    /**
     * If the expression evaluates to null and is a column of a cursor, the remaining rows are
     * scanned for the first non-null value. The cursor position is restored afterwards, even on
     * failure. Any other expression returns null.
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

    public static Object fetchValueNonNull(Object ce, int mode, String encoding) throws SQLException {
        Object res = ExpressionValues.evaluate(ce, mode, encoding);
        // Same scan as fetchValue, but testing for empty values. If every row is empty, the value
        // of the last row read is returned.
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

    protected static int executeCreateView(CreateViewStatement d,
                                           BatchContext ml,
                                           ResourceCloser ho,
                                           com.dorlafen.storage.OpenOptions bd) throws SQLException {
        com.dorlafen.global.NodeList columns = d.columnNames;
        QueryPlan qp = null;

        try {
            SelectStatement stmt = null;
            int columnCount = 0;

            CursorState g = new CursorState(ml);
            stmt = d.query;
            try {
                // The query is compiled only to check it and count its columns. It is never
                // executed, and the plan is released in finally.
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
                columns = new com.dorlafen.global.NodeList(list.length);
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

    protected static void exportCsv(ResultSet crs, com.dorlafen.storage.DataSource h, ExportContext ho,
                                    com.dorlafen.storage.OpenOptions bd)
            throws SQLException {
        // The header row is written unless _CSV_Header is set to false.
        boolean colnames = com.dorlafen.storage.OpenOptions.getBoolean(bd.properties, "_CSV_Header", true);
        String charenc = bd.encoding;

        byte[] eol = Platform.lineSeparator();
        String eolv = bd.properties.getProperty("_CSV_EOL");
        if (eolv != null && eolv.length() > 0) {
            byte[] eol2 = ByteCodec.unescapeBytes(ValueConverter.toBytes(eolv, charenc));
            // A custom EOL is used only when it unescapes to fewer than 3 bytes. Otherwise the
            // platform line separator is kept.
            if (eol2.length < 3)
                eol = eol2;
        }
        int commentLines = 0;
        String comment = bd.properties.getProperty("_CSV_Comment");
        if (comment != null) {
            comment = ValueConverter.asString(ByteCodec.unescapeChars(comment.toCharArray()));
            // a number gives the count of empty comment lines, any other text is counted by its line ends
            boolean linesGiven = false;
            try {
                // A number from 1 to 2999 means that many empty comment lines. For example, "3"
                // with CRLF gives three CRLFs and commentLines 3. Other numbers and plain text
                // fall through and are counted by their line ends.
                int times = Integer.parseInt(comment);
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
                // Each line end is counted once. A byte equal to the last EOL byte counts, and so
                // does the first EOL byte, which also swallows a directly following last byte.
                // With CRLF, "a\r\nb\n" counts 2. Text with no line end drops the comment. Note
                // that getBytes uses the platform default charset.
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
                    asString(ByteCodec.unescapeChars(separatorv.toCharArray())), charenc);
        }

        Byte quoter = new Byte((byte) (34));
        String quoterv = bd.properties.getProperty("_CSV_Quoter");
        if (quoterv != null) {
            // An empty value or the word "null" turns quoting off. Otherwise only the first
            // unescaped character is used, cast to a byte.
            if (quoterv.length() > 0 && !quoterv.equals("null")) {
                quoterv = ValueConverter.asString(ByteCodec.unescapeChars(quoterv.toCharArray()));
                quoter = new Byte((byte) (quoterv.charAt(0)));
            } else
                quoter = null;
        } else {
            // With no quoter option, quoting is turned off for a single-byte separator other than
            // comma or semicolon, such as a tab. A multi-byte separator keeps the double quote.
            if (separator.length == 1 &&
                    separator[0] != (byte) ',' && separator[0] != (byte) ';')
                quoter = null;
        }

        com.dorlafen.storage.FileManager.open(h, null, 4096, bd);
        com.dorlafen.storage.PagedStorage fb = com.dorlafen.storage.FileManager.open(h, 1, 4096, bd);
        try {
            // Existing file contents are discarded before any row is written.
            fb.truncate(0L);

            writeDelimitedRows(crs, fb, commentLines, comment, colnames, quoter, separator,
                    eol, charenc, ho, bd);
        } finally {
            fb.close();
        }
    }

}
