package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.FileFactory;
import com.dorlafen.transfer.LocalFile;
import com.dorlafen.transfer.PageContext;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Finds the files of a connection by path and opens them for the engine (as AbstractLobStream).
 * Paths are local files, entries of a zip or jar archive ("data.zip/t.dbf"; "data.zip/" is the
 * archive as a folder), or files of the in-memory namespace ("_memory_/..."). Files open
 * through FileFactory, so a FileProxy file (StoreFile) opens on its server and a memory file in
 * memory. Access modes 0 to 3 read and write (a missing file is made), other modes only read.
 */
public final class FileOpener {

	private FileOpener() {
	}

	/**
	 * The file at path, for a connection whose loader pool is given (ConnectionCore
	 * getDatabasePath(): the pool remote files are read through). A url (sftp://, http://,
	 * https://, ftp://, smb://) gives a RemoteFile (SmbFileObject for smb://); local, archive and
	 * in-memory paths need no loader, and a relative one is taken from the working folder.
	 */
	public static FileNode open(String path, com.dorlafen.global.EvalContext loaders, Session session)
			throws SQLException {
		int kind = LobHandle.urlKind(path);
		if (kind >= 2)
			return RemoteFile.open(kind, path, null, loaders, session);
		return open(path, (String) null, session);
	}

	/** The file at path; a relative path is taken inside the folder base (when not null). */
	public static FileNode open(String path, String base, Session session) throws SQLException {
		if (MemoryFile.isMemoryPath(path))
			return MemoryFile.open(path.replace('\\', '/'), session);
		int scheme = path.indexOf("://");
		if (scheme > 0 && LobHandle.urlKind(path) >= 2)
			return RemoteFile.open(LobHandle.urlKind(path), path, null, null, session);
		if (scheme > 0)
			throw SQLState.SQLException("Failed to open " + path + ": files of " + path.substring(0, scheme)
					+ " urls can't be opened here.", 393216);
		File f = new File(path);
		if (!f.isAbsolute() && base != null && !MemoryFile.isMemoryPath(base))
			f = new File(base, path);
		else if (!f.isAbsolute() && base != null)
			return MemoryFile.open(base.replace('\\', '/'), session).resolve(path);
		try {
			f = f.getCanonicalFile();
		} catch (IOException e) {
			// the path as given
		}
		if (!f.exists()) {
			// "data.zip/db/t.dbf": an entry of an archive standing on the way
			String p = f.getPath();
			for (int i = p.indexOf(File.separatorChar); i >= 0; i = p.indexOf(File.separatorChar, i + 1)) {
				File a = new File(p.substring(0, i));
				if (a.isFile() && FileEntry.isArchiveName(a.getName()))
					return new FileEntry(a, p.substring(i + 1), session);
			}
		} else if (f.isFile() && FileEntry.isArchiveName(f.getName()) && (path.endsWith("/") || path.endsWith("\\")))
			return new FileEntry(f, "", session);
		return new LocalFile(f, session);
	}

	/** Opens file in mode with the given open flags, in 2048-byte blocks. */
	public static AbstractLobStream open(FileNode file, int mode, int flags, Session session) throws SQLException {
		return open(file, mode, flags, session, 2048);
	}

	/** Opens file in mode with the given open flags and block size. */
	public static AbstractLobStream open(FileNode file, int mode, int flags, Session session, int blockSize)
			throws SQLException {
		if (file instanceof LobHandle) {
			// a remote file is worked on in a buffer of its content (a new file's starts empty);
			// an FTP or SFTP file sends it back when the store is closed after writes
			LobHandle remote = (LobHandle) file;
			if (session == null)
				session = remote.getOptions();
			int kind = remote.contentKind(mode);
			// openSession hands the file to the stores of FTP urls only; an sftp file is sent
			// back by its store too (RemoteFile.save covers sftp), so it is given here
			if (remote instanceof RemoteFile && remote.urlType != 2)
				return RemoteFile.openSession(remote.getUrl(), (RemoteFile) remote, kind, session == null ? new Session(0, null, null, null) : session);
			return new FileLob(remote.getUrl(), remote, remote.getLob(kind), kind, session == null ? blockSize : session.connection);
		}
		PageContext page = FileFactory.open(file, mode, flags, session, blockSize);
		return new PagedLob(page, file, mode);
	}

	/**
	 * Opens a file that is no FileNode (an sftp:// file: transfer.SftpFileSpec) through
	 * FileFactory; a FileNode opens as above.
	 */
	public static AbstractLobStream open(DatabaseFile file, int mode, int flags, Session session, int blockSize)
			throws SQLException {
		if (file instanceof FileNode)
			return open((FileNode) file, mode, flags, session, blockSize);
		return new PagedLob(FileFactory.open(file, mode, flags, session, blockSize), null, mode);
	}

	public static AbstractLobStream open(DatabaseFile file, int mode, int flags, Session session) throws SQLException {
		return open(file, mode, flags, session, 2048);
	}

	/** Opens file in mode for reading or writing it as a stream, in blockSize-byte blocks. */
	public static AbstractLobStream openStream(DatabaseFile file, int mode, int blockSize, Session session)
			throws SQLException {
		return open(file, mode, 0, session, blockSize);
	}

	/**
	 * Makes file when it does not exist and writes header (when not null or empty) at its start;
	 * the rest of an existing file stays.
	 */
	public static void create(DatabaseFile file, byte[] header, int flags, Session session) throws SQLException {
		AbstractLobStream lob = open(file, 1, flags, session);
		try {
			if (header != null && header.length != 0)
				lob.writeBytesAt(0L, header);
		} finally {
			try {
				lob.flush();
			} finally {
				lob.close();
			}
		}
	}

	/** As create: the file a stream is then written to. */
	public static void prepareStream(DatabaseFile file, byte[] header, int flags, Session session) throws SQLException {
		create(file, header, flags, session);
	}

	/** As create: a new file with its first bytes. */
	public static void initialize(DatabaseFile file, byte[] data, int flags, Session session) throws SQLException {
		create(file, data, flags, session);
	}

	/**
	 * A new empty temporary file named after prefix: in memory (the "_tmpdir_" namespace) when
	 * the connection keeps its temporary data in memory, else on disk in the folder of property
	 * "tmpdir" (or the JVM's), deleted when the JVM ends.
	 */
	public static FileNode createTempFile(String prefix, Session session) throws SQLException {
		if (session != null && session.isMemoryMode())
			return MemoryFile.open(false, null, null, session).createTemp(prefix, "TMP");
		String dir = session == null ? null : session.getProperty("tmpdir");
		try {
			File f = File.createTempFile(prefix, ".TMP", dir == null || dir.length() == 0 ? null : new File(dir));
			f.deleteOnExit();
			return new LocalFile(f, session);
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to create a temporary file " + prefix + " for " + e.getMessage(), 393216);
		}
	}
}
