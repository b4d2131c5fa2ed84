package com.dorlafen.xml;

/**
 * Schema component of type 17, xs:keyref: an identity constraint (selector, fields) that also
 * names the key it refers to (property 24, refer), resolved like the other QNames.
 */
class KeyRefDecl extends IdentityConstraint {

	protected transient String	refer;

	protected KeyRefDecl(ElementDecl2 schema) throws XmlException {
		super(schema, 17);
	}

	protected void setFacetValue(int property, String value) throws XmlException {
		if (property == 24)
			this.refer = resolveQName(value);
		else
			super.setFacetValue(property, value);
	}
}
