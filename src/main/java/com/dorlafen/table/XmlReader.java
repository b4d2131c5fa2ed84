package com.dorlafen.table;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.global.SQLState;
import com.dorlafen.parse.Token;
import com.dorlafen.parser.LrParser;
import com.dorlafen.xml.AttributeDecl;
import com.dorlafen.xml.AttributeWildcard;
import com.dorlafen.xml.CDataSection;
import com.dorlafen.xml.CommentNode;
import com.dorlafen.xml.DocumentType;
import com.dorlafen.xml.ElementNode2;
import com.dorlafen.xml.EntityReferenceNode;
import com.dorlafen.xml.MarkupText;
import com.dorlafen.xml.QName2;
import com.dorlafen.xml.SchemaNode;
import com.dorlafen.xml.XmlDeclaration;
import com.dorlafen.xml.XmlNode;

import java.sql.SQLException;

/**
 * Reduction actions of XmlSession's document grammar (src/main/cup/xml.cup): case N is
 * production N and returns the token of its left-hand side (the id in the comment). The
 * document's parts go to the SchemaNode: declaration (annotation), comments and processing
 * instructions before the document type (documentation), the document type (appinfo), those
 * after it (includes) and those after the root (imports). An element is made by the session
 * (createFrame) once its start tag is complete, added to the open parent and kept open on the
 * session's frame stack until its end tag; namespace declarations of its attributes are in force
 * from its own name to its end tag. <!ELEMENT> and <!ATTLIST> declare the element and its
 * attributes to the session, <!ENTITY> gives an internal entity's text to the scanner (an
 * external parsed one's file, through the session's entity cache).
 */
class XmlReader {

	XmlSession	session;

	SchemaNode	document;

	private static Token token(ObjectStack stack, int index) {
		return (Token) stack.get(index);
	}

	private static Object value(ObjectStack stack, int index) {
		return ((Token) stack.get(index)).value;
	}

