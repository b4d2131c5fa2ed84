package com.dorlafen.xml;

/**
 * Schema component of type 6, xs:complexContent: one restriction (27) or extension (5) as
 * ComplexType keeps them, and the mixed flag (property 14).
 */
class ComplexContentDecl extends ComplexType {

	protected transient boolean	mixed;

	protected ComplexContentDecl(ElementDecl2 schema) throws XmlException {
		super(schema, 6);
	}

	protected void setFacetValue(int property, String value) throws XmlException {
		if (property == 14)
			this.mixed = SchemaValues.parseBoolean(value);
		else
			super.setFacetValue(property, value);
	}
}
