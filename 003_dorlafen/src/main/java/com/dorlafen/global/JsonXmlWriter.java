/*
 * Writes values into a CharArrayBuffer as JSON or XML text, choosing the output by a byte format
 * code. writeValue dispatches on the value's runtime type and recurses into node content, list
 * items, array items and map entries; for a tree node it replaces a nonzero format with the node's
 * own type code. Strings go through writeStringByFormat, which escapes them for the JSON codes 31
 * to 35 or the XML codes -94 and -92 and otherwise appends them as they are. Many branches flush
 * the buffer to the OutputContext once it reaches 65536 chars, and codes -96, 31, 32 and 33 flush
 * after each whole node, so one buffer and output must be passed through a whole write.
 */
package com.dorlafen.global;

import java.sql.SQLException;

/**
 * JSON and XML serialization for generic values.
 * 
 * This class includes serialization for basic data types and for user defined types. 
 */
public class JsonXmlWriter {
	private final static String M_NULL = "null";
	private final static String M_TRUE = "true";
	private final static String M_FALSE = "false";
	
	/**
	 * Attribute values are either a two-element Object[] holding the before and after parts, or a
	 * single object used only as the before part; a part is written only if it is an
	 * ObjectArrayList, each item via toString with no escaping.
	 */
	public static void writeAttributes(CharArrayBuffer buffer, AttributeHolder holder, boolean before) {
		if (holder.getAttributeValues() != null) {
			Object o = holder.getAttributeValues();
			if (before) {
				if (o instanceof Object[]) o = ((Object[]) o)[0];
			} else {
				if (o instanceof Object[]) o = ((Object[]) o)[1];
				else o = null;
			}
			if (o instanceof ObjectArrayList) {
				ObjectArrayList list = (ObjectArrayList) o;
				for (int i = 0; i < list.size(); i++) {
					buffer.appendItem(list.get2(i).toString());
				}
			}
		}

	}
	
	/**
	 * Codes 31 to 35 give a quoted, escaped JSON string; -94 and -92 give XML text with double
	 * quotes left as they are; any other code appends the raw string.
	 */
	public static void writeStringByFormat(byte format, CharArrayBuffer buffer, String s) {
		switch (format) {
		// JSON formats
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			writeJsonString(buffer, s);
			break;
		// XML formats
		case -94:
		case -92:
			writeXmlText(buffer, s, false);
			break;
		default:
			buffer.appendString(s);

			break;
		}
	}

