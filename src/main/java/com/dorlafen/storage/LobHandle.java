package com.dorlafen.storage;

import com.dorlafen.global.Clock;
import com.dorlafen.global.EvalContext;
import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.PageContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the files reached by url rather than on the local disk (RemoteFile for SFTP, HTTP(S)
 * and FTP, SmbFileObject for SMB): the kind of url, the evaluation context the file was found
 * with and the connection's settings. No local file stands behind it (getFile() is null).
 * <p>
 * Kinds of url (urlKind): 1 the in-memory namespace "_memory_", 2 "sftp://" (JSch), 3 "http://"
 * and 4 "https://" (read through URLConnection), 5 "ftp://", 6 "smb://" (jcifs); 0 is a path of
 * the local file system or, under a parent, a name relative to it. Kinds 7 and 8 are handled as
 * FTP too; no caller shows which url prefixes give them.
 * <p>
 * The content of the file is read into a buffer (getLob) the first time it is needed, through the
 * subclass's fillBuffer (or, for a file reached through a channel, createStreamCache); writes go
 * to that buffer and mark the file modified, and the subclass sends it back when the store over
 * it closes. A buffer that was not changed is read again once it is older than the connection's
 * refreshInterval. Equal files share one instance (intern), so they share the buffer too.
 */
public abstract class LobHandle extends FileNode {

	private static final String[] PREFIXES = { null, "_memory_", "sftp://", "http://", "https://", "ftp://",
			"smb://" };

	/** The instances in use, by url (see intern). */
	private static final Map<String, WeakReference<LobHandle>> interned = new HashMap<String, WeakReference<LobHandle>>();

	/** The kind of url (see urlKind). */
	protected final int urlType;

	/** The evaluation context the file was found with. */
	protected EvalContext context;

	/** The url of the file, as the pooled connections take it. */
	public ExecutionContext target;

	/** When the content or the kind was last read from the server (Clock.now()). */
	protected long lastAccess;

	private final Session session;

	private String name;

	private String extension;

	/** The content read from the server (and changed here), or null before it is first read. */
	private AbstractStream lob;

	private boolean modified;

	/** The content is reached through a channel (createStreamCache) opened to write. */
	private boolean directWrite;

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

	/**
	 * Where a url passes through an archive: the index of the '/' after the first path segment
	 * (past the server) that names an archive ("http://h/d/a.zip/t.dbf" gives the '/' before
	 * t.dbf), or -1. The archive is then opened once and the rest taken as its entry.
	 */
	protected static int splitIndex(String url) {
		if (url == null)
			return -1;
		int start = url.indexOf("://");
		start = start < 0 ? 0 : url.indexOf('/', start + 3);
		while (start >= 0) {
			int end = url.indexOf('/', start + 1);
			if (end < 0)
				return -1;
			if (FileEntry.isArchiveName(url.substring(start + 1, end)))
				return end;
			start = end;
		}
		return -1;
	}

	/**
	 * The instance already in use for the same url and options (the ftp ";mode=" and
	 * ";detectsize=" flags), else file itself (which is then kept).
	 */
	protected static LobHandle intern(LobHandle file) {
		String key = file.getUrl();
		if (key == null)
			return file;
		key = key + ';' + file.target.flags;
		synchronized (interned) {
			WeakReference<LobHandle> ref = interned.get(key);
			LobHandle old = ref == null ? null : ref.get();
			if (old != null && old.getClass() == file.getClass() && old.session == file.session)
				return old;
			if (interned.size() >= 256)
				// drop the urls whose files are gone
				for (java.util.Iterator<WeakReference<LobHandle>> it = interned.values().iterator(); it.hasNext();)
					if (it.next().get() == null)
						it.remove();
			interned.put(key, new WeakReference<LobHandle>(file));
			return file;
		}
	}

	/** Sets the name (the last segment of the url) and the extension the file was asked with. */
	protected static void initName(LobHandle file, String name, String extension, Session session) {
		file.name = name == null ? "" : name;
		file.extension = extension == null || extension.length() == 0 ? null : extension;
	}

