package com.dorlafen.transfer;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.zip.GZIPOutputStream;

/**
 * The compressing writer of a file that CompressFile keeps open: the blocks (byte[]) put into
 * output are written by flush at the end of the file, gzip-compressed as one gzip member each
 * flush (members one after another read back as one gzip stream); close flushes what is left and
 * closes the file.
 */
class Compressor {

	/** Blocks waiting to be written, oldest first. */
	final ObjectArrayList output = new ObjectArrayList();

	private PageContext file;

	Compressor(PageContext file) {
		this.file = file;
	}

	/** Writes the waiting blocks (option is the caller's refresh option; every one writes them). */
	void flush(int option) throws SQLException {
		synchronized (output) {
			if (output.size() == 0)
				return;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				for (int i = 0; i < output.size(); i++) {
					byte[] block = (byte[]) output.get(i);
					gzip.write(block, 0, block.length);
				}
				gzip.finish();
			} catch (IOException e) {
				throw SQLState.SQLException("Failed to compress into " + file + ": " + e.getMessage(), 393216);
			}
			byte[] member = bytes.toByteArray();
			file.write(file.length(), member, 0, member.length);
			output.clear();
		}
	}

	void close() throws SQLException {
		try {
			flush(0);
		} finally {
			file.close();
		}
	}
}
