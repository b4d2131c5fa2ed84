package com.dorlafen.xml;

/**
 * Schema component of type 18 (xs:selector) or 19 (xs:field) of an identity constraint: the
 * XPath it names, stored as written.
 */
class Selector extends SchemaComponent {

	protected transient String		id;

	protected transient String		xpath;

	protected transient String		xpathDefaultNamespace;

	protected transient AttlistDecl	annotation;

	protected Selector(ElementDecl2 schema, int typeCode) throws XmlException {
		super(schema, typeCode);
	}

	protected void setStringProperty(int property, String value) throws XmlException {
		switch (property) {
		case 2:
			this.id = value;
			break;
		case 25:
			this.xpath = value;
			break;
		case 26:
			this.xpathDefaultNamespace = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		if (child.typeCode != 23)
			throw notAllowed(child);
		annotation = (AttlistDecl) onlyOne(annotation, child);
	}
}
