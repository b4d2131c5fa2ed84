/*
 * Runs one side of a length-prefixed, framed message link over a Transport. handshake() exchanges
 * the protocol header and version and fixes the session id. run() then loops, reading frames into
 * the shared buffer and passing control frames to handleControlMessage and all others to
 * handleMessage. Subclasses choose the server or client role and the retry delay. sendFrame writes
 * and flushes at once, while queueFrame only writes and flush() pushes queued frames. A read,
 * write or parse failure marks the session closed, and run() then ends and closes the transport.
 */
package com.dorlafen.connection;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.SQLException;

public abstract class MessageSession implements Runnable {

	private static final transient Object idLock = new Object();

	/**
	 * Seeded from the clock with the sign bit masked off, so the counter never starts negative.
	 */
	private static transient int sessionCounter = ((int) Clock.timestamp()) & 0x7fffffff;

	/**
	 * Takes idLock; once the counter reaches Integer.MAX_VALUE it restarts at 0, so ids stay
	 * within 1..Integer.MAX_VALUE.
	 */
	private static int nextSessionId() {
		int result;
		synchronized (idLock) {
			if (sessionCounter == Integer.MAX_VALUE) {
				sessionCounter = 0;
			}
			result = ++sessionCounter;
		}
		return result;
	}

	private int sessionId;

	/**
	 * One receive buffer serves the handshake and every frame; frame contents are copied out
	 * before they are handed on.
	 */
	private SerialBuffer buffer = new SerialBuffer(32768);

	/**
	 * Volatile because closeTransport() nulls it while other threads may be sending.
	 */
	private volatile Transport transport;

	/**
	 * Once true it stays true; isClosed() also sets it when the transport reports closed.
	 */
	private volatile boolean closed = false;

	private Thread thread;

	private int retries = 0;

	private Thread runnerThread = null;

	public int getSessionId() {
		return sessionId;
	}

	protected abstract boolean isServer();

	protected abstract void handleControlMessage(final SerialBuffer data);

	/**
	 * Reads exactly len bytes into buffer at off. If the session closes first, it returns early
	 * with partial data, so callers must check isClosed() afterwards. A zero count or an
	 * InterruptedIOException sleeps 50 ms and tries again. A negative count throws, and an
	 * IOException is rethrown as an SQLException.
	 */
	private void readFully(final byte[] buffer, int off, int len) throws SQLException {
		if (len > 0) {
			this.retries = 0;
			try {
				while (!isClosed()) {
					int count = 0;
					try {
						count = transport.read(buffer, off, len);
					} catch (InterruptedIOException e) {
						count = 0;
					}
					if (isClosed()) {
						break;
					} else if (count > 0) {
						this.retries = 0;
						len -= count;
						off += count;
						if (len <= 0) {
							break;
						}
					} else if (count == 0) {
						// The subclass's nextDelay recomputes retries from its previous value plus
						// the socket timeout.
						this.retries = nextDelay(this.retries + transport.getSoTimeout());
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
						continue;
					} else if (isServer()) {
						throw SQLState.SQLException("Failed to get request from remote client", 655616);
					} else {
						throw SQLState.SQLException("Failed to get response from remote server", 655616);
					}
				}
			} catch (IOException e) {
				if (isServer()) {
					throw SQLState.SQLException("Failed to get request from remote client: " + e, 655616);
				} else {
					throw SQLState.SQLException("Failed to get response from remote server: " + e, 655616);
				}
			}
		}
	}

	protected abstract void handleMessage(final byte[] header, final int contentId, final int contentIndex,
			final SerialBuffer data);

	public boolean isClosed() {
		if (!closed) {
			closed = transport.isClosed();
		}
		return closed;
	}

	protected abstract int nextDelay(final int delay);

	public boolean isRunning() {
		return runnerThread != null && runnerThread.isAlive();
	}

	public void markClosed() {
		closed = true;
	}

	protected void finalize() throws SQLException {
		markClosed();
		closeTransport();
	}

