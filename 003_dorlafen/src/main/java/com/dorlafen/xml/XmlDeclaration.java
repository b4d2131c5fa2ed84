/*
 * Models the XML declaration with version, encoding and standalone fields and renders it as text;
 * toString routes through writeTo with no output context, and writeState and readState save and
 * restore the three fields in matching order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.Writable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * XML Declaration
 */
public class XmlDeclaration implements Writable, Serializable {

	private static final long STREAM_VERSION = 1L;
	public static final String DEFAULT_VERSION = "1.0";
	/**
	 * A null version omits the version attribute from the output.
	 */
	public transient String version = "1.0";
	public transient String encoding = null;
	public transient Boolean standalone = null;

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
		val.append("<?xml");
		if (version != null) {
			val.append(" version=\"");
			val.append(version);
			val.append("\"");
		}
		if (encoding != null) {
			val.append(" encoding=\"");
			val.append(encoding);
			val.append("\"");
		}
		// Three-state flag: null omits the attribute, TRUE writes "yes", FALSE writes "no"; for
		// example version "1.0" with encoding "UTF-8" and standalone TRUE gives <?xml
		// version="1.0" encoding="UTF-8" standalone="yes"?>.
		if (standalone != null) {
			val.append(" standalone=\"");
			val.append(standalone.booleanValue() ? "yes" : "no");
			val.append("\"");
		}
		val.append("?>");
		CharArrayBuffer.writeChildren(out, val, autoIndent);
	}

	private synchronized void writeState(ObjectOutputStream out) 
	throws IOException {
		XmlUtil.writeString(out, version);
		XmlUtil.writeString(out, encoding);
		out.writeObject(standalone);
	}
	
	private synchronized void readState(ObjectInputStream in) 
	throws IOException, ClassNotFoundException {
		version = XmlUtil.readString(in);
		encoding = XmlUtil.readString(in);
		// The Boolean is written as an object, so null survives the round trip.
		standalone = (Boolean)in.readObject();
	}
}
