/*
 * Turns one query condition into a row-number result. When the expression has no index, it derives
 * record-number scopes; otherwise it encodes keys and searches the index through the engine.
 * indexMap maps index expressions to TypedEncoder entries and may be null; getIndexCount then
 * returns 0, but buildQueryPlan reads it without a check, so it must be set before planning. Each
 * path builds a CacheEntry and converts it with toResult using the call's result type.
 */
package com.dorlafen.sql;

import com.dorlafen.data.ValueArray;
import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.expression.ColumnSource;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public abstract class QueryPlanner extends QueryPlan {
	protected SqlStatement engine;
	protected transient IndexRegistry indexMap = null;
	private com.dorlafen.storage.OpenOptions options;

	protected QueryPlanner(String name, com.dorlafen.storage.OpenOptions op) {
		super(name);
		this.options = op;
	}

	/**
	 * Builds an index only when the expression is missing and values are supplied, then repeats
	 * the lookup. A result of -1 or -2 returns 2, any other negative returns 0, and a found index
	 * returns its encoder's type.
	 */
	protected int getIndexCount(int mode, String expression, Object[] values) throws SQLException {
		if (this.indexMap == null) {
			return 0;
		} else {
			int index = this.indexMap.indexOf(expression);
			if (index < 0 && values != null) {
				SqlStatement.buildIndex(this, mode, expression, values, 0);
				index = this.indexMap.indexOf(expression);
			}

			if (index < 0) {
				return index != -2 && index != -1 ? 0 : 2;
			} else {
				TypedEncoder encoder = (TypedEncoder) this.indexMap.get(index);
				return encoder.getType();
			}
		}
	}

	protected ResultChain buildQueryPlan(CallEntry param, int mode) throws SQLException {
		String encoding = null;
		Object operand = ColumnSource.resolve(param.operator, param.argument, 96, encoding);
		String key = CallEntry.describe(param, operand);
		int value = 0;
		int index = this.indexMap.indexOf(param.expression);
		Object entry;
		// 无索引时按记录号查询
		if (index == -2 || index == -1) {
			// Operator 1036 with a numeric operand selects a single record, kept only when the
			// number is at least 1 and hasRecord accepts it.
			if (param.operator == 1036 && operand instanceof Number) {
				int recordNo = ((Number) operand).intValue();
				if (recordNo >= 1 && this.hasRecord(recordNo)) {
					com.dorlafen.global.IntList single = new com.dorlafen.global.IntList(1);
					single.add(recordNo);
					entry = new ValueEntry(key, single, param.resultType);
				} else {
					entry = ValueEntry.empty(key);
				}

				return ((CacheEntry) entry).toResult(param.resultType);
			}

			ValueArray scopes = null;

			// A single number produces scopes over records 1 through the current record count.
			if (operand instanceof Number) {
				scopes = IntScopeRowList.calculateScopeSingle(1, this.getRecordCount(false), param.operator, ((Number) operand).intValue());
			} else if (operand instanceof Object[]) {
				Object[] items = (Object[]) operand;
				com.dorlafen.global.IntList numbers = new com.dorlafen.global.IntList(items.length);

				int i;
				// Items that are not numbers are skipped; for 1081, only positive numbers of
				// existing records are kept.
				for (i = 0; i < items.length; ++i) {
					if (items[i] instanceof Number) {
						value = ((Number) items[i]).intValue();
						if (param.operator == 1081) {
							if (value > 0 && this.hasRecord(value)) {
								numbers.add(value);
							}
						} else {
							numbers.add(value);
						}
					}
				}

				// 1081 needs at least one number, and 1078 needs exactly two in non-decreasing
				// order. For example, [5, 9] gives a pair scope, while [9, 5] leaves scopes null
				// and yields an empty result.
				if (param.operator == 1081 && numbers.size() > 0 || param.operator == 1078 && numbers.size() == 2
						&& numbers.get(0) <= numbers.get(1)) {
					if (param.operator == 1081) {
						scopes = IntScopeRowList.calculateScope(1, this.getRecordCount(false), param.operator, numbers.toArray());
					} else {
						scopes = IntScopeRowList.calculateScopePair(1, this.getRecordCount(false), param.operator, numbers.get(0),
								numbers.get(1));
					}
				}
			} else if (param.operator == 1093 || param.operator == 1091) {
				// For 1093 and 1091, a new ValueArray(5) receives the record count at position 1,
				// with no numeric operand involved.
				scopes = new ValueArray(5);
				scopes.set(1, this.getRecordCount(false));
			}

			if (scopes == null) {
				entry = ValueEntry.empty(key);
			} else {
				entry = IntScopeRowList.createFromRowidScopes(key, scopes);
			}

			return ((CacheEntry) entry).toResult(param.resultType);
		} else if (index >= 0) {
			byte[][] keys = null;
			if (param.operator != 1078 && param.operator != 1081) {
				// 1071 encodes the byte operand. When the encoded key is longer, it is trimmed to
				// the operand's length, so a 3-byte operand encoded to 8 bytes keeps the first 3.
				// When the encoded key is shorter, the result is empty.
				if (param.operator == 1071) {
					byte[] bytes = (byte[]) operand;
					keys = new byte[][] { ((TypedEncoder) this.indexMap.get(index)).encode(bytes, mode, encoding) };
					byte[] encoded = keys[0];
					if (encoded != null && encoded.length != bytes.length) {
						if (bytes.length >= encoded.length) {
							return ValueEntry.empty(key).toResult(param.resultType);
						}

						keys[0] = com.dorlafen.global.ArrayUtils.subArray(encoded, 0, bytes.length);
					}
				} else if (param.operator != 1093 && param.operator != 1091) {
					keys = new byte[][] { ((TypedEncoder) this.indexMap.get(index)).encode(operand, mode, encoding) };
				} else {
					// 1093 and 1091 search with a single null key.
					keys = new byte[1][];
				}
			} else {
				Object[] bounds = (Object[]) operand;
				// For 1078, the two bounds are checked with evaluate code 1034, and the result is
				// empty unless that check yields Boolean true; for 1081, an empty value list also
				// gives an empty result.
				if (param.operator == 1078) {
					Object inRange = ColumnMetrics.evaluate(1034, bounds[0], bounds[1], mode, encoding);
					if (!(inRange instanceof Boolean) || !(Boolean) inRange) {
						return ValueEntry.empty(key).toResult(param.resultType);
					}
				} else if (bounds.length == 0) {
					return ValueEntry.empty(key).toResult(param.resultType);
				}

				keys = new byte[bounds.length][];

				for (int i = 0; i < bounds.length; ++i) {
					keys[i] = ((TypedEncoder) this.indexMap.get(index)).encode(bounds[i], mode, encoding);
				}

				// When there are several 1081 keys, they are sorted with the encoding before the
				// search.
				if (param.operator == 1081 && bounds.length > 1) {
					com.dorlafen.global.ArrayUtil.sort(keys, encoding);
				}
			}

			CacheEntry plan = this.createPlan(index, param, keys, key, this.options, this.options.encoding);
			// A filtered call walks the plan and positions on each key with tryBytes. It keeps a
			// row only when hasMore is false and ColumnMetrics.matches accepts the row; the
			// collected rows then replace the plan, keeping its flags.
			if (param.filtered) {
				com.dorlafen.global.IntList matches = new com.dorlafen.global.IntList(1000);

				plan.reset();

				while (plan.hasNext()) {
					if (this.tryBytes(plan.currentKey()) && !this.hasMore()) {
						if (ColumnMetrics.matches(param, mode, encoding)) {
							matches.add(plan.currentRow());
						}
					}
				}

				plan = new ValueEntry(key, matches, plan.flags);
			}

			return plan.toResult(param.resultType);
		} else {
			// Any other negative index is treated as an internal error.
			throw SQLState.SQLException("Inner error on query with index expression", 393216);
		}
	}

	/**
	 * Wraps the engine's search result in a ValueEntry with flags 78; because the method is
	 * protected and not final, subclasses can build the entry differently.
	 */
	protected CacheEntry createPlan(int index, CallEntry call, Object[] keys, String key, com.dorlafen.storage.OpenOptions opts, String encoding) throws SQLException {
		return new ValueEntry(key, this.engine.search((TypedEncoder) this.indexMap.get(index), call, keys, opts, encoding), 78);
	}
}
