/*
 * Turns a pivot over one source column into an aggregate query and folds its rows into pivoted
 * output rows. The constructor builds the aggregate and one filter argument from the pivot values.
 * bindAggregate then rewrites the inner statement so that grouping columns sit in its having list
 * and the aggregate plus the pivoted column end its column list; it returns an outer select that
 * reads from this object. executeWith plans that statement and creates one output column per pivot
 * value. getResultSet runs the plan once, merges its rows and caches them in options until
 * release.
 */
package com.dorlafen.sql;

import com.dorlafen.expr.Constant;

import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;
import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.expr.Expression;
import com.dorlafen.aggregate.ExpressionEvaluator;
import com.dorlafen.aggregate.ExpressionList;
import com.dorlafen.aggregate.TypeConverter;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.Copyable;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.json.ListNode;

import java.sql.ResultSet;
import java.sql.SQLException;

class AggregateQuery extends AbstractPivot {
  private AggregateFunction aggregateFunction;
  private Expression argument;
  /**
   * matchedParams holds one Object[] per select column that names a pivot column: int[]{select
   * position, pivot index} and the original reference. template is the aggregate column's
   * metadata, which new pivot columns copy. rowsByName maps an output column name to its column,
   * and rowsByKey maps each pivot value string to the column it feeds.
   */
  private ObjectArrayList matchedParams;
  private ColumnMeta template;
  private ObjectMap rowsByName;
  private ObjectMap rowsByKey;
  
  protected AggregateQuery(Object sourceValue, String aggregateFunctionName, Object aggregateArgument, ColumnSource column, ObjectArrayList values, String alias, Session session) throws SQLException {
    super(true, sourceValue, alias, column, values, session);
    // A null result means the name is not an aggregate function, which is reported with code
    // 139299.
    this.aggregateFunction = AggregateFunction.create(aggregateFunctionName, false, new Object[] { aggregateArgument });
    if (this.aggregateFunction == null)
      throw SQLState.SQLException(String.valueOf(aggregateFunctionName) + " isn't an aggregate function", 139299); 
    // One slot holds all fixed pivot values together and one slot holds each wildcard. For
    // example, 4 pivot names with 1 wildcard give 3 fixed values in one expression plus 1, so the
    // length is 2.
    AggregateExpression[] expr = new AggregateExpression[((this.pivotNames.length > this.wildcardCount) ? 1 : 0) + this.wildcardCount];
    int i = 0;
    // Fixed pivot values are combined into one expression, each wildcard pivot gets its own
    if (this.pivotNames.length > this.wildcardCount)
      expr[i++] = AggregateExpression.create(this.sourceColumn, null, ArrayUtils.copyOf(this.pivotNames, this.pivotNames.length - this.wildcardCount));
    // Wildcard pivots sit at the tail of pivotNames, after the fixed ones.
    for (int k = this.pivotNames.length - this.wildcardCount; k < this.pivotNames.length; k++)
      expr[i++] = (AggregateExpression)this.pivotNames[k];
    // A single expression is the argument itself; several are wrapped in an ExpressionList, which
    // executeWith unpacks through its items.
    if (expr.length == 1) {
      this.argument = expr[0];
    } else {
      this.argument = new ExpressionList(1043, expr);
    } 
  }
  
