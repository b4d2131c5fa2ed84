/*
 * Links scopes into a tree that shares one root: a scope made without a parent is its own root,
 * and a child copies its parent's root and gets its own BaseCache.
 */
package com.dorlafen.xml;

import com.dorlafen.global.BaseCache;

class Scope
{
	private Scope root;
	private Scope parent;
	private BaseCache bindings;

	protected Scope getRoot()
	{
		return this.root;
	}

	protected Scope(Scope parent)
	{
		if (parent != null) {
			this.parent = parent;
			this.root = parent.root;
		} else {
			this.root = this;
		}
		this.bindings = new BaseCache();
	}

	protected void define(String name, Object value, boolean replace, Object type)
	{
	}

	protected Object resolve(String name) throws QueryException
	{
		return null;
	}
}
