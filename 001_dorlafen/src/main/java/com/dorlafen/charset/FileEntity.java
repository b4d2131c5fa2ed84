package com.dorlafen.charset;

import com.dorlafen.global.FileSource;
import com.dorlafen.storage.ArchiveFile2;
import com.dorlafen.storage.BlockSource;
import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileManager;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.xml.QueryException;
import com.dorlafen.xml.XmlDocument;

import java.sql.SQLException;

/**
 * An XML entity stored in a file.
 */
public class FileEntity extends ResourceBase {
	/**
	 * Gets the parser that parsed the entity.
	 * 
	 * @return the parser
	 */
	public XmlDocument getParser() {
		return parser;
	}

	/**
	 * The parser that parsed the entity.
	 */
	private XmlDocument parser;
	/**
	 * The default character encoding to use.
	 */
	private String encoding;
	/**
	 * Storage used to back this object.
	 */
	private BlockSource stream;
	/**
	 * Whether the entity is marked as open.
	 */
	private transient boolean open = false;

	public FileEntity(XmlDocument parser, DataSource container, PagedStorage stream, OpenOptions options, String dfltEnc) {
		super(container, options);
		this.parser = parser;
		this.stream = stream;
		this.encoding = dfltEnc;
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws QueryException {
		// Only acts while opened. Each resource is set to null after closing, so a second close
		// does nothing.
		if (opened) {
			opened = false;
			if (reader != null) {
				reader.close();
				reader = null;
			}
			if (stream != null) {
				try {
					stream.close();
					stream = null;
				} catch (SQLException ex) {
					// Storage errors are reported as QueryException code "8", the same as in open.
					throw new QueryException(2, "8", ex.getMessage());
				}

			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void open() throws QueryException {
		if (opened) {
			throw new QueryException(2, "2", null);
		}

		// An existing stream is reused. A new stream is opened only from a container that is a
		// file.
		if (stream == null) {
			try {
				if (!container.isFile())
					throw new QueryException(2, "app:XQE0001", new StringBuffer().append(container)
							.append(" is not a file.").toString());
				stream = FileManager.open(container, 6, 4096, options);
			} catch (SQLException ex) {
				throw new QueryException(2, "8", ex.getMessage());
			}
		}
		reader = new ClobCharReader(true, stream, encoding);
		// The charset detected by the reader replaces the default encoding when it differs,
		// ignoring case, so later writes use it.
		if (reader.getCharsetName() != null && !reader.getCharsetName().equalsIgnoreCase(encoding)) {
			encoding = reader.getCharsetName();
		}
		opened = true;
	}

	/**
	 * Copies the entity to a different container.
	 * 
	 * @param target
	 *            the target
	 * @return the written stream, or null if the target is this entity's own container and the entity is not open.
	 * @throws SQLException
	 *             on storage errors
	 */
	public PagedStorage copyTo(DataSource target) throws SQLException {
		// Copying to its own container counts as a move. If the entity is not open, nothing is
		// written and null is returned.
		boolean isMove = container.equals(target);
		if (!isOpen() && isMove) {
			return null;
		}

		// a plain file is replaced by way of a temporary file
		boolean useTemp = isMove && container.isFile() && !container.isTemporary();
		DataSource f = useTemp ? target.createTemp() : target;
		PagedStorage targetStream = (FileManager.open(f, 1, 4096, options));

		boolean written = false;
		try {
			// Truncates first so no bytes from longer earlier content stay past the new end.
			targetStream.truncate(0);
			parser.write(targetStream, new FileSource(), encoding);
			written = true;
		} finally {
			if (!written) {
				targetStream.close();
			}
		}
		if (isMove) {
			// source should not be opened; we need to close it in
			// order to be able to rename / open target for writing
			setOpen(false);
			if (stream != null) {
				stream.close();
			}
			// An archive target takes the temporary file as its target instead of a rename.
			if (target instanceof ArchiveFile2) {
				if (useTemp) {
					((ArchiveFile2) target).setTarget(f);
				}
			} else {
				if (useTemp) {
					target.delete();
					targetStream.close();
					f.renameTo(target);
					targetStream = (FileManager.open(target, 1, 4096, options));
				}
			}
			if (stream != null) {
				stream = targetStream;
			}
		}
		return targetStream;
	}

	public synchronized void seek(int optionSeek) throws SQLException {
		if (stream != null) {
			stream.isSupported(optionSeek);
		}
	}

	/**
	 * This flag is separate from opened. Only setOpen changes it, and copyTo clears it on a move.
	 */
	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
}
