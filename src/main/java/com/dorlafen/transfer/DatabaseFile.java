package com.dorlafen.transfer;

import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * A file or folder a database is kept in, wherever it is stored. Names are split as
 * base name "." suffix; a name without a dot has a null suffix.
 */
public abstract class DatabaseFile {

	public abstract String getName();

	/** The path as given, used in messages. */
	public abstract String getPath();

	public abstract boolean exists() throws SQLException;

	public abstract boolean isFile() throws SQLException;

	public abstract boolean isDirectory() throws SQLException;

	public abstract long length() throws SQLException;

	public abstract boolean delete() throws SQLException;

	public abstract boolean mkdirs() throws SQLException;

	/** Names of the entries of this folder, or null when it is not a folder. */
	public abstract String[] list() throws SQLException;

	public abstract boolean renameTo(DatabaseFile target) throws SQLException;

	/** The folder this file is in, or null for a root. */
	public abstract DatabaseFile getParent() throws SQLException;

	/** The entry of this folder with that name, or path relative to it. */
	public abstract DatabaseFile getChild(String name) throws SQLException;

	/**
	 * Key of the file in caches of open databases: the same file reached by two paths gives the
	 * same key.
	 */
	public abstract String getKey() throws SQLException;

	/** The connection settings the file was reached with. */
	public abstract Session getOptions();

	public String toString() {
		return getPath();
	}

	/** The key of the file among open databases (see getKey). */
	public String getPathName() throws SQLException {
		return getKey();
	}

	/** The file as named in messages. */
	public String getDisplayName() {
		return getPath();
	}

	/** True while the file is open through FileFactory.open in this program. */
	public boolean isOpen() throws SQLException {
		return FileFactory.isOpen(getKey());
	}

	/** True when the file can't be reached: it doesn't exist or access to it is refused. */
	public boolean isRestricted() throws SQLException {
		return !exists();
	}

	/**
	 * A file that doesn't exist yet in the folder of this one, named prefix, a number, "." and
	 * suffix (e.g. TMPA3F2A.dbf), for work copies.
	 */
	public DatabaseFile createTemp(String prefix, String suffix) throws SQLException {
		DatabaseFile parent = getParent();
		long n = System.nanoTime() & 0xFFFFFL;
		DatabaseFile temp;
		do {
			String name = prefix + Long.toHexString(n++).toUpperCase();
			temp = parent.getChild(suffix == null ? name : name + '.' + suffix);
		} while (temp.exists());
		return temp;
	}

	/** A work file beside this one (createTemp: prefix, a number, "." suffix; not made yet). */
	public DatabaseFile replaceExtension(String prefix, String suffix) throws SQLException {
		return createTemp(prefix, suffix);
	}

	/** The name without its suffix. */
	public String getBaseName() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * When the file last changed (milliseconds), so that a reader can tell whether to read it
	 * again (BaseConnection re-reads a catalog's view file when it grows); 0 when the file cannot
	 * tell.
	 */
	public long getRevision() throws SQLException {
		return 0L;
	}

	/**
	 * What the file is, in the bits of storage.LobHandle.detectKind (and of the FTP client's
	 * getKind): 1 a file, 2 a folder, 4 not found; a name that is both a file and a folder gives 3.
	 * BaseConnection lists a folder of any other kind than 2 as a nested catalog.
	 */
	public int getKind() throws SQLException {
		int kind = (isFile() ? 1 : 0) | (isDirectory() ? 2 : 0);
		return kind == 0 ? 4 : kind;
	}

	/** The text after the last dot of the name, or null when the name has none. */
	public String getSuffix() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : null;
	}

	public String getExtension() {
		return getSuffix();
	}

	/**
	 * The name that selects this database as a connection's catalog (Connection.setCatalog): its
	 * full path, which the connection takes as is.
	 */
	public String getCatalog() {
		return getPath();
	}

	/** The name of the database this file holds, as told to users. */
	public String getDatabaseName() {
		return getName();
	}

