/*
 * Represents one SQL aggregate call (a kind number, a DISTINCT flag and an argument expression)
 * and holds the running state while rows are folded into it. Rows arrive through accumulate, or
 * through evaluate when flag bit 128 is set; both evaluate the argument and pass it to
 * accumulateValue, and evaluate then turns the state into the final value for the kind. For
 * partial aggregation, writePartial encodes one row, flushPartial writes the current state, and
 * readPartial and mergePartial load or fold stored state back, all through the store codec. Only
 * writeStore creates store, so it must run on an instance before readPartial, mergePartial or
 * combinePartial use it. DISTINCT and the list kinds keep an ObjectArrayList in values, while the
 * numeric kinds keep count, sum and, for the deviation kinds, a sum of squares.
 */
package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.JdbcTypes;
import com.dorlafen.storage.Session;
import com.dorlafen.xml.XmlDeclaration;
import com.dorlafen.xml.XmlNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 聚合函数(封装聚合函数定义)
 */
public final class AggregateFunction implements Expression, Serializable, com.dorlafen.global.TypedValue {
	/**
	 * The position of each name is its kind number, for example "COUNT" at index 3 matches COUNT =
	 * 3, so typeOf and nameOf depend on this exact order.
	 */
	private static final String FUNCTION_NAMES[] = { "MAX", "MIN", "AVG",
			"COUNT", "SUM", "STD", "STDDEV", "FIRST", "LAST", "GROUP_CONCAT",
			"GROUPING", "XMLAGG", "ARRAY_AGG", "STRING_AGG", "PRODUCT",
			"STDEV", "VAR", "VARP" };
	/**
	 * SCALAR, COUNTA and SUMIF are negative and have no entry in FUNCTION_NAMES; nameOf handles
	 * only COUNTA and SUMIF by name.
	 */
	protected static final int MAX = 0, MIN = 1, AVG = 2, STD = 5,
			STDDEV = 6, FIRST = 7, LAST = 8, GROUP_CONCAT = 9, XMLAGG = 11,
			ARRAY_AGG = 12, STRING_AGG = 13, SCALAR = -1;
	public static final int COUNT = 3, SUM = 4, GROUPING = 10, PRODUCT = 14,
			STDEV = 15, VAR = 16, VARP = 17, COUNTA = -2, SUMIF = -3;

	/**
	 * 聚合函数类型编号
	 */
	private transient int type;
	/**
	 * 是否聚集去除重复
	 */
	private transient boolean distinct;
	/**
	 * 参数表达式
	 */
	private transient Object arg;
	/**
	 * 是否有聚合计算过
	 */
	private boolean hasResult;
	/**
	 * Maps a function name to its position in FUNCTION_NAMES; the static block at the end of the
	 * class adds "AVERAGE" as a second name for index 2 (AVG).
	 */
	private static ArraySlice FUNCTION_INDEX = ArraySlice.of(FUNCTION_NAMES,
			true);

	/**
	 * 返回聚合函数类型的编号
	 * 
	 * @param name
	 *            String 聚合函数名称
	 * @return int
	 */
	protected static int typeOf(String name) {
		return FUNCTION_INDEX.indexOf(name);
	}

	/**
	 * SUMIF and COUNTA are named explicitly; every other kind is used directly as an index into
	 * FUNCTION_NAMES.
	 */
	protected static String nameOf(int kind) {
		switch (kind) {
		case SUMIF: {
			return "SUMIF";
		}
		case COUNTA: {
			return "COUNTA";
		}
		default: {
			return FUNCTION_NAMES[kind];
		}
		}
	}

	/**
	 * 创建一个聚合函数对象
	 * 
	 * @param name
	 *            String 聚合函数名称
	 * @param distinct
	 *            boolean 是否聚集去除重复
	 * @param args
	 *            Object[] 参数表达式列表
	 * @return AggregateFunction 返回创建好的聚合函数
	 * @throws SQLException
	 */
	public static AggregateFunction create(String name, boolean distinct,
			Object args[]) throws SQLException {
		// The name is resolved through FUNCTION_INDEX, so "AVERAGE" creates an AVG aggregate.
		return create(typeOf(name), distinct, args);
	}

	/**
	 * 创建一个聚合函数对象
	 * 
	 * @param kind
	 *            int
	 * @param distinct
	 *            boolean
	 * @param args
	 *            Object[]
	 * 
	 * @return AggregateFunction
	 * @throws SQLException
	 */
	public static AggregateFunction create(int kind, boolean distinct,
			Object args[]) throws SQLException {
		// A negative kind returns null without raising an error, so callers must check for null.
		if (kind >= 0) {
			switch (kind) {
			// STRING_AGG keeps the whole argument array (value expression plus optional
			// separator), which evaluate later reads as aggArgs[1]; any other argument count falls
			// through to the checks below and ends in the exception.
			case STRING_AGG: {
				if (args.length == 1 || args.length == 2) {
					return new AggregateFunction(kind, distinct, args);
				}
				break;
			}
			}
			// With exactly one argument that element becomes arg. With any other count, MAX, MIN,
			// FIRST and LAST return null, and every other kind throws an SQLException with code
			// 139299 that lists the arguments, for example SUM with two arguments.
			switch (args.length) {
			case 1: {
				return new AggregateFunction(kind, distinct, args[0]);
			}
			default: {
				switch (kind) {
				case MAX:
				case MIN:
				case FIRST:
				case LAST: {
					return null;
				}
				}
				break;
			}
			}
			throw SQLState.SQLException("aggregate function "
					+ nameOf(kind)
					+ "("
					+ ArrayUtils.appendSqlList(new StringBuffer(), args, 0,
							args.length) + ")" + " has an error parameters list",
					139299);
		}
		return null;
	}

	/**
	 * 返回当前聚合函数的类型(0 MAX,1 MIN,2
	 * AVG,3__COUNT,4 SUM,5 STD,6 STDDEV,7 FIRST, 8 LAST,9 GROUP_CONCAT,10
	 * GROUPING,11 XMLAGG,12 ARRAY_AGG_13 STRING_AGG_14 PRODUCT_15 STDEV_16
	 * VAR_17 VARP)
	 * 
	 * @return int
	 */
	public int getType() {
		return type;
	}

