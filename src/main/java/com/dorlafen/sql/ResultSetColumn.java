package com.dorlafen.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A column taken from a result set (a table created from a query, or an imported result): its
 * type with the size hints the source reported (hints[0] width or precision, hints[1] scale) and
 * the index of the source column. It is serialized into the header of a text table's binary
 * form with the rest of the column list.
 */
public class ResultSetColumn extends DataType {

    private static final long serialVersionUID = 1L;

    private int baseIndex = -1;

    private int[] sizeHints;

    public ResultSetColumn(int type, int precision, int scale, String typeName) {
        super(type, precision, scale, typeName);
    }

    public void setName(String name) {
        setColumnName(name);
    }

    public int getBaseIndex() {
        return baseIndex;
    }

    public void setBaseIndex(int baseIndex) {
        this.baseIndex = baseIndex;
    }

    /** {width or precision, scale} as the source reported them, or null. */
    public int[] getSizeHints() {
        return sizeHints;
    }

    public void setSizeHints(int[] sizeHints) {
        this.sizeHints = sizeHints;
    }

    /*
     * Column itself is not Serializable, so its state would come back as the defaults: the type,
     * sizes, flags and default (when it can be serialized) are written here after this class's own
     * fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(getIndex());
        out.writeInt(getSqlType());
        out.writeInt(getPrecision());
        out.writeInt(getScale());
        out.writeInt(getDisplaySize());
        out.writeInt(getNullable());
        out.writeBoolean(isAutoIncrement());
        out.writeBoolean(isReadOnly());
        out.writeBoolean(isCaseSensitive());
        Object def = getValue();
        boolean hasDefault = hasDefaultValue() && (def == null || def instanceof Serializable);
        out.writeBoolean(hasDefault);
        if (hasDefault)
            out.writeObject(def);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        setIndex(in.readInt());
        setSqlType(in.readInt());
        setPrecision(in.readInt());
        setScale(in.readInt());
        setDisplaySize(in.readInt());
        setNullable(in.readInt());
        setAutoIncrement(in.readBoolean());
        setReadOnly(in.readBoolean());
        setCaseSensitive(in.readBoolean());
        if (in.readBoolean()) {
            Object def = in.readObject();
            int nullable = getNullable();
            setDefaultValue(def);
            setNullable(nullable);
        }
    }
}
