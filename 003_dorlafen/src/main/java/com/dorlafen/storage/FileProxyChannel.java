package com.dorlafen.storage;

import java.io.IOException;

/**
 * Channel to a named file on an Endpoint; every operation reports failure as IOException.
 */
interface FileProxyChannel {
	public abstract void open(FileProxyClient service, String name) throws IOException;

	public abstract int readBytes(byte buffer[], int off, int len)
			throws IOException;

	public abstract void seek(long position) throws IOException;

	public abstract void writeLong(long value) throws IOException;

	public abstract void writeBytes(byte buffer[], int off, int len)
			throws IOException;

	public abstract void flush() throws IOException;

	/** Cuts or extends the file to length bytes. */
	public abstract void setLength(long length) throws IOException;

	/** The length of the file now. */
	public abstract long length() throws IOException;

	/** Gives the file back; later calls fail. */
	public abstract void close() throws IOException;
}
