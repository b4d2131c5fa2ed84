/*
 * Holds a query resource that is released with a tag and then cleared, with tag -1 used on
 * finalization.
 */
package com.dorlafen.sql;

abstract class ResourceHolder
{
	protected transient QueryResources resource = null;

	protected void releaseResource( int tag)
	{
	    if( resource != null)
		    {
		        resource.release( tag);
		        resource = null;
		    }
	}
	
	@Override
	protected void finalize()
	{
		releaseResource( -1);
	}

	
}
