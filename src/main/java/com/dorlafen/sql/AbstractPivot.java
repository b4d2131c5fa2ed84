package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.expr.Constant;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A FROM item that turns values into columns or columns into rows: the base of AggregateQuery
 * (<code>source PIVOT (f(expr) FOR column IN (values)) alias</code>) and KeyedPivot
 * (<code>source UNPIVOT (value FOR column IN (columns)) alias</code>). It is a table named by its
 * alias, read through the result set its subclass builds from an inner SELECT over the source.
 * <p>
 * Each pivot entry i has a name (pivotNames[i]: the IN value of a PIVOT, the column name of an
 * UNPIVOT) and an output text (pivotSources[i]: the PIVOT column's alias, or the value an UNPIVOT
 * row carries in its FOR column). The fixed entries come first; the last wildcardCount entries are
 * wildcards: a PIVOT with an empty IN list takes every non-null value of its FOR column as a
 * column, named after the value (its name is the filter <code>column IS NOT NULL</code>, its
 * output text nameColumn, which holds the value being read).
 */
abstract class AbstractPivot extends CursorTable {

	/** The FROM item pivoted (a table name, a derived table, a cursor). */
	protected Object		sourceValue;

	/** The FOR column. */
	protected Constant		sourceColumn;

	protected Object[]		pivotNames;

	protected Object[]		pivotSources;

	protected int			wildcardCount;

	/** Whether the outer select list has a '*' (KeyedPivot keeps it for the inner SELECT). */
	protected boolean		hasWildcards;

	/** The key a wildcard entry is being read for (the output text of wildcard entries). */
	protected SessionVariable	nameColumn;

	/** The inner SELECT, rewritten by the subclass, that the pivot reads its rows from. */
	protected SelectStatement	rowSource;

	/** The inner SELECT's plan until its rows are copied into options. */
	protected CompiledSelect		resultSet;

	/** The pivoted rows, built once. */
	protected UpdatableResultSet	options;

	/**
	 * @param aggregate PIVOT (true: values give columns) or UNPIVOT (false: columns give rows)
	 * @param source the FROM item
	 * @param alias the name of the pivot table
	 * @param column the FOR column
	 * @param values the IN list as the grammar gives it: its first entry (null for an empty
	 *            list, or a value with its alias attached), then a value and its alias per entry
	 *            (PIVOT); the column names (UNPIVOT)
	 */
	protected AbstractPivot(boolean aggregate, Object source, String alias, ColumnSource column,
			ObjectArrayList values, Session session) throws SQLException {
		super(alias, session);
		setAlias(alias);
		sourceValue = source;
		sourceColumn = new Constant(column);
		nameColumn = new SessionVariable(column, Types.VARCHAR, null);
		ObjectArrayList names = new ObjectArrayList(values.size());
		ObjectArrayList texts = new ObjectArrayList(values.size());
		if (!aggregate) {
			for (int i = 0; i < values.size(); i++) {
				names.add(values.get(i));
				texts.add(values.get(i));
			}
		} else {
			boolean any = false;
			for (int i = 0; i < values.size(); i++) {
				Object value = values.get(i);
				if (value == null) {
					any = true;
				} else if (i == 0) {
					Object inner = value instanceof Constant ? ((Constant) value).getSource() : null;
					if (inner != null && ((Constant) value).getAlias() != null) {
						names.add(inner);
						texts.add(((Constant) value).getAlias());
					} else {
						names.add(value);
						texts.add(value);
					}
				} else {
					names.add(value);
					texts.add(values.get(++i));
				}
			}
			if (any) {
				names.add(new OperatorExpr(1076, sourceColumn, null));
				texts.add(nameColumn);
				wildcardCount = 1;
			}
		}
		pivotNames = names.toArray();
		pivotSources = texts.toArray();
	}

	/**
	 * The entry whose output text is name (an SQL name: case is ignored), or -1. Unless fixedOnly,
	 * a name no fixed entry has is the first wildcard's, when the pivot has one: a value of the
	 * FOR column read from the rows (AggregateQuery.getResultSet); select-list names are matched
	 * against the fixed entries only (bindAggregate).
	 */
	protected int findColumnIndex(Object name, boolean fixedOnly) {
		if (name == null)
			return -1;
		String text = name.toString();
		int fixed = pivotNames.length - wildcardCount;
		for (int i = 0; i < fixed; i++) {
			if (text.equalsIgnoreCase(textOf(pivotSources[i])))
				return i;
		}
		return wildcardCount > 0 && !fixedOnly ? fixed : -1;
	}

	private static String textOf(Object source) {
		if (source instanceof ColumnReference)
			return ((ColumnReference) source).getColumnName();
		return String.valueOf(source);
	}

	/** The session the pivot's inner SELECT runs in (AggregateQuery's name). */
	protected Session getSessionContext() {
		return getSession();
	}

	/** The session the pivot's inner SELECT runs in (KeyedPivot's name). */
	protected Session getContext() {
		return getSession();
	}

	/** Sets the table's columns (KeyedPivot's name of setColumns). */
	protected void buildColumns(Object[] columns, boolean preserveCase, String charset) {
		setColumns(columns, preserveCase, charset);
	}

	/** Adds a column found while the rows are read (a wildcard's value; AggregateQuery's name). */
	protected void addColumn(Object column, boolean preserveCase, String charset) {
		addColumnObject(column, preserveCase, charset);
	}

	protected abstract ResultSet getResultSet() throws SQLException;
}
