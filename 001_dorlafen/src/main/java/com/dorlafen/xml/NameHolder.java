/*
 * Wraps a single name string given at construction.
 */
package com.dorlafen.xml;

public class NameHolder
{
	protected String name;

	public NameHolder(String name)
	{
		this.name = name;
	}
}