  /**
   * Must run before executeWith, which plans the rowSource set here and reads matchedParams.
   */
  protected SelectStatement bindAggregate(SelectStatement sqlStatement) throws SQLException {
    // The having, limit and offset lists are created when absent, so the later steps can add to
    // them without null checks.
    if (sqlStatement.having == null)
      sqlStatement.having = new ObjectArrayList(); 
    if (sqlStatement.limit == null)
      sqlStatement.limit = new ObjectArrayList(); 
    // The contains check keeps a repeated bind from adding the pivot argument twice.
    if (!sqlStatement.limit.contains(this.argument))
      sqlStatement.limit.add(this.argument); 
    if (sqlStatement.offset == null)
      sqlStatement.offset = new ObjectArrayList(); 
    // The first buffer entry becomes the pivot source, so the rewritten statement reads from it.
    sqlStatement.buffer.replace(0, this.sourceValue);
    ObjectArrayList projection = new ObjectArrayList(0);
    this.matchedParams = new ObjectArrayList(16);
    int i;
    for (i = 0; i < sqlStatement.columns.size(); i++) {
      Object column = sqlStatement.columns.get(i);
      if (column instanceof ColumnReference) {
        ColumnReference columnExpr = (ColumnReference)column;
        // A column that names a pivot column is recorded with its pivot index and blanked in the
        // inner list. Any other column reference becomes a grouping entry, added once. In both
        // cases the outer select gets a Constant carrying the qualified name and the original
        // alias.
        int sourceIndex = findColumnIndex(columnExpr.getName(), true);
        if (sourceIndex >= 0) {
          this.matchedParams.add(new Object[] { new int[] { i, sourceIndex }, column });
          sqlStatement.columns.replace(i, (Object)null);
        } else if (sqlStatement.having.find(column) < 0) {
          sqlStatement.having.add(column);
        } 
        ColumnReference columnReference = new Constant(columnExpr.getQualifiedName());
        columnReference.setAlias(columnExpr.getAlias());
        projection.add(columnReference);
      } else if (column != null) {
        if (column instanceof String[]) {
          // A String[] entry is a star: it is removed, i-- stops the next element from being
          // skipped, and each Copyable grouping entry not yet selected is added in its place.
          sqlStatement.columns.removeIndex(i--);
          for (int n = 0; n < sqlStatement.having.size(); n++) {
            Object have = sqlStatement.having.get(n);
            if (!(have instanceof Copyable))
              continue; 
            if (sqlStatement.columns.contains(have))
              continue; 
            sqlStatement.columns.add(have);
          } 
        } else if (column instanceof Copyable) {
          if (sqlStatement.having.find(column) < 0)
            sqlStatement.having.add(column); 
          // Other Copyable expressions are grouped too, and the outer select gets its own clone.
          projection.add(((Copyable)column).clone());
        } 
      } 
    } 
    // With nothing to group on, grouping columns come from the enclosing statement's having
    // entries that are column references in its column list. Each is named by its alias or else
    // its column name, and is skipped when it equals the pivoted column.
    if (sqlStatement.having.size() == 0 && this.sourceValue instanceof CursorStatement) {
      CursorStatement selectStatement = (CursorStatement)this.sourceValue;
      ObjectArrayList having = ((SelectStatement) selectStatement.parent.statement).having;
      if (having != null)
        for (i = 0; i < having.size(); i++) {
          Object column = having.get(i);
          int columnIndex = ((SelectStatement) selectStatement.parent.statement).columns.find(column);
          if (columnIndex >= 0) {
            column = ((SelectStatement) selectStatement.parent.statement).columns.get(columnIndex);
            if (column instanceof ColumnReference) {
              ColumnReference col = (ColumnReference)column;
              String table = col.getAlias();
              if (table == null)
                table = col.getColumnName(); 
              ColumnReference projColumn = new Constant(table);
              if (!this.sourceColumn.equals(projColumn)) {
                projection.add(projColumn);
                ColumnReference whereColumn = new Constant(table);
                if (sqlStatement.columns.find(whereColumn) < 0) {
                  sqlStatement.columns.add(whereColumn);
                  if (sqlStatement.having.find(whereColumn) < 0)
                    sqlStatement.having.add(whereColumn); 
                } 
              } 
            } 
          } 
        }  
    } 
    while (sqlStatement.having.contains(this.sourceColumn))
      sqlStatement.having.indexOf(this.sourceColumn); 
    // The aggregate and then the pivoted column are appended as the final two columns. executeWith
    // and getResultSet rely on this, reading the aggregate at length - 2 and the pivot key at
    // length - 1.
    sqlStatement.having.add(this.sourceColumn);
    this.sourceColumn.reset();
    sqlStatement.columns.add(this.aggregateFunction);
    sqlStatement.columns.add(this.sourceColumn);
    while (projection.contains(this.sourceColumn))
      projection.indexOf(this.sourceColumn); 
    // Without named pivot columns the outer select lists each fixed pivot source, and plain
    // strings are turned into Constants.
    if (this.matchedParams.size() == 0) {
      for (i = 0; i < this.pivotSources.length - this.wildcardCount; i++) {
        Object column = this.pivotSources[i];
        if (column instanceof String)
          column = new Constant((String)column); 
        projection.add(column);
      } 
      if (this.wildcardCount > 0) {
        // With any wildcard pivot the projection becomes a single String[] holding the table name,
        // the shape treated above as a star.
        String[] star = { getTableName() };
        projection.clear();
        projection.add(star);
      } 
    } 
    this.rowSource = sqlStatement;
    ObjectArrayList sources = new ObjectArrayList(1);
    sources.add(this);
    SelectStatement selectStatement = new SelectStatement(null, null, projection, null);
    selectStatement.buffer = sources;
    return selectStatement;
  }
  
