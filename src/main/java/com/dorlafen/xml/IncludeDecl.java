package com.dorlafen.xml;

/**
 * Schema component of type 32, xs:include: the location of a schema of the same target
 * namespace (property 44). SchemaReader reads that schema, when it can find it, as a schema whose
 * parent is the including one, and keeps it here.
 */
class IncludeDecl extends SchemaComponent {

	protected transient String			id;

	protected transient String			schemaLocation;

	protected transient AttlistDecl		annotation;

	protected transient ElementDecl2	schema;

	protected IncludeDecl(ElementDecl2 including) throws XmlException {
		super(including, 32);
	}

	protected void setStringProperty(int property, String value) throws XmlException {
		switch (property) {
		case 2:
			this.id = value;
			break;
		case 44:
			this.schemaLocation = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		if (child.typeCode != 23)
			throw notAllowed(child);
		annotation = (AttlistDecl) onlyOne(annotation, child);
	}
}
