/*
 * Keeps a list of Session2 channels and a lifecycle state for one configured service. Sessions
 * report through handleEvent, which adjusts the channel list for start, clear, add and remove
 * events and then forwards each event to the parent; with no parent, events are ignored. start()
 * and stop() change the state and notify the parent. closeIdleChannels() closes long-idle channels
 * on TCP servers. Every walk over the list synchronizes on it.
 */
package com.dorlafen.connection;

import com.dorlafen.global.Clock;

import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

public class SessionPool extends ServiceDefinition implements EventHandler, PoolMember {

	private int id;

	protected EventHandler parent;

	private Exception exception;

	private Vector channels = new Vector();

	protected ConnectionSettings settings;

	private long created;

	private int poolSize = -1;

	/**
	 * Starting value only; the constructor replaces it, and persistent pools are forced to
	 * STATE_RUNNING.
	 */
	protected int state = SessionPool.STATE_STOPPED;

	public static final int STATE_STOPPED = 0;

	public static final int STATE_RUNNING = 1;

	public static final int STATE_SLEEPING = 2;

	public static final int STATE_CLOSED = 3;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		// Also records the id under the "id" property so it appears with the service's other
		// properties.
		putProperty("id", new Integer(id));
		this.id = id;
	}

	public EventHandler getParentHandler() {
		return this.parent;
	}

	@Override
	public SessionPool getPool() {
		return this;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception val) {
		this.exception = val;
	}

	public ConnectionSettings getSettings() {
		return settings;
	}

	/**
	 * Is the configuration persistent?
	 * <p>
	 * Persistent pools are marked running on creation, do not start automatically,
	 * and ignore <TT>start()</TT> and <TT>stop()</TT>.
	 */
	public boolean isPersistent() {
		return settings.embedded;
	}

	public SessionPool(int id, int poolSize, int state, ConnectionSettings settings, EventHandler parent, String name,
			boolean autoStart, boolean autoCorrect, String schemaLocation) {

		super(name, autoStart, autoCorrect, schemaLocation);
		this.id = id;
		this.setPoolSize(poolSize);
		this.state = state;
		this.settings = settings;
		this.parent = parent;
		// A persistent pool is marked running at once and has auto-start switched off, since
		// start() and stop() do nothing for it.
		if (isPersistent()) {
			this.state = SessionPool.STATE_RUNNING;
			if (autoStart) {
				setAutoStart(false);
			}
		}
	}

	public void handleEvent(int eventId, PoolMember rec) throws SQLException {
		// Without a parent, nothing happens: neither the list updates nor the forwarding.
		if (parent != null) {
			switch (eventId) {
			case EVENT_START:
				// / Records the start time.
				this.setCreated(Clock.timestamp());
				break;
			case EVENT_CLEAR:
				// / Removes all channels.
				channels.removeAllElements();
				break;
			case EVENT_ADD:
				// / Adds the channel, unless it is pinned and already listed.
				if (!((Session2) rec).isPinned() || channels.indexOf(rec) < 0)
					channels.addElement(rec);
				break;
			case EVENT_REMOVE:
				// / Removes the channel, unless it is pinned.
				if (!((Session2) rec).isPinned())
					channels.removeElement(rec);
			default:
			}
			// Every event code, including those not handled above, reaches the parent.
			parent.handleEvent(eventId, rec);
		}
	}

	public String getUrl() {
		return settings.database;
	}

	public boolean allowsName(String name) {
		return false;
	}

	public boolean allowsAddress(String address) {
		return false;
	}

	public String getDisplayName() {
		return settings.url;
	}

	protected int getIdleLimit() {
		return settings.serverType;
	}

	public String toString() {
		return getDisplayName();
	}

	public boolean isActive() throws SQLException {
		return state == SessionPool.STATE_RUNNING || state == SessionPool.STATE_SLEEPING;
	}

	/**
	 * Start the pool.
	 *
	 * @exception SQLException
	 *                If an SQL exception should occur.
	 */
	public void start() throws SQLException {
		// Sends EVENT_START straight to the parent rather than through this pool's handleEvent, so
		// this pool's created time is not set here.
		if (!isPersistent()) {
			state = SessionPool.STATE_RUNNING;
			if (parent != null) {
				parent.handleEvent(EVENT_START, this);
			}
		}
	}

	/**
	 * Close idle channels, as required.
	 *
	 * @exception SQLException
	 *                If one or more channels fail to close; the exceptions are
	 *                chained.
	 */
	protected void closeIdleChannels() throws SQLException {
		// Walks backwards, closing each channel whose idle time exceeds its own maxIdleTime, both
		// measured with Clock.timestamp(2). A failed close does not stop the loop: the first
		// SQLException collects the later ones through setNextException and is thrown at the end.
		// Closed channels stay in the list here.
		if (settings.serverType == Protocol.TYPE_TCP_SERVER) {
			SQLException exceptions = null;
			synchronized (channels) {
				for (int i = channels.size() - 1; i >= 0; i--) {
					Session2 conn = (Session2) channels.elementAt(i);
					try {
						if (Clock.timestamp(2) - conn.getLastActive() > conn.settings.maxIdleTime) {
							conn.close();
						}
					} catch (SQLException e) {
						if (exceptions == null) {
							exceptions = e;
						} else {
							exceptions.setNextException(e);
						}
					}
				}
			}

			if (exceptions != null) {
				throw exceptions;
			}
		}
	}

	/**
	 * Stop the pool and close all of its channels.
	 *
	 * @exception SQLException
	 *                If an SQL exception should occur.
	 */
	public void stop() throws SQLException {
		if (!isPersistent()) {
			// The state becomes STATE_CLOSED before any channel is closed, and the finally block
			// empties the list even if a close throws.
			this.state = SessionPool.STATE_CLOSED;
			SQLException exceptions = null;
			synchronized (channels) {
				try {
					for (int i = channels.size() - 1; i >= 0; i--) {
						Session2 conn = (Session2) channels.elementAt(i);
						try {
							conn.close();
						} catch (SQLException e) {
							if (exceptions == null) {
								exceptions = e;
							} else {
								exceptions.setNextException(e);
							}
						}
					}
				} finally {
					channels.removeAllElements();
				}
			}
			if (exceptions != null) {
				// A failed close means the parent never receives EVENT_CLEAR.
				throw exceptions;
			}
			// / Pass the cleared state on to the parent.
			if (parent != null) {
				// Goes through this pool's handleEvent, which clears the already empty list again
				// and forwards EVENT_CLEAR.
				this.handleEvent(EVENT_CLEAR, this);
			}
		}
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public Date getCreated() {
		return new Date(this.created);
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int val) {
		this.poolSize = val;
	}

	public int getState() {
		return state;
	}

	public String getStateName() throws SQLException {
		String result = "UNKNOWN";
		// STATE_STOPPED and STATE_CLOSED both report as "STOPPED".
		if (!isActive()) {
			result = "STOPPED";
		} else {
			switch (state) {
			case SessionPool.STATE_RUNNING:
				result = "RUNNING";
				break;
			case SessionPool.STATE_SLEEPING:
				result = "SLEEPING";
				break;
			}

		}
		return result;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Vector getChannels() {
		Vector result = new Vector();
		collectChannels(result);
		return result;
	}

	public void collectChannels(Vector result) {
		synchronized (channels) {
			for (int i = 0; i < channels.size(); i++) {
				result.addElement(channels.elementAt(i));
			}
		}
	}

	/**
	 * Locks both the pool and the list, so the array size matches the entries copied.
	 */
	public synchronized int[] getChannelIds() {
		int result[];
		synchronized (channels) {
			result = new int[channels.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = ((Session2) channels.get(i)).getId();
			}
		}
		return result;
	}

	/**
	 * Searches from the end, so if two channels share an id, the later one is returned.
	 */
	public Session2 findChannel(int id) {
		synchronized (channels) {
			for (int i = channels.size() - 1; i >= 0; i--) {
				Session2 channel = (Session2) channels.elementAt(i);
				if (channel.getId() == id) {
					return channel;
				}
			}
			return null;
		}
	}

	public Vector getAllChannels() {
		Vector result = new Vector();
		collectAllChannels(result);
		return result;
	}

	/**
	 * Each channel adds its own nodes, so the result holds whatever collectNodes reports rather
	 * than the channels themselves.
	 */
	public void collectAllChannels(Vector result) {
		synchronized (channels) {
			for (int i = 0; i < channels.size(); i++) {
				((Session2) channels.elementAt(i)).collectNodes(result);
			}
		}
	}

}
