/*
 * Holds a type code and a positional value array, set together by setValues, and answers column
 * lookups by ordinal from that array.
 */
package com.dorlafen.sql;

import com.dorlafen.global.RandomRecordSource;

import java.sql.SQLException;

/**
 * I hold value during the processing.
 * 
 */
public class ValueHolder implements ConnectionContext, RandomRecordSource
{
	private transient QueryPlanner source;

	public transient int type;

	private transient Object[] params;

	private QueryPlanner getSource() throws SQLException
	{
		return source;
	}

	public String getSourceName()
	{
		return source.getName();
	}

	public int getType()
	{
		return type;
	}

	public int getKind()
	{
		return type;
	}

	public ValueHolder(QueryPlanner source)
	{
		this.source = source;
	}

	public void setValues(int type, Object[] params)
	{
		this.type = type;
		this.params = params;
	}

	public boolean isNoValues() throws SQLException
	{
		return params == null;
	}

	public Object getValue(ColumnMetadata c, int msgText, String dummyPathName)
			throws SQLException
	{
		Object result = null;
		// Gives null when no values are set or the ordinal is past the end; e.g. three values and
		// ordinal 3 give null.
		if (params != null && params.length > c.getOrdinal())
			result = params[c.getOrdinal()];
		return result;
	}

}
