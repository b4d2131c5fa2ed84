package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.EmptyString;
import com.dorlafen.expression.CallExpression;
import com.dorlafen.expression.ColumnBinding;
import com.dorlafen.expression.Converter;
import com.dorlafen.expression.FunctionCall;
import com.dorlafen.expression.ParameterBatch;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnSpec;
import com.dorlafen.sql.common.QueryHandler;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * Static helpers that prepare and run INSERT and CREATE TABLE ... SELECT, join row sources and
 * keys, and handle connection variables.
 */
public final class QueryExecutor {
    private static final int DEFAULT_BATCH_SIZE = 8;

    /**
     * INSERT has the format: <pre>
     * 1. insert values
     *  insert into <table-identifier> (<column-identifier>, ...) values (<expr>, ...), ...
     *  insert into <table-identifier> values (<expr>, ...), ...
     *
     * 2. SELECT statement
     *  insert into <table-identifier> (<column-identifier>, ...) SELECT...
     *  insert into <table-identifier> SELECT...
     *
     * 3. CALL statement
     *  insert into <table-identifier> (<column-identifier>, ...) CALL...
     *  insert into <table-identifier> CALL...
     * </pre>
     */
    protected static InsertPlan prepareInsert(
            boolean runnable,
            ValueNode insertNode,
            PlanContext context,
            int batchRows,
            BindContext bindContext)
            throws SQLException {
        // insertNode value could be:
        //    a. ObjectList(values)
        //    b. ConditionNode(SELECT statement)
        //    c. CallExpression

        RowProducer destProducer = context.session.connection.createProducer(
                insertNode.tableName,
                insertNode.valueAccess,
                3,
                1,
                true);

        // Slot 0 holds the destination producer. executeInsert and executeBatchRows read it back
        // from cursors[0].
        context.cursors = new RowProducer[] {destProducer};
        registerCursor(
                context.pool,
                destProducer,
                0);

        prepareStatementNode(
                null,
                insertNode,
                context,
                batchRows,
                bindContext);

        // construct insertColumns
        com.dorlafen.global.ColumnList insertColumns = insertNode.valueList;
        int [] orders;
        // Without a column list, values map to every table column in the producer's column order.
        if(insertColumns == null) {
            // all columns
            orders = new int[destProducer.getColumnCount()];
            for(int c = 0; c < orders.length; c++) {
                orders[c] = destProducer
                        .columnAt(c)
                        .getOrdinal();
            }
        } else {
            orders = new int[insertColumns.size()];
            for(int c = 0; c < orders.length; c++) {
                try {
                    orders[c] = destProducer
                            .findColumn((String)insertColumns.get(c))
                            .getOrdinal();

                    // a negative ordinal drops the column together with its value
                    if(orders[c] < 0 &&
                            insertNode.valueObject instanceof com.dorlafen.global.ObjectList) {
                        com.dorlafen.global.ObjectList objectList = (com.dorlafen.global.ObjectList) insertNode.valueObject;
                        if(objectList.size() > c) {
                            objectList.removeAt(c);
                            orders = com.dorlafen.global.ByteArrays.shiftRange(orders, 0, c, orders.length-1);
                            // The value at c has been removed, so c is stepped back and the next
                            // pass handles index c again.
                            c--;
                        }
                    }
                } catch (NullPointerException e) {
                    throw SQLState.SQLException(
                            "Can't find column: " + insertColumns.get(c) +
                                    " in table " + destProducer.getTableName(),
                            213249);
                }
            }
        }

        // prepare insert values
        Object [][] insertRows = null;
        QueryPlan queryPlan = null;
        CallExpression sqlExecutor = null;

        int resultColumnCount;
        if(insertNode.valueObject instanceof com.dorlafen.global.ObjectList) {
            com.dorlafen.global.ObjectList valueObjectList = (com.dorlafen.global.ObjectList) insertNode.valueObject;
            // A single-column insert of several values can arrive as a flat list, e.g. [1, 2, 3]
            // for "values (1),(2),(3)". Each value is wrapped as a one-element row so it takes the
            // multi-row path below.
            if(orders.length == 1 &&
                    valueObjectList.size() > 1 &&
                    !(valueObjectList.get(0) instanceof Object [])) {
                // insert value list
                com.dorlafen.global.ObjectList newObjectList = new com.dorlafen.global.ObjectList(valueObjectList.size());
                for (int r = 0; r < valueObjectList.size(); r++) {
                    newObjectList.add(new Object[] {valueObjectList.get(r)});
                }
                valueObjectList = newObjectList;
            }

            if(valueObjectList.size() > 0 &&
                    valueObjectList.get(0) instanceof Object []) {
                resultColumnCount = ((Object [])valueObjectList.get(0)).length;
                if(resultColumnCount == orders.length) {
                    insertRows = new Object[valueObjectList.size()][];
                    for(int r = 0; r < valueObjectList.size(); r++) {
                        if(valueObjectList.get(r) instanceof Object [] == false) {
                            throw SQLState.SQLException(
                                    "Insert Grammar Error: column-identifier list must " +
                                            "correspond to insert-value list, but you had missed " +
                                            (1 - orders.length) + " column-identifier.",
                                            135169);
                        }

                        Object [] rowValue = (Object []) valueObjectList.get(r);
                        // The first row fixes resultColumnCount, and a later row of different
                        // length replaces it and stops the loop. Since the first row already
                        // matched orders.length, the changed count can never match, so the check
                        // below always rejects ragged value lists.
                        if(rowValue.length != resultColumnCount) {
                            resultColumnCount = rowValue.length;
                            break;
                        }

                        insertRows[r] = rowValue;
                    }
                }
            } else {
                // A flat list is one row whose elements are the column values, e.g. values (1,
                // 'x') for two columns gives a single 2-element row.
                resultColumnCount = valueObjectList.size();
                if(resultColumnCount == orders.length) {
                    insertRows = new Object[1][resultColumnCount];
                    valueObjectList.copyTo(insertRows[0]);
                }
            }

            // insertRows is filled only when the counts match, so binding uses the same test. On a
            // mismatch insertRows may be null and the check below raises the error instead.
            if(resultColumnCount == orders.length) {
                for(int r = 0; r < insertRows.length; r++) {
                    for (int c = 0; c < resultColumnCount; c++) {
                        bindReferences(insertRows[r][c], context);
                    }
                }
            }
        } else if(insertNode.valueObject instanceof ConditionNode) {
            QueryContext queryContext = new QueryContext(context);
            queryPlan = compileSelect(
                    0,
                    destProducer,
                    (ConditionNode) insertNode.valueObject,
                    queryContext,
                    batchRows,
                    true,
                    bindContext);
            resultColumnCount = queryContext.columns.length;
        } else {
            // CallExpression
            sqlExecutor = (CallExpression) insertNode.valueObject;
            // Parameters are bound to the session row buffer now; the call itself is evaluated in
            // executeInsert.
            sqlExecutor.bindParameters(context.session.rowBuffer);
            resultColumnCount = orders.length;
        }

        // More columns than values means values are missing; fewer means column identifiers are
        // missing. For a CALL the count was set to orders.length, so its real width is checked
        // only at execution.
        if(orders.length != resultColumnCount) {
            if(orders.length > resultColumnCount) {
                throw SQLState.SQLException(
                        "Insert Grammar Error: column-identifier list must " +
                        "correspond to insert-value list, but you had missed " +
                        (orders.length - resultColumnCount) + " insert-value.",
                        135169);
            } else {
                throw SQLState.SQLException(
                        "Insert Grammar Error: column-identifier list must " +
                                "correspond to insert-value list, but you had missed " +
                                (resultColumnCount - orders.length) + " column-identifier.",
                                135169);
            }
        }

        // construct insertPlan
        return new InsertPlan(
                context,
                orders,
                insertRows,
                queryPlan,
                sqlExecutor);
    }

