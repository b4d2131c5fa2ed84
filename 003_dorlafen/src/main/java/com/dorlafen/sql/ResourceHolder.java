/*
 * Holds the resources, handles and lookup tied to one CachedStatement and frees them on release.
 * release closes resources up to limit, clears the lookup, releases each handle with the same
 * limit and drops the connection; finalize calls it with -1. releaseAll only resets the
 * ParameterExpr entries and leaves everything in place.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ObjectMap;

class ResourceHolder {
    protected transient boolean          closed;
    protected           DatabaseMetaBase[] resources;
    protected           ChangeEntry           owner;
    protected           ArraySlice   lookup;
    protected           CachedStatement            connection;
    protected           ResultHolder[]        handles;
    protected           ObjectMap          cache;
    protected           ExplainWriter        state;

    protected ResourceHolder( CachedStatement c ){
        connection = c;
        lookup     = new ArraySlice(10,true);
    }

    protected void finalize(){
        release(-1);
    }

    /**
     * Each part is set to null once freed, so a second call skips it.
     */
    protected void release(int limit){
        if(resources!=null){
            QueryCompiler.closeItems(resources,limit);
            resources = null;
        }
        if( lookup != null ){
            lookup.clear();
            lookup = null;
        }
        if( handles != null ){
        	for( int c=0;c<handles.length;c++ ){
        		if( handles[c] != null ){
        			handles[c].release(limit);
        			handles[c] = null;
        		}
        	}
        	handles = null;
        }
        connection = null;
    }

    protected void releaseAll(){
        if(resources!=null){
        	DatabaseMetaBase c;
        	for( int count=0;count<resources.length;count++ ){
        		c=resources[count];
                if(c instanceof ParameterExpr){
                    ((ParameterExpr)c).reset();
                }
            }
        }
    }
}