	/**
	 * 是否聚集时去除重复
	 * 
	 * @return boolean
	 */
	public boolean isDistinct() {
		return distinct;
	}

	/**
	 * 返回当前聚合函数的参数表达式
	 * 
	 * @return Object
	 */
	public Object getArg() {
		return arg;
	}

	public void setArg(Object obj) {
		arg = obj;
	}

	/**
	 * 聚合计算重置
	 */
	public void reset() {
		// Clears only the accumulated state; type, distinct, arg and the store codec are kept, so
		// the same instance can start a new group.
		hasResult = false;
		count = 0;
		result = null;
		values = null;
	}

	/**
	 * The first block puts every field at its empty value; the last three assignments then install
	 * the requested kind, flag and argument. store starts null and is created later by writeStore.
	 */
	public AggregateFunction(int kind, boolean distinct, Object obj) {
		type = -1;
		this.distinct = false;
		arg = null;
		count = 0;
		result = null;
		values = null;
		store = null;
		type = kind;
		this.distinct = distinct;
		arg = obj;
	}

	/**
	 * The copy gets a copied argument but none of the accumulated count, result or values, so it
	 * starts as an empty aggregate.
	 */
	public Object clone() {
		return (new AggregateFunction(type, distinct,
				ValueConverter.copy(arg)));
	}

	public String toString() {
		return format(new StringBuffer(), type, distinct, arg, false)
				.toString();
	}

	/**
	 * Hashes the canonical text produced by appendTo, so two aggregates that render the same key
	 * text get the same hash.
	 */
	public int hashCode() {
		return appendTo(new StringBuffer()).toString().hashCode();
	}

	public StringBuffer appendTo(StringBuffer stringbuffer) {
		return format(stringbuffer, type, distinct, arg, true);
	}

	/**
	 * canonical true renders arguments with appendKey/appendKeyList (used by appendTo and
	 * hashCode); false renders SQL text (used by toString). For example SUM with distinct set and
	 * argument x renders as SUM(DISTINCT x).
	 */
	private static final StringBuffer format(StringBuffer buffer, int kind,
			boolean distinctFlag, Object argument, boolean canonical) {
		buffer.append(nameOf(kind));
		buffer.append('(');
		// COUNT with no argument is COUNT(*); it returns before DISTINCT is considered.
		if (kind == COUNT && argument == null) {
			return buffer.append("*)");
		}
		if (distinctFlag) {
			buffer.append("DISTINCT ");
		}
		switch (kind) {
		// GROUP_CONCAT's argument is an array: parts[0] is the column list, parts[1] the ORDER BY
		// list or null, and parts[2] the separator or null.
		case GROUP_CONCAT: {
			Object parts[] = (Object[]) argument;
			Object columns[] = (Object[]) parts[0];
			if (canonical) {
				ArrayUtils.appendKeyList(buffer, columns, 0, columns.length);
			} else {
				ArrayUtils.appendSqlList(buffer, columns, 0, columns.length);
			}
			if (parts[1] != null) {
				buffer.append(" ORDER BY ");
				columns = (Object[]) parts[1];
				if (columns != null) {
					for (int index = 0; index < columns.length; index++) {
						Object item;
						boolean descending;
						// An ORDER BY item wrapped in an Object[] means descending; its first
						// element is the sort expression.
						if (columns[index] instanceof Object[]) {
							item = ((Object[]) columns[index])[0];
							descending = true;
						} else {
							item = columns[index];
							descending = false;
						}
						if (index > 0) {
							buffer.append(',');
						}
						if (canonical) {
							ArrayUtils.appendKey(buffer, item);
						} else {
							ArrayUtils.appendSql(buffer, item, true);
						}
						if (descending) {
							buffer.append(" DESC");
						}
					}
				}
			}
			if (parts[2] != null) {
				buffer.append(" SEPARATOR ");
				if (canonical) {
					ArrayUtils.appendKey(buffer, parts[2]);
				} else {
					ArrayUtils.appendSql(buffer, parts[2], true);
				}
			}
			break;
		}
		// XMLAGG's argument is an array: parts[0] is rendered as a single item and parts[1] is an
		// ORDER BY list using the same wrapping rule for DESC.
		case XMLAGG: {
			Object parts[] = (Object[]) argument;
			Object content = parts[0];
			if (canonical) {
				ArrayUtils.appendKey(buffer, content);
			} else {
				ArrayUtils.appendSql(buffer, content, true);
			}
			if (parts[1] != null) {
				buffer.append(" ORDER BY ");
				Object orderBy[] = (Object[]) parts[1];
				if (orderBy != null) {
					for (int index = 0; index < orderBy.length; index++) {
						Object item;
						boolean descending;
						if (orderBy[index] instanceof Object[]) {
							item = ((Object[]) orderBy[index])[0];
							descending = true;
						} else {
							item = orderBy[index];
							descending = false;
						}
						if (index > 0) {
							buffer.append(',');
						}
						if (canonical) {
							ArrayUtils.appendKey(buffer, item);
						} else {
							ArrayUtils.appendSql(buffer, item, true);
						}
						if (descending) {
							buffer.append(" DESC");
						}
					}
				}
			}
			break;
		}
		// STRING_AGG renders every stored argument, value expression and optional separator, as
		// one comma list.
		case STRING_AGG: {
			Object parts[] = (Object[]) argument;
			if (canonical) {
				ArrayUtils.appendKeyList(buffer, parts, 0, parts.length);
			} else {
				ArrayUtils.appendSqlList(buffer, parts, 0, parts.length);
			}
			break;
		}
		default: {
			if (canonical) {
				ArrayUtils.appendKey(buffer, argument);
			} else {
				ArrayUtils.appendSql(buffer, argument, true);
			}
			break;
		}
		}
		return buffer.append(')');
	}

