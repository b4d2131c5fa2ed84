/*
 * Holds a DOCTYPE's name, external identifiers, declaration and internal subset, and writes them
 * as a DOCTYPE markup declaration: the keyword and name first, then the optional parts, then the
 * closing bracket, followed by XmlUtils.serializeContent. Custom writeState and readState stream
 * the four fields in a fixed order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.FileSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.WriteContext;
import com.dorlafen.global.XmlWritable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class DocumentType implements XmlWritable, Serializable {

	private static final long VERSION = 1L;

	public transient String doctypeName;
	public transient String externalIds[];
	public transient XmlDeclaration declarations;
	public transient ObjectArrayList internalSubset;

	public void write(WriteContext ctx, FileSource out, String encoding) throws SQLException {
		out.writeString("<!DOCTYPE");
		out.writeChar(' ');
		out.writeString(doctypeName);
		// External identifiers and the bracketed internal subset are each written only when
		// non-null; an empty subset list still produces empty brackets.
		if (externalIds != null)
			XmlUtils.writeDoctype(out, externalIds);
		if (internalSubset != null) {
			out.writeChar('[');
			XmlUtils.serializeObject(ctx, out, internalSubset, encoding);
			out.writeChar(']');
		}
		out.writeChar('>');
		XmlUtils.serializeContent(ctx, out, encoding);
	}

	/**
	 * readState must read the fields in this same order.
	 */
	private synchronized void writeState(ObjectOutputStream out) throws IOException {
		XmlUtils.writeNullableString(out, doctypeName);
		out.writeObject(externalIds);
		out.writeObject(declarations);
		out.writeObject(internalSubset);
	}

	private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		doctypeName = XmlUtils.readNullableString(in);
		externalIds = (String[]) in.readObject();
		declarations = (XmlDeclaration) in.readObject();
		internalSubset = (ObjectArrayList) in.readObject();
	}
}
