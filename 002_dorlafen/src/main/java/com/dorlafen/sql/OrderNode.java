/*
 * Parse node with type code 144 pairing a column spec with the caller's value list, stored as
 * given.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.sql.common.ColumnSpec;

class OrderNode extends ParseNode
{
	protected ColumnSpec orderColumn;
	protected ObjectArrayList orderValues;
	protected OrderNode( ColumnSpec _fieldName, ObjectArrayList _value)
    {
        nodeType =144;
        orderColumn =_fieldName;
        orderValues =_value;
    }
}
