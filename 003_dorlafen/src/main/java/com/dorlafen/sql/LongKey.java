/*
 * A ComparableKey that keeps a list of long positions beside its value, starting with the position
 * given at construction; accept appends a position and setLongValue sets it. The static helpers
 * copy or append positions from either a PositionList or a LongKey into a LongList.
 */
package com.dorlafen.sql;

import com.dorlafen.global.LongHandler;
import com.dorlafen.global.LongList;

public class LongKey extends ComparableKey {
	LongList bits = new LongList( 2L );

	public LongKey( Object key, long pos ){
		super(key);
		bits.add(pos);
	}

	public void accept( long result ){
		bits.add(result);
	}

	public void setLongValue( long pos ){
		bits.set(pos);
	}

	public static final void copyTo( LongList dest, ComparableKey source ){
		if( source instanceof PositionList ){
			((PositionList)source).positions.copyTo(dest);
		}else{
			// Any source that is not a PositionList is cast to LongKey.
			dest.setAll( ((LongKey)source).bits );
		}
	}

	public static final void copyFrom( LongList dest, ComparableKey source ){
		if( source instanceof PositionList ){
			((PositionList)source).positions.appendTo((LongHandler)dest);
		}else
			dest.addAll( ((LongKey)source).bits );
	}
}
