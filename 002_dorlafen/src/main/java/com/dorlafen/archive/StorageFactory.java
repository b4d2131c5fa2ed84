package com.dorlafen.archive;

import com.dorlafen.global.SQLState;

import java.io.File;
import java.net.URLEncoder;
import java.sql.SQLException;

/**
 * This class provides static methods for opening a <code>DataAccess</code>
 * on a data source. The file based accesses are lock-safe and support file
 * region locks, which can be used to implement runtime concurrent mechanism.
 *******************************************************************************/
public class StorageFactory
{
	/**
	 * Returns the data access for the given data source, using a block size
	 * of 2048 bytes.
	 * 
	 * @param source
	 *            the data source to open.
	 * @param mode
	 *            the access mode.
	 * @param flags
	 *            flags controlling the opening procedure.
	 * @param context
	 *            relative context.
	 * @return The data access wrapper.
	 *******************************************************************************/
	public static DataAccess open(DbfFileHandle source, int mode, int flags, BindContext context)
				throws SQLException
	{
		return openWithBuffer(source, mode, flags, context, 2048);
	}

	/**
	 * Internal method using a block size specified by argument.
	 * @param context_
	 *            DbfFileHandle object which represents the file/stream
	 *            being opened
	 * @param mode
	 *            Mode in which the file is being opened
	 * @param flags
	 *            A set of flags to control the opening procedure and modes
	 * @param tableException
	 *            the current open context
	 * @param blockSize
	 *            Block size of the cache used when flag 0x1000 is set
	 */
	public static DataAccess openWithBuffer(DbfFileHandle context_, int mode,
				int flags, BindContext tableException, int blockSize) throws SQLException
	{
		DataAccess storage = createAccess(context_, mode, flags, tableException, blockSize);

		// Memory storage is never wrapped: neither encryption nor a cache applies to it.
		if (!(storage instanceof LockedStorage))
		{
			// Encryption takes precedence, so an encrypted source is not also given a BlockCache
			// even when flag 0x1000 is set.
			if (EncryptedDataAccess.isEncrypted(storage))
			{
				try
				{
					// The key is null when the context has no encryption settings.
					storage = new EncryptedDataAccess(storage,
								tableException.encryption == null ? null
											: tableException.encryption.key);
				} catch (SQLException se)
				{
					// If wrapping fails, the underlying access is closed before the original
					// exception is rethrown.
					storage.close();
					throw se;
				}
			} else if ((flags & 0x1000) != 0)
			{
				if (SQLState.currentVMVersion >= 14 && storage instanceof ChannelDataAccess)
					return storage;
				storage = new BlockCache(storage, blockSize);
			}
		}

		return storage;
	}

	/**
	 * Like <code>openWithBuffer</code>, but wraps the access in a
	 * <code>BufferedDataAccess</code> when flag 0x1000 is set.
	 */
	public static DataAccess openBuffered(DbfFileHandle context_, int mode,
				int flags, BindContext databaseContext, int blockSize)
				throws SQLException
	{
		// createAccess only forwards blockSize to itself, so -1 has no effect on the access
		// created.
		DataAccess storage = createAccess(context_, mode, flags, databaseContext, -1);

		if (!(storage instanceof LockedStorage))
		{
			if (EncryptedDataAccess.isEncrypted(storage))
			{
				try
				{
					storage = new EncryptedDataAccess(storage,
								databaseContext.encryption == null ? null
											: databaseContext.encryption.key);
				} catch (SQLException se)
				{
					storage.close();
					throw se;
				}
			} else if ((flags & 0x1000) != 0)
			{
				storage = new BufferedDataAccess(storage, blockSize);
			}
		}

		return storage;
	}

	/**
	 * Creates a handle for a temporary data source, kept in memory when the
	 * context asks for it and on disk otherwise.
	 * 
	 * @param scriptFile
	 *            the name the temporary file is derived from.
	 * @param relativeContext
	 *            the current context.
	 * @return the handle for the temporary data source.
	 * @throws SQLException
	 *             if an I/O-exception occurs.
	 */
	public static final DbfFileHandle createTempStorage(String scriptFile, BindContext relativeContext)
				throws SQLException
	{
		if (relativeContext.isMemoryTemp())
		{
			DbfFileHandle ds = DirectSource.create(false, "MEM", "TMP", relativeContext);
			return ds;
		} else
		{
			File f = DataFile.createTempFile(scriptFile, "TMP",
						relativeContext.getTempDirectory(), true);
			return new DataFile(f, relativeContext);
		}
	}

