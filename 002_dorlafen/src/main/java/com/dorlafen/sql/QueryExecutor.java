package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.expression.AggregateFunction;
import com.dorlafen.expression.BinaryNode;
import com.dorlafen.expression.CastNode;
import com.dorlafen.expression.ColumnBinding;
import com.dorlafen.expression.Dispatcher;
import com.dorlafen.expression.Expression;
import com.dorlafen.expression.FunctionNode;
import com.dorlafen.expression.ParameterRef;
import com.dorlafen.expression.UnaryNode;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.FlagList;
import com.dorlafen.global.IntSet;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnSpec;
import java.sql.SQLException;

/*
 * Static helpers that bind table sources, column references and expressions
 * of a statement and register the names they declare.
 */
public final class QueryExecutor {
  private static final int BIND_FLAG_A = 1;
  private static final int BIND_FLAG_B = 2;
  private static final int BIND_FLAG_C = 4;
  
  private static final int DEFAULT_BATCH_SIZE = 8;
  
  private QueryExecutor() {}
  
  /**
   * Rejects a source whose alias or table name is already registered. An alias is checked on its
   * own. A repeated bare table name is an error only when it is unqualified; otherwise the
   * qualified key, built as in registerNames, decides. For example, "s1.t" then "s2.t": "t" is
   * found but "s2.t" is not, so both are accepted.
   */
  private static final void checkNameUnique(ColumnSpec key, FlagList list) throws SQLException {
    if (key.getAlias() != null) {
      if (list.indexOf(key.getAlias()) >= 0)
        throw SQLState.SQLException("Alias name " + key.getAlias() + " has been declared more than one time in a same statement.", 212992);
    } else if (list.indexOf(key.getTableName()) >= 0) {
      if (key.getSchemaName() == null && key.getCatalogName() == null) {
        throw SQLState.SQLException("Table name " + key.getTableName() + " has been declared more than one time in a same statement.", 212992);
      } else if (key.getCatalogName() == null) {
        if (list.indexOf(key.getSchemaName() + "." + key.getTableName()) >= 0)
          throw SQLState.SQLException("Table  " + key.getSchemaName() + "." + key.getTableName() + " has been declared more than one time in a same statement.", 212992);
      } else if (key.getSchemaName() == null) {
        if (list.indexOf(key.getCatalogName() + "." + key.getTableName()) >= 0)
          throw SQLState.SQLException("Table " + key.getCatalogName() + "." + key.getTableName() + " has been declared more than one time in a same statement.", 212992);
      } else if (list.indexOf(key.getSchemaName() + "." + key.getCatalogName() + "." + key.getTableName()) >= 0) {
        throw SQLState.SQLException("Table " + key.getSchemaName() + "." + key.getCatalogName() + "." + key.getTableName() + " has been declared more than one time in a same statement.", 212992);
      } 
    } 
  }
  
  /**
   * An alias is registered alone. Without one, the bare table name goes in as a shared entry, plus
   * one qualified key: schema.table, catalog.table or schema.catalog.table. checkNameUnique and
   * findTableIndex build these same key shapes, so all three must change together.
   */
  protected static void registerNames(FlagList names, Operator cursor, int idx) {
    if (cursor.getAlias() != null) {
      names.put(cursor.getAlias(), idx);
    } else if (cursor.getTableName() != null) {
      names.putShared(cursor.getTableName(), idx);
      if (cursor.getSchemaName() != null || cursor.getCatalogName() != null)
        if (cursor.getCatalogName() == null) {
          names.put(cursor.getSchemaName() + "." + cursor.getTableName(), idx);
        } else if (cursor.getSchemaName() == null) {
          names.put(cursor.getCatalogName() + "." + cursor.getTableName(), idx);
        } else {
          names.put(cursor.getSchemaName() + "." + cursor.getCatalogName() + "." + cursor.getTableName(), idx);
        } 
    } 
  }
  
