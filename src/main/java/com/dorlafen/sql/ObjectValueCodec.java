package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Row ids kept as the objects the cursor gives (row id types other than BIGINT).
 */
class ObjectValueCodec extends AbstractValueCodec {

    protected void writeTo(DatabaseMetaBase cursor) throws SQLException {
        taken(cursor.getCurrentValue(), 0L);
    }
}
