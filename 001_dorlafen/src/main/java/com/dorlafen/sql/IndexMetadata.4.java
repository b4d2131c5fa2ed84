package com.dorlafen.sql;

import com.dorlafen.data.Evaluation;
import com.dorlafen.data.ObjectValue;
import com.dorlafen.data.ValueArray;
import com.dorlafen.expression.ColumnExpression;
import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.expression.ColumnSource;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IndexMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.NodeCollection;
import com.dorlafen.global.NodeList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.QueryCancelState;
import java.sql.SQLException;

public final class IndexMetadata {
	private static final int BIT_MULTI  = 1 << 1;
	private static final int BIT_FLAGGED = 1 << 3;

	private static boolean fillPlan(QueryContext context, NodeList constraints,
			IntList postponed, ValueArray prefills, IntList[][] steps, IntList[][] backSteps, boolean trackingSet, int mode
			) throws SQLException {
		// Bit 0 of mode is set whenever more than one source takes part, and buildOperand and
		// collectKeys see the changed mode.
		if (context.sources.length > 1) mode |= 1;
		NodeList plan = new NodeList(constraints.size());
		for (int i = 0; i < constraints.size(); i++) {
			Object obj = constraints.get(i);
			plan.add(buildOperand(context, obj, resolveOperandSlots(constraints, i, context, 16), mode));
		}

		int tableCount = context.sources.length;
		for (int sourceIndex = 0; sourceIndex < tableCount; ++sourceIndex) {
			context.sources[sourceIndex].collectKeys(sourceIndex, constraints, plan, mode, context.settings.options.ordered, trackingSet);
		}

		if (trackingSet) reorderTables(context, constraints, plan, mode);

		for (int sourceIndex = 0; sourceIndex < tableCount; ++sourceIndex) {
			steps[sourceIndex] = IntList.createArray(tableCount, plan.size());
			backSteps[sourceIndex] = IntList.createArray(tableCount, plan.size());
		}

		boolean outerArea = false;
		for (int k = 0; k < plan.size(); ++k) {
			int prefix = 0;
			ConstraintInfo ci = (ConstraintInfo) plan.get(k);
			// A leading -2147483546 moves the real ids one slot later, which prefix tracks, and
			// makes the method report true.
			if (ci.ids[0] == -2147483546) {
				outerArea = true; ++prefix;
			}
			if (ci.ids[prefix] == -2147483544) {
				ci.ids[prefix] = 0;
			} else if (ci.ids[prefix] == -2147483543) {
				if (tableCount == 1) {
					ci.ids[prefix] = tableCount - 1;
				} else {
					ci.ids = new int[] { tableCount - 2, tableCount - 1 };
				}
			}
			// Such constraints get no step. buildPlan exposes their positions as result.selected.
			if (ci.ids[prefix] == -2147483545) {
				postponed.add(k); continue;
			}
			// The last id is the table the constraint joins at. With two or more ids the step row
			// is the table after the second-to-last id, e.g. ids {0, 2} give tableIndex 1 and
			// joinIndex 2. With a single id the row stays 0.
			int joinIndex = ci.ids[ci.ids.length - 1];
			int tableIndex = 0;
			if (ci.ids.length - 1 > prefix) {
				tableIndex = ci.ids[ci.ids.length - 2] + 1;
			} else if (context.sources[joinIndex] instanceof ConditionFilter) {
				boolean yes = true;
				if (ci.indexes != null && ci.values.length == 2) {
					int[] indexes0 = ci.indexes[0];
					if (indexes0[indexes0.length - 1] != ci.indexes[1][ci.indexes[1].length - 1]) {
						ColumnSource next = (ColumnSource) constraints.get(k);
						ConditionFilter join = (ConditionFilter) context.sources[joinIndex];
						yes = !join.accepts(next);
					}
				}
				if (!yes) continue;
			}

			// Create lookup call
			boolean found = false;
			if (ci.indexes != null) {
				if (ci.sizes.length == 1) {
					// A size is usable when positive with bit 0x80 clear. With bit 0x80 set, it is
					// usable only if this is not the first table or an outer table exists.
					boolean available = 
							((ci.sizes[0] > 0 && (ci.sizes[0] & 0x80) == 0) || ((ci.sizes[0] & 0x80) != 0 && (joinIndex > 0 || hasOuterTable(context)))
							);
					if (available) {
						found = true;
						// add forward lookup
						if (ci.values[0] instanceof CallEntry) {
							constraints.set(k, ci.values[0]);
						} else {
							constraints.set(k, new CallEntry(0, 1036, ci.values[0], Boolean.TRUE, ci.names[0], mode));
						}
					}
				} else {
					ColumnSource opnode = (ColumnSource) constraints.get(k);
					if (ci.indexes[0][ci.indexes[0].length - 1] != ci.indexes[1][ci.indexes[1].length - 1]) {
						int size1 = ci.sizes[0];
						int size2 = ci.sizes[1];
						int tableIndex1 = ci.indexes[0][ci.indexes[0].length - 1];
						int tableIndex2 = ci.indexes[1][ci.indexes[1].length - 1];

						boolean available = 
								((size1 > 0 && (size1 & 0x80) == 0) || ((size1 & 0x80) != 0 && (joinIndex > 0 || hasOuterTable(context)))
								) && tableIndex1 == joinIndex;
						if (available) {
							found = true;
							// add forward lookup
							if (opnode instanceof CallEntry) {
								constraints.set(k, opnode);
							} else {
								Object leftNode = opnode.left;
								Object rightNode = opnode.right;
								// The lookup takes the source of a lazy operand rather than the
								// wrapper.
								if (opnode.left instanceof LazyValue) {
									leftNode = ((LazyValue) opnode.left).getSource();
								}
								if (opnode.right instanceof LazyValue) {
									rightNode = ((LazyValue) opnode.right).getSource();
								}
								constraints.set(k, new CallEntry(0, opnode.operator, leftNode, rightNode, ci.names[0], mode));
							}
						} else {
							available = ((size2 > 0 && (size2 & 0x80) == 0) || ((size2 & 0x80) != 0 && (joinIndex > 0 || hasOuterTable(context)))
									) && tableIndex2 == joinIndex;
							if (available) {
								found = true;
								// add backward lookup
								opnode.markResolved();
								Object leftNode = opnode.left;
								Object rightNode = opnode.right;
								if (opnode.left instanceof LazyValue) {
									leftNode = ((LazyValue) opnode.left).getSource();
								}
								if (opnode.right instanceof LazyValue) {
									rightNode = ((LazyValue) opnode.right).getSource();
								}
								constraints.set(k, new CallEntry(0, opnode.operator, leftNode, rightNode, ci.names[1], mode));
							} else if (outerArea && joinIndex == tableIndex && tableIndex1 == joinIndex && ci.indexes[0][0] == -2147483546) {
								prefills.record(joinIndex, k); continue;
							}
						}
					}
				}
			}

			// Constraints turned into lookups go to backSteps, later reverseKeys. All others stay
			// as scans in steps, later forwardKeys.
			if (found) {
				backSteps[tableIndex][joinIndex].add(k);
			} else {
				steps[tableIndex][joinIndex].add(k);
			}
		}
		return outerArea;
	}

