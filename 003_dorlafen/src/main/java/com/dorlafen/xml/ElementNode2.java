/*
 * Extends a qualified name with an element's attributes. They are kept both as an array in
 * insertion order and as a map from name to an AttributeEntry that carries the position and the
 * attribute. addAttribute keeps the two in step and rejects a name already present. The node can
 * be stored through write and the byte-reading constructor, or through Java serialization, and
 * both paths use the order array, map, count.
 */
package com.dorlafen.xml;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.ValueSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public final class ElementNode2 extends QName2 {
	public transient AttributeDecl[] attributes;
	transient Map attributeMap;
	/**
	 * Number of used slots in attributes; slots from this index to the array's end are spare.
	 */
	transient int attributeCount = 0;

	@Override
	public byte getTypeTag() {
		return -91;
	}

	public ElementNode2(QName2 qname) throws SQLException {
		super(qname);

		attributes = new AttributeDecl[4];
		attributeMap = new HashMap();
		attributeCount = 0;
	}

	protected ElementNode2(byte[] buf, ByteCursor cursor) throws SQLException {
		super(buf, cursor);

		attributes = (AttributeDecl[]) ValueSerializer.readValue(buf, cursor, ValueCodec.getInstance());
		attributeMap = (Map) ValueSerializer.readValue(buf, cursor, ValueCodec.getInstance());
		attributeCount = ByteArrayBuffer.readInt(buf, cursor);
	}

	public final AttributeDecl[] getAttributes() {
		return attributes;
	}

	public final int getAttributeCount() {
		return attributeCount;
	}

	/**
	 * For a name that was never added, the map lookup gives null.
	 */
	public final AttributeEntry getAttribute(String name) {
		return (AttributeEntry) attributeMap.get(name);
	}

	public final AttributeDecl getAttributeAt(int i) {
		return attributes[i];
	}

	public final void addAttribute(AttributeDecl attribute) throws SQLException {
		// The entry records the attribute's index before the count is incremented, so the first
		// attribute gets index 0.
		AttributeEntry entry = new AttributeEntry(attributeCount, attribute);
		Object obj = attributeMap.put(attribute.getName(), entry);

		if (obj != null) {
			// put the earlier entry back before reporting the duplicate
			attributeMap.put(attribute.getName(), obj);
			throw SQLState.SQLException("err:XQDY0025 attribute '" + attribute.getName()
					+ "' is already defined for element '" + getLexicalForm() + "'.", 787202);
		}

		// When the array is full, capacity doubles: the starting 4 slots grow to 8 when the fifth
		// attribute arrives, then to 16 at the ninth.
		if (attributeCount >= attributes.length) {
			AttributeDecl[] array = new AttributeDecl[attributeCount * 2];
			System.arraycopy(attributes, 0, array, 0, attributeCount);
			attributes = array;
		}

		attributes[attributeCount++] = attribute;
	}

	@Override
	public void write(ByteArrayBuffer buf) throws SQLException {
		super.write(buf);

		ValueSerializer.writeValue(buf, attributes);
		ValueSerializer.writeValue(buf, attributeMap);
		buf.writeInt(attributeCount);
	}

	private synchronized void writeFields2(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(attributes);
		out.writeObject(attributeMap);
		out.writeInt(attributeCount);
	}

	private synchronized void readFields2(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		attributes = (AttributeDecl[]) in.readObject();
		attributeMap = (Map) in.readObject();
		attributeCount = in.readInt();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeFields2(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readFields2(in);
	}
}