  protected void executeWith(ResourceHolder parser, ResourceHolder table, int resultsMetadataID) throws SQLException {
    SelectPlan planHead = new SelectPlan(table);
    // The parser's handles are lent to the plan only while it is built, and they are cleared in
    // finally even when buildPlan throws.
    try {
      if (parser.handles != null)
        planHead.handles = parser.handles; 
      this.resultSet = QueryCompiler.buildPlan(0, null, this.rowSource, planHead, resultsMetadataID, true, getSessionContext());
    } finally {
      if (parser.handles != null)
        parser.handles = null; 
    } 
    Object[] arguments = null;
    if (this.argument instanceof ExpressionList) {
      arguments = ((ExpressionList)this.argument).items;
    } else {
      arguments = new Object[] { this.argument };
    } 
    int i;
    // Convert the pivot values to the data type of the pivoted column
    for (i = 0; i < arguments.length - this.wildcardCount; i++) {
      int sourceType = JdbcTypes.getDataType(this.sourceColumn);
      if (ExpressionEvaluator.skipsConversion(sourceType))
        continue; 
      AggregateExpression arg = (AggregateExpression)arguments[i];
      // For operator 1081 the right operand is an array, and only its elements from index 1 are
      // checked. In both branches a value is converted only when its type differs from the pivoted
      // column's.
      if (arg.operator == 1081) {
        Object[] values = (Object[])arg.right;
        for (int j = 1; j < values.length; j++) {
          if (JdbcTypes.getDataType(values[j]) != sourceType)
            values[j] = TypeConverter.convert(sourceType, values[j], getSessionContext().flags, getSessionContext().charset); 
        } 
        continue;
      } 
      if (JdbcTypes.getDataType(arg.right) != sourceType)
        arg.right = TypeConverter.convert(sourceType, arg.right, getSessionContext().flags, getSessionContext().charset); 
    } 
    ObjectArrayList vector = new ObjectArrayList();
    // Every plan column except the last two (the aggregate and the pivot key) becomes a leading
    // output column.
    for (i = 0; i < planHead.columns.length - 2; i++)
      vector.add(ColumnInfo.toColumnInfo(planHead.columns[i], getSessionContext().charset)); 
    this.template = ColumnInfo.toColumnInfo(planHead.columns[planHead.columns.length - 2], getSessionContext().charset);
    this.rowsByName = new ObjectMap(16, true);
    this.rowsByKey = new ObjectMap(16, true);
    // With named pivot columns, output columns follow select order, and getOrCreateRow receives
    // each entry's pivot index.
    if (this.matchedParams.size() > 0) {
      for (i = 0; i < this.matchedParams.size(); i++) {
        Object[] object = (Object[])this.matchedParams.get(i);
        int sourceIndex = ((int[])object[0])[0];
        int projectionIndex = ((int[])object[0])[1];
        ColumnReference columnReference = (ColumnReference)object[1];
        ColumnMeta newColumn = getOrCreateRow(projectionIndex, vector.size());
        // Null means the pivot value already has a column. Type 1134 means it joined an existing
        // column by sharing its name. Neither case is added again.
        if (newColumn == null || newColumn.getSqlType() == 1134)
          continue; 
        vector.add(newColumn);
        if (columnReference.getAlias() != null)
          newColumn.setColumnName(columnReference.getAlias()); 
      } 
    } else {
      for (i = 0; i < this.pivotSources.length - this.wildcardCount; i++) {
        ColumnMeta newColumn = getOrCreateRow(i, vector.size());
        if (newColumn != null && newColumn.getSqlType() != 1134)
          vector.add(newColumn); 
      } 
    } 
    super.setColumns(vector.toArray(), false, getSessionContext().charset);
    // With wildcards the columns depend on the data, so rows are read now, and each newly found
    // pivot value appends its column.
    if (this.wildcardCount > 0)
      getResultSet(); 
  }
  
