/*
 * Implements the page store over a LockableFile opened from a StoreFile. Seeks, reads, writes,
 * truncation and length queries go straight to that file, and each IOException is wrapped through
 * flushAndWrap. Region locks are taken through the file and returned as LockedRegion objects kept
 * in a weak set, so setAccessMode can lock them again after it reopens the file under the range
 * lock from position 0. The monitor guards the lf field against closeStore, which nulls it, and
 * the lock methods report a closed file when they find it null.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.PageContext;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Store backed by a <code>LockableFile</code>, which also handles region locking.
 */

class LockableFileStore extends PageContext {

	// The file that gets accessed.
	private StoreFile f = null;

	private LockableFile lf = null;

	// The regions lockRegion handed out: the server drops them with the old file id, so setAccessMode
	// locks them again on the reopened file (weak: a region nobody keeps can no longer be released).
	private final java.util.Set<LockedRegion> regions = java.util.Collections.newSetFromMap(
			new java.util.WeakHashMap<LockedRegion, Boolean>());

	private static String modeFor(int mode) {
		switch (mode) { 
		case 0:
			break;
		case 1:
			return "rw";
		case 2:
			break;
		case 3:
			return "rw";
		default:
			return "r";
		}
		
		return "w";
	}
	
	public File getFile() {
		return f.getFile();
	}

	public LockableFileStore(String path, StoreFile file, int access, int dataOffset) throws SQLException {
		super(path, access, dataOffset);
		
		this.f = file;

		try {
			// The file is opened with the same access value given to the superclass; a failure
			// surfaces as the SQLException from flushAndWrap.
			lf = new LockableFile(file, access);
		} catch(IOException ex) {
			throw flushAndWrap(ex);
		}        		
	}

	protected void closeStore() throws SQLException {
		try {
			synchronized(monitor) {
				if (lf != null) {
					// lf is nulled even when close fails, so later lock calls report the file as
					// closed.
					try {
						lf.close();
					} finally {
						lf = null;
					}
				}
			}
		} catch (IOException ex) {						
			throw flushAndWrap(ex);					
		} finally {
			// The file and context references are dropped whether or not the close succeeded.
			f = null;
			context = null;
		}
	}
	
	public void setAccessMode(int access) throws SQLException {
		// The file is reopened only when the access level changes, while holding the range lock
		// from position 0; the regions held are locked again on the new file id.
		if (getCapacity() != access) {
			// Holds the last region that could not be locked again. The error is thrown only after
			// the finally block, so the range lock is released before it is raised.
			LockedRegion lost = null;
			lockRange(0);
			try {
				synchronized(monitor) {
					lf.close();
					lf = null;				
					lf = new LockableFile(f, access);
					for (LockedRegion region : regions)
						if (!region.relock(lf))
							lost = region;
				}
				// The new capacity is recorded only after the reopen succeeded; an IOException
				// leaves the old value in place.
				setCapacity(access);
			} catch (IOException ex) {
				throw flushAndWrap(ex);
			} finally {
				unlockRange();
			}
			if (lost != null)
				throw SQLState.SQLException("Failed to lock the data region[" + lost + "] of " + name + " again", 721152);
		}
	}
		
	public void seek(long position) throws SQLException {
		try {
			lf.seek(position);
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}
	}

	public int readBytes(byte[] b, int offset, int len) throws SQLException {
		try {
			return lf.read(b, offset, len);
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}
	}

	public void writeBytes(byte[] b, int offset, int len) throws SQLException {
		try {
			lf.write(b, offset, len);
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}        	
	}
	
	protected void setEnd(long newLength) throws SQLException {        	
		try {
			lf.truncate(newLength);
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}        	
	}

	public long getLength() throws SQLException {        	
		try {
			return lf.getLength();
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}
	}

	public LobResource lockRegion(Object holder, long position, long len, 
			boolean shared, int flags) throws SQLException {
		try {
			synchronized(monitor) {
				if (lf == null) {
					throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);        			
				}    			
			}

			try {
				// lf is read here outside the monitor, so a concurrent closeStore can null it
				// between the check and this call; the resulting NullPointerException is reported
				// as the same closed-file error.
				if (lf.lockRegion(position, len, shared, flags)) {     			
					LockedRegion region = new LockedRegion(holder, this, position, len, shared);
					synchronized(monitor) {
						regions.add(region);
					}
					return region;
				}
			} catch (NullPointerException ex) {
				throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
			}

			// Reached when the file refuses the lock.
			throw SQLState.SQLException("Failed to lock the data region[" + position + "," + (position + len) + 
					"] of " + name, 721152);
		} catch (IOException ex) {
			throw flushAndWrap(ex);
		}
	}       

	protected void onUnlock(long position, long len) throws SQLException {
		try {
			synchronized(monitor) {
				if (lf == null) {
					throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);        			
				}    			
				
				lf.unlock(position, len);
			}
		} catch (IOException ex) {
			throw flushAndWrap(ex);
		}
	}	
	
	public boolean testRegion(long position, long len, boolean shared) throws SQLException {
		try {
			synchronized(monitor) {
				if (lf == null) {
					throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);        			
				}    			
				
				// Returns true when the region cannot be locked now. A lock that succeeds is
				// released at once, so the test leaves no lock behind.
				if (lf.tryLock(position, len, shared)) {
					lf.unlock(position, len);
					return false;
				}
			}
		} catch (IOException ex) {
			throw flushAndWrap(ex);
		}         			

		return true;
	}  
}