	protected static ColumnList buildPlan(NodeList targetConstraints, QueryContext coreParser,
			boolean trackingSet, int mode
			) throws SQLException {
		int count = coreParser.sources.length;
		ColumnList result = new ColumnList();
		result.forwardKeys = new int[count][count][];
		result.reverseKeys = new int[count][count][];
		
		// Null or empty constraints leave every inner key array null, so no lookups or scans run.
		if (targetConstraints != null && targetConstraints.size() != 0) {
			// A single Boolean is a constant condition. False sets noMatch, true leaves it unset,
			// and no entries or keys are built.
			if (targetConstraints.size() == 1 && targetConstraints.get(0) instanceof Boolean) {
				result.noMatch = !((Boolean) targetConstraints.get(0)).booleanValue();
				return result;
			}

			IntList postponed = new IntList(targetConstraints.size());
			ValueArray prefills = new ValueArray(count);
			IntList[][] steps = new IntList[count][];
			IntList[][] backSteps = new IntList[count][];
			// changed records whether any constraint was in the outer area.
			result.changed = fillPlan(coreParser, targetConstraints, 
				postponed, prefills, 
				steps, backSteps, trackingSet, mode);
			
			// Steps of the first table that are not allowed there move to their own table
			for (int t = 1; t < count; ++t) {
				if (steps[0][t] != null) {
					IntList array = steps[0][t];
					// Walking backwards keeps removeAt from shifting positions not yet visited.
					for (int n = array.size() - 1; n >= 0; --n) {
						int pos = array.get(n);
						Object op = targetConstraints.get(pos);
						if (!(op instanceof ColumnSource) || !isOperatorAllowed((ColumnSource) op, coreParser))
						{
							array.removeAt(n);
							if (steps[t][t] == null) steps[t][t] = new IntList(5);
							steps[t][t].add(pos);
						}
					}
				}
			}

			result.entries = targetConstraints.toArray();
			if (postponed.size() > 0) result.selected = postponed.toArray();
			for (int t = 0; t < count; ++t) {
				result.forwardKeys[t] = IntList.toArrays(steps[t]);
				result.reverseKeys[t] = IntList.toArrays(backSteps[t]);
			}
			if (prefills.size() > 0) result.extra = prefills.toArray();
		}
		return result;
	}

