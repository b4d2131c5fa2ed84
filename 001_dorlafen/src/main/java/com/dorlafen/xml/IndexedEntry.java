/*
 * Pairs an integer index with an ObjectArrayList of values, both supplied to the constructor.
 */
package com.dorlafen.xml;

public class IndexedEntry
{
	protected int index;
	protected com.dorlafen.global.ObjectArrayList values;

	public IndexedEntry(int index, com.dorlafen.global.ObjectArrayList values)
	{
		this.index = index;
		this.values = values;
	}
}