	public boolean equals(Object obj) {
		// Unwraps any chain of ColumnReference wrappers first, so a reference that resolves to an
		// aggregate compares equal to that aggregate.
		for (; obj instanceof ColumnReference; obj = ((ColumnReference) obj)
				.unwrap()) {
		}
		if (obj instanceof AggregateFunction) {
			AggregateFunction other = (AggregateFunction) obj;
			// Two aggregates match only on equal kind and DISTINCT flag, and then on argument
			// equality through ValueConverter.valueEquals.
			if (getType() == other.getType()
					&& distinct == other.distinct) {
				return ValueConverter
						.valueEquals(arg, other.arg, false);
			}
		}
		return false;
	}

	/**
	 * Once hasResult is set, evaluate returns this value directly and skips its final computation
	 * until reset clears the flag.
	 */
	public void setResult(Object obj) {
		result = obj;
		hasResult = true;
	}

	/**
	 * Used only on the flag-128 path of evaluate. COUNTA turns any non-null value into ONE. COUNT
	 * turns Numbers, Booleans and Strings that toBigDecimal can convert into ONE and everything
	 * else into null, so a non-numeric string is not counted.
	 */
	private void coerce(Object value, int flags, String charset) throws SQLException {
		switch (type) {
		case AggregateFunction.COUNTA: {
			value = value != null ? Sentinels.ONE : null;
			break;
		}
		case AggregateFunction.COUNT: {
			if (value instanceof Number || value instanceof Boolean
					|| value instanceof String
					&& ValueConverter.toBigDecimal(value, null) != null) {
				value = Sentinels.ONE;
			} else {
				value = null;
			}
			break;
		}
		}
		accumulateValue(value, flags, charset);
	}

	/**
	 * A two-dimensional array, such as a cell range, is flattened row by row and each cell is
	 * coerced on its own; any other value is coerced once.
	 */
	private void coerceEach(Object value, int flags, String charset) throws SQLException {
		if (value instanceof Object[][]) {
			Object rows[][] = (Object[][]) value;
			for (int row = 0; row < rows.length; row++) {
				for (int col = 0; col < rows[row].length; col++) {
					coerce(rows[row][col], flags, charset);
				}

			}

		} else {
			coerce(value, flags, charset);
		}
	}

