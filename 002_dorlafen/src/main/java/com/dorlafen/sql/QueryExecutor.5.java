package com.dorlafen.sql;

import com.dorlafen.engine.ColumnExpression;
import com.dorlafen.engine.Comparison;
import com.dorlafen.engine.Evaluator;
import com.dorlafen.engine.Reference;
import com.dorlafen.engine.ResultBuffer;
import com.dorlafen.engine.RowAccumulator;
import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.EmptyString;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ByteKeyMap;
import com.dorlafen.global.ColumnList;
import com.dorlafen.global.IntSet;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.index.RowIterator;
import com.dorlafen.sql.common.TypeMapper;
import java.sql.SQLException;

public final class QueryExecutor {

	private static final int BIND_FLAG_B = 2;

	private static final int BIND_FLAG_C = 4;

	private static final int BIND_FLAG_D = 8;

	/**
	 * Depth-first walk of a CONNECT BY tree. Rows are appended to result in pre-order, each with
	 * an extra trailing slot holding a RowPosition. The visited map is keyed by row position. The
	 * walk stops once result holds cond_ rows.
	 */
	private static void walkConnectBy(CacheSlot slot, ByteKeyMap visited, int depth, Object key_value, QueryNode node,
			Object[] row, ColumnList result, EmptyString emptyString, int cond_, BindContext bindContext) throws SQLException {
		if (slot.binding != null) {
			// level counter
			slot.binding.setValue(ValueConverter.fromInt(depth));
		}
		// Has one slot more than row for the RowPosition. It is only reallocated after it has been
		// stored in result, so a row skipped as a loop reuses the same array.
		Object[] tmp = new Object[row.length + 1];
		if (slot.index == null) {
			// do full scan.
			node.reset();
			// The recursive call resets and rescans this same node, so the position is saved
			// before it and restored after it.
			while (result.size() < cond_ && node.next(1)) {
				// test parent.key = null or test parent.key = child.parent
				if ((bindContext.allowRevisit || !node.isDeleted())
						&& Evaluator.binaryOp(37, Evaluator.evaluate(slot.rowValue, bindContext.params, bindContext.session),
								key_value, bindContext.params, bindContext.session) == Boolean.TRUE) {
					for (int i = 0; i < row.length; i++) {
						tmp[i] = Evaluator.evaluate(row[i], bindContext.params, bindContext.session);
					}
					byte[] pos = node.getPosition();
					// When a position is seen again, slot.valid decides whether it is skipped
					// silently or raises a loop error.
					if (visited.containsKey(pos)) {
						// loop
						if (!slot.valid)
							throw SQLState.SQLException("CONNECT BY loop in user data", 5174);
					} else {
						tmp[row.length] = new RowPosition(pos, node.isDeleted());
						result.add((Object) tmp);
						tmp = new Object[row.length + 1];
						// Marked before recursing, so a child that points back at an ancestor is
						// caught as a loop.
						visited.put(pos, pos);
						byte[] pos2 = node.getPosition(); // save position
						// The child's key value is evaluated while the node still sits on the
						// parent row. Evaluating it after the call would read whatever row the
						// recursion left behind.
						walkConnectBy(slot, visited, depth + 1, Evaluator.evaluate(slot.keyValue, bindContext.params, bindContext.session), node, row, result, emptyString, cond_,
								bindContext);
						node.setPosition(pos2);
						// The recursion set the level to depth + 1, so it is set back before the
						// next sibling is tested.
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
			RowIterator rs = node.openIndex(slot.index, bindContext.params);
			prepareIndexScan(node, rs);
			// The index iterator is local to this call, and moveTo repositions the node from it,
			// so no explicit position restore is needed after the recursion.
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
	 * A null or empty condition list counts as a match.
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
	 * Works on the last row of result, so result must not be empty. On a match only the columns
	 * flagged in state.updated are overwritten; otherwise that row is dropped.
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

	protected static void iterateRows(QueryNode[] sr, Object[] upd, ColumnList result, EmptyString state, SimplePlan plan, int loop, boolean quicksel,
			BindContext bindContext) throws SQLException {
		// Stops once loop rows are collected, even if the cursor has more.
		while (result.size() < loop && plan.cursor.next(1)) {
			if (plan.pathInfo != null) {
				if (plan.useBatch) {
					plan.cursor.readRow(null, 0, bindContext.params, bindContext.session);
				} else {
					plan.cursor.fetchRow(null, 0, bindContext.params, bindContext.session);
				}
			}
			// Every joined node must sit on the cursor's current row before upd is evaluated,
			// since those expressions read from the nodes.
			for (int i = 0; i < plan.cursorIndexes.length; i++) {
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
				// In this mode result keeps a single row, and each later match replaces it, so the
				// last match wins.
				if (plan.pathInfo != null && !plan.useBatch && result.size() == 1) {
					result.set(0, ByteArrays.copy(plan.rowValues));
				} else {
					if (plan.pathInfo != null && plan.pathInfo.expression != null) {
						int letf = 0;
						Object compute_RESULT = plan.pathInfo.expression.evaluate(bindContext.params, bindContext.session);
						if (compute_RESULT instanceof Number)
							letf = ((Number) compute_RESULT).intValue();
						// letf is a bit mask over cmap entries {column, bit}. For example, letf =
						// 5 with an entry {2, 4} nulls column 2, while an entry {3, 2} leaves
						// column 3 alone.
						if (letf != 0) {
							int[][] cmap = plan.pathInfo.columnMasks;
							for (int i = 0; i < cmap.length; i++) {
								if ((letf & cmap[i][1]) != 0) {
									plan.rowValues[cmap[i][0]] = null;
								}
							}
						}
					}
					// rowValues is reused for every row, so a copy is stored.
					result.add((Object) ByteArrays.copy(plan.rowValues));
				}
			}
			state.checkCancelled();
		}
		// A query that matched nothing may still return one default row.
		if (result.size() == 0 && quicksel && plan.state != null) {
			insertDefaultRow(result, upd, plan.state, bindContext.params, bindContext.session);
		}
	}

	protected static void rebuildCursor(SimplePlan plan, JoinConditions connection, QueryNode[] parts, BindSet bindSet, RowAccumulator map, EmptyString emptyString,
			int limit, BindContext bindContext) throws SQLException {
		// Gives a fresh per-table step matrix for each rebuild.
		JoinStep[][] offs = new JoinStep[parts.length][parts.length];
		// The old cursor is closed before it is replaced, so its resources are not left open.
		if (plan.cursor != null)
			plan.cursor.close();

		plan.cursor = joinAllBranches(parts, connection, offs, bindSet, map, emptyString, limit, bindContext);
	}

	private static ResultBuffer joinWithPrior(QueryNode[] sr, JoinConditions connection, JoinStep[][] offs, BindSet bindSet, RowAccumulator map, ResultBuffer last,
			EmptyString emptyString, int loop, BindContext bindContext) throws SQLException {
		// Per-table column counts. For example, tables of 3 and 4 columns give ncol = {3, 4} and
		// total = 7.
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
		// Nested-loop join over bindSet.intKeys. k is the current depth: a match at the last depth
		// emits a row, a match above it descends one level, and an exhausted scan backs up one
		// level. The join ends when depth 0 is exhausted.
		if (last == null) {
			int k = 0;
			fillChain(offs, k, connection, sr, emptyString, bindSet.intKeys, loop, bindContext);
			int m = bindSet.intKeys[k];
			beginScan(sr[m], offs[m][m]);
			while (true) {
				if (scanNext(sr[m], offs[m][m], 1)) {
					if (canAdvance(m, m, sr, connection, offs[m][m], bindContext.allowRevisit, bindContext)) {
						// Only the expressions bound at depth k are computed here, because deeper
						// tables are not yet positioned.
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
			// Replays the rows of the previous stage: it restores each table's position, then
			// recomputes every expression for the row.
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
		// The buffer is finished before the limit is set.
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
		// The buffer kind depends on whether an accumulator is attached.
		ResultBuffer s = new ResultBuffer(map == null ? 95 : 97, translater.row.length, translater.baseWidth, translater.extraWidth,
				ncol, map, emptyString, bindContext);
		int[] keys = bindSet.intKeys;
		int k = 0;
		// No row limit while the join is built. The limit is applied only after finish, and before
		// grouping is applied.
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

	private static ResultBuffer joinWithPriorOuter(QueryNode[] sr, JoinConditions connection, JoinStep[][] offs, BindSet bindSet, RowAccumulator map, ResultBuffer last,
			EmptyString emptyString, int loop, BindContext bindContext) throws SQLException {
		int[] ncol = new int[bindSet.intKeys.length];
		int total = 0;
		for (int i = 0; i < bindSet.intKeys.length; i++) {
			ncol[i] = sr[bindSet.intKeys[i]].columnCount();
			total += ncol[i];
		}

		// This stage never feeds the accumulator.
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
	 * Runs up to three stages in a fixed order: from-scratch join, then the prior-row stage, then
	 * the outer stage. Each stage reads the previous buffer, which is closed once it has been
	 * consumed. Returns null when no stage applies.
	 */
	private static ResultBuffer joinAllBranches(QueryNode[] sr, JoinConditions connection, JoinStep[][] offs, BindSet bindSet, RowAccumulator map,
			EmptyString emptyString, int loop, BindContext bindContext) throws SQLException {
		ResultBuffer s2 = null;
		if (bindSet.scanRows != null) {
			// The accumulator goes to the first stage only when no prior-row stage follows, so
			// rows are accumulated once.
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

	private static void prepareSubqueries(RowProducer parentList, ParseNode node, QueryResources resources, int flag, BindContext bindContext)
			throws SQLException {
		// Only subqueries without a plan are compiled, so repeated calls leave compiled ones
		// untouched.
		if (node.nodeItems != null) {
			if (resources.results == null)
				resources.results = node.nodeSources;
			for (int i = 0; i < node.nodeItems.length; i++) {
				if (resources.results[i].plan == null) {
					// firstConverted is pushed down into the single subquery only when no
					// reference in firstList has a source.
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
									m.firstConverted = new ObjectList();
								m.firstConverted.addAll(n.firstConverted);
								// The entries are moved rather than copied, so they are not
								// applied on both levels.
								n.firstConverted = null;
							}
						}
					}
					ResultMeta meta = new ResultMeta(resources, i);
					resources.results[i].plan = QueryExecutor.compileSelect(2,
							parentList, node.nodeItems[i].query, meta, flag, true, bindContext);
				}
			}
		}
	}

	private static void propagateToChildren(boolean flag, QueryResources resources, EmptyString emptyString, FetchContext compute_result, int toParent,
			int huge, BindContext bindContext) throws SQLException {
		if (resources.results != null) {
			for (int i = 0; i < resources.results.length; i++) {
				resources.results[i].prepare(flag, emptyString, compute_result, toParent, huge, bindContext);
			}
		}
	}

	private final static boolean isSetOperation(int type) {
		return type == 57 || type == 58 || type == 59;
	}

	/**
	 * Builds a set-operation tree. od is the root; it is null only on the outermost call and then
	 * becomes that node. The first leaf fixes the column list, and every later leaf must match it
	 * in count and type class.
	 */
	private static CompiledSelect buildUnionNode(int p1, RowProducer sr, Object stmt, ObjectList or, CompiledSelect od, ScanState prev,
			int loop, BindContext bindContext)
			throws SQLException {
		ScanState state;
		if (od == null) {
			state = prev;
		} else {
			// Nested branches get their own state, derived from the parent's.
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
					// ORDER BY for a union is resolved against the first leaf's columns.
					ObjectList numberList = new ObjectList(1);
					QueryExecutor.addOrdinal(numberList, 0);
					IntSet columnSet = new IntSet(or.size());
					BindSet have = new BindSet();
					QueryExecutor.resolveOrderBy((ColumnList) or, state, have, (ColumnList) numberList, columnSet);
					have.orderPositions = new int[have.orderKeys.length];
					for (int c = 0; c < have.orderKeys.length; c++) {
						// Every order key must be one of the union's output columns; otherwise the
						// query is rejected.
						have.orderPositions[c] = ByteArrays.indexOf(state.values, have.orderKeys[c]);
						if (have.orderPositions[c] < 0)
							throw SQLState.SQLException("unmatched order list for table union.", 270337);
					}
					od.ordering = have;
				}
			} else {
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
	 * When avoid_acall is given, it only reports the first node equal to parentList and closes
	 * nothing. Without it, every matching node gets a close entry.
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

	private static void closeCursorAt(JoinConditions connection, QueryNode[] sr, int i) throws SQLException {
		long to = sr[i].rowCount(true);
		QueryExecutor.appendCloseEntry(connection, sr, i, to);
	}

	/**
	 * Appends a comparison against rowCount + 1 (for example 11 for 10 rows) and records its index
	 * in closeIndex[0][i]. The recorded index is closeEntries.length - 1 after the append.
	 */
	protected static void appendCloseEntry(JoinConditions connection, QueryNode[] sr, int i, long to) throws SQLException {
		ColumnExpression dispatcher = new ColumnExpression(66, null);
		dispatcher.bindTable(sr[i]);
		connection.closeEntries = ByteArrays.append(connection.closeEntries,
				new Comparison(33, dispatcher, ValueConverter.fromLong(to + 1)));
		connection.closeIndex[0][i] = ByteArrays.appendInt(connection.closeIndex[0][i], connection.closeEntries.length - 1);
	}
}
