/*
 * A column named _values_ whose evaluation asks its owning DatabaseMetaBase for getColumnValues at
 * the given offset. It is constructed already resolved, with the source's column count passed to
 * the superclass.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public class ValuesTable extends ColumnInfo {
    public ValuesTable(DatabaseMetaBase column) throws SQLException {
        super(column, column, -16777219, "_values_", 2003, 1, column.getColumnCount(), 0, 0, null);
        setResolved(true);
    }

    public Object evaluate(int offset, String errorPosition) throws SQLException {
        DatabaseMetaBase s = (DatabaseMetaBase)getOwnerConnection();
        return s.getColumnValues(offset, errorPosition);
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        return buffer.append("_values_");
    }
}