	/**
	 * Nulls the field before using the local copy, so concurrent senders see no transport. It then
	 * sends a final class-1 frame, flushes and closes, ignoring I/O errors at every step.
	 */
	private void closeTransport() {
		if (transport != null) {
			Transport trans = transport;
			transport = null;
			try {
				trans.write((byte) 1, 0, 0, ByteCodec.intToBytes(4), 0, 4);
				trans.flush();
			} catch (IOException e) {
				// If there are any further errors, we don't care.
			}
			try {
				trans.close();
			} catch (IOException ioe) {
				// Might already be gone.
			} finally {
				trans = null;
			}
		}
	}

	public void sendMessage(byte[] data, int offset, int length) throws SQLException {
		this.sendFrame((byte) 1, 0, 0, data, offset, length);
	}

	/**
	 * Skips both write and flush when the session is closed or has no transport. An IOException
	 * marks the session closed before the SQLException is thrown.
	 */
	public void sendFrame(final byte messageClass, final int messageType, final int sequenceNumber,
			final byte[] data, final int offset, final int length) throws SQLException {
		try {
			retries = 0;
			// The local copy keeps write and flush on the same transport even if closeTransport()
			// nulls the field in between.
			Transport trans = transport;
			if (!closed && trans != null) {
				trans.write(messageClass, messageType, sequenceNumber, data, offset, length);
			}
			if (!closed && trans != null) {
				trans.flush();
			}
		} catch (IOException e) {
			markClosed();
			if (isServer()) {
				throw SQLState.SQLException("Failed to write request to remote client", 655616);
			} else {
				throw SQLState.SQLException("Failed to write response to remote server", 655616);
			}
		}
	}

	/**
	 * Like sendFrame but without flushing, so several frames can be batched before flush().
	 */
	public void queueFrame(final byte messageClass, final int messageType, final int sequenceNumber,
			final byte[] data, final int offset, final int length) throws SQLException {
		try {
			retries = 0;
			if (!closed) {
				transport.write(messageClass, messageType, sequenceNumber, data, offset, length);
			}
		} catch (IOException e) {
			markClosed();
			if (isServer()) {
				throw SQLState.SQLException("Failed to write request to remote client", 655616);
			} else {
				throw SQLState.SQLException("Failed to write response to remote server", 655616);
			}
		}
	}

	public void flush() throws SQLException {
		try {
			retries = 0;
			if (!closed) {
				transport.flush();
			}
		} catch (IOException e) {
			markClosed();
			if (isServer()) {
				throw SQLState.SQLException("Failed to write request to remote client", 655616);
			} else {
				throw SQLState.SQLException("Failed to write response to remote server", 655616);
			}
		}
	}

	/**
	 * Reader loop, meant for its own thread once handshake() has run. Any SQLException is printed
	 * and closes the session, and the transport is closed when the loop ends.
	 */
	public final void run() {
		runnerThread = Thread.currentThread();
		while (!isClosed()) {
			try {
				// Frame: total length, class byte, then either a control payload
				// or a header of 'class' bytes, two ints and the content.
				readFully(buffer.getBuffer(), 0, 4);
				if (!isClosed()) {
					// The length prefix counts itself, hence the minus 4. A payload that is empty
					// or larger than 2097152 bytes closes the session instead of being allocated.
					int size = buffer.readIntAt(0) - 4;
					if (size <= 0 || size > 2097152) {
						markClosed();
						continue;
					}

					// The payload is read to offset 0, over the length prefix, so byte 0 is now
					// the message class.
					readFully(buffer.ensureBuffer(size), 0, size);
					if (!closed) {
						byte messageClass = buffer.getBuffer()[0];
						if (messageClass == 1) {
							// Control content starts at offset 2, so two bytes come off the size;
							// if nothing is left, the session closes.
							size -= 2;
							if (size <= 0) {
								markClosed();
								continue;
							}

							SerialBuffer message = new SerialBuffer(buffer.copyRange(2, size));

							handleControlMessage(message);
						} else {
							// For other classes the class value is the header length, so content =
							// payload - (1 + header + two 4-byte ints). E.g. class 3 in a frame of
							// total length 20: size 16, header at 1..3, ints at 4 and 8, and 16 -
							// 12 = 4 content bytes from offset 12.
							size = size - (9 + messageClass);
							// Classes below 0 or above 64 are rejected, which bounds the header
							// array.
							if (size < 0 || messageClass < 0 || messageClass > 64) {
								markClosed();
								continue;
							}

							byte[] header = new byte[messageClass];
							System.arraycopy(buffer.getBuffer(), 1, header, 0, messageClass);

							int contextId = buffer.readIntAt(1 + messageClass);
							int contentIndex = buffer.readIntAt(5 + messageClass);

							SerialBuffer message = new SerialBuffer(buffer.copyRange(9 + messageClass, size));

							handleMessage(header, contextId, contentIndex, message);
						}
						continue;
					}
				}
				break;
			} catch (SQLException e) {
				e.printStackTrace();
				markClosed();
			}
		}
		closeTransport();
	}

