package com.dorlafen.xml;

import com.dorlafen.global.BufferWritable;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;

import java.sql.SQLException;

/**
 * Binary form of the XML node types inside ValueSerializer streams. Each type writes its tag byte
 * first: -95 QName2, -91 ElementNode2 (a QName2 with its declared attributes), -94 XmlNode (name,
 * attributes, content, declaration), -92 an XmlNode with no name or content, -93 an attribute
 * (AttributeWildcard). Reading steps past the tag, since the byte-reading constructors start
 * after it; any other tag is left for the other handlers (NO_VALUE).
 */
public class ValueCodec implements ValueHandler {

	private static final ValueCodec	INSTANCE	= new ValueCodec();

	private ValueCodec() {
	}

	public static ValueCodec getInstance() {
		return INSTANCE;
	}

	public boolean writeCustom(ByteArrayBuffer buffer, Object[] nodes, Object value) throws SQLException {
		if (value == null) {
			ValueSerializer.writeValue(buffer, null);
			return true;
		}
		if (value instanceof BufferWritable) {
			((BufferWritable) value).writeTo(buffer);
			return true;
		}
		if (value instanceof AttributeWildcard) {
			((AttributeWildcard) value).writeTo(buffer);
			return true;
		}
		if (value instanceof QName2) {
			((QName2) value).write(buffer);
			return true;
		}
		return false;
	}

	public Object readCustom(byte[] source, ByteCursor cursor) throws SQLException {
		switch (source[cursor.position()]) {
		case -95:
			cursor.next();
			return new QName2(source, cursor);
		case -91:
			cursor.next();
			return new ElementNode2(source, cursor);
		case -94:
			cursor.next();
			return new XmlNode(source, cursor);
		case -92:
			cursor.next();
			return new XmlNode((byte) -92);
		case -93:
			cursor.next();
			return new AttributeWildcard(source, cursor);
		default:
			return ByteArrayBuffer.NO_VALUE;
		}
	}
}