  private static int findTableIndex(PlanContext owner, Column column) {
    ColumnSpec key = column.getSpec();
    // Same key shape as registerNames; -1 when absent.
    int idx = (key.getAlias() != null) ? owner.names.indexOf(key.getAlias()) : ((key.getSchemaName() == null && key.getCatalogName() == null) ? owner.names.indexOf(key.getTableName()) : ((key.getCatalogName() == null) ? owner.names.indexOf(key.getSchemaName() + "." + key.getTableName()) : ((key.getSchemaName() == null) ? owner.names.indexOf(key.getCatalogName() + "." + key.getTableName()) : owner.names.indexOf(key.getSchemaName() + "." + key.getCatalogName() + "." + key.getTableName()))));
    // On a miss, table scans are searched recursively through their own name lists. The index of
    // the outer scan that knows the name is returned.
    if (idx < 0)
      for (int i = 0; i < owner.cursors.length; i++) {
        if (owner.cursors[i] instanceof TableScan && findTableIndex(((TableScan)owner.cursors[i]).source, column) >= 0)
          return i; 
      }  
    return idx;
  }
  
  /**
   * Fills cursors[i] from one parsed source and then registers its names at index i. The
   * duplicate-name check runs before anything is opened, so a clash leaves cursors[i] untouched.
   * source must also be a ColumnSpec for that first cast, even when it is one of the operator
   * types.
   */
  protected static void bindSourceItem(int queenId, Operator[] cursors, int i, Object source, QueryContext owner, int workArea, int transLock, BindContext parent) throws SQLException {
    checkNameUnique((ColumnSpec)source, owner.names);
    if (source instanceof ColumnResultSet) {
      cursors[i] = (ColumnResultSet)source;
    } else if (source instanceof ValuesStatement) {
      cursors[i] = (ValuesStatement)source;
    } else if (source instanceof TableScan) {
      cursors[i] = (TableScan)source;
      TableScan cts = (TableScan)source;
      cts.open(owner, workArea, transLock, parent);
      if (cts.pending) {
        // The pending flag stays set only when one of the nested scan's names is already
        // registered in the outer list. With no overlap, it is cleared.
        boolean pending = true;
        Object[] names = cts.source.names.keys();
        for (int j = 0; j < names.length; j++) {
          if (owner.names.indexOf(names[j]) >= 0) {
            pending = false;
            break;
          } 
        } 
        if (pending)
          cts.pending = false; 
      } 
      // A scan that is not pending, or that has no alias, shares all its inner names at index i.
      // Outer lookups of those names then reach its columns through this cursor.
      if (!cts.pending || cts.getAlias() == null) {
        Object[] names = cts.source.names.keys();
        for (int j = 0; j < names.length; j++)
          owner.names.putShared(names[j], i); 
      } 
    } else if (source instanceof FilterNode) {
      cursors[i] = (FilterNode)source;
    } else if (source instanceof ProjectionNode) {
      cursors[i] = (ProjectionNode)source;
    } else {
      SQLException ex = null;
      ColumnSpec cts = (ColumnSpec)source;
      try {
        cursors[i] = owner.owner.session.openCursor(queenId, cts, workArea, transLock, true);
      } catch (SQLException sqlex) {
        ex = sqlex;
        // When opening the cursor fails, a cached table for the same spec is tried. The first
        // exception is rethrown if no cached schema exists or if that fallback throws.
        try {
          String schema = owner.owner.session.getCached((ColumnSpec)source);
          if (schema != null) {
            cursors[i] = CachedTable.openTable(owner.owner.session, cts, schema);
            ex = null;
          } 
        } catch (Exception sysex) {
          ex = sqlex;
        } 
      } 
      if (ex != null)
        throw ex; 
    } 
    registerNames(owner.names, cursors[i], i);
  }
  
  /**
   * Closes every cursor and nulls its slot, so a repeated call closes nothing twice. A null array
   * and null slots are skipped.
   */
  protected static final void closeItems(Operator[] cursors, int reason) {
    if (cursors != null)
      for (int i = 0; i < cursors.length; i++) {
        closeItem(cursors[i], reason);
        cursors[i] = null;
      }  
  }
  
  public static final void closeItem(Operator cursor, int reason) {
    if (cursor != null)
      try {
        cursor.close(reason);
      } catch (SQLException ex) {} 
  }
  
