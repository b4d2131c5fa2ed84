package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.storage.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Reads an XML Schema document into its model: one SchemaComponent per xs: element, made under
 * the schema (ElementDecl2) with the element's type code, given its attributes by property code
 * (setStringProperty; the enumerated ones also setIntProperty) and added to its parent component
 * with addChild, which checks what may stand where. The facets of a restriction go to
 * AttributeWildcard2.addFacet. Named top-level types are entered in the symbol table as
 * "{targetNamespace}name" (a second definition is err:XQST0035). An xs:include whose location
 * can be found (relative to the including file) is read as a schema whose parent is the including
 * one: its target namespace must be the same or absent (err:XQST0058); so are xs:redefine and
 * xs:override, while an xs:import is read as a schema of its own. Their named types enter the same
 * symbol table.
 */
class SchemaReader {

	static final String				XSD_NS		= "http://www.w3.org/2001/XMLSchema";

	/** The schema element of each type code (index). */
	private static final String[]	TAGS		= { null, "attribute", "element", "complexType", "simpleContent",
			"extension", "complexContent", "openContent", "attributeGroup", "group", "all", "choice", "sequence", "any",
			"anyAttribute", "unique", "key", "keyref", "selector", "field", "alternative", "assert", "notation",
			"annotation", "appinfo", "documentation", "simpleType", "restriction", "list", "union", "schema",
			"defaultOpenContent", "include", "redefine", "override", "import" };

	/** The attribute of each property code (index). */
	private static final String[]	PROPERTIES	= { null, "default", "id", "fixed", "form", "name", "ref",
			"targetNamespace", "type", "use", "inheritable", "abstract", "block", "final", "mixed",
			"defaultAttributesApply", "base", "mode", "maxOccurs", "minOccurs", "namespace", "notNamespace", "notQName",
			"processContents", "refer", "xpath", "xpathDefaultNamespace", "test", "public", "system", "source",
			"xml:lang", "itemType", "memberTypes", "attributeFormDefault", "blockDefault", "defaultAttributes",
			"elementFormDefault", "finalDefault", "version", "appliesToEmpty", "value", "nillable",
			"substitutionGroup", "schemaLocation" };

	private static final String[]	FACETS		= { "minExclusive", "minInclusive", "maxExclusive", "maxInclusive",
			"totalDigits", "fractionDigits", "length", "minLength", "maxLength", "enumeration", "whiteSpace", "pattern",
			"assertion", "explicitTimezone" };

	private static final String[]	FORMS		= { "unqualified", "qualified" };

	private static final String[]	USES		= { "optional", "required", "prohibited" };

	/** Derivation sets (block, final): one bit per member, #all all of them. */
	private static final String[]	DERIVATIONS	= { "extension", "restriction", "substitution", "list", "union" };

	private final SchemaSymbolTable	symbols;

	private final Session			session;

	/** canonical path of each schema file read, to its schema (FALSE while it is being read) */
	private final ObjectMap			files	= new ObjectMap();

	SchemaReader(Session session) {
		this.session = session;
		this.symbols = new SchemaSymbolTable();
	}

	SchemaSymbolTable getSymbols() {
		return symbols;
	}

	static String tagName(int typeCode) {
		return typeCode > 0 && typeCode < TAGS.length ? "xs:" + TAGS[typeCode] : "schema component " + typeCode;
	}

	/** Reads the schema text; includes are looked up relative to baseDir (none when null). */
	ElementDecl2 read(String text, File baseDir) throws SQLException, XmlException {
		return read(XmlUtil.parseDocument(text, session).getRootElement(), null, null, baseDir);
	}

	ElementDecl2 read(File file) throws SQLException, XmlException, IOException {
		files.put(file.getCanonicalPath(), Boolean.FALSE);
		return read(file, null, null);
	}

	private ElementDecl2 read(File file, ElementDecl2 including, String includingNamespace) throws SQLException, XmlException, IOException {
		InputStream in = new FileInputStream(file);
		try {
			return read(XmlUtil.parseInputStream(in, session).getRootElement(), including, includingNamespace, file.getAbsoluteFile().getParentFile());
		} finally {
			in.close();
		}
	}

	private ElementDecl2 read(XmlNode root, ElementDecl2 including, String includingNamespace, File baseDir) throws SQLException, XmlException {
		ObjectMap scope = declarations(root, null);
		if (!XSD_NS.equals(namespaceOf(root.getLocalName(), scope)) || !localPart(root.getLocalName()).equals("schema"))
			throw new XmlException(787202, "3", root.getLocalName() + " is not an xs:schema");
		ElementDecl2 schema = new ElementDecl2(including);
		declareAll(schema, scope);
		String tns = attribute(root, "targetNamespace");
		schema.setStringProperty(7, tns);
		// without the attribute an included schema takes the including one's namespace
		if (tns == null)
			tns = includingNamespace == null ? "" : includingNamespace;
		setProperties(schema, root);
		for (int i = 0; i < root.getIntValue(); i++) {
			Object child = root.fetchValue(i);
			if (child instanceof XmlNode)
				schema.addChild(build((XmlNode) child, schema, null, scope, tns, baseDir));
		}
		return schema;
	}

