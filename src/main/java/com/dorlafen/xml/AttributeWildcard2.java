package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;

/**
 * Schema component of type 27, xs:restriction: under xs:simpleType the base type, an anonymous
 * base (26) and the facets; under xs:simpleContent/xs:complexContent also the particle, the
 * attributes and the asserts of the derived type. Facets come from SchemaReader by name
 * (enumeration and pattern values pile up in document order, every other facet is allowed once).
 */
class AttributeWildcard2 extends SchemaComponent {

	protected transient String		id;

	protected transient String		base;

	protected transient AttlistDecl	annotation;

	protected transient XsdElement	simpleType;

	protected transient SchemaComponent	openContent;

	protected transient SchemaComponent	particle;

	protected transient XsdAttribute	anyAttribute;

	protected transient ObjectArrayList	attributes;

	protected transient ObjectArrayList	asserts;

	/** facet name to its value; enumeration and pattern to an ObjectArrayList of values */
	protected transient ObjectMap		facets;

	protected AttributeWildcard2(ElementDecl2 schema) throws XmlException {
		super(schema, 27);
	}

	protected void setStringProperty(int property, String value) throws XmlException {
		switch (property) {
		case 2:
			this.id = value;
			break;
		case 16:
			this.base = resolveQName(value);
			break;
		}
	}

	protected void addFacet(String facet, String value) throws XmlException {
		if (facets == null)
			facets = new ObjectMap();
		if (facet.equals("enumeration") || facet.equals("pattern")) {
			ObjectArrayList values = (ObjectArrayList) facets.getValue(facet);
			if (values == null) {
				values = new ObjectArrayList();
				facets.put(facet, values);
			}
			values.add(value);
			return;
		}
		if (facets.getValue(facet) != null)
			throw new XmlException(787202, "1", getName() + " doesn't allow more than one " + facet);
		facets.put(facet, value);
	}

	protected Object getFacet(String facet) {
		return facets == null ? null : facets.getValue(facet);
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.typeCode) {
		case 23:
			annotation = (AttlistDecl) onlyOne(annotation, child);
			break;
		case 26:
			simpleType = (XsdElement) onlyOne(simpleType, child);
			break;
		case 7:
			openContent = onlyOne(openContent, child);
			break;
		case 9:
		case 10:
		case 11:
		case 12:
			particle = onlyOne(particle, child);
			break;
		case 1:
		case 8:
			attributes = addInOrder(attributes, child);
			break;
		case 14:
			anyAttribute = (XsdAttribute) onlyOne(anyAttribute, child);
			break;
		case 21:
			asserts = addInOrder(asserts, child);
			break;
		default:
			throw notAllowed(child);
		}
	}
}
