/*
 * Represents the XML declaration and renders it as <?xml ...?> text, writing only those of
 * version, encoding and standalone that are non-null. serialize then hands the buffer to
 * XmlUtils.serializeContent. toString reuses serialize with no writer, which leaves the text in
 * the buffer. writeState and readState persist the three fields.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ContentWriter;
import com.dorlafen.global.FileSource;
import com.dorlafen.global.XmlWritable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class XmlDeclaration implements XmlWritable, Serializable {
	private static final long STREAM_VERSION = 1L;
	public static final String DEFAULT_VERSION = "1.0";
	public transient String version = "1.0", encoding = null;

	public transient Boolean standalone = null;

	/**
	 * An SQLException raised here is rethrown as an Error that carries only its message.
	 */
	public String toString() {
		FileSource out = new FileSource();
		try {
			serialize(null, out, null);
		} catch (SQLException sqle) {
			throw new java.lang.Error(sqle.getMessage());
		}
		return out.toString();
	}

	public void serialize(ContentWriter dbc, FileSource out, String timeZone)
			throws SQLException {
		out.write("<?xml");
		if (version != null) {
			out.write(" version=\"");
			out.write(version);
			out.write("\"");
		}
		if (encoding != null) {
			out.write(" encoding=\"");
			out.write(encoding);
			out.write("\"");
		}
		// With version 1.0 and standalone TRUE the output is <?xml version="1.0"
		// standalone="yes"?>.
		if (standalone != null) {
			out.write(" standalone=\"");
			out.write(standalone.booleanValue() ? "yes" : "no");
			out.write("\"");
		}
		out.write("?>");
		XmlUtils.serializeContent(dbc, out, timeZone);
	}

	private synchronized void writeState(ObjectOutputStream oos)
			throws IOException {
		XmlUtils.writeNullableString(oos, version);
		XmlUtils.writeNullableString(oos, encoding);
		oos.writeObject(standalone);
	}

	private synchronized void readState(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		version = XmlUtils.readNullableString(ois);
		encoding = XmlUtils.readNullableString(ois);
		standalone = ((Boolean) ois.readObject());
	}
}