	public Object evaluate(int flags, String charset) throws SQLException {
		// When bit 128 of flags is set, the argument is evaluated and folded in before the result is
		// produced.
		if ((flags & 128) != 0) {
			// SUMIF's argument is {tested range, condition, optional summed range}; with fewer
			// than three entries the tested range is also the range summed.
			Object source;
			switch (type) {
			case SUMIF: {
				Object sumArgs[] = (Object[]) arg;
				source = sumArgs.length < 3 ? sumArgs[0] : sumArgs[2];
				Object tested = ArrayUtils.evaluate(sumArgs[0], flags, charset);
				// Single values are wrapped as one-element arrays, and the longer array is cut to
				// the shorter length, so 5 tested values against 3 summed values keep only the
				// first 3 pairs.
				Object testedValues[] = (tested instanceof Object[]) ? (Object[]) tested
						: new Object[] { tested };
				Object summed = ArrayUtils.evaluate(source, flags, charset);
				Object summedValues[] = (summed instanceof Object[]) ? (Object[]) summed
						: new Object[] { summed };
				if (summedValues.length != testedValues.length) {
					if (summedValues.length > testedValues.length) {
						summedValues = com.dorlafen.global.ArrayUtils.resize(
								summedValues, testedValues.length);
					} else {
						testedValues = com.dorlafen.global.ArrayUtils.resize(
								testedValues, summedValues.length);
					}
				}
				AggregateExpression condition = (AggregateExpression) sumArgs[1];
				// The condition reads each tested value through currentValue; when it is true, the
				// summed value at the same position is folded in.
				for (int index = 0; index < testedValues.length; index++) {
					condition.currentValue = testedValues[index];
					if (ValueConverter.toBoolean(condition.evaluate(flags, charset),
							charset)) {
						coerceEach(summedValues[index], flags, charset);
					}
				}

				break;
			}
			default: {
				source = arg;
				break;
			}
			}
			// When the source is an array of expressions, the evaluated result is treated as an
			// array and each element is coerced separately; otherwise the single value is.
			Object evaluated = ArrayUtils.evaluate(source, flags, charset);
			if (source instanceof Object[]) {
				Object rows[] = (Object[]) evaluated;
				for (int index = 0; index < rows.length; index++) {
					coerceEach(rows[index], flags, charset);
				}

			} else {
				coerceEach(evaluated, flags, charset);
			}
		}
		// A cached value from setResult, for example after readPartial or an earlier evaluate of a
		// list kind, wins over recomputing.
		if (hasResult) {
			return result;
		}
		switch (type) {
		case COUNTA:
		case COUNT: {
			// With DISTINCT the count is the number of distinct values kept; no list gives 0.
			if (distinct) {
				ObjectArrayList list = (ObjectArrayList) values;
				count = list == null ? 0 : list.size();
			}
			// Without DISTINCT, count already holds the total that accumulateValue built, for
			// example 3 after three non-null rows.
			return ValueConverter.toInteger(count);
		}
		case AVG: {
			// With DISTINCT, accumulateValue fills only the list, so the running value is built
			// here from each distinct number using ArrayUtils.calculate(1051, …) and count becomes
			// the list size.
			if (distinct) {
				ObjectArrayList list = (ObjectArrayList) values;
				if (list == null || list.size() == 0) {
					return null;
				}
				for (int index = 0; index < list.size(); index++) {
					result = (Number) ArrayUtils.calculate(1051,
							(Number) result,
							(Number) list.get(index));
				}

				count = list.size();
			}
			// With no non-null values count is 0, and control leaves the switch to return result
			// unchanged.
			if (count > 0) {
				return (Number) ArrayUtils.calculate(1054,
						(Number) result, ValueConverter.toInteger(count));
			} else {
				break;
			}
		}
		case SUM: {
			// DISTINCT SUM builds its result from the distinct list in the same way AVG does; an
			// empty or missing list gives null.
			if (distinct) {
				ObjectArrayList list = (ObjectArrayList) values;
				if (list == null || list.size() == 0) {
					return null;
				}
				for (int index = 0; index < list.size(); index++) {
					result = (Number) ArrayUtils.calculate(1051,
							(Number) result,
							(Number) list.get(index));
				}

				break;
			}
			break;
		}
		// result holds the sum Σx and values holds the sum of squares Σx². The variance is (Σx² −
		// (Σx)²/n)/n for STD and STDDEV and divides by n−1 for STDEV, rounded half-up at the sum's
		// scale plus 10. For 1, 2, 3: 14 − 36/3 = 2, so STD gives √(2/3) ≈ 0.8165 and STDEV gives
		// 1.0.
		case STD:
		case STDDEV:
		case STDEV: {
			if (count > 1 && result != null) {
				BigDecimal sum = ValueConverter.toBigDecimal(result, charset);
				int scale = sum.scale();
				if (scale <= 32767) {
					scale += 10;
				}
				BigDecimal squareOfSum = sum.multiply(sum)
						.divide(BigDecimal.valueOf(count), scale, 4);
				BigDecimal variance = ValueConverter.toBigDecimal(values, charset)
						.subtract(squareOfSum)
						.divide(BigDecimal.valueOf(type != STDEV ? count
								: count - 1), scale, 4);
				double value = variance.doubleValue();
				// A variance that rounding drives slightly below zero is reported as 0.0 rather
				// than passed to Math.sqrt.
				if (value < 0.0D) {
					return new Double(0.0D);
				} else {
					return new Double(Math.sqrt(value));
				}
			}
			return null;
		}
		// An all-null row as wide as the column list is handed to list.remove before the emptiness
		// test, so the test sees the list after that removal.
		case GROUP_CONCAT: {
			Object concatArgs[] = (Object[]) arg;
			Object columns[] = (Object[]) concatArgs[0];
			ObjectArrayList list = (ObjectArrayList) values;
			if (list != null) {
				list.remove(new Object[columns.length]);
			}
			if (list == null || list.size() == 0) {
				return null;
			}
			Object orderBy[] = (Object[]) concatArgs[1];
			if (orderBy != null) {
				int orderColumns[] = new int[orderBy.length];
				boolean descending[] = new boolean[orderBy.length];
				int orderCount = 0;
				// Each ORDER BY item is mapped to its position in the column list; items that are
				// not among the aggregated columns are dropped.
				for (int index = 0; index < orderBy.length; index++) {
					Object item = orderBy[index];
					Object column;
					boolean desc;
					if (item instanceof Object[]) {
						column = ((Object[]) item)[0];
						desc = true;
					} else {
						column = item;
						desc = false;
					}
					int position = com.dorlafen.global.ArrayUtils.indexOf(
							columns, column, true);
					if (position >= 0) {
						orderColumns[orderCount] = position;
						descending[orderCount++] = desc;
					}
				}

				// With DISTINCT, an order that is exactly columns 0, 1, 2… all ascending is
				// skipped; for columns {a,b}, ORDER BY a, b sets orderCount to 0, while ORDER BY b
				// DESC passes {1} and {true} to findAllMarked.
				if (distinct) {
					int matched;
					for (matched = 0; matched < orderCount
							&& orderColumns[matched] == matched
							&& !descending[matched]; matched++) {
					}
					if (matched == orderCount) {
						orderCount = 0;
					}
				}
				if (orderCount > 0) {
					if (orderCount != orderColumns.length) {
						orderColumns = com.dorlafen.global.ArrayUtils
								.subArray(orderColumns, 0, orderCount);
						descending = com.dorlafen.global.ArrayUtils
								.subArray(descending, 0, orderCount);
					}
					list.findAllMarked(orderColumns, descending, charset);
				}
			}
			String separator = (String) concatArgs[2];
			// Only the first character of the separator is used, and null or empty gives ','; for
			// example a separator of "; " joins with ';'.
			char separatorChar = separator == null || separator.length() == 0 ? ','
					: separator.charAt(0);
			StringBuffer buffer = new StringBuffer(2048);
			for (int rowIndex = 0; rowIndex < list.size(); rowIndex++) {
				Object row[] = (Object[]) list.get(rowIndex);
				if (rowIndex > 0) {
					buffer.append(separatorChar);
				}
				// A single column prints the bare value; several columns print each row in braces,
				// so rows {1,2} and {3,4} with ',' give "{1,2},{3,4}".
				if (columns.length == 1) {
					buffer.append(ValueConverter.toText(
							row[0], charset));
				} else {
					buffer.append('{');
					for (int col = 0; col < row.length; col++) {
						if (col > 0) {
							buffer.append(',');
						}
						buffer.append(ValueConverter.toText(
								row[col], charset));
					}

					buffer.append('}');
				}
			}

			setResult(buffer.toString());
			break;
		}
		// values is set through setValues to {mask, another AggregateFunction}; the result is ONE
		// when the mask and that function's result share any set bit, for example 2 and 3 give
		// ONE, and 2 and 1 give ZERO.
		case GROUPING: {
			if (values == null) {
				return Sentinels.ZERO;
			}
			Object groupingValues[] = (Object[]) values;
			return (ValueConverter.toInt(groupingValues[0], charset) & ValueConverter
					.toInt(((AggregateFunction) groupingValues[1]).result, charset)) == 0 ? Sentinels.ZERO
					: Sentinels.ONE;
		}
		// Null cleanup and ORDER BY handling are the same as for GROUP_CONCAT above.
		case XMLAGG: {
			Object xmlArgs[] = (Object[]) arg;
			Object columns[] = (Object[]) xmlArgs[0];
			ObjectArrayList list = (ObjectArrayList) values;
			if (list != null) {
				list.remove(new Object[columns.length]);
			}
			if (list == null || list.size() == 0) {
				return null;
			}
			Object orderBy[] = (Object[]) xmlArgs[1];
			if (orderBy != null) {
				int orderColumns[] = new int[orderBy.length];
				boolean descending[] = new boolean[orderBy.length];
				int orderCount = 0;
				for (int index = 0; index < orderBy.length; index++) {
					Object item = orderBy[index];
					Object column;
					boolean desc;
					if (item instanceof Object[]) {
						column = ((Object[]) item)[0];
						desc = true;
					} else {
						column = item;
						desc = false;
					}
					int position = com.dorlafen.global.ArrayUtils.indexOf(
							columns, column, true);
					if (position >= 0) {
						orderColumns[orderCount] = position;
						descending[orderCount++] = desc;
					}
				}

				if (distinct) {
					int matched;
					for (matched = 0; matched < orderCount
							&& orderColumns[matched] == matched
							&& !descending[matched]; matched++) {
					}
					if (matched == orderCount) {
						orderCount = 0;
					}
				}
				if (orderCount > 0) {
					if (orderCount != orderColumns.length) {
						orderColumns = com.dorlafen.global.ArrayUtils
								.subArray(orderColumns, 0, orderCount);
						descending = com.dorlafen.global.ArrayUtils
								.subArray(descending, 0, orderCount);
					}
					list.findAllMarked(orderColumns, descending, charset);
				}
			}
			ObjectArrayList content = new ObjectArrayList();
			content.addByte((byte) -92);
			XmlDeclaration declaration = null;
			for (int rowIndex = 0; rowIndex < list.size(); rowIndex++) {
				Object row[] = (Object[]) list.get(rowIndex);
				for (int col = 0; col < row.length; col++) {
					// Each cell of each row is appended through TableMeta.appendXml, which
					// receives and returns the declaration seen so far, so it is carried across
					// all cells.
					declaration = TableMeta.appendXml(content,
							declaration, row[col], charset);
				}

			}

			// an XML declaration that carries an encoding needs a version
			if (declaration != null && declaration.encoding != null
					&& declaration.version == null) {
				declaration.version = "1.0";
			}

			setResult(new XmlNode(content));
			break;
		}
		// The collected values, including any nulls ARRAY_AGG kept, become the result array, and
		// the result is cached through setResult.
		case ARRAY_AGG: {
			ObjectArrayList list = (ObjectArrayList) values;
			if (list == null || list.size() == 0) {
				return null;
			} else {
				setResult(list.toArray());
				break;
			}
		}
		case STRING_AGG: {
			Object aggArgs[] = (Object[]) arg;
			ObjectArrayList list = (ObjectArrayList) values;
			if (list == null || list.size() == 0) {
				return null;
			}
			String separator;
			// Unlike GROUP_CONCAT, the whole separator string is used; with no second argument it
			// is ",", and if the conversion yields null the items are joined with nothing between
			// them.
			if (aggArgs.length == 2) {
				separator = (String) com.dorlafen.aggregate.ValueConverter
						.convert(12, aggArgs[1],
								flags, charset);
			} else {
				separator = ",";
			}
			StringBuffer buffer = new StringBuffer(2048);
			for (int index = 0; index < list.size(); index++) {
				Object item = list.get(index);
				if (index > 0 && separator != null) {
					buffer.append(separator);
				}
				buffer.append(ValueConverter.toText(item,
						charset));
			}

			setResult(buffer.toString());
			break;
		}
		// Uses the same sums as STD, but returns the BigDecimal variance itself, dividing by n for
		// VARP and n−1 for VAR. For 1, 2, 3 at scale 10, VARP gives 0.6666666667 and VAR gives
		// 1.0000000000; a negative variance still becomes a Double 0.0.
		case VAR:
		case VARP: {
			if (count > 1 && result != null) {
				BigDecimal sum = ValueConverter.toBigDecimal(result, charset);
				int scale = sum.scale();
				if (scale <= 32767) {
					scale += 10;
				}
				BigDecimal squareOfSum = sum.multiply(sum)
						.divide(BigDecimal.valueOf(count), scale, 4);
				BigDecimal variance = ValueConverter.toBigDecimal(values, charset)
						.subtract(squareOfSum)
						.divide(BigDecimal.valueOf(type == VARP ? count : count
								- 1), scale, 4);
				double value = variance.doubleValue();
				if (value < 0.0D) {
					return new Double(0.0D);
				} else {
					return variance;
				}
			}
			return null;
		}
		}
		// MAX, MIN, FIRST, LAST, SUM, PRODUCT and the other kinds not finished above return the
		// running result as it stands.
		return result;
	}

