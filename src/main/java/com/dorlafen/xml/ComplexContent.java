package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

/**
 * Model group: schema component of type 10 (xs:all), 11 (xs:choice) or 12 (xs:sequence). Its
 * particles (element 2, group 9, any 13; in choice and sequence also nested choice 11 and
 * sequence 12) are kept in document order; occurrence bounds default to 1, -1 is "unbounded".
 */
class ComplexContent extends SchemaComponent {

	protected transient String			id;

	protected transient int				minOccurs	= 1;

	protected transient int				maxOccurs	= 1;

	protected transient AttlistDecl		annotation;

	protected transient ObjectArrayList	particles;

	protected ComplexContent(ElementDecl2 schema, int typeCode) throws XmlException {
		super(schema, typeCode);
	}

	protected void setStringProperty(int property, String value) throws XmlException {
		switch (property) {
		case 2:
			this.id = value;
			break;
		case 18:
			maxOccurs = value.equals("unbounded") ? -1 : SchemaValues.parseNonNegativeInt(value);
			break;
		case 19:
			minOccurs = SchemaValues.parseNonNegativeInt(value);
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.typeCode) {
		case 23:
			annotation = (AttlistDecl) onlyOne(annotation, child);
			return;
		case 11:
		case 12:
			if (typeCode == 10)
				break;
		case 2:
		case 9:
		case 13:
			particles = addInOrder(particles, child);
			return;
		}
		throw notAllowed(child);
	}
}