  private static boolean bindSpecialFunction(IntSet queens, Dispatcher expr, PlanContext owner, boolean ignoreError) throws SQLException {
    // Sentinel kept for codes that select no cursor. It is passed to recordWorkArea unchanged.
    int idx = -2147483545;
    switch (expr.getCode()) {
      case 90:
      case 91:
      case 66:
      case 74:
        // No argument picks the only cursor, and only when exactly one exists. A Number is a
        // 1-based position (2 selects cursors[1]); anything else is looked up as a registered
        // name.
        Object arg = (expr.getArgs() == null) ? null : expr.getArg(0);
        if (arg == null) {
          if (owner.cursors.length == 1)
            idx = 0; 
        } else if (arg instanceof Number) {
          idx = ((Number)arg).intValue() - 1;
        } else {
          idx = owner.names.indexOf(arg);
        } 
        if (idx < 0 || idx >= owner.cursors.length) {
          // Only an out-of-range index can return false, and only when ignoreError is set.
          if (ignoreError)
            return false; 
          throw SQLState.SQLException("Invalid nWorkArea or cTableAlias in " + expr + ".", 212992);
        } 
        Operator cursor = owner.cursors[idx];
        // follow nested table scans down to the cursor that the alias names
        if (cursor instanceof TableScan && arg != null && !(arg instanceof Number))
          while (cursor instanceof TableScan && !((TableScan)cursor).pending)
            cursor = ((TableScan)cursor).source.cursors[((TableScan)cursor).source.names.indexOf(arg)];  
        expr.setResult(cursor);
        // Code 91 still binds the cursor but records the sentinel instead of its index.
        if (expr.getCode() == 91)
          idx = -2147483545; 
        if (expr.getCode() == 90 && cursor instanceof ResultRow)
          ((ResultRow)cursor).getRowBuffer().reversed = true; 
        break;
      case 67:
        expr.setStringResult(owner.owner.valuesStatement.nullMarker);
        break;
      case 107:
        expr.setStringResult(owner.owner.session.getCatalog());
        break;
      case 149:
        expr.setResult(new SequenceValue(owner.owner.session, expr.getCode(), expr.getArg(0)));
        break;
      case 150:
        // If the sequence cannot be built, a two-argument call with string arguments binds the
        // session instead. Any other shape rethrows the original error.
        try {
          expr.setResult(new SequenceValue(owner.owner.session, expr.getCode(), expr.getArg(0)));
        } catch (SQLException sqlex) {
          if (expr.getArgs().length == 2) {
            if (!(expr.getArg(0) instanceof String))
              throw SQLState.SQLException("Invalid cTableName in " + expr + ".", 212992); 
            if (!(expr.getArg(1) instanceof String))
              throw SQLState.SQLException("Invalid cColumnName in " + expr + ".", 212992); 
            expr.setResult(owner.owner.session);
          } else {
            throw sqlex;
          } 
        } 
        break;
      case 186:
        if (!(expr.getArg(0) instanceof String))
          throw SQLState.SQLException("Invalid cTableName in " + expr + ".", 212992); 
        expr.setResult(owner.owner.session);
        break;
    } 
    // A null set means the caller does not track indexes; bindReferences always passes null.
    if (queens != null)
      recordWorkArea(queens, idx); 
    return true;
  }
  
  protected static void applyDefaultValue(Dispatcher expr, ColumnInfo column) throws SQLException {
    switch (expr.getCode()) {
      case 66:
      case 74:
        expr.setResult(column);
        break;
    } 
  }
  
  /**
   * Returns the table's column index, or -1. The retry strips a "table." prefix case-insensitively
   * and rewrites the reference's name in place. For example, table "orders" with name "ORDERS.id"
   * becomes "id", and that shorter name is what later lookups and messages see.
   */
  protected static int resolveColumnRef(ColumnBinding ref, ColumnInfo column, BaseTable table, ColumnSpec key) throws SQLException {
    String cname = ref.getName();
    String mainCo = table.getName();
    int idx = table.indexOf(cname);
    // retry without a leading "table." qualifier
    if (idx < 0 && cname.length() > mainCo.length() + 1 && cname.charAt(mainCo.length()) == '.' && mainCo.equalsIgnoreCase(cname.substring(0, mainCo.length()))) {
      ref.setName(cname.substring(mainCo.length() + 1));
      idx = table.indexOf(ref.getName());
    } 
    if (idx < 0)
      return -1; 
    ref.setTarget(table.bindColumn(column, -1, key, idx, table.tableName));
    return idx;
  }
  