	protected void setValues(Object obj) {
		values = obj;
	}

	/**
	 * These cases keep the ObjectArrayList of collected values in values instead of scalar state;
	 * any DISTINCT aggregate does too, whatever its kind.
	 */
	private boolean isValueList() {
		return distinct || type == GROUP_CONCAT || type == XMLAGG
				|| type == ARRAY_AGG || type == STRING_AGG;
	}

	/**
	 * Synchronized so that the codec is created once; later calls reuse the codec built with the
	 * first session, even if a different session is passed.
	 */
	private synchronized void writeStore(Object value, byte buffer[], int offset,
			Session session) throws SQLException {
		if (store == null) {
			store = new ValueCodec(true, session);
		}
		store.writeObject(value, buffer, offset);
	}

	/**
	 * 聚合计算当前行数值 GROUP_CONCAT|XMLAGG|ARRAY_AGG|STRING_AGG为组合型聚合计算
	 * 
	 * @param flags
	 *            int
	 * @param charset
	 *            String
	 * @throws SQLException
	 */
	public void accumulate(int flags, String charset) throws SQLException {
		Object source;
		switch (type) {
		case GROUP_CONCAT:
		case XMLAGG:
		case STRING_AGG: {
			// For the list kinds only element 0 of the argument array is evaluated per row (the
			// column list or STRING_AGG's value); ORDER BY and the separator are used only in
			// evaluate.
			source = ((Object[]) arg)[0];
			break;
		}
		default: {
			source = arg;
			break;
		}
		}
		Object value = ArrayUtils.evaluate(source, flags, charset);
		// COUNT(*) counts ONE for every row. Non-DISTINCT COUNT turns any non-null value into ONE,
		// while DISTINCT COUNT keeps the real value so that the list can drop duplicates.
		if (type == COUNT) {
			if (arg == null) {
				value = Sentinels.ONE;
			} else {
				if (value != null && !distinct) {
					value = Sentinels.ONE;
				}
			}
		}
		accumulateValue(value, flags, charset);
	}

