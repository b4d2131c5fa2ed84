/*
 * Turns parsed statements into bound, executable plans and runs them, entirely through static
 * methods. Binding starts in compileSelect or the prepare methods: bindSourceItem places each
 * source in the context's cursor array and registers its names. bindReferences and
 * resolveExpression then resolve references against those names and collect the cursor indexes
 * each expression needs. createPlan sorts conditions into per-cursor matrices, possibly reordering
 * cursors through orderJoinPairs, and openCursor drives fetching via fillColumns, runLoop,
 * runFetchLoop or iterateRows. Names must be registered before references are resolved, and the
 * cursor order fixes every index stored in a plan.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.EmptyString;
import com.dorlafen.collect.IntMultiMap;
import com.dorlafen.data.RecordSource;
import com.dorlafen.engine.ColumnExpression;
import com.dorlafen.engine.Comparison;
import com.dorlafen.engine.Evaluator;
import com.dorlafen.engine.Reference;
import com.dorlafen.engine.ResultBuffer;
import com.dorlafen.engine.RowAccumulator;
import com.dorlafen.expr.Converter;
import com.dorlafen.expr.ExprNode;
import com.dorlafen.expr.ExprUtil;
import com.dorlafen.expr.Expressions;
import com.dorlafen.expression.AggregateFunction;
import com.dorlafen.expression.BinaryNode;
import com.dorlafen.expression.CachedExpression;
import com.dorlafen.expression.CallExpression;
import com.dorlafen.expression.CastNode;
import com.dorlafen.expression.ColumnBinding;
import com.dorlafen.expression.Dispatcher;
import com.dorlafen.expression.Expression;
import com.dorlafen.expression.ExpressionBase;
import com.dorlafen.expression.ExpressionNode;
import com.dorlafen.expression.ExpressionWrapper;
import com.dorlafen.expression.FunctionCall;
import com.dorlafen.expression.FunctionNode;
import com.dorlafen.expression.ParameterBatch;
import com.dorlafen.expression.ParameterRef;
import com.dorlafen.expression.UnaryExpression;
import com.dorlafen.expression.UnaryNode;
import com.dorlafen.expression.VariableRef;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ByteKeyMap;
import com.dorlafen.global.Clock;
import com.dorlafen.global.ColumnIndex;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.FlagList;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.RowMarks;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueBuffer;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.rowset.Bucket;
import com.dorlafen.rowset.Closable;
import com.dorlafen.rowset.RowIterator;
import com.dorlafen.rowset.Stream;
import com.dorlafen.runtime.QueryContext;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ColumnSpec;
import com.dorlafen.sql.common.CommonResultSet;
import com.dorlafen.sql.common.QueryHandler;
import com.dorlafen.sql.common.SourceResult;
import com.dorlafen.sql.common.TypeMapper;
import com.dorlafen.sql.common.TypeUtil;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/*
 * Static helpers that bind table sources, column references and expressions
 * of a statement and register the names they declare.
 */
public final class QueryExecutor {
  /**
   * Single-bit values 1, 2 and 4, the same masks that resolveExpression tests as literals on its
   * bindFlags argument.
   */
  private static final int BIND_FLAG_A = 1;
  private static final int BIND_FLAG_B = 2;
  private static final int BIND_FLAG_C = 4;
  
  private static final int DEFAULT_BATCH_SIZE = 8;
  
  /**
   * Every member is static; the private constructor keeps the class from being instantiated.
   */
  private QueryExecutor() {}
  
  /**
   * Throws when key's alias or table name is already in list for this statement. An alias is
   * checked on its own. A bare table name collision is an error only for an unqualified key. A
   * qualified key is rejected only when its qualified form is also present, built as schema.table,
   * catalog.table or schema.catalog.table the way registerNames builds it. Example: with t and s.t
   * registered, key s.t throws, while key x.t passes because x.t is unknown.
   */
  private static final void checkNameUnique(ColumnSpec key, FlagList list) throws SQLException {
    if (key.getAlias() != null) {
      if (list.find(key.getAlias()) >= 0)
        throw SQLState.SQLException("Alias name " + key.getAlias() + " has been declared more than one time in a same statement.", 212992);
    } else if (list.find(key.getTableName()) >= 0) {
      // Neither schema nor catalog given: the bare name alone decides.
      if (key.getSchemaName() == null && key.getCatalogName() == null) {
        throw SQLState.SQLException("Table name " + key.getTableName() + " has been declared more than one time in a same statement.", 212992);
      } else if (key.getCatalogName() == null) {
        if (list.find(key.getSchemaName() + "." + key.getTableName()) >= 0)
          throw SQLState.SQLException("Table  " + key.getSchemaName() + "." + key.getTableName() + " has been declared more than one time in a same statement.", 212992);
      } else if (key.getSchemaName() == null) {
        if (list.find(key.getCatalogName() + "." + key.getTableName()) >= 0)
          throw SQLState.SQLException("Table " + key.getCatalogName() + "." + key.getTableName() + " has been declared more than one time in a same statement.", 212992);
      } else if (list.find(key.getSchemaName() + "." + key.getCatalogName() + "." + key.getTableName()) >= 0) {
        throw SQLState.SQLException("Table " + key.getSchemaName() + "." + key.getCatalogName() + "." + key.getTableName() + " has been declared more than one time in a same statement.", 212992);
      } 
    } 
  }
  
  /**
   * Registers the names under which later references reach cursor idx. An alias is registered
   * alone. Otherwise the table name goes through putShared and one qualified form through put;
   * with schema s, catalog c and table t that key is s.c.t. checkNameUnique and findTableIndex
   * compose keys in the same order, so the three must change together.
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
  
  /**
   * Returns the index of the cursor that column's table qualifier names, composing the lookup key
   * with the same precedence as registerNames. When the key is unknown, the nested source context
   * of each TableScan cursor is searched recursively, and the index of the outer scan holding the
   * name is returned. A column of a nested source therefore maps to the scan that encloses it. A
   * negative result means no cursor matched.
   */
  private static int findTableIndex(PlanContext owner, Column column) {
    ColumnSpec key = column.getSpec();
    int idx = (key.getAlias() != null) ? owner.names.indexOf(key.getAlias()) : ((key.getSchemaName() == null && key.getCatalogName() == null) ? owner.names.indexOf(key.getTableName()) : ((key.getCatalogName() == null) ? owner.names.indexOf(key.getSchemaName() + "." + key.getTableName()) : ((key.getSchemaName() == null) ? owner.names.indexOf(key.getCatalogName() + "." + key.getTableName()) : owner.names.indexOf(key.getSchemaName() + "." + key.getCatalogName() + "." + key.getTableName()))));
    // Reached only on a miss; the first TableScan whose inner names resolve the column wins.
    if (idx < 0)
      for (int i = 0; i < owner.cursors.length; i++) {
        if (owner.cursors[i] instanceof TableScan && findTableIndex(((TableScan)owner.cursors[i]).source, column) >= 0)
          return i; 
      }  
    return idx;
  }
  
  /**
   * Binds one FROM item into cursors[i] and registers its names in owner.names. The source is cast
   * to ColumnSpec before any type test, so every accepted kind must be one, and uniqueness is
   * checked before anything is opened. Ready operators are stored as they are, a TableScan is
   * opened in place, and any other spec is opened through the session. registerNames runs last, so
   * a failure leaves the names of slot i unregistered.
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
      // The scan's pending flag survives only when one of its inner names is already registered in
      // the outer context; when none collide it is cleared. Example: inner names {a, b} with a
      // already declared outside keep pending true.
      if (cts.pending) {
        boolean pending = true;
        // keys lists every name that the nested scan's own context registered.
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
      // Inner names become reachable from outside, all pointing at slot i, unless the scan stays
      // pending and has an alias; in that case only the alias registered at the end names it.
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
      // The session cursor is tried first. When it throws, a cached schema for the spec is tried
      // through CachedTable.openTable, and the first exception propagates only when that gives
      // nothing.
      try {
        cursors[i] = owner.owner.session.openCursor(queenId, cts, workArea, transLock, true);
      } catch (SQLException sqlex) {
        ex = sqlex;
        try {
          String schema = owner.owner.session.getCached((ColumnSpec)source);
          if (schema != null) {
            cursors[i] = CachedTable.openTable(owner.owner.session, cts, schema);
            ex = null;
          } 
        } catch (Exception sysex) {
          // Any failure of the cached fallback keeps the session's own error as the one reported.
          ex = sqlex;
        } 
      } 
      if (ex != null)
        throw ex; 
    } 
    registerNames(owner.names, cursors[i], i);
  }
  
  /**
   * Closes every cursor and clears its slot; a close that fails does not stop the loop, and a null
   * array is ignored.
   */
  protected static final void closeItems(Operator[] cursors, int reason) {
    if (cursors != null)
      for (int i = 0; i < cursors.length; i++) {
        closeItem(cursors[i], reason);
        cursors[i] = null;
      }  
  }
  
  /**
   * Close errors are dropped, so closeItems can go on to the remaining cursors.
   */
  public static final void closeItem(Operator cursor, int reason) {
    if (cursor != null)
      try {
        cursor.close(reason);
      } catch (SQLException ex) {} 
  }
  
  /**
   * Binds a special function to the object it reads and records the cursor it depends on in queens
   * when that list is given. Codes 90, 91, 66 and 74 name a work area by an optional argument:
   * none means the only cursor, a Number is a 1-based position, anything else is a registered
   * name. An invalid area returns false when ignoreError is set and throws otherwise. Other codes
   * bind session or catalog values, and for them the starting idx is what gets recorded.
   */
  private static boolean bindSpecialFunction(IntList queens, Dispatcher expr, PlanContext owner, boolean ignoreError) throws SQLException {
    // Starting value; finalizeFlags drops this value and adds it back only when the list would
    // otherwise be empty.
    int idx = -2147483545;
    switch (expr.getCode()) {
      case 90:
      case 91:
      case 66:
      case 74:
        // getArgs returning null means the function was written without arguments.
        Object arg = (expr.getArgs() == null) ? null : expr.getArg(0);
        if (arg == null) {
          // Without an argument the function resolves only when the statement has exactly one
          // cursor.
          if (owner.cursors.length == 1)
            idx = 0; 
        } else if (arg instanceof Number) {
          // Work areas are numbered from 1 in the statement, so argument 2 selects cursor index 1,
          // and 0 gives -1, which is rejected below.
          idx = ((Number)arg).intValue() - 1;
        } else {
          // Any other argument is looked up like a table alias or name in owner.names.
          idx = owner.names.indexOf(arg);
        } 
        if (idx < 0 || idx >= owner.cursors.length) {
          if (ignoreError)
            return false; 
          throw SQLState.SQLException("Invalid nWorkArea or cTableAlias in " + expr + ".", 212992);
        } 
        Operator cursor = owner.cursors[idx];
        // follow nested table scans down to the cursor that the alias names
        if (cursor instanceof TableScan && arg != null && !(arg instanceof Number))
          while (cursor instanceof TableScan && !((TableScan)cursor).pending)
            cursor = ((TableScan)cursor).source.cursors[((TableScan)cursor).source.names.indexOf(arg)];  
        // The result is the innermost cursor reached; for a numeric argument or a non-scan cursor
        // it is owner.cursors[idx] itself.
        expr.setResult(cursor);
        // Code 91 binds its cursor but resets idx to the starting value, so it adds no cursor
        // dependency to queens.
        if (expr.getCode() == 91)
          idx = -2147483545; 
        // For code 90 on a ResultRow, the cursor's row buffer is also flagged reversed.
        if (expr.getCode() == 90 && cursor instanceof ResultRow)
          ((ResultRow)cursor).getRowBuffer().reversed = true; 
        break;
      case 67:
        // Code 67 binds the VALUES statement's null marker as a string result, and code 107 below
        // binds the session catalog.
        expr.setStringResult(owner.owner.valuesStatement.nullMarker);
        break;
      case 107:
        expr.setStringResult(owner.owner.session.getCatalog());
        break;
      case 149:
        // Code 149 needs its sequence; creation errors propagate unchanged.
        expr.setResult(new SequenceValue(owner.owner.session, expr.getCode(), expr.getArg(0)));
        break;
      case 150:
        // Code 150 falls back when the sequence cannot be created: with exactly two String
        // arguments the session itself becomes the result, and any other argument count rethrows
        // the original error.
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
      // Code 186 only checks that its table argument is a String before binding the session.
      case 186:
        if (!(expr.getArg(0) instanceof String))
          throw SQLState.SQLException("Invalid cTableName in " + expr + ".", 212992); 
        expr.setResult(owner.owner.session);
        break;
    } 
    // A null queens, as bindReferences passes, skips dependency tracking entirely.
    if (queens != null)
      recordWorkArea(queens, idx); 
    return true;
  }
  
  /**
   * Only codes 66 and 74 read anything from the column being defined; they receive that column as
   * their result, and all other special functions are left unchanged.
   */
  protected static void applyDefaultValue(Dispatcher expr, ColumnInfo column) throws SQLException {
    switch (expr.getCode()) {
      case 66:
      case 74:
        expr.setResult(column);
        break;
    } 
  }
  
  /**
   * Resolves ref against table's columns and binds its target through table.bindColumn, returning
   * the column index or -1. A name qualified by the table's own name is accepted by renaming the
   * reference without the prefix, compared case-insensitively: for table orders, ORDERS.id becomes
   * id before the second lookup. The length test requires at least one character after the dot,
   * and charAt checks that the dot follows the table name directly.
   */
  protected static int resolveColumnRef(ColumnBinding ref, ColumnInfo column, BaseTable table, ColumnSpec key) throws SQLException {
    String cname = ref.getName();
    String mainCo = table.getName();
    int idx = table.indexOf(cname);
    // retry without a leading "table." qualifier
    if (idx < 0 && cname.length() > mainCo.length() + 1 && cname.charAt(mainCo.length()) == '.' && mainCo.equalsIgnoreCase(cname.substring(0, mainCo.length()))) {
      // The rename stays on ref even when the second lookup also fails.
      ref.setName(cname.substring(mainCo.length() + 1));
      idx = table.indexOf(ref.getName());
    } 
    if (idx < 0)
      return -1; 
    // bindColumn receives -1, the key and the index found, and its result becomes the reference's
    // target.
    ref.setTarget(table.bindColumn(column, -1, key, idx, table.tableName));
    return idx;
  }
  
