package com.dorlafen.xml;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.Writable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Markup kept as its text in a document tree and written back unchanged: a processing instruction
 * (<?target data?>) or a declaration of a document type's internal subset (<!ELEMENT ...>,
 * <!ATTLIST ...>, <!ENTITY ...>, <!NOTATION ...>, %name;), as table/XmlReader builds them.
 */
public class MarkupText implements Writable, Serializable {

	private static final long	serialVersionUID	= 1L;

	public final String			text;

	public MarkupText(String text) {
		this.text = text;
	}

	/** <?target data?>, or <?target?> when there is no data. */
	public static MarkupText instruction(String target, String data) {
		return new MarkupText("<?" + target + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
	}

	public String toString() {
		return text;
	}

	public void writeTo(OutputContext output, CharArrayBuffer buffer, String format) throws SQLException {
		buffer.append(text);
		CharArrayBuffer.writeTo(output, buffer, format);
	}
}
