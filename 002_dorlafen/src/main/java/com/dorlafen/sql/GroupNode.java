/*
 * Parse node with type code 77 holding a column spec and a list that Converter.toList builds from
 * the given value, with argument 63.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.sql.common.ColumnSpec;

class GroupNode extends ParseNode
{
	protected ColumnSpec groupAccess;
	protected ObjectArrayList groupValues;
	protected GroupNode( ColumnSpec _fieldName, Object _value)
    {
        nodeType =77;
        groupAccess =_fieldName;
        groupValues = com.dorlafen.data.Converter.toList( _value, 63);
    }
}
