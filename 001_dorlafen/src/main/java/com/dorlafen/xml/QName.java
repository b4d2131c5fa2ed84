package com.dorlafen.xml;

import com.dorlafen.global.Binder;
import com.dorlafen.global.SerialBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * The QName class represents a qualified name, which has a local part
 * optionally mapped to a namespace and a prefix.
 */
public class QName extends QualifiedName implements Serializable, Binder
{
	/**
	 * Defaults to "" so hashCode and toString work when no namespace is given. The constructors
	 * only overwrite it with a non-null value, but setNamespace and the copy constructor can still
	 * store null.
	 */
	private transient String namespace = "";
	/**
	 * Three states: null means any prefix and prints as "*:local", "" means no prefix, and any
	 * other value is printed before ':'.
	 */
	private transient String prefix;
	private transient String localPart;

	private static final long SERIAL_VERSION = 1L;

	/**
	 * Get the namespace the name is mapped to.
	 * @return The namespace URI as a String value
	 */
	public String getNamespaceUri()
	{
		return namespace;
	}

	/**
	 * Set the namespace the name is mapped to.
	 * @param namespace The namespace URI as a String value
	 */
	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	/**
	 * @return The prefix attached as a String value
	 */
	public String getPrefix()
	{
		return prefix;
	}

	/** Set the prefix
	 * @param prefix The prefix as a String value
	 */
	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	/** Get the local part as a String value */
	public String getLocalName()
	{
		return localPart;
	}

	/** Set the local part */
	public void setLocalPart(String localPart)
	{
		this.localPart = localPart;
	}

	/**
	 * Get the qualified name.
	 * @return The normalized name, which is the concatenation of the prefix and
	 * the local name (separated with ':' if a prefix exists), or "*:" followed by
	 * the local name if the prefix is null.
	 */
	public String getQualifiedName()
	{
		// Example with local part "item": a null prefix gives "*:item", "" gives "item", and "x"
		// gives "x:item".
		if (prefix == null) return "*:" + localPart;
		if (prefix.length() == 0) return localPart;
		return prefix + ":" + localPart;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	final public int hashCode()
	{
		// Both namespace and local part must be non-null here. The prefix is left out, so names
		// that differ only in prefix hash alike.
		return namespace.hashCode() ^ localPart.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object other)
	{
		if (other instanceof String)
		{
			// A String is matched against the prefixed form, so new QName(null, "a",
			// "x").equals("x:a") is true.
			return getQualifiedName().equals(other);
		}
		return super.equals(other);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Uses the "{uri}local" form when a namespace is set, and only the local part otherwise.
		if (namespace.length() == 0) return localPart;
		return "{" + namespace + "}" + localPart;
	}

	/**
	 * Construct from a namespace URI and a local name
	 * 
	 * @param namespace
	 *            The namespace the name is mapped to
	 * @param localName
	 *            The name itself
	 */
	public QName(String namespace, String localName)
	{
		this(namespace, localName, "");
	}

	/**
	 * Construct from a local name without namespace
	 * 
	 * @param localName
	 *            The name itself (without any prefix)
	 */
	public QName(String localName)
	{
		this(null, localName, "");
	}

	/**
	 * Construct from a namespace URI and a local name, and the name has a prefix
	 * same to the specified prefix
	 * 
	 * @param namespace
	 *            The namespace the name is mapped to
	 * @param localName
	 *            The name itself
	 * @param prefix
	 *            The prefix to the name
	 */
	public QName(String namespace, String localName, String prefix)
	{
		// A null namespace keeps the "" from the field initializer.
		if (namespace != null) this.namespace = namespace;
		this.prefix = prefix;
		this.localPart = localName;
	}

	/**
	 * Clone this name.
	 * @param name  The object to clone from
	 */
	public QName(QualifiedName name)
	{
		// Unlike the other constructors, this one copies a null namespace as is.
		this.namespace = name.getNamespaceUri();
		this.prefix = name.getPrefix();
		this.localPart = name.getLocalName();
	}

	/* Deserialize from a serial buffer */
	public QName(byte[] value, int[] offset) throws SQLException
	{
		// The same offset array is passed to every read, so these reads must stay in the order
		// bind writes the fields.
		this.namespace = (String) SerialBuffer.deserialize(value, offset);
		this.prefix = (String) SerialBuffer.deserialize(value, offset);
		this.localPart = (String) SerialBuffer.deserialize(value, offset);
	}

	/* Serialize into a serial buffer */
	public void bind(SerialBuffer dest) throws SQLException
	{
		// A leading tag byte comes before the fields. The deserializing constructor starts at the
		// namespace, not at this byte.
		dest.appendByte((byte) 0xa1);
		dest.writeObject(namespace);
		dest.writeObject(prefix);
		dest.writeObject(localPart);
	}

	/**
	 * Parser a qualified name whose prefix is not attached to any namespace.
	 * @param name A qualified name
	 * @return The parse result
	 * @throws QueryException Raised if the name is null or has an empty prefix.
	 */
	protected static QName parse(String name) throws QueryException
	{
		if (name == null) throw new QueryException(3, "err:FOCA0002",
			"QName cannot be a null value");

		// With no colon, the prefix stays "" and the whole name becomes the local part.
		String prefix, localName = prefix = (String) "";
		localName = name;
		// Splits at the first colon only: "a:b:c" gives prefix "a" and local part "b:c".
		int len = name.indexOf(':');
		if (len > 0)
		{
			prefix = name.substring(0, len);
			localName = name.substring(len + 1);
		}
		else if (len == 0) throw new QueryException(3, "err:FOCA0002", "QName" + name
			+ "has an empty string as prefix");

		// A null namespace leaves it at "", so a parsed name is never bound to a namespace.
		return new QName(null, localName, prefix);

	}

	/**
	 * Set the qualified name.
	 * @param name The normalized name, which is the concatenation of the prefix and
	 * the local name (separated with ':' if a prefix exists).
	 */
	public void setQualifiedName(String name)
	{
		// The name must not be null. The namespace is left unchanged, and a leading colon is not
		// rejected: ":a" keeps prefix "" and local part ":a".
		prefix = "";
		localPart = name;
		int len = name.indexOf(':');
		if (len > 0)
		{
			prefix = name.substring(0, len);
			localPart = name.substring(len + 1);
		}
	}

	private void writeState(ObjectOutputStream out) throws IOException
	{
		// The order here must match readState field for field.
		XmlUtils.writeNullableString(out, namespace);
		XmlUtils.writeNullableString(out, prefix);
		XmlUtils.writeNullableString(out, localPart);
	}

	private void readState(ObjectInputStream aStream) throws IOException, ClassNotFoundException
	{
		namespace = XmlUtils.readNullableString(aStream);
		prefix = XmlUtils.readNullableString(aStream);
		localPart = XmlUtils.readNullableString(aStream);
	}

}
