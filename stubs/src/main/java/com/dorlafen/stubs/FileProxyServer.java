package com.dorlafen.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A small replacement for the FileProxy server, written from the client's side of the protocol
 * (com.dorlafen.storage.FileProxyClient): it is not the original server, which no part of the
 * program holds. It serves the files of one folder to clients on 127.0.0.1, for tests.
 * <p>
 * Protocol "FileProxy Connection1.0": numbers are little-endian (int 4 bytes, long 8 bytes), a
 * boolean is one byte, a string is an int length and that many ISO8859_1 bytes. The client opens
 * with the header string and the server echoes it. Then each request is one command byte and its
 * arguments, answered by one reply:
 * <pre>
 * C                          close the connection (no reply)
 * c id                  -> boolean   close an open file
 * O name mode           -> long      open a file (mode 0-3 read/write, creating it; others read
 *                                    only); the file id, or -1
 * G path                -> int       1 file, 2 folder, 4 none (or outside the folder)
 * S id length           -> boolean   set the file's length
 * s id position         -> boolean   move the file's position
 * R id len              -> int n, n bytes   read at the position (n is 0 at the end, -1 on error
 *                                    or above 16 MiB)
 * W id n bytes          -> int       write at the position; the count written, or -1 (a block
 *                                    above 16 MiB ends the connection)
 * L id                  -> long      the file's length, or -1
 * T id position len shared -> boolean lock a region if no other file id holds a conflicting lock
 * U id position len     -> boolean   release a region locked with T
 * </pre>
 * Names are taken inside the folder when relative; absolute names must lie inside it. Locks are
 * kept by the server, per file and file id, and are dropped when the id or the connection closes.
 * <p>
 * Run: java com.dorlafen.stubs.FileProxyServer folder [port] (port 0 or none picks a free one and
 * prints it).
 */
public class FileProxyServer implements Runnable, Closeable {

	public static final String HEADER = "FileProxy Connection1.0";

	/** Largest block one R or W request may carry (16 MiB). */
	static final int MAX_BLOCK = 1 << 24;

	private final File root;

	private final ServerSocket server;

	private final AtomicLong nextId = new AtomicLong(1);

	/** Locked regions by canonical path. */
	private final Map<String, List<Lock>> locks = new HashMap<String, List<Lock>>();

	private final List<Socket> clients = new ArrayList<Socket>();

	private volatile boolean closed;

	public FileProxyServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getLocalPort() {
		return server.getLocalPort();
	}

