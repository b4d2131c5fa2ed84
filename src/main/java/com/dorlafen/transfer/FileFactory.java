package com.dorlafen.transfer;

import com.dorlafen.global.EvalContext;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.FileEntry;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.LobHandle;
import com.dorlafen.storage.MemoryFile;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.Session;
import com.dorlafen.storage.StoreFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Opens and prepares the files of a database.
 */
public final class FileFactory {

	/** How many times each file (by key) is open now through open. */
	private static final HashMap openCounts = new HashMap();

	/** Work files made by createPage, by their store: each is deleted when its store is closed. */
	private static final HashMap workFiles = new HashMap();

	private FileFactory() {
	}

	/** True while a file with this key is open through open and not yet closed. */
	public static boolean isOpen(String key) {
		synchronized (openCounts) {
			return openCounts.containsKey(key);
		}
	}

	private static void opened(PageContext page, String key) {
		synchronized (openCounts) {
			Integer n = (Integer) openCounts.get(key);
			openCounts.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
			page.openKey = key;
		}
	}

	/** Counts a file as closed; a second close of the same one changes nothing. */
	static void closed(PageContext page) {
		File work;
		synchronized (workFiles) {
			work = (File) workFiles.remove(page);
		}
		if (work != null)
			work.delete();
		synchronized (openCounts) {
			String key = page.openKey;
			if (key == null)
				return;
			page.openKey = null;
			Integer n = (Integer) openCounts.get(key);
			if (n == null || n.intValue() <= 1)
				openCounts.remove(key);
			else
				openCounts.put(key, Integer.valueOf(n.intValue() - 1));
		}
	}

	/**
	 * Opens file in 4096-byte blocks; see the five-argument form.
	 */
	public static PageContext open(DatabaseFile file, int mode, int flags, Session options) throws SQLException {
		return open(file, mode, flags, options, 4096);
	}

	/**
	 * Opens file for positional access. Modes 0 to 3 read and write (a missing file is created),
	 * any other mode only reads. The flags are the owner's open status; a local file needs none.
	 */
	public static PageContext open(DatabaseFile file, int mode, int flags, Session options, int blockSize)
			throws SQLException {
		if (file instanceof FileEntry) {
			// an entry of a zip archive is read into memory and written back when closed
			PageContext page = ((FileEntry) file).open(mode, blockSize);
			opened(page, file.getKey());
			return page;
		}
		if (file instanceof MemoryFile) {
			// a file of the in-memory namespace ("_memory_/...") keeps its bytes in memory
			PageContext page = ((MemoryFile) file).open(mode, blockSize);
			opened(page, file.getKey());
			return page;
		}
		if (file instanceof StoreFile) {
			// a file of a FileProxy server (access mode 5) is opened on the server
			PageContext page = ((StoreFile) file).open(mode, blockSize);
			opened(page, file.getKey());
			return page;
		}
		if (file instanceof LobHandle) {
			// a file reached by url (RemoteFile, SmbFileObject) is worked on in a buffer of its
			// content, sent back to the server when the store is closed after writes
			PageContext page = ((LobHandle) file).open(mode, blockSize);
			opened(page, file.getKey());
			return page;
		}
		if (file instanceof SftpFileSpec) {
			// a file on an SFTP server is worked on in a local copy, written back when closed
			PageContext page = ((SftpFileSpec) file).open(mode, blockSize);
			opened(page, file.getKey());
			return page;
		}
		if (file instanceof FileNode) {
			PageContext page = new RandomAccessStore(file.getPath(), ((FileNode) file).getFile(), mode, blockSize);
			opened(page, file.getKey());
			return page;
		}
		throw SQLState.SQLException("Failed to open " + file + ": no random access to this kind of file.", 393216);
	}

	/** Opens file, creating it when it is missing (modes 0 to 3); the same as open. */
	public static PageContext create(DatabaseFile file, int mode, int flags, Session options, int blockSize)
			throws SQLException {
		return open(file, mode, flags, options, blockSize);
	}

	/**
	 * A new, empty work file (a temporary index and the like) named prefix and a unique number,
	 * in the folder of the system property java.io.tmpdir, open for reading and writing. It is
	 * deleted when it is closed, or at the latest when the program ends.
	 */
	public static PageContext createPage(String prefix, Session options) throws SQLException {
		File work;
		try {
			work = File.createTempFile(prefix, ".tmp");
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to create a work file " + prefix + ": " + e.getMessage(), 393216);
		}
		work.deleteOnExit();
		PageContext page = new RandomAccessStore(work.getPath(), work, 0, 4096);
		synchronized (workFiles) {
			workFiles.put(page, work);
		}
		return page;
	}

	/**
	 * The file or folder a connection path names: a local path, a file: URL, the in-memory
	 * namespace ("_memory_/db": MemoryFile), or a url of a
	 * server: sftp://, http(s)://, ftp:// (with ";mode=active" for an active data connection)
	 * and smb:// (RemoteFile and SmbFileObject, whose content is read through the driver
	 * context's loader pool when one is given). Other schemes are refused.
	 */
	public static DatabaseFile fromPath(String path, Object context, Session options) throws SQLException {
		String local = path;
		if (MemoryFile.isMemoryPath(local))
			return MemoryFile.open(local.replace('\\', '/'), options);
		if (local.regionMatches(true, 0, "file:", 0, 5)) {
			local = local.substring(5);
			// file:///C:/x and file:///x keep one slash before the path
			if (local.startsWith("///")) {
				String rest = local.substring(3);
				local = rest.length() > 1 && rest.charAt(1) == ':' ? rest : local.substring(2);
			}
		} else if (LobHandle.urlKind(local) >= 2) {
			// sftp://, http(s)://, ftp://, smb://: a RemoteFile (SmbFileObject) read through the
			// context's loader pool
			return FileOpener.open(path, context instanceof EvalContext ? (EvalContext) context : null, options);
		} else {
			int scheme = local.indexOf("://");
			if (scheme > 1)
				throw SQLState.SQLException("Failed to open " + path + ": no file system for "
						+ local.substring(0, scheme) + " paths.", 393216);
		}
		// an archive (data.zip) or a folder inside one (data.zip/db): its entries are the tables
		File f = new File(local);
		if (f.isFile() ? FileEntry.isArchiveName(f.getName()) : !f.exists()) {
			FileNode entry = FileOpener.open(f.isFile() ? local + "/" : local, (String) null, options);
			if (entry instanceof FileEntry)
				return entry;
		}
		return new LocalFile(new File(local), options);
	}

	/**
	 * Creates file, or empties it when it exists, and writes header (when not null) at its start.
	 */
	public static void prepareFile(DatabaseFile file, byte[] header, int flags, Session options)
			throws SQLException {
		PageContext page = open(file, 0, flags, options);
		try {
			page.setLength(0L);
			if (header != null)
				page.writeAt(0L, header);
		} finally {
			page.close();
		}
	}

	/**
	 * Sets the length of an open file. When it shrinks below the file pointer, the pointer moves
	 * to the new end.
	 */
	public static void setFileLength(RandomAccessFile raf, long newLength) throws IOException {
		raf.setLength(newLength);
		if (raf.getFilePointer() > newLength)
			raf.seek(newLength);
	}
}
