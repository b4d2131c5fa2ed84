package com.dorlafen.sql;

import com.dorlafen.d.Evaluation;
import com.dorlafen.d.ObjectValue;
import com.dorlafen.storage.ObjectList;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.QueryCancelState;
import com.dorlafen.g.ColumnMetrics;
import com.dorlafen.g.LazyColumn;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.IntList;
import com.dorlafen.global.NodeList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnDescriptor2;
import com.dorlafen.sql.common.ResultRowSet;
import com.dorlafen.sql.common.ResultSetBase;
import java.sql.SQLException;

public final class IndexMetadata {
  private static final int      FLAG_BIT_4                  = 0x00000004;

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

  private static ResultSetBase buildResult(boolean flag, QueryPlan plan, QueryCancelState ctx, ResourceCloser closer, int max, int fetch, boolean fetchOnly, OpenOptions options) throws SQLException {
    // The first sub-plan's columns, statement and warnings carry over to the combined result.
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
          // The flag is true for the first combination, or when isSetOperation rejects the
          // operator code before this one.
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
      rs2.close();
    }
    if (plan.bindings != null) {
      // Bindings are applied once, over all combined rows.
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

  /**
   * Reads the whole first result into memory before any combination.
   */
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

  protected static ResultSetBase executeQuery(boolean b, QueryPlan plan, QueryCancelState cancel, ResourceCloser closer, int maxRows, int fetchSize, boolean fetchOnly, boolean compile, OpenOptions options) throws SQLException {
    int rowCount = fetchOnly ? 0 : maxRows;
    if (fetchOnly) {
      rowCount = 0;
    }

    // Paging applies only when both direction and maxRows are set. Then a row count of 0 means
    // unbounded. Otherwise the plan's own fields are cleared, and later runs of the same plan see
    // them as zero.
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
    // A parameter can only raise skip and only lower limit. Non-numeric results are ignored. With
    // skipCount 5 and a value of 10, skip becomes 10; with maxRows 100 and a value of 20, limit
    // becomes 20.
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
    // The row count is capped by the limit only when no bindings are present.
    if (limit < rowCount && plan.bindings == null) rowCount = limit;

    if (plan.subPlans != null) {
      return buildResult(b, plan, cancel, closer, maxRows, fetchSize, fetchOnly, options);
    }

    CursorState state = (CursorState) plan.state;

    prepareState(b, state, cancel, closer, maxRows, fetchSize, options);

    // A query without sources yields a single row of evaluated expressions.
    if (state.sources.length == 0 && !compile) {
      ColumnDescriptor2[] columns = ColumnMetadata.toColumns(state.values, options.context);
      // The label is replaced only when it is the same String object as the SQL text, not merely
      // equal text.
      if (columns.length == 1 && columns[0].getLabel() == columns[0].toSqlText())
        columns[0].setLabel("Expression");

      if (state.valid != null) {
        for (int i = 0; i < state.pageStore.size(); i++) {
          ((LazyColumn) state.pageStore.get(i)).resolve(options.session, options.context);
        }
      }

      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        row[i] = ColumnMetrics.fetchValue(state.values[i], options.session, options.context);
      }
      NodeList valueStore = new NodeList(1);
      valueStore.add(row);

      ResultRowSet resultSet = new ResultRowSet(columns, valueStore, options.context);
      resultSet.setStatement(closer);
      if (plan.columns != null) {
        for (int i = 0; i < row.length; i++) {
          plan.columns[i].setValue(ColumnMetrics.copyValue(plan.columns[i].getValue(), row[i], options.session, options.context));
        }
      }
      return resultSet;
    }

    for (int i = 0; i < state.sources.length; i++) {
      AbstractSqlResource store = state.sources[i];
      if (store instanceof JoinTable)
        ((JoinTable) store).initChildren(plan.dataSource.cache == null ? rowCount : 0x7FFFFFFF, cancel, options);
    }

    NodeList valueStore;
    BaseResult statement=null;
    boolean keepStatement=plan.closeOnCommit;
    try{
      boolean hasResult = plan.dataSource.open(plan.state, options);
      if (hasResult) {
        if (state.valid != null) {
          valueStore = plan.bindings==null || ColumnMetrics.isEmptyArray(plan.bindings.indexes) ? new NodeList(1) : new NodeList(50);
        } else if (rowCount != 0x7fffffff) {
          // Initial capacity follows the expected row count, but is capped at 500 above 2000 rows.
          // For example, 150 gives 150 and 5000 gives 500.
          valueStore = new NodeList(rowCount > 2000 ? 500 : rowCount);
        } else {
          valueStore = new NodeList(300);
        }
      } else {
        // A cached plan without a result is not kept, so the result set is finished at once.
        if (plan.isCached) {
          valueStore = new NodeList(1);
          keepStatement = false;
          rowCount = 0;
        } else {
          valueStore = new NodeList(10);
        }
      }

      // One extra slot holds the row locator when it is needed later.
      Object[] buffer = new Object[state.values.length + (keepStatement && !plan.isCached || plan.resultMeta != null ? 1 : 0)];

      if (plan.columnTypes != null) {
        for (int i = 0; i < plan.columnTypes.length; i++) {
          buffer[plan.columnTypes[i]] = ColumnMetrics.fetchValue(state.values[plan.columnTypes[i]], options.session, options.context);
        }
      }

      if (hasResult) {
        int fetchCount = fetchSize;
        if (plan.resultMeta != null) {
          // With resultMeta, the full row count is read in one batch. A query without sources
          // reads without bound.
          fetchCount = rowCount;
        }
        if (state.sources.length == 0)
          fetchCount = Integer.MAX_VALUE;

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
        // maxCount never exceeds the limit.
        if (statement.maxCount > statement.limit)
          statement.maxCount = statement.limit;
      }

      TableResultSet resultSet = new TableResultSet(cancel, closer, state.sources, state.filters, state.values, valueStore, plan.readOnly, options);
      resultSet.bind(statement, plan.resultMeta == null);
      if (!compile) resultSet.validate();

      // Rows are read here only when the statement is not kept or the recursive expansion needs
      // them. Otherwise the bound statement supplies them later.
      if (!keepStatement || plan.resultMeta != null) {
        if (hasResult) {
          if (statement instanceof CachedStatement2) {
            CachedStatement2 cache = (CachedStatement2) statement;

            if (plan.forwardOnly && (options.forceScan || plan.state.owner.settings.mode != 2)) {
              // Only the number of candidate rows is returned.
              int product = 1, i = 0;
              // Multiplies the row count of each source in turn. For sources of 3 and 4 rows the
              // stored count is 12. The loop stops early once the product is no longer positive,
              // so a source with no rows leaves 0.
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
                // The index moves on before the fill, so the next pass reads the cache slot of the
                // source just filled; slot [0][0] may still be empty, and then the source's own
                // row count is used.
                fillRows(cache.resultCache, i, cache.resultMeta, state.sources, cancel, 1003, rowCount, options);
              }
              valueStore.add(new Object[]{new Integer(product)});
            } else {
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
        // Rows are copied out so valueStore can be rebuilt with each root row followed directly by
        // the rows the recursion adds for it.
        if (plan.resultMeta != null) {
          NodeList tmp = new NodeList();
          tmp.addAll(valueStore);
          valueStore.clear();
          
          AbstractSqlResource source=state.sources[0];
          for (int i = 0; i < tmp.size(); i++) {
            Object[] values = (Object[]) tmp.get(i);
            // The slot after the selected values is the extra slot reserved in the buffer. It
            // exists only when resultMeta is set, as it is here.
            if(source.restoreState(((FlaggedBytes)values[state.values.length]).data)){
              valueStore.add(values);
              BaseCache control=new BaseCache();
              connectByRecurse(plan.resultMeta, control, 2, ColumnMetrics.fetchValue(plan.resultMeta.metaIndex, options.session, options.context),
                  source, state.values, valueStore, cancel, rowCount, options);
            }
          }
          // Skip and limit apply to the whole rebuilt list. With skip 2, limit 3 and 10 rows, only
          // the third to fifth rows remain.
          if(statement.skip>0)
            valueStore.removeRange(0, statement.skip);
          if(statement.limit<valueStore.size())
            valueStore.removeRange(statement.limit, valueStore.size());
        }
        if (plan.columns != null) {
          // Only a single row is copied into the INTO targets. More than one row raises error
          // 5159, and no rows leaves the targets unchanged.
          if (valueStore.size()==1) {
            for (int i = 0; i < buffer.length; i++) {
              plan.columns[i].setValue(ColumnMetrics.copyValue(plan.columns[i].getValue(), buffer[i], options.session, options.context));
            }
          } else if (valueStore.size()>1) {
            throw SQLState.SQLException("single-row query returns more than one row for INTO variable[,...]", 5159);
          }
        }
      }

      // A kept statement that is not shared drops the state's source and filter references.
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
      // This runs even when an exception escapes, so a statement that is not kept is always
      // released.
      if(!keepStatement && statement!=null){
        statement.release();
      }
    }
    
  }

  protected static ValueRow[] buildRowSets(int type, AbstractSqlResource[] sources, ColumnList columns, QueryCancelState cancel, int pendingCount, OpenOptions options) throws SQLException {

    int n = sources.length, i, j;

    // Depth-first walk over the sources. i is the current depth. A match moves one source deeper,
    // and an exhausted source steps back. The walk ends when the first source is exhausted or
    // pendingCount combinations are bound.
    ValueRow[][] resultCache = new ValueRow[n][n];
    AbstractStatement[] tmpCursor = new AbstractStatement[n];
    CounterSource[] counter = new CounterSource[n];

    for (i = 0; i < n; i++) {
      // A row id of 4 bytes uses an int-list cursor; any other size uses an object-based cursor.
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
        // For types 1001 and 1004, stepping back from an inner source with no match still binds
        // the current combination.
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
        // Only rows that compare below the value read from the second cursor are added.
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

  protected static BoundQuery prepareQuery(DeleteCommand command, QueryContext context, int mode, OpenOptions options) throws SQLException {
    context.sources = new AbstractQuery[]{context.owner.builder.createQuery(command.schema, command.table, 3, mode, true)};
    bindQuery(context.root, context.sources[0], 0);

    bindCommand(null, command, context, mode, options);
    ColumnList columns = resolveWhere(command.where, context, false, 0);

    // Columns listed in the first index set are flagged as keys.
    int[] primaryKeys = columns.indexSets[0][0];
    if (primaryKeys != null) {
      for (int i = 0; i < primaryKeys.length; i++) {
        ((ColumnDescriptor) columns.descriptors[primaryKeys[i]]).isKey = true;
      }
    }

    return new BoundQuery(context, columns);
  }

  protected static int countRows(boolean keepReference, BoundQuery query, QueryCancelState ctx, ResourceCloser closer, OpenOptions options) throws SQLException {
    IndexedPredicate table = (IndexedPredicate) query.context.sources[0];

    prepareState(keepReference, query.context, ctx, closer, closer.getMaxRows(), closer.getFetchSize(), options);

    int rowCount = 0;
    // When the columns do not match, the count stays 0.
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
        // Only rows for which executeWithFlag returns true are counted.
        if (rowFlag) {

          rowCount++;
        }
        ctx.checkInterrupt();
      }
    }

    return rowCount;
  }

}
