/*
 * Holds one byte array per row slot, sized by the first constructor argument; the current value is
 * whatever the subclass's readSlot returns for the inherited currentRow.
 */
package com.dorlafen.sql;

public abstract class ByteRowSet extends RowSource
{
    public byte[][] slots;
    
    public ByteRowSet(final int n, final int n2) {
        super(n, n2);
        this.slots = null;
        this.slots = new byte[n][];
    }
    
    protected abstract void setSlot(final int p0, final Object p1);
    
    protected abstract void copyFrom(final ByteRowSet p0);
    
    protected abstract Object readSlot(final int p0);
    
    @Override
    protected Object getCurrentValue() {
        return this.readSlot(this.currentRow);
    }
}
