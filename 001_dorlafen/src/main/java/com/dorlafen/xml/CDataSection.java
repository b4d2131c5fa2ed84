/*
 * Writes its text between CDATA start and end markers, writing only the markers when the text is
 * null. It then calls XmlUtils.serializeContent with the same context and output.
 */
package com.dorlafen.xml;

import com.dorlafen.global.FileSource;
import com.dorlafen.global.WriteContext;
import com.dorlafen.global.XmlWritable;

import java.sql.SQLException;

public class CDataSection extends TextBase implements XmlWritable {

	public CDataSection(String s) {
		super(s);
	}

	public void write(WriteContext ctx, FileSource out, String encoding) throws SQLException {
		out.writeString("<![CDATA[");
		if (text != null)
			out.writeString(text);
		out.writeString("]]>");
		XmlUtils.serializeContent(ctx, out, encoding);
	}
}
