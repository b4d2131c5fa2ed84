/*
 * Presents the metadata tables TABLES, COLUMNS, SCHEMATA and DATABASES as a cursor table whose
 * rows come from the connection's DatabaseMetaData or, for DATABASES, from the connection's schema
 * listing. create maps the requested name to a type code, and the constructor builds the matching
 * meta columns. Before the first read, acceptCondition collects filter values from the query's
 * conditions. getResultSet runs the metadata query once with those filters and caches it. release
 * closes the cached result so that the next access queries again, which means filters collected
 * after the first read only apply after a release.
 */
package com.dorlafen.sql;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 元数据表（TABLES、COLUMNS、SCHEMATA、DATABASES），
 * 其数据取自连接的 DatabaseMetaData
 */
public class MetaDataResultSet extends CursorTable {
    /**
     * Type code chosen by create: 21 for TABLES, 31 for COLUMNS, 1 for SCHEMATA and 81 for
     * DATABASES. It is used both to build the columns and to choose the query in getResultSet.
     */
    private int metaType;
    private BaseConnection connection;
    /**
     * Cached query result. It is null until the first getResultSet call and again after release.
     */
    private ResultSet resultSet;
    /**
     * Filter values; null means no filter. acceptCondition sets each of them at most once, and
     * getResultSet passes them to the metadata calls.
     */
    private String catalog;
    private String schemaPattern;
    private String tableNamePattern;
    private String[] tableTypes;
    private String columnNamePattern;

    /**
     * 静态创建者，名称未知时返回 null
     *
     * @param conn 连接
     * @param cat 元数据表
     * @return 元数据结果集或 null
     */
    protected static MetaDataResultSet create(BaseConnection conn, com.dorlafen.connection.QualifiedName cat)
            throws SQLException {
        // Names that match none of the four keep -1, so create returns null. Matching ignores
        // case, so "columns" gives 31.
        int _type = -1;
        if ("TABLES".equalsIgnoreCase(cat.getName())) {
            _type = 21;
        } else if ("COLUMNS".equalsIgnoreCase(cat.getName())) {
            _type = 31;
        } else if ("SCHEMATA".equalsIgnoreCase(cat.getName())) {
            _type = 1;
        } else if ("DATABASES".equalsIgnoreCase(cat.getName())) {
            _type = 81;
        }
        return _type > 0 ? new MetaDataResultSet(_type, conn, cat) : null;
    }

    /**
     * 构造函数
     *
     * @param metaType 元数据类型
     * @param conn 连接
     * @param cat 元数据表
     */
    public MetaDataResultSet(int metaType, BaseConnection conn, com.dorlafen.connection.QualifiedName cat)
            throws SQLException {
        // The cursor table takes the metadata table's own name, and it keeps the alias given in
        // the query.
        super(cat.getName(), conn.getConnectionInfo());
        this.metaType = metaType;
        connection = conn;
        setAlias(cat.getAlias());
        super.setColumns(ColumnMeta.
                createMetaColumns(metaType,
                        conn.getConnectionInfo(),
                        conn.getCharset()), true, conn.getCharset());
    }

