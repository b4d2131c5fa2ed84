/*
 * Holds the parts of a parsed XML document and writes them back out in document order:
 * declaration, prolog items, document type, items before the root, the root element, trailing
 * items, and finally XmlUtils.serializeContent. toString runs the same write into a FileSource
 * buffer with no sink and turns an SQLException into an Error. writeState and readState stream the
 * six fields in matching order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.FileSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.XmlSink;
import com.dorlafen.global.XmlWritable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * An XmlDocument instance contains an optional XML declaration, followed by
 * optional comments, processing instructions, a document type definition,
 * then a mandatory element as its document element, and finally some optional
 * comments and processing instructions.
 * 
 * @see com.dorlafen.xml.Element
 */
public class XmlDocument implements Serializable, XmlWritable
{
	public XmlDeclaration xmlDecl;
	public ObjectArrayList prologMisc;
	public DocumentType docType;
	public ObjectArrayList midMisc;
	/**
	 * This field holds the document element, and write calls it unconditionally, so it must be set
	 * before writing.
	 */
	public Element epilog;
	public ObjectArrayList epilogMisc;
	
	public String toString()
	{
		FileSource buffer = new FileSource();
		try
		{
			write(null, buffer, null);
		}
		catch (SQLException e)
		{
			//internal error
			throw new Error(e.getMessage());
		}
		return buffer.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.dorlafen.global.XmlWritable#write(com.dorlafen.global.XmlSink, com.dorlafen.global.FileSource, java.lang.String)
	 */
	public void write(XmlSink xml, FileSource reader, String encoding) throws SQLException
	{
		if (xmlDecl != null)
		{
			// The declaration is always written with "ISO8859_1", not with the encoding passed to
			// write.
			xmlDecl.serialize(xml, reader, "ISO8859_1");
		}
		if (prologMisc != null) XmlUtils.serializeObject(xml, reader, prologMisc, encoding);
		if (docType != null) docType.write(xml, reader, encoding);
		if (midMisc != null) XmlUtils.serializeObject(xml, reader, midMisc, encoding);
		epilog.writeXml(xml, reader, encoding);
		if (epilogMisc != null) XmlUtils.serializeObject(xml, reader, epilogMisc, encoding);
		XmlUtils.serializeContent(xml, reader, encoding);
	}
	
	private synchronized void writeState(ObjectOutputStream out) throws IOException
	{
		// readState casts each object in this same sequence, so reordering one side breaks
		// reading.
		out.writeObject(xmlDecl);
		out.writeObject(prologMisc);
		out.writeObject(docType);
		out.writeObject(midMisc);
		out.writeObject(epilog);
		out.writeObject(epilogMisc);
	}
	
	private synchronized void readState(ObjectInputStream aStream) throws IOException,
		ClassNotFoundException
	{
		xmlDecl = (XmlDeclaration) aStream.readObject();
		prologMisc = (ObjectArrayList) aStream.readObject();
		docType = (DocumentType) aStream.readObject();
		midMisc = (ObjectArrayList) aStream.readObject();
		epilog = (Element) aStream.readObject();
		epilogMisc = (ObjectArrayList) aStream.readObject();
	}
}
