/*
 * Renders column ids, types and values into text, as one ampersand-delimited segment per column.
 */
package com.dorlafen.sql;

import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.expression.ColumnSource;

import java.sql.SQLException;

/**
 * Holds encoded column values.
 */
public class EncodedValues extends ResultValues
{

	/**
	 * ids of the columns.
	 */
	public int[] ids = null;

	/**
	 * the encoded values.
	 */
	public byte[][][] encodedValues;

	public EncodedValues(int[] id, int[] t, Object[] v)
	{
		ids = id;
		types = t;
		values = v;
		// One slot per column type; the inner arrays start out null.
		encodedValues = new byte[types.length][][];
	}

	public StringBuffer appendEncoded(StringBuffer buffer)
	{
		for (int i = 0; i < types.length; i++)
		{
			buffer.append('&').append((char) ids[i]).append('&').append(
					(char) types[i]).append('&');
			// If evaluating a value against its id throws, the raw value is appended instead, so
			// one bad column doesn't stop the rest.
			try
			{
				ColumnMetrics.appendValue(
						buffer,
						ColumnSource.evaluate(ids[i], values[i],
								1, null));
			} catch (SQLException e)
			{
				ColumnMetrics.appendValue(buffer, values[i]);
			}
		}

		return buffer;
	}
}
