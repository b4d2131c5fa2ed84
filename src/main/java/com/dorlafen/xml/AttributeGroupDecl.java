package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

/**
 * Schema component of type 8, xs:attributeGroup: a named group (property 5) or a reference to one
 * (6, a QName); its attributes (1) and nested group references (8) in document order and at most
 * one anyAttribute (14).
 */
class AttributeGroupDecl extends SchemaComponent {

	protected transient String			id;

	protected transient String			name;

	protected transient String			ref;

	protected transient AttlistDecl		annotation;

	protected transient ObjectArrayList	attributes;

	protected transient XsdAttribute	anyAttribute;

	protected AttributeGroupDecl(ElementDecl2 schema) throws XmlException {
		super(schema, 8);
	}

	protected void setStringProperty(int property, String value) throws XmlException {
		switch (property) {
		case 2:
			this.id = value;
			break;
		case 5:
			this.name = value;
			break;
		case 6:
			this.ref = resolveQName(value);
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.typeCode) {
		case 23:
			annotation = (AttlistDecl) onlyOne(annotation, child);
			break;
		case 1:
		case 8:
			attributes = addInOrder(attributes, child);
			break;
		case 14:
			anyAttribute = (XsdAttribute) onlyOne(anyAttribute, child);
			break;
		default:
			throw notAllowed(child);
		}
	}
}
