package com.dorlafen.transfer;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Session;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * A file or folder of the local file system.
 */
public class LocalFile extends DatabaseFile {

	private final File file;

	private final Session options;

	public LocalFile(File file, Session options) {
		this.file = file;
		this.options = options;
	}

	public File getFile() {
		return file;
	}

	/** The connection settings the file was reached with. */
	public Session getOptions() {
		return options;
	}

	public String getName() {
		return file.getName();
	}

	public String getPath() {
		return file.getPath();
	}

	public boolean isRestricted() {
		return !file.exists() || !file.canRead();
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isFile() {
		return file.isFile();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public long length() {
		return file.length();
	}

	public boolean delete() {
		return file.delete();
	}

	public boolean mkdirs() {
		return file.mkdirs();
	}

	public String[] list() {
		return file.list();
	}

	/** Only another local file can be a target; anything else is refused. */
	public boolean renameTo(DatabaseFile target) {
		return target instanceof LocalFile && file.renameTo(((LocalFile) target).file);
	}

	public DatabaseFile getParent() {
		File parent = file.getAbsoluteFile().getParentFile();
		return parent == null ? null : new LocalFile(parent, options);
	}

	public DatabaseFile getChild(String name) {
		return new LocalFile(new File(file, name), options);
	}

	/** The canonical path; when it can't be had (e.g. a bad name) the absolute path. */
	public String getKey() throws SQLException {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		} catch (SecurityException e) {
			throw SQLState.SQLException("Failed to access " + file.getPath() + ": " + e.getMessage(), 393216);
		}
	}
}