	/**
	 * The component of one schema element and, below it, of its children. parent is the component
	 * the element stands in (null directly under the schema).
	 */
	private SchemaComponent build(XmlNode node, ElementDecl2 schema, SchemaComponent parent, ObjectMap outer,
			String tns, File baseDir) throws SQLException, XmlException {
		ObjectMap scope = declarations(node, outer);
		String name = node.getLocalName();
		String local = localPart(name);
		if (!XSD_NS.equals(namespaceOf(name, scope)))
			throw new XmlException(787202, "3", (parent == null ? "xs:schema" : parent.getName()) + " doesn't allow sub " + name);
		int code = indexOf(TAGS, local);
		if (code < 0)
			throw new XmlException(787202, "3", (parent == null ? "xs:schema" : parent.getName()) + " doesn't allow sub " + name);
		SchemaComponent component = create(code, schema);
		declareAll(component, scope);
		setProperties(component, node);
		if (parent == null && (code == 3 || code == 26)) {
			String typeName = attribute(node, "name");
			if (typeName != null)
				symbols.addType("{" + tns + "}" + typeName, component);
		}
		if (code == 24 || code == 25)
			return component; // appinfo and documentation hold any content
		for (int i = 0; i < node.getIntValue(); i++) {
			Object item = node.fetchValue(i);
			if (!(item instanceof XmlNode))
				continue;
			XmlNode child = (XmlNode) item;
			String childName = child.getLocalName();
			if (code == 27 && indexOf(FACETS, localPart(childName)) >= 0
					&& XSD_NS.equals(namespaceOf(childName, declarations(child, scope)))) {
				((AttributeWildcard2) component).addFacet(localPart(childName), attribute(child, "value"));
				continue;
			}
			component.addChild(build(child, schema, component, scope, tns, baseDir));
		}
		if (code >= 32) {
			ElementDecl2 referenced = code == 35 ? readReferenced(attribute(node, "schemaLocation"), null, null, baseDir)
					: readReferenced(attribute(node, "schemaLocation"), schema, tns, baseDir);
			if (code == 32)
				((IncludeDecl) component).schema = referenced;
		}
		return component;
	}

	/**
	 * The schema at location (relative to baseDir), when it can be found: included, redefined and
	 * overridden ones under the referring schema (parent, its namespace), imported ones on their
	 * own. A file is read once per reader (a second reference, also in a cycle, gives the first
	 * result or null while that is still being read).
	 */
	private ElementDecl2 readReferenced(String location, ElementDecl2 parent, String tns, File baseDir) throws SQLException, XmlException {
		if (location == null || baseDir == null)
			return null;
		File file = new File(location);
		if (!file.isAbsolute())
			file = new File(baseDir, location);
		if (!file.isFile())
			return null;
		try {
			String key = file.getCanonicalPath();
			Object known = files.getValue(key);
			if (known != null)
				return known instanceof ElementDecl2 ? (ElementDecl2) known : null;
			files.put(key, Boolean.FALSE); // being read
			ElementDecl2 schema = read(file, parent, tns);
			files.put(key, schema);
			return schema;
		} catch (IOException e) {
			throw new XmlException(787202, "err:XQST0059", "Can't read schema " + file + ": " + e.getMessage());
		}
	}

	private static SchemaComponent create(int code, ElementDecl2 schema) throws XmlException {
		switch (code) {
		case 1:
			return new FtIndexNode(schema);
		case 2:
			return new ElementDeclNode(schema);
		case 3:
			return new ParticleNode(schema);
		case 4:
			return new ComplexType(schema);
		case 5:
			return new ElementDecl(schema);
		case 6:
			return new ComplexContentDecl(schema);
		case 7:
			return new ExtensionNode(schema);
		case 8:
			return new AttributeGroupDecl(schema);
		case 9:
			return new ParticleDecl(schema);
		case 10:
		case 11:
		case 12:
			return new ComplexContent(schema, code);
		case 13:
			return new XsdParticle(schema);
		case 14:
			return new XsdAttribute(schema);
		case 15:
			return new AttributeGroupNode(schema);
		case 16:
			return new IdentityConstraint(schema);
		case 17:
			return new KeyRefDecl(schema);
		case 18:
		case 19:
			return new Selector(schema, code);
		case 20:
			return new TypeAlternative(schema);
		case 21:
			return new DocumentTypeNode(schema);
		case 22:
			return new WildcardDecl(schema);
		case 23:
			return new AttlistDecl(schema);
		case 24:
			return new EnumerationNode(schema);
		case 25:
			return new ListNode(schema);
		case 26:
			return new XsdElement(schema);
		case 27:
			return new AttributeWildcard2(schema);
		case 28:
			return new EntityDecl(schema);
		case 29:
			return new ElementNode(schema);
		case 30:
			return new ElementDecl2(schema);
		case 31:
			return new RestrictionNode(schema);
		case 32:
			return new IncludeDecl(schema);
		case 33:
			return new ElementContainer(schema);
		case 34:
			return new ProcessingInstructionNode(schema);
		default:
			return new AnnotationNode(schema);
		}
	}

