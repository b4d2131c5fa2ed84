/*
 * Wraps a single XmlNode and exposes it through the ElementNode interface as a one-item sequence
 * with type code 30. List calls such as addItem, insertItem, setItem and clearItems are forwarded
 * to the wrapped node, while getAt, getValue and getRootElement return the node itself. Text
 * output goes through writeTo, which toString calls with null arguments. setDelegate must run
 * before the forwarding calls or writeTo, because each of them dereferences the node.
 */
package com.dorlafen.xml;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.ElementNode;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.Sentinels;
import com.dorlafen.json.ValueUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class DelegatingNode implements ElementNode, Serializable {

    private XmlNode node;

    public byte getTypeCode() {
        return 30;
    }

    public Object getValue() {
        return getDelegate();
    }

    public int getIntValue() {
        return ValueUtils.sizeOf(getValue());
    }

    /**
     * Index 0 is the wrapped node, and any other index, negative ones included, gives
     * Sentinels.EMPTY, so only position 0 holds content.
     */
    public Object getAt(long i) {
        if (i == 0) {
            return getDelegate();
        } else {
            return Sentinels.EMPTY;
        }
    }

    public void addItem(Object item) {
        getDelegate().addValue(item);
    }

    public void insertItem(int i, Object item) {
        getDelegate().insertValueAt(i, item);
    }

    public void clearItems() {
        getDelegate().reset();
    }

    public Object replaceItem(int i, Object item) {
        return getDelegate().replaceValueAt(i, item);
    }

    public void setItem(int i, Object item) {
        getDelegate().setValueAt(i, item);
    }

    public int indexOf(Object item) {
        return getDelegate().removeValue(item);
    }

    public boolean matches(Object item, boolean e) {
        return getDelegate().deepEquals(item, e);
    }

    /** The root element of a document (XmlUtil's name for getDelegate). */
    public XmlNode getRootElement() {
        return getDelegate();
    }

    public XmlNode getDelegate() {
        return node;
    }

    public void setDelegate(XmlNode node) {
        this.node = node;
    }

    /**
     * The SQLException declared by writeTo is turned into an Error that carries its message, so
     * toString throws no checked exception. The null context and the null escaping argument are
     * passed straight to the node.
     */
    public String toString() {
        CharArrayBuffer sb = new CharArrayBuffer();
        try {
            writeTo(null, sb, null);
        } catch (SQLException e) {
            throw new Error(e.getMessage());
        }
        return sb.toString();
    }

    public void writeTo(OutputContext ctx, CharArrayBuffer target, String donotEscape) throws SQLException {
        node.write(ctx, target, donotEscape);
    }

    private synchronized void writeObjectFields(ObjectOutputStream out) throws IOException {
        out.writeObject(node);
    }

    private synchronized void readObjectFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
        node = (XmlNode) in.readObject();
    }
}