	private static void fillColumns(ValueRow[][] cache, int start, ColumnList plan, AbstractSqlResource[] tables, QueryCancelState hurrier,
			int[] order, int option, OpenOptions options) throws SQLException {
		// prev and curr are fixed before the loop, so every table from order[start] on fills the
		// same column range prev+1..curr. E.g. order {0, 2, 1} with start 1 fills columns 1..2.
		int prev = start <= 0 ? -1 : order[start - 1];
		int curr = order[start];
		for (int t = start; t < order.length; ++t) {
			int core = order[t];
			fillRange(cache, core, plan, tables, hurrier, prev, curr, option, options);
			// Once one table has no rows, the rest are not filled. If that table is not curr,
			// curr's own cell is set to an empty cursor as well.
			if (cache[core][curr] != null && cache[core][curr].count() == 0) {
				if (core != curr) cache[curr][curr] = new ConstantCursor(new IntList(0), false, 0);
				return;
			}
		}
	}

	private static void fillRange(ValueRow[][] rows, int t, ColumnList plan, AbstractSqlResource[] tables,
			QueryCancelState hurrier, int prev, int op, int flag, OpenOptions options) throws SQLException {
		for (int last = prev + 1; last <= op; ++last) {
			fillCell(rows[t], last, t, tables[t], plan, flag, options);
			hurrier.checkInterrupt();
		}
	}

	protected static void fillRows(ValueRow[][] rows, int currentLevel, ColumnList plan, AbstractSqlResource[] tables, QueryCancelState hurrier,
			int counter, int option, OpenOptions options) throws SQLException {
		for (int t = currentLevel; t < tables.length; ++t) {
			fillCell(rows[t], currentLevel, t, tables[t], plan, option, options);
			hurrier.checkInterrupt();
			// An empty cell stops the loop only for counter 1003 or 1001. Only 1003 also marks the
			// current level's own cell empty.
			if (rows[t][currentLevel] != null && rows[t][currentLevel].count() == 0) {
				if (t != currentLevel && counter == 1003) {
					rows[currentLevel][currentLevel] = new ConstantCursor(new IntList(0), false, 0);
				}
				if (counter == 1003 || counter == 1001) return;
			}
		}
	}

