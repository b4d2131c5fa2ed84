/*
 * Records the settings and children of a schema component with type code 9 as the schema reader
 * calls setFacetValue and addChild. Name, form and target namespace arrive as strings, and the
 * target namespace goes through resolveQName. Facets 18 and 19 are parsed into maxOccurs and
 * minOccurs. Each accepted child goes into its own field once its checks pass. writeFields and
 * readFields move every field in the same order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Schema component of type 9. Content children of kinds 10, 11 and 12 exclude one another, and at
 * most one annotation (23) is allowed.
 */
class ParticleDecl extends SchemaComponent {

    protected transient String name;
    /**
     * Both bounds start at 1, so a particle with neither facet set occurs exactly once, and an
     * explicit facet overwrites only its own bound.
     */
    protected transient int maxOccurs = 1;
    protected transient int minOccurs = 1;
    protected transient String form;
    protected transient String targetNamespace;
    protected transient AttlistDecl annotation;
    protected transient ComplexContent complexContent;
    protected transient ComplexContent simpleContent;
    protected transient ComplexContent attributeGroup;

    protected ParticleDecl(ElementDecl2 parent) throws XmlException {
        super(parent, 9);
    }

    protected void setFacetValue(int facetName, String value) throws XmlException {
        switch (facetName) {
            case 2:
                this.name = value;
                break;
            case 5:
                this.form = value;
                break;
            case 6:
                this.targetNamespace = resolveQName(value);
                break;
            // The value is compared with "unbounded" before it is parsed, so it must be non-null
            // here. A number such as "3" becomes 3, and "-1" is rejected by the parser rather than
            // read as unbounded.
            case 18:
                // -1 stands for "unbounded"
                if (value.equals("unbounded")) {
                    maxOccurs = -1;
                } else {
                    maxOccurs = SchemaValues.parseNonNegativeInt(value);
                }
                break;
            // minOccurs goes through the same parser, so a missing value gives 1, and a negative
            // or non-numeric value throws err:FOAR0002.
            case 19:
                minOccurs = SchemaValues.parseNonNegativeInt(value);
                break;
        }
    }

    protected void addChild(SchemaComponent component) throws XmlException {
        // Each content kind may appear once. Any kind already present among 10, 11 and 12 blocks
        // the other two, so the first content child decides the model.
        switch (component.componentType) {

            // The repeat check comes first, so a second kind 10 reports "more than one" before any
            // clash message. The field is set only after all three checks pass, which leaves the
            // object unchanged when one of them throws.
            case 10:
                if (complexContent != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow more than one " + component.getLexicalForm());
                }
                if (simpleContent != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow coexistence of " + component.getLexicalForm() + " and " + simpleContent.getLexicalForm());
                }
                if (attributeGroup != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow coexistence of " + component.getLexicalForm() + " and " + attributeGroup.getLexicalForm());
                }
                complexContent = (ComplexContent) component;
                break;

            // Kind 23 is checked only against itself, so it can sit beside any one of the content
            // kinds.
            case 23:
                if (annotation != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow more than one " + component.getLexicalForm());
                }
                annotation = (AttlistDecl) component;
                break;

            case 12:
                if (attributeGroup != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow more than one " + component.getLexicalForm());
                }
                if (complexContent != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow coexistence of " + component.getLexicalForm() + " and " + complexContent.getLexicalForm());
                }
                if (simpleContent != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow coexistence of " + component.getLexicalForm() + " and " + simpleContent.getLexicalForm());
                }
                attributeGroup = (ComplexContent) component;
                break;

            case 11:
                if (simpleContent != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow more than one " + component.getLexicalForm());
                }
                if (complexContent != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow coexistence of " + component.getLexicalForm() + " and " + complexContent.getLexicalForm());
                }
                if (attributeGroup != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow coexistence of " + component.getLexicalForm() + " and " + attributeGroup.getLexicalForm());
                }
                simpleContent = (ComplexContent) component;
                break;

            // Any kind other than 10, 11, 12 and 23 is rejected with reason "3" instead of reason
            // "1".
            default:
                throw new XmlException(787202, "3", getLexicalForm() + " doesn't allow sub " + component.getLexicalForm());
        }
    }

    /**
     * The writes must stay in the order readFields reads them. The ints are written raw, so a
     * maxOccurs of -1 comes back unchanged.
     */
    private synchronized void writeFields(ObjectOutputStream out) throws IOException {
        XmlUtil.writeString(out, name);
        out.writeInt(maxOccurs);
        out.writeInt(minOccurs);
        XmlUtil.writeString(out, form);
        XmlUtil.writeString(out, targetNamespace);
        out.writeObject(annotation);
        out.writeObject(complexContent);
        out.writeObject(simpleContent);
        out.writeObject(attributeGroup);
    }

    private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
        name = XmlUtil.readString(in);
        maxOccurs = in.readInt();
        minOccurs = in.readInt();
        form = XmlUtil.readString(in);
        targetNamespace = XmlUtil.readString(in);
        annotation = (AttlistDecl) in.readObject();
        complexContent = (ComplexContent) in.readObject();
        simpleContent = (ComplexContent) in.readObject();
        attributeGroup = (ComplexContent) in.readObject();
    }
}
