package com.dorlafen.xml;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;
import com.dorlafen.table.QueryResult;
import com.dorlafen.table.XmlSession;
import com.dorlafen.xpath.LocationStep;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;

/**
 * Static helpers for character references, whitespace collapsing, URIs, marked string
 * serialization and parsing text or streams into documents.
 */
public class XmlUtil {

	/**
	 * utility for adding character reference to StringBuffer.
	 *
	 * @param buffer StringBuffer to append the character reference to.
	 * @param chars characters containing character reference.
	 * @param start starting position of character reference.
	 * @param len number of digits of the character reference.
	 * @param base 16 for hex char ref, otherwise decimal character reference.
	 */
	public static void appendCharRef(StringBuffer buffer, 
	    		char[] chars, int start, int len, int base) 
	throws SQLException {
		// numbers in decimal or hex, keep the result below UNICODE space.
		int ch = 0;
		// Digits are expected to be valid for the base, since Character.digit returns -1
		// otherwise. For example, "41" in base 16 gives 4*16+1 = 65.
		for (int i = 0; i < len; ++i) {
			ch = ch * base + Character.digit(chars[start + i], base);
		}

		// There is no Unicode code point above U+10FFFF, so the reference is rejected.
		if (ch >= 0x110000) {
			throw SQLState.SQLException(
					"err:XQST0090 Character reference to illegal XML character:" + 
					(base == 10 ? "&#" : "&#x") + 
					new String(chars, start, len) + ";",
					787202);
		} else if (ch >= 0x10000) {
			// get UTF-16 surrogate pair.
			ch -= 0x10000;
			// For example, U+1F600 minus 0x10000 is 0xF600. The high unit is 0xD800+0x3D = 0xD83D
			// and the low unit is 0xDC00+0x200 = 0xDE00.
			buffer.append((char)(0xD800 + (ch >> 10)));
			buffer.append((char)(0xDC00 + (ch & 0x3FF)));
		} else if (
				(ch < 0x20 && ch != 0x9 && ch != 0xD && ch != 0xA) ||
				(ch >= 0xD800 && ch < 0xE000) || 
				ch >= 0xFFFE) {
			// Control characters other than tab, LF and CR are not XML characters. Neither are
			// lone surrogates, U+FFFE or U+FFFF.
			throw SQLState.SQLException(
					"err:XQST0090 Character reference to illegal XML character:" + 
					(base == 10 ? "&#" : "&#x") + 
					new String(chars, start, len) + ";",
					787202);
		} else {
			// Every remaining value fits in a single UTF-16 char.
			buffer.append((char)ch);
		}
	}
	
