package com.dorlafen.sql;

import com.dorlafen.storage.Session;
import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.ConnectionState;
import com.dorlafen.aggregate.Expression;
import com.dorlafen.aggregate.FunctionCall;
import com.dorlafen.aggregate.NaryExpression;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.aggregate.UnaryExpression;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.Catalog;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.UnionNode;
import com.dorlafen.global.ValueConverter;
import java.sql.SQLException;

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
   private final static void checkDuplicateDeclaration(Catalog tr, ArraySlice names)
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
      ExecutableStatement es = null, es2;
      if (holder.cache != null)
         es = (ExecutableStatement) holder.cache.get(name);
      if (es == null && holder instanceof PlanNode2 && ((PlanNode2) holder).parent != null)
      {
         if ((es2 = findTableByName(((PlanNode2) holder).parent, name)) != null)
            es = es2;
      }
      return es;
   }

   protected static void bindReferenceAt(int cmd, DatabaseMetaBase[] items, int key, Object reference, ResourceHolder holder, int opt, int lock, Session session)
   throws SQLException
   {
      // This runs before anything is stored, so a duplicate name leaves items[key] untouched.
      // Every reference must be a Catalog for this cast.
      checkDuplicateDeclaration((Catalog) reference, holder.lookup);
      if (reference instanceof CursorStatement)
         items[key] = (CursorStatement) reference;
      else if (reference instanceof SubqueryRef)
      {
         SubqueryRef sq = (SubqueryRef) reference;
         items[key] = holder.connection.database.openSubquery(sq);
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
      else if (reference instanceof CursorHolder)
         items[key] = (CursorHolder) reference;
      else
      {
         Catalog tr = (Catalog) reference;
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
                  String c = holder.connection.database.resolveCatalogName((Catalog) reference);
                  if (c == null)
                     throw e;
                  items[key] = TableOpener.openTable(holder.connection.database, tr, c);
               }
               catch (Exception de)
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

   private static boolean processSpecialFunction(UnionNode tree, TableMeta tf, ResourceHolder holder, boolean ignoreFailure)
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
            ref = (tf.getArgs() == null) ? null : tf.getArgAt(0);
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
            tf.setValue(holder.connection.settings.defaultValue);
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
   public static int collectIndexColumns(ConnectionContext svr, Object src, String idx, IndexListener listener, Object index, Object indexExpr, Object whereExpr, Session session)
   throws SQLException
   {
      // A fetcher is unwrapped to its source. hasFetcher also suppresses the final null-column
      // callback.
      boolean hasFetcher = src instanceof BaseFetcher;
      if (hasFetcher)
         src = ((BaseFetcher) src).getSource();
      String tableName;
      if (src instanceof DatabaseMetaBase)
         tableName = ((DatabaseMetaBase) src).getName();
      else
         tableName = ((ExprUtils) src).getName();
      Catalog tr = new Catalog(tableName);
      // Columns are collected only when a listener is given.
      ObjectArrayList columns = (listener == null) ? null : new ObjectArrayList();
      int fcnt;
      try
      {
         fcnt = resolveReferences(columns, indexExpr, src, svr, tr, session);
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
            fcnt |= resolveReferences(columns, whereExpr, src, svr, tr, session);
         }
         catch (SQLException e)
         {
            throw SQLState.SQLException("Index " + idx + " should have an invalid index expression " + indexExpr + " for " + whereExpr
               + " : " + e.getMessage(), e.getErrorCode());
         }
      if (listener != null)
         for (int i = 0; i < columns.size(); i++)
         {
            Object rr = columns.get2(i);
            if (rr instanceof Column)
               listener.accept(src, (Column) rr, index);
         }
      // When either expression contains a special function (FLAG_LOCAL), the listener gets one
      // extra call with a null column.
      if ((fcnt & FLAG_LOCAL) != 0 && !hasFetcher && listener != null)
         listener.accept(src, null, index);
      return fcnt;
   }

   /*
    * Resolve the reference by name
    * 
    * @return the status flags (LOCAL or NESTED)
    */
   public static int resolveReferences(ObjectArrayList columns, Object tree, Object dtm, ConnectionContext svr, Catalog tr, Session session)
   throws SQLException
   {
      // The result is the OR of the flags of every node visited, and 0 for a tree without columns
      // or special functions.
      int flag = 0;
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
            else if (dtm instanceof ExprUtils)
            {
               Column col;
               ExprUtils dt = (ExprUtils) dtm;
               // A reference already bound to a ColumnRef resolves to the column that ColumnRef
               // points at. A ColumnInfo is looked up by its bare name only.
               if (ref.getResolved() instanceof ColumnRef)
                  col = ((Column) ref.getResolved()).getTarget();
               else
               {
                  ColumnSource csi;
                  if (ref.getResolved() instanceof ColumnInfo)
                     csi = new ColumnSource(((ColumnInfo) ref.getResolved()).getName());
                  else
                     csi = ref.getColumnSource();
                  col = dt.lookupColumn(csi);
                  // On a miss, a qualified name whose first part equals this table's name
                  // (ignoring case) is retried without that part. The shortened source is written
                  // back into the reference.
                  if (col == null && csi.size() > 1)
                  {
                     if (dt.getName().equalsIgnoreCase(csi.getItemString(0)))
                     {
                        ref.setSource(csi.tail());
                        col = dt.lookupColumn(ref.getColumnSource());
                     }
                  }
               }
               if (col != null)
                  rs = dt.resolveExpr(svr, tr, dt.keyOf(col), col, dt.keySpec, session);
            }
            else if (dtm instanceof ColumnResolver)
               rs = ((ColumnResolver) dtm).resolve(ref.getColumnSource());
            // If no source resolves the name, this raises error 213249.
            if (rs == null)
               throw SQLState.SQLException("failed to find " + ref.getLabel() + " !", 213249);
            ref.bind(rs);
            // FLAG_NESTED is raised for columns that report isResolved.
            if ((rs instanceof Column) && ((Column) rs).isResolved())
               flag |= FLAG_NESTED;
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
               flag |= FLAG_LOCAL;
            }
            else
            {
               try
               {
                  flag |= resolveReferences(columns, tf.getArgs(), dtm, svr, tr, session);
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
            flag = resolveReferences(columns, agf.getArg(), dtm, svr, tr, session);
         }
         else if (tree instanceof AggregateExpression)
         {
            AggregateExpression exp = (AggregateExpression) tree;
            // Bitwise OR evaluates both calls, so both sides are always resolved.
            flag = resolveReferences(columns, exp.left, dtm, svr, tr, session) | resolveReferences(columns, exp.right, dtm, svr, tr, session);
         }
         else if (tree instanceof UnaryExpression)
         {
            UnaryExpression exp = (UnaryExpression) tree;
            flag = resolveReferences(columns, exp.operand, dtm, svr, tr, session);
         }
         else if (tree instanceof NaryExpression)
         {
            NaryExpression exp = (NaryExpression) tree;
            flag = resolveReferences(columns, exp.operands, dtm, svr, tr, session);
         }
         else if (tree instanceof FunctionCall)
         {
            FunctionCall ucf = (FunctionCall) tree;
            flag = resolveReferences(columns, ucf.getArguments(), dtm, svr, tr, session);
         }
      }
      else if (tree instanceof Object[])
      {
         Object[] expList = (Object[]) tree;
         for (int i = 0; i < expList.length; i++)
            flag |= resolveReferences(columns, expList[i], dtm, svr, tr, session);
      }
      return flag;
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
                     Column ref0 = dc.getTarget();
                     doHandle = !dc.nameFor(col).equalsIgnoreCase(ref0.nameFor(col));
                     if (doHandle)
                        dc.setColumnName(ref0.nameFor(col));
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
      return (holder instanceof IndexedGroup || (holder instanceof PlanNode2 && ((PlanNode2) holder).getGroup() != null));
   }

   /**
    * Only valid after hasDelegate returned true.
    */
   private static IndexedGroup getDelegate(ResourceHolder holder)
   {
      if (holder instanceof IndexedGroup)
         return (IndexedGroup) holder;
      else
         return ((PlanNode2) holder).getGroup();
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
            ((ConnectionState) tree).setState(holder.connection.sessionState);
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
               ref = holder.connection.database.mapRows(crf.getColumnSource());
               if (ref != null)
                  crf.bind(ref);
               else
               {
                  ColumnInfo col = findColumnForName(crf.getColumnSource(), holder);
                  if (col == null)
                  {
                     if (holder instanceof PlanNode2)
                     {
                        PlanNode2 prn = (PlanNode2) holder;
                        if (prn.slots != null && (index = prn.slots.indexOf(crf.getColumnSource())) >= 0)
                           crf.bind(prn.items[index]);
                     }
                     if (crf.getBinding() == null && holder.connection.stateFactory != null)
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

}