	/**
	 * Encodes one row's contribution into buffer at offset. The list kinds write a one-element
	 * list; SCALAR writes its result; COUNT writes 1 or 0, with 1 for COUNT(*); GROUPING writes
	 * nothing; other kinds write the evaluated value in scaled form.
	 */
	protected static void writePartial(AggregateFunction function,
			int sqlType, byte buffer[], int offset, int length, Session session)
			throws SQLException {
		if (function.isValueList()) {
			ObjectArrayList list = new ObjectArrayList();
			switch (function.type) {
			case GROUP_CONCAT:
			case XMLAGG:
			case STRING_AGG: {
				list.add(ArrayUtils.evaluate(
						(Object[]) ((Object[]) function.arg)[0],
						session.flags, session.charset));
				break;
			}
			default: {
				list.add(ArrayUtils.evaluate(function.arg,
						session.flags, session.charset));
				break;
			}
			}
			function.writeStore(((Object) (list)), buffer,
					offset, session);
			return;
		}
		switch (function.getType()) {
		case SCALAR: {
			SortableValueCodec.write(sqlType, function.result, buffer, offset,
					length, session.charset);
			break;
		}
		case AVG:
		case SUM: {
			// The layouts written here ({1, value} and {1, value, value²}) must match what
			// readPartial and mergePartial unpack; a null value counts 0.
			Object value = ArrayUtils.evaluate(function.getArg(),
					session.flags, session.charset);
			function.writeStore(new Object[] { value == null ? Sentinels.ZERO : Sentinels.ONE,
					value }, buffer, offset, session);
			break;
		}
		case COUNT: {
			Integer integer;
			if (function.getArg() == null
					|| ArrayUtils.evaluate(function.getArg(),
							session.flags, session.charset) != null) {
				integer = Sentinels.ONE;
			} else {
				integer = Sentinels.ZERO;
			}
			SortableValueCodec.write(sqlType, integer, buffer, offset, length,
					session.charset);
			break;
		}
		case STD:
		case STDDEV:
		case STDEV:
		case VAR:
		case VARP: {
			// The deviation kinds store {1 or 0, value, value squared}, matching the sum, sum of
			// squares and count that readPartial and mergePartial expect; when the conversion
			// gives null the square stays null.
			Object value = ArrayUtils.evaluate(function.getArg(),
					session.flags, session.charset);
			BigDecimal square = ValueConverter.toBigDecimal(value,
					session.charset);
			if (square != null) {
				square = square.multiply(square);
			}
			function.writeStore(new Object[] { value == null ? Sentinels.ZERO : Sentinels.ONE, value,
					square }, buffer, offset, session);
			break;
		}
		case GROUPING: {
			break;
		}
		default: {
			SortableValueCodec.writeScaled(sqlType, ArrayUtils.evaluate(
					function.getArg(), session.flags, session.charset),
					buffer, offset, length, session.charset);
			break;
		}
		}
	}

	/**
	 * For the list kinds and the numeric sum kinds, the stored object is read and written back at
	 * the same offset through store; all other kinds leave the buffer as it is.
	 */
	protected void combinePartial(int sqlType, byte buffer[], int offset,
			int length, int flags) throws SQLException {
		if (isValueList()) {
			Object stored = store.readObject(buffer, offset);
			store.writeObject(stored, buffer, offset);
		} else {
			switch (type) {
			case AVG:
			case SUM:
			case STD:
			case STDDEV:
			case STDEV:
			case VAR:
			case VARP: {
				Object stored = store.readObject(buffer, offset);
				store.writeObject(stored, buffer, offset);
				break;
			}
			default:
				break;
			}
		}
	}

	protected void readPartial(int sqlType, byte buffer[], int offset,
			int length, String charset) throws SQLException {
		// The list kinds reset first, so a null buffer leaves an empty aggregate; otherwise the
		// stored list becomes values.
		if (isValueList()) {
			reset();
			if (buffer != null) {
				values = store.readObject(buffer, offset);
			}
		} else {
			// AVG and SUM load {count, sum}, and the deviation kinds also load the sum of squares
			// into values. Any other kind decodes a finished value and caches it with setResult,
			// so evaluate returns it unchanged.
			switch (type) {
			case AVG:
			case SUM: {
				Object partial[] = (Object[]) store.readObject(
						buffer, offset);
				count = ((Number) partial[0]).intValue();
				result = partial[1];
				break;
			}
			case STD:
			case STDDEV:
			case STDEV:
			case VAR:
			case VARP: {
				Object partial[] = (Object[]) store.readObject(
						buffer, offset);
				count = ((Number) partial[0]).intValue();
				result = partial[1];
				values = partial[2];
				break;
			}
			default: {
				setResult(SortableValueCodec.readScaled(sqlType, buffer, offset, length, charset));
				break;
			}
			}
		}
	}

