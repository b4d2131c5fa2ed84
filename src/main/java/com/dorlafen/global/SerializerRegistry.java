package com.dorlafen.global;

import java.sql.SQLException;

/**
 * ValueHandlers bound under small ids (ObjectDecoder binds 3). ValueSerializer asks them, in id
 * order, to write or read the values it has no tag of its own for.
 */
public final class SerializerRegistry {

    private static ValueHandler[] handlers = new ValueHandler[8];

    private SerializerRegistry() {
    }

    public static synchronized void bindSerializer(int id, ValueHandler handler) {
        if (id >= handlers.length) {
            ValueHandler[] grown = new ValueHandler[id + 1];
            System.arraycopy(handlers, 0, grown, 0, handlers.length);
            handlers = grown;
        }
        handlers[id] = handler;
    }

    /** True when a bound handler wrote the value. */
    public static boolean writeTo(ByteArrayBuffer out, Container value) throws SQLException {
        ValueHandler[] hs = handlers;
        for (int i = 0; i < hs.length; i++) {
            if (hs[i] != null && hs[i].writeCustom(out, null, value))
                return true;
        }
        return false;
    }

    /**
     * The value a bound handler reads at the cursor, or ByteArrayBuffer.NO_VALUE when none knows
     * its tag (the cursor is then left where it was).
     */
    public static Object readValue(byte[] bytes, ByteCursor cursor) throws SQLException {
        ValueHandler[] hs = handlers;
        int start = cursor.getPosition();
        for (int i = 0; i < hs.length; i++) {
            if (hs[i] == null)
                continue;
            Object value = hs[i].readCustom(bytes, cursor);
            if (value != ByteArrayBuffer.SKIPPED && value != ByteArrayBuffer.NO_VALUE)
                return value;
            cursor.setPosition(start);
        }
        return ByteArrayBuffer.NO_VALUE;
    }
}
