/*
 * Converts a byte range into chars and reports the bytes consumed and chars produced in cnt; only
 * decode may throw QueryException.
 */
package com.dorlafen.charset;

import com.dorlafen.xml.QueryException;

public interface CharDecoder {
    int getUnitSize();

    int getMaxUnitSize();

    void decodeLenient(byte[] in, int inOff, int inLen, char[] out, int outOff, int outLen, int[] cnt);

    void decode(byte[] in, int inOff, int inLen, char[] out, int outOff,
                int outLen, int[] cnt)
            throws QueryException;
}
