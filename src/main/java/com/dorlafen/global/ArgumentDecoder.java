package com.dorlafen.global;

import java.sql.SQLException;

/**
 * Reads the arguments of a call that came as bytes (BaseConnection.invokeFunction): one value in
 * the form ValueSerializer.writeValue gives it, such as an int[], a String or an Object[] of
 * several arguments.
 */
public final class ArgumentDecoder {

	private ArgumentDecoder() {
	}

	/**
	 * The value that the content of input holds, read from its first byte.
	 */
	public static Object decode(ByteArrayBuilder input) throws SQLException {
		if (input == null || input.length() == 0)
			throw SQLState.SQLException("No arguments to decode.", 139264);
		return ValueSerializer.readValue(input.toByteArray());
	}
}
