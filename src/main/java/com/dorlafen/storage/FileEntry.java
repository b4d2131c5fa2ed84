package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.PageContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * An entry of an archive on the local disk, as "data.zip/db/t.dbf", or the archive itself as a
 * folder (the empty entry name, "data.zip/"). An entry's bytes are read from the archive into
 * memory when it is first used. Zip and jar archives are written too: a store opened for writing
 * writes the entry back into the archive when it is closed, and so does replaceWith. Other
 * archives are read only: .tar, .tar.gz (.tgz), .tar.bz2, .7z, and .gz or .bz2 compressing one file,
 * whose one entry is named as the archive without that suffix ("t.csv.gz/t.csv"). A local file can't
 * be renamed onto an entry: its content is put into it with replaceWith (renameTo does so for an
 * entry).
 */
public class FileEntry extends FileNode {

	/** Bytes of the entries in use, by archive path and entry name (lower case). */
	private static final Map<String, AbstractStream> loaded = new HashMap<String, AbstractStream>();

	private final File archive;

	/** Entry name with '/' between folders; "" for the archive's root. */
	private final String name;

	private final Session options;

	/** An entry of a work copy of an archive on a server (openEntry): it is only read. */
	private boolean workCopy;

	/** Name of the archive on the server for a work copy (openEntry); null otherwise. */
	private String sourceName;

	public FileEntry(File archive, String name, Session options) {
		super(archive);
		this.archive = archive.getAbsoluteFile();
		String n = name == null ? "" : name.replace('\\', '/');
		while (n.startsWith("/"))
			n = n.substring(1);
		while (n.endsWith("/"))
			n = n.substring(0, n.length() - 1);
		this.name = n;
		this.options = options;
	}

	/**
	 * The entry name (with extension added when its last part has none) of an archive on a
	 * server (a remote file whose name is an archive's): the archive is read into a local work
	 * copy, deleted when the program ends, and its entries are only read.
	 */
	public static FileNode openEntry(LobHandle archive, String name, String extension) throws SQLException {
		String suffix = archive.getName();
		int dot = suffix.lastIndexOf('.');
		suffix = suffix.substring(dot);
		if (suffix.equalsIgnoreCase(".gz") && archive.getName().toLowerCase().endsWith(".tar.gz"))
			suffix = ".tar.gz";
		else if (suffix.equalsIgnoreCase(".bz2") && archive.getName().toLowerCase().endsWith(".tar.bz2"))
			suffix = ".tar.bz2";
		File copy;
		InputStream in = archive.openInputStream();
		try {
			copy = File.createTempFile("archive", suffix);
			copy.deleteOnExit();
			java.io.OutputStream out = new java.io.FileOutputStream(copy);
			try {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;)
					out.write(b, 0, n);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to read " + archive + ": " + e.getMessage(), 393216);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		FileEntry entry = new FileEntry(copy, withDefaultExtension(name, extension), archive.getOptions());
		entry.workCopy = true;
		entry.sourceName = archive.getName();
		return entry;
	}

	/** True when the name ends with an archive suffix (.zip, .jar, .tar, .gz, .tgz, .bz2, .7z). */
	public static boolean isArchiveName(String name) {
		String n = name.toLowerCase();
		return isZipName(n) || n.endsWith(".tar") || n.endsWith(".gz") || n.endsWith(".tgz") || n.endsWith(".bz2")
				|| n.endsWith(".7z");
	}

	private static boolean isZipName(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".zip") || n.endsWith(".jar");
	}

