package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.SftpFileSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

/**
 * The session RemoteFile takes for an sftp:// url (getSession): PooledStatement's operations on
 * the url's entry, carried out through transfer.SftpFileSpec, whose pooled JSch connection
 * (transfer.SftpFile) serves all files of one server and user. Operations: 2 read the entry's
 * attributes (missing when there is none), 3 list a folder, 4 delete, 5 rename to the remote file
 * given, 6 read the content ({stream, null, length}), 7 write the content of the buffer given.
 */
class SftpFile extends PooledStatement {

	/** The sessions by server and user; ObjectCreator makes them. */
	private static final ObjectPool sftpPool = new ObjectPool(new ObjectCreator());

	protected SftpFile(String path, LobHandle file, int mode, int timeToOpen, Session session) throws SQLException {
		super(path, file, mode, timeToOpen, session);
	}

	protected ObjectPool getPool() {
		return sftpPool;
	}

	/** The pooled session for the server of file. */
	static PooledStatement open(RemoteFile file) throws SQLException {
		return open(sftpPool, file);
	}

	/** The connection is transfer.SftpFile's: nothing is held open here. */
	protected void doClose() throws SQLException {
		releaseAll();
	}

	/** Read results hand back no channel of their own (their bytes are read already). */
	protected void destroy(Object object) {
	}

	protected Object fetchFull(int option, ExecutionContext ctx, Object arg, Exception ex, int bit) throws SQLException {
		SftpFileSpec spec = new SftpFileSpec(ctx.getUrl(), options);
		switch (option) {
		case 2: {
			RemoteFileEntry e = (RemoteFileEntry) ctx;
			RemoteFileEntry s = spec.stat();
			e.attributes = s.attributes;
			e.missing = s.missing;
			return e;
		}
		case 3:
			return spec.list();
		case 4:
			return Boolean.valueOf(spec.delete());
		case 5:
			return Boolean.valueOf(spec.renameTo(new SftpFileSpec(((LobHandle) arg).getUrl(), options)));
		case 6: {
			byte[] data = spec.read();
			return new Object[] { new ByteArrayInputStream(data), null, Long.valueOf(data.length) };
		}
		case 7: {
			AbstractStream in = (AbstractStream) arg;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			for (long pos = 0; (n = in.readAt(pos, b, 0, b.length)) > 0; pos += n)
				out.write(b, 0, n);
			spec.write(out.toByteArray());
			((RemoteFileEntry) ctx).attributes = null;
			((RemoteFileEntry) ctx).missing = false;
			return null;
		}
		default:
			throw SQLState.SQLException("Unknown operate type " + option, 393216);
		}
	}
}
