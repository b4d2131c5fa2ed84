/*
 * Represents a qualified XML name made of a namespace URI, a prefix and a local name, and serves
 * as a key, a value and a serializable object. A null prefix gives the lexical form "*:local", and
 * an empty prefix gives the local name alone. The three fields travel either through write and the
 * byte-buffer constructor or through Java serialization.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.Container;
import com.dorlafen.global.Keyed;
import com.dorlafen.global.QNameValue;
import com.dorlafen.global.ValueSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class QName2 implements Keyed, Container, Serializable, QNameValue {

    /**
     * The namespace starts as the empty string, and the constructors keep it when given a null
     * URI, so a name built that way reports "".
     */
    private transient String namespaceURI = "";
    private transient String prefix;
    private transient String localName;
    /**
     * -1 marks the hash as not yet computed. Any negative value is treated the same way, so a
     * local name with a negative hash is recomputed on each call, with the same result each time.
     */
    private transient int cachedHash = -1;

    private static final long SERIAL_VERSION = 1L;

    /** The name as a key (Keyed): its lexical form. */
    public String getName() {
        return getLexicalForm();
    }

    public byte getTypeCode() {
        return -95;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getNamespace() {
        return getNamespaceURI();
    }

    /** The key XML declarations of this name are kept under: its lexical form. */
    public String getQualifiedName() {
        return getLexicalForm();
    }

    /** False for a name that matches any prefix (null prefix), whose namespace is open. */
    public boolean hasNamespace() {
        return prefix != null;
    }

    /**
     * A null prefix counts as having a prefix here, because only the empty string returns false.
     */
    public boolean hasPrefix() {
        return !"".equals(prefix);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLocalName() {
        return localName;
    }

    public String getLexicalForm() {
        if (prefix == null) {
            return "*:" + localName;
        }
        if (prefix.length() == 0) {
            return localName;
        }
        return prefix + ":" + localName;
    }

    public final int hashCode() {
        if (cachedHash < 0) {
            cachedHash = localName.hashCode();
        }

        return cachedHash;
    }

    /**
     * A String argument is compared with the lexical form, so the prefix matters there. Two QName2
     * objects compare only local name and namespace, which stays consistent with hashCode, since
     * that uses the local name alone.
     */
    public boolean equals(Object o) {
        if (o instanceof String) {
            return getLexicalForm().equals(o);
        }

        if (o instanceof QName2) {
            QName2 other = (QName2) o;
            return getLocalName().equals(other.getLocalName()) && getNamespaceURI().equals(other.getNamespaceURI());
        } else {
            return false;
        }
    }

    /**
     * With namespace "ns", prefix "p" and local name "item" this prints "{ns}p:item". With an
     * empty namespace it prints the lexical form alone.
     */
    public String toString() {
        if (namespaceURI.length() == 0) {
            return getLexicalForm();
        }
        return "{" + namespaceURI + "}" + getLexicalForm();
    }

    public QName2(String uri, String localPart, String prefix) {
        if (uri != null) {
            this.namespaceURI = uri;
        }
        this.prefix = prefix;
        this.localName = localPart;
    }

    public QName2(String uri, String localPart) {
        this(uri, localPart, "");
    }

    public QName2(String localPart) {
        this(null, localPart, "");
    }

    public QName2(QName2 name) {
        this.namespaceURI = name.getNamespaceURI();
        this.prefix = name.getPrefix();
        this.localName = name.getLocalName();
    }

    /**
     * Reads the namespace, the prefix and the local name in the order that write puts them. write
     * emits a tag byte from getTypeTag first, so the cursor must already be past that byte.
     */
    protected QName2(byte[] buf, ByteCursor cursor) throws SQLException {
        this.namespaceURI = (String) ValueSerializer.readValue(buf, cursor);
        this.prefix = (String) ValueSerializer.readValue(buf, cursor);
        this.localName = (String) ValueSerializer.readValue(buf, cursor);
    }

    public void write(ByteArrayBuffer buffer) throws SQLException {
        buffer.writeByte(getTypeTag());
        ValueSerializer.writeValue(buffer, namespaceURI);
        ValueSerializer.writeValue(buffer, prefix);
        ValueSerializer.writeValue(buffer, localName);
    }

    /**
     * Parses a lexical QName of the form prefix:local; the namespace URI is left unset.
     */
    protected static QName2 parse(String qname) throws XmlException {
        if (qname == null) {
            throw new XmlException(787203, "err:FOCA0002", "QName cannot be a null value");
        }
        String prefix = "";
        String localName = qname;
        int i = qname.indexOf(':');
        if (i > 0) {
            prefix = qname.substring(0, i).intern();
            localName = qname.substring(i + 1);
        } else if (i == 0) {
            throw new XmlException(787203, "err:FOCA0002", "QName" + qname + "has an empty string as prefix");
        }
        return new QName2(null, localName, prefix);
    }

    private void writeFields(ObjectOutputStream out) throws IOException {
        XmlUtil.writeString(out, namespaceURI);
        XmlUtil.writeString(out, prefix);
        XmlUtil.writeString(out, localName);
    }

    private void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
        namespaceURI = XmlUtil.readString(in);
        prefix = XmlUtil.readString(in);
        localName = XmlUtil.readString(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        writeFields(out);
    }

    /**
     * Field initializers do not run when a Serializable object is read back. Without this reset
     * cachedHash would be 0, and hashCode would return 0 instead of the local name's hash.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readFields(in);
        cachedHash = -1;
    }

}