  /**
   * Walks an expression tree. Only a column reference that cannot be resolved raises an error. A
   * special dispatcher receives the column itself instead of having its arguments walked. Other
   * node types are passed over.
   */
  public static void resolveExpression(Object exp, ColumnInfo column, BaseTable table, ColumnSpec key) throws SQLException {
    if (exp instanceof Expression) {
      if (exp instanceof ColumnBinding) {
        ColumnBinding ref = (ColumnBinding)exp;
        if (resolveColumnRef(ref, column, table, key) < 0)
          throw SQLState.SQLException("Default " + exp + " is an invalid expression since failed to parse " + ref.getName() + " !", 213249); 
      } else if (exp instanceof Dispatcher) {
        if (Dispatcher.isSpecial((Dispatcher)exp)) {
          applyDefaultValue((Dispatcher)exp, column);
        } else {
          resolveExpression(((Dispatcher)exp).getArgs(), column, table, key);
        } 
      } else if (exp instanceof AggregateFunction) {
        resolveExpression(((AggregateFunction)exp).getArguments(), column, table, key);
      } else if (exp instanceof BinaryNode) {
        resolveExpression(((BinaryNode)exp).left, column, table, key);
        resolveExpression(((BinaryNode)exp).right, column, table, key);
      } else if (exp instanceof UnaryNode) {
        resolveExpression(((UnaryNode)exp).operand, column, table, key);
      } else if (exp instanceof FunctionNode) {
        resolveExpression(((FunctionNode)exp).arguments, column, table, key);
      } else if (exp instanceof CastNode) {
        resolveExpression(((CastNode)exp).getOperand(), column, table, key);
      } 
    } else if (exp instanceof Object[]) {
      Object[] args = (Object[])exp;
      for (int i = 0; i < args.length; i++)
        resolveExpression(args[i], column, table, key); 
    } 
  }
  
  /**
   * Binds the index key expression and, when present, the range expression, both against the same
   * table. A BaseTable2 is bound through its session and never registers the row count.
   */
  public static void bindIndexExpressions(ColumnInfo column, Object bmi, String indexName, BaseStatement owner, Object boundTable, Object boundColumnStore, Object range) throws SQLException {
    boolean versioned = bmi instanceof BaseTable2;
    if (versioned)
      bmi = ((BaseTable2)bmi).getSession(); 
    String tableName = (bmi instanceof Operator) ? ((Operator)bmi).getTableName() : ((BaseTable)bmi).getName();
    ColumnSpec cTableName = new ColumnSpec(tableName);
    boolean updated = bindIndexExpression(boundColumnStore, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range);
    if (range != null)
      updated |= bindIndexExpression(range, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range); 
    // updated means a special function was bound somewhere below. In that case the row count is
    // registered where other callers pass a column index.
    if (updated && !versioned) {
      int count = (bmi instanceof Operator) ? ((Operator)bmi).getCount() : ((BaseTable)bmi).size();
      owner.addIndexColumn(bmi, count, boundTable);
    } 
  }
  
