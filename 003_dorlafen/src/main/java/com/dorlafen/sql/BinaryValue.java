package com.dorlafen.sql;

import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Copyable;
import com.dorlafen.global.Sentinels;

public class BinaryValue
        implements Copyable {

    //---------------------------------------------------------------------
    // Parametric values.
    //---------------------------------------------------------------------

    private byte[] bytes;

    /**
     * The locator for the binary value; cleared whenever the bytes are
     * replaced.
     */
    public transient LongCounter locator;

    /**
     * Attributes for the stored object.
     */
    public transient AlterTableSpec attributes;

    //---------------------------------------------------------------------
    // Value dereferencing.
    //---------------------------------------------------------------------

    /**
     * Return this BinaryValue's byte[] value.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Return its "raw" value: If the argument is a BinaryValue, return its
     * byte array. Caution, please! Returns the byte array, not a copy, so if
     * anyone modifies the byte array they modify the BinaryValue without
     * clearing its locator.
     */
    public static byte[] toBytes(Object value)
    {
        if (value instanceof BinaryValue)
        {
            return ((BinaryValue) value).bytes;
        }

        // force cast to be byte[]
        return (byte []) value;
    }

    //---------------------------------------------------------------------
    // Value updating.
    //---------------------------------------------------------------------

    /**
     * Copy a new value, either a BinaryValue or a byte[], into the receiver.
     */
    public void setValue(Object newValue)
    {
        if (newValue instanceof BinaryValue)
        {
            copyFrom((BinaryValue) newValue);
        } else {
            setBytes((byte []) newValue);
        }
    }

    /**
     * Copy a new BinaryValue's value into the receiver.
     */
    public void copyFrom(BinaryValue newValue)
    {
        if (newValue == null) {
            bytes = null;
            locator = null;
            attributes = null;
        } else {
            // setBytes clears locator and attributes, so they are copied only after it. Reversing
            // the order would lose them.
            setBytes(newValue.bytes);
            locator = newValue.locator;
            attributes = newValue.attributes;
            // The attribute map is cloned so setAttribute on this value leaves the source's map
            // alone. The locator is still shared.
            if (attributes != null) {
                attributes = (AlterTableSpec) attributes.clone();
            }
        }
    }

    /**
     * Copy a new byte[] value into the receiver. If the argument is null
     * then the receiver value is null. Clears the locator and other attributes.
     */
    public void setBytes(byte[] newValue)
    {
        if (newValue == null)
        {
            bytes = null;
            locator = null;
            attributes = null;
        } else {
            setBytesRange(newValue, 0, newValue.length);
        }
    }

    public void truncate(int newLength)
    {
        // A non-positive length gives the empty sentinel. A length at or above the current length
        // changes nothing. A positive length needs bytes to be non-null.
        if (newLength <= 0)
            setBytesRange(bytes, 0, 0);
        else if (newLength < bytes.length)
            setBytesRange(bytes, 0, newLength);
    }

    /**
     * Copy a portion of a byte array to the BinaryValue's value.
     * Clears the locator and other attributes.
     */
    public void setBytesRange(byte[] newValue, int offset, int length)
    {
        // A zero length reuses the shared empty array instead of allocating.
        if (length == 0)
        {
            bytes = Sentinels.EMPTY_BYTES;
        } else {
            // The existing array is reused only when the length matches. A caller still holding it
            // from getBytes sees it overwritten.
            if (bytes == null || bytes.length != length) {
                bytes = new byte[length];
            }
            System.arraycopy(newValue, offset, bytes, 0, length);
        }

        locator = null;
        attributes = null;
    }

    //---------------------------------------------------------------------
    // Value attributes.
    //---------------------------------------------------------------------

    /**
     * Set an attribute on the BinaryValue, creating the attribute map when
     * it is missing.
     */
    public void setAttribute(int id, Object newValue)
    {
        if (attributes == null) {
            attributes = new AlterTableSpec();
        }
        attributes.put(id, newValue);
    }

    //---------------------------------------------------------------------
    // Constructors.
    //---------------------------------------------------------------------

    public BinaryValue(int length)
    {
        // A length of zero or less leaves bytes null, not empty.
        if (length > 0) {
            bytes = new byte[length];
        }
    }

    public BinaryValue(byte[] value)
    {
        // The array is kept as given, not copied.
        this.bytes = value;
    }

    //---------------------------------------------------------------------
    // Utility methods.
    //---------------------------------------------------------------------

    public Object clone()
    {
        Object copy = null;
        try {
            // The clone is shallow except for bytes. The locator and attribute map stay shared
            // with the original.
            copy = super.clone();
            if (this.bytes != null) {
                ((BinaryValue) copy).bytes = ArrayUtils.copyOf(bytes);
            }
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return copy;
    }

    public boolean equals(Object other)
    {
        if (other instanceof BinaryValue)
        {
            BinaryValue otherValue = (BinaryValue) other;
            // Equality looks only at the bytes; locator and attributes are ignored.
            if (ArrayUtils.equals(bytes, otherValue.bytes)) {
                return true;
            }
        }
        return false;
    }
}