	/**
	 * Writes the string as XML text; double quotes are escaped only inside attribute values.
	 */
	public static void writeXmlText(CharArrayBuffer buffer, String s, boolean inAttr) 
	{
		int len = s.length();
		for (int i = 0; i < len; ++i) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				buffer.appendString("&amp;");
				break;
			case '<':
				buffer.appendString("&lt;");
				break;
			case '>':
				buffer.appendString("&gt;");
				break;
			// Apostrophes are kept even in attribute values, since writeValue delimits attributes
			// with double quotes.
			case '\'':
				buffer.appendChar(c);
				break;
			case '"':
				if (inAttr) buffer.appendString("&quot;");
				else buffer.appendChar(c);
				break;
			// Tab, newline and carriage return are the only chars below 0x20 that are kept; every
			// other control char falls to the default branch and is dropped.
			case '\t':
				buffer.appendChar(c);
				break;
			case '\n':
			case '\r':
				buffer.appendChar(c);
				break;
			default:
				// characters not allowed in XML are dropped (U+10000 to U+10FFFF come as the two
				// halves of a surrogate pair)
				if ((c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (i + 1 < len && Character.isSurrogatePair(c, s.charAt(i + 1))) || (i > 0 && Character.isSurrogatePair(s.charAt(i - 1), c))) {
					buffer.appendChar(c);
				}
			}
		}

	}

	/**
	 * Wraps the text in double quotes; chars from 0x20 up to 0xD7FF pass through, with quote,
	 * backslash and slash escaped by a backslash, while every char below 0x20 or from 0xD800 up,
	 * newline and tab included, is written as a backslash-u escape via ArrayUtils.appendHex.
	 */
	public static void writeJsonString(CharArrayBuffer out, String s) {
		out.appendChar('"');
		for (int len = 0; len < s.length(); ++len) {
			char c = s.charAt(len);
			if (c > 0x1F && c < 0xD800) {
				switch (c) {
				case '"':
					out.appendChar('\\');
					out.appendChar('"');
					break;
				case '\\':
					out.appendChar('\\');
					out.appendChar('\\');
					break;
				case '/':
					out.appendChar('\\');
					out.appendChar('/');
					break;
				case '\b':
					out.appendChar('\\');
					out.appendChar('b');
					break;
				case '\f':
					out.appendChar('\\');
					out.appendChar('f');
					break;
				case '\n':
					out.appendChar('\\');
					out.appendChar('n');
					break;
				case '\r':
					out.appendChar('\\');
					out.appendChar('r');
					break;
				case '\t':
					out.appendChar('\\');
					out.appendChar('t');
					break;
				default:
					out.appendChar(c);
				}
			} else {
				out.appendChar('\\');
				out.appendChar('u');
				ArrayUtils.appendHex(out, c);
			}

		}
		out.appendChar('"');
	}

	/**
	 * Writes a value in the format specified.
	 *
	 * @param format byte             //the format
	 * @param output OutputContext    //the output
	 * @param buffer CharArrayBuffer  //the buffer
	 * @param value Object            //the value
	 * @param nullStr String          //the text used for null values
	 * @throws SQLException
	 */
	public static void writeValue(byte format, OutputContext output, CharArrayBuffer buffer, Object value, String nullStr) throws SQLException {
		// A tree node writes its before-attributes, then a name prefix for JSON codes, then the
		// body for its code, and last its after-attributes.
		if (value instanceof ElementNode) {
			// json/xml:write attributes
			if (value instanceof AttributeHolder)
				writeAttributes(buffer, (AttributeHolder)value, true);
			ElementNode tree = (ElementNode) value;
			// A zero format stays zero, so under code 0 a node writes only its content; any other
			// caller format is replaced by the node's own type.
			format = (format != 0) ? tree.getType() : format;
			switch (format) {
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
				// In the JSON codes a named node is preceded by its quoted name and a colon, so a
				// node named a is written as "a": followed by its body; an empty or null name
				// writes no prefix.
				if (value instanceof Keyed) {
					String key = ((Keyed) value).getName();
					if (key != null && key.length() > 0) {
						writeStringByFormat(format, buffer, key);
						buffer.appendChar(':');
					}
				}
				break;
			}
			switch (format) {
			case -96:
				buffer.appendString(value.toString());
				CharArrayBuffer.flush(output, buffer, nullStr);
				break;
			// Writes an element: the escaped tag name, the attributes after a space, then either
			// /> for null content or the content followed by a closing tag.
			case -94: {
				// print out the tag itself
				buffer.appendChar('<');
				writeStringByFormat(format, buffer, ((Keyed) value).getName());
				// print attribute values if there's any
				Object attr = ((ValueHolder) value).getAttribute();
				if (attr != null) {
					buffer.appendChar(' ');
					// The attribute object is written under code -93; a node inside it is written
					// under its own type code, and a list's items follow one another with no
					// separator.
					writeValue((byte) -93, output, buffer, attr, nullStr);
				}
				Object content = tree.getContent();
				// we are a terminal node
				if (content == null) {
					buffer.appendString("/>");
				} else {
					buffer.appendChar('>');

					writeValue(format, output, buffer, content, nullStr);
					buffer.appendString("</");
					writeStringByFormat(format, buffer, ((Keyed) value).getName());
					buffer.appendChar('>');
					if (buffer.length() >= 65536) {
						CharArrayBuffer.flush(output, buffer, nullStr);
					}
				}
				break;
			}
			// Writes space, name, equals sign and the content formatted with nullStr inside double
			// quotes; the name is appended unescaped since -93 is not one of the escaping codes,
			// and a node with null content writes nothing.
			case -93:
				if (tree.getContent() != null) {
					buffer.appendChar(' ');
					writeStringByFormat(format, buffer, ((Keyed) value).getName());
					//property name
					buffer.appendChar('=');
					buffer.appendChar('"');
					// Escaped with inAttr true so embedded double quotes become &quot;.
					writeXmlText(buffer, ValueConverter.format(tree.getContent(), nullStr), true);
					buffer.appendChar('"');
				}
				break;
			case -92:
				writeValue(format, output, buffer, (tree).getContent(), nullStr);
				break;
			case 0:
				writeValue(format, output, buffer, tree.getContent(), nullStr);
				if (buffer.length() >= 65536) {
					CharArrayBuffer.flush(output, buffer, nullStr);
				}
				break;
			// Codes 31 and 32 wrap the content in braces and code 33 in brackets; each flushes the
			// buffer once the node is closed.
			case 31: {
				Object content = ((ElementNode) value).getContent();
				buffer.appendChar('{');
				if (content != null) {
					writeValue(format, output, buffer, content, nullStr);
				}
				buffer.appendChar('}');
				CharArrayBuffer.flush(output, buffer, nullStr);
				break;
			}
			case 32: {
				Object content = ((ElementNode) value).getContent();
				buffer.appendChar('{');
				if (content != null) {
					writeValue(format, output, buffer, content, nullStr);
				}
				buffer.appendChar('}');
				CharArrayBuffer.flush(output, buffer, nullStr);
				break;
			}
			case 33: {
				Object content = ((ElementNode) value).getContent();
				buffer.appendChar('[');
				if (content != null) {
					writeValue(format, output, buffer, content, nullStr);
				}
				buffer.appendChar(']');
				CharArrayBuffer.flush(output, buffer, nullStr);
				break;
			}
			case 34:
				writeValue(format, output, buffer, tree.getContent(), nullStr);
				break;
			// A list content is bracketed here and written under code 33 so its items are
			// comma-separated; any other content is written under code 35 with no brackets.
			case 35: {
				Object content = tree.getContent();
				// a list content is written as a JSON array
				if (content instanceof AbstractValueList) {
					buffer.appendChar('[');
					writeValue((byte) 33, output, buffer, content, nullStr);
					buffer.appendChar(']');
					break;
				}
				writeValue(format, output, buffer, content, nullStr);
				break;
			}
			default:
				// Any node type code not handled above is rejected with a conversion exception.
				throw Platform.newConversionException(value, " format to JSON/XML failed");
			}
			// print attr2 values if there's any
			if (value instanceof AttributeHolder)
				writeAttributes(buffer, (AttributeHolder)value, false);
		} else if (value instanceof Writable) {
			((Writable) value).write(output, buffer, nullStr);
		} else if (value instanceof String) {
			writeStringByFormat(format, buffer, (String) value);
		} else if (value instanceof Number) {
			// ScaledDecimal is written by toDecimalString, Double and Float pass their toString
			// through ValueConverter.toPlain, and other numbers use toString.
			if (value instanceof ScaledDecimal) {
				buffer.appendString(((ScaledDecimal) value).toDecimalString());
			} else if (value instanceof Double || value instanceof Float) {
				buffer.appendString(ValueConverter.toPlain(value.toString()).toString());
			} else
				buffer.appendString(value.toString());
		} else if (value instanceof Boolean) {
			buffer.appendString(((Boolean) value).booleanValue() ? M_TRUE : M_FALSE);
		} else if (value == null) {
			// A bare null writes the literal null only for codes 31, 32, 34 and 35; under 33, the
			// XML codes and others it writes nothing, though null list and array elements get null
			// from their own loops.
			switch (format) {
			case 31:
			case 32:
			case 34:
			case 35:
				buffer.appendString(M_NULL);
				break;
			default:
				break;
			}
		} else if (value instanceof AbstractValueList) {
			final AbstractValueList list = (AbstractValueList) value;
			switch (format) {
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
				// Lists get commas but no brackets here; the enclosing node or case 35 supplies
				// them. A null element is the literal null (the text parses back).
				for (int i = 0; i < list.size(); ++i) {
					if (i > 0) {
						buffer.appendChar(',');
					}
					Object o = list.get2(i);
					if (o != null) {
						writeValue(format, output, buffer, o, nullStr);
					} else {
						buffer.appendString(M_NULL);
					}
					if (buffer.length() >= 65536) {
						CharArrayBuffer.flush(output, buffer, nullStr);
					}
				}
				break;
			// Code 0 separates items with one space; codes not handled above write them back to
			// back with no separator.
			case 0:
				for (int i = 0; i < list.size(); ++i) {
					if (i > 0) {
						buffer.appendChar(' ');
					}
					writeValue(format, output, buffer, list.get2(i), nullStr);
				}
				break;
			default:
				for (int i = 0; i < list.size(); ++i) {
					writeValue(format, output, buffer, list.get2(i), nullStr);
				}
				break;
			}
		} else if (value instanceof Object[]) {
			Object[] items = (Object[]) value;
			switch (format) {
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
				// Unlike a list, an Object[] brings its own brackets in every JSON code.
				buffer.appendChar('[');
				for (int i = 0; i < items.length; ++i) {
					if (i > 0) {
						buffer.appendChar(',');
					}
					Object o = items[i];
					if (o != null) {
						writeValue(format, output, buffer, o, nullStr);
					} else {
						buffer.appendString(M_NULL);
					}
					if (buffer.length() >= 65536) {
						CharArrayBuffer.flush(output, buffer, nullStr);
					}
				}
				buffer.appendChar(']');
				break;
			case 0:
				for (int i = 0; i < items.length; ++i) {
					if (i > 0) {
						buffer.appendChar(' ');
					}
					writeValue(format, output, buffer, items[i], nullStr);
				}
				break;
			default:
				for (int i = 0; i < items.length; ++i) {
					writeValue(format, output, buffer, items[i], nullStr);
				}
				break;
			}
		} else if (value instanceof ObjectMap) {
			// A map is written as key:value pairs joined by commas with no braces; entries() gives
			// the keys in set[0] and the values in set[1] at matching indexes.
			final Object[][] set = ((ObjectMap) value).entries();
			final Object[] keys = set[0];
			final Object[] values = set[1];
			for (int i = 0; i < keys.length; ++i) {
				if (i > 0) {
					buffer.appendChar(',');
				}
				writeValue(format, output, buffer, keys[i], nullStr);
				buffer.appendChar(':');
				writeValue(format, output, buffer, values[i], nullStr);
				if (buffer.length() >= 65536) {
					CharArrayBuffer.flush(output, buffer, nullStr);
				}
			}
		} else if (value instanceof StringBuffer || value instanceof Marker) {
			writeStringByFormat(format, buffer, value.toString());
			if (buffer.length() >= 65536) {
				CharArrayBuffer.flush(output, buffer, nullStr);
			}
		} else {
			// Any other object is written as its toString under the same string rules, then
			// flushed if the buffer has reached 65536 chars.
			writeStringByFormat(format, buffer, value.toString());
			if (buffer.length() >= 65536) {
				CharArrayBuffer.flush(output, buffer, nullStr);
			}
		}

	}

}
