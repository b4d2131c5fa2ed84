package com.dorlafen.transfer;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.Session;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Opens and prepares the files of a database.
 */
public final class FileFactory {

	private FileFactory() {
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
		if (file instanceof LocalFile)
			return new RandomAccessStore(file.getPath(), ((LocalFile) file).getFile(), mode, blockSize);
		throw SQLState.SQLException("Failed to open " + file + ": no random access to this kind of file.", 393216);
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
