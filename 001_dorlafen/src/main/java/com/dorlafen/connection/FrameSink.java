/*
 * Pairs a reusable byte buffer and a value codec with a frame writer and a settable
 * MessageSession, for code that emits framed messages.
 */
package com.dorlafen.connection;

import com.dorlafen.global.ValueCodec;

import java.sql.SQLException;

public interface FrameSink {

	byte[] getBuffer();

	ValueCodec getOptions();

	void writeFrame(final byte messageClass, final int messageType, final int sequenceNumber, final byte[] data,
			final int offset, final int length) throws SQLException;

	MessageSession getSession() throws SQLException;

	void setSession(MessageSession session);
}
