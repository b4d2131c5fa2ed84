/*
 * Holds one query's cached rows (record ids, values, column types and scales) with its key, owning
 * connection and a validity flag, all set once by the constructor. releaseResource lets the
 * superclass release in the given mode first, then drops the owner, ids, values and types
 * references.
 */
package com.dorlafen.sql;

/**
 * 缓存一次查询结果的对象。
 */
class CachedResult2 extends AbstractStore {
	transient protected ConnectionInfo owner = null;
	
	/**
	 * 关键值。
	 */
	transient protected Object key = null;

	/**
	 * 记录ID。
	 */
	transient protected int[] ids;
	
	transient protected Object[] values = null;

	transient protected int[] types = null;

	transient protected int[] scales = null;

	protected boolean valid = false;

	protected CachedResult2(QueryResources resources,
			ConnectionInfo owner,
            Object key,
	        int[] ids,
	        Object[] values,
	        int[] types,
	        int[] scales,
	        boolean valid) {
		super();
		
		this.resources = resources;
		this.owner = owner;
		this.key = key;
		this.ids = ids;
		this.values = values;
		this.types = types;
		this.scales = scales;
		this.valid = valid;
	}
	
	/**
	 * 释放所占资源。
	 * @param mode 传给父类的释放模式。
	 */
	protected void releaseResource(int mode) {
		super.releaseResource(mode);

		owner = null;
		ids = null;
		values = null;
		types = null;
	}
}
