package com.dorlafen.sql;

import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;
import com.dorlafen.aggregate.ConnectionState;
import com.dorlafen.aggregate.StatementState;
import com.dorlafen.aggregate.ValueEvaluator;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Catalog;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ItemList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.SQLState;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class QueryCompiler
{
  private static final int FLAG_DISTINCT = 8;
  protected static final int FLAG_UPDATE_VALUE = 32;

  /**
   * Builds an update plan. resources[0] is always the target table, and the other statement
   * sources are bound after it in statement order. A target that is not an updatable ParameterExpr
   * leaves updateTable null.
   */
  protected static UpdatePlan buildUpdate(ParsedStatement stmt, ExecContext ctx, int flags, Session session)
    throws SQLException
  {
    Table table = ctx.connection.tableFactory.openTable(stmt.tableName, (Catalog)stmt.values.get2(0), 3, flags, true);
    ctx.resources = new ExecNode[stmt.values.size()];
    ctx.resources[0] = table;
    registerItemName(ctx.lookup, table, 0);
    for (int idx = 1; idx < ctx.resources.length; ++idx) {
      bindReferenceAt(stmt.tableName, ctx.resources, idx, stmt.values.get2(idx), ctx, 6, flags, session);
    }

    Table updateTable = null;
    if ((table instanceof ParameterExpr) && (((ParameterExpr)table).isUpdatable())) {
      updateTable = table;
    }
    bindConditions(updateTable, stmt, ctx, flags, session);
    // The first pass runs with the first flag true. Subquery values are then propagated, and the
    // second pass runs with it false, so this order must be kept.
    resolveUpdateCandidates(true, false, updateTable, stmt, ctx, flags, session);

    propagateSubqueryValues(ctx, ctx, flags, session);
    resolveUpdateCandidates(false, false, updateTable, stmt, ctx, flags, session);

    boolean hasCursor = false;
    for (int idx = 0; idx < ctx.resources.length; ++idx) {
      ExecNode node = ctx.resources[idx];
      if ((node instanceof CursorNode))
      {
        CursorNode cursor = (CursorNode)node;
        // The index list is created lazily, only when some cursor exists to push filters into it.
        if (stmt.indexes == null) {
          stmt.indexes = new ObjectArrayList(5);
        }
        cursor.pushFilters(stmt.indexes);
        hasCursor = true;
      }
    }
    if (hasCursor) {
      registerCursorIndexes(ctx, null, stmt.indexes);
      // An empty list goes back to null, so buildColumnMap receives null rather than an empty
      // list.
      if (stmt.indexes.size() == 0) stmt.indexes = null;
    }
    ColumnMap columnMap = buildColumnMap(stmt.indexes, ctx, false, 0);

    if (updateTable != null) addColumn(columnMap, ctx.resources, 0);

    ObjectArrayList assignments = stmt.assignments;
    Object whereValue = null;
    boolean deleteFlag = false;
    ObjectArrayList keyRows = new ObjectArrayList(assignments.size());
    ObjectArrayList valueRows = new ObjectArrayList(assignments.size());
    IntList updateIdx = new IntList(assignments.size());
    IntList keepIdx = new IntList(assignments.size());
    int flagsMask = 0;
    for (int row = 0; row < assignments.size(); ++row)
    {
      Object[] pair = (Object[])assignments.get2(row);
      ObjectArrayList names = (ObjectArrayList)pair[0];
      Object value = pair[1];

      ObjectArrayList rowCols = new ObjectArrayList(names.size());
      for (int col = 0; col < names.size(); ++col) {
        ColumnSource name = (ColumnSource)names.get2(col);
        ColumnDescriptor desc = findColumnForName(name, ctx);
        if (desc == null) {
          // A column that cannot be resolved may only appear alone in its assignment, never inside
          // a multi-column list.
          if (names.size() > 1) {
            throw SQLState.SQLException(name + " can not be used in update batch column list", 139264);
          }
          if ("_DeletedFlag".equals(name)) {
            // Only Boolean.FALSE is accepted here. Any other value, including a non-Boolean,
            // fails.
            if ((!(value instanceof Boolean)) || (((Boolean)value).booleanValue())) {
              throw SQLState.SQLException("_DeletedFlag can only use false as value to unmark records marked for deletion!", 139264);
            }
            deleteFlag = true;
          }
          else if (!Column.isColumnName(name)) {
            throw SQLState.SQLException("Can't find column: " + name + " in table " + table.getTableName(), 213249);
          }
        }
        else
        {
          if (desc.getOwnerConnection() != table) {
            throw SQLState.SQLException(name + " doesn't belong to " + table, 139264);
          }

          // Columns of negative kind are not assigned. They may only appear alone in their
          // assignment.
          if (desc.getKind() < 0)
          {
            if (names.size() > 1) {
              throw SQLState.SQLException(name + " can not be used in update batch column list", 139264);
            }

            switch (desc.getKind())
            {
            case -16777218:
              whereValue = value;
              // A null value here is stored as Boolean.FALSE, so whereValue is non-null whenever
              // this case ran.
              if (whereValue == null) {
                whereValue = Boolean.FALSE;
                break;
              }
              resolveValueSlots(new Object[] { whereValue }, 0, ctx, 32);
              break;
            default:
              break;
            }
          }
          else {
            if (desc.isReadOnly()) {
              throw SQLState.SQLException(name + " is readonly, and can not be used in update batch column list", 139264);
            }

            rowCols.add(desc);
          }
        }
      }

      if (rowCols.size() > 0) {
        // several columns with a matching value array are split into one assignment per column
        if ((rowCols.size() > 1) && (value instanceof Object[]) && (((Object[])value).length == rowCols.size()))
        {
          Object[] values = (Object[])value;
          for (int idx = 0; idx < rowCols.size(); ++idx) {
            keyRows.add(new Column[] { (Column)rowCols.get2(idx) });
            valueRows.add(values[idx]);
            int[] slots = resolveValueSlots(values, idx, ctx, 32);

            int slot = 0;
            // If the first resolved slot holds this marker, the decision is taken from the second
            // slot. updateIdx and keepIdx hold positions in valueRows.
            if (slots[0] == -2147483546) slot = 1;
            if (slots[slot] == -2147483545)
              updateIdx.add(valueRows.size() - 1);
            else
              keepIdx.add(valueRows.size() - 1);
          }
        }
        else {
          // Any assignment that keeps several columns in one entry switches keys to the per-entry
          // Column[] form.
          flagsMask |= (rowCols.size() > 1 ? 1 : 0);
          Column[] cols = new Column[rowCols.size()];
          rowCols.copyIntoAt(cols);
          keyRows.add(cols);
          valueRows.add(value);
          int[] slots = resolveListValueSlots(valueRows, valueRows.size() - 1, ctx, 32);

          int slot = 0;
          if (slots[0] == -2147483546) slot = 1;
          if (slots[slot] == -2147483545)
            updateIdx.add(valueRows.size() - 1);
          else
            keepIdx.add(valueRows.size() - 1);
        }
      }
    }

    Object[] keys;
    // Keys is either an array of Column[] entries or a flat Column[]. For example, SET (a,b)=(1,2)
    // is split earlier, so keys becomes {a, b}. Column.EMPTY is later compared by identity, so it
    // must be reused here.
    if (flagsMask != 0) {
      keys = keyRows.toArray();
    }
    else if (keyRows.size() == 0)
      keys = Column.EMPTY;
    else {
      Column[] cols = new Column[keyRows.size()];
      for (int idx = 0; idx < keyRows.size(); ++idx) {
        cols[idx] = ((Column[])keyRows.get2(idx))[0];
      }
      keys = cols;
    }

    Object[] values = valueRows.toArray();

    int[] updateCols = columnMap.resolved[0][0];
    if (updateCols != null) {
      for (int idx = 0; idx < updateCols.length; ++idx) {
        ((ColumnSpec)columnMap.columns[updateCols[idx]]).updated = true;
      }
    }

    // Empty index lists are passed as null.
    return new UpdatePlan(ctx, columnMap, whereValue, keys, values, updateIdx.size() == 0 ? null : updateIdx.toArray(), keepIdx.size() == 0 ? null : keepIdx.toArray(), deleteFlag);
  }

  /**
   * Runs the update as a nested loop over the sources and returns the number of rows counted.
   */
  protected static int executeUpdateRows(boolean isTable, UpdatePlan planUpdate, CancelableOperation stmt, JdbcStatementBase result, Session session)
    throws SQLException
  {
    ExecContext conn = planUpdate.context;
    ExecNode[] item = conn.resources;

    ParameterExpr testTable = (ParameterExpr)item[0];
    int count = 0;
    int maxRows = result.getMaxRows();

    propagateFlags(isTable, conn, stmt, result, result.getMaxRows(), result.getFetchSize(), session);
    for (int idx = 1; idx < item.length; ++idx) {
      ExecNode node = item[idx];
      if ((node instanceof CursorNode))
      {
        // maxRows limits a cursor only when the column map has no columns. Otherwise the cursor is
        // unlimited, so that filtering done later does not cut the result short.
        int rowLimit = planUpdate.columnMap.columns == null ? maxRows : Integer.MAX_VALUE;

        ((CursorNode)node).accepts(rowLimit, stmt, session);
      }
    }

    if (planUpdate.columnMap.matches(conn, session)) {
      // Only the values at updateIndices are evaluated, once for all rows. The other slots stay
      // null here.
      Object[] row = new Object[planUpdate.columns.length];
      if (planUpdate.updateIndices != null) {
        for (int idx = 0; idx < planUpdate.updateIndices.length; ++idx) {
          row[planUpdate.updateIndices[idx]] = ValueEvaluator.evaluate(planUpdate.columns[planUpdate.updateIndices[idx]], session.timeZone, session.locale);
        }
      }

      Expression[][] exprs = new Expression[item.length][item.length];
      int level = 0;
      fillCostColumn(exprs, level, planUpdate.columnMap, item, stmt, 1003, maxRows, session);
      prepareSource(item[level], exprs[level][level]);
      // nested-loop walk over all sources; the last level performs the update
      while (true)
      {
        if (advanceCursor(item[level], exprs[level][level], 1))
        {
          if (isValidStep(level, item, planUpdate.columnMap, exprs[level][level], session.forceReload || (level == 0 && planUpdate.deleteFlag), session))
          {
            if (level == item.length - 1)
            {
              if (((planUpdate.keyColumns != Column.EMPTY) || (planUpdate.deleteFlag))
                  && (testTable.recordRow(planUpdate.keyColumns, row, planUpdate.columns, planUpdate.keyFlags, planUpdate.deleteFlag)))
              {
                ++count;
                // After a row is recorded, the walk restarts at the target table. Further inner
                // matches therefore do not record the same row again.
                level = 0;
              }
              if (planUpdate.rowCheckValue != null) {
                boolean found;
                if (ValueEvaluator.isTrue(planUpdate.rowCheckValue, session.timeZone, session.locale))
                  found = testTable.findRow(result.connection.backingStore, testTable.size()) != null;
                else {
                  found = testTable.containsRow(result.connection.backingStore, testTable.size());
                }
                // Found rows are counted here only when no key columns exist, which avoids
                // counting a row twice.
                if ((found) && (planUpdate.keyColumns == Column.EMPTY)) {
                  ++count;
                }
              }
            }
            else
            {
              ++level;

              fillCostColumn(exprs, level, planUpdate.columnMap, item, stmt, 1003, maxRows, session);

              prepareSource(item[level], exprs[level][level]);
            }
          }
        }
        else
        {
          if (level == 0) {
            return count;
          }
          --level;
        }
        // The interrupt check runs on every step, so a cancel takes effect during a long walk.
        stmt.throwIfInterrupted();
      }
    }

    return count;
  }

  /**
   * Returns 1 if a matching row exists, otherwise 0. A non-ParameterExpr table yields 0. The table
   * is closed in the finally block even on the early return.
   */
  protected static int checkRowExists(Catalog planLocator, boolean isTable, ConnectionImpl cond)
    throws SQLException
  {
    Table item = cond.openTable(71, planLocator, 3, 0, true);
    try {
      if (!(item instanceof ParameterExpr)) {
        return 0;
      }
      boolean found;
      if (isTable) {
        found = ((ParameterExpr)item).findRow(cond.backingStore, Sentinels.EMPTY_FLAGS) != null;
      } else {
        found = ((ParameterExpr)item).containsRow(cond.backingStore, Sentinels.EMPTY_FLAGS);
      }
      return found ? 1 : 0;
    } finally {
      closeItem(item, cond.currentState().owner);
    }
  }

  protected static InsertStatement buildInsert(boolean isTable, InsertSpec planLocator, ExecContext planCondition, int plan, Session results)
    throws SQLException
  {
    Table item1 = planCondition.connection.tableFactory.openTable(planLocator.tableId, planLocator.catalog, 3, 1, true);

    planCondition.resources = new Table[] { item1 };
    registerItemName(planCondition.lookup, item1, 0);
    bindConditions(null, planLocator, planCondition, plan, results);
    resolveUpdateCandidates(false, false, null, planLocator, planCondition, plan, results);

    ItemList columns = planLocator.columns;
    Column[] itemArray;
    // With no column list, all table columns are used in table order.
    if (columns == null) {
      itemArray = new Column[item1.getColumnCount()];
      for (int i = 0; i < itemArray.length; ++i)
        itemArray[i] = item1.getColumn(i);
    }
    else {
      itemArray = new Column[columns.size()];
      int dropCount = 0;
      for (int i = 0; i < itemArray.length; ++i)
      {
        try {
          itemArray[i] = item1.findColumn((String)columns.get2(i));
          if (itemArray[i].getKind() <= -16777217) dropCount++;
        } catch (NullPointerException e) {
          throw SQLState.SQLException("Can't find column: " + columns.get2(i) + " in table " + item1.getTableName(), 213249);
        }
      }

      // columns of kind <= -16777217 are removed from the list together with their values
      if (dropCount > 0) {
        // Each dropped column is removed together with its value, either from the single row array
        // or from the flat list. Then i is stepped back to recheck the shifted slot. For example,
        // columns (a, x, b) with values (1, 2, 3), where x is dropped, become (a, b) and (1, 3).
        // Nothing is dropped when the values come from a select.
        for (int i = 0; i < itemArray.length; ++i)
        {
          if ((itemArray[i].getKind() <= -16777217) && (planLocator.value2 instanceof ObjectArrayList))
          {
            ObjectArrayList list = (ObjectArrayList)planLocator.value2;
            if ((list.size() == 1) && (list.get2(0) instanceof Object[]) && (((Object[])list.get2(0)).length == itemArray.length))
            {
              list.set(0, ArrayUtils.removeAt((Object[])list.get2(0), i));
            }
            else if (list.size() > i) list.removeIndex(i);
            itemArray = (Column[])ArrayUtils.removeAt(itemArray, i);
            if (--dropCount <= 0) {
              break;
            }
            --i;
          }
        }
      }
    }

    Object[][] rows = null;
    ResultSetImpl resultImpl = null;
    ConnectionState conn = null;
    int length;
    if ((planLocator.value2 instanceof ObjectArrayList)) {
      ObjectArrayList objects = (ObjectArrayList)planLocator.value2;
      // A single column with several plain values becomes one row per value. For example, (a) with
      // values 1, 2, 3 gives three rows.
      if ((itemArray.length == 1) && (objects.size() > 1) && (!(objects.get2(0) instanceof Object[])))
      {
        ObjectArrayList list = new ObjectArrayList(objects.size());
        for (int i = 0; i < objects.size(); ++i) {
          list.add(new Object[] { objects.get2(i) });
        }
        objects = list;
      }

      if ((objects.size() > 0) && (objects.get2(0) instanceof Object[]))
      {
        length = ((Object[])objects.get2(0)).length;
        if (length == itemArray.length) {
          rows = new Object[objects.size()][];
          for (int i = 0; i < objects.size(); ++i)
          {
            if (!(objects.get2(i) instanceof Object[])) {
              throw SQLState.SQLException("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed " + (1 - itemArray.length) + " column-identifier.", 135169);
            }

            Object[] array = (Object[])objects.get2(i);
            // On a row of a different width, length takes that width, so the check below fails
            // with a grammar error.
            if (array.length != length) {
              length = array.length;
              break;
            }

            rows[i] = array;
          }
        }
      }
      else {
        length = objects.size();
        if (length == itemArray.length) {
          rows = new Object[1][length];
          objects.copyIntoAt(rows[0]);
        }
      }
      // Rows is always non-null whenever length equals the column count.
      if (length == itemArray.length) {
        for (int i = 0; i < rows.length; ++i) {
          for (int j = 0; j < length; ++j) {
            validateValue(rows[i][j], planCondition);
          }
        }
      }
    }
    else if ((planLocator.value2 instanceof SelectStatement)) {
      ResultData result = new ResultData(planCondition);
      resultImpl = buildSelectPlan(0, item1, (SelectStatement)planLocator.value2, result, plan, true, results);
      length = result.rows.length;
    } else {
      conn = (ConnectionState)planLocator.value2;
      conn.setCacheContext(planCondition.connection.cache);
      // For a value source, the column count is checked against the ResultSet only at execution
      // time.
      length = itemArray.length;
    }

    if (itemArray.length != length) {
      if (itemArray.length > length) {
        throw SQLState.SQLException("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed " + (itemArray.length - length) + " insert-value.", 135169);
      }

      throw SQLState.SQLException("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed " + (length - itemArray.length) + " column-identifier.", 135169);
    }

    return new InsertStatement(planCondition, itemArray, rows, resultImpl, conn);
  }

  private static void bindResultSet(ResultSet paramResultSet, Table paramTable)
    throws SQLException
  {
    // A concatenated result set is handled by binding both of its halves recursively.
    if ((paramResultSet instanceof ResultSetWithTable)) {
      ((ResultSetWithTable)paramResultSet).applyLock(paramTable);
    }
    else if ((paramResultSet instanceof ConcatenatedResultSet)) {
      bindResultSet(((ConcatenatedResultSet)paramResultSet).first, paramTable);
      bindResultSet(((ConcatenatedResultSet)paramResultSet).second, paramTable);
    }
  }

  protected static int executeInsert(boolean isTable, InsertStatement ctx, CancelableOperation statement, JdbcStatementBase result, BaseNode connection, Session session)
    throws SQLException
  {
    Table item1 = (Table)ctx.context.resources[0];

    propagateFlags(isTable, ctx.context, statement, result, result.getMaxRows(), result.getFetchSize(), session);

    if (ctx.rows != null) {
      // Resolves the generated-key request into columns and stores them back in connection.value.
      // TRUE becomes Column.EMPTY, names are looked up, and 1-based indices are range-checked. Any
      // other value becomes null.
      if (BaseNode.isValid(connection)) {
        Column[] plan = null;
        if (connection.value == Boolean.TRUE) {
          plan = Column.EMPTY;
        }
        else if ((connection.value instanceof String[])) {
          String[] array = (String[])connection.value;
          plan = new Column[array.length];
          for (int cursor = 0; cursor < plan.length; ++cursor) {
            plan[cursor] = item1.findColumn(array[cursor]);
          }
        }
        else if ((connection.value instanceof int[])) {
          int[] array = (int[])connection.value;
          plan = new Column[array.length];
          for (int cursor = 0; cursor < plan.length; ++cursor) {
            if ((array[cursor] < 1) ||
              (array[cursor] > ctx.columns.length)) {
              throw SQLState.SQLException("Invalid column index: " + array[cursor], 217346);
            }

            plan[cursor] = ctx.columns[(array[cursor] - 1)];
          }
        }

        connection.value = plan;
      }
      int cursor = 0;
      // One buffer is reused for every row, and rows must not be empty. Only the last row passes
      // connection, and the return value is the row count.
      Object[] array = new Object[ctx.rows[cursor].length];
      if (ctx.rows.length > 1) {
        for (; cursor < ctx.rows.length - 1; ++cursor) {
          ValueEvaluator.evaluateRow(ctx.rows[cursor], array, session.timeZone, session.locale);
          item1.runStatement(ctx.columns, array, null);
        }
      }
      ValueEvaluator.evaluateRow(ctx.rows[cursor], array, session.timeZone, session.locale);
      item1.runStatement(ctx.columns, array, connection);
      return cursor + 1;
    }
    if (ctx.selectNode != null) {
      ResultCursor cursor = null;
      try {
        cursor = executeSelect(isTable, ctx.selectNode, statement, result, result.getMaxRows(), result.getFetchSize(), false, false, session);
        return item1.mapRows(ctx.columns, cursor);
      } finally {
        if (cursor != null) {
          // A close failure is ignored, so it cannot replace the result or an exception already
          // thrown.
          try {
            cursor.close();
          }
          catch (SQLException localSQLException) {
          }
          cursor = null;
        }
      }
    }

    Object resultset = ctx.valueSource.evaluate(session.timeZone, session.locale);
    if ((resultset instanceof ResultSet)) {
      ResultSet resultSet = (ResultSet)resultset;
      int colcount = resultSet.getMetaData().getColumnCount();
      if (ctx.columns.length != colcount) {
        if (ctx.columns.length > colcount) {
          throw SQLState.SQLException("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed " + (ctx.columns.length - colcount) + " insert-value.", 135169);
        }

        throw SQLState.SQLException("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed " + (colcount - ctx.columns.length) + " column-identifier.", 135169);
      }

      bindResultSet(resultSet, item1);
      // A result set that is not TYPE_FORWARD_ONLY is rewound before mapping.
      if (resultSet.getType() != 1003) {
        resultSet.beforeFirst();
      }
      return item1.mapRows(ctx.columns, resultSet);
    }

    throw SQLState.SQLException("Insert Grammar Error: a ResultSet as value is exspected.", 135169);
  }

  protected static int executeInsertBatch(InsertStatement statement, BatchState ctx, BaseNode condition, int count, Object[] itemCondition, int[] itemArray, int[] result, Session session)
    throws SQLException
  {
    Table item = (Table)statement.context.resources[0];

    int done = 0;
    int i;
    try {
      Column[] itemArray1 = statement.columns;

      if (itemArray != null)
      {
        StatementState condition2 = ctx.state;
        // the batch rows can be used directly when they map one-to-one onto the columns
        boolean bool = itemArray1.length == itemArray.length;
        if (bool) {
          for (int k = 0; k < result.length; ++k) {
            if (k != result[k]) {
              bool = false;
              break;
            }
          }
        }

        if (bool) {
          for (; done < count; ++done)
          {
            item.runStatement(itemArray1, condition2.rows[condition2.index], null);

            condition2.index += 1;
          }
        }
        else {
          for (; done < count; ++done)
          {
            for (int k = 0; k < itemArray.length; ++k) {
              itemCondition[itemArray[k]] = condition2.rows[condition2.index][result[k]];
            }

            item.runStatement(itemArray1, itemCondition, null);

            condition2.index += 1;
          }
        }
      }
      else
      {
        // Without a mapping, the same itemCondition row is inserted count times.
        for (; done < count; ++done)
        {
          item.runStatement(itemArray1, itemCondition, null);
        }
      }
    }
    finally {
      // The finally block records an update count of 1 for each row done, even when an insert
      // fails partway. It also leaves i equal to done, which is the value returned.
      int[] array = new int[done];
      for (i = 0; i < array.length; ++i) array[i] = 1;
      condition.updateCounts = array;
    }

    return i;
  }
}
