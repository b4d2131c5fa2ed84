package com.dorlafen.connection;

import com.dorlafen.global.Clock;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Base for one pooled channel. Its numeric id is its identity for equals, for the pool's lookups
 * and for getChannelIds.
 */
public abstract class Session2 implements EventHandler, PoolMember {

	private static final transient Object idLock = new Object();
	private static transient int idCounter = ((int) Clock.timestamp()) & 0x7fffffff;

	/**
	 * Ids run from 1 to Integer.MAX_VALUE. The seed is masked to be non-negative, and the counter
	 * resets to 0 before it would overflow, so the next id is 1.
	 */
	private static int nextId() {
		int result;
		synchronized (idLock) {
			if (idCounter == Integer.MAX_VALUE) {
				idCounter = 0;
			}
			result = ++idCounter;
		}
		return result;
	}

	/**
	 * Drops the sign of the thread's hash code, so a hash of -42 gives 42.
	 */
	public static int currentThreadId() {
		int threadId = Thread.currentThread().hashCode();
		return threadId < 0 ? -threadId : threadId;
	}

	private int id;

	protected EventHandler owner;

	protected Vector children = new Vector();

	protected ConnectionSettings settings;

	private long timestamp;

	private int threadId = -1;

	private long lastActive;
	private String label;
	/**
	 * Pinned sessions are kept in the pool's channel list when they are removed.
	 */
	private boolean pinned;

	public int getId() {
		return this.id;
	}

	public SessionPool getPool() {
		return owner instanceof SessionPool ? (SessionPool) owner : null;
	}

	public void setPool(SessionPool owner) {
		this.owner = owner;
	}

	/**
	 * Returns the QualifiedIdentifier keyed by id from the child record; may return
	 * null if the child doesn't exist. Resolved children met on the way are
	 * dropped.
	 * 
	 * @param id
	 *            Id of the child to find
	 * @return Child record, or null
	 */
	public QualifiedIdentifier findChildById(final int id) {
		// Walks from the end so removing an element does not shift the indices still to visit.
		// Resolved entries below a match stay until a later search.
		synchronized (children) {
			for (int i = children.size() - 1; i >= 0; i--) {
				QualifiedIdentifier rec = (QualifiedIdentifier) children.elementAt(i);
				if (rec.isResolved()) {
					children.removeElementAt(i);
				} else if (rec.getId() == id) {
					return rec;
				}
			}
		}
		return null;
	}

	/**
	 * Passes an event upwards in the logical hierarchy.
	 * 
	 * @param eventId
	 *            Enumerated id (normally positive) identifying the event to handle.
	 * @param record
	 *            Optional member involved in the operation.
	 */
	public void handleEvent(int eventId, PoolMember record) throws SQLException {
		// With no owner the event is ignored entirely, including the local bookkeeping below.
		if (owner != null) {
			switch (eventId) {
			case EVENT_ADD:
				// / Updates the timestamp.
				setTime(Clock.timestamp());
				break;
			case EVENT_REMOVE:
				// / Removes all child records.
				children.removeAllElements();
				break;
			case EVENT_ATTACH:
				// / Attaches a child record; does not update the timestamp.
				children.addElement(record);
				break;
			case EVENT_DETACH:
				// / Detaches a child record; does not update the timestamp.
				children.removeElement(record);
				break;
			default:
			}
			// Local state changes before the owner sees the event, so the owner observes the
			// updated child list.
			owner.handleEvent(eventId, record);
		}
	}

	/**
	 * Get the connection settings associated with this channel.
	 * 
	 * @return The associated <TT>ConnectionSettings</TT> object.
	 */
	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	/**
	 * Get the <TT>Calendar</TT> held by the connection settings.
	 * 
	 * @return The associated <TT>Calendar</TT> object.
	 */
	public Calendar getCalendar() {
		return settings.timeZone;
	}

	protected Session2(ConnectionSettings settings, EventHandler parent) {
		this(nextId(), currentThreadId(), settings, parent);
	}

	protected Session2(int id, int threadId, ConnectionSettings settings, EventHandler parent) {
		this.id = id;
		this.setThreadId(threadId);
		this.settings = settings;
		this.owner = parent;
	}

	public String toString() {
		return getName();
	}

	/**
	 * With host "db", no port and target "x" this gives "//db:8029/x". With no host it is just the
	 * target.
	 */
	public String getName() {
		String host = getHost();
		if (host == null || host.length() == 0) {
			return getTarget();
		} else {
			return "//" + host + ":" + getPort() + "/" + getTarget();
		}
	}

	public String getProtocol() {
		return settings.protocol;
	}

	public String getTarget() {
		return settings.path;
	}

	public String getHost() {
		return settings.host == null ? "" : settings.host;
	}

	public String getExtra() {
		return "";
	}

	/**
	 * Null when no host is set. With a host but no port, the default "8029" is returned.
	 */
	public String getPort() {
		String port = null;
		if (settings.host != null) {
			port = settings.port == null ? "8029" : settings.port;
		}
		return port;
	}

	public abstract boolean isClosed() throws SQLException;

	public abstract void close() throws SQLException;

	public void setTime(long time) {
		this.timestamp = time;
		this.lastActive = time;
	}

	public Date getDate() {
		return new Date(timestamp);
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(final int threadId) {
		this.threadId = threadId;
	}

	/**
	 * Updates only lastActive; getDate still reports the time last given to setTime.
	 */
	public void touch() {
		lastActive = Clock.timestamp(2);
	}

	protected long getLastActive() {
		return lastActive;
	}

	public String getLabel() {
		return label == null ? "" : label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns a snapshot copied under the children lock; later changes to the session are not
	 * reflected in it.
	 */
	public Vector getChildren() {
		Vector result = new Vector();
		addChildrenTo(result);
		return result;
	}

	public void addChildrenTo(Vector collector) {
		synchronized (children) {
			for (int i = 0; i < children.size(); i++) {
				collector.addElement(children.elementAt(i));
			}
		}
	}

	public Vector getAllChildren() {
		Vector result = new Vector();
		collectNodes(result);
		return result;
	}

	public abstract void collectNodes(Vector collector);

	/**
	 * Only remote sessions report idle time. For example, 300 seconds since lastActive gives "idle
	 * 5 minutes", while 2 seconds or less counts as running.
	 */
	public String getStatus() throws SQLException {
		String result = "unknown";
		if (isClosed()) {
			result = "closed";
		} else if (settings.remote) {
			long idle = (Clock.timestamp(2) - lastActive) / 1000;
			if (idle <= 2) {
				result = "running";
			} else if (idle < 120) {
				result = "idle " + idle + " seconds";
			} else {
				result = "idle " + (idle / 60) + " minutes";
			}
		} else {
			result = "running";
		}
		return result;
	}

	protected boolean isPinned() {
		return pinned;
	}

	protected void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	/**
	 * A Number is matched by its intValue, so equals(Integer.valueOf(getId())) is true.
	 */
	public final boolean equals(Object obj) {
		boolean equal;
		if (obj instanceof Session2) {
			equal = id == ((Session2) obj).id;
		} else if (obj instanceof Number) {
			equal = id == ((Number) obj).intValue();
		} else {
			equal = false;
		}
		return equal;
	}

	/**
	 * Announces this session to its owner.
	 * 
	 * @exception SQLException
	 *                if the event handling fails
	 */
	public void register() throws SQLException {
		// With no owner there is no announcement and no timestamp update.
		if (owner != null) {
			handleEvent(EVENT_ADD, this);
		}
	}

}
