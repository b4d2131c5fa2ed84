/*
 * Runs a pivot query and turns its grouped output into one row per key, with one column per pivot
 * value. The constructor resolves the pivot values and their column names, and buildPivotPlan
 * rewrites the inner SelectStatement so that its last two outputs are the aggregate and the pivot
 * column. runPivot compiles that plan and builds the result metadata, and getResultSet reads the
 * compiled plan once, folds its rows into records and caches the result. The calls must come in
 * that order, because each step reads fields the step before it filled in.
 */
package com.dorlafen.sql;

import com.dorlafen.expr.Constant;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.ArrayUtils;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.Copyable;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;

class PivotResultSet extends CursorTable {
	private Object source;
	private AggregateFunction aggregate;
	private AggregateExpression aggregateExpr;
	private String[] pivotValues;
	private String[] columnNames;
	private SelectStatement plan;
	private ObjectArrayList pivotIndexes;
	private IntScopeCursor compiled;
	private ColumnMeta[] resultColumns;
	private UpdatableResultSet cachedResult;

	protected PivotResultSet(Object source, String aggregateName,
			Object columnArg, ColumnSource clone, ObjectArrayList selectExprs,
			String name, Session session) throws SQLException {
		// With no name given, the table gets a generated name: "PIVOT" followed by the current
		// time in milliseconds.
		super(name != null ? name : "PIVOT" + System.currentTimeMillis(),
				session);

		this.source = source;
		// A null result from create means the name is not an aggregate function, so construction
		// fails with error code 139299.
		this.aggregate = AggregateFunction.create(aggregateName, false,
				new Object[] { columnArg });
		if (this.aggregate == null)
			throw SQLState.SQLException(aggregateName
					+ " isn't an aggregate function", 139299);

		Object[] exprs = (Object[]) selectExprs.toArray();
		this.columnNames = new String[exprs.length];

		// A ColumnReference that carries an expression gives its alias as the column name and is
		// replaced by that expression. One that is still a plain reference is reduced to its
		// column name string, which also becomes the name if no alias set one.
		for (int i = 0; i < exprs.length; i++)
			if (exprs[i] instanceof ColumnReference) {
				ColumnReference column = (ColumnReference) exprs[i];

				if (column.getExpression() != null) {
					this.columnNames[i] = column.getAlias();
					exprs[i] = column.getExpression();
				}

				if (exprs[i] instanceof ColumnReference) {
					exprs[i] = ((ColumnReference) exprs[i]).getColumnName();

					if (this.columnNames[i] == null)
						this.columnNames[i] = (String) exprs[i];
				}
			}

		// Resolves the expressions in place, because the same array is both source and target.
		ArrayUtils.resolveAll(exprs, exprs,
				session.settings, session.options);

		// aggregateExpr.column serves later as the pivot column, and its arguments are the pivot
		// value expressions.
		this.aggregateExpr = AggregateExpression.create(new Constant(
				clone), null, exprs);
		this.pivotValues = new String[exprs.length];

		// The text of each value becomes its pivot value, for example 'X' with no alias becomes
		// "X". That same String object becomes the column name when nothing else named it, so
		// later reference comparisons can detect this fallback.
		for (int i = 0; i < exprs.length; i++) {
			this.pivotValues[i] = ValueConverter.toText(exprs[i],
					session.options);

			if (this.columnNames[i] == null)
				this.columnNames[i] = this.pivotValues[i];
		}
	}