	private static void fillCell(ValueRow[] row, int posCol, int posRow,
			AbstractSqlResource table, ColumnList plan, int flag, OpenOptions options) throws SQLException {
		// Below 214748 the flag counts units of 10000 rows, and 214747 * 10000 = 2,147,470,000
		// still fits an int, so the product cannot overflow. Larger flags are used as the row cap
		// themselves.
		boolean limited = flag < 214748;
		int cap = limited ? flag * 10000 : flag;
		if (posCol > 0) {
			// Each column starts from the result of the column before it, so later lookups and
			// scans work on what earlier ones found. Column 0 starts with no result.
			row[posCol] = row[posCol - 1];
		} else {
			row[posCol] = null;
		}
		if (plan.reverseKeys[posCol][posRow] != null) {
			int[] files = plan.reverseKeys[posCol][posRow];
			if (files.length > 1 && row[posCol] == null && table instanceof FrameHolder) {
				row[posCol] = ((FrameHolder) table).evaluate(plan.entries, files, options.limit);
			} else {
				for (int n = 0; n < files.length; ++n) {
					// After a lookup yields no rows, the remaining lookups for this cell are
					// skipped.
					if (row[posCol] != null && row[posCol].count() == 0) break;
					ValueRow last = row[posCol];
					// The cast holds because fillPlan replaced every constraint it put into
					// backSteps, which become reverseKeys, with a CallEntry.
					row[posCol] = table.lookupColumnValue((CallEntry) plan.entries[files[n]], options.limit);
					if (last != null) row[posCol] = mergeRanges(last, row[posCol]);
				}
			}
		}
		if (plan.forwardKeys[posCol][posRow] != null) {
			// The scan is left out only for the diagonal cell of the last table.
			if (posCol != posRow || posCol < plan.forwardKeys.length - 1) {
				ValueRow old = row[posCol];
				if (table.getRowIdSize() == 4) {
					row[posCol] = new ConstantCursor(new IntList(1000), false, 0);
				} else {
					row[posCol] = new AliasCursor(new ObjectValue(1000), false, 0);
				}
				toSqlText(table, old);
				while (checkNext(table, old, 1) && row[posCol].count() < cap) {
					// && binds tighter than ||, so a row is skipped when scrolling is allowed on a
					// scrollable table or when the plan does not match it. Only the remaining rows
					// are added, up to cap.
					if (!options.forwardOnly && table.isScrollable() || !plan.matches(posCol, posRow, options.limit, options.flag)) {
						continue;
					}
					row[posCol].add(table);
				}
			}
		}
	}

	/**
	 * Only the first table's own lookups are used. Returns null when it has none.
	 */
	private static Evaluation evaluateCandidate(FrameHolder table, ColumnList constraints, int pagination) throws SQLException {
		int[] files = constraints.reverseKeys[0][0];
		if (files != null) {
			if (files.length == 1) {
				return table.evaluate((CallEntry) constraints.entries[files[0]], pagination);
			} else if (files.length > 1) {
				return table.evaluate(constraints.entries, files, pagination);
			}
		}
		return null;
	}

	private static boolean canAdvance(int core, int t, AbstractSqlResource[] tables, ColumnList plan, Evaluation root,
			boolean cached, OpenOptions options) throws SQLException {
		return ((cached || !tables[t].isScrollable())
				&& (core != t || t < tables.length - 1
				|| plan.matches(core, t, options.limit, options.flag))
				);
	}

	private static boolean canAdvanceSingle(int core, AbstractSqlResource[] tables, ColumnList plan, Evaluation root,
			boolean cached, OpenOptions options) throws SQLException {
		return ((cached || !tables[core].isScrollable())
				&& (core < tables.length - 1 || plan.matches(core, core, options.limit, options.flag))
		);
	}

	private static Object[] expandColumns(NodeCollection nodes, SelectContext context) throws SQLException {
		NodeList next = new NodeList(nodes.size() * 3);
		for (int i = 0; i < nodes.size(); ++i) {
			Object obj = nodes.get(i);
			// A one-element String[] expands a single table by name. Any other String[] expands
			// every source's columns in order.
			if (obj instanceof String[]) {
				if (((String[]) obj).length == 1) {
					String name = ((String[]) obj)[0];
					int tableIndex = context.tableIndex.get(name);
					if (tableIndex < 0) throw SQLState.SQLException("Can't call the table " + name + " before it is declared.", 212992);
					AbstractSqlResource table = context.sources[tableIndex];
					// An uncorrelated join table holds columns of several tables, so only those
					// whose table or alias name matches are taken, ignoring case.
					if (table instanceof JoinTable && !((JoinTable) table).correlated) {
						for (int n = 0; n < table.getColumnCount(); ++n) {
							ColumnMetadata field = table.getColumnAt(n);
							if (name.equalsIgnoreCase(field.getTableName())
									|| name.equalsIgnoreCase(field.getAliasName())) {
								next.add(field);
							}
						}
					} else {
						for (int i2 = 0; i2 < table.getColumnCount(); ++i2) next.add(table.getColumnAt(i2)); 
					}
				} else {
					for (int t = 0; t < context.sources.length; ++t) {
						for (int i2 = 0; i2 < context.sources[t].getColumnCount(); ++i2) next.add(context.sources[t].getColumnAt(i2));
					}
				}
			} else {
				if (obj instanceof ColumnExpression) {
					ColumnExpression ce = (ColumnExpression) obj;
					if (ce.getReference() != null) {
						// i is the position in nodes, not in the expanded result.
						context.columnIndex.put(ce.getReference(), i);
					}
				}
				next.add(obj);
			}
		}
		return next.toArray();
	}