  private ColumnMeta getOrCreateRow(int sourceIndex, int count) throws SQLException {
    Object pivotNameValue;
    // For a wildcard, the key comes from nameColumn, which getResultSet sets to the row's key
    // before calling.
    if (sourceIndex < this.pivotNames.length - this.wildcardCount) {
      pivotNameValue = ExpressionEvaluator.evaluate(this.pivotNames[sourceIndex], getSessionContext().flags, getSessionContext().charset);
    } else {
      pivotNameValue = ExpressionEvaluator.evaluate(this.nameColumn, getSessionContext().flags, getSessionContext().charset);
    } 
    String key = ValueConverter.asString(pivotNameValue, getSessionContext().charset);
    if ((ColumnMeta)this.rowsByKey.getValue(key) != null)
      return null; 
    String alias = ValueConverter.asString(ExpressionEvaluator.evaluate(this.pivotSources[sourceIndex], getSessionContext().flags, getSessionContext().charset), getSessionContext().charset);
    // Values that share an output name share a column. With 'a' and 'b' both named X, the first
    // call creates X, and the second finds it here, makes it a list column and maps 'b' to it.
    ColumnMeta projection = (ColumnMeta)this.rowsByName.getValue(alias);
    if (projection != null) {
      // Several pivot values share one output column, so it holds a list of values
      if (projection.getSqlType() != 1134) {
        projection.setSqlType(1134);
        projection.setScale(0);
        // Columns already set on the result are switched too, so both copies of the metadata
        // agree.
        ColumnInfo[] columns = getColumns();
        if (columns != null) {
          columns[projection.getIndex()].setSqlType(1134);
          columns[projection.getIndex()].setScale(0);
        } 
      } 
      this.rowsByKey.put(key, projection);
    } else {
      // A new column takes position count, the aggregate's SQL type and the template's precision,
      // display size, scale and alias.
      projection = new ColumnMeta(null, count, alias, this.aggregateFunction.getSqlType(), 1, this.template.getPrecision(), this.template.getDisplaySize(), this.template.getScale(), this.template.getAlias());
      this.rowsByKey.put(key, projection);
      this.rowsByName.put(alias, projection);
    } 
    return projection;
  }
  
