package com.dorlafen.table;

import com.dorlafen.global.CharSource;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.parse.Token;
import com.dorlafen.xml.DocumentType;
import com.dorlafen.xml.XmlDeclaration;

import java.sql.SQLException;
import java.util.HashSet;

/**
 * Scanner of XmlSession's document grammar (src/main/cup/xml.cup; terminal ids below). It reads
 * the characters of a CharSource and keeps a mode: the prolog and epilog (white space skipped),
 * the document type declaration and its internal subset (white space skipped, one token per
 * keyword, name or literal; an element declaration's content model is one CONTENT_SPEC token),
 * the inside of a start tag (one ATTRIBUTE token per name="value"), and element content (TEXT
 * runs with line ends normalized and character and entity references replaced). The text of an
 * internal entity declared in the DTD, or of an external parsed one (its file, from the
 * document's folder), is read in place of its reference, so it may hold markup;
 * a reference to any other entity becomes an ENTITY_REF token. The external subset a document
 * type names is read in place at the end of the internal subset (in brackets of its own if there is
 * none), so its declarations follow the internal ones. Malformed input raises the session's error
 * (code 0xc0302, message "3 ..." with the offset).
 */
public class NodeTestBase {

	static final int		EOF				= 0, XML_DECL = 2, COMMENT = 3, PI = 4, DOCTYPE_OPEN = 5,
			SYSTEM = 6, PUBLIC = 7, LITERAL = 8, LBRACKET = 9, RBRACKET = 10, DECL_CLOSE = 11,
			ELEMENT_OPEN = 12, CONTENT_SPEC = 13, ATTLIST_OPEN = 14, NAME = 15, ATTR_TYPE = 16,
			ENUMERATION = 17, NOTATION = 18, REQUIRED = 19, IMPLIED = 20, FIXED = 21,
			ENTITY_OPEN = 22, PERCENT = 23, NDATA = 24, NOTATION_OPEN = 25, PE_REF = 26,
			START_TAG = 27, ATTRIBUTE = 28, TAG_CLOSE = 29, EMPTY_CLOSE = 30, END_TAG = 31,
			TEXT = 32, CDATA = 33, ENTITY_REF = 34;

	/** Attribute types of <!ATTLIST>, by AttributeDecl.TYPE_* code (index). */
	private static final String[]	TYPE_KEYWORDS	= { null, null, null, "CDATA", "ID", "IDREF", "IDREFS",
			"ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS" };

	private static final int		PROLOG			= 0, DOCTYPE = 1, TAG = 2, CONTENT = 3;

	/** Declaration being scanned inside the DTD. */
	private static final int		NO_DECL			= 0, ELEMENT_DECL = 1, ATTLIST_DECL = 2, ENTITY_DECL = 3,
			NOTATION_DECL = 4;

	private static final int		MAX_EXPANSION	= 1 << 20;

	private CharSource				source;

	private char[]					buf				= new char[8192];

	private int						pos, len;

	private boolean					sourceDone;

	/** Offset in the input of buf[0]; expanded entity text counts from where its reference stood. */
	private long					base;

	private int						mode;

	private int						depth;

	private int						decl;

	/** Tokens seen in the current declaration (attlist: 0 name, 1 type, 2 default, 3 fixed value). */
	private int						declStep;

	private boolean					inSubset;

	private boolean					started;

	private int						expanded;

	/** Entities whose text is being normalized in an attribute value. */
	private final HashSet<String>	openEntities	= new HashSet<String>();

	private final ObjectMap			entities		= new ObjectMap();

	/** The external id of the document type, until its subset is read. */
	private String					publicId, systemId;

	/** Whether the external subset is being scanned; the declarations read from it. */
	private boolean					external;

	private int						externalDecls;

	/** Whether the brackets around the external subset were added (no internal subset). */
	private boolean					addedSubset;

	private XmlDeclaration			textDeclaration;

	private final StringBuffer		text			= new StringBuffer(64);

	/** The parser this scanner serves (its config opens the documents), or null. */
	private final XmlSessionBase	owner;

	public NodeTestBase(Object session) {
		owner = session instanceof XmlSessionBase ? (XmlSessionBase) session : null;
	}

