package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnSpec;

class ValueNode extends ParseNode
{
	protected ColumnSpec valueAccess;
	protected ObjectList valueList;
	protected Object valueObject;
	protected ValueNode( ColumnSpec _fieldName, ObjectList _value, Object _object)
    {
        // Fixed node type code for this node kind.
        nodeType =73;
        valueAccess =_fieldName;
        valueList =_value;
        valueObject =_object;
    }
}
