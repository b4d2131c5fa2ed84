package com.dorlafen.transfer;

import com.dorlafen.storage.ConnectionUrl;
import com.dorlafen.storage.Session;

/**
 * A file on a server reached by URL (scheme://user:password@host:port/path). The pooled
 * connection to the server (RemoteOperation) is shared by all files with the same host, port,
 * user and password; the path is relative to the user's login folder.
 */
public abstract class RemoteFile extends DatabaseFile {

	/** Server, port, user, password and path of the file. */
	public final ConnectionUrl location;

	protected final Session options;

	protected RemoteFile(ConnectionUrl location, Session options) {
		this.location = location;
		this.options = options;
	}

	public Session getOptions() {
		return options;
	}

	/** The last segment of the path, or "" for the login folder. */
	public String getName() {
		String p = location.path;
		if (p == null)
			return "";
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** The URL without user and password, for messages. */
	public String getPath() {
		StringBuffer sb = new StringBuffer();
		if (location.scheme != null)
			sb.append(location.scheme).append("://");
		sb.append(location.host);
		if (location.port > 0)
			sb.append(':').append(location.port);
		if (location.path != null)
			sb.append('/').append(location.path);
		return sb.toString();
	}

	/** The full URL: the same file reached as two users gives two keys. */
	public String getKey() {
		return location.getUrl();
	}

	/** The location of the entry at path (relative to the login folder) on the same server. */
	protected ConnectionUrl locationOf(String path) {
		ConnectionUrl u = new ConnectionUrl(location.schemeType, location.getUrl());
		u.path = (path == null || path.length() == 0) ? null : path;
		return u;
	}
}
