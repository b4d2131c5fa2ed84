package com.dorlafen.sql.text;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.LocalFile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.SQLException;

/**
 * A TextTable over a file too large for one mapped buffer (whose positions are ints): the file is
 * mapped a window of up to WINDOW bytes at a time, and a seek that lands in the second half of the
 * window (or outside it) maps a new window starting there, so a row read from its start never
 * runs past its window before the end of the file.
 */
class LargeTextTable extends TextTable {

	/** Bytes of a mapped window: the size above which TextTable.open maps no file whole. */
	private static final long WINDOW = Integer.MAX_VALUE / 2;

	/** File position of the window's first byte (0 for the first window, mapped by open). */
	private long windowBase;

	protected LargeTextTable(String tableName, LocalFile lob, ColumnList tableState, int tableMode, Session cache,
			RandomAccessFile file, long fileLength) throws SQLException {
		super(tableName, lob, tableState, tableMode, cache, file, map(file, 0L, fileLength), fileLength);
	}

	private static MappedByteBuffer map(RandomAccessFile file, long base, long fileLength) throws SQLException {
		try {
			return file.getChannel().map(FileChannel.MapMode.READ_ONLY, base, Math.min(WINDOW, fileLength - base));
		} catch (IOException ioe) {
			throw SQLState.SQLException(ioe.toString(), 393216);
		}
	}

	protected void seek(long position) throws SQLException {
		long offset = position - windowBase;
		if (offset < 0 || offset > WINDOW / 2 && windowBase + mappedData.capacity() < fileLength()) {
			mappedData = map(file, position, fileLength());
			windowBase = position;
			offset = 0;
		}
		mappedData.position((int) offset);
	}

	protected long position() {
		return windowBase + mappedData.position();
	}

	private long fileLength() throws SQLException {
		try {
			return file.length();
		} catch (IOException ioe) {
			throw toSQLException(ioe);
		}
	}
}
