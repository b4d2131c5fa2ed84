/*
 * Reaches files on an FTP server through one static connection pool and an inherited list of idle
 * FtpClient objects. fetchFull dispatches on an operation code: create a client, list a directory
 * over a data connection, read a modification time, delete, rename, make a directory or upload a
 * stream. Each operation takes a client from acquireClient and hands it back with recycle once its
 * reply is read. A client still held when fetchFull exits is destroyed in the finally block, and
 * non-SQL failures are retried until countTried reaches 3.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;

/**
 * A file on an FTP server, accessed through pooled connections.
 * 
 *
 */
class FtpFile extends PooledStatement {
	/**
	 * The shared connection pool.
	 */
	private static transient ObjectPool connectionPool = new ObjectPool(new PoolFactory());

	protected String getTypeName() {
		return "ftp file";
	}

	/**
	 * Create a file instance for the given path.
	 */
	protected FtpFile(String path, RemoteFile httpOptions, int mode, int timeToOpen, Session stmt)
			throws SQLException {
		super(path, httpOptions, mode, timeToOpen, stmt);
	}

	protected ObjectPool getPool() {
		return connectionPool;
	}

	/**
	 * Release all the connections.
	 */
	protected final static void shutdownPool() {
		// Every FtpFile shares this static pool, so this releases connections for all of them.
		connectionPool.releaseAll();
	}

	/**
	 * open the file by the given title
	 */
	public final static FtpFile open(RemoteFile container) throws SQLException {
		return (FtpFile) open(connectionPool, container);
	}

	protected void doClose() throws SQLException {
		// With no idle client, one is acquired (which creates it) and recycled into the list;
		// otherwise the idle clients are released.
		if (pool.size() == 0)
			recycle(acquireClient());
		else
			releaseAll();
	}

	protected void destroy(Object client) {
		if (client != null)
			((FtpClient) client).close();
	}

	/**
	 * We should get a client, which can reused from the previous routines. If we
	 * don't get a good one, we will create a new client.
	 * 
	 * @return a valid FTP client(connection) if we can get one.
	 */
	protected FtpClient acquireClient() throws SQLException {
		FtpClient client = null;
		// Pops from the end of the idle list under its lock, discarding closed clients until a
		// live one turns up; only when none is left is a new one fetched with operation 1, outside
		// the lock.
		synchronized (pool) {
			while (pool.size() > 0) {
				// 取最后一个
				client = (FtpClient) pool.remove(pool.size() - 1);
				if (client.isClosed()) { // try to find an live one
					client = null;
				} else {
					break;
				}
			}
		}

		if (client == null)
			client = (FtpClient) fetch(1, context);
		return client;
	}

