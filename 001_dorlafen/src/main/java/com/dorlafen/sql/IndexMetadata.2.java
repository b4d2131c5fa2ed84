package com.dorlafen.sql;

import com.dorlafen.expression.AggregateFunction;
import com.dorlafen.expression.BinaryExpression;
import com.dorlafen.expression.FunctionCall;
import com.dorlafen.expression.Identifier;
import com.dorlafen.expression.NestedExpression;
import com.dorlafen.expression.Parameter;
import com.dorlafen.expression.UnaryExpression;
import com.dorlafen.expression.WrapperExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.Clock;
import com.dorlafen.global.IntList;
import com.dorlafen.global.NodeCollection;
import com.dorlafen.global.NodeList;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import java.sql.SQLException;

public final class IndexMetadata
{
  private static final int BIT_FLAGGED = 8;

  /**
   * Replaces the first reference to target, compared by identity, among node's direct children and
   * returns true, or returns false when none is found. LazyValue wrappers are unwrapped first, and
   * NestedExpression is followed inward. Arrays and collections are scanned from the end, so the
   * last match is the one replaced.
   */
  private static final boolean replaceReference(Object node, Object target, RowAccessor replacement)
  {
    if ((node instanceof RowAccessor)) {
      while (node instanceof LazyValue)
        node = ((LazyValue)node).getSource();
      if ((node instanceof Identifier)) {
        Identifier identifier = (Identifier)node;
        if (identifier.getBound() == target) {
          identifier.bind(replacement);
          return true;
        }
      } else if ((node instanceof BinaryExpression)) {
        BinaryExpression binary = (BinaryExpression)node;
        if (binary.left == target) {
          binary.left = replacement;
          return true;
        }
        if (binary.right == target) {
          binary.right = replacement;
          return true;
        }
      } else if ((node instanceof FunctionCall)) {
        FunctionCall call = (FunctionCall)node;
        Object[] args = call.getArgs();
        for (int i = 0; i < args.length; i++) {
          if (args[i] == target) {
            call.setArg(i, replacement);
            return true;
          }
        }
      } else if ((node instanceof UnaryExpression)) {
        UnaryExpression unary = (UnaryExpression)node;
        if (unary.operand == target) {
          unary.operand = replacement;
          return true;
        }
      } else if ((node instanceof NestedExpression)) {
        return replaceReference(((NestedExpression)node).inner, target, replacement);
      }
    } else if ((node instanceof Object[])) {
      Object[] items = (Object[])node;
      for (int i = items.length - 1; i >= 0; i--) {
        if (items[i] == target) {
          items[i] = replacement;
          return true;
        }
      }
    } else if ((node instanceof NodeCollection)) {
      NodeCollection collection = (NodeCollection)node;
      for (int i = collection.size() - 1; i >= 0; i--) {
        if (collection.get(i) == target) {
          collection.set(i, replacement);
          return true;
        }
      }
    }
    return false;
  }

  private static final void addScopeEntry(int flags, Object expression, Object parent, QueryContext context) throws SQLException {
    if ((flags & 0x20) != 0) {
      return;
    }
    // The 0x20 bit stops the nested resolveTree below from re-entering this method. 0x10 is
    // dropped so that inner pass never creates entries itself.
    int resolveFlags = flags | 0x20;
    if ((resolveFlags & 0x10) != 0) {
      resolveFlags -= 16;
    }

    int[] actions = resolveOperand(new Object[] { expression }, 0, context, resolveFlags);
    int frameIndex = reduceActions(actions);
    // Only an expression tied to exactly one frame that holds a row source gets an entry. Every
    // negative marker stops here.
    if ((frameIndex < 0) || (!(context.frames[frameIndex] instanceof FrameHolder))) {
      return;
    }

    RowSource rowSource = ((FrameHolder)context.frames[frameIndex]).getRowSource();
    LazyValue entry = null;
    if (rowSource.children != null) {
      for (int i = 0; i < rowSource.children.length; i++) {
        // Matches by equals, so an equal expression found elsewhere reuses the same entry.
        if (expression.equals(rowSource.children[i])) {
          entry = rowSource.children[i];
          break;
        }
      }
    }
    // The parent already is that entry, so there is nothing to rewrite.
    if (entry == parent) {
      return;
    }

    // New entries are created only when the caller passed 0x10.
    if ((entry == null) && ((flags & 0x10) != 0)) {
      entry = new LazyValue(expression, rowSource);
      if (rowSource.children == null) {
        rowSource.children = new LazyValue[] { entry };
      } else {
        rowSource.children = ((LazyValue[])ArrayUtil.appendElement(rowSource.children, entry));
      }
    }

    if (entry != null) {
      replaceReference(parent, expression, entry);
    }
  }

