/*
 * Keeps the sessions of one pool in a Vector, tracks a lifecycle state of new, running, sleeping
 * or stopped, and forwards every event it receives to its owner. A pool whose settings have no
 * host counts as standalone: it runs from construction, and start and stop return without acting.
 * stop and closeIdle close sessions one by one, chain failures with setNextException and throw the
 * first only after all were tried. findConnection prunes closed sessions while it searches.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.Clock;
import com.dorlafen.global.PropertyUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

/**
 * remote or local session pool.
 * 
 */
public class SessionPool extends BasePool implements ConnectionInfo, Event {

	private int id;
	protected ConnectionInfo owner;
	private SQLException lastError;
	private Vector children = new Vector();
	protected PropertyUtil settings;
	private long createdTime;
	private int type = -1;
	protected int state = STATE_NEW;
	public static final int STATE_NEW = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_SLEEPING = 2;
	public static final int STATE_STOPPED = 3;

	public int getId() {
		return id;
	}

	public void setId(int item) {
		this.id = item;
	}

	public ConnectionInfo getOwner() {
		return owner;
	}

	public SessionPool getPool() {
		return this;
	}

	public SQLException getLastError() {
		return lastError;
	}

	public void setLastError(SQLException value) {
		this.lastError = value;
	}

	public PropertyUtil getSettings() {
		return settings;
	}

	public SessionPool(int id, int type, int state, PropertyUtil settings,
			ConnectionInfo server, String name, boolean started, boolean fromDb,
			String filename) {
		super(name, started, fromDb, filename);
		this.id = id;
		setType(type);
		this.state = state;
		this.settings = settings;
		this.owner = server;
		// a standalone pool is running at once
		if (isStandalone()) {
			// A standalone pool ignores the given state and starts as running; when built as
			// started it is also marked unmodified.
			this.state = STATE_RUNNING;
			if (started) {
				this.setModified(false);
			}
		}
	}

	/**
	 * dispatch event data to the owner
	 * 
	 * @param eventId
	 *            event type
	 * @param source
	 *            who made the event
	 * @throws SQLException
	 */
	public void dispatch(int eventId, Event source) throws SQLException {
		// With no owner the event is dropped and children is left unchanged. Otherwise 200 adds,
		// 201 removes, 100 sets the created time and 101 clears the list, and every code is then
		// forwarded.
		if (owner != null) {
			// addChild/removeChild
			switch (eventId) {
			case 200:
				children.addElement(source);
				break;
			case 201:
				children.removeElement(source);
				break;
			case 100:
				// update
				setCreated(Clock.now());
				break;
			case 101:
				children.removeAllElements();
				break;
			}
			// update connection
			owner.dispatch(eventId, source);
		}
	}

	public String getName() {
		return settings.name;
	}

	public String getUrl() {
		return settings.url;
	}

	protected int getMode() {
		return settings.mode;
	}

	public String toString() {
		return getUrl();
	}

	public boolean isStandalone() {
		return settings.host == null;
	}

	public boolean isActive() throws SQLException {
		// STATE_NEW and STATE_STOPPED both count as inactive.
		return state == STATE_RUNNING || state == STATE_SLEEPING;
	}

	public void start() throws SQLException {
		if (isStandalone()) {
			return;
		}
		state = STATE_RUNNING;
		if (owner != null) {
			// Sends 100 straight to the owner, so start does not set this pool's own created time.
			owner.dispatch(100, this);
		}
	}

