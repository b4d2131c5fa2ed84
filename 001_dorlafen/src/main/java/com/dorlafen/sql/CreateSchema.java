/*
 * Describes a CREATE SCHEMA request by schema name, qualifier and if-not-exists flag, and adds one
 * descriptive row to a shared list.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

class CreateSchema extends BaseRequest
{
    protected String schemaName;

    protected Boolean ifNotExists;

    protected CreateSchema(Boolean ifNotExists, String schemaName)
    {
        requestType = 7;
        this.ifNotExists = ifNotExists;
        this.schemaName = schemaName;
    }

    protected void appendCreateSchema(ObjectArrayList buffer)
    {
        buffer.add(new Object[] { "CREATE SCHEMA",
                                               "SCHEMA",
                                               schemaName,
                                               qualifier,
                                               });

        // The base request appends after this row, so this row comes first in the buffer.
        super.appendCreateSchema(buffer);
    }
}