	/** Accepts connections on a daemon thread; returns at once. */
	public void start() {
		Thread t = new Thread(this, "FileProxyServer:" + getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		while (!closed) {
			final Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				break;
			}
			synchronized (clients) {
				clients.add(s);
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					new Connection(s).serve();
				}
			}, "FileProxyConnection");
			t.setDaemon(true);
			t.start();
		}
	}

	public void close() throws IOException {
		closed = true;
		server.close();
		synchronized (clients) {
			for (Socket s : clients)
				s.close();
			clients.clear();
		}
	}

	/** The file for a client's name, or null when it lies outside the folder. */
	File resolve(String name) throws IOException {
		File f = new File(name);
		if (!f.isAbsolute())
			f = new File(root, name);
		f = f.getCanonicalFile();
		for (File p = f; p != null; p = p.getParentFile())
			if (p.equals(root))
				return f;
		return null;
	}

	static final class Lock {
		final long owner;
		final long position;
		final long length;
		final boolean shared;

		Lock(long owner, long position, long length, boolean shared) {
			this.owner = owner;
			this.position = position;
			this.length = length;
			this.shared = shared;
		}

		boolean overlaps(long pos, long len) {
			return pos < position + length && position < pos + len;
		}
	}

	boolean lock(String path, long owner, long pos, long len, boolean shared) {
		synchronized (locks) {
			List<Lock> list = locks.get(path);
			if (list == null) {
				list = new ArrayList<Lock>();
				locks.put(path, list);
			}
			for (Lock l : list)
				if (l.owner != owner && l.overlaps(pos, len) && !(shared && l.shared))
					return false;
			list.add(new Lock(owner, pos, len, shared));
			return true;
		}
	}

	boolean unlock(String path, long owner, long pos, long len) {
		synchronized (locks) {
			List<Lock> list = locks.get(path);
			if (list != null)
				for (Iterator<Lock> it = list.iterator(); it.hasNext();) {
					Lock l = it.next();
					if (l.owner == owner && l.position == pos && l.length == len) {
						it.remove();
						return true;
					}
				}
			return false;
		}
	}

	void unlockAll(String path, long owner) {
		synchronized (locks) {
			List<Lock> list = locks.get(path);
			if (list != null)
				for (Iterator<Lock> it = list.iterator(); it.hasNext();)
					if (it.next().owner == owner)
						it.remove();
		}
	}

	static final class OpenFile {
		final String path;
		final RandomAccessFile file;

		OpenFile(String path, RandomAccessFile file) {
			this.path = path;
			this.file = file;
		}
	}

	/** One client: reads requests and answers them until C or the end of the stream. */
	final class Connection {
		private final Socket socket;
		private final Map<Long, OpenFile> files = new HashMap<Long, OpenFile>();
		private DataInputStream in;
		private OutputStream out;
		private final byte[] b = new byte[8];

		Connection(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try {
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new BufferedOutputStream(socket.getOutputStream());
				if (!HEADER.equals(readString()))
					return;
				writeString(HEADER);
				out.flush();
				while (request())
					out.flush();
			} catch (IOException e) {
				// the client went away
			} finally {
				for (Map.Entry<Long, OpenFile> e : files.entrySet())
					closeFile(e.getKey(), e.getValue());
				files.clear();
				try {
					socket.close();
				} catch (IOException e) {
				}
				synchronized (clients) {
					clients.remove(socket);
				}
			}
		}

		/** Answers one request; false when the connection is to close. */
		private boolean request() throws IOException {
			int cmd = in.read();
			switch (cmd) {
			case 'C':
			case -1:
				return false;
			case 'c': {
				long id = readLong();
				OpenFile f = files.remove(id);
				writeBoolean(f != null && closeFile(id, f));
				return true;
			}
			case 'O': {
				String name = readString();
				int mode = readInt();
				writeLong(open(name, mode));
				return true;
			}
			case 'G': {
				File f = resolve(readString());
				writeInt(f == null || !f.exists() ? 4 : f.isDirectory() ? 2 : 1);
				return true;
			}
			case 'S': {
				OpenFile f = files.get(readLong());
				long length = readLong();
				boolean ok = false;
				if (f != null && length >= 0)
					try {
						f.file.setLength(length);
						ok = true;
					} catch (IOException e) {
					}
				writeBoolean(ok);
				return true;
			}
			case 's': {
				OpenFile f = files.get(readLong());
				long position = readLong();
				boolean ok = false;
				if (f != null && position >= 0)
					try {
						f.file.seek(position);
						ok = true;
					} catch (IOException e) {
					}
				writeBoolean(ok);
				return true;
			}
			case 'R': {
				OpenFile f = files.get(readLong());
				int len = readInt();
				boolean valid = f != null && len >= 0 && len <= MAX_BLOCK;
				byte[] data = new byte[valid ? len : 0];
				int n = -1;
				if (valid)
					try {
						n = 0;
						while (n < len) {
							int k = f.file.read(data, n, len - n);
							if (k < 0)
								break;
							n += k;
						}
					} catch (IOException e) {
						n = -1;
					}
				writeInt(n);
				if (n > 0)
					out.write(data, 0, n);
				return true;
			}
			case 'W': {
				OpenFile f = files.get(readLong());
				int len = readInt();
				if (len < 0 || len > MAX_BLOCK)
					throw new IOException("Invalid block length: " + len);
				byte[] data = new byte[len];
				in.readFully(data);
				int n = -1;
				if (f != null)
					try {
						f.file.write(data);
						n = len;
					} catch (IOException e) {
					}
				writeInt(n);
				return true;
			}
			case 'L': {
				OpenFile f = files.get(readLong());
				long length = -1;
				if (f != null)
					try {
						length = f.file.length();
					} catch (IOException e) {
					}
				writeLong(length);
				return true;
			}
			case 'T': {
				long id = readLong();
				long position = readLong();
				long len = readLong();
				boolean shared = in.readByte() != 0;
				OpenFile f = files.get(id);
				writeBoolean(f != null && lock(f.path, id, position, len, shared));
				return true;
			}
			case 'U': {
				long id = readLong();
				long position = readLong();
				long len = readLong();
				OpenFile f = files.get(id);
				writeBoolean(f != null && unlock(f.path, id, position, len));
				return true;
			}
			default:
				throw new IOException("Unknown command " + cmd);
			}
		}

		private long open(String name, int mode) {
			try {
				File f = resolve(name);
				if (f == null || f.isDirectory())
					return -1;
				boolean write = mode >= 0 && mode <= 3;
				if (!write && !f.isFile())
					return -1;
				RandomAccessFile raf = new RandomAccessFile(f, write ? "rw" : "r");
				long id = nextId.getAndIncrement();
				files.put(id, new OpenFile(f.getPath(), raf));
				return id;
			} catch (IOException e) {
				return -1;
			}
		}

		private boolean closeFile(long id, OpenFile f) {
			unlockAll(f.path, id);
			try {
				f.file.close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		private int readInt() throws IOException {
			in.readFully(b, 0, 4);
			return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
		}

		private long readLong() throws IOException {
			in.readFully(b, 0, 8);
			long v = 0;
			for (int i = 7; i >= 0; i--)
				v = v << 8 | (b[i] & 0xFF);
			return v;
		}

		private String readString() throws IOException {
			int len = readInt();
			if (len < 0 || len > 65536)
				throw new IOException("Invalid string length: " + len);
			byte[] s = new byte[len];
			in.readFully(s);
			return new String(s, "ISO8859_1");
		}

		private void writeInt(int v) throws IOException {
			for (int i = 0; i < 4; i++)
				b[i] = (byte) (v >>> (8 * i));
			out.write(b, 0, 4);
		}

		private void writeLong(long v) throws IOException {
			for (int i = 0; i < 8; i++)
				b[i] = (byte) (v >>> (8 * i));
			out.write(b, 0, 8);
		}

		private void writeBoolean(boolean v) throws IOException {
			out.write(v ? 1 : 0);
		}

		private void writeString(String s) throws IOException {
			byte[] bytes = s.getBytes("ISO8859_1");
			writeInt(bytes.length);
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: FileProxyServer folder [port]");
			System.exit(2);
		}
		FileProxyServer s = new FileProxyServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("FileProxy server for " + s.root + " on 127.0.0.1:" + s.getLocalPort());
		s.run();
	}
}
