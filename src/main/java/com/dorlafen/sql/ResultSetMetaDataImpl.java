package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * JDBC column metadata over the column descriptions of a result. Column indexes are 1-based, as
 * JDBC defines them.
 */
public class ResultSetMetaDataImpl implements ResultSetMetaData {

    /** True for every result that is not CONCUR_UPDATABLE: then no column is writable. */
    private final boolean readOnly;

    private final ColumnMeta[] columns;

    public ResultSetMetaDataImpl(boolean readOnly, ColumnMeta[] columns) {
        this.readOnly = readOnly;
        this.columns = columns;
    }

    /**
     * Index 0, a negative index or one past the end gives "Invalid column index"; a null array
     * means the result set has been closed.
     */
    private ColumnMeta getColumn(int index) throws SQLException {
        if (columns == null) {
            throw SQLState.SQLException("Failed to access a closed resultSet.", 147456);
        }
        if (index < 1 || index > columns.length) {
            throw SQLState.SQLException("Invalid column index: " + index, 217346);
        }
        return columns[index - 1];
    }

    public int getColumnCount() throws SQLException {
        if (columns == null) {
            throw SQLState.SQLException("Failed to access a closed resultSet.", 147456);
        }
        return columns.length;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return getColumn(column).isAutoIncrement();
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return getColumn(column).isCaseSensitive();
    }

    /**
     * Every column may be used in a WHERE clause.
     */
    public boolean isSearchable(int column) throws SQLException {
        getColumn(column);
        return true;
    }

    /**
     * Type 1112 is the currency type.
     */
    public boolean isCurrency(int column) throws SQLException {
        return getColumn(column).getSqlType() == 1112;
    }

    public int isNullable(int column) throws SQLException {
        return getColumn(column).getNullable();
    }

    public boolean isSigned(int column) throws SQLException {
        return JdbcTypes.isNumericType(getColumn(column).getSqlType());
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return getColumn(column).getDisplaySize();
    }

    /**
     * The column's current name (an AS name renames it: ColumnMeta keeps its first name as the
     * label), or the label when it has no name.
     */
    public String getColumnLabel(int column) throws SQLException {
        ColumnMeta col = getColumn(column);
        return col.getColumnName().length() == 0 && col.getLabel() != null ? col.getLabel() : col.getColumnName();
    }

    /**
     * The first name the column was given (the source column's name under an AS name).
     */
    public String getColumnName(int column) throws SQLException {
        ColumnMeta col = getColumn(column);
        return col.getLabel() == null ? col.getColumnName() : col.getLabel();
    }

    /**
     * A column without a schema is in the default schema.
     */
    public String getSchemaName(int column) throws SQLException {
        QualifiedName table = getColumn(column).getTable();
        return table == null || table.getSchema() == null ? QualifiedName.DEFAULT_SCHEMA : table.getSchema();
    }

    public int getPrecision(int column) throws SQLException {
        ColumnMeta col = getColumn(column);
        return JdbcTypes.getColumnPrecision(col.getSqlType(), col);
    }

    public int getScale(int column) throws SQLException {
        ColumnMeta col = getColumn(column);
        return JdbcTypes.getColumnScale(col.getSqlType(), col);
    }

    /**
     * An expression column has no table: its table name is "".
     */
    public String getTableName(int column) throws SQLException {
        QualifiedName table = getColumn(column).getTable();
        return table == null || table.getName() == null ? "" : table.getName();
    }

    public String getCatalogName(int column) throws SQLException {
        QualifiedName table = getColumn(column).getTable();
        return table == null || table.getCatalog() == null ? "" : table.getCatalog();
    }

    public int getColumnType(int column) throws SQLException {
        return getColumn(column).getSqlType();
    }

    /**
     * The JDBC name of the type; the driver's own codes (1112 and up) have none and give their
     * Java class name.
     */
    public String getColumnTypeName(int column) throws SQLException {
        ColumnMeta col = getColumn(column);
        try {
            return JDBCType.valueOf(col.getSqlType()).getName();
        } catch (IllegalArgumentException e) {
            return col.getTypeName();
        }
    }

    /**
     * A column that belongs to no table (isInvalid) is computed, so it is read-only.
     */
    public boolean isReadOnly(int column) throws SQLException {
        return readOnly || getColumn(column).isInvalid();
    }

    public boolean isWritable(int column) throws SQLException {
        return !isReadOnly(column);
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        return !isReadOnly(column);
    }

    public String getColumnClassName(int column) throws SQLException {
        return JdbcTypes.getColumnClassName(getColumn(column));
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