	/**
	 * Calls visitor with each entry of a non-zip archive and a stream of its bytes, until it
	 * returns true.
	 */
	private void scan(EntryVisitor visitor) throws IOException {
		String n = archive.getName().toLowerCase();
		if (n.endsWith(".7z")) {
			// 7-Zip (commons-compress; LZMA entries need org.tukaani:xz on the class path)
			org.apache.commons.compress.archivers.sevenz.SevenZFile z = new org.apache.commons.compress.archivers.sevenz.SevenZFile(
					archive);
			try {
				for (org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry e; (e = z.getNextEntry()) != null;)
					if (!e.isDirectory() && visitor.visit(e.getName(), z.getInputStream(e)))
						return;
			} finally {
				z.close();
			}
			return;
		}
		InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(archive));
		try {
			boolean gz = n.endsWith(".gz") || n.endsWith(".tgz");
			boolean bz2 = n.endsWith(".bz2");
			if (gz)
				in = new java.util.zip.GZIPInputStream(in);
			else if (bz2)
				in = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(in);
			if ((gz || bz2) && !n.endsWith(".tgz") && !n.endsWith(".tar.gz") && !n.endsWith(".tar.bz2")) {
				String base = sourceName != null ? sourceName : archive.getName();
				visitor.visit(base.substring(0, base.lastIndexOf('.')), in);
				return;
			}
			org.apache.commons.compress.archivers.tar.TarArchiveInputStream tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
					in);
			for (org.apache.commons.compress.archivers.tar.TarArchiveEntry e; (e = tar.getNextTarEntry()) != null;)
				if (!e.isDirectory() && visitor.visit(e.getName(), tar))
					return;
		} finally {
			in.close();
		}
	}

	private interface EntryVisitor {
		boolean visit(String name, InputStream in) throws IOException;
	}

	private String id() {
		return (archive.getPath() + '!' + name).toLowerCase();
	}

	/** The archive file; no local file stands behind an entry itself. */
	public File getFile() {
		return name.length() == 0 ? archive : null;
	}

	protected FileNode create(File f) {
		return resolve(f.getPath());
	}

	public Session getOptions() {
		return options;
	}

	public String getKey() {
		return archive.getPath() + '/' + name;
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
		return name.length() == 0 ? archive.getName() : name.substring(name.lastIndexOf('/') + 1);
	}

	private FileEntry at(String n) {
		FileEntry e = new FileEntry(archive, n, options);
		e.workCopy = workCopy;
		e.sourceName = sourceName;
		return e;
	}

	public FileNode getParent() throws SQLException {
		if (name.length() == 0)
			return new FileNode(archive).getParent();
		int slash = name.lastIndexOf('/');
		return at(slash < 0 ? "" : name.substring(0, slash));
	}

	public FileNode getSibling(String n) {
		int slash = name.lastIndexOf('/');
		return at(slash < 0 ? n : name.substring(0, slash + 1) + n);
	}

	public FileNode getChild(String n) {
		return at(name.length() == 0 ? n : name + '/' + n);
	}

	public FileNode resolve(String n) {
		return isDirectory() ? getChild(n) : getSibling(n);
	}

	public FileNode getTempDirectory() throws SQLException {
		return getParent();
	}

	/** The names in the archive, or null when it can't be read (or does not exist). */
	private Set<String> entryNames() {
		if (!archive.isFile())
			return null;
		final Set<String> names = new HashSet<String>();
		try {
			if (!isZipName(archive.getName())) {
				scan(new EntryVisitor() {
					public boolean visit(String name, InputStream in) {
						names.add(name);
						return false;
					}
				});
				return names;
			}
			ZipFile zip = new ZipFile(archive);
			try {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
					names.add(e.nextElement().getName());
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return null;
		}
		return names;
	}

	public boolean isFile() {
		if (name.length() == 0)
			return false;
		synchronized (loaded) {
			if (loaded.containsKey(id()))
				return true;
		}
		Set<String> names = entryNames();
		return names != null && names.contains(name);
	}

	public boolean isDirectory() {
		if (name.length() == 0)
			return archive.isFile();
		Set<String> names = entryNames();
		if (names == null)
			return false;
		for (String n : names)
			if (n.startsWith(name + '/'))
				return true;
		return false;
	}

	public boolean exists() {
		return isFile() || isDirectory();
	}

	public boolean isPresent() {
		return exists();
	}

	public boolean isReadOnly() {
		return !isZipName(archive.getName()) || !archive.canWrite();
	}

	public boolean isRemovable() {
		return false;
	}

	public long length() {
		try {
			AbstractStream data = data(false);
			return data == null ? 0L : data.getLength();
		} catch (SQLException e) {
			return 0L;
		}
	}

	/** Names right inside this folder of the archive, or null when it is not a folder. */
	public String[] list() {
		Set<String> names = isDirectory() ? entryNames() : null;
		if (names == null)
			return null;
		String prefix = name.length() == 0 ? "" : name + '/';
		Set<String> children = new HashSet<String>();
		for (String n : names)
			if (n.startsWith(prefix) && n.length() > prefix.length()) {
				String rest = n.substring(prefix.length());
				int slash = rest.indexOf('/');
				children.add(slash < 0 ? rest : rest.substring(0, slash));
			}
		return children.toArray(new String[children.size()]);
	}

	/** The entry's bytes in memory, read from the archive first; null when it has none (and !create). */
	private AbstractStream data(boolean create) throws SQLException {
		synchronized (loaded) {
			AbstractStream data = loaded.get(id());
			if (data != null)
				return data;
			final AbstractStream buffer = data = new ByteBufferStream();
			boolean found = false;
			if (archive.isFile() && !isZipName(archive.getName())) {
				final boolean[] hit = new boolean[1];
				try {
					scan(new EntryVisitor() {
						public boolean visit(String entry, InputStream in) throws IOException {
							if (!entry.equals(name))
								return false;
							copy(in, buffer);
							return hit[0] = true;
						}
					});
				} catch (IOException e) {
					throw SQLState.SQLException("Failed to read " + this + ": " + e.getMessage(), 393216);
				}
				found = hit[0];
			} else if (archive.isFile()) {
				try {
					ZipFile zip = new ZipFile(archive);
					try {
						ZipEntry e = zip.getEntry(name);
						if (e != null && !e.isDirectory()) {
							InputStream in = zip.getInputStream(e);
							try {
								copy(in, data);
							} finally {
								in.close();
							}
							found = true;
						}
					} finally {
						zip.close();
					}
				} catch (IOException e) {
					throw SQLState.SQLException("Failed to read " + this + ": " + e.getMessage(), 393216);
				}
			}
			if (!found && !create)
				return null;
			loaded.put(id(), data);
			return data;
		}
	}

	/** Appends what in gives to the end of data. */
	private static void copy(InputStream in, AbstractStream data) throws IOException {
		try {
			byte[] b = new byte[8192];
			long pos = data.getLength();
			for (int n; (n = in.read(b)) > 0; pos += n)
				data.writeAt(pos, b, 0, n);
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}

	private SQLException readOnly() {
		return SQLState.SQLException("Failed to write " + this + ": " + archive.getName() + " is read only.", 393216);
	}

	/** Writes the entry's bytes into the archive (making the archive when it does not exist). */
	void writeBack() throws SQLException {
		writeBack(false);
	}

	/** As writeBack; removed rewrites the archive without the entry (delete). */
	private void writeBack(boolean removed) throws SQLException {
		if (!isZipName(archive.getName()) || workCopy)
			throw readOnly();
		AbstractStream data;
		synchronized (loaded) {
			data = removed ? loaded.remove(id()) : loaded.get(id());
		}
		if (data == null && !removed)
			return;
		File tmp = new File(archive.getPath() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(tmp);
			ZipOutputStream zout = new ZipOutputStream(out);
			try {
				if (archive.isFile()) {
					ZipFile zip = new ZipFile(archive);
					try {
						byte[] b = new byte[8192];
						for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
							ZipEntry entry = e.nextElement();
							if (entry.getName().equals(name))
								continue;
							zout.putNextEntry(new ZipEntry(entry.getName()));
							InputStream in = zip.getInputStream(entry);
							try {
								for (int n; (n = in.read(b)) > 0;)
									zout.write(b, 0, n);
							} finally {
								in.close();
							}
							zout.closeEntry();
						}
					} finally {
						zip.close();
					}
				}
				if (!removed) {
					zout.putNextEntry(new ZipEntry(name));
					byte[] b = new byte[8192];
					long length = data.getLength();
					for (long pos = 0; pos < length;) {
						int n = data.readAt(pos, b, 0, (int) Math.min(b.length, length - pos));
						if (n <= 0)
							break;
						zout.write(b, 0, n);
						pos += n;
					}
					zout.closeEntry();
				}
			} finally {
				zout.close();
			}
			if (archive.exists() && !archive.delete() || !tmp.renameTo(archive))
				throw new IOException("can't replace " + archive);
		} catch (IOException e) {
			tmp.delete();
			throw SQLState.SQLException("Failed to write " + this + " back into its archive: " + e.getMessage(), 393216);
		}
	}

	/** Puts the content of source (e.g. a temporary file) into this entry and the archive. */
	public void replaceWith(FileNode source) throws SQLException {
		if (!isZipName(archive.getName()) || workCopy)
			throw readOnly();
		AbstractStream data = data(true);
		data.truncate(0);
		InputStream in = source.openInputStream();
		try {
			byte[] b = new byte[8192];
			long pos = 0;
			for (int n; (n = in.read(b)) > 0; pos += n)
				data.writeAt(pos, b, 0, n);
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to read " + source + ": " + e.getMessage(), 393216);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		writeBack();
		source.delete();
	}

	public boolean createNewFile() throws SQLException {
		if (!isZipName(archive.getName()) || workCopy)
			throw readOnly();
		if (exists())
			return false;
		data(true);
		writeBack();
		return true;
	}

	/** Removes the entry by rewriting its zip or jar archive without it; false when there is none. */
	public boolean delete() throws SQLException {
		if (!isFile() || !isZipName(archive.getName()) || workCopy)
			return false;
		writeBack(true);
		return true;
	}

	public boolean renameTo(DatabaseFile target) {
		return false;
	}

	/**
	 * An entry is renamed onto another entry by putting its content into it (replaceWith, which
	 * removes this one): a table rewritten through a temporary entry (PACK) after delete removed
	 * the old one.
	 */
	public boolean renameTo(FileNode target) throws SQLException {
		if (!(target instanceof FileEntry) || !isFile())
			return false;
		((FileEntry) target).replaceWith(this);
		return true;
	}

	public boolean mkdirs() {
		return isDirectory();
	}

	public InputStream openInputStream() throws SQLException {
		final AbstractStream data = data(false);
		if (data == null)
			throw SQLState.SQLException("Failed to open " + this + ": no such entry.", 393216);
		return new RecordInputStream(data);
	}

	/**
	 * Opens the entry for positional access in memory; modes 0 to 3 may write (a missing entry
	 * is made) and write it back into the archive when the store is closed.
	 */
	public PageContext open(int mode, int blockSize) throws SQLException {
		final boolean write = mode >= 0 && mode <= 3;
		if (write && (!isZipName(archive.getName()) || workCopy))
			throw readOnly();
		AbstractStream data = data(write);
		if (data == null)
			throw SQLState.SQLException("Failed to open " + this + ": no such entry.", 393216);
		return new MemoryStore(getKey(), data, mode, blockSize) {
			protected void closeStore() throws SQLException {
				super.closeStore();
				if (write)
					writeBack();
			}
		};
	}

	public boolean equals(Object o) {
		return o instanceof FileEntry && ((FileEntry) o).id().equals(id());
	}

	public int hashCode() {
		return id().hashCode();
	}
}
