/*
 * A ColumnInfo for a JoinTable that copies another column's original name and alias, keeps that
 * column as source, and takes over its current name when that name differs from the original.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

class ColumnBinding
    extends ColumnInfo {
  protected ColumnInfo source;

  ColumnBinding(JoinTable table, com.dorlafen.connection.QualifiedName rowData, int colNumber,
              ColumnInfo col) throws
      SQLException {
    super(table, rowData, colNumber, col.getOriginalName(), col, col.getAlias());
    source = col;
    if (! source.getColumnName().equals(source.getOriginalName())) {
      setColumnName(source.getColumnName());
    }
  }
}
