/*
 * Presents a JDBC ResultSet, supplied by a subclass through getResultSet, as a table the engine
 * can scan, position and optionally write to. Column metadata lives in the columns array, with a
 * lookup that is built lazily and dropped by addColumn and setColumns. A cursorRow counter, -1
 * before the first row, mirrors the result set position. The positioning methods go through
 * relative2, beforeFirst2 and afterLast2, which keep counter and result set moving together.
 * Insert, update and delete work only when insertAllowed is set and the result set is an
 * AbstractResultSet, and each changed row is reported to the cursor when one is attached.
 */
package com.dorlafen.sql;

import com.dorlafen.filter.Predicate;
import com.dorlafen.storage.Session;
import com.dorlafen.aggregate.TypeCoercion;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

abstract class CursorTable extends AbstractTableBase {
    private ColumnInfo[] columns;
    /**
     * Lookup from column source to position in columns, built on first use by findColumnWith and
     * set to null when addColumn or setColumns change the array.
     */
    private transient ArraySlice  columnIndex=null;
    /**
     * Zero-based index of the current row: -1 means before the first row and getRowCount() means
     * after the last. getRow reports it one-based.
     */
    private transient long        cursorRow =-1;
    /**
     * Gates execute, mapRows, evaluateExpr and checkCondition; when false they throw instead of
     * writing.
     */
    private              boolean  insertAllowed;

    abstract protected ResultSet getResultSet() throws SQLException;

    protected ColumnInfo[] getColumns(){
        return columns;
    }

    protected CursorTable( String name, Session session ){
        super( name, session );
        // The buffer has to exist before the pseudo columns below can be registered on it.
        setBuffer( new RowBuffer() );

        // pseudo columns for the record number and the row id
        getBuffer().addPseudoColumn("RECNO()", -2);
        getBuffer().addPseudoColumn("__rowid__", -1);
    }

    /** Release all resources held by this table. */
    protected void release( int limit ) throws SQLException {
        // Once the cursor is set to null, the write methods, which test getCursor()!=null, stop
        // reporting rows to it.
        if( getCursor()!=null ){
            getCursor().close();
            setCursor(null);
        }
        setBuffer( null );
    }

    protected void addColumn( ColumnMeta column ){
        // The new column's index is the current array length, e.g. 0 for the first column and 3
        // when three exist, which is the slot it is appended to.
        ColumnInfo info = new ColumnInfo(this, this, columns==null ? 0 : columns.length, column.getName(), column, column.getAlias());
        info.setColumnName(column.getColumnName());
        if(columns==null) columns=new ColumnInfo[]{info};
        else              columns = ArrayUtils.append( columns, info);
        // The lookup indexes the old array, so it is dropped and rebuilt on the next
        // findColumnWith.
        columnIndex = null;
    }

    protected void setColumns( Object[] column, boolean preserveCase, String session ){
        columnIndex = null;
        // Each slot is filled by setColumn, with its array index as the column number.
        columns = new ColumnInfo[column.length];
        for( int c=0; c<columns.length; c++ )
            setColumn( c, column[c], preserveCase, session );
    }

    protected void addColumnObject( Object column, boolean preserveCase, String session ){
        int currentCols = columns.length;
        // Grows the array by one slot, keeping the existing entries; e.g. with 4 columns the array
        // becomes 5 long and the new column gets index 4.
        columns = (ColumnInfo[])ArrayUtils.resize( (Object)columns, 0, currentCols, currentCols+1 );
        setColumn( currentCols, column, preserveCase, session );
    }

    private void setColumn( int columnNum, Object column, boolean preserveCase, String session ){
        // toColumnInfo turns the raw column description into metadata for the given session.
        ColumnMeta columnInfo = ColumnInfo.toColumnInfo(column,session);
        String columnName=null;
        // preserveCase prefers the column's own name; getName is used when that name is null or
        // case is not preserved.
        if(preserveCase) columnName=columnInfo.getColumnName();
        if(columnName==null)
        	columnName = columnInfo.getName();
        columns[columnNum] = new ColumnInfo( this, this, columnNum, columnName, columnInfo, columnInfo.getAlias() );
        // The column name is set apart from the display name passed to the constructor, so both
        // remain available.
        columns[columnNum].setColumnName( columnInfo.getColumnName() );
    }

