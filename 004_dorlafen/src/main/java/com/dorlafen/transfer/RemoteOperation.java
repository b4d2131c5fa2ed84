/*
 * Base for remote file connections: subclasses implement connect and execute, the constructor
 * opens the connection at once through initialize, and channels holds idle per-operation channels
 * that recycleItem returns and closeChannels closes in reverse order. executeOp and executeWithArg
 * both enter execute with no prior exception and a loop count of 0.
 */
package com.dorlafen.transfer;

import com.dorlafen.storage.Session;
import java.sql.SQLException;

public abstract class RemoteOperation extends FileOperation
{ 
	// 操作代码
  public static final int OP_OPEN=1;
  public static final int OP_STAT=2;
  public static final int OP_LIST=3;
  public static final int OP_DELETE=4;
  public static final int OP_RENAME=5;
  public static final int OP_READ=6;
  public static final int OP_WRITE=7;
  public static final int OP_CLOSE=8;
  public static final int OP_SYNC=9;
  public static final int OP_COPY=10;
  
  public synchronized void refresh( int option) throws SQLException
	{ ensureOpen();
	}

	/**
	 * The level passed up is options.timeout floored at 30000, so 10000 becomes 30000.
	 */
	protected RemoteOperation( String name, RemoteFile conn
		, int timeout, final int mode, Session options) throws SQLException
	{ super( name, conn, timeout, mode, options
			, (options.timeout < 30000) ? 30000 : options.timeout);
		remoteInfo = conn.location;
		this.options = options;
		// open must come after options is set, since subclass connect code reads it.
		open( timeout, options);
	}

	protected abstract Object execute( int type, com.dorlafen.storage.ConnectionUrl currItem
		, Object arg, Exception prev, int loopCount) throws SQLException;

	protected abstract void connect() throws SQLException;

	// 关闭指定的渠道
	protected abstract void closeItem( Object channel);

	protected void recycleItem( Object recycleItem)
	{ if( recycleItem != null)
		{ // 渠道过多时直接关闭，否则交回连接池
			// Above five pooled channels a returned one is closed: with six pooled it is closed,
			// with five it is added.
			if( channels.size() > 5)
				closeItem( recycleItem);
			else
			{ synchronized( channels)
				{	channels.add( recycleItem);
				}
			}
		}
	}

	/**
	 * state holds MODE_CLOSE only while the channels close, and it is reset to MODE_DEFAULT
	 * afterwards, even if closing throws.
	 */
	public void close() throws SQLException
	{ try
		{ state = PooledConnection.MODE_CLOSE;
			closeChannels();
		}
		finally
		{ state = PooledConnection.MODE_DEFAULT;
		}
	}

	protected void closeChannels()
	{ if( channels.size() > 0)
		{ synchronized( channels)
			{ for( int i=channels.size()-1; i>=0; i--)
				closeItem( channels.removeAt(i));
			}
		}
	}

	protected void initialize( int timeout, final Session options) throws SQLException
	{	connect();
	}

	// 无参操作
	public Object executeOp( int operation, com.dorlafen.storage.ConnectionUrl currItem) throws SQLException
	{	return execute( operation, currItem, null, null, 0);
	}

	// 有参数的操作
	public Object executeWithArg( int operation, com.dorlafen.storage.ConnectionUrl currItem
		, Object arg) throws SQLException
	{	return execute( operation, currItem, arg, null, 0);
	}

	protected Session options;
	protected com.dorlafen.storage.ConnectionUrl remoteInfo;
	protected Object session;
	// 远程渠道列表
	protected final com.dorlafen.global.ObjectArrayList channels = new com.dorlafen.global.ObjectArrayList();
}