	public Token open(int action, LrParser parser, ObjectStack stack, int top) throws SQLException {
		switch (action) {
		case 0: // $START ::= document EOF
		{
			Object result = value(stack, top - 1);
			parser.stop();
			return new Token(0, result);
		}
		case 1: // document ::= prolog element misc_list:m
			document.imports = (ObjectArrayList) value(stack, top);
			return new Token(1, document);
		case 2: // prolog ::= misc_list:m doctype_part
			document.documentation = (ObjectArrayList) value(stack, top - 1);
			return new Token(2, null);
		case 3: // prolog ::= XML_DECL:d misc_list:m doctype_part
		{
			String[] d = (String[]) value(stack, top - 2);
			XmlDeclaration declaration = new XmlDeclaration();
			declaration.version = d[0];
			declaration.encoding = d[1];
			if (d[2] != null)
				declaration.standalone = Boolean.valueOf(d[2].equals("yes"));
			document.annotation = declaration;
			document.documentation = (ObjectArrayList) value(stack, top - 1);
			return new Token(2, null);
		}
		case 4: // misc_list ::=
			return new Token(3, null);
		case 5: // misc_list ::= misc_list:l misc:m
		{
			ObjectArrayList list = (ObjectArrayList) value(stack, top - 1);
			if (list == null)
				list = new ObjectArrayList();
			list.add(value(stack, top));
			return new Token(3, list);
		}
		case 6: // misc ::= COMMENT:c
			return new Token(4, new CommentNode((String) value(stack, top)));
		case 7: // misc ::= PI:p
			return new Token(4, instruction(value(stack, top)));
		case 8: // doctype_part ::=
			return new Token(5, null);
		case 9: // doctype_part ::= doctype:d misc_list:m
			document.appinfo = (DocumentType) value(stack, top - 1);
			document.includes = (ObjectArrayList) value(stack, top);
			return new Token(5, null);
		case 10: // doctype ::= DOCTYPE_OPEN:n external_id_opt:x internal_subset:s DECL_CLOSE
		{
			DocumentType type = new DocumentType();
			type.name = (String) value(stack, top - 3);
			String[] ids = (String[]) value(stack, top - 2);
			// written back as they stand (XmlUtil.writeIds), so kept with their quotes
			if (ids != null)
				type.externalIds = new String[] { ids[0] == null ? null : quote(ids[0]), quote(ids[1]) };
			type.internalSubset = (ObjectArrayList) value(stack, top - 1);
			session.driver.separateExternalSubset(type);
			return new Token(6, type);
		}
		case 11: // external_id ::= SYSTEM LITERAL:s
			return new Token(7, new String[] { null, (String) value(stack, top) });
		case 12: // external_id ::= PUBLIC LITERAL:p LITERAL:s
			return new Token(7, new String[] { (String) value(stack, top - 1), (String) value(stack, top) });
		case 13: // external_id_opt ::=
			return new Token(8, null);
		case 14: // external_id_opt ::= external_id:x
			return new Token(8, value(stack, top));
		case 15: // internal_subset ::=
			return new Token(9, null);
		case 16: // internal_subset ::= LBRACKET markup_decls:l RBRACKET
			return new Token(9, value(stack, top - 1));
		case 17: // markup_decls ::=
			return new Token(10, new ObjectArrayList());
		case 18: // markup_decls ::= markup_decls:l markup_decl:d
		{
			ObjectArrayList list = (ObjectArrayList) value(stack, top - 1);
			list.add(value(stack, top));
			return new Token(10, list);
		}
		case 19: // markup_decl ::= element_decl:d
		case 20: // markup_decl ::= attlist_decl:d
		case 21: // markup_decl ::= entity_decl:d
		case 22: // markup_decl ::= notation_decl:d
			return new Token(11, value(stack, top));
		case 23: // markup_decl ::= COMMENT:c
			return new Token(11, new CommentNode((String) value(stack, top)));
		case 24: // markup_decl ::= PI:p
			return new Token(11, instruction(value(stack, top)));
		case 25: // markup_decl ::= PE_REF:r
			return new Token(11, new MarkupText("%" + value(stack, top) + ";"));
		case 26: // element_decl ::= ELEMENT_OPEN:n CONTENT_SPEC:s DECL_CLOSE
		{
			String name = (String) value(stack, top - 2);
			declaredElement(name);
			return new Token(12, new MarkupText("<!ELEMENT " + name + " " + value(stack, top - 1) + ">"));
		}
		case 27: // attlist_decl ::= ATTLIST_OPEN:n attr_defs:l DECL_CLOSE
		{
			String name = (String) value(stack, top - 2);
			ObjectArrayList defs = (ObjectArrayList) value(stack, top - 1);
			ElementNode2 element = declaredElement(name);
			StringBuffer text = new StringBuffer("<!ATTLIST ").append(name);
			for (int i = 0; i < defs.size(); i++) {
				Object[] def = (Object[]) defs.get(i);
				int mode = ((Integer) def[2]).intValue();
				session.addAttribute(element, new QName2((String) def[0]), def[1], mode, (String) def[3]);
				text.append(' ').append(def[0]).append(' ').append(typeText(def[1]));
				if (mode != 0)
					text.append(' ').append(AttributeDecl.defaultKeywordOf(mode));
				if (def[3] != null)
					text.append(' ').append(quote((String) def[3]));
			}
			return new Token(13, new MarkupText(text.append('>').toString()));
		}
		case 28: // attr_defs ::=
			return new Token(14, new ObjectArrayList());
		case 29: // attr_defs ::= attr_defs:l attr_def:d
		{
			ObjectArrayList list = (ObjectArrayList) value(stack, top - 1);
			list.add(value(stack, top));
			return new Token(14, list);
		}
		case 30: // attr_def ::= NAME:n attr_type:t default_decl:d
		{
			Object[] d = (Object[]) value(stack, top);
			return new Token(15, new Object[] { value(stack, top - 2), value(stack, top - 1), d[0], d[1] });
		}
		case 31: // attr_type ::= ATTR_TYPE:k
			return new Token(16, value(stack, top));
		case 32: // attr_type ::= ENUMERATION:e
			return new Token(16, new Object[] { Integer.valueOf(AttributeDecl.TYPE_ENUM), value(stack, top) });
		case 33: // attr_type ::= NOTATION ENUMERATION:e
			return new Token(16, new Object[] { Integer.valueOf(AttributeDecl.TYPE_NOTATION), value(stack, top) });
		case 34: // default_decl ::= REQUIRED
			return new Token(17, new Object[] { Integer.valueOf(AttributeDecl.DEFAULT_REQUIRED), null });
		case 35: // default_decl ::= IMPLIED
			return new Token(17, new Object[] { Integer.valueOf(AttributeDecl.DEFAULT_IMPLIED), null });
		case 36: // default_decl ::= FIXED LITERAL:v
			return new Token(17, new Object[] { Integer.valueOf(AttributeDecl.DEFAULT_FIXED), value(stack, top) });
		case 37: // default_decl ::= LITERAL:v
			return new Token(17, new Object[] { Integer.valueOf(0), value(stack, top) });
		case 38: // entity_decl ::= ENTITY_OPEN NAME:n entity_def:d DECL_CLOSE
		{
			String name = (String) value(stack, top - 2);
			Object def = value(stack, top - 1);
			if (def instanceof String)
				session.driver.defineEntity(name, (String) def);
			else if (def instanceof String[] && session.current instanceof FileStatementBase)
				session.driver.defineEntity(name, session.getOrCreateDocument((FileStatementBase) session.current,
						name, ((String[]) def)[0], ((String[]) def)[1], 1));
			return new Token(18, new MarkupText("<!ENTITY " + name + " " + entityText(def) + ">"));
		}
		case 39: // entity_decl ::= ENTITY_OPEN PERCENT NAME:n entity_def:d DECL_CLOSE
			return new Token(18, new MarkupText("<!ENTITY % " + value(stack, top - 2) + " "
					+ entityText(value(stack, top - 1)) + ">"));
		case 40: // entity_def ::= LITERAL:v
		case 41: // entity_def ::= external_id:x
			return new Token(19, value(stack, top));
		case 42: // entity_def ::= external_id:x NDATA NAME:n
			return new Token(19, new Object[] { value(stack, top - 2), value(stack, top) });
		case 43: // notation_decl ::= NOTATION_OPEN NAME:n external_id:x DECL_CLOSE
			return new Token(20, new MarkupText("<!NOTATION " + value(stack, top - 2)
					+ externalText((String[]) value(stack, top - 1)) + ">"));
		case 44: // notation_decl ::= NOTATION_OPEN NAME:n PUBLIC LITERAL:p DECL_CLOSE
			return new Token(20, new MarkupText("<!NOTATION " + value(stack, top - 3) + " PUBLIC "
					+ quote((String) value(stack, top - 1)) + ">"));
		case 45: // element ::= start_tag:s EMPTY_CLOSE
			return new Token(21, closeElement((XmlNode) value(stack, top - 1), null));
		case 46: // element ::= start_tag:s TAG_CLOSE content END_TAG:e
			return new Token(21, closeElement((XmlNode) value(stack, top - 3), token(stack, top)));
		case 47: // start_tag ::= START_TAG:n attributes:l
			return new Token(22, openElement(token(stack, top - 1), (ObjectArrayList) value(stack, top)));
		case 48: // attributes ::=
			return new Token(23, null);
		case 49: // attributes ::= attributes:l ATTRIBUTE:a
		{
			ObjectArrayList list = (ObjectArrayList) value(stack, top - 1);
			if (list == null)
				list = new ObjectArrayList(4);
			list.add(value(stack, top));
			return new Token(23, list);
		}
		case 50: // content ::=
		case 51: // content ::= content content_item
			return new Token(24, null);
		case 52: // content_item ::= element
			return new Token(25, null);
		case 53: // content_item ::= TEXT:t
			currentElement().addValue(value(stack, top));
			return new Token(25, null);
		case 54: // content_item ::= CDATA:t
			currentElement().addValue(new CDataSection((String) value(stack, top)));
			return new Token(25, null);
		case 55: // content_item ::= COMMENT:c
			currentElement().addValue(new CommentNode((String) value(stack, top)));
			return new Token(25, null);
		case 56: // content_item ::= PI:p
			currentElement().addValue(instruction(value(stack, top)));
			return new Token(25, null);
		case 57: // content_item ::= ENTITY_REF:r
			currentElement().addValue(new EntityReferenceNode((String) value(stack, top)));
			return new Token(25, null);
		default:
			throw SQLState.SQLException("3 Invalid action number " + action + " found in XML parser.", 0xc0302);
		}
	}