	/** The file beside this one with the same base name and another suffix. */
	public DatabaseFile withExtension(String suffix) throws SQLException {
		return withName(getBaseName(), suffix);
	}

	/** The file beside this one named base "." suffix (just base when suffix is null or ""). */
	public DatabaseFile withName(String base, String suffix) throws SQLException {
		return getParent().getChild(suffix == null || suffix.length() == 0 ? base : base + '.' + suffix);
	}

	/**
	 * The same base name with this suffix in place of the current one (a path resolved from a
	 * name without a database suffix carries the first one; CREATE DATABASE swaps in the default).
	 */
	public DatabaseFile withSuffix(String suffix) throws SQLException {
		return withExtension(suffix);
	}

	public DatabaseFile resolve(String relativePath) throws SQLException {
		return getChild(relativePath);
	}

	/**
	 * The entry name "." suffix of this folder; a name that already ends with that suffix (in any
	 * case) is taken as it is.
	 */
	public DatabaseFile findChild(String name, String suffix) throws SQLException {
		return getChild(hasSuffix(name, suffix) ? name : name + '.' + suffix);
	}

	/** Like getChild, but an existing entry whose name differs only in case is preferred. */
	public DatabaseFile getChildNoCase(String name) throws SQLException {
		DatabaseFile child = getChild(name);
		if (!child.exists()) {
			String[] names = list();
			if (names != null)
				for (int i = 0; i < names.length; i++)
					if (names[i].equalsIgnoreCase(name))
						return getChild(names[i]);
		}
		return child;
	}

	/** Like findChild, but an existing entry whose name differs only in case is preferred. */
	public DatabaseFile lookupChild(String name, String suffix) throws SQLException {
		return getChildNoCase(hasSuffix(name, suffix) ? name : name + '.' + suffix);
	}

	/** True when file is this folder or lies anywhere below it. */
	public boolean contains(DatabaseFile file) throws SQLException {
		String key = getKey();
		for (DatabaseFile f = file; f != null; f = f.getParent())
			if (key.equals(f.getKey()))
				return true;
		return false;
	}

	/** True when file is an entry of this folder itself, with a non-empty name. */
	public boolean isValidPath(DatabaseFile file) throws SQLException {
		DatabaseFile parent = file.getParent();
		return parent != null && file.getName().length() > 0 && getKey().equals(parent.getKey());
	}

	public boolean isRootDir() throws SQLException {
		return getParent() == null;
	}

	/** A database of its own: an existing file. */
	public boolean isDatabase() throws SQLException {
		return isFile();
	}

	private static boolean hasSuffix(String name, String suffix) {
		return suffix == null || name.regionMatches(true, name.length() - suffix.length() - 1, "." + suffix, 0,
				suffix.length() + 1);
	}

	/**
	 * True for the suffix of an archive (zip, jar, tar, gz, tgz, bz2), which stands as a folder
	 * database: the connection makes one only from a stream (CREATE DATABASE ... FROM ?), drops it
	 * as a folder and has nothing to flush in it.
	 */
	public static boolean isReserved(String suffix) {
		return suffix != null && com.dorlafen.storage.FileEntry.isArchiveName("." + suffix);
	}

	/** True when name carries one of the suffixes (in any case). */
	public static boolean containsName(String[] suffixes, String name) {
		if (suffixes == null || name == null)
			return false;
		for (int i = 0; i < suffixes.length; i++)
			if (suffixes[i] != null && hasSuffix(name, suffixes[i]))
				return true;
		return false;
	}

	/**
	 * Length of the root at the start of path ("/", "\\", "C:" or "C:\\"), or -1 when the path is
	 * relative.
	 */
	public static int rootIndex(String path) {
		if (path == null || path.length() == 0)
			return -1;
		char c = path.charAt(0);
		if (c == '/' || c == '\\')
			return 1;
		if (path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(c))
			return path.length() > 2 && (path.charAt(2) == '/' || path.charAt(2) == '\\') ? 3 : 2;
		return -1;
	}
}
