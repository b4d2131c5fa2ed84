package com.dorlafen.sql;

import com.dorlafen.global.ColumnMetaData;

/**
 * per context, values for each column.
 * 
 * 
 */
public abstract class ResultValues implements ColumnMetaData
{

	/**
	 * the column types.
	 */
	public int[] types;

	/**
	 * Holds one value per entry in types, in the same order.
	 */
	public Object[] values = null;
}
