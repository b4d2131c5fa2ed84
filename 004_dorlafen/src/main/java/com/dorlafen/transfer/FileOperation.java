/*
 * Base for pooled file operations: it keeps the DatabaseFile and a status code, passes the
 * database name and timeouts up to PooledConnection, and has helpers that give an operation back
 * and that fetch a remote operation from a caller-supplied pool keyed by host, port, user,
 * password and level.
 */
package com.dorlafen.transfer;

import com.dorlafen.storage.Session;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public abstract class FileOperation extends PooledConnection
{ 
	public int getStatus() 
	{	return status;
	}
	public void setStatus( int status) 
	{	this.status = status;
	}
	public DatabaseFile getConnection() {
		return connection;
	}

	/** The database the operation works on (the pooled entry's value). */
	public String getDatabaseName() {
		return getValue();
	}

	/**
	 * The last argument becomes PooledConnection's timeout, which returnToPool uses when it is
	 * given 0.
	 */
	protected FileOperation( String name, DatabaseFile conn
		, int timeout, final int mode, Session options, int level) throws SQLException
	{ super( name, conn.getDatabaseName(), timeout, options.lockTimeout, level);
		setStatus( mode);
		this.connection = conn;
	}

	/** BaseConnection's name for release: count uses given back, then closed after delay (negative: at once). */
	public void applyStatus( int count, int delay) throws SQLException
	{	release( count, delay);
	}

	protected static final void releaseOperation( FileOperation t, Session option) throws SQLException
	{ if( t != null)
			t.release( FileOperation.defaultType, option.timeout);
	}

	/**
	 * Gives the operation back with a delay of 0 instead of a session's timeout; null is ignored.
	 */
	protected static final void releaseQuietly( FileOperation op) throws SQLException
	{ if( op != null)
			op.release( FileOperation.defaultType, 0);
	}

	// 从公用资源池中获取可读远程文件连接
	public static final RemoteOperation openRemote( com.dorlafen.storage.ObjectPool pool
		, RemoteFile spec) throws SQLException
	{ 	int level = 0x1000;
		int timeout = FileOperation.defaultType;
		// 获取一基于该名字的文件连接
		String param = spec.location.host + '|'
			+ ((char) spec.location.port) + '|' 
			+ spec.location.user + '|'
			+ spec.location.password + ((char) level);
		int tmout = spec.getOptions().lockTimeout;
		// The pool wait lasts at least 30000 ms: a lockTimeout of 5000 becomes 30000, while 45000
		// stays 45000.
		if( tmout < 30000) tmout = 30000;
		Object obj = pool.getOrCreateWithTimeout( param, level, spec, timeout, spec.getOptions(), tmout);
		// The pool returns the sentinel when the wait ran out, and that becomes an SQLException.
		if( obj == com.dorlafen.global.DbConstants.SENTINEL_OBJECT)
			throw SQLState.SQLException( 
				new StringBuffer().append( "Timeout Interrupted Exception: beyond ")
				.append( spec.getOptions().lockTimeout).append( " msecs to "
				).append( "open a database of ").append( spec.getDatabaseName()).append( '.').toString()
				, 721152);
		return (RemoteOperation) obj;
	}
	
	protected int status;
	public static int defaultType = 6;
	protected DatabaseFile connection = null;
}