	/**
	 * The start tag is complete: its namespace declarations come into force, the session makes
	 * the element (its attributes, declarations included), which joins its parent and stays open.
	 */
	private XmlNode openElement(Token tag, ObjectArrayList attributes) throws SQLException {
		session.stringPool.pushContext();
		int count = attributes == null ? 0 : attributes.size();
		for (int i = 0; i < count; i++) {
			String[] a = (String[]) attributes.get(i);
			if (a[0].equals("xmlns"))
				session.stringPool.declarePrefix("", a[1]);
			else if (a[0].startsWith("xmlns:"))
				session.stringPool.declarePrefix(a[0].substring(6), a[1]);
		}
		XmlNode parent = session.frameStack.size() == 0 ? null : (XmlNode) session.frameStack.peek();
		XmlNode element = session.createFrame(qualifiedName((String) tag.value), tag);
		for (int i = 0; i < count; i++) {
			String[] a = (String[]) attributes.get(i);
			// Namespace declarations stay on the element too (whatever namespacePrefixes says),
			// so the tree is written back out with them.
			element.addAttributeChecked(new AttributeWildcard(qualifiedName(a[0]), a[1]), false);
		}
		if (parent != null)
			parent.addValue(element);
		session.frameStack.push(element);
		return element;
	}

	/** The end tag (null for <x/>) must name the open element, which is then closed. */
	private XmlNode closeElement(XmlNode element, Token endTag) throws SQLException {
		String name = element.getQName().getLexicalForm();
		if (endTag != null && !name.equals(endTag.value))
			throw SQLState.SQLException("3 XML syntax error at character " + endTag.startOffset + ": end tag "
					+ endTag.value + " does not match start tag " + name, 0xc0302);
		session.frameStack.pop();
		if (element instanceof ContextNode)
			((ContextNode) element).close(endTag == null ? 0L : endTag.endOffset);
		session.flushText();
		return element;
	}