	protected void mergePartial(int sqlType, byte buffer[], int offset,
			int length, int flags, String charset) throws SQLException {
		// Each stored value is folded in again through accumulateValue, so DISTINCT aggregates
		// drop duplicates across partials as well as within one.
		if (isValueList()) {
			ObjectArrayList list = (ObjectArrayList) store
					.readValue(buffer, offset);
			for (int index = 0; index < list.size(); index++) {
				accumulateValue(list.get(index), flags, charset);
			}

		} else {
			switch (type) {
			case AVG:
			case SUM: {
				// Partials are {non-null count, sum}; an empty local state adopts the partial.
				// Otherwise counts add, and null sums are skipped, so {2, 10} merged with {3, 5}
				// gives {5, 15}.
				Object partial[] = (Object[]) store.readValue(
						buffer, offset);
				if (count == 0) {
					count = ((Number) partial[0]).intValue();
					result = partial[1];
					break;
				}
				if (((Number) partial[0]).intValue() > 0) {
					count += ((Number) partial[0]).intValue();
					if (result == null) {
						result = partial[1];
						break;
					}
					if (partial[1] != null) {
						result = ValueConverter.toBigDecimal(result, charset)
								.add(ValueConverter.toBigDecimal(partial[1], charset));
					}
				}
				break;
			}
			// Counts, sums and sums of squares add, using the same empty-state adoption as AVG and
			// SUM; merging {2, 3, 5} into {1, 4, 16} gives {3, 7, 21}.
			case STD:
			case STDDEV:
			case STDEV:
			case VAR:
			case VARP: {
				Object partial[] = (Object[]) store.readValue(
						buffer, offset);
				if (count == 0) {
					count = ((Number) partial[0]).intValue();
					result = partial[1];
					values = partial[2];
					break;
				}
				if (((Number) partial[0]).intValue() > 0) {
					count += ((Number) partial[0]).intValue();
					if (result == null) {
						result = partial[1];
						values = partial[2];
						break;
					}
					if (partial[1] != null) {
						result = ValueConverter.toBigDecimal(result, charset)
								.add(ValueConverter.toBigDecimal(partial[1],
										charset));
						values = ValueConverter.toBigDecimal(values, charset).add(
								ValueConverter.toBigDecimal(partial[2], charset));
					}
				}
				break;
			}
			// Other kinds treat the decoded value as one more row, so MAX and MIN compare it and
			// COUNT adds it to count.
			default: {
				Object value = SortableValueCodec.readScaled(sqlType, buffer, offset, length, charset);
				accumulateValue(value, flags, charset);
				break;
			}
			}
		}
	}

	/**
	 * Writes the current state in the same layouts that readPartial and mergePartial unpack, then
	 * clears it so the instance can collect the next group. The default branch writes the final
	 * evaluate value and leaves result as it was.
	 */
	protected void flushPartial(int sqlType, byte buffer[], int offset,
			int length, int flags, String charset, Session session)
			throws SQLException {
		if (isValueList()) {
			writeStore(values, buffer, offset, session);
			values = null;
		} else {
			switch (type) {
			case AVG:
			case SUM: {
				store.writeObject(new Object[] {
						ValueConverter.toInteger(count), result },
						buffer, offset);
				count = 0;
				result = null;
				break;
			}
			case STD:
			case STDDEV:
			case STDEV:
			case VAR:
			case VARP: {
				store.writeObject(new Object[] {
						ValueConverter.toInteger(count), result,
						values }, buffer, offset);
				count = 0;
				result = null;
				values = null;
				break;
			}
			default: {
				Object value = evaluate(flags, charset);
				SortableValueCodec.writeScaled(sqlType, value, buffer, offset, length, charset);
				break;
			}
			}
		}
	}