	/**
	 * Creates and opens a temporary data source.
	 * 
	 * @return the access for the temporary data source.
	 * @throws SQLException
	 *             if an I/O-exception occurs.
	 */
	public static final DataAccess openTempStorage(String name, BindContext cc)
				throws SQLException
	{
		// Built with createAccess directly, so the temporary access is never encrypted or cached.
		// flags 4096 is 0x1000, which for disk files selects PlainFileStorage.
		return createAccess(createTempStorage(name, cc), 3, 4096,
					cc, 2048);
	}

	/*
	 * Helper methods for opening a new access of the kind fitting the handle
	 */

	protected static DataAccess createAccess(DbfFileHandle handle, int mode, int flags,
				BindContext tableException, int blockSize) throws SQLException
	{
		// The tests run in this order. A handle of any other kind is cast to DataFile, and a
		// different type fails with ClassCastException.
		if (handle instanceof DirectSource)
		{
			return new LockedStorage(handle.getName(), ((DirectSource) handle).getStore(),
						mode, tableException.lockWait);
		} else if (handle instanceof RemoteSource)
		{
			return RemoteSource.open((RemoteSource) handle, mode, tableException);
		} else if (handle instanceof ArchiveEntry)
		{
			// An archive entry is resolved first, and the result is dispatched through the same
			// tests.
			return createAccess(((ArchiveEntry) handle).resolve(true),
						mode, flags, tableException, blockSize);
		} else if (handle instanceof MemoFileWrapper)
		{
			return new MemoFileAccess((MemoFileWrapper) handle, mode,
						tableException.lockWait);
		} else
		{
			// FileStorage, which uses NIO channels and FileLock, is chosen only when 0x1000 is
			// clear and the VM version test passes.
			if ((flags & 0x1000) == 0
						&& (SQLState.currentVMVersion >= 15 || (SQLState.currentVMVersion >= 14 && !SQLState
									.hasLameNIO4Samba())))
			{
				return new FileStorage(((DataFile) handle).getFile(),
							mode, tableException.lockWait);
			} else
			{
				// Falls back to the implementation without NIO channels.
				return new PlainFileStorage(((DataFile) handle).getFile(), mode,
							tableException.lockWait);
			}
		}
	}

	/**
	 * Write a initial data stream to a data source. When the context has
	 * encryption settings, the header is written to a data file first.
	 */
	public static final void writeInitialBytes(DbfFileHandle handle, byte[] data,
				int flags, BindContext tableException) throws SQLException
	{
		// The header is written at position 0 through an unwrapped access before open() runs, so
		// it is already in the file when openWithBuffer applies the
		// EncryptedDataAccess.isEncrypted test.
		if (tableException.encryption != null && handle instanceof DataFile)
		{
			DataAccess access = createAccess(handle,
						0, flags, tableException, 2048);
			try
			{
				access.writeAt(0, EncryptedDataAccess.createHeader(tableException.encryption));
			} finally
			{
				access.close();
			}
		}

		DataAccess access = open(handle, 1, flags,
					tableException);

		try
		{
			// The file is still opened and closed in mode 1 when data is null or empty.
			if (data != null && data.length != 0)
				access.writeAt(0, data);
		} finally
		{
			access.close();
		}
		access = null;
	}

	/**
	 * URL-encodes the string unless every '%' in it is followed by two
	 * digits; a string without any '%' is encoded.
	 */
	private static final String encodeIfNeeded(String resourcePathOrName)
	{
		if (resourcePathOrName != null)
		{
			// Starts true, so a string without any '%' is encoded. For example, "a%20b" is kept,
			// while "50%", "a%2" and "a%2Fb" are encoded, as is any string where one '%' fails the
			// two-digit test.
			boolean errMatch = true;
			for (int pos = 0; pos < resourcePathOrName.length();)
			{
				pos = resourcePathOrName.indexOf('%', pos);
				if (pos < 0)
				{
					break;
				}

				if ((pos + 2 >= resourcePathOrName.length())
							|| (resourcePathOrName.charAt(pos + 1) < '0')
							|| (resourcePathOrName.charAt(pos + 1) > '9')
							|| (resourcePathOrName.charAt(pos + 2) < '0')
							|| (resourcePathOrName.charAt(pos + 2) > '9'))
				{
					errMatch = true;
					break;
				}
				pos += 3;
				errMatch = false;
			}

			// URLEncoder.encode(String) uses the platform default charset.
			if (errMatch)
				resourcePathOrName = URLEncoder.encode(resourcePathOrName);
		}

		return resourcePathOrName;
	}

