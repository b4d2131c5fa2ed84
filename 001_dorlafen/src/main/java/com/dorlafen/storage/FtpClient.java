/*
 * Opens an FTP control connection, logs in, switches to binary type, and opens one data connection
 * per transfer for retrieving, storing or listing a path. The constructor connects and wraps the
 * reply reader; login sends the greeting check, USER, optional PASS and TYPE I, and yields the
 * command writer. openDataConnection hands the shared socket, reader and writer to openTransfer,
 * which picks active mode (EPRT, then PORT) or passive mode (EPSV, then PASV), then issues SIZE
 * and RETR, STOR or NLST. The mode bits on this client and bit 1 of the file's flags are cleared
 * when the server rejects a method, so later transfers skip it.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;

class FtpClient
{
	protected Socket controlSocket = null;

	protected BufferedReader reader;

	protected PrintStream writer;

	protected static final int MODE_EPSV = 0x1;

	protected static final int MODE_EPRT = 0x2;

	/**
	 * Starts with both MODE_EPSV and MODE_EPRT set; each subtraction below runs only while its bit
	 * is set, so it simply clears that bit for the rest of this client's life.
	 */
	private int mode = 0x3;

	protected FtpClient(ConnectionUrl url, Session options)
			throws SQLException
	{
		try
		{
			controlSocket = new Socket(url.host, url.port);
			setTimeout(controlSocket, options.timeout);
			InputStreamReader in;
			// With no charset given, replies are decoded with the platform default charset.
			if (options.charset == null)
			{
				in = new InputStreamReader(controlSocket.getInputStream());
			}
			else
			{
				in = new InputStreamReader(controlSocket.getInputStream(),
						options.charset);
			}
			reader = new BufferedReader(in);
		}
		catch (IOException ex)
		{
			throw SQLState.SQLException("Failed to connect ftp server "
					+ url.host + ":" + url.port + " for " + ex,
					32768);
		}
		try
		{
			writer = login(url, controlSocket, reader, options.charset);
		}
		catch (SQLException ex)
		{
			// A failed login closes the already connected socket before the SQLException is
			// rethrown, so no half-open control connection is left behind.
			try
			{
				controlSocket.close();
			}
			catch (IOException e)
			{
			}
			throw ex;
		}
	}

	/**
	 * A control connection for a pooled FTP file (FtpFile): the server, user and password of
	 * url; the owner keeps it in its pool between uses.
	 */
	protected FtpClient(FtpFile owner, ExecutionContext url, Session options) throws SQLException
	{
		this(url, options);
	}

	/** Sends command and returns the reply code. */
	protected int sendCommand(String command) throws IOException
	{
		return sendCommandCode(command);
	}

	protected int sendCommandForCode(String command) throws IOException
	{
		return sendCommandCode(command);
	}

	/** Reads the reply that ends a transfer and returns its code. */
	protected int readReply() throws IOException
	{
		return readReplyCode();
	}

	/** True once the control connection was closed (or never opened). */
	protected boolean isClosed()
	{
		return controlSocket == null || controlSocket.isClosed();
	}

	/** Says QUIT and closes the control connection. */
	protected void close()
	{
		disconnect();
	}

	protected String sendCommandForReply(String command) throws IOException
	{
		return sendAndRead(reader, writer, command);
	}

	protected int sendCommandCode(String command) throws IOException
	{
		return sendCommandReplyCode(reader, writer, command);
	}

	protected int readReplyCode() throws IOException
	{
		return parseReplyCode(reader);
	}

	/**
	 * When flags ask for a read plus a size query (0x10 and 8), sizes[0] receives the size from a
	 * successful SIZE reply; otherwise it is left untouched.
	 */
	protected Socket openDataConnection(ExecutionContext file, String path, int flags,
			long[] sizes) throws IOException
	{
		return openTransfer(file, file.host, path, this, controlSocket,
				reader, writer, flags, sizes);
	}

	protected void disconnect()
	{
		if (controlSocket != null)
		{
			// QUIT failures are swallowed so the socket is still closed; nulling it in finally
			// makes repeated calls a no-op and makes isClosed report true.
			sendQuit(reader, writer);
			try
			{
				controlSocket.close();
			}
			catch (IOException ex)
			{
			}
			finally
			{
				controlSocket = null;
			}
		}
	}

	private static void setTimeout(Socket socket, int timeout)
			throws IOException
	{
		// Non-positive timeouts become 120000 ms and positive ones below 10000 are raised to
		// 20000, so 5000 becomes 20000 while 30000 stays as given.
		if (timeout <= 0)
		{
			timeout = 120000;
		}
		else if (timeout < 10000)
		{
			timeout = 20000;
		}
		socket.setSoTimeout(timeout);
	}

	private static PrintStream login(ConnectionUrl url, Socket socket,
			BufferedReader reader, String encoding) throws SQLException
	{
		try
		{
			PrintStream writer = new PrintStream(socket.getOutputStream());
			int code = parseReplyCode(reader);
			if (code < 200 || code >= 300)
			{
				throw SQLState.SQLException("Failed to connect ftp server "
						+ url.host + ":" + url.port,
						32771);
			}
			// USER may succeed outright (2xx) or ask for more (3xx); PASS is sent only on 3xx with
			// a non-empty password, otherwise login goes straight on to TYPE I.
			code = sendCommandReplyCode(reader, writer, "user " + url.user);
			if (code < 200 || code >= 400)
			{
				throw SQLState.SQLException("Failed to login ftp server "
						+ url.host + ":" + url.port,
						163840);
			}
			if (code >= 300 && url.password != null && url.password.length() > 0)
			{
				code = sendCommandReplyCode(reader, writer, "pass "
						+ url.password);
				if (code < 200 || code >= 300)
				{
					throw SQLState.SQLException("Failed to login ftp server "
							+ url.host + ":" + url.port,
							163840);
				}
			}
			code = sendCommandReplyCode(reader, writer, "type i");
			if (code < 200 || code >= 300)
			{
				throw SQLState.SQLException(
						"Could not set binary  transfer type",
						40960);
			}
			return writer;
		}
		catch (IOException ex)
		{
			throw SQLState.SQLException("Failed to connect ftp server "
					+ url.host + ":" + url.port + " for " + ex,
					32768);
		}
	}

	/**
	 * The code is the first three characters of the final reply line, for example 230 from "230
	 * Login successful".
	 */
	private static int parseReplyCode(BufferedReader reader) throws IOException
	{
		String reply = readReply(reader);
		return Integer.parseInt(reply.substring(0, 3));
	}

	private static String readReply(BufferedReader reader) throws IOException
	{
		String reply = null;
		do
		{
			reply = reader.readLine();
			if (reply == null)
			{
				throw new IOException("Connection closed by ftp server");
			}
		}
		// Skips lines until one starts with three digits followed by a space or the end of the
		// line, so continuation lines of a multi-line reply such as "220-Welcome" are read past
		// and the closing "220 ..." line is returned.
		while (reply.length() < 3
				|| !Character.isDigit(reply.charAt(0))
				|| !Character.isDigit(reply.charAt(1))
				|| !Character.isDigit(reply.charAt(2))
				|| (reply.length() > 3 && reply.charAt(3) != ' '));
		return reply;
	}

	private static int sendCommandReplyCode(BufferedReader reader,
			PrintStream writer, String command) throws IOException
	{
		String reply = sendAndRead(reader, writer, command);
		return Integer.parseInt(reply.substring(0, 3));
	}

	private static String sendAndRead(BufferedReader reader,
			PrintStream writer, String command) throws IOException
	{
		writer.print(command + "\r\n"); // FTP ends commands with CRLF, whatever the platform's line end
		writer.flush();
		return readReply(reader);
	}

	private static void sendQuit(BufferedReader reader, PrintStream writer)
	{
		try
		{
			sendCommandReplyCode(reader, writer, "QUIT");
		}
		catch (IOException ex)
		{
		}
	}

	private static boolean changeDirectory(BufferedReader reader,
			PrintStream writer, String dir) throws IOException
	{
		// A null or empty directory counts as success without sending anything; CWD is accepted on
		// any 2xx or 3xx code.
		if (dir == null || dir.length() == 0)
		{
			return true;
		}
		int code = sendCommandReplyCode(reader, writer, "CWD " + dir);
		return (code >= 200 && code < 400);
	}

	private static boolean sendPortCommand(Socket socket,
			FtpClient connection, BufferedReader reader,
			PrintStream writer, ServerSocket serverSocket) throws IOException
	{
		int code;
		int i;
		InetAddress localip = serverSocket.getInetAddress();
		if ("0.0.0.0".equals(localip.getHostAddress()))
		{
			localip = socket.getLocalAddress();
		}
		String portspec;
		StringBuffer hosturl = new StringBuffer();
		hosturl.append(1);
		hosturl.append("|");
		hosturl.append(localip.getHostAddress());
		if ((connection.mode & MODE_EPRT) != 0)
		{
			// Sends "EPRT |1|addr|port|", where 1 marks an IPv4 address under the EPRT format.
			code = sendCommandReplyCode(reader, writer, "EPRT |" + hosturl
					+ "|" + serverSocket.getLocalPort() + "|");
			if (code >= 200 && code < 300)
			{
				return true;
			}
			connection.mode -= MODE_EPRT;
		}
		portspec = "PORT ";
		byte[] addr = localip.getAddress();
		for (i = 0; i < addr.length; i++)
		{
			portspec += (addr[i] & 0xff) + ",";
		}
		code = sendCommandReplyCode(reader, writer, portspec
				+ ((serverSocket.getLocalPort() >>> 8) & 0xff) + ","
				+ (serverSocket.getLocalPort() & 0xff));
		return (code >= 200 && code < 300);
	}

	private static Socket openPassiveSocket(Socket socket, String host,
			FtpClient connection, BufferedReader reader,
			PrintStream writer, int timeout) throws IOException
	{
		int code;
		String reply;
		Socket dataSocket = null;
		if ((connection.mode & MODE_EPSV) != 0)
		{
			reply = sendAndRead(reader, writer, "EPSV");
			code = Integer.parseInt(reply.substring(0, 3));
			if (code >= 200 && code < 300)
			{
				// A 2xx code other than 229 is taken as a preliminary line, and the next reply
				// line is read for the port.
				if (code == 229)
				{
					// successfully read the answer
				}
				else
				{
					// get the next line
					reply = readReply(reader);
					code = Integer.parseInt(reply.substring(0, 3));
				}
				int index;
				// Takes the text between the last two '|' characters; "229 Entering Extended
				// Passive Mode (|||6446|)" yields port 6446.
				String msg = reply.substring(3);
				index = msg.lastIndexOf('|');
				if (index > 0)
				{
					msg = msg.substring(0, index);
					index = msg.lastIndexOf('|');
					if (index > 0)
					{
						msg = msg.substring(index + 1);
					}
				}
				if (index <= 0)
				{
					throw new IOException("EPSV Failed: " + reply);
				}
				int port = Integer.parseInt(msg.trim());
				InetAddress addr = socket.getInetAddress();
				// EPSV carries only a port, so the data socket connects to the control socket's
				// remote address, or to the host name when that address is null.
				if (addr != null)
				{
					dataSocket = new Socket(addr, port);
				}
				else
				{
					dataSocket = new Socket(host, port);
				}
			}
			else
			{
				connection.mode -= MODE_EPSV;
			}
		}
		if (dataSocket == null)
		{
			// try passive mode
			reply = sendAndRead(reader, writer, "PASV");
			code = Integer.parseInt(reply.substring(0, 3));
			if (code < 200 || code >= 300)
			{
				throw new IOException("PASV Failed: " + reply);
			}
			int index, start, comma;
			// Keeps the text between the last '(' and the ')' after it, for example
			// "10,0,0,1,4,1".
			String msg = reply.substring(3);
			index = msg.lastIndexOf(')');
			if (index > 0)
			{
				msg = msg.substring(0, index);
				index = msg.lastIndexOf('(');
				if (index > 0)
				{
					msg = msg.substring(index + 1);
				}
			}
			if (index <= 0)
			{
				throw new IOException("PASV Failed: " + reply);
			}
			start = 0;
			String ip = "";
			int count = 0;
			int port = 0;
			do
			{
				comma = msg.indexOf(',', start);
				String part = null;
				if (comma > start)
				{
					part = msg.substring(start, comma);
				}
				else if (comma < 0 && start < msg.length())
				{
					part = msg.substring(start);
				}
				if (part != null)
				{
					if (count == 0)
					{
						ip = part;
					}
					else if (count < 4)
					{
						ip += "." + part;
					}
					else
					{
						port = port * 256 + Integer.parseInt(part);
					}
					count++;
				}
				start = comma + 1;
			}
			while (comma >= 0);
			// Empty fields are skipped without counting, so exactly six non-empty fields and a
			// positive port are needed.
			if (count != 6 || port <= 0)
			{
				throw new IOException("PASV Failed: " + reply);
			}
			dataSocket = new Socket(ip, port);
		}
		setTimeout(dataSocket, timeout);
		return dataSocket;
	}

	private static Socket openTransfer(ExecutionContext file, String host,
			String path, FtpClient connection, Socket socket,
			BufferedReader reader, PrintStream writer, int flags, long[] sizes)
			throws IOException
	{
		int code;
		ServerSocket serverSocket = null;
		Socket dataSocket = null;
		boolean opened = false;
		try
		{
		// bit 1 of the file flags: active mode allowed
		if ((file.flags & 1) != 0)
		{
			// try active mode
			serverSocket = new ServerSocket(0, 1);
			// A rejected PORT/EPRT clears bit 1 on the file itself, so its later transfers go
			// straight to passive mode.
			if (!sendPortCommand(socket, connection, reader, writer,
					serverSocket))
			{
				file.flags -= 1;
				serverSocket.close();
				serverSocket = null;
			}
		}
		if (serverSocket == null)
		{
			// open data connection
			// try passive mode
			dataSocket = openPassiveSocket(socket, host, connection, reader,
					writer, file.getOptions().timeout);
		} // send command
		// flags: 0x10 read, 0x20 write, 0x40 list, 8 query size
		if ((flags & 0x10) != 0
				|| (flags & 0x20) != 0
				|| (flags & 0x40) != 0)
		{
			String command;
			if ((flags & 0x10) != 0
					&& (flags & 8) != 0)
			{
				// try to get size from remote server first
				String reply = sendAndRead(reader, writer, "SIZE " + path);
				code = Integer.parseInt(reply.substring(0, 3));
				if (code >= 200 && code < 300 && reply.length() > 4)
				{
					// A reply such as "213 12345" sets sizes[0] to 12345; replies of four
					// characters or fewer leave it unchanged.
					sizes[0] = Long.parseLong(reply.substring(4));
				}
			}
			if ((flags & 0x10) != 0)
			{
				command = "RETR";
			}
			else if ((flags & 0x20) != 0)
			{
				command = "STOR";
			}
			else
			{
				command = "NLST";
			}
			// first quick try
			code = sendCommandReplyCode(reader, writer, command + " " + path);
			// RETR, STOR and NLST must answer with a 1xx preliminary reply before data flows; any
			// other code triggers the retry below.
			if (code < 100 || code >= 200)
			{
				// second try, change to the directory and use the bare file name
				String files;
				String dir;
				String fileName;
				files = path;
				// split
				if (files != null && files.length() > 1
						&& files.charAt(0) == '/')
				{
					files = files.substring(1);
				}
				if (files == null || files.length() == 0)
				{
					files = "./";
				}
				int index;
				if (!files.endsWith("/"))
				{
					index = files.lastIndexOf('/');
					if (index > 0)
					{
						fileName = files.substring(index + 1, files.length());
						dir = files.substring(0, index);
					}
					else
					{
						fileName = files;
						dir = null;
					}
				}
				else
				{
					dir = files.substring(0, files.length() - 1);
					fileName = null;
				}
				if (dir != null && dir.length() == 0)
				{
					dir = null;
				}
				if (fileName == null)
				{
					// no file specified
					throw new IOException("ftp url " + path
							+ " should contain file information");
				}
				if (dir != null)
				{
					// change directory
					if (!changeDirectory(reader, writer, dir))
					{
						throw new IOException("Failed to change path for "
								+ path);
					}
				}
				if ((flags & 0x10) != 0
						&& (flags & 8) != 0)
				{
					String reply = sendAndRead(reader, writer, "SIZE " + fileName);
					code = Integer.parseInt(reply.substring(0, 3));
					if (code >= 200 && code < 300 && reply.length() > 4)
					{
						sizes[0] = Long.parseLong(reply.substring(4));
					}
				}
				code = sendCommandReplyCode(reader, writer, command + " "
						+ fileName);
				if (code < 100 || code >= 200)
				{
					// failed
					if ((flags & 0x10) != 0)
					{
						throw new IOException("Failed to fetch " + path);
					}
					if ((flags & 0x20) != 0)
					{
						throw new IOException("Failed to store " + path);
					}
					throw new IOException("Failed to list " + path);
				}
			}
			// 2: listing, 1: file transfer
			if ((flags & 0x10) == 0 && (flags & 0x20) == 0)
			{
				file.fileKind = 2;
			}
			else
			{
				file.fileKind = 1;
			}
		}
		// In active mode the server connects only after receiving the transfer command, so accept
		// must come after it; the listener takes a single connection and is closed once it
		// arrives.
		if (serverSocket != null)
		{
			int timeout = file.getOptions().timeout;
			if (timeout <= 0)
			{
				timeout = 120000; // 2m
			}
			serverSocket.setSoTimeout(timeout);
			dataSocket = serverSocket.accept();
			setTimeout(dataSocket, file.getOptions().timeout);
			serverSocket.close();
		}
		opened = true;
		return dataSocket;
		}
		finally
		{
			// Unless the method returned a socket, finally closes the listener and any data
			// socket; on success the caller owns the returned socket.
			if (!opened)
			{
				try
				{
					if (serverSocket != null)
					{
						serverSocket.close();
					}
				}
				catch (IOException ex)
				{
				}
				try
				{
					if (dataSocket != null)
					{
						dataSocket.close();
					}
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
}
