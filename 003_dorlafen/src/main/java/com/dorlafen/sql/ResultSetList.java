/*
 * Keeps column references in insertion order and resolves a column source to the first reference
 * whose name it matches, passing true as the flag; null when none matches.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.expr.Expression;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;

public class ResultSetList implements ReferenceSource{
	ObjectArrayList rows=new ObjectArrayList();

	public ResultSetList(){
	}

	public void add( ColumnReference cr ){
		rows.add(cr);
	}

	public Expression find( ColumnSource cs ){
		for( int c=0; c<rows.size(); c++ ){
			ColumnReference cr = (ColumnReference)rows.get2(c);
			if( cs.matches( cr.getReferenceName(), true ) ){
				return cr;
			}
		}
		return null;
	}
}
