/*
 * Runs remote file operations over SFTP with JSch: openSftp gets a pooled instance, and connect
 * builds one password-authenticated session. Each operation borrows an sftp channel from the idle
 * list or opens one, then returns or closes it. runOperation retries failures with reconnects and
 * reports missing files through the entry's missing and attributes fields.
 */
package com.dorlafen.transfer;

import com.dorlafen.global.SQLState;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

class SftpFile extends RemoteOperation
{
	protected String describe()
	{	return "sftp file";
	}
	protected SftpFile( String name, RemoteFile conn
		, int timeout, final int mode, com.dorlafen.storage.Session options) throws SQLException
	{ super( name, conn, timeout, mode, options);
	}

	protected com.dorlafen.storage.ObjectPool getPool() { return sftpPool;}
	
	protected static final void releasePool()
	{	sftpPool.releaseAll();
	}
	
	/**
	 * 从数据库连接池中获取一个已存在的数据库连接
	 * @param spec 数据库连接属性
	 * @return 数据库连接
	 */
	public static final SftpFile openSftp( SftpFileSpec spec) throws SQLException
	{ return (SftpFile) openRemote( sftpPool, spec);
	}
	
	/**
	 * Drops every pooled channel and the old session before building a new one, so a reconnect
	 * never reuses channels of a dead session.
	 */
	protected void connect() throws SQLException
	{ try
		{ closeChannels();
			synchronized( channels) 
			{	channels.clear();
			}
			JSch jsch = new JSch();
			// The user's known_hosts file is loaded only when it exists.
			File knownHosts = new File( System.getProperty( "user.home"), ".ssh" + File.separator + "known_hosts");
			if( knownHosts.isFile())
				jsch.setKnownHosts( knownHosts.getPath());
			Session sess = jsch.getSession( ((RemoteFile) connection).location.user
				, ((RemoteFile) connection).location.host, ((RemoteFile) connection).location.port);
			this.session = sess;
			Properties cfg = new Properties();
			cfg.put( "userauth.gssapi-with-mic", "no");
			cfg.put( "PreferredAuthentications", "password");
			sess.setConfig( cfg);
			sess.setPassword( ((RemoteFile) connection).location.password);	// 密码
			// Socket reads time out after 60000 ms and keep-alives go every 2000 ms; the daemon
			// thread keeps the session from blocking JVM exit.
			sess.setTimeout( 60000);
			sess.setServerAliveInterval( 2000);
			sess.setDaemonThread( true);
			sess.connect( options.connectTimeout);
		}
		catch( JSchException e) 
		{ closeChannels();
			// Any partly built session is disconnected before the failure is rethrown as an
			// SQLException.
			throw SQLState.SQLException( e, 393216);
		}
	}

	// 关闭指定的渠道
	protected void closeItem( Object channel)
	{	((ChannelSftp) channel).disconnect();
	}
	protected void closeChannels()
	{ super.closeChannels();
		if( this.session != null)
		{ try
			{ ((Session) this.session).disconnect();
			}
			finally
			{ this.session = null;
			}
		}
	}

	private ChannelSftp borrowChannel() throws SQLException
	{ ChannelSftp openChannel = null;
		synchronized( this.channels)
		{ 
			// Takes channels from the end and drops closed ones without disconnecting them, until
			// an open one is found.
			while( this.channels.size() > 0)
			{ openChannel = (ChannelSftp) channels.removeAt(
					channels.size()-1);
				if( !openChannel.isClosed()) break;
				else
					openChannel = null;
			}
		}
		// Opening goes through executeOp, so it gets its own retries and may reconnect the
		// session.
		if( openChannel == null)	// 创建新的操作渠道，不再进行空闲渠道检查
			openChannel = (ChannelSftp) this.executeOp(
				OP_OPEN, null);
		return openChannel;
	}
	protected Object execute( int type, com.dorlafen.storage.ConnectionUrl currItem
		, Object arg, Exception prev, int loopCount) throws SQLException
	{	return runOperation( type, (com.dorlafen.storage.RemoteFileEntry) currItem, arg, prev, loopCount);
	}

