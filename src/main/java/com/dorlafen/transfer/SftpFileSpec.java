package com.dorlafen.transfer;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.ConnectionUrl;
import com.dorlafen.storage.RemoteFileEntry;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * A file or folder on an SFTP server, sftp://user:password@host[:port]/path (port 22 by default;
 * the path is relative to the user's login folder). Every call borrows the pooled SftpFile
 * connection of the server and gives it back at once.
 */
public class SftpFileSpec extends RemoteFile {

	public SftpFileSpec(String url, Session options) {
		this(new ConnectionUrl(2, url), options);
	}

	protected SftpFileSpec(ConnectionUrl location, Session options) {
		super(location, options);
	}

	/** The entry of this file, to hand to the connection's operations. */
	private RemoteFileEntry entry() {
		return new RemoteFileEntry(getKey());
	}

	private Object run(int op, Object arg) throws SQLException {
		SftpFile conn = SftpFile.openSftp(this);
		try {
			return conn.executeWithArg(op, entry(), arg);
		} finally {
			FileOperation.releaseOperation(conn, options);
		}
	}

	/** The entry with its attributes read from the server; missing is set when there is none. */
	public RemoteFileEntry stat() throws SQLException {
		return (RemoteFileEntry) run(RemoteOperation.OP_STAT, null);
	}

	public boolean exists() throws SQLException {
		return !stat().missing;
	}

	public boolean isFile() throws SQLException {
		RemoteFileEntry e = stat();
		return e.attributes != null && !e.attributes.isDir();
	}

	public boolean isDirectory() throws SQLException {
		RemoteFileEntry e = stat();
		return e.attributes != null && e.attributes.isDir();
	}

	public long length() throws SQLException {
		return stat().length();
	}

	public boolean delete() throws SQLException {
		return Boolean.TRUE.equals(run(RemoteOperation.OP_DELETE, null));
	}

	/** The connection has no operation that makes folders: only an existing folder passes. */
	public boolean mkdirs() throws SQLException {
		if (isDirectory())
			return false;
		throw SQLState.SQLException("Can't create folder " + getPath() + " on an sftp server.", 393216);
	}

	public String[] list() throws SQLException {
		if (!isDirectory())
			return null;
		return (String[]) run(RemoteOperation.OP_LIST, null);
	}

	/** Only a file on the same server can be the target. */
	public boolean renameTo(DatabaseFile target) throws SQLException {
		if (!(target instanceof SftpFileSpec) || !getKeyOfServer().equals(((SftpFileSpec) target).getKeyOfServer()))
			throw SQLState.SQLException("Can't rename " + getPath() + " to " + target + ".", 393216);
		return Boolean.TRUE.equals(run(RemoteOperation.OP_RENAME, target));
	}

	private String getKeyOfServer() {
		return location.host + ':' + location.port + ':' + location.user;
	}

	public DatabaseFile getParent() throws SQLException {
		String p = location.path;
		if (p == null)
			return null;
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		int i = p.lastIndexOf('/');
		return new SftpFileSpec(locationOf(i < 0 ? null : p.substring(0, i)), options);
	}

	public DatabaseFile getChild(String name) throws SQLException {
		String p = location.path;
		if (p == null || p.length() == 0)
			p = name;
		else
			p = (p.endsWith("/") ? p : p + '/') + name;
		return new SftpFileSpec(locationOf(p), options);
	}

	/** The whole content of the file. */
	public byte[] read() throws SQLException {
		SftpFile conn = SftpFile.openSftp(this);
		try {
			Object[] r = (Object[]) conn.executeOp(RemoteOperation.OP_READ, entry());
			java.io.InputStream in = (java.io.InputStream) r[0];
			try {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream((int) ((Long) r[2]).longValue());
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				in.close();
				// the stream is read to its end: its channel can serve the next call
				conn.recycleItem(r[1]);
				return out.toByteArray();
			} catch (java.io.IOException e) {
				conn.closeItem(r[1]);
				throw SQLState.SQLException(e, 393216);
			}
		} finally {
			FileOperation.releaseOperation(conn, options);
		}
	}

	/**
	 * Opens the file for positional access on a local copy: modes 0 to 3 may write (a missing
	 * file starts empty) and the copy is written back to the server when the store is closed.
	 */
	public com.dorlafen.transfer.PageContext open(int mode, int blockSize) throws SQLException {
		final boolean write = mode >= 0 && mode <= 3;
		final java.io.File copy;
		RemoteFileEntry e = stat();
		if (e.missing && !write)
			throw SQLState.SQLException("Failed to open " + getPath() + ": no such file.", 393216);
		try {
			copy = java.io.File.createTempFile("sftp", ".tmp");
			copy.deleteOnExit();
			if (!e.missing) {
				java.io.FileOutputStream out = new java.io.FileOutputStream(copy);
				try {
					out.write(read());
				} finally {
					out.close();
				}
			}
		} catch (java.io.IOException ex) {
			throw SQLState.SQLException(ex, 393216);
		}
		return new com.dorlafen.storage.RandomAccessStore(getPath(), copy, mode, blockSize) {
			protected void closeStore() throws SQLException {
				super.closeStore();
				try {
					if (write)
						SftpFileSpec.this.write(java.nio.file.Files.readAllBytes(copy.toPath()));
				} catch (java.io.IOException ex) {
					throw SQLState.SQLException(ex, 393216);
				} finally {
					copy.delete();
				}
			}
		};
	}

	/** Replaces the content of the file (it is created when missing). */
	public void write(byte[] data) throws SQLException {
		run(RemoteOperation.OP_WRITE, data);
	}
}
