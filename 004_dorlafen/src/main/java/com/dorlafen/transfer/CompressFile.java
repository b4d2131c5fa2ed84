/*
 * Gives a DatabaseFile a pooled compressor: openFile fetches or builds the instance from one
 * static pool keyed by the file's key, the constructor opens it so initialize attaches the
 * compressor, refresh flushes it while open, and close shuts it and leaves the connection closed.
 */
package com.dorlafen.transfer;

import com.dorlafen.storage.Session;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class CompressFile extends FileOperation
{ 
	protected String describe()
	{	return "compress file";
	}
	protected CompressFile( String name, DatabaseFile conn
		, int timeout, final int mode, Session options) throws SQLException
	{ super( name, conn, timeout, mode, options, options.timeout);
		// Runs after super has stored connection, which initialize hands to Compressors.open.
		open( timeout, options);
	}

	protected com.dorlafen.storage.ObjectPool getPool() { return compressPool;}
	
	protected static final void releasePool()
	{	compressPool.releaseAll();
	}
	
	/**
	 * 从数据库连接池中获取一个已存在的数据库连接
	 * @param conn 数据库连接属性
	 * @return 数据库连接
	 */
	public static final CompressFile openFile( DatabaseFile conn) throws SQLException
	{ 	int level = 0x1000;
		int timeout = CompressFile.defaultType;
		// 获取一基于该名字的文件连接
		String param = conn.getKey() + (char) level;
		Object obj = compressPool.getOrCreate( param, level, conn, timeout, conn.getOptions());
		// The pool returns the sentinel rather than an instance when its wait ran out.
		if( obj == com.dorlafen.global.DbConstants.SENTINEL_OBJECT)
			throw SQLState.SQLException( 
				new StringBuffer().append( "Timeout Interrupted Exception: beyond ")
				.append( conn.getOptions().lockTimeout).append( " msecs to "
				).append( "open a database of ").append( conn.getDatabaseName()).append( '.').toString()
				, 721152);
		return (CompressFile) obj;
	}

	protected void initialize( int timeout, final Session options) throws SQLException
	{	this.compressor = Compressors.open( connection);
	}

	public synchronized void refresh( int option) throws SQLException
	{ ensureOpen();
		if( compressor != null)
			compressor.flush( option);
	}

	public void close() throws SQLException
	{ try
		{ state = PooledConnection.MODE_CLOSE;
			// compressor is nulled even if its close throws, and state ends as STATE_CLOSED, so
			// later refresh calls fail in ensureOpen.
			if( compressor != null)
			{ try
				{	compressor.close();
				}
				finally
				{ compressor = null;
				}
			}
		}
		finally
		{ state = STATE_CLOSED;
		}
	}

	public com.dorlafen.global.ObjectArrayList getOutputBuffer() { return compressor.output;}
	
	protected Compressor compressor;
	/**
	 * Shared by every CompressFile; releasePool empties it.
	 */
	private static transient com.dorlafen.storage.ObjectPool compressPool = new com.dorlafen.storage.ObjectPool( new CompressFileFactory());
}