	protected SelectStatement buildPivotPlan(SelectStatement plan)
			throws SQLException {
		// Makes sure the having, limit and offset lists exist, and adds the pivot expression to
		// limit only once.
		if (plan.having == null)
			plan.having = new ObjectArrayList();

		if (plan.limit == null)
			plan.limit = new ObjectArrayList();
		if (!plan.limit.contains(this.aggregateExpr))
			plan.limit.add(this.aggregateExpr);

		if (plan.offset == null)
			plan.offset = new ObjectArrayList();

		// Parameter 0 of the inner plan becomes the pivot source.
		plan.parameters.replace(
				0,
				this.source);

		// columns collects the outer select list. Each pivotIndexes entry is {int[]{plan column
		// index, pivot value index}, reference}.
		ObjectArrayList columns = new ObjectArrayList(0);
		this.pivotIndexes = new ObjectArrayList(16);

		for (int i = 0; i < plan.columns.size(); i++) {
			Object expr = plan.columns.get2(i);

			if (expr instanceof ColumnReference) {
				ColumnReference column = (ColumnReference) expr;

				// A reference whose column name equals a pivot value text is a pivot output. Its
				// slot is set to null rather than removed, so index i still marks where its value
				// goes in the result.
				int pivotIndex = com.dorlafen.global.ArrayUtils.indexOf(
						this.pivotValues, column.getColumnName());

				if (pivotIndex >= 0) {
					this.pivotIndexes.add(new Object[] {
							new int[] { i, pivotIndex }, expr });
					plan.columns.replace(i, null);
				} else if (plan.having.indexOf2(expr) < 0)
					plan.having.add(expr);

				column = new Constant(column.getSource());
				column.setAlias(((ColumnReference) expr).getAlias());
				columns.add(column);
			} else if (expr == null)
				continue;
			else if (expr instanceof String[]) {
				// The String[] entry is removed, and i-- keeps the next element from being
				// skipped. Copyables from having are then appended, and they are visited later in
				// this loop because the list has grown.
				plan.columns.removeIndex(i--);

				for (int j = 0; j < plan.having.size(); j++) {
					expr = plan.having.get2(j);

					if (expr instanceof Copyable
							&& !plan.columns.contains(expr))
						plan.columns.add(expr);
				}
			} else if (expr instanceof Copyable) {
				if (plan.having.indexOf2(expr) < 0)
					plan.having.add(expr);

				columns.add(((Copyable) expr).clone());
			}
		}

		// When no grouping expressions were found and the source is a CursorStatement, the parent
		// select's having entries that also appear as ColumnReference columns are borrowed. Each
		// one is used by its alias or column name, unless it equals the pivot column.
		if (plan.having.size() == 0
				&& (this.source instanceof CursorStatement)) {
			CursorStatement cursor = (CursorStatement) this.source;
			ObjectArrayList having = cursor.parent.select.having;

			if (having != null)
				for (int i = 0; i < having.size(); i++) {
					Object expr = having.get2(i);
					int index = cursor.parent.select.columns
							.indexOf2(expr);

					if (index >= 0) {
						expr = cursor.parent.select.columns
								.get2(index);

						if (expr instanceof ColumnReference) {
							String label = ((ColumnReference) expr).getAlias();
						
							if (label == null)
								label = ((ColumnReference) expr).getColumnName();

							expr = new Constant(label);

							if (!this.aggregateExpr.column.equals(expr)) {
								columns.add(expr);
								expr = new Constant(label);

								if (plan.columns.indexOf2(expr) < 0) {
									plan.columns.add(expr);

									if (plan.having.indexOf2(expr) < 0)
										plan.having.add(expr);
								}
							}
						}
					}
				}
		}

		// Removes every copy of the pivot column and then appends it once, so it is always the
		// last having entry. plan.columns then ends with the aggregate followed by the pivot
		// column. runPivot and getResultSet rely on these last two outputs, at length-2 and
		// length-1.
		while (plan.having.contains(this.aggregateExpr.column))
			plan.having.removeObject(this.aggregateExpr.column);

		plan.having.add(this.aggregateExpr.column);
		plan.columns.add(this.aggregate);
		plan.columns.add(this.aggregateExpr.column);

		// The pivot column itself never appears in the outer list.
		while (columns.contains(this.aggregateExpr.column))
			columns.removeObject(this.aggregateExpr.column);

		// When the select named no pivot columns, one output per pivot value is appended after the
		// other outer columns.
		if (this.pivotIndexes.size() == 0)
			for (int i = 0; i < this.columnNames.length; i++)
				columns.add(new Constant(this.columnNames[i]));

		this.plan = plan;
		// The outer select reads from this object as its only parameter.
		ObjectArrayList parameters = new ObjectArrayList(1);
		parameters.add(this);
		SelectStatement result = new SelectStatement(null, null, columns, null);
		result.parameters = parameters;
		return result;
	}