	public MessageSession(final Transport transport) throws SQLException {
		this.transport = transport;
	}

	/**
	 * Must finish before run(). Both sides use a 30000 ms timeout for the exchange and 3000 ms
	 * afterwards. The server checks the peer's header and version, then replies in one message
	 * with header, version and a new session id. The client sends first, checks the server's
	 * header and version, and takes the id that follows. A mismatch throws, naming a port and
	 * address.
	 */
	protected void handshake() throws SQLException {
		try {
			SerialBuffer msg = new SerialBuffer(Protocol.HEADER_BYTES.length + Protocol.VERSION_BYTES.length);
			msg.write(Protocol.HEADER_BYTES);
			msg.write(Protocol.VERSION_BYTES);
			if (isServer()) {
				transport.setSoTimeout(30000);
				readFully(buffer.getBuffer(), 0, Protocol.HEADER_BYTES.length);
				// Any result other than 0 from firstMismatch is treated as a mismatch.
				if (ArrayUtil.firstMismatch(buffer.getBuffer(), 0, Protocol.HEADER_BYTES) != 0) {
					throw SQLState.SQLException(
							"Failed to find out expectable remote client to port " + transport.getLocalPort() + "of "
									+ transport.getLocalAddress() + ".",
							655616);
				}
				readFully(buffer.getBuffer(), Protocol.HEADER_BYTES.length, Protocol.VERSION_BYTES.length);
				if (ArrayUtil.firstMismatch(buffer.getBuffer(), Protocol.HEADER_BYTES.length,
						Protocol.VERSION_BYTES) != 0) {
					throw SQLState.SQLException("A remote client without expectable version to port "
							+ transport.getLocalPort() + " of " + transport.getLocalAddress() + ".",
							655616);
				}
				sessionId = nextSessionId();
				// The id is appended after the header and version already in msg, so all three go
				// out together.
				msg.write(ByteCodec.intToBytes(sessionId), 0, 4);
				sendMessage(msg.getBuffer(), 0, msg.size());
				transport.setSoTimeout(3000);
			} else {
				transport.setSoTimeout(30000);
				sendMessage(msg.getBuffer(), 0, msg.size());
				readFully(buffer.getBuffer(), 0, Protocol.HEADER_BYTES.length);
				if (ArrayUtil.firstMismatch(buffer.getBuffer(), 0, Protocol.HEADER_BYTES) != 0) {
					throw SQLState.SQLException(
							"Failed to find out expectable remote server on port " + transport.getRemotePort() + " of "
									+ transport.getRemoteAddress() + ".",
							655616);
				}
				readFully(buffer.getBuffer(), Protocol.HEADER_BYTES.length, Protocol.VERSION_BYTES.length);
				if (ArrayUtil.firstMismatch(buffer.getBuffer(), Protocol.HEADER_BYTES.length,
						Protocol.VERSION_BYTES) != 0) {
					throw SQLState.SQLException("A remote server without expectable version on port "
							+ transport.getRemotePort() + "of " + transport.getRemoteAddress() + ".",
							655616);
				}
				int offset = Protocol.HEADER_BYTES.length + Protocol.VERSION_BYTES.length;
				readFully(buffer.getBuffer(), offset, 4);
				// The 4 bytes after the header and version carry the id the server assigned.
				this.sessionId = ByteCodec.readIntBE(buffer.getBuffer(), offset, 4);
				transport.setSoTimeout(3000);
			}
		} catch (IOException e) {
			if (isServer()) {
				throw SQLState.SQLException("Failed to get request from  remote client: " + e, 655616);
			} else {
				throw SQLState.SQLException("Failed to get response from  remote server: " + e, 655616);
			}
		}
	}

}
