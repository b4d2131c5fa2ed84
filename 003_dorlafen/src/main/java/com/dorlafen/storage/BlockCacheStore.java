/*
 * Caches fixed-size blocks of a delegate stream in a HitCountCache keyed by block index, and
 * writes every write through to the delegate. One position, set by seek and advanced by readBytes
 * and writeBytes, drives both paths. Reads go through readBlocks, which loads and caches only
 * complete blocks. writeBytes patches blocks already cached and adds whole aligned blocks while
 * fewer than 50 are held. syncAll and setEnd empty the cache.
 */
package com.dorlafen.storage;

import com.dorlafen.global.HitCountCache;

import java.sql.SQLException;

class BlockCacheStore extends DelegatingLob {

	private HitCountCache blockCache;
	private int blockSize;
	private long position;
	private byte[] writeBuffer; // preallocated buffer used by writeBuffers

	public BlockCacheStore(AbstractLobStream lob, int blockSize) throws SQLException { 
		this(lob, blockSize, 512);
	}

	public BlockCacheStore(AbstractLobStream lob, int blockSize, int collectionThreshold) throws SQLException { 
		super(lob);
		blockCache = new HitCountCache((collectionThreshold * 4) / 3, collectionThreshold);
		this.blockSize = blockSize;
		this.position = -1;
		this.writeBuffer = new byte[blockSize];
	}

	// ------------------------------ internal interface ------------------------------

	protected void syncAll() throws SQLException {
		super.syncAll();
		blockCache.clear();
	}

	public void writeBuffers(long position, byte[] first, byte[] second) throws SQLException {
		lockRange(position);

		try { 
			seek(position);
			// writeBuffer holds exactly blockSize bytes, so the two arrays are merged into one
			// write only when together they fit; otherwise each is written on its own from the
			// same seeked position.
			if ((first.length + second.length) <= blockSize) { // use a block write
				System.arraycopy(first, 0, writeBuffer, 0, first.length);
				System.arraycopy(second, 0, writeBuffer, first.length, second.length);
				writeBytes(writeBuffer, 0, first.length + second.length);
			} else {
				writeBytes(first, 0, first.length);
				writeBytes(second, 0, second.length);
			}
		} finally {
			unlockRange();
		}
	}
	
	public void seek(long pos) throws SQLException {
		this.position = pos;
	}
	
	public int readBytes(byte[] b, int offset, int length) throws SQLException {
		int read = readBlocks(this.position, b, offset, length);
		if (read > 0) {
			this.position += read;
		}
		return read;
	}

	/**
	 * Update the cached blocks touched by the write (caching whole new blocks
	 * while fewer than 50 are held), then write through to the delegate.
	 * @param b
	 * @param offset
	 * @param length
	 * @throws SQLException
	 */
	public void writeBytes(byte[] b, int offset, int length) throws SQLException { 
		// populate cache... 
		int bufferOffset = offset;
		int written = 0;
		long bstart = (position / blockSize) * blockSize; // truncate position to beginning of block
		if (bstart != position) {
			// Bytes from position to the end of its block, capped at length. Example: blockSize
			// 512 and position 700 give bstart 512 and diff 324; a 1000-byte write then covers
			// block 2 whole and 164 bytes of block 3.
			int diff = blockSize - (int) (position - bstart);
			if (diff > length) 
				diff = length;
			
			int index = (int) (bstart / blockSize);
			byte[] block = (byte[]) blockCache.get(index);
			if (block != null) {
				System.arraycopy(b, bufferOffset, block,(int) (position - bstart), diff);
			}
			written += diff;
			bufferOffset += diff;
			bstart += blockSize;
		}
		while (written < length) {
			int diff = blockSize;
			if (diff > length - written)
				diff = length - written;


			int index = (int) (bstart / blockSize);
			byte[] block = (byte[]) blockCache.get(index);
			if (block != null) {
				System.arraycopy(b, bufferOffset, block, 0, diff);
			} else if (diff == blockSize && blockCache.size() < 50) {
				block = new byte[blockSize];
				System.arraycopy(b, bufferOffset, block, 0, diff); 
				blockCache.put(index, block);
			}

			written += diff;
			bufferOffset += diff;
			bstart += blockSize;
		}
		// ... then do the actual write
		delegate.seek(position);
		delegate.writeBytes(b, offset, length);
		position += length;
	}

	protected void setEnd(long newEnd) throws SQLException {
		// Cleared before truncating, so no cached block keeps bytes past the new end.
		blockCache.clear();
		super.setEnd(newEnd);
	}

	// -------------------------------- private support stuff --------------------------------

	private int readBlocks(long position, byte[] b, int offset, int length) throws SQLException {
		long bstart = (position / blockSize) * blockSize;  // truncate position to beginning of block
		int index = (int) (bstart / blockSize);
		byte[] block = (byte[]) blockCache.get(index);
		int read;
		boolean readMore;
		if (block == null) {
			block = new byte[blockSize];
			delegate.seek(bstart);
			read = delegate.readBytes(block, 0 ,blockSize);
			// Only a complete block is cached and lets the read go on into the next block; a short
			// read marks the end of the data.
			if (read == blockSize) {
				blockCache.put(index, block);
				readMore = true;
			} else if (read < 0) {
				return -1;
			} else { // read < blocksize
				readMore = false;
			}
		} else {
			read = blockSize;
			readMore = true;
		}

		// Bytes available from position to the end of the loaded data. Example: blockSize 512,
		// position 700 and a full block 1 give 512 + 512 - 700 = 324. Zero with length > 0 means
		// position is at the end of the data, and -1 is returned.
		int diff = (int)(bstart + read - position);
		if (diff == 0 && length > 0)
			return -1;
		if (diff >= length)
			diff = length;

		System.arraycopy(block, (int) (position - bstart), b, offset, diff);

		if (diff < length && readMore) {
			// The read continues at the next block boundary; a -1 from there is ignored, so the
			// bytes already copied are still returned.
			int readCount = readBlocks(position + diff, b, offset + diff, length - diff);
			if (readCount > 0)
				diff += readCount;
		}
		return diff;
	}
}