	protected void runPivot(ResourceHolder context, ResourceHolder innerContext,
			int limit, Session session) throws SQLException {
		PlanNode2 node = new PlanNode2(innerContext);

		try {
			// Handles are lent to the node only while the plan is built. The finally block clears
			// them from context even if building fails.
			if (context.handles != null)
				node.handles = context.handles;

			this.compiled = QueryCompiler.buildPlan(0, null, this.plan, node,
					limit, true, session);
		} finally {
			if (context.handles != null)
				context.handles = null;
		}

		// When isResolved rejects the pivot column's type, the pivot values are converted to that
		// type. For typeCode 1081 the arguments form an array, and each element from index 1 whose
		// type differs is converted on its own. Otherwise the arguments are converted as a whole.
		int type = JdbcTypes.getDataType(this.aggregateExpr.column);

		if (!ArrayUtils.isResolved(type))
			if (this.aggregateExpr.typeCode == 1081) {
				Object[] args = (Object[]) this.aggregateExpr.arguments;

				for (int i = 1; i < args.length; i++)
					if (JdbcTypes.getDataType(args[i]) != type)
						args[i] = com.dorlafen.aggregate.ValueConverter.convert(type, args[i],
								session.settings, session.options);
			} else if (JdbcTypes.getDataType(this.aggregateExpr.arguments) != type)
				this.aggregateExpr.arguments = com.dorlafen.aggregate.ValueConverter.convert(
						type, this.aggregateExpr.arguments, session.settings,
						session.options);

		Object[] columns = node.outputs;
		// The size is the outputs minus the trailing aggregate and pivot column, plus one slot per
		// pivot value when no pivot references kept slots. For example, outputs [k1, k2, agg,
		// pivot] with three pivot values give 4-2+3 = 5 columns.
		this.resultColumns = new ColumnMeta[columns.length - 2
				+ (this.pivotIndexes.size() > 0 ? 0 : this.columnNames.length)];

		for (int i = 0; i < columns.length - 2; i++)
			this.resultColumns[i] = ColumnInfo.toColumnInfo(columns[i],
					session.options);

		// Every pivot column takes its precision, scale, nullability and alias from the
		// aggregate's output, and its SQL type from the aggregate function.
		ColumnMeta column = ColumnInfo.toColumnInfo(columns[columns.length - 2],
				session.options);

		if (this.pivotIndexes.size() > 0)
			for (int i = 0; i < this.pivotIndexes.size(); i++) {
				Object[] cached = (Object[]) this.pivotIndexes.get2(i);
				int target = ((int[]) cached[0])[0];
				int source = ((int[]) cached[0])[1];
				ColumnReference expr = (ColumnReference) cached[1];
				// The second argument is the pivot value index, and the reference's alias, when
				// present, replaces the column name.
				this.resultColumns[target] = new ColumnMeta(null, source, expr
						.getColumnName(), this.aggregate.getSqlType(), 1,
						column.getPrecision(), column.getScale(), column
								.getNullable(), column.getAlias());

				if (expr.getAlias() != null)
					this.resultColumns[target].setColumnName(expr.getAlias());

				// The pivot value is recorded only when the name is not the same String object as
				// the fallback set in the constructor.
				if (this.columnNames[source] != this.pivotValues[source])
					this.resultColumns[target].setPivotValue(this.pivotValues[source]);
			}
		else
			for (int i = 0; i < this.columnNames.length; i++) {
				// Pivot columns follow the non-pivot outputs, in the order of the pivot values.
				int target = columns.length - 2 + i;
				this.resultColumns[target] = new ColumnMeta(null, i,
						this.columnNames[i], this.aggregate.getSqlType(), 1,
						column.getPrecision(), column.getScale(), column
								.getNullable(), column.getAlias());

				if (this.columnNames[i] != this.pivotValues[i])
					this.resultColumns[target].setPivotValue(this.pivotValues[i]);
			}

		super.setColumns(this.resultColumns, false, session.options);
	}

