/*
 * Declares an int-to-int transform and a transform from source bytes at an offset into a target
 * array.
 */
package com.dorlafen.global;

public interface ByteTransformer {
    int transform(int value);
    int transformInto(byte[] source, int offset, byte[] target);
}
