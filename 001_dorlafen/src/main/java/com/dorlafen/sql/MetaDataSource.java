package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ValueConverter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * a statement class that caches metadata and parametermetadata. This is mainly
 * used by the column/parameter/functions metadata code to create virtual tables
 * to pass to the main ResultSet result.
 * 
 */
public class MetaDataSource
{
	/**
	 * What is the sql string associated with this class
	 */
	public String sql;

	/*
	 * the metadata is actually for a prepared statement that will never be
	 * executed. Hence meta data.
	 */
	private ResultSetMetaData resultMeta;

	/*
	 * parameter metadata of the prepared call, or null
	 */
	private ParameterMetaData paramMeta;

	private int columnCount;

	private boolean readOnly;

	/**
	 * Uses the prepared call's parameter count once metadata has been collected. Before that, the
	 * argCount given to the constructor is used.
	 */
	public int getParameterCount() throws SQLException
	{
		if (paramMeta != null)
			return paramMeta.getParameterCount();
		return columnCount;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public MetaDataSource(String text, int argCount, boolean readOnly)
	{
		sql = text;
		columnCount = argCount;
		this.readOnly = readOnly;
	}

	public void collectColumns(Connection affiliation,
			ObjectArrayList stoage,String qualifier,String owner,
			String functionName,String namePattern) 
		throws SQLException
	{
		// The call is prepared only while resultMeta is null, so the metadata is fetched once and
		// then reused. The statement is closed even when fetching metadata throws.
		if (resultMeta == null)
		{
			CallableStatement s = affiliation.prepareCall(sql);
			try
			{
				resultMeta = s.getMetaData();
				paramMeta = s.getParameterMetaData();
			} finally
			{
				s.close();
			}
		}
		if (resultMeta != null)
		{
			for (int i = 1; i <= resultMeta.getColumnCount(); i++)
			{
				String label = resultMeta.getColumnLabel(i);
				// Only columns whose label matches namePattern are added.
				if (AbstractConnection.matchesPattern(label,namePattern))
				{
					// Each matching result column gives a 13-entry row. Entry 5 is 3 and entry 12
					// is 1. The display size fills both entries 8 and 9, and entry 11 is 10.
					Object[] basics = new Object[] {
							qualifier,  // 1
							owner, // 2
							functionName, // 3
							label, // 4
							ValueConverter.valueOf(3), // 5
							ValueConverter.valueOf(resultMeta.getColumnType(i)),//6
							resultMeta.getColumnTypeName(i), // 7
							ValueConverter.valueOf(resultMeta.getColumnDisplaySize(i)),//8
							ValueConverter.valueOf(resultMeta.getColumnDisplaySize(i)),//9
							ValueConverter.valueOf(resultMeta.getScale(i)),//10
							ValueConverter.valueOf(10), // 11
							ValueConverter.valueOf(1), // 12 COLUMN
							resultMeta.getColumnName(i), // 13 COLUMN
					};

					stoage.add(basics);
				}
			}
		}
		if (paramMeta != null)
		{
			for (int i = 1; i <= paramMeta.getParameterCount(); i++)
			{
				// The parameter metadata must be a DorlafenParameterMetaData; any other
				// implementation throws ClassCastException here.
				String label = ((DorlafenParameterMetaData) paramMeta)
						.getParameterName(i);
				if (AbstractConnection.matchesPattern(label,
						namePattern))
				{
					// Parameter rows use 1 for entry 5 and 2 for entry 12, and have no column name
					// in entry 13.
					Object[] params = new Object[] {
							qualifier,  // 1
							owner, // 2
							functionName, // 3
							label, // 4
							ValueConverter.valueOf(1), // 5
							ValueConverter.valueOf(paramMeta.getParameterType(i)),//6
							paramMeta.getParameterTypeName(i), // 7
							ValueConverter.valueOf(paramMeta.getPrecision(i)),//8
							ValueConverter.valueOf(paramMeta.getPrecision(i)),//9
							ValueConverter.valueOf(paramMeta.getScale(i)),//10
							ValueConverter.valueOf(10), // 11
							ValueConverter.valueOf(2), // 12 PARAMETER
							null, // 13
					};
					stoage.add(params);
				}

			}
		}

	}

}