	/**
	 * Appends the code of each char of sequence with no separator. For example, "A" gives "41" in
	 * base 16 and "65" in any other base.
	 */
	protected static void appendCharCodes(CharArrayBuffer buffer,	
			String sequence, int base) {
		for (int i = 0; i < sequence.length(); i++) {
			int c = sequence.charAt(i);
			if (base == 16) {
				buffer.append(Integer.toHexString(c));
			} else {
				// digits are inserted at the mark, so they end up in reading order
				int p = buffer.mark();
				// The loop emits one digit before it tests c, so a zero code still writes "0".
				for(;;) {
					int digit = c % 10;
					buffer.insert(p, (char)('0' + digit));
					c /= 10;
					if (c == 0) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Collapse whitespaces according to XPath2 rules and returns 
	 * the result.
	 * 
	 * @param buf temp/working StringBuffer.
	 * @param val string to process.
	 * @return collapsed string.
	 */
	public static final String collapseWhitespace(StringBuffer buf,
			String val) {
		// Runs of tab, LF, CR and space become one space, but a leading or trailing space is kept.
		// A null or empty val is returned unchanged.
		int i;
		if (val != null && val.length() > 0) {
			buf.setLength(0);
			char lastChar = 0;
			for (i = 0; i < val.length(); i++) {
				char ch = val.charAt(i);
				switch (ch) {
					case '\t':
					case '\n':
					case '\r':
					case ' ':
						if (lastChar == ' ') {
							continue; // skip collapsed space
						}
						// This falls through to default, so the space is both recorded as lastChar
						// and appended.
						ch = ' ';
					default:
						lastChar = ch;
						buf.append(ch);
				}
			}
			if (buf.length() != val.length() || !val.contentEquals(buf)) {
				val = buf.toString();
			}
		}
		return val;
	}

	/**
	 * Collapse whitespaces according to XPath2 rules and returns 
	 * the result.
	 * 
	 * @param buf temp/working StringBuffer.
	 * @param val string to process.
	 * @return collapsed string.
	 */
	public static final String collapseWhitespace(StringBuffer buf,
			StringBuffer val) {
		int i;
		if (val.length() > 0) {
			// buf is cleared here, so passing val itself as buf would wipe the input.
			buf.setLength(0);
			char lastChar = 0;
			for (i = 0; i < val.length(); i++) {
				char ch = val.charAt(i);
				switch (ch) {
					case '\t':
					case '\n':
					case '\r':
					case ' ':
						if (lastChar == ' ') {
							continue; // skip collapsed space
						}
						ch = ' ';
					default:
						lastChar = ch;
						buf.append(ch);
				}
			}
			if (buf.length() != val.length() || !buf.toString().contentEquals(val)) {
				val = buf;
			}
		}
		return val.toString();
	}

	
	/**
	 * Text that cannot be parsed counts as relative instead of throwing.
	 */
	public static boolean isAbsoluteUri(String uri) {
		try {
			return new URI(uri).isAbsolute();
		} catch (URISyntaxException e) {
			return false;
		}
	}

	public static String resolveUri(String base, String uri) 
	throws XmlException {
		// An absolute uri is returned without base ever being parsed.
		if (isAbsoluteUri(uri)) {
			return uri;
		}
		try {
			// A syntax error in either base or uri is reported as XPTY0004 naming uri.
			return new URI(base).resolve(uri).toString();
		} catch (URISyntaxException e) {
			throw new XmlException(787203, "err:XPTY0004",
					"Invalid URI " + uri);
		}
	}

	/**
	 * Appends " SYSTEM sys" or " PUBLIC pub sys". externalID[0] is the public id and may be null;
	 * [1] is always appended.
	 */
	protected static void appendExternalId(CharArrayBuffer buffer, 
			String[] externalID) {
		buffer.append(' ');
		if (externalID[0] == null) {
			buffer.append("SYSTEM");
		} else {
			buffer.append("PUBLIC");
			buffer.append(' ');
			buffer.append(externalID[0]);
		}
		buffer.append(' ');
		buffer.append(externalID[1]);
	}

	public static String resolveLocation(String namespace, String location) 
	throws XmlException {
		// location resolution is not supported
		return null;
	}

	/**
	 * A marker byte follows only an empty UTF string: 1 means null and anything else means "".
	 */
	public static String readString(DataInput to) throws IOException {
		String s = to.readUTF();
		if (s.length() == 0 && to.readByte() == 1) {
			s = null;
		}
		return s;
	}

	/**
	 * Null and "" both write an empty UTF string, so a trailing byte tells them apart. Non-empty
	 * strings carry no marker byte.
	 */
	public static void writeString(DataOutput to, String s) throws IOException {
		if (null == s) {
			to.writeUTF("");
			to.writeByte(1);
		} else if (s.length() == 0) {
			to.writeUTF("");
			to.writeByte(0);
		} else {
			to.writeUTF(s);
		}
	}

	/**
	 * Returns true if any item of the step is a BaseExpr.
	 */
	public static boolean hasExprStep(LocationStep step) {
		boolean hasExprStep = false;
		for (int i = step.size() - 1; i >= 0; i--) {
			if (step.getItem(i) instanceof BaseExpr) {
				return true;
			}
		}
		return hasExprStep;
	}

	/**
	 * Build an XML document that contains a single empty root element.
	 * 
	 * @param rootName
	 *            Name of the element
	 * @param session
	 *            session supplying the XML version and encoding.
	 * @return the encoded document.
	 * @throws SQLException
	 *             on encoding errors.
	 */
	public static byte[] encodeElement(String rootName, Session session)
			throws SQLException {
		CharArrayBuffer buffer = new CharArrayBuffer();
		buffer.append("<?xml version=\"");
		// Only a versionNumber property of exactly "1.1" selects 1.1. Any other value, or no
		// properties, gives 1.0.
		int versionNumber = 10;
		if (session.properties != null)	{
		    String version = session.properties.getProperty("versionNumber");
		    if ("1.1".equals(version)) {
		     versionNumber = 11;
		    }
		}
		switch (versionNumber) {
			case 10: buffer.append("1.0"); break;
			case 11: buffer.append("1.1"); break;
			default:
		}
		buffer.append("\"");
		String encoding = session.charset;
		if (encoding != null) {
			buffer.append(" encoding=\"");
			buffer.append(encoding);
			buffer.append("\"");
		}
		buffer.append("?>");
		
		buffer.append("<");
		buffer.append(rootName);
		buffer.append("/>");
		// With no session encoding, the declaration has no encoding attribute and the bytes are
		// produced as ISO8859_1.
		if (encoding == null) {
			encoding = "ISO8859_1";
		}
		return ValueConverter.toBytes(buffer, encoding);
	}
	/**
	 * Builds a document with the given encoding and, if a name is given,
	 * a root element of that name.
	 * 
	 * @param rootName
	 *            Name of the root element, or null for none.
	 * @param encoding
	 *            encoding of the XML declaration.
	 * @return the new document.
	 */
	public static SchemaNode createDocument(String rootName, String encoding) {
		// version keeps XmlDeclaration's default "1.0", and standalone stays unset.
		XmlDeclaration declaration = new XmlDeclaration();
		declaration.encoding = encoding;
		SchemaNode doc = new SchemaNode();
		doc.annotation = declaration;
		if (rootName != null) {
			XmlNode rootElement = new XmlNode(rootName);
			doc.addChild(rootElement);
		}
		return doc;
	}
	
	/**
	 * Builds a standalone document with an optional root element and wraps
	 * it in a query result.
	 * 
	 * @param rootName
	 * @param anchor
	 * @param input
	 * @param session
	 * @param encoding
	 * @return
	 */
	public static QueryResult createQueryResult(String rootName,
			FileNode anchor, AbstractLobStream input, 
			Session session, String encoding) {
		XmlDeclaration declaration = new XmlDeclaration();
		declaration.encoding = encoding;
		// Unlike createDocument, this declaration is written with standalone="yes".
		declaration.standalone = Boolean.TRUE;
		SchemaNode doc = new SchemaNode();
		doc.annotation = declaration;
		if (rootName != null) {
			XmlNode rootElement = new XmlNode(rootName);
			doc.addChild(rootElement);
		}
		return new QueryResult(doc, anchor, input, session, encoding);
	}
	/**
	 * Parses text as a document and returns its root element, or the document
	 * itself when it carries an error. If the text is not a document, it is
	 * parsed as content.
	 * 
	 * @param text
	 * @param session
	 * @return
	 * @throws SQLException
	 */
	public static Object parseText(String text, Session session) 
	throws SQLException {
		if (text != null) {
			if (session == null) {
				// A null session is replaced by a default one, as in the parse methods below.
				session = new Session(0, null, null, null);
			}
			XmlSession parseSession = new XmlSession(null, session);
			// If parsing fails, the text is parsed again inside a CONTENT element and that
			// element's value is returned. An error from the second parse propagates.
			try {
				SchemaNode doc = (SchemaNode)parseSession.parseString(text);
				// A document with an error is returned whole so the caller can inspect it.
				if (doc.error != null) {
					return doc;
				}
				return doc.getRootElement();
			} catch (SQLException e) {
				// try as CONTENT
				return parseSession.parseString("<CONTENT>" + text 
						+ "</CONTENT>").getRootElement().getValue();
			}
		}
		return null;
	}

	/**
	 * Parse the stream into a document.  
	 * 
	 */
	public static SchemaNode parseInputStream(InputStream input, Session session)
	throws SQLException {
		try {
			if (session == null) {
				session = new Session(0, null, null, null);
			}
			XmlSession parseSession = new XmlSession(null, session);
			return parseSession.parseStream(input);
		} catch (SQLException e) {
			// keep XML errors, wrap the rest
			switch (e.getErrorCode()) {
			case 787201:
			case 787202:
			case 787203:
				break;
			default:
				e = SQLState.SQLException(e.getMessage(), 139264);
			}
			throw e;
		}
	}

	/**
     * Parse this document.  This parses a string that contains an entire XML document.
     *
     * @param docString is the string containing the document to be parsed
     * @return the parsed document.
     * @exception SQLException thrown on XML parse errors.
     */
	public static SchemaNode parseDocument(String docString, Session session)
	throws SQLException {		
		try {
			if (session == null) {
				session = new Session(0, null, null, null);
			}
			XmlSession parseSession = new XmlSession(null, session);
			return (SchemaNode)parseSession.parseString(docString);
		} catch (SQLException e) {
			// keep XML errors, wrap the rest
			switch (e.getErrorCode()) {
			case 787201:
			case 787202:
			case 787203:
				break;
			default:
				e = SQLState.SQLException(e.getMessage(), 139264);
			}
			throw e;
		}
	}
	/**
     * Parse this content.  The string is wrapped in a CONTENT element, parsed
     * as a document, and the value of that element is returned.
     *
     * @param docString is the content to be parsed.
     * @return the value of the wrapping element.
     * @exception SQLException thrown on XML parse errors.
     */
    public static Object parseContent(String docString, Session session)
	throws SQLException {
		try {
			if (session == null) {
				session = new Session(0, null, null, null);
			}
			XmlSession parseSession = new XmlSession(null, session);
			// The wrapper lets plain text or several top-level nodes parse as one document.
			return parseSession
					.parseString("<CONTENT>" + docString + "</CONTENT>").getRootElement().getValue();
		} catch (SQLException e) {
			// keep XML errors, wrap the rest
			switch (e.getErrorCode()) {
			case 787201:
			case 787202:
			case 787203:
				break;
			default:
				e = SQLState.SQLException(e.getMessage(), 139264);
			}
			throw e;
		}
	}

	/**
	 * Loads the document identified by anchor as a query result.
	 * 
	 * @param anchor
	 *            identifies the XML file associated with the result.
	 * @param input
	 *            the stream to read.
	 * @param isDocument
	 *            true if returning a document.
	 * @param session
	 *            the session for the execution.
	 * @return a QueryResult.
	 */
	public static QueryResult openQueryResult(FileNode anchor, 
			AbstractLobStream input, boolean isDocument, Session session)
			throws SQLException {
		XmlSession xmlHandler = new XmlSession(null, session);
		return xmlHandler.parseDocument(anchor, input, isDocument);
	}

	// Names other classes call these helpers by.

	public static String collapseSpaces(StringBuffer buf, String val) {
		return collapseWhitespace(buf, val);
	}

	public static String toBaseUri(StringBuffer buf, String uri) {
		return collapseWhitespace(buf, uri);
	}

	public static boolean isAbsolute(String uri) {
		return isAbsoluteUri(uri);
	}

	public static String loadModule(String base, String uri) throws XmlException {
		return resolveUri(base, uri);
	}

	public static Object parse(String text, Session session) throws SQLException {
		return parseText(text, session);
	}

	public static void writeIds(CharArrayBuffer buffer, String[] externalID) {
		appendExternalId(buffer, externalID);
	}

	/** The code point of the first character of text, in the given radix (16 for &#x...;). */
	public static void appendHex(CharArrayBuffer buffer, String text, int radix) {
		buffer.append(Integer.toString(text.codePointAt(0), radix).toUpperCase());
	}
}
