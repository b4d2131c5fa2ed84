/*
 * Parameter batch that also keeps parameter ids and one empty slot per parameter for byte chunks,
 * and can render itself as text.
 */
package com.dorlafen.sql;

import com.dorlafen.data.Converter;

import java.sql.SQLException;

public class SerializedParams extends ParamBatch
{
	public int[] paramIds = null;
	public byte[][][] paramChunks;
	public SerializedParams( int[] ids, int[] types, Object[] values)
	{
		paramIds = ids;
		paramTypes = types;
		paramValues = values;
		paramChunks = new byte[types.length][][];
	}

	public StringBuffer appendTo( StringBuffer sb)
	{
		// Each parameter appends &id&type& and its value, with id and type cast to single chars.
		// The value is first converted with code 1 and appended as given if that fails. paramIds
		// must be at least as long as paramTypes.
		for( int i = 0; i < paramTypes.length; i++)
		{
			sb.append('&');
			sb.append((char) paramIds[i]);
			sb.append('&');
			sb.append((char) paramTypes[i]);
			sb.append('&');
			try
			{
				Converter.appendValue( sb, Converter.convert( paramValues[i], 1, null));
			}
			catch( SQLException ex)
			{
				Converter.appendValue( sb, paramValues[i]);
			}
		}
		return sb;
	}
}