	protected ResultSet getResultSet() throws SQLException {
		if (this.cachedResult == null) {
			BaseResultSet result = QueryCompiler.compileStatement(false, this.compiled,
					new CancelableOperation(""), null, 0, 0, false, false,
					this.compiled.node.context.session);
			ObjectArrayList records = new ObjectArrayList();
			int maxColumn = getColumnCount();
			Object[] vector = new Object[maxColumn];
			Object[] last = null;
			Object[] columns = ((PlanNode2) this.compiled.node).outputs;
			// Key indexes are the non-null outputs before the last two, together with the target
			// slots of any pivot references.
			IntList keys = new IntList(columns.length - 2);
			int pivotIndex = columns.length - 1;
			int valueIndex = columns.length - 2;

			for (int i = 0; i < columns.length - 2; i++)
				if (columns[i] != null)
					keys.markIndex(i);

			if (this.pivotIndexes.size() > 0)
				for (int i = 0; i < this.pivotIndexes.size(); i++)
					keys
							.addIndex(((int[]) ((Object[]) this.pivotIndexes
									.get2(i))[0])[0]);

			int[] indexes = keys.toArray();

			try {
			while (result.next()) {
				// The pivot column's text picks the result column. A null or unmatched value drops
				// the row.
				String value = result.getString(pivotIndex + 1);
				ColumnInfo column = value == null ? null : findColumn(value);

				if (column == null)
					continue;

				for (int i = 0; i < indexes.length; i++)
					vector[indexes[i]] = result.getObject(indexes[i] + 1);

				boolean expand = false;

				// A new record starts with the first row, and again whenever any non-null key
				// output differs from the previous record. Pivot slots are null in columns, so
				// they are never compared. Rows with equal keys fold together only when they are
				// adjacent. For example, (A,x,1), (A,y,2), (B,x,3) become [A,1,2] and [B,3,null].
				if (last != null) {
					for (int i = 0; i < indexes.length; i++)
						if (columns[indexes[i]] != null
								&& !ValueConverter.valuesEqual(vector[indexes[i]],
								last[indexes[i]], false)) {
							expand = true;
							break;
						}
				} else
					expand = true;

				if (expand) {
					vector[column.getIndex()] = result.getObject(valueIndex + 1);
					records.add(vector);
					last = vector;
					vector = new Object[maxColumn];
				} else
					last[column.getIndex()] = result.getObject(valueIndex + 1);
			}

			} finally {
				result.close();
			}
			// After the result is cached, the compiled plan is released with -1 and set to null,
			// even if the release throws. Later calls return only the cached result.
			this.cachedResult = new UpdatableResultSet(this.resultColumns,
					records, this.compiled.node.context.session.options);

			try {
				this.compiled.release(-1);
			} finally {
				this.compiled = null;
			}
		}

		return this.cachedResult;
	}

	protected void release(int reason) throws SQLException {
		// Releases the parent first, then whatever of the plan and the cache is still held. Close
		// errors from the cache are ignored, and both fields are set to null so a repeated call
		// does nothing more.
		super.release(reason);

		if (this.compiled != null)
			try {
				this.compiled.release(reason);
			} finally {
				this.compiled = null;
			}

		if (this.cachedResult != null)
			try {
				this.cachedResult.close();
			} catch (SQLException e) {
			} finally {
				this.cachedResult = null;
			}
	}
}