  /**
   * Walks node, binding identifiers and collecting into actions the frame indexes it depends on
   * plus marker codes. It returns false only in lenient mode when a name cannot be resolved;
   * otherwise unresolved names throw. depth grows by one per level of recursion.
   */
  protected static final boolean resolveTree(IntList actions, NodeCollection path, int flags, Object node, Object parent, QueryContext context, boolean lenient, int depth)
    throws SQLException
  {
    if ((node instanceof RowAccessor)) {
      if ((node instanceof Parameter)) {
        // A ? parameter needs values on the connection before it can be bound.
        if (context.connection.paramValues == null) {
          throw SQLState.SQLException("A sql with ? can not run directly.", 213250);
        }
        ((Parameter)node).bindValues(context.connection.paramValues);
        addToSet(actions, -2147483546);
      } else if ((node instanceof ColumnMetadata)) {
        ColumnMetadata column = (ColumnMetadata)node;

        int frameIndex = findTableIndex(context, column);
        if (frameIndex < 0)
        {
          if (!hasOuterTable(context)) {
            if (lenient) {
              return false;
            }
            throw SQLState.SQLException(new StringBuffer().append("Invalid cursor name: ").append(column.getCursorName()).append(".").toString(), 212992);
          }

          // No frame owns the column but an outer table exists, so the column is recorded as an
          // outer reference.
          frameIndex = -2147483543;
        }

        addToSet(actions, frameIndex);
      } else if ((node instanceof Identifier)) {
        Identifier identifier = (Identifier)node;

        if (identifier.isUnbound()) {
          Object variable = context.connection.sqlConnection.getVariable(identifier.getName());
          if (variable != null) {
            identifier.bind(variable);
            return true;
          }

          ColumnMetadata cursor = bindReferences(identifier.getName(), context);

          if (cursor == null)
          {
            if (((context instanceof CursorState)) && (((CursorState)context).buffer != null)) {
              CursorState cursorState = (CursorState)context;
              int valueIndex = cursorState.buffer.indexOf(identifier.getName());
              if (valueIndex >= 0) {
                NodeCollection visited = path == null ? new NodeList(5) : path;
                // The alias value is added before the loop, so the check also catches a value that
                // is this very node.
                visited.add(cursorState.values[valueIndex]);
                for (int i = 0; i < visited.size(); i++) {
                  Object current = visited.get(i);
                  // A value that leads back to this node, or a chain nested too deep, is a circular reference
                  if ((node == current) || (((current instanceof Identifier)) && (node == ((Identifier)current).getBound())) || (((current instanceof Identifier)) && ((((Identifier)current).getBound() instanceof UnaryExpression)) && (node == ((UnaryExpression)((Identifier)current).getBound()).operand)) || (((current instanceof Identifier)) && (depth > 65)))
                  {
                    Object first = node;
                    // Picks the entry next to the offending one for the error text. When i = 0 it
                    // uses entry 1, and when the path holds a single entry it falls back to entry
                    // 0.
                    int neighbour = i > 0 ? i - 1 : i + 1;
                    if (neighbour == visited.size()) neighbour--;
                    Object second = visited.get(neighbour);

                    if ((first == second) && ((first instanceof Identifier)))
                      second = ((Identifier)first).getParentName();
                    else {
                      if (((first instanceof Identifier)) && (((Identifier)first).getParentName() != null))
                        first = ((Identifier)first).getParentName();
                      if (((second instanceof Identifier)) && (((Identifier)second).getParentName() != null)) {
                        second = ((Identifier)second).getParentName();
                      }
                    }
                    throw SQLState.SQLException(new StringBuffer().append("Across reference: ").append(first).append(" and ").append(second).toString(), 213249);
                  }
                }
                if (((node instanceof Identifier)) && (((Identifier)node).getParentName() != null)) {
                  visited.add(node);
                }

                identifier.bind(cursorState.values[valueIndex]);
                // Follows the alias into its own value with the select list as parent and depth +
                // 1, so a long chain eventually trips the depth > 65 limit.
                if (!resolveTree(actions, visited, flags, cursorState.values[valueIndex], cursorState.values, context, lenient, depth + 1))
                {
                  return false;
                }
              }
            }

            if (identifier.isUnbound())
            {
              if (hasOuterTable(context)) {
                TableReference outer = getOuterTable(context);
                // The identifier is resolved in the outer query's context with throwaway actions
                // and flags 0. Here it only counts as an outer reference. The outer table entry is
                // flagged so that its TableEntry later reports the same marker.
                if (!resolveTree(new IntList(1), null, 0, node, parent, outer.source, lenient, depth + 1))
                {
                  return false;
                }
                outer.source.tableEntries[outer.index].flagged = true;
                addToSet(actions, -2147483543);
              } else if ((identifier.getName().equalsIgnoreCase("level")) && ((context instanceof CursorState)) && (((CursorState)context).levelHolder != null))
              {
                // All "level" identifiers in one cursor share one variable, created on first use
                // with default 1. The check below avoids binding that variable to itself.
                if (((CursorState)context).levelHolder.levelVariable == null) {
                  ((CursorState)context).levelHolder.levelVariable = new Identifier("level");
                  ((CursorState)context).levelHolder.levelVariable.setDefault(ValueConverter.fromInt(1));
                }
                if (((CursorState)context).levelHolder.levelVariable != identifier) {
                  identifier.bind(((CursorState)context).levelHolder.levelVariable);
                }
              } else {
                if (lenient) {
                  return false;
                }

                // A qualified name, or a connection without defaults, is an error. Otherwise the
                // unknown name becomes a connection parameter, which is then resolved so the
                // parameter marker is recorded, and that needs paramValues set.
                if ((identifier.getParentName() != null) || (context.connection.defaults == null)) {
                  // A '(' after the first character is reported as an unknown function instead of
                  // an unknown column.
                  if (identifier.getName().toText().indexOf('(') > 0) {
                    throw SQLState.SQLException(new StringBuffer().append("Invalid function or variable:").append(identifier.getName()).append(".").toString(), 213251);
                  }
                  throw SQLState.SQLException(new StringBuffer().append("Invalid column or variable: ").append(identifier).toString(), 213249);
                }

                Parameter parameter = context.connection.createParameter(identifier.getName());
                identifier.bind(parameter);
                resolveTree(actions, path, flags, parameter, identifier, context, lenient, depth + 1);
              }
            }
          }
          else
          {
            identifier.bind(cursor);

            int frameIndex = findTableIndex(context, cursor);
            if (frameIndex < 0)
            {
              if (lenient) {
                return false;
              }
              throw SQLState.SQLException(new StringBuffer().append("Invalid cursor name: ").append(cursor.getCursorName()).append(".").toString(), 212992);
            }

            addToSet(actions, frameIndex);
          }
        } else {
          if (!resolveTree(actions, path, flags, identifier.getBound(), identifier, context, lenient, depth + 1)) {
            return false;
          }
        }

        // Columns are linked only in the second pass of resolveOperand (0x2), which runs only for
        // a CursorState, and never inside an aggregate argument (0x4).
        if (((flags & 0x2) != 0) && ((flags & 0x4) == 0)) {
          if ((identifier.getBound() instanceof ColumnMetadata)) {
            linkColumn(identifier, (CursorState)context);
          }
        }
      } else if ((node instanceof LazyValue)) {
        LazyValue lazy = (LazyValue)node;
        if (!resolveTree(actions, path, flags, lazy.getSource(), lazy, context, lenient, depth + 1))
        {
          return false;
        }
      } else if ((node instanceof FunctionCall)) {
        FunctionCall call = (FunctionCall)node;

        if (FunctionCall.isSpecialCall(call)) {
          if (!resolveSpecialFunction(actions, call, context, lenient)) {
            return false;
          }
          if (((flags & 0x2) != 0) && ((flags & 0x4) == 0))
          {
            if ((call.getFunctionId() != 67) && (call.getFunctionId() != 107))
            {
              linkTable(call, (CursorState)context);
            }
          }
        } else {
          if (!resolveTree(actions, path, flags, call.getArgs(), call, context, lenient, depth + 1))
          {
            return false;
          }
          if (FunctionCall.isSimpleCall(call)) {
            addToSet(actions, -2147483544);
          } else {
            switch (call.getFunctionId()) {
            case 78:
            case 134:
              // These calls take the connection's current value once, at resolve time.
              call.setResult(context.connection.sqlConnection.currentValue());
              break;
            default:
              break;
            }

            // Non-simple calls may be turned into a LazyValue on the single frame they depend on,
            // with the parent then pointing at that shared entry.
            addScopeEntry(flags, call, parent, context);
          }
        }
      } else if ((node instanceof BinaryExpression)) {
        BinaryExpression binary = (BinaryExpression)node;

        if (!resolveTree(actions, path, flags, binary.left, binary, context, lenient, depth + 1))
        {
          return false;
        }
        if (!resolveTree(actions, path, flags, binary.right, binary, context, lenient, depth + 1))
        {
          return false;
        }

        // A LazyValue on the left is excluded. Only a direct identifier facing a non-empty string
        // literal has the text converted for the listed types.
        if (((binary.left instanceof Identifier)) && (!(binary.left instanceof LazyValue)) && ((binary.right instanceof String)))
        {
          if (((String)binary.right).length() > 0) {
            switch (((Identifier)binary.left).getType()) {
            case 91:
            case 92:
            case 93:
              binary.right = Clock.convertText((String)binary.right);
              break;
            default:
              break;
            }
          }
        }
      } else if ((node instanceof UnaryExpression)) {
        UnaryExpression unary = (UnaryExpression)node;
        if (!resolveTree(actions, path, flags, unary.operand, unary, context, lenient, depth + 1))
        {
          return false;
        }
      } else if ((node instanceof NestedExpression)) {
        NestedExpression nested = (NestedExpression)node;
        if (!resolveTree(actions, path, flags, nested.inner, nested, context, lenient, depth + 1))
        {
          return false;
        }
      } else if ((node instanceof AggregateFunction)) {
        AggregateFunction aggregate = (AggregateFunction)node;
        if (!(context instanceof CursorState))
        {
          throw SQLState.SQLException(new StringBuffer().append("The aggregate function ").append(node).append(" can only be used in SELECT statement.").toString(), 270336);
        }

        if ((flags & 0x4) != 0)
        {
          throw SQLState.SQLException(new StringBuffer().append("The aggregate function ").append(aggregate).append(" is contained in other aggregate function.").toString(), 270336);
        }

        if ((flags & 0x1) == 0)
        {
          throw SQLState.SQLException(new StringBuffer().append("The aggregate function ").append(node).append(" can only be used in select-list, HAVING clause, and ORDER BY clause of SELECT statement.").toString(), 270336);
        }

        // The argument is resolved with 0x4 so that a nested aggregate is rejected by the check
        // above.
        if (!resolveTree(actions, path, flags | 0x4, aggregate.getArgument(), aggregate, context, lenient, depth + 1))
        {
          return false;
        }
        if (aggregate.getKind() == 3) {
          addToSet(actions, -2147483543);
        }
        // Records that an aggregate was found; resolveOperand uses this to decide on the linking
        // pass.
        addToSet(actions, -2147483548);
        CursorState cursorState = (CursorState)context;
        if (cursorState.pageStore == null) cursorState.pageStore = new NodeList();
        int existing = cursorState.pageStore.indexOfNode(aggregate);
        // Reuse an aggregate already collected by pointing the parent at it
        if ((existing < 0) || (!replaceReference(parent, aggregate, (AggregateFunction)cursorState.pageStore.get(existing))))
        {
          // Also reached when the parent could not be pointed at the collected aggregate.
          cursorState.pageStore.add(aggregate);
        }
      } else {
        if ((node instanceof TableEntry)) {
          TableEntry entry = (TableEntry)node;
          if (entry.flagged) {
            addToSet(actions, -2147483543);
          }
        } else if ((node instanceof WrapperExpression)) {
          WrapperExpression wrapper = (WrapperExpression)node;
          if (!resolveTree(actions, path, flags, wrapper.getInner(), wrapper, context, lenient, depth + 1))
          {
            return false;
          }
        }
      }
    } else if ((node instanceof Object[])) {
      Object[] items = (Object[])node;
      for (int i = 0; i < items.length; i++) {
        // Elements are resolved against the array's parent rather than the array, so a reference
        // rewritten for an element is searched for in that parent.
        if (!resolveTree(actions, path, flags, items[i], parent, context, lenient, depth + 1))
        {
          return false;
        }
      }
    }
    return true;
  }

