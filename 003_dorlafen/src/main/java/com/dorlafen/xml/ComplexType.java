/*
 * Holds one schema component, built with type code 4 by default or with a code passed in, and
 * checks the children that the schema reader hands it. Facet 2 is kept as a plain string and every
 * other facet name is ignored. addChild accepts kinds 5, 23 and 27, each at most once, and kinds 5
 * and 27 exclude one another. It throws code 787202 with reason "1" for a repeat or a clash, and
 * with reason "3" for any other kind.
 */
package com.dorlafen.xml;

class ComplexType extends SchemaComponent {

    protected String simpleContentValue;

    protected AttlistDecl particle;
    protected AttributeWildcard2 attributeWildcard;
    protected ElementDecl simpleContent;

    protected ComplexType(ElementDecl2 parent) throws XmlException {
        super(parent, 4);
    }

    /** xs:complexContent (6) takes the same children (ComplexContentDecl). */
    protected ComplexType(ElementDecl2 parent, int typeCode) throws XmlException {
        super(parent, typeCode);
    }

    protected void setFacetValue(int facetName, String value) throws XmlException {
        switch (facetName) {
            case 2:
                this.simpleContentValue = value;
                break;
        }
    }

    /**
     * Each case checks for a repeat before it checks for a clash, so a second kind 5 reports "more
     * than one" whatever else is present. The field is set only after all checks pass, so a failed
     * add leaves the component unchanged.
     */
    protected void addChild(SchemaComponent component) throws XmlException {
        switch (component.componentType) {
            case 5:
                if (simpleContent != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow more than one " + component.getLexicalForm());
                }
                if (attributeWildcard != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow coexistence of " + component.getLexicalForm() + " and " + attributeWildcard.getLexicalForm());
                }
                simpleContent = (ElementDecl) component;
                break;
            case 23:
                if (particle != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow more than one " + component.getLexicalForm());
                }
                particle = (AttlistDecl) component;
                break;
            case 27:
                if (attributeWildcard != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow more than one " + component.getLexicalForm());
                }
                if (simpleContent != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow coexistence of " + component.getLexicalForm() + " and " + simpleContent.getLexicalForm());
                }
                attributeWildcard = (AttributeWildcard2) component;
                break;
            default:
                throw new XmlException(787202, "3", getLexicalForm() + " doesn't allow sub " + component.getLexicalForm());
        }
    }
}
