/*
 * Holds a schema component with type code 16 by default, or with a code passed in, and the schema
 * reader fills it through setFacetValue and addChild. Facets 2 and 5 are stored as given, facet 6
 * goes through resolveQName, and other facets are ignored. It accepts one kind 18 child into
 * selector, any number of kind 19 children into fields and one kind 23 child into annotation, and
 * rejects every other kind. writeFields and readFields move the transient state in one matching
 * order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class IdentityConstraint extends SchemaComponent {

    protected transient String name;
    protected transient String refName;
    protected transient String refNamespace;

    transient AttlistDecl annotation;
    transient Selector selector;
    transient ObjectArrayList fields;

    protected IdentityConstraint(ElementDecl2 parent) throws XmlException {
        super(parent, 16);
    }

    /** xs:keyref (17) has the same shape (KeyRefDecl). */
    protected IdentityConstraint(ElementDecl2 parent, int typeCode) throws XmlException {
        super(parent, typeCode);
    }

    protected void setFacetValue(int facetName, String value) throws XmlException {
        switch (facetName) {
            case 2:
                this.name = value;
                break;
            case 5:
                this.refName = value;
                break;
            case 6:
                this.refNamespace = resolveQName(value);
                break;
        }
    }

    /**
     * The error messages include refName, which prints as "null" when facet 5 has not been set
     * yet, because string concatenation renders null that way.
     */
    protected void addChild(SchemaComponent component) throws XmlException {
        switch (component.componentType) {
            case 18:
                if (selector != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow more than one " + component.getLexicalForm());
                }
                selector = (Selector) component;
                break;
            case 19:
                // fields is created on the first kind 19 child and keeps those children in arrival
                // order, duplicates included, so it stays null when none are added.
                if (fields == null){
                    fields = new ObjectArrayList();
                }
                fields.add(component);
                break;
            case 23:
                if (annotation != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " " + refName + " doesn't allow more than one " + component.getLexicalForm());
                }
                annotation = (AttlistDecl) component;
                break;
            default:
                throw new XmlException(787202, "3", getLexicalForm() + " " + refName + " doesn't allow sub " + component.getLexicalForm());
        }
    }

    /**
     * The order must match readFields, because the values are read back by position.
     */
    private synchronized void writeFields(ObjectOutputStream out) throws IOException {
        XmlUtil.writeString(out, name);
        XmlUtil.writeString(out, refName);
        XmlUtil.writeString(out, refNamespace);
        out.writeObject(annotation);
        out.writeObject(selector);
        out.writeObject(fields);
    }

    private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
        name = XmlUtil.readString(in);
        refName = XmlUtil.readString(in);
        refNamespace = XmlUtil.readString(in);
        annotation = (AttlistDecl) in.readObject();
        selector = (Selector) in.readObject();
        fields = (ObjectArrayList) in.readObject();
    }
}
