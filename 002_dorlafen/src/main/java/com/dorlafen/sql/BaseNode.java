/*
 * Parse node with type code 119 holding a column spec and an alter spec given at construction.
 */
package com.dorlafen.sql;

import com.dorlafen.global.AlterSpec;
import com.dorlafen.sql.common.ColumnSpec;

class BaseNode extends ParseNode
{
	protected ColumnSpec sourceAccess;
	protected AlterSpec sourceOptions;
	protected BaseNode( ColumnSpec _table, AlterSpec _alterSpec)
    {
        nodeType =119;
        sourceAccess =_table;
        sourceOptions =_alterSpec;
    }
}
