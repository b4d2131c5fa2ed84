/*
 * An OutputStream that also takes whole frames: a class byte, a type, a sequence number and a
 * slice of data.
 */
package com.dorlafen.connection;

import java.io.IOException;
import java.io.OutputStream;

public abstract class FramedOutputStream extends OutputStream {

	public abstract void writeFrame(final byte messageClass, final int messageType, final int sequenceNumber,
			final byte[] data, final int offset, final int length) throws IOException;
}
