package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.PageContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A file or folder of the process-wide in-memory namespace "_memory_" (or, for inMemory false,
 * the temporary namespace "_tmpdir_"): a path such as "_memory_/db/t.dbf" names a file whose
 * bytes live in a memory buffer (a ByteBufferStream) for as long as the JVM runs or until it is
 * deleted. Folders exist once made with mkdirs (or implied by a file in them); the root of the
 * namespace always exists. Names compare without regard to case. Nothing here touches the disk:
 * getFile() is null.
 */
public class MemoryFile extends FileNode {

	/** Bytes of each file, by key in lower case. */
	private static final Map<String, AbstractStream> files = new HashMap<String, AbstractStream>();

	/** Folders made with mkdirs, by key in lower case. */
	private static final Set<String> folders = new HashSet<String>();

	private final boolean inMemory;

	/** Path below the root, with '/' between names; null for the root. */
	private final String path;

	private final Session options;

	/**
	 * The file named path (below the root; null or "" for the root) with extension added unless
	 * the name already ends with it (in any case).
	 */
	public static MemoryFile open(boolean inMemory, String path, String extension, Session options) {
		if (path != null) {
			while (path.startsWith("/"))
				path = path.substring(1);
			while (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			if (path.length() == 0)
				path = null;
		}
		if (path != null && extension != null && extension.length() != 0
				&& (!path.toLowerCase().endsWith("." + extension.toLowerCase()) || path.length() <= extension.length() + 1))
			path = path + '.' + extension;
		return new MemoryFile(inMemory, path, options);
	}

	/** The file for a path that starts with "_memory_" (as "_memory_/db/t.dbf"). */
	public static MemoryFile open(String memoryPath, Session options) {
		String rest = memoryPath.length() > "_memory_".length() ? memoryPath.substring("_memory_".length() + 1) : null;
		return open(true, rest, null, options);
	}

	/** True when path lies in the in-memory namespace: "_memory_" alone or followed by a separator. */
	public static boolean isMemoryPath(String path) {
		return path != null && path.regionMatches(true, 0, "_memory_", 0, 8)
				&& (path.length() == 8 || path.charAt(8) == '/' || path.charAt(8) == '\\');
	}

	private MemoryFile(boolean inMemory, String path, Session options) {
		super(inMemory ? "_memory_" : "_tmpdir_");
		this.inMemory = inMemory;
		this.path = path == null ? null : path.replace('\\', '/');
		this.options = options;
	}

	private String root() {
		return inMemory ? "_memory_" : "_tmpdir_";
	}

	private String id() {
		return getKey().toLowerCase();
	}

	private MemoryFile at(String p) {
		return new MemoryFile(inMemory, p, options);
	}

	/** No local file stands behind a memory file. */
	public File getFile() {
		return null;
	}

	protected FileNode create(File f) {
		return resolve(f.getPath());
	}

	public Session getOptions() {
		return options;
	}

	public String getKey() {
		return path == null ? root() : root() + '/' + path;
	}

	public String getPath() {
		return getKey();
	}

	public String getFullPath() {
		return getKey();
	}

	public String toString() {
		return getKey();
	}

	public String getName() {
		if (path == null)
			return root();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getDirectory() {
		FileNode parent = getParent();
		return parent == null ? "" : parent.getPath();
	}

	/** The bytes of the file, or null when it does not exist. */
	AbstractStream getData() {
		synchronized (files) {
			return files.get(id());
		}
	}

	/** The bytes of the file; an empty file is made when it does not exist. */
	AbstractStream createData() {
		synchronized (files) {
			AbstractStream data = files.get(id());
			if (data == null) {
				data = new ByteBufferStream();
				files.put(id(), data);
			}
			return data;
		}
	}

	public boolean isFile() {
		return getData() != null;
	}

	public boolean isDirectory() {
		if (path == null)
			return true;
		String prefix = id() + '/';
		synchronized (files) {
			if (folders.contains(id()))
				return true;
			for (String key : files.keySet())
				if (key.startsWith(prefix))
					return true;
		}
		return false;
	}

	public boolean exists() {
		return isFile() || isDirectory();
	}

	public boolean isPresent() {
		return exists();
	}

	public boolean isRemovable() {
		return true;
	}

	public boolean isReadOnly() {
		return false;
	}

	public long length() {
		AbstractStream data = getData();
		try {
			return data == null ? 0L : data.getLength();
		} catch (SQLException e) {
			return 0L;
		}
	}

	public FileNode getParent() {
		if (path == null)
			return null;
		int slash = path.lastIndexOf('/');
		return at(slash < 0 ? null : path.substring(0, slash));
	}

	public FileNode getSibling(String name) {
		int slash = path == null ? -1 : path.lastIndexOf('/');
		return at(slash < 0 ? name : path.substring(0, slash + 1) + name);
	}

	public FileNode getChild(String name) {
		return at(path == null ? name : path + '/' + name);
	}

	/**
	 * A name in the memory namespace ("_memory_/...") stands for itself; another name is taken
	 * inside this node when it is a folder, else beside it.
	 */
	public FileNode resolve(String name) {
		name = name.replace('\\', '/');
		if (name.regionMatches(true, 0, root(), 0, 8) && (name.length() == 8 || name.charAt(8) == '/'))
			return open(inMemory, name.length() == 8 ? null : name.substring(9), null, options);
		return isDirectory() ? getChild(name) : getSibling(name);
	}

	public FileNode getTempDirectory() {
		return isDirectory() ? this : getParent();
	}

	public FileNode createTemp(String prefix, String extension) throws SQLException {
		return createTemp(prefix, getTempDirectory(), extension);
	}

	public FileNode createTemp(String prefix, FileNode directory) throws SQLException {
		return createTemp(prefix, directory, getExtension());
	}

	/** A new empty file named prefix, a number and "." extension in directory (a memory folder). */
	private FileNode createTemp(String prefix, FileNode directory, String extension) throws SQLException {
		if (!(directory instanceof MemoryFile))
			throw SQLState.SQLException("Failed to create a temporary file of " + this + " in " + directory + ".", 393216);
		long n = System.nanoTime() & 0xFFFFFL;
		while (true) {
			String name = prefix + Long.toHexString(n++).toUpperCase();
			MemoryFile f = (MemoryFile) directory.getChild(extension == null || extension.length() == 0 ? name : name + '.' + extension);
			synchronized (files) {
				if (!f.exists()) {
					f.createData();
					return f;
				}
			}
		}
	}

	public boolean createNewFile() {
		synchronized (files) {
			if (exists())
				return false;
			createData();
			return true;
		}
	}

	/** A file goes with its bytes; a folder only when nothing is in it. */
	public boolean delete() {
		synchronized (files) {
			if (files.remove(id()) != null)
				return true;
			if (path == null || !isDirectory())
				return false;
			String[] children = list();
			if (children != null && children.length > 0)
				return false;
			return folders.remove(id());
		}
	}

	/** Moves a file (its bytes) to a memory file of the same namespace that does not exist yet. */
	public boolean renameTo(FileNode target) {
		if (!(target instanceof MemoryFile) || ((MemoryFile) target).inMemory != inMemory)
			return false;
		MemoryFile t = (MemoryFile) target;
		synchronized (files) {
			AbstractStream data = files.get(id());
			if (data == null || t.exists())
				return false;
			files.remove(id());
			files.put(t.id(), data);
			return true;
		}
	}

	public boolean renameTo(DatabaseFile target) {
		return target instanceof FileNode && renameTo((FileNode) target);
	}

	/** Names of the files and folders right inside this folder, or null when it is none. */
	public String[] list() {
		if (!isDirectory())
			return null;
		String prefix = path == null ? root().toLowerCase() + '/' : id() + '/';
		Set<String> names = new HashSet<String>();
		synchronized (files) {
			for (Iterator<String> it = files.keySet().iterator(); it.hasNext();)
				addChild(names, prefix, it.next());
			for (Iterator<String> it = folders.iterator(); it.hasNext();)
				addChild(names, prefix, it.next());
		}
		return names.toArray(new String[names.size()]);
	}

	private static void addChild(Set<String> names, String prefix, String key) {
		if (key.startsWith(prefix) && key.length() > prefix.length()) {
			String rest = key.substring(prefix.length());
			int slash = rest.indexOf('/');
			names.add(slash < 0 ? rest : rest.substring(0, slash));
		}
	}

	/** Makes this folder and the folders above it; false when a file of that name exists. */
	public boolean mkdirs() {
		synchronized (files) {
			if (isFile())
				return false;
			for (MemoryFile f = this; f.path != null; f = (MemoryFile) f.getParent())
				folders.add(f.id());
			return true;
		}
	}

	public InputStream openInputStream() throws SQLException {
		final AbstractStream data = getData();
		if (data == null)
			throw SQLState.SQLException("Failed to open " + this + ": no such file.", 393216);
		return new InputStream() {
			private long position;

			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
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

	/**
	 * Opens the file for positional access; modes 0 to 3 may write and make a missing file, other
	 * modes only read an existing one.
	 */
	public PageContext open(int mode, int blockSize) throws SQLException {
		AbstractStream data = mode >= 0 && mode <= 3 ? createData() : getData();
		if (data == null)
			throw SQLState.SQLException("Failed to open " + this + ": no such file.", 393216);
		return new MemoryStore(getKey(), data, mode, blockSize);
	}

	public boolean equals(Object o) {
		return o instanceof MemoryFile && ((MemoryFile) o).id().equals(id());
	}

	public int hashCode() {
		return id().hashCode();
	}
}
