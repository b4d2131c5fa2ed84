package com.dorlafen.sql.text;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.LongObjectHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.io.LobStore;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.DelegatingLob;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.MemoryFile;
import com.dorlafen.storage.Session;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A text file seen as a file of fixed-length records, the form the table code reads and writes
 * (record n at headerLength + (n - 1) * recordLength, its last byte the status byte: '*' for an
 * empty or deleted row). The rows of the text are found by scanning it as far as a request
 * needs; for each row found the index keeps where its text starts, how long it is and how many
 * line-end bytes (padding) follow it (13 bytes a row, in a memory work file). A record read parses its row (parseRow) and builds the
 * record (formatRow); a record write gives the records to writeRows, which rewrites the row in
 * place or moves it to the end (storeRowPosition records where it went).
 * <p>
 * The text itself is read and written through rowWriter (the file's own stream); the lock and
 * mode operations go to it unchanged.
 */
abstract class BaseRowSet extends DelegatingLob {

	/** Bytes of an index entry: offset (8), text length (4), padding (1). */
	private static final int ENTRY = 13;

	protected ColumnList tableInfo;

	/** The text file. */
	protected AbstractLobStream rowWriter;

	/** The row index, one entry per row found, in a memory work file. */
	protected AbstractLobStream rowEndFile;

	private final FileNode indexFile;

	/** Parsed rows (RowBuffer) by the offset of their text. */
	protected LongObjectHashMap rowBufferCache = new LongObjectHashMap(64);

	/** The row a record write goes to, and its buffer. */
	protected RowContext appendContext;

	/** Rows found (and written) so far. */
	protected long rowCount;

	/** Bytes the last row grew by in place, past the old end of the file. */
	protected long extraBytes;

	protected LobStore lobStore;

	protected Session session;

	/** True while a thread scans the file to its end (run). */
	protected volatile boolean loading;

	/** The record position of the record view. */
	private long position;

	private final RowContext recordContext;

	private final RowContext scanContext;

	/** The whole file has been scanned. */
	private boolean scanned;

	private SQLWarning warnings;

	protected BaseRowSet(AbstractLobStream reader, ColumnList tableInfo, LobStore lobStore, Session session)
			throws SQLException {
		super(reader);
		this.rowWriter = reader;
		this.tableInfo = tableInfo;
		this.lobStore = lobStore;
		this.session = session;
		this.appendContext = new RowContext(tableInfo);
		this.recordContext = new RowContext(tableInfo);
		this.scanContext = new RowContext(tableInfo);
		this.indexFile = MemoryFile.open(false, null, null, session).createTemp("csi", "TMP");
		this.rowEndFile = FileOpener.open(indexFile, 2, 0, session);
	}

	/**
	 * Reads the row starting at offset into ctx.buffer and gives its fields; ctx.length is left
	 * at the bytes the row takes, its line ends included (0 at the end of the data).
	 */
	protected abstract RowBuffer readRows(long offset, RowContext ctx) throws SQLException;

	/** The fields of the row ctx stands for; its bytes are read into ctx.buffer. */
	protected abstract RowBuffer parseRow(RowContext ctx) throws SQLException;

	/** Builds the record of a parsed row at data[offset]. */
	protected abstract void formatRow(byte[] data, int offset, RowContext ctx, RowBuffer row) throws SQLException;

	/** Writes length bytes of whole records as rows, from the row appendContext.row on. */
	public abstract void writeRows(byte[] data, int offset, int length) throws SQLException;

	/** The most line-end bytes kept behind a row as its padding. */
	protected int maxExtra() {
		return 255;
	}

	/** Starts the row index again from the first data row (dataOffset), forgetting parsed rows. */
	protected synchronized void resetBuffers() throws SQLException {
		rowCount = 0;
		scanned = false;
		rowBufferCache = new LongObjectHashMap(64);
		rowEndFile.truncateAt(0L);
	}

	/**
	 * Ends the constructor of a row set whose file starts with its header (the native form): the
	 * rows start after the header, and are found from there.
	 */
	protected void finishInit() throws SQLException {
		tableInfo.dataOffset = tableInfo.headerLength;
		resetBuffers();
	}

	/** Scans the file until row is found or the data ends. */
	protected synchronized void seekRow(long row) throws SQLException {
		while (rowCount < row && !scanned) {
			long start = rowCount == 0 ? tableInfo.dataOffset : endOf(rowCount);
			scanContext.row = rowCount + 1;
			readRows(start, scanContext);
			if (scanContext.length <= 0) {
				scanned = true;
				break;
			}
			int padding = Math.min(Math.max(scanContext.length - scanContext.buffer.size(), 0), maxExtra());
			scanContext.offset = start;
			scanContext.padding = padding;
			scanContext.length -= padding;
			storeRowPosition(rowCount + 1, scanContext);
		}
	}

	/** Makes sure at least rows rows are known (or all the file has). */
	protected void setMaxRows(int rows) throws SQLException {
		seekRow(rows);
	}

	/**
	 * Loads row ctx.row from the index into ctx (offset, length, padding); false when the file
	 * has no such row.
	 */
	protected synchronized boolean nextRow(RowContext ctx) throws SQLException {
		seekRow(ctx.row);
		if (ctx.row < 1 || ctx.row > rowCount)
			return false;
		byte[] e = new byte[ENTRY];
		rowEndFile.readFully((ctx.row - 1) * ENTRY, e, 0, ENTRY);
		ctx.offset = ByteCodec.readLong(e, 0, 8);
		ctx.length = ByteCodec.readInt(e, 8, 4);
		ctx.padding = e[12] & 0xFF;
		return true;
	}

	/** Records where row stands now (ctx.offset, length, padding); a new last row adds a row. */
	protected synchronized void storeRowPosition(long row, RowContext ctx) throws SQLException {
		byte[] e = new byte[ENTRY];
		ByteCodec.writeLong(ctx.offset, e, 0, 8);
		ByteCodec.writeInt(ctx.length, e, 8, 4);
		e[12] = (byte) Math.min(ctx.padding, 255);
		rowEndFile.writeAt((row - 1) * ENTRY, e, 0, ENTRY);
		if (row > rowCount)
			rowCount = row;
	}

	/** nextRow and storeRowPosition under the fixed-width row set's names. */
	protected boolean isComplete(RowContext ctx) throws SQLException {
		return nextRow(ctx);
	}

	protected void storeRow(long row, RowContext ctx) throws SQLException {
		storeRowPosition(row, ctx);
	}

	/** Where a row moved or added is written: the end of the file. */
	protected long allocatePosition() throws SQLException {
		return getFileLength();
	}

	/** Where the bytes after row (its text and padding) end. */
	private long endOf(long row) throws SQLException {
		byte[] e = new byte[ENTRY];
		rowEndFile.readFully((row - 1) * ENTRY, e, 0, ENTRY);
		return ByteCodec.readLong(e, 0, 8) + ByteCodec.readInt(e, 8, 4) + (e[12] & 0xFF);
	}

	/** True when row is deleted (its text is gone) or the file has no such row. */
	public boolean isDeleted(long row) throws SQLException {
		RowContext c = new RowContext(tableInfo);
		c.row = row;
		return !nextRow(c) || c.length == 0;
	}

	/**
	 * True when the file has row, a deleted one included (it keeps its place): TextTable2's
	 * isRecordAbsent, the table's end-of-data test (isBeyondEnd), asks it.
	 */
	public boolean hasRow(long row) throws SQLException {
		RowContext c = new RowContext(tableInfo);
		c.row = row;
		return nextRow(c);
	}

	/** Reads len bytes of the text at pos into b; the count read, 0 at the end of the file. */
	protected int cacheRow(long pos, byte[] b, int off, int len) throws SQLException {
		int n = rowWriter.readAt(pos, b, off, len);
		return n < 0 ? 0 : n;
	}

	/** Writes len bytes of b into the text at pos. */
	protected void cacheNewRow(long pos, byte[] b, int off, int len) throws SQLException {
		rowWriter.writeAt(pos, b, off, len);
	}

	/** The length of the text file. */
	protected long getFileLength() throws SQLException {
		return rowWriter.getLength();
	}

	public void addWarning(SQLWarning w) {
		if (warnings == null)
			warnings = w;
		else
			warnings.setNextWarning(w);
	}

	public SQLWarning getWarnings() {
		return warnings;
	}

	public void clearWarnings() {
		warnings = null;
	}

	/* The record view. */

	public void seek(long pos) throws SQLException {
		position = pos;
	}

	public int readBytes(byte[] b, int off, int len) throws SQLException {
		int recordLength = tableInfo.recordLength;
		long header = tableInfo.headerLength;
		int total = 0;
		while (total < len) {
			long rel = position - header;
			if (rel < 0) {
				// the file's own header bytes
				int n = rowWriter.readAt(position, b, off + total, (int) Math.min(-rel, len - total));
				if (n <= 0)
					break;
				total += n;
				position += n;
				continue;
			}
			byte[] record = new byte[recordLength];
			synchronized (this) {
				recordContext.row = rel / recordLength + 1;
				if (!nextRow(recordContext))
					break;
				emptyRecord(record);
				if (recordContext.length > 0)
					formatRow(record, 0, recordContext, parseRow(recordContext));
				else
					record[recordLength - 1] = '*';
			}
			int inRecord = (int) (rel % recordLength);
			int n = Math.min(recordLength - inRecord, len - total);
			System.arraycopy(record, inRecord, b, off + total, n);
			total += n;
			position += n;
		}
		return total == 0 && len > 0 ? -1 : total;
	}

	/** A record of empty values: each column's empty bytes, the status byte a blank. */
	private void emptyRecord(byte[] record) {
		FixedWidthColumn[] columns = tableInfo.columns;
		for (int i = 0; i < columns.length; i++) {
			byte[] empty = columns[i].bytes;
			if (empty != null && !columns[i].isVariableLength())
				System.arraycopy(empty, 0, record, columns[i].offset, Math.min(empty.length, columns[i].getLength()));
		}
		record[record.length - 1] = ' ';
	}

	public void writeBytes(byte[] data, int off, int len) throws SQLException {
		int recordLength = tableInfo.recordLength;
		long rel = position - tableInfo.headerLength;
		if (rel < 0 || rel % recordLength != 0 || len % recordLength != 0)
			throw SQLState.SQLException("Failed to write a partial record at " + position + " of " + rowWriter, 139264);
		synchronized (this) {
			// new rows go after the last one, so all rows must be known first
			seekRow(Long.MAX_VALUE);
			appendContext.row = rel / recordLength + 1;
			writeRows(data, off, len);
		}
		position += len;
	}

	protected long getEndPosition() throws SQLException {
		seekRow(Long.MAX_VALUE);
		return tableInfo.headerLength + rowCount * tableInfo.recordLength;
	}

	/** Cuts the table after the rows the length leaves (the text after them goes). */
	protected synchronized void setEnd(long len) throws SQLException {
		seekRow(Long.MAX_VALUE);
		long rows = Math.max(0L, (len - tableInfo.headerLength) / tableInfo.recordLength);
		if (rows > rowCount)
			throw SQLState.SQLException("Failed to extend " + rowWriter + " by empty rows.", 139264);
		if (rows < rowCount) {
			rowWriter.truncateAt(rows == 0 ? tableInfo.dataOffset : endOf(rows));
			rowEndFile.truncateAt(rows * ENTRY);
			rowCount = rows;
			rowBufferCache = new LongObjectHashMap(64);
		}
	}

	protected void syncAll() throws SQLException {
		try {
			rowEndFile.close();
			indexFile.delete();
		} finally {
			super.syncAll();
		}
	}
}
