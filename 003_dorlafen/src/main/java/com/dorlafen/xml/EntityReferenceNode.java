package com.dorlafen.xml;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.Writable;

public class EntityReferenceNode extends TextNode implements Writable {
	public EntityReferenceNode(String value) {
		super(value);
	}

	public void writeTo(com.dorlafen.global.OutputContext writer, com.dorlafen.global.CharArrayBuffer buffer,
			java.lang.String encoding) throws java.sql.SQLException {
		// Null text writes nothing at all. Otherwise the text is written between & and ;, so "amp"
		// becomes "&amp;". The text is not escaped.
		if (text != null) {
			buffer.append("&");
			buffer.append(text);
			buffer.append(";");
			CharArrayBuffer.writeTo(writer, buffer, encoding);
		}
	}
}