	/**
	 * Looks only at the first count sets and returns the first one holding any of
	 * indexes[from..to).
	 */
	private static IntList findSet(NodeCollection markers, int count, int[] indexes, int from, int to) {
		for (int i = 0; i < count; ++i) {
			IntList head = (IntList) markers.get(i);
			for (int j = from; j < to; ++j) {
				if (head.contains(indexes[j])) return head;
			}
		}
		return null;
	}
	private static void addToSet(IntList head, int index) {
		if (!head.contains(index)) head.add(index);
	}
	private static void addToAnySet(NodeCollection markers, int index) {
		for (int i = 0; i < markers.size(); ++i) {
			if (((IntList) markers.get(i)).contains(index)) return;
		}
		IntList head = new IntList(5);
		markers.add(head);
		addToSet(head, index);
	}
	private static void mergeIndexes(NodeCollection markers, int[] indexes, int from, int to) {
		IntList head = findSet(markers, markers.size(), indexes, from, to);
		if (head == null) markers.add(head = new IntList(to - from + 1));
		for (int i = from; i < to; ++i) {
			addToSet(head, indexes[i]);
		}
	}
	/**
	 * Folds each set, from last to second, into the first earlier set sharing a member, then sorts
	 * the remaining sets and concatenates them. E.g. {0,1},{2},{1,3} become {0,1,3},{2} and return
	 * [0,1,3,2].
	 */
	private static int[] mergeAll(NodeCollection markers) {
		for (int i = markers.size() - 1; i > 0; --i) {
			int[] indexes = ((IntList) markers.get(i)).toArray();
			IntList head = findSet(markers, i, indexes, 0, indexes.length);
			if (head != null) {
				for (int j = 0; j < indexes.length; ++j) {
					addToSet(head, indexes[j]);
				}
				markers.removeAt(i);
			}
		}
		IntList indexes = new IntList();
		for (int i = 0; i < markers.size(); ++i) {
			IntList head = (IntList) markers.get(i);
			head.sort();
			indexes.addAll(head);
		}
		return indexes.toArray();
	}
	/**
	 * Returns the filter keys whose mapped table index is in indexes.
	 */
	private static int[] filterIndexes(IndexMap filter, int[] indexes) {
		IntList result = new IntList(filter.size());
		int[] fields = filter.keys();
		for (int i = 0; i < fields.length; ++i) {
			if (ArrayUtil.contains(indexes, filter.get(fields[i])))
				result.add(fields[i]);
		}
		return result.toArray();
	}
	private static void bindItems(Object[] columns, SelectContext context, BindingList plan,
			NodeCollection markers, IndexMap filter) throws SQLException {
		NodeList fields = new NodeList(columns.length);
		IntList queue = new IntList(columns.length);
		for (int i = 0; i < columns.length; ++i) {
			int prefix = 0;
			int[] indexes;
			// Flagged constants are tied to every source, 0 to n-1.
			if (columns == context.constants && context.constantFlags != null && context.constantFlags[i]) {
				indexes = new int[context.sources.length];
				for (int j = 0; j < indexes.length; ++j) {
					indexes[j] = j;
				}
			} else {
				indexes = resolveSlots(columns, i, context, 1);
				if (indexes[0] == -2147483546) {
					prefix = 1;
				}
				if (indexes[prefix] == -2147483544) {
					indexes[prefix] = 0;
				} else if (indexes[prefix] == -2147483543) {
					int length = context.sources.length;
					if (length == 1) {
						indexes[prefix] = length - 1;
					} else {
						indexes = new int[] { length - 2, length - 1 };
					}
				}
				// Such items are left out of boundItems, so bound positions can differ from
				// positions in columns.
				if (indexes[prefix] == -2147483545
						|| columns[i] instanceof ColumnExpression
						&& ((ColumnExpression) columns[i]).getSubquery() instanceof Subquery) continue;
			}
			mergeIndexes(markers, indexes, prefix, indexes.length);
			// The key is the item's position among bound items, mapped to its first table index.
			// queue keeps its last one.
			filter.set(fields.size(), indexes[prefix]);
			fields.add(columns[i]);
			queue.add(indexes[indexes.length - 1]);
		}
		plan.boundItems = fields.toArray();
		plan.boundIndexes = queue.toArray();
		plan.boundFlags = new boolean[plan.boundItems.length];
	}
	private static void bindGroupBy(NodeList groups, SelectContext context, BindingList plan,
			NodeCollection markers, IndexMap filter) throws SQLException {
		plan.groupItems = groups.toArray();
		plan.groupFlags = new boolean[plan.groupItems.length];
		plan.groupSlots = new int[plan.groupItems.length];
		for (int i = 0; i < plan.groupItems.length; ++i) {
			int[] indexes = resolveSlots(plan.groupItems, i, context, 0);
			int prefix = 0;
			if (indexes[0] == -2147483546) prefix = 1;
			
			if (indexes[prefix] == -2147483544) {
				indexes[prefix] = 0;
			} else if (indexes[prefix] == -2147483543) {
				int length = context.sources.length;
				if (length == 1) {
					indexes[prefix] = length - 1;
				} else {
					indexes = new int[] { length - 2, length - 1 };
				}
			}
			// The slot is taken before the constant check, which throws.
			plan.groupSlots[i] = indexes[indexes.length - 1];
			
			if (indexes[prefix] == -2147483545) {
				throw SQLState.SQLException("Please don't use " + plan.groupItems[i] + ", one constant value, as Group By condition.", 270337);
			} else {
				mergeIndexes(markers, indexes, prefix, indexes.length);
				filter.set(i, indexes[prefix]);
			}
		}
	}
	private static void bindOrderBy(NodeCollection sorts, SelectContext context, BindingList plan,
			NodeCollection markers, IndexMap filter) throws SQLException {
		plan.orderItems = new Object[sorts.size()];
		plan.orderFlags = new boolean[plan.orderItems.length];
		plan.orderSlots = new int[plan.orderItems.length];
		for (int i = 0; i < sorts.size(); ++i) {
			Object raw = sorts.get(i);
			Object op;
			boolean flag;
			// A wrapped item is unpacked from element 0 and gets its flag set.
			if (raw instanceof Object[]) {
				op = ((Object[]) raw)[0];
				flag = true;
			} else {
				op = raw;
				flag = false;
			}
			// a number refers to a position in the select list
			if (op instanceof Integer && (Integer) op >= 1 && (Integer) op <= context.constants.length) {
				op = context.constants[(Integer) op - 1];
			}
			plan.orderItems[i] = op;
			plan.orderFlags[i] = flag;
			int[] indexes = resolveSlots(plan.orderItems, i, context, 1);
			int prefix = 0;
			if (indexes[0] == -2147483546) prefix = 1;
			
			if (indexes[prefix] == -2147483544) {
				indexes[prefix] = 0;
			} else if (indexes[prefix] == -2147483543) {
				int length = context.sources.length;
				if (length == 1) {
					indexes[prefix] = length - 1;
				} else {
					indexes = new int[] { length - 2, length - 1 };
				}
			}
			plan.orderSlots[i] = indexes[indexes.length - 1];
			
			if (indexes[prefix] == -2147483545) {
				throw SQLState.SQLException("Please don't use " + op + ", one constant value, as Order By condition.", 270337);
			} else {
				mergeIndexes(markers, indexes, prefix, indexes.length);
				filter.set(i, indexes[prefix]);
			}
		}
	}

	/**
	 * Converts the flagged values and adds the result to fields only when
	 * every value was non-null and converted.
	 */
	private static void fillDefaults(NodeCollection fields, Object[] queue, boolean[] errors, int x, String alias) {
		Object[] curr = new Object[queue.length];
		int count = 0;
		for (int i = 0; i < curr.length; ++i) {
			if (!errors[i]) continue;
			try {
				curr[i] = ColumnMetrics.convert(queue[i], x, alias);
				// A failed conversion is ignored but keeps count short, so fields is left
				// unchanged.
				if (queue[i] != null) ++count;
			} catch (SQLException sqlEx) {}
		}
		// With an empty queue count and length are both 0, so an empty array is added.
		if (count == curr.length) fields.add(curr);
	}
}
