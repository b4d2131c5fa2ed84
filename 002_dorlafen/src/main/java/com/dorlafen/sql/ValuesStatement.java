/*
 * Builds an in-memory result for a VALUES clause: the rows are checked against the column list,
 * column types are inferred from the first row, and the rows are served through a ListResultSet.
 * openResultSet returns that set, and close closes the base first and then the set, ignoring its
 * errors.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.sql.ResultSet;
import java.sql.SQLException;

class ValuesStatement extends ResultSetBase
{
	private com.dorlafen.sql.common.ListResultSet valuesResult;
	
	@Override
	protected ResultSet openResultSet() throws SQLException
	{
		return valuesResult;
	}

	@Override
	protected void close(int closeMode) throws SQLException
	{
		super.close( closeMode);
		if( valuesResult != null) {
		    try {
		    	valuesResult.close();
		    }
		    catch( SQLException ex) {
		    }
		    finally {
		        // The reference is dropped even if close throws.
		        valuesResult = null;
		    }
		}
	}
	
	protected ValuesStatement(
			String headerText, ObjectArrayList columnNames, ObjectArrayList values,
			BindContext context, String databaseName) throws SQLException
	{
		super( headerText, context);
		
		// a single column with several plain values: one row per value
		if( columnNames.size() == 1 && values.size() > 1
			    && !( values.get( 0) instanceof Object[]))
		{
			// For example, a column (a) with values 1, 2 and 3 becomes the rows {1}, {2} and {3}.
			ObjectArrayList newValues = new ObjectArrayList( values.size());
			for( int i = 0; i < values.size(); i++)
				newValues.add( (Object) new Object[]{ values.get( i)});
			values = newValues;
		}
		ObjectArrayList rowValues = new ObjectArrayList( values.size());
		
		// Rows given as arrays must each have as many entries as there are columns; e.g. two
		// columns and a row {1} fail with code 270337.
		if( values.size() > 0 && values.get( 0) instanceof Object[])
		{
			for( int i = 0; i < values.size(); i++)
			{
				if( !( values.get( i) instanceof Object[]))
					throw SQLState.SQLException(
                            "Values Grammar Error: column list " +
                            "must correspond to value list.",
							270337);
					
				Object[] currentRow = (Object[]) values.get( i);
				
				if( currentRow.length != columnNames.size())
					throw SQLState.SQLException(
							"Values Grammar Error: column list " +
							"must correspond to value list.",
							270337);
				
				rowValues.add( (Object) currentRow);
			}
		}
		else
		{
			// Flat values form a single row, e.g. columns (a,b) with values 1 and 2 give the row
			// {1,2}; with no columns and no values this adds one empty row.
			if( values.size() != columnNames.size())
				throw SQLState.SQLException(
						"Values Grammar Error: column list " +
						"must correspond to value list.",
						270337);
			
			rowValues.add( (Object) values.toArray());
		}
		
		Object[] columnDefinitions;
		
		if( rowValues.size() > 0)
		{
			columnDefinitions = new Object[ columnNames.size()];
			Object[] firstRow = (Object[]) rowValues.get( 0);
			
			for( int i = 0; i < columnNames.size(); i++)
			{
				// A null in the first row leaves the bare column name as the definition, because
				// no type can be inferred from it. Other columns get a ColumnInfo whose type and
				// precision come from the first row's value, with precision from Converter using
				// 32.
				if( firstRow[i] == null)
					columnDefinitions[i] = columnNames.get( i);
				else
					columnDefinitions[i] = new com.dorlafen.sql.common.ColumnInfo(
							null, 0, (String) columnNames.get( i),
							com.dorlafen.sql.common.TypeMapper.getSqlType( firstRow[i]),
							1,
							com.dorlafen.data.Converter.getPrecision( firstRow[i], 32),
							0, 0, databaseName);
			}
		}
		else
			columnDefinitions = columnNames.toArray();
		
		// The same definitions feed both the statement's columns and the list result set.
		super.setColumns( columnDefinitions, false, databaseName);
		valuesResult = new com.dorlafen.sql.common.ListResultSet(
				ColumnDescriptor.fromDefinitions( columnDefinitions, databaseName), rowValues,
			    databaseName);
	}

}
