/*
 * Implements a pivot over a select. The constructor checks the aggregate and evaluates the pivot
 * values. rewrite reshapes the caller's select into a grouped inner query and returns an outer
 * select that reads from this cursor. execute plans that inner query and lays out the output
 * columns. fetchResultSet then runs the query once, folding consecutive rows of one group into a
 * single output row with each aggregate under its pivot value. The calls must come in that order,
 * because each step reads fields the previous one set. closeResources releases whichever of the
 * inner plan and the built result is still held.
 */
package com.dorlafen.sql;

import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.expression.ColumnSource;
import com.dorlafen.expression.LazyColumn;
import com.dorlafen.expression.NamedColumn;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.QueryCancelState;
import com.dorlafen.sql.common.ColumnDescriptor2;
import com.dorlafen.sql.common.ColumnTypeResolver;
import com.dorlafen.sql.common.ResultRowSet;
import com.dorlafen.sql.common.ResultSetBase;

import java.sql.ResultSet;
import java.sql.SQLException;

class PivotCursor extends BaseStatement
{
    private Object defaultValue;

    /**
     * Built from the given function name and single parameter; rewrite appends it to the inner
     * select list, and its type is given to every pivot output column.
     */
    private LazyColumn aggregate;

    /**
     * Either kind 1036, whose argument is one value, or kind 1081, whose argument is an array with
     * a null first element. Its subject is grouped on and selected, and its argument holds the
     * pivot values.
     */
    private ColumnSource pivotSpec;

    /**
     * Pivot values as strings: select-list names are matched against them, and output columns are
     * named after them.
     */
    private String[] pivotValues;

    private SelectNode pivotSelect;

    /**
     * One entry per select-list name equal to a pivot value: the int pair {select-list position,
     * pivot-list position} and the original NamedColumn.
     */
    private ObjectArrayList matches;

    /**
     * Plan of the rewritten select. execute sets it, and it is released after fetchResultSet has
     * read it or on close.
     */
    private QueryPlan innerCursor;

    private ColumnDescriptor2[] outputColumns;

    private ResultRowSet pivotResult;

    protected PivotCursor(Object defaultValue,
            String aggregateName,
            Object parameter,
            Object pivoted,
            String encoding,
            OpenOptions options) throws SQLException
    {
        super(encoding, options);

        this.defaultValue = defaultValue;

        this.aggregate = LazyColumn
                .create(aggregateName, false, new Object[] { parameter });
        // A null from create means the name isn't an aggregate, which is rejected with code
        // 139299.
        if (this.aggregate == null) { throw SQLState
                .SQLException(aggregateName + " isn't an aggregate function",
                        139299); }

        if (pivoted instanceof ColumnSource)
        {
            ColumnSource ours = ((ColumnSource) pivoted);

            // Because && binds tighter than ||, this accepts kind 1036 with any argument, or kind
            // 1081 only when element 0 of its array is null.
            if (ours.kind == 1036
                    || (ours.kind == 1081)
                    && ((Object[]) ours.argument)[0] == null)
            {
                pivotSpec = ours;

                if (ours.kind == 1036)
                {

                    // Column references are replaced in place by their identifier text before
                    // evaluation, which changes the caller's ColumnSource.
                    if (ours.argument instanceof NamedColumn)
                    {
                        ours.argument = ((NamedColumn) ours.argument)
                                .getIdentifier().getText();
                    }
                } else
                {

                    Object[] columns = (Object[]) ours.argument;
                    // Starts at 1 because element 0 is the null checked above.
                    for (int j = 1; j < columns.length; j++)
                    {
                        if (columns[j] instanceof NamedColumn)
                        {
                            columns[j] = ((NamedColumn) columns[j])
                                    .getIdentifier().getText();
                        }
                    }
                }

                Object res = ColumnSource.evaluate(ours.kind,
                        ours.argument, options.valueMode, options.encoding);

                Object[] convertedValues;
                // A non-array result is wrapped so both kinds produce a pivotValues array, of
                // length 1 in that case.
                if (res instanceof Object[])
                {
                    convertedValues = (Object[]) (res);
                } else
                {
                    convertedValues = new Object[] { res };
                }
                pivotValues = new String[convertedValues.length];

                for (int i = 0; i < convertedValues.length; i++)
                {
                    pivotValues[i] = ValueConverter
                            .asString(
                                    convertedValues[i], options.encoding);
                }

            }

        }
        // Any other input, including one that isn't a ColumnSource, leaves pivotSpec null and is
        // rejected with code 270336.
        if (pivotSpec == null) { throw SQLState.SQLException(
                        "pivot need a column list but meet " + pivoted,
                        270336); }
    }

