package com.dorlafen.transfer;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.MemoryFile;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.Session;
import com.dorlafen.storage.StoreFile;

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
		if (file instanceof FileNode) {
			PageContext page = new RandomAccessStore(file.getPath(), ((FileNode) file).getFile(), mode, blockSize);
			opened(page, file.getKey());
			return page;
		}
		throw SQLState.SQLException("Failed to open " + file + ": no random access to this kind of file.", 393216);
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
