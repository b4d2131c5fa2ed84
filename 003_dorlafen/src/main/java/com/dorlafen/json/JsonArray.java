/*
 * Holds one JSON value, or a list of values, in a single field, and turns a bare value into an
 * AbstractValueList once a second member arrives. The kind byte starts at 34 and is changed by
 * setKind. writeTo passes it to JsonXmlWriter, and a list also takes it as its format mode. add,
 * insertAt, replaceAt, setAt and setValue clear the cached text kept by the base node, so the next
 * rendering shows the edit. The value alone is written to and read from object streams by
 * writeState/readState, and to and from row bytes through ValueSerializer.
 */
package com.dorlafen.json;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.JsonXmlWriter;
import com.dorlafen.global.Keyed;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.SqlRowStore;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class JsonArray extends AbstractNode implements Serializable {
    /**
     * Passed to JsonXmlWriter.writeValue in writeTo. It starts at the same 34 that getTypeCode
     * returns and changes only through setKind.
     */
    private byte kind= 34;
    protected Object value;

    public byte getTypeCode() {
        return 34;
    }

    /**
     * Always records the kind. For 31, 32 or 33 a non-null value is also made a list: a single
     * value becomes a one-element ObjectArrayList, and the list gets the kind as its format mode.
     * Other kinds, or a null value, change only the field, and the cached text is not cleared
     * here.
     */
    public void setKind(byte kind) {
        this.kind= kind;
        switch(kind) {
        case 31:
        case 32:
        case 33:
        {
            if(value!=null) {
                AbstractValueList valueList;
                if(!(value instanceof AbstractValueList)) {
                    valueList= new ObjectArrayList();
                    valueList.add(value);
                    value= valueList;
                } else {
                    valueList= (AbstractValueList) value;
                }
                valueList.setFormatMode(kind);
            }
            break;
        }
        default:
        {
        }
        }
    }

    public String getKey() {
        if(value instanceof Keyed)
            return ((Keyed) value).getName();
        return "";
    }

    public Object getValue() {
        return value;
    }

    public Object getAt(long l) {
        return ValueUtils.getAtIndexOrNull(value, l);
    }

    /**
     * The first value is stored as is. The second wraps both values in an ObjectArrayList with
     * format mode 33, or an object's kind (31, 32): its members are read back as an object's.
     */
    public void add(Object value) {
        if(this.value==null) {
            this.value= value;
        } else {
            AbstractValueList al;
            if(this.value instanceof AbstractValueList) {
                al= (AbstractValueList) this.value;
            } else {
                al= new ObjectArrayList();
                al.add(this.value);
                // For example, with the default kind 34 the new list gets mode 33, while with kind
                // 31 it gets 31.
                al.setFormatMode(kind == 31 || kind == 32 ? kind : (byte) 33);
                this.value= al;
            }
            al.add(value);
        }
        setCachedText(null);
    }

    /**
     * On an empty node the index is ignored and the value is stored as is. Otherwise a single
     * value is first wrapped so that the insert works on a list.
     */
    public void insertAt(int k, Object value) {
        if(this.value==null) {
            this.value= value;
        } else {
            AbstractValueList al;
            if(this.value instanceof AbstractValueList) {
                al= (AbstractValueList) this.value;
            } else {
                al= new ObjectArrayList();
                al.add(this.value);
                // The kind is used unchanged as the format mode here, so the default kind 34 gives
                // the list mode 34.
                al.setFormatMode(kind);
                this.value= al;
            }
            al.insert(k, value);
        }
        setCachedText(null);
    }

    /**
     * Returns the element that was at k. A single value counts as a one-element array, so only
     * index 0 is accepted, and any other index throws with the size from ValueUtils.sizeOf. The
     * cached text is dropped first, even when the call throws.
     */
    public Object replaceAt(int k, Object value) {
        setCachedText(null);
        if(this.value instanceof AbstractValueList)
            return ((AbstractValueList) this.value).set(k, value);
        if(k==0) {
            Object old= this.value;
            this.value= value;
            return old;
        }

        throw new IndexOutOfBoundsException("Index: "+k+", Size: "+ValueUtils.sizeOf(this.value));
    }

    /**
     * Same index rules as replaceAt, but it goes through AbstractValueList.replace and returns
     * nothing. On a null or single value, index 0 simply stores the new value.
     */
    public void setAt(int k, Object value) {
        setCachedText(null);
        if(this.value instanceof AbstractValueList) {
            AbstractValueList al= (AbstractValueList) this.value;
            al.replace(k, value);
        } else if(k==0) {
            this.value= value;
        } else {
            throw new IndexOutOfBoundsException("Index: "+k+", Size: "+ValueUtils.sizeOf(this.value));
        }
    }

    /**
     * Identity is checked first: when o is the whole value, the field is set to null and 0 is
     * returned. In a list, indexOf locates o and its index is returned. -1 means o was not found,
     * and the cached text is then kept.
     */
    public int removeValue(Object o) {
        if(this.value==o) {
            this.value= null;
            setCachedText(null);
            return 0;
        }
        if(this.value instanceof AbstractValueList) {
            AbstractValueList valueList= (AbstractValueList) this.value;
            int k= valueList.indexOf(o);
            if(k>=0) {
                if(valueList.size()==0)
                    this.value= null;
                setCachedText(null);
                return k;
            }
        }
        return -1;
    }

    /**
     * Only a list value is cleared; any other value is left as it is.
     */
    public void clear() {
        if(value==null)
            return;
        if(value instanceof ObjectList) {
            ((ObjectList) value).clear();
            setCachedText(null);
            return;
        }
        // an array read from a file holds its members as a plain list
        if(value instanceof AbstractValueList) {
            ((AbstractValueList) value).clear();
            setCachedText(null);
        }
    }

    /**
     * Replaces whatever is held, list or not, and leaves kind as it is.
     */
    public final void setValue(Object value) {
        this.value= value;
        setCachedText(null);
    }

    public Object clone() {
        // super.clone copies the fields, and the value is then set from ValueConverter.cloneValue
        // instead of the field itself. deepCopy does the same with deepCloneValue.
        JsonArray dbConnection= (JsonArray) super.clone();
        dbConnection.value= ValueConverter.cloneValue(this.value);
        return dbConnection;
    }

    public Object deepCopy() {
        JsonArray dbConnection= (JsonArray) super.clone();
        dbConnection.value= ValueConverter.deepCloneValue(this.value);
        return dbConnection;
    }

    /**
     * Creates a node whose value is the given bytes decoded as "ISO-8859-1".
     *@param data byte[]
     *@throws SQLException
     */
    public JsonArray(byte[] data) throws SQLException {
        this(ValueConverter.toText(data, "ISO-8859-1"));
    }

    /**
     * Unwraps another JsonArray so both share its value. A StringBuffer is turned into a
     * String, so later edits to the buffer do not show here.
     */
    public JsonArray(Object v) {
        if(v instanceof JsonArray)
            v= ((JsonArray) v).value;
        if(v instanceof StringBuffer)
            v= v.toString();
        this.value= v;
    }

    /**
     * The value is written with this node's kind, and then CharArrayBuffer.writeEnd is called for
     * the same name.
     */
    public final void writeTo(OutputContext context,CharArrayBuffer buffer,String name) throws SQLException{
        JsonXmlWriter.writeValue(kind,context,buffer,value,name);
        CharArrayBuffer.writeEnd(context,buffer,name);
    }

    private void writeState(ObjectOutputStream out) throws IOException {
        out.writeObject(value);
    }

    private void readState(ObjectInputStream in) throws IOException, ClassNotFoundException{
        value= in.readObject();
    }

    /**
     * Writes only the value, through ValueSerializer. loadRowFromBytes reads it back with the
     * matching readValue and returns this node.
     */
    public void loadRow(ByteArrayBuffer out,ValueHandler io) throws SQLException {
        ValueSerializer.writeValue(out, value, io);
    }

    public SqlRowStore loadRowFromBytes(byte[] data,ByteCursor pos,ValueHandler memory) throws SQLException{
        value= ValueSerializer.readValue(data, pos, memory);
        return this;
    }

    public boolean matches(Object obj,boolean caseInsens) {

        // The held value is compared deeply with obj, and caseInsens is passed on unchanged.
        return ValueUtils.deepEquals(getValue(),obj,caseInsens);

    }

    private static final long SERIAL_VERSION = 1L;
}