    /**
     * Combined result sets are walked recursively so both parts write into the same producer.
     * Other ResultSet types are left untouched.
     */
    private static void attachResultSet(ResultSet rs, RowProducer producer) throws SQLException {
        // hand the destination producer to the result set and to all of its parts
        if(rs instanceof TableResultSet) {
            ((TableResultSet)rs).attachProducer(producer);
        } else if(rs instanceof CombinedResultSet) {
            attachResultSet(((CombinedResultSet) rs).firstPart, producer);
            attachResultSet(((CombinedResultSet) rs).secondPart, producer);
        }
    }

    protected static int executeInsert(
            boolean runnable,
            InsertPlan insertPlan,
            EmptyString updatePlan,
            Statement2 statement,
            Object [] outInsertedKeys,
            BindContext bindContext)
            throws SQLException {
        RowProducer destProducer = (RowProducer) insertPlan.context.cursors[0];

        propagateToChildren(
                runnable,
                insertPlan.context,
                updatePlan,
                statement,
                statement.getMaxRows(),
                statement.getFetchSize(),
                bindContext);

        // execute insert
        if(insertPlan.rows != null) {
            // insert values
            if (outInsertedKeys != null) {
                // 获取key column集合.
                int[]keyColumns = null;
                if(outInsertedKeys[0] == Boolean.TRUE){
                    keyColumns = com.dorlafen.global.CodecTables.defaultKeyColumns;
                } else if (outInsertedKeys[0] instanceof String[]) {
                    // 按column名提取key column
                    String [] columnNameArray = (String[]) outInsertedKeys[0];
                    keyColumns = new int[columnNameArray.length];
                    for(int i = 0; i < keyColumns.length; i++){
                        keyColumns[i] = destProducer
                                .findColumn(columnNameArray[i])
                                .getOrdinal();
                    }
                } else if (outInsertedKeys[0] instanceof int[]) {
                    // 按column索引(从1开始)提取key column
                    int [] columnIndexArray = (int[]) outInsertedKeys[0];

                    keyColumns = new int[columnIndexArray.length];
                    for(int i = 0; i < keyColumns.length; i++){
                        // Indexes are 1-based positions in the insert column list, not the table.
                        // With columns (a, c), index 2 gives the ordinal of c, and 0 or 3 is
                        // rejected.
                        if(columnIndexArray[i] < 1 ||
                                columnIndexArray[i] > insertPlan.columns.length) {
                            throw SQLState.SQLException(
                                    "Invalid column index: " + columnIndexArray[i],
                                    217346);
                        }

                        keyColumns[i] = insertPlan.columns[columnIndexArray[i] - 1];
                    }
                }
                // The request is replaced by the resolved key ordinals, which buildRow then
                // receives. A request of any other type leaves null here.
                outInsertedKeys[0] = keyColumns;
            }

            int r = 0;
            // One buffer is reused for every row. Its size comes from row 0, and prepareInsert
            // guarantees all rows have that length.
            Object [] values = new Object[insertPlan.rows[r].length];
            // Every row except the last is written without key collection. Only the final buildRow
            // receives outInsertedKeys.
            if(insertPlan.rows.length > 1) {
                // every row but the last
                for(r = 0; r < insertPlan.rows.length - 1; r++) {
                    Converter.convertRow(insertPlan.rows[r],
                            values,
                            bindContext.parameters,
                            bindContext.scope);
                    destProducer.buildRow(
                            insertPlan.columns,
                            values,
                            null);
                }
            }

            // the last row also collects the inserted keys
            Converter.convertRow(insertPlan.rows[r],
                    values,
                    bindContext.parameters,
                    bindContext.scope);

            destProducer.buildRow(
                    insertPlan.columns,
                    values,
                    outInsertedKeys);

            // inserted rows count
            return r + 1;
        } else if(insertPlan.queryPlan != null) {
            // Close errors are swallowed so the insert count or the original exception is what the
            // caller gets.
            QueryHandler rs = null;
            try {
                // inserted row
                rs = openCursor(
                        runnable,
                        insertPlan.queryPlan,
                        updatePlan,
                        statement,
                        statement.getMaxRows(),
                        statement.getFetchSize(),
                        false,
                        false,
                        bindContext);

                // inserted rows count
                return destProducer.readRow(insertPlan.columns, rs);
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        // ignore
                    }
                    rs = null;
                }
            }
        } else {
            Object obj = insertPlan
                    .valueSource
                    .evaluate(bindContext.parameters, bindContext.scope);

            if(obj instanceof ResultSet) {
                ResultSet rs = (ResultSet) obj;
                int resultCol = rs.getMetaData().getColumnCount();
                // The CALL result's width is known only now and must equal the insert column
                // count.
                if(insertPlan.columns.length != resultCol) {
                    if(insertPlan.columns.length > resultCol) {
                        throw SQLState.SQLException(
                                "Insert Grammar Error: column-identifier list must " +
                                        "correspond to insert-value list, but you had missed " +
                                        (insertPlan.columns.length - resultCol) + " insert-value.",
                                135169);
                    } else {
                        throw SQLState.SQLException(
                                "Insert Grammar Error: column-identifier list must " +
                                        "correspond to insert-value list, but you had missed " +
                                        (resultCol - insertPlan.columns.length) + " column-identifier.",
                                135169);
                    }
                }

                attachResultSet(rs, destProducer);

                // A scrollable result set is rewound so reading starts at its first row. A
                // forward-only one is read from its current position.
                if(rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                    rs.beforeFirst();
                }
                return destProducer.readRow(insertPlan.columns, rs);
            } else {
                throw SQLState.SQLException(
                        "Insert Grammar Error: a ResultSet as value is exspected.",
                        135169);
            }
        }
    }


    protected static int executeBatchRows(
            InsertPlan insertPlan,
            Dispatcher batchRows,
            Object[] outInsertedKeys,
            int rowCount,
            Object[] rowTemplate,
            int[] columnTable,
            int[] rowMapping,
            BindContext bindContext) throws SQLException {
        RowProducer destProducer = (RowProducer) insertPlan.context.cursors[0];

        int resultCount = 0;
        try {
            // write column
            int [] rows = insertPlan.columns;

            if (columnTable != null) {
                // batch parameters
                ParameterBatch parameters = batchRows.rowBuffer;

                // Fast path: when the parameter columns cover the write columns in the same order
                // (rowMapping[i] == i), each parameter row is passed directly as the value array.
                boolean matchColumn = (rows.length ==
                        columnTable.length);

                if(matchColumn) {
                    for(int i = 0; i < rowMapping.length; i++) {
                        if(i != rowMapping[i]) {
                            matchColumn = false;
                            break;
                        }
                    }
                }

                if(matchColumn) {
                    // parameter columns map one to one
                    for(int r = 0; r < rowCount; r++, resultCount++) {
                        destProducer.buildRow(
                                rows,
                                parameters.rows[parameters.index],
                                null);
                        // parameters.index is shared batch state and advances once per written
                        // row, so the caller sees where the batch stopped.
                        parameters.index++;
                    }
                } else {
                    for (int r = 0; r < rowCount; r++, resultCount++) {
                        // attach batch parameters to values
                        for (int c = 0; c < columnTable.length; c++) {
                            // Only the positions named in columnTable are overwritten, so every
                            // other slot keeps its template value. rowTemplate is changed in place
                            // and carries the last row's values after the call.
                            rowTemplate[columnTable[c]] = parameters.rows[parameters.index][rowMapping[c]];
                        }

                        destProducer.buildRow(
                                rows,
                                rowTemplate,
                                null);
                        parameters.index++;
                    }
                }
            } else {
                // write all row
                for(int r = 0; r < rowCount; r++, resultCount++) {
                    // Without a column table the same template row is written rowCount times.
                    destProducer.buildRow(
                            rows,
                            rowTemplate,
                            null);
                }
            }
        } finally {
            // one update count per written row
            final int[] counts = new int[resultCount];
            for(int i = 0; i < counts.length; i++){
                counts[i] = 1;
            }

            outInsertedKeys[1] = counts;
        }

        return resultCount;
    }

    /**
     * CREATE TABLE has the format: <pre>
     * 1. no select
     *  create table <table-identifier> (<table-definition> [, ...])
     * 2. select statement
     *  create table <table-identifier> (<table-definition> [, ...]) SELECT...
     * </pre>
     */
    protected static int executeCreateSelect(
            CreateNode createNode,
            Dispatcher session,
            EmptyString parent,
            Statement2 statement,
            BindContext bindContext
        ) throws SQLException {
        boolean force = createNode.extra != null;
        ColumnSpec tableName = createNode.columns;
        com.dorlafen.global.ObjectList columnDefs = createNode.columnDefs;

        ResultSet sourceTable = null;
        QueryPlan queryPlan = null;
        try {
            if (createNode.selectSource != null) {
                int columnCount = 0;
                // detect column definition
                if (createNode.selectSource instanceof ConditionNode) {
                    // select
                    QueryContext context = new QueryContext(session);

                    ConditionNode sqlSelect = (ConditionNode) createNode.selectSource;
                    try {
                        queryPlan = compileSelect(
                                0,
                                null,
                                sqlSelect,
                                context,
                                statement.getFetchSize(),
                                true,
                                bindContext);
                    } catch(SQLException e) {
                        // The finally at the end releases only queryPlan, which is still null when
                        // compilation fails, so the query context must be released here.
                        context.release(-1);
                        throw e;
                    }

                    columnCount = context.columns.length;

                    // When no column definitions are given they are derived from the SELECT
                    // columns, one per column.
                    if(columnDefs == null) {
                        com.dorlafen.sql.common.ColumnInfo[] sqlMetadatas =
                                Column.describe(context.columns, bindContext.scope);

                        columnDefs = new com.dorlafen.global.ObjectList(sqlMetadatas.length);
                        for (int i = 0; i < sqlMetadatas.length; i++) {

                            SerializableColumn column = new SerializableColumn(sqlMetadatas[i]);

                            // set null
                            if (statement.owner.getBindContext().kind == 10) {
                                if (sqlMetadatas[i] instanceof Column == false ||
                                    ((Column) sqlMetadatas[i]).source == null) {
                                    column.nullable = true;
                                }
                            }

                            columnDefs.add(column);
                        }
                    }
                } else {
                    // CallExpression
                    CallExpression sqlExecutor =
                            (CallExpression) createNode.selectSource;
                    sqlExecutor.bindParameters(session.rowBuffer);

                    Object obj = sqlExecutor
                            .evaluate(bindContext.parameters, bindContext.scope);

                    if(obj instanceof ResultSet) {
                        ResultSet rs = (ResultSet) obj;
                        sourceTable = rs;

                        // check result schema
                        ResultSetMetaData rsmd = rs.getMetaData();
                        columnCount = rsmd.getColumnCount();

                        if(columnDefs == null) {
                            com.dorlafen.sql.common.ColumnInfo[] sqlMetadatas =
                                    Column.fromMetaData(tableName, rsmd, bindContext.scope);

                            columnDefs = new com.dorlafen.global.ObjectList(sqlMetadatas.length);

                            // Columns from a CALL result are nullable only under bind kind 10.
                            // They stay not-nullable when the result's own statement has kind 10,
                            // or kind 0 with the listed driver offset.
                            boolean getNull = false;
                            if (statement.owner.getBindContext().kind == 10) {
                                getNull = true;

                                if(rs instanceof QueryHandler &&
                                        ((QueryHandler) rs).getStatement()
                                                instanceof Statement2) {
                                    BindContext ctx =
                                            ((Statement2)
                                                    ((QueryHandler) rs)
                                                            .getStatement())
                                                    .owner
                                                    .getBindContext();

                                    if(ctx.kind == 10 ||
                                            ctx.kind == 0 &&
                                            SQLState.getDriverOffsset(
                                                    ctx.properties.getProperty("dorlafen.jdbc.subprotocol")) ==
                                                    9) {
                                        getNull = false;
                                    }
                                }
                            }

                            for (int i = 0; i < sqlMetadatas.length; i++) {
                                SerializableColumn column = new SerializableColumn(sqlMetadatas[i]);
                                column.nullable = getNull;
                                columnDefs.add(column);
                            }
                        }
                    } else if(obj instanceof InputStream) {
                        // An InputStream result is handed straight to importTable, which skips
                        // createTable and the insert below.
                        return statement.owner.importTable(
                            force, tableName, (InputStream) obj);
                    } else {
                        throw SQLState.SQLException(
                                "Insert Grammar Error: a ResultSet as value is exspected.",
                                135169);
                    }
                }

                // The SELECT width must equal the number of column definitions, whether declared
                // or derived.
                if(columnCount != columnDefs.size()) {
                    if(columnCount < columnDefs.size()) {
                        throw SQLState.SQLException(
                                "Create Grammar Error: SELECT column list must " +
                                        "correspond to column-definition list, but you had missed " +
                                        (columnDefs.size() - columnCount) + " SELECT column.",
                                135169);
                    } else {
                        throw SQLState.SQLException(
                                "Create Grammar Error: SELECT column list must " +
                                        "correspond to column-definition list, but you had missed " +
                                        (columnCount - columnDefs.size()) + " column-definition.",
                                135169);
                    }
                }
            } else {
                // With no SELECT, bind kind 10 makes every declared column nullable.
                if (statement.owner.getBindContext().kind == 10) {
                    for(int i = 0; i < columnDefs.size(); i++) {
                        ((SerializableColumn)columnDefs.get(i)).nullable = true;
                    }
                }
            }

            // create table
            int ret = statement.owner.createTable(
                    force,
                    tableName,
                    columnDefs,
                    ConstraintDef.fromColumns(columnDefs, createNode.columnName));

            // A plain CREATE TABLE returns createTable's result without inserting rows.
            if(createNode.selectSource == null) {
                return ret;
            }

            // execute insert
            RowProducer destProducer = null;
            ResultSet rs = null;
            try{
                destProducer = statement.owner.createProducer(
                    73,
                    tableName,
                    3,
                    1,
                    true);

                if(queryPlan != null) {
                    rs = openCursor(
                        false,
                        queryPlan,
                        parent,
                        statement,
                        statement.getMaxRows(),
                        statement.getFetchSize(),
                        false,
                        false,
                        bindContext);
                } else {
                    attachResultSet(sourceTable,
                            destProducer);
                    rs = sourceTable;
                }

                // no column collector
                int [] orders = new int[destProducer.getColumnCount()];
                    for (int c = 0; c < orders.length; c++) {
                        orders[c] = c;
                    }

                if(rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                    rs.beforeFirst();
                }
                // inserted rows count
                return destProducer.readRow(orders, rs);
            } finally {
                // The producer is always closed. The result set is closed only when it was opened
                // here from queryPlan; a result set returned by a CALL is not closed here.
                closeItem(destProducer, -1);
                if(queryPlan != null &&
                        rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        // ignore
                    }
                    rs = null;
                }
            }
        } finally {
            if(queryPlan != null) {
                queryPlan.release(-1);
            }
        }
    }


    protected static final com.dorlafen.sql.RowSource joinOperands(
            com.dorlafen.sql.RowSource operandA,
            com.dorlafen.sql.RowSource operandB)
            throws SQLException {
        // A null or empty operand gives an empty FixedRowSource, so no type pairing is needed.
        if(operandA == null || operandB == null ||
                operandA.getRowCount() == 0 || operandB.getRowCount() == 0) {
            return new FixedRowSource(new com.dorlafen.global.IntSet(0), false, 0);
        }

        if (operandA instanceof FixedRowSource) {
            if(operandB instanceof FixedRowSource) {
                return FixedRowSource.join(
                        (FixedRowSource) operandA,
                        (FixedRowSource) operandB);
            } else if (operandB instanceof BitmapCursor) {
                return FixedRowSource.joinBitmap(
                        (FixedRowSource) operandA,
                        (BitmapCursor) operandB);
            } else if (operandB instanceof ChunkedValue) {
                return FixedRowSource.joinChunked(
                        (FixedRowSource) operandA,
                        (ChunkedValue) operandB);
            }
        } else if (operandA instanceof LobValue) {
            if(operandB instanceof LobValue) {
                return LobValue.join(
                        (LobValue) operandA,
                        (LobValue) operandB);
            } else {
                // A LobValue on the left is converted to a FixedRowSource and the join is retried.
                LobValue b = (LobValue)operandA;
                return joinOperands(
                        new FixedRowSource(b),
                        operandB);
            }
        } else if (operandA instanceof BitmapCursor) {
            if(operandB instanceof BitmapCursor) {
                return BitmapCursor.join(
                        (BitmapCursor) operandA,
                        (BitmapCursor) operandB);
            } else if (operandB instanceof FixedRowSource) {
                return BitmapCursor.joinSet(
                        (BitmapCursor) operandA,
                        ((FixedRowSource)operandB).rows);
            } else if (operandB instanceof ChunkedValue) {
                return BitmapCursor.joinSet(
                        (BitmapCursor) operandA,
                        ((ChunkedValue)operandB).entries);
            }
        } else if (operandA instanceof ChunkedValue) {
            if(operandB instanceof ChunkedValue) {
                return ChunkedValue.join(
                        (ChunkedValue) operandA,
                        (ChunkedValue) operandB);
            } else if (operandB instanceof BitmapCursor) {
                return ChunkedValue.joinBitmap(
                        (ChunkedValue) operandA,
                        (BitmapCursor) operandB);
            } else if (operandB instanceof FixedRowSource) {
                return FixedRowSource.joinFromChunked(
                        (ChunkedValue) operandA,
                        (FixedRowSource) operandB);
            }
        }

        // Pairs not handled above are retried once B is converted from a LobValue. Any other
        // pairing is an error.
        if(operandB instanceof LobValue) {
            LobValue b = (LobValue)operandB;
            return joinOperands(
                    operandA,
                    new FixedRowSource(b));
        }

        throw SQLState.SQLException(
                "Inner Error: failed to join " +
                        operandA + " and " + operandB + ".",
                139264);
    }

    protected static final BaseKey joinOperandsWithPrecision(
            String className,
            int requestFlag,
            BaseKey operandA,
            BaseKey operandB)
            throws SQLException {
        // Unlike joinOperands there is no null check here, so both operands must be non-null.
        if (operandA.getCount() == 0 || operandB.getCount() == 0) {
            return FixedKey.empty(className);
        }

        if (operandA instanceof FixedKey) {
            if (operandB instanceof FixedKey) {
                return FixedKey.join(className,
                        (FixedKey) operandA,
                        (FixedKey) operandB);
            } else if (operandB instanceof BitmapCursor2) {
                return FixedKey.joinBitmap(className,
                        (FixedKey) operandA,
                        (BitmapCursor2) operandB);
            } else if (operandB instanceof ChunkedKey) {
                return FixedKey.joinChunked(className,
                        (FixedKey) operandA,
                        (ChunkedKey) operandB);
            }
        } else if (operandA instanceof LobKey) {
            if (operandB instanceof LobKey) {
                return LobKey.join(className,
                        (LobKey) operandA,
                        (LobKey) operandB);
            }

            return joinOperandsWithPrecision(
                    className,
                    requestFlag,
                    new FixedKey((LobKey) operandA),
                    operandB);
        } else if (operandA instanceof BitmapCursor2) {
            if (operandB instanceof BitmapCursor2) {
                return BitmapCursor2.join(className,
                        (BitmapCursor2) operandA,
                        (BitmapCursor2) operandB);
            } else if (operandB instanceof FixedKey) {
                return BitmapCursor2.joinSet(className,
                        (BitmapCursor2) operandA,
                        ((FixedKey) operandB).rows);
            } else if (operandB instanceof ChunkedKey) {
                return BitmapCursor2.joinSet(className,
                        (BitmapCursor2) operandA,
                        ((ChunkedKey) operandB).entries);
            }
        } else if (operandA instanceof ChunkedKey) {
            if (operandB instanceof ChunkedKey) {
                return ChunkedKey.join(className,
                        (ChunkedKey) operandA,
                        (ChunkedKey) operandB);
            } else if (operandB instanceof BitmapCursor2) {
                return ChunkedKey.joinBitmap(className,
                        (ChunkedKey) operandA,
                        (BitmapCursor2) operandB);
            } else if (operandB instanceof FixedKey) {
                // With requestFlag 0 the operands are swapped so the FixedKey/ChunkedKey branch
                // (FixedKey.joinChunked) handles the pair. Any other flag uses joinFromChunked
                // with the chunked key first.
                if (requestFlag == 0) {
                    return joinOperandsWithPrecision(
                            className,
                            requestFlag,
                            operandB,
                            operandA);
                }

                return FixedKey.joinFromChunked(className,
                        (ChunkedKey) operandA,
                        (FixedKey) operandB);
            }
        }

        if(operandB instanceof LobKey) {
            return joinOperandsWithPrecision(
                    className,
                    requestFlag,
                    operandA,
                    new FixedKey((LobKey)operandB));
        }

        throw SQLState.SQLException(
                "Inner Error: failed to join " +
                        operandA + " and " + operandB + ".",
                139264);
    }

    public static BindContext buildConnectionOptions(
            final int kind,
            final String url,
            final Properties properties) throws SQLException {

        int bindKind = kind;
        // Kinds 3 and 4 are raised by 2 when the driver accepts the URL for the raised kind. Other
        // kinds pass through unchanged.
        switch(kind) {
            case 3:
            case 4:
                if (DorlafenDriver.acceptsUrl(
                    kind + 2, url)) {

                    bindKind += 2;
                }
                break;
        }

        // The caller's properties become defaults of a new Properties, so values parseUrl stores
        // go into the copy and the caller's object is not changed.
        Properties newProps = new Properties(properties);

        String userInfo = DorlafenDriver
                .parseUrl(newProps, url);

        String mirrorUrl = DorlafenDriver
                .resolveUrl(bindKind, url, newProps, userInfo);
        return new BindContext(bindKind, userInfo, newProps, mirrorUrl);
    }


    public static Boolean checkExistence(FunctionCall dispatcher) throws SQLException {
        String tableName = (String) dispatcher.getArgument(0);

        BaseDriver driver = (BaseDriver)dispatcher.getConnection();
        // Without a connection the result is null rather than true or false.
        if(driver == null) {
            return null;
        }

        ColumnSpec table = new ColumnSpec(tableName);
        try {
            // A positive count runs the statement again with false and returns false. A zero
            // count, or error 393216, returns true. Any other error is rethrown.
            int n = runStatement(table, true, driver);
            if(n > 0) {
                runStatement(table, false, driver);
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            if(e.getErrorCode() == 393216) {
                return true;
            }

            throw e;
        }
    }

    public static Object lookupValue(FunctionCall dispatcher) throws SQLException {
        String resKey = (String) dispatcher.getArgument(0);
        String valKey = (String) dispatcher.getArgument(1);

        BaseDriver driver = (BaseDriver)dispatcher.getConnection();
        if(driver == null) {
            return null;
        }

        QueryNode ds = driver.openResource(74,
                new ColumnSpec(resKey),
                6, 0, true);
        try {
            return ds.lookup(valKey);
        } finally {
            // The resource is closed with the connection's mode even if the lookup throws.
            closeItem(ds, driver.getBindContext().mode);
        }
    }

    private static void bindSessionValues(Object statement, Dispatcher context) throws SQLException {
        PlanContext planCtx = new PlanContext(context);
        // References are bound with an empty cursor list, so no row source is available to them.
        planCtx.cursors = new QueryNode[]{};

        bindReferences(statement, planCtx);
    }

    protected static int declareVariables(DeclareNode declareNode,
                                          Dispatcher context,
                                          int scale,
                                          String gmt) throws SQLException {
        SerializableColumn columnBase = declareNode.typeColumn;
        // A declared type of Types.OTHER has no conversion and is rejected before any variable is
        // added.
        if(columnBase.getType() == Types.OTHER) {
            throw SQLState.SQLException(
                    "DECLARE variable don't know the SQL type " +
                            columnBase.getTypeName() + " of " +
                            columnBase.getColumnName(),
                    139264);
        }

        // build sourceRow
        bindSessionValues(declareNode.sourceRow, context);

        // The value is converted once and the same object is given to every name in the
        // declaration.
        Object value = Converter
                .convert(columnBase.getType(), declareNode.sourceRow, scale, gmt);
        for(int v = 0; v < declareNode.variableNames.size(); v++) {
            NamedValue var = new NamedValue(
                    (String) declareNode.variableNames.get(v),
                    columnBase.getType(),
                    value);

            context.connection.variables.add(var);
        }

        return declareNode.variableNames.size();
    }

    protected static int assignVariables(SetNode setNode,
                                         Dispatcher context,
                                         int scale,
                                         String gmt) throws SQLException {
        // build assignment
        bindSessionValues(setNode.assignments, context);

        // Each assignment is [name, value] and they are applied in order. If a later name is
        // unknown, the earlier assignments stay applied.
        for(int v = 0; v < setNode.assignments.size(); v++) {
            Object [] assignment = (Object[]) setNode.assignments.get(v);

            NamedValue variable =
                    context.connection.variables.find((String) assignment[0]);
            if(variable == null) {
                throw SQLState.SQLException(
                        "Can't find variable: " + assignment[0] +
                                " in connection " + context.connection.getName(),
                        213250);
            }

            Object value = Converter
                    .convert(variable.getType(), assignment[1], scale, gmt);
            variable.setValue(value);
        }

        return setNode.assignments.size();
    }

    public static Object fetchValue(
            Object operand, int dynamicScope, String gmt) throws SQLException {
        Object obj = Converter.resolveValue(operand, dynamicScope, gmt);
        // A null value bound to a column over a QueryNode is replaced by the first non-null value
        // in the following rows. If none is found the result stays null.
        if (obj == null) {
            try {
                ColumnBinding colBinding =(ColumnBinding) operand;
                Column c = (Column) colBinding.getColumn();
                if (c.source instanceof QueryNode) {
                    QueryNode reader =
                            (QueryNode) c.source;
                    byte[] pos = reader.savePosition();
                    try {
                        // scan following rows until a value is found
                        while (reader.advance(-1)) {
                            obj = c.getValue(dynamicScope, gmt);
                            if (obj != null) {
                                break;
                            }
                        }
                    } finally {
                        // The saved position is restored even if reading fails, so the caller's
                        // cursor is left where it was.
                        reader.restorePosition(pos);
                    }
                }
            } catch (ClassCastException e) {
                // ignore
            }
        }

        return obj;
    }

    public static Object fetchNonEmptyValue(
            Object operand, int dynamicScope, String gmt) throws SQLException {
        Object obj = Converter.resolveValue(operand, dynamicScope, gmt);
        // Like fetchValue, but it skips values ValueConverter treats as empty. If every following
        // row is empty, the last empty value read is returned.
        if (com.dorlafen.global.ValueConverter.isEmpty(obj, gmt)) {
            try {
                ColumnBinding colBinding =(ColumnBinding) operand;
                Column c = (Column) colBinding.getColumn();
                if (c.source instanceof QueryNode) {
                    QueryNode reader =
                            (QueryNode) c.source;
                    byte[] pos = reader.savePosition();
                    try {
                        // scan following rows until a non-empty value is found
                        while (reader.advance(-1)) {
                            obj = c.getValue(dynamicScope, gmt);
                            if (com.dorlafen.global.ValueConverter.isEmpty(obj, gmt) == false) {
                                break;
                            }
                        }
                    } finally {
                        reader.restorePosition(pos);
                    }
                }
            } catch (ClassCastException e) {
                // ignore
            }
        }

        return obj;
    }

}
