package com.dorlafen.transfer;

import com.dorlafen.storage.FileInput;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

import java.io.File;

/**
 * A file or folder of the local file system reached through a connection: files found from it
 * carry the same connection settings.
 */
public class LocalFile extends FileInput {

	public LocalFile(File file, Session options) {
		super(file, options);
	}

	protected FileNode create(File f) {
		return new LocalFile(f, getOptions());
	}

	public boolean isRestricted() {
		return !getFile().exists() || !getFile().canRead();
	}
}