	private XmlNode currentElement() {
		return (XmlNode) session.frameStack.peek();
	}

	/** The declaration of an element the DTD names, made on first use. */
	private ElementNode2 declaredElement(String name) throws SQLException {
		QName2 qname = qualifiedName(name);
		ElementNode2 element = session.findNode(qname);
		if (element == null) {
			element = new ElementNode2(qname);
			session.registerNode(element);
		}
		return element;
	}

	private static QName2 qualifiedName(String name) {
		int colon = name.indexOf(':');
		if (colon < 0)
			return new QName2(name);
		return new QName2(null, name.substring(colon + 1), name.substring(0, colon));
	}

	private static MarkupText instruction(Object pi) {
		String[] p = (String[]) pi;
		return MarkupText.instruction(p[0], p[1]);
	}

	private static String typeText(Object type) {
		if (type instanceof Integer)
			return AttributeDecl.typeNameOf(((Integer) type).intValue());
		Object[] t = (Object[]) type;
		StringBuffer text = new StringBuffer();
		if (((Integer) t[0]).intValue() == AttributeDecl.TYPE_NOTATION)
			text.append("NOTATION ");
		String[] values = (String[]) t[1];
		text.append('(');
		for (int i = 0; i < values.length; i++)
			text.append(i == 0 ? "" : "|").append(values[i]);
		return text.append(')').toString();
	}

	private static String entityText(Object def) {
		if (def instanceof String)
			return quote((String) def);
		if (def instanceof String[])
			return externalText((String[]) def).substring(1);
		Object[] unparsed = (Object[]) def;
		return externalText((String[]) unparsed[0]).substring(1) + " NDATA " + unparsed[1];
	}

	/** " SYSTEM \"s\"" or " PUBLIC \"p\" \"s\"" from {publicId, systemId}. */
	private static String externalText(String[] ids) {
		if (ids[0] == null)
			return " SYSTEM " + quote(ids[1]);
		return " PUBLIC " + quote(ids[0]) + " " + quote(ids[1]);
	}

	private static String quote(String s) {
		return s.indexOf('"') < 0 ? "\"" + s + "\"" : "'" + s + "'";
	}
}
