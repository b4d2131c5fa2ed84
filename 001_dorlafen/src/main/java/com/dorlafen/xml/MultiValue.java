package com.dorlafen.xml;

import com.dorlafen.global.Binder;
import com.dorlafen.global.FileSource;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.XmlSink;
import com.dorlafen.global.XmlWritable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

/**
 * A MultiValue holds either a single item or a collection of items, and
 * grows into a collection when more items are added.
 */
public class MultiValue implements XmlWritable, Binder
{
	/**
	 * Holds null when empty, one bare item, or a AbstractValueList once there are two or more items.
	 * A single item that is itself a AbstractValueList is treated as the collection.
	 */
	private transient Object value;

	/**
	 * Get the held value, a single item or a collection of items
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Set the held value, a single item or a collection of items
	 */
	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * Get the element of specified offset
	 * @param offset The offset of the element
	 * @return The element, or null if there is none at the offset
	 */
	public Object itemAt(int offset)
	{
		if (value instanceof com.dorlafen.global.AbstractValueList)
		{
			com.dorlafen.global.AbstractValueList o = (com.dorlafen.global.AbstractValueList) value;
			// An offset past the end gives null, not an exception.
			if (o.size() > offset) return o.get(offset);
		}
		else if (offset == 0) return value;
		return null;
	}

	/**
	 * @return The size of the array
	 */
	public int count()
	{
		if (value instanceof com.dorlafen.global.AbstractValueList)
		{
			com.dorlafen.global.AbstractValueList o = (com.dorlafen.global.AbstractValueList) value;
			return o.size();
		}
		// A bare item counts as 1; a null value counts as 0.
		return value == null ? 0 : 1;
	}

	/**
	 * Constructor with the first element
	 * @param value The first element of the array
	 */
	public MultiValue(Object value)
	{
		this.value = value;
	}

	/* Deserialize from a serial buffer */
	protected MultiValue(byte[] value, int[] offset) throws SQLException
	{
		// The type context must be the same one bind used to write the value.
		this.value = SerialBuffer.deserializeValue(value, offset, TypeContext.getContext());
	}

	/* Serialize into a serial buffer */
	public void bind(SerialBuffer dest) throws SQLException
	{
		dest.appendByte((byte) 0xa4);
		dest.serializeValue(value, TypeContext.getContext());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		FileSource buffer = new FileSource();
		try
		{
			write(null, buffer, null);
		}
		catch (SQLException e)
		{
			//internal error
			throw new Error(e.getMessage());
		}
		return buffer.toString();
	}

	/* (non-Javadoc)
	 * @see com.dorlafen.global.XmlWritable#write(com.dorlafen.global.XmlSink, com.dorlafen.global.FileSource, java.lang.String)
	 */
	public void write(XmlSink xml, FileSource reader, String encoding) throws SQLException
	{
		if (value != null)
		{
			XmlUtils.serializeObject(xml, reader, value, encoding);
		}
	}

	private synchronized void writeState(ObjectOutputStream out) throws IOException
	{
		out.writeObject(value);
	}

	private synchronized void readState(ObjectInputStream aStream) throws IOException,
		ClassNotFoundException
	{
		value = aStream.readObject();
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		writeState(out);
	}

	private void readObject(ObjectInputStream aStream) throws IOException, ClassNotFoundException
	{
		readState(aStream);
	}

	/**
	 * Remove an item from array
	 * @param item The item to be removed.
	 */
	public void remove(Object item)
	{
		// Items are compared by identity, never with equals. Only the first match is removed.
		if (value == item)
		{
			value = null;
		}
		else if (value instanceof com.dorlafen.global.AbstractValueList)
		{
			com.dorlafen.global.AbstractValueList o = (com.dorlafen.global.AbstractValueList) value;
			for (int i = 0; i < o.size(); i++)
			{
				if (o.get(i) == item) 
				{
					o.removeAt(i);
					break;
				}
			}
			// An emptied collection falls back to null, but a single remaining item stays wrapped
			// in the collection.
			if (o.size() == 0) value = null;
		}
	}

	/**
	 * Add an item to the end of the array
	 * @param item The item
	 */
	public void add(Object item)
	{
		com.dorlafen.global.AbstractValueList o;
		// The first item is stored bare; the value only becomes a list when a second item arrives.
		if (value == null) value = item;
		else
		{
			if (value instanceof com.dorlafen.global.AbstractValueList)
			{
				o = (com.dorlafen.global.AbstractValueList) value;
			}
			else
			{
				// Capacity 2 matches the two items about to be held: the old value and the new
				// one.
				o = new com.dorlafen.global.ObjectArrayList(2);
				o.append(value);
				value = o;
			}
			o.append(item);
		}
	}

	/** 
	 * Insert an item to specified offset
	 * @param offset The offset where the item will be inserted at.
	 * @param item The item to be inserted in.
	 */
	public void insert(int offset, Object item)
	{
		com.dorlafen.global.AbstractValueList o;
		if (value == null && offset == 0) value = item;
		else
		{
			if (value instanceof com.dorlafen.global.AbstractValueList)
			{
				o = (com.dorlafen.global.AbstractValueList) value;
			}
			else
			{
				o = new com.dorlafen.global.ObjectArrayList();
				// A null value becomes an empty list before the insert.
				if (value != null) o.append(value);
				value = o;
			}
			o.insertAt(offset, item);
		}
	}

	/** 
	 * Insert an item after another item in the array.
	 * @param item The item to be inserted in.
	 * @param position The item to be followed.
	 */
	public void insertAfter(Object item, Object position)
	{
		// When position is not found, nothing is inserted.
		if (value instanceof com.dorlafen.global.AbstractValueList)
		{
			com.dorlafen.global.AbstractValueList list = (com.dorlafen.global.AbstractValueList) value;
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i) == position)
				{
					list.insertAt(i + 1, item);
					break;
				}
			}
		}
		else if (value == position)
		{
			com.dorlafen.global.AbstractValueList list = new com.dorlafen.global.ObjectArrayList(2);
			list.append(value);
			list.append(item);
			value = list;
		}
	}

	/**
	 * Insert an Element in the array before another Element. If the other
	 * Element is not found, the Element is appended at the end.
	 * @param item The Element to be inserted
	 * @param position The Element to be preceded
	 */
	public void insertBefore(Element item, Element position)
	{
		com.dorlafen.global.AbstractValueList o;
		if (value == null) value = item;
		else
		{
			if (value instanceof com.dorlafen.global.AbstractValueList)
			{
				o = (com.dorlafen.global.AbstractValueList) value;
			}
			else
			{
				o = new com.dorlafen.global.ObjectArrayList();
				o.append(value);
				value = o;
			}
			int i = 0;
			// When position is missing, i ends at size, so the item is appended at the end.
			for (; i < o.size(); i++)
			{
				if (o.get(i) == position) break;
			}
			o.insertAt(i, item);
		}
	}
}
