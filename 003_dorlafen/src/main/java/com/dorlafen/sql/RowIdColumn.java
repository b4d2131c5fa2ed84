/*
 * A column named __rowid__ whose value is the owner's current value, converted to the column's SQL
 * type on each evaluate; appendTo writes only its name.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class RowIdColumn extends ColumnInfo {
	protected RowIdColumn( DatabaseMetaBase re, int pos, int jtype ) throws SQLException {
		super( re, re, -0x1000001, "__rowid__", pos, 1, jtype, 0, 0, null );
	}

	public Object evaluate(int index, String s) throws SQLException {
		Object value = ((DatabaseMetaBase)getOwnerConnection()).getCurrentValue();
		return ValueConverter.convert(getSqlType(),value,index,s);
	}

	public StringBuffer appendTo(StringBuffer sb) {
		return sb.append("__rowid__");
	}
}