    /**
     * Turns the select into the select tree that populates the columns.
     */
    protected SelectNode rewrite(SelectNode select) throws SQLException
    {
        // The pivot subject is added to the group columns and the whole pivot spec to the group-by
        // list; either list is created when absent.
        if (select.groupColumns == null)
        {
            select.groupColumns = new ObjectArrayList();
        }
        select.groupColumns.add(pivotSpec.subject);

        if (select.groupBy == null)
        {
            select.groupBy = new ObjectArrayList();
        }
        select.groupBy.add(pivotSpec); // now stick it on group by list.

        // get rid of any HAVING clause
        if (select.havingConditions == null)
        {
            select.havingConditions = new ObjectArrayList(); // need a list of conditions
        } else
        {
            select.havingConditions.clear();
        }
        select.fromList.set(0, defaultValue); // default of CASE clause

        // Becomes the outer select list: a fresh NamedColumn, alias kept, for every NamedColumn
        // item whether matched or not, and a NamedColumn named by toString for other non-null
        // items.
        ObjectArrayList newSelectList = new ObjectArrayList(0);
        matches = new ObjectArrayList(16);
        // Example: select list [a, X, b] with pivotValues {"X","Y"}. X matches pivot index 0, so
        // matches gets {{1,0}, X} and slot 1 of the inner list becomes null, while the outer list
        // is [a, X, b].
        for (int i = 0; i < select.selectList.size(); i++)
        {
            Object o = select.selectList.get(i);
            if (o instanceof NamedColumn)
            {
                NamedColumn col = (NamedColumn) o;
                int position;
                if ((position = ArrayUtils
                        .indexOf(pivotValues, col.getIdentifier().getText())) >= 0)
                {

                    matches.add(new Object[] { new int[] { i, // position
                                                                       // in
                                                                       // select
                                                                       // list
                            position // position in pivot list
                            }, o });
                    // The matched item is nulled in the inner list; its output slot is filled from
                    // the aggregate instead.
                    select.selectList.set(i, null);

                }

                NamedColumn lm = new NamedColumn(col.getIdentifier());
                lm.setAlias(col.getAlias());
                newSelectList.add(lm);

            } else if (o != null)
            {
                newSelectList.add(new NamedColumn(o
                        .toString()));
            }
        }

        // make up the new SELECT list
        select.selectList.add(aggregate);
        // The aggregate and pivot subject always end the inner list. The inner result's last two
        // columns are therefore the aggregate and the pivot value, and execute and fetchResultSet
        // index from the end on that basis.
        select.selectList.add(pivotSpec.subject);

        // With no matched names, one output column per pivot value follows the other items, e.g.
        // [a, b] with {"X","Y"} gives [a, b, X, Y].
        if (matches.size() == 0)
        { // if no set columns
            for (int i = 0; i < pivotValues.length; i++)
            {
                newSelectList.add(new NamedColumn(pivotValues[i]));
            }
        }
        pivotSelect = select;
        ObjectArrayList newFroms = new ObjectArrayList(1); // pivot query is
                                                         // always a single
                                                         // query
        newFroms.add(this); // replace original tableUnit's with this.
        // The outer select reads only from this cursor, which supplies its rows through
        // fetchResultSet.
        SelectNode typeSelect = new SelectNode(null, null,
                newSelectList, null);
        typeSelect.fromList = newFroms;
        return (typeSelect);

    }

