/*
 * Renders an XML comment node as markup: writeTo wraps the inherited text in comment delimiters,
 * and toString runs writeTo into a fresh buffer with no output context.
 */
package com.dorlafen.xml;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.Writable;

import java.sql.SQLException;

/**
 * XML comment node
 * 
 */
public class CommentNode extends TextNode implements Writable {
	
	public CommentNode(String comment) {
		super(comment);
	}
	public String toString() {
		CharArrayBuffer val = new CharArrayBuffer();
		try {
			writeTo(null, val, null);
		} catch (SQLException e) {
			throw new Error(e.getMessage());
		}
		return val.toString();
	}

	public void writeTo(OutputContext out, CharArrayBuffer val, String autoIndent) 
	throws SQLException {
		val.append("<!--");
		// Null text still yields the bare delimiters, "<!---->".
		if (text != null) {
			val.append(text);
		}
		val.append("-->");
		CharArrayBuffer.writeChildren(out, val, autoIndent);
	}
}
