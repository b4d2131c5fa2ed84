/*
 * A statement built on BufferedStream that keeps a small pool of reusable objects and a state
 * code. recycle returns objects to the pool, or destroys them when the pool is full. cancel, which
 * close calls, destroys every pooled object while state reads STATE_LOCKED. Subclasses supply
 * destroy, doClose and fetchFull; fetch and fetchWith call fetchFull with nulls and 0 for the
 * arguments they lack.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

public abstract class PooledStatement extends BufferedStream {
	public static final int STATE_OPEN = 0x01;
	public static final int STATE_NEW= 0x02;
	public static final int STATE_PREPARED = 0x03;
	public static final int STATE_LOCKED = 0x04;
	public static final int STATE_HOLD = 0x05;
	public static final int STATE_DONE = 0x06;
	public static final int STATE_JOINED = 0x07;
	public static final int STATE_OPENED = 0x08;
	public static final int STATE_GONE = 0x09;
	public static final int STATE_ERROR	= 0x0A;
	// The statement's own state (STATE_OPEN, STATE_LOCKED ...), not the pool entry's ResourceRef.state:
	// cancel runs inside the entry's close, whose state must stay CLOSING until the close ends.
	protected int state = STATE_OPEN;
	protected ExecutionContext context;
	protected Session options;
	protected Object cachedResult;
	protected final ObjectArrayList pool=new ObjectArrayList();
	protected PooledStatement(java.lang.String path, LobHandle source, int flags, int mode, Session config) throws SQLException {
		// Timeout has a floor of 30000: a configured 5000 becomes 30000, while 60000 is passed as
		// is.
		super(path, source, flags, mode, config,config.timeout <30000?30000: config.timeout);
		this.context= source.target;
		this.options=config;
		initialize(mode,config);
	}
	public synchronized void flush(int option) throws SQLException {
		// option is not used; every flush goes through flushAll.
		flushAll();
	}
	protected void recycle(Object object){
		if(object!=null){
			// The size is checked outside the lock, and objects are added while it is 5 or less,
			// so the pool holds up to six.
			if(pool.size()>5){
				destroy(object);
			}else {
				synchronized (this.pool){
					this.pool.add(object);
				}
			}
		}
	}
	/**
	 * state is back to STATE_OPEN afterwards, even if releaseAll throws.
	 */
	public void cancel() throws SQLException {
		try {
			state = STATE_LOCKED;
			releaseAll();
		}finally {
			state=STATE_OPEN;
		}
	}
	/** The pool closes the statement: cancel under the pool's name. */
	public void close() throws SQLException {
		cancel();
	}
	protected void releaseAll(){
		if(this.pool.size()>0) {
			synchronized (this.pool) {
				// Removing from the end leaves the earlier indexes in place at each step.
				for (int i = this.pool.size() - 1; i >= 0; i--) {
					this.destroy(this.pool.remove(i));
				}
			}
		}
	}
	protected abstract void destroy(Object object);
	/**
	 * Starting a frame first closes whatever the statement held, through doClose.
	 */
	protected  void onStart(int frame, Session opts) throws SQLException {
		this.doClose();
	}
	protected abstract void doClose() throws SQLException;
	public Object fetch(int option, ExecutionContext context) throws SQLException {
		return this.fetchFull(option,context,null,null,0);
	}
	public Object fetchWith(int option, ExecutionContext context,Object arg) throws SQLException {
		return this.fetchFull(option,context,arg,null,0);
	}
	protected abstract Object fetchFull(int option, ExecutionContext context, Object arg, Exception ex, int bit) throws SQLException;
}
