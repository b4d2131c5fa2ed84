/*
 * Wraps another AbstractLobStream and forwards locking, sizing, capacity, file and region calls to
 * it. Calls that take a start position pass it through translatePos, which is the identity here,
 * so a subclass can shift positions before they reach the delegate.
 */
package com.dorlafen.storage;

import java.io.File;
import java.sql.SQLException;

public abstract  class DelegatingLob extends AbstractLobStream {
	protected AbstractLobStream delegate=null;
	public String toString(){
		return delegate.toString();
	}
	public DelegatingLob(AbstractLobStream delegate) throws SQLException {
		this.delegate=delegate;
	}
	protected void lockRange(long i) throws SQLException {
		this.delegate.lockRange(i);
	}

	protected  void unlockRange(){
		this.delegate.unlockRange();
	}
	/**
	 * Flushes through syncAll before an error is reported. If the flush fails too, its exception
	 * is returned with ex chained behind it; otherwise ex is returned as given.
	 */
	protected SQLException chainFlushError(SQLException ex){
		try{
			this.syncAll();
		}catch (SQLException e){
			e.setNextException(ex);
			ex=e;
		}
		return ex;
	}

	protected void finalize() throws SQLException {
		super.finalize();
		// Drops the reference after the superclass finalizer runs.
		this.delegate=null;
	}
	protected void syncAll() throws SQLException {
		this.delegate.syncAll();
	}
	public int getCapacity(){
		return delegate.getCapacity();
	}
	public void setCapacity(int value) {
		this.delegate.setCapacity(value);
	}
	public boolean isLocked(int newSize) throws SQLException {
		return this.delegate.isLocked(newSize);
	}
	public  void truncateTo(int newSize) throws SQLException {
		this.delegate.truncateTo(newSize);
	}
	protected long getEndPosition() throws SQLException {
		return this.delegate.getEndPosition();
	}
	protected void setEnd(long j) throws SQLException {
		delegate.setEnd(j);
	}
	public File getFile() {
		return delegate.getFile();
	}
	/**
	 * Identity mapping: position 10 reaches the delegate as 10 unless a subclass overrides this.
	 */
	protected long translatePos(long p){return p;}
	public LobResource openSegment(Object source, long j, long k, boolean fileLock, int flags) throws SQLException {
		return this.delegate.openSegment(source,translatePos(j),k,fileLock,flags);
	}

	public boolean tryLock(long j, long k, boolean fileLock) throws SQLException {
		return this.delegate.tryLock(translatePos(j),k,fileLock);
	}

	protected void setRegionLength(long j, long k) throws SQLException {
		delegate.setRegionLength(translatePos(j),k);
	}
}
