package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * The name the 004 files (connection, metadata, tables) give ColumnMeta: a column of a result,
 * with its table, position, name, type, nullability, precision, scale, radix and owner.
 */
public class ColumnDefinition extends ColumnMeta {

	public ColumnDefinition() {
	}

	public ColumnDefinition(QualifiedName table, int index, String columnName, int sqlType,
			int nullable, int precision, int scale, int radix, String owner) {
		super(table, index, columnName, sqlType, nullable, precision, scale, radix, owner);
	}

	/**
	 * A table column as a result column (004 AbstractTable lists a table's locks with its columns):
	 * its name, type and sizes, under the given owner.
	 */
	public static ColumnDefinition describe(Column column, String owner) {
		ColumnDefinition result = new ColumnDefinition();
		result.copyFrom(column);
		result.setColumnName(column.getName());
		result.setAlias(owner);
		return result;
	}

	/**
	 * The fixed columns of a metadata cursor type (ColumnMeta.createMetaColumns), or null for an
	 * unknown type.
	 */
	public static ColumnDefinition[] standardColumns(int cursorType, Session info, String owner)
			throws SQLException {
		ColumnMeta[] columns = createMetaColumns(cursorType, info, owner);
		if (columns == null)
			return null;
		ColumnDefinition[] result = new ColumnDefinition[columns.length];
		for (int i = 0; i < columns.length; i++) {
			result[i] = new ColumnDefinition();
			result[i].copyFrom(columns[i]);
		}
		return result;
	}
}
