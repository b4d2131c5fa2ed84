package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class ArchiveFile2 extends DataSource
{
	StreamHandle entry;

	String name;

	public int hashCode()
	{
		int h = 0;
		for (int i = 0; i < name.length(); i++)
		{
			h = 31 * h
					+ Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
		}
		return 31 * getArchive().hashCode() + h;
	}

	/**
	 * Return true if the argument is an entry of the same archive with the
	 * same name as this entry.
	 * 
	 * @return True if, and only if, the given object is equal to this object
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if ((obj instanceof ArchiveFile2))
		{
			return getArchive().equals(((ArchiveFile2) obj).getArchive())
					&& StorageUtil.equalsIgnoreCase(name,
							((ArchiveFile2) obj).name);
		}
		return super.equals(obj);
	}

	public boolean isSameAs(DataSource obj)
	{
		if (this == obj)
		{
			return true;
		}
		if ((obj instanceof ArchiveFile2))
		{
			return getArchive().equals(obj.getArchive())
					&& StorageUtil.startsWithIgnoreCase(
							((ArchiveFile2) obj).name, name);
		}
		return super.isSameAs(obj);
	}

	public String getPath()
	{
		return getArchive().getPath() + '/' + name;
	}

	public String getName()
	{
		return name;
	}

	protected ArchiveFile2(DataSource archive, StreamHandle entry, String name,
			String name2)
	{
		setArchive(archive);
		this.entry = entry;
		this.name = name;
		String name1 = name;
		if (name1 != null)
		{
			int i = name1.lastIndexOf('/');
			if (i >= 0)
			{
				name1 = name1.substring(i + 1);
			}
		}
		attach(this, name1, name2, archive.getOptions());
	}

	/**
	 * Resolves the entry to the data source that holds its content.
	 */
	protected DataSource resolveTarget(boolean create) throws SQLException
	{
		// let entry pointer point to a resolved DataSource
		if (entry == null)
		{
			if (!create)
			{
				throw SQLState.SQLException(name + " doesn't exist in "
						+ getArchive(), 270336);
			}
			entry = new StreamHandle(name);
		}
		if (entry.file == null
				|| (entry.file instanceof FileTableOpener && !entry.file
						.isLoaded()) || (entry.file instanceof LinkEntry && !entry.file.isLoaded()))
		{
			entry.file = ArchiveFile.findEntry(getArchive(), entry.source);
		}
		return entry.file;
	}

	public void setTarget(DataSource target) throws SQLException
	{
		// first release old link
		if (entry.file != null)
		{
			entry.file.release();
		}
		entry.file = target;
	}

	protected InputStream openInputStream() throws SQLException
	{
		resolveTarget(false);
		if (entry.file instanceof FileTableOpener
				|| entry.file instanceof LinkEntry)
		{
			return entry.file.openInputStream();
		}
		ArchiveStream channel = ((StorageFilePath) entry.file)
				.openChannel();
		return new RecordInputStream(channel);
	}

	protected OutputStream openOutputStream() throws SQLException
	{
		resolveTarget(false);
		if ((entry.file instanceof FileTableOpener)
				|| entry.file instanceof LinkEntry)
		{
			// delegate to the resolved data source
			return entry.file.openOutputStream();
		}
		ArchiveStream channel = ((StorageFilePath) entry.file)
				.openChannel();
		return new EntryOutputStream(channel);
	}

	// ///////////////////////////////////////////////////////
	//
	// DataFile operations
	//
	// ///////////////////////////////////////////////////////
	public long getLength()
	{
		if (entry == null || entry.file == null)
		{
			return 0;
		}
		return entry.file.getLength();
	}

	public long getLastModified()
	{
		return 0;
	}

	public boolean isDirectory()
	{
		return false;
	}

	// type of file: exists, directory, reader, writable...
	protected int getAttributes() throws SQLException
	{
		if (isRoot())
		{
			return 1;
		}
		if (entry != null)
		{
			return entry.getKind();
		}
		else
		{
			return 4;
		}
	}

	/**
	 * Returns an array of strings naming the entries in the directory denoted
	 * by this entry.
	 * 
	 * @return Array of strings naming the entries in the directory, or null if
	 *         this entry is not a directory.
	 */
	public String[] list() throws SQLException
	{
		if ((getAttributes() & 2) != 0)
		{
			return ArchiveFile.listEntries(getArchive(), name);
		}
		return null;
	}

	public DataSource getChild(String name, String options)
			throws SQLException
	{
		return ArchiveFile.resolveEntry(this, name, options);
	}

	/**
	 * Get a parent DataSource object.
	 */
	public DataSource getParent() throws SQLException
	{
		int i = name.lastIndexOf('/');
		if (i > 0)
		{
			return ArchiveFile.resolveEntry(getArchive(),
					name.substring(0, i), null);
		}
		return getArchive();
	}

	public DataSource getSibling(String friend, String options)
			throws SQLException
	{
		int i = name.lastIndexOf('/');
		if (i > 0)
		{
			return ArchiveFile.resolveEntry(getArchive(), name.substring(0, i)
					+ '/' + friend, options);
		}
		return ArchiveFile.resolveEntry(getArchive(), friend, options);
	}

	public DataSource createChild(String name, String options)
			throws SQLException
	{
		if (entry.file == null)
		{
			throw SQLState.SQLException("Compress file is readonly now",
					40960);
		}
		return entry.file.createChild(name, options);
	}

	/**
	 * This operation is not supported by compress file.
	 */
	protected boolean delete() throws SQLException
	{
		throw SQLState.SQLException("Compress file is readonly now",
				40960);
	}

	/**
	 * This operation is not supported by compress file.
	 */
	public boolean mkdirs() throws SQLException
	{
		throw SQLState.SQLException("Compress file is readonly now",
				40960);
	}

	/**
	 * This operation is not supported by compress file.
	 */
	public boolean renameTo(DataSource dest) throws SQLException
	{
		throw SQLState.SQLException("Compress file is readonly now",
				40960);
	}
}
