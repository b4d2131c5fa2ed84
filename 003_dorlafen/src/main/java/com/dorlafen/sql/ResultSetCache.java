/*
 * Keeps result-cache state on top of PlanNode: a row count starting at zero, the plan's aggregate
 * functions copied and reset, and the key descriptor and key map taken from the compiled select;
 * release drops every reference, clearing the nested cell buffers row by row.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateFunction;

class ResultSetCache extends PlanNode {
	protected int rowCount ;					// number of rows available
	
	protected int[][] rowOffsets = null ;
	protected RowDescriptor descriptor = null ;
	protected transient AggregateFunction[] columnHandles ;
	protected AbstractCursorBase[][] cellBuffers = null ;	
	
	protected ResultSetCache( CompiledSelect indexNode
							, SelectPlan   planNode
    						, Object[]    values
    						, int         row 
    						, int         colcount 
    						) {
    	super ( planNode, values, row, colcount ) ;
    		
		rowCount = 0 ;
		
		if ( planNode.aggregates != null ) {
			columnHandles = new AggregateFunction[planNode.aggregates.size()] ;
			planNode.aggregates.copyTo(columnHandles);
			// Each function is reset so aggregation for this result starts from its initial state.
			for ( int i = 0; i < columnHandles.length; i++ )
				columnHandles[i].reset() ;
		}
						
		descriptor = indexNode.keyDescriptor ;
		// This is the same array object as indexNode.keyMap, so changes made through either are
		// seen by both.
		rowOffsets = indexNode.keyMap ;
    }
	
	protected void release() {
    	super.release() ;
		
		rowOffsets = null ;
		columnHandles = null ;
		descriptor = null ;
		buffer = null ;
		
		if ( cellBuffers != null ) {
			for ( int i = 0; i < cellBuffers.length; i++ ) {
				if ( cellBuffers[i] != null ) {
					for ( int j = 0; j < cellBuffers[i].length; j++ ) {
						if ( cellBuffers[i][j] != null )
							cellBuffers[i][j] = null ;
					}
					
					cellBuffers[i] = null ;
				}
			}

			cellBuffers = null ;
		}
	}
}
