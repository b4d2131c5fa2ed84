package com.dorlafen.storage;

import com.dorlafen.global.CharSource;
import com.dorlafen.global.ObjectArrayList;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * 文件IO等定义
 *
 */
public class FileUtils {

	public static FileRoot openFile(File file) throws SQLException {
		Session stmt = new Session(0, null, null, null);
		FileInput fi = new FileInput(file, stmt);
		return new FileRoot(file.getPath(), fi, 3, 4096, stmt);
	}

	public static FileEntry resolveFile(FileRoot parent, String name) throws SQLException {
		// 获取后缀
		int dotpos = name.lastIndexOf('.');
		// A dot before the last '/' belongs to a directory: "a.b/c" has no suffix. "d/x.CSV" gives
		// "csv". A name starting with a dot gets no suffix.
		if (dotpos > 0 && name.lastIndexOf('/') > dotpos)
			dotpos = -1;// / < . maybe a sub
		String suffix = null;
		if (dotpos > 0) {
			suffix = name.substring(dotpos + 1).toLowerCase();
		}
		return GzipFile.resolve(parent, name, suffix);
	}

	/**
	 * 打开一个压缩文件。
	 */
	public static FileNode openCompressed(String filename) throws SQLException {
		return openGzipFile(filename, null);
	}

	/**
	 * Open gzip compressed file.<p>
	 * 
	 * @param filename the path of input file.
	 * @param outname the path of output file.
	 * @return the output file.
	 * @throws SQLException if any error.
	 */
	public static FileNode openGzipFile(String filename, String outname)
			throws SQLException {
		// Defaults the output to the input name plus ".gz".
		if (outname == null)
			outname = filename + ".gz"; // some compress file
		Session stmt = new Session(0, null, null, null);
		ObjectArrayList input = new ObjectArrayList(); // input buffer
		input.add(FileOpener.open(filename, null, stmt));
		FileNode ofile = FileOpener.open(outname, null, stmt);
		GzipFile gzipFile = new GzipFile(ofile);
		gzipFile.flags |= 2;
		// The output node is passed as both target arguments.
		GzipFile.compress(gzipFile, ofile, ofile, input, null, null);
		return ofile;
	}
	
	/**
	 * Skips space, tab, backspace, form feed, LF and CR and returns the first other char, or -1 at
	 * end. Every char it skips is consumed from the reader.
	 */
	public static int readNonSpace(CharSource reader) throws SQLException {
		char[] buffer = new char[1];
		char c;
		while (true) {
			if (reader.read(buffer, 0, 1) == -1)
				break;
			c = buffer[0];
			switch (c) {
			case 0x20: // SPACE
			case '\t': // TAB
			case '\b':
			case '\f':
			case '\n':
			case '\r':
				continue;
			default:
				return c; // first non-space char
			}
		}

		return -1;
	}

	/**
	 * Open a stream from the underline file handle.
	 *
	 * @param node the source file to be opened.
	 * @return the InputStream returned.
	 * @throws SQLException if some errors occurred.
	 */
	public static InputStream openStream(FileNode node) throws SQLException {
		return node.openInputStream(true);
	}

	public static final void readFully(InputStream stream, byte[] b, int offset, int len) throws IOException {

		// len 0 returns at once without reading.
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int n = 0;
		while (n < len) {
			int count = stream.read(b, offset + n, len - n);
			if (count < 0)
				throw new EOFException();
			// A zero-length read waits 2 ms and tries again, so a stream that keeps returning 0
			// keeps this loop running. An interrupt ends it as an EOFException.
			if (count == 0) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new EOFException();
				}
			}
			n += count;
		}
	}
}