    /**
     * This is called with the actual query plan the type select has been
     * aggregated against and creates and executes the query from the pivot
     * cursor.
     */
    protected void execute(CursorState cursorState,
            CursorState parameters,
            int style,
            OpenOptions options) throws SQLException
    {
        // Bindings move from cursorState onto a fresh state for the inner plan, and the finally
        // clears them on cursorState even if planning fails.
        CursorState tableBindings = new CursorState(
                parameters);
        try
        {
            if (cursorState.bindings != null)
            {
                tableBindings.bindings = cursorState.bindings;
            }
            innerCursor = IndexMetadata
                    .plan(0, null, pivotSelect,
                            tableBindings, style, true, options);
        } finally
        {
            if (cursorState.bindings != null)
            {
                cursorState.bindings = null;
            }
        }
        int idx;
        // coerce all param types into the same type
        int type;
        // When the subject has a concrete type, pivot values of another type are converted to it
        // so all compare as one type; list entries start at 1 since element 0 is null.
        if (!ColumnMetrics
                .isGenericType(type = ColumnTypeResolver.typeOf(
                        pivotSpec.subject)))
        {
            if (pivotSpec.kind == 1081)
            {
                Object[] list = (Object[]) pivotSpec.argument;
                for (int i = 1; i < list.length; i++)
                {
                    if (ColumnTypeResolver
                            .typeOf(list[i]) != type)
                    {
                        list[i] = ColumnMetrics.convert(type, list[i], 
                                options.valueMode, options.encoding);
                    }
                }
            } else if (ColumnTypeResolver
                    .typeOf(pivotSpec.argument) != type)
            {
                pivotSpec.argument = ColumnMetrics.convert(type,
                		pivotSpec.argument, options.valueMode,	options.encoding);
            }
        }

        // Inner column count minus the two trailing columns, plus one per pivot value when nothing
        // matched; e.g. 5 inner columns and 2 pivot values give 3 + 2 = 5.
        outputColumns = new ColumnDescriptor2[tableBindings.columns.length - 2
                + (matches.size() > 0 ? 0 : pivotValues.length)];

        // turn the inner cursor columns into output columns
        for (idx = 0; idx < tableBindings.columns.length - 2; idx++)
        {
            // The leading columns copy the inner query's layout; matched positions are overwritten
            // below.
            outputColumns[idx] = ColumnMetadata.toColumn(
            		tableBindings.columns[idx], 
                    options.encoding);
        }
        // The second-to-last inner column is the aggregate, and its length, precision, scale and
        // encoding are reused for each pivot column.
        ColumnDescriptor2 baseColumn = ColumnMetadata
                .toColumn(
                		tableBindings.columns[tableBindings.columns.length - 2],
                		options.encoding);

        if (matches.size() > 0)
        {
            for (idx = 0; idx < matches.size(); idx++)
            {
                Object[] match = (Object[]) matches.get(idx);
                int pos = ((int[]) match[0])[0];
                NamedColumn aggrCall = (NamedColumn) match[1];
                // A matched name keeps its select-list slot and is passed its pivot-list index and
                // the aggregate's type. Its alias becomes the label when one was given.
                outputColumns[pos] = new ColumnDescriptor2(null,
                        ((int[]) match[0])[1], aggrCall
                                .getIdentifier().getText(), aggregate
                                .getType(),
                        1, baseColumn
                                .getLength(), baseColumn.getPrecision(), baseColumn
                                .getScale(), baseColumn.getEncoding());
                if (aggrCall.getAlias() != null)
                {
                    outputColumns[pos].setLabel(aggrCall.getAlias());
                }
            }
        } else
        {
            for (idx = 0; idx < pivotValues.length; idx++)
            {
                // selectList.size() - 2 is the original item count, so pivot columns follow those
                // items: with 3 original items, pivot value idx lands at slot 3 + idx.
                outputColumns[pivotSelect.selectList.size() - 2 + idx] = new ColumnDescriptor2(
                        null, idx, pivotValues[idx], aggregate
                                .getType(),
                        1, baseColumn
                                .getLength(), baseColumn.getPrecision(), baseColumn
                                .getScale(), baseColumn.getEncoding());

            }
        }
        super.defineColumns(outputColumns, false,options.encoding);

    }