	// 执行相关的远程文件操作
	private Object runOperation( int op, com.dorlafen.storage.RemoteFileEntry item
		, Object arg, Exception prev, int loopCount) throws SQLException
	{ ChannelSftp currItem = null;
		try
		{	// 处理公共操作
			switch( op)
			{	case OP_OPEN:
					// 通过Session打开sftp链接
					ChannelSftp openItem = (ChannelSftp)
						((Session) this.session).openChannel( "sftp");
					openItem.connect( options.connectTimeout);
					return openItem;

				case OP_STAT:
					currItem = this.borrowChannel();
					try
					{ item.missing = false;
						item.attributes = currItem.lstat( item.getPath());
					}
					catch( SftpException se)
					{ if( se.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)
							throw se;
						item.missing = true;
						item.attributes = null;
					}
					recycleItem( currItem);
					currItem = null;
					return item;

				case OP_LIST:
					currItem = this.borrowChannel();
					// The channel is given back before the listing is filtered, since ls has
					// already returned the whole Vector.
					Vector dirs = currItem.ls( item.getPath());
					recycleItem( currItem);
					currItem = null;
					com.dorlafen.global.ObjectArrayList buf = new com.dorlafen.global.ObjectArrayList( dirs.size());
					for( int i=0; i<dirs.size(); i++)
					{ String path = ((ChannelSftp.LsEntry) 
							dirs.get( i)).getFilename();
						if( !".".equals( path) && !"..".equals( path))
							buf.add( path);
					}
					String[] dir = new String[ buf.size()];
					buf.fillArray( dir);
					return dir;

				case OP_DELETE:
						currItem = this.borrowChannel();
						currItem.rm( item.getPath());
						recycleItem( currItem);
						currItem = null;
						return Boolean.TRUE;

				case OP_RENAME:
						currItem = this.borrowChannel();
						// arg must be the target RemoteFile; its location path is the new name.
						RemoteFile conn2 = (RemoteFile) arg;
						currItem.rename( item.getPath()
							, conn2.location.getPath());
						recycleItem( currItem);
						currItem = null;
						return Boolean.TRUE;

				case OP_READ:
						currItem = this.borrowChannel();
						InputStream in = currItem.get( item.getPath());
						// 渠道随输入流一起返回给调用方
						ChannelSftp readItem = currItem;
						// The channel is not recycled: it travels with the stream in the result,
						// and the caller owns it.
						currItem = null;
						return new Object[] { in, readItem, new Long(item.length())};

				case OP_WRITE:
						currItem = this.borrowChannel();
						// arg must be the file content as a byte array; after writing, the cached
						// attributes are dropped and the file counts as present.
						currItem.put( new java.io.ByteArrayInputStream( (byte[]) arg), item.getPath() );
						recycleItem( currItem);
						currItem = null;
						item.attributes = null;
						item.missing = false;
						return null;

				default:
					throw SQLState.SQLException( "Unknown operate type " 
						+ op, 393216);
			} 
		}
		catch( SQLException e)
		{	throw e;
		} 
		catch( Exception e)
		{	Exception parent = e;
			String msg = e.getMessage() == null ? "" : e.getMessage();
			// Attempts run with loopCount 0 to 3, so an operation is tried at most four times;
			// otherwise the first failure's exception is the one reported.
			if( loopCount == 3)
				parent = prev;
			else if( (op == OP_STAT || op == OP_READ) && isMissingFile( e))
			{	// 不存在文件，放弃重试
				item.missing = true;
				item.attributes = null;
				recycleItem( currItem);
				currItem = null;
				if( op == OP_STAT)
					return item;
				prev = e;
				// A missing file on read stops the retries: loopCount 3 makes the code below throw
				// at once with this exception.
				loopCount = 3;
			} 
			else if( op == OP_OPEN && 
				msg.indexOf( "channel is not opened") >= 0)
			{	connect();
			}
			else if( msg.indexOf( "session is down") >= 0)
			{// 该链接的session已经down掉，重新建立该链接
				// A dropped session is rebuilt before the retry, which also discards all pooled
				// channels.
				connect();
			}
			else if( msg.indexOf( "Pipe closed") >= 0)
			{ 
				// Pipe closed
				// The channel is closed. 
				synchronized( this.channels)
				{ channels.clear();
				}
			}
			// 重试时保留第一次出现的异常
			if( prev==null) prev = parent;
			// A channel that failed is closed rather than returned, so the retry borrows or opens
			// another.
			if( currItem != null)
			{ closeItem( currItem);
				currItem = null;
			}
			if( loopCount < 3)
				return runOperation( op, item, arg, prev, loopCount+1);
			throw SQLState.SQLException(
				 prev, 393216);
		}
		finally
		{	if( currItem != null)
				closeItem( currItem);
		}
	}

	private static boolean isMissingFile( Exception e)
	{	String info = e.getMessage();
		if( info == null)
			return false;
		return info.indexOf( "No such file") >= 0 || info.indexOf( "not found") >= 0;
	}
	
	private static transient com.dorlafen.storage.ObjectPool sftpPool = new com.dorlafen.storage.ObjectPool( new SftpFileFactory());
}
