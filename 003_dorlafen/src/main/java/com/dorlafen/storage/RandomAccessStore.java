package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.FileFactory;
import com.dorlafen.transfer.PageContext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.sql.SQLException;

/**
 * Store backed by a RandomAccessFile; regions are locked through its FileChannel.
 *
 */
public class RandomAccessStore extends PageContext {

	// The file that gets accessed.
	private File file = null;

	// The file handle (used for positional access).
	private RandomAccessFile raf = null;

	// The file channel giving access to locking.
	private FileChannel channel = null;

	// The region locks lockRegion handed out: closing the channel drops them all, so setAccessMode
	// takes them again on the reopened file (weak: a handle nobody keeps can no longer be released).
	private final java.util.Set<FileLockHandle> regions = java.util.Collections.newSetFromMap(
			new java.util.WeakHashMap<FileLockHandle, Boolean>());

	/**
	 * Access values 0 to 3 open the file in "rws" mode, so every write reaches the device together
	 * with its metadata before returning. Any other value opens it read-only.
	 */
	private static String modeFor(int mode) {
		switch (mode) { 
		case 0:
		case 1:
		case 2:
		case 3:
			return "rws";
		default:
			return "r";
		}
	}

	public File getFile() {
		return file;
	}

	public RandomAccessStore(String path, File file, int access, int dataOffset) throws SQLException {
		super(path, access, dataOffset);
		
		this.file = file;

		try {
			raf = new RandomAccessFile(file, modeFor(access));
			channel = raf.getChannel();
		
		} catch(IOException ex) {
			throw flushAndWrap(ex);
		}        		
	}	

	protected void closeStore() throws SQLException {	
		try {
			// Close and clear the handles under the monitor, so lockRegion and testRegion see
			// either an open file or null. The finally nulls them even when close throws, so the
			// store then counts as closed.
			synchronized(monitor) {
				if (raf != null) {
					try {
						raf.close();
					} finally {
						raf = null;
						channel = null;
					}
				}
			}
		} catch (IOException ex) {						
			throw flushAndWrap(ex);					
		} finally {
			// The file and context are dropped whether or not closing succeeded.
			file = null;
			context = null;
		}
	}
	
	public void setAccessMode(int access) throws SQLException {
		// The file is reopened only when the access level actually changes. The range lock from
		// position 0 is held across the close and reopen, and the OS region locks are taken again.
		if (getCapacity() != access) {
			FileLockHandle lost = null;
			lockRange(0);
			try {
				synchronized(monitor) {
					raf.close();
					raf = null;
					channel = null;
					
					raf = new RandomAccessFile(file, modeFor(access));
					channel = raf.getChannel();
					for (FileLockHandle region : regions)
						if (!region.retake(channel))
							lost = region;
				}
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
			raf.seek(position);
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}
	}

	public int readBytes(byte[] b, int offset, int len) throws SQLException {
		try {
			return raf.read(b, offset, len);
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}
	}

	public void writeBytes(byte[] b, int offset, int len) throws SQLException {
		try {
			raf.write(b, offset, len);
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}        	
	}
	
	protected void setEnd(long newLength) throws SQLException {        	
		try {
			FileFactory.setFileLength(raf, newLength);
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}        	
	}
	
	public long getLength() throws SQLException {        	
		try {
			return raf.length();
		} catch (IOException ex) {       	
			throw flushAndWrap(ex);
		}
	}
	
	public LobResource lockRegion(Object holder, long position, long len, 
			boolean shared, int flags) throws SQLException {
		// Closed-state check under the monitor. The channel can still be cleared by a concurrent
		// close after this; the NullPointerException handler reports that case with the same
		// closed error.
		synchronized(monitor) {
			if (raf == null) {
				throw SQLState.SQLException("Failed to access file " + name + 
						" for it has been closed.", 393216);        			
			}    			
		}

		try {
			try {
				FileLock lock = lockRegionWait(position, len, shared, flags);
				
				if (lock != null) {   			
					FileLockHandle region = new FileLockHandle(holder, lock);
					synchronized(monitor) {
						regions.add(region);
					}
					return region;
				}
			} catch (IOException ex) {
			}
			
			// Reached both when no lock came within the wait budget and when locking threw
			// IOException.
			throw SQLState.SQLException("Failed to lock the data region[" + position + "," + (position + len) + 
					"] of " + name, 721152);
		} catch (NullPointerException ex) {
			throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);        			
		}
	}
	
	/**
	 * Null means "not available now". A lock held by another program and an overlapping lock
	 * already held in this JVM are both reported this way.
	 */
	private FileLock tryLockRegion(long position, long len, boolean shared)
	throws IOException {
		
		try {
			return channel.tryLock(position, len, shared);
		} catch (OverlappingFileLockException ex) {
			return null;
		}    	
	}    
	
	// retries every 5 ms until the given time (default 1000 ms) is used up
	private FileLock lockRegionWait(long position, long len, boolean shared, long flags)
	throws IOException {
		
		FileLock lock = tryLockRegion(position, len, shared);
		
		if (lock != null) {
			return lock;
		} 
		
		// Flags is a wait budget in milliseconds, and 0 means 1000. With 1000 there are up to 200
		// retries, 5 ms apart. A negative budget allows only the first attempt.
		if (flags == 0)
			flags = 1000;
		
		while (flags > 0) {  			
			flags -= 5;

			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				// An interrupt ends the wait with no lock. Thread.sleep has cleared the interrupt
				// status, so it is set again for the caller.
				Thread.currentThread().interrupt();
				return null;
			}
			
			lock = tryLockRegion(position, len, shared);
			
			if (lock != null) {
				return lock;
			} 
		}
		
		return null;    	
	}    

	protected void onUnlock(long position, long len) throws SQLException {
		// nothing.        
	}
	
	/**
	 * Returns true when the region cannot be locked right now, and false when it is free. The
	 * probe lock is released at once.
	 */
	public boolean testRegion(long position, long len, boolean shared) throws SQLException {
		synchronized(monitor) {
			if (raf == null) {
				throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);        			
			}    			
			
			try {
				FileLock lock = tryLockRegion(position, len, shared);
				
				if (lock == null) {   			
					return true;
				}
				
				lock.release();
				
				return false;
			} catch (IOException ex) {
				throw flushAndWrap(ex);
			}         			
		}
	}  
}