    protected ResultSet fetchResultSet()
            throws SQLException
    {
        // The result is built once and cached; later calls return the same row set.
        if (pivotResult == null)
        {

            ResultSetBase inner = IndexMetadata.open(
                    false, innerCursor, new QueryCancelState(
                            ""), null, 0, 0, false, false, innerCursor.statement.connection.options);

            ObjectArrayList results = new ObjectArrayList();
            // Row width is the output column count defined in execute, so execute must have run
            // first.
            int resultStorageSize = getColumnCount();
            int upperIdx = inner.getColumnCount();
            Object[] row = new Object[resultStorageSize];
            Object[] lastRowOfGroup = null;
            // Group key slots are all inner columns except the trailing aggregate and pivot value,
            // minus the slots of matched pivot columns; e.g. 5 inner columns with a match at 1
            // give key slots {0, 2}.
            IntList group = new IntList(upperIdx - 2);
            int idx;
            for (idx = 0; idx < upperIdx - 2; idx++)
            {
                group.add(idx);
            }
            if (matches.size() > 0)
            {
                for (idx = 0; idx < matches.size(); idx++)
                {
                    group
                            .removeValue(((int[]) ((Object[]) matches
                                    .get(idx))[0])[0]);
                }
            }
            int[] idxs = group.toArray();

            while (inner.next())
            {

                // The last inner column holds the pivot value; rows whose text finds no output
                // column are skipped.
                ColumnMetadata currentColumn = findColumn(inner
                        .getString(upperIdx));
                if (currentColumn == null)
                {
                    continue;
                }
                for (idx = 0; idx < idxs.length; idx++)
                {
                    row[idxs[idx]] = inner.getObject(idxs[idx] + 1);
                }
                // if group is new
                boolean grouping = false;
                // A new output row starts only when a key differs from the previous stored row, so
                // rows of one group must arrive consecutively; e.g. keys 1, 1, 2 give two output
                // rows.
                if (lastRowOfGroup != null)
                {
                    for (int j = 0; j < idxs.length; j++)
                    {
                        if (!ValueConverter
                                .valuesEqual(row[idxs[j]],
                                        lastRowOfGroup[idxs[j]], false))
                        {
                            grouping = true;
                            break;
                        }

                    }
                } else
                {
                    grouping = true;
                }

                if (grouping)
                {
                    // The aggregate, read from the second-to-last inner column, goes into the slot
                    // given by the found column's ordinal.
                    row[currentColumn.getOrdinal()] = inner
                            .getObject(upperIdx - 1);
                    results.add(row);
                    lastRowOfGroup = row;
                    row = new Object[resultStorageSize];
                }
                // otherwise we have a row in lastRowOfGroup that is being
                // modified.
                else
                {
                    // Same group: the aggregate is written into the row already stored, while row
                    // keeps its key values until the next read overwrites them.
                    lastRowOfGroup[currentColumn.getOrdinal()] = inner
                            .getObject(upperIdx - 1);
                }
            }

            // The inner result is closed before the plan is released. innerCursor is nulled even
            // if release throws, so closeResources won't release it again.
            inner.close();
            pivotResult = new ResultRowSet(outputColumns,
                    results,innerCursor.statement.connection.options.encoding);

            // the result is built, the inner cursor is no longer needed.
            try
            {
                innerCursor.releaseHandle(-1);
            } finally
            {
                innerCursor = null;
            }
        }
        return (pivotResult);
    }

    protected void closeResources(int closeCond)
            throws SQLException
    {
        // Superclass resources close first; each held field is then released and nulled in a
        // finally, so a repeated call skips it.
        super.closeResources(closeCond);

        // close the actual running inner cursor.

        if (innerCursor != null)
        {
            try
            {
                innerCursor.releaseHandle(closeCond);
            } finally
            {
                innerCursor = null;
            }
        }
        // close the result we built on here.
        if (pivotResult != null)
        {
            try
            {
                // Close failures of the built result are ignored so cleanup still finishes.
                pivotResult.close();
            } catch (SQLException e)
            {
            } finally
            {
                pivotResult = null;
            }
        }
    }

}
