/*
 * Serves a VALUES list as a table backed by an in-memory result set. The first constructor shapes
 * the input into rows, checks each row against the column names, takes column metadata from the
 * first row and wraps the rows in an updatable result set. The second constructor adopts an
 * existing result set. getResultSet returns that result set and release closes it.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Statement of the form {@code [(column-name+)] VALUES (value+)+}, served as a
 * query over the given rows.
 */
public class ValuesStatement extends CursorTable {
   
    private BaseResultSet cursor;
    public ValuesStatement(
        String schema,
        ObjectArrayList columnNames,
        ObjectArrayList rowsOrValues,
        Session session, String cp) throws SQLException {

        super( schema, session);
        ObjectArrayList rows;
        // With one column name and several plain values, for example [1, 2], each value becomes
        // its own one-element row: {1}, {2}.
        if( columnNames.size() == 1 && rowsOrValues.size() > 1
          && !(rowsOrValues.get2(0) instanceof Object[])) {
                rows = new ObjectArrayList( rowsOrValues.size());
                for( int i = 0; i < rowsOrValues.size(); ++i) {
                    rows.add( new Object[] { rowsOrValues.get2( i)});
                }
        } else {
            rows = rowsOrValues;
        }
        
        ObjectArrayList validRows = new ObjectArrayList( rows.size());
        // Only the first element decides whether the input is a row list; after that, every
        // element must be an array whose length equals the column count.
        if( rows.size() > 0 && rows.get2(0) instanceof Object[]) {
            for( int i = 0; i < rows.size(); ++i) {
                if( !( rows.get2( i) instanceof Object[])) {
                    throw SQLState.SQLException( "Values Grammar Error: column list must correspond to value list.",
                        270337);
                }
                int count = ((Object[]) rows.get2( i)).length;
                if( count != columnNames.size()) {
                    throw SQLState.SQLException( "Values Grammar Error: column list must correspond to value list.",
                        270337);
                }
                validRows.add( rows.get2( i));
            }
        } else {
            // A flat list counts as a single row, so two names with values [a, b] give one row {a,
            // b}.
            if( rows.size() != columnNames.size()) {
                throw SQLState.SQLException( "Values Grammar Error: column list must correspond to value list.",
                    270337);
            }
            validRows.add( rows.toArray());
        }
        
        Object[] columns;
        if( validRows.size() > 0) {
            columns = new Object[ columnNames.size()];
            Object[] firstRow = (Object[]) validRows.get2(0);
            for( int i = 0; i < columnNames.size(); ++i) {
                // Column types come from the first row only: a null there leaves just the column
                // name, and any other value builds a column description from its JDBC type.
                if( firstRow[ i] == null) {
                    columns[ i] = columnNames.get2( i);
                } else {
                    int dataType = JdbcTypes.getDataType( firstRow[ i]);
                    columns[ i] = new ColumnMeta(
                        null,
                        0,
                        (String)columnNames.get2( i),
                        dataType,
                        1,
                        com.dorlafen.aggregate.ValueUtils.toColumnValue( firstRow[ i], dataType, 96, cp),
                        0,
                        0, cp);
                }
            }
        } else {
            columns = columnNames.toArray();
        }
        super.setColumns(columns, false, cp);
        // The checked rows back the result set, whose column infos are built from the same column
        // array just set on the table.
        this.cursor = new UpdatableResultSet(
            ColumnInfo.toColumnInfos(columns, cp), validRows, cp);
    }

    @Override
    protected ResultSet getResultSet() throws SQLException {
        return cursor;
    }

    @Override
    protected void release(int i) throws SQLException {
        super.release(i);
        if (this.cursor != null) {
            try {
                // Close errors are ignored, and the field is cleared in finally, so a later
                // release skips the close.
                this.cursor.close();
            } catch (SQLException ex) {

            } finally {
                this.cursor = null;
            }
        }
    }

    
    /**
     * Constructor over an existing result set of the given table.
     */
     public ValuesStatement( QualifiedName name,  UpdatableResultSet rs,  Session session, String cp) {
        // The table takes the name's plain name and is qualified by its display name; its columns
        // come from the adopted result set, and inserts are allowed.
        super( name.getName(), session);
        super.setColumns(rs.getColumnInfos(),false,cp);
        super.setQualifier(name.getDisplayName());
        this.cursor = rs;
        setInsertAllowed( true);
    }
} // end of class ValuesStatement
