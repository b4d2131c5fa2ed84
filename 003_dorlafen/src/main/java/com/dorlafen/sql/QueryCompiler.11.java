package com.dorlafen.sql;

import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.RowSet;
import com.dorlafen.storage.Session;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Catalog;
import com.dorlafen.global.ObjectArrayList;
import java.sql.SQLException;

public final class QueryCompiler
{
    private static final int BASE_VALUE =  1;

    // Removes from the sorted rows every row whose key matches a key of the result set.
    private static void processRows(boolean sortFirst, RowSet rows,
                                    BaseResultSet keys, CancelableOperation operation, String collation) throws SQLException
    {

        // Binary search below needs rows sorted by the same collation, so callers passing false
        // must already supply sorted rows.
        if(sortFirst)
        {
            rows.sort(operation, collation);
        }

        while(keys.next())
        {
            // Only one row is removed per key, so duplicates of a key stay; removal keeps the
            // order sorted for later searches.
            int index = ArrayUtils.binarySearch(rows, 0,
                    rows.size(), keys.getValue(), collation);

            if(index >= 0)
            {
                rows.remove(index);
            }

            // Cancellation is checked once per key, after that key's removal.
            operation.checkCanceled();
        }
    }

    // Removes from the sorted rows the whole run of equal rows around each matching key.
    private static void markGroupRanges(RowSet rows, BaseResultSet keys, CancelableOperation operation, String collation) throws SQLException
    {
        ArrayUtils.sort(rows, 0, rows.size(), collation);

        while(keys.next())
        {
            int index = ArrayUtils.binarySearch(rows, 0,
                    rows.size(), keys.getValue(), collation);

            if(index >= 0)
            {
                // Binary search may land anywhere inside a run of equal rows, so the run is
                // widened both ways from index.
                int start = index;
                while((start > 0) && (ArrayUtils.compare((Object) keys.getValue(), rows.get(start - 1), (Object) collation) == 0))
                {
                    start--;
                }
                int end = index + 1;
                while((end < rows.size()) && (ArrayUtils.compare((Object) keys.getValue(), rows.get(end), (Object) collation) == 0))
                {
                    end++;
                }
                // The end index is exclusive; a run of rows 3..5 gives removeRange(3, 6).
                rows.removeRange(start, end);
            }

            operation.checkCanceled();
        }
    }


    protected static int executeStatement(QueryContext context,
                                          CachedStatement statement, CancelableOperation operation, StatementImpl statementImpl, Session session) throws SQLException
    {
        boolean hasCondition = context.condition != null;
        Catalog catalog = context.catalog;
        String tableName = context.tableName;
        boolean hasOptions = context.options != null;
        ObjectArrayList statements = context.statements;

        ExpressionImpl expression = null;
        int flags = 3;
        boolean skipPrepare = session.mode == 10;
        try
        {
            expression = statement.factory.createExpression(5,
                    catalog, flags,
                    0, false);
            if(expression instanceof ParameterExpr)
            {
                ObjectArrayList removed = null;
                for(int i = 0; i < statements.size(); i++)
                {
                    StatementInfo valueInfo = (StatementInfo)statements.get(i);
                    if(valueInfo.state == 0)
                    {
                        if(!skipPrepare)
                        {
                            valueInfo.prepare();
                        }
                        if((matchColumns(null, ((ParameterExpr)expression).columns,
                                tableName, null, null, valueInfo.getOffset(), valueInfo.getLength(), session) & 2) != 0)
                        {
                            // The first removal switches to the clone, so the list held by context
                            // is never modified here.
                            if(removed == null)
                            {
                                statements = ((ObjectArrayList)statements.clone());
                                removed = new ObjectArrayList();
                            }
                            removed.add(statements.remove(i));
                            // Step back so the row shifted into slot i is not skipped.
                            i--;
                        }
                    }
                }
            }
            return 0;
        }
        finally
        {
            // Runs even when createExpression throws, when expression is still null.
            release(expression, -1);
        }
    }
}