	/** Every attribute with a property code; memberTypes and substitutionGroup one QName at a time. */
	private static void setProperties(SchemaComponent component, XmlNode node) throws XmlException {
		ObjectArrayList attributes = attributes(node);
		for (int i = 0; i < attributes.size(); i++) {
			AttributeWildcard attr = (AttributeWildcard) attributes.get(i);
			int property = indexOf(PROPERTIES, attr.getName());
			if (property <= 0 || property == 7 && component.typeCode == 30)
				continue;
			String value = (String) attr.getValue();
			if (property == 33 || property == 43) {
				for (StringTokenizer st = new StringTokenizer(value); st.hasMoreTokens();)
					component.setStringProperty(property, st.nextToken());
				continue;
			}
			component.setStringProperty(property, value);
			switch (property) {
			case 4:
			case 34:
			case 37:
				component.setIntProperty(property, enumIndex(FORMS, attr.getName(), value));
				break;
			case 9:
				component.setIntProperty(property, enumIndex(USES, attr.getName(), value));
				break;
			case 12:
			case 13:
			case 35:
			case 38:
				component.setIntProperty(property, derivationSet(attr.getName(), value));
				break;
			}
		}
	}

	private static int enumIndex(String[] values, String attribute, String value) throws XmlException {
		int index = indexOf(values, value.trim());
		if (index < 0)
			throw new XmlException(787202, "1", "Invalid value \"" + value + "\" of " + attribute);
		return index;
	}

	private static int derivationSet(String attribute, String value) throws XmlException {
		int set = 0;
		for (StringTokenizer st = new StringTokenizer(value); st.hasMoreTokens();) {
			String token = st.nextToken();
			set |= token.equals("#all") ? (1 << DERIVATIONS.length) - 1 : 1 << enumIndex(DERIVATIONS, attribute, token);
		}
		return set;
	}

	private static ObjectArrayList attributes(XmlNode node) {
		ObjectArrayList list = new ObjectArrayList();
		Object attrs = node.getAttributes();
		if (attrs instanceof AttributeWildcard)
			list.add(attrs);
		else if (attrs instanceof ObjectArrayList)
			list.addAll((ObjectArrayList) attrs);
		return list;
	}

	private static String attribute(XmlNode node, String name) {
		ObjectArrayList attributes = attributes(node);
		for (int i = 0; i < attributes.size(); i++) {
			AttributeWildcard attr = (AttributeWildcard) attributes.get(i);
			if (attr.getName().equals(name))
				return (String) attr.getValue();
		}
		return null;
	}

	/** The xmlns declarations of node over those of its ancestors (outer). */
	private static ObjectMap declarations(XmlNode node, ObjectMap outer) {
		ObjectMap scope = null;
		ObjectArrayList attributes = attributes(node);
		for (int i = 0; i < attributes.size(); i++) {
			AttributeWildcard attr = (AttributeWildcard) attributes.get(i);
			String name = attr.getName();
			if (name.equals("xmlns") || name.startsWith("xmlns:")) {
				if (scope == null) {
					scope = new ObjectMap();
					if (outer != null)
						scope.putAll(outer);
				}
				scope.put(name.length() == 5 ? "" : name.substring(6), attr.getValue());
			}
		}
		return scope == null ? outer : scope;
	}

	private static void declareAll(SchemaComponent component, ObjectMap scope) {
		if (scope == null)
			return;
		Object[] prefixes = scope.getKeys();
		for (int i = 0; i < prefixes.length; i++)
			component.declarePrefix((String) prefixes[i], (String) scope.getValue(prefixes[i]));
	}

	private static String namespaceOf(String qname, ObjectMap scope) {
		int colon = qname.indexOf(':');
		Object uri = scope == null ? null : scope.getValue(colon < 0 ? "" : qname.substring(0, colon));
		return (String) uri;
	}

	private static String localPart(String qname) {
		return qname.substring(qname.indexOf(':') + 1);
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++)
			if (names[i] != null && names[i].equals(name))
				return i;
		return -1;
	}
}