    /**
     * 从等值条件中提取目录、模式、表名、列名和表类型的过滤值
     *
     * @param expr 条件表达式
     * @return 是否提取了新的过滤值
     */
    protected boolean acceptCondition(
            com.dorlafen.aggregate.AggregateExpression expr) {
        boolean flag = false;
        // Only expressions with operator code 1036 can supply a filter; any other expression
        // returns false.
        if (expr.operator == 1036) {
            com.dorlafen.aggregate.ColumnReference col = null;
            String val = null;
            // The column may be on either side, but the other side must be a String. In any other
            // shape col stays null, columnName stays null, no branch below matches and the method
            // returns false.
            if (expr.left instanceof com.dorlafen.aggregate.ColumnReference &&
                    expr.right instanceof String) {
                col = (com.dorlafen.aggregate.ColumnReference) expr.
                        left;
                val = (String) expr.right;
            } else if (expr.right instanceof com.dorlafen.aggregate.
                    ColumnReference && expr.left instanceof String) {
                col = (com.dorlafen.aggregate.ColumnReference) expr.
                        right;
                val = (String) expr.left;
            }
            String columnName = null;
            if (col != null) {
                // The resolved ColumnMeta's name is preferred over the name written in the
                // reference.
                if (col.getTarget() instanceof ColumnMeta) {
                    columnName = ((ColumnMeta) col.getTarget()).getName();
                } else {
                    columnName = col.getColumnName();
                }
            }
            // The first value wins. With TABLE_NAME = 'A' and then TABLE_NAME = 'B', the pattern
            // stays 'A' and the second call returns false.
            if ("TABLE_CAT".equalsIgnoreCase(columnName) ||
                    "TABLE_CATALOG".equalsIgnoreCase(columnName)) {
                if (catalog == null) {
                    catalog = val;
                    flag = true;
                }
            }
            else if ("TABLE_SCHEM".equalsIgnoreCase(columnName)) {
                if (schemaPattern == null) {
                    schemaPattern = val;
                    flag = true;
                }
            } else if ("TABLE_NAME".equalsIgnoreCase(columnName)) {
                if (tableNamePattern == null) {
                    tableNamePattern = val;
                    flag = true;
                }
            } else if ("COLUMN_NAME".equalsIgnoreCase(columnName)) {
                if (columnNamePattern == null) {
                    columnNamePattern = val;
                    flag = true;
                }
            } else if ("TABLE_TYPE".equalsIgnoreCase(columnName)) {
                if (tableTypes == null) {
                    // A TABLE_TYPE value becomes a one-element type array for getTables.
                    tableTypes = new String[]{ val };
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Builds the result at most once per release cycle, using whatever filters were collected by
     * then.
     */
    protected ResultSet getResultSet() throws SQLException {
        if (this.resultSet == null) {
            DatabaseMetaData dbMeta = connection.getMetaData();
            // Combines the filter catalog with the connection's catalog. With connection catalog
            // "db/main" and filter "MAIN", the case-insensitive suffix matches and "db/main" is
            // used. Filter "other" gives "db/main/other". With no connection catalog, the filter
            // is used as it is, or null.
            String catalogPattern = catalog;
            String _c = connection.getCatalog();
            if (_c != null) {
                if (catalogPattern == null ||
                        _c.toLowerCase().endsWith(catalogPattern.toLowerCase())) {
                    catalogPattern = _c;
                } else {
                    catalogPattern = new StringBuffer().
                            append(_c).append("/").append(catalogPattern).
                            toString();
                }
            }
            switch (metaType) {
                // DATABASES rebuilds its column definitions and wraps the connection's schema list
                // in an UpdatableResultSet. Only the catalog and schema filters apply here.
                case 81: {
                    ColumnMeta[] metaDefinitions =
                            ColumnMeta.createMetaColumns(81,
                            connection.
                            getConnectionInfo(),
                            connection.
                            getCharset());
                    this.resultSet =
                            new UpdatableResultSet(metaDefinitions,
                            connection.
                            getSchemas(
                            catalogPattern,
                            schemaPattern),
                            connection.
                            getCharset());
                }
                break;
                case 21:
                    // TABLES uses the catalog, schema, table-name and table-type filters.
                    resultSet = dbMeta.getTables(catalogPattern,
                            schemaPattern, tableNamePattern, tableTypes);
                    break;
                case 1:
                    // SCHEMATA ignores every collected filter.
                    resultSet = dbMeta.getSchemas();
                    break;
                case 31:
                    // COLUMNS uses the catalog, schema, table-name and column-name filters.
                    resultSet = dbMeta.getColumns(catalogPattern,
                            schemaPattern, tableNamePattern, columnNamePattern);
                    break;
            }
        }
        return resultSet;
    }

    /**
     * 释放时关闭结果集，下次访问时重新查询
     *
     * @param release 释放参数
     * @throws SQLException 释放失败
     */
    protected void release(int release) throws SQLException {
        // The base release runs first. After that the cached result is closed.
        super.release(release);
        if (resultSet != null) {
            try {
                // A failure to close is ignored, and the finally block still clears the field so
                // that the next getResultSet queries afresh.
                resultSet.close();
            } catch (SQLException ex) {
            } finally {
                resultSet = null;
            }
        }
    }

    //没有可用的目录时不更新
    protected int update(int loc, String name, Object[] metaObj) throws
            SQLException {
        // When neither a filter catalog nor the connection info's catalog is set, the update
        // reports 0 rows without calling the base update.
        if (catalog == null) {
            String _catalog = connection.getConnectionInfo().catalog;
            if (_catalog == null) {
                return 0;
            }
        }
        return super.update(loc, name, metaObj);
    }

}
