package com.dorlafen.storage;

import com.dorlafen.transfer.PageContext;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The engine's view (an AbstractLobStream) of a file opened for positional access (a
 * PageContext from FileFactory.open: a local file, a file of a FileProxy server or a memory
 * file). The primitives map one to one: truncateTo changes the access mode (as setAccessMode),
 * syncAll closes the file, getEndPosition is its length, setEnd sets it, openSegment locks a
 * region, tryLock tells whether a region is locked by another, setRegionLength gives a region
 * back.
 */
public class PagedLob extends AbstractLobStream {

	private PageContext page;

	private final FileNode node;

	private final String name;

	private int mode;

	/** Held by the positioned operations of AbstractLobStream between seek and transfer. */
	private final ReentrantLock range = new ReentrantLock();

	public PagedLob(PageContext page, FileNode node, int mode) {
		this.page = page;
		this.node = node;
		this.name = node == null ? page.toString() : node.getPath();
		this.mode = mode;
	}

	private PageContext page() throws SQLException {
		PageContext p = page;
		if (p == null)
			throw com.dorlafen.global.SQLState.SQLException("Failed to access file " + name + " for it has been closed.",
					393216);
		return p;
	}

	/** The file this view reads and writes (the index files work on it as a PageContext). */
	public PageContext getPage() throws SQLException {
		return page();
	}

	public File getFile() {
		return node == null ? null : node.getFile();
	}

	public String toString() {
		return name;
	}

	public void seek(long pos) throws SQLException {
		page().seek(pos);
	}

	public int readBytes(byte[] b, int off, int len) throws SQLException {
		return page().readBytes(b, off, len);
	}

	public void writeBytes(byte[] data, int off, int len) throws SQLException {
		page().writeBytes(data, off, len);
	}

	protected void lockRange(long topPosition) {
		range.lock();
	}

	protected void unlockRange() {
		range.unlock();
	}

	/** The access mode the file is open in (0 to 3 write, other values read only). */
	public int getCapacity() {
		return mode;
	}

	public void setCapacity(int mode) {
		this.mode = mode;
	}

	/** Reopens the file in another access mode, when it differs from the current one. */
	public void truncateTo(int newMode) throws SQLException {
		if (mode != newMode) {
			lockRange(0);
			try {
				page().setAccessMode(newMode);
				mode = newMode;
			} finally {
				unlockRange();
			}
		}
	}

	/** Closes the file; later calls do nothing. */
	protected void syncAll() throws SQLException {
		PageContext p = page;
		page = null;
		if (p != null)
			p.close();
	}

	protected void setEnd(long len) throws SQLException {
		page().setLength(len);
	}

	protected long getEndPosition() throws SQLException {
		return page().length();
	}

	public LobResource openSegment(Object key, long from, long len, boolean shared, int flags) throws SQLException {
		return page().lockRegion(key, from, len, shared, flags);
	}

	/** True when the region can't be locked now (another holds it), false when it is free. */
	public boolean tryLock(long from, long len, boolean shared) throws SQLException {
		return page().testRegion(from, len, shared);
	}

	protected void setRegionLength(long from, long len) throws SQLException {
		page().releaseRegion(from, len);
	}
}
