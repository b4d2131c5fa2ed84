/*
 * Chain node holding a long key, its object and the next entry in the bucket.
 */
package com.dorlafen.global;

/**
 * hash entry
 */
class LongHashEntry
{
	protected long key;
	protected Object object;
	protected LongHashEntry next;

	protected LongHashEntry(long key,Object object,LongHashEntry next)
	{
		this.key = key;
		this.object = object;
		this.next = next;
	}
}
