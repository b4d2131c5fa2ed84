/*
 * Parse node with type code 81 pairing a column spec with a Boolean flag that may be null.
 */
package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnSpec;

class NullableNode extends ParseNode
{
	protected ColumnSpec nullableColumn;
	protected Boolean nullableFlag;
	protected NullableNode( ColumnSpec _fieldName, Boolean _value)
    {
        nodeType =81;
        nullableColumn =_fieldName;
        nullableFlag =_value;
    }
}