	protected void closeIdle() throws SQLException {
		// only for mode=1.
		if (settings.mode != 1) {
			// Sessions of any other mode stay open however long they idle.
			return;
		}
		SQLException ex = null;
		synchronized (children) {
			for (int i = children.size() - 1; i >= 0; i--) {
				AbstractSession conn = (AbstractSession) children.elementAt(i);
				try {
					// idle timed out
					long n = Clock.millis(2)
							- conn.getLastUsed();
					// Compared against each session's own idleTimeout, in the units
					// Clock.millis(2) returns. Closed sessions stay in children until
					// findConnection or a removal event drops them.
					if (n > conn.settings.idleTimeout) {
						conn.close();
					}
				} catch (SQLException e) {
					// Collecting the error instead of throwing lets every remaining session still
					// be checked; later failures are chained onto the first.
					if (ex == null) {
						ex = e;
					} else {
						ex.setNextException(e);
					}
				}
			}
		}
		if (ex != null) {
			throw ex;
		}
	}

	public void stop() throws SQLException {
		// standalone pool will not close all sessions
		if (isStandalone()) {
			return;
		}
		this.state = STATE_STOPPED;
		// close all sessions
		SQLException ex = null;
		synchronized (children) {
			try {
				// The finally clause empties children whether or not a close failed.
				for (int i = children.size() - 1; i >= 0; --i) {
					AbstractSession session = (AbstractSession) children
							.elementAt(i);
					try {
						// disconnect
						session.close();
					} catch (SQLException e) {
						if (ex == null) {
							ex = e;
						} else {
							ex.setNextException(e);
						}
					}
				}
			} finally {
				// clear children here.
				children.removeAllElements();
			}
		}
		// When any close failed the error is thrown here, and the 101 event below is not sent.
		if (ex != null) {
			throw ex;
		}
		if (owner != null) {
			// Goes through this pool's own dispatch, which clears children again and forwards 101
			// to the owner.
			dispatch(101, this);
		}
	}

	public void setCreated(long created) {
		this.createdTime = created;
	}

	public Date getCreatedDate() {
		return new Date(createdTime);
	}

	public int getType() {
		return type;
	}

	public void setType(int value) {
		type = value;
	}

	public int getState() {
		return state;
	}

	public String getStateName() throws SQLException {
		String name = "UNKNOWN";
		// Any state other than running or sleeping reads as STOPPED, including a new pool.
		if (!isActive()) {
			name = "STOPPED";
		} else {
			switch (state) {
			case STATE_RUNNING:
				name = "RUNNING";
				break;
			case STATE_SLEEPING:
				name = "SLEEPING";
				break;
			}
		}
		return name;
	}

	public void setState(int value) {
		state = value;
	}

	public Vector getChildrenSnapshot() {
		Vector result = new Vector();
		addChildrenTo(result);
		return result;
	}

	public void addChildrenTo(Vector dest) {
		synchronized (children) {
			for (int i = 0; i < children.size(); i++) {
				dest.addElement(children.elementAt(i));
			}
		}
	}

	public synchronized int[] getConnectionIds() {
		// The array is sized under the children lock, so its length matches the list while the ids
		// are read.
		synchronized (children) {
			int[] ids = new int[children.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = ((AbstractSession) children.get(i)).getId();
			}
			return ids;
		}
	}

	public AbstractSession findConnection(int item) {
		synchronized (children) {
			// The backward walk keeps indices valid while closed sessions are removed. If isClosed
			// throws, the session is kept and still matched by id.
			for (int i = children.size() - 1; i >= 0; i--) {
				AbstractSession session = (AbstractSession) children
						.elementAt(i);
				try {
					if (session.isClosed()) {
						// orphans
						children.removeElementAt(i);
						continue;
					}
				} catch (SQLException e) {
				}
				if (session.getId() == item) {
					return session;
				}
			}
		}
		return null;
	}

	public Vector getConnections() {
		Vector result = new Vector();
		collectSessionsInto(result);
		return result;
	}

	/*
	 * lets every child session collect into dest.
	 */
	public void collectSessionsInto(Vector dest) {
		// Each session adds its own items through collectInto, all while the children lock is
		// held.
		synchronized (children) {
			for (int i = 0; i < children.size(); i++) {
				((AbstractSession) children.elementAt(i)).collectInto(dest);
			}
		}
	}

}
