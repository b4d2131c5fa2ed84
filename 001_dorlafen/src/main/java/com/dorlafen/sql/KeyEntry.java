/*
 * List entry that pairs a number with its own copies of a key byte array and a value byte array.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;

public class KeyEntry extends ListEntry
{
    public int number;
    public final byte[] keyBytes;
    public byte[] valueBytes;
    
    public int getNumber() { return this.number; }
    
    public KeyEntry(final int number, final byte[] array, final byte[] array2) {
        this.number = number;
        this.keyBytes = ArrayUtils.copyOf(array);
        this.valueBytes = ArrayUtils.copyOf(array2);
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o instanceof KeyEntry) {
            return this.number == ((KeyEntry)o).number;
        }
        return false;
    }
}
