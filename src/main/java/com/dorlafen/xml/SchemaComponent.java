package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;

import java.io.Serializable;

/**
 * Base of the XML Schema model: one component per schema element, made under its schema
 * (ElementDecl2, type code 30; null for a top-level schema). The type code tells the kind; a
 * parent checks it in addChild. The subclasses name the code typeCode, componentType or nodeType
 * and the property setters setStringProperty, setProperty or setFacetValue (int ones
 * setIntProperty or setFacetIntValue): each name falls through to the next, so a reader calls
 * setStringProperty/setIntProperty whatever name a kind overrides; an unknown property is ignored.
 * QName values are resolved against the prefixes declared on this component, then on its schema,
 * to the "{namespace}local" form SchemaSymbolTable keys by.
 */
abstract class SchemaComponent implements Serializable {

	protected final transient ElementDecl2	parent;

	protected final transient int			typeCode;

	protected final transient int			componentType;

	protected final transient int			nodeType;

	private transient ObjectMap				prefixes;

	private static final long				serialVersionUID	= 1L;

	protected SchemaComponent(ElementDecl2 parent, int typeCode) throws XmlException {
		this.parent = parent;
		this.typeCode = typeCode;
		this.componentType = typeCode;
		this.nodeType = typeCode;
	}

	protected abstract void addChild(SchemaComponent child) throws XmlException;

	/** child for a slot that takes one child: fails ("1") when the slot holds one already. */
	protected SchemaComponent onlyOne(SchemaComponent slot, SchemaComponent child) throws XmlException {
		if (slot != null)
			throw new XmlException(787202, "1", getName() + " doesn't allow more than one " + child.getName());
		return child;
	}

	/** list (made on first use) with child added, in document order. */
	protected static ObjectArrayList addInOrder(ObjectArrayList list, SchemaComponent child) {
		if (list == null)
			list = new ObjectArrayList();
		list.add(child);
		return list;
	}

	/** The error ("3") for a child of a kind this component doesn't take. */
	protected XmlException notAllowed(SchemaComponent child) {
		return new XmlException(787202, "3", getName() + " doesn't allow sub " + child.getName());
	}

	protected void setStringProperty(int property, String value) throws XmlException {
		setProperty(property, value);
	}

	protected void setProperty(int property, String value) throws XmlException {
		setFacetValue(property, value);
	}

	protected void setFacetValue(int property, String value) throws XmlException {
		setTextAttribute(property, value);
	}

	/** The older kinds' name (FtIndexNode) for the string setter, last in the chain. */
	protected void setTextAttribute(int property, String value) throws XmlException {
	}

	protected void setIntProperty(int property, int value) throws XmlException {
		setFacetIntValue(property, value);
	}

	protected void setFacetIntValue(int property, int value) throws XmlException {
		setIntAttribute(property, value);
	}

	protected void setIntAttribute(int property, int value) throws XmlException {
	}

	/** Binds a prefix ("" for the default namespace) for the QNames of this component and below. */
	protected void declarePrefix(String prefix, String uri) {
		if (prefixes == null)
			prefixes = new ObjectMap();
		prefixes.put(prefix, uri);
	}

	private String lookupPrefix(String prefix) {
		for (SchemaComponent c = this; c != null; c = c.parent) {
			Object uri = c.prefixes == null ? null : c.prefixes.getValue(prefix);
			if (uri != null)
				return (String) uri;
			if (c.parent == c)
				break;
		}
		if (prefix.equals("xml"))
			return NamespaceSupport.XML_NAMESPACE_URI;
		return prefix.length() == 0 ? "" : null;
	}

	/** "p:local" to "{uri}local"; an unbound prefix is err:XPST0081. null stays null. */
	protected String resolveQName(String qname) throws XmlException {
		if (qname == null)
			return null;
		qname = qname.trim();
		int colon = qname.indexOf(':');
		String prefix = colon < 0 ? "" : qname.substring(0, colon);
		String uri = lookupPrefix(prefix);
		if (uri == null)
			throw new XmlException(787202, "err:XPST0081", "Prefix " + prefix + " is not bound");
		return "{" + uri + "}" + qname.substring(colon + 1);
	}

	protected String resolveName(String qname) throws XmlException {
		return resolveQName(qname);
	}

	protected String resolve(String qname) throws XmlException {
		return resolveQName(qname);
	}

	protected String normalizeValue(String qname) throws XmlException {
		return resolveQName(qname);
	}

	/** The schema element this kind is read from (SchemaReader's table), as the messages of addChild show it. */
	public String getName() {
		return SchemaReader.tagName(typeCode);
	}

	public String getTypeName() {
		return getName();
	}

	public String getLexicalForm() {
		return getName();
	}

	public String getDisplayName() {
		return getName();
	}
}
