/*
 * Collects the attributes and children of a schema component with type code 30 as the schema
 * reader calls setFacetValue, setFacetIntValue and addChild on it. Most string facets are stored
 * as given. The target namespace is checked against the parent's, and facet 36 goes through
 * resolveQName. Children of thirteen accepted kinds are kept in arrival order in one list. All
 * state is transient and is written and read by hand through writeObject and readObject in one
 * fixed order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ElementDecl2 extends SchemaComponent {

    protected transient boolean nillable;
    protected transient int blockFlags;
    protected transient String defaultValue;
    protected transient String fixedValue;
    protected transient boolean abstractFlag;
    protected transient int finalFlags;
    protected transient String typeName;
    transient boolean hasDefaultNamespace;
    private transient String targetNamespace;
    protected transient String formName;
    protected transient String idName;
    protected transient ObjectArrayList children;

    protected ElementDecl2(ElementDecl2 parent) throws XmlException {
        super(parent, 30);
    }

    protected void setFacetValue(int facetName, String value) throws XmlException {
        switch (facetName) {
            case 2:
                this.typeName = value;
                break;
            case 26:
                this.fixedValue = value;
                break;
            case 7:
                // A nested declaration may leave the namespace null, which sets
                // hasDefaultNamespace and stores null, or may give the empty string. Any other
                // value must equal the parent's target namespace: with parent "ns", the value
                // "other" throws err:XQST0058 and "ns" is accepted. A top-level declaration turns
                // null into the empty string.
                if (parent != null) {
                    if (value == null) {
                        hasDefaultNamespace = true;
                    }
                    // a non-empty value must agree with the parent's target namespace
                    if (value != null && value.length() > 0) {
                        if (!value.equals(parent.targetNamespace)) {
                            throw new XmlException(787202, "err:XQST0058", "value should be " + parent.targetNamespace + ", but met " + value);
                        }
                    }
                } else if (value == null) {
                    value = "";
                }
                this.targetNamespace = value;
                break;
            case 31:
                this.idName = value;
                break;
            case 39:
                this.formName = value;
                break;
            case 36:
                this.defaultValue = resolveQName(value);
                break;
        }
    }

    /**
     * valueIndex 1 switches the two boolean flags on, and any other index leaves them false. The
     * final and block settings keep the index itself. Facet names not listed are ignored.
     */
    protected void setFacetIntValue(int facetName, int valueIndex) throws XmlException {
        switch (facetName) {
            case 37:
                this.abstractFlag = valueIndex == 1;
                break;
            case 34:
                this.nillable = valueIndex == 1;
                break;
            case 38:
                this.finalFlags = valueIndex;
                break;
            case 35:
                this.blockFlags = valueIndex;
                break;
        }
    }

    protected void addChild(SchemaComponent component) throws XmlException {
        switch (component.componentType) {
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 22:
            case 23:
            case 26:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                // The list is created on the first accepted child, so children stays null for a
                // declaration with none. Repeats of the same kind are allowed.
                if (children == null) {
                    children = new ObjectArrayList();
                }
                children.add(component);
                break;
            default:
                throw new XmlException(787202, "3", getLexicalForm() + " doesn't allow sub " + component.getLexicalForm());
        }
    }

    /**
     * The writes must match readFields exactly in order, because the stream carries no field
     * names. A new field has to go in at the same position in both methods.
     */
    private synchronized void writeFields(ObjectOutputStream out) throws IOException {
        out.writeBoolean(nillable);
        out.writeInt(blockFlags);
        XmlUtil.writeString(out, defaultValue);
        XmlUtil.writeString(out, fixedValue);
        out.writeBoolean(abstractFlag);
        out.writeInt(finalFlags);
        XmlUtil.writeString(out, typeName);
        out.writeBoolean(hasDefaultNamespace);
        XmlUtil.writeString(out, targetNamespace);
        XmlUtil.writeString(out, formName);
        XmlUtil.writeString(out, idName);
        out.writeObject(children);
    }

    private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
        nillable = in.readBoolean();
        blockFlags = in.readInt();
        defaultValue = XmlUtil.readString(in);
        fixedValue = XmlUtil.readString(in);
        abstractFlag = in.readBoolean();
        finalFlags = in.readInt();
        typeName = XmlUtil.readString(in);
        hasDefaultNamespace = in.readBoolean();
        targetNamespace = XmlUtil.readString(in);
        formName = XmlUtil.readString(in);
        idName = XmlUtil.readString(in);
        children = (ObjectArrayList) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        writeFields(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readFields(in);
    }
    
}
