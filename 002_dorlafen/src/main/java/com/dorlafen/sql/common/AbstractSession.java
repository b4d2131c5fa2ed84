/*
 * Holds the common state of one database session: an id, the owning pool or server, the child
 * statements it has issued, its settings, timestamps, a status and a label. Events reach dispatch,
 * which updates the child list or the timestamps and then forwards the same event to the owner, so
 * the owner sees every event its sessions see. Subclasses supply isClosed, close and collectInto.
 * getIdleState and the child lookups depend on those methods, and getIdleState also depends on
 * touch keeping the last-used time current.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.Clock;
import com.dorlafen.global.PropertyUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * 网络连接对象，
 *
 */
public abstract class AbstractSession implements ConnectionInfo, Event {

	// counter
	private final static transient Object idLock = new Object();
	/**
	 * Seeded from the clock and masked with 0x7FFFFFFF, so the counter starts non-negative.
	 */
	private static transient int idCounter = (int) Clock.now() & 0x7FFFFFFF;

	private int id;
	protected ConnectionInfo owner;
	protected Vector children = new Vector();
	protected PropertyUtil settings;
	private long createdTime;
	private int status = -1;
	private long lastUsedTime;
	private String label;

	private static int nextId() {
		synchronized (idLock) {
			// The counter wraps before it is incremented, so ids stay in the range 1 to
			// Integer.MAX_VALUE and never go negative. All of this happens under idLock, so two
			// threads cannot receive the same value within one cycle.
			if (idCounter == Integer.MAX_VALUE) {
				idCounter = 0;
			}
			idCounter++;
			return idCounter;
		}
	}

	public int getId() {
		return id;
	}

	public SessionPool getPool() {
		return owner instanceof SessionPool ? (SessionPool) owner : null;
	}

	public void setOwner(SessionPool pool) {
		owner = pool;
	}

	public Statement2 findChild(int id) {
		synchronized (children) {
			// Walks backward so that removing a dropped statement does not shift the entries still
			// to be visited; each lookup therefore also prunes dropped entries.
			for (int i = children.size() - 1; i >= 0; --i) {
				Statement2 s = (Statement2) children.elementAt(i);
				if (s.isDropped()) {
					children.removeElementAt(i);
				} else if (s.getId() == id) {
					return s;
				}
			}
			return null;
		}
	}

	public void dispatch(int eventId, Event source) throws SQLException {
		// With no owner the event is ignored entirely, including the child-list updates.
		if (owner != null) {
			// addChild/removeChild
			switch (eventId) {
			case 300:
				children.addElement(source);
				break;
			case 301:
				children.removeElement(source);
				break;
			case 200:
				// update
				setTimes(Clock.now());
				break;
			case 201:
				children.removeAllElements();
				break;
			}
			// update connection
			owner.dispatch(eventId, source);
		}
	}

	public Calendar getCalendar() {
		return settings.calendar;
	}

	protected AbstractSession(PropertyUtil settings, ConnectionInfo pool) {
		// A new session takes the next id from the shared counter and starts with
		// ValueCodec.currentThreadHash() as its status.
		this(nextId(), ValueCodec.currentThreadHash(), settings, pool);
	}

	protected AbstractSession(int id, int status, PropertyUtil settings,
			ConnectionInfo server) {
		super();
		this.id = id;
		this.setStatus(status);
		this.settings = settings;
		this.owner = server;
	}

	public String toString() {
		return describe();
	}

	public String describe() {
		String host = getHost();
		// Without a host only the database name is returned; otherwise the form is
		// //host:port/database. For example, host db1 with port 0 and database sales gives
		// //db1:8029/sales.
		if (host == null || host.length() == 0) {
			return getDatabase();
		}
		StringBuffer buf = new StringBuffer();
		buf.append("//");
		buf.append(host);
		buf.append(":");
		buf.append(getPort());
		buf.append("/");
		buf.append(getDatabase());
		return buf.toString();
	}

	public String getUser() {
		return settings.user;
	}

	public String getDatabase() {
		return settings.database;
	}

	public String getHost() {
		return settings.host == null ? "" : settings.host;
	}

	public int getPort() {
		int n = 0;
		if (settings.host != null) {
			// A port of 0 counts as unset and falls back to 8029; without a host the port is
			// reported as 0.
			n = settings.port != 0 ? settings.port : 8029;
		}
		return n;
	}

	public abstract boolean isClosed() throws SQLException;

	public abstract void close() throws SQLException;

	public void setTimes(long value) {
		// Both times are reset together, so a session that was just updated reads as freshly used.
		this.createdTime = value;
		this.lastUsedTime = createdTime;
	}

	public Date getCreated() {
		return new Date(createdTime);
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public void touch() {
		lastUsedTime = Clock.millis(2);
	}

	protected long getLastUsed() {
		return lastUsedTime;
	}

	public String getIdleState() throws SQLException {
		String idle = "unknown";
		if (isClosed()) {
			return "closed";
		} else if (settings.idleTracking) {
			// Whole seconds since the last use, truncated. Up to 2 seconds reads as running, under
			// 120 is shown in seconds and anything longer in whole minutes: 90 gives idle 90
			// seconds and 300 gives idle 5 minutes.
			long n = (Clock.millis(2) - lastUsedTime) / 1000L;
			if (n <= 2) {
				return "running";
			} else if (n < 120) {
				idle = new StringBuffer().append("idle ").append(n).append(
						" seconds").toString();
			} else {
				idle = new StringBuffer().append("idle ").append(n / 60).append(
						" minutes").toString();
			}
		} else {
			return "running";
		}
		return idle;
	}

	public String getLabel() {
		return label == null ? "" : label;
	}

	protected void setLabel(String value) {
		label = value;
	}

	public Vector getChildren() {
		// Returns a copy taken under the children lock, so callers can iterate it while events
		// change the live list.
		Vector children = new Vector();
		copyChildrenTo(children);
		return children;
	}

	public void copyChildrenTo(Vector dest) {
		synchronized (children) {
			for (int i = 0; i < children.size(); i++) {
				dest.addElement(children.elementAt(i));
			}
		}
	}

	public Vector collectAll() {
		Vector result = new Vector();
		collectInto(result);

		return result;
	}

	public abstract void collectInto(Vector dest);

}
