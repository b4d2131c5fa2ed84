/*
 * Parse node with type code 73 holding a column spec, a value list and a separate value object,
 * all stored as given.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.sql.common.ColumnSpec;

class ValueNode extends ParseNode
{
	protected ColumnSpec valueAccess;
	protected ObjectArrayList valueList;
	protected Object valueObject;
	protected ValueNode( ColumnSpec _fieldName, ObjectArrayList _value, Object _object)
    {
        nodeType =73;
        valueAccess =_fieldName;
        valueList =_value;
        valueObject =_object;
    }
}
