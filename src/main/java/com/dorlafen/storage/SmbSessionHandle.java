package com.dorlafen.storage;

import java.io.IOException;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * An open file of an SMB share (jcifs SmbRandomAccessFile) as a FileProxyChannel: positioned
 * reads and writes straight on the server. It is opened on the file of the adapter it is made
 * with; the file of a FileProxy server (open) is not an SMB file.
 */
class SmbSessionHandle implements FileProxyChannel {

	private SmbRandomAccessFile file;

	/** mode is "r" to read or "rw" to read and write (FileCache.toAccessMode). */
	SmbSessionHandle(FileAdapter smbFile, String mode) throws IOException {
		SmbFile f = ((SmbFileAdapter) smbFile).file;
		file = new SmbRandomAccessFile(f, mode);
	}

	private SmbRandomAccessFile file() throws IOException {
		if (file == null)
			throw new IOException("The SMB file is closed.");
		return file;
	}

	public void open(FileProxyClient service, String name) throws IOException {
		throw new IOException("An SMB file is opened on its share, not on a FileProxy server: " + name);
	}

	public int readBytes(byte[] buffer, int off, int len) throws IOException {
		return file().read(buffer, off, len);
	}

	public void seek(long position) throws IOException {
		file().seek(position);
	}

	public void writeLong(long value) throws IOException {
		file().writeLong(value);
	}

	public void writeBytes(byte[] buffer, int off, int len) throws IOException {
		file().write(buffer, off, len);
	}

	/** Writes go to the server at once; nothing is held back here. */
	public void flush() throws IOException {
		file();
	}

	public void setLength(long length) throws IOException {
		file().setLength(length);
	}

	public long length() throws IOException {
		return file().length();
	}

	public void close() throws IOException {
		SmbRandomAccessFile f = file;
		file = null;
		if (f != null)
			f.close();
	}
}
