/*
 * Holds the parsed parts of a SELECT: target, where, columns, and tables or an output file, plus
 * ordering, grouping, having, distinct and limit once bind has run. The constructor takes the
 * column list and the source, and bind fills in the remaining clauses. bind may hand the statement
 * to an aggregate or keyed-pivot builder, whose result replaces it. writeTo emits description rows
 * of the form label, kind, value, object name.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.TypeCoercion;
import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

class SelectStatement extends AbstractBufferedCursor {
    protected Object                target;
    protected Object                where;
    protected ObjectArrayList       columns;
    protected ObjectArrayList       tables;
    protected String                outFile;
    protected ObjectArrayList       orderBy;
    protected Object[]              groupBy;
    protected ObjectArrayList       having;
    protected Boolean               distinct;
    protected ObjectArrayList       limit;
    protected ObjectArrayList       offset;
    protected Object[]              values;
    protected UnionNode          joinClause;
    
    protected SelectStatement( Object target, Object where,
                               ObjectArrayList what, Object from ){
        type   = 69;
        this.target = target;
        this.where  = where;
        this.columns = what;
        // from is either a list of tables or a String naming the output file; any other value sets
        // neither.
        if(from instanceof ObjectArrayList)
            tables = (ObjectArrayList)from;
        else if(from instanceof String){
            outFile = (String)from;
        }
    }

    protected SelectStatement bind( ObjectArrayList _buffer,
                                    Object _sort,
                                    Object[] _group, ObjectArrayList _having,
                                    Boolean _distinct, Object _limit )
    throws SQLException {
        buffer = _buffer;
        orderBy = TypeCoercion.coerceToType(_sort,1042);
        groupBy = _group;
        having = _having;
        // distinct is taken only when a having list is given; otherwise it stays null.
        if( _having != null ){
            distinct = _distinct;
        }
        if( _limit != null )
            limit = TypeCoercion.coerceToType(_limit,1042);
        // A single buffered item that is an AggregateQuery or KeyedPivot builds the statement in
        // its place, so callers must use the returned statement.
        if( _buffer.size()==1 ){
            Object result = _buffer.get2(0);
            if( result instanceof AggregateQuery ){
                return ((AggregateQuery)result).bindAggregate(this);
            }else if( result instanceof KeyedPivot ){
                return ((KeyedPivot)result).buildKeyedStatement(this);
            }
        }
        return this;
    }

    protected SelectStatement( UnionNode joinClause ){
        type = 69;
        this.joinClause = joinClause;
    }

    protected void writeTo( ObjectArrayList data ){
        String table = getLabel();
        super.writeTo(data);
        if(columns!=null){
            for(int c=0;c<columns.size();c++){
                Object value = columns.get2(c);
                // A String[] column entry is written as * instead of its elements.
                if(value instanceof String[])
                    value = "*";
                data.add( new Object[]{
                    table, "COLUMN", value, objectName
                } );
            }
        }
        if(outFile!=null)
           data.add( new Object[]{
            table, "OUTFILE", outFile, objectName
           });
        if(joinClause!=null)
            joinClause.appendSql(data,objectName);
        writeClause(data, orderBy );
    }

}
