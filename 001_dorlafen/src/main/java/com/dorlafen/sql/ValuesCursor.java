/*
 * Serves a VALUES list as a result set. The constructor normalizes the content into rows, checks
 * each row's width against the column list, derives column descriptors from the first row and
 * wraps the rows in a ResultRowSet. fetchResultSet returns that row set until closeResources
 * closes it.
 */
package com.dorlafen.sql;

import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.sql.common.ColumnDescriptor2;
import com.dorlafen.sql.common.ColumnTypeResolver;
import com.dorlafen.sql.common.ResultRowSet;

import java.sql.ResultSet;
import java.sql.SQLException;

class ValuesCursor extends BaseStatement
{

    /**
     * A list based resultset (the values)
     */
    private ResultRowSet resultSet;

    protected ValuesCursor(String alias,
                                         ObjectArrayList columns,
                                         ObjectArrayList content,
                                         OpenOptions options,
                                         String encoding) throws SQLException
    {
        super(alias, options);
        // A single column with several non-array values is read as one value per row: columns [c]
        // with content [1, 2, 3] become rows [1], [2], [3].
        if (columns.size() == 1 && content.size() > 1
                && !(content.get(0) instanceof Object[]))
        {
            ObjectArrayList list = new ObjectArrayList(content.size());
            for (int i = 0; i < content.size(); i++)
            {
                list.add(new Object[] { content.get(i) });
            }
            content = list;
        }

        ObjectArrayList attr = new ObjectArrayList(content.size());
        Object[] cols;

        // Row form: every entry must be an array holding exactly one value per column, otherwise
        // error 270337 is thrown.
        if (content.size() > 0 && content.get(0) instanceof Object[])
        {

            for (int j = 0; j < content.size(); j++)
            {
                if (!(content.get(j) instanceof Object[]))
                {
                    throw SQLState
                            .SQLException("Values Grammar Error: column list must correspond to value list.",
                                    270337);
                }
                cols = (Object[]) content.get(j);
                if (cols.length != columns.size())
                {
                    throw SQLState
                            .SQLException("Values Grammar Error: column list must correspond to value list.",
                                    270337);
                }
                attr.add(cols);
            }
        }
        else
        {
            // Flat form: the content is one row, so its size must equal the column count; columns
            // [a, b] with content [1, 2] give the single row [1, 2].
            if (content.size() != columns.size()) { throw SQLState
                    .SQLException("Values Grammar Error: column list must correspond to value list.",
                            270337); }
            attr.add(content.toArray());

        }

        if (attr.size() > 0)
        {
            // Types and display lengths come from the first row only; a null value there leaves
            // that column's list entry as given instead of building a descriptor.
            cols = new Object[columns.size()];
            Object[] values = (Object[]) attr.get(0);

            for (int i = 0; i < columns.size(); i++)
            {
                if (values[i] == null)
                {
                    cols[i] = columns.get(i);
                }
                else
                {
                    cols[i] = new ColumnDescriptor2(null, 0, (String) columns
                            .get(i), ColumnTypeResolver.typeOf(values[i]),
                            1, ColumnMetrics.displayLength(
                                    values[i], 96),
                                    0, 0, encoding);
                }
            }
        }
        else
        {
            cols = columns.toArray();
        }

        super.defineColumns(cols, false, encoding);
        // The same rows list backs the result set, with the column descriptors converted for the
        // given encoding.
        this.resultSet = new ResultRowSet(ColumnMetadata.toColumns(
                cols, encoding), attr, encoding);
    }

    protected ResultSet fetchResultSet() throws SQLException
    {
        return resultSet;
    }
    protected void closeResources(int closeCond) throws SQLException
    {
        super.closeResources(closeCond);
        // Close errors are ignored and the field is nulled, so a repeated close does nothing and
        // fetchResultSet returns null afterwards.
        if (resultSet != null)
        {
            try
            {
                resultSet.close();
            }
            catch (SQLException e)
            {
            } finally
            {
                resultSet = null;
            }
        }
    }
}
