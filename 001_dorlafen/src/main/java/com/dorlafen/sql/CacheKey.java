/*
 * Carries one column descriptor, a flags value and an arbitrary value as a RowAccessor key.
 * Equality and hashing both come from the text that ColumnMetrics.appendTo writes for the
 * descriptor, so flags and value never affect either. getInt derives a size from the flags and
 * falls back to the value. writeFields and readFields handle descriptor, flags and value in the
 * same order.
 */
package com.dorlafen.sql;

import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public final class CacheKey implements RowAccessor, Serializable {
    private ColumnSource descriptor = null;
    private Object value = null;
    private int flags;
    public ColumnSource getDescriptor(){
        return descriptor;
    }

    public void setDescriptor(ColumnSource descriptor) {
        this.descriptor = descriptor;
    }

    public CacheKey(ColumnSource descriptor, int flags, Object value) {
        this.descriptor = descriptor;
        this.flags = flags;
        this.setValue(value);
    }
    public void setValue(Object value)
    {
      this.value = value;

    }
    /**
     * Both arguments are ignored; the stored value is returned as is.
     */
    public Object getValue(int t_index, String offsetBuffer) throws SQLException {

        return this.value;
    }

    public int getInt(int t_index) throws SQLException {
        // A negative size from the flags sends the computation to sizeOfValue with the stored
        // value and t_index instead.
        int result = ColumnMetrics.sizeOfType(flags);
        if (result < 0) {
            result = ColumnMetrics.sizeOfValue(this.value, t_index);
        }
        return result;
    }

    public Object clone() {
        // The copy shares the descriptor, while the value goes through ValueConverter.copy.
        return new CacheKey(descriptor, flags, ValueConverter.copy(value));
    }

    public String toString() {
        return descriptor.toString();
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        return ColumnMetrics.appendTo(buffer, this.descriptor);
    }

    public int hashCode() {
        return this.appendTo(new StringBuffer()).toString().hashCode();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof RowAccessor) {
            // Any RowAccessor whose rendered descriptor text matches counts as equal, which is the
            // same text that hashCode hashes.
            return this.appendTo(new StringBuffer()).toString().equals(((RowAccessor)other).appendTo(new StringBuffer()).toString());
        } else {
            return false;
        }
    }

    public int size() {
        return this.flags;
    }

    private void writeFields(ObjectOutputStream stream) throws IOException {
        stream.writeObject(this.descriptor);
        stream.writeInt(this.flags);
        stream.writeObject(this.value);
    }

    private void readFields(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        this.descriptor = (ColumnSource)stream.readObject();
        this.flags = stream.readInt();
        this.value = stream.readObject();
    }
}
