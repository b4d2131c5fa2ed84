package com.dorlafen.xml;

/**
 * Schema component of type 20, xs:alternative of an element: a test (property 27), the type it
 * selects (8, a QName) or an anonymous simpleType (26) or complexType (3), never both.
 */
class TypeAlternative extends SchemaComponent {

	protected transient String			id;

	protected transient String			test;

	protected transient String			type;

	protected transient String			xpathDefaultNamespace;

	protected transient AttlistDecl		annotation;

	protected transient SchemaComponent	anonymousType;

	protected TypeAlternative(ElementDecl2 schema) throws XmlException {
		super(schema, 20);
	}

	protected void setStringProperty(int property, String value) throws XmlException {
		switch (property) {
		case 2:
			this.id = value;
			break;
		case 8:
			this.type = resolveQName(value);
			break;
		case 26:
			this.xpathDefaultNamespace = value;
			break;
		case 27:
			this.test = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.typeCode) {
		case 23:
			annotation = (AttlistDecl) onlyOne(annotation, child);
			break;
		case 3:
		case 26:
			if (anonymousType != null)
				throw new XmlException(787202, "1", getName() + " doesn't allow coexistence of " + child.getName() + " and " + anonymousType.getName());
			anonymousType = child;
			break;
		default:
			throw notAllowed(child);
		}
	}
}
