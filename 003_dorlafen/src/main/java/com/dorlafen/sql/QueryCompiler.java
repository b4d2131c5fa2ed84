package com.dorlafen.sql;

import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.expr.Constant;
import com.dorlafen.expr.FunctionNode;

import com.dorlafen.storage.Session;
import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.ConnectionState;
import com.dorlafen.expr.Expression;
import com.dorlafen.aggregate.FunctionCall;
import com.dorlafen.aggregate.NaryExpression;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.aggregate.UnaryExpression;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.UnionNode;
import com.dorlafen.global.ValueConverter;
import java.sql.SQLException;
import com.dorlafen.aggregate.ExpressionEvaluator;
import com.dorlafen.aggregate.WrappedExpression;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Clock;
import com.dorlafen.global.IntList;
import java.util.Date;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.sort.BucketSorter;
import com.dorlafen.aggregate.Expressions;
import com.dorlafen.global.IntIntMap;
import com.dorlafen.global.IntRowList;
import com.dorlafen.global.LongList;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.global.Sentinels;
import com.dorlafen.aggregate.NestedExpression;
import com.dorlafen.aggregate.TypeConverter;
import java.sql.Types;
import com.dorlafen.aggregate.StatementState;
import com.dorlafen.aggregate.ValueEvaluator;
import java.sql.ResultSet;
import com.dorlafen.storage.FileNode;
import java.io.InputStream;
import java.sql.ResultSetMetaData;
import java.util.Properties;
import com.dorlafen.codec.Base64Encoder;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Platform;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueFormatter;
import com.dorlafen.json.ListNode;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileOpener;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import com.dorlafen.aggregate.BinaryWriter;

/**
 * Two flag families share bit values: FLAG_SELECT and FLAG_LOCAL are both 1, and FLAG_UPDATE and
 * FLAG_NESTED are both 2. A value only means something within its own family. The second family
 * runs 1, 2, 4, 8 and 16, so DEFAULT_FLAGS is 32.
 */
public final class QueryCompiler {
   private final static int BASE_VALUE = 1;
   private final static int FLAG_WRITE_ONLY = BASE_VALUE << 1;
   public final static int FLAG_SELECT = BASE_VALUE;
   public final static int FLAG_UPDATE = BASE_VALUE << 1;
   private final static int FLAG_LOCAL = BASE_VALUE;
   private final static int FLAG_NESTED = FLAG_LOCAL << 1;
   private final static int FLAG_CORRELATED = FLAG_NESTED << 1;
   private final static int FLAG_DISTINCT = FLAG_CORRELATED << 1;
   private final static int FLAG_GROUPED = FLAG_DISTINCT << 1;
   protected final static int DEFAULT_FLAGS = FLAG_GROUPED << 1;

   private QueryCompiler()
   {
   }

   /**
    * An alias takes precedence over the name. A repeated bare name is rejected only when the new
    * reference is unqualified too. A qualified reference is rejected only when its identical
    * qualified key (schema.name, catalog.name or schema.catalog.name) is already registered.
    */
   private final static void checkDuplicateDeclaration(QualifiedName tr, ArraySlice names)
   throws SQLException
   {
      if (tr.getAlias() != null)
      {
         if (names.indexOf(tr.getAlias()) >= 0)
            throw SQLState.SQLException("Alias name " + tr.getAlias() + " has been declared more than one time in a same statement.",
               212992);
      }
      else
      {
         if (names.indexOf(tr.getName()) >= 0)
         {
            if (tr.getSchema() == null && tr.getCatalog() == null)
               throw SQLState.SQLException("Table name " + tr.getName() + " has been declared more than one time in a same statement.",
                  212992);
            if (tr.getCatalog() == null)
            {
               if (names.indexOf(tr.getSchema() + "." + tr.getName()) >= 0)
                  throw SQLState.SQLException("Table  " + tr.getSchema() + "." + tr.getName()
                     + " has been declared more than one time in a same statement.", 212992);
            }
            else if (tr.getSchema() == null)
            {
               if (names.indexOf(tr.getCatalog() + "." + tr.getName()) >= 0)
                  throw SQLState.SQLException("Table " + tr.getCatalog() + "." + tr.getName()
                     + " has been declared more than one time in a same statement.", 212992);
            }
            else if (names.indexOf(tr.getSchema() + "." + tr.getCatalog() + "." + tr.getName()) >= 0)
               throw SQLState.SQLException("Table " + tr.getSchema() + "." + tr.getCatalog() + "." + tr.getName()
                  + " has been declared more than one time in a same statement.", 212992);
         }
      }
   }

   /**
    * If an alias is present, only the alias is registered. Otherwise the bare name is registered
    * plus one qualified key when schema or catalog is set. With neither alias nor name, nothing is
    * registered.
    */
   protected static void registerItemName(ArraySlice names, DatabaseMetaBase fs, int key)
   {
      if (fs.getAlias() != null)
         names.putKey(fs.getAlias(), key);
      else if (fs.getName() != null)
      {
         names.putName(fs.getName(), key);
         if (fs.getSchema() != null || fs.getCatalog() != null)
         {
            if (fs.getCatalog() == null)
               names.putKey(fs.getSchema() + "." + fs.getName(), key);
            else if (fs.getSchema() == null)
               names.putKey(fs.getCatalog() + "." + fs.getName(), key);
            else
               names.putKey(fs.getSchema() + "." + fs.getCatalog() + "." + fs.getName(), key);
         }
      }
   }

   /**
    * The key is built from the most specific parts present, in the order tableName.owner.catalog.
    * When no key matches, joins are searched recursively and the index of the outer join slot is
    * returned, not the position inside the join. The result is negative when nothing matches.
    */
   private static int findColumnIndex(ResourceHolder rh, ColumnInfo col)
   {
      int index;
      if (col.getSchema() != null)
         index = rh.lookup.indexOf(col.getSchema());
      else if (col.getTableName() == null && col.getOwner() == null)
         index = rh.lookup.indexOf(col.getCatalog());
      else if (col.getOwner() == null)
         index = rh.lookup.indexOf(col.getTableName() + "." + col.getCatalog());
      else if (col.getTableName() == null)
         index = rh.lookup.indexOf(col.getOwner() + "." + col.getCatalog());
      else
         index = rh.lookup.indexOf(col.getTableName() + "." + col.getOwner() + "." + col.getCatalog());
      if (index < 0)
      {
         for (int i = 0; i < rh.resources.length; i++)
            if (rh.resources[i] instanceof JoinTable)
            {
               JoinTable join = (JoinTable) rh.resources[i];
               if (findColumnIndex(join.joinedTables, col) >= 0)
                  return i;
            }
      }
      return index;
   }

   /**
    * A cached statement takes precedence over a resource with the same name.
    */
   private static DatabaseMetaBase findItemByName(ResourceHolder rh, String name)
   {
      DatabaseMetaBase e = findTableByName(rh, name);
      if (e == null)
      {
         int index = rh.lookup.indexOf(name);
         if (index >= 0)
            e = rh.resources[index];
      }
      return e;
   }

   /**
    * The nearest holder's cache wins; parents are consulted only on a miss.
    */
   private static ExecutableStatement findTableByName(ResourceHolder holder, String name)
   {
      ExecutableStatement table = null, fromParent;
      if (holder.cache != null)
         table = (ExecutableStatement) holder.cache.get(name);
      if (table == null && holder instanceof SelectPlan && ((SelectPlan) holder).parent != null)
      {
         if ((fromParent = findTableByName(((SelectPlan) holder).parent, name)) != null)
            table = fromParent;
      }
      return table;
   }

   protected static void bindReferenceAt(int cmd, DatabaseMetaBase[] items, int key, Object reference, ResourceHolder holder, int opt, int lock, Session session)
   throws SQLException
   {
      // This runs before anything is stored, so a duplicate name leaves items[key] untouched.
      // Every reference must be a QualifiedName for this cast.
      checkDuplicateDeclaration((QualifiedName) reference, holder.lookup);
      if (reference instanceof CursorStatement)
         items[key] = (CursorStatement) reference;
      else if (reference instanceof AliasRef)
      {
         AliasRef sq = (AliasRef) reference;
         items[key] = (DatabaseMetaBase) holder.connection.database.openCursorFor(sq);
         Object val = sq.getValue();
         if (val instanceof Expression)
            resolveElement(new Object[]
            { val }, 0, holder, DEFAULT_FLAGS);
      }
      else if (reference instanceof ValuesStatement)
         items[key] = (ValuesStatement) reference;
      else if (reference instanceof JoinTable)
      {
         JoinTable jt = (JoinTable) reference;
         items[key] = jt;
         jt.openTables(holder, opt, lock, session);
         // A lateral join is demoted to an ordinary join when none of its member names are already
         // registered in this holder.
         if (jt.lateral)
         {
            boolean isTableJoin = true;
            Object[] targets = jt.joinedTables.lookup.values();
            for (int i = 0; i < targets.length; i++)
               if (holder.lookup.indexOf(targets[i]) >= 0)
               {
                  isTableJoin = false;
                  break;
               }
            if (isTableJoin)
               jt.lateral = false;
         }
         // Member names of ordinary or unnamed joins are registered under the join's key, so a
         // column qualified by a member table resolves to this slot.
         if (!jt.lateral || jt.getName() == null)
         {
            Object[] targets = jt.joinedTables.lookup.values();
            for (int i = 0; i < targets.length; i++)
               holder.lookup.putName(targets[i], key);
         }
      }
      else if (reference instanceof AggregateQuery)
         items[key] = (AggregateQuery) reference;
      else if (reference instanceof KeyedPivot)
         items[key] = (KeyedPivot) reference;
      else
      {
         QualifiedName tr = (QualifiedName) reference;
         // Only an unqualified name can match a statement cached in this holder or a parent plan
         // node. The reference's alias is copied onto the match.
         if (tr.getCatalog() == null && tr.getSchema() == null)
         {
            items[key] = findTableByName(holder, tr.getName());
            if (items[key] != null && tr.getAlias() != null)
               items[key].setAlias(tr.getAlias());
         }
         // Qualified names skip the cache lookup, so the open below runs only if the slot is still
         // null on entry.
         if (items[key] == null)
            try
            {
               items[key] = holder.connection.database.openTable(cmd, tr, opt, lock, true);
            }
            catch (SQLException e)
            {
               if (e.getErrorCode() != 212992)
                  throw e;
               // Only error 212992 from openTable falls back to resolving the catalog name. Every
               // failure inside the fallback, including a null catalog name, rethrows the first
               // error, so the caller sees the openTable message.
               try
               {
                  String c = holder.connection.database.resolveCatalogName((QualifiedName) reference);
                  if (c == null)
                     throw e;
                  items[key] = CachedTable2.openTableByName(holder.connection.database, tr, c);
               }
               catch (Exception unused)
               {
                  throw e;
               }
            }
      }
      // Registration comes last and uses the same key forms that checkDuplicateDeclaration
      // searches, so the next bind in the statement sees this one.
      registerItemName(holder.lookup, items[key], key);
   }

   /**
    * Each slot is cleared after release, so a second call on the same array releases nothing. A
    * null array is accepted.
    */
   protected final static void closeItems(DatabaseMetaBase[] items, int state)
   {
      if (items != null)
         for (int i = 0; i < items.length; i++)
         {
            closeItem(items[i], state);
            items[i] = null;
         }
   }

   /**
    * Release errors are ignored, so closeItems keeps going through the remaining slots.
    */
   public final static void closeItem(DatabaseMetaBase item, int state)
   {
      if (item != null)
         try
         {
            item.release(state);
         }
         catch (SQLException e)
         {
         }
   }

   private static boolean processSpecialFunction(IntList tree, TableMeta tf, ResourceHolder holder, boolean ignoreFailure)
   throws SQLException
   {
      // This negative marker means no work area was chosen. It reaches markColumnIfAbsent
      // unchanged for codes without a work area, and code 91 resets to it after setting its
      // target.
      int index = -2147483545;
      Object ref;
      switch (tf.getCode())
      {
         case 66:
         case 74:
         case 90:
         case 91:
            // For codes 66, 74, 90 and 91 the first argument picks a resource. If it is absent,
            // the single resource is used, and only when exactly one is open. A Number is 1-based,
            // so 2 selects index 1. Anything else is looked up by name.
            ref = (tf.getArgs() == null || tf.getArgs().length == 0) ? null : tf.getArgAt(0);
            if (ref == null)
            {
               /*
                * use the only table when no table is given
                */
               if (holder.resources.length == 1)
                  index = 0;
            }
            else if (ref instanceof Number)
               index = ((Number) ref).intValue() - 1;
            else
               index = holder.lookup.indexOf(ref);
            if (index >= 0 && index < holder.resources.length)
            {
               DatabaseMetaBase item = holder.resources[index];
               // A name registered for a join member maps to the join's slot, so this walks down
               // through non-lateral joins to the member table. A numeric reference stops at the
               // slot.
               if (item instanceof JoinTable && ref != null && !(ref instanceof Number))
                  while (item instanceof JoinTable && !((JoinTable) item).lateral)
                  {
                     JoinTable join = (JoinTable) item;
                     int idx = join.joinedTables.lookup.indexOf(ref);
                     item = join.joinedTables.resources[idx];
                  }
               tf.setTarget(item);
               if (tf.getCode() == 91)
                  index = -2147483545;
               else if (tf.getCode() == 90 && (item instanceof ParameterExpr))
                  ((ParameterExpr) item).getState().setActive(true);
            }
            else
            {
               // With ignoreFailure set, the caller gets false instead of an error, and no target
               // is set.
               if (ignoreFailure)
                  return false;
               throw SQLState.SQLException("Invalid nWorkArea or cTableAlias in " + tf + ".", 212992);
            }
            break;
         case 67:
            tf.setValue(holder.connection.database.getName());
            break;
         case 107:
            tf.setValue(holder.connection.database.getCatalog());
            break;
         case 149:
            tf.setTarget(new SequenceValue(holder.connection.database, tf.getCode(), tf.getArgAt(0)));
            break;
         case 150:
            try
            {
               tf.setTarget(new SequenceValue(holder.connection.database, tf.getCode(), tf.getArgAt(0)));
            }
            catch (SQLException e)
            {
               // If the sequence cannot be opened, a two-argument form with string table and
               // column names is still accepted and targeted at the database. Any other shape
               // rethrows the original error.
               if (tf.getArgs().length != 2)
                  throw e;
               ref = tf.getArgAt(0);
               if (!(ref instanceof String))
                  throw SQLState.SQLException("Invalid cTableName in " + tf + ".", 212992);
               ref = tf.getArgAt(1);
               if (!(ref instanceof String))
                  throw SQLState.SQLException("Invalid cColumnName in " + tf + ".", 212992);
               tf.setTarget(holder.connection.database);
            }
            break;
         case 186:
            ref = tf.getArgAt(0);
            if (!(ref instanceof String))
               throw SQLState.SQLException("Invalid cTableName in " + tf + ".", 212992);
            tf.setTarget(holder.connection.database);
            break;
         case 238:
         case 259:
            tf.setTarget(holder.connection.database.getDefaultTarget());
            break;
      }
      if (tree != null)
         markColumnIfAbsent(tree, index);
      return true;
   }

   /*
    * For ddl index listener
    */
   public static int collectIndexColumns(NamedTarget svr, Object src, String idx, IndexListener listener, Object index, Object indexExpr, Object whereExpr, Session session)
   throws SQLException
   {
      // A fetcher is unwrapped to its source. hasFetcher also suppresses the final null-column
      // callback.
      boolean hasFetcher = src instanceof AbstractCursor;
      if (hasFetcher)
         src = ((AbstractCursor) src).getHandle();
      String tableName;
      if (src instanceof DatabaseMetaBase)
         tableName = ((DatabaseMetaBase) src).getName();
      else
         tableName = ((AbstractTable) src).getName();
      QualifiedName tr = new QualifiedName(tableName);
      // Columns are collected only when a listener is given.
      ObjectArrayList columns = (listener == null) ? null : new ObjectArrayList();
      int flags;
      try
      {
         flags = resolveReferences(columns, indexExpr, src, svr, tr, session);
      }
      catch (SQLException e)
      {
         // The wrapped error keeps the error code of the cause.
         throw SQLState.SQLException("Index " + idx + " should have an invalid index expression " + indexExpr + " : "
            + e.getMessage(), e.getErrorCode());
      }
      if (whereExpr != null)
         try
         {
            // Flags from the filter are ORed with those of the index expression.
            flags |= resolveReferences(columns, whereExpr, src, svr, tr, session);
         }
         catch (SQLException e)
         {
            throw SQLState.SQLException("Index " + idx + " should have an invalid index expression " + indexExpr + " for " + whereExpr
               + " : " + e.getMessage(), e.getErrorCode());
         }
      if (listener != null)
         for (int i = 0; i < columns.size(); i++)
         {
            Object column = columns.get2(i);
            if (column instanceof Column)
               listener.accept(src, (Column) column, index);
         }
      // When either expression contains a special function (FLAG_LOCAL), the listener gets one
      // extra call with a null column.
      if ((flags & FLAG_LOCAL) != 0 && !hasFetcher && listener != null)
         listener.accept(src, null, index);
      return flags;
   }

   /*
    * Resolve the reference by name
    * 
    * @return the status flags (LOCAL or NESTED)
    */
   public static int resolveReferences(ObjectArrayList columns, Object tree, Object dtm, NamedTarget svr, QualifiedName tr, Session session)
   throws SQLException
   {
      // The result is the OR of the flags of every node visited, and 0 for a tree without columns
      // or special functions.
      int status = 0;
      if (tree instanceof Expression)
      {
         /*
          * unwrap bindings for direct access
          */
         while (tree instanceof DelegatingValue)
            tree = ((DelegatingValue) tree).unwrap();
         if (tree instanceof ColumnReference)
         {
            ColumnReference ref = (ColumnReference) tree;
            Expression rs = null;
            if (dtm instanceof AbstractTableBase)
               rs = ((AbstractTableBase) dtm).findColumnWith(ref.getColumnSource());
            else if (dtm instanceof AbstractTable)
            {
               Column col;
               AbstractTable dt = (AbstractTable) dtm;
               // A reference already bound to a ColumnRef resolves to the column that ColumnRef
               // points at. A ColumnInfo is looked up by its bare name only.
               if (ref.getResolved() instanceof ColumnRef)
                  col = ((Column) ref.getResolved()).getTarget();
               else
               {
                  ColumnSource columnSource;
                  if (ref.getResolved() instanceof ColumnInfo)
                     columnSource = new ColumnSource(((ColumnInfo) ref.getResolved()).getName());
                  else
                     columnSource = ref.getColumnSource();
                  col = dt.lookupColumn(columnSource);
                  // On a miss, a qualified name whose first part equals this table's name
                  // (ignoring case) is retried without that part. The shortened source is written
                  // back into the reference.
                  if (col == null && columnSource.size() > 1)
                  {
                     if (dt.getName().equalsIgnoreCase(columnSource.getItemString(0)))
                     {
                        ref.setSource(columnSource.tail());
                        col = dt.lookupColumn(ref.getColumnSource());
                     }
                  }
               }
               if (col != null)
                  rs = dt.openScan(svr, tr, dt.indexOfColumn(col), col, dt.getCharset(), session);
            }
            else if (dtm instanceof ReferenceSource)
               rs = ((ReferenceSource) dtm).find(ref.getColumnSource());
            // If no source resolves the name, this raises error 213249.
            if (rs == null)
               throw SQLState.SQLException("failed to find " + ref.getLabel() + " !", 213249);
            ref.bind(rs);
            // FLAG_NESTED is raised for columns that report isResolved.
            if ((rs instanceof Column) && ((Column) rs).isResolved())
               status |= FLAG_NESTED;
            if (columns != null)
               columns.add(rs);
         }
         else if (tree instanceof TableMeta)
         {
            TableMeta tf = (TableMeta) tree;
            if (TableMeta.isSpecial(tf))
            {
               switch (tf.getCode())
               {
                  case 66:
                  case 74:
                     tf.setTarget(svr);
                     break;
               }
               // Special functions mark the expression FLAG_LOCAL. Codes 66 and 74 are also
               // targeted at the connection context.
               status |= FLAG_LOCAL;
            }
            else
            {
               try
               {
                  status |= resolveReferences(columns, tf.getArgs(), dtm, svr, tr, session);
               }
               catch (SQLException e)
               {
                  // Argument failures are tolerated for codes 222 and 224; code 222 also gets the
                  // value "U".
                  if (tf.getCode() == 222 || tf.getCode() == 224)
                  {
                     if (tf.getCode() == 222)
                        tf.setValue("U");
                  }
                  else
                     throw e;
               }
            }
         }
         else if (tree instanceof AggregateFunction)
         {
            AggregateFunction agf = (AggregateFunction) tree;
            status = resolveReferences(columns, agf.getArg(), dtm, svr, tr, session);
         }
         else if (tree instanceof AggregateExpression)
         {
            AggregateExpression exp = (AggregateExpression) tree;
            // Bitwise OR evaluates both calls, so both sides are always resolved.
            status = resolveReferences(columns, exp.left, dtm, svr, tr, session) | resolveReferences(columns, exp.right, dtm, svr, tr, session);
         }
         else if (tree instanceof UnaryExpression)
         {
            UnaryExpression exp = (UnaryExpression) tree;
            status = resolveReferences(columns, exp.operand, dtm, svr, tr, session);
         }
         else if (tree instanceof NaryExpression)
         {
            NaryExpression exp = (NaryExpression) tree;
            status = resolveReferences(columns, exp.operands, dtm, svr, tr, session);
         }
         else if (tree instanceof FunctionCall)
         {
            FunctionCall ucf = (FunctionCall) tree;
            status = resolveReferences(columns, ucf.getArguments(), dtm, svr, tr, session);
         }
      }
      else if (tree instanceof Object[])
      {
         Object[] expList = (Object[]) tree;
         for (int i = 0; i < expList.length; i++)
            status |= resolveReferences(columns, expList[i], dtm, svr, tr, session);
      }
      return status;
   }

   /**
    * Returns true when at least one reference changed. Code 1 renames a bound column reference to
    * its target's name for col. Code 2 takes holder as {oldQualifier, newQualifier} and replaces
    * the first qualifier part, or removes it when the new qualifier is null. Other codes change
    * nothing.
    */
   public static boolean updateReferenceNames(Object tree, int code, Object holder, String col)
   throws SQLException
   {
      boolean success = false, doHandle;
      if (tree instanceof Expression)
      {
         while (tree instanceof DelegatingValue)
            tree = ((DelegatingValue) tree).unwrap();
         if (tree instanceof ColumnReference)
         {
            ColumnReference ref = (ColumnReference) tree;
            doHandle = false;
            switch (code)
            {
               // sync the column name with its target
               case 1:
               {
                  Object val = ref.getResolved();
                  if (val instanceof ColumnRef)
                  {
                     ColumnRef dc = (ColumnRef) val;
                     Column target = dc.getTarget();
                     doHandle = !dc.nameFor(col).equalsIgnoreCase(target.nameFor(col));
                     if (doHandle)
                        dc.setColumnName(target.nameFor(col));
                  }
               }
                  break;
               // replace or drop the table qualifier
               case 2:
               {
                  String[] ts = (String[]) holder;
                  // Only multi-part sources carry a qualifier. The match compares the joined first
                  // part with ts[0].
                  if (ref.getColumnSource().size() > 1)
                  {
                     doHandle = ValueConverter.matchesName(ref.getColumnSource().getJoinedAt(0), ts[0], true);
                     if (doHandle)
                        if (ts[1] == null)
                           ref.getColumnSource().removeAt(0);
                        else
                           ref.getColumnSource().setAt(0, ts[1]);
                  }
               }
                  break;
            }
            success |= doHandle;
         }
         else if (tree instanceof TableMeta)
         {
            TableMeta tf = (TableMeta) tree;
            if (!TableMeta.isSpecial(tf))
               success |= updateReferenceNames(tf.getArgs(), code, holder, col);
         }
         else if (tree instanceof AggregateFunction)
         {
            AggregateFunction agf = (AggregateFunction) tree;
            success |= updateReferenceNames(agf.getArg(), code, holder, col);
         }
         else if (tree instanceof AggregateExpression)
         {
            AggregateExpression exp = (AggregateExpression) tree;
            // The non-short-circuit | updates the right side even when the left side already
            // reported a change.
            success = updateReferenceNames(exp.left, code, holder, col) | updateReferenceNames(exp.right, code, holder, col);
         }
         else if (tree instanceof UnaryExpression)
         {
            UnaryExpression exp = (UnaryExpression) tree;
            success |= updateReferenceNames(exp.operand, code, holder, col);
         }
         else if (tree instanceof NaryExpression)
         {
            NaryExpression exp = (NaryExpression) tree;
            success |= updateReferenceNames(exp.operands, code, holder, col);
         }
         else if (tree instanceof FunctionCall)
         {
            FunctionCall ucf = (FunctionCall) tree;
            success |= updateReferenceNames(ucf.getArguments(), code, holder, col);
         }
      }
      else if (tree instanceof Object[])
      {
         Object[] expList = (Object[]) tree;
         for (int i = 0; i < expList.length; i++)
            success |= updateReferenceNames(expList[i], code, holder, col);
      }
      return success;
   }

   /**
    * A qualifying first part selects a table. A join gets the whole source because it resolves
    * qualifiers itself; other tables get the tail. Otherwise, or on a miss, each resource is tried
    * with the full source in order, and the first match wins.
    */
   protected static ColumnInfo findColumnForName(ColumnSource cis, ResourceHolder baseTables)
   throws SQLException
   {
      ColumnInfo res = null;
      if (cis.size() > 1)
      {
         DatabaseMetaBase tb = findItemByName(baseTables, cis.getFormattedItem(0));
         if (tb != null)
            if (tb instanceof JoinTable)
               res = tb.findColumnWith(cis);
            else
               res = tb.findColumnWith(cis.tail());
      }
      if (res == null)
         if (baseTables.resources != null)
            for (int i = 0; i < baseTables.resources.length; i++)
            {
               res = baseTables.resources[i].findColumnWith(cis);
               if (res != null)
                  break;
            }
      return res;
   }

   private static boolean hasDelegate(ResourceHolder holder)
   {
      return (holder instanceof IndexedGroup || (holder instanceof SelectPlan && ((SelectPlan) holder).getGroup() != null));
   }

   /**
    * Only valid after hasDelegate returned true.
    */
   private static IndexedGroup getDelegate(ResourceHolder holder)
   {
      if (holder instanceof IndexedGroup)
         return (IndexedGroup) holder;
      else
         return ((SelectPlan) holder).getGroup();
   }

   /**
    * Binds names in a non-select expression tree. Aggregate functions are rejected here with error
    * 270336.
    */
   private final static void resolveTree(Object tree, ResourceHolder holder)
   throws SQLException
   {
      int index;
      if (tree instanceof Expression)
      {
         if (tree instanceof ConnectionState)
            ((ConnectionState) tree).setState(holder.connection.resultCache);
         else if (tree instanceof ColumnInfo)
         {
            ColumnInfo col = (ColumnInfo) tree;
            index = findColumnIndex(holder, col);
            // A column not found here is retried in the parent of the holder's group. Without a
            // group it is reported as an invalid cursor name.
            if (index < 0)
            {
               if (!hasDelegate(holder))
                  throw SQLState.SQLException("Invalid cursor name: " + col.getQualifier() + ".",
                     212992);
               resolveTree(col, getDelegate(holder).parent);
            }
            else
            {
               // The match is found by bare column name in the chosen resource and copied into the
               // original node through assign.
               col = holder.resources[index].findColumn(col.getName());
               if (col == null)
                  throw SQLState.SQLException("Invalid column: " + tree, 213249);
               ((ColumnInfo) tree).assign(col);
            }
         }
         else if (tree instanceof ColumnReference)
         {
            ColumnReference crf = (ColumnReference) tree;
            Object ref = crf.getResolved();
            // An unbound reference is tried in this order: the database row mapping, table
            // columns, plan-node slots, then a new connection state variable when a state factory
            // exists. A reference that is already bound has its target resolved instead.
            if (ref == null)
            {
               ref = holder.connection.database.getVariable(crf.getColumnSource());
               if (ref != null)
                  crf.bind(ref);
               else
               {
                  ColumnInfo col = findColumnForName(crf.getColumnSource(), holder);
                  if (col == null)
                  {
                     if (holder instanceof SelectPlan)
                     {
                        SelectPlan plan = (SelectPlan) holder;
                        if (plan.columnSlice != null && (index = plan.columnSlice.indexOf(crf.getColumnSource())) >= 0)
                           crf.bind(plan.columns[index]);
                     }
                     if (crf.getBinding() == null && holder.connection.paramMap != null)
                     {
                        ConnectionState sc = holder.connection.createState(crf.getColumnSource());
                        crf.bind(sc);
                        resolveTree(sc, holder);
                     }
                     if (crf.isRequired())
                        throw SQLState.SQLException("Invalid column or variable: " + crf, 213249);
                  }
                  else
                     crf.bind(col);
               }
            }
            else
               resolveTree(ref, holder);
         }
         else if (tree instanceof TableMeta)
         {
            TableMeta tf = (TableMeta) tree;
            // Special functions resolve their work area here and fail rather than return false.
            if (TableMeta.isSpecial(tf))
               processSpecialFunction(null, tf, holder, false);
            else
            {
               resolveTree(tf.getArgs(), holder);
               // Codes 257, 258 and 260 are targeted at the database only after their arguments
               // are resolved.
               switch (tf.getCode())
               {
                  case 257:
                  case 258:
                  case 260:
                     tf.setTarget(holder.connection.database);
                     break;
               }
            }
         }
         else if (tree instanceof AggregateExpression)
         {
            AggregateExpression exp = (AggregateExpression) tree;
            resolveTree(exp.left, holder);
            resolveTree(exp.right, holder);
         }
         else if (tree instanceof UnaryExpression)
         {
            UnaryExpression exp = (UnaryExpression) tree;
            resolveTree(exp.operand, holder);
         }
         else if (tree instanceof NaryExpression)
         {
            NaryExpression exp = (NaryExpression) tree;
            resolveTree(exp.operands, holder);
         }
         else if (tree instanceof AggregateFunction)
            throw SQLState.SQLException("The aggregate function " + tree + " can only be used in SELECT statement.",
               270336);
      }
      else if (tree instanceof Object[])
      {
         Object[] vals = (Object[]) tree;
         for (int i = 0; i < vals.length; i++)
            resolveTree(vals[i], holder);
      }
      else if (tree instanceof AbstractValueList)
      {
         AbstractValueList vl = (AbstractValueList) tree;
         for (int i = 0; i < vl.size(); i++)
            resolveTree(vl.get2(i), holder);
      }
   }


    /**
     * References are compared by identity, so equal but distinct expressions are each kept.
     */
    private static final void addUniqueReference(final Object ref, final SelectPlan eResolver) {
        for (int i = eResolver.plainColumns.size() - 1; i >= 0; --i) {
            if (eResolver.plainColumns.get(i) == ref) {
                return;
            }
        }
        eResolver.plainColumns.add(ref);
    }

    /**
     * Only the first identical reference is replaced; arrays and lists are scanned from the end.
     * DelegatingValue wrappers are unwrapped first. Returns false when nothing matched, which
     * callers use to detect that the parent does not hold the reference.
     */
    private static final boolean replaceReference(final Object in, final Object orig, final Expression alter) {
        if (in instanceof Expression) {
            Object x = in;
            while (x instanceof DelegatingValue) {
                x = ((DelegatingValue)x).getWrapped();
            }
            if (x instanceof ColumnReference) {
                final ColumnReference expr = (ColumnReference)x;
                if (expr.getTarget() == orig) {
                    expr.setTarget(alter);
                    return true;
                }
            }
            else if (x instanceof AggregateExpression) {
                final AggregateExpression aggregate = (AggregateExpression)x;
                if (aggregate.left == orig) {
                    aggregate.left = alter;
                    return true;
                }
                if (aggregate.right == orig) {
                    aggregate.right = alter;
                    return true;
                }
            }
            else if (x instanceof TableMeta) {
                final TableMeta table = (TableMeta)x;
                final Object[] parameters = table.getParameters();
                for (int i = 0; i < parameters.length; ++i) {
                    if (parameters[i] == orig) {
                        table.setParameter(i, alter);
                        return true;
                    }
                }
            }
            else if (x instanceof UnaryExpression) {
                final UnaryExpression unary = (UnaryExpression)x;
                if (unary.operand == orig) {
                    unary.operand = alter;
                    return true;
                }
            }
            else if (x instanceof WrappedExpression) {
                return replaceReference(((WrappedExpression)x).inner, orig, alter);
            }
        }
        else if (in instanceof Object[]) {
            final Object[] objs = (Object[])in;
            for (int i = objs.length - 1; i >= 0; --i) {
                if (objs[i] == orig) {
                    objs[i] = alter;
                    return true;
                }
            }
        }
        else if (in instanceof AbstractValueList) {
            final AbstractValueList list = (AbstractValueList)in;
            for (int i = list.size() - 1; i >= 0; --i) {
                if (list.get(i) == orig) {
                    list.set(i, alter);
                    return true;
                }
            }
        }
        return false;
    }

    private static final void resolveCorrelation(final int flags, final Object col, final Object father,
                                                 final ResourceHolder eResolver) throws SQLException {
        // Bit 0x20 stops re-entry. The nested resolveElement call reaches TableMeta again and
        // calls back here with the bit set. Bit 0x10 is cleared for that nested call, so only this
        // outer call may create a new holder.
        if ((flags & 0x20) != 0x0) {
            return;
        }
        int elementFlags = flags | 0x20;
        if ((elementFlags & 0x10) != 0x0) {
            elementFlags -= 16;
        }
        final int colType = reduceResult(resolveElement(new Object[] { col }, 0, eResolver, elementFlags));
        // Only a single plain source index is usable here. The negative marker results leave the
        // expression as it is.
        if (colType < 0 || !(eResolver.resources[colType] instanceof ParameterExpr)) {
            return;
        }
        final StateBuffer handle = ((ParameterExpr)eResolver.resources[colType]).getBuffer();
        DelegatingValue valueHolder = null;
        if (handle.getRows() != null) {
            final DelegatingValue[] bufferHolders = handle.getRows();
            for (int i = 0; i < bufferHolders.length; ++i) {
                // Existing holders are matched with equals, so an equal expression elsewhere
                // reuses the same holder.
                if (col.equals(bufferHolders[i])) {
                    valueHolder = bufferHolders[i];
                    break;
                }
            }
        }
        // The parent already is the holder, so the reference has been swapped before.
        if (valueHolder == father) {
            return;
        }
        if (valueHolder == null && (flags & 0x10) != 0x0) {
            valueHolder = new DelegatingValue(col, handle);
            handle.setRows((handle.getRows() == null) ? new DelegatingValue[] { valueHolder } : ArrayUtils.append(handle.getRows(), valueHolder));
        }
        if (valueHolder != null) {
            replaceReference(father, col, valueHolder);
        }
    }