	private void accumulateValue(Object value, int flags, String charset)
			throws SQLException {
		// Kinds outside the listed cases, such as AVG, SUM, PRODUCT and the deviation kinds,
		// convert non-numeric values to BigDecimal before folding, so the casts to Number further
		// down hold.
		switch (type) {
		case SCALAR:
		case MAX:
		case MIN:
		case COUNT:
		case FIRST:
		case LAST:
		case GROUP_CONCAT:
		case GROUPING:
		case XMLAGG:
		case ARRAY_AGG:
		case STRING_AGG: {
			break;
		}
		default: {
			if (value != null && !(value instanceof Number)) {
				value = ValueConverter.toBigDecimal(value, charset);
			}
			break;
		}
		}
		if (isValueList()) {
			if (values == null) {
				values = new ObjectArrayList();
			}
			ObjectArrayList list = (ObjectArrayList) values;
			switch (type) {
			case COUNT:
			case AVG:
			case SUM: {
				if (value == null) {
					return;
				}
				break;
			}
			case GROUP_CONCAT:
			case XMLAGG:
			case STRING_AGG: {
				// The list kinds other than ARRAY_AGG skip nulls; for GROUP_CONCAT each value is
				// the evaluated column array, so one row is stored as one array.
				if (value != null) {
					if (distinct) {
						list.addDistinct(value, charset);
						return;
					}
					list.add(value);
				}
				return;
			}
			// ARRAY_AGG keeps null entries, unlike the other list kinds.
			case ARRAY_AGG: {
				if (distinct) {
					list.addDistinct(value, charset);
					return;
				}
				list.add(value);
				return;
			}
			// Any other kind with DISTINCT, such as MAX or STD, leaves the list unchanged here.
			default: {
				return;
			}
			}
			// DISTINCT forms of other types keep each value once, COUNT, AVG and SUM drop null.
			list.addDistinct(value, charset);
			return;
		}
		switch (type) {
		// These kinds overwrite result on every call, so the last value wins, even when it is
		// null.
		case SCALAR:
		case LAST:
		case GROUPING: {
			result = value;
			break;
		}
		// count counts every call, nulls included; the first value is adopted as it is, and later
		// values replace it when compare(1032, result, value) returns true.
		case MAX: {
			count++;
			if (count == 1
					|| ((Boolean) ArrayUtils.compare(1032,
							result, value, flags, charset))
							.booleanValue()) {
				result = value;
			}
			break;
		}
		case MIN: {
			count++;
			if (count == 1
					|| ((Boolean) ArrayUtils.compare(1031,
							result, value, flags, charset))
							.booleanValue()) {
				result = value;
			}
			break;
		}
		// Nulls are skipped and not counted. The first non-null value becomes the sum, converted
		// to BigDecimal unless isExactNumber accepts it. The null-result branch covers state
		// loaded from a partial whose sum was null.
		case AVG:
		case SUM: {
			Number number = (Number) value;
			if (number == null) {
				break;
			}
			count++;
			if (count == 1) {
				result = number;
				if (!ArrayUtils.isExactNumber(result)) {
					result = ValueConverter.toBigDecimal(result, charset);
				}
				break;
			}
			if (result == null) {
				result = number;
				break;
			}
			result = (Number) ArrayUtils.calculate(1051,
					(Number) result, number);
			break;
		}
		// On this path value is ONE or null, because accumulate has already reduced non-DISTINCT
		// COUNT values.
		case COUNT: {
			if (value != null) {
				count += ((Integer) value).intValue();
			}
			break;
		}
		// Keeps the sum in result and the sum of squares in values, both as BigDecimal; values 1,
		// 2, 3 give result 6 and values 14.
		case STD:
		case STDDEV:
		case STDEV:
		case VAR:
		case VARP: {
			Number number = (Number) value;
			if (number == null) {
				break;
			}
			count++;
			if (result == null) {
				BigDecimal first = ValueConverter.toBigDecimal(number,
						charset);
				result = first;
				values = first.multiply(first);
				break;
			}
			BigDecimal next = ValueConverter.toBigDecimal(number, charset);
			result = ValueConverter.toBigDecimal(result, charset).add(next);
			values = ValueConverter.toBigDecimal(values, charset).add(
					next.multiply(next));
			break;
		}
		// Keeps the first non-null value; leading nulls are passed over because result stays null.
		case FIRST: {
			if (result == null) {
				result = value;
			}
			break;
		}
		// Nulls are skipped; the first non-null value is adopted and later values are combined
		// with it through calculate(1053, …).
		case PRODUCT: {
			Number number = (Number) value;
			if (number == null) {
				break;
			}
			if (result == null) {
				result = number;
				break;
			}
			result = (Number) ArrayUtils.calculate(1053,
					(Number) result, number);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * 得到返回列的精度
	 * 
	 * @param i
	 *            int
	 * @param flags
	 *            int
	 * @param charset
	 *            String
	 * @return int
	 * @throws SQLException
	 */
	public int precision(int i, int flags, String charset) throws SQLException {
		// These kinds, and COUNT with DISTINCT, report a fixed 4. For SCALAR the argument itself
		// is the Integer precision; all other cases are derived from the SQL type and the
		// argument.
		switch (type) {
		case AVG:
		case SUM:
		case GROUP_CONCAT:
		case STD:
		case STDDEV:
		case STDEV:
		case VAR:
		case VARP:
		case XMLAGG:
		case ARRAY_AGG:
		case STRING_AGG: {
			return 4;
		}
		case COUNT: {
			if (distinct) {
				return 4;
			}
			break;
		}
		case SCALAR: {
			return (Integer) arg;
		}
		default: {
			break;
		}
		}
		return ArrayUtils.getPrecision(getSqlType(), arg, flags, charset);
	}

	/**
	 * 返回当前聚合函数对应返回值类型, 参考java.sql.Types
	 * 
	 * @return int
	 */
	public int getSqlType() {
		// MAX, MIN, FIRST and LAST take their argument's type. Other kinds that reach the default,
		// such as SUM, widen the integer types (and 1116) to BIGINT and everything else to
		// DECIMAL, so SUM over SMALLINT is BIGINT and SUM over DOUBLE is DECIMAL.
		switch (type) {
		case SCALAR:
		case COUNT:
		case COUNTA:
		case GROUPING: {
			return Types.INTEGER;
		}
		case AVG:
		case PRODUCT: {
			return Types.DECIMAL;
		}
		case GROUP_CONCAT:
		case STRING_AGG: {
			return Types.VARCHAR;
		}
		case XMLAGG: {
			return Types.SQLXML;
		}
		case ARRAY_AGG: {
			return Types.ARRAY;
		}
		case SUMIF:
		case STD:
		case STDDEV:
		case STDEV:
		case VAR:
		case VARP: {
			return Types.DECIMAL;
		}
		default: {
			int dataType = JdbcTypes.getDataType(arg);
			if (type == MAX || type == MIN || type == FIRST || type == LAST) {
				return dataType;
			}
			if (dataType == Types.BIGINT || dataType == Types.INTEGER || dataType == Types.SMALLINT
					|| dataType == Types.TINYINT || dataType == 1116) {
				return Types.BIGINT;
			} else {
				return Types.DECIMAL;
			}
		}
		}
	}

	/** The result type (getSqlType): JdbcTypes.getDataType types an aggregate so. */
	public int getJdbcType() {
		return getSqlType();
	}

	/**
	 * Only type, distinct and arg are written, so a deserialized copy starts with no result, an
	 * empty count and values, and no store.
	 */
	private void writeObject(ObjectOutputStream objectoutputstream)
			throws IOException {
		objectoutputstream.writeInt(type);
		objectoutputstream.writeBoolean(distinct);
		objectoutputstream.writeObject(arg);
	}

	/**
	 * Fields are read back in the same order writeObject wrote them.
	 */
	private void readObject(ObjectInputStream objectinputstream)
			throws IOException, ClassNotFoundException {
		type = objectinputstream.readInt();
		distinct = objectinputstream.readBoolean();
		arg = objectinputstream.readObject();
	}

	/**
	 * Means something different per kind: the number of non-null values for AVG, SUM and the
	 * deviation kinds, the number of calls for MAX and MIN, and the running total for COUNT.
	 */
	private transient int count = 0;
	private transient Object result;
	/**
	 * Holds the ObjectArrayList for list and DISTINCT kinds, the BigDecimal sum of squares for the
	 * deviation kinds, and the {mask, function} pair for GROUPING.
	 */
	private transient Object values;
	/**
	 * The codec used for partial buffers; it is null until writeStore creates it.
	 */
	private ValueCodec store;

	static {
		// Static initializers run in the order they appear, so FUNCTION_INDEX already exists when
		// the "AVERAGE" name is added here.
		FUNCTION_INDEX.put("AVERAGE", 2);
	}
}
