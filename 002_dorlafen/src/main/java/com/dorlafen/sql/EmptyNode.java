/*
 * Parse node with no fields of its own, tagged with type code 179.
 */
package com.dorlafen.sql;

class EmptyNode extends ParseNode
{
	protected EmptyNode( )
    {
        nodeType =179;
        }
}
