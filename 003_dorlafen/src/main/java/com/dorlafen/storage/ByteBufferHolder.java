package com.dorlafen.storage;

/**
 * Holds a byte buffer together with an offset and a done flag.
 *
 *
 */
public class ByteBufferHolder {
	/**
	 * The offset within the current buffer.
	 */
	public int offset;

	/**
	 * The current buffer.
	 */
	public byte[] data;

	/**
	 * Set once the holder has no more data to supply. A new holder starts with no buffer, at
	 * offset 0, not done.
	 */
	public boolean done;

	public ByteBufferHolder() {
		this.offset = 0;
		this.data = null;
		this.done = false;
	}
}
