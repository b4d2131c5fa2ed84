package com.dorlafen.config;

import java.util.Vector;

/**
 * The registry of the connections the drivers of one JVM open, and the settings they share. The
 * single instance comes from DorlafenDriver.getContext(); an application may change the settings
 * before it connects. Each connection passes its events here.
 */
public class ConnectionUrl {

	/**
	 * When set, folders below a catalog folder are not listed as catalogs of their own.
	 */
	public volatile boolean skipNestedFolders;

	/**
	 * Connections validated (event 200) and not yet closed (event 201).
	 */
	private final Vector connections = new Vector();

	/**
	 * Event 200 adds the source connection, 201 removes it; other events (statements, cursors)
	 * change nothing here.
	 */
	public void dispatch(int eventId, Object source) {
		switch (eventId) {
		case 200:
			if (!connections.contains(source))
				connections.addElement(source);
			break;
		case 201:
			connections.removeElement(source);
			break;
		default:
			break;
		}
	}

	/**
	 * Number of open connections registered here.
	 */
	public int getConnectionCount() {
		return connections.size();
	}
}
