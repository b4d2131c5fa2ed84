package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * A pooled value that callers share by taking and giving back counts. ObjectPool reserves an
 * existing value only while it is not busy.
 */
public interface Reservable {

	/** True while the value is being closed or reloaded and cannot be handed out. */
	boolean isBusy();

	/** Take count uses on the value. */
	void reserve(int count) throws SQLException;

	/** Give back count uses; delay (ms) tells how long an unused value stays open. */
	void release(int count, int delay) throws SQLException;
}
