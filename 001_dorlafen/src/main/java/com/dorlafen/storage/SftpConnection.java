/*
 * Opens pooled SFTP connections: open builds a key from host, port, user, password and mode and
 * asks a static ObjectCache shared by all instances for a matching connection, waiting at least 30
 * seconds. connect opens a JSch session that checks host keys strictly against the user's
 * known_hosts file. SFTP channels are borrowed from and returned to a small per-connection list.
 * disconnect closes the pooled channels first and then the session.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.WaitStatus;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.SQLException;
import java.util.Properties;

/**
 * SFTP connection over a JSch session, keeping a few SFTP channels for reuse.
 */
class SftpConnection extends AbstractConnection {


    /**
     * Pool of physical connections to remote server.
     */
    private static transient ObjectCache pool = new ObjectCache(new ObjectFactory());

	/**
	 * Null before connect succeeds, after a failed connect, and after disconnect.
	 */
	protected Session session;// jsch会话

    /**
     * Every add, remove or clear of this list is done while holding the lock on the list itself.
     */
    private ObjectArrayList channelPool = new ObjectArrayList();// sjch通道对象
    
    protected String getTypeName() {
        return "sftp file";
    }

    protected SftpConnection(String key, ConnectionSpec spec, int mode, int openType, OpenOptions options) throws SQLException {
        // A negative waitInterval is replaced by 10000 before it is passed to the superclass.
        super(key, spec, mode, openType, options,
        	options.waitInterval < 0 ? 10000 : options.waitInterval);
        initialize(mode, options);
    }

    protected ObjectCache getPool() {
        return pool;
    }

    /**
     * Clears the static cache, so it affects every SftpConnection and not just one.
     */
    protected static final void shutdownPool() {
        pool.clear();
    }

    public static final SftpConnection open(ConnectionSpec spec) throws SQLException {
    	int mode = 4096;
    	int openType = SftpConnection.OPEN_TYPE;
    	//缓存中存储的SFTP连接唯一主键
        String key = new StringBuffer(

        ).append(spec.url.host).append('|').append((char) spec.url.port).append('|').append(spec.url.user).append('|').append(
                spec.url.password).append((char) mode).toString();
        int timeout = spec.getOptions().openTimeout;
        // An openTimeout of 5000 becomes 30000 here, although the error message below still
        // reports the configured 5000.
        if (timeout < 30000) {
        	// wait at least 30 seconds
            timeout = 30000;
        }
        Object conn = pool.create(key, mode, spec, openType, spec.getOptions(), timeout);
        // The cache signals a timeout by returning the WaitStatus.TIMED_OUT marker rather than
        // throwing.
        if (conn == WaitStatus.TIMED_OUT) {
            throw SQLState.SQLException(new StringBuffer(

            ).append("Timeout Interrupted Exception: beyond ").append(spec.getOptions().openTimeout)
                    .append(" msecs to open a database of ").append(spec.getDatabaseName()).append(".")
                    .toString(), 721152);
        }
        return (SftpConnection) conn;
    }

    /**
     * The flag and options arguments are not used; with StrictHostKeyChecking set to "yes", JSch
     * refuses any host whose key is not already in known_hosts. The session uses a 60-second
     * connect timeout and a daemon thread.
     */
    protected void connect(int flag, OpenOptions options) throws SQLException {
        try {
            JSch jsch = new JSch();
            jsch.setKnownHosts("~/.ssh/known_hosts");
            session = jsch.getSession(((ConnectionSpec) source).url.user, ((ConnectionSpec) source).url.host, ((ConnectionSpec) source).url.port);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            session.setPassword(((ConnectionSpec) source).url.password);
            session.setDaemonThread(true);
            session.connect(60 * 1000);
        } catch (JSchException e) {
        	// A half-opened session is disconnected and the field is reset, so callers see null
        	// rather than a broken session.
        	if (session != null) {
        		session.disconnect();
        	}
            session = null;
            throw SQLState.SQLException(e, 393216);
        }
    }

    /**
     * Releases this connection.
     */
    public synchronized void release(int timeout) throws SQLException {
    	closeConnection();
    }

    /**
     * Disconnects all pooled channels and the session.
     */
    public void disconnect() throws SQLException {
        try {
            // state is 4 while the channels and the session are being torn down, and the finally
            // block sets it back to 1 even when a disconnect call throws.
            state = 4;
            try {
                if (channelPool != null) {
                    synchronized (channelPool) {
                    	// 清理所有管道连接
                        for (int i = channelPool.size() - 1; i >= 0; i--) {
                            ((ChannelSftp) channelPool.remove(i)).disconnect();
                        }
                    }
                }
                if (session != null) {
                	// 断开连接
                    session.disconnect();
                }
            } finally {
                session = null;
            }
        } finally {
            state = 1;
        }
    }

    /**
     * borrow a channel: take the last pooled one if any, otherwise open a new one
     */
    protected ChannelSftp borrowChannel() throws SQLException {
    	// Reuses the most recently returned channel; when none is pooled, a new channel is opened
    	// outside the lock, which needs a connected session.
    	synchronized (channelPool) {
            if (channelPool.size() > 0) {
                return (ChannelSftp) channelPool.remove(channelPool.size() - 1);
            }
        }
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            return channel;
        } catch (JSchException e) {
            throw SQLState.SQLException(e, 393216);
        }
    }

    protected void returnChannel(ChannelSftp channel) {
        // A channel is pooled only while the list holds five or fewer; otherwise it is
        // disconnected.
        if (channelPool.size() > 5)
            channel.disconnect();
        else {
            synchronized (channelPool) {
                channelPool.add(channel);
            }
        }
    }
	
}