  /**
   * Returns true when any special dispatcher was bound in this subtree.
   */
  private static boolean bindIndexExpression(Object exp, ColumnInfo column, Object bmi, ColumnSpec cTableName, String indexName, BaseStatement owner, Object boundTable, Object boundColumnStore, Object range) throws SQLException {
    boolean updated = false;
    if (exp instanceof Expression) {
      if (exp instanceof ColumnBinding) {
        ColumnBinding ref = (ColumnBinding)exp;
        int idx = -1;
        // A StructSource is matched by name directly, without the qualifier retry of
        // resolveColumnRef.
        if (bmi instanceof StructSource) {
          Column c = ((StructSource)bmi).getColumnByName(ref.getName());
          if (c != null) {
            ref.setTarget(c);
            idx = c.getIndex();
          } 
        } else {
          idx = resolveColumnRef(ref, column, (BaseTable)bmi, cTableName);
        } 
        if (idx < 0)
          throw SQLState.SQLException("Index " + indexName + " should have an invalid index expression " + boundColumnStore + ((range == null) ? "" : (" for " + range)) + ", since failed to find column " + ref.getName() + " !", 213249); 
        if (owner != null)
          owner.addIndexColumn(bmi, idx, boundTable); 
      } else if (exp instanceof Dispatcher) {
        Dispatcher expr = (Dispatcher)exp;
        if (Dispatcher.isSpecial(expr)) {
          applyDefaultValue(expr, column);
          updated = true;
        } else {
          try {
            updated |= bindIndexExpression(expr.getArgs(), column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range);
          } catch (SQLException ex) {
            // For codes 222 and 224, a failure inside the arguments is not an error. Code 222 then
            // gets the string result "U".
            if (expr.getCode() == 222 || expr.getCode() == 224) {
              if (expr.getCode() == 222)
                expr.setStringResult("U"); 
            } else {
              throw ex;
            } 
          } 
        } 
      } else if (exp instanceof AggregateFunction) {
        updated = bindIndexExpression(((AggregateFunction)exp).getArguments(), column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range);
      } else if (exp instanceof BinaryNode) {
        updated = (bindIndexExpression(((BinaryNode)exp).left, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range) || bindIndexExpression(((BinaryNode)exp).right, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range));
      } else if (exp instanceof UnaryNode) {
        updated = bindIndexExpression(((UnaryNode)exp).operand, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range);
      } else if (exp instanceof FunctionNode) {
        updated = bindIndexExpression(((FunctionNode)exp).arguments, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range);
      } else if (exp instanceof CastNode) {
        updated = bindIndexExpression(((CastNode)exp).getOperand(), column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range);
      } 
    } else if (exp instanceof Object[]) {
      Object[] args = (Object[])exp;
      for (int i = 0; i < args.length; i++)
        updated |= bindIndexExpression(args[i], column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range); 
    } 
    return updated;
  }
  
  protected static Column lookupColumn(String cname, PlanContext owner) throws SQLException {
    int next;
    Column col = null;
    int i;
    // try each dotted prefix of the name as a table name or alias, longest first
    for (i = cname.length() - 1; col == null && i > 0; i = next - 1) {
      next = cname.lastIndexOf('.', i);
      if (next > 0 && next < cname.length() - 1) {
        String prefix = cname.substring(0, next);
        int idx = owner.names.indexOf(prefix);
        if (idx >= 0) {
          Operator cursor = owner.cursors[idx];
          String alias = cname.substring(next + 1);
          // A table scan is asked for the full dotted name; any other cursor gets only the
          // remainder.
          if (cursor instanceof TableScan) {
            col = cursor.getColumn(cname);
            continue;
          } 
          col = cursor.getColumn(alias);
          continue;
        } 
        // An unregistered prefix still matches when any table scan knows the full name.
        for (int j = 0; j < owner.cursors.length; j++) {
          if (owner.cursors[j] instanceof TableScan) {
            col = owner.cursors[j].getColumn(cname);
            if (col != null)
              break; 
          } 
        } 
      } 
    } 
    // Last resort: each cursor in order is asked for the whole name unchanged.
    if (col == null)
      for (i = 0; i < owner.cursors.length; i++) {
        col = owner.cursors[i].getColumn(cname);
        if (col != null)
          return col; 
      }  
    return col;
  }
  
  private static boolean hasCursorScope(PlanContext owner) {
    return (owner instanceof ResultMeta || (owner instanceof QueryContext && ((QueryContext)owner).resultMeta != null));
  }
  
  /**
   * Callers check hasCursorScope first; otherwise the cast can fail.
   */
  private static ResultMeta getCursorScope(PlanContext owner) {
    return (owner instanceof ResultMeta) ? (ResultMeta)owner : ((QueryContext)owner).resultMeta;
  }
  