  private static int[] resolveOperand(Object container, int index, QueryContext context, int flags)
    throws SQLException {
    // container must be an Object[] or a NodeList; any other type fails the cast.
    Object operand = (container instanceof Object[]) ? ((Object[])container)[index] : ((NodeList)container).get(index);

    IntList actions = new IntList(context.frames.length);
    resolveTree(actions, null, flags, operand, container, context, false, 0);
    // The second pass runs only when 0x1 is set, an aggregate was found and the operand belongs to
    // the cursor's select list. It marks that entry valid and re-resolves with 0x2 into the same
    // actions.
    if (((flags & 0x1) != 0) && (actions.contains(-2147483548))) {
      CursorState cursorState = (CursorState)context;
      if (cursorState.values == container) {
        cursorState.valid[index] = true;
        resolveTree(actions, null, flags | 0x2, operand, container, context, false, 0);
      }
    }

    return collectActions(actions);
  }

  public static final int[] collectActions(IntList actions)
  {
    boolean hasParameter = actions.contains(-2147483546);

    actions.contains(-2147483545);
    if (actions.size() > 1) {
      actions.contains(-2147483544);
    }

    boolean hasOuterReference = actions.contains(-2147483543);
    // An outer reference overrides every frame index and marker found. Only it and the parameter
    // marker survive.
    if (hasOuterReference) {
      actions.clear();
    }
    if (hasOuterReference) {
      addToSet(actions, -2147483543);
    }

    // An expression that touched no frame and no marker gets -2147483545, so the result is never
    // empty.
    if (actions.size() == 0) {
      addToSet(actions, -2147483545);
    }

    if (hasParameter) addToSet(actions, -2147483546);
    int[] result = actions.toArray();
    ArrayUtil.sortInts(result);
    return result;
  }

