package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.expr.ColumnExpression;
import com.dorlafen.expr.ExprNode;
import com.dorlafen.expr.ExprUtil;
import com.dorlafen.expr.Expression;
import com.dorlafen.global.ColumnIndex;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.FlagList;
import com.dorlafen.global.IntSet;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.TypeUtil;
import java.sql.SQLException;

public final class QueryExecutor
{
	private static final int FLAG_BIT0 = 1;
	private static final int FLAG_BIT2 = 4;
	private static final int FLAG_BIT3 = 8;

	/**
	 * Binds nodes recursively, walking NodeGroup children with the same ctx; other node types are
	 * left as they are.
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
	 * Replaces each NodeGroup by its members and returns true if any flattenInto call did. Pending
	 * names are flushed first, so positions are registered against the new list.
	 */
	protected static final boolean flattenNodes(final QueryContext ctx, final NodeGroup kvParents, final ObjectList holders) throws SQLException
	{
		boolean flag = false;
		final ObjectList newList = new ObjectList(ctx.nodes.length + 5);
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
				// The node is registered at the index it is about to take.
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
	 * Builds the plan, row set, limits and streaming choice for one SELECT node; a sub-select is
	 * compiled as a union instead.
	 */
	protected static CompiledSelect compileSelect(final int bindFlags, final RowProducer outerCtx,
			final ConditionNode selectNode, final QueryContext ctx,
			final int level, boolean flag, final BindContext bindContext) throws SQLException
	{
		if(selectNode.subSelect != null)
		{
			return buildUnionNode(bindFlags, outerCtx, selectNode.subSelect, selectNode.lastConverted, null, ctx, level, bindContext);
		}
		// Operator 75 clears flag; the same test is passed to CompiledSelect.
		if(selectNode.operator == 75 && flag)
		{
			flag = false;
		}
		// Without elseList every elseConverted item joins firstConverted; with it, only
		// non-constant items move.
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
					selectNode.firstConverted = new ObjectList(5);
				}
				// Walks backwards so removeAt does not shift items not yet visited. Only constant
				// items stay in elseConverted, and these later become sortKeys.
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
		// Flag 6 is used when flag is already set, there is more than one arg, or the first arg is
		// a QueryNode; otherwise 3.
		final int bindFlag = (flag || selectNode.args.size() > 1 || selectNode.args.get(0) instanceof QueryNode) ? 6 : 3;
		ctx.nodes = new QueryNode[(selectNode.args == null) ? 0 : selectNode.args.size()];
		for(int i = 0; i < ctx.nodes.length; ++i)
		{
			// With joinOrder 7 the slots are filled from the end: with three args, arg 0 goes to
			// slot 2 and arg 2 to slot 0.
			bindSourceItem(selectNode.operator, ctx.nodes, (ctx.connection.options.joinOrder == 7) ? (ctx.nodes.length - 1 - i) : i,
					selectNode.args.get(i), ctx, bindFlag, level, bindContext);
		}
		prepareConditionTree(outerCtx, selectNode, ctx, level, bindContext);
		bindNodes(ctx, ctx, level, bindContext);
		boolean groupFlag = false;
		// Each NodeGroup shares firstConverted, created if absent. After flattening it is set to
		// null if empty.
		for (int i = 0; i < ctx.nodes.length; ++i)
		{
			final QueryNode node = ctx.nodes[i];
			if(node instanceof NodeGroup)
			{
				final NodeGroup kvGroup = (NodeGroup)node;
				if (selectNode.firstConverted == null)
				{
					selectNode.firstConverted = new ObjectList(5);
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
		ctx.resultFlags = new FlagList(selectNode.firstList.size(), true);
		ctx.columnRefs = expandSelectList(selectNode.firstList, ctx);
		if(ctx.resultFlags.size() == 0)
		{
			ctx.resultFlags = null;
		}
		ctx.nullFlags = new boolean[ctx.columnRefs.length];
		NamedValue[] intoVariables = null;
		// The INTO list must match the select column count; the message reports which side is
		// short and by how much.
		if(selectNode.secondList != null) // INTO
		{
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
			if(ctx.nodes.length > 1)
			{
				throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not assign filter condition or join filter condition in multi table.", 270337);
			}
			// Both CONNECT BY sides must resolve to at most one node.
			if(resolveOperandIndexes(selectNode.values, 3, ctx, 0).length > 1 || resolveOperandIndexes(selectNode.values, 4, ctx, 0).length > 1)
			{
				throw SQLState.SQLException("The START WITH initial-condition connect by [nocycle] recurse-condition  can not assign filter condition or join filter condition in multi table.", 270337);
			}
			if(selectNode.values[0] != null)
			{
				if(selectNode.firstConverted == null)
				{
					selectNode.firstConverted = new ObjectList(5);
				}
				selectNode.firstConverted.add(selectNode.values[0]);
			}
			connectBy = new CacheSlot();
			// values[1] sets valid; values[3] and values[4] fill the key and row sides.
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
			// A condition is built only when the first node accepts the row expression under code
			// 37.
			if (ctx.nodes[0].bindParam(37, key, new Object[] { connectBy.rowValue, bindContext }) != 0)
			{
				connectBy.binding = new FilterCondition(0, 37, connectBy.rowValue, null, key, 1);
			}
			ctx.connectBy = connectBy;
		}
		ConnectionInfo node = createPlan(selectNode.firstConverted, ctx, true, bindFlags);
		boolean binaryOuter = false;
		// matched is tracked only for a BinaryRow outer context, and a match turns off streaming
		// below.
		if(outerCtx != null)
		{
			final boolean[] matched = (outerCtx instanceof BinaryRow) ? new boolean[1] : null;
			invalidateMatching(matched, node, ctx.nodes, outerCtx);
			if(matched != null)
			{
				binaryOuter = matched[0];
			}
		}
		// Each select column goes to the set of the node its last resolved index names, or to
		// grouping when it is bound to no node. A leading -2147483546 shifts the index to check
		// from y[0] to y[1].
		final IntSet grouping = new IntSet(ctx.columnRefs.length);
		final IntSet[] m = IntSet.createMatrix(ctx.nodes.length, ctx.columnRefs.length);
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
		final int[][] columnsByNode = IntSet.toIntArrays(m);
		// With no source items nullFlags is dropped. Otherwise CONNECT BY is rejected, and
		// lastConverted is cleared when there is no elseList.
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
		if(hasDistinct || selectNode.elseList != null || selectNode.lastConverted != null)
		{
			final ObjectList cubeColumns = new ObjectList(ctx.nodes.length);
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
				// DISTINCT is an explicit column list, TRUE for the select columns deduplicated,
				// or any other value for key columns taken from the nodes the select list uses.
				if(selectNode.distinct instanceof ObjectList)
				{
					distinctColumns = ((ObjectList)selectNode.distinct).toArray();
				}
				else
				{
					if(selectNode.distinct != Boolean.TRUE)
					{
						final ObjectList keyColumns = new ObjectList(20);
						final IntSet usedNodes = new IntSet(ctx.nodes.length);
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
								// Stops scanning once every node is in use.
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
							// Collects a node's columns of supported type, stopping at the first
							// key-part or fixed-width column.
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
							final int index = keyColumns.indexOf(ctx.columnRefs[k]);
							if(index >= 0)
							{
								keyColumns.insertAt(0, keyColumns.removeAt(index));
							}
						}
						distinctColumns = keyColumns.toArray();
					}
					else
					{
						final ObjectList selectColumns = new ObjectList(20);
						for (int k = 0; k < ctx.columnRefs.length; ++k)
						{
							// Columns with their nullFlags entry set are left out of the DISTINCT
							// key.
							if((ctx.nullFlags == null || !ctx.nullFlags[k]) && selectColumns.indexOf(ctx.columnRefs[k]) < 0)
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
				// DISTINCT over an empty key set yields at most one row.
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

		// groupColumns are dropped when empty, or when there are no source items and no row set
		// keys. Otherwise each must appear in the row set, and the first that does not raises an
		// error.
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
				// CUBE and ROLLUP allow at most 30 grouping columns.
				if(rowSet.cachedFlag != null && rowSet.objectRows.length > 30)
				{
					throw SQLState.SQLException("The maximum number of columns or expressions in a GROUP BY WITH CUBE or WITH ROLLUP statement is 30.", 40960);
				}
			}
			rowSet.flushPending();
			// a single key column may be served by a matching condition of the first node
			if(rowSet.intKeys.length <= 1)
			{
				if(rowSet.objectKeys != null && rowSet.objectKeys.length == 1 && rowSet.objectRows == null && rowSet.objectValues == null)
				{
					final String key = ExprUtil.appendValue(new StringBuffer(), rowSet.objectKeys[0]).toString();
					if (ctx.nodes[0].bindParam(98, key, new Object[] { rowSet.objectKeys[0], ctx.connection.options }) > 0)
					{
						if (node.operands == null)
						{
							final Expression binaryExpression = new Expression(98, rowSet.objectKeys[0], rowSet.boolValues[0] ? Boolean.TRUE : Boolean.FALSE);
							final ObjectList list = new ObjectList(1);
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
					final String key = ExprUtil.appendValue(new StringBuffer(), rowSet.objectValues[0]).toString();
					if (ctx.nodes[0].bindParam(95, key, new Object[] { rowSet.objectValues[0], ctx.connection.options }) > 0)
					{
						// The second probe passes null arguments. A result of 2 or 3 selects
						// access type 98, anything else 95, and only 98 may reuse a condition
						// already in the plan.
						final int bindResult = ctx.nodes[0].bindParam(95, key, null);
						final int accessType = bindResult != 2 && bindResult != 3 ? 95 : 98;
						if (node.operands == null)
						{
							final Expression binaryExpression = new Expression(accessType, rowSet.objectValues[0], rowSet.boolFlags[0] ? Boolean.TRUE : Boolean.FALSE);
							final ObjectList list = new ObjectList(1);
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
			// A row set with no values, rows or keys is dropped.
			if(ExprUtil.isEmpty(rowSet.objectValues) && ExprUtil.isEmpty(rowSet.objectRows) && ExprUtil.isEmpty(rowSet.objectKeys))
			{
				rowSet = null;
			}
		}
		// Flag is forced on for bind flag 6, source items, or row set rows.
		if(!flag && (bindFlag == 6 || ctx.nullFlags != null || (rowSet != null && rowSet.objectRows != null)))
		{
			flag = true;
		}
		// A Number in second caps maxRows; an Object[] sets fetchSize from its first element,
		// narrowed to short.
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
		// Numeric limits are folded in and cleared, and only non-numeric ones stay for binding.
		// offset only grows and maxRows only shrinks. With second = 50 and elseValues {10, 20},
		// offset becomes 10 and maxRows 20.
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
		if(ctx.nodes.length != 0)
		{
			if(intoVariables != null)
			{
				// With INTO variables no more than two rows are fetched.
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
		// Unless evaluationMode is 4096, every condition the plan indexes is marked evaluated.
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
		// singleRowOnly is set only for one unaliased kind-3 source item that is the first column
		// or its source. No node may have a diagonal tablePairs entry, and no node after the first
		// a diagonal operandIndexes entry.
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
}
