/*
 * Stores LOB data in an AbstractStream, reading and writing at its own cursor set by setPosition.
 * It hands out locked regions keyed by their start offset through a LockManager: openSegment locks
 * a region's start, setRegionLength unlocks it, and tryLock probes it. syncAll saves the source
 * when it is a modified RemoteFile, then drops the stream, locks and source. After that, the
 * region methods report the file as closed.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.File;
import java.sql.SQLException;

public class FileLob extends BaseStore {
	private LobHandle source;
	private AbstractStream file=null;
	private long position=0;
	private LockManager locks=null;

	public FileLob(String path,LobHandle conn, AbstractStream stream, int flags, int capacity) throws SQLException {
		super(path, flags, capacity);
		this.source = conn;
		this.file = stream;
		locks =new LockManager();
	}
	public File getFile(){
		return this.file ==null?null:this.file.getFile();
	}
	protected void syncAll() throws SQLException {
		try{
			synchronized (lock) {
				// instanceof on this LobHandle field is false only for null, so it serves as a
				// null check.
				if (source instanceof LobHandle) {
					if(source.isModified()) {
						LobHandle c = source;
						if(c instanceof RemoteFile) {
							((RemoteFile) c).save();
						}
					}
				}
			}
		}finally{
			// Runs even if saving fails, so the store ends up closed either way.
			this.resource = null;
			this.locks= null;
			this.file=null;
			this.source=null;
		}
	}
	public  void truncateTo(int newSize) throws SQLException {
		// Capacity changes only when the size differs, under the lock on range 0, which is
		// released even if setCapacity throws.
		if(getCapacity()!=newSize){
			lockRange(0);
			try {
				this.setCapacity(newSize);
			} finally {
				unlockRange();
			}
		}
	}
	public void setPosition(long pos) throws SQLException {
		this.position=pos;
	}
	/**
	 * Advances the cursor only by a positive count, so end-of-data or empty reads leave it in
	 * place.
	 */
	public int readChars(byte[] buffer,int offset,int count) throws SQLException {
		int result=this.file.readAt(position,buffer,offset,count);
		if(result>0){
			position+=result;
		}
		return result;
	}
	public void writeBytes(byte[] buffer,int offset,int count) throws SQLException {
		this.file.writeAt(position,buffer,offset,count);
		// Advances by the full count after writeAt, and flags the source so syncAll saves it.
		position+=count;
		if(this.source instanceof LobHandle) {
			this.source.setModified(true);
		}
	}
	protected void setEnd(long j) throws SQLException {
		this.file.truncate(j);
	}
	protected long getEndPosition() throws SQLException {
		return this.file.getLength();
	}
	public LobResource openSegment(Object source,long j, long k, boolean fileLock, int flags) throws SQLException {
		synchronized (lock) {
			if (this.file == null)
				throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
		}
		try {
			// The lock call is outside the monitor, so syncAll can null locks in between. The
			// resulting NullPointerException is reported as the same closed-file error.
			if (locks.lock(j, flags))
				return new LockedRegion(source, this, j, k, fileLock);
			throw SQLState.SQLException("Failed to lock the data region[" + j + "," + (j + k) + "] of " + fileName, 721152);
		}catch (NullPointerException ex){
			throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
		}
	}
	protected void setRegionLength(long j, long k) throws SQLException {
		synchronized (lock) {
			if (this.file == null)
				throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
			// Releases the lock that openSegment took on start j; k is not used here.
			locks.unlock(j);
		}
	}

	public boolean tryLock(long j, long k, boolean fileLock) throws SQLException {
		synchronized (lock) {
			if(this.file==null)
				throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
			return this.locks.tryLock(j);
		}
	}
}