    /**
     * Returns false only when ignoreFailure is set and a name cannot be resolved; otherwise resolution
     * failures throw. Resolved column indexes and markers are accumulated in fields. The level
     * rises by one per nesting step and feeds the alias loop check.
     */
    protected static final boolean resolveNode(final IntList fields, final AbstractValueList colReference, final int flags, final Object in, final Object father, final ResourceHolder eResolver, final boolean ignoreFailure, final int level) throws SQLException {
        if (in instanceof Expression) {
            if (in instanceof ConnectionState) {
                // Parameter markers can only be bound to the parameter rows of a prepared
                // statement.
                if (eResolver.connection.resultCache == null) {
                    throw SQLState.SQLException("A sql with ? can not run directly.", 213250);
                }
                final ConnectionState state = (ConnectionState)in;
                state.setState(eResolver.connection.resultCache);
                // The -2147483546 marker survives collectResult even when column indexes are
                // discarded.
                markColumnIfAbsent(fields, -2147483546);
            }
            else if (in instanceof ColumnInfo) {
                ColumnInfo col = (ColumnInfo)in;
                int colNo = findColumnIndex(eResolver, col);
                if (colNo < 0) {
                    // Without a delegate, an unknown column is an error unless ignoreFailure is set.
                    if (hasDelegate(eResolver)) {
                        colNo = -2147483543;
                    }
                    else {
                        if (ignoreFailure) {
                            return false;
                        }
                        throw SQLState.SQLException("Invalid cursor name: " + col.getName() + ".", 212992);
                    }
                }
                markColumnIfAbsent(fields, colNo);
            }
            else if (in instanceof ColumnReference && !(in instanceof DelegatingValue)) { // a holder (a ColumnReference too) takes its own branch below
                final ColumnReference expr = (ColumnReference)in;
                resolved: {
                    if (expr.isUnresolved()) {
                        // A connection variable takes priority over any column of the same name.
                        // The early return also skips the reference collection done for bit 0x2
                        // below.
                        final Object var = eResolver.connection.sqlConnection.getVariable(expr.getName());
                        if (var != null) {
                            expr.setTarget(var);
                            return true;
                        }
                        Object columnInfo = null;
                        final ColumnInfo col = findColumnForName(expr.getColumnSource(), eResolver);
                        if (col == null) {
                            if (eResolver instanceof SelectPlan && ((SelectPlan)eResolver).columnSlice != null) {
                                final SelectPlan select = (SelectPlan)eResolver;
                                final int idx = select.columnSlice.indexOf(expr.getName());
                                if (idx >= 0) {
                                    // The caller's list is shared through the recursion so loops
                                    // spanning several aliases are caught.
                                    final AbstractValueList nodes = (colReference == null) ? new ObjectArrayList(5) : colReference;
                                    nodes.add(select.columns[idx]);
                                    // an alias that leads back to this node is a circular reference
                                    for (int i = 0; i < nodes.size(); ++i) {
                                        final Object name = nodes.get(i);
                                        // The nodes list holds each alias target met on the way
                                        // here. Finding the current node again, whether directly,
                                        // as a column target, as a unary operand or as a function
                                        // parameter, means the aliases loop back on themselves.
                                        // Once the depth passes 45, any column reference in the
                                        // list is treated as such a loop, which bounds the
                                        // recursion.
                                        if ((in == name || (name instanceof ColumnReference && in == ((ColumnReference)name).getTarget()) || (name instanceof ColumnReference && ((ColumnReference)name).getTarget() instanceof UnaryExpression && in == ((UnaryExpression)((ColumnReference)name).getTarget()).operand) || (name instanceof ColumnReference && ((ColumnReference)name).getTarget() instanceof TableMeta && ((TableMeta)((ColumnReference)name).getTarget()).getParameters() != null && ArrayUtils.indexOf(((TableMeta)((ColumnReference)name).getTarget()).getParameters(), in, true) >= 0) || (name instanceof ColumnReference && level > 45))) {
                                            Object o = in;
                                            // The neighbouring entry names the other side of the
                                            // loop in the message. With a single entry, i + 1
                                            // equals the size and is stepped back to 0, so the
                                            // entry is compared with itself.
                                            int neighbourIndex = (i > 0) ? (i - 1) : (i + 1);
                                            if (neighbourIndex == nodes.size()) {
                                                --neighbourIndex;
                                            }
                                            Object neighbour = nodes.get(neighbourIndex);
                                            if (o == neighbour && o instanceof ColumnReference) {
                                                neighbour = ((ColumnReference)o).getQualifier();
                                            }
                                            else {
                                                if (o instanceof ColumnReference && ((ColumnReference)o).getQualifier() != null) {
                                                    o = ((ColumnReference)o).getQualifier();
                                                }
                                                if (neighbour instanceof ColumnReference && ((ColumnReference)neighbour).getQualifier() != null) {
                                                    neighbour = ((ColumnReference)neighbour).getQualifier();
                                                }
                                            }
                                            if (o.equals(neighbour)) {
                                                throw SQLState.SQLException("non-existent column: " + o, 213249);
                                            }
                                            throw SQLState.SQLException("Across reference: " + o + " and " + neighbour, 213249);
                                        }
                                    }
                                    if (in instanceof ColumnReference && ((ColumnReference)in).getQualifier() != null) {
                                        nodes.add(in);
                                    }
                                    expr.setTarget(select.columns[idx]);
                                    if (!resolveNode(fields, nodes, flags, select.columns[idx], select.columns, eResolver, ignoreFailure, level + 1)) {
                                        return false;
                                    }
                                }
                            }
                            if (expr.isUnresolved()) {
                                // All references to level in a CONNECT BY query share one
                                // pseudo-column, created once with the value 1.
                                if (expr.getColumnSource().matches("level", true) && eResolver instanceof SelectPlan && ((SelectPlan)eResolver).connectBy != null) {
                                    if (((SelectPlan)eResolver).connectBy.levelColumn == null) {
                                        ((SelectPlan)eResolver).connectBy.levelColumn = new Constant("level");
                                        ((SelectPlan)eResolver).connectBy.levelColumn.setValue(ValueConverter.valueOf(1));
                                    }
                                    if (((SelectPlan)eResolver).connectBy.levelColumn != expr) {
                                        expr.setTarget(((SelectPlan)eResolver).connectBy.levelColumn);
                                    }
                                    markColumnIfAbsent(fields, -2147483543);
                                }
                                else if (hasDelegate(eResolver)) {
                                    final IndexedGroup trigger = getDelegate(eResolver);
                                    // The name is resolved against the outer query with a fresh
                                    // field list and no flags; the outer indexes found there are
                                    // not merged into this list.
                                    if (!resolveNode(new IntList(1), null, 0, in, father, trigger.parent, ignoreFailure, level + 1)) {
                                        return false;
                                    }
                                    trigger.parent.handles[trigger.index].referenced = true;
                                    markColumnIfAbsent(fields, -2147483543);
                                }
                                else {
                                    if (ignoreFailure) {
                                        return false;
                                    }
                                    // Qualified names, or connections without session variables,
                                    // are errors. Any other unknown name becomes a new connection
                                    // variable.
                                    if (expr.getQualifier() != null || eResolver.connection.paramMap == null) {
                                        // Character 40 is '('. Text with a parenthesis after its
                                        // first character gets the function-specific message.
                                        if (expr.getText().indexOf(40) > 0) {
                                            throw SQLState.SQLException(new StringBuffer().append("Invalid function or variable:").append(expr.getText()).append(".").toString(), 213251);
                                        }
                                        final Session session = eResolver.connection.sqlConnection.getSession();
                                        switch (session.driverType) {
                                            case 22: {
                                                final String s = session.getProperty("nonexistentColumnAsValue");
                                                // The setting is ignored when it is absent or
                                                // "false" in any case; other dialects always reach
                                                // the error below.
                                                if (s != null && !s.equalsIgnoreCase("false")) {
                                                    Object vo;
                                                    try {
                                                        vo = ExpressionParser.parse(1, s, session.flags, session.charset);
                                                        if (vo instanceof ColumnReference) {
                                                            vo = ((ColumnReference)vo).getText();
                                                        }
                                                        if (vo instanceof Expression) {
                                                            vo = ExpressionEvaluator.evaluate(vo, session.flags, session.charset);
                                                        }
                                                    }
                                                    catch (Exception e) {
                                                        // the setting is used literally when it cannot be parsed
                                                        vo = s;
                                                    }
                                                    expr.setValue(vo);
                                                    // Leaving the labelled block still runs the
                                                    // reference collection below.
                                                    break resolved;
                                                }
                                                break;
                                            }
                                        }
                                        throw SQLState.SQLException("Invalid column or variable: " + expr, 213249);
                                    }
                                    else {
                                        final ConnectionState variable = eResolver.connection.createVariable(expr.getName());
                                        expr.setTarget(variable);
                                        resolveNode(fields, colReference, flags, variable, expr, eResolver, ignoreFailure, level + 1);
                                    }
                                }
                            }
                        }
                        else {
                            expr.setTarget(col);
                            final int columnIndex = findColumnIndex(eResolver, col);
                            if (columnIndex < 0) {
                                if (ignoreFailure) {
                                    return false;
                                }
                                throw SQLState.SQLException("Invalid cursor name: " + col.getName() + ".", 212992);
                            }
                            else {
                                markColumnIfAbsent(fields, columnIndex);
                            }
                        }
                    }
                    else if (!resolveNode(fields, colReference, flags, expr.getTarget(), expr, eResolver, ignoreFailure, level + 1)) {
                        return false;
                    }
                }
                // Bit 0x2 is only set by resolveElement after it has checked that eResolver is a
                // SelectPlan, so the cast holds. Columns inside an aggregate (bit 0x4) are not
                // collected.
                if ((flags & 0x2) != 0x0 && (flags & 0x4) == 0x0 && expr.getTarget() instanceof ColumnInfo) {
                    addUniqueReference(expr, (SelectPlan)eResolver);
                }
            }
            else if (in instanceof DelegatingValue) {
                final DelegatingValue delegating = (DelegatingValue)in;
                if (!resolveNode(fields, colReference, flags, delegating.getWrapped(), delegating, eResolver, ignoreFailure, level + 1)) {
                    return false;
                }
            }
            else if (in instanceof TableMeta) {
                final TableMeta table = (TableMeta)in;
                if (TableMeta.isSpecialFunction(table)) {
                    if (!processSpecialFunction(fields, table, eResolver, ignoreFailure)) {
                        return false;
                    }
                    if ((flags & 0x2) != 0x0 && (flags & 0x4) == 0x0 && table.getFunctionId() != 67 && table.getFunctionId() != 107) {
                        addUniqueReference(table, (SelectPlan)eResolver);
                    }
                }
                else {
                    switch (table.getFunctionId()) {
                        case 95:
                        case 97:
                            // 95 and 97 are bound only when they carry parameters; 78, 132 and 134
                            // always are.
                            if (table.getParameters() == null) {
                                break;
                            }
                            // with parameters these are bound like the ones below
                        case 78:
                        case 132:
                        case 134:
                            // Binding happens before the parameters are resolved.
                            table.bind(eResolver.connection.sqlConnection.getDefaultContext());
                            break;
                        default:
                            break;
                    }
                    if (!resolveNode(fields, colReference, flags, table.getParameters(), table, eResolver, ignoreFailure, level + 1)) {
                        return false;
                    }
                    if (TableMeta.isIndependent(table)) {
                        markColumnIfAbsent(fields, -2147483544);
                    }
                    else {
                        resolveCorrelation(flags, table, father, eResolver);
                        switch (table.getFunctionId()) {
                            case 257:
                            case 258:
                            case 259:
                            case 260: {
                                table.bind(eResolver.connection.sqlConnection);
                                // The flag is set from the markers gathered so far in this field
                                // list, which are those of the parameters resolved just above.
                                eResolver.closed = fields.contains(-2147483546);
                                if (eResolver.closed) {
                                    table.markDynamic();
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            else if (in instanceof AggregateExpression) {
                final AggregateExpression aggregate = (AggregateExpression)in;
                if (!resolveNode(fields, colReference, flags, aggregate.left, aggregate, eResolver, ignoreFailure, level + 1)) {
                    return false;
                }
                if (!resolveNode(fields, colReference, flags, aggregate.right, aggregate, eResolver, ignoreFailure, level + 1)) {
                    return false;
                }
                // Only non-empty strings are converted, and a DelegatingValue on the left is
                // excluded. If the string does not parse, or parses to null, the literal stays a
                // string.
                if (aggregate.left instanceof ColumnReference && !(aggregate.left instanceof DelegatingValue) && aggregate.right instanceof String && ((String)aggregate.right).length() > 0) {
                    // date, time and timestamp columns compared with a string literal
                    switch (((ColumnReference)aggregate.left).getDataType()) {
                        case Types.DATE:
                        case Types.TIME:
                        case Types.TIMESTAMP: {
                            try {
                                Date date = Clock.parseDateTime((String)aggregate.right);
                                if (date != null) {
                                    aggregate.right = date;
                                    break;
                                }
                                break;
                            }
                            catch (RuntimeException ex) {}
                            break;
                        }
                    }
                }
            }
            else if (in instanceof UnaryExpression) {
                final UnaryExpression unary = (UnaryExpression)in;
                if (!resolveNode(fields, colReference, flags, unary.operand, unary, eResolver, ignoreFailure, level + 1)) {
                    return false;
                }
            }
            else if (in instanceof WrappedExpression) {
                final WrappedExpression wrapped = (WrappedExpression)in;
                if (!resolveNode(fields, colReference, flags, wrapped.inner, wrapped, eResolver, ignoreFailure, level + 1)) {
                    return false;
                }
            }
            else if (in instanceof AggregateFunction) {
                final AggregateFunction func = (AggregateFunction)in;
                // The checks run in this order, so a nested aggregate is reported before a
                // misplaced one.
                if (!(eResolver instanceof SelectPlan)) {
                    throw SQLState.SQLException("The aggregate function " + in + " can only be used in SELECT statement.", 270336);
                }
                if ((flags & 0x4) != 0x0) {
                    throw SQLState.SQLException("The aggregate function " + func + " is contained in other aggregate function.", 270336);
                }
                if ((flags & 0x1) == 0x0) {
                    throw SQLState.SQLException("The aggregate function " + in + " can only be used in select-list, HAVING clause, and ORDER BY clause of SELECT statement.", 270336);
                }
                // Bit 0x4 makes any aggregate inside the argument fail the nesting check.
                if (!resolveNode(fields, colReference, flags | 0x4, func.getArg(), func, eResolver, ignoreFailure, level + 1)) {
                    return false;
                }
                if (func.getType() == 3) {
                    markColumnIfAbsent(fields, -2147483543);
                }
                // This marker tells resolveElement the expression contains an aggregate.
                // resolveElement removes it before the result is reduced.
                markColumnIfAbsent(fields, -2147483548);
                final SelectPlan selectPlan = (SelectPlan)eResolver;
                if (selectPlan.aggregates == null) {
                    selectPlan.aggregates = new ObjectArrayList();
                }
                // an equal aggregate already collected is shared instead of added again
                final int aggregateIndex = selectPlan.aggregates.find(func);
                // If the parent does not hold this aggregate directly, it is added even though an
                // equal one exists.
                if (aggregateIndex < 0 || !replaceReference(father, func, (AggregateFunction)selectPlan.aggregates.get(aggregateIndex))) {
                    selectPlan.aggregates.add(func);
                }
            }
            else if (in instanceof ResultHolder) {
                if (((ResultHolder)in).referenced) {
                    markColumnIfAbsent(fields, -2147483543);
                }
            }
            else if (in instanceof FunctionCall) {
                final FunctionCall call = (FunctionCall)in;
                if (!resolveNode(fields, colReference, flags, call.getArguments(), call, eResolver, ignoreFailure, level + 1)) {
                    return false;
                }
            }
        }
        else if (in instanceof Object[]) {
            final Object[] objs = (Object[])in;
            for (int k = 0; k < objs.length; ++k) {
                if (!resolveNode(fields, colReference, flags, objs[k], father, eResolver, ignoreFailure, level + 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected static int[] resolveElement(final Object exprs, final int index, final ResourceHolder eResolver, final int flags) throws SQLException {
        Object colNode;
        if (exprs instanceof Object[]) {
            colNode = ((Object[])exprs)[index];
        }
        else {
            colNode = ((ObjectArrayList)exprs).get(index);
        }
        final IntList fields = new IntList(eResolver.resources.length);
        // The first pass resolves names. A select-list column found to contain an aggregate is
        // flagged and resolved a second time with bit 0x2 so its plain column references are
        // collected. The second pass appends to the same field list.
        resolveNode(fields, null, flags, colNode, exprs, eResolver, false, 0);
        if ((flags & 0x1) != 0x0 && fields.remove(-2147483548) >= 0) {
            final SelectPlan select = (SelectPlan)eResolver;
            if (select.columns == exprs) {
                select.aggregateColumns[index] = true;
                resolveNode(fields, null, flags | 0x2, colNode, exprs, eResolver, false, 0);
            }
        }
        return collectResult(fields);
    }

    public static final int[] collectResult(final IntList fields) {
        // Example: {4, -2147483544} becomes [4], because that marker is dropped when anything else
        // is present. {2, -2147483543, -2147483546} becomes [-2147483546, -2147483543]: the
        // -2147483543 marker discards every index, while -2147483546 is always kept.
        final boolean hasSubQuery = fields.remove(-2147483546) >= 0;
        fields.remove(-2147483545);
        if (fields.size() > 1) {
            fields.remove(-2147483544);
        }
        final boolean hasColumn = fields.remove(-2147483543) >= 0;
        if (hasColumn) {
            fields.clear();
        }
        if (hasColumn) {
            markColumnIfAbsent(fields, -2147483543);
        }
        // An empty result gets the -2147483545 marker, so callers never see an empty array.
        if (fields.size() == 0) {
            markColumnIfAbsent(fields, -2147483545);
        }
        if (hasSubQuery) {
            markColumnIfAbsent(fields, -2147483546);
        }
        final int[] v = fields.toArray();
        ArrayUtils.sort(v);
        return v;
    }

    public static final int reduceResult(final int[] fields) {
        int p = 0;
        boolean t = false;
        // This relies on the sorted array from collectResult. The markers sit just above
        // Integer.MIN_VALUE, so -2147483546 can only come first, followed by -2147483544 or
        // -2147483543. The array must not be empty, and collectResult always returns at least one
        // entry. Examples: [2] gives 2; [1, 3] gives -2147483542; [-2147483546, 2] gives
        // -2147483541; [-2147483544, 4] gives 4.
        if (fields[0] == -2147483546) {
            t = true;
            if (++p >= fields.length) {
                return -2147483545;
            }
        }
        if (fields[p] == -2147483544) {
            if (++p >= fields.length) {
                return -2147483544;
            }
        }
        else if (fields[p] == -2147483543) {
            return -2147483543;
        }
        if (fields[p] == -2147483545) {
            return -2147483545;
        }
        if (fields.length - 1 > p) {
            return -2147483542;
        }
        if (t) {
            return -2147483541;
        }
        return fields[p];
    }

    /**
     * Whether a LIKE (1071) can be looked up in an index: it is not negated, has no ESCAPE (the
     * index condition takes the bare pattern), and its pattern is a constant or a parameter marker
     * (the engine's LIKE keeps the pattern as its right operand and
     * NOT and ESCAPE apart, expr.OperatorExpr.createLike).
     */
    private static boolean isIndexableLike(AggregateExpression like) {
        return !(like instanceof OperatorExpr && (((OperatorExpr) like).not || ((OperatorExpr) like).escape != null))
                && (like.right instanceof ConnectionState || ExpressionEvaluator.isConstant(like.right));
    }

    private static boolean checkTransactionAllowed(final AggregateExpression com, final ResourceHolder eResolver) throws SQLException {
        // The listed operations return true at once. 1082 is listed only when the left side is an
        // array; 1078 and 1081 only when right[0] is null. 1071 is listed only for a LIKE that is
        // not negated and whose pattern is a constant or a parameter (isIndexableLike). The 1078
        // and 1081 branches assume right is an array.
        if (com.operator != 1036 && (com.operator != 1082 || !(com.left instanceof Object[])) && com.operator != 1037 && com.operator != 1031
                && com.operator != 1032 && com.operator != 1033 && com.operator != 1034
                && (com.operator != 1078 || ((Object[])com.right)[0] != null)
                && (com.operator != 1081 || ((Object[])com.right)[0] != null) && (com.operator != 1071
                || !isIndexableLike(com))) {
            if (com.operator == 1093 && eResolver.connection.session.lockType == 8) {
                return false;
            }
            // Any other operation except 1091 and 1093 is refused. Those two pass only with
            // isolation level 0 or 1, or with auto-commit on. 1091 is also refused when the
            // settings are disabled and the mode is 2.
            if (com.operator != 1093 && com.operator != 1091 || eResolver.connection.sqlConnection.getTransactionIsolation() != 0
                    && eResolver.connection.sqlConnection.getTransactionIsolation() != 1 && !eResolver.connection.sqlConnection.getAutoCommit()
                    || com.operator != 1093 && !eResolver.connection.database.getParseOptions().enabled && eResolver.connection.session.lockType == 2) {
                return false;
            }
            return true;
        }
        return true;
    }
/**
 * Picks the join order of a plan node by cost, and rewrites conditions and plan entries to match
 * that order.
 */
   protected static final int SOURCE_MASK_MODE = 32;

   /**
    * Ranks the sources of a join node by an estimated cost and, if the ranking differs
    * from the current order, rewrites the plan entries and the node in that order.
    */
   private static void reorderOperands(ResourceHolder holder, ObjectArrayList conditions, ObjectArrayList entries, int mode) throws SQLException {
      if (holder.resources.length > 1 && holder instanceof SelectPlan) {
         DatabaseMetaBase[] sources = holder.resources;
         int count = sources.length;
         int[] costs = new int[count];

         for(int i = 0; i < count; ++i) {
            // Each later source starts 400 higher, so equal adjustments keep the current order;
            // with three sources the costs start at 600000000, 600000400 and 600000800.
            costs[i] = 600000000 + i * 400;
            if (sources[i] instanceof JoinTable) {
               costs[i] -= 80000;
            } else if (sources[i] instanceof CursorStatement) {
               CursorStatement cursor = (CursorStatement)sources[i];
               if (!cursor.result.indexed) {
                  // A non-indexed cursor drops by 200000000, which matches the one-time +200000000
                  // in propagateCosts, so such a cursor starts ahead of a restricted source.
                  costs[i] -= 200000000;
               }

               if (((ResourceHolder) cursor.result.query).connection.connection != null) {
                  // Together these lower a cursor with a live connection by 300.
                  costs[i] -= 200;
                  costs[i] -= 100;
               }
            } else if (sources[i] instanceof ParameterExpr) {
            }
         }

         boolean multiSource = false;
         ObjectMap groupsByKey = null;

         // Collect equality conditions between two sources into groups sharing a key.
         for(int i = 0; i < entries.size(); ++i) {
            PlanEntry entry = (PlanEntry)entries.get2(i);
            if (entry.sides != null) {
               int first = 0;
               // A leading -2147483546 in columns is skipped, so first indexes the first real
               // source. Both passes here and propagateCosts apply the same skip.
               if (entry.columns[first] == -2147483546) {
                  ++first;
               }

               // More than one source column after the skip makes this a multi-source entry. That
               // is why related and groupedEntries exist below.
               if (entry.columns[first] >= 0 && first != entry.columns.length - 1) {
                  multiSource = true;
                  if (entry.columns.length - first == 2 && entry.values.length == 2 && entry.sides[0].length == 1 && entry.sides[1].length == 1 && conditions.get2(i) instanceof AggregateExpression && ((AggregateExpression)conditions.get2(i)).operator == 1036 && (!(conditions.get2(i) instanceof Condition) || !(((Condition)conditions.get2(i)).left instanceof ColumnData))) {
                     if (groupsByKey == null) {
                        groupsByKey = new ObjectMap(10, true);
                     }

                     IntList leftGroup = (IntList)groupsByKey.getValue(entry.keys[0]);
                     IntList rightGroup = (IntList)groupsByKey.getValue(entry.keys[1]);
                     IntList group;
                     // Groups are merged like a union: the keys of both operands must always map
                     // to the same IntList. When both keys already have different lists, the left
                     // list is folded into the right one and every key that pointed to it is
                     // redirected.
                     if (leftGroup == rightGroup) {
                        group = leftGroup;
                        if (leftGroup == null) {
                           group = new IntList();
                           groupsByKey.put(entry.keys[0], group);
                           groupsByKey.put(entry.keys[1], group);
                        }
                     } else if (rightGroup == null) {
                        group = leftGroup;
                        groupsByKey.put(entry.keys[1], group);
                     } else {
                        group = rightGroup;
                        groupsByKey.put(entry.keys[0], group);
                        if (leftGroup != null) {
                           group.addAll(leftGroup);
                           Object[] keys = groupsByKey.getKeys();

                           for(int k = 0; k < keys.length; ++k) {
                              if (groupsByKey.getValue(keys[k]) == leftGroup) {
                                 groupsByKey.put(keys[k], group);
                              }
                           }
                        }
                     }

                     group.add(i);
                  }
               }
            }
         }

         // Propagate a constant bound on one source through its group of equalities.
         if (groupsByKey != null) {
            for(int i = 0; i < entries.size(); ++i) {
               PlanEntry entry = (PlanEntry)entries.get2(i);
               if (entry.sides != null) {
                  int first = 0;
                  if (entry.columns[first] == -2147483546) {
                     ++first;
                  }

                  // The single source sits on exactly one side and the other side refers to no
                  // source. That side's operand is spread through the group of that source's key.
                  if (entry.columns[first] >= 0 && first == entry.columns.length - 1 && entry.values.length == 2 && entry.sides[0].length == 1 && entry.sides[1].length == 1 && (entry.sides[0][0] >= 0 && entry.sides[1][0] < 0 || entry.sides[0][0] < 0 && entry.sides[1][0] >= 0) && conditions.get2(i) instanceof AggregateExpression && ((AggregateExpression)conditions.get2(i)).operator == 1036 && (!(conditions.get2(i) instanceof Condition) || !(((Condition)conditions.get2(i)).left instanceof ColumnData))) {
                     Object unusedOperand = null;
                     ObjectMap linked = new ObjectMap(10, true);
                     Object sharedOperand = null;
                     IntList group;
                     if (entry.sides[0][0] >= 0) {
                        // Removing the key means each group is propagated from one bound only, and
                        // a second bound on the same key finds nothing.
                        group = (IntList)groupsByKey.remove(entry.keys[0]);
                        if (group != null) {
                           AggregateExpression expression = (AggregateExpression)conditions.get2(i);
                           sharedOperand = expression.left;
                           linked.put(entry.keys[0], expression);
                        }
                     } else {
                        group = (IntList)groupsByKey.remove(entry.keys[1]);
                        if (group != null) {
                           AggregateExpression expression = (AggregateExpression)conditions.get2(i);
                           sharedOperand = expression.right;
                           linked.put(entry.keys[1], expression);
                        }
                     }

                     if (group != null) {
                        for(int j = 0; j < group.size(); ++j) {
                           int index = group.get(j);
                           AggregateExpression expression = (AggregateExpression)conditions.get2(index);
                           PlanEntry other = (PlanEntry)entries.get2(index);
                           if (linked.getValue(other.keys[0]) != null) {
                              linked.put(other.keys[1], expression);
                              // The linked side takes the shared operand and the other key becomes
                              // linked, so the operand travels along chains of entries.
                              expression.right = sharedOperand;
                           } else if (linked.getValue(other.keys[1]) == null) {
                              continue;
                           } else {
                              linked.put(other.keys[0], expression);
                              expression.left = sharedOperand;
                           }

                           entries.replace(index, buildPlanEntry(holder, conditions.get2(index), resolveElement(conditions, index, holder, 32), mode));
                           group.removeAt(j);
                           // The scan restarts because a newly linked key can make an entry that
                           // was skipped earlier applicable. Entries that never link stay in the
                           // group.
                           j = -1;
                        }

                        if (group.size() == 0) {
                           Object[] keys = groupsByKey.getKeys();

                           for(int k = 0; k < keys.length; ++k) {
                              if (groupsByKey.getValue(keys[k]) == group) {
                                 groupsByKey.remove(keys[k]);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         boolean[] penalized = new boolean[count];
         // groupsByKey is only created after multiSource is set, so groupedEntries and related are
         // non-null whenever the group code below runs.
         IntList groupedEntries = multiSource ? new IntList() : null;
         IntList[] related = multiSource ? new IntList[count] : null;
         ObjectArrayList groups = groupsByKey == null ? null : new ObjectArrayList();
         IntList[] groupSources = null;
         if (groupsByKey != null) {
            if (groupsByKey.size() > 0) {
               Object[] keys = groupsByKey.getKeys();

               for(int i = 0; i < keys.length; ++i) {
                  IntList group = (IntList)groupsByKey.getValue(keys[i]);
                  // Several keys map to the same list, so lists are compared by identity to
                  // collect each group once.
                  if (groups.indexOf2(group) < 0) {
                     groups.add(group);
                  }
               }
            }

            groupSources = new IntList[groups.size()];

            for(int i = 0; i < groupSources.length; ++i) {
               groupSources[i] = new IntList();
               IntList group = (IntList)groups.get2(i);
               boolean[] seen = new boolean[count];

               for(int j = 0; j < group.size(); ++j) {
                  int index = group.get(j);
                  propagateCosts(costs, penalized, seen, related, conditions, entries, index);
                  groupedEntries.add(index);
                  PlanEntry entry = (PlanEntry)entries.get2(index);

                  for(int k = 0; k < entry.columns.length; ++k) {
                     if (entry.columns[k] >= 0 && groupSources[i].indexOf(entry.columns[k]) < 0) {
                        groupSources[i].add(entry.columns[k]);
                     }
                  }
               }

               for(int j = 0; j < groupSources[i].size(); ++j) {
                  int source = groupSources[i].get(j);
                  if (related[source] == null) {
                     related[source] = new IntList();
                  }

                  related[source].addAll(groupSources[i]);
               }
            }
         }

         for(int i = 0; i < entries.size(); ++i) {
            if (groupedEntries == null || groupedEntries.indexOf(i) < 0) {
               propagateCosts(costs, penalized, null, related, conditions, entries, i);
            }
         }

         if (related != null) {
            // Each call re-ranks the current costs, so the cheapest source ends up lowered by 300
            // times (count - 1). Sources related to the one at each rank get another 30.
            for(int i = 0; i < count - 1; ++i) {
               penalizeGroup(i, costs, related);
            }
         }

         // Rank the sources by their cost; equal costs keep their relative order.
         BucketSorter sorter = new BucketSorter(count);

         for(int i = 0; i < count; ++i) {
            sorter.add(costs[i], i);
         }

         // A size different from count means some sources share a cost. The sorter's distinct
         // costs are walked instead, so that a shared bucket is not walked twice and no position
         // is given out twice.
         if (sorter.size() != count) {
            costs = sorter.toArray();
         }

         ArrayUtils.sort(costs);
         int[] newPositions = new int[count];
         boolean changed = false;
         int position = 0;

         for(int i = 0; i < costs.length; ++i) {
            IntList bucket = sorter.bucket(costs[i]);

            for(int j = 0; j < bucket.size(); ++j) {
               if (bucket.get(j) != position) {
                  changed = true;
               }

               // newPositions maps an old index to its new position. Costs {5, 3, 9} give {1, 0,
               // 2}, and changed becomes true.
               newPositions[bucket.get(j)] = position++;
            }
         }

         SelectPlan node = (SelectPlan)holder;
         if (changed) {
            if (groupsByKey != null) {
               for(int i = 0; i < groupSources.length; ++i) {
                  int firstSource = -1;

                  for(int j = 0; j < groupSources[i].size(); ++j) {
                     int source = groupSources[i].get(j);
                     // The group's source placed earliest in the new order supplies the operand
                     // that the remaining entries of the group are rewritten to use.
                     if (firstSource < 0 || newPositions[firstSource] > newPositions[source]) {
                        firstSource = source;
                     }
                  }

                  IntList group = (IntList)groups.get2(i);
                  Object sharedOperand = null;

                  for(int j = 0; j < group.size(); ++j) {
                     int index = group.get(j);
                     PlanEntry entry = (PlanEntry)entries.get2(index);
                     if (ArrayUtils.indexOf(entry.columns, firstSource) > 0) {
                        AggregateExpression expression = (AggregateExpression)conditions.get2(index);
                        if (entry.sides[0][0] == firstSource) {
                           sharedOperand = expression.right;
                        } else {
                           sharedOperand = expression.left;
                        }

                        for(int k = 0; k < entry.columns.length; ++k) {
                           if (entry.columns[k] >= 0) {
                              groupSources[i].remove(entry.columns[k]);
                           }
                        }

                        group.removeAt(j);
                        --j;
                     }
                  }

                  if (sharedOperand != null) {
                     for(int j = 0; j < group.size(); ++j) {
                        int index = group.get(j);
                        PlanEntry entry = (PlanEntry)entries.get2(index);
                        AggregateExpression expression = (AggregateExpression)conditions.get2(index);
                        if (!groupSources[i].contains(entry.sides[0][0]) || !groupSources[i].contains(entry.sides[1][0])) {
                           if (groupSources[i].contains(entry.sides[1][0])) {
                              expression.right = sharedOperand;
                              groupSources[i].remove(entry.sides[1][0]);
                           } else {
                              expression.left = sharedOperand;
                              groupSources[i].remove(entry.sides[0][0]);
                           }

                           entries.replace(index, buildPlanEntry(holder, conditions.get2(index), resolveElement(conditions, index, holder, 32), mode));
                           group.removeAt(j);
                           // The scan restarts after each rewrite because removing a source from
                           // groupSources can make earlier entries qualify.
                           j = -1;
                        }
                     }
                  }
               }
            }

            for(int i = 0; i < entries.size(); ++i) {
               PlanEntry entry = (PlanEntry)entries.get2(i);
               ArrayUtils.remapIndices(entry.columns, newPositions);
               // Remapping breaks the ascending order of columns, so they are sorted again.
               ArrayUtils.sort(entry.columns);
               ArrayUtils.remapNested(entry.sides, newPositions);
               ArrayUtils.compactNested(entry.sides);
            }

            node.lookup.reorder(newPositions);
            // A separate array is needed because permuting in place would overwrite sources that
            // have not been moved yet.
            DatabaseMetaBase[] reordered = new DatabaseMetaBase[count];

            for(int i = 0; i < count; ++i) {
               reordered[newPositions[i]] = node.resources[i];
            }

            for(int i = 0; i < count; ++i) {
               // Copying back keeps the same resources array, so holder and node see the new
               // order.
               node.resources[i] = reordered[i];
            }
         }
      }

   }

   /** Lowers the costs of the sources that the plan entry at the given index can restrict. */
   private static void propagateCosts(int[] costs, boolean[] penalized, boolean[] seen, IntList[] related, ObjectArrayList conditions, ObjectArrayList entries, int index) {
      PlanEntry entry = (PlanEntry)entries.get2(index);
      if (entry.sides != null) {
         int first = 0;
         if (entry.columns[first] == -2147483546) {
            ++first;
         }

         if (entry.columns[first] >= 0) {
            int weight;
            if (first == entry.columns.length - 1) {
               int source = entry.columns[first];
               if (entry.sides.length != 2 || ArrayUtils.indexOf(entry.sides[0], source) < 0 || ArrayUtils.indexOf(entry.sides[1], source) < 0) {
                  costs[source] -= 200;

                  for(int i = 0; i < entry.keys.length; ++i) {
                     // Only the first side with a positive flag and bit 128 clear counts, because
                     // of the break below. A side with no key has flag 0 and is never counted.
                     if (entry.flags[i] > 0 && (entry.flags[i] & 128) == 0) {
                        weight = 10000;
                        if (conditions.get2(index) instanceof AggregateExpression) {
                           switch(((AggregateExpression)conditions.get2(index)).operator) {
                           case 1036:
                           case 1037:
                              break;
                           case 1071:
                              weight = 9000;
                              break;
                           case 1081:
                              weight = 8000;
                              break;
                           default:
                              weight = 5000;
                           }
                        }

                        if ((entry.flags[i] & 4) != 0) {
                           weight += 3000;
                        } else if ((entry.flags[i] & 2) != 0) {
                           weight += 4000;
                        } else if ((entry.flags[i] & 8) != 0) {
                           weight += 100;
                        }

                        costs[source] -= weight;
                        if (!penalized[source]) {
                           // The +200000000 is added once per source however many entries restrict
                           // it, and the penalized array keeps that count. Later weights only
                           // reorder sources inside the same band.
                           costs[source] += 200000000;
                           penalized[source] = true;
                        }
                        break;
                     }
                  }
               } else {
                  // A source compared with itself only gets a small reduction and no penalty.
                  costs[source] -= 100;
               }
            } else {
               for(int i = first; i < entry.columns.length; ++i) {
                  int source = entry.columns[i];
                  if (seen == null) {
                     if (related[source] == null) {
                        related[source] = new IntList();
                     }

                     // related[source] gets every source of the entry, itself included. This only
                     // happens outside groups, where seen is null.
                     related[source].addRange(0, entry.columns, first, entry.columns.length - first);
                  }
               }

               for(int i = 0; i < entry.flags.length; ++i) {
                  int offset = 0;
                  if (entry.sides[i][offset] == -2147483546) {
                     ++offset;
                  }

                  if (entry.flags[i] > 0 && (entry.flags[i] & 128) == 0) {
                     int source = entry.sides[i][offset];
                     // Within one group, seen lets a source take its weight only once. The penalty
                     // below still applies on every call.
                     if (seen == null || !seen[source]) {
                        weight = 10000;
                        if (conditions.get2(index) instanceof AggregateExpression) {
                           switch(((AggregateExpression)conditions.get2(index)).operator) {
                           case 1036:
                           case 1037:
                              break;
                           case 1071:
                              weight = 9000;
                              break;
                           case 1081:
                              weight = 8000;
                              break;
                           default:
                              weight = 5000;
                           }
                        }

                        if ((entry.flags[i] & 4) != 0) {
                           weight += 3000;
                        } else if ((entry.flags[i] & 2) != 0) {
                           weight += 4000;
                        } else if ((entry.flags[i] & 8) != 0) {
                           weight += 100;
                        }

                        if (entry.sides.length == 2) {
                           int otherSide = i == 0 ? 1 : 0;
                           if (entry.flags[otherSide] > 0 && (entry.flags[otherSide] & 128) == 0) {
                              // When both sides are usable the weight is shared. Operator 1036
                              // with flag bit 2 gives 14000, which is 2800 after this step and 560
                              // after the division below. With one usable side the same entry
                              // gives 2800.
                              weight /= 5;
                           }
                        }

                        costs[source] -= weight / 5;
                        if (seen != null) {
                           seen[source] = true;
                        }
                     }

                     if (!penalized[source]) {
                        costs[source] += 200000000;
                        penalized[source] = true;
                     }
                  }
               }
            }

         }
      }
   }

   /** Lowers the costs of the cheapest sources up to the given rank, and of those related to the one at that rank. */
   private static final void penalizeGroup(int rank, int[] costs, IntList[] related) {
      BucketSorter sorter = new BucketSorter(costs.length);

      for(int i = 0; i < costs.length; ++i) {
         sorter.add(costs[i], i);
      }

      int[] sortedCosts = sorter.toArray();
      ArrayUtils.sort(sortedCosts);
      int position = 0;

      for(int i = 0; i < sortedCosts.length; ++i) {
         IntList bucket = sorter.bucket(sortedCosts[i]);

         for(int j = 0; j < bucket.size(); ++j) {
            costs[bucket.get(j)] -= 300;
            if (position == rank) {
               IntList group = related[bucket.get(j)];
               if (group != null) {
                  for(int k = 0; k < group.size(); ++k) {
                     if (bucket.get(j) != group.get(k)) {
                        costs[group.get(k)] -= 30;
                     }
                  }
               }

               return;
            }

            ++position;
         }
      }

   }

   private static PlanEntry buildPlanEntry(ResourceHolder holder, Object condition, int[] columns, int mode) throws SQLException {
      PlanEntry entry = new PlanEntry();
      entry.columns = columns;
      int skip = 0;
      if (condition instanceof DelegatingValue) {
         condition = ((DelegatingValue)condition).unwrap();
      }

      int operator;
      if (condition instanceof AggregateExpression) {
         AggregateExpression expression = (AggregateExpression)condition;
         if (!checkTransactionAllowed(expression, holder)) {
            // This entry has only columns set and sides left null, and every cost and reorder pass
            // skips entries whose sides are null.
            return entry;
         }

         Object right = expression.right;
         if (right instanceof DelegatingValue) {
            right = ((DelegatingValue)right).unwrap();
         }

         Object left = expression.left;
         if (left instanceof DelegatingValue) {
            left = ((DelegatingValue)left).unwrap();
         }

         // The operands are stored right first, then left, so values[0], sides[0], keys[0] and
         // flags[0] describe the right operand and index 1 describes the left; the rewrites in
         // reorderOperands rely on this pairing.
         entry.values = entry.expressions = new Object[]{right, left};
         operator = expression.operator;
         skip = entry.columns[0] == -2147483546 ? 1 : 0;
      } else {
         entry.values = entry.expressions = new Object[]{condition};
         operator = 1036;
      }

      entry.sides = entry.sourceIndexes = new int[entry.values.length][];
      entry.keys = entry.names = new String[entry.values.length];
      entry.flags = entry.counts = new int[entry.values.length];

      for(int i = 0; i < entry.values.length; ++i) {
         entry.sides[i] = resolveElement(entry.values, i, holder, 32);
      }

      // Only values that refer to different sources are resolved against a source.
      if (entry.sides.length != 2 || entry.sides[0][entry.sides[0].length - 1] != entry.sides[1][entry.sides[1].length - 1]) {
         for(int i = 0; i < entry.values.length; ++i) {
            int source = reduceResult(entry.sides[i]);
            if (source >= 0 && source < holder.resources.length) {
               Session session = holder.connection.session;
               // With session flag bit 8 set and mode other than 10, a ColumnReference of data
               // type 12 gets no key or flag. propagateCosts then never counts that side.
               if ((session.flags & 8) == 0 || session.driverType == 10 || !(entry.values[i] instanceof ColumnReference) || ((ColumnReference)entry.values[i]).getDataType() != 12) {
                  entry.keys[i] = AbstractTable.formatExpression(holder.resources[source], entry.values[i]);
                  // The value and session are passed only under one of these conditions; otherwise
                  // update receives null.
                  entry.flags[i] = holder.resources[source].update(operator, entry.keys[i], mode != 0 || skip != 0 || session.threshold > 60000 || holder.resources[source] instanceof CursorStatement ? new Object[]{entry.values[i], session} : null);
               }
            }
         }
      }

      return entry;
   }

   public static Condition createExpression(DatabaseMetaBase source, int operator, Object left, Object right, String name, String alias, int flags) throws SQLException {
      int type = AbstractTable.getIndexKind(source, name);
      switch(type) {
      case 1:
      case 2:
         left = new Object[]{new OperatorExpr(operator, left, right)};
      // Types 1 and 2 fall through on purpose: left is wrapped in an array holding an
      // AggregateExpression, and a Condition is still built from it.
      default:
         return new Condition(type, operator, left, right, name, alias, flags);
      }
   }
    private static boolean pushDownPredicates(ResourceHolder holder,
            ObjectArrayList exprs, ObjectArrayList plan, IntList placed,
            IntRowList rows, IntList[][] forward, IntList[][] backward,
            boolean reorder, int joinType) throws SQLException {
        if (reorder) {
            // Operands are reordered before applyLimit runs, so each source sees the final operand
            // order.
            reorderOperands(holder, exprs, plan, joinType);
        }
        int sourceCount = holder.resources.length;
        for (int i = 0; i < sourceCount; i++) {
            holder.resources[i].applyLimit(i, exprs, plan, joinType);
        }
        for (int i = 0; i < sourceCount; i++) {
            forward[i] = IntList.newArray(sourceCount, plan.size());
            backward[i] = IntList.newArray(sourceCount, plan.size());
        }
        // Once any entry starts with the marker this stays true for all later entries, and it is
        // returned as the map's outer-reference flag.
        boolean leftOuterFree = false;
        for (int i = 0; i < plan.size(); i++) {
            boolean pushed = false;
            PlanEntry entry = (PlanEntry) plan.get2(i);
            int firstCol = 0;
            // large negative values are markers, not source indexes
            if (entry.columns[0] == -2147483546) {
                leftOuterFree = true;
                firstCol = 1;
            }
            if (entry.columns[firstCol] == -2147483544) {
                entry.columns[firstCol] = 0;
            } else if (entry.columns[firstCol] == -2147483543) {
                // The marker is rewritten to the last one or two sources. With 3 sources it
                // becomes {1, 2}; with 1 source it becomes 0.
                if (sourceCount == 1) {
                    entry.columns[firstCol] = sourceCount - 1;
                } else {
                    entry.columns = new int[] { sourceCount - 2, sourceCount - 1 };
                }
            }
            // Entries carrying this marker go only into placed, which later becomes
            // conditionOrder. They are never added to the per-source lists.
            if (entry.columns[firstCol] == -2147483545) {
                placed.add(i);
            } else {
                // desired is the last source an entry touches. outIdx is one past the
                // second-to-last, or 0 when only one is named. For columns {0, 2}, outIdx is 1 and
                // desired is 2.
                int desired = entry.columns[entry.columns.length - 1];
                int outIdx = 0;
                if (entry.columns.length - 1 > firstCol) {
                    outIdx = entry.columns[entry.columns.length - 2] + 1;
                } else {
                    if (holder.resources[desired] instanceof MetaDataResultSet &&
                        entry.sourceIndexes != null &&
                        entry.expressions.length == 2 &&
                        entry.sourceIndexes[0][entry.sourceIndexes[0].length - 1] !=
                        entry.sourceIndexes[1][entry.sourceIndexes[1].length - 1] &&
                        ((MetaDataResultSet) holder.resources[desired])
                        .acceptCondition((AggregateExpression) exprs.get2(i))) {
                        // The metadata source took this filter itself, so the entry is left out of
                        // placed, rows and both lists.
                        continue;
                    }
                }
                if (entry.sourceIndexes != null) {
                    if (entry.counts.length == 1) {
                        if ((entry.counts[0] > 0 && (entry.counts[0] & 128) == 0) ||
                            ((entry.counts[0] & 128) != 0 && (hasDelegate(holder) ||
                            desired > 0 || holder.connection.database
                            .getConfig().version >= 2500 &&
                            !hasPredicateOnTable(exprs, plan, desired)))) {
                            pushed = true;
                            if (entry.expressions[0] instanceof Condition) {
                                exprs.replace(i, entry.expressions[0]);
                            } else {
                                exprs.replace(i, createExpression(
                                    holder.resources[entry.sourceIndexes[0]
                                    [entry.sourceIndexes[0].length - 1]],
                                    1036, entry.expressions[0], Boolean.TRUE,
                                    entry.names[0], Expressions.dataTypeOf
                                    (entry.expressions[0]), joinType));
                            }
                        }
                    } else {
                        AggregateExpression aggExpr =
                            (AggregateExpression) exprs.get2(i);
                        // The two operands end on different sources. At most one side is rewritten
                        // against its own source, and only if that source is desired.
                        if (entry.sourceIndexes[0][entry.sourceIndexes[0].length - 1] !=
                            entry.sourceIndexes[1][entry.sourceIndexes[1].length - 1]) {
                            if (((entry.counts[0] > 0 && (entry.counts[0] & 128) == 0) ||
                                ((entry.counts[0] & 128) != 0 && (hasDelegate(holder) ||
                                desired > 0 || holder.connection.database.getConfig().
                                version >= 2500 && !hasPredicateOnTable(exprs, plan,
                                desired)))) && entry.sourceIndexes[0][entry.sourceIndexes[0]
                                .length - 1] == desired) {
                                pushed = true;
                                if (aggExpr instanceof Condition) {
                                    exprs.replace(i, aggExpr);
                                } else {
                                    aggExpr.prepare();
                                    Object first = aggExpr.left;
                                    if (first instanceof DelegatingValue) {
                                        first = ((DelegatingValue) first).unwrap();
                                    }
                                    Object second = aggExpr.right;
                                    if (second instanceof DelegatingValue) {
                                        second = ((DelegatingValue) second).unwrap();
                                    }
                                    exprs.replace(i, createExpression(
                                        holder.resources[entry.sourceIndexes[0]
                                        [entry.sourceIndexes[0].length - 1]],
                                        aggExpr.operator, first, second,
                                        entry.names[0], Expressions.dataTypeOf
                                        (entry.expressions[0]), joinType));
                                }
                            } else if (((entry.counts[1] > 0 && (entry.counts[1] & 128) == 0) ||
                                ((entry.counts[1] & 128) != 0 && (hasDelegate(holder) ||
                                desired > 0 || holder.connection.database.getConfig().
                                version >= 2500 && !hasPredicateOnTable(exprs, plan,
                                desired)))) && entry.sourceIndexes[1][entry.sourceIndexes[1]
                                .length - 1] == desired) {
                                pushed = true;
                                Object first = aggExpr.left;
                                if (first instanceof DelegatingValue) {
                                    first = ((DelegatingValue) first).unwrap();
                                }
                                Object second = aggExpr.right;
                                if (second instanceof DelegatingValue) {
                                    second = ((DelegatingValue) second).unwrap();
                                }
                                exprs.replace(i, createExpression(
                                    holder.resources[entry.sourceIndexes[1]
                                    [entry.sourceIndexes[1].length - 1]],
                                    aggExpr.operator, first, second,
                                    entry.names[1], Expressions.dataTypeOf
                                    (entry.expressions[1]), joinType));
                            } else if (leftOuterFree && desired == outIdx &&
                                entry.sourceIndexes[0][entry.sourceIndexes[0].length - 1] ==
                                desired && entry.sourceIndexes[0][0] ==
                                -2147483546) {
                                rows.addPair(desired, i);
                                continue;
                            }
                        }
                    }
                }
                (pushed ? backward : forward)[outIdx][desired].add(i);
            }
        }
        return leftOuterFree;
    }

    /**
     * This scans the whole plan, including entries the push-down loop has already replaced in
     * place. The answer therefore depends on how many earlier entries were already rewritten to a
     * Condition.
     */
    private static final boolean hasPredicateOnTable(ObjectArrayList exprs,
            ObjectArrayList plan, int tableIndex) {
        for (int i = 0; i < plan.size(); i++) {
            if (exprs.get2(i) instanceof Condition) {
                PlanEntry entry = (PlanEntry) plan.get2(i);
                if (entry.columns[entry.columns.length - 1] == tableIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds nothing unless update reports a positive count. Otherwise exprs and plan stay
     * index-aligned, with one plan entry per expression.
     */
    private static void addDerivedPredicate(ObjectArrayList exprs,
            ObjectArrayList plan, ParameterExpr declaration, int tableIndex,
            Session session) throws SQLException {
        TableMeta meta = new FunctionNode(74, null);
        meta.setSource(declaration);
        OperatorExpr param = new OperatorExpr(1041, meta, null);
        String paramName = AbstractTable.formatExpression(declaration, param);
        int updated = declaration.update(param.operator, paramName,
            new Object[] { param, session });
        if (updated > 0) {
            PlanEntry entry = new PlanEntry();
            entry.columns = new int[] { tableIndex };
            entry.values = entry.expressions = new Object[] { param };
            entry.sides = entry.sourceIndexes = new int[][] { { tableIndex } };
            entry.keys = entry.names = new String[] { paramName };
            entry.flags = entry.counts = new int[] { updated };
            exprs.add(param);
            plan.add(entry);
        }
    }

    protected static RowDescriptor buildColumnMap(ObjectArrayList exprs,
            ResourceHolder holder, boolean reorder, int joinType) throws SQLException {
        int sourceCount = holder.resources.length;
        Session session = holder.connection.session;
        int[] tracker = null;
        // Unreferenced parameter sources are only tracked under these session settings. Without a
        // tracker, no derived predicates are added.
        if (session.driverType == 2 &&
            !session.strictMode && session.version >= 2500 &&
            session.getProperty("url") == null) {
            tracker = new int[sourceCount];
        }
        if (holder.resources.length > 1) {
            // With more than one source, bit 1 of joinType is always set before plan entries are
            // built.
            joinType |= 1;
        }
        ObjectArrayList plan = null;
        if (exprs != null) {
            plan = new ObjectArrayList(exprs.size());
            for (int i = 0; i < exprs.size(); i++) {
                PlanEntry entry = buildPlanEntry(holder, exprs.get2(i),
                    resolveElement(exprs, i, holder, 16), joinType);
                plan.add(entry);
                // Counts each source that appears in any operand with a positive count. A source
                // whose count stays 0 gets a derived predicate below.
                if (tracker != null && entry.counts != null) {
                    for (int j = 0; j < entry.counts.length; j++) {
                        if (entry.counts[j] > 0) {
                            for (int k = 0; k < entry.sourceIndexes[j].length; k++) {
                                int col = entry.sourceIndexes[j][k];
                                if (col >= 0 && col < sourceCount) {
                                    tracker[col]++;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (tracker != null) {
            for (int i = 0; i < sourceCount; i++) {
                if (tracker[i] == 0 && holder.resources[i] instanceof ParameterExpr) {
                    if (exprs == null) {
                        exprs = new ObjectArrayList();
                        plan = new ObjectArrayList();
                    }
                    addDerivedPredicate(exprs, plan, (ParameterExpr) holder.resources[i],
                        i, session);
                }
            }
        }
        RowDescriptor map = new RowDescriptor();
        map.filters = map.joinFilters = map.entries = new int[sourceCount][sourceCount][];
        map.joins = map.indexConditions = new int[sourceCount][sourceCount][];
        if (exprs != null && exprs.size() != 0) {
            // A lone Boolean builds no lists. false marks the map always-false, and true leaves it
            // with no conditions.
            if (exprs.size() == 1 && exprs.get2(0) instanceof Boolean) {
                map.alwaysFalse = !((Boolean) exprs.get2(0)).booleanValue();
            } else {
                IntList placed = new IntList(exprs.size());
                IntRowList rows = new IntRowList(sourceCount);
                IntList[][] forward = new IntList[sourceCount][];
                IntList[][] backward = new IntList[sourceCount][];
                map.hasOuterRef = map.matched = pushDownPredicates(holder, exprs, plan, placed,
                    rows, forward, backward, reorder, joinType);
                // Filters listed under source 0 for a later source i stay only if they are
                // aggregate expressions that checkTransactionAllowed accepts. Anything else moves
                // to the diagonal list forward[i][i].
                for (int i = 1; i < sourceCount; i++) {
                    if (forward[0][i] != null) {
                        IntList list = forward[0][i];
                        // Walks backwards so removeAt does not shift entries still to be visited.
                        for (int j = list.size() - 1; j >= 0; j--) {
                            int idx = list.get(j);
                            Object o = exprs.get2(idx);
                            if (!(o instanceof AggregateExpression) || !checkTransactionAllowed(
                                (AggregateExpression) o, holder)) {
                                list.removeAt(j);
                                if (forward[i][i] == null) {
                                    forward[i][i] = new IntList(5);
                                }
                                forward[i][i].add(idx);
                            }
                        }
                    }
                }
                map.conditions = exprs.toArray();
                if (placed.size() > 0) {
                    map.conditionOrder = map.pending = placed.toIntArray();
                }
                for (int i = 0; i < sourceCount; i++) {
                    map.filters[i] = IntList.mergeAll(forward[i]);
                    map.joins[i] = IntList.mergeAll(backward[i]);
                }
                if (rows.size() > 0) {
                    map.sortedIndexes = rows.getRows();
                }
            }
        }
        return map;
    }

    private static void fillCostsFromRow(AbstractCursorBase[][] costs, int row,
            RowDescriptor map, DatabaseMetaBase[] sources,
            CancelableOperation operation, int[] order, int limit,
            Session session) throws SQLException {
        // The first row has no predecessor, so from is -1 and the range starts at column 0.
        int from = row <= 0 ? -1 : order[row - 1];
        int to = order[row];
        for (int k = row; k < order.length; k++) {
            int current = order[k];
            fillCostRange(costs, current, map, sources, operation,
                from, to, limit, session);
            // An empty set ends the pass early. When it was found off the diagonal, the target's
            // own entry is also marked empty.
            if (costs[current][to] != null && costs[current][to].size() == 0L) {
                if (current != to) {
                    costs[to][to] = new SortableValues(new LongList(0L), false, 0);
                }
                return;
            }
        }
    }

    private static void fillCostRange(AbstractCursorBase[][] costs, int row,
            RowDescriptor map, DatabaseMetaBase[] sources,
            CancelableOperation operation, int from, int to,
            int limit, Session session) throws SQLException {
        for (int k = from + 1; k <= to; k++) {
            computeCost(costs[row], k, row, sources[row], map, limit, session);
            operation.throwIfInterrupted();
        }
    }

    protected static void fillCostColumn(AbstractCursorBase[][] costs, int from,
            RowDescriptor map, DatabaseMetaBase[] sources,
            CancelableOperation operation, int join, int limit,
            Session session) throws SQLException {
        for (int k = from; k < sources.length; k++) {
            computeCost(costs[k], from, k, sources[k], map, limit, session);
            operation.throwIfInterrupted();
            // An empty set marks the diagonal empty only for join 1003. The scan stops early for
            // 1003 and 1001, while other join kinds keep filling.
            if (costs[k][from] != null && costs[k][from].size() == 0L) {
                if (k != from && join == 1003) {
                    costs[from][from] = new SortableValues(new LongList(0L), false, 0);
                }
                if (join == 1003 ||
                    join == 1001) {
                    return;
                }
            }
        }
    }

    private static void computeCost(AbstractCursorBase[] costs, int row, int column,
            DatabaseMetaBase source, RowDescriptor map, int limit,
            Session session) throws SQLException {
        // scale the limit only where the product still fits in an int
        if (limit < 214748) {
            limit *= 10000;
        }
        // Each column's set starts from the set of the column before it, so costs along a row
        // accumulate. Column 0 starts empty (null).
        if (row > 0) {
            costs[row] = costs[row - 1];
        } else {
            costs[row] = null;
        }
        int[] bits = map.joins[row][column];
        if (bits != null) {
            // Several join conditions with no earlier set are combined into one predicate by the
            // parameter source. Otherwise one cursor is opened per condition and intersected with
            // the running set.
            if (bits.length > 1 && costs[row] == null && source instanceof ParameterExpr) {
                costs[row] = ((ParameterExpr) source).toPredicate(map.conditions, bits);
            } else {
                // Stops as soon as the running set is empty, since further joins cannot add rows.
                for (int k = 0; k < bits.length && (costs[row] == null ||
                    costs[row].size() != 0L); k++) {
                    AbstractCursorBase previous = costs[row];
                    costs[row] = source.openCursor((Condition) map.conditions[bits[k]]);
                    if (previous != null) {
                        costs[row] = joinExpressions(previous, costs[row]);
                    }
                }
            }
        }
        // Filters are skipped on the diagonal of the last source. That case is handled by
        // canEvaluate in the step checks instead.
        if (map.filters[row][column] != null && (row != column ||
            row < map.filters.length - 1)) {
            AbstractCursorBase previous = costs[row];
            if (source.getRowIdType() == Types.BIGINT) {
                costs[row] = new SortableValues(new LongList(1000L), false, 0);
            } else {
                costs[row] = new ObjectRowSource(new ObjectArrayList(1000), false, 0);
            }
            bindCursor(source, previous);
            // Collects at most limit rows. The continue branches skip a row without adding it, and
            // the loop re-tests canAdvance.
            while (canAdvance(source, previous, 1) && costs[row].size() < limit) {
                if (!session.strictMode && source.isForwardOnly()) {
                    continue;
                }
                if (!map.canEvaluate(row, column, session.flags, session.charset)) {
                    continue;
                }
                ((AbstractRowSource) costs[row]).addFromCursor(source);
            }
        }
    }

    private static AbstractCursorBase getBestCostNode(ParameterExpr source,
            RowDescriptor map) throws SQLException {
        // Only the diagonal of source 0 is used. One condition opens a cursor, several are
        // combined, and none gives null.
        int[] bits = map.joins[0][0];
        if (bits != null) {
            if (bits.length == 1) {
                return source.openCursor((Condition) map.conditions[bits[0]]);
            } else if (bits.length > 1) {
                return source.toPredicate(map.conditions, bits);
            }
        }
        return null;
    }

    private static boolean isValidJoinStep(int row, int column,
            DatabaseMetaBase[] sources, RowDescriptor map, AbstractCursorBase memo,
            boolean forward, Session session) throws SQLException {
        // Non-forward steps need a source that can move backwards. The diagonal of the last source
        // must also pass canEvaluate.
        return (forward || !sources[column].isForwardOnly()) &&
            (row != column || column < sources.length - 1 ||
            map.canEvaluate(row, column, session.flags, session.charset));
    }

    private static boolean isValidSingleStep(int column, DatabaseMetaBase[] sources,
            RowDescriptor map, AbstractCursorBase memo, boolean forward,
            Session session) throws SQLException {
        return (forward || !sources[column].isForwardOnly()) &&
            (column < sources.length - 1 ||
            map.canEvaluate(column, column, session.flags, session.charset));
    }

    private static Object[] expandSelectColumns(AbstractValueList values,
            SelectPlan result) throws SQLException {
        ObjectArrayList list = new ObjectArrayList(values.size() * 3);
        for (int i = 0; i < values.size(); i++) {
            Object item = values.get2(i);
            // A one-element String[] names one table and expands to its columns. Any other length
            // expands every column of every source, in source order.
            if (item instanceof String[]) {
                if (((String[]) item).length == 1) {
                    String name = ((String[]) item)[0];
                    int index = result.lookup.indexOf(name);
                    // A name that is not yet in tableIndex throws here instead of expanding to
                    // nothing.
                    if (index < 0) {
                        throw SQLState.SQLException("Can't call the table " + name +
                            " before it is declared.", 212992);
                    }
                    DatabaseMetaBase source = result.resources[index];
                    // For a non-lateral join table, only columns whose catalog or schema equals
                    // the name, ignoring case, are taken.
                    if (source instanceof JoinTable &&
                        !((JoinTable) source).lateral) {
                        for (int k = 0; k < source.getColumnCount(); k++) {
                            ColumnInfo info = source.getColumn(k);
                            if (name.equalsIgnoreCase(info.getCatalog()) ||
                                name.equalsIgnoreCase(info.getSchema())) {
                                list.add(info);
                            }
                        }
                    } else {
                        for (int k = 0; k < source.getColumnCount(); k++) {
                            list.add(source.getColumn(k));
                        }
                    }
                } else {
                    for (int k = 0; k < result.resources.length; k++) {
                        for (int j = 0; j < result.resources[k].getColumnCount(); j++) {
                            list.add(result.resources[k].getColumn(j));
                        }
                    }
                }
            } else {
                if (item instanceof ColumnReference) {
                    ColumnReference ref = (ColumnReference) item;
                    if (ref.getName() != null) {
                        // Registers the item's index in values, not its position in the expanded
                        // list. The two differ once an earlier item has expanded.
                        result.columnSlice.put(ref.getName(), i);
                        // an item named with AS is found by that name too (a later item may use it)
                        if (ref.getAlias() != null)
                            result.columnSlice.put(ref.getAlias(), i);
                    }
                }
                list.add(item);
            }
        }
        return list.toArray();
    }

    /**
     * Returns the first of the first count sets that shares any column in columns[start, end), or
     * null.
     */
    private static IntList findBitSetContaining(AbstractValueList values,
            int count, int[] columns, int start, int end) {
        for (int i = 0; i < count; i++) {
            IntList set = (IntList) values.get2(i);
            for (int k = start; k < end; k++) {
                if (set.contains(columns[k])) {
                    return set;
                }
            }
        }
        return null;
    }

    private static void markColumnIfAbsent(IntList set, int column) {
        if (!set.contains(column)) {
            set.add(column);
        }
    }

    private static void addBitSetForColumn(AbstractValueList values, int column) {
        for (int i = 0; i < values.size(); i++) {
            if (((IntList) values.get2(i)).contains(column)) {
                return;
            }
        }
        IntList set = new IntList(5);
        values.add(set);
        set.add(column);
    }

    /**
     * Columns are merged into the first overlapping set only. Sets that overlap each other are
     * joined later by getDelegate.
     */
    private static void mergeBitSets(AbstractValueList values,
            int[] columns, int start, int end) {
        IntList set = findBitSetContaining(values, values.size(), columns, start,
            end);
        if (set == null) {
            set = new IntList(end - start + 1);
            values.add(set);
        }
        for (int i = start; i < end; i++) {
            if (!set.contains(columns[i])) {
                set.add(columns[i]);
            }
        }
    }

    private static int[] getDelegate(AbstractValueList values) {
        // Runs from the last set down to index 1, so removeIndex(i) never moves a set still to be
        // visited. Set 0 is never removed, and merges chain down towards it.
        for (int i = values.size() - 1; i > 0; i--) {
            int[] columns = ((IntList) values.get2(i)).toIntArray();
            IntList set = findBitSetContaining(values, i, columns, 0, columns.length);
            if (set != null) {
                for (int k = 0; k < columns.length; k++) {
                    if (!set.contains(columns[k])) {
                        set.add(columns[k]);
                    }
                }
                values.removeIndex(i);
            }
        }
        IntList merged = new IntList();
        for (int i = 0; i < values.size(); i++) {
            IntList set = (IntList) values.get2(i);
            set.compact();
            merged.addAll(set);
        }
        return merged.toIntArray();
    }

    /**
     * Keeps the keys whose mapped column is in columns, in the order map.keys() returns them.
     */
    private static int[] filterColumnsByIndex(IntIntMap map, int[] columns) {
        IntList out = new IntList(map.size());
        int[] keys = map.keys();
        for (int i = 0; i < keys.length; i++) {
            if (ArrayUtils.contains(columns, map.get(keys[i]))) {
                out.add(keys[i]);
            }
        }
        return out.toIntArray();
    }

    private static void buildSelectList(Object[] items, SelectPlan result,
            BatchBuffer buffer, AbstractValueList values, IntIntMap indexMap)
            throws SQLException {
        ObjectArrayList list = new ObjectArrayList(items.length);
        IntList resolved = new IntList(items.length);
        for (int i = 0; i < items.length; i++) {
            int pos = 0;
            int[] cols;
            // Items flagged in paramSet depend on every source. For 3 sources, cols is {0, 1, 2}.
            if (items == result.columns && result.aggregateColumns != null &&
                result.aggregateColumns[i]) {
                cols = new int[result.resources.length];
                for (int k = 0; k < cols.length; k++) {
                    cols[k] = k;
                }
            } else {
                cols = resolveElement(items, i, result, 1);
                if (cols[0] == -2147483546) {
                    pos = 1;
                }
                // This marker rewrite matches the one in pushDownPredicates and in the group-by
                // and order-by builders, and the four must stay in step.
                if (cols[pos] == -2147483544) {
                    cols[pos] = 0;
                } else if (cols[pos] == -2147483543) {
                    int length = result.resources.length;
                    if (length == 1) {
                        cols[pos] = length - 1;
                    } else {
                        cols = new int[] { length - 2, length - 1 };
                    }
                }
                // Skipped items leave no trace, so indexMap keys are positions in the kept list.
                // For example, when item 1 of 3 is skipped, item 2 is stored under key 1.
                if (cols[pos] == -2147483545 || (items[i] instanceof ColumnReference &&
                    ((ColumnReference) items[i]).getTarget() instanceof RowIdColumn)) {
                    continue;
                }
            }
            mergeBitSets(values, cols, pos, cols.length);
            indexMap.put(list.size(), cols[pos]);
            list.add(items[i]);
            resolved.add(cols[cols.length - 1]);
        }
        buffer.values = list.toArray();
        buffer.positions = resolved.toIntArray();
        // Sized to the kept items only, not to items.length.
        buffer.valid = new boolean[buffer.values.length];
    }

    private static void buildGroupByList(ObjectArrayList items,
            SelectPlan result, BatchBuffer buffer, AbstractValueList values,
            IntIntMap indexMap) throws SQLException {
        buffer.keys = items.toArray();
        buffer.dirty = new boolean[buffer.keys.length];
        buffer.ranks = new int[buffer.keys.length];
        for (int i = 0; i < buffer.keys.length; i++) {
            int[] cols = resolveElement(buffer.keys, i, result, 0);
            int pos = 0;
            if (cols[0] == -2147483546) {
                pos = 1;
            }
            if (cols[pos] == -2147483544) {
                cols[pos] = 0;
            } else if (cols[pos] == -2147483543) {
                int length = result.resources.length;
                if (length == 1) {
                    cols[pos] = length - 1;
                } else {
                    cols = new int[] { length - 2, length - 1 };
                }
            }
            // The rank is stored before the constant check, so a failing key still leaves its rank
            // set when the exception is thrown.
            buffer.ranks[i] = cols[cols.length - 1];
            if (cols[pos] == -2147483545) {
                throw SQLState.SQLException("Please don't use " + buffer.keys[i] +
                    ", one constant value, as Group By condition.", 270337);
            }
            mergeBitSets(values, cols, pos, cols.length);
            indexMap.put(i, cols[pos]);
        }
    }

    private static void buildOrderByList(AbstractValueList items,
            SelectPlan result, BatchBuffer buffer, AbstractValueList values,
            IntIntMap indexMap) throws SQLException {
        buffer.keyValues = new Object[items.size()];
        buffer.flags = new boolean[buffer.keyValues.length];
        buffer.order = new int[buffer.keyValues.length];
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get2(i);
            Object value;
            boolean descending;
            // An Object[] item carries its value in slot 0 and sorts descending. A bare value sorts
            // ascending.
            if (item instanceof Object[]) {
                value = ((Object[]) item)[0];
                descending = true;
            } else {
                value = item;
                descending = false;
            }
            if (value instanceof Integer) {
                int intValue = ((Integer) value).intValue();
                // An integer from 1 to the select-list length is a 1-based select position: 2
                // becomes paramValues[1]. Other integers stay as they are and resolve as values.
                if (intValue >= 1 && intValue <= result.columns.length) {
                    value = result.columns[intValue - 1];
                }
            }
            buffer.keyValues[i] = value;
            buffer.flags[i] = descending;
            int[] cols = resolveElement(buffer.keyValues, i, result, 1);
            int pos = 0;
            if (cols[0] == -2147483546) {
                pos = 1;
            }
            if (cols[pos] == -2147483544) {
                cols[pos] = 0;
            } else if (cols[pos] == -2147483543) {
                int length = result.resources.length;
                if (length == 1) {
                    cols[pos] = length - 1;
                } else {
                    cols = new int[] { length - 2, length - 1 };
                }
            }
            buffer.order[i] = cols[cols.length - 1];
            if (cols[pos] == -2147483545) {
                throw SQLState.SQLException("Please don't use " + value +
                    ", one constant value, as Order By condition.", 270337);
            }
            mergeBitSets(values, cols, pos, cols.length);
            indexMap.put(i, cols[pos]);
        }
    }

	
	
	/**
	 * Runs a nested-loop join over batch.sortOrder as a depth-first walk: step is the depth and
	 * cursorIndex is the cursor at that depth. A row is flushed only once every step has matched.
	 * The walk ends when the first cursor in the order is exhausted.
	 */
	private static com.dorlafen.aggregate.BinaryWriter executeBlock(DatabaseMetaBase[] cursors,
			RowDescriptor descriptor, AbstractCursorBase[][] costs, BatchBuffer batch,
			com.dorlafen.aggregate.RowCodec codec, com.dorlafen.storage.CancelableOperation cancel, int limit,
			com.dorlafen.storage.Session session) throws SQLException {
		// Each join step contributes its cursor's row-id size, and the sum sizes the shared row
		// buffer. For example, steps of 8 and 4 bytes give a totalSize of 12.
		int[] sizes = new int[batch.sortOrder.length];
		int totalSize = 0;
		for (int step = 0; step < batch.sortOrder.length; step++) {
			sizes[step] = cursors[batch.sortOrder[step]].getRowIdSize();
			totalSize += sizes[step];
		}
		String encoding = (session.charset != null) ? session.charset : "UTF-8";
		PlanBuilder plan = new PlanBuilder(batch.sortOrder, batch.keys, batch.dirty, batch.ranks,
				batch.pendingKeys, totalSize, codec, batch.cached, batch.keyValues == null,
				session.flags, encoding);
		com.dorlafen.aggregate.BinaryWriter writer = new com.dorlafen.aggregate.BinaryWriter((codec == null) ? 1091 : 1092,
				plan.buffer.length, plan.fixedLength, plan.columns, plan.offsets, plan.bitmaps,
				plan.variableLength, sizes, codec, cancel, session, encoding);
		int[] order = batch.sortOrder;
		int step = 0;
		// The costs for a step must be filled before its cursor is reset, because the reset and
		// the following advances read costs[cursorIndex][cursorIndex].
		fillCostsFromRow(costs, step, descriptor, cursors, cancel, order, Integer.MAX_VALUE, session);
		int cursorIndex = order[step];
		resetSource(cursors[cursorIndex], costs[cursorIndex][cursorIndex]);
		while (true) {
			if (advanceSource(cursors[cursorIndex], costs[cursorIndex][cursorIndex], 1)) {
				if (isValidSingleStep(cursorIndex, cursors, descriptor, costs[cursorIndex][cursorIndex],
						session.strictMode, session)) {
					// This writes the columns whose values become available at this step, before
					// the cursor writes its own row id into the buffer.
					if (plan.stepColumns[step] != null) {
						for (int k = 0; k < plan.stepColumns[step].length; k++) {
							int column = plan.stepColumns[step][k];
							int valueIdx = plan.valueIndex[column];
							Object value = com.dorlafen.aggregate.ArrayUtils.convertValue(plan.values[valueIdx],
									session.flags, session.charset);
							writer.writeColumn(plan.columns[column], plan.nullColumn[column],
									plan.columnTypes[valueIdx], value, plan.buffer, plan.offsets[column],
									plan.bitmaps[column], (byte) 0);
						}
					}
					cursors[cursorIndex].writeValue(writer, plan.buffer, step);
					if (step == order.length - 1) {
						// The codec sees the complete row of fixed and variable parts before the
						// row is flushed.
						if (codec != null) {
							codec.writeTo(plan.buffer, plan.fixedLength + plan.variableLength, session);
						}
						writer.flushRow(plan.buffer, session.flags);
					} else {
						step++;
						fillCostsFromRow(costs, step, descriptor, cursors, cancel, order, Integer.MAX_VALUE,
								session);
						cursorIndex = order[step];
						resetSource(cursors[cursorIndex], costs[cursorIndex][cursorIndex]);
					}
				}
			} else {
				if (step == 0) {
					break;
				}
				// backtrack to the previous cursor in the join order
				step--;
				// The previous cursor is not reset, so the next advance continues from where it
				// stopped rather than restarting.
				cursorIndex = order[step];
				// Cancellation is checked on every backtrack, so long scans that match nothing can
				// still be interrupted.
				cancel.throwIfInterrupted();
			}
		}
		writer.finish(session.flags);
		writer.setLimit(limit);
		writer.writeMeta(batch.cached, batch.keyValues == null, plan.buffer, session.flags);
		return writer;
	}
	
	/**
	 * Builds the DISTINCT stage (distinct: keyed on the select list, one row per key) or the final
	 * ORDER BY stage. Without an earlier writer it runs the same join walk as executeBlock, but
	 * passes limit to fillCostsFromRow and never applies the codec.
	 */
	private static com.dorlafen.aggregate.BinaryWriter executeSecondaryBlock(boolean distinct, DatabaseMetaBase[] cursors,
			RowDescriptor descriptor, AbstractCursorBase[][] costs, BatchBuffer batch,
			com.dorlafen.aggregate.RowCodec codec, com.dorlafen.aggregate.BinaryWriter writer,
			com.dorlafen.storage.CancelableOperation cancel, int limit, com.dorlafen.storage.Session session)
			throws SQLException {
		int[] sizes = new int[batch.sortOrder.length];
		int totalSize = 0;
		for (int step = 0; step < batch.sortOrder.length; step++) {
			sizes[step] = cursors[batch.sortOrder[step]].getRowIdSize();
			totalSize += sizes[step];
		}
		String encoding = (session.charset != null) ? session.charset : "UTF-8";
		PlanBuilder plan = distinct ? new PlanBuilder(batch.sortOrder, batch.values, batch.valid,
				batch.positions, batch.pendingRows, totalSize, codec, null, batch.keyValues == null,
				session.flags, encoding) : new PlanBuilder(batch.sortOrder, batch.keyValues, batch.flags,
				batch.order, batch.pendingIndexes, totalSize, codec, null, false, session.flags,
				encoding);
		com.dorlafen.aggregate.BinaryWriter result = new com.dorlafen.aggregate.BinaryWriter(distinct ? (codec == null ? 1091 : 1092) : 1093, plan.buffer.length,
				plan.fixedLength, plan.columns, plan.offsets, plan.bitmaps, plan.variableLength, sizes,
				codec, cancel, session, encoding);
		if (writer == null) {
			int step = 0;
			// Unlike executeBlock, this passes the real limit instead of Integer.MAX_VALUE.
			fillCostsFromRow(costs, step, descriptor, cursors, cancel, batch.sortOrder, limit, session);
			int cursorIndex = batch.sortOrder[step];
			resetSource(cursors[cursorIndex], costs[cursorIndex][cursorIndex]);
			while (true) {
				if (advanceSource(cursors[cursorIndex], costs[cursorIndex][cursorIndex], 1)) {
					if (isValidSingleStep(cursorIndex, cursors, descriptor, costs[cursorIndex][cursorIndex],
							session.strictMode, session)) {
						if (plan.stepColumns[step] != null) {
							for (int k = 0; k < plan.stepColumns[step].length; k++) {
								int column = plan.stepColumns[step][k];
								int valueIdx = plan.valueIndex[column];
								Object value = com.dorlafen.aggregate.ArrayUtils.convertValue(plan.values[valueIdx],
										session.flags, session.charset);
								result.writeColumn(plan.columns[column], plan.nullColumn[column],
										plan.columnTypes[valueIdx], value, plan.buffer, plan.offsets[column],
										plan.bitmaps[column], (byte) 0);
							}
						}
						cursors[cursorIndex].writeValue(result, plan.buffer, step);
						if (step == batch.sortOrder.length - 1) {
							result.flushRow(plan.buffer, session.flags);
						} else {
							step++;
							fillCostsFromRow(costs, step, descriptor, cursors, cancel, batch.sortOrder, limit,
									session);
							cursorIndex = batch.sortOrder[step];
							resetSource(cursors[cursorIndex], costs[cursorIndex][cursorIndex]);
						}
					}
				} else {
					if (step == 0) {
						break;
					}
					step--;
					cursorIndex = batch.sortOrder[step];
					cancel.throwIfInterrupted();
				}
			}
		} else {
			// replay the rows already collected by the previous writer
			writer.rewind();
			// For each stored row, every cursor is repositioned from the row id saved at its step,
			// so writeValue emits that row's values. All value columns are rewritten afterwards.
			while (writer.advance(1L)) {
				writer.writeTo(plan.buffer, plan.fixedLength + plan.variableLength, session.flags);
				for (int step = 0; step < batch.sortOrder.length; step++) {
					int cursorIndex = batch.sortOrder[step];
					cursors[cursorIndex].matches(writer.getObject(step));
					cursors[cursorIndex].writeValue(result, plan.buffer, step);
				}
				for (int k = 0; k < plan.valueIndex.length; k++) {
					int column = plan.valueIndex[k];
					Object value = com.dorlafen.aggregate.ArrayUtils.convertValue(plan.values[column], session.flags,
							session.charset);
					result.writeColumn(plan.columns[k], plan.nullColumn[k], plan.columnTypes[column], value,
							plan.buffer, plan.offsets[k], plan.bitmaps[k], (byte) 0);
				}
				result.flushRow(plan.buffer, session.flags);
			}
		}
		result.finish(session.flags);
		result.setLimit(limit);
		return result;
	}
	
	/**
	 * Chains up to three stages, and each stage consumes the writer of the one before it. A
	 * consumed writer is closed only after the next stage has been built from it. When none of
	 * pendingKeys, pendingRows or pendingIndexes is set, the result is null.
	 */
	private static com.dorlafen.aggregate.BinaryWriter executeCombinedBlocks(DatabaseMetaBase[] cursors,
			RowDescriptor descriptor, AbstractCursorBase[][] costs, BatchBuffer batch,
			com.dorlafen.aggregate.RowCodec codec, com.dorlafen.storage.CancelableOperation cancel, int limit,
			com.dorlafen.storage.Session session) throws SQLException {
		com.dorlafen.aggregate.BinaryWriter first = null;
		if (batch.pendingKeys != null) {
			first = executeBlock(cursors, descriptor, costs, batch,
					(batch.pendingRows == null) ? codec : null, cancel, limit, session);
		}
		com.dorlafen.aggregate.BinaryWriter second;
		if (batch.pendingRows != null) {
			second = executeSecondaryBlock(true, cursors, descriptor, costs, batch, codec, first, cancel,
					limit, session);
			if (first != null) {
				first.close();
			}
		} else {
			second = first;
		}
		Object value = null;
		com.dorlafen.aggregate.BinaryWriter third;
		if (batch.pendingIndexes != null) {
			third = executeSecondaryBlock(false, cursors, descriptor, costs, batch, codec, second, cancel,
					limit, session);
			if (second != null) {
				second.close();
			}
		} else {
			third = second;
		}
		return third;
	}
	
	/**
	 * Only references that are still unresolved and whose matchesFlag equals matchFlag are
	 * handled, so callers can resolve the two groups in separate passes. With ignoreErrors set, a
	 * failing resolution is swallowed and resolved stays null, which leaves it for a later pass.
	 */
	private static void resolveCandidates(boolean ignoreErrors, boolean matchFlag, ExecutableStatement executable,
			DdlStatement statement, ResourceHolder holder, int idx2, com.dorlafen.storage.Session session)
			throws SQLException {
		if (statement.children != null) {
			// The first call binds the holder to the statement's criteria. holder.refs is indexed
			// in step with statement.resources.
			if (holder.handles == null) {
				holder.handles = statement.parameters;
			}
			for (int i = 0; i < statement.children.length; i++) {
				if (holder.handles[i].resolved == null) {
					ResultHolder handle = holder.handles[i];
					if (handle.matchesFlag() == matchFlag) {
						try {
							CompiledSelect resolved = resolveSubquery(matchFlag, executable, statement, holder,
									idx2, session, i, handle, (SelectStatement) statement.children[i].statement);
							holder.handles[i].resolve(resolved, resolved.owner, resolved.unique, !resolved.closed);
						} catch (SQLException error) {
							if (!ignoreErrors) {
								throw error;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * For the first kind, the inner ORDER BY is moved into the outer select when it is safe. That
	 * requires a single CursorTable resource, no union, no qualified select columns, and an ORDER
	 * BY whose items are all plain columns, a column compared with a non-constant, a constant
	 * compared with a column, or non-expressions.
	 */
	private static CompiledSelect resolveSubquery(boolean correlated, ExecutableStatement executable,
			DdlStatement statement, ResourceHolder holder, int idx2, com.dorlafen.storage.Session session,
			int index, ResultHolder handle, SelectStatement select) throws SQLException {
		switch (handle.kind) {
		
		case -80298029:
			// A union of the single operator 1012 may first be rewritten into its outer select,
			// and all checks below then apply to the rewritten select.
			if (correlated && select.joinClause != null && select.joinClause.operators.size() == 1
					&& select.joinClause.operators.get(0) == 1012) {
				select = rewriteCteJoin(holder, statement, index, handle, select, session);
			}
			if (!(statement instanceof SelectStatement) || statement.children.length != 1
					|| holder.resources == null) {
				break;
			}
			if (holder.resources.length != 1 || index != 0 || !(holder.resources[index] instanceof CursorTable)) {
				break;
			}
			if (select.joinClause != null) {
				break;
			}
			SelectStatement inner = (SelectStatement) statement;
			if (inner.orderBy == null) {
				break;
			}
			boolean simple = true;
			for (int j = 0; j < inner.columns.size(); j++) {
				Object column = inner.columns.get2(j);
				if (column instanceof ColumnReference && ((ColumnReference) column).getSource() != null) {
					simple = false;
					break;
				}
			}
			if (!simple) {
				break;
			}
			if (inner.orderBy != null) {
				int eligible = 1;
				for (int j = 0; j < inner.orderBy.size() && eligible != 0; j++) {
					Object order = inner.orderBy.get2(j);
					if (order instanceof AggregateExpression) {
						AggregateExpression expr = (AggregateExpression) order;
						// The first eligibility pass only decides. Qualifiers are stripped in the
						// second pass, so a rejected list is left untouched.
						if ((expr.left instanceof ColumnReference && !(expr.left instanceof DelegatingValue))
								&& !com.dorlafen.aggregate.ArrayUtils.isConstant(expr.right)
								|| (expr.right instanceof ColumnReference && !(expr.right instanceof DelegatingValue))
								&& com.dorlafen.aggregate.ArrayUtils.isConstant(expr.left)) {
							continue;
						}
					} else if ((order instanceof ColumnReference && !(order instanceof DelegatingValue))
							|| !(order instanceof Expression)) {
						continue;
					}
					eligible = 0;
				}
				if (eligible != 0) {
					// strip the table qualifier from the referenced columns
					for (int j = 0; j < inner.orderBy.size() && eligible != 0; j++) {
						Object order = inner.orderBy.get2(j);
						ColumnReference ref = null;
						if (order instanceof AggregateExpression) {
							AggregateExpression expression = (AggregateExpression) order;
							if (expression.left instanceof ColumnReference
									&& !(expression.left instanceof DelegatingValue)) {
								ref = (ColumnReference) expression.left;
							} else if (expression.right instanceof ColumnReference
									&& !(expression.right instanceof DelegatingValue)) {
								ref = (ColumnReference) expression.right;
							}
						} else if (order instanceof ColumnReference && !(order instanceof DelegatingValue)) {
							ref = (ColumnReference) order;
						}
						if (ref != null) {
							ColumnSource source = ref.getColumnSource();
							// Only a two-part name whose qualifier equals the resource name loses
							// the qualifier, ignoring case. For example, t.c becomes c when the
							// resource is named t.
							if (source.size() == 2 && source.getItemString(0)
									.equalsIgnoreCase(holder.resources[index].getName())) {
								source.removeAt(0);
							}
						}
					}
				}
				simple = eligible != 0;
			}
			if (!simple) {
				break;
			}
			// With a HAVING clause, the moved order items go into select.limit rather than
			// select.orderBy. In both cases the inner list is cleared, so it is not applied twice.
			if (select.having != null) {
				if (select.limit == null) {
					select.limit = new ObjectArrayList();
				}
				select.limit.addAll(inner.orderBy);
				inner.orderBy = null;
				break;
			}
			if (select.orderBy == null) {
				select.orderBy = new ObjectArrayList();
			}
			select.orderBy.addAll(inner.orderBy);
			inner.orderBy = null;
			break;
		
		case 1082:
			select.where = Sentinels.TRUE_CONDITION;
			break;
		}
		return buildPlan(2, executable, select, new IndexedGroup(holder, index), idx2, true, session);
	}
	
	/**
	 * Rewrites a single-operator 1012 union whose one operand joins exactly two catalogs with a
	 * 1003 join on a 1036 condition. Exactly one side must be the CTE itself. The outer select
	 * then takes over the resource, with groupBy holding the side flag at index 2 and the two join
	 * operands at indexes 3 and 4.
	 */
	private static SelectStatement rewriteCteJoin(ResourceHolder holder, DdlStatement statement, int index,
			ResultHolder handle, SelectStatement select, com.dorlafen.storage.Session session)
			throws SQLException {
		if (select.joinClause != null && select.joinClause.operators.size() == 1 && select.joinClause.operators.get(0) == 1012
				&& select.groupBy == null && select.joinClause.parent instanceof SelectStatement
				&& select.joinClause.operands != null && select.joinClause.operands.size() == 1
				&& select.joinClause.operands.get2(0) instanceof SelectStatement) {
			SelectStatement outer = (SelectStatement) select.joinClause.parent;
			SelectStatement inner = (SelectStatement) select.joinClause.operands.get2(0);
			if (outer.groupBy == null && inner.buffer != null && inner.buffer.size() == 1
					&& inner.buffer.get2(0) instanceof JoinTable) {
				JoinTable join = (JoinTable) inner.buffer.get2(0);
				if (join.joinType == 1003 && join.joinCondition != null
						&& join.joinCondition instanceof AggregateExpression
						&& ((AggregateExpression) join.joinCondition).operator == 1036
						&& join.operands.length == 2 && join.operands[0] instanceof com.dorlafen.connection.QualifiedName
						&& join.operands[1] instanceof com.dorlafen.connection.QualifiedName) {
					boolean leftIn = isCteJoinSide(holder, statement, handle,
							(com.dorlafen.connection.QualifiedName) join.operands[0]);
					if (leftIn != isCteJoinSide(holder, statement, handle, (com.dorlafen.connection.QualifiedName) join.operands[1])
							&& statement.children[index].statement == select) {
						AggregateExpression condition = (AggregateExpression) join.joinCondition;
						Object left = condition.left;
						Object right = condition.right;
						applyNames(left, 2, new String[] { ((com.dorlafen.connection.QualifiedName) join.operands[0]).getColumnName(),
								null }, session.charset);
						applyNames(right, 2, new String[] { ((com.dorlafen.connection.QualifiedName) join.operands[1]).getColumnName(),
								null }, session.charset);
						outer.groupBy = new Object[] { null, null,
								leftIn ? Boolean.TRUE : Boolean.FALSE, left, right };
						statement.children[index].statement = outer;
						statement.children[index].origin = null;
						if (inner.limit != null) {
							outer.limit = inner.limit;
						}
						select = outer;
					} else if (leftIn) {
						throw SQLState
								.SQLException("The CTE (common table expression) has a wrong join condition.", 270336);
					}
				}
			}
		}
		return select;
	}
	
	private static boolean isCteJoinSide(ResourceHolder holder, DdlStatement statement, ResultHolder handle,
			com.dorlafen.connection.QualifiedName catalog) {
		String name = catalog.getName();
		// Only the first CursorStatement whose result is not handle is compared by name, ignoring
		// case. With no such cursor the answer is false.
		for (int i = 0; i < statement.resultRows.size(); i++) {
			CursorStatement cursor = (CursorStatement) statement.resultRows.get2(i);
			if (cursor.result != handle) {
				return com.dorlafen.global.ValueConverter.namesEqual(cursor.getName(), name, true);
			}
		}
		return false;
	}
	
	private static void propagateFlags(boolean keepTables, ResourceHolder holder,
			com.dorlafen.storage.CancelableOperation cancel, StatementImpl statement, int maxRows, int fetchSize,
			com.dorlafen.storage.Session session) throws SQLException {
		if (holder.handles != null) {
			for (int i = 0; i < holder.handles.length; i++) {
				runSubquery(holder.handles[i], keepTables, cancel, statement, maxRows, fetchSize, session);
			}
		}
	}
	
	/**
	 * Runs a compiled sub-query before the plan that holds it is run: its result set is made
	 * afresh (an internal one, as the pivots make theirs: no statement, so scrollable for a join,
	 * not bounded by the outer statement's row limit), and a value read before is dropped;
	 * one that reads the outer row is run again when it is evaluated (ResultHolder.runner). A
	 * sub-query not compiled yet is left alone.
	 */
	private static void runSubquery(ResultHolder handle, boolean keepTables,
			com.dorlafen.storage.CancelableOperation cancel, StatementImpl statement, int maxRows, int fetchSize,
			com.dorlafen.storage.Session session) throws SQLException {
		if (handle.resolved == null)
			return;
		handle.reset();
		handle.resultSet = compileStatement(keepTables, (CompiledSelect) handle.resolved, cancel, null, maxRows, fetchSize,
				true, false, session);
		// A sub-query that reads the outer row runs again for each row it is evaluated for.
		handle.runner = () -> compileStatement(keepTables, (CompiledSelect) handle.resolved, cancel, null, maxRows,
				fetchSize, true, false, session);
	}
	
	private static final boolean isOuterJoinType(int joinType) {
		return joinType == 1011 || joinType == 1013 || joinType == 1015;
	}
	
	private static CompiledSelect buildUnion(int idx2, ExecutableStatement executable, Object select,
			ObjectArrayList orderBy, CompiledSelect parentNode, SelectPlan parentPlan, int flags,
			com.dorlafen.storage.Session session) throws SQLException {
		SelectPlan plan;
		if (parentNode == null) {
			plan = parentPlan;
		} else {
			plan = new SelectPlan(parentPlan);
		}
		CompiledSelect node;
		if (select instanceof UnionNode) {
			UnionNode union = (UnionNode) select;
			// Child 0 is the union's left side, and children 1 onward are its operands in order.
			node = new CompiledSelect(plan, new CompiledSelect[1 + union.operands.size()],
					union.operators.toArray());
			if (parentNode == null) {
				parentNode = node;
			}
			node.children[0] = buildUnion(idx2, executable, union.parent, orderBy, parentNode, plan, flags,
					session);
			for (int i = 0; i < union.operands.size(); i++) {
				node.children[1 + i] = buildUnion(idx2, executable, union.operands.get2(i), orderBy,
						parentNode, plan, flags, session);
			}
		} else {
			node = buildPlan(idx2, executable, (SelectStatement) select, plan, flags, true, session);
			// The first leaf reached fixes the union's column list and ORDER BY mapping on the top
			// node's plan. Every later leaf is checked against and merged into that list.
			SelectPlan existing = (SelectPlan) parentNode.owner;
			if (existing.columns == null) {
				existing.columns = existing.outputs = existing.objectParams = existing.descriptor = ColumnInfo.toColumnInfos(plan.columns, session.charset);
				if (orderBy != null) {
					ObjectArrayList seed = new ObjectArrayList(1);
					addBitSetForColumn(seed, 0);
					IntIntMap keyMap = new IntIntMap(orderBy.size());
					BatchBuffer order = new BatchBuffer();
					buildOrderByList((AbstractValueList) orderBy, plan, order, (AbstractValueList) seed,
							keyMap);
					// Each ORDER BY key is mapped to its column position in the first leaf. A key
					// missing from that leaf's columns is rejected.
					order.pendingIndexes = new int[order.keyValues.length];
					for (int i = 0; i < order.keyValues.length; i++) {
						order.pendingIndexes[i] = com.dorlafen.global.ArrayUtils.indexOf(plan.columns, order.keyValues[i],
								true);
						if (order.pendingIndexes[i] < 0) {
							throw SQLState.SQLException("unmatched order list for table union.", 270337);
						}
					}
					parentNode.cursor = order;
				}
			} else {
				if (existing.columns.length != plan.columns.length) {
					throw SQLState.SQLException("unmatched column list for table union.", 270337);
				}
				ColumnMeta[] existingCols = (ColumnMeta[]) existing.columns;
				ColumnMeta[] newCols = ColumnInfo.toColumnInfos(plan.columns, session.charset);
				for (int i = 0; i < existing.columns.length; i++) {
					int existingType = existingCols[i].getSqlType();
					int newType = newCols[i].getSqlType();
					if (existingType != newType) {
						// An untyped column (type 0) adopts the later branch's type, scale,
						// display size and length. Any other type difference is allowed only when
						// both types are numeric or both are string types; two numeric types give
						// the one that holds both (INTEGER and NUMERIC(8,2): DECIMAL of scale 2).
						if (existingCols[i].getSqlType() == 0) {
							existingCols[i].setSqlType(newCols[i].getSqlType());
							existingCols[i].setScale(newCols[i].getScale());
							existingCols[i].setDisplaySize(newCols[i].getDisplaySize());
							existingCols[i].setPrecision(newCols[i].getPrecision());
						} else if (newCols[i].getSqlType() != 0
								&& ((!com.dorlafen.aggregate.ArrayUtils.isNumericType(existingType)
										|| !com.dorlafen.aggregate.ArrayUtils.isNumericType(newType))
										&& (!com.dorlafen.aggregate.ArrayUtils.isStringType(existingType)
												|| !com.dorlafen.aggregate.ArrayUtils.isStringType(newType)))) {
							throw SQLState.SQLException("unmatched column type for table union.", 270337);
						} else if (com.dorlafen.aggregate.ArrayUtils.isNumericType(existingType)
								&& com.dorlafen.aggregate.ArrayUtils.isNumericType(newType)) {
							int scale = Math.max(existingCols[i].getScale(), newCols[i].getScale());
							existingCols[i].setPrecision(scale + Math.max(existingCols[i].getPrecision()
									- existingCols[i].getScale(), newCols[i].getPrecision() - newCols[i].getScale()));
							existingCols[i].setScale(scale);
							existingCols[i].setSqlType(com.dorlafen.expr.TypeChecker.commonType(
									new Object[] { existingCols[i], newCols[i] }, 0, 2, true));
						}
					} else {
						// widen the column so that values of every branch fit
						int existingLength = existingCols[i].getPrecision();
						int newLength = newCols[i].getPrecision();
						if (existingLength < newLength) {
							int scaleDiff = newCols[i].getScale() - existingCols[i].getScale();
							if (scaleDiff < 0) {
								newLength -= scaleDiff;
							} else if (scaleDiff > 0) {
								existingCols[i].setScale(newCols[i].getScale());
							}
							// A display size of zero or less is left as it is.
							if (existingCols[i].getDisplaySize() > 0) {
								existingCols[i].setDisplaySize(newLength);
							}
							existingCols[i].setPrecision(newLength);
						}
					}
				}
			}
		}
		return node;
	}
	
	protected static void flagColumnUsed(boolean[] flags, RowDescriptor descriptor, DatabaseMetaBase[] cursors,
			ExecutableStatement table) throws SQLException {
		// When flags is given, the first matching cursor sets flags[0] and the search stops
		// without adding sort keys. Otherwise every matching cursor gets one.
		for (int i = 0; i < cursors.length; i++) {
			if (cursors[i].equals(table)) {
				if (flags != null) {
					flags[0] = true;
					break;
				}
				addColumn(descriptor, cursors, i);
			}
		}
	}
	
	private static void addColumn(RowDescriptor descriptor, DatabaseMetaBase[] cursors, int idx)
			throws SQLException {
		addSortKey(descriptor, cursors, idx, cursors[idx].getRowCount(true));
	}
	
	protected static void addSortKey(RowDescriptor descriptor, DatabaseMetaBase[] cursors, int idx,
			long value) throws SQLException {
		// This appends a 1032 expression comparing the cursor with value + 1 and records its index
		// under the cursor in columnMap[0]. For example, 10 becomes 11, while Long.MAX_VALUE wraps
		// to Long.MIN_VALUE.
		TableMeta meta = new FunctionNode(66, null);
		meta.setSource(cursors[idx]);
		descriptor.conditions = com.dorlafen.global.ArrayUtils.append(descriptor.conditions,
				new OperatorExpr(1032, meta,
						com.dorlafen.global.ValueConverter.wrapLong(value + 1L)));
		descriptor.filters[0][idx] = com.dorlafen.global.ArrayUtils.addIndex(descriptor.filters[0][idx],
				descriptor.conditions.length - 1);
	}
	
	private static void propagateSubqueryValues(ResourceHolder holder, ResourceHolder owner, int depth,
			com.dorlafen.storage.Session session) throws SQLException {
		for (int i = 0; i < owner.resources.length; i++) {
			DatabaseMetaBase cursor = owner.resources[i];
			if (cursor instanceof CursorStatement) {
				CursorStatement statement = (CursorStatement) cursor;
				// A reference that has not been resolved leaves its cursor uninitialized here.
				// Join tables are walked recursively.
				CompiledSelect node = (CompiledSelect) holder.handles[statement.columnIndex2].resolved;
				if (node != null) {
					statement.initialize((IndexedGroup) node.owner, session.charset);
				}
			} else if (cursor instanceof JoinTable) {
				propagateSubqueryValues(holder, ((JoinTable) cursor).joinedTables, depth, session);
			} else if (cursor instanceof AggregateQuery) {
				((AggregateQuery) cursor).executeWith(holder, owner, depth);
			} else if (cursor instanceof KeyedPivot) {
				((KeyedPivot) cursor).applyUpdates(holder, owner, depth);
			}
		}
	}
	
	protected static final boolean expandDerivedColumns(ResourceHolder holder, JoinTable join,
			ObjectArrayList namesList) throws SQLException {
		boolean changed = false;
		ObjectArrayList result = new ObjectArrayList(holder.resources.length + 5);
		// The lookup is rebuilt from scratch with each item's position in the flattened list, so
		// stale positions do not survive.
		holder.lookup.reset();
		for (int i = 0; i < holder.resources.length; i++) {
			DatabaseMetaBase cursor = holder.resources[i];
			if (cursor instanceof JoinTable) {
				changed |= ((JoinTable) cursor).collectMatches(result, holder.lookup, join, namesList);
			} else {
				registerItemName(holder.lookup, cursor, result.size());
				result.add(cursor);
			}
		}
		// holder.resources is replaced only when flattening changed the count.
		if (result.size() != holder.resources.length) {
			holder.resources = new DatabaseMetaBase[result.size()];
			result.fillArray(holder.resources);
			// a plan's tables (a join's nodes) are its resources (the same array)
			if (holder instanceof SelectPlan)
				((SelectPlan) holder).tables = ((SelectPlan) holder).nodes = holder.resources;
		}
		return changed;
	}
	
	private static void buildCteTable(ExecutableStatement executable, DdlStatement statement,
			ResourceHolder holder, int idx2, com.dorlafen.storage.Session session) throws SQLException {
		if (statement.resultRows != null) {
			// Errors propagate here, since ignoreErrors is false. Only references whose matchesFlag is
			// true are resolved.
			resolveCandidates(false, true, executable, statement, holder, idx2, session);
			holder.cache = new ObjectMap(statement.resultRows.size() + 5, true);
			for (int i = 0; i < statement.resultRows.size(); i++) {
				CursorStatement cursor = (CursorStatement) statement.resultRows.get2(i);
				holder.cache.put(cursor.getName(), cursor);
			}
		}
	}
	
// Compiles select statements into executable plans.

    // Converts a select statement into a plan node: column resolution, grouping, sorting, limits, union.
    protected static CompiledSelect buildPlan(int mode, ExecutableStatement stmt,
            SelectStatement select, SelectPlan plan, int depth,
            boolean ordered, com.dorlafen.storage.Session session) throws SQLException {
        // A select with a join clause is handed whole to buildUnion with its order items, and none
        // of the steps below run for it.
        if (select.joinClause != null) {
            CompiledSelect union = buildUnion(mode, stmt, select.joinClause, select.offset, null, plan, depth, session);
            // The union's own OFFSET and LIMIT bound its combined rows (compileStatement reads them)
            if (select.values != null) {
                union.keys = new Object[] {select.values[0], select.values[1]};
                resolveTree((Object) union.keys, (ResourceHolder) plan);
            }
            return union;
        }
        // For kind 70 the caller's ordered request is dropped, though it may be switched back on
        // below when strategy 6, aggregates or group keys need it.
        if (select.type==70) {
            if (ordered)
                ordered = false;
        }
        int strategy;
        // Strategy 3 is used only for a single select item that is not already a DatabaseMetaBase;
        // everything else gets 6, which later forces ordered output.
        if (ordered || select.buffer==null || select.buffer.size() > 1
                || select.buffer.get2(0) instanceof DatabaseMetaBase)
            strategy = 6;
        else
            strategy = 3;
        buildCteTable(stmt, select, plan, depth, session);
        // Tables are bound only when plan.tables is still null. A null item list gives an empty
        // array, which later code treats as the no-table case.
        if (plan.tables == null) {
            plan.resources = plan.tables = new DatabaseMetaBase[select.buffer == null ?
                    0 : select.buffer.size()];
            for (int i = 0; i < plan.tables.length; i++) {
                bindReferenceAt(select.type, plan.tables, i,
                                select.buffer.get2(i), plan, strategy, depth, session);
            }
        }
        resolveCandidates(true, false, stmt, select, plan, depth, session);

        propagateSubqueryValues(plan, plan, depth, session);

        resolveCandidates(false, false, stmt, select, plan, depth, session);

        boolean hasJoinTables = false;
        for (int i = 0; i < plan.tables.length; i++) {
            DatabaseMetaBase table = plan.tables[i];
            if (table instanceof JoinTable) {
                JoinTable joinTable = (JoinTable) table;
                if (select.orderBy == null)
                    select.orderBy = new com.dorlafen.global.ObjectArrayList(5);
                // Each JoinTable adds its filters to select.orderBy, which is created on first
                // use.
                joinTable.pushFilters(select.orderBy);
                hasJoinTables = true;
            }
        }
        if (hasJoinTables) {
            expandDerivedColumns(plan, null, select.orderBy);
            // An emptied list goes back to null, because later code tests for null rather than for
            // size.
            if (select.orderBy.size()==0)
                select.orderBy = null;
        }

        plan.columnSlice = new com.dorlafen.global.ArraySlice(select.columns.size(), true);
        plan.columns = plan.outputs = plan.objectParams = plan.descriptor = expandSelectColumns(select.columns, plan);
        // A zero count becomes null, so null always means no slice.
        if (plan.columnSlice.count()==0)
            plan.columnSlice = null;
        plan.aggregateColumns = new boolean[plan.columns.length];

        SessionVariable[] variables = null;
        if (select.tables != null) {
            // the select list has to match the into-variable list
            if (select.tables.size() != plan.columns.length) {
                if (select.tables.size() > plan.columns.length)
                    throw SQLState.SQLException("Select Grammar Error: SELECT column list must correspond to into-variable list, but you had missed "+(select.tables.size()-plan.columns.length)+" insert-value.", 135169);
                else
                    throw SQLState.SQLException("Select Grammar Error: SELECT column list must correspond to into-variable list, but you had missed "+(plan.columns.length-select.tables.size())+" column-identifier.", 135169);
            }
            variables = new SessionVariable[select.tables.size()];
            for (int i = 0; i < variables.length; i++) {
                // Each name must resolve on the current connection; an unknown one fails with
                // 213250.
                variables[i] = plan.connection.connection.findVariable(
                        new com.dorlafen.global.ColumnSource((String) select.tables.get2(i)));
                if (variables[i] == null) {
                    throw SQLState.SQLException("Can't find variable: "+select.tables.get2(i)+" in connection "+plan.connection.connection.getName(), 213250);
                }
            }
        }

        ChangeEntry connectBy = null;
        if (select.groupBy != null) {// START WITH ... CONNECT BY
            // Connect by works only on a single table, and each recurse side may resolve to at
            // most one entry.
            if (plan.tables.length > 1)
                throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not assign filter condition or join filter condition in multi table.", 270337);
            if (resolveElement(select.groupBy,
                                   3, plan, 32).length > 1
                    || resolveElement(select.groupBy,
                                          4, plan, 32).length > 1)
                throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not assign filter condition or join filter condition in multi table.", 270337);
            // The start condition, groupBy[0], is applied as one more filter in select.orderBy.
            if (select.groupBy[0] != null) {
                if (select.orderBy == null) {
                    select.orderBy = new com.dorlafen.global.ObjectArrayList(5);
                }
                select.orderBy.add(select.groupBy[0]);
            }
            connectBy = new ChangeEntry();
            connectBy.dirty = (select.groupBy[1] == Boolean.TRUE);
            // groupBy[2] TRUE makes [3] the old value and [4] the new one, FALSE swaps them, and
            // any other value leaves connectBy null.
            if (select.groupBy[2] == Boolean.TRUE) {
                connectBy.oldValue = select.groupBy[3];
                connectBy.newValue = select.groupBy[4];
            }
            else if (select.groupBy[2] == Boolean.FALSE) {
                connectBy.oldValue = select.groupBy[4];
                connectBy.newValue = select.groupBy[3];
            }
            else
                connectBy = null;
            String text = AbstractTable.formatExpression(plan.tables[0], connectBy.newValue);
            int type = plan.tables[0].update(
                    1036,
                    text,
                    new Object[] {connectBy.newValue, session});
            // An expression column is made only when the first table gives a nonzero type for the
            // new value's text.
            if (type != 0) {
                connectBy.column = createExpression(
                        plan.tables[0],
                        1036,
                        connectBy.newValue,
                        null,
                        text,
                        com.dorlafen.aggregate.Expressions.dataTypeOf(connectBy.newValue),
                        1);
            }
            plan.connectBy = connectBy;
        }

        if (select.limit != null) {
            for (int i = 0; i < select.limit.size(); i++) {
                // Every target item is resolved before any of them is moved, so moved items are
                // already resolved.
                resolveElement(select.limit, i, plan, 11);
            }
            if (select.having != null) {
                if (select.orderBy == null) {
                    select.orderBy = new com.dorlafen.global.ObjectArrayList(5);
                }
                // Walks backwards so remove(i) never shifts an item not yet visited. With having
                // present, only aggregate items stay in target and the rest join orderBy; for [a >
                // 1, sum(x) > 5] orderBy gains a > 1 and target keeps sum(x) > 5.
                for (int i = select.limit.size() - 1; i >= 0; i--) {
                    if (!com.dorlafen.aggregate.Expressions.containsAggregate(select.limit.get2(i))) {
                        select.orderBy.add(select.limit.remove(i));
                    }
                }
                if (select.limit.size()==0)
                    select.limit = null;
            }
            else if (select.groupBy==null){
                if (select.orderBy==null)
                    select.orderBy = select.limit;
                else
                    select.orderBy.addAll(select.limit);
                select.limit = null;
            }
            if (select.limit != null)
                plan.orderRefs = plan.bitParams = select.limit.toArray();
        }

        // Built only after join filters, the start condition and moved target items have all been
        // added to select.orderBy; moving this call earlier would leave those filters out.
        RowDescriptor columnMap = buildColumnMap(select.orderBy, plan, true, mode);

        boolean disableSingle = false;
        if (stmt!=null) {
            boolean[] flagHolder = null;
            // Only a CursorTable (a source without record numbers) gets a holder, and its flag later disables the single-row plan.
            if (stmt instanceof CursorTable) {
                flagHolder = new boolean[1];
            }
            flagColumnUsed(flagHolder, columnMap, plan.tables, stmt);
            if (flagHolder != null) {
                disableSingle = flagHolder[0];
            }
        }

        // Each output column is filed under one table, or under whereTables when it can't be tied
        // to one. resolveExprIndexes returns table indexes. When its first slot holds -2147483546,
        // the index is read from the next slot instead. The column goes to the list of the last
        // index in the array.
        com.dorlafen.global.IntList whereTables = new com.dorlafen.global.IntList(plan.columns.length);
        // At least one list is made even with zero tables, so index 0 stays valid for columns
        // forced to table 0.
        com.dorlafen.global.IntList[] columnsForTable =
                com.dorlafen.global.IntList.newArray(plan.tables.length==0?1:plan.tables.length,
                                                          plan.columns.length);
        for (int i = 0; i < plan.columns.length; i++) {
            int[] tableIdx = resolveElement(plan.columns, i, plan, 17);
            int offset = 0;
            if (tableIdx[0] == -2147483546) {
                offset = 1;
            }
            if (tableIdx[offset] == -2147483544) {
                tableIdx[offset] = 0;
            }
            else if (tableIdx[offset] == -2147483543) {
                // Zero tables gives 0, one table gives 0, and more gives the last two tables; with
                // 3 tables the array becomes {1, 2} and the column is filed under table 2.
                int cnt = plan.tables.length;
                switch (cnt) {
                    case 0:
                        tableIdx[offset] = 0;
                        break;
                    case 1:
                        tableIdx[offset] = (cnt - 1);
                        break;
                    default:
                        tableIdx = new int[] {cnt - 2, cnt - 1};
                        break;
                }
            }
            // A column falls to whereTables for marker -2147483545, for -2147483548 standing
            // alone, or when there are no tables and the index is negative.
            if (tableIdx[offset] != -2147483545
                    && (tableIdx[offset] != -2147483548 || tableIdx.length != 1)
                    && (plan.tables.length != 0 || tableIdx[offset] >= 0))
                columnsForTable[tableIdx[tableIdx.length - 1]].add(i);
            else
                whereTables.add(i);
        }

        int[] joinConditions;
        // The array is left null when every column was tied to a table.
        if (whereTables.size() > 0)
            joinConditions = whereTables.toArray();
        else
            joinConditions = null;

        int[][] tableColumns = com.dorlafen.global.IntList.toArrays(columnsForTable);

        // Without aggregates the per-column flags are dropped. With them, connect by is rejected,
        // and the order items are cleared when having is null.
        if (plan.aggregates==null)// no aggregate
            plan.aggregateColumns = null;
        else {
            if(plan.connectBy != null)
                throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not allow aggregate functions.", 270337);
            if (select.having == null)
                select.offset = null;
        }

        BatchBuffer computedColumns = null;
        int offset = 0; int limit = Integer.MAX_VALUE;
        // Equals 1 only when distinctOn is set.
        int orderByIdx = select.target!=null?1:0;
        if (orderByIdx!=0 || select.having != null || select.offset != null) {
            com.dorlafen.global.ObjectArrayList ordColumns = new com.dorlafen.global.ObjectArrayList(plan.tables.length);
            for (int i = 0; i < plan.tables.length; i++) {
                addBitSetForColumn(ordColumns, i);
            }
            if (columnMap.conditions != null) {
                for (int i = 0; i < columnMap.conditions.length; i++) {
                    int[] indexes = resolveElement(columnMap.conditions, i, plan, 32);
                    int beg = 0;
                    if (indexes[0] == -2147483546) {
                        beg = 1;
                    }
                    // Condition indexes are added only when at least two remain after the skipped
                    // first slot.
                    if (beg < indexes.length - 1)
                        mergeBitSets(ordColumns, indexes, beg, indexes.length);
                }
            }

            computedColumns = new BatchBuffer();
            com.dorlafen.global.IntIntMap filterColumns = null;
            if (orderByIdx!=0) {
                Object[] ordExprs = null;
                if (select.target instanceof com.dorlafen.global.ObjectArrayList) {
                    ordExprs = ((com.dorlafen.global.ObjectArrayList)select.target).toArray();
                }
                else if (select.target != Boolean.TRUE) {
                    com.dorlafen.global.ObjectArrayList cols = new com.dorlafen.global.ObjectArrayList(20);
                    // collect the columns of the referenced tables
                    com.dorlafen.global.IntList tableList = new com.dorlafen.global.IntList(plan.tables.length);
                    for (int i = 0; i < plan.columns.length; i++) {
                        int[] tableIdx = resolveElement(plan.columns, i, plan, 33);
                        int pos = 0;
                        if (tableIdx[0] == -2147483548)
                            pos = 1;
                        if (tableIdx[0] == -2147483546) {
                            pos = 1;
                        }
                        if (tableIdx[pos] == -2147483544) {
                            tableIdx[pos] = 0;
                        }
                        else if (tableIdx[pos] == -2147483543) {
                            int cnt = plan.tables.length;
                            if (cnt==1)
                                tableIdx[pos] = (cnt - 1);
                            else
                                tableIdx = new int[] {cnt - 2, cnt - 1};
                        }
                        if (tableIdx[pos] == -2147483545)
                            whereTables.add(i);
                        else {
                            for (int j=pos;j<tableIdx.length;j++) {
                                if (!tableList.contains(tableIdx[j])) {
                                    tableList.add(tableIdx[j]);
                                }
                            }
                            // Scanning stops once every table is referenced, since no further
                            // table can be added.
                            if (tableList.size() == plan.tables.length)
                                break;
                        }
                    }
                    for (int i = 0; i < tableList.size(); i++) {
                        DatabaseMetaBase tableSource = plan.tables[tableList.get(i)];
                        int begIdx = cols.size();
                        // Each referenced table contributes its supported columns up to its first
                        // primary or unique key. A key found at j > 0 drops the j columns added
                        // before it; with no skipped columns, (a, id pk, b) yields just [id].
                        for (int j = 0; j < tableSource.getColumnCount(); j++) {
                            ColumnInfo col = tableSource.getColumn(j);
                            if (JdbcTypes.isUnsupportedType(col.getType()))
                                continue;
                            com.dorlafen.aggregate.ColumnReference ne = new com.dorlafen.expr.Constant(col.getName());
                            ne.setColumn(col);
                            cols.add(ne);
                            if (col.isPrimaryKey() || col.isUniqueKey()) {
                                if (j > 0)
                                    cols.removeRange(begIdx, begIdx + j);
                                break;
                            }
                        }
                    }
                    // Runs from the last select column down, so the selected columns end up at the
                    // front in their select-list order.
                    for (int i=plan.columns.length-1;i>=0;i--) {
                        int idx = cols.indexOf2(plan.columns[i]);
                        if (idx>=0) {
                            cols.insert(0, cols.remove(idx));
                        }
                    }
                    ordExprs = cols.toArray();
                }
                else {
                    // With distinctOn TRUE the key is the non-aggregate select columns without
                    // duplicates; if every column is an aggregate, ordExprs stays null and no
                    // filter map is made.
                    com.dorlafen.global.ObjectArrayList cols = new com.dorlafen.global.ObjectArrayList(20);
                    for (int i = 0; i < plan.columns.length; i++) {
                        if (plan.aggregateColumns!=null && plan.aggregateColumns[i])
                            continue;
                        if (cols.indexOf2(plan.columns[i]) < 0)
                            cols.add(plan.columns[i]);
                    }
                    if (cols.size() > 0)
                        ordExprs = cols.toArray();
                }
                if (ordExprs != null) {
                    filterColumns = new com.dorlafen.global.IntIntMap(ordExprs.length);
                    buildSelectList(ordExprs, plan, computedColumns, ordColumns, filterColumns);
                }
            }

            com.dorlafen.global.IntIntMap namePrefix = null;
            if (select.having != null) {
                namePrefix = new com.dorlafen.global.IntIntMap(select.having.size());
                buildGroupByList(select.having, plan, computedColumns, ordColumns, namePrefix);
            }
            com.dorlafen.global.IntIntMap indexMap = null;
            if (select.offset != null) {
                indexMap = new com.dorlafen.global.IntIntMap(select.offset.size());
                buildOrderByList((AbstractValueList) select.offset, plan, computedColumns,
                        (AbstractValueList) ordColumns, indexMap);
            }

            // sortOrder must be computed from ordColumns before the pending maps below are
            // filtered against it.
            computedColumns.sortOrder = getDelegate(ordColumns);
            // A distinct key map left empty by buildSelectList caps the result at one row.
            if (filterColumns != null) {
                if (filterColumns.size()==0)
                    limit = 1;
                else {
                    computedColumns.pendingRows = filterColumnsByIndex(filterColumns, computedColumns.sortOrder);
                }
            }
            if (namePrefix != null) {
                computedColumns.pendingKeys = filterColumnsByIndex(namePrefix, computedColumns.sortOrder);
            }
            if (indexMap != null) {
                computedColumns.pendingIndexes = filterColumnsByIndex(indexMap, computedColumns.sortOrder);
            }
        }
        // Plain columns are checked only when aggregates or distinct or group keys exist;
        // otherwise plainColumns becomes null.
        if (plan.plainColumns.size() != 0
                && (plan.aggregateColumns != null
                || (computedColumns != null && (computedColumns.values != null || computedColumns.keys != null)))) {
            // every plain column has to be a distinct or group by column
            int i = 0;
            if (computedColumns != null
                    && (computedColumns.values!=null || computedColumns.keys != null)) {
                for (; i < plan.plainColumns.size();i++) {
                    if (!containsKey(plan.plainColumns.get2(i), computedColumns))
                        break;
                }
            }
            if (i < plan.plainColumns.size())
                throw SQLState.SQLException("The column "+plan.plainColumns.get2(i)+" can't calculate since it's not a distinct or group by column.", 270336);
        }
        else
            plan.plainColumns = null;

        // Try to serve a single sort column from an index
        if (computedColumns != null) {
            if (select.distinct != null && plan.aggregateColumns != null
                    && computedColumns.pendingKeys != null) {
                // Cube or rollup grouping allows at most 30 key expressions.
                computedColumns.cached = select.distinct;
                if (computedColumns.cached != null
                        && computedColumns.keys.length> 30)
                    throw SQLState.SQLException("The maximum number of columns or expressions in a GROUP BY WITH CUBE or WITH ROLLUP statement is 30.", 40960);
            }
            // Pending entries must be flushed before keyValues, keys and values are read below.
            computedColumns.flushPending();

            // With at most one sort position, a lone keyValues entry or a lone values entry may be
            // served from an index condition. A new column map is tried when there are no
            // conditions; otherwise an existing index condition with the same expression text is
            // reused.
            if (computedColumns.sortOrder.length <= 1) {
                if (computedColumns.keyValues != null
                        && computedColumns.keyValues.length==1
                        && computedColumns.keys == null
                        && computedColumns.values == null) {
                    com.dorlafen.aggregate.AggregateExpression oldMinExpr = new com.dorlafen.expr.OperatorExpr(
                            1093,
                            computedColumns.keyValues[0],
                            computedColumns.flags[0]?Boolean.TRUE:Boolean.FALSE);
                    com.dorlafen.global.ObjectArrayList aggList = new com.dorlafen.global.ObjectArrayList(1);
                    aggList.add(oldMinExpr);
                    RowDescriptor aggColumnMap = buildColumnMap(aggList, plan, false, mode);
                    if (aggColumnMap.indexConditions!=null && aggColumnMap.indexConditions[0] != null && aggColumnMap.indexConditions[0][0] != null) {
                        if (columnMap.conditions == null) {
                            columnMap = aggColumnMap;
                            Condition oldMinC = (Condition) aggColumnMap.conditions[0];
                            computedColumns.keyValues = null;
                            computedColumns.pendingIndexes = null;
                            oldMinC.limit = computedColumns.flags[0]?
                                        85: 84;
                            oldMinC.indexType = 1093;
                        }
                        else if (columnMap.indexConditions != null && columnMap.indexConditions[0] != null) {
                            if (columnMap.indexConditions[0][0] != null) {
                                String expression = AbstractTable.formatExpression(plan.tables[0], computedColumns.keyValues[0]);
                                int compLen = -1;
                                for (int i = 0; i < columnMap.indexConditions[0][0].length; i++) {
                                    if (((Condition) columnMap.conditions[columnMap.indexConditions[0][0][i]]).expression
                                            .equals(expression)) {
                                        // A second match abandons the rewrite, because it is not
                                        // known which condition to reuse.
                                        if (compLen < 0)
                                            compLen = i;
                                        else {// duplicate condition
                                            compLen = -1;
                                            break;
                                        }
                                    }
                                }
                                if (compLen >= 0) {
                                    computedColumns.keyValues = null;
                                    computedColumns.pendingIndexes = null;
                                    Condition oldMinC;
                                    if (compLen>=0){
                                        oldMinC = (Condition)columnMap.conditions[columnMap.indexConditions[0][0][compLen]];
                                    }
                                    else {
                                        oldMinC = (Condition)aggColumnMap.conditions[0];
                                        columnMap.conditions = com.dorlafen.global.ArrayUtils.append(columnMap.conditions, oldMinC);
                                        if (columnMap.indexConditions[0][0] != null) {
                                            compLen = columnMap.indexConditions[0][0].length;
                                            columnMap.indexConditions[0][0] = com.dorlafen.global.ArrayUtils
                                                    .append(columnMap.indexConditions[0][0], columnMap.conditions.length -
                                                                         1);
                                        }
                                        else {
                                            compLen = 0;
                                            columnMap.indexConditions[0][0] = new int[] {
                                                    columnMap.conditions.length - 1};
                                        }
                                    }
                                    oldMinC.limit = computedColumns.flags[0]?
                                        85: 84;
                                    oldMinC.indexType = 1093;
                                    // The reused condition is swapped to slot 0 of
                                    // indexConditions[0][0], so it is the first one applied for
                                    // the first table.
                                    if (compLen!=0){
                                        int swap = columnMap.indexConditions[0][0][compLen];
                                        columnMap.indexConditions[0][0][compLen] = columnMap.indexConditions[0][0][0];
                                        columnMap.indexConditions[0][0][0] = swap;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (computedColumns.values != null
                         && computedColumns.values.length == 1
                         && computedColumns.keys == null
                         && computedColumns.keyValues == null
                         && plan.aggregates == null) {
                    String expression = AbstractTable.formatExpression(plan.tables[0],
                            computedColumns.values[0]);
                    Object[] updateArgs = new Object[] {computedColumns.values[0],
                                 plan.connection.session};
                    // Only a positive result from update 1091 allows the rewrite. When conditions
                    // already exist, it also needs the derived index type to be 1093.
                    if (plan.tables[0].update(1091, expression, updateArgs) > 0) {
                        int minIdxType = StatementInfo.resultTypeOf(plan.tables[0].update(1091, expression, updateArgs));
                        if (columnMap.conditions == null) {
                            com.dorlafen.aggregate.AggregateExpression oldMinExpr = new com.dorlafen.expr.
                                    OperatorExpr(
                                    minIdxType,
                                    computedColumns.values[0],
                                    computedColumns.valid[0]?
                                    Boolean.TRUE:
                                    Boolean.FALSE);
                            com.dorlafen.global.ObjectArrayList aggList = new com.dorlafen.global.ObjectArrayList(1);
                            aggList.add(oldMinExpr);
                            RowDescriptor aggColumnMap = buildColumnMap(aggList, plan, false, mode);
                            if (aggColumnMap.indexConditions!=null && aggColumnMap.indexConditions[0]!=null
                                    && aggColumnMap.indexConditions[0][0] != null) {
                                columnMap = aggColumnMap;
                                Condition oldMinC = (Condition) columnMap.conditions[0];
                                computedColumns.values = null;
                                computedColumns.pendingRows = null;
                                oldMinC.limit = computedColumns.valid[
                                        0] ?
                                        85 :
                                        84;
                                oldMinC.indexType = minIdxType;
                            }
                        }
                        else if (columnMap.indexConditions != null && columnMap.indexConditions[0] != null
                                 && columnMap.indexConditions[0][0] != null
                                 && minIdxType == 1093) {
                            int compLen = -1;
                            for (int i = 0; i < columnMap.indexConditions[0][0].length; i++) {
                                if (((Condition) columnMap.conditions[columnMap.indexConditions[0][0][i]]).expression
                                        .equals(expression)) {
                                    if (compLen < 0)
                                        compLen = i;
                                    else {// duplicate condition
                                        compLen = -1;
                                        break;
                                    }
                                }
                            }
                            if (compLen >= 0) {
                                computedColumns.values = null;
                                computedColumns.pendingRows = null;
                                Condition oldMinC = (Condition) columnMap.conditions[columnMap.indexConditions[
                                        0][0]
                                        [compLen]];
                                oldMinC.limit = computedColumns.valid[
                                        0] ?
                                        85 :
                                        84;
                                oldMinC.indexType = minIdxType;
                                if (compLen!=0){
                                    int swap = columnMap.indexConditions[0][0][compLen];
                                    columnMap.indexConditions[0][0][compLen] = columnMap.indexConditions[0][0][0];
                                    columnMap.indexConditions[0][0][0] = swap;
                                }
                            }
                        }
                    }
                }
            }
            // Dropped when nothing is left to compute, so later code can treat null as having no
            // distinct, group or order work.
            if (com.dorlafen.aggregate.Expressions.isEmpty(computedColumns.values)
                    && com.dorlafen.aggregate.Expressions.isEmpty(computedColumns.keys)
                    && com.dorlafen.aggregate.Expressions.isEmpty(computedColumns.keyValues))
                computedColumns = null;
        }

        // A caller's unordered request is overridden for strategy 6, for aggregates and for group
        // keys.
        if (!ordered
                && (strategy == 6
                    || plan.aggregateColumns != null
                    || (computedColumns != null && computedColumns.keys != null))) {
            ordered = true;
        }
        // An updatable scan of a text table keeps its rows' keys, as an ORDER BY result does: a
        // row that an update moves to the end of the file is not read again there.
        if (computedColumns == null && !ordered && plan.tables.length == 1 && session.driverType == 6) {
            computedColumns = new BatchBuffer();
            computedColumns.sortOrder = new int[] {0};
            computedColumns.pendingIndexes = new int[0];
        }

        // A numeric where lowers the limit, an array supplies its first element as a short, and
        // otherwise 100 is kept.
        short where = 100;
        if (select.where != null) {
            if (select.where instanceof Number) {
                int whereLimit = ((Number) select.where).intValue();
                if (limit > whereLimit) {
                    limit = whereLimit;
                }
            }
            else if (select.where instanceof Object[]) {
                where = ((Number) ((Object[]) select.where)[0]).shortValue();
            }
        }
        Object[] range = null;
        // Numeric bounds are folded into offset and limit and their slots cleared. Offset is only
        // raised and limit only lowered, so values [10, 5] give offset 10, limit 5 and a null
        // range. Non-numeric bounds stay for resolveTree.
        if (select.values != null) {
            range = new Object[] {select.values[0], select.values[1]};
            if (range[0] instanceof Number) {
                if (offset < ((Number) range[0]).intValue()) {
                    offset = ((Number) range[0]).intValue();
                }
                range[0] = null;
            }
            if (range[1] instanceof Number) {
                if (limit > ((Number) range[1]).intValue()) {
                    limit = ((Number) range[1]).intValue();
                }
                range[1] = null;
            }
            if (range[0] != null || range[1] != null) {
                resolveTree((Object) range, (ResourceHolder) plan);
            } else {
                range = null;
            }
        }

        boolean single = false;
        if (plan.tables.length==0) {
            if (hasDelegate(plan)) {
                IndexedGroup indexedGroup = getDelegate(plan);
                single = indexedGroup.parent.handles[indexedGroup.index].isUnique;
            }
        }
        else {
            // Into-variables fetch at most two rows and never mark the plan single. Without
            // aggregates the plan is single. With aggregates it is single only when the delegate's
            // node is unique.
            if (variables!=null) {
                if (limit>2)
                    limit = 2;
            }
            else if (plan.aggregateColumns==null)
                single = true;
            else {
                if (hasDelegate(plan)) {
                    IndexedGroup indexedGroup = getDelegate(plan);
                    single = indexedGroup.parent.handles[indexedGroup.index].isUnique;
                }
            }
        }
        // Set from the PreparedQuery flag computed by flagColumnUsed.
        if (disableSingle)
            single = false;
        CompiledSelect indexNode = new CompiledSelect(plan, variables, select.outFile, columnMap,
                                                                connectBy,
                                                                joinConditions,
                                                                tableColumns,
                                                                computedColumns,
                                                                ordered,
                                                                select.type==70,
                                                                offset, limit,
                                                                range, where,
                                                                single);
        // The ascending flag is only considered for a single aggregate of type 3 with no argument
        // that is the first column, either directly or wrapped in a ColumnReference.
        if (plan.aggregateColumns != null && plan.aggregateColumns.length == 1
            && (computedColumns==null
                    || (computedColumns.values==null && computedColumns.keys == null))) {
            com.dorlafen.aggregate.AggregateFunction af = (com.dorlafen.aggregate.AggregateFunction) plan.aggregates.get2(0);
            boolean ascDesc = (af.getType() == 3 && af.getArg() == null)
                    && (af==plan.columns[0]
                    || ((plan.columns[0] instanceof com.dorlafen.aggregate.ColumnReference)
                    && af==((com.dorlafen.aggregate.ColumnReference)plan.columns[0]).getExpression()));
            if (ascDesc) {
                // The flag is cleared if any table has a join filter at [i][i].
                for (int i=0;i<plan.tables.length;i++) {
                    for (int j=0;j<plan.tables.length;j++) {
                        if (columnMap.joinFilters[i][i]!=null) {
                            ascDesc = false;
                            break;
                        }
                    }
                }
            }
            if (ascDesc) {
                // The flag is also cleared if any table after the first has an index condition at
                // [i][i].
                for (int i=1;i<plan.tables.length;i++) {
                    for (int j=0;j<plan.tables.length;j++) {
                        if (columnMap.indexConditions[i][i]!=null) {
                            ascDesc = false;
                            break;
                        }
                    }
                }
                indexNode.ascending = ascDesc;
            }
        }
        return indexNode;
    }

    /**
     * Returns true when the column equals a distinct value or group key. A ColumnReference also
     * counts when some non-aggregate key expression contains it, so column a is covered by key a +
     * 1.
     */
    private static final boolean containsKey(Object column,
            BatchBuffer computedColumns) throws SQLException {
        if (computedColumns.values != null) {
            for (int i = 0; i < computedColumns.values.length;
                    i++) {
                if (column.equals(computedColumns.values[i]))
                    return true;
            }
        }
        if (computedColumns.keys != null) {
            for (int i = 0; i < computedColumns.keys.length;
                    i++) {
                if (column.equals(computedColumns.keys[i]))
                    return true;
            }
            if (column instanceof com.dorlafen.aggregate.ColumnReference) {
                for (int i = 0; i < computedColumns.keys.length;
                        i++) {
                    if ( !com.dorlafen.aggregate.Expressions
                            .containsAggregate(computedColumns.keys[i])) {
                        if (containsExpr(computedColumns.keys[i],
                                    (com.dorlafen.aggregate.ColumnReference)column))
                            return true;
                    }
                }
            }
        }
        return false;
    }



    /**
     *  Builds the result set of a query.
     */
    protected static BaseResultSet compileStatement(boolean keepTables, CompiledSelect rs,
                                                        CancelableOperation op,
                                                        StatementImpl stmt, int maxRows, int fetchSize,
                                                        boolean ignoreMaxRows, boolean z2, Session session) throws SQLException {
        int rowBound = maxRows;
        if (ignoreMaxRows) {
            rowBound = 0;
        }

        // A zero fill factor or limit forces both to zero and rowBound to 0. Otherwise a rowBound of
        // 0 means no bound and becomes Integer.MAX_VALUE, so ignoreMaxRows alone yields an unbounded
        // rowBound unless the limit is zero.
        if (rs.fillFactor == 0 || rs.limit == 0) {
            rowBound = rs.fillFactor = rs.limit = 0;
        } else {
            if (rowBound == 0) {
                rowBound = Integer.MAX_VALUE;
            }
        }
        int offset = rs.position, limit = rs.limit;
        // The keys can only narrow the window. The lower bound is raised, never lowered, and the
        // upper bound is lowered, never raised. A key that doesn't convert to a Number is ignored.
        // Example: position 0 and limit 100 with keys converting to 5 and 20 give offset = 5 and
        // limit = 20.
        if (rs.keys != null) {
            if (rs.keys[0] != null) {
                // lower bound
                Object keyValue = TypeConverter.convert(Types.INTEGER, rs.keys[0], 
                                 session.flags, session.charset);
                if (keyValue instanceof Number) {
                    int bound = ((Number) keyValue).intValue();
                    if (bound > offset) {
                        offset = bound;
                    }
                }
            }
            if (rs.keys[1] != null) {
                // upper bound
                Object keyValue = TypeConverter.convert(Types.INTEGER, rs.keys[1], 
                                 session.flags, session.charset);
                if (keyValue instanceof Number) {
                    int bound = ((Number) keyValue).intValue();
                    if (bound < limit) {
                        limit = bound;
                    }
                }
            }
        }
        // rowBound is capped by the upper bound only when rs.cursor is null. With a cursor it keeps
        // its earlier value.
        if (limit < rowBound && rs.cursor == null) {
            rowBound = limit;
        }
        if (rs.children != null) {
            // Compound statements return here, before any tables are prepared. Their children
            // start again from maxRows, fetchSize and ignoreMaxRows; the bounds worked out above cut
            // the combined rows.
            return compileCompound(keepTables, rs, op, stmt, maxRows, fetchSize, ignoreMaxRows, offset, limit, session);
        }
        SelectPlan plan = (SelectPlan) rs.owner;

        propagateFlags(keepTables, plan, op, stmt, maxRows, fetchSize, session);
        if ((plan.resources.length == 0) && !z2) {
            // Create a UpdatableResultSet of one row
            ColumnMeta[] infos = ColumnInfo.toColumnInfos(plan.columns, 
                                                                   session.charset);

            // if only one field and no name
            if (infos.length == 1) {
                // This is a reference comparison, so the rename happens only when name and alias
                // are the same String object.
                if (infos[0].getColumnName() == infos[0].getAlias()) {
                    infos[0].setColumnName("Expression");
                }
            }
            // Each aggregate accumulates exactly once, before the arguments are evaluated, so the
            // evaluated values see this single row.
            if (plan.aggregateColumns != null) {
                for (int i = 0; i < plan.aggregates.size(); i++) {
                    AggregateFunction func = 
                        (AggregateFunction) plan.aggregates.get2(i);

                    func.accumulate(session.flags, session.charset);
                }
            }
            Object[] values = new Object[infos.length];

            for (int i = 0; i < infos.length; i++) {
                values[i] = ExpressionEvaluator.evaluate(plan.columns[i], 
                                     session.flags, 
                                     session.charset);
            }
            ObjectArrayList rows = new ObjectArrayList(1);

            rows.add(values);

            UpdatableResultSet result = new UpdatableResultSet(
                                                                 infos, rows, 
                                                                 session.charset);

            result.setStatement(stmt);

            // Assign values to each host variable
            if (rs.columns != null) {
                // rs.columns is indexed in step with values, so it needs at least as many entries
                // as there are fields.
                for (int i = 0; i < values.length; i++) {
                    rs.columns[i].setValue(TypeConverter.convert(
                                                                  rs.columns[
                                                                  i].getSqlType(), 
                                                                  values[i], 
                                                                  session.flags, 
                                                                  session.charset));
                }
            }
            return result;
        }

        // Initialize for all cursors
        for (int i = 0; i < plan.resources.length; i++) {
            // JoinTable cursors get rowBound as their fetch bound only when the key descriptor has no
            // keyCount. Otherwise they are unbounded.
            DatabaseMetaBase c = plan.resources[i];
            
            if (c instanceof JoinTable) {
                 ((JoinTable) c).prepareFetch(
                    rs.keyDescriptor.conditionOrder == null ? rowBound : Integer.MAX_VALUE,
                    op, session);
            }
        }
        PlanNode fetchPlan = null;

        // lazyFetch decides who owns fetchPlan. When it is false, rows are fetched here and
        // fetchPlan is released in the finally block, even on an exception. When it is true,
        // fetchPlan stays with the returned result set.
        boolean lazyFetch = rs.closed;
        try {
            // When prepare returns false, no fetch plan is built, fetchPlan stays null and rows stays
            // empty. A unique result then also clears lazyFetch, so its tables are released below.
            final boolean prepared = rs.keyDescriptor.prepare(rs.owner, session);
            ObjectArrayList rows;
            if (prepared) {
                if (plan.aggregateColumns != null) {
                    if ((rs.cursor != null) && !ExpressionEvaluator.isConstant(
                                rs.cursor.keys)) {
                        rows = new ObjectArrayList(50);
                    } else {
                        rows = new ObjectArrayList(1);
                    }
                } else if (rowBound != Integer.MAX_VALUE) {
                    // Initial capacity follows the row bound but is capped: rowBound = 10 gives 10,
                    // and rowBound = 5000 gives 500.
                    rows = new ObjectArrayList(
                        rowBound > 2000 ? 500 : rowBound);
                } else {
                    rows = new ObjectArrayList(300);
                }
            } else {
                if (rs.unique) {
                    rows = new ObjectArrayList(1);
                    rowBound = 0;
                    lazyFetch = false;
                    // Aggregates without GROUP BY still give their one row over no rows (COUNT 0),
                    // as the fetch's storeMaskedValues does when no row matched
                    if (plan.aggregateColumns != null && plan.aggregates != null && rs.cursor == null) {
                        for (int i = 0; i < plan.aggregates.size(); i++)
                            ((AggregateFunction) plan.aggregates.get(i)).reset();
                        storeMaskedValues(rows, plan.columns, plan.aggregateColumns, session.flags, session.charset);
                    }
                } else {
                    rows = new ObjectArrayList(10);
                }
            }

            // An extra slot holds the row reference
            int extraSlots = ((lazyFetch && !rs.unique) || (rs.args != null)) ? 1 : 0;
            // Example: three plan arguments plus the extra slot give a length of four. Connect-by
            // rows carry their RowReference at index plan.args.length, which is 3 here.
            Object[] actualArgs = new Object[plan.columns.length + extraSlots];

            // Evaluate the mapped arguments up front
            if (rs.columnMap != null) {
                for (int i = 0; i < rs.columnMap.length; i++) {
                    actualArgs[rs.columnMap[i]] = ExpressionEvaluator.evaluate(
                        plan.columns[rs.columnMap[i]], 
                        session.flags, session.charset);
                }
            }
            if (prepared) {
                // fetchBound is the fetch size for a result that fetches as it is read (lazyFetch); one
                // read whole here, or without a fetch size (0), takes the row bound rowBound.
                // It becomes rowBound for connect-by queries and is unbounded when there are no cursors.
                int fetchBound = fetchSize > 0 && lazyFetch ? fetchSize : rowBound;

                if (rs.args != null) {
                    fetchBound = rowBound;
                }

                // No cursors, so no fetch limit
                if (plan.resources.length == 0) {
                    fetchBound = Integer.MAX_VALUE;
                }

                if (rs.cursor == null) {
                    ResultSetCache ct = new ResultSetCache(rs, plan, 
                                                               actualArgs, rowBound, 
                                                               fetchBound);

                    fetchPlan = ct;
                    ct.rowOffsets = rs.keyMap;
                    ct.cellBuffers = 
                         new AbstractCursorBase[plan.resources.length][plan
                                                                         .resources.length];
                } else {
                    String text = session.charset != null ? 
                                      session.charset
                                                                             : 
                                      "UTF-8";
                    ResultSetBase rt = new ResultSetBase(rs, 
                                                               plan, 
                                                               actualArgs, rowBound, 
                                                               fetchBound, 
                                                               session.flags, 
                                                               text);

                    fetchPlan = rt;
                    if (z2) {
                        rt.holder =  new FieldContainer(
                            rs.keyDescriptor, rs.cursor);

                    } else {
                        bindCursors(rt, rs.keyDescriptor, plan.resources, rs.cursor, rt.updater, 
                                             op, rowBound, session);
                        // The row-key list holds no row past the offset's and the limit's.
                        if (rt.cache != null && limit < rowBound - offset) {
                            rt.cache.setLimit(offset + limit);
                        }
                    }
                }
                fetchPlan.offset = offset;
                fetchPlan.limit = fetchPlan.estimatedRows = limit;
                fetchPlan.fillFactor = fetchPlan.percent = rs.fillFactor;
                // fetchLimit never exceeds the row limit.
                if (fetchPlan.fetchLimit > fetchPlan.limit) {
                    fetchPlan.fetchLimit = fetchPlan.limit;
                }
            }

            CachedResultSet result = new CachedResultSet(
                                                               op, stmt, 
                                                               plan.resources, 
                                                               plan.handles, 
                                                               plan.columns, rows, 
                                                               rs.options, 
                                                               session);

            result.setPlan(fetchPlan, rs.args == null);

            if (!z2) {
                result.initPlan();
            }
            // initPlan lowered maxRows to the TOP n PERCENT share; the fetch below and the row-key
            // list stop there too.
            if (fetchPlan != null && fetchPlan.percent < 100) {
                fetchPlan.fetchLimit = Math.min(fetchPlan.fetchLimit, fetchPlan.maxRows);
                if (fetchPlan instanceof ResultSetBase && ((ResultSetBase) fetchPlan).cache != null) {
                    ((ResultSetBase) fetchPlan).cache.setLimit(fetchPlan.offset + fetchPlan.maxRows);
                }
            }
            // Rows are fetched here only when this method releases the plan itself, or for
            // connect-by. Otherwise fetching is left to result through fetchPlan.
            if ((lazyFetch == false) || (rs.args != null)) {
                if (prepared) {
                    DatabaseMetaBase[] cursors =
                        plan.resources;

                    if (fetchPlan instanceof ResultSetCache) {
                        ResultSetCache cache =
                            (ResultSetCache) fetchPlan;

                        // A DBF (2) or text (6) table counts its deleted records too, and a JSON
                        // (21, 22) table the slots of its deleted rows until it closes, as does any
                        // table a transaction of level 2, 4 or 8 deletes from until it commits, so
                        // their rows are counted by a scan like any other query.
                        if (rs.ascending && 
                                ((session.strictMode == true) || 
                                 (rs.owner.connection.session.driverType != 2
                                  && rs.owner.connection.session.driverType != 6
                                  && rs.owner.connection.session.driverType != 21
                                  && rs.owner.connection.session.driverType != 22
                                  && (rs.owner.connection.sqlConnection.getAutoCommit()
                                      || rs.owner.connection.sqlConnection.getTransactionIsolation() < 2)))) {

                            // Multiply the row counts of the join levels
                            int rowCount = 1;
                            int level = 0;

                            // The loop runs only while the product stays positive, so a level with
                            // zero rows ends it early with 0. The last level ends it with a break.
                            // Example: levels with 4, 5 and 2 rows give 40, stored as a single
                            // one-column row.
                            while (rowCount > 0) {
                                if (cache.cellBuffers[level][level] 
                                        == null) {
                                    rowCount *= cursors[level].getRowCount(
                                        true);
                                } else {
                                    rowCount *= cache.cellBuffers[level][level]
                                        .size();
                                }
                                if (level == plan.resources.length - 1) {
                                    break;
                                }
                                // level is advanced inside the argument list, so the cost column
                                // filled here belongs to the level whose count is read on the next
                                // pass.
                                fillCostColumn(
                                    cache.cellBuffers,
                                    level += 1, 
                                    cache.descriptor, 
                                    cursors, op, 
                                    1003, 
                                    rowBound, session);
                            }

                            rows.add(new Object[] {
                                    new Integer(rowCount)
                                });
                        } else {
                            // The offset is skipped at fetch time only without connect-by.
                            // Connect-by trims its rows after the tree is built.
                            if ((fetchPlan.offset != 0) && (rs.args 
                                    == null)) {
                                runJoinLevels(
                                    fetchPlan.offset, 
                                    cursors, 
                                    plan.columns, op, 
                                    cache, fetchPlan.fetchLimit, 
                                    session);
                            }
                            fetchHierarchyRows(cursors, plan.columns, 
                                                         rows, op, cache, 
                                                         fetchPlan.fetchLimit, 
                                                         (fetchPlan.groupKeys != null) && 
                                                         (fetchPlan.sortKeys == null), 
                                                         session);
                        }
                    } else {
                        ResultSetBase rt = 
                            (ResultSetBase) fetchPlan;

                        if ((fetchPlan.offset != 0) && (rs.args 
                                == null)) {
                            applySortKeys(
                                fetchPlan.offset, 
                                cursors, 
                                rt.rowLengths, rt.cache, 
                                fetchPlan.sortKeys, session);
                        }
                        fetchRows(cursors, plan.columns, rows, 
                                            op, rt, fetchPlan.fetchLimit, 
                                            (fetchPlan.groupKeys != null) && 
                                            (fetchPlan.sortKeys == null), 
                                            session);
                    }
                    if (rs.args != null) {

                        // Use temporary list
                        ObjectArrayList t = new ObjectArrayList();

                        // Rows are moved to a temporary list so they can be rebuilt in tree order.
                        // Each root that matches the start condition is added, followed by
                        // whatever walkConnectBy appends for it.
                        t.addAll(rows);
                        rows.clear();

                        DatabaseMetaBase cursor = 
                            plan.resources[0];

                        for (int i = 0;
                                i < t.size(); i++) {
                            Object[] values = 
                                (Object[]) t.get2(i);

                            if (cursor.matches(((FlaggedValue) 
                                    values[plan.columns.length]).
                                                    value)) {
                                rows.add(values);

                                com.dorlafen.global.ObjectMap map = 
                                    new com.dorlafen.global.ObjectMap();

                                // Each root gets a fresh map, so nothing recorded for one tree
                                // carries into the next.
                                walkConnectBy(
                                    fetchPlan, 
                                    rs.args, 
                                    map, 
                                    2, 
                                    ExpressionEvaluator.evaluate(
                                        rs.args.oldValue, 
                                        session.flags, 
                                        session.charset), 
                                    cursor, 
                                    plan.columns, rows, 
                                    op, rowBound, 
                                    session);
                            }
                        }

                        // Apply offset and limit
                        if (fetchPlan.offset > 0) {
                            // Example: 10 rows with offset 2 and limit 5 leave 8 rows after this
                            // cut and 5 after the next one.
                            rows.removeRange(
                                0, 
                                fetchPlan.offset);
                        }
                        if (fetchPlan.limit < 
                                rows.size()) {
                            rows.removeRange(
                                fetchPlan.limit, 
                                rows.size());
                        }
                    }
                }

                // The value in the input column of the assignment is set
                if (rs.columns != null) {
                    // Exactly one row fills the INTO variables. No row leaves them unchanged, and
                    // more than one fails.
                    if (rows.size() == 1) {
                        Object[] values = 
                            (Object[]) rows.get2(0);

                        for (int i = 0; i < values.length; i++) {
                            rs.columns[i].setValue(
                                TypeConverter.convert(
                                                              rs.columns[
                                                              i].
                                                              getSqlType(), 
                                                              values[i], 
                                                              session.flags, 
                                                              session.charset));
                        }
                    } else if (rows.size() > 1) {
                        throw SQLState.SQLException(
                            "single-row query returns more than one row for INTO variable[,...]", 
                            5159);
                    }
                }
            }

            if ((rs.args != null) && 
                    (rs.cursor != null) && (rs.cursor.keyValues != null)) {
                // Ordering is applied only with more than one row. Sort columns that aren't among
                // plan.args are left out, and each kept column takes its descending flag from the
                // same cursor position.
                if (rows.size() > 1) {
                    IntList list = 
                        new IntList(rs.cursor.keyValues.length);
                    IntList columnIndexes = 
                        new IntList(rs.cursor.keyValues.length);

                    for (int i = 0; i < rs.cursor.keyValues.length; 
                            i++) {
                        int columnIndex = ArrayUtils.indexOf(
                            plan.columns, 
                            rs.cursor.keyValues[i], true);

                        if (columnIndex >= 0) {
                            list.add(i);
                            columnIndexes.add(columnIndex);
                        }
                    }
                    if (list.size() > 0) {
                        int[] sortColumns = new int[list.size()];
                        boolean[] flags = new boolean[sortColumns.length];

                        for (int i = 0; i < sortColumns.length; i++) {
                            sortColumns[i] = columnIndexes.get(i);
                            flags[i] = rs.cursor.flags[
                                    list.get(i)];
                        }

                        rows.findAllMarked(
                            sortColumns, flags, session.charset);
                    }
                }
            }
            // With lazyFetch set, the plan's columns and orderSpec are cleared unless keepTables hands
            // the tables to result. Without lazyFetch, result releases them now.
            if (lazyFetch) {
                if (keepTables) {
                    result.keepTables = keepTables;
                } else {
                    plan.resources = null;
                    plan.handles = null;
                }
            } else {
                result.releaseTables();
            }
            result.lockCurrentRows();
            return result;

        } finally {
            if (!lazyFetch && (fetchPlan != null)) {
                fetchPlan.release();
            }
        }
    }

    /**
     *  Combine compound instructions in the result set.
     */
    private static BaseResultSet compileCompound(boolean keepTables, 
            CompiledSelect rs, 
            CancelableOperation op, StatementImpl stmt,
            int maxRows, int fetchSize, boolean ignoreMaxRows, int offset, int limit, Session session) throws SQLException {
        int i;
        BaseResultSet first = compileStatement(keepTables, 
                rs.children[0], op, stmt, maxRows, fetchSize, ignoreMaxRows, false, session);

        // Without ordering, offset or limit, a chain where every operator is 1012 is returned as a
        // lazy concatenation, and nothing is materialized.
        if (rs.cursor == null && offset == 0 && limit == Integer.MAX_VALUE) {
            for (i = 0; i < rs.childIds.length; i++) {
                if (rs.childIds[i] != 1012) {
                    break;
                }
            }
            if (i == rs.childIds.length) {

                // Every child is simply appended
                for (i = 1; i < rs.children.length; i++) {
                    BaseResultSet child = compileStatement(keepTables, 
                            rs.children[i], op, stmt, maxRows, fetchSize, ignoreMaxRows, false, session);

                    first = new ConcatenatedResultSet(first, child);
                }
                return first;
            }
        }

        // use a temporary table to save the data that has been executed.
        com.dorlafen.storage.RowSet rt = materialize(first, session);
        // Otherwise the first result is copied into a RowSet, and each later child is merged into
        // it by the operator stored just before it.
        for (i = 1; i < rs.children.length; i++) {
            BaseResultSet child = compileStatement(keepTables, 
                    rs.children[i], op, stmt, maxRows, fetchSize, ignoreMaxRows, false, session);

            // The operator applied for child i is childIds[i - 1].
            switch (rs.childIds[i - 1]) {
                case 1011 :
                    // eliminate is true for the first merge. Later it is true only when the
                    // previous operator is not an outer join type per isOuterJoinType.
                    boolean eliminate = 
                        (i == 1) || ((i > 1) && 
                        !isOuterJoinType(rs.childIds[i - 2]));

                    addMissingRows(eliminate, rt, child, op, session.charset);
                    break;
                case 1012 :
                    fillResult(rt, child);
                    break;
                case 1013 :
                    eliminate = (i == 1) || ((i > 1) && 
                        !isOuterJoinType(rs.childIds[i - 2]));
                    retainMatchingRows(eliminate, rt, child, 
                            op, session.charset);
                    break;
                case 1014 :
                    retainAllMatchingRows(rt, child, op, session.charset);
                    break;
                case 1015 :
                    eliminate = (i == 1) || ((i > 1) && 
                        !isOuterJoinType(rs.childIds[i - 2]));
                    processRows(eliminate, rt, child, op, session.charset);
                    break;
                case 1016 :
                    markGroupRanges(rt, child, op, session.charset);
                    break;
                default :
                    break;
            }
            // Each child is closed once merged. The first result is closed only after its column infos,
            // statement and warnings have been taken.
            child.close();
        }
        // Sorting happens once, after all children are merged, and is followed by an interruption
        // check.
        if (rs.cursor != null) {

            // Sort the combined rows
            ArrayUtils.sort(rt, 0,
                    rt.size(), rs.cursor.pendingIndexes, 
                    rs.cursor.flags, session.charset);
            op.throwIfInterrupted();
        }
        // The union's OFFSET and LIMIT cut the combined (sorted) rows
        rt.removeRange(0, Math.min(offset, rt.size()));
        if (limit < rt.size()) {
            rt.removeRange(limit, rt.size());
        }

        // Using the contents of the temporary table as data 
        ColumnMeta[] metas = first.getColumnInfos();
        UpdatableResultSet result = new UpdatableResultSet(metas, 
                rt, session.charset);

        result.setStatement(first.getStatement());

        // Carry over warnings of the first result
        if (first.getWarnings() != null)
        {
            result.addWarning(first.getWarnings());
        }

        first.close();
        return result;
    }

    private static com.dorlafen.storage.RowSet materialize(BaseResultSet cursor, Session session) throws SQLException
    {
        com.dorlafen.storage.RowSet rows = new com.dorlafen.storage.RowSet(null, session, null);
        fillResult(rows, cursor);
        return rows;
    }

    /**
     * Reads the cursor to its end and stores a copy of each row's values. The cursor is left open.
     */
    private static void fillResult(com.dorlafen.storage.RowSet rows, BaseResultSet cursor) throws SQLException
    {
        while (cursor.next())
        {
            rows.add(ArrayUtils.copyOf(cursor.getCurrentRowData()));
        }
    }

    /**
     * Searches an expression tree for a column equal to target. Branches are tried in order, so a type
     * matching several takes the first. A column reference also searches its qualifier. Arrays and
     * value lists match if any element does. Any other object, including null, gives false.
     */
    public static boolean containsExpr(Object tree, ColumnReference target) throws SQLException {
        if (tree instanceof Expression) {
            if (tree instanceof AggregateFunction) {
                return containsExpr(
                    ((AggregateFunction) tree).getArg(),
                    target);
            }
            if (tree instanceof ColumnReference) {
                ColumnReference ref = (ColumnReference) tree;

                return ref.equals(target) ? 
                    true
                    : containsExpr(ref.getQualifier(), target);
            }
            if (tree instanceof TableMeta) {
                TableMeta fx = (TableMeta) tree;

                return containsExpr(fx.getDefinition(), target);
            }
            if (tree instanceof AggregateExpression) {
                AggregateExpression expr = 
                    (AggregateExpression) tree;

                return containsExpr(expr.left, target) || 
                    containsExpr(expr.right, 
                    target);
            }
            if (tree instanceof UnaryExpression) {
                return containsExpr(((UnaryExpression) tree).operand, target);
            }
            if (tree instanceof NestedExpression) {
                return containsExpr(((NestedExpression) tree).operand, target);
            }
            if (tree instanceof FunctionCall) {
                return containsExpr(((FunctionCall) tree).getArguments(), target);
            }
            if (tree instanceof DelegatingValue) {
                return containsExpr(((DelegatingValue) tree).getExpression(), 
                                         target);
            }
        } else if (tree instanceof Object[]) {
            Object[] os = (Object[]) tree;

            for (int i = 0; i < os.length; i++) {
                if (containsExpr(os[i], target)) {
                    return true;
                }
            }
        } else if (tree instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) 
                                                   tree;

            for (int i = 0; i < list.size(); i++) {
                if (containsExpr(list.get2(i), target)) {
                    return true;
                }
            }
        }
        return false;
    }




    /**
     *  Walks the join levels and collects the matching rows of each cursor.
     *
     * @param  joinType Join method.
     * @param  os       The cursors of the join.
     * @param  columnMap The column mapper.
     * @param  op       Current execution operation.
     * @param  maxRows  Maximum number of rows to collect.
     * @exception  SQLException  Vehicle exception.
     */
    protected static AbstractCursorBase[] joinCursors(int joinType,
            DatabaseMetaBase[] os, RowDescriptor columnMap, CancelableOperation op,
            int maxRows, Session session) throws SQLException 
    {
        int level = os.length;
        AbstractCursorBase[][] exs =
            new AbstractCursorBase[level][level];
        AbstractRowSource[] dms =
            new AbstractRowSource[level];
        AbstractValueCodec[] dws =
            new AbstractValueCodec[level];

        // Each join level gets one sortable value list and one codec. Row ids of type BIGINT use
        // the long variants.
        for (int idn = 0; idn < level; idn++) {

            // BIGINT values are kept in a long list
            if (os[idn].getRowIdType() == Types.BIGINT) {
                dms[idn] = new SortableValues(new LongList(200L), false, 0);
                dws[idn] = new LongValueCodec();
            } else {
                dms[idn] = new ObjectRowSource(new ObjectArrayList(200), 
                        false, 0);
                dws[idn] = new ObjectValueCodec();
            }
        }
        int idn = 0;
        fillCostColumn(exs, idn, columnMap, os, op, joinType, maxRows, session);
        resetSource(os[idn], exs[idn][idn]);

        boolean registerWhenEmpty = (joinType == 1001) || (joinType == 1004);
        boolean secondPass = (joinType == 1002) || (joinType == 1004);

        // Depth-first walk over the join levels. It ends once level 0's list holds maxRows rows or
        // level 0 runs out. A valid step writes the level's value. At the last level every list
        // gets its codec as listener. At any other level the walk moves down with a reset codec
        // and freshly filled costs. An exhausted level steps back up.
        while (dms[0].size() < maxRows) {
            if (advanceSource(os[idn], exs[idn][idn], 1)) {
                if (isValidSingleStep(idn, os, columnMap, exs[idn][idn],
                        session.strictMode, session)) {
                    dws[idn].writeTo(os[idn]);

                    if (idn == os.length - 1) {
                        for (int i = 0; i < os.length; i++) {
                            dms[i].setListener(dws[i]);
                        }
                    } else {
                        idn += 1;
                        dws[idn].reset();

                        fillCostColumn(exs, idn, columnMap, os, op, joinType, maxRows, session);
                        resetSource(os[idn], exs[idn][idn]);
                    }
                }
            } else if (idn == 0) {
                break;
            } else {
                // For joinType 1001 or 1004, a level that ran out without writing anything still
                // registers the listeners before stepping back.
                if (registerWhenEmpty && (idn > 0)) {
                    if (dws[idn].isEmpty()) {
                        for (int i = 0; i < os.length; i++) {
                            dms[i].setListener(dws[i]);
                        }
                    }
                }
                idn -= 1;
            }

            // Checked on every step, so a cancel stops the walk between rows.
            op.throwIfInterrupted();
        }

        // For joinType 1002 or 1004, a second pass scans level 1 against exs[1][0]. This needs at least
        // two cursors. A row is written only when applyRow returns a negative value.
        if (secondPass) {
            dws[0].reset();

            Object[] row = dms[1].fetchRow();
            resetSource(os[1], exs[1][0]);

            while ((dms[0].size() < maxRows) &&
                    advanceSource(os[1], exs[1][0], 1)) {
                if (isValidJoinStep(0, 1, os, columnMap, exs[1][0], 
                        session.strictMode, session)) {
                    if (dms[1].applyRow(row, os[1]) < 0) {
                        dws[1].writeTo(os[1]);
                        for (int i = 0; i < os.length; i++) {
                            dms[i].setListener(dws[i]);
                        }
                    }
                }
                op.throwIfInterrupted();
            }
        }
        return dms;
    }

    /**
     *  Opens the cursor of the statement's table and builds the plan that scans it.
     */
    protected static TableScanPlan compileTableScan(ValueNode statement, ResourceHolder plan, int fetchSize,
            Session session) throws SQLException {
        plan.resources = new DatabaseMetaBase[] {
                plan.connection.database.openTable(statement.type, statement.value, 3, fetchSize, true)
            };
        registerItemName(plan.lookup, plan.resources[0], 0);
        buildCteTable(null, statement, plan, fetchSize, session);
        resolveCandidates(false, false, null, statement, plan, fetchSize, session);
        RowDescriptor map = buildColumnMap(statement.target, plan, false, 0);
        // Conditions listed for level 0 are flagged as marked, and every entry there must be a
        // Condition.
        int[] is = map.joins[0][0];
        if (is != null) {
            for (int i = 0; i < is.length; i++) {
                ((Condition) map.conditions[is[i]]).marked = true;
            }
        }
        return new TableScanPlan(plan, map);
    }

    /**
     *  Scans the table of the plan and returns the number of rows processed.
     */
    protected static int executeTableScan(boolean keepTables, TableScanPlan scanPlan, CancelableOperation op,
            StatementImpl stmt, Session session) throws SQLException {
        ParameterExpr cursor = (ParameterExpr) scanPlan.plan.resources[0];
        propagateFlags(keepTables, scanPlan.plan, op, stmt, stmt.getMaxRows(), stmt.getFetchSize(), session);
        int count = 0;
        // When prepare returns false, no row is scanned and the count is 0.
        if (scanPlan.columnMap.prepare(scanPlan.plan, session)) {
            AbstractCursorBase range = findKeyRange(cursor, scanPlan.columnMap);
            // stepBack holds only with no key range and compatibility mode 8. In that case the
            // cursor moves back one position after each counted row, before the next advance.
            boolean stepBack = range == null && session.lockType == 8;
            resetSource(cursor, range);
            while (advanceSource(cursor, range, 1)) {
                // A row counts only if it meets the conditions and processCurrentRow(true) returns
                // true.
                if (isValidSingleStep(0, scanPlan.plan.resources, scanPlan.columnMap, range, false, session)
                        && cursor.processCurrentRow(true)) {
                    count++;
                    if (stepBack) {
                        advanceSource(cursor, range, -1);
                    }
                }
                op.throwIfInterrupted();
            }
        }
        return count;
    }
  protected static final int FLAG_UPDATE_VALUE = 32;

  /**
   * Builds an update plan. resources[0] is always the target table, and the other statement
   * sources are bound after it in statement order. A target that is not an updatable ParameterExpr
   * leaves updateTable null.
   */
  protected static UpdatePlan buildUpdate(UpdateStatement stmt, ResourceHolder ctx, int flags, Session session)
    throws SQLException
  {
    ExecutableStatement table = ctx.connection.tableFactory.openTable(stmt.type, (QualifiedName)stmt.values.get2(0), 3, flags, true);
    ctx.resources = new DatabaseMetaBase[stmt.values.size()];
    ctx.resources[0] = table;
    registerItemName(ctx.lookup, table, 0);
    for (int idx = 1; idx < ctx.resources.length; ++idx) {
      bindReferenceAt(stmt.type, ctx.resources, idx, stmt.values.get2(idx), ctx, 6, flags, session);
    }

    ExecutableStatement updateTable = null;
    if ((table instanceof ParameterExpr) && (((ParameterExpr)table).isUpdatable())) {
      updateTable = table;
    }
    buildCteTable(updateTable, stmt, ctx, flags, session);
    // The first pass runs with the first flag true. Subquery values are then propagated, and the
    // second pass runs with it false, so this order must be kept.
    resolveCandidates(true, false, updateTable, stmt, ctx, flags, session);

    propagateSubqueryValues(ctx, ctx, flags, session);
    resolveCandidates(false, false, updateTable, stmt, ctx, flags, session);

    boolean hasCursor = false;
    for (int idx = 0; idx < ctx.resources.length; ++idx) {
      DatabaseMetaBase node = ctx.resources[idx];
      if ((node instanceof JoinTable))
      {
        JoinTable cursor = (JoinTable)node;
        // The index list is created lazily, only when some cursor exists to push filters into it.
        if (stmt.indexes == null) {
          stmt.indexes = new ObjectArrayList(5);
        }
        cursor.pushFilters(stmt.indexes);
        hasCursor = true;
      }
    }
    if (hasCursor) {
      expandDerivedColumns(ctx, null, stmt.indexes);
      // An empty list goes back to null, so buildColumnMap receives null rather than an empty
      // list.
      if (stmt.indexes.size() == 0) stmt.indexes = null;
    }
    RowDescriptor columnMap = buildColumnMap(stmt.indexes, ctx, false, 0);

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
        ColumnInfo desc = findColumnForName(name, ctx);
        if (desc == null) {
          // A column that cannot be resolved may only appear alone in its assignment, never inside
          // a multi-column list.
          if (names.size() > 1) {
            throw SQLState.SQLException(name + " can not be used in update batch column list", 139264);
          }
          if (name.equals("_DeletedFlag")) {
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
              resolveElement(new Object[] { whereValue }, 0, ctx, 32);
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
            int[] slots = resolveElement(values, idx, ctx, 32);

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
          int[] slots = resolveElement(valueRows, valueRows.size() - 1, ctx, 32);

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

    int[] updateCols = columnMap.joins[0][0];
    if (updateCols != null) {
      for (int idx = 0; idx < updateCols.length; ++idx) {
        ((Condition)columnMap.conditions[updateCols[idx]]).marked = true;
      }
    }

    // Empty index lists are passed as null.
    return new UpdatePlan(ctx, columnMap, whereValue, keys, values, updateIdx.size() == 0 ? null : updateIdx.toArray(), keepIdx.size() == 0 ? null : keepIdx.toArray(), deleteFlag);
  }

  /**
   * Runs the update as a nested loop over the sources and returns the number of rows counted.
   */
  protected static int executeUpdateRows(boolean isTable, UpdatePlan planUpdate, CancelableOperation op, StatementImpl statement, Session session)
    throws SQLException
  {
    ResourceHolder conn = planUpdate.context;
    DatabaseMetaBase[] item = conn.resources;

    ParameterExpr testTable = (ParameterExpr)item[0];
    int count = 0;
    int maxRows = statement.getMaxRows();

    propagateFlags(isTable, conn, op, statement, statement.getMaxRows(), statement.getFetchSize(), session);
    for (int idx = 1; idx < item.length; ++idx) {
      DatabaseMetaBase node = item[idx];
      if ((node instanceof JoinTable))
      {
        // maxRows limits a cursor only when the column map has no columns. Otherwise the cursor is
        // unlimited, so that filtering done later does not cut the result short.
        int rowLimit = planUpdate.columnMap.conditionOrder == null ? maxRows : Integer.MAX_VALUE;

        ((JoinTable)node).prepareFetch(rowLimit, op, session);
      }
    }

    if (planUpdate.columnMap.matches(conn, session)) {
      // Only the values at updateIndices are evaluated, once for all rows. The other slots stay
      // null here.
      Object[] row = new Object[planUpdate.columns.length];
      if (planUpdate.updateIndices != null) {
        for (int idx = 0; idx < planUpdate.updateIndices.length; ++idx) {
          row[planUpdate.updateIndices[idx]] = ValueEvaluator.evaluate(planUpdate.columns[planUpdate.updateIndices[idx]], session.flags, session.charset);
        }
      }

      AbstractCursorBase[][] exprs = new AbstractCursorBase[item.length][item.length];
      int level = 0;
      fillCostColumn(exprs, level, planUpdate.columnMap, item, op, 1003, maxRows, session);
      prepareSource(item[level], exprs[level][level]);
      // nested-loop walk over all sources; the last level performs the update
      while (true)
      {
        if (advanceCursor(item[level], exprs[level][level], 1))
        {
          if (isValidSingleStep(level, item, planUpdate.columnMap, exprs[level][level], session.strictMode || (level == 0 && planUpdate.deleteFlag), session))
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
                if (ValueEvaluator.isTrue(planUpdate.rowCheckValue, session.flags, session.charset))
                  found = testTable.findRow(statement.connection.session, testTable.size()) != null;
                else {
                  found = testTable.containsRow(statement.connection.session, testTable.size());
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

              fillCostColumn(exprs, level, planUpdate.columnMap, item, op, 1003, maxRows, session);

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
        op.throwIfInterrupted();
      }
    }

    return count;
  }

  /**
   * Returns 1 if a matching row exists, otherwise 0. A non-ParameterExpr table yields 0. The table
   * is closed in the finally block even on the early return.
   */
  protected static int checkRowExists(QualifiedName planLocator, boolean isTable, BaseConnection cond)
    throws SQLException
  {
    ExecutableStatement item = cond.openTable(71, planLocator, 3, 0, true);
    try {
      if (!(item instanceof ParameterExpr)) {
        return 0;
      }
      boolean found;
      if (isTable) {
        found = ((ParameterExpr)item).findRow(cond.session, Sentinels.EMPTY_BYTES) != null;
      } else {
        found = ((ParameterExpr)item).containsRow(cond.session, Sentinels.EMPTY_BYTES);
      }
      return found ? 1 : 0;
    } finally {
      closeItem(item, cond.getConnectionInfo().timeout);
    }
  }

  protected static InsertStatement buildInsert(boolean isTable, InsertStatementNode statement, ResourceHolder holder, int fetchSize, Session session)
    throws SQLException
  {
    ExecutableStatement table = holder.connection.tableFactory.openTable(statement.type, statement.value, 3, 1, true);

    holder.resources = new ExecutableStatement[] { table };
    registerItemName(holder.lookup, table, 0);
    buildCteTable(null, statement, holder, fetchSize, session);
    resolveCandidates(false, false, null, statement, holder, fetchSize, session);

    ObjectArrayList columns = statement.columns;
    Column[] itemArray;
    // With no column list, all table columns are used in table order.
    if (columns == null) {
      itemArray = new Column[table.getColumnCount()];
      for (int i = 0; i < itemArray.length; ++i)
        itemArray[i] = table.getColumn(i);
    }
    else {
      itemArray = new Column[columns.size()];
      int dropCount = 0;
      for (int i = 0; i < itemArray.length; ++i)
      {
        try {
          itemArray[i] = table.findColumn((String)columns.get2(i));
          if (itemArray[i].getKind() <= -16777217) dropCount++;
        } catch (NullPointerException e) {
          throw SQLState.SQLException("Can't find column: " + columns.get2(i) + " in table " + table.getTableName(), 213249);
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
          if ((itemArray[i].getKind() <= -16777217) && (statement.values instanceof ObjectArrayList))
          {
            ObjectArrayList list = (ObjectArrayList)statement.values;
            if ((list.size() == 1) && (list.get2(0) instanceof Object[]) && (((Object[])list.get2(0)).length == itemArray.length))
            {
              list.set(0, ArrayUtils.removeAt((Object[])list.get2(0), i));
            }
            else if (list.size() > i) list.removeIndex(i);
            itemArray = ArrayUtils.removeAt(itemArray, i);
            if (--dropCount <= 0) {
              break;
            }
            --i;
          }
        }
      }
    }

    Object[][] rows = null;
    CompiledSelect resultImpl = null;
    ConnectionState conn = null;
    int length;
    if ((statement.values instanceof ObjectArrayList)) {
      ObjectArrayList objects = (ObjectArrayList)statement.values;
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
            validateValue(rows[i][j], holder);
          }
        }
      }
    }
    else if ((statement.values instanceof SelectStatement)) {
      SelectPlan result = new SelectPlan(holder);
      resultImpl = buildPlan(0, table, (SelectStatement)statement.values, result, fetchSize, true, session);
      length = result.columns.length;
    } else {
      conn = (ConnectionState)statement.values;
      conn.setCacheContext(holder.connection.resultCache);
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

    return new InsertStatement(holder, itemArray, rows, resultImpl, conn);
  }

  private static void bindResultSet(ResultSet resultSet, ExecutableStatement table)
    throws SQLException
  {
    // A concatenated result set is handled by binding both of its halves recursively.
    if ((resultSet instanceof CachedResultSet)) {
      ((CachedResultSet)resultSet).applyLock(table);
    }
    else if ((resultSet instanceof ConcatenatedResultSet)) {
      bindResultSet(((ConcatenatedResultSet)resultSet).first, table);
      bindResultSet(((ConcatenatedResultSet)resultSet).second, table);
    }
  }

  protected static int executeInsert(boolean isTable, InsertStatement ctx, CancelableOperation op, StatementImpl stmt, ResultSetHolder generatedKeys, Session session)
    throws SQLException
  {
    ExecutableStatement table = (ExecutableStatement)ctx.context.resources[0];

    propagateFlags(isTable, ctx.context, op, stmt, stmt.getMaxRows(), stmt.getFetchSize(), session);

    if (ctx.rows != null) {
      // Resolves the generated-key request into columns and stores them back in generatedKeys.value.
      // TRUE becomes Column.EMPTY, names are looked up, and 1-based indices of the table's columns
      // are range-checked. Any other value becomes null.
      if (ResultSetHolder.isValid(generatedKeys)) {
        Column[] keyColumns = null;
        if (generatedKeys.value == Boolean.TRUE) {
          keyColumns = Column.EMPTY;
        }
        else if ((generatedKeys.value instanceof String[])) {
          String[] array = (String[])generatedKeys.value;
          keyColumns = new Column[array.length];
          for (int i = 0; i < keyColumns.length; ++i) {
            keyColumns[i] = table.findColumn(array[i]);
            if (keyColumns[i] == null && !Column.isRowId(new ColumnSource(array[i]))) {
              throw SQLState.SQLException("Invalid column: " + array[i], 213249);
            }
          }
          // __rowid__, the name the tables give the generated key when no column holds it, asks
          // for the key TRUE asks for.
          if (java.util.Arrays.asList(keyColumns).contains(null)) {
            keyColumns = Column.EMPTY;
          }
        }
        else if ((generatedKeys.value instanceof int[])) {
          int[] array = (int[])generatedKeys.value;
          keyColumns = new Column[array.length];
          for (int i = 0; i < keyColumns.length; ++i) {
            if ((array[i] < 1) ||
              (array[i] > table.getColumnCount())) {
              throw SQLState.SQLException("Invalid column index: " + array[i], 217346);
            }

            keyColumns[i] = table.getColumn(array[i] - 1);
          }
        }

        generatedKeys.value = keyColumns;
      }
      int row = 0;
      // One buffer is reused for every row, and rows must not be empty. Only the last row passes
      // generatedKeys, and the return value is the row count.
      Object[] array = new Object[ctx.rows[row].length];
      if (ctx.rows.length > 1) {
        for (; row < ctx.rows.length - 1; ++row) {
          ValueEvaluator.evaluateRow(ctx.rows[row], array, session.flags, session.charset);
          table.runStatement(ctx.columns, array, null);
        }
      }
      ValueEvaluator.evaluateRow(ctx.rows[row], array, session.flags, session.charset);
      table.runStatement(ctx.columns, array, generatedKeys);
      return row + 1;
    }
    if (ctx.selectNode != null) {
      BaseResultSet cursor = null;
      try {
        cursor = compileStatement(isTable, ctx.selectNode, op, stmt, stmt.getMaxRows(), stmt.getFetchSize(), false, false, session);
        return table.mapRows(ctx.columns, cursor);
      } finally {
        if (cursor != null) {
          // A close failure is ignored, so it cannot replace the result or an exception already
          // thrown.
          try {
            cursor.close();
          }
          catch (SQLException unused) {
          }
          cursor = null;
        }
      }
    }

    Object value = ctx.valueSource.evaluate(session.flags, session.charset);
    if ((value instanceof ResultSet)) {
      ResultSet resultSet = (ResultSet)value;
      int columnCount = resultSet.getMetaData().getColumnCount();
      if (ctx.columns.length != columnCount) {
        if (ctx.columns.length > columnCount) {
          throw SQLState.SQLException("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed " + (ctx.columns.length - columnCount) + " insert-value.", 135169);
        }

        throw SQLState.SQLException("Insert Grammar Error: column-identifier list must correspond to insert-value list, but you had missed " + (columnCount - ctx.columns.length) + " column-identifier.", 135169);
      }

      bindResultSet(resultSet, table);
      // A result set that is not TYPE_FORWARD_ONLY is rewound before mapping.
      if (resultSet.getType() != 1003) {
        resultSet.beforeFirst();
      }
      return table.mapRows(ctx.columns, resultSet);
    }

    throw SQLState.SQLException("Insert Grammar Error: a ResultSet as value is exspected.", 135169);
  }

  protected static int executeInsertBatch(InsertStatement statement, CachedStatement ctx, ResultSetHolder holder, int count, Object[] itemCondition, int[] itemArray, int[] result, Session session)
    throws SQLException
  {
    ExecutableStatement table = (ExecutableStatement)statement.context.resources[0];

    int done = 0;
    int i;
    try {
      Column[] columns = statement.columns;

      if (itemArray != null)
      {
        StatementState state = ctx.resultCache;
        // the batch rows can be used directly when they map one-to-one onto the columns
        boolean direct = columns.length == itemArray.length;
        if (direct) {
          for (int k = 0; k < result.length; ++k) {
            if (k != result[k]) {
              direct = false;
              break;
            }
          }
        }

        if (direct) {
          for (; done < count; ++done)
          {
            table.runStatement(columns, state.valueRows[state.batchIndex], null);

            state.batchIndex += 1;
          }
        }
        else {
          for (; done < count; ++done)
          {
            for (int k = 0; k < itemArray.length; ++k) {
              itemCondition[itemArray[k]] = state.valueRows[state.batchIndex][result[k]];
            }

            table.runStatement(columns, itemCondition, null);

            state.batchIndex += 1;
          }
        }
      }
      else
      {
        // Without a mapping, the same itemCondition row is inserted count times.
        for (; done < count; ++done)
        {
          table.runStatement(columns, itemCondition, null);
        }
      }
    }
    finally {
      // The finally block records an update count of 1 for each row done, even when an insert
      // fails partway. It also leaves i equal to done, which is the value returned.
      int[] array = new int[done];
      for (i = 0; i < array.length; ++i) array[i] = 1;
      holder.updateCounts = array;
    }

    return i;
  }

    protected static int executeInsertSelect(CreateTableCommand statement, CachedStatement cachedStatement, com.dorlafen.storage.CancelableOperation dml, StatementImpl statementImpl, Session session)
        throws SQLException {
        // A RETURNING clause on the statement sets this flag, which is passed on to insertRows or
        // loadStream.
        boolean ignore = statement.ifExists != null;
        QualifiedName tableName = statement.name;
        ObjectArrayList columnDefinitions = statement.columnList;
        CompiledSelect compiledSelect = null;
        ResultSet result = null;
        int mapped;
        try {
            if (statement.defaultValue != null) {
                int i;
                if (statement.defaultValue instanceof SelectStatement) {
                    SelectPlan plan = new SelectPlan(cachedStatement);
                    SelectStatement selectStatement = (SelectStatement) statement.defaultValue;
                    try {
                        compiledSelect = buildPlan(0, null, selectStatement, plan, statementImpl.getFetchSize(),
                            true, session);
                    } catch (SQLException e) {
                        // compiledSelect is still null here, so the outer finally would not release
                        // this plan node; it has to be released before rethrowing.
                        plan.release(-1);
                        throw e;
                    }
                    i = plan.columns.length;
                    // Without an explicit column-definition list, the target columns are taken
                    // from the SELECT's own output columns.
                    if (columnDefinitions == null) {
                        ColumnMeta columnInfos[] = ColumnInfo.toColumnInfos(plan.columns,
                            session.charset);
                        columnDefinitions = new ObjectArrayList(columnInfos.length);
                        for (int l = 0; l < columnInfos.length; l++)
                            columnDefinitions.add(DataType.wrap(columnInfos[l]));

                    }
                } else {
                    com.dorlafen.aggregate.ConnectionState valueSource = (com.dorlafen.aggregate.ConnectionState) statement.defaultValue;
                    valueSource.setState(cachedStatement.resultCache);
                    // The source may produce a ResultSet, which is inserted row by row below, or
                    // an InputStream, which is handed whole to loadStream and returns at once. Any
                    // other result is a grammar error.
                    Object stream = valueSource.evaluate(session.flags, session.charset);
                    if (stream instanceof ResultSet) {
                        result = (ResultSet) stream;
                        ResultSetMetaData metaData = result.getMetaData();
                        i = metaData.getColumnCount();
                        if (columnDefinitions == null) {
                            ColumnMeta columnInfos[] = ColumnInfo.createColumnInfos(tableName, metaData,
                                session.charset);
                            columnDefinitions = new ObjectArrayList(columnInfos.length);
                            // true when the rows come from a source whose long text columns may be narrowed
                            boolean narrowLongText = false;
                            // narrowLongText depends on the session of the statement that produced the
                            // rows, not on the session doing the insert.
                            if (result instanceof BaseResultSet && ((BaseResultSet) result).getStatement() instanceof StatementImpl) {
                                Session sourceSession = ((StatementImpl) ((BaseResultSet) result).getStatement()).connection.getSession();
                                if (sourceSession.driverType == 6 || sourceSession.driverType == 0 && UrlParser.parseSubprotocol(sourceSession.properties.getProperty("dorlafen.jdbc.subprotocol")) == 5)
                                    narrowLongText = true;
                            }
                            for (int j = 0; j < columnInfos.length; j++) {
                                DataType dataType = DataType.wrap(columnInfos[j]);
                                // Types are only adjusted when the target session is not of the
                                // same kind as the source session.
                                if (narrowLongText && session.driverType != 6 && (session.driverType != 0 || UrlParser.parseSubprotocol(session.properties.getProperty("dorlafen.jdbc.subprotocol")) != 5))
                                    if (dataType.getJdbcType() == Types.LONGVARCHAR) {
                                        int size = dataType.getPrecision();
                                        // If the declared size is unknown, an expression column
                                        // computes one with 96 as the hint. Any failure leaves
                                        // size at or below zero, so the column stays LONGVARCHAR.
                                        if (size <= 0 && columnInfos[j] instanceof com.dorlafen.expr.Expression)
                                            try {
                                                com.dorlafen.expr.Expression expression = (com.dorlafen.expr.Expression) columnInfos[j];
                                                size = com.dorlafen.aggregate.ArrayUtils.getPrecision(dataType.getJdbcType(), expression, 96, session.charset);
                                            } catch (SQLException unused) {
                                            } catch (NullPointerException unused) {
                                            }
                                        if (!(size <= 0 || size >= 128)) {
                                            dataType.setJdbcType(12);
                                            dataType.setPrecision(size);
                                        }
                                    } else if (dataType.getJdbcType() == 12 && (dataType.getDisplayLength() <= 0 || dataType.getDisplayLength() > 255))
                                        dataType.setJdbcType(-1);
                                columnDefinitions.add(dataType);
                            }

                        }
                    } else
                    if (stream instanceof InputStream) {
                        return statementImpl.connection.loadStream(ignore, tableName, (InputStream) stream);
                    } else {
                        throw SQLState.SQLException("Insert Grammar Error: a ResultSet as value is exspected.", 135169);
                    }
                }
                // The counts must match exactly. For example, 3 SELECT columns against 5
                // definitions reports 2 missed SELECT columns, and 5 against 3 reports 2 missed
                // column-definitions.
                if (i != columnDefinitions.size())
                    if (i < columnDefinitions.size())
                        throw SQLState.SQLException(new StringBuffer().append("Create Grammar Error: SELECT column list must correspond to column-definition list, but you had missed ").append(columnDefinitions.size() - i).append(" SELECT column.").toString(), 0x21001);
                    else
                        throw SQLState.SQLException(new StringBuffer().append("Create Grammar Error: SELECT column list must correspond to column-definition list, but you had missed ").append(i - columnDefinitions.size()).append(" column-definition.").toString(), 0x21001);
            }
            // insertRows runs for every source. Without a SELECT or stream source its count is the
            // final result. Otherwise the count returned is the one from mapRows.
            int inserted = statementImpl.connection.insertRows(ignore, tableName, columnDefinitions, ConstraintDef.groupConstraints(columnDefinitions, statement.constraintList));
            if (statement.defaultValue == null)
                return inserted;
            ExecutableStatement source = null;
            try {
                source = statementImpl.connection.openTable(68, tableName, 3, 1, true);
                // The plan is compiled into a ResultSet only now, after the target cursor is open.
                // The non-SELECT path already holds its ResultSet.
                if (compiledSelect != null)
                    result = compileStatement(false, compiledSelect, dml, statementImpl, statementImpl.getMaxRows(), statementImpl.getFetchSize(), false, false, session);
                bindResultSet(result, source);
                Column scope[];
                // Each definition is matched to a target column by name. An unknown name fails
                // before any row is mapped.
                if (columnDefinitions != null) {
                    scope = new Column[columnDefinitions.size()];
                    for (int i = 0; i < columnDefinitions.size(); i++) {
                        Object definition = columnDefinitions.get2(i);
                        String as;
                        if (definition instanceof DataType)
                            as = ((DataType) definition).getColumnName();
                        else
                            as = ((Column) definition).getName();
                        ColumnInfo column = source.findColumn(as);
                        if (column == null)
                            throw SQLState.SQLException(new StringBuffer().append("Invalid column: ").append(as).toString(), 213249);
                        scope[i] = column;
                    }

                } else {
                    // Otherwise columns are matched by result-set label, and JDBC labels are
                    // 1-based.
                    ResultSetMetaData metadata = result.getMetaData();
                    scope = new Column[metadata.getColumnCount()];
                    for (int i = 0; i < scope.length; i++) {
                        ColumnInfo link = source.findColumn(metadata.getColumnLabel(i + 1));
                        if (link == null)
                            throw SQLState.SQLException(new StringBuffer().append("Invalid column: ").append(metadata.getColumnLabel(i + 1)).toString(), 213249);
                        scope[i] = link;
                    }

                }
                // Only scrollable results are rewound, because beforeFirst is not allowed on a
                // forward-only result.
                if (result.getType() != ResultSet.TYPE_FORWARD_ONLY)
                    result.beforeFirst();
                mapped = source.mapRows(scope, result);
            } finally {
                // The target cursor is always closed. The ResultSet is closed here only when it
                // was built from this method's plan. Close errors are ignored so they do not hide
                // an earlier exception.
                closeItem(source, -1);
                if (compiledSelect != null && result != null)
                    try {
                        result.close();
                    } catch (SQLException unused) {
                    }
            }
        } finally {
            // The compiled plan is released on every exit path, including the early stream return.
            if (compiledSelect != null)
                compiledSelect.release(-1);
        }
        return mapped;
    }

    protected static int executeDirectUpdate(RangeExpr statement, CachedStatement cachedStatement, com.dorlafen.storage.CancelableOperation dml, StatementImpl statementImpl, Session session)
        throws SQLException {
        boolean ignore = statement.returning != null;
        QualifiedName tableName = statement.catalog;
        ObjectArrayList columnDefinitions = statement.columnDefs;
        CompiledSelect compiledSelect = null;
        try {
            return statementImpl.connection.updateRows(ignore, tableName, columnDefinitions, ConstraintDef.groupConstraints(columnDefinitions, statement.valueExprs));
        }
        finally {
            if (compiledSelect != null)
                compiledSelect.release(-1);
        }
    }

    protected static int cloneRows(ResultBase statement, CachedStatement cachedStatement, com.dorlafen.storage.CancelableOperation dml, StatementImpl statementImpl, Session session)
        throws SQLException {
        // Only driver types 2, 4, 6 and 8 can clone. Every other type is rejected before any
        // catalog is opened.
        switch (session.driverType) {
            case 2:
            case 4:
            case 6:
            case 8: {
                QualifiedName sourceName;
                QualifiedName targetName;
                com.dorlafen.transfer.DatabaseFile targetMeta;
                com.dorlafen.transfer.DatabaseFile sourceMeta;
                // For a SourceDescriptor, catalog is the target and source is the origin, and the
                // target is checked first. For a ValueRef the origin is checked first. A failed
                // check returns 0 without doing any work.
                if (statement instanceof SourceDescriptor) {
                    SourceDescriptor descriptor = (SourceDescriptor) statement;
                    sourceName = descriptor.source;
                    targetName = descriptor.name;
                    cachedStatement.connection.openCatalog(targetName);
                    targetMeta = cachedStatement.connection.getTableMeta(targetName);
                    if (!AbstractTable.checkFileCreate(descriptor.type, descriptor.ifExists != null, targetMeta, false))
                        return 0;
                    cachedStatement.connection.openCatalog(sourceName);
                    sourceMeta = cachedStatement.connection.getTableMeta(sourceName);
                } else {
                    ValueRef ref = (ValueRef) statement;
                    sourceName = ref.catalog;
                    cachedStatement.connection.openCatalog(sourceName);
                    sourceMeta = cachedStatement.connection.getTableMeta(sourceName);
                    if (!AbstractTable.checkFileExists(ref.type, ref.returning != null, sourceMeta))
                        return 0;
                    targetName = ref.targetCatalog;
                    cachedStatement.connection.openCatalog(targetName);
                    targetMeta = cachedStatement.connection.getTableMeta(targetName);
                }
                // Cloning a table onto itself is rejected.
                if (sourceMeta.equals(targetMeta))
                    throw SQLState.SQLException(new StringBuffer().append(DdlStatement.statementKeyword(statement.type)).append(" can not clone self for ").append(sourceName).toString(), 0x42000);
                ExecutableStatement source = null;
                try {
                    source = statementImpl.connection.openTable(69, sourceName, 6, 0, true);
                    // Only a cursor that is a ParameterExpr can supply a cloner. Any other cursor
                    // is treated as read-only.
                    if (!(source instanceof ParameterExpr))
                        throw SQLState.SQLException(new StringBuffer().append("Can not do ").append(statement.typeName()).append(" for read-only table.").toString(), 40960);
                    else
                        return ((ParameterExpr) source).getCloner().cloneInto(statement.type, targetName, targetMeta, 1, cachedStatement.connection);
                }
                finally {
                    // The cursor is closed whether or not cloneInto succeeds.
                    closeItem(source, -1);
                }
            }
            default:
                throw SQLState.SQLException(new StringBuffer().append("Please contact support@vendor.example to support ").append(statement.typeName()).toString(), 40960);
        }
    }

    protected static int cloneRowsByColumns(ResultBase statement, CachedStatement cachedStatement, com.dorlafen.storage.CancelableOperation dml, StatementImpl statementImpl, Session session)
        throws SQLException {
        QualifiedName sourceName;
        QualifiedName targetName;
        com.dorlafen.transfer.DatabaseFile targetMeta;
        com.dorlafen.transfer.DatabaseFile sourceMeta;
        if (statement instanceof SourceDescriptor) {
            SourceDescriptor descriptor = (SourceDescriptor) statement;
            sourceName = descriptor.source;
            targetName = descriptor.name;
            cachedStatement.connection.openCatalogChecked(targetName);
            targetMeta = cachedStatement.connection.loadTableMeta(true, targetName, false);
            if (!AbstractTable.checkFileCreate(descriptor.type, descriptor.ifExists != null, targetMeta, false))
                return 0;
            cachedStatement.connection.openCatalogChecked(sourceName);
            sourceMeta = cachedStatement.connection.loadTableMeta(true, sourceName, false);
            if (!AbstractTable.checkFileExists(descriptor.type, false, sourceMeta))
                return 0;
        } else {
            ValueRef ref = (ValueRef) statement;
            sourceName = ref.catalog;
            cachedStatement.connection.openCatalogChecked(sourceName);
            sourceMeta = cachedStatement.connection.loadTableMeta(true, sourceName, false);
            if (!AbstractTable.checkFileExists(ref.type, ref.returning != null, sourceMeta))
                return 0;
            targetName = ref.targetCatalog;
            cachedStatement.connection.openCatalogChecked(targetName);
            targetMeta = cachedStatement.connection.loadTableMeta(true, targetName, false);
        }
        // The target's file id is replaced by the source's when they differ. This means the
        // self-clone check below compares the two metas with the same file id.
        if (!ValueConverter.compareValues(targetMeta.getExtension(), sourceMeta.getExtension(), true))
            targetMeta = targetMeta.withExtension(sourceMeta.getExtension());
        if (sourceMeta.equals(targetMeta))
            throw SQLState.SQLException(new StringBuffer().append(DdlStatement.statementKeyword(statement.type)).append(" can not clone self for ").append(sourceName).toString(), 0x42000);
        cachedStatement.connection.cloneTableColumns(statement.type, sourceMeta, targetMeta);
        // Column cloning always reports 1 once it has run.
        return 1;
    }

    protected static final AbstractCursorBase joinExpressions(AbstractCursorBase left, AbstractCursorBase right)
        throws SQLException {
        // A null or empty operand on either side gives an empty SortableValues, whatever the other
        // side is.
        if (left == null || right == null || left.getBitCount() == 0L || right.getBitCount() == 0L)
            return new SortableValues(new com.dorlafen.global.LongList(0L), false, 0);
        // The method dispatches on the pair of cursor kinds. IntValues on either side is converted
        // to SortableValues and retried, and any remaining pair is an internal error.
        if (left instanceof SortableValues) {
            if (right instanceof SortableValues)
                return SortableValues.union((SortableValues) left, (SortableValues) right);
            if (right instanceof BitmapCursor)
                return SortableValues.intersectOperand((SortableValues) left, (BitmapCursor) right);
            if (right instanceof IntScopeCursor)
                return SortableValues.intersectBlock((SortableValues) left, (IntScopeCursor) right);
        } else
        if (left instanceof ObjectRowSource) {
            if (right instanceof ObjectRowSource)
                return ObjectRowSource.merge((ObjectRowSource) left, (ObjectRowSource) right);
            return joinExpressions(new SortableValues((ObjectRowSource) left), right);
        } else
        if (left instanceof BitmapCursor) {
            if (right instanceof BitmapCursor)
                return BitmapCursor.unionOf((BitmapCursor) left, (BitmapCursor) right);
            if (right instanceof SortableValues)
                return BitmapCursor.filterBy((BitmapCursor) left, ((SortableValues) right).values);
            if (right instanceof IntScopeCursor)
                return BitmapCursor.filterBy((BitmapCursor) left, ((IntScopeCursor) right).scope);
        } else
        if (left instanceof IntScopeCursor) {
            if (right instanceof IntScopeCursor)
                return IntScopeCursor.unionOf((IntScopeCursor) left, (IntScopeCursor) right);
            if (right instanceof BitmapCursor)
                return IntScopeCursor.intersectWith((IntScopeCursor) left, (BitmapCursor) right);
            if (right instanceof SortableValues)
                return SortableValues.intersectBlockWith((IntScopeCursor) left, (SortableValues) right);
        }
        if (right instanceof ObjectRowSource)
            return joinExpressions(left, new SortableValues((ObjectRowSource) right));
        else
            throw SQLState.SQLException(new StringBuffer().append("Inner Error: failed to join ").append(left).append(" and ").append(right).append(".").toString(), 139264);
    }

    protected static final ValueSource joinStringExpressions(String newName, int type, ValueSource left, ValueSource right)
        throws SQLException {
        // An empty operand on either side gives an empty RowSet named by newName.
        if (left.getCount() == 0L || right.getCount() == 0L)
            return RowSet.empty(newName);
        if (left instanceof RowSet) {
            if (right instanceof RowSet)
                return RowSet.intersect(newName, (RowSet) left, (RowSet) right);
            if (right instanceof BitSetResult)
                return RowSet.intersectWith(newName, (RowSet) left, (BitSetResult) right);
            if (right instanceof ScopeRowidList)
                return RowSet.union(newName, (RowSet) left, (ScopeRowidList) right);
        } else
        if (left instanceof ResultSource) {
            if (right instanceof ResultSource)
                return ResultSource.joinSets(newName, (ResultSource) left, (ResultSource) right);
            return joinStringExpressions(newName, type, new RowSet((ResultSource) left), right);
        } else
        if (left instanceof BitSetResult) {
            if (right instanceof BitSetResult)
                return BitSetResult.andOf(newName, (BitSetResult) left, (BitSetResult) right);
            if (right instanceof RowSet)
                return RowSet.intersectWith(newName, (RowSet) right, (BitSetResult) left);
            if (right instanceof ScopeRowidList)
                return ScopeRowidList.restrict(newName, (ScopeRowidList) right, (BitSetResult) left);
        } else
        if (left instanceof ScopeRowidList) {
            if (right instanceof ScopeRowidList)
                return ScopeRowidList.merge(newName, (ScopeRowidList) left, (ScopeRowidList) right);
            if (right instanceof BitSetResult)
                return ScopeRowidList.restrict(newName, (ScopeRowidList) left, (BitSetResult) right);
            // With type 0 the operands are swapped, so the RowSet-first branch handles this pair.
            // Other types use unionWith.
            if (right instanceof RowSet)
                if (type == 0)
                    return joinStringExpressions(newName, type, right, left);
                else
                    return RowSet.unionWith(newName, (ScopeRowidList) left, (RowSet) right);
        }
        // A ValueBlock on the right is converted to a RowSet and retried. Any other unmatched pair
        // is an internal error.
        if (right instanceof ResultSource)
            return joinStringExpressions(newName, type, left, new RowSet((ResultSource) right));
        else
            throw SQLState.SQLException(new StringBuffer().append("Inner Error: failed to join ").append(left).append(" and ").append(right).append(".").toString(), 139264);
    }

    public static Session newConnectionInfo(int driverType, String url, Properties properties)
        throws SQLException {
        int i = driverType;
        // For types 3 and 4, a URL with the matching prefix promotes the type by 2. Both then fall
        // through to the shared construction.
        switch (driverType) {
        case 3:
        case 4:
            if (UrlParser.hasPrefixAt(driverType + 2, url))
                i = driverType + 2;

        default:
            // The caller's properties become defaults of a new Properties, so values set while
            // resolving stay out of the caller's object.
            Properties sessionProperties = new Properties(properties);
            String path = UrlParser.resolveProperty(sessionProperties, url);
            String sessionUrl = UrlParser.buildUrl(i, url, sessionProperties, path);
            return new Session(i, path, sessionProperties, sessionUrl);
        }
    }

    /**
     * The result is null without a connection. It is TRUE when no row is found or error 393216 is
     * raised, and FALSE when a row exists, after a second check with false. Other errors
     * propagate.
     */
    public static Boolean tryAcquireLock(com.dorlafen.aggregate.TableMeta call) throws SQLException {
        String lockName = (String) call.getArgument(0);
        BaseConnection connInfo = (BaseConnection) call.getConnection();
        Boolean res = null;
        if (connInfo != null) {
            QualifiedName location = new QualifiedName(lockName);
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

    public static Object getCellValue(com.dorlafen.aggregate.TableMeta call) throws SQLException {
        String varName = (String) call.getArgument(0);
        String defName = (String) call.getArgument(1);
        BaseConnection connInfo = (BaseConnection) call.getConnection();
        Object result = null;
        if (connInfo != null) {
            QualifiedName varCatalog = new QualifiedName(varName);
            // The cursor is closed with the session's lock timeout even when reading the attribute
            // fails.
            ExecutableStatement cursor = connInfo.openTable(69, varCatalog, 6, 0, true);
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
        ResourceHolder ctx = new ResourceHolder(stmt);
        ctx.resources = new ExecutableStatement[]{};
        resolveTree(root, ctx);
    }

    protected static int declareVariables(ConstantValue declaration, CachedStatement cachedStatement, int row, String dbEncoding)
        throws SQLException {
        int type;
        Object defaultValue = null;
        if (declaration.metadata instanceof DataType) {
            DataType dataType = (DataType) declaration.metadata;
            type = dataType.getJdbcType();
            switch (type) {
            default:
                // A null default stays null, except for ARRAY, which is coerced to the
                // column's subtype. A non-null default is resolved and then converted to the
                // declared type.
                defaultValue = dataType.getDefaultValue();
                if (defaultValue == null)
                    switch (type) {
                    case Types.ARRAY: 
                        defaultValue = com.dorlafen.aggregate.ArrayUtils.coerce(dataType.getSubtype(), defaultValue, true, dbEncoding);
                        break;
                    }
                else {
                    prepareParameters(defaultValue, cachedStatement);
                    defaultValue = com.dorlafen.aggregate.TypeConverter.convertValue(type, defaultValue, row, dbEncoding);
                }
                break;

            // the value is taken over from a variable already declared in the connection
            case -80298029: 
                SessionVariable existing = cachedStatement.connection.findVariable(new ColumnSource(dataType.getTypeName2()));
                if (existing != null) {
                    type = existing.getType();
                    defaultValue = com.dorlafen.global.ValueConverter.wrapValue(existing.getObjectValue(row, dbEncoding));
                } else {
                    throw SQLState.SQLException(new StringBuffer().append("Can't find variable: ").append(dataType.getTypeName2()).append(" in connection ").append(cachedStatement.connection.getConnectionName()).toString(), 213250);
                }
                break;

            // A variable whose SQL type is unknown cannot be declared.
            case Types.OTHER: 
                throw SQLState.SQLException(new StringBuffer().append("DECLARE variable don't know the SQL type ").append(dataType.getTypeName2()).append(" of ").append(dataType.getColumnName()).toString(), 139264);
            }
        } else {
            // Non-DataType metadata is itself the value, with type 1132.
            defaultValue = declaration.metadata;
            type = 1132;
        }
        // Every listed name gets the same type and the same default object. The return value is
        // the number of names declared.
        for (int i = 0; i < declaration.valueObject.size(); i++) {
            SessionVariable variable = new SessionVariable(new ColumnSource((String) declaration.valueObject.get2(i)), type, defaultValue);
            cachedStatement.connection.storeVariable(variable);
        }

        return declaration.valueObject.size();
    }

    protected static int setVariables(VariableAssignment assignment, CachedStatement cachedStatement, int row, String dbEncoding)
        throws SQLException {
        // The whole pair list is resolved before any assignment. A resolve failure therefore
        // leaves every variable unchanged.
        prepareParameters(assignment.pairs, cachedStatement);
        for (int i = 0; i < assignment.pairs.size(); i++) {
            Object pair[] = (Object[]) assignment.pairs.get2(i);
            cachedStatement.connection.assignVariable((ColumnSource) pair[0], pair[1], row, dbEncoding);
        }

        return assignment.pairs.size();
    }

    public static Object fetchResultValue(Object value, int row, String dbEncoding)
        throws SQLException {
        // A null value from a column reference is looked up in earlier rows of its owning table.
        Object dataCol = com.dorlafen.aggregate.ArrayUtils.resolveValue(value, row, dbEncoding);
        if (dataCol == null)
            try {
                ColumnInfo column = (ColumnInfo) ((com.dorlafen.aggregate.ColumnReference) value).getColumn();
                if (column.getOwnerConnection() instanceof ExecutableStatement) {
                    ExecutableStatement table = (ExecutableStatement) column.getOwnerConnection();
                    Object position = table.getCurrentValue();
                    try {
                        // walk back through earlier rows until a value is found
                        for (; table.move(-1L); ) {
                            if ((dataCol = column.evaluate(row, dbEncoding)) != null)
                                break;
                        }

                    } finally {
                        // The table is always moved back to its original position, whether or not
                        // a value was found.
                        table.matches(position);
                    }
                }
            } catch (ClassCastException unused) { }
        return dataCol;
    }

    /**
     * This works like fetchResultValue, but empty values, not just null, count as missing.
     */
    public static Object fetchResultValueChecked(Object value, int row, String dbEncoding)
        throws SQLException {
        Object dataCol = com.dorlafen.aggregate.ArrayUtils.resolveValue(value, row, dbEncoding);
        if (ValueConverter.isEmptyValue(dataCol, dbEncoding))
            try {
                ColumnInfo column = (ColumnInfo) ((com.dorlafen.aggregate.ColumnReference) value).getColumn();
                if (column.getOwnerConnection() instanceof ExecutableStatement) {
                    ExecutableStatement table = (ExecutableStatement) column.getOwnerConnection();
                    Object position = table.getCurrentValue();
                    try {
                        for (; table.move(-1L); ) {
                            if (!ValueConverter.isEmptyValue(dataCol = column.evaluate(row, dbEncoding), dbEncoding))
                                break;
                        }

                    } finally {
                        table.matches(position);
                    }
                }
            } catch (ClassCastException unused) { }
        return dataCol;
    }

    protected static int createView(CreateViewStatement statement, CachedStatement cachedStatement, StatementImpl statementImpl, Session session)
        throws SQLException {
        ObjectArrayList columnNames = statement.cursorState;
        CompiledSelect compiledSelect = null;
        try {
            SelectPlan plan = new SelectPlan(cachedStatement);
            // View rows are filled before the plan is built.
            fillViewRows(null, statement, plan, statementImpl.getFetchSize(), session);
            SelectStatement select = statement.owner;
            try {
                compiledSelect = buildPlan(0, null, select, plan, statementImpl.getFetchSize(), true, session);
            } catch (SQLException e) {
                // The plan node is released here because compiledSelect is still null when buildPlan
                // fails.
                plan.release(-1);
                throw e;
            }
            int columnCount = plan.columns.length;
            // Without a column-name list, the names come from the SELECT. Otherwise the counts
            // must match, as for INSERT.
            if (columnNames == null) {
                ColumnMeta columnInfos[] = ColumnInfo.toColumnInfos(plan.columns, session.charset);
                columnNames = new ObjectArrayList(columnInfos.length);
                for (int j = 0; j < columnInfos.length; j++)
                    columnNames.add(columnInfos[j].getColumnName());

            } else
            if (columnCount != columnNames.size())
                if (columnCount < columnNames.size())
                    throw SQLState.SQLException(new StringBuffer().append("Create VIEW Grammar Error: SELECT column list must correspond to column-name list, but you had missed ").append(columnNames.size() - columnCount).append(" SELECT column.").toString(), 0x21001);
                else
                    throw SQLState.SQLException(new StringBuffer().append("Create VIEW Grammar Error: SELECT column list must correspond to column-name list, but you had missed ").append(columnCount - columnNames.size()).append(" column-definition.").toString(), 0x21001);
            return statementImpl.connection.createView(statement);
        } finally {
            // The plan is only needed to validate the columns and is released on every exit path.
            if (compiledSelect != null)
                compiledSelect.release(-1);
        }
    }

    public static final String expandRepeatCount(int count[], String repeat, String value, String dbEncoding)
        throws SQLException {
        // The count is reset first, so a null or empty value returns null with a count of 0.
        count[0] = 0;
        String result = null;
        if (value != null) {
            value = com.dorlafen.global.ValueConverter.normalizeValue(com.dorlafen.global.ByteCodec.unescape(value.toCharArray()));
            if (value.length() > 0) {
                // a leading number means: repeat the text that many times
                if (Character.isDigit(value.charAt(0))) {
                    try {
                        int j = Integer.parseInt(value);
                        if (j > 0 && j < 3000) {
                            count[0] = j;
                            String repeated = "";
                            for (int i = 0; i < j; i++)
                                repeated = new StringBuffer().append(repeated).append(com.dorlafen.global.ValueConverter.repeatValue(repeat, dbEncoding)).toString();

                            return repeated;
                        }
                    } catch (NumberFormatException unused) { }
                }
                result = value;
                String repeatText = repeat;
                if (com.dorlafen.global.Platform.isNewline(repeatText)) {
                    repeatText = "\r";
                    com.dorlafen.global.StringUtils.replace(repeatText, "\r\n", "\r");
                    value = com.dorlafen.global.StringUtils.replace(repeatText, "\n", "\r");
                }
                // otherwise count how often the text occurs
                int pos = 0;
                int val;
                while ((val = value.indexOf(repeatText, pos)) >= 0) {
                    count[0]++;
                    pos = val + repeatText.length();
                }
            }
        }
        return result;
    }
/**
 * Writes result sets to files as CSV or XML, and combines sorted row sets with rows of another
 * result set.
 */

    public static final int EXPORT_MODE = 2;

    protected static void exportCsv(final ResultSet rs, final com.dorlafen.transfer.DatabaseFile f, final ExportFormat formats, final Session s)
            throws SQLException {
        final boolean hasHeader = Session.getBooleanProperty(s.properties, "_CSV_Header", true);
        final String usedEncoding = s.charset;
        String eol = Platform.getLineSeparator();
        final String propEol = s.properties.getProperty("_CSV_EOL");
        if (propEol != null && propEol.length() > 0) {
            eol = ValueConverter.toText(ByteCodec.unescape(ValueConverter
                    .encodeString(propEol, usedEncoding)), usedEncoding);
        }
        String insertedComment = null;
        // The one-element array lets expandRepeatCount report a count back. The comment is written
        // only when that count is above zero.
        final int[] commentRepeatCount = new int[1];
        final String propComment = s.properties.getProperty("_CSV_Comment");
        if (propComment != null) {
            final String useComment = ValueConverter
                    .decodeBytes(ByteCodec.unescape(propComment.toCharArray()));
            if (useComment.length() > 0) {
                insertedComment = expandRepeatCount(commentRepeatCount, eol, useComment, usedEncoding);
            }
        }
        byte[] usedSeparator = {','};
        final String propSeparator = s.properties.getProperty("_CSV_Separator");
        // An empty property keeps the comma.
        if (propSeparator != null && propSeparator.length() > 0) {
            final String dSeparator = ValueConverter
                    .decodeBytes(ByteCodec.unescape(propSeparator.toCharArray()));
            // Only the first of several alternatives joined by "__or__" is used.
            final String[] separators = StringUtils.split(dSeparator, "__or__");
            if (separators.length > 0) {
                usedSeparator = ValueConverter.encodeString(separators[0], usedEncoding);
            }
        }
        Byte usedQuotation = new Byte((byte) '"');
        final String propQuotation = s.properties.getProperty("_CSV_Quoter");
        if (propQuotation != null) {
            // An empty value or the word null turns quoting off. Otherwise only the first
            // character of the decoded value is used, cast to one byte.
            if (propQuotation.length() > 0 && !propQuotation.equals("null")) {
                final String dQuotation = ValueConverter
                        .decodeBytes(ByteCodec.unescape(propQuotation.toCharArray()));
                usedQuotation = new Byte((byte) dQuotation.charAt(0));
            } else {
                usedQuotation = null;
            }
        } else if (usedSeparator.length == 1 && usedSeparator[0] != ',' && usedSeparator[0] != ';') {
            usedQuotation = null;
        }
        final boolean hasLeadingZero = s.getBoolean("useQuote4BigInteger", false);
        FileOpener.prepareStream(f, null, 4096, s);
        AbstractLobStream fs = FileOpener.openStream(f, 1, 4096, s);
        try {
            // Truncating first makes the export replace any earlier file content.
            fs.truncateAt(0L);

            writeCsvRows(rs, fs, commentRepeatCount[0], insertedComment,
                    hasHeader, usedQuotation, hasLeadingZero, usedSeparator,
                    ValueConverter.encodeString(eol, usedEncoding), usedEncoding, formats, s);
        } finally {
            // The flush runs even when writing fails, so rows already written reach the file.
            fs.flush();
            fs = null;
        }
    }

    private static void writeCsvRows(final ResultSet rs, final AbstractLobStream fs,
                                     final int commentCount, final String comment,
                                     final boolean hasHeader, final Byte usedQuotation,
                                     final boolean hasLeadingZero, final byte[] usedSeparator,
                                     final byte[] byteEol, final String usedEncoding, final ExportFormat format,
                                     final Session s) throws SQLException {
        // Writes are positional, so this offset must advance by every byte written: comment,
        // header, then each line.
        long posStream = 0L;
        if (commentCount > 0) {
            final byte[] bComment = ValueConverter.encodeString(comment, usedEncoding);
            fs.writeBytesAt(posStream, bComment);
            posStream += bComment.length;
        }

        final ResultSetMetaData metaData = rs.getMetaData();
        final int columnCount = metaData.getColumnCount();
        final int[] columnTypes = new int[columnCount];
        final Object[] cellFormatters = new Object[columnCount];
        for (int i = 1; i <= columnCount; i++) {
            columnTypes[i - 1] = metaData.getColumnType(i);
            Object formatter = null;
            String commonPattern = null;
            switch (columnTypes[i - 1]) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // Only the first entry of each pattern array is used.
                    commonPattern = format.numberPatterns[0];
                    break;
                case Types.DATE:
                    commonPattern = format.datePatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "yyyy-MM-dd";
                    }
                    break;
                case Types.TIME:
                    commonPattern = format.timePatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "HH:mm:ss";
                    }
                    break;
                case Types.TIMESTAMP:
                    commonPattern = format.timestampPatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "yyyy-MM-dd HH:mm:ss";
                    }
                    break;
            }
            switch (columnTypes[i - 1]) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // With no pattern and no symbols the formatter stays null, and the value is
                    // written by encodeValue. Symbols without a pattern give a default
                    // DecimalFormat using those symbols.
                    if (format.symbols == null || format.symbols[0] == null) {
                        formatter = commonPattern == null ? null : new DecimalFormat(commonPattern);
                    } else if (commonPattern == null) {
                        formatter = new DecimalFormat();
                        ((DecimalFormat) formatter).setDecimalFormatSymbols(format.symbols[0]);
                    } else {
                        formatter = new DecimalFormat(commonPattern, format.symbols[0]);
                    }
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    formatter = Clock.createFormat(commonPattern, format.locales);
                    break;
            }
            cellFormatters[i - 1] = formatter;
        }

        final ByteArrayBuffer line = new ByteArrayBuffer(512);
        if (hasHeader) {
            for (int i = 1; i <= columnCount; i++) {
                // Column names in the header are written as they are, never quoted.
                line.write(ValueConverter.encodeString(metaData.getColumnLabel(i), usedEncoding));
                if (usedSeparator != null && i < columnCount) {
                    line.write(usedSeparator);
                }
            }
            line.write(byteEol);
            fs.writeAt(posStream, line.toArray(), 0, line.length());
            posStream += line.length();
        }

        final boolean useValues = false;
        final Calendar calendar = s.calendar;
        final ByteArrayBuffer temp = new ByteArrayBuffer(256);
        while (rs.next()) {
            line.clear();
            for (int i = 1; i <= columnCount; i++) {
                Object value = rs.getObject(i);
                // With a session calendar, date values are converted through it first; toDate,
                // toTime and toTimestamp below then turn the result back into a typed value.
                if (value instanceof java.util.Date && calendar != null) {
                    if (value instanceof java.sql.Date) {
                        value = Clock.convertDate((java.sql.Date) value, calendar, useValues);
                    } else if (value instanceof Time) {
                        value = Clock.convertTime((Time) value, calendar, useValues);
                    } else {
                        value = Clock.convertTimestamp((java.util.Date) value, calendar, useValues);
                    }
                }
                // A null leaves the field empty, so a null and an empty string produce the same
                // output.
                if (value != null) {
                    byte[] bytes = null;
                    switch (columnTypes[i - 1]) {
                        case Types.BIT:
                        case Types.BOOLEAN:
                            bytes = new byte[1];
                            // A boolean is written as the single byte T or F.
                            bytes[0] = ValueConverter.isTrue(value, usedEncoding) ? (byte) 'T' : (byte) 'F';
                            break;
                        case Types.TINYINT:
                        case Types.BIGINT:
                        case Types.LONGVARBINARY:
                        case Types.VARBINARY:
                        case Types.BINARY:
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.INTEGER:
                        case Types.SMALLINT:
                        case Types.FLOAT:
                        case Types.REAL:
                        case Types.DOUBLE:
                        case Types.VARCHAR:
                            bytes = ValueConverter.encodeValue(value, usedEncoding);
                            break;
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                            DecimalFormat formatter = (DecimalFormat) cellFormatters[i - 1];
                            if (formatter == null) {
                                bytes = ValueConverter.encodeValue(value, usedEncoding);
                            } else {
                                bytes = formatter.format(value).getBytes();
                            }
                            break;
                        case Types.DATE:
                            java.sql.Date theDate = ValueConverter.toDate(value, usedEncoding, cellFormatters[i - 1]);
                            ValueFormatter dateFormatter = (ValueFormatter) cellFormatters[i - 1];
                            if (dateFormatter == null) {
                                dateFormatter = Clock.createFormat("yyyy-MM-dd", Locale.US);
                            }
                            bytes = dateFormatter.format(theDate).getBytes();
                            break;
                        case Types.TIME:
                            Time theTime = ValueConverter.toTime(value, usedEncoding, cellFormatters[i - 1]);
                            ValueFormatter timeFormatter = (ValueFormatter) cellFormatters[i - 1];
                            if (timeFormatter == null) {
                                timeFormatter = Clock.createFormat("HH:mm:ss", Locale.US);
                            }
                            bytes = timeFormatter.format(theTime).getBytes();
                            break;
                        case Types.TIMESTAMP:
                            Timestamp theTimestamp = ValueConverter.toTimestamp(value, usedEncoding, cellFormatters[i - 1]);
                            ValueFormatter timestampFormatter = (ValueFormatter) cellFormatters[i - 1];
                            if (timestampFormatter == null) {
                                timestampFormatter = Clock.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            }
                            bytes = timestampFormatter.format(theTimestamp).getBytes();
                            break;
                        default:
                            // A list value is written as its ListNode text; any class not listed
                            // below fails the export.
                            if (value instanceof AbstractValueList) {
                                value = new ListNode((AbstractValueList) value).toString();
                            }
                            if (value instanceof java.util.Date || value instanceof Number ||
                                    value instanceof String || value instanceof StringBuffer ||
                                    value instanceof Boolean || value instanceof byte[]
                                    || value instanceof char[]) {
                                bytes = ValueConverter.encodeValue(value, usedEncoding);
                            } else {
                                throw SQLState.SQLException(
                                        new StringBuffer().append(metaData.getColumnName(i)).append(" has an unsupported SQL type ").
                                                append(columnTypes[i - 1]).append(" for OUTFILE.").toString(),
                                        139264);
                            }
                    }
                    writeCsvField(line, temp, usedQuotation, hasLeadingZero, usedSeparator, byteEol, bytes);
                }
                if (usedSeparator != null && i < columnCount) {
                    line.write(usedSeparator);
                }
            }
            line.write(byteEol);
            fs.writeAt(posStream, line.toArray(), 0, line.length());
            posStream += line.length();
        }
        // The loop leaves the cursor past the last row, and previous() moves it back onto the last
        // row. A forward-only BaseResultSet is first switched to scroll-insensitive so that
        // previous() is allowed. Any other forward-only result set is left past the end.
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY && rs instanceof BaseResultSet) {
            ((BaseResultSet) rs).setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        }
        if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
            rs.previous();
        }
    }

    private static void writeCsvField(final ByteArrayBuffer line, final ByteArrayBuffer temp,
                                      final Byte usedQuotation, final boolean hasLeadingZero,
                                      final byte[] usedSeparator, final byte[] byteEol,
                                      final byte[] bytes) throws SQLException {
        boolean enveloped = false;
        temp.clear();
        // Only the length and the last byte are checked. Any value of 16 or more bytes ending in a
        // digit is quoted, whether or not the earlier bytes are digits.
        if (hasLeadingZero && bytes.length > 15 && Character.isDigit((char) bytes[bytes.length - 1])) {
            // long digit strings are quoted so spreadsheets keep them as text
            enveloped = true;
        }
        for (int k = 0; k < bytes.length; k++) {
            final byte bt = bytes[k];
            // A quote byte is written twice, once here and once after the branch, and it forces
            // quoting. With '"' as quoter, the value a"b comes out as "a""b".
            if (usedQuotation != null && bt == usedQuotation.byteValue()) {
                temp.writeByte(bt);
                enveloped = true;
            } else if (usedSeparator != null) {
                // Quoting is also forced when the field holds any single byte of the line end, so
                // a lone CR or LF triggers it under a CRLF ending. It is forced too when the full
                // separator sequence starts at this byte.
                if (containsByte(byteEol, bt) || matchesAt(usedSeparator, bytes, k, bytes.length - k)) {
                    enveloped = true;
                }
            }
            temp.writeByte(bt);
        }
        if (enveloped) {
            // A value that needs quoting with no quote character set fails the whole export with
            // an SQLException.
            if (usedQuotation == null) {
                throw SQLState.SQLException(
                        "Hasn't defined quote character, but has a value need to be quoted",
                        139264);
            }
            line.writeByte(usedQuotation.byteValue());
        }
        // The field is assembled in temp first because quoting is known only after the whole value
        // has been scanned.
        line.write(temp.arrayAt(0), 0, temp.length());
        if (enveloped) {
            line.writeByte(usedQuotation.byteValue());
        }
    }

    private static boolean containsByte(final byte[] sub, final byte bt) {
        // The one- and two-byte cases cover common line endings without a loop.
        switch (sub.length) {
            case 1:
                return bt == sub[0];
            case 2:
                return bt == sub[0] || bt == sub[1];
            default:
                for (int index = 0; index < sub.length; index++) {
                    if (bt == sub[index]) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static boolean matchesAt(final byte[] sub, final byte[] rs,
                                     final int pos, final int rsLen) {
        switch (sub.length) {
            case 1:
                // A one-byte separator always has a byte at pos, so no length check is needed.
                return rs[pos] == sub[0];

            default:
                // A longer separator can only match if enough bytes remain from pos to the end of
                // the value.
                if (rsLen >= sub.length) {
                    for (int k = 0; k < sub.length; k++) {
                        if (rs[pos + k] != sub[k]) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
        }
    }


    protected static void exportXml(final ResultSet rs, final com.dorlafen.transfer.DatabaseFile f,
                                    final ExportFormat format, final Session s) throws SQLException {
        String encoding = s.charset;
        if (encoding == null) {
            // A missing session encoding falls back to UTF-8, and the prolog declares the same
            // encoding used for every flush.
            encoding = "UTF-8";
        }
        FileOpener.prepareStream(f, null, 4096, s);
        AbstractLobStream fs = FileOpener.openStream(f, 1, 4096, s);
        try {
            fs.truncateAt(0L);

            final CharArrayBuffer buffer = new CharArrayBuffer();
            buffer.append("<?xml");
            buffer.append(" version=\"1.0\"");
            if (encoding != null) {
                buffer.append(" encoding=\"");
                buffer.append(encoding);
                buffer.append("\"");
            }
            buffer.append("?>");
            flushXmlBuffer(fs, buffer, encoding);

            // The root tag is the file name with spaces, &, " and ' replaced by underscores; for
            // example "my file.xml" becomes "my_file.xml". Other characters are kept.
            final String rootTag = xmlTagName(f.getName());
            writeXmlRows(rootTag, rs, fs, buffer, encoding, format, s);

        } finally {
            fs.flush();
            fs = null;
        }
    }

    private static final void flushXmlBuffer(final AbstractLobStream fs,
                                             final CharArrayBuffer buffer, final String encoding) throws SQLException {
        // An empty buffer writes nothing. Writes here are sequential, following the truncate in
        // exportXml.
        if (buffer.length() > 0) {
            final byte[] line = buffer.toBytes(encoding);
            fs.writeBytes(line, 0, line.length);
            buffer.clear();
        }
    }

    /**
     * Appends the value with XML escapes; returns false when it holds a control
     * character that cannot be written as plain text.
     */
    private static boolean writeXmlEscaped(final CharArrayBuffer buffer, final String value) {
        final int len = value.length();
        for (int i = 0; i < len; i++) {
            final char ch = value.charAt(i);
            switch (ch) {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '\"':
                    buffer.append("&quot;");
                    break;
                case '\'':
                    buffer.append("&apos;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case '\t':
                case '\n':
                case '\r':
                    // Tab, newline and carriage return are the only control characters kept as
                    // they are.
                    buffer.append(ch);
                    break;
                default:
                    if (ch < 32) {
                        return false;
                    } else {
                        buffer.append(ch);
                    }
                    break;
            }
        }
        return true;
    }

    private static String xmlTagName(final String n) {
        return StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(n, " ", "_"),
                "&", "_"), "\"", "_"), "'", "_");
    }

    private static void writeXmlRows(final String rootTag, final ResultSet rs,
                                     final AbstractLobStream fs, final CharArrayBuffer buffer,
                                     final String encoding, final ExportFormat format, final Session s) throws SQLException {
        final ResultSetMetaData metaData = rs.getMetaData();
        final int columnCount = metaData.getColumnCount();
        final String[] columnNames = new String[columnCount];
        final int[] columnTypes = new int[columnCount];
        final Object[] cellFormatters = new Object[columnCount];
        buffer.append('<');
        buffer.append(rootTag);
        for (int i = 1; i <= columnCount; i++) {
            columnNames[i - 1] = xmlTagName(metaData.getColumnLabel(i));
            buffer.append(' ');
            buffer.append(columnNames[i - 1]);
            buffer.append('=');
            columnTypes[i - 1] = metaData.getColumnType(i);
            buffer.append('"');
            // Each column becomes a root attribute holding type, display size and scale. For
            // example, type 3 (DECIMAL) with size 12 and scale 2 gives "3,12,2".
            buffer.append(columnTypes[i - 1] + ",");
            buffer.append(metaData.getColumnDisplaySize(i) + ",");
            buffer.append(metaData.getScale(i) + "");
            buffer.append('"');

            Object formatter = null;
            String commonPattern = null;
            switch (columnTypes[i - 1]) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    commonPattern = format.numberPatterns[0];
                    break;
                case Types.DATE:
                    commonPattern = format.datePatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "yyyy-MM-dd";
                    }
                    break;
                case Types.TIME:
                    commonPattern = format.timePatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "HH:mm:ss";
                    }
                    break;
                case Types.TIMESTAMP:
                    commonPattern = format.timestampPatterns[0];
                    if (commonPattern == null) {
                        commonPattern = "yyyy-MM-dd HH:mm:ss";
                    }
                    break;
            }
            switch (columnTypes[i - 1]) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    if (format.symbols == null || format.symbols[0] == null) {
                        formatter = commonPattern == null ? null : new DecimalFormat(commonPattern);
                    } else if (commonPattern == null) {
                        formatter = new DecimalFormat();
                        ((DecimalFormat) formatter).setDecimalFormatSymbols(format.symbols[0]);
                    } else {
                        formatter = new DecimalFormat(commonPattern, format.symbols[0]);
                    }
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    formatter = Clock.createFormat(commonPattern, format.locales);
                    break;
            }
            cellFormatters[i - 1] = formatter;
        }
        buffer.append('>');
        final boolean useValues = false;
        final Calendar calendar = s.calendar;
        while (rs.next()) {
            buffer.append("<row>");
            for (int i = 1; i <= columnCount; i++) {
                Object value = rs.getObject(i);
                if (value instanceof java.util.Date && calendar != null) {
                    if (value instanceof java.sql.Date) {
                        value = Clock.convertDate((java.sql.Date) value, calendar, useValues);
                    } else if (value instanceof Time) {
                        value = Clock.convertTime((Time) value, calendar, useValues);
                    } else {
                        value = Clock.convertTimestamp((java.util.Date) value, calendar, useValues);
                    }
                }
                buffer.append("<");
                buffer.append(columnNames[i - 1]);
                if (value != null) {
                    switch (columnTypes[i - 1]) {
                        case Types.BIT:
                        case Types.BOOLEAN:
                            value = ValueConverter.toBit(value, encoding);
                            break;
                        case Types.TINYINT:
                        case Types.BIGINT:
                        case Types.INTEGER:
                        case Types.SMALLINT:
                        case Types.FLOAT:
                        case Types.REAL:
                        case Types.DOUBLE:
                            // Integer and floating values stay as Number and are written with
                            // toString.
                            break;
                        case Types.LONGVARBINARY:
                        case Types.VARBINARY:
                        case Types.BINARY:
                        case Types.JAVA_OBJECT:
                        case Types.BLOB:
                            value = ValueConverter.encodeValue(value, encoding);
                            break;
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.CLOB:
                            value = ValueConverter.toText(value, encoding);
                            break;
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                            final DecimalFormat formatter = (DecimalFormat) cellFormatters[i - 1];
                            if (formatter != null) {
                                value = formatter.format(value);
                            }
                            break;
                        case Types.DATE:
                            final java.sql.Date theDate = ValueConverter.toDate(value, encoding, cellFormatters[i - 1]);
                            ValueFormatter dateFormatter = (ValueFormatter) cellFormatters[i - 1];
                            if (dateFormatter == null) {
                                dateFormatter = Clock.createFormat("yyyy-MM-dd", Locale.US);
                            }
                            value = dateFormatter.format(theDate);
                            break;
                        case Types.TIME:
                            final Time theTime = ValueConverter.toTime(value, encoding, cellFormatters[i - 1]);
                            ValueFormatter timeFormatter = (ValueFormatter) cellFormatters[i - 1];
                            if (timeFormatter == null) {
                                timeFormatter = Clock.createFormat("HH:mm:ss", Locale.US);
                            }
                            value = timeFormatter.format(theTime);
                            break;
                        case Types.TIMESTAMP:
                            final Timestamp theTimestamp = ValueConverter.toTimestamp(value, encoding, cellFormatters[i - 1]);
                            ValueFormatter timestampFormatter = (ValueFormatter) cellFormatters[i - 1];
                            if (timestampFormatter == null) {
                                timestampFormatter = Clock.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            }
                            value = timestampFormatter.format(theTimestamp);
                            break;
                        // Unlike the CSV writer there is no list fallback here, so any type not
                        // listed fails the export.
                        default:
                            throw SQLState.SQLException(new StringBuffer().append(metaData.getColumnName(i)).append(
                                    " has an unsupported SQL type ").append(columnTypes[i - 1]).append(" for OUTFILE.")
                                    .toString(), 139264);
                    }
                }
                // A null gives a self-closing element. A value that is not a String, Number,
                // Boolean or byte[] gives an element with no content.
                if (value == null) {
                    buffer.append("/>");
                } else {
                    buffer.append(">");
                    if (value instanceof String) {
                        // The mark lets a partly escaped value be dropped from the buffer when
                        // writeXmlEscaped stops at a control character.
                        final int mark = buffer.length();
                        if (!writeXmlEscaped(buffer, (String) value)) {
                            // fall back to a base64 CDATA section for text with control characters
                            buffer.truncate(mark);
                            buffer.append("<![CDATA[");
                            buffer.append("base64s");
                            // The text is encoded as UTF-8 before base64, whatever the file
                            // encoding. The prefix base64s marks text, and base64b below marks
                            // binary.
                            Base64Encoder.encode(buffer, StringUtils.toBytes((String) value, "UTF-8"));
                            buffer.append("]]>");
                        }
                    } else if (value instanceof Number) {
                        buffer.append(((Number) value).toString());
                    } else if (value instanceof Boolean) {
                        buffer.append(((Boolean) value).toString());
                    } else if (value instanceof byte[]) {
                        buffer.append("<![CDATA[");
                        buffer.append("base64b");
                        Base64Encoder.encode(buffer, (byte[]) value);
                        buffer.append("]]>");
                    }
                    buffer.append("</");
                    buffer.append(columnNames[i - 1]);
                    buffer.append('>');
                }
            }
            buffer.append("</row>");
            // Flushing after each row keeps only one row in the buffer at a time.
            flushXmlBuffer(fs, buffer, encoding);
        }
        buffer.append("</");
        buffer.append(rootTag);
        buffer.append('>');
        flushXmlBuffer(fs, buffer, encoding);
        // Same cursor handling as in the CSV writer: the result set ends on its last row unless it
        // is forward-only and not a BaseResultSet.
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY && rs instanceof BaseResultSet) {
            ((BaseResultSet) rs).setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        }
        if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
            rs.previous();
        }
    }

    /**
     * Inserts each row of the other result set that is not yet in the sorted rows,
     * keeping the sort order.
     */
    private static void addMissingRows(boolean sortFirst, com.dorlafen.storage.RowSet rows, BaseResultSet other,
                                       CancelableOperation op, String collation) throws SQLException {
        // Without sortFirst the caller must pass rows already sorted by the collation, or the
        // binary search gives wrong positions.
        if (sortFirst) {
            rows.sort(op, collation);
        }
        while (other.next()) {
            // The search covers rows inserted earlier in this loop, so a row repeated in the other
            // result set is added only once.
            int found = ArrayUtils.binarySearch(rows, 0, rows.size(), other.getCurrentRow(), collation);
            if (found < 0) {
                // A negative result encodes the insertion point as -1 - found. For example, -3
                // inserts at index 2, which keeps the rows sorted.
                rows.insert(-1 - found, ArrayUtils.copyOf(other.getCurrentRow()));
            }
            // Cancellation is checked once per row read from the other result set.
            op.checkCancel();
        }
    }

    /**
     * Appends each original row that matches a row of the other result set once,
     * then removes the original rows.
     */
    private static void retainMatchingRows(boolean sortFirst, com.dorlafen.storage.RowSet rows, BaseResultSet other,
                                           CancelableOperation op, String collation) throws SQLException {
        if (sortFirst) {
            rows.sort(op, collation);
        }
        int originalCount = rows.size();
        IntIntMap added = new IntIntMap(16);
        while (other.next()) {
            // Searching only up to originalCount keeps rows appended in this loop out of the
            // match.
            int found = ArrayUtils.binarySearch(rows, 0, originalCount, other.getCurrentRow(), collation);
            // The map records original indexes already appended, and get returns a negative value
            // for an index not yet recorded, so a repeated match adds nothing.
            if (found >= 0 && added.get(found) < 0) {
                added.put(found, found);
                // The same row object is appended, not a copy; the original slot is removed
                // afterwards.
                rows.add(rows.get(found));
            }
            op.checkCancel();
        }
        // Only the appended rows remain, in the order the other result set first matched them.
        rows.removeRange(0, originalCount);
    }

    /**
     * Appends, for each row of the other result set with a match, all equal original
     * rows (on the first match only) and a copy of that row, then removes the original rows.
     */
    private static void retainAllMatchingRows(com.dorlafen.storage.RowSet rows, BaseResultSet other, CancelableOperation op,
                                              String collation) throws SQLException {
        // Binary search below needs rows sorted by the same collation, so this always sorts,
        // unlike the other two helpers.
        ArrayUtils.sort(rows, 0, rows.size(), collation);
        int originalCount = rows.size();
        IntIntMap added = new IntIntMap(16);
        while (other.next()) {
            int found = ArrayUtils.binarySearch(rows, 0, originalCount, other.getCurrentRow(), collation);
            if (found >= 0) {
                // The original group is added only the first time a search lands on this index,
                // but the other result set's row is added on every match. Example: two originals
                // equal to A, and A read twice with both searches landing on the same index, gives
                // 2 + 2 = 4 rows.
                if (added.get(found) < 0) {
                    added.put(found, found);
                    Object[] row = (Object[]) rows.get(found);
                    rows.add(ArrayUtils.copyOf(row));
                    // Both scans stay inside the original rows, from 0 up to originalCount, and
                    // stop at the first row that compares unequal.
                    for (int k = found - 1; k >= 0 && ArrayUtils.compare((Object) row, rows.get(k), (Object) collation) == 0; k--) {
                        rows.add(ArrayUtils.copyOf(row));
                    }
                    // Equal neighbours are added as copies of the found row, not of themselves, so
                    // rows that are equal only under the collation come out identical.
                    for (int k = found + 1; k < originalCount && ArrayUtils.compare((Object) row, rows.get(k), (Object) collation) == 0; k++) {
                        rows.add(ArrayUtils.copyOf(row));
                    }
                }
                rows.add(ArrayUtils.copyOf(other.getCurrentRow()));
            }
            op.checkCancel();
        }
        rows.removeRange(0, originalCount);
    }

    // Removes from the sorted rows every row whose key matches a key of the result set.
    private static void processRows(boolean sortFirst, com.dorlafen.storage.RowSet rows,
                                    BaseResultSet keys, CancelableOperation operation, String collation) throws SQLException
    {

        // Binary search below needs rows sorted by the same collation, so callers passing false
        // must already supply sorted rows.
        if(sortFirst)
        {
            rows.sort(operation, collation);
        }

        while(keys.next())
        {
            // Only one row is removed per key, so duplicates of a key stay; removal keeps the
            // order sorted for later searches.
            int index = ArrayUtils.binarySearch(rows, 0,
                    rows.size(), keys.getCurrentRow(), collation);

            if(index >= 0)
            {
                rows.remove(index);
            }

            // Cancellation is checked once per key, after that key's removal.
            operation.checkCanceled();
        }
    }

    // Removes from the sorted rows the whole run of equal rows around each matching key.
    private static void markGroupRanges(com.dorlafen.storage.RowSet rows, BaseResultSet keys, CancelableOperation operation, String collation) throws SQLException
    {
        ArrayUtils.sort(rows, 0, rows.size(), collation);

        while(keys.next())
        {
            int index = ArrayUtils.binarySearch(rows, 0,
                    rows.size(), keys.getCurrentRow(), collation);

            if(index >= 0)
            {
                // Binary search may land anywhere inside a run of equal rows, so the run is
                // widened both ways from index.
                int start = index;
                while((start > 0) && (ArrayUtils.compare((Object) keys.getCurrentRow(), rows.get(start - 1), (Object) collation) == 0))
                {
                    start--;
                }
                int end = index + 1;
                while((end < rows.size()) && (ArrayUtils.compare((Object) keys.getCurrentRow(), rows.get(end), (Object) collation) == 0))
                {
                    end++;
                }
                // The end index is exclusive; a run of rows 3..5 gives removeRange(3, 6).
                rows.removeRange(start, end);
            }

            operation.checkCanceled();
        }
    }


    /**
     * Parses the key and filter texts of an index definition into their trees (the user data and
     * the extra), as the index files parse theirs ('#' is not-equal).
     */
    private static void prepareIndex(StatementInfo index, Session session) throws SQLException
    {
        if (index.expression != null)
            index.setUserData(ExpressionParser.parse(2, com.dorlafen.global.StringUtil.replace(index.expression, "#", " != "), 96, session.charset));
        if (index.filter != null)
            index.setExtra(ExpressionParser.parse(2, com.dorlafen.global.StringUtil.replace(index.filter, "#", " != "), 96, session.charset));
    }

    protected static int executeStatement(IndexStatement context,
                                          CachedStatement statement, CancelableOperation operation, StatementImpl statementImpl, Session session) throws SQLException
    {
        boolean hasCondition = context.ifExists != null;
        QualifiedName catalog = context.name;
        String tableName = context.indexFile;
        boolean hasOptions = context.extraInfo != null;
        ObjectArrayList statements = context.indexColumns;

        ExecutableStatement expression = null;
        int flags = 3;
        boolean skipPrepare = session.driverType == 10;
        try
        {
            expression = statement.tableFactory.openTable(5,
                    catalog, flags,
                    0, false);
            if(expression instanceof ParameterExpr)
            {
                ObjectArrayList removed = null;
                for(int i = 0; i < statements.size(); i++)
                {
                    StatementInfo valueInfo = (StatementInfo)statements.get(i);
                    if(valueInfo.state == 0)
                    {
                        if(!skipPrepare)
                        {
                            prepareIndex(valueInfo, session);
                        }
                        if((matchColumns(null, ((ParameterExpr)expression).columns,
                                tableName, null, null, valueInfo.getUserData(), valueInfo.getExtra(), session) & 2) != 0)
                        {
                            // The first removal switches to the clone, so the list held by context
                            // is never modified here.
                            if(removed == null)
                            {
                                statements = ((ObjectArrayList)statements.clone());
                                removed = new ObjectArrayList();
                            }
                            removed.add(statements.remove(i));
                            // Step back so the row shifted into slot i is not skipped.
                            i--;
                        }
                    }
                }
            }
            return 0;
        }
        finally
        {
            // Runs even when createExpression throws, when expression is still null.
            release(expression, -1);
        }
    }

    /**
     * Unit step for join levels and scan direction, and the starting value of the row-count
     * product.
     */

    /**
     * Adds a row only when every position is flagged, evaluates without an SQLException and was
     * non-null in values; a single unflagged position keeps count below values.length. For three
     * flagged values with one null, count is 2 and nothing is stored.
     */
    private static void storeMaskedValues(AbstractValueList buffer, Object[] values,
                                           boolean[] flags, int mode, String charset) {
        Object[] combined = new Object[values.length];
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (flags[i]) {
                try {
                    combined[i] = ExpressionEvaluator.evaluate(values[i], mode, charset);
                    if (values[i] != null) count++;
                } catch (SQLException e) {
                    // a value that cannot be evaluated is not counted
                }
            }
        }
        if (count == values.length) buffer.add(combined);
    }

    // ---- Cursor and scan management ----

    protected static final void positionBeforeFirst(DatabaseMetaBase cursor, AbstractCursorBase filterable) throws SQLException {
        if (filterable == null) {
            cursor.beforeFirst();
        }
        else {
            if ((cursor instanceof CursorTable) || (cursor instanceof JoinTable)) {
                cursor.beforeFirst();
            }
            filterable.beforeFirst();
        }
    }

    protected static final void positionAfterLast(DatabaseMetaBase cursor, AbstractCursorBase filterable) throws SQLException {
        if (filterable == null) {
            cursor.afterLast();
        }
        else {
            if ((cursor instanceof CursorTable) || (cursor instanceof JoinTable)) {
                cursor.afterLast();
            }
            filterable.afterLast();
        }
    }

    protected static final void moveToStart(AbstractCursorBase cursor) throws SQLException {
        cursor.beforeFirst();
    }

    protected static final void moveToEnd(AbstractCursorBase cursor) throws SQLException {
        cursor.afterLast();
    }

    // ---- Join execution: advance cursor and walk levels ----

    protected static boolean advanceIfAccepted(DatabaseMetaBase cursor, AbstractCursorBase predicate, int direction) throws SQLException {
        if (predicate == null) {
            return cursor.move(direction);
        }
        else {
            return ((predicate.move(direction) && cursor.accepts(predicate)));
        }
    }

    /**
     * Depth-first nested-loop join: a level advances only after every deeper level is exhausted.
     * The sign of maxRows picks the direction, so -5 moves backward over five accepted rows.
     * state.rowCount holds the level reached, so a later call resumes at the same depth.
     */
    protected static final void runJoinLevels(int maxRows, DatabaseMetaBase[] cursors,
                                               Object[] values, CancelableOperation op, ResultSetCache state,
                                               int isolationLevel, Session session) throws SQLException {
        int level = state.rowCount;
        int direction = BASE_VALUE;
        if (maxRows < 0) {
            direction = -direction;
            maxRows = -maxRows;
        }
        while (maxRows > 0) {
            DatabaseMetaBase cursor = cursors[level];
            AbstractCursorBase filterable = state.cellBuffers[level][level];
            if (advanceIfAccepted(cursor, filterable, direction)) {
                if (isValidSingleStep(level, cursors, state.descriptor,
                        state.cellBuffers[level][level], session.strictMode, session)) {

                    // If we have reached the last level, count the row.
                    // Otherwise set up to look at the next level.

                    if (state.rowOffsets[level] != null) {
                        for (int i = 0; i < state.rowOffsets[level].length; i++) {
                            int offset = state.rowOffsets[level][i];
                            // columns marked as set columns are not fetched here
                            if (state.setColumns == null ||
                                    !state.setColumns[offset]) {

                                state.row[offset] = ExpressionEvaluator.evaluate
                                        (
                                                values[offset], session.flags, session.charset);
                            }
                        }
                    }

                    // Only a row completed at the last level and passing the conditions counts
                    // toward maxRows.
                    if (level == cursors.length - 1) {
                        if (allMatch(state.conditions, session)) {
                            maxRows--; // row was accepted bump the count
                        }
                    }
                    else {
                        level = level + BASE_VALUE; //move to next cursor

                        QueryCompiler.fillCostColumn(state.cellBuffers, level,
                                state.descriptor, cursors, op, 1003, isolationLevel, session);
                        // The new level starts at the end matching the direction, so a backward
                        // walk reads it last to first.
                        if (direction > 0) positionBeforeFirst(cursors[level], state.cellBuffers[level][level]);
                        else positionAfterLast(cursors[level], state.cellBuffers[level][level]);
                    }
                }
            }
            else { // Finished scanning at level
                // Exhausting level 0 ends the walk even if fewer rows than requested were passed.
                if (level == 0) break; // All done since we're back to the outer loop
                else level = level - BASE_VALUE; //Finished with this cursor, go back to previous
            }
            // Checked on every step, so a long scan can be cancelled even when no row is accepted.
            op.throwIfInterrupted();
        }

        state.rowCount = level;
    }

    /**
     * Any PlanNode that is not a ResultSetBase must be a ResultSetCache, or the cast fails. Only
     * the first cell buffer receives the position.
     */
    protected static final void setCursorPosition(PlanNode resultSet, int cursorPosition) throws SQLException {

        // Cached results take the position, past the offset's rows, in their cache,
        // otherwise it goes to the first cell buffer.

        if (resultSet instanceof ResultSetBase) {
            ResultSetBase cr = (ResultSetBase) resultSet;

            if (cr.cache instanceof BinaryWriter)
                cr.cache.setCursorPosition(cr.offset + cursorPosition);
        }
        else {
            ResultSetCache cr = (ResultSetCache) resultSet;


            if ((cr.cellBuffers != null) && (cr.cellBuffers[0][0] != null))
                cr.cellBuffers[0][0].setCursorPosition(cursorPosition);
        }
    }

    /**
     * The cache path stores the value as encoded by RowCodec; the cell buffer path passes it
     * unchanged.
     */
    protected static final void setBoundValue(PlanNode resultSet, int valueNumber, Object value) throws SQLException {
        if (resultSet instanceof ResultSetBase) {
            ResultSetBase cr = (ResultSetBase) resultSet;
            if (cr.cache instanceof BinaryWriter) {
                cr.cache.setBoundValue(cr.offset + valueNumber, RowCodec.encode(value));
            }
        }
        else {
            ResultSetCache cr = (ResultSetCache) resultSet;

            if ((cr.cellBuffers != null) && (cr.cellBuffers[0][0] != null))
                cr.cellBuffers[0][0].setBoundValue(valueNumber, value);
        }
    }

    /**
     * Unlike setBoundValue, this does not check that the cache is a BinaryWriter.
     */
    protected static final void setBoundValueAt(PlanNode resultSet, Object value, int valueNumber) throws SQLException {
        if (resultSet instanceof ResultSetBase) {
            ResultSetBase cr = (ResultSetBase) resultSet;

            cr.cache.setBoundValueAt(RowCodec.encode(value), valueNumber);
        }
        else {
            ResultSetCache cr = (ResultSetCache) resultSet;

            if ((cr.cellBuffers != null) && (cr.cellBuffers[0][0] != null))
                cr.cellBuffers[0][0].bindValue(value);
        }
    }

    // ---- Result set size estimation ----

    protected static final void skipRows(int maxRows, DatabaseMetaBase[] cursors,
                                          int[] dependencies, BinaryWriter part, Object[] values,
                                          Session session) throws SQLException {

        // A negative maxRows walks backward, and only rows passing values as conditions use up the
        // count.
        int direction = BASE_VALUE;
        if (maxRows < 0) {
            direction = -direction;
            maxRows = -maxRows;
        }

        while (maxRows > 0 && part.move(direction)) {
            if (allMatch(values, session)) maxRows--;
        }
    }

    protected static final int countRows(boolean useStatistics, DatabaseMetaBase[] cursors,
                                          Object[] values, CancelableOperation op, PlanNode resultSet,
                                          Session session)
            throws SQLException {

        // Products of row counts can overflow int. A negative result has its sign bit cleared and
        // 0x10000000 set, so it becomes at least 268,435,456; for example, -1 becomes 0x7fffffff.
        int estimate;

        // Column handles give one row. Without statistics or filters, the estimate is the product
        // of per-cursor counts, e.g. 10, 20 and 3 rows give 600. With no cursors, it is the length
        // of the longest array column, at least 1. Otherwise the join is actually walked, up to
        // resultSet.maxRows.
        if (resultSet instanceof ResultSetCache) {
            ResultSetCache cr = (ResultSetCache) resultSet;

            //With column handles present, assume a single row result.
            if (cr.columnHandles != null) {
                estimate = BASE_VALUE;
            } else if (!useStatistics || cr.descriptor.filters == null)
            {
                // calculate the cartesian product
                estimate = BASE_VALUE;
                for (int i = 0; i < cursors.length; i++) {
                    // Only the first cursor uses its cell buffer's row count, and only when that
                    // buffer exists.
                    if ((i > 0) || cr.cellBuffers[i][i] == null)
                        estimate *= cursors[i].getRowCount(useStatistics);
                    else
                        estimate *= cr.cellBuffers[i][i].getRowCount();
                }

            } else {

                if ( cursors.length == 0 )
                {
                    estimate = BASE_VALUE;
                    int level = 0;
                    if (cr.rowOffsets[level] != null)
                    {
                        for (int i = 0; i < cr.rowOffsets[level].length; i++) {
                            int offset = cr.rowOffsets[level][i];
                            if (cr.setColumns == null || !cr.setColumns[offset])
                            {
                                cr.row[offset] = ExpressionEvaluator.evaluate
                                        ( values[offset], session.flags, session.charset);
                                if ((cr.row[offset] instanceof Object[]) &&
                                        (estimate < ((Object[]) cr.row[offset]).length)) {
                                    estimate = ((Object[]) cr.row[offset]).length;
                                }
                            }
                        }
                    }
                }
                else
                {
                    estimate = 0;
                    int level = 0;

                    // Counting stops at maxRows past the offset's rows, so the estimate is capped
                    // there; a limit of 0 or less gives 0.
                    int limit = resultSet.maxRows > Integer.MAX_VALUE - resultSet.offset ?
                                Integer.MAX_VALUE : resultSet.maxRows + resultSet.offset;
                    for (int i = 0; i < cursors.length; i++) {
                        positionBeforeFirst(cursors[i], cr.cellBuffers[i][i]);
                    }

                    //Scan through the cursors
                    while (estimate < limit) {
                        DatabaseMetaBase sc = cursors[level];
                        AbstractCursorBase filterable = cr.cellBuffers[level][level];
                        if (advanceIfAccepted(sc, filterable, BASE_VALUE)) {

                            if (isValidSingleStep(level, cursors,
                                    cr.descriptor, cr.cellBuffers[level][level], session.strictMode, session)) {

                                if (level == cursors.length - 1) {
                                        estimate++;
                                }
                                else {
                                    level = level + BASE_VALUE;

                                    QueryCompiler.fillCostColumn(cr.cellBuffers, level,
                                            cr.descriptor, cursors, op, 1003, limit, session);

                                    positionBeforeFirst(cursors[level], cr.cellBuffers[level][level]);
                                }
                            }
                        }
                        else { // Finished scanning at level
                            if (level == 0) break; // All done since we're back to the outer loop
                            else level = level - BASE_VALUE; //Finished with this cursor, go back to previous
                        }
                        op.throwIfInterrupted();
                    }

                    //Reset all the cursors to get out of a half state.
                    for (int i = 0; i < cursors.length; i++) {
                        // Every cursor is reset afterwards so that later scans do not start midway
                        // through the counting walk.
                        positionBeforeFirst(cursors[i], cr.cellBuffers[i][i]);
                    }
                }

            }

            // estimate may have become negative, use upper bound in that case
            if (estimate < 0) estimate = (estimate & 0x7fffffff) | 0x10000000;
        }
        else {
            ResultSetBase cr = (ResultSetBase) resultSet;
            estimate = (int) cr.cache.getRowCount();
        }

        return estimate;
    }

    protected static void fetchHierarchyRows(
                                             DatabaseMetaBase[] cursors,
                                             Object[] values,
                                             AbstractValueList buffer,
                                             CancelableOperation op,
                                             ResultSetCache state,
                                             int batchSize,
                                             boolean anySets,
                                             Session session) throws SQLException {
        int level = state.rowCount;
        // With column handles, a row is stored only while the buffer is empty, so the buffer never
        // passes one row. A batch size of 2 therefore keeps the scan going until every level is
        // exhausted, whereas a batch of 1 would stop after the first row.
        if (batchSize <= BASE_VALUE && state.columnHandles != null) batchSize = 2;
        // With no cursors there is a single row. Its level-0 columns are evaluated once, and the
        // longest array among them sets how many rows that row expands into.
        if (cursors.length == 0) {
            int qtyToCopy = 0;
            if (state.rowOffsets[level] != null) {
                for (int i = 0; i < state.rowOffsets[level].length; i++) {
                    int offset = state.rowOffsets[level][i];
                    if (state.setColumns == null || !state.setColumns[offset]) {
                        state.row[offset] = ExpressionEvaluator.evaluate
                                (values[offset], session.flags, session.charset);

                        if ((state.row[offset] instanceof Object[]) &&
                                (qtyToCopy < ((Object[]) state.row[offset]).length)) {
                            qtyToCopy = ((Object[]) state.row[offset]).length;
                        }
                    }
                }
            }

            if (state.columnHandles != null) {

                for (int i = 0; i < state.columnHandles.length; i++) {
                    state.columnHandles[i].accumulate(session.flags,
                            session.charset);
                }

                if (buffer.size() == 0) {
                    // only store results if buffer empty
                    buffer.add(ArrayUtils.copyOf(state.row));
                }
            }
            else if (allMatch(state.conditions, session)) {
                // An extra trailing slot in the row receives the cursor location and its
                // forward-only flag as a RowValue.
                if (state.row.length > values.length) {
                    // also store in the last position the current cursor
                    // position and flag

                    state.row[values.length] = new FlaggedValue
                            (
                                    cursors[level].getCurrentValue(),
                                    cursors[level].isForwardOnly()
                            );
                }
                buffer.add(ArrayUtils.copyOf(state.row));
            }
            // Set columns are filled last. With nothing stored, a row built only from set values
            // may still be added; otherwise the last row gets its set columns, or is dropped if
            // the conditions fail.
            if ((state.columnHandles != null) &&
                    (state.setColumns != null)) {
                if (buffer.size() == 0) {
                    if (anySets) {
                        storeMaskedValues(buffer, values, state.setColumns, session.flags,
                                session.charset);
                    }
                }
                else {
                    // fill in the set columns of the last stored row
                    storeNewRow(buffer, values, state, session);
                }

                for (int i = 0; i < state.columnHandles.length; i++) {
                    state.columnHandles[i].reset();
                }
            }

            // Row i takes the i-th element of each array column, and shorter arrays give null.
            // Arrays of lengths 3 and 2 yield three rows, the third holding null for the second
            // column. Set columns keep their whole value.
            if (qtyToCopy > 0) {
                // expand array values of the last row into one row per element
                Object[] lastRow = (Object[]) buffer.remove(buffer.size() - 1);
                for (int i = 0; i < qtyToCopy; i++) {
                    Object[] expanded = ArrayUtils.copyOf(lastRow);
                    for (int j = 0; j < state.rowOffsets[level].length; j++) {
                        int columnOffset = state.rowOffsets[level][j];
                        if ((lastRow[columnOffset] instanceof Object[]) &&
                                (state.setColumns == null || !state.setColumns[columnOffset])) {
                            Object[] elements = (Object[]) lastRow[columnOffset];
                            if (elements.length > i) expanded[columnOffset] = elements[i];
                            else expanded[columnOffset] = null;
                        }
                    }
                    buffer.add(expanded);
                }
            }
            return;
        }

        //Scan through the cursors

        while (buffer.size() < batchSize) {
            DatabaseMetaBase sc = cursors[level];
            AbstractCursorBase filterable = state.cellBuffers[level][level];

            //Check if there is another position on current data source
            //Else step down.
            if (advanceIfAccepted(sc, filterable, BASE_VALUE)) {

                if (isValidSingleStep(level, cursors,
                        state.descriptor, state.cellBuffers[level][level], session.strictMode, session)) {

                    if (state.rowOffsets[level] != null) {

                        for (int i = 0; i < state.rowOffsets[level].length; i++) {
                            int offset = state.rowOffsets[level][i];
                            // columns marked as set columns are not fetched here
                            if (state.setColumns == null ||
                                    !state.setColumns[offset]) {

                                state.row[offset] = ExpressionEvaluator.evaluate
                                        (
                                                values[offset], session.flags, session.charset);
                            }
                        }
                    }

                    if (level == cursors.length - 1) {

                        if ( state.columnHandles != null )
                        {
                            for (int i = 0; i < state.columnHandles.length; i++) {
                                state.columnHandles[i].accumulate(session.flags, session.charset);
                            }
                            if (buffer.size() == 0) {
                                // only store results if buffer empty
                                buffer.add(ArrayUtils.copyOf(state.row));
                            }
                        }
                        else
                        {
                            if (allMatch(state.conditions, session)) {

                                if (state.row.length > values.length) {
                                    // also store in the last position the current cursor
                                    // position and flag

                                    state.row[values.length] = new FlaggedValue
                                            (
                                                    cursors[level].getCurrentValue(),
                                                    cursors[level].isForwardOnly()
                                            );
                                }

                                buffer.add(ArrayUtils.copyOf(state.row));
                            }
                        }
                    }
                    else {
                        level = level + BASE_VALUE; // scan next level

                        QueryCompiler.fillCostColumn(state.cellBuffers, level,
                                state.descriptor, cursors, op, 1003, batchSize, session);

                        positionBeforeFirst(cursors[level], state.cellBuffers[level][level]);
                    }
                }
            }
            else { // Finished scanning at level
                if (level == 0) {
                            break; // All done.
                }
                else {
                    level = level - BASE_VALUE; //Finished with this cursor, go back to previous
                }
            }
            op.throwIfInterrupted();
        }

        if ((state.columnHandles != null) &&
                (state.setColumns != null)) {
            if (buffer.size() == 0) {
                if (anySets) {
                    storeMaskedValues(buffer, values, state.setColumns, session.flags,
                            session.charset);
                }
            }
            else {
                // fill in the set columns of the last stored row
                storeNewRow(buffer, values, state, session);
            }
        }

        state.rowCount = level;
    }

    /**
     * Depth-first CONNECT BY walk. Each accepted row is stored with its location in the extra last
     * slot, then its children are searched with oldValue as the new index. A branch ends when no
     * candidate remains or the buffer reaches fetchSize.
     */
    private static void walkConnectBy(PlanNode node, ChangeEntry columnReference, ObjectMap visited, int accessToken, Object index, DatabaseMetaBase cursor, Object[] values, AbstractValueList buffer, CancelableOperation op, int fetchSize, Session session) throws SQLException {
        // The ref value holds the current depth. It is set here and reset after each recursive
        // call, because the call sets it to accessToken + 1.
        if ( columnReference.ref != null ) columnReference.ref.setValue(ValueConverter.fromInt(accessToken));

        Object[] vals = new Object[values.length + 1];

        // Without a key column every row of the cursor is tested against newValue; otherwise only
        // the rows the predicate fetches for index are read.
        if (columnReference.column == null) { // scan - brute force

            cursor.beforeFirst();

            while (buffer.size() < fetchSize && cursor.move( 1L )) {

                // Forward-only rows are skipped unless the session includes all rows.
                if (!(!session.strictMode && cursor.isForwardOnly()))
                {
                    //Is it a possible candidate
                    if (allMatch(node.conditions, session)) {

                        Object c = ExpressionEvaluator.applyOperator(1036,
                                ExpressionEvaluator.evaluate( columnReference.newValue, session.flags, session.charset ), index, session.flags, session.charset);

                        // Only an exact Boolean.TRUE keeps the candidate; a null or false result
                        // rejects it.
                        if (c == Boolean.TRUE) {
                            for (int i = 0; i < values.length; i++) {
                                vals[i] = ExpressionEvaluator.evaluate(values[i], session.flags, session.charset);
                            }

                            Object currentRowLocation = cursor.getCurrentValue();
                            // A location already visited means a cycle in the data. It is an error
                            // unless the reference is dirty, in which case the row is skipped and
                            // not descended into again.
                            if (visited.containsKey(currentRowLocation)) {
                                if (!columnReference.dirty) {
                                    //Loop in data so stop
                                    throw SQLState.SQLException(
                                            "CONNECT BY loop in user data",
                                            5174
                                    );
                                }
                            } else {
                                vals[values.length] = new FlaggedValue(currentRowLocation, cursor.isForwardOnly());
                                buffer.add(vals);
                                // The buffer keeps the stored array, so a new one is needed before
                                // the next candidate is filled in.
                                vals = new Object[values.length + 1];
                                visited.addKey(currentRowLocation);

                                // The recursive call rescans this same cursor from beforeFirst, so
                                // the position is saved here and restored with matches before this
                                // loop moves on.
                                Object saveDataSource = cursor.getCurrentValue();

                                walkConnectBy(node, columnReference, visited, accessToken + 1,
                                        ExpressionEvaluator.evaluate(columnReference.oldValue, session.flags, session.charset), cursor, values, buffer, op, fetchSize, session);
                                cursor.matches(saveDataSource);
                                if ( columnReference.ref != null )
                                    columnReference.ref.setValue(ValueConverter.fromInt(accessToken));
                            }
                        }
                    }
                }

                op.throwIfInterrupted();
            }
        } else {
            columnReference.column.right = index;
            AbstractCursorBase sc = cursor.openCursor(columnReference.column);
            positionBeforeFirst(cursor, sc);

            while (buffer.size() < fetchSize && sc.move( 1L ) && cursor.accepts(sc)) {

                if (!(!session.strictMode && cursor.isForwardOnly())) {
                    //Is it a possible candidate
                    if (allMatch(node.conditions, session)) {
                        for (int i = 0; i < values.length; i++) {
                            vals[i] = ExpressionEvaluator.evaluate(values[i], session.flags, session.charset);
                        }

                        Object currentRowLocation = cursor.getCurrentValue();

                        if (visited.containsKey(currentRowLocation)) {
                            if (!columnReference.dirty) {
                                //Loop in data so stop
                                throw SQLState.SQLException(
                                        "CONNECT BY loop in user data",
                                        5174
                                );
                            }
                        } else {
                            vals[values.length] = new FlaggedValue(currentRowLocation, cursor.isForwardOnly());
                            buffer.add(vals);
                            vals = new Object[values.length + 1];

                            visited.addKey(currentRowLocation);

                            walkConnectBy(node, columnReference, visited, accessToken + 1,
                                    ExpressionEvaluator.evaluate(columnReference.oldValue, session.flags, session.charset), cursor, values, buffer, op, fetchSize, session);

                            if ( columnReference.ref != null ) columnReference.ref.setValue(ValueConverter.fromInt(accessToken));
                        }
                    }
                }
                op.throwIfInterrupted();
            }
        }
    }

    /**
     * Null terms accept everything. Evaluation stops at the first false term, so later terms are
     * not evaluated.
     */
    private static final boolean allMatch(Object[] terms, Session session)
            throws SQLException {
        if (terms != null) {
            for (int i = 0; i < terms.length; i++) {
                if (!ExpressionEvaluator.isTrue(terms[i], session.flags, session.charset)) {
                    //If a term fails reject this value
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Changes the last stored row in place, so the buffer must hold at least one row. When the
     * conditions fail, that row is removed instead.
     */
    private static final void storeNewRow(
            AbstractValueList            buffer,
            Object[]                    values,
            ResultSetCache                          state,
            Session session)
            throws SQLException
    {
        if (allMatch( state.conditions, session))
        {
            Object[]    vals = (Object[]) buffer.get( buffer.size() - 1 );
            for ( int i = 0; i < state.setColumns.length; i++ )
            {
                if ( state.setColumns[ i ] )
                {
                    vals[ i ] = ExpressionEvaluator.evaluate( values[ i ], session.flags, session.charset );
                }
            }
        }
        else {
            buffer.removeIndex( buffer.size() - 1 );
        }
    }


    // ---- Materialization and cache preparation ----

    // Fetches a batch of rows from the cache into the buffer.
    protected static void fetchRows(
            DatabaseMetaBase[] cursors,
            Object[] values,
            AbstractValueList buffer,
            CancelableOperation op,
            ResultSetBase state,
            int batchSize,
            boolean anySets,
            Session session) throws SQLException {
        //Scan through the cached rows
        while (buffer.size() < batchSize && state.cache.move( 1L )) {

            if ( state.updater != null )
            {
                // Rows are read again when an updater exists: readRow when keys are present,
                // refreshRow otherwise.
                if ( state.hasKeys ) { state.cache.readRow( null, 0, session.flags ); }
                else { state.cache.refreshRow( null, 0, session.flags ); }
            }

            //Step through the cached cursors
            for (int i = 0; i < state.rowLengths.length; i++) {
                // Each cached row location is pushed back into its cursor so the expressions below
                // read that row's columns.
                cursors[state.rowLengths[i]].matches(state.cache.getRowLocation(i));
            }

            //Step through the remainder
            for (int i = 0; i < values.length; i++) {
                state.row[i] = ExpressionEvaluator.evaluate(values[i], session.flags,
                        session.charset);
            }

            //If it passes add it to the result set
            if (allMatch(state.conditions, session)) {

                if (state.row.length > values.length) {
                    // also store in the last position the current cursor
                    // position and flag
                    state.row[values.length] = new FlaggedValue
                            (
                                    cursors[state.rowLengths[0]].getCurrentValue(),
                                    cursors[state.rowLengths[0]].isForwardOnly()
                            );
                }

                // With an updater and no keys, once one row is held it is overwritten by each
                // later accepted row, so the buffer keeps only the latest. state.row is copied
                // because it is reused for every row.
                if ( (state.updater != null) && !state.hasKeys && (buffer.size() == 1) ) { buffer.set( 0, ArrayUtils.copyOf( state.row ) ); }
                else
                {
                    // the mask selects the columns to set null
                    if (( state.updater != null ) && ( state.updater.nullColumn != null ))
                    {
                        // Per-row null mask. A non-Number result leaves it 0 and nothing is
                        // cleared. Each maskColumns entry is {column, bit}, so a mask of 5 (binary
                        // 101) nulls the columns tagged with bit 1 or bit 4. Columns taken from
                        // values are refilled on the next row, so the nulls only reach this copy.
                        int mask = 0;
                        Object   maskObj = state.updater.nullColumn.evaluate( session.flags, session.charset );
                        if ( maskObj instanceof Number ) { mask = ((Number) maskObj).intValue(); }

                        if ( mask != 0 )
                        {
                            int[][] indexAndMaskArray = state.updater.bitmaps;

                            for ( int ix = 0; ix < indexAndMaskArray.length; ix++ )
                            {
                                if ( ( mask & indexAndMaskArray[ ix ][ 1 ] ) != 0 )
                                {
                                    state.row[ indexAndMaskArray[ ix ][ 0 ] ] = null;
                                }
                            }
                        }
                    }
                    buffer.add(ArrayUtils.copyOf(state.row));
                }
            }

            op.throwIfInterrupted();
        }

        if ( (buffer.size() == 0) && anySets && (state.setColumns != null) )
        {
            storeMaskedValues(buffer, values, state.setColumns, session.flags,
                    session.charset);
        }
    }

    protected static void rebuildPlan(ResultSetBase state, RowDescriptor unionNames,
                                        DatabaseMetaBase[] cursors, BatchBuffer accessTokens, com.dorlafen.aggregate.RowCodec unionTypes, CancelableOperation op, int isolationLevel,
                                        Session session) throws SQLException {
        // Each rebuild gets a fresh square cell buffer table, and the old cache is closed before
        // it is replaced.
        AbstractCursorBase[][] cellBuffers = new AbstractCursorBase[cursors.length][cursors.length];
        if (state.cache != null) state.cache.close();
        state.cache = QueryCompiler.executeCombinedBlocks(cursors, unionNames, cellBuffers,
                accessTokens, unionTypes, op, isolationLevel, session);
    }

    private static BinaryWriter buildResult(
             DatabaseMetaBase[] cursors,
             RowDescriptor unionNames,
             AbstractCursorBase[][] cellBuffers,
             BatchBuffer accessTokens,
             com.dorlafen.aggregate.RowCodec unionTypes,
             BinaryWriter part,
             CancelableOperation op,
             int isolationLevel,
             Session session)
            throws SQLException {
        // Row length is the sum of the cursor row lengths in sortOrder order; lengths of 16 and 24
        // give 40.
        int[] columnLengths = new int[accessTokens.sortOrder.length];
        int columnLength = 0;
        for (int i = 0; i < accessTokens.sortOrder.length; i++) {
            columnLengths[i] = cursors[accessTokens.sortOrder[i]].getRowIdSize();
            columnLength += columnLengths[i];
        }

        // UTF-8 is used when the session has no charset.
        String jdbcCharset = ( session.charset != null ) ? session.charset : "UTF-8";

        PlanBuilder dKind = new PlanBuilder(
                accessTokens.sortOrder,
                accessTokens.values,
                accessTokens.valid,
                accessTokens.positions,
                accessTokens.pendingRows,
                columnLength,
                unionTypes,
                null,
                false,
                session.flags, jdbcCharset );
        BinaryWriter cache = new BinaryWriter(
                1091,
                dKind.rowBuffer.length,
                dKind.baseOffset,
                dKind.columnTypes,
                dKind.columnScales,
                dKind.columnFlags,
                dKind.extraOffset,
                columnLengths,
                unionTypes,
                op,
                session,
                jdbcCharset
        );

        // Without a prior result, the join is walked in sortOrder. level indexes sortOrder, while
        // ix is the cursor index used for both cursors and cellBuffers.
        if (part == null) {

            int level = 0;
            DatabaseMetaBase cursor;

            QueryCompiler.fillCostsFromRow(cellBuffers, level, unionNames, cursors, op, accessTokens.sortOrder, isolationLevel, session);

            int ix = accessTokens.sortOrder[level];

            cursor = cursors[ix];

            positionBeforeFirst(cursor, cellBuffers[ix][ix]);

            while (true) {
                if ( advanceIfAccepted( cursor, cellBuffers[ ix ][ ix ], BASE_VALUE ) ) // We are still scanning through a cursor - go on to next table
                {
                    if (isValidSingleStep(ix, cursors, unionNames,
                            cellBuffers[ix][ix], session.strictMode, session)) {
                        if (dKind.levelColumns[level] != null) {
                            for (int i = 0; i < dKind.levelColumns[level].length; i++)
                            {
                                int     offset = dKind.levelColumns[ level ][ i ];
                                int     sourceColNum = dKind.sourceColumns[ offset ];
                                Object  value = ExpressionEvaluator.evaluate
                                        ( dKind.expressions[ sourceColNum ], session.flags, session.charset );

                                cache.setColumn(
                                        dKind.columnTypes[ offset ],
                                        dKind.columnSizes[ offset ],
                                        dKind.sourceTypes[ sourceColNum ],
                                        value,
                                        dKind.rowBuffer,
                                        dKind.columnScales[ offset ],
                                        dKind.columnFlags[ offset ],
                                        (byte) 0
                                );
                            }
                        }
                        // Each level writes its columns into the shared rowBuffer before
                        // descending, so a completed row holds the columns of every level.
                        cursor.writeValue(cache, dKind.rowBuffer, level);


                        //If we are the last cursor then we should store the result
                        //Else just a step down.
                        if (level == accessTokens.sortOrder.length - 1) {
                            if ( unionTypes != null )
                            {
                                unionTypes.writeTo( dKind.rowBuffer, dKind.baseOffset + dKind.extraOffset, session );
                            }

                            cache.addRow(dKind.rowBuffer, session.flags);
                        } else {
                            level = level + BASE_VALUE;
                            QueryCompiler.fillCostsFromRow(cellBuffers, level, unionNames, cursors, op, accessTokens.sortOrder, isolationLevel, session);

                            ix = accessTokens.sortOrder[level];

                            cursor = cursors[ix];

                            positionBeforeFirst(cursor, cellBuffers[ix][ix]);
                        }
                    }
                }
                else // Finished scanning this cursor - come out of it
                {
                    if (level == 0) break;
                    else {
                        level = level - BASE_VALUE; //Finished with this cursor, go back to previous

                        // Backing out must restore both ix and cursor, since the next advance uses
                        // them.
                        ix = accessTokens.sortOrder[level];

                        cursor = cursors[ix];
                    }
                }
            }
        } else {

            //Scroll through the cached results
            part.beforeFirst();
            // With a prior result, each stored row is replayed: the cursors are moved to its
            // recorded locations and the constant columns are evaluated again.
            while (part.move( 1L )) {
                part.readRow(dKind.rowBuffer, dKind.baseOffset + dKind.extraOffset, session.flags);
                //Load them into the cursors
                for (int i = 0; i < accessTokens.sortOrder.length; i++) {
                    DatabaseMetaBase cur = cursors[accessTokens.sortOrder[i]];

                    cur.matches(part.getRowLocation(i));

                    //Write the columns to the cache
                    cur.writeValue(cache, dKind.rowBuffer, i);
                }

                //Write out constants
                for (int i = 0; i < dKind.sourceColumns.length; i++) {
                    int offset = dKind.sourceColumns[i];
                    Object value = ExpressionEvaluator.evaluate
                            ( dKind.expressions[ offset ], session.flags, session.charset );

                    cache.setColumn(
                            dKind.columnTypes[ i ],
                            dKind.columnSizes[ i ],
                            dKind.sourceTypes[ offset ],
                            value,
                            dKind.rowBuffer,
                            dKind.columnScales[ i ],
                            dKind.columnFlags[ i ],
                            (byte) 0
                    );
                }

                if ( unionTypes != null )
                {
                    unionTypes.writeTo( dKind.rowBuffer, dKind.baseOffset + dKind.extraOffset, session );
                }

                cache.addRow(dKind.rowBuffer, session.flags);
            }
        }

        cache.complete(session.flags);

        cache.setFetchSize(isolationLevel);

        return cache;

    }


    // The pieces call the two cursor steps under several names; each name is the same step.

    protected static final void resetSource(DatabaseMetaBase cursor, AbstractCursorBase filterable) throws SQLException {
        positionBeforeFirst(cursor, filterable);
    }

    protected static final void bindCursor(DatabaseMetaBase cursor, AbstractCursorBase filterable) throws SQLException {
        positionBeforeFirst(cursor, filterable);
    }

    protected static final void prepareSource(DatabaseMetaBase cursor, AbstractCursorBase filterable) throws SQLException {
        positionBeforeFirst(cursor, filterable);
    }

    protected static boolean advanceSource(DatabaseMetaBase cursor, AbstractCursorBase predicate, int direction) throws SQLException {
        return advanceIfAccepted(cursor, predicate, direction);
    }

    protected static boolean canAdvance(DatabaseMetaBase cursor, AbstractCursorBase predicate, int direction) throws SQLException {
        return advanceIfAccepted(cursor, predicate, direction);
    }

    protected static boolean advanceCursor(DatabaseMetaBase cursor, AbstractCursorBase predicate, int direction) throws SQLException {
        return advanceIfAccepted(cursor, predicate, direction);
    }

    protected static final void applySortKeys(int maxRows, DatabaseMetaBase[] cursors, int[] dependencies,
            BinaryWriter part, Object[] values, Session session) throws SQLException {
        skipRows(maxRows, cursors, dependencies, part, values, session);
    }

    // Further names under which the pieces call members of this class.

    protected static boolean applyNames(Object tree, int code, Object holder, String col) throws SQLException {
        return updateReferenceNames(tree, code, holder, col);
    }

    protected static void bindCursors(ResultSetBase state, RowDescriptor unionNames, DatabaseMetaBase[] cursors,
            BatchBuffer accessTokens, com.dorlafen.aggregate.RowCodec unionTypes, CancelableOperation op, int isolationLevel,
            Session session) throws SQLException {
        rebuildPlan(state, unionNames, cursors, accessTokens, unionTypes, op, isolationLevel, session);
    }

    private static AbstractCursorBase findKeyRange(ParameterExpr source, RowDescriptor map) throws SQLException {
        return getBestCostNode(source, map);
    }

    private static void validateValue(Object tree, ResourceHolder holder) throws SQLException {
        resolveTree(tree, holder);
    }

    private static void fillViewRows(ExecutableStatement executable, DdlStatement statement,
            ResourceHolder holder, int idx2, Session session) throws SQLException {
        buildCteTable(executable, statement, holder, idx2, session);
    }

    protected static int matchColumns(NamedTarget svr, Object src, String idx, IndexListener listener,
            Object index, Object indexExpr, Object whereExpr, Session session) throws SQLException {
        return collectIndexColumns(svr, src, idx, listener, index, indexExpr, whereExpr, session);
    }

    public static void release(DatabaseMetaBase item, int state) {
        closeItem(item, state);
    }

    // BaseConnection closes the table sources it holds as NamedTargets (all DatabaseMetaBases).
    public static void closeItem(NamedTarget item, int state) {
        closeItem((DatabaseMetaBase) item, state);
    }

    // The table classes call this class RowSetFactory; their names for the same members.

    /**
     * BaseConnection.lockTablesFor's step before a single-table SELECT runs (RowSetFactory.lock;
     * another copy of the connection calls it preloadRows(selectList, tables, 0, bufferSize)):
     * each source over a table's cursor (ParameterExpr) reads its rows
     * from..from+count-1 ahead of the query, so that they stand in the table's cache, and is left
     * before its first row again. Other sources (views, sub-queries, functions: results that may
     * only go forward) are left alone. The conditions are not applied here.
     */
    public static void lock(RowDescriptor conditions, DatabaseMetaBase[] tables, int from, int count)
            throws SQLException {
        for (int i = 0; i < tables.length; i++) {
            DatabaseMetaBase table = tables[i];
            if (!(table instanceof ParameterExpr))
                continue;
            table.beforeFirst();
            boolean more = from <= 0 || table.move(from);
            for (int n = 0; more && n < count; n++)
                more = table.move(1);
            table.beforeFirst();
        }
    }

    public static int attach(NamedTarget svr, Object src, String idx, IndexListener listener,
            Object index, Object indexExpr, Object whereExpr, Session session) throws SQLException {
        return collectIndexColumns(svr, src, idx, listener, index, indexExpr, whereExpr, session);
    }

    public static int create(NamedTarget svr, Object src, String idx, IndexListener listener,
            Object index, Object indexExpr, Object whereExpr, Session session) throws SQLException {
        return collectIndexColumns(svr, src, idx, listener, index, indexExpr, whereExpr, session);
    }

    public static int write(NamedTarget svr, Object src, String idx, IndexListener listener,
            Object index, Object indexExpr, Object whereExpr, Session session) throws SQLException {
        return collectIndexColumns(svr, src, idx, listener, index, indexExpr, whereExpr, session);
    }

    public static int bindValue(ObjectArrayList columns, Object tree, Object dtm, NamedTarget svr,
            QualifiedName tr, Session session) throws SQLException {
        return resolveReferences(columns, tree, dtm, svr, tr, session);
    }

    public static ValueSource combine(String name, int type, ValueSource left, ValueSource right)
            throws SQLException {
        return joinStringExpressions(name, type, left, right);
    }

    // JoinTable.pushFilters: the side of the join a filter reads (0 left, 1 right, a marker for both).
    protected static int isOuterJoinType(int[] fields) {
        return reduceResult(fields);
    }
}
