/*
 * Runs a background loop that drains queued messages into a FrameSink's session. enqueue puts
 * type-1 messages on an urgent queue. Every other message is keyed by its flags and sequence: the
 * key goes on a normal queue and the message into a pending map, and the loop is then woken
 * through the pendingMessages monitor. run sends every urgent message first, then normal ones
 * taken from the tail while no urgent message waits, encoding each through sendRequest and closing
 * each batch with releaseResult. setTarget must be called before anything is sent, and it also
 * restarts the window that pauses sending.
 */
package com.dorlafen.db.async;

import com.dorlafen.connection.FrameSink;
import com.dorlafen.connection.IntPairKey;
import com.dorlafen.connection.Message;
import com.dorlafen.connection.MessageSession;
import com.dorlafen.global.ArrayRecordList;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.SerialBuffer;

import java.sql.SQLException;

public class RequestSender implements Runnable {
	private transient SessionBase session;
	private FrameSink target;
	public static final int LAG_WINDOW = 500;
	/**
	 * flushedSequence is the value of sequence at the last setTarget; run stops sending once
	 * sequence has moved more than 500 past it.
	 */
	private int flushedSequence, sequence;
	private ArrayRecordList urgentQueue, normalQueue;
	private BaseCache pendingMessages;
	private SerialBuffer buffer;
	private int waitTimeout;

	public RequestSender(SessionBase session) {
		super();
		this.urgentQueue = new ArrayRecordList();
		this.normalQueue = new ArrayRecordList();
		this.pendingMessages = new BaseCache();
		this.buffer = new SerialBuffer(1024);
		this.waitTimeout = 800;
		this.session = session;
	}

	public void setTarget(FrameSink target) {
		this.target = target;
		flushedSequence = sequence;
	}

	/**
	 * Keeps the counter positive: at Integer.MAX_VALUE it resets to 0, so the next value returned
	 * is 1 instead of overflowing.
	 */
	protected int nextSequence() {
		if (sequence == Integer.MAX_VALUE)
			sequence = 0;
		return ++sequence;
	}

	public boolean enqueue(Message message) {
		boolean found = false;
		if (message.type == 1) {
			synchronized (urgentQueue) {
				urgentQueue.add(message);
			}
		} else {
			IntPairKey intpairkey = new IntPairKey(
					message.flags, message.sequence);
			synchronized (normalQueue) {
				normalQueue.add(intpairkey);
			}
			// Returns true when the pending map's put returned a non-null value for this key.
			found = pendingMessages.put(intpairkey, message) != null;
		}
		// Notifying on the monitor run waits on cuts short its 100 ms and 2 s waits.
		synchronized (pendingMessages) {
			pendingMessages.notify();
		}
		return found;
	}

	// Sends the current queue size, flushes and hands the session back to the sink.
	private MessageSession releaseResult(FrameSink framesink,
			MessageSession messagesession) {
		// Returns null after handing the session over, so the next sendRequest fetches a fresh
		// session from the target; a failed flush is ignored and the session is still handed back.
		if (messagesession != null) {
			try {
				MessageSession messagesession1 = sendRequest(
						messagesession,
						new Message(264, new Integer(urgentQueue
								.size()
								+ normalQueue.size())));
				messagesession1.flush();
			} catch (SQLException e) {
			}
			framesink.setSession(messagesession);
			messagesession = null;
		}
		return messagesession;
	}

	private MessageSession sendRequest(MessageSession messagesession,
			Message message) {
		try {
			// The frame carries the negated next sequence, for example -7 when sequence was 6, and
			// is encoded into the shared buffer before being queued.
			Message
					.writeMessage(
							target.getBuffer(),
							0 - nextSequence(),
							message.sequence, message.payload,
							buffer,
							session.getOptions());
			// A session is taken from the target only on the first send of a batch and is reused
			// until releaseResult hands it back.
			if (messagesession == null)
				messagesession = target.getSession();
			messagesession
					.queueFrame(
							message.type,
							message.flags,
							message.sequence,
							buffer
									.getBuffer(),
							0, buffer.size());
		} catch (SQLException e) {
		}
		return messagesession;
	}

	public void setWaitTimeout(int waitTimeout) {
		// Caps the timeout at 300000 ms; zero leaves the current value, 800 ms by default,
		// unchanged.
		if (waitTimeout > 300000)
			waitTimeout = 0x493e0;
		if (waitTimeout != 0)
			this.waitTimeout = waitTimeout;
	}

	public void run() {
		IntPairKey lastKey = null;
		do {
			try {
				// A closed session, or an SQLException while checking, ends the thread.
				if (session.isClosed())
					break;
			} catch (SQLException e) {
				break;
			}
			FrameSink framesink = target;
			// With no sink, or with more than 500 sequence numbers used since setTarget, the loop
			// sleeps 300 ms and checks again.
			if ((framesink == null)
					|| (flushedSequence < sequence - 500)) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException interruptedexception) {
				}
				continue;
			}
			MessageSession messagesession = null;
			// Urgent messages are taken with removeFirst, so they go out in the order they were
			// queued.
			while (urgentQueue.size() > 0) {
				Message urgent = null;
				synchronized (urgentQueue) {
					if (urgentQueue.size() > 0)
						urgent = (Message) urgentQueue
								.removeFirst();
				}
				if (urgent != null)
					messagesession = sendRequest(
							messagesession, urgent);
			}
			// Normal keys are taken with removeLast, and this loop yields to urgent work as soon
			// as an urgent message arrives.
			while ((normalQueue.size() > 0) && (urgentQueue.size() == 0)) {
				IntPairKey key = null;
				synchronized (normalQueue) {
					if (normalQueue.size() > 0)
						key = (IntPairKey) normalQueue
								.removeLast();
				}
				// Same key as the last one sent: flush and wait while it stays the newest queued key.
				if ((key != null) && (key.equals(lastKey)))
					if (pendingMessages.lookup(key) != null) {
						messagesession = releaseResult(
								framesink, messagesession);
						// i counts waited milliseconds in 100 ms steps; with the default 800 the
						// key is held back for at most eight waits.
						int i = 0;
						IntPairKey newest;
						do {
							if (i >= waitTimeout)
								break;
							synchronized (pendingMessages) {
								try {
									pendingMessages.wait(100L);
									i += 100;
								} catch (InterruptedException e) {
								}
							}
							// The wait ends early once a different key, or none, is last in the
							// queue.
							newest = null;
							synchronized (normalQueue) {
								if (normalQueue.size() > 0)
									newest = (IntPairKey) normalQueue
											.get(normalQueue
													.size() - 1);
							}
						} while (key
								.equals(newest));
					}
				if (key != null) {
					// Only a key that still has a stored message produces a frame and becomes
					// lastKey.
					Message message = (Message) pendingMessages
							.take(key);
					if (message != null) {
						messagesession = sendRequest(
								messagesession, message);
						lastKey = key;
					}
				}
			}
			releaseResult(framesink, messagesession);
			// Before the next pass, waits up to 2 s for an enqueue notification when either queue
			// is empty.
			if ((urgentQueue.size() == 0)
					|| (normalQueue.size() == 0)) {
				synchronized (pendingMessages) {
					try {
						pendingMessages.wait(2000L);
					} catch (InterruptedException interruptedexception1) {
					}
				}
			}
		} while (true);
	}
}
