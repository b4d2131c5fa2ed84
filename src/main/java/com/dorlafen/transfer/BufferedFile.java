package com.dorlafen.transfer;

import com.dorlafen.storage.LobResource;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file kept by one owner alone (its whole range is locked), whose blocks are kept in memory once
 * read. Writes go through to the file at once and update the kept blocks, so the file is always
 * current; locks are the wrapped file's.
 */
public class BufferedFile extends PageContext {

	/** Blocks kept at most, the least recently used dropped first. */
	private static final int maxBlocks = 1024;

	private final PageContext file;

	private long position;

	private final LinkedHashMap blocks = new LinkedHashMap(64, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > maxBlocks;
		}
	};

	public BufferedFile(PageContext file, int blockSize) {
		super(file.name, file.getCapacity(), blockSize);
		this.file = file;
	}

	public void seek(long position) {
		this.position = position;
	}

	/** A whole block of the file, or null when the file ends inside it. */
	private byte[] block(long blockNo) throws SQLException {
		Long key = Long.valueOf(blockNo);
		byte[] data = (byte[]) blocks.get(key);
		if (data == null) {
			data = new byte[getBlockSize()];
			if (file.read(blockNo * data.length, data) < data.length)
				return null;
			blocks.put(key, data);
		}
		return data;
	}

	public int readBytes(byte[] b, int offset, int len) throws SQLException {
		if (len == 0)
			return 0;
		int size = getBlockSize();
		long blockNo = position / size;
		int inBlock = (int) (position % size);
		int n = Math.min(len, size - inBlock);
		byte[] data = block(blockNo);
		if (data == null) {
			n = file.read(position, b, offset, n);
		} else {
			System.arraycopy(data, inBlock, b, offset, n);
		}
		if (n > 0)
			position += n;
		return n;
	}

	public void writeBytes(byte[] b, int offset, int len) throws SQLException {
		file.write(position, b, offset, len);
		int size = getBlockSize();
		long end = position + len;
		for (long blockNo = position / size; blockNo * size < end; blockNo++) {
			byte[] data = (byte[]) blocks.get(Long.valueOf(blockNo));
			if (data != null) {
				long from = Math.max(position, blockNo * size);
				long to = Math.min(end, (blockNo + 1) * size);
				System.arraycopy(b, offset + (int) (from - position), data, (int) (from - blockNo * size),
						(int) (to - from));
			}
		}
		position = end;
	}

	protected void setEnd(long newLength) throws SQLException {
		file.setLength(newLength);
		blocks.clear();
	}

	public long getLength() throws SQLException {
		return file.length();
	}

	protected void closeStore() throws SQLException {
		blocks.clear();
		file.close();
	}

	public void setAccessMode(int access) throws SQLException {
		file.setAccessMode(access);
		setCapacity(access);
	}

	public LobResource lockRegion(Object holder, long position, long len, boolean shared, int flags)
			throws SQLException {
		return file.lockRegion(holder, position, len, shared, flags);
	}

	public boolean testRegion(long position, long len, boolean shared) throws SQLException {
		return file.testRegion(position, len, shared);
	}

	/** The wrapped file's locks give their regions back themselves. */
	protected void onUnlock(long position, long len) {
	}
}
