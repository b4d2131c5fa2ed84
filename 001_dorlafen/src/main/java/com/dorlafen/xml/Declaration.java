/*
 * Holds a schema component built with node type 21 that carries a title, a system id, a public id
 * and at most one subset child. String fields arrive by numeric code through setStringField. Child
 * nodes arrive through addSubNode, which accepts only a single node of type 23. The two private
 * stream methods read and write the four fields in one fixed order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class Declaration extends SchemaComponent {
    protected transient String title;
    protected transient String systemId;
    protected transient String publicId;
    transient ElementBase subset;

    protected Declaration(SchemaDecl schema)
            throws QueryException {
        super(schema, 21);
    }

    /**
     * Field code 2 sets the title, 27 the system id and 26 the public id; any other code is
     * ignored without error.
     */
    protected void setStringField(int field, String value)
            throws QueryException {
        switch (field) {
            case 2:
                this.title = value;
                break;
            case 27:
                this.systemId = value;
                break;
            case 26:
                this.publicId = value;
                break;
        }
    }

    /**
     * A second node of type 23 fails with code "1" and the existing subset is kept; a node of any
     * other type fails with code "3".
     */
    protected void addSubNode(SchemaComponent node)
            throws QueryException {
        switch (node.nodeType) {
            case 23:
                if (this.subset != null) {
                    throw new QueryException(2, "1",
                            new StringBuffer().append(getName())
                                    .append(" doesn't allow more than one ").append(node.getName()).toString());
                }
                this.subset = ((ElementBase) node);
                return;
        }
        throw new QueryException(2, "3",
                new StringBuffer().append(getName())
                        .append(" doesn't allow sub ").append(node.getName()).toString());
    }

    /**
     * The fields are written as title, system id, public id, then subset, and deserializeFields
     * must read them back in exactly this order.
     */
    private synchronized void serializeFields(ObjectOutputStream stream)
            throws IOException {
        XmlUtils.writeNullableString(stream, this.title);
        XmlUtils.writeNullableString(stream, this.systemId);
        XmlUtils.writeNullableString(stream, this.publicId);
        stream.writeObject(this.subset);
    }

    private synchronized void deserializeFields(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        this.title = XmlUtils.readNullableString(stream);
        this.systemId = XmlUtils.readNullableString(stream);
        this.publicId = XmlUtils.readNullableString(stream);
        this.subset = ((ElementBase) stream.readObject());
    }
}