  /**
   * Walks a default-value expression for a single table and binds each column reference in it,
   * throwing when one cannot be found. Special functions receive the defined column. Composite
   * nodes are entered through their operands or argument arrays. Leaves of other types, such as
   * literals, are left as they are.
   */
  public static void resolveExpression(Object exp, ColumnInfo column, BaseTable table, ColumnSpec key) throws SQLException {
    if (exp instanceof Expression) {
      if (exp instanceof ColumnBinding) {
        ColumnBinding ref = (ColumnBinding)exp;
        if (resolveColumnRef(ref, column, table, key) < 0)
          throw SQLState.SQLException("Default " + exp + " is an invalid expression since failed to parse " + ref.getName() + " !", 213249); 
      } else if (exp instanceof Dispatcher) {
        // Special functions are not descended into; applyDefaultValue replaces binding of their
        // arguments.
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
   * Binds the column references of an index's key expression and of its optional range expression
   * against the table behind bmi. A BaseTable2 is replaced by its session and marked versioned.
   * When a special function was bound anywhere and the table is not versioned, owner records one
   * more index column at the position getCount or size reports.
   */
  public static void bindIndexExpressions(ColumnInfo column, Object bmi, String indexName, BaseStatement owner, Object boundTable, Object boundColumnStore, Object range) throws SQLException {
    boolean versioned = bmi instanceof BaseTable2;
    if (versioned)
      bmi = ((BaseTable2)bmi).getSession(); 
    String tableName = (bmi instanceof Operator) ? ((Operator)bmi).getTableName() : ((BaseTable)bmi).getName();
    ColumnSpec cTableName = new ColumnSpec(tableName);
    // boundColumnStore is both the expression walked here and the text used in error messages.
    boolean updated = bindIndexExpression(boundColumnStore, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range);
    if (range != null)
      updated |= bindIndexExpression(range, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range); 
    if (updated && !versioned) {
      int count = (bmi instanceof Operator) ? ((Operator)bmi).getCount() : ((BaseTable)bmi).size();
      owner.addIndexColumn(bmi, count, boundTable);
    } 
  }
  
  /**
   * Recursive worker for bindIndexExpressions; returns true when a special function was bound
   * somewhere below exp. Column references resolve through StructSource.getColumnByName when bmi
   * is one, otherwise through resolveColumnRef. Each resolved index is reported to owner when
   * owner is given. An unresolvable column always throws, naming the index and both expressions.
   */
  private static boolean bindIndexExpression(Object exp, ColumnInfo column, Object bmi, ColumnSpec cTableName, String indexName, BaseStatement owner, Object boundTable, Object boundColumnStore, Object range) throws SQLException {
    boolean updated = false;
    if (exp instanceof Expression) {
      if (exp instanceof ColumnBinding) {
        ColumnBinding ref = (ColumnBinding)exp;
        int idx = -1;
        // A StructSource resolves names itself and exposes the column index directly.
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
        // owner may be null, in which case only binding and validation take place.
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
            // Failures inside the arguments of codes 222 and 224 are tolerated: code 222 is given
            // the string result U instead, code 224 is left as it is, and every other function
            // rethrows.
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
        // The non-short-circuit | makes sure the right side is bound even when the left already
        // reported a special function.
        updated = (bindIndexExpression(((BinaryNode)exp).left, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range) | bindIndexExpression(((BinaryNode)exp).right, column, bmi, cTableName, indexName, owner, boundTable, boundColumnStore, range));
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
  
  /**
   * Finds a column for a possibly dotted name. Each prefix ending before a dot, longest first, is
   * tried as a registered table name or alias. On a hit that cursor is asked for the rest of the
   * name, except a TableScan, which gets the full name. An unregistered prefix lets each TableScan
   * try the full name. With no match at all, every cursor is asked for the full name and the first
   * answer wins; null means nothing matched.
   */
  protected static Column lookupColumn(String cname, PlanContext owner) throws SQLException {
    int next;
    Column col = null;
    int i;
    // try each dotted prefix of the name as a table name or alias, longest first
    for (i = cname.length() - 1; col == null && i > 0; i = next - 1) {
      next = cname.lastIndexOf('.', i);
      // A dot at position 0 or at the last character gives no usable prefix or column part and is
      // skipped.
      if (next > 0 && next < cname.length() - 1) {
        String prefix = cname.substring(0, next);
        int idx = owner.names.indexOf(prefix);
        if (idx >= 0) {
          Operator cursor = owner.cursors[idx];
          String alias = cname.substring(next + 1);
          if (cursor instanceof TableScan) {
            col = cursor.getColumn(cname);
            // continue goes to the update, so a null result falls through to the next shorter
            // prefix.
            continue;
          } 
          col = cursor.getColumn(alias);
          continue;
        } 
        for (int j = 0; j < owner.cursors.length; j++) {
          if (owner.cursors[j] instanceof TableScan) {
            col = owner.cursors[j].getColumn(cname);
            if (col != null)
              break; 
          } 
        } 
      } 
    } 
    if (col == null)
      for (i = 0; i < owner.cursors.length; i++) {
        // The fallback passes the whole dotted name, so a cursor whose column names themselves
        // contain dots can still match.
        col = owner.cursors[i].getColumn(cname);
        if (col != null)
          return col; 
      }  
    return col;
  }
  
  /**
   * True when the owner is itself a ResultMeta, or a QueryContext that has one; such a context can
   * resolve names in an enclosing query.
   */
  private static boolean hasCursorScope(PlanContext owner) {
    return (owner instanceof ResultMeta || (owner instanceof QueryContext && ((QueryContext)owner).resultMeta != null));
  }
  
  /**
   * Valid only after hasCursorScope returned true; otherwise the cast or the field read fails.
   */
  private static ResultMeta getCursorScope(PlanContext owner) {
    return (owner instanceof ResultMeta) ? (ResultMeta)owner : ((QueryContext)owner).resultMeta;
  }
  
  /**
   * Binds each reference in exp for statements without dependency tracking: parameters, qualified
   * columns, bare names and special functions. Bare names are tried in order as session named
   * values, cursor columns, query context column names and, last, new parameters. A reference that
   * already has a target binds that target instead. Aggregates are rejected because only
   * resolveExpression, used for SELECT, accepts them.
   */
  private static final void bindReferences(Object exp, PlanContext owner) throws SQLException {
    if (exp instanceof Expression) {
      if (exp instanceof ParameterRef) {
        ((ParameterRef)exp).bind(owner.owner.variables);
      } else if (exp instanceof Column) {
        Column col = (Column)exp;
        int i = findTableIndex(owner, col);
        // A qualifier that names no cursor here is retried against the enclosing query's scope
        // before it is reported.
        if (i < 0) {
          if (hasCursorScope(owner)) {
            bindReferences(col, getCursorScope(owner).scopeName);
          } else {
            throw SQLState.SQLException("Invalid cursor name: " + col.getSpec() + ".", 212992);
          } 
        } else {
          // Within the chosen cursor the column is found by its label, not its full spec.
          Column tc = owner.cursors[i].getColumn(col.getLabel());
          if (tc == null)
            throw SQLState.SQLException("Invalid column: " + col, 213249); 
          col.resolveTo(tc);
        } 
      } else if (exp instanceof ColumnBinding) {
        ColumnBinding ref = (ColumnBinding)exp;
        Object target = ref.getTarget();
        // Session named values take precedence over columns of the same name.
        if (target == null) {
          NamedValue named = owner.owner.session.names.find(ref.getName());
          if (named != null) {
            ref.setTarget(named);
            return;
          } 
          Column col = lookupColumn(ref.getName(), owner);
          if (col == null) {
            // When no column matches, the query context's column names are tried. A parameter is
            // created if those set no target, the reference has no fallback and the statement has
            // parameters. An error follows only when neither sets a target.
            int idx;
            if (owner instanceof QueryContext && ((QueryContext)owner).columnNames != null) {
              QueryContext context = (QueryContext)owner;
              idx = context.columnNames.find(ref.getName());
              if (idx >= 0)
                ref.setTarget(context.values[idx]); 
            } 
            if (ref.getTarget() == null && ref.getFallback() == null && owner.owner.parameters != null) {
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
          // An existing target, such as a parameter created earlier, is bound in turn.
          bindReferences(target, owner);
        } 
      } else if (exp instanceof Dispatcher) {
        Dispatcher expr = (Dispatcher)exp;
        if (Dispatcher.isSpecial(expr)) {
          // Errors are not ignored here, and the null list skips recording any cursor index.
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
        // An aggregate reaching this walk is outside a SELECT list and is always an error.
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
   * Adds obj to the context's lookup list unless that exact object is already there. Identity, not
   * equals, is compared, scanning from the newest entry.
   */
  private static final void addIfAbsent(Object obj, QueryContext owner) {
    for (int i = owner.lookup.size() - 1; i >= 0; i--) {
      if (owner.lookup.get(i) == obj)
        return; 
    } 
    owner.lookup.add(obj);
  }

    private static final int BIND_FLAG_BIT3 = 8;

    // Replaces the first reference to target held directly by node with replacement.
    private static final boolean replaceReference(Object node, ExpressionBase target,
            ExpressionBase replacement) {
        // Matching is by identity. An Expression has its left operand checked before its right,
        // and a Dispatcher its arguments from the first. Object arrays and ColumnLists are scanned
        // from the last element down, so there the highest matching position is replaced. A
        // wrapper is searched through its inner node. Returns false when node holds no direct
        // reference to target.
        if (node instanceof ExpressionNode) {
            if (node instanceof ColumnBinding) {
                ColumnBinding columnBinding = (ColumnBinding) node;
                if (columnBinding.getTarget() == target) {
                    columnBinding.setTarget(replacement);
                    return true;
                }
            } else if (node instanceof Expression) {
                Expression expression = (Expression) node;
                if (expression.left == target) {
                    expression.left = replacement;
                    return true;
                }
                if (expression.right == target) {
                    expression.right = replacement;
                    return true;
                }
            } else if (node instanceof Dispatcher) {
                Dispatcher function = (Dispatcher) node;
                Object[] arguments = function.getArguments();
                for (int i = 0; i < arguments.length; i++) {
                    if (arguments[i] == target) {
                        function.setArgument(i, replacement);
                        return true;
                    }
                }
            } else if (node instanceof UnaryExpression) {
                UnaryExpression unaryOperator = (UnaryExpression) node;
                if (unaryOperator.operand == target) {
                    unaryOperator.operand = replacement;
                    return true;
                }
            } else if (node instanceof ExpressionWrapper) {
                return replaceReference(((ExpressionWrapper) node).inner, target, replacement);
            }
        } else if (node instanceof Object[]) {
            Object[] objArr = (Object[]) node;
            for (int index = objArr.length - 1; index >= 0; index--) {
                if (objArr[index] == target) {
                    objArr[index] = replacement;
                    return true;
                }
            }
        } else if (node instanceof ColumnList) {
            ColumnList expressionList = (ColumnList) node;
            for (int index = expressionList.size() - 1; index >= 0; index--) {
                if (expressionList.get(index) == target) {
                    expressionList.set(index, replacement);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binds references in node and adds to tables each cursor index and marker value the
     * expression depends on. Returns false only in lenient mode when something cannot be resolved,
     * and throws otherwise. Bit 1 of bindFlags admits aggregates, bit 4 marks that the walk is
     * inside one, and bit 2 without bit 4 records bound column references and special functions in
     * the lookup list. parent is the node holding node, needed when an aggregate is swapped for an
     * equal one already seen.
     */
    protected static final boolean resolveExpression(IntList tables, ColumnList visited, int bindFlags, Object node,
            Object parent, PlanContext context, boolean lenient) throws SQLException {
        if (node instanceof ExpressionNode) {
            if (node instanceof VariableRef) {
                ((VariableRef) node).bind(context.owner.variableValues);
                // A variable adds -2147483546, which callers later look for at position 0 of the
                // sorted result.
                addIfMissing(tables, -2147483546);
            } else if (node instanceof Column) {
                Column column = (Column) node;
                int tableIndex = findTableIndex(context, column);
                if (tableIndex < 0) {
                    // An unknown qualifier inside a query with an enclosing scope is recorded as
                    // -2147483543 instead of failing.
                    if (hasCursorScope(context)) {
                        tableIndex = -2147483543;
                    } else if (lenient) {
                        return false;
                    } else {
                        throw SQLState.SQLException(
                                new StringBuffer().append("Invalid cursor name: ").append(column.getName()).append(".")
                                        .toString(),
                                212992);
                    }
                }
                addIfMissing(tables, tableIndex);
            } else if (node instanceof ColumnBinding) {
                ColumnBinding columnBinding = (ColumnBinding) node;
                if (columnBinding.getTarget() == null) {
                    // Connection named values win over columns; a match binds and returns at once,
                    // adding no cursor index.
                    NamedValue namedValue = context.owner.connection.namedValues.find(columnBinding.getName());
                    if (namedValue != null) {
                        columnBinding.setTarget(namedValue);
                        return true;
                    }
                    Column column = lookupColumn(columnBinding.getName(), context);
                    if (column == null) {
                        if (context instanceof QueryContext) {
                            QueryContext queryContext = (QueryContext) context;
                            // A bare name that is no column may be the alias of a select item. The
                            // aliased expression is then resolved in place, and visited tracks the
                            // chain of aliases followed, so a cycle is reported instead of
                            // recursing without end.
                            if (queryContext.rowBuffer != null) {
                                int valueIndex = queryContext.rowBuffer.indexOf(columnBinding.getName());
                                if (valueIndex >= 0) {
                                    boolean createdVisited = visited == null;
                                    if (createdVisited) {
                                        visited = new ObjectArrayList(5);
                                    }
                                    // The aliased item is recorded before the check, so when
                                    // resolving it leads back to a reference already on the list,
                                    // the loop below finds node there. Example: for SELECT b AS a,
                                    // a AS b, resolving b adds the item aliased b, which is the
                                    // reference a. Resolving that reference adds the item aliased
                                    // a, and the reference a is then found in the list and
                                    // reported.
                                    visited.add(queryContext.values[valueIndex]);
                                    for (int i = 0; i < visited.size(); i++) {
                                        if (node == visited.get(i)) {
                                            Object first = node;
                                            // The message names node and a neighbouring entry, the
                                            // previous one or the next when node is first, clamped
                                            // to the list end; qualified names replace references
                                            // that have one.
                                            int otherIndex = i > 0 ? i - 1 : i + 1;
                                            if (otherIndex == visited.size()) {
                                                otherIndex--;
                                            }
                                            Object second = visited.get(otherIndex);
                                            if (first == second && (first instanceof ColumnBinding)) {
                                                second = ((ColumnBinding) first).getQualifiedName();
                                            } else {
                                                if ((first instanceof ColumnBinding)
                                                        && ((ColumnBinding) first).getQualifiedName() != null) {
                                                    first = ((ColumnBinding) first).getQualifiedName();
                                                }
                                                if ((second instanceof ColumnBinding)
                                                        && ((ColumnBinding) second).getQualifiedName() != null) {
                                                    second = ((ColumnBinding) second).getQualifiedName();
                                                }
                                            }
                                            throw SQLState.SQLException(new StringBuffer().append("Across reference: ")
                                                    .append(first).append(" and ").append(second).toString(), 213249);
                                        }
                                    }
                                    if ((node instanceof ColumnBinding)
                                            && ((ColumnBinding) node).getQualifiedName() != null) {
                                        visited.add(node);
                                    }
                                    columnBinding.setTarget(queryContext.values[valueIndex]);
                                    if (!resolveExpression(tables, visited, bindFlags, queryContext.values[valueIndex],
                                            queryContext.values, context, lenient)) {
                                        return false;
                                    }
                                    // A list created at this level is dropped again, so sibling
                                    // references start without this one's alias chain.
                                    if (createdVisited) {
                                        visited = null;
                                    }
                                }
                            }
                        }
                        if (columnBinding.getTarget() == null) {
                            // An enclosing query may own the name. It is resolved there with a
                            // fresh index list, that subquery result is marked cached, and only
                            // -2147483543 is recorded here.
                            if (hasCursorScope(context)) {
                                ResultMeta cursorScope = getCursorScope(context);
                                if (!resolveExpression(new IntList(1), null, 0, node, parent, cursorScope.context,
                                        lenient)) {
                                    return false;
                                }
                                cursorScope.context.subqueryResults[cursorScope.index].cached = true;
                                addIfMissing(tables, -2147483543);
                            } else if ("level".equalsIgnoreCase(columnBinding.getName())
                                    && (context instanceof QueryContext)
                                    && ((QueryContext) context).hierarchy != null) {
                                // The level pseudo column of a hierarchical query is created once
                                // per context with starting value 1 and shared by every reference
                                // to it.
                                if (((QueryContext) context).hierarchy.levelColumn == null) {
                                    ((QueryContext) context).hierarchy.levelColumn = new ColumnBinding("level");
                                    ((QueryContext) context).hierarchy.levelColumn.setValue(ValueConverter.valueOf(1));
                                }
                                columnBinding.setTarget(((QueryContext) context).hierarchy.levelColumn);
                            } else if (lenient) {
                                return false;
                            } else {
                                // Without a qualifier and with a variable store, an unknown name
                                // becomes a new variable. Otherwise the error treats a name
                                // containing an opening parenthesis as an unknown function.
                                if (columnBinding.getQualifiedName() != null || context.owner.variableStore == null) {
                                    if (columnBinding.getName().indexOf(40) > 0) {
                                        throw SQLState.SQLException(
                                                new StringBuffer().append("Invalid function or variable:")
                                                        .append(columnBinding.getName()).append(".").toString(),
                                                213251);
                                    }
                                    throw SQLState.SQLException(
                                            new StringBuffer().append("Invalid column or variable: ").append(columnBinding)
                                                    .toString(),
                                            213249);
                                }
                                // The new variable is resolved at once, which adds its marker to
                                // tables.
                                VariableRef variable = context.owner.createVariable(columnBinding.getName());
                                columnBinding.setTarget(variable);
                                resolveExpression(tables, visited, bindFlags, variable, columnBinding, context, lenient);
                            }
                        }
                    } else {
                        // A column found by name must also belong to a registered cursor, so its
                        // table index is required here.
                        columnBinding.setTarget(column);
                        int tableIndex = findTableIndex(context, column);
                        if (tableIndex < 0) {
                            if (lenient) {
                                return false;
                            }
                            throw SQLState.SQLException(new StringBuffer().append("Invalid cursor name: ")
                                    .append(column.getName()).append(".").toString(), 212992);
                        }
                        addIfMissing(tables, tableIndex);
                    }
                } else if (!resolveExpression(tables, visited, bindFlags, columnBinding.getTarget(), columnBinding,
                        context, lenient)) {
                    return false;
                }
                // Recording happens only outside aggregates, so the lookup list collects the
                // column references read per row and not those consumed inside an aggregate.
                if ((bindFlags & 2) != 0 && (bindFlags & 4) == 0 && (columnBinding.getTarget() instanceof Column)) {
                    addIfAbsent(columnBinding, (QueryContext) context);
                }
            } else if (node instanceof Dispatcher) {
                Dispatcher function = (Dispatcher) node;
                if (Dispatcher.isSpecial(function)) {
                    if (!bindSpecialFunction(tables, function, context, lenient)) {
                        return false;
                    }
                    // Special functions are recorded the same way, except codes 67 and 107, which
                    // bind a string result once.
                    if ((bindFlags & 2) != 0 && (bindFlags & 4) == 0 && function.getFunctionId() != 67
                            && function.getFunctionId() != 107) {
                        addIfAbsent(function, (QueryContext) context);
                    }
                } else if (!resolveExpression(tables, visited, bindFlags, function.getArguments(), function, context,
                        lenient)) {
                    return false;
                }
            } else if (node instanceof Expression) {
                Expression expression = (Expression) node;
                if (!resolveExpression(tables, visited, bindFlags, expression.left, expression, context, lenient)) {
                    return false;
                }
                if (!resolveExpression(tables, visited, bindFlags, expression.right, expression, context, lenient)) {
                    return false;
                }
                // A non-empty string compared with a bound column of one of the types below is
                // converted at bind time, replacing the literal in the expression.
                if ((expression.left instanceof ColumnBinding) && (expression.right instanceof String)
                        && ((String) expression.right).length() > 0) {
                    // 91, 92, 93: java.sql.Types DATE, TIME and TIMESTAMP
                    switch (((ColumnBinding) expression.left).getSqlType()) {
                        case 91:
                        case 92:
                        case 93:
                            expression.right = Clock.parseDateTime((String) expression.right);
                            break;
                        default:
                            break;
                    }
                }
            } else if (node instanceof UnaryExpression) {
                UnaryExpression unaryOperator = (UnaryExpression) node;
                if (!resolveExpression(tables, visited, bindFlags, unaryOperator.operand, unaryOperator, context,
                        lenient)) {
                    return false;
                }
            } else if (node instanceof ExpressionWrapper) {
                ExpressionWrapper expressionWrapper = (ExpressionWrapper) node;
                if (!resolveExpression(tables, visited, bindFlags, expressionWrapper.inner, expressionWrapper, context,
                        lenient)) {
                    return false;
                }
            } else if (node instanceof ExpressionBase) {
                // An aggregate is legal only in a QueryContext, outside another aggregate and with
                // bit 1 set; its argument is resolved with bit 4 added, so nested aggregates are
                // caught.
                ExpressionBase aggregate = (ExpressionBase) node;
                if (!(context instanceof QueryContext)) {
                    throw SQLState.SQLException(
                            new StringBuffer().append("The aggregate function ").append(node)
                                    .append(" can only be used in SELECT statement.").toString(),
                            270336);
                }
                if ((bindFlags & 4) != 0) {
                    throw SQLState.SQLException(
                            new StringBuffer().append("The aggregate function ").append(aggregate)
                                    .append(" is contained in other aggregate function.").toString(),
                            270336);
                }
                if ((bindFlags & 1) == 0) {
                    throw SQLState.SQLException(new StringBuffer().append("The aggregate function ").append(node)
                            .append(
                                    " can only be used in select-list, HAVING clause, and ORDER BY clause of SELECT statement.")
                            .toString(), 270336);
                }
                if (!resolveExpression(tables, visited, bindFlags | 4, aggregate.getArgument(), aggregate, context,
                        lenient)) {
                    return false;
                }
                // Aggregate type 3 also depends on the enclosing scope.
                if (aggregate.getAggregateType() == 3) {
                    addIfMissing(tables, -2147483543);
                }
                // Every aggregate adds -2147483548, which collectOperandFlags checks to find
                // select items that contain one.
                addIfMissing(tables, -2147483548);
                QueryContext queryContext = (QueryContext) context;
                if (queryContext.columnIndex == null) {
                    queryContext.columnIndex = new ObjectArrayList();
                }
                // Aggregates are kept once per context. When columnIndex already has a match and
                // parent's reference can be switched to it, the new one is dropped; otherwise it
                // is appended, also when the switch fails.
                int existing = queryContext.columnIndex.indexOf(aggregate);
                if (existing < 0
                        || !replaceReference(parent, aggregate, (ExpressionBase) queryContext.columnIndex.get(
                                existing))) {
                    queryContext.columnIndex.add(aggregate);
                }
            } else if (node instanceof SubqueryResult) {
                if (((SubqueryResult) node).cached) {
                    addIfMissing(tables, -2147483543);
                }
            } else if (node instanceof CachedExpression) {
                // A cached expression contributes the dependencies of the expression it wraps.
                CachedExpression cachedResultExpr = (CachedExpression) node;
                if (!resolveExpression(tables, visited, bindFlags, cachedResultExpr.getExpression(), cachedResultExpr,
                        context, lenient)) {
                    return false;
                }
            }
        } else if (node instanceof Object[]) {
            // Array elements keep the caller's parent, so an aggregate held directly in the array
            // is swapped inside that array's owner.
            Object[] objArr = (Object[]) node;
            for (int i = 0; i < objArr.length; i++) {
                if (!resolveExpression(tables, visited, bindFlags, objArr[i], parent, context, lenient)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resolves operand index of list, an Object array or ObjectArrayList, and returns its
     * normalised dependency array. With bit 1 set, a select-list item that contains an aggregate
     * is flagged in nulls. It is then resolved a second time with bit 2, so its column references
     * outside the aggregate reach the lookup list.
     */
    private static int[] collectOperandFlags(Object list, int index, PlanContext context, int bindFlags)
            throws SQLException {
        Object operand;
        if (list instanceof Object[]) {
            operand = ((Object[]) list)[index];
        } else {
            operand = ((ObjectArrayList) list).get(index);
        }
        IntList tables = new IntList(context.cursors.length);
        resolveExpression(tables, null, bindFlags, operand, list, context, false);
        if ((bindFlags & 1) != 0 && tables.removeValue(-2147483548)) {
            QueryContext queryContext = (QueryContext) context;
            // queryContext.values is the select list; only its own items are flagged, not items of
            // other lists.
            if (queryContext.values == list) {
                queryContext.nulls[index] = true;
                resolveExpression(tables, null, bindFlags | 2, operand, list, context, false);
            }
        }
        return finalizeFlags(tables);
    }

    /**
     * Normalises a dependency list into a sorted array. The variable marker -2147483546 and the
     * outer marker -2147483543 are noted and removed, and -2147483544 is dropped when other
     * entries accompany it. An outer marker then replaces every other entry, an empty list gets
     * -2147483545, and the variable marker is put back. Example: {3, -2147483546, 1} becomes
     * {-2147483546, 1, 3}; {1, -2147483543, 2} becomes {-2147483543}; {} becomes {-2147483545}.
     */
    public static final int[] finalizeFlags(IntList tables) {
        boolean hadVariables = tables.removeValue(-2147483546);
        tables.remove(-2147483545);
        if (tables.size() > 1) {
            tables.remove(-2147483544);
        }
        boolean hadOuterReference = tables.removeValue(-2147483543);
        if (hadOuterReference) {
            tables.clear();
        }
        if (hadOuterReference) {
            addIfMissing(tables, -2147483543);
        }
        if (tables.size() == 0) {
            addIfMissing(tables, -2147483545);
        }
        if (hadVariables) {
            addIfMissing(tables, -2147483546);
        }
        // The markers are the smallest ints in use, so after sorting they come before every cursor
        // index, which is where callers test for them.
        int[] result = tables.toArray();
        ByteArrays.sort(result);
        return result;
    }

    // Returns the single non-negative index shared by all entries, or -1 if there is none or several.
    public static final int commonIndex(int[] indexes) {
        // Requires at least one entry. Trace: {-2147483546, 2, 2} gives 2, since a negative start
        // is replaced by the first differing entry; {1, 2} gives -1; {1, -5} gives 1, because
        // negative entries after a real index are ignored; {-2147483545} gives -1.
        int common = indexes[0];
        for (int i = 1; i < indexes.length; i++) {
            if (common != indexes[i]) {
                if (common < 0) {
                    common = indexes[i];
                } else if (indexes[i] >= 0) {
                    return -1;
                }
            }
        }
        return common < 0 ? -1 : common;
    }

    /**
     * Decides, from a condition's operator code and operands and from connection settings, whether
     * createNodeInfo analyses its operands and whether createPlan keeps a single-cursor condition
     * in row 0. A fixed set of codes always qualifies. Codes 40 and 41 need a null first element
     * in their right-hand array. Code 38 needs a null third element with either five elements and
     * a non-negative fifth, or seven elements.
     */
    private static boolean canSkipEvaluation(Expression expression, PlanContext context) throws SQLException {
        if (expression.operator == 37 || expression.operator == 30 || expression.operator == 32
                || expression.operator == 33 || expression.operator == 34 || expression.operator == 35
                || (expression.operator == 41 && ((Object[]) expression.right)[0] == null)
                || (expression.operator == 40 && ((Object[]) expression.right)[0] == null)
                || (expression.operator == 38
                        && ((Object[]) expression.right)[2] == null
                        && (((Object[]) expression.right).length == 5
                                && ((Number) ((Object[]) expression.right)[4]).intValue() >= 0
                                || ((Object[]) expression.right).length == 7))) {
            return true;
        }
        // Codes 98 and 95 qualify only at transaction isolation 0 or 1; code 95 additionally needs
        // settings.enabled or a mode other than 2, and code 98 never qualifies in mode 8.
        if (expression.operator != 98 || context.owner.settings.mode != 8) {
            return (expression.operator == 98 || expression.operator == 95)
                    && (context.owner.connection.getTransactionIsolation() == 0
                            || context.owner.connection.getTransactionIsolation() == 1)
                    && (expression.operator == 98 || context.owner.settings.enabled
                            || context.owner.settings.mode != 2);
        }
        return false;
    }

    private static final int SECONDARY_BIND_FLAG = 8;

    /**
     * Reorders the cursors of a multi-cursor query by weight, lower first, and rewrites the
     * SlotPair infos and conditions to match. Cursors linked by two-operand equality conditions
     * are grouped, constants are pushed through those groups, and each condition lowers or raises
     * the weights of the cursors it touches. When the resulting ranking differs from the current
     * order, the indexes in prods, the join order and the cursor array are all permuted by
     * rankMap.
     */
    private static void orderJoinPairs(final PlanContext ctx, final ObjectArrayList conditions,
            final ObjectArrayList prods, final int bindFlags) throws SQLException {
        if (ctx.cursors.length <= 1 || !(ctx instanceof QueryContext)) {
            return;
        }
        final Operator[] productItems = ctx.cursors;
        final int numItems = productItems.length;
        // Lower weights place a cursor earlier in the join order.
        int[] weights = new int[numItems];
        for (int i = 0; i < numItems; i++) {
            // The base keeps the original order among otherwise equal cursors. Example: a
            // TableScan at 0 gets 599920000, a plain cursor at 1 gets 600000001, and a ResultRow
            // at 2 with 5000 rows gets 600000007.
            weights[i] = 600000000 + i;
            if (productItems[i] instanceof TableScan) {
                weights[i] -= 80000;
            } else if (productItems[i] instanceof ResultRow) {
                weights[i] += ((ResultRow) productItems[i]).countRows(false) / 1000;
            }
        }
        boolean hasLinks = false;
        ObjectMap columnPrds1 = null;
        for (int i = 0; i < prods.size(); i++) {
            // First pass: only conditions that span two cursors, have two operands each keyed on a
            // single index and use operator 37 are grouped; any multi-cursor condition with key
            // lists sets hasLinks.
            final SlotPair node = (SlotPair) prods.get(i);
            if (node.keyLists == null) {
                continue;
            }
            int assignBase = 0;
            // A leading variable marker is skipped, so assignBase points at the first real entry.
            if (node.indexes[assignBase] == -2147483546) {
                assignBase = 1;
            }
            if (node.indexes[assignBase] < 0) {
                continue;
            }
            if (assignBase == node.indexes.length - 1) {
                continue;
            }
            hasLinks = true;
            if ((node.indexes.length - assignBase != 2) || (node.objects.length != 2)
                    || (node.keyLists[0].length != 1) || (node.keyLists[1].length != 1)
                    || !(conditions.get(i) instanceof Expression)) {
                continue;
            }
            if (((Expression) conditions.get(i)).opCode != 37) {
                continue;
            }
            if (columnPrds1 == null) {
                columnPrds1 = new ObjectMap(10, true);
            }
            // columnPrds1 maps an operand label to the set of condition positions linking it.
            // Labels joined through any chain of such conditions share one IntList object.
            IntList grp1 = (IntList) columnPrds1.get(node.labels[0]);
            final IntList grp2 = (IntList) columnPrds1.get(node.labels[1]);
            IntList mergedGroup;
            // Union of label groups. Equal groups, including both absent, share one list, created
            // when needed. One absent label joins the other's group. Two different groups are
            // merged into grp2, and every key mapped to grp1 is redirected. Example: a = b then b
            // = c leave a, b and c mapped to one list holding both condition positions.
            if (grp1 == grp2) {
                mergedGroup = grp1;
                if (mergedGroup == null) {
                    mergedGroup = new IntList();
                    columnPrds1.put(node.labels[0], mergedGroup);
                    columnPrds1.put(node.labels[1], mergedGroup);
                }
            } else if (grp1 == null) {
                mergedGroup = grp2;
                columnPrds1.put(node.labels[0], mergedGroup);
            } else if (grp2 == null) {
                mergedGroup = grp1;
                columnPrds1.put(node.labels[1], mergedGroup);
            } else {

                mergedGroup = grp2;
                columnPrds1.put(node.labels[0], mergedGroup);
                mergedGroup.addAll(grp1);
                final Object[] keys = columnPrds1.keys();
                for (int k = 0; k < keys.length; k++) {
                    if (columnPrds1.get(keys[k]) == grp1) {
                        columnPrds1.put(keys[k], mergedGroup);
                    }
                }
            }

            mergedGroup.add(i);
        }
        if (columnPrds1 != null) {
            // Second pass: a condition on one cursor that compares that cursor's operand with a
            // cursor-free operand, such as col = 5, supplies a value that is pushed into each
            // grouped condition reaching its label.
            for (int i = 0; i < prods.size(); i++) {
                final SlotPair node = (SlotPair) prods.get(i);
                if (node.keyLists == null) {
                    continue;
                }
                int assignBase = 0;
                if (node.indexes[assignBase] == -2147483546) {
                    assignBase = 1;
                }
                if (node.indexes[assignBase] < 0) {
                    continue;
                }
                if (assignBase != node.indexes.length - 1) {
                    continue;
                }
                if ((node.objects.length != 2) || (node.keyLists[0].length != 1) || (node.keyLists[1].length != 1)
                        || (node.keyLists[0][0] < 0 && node.keyLists[1][0] < 0)
                        || (node.keyLists[0][0] >= 0 && node.keyLists[1][0] >= 0)
                        || !(conditions.get(i) instanceof Expression)) {
                    continue;
                }
                if (((Expression) conditions.get(i)).opCode != 37) {
                    continue;
                }
                // A ParamBatch on the right side is not used as a value to push.
                if ((conditions.get(i) instanceof FilterCondition) && (((FilterCondition) conditions.get(i)).right instanceof ParamBatch)) {
                    continue;
                }

                Object colVal = null;
                final ObjectMap grouped = new ObjectMap(10, true);
                IntList other = null;
                // take removes the label's group from the map, so each group is consumed by at
                // most one constant; colVal is the cursor-free operand on the other side.
                if (node.keyLists[0][0] >= 0) {
                    other = (IntList) columnPrds1.take(node.labels[0]);
                    if (other != null) {
                        final Expression cn = (Expression) conditions.get(i);
                        colVal = cn.right;
                        grouped.put(node.labels[0], cn);
                    }
                } else {
                    other = (IntList) columnPrds1.take(node.labels[1]);
                    if (other != null) {
                        final Expression cn = (Expression) conditions.get(i);
                        colVal = cn.left;
                        grouped.put(node.labels[1], cn);
                    }
                }
                if (other != null) {
                    for (int j = 0; j < other.size(); j++) {
                        final int conPos = other.get(j);
                        final Expression cn = (Expression) conditions.get(conPos);
                        final SlotPair cNode = (SlotPair) prods.get(conPos);
                        // A grouped condition touching a label already reached gets the constant
                        // in place of that side. Its info is rebuilt and the scan restarts at j =
                        // -1, because the removal may make earlier entries reachable. Example:
                        // with x = 5 and the group x = y, y = z, x = y becomes 5 = y, then y = z
                        // becomes 5 = z.
                        if (grouped.get(cNode.labels[0]) != null) {
                            grouped.put(cNode.labels[1], cn);
                            cn.left = colVal;
                        } else if (grouped.get(cNode.labels[1]) != null) {
                            grouped.put(cNode.labels[0], cn);
                            cn.right = colVal;
                        } else {
                            continue;
                        }
                        // The rebuilt info reflects that one side is now a constant, so the
                        // condition may now belong to a single cursor.
                        prods.set(conPos,
                                QueryExecutor.createNodeInfo(ctx, conditions.get(conPos),
                                        QueryExecutor.collectOperandFlags(conditions, conPos, ctx, 0), bindFlags));
                        other.removeAt(j);
                        j = -1;
                    }
                    // An emptied group is removed under every key that still points to it.
                    if (other.size() == 0) {
                        final Object[] keys = columnPrds1.keys();
                        for (int k = 0; k < keys.length; k++) {
                            if (columnPrds1.get(keys[k]) == other) {
                                columnPrds1.take(keys[k]);
                            }
                        }
                    }
                }
            }
        }
        // Third pass: pruned marks cursors that already received the large penalty, conditionsPrds
        // collects grouped condition positions, and comparePrds[c] lists the cursors linked to
        // cursor c.
        final boolean[] pruned = new boolean[numItems];
        IntList conditionsPrds = hasLinks ? new IntList() : null;
        IntList[] comparePrds = hasLinks ? new IntList[numItems] : null;
        ObjectArrayList groups1 = columnPrds1 == null ? null : new ObjectArrayList();
        IntList[] columnPrds = null;
        if (columnPrds1 != null) {
            if (columnPrds1.size() > 0) {
                final Object[] keys = columnPrds1.keys();
                for (int i = 0; i < keys.length; i++) {
                    final IntList grp = (IntList) columnPrds1.get(keys[i]);
                    if (groups1.find(grp) < 0) {
                        groups1.add(grp);
                    }
                }
            }
            // For each distinct group, every condition is weighed with a per-group lowerPrds, so a
            // keyed cursor gets the -50 bonus once per group. columnPrds[i] collects the real
            // cursors the group spans, and each of those cursors then lists all of them as linked.
            columnPrds = new IntList[groups1.size()];
            for (int i = 0; i < columnPrds.length; i++) {
                columnPrds[i] = new IntList();
                final IntList group = (IntList) groups1.get(i);
                final boolean[] lowerPrds = new boolean[numItems];
                for (int j = 0; j < group.size(); j++) {
                    final int prd = group.get(j);
                    QueryExecutor.penalizeNode(weights, pruned, lowerPrds, comparePrds, conditions, prods, prd);
                    conditionsPrds.add(prd);
                    final SlotPair cp = (SlotPair) prods.get(prd);
                    for (int k = 0; k < cp.indexes.length; k++) {
                        if (cp.indexes[k] < 0) {
                            continue;
                        }
                        if (columnPrds[i].indexOf(cp.indexes[k]) >= 0) {
                            continue;
                        }
                        columnPrds[i].add(cp.indexes[k]);
                    }
                }

                for (int k = 0; k < columnPrds[i].size(); k++) {
                    final int ec = columnPrds[i].get(k);
                    if (comparePrds[ec] == null) {
                        comparePrds[ec] = new IntList();
                    }
                    comparePrds[ec].addAll(columnPrds[i]);
                }
            }
        }
        // Conditions outside every group are weighed individually with lowerPrds null, which also
        // records their cursor links.
        for (int i = 0; i < prods.size(); i++) {
            if (conditionsPrds == null || conditionsPrds.indexOf(i) < 0) {
                QueryExecutor.penalizeNode(weights, pruned, null, comparePrds, conditions, prods, i);
            }
        }
        if (comparePrds != null) {
            // penalizeSuccessors runs once per position except the last, each time on the weights
            // as they stand.
            for (int i = 0; i < numItems - 1; i++) {
                QueryExecutor.penalizeSuccessors(i, weights, comparePrds);
            }
        }
        // Cursors are bucketed by weight; when two share a weight, weights is replaced by the
        // distinct keys so each bucket is visited once below.
        final IntMultiMap impactedCursors = new IntMultiMap(numItems);
        for (int i = 0; i < numItems; i++) {
            impactedCursors.put(weights[i], i);
        }
        if (impactedCursors.keyCount() != numItems) {
            weights = impactedCursors.keys();
        }
        ByteArrays.sort(weights);
        final int[] rankMap = new int[numItems];
        boolean permutated = false;
        int rank = 0;
        int[] indices;
        // rank numbers cursors in ascending weight, keeping bucket order within equal weights, and
        // rankMap[c] is cursor c's new position. When every cursor keeps its place nothing is
        // rewritten.
        for (int i = 0; i < weights.length; i++) {
            indices = impactedCursors.get(weights[i]);
            for (int j = 0; j < indices.length; j++) {
                if (indices[j] != rank) {
                    permutated = true;
                }
                rankMap[indices[j]] = rank;
                rank++;
            }
        }

        if (!permutated) {
            return;
        }
        final QueryContext context = (QueryContext) ctx;
        // After a permutation each group is re-anchored on moreRight, its lowest-ranked cursor. A
        // condition holding moreRight at any position but the first supplies moreLeft, its operand
        // on moreRight's key side, and leaves the group together with its cursors. Remaining
        // conditions that touch a cursor no longer in the set get moreLeft in place of that side
        // and are re-analysed.
        if (columnPrds1 != null) {
            for (int i = 0; i < columnPrds.length; i++) {
                int moreRight = -1;
                for (int j = 0; j < columnPrds[i].size(); j++) {
                    final int col1 = columnPrds[i].get(j);
                    if (moreRight < 0 || rankMap[moreRight] > rankMap[col1]) {
                        moreRight = col1;
                    }
                }
                final IntList group = (IntList) groups1.get(i);
                Object moreLeft = null;
                for (int j = 0; j < group.size(); j++) {
                    final int prd = group.get(j);
                    final SlotPair sp = (SlotPair) prods.get(prd);
                    // indexOf > 0 excludes conditions that hold moreRight at their first position.
                    if (ArrayUtils.indexOf(sp.indexes, moreRight) > 0) {
                        final Expression cn = (Expression) conditions.get(prd);
                        if (sp.keyLists[0][0] == moreRight) {
                            moreLeft = cn.left;
                        } else {
                            moreLeft = cn.right;
                        }
                        for (int k = 0; k < sp.indexes.length; k++) {
                            if (sp.indexes[k] < 0) {
                                continue;
                            }
                            columnPrds[i].removeValue(sp.indexes[k]);
                        }
                        group.removeAt(j);
                        j--;
                    }
                }
                if (moreLeft != null) {
                    for (int j = 0; j < group.size(); j++) {
                        final int prd = group.get(j);
                        final SlotPair sp = (SlotPair) prods.get(prd);
                        final Expression cn = (Expression) conditions.get(prd);
                        if (!columnPrds[i].contains(sp.keyLists[0][0])
                                || !columnPrds[i].contains(sp.keyLists[1][0])) {
                            if (columnPrds[i].contains(sp.keyLists[1][0])) {
                                cn.left = moreLeft;
                                columnPrds[i].removeValue(sp.keyLists[1][0]);
                            } else {
                                cn.right = moreLeft;
                                columnPrds[i].removeValue(sp.keyLists[0][0]);
                            }
                            prods.set(prd,
                                    QueryExecutor.createNodeInfo(ctx, conditions.get(prd),
                                            QueryExecutor.collectOperandFlags(conditions, prd, ctx, 0), bindFlags));
                            group.removeAt(j);
                            j = -1;
                        }
                    }
                }
            }
        }
        // Index lists and key lists are mapped through rankMap and re-sorted, so they stay
        // ascending in the new numbering.
        for (int i = 0; i < prods.size(); i++) {
            final SlotPair node = (SlotPair) prods.get(i);
            ByteArrays.remapRange(node.indexes, 0, node.indexes.length, rankMap);
            ByteArrays.sort(node.indexes);
            ByteArrays.remapAll(node.keyLists, rankMap);
            ByteArrays.sortRows(node.keyLists);
        }

        // The join order is permuted with the same map, so it stays aligned with the cursor array.
        context.joinOrder.applyOrder(rankMap);
        // rankMap maps old positions to new ones, so cursor i is written to temp[rankMap[i]].
        // Example: rankMap {2, 0, 1} moves cursor 0 to slot 2, cursor 1 to slot 0 and cursor 2 to
        // slot 1.
        final Operator[] temp = new Operator[numItems];
        for (int i = 0; i < numItems; i++) {
            temp[rankMap[i]] = context.cursors[i];
        }
        for (int i = 0; i < numItems; i++) {
            context.cursors[i] = temp[i];
        }
    }

    /**
     * Adjusts weights for condition prd. A single-cursor condition not comparing the cursor with
     * itself lowers it by 200 and, for the first operand the cursor serves, by an amount set by
     * operator and flag; a cursor's first hit also adds 200000000 and marks it pruned. A
     * self-comparison lowers it by 100 only. A multi-cursor condition records its links when
     * lowerPrds is null and, per served operand, lowers that cursor by 50 and applies the same
     * one-time addition.
     */
    private static void penalizeNode(final int[] weights, final boolean[] pruned, final boolean[] lowerPrds,
            final IntList[] comparePrds, final ObjectArrayList conditions, final ObjectArrayList prods, final int prd) {
        final SlotPair node = (SlotPair) prods.get(prd);
        if (node.keyLists == null) {
            return;
        }
        int assignBase = 0;
        if (node.indexes[assignBase] == -2147483546) {
            assignBase = 1;
        }
        if (node.indexes[assignBase] < 0) {
            return;
        }
        if (assignBase == node.indexes.length - 1) {
            final int column = node.indexes[assignBase];
            if ((node.keyLists.length != 2)
                    || !(ArrayUtils.indexOf(node.keyLists[0], column) >= 0)
                    || !(ArrayUtils.indexOf(node.keyLists[1], column) >= 0)) {
                weights[column] -= 200;
                for (int i = 0; i < node.labels.length; i++) {
                    if (node.flags[i] > 0) {
                        // Worked example: operator 37 with flag 2 subtracts 10000 + 4000 = 14000.
                        // Starting from 600000001 with the 200 already taken, a first hit yields
                        // 600000001 - 200 - 14000 + 200000000 = 799985801, placing the served
                        // cursor after unserved ones.
                        int c = 10000;
                        if (conditions.get(prd) instanceof Expression) {
                            switch (((Expression) conditions.get(prd)).opCode) {
                            case 37:
                            case 30:
                                break;
                            case 38:
                                c = 9000;
                                break;
                            case 40:
                                c = 8000;
                                break;
                            default:
                                c = 5000;
                                break;
                            }
                        }
                        switch (node.flags[i]) {
                        case 4:
                            c += 2000;
                            break;
                        case 3:
                            c += 3000;
                            break;
                        case 2:
                            c += 4000;
                            break;
                        default:
                            break;
                        }
                        weights[column] -= c;
                        if (!pruned[column]) {
                            weights[column] += 200000000;
                            pruned[column] = true;
                        }
                        break;
                    }
                }
                return;
            }
            weights[column] -= 100;
            return;
        }
        for (int i = assignBase; i < node.indexes.length; i++) {
            final int j = node.indexes[i];
            if (lowerPrds == null) {
                if (comparePrds[j] == null) {
                    comparePrds[j] = new IntList();
                }
                // Every cursor of the condition lists all of its cursors from assignBase, itself
                // included; penalizeSuccessors skips the self entry.
                comparePrds[j].addFrom(0, node.indexes, assignBase, node.indexes.length - assignBase);
            }
        }
        for (int i = 0; i < node.flags.length; i++) {
            int keyBase = 0;
            if (node.keyLists[i][keyBase] == -2147483546) {
                keyBase = 1;
            }
            if (node.flags[i] <= 0) {
                continue;
            }
            final int column = node.keyLists[i][keyBase];
            // With a per-group lowerPrds, the 50 bonus is given once per cursor and group.
            if ((lowerPrds == null) || !lowerPrds[column]) {
                weights[column] -= 50;
                if (lowerPrds != null) {
                    lowerPrds[column] = true;
                }
            }
            if (!pruned[column]) {
                weights[column] += 200000000;
                pruned[column] = true;
            }
        }

    }

    /**
     * Walks the cursors in ascending weight and lowers each, up to and including the index-th in
     * that order, by 300. That cursor also lowers each linked cursor in comparePrds by 30, once
     * per occurrence in its list. Example: for index 0 only the lightest cursor loses 300, and its
     * neighbours lose 30 each.
     */
    private static final void penalizeSuccessors(final int index, final int[] weights, final IntList[] comparePrds) {
        final IntMultiMap lowerPrdsGroups = new IntMultiMap(weights.length);
        for (int i = 0; i < weights.length; i++) {
            lowerPrdsGroups.put(weights[i], i);
        }
        final int[] t = lowerPrdsGroups.keys();
        ByteArrays.sort(t);
        int cnt = 0;
        for (int i = 0; i < t.length; i++) {
            final int[] indices = lowerPrdsGroups.get(t[i]);
            for (int j = 0; j < indices.length; j++) {
                weights[indices[j]] -= 300;
                if (cnt == index) {
                    if (comparePrds[indices[j]] != null) {
                        for (int k = 0; k < comparePrds[indices[j]].size(); k++) {
                            if (indices[j] == comparePrds[indices[j]].get(k)) {
                                continue;
                            }
                            weights[comparePrds[indices[j]].get(k)] -= 30;
                        }
                    }

                    return;
                }
                cnt++;
            }
        }
    }

    /**
     * Builds the SlotPair for condition prd: indexes is its dependency array, objects its
     * operands, keyLists each operand's own dependencies, labels their printed form and flags what
     * the operand's cursor reported from bindParam. An Expression that canSkipEvaluation rejects
     * keeps only indexes, and callers skip a null keyLists. Any other condition is treated as a
     * single operand with operator code 37.
     */
    private static SlotPair createNodeInfo(final PlanContext context, final Object prd, final int[] colRef,
            final int assign) throws SQLException {
        final SlotPair node = new SlotPair();
        node.indexes = colRef;
        int keyBase = 0;
        int opCode = 0;
        if (prd instanceof Expression) {
            final Expression p1 = (Expression) prd;
            if (!QueryExecutor.canSkipEvaluation(p1, context)) {
                // keyLists stays null on this early return.
                return node;
            }
            node.objects = new Object[] { p1.left, p1.right };
            opCode = p1.opCode;
            if (node.indexes[0] == -2147483546) {
                keyBase = 1;
            }
        } else {
            node.objects = new Object[] { prd };
            opCode = 37;
        }
        node.keyLists = new int[node.objects.length][];
        node.labels = new String[node.objects.length];
        node.flags = new int[node.objects.length];
        for (int i = 0; i < node.objects.length; i++) {
            node.keyLists[i] = QueryExecutor.collectOperandFlags(node.objects, i, context, 0);
        }
        // Labels and bind flags are only computed when the two operands do not end on the same cursor.
        if (node.keyLists.length != 2 || node.keyLists[0][node.keyLists[0].length - 1]
                != node.keyLists[1][node.keyLists[1].length - 1]) {
            for (int i = 0; i < node.objects.length; i++) {
                // Only an operand whose dependencies reduce to one real cursor gets a label and
                // flag; a cursor-free or multi-cursor operand keeps null and 0.
                final int col = QueryExecutor.commonIndex(node.keyLists[i]);
                if ((col < 0) || (col >= context.cursors.length)) {
                    continue;
                }
                // The cursor's alias is cleared only while the operand is printed and is restored
                // right after.
                final String alias = context.cursors[col].getAlias();
                if (alias != null) {
                    context.cursors[col].setAlias(null);
                }
                node.labels[i] = Converter.appendValue(new StringBuffer(), node.objects[i]).toString();
                if (alias != null) {
                    context.cursors[col].setAlias(alias);
                }
                final BindContext bindInfo = context.owner.bindContext;
                // The operand and bind context reach bindParam only when assign is nonzero, a
                // variable leads the indexes or the estimate exceeds 60000; otherwise the cursor
                // receives null.
                node.flags[i] = context.cursors[col].bindParam(opCode, node.labels[i],
                        assign == 0 && keyBase == 0 && bindInfo.estimate <= 60000 ? null
                                : new Object[] { node.objects[i], bindInfo });
            }
        }
        return node;
    }

    /**
     * Analyses each condition, lets every cursor see the full set through resolveJoin, optionally
     * reorders cursors, and files each condition position into assignSets or entrySets at
     * [event2][event]. event is the last cursor needed; event2 is one past the cursor before it,
     * or 0 for a single-cursor condition. Example: cursors {0, 2} go to [1][2], cursor {1} to
     * [0][1]. Cursor-free conditions go to leadSet. Returns true when any condition depended on a
     * variable.
     */
    private static boolean assignColumnGroups(final PlanContext planContext, final ObjectArrayList conditions,
            final IntList leadSet, final IntList[][] assignSets, final IntList[][] entrySets, final boolean columnSwitch,
            final int assign) throws SQLException {
        boolean func = false;
        int assign2 = assign;
        if (planContext.cursors.length > 1) {
            // With several cursors bit 1 is forced into the value handed to createNodeInfo and
            // resolveJoin.
            assign2 |= 1;
        }
        final ObjectArrayList prds = new ObjectArrayList(conditions.size());
        for (int i = 0; i < conditions.size(); i++) {
            prds.add(QueryExecutor.createNodeInfo(planContext, conditions.get(i),
                    QueryExecutor.collectOperandFlags(conditions, i, planContext, 0), assign2));
        }
        final int count = planContext.cursors.length;
        for (int i = 0; i < count; i++) {
            // Cursors see the conditions before any reordering, with indexes in the original
            // numbering.
            planContext.cursors[i].resolveJoin(i, conditions, prds, assign2,
                    planContext.owner.bindContext.strict);
        }
        if (columnSwitch) {
            QueryExecutor.orderJoinPairs(planContext, conditions, prds, assign2);
        }
        for (int i = 0; i < count; i++) {
            assignSets[i] = IntList.createArray(count, prds.size());
            entrySets[i] = IntList.createArray(count, prds.size());
        }
        for (int i = 0; i < prds.size(); i++) {
            int keyBase = 0;
            final SlotPair c = (SlotPair) prds.get(i);
            int j = 0;
            if (c.indexes[0] == -2147483546) {
                func = true;
                j = 1;
            }
            // The marker -2147483544 maps to cursor 0, and -2147483543 to the last cursor, or to
            // the last two when there are several, which also changes event2.
            if (c.indexes[j] == -2147483544) {
                c.indexes[j] = 0;
            } else if (c.indexes[j] == -2147483543) {
                if (count == 1) {
                    c.indexes[j] = count - 1;
                } else {
                    c.indexes = new int[] { count - 2, count - 1 };
                }
            }
            if (c.indexes[j] == -2147483545) {
                leadSet.add(i);
            } else {
                // event2 stays 0 for a single-cursor condition; such a condition whose operands
                // end on different entries is dropped when that cursor is a FilterOperator
                // reporting canSkipRow for it.
                final int event = c.indexes[c.indexes.length - 1];
                int event2 = 0;
                if (c.indexes.length - 1 > j) {
                    event2 = c.indexes[c.indexes.length - 2] + 1;
                } else if ((planContext.cursors[event] instanceof FilterOperator) && (c.keyLists != null)
                        && (c.objects.length == 2)
                        && (c.keyLists[0][c.keyLists[0].length - 1] != c.keyLists[1][c.keyLists[1].length - 1])
                        && ((FilterOperator) planContext.cursors[event])
                                .canSkipRow((Expression) conditions.get(i))) {
                    continue;
                }
                if (c.keyLists != null) {
                    // A one-operand condition served by its cursor becomes a FilterCondition
                    // comparing it with TRUE under operator 37, unless it already is one.
                    if (c.flags.length == 1) {
                        if (c.flags[0] > 0) {
                            keyBase = 1;
                            if (c.objects[0] instanceof FilterCondition) {
                                conditions.set(i, c.objects[0]);
                            } else {
                                conditions.set(i,
                                        new FilterCondition(0, 37, c.objects[0], Boolean.TRUE, c.labels[0], assign2));
                            }
                        }
                    } else {
                        final Expression p = (Expression) conditions.get(i);
                        // For two operands on different cursors, the side served on the event
                        // cursor becomes the keyed one. The left side wraps the condition as it
                        // is; the right side first calls p.negate() and then wraps it. Either way
                        // keyBase routes the position to entrySets.
                        if (c.keyLists[0][c.keyLists[0].length - 1] != c.keyLists[1][c.keyLists[1].length - 1]) {
                            if ((c.flags[0] > 0) && (c.keyLists[0][c.keyLists[0].length - 1] == event)) {
                                keyBase = 1;
                                if (p instanceof FilterCondition) {
                                    conditions.set(i, p);
                                } else {
                                    conditions.set(i, new FilterCondition(0, p.opCode, p.left, p.right, c.labels[0],
                                            assign2));
                                }
                            } else if ((c.flags[1] > 0) && (c.keyLists[1][c.keyLists[1].length - 1] == event)) {
                                keyBase = 1;
                                p.negate();
                                conditions.set(i,
                                        new FilterCondition(0, p.opCode, p.left, p.right, c.labels[1], assign2));
                            }
                        }
                    }
                }
                if (keyBase != 0) {
                    // entrySets receives keyed conditions and assignSets the rest, at the same
                    // coordinates.
                    entrySets[event2][event].add(i);
                } else {
                    assignSets[event2][event].add(i);
                }
            }
        }
        return func;
    }

    private static final int DEFAULT_SIZE = 8;

    // -----------------------------------------------------------------
    // Condition & dependency analysis
    // -----------------------------------------------------------------

    /**
     * Builds the per-node condition matrices of a query plan.
     */
    protected static ConnectionInfo createPlan(ObjectArrayList conditions, PlanContext ctx,
                                             boolean hasRightJoin, int joinLevel)
            throws SQLException
    {
        // The matrices are indexed [event2][event] as assignColumnGroups fills them.
        int n = ctx.cursors.length;
        ConnectionInfo plan = new ConnectionInfo();
        // Both matrices are allocated even for an empty or constant condition list, so
        // rowConditions[i] and indexConditions[i] exist for every i.
        plan.rowConditions = new int[n][n][];
        plan.indexConditions = new int[n][n][];

        // No conditions, or a single constant condition
        if (conditions == null || conditions.size() == 0) {
            // No conditions leave every cell empty.
            return plan;
        }
        if (conditions.size() == 1 && conditions.get(0) instanceof Boolean) {
            // A lone Boolean constant only sets alwaysFalse: false gives true, true gives false.
            plan.alwaysFalse = !((Boolean) conditions.get(0)).booleanValue();
            return plan;
        }

        // Build the condition lists of every node pair
        IntList usedConditions = new IntList(conditions.size());
        IntList[][] univariateConditions = new IntList[n][];
        IntList[][] multivariateConditions = new IntList[n][];
        plan.groups = assignColumnGroups(ctx, conditions, usedConditions,
                                     univariateConditions, multivariateConditions,
                                     hasRightJoin, joinLevel);

        // Move conditions that can't be kept on the first node to their own node
        for (int i = 1; i < n; i++) {
            if (univariateConditions[0][i] != null) {
                IntList constConds = univariateConditions[0][i];
                for (int j = constConds.size() - 1; j >= 0; j--) {
                    int idx = constConds.get(j);
                    Object obj = conditions.get(idx);
                    if (!(obj instanceof Expression)
                            || !canSkipEvaluation((Expression) obj, ctx)) {
                        constConds.removeAt(j);
                        if (univariateConditions[i][i] == null) {
                            univariateConditions[i][i] = new IntList(5);
                        }
                        univariateConditions[i][i].add(idx);
                    }
                }
            }
        }

        // Positions stored in the matrices index this array.
        plan.conditions = conditions.toArray();

        if (usedConditions.size() > 0) {
            // Cursor-free conditions are kept only when there is at least one.
            plan.usedConditions = usedConditions.toArray();
        }

        for (int i = 0; i < n; i++) {
            plan.rowConditions[i] = IntList.toArrays(univariateConditions[i]);
            plan.indexConditions[i] = IntList.toArrays(multivariateConditions[i]);
        }
        return plan;
    }

    // -----------------------------------------------------------------
    // Cartesian join loops
    // -----------------------------------------------------------------

    /**
     * Fills the row lists of the nodes in the given sequence order.
     *
     * Stops as soon as a node produces an empty row list.
     */
    private static void fillChain(RowIdList[][] lists, int seqIdx, ConnectionInfo plan,
                                         QueryNode[] nodes, EmptyString pool,
                                         int[] columnSequence, int startIndex, BindContext ctx)
            throws SQLException
    {
        // prevIdx is the sequence entry before seqIdx, so fillRange fills each later node's cells
        // from the column after prevIdx up to levelIndex. Example: sequence {0, 1, 2} with seqIdx
        // 1 fills column 1 for nodes 1 and 2.
        int prevIdx = seqIdx <= 0 ? -1 : columnSequence[seqIdx - 1];
        int levelIndex = columnSequence[seqIdx];
        for (int q = seqIdx; q < columnSequence.length; q++) {
            int currColIndex = columnSequence[q];
            fillRange(lists, currColIndex, plan, nodes, pool,
                      prevIdx, levelIndex, startIndex, ctx);
            // An empty cell means no row can match at this level, so filling stops; when a later
            // node is the empty one, the level's diagonal cell is replaced by an empty list so its
            // scan yields nothing.
            if (lists[currColIndex][levelIndex] != null
                    && lists[currColIndex][levelIndex].size() == 0)
            {
                if (currColIndex != levelIndex) {
                    lists[levelIndex][levelIndex] = new BitSetValue(new IntList(0), false, 0);
                }
                return;
            }
        }
    }

    /**
     * Fills the cells (startCol..stopCol] for the given node.
     */
    private static void fillRange(RowIdList[][] lists, int colIdx, ConnectionInfo plan,
                                  QueryNode[] nodes, EmptyString pool,
                                  int startCol, int stopCol, int startIndex, BindContext ctx)
            throws SQLException
    {
        // Columns startCol + 1 through stopCol inclusive, with cancellation polled after each
        // cell.
        for (int i = startCol + 1; i <= stopCol; i++) {
            fillCell(lists[colIdx], i, colIdx, nodes[colIdx],
                     plan, startIndex, ctx);
            pool.checkCancel();
        }
    }

    /**
     * Fills the row lists of all nodes from the given level on.
     *
     * When a node produces an empty row list, mode 48 marks the level as
     * empty and stops; mode 53 only stops.
     */
    protected static void fillColumns(RowIdList[][] lists, int startIndex, ConnectionInfo plan,
                               QueryNode[] nodes, EmptyString pool,
                               int mode, int rightJoinCap, BindContext ctx)
            throws SQLException
    {
        // Cell [i][startIndex] is filled for every node from startIndex on, since each cell starts
        // from the cell to its left and adds that column's conditions.
        for (int i = startIndex; i < nodes.length; i++) {
            fillCell(lists[i], startIndex, i, nodes[i],
                     plan, rightJoinCap, ctx);
            pool.checkCancel();
            // Modes other than 48 and 53 go on filling after an empty cell.
            if (lists[i][startIndex] != null
                    && lists[i][startIndex].size() == 0)
            {
                if (i != startIndex && mode == 48) {
                    lists[startIndex][startIndex] = new BitSetValue(
                            new IntList(0), false, 0);
                }
                if (mode == 48 || mode == 53) {
                    return;
                }
            }
        }
    }

    /**
     * Fills a single cell of the matrix: looks up rows through the index
     * conditions, then scans the node for the row conditions.
     */
    private static void fillCell(RowIdList[] lists, int colIdx, int targetColIdx, QueryNode node,
                                 ConnectionInfo plan, int rightJoinCap,
                                 BindContext ctx)
            throws SQLException
    {
        // The cap is a row count scaled by 10000 when small: below 214748 it is multiplied, the
        // largest case giving 2147470000, which still fits in an int. Larger values, such as
        // Integer.MAX_VALUE, are used unchanged, so 100 becomes 1000000 while Integer.MAX_VALUE
        // stays as it is.
        if (rightJoinCap < 214748) {
            rightJoinCap = rightJoinCap * 10000;
        }
        // Start from the row list of the previous cell
        if (colIdx > 0) {
            // Cells of one node accumulate left to right; column 0 starts from null, meaning the
            // node itself is scanned.
            lists[colIdx] = lists[colIdx - 1];
        } else {
            lists[colIdx] = null;
        }
        // Apply index conditions
        int[] paradicIndexes = plan.indexConditions[colIdx][targetColIdx];
        if (paradicIndexes != null) {
            // Several index conditions on an IndexedTable with no prior list are resolved in one
            // findAll call. Otherwise each lookup is combined with the current list by
            // joinOperands, and the lookups stop once the list is empty.
            if (paradicIndexes.length > 1 && lists[colIdx] == null
                    && node instanceof IndexedTable)
            {
                lists[colIdx] = ((IndexedTable) node).findAll(
                        plan.conditions, paradicIndexes, ctx.connectType);
            } else {
                for (int i = 0; i < paradicIndexes.length; i++) {
                    if (lists[colIdx] == null
                            || lists[colIdx].size() != 0)
                    {
                        RowIdList currList = lists[colIdx];
                        lists[colIdx] = node.find(
                                (FilterCondition) plan.conditions[paradicIndexes[i]],
                                ctx.connectType);
                        if (currList != null) {
                            lists[colIdx] = joinOperands(currList,
                                    lists[colIdx]);
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        // Scan the rows for the row conditions
        if (plan.rowConditions[colIdx][targetColIdx] != null
                && (colIdx != targetColIdx || colIdx < plan.rowConditions.length - 1))
        {
            // Row conditions are evaluated by scanning here, except on the last node's diagonal
            // cell, which canAdvance evaluates while iterating; the scan runs over currList when
            // present.
            RowIdList currList = lists[colIdx];
            // Node type 4 collects into an IntList-backed list. Every other type collects into a
            // Bucket-backed one.
            if (node.getType() == 4) {
                lists[colIdx] = new BitSetValue(new IntList(1000), false, 0);
            } else {
                lists[colIdx] = new LobValue(new Bucket(1000), false, 0);
            }
            // Only rows surviving the index lookups are tested, and collection stops at the scaled
            // cap.
            finishCursor(node, currList);
            while (advanceCursor(node, currList, 1)
                    && lists[colIdx].size() < rightJoinCap)
            {
                // continue skips the match test, so hidden rows are never collected unless
                // includeHidden is set.
                if (!ctx.includeHidden
                        && node.isHidden())
                {
                    // Skip hidden records
                    continue;
                }
                if (plan.matches(colIdx, targetColIdx,
                        ctx.connectType, ctx.charset))
                {
                    // The node is added at its current row, so the list records the matched
                    // positions.
                    lists[colIdx].add(node);
                }
            }
        }
    }

    /**
     * Looks up the candidate rows of the first node through its index conditions.
     */
    private static RowIterator firstCandidate(IndexedTable node, ConnectionInfo plan,
                                               int sharedPoolId)
            throws SQLException
    {
        // Returns an iterator over the first node's rows selected by the index conditions of cell
        // [0][0], or null when there are none; one condition uses find, several use findAll.
        int[] paradicIndexes = plan.indexConditions[0][0];
        if (paradicIndexes != null) {
            if (paradicIndexes.length == 1) {
                return node.find(
                        (FilterCondition) plan.conditions[paradicIndexes[0]],
                        sharedPoolId);
            } else if (paradicIndexes.length > 1) {
                return node.findAll(plan.conditions, paradicIndexes,
                                        sharedPoolId);
            }
        }
        return null;
    }

    /**
     * Determines whether the current row of a node is accepted.
     *
     * Hidden rows are rejected unless included; the row conditions of the
     * last node are evaluated here.
     */
    private static boolean canAdvance(int colIdx, int targetColIdx, QueryNode[] nodes,
                           ConnectionInfo plan, RowIterator listCursor,
                           boolean includeHidden, BindContext ctx)
            throws SQLException
    {
        // Hidden rows fail unless includeHidden is set. The row conditions are evaluated here only
        // for the last node's diagonal cell, exactly the cell fillCell leaves unscanned.
        return ((includeHidden
                  || !nodes[targetColIdx].isHidden())
                && (colIdx != targetColIdx
                  || targetColIdx < nodes.length - 1
                  || plan.matches(colIdx, targetColIdx,
                            ctx.connectType, ctx.charset)));
    }

    // -----------------------------------------------------------------
    // Select list resolution
    // -----------------------------------------------------------------

    /**
     * Expands table.* and * references of a select list into columns.
     */
    private static Object[] expandSelectList(ColumnList list, ScanState pool)
            throws SQLException
    {
        // Capacity guesses three output columns per item.
        ObjectArrayList results = new ObjectArrayList(list.size() * 3);
        for (int i = 0; i < list.size(); i++) {
            Object columnOrTable = list.get(i);
            // String arrays stand for star items: one element names a table, any other length
            // means every column of every node in cursor order.
            if (columnOrTable instanceof String[]) {
                if (((String[]) columnOrTable).length == 1) {
                    String tableId = ((String[]) columnOrTable)[0];
                    int tableIndex = pool.tableNames.indexOf(tableId);
                    if (tableIndex < 0) {
                        throw SQLState.SQLException("Can't call the table "
                                + tableId + " before it is declared.",
                                212992);
                    }
                    QueryNode node = pool.nodes[tableIndex];
                    // For a TableScan not marked joined, only columns whose spec names tableId as
                    // table name or alias, case-insensitively, are taken; any other node
                    // contributes all its columns.
                    if (node instanceof TableScan
                            && !((TableScan) node).joined)
                    {
                        for (int j = 0; j < node.getColumnCount(); j++) {
                            Column col = node.getColumn(j);
                            ColumnSpec cat = col.getColumnSpec();
                            if (cat != null
                                    && (tableId.equalsIgnoreCase(cat.getTableName())
                                         || tableId.equalsIgnoreCase(
                                             cat.getTableAlias())))
                            {
                                results.add(col);
                            }
                        }
                    } else {
                        for (int j = 0; j < node.getColumnCount(); j++) {
                            results.add(node.getColumn(j));
                        }
                    }
                } else { // Use all tables
                    for (int i1 = 0; i1 < pool.nodes.length; i1++) {
                        for (int j = 0; j < pool.nodes[i1].getColumnCount(); j++) {
                            results.add(pool.nodes[i1].
                                    getColumn(j));
                        }
                    }
                }
            } else {
                if (columnOrTable instanceof ColumnBinding) {
                    ColumnBinding t = (ColumnBinding) columnOrTable;
                    // The alias is mapped to i, the position in the input list, not in the
                    // expanded output.
                    if (t.getAlias() != null) {
                        pool.rowBuffer.put(t.getAlias(), i);
                    }
                }
                results.add(columnOrTable);
            }
        }
        return results.toArray();
    }

    // -----------------------------------------------------------------
    // Column group operations
    // -----------------------------------------------------------------

    /**
     * Finds the first of the given groups holding any of the columns.
     * @return the matching IntList, or null if not found
     */
    private static IntList findMatchingSet(ColumnList groups, int groupselected,
                                                   int[] paradicIndexes,
                                                   int start, int stop)
    {
        IntList rkk;
        // Only the first groupselected groups are searched, which lets mergeAllGroups limit the
        // search to groups before the one being merged.
        for (int i = 0; i < groupselected; i++) {
            rkk = (IntList) groups.get(i);
            for (int j = start; j < stop; j++) {
                if (rkk.contains(paradicIndexes[j])) {
                    return rkk;
                }
            }
        }
        return null;
    }

    /**
     * Adds a column to a column group if absent.
     */
    private static void addIfMissing(IntList kk, int ic) {
        // Keeps each index or marker once; contains makes each call linear in the list length.
        if (!kk.contains(ic)) {
            kk.add(ic);
        }
    }

    /**
     * Creates a new column group for a column unless some group
     * already holds it.
     */
    private static void addToAnySet(ColumnList set, int ic) {
        IntList n;
        for (int t = 0; t < set.size(); t++) {
            n = (IntList) set.get(t);
            if (n.contains(ic)) {
                return;
            }
        }
        n = new IntList(5);
        set.add(n);
        n.add(ic);
    }

    /**
     * Merges a column array into the first group sharing a column with it,
     * or into a new group if there is none.
     */
    private static void mergeGroup(ColumnList tset, int[] group, int startIndex, int endIndex) {
        // Only group[startIndex..endIndex) is used, letting callers skip a leading variable
        // marker. Example: groups [[0, 1]] with group {1, 3} give [[0, 1, 3]], while group {4}
        // adds a new group [4].
        IntList rset = findMatchingSet(tset, tset.size(), group, startIndex, endIndex);
        if (rset == null) {
            rset = new IntList(endIndex - startIndex + 1);
            tset.add(rset);
        }
        for (int i = startIndex; i < endIndex; i++) {
            if (!rset.contains(group[i])) {
                rset.add(group[i]);
            }
        }
    }

    /**
     * Merges column groups that share a column.
     * @return the columns of all groups, each group sorted
     */
    private static int[] mergeAllGroups(ColumnList colsets) {
        // Groups are merged from the last toward the first, each into the earliest group sharing a
        // column, then sorted and concatenated. Example: [[0, 1], [2], [1, 3]] becomes [[0, 1, 3],
        // [2]] and returns {0, 1, 3, 2}; [[0], [1], [0, 1]] collapses into one group in two steps.
        IntList cis = null;
        for (int i = colsets.size() - 1; i > 0; i--) {
            int[] group = ((IntList) colsets.get(i)).toArray();
            cis = findMatchingSet(colsets, i, group, 0, group.length);
            if (cis != null) {
                for (int j = 0; j < group.length; j++) {
                    if (!cis.contains(group[j])) {
                        cis.add(group[j]);
                    }
                }
                colsets.removeAt(i);
            }
        }
        cis = new IntList();
        for (int i = 0; i < colsets.size(); i++) {
            IntList set = (IntList) colsets.get(i);
            set.sort();
            cis.addAll(set);
        }
        return cis.toArray();
    }

    /**
     * Returns the keys of the index whose values are among the given columns.
     */
    private static int[] filterColumns(ColumnIndex combo, int[] columns) {
        // Example: combo {0 → 2, 1 → 5} with columns {2, 3} gives {0}; keys come in the order
        // combo.keys returns them.
        IntList cis = new IntList(combo.size());
        int[] otiic = combo.keys();
        for (int i = 0; i < otiic.length; i++) {
            if (ArrayUtils.contains(columns, combo
                    .get(otiic[i]))) {
                cis.add(otiic[i]);
            }
        }
        return cis.toArray();
    }

    // -----------------------------------------------------------------
    // Select / GROUP BY / ORDER BY resolution
    // -----------------------------------------------------------------

    /**
     * Resolves select projections into their tables and builds groups.
     */
    private static void resolveSelect(Object[] prjs, ScanState pool,
                         BoundSet stmts, ColumnList tset,
                         ColumnIndex combo)
            throws SQLException
    {
        // For each projection, finds the cursors it needs and normalises the markers as
        // assignColumnGroups does. It then merges those cursors into one group of tset and
        // records, per kept item, its first real cursor in combo and its last cursor in
        // selectTables. Constant items and row-id columns are skipped, so selectItems can be
        // shorter than prjs and combo keys count kept items.
        int[] cis;
        ObjectArrayList computed = new ObjectArrayList(prjs.length);
        IntList brIndexes = new IntList(prjs.length);
        for (int i = 0; i < prjs.length; i++) {
            int asterisked = 0;
            // Star columns of the context's own select list depend on every node.
            if (prjs == pool.selectList
                    && pool.starColumns != null
                    && pool.starColumns[i])
            {
                cis = new int[pool.nodes.length];
                for (int j = 0; j < cis.length; j++) {
                    cis[j] = j;
                }
            } else {
                // Parse column references
                cis = resolveColumnTables(prjs, i, pool, 1);
                // A leading variable marker shifts the first real entry to position 1.
                if (cis[0] == -2147483546) {
                    asterisked = 1;
                }
                if (cis[asterisked] == -2147483544) {
                    cis[asterisked] = 0;
                } else if (cis[asterisked] == -2147483543) {
                    // An outer marker becomes the last node, or the last two nodes when there are
                    // several, replacing the whole array in that case.
                    int trySize = pool.nodes.length;
                    if (trySize == 1) {
                        cis[asterisked] = trySize - 1;
                    } else {
                        cis = new int[]{trySize - 2, trySize - 1};
                    }
                }
                if (cis[asterisked] == -2147483545) {
                    continue;
                }
                // Row-id column references take no part in grouping.
                if (prjs[i] instanceof ColumnBinding
                        && ((ColumnBinding) prjs[i]).getColumn()
                                   instanceof RowIdColumn)
                {
                    continue;
                }
            }
            // Add the referenced tables to the column groups
            mergeGroup(tset, cis, asterisked, cis.length);
            // combo maps the kept item's position to its first real cursor.
            combo.put(computed.size(), cis[asterisked]);
            computed.add(prjs[i]);
            // Remember the last referenced table
            brIndexes.add(cis[cis.length - 1]);
        }
        stmts.selectItems = computed.toArray();
        stmts.selectTables = brIndexes.toArray();
        stmts.selectFlags = new boolean[stmts.selectItems.length];
    }

    /**
     * Resolves GROUP BY columns into their tables and builds groups.
     */
    private static void resolveGroupBy(ObjectArrayList result,
                             ScanState pool, BoundSet stmts,
                             ColumnList tset, ColumnIndex combo)
            throws SQLException
    {
        // Unlike resolveSelect, a constant GROUP BY item is an error, and combo keys are item
        // positions because nothing is skipped.
        int[] cis;
        stmts.groupItems = result.toArray();
        stmts.groupFlags = new boolean[stmts.groupItems.length];
        stmts.groupTables = new int[stmts.groupItems.length];
        for (int gc = 0; gc < stmts.groupItems.length; gc++) {
            cis = resolveColumnTables(stmts.groupItems, gc, pool, 0);
            int asterisked = 0;
            if (cis[0] == -2147483546) {
                asterisked = 1;
            }
            if (cis[asterisked] == -2147483544) {
                cis[asterisked] = 0;
            } else if (cis[asterisked] == -2147483543) {
                int trySize = pool.nodes.length;
                if (trySize == 1) {
                    cis[asterisked] = trySize - 1;
                } else {
                    cis = new int[]{trySize - 2, trySize - 1};
                }
            }
            // Remember the last referenced table
            stmts.groupTables[gc] = cis[cis.length - 1];
            if (cis[asterisked] == -2147483545) {
                throw SQLState.SQLException("Please don't use "
                        + stmts.groupItems[gc]
                        + ", one constant value, as Group By condition.",
                        270337);
            }
            // Add the referenced tables to the column groups
            mergeGroup(tset, cis, asterisked, cis.length);
            combo.put(gc, cis[asterisked]);
        }
    }

    /**
     * Resolves ORDER BY columns into their tables and builds groups.
     */
    private static void resolveOrderBy(ColumnList obys, ScanState pool,
                            BoundSet stmts, ColumnList tset,
                            ColumnIndex combo)
            throws SQLException
    {
        int[] cis;
        stmts.orderItems = new Object[obys.size()];
        stmts.orderFlags = new boolean[stmts.orderItems.length];
        stmts.orderTables = new int[stmts.orderItems.length];
        for (int i = 0; i < obys.size(); i++) {
            Object item = obys.get(i);
            Object obj;
            boolean wrapped;
            // An item wrapped in an Object array carries a flag stored in orderFlags; its first
            // element is the expression.
            if (item instanceof Object[]) {
                obj = ((Object[]) item)[0];
                wrapped = true;
            } else {
                obj = item;
                wrapped = false;
            }
            // A number refers to a position in the select list
            if (obj instanceof Integer) {
                // ORDER BY 2 sorts by the second select item; an out-of-range number is left as it
                // is.
                int index = ((Integer) obj).intValue();
                if (index >= 1 && index <= pool.selectList.length) {
                    obj = pool.selectList[index - 1];
                }
            }
            stmts.orderItems[i] = obj;
            stmts.orderFlags[i] = wrapped;
            cis = resolveColumnTables(stmts.orderItems, i, pool, 1);
            int asterisked = 0;
            if (cis[0] == -2147483546) {
                asterisked = 1;
            }
            if (cis[asterisked] == -2147483544) {
                cis[asterisked] = 0;
            } else if (cis[asterisked] == -2147483543) {
                int trySize = pool.nodes.length;
                if (trySize == 1) {
                    cis[asterisked] = trySize - 1;
                } else {
                    cis = new int[]{trySize - 2, trySize - 1};
                }
            }
            // Remember the last referenced table
            stmts.orderTables[i] = cis[cis.length - 1];
            if (cis[asterisked] == -2147483545) {
                throw SQLState.SQLException("Please don't use "
                        + obj
                        + ", one constant value, as Order By condition.",
                        270337);
            }
            // Add the referenced tables to the column groups
            mergeGroup(tset, cis, asterisked, cis.length);
            combo.put(i, cis[asterisked]);
        }
    }

    // -----------------------------------------------------------------
    // Value conversions
    // -----------------------------------------------------------------

    /**
     * Converts the flagged values and adds them as a row when every value
     * is flagged and not null.
     */
    private static void convertColumns(ColumnList result,
                    Object[] values, boolean[] ipat, int connectType,
                    String charset) {
        // aad counts flagged values that were non-null and converted without error; the row is
        // added only when that count equals the number of values. Example: with three values, one
        // unflagged, null or failing conversion means no row.
        int aad = 0;
        Object[] rvs = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            if (ipat[i]) {
                try {
                    rvs[i] = Converter.convert(values[i],
                            connectType, charset);
                    if (values[i] != null) {
                        aad++;
                    }
                } catch (SQLException ex) {
                    // Conversion failures are ignored
                }
            }
        }
        if (aad == values.length) {
            result.add((Object) rvs);
        }
    }

    // -----------------------------------------------------------------
    // Cursor and stream helpers
    // -----------------------------------------------------------------

    /**
     * Resets a node, or its row list, for a forward scan.
     */
    protected static final void finishCursor(QueryNode node, Closable list)
            throws SQLException
    {
        // Without a row list the node itself is rewound. With one, the list is rewound, and a
        // ResultSetBase or TableScan node is rewound as well.
        if (list == null) {
            node.beforeFirst();
        } else {
            if (node instanceof ResultSetBase
                    || node instanceof TableScan)
            {
                node.beforeFirst();
            }
            list.beforeFirst();
        }
    }

    /**
     * Resets a node, or its row list, for a backward scan.
     */
    protected static final void finishCursorNext(QueryNode node, Closable list)
            throws SQLException
    {
        if (list == null) {
            node.afterLast();
        } else {
            if (node instanceof ResultSetBase
                    || node instanceof TableScan)
            {
                node.afterLast();
            }
            list.afterLast();
        }
    }

    /**
     * Only rewinds the stream to before its first row; nothing is closed.
     */
    protected static final void closeStream(Stream stream) throws SQLException {
        stream.beforeFirst();
    }

    /**
     * Only moves the stream past its last row.
     */
    protected static final void resetStream(Stream stream) throws SQLException {
        stream.afterLast();
    }

    /**
     * Moves a node backward or forward.
     * With a row list, moves the list and positions the node on its row.
     */
    protected static boolean advanceCursor(QueryNode node, RowIterator
                                                   listCursor, int advanceUnits)
            throws SQLException
    {
        // With a list, the node is repositioned onto the list's row only when the list moved; a
        // failed list move leaves the node where it was.
        if (listCursor == null) {
            return node.move(advanceUnits);
        } else {
            return (listCursor.move(advanceUnits)
                     && node.moveTo(listCursor));
        }
    }

    // -----------------------------------------------------------------
    // Query loops (runLoop, runFetchLoop)
    // -----------------------------------------------------------------

    /**
     * Moves over the joined rows of the plan by the given number of
     * matching rows, forward for a positive count, backward for a
     * negative one.
     */
    protected static final void runLoop(int relativeRow, QueryNode[] plan,
                          Object[] channel0Processors, EmptyString pool,
                          PlanState state, int maxRows,
                          BindContext ctx)
            throws SQLException
    {
        // Nested-loop walk: cutoffId is the current level, resumed from state.level and saved
        // there on exit. An accepted row copies its select values, then either counts a full row
        // at the last level, when the remaining conditions hold, or opens the next level by
        // filling its cells with mode 48 and positioning it by direction. An exhausted level
        // returns to the previous one; exhaustion at level 0 ends the walk early. Example:
        // relativeRow -3 walks backward until three full rows matched.
        int distance = 1;
        if (relativeRow < 0) {
            distance = -distance;
            relativeRow = -relativeRow;
        }
        int cutoffId = (state.level);
        while (relativeRow > 0) {
            boolean shouldContent = advanceCursor(plan[cutoffId],
                    state.rowLists[cutoffId][cutoffId],
                    distance);
            if (shouldContent) {
                if (canAdvance(cutoffId, cutoffId,
                        plan, state.plan,
                        state.rowLists[cutoffId][cutoffId],
                        ctx.includeHidden, ctx))
                {
                    if (state.columnsAtLevel[cutoffId] != null) {
                        for (int i = 0; i < state.columnsAtLevel[cutoffId].length; i++) {
                            int idx = state.columnsAtLevel[cutoffId][i];
                            // Values flagged in fixed are not overwritten per row.
                            if (state.fixed == null
                                    || !state.fixed[idx])
                            {
                                state.values[idx] = Converter.convert(
                                        channel0Processors[idx], ctx.connectType, ctx.charset);
                            }
                        }
                    }
                    // Only complete rows at the last level count toward relativeRow, and only when
                    // the remaining conditions hold.
                    if (cutoffId == plan.length - 1) {
                        if (allMatch(state.conditions, ctx)) {
                            relativeRow--;
                        }
                    } else {
                        cutoffId++;
                        fillColumns(state.rowLists, cutoffId,
                                state.plan, plan, pool, 48, maxRows, ctx);
                        if (distance > 0) {
                            finishCursor(plan[cutoffId],
                                    state.rowLists[cutoffId][cutoffId]);
                        } else {
                            finishCursorNext(plan[cutoffId],
                                    state.rowLists[cutoffId][cutoffId]);
                        }
                    }
                }
            } else {
                // The first node is exhausted; end the query
                if (cutoffId == 0) {
                    break;
                } else {
                    cutoffId--;
                }
            }
            pool.checkCancel();
        }
        state.level = cutoffId;
    }

    /**
     * Positions the source of the plan.
     */
    protected static final void applyRowCount(Plan plan, int nBytes)
            throws SQLException
    {
        // Seeks the plan's first-level source: a SimplePlan's source only when it is a
        // RecordSource, otherwise the first node's row list when it exists.
        if (plan instanceof SimplePlan) {
            SimplePlan simple = (SimplePlan) plan;
            if (simple.source instanceof RecordSource) {
                simple.source.seek(nBytes);
            }
        } else {
            PlanState state = (PlanState) plan;
            if (state.rowLists != null
                           && state.rowLists[0][0] != null)
            {
                state.rowLists[0][0].seek(nBytes);
            }
        }
    }

    /**
     * Positions the source of the plan with the given data.
     */
    protected static final void applyRowBytes(Plan plan, int nBytes,
                                              byte[] data)
            throws SQLException
    {
        if (plan instanceof SimplePlan) {
            SimplePlan simple = (SimplePlan) plan;
            if (simple.source instanceof RecordSource) {
                simple.source.seek(
                        nBytes, data);
            }
        } else {
            PlanState state = (PlanState) plan;
            if (state.rowLists != null
                           && state.rowLists[0][0] != null)
            {
                state.rowLists[0][0].seek(nBytes, data);
            }
        }
    }

    /**
     * Restores the source of the plan from the given data.
     */
    protected static final void applyRowText(Plan plan, byte[] data, int mode, String charset)
            throws SQLException
    {
        // Unlike the two seek helpers, a SimplePlan source is restored without a type check, while
        // the PlanState branch does not pass mode and charset on.
        if (plan instanceof SimplePlan) {
            ((SimplePlan) plan).source.restore(
                    data, mode, charset);
        } else {
            PlanState state = (PlanState) plan;
            if (state.rowLists != null
                           && state.rowLists[0][0] != null)
            {
                state.rowLists[0][0].restore(data);
            }
        }
    }

    /**
     * Moves a record source by the given number of matching rows,
     * forward for a positive count, backward for a negative one.
     */
    protected static final void runCursorSteps(int relativeRow, QueryNode[] plan,
                        int[] validCase, RecordSource rs, Object[] current,
                        BindContext ctx)
            throws SQLException
    {
        // Counts only rows whose current values satisfy allMatch; a failed move ends the walk with
        // fewer steps taken.
        int n = 1;
        if (relativeRow < 0) {
            n = -n;
            relativeRow = -relativeRow;
        }
        while (relativeRow > 0) {
            if (!rs.move(n)) {
                return;
            }
            if (allMatch(current, ctx)) {
                if (--relativeRow <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Estimates how many rows the given open plan returns.
     *
     * An overflowing product is folded back into a positive value.
     */
    protected static final int countRows(QueryNode[] plan, Plan state, boolean all)
            throws SQLException
    {
        // Multiplies per-level row counts: level 0 uses its filtered row list when present, every
        // other level the node's own getRowCount. A product that turns negative is folded:
        // 0x80000001 becomes 1 | 0x10000000 = 268435457.
        if (state instanceof PlanState) {
            int sum = 1;
            for (int i = 0; i < plan.length; i++) {
                if (i <= 0
                        && ((PlanState) state).rowLists[i][i] != null)
                {
                    sum *= ((PlanState) state).
                            rowLists[i][i].size();
                } else {
                    sum *= plan[i].getRowCount(all);
                }
                if (sum < 0) {
                    sum = (sum & 0x7fffffff) | 0x10000000;
                }
            }
            return sum;
        } else {
            return ((SimplePlan) state).source.getRowCount();
        }
    }

    // -----------------------------------------------------------------
    // Fetch loop (runFetchLoop)
    // -----------------------------------------------------------------

    /**
     * Fetches matching rows of a query into the given list until it holds
     * maxRows rows or the rows are exhausted.
     */
    protected static void runFetchLoop(QueryNode[] plan, Object[] values,
                             ColumnList list, EmptyString pool,
                             PlanState state, int maxRows,
                             boolean undecided, BindContext ctx)
            throws SQLException
    {
        int cutoffId = (state.level);
        // With aggregates, read on until the rows are exhausted
        if (maxRows <= 1
                && state.aggregates != null)
        {
            // The aggregate branch below keeps the list at one row, so a cap of 2 is never
            // reached.
            maxRows = 2;
        }
        while (list.size() < maxRows)
        {
            boolean shouldContent = advanceCursor(plan[cutoffId],
                    state.rowLists[cutoffId][cutoffId], 1);
            if (shouldContent) {
                if (canAdvance(cutoffId, cutoffId,
                        plan, state.plan,
                        state.rowLists[cutoffId][cutoffId],
                        ctx.includeHidden, ctx))
                {
                    if (state.columnsAtLevel[cutoffId] != null) {
                        for (int i = 0; i < state.columnsAtLevel[cutoffId].length; i++) {
                            int idx = state.columnsAtLevel[cutoffId][i];
                            if (state.fixed == null
                                    || !state.fixed[idx])
                            {
                                state.values[idx] = Converter.convert(
                                        values[idx], ctx.connectType, ctx.charset);
                            }
                        }
                    }
                    if (cutoffId == plan.length - 1) {
                        // Aggregates accumulate at each full row, and only the first row's values
                        // are copied into the list; the final aggregate row is added by
                        // appendAggregateRow after the loop.
                        if (state.aggregates
                                != null)
                        {
                            for (int i = 0; i < state.aggregates.length; i++) {
                                state.aggregates[i].accumulate(ctx.connectType, ctx.charset);
                            }
                            if (list.size() == 0) {
                                list.add((Object) ArrayUtils.copyOf(state.values));
                            }
                        } else if (allMatch(state.conditions, ctx)) {
                            // An extra trailing slot receives a Placeholder with the last node's
                            // record number and hidden flag.
                            if (state.values.length > values.length)
                            {
                                // Mark the record of the last node
                                state.values[values.length]
                                    = new Placeholder(plan[cutoffId].getRecordNumber(),
                                        plan[cutoffId].isHidden());
                            }
                            // state.values is reused for every row, so each added row is a copy.
                            list.add((Object) ArrayUtils.copyOf(state.values));
                        }
                    } else {
                        cutoffId++;
                        fillColumns(state.rowLists, cutoffId,
                                state.plan, plan, pool, 48, maxRows, ctx);
                        finishCursor(plan[cutoffId],
                                state.rowLists[cutoffId][cutoffId]);
                    }
                }
            } else {
                // The first node is exhausted; end the query
                if (cutoffId == 0) {
                    break;
                } else {
                    cutoffId--;
                }
            }
            pool.checkCancel();
        }
        // After the walk, with aggregates and fixed values, an empty result yields a row of
        // converted values only when undecided; otherwise appendAggregateRow completes the result.
        if (state.aggregates != null
                       && state.fixed != null) {
            if (list.size() == 0)
            {
                if (undecided) {
                    convertColumns(list, values,
                            state.fixed, ctx.connectType, ctx.charset);
                }
            } else {
                appendAggregateRow(list, values, state, ctx);
            }
        }
        state.level = cutoffId;
    }

	private static final int BIND_FLAG_D = 8;

	/**
	 * Depth-first CONNECT BY expansion below the row whose key is key_value. Each child row is
	 * evaluated into a new array, appended to result and expanded in turn with depth + 1, until
	 * result holds cond_ rows. visited holds the positions already emitted; meeting one again
	 * throws unless slot.valid is set, in which case the row is skipped. slot.binding, when
	 * present, holds the current depth and is reset after each recursive call because the child
	 * changed it.
	 */
	private static void walkConnectBy(CacheSlot slot, ByteKeyMap visited, int depth, Object key_value, QueryNode node,
			Object[] row, ColumnList result, EmptyString emptyString, int cond_, BindContext bindContext) throws SQLException {
		if (slot.binding != null) {
			// level counter
			slot.binding.setValue(ValueConverter.fromInt(depth));
		}
		// The extra slot receives the row's RowPosition.
		Object[] tmp = new Object[row.length + 1];
		// Without an index, every row of node is scanned and its rowValue compared with key_value
		// under operator 37; deleted rows take part only when allowRevisit is set.
		if (slot.index == null) {
			// do full scan.
			node.reset();
			// result is shared with every recursion level, so the cond_ limit stops the whole
			// expansion.
			while (result.size() < cond_ && node.next(1)) {
				// test parent.key = null or test parent.key = child.parent
				if ((bindContext.allowRevisit || !node.isDeleted())
						&& Evaluator.binaryOp(37, Evaluator.evaluate(slot.rowValue, bindContext.params, bindContext.session),
								key_value, bindContext.params, bindContext.session) == Boolean.TRUE) {
					for (int i = 0; i < row.length; i++) {
						tmp[i] = Evaluator.evaluate(row[i], bindContext.params, bindContext.session);
					}
					byte[] pos = node.getPosition();
					// Positions identify rows, so a loop in the data is detected when a position
					// reappears.
					if (visited.containsKey(pos)) {
						// loop
						if (!slot.valid)
							throw SQLState.SQLException("CONNECT BY loop in user data", 5174);
					} else {
						tmp[row.length] = new RowPosition(pos, node.isDeleted());
						result.add((Object) tmp);
						// A fresh array is needed because the previous one now belongs to result.
						tmp = new Object[row.length + 1];
						visited.put(pos, pos);
						// The recursive call rescans node from the start, so the position is saved
						// and restored to continue with the next sibling.
						byte[] pos2 = node.getPosition(); // save position
						walkConnectBy(slot, visited, depth + 1, Evaluator.evaluate(slot.keyValue, bindContext.params, bindContext.session), node, row, result, emptyString, cond_,
								bindContext);
						node.setPosition(pos2);
						if (slot.binding != null) {
							// level counter
							slot.binding.setValue(ValueConverter.fromInt(depth));
						}
					}
				}
				emptyString.checkCancelled();
			}
		} else {
			// test parent.key = value
			slot.index.startValue = key_value;
			// With an index the children come from an iterator opened at key_value; each recursive
			// call opens its own, and node.moveTo(rs) repositions node from this one at every
			// step.
			RowIterator rs = node.openIndex(slot.index, bindContext.params);
			prepareIndexScan(node, rs);
			while (result.size() < cond_ && rs.next(1) && node.moveTo(rs)) {
				if (bindContext.allowRevisit || !node.isDeleted()) {
					for (int i = 0; i < row.length; i++) {
						tmp[i] = Evaluator.evaluate(row[i], bindContext.params, bindContext.session);
					}
					byte[] pos = node.getPosition();
					if (visited.containsKey(pos)) {
						// loop
						if (!slot.valid)
							throw SQLState.SQLException("CONNECT BY loop in user data", 5174);
					} else {
						tmp[row.length] = new RowPosition(pos, node.isDeleted());
						result.add((Object) tmp);
						tmp = new Object[row.length + 1];
						visited.put(pos, pos);
						walkConnectBy(slot, visited, depth + 1, Evaluator.evaluate(slot.keyValue, bindContext.params, bindContext.session), node, row, result, emptyString, cond_,
								bindContext);
						if (slot.binding != null) {
							// level counter
							slot.binding.setValue(ValueConverter.fromInt(depth));
						}
					}
				}
				emptyString.checkCancelled();
			}
		}
	}

	/**
	 * A null array means no conditions and always matches; evaluation stops at the first condition
	 * that is not true.
	 */
	private static final boolean allMatch(Object[] cond_, BindContext bindContext) throws SQLException {
		if (cond_ != null) {
			for (int i = 0; i < cond_.length; i++) {
				if (!Evaluator.isTrue(cond_[i], bindContext.params, bindContext.session))
					return false;
			}
		}
		return true;
	}

	/**
	 * Works on the last row of result, which must exist: when the conditions hold, columns flagged
	 * in state.updated are re-evaluated into it, otherwise the row is removed.
	 */
	private static final void applyConditionalRow(ColumnList result, Object[] upd, PlanState state, BindContext bindContext)
			throws SQLException {
		if (QueryExecutor.allMatch(state.conditions, bindContext)) {
			Object[] empty = (Object[]) result.get(result.size() - 1);
			for (int i = 0; i < state.updated.length; i++) {
				if (state.updated[i])
					empty[i] = Evaluator.evaluate(upd[i], bindContext.params, bindContext.session);
			}
		} else {
			// remove the last row.
			result.remove(result.size() - 1);
		}
	}

	/**
	 * Reads rows from plan.cursor until loop rows are collected or it is exhausted. Each row
	 * repositions every source node, evaluates the expressions into rowValues and, when the
	 * conditions hold, adds a copy; an extra trailing slot gets the first source's RowPosition.
	 * When nothing was collected, quicksel with plan.state inserts a default row.
	 */
	protected static void iterateRows(QueryNode[] sr, Object[] upd, ColumnList result, EmptyString state, SimplePlan plan, int loop, boolean quicksel,
			BindContext bindContext) throws SQLException {
		while (result.size() < loop && plan.cursor.next(1)) {
			// With pathInfo the cursor's row is materialised first, through readRow in batch mode
			// and fetchRow otherwise.
			if (plan.pathInfo != null) {
				if (plan.useBatch) {
					plan.cursor.readRow(null, 0, bindContext.params, bindContext.session);
				} else {
					plan.cursor.fetchRow(null, 0, bindContext.params, bindContext.session);
				}
			}
			for (int i = 0; i < plan.cursorIndexes.length; i++) {
				// Each source node is moved to the position the combined cursor holds for it.
				sr[plan.cursorIndexes[i]].setPosition(plan.cursor.positionAt(i));
			}
			for (int i = 0; i < upd.length; i++) {
				plan.rowValues[i] = Evaluator.evaluate(upd[i], bindContext.params, bindContext.session);
			}

			if (QueryExecutor.allMatch(plan.conditions, bindContext)) {
				// write back the row position if needed.
				if (plan.rowValues.length > upd.length) {
					plan.rowValues[upd.length] = new RowPosition(sr[plan.cursorIndexes[0]].getPosition(), sr[plan.cursorIndexes[0]].isDeleted());
				}
				// With pathInfo and no batch, only one row is kept: once the first is added, every
				// later match overwrites it.
				if (plan.pathInfo != null && !plan.useBatch && result.size() == 1) {
					result.set(0, ArrayUtils.copyOf(plan.rowValues));
				} else {
					if (plan.pathInfo != null && plan.pathInfo.expression != null) {
						// The path expression yields a bit set, and each columnMasks entry
						// {column, bit} nulls that column when its bit is set. Example: result 5
						// with entries {3, 4} and {1, 2} nulls column 3 only.
						int letf = 0;
						Object compute_RESULT = plan.pathInfo.expression.evaluate(bindContext.params, bindContext.session);
						if (compute_RESULT instanceof Number)
							letf = ((Number) compute_RESULT).intValue();
						if (letf != 0) {
							int[][] cmap = plan.pathInfo.columnMasks;
							for (int i = 0; i < cmap.length; i++) {
								if ((letf & cmap[i][1]) != 0) {
									plan.rowValues[cmap[i][0]] = null;
								}
							}
						}
					}
					result.add((Object) ArrayUtils.copyOf(plan.rowValues));
				}
			}
			state.checkCancelled();
		}
		if (result.size() == 0 && quicksel && plan.state != null) {
			insertDefaultRow(result, upd, plan.state, bindContext.params, bindContext.session);
		}
	}

	/**
	 * Discards the previous combined cursor and builds a new one from scratch with a fresh step
	 * matrix.
	 */
	protected static void rebuildCursor(SimplePlan plan, JoinConditions connection, QueryNode[] parts, BindSet bindSet, RowAccumulator map, EmptyString emptyString,
			int limit, BindContext bindContext) throws SQLException {
		JoinStep[][] offs = new JoinStep[parts.length][parts.length];
		if (plan.cursor != null)
			plan.cursor.close();

		plan.cursor = joinAllBranches(parts, connection, offs, bindSet, map, emptyString, limit, bindContext);
	}

	/**
	 * Builds a ResultBuffer of kind 95 from the pending bindings. Without a previous buffer it
	 * runs its own nested loop over bindSet.intKeys, filling each level with fillChain and
	 * translating that level's bound expressions into the row. With one, it replays the buffer's
	 * rows, repositioning every node and evaluating every expression. Each complete row is
	 * accumulated into map when given and added, and the buffer is finished and limited to loop
	 * rows.
	 */
	private static ResultBuffer joinWithPrior(QueryNode[] sr, JoinConditions connection, JoinStep[][] offs, BindSet bindSet, RowAccumulator map, ResultBuffer last,
			EmptyString emptyString, int loop, BindContext bindContext) throws SQLException {
		// ncol holds each sequenced node's column count and total their sum for the translator.
		int[] ncol = new int[bindSet.intKeys.length];
		int total = 0;
		for (int i = 0; i < bindSet.intKeys.length; i++) {
			ncol[i] = sr[bindSet.intKeys[i]].columnCount();
			total += ncol[i];
		}

		RowTranslator translater = new RowTranslator(bindSet.intKeys, bindSet.objectValues, bindSet.boolFlags, bindSet.intOffsets, bindSet.pendingRows,
				total, map, null, false, bindContext.params);
		ResultBuffer s = new ResultBuffer(95,
				translater.row.length, translater.baseWidth, translater.extraWidth, ncol, map, emptyString, bindContext);
		if (last == null) {
			int k = 0;
			// k is the position in the intKeys sequence and m the node there; a failed advance
			// steps k back, and a failure at k = 0 ends the walk.
			fillChain(offs, k, connection, sr, emptyString, bindSet.intKeys, loop, bindContext);
			int m = bindSet.intKeys[k];
			beginScan(sr[m], offs[m][m]);
			while (true) {
				if (scanNext(sr[m], offs[m][m], 1)) {
					if (canAdvance(m, m, sr, connection, offs[m][m], bindContext.allowRevisit, bindContext)) {
						// Only the bindings of level k are evaluated at that level, converted into
						// the row at their target offsets.
						if (translater.bindings[k] != null) {
							for (int a_value = 0; a_value < translater.bindings[k].length; a_value++) {
								int j = translater.bindings[k][a_value];
								int c = translater.sourceIndexes[j];
								Object value = Evaluator.evaluate(translater.expressions[c], bindContext.params,
										bindContext.session);
								ValueConverter.convertInto(translater.targetTypes[j],
										translater.sourceTypes[c], value, translater.row, translater.targetOffsets[j], translater.targetLengths[j], bindContext.session);
							}
						}
						// append fields ...
						sr[m].appendTo(s, translater.row, k);
						// Only the last sequence position produces a complete row; earlier
						// positions open the next level.
						if (k == bindSet.intKeys.length - 1) {
							if (map != null) {
								map.accumulate(translater.row, translater.baseWidth + translater.extraWidth, bindContext.params, bindContext.session);
							}
							s.addRow(translater.row, bindContext.params, bindContext.session);
						} else {
							fillChain(offs, ++k, connection, sr, emptyString, bindSet.intKeys, loop, bindContext);
							m = bindSet.intKeys[k];
							beginScan(sr[m], offs[m][m]);
						}
					}
				} else if (k == 0)
					break;
				else
					m = bindSet.intKeys[--k];
			}
		} else {
			// Replay path: each stored row already carries the positions of every node, so no
			// conditions are evaluated again.
			last.reset();
			while (last.next(1)) {
				last.readRow(translater.row, translater.baseWidth + translater.extraWidth, bindContext.params, bindContext.session);
				for (int i = 0; i < bindSet.intKeys.length; i++) {
					int m = bindSet.intKeys[i];
					sr[m].setPosition(last.positionAt(i));
					sr[m].appendTo(s, translater.row, i);
				}
				for (int i = 0; i < translater.sourceIndexes.length; i++) {
					int c = translater.sourceIndexes[i];
					Object value = Evaluator.evaluate(translater.expressions[c], bindContext.params,
							bindContext.session);
					ValueConverter.convertInto(translater.targetTypes[i], translater.sourceTypes[c], value, translater.row, translater.targetOffsets[i], translater.targetLengths[i], bindContext.session);
				}
				if (map != null) {
					map.accumulate(translater.row, translater.baseWidth + translater.extraWidth, bindContext.params, bindContext.session);
				}
				s.addRow(translater.row, bindContext.params, bindContext.session);
			}
		}
		// finish precedes setLimit, and both run on either path.
		s.finish(bindContext.params, bindContext.session);
		s.setLimit(loop);
		return s;
	}

	private static ResultBuffer joinFromScratch(QueryNode[] sr, JoinConditions connection, JoinStep[][] offs, BindSet bindSet,
			RowAccumulator map, EmptyString emptyString, int loop, BindContext bindContext) throws SQLException {
		int[] ncol = new int[bindSet.intKeys.length];
		int total = 0;
		for (int i = 0; i < bindSet.intKeys.length; i++) {
			ncol[i] = sr[bindSet.intKeys[i]].columnCount();
			total += ncol[i];
		}

		RowTranslator translater = new RowTranslator(bindSet.intKeys, bindSet.scanValues, bindSet.scanFlags, bindSet.scanOffsets, bindSet.scanRows, total,
				map, bindSet.groupKeys, bindSet.orderKeys == null, bindContext.params);
		// Kind 97 is used when an accumulator is given, 95 otherwise; groups are applied after
		// finishing.
		ResultBuffer s = new ResultBuffer(map == null ? 95 : 97, translater.row.length, translater.baseWidth, translater.extraWidth,
				ncol, map, emptyString, bindContext);
		int[] keys = bindSet.intKeys;
		int k = 0;
		// Integer.MAX_VALUE is above fillCell's scaling threshold, so no cell is capped.
		fillChain(offs, k, connection, sr, emptyString,
				keys, Integer.MAX_VALUE, bindContext);
		int m = keys[k];
		beginScan(sr[m], offs[m][m]);
		while (true) {
			if (scanNext(sr[m], offs[m][m], 1)) {
				if (canAdvance(m, m, sr, connection, offs[m][m], bindContext.allowRevisit, bindContext)) {
					if (translater.bindings[k] != null) {
						for (int a_value = 0; a_value < translater.bindings[k].length; a_value++) {
							int j = translater.bindings[k][a_value];
							int c = translater.sourceIndexes[j];
							Object value = Evaluator.evaluate(translater.expressions[c], bindContext.params,
									bindContext.session);
							ValueConverter.convertInto(translater.targetTypes[j],
									translater.sourceTypes[c], value, translater.row, translater.targetOffsets[j], translater.targetLengths[j], bindContext.session);
						}
					}
					// append fields ...
					sr[m].appendTo(s, translater.row, k);
					if (k == keys.length - 1) {
						if (map != null) {
							map.accumulate(translater.row, translater.baseWidth + translater.extraWidth, bindContext.params, bindContext.session);
						}
						s.addRow(translater.row, bindContext.params, bindContext.session);
					} else {
						fillChain(offs, ++k, connection, sr, emptyString, keys,
								Integer.MAX_VALUE, bindContext);
						m = keys[k];
						beginScan(sr[m], offs[m][m]);
					}
				}
			} else if (k == 0)
				break;
			else {
				m = keys[--k];
				emptyString.checkCancelled();
			}
		}
		s.finish(bindContext.params, bindContext.session);
		s.setLimit(loop);
		s.applyGroups(bindSet.groupKeys, bindSet.orderKeys == null, translater.row, translater.targetOffsets, translater.targetLengths, bindContext.params, bindContext.session);
		return s;
	}

	/**
	 * Same walk as joinWithPrior with the order bindings, a kind 98 buffer and no accumulation.
	 */
	private static ResultBuffer joinWithPriorOuter(QueryNode[] sr, JoinConditions connection, JoinStep[][] offs, BindSet bindSet, RowAccumulator map, ResultBuffer last,
			EmptyString emptyString, int loop, BindContext bindContext) throws SQLException {
		int[] ncol = new int[bindSet.intKeys.length];
		int total = 0;
		for (int i = 0; i < bindSet.intKeys.length; i++) {
			ncol[i] = sr[bindSet.intKeys[i]].columnCount();
			total += ncol[i];
		}

		RowTranslator translater = new RowTranslator(bindSet.intKeys, bindSet.orderKeys, bindSet.orderFlags, bindSet.orderOffsets, bindSet.orderPositions,
				total, map, null, false, bindContext.params);
		ResultBuffer s = new ResultBuffer(98,
				translater.row.length, translater.baseWidth, translater.extraWidth, ncol, map, emptyString, bindContext);

		if (last == null) {
			int k = 0;
			fillChain(offs, k, connection, sr, emptyString, bindSet.intKeys, loop, bindContext);
			int m = bindSet.intKeys[k];
			beginScan(sr[m], offs[m][m]);
			while (true) {
				if (scanNext(sr[m], offs[m][m], 1)) {
					if (canAdvance(m, m, sr, connection, offs[m][m], bindContext.allowRevisit, bindContext)) {
						if (translater.bindings[k] != null) {
							for (int a_value = 0; a_value < translater.bindings[k].length; a_value++) {
								int j = translater.bindings[k][a_value];
								int c = translater.sourceIndexes[j];
								Object value = Evaluator.evaluate(translater.expressions[c], bindContext.params,
										bindContext.session);
								ValueConverter.convertInto(translater.targetTypes[j],
										translater.sourceTypes[c], value, translater.row, translater.targetOffsets[j], translater.targetLengths[j], bindContext.session);
							}
						}
						// append fields ...
						sr[m].appendTo(s, translater.row, k);
						if (k == bindSet.intKeys.length - 1) {
							s.addRow(translater.row, bindContext.params, bindContext.session);
						} else {
							fillChain(offs, ++k, connection, sr, emptyString, bindSet.intKeys, loop, bindContext);
							m = bindSet.intKeys[k];
							beginScan(sr[m], offs[m][m]);
						}
					}
				} else if (k == 0)
					break;
				else {
					m = bindSet.intKeys[--k];
					emptyString.checkCancelled();
				}
			}
		} else {
			last.reset();
			while (last.next(1)) {
				last.readRow(translater.row, translater.baseWidth + translater.extraWidth, bindContext.params, bindContext.session);
				for (int i = 0; i < bindSet.intKeys.length; i++) {
					int m = bindSet.intKeys[i];
					sr[m].setPosition(last.positionAt(i));
					sr[m].appendTo(s, translater.row, i);
				}
				for (int i = 0; i < translater.sourceIndexes.length; i++) {
					int c = translater.sourceIndexes[i];
					Object value = Evaluator.evaluate(translater.expressions[c], bindContext.params,
							bindContext.session);
					ValueConverter.convertInto(translater.targetTypes[i], translater.sourceTypes[c], value, translater.row, translater.targetOffsets[i], translater.targetLengths[i], bindContext.session);
				}
				s.addRow(translater.row, bindContext.params, bindContext.session);
			}
		}
		s.finish(bindContext.params, bindContext.session);
		s.setLimit(loop);
		return s;
	}

	/**
	 * Runs up to three stages in order, each replaying the buffer of the one before: scan rows
	 * from scratch, pending rows, then order positions. The accumulator goes to the first stage
	 * only when no pending stage follows, so rows are accumulated once, and each replaced buffer
	 * is closed. Returns null when bindSet requests none of the stages.
	 */
	private static ResultBuffer joinAllBranches(QueryNode[] sr, JoinConditions connection, JoinStep[][] offs, BindSet bindSet, RowAccumulator map,
			EmptyString emptyString, int loop, BindContext bindContext) throws SQLException {
		ResultBuffer s2 = null;
		if (bindSet.scanRows != null) {
			s2 = joinFromScratch(sr, connection, offs, bindSet, bindSet.pendingRows != null ? null : map, emptyString,
					loop, bindContext);
		}
		ResultBuffer s1 = s2;
		if (bindSet.pendingRows != null) {
			ResultBuffer s = joinWithPrior(sr, connection, offs, bindSet, map, s2, emptyString, loop, bindContext);
			if (s2 != null)
				s2.close();
			s1 = s;
		}
		ResultBuffer s = s1;
		if (bindSet.orderPositions != null) {
			s = joinWithPriorOuter(sr, connection, offs, bindSet, map, s, emptyString, loop, bindContext);
			if (s1 != null)
				s1.close();
		}
		return s;
	}

	/**
	 * Compiles the plan of each subquery item that has none yet, with a ResultMeta naming its slot
	 * so the subquery can resolve names in this query. resources.results defaults to the node's
	 * own sources.
	 */
	private static void prepareSubqueries(RowProducer parentList, ParseNode node, QueryResources resources, int flag, BindContext bindContext)
			throws SQLException {
		if (node.nodeItems != null) {
			if (resources.results == null)
				resources.results = node.nodeSources;
			for (int i = 0; i < node.nodeItems.length; i++) {
				if (resources.results[i].plan == null) {
					// For a single subquery over a single ResultSetBase source, the outer WHERE
					// conditions move into the subquery when no select item of the outer query is
					// a Reference with a source.
					if (node instanceof ConditionNode && node.nodeItems.length == 1 && resources.sources.length == 1
							&& resources.sources[i] instanceof ResultSetBase) {
						boolean allArg = true;
						ConditionNode n = (ConditionNode) node;
						if (n.firstConverted != null) {
							for (int j = 0; j < n.firstList.size(); j++) {
								Object o = n.firstList.get(j);
								if (o instanceof Reference)
									if (((Reference) o).getSource() != null) {
										allArg = false;
										break;
									}
							}
							if (allArg) {
								ConditionNode m = node.nodeItems[i].query;
								if (m.firstConverted == null)
									m.firstConverted = new ObjectArrayList();
								m.firstConverted.addAll(n.firstConverted);
								n.firstConverted = null;
							}
						}
					}
					// The ResultMeta is what hasCursorScope and getCursorScope find when the
					// subquery resolves names of this query.
					ResultMeta meta = new ResultMeta(resources, i);
					resources.results[i].plan = QueryExecutor.compileSelect(2,
							parentList, node.nodeItems[i].query, meta, flag, true, bindContext);
				}
			}
		}
	}

	/**
	 * Prepares each subquery result with the same arguments; without results nothing happens.
	 */
	private static void propagateToChildren(boolean flag, QueryResources resources, EmptyString emptyString, FetchContext compute_result, int toParent,
			int huge, BindContext bindContext) throws SQLException {
		if (resources.results != null) {
			for (int i = 0; i < resources.results.length; i++) {
				resources.results[i].prepare(flag, emptyString, compute_result, toParent, huge, bindContext);
			}
		}
	}

	/**
	 * Codes 57, 58 and 59 are the operators buildResult passes to appendOuter, appendInner and
	 * appendSemi.
	 */
	private final static boolean isSetOperation(int type) {
		return type == 57 || type == 58 || type == 59;
	}

	/**
	 * Compiles a set-operation tree. A ColumnIndex becomes a CompiledSelect over its head and
	 * items; the top call's node becomes od, the root each leaf reports to, and nested calls get a
	 * ScanState derived from their parent. The first leaf compiled fixes the root's value list and
	 * resolves the union's ORDER BY against it. Every later leaf must match that list in column
	 * count and TypeMapper type class.
	 */
	private static CompiledSelect buildUnionNode(int p1, RowProducer sr, Object stmt, ObjectArrayList or, CompiledSelect od, ScanState prev,
			int loop, BindContext bindContext)
			throws SQLException {
		ScanState state;
		// The top call works on the caller's state; only nested calls derive a new one.
		if (od == null) {
			state = prev;
		} else {
			state = new ScanState(prev);
			if (prev instanceof ResultMeta) {
				state.table = (ResultMeta) prev;
			}
		}
		CompiledSelect cS;
		if (stmt instanceof ColumnIndex) {
			ColumnIndex un = (ColumnIndex) stmt;

			cS = new CompiledSelect(state, new CompiledSelect[1 + un.items.size()], un.node.isDistinct());
			if (od == null)
				od = cS;

			cS.children[0] = buildUnionNode(p1, sr, un.head, or, od, state, loop, bindContext);
			for (int i = 0; i < un.items.size(); i++) {
				cS.children[1 + i] = buildUnionNode(p1, sr, un.items.get(i),
						or, od, state, loop, bindContext);
			}
		} else {
			cS = compileSelect(p1, sr, (ConditionNode) stmt, state, loop, true, bindContext);
			ScanState odS = (ScanState) od.state;
			// check if the values are assignable.
			if (odS.values == null) {
				odS.values = state.values;
				// dealing with orderbys.
				if (or != null) {
					ObjectArrayList numberList = new ObjectArrayList(1);
					QueryExecutor.addOrdinal(numberList, 0);
					IntList columnSet = new IntList(or.size());
					BindSet have = new BindSet();
					QueryExecutor.resolveOrderBy((ColumnList) or, state, have, (ColumnList) numberList, columnSet);
					// Each ORDER BY key must be one of the first leaf's values, and its position
					// there becomes the sort column.
					have.orderPositions = new int[have.orderKeys.length];
					for (int c = 0; c < have.orderKeys.length; c++) {
						have.orderPositions[c] = ArrayUtils.indexOf(state.values, have.orderKeys[c]);
						if (have.orderPositions[c] < 0)
							throw SQLState.SQLException("unmatched order list for table union.", 270337);
					}
					od.ordering = have;
				}
			} else {
				// Later leaves are only checked, never merged into the root's list.
				if (odS.values.length != state.values.length) {
					throw SQLState.SQLException("unmatched column list for table union.", 270337);
				}
				for (int i = 0; i < odS.values.length; i++) {
					if (TypeMapper.typeClass(odS.values[i]) != TypeMapper.typeClass(state.values[i]))
						throw SQLState.SQLException("unmatched column type for table union.", 270337);
				}
			}
		}
		return cS;
	}

	/**
	 * Handles nodes equal to parentList, such as an INSERT target read by its own SELECT. With a
	 * flag array the first match sets it and returns; otherwise each match gets a close entry
	 * built from its current row count.
	 */
	protected static void invalidateMatching(boolean[] avoid_acall, JoinConditions connection, QueryNode[] sr, RowProducer parentList) throws SQLException {
		for (int i = 0; i < sr.length; i++) {
			if (sr[i].equals(parentList)) {
				if (avoid_acall != null) {
					avoid_acall[0] = true;
					return;
				} else {
					QueryExecutor.closeCursorAt(connection, sr, i);
				}
			}
		}
	}

	/**
	 * Appends a close entry built from node i's rowCount(true).
	 */
	private static void closeCursorAt(JoinConditions connection, QueryNode[] sr, int i) throws SQLException {
		long to = sr[i].rowCount(true);
		QueryExecutor.appendCloseEntry(connection, sr, i, to);
	}

	/**
	 * Appends to closeEntries a comparison with code 33 between a code 66 expression bound to node
	 * i and to + 1, and records its index in closeIndex[0][i]. Example: to = 10 compares with 11,
	 * and the recorded index is the new length minus one.
	 */
	protected static void appendCloseEntry(JoinConditions connection, QueryNode[] sr, int i, long to) throws SQLException {
		ColumnExpression dispatcher = new ColumnExpression(66, null);
		dispatcher.bindTable(sr[i]);
		connection.closeEntries = ArrayUtils.append(connection.closeEntries,
				new Comparison(33, dispatcher, ValueConverter.fromLong(to + 1)));
		connection.closeIndex[0][i] = ArrayUtils.append(connection.closeIndex[0][i], connection.closeEntries.length - 1);
	}

	private static final int FLAG_BIT0 = 1;
	private static final int FLAG_BIT2 = 4;
	private static final int FLAG_BIT3 = 8;

	/**
	 * Completes binding once every source is registered: column result sets initialise from their
	 * ResultMeta, groups are walked recursively, and filters and projections bind against both
	 * contexts.
	 */
	private static void bindNodes(final QueryContext ctx, final QueryContext leftCtx,
			final int level, final BindContext bindContext) throws SQLException
	{
		for(int j = 0; j < leftCtx.nodes.length; ++j)
		{
			final QueryNode node = leftCtx.nodes[j];
			if(node instanceof ColumnResultSet)
			{
				final ColumnResultSet x = (ColumnResultSet)node;
				final ResultMeta meta = (ResultMeta)ctx.resultMetas[x.metaIndex].metaData.value;
				x.initFrom(meta, bindContext.depth);
			}
			else if(node instanceof NodeGroup)
			{
				bindNodes(ctx, ((NodeGroup)node).children, level, bindContext);
			}
			else if(node instanceof FilterNode)
			{
				((FilterNode)node).bind(ctx, leftCtx, level, bindContext);
			}
			else if(node instanceof ProjectionNode)
			{
				((ProjectionNode)node).resolveColumns(ctx, leftCtx, level, bindContext);
			}
		}
	}

	/**
	 * Replaces each NodeGroup by its members and registers each kept node's names at its new
	 * position, after flushing pending names. The array is replaced only when its length changed.
	 * Returns true when any group's flattenInto did.
	 */
	protected static final boolean flattenNodes(final QueryContext ctx, final NodeGroup kvParents, final ObjectArrayList holders) throws SQLException
	{
		boolean flag = false;
		final ObjectArrayList newList = new ObjectArrayList(ctx.nodes.length + 5);
		ctx.names.flushPending();
		for(int i = 0; i < ctx.nodes.length; ++i)
		{
			final QueryNode node = ctx.nodes[i];
			if(node instanceof NodeGroup)
			{
				flag |= ((NodeGroup)node).flattenInto(newList, ctx.names, kvParents, holders);
			}
			else
			{
				registerNames(ctx.names, node, newList.size());
				newList.add(node);
			}
		}
		if(newList.size() != ctx.nodes.length)
		{
			ctx.nodes = new QueryNode[newList.size()];
			newList.toArray(ctx.nodes);
		}
		return flag;
	}

	/**
	 * Compiles one SELECT into a CompiledSelect: binds sources, merges conditions, expands the
	 * select list, checks INTO and CONNECT BY, builds the condition plan, files select columns by
	 * node, prepares DISTINCT, ORDER BY and GROUP BY buffers, folds numeric limits and decides
	 * streaming. A set operation is handed to buildUnionNode before anything else happens.
	 */
	protected static CompiledSelect compileSelect(final int bindFlags, final RowProducer outerCtx,
			final ConditionNode selectNode, final QueryContext ctx,
			final int level, boolean flag, final BindContext bindContext) throws SQLException
	{
		if(selectNode.subSelect != null)
		{
			return buildUnionNode(bindFlags, outerCtx, selectNode.subSelect, selectNode.lastConverted, null, ctx, level, bindContext);
		}
		// Operator 75 turns flag off.
		if(selectNode.operator == 75 && flag)
		{
			flag = false;
		}
		// Without an ORDER BY list (elseList), every elseConverted condition joins the WHERE list.
		// With one, only non-constant ones move, scanned from the end so removeAt keeps earlier
		// indexes valid, and an emptied list becomes null.
		if(selectNode.elseConverted != null)
		{
			if(selectNode.elseList == null)
			{
				if(selectNode.firstConverted == null)
				{
					selectNode.firstConverted = selectNode.elseConverted;
				}
				else
				{
					selectNode.firstConverted.addAll(selectNode.elseConverted);
				}
				selectNode.elseConverted = null;
			}
			else
			{
				if(selectNode.firstConverted == null)
				{
					selectNode.firstConverted = new ObjectArrayList(5);
				}
				for (int i = selectNode.elseConverted.size() - 1; i >= 0; --i)
				{
					final Object item = selectNode.elseConverted.get(i);
					if(!ExprUtil.isConstant(item))
					{
						selectNode.firstConverted.add(selectNode.elseConverted.removeAt(i));
					}
				}
				if (selectNode.elseConverted.size() == 0)
				{
					selectNode.elseConverted = null;
				}
			}
		}
		// 6 is chosen when flag is set, with more than one source or with a single QueryNode
		// source, and 3 otherwise; the value is passed to bindSourceItem as its work-area
		// argument.
		final int bindFlag = (flag || (selectNode.args != null && (selectNode.args.size() > 1 || (selectNode.args.size() > 0 && selectNode.args.get(0) instanceof QueryNode)))) ? 6 : 3;
		ctx.nodes = new QueryNode[(selectNode.args == null) ? 0 : selectNode.args.size()];
		for(int i = 0; i < ctx.nodes.length; ++i)
		{
			// With join order option 7, sources fill the slots backward: of three sources, the
			// first goes to slot 2.
			bindSourceItem(selectNode.operator, ctx.nodes, (ctx.connection.options.joinOrder == 7) ? (ctx.nodes.length - 1 - i) : i,
					selectNode.args.get(i), ctx, bindFlag, level, bindContext);
		}
		// Conditions are prepared only after every source is registered, so their references can
		// find any table.
		prepareConditionTree(outerCtx, selectNode, ctx, level, bindContext);
		bindNodes(ctx, ctx, level, bindContext);
		boolean groupFlag = false;
		for (int i = 0; i < ctx.nodes.length; ++i)
		{
			final QueryNode node = ctx.nodes[i];
			// Node groups receive the WHERE list and are flattened afterwards; an emptied list is
			// reset to null.
			if(node instanceof NodeGroup)
			{
				final NodeGroup kvGroup = (NodeGroup)node;
				if (selectNode.firstConverted == null)
				{
					selectNode.firstConverted = new ObjectArrayList(5);
				}
				kvGroup.setValues(selectNode.firstConverted);
				groupFlag = true;
			}
		}
		if (groupFlag)
		{
			flattenNodes(ctx, null, selectNode.firstConverted);
			if(selectNode.firstConverted.size() == 0)
			{
				selectNode.firstConverted = null;
			}
		}
		// Select items are expanded only after flattening, so star items see the final node array.
		ctx.resultFlags = new FlagList(selectNode.firstList.size(), true);
		ctx.columnRefs = expandSelectList(selectNode.firstList, ctx);
		if(ctx.resultFlags.size() == 0)
		{
			ctx.resultFlags = null;
		}
		// One flag per expanded select column; aggregate items get theirs set during resolution.
		ctx.nullFlags = new boolean[ctx.columnRefs.length];
		NamedValue[] intoVariables = null;
		if(selectNode.secondList != null) // INTO
		{
			// INTO needs one variable per select column, and the message reports which side is
			// short; each name must be an existing session variable.
			if(selectNode.secondList.size() != ctx.columnRefs.length)
			{
				if (selectNode.secondList.size() > ctx.columnRefs.length)
				{
					throw SQLState.SQLException("Select Grammar Error: SELECT column list must correspond to into-variable list, but you had missed " + (selectNode.secondList.size() - ctx.columnRefs.length) + " insert-value.", 135169);
				}
				throw SQLState.SQLException("Select Grammar Error: SELECT column list must correspond to into-variable list, but you had missed " + (ctx.columnRefs.length - selectNode.secondList.size()) + " column-identifier.", 135169);
			}
			intoVariables = new NamedValue[selectNode.secondList.size()];
			for (int i = 0; i < intoVariables.length; ++i)
			{
				intoVariables[i] = ctx.connection.session.variables.findVariable((String)selectNode.secondList.get(i));
				if(intoVariables[i] == null)
				{
					throw SQLState.SQLException("Can't find variable: " + selectNode.secondList.get(i) + " in connection " + ctx.connection.session.getSessionName(), 213250);
				}
			}
		}
		CacheSlot connectBy = null;
		if(selectNode.values != null) // START WITH CONNECT BY
		{
			// CONNECT BY works on a single node, and neither recursion operand may yield more than
			// one dependency entry.
			if(ctx.nodes.length > 1)
			{
				throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not assign filter condition or join filter condition in multi table.", 270337);
			}
			if(resolveOperandIndexes(selectNode.values, 3, ctx, 0).length > 1 || resolveOperandIndexes(selectNode.values, 4, ctx, 0).length > 1)
			{
				throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not assign filter condition or join filter condition in multi table.", 270337);
			}
			// The START WITH condition in values[0] joins the WHERE list.
			if(selectNode.values[0] != null)
			{
				if(selectNode.firstConverted == null)
				{
					selectNode.firstConverted = new ObjectArrayList(5);
				}
				selectNode.firstConverted.add(selectNode.values[0]);
			}
			connectBy = new CacheSlot();
			// values[1] set to TRUE makes walkConnectBy skip revisited rows instead of throwing.
			connectBy.valid = (selectNode.values[1] == Boolean.TRUE);
			// values[2] tells which of values[3] and values[4] is the key side
			if(selectNode.values[2] == Boolean.TRUE)
			{
				connectBy.keyValue = selectNode.values[3];
				connectBy.rowValue = selectNode.values[4];
			}
			else if(selectNode.values[2] == Boolean.FALSE)
			{
				connectBy.keyValue = selectNode.values[4];
				connectBy.rowValue = selectNode.values[3];
			}
			else
			{
				connectBy = null;
			}
			final String key = ExprUtil.appendValue(new StringBuffer(), connectBy.rowValue).toString();
			// When the node reports a nonzero bindParam result for the row operand, a
			// FilterCondition on it is stored in connectBy.binding.
			if (ctx.nodes[0].bindParam(37, key, new Object[] { connectBy.rowValue, bindContext }) != 0)
			{
				connectBy.binding = new FilterCondition(0, 37, connectBy.rowValue, null, key, 1);
			}
			ctx.connectBy = connectBy;
		}
		// true is passed as hasRightJoin, enabling reordering in assignColumnGroups, and bindFlags
		// as joinLevel.
		ConnectionInfo node = createPlan(selectNode.firstConverted, ctx, true, bindFlags);
		boolean binaryOuter = false;
		if(outerCtx != null)
		{
			// For a BinaryRow outer context a match only sets binaryOuter, which later disables
			// streaming; other outer contexts get close entries.
			final boolean[] matched = (outerCtx instanceof BinaryRow) ? new boolean[1] : null;
			invalidateMatching(matched, node, ctx.nodes, outerCtx);
			if(matched != null)
			{
				binaryOuter = matched[0];
			}
		}
		final IntList grouping = new IntList(ctx.columnRefs.length);
		// One list per node, each sized for all select columns.
		final IntList[] m = IntList.createArray(ctx.nodes.length, ctx.columnRefs.length);
		// Each select column is filed under the highest node it depends on after normalisation, or
		// kept apart as unbound.
		for (int i = 0; i < ctx.columnRefs.length; ++i)
		{
			int[] y = resolveOperandIndexes(ctx.columnRefs, i, ctx, 1);
			final boolean excludeCrossRef = y[0] == -2147483546;
			int k = (excludeCrossRef) ? 1 : 0;
			if (y[k] == -2147483544)
			{
				y[k] = 0;
			}
			else if (y[k] == -2147483543)
			{
				int length = ctx.nodes.length;
				if (length == 1)
				{
					y[k] = length - 1;
				}
				else
				{
					y = new int[] { length - 2, length - 1 };
				}
			}
			// columns bound to a node go to that node's set, the rest are kept apart
			if (y[k] != -2147483545 && (y[k] != -2147483548 || y.length != 1) && ctx.nodes.length != 0)
			{
				// The dependency array is sorted, so its last entry is the highest node. Unbound
				// columns are those whose first real entry is -2147483545, those holding only
				// -2147483548, and every column when there are no nodes.
				m[y[y.length - 1]].add(i);
			}
			else
			{
				grouping.add(i);
			}
		}
		int[] unboundColumns;
		if(grouping.size() > 0)
		{
			unboundColumns = grouping.toArray();
		}
		else
		{
			unboundColumns = null;
		}
		final int[][] columnsByNode = IntList.toArrays(m);
		// Without aggregate sources, nullFlags is dropped; with them, CONNECT BY is refused, and
		// GROUP BY is cleared when there is no ORDER BY list.
		if(ctx.sourceItems.size() == 0)
		{
			ctx.nullFlags = null;
			ctx.sourceItems = null;
		}
		else
		{
			if(ctx.connectBy != null)
			{
				throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not allow aggregate functions.", 270337);
			}
			if(selectNode.elseList == null)
			{
				selectNode.lastConverted = null;
			}
		}

		if (selectNode.elseConverted != null)
		{
			// Sort keys are resolved with flags 11, bits 1, 2 and 8.
			ctx.sortKeys = selectNode.elseConverted.toArray();
			for (int k = 0; k < ctx.sortKeys.length; ++k)
			{
				resolveOperandIndexes(ctx.sortKeys, k, ctx, 11);
			}
		}
		int offset = 0;
		int maxRows = Integer.MAX_VALUE;
		boolean hasDistinct = selectNode.distinct != null;
		RowSetBuffer rowSet;
		// DISTINCT, ORDER BY or GROUP BY need a row buffer; cubeColumns starts with one group per
		// node and merges the nodes of each multi-node condition.
		if(hasDistinct || selectNode.elseList != null || selectNode.lastConverted != null)
		{
			final ObjectArrayList cubeColumns = new ObjectArrayList(ctx.nodes.length);
			for (int k = 0; k < ctx.nodes.length; ++k)
			{
				addGroupColumn(cubeColumns, k);
			}
			if(node.operands != null)
			{
				for (int k = 0; k < node.operands.length; ++k)
				{
					int[] arr = resolveOperandIndexes(node.operands, k, ctx, 0);
					final boolean crossRef = arr[0] == -2147483546;
					int k2 = (crossRef) ? 1 : 0;
					if (k2 < arr.length - 1)
					{
						addIndexRange(cubeColumns, arr, k2, arr.length);
					}
				}
			}
			rowSet = new RowSetBuffer();
			ColumnIndex distinctIndex = null;
			if(hasDistinct)
			{
				Object[] distinctColumns = null;
				// DISTINCT with an explicit list keeps it; TRUE uses each select column once,
				// skipping aggregate-flagged ones; any other value builds key columns from the
				// nodes the select list uses.
				if(selectNode.distinct instanceof ObjectArrayList)
				{
					distinctColumns = ((ObjectArrayList)selectNode.distinct).toArray();
				}
				else
				{
					if(selectNode.distinct != Boolean.TRUE)
					{
						// The node scan stops early once every node is used. For each used node,
						// columns of supported type are taken up to its first key-part or
						// fixed-width column, and keyColumns.addRange is applied to the span
						// before it when that column is not the first.
						final ObjectArrayList keyColumns = new ObjectArrayList(20);
						final IntList usedNodes = new IntList(ctx.nodes.length);
						for (int k = 0; k < ctx.columnRefs.length; ++k)
						{
							int[] y = resolveOperandIndexes(ctx.columnRefs, k, ctx, 1);
							int k2 = (y[0] == -2147483548) ? 1 : 0;
							if (y[0] == -2147483546)
							{
								k2 = 1;
							}
							if (y[k2] == -2147483544)
							{
								y[k2] = 0;
							}
							else if (y[k2] == -2147483543)
							{
								int length = ctx.nodes.length;
								if (length == 1)
								{
									y[k2] = length - 1;
								}
								else
								{
									y = new int[] { length - 2, length - 1 };
								}
							}
							if (y[k2] == -2147483545)
							{
								grouping.add(k);
							}
							else
							{
								for (int k3 = k2; k3 < y.length; ++k3)
								{
									if(!usedNodes.contains(y[k3]))
									{
										usedNodes.add(y[k3]);
									}
								}
								if(usedNodes.size() == ctx.nodes.length)
								{
									break;
								}
							}
						}
						for (int k = 0; k < usedNodes.size(); ++k)
						{
							final QueryNode node2 = ctx.nodes[usedNodes.get(k)];
							final int index = keyColumns.size();
							for (int k2 = 0; k2 < node2.getOperandCount(); ++k2)
							{
								final ColumnDescriptor column = node2.getOperand(k2);
								if(!TypeUtil.isUnsupportedType(column.getType()))
								{
									final ColumnExpression expr = new ColumnExpression(column.getColumnLabel());
									expr.setColumn(column);
									keyColumns.add(expr);
									if(column.isKeyPart() || column.isFixedWidth())
									{
										if(k2 > 0)
										{
											keyColumns.addRange(index, index + k2);
										}
										break;
									}
								}
							}
						}
						// move the selected columns to the front
						for (int k = ctx.columnRefs.length - 1; k >= 0; --k)
						{
							final int index = keyColumns.find(ctx.columnRefs[k]);
							if(index >= 0)
							{
								keyColumns.insertAt(0, keyColumns.removeAt(index));
							}
						}
						distinctColumns = keyColumns.toArray();
					}
					else
					{
						final ObjectArrayList selectColumns = new ObjectArrayList(20);
						for (int k = 0; k < ctx.columnRefs.length; ++k)
						{
							if((ctx.nullFlags == null || !ctx.nullFlags[k]) && selectColumns.find(ctx.columnRefs[k]) < 0)
							{
								selectColumns.add(ctx.columnRefs[k]);
							}
						}
						if(selectColumns.size() > 0)
						{
							distinctColumns = selectColumns.toArray();
						}
					}
				}
				// Without DISTINCT columns no distinct index is built.
				if(distinctColumns != null)
				{
					distinctIndex = new ColumnIndex(distinctColumns.length);
					resolveSelect(distinctColumns, ctx, rowSet, cubeColumns, distinctIndex);
				}
			}
			ColumnIndex orderIndex = null;
			if(selectNode.elseList != null)
			{
				orderIndex = new ColumnIndex(selectNode.elseList.size());
				resolveOrderBy(selectNode.elseList, ctx, rowSet, cubeColumns, orderIndex);
			}
			ColumnIndex groupIndex = null;
			if (selectNode.lastConverted != null)
			{
				groupIndex = new ColumnIndex(selectNode.lastConverted.size());
				resolveGroupBy((ColumnList)selectNode.lastConverted, ctx, rowSet, (ColumnList)cubeColumns, groupIndex);
			}
			rowSet.intKeys = buildIndexArray(cubeColumns);
			if(distinctIndex != null)
			{
				// An empty DISTINCT index limits the result to one row.
				if(distinctIndex.size() == 0)
				{
					maxRows = 1;
				}
				else
				{
					rowSet.distinctPositions = filterColumns(distinctIndex, rowSet.intKeys);
				}
			}
			if(orderIndex != null)
			{
				rowSet.pendingIndexes = filterColumns(orderIndex, rowSet.intKeys);
			}
			if(groupIndex != null)
			{
				rowSet.pendingPositions = filterColumns(groupIndex, rowSet.intKeys);
			}
		}
		else
		{
			rowSet = null;
		}

		// Without aggregate sources, or without DISTINCT and GROUP BY values, groupColumns is
		// dropped. Otherwise each of its entries must be one of those values, and the first that
		// is not is reported.
		if(ctx.groupColumns.size() == 0 || (ctx.nullFlags == null && (rowSet == null || (rowSet.objectValues == null && rowSet.objectRows == null))))
		{
			ctx.groupColumns = null;
		}
		else
		{
			int col = 0;
			if (rowSet != null && (rowSet.objectValues != null || rowSet.objectRows != null))
			{
				while (col < ctx.groupColumns.size() && containsElement(ctx.groupColumns.get(col), rowSet))
				{
					++col;
				}
			}
			if(col < ctx.groupColumns.size())
			{
				throw SQLState.SQLException("The column " + ctx.groupColumns.get(col) + " can't calculate since it's not a distinct or group by column.", 270336);
			}
		}
		if(rowSet != null)
		{
			if (selectNode.escape != null && ctx.nullFlags != null && rowSet.pendingIndexes != null)
			{
				rowSet.cachedFlag = selectNode.escape;
				// WITH CUBE or ROLLUP allows at most 30 GROUP BY entries.
				if(rowSet.cachedFlag != null && rowSet.objectRows.length > 30)
				{
					throw SQLState.SQLException("The maximum number of columns or expressions in a GROUP BY WITH CUBE or WITH ROLLUP statement is 30.", 40960);
				}
			}
			rowSet.flushPending();
			// a single key column may be served by a matching condition of the first node
			if(rowSet.intKeys.length <= 1)
			{
				// For one ORDER BY key the first node may serve the sort: with a positive
				// bindParam 98 result, either a new one-condition plan is built when there are no
				// conditions, or the single existing first-node condition on the same column is
				// reused and moved to the front. Code 94 is set for a true boolValues entry, 93
				// otherwise. Two matching conditions cancel the choice.
				if(rowSet.objectKeys != null && rowSet.objectKeys.length == 1 && rowSet.objectRows == null && rowSet.objectValues == null)
				{
					final String key = ExprUtil.appendValue(new StringBuffer(), rowSet.objectKeys[0]).toString();
					if (ctx.nodes[0].bindParam(98, key, new Object[] { rowSet.objectKeys[0], ctx.connection.options }) > 0)
					{
						if (node.operands == null)
						{
							final Expression binaryExpression = new Expression(98, rowSet.objectKeys[0], rowSet.boolValues[0] ? Boolean.TRUE : Boolean.FALSE);
							final ObjectArrayList list = new ObjectArrayList(1);
							list.add(binaryExpression);
							final ConnectionInfo node2 = createPlan(list, ctx, false, bindFlags);
							if (node2.operandIndexes != null && node2.operandIndexes[0] != null && node2.operandIndexes[0][0] != null)
							{
								node = node2;
								final FilterCondition condition = (FilterCondition)node.operands[0];
								rowSet.objectKeys = null;
								rowSet.pendingPositions = null;
								condition.sortOrder = (rowSet.boolValues[0] ? 94 : 93);
								condition.accessType = 98;
							}
						}
						else if (node.operandIndexes != null && node.operandIndexes[0] != null && node.operandIndexes[0][0] != null)
						{
							int n = -1;
							for (int j = 0; j < node.operandIndexes[0][0].length; ++j)
							{
								if(((FilterCondition)node.operands[node.operandIndexes[0][0][j]]).columnName.equals(key))
								{
									if(n >= 0)
									{
										n = -1;
										break;
									}
									n = j;
								}
							}
							if (n >= 0)
							{
								rowSet.objectKeys = null;
								rowSet.pendingPositions = null;
								final FilterCondition condition = (FilterCondition)node.operands[node.operandIndexes[0][0][n]];
								condition.sortOrder = (rowSet.boolValues[0] ? 94 : 93);
								condition.accessType = 98;
								// The chosen condition is swapped to position 0 of cell [0][0].
								if(n != 0)
								{
									final int n2 = node.operandIndexes[0][0][n];
									node.operandIndexes[0][0][n] = node.operandIndexes[0][0][0];
									node.operandIndexes[0][0][0] = n2;
								}
							}
						}
					}
				}
				else if(rowSet.objectValues != null && rowSet.objectValues.length == 1 && rowSet.objectRows == null && rowSet.objectKeys == null && ctx.sourceItems == null && ctx.nodes[0] instanceof LobHandle)
				{
					// The same delegation for a single DISTINCT value over a LobHandle node
					// without aggregates or other keys.
					final String key = ExprUtil.appendValue(new StringBuffer(), rowSet.objectValues[0]).toString();
					if (ctx.nodes[0].bindParam(95, key, new Object[] { rowSet.objectValues[0], ctx.connection.options }) > 0)
					{
						// bindParam is asked again without arguments: results 2 and 3 select
						// access code 98, others 95, and an existing condition is reused only with
						// 98.
						final int bindResult = ctx.nodes[0].bindParam(95, key, null);
						final int accessType = bindResult != 2 && bindResult != 3 ? 95 : 98;
						if (node.operands == null)
						{
							final Expression binaryExpression = new Expression(accessType, rowSet.objectValues[0], rowSet.boolFlags[0] ? Boolean.TRUE : Boolean.FALSE);
							final ObjectArrayList list = new ObjectArrayList(1);
							list.add(binaryExpression);
							final ConnectionInfo node3 = createPlan(list, ctx, false, bindFlags);
							if (node3.operandIndexes != null && node3.operandIndexes[0] != null && node3.operandIndexes[0][0] != null)
							{
								node = node3;
								final FilterCondition condition = (FilterCondition)node.operands[0];
								rowSet.objectValues = null;
								rowSet.distinctPositions = null;
								condition.sortOrder = (rowSet.boolFlags[0] ? 94 : 93);
								condition.accessType = accessType;
							}
						}
						else if (node.operandIndexes != null && node.operandIndexes[0] != null && node.operandIndexes[0][0] != null && accessType == 98)
						{
							int n = -1;
							for (int j = 0; j < node.operandIndexes[0][0].length; ++j)
							{
								if(((FilterCondition)node.operands[node.operandIndexes[0][0][j]]).columnName.equals(key))
								{
									if (n >= 0)
									{
										n = -1;
										break;
									}
									n = j;
								}
							}
							if (n >= 0)
							{
								rowSet.objectValues = null;
								rowSet.distinctPositions = null;
								final FilterCondition condition = (FilterCondition)node.operands[node.operandIndexes[0][0][n]];
								condition.sortOrder = (rowSet.boolFlags[0] ? 94 : 93);
								condition.accessType = accessType;
								if(n != 0)
								{
									final int n2 = node.operandIndexes[0][0][n];
									node.operandIndexes[0][0][n] = node.operandIndexes[0][0][0];
									node.operandIndexes[0][0][0] = n2;
								}
							}
						}
					}
				}
			}
			// A buffer left with no keys, values or rows is dropped.
			if(ExprUtil.isEmpty(rowSet.objectValues) && ExprUtil.isEmpty(rowSet.objectRows) && ExprUtil.isEmpty(rowSet.objectKeys))
			{
				rowSet = null;
			}
		}
		// flag is turned on when bindFlag is 6, aggregates exist or GROUP BY rows remain.
		if(!flag && (bindFlag == 6 || ctx.nullFlags != null || (rowSet != null && rowSet.objectRows != null)))
		{
			flag = true;
		}
		// Default fetch size; a numeric second caps maxRows, and an array's first element replaces
		// the fetch size.
		short fetchSize = 100;
		if(selectNode.second != null)
		{
			if(selectNode.second instanceof Number)
			{
				final int intValue = ((Number)selectNode.second).intValue();
				if(maxRows > intValue)
				{
					maxRows = intValue;
				}
			}
			else if(selectNode.second instanceof Object[])
			{
				fetchSize = ((Number)((Object[])selectNode.second)[0]).shortValue();
			}
		}
		Object[] limitArgs = null;
		// Numeric offset and limit are folded in here, offset to the larger and maxRows to the
		// smaller value; non-numeric ones stay in limitArgs and are bound now. Example: offset 10
		// and limit 20 give offset 10, maxRows 20 and no limitArgs.
		if(selectNode.elseValues != null)
		{
			limitArgs = new Object[] { selectNode.elseValues[0], selectNode.elseValues[1] };
			if(limitArgs[0] instanceof Number)
			{
				if(offset < ((Number)limitArgs[0]).intValue())
				{
					offset = ((Number)limitArgs[0]).intValue();
				}
				limitArgs[0] = null;
			}
			if (limitArgs[1] instanceof Number)
			{
				if (maxRows > ((Number)limitArgs[1]).intValue())
				{
					maxRows = ((Number)limitArgs[1]).intValue();
				}
				limitArgs[1] = null;
			}
			if (limitArgs[0] == null && limitArgs[1] == null)
			{
				limitArgs = null;
			} else
			{
				bindReferences(limitArgs, ctx);
			}
		}
		boolean canStream = false;
		// INTO caps rows at 2, so openCursor can see more than one. Without aggregates the result
		// may stream; with them only when the enclosing scope's entry is nullable. A binary outer
		// match forbids streaming.
		if(ctx.nodes.length != 0)
		{
			if(intoVariables != null)
			{
				if(maxRows > 2)
				{
					maxRows = 2;
				}
			}
			else if(ctx.nullFlags == null)
			{
				canStream = true;
			}
			else if(hasCursorScope(ctx))
			{
				final ResultMeta resultMeta = resolveResultMeta(ctx);
				canStream = resultMeta.columns.entries[resultMeta.index].nullable;
			}
		}
		if(binaryOuter)
		{
			canStream = false;
		}
		// Unless evaluation mode 4096 is set, each condition the plan routes to an index cell is
		// marked evaluated.
		if(node.operandIndexes != null && ctx.connection.options.evaluationMode != 4096)
		{
			for (int j = 0; j < node.operandIndexes.length; ++j)
			{
				if(node.operandIndexes[j] != null)
				{
					for (int k = 0; k < node.operandIndexes[j].length; ++k)
					{
						if(node.operandIndexes[j][k] != null)
						{
							for(int j2 = 0; j2 < node.operandIndexes[j][k].length; ++j2)
							{
								((FilterCondition)node.operands[node.operandIndexes[j][k][j2]]).evaluated = true;
							}
						}
					}
				}
			}
		}
		final CompiledSelect result = new CompiledSelect(ctx, intoVariables, node, connectBy, unboundColumns, columnsByNode, rowSet, flag, selectNode.operator == 75, offset, maxRows, limitArgs, fetchSize, canStream);
		// singleRowOnly is set for a single unaliased aggregate of kind 3 that is the only select
		// column or its source, when no DISTINCT or GROUP BY values exist and the plan holds no
		// diagonal tablePairs entry and no diagonal operandIndexes entry beyond node 0.
		if(ctx.nullFlags != null && ctx.nullFlags.length == 1 && (rowSet == null || (rowSet.objectValues == null && rowSet.objectRows == null)))
		{
			final ExprNode first = (ExprNode)ctx.sourceItems.get(0);
			boolean noAggregate = first.getKind() == 3 && first.getAlias() == null && (first == ctx.columnRefs[0] || (ctx.columnRefs[0] instanceof ColumnExpression && first == ((ColumnExpression)ctx.columnRefs[0]).getSource()));
			if (noAggregate)
			{
				for (int i = 0; i < ctx.nodes.length; i++)
				{
					for (int j = 0; j < ctx.nodes.length; j++)
					{
						if(node.tablePairs[i][i] != null)
						{
							noAggregate = false;
							break;
						}
					}
				}
			}
			if (noAggregate)
			{
				for (int i = 1; i < ctx.nodes.length; i++)
				{
					for (int j = 0; j < ctx.nodes.length; j++)
					{
						if (node.operandIndexes[i][i] != null)
						{
							noAggregate = false;
							break;
						}
					}
				}
				result.singleRowOnly = noAggregate;
			}
		}
		return result;
	}

/**
 * Static execution routines for query plans: opening cursors, combining the results of set
 * operations, buffering join levels and applying row updates.
 */
    /** Returns true if {@code value} is one of the values listed in {@code filter}. */
    private static final boolean containsElement(Object value, ColumnFilter filter) {
        // Compares with equals against objectValues, then objectRows; value must not be null.
        if ((filter).objectValues != null) {
            for (int i = 0; i < filter.objectValues.length; i++) {
                if (value.equals(filter.objectValues[i]))
                    return true;
            }
        }
        if (filter.objectRows != null) {
            for (int i = 0; i < filter.objectRows.length; i++) {
                if (value.equals(filter.objectRows[i]))
                    return true;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Opens every subplan of a compound query and combines the results according to the plan's
     * operators, either by chaining them or by collecting the rows in memory.
     */
    private static SourceResult buildResult(boolean scrollable, QueryPlan plan, QueryContext ctx,
            StatementOptions options, int maxRows, int fetchSize, boolean forward, BindContext bind)
            throws SQLException {
        // The first subplan is always opened; its columns, statement and warnings describe the
        // combined result.
        SourceResult result = openCursor(scrollable, plan.subplans[0], ctx, options, maxRows, fetchSize, forward,
                false, bind);
        // Chaining through BaseResult is possible only without a connect plan, when every operator
        // is 60 and no subplan combines reuseFlag, no connect plan and probe conditions.
        if (plan.connectPlan == null) {
            // only operator 60: the subresults may be chained without collecting them
            int i;
            for (i = 0; i < plan.joinOps.length; i++) {
                if (plan.joinOps[i] != 60)
                    break;
            }
            if (i == plan.joinOps.length) {
                for (i = 0; i < plan.subplans.length; i++) {
                    if (plan.subplans[i].reuseFlag && plan.subplans[i].connectPlan == null
                            && plan.subplans[i].probe.conditions != null)
                        break;
                }
                if (i == plan.subplans.length) {
                    for (i = 1; i < plan.subplans.length; i++) {
                        SourceResult result2 = openCursor(scrollable, plan.subplans[i], ctx, options, maxRows,
                                fetchSize, forward, false, bind);
                        result = new BaseResult(result, result2);
                    }
                    return result;
                }
            }
        }
        // Any other combination collects the first result's rows in memory.
        RowCollector inMemory = createCollector(result, bind);

        for (int i = 1; i < plan.subplans.length; i++) {

            SourceResult result2 = openCursor(scrollable, plan.subplans[i], ctx, options, maxRows, fetchSize, forward,
                    false, bind);

            switch (plan.joinOps[i - 1]) {
            case 57:
                // The flag passed to operators 57 to 59 is true for the first operator and
                // whenever the previous one was not itself a set operation.
                inMemory.appendOuter(i == 1 || i > 1 && !isSetOperation(plan.joinOps[i - 2]), result2, ctx,
                        bind.lookup);
                break;
            case 58:
                inMemory.appendInner(i == 1 || i > 1 && !isSetOperation(plan.joinOps[i - 2]), result2, ctx,
                        bind.lookup);
                break;
            case 59:
                inMemory.appendSemi(i == 1 || i > 1 && !isSetOperation(plan.joinOps[i - 2]), result2, ctx, bind.lookup);
                break;
            // Operator 60 appends rows; 61 collects the next result separately and adds it; 62
            // hands it to addPlain; unknown codes drop it.
            case 60:
                collectRows(inMemory, result2);
                break;
            case 61:
                RowCollector inMemory2 = createCollector(result2, bind);
                inMemory.addFrom(inMemory2, ctx, bind.lookup);
                break;
            case 62:
                inMemory.addPlain(result2, ctx, bind.lookup);
                break;
            default:
                break;
            }
            result2.close();
        }
        // The connect step runs once after all subresults are combined.
        if (plan.connectPlan != null) {
            inMemory.applyConnect(plan.connectPlan.keyColumns, plan.connectPlan.linkColumns, bind.lookup);
            ctx.checkInterrupt();
        }
        ColumnInfo[] columnInfos = result.getColumns();
        CommonResultSet aResultSet = new CommonResultSet(columnInfos, inMemory, bind.lookup);
        aResultSet.setStatement(result.getStatement());
        if (result.getWarnings() != null)
            aResultSet.setWarnings(result.getWarnings());
        // Every subresult is closed after use, and the first after its metadata was taken; the
        // rows live on in inMemory.
        result.close();
        return aResultSet;
    }

    /**
     * Starts a collector holding every row of result; result stays open for the caller.
     */
    private static RowCollector createCollector(SourceResult result, BindContext bind) throws SQLException {
        RowCollector inMemory = new RowCollector(bind);
        collectRows(inMemory, result);
        return inMemory;
    }

    private static void collectRows(RowCollector inmem, SourceResult cursor) throws SQLException {

        // Drains the cursor completely, storing a copy of each row array.
        while (cursor.next())
            inmem.add((Object) ArrayUtils.copyOf(cursor.getRowValues()));
    }

    /**
     * Opens a cursor over the given plan. Compound plans are delegated to
     * {@link #buildResult}; plans without operators yield a single row of evaluated expressions.
     */
    protected static SourceResult openCursor(boolean scrollable, QueryPlan plan, QueryContext ctx,
            StatementOptions stmtOptions, int maxRows, int fetchSize, boolean fetchAll, boolean tracker, BindContext bind)
            throws SQLException {
        // innerMaxRows is the internal row cap, 0 when everything is fetched. A plan with both
        // minRows and maxRows nonzero turns 0 into Integer.MAX_VALUE; otherwise both plan fields
        // are zeroed. Example: minRows 1, plan maxRows 50 and a maxRows argument of 0 give
        // Integer.MAX_VALUE, then 50 through endRowNr.
        int innerMaxRows = fetchAll ? 0 : maxRows;
        if (fetchAll)
            innerMaxRows = 0;

        if (plan.minRows != 0 && plan.maxRows != 0) {
            if (innerMaxRows == 0)
                innerMaxRows = Integer.MAX_VALUE;
        } else
            innerMaxRows = plan.minRows = plan.maxRows = 0;
        // row range
        int offset = plan.startRow;
        int endRowNr = plan.maxRows;
        // rowBounds are evaluated now: a numeric start raises offset, and a numeric end lowers
        // endRowNr.
        if (plan.rowBounds != null) {
            if (plan.rowBounds[0] != null) {
                Object start = Expressions.convert(4, plan.rowBounds[0], bind.session, bind.lookup);
                if (start instanceof Number) {
                    int nPartials = ((Number) start).intValue();
                    if (nPartials > offset)
                        offset = nPartials;
                }
            }
            if (plan.rowBounds[1] != null) {
                Object end = Expressions.convert(4, plan.rowBounds[1], bind.session, bind.lookup);
                if (end instanceof Number) {
                    int nPartials = ((Number) end).intValue();
                    if (nPartials < endRowNr)
                        endRowNr = nPartials;
                }
            }
        }

        // Without a connect plan the end row also caps innerMaxRows.
        if (endRowNr < innerMaxRows && plan.connectPlan == null)
            innerMaxRows = endRowNr;

        if (plan.subplans != null)
            return buildResult(scrollable, plan, ctx, stmtOptions, maxRows, fetchSize, fetchAll, bind);
        SelectContext context = (SelectContext) plan.context;
        checkPlan(scrollable, context, ctx, stmtOptions, maxRows, fetchSize, bind);

        // Without operators the statement is a single row of expressions. A sole column whose
        // label is the very same String object as its name is relabelled Expression; identity, not
        // equality, is compared.
        if (context.operators.length == 0) {
            ColumnInfo[] columns = Column.buildColumns(context.expressions, bind.lookup);

            if (columns.length == 1 && columns[0].getLabel() == columns[0].getName()) {
                columns[0].setLabel("Expression");
            }
            if (context.aggregates != null)
                for (int i = 0; i < context.aggregateFunctions.size(); i++)
                    ((Expression) context.aggregateFunctions.get(i)).bind(bind.session, bind.lookup);

            Object[] expressions = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                expressions[i] = Expressions.evaluate(context.expressions[i], bind.session, bind.lookup);

            ObjectArrayList list = new ObjectArrayList(1);
            list.add((Object) expressions);
            CommonResultSet rs = new CommonResultSet(columns, list, bind.lookup);
            rs.setStatement(stmtOptions);
            if (plan.intoVars != null) {
                for (int i = 0; i < expressions.length; i++)
                    plan.intoVars[i]
                            .setValue(Expressions.convert(plan.intoVars[i].getType(), expressions[i], bind.session,
                                    bind.lookup));
            }
            return rs;
        }

        // Scans are capped at innerMaxRows only when the probe has no conditions; otherwise they
        // are unlimited.
        for (int i = 0; i < context.operators.length; i++) {
            Operator op = context.operators[i];
            if (op instanceof TableScan)
                ((TableScan) op).configure(plan.probe.conditions == null ? innerMaxRows : Integer.MAX_VALUE, ctx,
                        bind);
        }

        Plan state = null;
        boolean isProjection = plan.reuseFlag;
        try {
            // blockingFlush records whether the probe accepts this execution; when false no rows
            // are fetched here.
            boolean blockingFlush = plan.probe.test(bind.session, bind.lookup);
            ObjectArrayList results;
            if (blockingFlush) {
                // Capacity guesses: one row with aggregates unless a connect condition exists, at
                // most 500 for a bounded fetch, 300 otherwise.
                if (context.aggregates != null) {
                    if (plan.connectPlan == null || Expressions.isEmpty(plan.connectPlan.condition))
                        results = new ObjectArrayList(1);
                    else
                        results = new ObjectArrayList(50);
                } else if (innerMaxRows != Integer.MAX_VALUE) {
                    results = new ObjectArrayList(innerMaxRows > 2000 ? 500 : innerMaxRows);
                } else
                    results = new ObjectArrayList(300);
            } else if (plan.singleRow) {
                // A single-row plan fetches nothing ahead and is not kept as a projection.
                results = new ObjectArrayList(1);
                isProjection = false;
                innerMaxRows = 0;
            } else
                results = new ObjectArrayList(10);

            // target has one extra slot, for the row position or connect key, when the runner
            // keeps the plan or a nested plan exists.
            Object[] target = new Object[context.expressions.length
                    + (isProjection && !plan.singleRow || plan.nestedPlan != null ? 1 : 0)];
            // Fixed slots are evaluated once, before any row is read.
            if (plan.fixedSlots != null) {
                for (int i = 0; i < plan.fixedSlots.length; i++) {
                    target[plan.fixedSlots[i]] = Expressions.evaluate(context.expressions[plan.fixedSlots[i]],
                            bind.session, bind.lookup);
                }
            }

            if (blockingFlush) {
                // The state's row limit is the fetch size, or innerMaxRows with a nested plan.
                int rowLimit = fetchSize;
                if (plan.nestedPlan != null)
                    rowLimit = innerMaxRows;

                // A PlanState drives the nested-loop fetch; with a connect plan a SimplePlan is
                // built instead, its combined cursor built now unless tracker defers it.
                if (plan.connectPlan == null) {
                    PlanState planState = new PlanState(plan, context, target, innerMaxRows, rowLimit);
                    state = planState;
                    planState.startOffset = plan.startOffset;
                    planState.levelSources = new RowSource[context.operators.length][context.operators.length];
                } else {
                    SimplePlan simplePlan = new SimplePlan(plan, context, target, innerMaxRows, rowLimit,
                            bind.session);
                    state = simplePlan;
                    if (tracker) {
                        simplePlan.statementContext = new StatementContext(plan.probe, plan.connectPlan);
                    } else {
                        rebuildCursor(simplePlan, plan.probe, context.operators, plan.connectPlan,
                                simplePlan.rowFilter, ctx, innerMaxRows, bind);
                    }
                }
                state.offset = offset;
                state.endRow = endRowNr;
                state.minRows = plan.minRows;
                // fetchLimit never exceeds endRow.
                if (state.fetchLimit > state.endRow)
                    state.fetchLimit = state.endRow;
            }

            RowRunner cursor = new RowRunner(ctx, stmtOptions, context.operators, context.columnMap,
                    context.expressions, results, plan.detached, bind);
            boolean joinRequired = plan.nestedPlan == null;
            // joinRequired is false for nested plans.
            cursor.begin(state, joinRequired);
            if (!tracker)
                cursor.init();
            if (!isProjection || plan.nestedPlan != null) {
                if (blockingFlush) {
                    if (state instanceof PlanState) {
                        PlanState cstate = (PlanState) state;
                        // For a multi-row plan that verifies or runs outside mode 2, the result is
                        // a single row holding an estimated count. Each level's estimate is
                        // multiplied in, filling the next level's cells before reading it, and the
                        // loop also stops once the product is zero or negative.
                        if (plan.multiRow && (bind.verify || plan.context.owner.config.mode != 2)) {
                            // estimate
                            int estimate = 1;
                            int i = 0;
                            while (estimate > 0) {
                                if (cstate.levelSources[i][i] == null)
                                    estimate *= context.operators[i].estimate();
                                else
                                    estimate *= cstate.levelSources[i][i].estimate();

                                if (i == context.operators.length - 1)
                                    break;
                                i++;
                                fillColumns(cstate.levelSources, i, cstate.joinPlan, context.operators, ctx, 48,
                                        innerMaxRows, bind);
                            }
                            results.add((Object) new Object[] { new Integer(estimate) });
                        } else {

                            // An offset is skipped with runLoop before fetching, except for nested
                            // plans, which trim after expansion.
                            if (state.offset != 0 && plan.nestedPlan == null)
                                runLoop(state.offset, context.operators, context.expressions, ctx, cstate,
                                        state.fetchLimit, bind);
                            runFetchLoop(context.operators, context.expressions, results, ctx, cstate,
                                    state.fetchLimit, state.sortOrder != null && state.sortIndex == null, bind);
                        }
                    } else {
                        SimplePlan cstate = (SimplePlan) state;
                        if (state.offset != 0 && plan.nestedPlan == null)
                            runCursorSteps(state.offset, context.operators, cstate.steps, cstate.positions,
                                    state.sortIndex, bind);
                        iterateRows(context.operators, context.expressions, results, ctx, cstate, state.fetchLimit,
                                state.sortOrder != null && state.sortIndex == null, bind);
                    }
                }

                // With a nested plan the fetched rows are expanded: a row whose trailing key the
                // first operator has is kept and followed by its descendants from walkConnectBy,
                // starting at depth 2; offset and endRow then trim the expanded list.
                if (plan.nestedPlan != null) {
                    ObjectArrayList temp = new ObjectArrayList();
                    temp.addAll(results);
                    results.clear();
                    Operator first = context.operators[0];
                    for (int i = 0; i < temp.size(); i++) {
                        Object[] row = (Object[]) temp.get(i);

                        RowKey rowValue = (RowKey) row[context.expressions.length];
                        if (first.hasKey(rowValue.index)) {
                            results.add((Object) row);
                            ValueBuffer seen = new ValueBuffer();
                            walkConnectBy(plan.nestedPlan, seen, 2,
                                    Expressions.evaluate(plan.nestedPlan.rootValue, bind.session, bind.lookup), first,
                                    context.expressions, results, ctx, innerMaxRows, bind);
                        }

                    }
                    if (state.offset > 0)
                        results.removeRange(0, state.offset);
                    if (state.endRow < results.size())
                        results.removeRange(state.endRow, results.size());
                }

                // INTO variables take the target values when exactly one row was fetched; none
                // leaves them unchanged and more is an error.
                if (plan.intoVars != null) {
                    if (results.size() == 1) {
                        for (int i = 0; i < target.length; i++) {
                            plan.intoVars[i].setValue(
                                    Expressions.convert(plan.intoVars[i].getType(), target[i], bind.session,
                                            bind.lookup));
                        }
                    } else if (results.size() > 1) {
                        throw SQLState.SQLException("single-row query returns more than one row for INTO variable[,...]",
                                5159);
                    }
                }
            }

            // A projection hands the operators to the runner: a scrollable one keeps its cursor,
            // otherwise the context drops its operator and column map references. Other plans
            // rewind the runner.
            if (isProjection) {
                if (scrollable) {
                    cursor.keepCursor = scrollable;
                } else {
                    context.operators = null;
                    context.columnMap = null;
                }
            } else
                cursor.rewind();

            cursor.end();

            return cursor;
        } finally {
            // The state stays open for projections, which handed it to the runner through begin.
            if (!isProjection && state != null)
                state.close();
        }
    }

    /**
     * Walks the join levels of {@code op} and buffers the accepted rows of every level until
     * {@code limit} rows are held at the first level.
     */
    protected static RowSource[] fetchIntoBuffers(int mode, Operator[] op, JoinPlan plan, QueryContext ctx,
            int limit, BindContext bind) throws SQLException {

        int levels = op.length;
        RowSource sources[][] = new RowSource[levels][levels];
        RowBuffer[] permanent = new RowBuffer[levels];
        RowOperation[] commands = new RowOperation[levels];

        for (int i = 0; i < levels; i++) {
            // Kind 4 levels buffer into an IntList, and all other levels buffer into a Bucket, each
            // with an initial capacity of 200.
            if (op[i].getKind() == 4) {
                permanent[i] = new FixedRowSource(new IntList(200), false, 0);
                commands[i] = new IndexRowOperation();
            } else {
                permanent[i] = new LazyRowSource(new Bucket(200), false, 0);
                commands[i] = new ScanRowOperation();
            }
        }

        int ix = 0;
        fillColumns(sources, ix, plan, op, ctx, mode, limit, bind);
        beginRows(op[ix], sources[ix][ix]);
        boolean prefetchMatchingRows2 = mode == 53 || mode == 49;
        boolean nestedLoop = mode == 54 || mode == 49;

        while (permanent[0].count() < limit) {

            if (!advanceCursor(op[ix], sources[ix][ix], 1)) {
                if (ix == 0)
                    break;
                if (prefetchMatchingRows2 && ix > 0 && commands[ix].hasMore()) {
                    for (int i = 0; i < op.length; i++)
                        permanent[i].applyCommand(commands[i]);
                }
                ix--;
            } else if (canAdvance(ix, ix, op, plan, sources[ix][ix], bind.verify, bind)) {
                commands[ix].executeRow(op[ix]);
                if (ix == op.length - 1) {
                    for (int i = 0; i < op.length; i++) {
                        permanent[i].applyCommand(commands[i]);
                    }
                } else {
                    commands[++ix].closeOperation();
                    fillColumns(sources, ix, plan, op, ctx, mode, limit, bind);
                    beginRows(op[ix], sources[ix][ix]);
                }
            }
            ctx.checkInterrupt();
        }

        if (nestedLoop) {
            commands[0].closeOperation();
            permanent[1].flush();
            int ix2 = permanent[1].count();
            beginRows(op[1], sources[1][0]);
            while (permanent[0].count() < limit) {
                if (!advanceCursor(op[1], sources[1][0], 1))
                    break;
                if (canAdvance(0, 1, op, plan, sources[1][0], bind.verify, bind)
                        && permanent[1].execute(ix2, op[1]) < 0) {
                    commands[1].executeRow(op[1]);
                    for (int i = 0; i < op.length; i++) {
                        permanent[i].applyCommand(commands[i]);
                    }
                }
                ctx.checkInterrupt();
            }
        }
        return permanent;
    }

    //---------------------------------------------------------------------------------------------

    protected static SelectPlan prepareSelect(SelectRequest request, PlanContext context, int flags,
            BindContext bind) throws SQLException {
        RowProducer rt = context.owner.driver.prepareStatement(request.target,
                 request.groupAccess, 3, flags, true);
        context.roots = new RowProducer[] { rt };
        bindRoots(context.scope, context.roots[0], 0);

        prepareSelectHead(null, request, context, flags, bind);
        JoinPlan jdo = prepareJoin(request.groupValues, context, false, 0);
        int[] ids = jdo.levelIndexes[0][0];
        if (ids != null)
            for (int i = 0; i < ids.length; i++)
                ((ColumnRef) jdo.conditions[ids[i]]).evaluated = true;
        SelectPlan st = new SelectPlan(context, jdo);
        return st;
    }

    protected static int countRows(boolean scrollable, SelectPlan st, QueryContext ctx, StatementOptions options,
            BindContext bind) throws SQLException {

        ResultRow node = (ResultRow) st.plan.roots[0];
        checkPlan(scrollable, st.plan, ctx, options, options.getMaxRows(), options.getFetchSize(), bind);

        int rows = 0;
        if (st.cachedRow.test(bind.session, bind.lookup)) {
            RowIterator nsm = createIterator(node, st.cachedRow, bind.session);

            beginRows(node, nsm);
            while (advanceCursor(node, nsm, 1)) {
                if (canAdvance(0, 0, st.plan.roots, st.cachedRow, nsm,
                        false, bind) && node.addRow(true)) {
                    rows++;
                }
                ctx.checkInterrupt();
            }
        }
        return rows;
    }

    protected static UpdatePlan prepareColumnUpdate(UpdateRequest request, PlanContext ctx, int flags,
            BindContext bind) throws SQLException {
        RowProducer rt = ctx.owner.driver.prepareStatement(request.target, request.targetCodes, 3,
                flags, true);

        ctx.roots = new RowProducer[] { rt };
        bindRoots(ctx.scope, rt, 0);

        ResultRow updTable = null;
        if (rt instanceof ResultRow && ((ResultRow) rt).isExhausted())
            updTable = (ResultRow) rt;

        prepareUpdate(updTable, request, ctx, flags, bind);
        JoinPlan jdo = prepareJoin(request.where, ctx, false, 0);

        if (updTable != null)
            bindJoinRoots(jdo, ctx.roots, 0);

        ObjectArrayList list = request.assignments;
        Object evcVal = null;
        int[] ixs = new int[list.size()];
        Object[] provider = new Object[ixs.length];
        boolean flgIx = false;

        IntList unqIx = new IntList(provider.length);
        IntList notNullIx = new IntList(provider.length);
        int evals = 0;
        for (int i = 0; i < ixs.length; i++) {
            Object[] pair = (Object[]) list.get(i);
            Column col = rt.getColumnByName((String) pair[0]);
            if (col == null) {
                if ("_DeletedFlag".equals(pair[0]))
                {
                    if (!(pair[1] instanceof Boolean) || ((Boolean) pair[1]).booleanValue())
                        throw SQLState.SQLException(
                                "_DeletedFlag can only use false as value to unmark records marked for deletion!",
                                139264);
                    flgIx = true;
                } else if ("_rowid_".equals(pair[0]))
                    ;
                else
                    throw SQLState.SQLException(
                            new StringBuffer().append("Can't find column: ").append(pair[0]).append(" in table ")
                                    .append(rt.getTableName()).toString(),
                            213249);
            } else if (col.getOrdinal() < 0) // pseudo column
            {
                switch (col.getOrdinal()) {
                case -2: {
                    evcVal = pair[1];
                    if (evcVal == null)
                    {
                        evcVal = Boolean.FALSE;
                    } else {
                        provider[evals] = evcVal;
                        buildOperands(provider, evals, ctx, 0);

                    }
                    break;
                }
                default:
                    break;
                }
            } else {
                ixs[evals] = col.getOrdinal();
                provider[evals] = pair[1];

                int[] operands = buildOperands(provider, evals, ctx, 0);
                int op = 0;
                if (operands[0] == -2147483546)
                    op = 1;

                if (operands[op] == -2147483545)
                    unqIx.add(evals);
                else
                    notNullIx.add(evals);
                evals++;
            }
        }

        if (evals != ixs.length) {
            int temp[] = new int[evals];
            System.arraycopy(ixs, 0, temp, 0, evals);
            ixs = temp;
            provider = ArrayUtil.copyOf(provider, evals);
        }

        int[] ids = jdo.levelIndexes[0][0];
        if (ids != null)
            for (int i = 0; i < ids.length; i++)
                ((ColumnRef) jdo.conditions[ids[i]]).evaluated = true;

        UpdatePlan st = new UpdatePlan(ctx, jdo, evcVal, ixs, provider, unqIx.size() == 0 ? null : unqIx.toArray(),
                notNullIx.size() == 0 ? null : notNullIx.toArray(), flgIx);

        return st;
    }

    protected static int executeUpdate(boolean scrollable, UpdatePlan st, QueryContext ctx,
            StatementOptions options, BindContext bind) throws SQLException {
        ResultRow node = (ResultRow) st.plan.roots[0];
        int rows = 0;

        checkPlan(scrollable, st.plan, ctx, options, options.getMaxRows(), options.getFetchSize(), bind);
        if (st.owner.test(bind.session, bind.lookup)) {
            Object[] pv = new Object[st.values.length];
            if (st.ids != null)
                for (int i = 0; i < st.ids.length; i++)
                    pv[st.ids[i]] = Expressions.evaluate(st.values[st.ids[i]], bind.session, bind.lookup);

            RowIterator nsm = createIterator(node, st.owner, bind.session);

            beginRows(node, nsm);
            while (advanceCursor(node, nsm, 1)) {
                if (!st.valid && !bind.verify && node.isDone() || !st.owner.testAt(0, 0, bind.session, bind.lookup))
                    continue;
                if ((st.key.length != 0 || st.valid) && node.fetchRow(st.key, pv, st.values, st.scales, st.valid))
                    rows++;
                if (st.deletedFlag != null) {
                    boolean codeblock;
                    if (Expressions.isTrue(st.deletedFlag, bind.session, bind.lookup))
                        codeblock = node.updateBytes(options.driver, node.getMark());
                    else
                        codeblock = node.updateParam(options.driver, node.getMark());

                    if (codeblock && st.key.length == 0)
                        rows++;
                }
            }
        }
        return rows;
    }

    protected static int runStatement(ColumnSpec list, boolean log, BaseDriver ctx)
            throws SQLException {

        ResultRow node = ctx.prepareStatement(76, list, 3, 0, true);
        boolean codeblock = false;
        try {

            if (log)
                codeblock = node.updateBytes(ctx, RowMarks.DEFAULT);
            else
                codeblock = node.updateParam(ctx, RowMarks.DEFAULT);

            return codeblock ? 1 : 0;
        } finally {
            releaseStatement(node, ctx.getSettings().mode);
        }
    }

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
        //    a. ObjectArrayList(values)
        //    b. ConditionNode(SELECT statement)
        //    c. CallExpression

        RowProducer destProducer = context.session.connection.createProducer(
                insertNode.tableName,
                insertNode.valueAccess,
                3,
                1,
                true);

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
                            insertNode.valueObject instanceof com.dorlafen.global.ObjectArrayList) {
                        com.dorlafen.global.ObjectArrayList objectList = (com.dorlafen.global.ObjectArrayList) insertNode.valueObject;
                        if(objectList.size() > c) {
                            objectList.removeAt(c);
                            orders = com.dorlafen.global.ByteArrays.shiftRange(orders, 0, c, orders.length-1);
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
        if(insertNode.valueObject instanceof com.dorlafen.global.ObjectArrayList) {
            com.dorlafen.global.ObjectArrayList valueObjectList = (com.dorlafen.global.ObjectArrayList) insertNode.valueObject;
            if(orders.length == 1 &&
                    valueObjectList.size() > 1 &&
                    !(valueObjectList.get(0) instanceof Object [])) {
                // insert value list
                com.dorlafen.global.ObjectArrayList newObjectList = new com.dorlafen.global.ObjectArrayList(valueObjectList.size());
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
                        if(rowValue.length != resultColumnCount) {
                            resultColumnCount = rowValue.length;
                            break;
                        }

                        insertRows[r] = rowValue;
                    }
                }
            } else {
                resultColumnCount = valueObjectList.size();
                if(resultColumnCount == orders.length) {
                    insertRows = new Object[1][resultColumnCount];
                    valueObjectList.copyTo(insertRows[0]);
                }
            }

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
            sqlExecutor.bindParameters(context.session.rowBuffer);
            resultColumnCount = orders.length;
        }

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
                        if(columnIndexArray[i] < 1 ||
                                columnIndexArray[i] > insertPlan.columns.length) {
                            throw SQLState.SQLException(
                                    "Invalid column index: " + columnIndexArray[i],
                                    217346);
                        }

                        keyColumns[i] = insertPlan.columns[columnIndexArray[i] - 1];
                    }
                }
                outInsertedKeys[0] = keyColumns;
            }

            int r = 0;
            Object [] values = new Object[insertPlan.rows[r].length];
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
                        parameters.index++;
                    }
                } else {
                    for (int r = 0; r < rowCount; r++, resultCount++) {
                        // attach batch parameters to values
                        for (int c = 0; c < columnTable.length; c++) {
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
        com.dorlafen.global.ObjectArrayList columnDefs = createNode.columnDefs;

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
                        context.release(-1);
                        throw e;
                    }

                    columnCount = context.columns.length;

                    if(columnDefs == null) {
                        com.dorlafen.sql.common.ColumnInfo[] sqlMetadatas =
                                Column.describe(context.columns, bindContext.scope);

                        columnDefs = new com.dorlafen.global.ObjectArrayList(sqlMetadatas.length);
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

                            columnDefs = new com.dorlafen.global.ObjectArrayList(sqlMetadatas.length);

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
                        return statement.owner.importTable(
                            force, tableName, (InputStream) obj);
                    } else {
                        throw SQLState.SQLException(
                                "Insert Grammar Error: a ResultSet as value is exspected.",
                                135169);
                    }
                }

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
        if(operandA == null || operandB == null ||
                operandA.getRowCount() == 0 || operandB.getRowCount() == 0) {
            return new FixedRowSource(new com.dorlafen.global.IntList(0), false, 0);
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
        switch(kind) {
            case 3:
            case 4:
                if (DorlafenDriver.acceptsUrl(
                    kind + 2, url)) {

                    bindKind += 2;
                }
                break;
        }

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
        if(driver == null) {
            return null;
        }

        ColumnSpec table = new ColumnSpec(tableName);
        try {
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
            closeItem(ds, driver.getBindContext().mode);
        }
    }

    private static void bindSessionValues(Object statement, Dispatcher context) throws SQLException {
        PlanContext planCtx = new PlanContext(context);
        planCtx.cursors = new QueryNode[]{};

        bindReferences(statement, planCtx);
    }

    protected static int declareVariables(DeclareNode declareNode,
                                          Dispatcher context,
                                          int scale,
                                          String gmt) throws SQLException {
        SerializableColumn columnBase = declareNode.typeColumn;
        if(columnBase.getType() == Types.OTHER) {
            throw SQLState.SQLException(
                    "DECLARE variable don't know the SQL type " +
                            columnBase.getTypeName() + " of " +
                            columnBase.getColumnName(),
                    139264);
        }

        // build sourceRow
        bindSessionValues(declareNode.sourceRow, context);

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

/**
 * SQL 执行引擎
 */
    /**
     * 创建视图：规划视图的 SELECT 查询，校验其列数与视图列名列表一致，然后执行创建
     */
    protected static int executeCreateView(ViewDefinition view, SessionContext session, SqlStatement statement, BindContext global) throws SQLException {
        ObjectArrayList columnNames = view.columnNames;
        QueryPlan queryPlan = null;
        try {
            Object result = null;
            int count = 0;
            QueryContext context = new QueryContext(session);
            ConditionNode selectNode = view.selectNode;
            try {
                queryPlan = compileSelect(0, null, selectNode, context, statement.getFetchSize(), true, global);
            } catch (SQLException e) {
                context.release(-1);
                throw e;
            }
            int length = context.columns.length;
            if (columnNames == null) {
                // 未指定列名列表时，由 SELECT 列生成列名
                ColumnInfo[] columns = ColumnResolver.resolveColumns(context.columns, global.settings);
                ObjectArrayList generatedNames = new ObjectArrayList(columns.length);
                for (int i = 0; i < columns.length; i++) {
                    generatedNames.add((Object) columns[i].getName());
                }
            } else if (length != columnNames.size()) {
                if (length < columnNames.size()) {
                    throw SQLState.SQLException(new StringBuffer()
                            .append("Create VIEW Grammar Error: SELECT column list must correspond to column-name list, but you had missed ")
                            .append(columnNames.size() - length).append(" SELECT column.").toString(), 135169);
                }
                throw SQLState.SQLException(new StringBuffer()
                        .append("Create VIEW Grammar Error: SELECT column list must correspond to column-name list, but you had missed ")
                        .append(length - columnNames.size()).append(" column-definition.").toString(), 135169);
            }
            return statement.engine.createView(view);
        } finally {
            if (queryPlan != null) {
                queryPlan.release(-1);
            }
        }
    }
}
