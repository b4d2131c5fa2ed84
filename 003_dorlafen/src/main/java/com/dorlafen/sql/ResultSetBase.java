/*
 * Holds result state on top of PlanNode: the constructor takes the cursor's sort order array,
 * builds a RowCodec only when the plan has aggregates, and notes whether the cursor has keys;
 * release drops these and closes the writer.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.aggregate.RowCodec;

import java.sql.SQLException;

/**
 * Basic data structures & codes for holding data query result from a data query. 
 */
class ResultSetBase extends PlanNode {
	protected int[] rowLengths = null ;
	protected BinaryWriter cache = null ;	
	protected RowCodec updater = null ;
	protected boolean hasKeys = false ;
	protected FieldContainer holder = null ;
	
	protected ResultSetBase( CompiledSelect node
						   , SelectPlan   plan
    				       , Object[]    values
    				       , int         row 
    				       , int         colcount 
    				       , int         pagesize
    				       , String      charset
    				       ) throws SQLException {
    	super( plan, values, row, colcount ) ;
    		
		rowLengths = node.cursor.sortOrder ;
    	if ( plan.aggregates != null ) { 
    		// Keys and plan columns reach the codec only when the cursor has a cached set;
    		// otherwise both are passed as null.
    		updater = new RowCodec( plan.aggregates
    								, node.cursor.cached == null ? null : node.cursor.keys
    								, node.cursor.cached == null ? null : plan.columns, pagesize, charset ) ;		
    	}
    	
    	hasKeys = node.cursor.keys != null ;
    }
    
	protected void release() {
		super.release() ;
		rowLengths = null ;
		
		if ( cache != null ) {
			cache.close() ;
			// Nulling after close keeps a second release from closing the writer again.
			cache = null ;
		}
	}
}
