package com.dorlafen.connection;

import com.dorlafen.global.ByteArrayBuilder;

import java.sql.SQLException;

/**
 * What a server runs the calls of one remote client on: the shape of the connection's own
 * dispatcher (BaseConnection.invokeFunction, codes 1025-1028 and 8193-8261). The arguments come
 * as one value in the form SerialBuffer.writeObject gives it. A failure may be returned as an
 * SQLException instead of thrown.
 */
public interface FunctionDispatcher {

	public Object invokeFunction(int functionCode, ByteArrayBuilder input) throws SQLException;
}
