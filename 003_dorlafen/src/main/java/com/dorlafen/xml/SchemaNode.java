package com.dorlafen.xml;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.JsonXmlWriter;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.OutputContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

public class SchemaNode extends DelegatingNode {
	public XmlDeclaration annotation;
	public ObjectArrayList documentation;
	public DocumentType appinfo;
	public ObjectArrayList includes;
	public ObjectArrayList imports;
	/** The error a parse recovered from (XmlUtil returns such a document whole); null if none. */
	public java.sql.SQLException error;

	/** The root element (the delegate). */
	public XmlNode getRoot() {
		return getDelegate();
	}

	public void setRoot(XmlNode root) {
		setDelegate(root);
	}

	/** XmlUtil's name for setRoot. */
	public void addChild(XmlNode root) {
		setRoot(root);
	}

	public byte getTypeTag() {
		return -96;
	}

	/**
	 * Output order is fixed: declaration, documentation, appinfo, includes, delegated content,
	 * imports. Null parts are skipped. The declaration is written in the document's encoding like
	 * the rest (in ISO8859_1 a UTF-16 document came back unreadable).
	 */
	public void writeTo(OutputContext writer, CharArrayBuffer buffer, String encoding) throws SQLException {
		if (annotation != null)
			annotation.writeTo(writer, buffer, encoding);

		if (documentation != null)
			JsonXmlWriter.writeValue((byte) -94, writer, buffer, documentation, encoding);

		if (appinfo != null)
			appinfo.writeTo(writer, buffer, encoding);

		if (includes != null)
			JsonXmlWriter.writeValue((byte) -94, writer, buffer, includes, encoding);

		super.writeTo(writer, buffer, encoding);

		if (imports != null)
			JsonXmlWriter.writeValue((byte) -94, writer, buffer, imports, encoding);

		CharArrayBuffer.writeTo(writer, buffer, encoding);
	}

	/**
	 * defaultWriteObject comes first, and the field order after it must match readFields.
	 */
	private synchronized void writeFields(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(annotation);
		out.writeObject(documentation);
		out.writeObject(appinfo);
		out.writeObject(includes);
		out.writeObject(imports);
	}

	private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		annotation = (XmlDeclaration) in.readObject();
		documentation = (ObjectArrayList) in.readObject();
		appinfo = (DocumentType) in.readObject();
		includes = (ObjectArrayList) in.readObject();
		imports = (ObjectArrayList) in.readObject();
	}
}
