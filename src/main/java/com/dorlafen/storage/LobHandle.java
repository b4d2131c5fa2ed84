package com.dorlafen.storage;

import com.dorlafen.global.EvalContext;

import java.io.File;

/**
 * Base of the files reached by url rather than on the local disk (RemoteFile for SFTP, HTTP(S)
 * and FTP, SmbFileObject for SMB): the kind of url, the evaluation context the file was found
 * with and the connection's settings. No local file stands behind it (getFile() is null).
 * <p>
 * Kinds of url (urlKind): 1 the in-memory namespace "_memory_", 2 "sftp://" (JSch), 3 "http://"
 * and 4 "https://" (read through URLConnection), 5 "ftp://", 6 "smb://" (jcifs); 0 is a path of
 * the local file system or, under a parent, a name relative to it. Kinds 7 and 8 are handled as
 * FTP too; no caller shows which url prefixes give them.
 */
public abstract class LobHandle extends FileNode {

	private static final String[] PREFIXES = { null, "_memory_", "sftp://", "http://", "https://", "ftp://",
			"smb://" };

	/** The kind of url (see urlKind). */
	protected final int urlType;

	/** The evaluation context the file was found with. */
	protected EvalContext context;

	private final Session session;

	protected LobHandle(int urlType, EvalContext context, Session session) {
		super("");
		this.urlType = urlType;
		this.context = context;
		this.session = session;
	}

	/**
	 * The kind of url (see the class comment) from its prefix, in any case: "_memory_" counts
	 * alone or followed by a separator; "sftp://h/d" gives 2, "HTTPS://h" 4, "ftp://h" 5,
	 * "smb://h/s" 6, and "c:/data" or "data/t.dbf" 0.
	 */
	public static int urlKind(String url) {
		if (url == null)
			return 0;
		if (MemoryFile.isMemoryPath(url))
			return 1;
		for (int kind = 2; kind < PREFIXES.length; kind++)
			if (url.regionMatches(true, 0, PREFIXES[kind], 0, PREFIXES[kind].length()))
				return kind;
		return 0;
	}

	/** The settings of the connection the file belongs to. */
	public Session getOwnerSession() {
		return session;
	}

	public Session getExecutionState() {
		return session;
	}

	public Session getOptions() {
		return session;
	}

	public File getFile() {
		return null;
	}
}
