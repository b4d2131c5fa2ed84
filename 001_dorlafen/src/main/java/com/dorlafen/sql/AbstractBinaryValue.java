/*
 * Extends AbstractRowValue with two public byte arrays, newBytes and tryBytes.
 */
package com.dorlafen.sql;

abstract class AbstractBinaryValue extends AbstractRowValue {
    public byte[] newBytes;
    public byte[] tryBytes;
}
