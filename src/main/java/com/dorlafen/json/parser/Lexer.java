package com.dorlafen.json.parser;

import com.dorlafen.global.SQLState;
import com.dorlafen.parser.ParseNode;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Scanner of JSON text shared by Parser and JsonParser. The token ids are the terminal ids of
 * src/main/cup/json.cup; JsonParser's tables fix 2 to 6. Comments (line and block) come back as
 * COMMENT tokens holding their text, which Parser attaches to the next node.
 */
class Lexer
{
	static final int EOF = 0;
	static final int LBRACKET = 2;
	static final int RBRACKET = 3;
	static final int COMMA = 4;
	static final int INTEGER = 5;
	static final int STRING = 6;
	static final int LBRACE = 7;
	static final int RBRACE = 8;
	static final int COLON = 9;
	static final int DECIMAL = 10;
	static final int TRUE = 11;
	static final int FALSE = 12;
	static final int NULL = 13;
	static final int COMMENT = 14;

	private Reader reader;
	private int next = -2;		// one character of lookahead, -2 = not read yet
	private long offset;		// offset of the next character
	private final StringBuilder text = new StringBuilder();

	public void setReader(Reader reader)
	{
		this.reader = reader;
		this.next = -2;
		this.offset = 0;
	}

	/** The charset of the reader when it decodes a byte stream, else null. */
	public String getEncoding() throws IOException
	{
		return (reader instanceof InputStreamReader) ? ((InputStreamReader) reader).getEncoding() : null;
	}

	private int peek() throws IOException
	{
		if (next == -2)
			next = reader.read();
		return next;
	}

	private int read() throws IOException
	{
		int c = peek();
		if (c != -1) {
			next = -2;
			offset++;
		}
		return c;
	}

	public ParseNode nextToken() throws SQLException, IOException
	{
		int c;
		while ((c = peek()) != -1 && Character.isWhitespace((char) c))
			read();
		long start = offset;
		c = read();
		switch (c) {
		case -1:
			return new ParseNode(EOF, start, start);
		case '[':
			return new ParseNode(LBRACKET, start, offset);
		case ']':
			return new ParseNode(RBRACKET, start, offset);
		case '{':
			return new ParseNode(LBRACE, start, offset);
		case '}':
			return new ParseNode(RBRACE, start, offset);
		case ',':
			return new ParseNode(COMMA, start, offset);
		case ':':
			return new ParseNode(COLON, start, offset);
		case '"':
		case '\'':
			return new ParseNode(STRING, start, offset, readString((char) c));
		case '/':
			return new ParseNode(COMMENT, start, offset, readComment(start));
		default:
			break;
		}
		if (c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9'))
			return readNumber((char) c, start);
		if (Character.isLetter((char) c)) {
			text.setLength(0);
			text.append((char) c);
			while ((c = peek()) != -1 && Character.isLetter((char) c))
				text.append((char) read());
			String word = text.toString();
			if ("true".equals(word))
				return new ParseNode(TRUE, start, offset, Boolean.TRUE);
			if ("false".equals(word))
				return new ParseNode(FALSE, start, offset, Boolean.FALSE);
			if ("null".equals(word))
				return new ParseNode(NULL, start, offset);
			throw unexpected(word, start);
		}
		throw unexpected(String.valueOf((char) c), start);
	}

	private SQLException unexpected(String what, long at)
	{
		return SQLState.SQLException("Unexpected character encountered at " + at + ": '" + what + "'", 270336);
	}

	private String readString(char quote) throws SQLException, IOException
	{
		text.setLength(0);
		while (true) {
			int c = read();
			if (c == -1)
				throw SQLState.SQLException("Unterminated string at end of JSON text", 270336);
			if (c == quote)
				return text.toString();
			if (c != '\\') {
				text.append((char) c);
				continue;
			}
			c = read();
			switch (c) {
			case 't': text.append('\t'); break;
			case 'r': text.append('\r'); break;
			case 'n': text.append('\n'); break;
			case 'f': text.append('\f'); break;
			case 'b': text.append('\b'); break;
			case 'u': {
				int code = 0;
				for (int i = 0; i < 4; i++) {
					int d = Character.digit((char) read(), 16);
					if (d < 0)
						throw unexpected("\\u", offset);
					code = code * 16 + d;
				}
				text.append((char) code);
				break;
			}
			case -1:
				throw SQLState.SQLException("Unterminated string at end of JSON text", 270336);
			default:	// \" \' \\ \/
				text.append((char) c);
			}
		}
	}

	private String readComment(long start) throws SQLException, IOException
	{
		int c = read();
		text.setLength(0);
		if (c == '/') {
			text.append("//");
			while ((c = peek()) != -1 && c != '\n' && c != '\r')
				text.append((char) read());
			return text.toString();
		}
		if (c != '*')
			throw unexpected("/", start);
		text.append("/*");
		int last = 0;
		while ((c = read()) != -1) {
			text.append((char) c);
			if (last == '*' && c == '/')
				return text.toString();
			last = c;
		}
		throw SQLState.SQLException("Unterminated comment at end of JSON text", 270336);
	}

	private ParseNode readNumber(char first, long start) throws SQLException, IOException
	{
		text.setLength(0);
		text.append(first);
		boolean decimal = first == '.';
		int c;
		while ((c = peek()) != -1) {
			if (c >= '0' && c <= '9') {
			} else if (c == '.' || c == 'e' || c == 'E') {
				decimal = true;
			} else if ((c == '-' || c == '+') && (text.charAt(text.length() - 1) | 0x20) == 'e') {
			} else {
				break;
			}
			text.append((char) read());
		}
		String s = text.toString();
		try {
			if (!decimal) {
				if (s.length() < 19)
					return new ParseNode(INTEGER, start, offset, Long.valueOf(s.charAt(0) == '+' ? s.substring(1) : s));
				return new ParseNode(INTEGER, start, offset, new BigDecimal(s));
			}
			// within the precision of a double, return a double, else a BigDecimal
			if (s.length() < 18)
				return new ParseNode(DECIMAL, start, offset, Double.valueOf(s));
			return new ParseNode(DECIMAL, start, offset, new BigDecimal(s));
		} catch (NumberFormatException e) {
			throw unexpected(s, start);
		}
	}
}
