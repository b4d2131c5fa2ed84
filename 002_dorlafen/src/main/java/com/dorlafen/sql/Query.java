/*
 * Query request bound to an OtherSource whose executor carries out every operation; this object
 * holds only the parameters. The operation code is the lock mode plus 2000, and it is passed to
 * the executor's find when a value is matched.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public class Query extends QueryRequest implements QueryOperation
{
    public int columnIndex;
    public OtherSource parent;

    public Query( OtherSource parent, int resultCode, int columnIndex,
                         Object[] rowValues, Object[] indexValues, int length, int lockMode,
                         String columnFilter)
    {
        this.parent = parent;
        this.resultCode = resultCode;
        this.columnIndex = columnIndex;
        this.rowValues = rowValues;
        this.indexValues = indexValues;
        this.length = length;
        operationCode = lockMode + 2000;
        this.columnFilter = columnFilter;
    }
  
    public void execute( boolean isTransactional) throws SQLException
    {
        parent.getExecutor().execute( this, isTransactional);
    }

    public void run() throws SQLException
    {
       parent.getExecutor().run( this);
    }

    public boolean hasNext() throws SQLException
    {
        return parent.getExecutor().hasNext( this);
    }

    public boolean matchesValue( Object filterValue) throws SQLException
    {
        // A columnIndex of 0 or below makes no lookup and gives false; otherwise the result is
        // true when find returns non-null.
        return columnIndex > 0 ?
                parent.getExecutor().find( filterValue, columnIndex, false, operationCode)
                        != null :
                false;
    }

    public void setValue( Object value) throws SQLException
    {
        parent.getExecutor().setValue( value, columnIndex);
    }

}
