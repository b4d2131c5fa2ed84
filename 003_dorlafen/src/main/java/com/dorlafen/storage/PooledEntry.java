package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * A pooled entry that holds a count on its parent resource.
 * 
 *
 */
public class PooledEntry extends ResourceRef {
	/** The pooled resource this entry stands for (the Access layer's name of getParent). */
	public ResourceRef unwrap() {
		return getParent();
	}

	public ResourceRef getParent() {
		return parent;
	}

	/**
	 * Create the entry and acquire the count on the parent.
	 * 
	 * @param pool     current connection pool
	 * @param parentResource  the parent resource
	 * @param key      the key
	 * @param val      the stored value
	 * @param open     the count held on the parent
	 * @param ratefreq the rate control flag
	 */
	public PooledEntry(ObjectPool pool, ResourceRef parentResource, String key, String val, int open, int ratefreq)
			throws SQLException {
		super(key, val, open, ratefreq);
		this.pool = pool;
		parent = parentResource;
		// Remembers how many counts were taken so close gives back exactly that many.
		refCount = open;
		// parentResource must not be null; the counts are taken on it at once.
		parent.acquire(open);
	}

	protected ObjectPool getPool() {
		return this.pool;
	}

	public void close() throws SQLException {
		if (parent != null)
		{
			parent.release(refCount, 0);
		}

		// Clearing parent makes a second close release nothing.
		parent = null;
	}

	private ObjectPool pool;// the object pool for the parent
	private ResourceRef parent;// the parent resource for the refCount
	private int refCount = 0;
}