	/**
	 * Creates a handle from a file path. The path may refer to a memory
	 * source, a remote source reached through a protocol, or a file on disk.
	 * For remote paths the user name and password before '@' are URL-encoded
	 * when needed.
	 * 
	 * @param path
	 *            the file path as specified by the user.
	 * @param tableException
	 *            context for the handle that will be created.
	 * @return <code>DbfFileHandle</code> for the given path in a non-null
	 * @throws SQLException
	 *             if an I/O-exception occurs
	 */
	public static DbfFileHandle fromPath(String path, BindContext tableException)
				throws SQLException
	{
		DbfFileHandle handle;

		final int protocolId = DbfFileHandle.protocolOf(path);

		switch (protocolId)
		{
		case 1:
			// Skips the "_memory_" prefix (8 characters) and the one separator after it.
			// "_memory_/x" gives "x", while "_memory_" alone or with only a separator after it
			// gives null.
			int pathStartPos = "_memory_".length();
			if (path.length() > pathStartPos + 1)
				path = path.substring(pathStartPos + 1);
			else
				path = null;

			handle = DirectSource.create(true, path, null, tableException);
			break;

		case 2:
		case 3:
		case 4:
		case 5:
			int last_at = path.lastIndexOf('@');

			// Handle userinfo part of the URI if it is present
			if (last_at > 0)
			{
				// An '@' after the first '/' following the prefix belongs to the path, so the last
				// '@' before that slash is used. For example, after the prefix, "u:p@host/a@b"
				// splits at the '@' before "host".
				int first_slash = path.indexOf('/',
							DbfFileHandle.protocolPrefixes[protocolId]
										.length());
				if (first_slash >= 0 && first_slash < last_at)
					last_at = path.lastIndexOf('@',
								first_slash);
			}

			if (last_at > 0)
			{
				String server = path.substring(last_at + 1);
				String affirmativereadonly = path.substring(DbfFileHandle.protocolPrefixes[protocolId]
							.length(), last_at);

				String proxyHost = null;
				String unameAndPw = null;

				// The part before '@' reads [proxy;]user[:password], and the proxy part is not
				// encoded.
				int proxyAt = affirmativereadonly.indexOf(';');
				if (proxyAt >= 0)
				{
					proxyHost = affirmativereadonly.substring(0, proxyAt);
					affirmativereadonly = affirmativereadonly
									.substring(proxyAt + 1);
				}

				// Split at the first ':', so a password may itself contain ':'.
				int password = affirmativereadonly.indexOf(':');
				if (password >= 0)
				{
					unameAndPw = affirmativereadonly
									.substring(password + 1);
					affirmativereadonly = affirmativereadonly
									.substring(0, password);
				}

				String user = encodeIfNeeded(affirmativereadonly);
				// encodeIfNeeded returns null for null, so without a password no ':' is added.
				String pw = encodeIfNeeded(unameAndPw);

				StringBuffer newPath = new StringBuffer();
				newPath.append(DbfFileHandle.protocolPrefixes[protocolId]);

				if (proxyHost != null)
				{
					newPath.append(proxyHost);
					newPath.append(';');
				}

				newPath.append(user);
				if (pw != null)
				{
					newPath.append(':');
					newPath.append(pw);
				}
				newPath.append('@');
				newPath.append(server);
				path = newPath.toString();
			}

			handle = RemoteSource.create(protocolId, path, null,
						tableException);
			break;

		default:
			File diskPath = new File(path);
			try
			{
				// If canonicalization fails, the path is used as given.
				diskPath = diskPath.getCanonicalFile();
			} catch (Exception e)
			{
			}

			// If the path does not exist, check whether a leading part of it
			// is an archive containing the rest of the path.
			if (!diskPath.exists())
			{
				int last_sep = DataFile.separatorIndex(path);
				if (last_sep > 0)
				{
					DataFile df = new DataFile(new File(path.substring(0, last_sep)), tableException);
					if (df.isArchive())
					{
						// A separator at the very end yields the archive handle itself instead of
						// an entry.
						if (path.length() > last_sep + 1)
							return df.getEntry(path.substring(last_sep + 1), null);
						return df;
					}
				}
			}
			// A missing path that is not inside an archive still gets a DataFile handle.
			handle = new DataFile(diskPath, tableException);
		}

		return handle;
	}
}