	protected Object fetchFull(int op, ExecutionContext ctx, Object arg, Exception lastException, int countTried)
			throws SQLException {
		// retry connect 3 times
		Object value = null;
		// client marks a connection not yet handed back; setting it to null right after recycle
		// keeps the finally block from destroying it.
		FtpClient client = null;
		Socket dataSocket = null;
		try {
			switch (op) {
			case 1:
				return new FtpClient(this, ctx, options);
			case 3: {
				client = acquireClient();
				long[] retval = { -1 };
				dataSocket = client.openDataConnection(ctx, ctx.path, 64, retval);
				InputStream input = dataSocket.getInputStream();
				BufferedReader reader = null;
				// Falls back to the platform default charset when no charset is set or the named
				// one is unsupported.
				if (options.charset != null) {
					try {
						reader = new BufferedReader(new InputStreamReader(input, options.charset));
					} catch (UnsupportedEncodingException ex) {
					}
				}
				if (reader == null) {
					reader = new BufferedReader(new InputStreamReader(input));
				}

				ObjectArrayList names = new ObjectArrayList();
				String s;
				while ((s = reader.readLine()) != null) {
					// Keeps only the text after the last slash, e.g. "pub/a.txt" becomes "a.txt",
					// and the . and .. entries are dropped.
					int pos = s.lastIndexOf('/'); // windows/unix path
					if (pos >= 0) {
						s = s.substring(pos + 1);
					}

					if (!".".equals(s) && !"..".equals(s))
						names.add(s);
				}
				input.close();
				dataSocket.close();

				// The transfer reply is read only after the data socket is closed; a 2xx code
				// returns the names, and anything else becomes an IOException and so a retry.
				int code = (client.readReplyCode());
				recycle(client);
				client = null;

				if (code >= 200 && code < 300) {
					String[] ret = new String[names.size()];
					names.fillArray(ret);
					return ret;
				} else {
					throw new IOException("Failed to list " + ctx.path);
				}
			}
			case 8: {
				client = acquireClient();
				String response = client.sendCommandForReply("MDTM " + ctx.getRemotePath());
				recycle(client);
				client = null;

				// The first three characters are the reply code; for a 2xx reply the text from
				// index 4 on is parsed, e.g. "213 12345" gives 12345, while a reply of four
				// characters or fewer, or an unparsable one, leaves -1.
				int code = Integer.parseInt(response.substring(0, 3));
				long modified = -1;

				if (code >= 200 && code < 300) {
					// 3位数后面必须有空格
					if (response.length() > 4) {
						try {
							modified = Long.parseLong(response.substring(4));
						} catch (Exception ex) {
						}
					}
				}
				return ValueConverter.fromLong(modified);
			}
			case 4: {
				client = acquireClient();
				int code;
				// Only the exact Boolean.TRUE selects DELE; any other arg sends RMD. A non-2xx
				// code returns FALSE with client still set, so the finally block destroys it.
				boolean isRecursive = (arg == Boolean.TRUE);
				if (isRecursive) {
					code = client.sendCommand("DELE " + ctx.getRemotePath());
				} else {
					code = client.sendCommand("RMD " + ctx.getRemotePath());
				}
				if (code >= 200 && code < 300) {
					recycle(client);
					client = null;
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
			case 5: {
				client = acquireClient();
				LobHandle destination = (LobHandle) arg; // target
				int code;
				code = client.sendCommand("RNFR " + ctx.getRemotePath());
				// RNFR must answer with a 3xx code before RNTO is sent with the destination's file
				// name resolved against ctx; RNTO then needs a 2xx code.
				if (code >= 300 && code < 400) // if connected to check new file name
				{
					code = client.sendCommand("RNTO " + ctx.resolve(destination.getFileName()));
					recycle(client);
					client = null;
					if (code < 200 || code >= 300)
						throw new IOException("Failed to rename " + ctx.getRemotePath() + " to " + destination.getFileName());
					else
						return Boolean.TRUE;
				} else
					throw new IOException("Failed to rename " + ctx.getRemotePath() + " to " + destination.getFileName());
			}
			// Operations 9 and 10 both send a single MKD for the remote path.
			case 9:
			case 10: {
				client = acquireClient();
				int code = client.sendCommand("MKD " + ctx.getRemotePath());
				recycle(client);
				client = null;
				if (code < 200 || code >= 300)
					throw new IOException("Failed to mkdirs " + ctx.getRemotePath());
				else
					return Boolean.TRUE;
			}
			case 7: {
				client = acquireClient();
				long[] retval = { -1 };
				dataSocket = client.openDataConnection(ctx, ctx.path, 32, retval);

				OutputStream ops = dataSocket.getOutputStream();

				int len;
				long begin = 0;
				byte[] b = new byte[4096];
				AbstractStream input = (AbstractStream) arg;
				// Copies the stream in 4096-byte chunks from position 0, advancing begin by each
				// count, until readAt returns 0 or less.
				while ((len = input.readAt(begin, b, 0, b.length)) > 0) {
					ops.write(b, 0, len);
					begin += len;
				}
				ops.flush();
				dataSocket.close();

				int code = (client.readReplyCode());
				if (code < 200 || code >= 300) {
					// A 426 reply is accepted like a 2xx code; any other non-2xx code throws and
					// leads to a retry.
					if (code == 426) {
						// accepted
					} else
						throw new IOException("Failed to ftp total file");
				}
				recycle(client);
				client = null;
				value = null;
				break;
			}
			default:
				throw SQLState.SQLException("Unknown operate type " + op,
						393216);
			}
		} catch (SQLException e) {
			// SQLExceptions pass straight through without a retry.
			throw e;
		} catch (Exception ex) {
			// retry when we can't connect to the FTP server
			if (countTried == 3)
				ex = lastException;
			else if (ex.getMessage() != null && ex.getMessage().indexOf("session is down") >= 0) // must destroy
			{
				// A message containing "session is down" closes all pooled clients; other
				// IOExceptions destroy only the held client, so the retry acquires another one.
				doClose();// close all
			} else if (ex instanceof IOException) // must destroy
			{
				destroy(client);
				client = null;
			}
			// The first exception is kept in lastException across retries; each retry adds 1 to
			// countTried, and once it reaches 3 that first exception is thrown wrapped in an
			// SQLException.
			if (lastException == null)
				lastException = ex;
			if (countTried < 3) {
				return fetchFull(op, ctx, arg, lastException, countTried + 1);
			} else
				throw SQLState.SQLException(lastException, 393216);
		} finally {
			// A client still held here did not finish its operation and is destroyed rather than
			// recycled; the data socket is closed again, with errors ignored.
			if (client != null)
				destroy(client);
			if (dataSocket != null)
				try {
					dataSocket.close();
				} catch (IOException e) {
				}
		}

		return value;
	}
}
