/*
 * Caches ValueSource entries by string key under a byte budget. put adds entries and, once the
 * running size exceeds maxBytes, thins the cache using the per-entry access counts kept in offset.
 * get counts each hit and, while the slot holds an ExpiringValue, waits for a put to notify.
 * Thinning and notification both happen under the cache lock.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ExpiringValue;
import com.dorlafen.global.ObjectMap;

public class RowCache {
	// fixed overhead added to the estimated size of each cached entry
	private static final int DEFAULT_OVERHEAD = 32;

    protected transient ObjectMap cache=null;
    private           transient int   maxBytes;
    private transient int   totalBytes  =0;
    private transient int   totalAccesses  =0;
    private transient int   entryCount  =0;

    public RowCache( int maxBytes ){
    	this.maxBytes=maxBytes;
    	this.cache=new ObjectMap(200);
    }

    public void clear(){
    	if( totalBytes>0 ){
    		cache.clear();
    		totalBytes=0;
    		entryCount=0;
    	}
    }

    /**Stores a value under the key, thinning out the cache when the size limit is exceeded.
     * A null or nullable value removes the key instead.
     */
    protected void put( String key, ValueSource value ){
    	synchronized( cache ){
    		// Null or nullable values, and every put once entryCount reaches 2000, remove the key
    		// instead of storing it.
    		if( value==null || value.nullable || entryCount>=2000 ){
    			cache.remove( key );
    		}else{
    			if( totalBytes>maxBytes ){
    				Object[] keys = cache.getKeys();
    				// minAccesses is the mean access count per entry, e.g. 50 accesses over 25
    				// entries gives 2; an empty cache gives 0.
    				int minAccesses = cache.size()==0 ? 0 : totalAccesses / cache.size();

    				totalAccesses=0;
    				totalBytes = 0;

    				// With a mean of at most 1, entries at or below the mean are dropped only at
    				// odd positions; otherwise every entry below the mean is dropped. Survivors
    				// get their counts reset and their sizes added back.
    				if(minAccesses<=1){
    					for( int c=0; c<keys.length; c++ ){
    						Object cached = cache.getValue( keys[c] );
    						if( cached instanceof ValueSource ){
    							ValueSource v = (ValueSource)cached;
    	    					if( v.offset<=minAccesses && c%2!=0 ){
    	    						cache.remove( keys[c] );
    	    					}else{
    	    						v.offset=0;
    	    			    		totalBytes += v.estimatedSize()+DEFAULT_OVERHEAD;
    	    					}
    						}
    					}
    				}else{
    					for( int c=0; c<keys.length; c++ ){
    						Object cached = cache.getValue( keys[c] );
    						if( cached instanceof ValueSource ){
    							ValueSource v = (ValueSource)cached;
    	    					if( v.offset>=minAccesses ){
    	    						v.offset=0;
    	    			    		totalBytes += v.estimatedSize()+DEFAULT_OVERHEAD;
    	    					}else{
    	    						cache.remove( keys[c] );
    	    					}
    						}
    					}
    				}

    				// If the cache is still over budget or over 1000 entries, only every third key
    				// (positions 0, 3, 6, ...) is kept.
    				if( totalBytes>maxBytes || entryCount>1000 ){
    					entryCount=0;
    					totalBytes=0;
    					for( int c=0; c<keys.length; c++ ){
    						Object cached = cache.getValue( keys[c] );
    						if( cached instanceof ValueSource ){
    							ValueSource v = (ValueSource)cached;
    							if( c%3==0 )
    								totalBytes += v.estimatedSize()+DEFAULT_OVERHEAD;
    							else
    								cache.remove( keys[c] );
    						}
    					}
    				}
    			}
    			// The new entry's size plus the fixed overhead, and its existing access count, are
    			// added to the totals.
    			totalBytes += value.estimatedSize()+DEFAULT_OVERHEAD;
    			totalAccesses+=value.offset;
    			cache.put( key, value );
    			entryCount++;
    		}
    		cache.notify();
    	}
    }

	protected ValueSource get( String key, boolean noWait ){
		ValueSource result=null;
		while(true){
	    	Object cached=null;
	    	if( !noWait ){
	    		// With noWait, cached stays null and the method returns null at once.
	    		cached = cache.putOrRefresh( key, 2000 );
	    	}
	    	if( cached==null )
	    		return result;
	    	else if( cached instanceof ValueSource ){
	    		// A hit resets entryCount, so the 2000 cutoff in put counts puts since the last
	    		// hit or thinning.
	    		entryCount=0;
	    		result = (ValueSource)cached;
				result.offset++;	// count the access
				totalAccesses++;
				return result;
			}else if( cached instanceof ExpiringValue ){
				synchronized( cache ){
					try{
						// Waits up to 30 ms for a put's notify, then looks again; an interrupt
						// ends the wait and returns null.
						cache.wait(30);
					}catch( InterruptedException ie ){
						return result;
					}
				}
			}
		}
	}

}