	/** Opens document if it is not open yet and starts scanning its text. */
	public void setSource(XmlSource document) throws SQLException {
		if (!document.isOpen())
			document.open(true, owner == null ? null : owner.config);
		setInput(document.getReader());
	}

	/** Starts scanning a new input in the prolog; entities declared before are forgotten. */
	public void setInput(CharSource input) {
		source = input;
		pos = len = 0;
		base = 0;
		sourceDone = false;
		mode = PROLOG;
		depth = 0;
		decl = NO_DECL;
		inSubset = false;
		started = false;
		expanded = 0;
		entities.clear();
		publicId = systemId = null;
		external = addedSubset = false;
		externalDecls = 0;
		textDeclaration = null;
	}

	/**
	 * Declares a general entity, whose references are then read as its text: an internal one's
	 * value, or an external parsed one's XmlSource (the entity cache's), read on first use.
	 */
	public void defineEntity(String name, Object value) {
		if (entities.getValue(name) == null)
			entities.put(name, value);
	}

	/**
	 * An attribute value as XML normalizes it: references replaced, and each tab, line end or
	 * carriage return read as a space.
	 */
	public String normalizeValue(String value) throws SQLException {
		if (value == null)
			return null;
		StringBuffer out = new StringBuffer(value.length());
		int n = value.length();
		for (int i = 0; i < n; i++) {
			char c = value.charAt(i);
			if (c == '&') {
				int end = value.indexOf(';', i);
				if (end < 0)
					throw error("'&' without ';' in an attribute value");
				String name = value.substring(i + 1, end);
				String replacement = resolveReference(name);
				if (replacement == null)
					throw error("entity " + name + " is not declared");
				if (name.charAt(0) == '#' || isPredefined(name))
					out.append(replacement);
				else {
					expanded += replacement.length();
					if (expanded > MAX_EXPANSION)
						throw error("entity expansion exceeds " + MAX_EXPANSION + " characters");
					if (!openEntities.add(name))
						throw error("entity " + name + " refers to itself");
					try {
						out.append(normalizeValue(replacement));
					} finally {
						openEntities.remove(name);
					}
				}
				i = end;
			} else if (c == '\t' || c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < n && value.charAt(i + 1) == '\n')
					i++;
				out.append(' ');
			}
			else
				out.append(c);
		}
		return out.toString();
	}

	public Token nextToken() throws SQLException {
		switch (mode) {
		case DOCTYPE:
			return scanDoctype();
		case TAG:
			return scanTag();
		case CONTENT:
			return scanContent();
		default:
			return scanProlog();
		}
	}

	// ---- modes

	private Token scanProlog() throws SQLException {
		boolean first = !started;
		started = true;
		if (first && ensure(1) && peek(0) == '\uFEFF') {
			pos++;
			base--;
		}
		skipSpace();
		long start = offset();
		if (!ensure(1))
			return new Token(EOF, start, start, null);
		if (peek(0) != '<')
			throw error("content is not allowed outside the root element");
		if (lookingAt("<?xml") && ensure(6) && isSpace(peek(5))) {
			if (!first || start != 0)
				throw error("the XML declaration must come first");
			pos += 5;
			return token(XML_DECL, start, readXmlDeclaration());
		}
		Token markup = scanMarkup(start);
		if (markup != null)
			return markup;
		if (lookingAt("<!DOCTYPE")) {
			pos += 9;
			requireSpace();
			mode = DOCTYPE;
			decl = NO_DECL;
			return token(DOCTYPE_OPEN, start, readName());
		}
		if (lookingAt("</")) {
			pos += 2;
			return token(END_TAG, start, readEndTag());
		}
		pos++;
		mode = TAG;
		return token(START_TAG, start, readName());
	}

	private Token scanDoctype() throws SQLException {
		skipSpace();
		long start = offset();
		if (!ensure(1))
			throw error("the document type declaration is not closed");
		char c = peek(0);
		if (external && decl == NO_DECL && c != ']')
			externalDecls++;
		if (decl == ELEMENT_DECL && declStep == 1) {
			declStep = 2;
			return token(CONTENT_SPEC, start, readContentSpec());
		}
		if (c == '>') {
			if (decl == NO_DECL && !inSubset && readExternalSubset("]")) {
				inSubset = addedSubset = true;
				return new Token(LBRACKET, start, start, null);
			}
			pos++;
			if (decl != NO_DECL)
				decl = NO_DECL;
			else if (!inSubset)
				mode = PROLOG;
			else
				throw error("'>' out of place in the internal subset");
			return token(DECL_CLOSE, start, null);
		}
		if (c == '"' || c == '\'') {
			if (decl == ATTLIST_DECL)
				declStep = 0;
			String literal = readLiteral(decl == ENTITY_DECL);
			if (decl == NO_DECL && !inSubset) { // SYSTEM "s" or PUBLIC "p" "s"
				publicId = systemId;
				systemId = literal;
			}
			return token(LITERAL, start, literal);
		}
		if (c == '[' && !inSubset && decl == NO_DECL) {
			pos++;
			inSubset = true;
			return token(LBRACKET, start, null);
		}
		if (c == ']' && inSubset && decl == NO_DECL) {
			if (readExternalSubset(""))
				return scanDoctype();
			pos++;
			inSubset = external = false;
			return token(RBRACKET, start, null);
		}
		if (c == '%' && decl == NO_DECL) {
			pos++;
			String name = readName();
			expect(';');
			return token(PE_REF, start, name);
		}
		if (c == '%' && decl == ENTITY_DECL && declStep == 0) {
			pos++;
			requireSpace();
			return token(PERCENT, start, null);
		}
		if (decl == NO_DECL && inSubset) {
			Token markup = scanMarkup(start);
			if (markup != null)
				return markup;
			if (lookingAt("<!ELEMENT")) {
				pos += 9;
				requireSpace();
				decl = ELEMENT_DECL;
				declStep = 1;
				return token(ELEMENT_OPEN, start, readName());
			}
			if (lookingAt("<!ATTLIST")) {
				pos += 9;
				requireSpace();
				decl = ATTLIST_DECL;
				declStep = 0;
				return token(ATTLIST_OPEN, start, readName());
			}
			if (lookingAt("<!ENTITY")) {
				pos += 8;
				requireSpace();
				decl = ENTITY_DECL;
				declStep = 0;
				return token(ENTITY_OPEN, start, null);
			}
			if (lookingAt("<!NOTATION")) {
				pos += 10;
				requireSpace();
				decl = NOTATION_DECL;
				declStep = 0;
				return token(NOTATION_OPEN, start, null);
			}
			throw error("unknown markup declaration");
		}
		if (decl == ATTLIST_DECL)
			return scanAttributeDefinition(start, c);
		if (c == '#')
			throw error("'#' out of place");
		String name = readName();
		if (decl == ENTITY_DECL || decl == NOTATION_DECL) {
			if (declStep++ == 0)
				return token(NAME, start, name);
			if (name.equals("NDATA"))
				return token(NDATA, start, null);
		}
		if (name.equals("SYSTEM"))
			return token(SYSTEM, start, null);
		if (name.equals("PUBLIC"))
			return token(PUBLIC, start, null);
		return token(NAME, start, name);
	}

	/** One item of <!ATTLIST>: the attribute name, its type, its default. */
	private Token scanAttributeDefinition(long start, char c) throws SQLException {
		if (declStep == 1 && c == '(') {
			declStep = 2;
			return token(ENUMERATION, start, readEnumeration());
		}
		if (declStep == 2 && c == '#') {
			pos++;
			String keyword = readName();
			if (keyword.equals("REQUIRED") || keyword.equals("IMPLIED")) {
				declStep = 0;
				return token(keyword.equals("REQUIRED") ? REQUIRED : IMPLIED, start, null);
			}
			if (keyword.equals("FIXED")) {
				declStep = 3;
				return token(FIXED, start, null);
			}
			throw error("unknown default #" + keyword);
		}
		String name = readName();
		if (declStep == 0) {
			declStep = 1;
			return token(NAME, start, name);
		}
		if (declStep == 1) {
			if (name.equals("NOTATION"))
				return token(NOTATION, start, null);
			for (int i = 0; i < TYPE_KEYWORDS.length; i++)
				if (name.equals(TYPE_KEYWORDS[i])) {
					declStep = 2;
					return token(ATTR_TYPE, start, Integer.valueOf(i));
				}
			throw error("unknown attribute type " + name);
		}
		throw error("default value expected, found " + name);
	}

	private Token scanTag() throws SQLException {
		skipSpace();
		long start = offset();
		if (!ensure(1))
			throw error("start tag is not closed");
		char c = peek(0);
		if (c == '>') {
			pos++;
			mode = CONTENT;
			depth++;
			return token(TAG_CLOSE, start, null);
		}
		if (c == '/') {
			expect('/');
			expect('>');
			mode = depth == 0 ? PROLOG : CONTENT;
			return token(EMPTY_CLOSE, start, null);
		}
		String name = readName();
		skipSpace();
		expect('=');
		skipSpace();
		if (!ensure(1) || (peek(0) != '"' && peek(0) != '\''))
			throw error("value of attribute " + name + " must be quoted");
		String value = readLiteral(false);
		if (value.indexOf('<') >= 0)
			throw error("'<' in the value of attribute " + name);
		return token(ATTRIBUTE, start, new String[] { name, normalizeValue(value) });
	}

	private Token scanContent() throws SQLException {
		long start = offset();
		if (!ensure(1))
			throw error("end of input in element content");
		if (peek(0) == '<') {
			if (lookingAt("<![CDATA[")) {
				pos += 9;
				return token(CDATA, start, readUntil("]]>", "CDATA section"));
			}
			Token markup = scanMarkup(start);
			if (markup != null)
				return markup;
			if (lookingAt("</")) {
				pos += 2;
				String name = readEndTag();
				if (--depth == 0)
					mode = PROLOG;
				return token(END_TAG, start, name);
			}
			pos++;
			mode = TAG;
			return token(START_TAG, start, readName());
		}
		text.setLength(0);
		while (ensure(1)) {
			char c = peek(0);
			if (c == '<')
				break;
			if (c == '&') {
				int end = indexOf(';', 64);
				if (end < 0)
					throw error("'&' without ';'");
				String name = new String(buf, pos + 1, end - pos - 1);
				String replacement = resolveReference(name);
				if (replacement == null) {
					if (text.length() > 0)
						break;
					pos = end + 1;
					return token(ENTITY_REF, start, name);
				}
				pos = end + 1;
				if (name.charAt(0) == '#' || isPredefined(name))
					text.append(replacement);
				else
					insert(replacement);
				continue;
			}
			if (c == '\r') {
				pos++;
				if (ensure(1) && peek(0) == '\n')
					pos++;
				text.append('\n');
				continue;
			}
			if (c == ']' && lookingAt("]]>"))
				throw error("']]>' in content");
			text.append(c);
			pos++;
		}
		return token(TEXT, start, text.toString());
	}

	/** A comment or processing instruction, in any mode that allows them; null if none is here. */
	private Token scanMarkup(long start) throws SQLException {
		if (lookingAt("<!--")) {
			pos += 4;
			String comment = readUntil("-->", "comment");
			if (comment.indexOf("--") >= 0)
				throw error("'--' in a comment");
			return token(COMMENT, start, comment);
		}
		if (lookingAt("<?")) {
			pos += 2;
			String target = readName();
			if (target.equalsIgnoreCase("xml"))
				throw error("the XML declaration must come first");
			skipSpace();
			return token(PI, start, new String[] { target, readUntil("?>", "processing instruction") });
		}
		return null;
	}

	/**
	 * Reads the external subset the document type names, in place and followed by after: the system
	 * id is taken from the document's folder, through the session's entity cache, and a text
	 * declaration is dropped (kept for the document type). False if there is none to read: no id,
	 * read already, or the document is no file.
	 */
	private boolean readExternalSubset(String after) throws SQLException {
		XmlSession session = owner instanceof XmlSession ? (XmlSession) owner : null;
		if (systemId == null || session == null || !(session.current instanceof FileStatementBase))
			return false;
		XmlSource subset = session.getCachedEntry((FileStatementBase) session.current, publicId, systemId);
		systemId = null;
		insert(readExternal(subset, true) + after);
		external = true;
		return true;
	}

	/**
	 * The text of an external subset or parsed entity, opened through the entity cache; a leading
	 * text declaration is left out (a subset's is kept for the document type).
	 */
	private String readExternal(XmlSource source, boolean subset) throws SQLException {
		source.open(true, owner.config);
		StringBuffer all = new StringBuffer();
		try {
			char[] chunk = new char[4096];
			for (int n; (n = source.getReader().read(chunk, 0, chunk.length)) > 0;)
				all.append(chunk, 0, n);
		} finally {
			source.release();
		}
		int skip = 0;
		if (all.length() > 5 && all.substring(0, 5).equals("<?xml") && isSpace(all.charAt(5))) {
			PrologLexer lexer = new PrologLexer(all.toString().toCharArray(), 0, all.length());
			lexer.nextToken();
			if (subset)
				textDeclaration = lexer.declaration;
			skip = lexer.getPosition();
		}
		return all.substring(skip);
	}

	/**
	 * Takes the declarations read from the external subset (the last ones of the subset) out of
	 * type's internal subset, which is written back, and gives type the subset's text declaration.
	 */
	void separateExternalSubset(DocumentType type) {
		if (addedSubset)
			type.internalSubset = null;
		for (int i = 0; !addedSubset && i < externalDecls; i++)
			type.internalSubset.remove(type.internalSubset.size() - 1);
		type.declarations = textDeclaration;
	}

	// ---- pieces

	/** version, encoding and standalone of <?xml ...?> (null when absent). */
	private String[] readXmlDeclaration() throws SQLException {
		String[] values = new String[3];
		String[] names = { "version", "encoding", "standalone" };
		int next = 0;
		while (true) {
			skipSpace();
			if (lookingAt("?>")) {
				pos += 2;
				break;
			}
			String name = readName();
			skipSpace();
			expect('=');
			skipSpace();
			String value = readLiteral(false);
			int i = next;
			while (i < names.length && !names[i].equals(name))
				i++;
			if (i == names.length)
				throw error("unexpected '" + name + "' in the XML declaration");
			values[i] = value;
			next = i + 1;
		}
		if (values[0] == null)
			throw error("the XML declaration has no version");
		return values;
	}

	private String readEndTag() throws SQLException {
		String name = readName();
		skipSpace();
		expect('>');
		return name;
	}

	/** An element's content model up to its '>', white space dropped. */
	private String readContentSpec() throws SQLException {
		text.setLength(0);
		while (true) {
			if (!ensure(1))
				throw error("element declaration is not closed");
			char c = peek(0);
			if (c == '>')
				break;
			if (!isSpace(c))
				text.append(c);
			pos++;
		}
		if (text.length() == 0)
			throw error("element declaration has no content model");
		return text.toString();
	}

	private String[] readEnumeration() throws SQLException {
		expect('(');
		StringBuffer all = new StringBuffer();
		while (true) {
			if (!ensure(1))
				throw error("enumeration is not closed");
			char c = peek(0);
			pos++;
			if (c == ')')
				break;
			if (!isSpace(c))
				all.append(c);
		}
		String[] values = all.toString().split("\\|", -1);
		for (int i = 0; i < values.length; i++)
			if (values[i].length() == 0)
				throw error("empty value in an enumeration");
		return values;
	}

	/**
	 * A quoted literal; in an entity value the character references are replaced (general entity
	 * references stay, to be read when the entity is used).
	 */
	private String readLiteral(boolean entityValue) throws SQLException {
		char quote = peek(0);
		pos++;
		text.setLength(0);
		while (true) {
			if (!ensure(1))
				throw error("literal is not closed");
			char c = peek(0);
			pos++;
			if (c == quote)
				break;
			if (entityValue && c == '&' && ensure(2) && peek(0) == '#') {
				int end = indexOf(';', 16);
				if (end < 0)
					throw error("'&#' without ';'");
				String ref = new String(buf, pos, end - pos);
				text.append(resolveReference(ref));
				pos = end + 1;
				continue;
			}
			text.append(c);
		}
		return text.toString();
	}

	private String readUntil(String end, String what) throws SQLException {
		StringBuffer out = new StringBuffer();
		while (true) {
			if (!ensure(end.length()))
				throw error(what + " is not closed");
			if (lookingAt(end)) {
				pos += end.length();
				return out.toString();
			}
			char c = peek(0);
			pos++;
			if (c == '\r') {
				if (ensure(1) && peek(0) == '\n')
					pos++;
				c = '\n';
			}
			out.append(c);
		}
	}

	private String readName() throws SQLException {
		StringBuffer name = new StringBuffer(16);
		while (ensure(1) && isNameChar(buf[pos], name.length() == 0))
			name.append(buf[pos++]);
		if (name.length() == 0)
			throw error("name expected");
		return name.toString();
	}

	/** Text of a character reference (#N, #xH), a predefined or a declared entity; null if unknown. */
	private String resolveReference(String name) throws SQLException {
		if (name.length() == 0)
			throw error("empty reference");
		if (name.charAt(0) == '#') {
			try {
				int code = name.length() > 1 && name.charAt(1) == 'x' ? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1));
				return new String(Character.toChars(code));
			} catch (RuntimeException e) {
				throw error("bad character reference &" + name + ";");
			}
		}
		if (name.equals("lt"))
			return "<";
		if (name.equals("gt"))
			return ">";
		if (name.equals("amp"))
			return "&";
		if (name.equals("apos"))
			return "'";
		if (name.equals("quot"))
			return "\"";
		Object value = entities.getValue(name);
		if (value instanceof XmlSource) { // an external parsed entity, read once
			value = readExternal((XmlSource) value, false);
			entities.put(name, value);
		}
		return (String) value;
	}

	private static boolean isPredefined(String name) {
		return name.equals("lt") || name.equals("gt") || name.equals("amp") || name.equals("apos")
				|| name.equals("quot");
	}

	/** Reads text in place of an entity reference (pos already past it). */
	private void insert(String replacement) throws SQLException {
		expanded += replacement.length();
		if (expanded > MAX_EXPANSION)
			throw error("entity expansion exceeds " + MAX_EXPANSION + " characters");
		int rest = len - pos;
		char[] next = new char[Math.max(buf.length, rest + replacement.length() + 1024)];
		replacement.getChars(0, replacement.length(), next, 0);
		System.arraycopy(buf, pos, next, replacement.length(), rest);
		base += pos - replacement.length();
		buf = next;
		pos = 0;
		len = rest + replacement.length();
	}

	// ---- buffer

	private long offset() {
		return base + pos;
	}

	/** True once n characters from pos are in the buffer; false if the input ends first. */
	private boolean ensure(int n) throws SQLException {
		while (len - pos < n) {
			if (sourceDone || source == null)
				return false;
			if (pos > 0) {
				System.arraycopy(buf, pos, buf, 0, len - pos);
				len -= pos;
				base += pos;
				pos = 0;
			}
			if (len == buf.length) {
				char[] bigger = new char[buf.length * 2];
				System.arraycopy(buf, 0, bigger, 0, len);
				buf = bigger;
			}
			int read = source.read(buf, len, buf.length - len);
			if (read <= 0)
				sourceDone = true;
			else
				len += read;
		}
		return true;
	}

	private char peek(int i) {
		return buf[pos + i];
	}

	private boolean lookingAt(String s) throws SQLException {
		if (!ensure(s.length()))
			return false;
		for (int i = 0; i < s.length(); i++)
			if (buf[pos + i] != s.charAt(i))
				return false;
		return true;
	}

	/** Buffer index of c within max characters from pos, or -1. */
	private int indexOf(char c, int max) throws SQLException {
		for (int i = 1; i < max && ensure(i + 1); i++)
			if (buf[pos + i] == c)
				return pos + i;
		return -1;
	}

	private void skipSpace() throws SQLException {
		while (ensure(1) && isSpace(buf[pos]))
			pos++;
	}

	private void requireSpace() throws SQLException {
		if (!ensure(1) || !isSpace(buf[pos]))
			throw error("white space expected");
		skipSpace();
	}

	private void expect(char c) throws SQLException {
		if (!ensure(1) || buf[pos] != c)
			throw error("'" + c + "' expected");
		pos++;
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	private static boolean isNameChar(char c, boolean first) {
		if (Character.isLetter(c) || c == '_' || c == ':')
			return true;
		return !first && (Character.isDigit(c) || c == '-' || c == '.' || c == 0xB7);
	}

	private Token token(int symbol, long start, Object value) {
		return new Token(symbol, start, offset(), value);
	}

	private SQLException error(String message) {
		return SQLState.SQLException("3 XML syntax error at character " + offset() + ": " + message, 0xc0302);
	}
}
