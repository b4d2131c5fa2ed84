/*
 * Byte segment that also carries a ByteArrayBuffer reference and a long offset, which the
 * constructor leaves at zero.
 */
package com.dorlafen.global;

public class SegmentBuffer
        extends ByteSegment
{
    public long offset;

    public ByteArrayBuffer stream;

    public SegmentBuffer ( byte[] data , int offset , int byteCount , ByteArrayBuffer stream )
    {
        super( data , offset , byteCount );
        this.stream = stream;
    }
}
