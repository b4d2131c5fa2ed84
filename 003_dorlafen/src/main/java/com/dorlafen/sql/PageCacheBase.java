package com.dorlafen.sql;

import com.dorlafen.storage.Session;
import com.dorlafen.global.HitCountCache;

import java.sql.SQLException;

public abstract class PageCacheBase extends QueryExpression{
	/**Cache of index pages, keyed by node id divided by the page size. */
	private HitCountCache pageCache;
	private static final int PAGE_CAPACITY=400;

	/**
	 * Returned by getPageShift; the cache keys use getPageSize() instead.
	 */
	private short pageSize=4;

	/**
	 * The key expression as stored in the index file.
	 */
	public String expression;
	
	/** Put a page into the cache, if caching is enabled.
     * @param page Page to cache.
     */
    public void putPage( IndexNode page ) {
        if( pageCache!=null ){
            // The key is nodeId divided by the page size; for example, nodeId 8192 with page size
            // 4096 gives key 2.
            pageCache.put( (int)(page.nodeId/getPageSize()), page );
        }
    }

    /**Remove this page from the cache.
     */
    public void removePage( IndexNode page ) {
        if( pageCache!=null ){
            pageCache.remove( (int)(page.nodeId/getPageSize()) );
        }
    }
    
    public void removePageAt( long n ){
    	 if( pageCache!=null ){
    		 pageCache.remove( (int)(n/getPageSize()) );
         }
    }

    /**Clear all cached pages. */
    public void clearPages() {
        if( pageCache!=null ){
            pageCache.clear();
        }
    }

    /** Get a cached page, if possible.
     * @param parent Parent page of the page.
     * @param nodeNum Offset of start of page.
     * @return Cached index node page, or null if page is not in cache.
     */
    public IndexNode getPage( IndexNode parent, long nodeNum ) {
    	if( pageCache!=null ){
    		IndexNode node = (IndexNode)pageCache.get( (int)(nodeNum/getPageSize()) );
    		// If the cached node has the same parent id but another parent object, it takes the
    		// given parent. A different parent id counts as a miss.
    		if(node!=null && node.parent!=parent){
    			// Double-check nodeNum, in case parent is set too early
	    		if( node.parent.nodeId==parent.nodeId ){
	    			node.parent=parent;
	    		}else{
		    		node=null;
		    	}
    		}
    		return node;
    	}else{
    		return null;
    	}
    }

    /**The number of bytes in the page.
     */
    public abstract int  getPageSize() ;
    public abstract byte[] readBytes( Object location, String pageKey ) throws SQLException;
    
    public PageCacheBase( boolean enablePageCache, Session session ){
    	super(session);
    	// Without the cache, every page method does nothing and getPage returns null.
    	if( enablePageCache ){
    		pageCache = new HitCountCache(553,PAGE_CAPACITY);
    	}
    }
    
    public short getPageShift(){
    	return pageSize;
    }
    
    public void setPageShift( short value ){
    	this.pageSize=value;
    }

    /* The names the table layer (AbstractTable, AbstractCursor, MemoryTable, IndexBase) gives the
       parsed key and filter of an index (QueryNode's key and filter nodes), the flags they are
       evaluated under (getValueType) and the key bytes of a value (readBytes). */
    public Object getKeyExpression() {
    	return getKeyNode();
    }

    public Object getExpression() {
    	return getKeyNode();
    }

    public Object getFilter() {
    	return getFilterNode();
    }

    public int getContext() {
    	return getValueType();
    }

    public byte[] toKey( Object value, String charset ) throws SQLException {
    	return readBytes( value, charset );
    }

    public byte[] encodeKey( Object value, String charset ) throws SQLException {
    	return readBytes( value, charset );
    }
}
