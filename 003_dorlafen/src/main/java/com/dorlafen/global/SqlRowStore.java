/*
 * Declares a Container that loads a row from a buffer or from bytes at a cursor through a
 * ValueHandler.
 */
package com.dorlafen.global;

import java.sql.SQLException;

public interface SqlRowStore extends Container {
	public abstract void loadRow(ByteArrayBuffer bufferIn, ValueHandler valueHandler) throws SQLException;
	public abstract SqlRowStore loadRowFromBytes(byte[] rowbytes, ByteCursor startOffset, ValueHandler valueHandler) throws SQLException;
}
