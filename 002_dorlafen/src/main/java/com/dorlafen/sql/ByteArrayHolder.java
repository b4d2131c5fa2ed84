/*
 * Typed-value base that adds two public byte-array fields.
 */
package com.dorlafen.sql;

abstract class ByteArrayHolder extends AbstractTypedValue
{
	public byte[] firstBytes;
    public byte[] secondBytes;
}
