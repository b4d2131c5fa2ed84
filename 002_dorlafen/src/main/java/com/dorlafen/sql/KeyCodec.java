package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * An index descriptor that produces key bytes.
 */
public abstract class KeyCodec extends IndexDescriptor {

    /**
     * Returns the key bytes for the given value.
     */
    public abstract byte[] encodeKey(Object values, String forValue) throws SQLException;
}
