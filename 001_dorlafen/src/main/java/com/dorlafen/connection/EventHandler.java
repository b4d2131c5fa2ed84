/*
 * Defines the event codes and the one callback by which pool members pass lifecycle events up to
 * their owner. Session2 and SessionPool each update their own lists for some codes and then
 * forward the same code to their owner.
 */
package com.dorlafen.connection;

import java.sql.SQLException;

public interface EventHandler {
	
	/**
	 * Every code lies within EVENT_MIN..EVENT_MAX. Each success code has a failure twin that is
	 * its negation, e.g. EVENT_ADD 200 and EVENT_ADD_FAILED -200.
	 */
	public static final int EVENT_MAX = 999;

	public static final int EVENT_MIN = -999;

	public static final int EVENT_START = 100;

	public static final int EVENT_START_FAILED = -100;

	public static final int EVENT_CLEAR = 101;

	public static final int EVENT_CLEAR_FAILED = -101;

	public static final int EVENT_STOP = 102;

	public static final int EVENT_STOP_FAILED = -102;

	public static final int EVENT_PAUSE = 103;

	public static final int EVENT_PAUSE_FAILED = -103;

	public static final int EVENT_RESUME = 104;

	public static final int EVENT_RESUME_FAILED = -104;

	public static final int EVENT_ADD = 200;

	public static final int EVENT_ADD_FAILED = -200;

	public static final int EVENT_REMOVE = 201;

	public static final int EVENT_REMOVE_FAILED = -201;

	public static final int EVENT_CLOSE = 202;

	public static final int EVENT_CLOSE_FAILED = -202;

	public static final int EVENT_RELEASE = 203;

	public static final int EVENT_RELEASE_FAILED = -203;

	public static final int EVENT_ATTACH = 300;

	public static final int EVENT_ATTACH_FAILED = -300;

	public static final int EVENT_DETACH = 301;

	public static final int EVENT_DETACH_FAILED = -301;

	/**
	 * Passes an event upwards in the logical hierarchy.
	 * 
	 * @param eventId
	 *            Enumerated id (normally positive) identifying the event to handle.
	 * @param source
	 *            Optional member involved in the operation.
	 */
	void handleEvent(final int eventId, final PoolMember source) throws SQLException;
}
