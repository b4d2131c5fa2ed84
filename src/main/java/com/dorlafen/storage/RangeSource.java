package com.dorlafen.storage;

import com.dorlafen.global.CharSource;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * The chars of a document kept as bytes (a file's AbstractLobStream, a stream's buffer), decoded
 * a block at a time. The encoding is the one given, else the one a byte order mark shows, else
 * UTF-8; a subclass may read a declaration in the first chars (detectEncoding) and change it.
 * Besides reading in order, readAt reads the chars at any position, which the re-parse of a
 * lazily built node (OffsetSource) needs: the byte offset each decoded block starts at is kept,
 * so a read decodes again from the block that holds the position.
 */
public class RangeSource implements CharSource {

	private static final int	BLOCK	= 4096;

	/** The encoding of the document. */
	protected String			charsetName;

	protected CharCodec			decoder;

	private final CommentBase	source;

	private final boolean		strict;

	/** Where the chars start (after a byte order mark). */
	private long				firstByte;

	/** The block read in order: its chars are chars[0..length), the first at char position. */
	private final CharBuffer	buf		= new CharBuffer();

	private final Block			sequential	= new Block(buf);

	/** The block readAt works in, so random reads leave the reading in order where it is. */
	private Block				random;

	private int					cursor;

	/** Start byte and start char of every block decoded so far, in order. */
	private long[]				blockBytes	= new long[16];

	private long[]				blockChars	= new long[16];

	private int					blocks;

	/**
	 * @param source the bytes
	 * @param declared whether the document may declare its encoding in its first chars
	 * @param isFile whether the document is a file of its own (a root document)
	 * @param encoding the encoding to read it in, or null to detect it
	 */
	public RangeSource(CommentBase source, boolean declared, boolean isFile, String encoding) throws SQLException {
		this.source = source;
		this.strict = declared;
		buf.bytes = new byte[BLOCK];
		buf.chars = new char[BLOCK];
		int read = source.readAt(0L, buf.bytes, 0, 256);
		byte[] bom = null;
		if (encoding != null) {
			charsetName = normalizeEncoding(encoding);
			String given = encoding.trim().toUpperCase();
			if (charsetName.equals("Unicode") || given.equals("UTF-16") || given.equals("UTF16"))
				charsetName = read >= 2 && (buf.bytes[0] & 0xFF) == 0xFF && (buf.bytes[1] & 0xFF) == 0xFE ? "UTF-16LE" : "UTF-16BE";
		}
		if (read >= 2) {
			int b0 = buf.bytes[0] & 0xFF, b1 = buf.bytes[1] & 0xFF;
			if (read >= 3 && b0 == 0xEF && b1 == 0xBB && (buf.bytes[2] & 0xFF) == 0xBF)
				bom = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
			else if (b0 == 0xFE && b1 == 0xFF || b0 == 0xFF && b1 == 0xFE)
				bom = new byte[] {(byte) b0, (byte) b1};
			if (bom != null && charsetName == null)
				charsetName = bom.length == 3 ? "UTF-8" : b0 == 0xFE ? "UTF-16BE" : "UTF-16LE";
			// no mark: "<?" in UTF-16 (XML 1.0 appendix F), as a UTF-16 document is written back
			if (charsetName == null && read >= 4 && (buf.bytes[2] & 0xFF) == (b0 == 0 ? 0 : 0x3F)
					&& (buf.bytes[3] & 0xFF) == (b0 == 0 ? 0x3F : 0)
					&& (b0 == 0 && b1 == 0x3C || b0 == 0x3C && b1 == 0))
				charsetName = b0 == 0 ? "UTF-16BE" : "UTF-16LE";
		}
		if (charsetName == null)
			charsetName = "UTF-8";
		// a mark of another encoding than the given one is text, not a mark
		if (bom != null && (bom.length == 3) != charsetName.equals("UTF-8")
				|| bom != null && bom.length == 2 && !charsetName.startsWith("UTF-16"))
			bom = null;
		decoder = SourceFactory.createDecoder(strict, charsetName);
		firstByte = bom == null ? 0 : bom.length;
		if (declared)
			detectEncoding(isFile, buf, Math.max(read, 0), (int) firstByte, encoding);
		sequential.nextByte = firstByte;
		buf.length = 0;
	}

	/**
	 * Looks for an encoding declared in the first chars: eqPos bytes were read into buf.bytes, the
	 * chars start at valueStartPos. A subclass that finds one sets charsetName and decoder.
	 */
	protected void detectEncoding(boolean isRoot, CharBuffer buf, int eqPos, int valueStartPos, String encoding)
			throws SQLException {
		// A document of this class declares no encoding: the one found above stays.
	}