  protected ResultSet getResultSet() throws SQLException {
    // The rows are built once and cached in options; later calls return the cache.
    if (this.options == null) {
      BaseResultSet wrappedResultSet = QueryCompiler.compileStatement(
        false, this.resultSet, new CancelableOperation(""), null, 0, 0, false, false, getSessionContext());
      ObjectArrayList list = new ObjectArrayList();
      int count = getColumnCount();
      Object[] row = new Object[count];
      Object[] prevRow = null;
      Object[] planNodes = ((SelectPlan)this.resultSet.owner).columns;
      // Grouping positions are the non-null plan columns before the aggregate and key. Select
      // positions of matched pivot columns are removed from them as well.
      IntList grouping = new IntList(planNodes.length - 2);
      int keyIndex = planNodes.length - 1;
      int pivotIndex = planNodes.length - 2;
      for (int i = 0; i < planNodes.length - 2; i++) {
        if (planNodes[i] != null)
          grouping.add(i); 
      } 
      if (this.matchedParams.size() > 0)
        for (int i = 0; i < this.matchedParams.size(); i++)
          grouping.remove(((int[])((Object[])this.matchedParams.get(i))[0])[0]);  
      int[] groupings = grouping.toArray();
      try {
      while (wrappedResultSet.next()) {
        String keyValue = wrappedResultSet.getString(keyIndex + 1);
        ColumnMeta projection = (ColumnMeta)this.rowsByKey.getValue(keyValue);
        // A wildcard key not yet seen gets a column while the rows are read. When that column is
        // new, the working row and the last stored row each grow by one slot, and the grown copy
        // replaces the stored row in list.
        if (projection == null && this.wildcardCount > 0) {
          int sourceIndex = findColumnIndex(keyValue, false);
          if (sourceIndex >= 0) {
            this.nameColumn.setValue(keyValue);
            projection = getOrCreateRow(sourceIndex, count);
            if (projection.getSqlType() != 1134) {
              addColumn(projection, false, getSessionContext().charset);
              count = getColumnCount();
              row = ArrayUtils.append(row, (Object)null);
              if (prevRow != null) {
                prevRow = ArrayUtils.append(prevRow, (Object)null);
                list.replace(list.size() - 1, prevRow);
              } 
            } 
          } 
        } 
        if (projection != null) {
          for (int current = 0; current < groupings.length; current++)
            row[groupings[current]] = wrappedResultSet.getObject(groupings[current] + 1); 
          // A new output row starts when any grouping value differs from the previous row
          boolean needPut = false;
          // Only consecutive rows are compared, so rows of one group merge into one output row
          // only when they arrive next to each other.
          if (prevRow != null) {
            for (int i = 0; i < groupings.length; i++) {
              if (!ValueConverter.valuesEqual(row[groupings[i]], prevRow[groupings[i]], false)) {
                needPut = true;
                break;
              } 
            }  
          } else {
            needPut = true;
          } 
          Object object = wrappedResultSet.getObject(pivotIndex + 1);
          // A list column collects every value mapped to it. For example, 3 and then 5 in one
          // group give a ListNode [3, 5].
          if (projection.getSqlType() == 1134) {
            Object oldObject = needPut ? row[projection.getIndex()] : prevRow[projection.getIndex()];
            if (oldObject != null) {
              ListNode list1;
              if (oldObject instanceof ListNode) {
                list1 = (ListNode)oldObject;
              } else {
                list1 = new ListNode();
                list1.add(oldObject);
              } 
              list1.add(object);
              object = list1;
            } 
          } 
          // A new group stores row and starts a fresh array; otherwise the value goes into the
          // previous output row.
          if (needPut) {
            row[projection.getIndex()] = object;
            list.add(row);
            prevRow = row;
            row = new Object[count];
          } else {
            prevRow[projection.getIndex()] = object;
          } 
        } 
      } 
      } finally {
        wrappedResultSet.close();
      }
      this.options = new UpdatableResultSet(getColumns(), list, getSessionContext().charset);
      try {
        // Once the rows are cached the plan is released, and resultSet is nulled in finally so
        // that release() does not release it again.
        this.resultSet.release(-1);
      } finally {
        this.resultSet = null;
      } 
    } 
    return this.options;
  }
  
  protected void release(int mode) throws SQLException {
    super.release(mode);
    if (this.resultSet != null)
      try {
        this.resultSet.release(mode);
      } finally {
        this.resultSet = null;
      }  
    if (this.options != null)
      try {
        this.options.close();
      } catch (SQLException e) {
        return;
      } finally {
        this.options = null;
      }  
  }
}