  /**
   * Binds every reference in an expression to a cursor column, a session name, a query value or a
   * parameter. Aggregates are refused here.
   */
  private static final void bindReferences(Object exp, PlanContext owner) throws SQLException {
    if (exp instanceof Expression) {
      if (exp instanceof ParameterRef) {
        ((ParameterRef)exp).bind(owner.owner.variables);
      } else if (exp instanceof Column) {
        Column col = (Column)exp;
        int i = findTableIndex(owner, col);
        // An unknown qualifier is retried against the enclosing cursor scope's name before
        // failing.
        if (i < 0) {
          if (hasCursorScope(owner)) {
            bindReferences(col, getCursorScope(owner).scopeName);
          } else {
            throw SQLState.SQLException("Invalid cursor name: " + col.getSpec() + ".", 212992);
          } 
        } else {
          // The column is looked up by its label inside the chosen cursor.
          Column tc = owner.cursors[i].getColumn(col.getLabel());
          if (tc == null)
            throw SQLState.SQLException("Invalid column: " + col, 213249); 
          col.resolveTo(tc);
        } 
      } else if (exp instanceof ColumnBinding) {
        ColumnBinding ref = (ColumnBinding)exp;
        Object target = ref.getTarget();
        if (target == null) {
          // A session name takes priority over any column of the same name.
          NamedValue named = owner.owner.session.names.find(ref.getName());
          if (named != null) {
            ref.setTarget(named);
            return;
          } 
          Column col = lookupColumn(ref.getName(), owner);
          if (col == null) {
            // When no column matches, the query context's column names are tried. A parameter is
            // created if the reference has no fallback and the statement has parameters. An error
            // follows only when neither sets a target.
            int idx;
            if (owner instanceof QueryContext && ((QueryContext)owner).columnNames != null) {
              QueryContext context = (QueryContext)owner;
              idx = context.columnNames.indexOf(ref.getName());
              if (idx >= 0)
                ref.setTarget(context.values[idx]); 
            } 
            if (ref.getFallback() == null && owner.owner.parameters != null) {
              ParameterRef param = owner.owner.createParameter(ref.getName());
              ref.setTarget(param);
              bindReferences(param, owner);
            } 
            if (ref.getTarget() == null) {
              throw SQLState.SQLException("Invalid column or variable: " + ref, 213249);
            } 
          } else {
            ref.setTarget(col);
          } 
        } else {
          // An already bound target is walked too, so references nested inside it are bound as
          // well.
          bindReferences(target, owner);
        } 
      } else if (exp instanceof Dispatcher) {
        Dispatcher expr = (Dispatcher)exp;
        if (Dispatcher.isSpecial(expr)) {
          bindSpecialFunction(null, expr, owner, false);
        } else {
          bindReferences(expr.getArgs(), owner);
        } 
      } else if (exp instanceof BinaryNode) {
        bindReferences(((BinaryNode)exp).left, owner);
        bindReferences(((BinaryNode)exp).right, owner);
      } else if (exp instanceof UnaryNode) {
        bindReferences(((UnaryNode)exp).operand, owner);
      } else if (exp instanceof FunctionNode) {
        bindReferences(((FunctionNode)exp).arguments, owner);
      } else if (exp instanceof AggregateFunction) {
        throw SQLState.SQLException("The aggregate function " + exp + " can only be used in SELECT statement.", 270336);
      } 
    } else if (exp instanceof Object[]) {
      Object[] args = (Object[])exp;
      for (int i = 0; i < args.length; i++)
        bindReferences(args[i], owner); 
    } else if (exp instanceof ColumnList) {
      ColumnList args = (ColumnList)exp;
      for (int i = 0; i < args.size(); i++)
        bindReferences(args.get(i), owner); 
    } 
  }
  
  /**
   * Compares by identity, not equals, so equal but distinct objects are both kept. Scanning from
   * the end checks the most recently added entries first.
   */
  private static final void addIfAbsent(Object obj, QueryContext owner) {
    for (int i = owner.lookup.size() - 1; i >= 0; i--) {
      if (owner.lookup.get(i) == obj)
        return; 
    } 
    owner.lookup.add(obj);
  }
}
