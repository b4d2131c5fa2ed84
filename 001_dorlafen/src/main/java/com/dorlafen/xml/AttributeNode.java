/*
 * Holds one XML attribute as a wrapped qualified name plus a prefix and a text value, and renders
 * it three ways: as attribute markup through writeTo, as a tagged record in a SerialBuffer through
 * bind, and as object-stream state through writeState and readState. The byte-array constructor
 * reads the name, then the prefix, then the value, which is the order bind writes them after its
 * tag byte, so the two must change together. toString reuses writeTo, so an attribute with a null
 * value prints as an empty string.
 */
package com.dorlafen.xml;

import com.dorlafen.global.Binder;
import com.dorlafen.xml.ElementVisitor;
import com.dorlafen.global.FileSource;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.XmlWritable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

public class AttributeNode extends WrappedName implements XmlWritable, Binder {

	public transient String value;
	public transient String prefix;

	public void setValue(String value) {
		this.value = value;
	}

	public AttributeNode(QualifiedName name, String value) {

		super(name);
		this.value = value;
	}

	protected AttributeNode(String localName, String uri, String nsPrefix, String prefix, String value) {

		super(new QName(localName, uri, nsPrefix));
		this.prefix = prefix;
		this.value = value;
	}

	protected AttributeNode(AttributeNode delegate) {

		super(delegate);
		prefix = delegate.prefix;
		value = delegate.value;
	}

	/**
	 * The three reads share data and pos and run in the same order bind writes them: name, prefix,
	 * value.
	 */
	protected AttributeNode(byte[] data, int[] pos) throws SQLException {

		super(new QName(data, pos));
		this.prefix = (String) SerialBuffer.deserialize(data, pos);
		this.value = (String) SerialBuffer.deserialize(data, pos);
	}

	public boolean equals(Object o) {

		if (o instanceof AttributeNode) {

			AttributeNode n = (AttributeNode) o;
			// Equal only when the wrapped name matches and both value and prefix match under
			// ValueConverter.areEqual with its third argument true; any object that is not an
			// AttributeNode gives false.
			return super.equals(o) && ValueConverter.areEqual(value, n.value, true)
					&& ValueConverter.areEqual(prefix, n.prefix, true);
		} else
			return false;
	}

	public void bind(SerialBuffer sb) throws SQLException {

		// tag byte written ahead of the attribute's data
		sb.appendByte((byte) -93);
		delegate.bind(sb);
		sb.writeObject(prefix);
		sb.writeObject(value);
	}

	public String toString() {

		FileSource out = new FileSource();
		try {
			// A null context and charset are passed, and an SQLException is rethrown as an Error
			// that carries only its message.
			writeTo(null, out, null);
		} catch (SQLException e) {
			throw new Error(e.getMessage());
		}
		return out.toString();
	}

	public void writeTo(ElementVisitor context, FileSource out, String cs) throws SQLException {

		// A null value writes nothing, so the attribute is left out rather than written empty. The
		// output starts with a space so it can follow an element name or another attribute
		// directly: value x gives ` qname="x"`, with the text passed through XmlUtils.escapeText.
		if (value != null) {

			out.appendChar(' ');
			out.appendText(getQualifiedName());
			out.appendChar('=');
			out.appendChar('"');
			XmlUtils.escapeText(out, value, true);
			out.appendChar('"');
		}
	}

	/**
	 * Writes prefix then value; readState must read them in this same order.
	 */
	private synchronized void writeState(ObjectOutputStream stream) throws IOException {

		XmlUtils.writeNullableString(stream, prefix);
		XmlUtils.writeNullableString(stream, value);
	}

	private synchronized void readState(ObjectInputStream stream) throws IOException, ClassNotFoundException {

		prefix = XmlUtils.readNullableString(stream);
		value = XmlUtils.readNullableString(stream);
	}
}
