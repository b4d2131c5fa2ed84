/*
 * Plug-in for ValueSerializer: writeCustom returns false, or readCustom returns NO_VALUE, to leave
 * a value to the default handling.
 */
package com.dorlafen.global;

import java.sql.SQLException;

public interface ValueHandler
{

    Object readCustom ( byte[] source , ByteCursor offset )
            throws SQLException;

    boolean writeCustom ( ByteArrayBuffer dest , Object[] offset , Object object )
            throws SQLException;
}
