/*
 * Answers JDBC column-metadata queries for one result set by mapping each 1-based column index to
 * an entry of a ColumnDescriptor2 array and delegating to that descriptor, ColumnTypeResolver or
 * ByteConstants. Every per-column query goes through getColumn, so a bad index and a closed result
 * set (null array) each surface as their own SQLException. Some answers do not depend on the
 * column: isSearchable is true and getSchemaName is "dbo".
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.ByteConstants;
import com.dorlafen.global.SQLState;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ColumnMetaData implements ResultSetMetaData
{
	private boolean writable;
	private ColumnDescriptor2[] columns;

	/**
	 * Converts the JDBC 1-based index to an array slot. With three columns, index 3 reads
	 * columns[2], while index 0 or 4 raises "Invalid column index" with code 217346.
	 */
	private ColumnDescriptor2 getColumn(final int index) throws SQLException
	{
		try
		{
			return this.columns[index - 1];
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw SQLState.SQLException("Invalid column index: " + index, 217346);
		}
		catch (NullPointerException ex2)
		{
			// columns is null once the result set has been closed
			throw SQLState.SQLException("Failed to access a closed resultSet.", 147456);
		}
	}

	public ColumnMetaData(final boolean writable, final ColumnDescriptor2[] columns)
	{
		this.writable = writable;
		this.columns = columns;
	}

	public int getColumnCount() throws SQLException
	{
		try
		{
			// Shares getColumn's check: a null array means the result set was closed, so no column
			// count can be given.
			return this.columns.length;
		}
		catch (NullPointerException ex)
		{
			throw SQLState.SQLException("Failed to access a closed resultSet.", 147456);
		}
	}

	public boolean isAutoIncrement(final int index) throws SQLException
	{
		return this.getColumn(index).isAutoIncrement();
	}

	public boolean isCaseSensitive(final int index) throws SQLException
	{
		// Case sensitivity is judged from the SQL type code that getColumnType derives, not read
		// from the descriptor.
		return ColumnDescriptor2.isCaseSensitiveType(this.getColumnType(index));
	}

	public boolean isSearchable(final int i) throws SQLException
	{
		return true;
	}

	public boolean isCurrency(final int index) throws SQLException
	{
		// size() returns the same type code that getColumnType passes to ByteConstants.toSqlType.
		return this.getColumn(index).size() == 1112;
	}

	public int isNullable(final int index) throws SQLException
	{
		return this.getColumn(index).getRadix();
	}

	public boolean isSigned(final int index) throws SQLException
	{
		return ColumnTypeResolver.isSigned(this.getColumn(index).size());
	}

	public int getColumnDisplaySize(final int index) throws SQLException
	{
		return this.getColumn(index).getDisplaySize();
	}

	public String getColumnLabel(final int column) throws SQLException
	{
		return this.getColumn(column).toString();
	}

	public String getColumnName(final int index) throws SQLException
	{
		return this.getColumn(index).toString();
	}

	public String getSchemaName(final int i) throws SQLException
	{
		return "dbo";
	}

	public int getPrecision(final int index) throws SQLException
	{
		final ColumnDescriptor2 column = this.getColumn(index);
		// Precision and scale are both derived from the descriptor's type code together with the
		// descriptor itself.
		return ColumnTypeResolver.precision(column.size(), column);
	}

	public int getScale(final int index) throws SQLException
	{
		final ColumnDescriptor2 column = this.getColumn(index);
		return ColumnTypeResolver.scale(column.size(), column);
	}

	public String getTableName(final int index) throws SQLException
	{
		final String tn = this.getColumn(index).getTableCatalog();
		// A missing name comes back as an empty string rather than null, and getCatalogName does
		// the same.
		return (tn == null) ? "" : tn;
	}

	public String getCatalogName(final int index) throws SQLException
	{
		final String tn = this.getColumn(index).getTableType();
		return (tn == null) ? "" : tn;
	}

	public int getColumnType(final int index) throws SQLException
	{
		return ByteConstants.toSqlType(this.getColumn(index).size());
	}

	public String getColumnTypeName(final int index) throws SQLException
	{
		return this.getColumn(index).getDeclaration();
	}

	public boolean isReadOnly(final int index) throws SQLException
	{
		return this.getColumn(index).isCurrency();
	}

	public boolean isWritable(final int index) throws SQLException
	{
		// isWritable and isDefinitelyWritable are both the negation of isReadOnly, so the two
		// always agree.
		return !this.isReadOnly(index);
	}

	public boolean isDefinitelyWritable(final int i) throws SQLException
	{
		return !this.isReadOnly(i);
	}

	public String getColumnClassName(final int index) throws SQLException
	{
		return this.getColumn(index).getClassName();
	}
}
