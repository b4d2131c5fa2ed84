package com.dorlafen.global;

import java.sql.SQLException;

/**
 * Hook of SerialBuffer's value encoding for types it does not know. matches writes the value's own
 * tag and payload into the buffer and returns true, or returns false to let SerialBuffer fall back
 * to Java serialization. decode reads such a value back from data at cursor[0], advancing the
 * cursor past it.
 */
public interface ValueCodec {

    boolean matches(SerialBuffer buffer, Object value) throws SQLException;

    Object decode(byte[] data, int[] cursor) throws SQLException;
}
