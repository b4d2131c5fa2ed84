/*
 * Row cursor backed by an IntChunkList of row numbers, with static helpers that intersect two
 * cursors or build one from an index source. While the inherited forward flag is set, each mutator
 * first replaces the list with a new IntChunkList built from it and clears the flag, so the list
 * passed at construction is not the one changed. The mutators are synchronized on the cursor.
 * Intersection and index loading may return either an IntList or an IntChunkList, and the helpers
 * wrap the result in a BitSetValue or a ChunkedValue to match.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.index.IndexSource;

public class ChunkedValue extends AbstractRowCursor
{
    protected transient IntChunkList buffer;
    public int length()
    {
        return buffer.size();
    }
    public ChunkedValue( IntChunkList buffer, boolean value, int length)
    {
        super( value, length);
        this.buffer = buffer;
    }
    public void appendBytes( byte[] bytes)
    {
        // Decodes the bytes to an int with ByteCodec and adds it the way setNullAt does.
        setNullAt( ByteCodec.toInt( bytes));
    }
    public synchronized void setNullAt( int index)
    {
        if( forward)
        {
            buffer = new IntChunkList( buffer);
            forward = false;
        }
        buffer.add( index);
    }
    public synchronized void setIntAt( int index)
    {
        if( forward)
        {
            buffer = new IntChunkList( buffer);
            forward = false;
        }
        buffer.remove( index);
    }
    public synchronized void setBytesAt( int index, byte[] bytes)
    {
        if( forward)
        {
            buffer = new IntChunkList( buffer);
            forward = false;
        }
        // Acts as a replace: the entry for index is removed, then the decoded int is added.
        buffer.remove( index);
        buffer.add( ByteCodec.toInt( bytes));
    }
    protected int getIntAt( int index)
    {
        return buffer.get( index);
    }
    /**
     * The intersection can come back as an IntList or an IntChunkList. The cursor type is chosen to
     * match.
     */
    protected static final AbstractRowCursor and(
            ChunkedValue value1, ChunkedValue value2)
    {
        Object result = IntChunkList.intersect( value1.buffer, value2.buffer);
        return result instanceof IntList ?
            new BitSetValue( (IntList) result, false, 0) :
            new ChunkedValue( (IntChunkList) result, false, 0);
    }
    protected static final AbstractRowCursor andWithCursor(
            ChunkedValue value, BitmapCursor bitmap)
    {
        // Always yields a BitSetValue, because IntList.intersect over the chunk list and the
        // bitmap's values returns an IntList.
        return new BitSetValue( IntList.intersect( value.buffer, bitmap.bitmap.getValues()),
                false, 0);
    }
    public static final AbstractRowCursor fromSource( IndexSource source)
    {
        Object result = IntChunkList.fromSource( source);
        return result instanceof IntList ?
            new BitSetValue( (IntList) result, false, 0) :
            new ChunkedValue( (IntChunkList) result, false, 0);
    }
}
