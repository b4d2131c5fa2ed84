/*
 * Value handler for custom serialization, bound as serializer 3 in SerializerRegistry when the
 * class is first loaded. writeCustom encodes null and BufferWritable values and returns false for
 * anything else. readCustom reads a tag byte and builds an UpdatableResultSet, QualifiedName or
 * ColumnMeta from the bytes that follow.
 */
package com.dorlafen.sql;

import com.dorlafen.global.BufferWritable;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SerializerRegistry;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;

import java.sql.SQLException;

public class ObjectDecoder implements ValueHandler {

    private static ObjectDecoder INSTANCE = new ObjectDecoder();

    static {
        // Static initializers run in textual order, so INSTANCE already exists when it is
        // registered.
        SerializerRegistry.bindSerializer(3,INSTANCE);
    }

    private ObjectDecoder() {
        super();
    }

    public static ObjectDecoder getInstance() {
        return INSTANCE;
    }

    public boolean writeCustom(
        ByteArrayBuffer buf, Object[] objs, Object current) throws SQLException {
        // null is written through ValueSerializer.writeValue and reported as handled.
        if (current == null) {
            ValueSerializer.writeValue(buf,current);
            return true;            
        }
        // A BufferWritable serializes itself into buf.
        if (current instanceof BufferWritable) {
            ((BufferWritable)current).writeTo(buf);
            return true;
        }
        // false reports that this handler wrote nothing for current.
        return false;
    }

    public Object readCustom(byte[] buffer, ByteCursor ps) 
            throws SQLException {
        // Reads the tag byte and dispatches on it; each constructor reads on from past the tag.
        // Unknown tags return the SKIPPED marker (the registry puts the cursor back).
        switch (buffer[ps.next()]) {
        case 73 :
            return new UpdatableResultSet(buffer,ps);
        case 71 :
            return new QualifiedName(buffer, ps);
        case 72 :
            return new ColumnMeta(buffer, ps);
        default :
            ps.skip();
            return ByteArrayBuffer.SKIPPED;
        }
    }
}
