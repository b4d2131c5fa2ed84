/*
 * Base for parse nodes: a type code that each subclass here sets in its constructor, plus items,
 * name, alias and sources.
 */
package com.dorlafen.sql;

abstract class ParseNode
{
	protected int nodeType;
	protected ParseItem[] nodeItems;
	protected String nodeName;
	protected String nodeAlias;
	protected SubqueryResult[] nodeSources;
}