	/** SmbFileObject's name for initName. */
	protected static void initialize(LobHandle file, String name, String extension, Session session) {
		initName(file, name, extension, session);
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

	/** The full url (with user and password, which the server needs). */
	public String getUrl() {
		return target == null ? null : target.getUrl();
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return name;
	}

	/** The extension the file was asked with, or null. */
	public String getExtension() {
		return extension;
	}

	public String getPath() {
		return getUrl();
	}

	public String getFullPath() {
		return getUrl();
	}

	public String getKey() {
		return getUrl();
	}

	/** The url without user and password, for messages. */
	public String getDisplayName() {
		return target == null ? "" : target.buildPath(false, true, false);
	}

	public String toString() {
		return getDisplayName();
	}

	/** The folder of this url (its root has none). */
	public String getDirectory() {
		String url = getUrl();
		int slash = url == null ? -1 : url.lastIndexOf('/');
		return slash < 0 ? "" : url.substring(0, slash);
	}

	/** The url's path is empty: the server's (or the share's) root. */
	public boolean isRoot() {
		return target == null || target.path == null || target.path.length() == 0;
	}

	public boolean isRootDir() {
		return isRoot();
	}

	/** file is this folder or lies below it; the walk up stops at the server's root. */
	public boolean contains(com.dorlafen.transfer.DatabaseFile file) throws SQLException {
		String key = getKey();
		for (com.dorlafen.transfer.DatabaseFile f = file; f != null; f = f instanceof LobHandle
				&& ((LobHandle) f).isRoot() ? null : f.getParent())
			if (key.equals(f.getKey()))
				return true;
		return false;
	}

	/** The url names an archive (its entries are then opened through it). */
	public boolean isArchive() {
		return name != null && FileEntry.isArchiveName(name);
	}

	/**
	 * 1 a file, 2 a folder, 4 not found, 8 not known (asked of the server by the subclass; an
	 * http(s) server is not asked).
	 */
	public abstract int detectKind() throws SQLException;

	/** The entry called path of this folder (or the url path names), asked with extension. */
	public abstract FileNode resolveChild(String path, String extension) throws SQLException;

	/** The kind the server tells (detectKind), 8 included when it can't tell. */
	public int getKind() throws SQLException {
		return detectKind();
	}

	/**
	 * Not known to be missing: a url whose kind the server can't tell (8, http) counts when it
	 * names a folder or its content can be read.
	 */
	public boolean exists() throws SQLException {
		int kind = detectKind();
		return (kind & 4) == 0 && (kind != 8 || isFolderName() || canRead());
	}

	/**
	 * Neither a folder nor missing: a url whose kind the server can't tell is a file when its
	 * content can be read; a name with no extension is a folder (as the FTP probe tries such
	 * paths first).
	 */
	public boolean isFile() throws SQLException {
		int kind = detectKind();
		return (kind & 6) == 0 && (kind != 8 || !isFolderName() && canRead());
	}

	/** The content of this url can be read (a server that can't be asked answers a read). */
	private boolean canRead() {
		try {
			return getLob(3) != null;
		} catch (SQLException e) {
			return false;
		}
	}

	public boolean isDirectory() throws SQLException {
		int kind = detectKind();
		return (kind & 2) != 0 || kind == 8 && isFolderName();
	}

	/** The url's last name has no extension ("http://host/db"), or there is none (the root). */
	private boolean isFolderName() {
		return name == null || name.indexOf('.') < 0;
	}

	/**
	 * An http(s) url (kinds 3 and 4) is read only: nothing sends a write back to it. Other remote
	 * files are not read-only from here: the server refuses what it does not allow.
	 */
	public boolean isReadOnly() {
		return urlType == 3 || urlType == 4;
	}

	public boolean isRemovable() {
		return true;
	}

	/** A file (not a folder): DELE rather than RMD removes it. */
	protected boolean isOverwrite() throws SQLException {
		return (detectKind() & 2) == 0;
	}

	/** The content was made here and not sent yet, so the file is one whatever the server says. */
	protected boolean isLocalFile() {
		return lob != null && modified;
	}

	public long length() throws SQLException {
		return getLength();
	}

	public long getLength() throws SQLException {
		return getSize();
	}

	/** The length of the content. */
	public long getSize() {
		try {
			AbstractStream data = getLob(3);
			return data == null ? 0 : data.getLength();
		} catch (SQLException e) {
			return 0;
		}
	}

	/** When the file last changed on the server (milliseconds), 0 or less when it can't tell. */
	public abstract long getLastModified();

	public long getRevision() throws SQLException {
		long t = getLastModified();
		return t < 0 ? 0L : t;
	}

	/**
	 * Makes the file on the server, empty, when it does not exist yet; true when it was made.
	 */
	public boolean createNewFile() throws SQLException {
		if (exists())
			return false;
		synchronized (this) {
			getLob(0).truncate(0);
			modified = true;
		}
		save();
		return true;
	}

	/**
	 * Sends the changed content back to the server (RemoteFile); a file whose buffer writes
	 * straight through to the server (createStreamCache) has nothing left to send.
	 */
	protected void save() throws SQLException {
		modified = false;
	}

	/** Only the kinds of url whose server can remove files say how (RemoteFile). */
	public boolean delete() throws SQLException {
		throw SQLState.SQLException("Can't delete " + getDisplayName() + " through this url.", 40960);
	}

	/** Only the kinds of url whose server can make folders say how (RemoteFile). */
	public boolean mkdirs() throws SQLException {
		throw SQLState.SQLException("Can't create folder " + getDisplayName() + " through this url.", 40960);
	}

	/**
	 * The entry path of this folder, with the url's options (RemoteFile's resolveChild;
	 * SmbFileObject names it createChild, its resolveChild gives a sibling).
	 */
	public FileNode getChild(String path) throws SQLException {
		if (this instanceof SmbFileObject)
			return ((SmbFileObject) this).createChild(path, null);
		return resolveChild(path, null);
	}

	/** A url stands for itself; a name is taken inside this folder, or beside this file. */
	public FileNode resolve(String path) throws SQLException {
		if (urlKind(path) != 0 || isDirectory())
			return getChild(path);
		return getSibling(path);
	}

	/** The file path in the folder of this one, with the url's options. */
	public FileNode getSibling(String path) throws SQLException {
		if (this instanceof RemoteFile)
			return ((RemoteFile) this).createSibling(path, null);
		return RemoteFile.siblingOf(urlType, this, path, null);
	}

	/** The file at path: a url of its own, or a name in this folder. */
	protected FileNode lookup(String path) throws SQLException {
		return RemoteFile.resolveFile(urlType, this, path, null);
	}

	public FileNode getTempDirectory() throws SQLException {
		return isDirectory() ? this : getParent();
	}

	protected FileNode create(File f) {
		throw new IllegalStateException("no local file stands behind " + this);
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * With touch, the state read from the server counts as fresh from now on (and false is
	 * returned). Without it, true when that state is older than the connection's refreshInterval.
	 */
	protected boolean checkStale(boolean touch) {
		long now = Clock.now();
		if (touch) {
			lastAccess = now;
			return false;
		}
		int interval = session == null ? 60000 : session.refreshInterval;
		return now - lastAccess >= interval;
	}

	/** The state read from the server counts as stale from now on (see checkStale). */
	public void invalidate() {
		lastAccess = 0L;
	}

	/**
	 * The content of the file, read the first time (kind 0 only makes an empty buffer, for a file
	 * that is written anew). An unchanged buffer older than refreshInterval is read again.
	 */
	protected synchronized AbstractStream getLob(int kind) throws SQLException {
		boolean write = kind >= 0 && kind <= 3;
		if (lob instanceof FileCache) {
			// straight to the server: reopened only to write through a channel opened to read
			if (!write || directWrite)
				return lob;
			((FileCache) lob).close();
			lob = null;
		}
		if (lob != null && (kind == 0 || modified || !checkStale(false)))
			return lob;
		try {
			AbstractStream direct = lob == null ? createStreamCache(kind, -1) : null;
			directWrite = direct != null && write;
			if (direct != null)
				lob = direct;
			else
				lob = fillBuffer(lob, kind);
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to read " + getDisplayName() + ": " + e.getMessage(), 393216);
		}
		checkStale(true);
		return lob;
	}

	/**
	 * A buffer over the content reached straight through the server (a channel the subclass
	 * opens), or null when the content is read into a buffer by fillBuffer.
	 */
	protected AbstractStream createStreamCache(int mode, int expectedSize) throws SQLException {
		return null;
	}

	/** Reads the content into buffer (a new one when null); SmbFileObject's name is readBlock. */
	protected AbstractStream fillBuffer(AbstractStream buffer, int kind) throws IOException, SQLException {
		return readBlock(buffer, kind);
	}

	protected AbstractStream readBlock(AbstractStream buffer, int kind) throws IOException, SQLException {
		throw SQLState.SQLException("No reader for the content of " + getDisplayName(), 40960);
	}

	/**
	 * How getLob is to get the content for a store opened in mode: 0 (an empty buffer) for a file
	 * that is made anew (a write mode and no such file), else the mode, with 0 (a write mode
	 * that would read nothing) taken as 1.
	 */
	int contentKind(int mode) throws SQLException {
		if (mode >= 0 && mode <= 3 && !exists())
			return 0;
		return mode == 0 ? 1 : mode;
	}

	/**
	 * Opens the file for positional access on the buffer of its content (a missing file's starts
	 * empty for modes 0 to 3, which may write); changes are sent back (save) when the store is
	 * closed.
	 */
	public PageContext open(int mode, int blockSize) throws SQLException {
		final boolean write = mode >= 0 && mode <= 3;
		AbstractStream data = getLob(contentKind(mode));
		return new MemoryStore(getKey(), data, mode, blockSize) {
			public void writeBytes(byte[] b, int offset, int len) throws SQLException {
				super.writeBytes(b, offset, len);
				setModified(true);
			}

			protected void setEnd(long newLength) throws SQLException {
				super.setEnd(newLength);
				setModified(true);
			}

			protected void closeStore() throws SQLException {
				super.closeStore();
				if (write && isModified())
					save();
			}
		};
	}

	public InputStream openInputStream() throws SQLException {
		final AbstractStream data = getLob(3);
		return new InputStream() {
			private long position;

			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xFF;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0)
					return 0;
				try {
					int n = data.readAt(position, b, off, len);
					if (n > 0)
						position += n;
					return n <= 0 ? -1 : n;
				} catch (SQLException e) {
					throw new IOException(e.getMessage());
				}
			}
		};
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof LobHandle))
			return false;
		String url = getUrl();
		return url != null && url.equals(((LobHandle) o).getUrl());
	}

	public int hashCode() {
		String url = getUrl();
		return url == null ? 0 : url.hashCode();
	}
}
