package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Creates the value ObjectPool stores under a key the first time it is asked for (or when the
 * cached one was dropped). old is what the key held before (a plain cached value or null).
 */
public interface ObjectFactory {

	Object create(String key, int mask, Object creator, int priority, Session session, Object old)
			throws SQLException;
}