	/** The canonical name of an encoding ("utf8" and "UTF8" are "UTF-8", …). */
	protected static String normalizeEncoding(String name) {
		if (name == null)
			return null;
		String n = name.trim();
		String u = n.toUpperCase();
		if (u.equals("UTF8") || u.equals("UTF-8"))
			return "UTF-8";
		if (u.equals("UTF-16") || u.equals("UTF16"))
			return "UTF-16BE";
		if (u.equals("UNICODE"))
			return "Unicode";
		if (u.equals("ASCII") || u.equals("US-ASCII"))
			return "US-ASCII";
		if (u.equals("LATIN1") || u.equals("ISO8859_1") || u.equals("ISO-8859-1"))
			return "ISO-8859-1";
		return u.startsWith("UTF-") || u.startsWith("ISO-") ? u : n;
	}

	public String getEncoding() {
		return charsetName;
	}

	public synchronized int read(char[] target, int index, int size) throws SQLException {
		if (cursor >= buf.length) {
			if (!sequential.next())
				return -1;
			cursor = 0;
		}
		int n = Math.min(size, buf.length - cursor);
		System.arraycopy(buf.chars, cursor, target, index, n);
		cursor += n;
		return n;
	}

	/** Gives back chars of the current block. */
	public synchronized int unread(int size) {
		int n = Math.min(size, cursor);
		cursor -= n;
		return n;
	}

	/** Reads up to size chars from char position pos on; -1 at the end. */
	public synchronized int readAt(long pos, char[] target, int index, int size) throws SQLException {
		if (random == null) {
			CharBuffer b = new CharBuffer();
			b.bytes = new byte[BLOCK];
			b.chars = new char[BLOCK];
			random = new Block(b);
		}
		Block r = random;
		if (pos < r.position || pos >= r.position + r.buf.length) {
			int b = blocks - 1;
			while (b > 0 && blockChars[b] > pos)
				b--;
			if (b < 0)
				r.seek(firstByte, 0L);
			else
				r.seek(blockBytes[b], blockChars[b]);
			while (pos >= r.position + r.buf.length) {
				if (!r.next())
					return -1;
			}
		}
		int from = (int) (pos - r.position);
		int n = Math.min(size, r.buf.length - from);
		System.arraycopy(r.buf.chars, from, target, index, n);
		return n;
	}

	/** Where a block of decoded chars stands: its first char's position and the byte after it. */
	private final class Block {

		final CharBuffer	buf;

		long				position;

		long				nextByte;

		boolean				atEnd;

		Block(CharBuffer buf) {
			this.buf = buf;
		}

		/** Starts again at a block start known from the index. */
		void seek(long byteStart, long charStart) throws SQLException {
			position = charStart;
			nextByte = byteStart;
			buf.length = 0;
			atEnd = false;
			decode();
		}

		/** Decodes the block after this one; false at the end. */
		boolean next() throws SQLException {
			if (atEnd)
				return false;
			position += buf.length;
			buf.length = 0;
			decode();
			return buf.length > 0;
		}

		/** Decodes the block at nextByte into buf and records where it starts. */
		private void decode() throws SQLException {
			if (blocks == 0 || blockChars[blocks - 1] < position) {
				if (blocks == blockBytes.length) {
					long[] b = new long[blocks * 2], c = new long[blocks * 2];
					System.arraycopy(blockBytes, 0, b, 0, blocks);
					System.arraycopy(blockChars, 0, c, 0, blocks);
					blockBytes = b;
					blockChars = c;
				}
				blockBytes[blocks] = nextByte;
				blockChars[blocks++] = position;
			}
			int read = source.readAt(nextByte, buf.bytes, 0, BLOCK);
			if (read <= 0) {
				atEnd = true;
				return;
			}
			int usable = read < BLOCK ? read : wholeChars(buf.bytes, read);
			decoder.decode(buf, 0, usable, 0, buf.chars.length);
			if (buf.in_used == 0 && read < BLOCK)
				throw SQLState.SQLException("Incomplete character at the end of the document", 787202);
			buf.length = buf.out_count;
			nextByte += buf.in_used;
		}
	}

	/** The bytes of a full block up to the last char that is complete in it. */
	private int wholeChars(byte[] bytes, int read) {
		int unit = decoder.minUnitLength();
		if (unit == decoder.maxUnitLength())
			return read - read % unit;
		if ("UTF-8".equals(charsetName)) {
			int end = read;
			int i = end - 1;
			while (i > end - 4 && (bytes[i] & 0xC0) == 0x80)
				i--;
			int lead = bytes[i] & 0xFF;
			int need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
			return i + need <= end ? end : i;
		}
		return read - read % 2;
	}

	/** Drops the decoded chars; the bytes belong to the caller, who closes them. */
	public synchronized void close() {
		sequential.atEnd = true;
		buf.length = 0;
		cursor = 0;
		random = null;
		blocks = 0;
	}
}