    protected ColumnInfo findColumnWith( ColumnSource column ) throws SQLException {
        // With no columns there is nothing to match, and no lookup is built.
        if(columns==null) return null;
    	if( columnIndex==null )
            columnIndex = ColumnInfo.buildLookup( columns );

        ColumnInfo info;
        int columnPos = columnIndex.indexOf( column );
        // A source that is not among the columns still resolves when it names the row id, for
        // which a result info is created; anything else gives null.
        if( columnPos < 0 ){
            if( Column.isRowId(column) )
                info = createResultInfo();
            else
                info = null;
        }else{
            info = getColumn( columnPos );
        }
        return info;
    }

    /**
     * Indexes the array directly, so position must lie in 0..getColumnCount()-1 or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    protected ColumnInfo fetchColumn( int position, Column column ){
        return columns[position];
    }

    protected int getColumnCount(){
        return (columns==null? 0 : columns.length);
    }

    public long getRowCount(){
        // Failures while counting are reported as 0 rows rather than thrown.
        try{
        	return getRowCount(false);
        }catch( SQLException sqle ){
            return 0;
        }
    }

    public long getRowCount( boolean force ) throws SQLException {
        // Without a result set the fixed count 10000000 is returned; otherwise the result set must
        // be a BaseResultSet, and its countRows gets the force flag.
        ResultSet rs = getResultSet();
        if (rs == null) {
            return 10000000;
        }
        return ((BaseResultSet) rs).countRows(force);
    }

    public void beforeFirst2() throws SQLException {
        // The result set is only rewound if the cursor has moved. Failures are passed on, and the
        // position becomes -1 only when no failure occurs.
        if( cursorRow >= 0 ){
            try{
                getResultSet().beforeFirst();
            }catch( SQLException fe ){
                throw fe;
            }
        }
        cursorRow = -1;
    }

    public void afterLast2() throws SQLException {
        // The result set is moved only when not already at the end. A failure there is swallowed,
        // and the counter is still set past the last row.
        if( cursorRow < getRowCount() ){
            try{
                getResultSet().afterLast();
            }catch( SQLException fe ){
                // ignored
            }
        }
        // cursorRow now equals the row count, so getRow returns count+1.
        cursorRow = getRowCount();
    }

    /** beforeFirst2, afterLast2 and relative2 under the query compiler's names. */
    public void beforeFirst() throws SQLException {
        beforeFirst2();
    }

    public void afterLast() throws SQLException {
        afterLast2();
    }

    public boolean move(long rows) throws SQLException {
        return relative2(rows);
    }

    /**
     * One-based: 0 before the first row, 1 on the first row.
     */
    public long getRow() throws SQLException {
        return cursorRow+1;
    }

    public boolean matches(Object key) throws SQLException {
        // The key is converted to a long row number and the cursor moves to that row.
        return moveToRow( Encoder.toLong(key) );
    }

    public boolean accepts(Predicate value) throws SQLException {
        return moveToRow( value.getKeyValue() );
    }

    /**
     * rowNum is one-based like getRow. Moving backwards rewinds first, so for a non-negative
     * rowNum the step passed to relative2 is never negative. E.g. on row 5, asking for row 3
     * rewinds to 0 and moves 3 forward, while asking for row 8 moves 3 forward from row 5.
     */
    private boolean moveToRow( long rowNum ) throws SQLException {
        if( rowNum < getRow() ) beforeFirst2();
        return relative2( rowNum - getRow() );
    }

    public boolean relative2(long rows) throws SQLException {
        // When stepping from the second-to-last row onto the last (e.g. 10 rows counted and
        // cursorRow 8), the result set is asked to recount with force before the bounds check
        // below.
        if(rows==1 && getRow()+1 == getRowCount()){
            getRowCount(true);
        }
        long toRow = cursorRow + rows;
        // A target out of range parks the cursor before the first or after the last row and
        // returns false, without a relative move.
        if( toRow < 0 || toRow >= getRowCount() ){
            if( toRow < 0 ){
                beforeFirst2();
            }else{
                afterLast2();
            }
            return false;
        }
        // The counter is set before relative is called, so it holds the new row even if relative
        // returns false.
        cursorRow = toRow;
        return getResultSet().relative((int) rows);
    }

