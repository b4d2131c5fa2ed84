/*
 * Static helpers shared by the XML code. They expand numeric character references, normalize
 * whitespace, check and resolve URIs, and escape and serialize values into a FileSource. They also
 * encode nullable strings for data streams and match element and attribute names against strings,
 * qualified names or evaluated results. serializeObject recurses through value lists and delegates
 * to XmlWritable objects, and serializeContent passes filled output on to a ContentWriter.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ContentWriter;
import com.dorlafen.global.FileSource;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.XmlWritable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;

public class XmlUtils {
	/**
	 * Accumulates the digits into c in the given radix and rejects values of 0x110000 or more.
	 * Code points above the BMP are written as a surrogate pair: for &#x1F600; u is 62976, giving
	 * 55357 and 56832.
	 */
	public static void appendCharRef(FileSource out, char[] ch, int start,
			int length, int radix) throws QueryException {

		int c = 0;
		for (int i = 0; i < length; i++) {
			c = c * radix + Character.digit(ch[(start + i)], radix);
		}

		if (c >= 1114112) {
			throw new QueryException(
					2,
					"err:XQST0090",
					new StringBuffer()
							.append("Character reference to illegal XML character:")
							.append(radix == 10 ? "&#" : "&#x")
							.append(new String(ch, start, length))
							.append(";").toString());
		}
		if (c >= 65536) {
			// written as a UTF-16 surrogate pair
			int u = c - 65536;
			out.write((char) ((u >> 10) + 55296));
			out.write((char) ((u & 0x3FF) + 56320));
		} else {
			// Within the BMP, controls other than tab, CR and LF are rejected, as are surrogate
			// values and U+FFFE and U+FFFF.
			if ((((c < 32) && (c != 9) && (c != 13) && (c != 10))
					|| ((c >= 55296) && (c < 57344)) || (c >= 65534)))
					throw new QueryException(
							2,
							"err:XQST0090",
							new StringBuffer()
									.append("Character reference to illegal XML character:")
									.append(radix == 10 ? "&#" : "&#x")
									.append(new String(ch, start, length))
									.append(";").toString());
			out.write((char) c);
		}
	}

	/**
	 * Radix 16 appends each char's code in hex. Otherwise the decimal digits are found least
	 * significant first and each is inserted at the same position, which puts them in reading
	 * order: 'A' (65) inserts 5, then 6 before it.
	 */
	protected static void appendNumber(FileSource out, String s, int radix) {
		for (int i = 0; i < s.length(); i++) {
			int charCode = s.charAt(i);
			if (radix == 16)
				out.write(Integer.toHexString(charCode));
			else {
				int insertIndex = out.length();
				do {
					int ch = charCode % 10;
					out.insert(insertIndex, (char) ('0' + ch));
					charCode /= 10;
				} while (charCode != 0);
			}
		}
	}

	/**
	 * Null and empty strings are returned unchanged.
	 */
	public static final String normalizeSpace(String value) {
		if ((value != null) && (value.length() != 0)) {
			char[] ch = value.toCharArray();
			return normalizeSpace(ch, 0, ch.length);
		}
		return value;
	}

	/**
	 * prev starts as a space, so leading whitespace is dropped and each run of tab, CR, LF or
	 * space becomes one space; one trailing space may remain, so "  a <tab> b " gives "a b ".
	 */
	public static final String normalizeSpace(char[] ch, int start, int length) {
		char[] dest = new char[length];
		char prev = ' ';
		int l = 0;
		int end = start + length;
		while (start < end) {
			char c = ch[(start++)];
			switch (c) {
			case '\t':
			case '\n':
			case '\r':
			case ' ':
				if (prev == ' ')
					continue;
				c = ' ';
			}

			dest[(l++)] = c;
			prev = c;
		}

		return new String(dest, 0, l);
	}

	public static boolean isAbsoluteUri(String uri) {
		try {
			return new URI(uri).isAbsolute();
		} catch (URISyntaxException xse) {
		}
		return false;
	}

	/**
	 * An absolute relativeURI is returned as is. Otherwise it is resolved against baseURI, and a
	 * baseURI that cannot be parsed ends in a QueryException.
	 */
	public static String resolveUri(String baseURI, String relativeURI)
			throws QueryException {
		if (isAbsoluteUri(relativeURI)) return relativeURI;
		try {
			return new URI(baseURI).resolve(relativeURI).toString();
		} catch (URISyntaxException xse) {
		}
		throw new QueryException(3, "err:XPTY0004", "Invalid URI " + relativeURI);
	}

	/**
	 * Forwards the buffer only when a writer is given and the buffer is non-empty, so with a null
	 * writer the text stays in out.
	 */
	protected static final void serializeContent(ContentWriter dbc,
			FileSource out, String timeZone) throws SQLException {
		if (dbc != null)
			if (out.length() > 0) {
				dbc.writeContent(out, timeZone);
			}
	}

	/**
	 * Value lists are serialized item by item through this same method, and strings are escaped as
	 * text. Numbers and booleans are written via toString, other non-null objects are converted
	 * with ValueConverter and escaped, and null writes nothing.
	 */
	protected static void serializeObject(ContentWriter dbc, FileSource out,
			Object obj, String timeZone) throws SQLException {
		if ((obj instanceof XmlWritable)) {
			((XmlWritable) obj).serialize(dbc, out, timeZone);
		}
		else if ((obj instanceof AbstractValueList)) {
			AbstractValueList list = (AbstractValueList) obj;
			for (int i = 0; i < list.size(); i++)
				serializeObject(dbc, out, list.get(i), timeZone);
		}
		else if ((obj instanceof String))
			escapeText(out, (String) obj, false);
		else if ((obj instanceof Number)) {
			out.write(((Number) obj).toString());
		}
		else if ((obj instanceof Boolean)) {
			out.write(((Boolean) obj).toString());
		}
		else if (obj != null)
			escapeText(out, ValueConverter.convert(obj, timeZone), false);
	}

	/**
	 * Double quotes become &quot; only inside attribute values; apostrophes and tab, LF and CR
	 * pass through unchanged.
	 */
	protected static void escapeText(FileSource out, String text,
			boolean attributeValue) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\t':
			case '\n':
			case '\r':
				out.write(c);
				break;
			case '"':
				if (attributeValue)
					out.write("&quot;");
				else
					out.write(c);
				break;
			case '&':
				out.write("&amp;");
				break;
			case '\'':
				out.write(c);
				break;
			case '<':
				out.write("&lt;");
				break;
			case '>':
				out.write("&gt;");
				break;
			default:
				// characters outside the XML character range are dropped
				if (((c >= ' ') && (c <= '\ud7ff'))
						|| ((c >= '\ue000') && (c <= '\ufffd')) || ((c >= 65536) && (c <= 1114111)))
					out.write(c);
				else if (Character.isHighSurrogate(c) && (i + 1 < text.length())
						&& Character.isLowSurrogate(text.charAt(i + 1))) {
					// A high surrogate is kept only together with the low surrogate after it; a
					// lone surrogate is dropped.
					out.write(c);
					out.write(text.charAt(++i));
				}
				break;
			}
		}
	}

	/**
	 * Writes SYSTEM when docID[0] is null, else PUBLIC and the public id, then the system id, each
	 * preceded by one space.
	 */
	protected static void writeDoctype(FileSource out, String[] docID) {
		out.write(' ');
		if (docID[0] == null)
			out.write("SYSTEM");
		else {
			out.write("PUBLIC");
			out.write(' ');
			out.write(docID[0]);
		}
		out.write(' ');
		out.write(docID[1]);
	}

	public static String resolveEntity(String publicId, String systemId)
			throws QueryException {
		return null;
	}

	/**
	 * A flag byte follows only an empty UTF string, 1 meaning null and 0 meaning empty; non-empty
	 * strings carry no flag, so reader and writer must keep this layout.
	 */
	public static String readNullableString(DataInput ois) throws IOException {
		String value = ois.readUTF();
		if ((value.length() == 0) && (ois.readByte() == 1))
			value = null;
		return value;
	}

	public static void writeNullableString(DataOutput oos, String value)
			throws IOException {
		if (null == value) {
			oos.writeUTF("");
			oos.writeByte(1);
		} else if (value.length() == 0) {
			oos.writeUTF("");
			oos.writeByte(0);
		} else {
			oos.writeUTF(value);
		}
	}

	/**
	 * A String or QualifiedName match that names the node is replaced by the node's value, and an
	 * EvalResult is resolved against the node. Any other match, or a name that differs, is
	 * returned unchanged.
	 */
	public static Object evaluateMatch(Element node, Object match,
			boolean caseSensitive) {
		if ((match instanceof String)) {
			String name = (String) match;
			if (equalsName(node.getName(), name, caseSensitive))
				match = node.getValue();
		} else if ((match instanceof QualifiedName)) {
			QualifiedName qname = (QualifiedName) match;
			if (equalsName(node.getName(), qname.getQualifiedName(), caseSensitive))
				match = node.getValue();
		} else if ((match instanceof EvalResult)) {
			match = ((EvalResult) match).resolve(node, caseSensitive);
		}
		return match;
	}

	public static Object evaluateMatch(AttributeNode node, Object match,
			boolean caseSensitive) {
		if ((match instanceof String)) {
			String name = (String) match;
			if (equalsName(node.getName(), name, caseSensitive))
				match = node.value;
		} else if ((match instanceof QualifiedName)) {
			QualifiedName qname = (QualifiedName) match;
			if (equalsName(node.getName(), qname.getQualifiedName(), caseSensitive))
				match = node.value;
		} else if ((match instanceof EvalResult)) {
			match = ((EvalResult) match).resolve(node, caseSensitive);
		}
		return match;
	}

	/**
	 * Strings and qualified names give their text, and a Conditions is replaced by its value. A
	 * Term of type 31 or 32 is unwrapped once, and a type 76 Term is unwrapped again only when
	 * caseSensitive is set. Anything else uses toString, so null throws.
	 */
	public static String toStringValue(Object match, boolean caseSensitive) {
		if ((match instanceof String))
			return (String) match;
		if ((match instanceof QualifiedName)) {
			return ((QualifiedName) match).getQualifiedName();
		}
		match = (match instanceof Conditions) ? ((Conditions) match).getValue()
				: match;
		if ((match instanceof Term)) {
			Term se = (Term) match;
			if ((se.type == 31) || (se.type == 32)) {
				match = se.value;
				if ((match instanceof Term)) {
					se = (Term) match;
					if ((se.type == 76) && (caseSensitive))
						match = se.value;
				}
			} else if ((se.type == 76) && (caseSensitive)) {
				match = se.value;
			}
		}
		return match.toString();
	}

	/**
	 * Names are compared through equalsName, an EvalResult decides for itself, and any other match
	 * succeeds only if it is the node itself.
	 */
	public static boolean matchesName(Element node, Object match,
			boolean caseSensitive) {
		if ((match instanceof String)) {
			String name = (String) match;
			return equalsName(node.getName(), name, caseSensitive);
		}if ((match instanceof QualifiedName)) {
			QualifiedName qname = (QualifiedName) match;
			return equalsName(node.getName(), qname.getQualifiedName(), caseSensitive);
		}if ((match instanceof EvalResult)) {
			return ((EvalResult) match).matches(node, caseSensitive);
		}
		return node == match;
	}

	public static boolean matchesName(AttributeNode node, Object match,
			boolean caseSensitive) {
		if ((match instanceof String)) {
			String name = (String) match;
			return equalsName(node.getName(), name, caseSensitive);
		}if ((match instanceof QualifiedName)) {
			QualifiedName qname = (QualifiedName) match;
			return equalsName(node.getName(), qname.getQualifiedName(), caseSensitive);
		}if ((match instanceof EvalResult)) {
			return ((EvalResult) match).matches(node, caseSensitive);
		}
		return node == match;
	}

	/**
	 * Strings and qualified names count as attributes when they start with @, Conditions and Term
	 * objects answer for themselves, and anything else gives false.
	 */
	public static boolean isAttributeNode(Object node) {
		if ((node instanceof String))
			return isAttributeName((String) node);
		if ((node instanceof QualifiedName)) {
			return isAttributeName(((QualifiedName) node).getQualifiedName());
		}
		if ((node instanceof Conditions))
			return ((Conditions) node).isAttribute();
		if ((node instanceof Term)) {
			return ((Term) node).isLiteral();
		}
		return false;
	}

	public static boolean isAttributeName(String name) {
		return name.charAt(0) == '@';
	}

	/**
	 * With caseSensitive true the names are compared by equalsIgnoreCase, otherwise by equals; a
	 * null name matches only a null name2.
	 */
	public static boolean equalsName(String name, String name2,
			boolean caseSensitive) {
		if (caseSensitive) {
			if (name != null) return name.equalsIgnoreCase(name2);
			return name == name2;
		}
		if (name != null) return name.equals(name2);
		return name == name2;
	}
}
