package com.dorlafen.storage;

/**
 * The url of a remote file (RemoteFile, SmbFileObject) as its pooled connections use it: the
 * parts of ConnectionUrl (scheme, user, password, host, port, path) under the names the remote
 * file classes read, the file's probe flags (RemoteFile's FLAG_* bits: 1 active FTP mode, 2 try
 * the path as a folder first, 8 ask the server for sizes) and the settings of the connection.
 */
public class ExecutionContext extends ConnectionUrl {

	/** RemoteFile's FLAG_* bits for this url. */
	public int flags;

	/**
	 * How credentials go with an http(s) request: 3 (http) or 4 (https, uncached) when the url
	 * names a user, else 0 (nothing is sent).
	 */
	public int authType;

	/** The path below the server's root (or the FTP login folder); "." for the root itself. */
	public String relativePath;

	/** The part of the authority before ';' (the SMB domain). */
	public String domain;

	/** The port, the part of the pool key that tells two servers of one host apart. */
	public int delimiter;

	/** What the last FTP transfer opened: 1 a file, 2 a listing (FtpClient sets it). */
	public int fileKind;

	private final Session options;

	public ExecutionContext(int urlType, String url, Session options) {
		super(urlType, url);
		this.options = options;
		this.relativePath = getPath();
		this.domain = userInfo;
		this.delimiter = port;
		this.authType = url.indexOf('@') >= 0 && (urlType == 3 || urlType == 4) ? urlType : 0;
	}

	public ExecutionContext(int urlType, String url) {
		this(urlType, url, null);
	}

	/** The settings of the connection the url was opened for (may be null). */
	public Session getOptions() {
		return options;
	}

	/** The path to name in server commands (SIZE, CWD, DELE ...): "." for the root. */
	public String getRemotePath() {
		return getPath();
	}

	/** The path of the entry called name in the folder of this url. */
	public String resolve(String name) {
		return resolvePath(name);
	}

	/** How many folders deep path goes ("a/b/c" 3, "a/../b" 1). */
	public static int depthOf(String path) {
		return normalizedDepth(path);
	}

	/** The url text, with user and password when withUser, with the query when withQuery. */
	public String buildPath(boolean withUser, boolean withQuery, boolean unused) {
		return buildUrl(withUser, withQuery);
	}
}
