package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Row ids kept as long keys (cursors whose row id type is BIGINT), encoded as SortableValues
 * encodes the values it adds from a cursor.
 */
class LongValueCodec extends AbstractValueCodec {

    protected void writeTo(DatabaseMetaBase cursor) throws SQLException {
        Object current = cursor.getCurrentValue();
        taken(current, Encoder.encode(current));
    }
}