  // Reduces the sorted action codes to one frame index or a negative marker code
  public static final int reduceActions(int[] actions) {
    // Relies on the ascending sort from collectActions. The marker codes lie just above
    // Integer.MIN_VALUE, so they come before any frame index, with the parameter marker ahead of
    // the others. Examples: {-2147483546, 3} gives -2147483541; {1, 2} gives -2147483542;
    // {-2147483546} alone gives -2147483545; {2} gives 2. The input must not be empty, and
    // collectActions never returns an empty array.
    int position = 0;

    boolean hasParameter = false;
    if (actions[position] == -2147483546) {
      position++;

      hasParameter = true;
      if (position >= actions.length) return -2147483545;
    }

    if (actions[position] == -2147483544) {
      position++;
      if (position >= actions.length) return -2147483544;
    } else {
      if (actions[position] == -2147483543) {
        return -2147483543;
      }
    }

    if (actions[position] == -2147483545) {
      return -2147483545;
    }

    if (actions.length - 1 > position) {
      return -2147483542;
    }

    if (hasParameter) {
      return -2147483541;
    }

    return actions[position];
  }

  private static boolean isOperatorAllowed(BinaryExpression condition, QueryContext context) throws SQLException
  {
    // Operators in this group are always allowed. For 1078, 1081 and 1071, right must be an
    // Object[] long enough for the indexes read. 1071 also needs either length 5 with a
    // non-negative number at index 4, or length 7 with a Parameter at index 5.
    if ((condition.operator == 1036) || ((condition.operator == 1082) && ((condition.left instanceof Object[]))) || (condition.operator == 1037) || (condition.operator == 1031) || (condition.operator == 1032) || (condition.operator == 1033) || (condition.operator == 1034) || ((condition.operator == 1078) && (((Object[])condition.right)[0] == null)) || ((condition.operator == 1081) && (((Object[])condition.right)[0] == null)) || ((condition.operator == 1071) && (((Object[])condition.right)[2] == null) && (((((Object[])condition.right).length == 5) && (((Number)((Object[])condition.right)[4]).intValue() >= 0)) || ((((Object[])condition.right).length == 7) && (((Object[])condition.right)[5] instanceof Parameter))))) {
      return true;
    }

    // In mode 8, 1093 is refused whatever the isolation level.
    if ((condition.operator == 1093) && (context.connection.options.mode == 8)) {
      return false;
    }

    // Outside the first group only 1093 and 1091 pass, and only with isolation level 0 or 1 or
    // with auto-commit on. In mode 2, 1091 also needs options.flag.
    if (((condition.operator != 1093) && (condition.operator != 1091)) || ((context.connection.sqlConnection.getTransactionIsolation() != 0) && (context.connection.sqlConnection.getTransactionIsolation() != 1) && (!context.connection.sqlConnection.getAutoCommit())) || ((condition.operator != 1093) && (!context.connection.options.flag) && (context.connection.options.mode == 2)))
    {
      return false;
    }

    return true;
  }
}
