package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.Expression;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.IntIntMap;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;
import java.sql.SQLException;

public final class QueryCompiler {
	
	private static final int BASE_VALUE = 1;
	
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
		String encoding = (session.encoding != null) ? session.encoding : "UTF-8";
		PlanBuilder plan = new PlanBuilder(batch.sortOrder, batch.keys, batch.dirty, batch.ranks,
				batch.pendingKeys, totalSize, codec, batch.cached, batch.keyValues == null,
				session.context, encoding);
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
						session.strict, session)) {
					// This writes the columns whose values become available at this step, before
					// the cursor writes its own row id into the buffer.
					if (plan.stepColumns[step] != null) {
						for (int k = 0; k < plan.stepColumns[step].length; k++) {
							int column = plan.stepColumns[step][k];
							int valueIdx = plan.valueIndex[column];
							Object value = com.dorlafen.aggregate.ArrayUtils.convertValue(plan.values[valueIdx],
									session.context, session.encoding);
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
						writer.flushRow(plan.buffer, session.context);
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
		writer.finish(session.context);
		writer.setLimit(limit);
		writer.writeMeta(batch.cached, batch.keyValues == null, plan.buffer, session.context);
		return writer;
	}
	
	/**
	 * Builds the final stage. Without an earlier writer it runs the same join walk as
	 * executeBlock, but passes limit to fillCostsFromRow and never applies the codec.
	 */
	private static com.dorlafen.aggregate.BinaryWriter executeSecondaryBlock(DatabaseMetaBase[] cursors,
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
		String encoding = (session.encoding != null) ? session.encoding : "UTF-8";
		PlanBuilder plan = new PlanBuilder(batch.sortOrder, batch.keyValues, batch.flags,
				batch.order, batch.pendingIndexes, totalSize, codec, null, false, session.context,
				encoding);
		com.dorlafen.aggregate.BinaryWriter result = new com.dorlafen.aggregate.BinaryWriter(1093, plan.buffer.length,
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
							session.strict, session)) {
						if (plan.stepColumns[step] != null) {
							for (int k = 0; k < plan.stepColumns[step].length; k++) {
								int column = plan.stepColumns[step][k];
								int valueIdx = plan.valueIndex[column];
								Object value = com.dorlafen.aggregate.ArrayUtils.convertValue(plan.values[valueIdx],
										session.context, session.encoding);
								result.writeColumn(plan.columns[column], plan.nullColumn[column],
										plan.columnTypes[valueIdx], value, plan.buffer, plan.offsets[column],
										plan.bitmaps[column], (byte) 0);
							}
						}
						cursors[cursorIndex].writeValue(result, plan.buffer, step);
						if (step == batch.sortOrder.length - 1) {
							result.flushRow(plan.buffer, session.context);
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
				writer.writeTo(plan.buffer, plan.fixedLength + plan.variableLength, session.context);
				for (int step = 0; step < batch.sortOrder.length; step++) {
					int cursorIndex = batch.sortOrder[step];
					cursors[cursorIndex].matches(writer.getObject(step));
					cursors[cursorIndex].writeValue(result, plan.buffer, step);
				}
				for (int k = 0; k < plan.valueIndex.length; k++) {
					int column = plan.valueIndex[k];
					Object value = com.dorlafen.aggregate.ArrayUtils.convertValue(plan.values[column], session.context,
							session.encoding);
					result.writeColumn(plan.columns[k], plan.nullColumn[k], plan.columnTypes[column], value,
							plan.buffer, plan.offsets[k], plan.bitmaps[k], (byte) 0);
				}
				result.flushRow(plan.buffer, session.context);
			}
		}
		result.finish(session.context);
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
			second = executePendingRowsBlock(cursors, descriptor, costs, batch, codec, first, cancel,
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
			third = executeSecondaryBlock(cursors, descriptor, costs, batch, codec, second, cancel,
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
	 * handled, so callers can resolve the two groups in separate passes. With flag set, a failing
	 * resolution is swallowed and resolved stays null, which leaves it for a later pass.
	 */
	private static void resolveCandidates(boolean flag, boolean matchFlag, ExecutableStatement executable,
			DdlStatement statement, ResourceHolder holder, int idx2, com.dorlafen.storage.Session session)
			throws SQLException {
		if (statement.resources != null) {
			// The first call binds the holder to the statement's criteria. holder.refs is indexed
			// in step with statement.resources.
			if (holder.refs == null) {
				holder.refs = statement.criteria;
			}
			for (int i = 0; i < statement.resources.length; i++) {
				if (holder.refs[i].resolved == null) {
					ResultHolder handle = holder.refs[i];
					if (handle.matchesFlag() == matchFlag) {
						try {
							IndexNode2 resolved = resolveSubquery(matchFlag, executable, statement, holder,
									idx2, session, i, handle, statement.resources[i].query);
							holder.refs[i].resolved = resolved;
						} catch (SQLException error) {
							if (!flag) {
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
	private static IndexNode2 resolveSubquery(boolean correlated, ExecutableStatement executable,
			DdlStatement statement, ResourceHolder holder, int idx2, com.dorlafen.storage.Session session,
			int index, ResultHolder handle, SelectStatement select) throws SQLException {
		switch (handle.kind) {
		
		case -80298029:
			// A union of the single operator 1012 may first be rewritten into its outer select,
			// and all checks below then apply to the rewritten select.
			if (correlated && select.union != null && select.union.operators.size() == 1
					&& select.union.operators.get(0) == 1012) {
				select = rewriteCteJoin(holder, statement, index, handle, select, session);
			}
			if (!(statement instanceof SelectStatement) || statement.resources.length != 1
					|| holder.resources == null) {
				break;
			}
			if (holder.resources.length != 1 || index != 0 || !(holder.resources[index] instanceof CursorTable)) {
				break;
			}
			if (select.union != null) {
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
		if (select.union != null && select.union.operators.size() == 1 && select.union.operators.get(0) == 1012
				&& select.groupBy == null && select.union.parent instanceof SelectStatement
				&& select.union.operands != null && select.union.operands.size() == 1
				&& select.union.operands.get2(0) instanceof SelectStatement) {
			SelectStatement outer = (SelectStatement) select.union.parent;
			SelectStatement inner = (SelectStatement) select.union.operands.get2(0);
			if (outer.groupBy == null && inner.fromItems != null && inner.fromItems.size() == 1
					&& inner.fromItems.get2(0) instanceof JoinTable) {
				JoinTable join = (JoinTable) inner.fromItems.get2(0);
				if (join.joinType == 1003 && join.joinCondition != null
						&& join.joinCondition instanceof AggregateExpression
						&& ((AggregateExpression) join.joinCondition).operator == 1036
						&& join.operands.length == 2 && join.operands[0] instanceof com.dorlafen.global.Catalog
						&& join.operands[1] instanceof com.dorlafen.global.Catalog) {
					boolean leftIn = isCteJoinSide(holder, statement, handle,
							(com.dorlafen.global.Catalog) join.operands[0]);
					if (leftIn != isCteJoinSide(holder, statement, handle, (com.dorlafen.global.Catalog) join.operands[1])
							&& statement.resources[index].query == select) {
						AggregateExpression condition = (AggregateExpression) join.joinCondition;
						Object left = condition.left;
						Object right = condition.right;
						applyNames(left, 2, new String[] { ((com.dorlafen.global.Catalog) join.operands[0]).getColumnName(),
								null }, session.encoding);
						applyNames(right, 2, new String[] { ((com.dorlafen.global.Catalog) join.operands[1]).getColumnName(),
								null }, session.encoding);
						outer.groupBy = new Object[] { null, null,
								leftIn ? Boolean.TRUE : Boolean.FALSE, left, right };
						statement.resources[index].query = outer;
						statement.resources[index].bind = null;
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
			com.dorlafen.global.Catalog catalog) {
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
	
	private static void propagateFlags(boolean flag, ResourceHolder holder,
			com.dorlafen.storage.CancelableOperation cancel, StatementImpl statement, int mode, int depth,
			com.dorlafen.storage.Session session) throws SQLException {
		if (holder.refs != null) {
			for (int i = 0; i < holder.refs.length; i++) {
				holder.refs[i].propagateFlags(flag, cancel, statement, mode, depth, session);
			}
		}
	}
	
	private static final boolean isOuterJoinType(int joinType) {
		return joinType == 1011 || joinType == 1013 || joinType == 1015;
	}
	
	private static IndexNode2 buildUnion(int idx2, ExecutableStatement executable, Object select,
			ObjectArrayList orderBy, IndexNode2 parentNode, PlanNode2 parentPlan, int flags,
			com.dorlafen.storage.Session session) throws SQLException {
		PlanNode2 plan;
		if (parentNode == null) {
			plan = parentPlan;
		} else {
			plan = new PlanNode2(parentPlan);
		}
		IndexNode2 node;
		if (select instanceof UnionNode) {
			UnionNode union = (UnionNode) select;
			// Child 0 is the union's left side, and children 1 onward are its operands in order.
			node = new IndexNode2(plan, new IndexNode2[1 + union.operands.size()],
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
			PlanNode2 existing = (PlanNode2) parentNode.plan;
			if (existing.columns == null) {
				existing.columns = ColumnInfo.toColumnInfos(plan.columns, session.encoding);
				if (orderBy != null) {
					ObjectArrayList seed = new ObjectArrayList(1);
					addPlaceholder(seed, 0);
					IntIntMap keyMap = new IntIntMap(orderBy.size());
					BatchBuffer order = new BatchBuffer();
					buildOrderByList((AbstractValueList) orderBy, plan, order, (AbstractValueList) seed,
							keyMap);
					// Each ORDER BY key is mapped to its column position in the first leaf. A key
					// missing from that leaf's columns is rejected.
					order.pendingIndexes = new int[order.keyValues.length];
					for (int i = 0; i < order.keyValues.length; i++) {
						order.pendingIndexes[i] = com.dorlafen.global.ArrayUtils.findIndex(plan.columns, order.keyValues[i],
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
				ColumnMeta[] newCols = ColumnInfo.toColumnInfos(plan.columns, session.encoding);
				for (int i = 0; i < existing.columns.length; i++) {
					int type1 = existingCols[i].getType();
					int type2 = newCols[i].getType();
					if (type1 != type2) {
						// An untyped column (type 0) adopts the later branch's type, scale,
						// display size and length. Any other type difference is allowed only when
						// both types are numeric or both are string types.
						if (existingCols[i].getType() == 0) {
							existingCols[i].setType(newCols[i].getType());
							existingCols[i].setScale(newCols[i].getScale());
							existingCols[i].setDisplaySize(newCols[i].getDisplaySize());
							existingCols[i].setLength(newCols[i].getLength());
						} else if (newCols[i].getType() != 0
								&& ((!com.dorlafen.aggregate.ArrayUtils.isNumericType(type1)
										|| !com.dorlafen.aggregate.ArrayUtils.isNumericType(type2))
										&& (!com.dorlafen.aggregate.ArrayUtils.isStringType(type1)
												|| !com.dorlafen.aggregate.ArrayUtils.isStringType(type2)))) {
							throw SQLState.SQLException("unmatched column type for table union.", 270337);
						}
					} else {
						// widen the column so that values of every branch fit
						int length1 = existingCols[i].getLength();
						int length2 = newCols[i].getLength();
						if (length1 < length2) {
							int scaleDiff = newCols[i].getScale() - existingCols[i].getScale();
							if (scaleDiff < 0) {
								length2 -= scaleDiff;
							} else if (scaleDiff > 0) {
								existingCols[i].setScale(newCols[i].getScale());
							}
							// A display size of zero or less is left as it is.
							if (existingCols[i].getDisplaySize() > 0) {
								existingCols[i].setDisplaySize(length2);
							}
							existingCols[i].setLength(length2);
						}
					}
				}
			}
		}
		return node;
	}
	
	protected static void flagColumnUsed(boolean[] flags, RowDescriptor descriptor, DatabaseMetaBase[] cursors,
			ExecutableStatement columnArray) throws SQLException {
		// When flags is given, the first matching cursor sets flags[0] and the search stops
		// without adding sort keys. Otherwise every matching cursor gets one.
		for (int i = 0; i < cursors.length; i++) {
			if (cursors[i].equals(columnArray)) {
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
		TableMeta meta = new TableMeta(66, null);
		meta.setSource(cursors[idx]);
		descriptor.expressions = com.dorlafen.global.ArrayUtils.appendElement(descriptor.expressions,
				new AggregateExpression(1032, meta,
						com.dorlafen.global.ValueConverter.wrapLong(value + 1L)));
		descriptor.columnMap[0][idx] = com.dorlafen.global.ArrayUtils.addIndex(descriptor.columnMap[0][idx],
				descriptor.expressions.length - 1);
	}
	
	private static void propagateSubqueryValues(ResourceHolder holder, ResourceHolder owner, int depth,
			com.dorlafen.storage.Session session) throws SQLException {
		for (int i = 0; i < owner.resources.length; i++) {
			DatabaseMetaBase cursor = owner.resources[i];
			if (cursor instanceof CursorStatement) {
				CursorStatement statement = (CursorStatement) cursor;
				// A reference that has not been resolved leaves its cursor uninitialized here.
				// Join tables are walked recursively.
				IndexNode2 node = holder.refs[statement.columnIndex2].resolved;
				if (node != null) {
					statement.initialize((IndexedGroup) node.plan, session.encoding);
				}
			} else if (cursor instanceof JoinTable) {
				propagateSubqueryValues(holder, ((JoinTable) cursor).joinedTables, depth, session);
			} else if (cursor instanceof AggregateQuery) {
				((AggregateQuery) cursor).executeWith(holder, owner, depth);
			} else if (cursor instanceof NestedCursor) {
				((NestedCursor) cursor).applyUpdates(holder, owner, depth);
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
		}
		return changed;
	}
	
	private static void buildCteTable(ExecutableStatement executable, DdlStatement statement,
			ResourceHolder holder, int idx2, com.dorlafen.storage.Session session) throws SQLException {
		if (statement.resultRows != null) {
			// Errors propagate here, since flag is false. Only references whose matchesFlag is
			// true are resolved.
			resolveCandidates(false, true, executable, statement, holder, idx2, session);
			holder.cache = new ObjectMap(statement.resultRows.size() + 5, true);
			for (int i = 0; i < statement.resultRows.size(); i++) {
				CursorStatement cursor = (CursorStatement) statement.resultRows.get2(i);
				holder.cache.put(cursor.getName(), cursor);
			}
		}
	}
	
}
