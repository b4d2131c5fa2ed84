package com.dorlafen.sql;

import com.dorlafen.collection.ValueArray;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class IntScopeRowList extends BaseRowidList {
	//
	//Algebra routines.
	private	static	final	int[]	singleIntScratch = new int[ 1 ];
	private	static	final	int[]	pairIntScratch = new int[ 2 ];
	
	public 	static	final	BaseRowidList createFromRowidScopes(
		final String			name, 
		ValueArray		scopes
	)
	{
		scopes.reset( new int[] { 0 }, new boolean[] { false } );

		int		totalScopeSize = 0;
		for ( int ctr = 0; ctr < scopes.rangeCount(); ctr++ )
		{
			// Ranges whose start exceeds their end are empty and add nothing. [3,7] adds 5.
			if ( scopes.getRange( ctr )[ 0 ] > scopes.getRange( ctr )[ 1 ] )
				{ continue; }
			
			totalScopeSize += ( scopes.getRange( ctr )[ 1 ] - scopes.getRange( ctr )[ 0 ] + 1 );
		}
		
		// Fewer than 5 rowids are kept as an explicit list: [2,3] and [9,9] give 2, 3, 9.
		if ( totalScopeSize < 5 )
		{
			IntList	list = new IntList( totalScopeSize );

			if ( totalScopeSize > 0 )
			{
				for ( int ctr = 0; ctr < scopes.rangeCount(); ctr++ )
				{
					for ( int ctr2 = scopes.getRange( ctr )[ 0 ]; ctr2 <= scopes.getRange( ctr )[ 1 ]; ctr2++ )
						{ list.add( ctr2 ); }
				}
			}

			return new ValueEntry( name, list, 0 );
		}

		return
			new IntScopeRowList		
				(
					name, new RangeSet( scopes, totalScopeSize ),
					    78
				);
	}

	/**
	 * Calculates the ranges which remain after a condition on a single integer is applied.
	 */
	protected	static final ValueArray calculateScopeSingle( int minValue, int maxValue, int opcode, int vector )
	 throws SQLException
	{
		// The static scratch array is shared, so the lock is held until calculateScope has
		// finished reading it.
		synchronized( singleIntScratch )
		{
			singleIntScratch[ 0 ] = vector;

			return calculateScope( minValue, maxValue, opcode, singleIntScratch );
		}
	}
	
	/**
	 * Calculates the ranges which remain after a condition on a pair of integers is applied.
	 */
	protected	static final ValueArray calculateScopePair( int minValue, int maxValue, int opcode, int start, int end )
	 throws SQLException
	{
		synchronized( pairIntScratch )
		{
			pairIntScratch[ 0 ] = start;
			pairIntScratch[ 1 ] = end;

			return calculateScope( minValue, maxValue, opcode, pairIntScratch );
		}
	}
	
	/** Calculate the set of ranges which remain after a vector is applied to the specified ranges */
	protected	static	final	ValueArray	calculateScope( int minValue, int maxValue, int opcode, int[] vector )
	 throws SQLException
	{
		ValueArray ranges = new ValueArray(5);

		// 1031 sets min to v+1, 1032 sets max to v-1, 1033 sets min to v, and 1034 sets max to v.
		// These replace the bounds rather than narrowing them.
		switch( opcode )
		{
		case 1031:
			minValue = vector[ 0 ] + 1;
			break;
		case 1032:
			maxValue = vector[ 0 ] - 1;
			break;
		case 1033:
			minValue = vector[ 0 ];
			break;
		case 1034:
			maxValue = vector[ 0 ];
			break;

		case 1035:

			// Removes the single value v: [1,10] with v=4 gives [1,3] and [5,10], v=1 gives
			// [2,10], and a v outside the range leaves it unchanged.
			int	left = vector[ 0 ] - 1;
			int	right = vector[ 0 ] + 1;

			if ( (right > minValue) && (left < maxValue) )
			{
				// Nothing remains left of the value: keep the right part.
				if ( left < minValue )
				{
					if ( right > minValue )
						{ minValue = right; }
				}
				// Nothing remains right of the value: keep the left part.
				else if ( right > maxValue )
				{
					if ( maxValue > left )
						{ maxValue = left; }
				}
				else // rows exist on either side of the element; allocate two subscopes.
				{
					ranges.addRange(minValue, left);
					ranges.addRange(right, maxValue);

					return ranges;
				}

			}
			break;

		case 1036:
		case 1037:
			minValue = maxValue = vector[ 0 ];
			break;

		// Narrows the bounds to their overlap with [start, end].
		case 1078:
			if ( vector[ 0 ] > minValue )
				{ minValue = vector[ 0 ]; }
			if ( vector[ 1 ] < maxValue )
				{ maxValue = vector[ 1 ]; }
			break;
		
		case 1081:
			// Each vector element becomes its own one-value range, ignoring the bounds.
			for (int i = 0; i < vector.length; i++) {
				ranges.addRange(vector[i], vector[i]);
			}

			return ranges;
		
		default:
			throw SQLState.SQLException("IntScopeRowidList can't support calculate type " + opcode, 270337);
		}
		// The result can have min above max, which createFromRowidScopes counts as empty.
		ranges.addRange(minValue, maxValue);
		return ranges;
	}      
	
	/** The row scope which describes this list */
	protected	RangeSet			scope;
	
	/**
	 * Construct a new-format scope list.
	 *
	 * @param owner The list name.
	 * @param scope The scope.
	 * @param mode The positioning mode.
	 */
	public	IntScopeRowList( String owner, RangeSet scope, int mode )
	{
		super( owner, mode, scope.getByteLength() );
		this.scope = scope;
	}
	
	public	int	getNewRowCount() { return scope.size(); }
	public	int	getTryRowCount()  { return scope.getByteLength(); }
	protected	int		getCurrentRowid()  { return scope.get( cursor ); }
	public	ValueRow	rowAt( int idx ) { return new ByteValue( scope, true, rowOffset( this, idx ) ); }
	
	
	
	/** Combine two ScopeRowidLists by intersecting the underlying scopes */
	protected	static	final	BaseRowidList	combineScans
	 (
		String				name,
		IntScopeRowList	baseRows,
		IntScopeRowList	withRows
	 )
	{
		// The intersection comes back as either an IntList or a RangeSet, and its type picks the
		// list class. The base list's mode is kept.
		Object	result = RangeSet.intersect( baseRows.scope, withRows.scope );

		if ( result instanceof IntList )
			{ return new ValueEntry( name, (IntList) result, baseRows.mode ); }
		else { return new IntScopeRowList( name, (RangeSet) result, baseRows.mode ); }
	}
	
	/** Restrict a ScopeRowidList to the rowids of a result set */
	protected	static	final	BaseRowidList	restrictScan
	 (
		String							name,
		IntScopeRowList		baseRows,
		ResultSetBase	withRows
	 )
	{
		return
			new ValueEntry
				( name, IntList.retain( baseRows.scope, withRows.rowIds.toIntList() ),
				  baseRows.mode );
	}
}
