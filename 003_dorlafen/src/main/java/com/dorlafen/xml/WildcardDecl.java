/*
 * Holds a schema component with type code 22, which the schema reader fills through setFacetValue
 * and addChild. Facets 2, 5, 28 and 29 are stored as plain strings, and other facet names are
 * ignored. The only child it accepts is a single kind 23, kept in annotation. writeFields and
 * readFields move the transient fields in one matching order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class WildcardDecl extends SchemaComponent {

    protected transient String name;
    protected transient String form;
    protected transient String namespace;
    protected transient String processContents;
    transient AttlistDecl annotation;

    protected WildcardDecl(ElementDecl2 parent) throws XmlException {
        super(parent, 22);
    }

    protected void setFacetValue(int facetName, String value) throws XmlException {
        switch (facetName) {
            case 2:
                this.name = value;
                break;
            case 5:
                this.form = value;
                break;
            case 28:
                this.namespace = value;
                break;
            case 29:
                this.processContents = value;
                break;
        }
    }

    /**
     * A second kind 23 throws with reason "1" and leaves the first one in place, and any other
     * kind throws with reason "3".
     */
    protected void addChild(SchemaComponent component) throws XmlException {
        switch (component.componentType) {
            case 23:
                if (annotation != null) {
                    throw new XmlException(787202, "1", getLexicalForm() + " doesn't allow more than one " + component.getLexicalForm());
                }
                annotation = (AttlistDecl) component;
                break;
            default:
                throw new XmlException(787202, "3", getLexicalForm() + " doesn't allow sub " + component.getLexicalForm());
        }
    }

    /**
     * The five values must be read back in exactly this order, because the stream has no field
     * names.
     */
    private synchronized void writeFields(ObjectOutputStream out) throws IOException {
        XmlUtil.writeString(out, name);
        XmlUtil.writeString(out, form);
        XmlUtil.writeString(out, namespace);
        XmlUtil.writeString(out, processContents);
        out.writeObject(annotation);
    }

    private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
        name = XmlUtil.readString(in);
        form = XmlUtil.readString(in);
        namespace = XmlUtil.readString(in);
        processContents = XmlUtil.readString(in);
        annotation = (AttlistDecl) in.readObject();
    }
}
