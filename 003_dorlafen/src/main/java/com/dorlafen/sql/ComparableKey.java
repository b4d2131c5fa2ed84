/*
 * Wraps a value so keys can be sorted. compareTo unwraps another ComparableKey to its value and
 * compares through ArrayUtils.compare, and subclasses supply setLongValue for the LongHandler
 * side.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.LongHandler;

import java.sql.SQLException;

public abstract class ComparableKey implements LongHandler,Comparable {
    public Object value;
    protected ComparableKey( Object val ){
        this.value=val;
    }

    public abstract void setLongValue( long l );

    public int compareTo( Object o ){
        if( o instanceof ComparableKey ) o = ((ComparableKey)o).value;
        try{
            return ArrayUtils.compare( value, o, null );
        }catch( SQLException sqle ){
            // A comparison that throws is logged and ranked as greater (1), so a sort goes on
            // instead of failing.
            System.err.println( sqle );
            return 1;
        }
    }

}
