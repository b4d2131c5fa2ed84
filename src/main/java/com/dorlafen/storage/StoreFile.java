package com.dorlafen.storage;

import com.dorlafen.transfer.LocalFile;
import com.dorlafen.transfer.PageContext;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * A file of the connection's folder reached through a FileProxy server (access mode 5): whether
 * it exists and what it is are asked of the server, and it is opened there (LockableFileStore),
 * so that the server keeps its locks. Files found from it (siblings, children) go through the
 * same server.
 */
public class StoreFile extends LocalFile {

	private final FileProxyClient client;

	public StoreFile(FileNode file, FileProxyClient client) {
		this(file.getFile(), file.getOptions(), client);
	}

	private StoreFile(File file, Session options, FileProxyClient client) {
		super(file, options);
		this.client = client;
	}

	/** The file lives on the FileProxy server, which is not asked for its change time: 0. */
	public long getRevision() {
		return 0L;
	}

	public FileProxyClient getClient() {
		return client;
	}

	protected FileNode create(File f) {
		return new StoreFile(f, getOptions(), client);
	}

	/** 1 file, 2 folder, 4 none (also when the server can't be asked). */
	private int type() {
		return client.queryFileType(getFile());
	}

	public boolean exists() {
		return type() != 4;
	}

	public boolean isFile() {
		return type() == 1;
	}

	public boolean isDirectory() {
		return type() == 2;
	}

	public boolean isRestricted() {
		return !exists();
	}

	/** The length the server gives for the file; 0 when it can't be opened there. */
	public long length() {
		if (!isFile())
			return 0L;
		try {
			LockableFile f = new LockableFile(this, 4);
			try {
				return f.getLength();
			} finally {
				f.close();
			}
		} catch (IOException e) {
			return 0L;
		}
	}

	/** Opens the file on the server for positional access, in blockSize-byte blocks. */
	public PageContext open(int mode, int blockSize) throws SQLException {
		return new LockableFileStore(getPath(), this, mode, blockSize);
	}
}