    public Object getValue( ColumnInfo column,int dataType,String defaultValue) throws SQLException {
        // Before the first row there is no current row, so null is returned. Column indexes are
        // zero-based and JDBC's are one-based, hence the +1.
        if( cursorRow < 0 )
            return null;
        else
            return getResultSet().getObject( column.getIndex()+1 );
    }

    /** The name this table's columns are qualified with (ValuesStatement: the table it serves). */
    protected void setQualifier(String qualifier) {
        setAlias(qualifier);
    }

    protected boolean isInsertAllowed() {
        return insertAllowed;
    }

    protected void setInsertAllowed(boolean insertAllowed) {
        this.insertAllowed = insertAllowed;
    }

    protected Object execute( Column[] targetColumn, Object[] valueExpr, ResultSetHolder rc )
    throws SQLException{
        // Writes need both the flag and an updatable AbstractResultSet; otherwise an SQLException
        // with code 40960 is raised.
        if( !isInsertAllowed() ||
            !(getResultSet() instanceof AbstractResultSet) )
            throw SQLState.SQLException( "Can not insert row for read-only table.", 40960 );

        AbstractResultSet rs = (AbstractResultSet)getResultSet();
        // Values are staged on the insert row one per target column, pairing targetColumn[c] with
        // valueExpr[c], so valueExpr must be at least as long.
        rs.moveToInsertRow();
        for( int c=0; c<targetColumn.length; c++ )
            rs.updateObject( targetColumn[c].getIndex()+1, valueExpr[c] );
        Object[] row=null;
        // The staged row is copied before insertRow so the cursor receives the values as written.
        if( getCursor()!=null ){
            row=ArrayUtils.copyOf(rs.getRowValues());
        }
        rs.insertRow();
        // The forced row count after insertRow becomes the new row's number; e.g. if the count
        // goes from 7 to 8, the row number is 8.
        long newRow = rs.countRows(true);
        if( getCursor()!=null ){
            getCursor().onUpdate( newRow, row, getSession().charset );
        }
        // A valid holder collects a one-column result of row ids. Its source and metadata are
        // created on first use, and each insert appends one row.
        if( ResultSetHolder.isValid(rc) ){
            if( rc.metaData==null ){
                rc.source = new ColumnMeta(null,0,"__rowid__",Types.BIGINT,0,11,0,0,null);
                rc.metaData=new ObjectArrayList(1);
            }
            rc.metaData.add( new Object[]{ValueConverter.valueOf(newRow)} );
        }
        return ValueConverter.valueOf(newRow);
    }

    protected int mapRows( Column[] targetColumn, ResultSet rs )
    throws SQLException {
        if( !isInsertAllowed() ||
            !(getResultSet() instanceof AbstractResultSet) )
            throw SQLState.SQLException( "Can not insert rows for read-only table.", 40960 );

        AbstractResultSet rc = (AbstractResultSet)getResultSet();

        // Rows are read from rs in order, and column c+1 of rs goes to targetColumn[c].
        int numRows=0;
        StatementExecutor trigger = getCursor();
        Object[] row = null;
        // moveToInsertRow is called once before the loop; each pass then stages and inserts one
        // row.
        rc.moveToInsertRow();
        while( rs.next() ){
            for( int c=0; c<targetColumn.length; c++ )
                rc.updateObject( targetColumn[c].getIndex()+1, rs.getObject(c+1) );

            if( trigger!=null ){
                row=ArrayUtils.copyOf(rc.getRowValues());
            }
            rc.insertRow();
            // Each inserted row is reported with the forced row count as its row number.
            if( trigger!=null )
                trigger.onUpdate( rc.countRows(true), row, getSession().charset );
            numRows++;
        }
        // An empty rs inserts nothing and returns 0.
        return numRows;
    }

    /** Positions on the row, updates the given columns and writes the row.
     * SQLException is thrown on failure to update.
     * @return the given row key, or null if the row was not found.
     */
    protected Object evaluateExpr( Object val, Object key, Object[] params, Object[] originalvalues, int[] resultExprNumbers, boolean sequentialWriteOnly ) throws SQLException {
        if( !isInsertAllowed() ||
            !(getResultSet() instanceof AbstractResultSet) )
            throw SQLState.SQLException( "Can not update row for read-only table.", 40960 );

        AbstractResultSet rs = (AbstractResultSet)getResultSet();

        // val is the one-based row number passed to absolute, and it is what the method returns on
        // success.
        long rowNum = Encoder.toLong(val);
        Column[]  targetColumn;
        Object[] values;

        // Column[] pairs one value with each column. Column[][] groups columns, and a group
        // of several columns takes an Object[] of the same length.
        if( key instanceof Column[] ){
           targetColumn = (Column[])key;
           values       = params;
           // For each listed parameter position the value is coerced again from originalvalues
           // under the session flags and charset, overwriting params in place, since values is the
           // same array.
           if(resultExprNumbers!=null){
        	   for(int c=0;c<resultExprNumbers.length;c++){
        		   values[resultExprNumbers[c]]=TypeCoercion.coerceValue( originalvalues[resultExprNumbers[c]], getSession().flags, getSession().charset );
        	   }
           }
        }else{
           Column[][] keys = (Column[][])key;
           if(resultExprNumbers!=null){
        	   for(int c=0;c<resultExprNumbers.length;c++){
        		   // A ResultHolder at a grouped position yields as many values as its group has
        		   // columns; other values are coerced one by one.
        		   if(originalvalues[resultExprNumbers[c]] instanceof ResultHolder){
        			   ResultHolder holder = (ResultHolder)originalvalues[resultExprNumbers[c]];
        			   params[resultExprNumbers[c]] = holder.convertValues(keys[resultExprNumbers[c]].length,getSession().flags,getSession().charset);
        		   }else{
        			   params[resultExprNumbers[c]] = TypeCoercion.coerceValue( originalvalues[resultExprNumbers[c]], getSession().flags, getSession().charset );
        		   }
        	   }
           }
           // keys[0] is read here, so keys must hold at least one group.
           ObjectArrayList cols = new ObjectArrayList(keys.length*keys[0].length);
           ObjectArrayList vals = new ObjectArrayList(keys.length*keys[0].length);
           // Flattens the groups: e.g. groups (A) and (B,C) with params x and {y,z} give columns
           // A,B,C and values x,y,z.
           for( int c=0; c<keys.length; c++ ){
               if( keys[c].length==1 ){
                   cols.add(keys[c][0]);
                   vals.add(params[c]);
               }else if( params[c] instanceof Object[] ){
                   Object[] cluster = (Object[])params[c];
                   // A group value whose length differs from the group size, or a non-array value
                   // for a multi-column group, fails with code 139299.
                   if( cluster.length != keys[c].length )
                       throw SQLState.SQLException( "The value count of update batch column list should be "+
                                                       keys[c].length+", not "+cluster.length, 139299 );
                   for( int p=0; p<keys[c].length; p++ ){
                       cols.add(keys[c][p]);
                       vals.add(cluster[p]);
                   }
               }else
                   throw SQLState.SQLException( "Update batch column list need "+
                                                   keys[c].length+" values", 139299 );
           }
           targetColumn = new Column[cols.size()];
           cols.fillArray( targetColumn );
           values = vals.toArray();
        }

        // If the row is not found, the table is left unchanged and null is returned.
        if( rs.absolute((int)rowNum) ){

            for( int c=0; c<targetColumn.length; c++ )
                rs.updateObject( targetColumn[c].getIndex()+1, values[c] );
            Object[] original = null;
            Object[] newRow = null;
            if( getCursor()!=null ){
                // The current row data and the new values are copied before updateRow and passed
                // to fireRowEvent as the original and the new row.
                original = ArrayUtils.copyOf(rs.getCurrentRowData());
                newRow = ArrayUtils.copyOf(rs.getRowValues());
            }
            rs.updateRow();
            if( getCursor()!=null ){
                getCursor().fireRowEvent( rowNum, original, newRow, getSession().charset );
            }
            return val;
        }else
            return null;
    }

    protected boolean checkCondition( Object val, boolean local ) throws SQLException {
        if( !isInsertAllowed() ||
            !(getResultSet() instanceof AbstractResultSet) )
            throw SQLState.SQLException( "Can not delete row for read-only table.", 40960 );

        AbstractResultSet rs = (AbstractResultSet)getResultSet();

        long rowNum = Encoder.toLong(val);
        // Deletes by one-based row number. The row is reported to onDelete before deleteRow, and
        // false means there is no such row.
        if( rs.absolute((int)rowNum) ){
            if( getCursor()!=null ){
                getCursor().onDelete( rowNum, rs.getCurrentRowData(), getSession().charset );
            }
            rs.deleteRow();
            return true;
        }else
            return false;
    }

}
