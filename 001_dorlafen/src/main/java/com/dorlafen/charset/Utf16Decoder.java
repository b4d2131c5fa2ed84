package com.dorlafen.charset;

import com.dorlafen.xml.QueryException;

/**
 * Decodes big-endian UTF-16: each two bytes, high byte first, make one char, so 0x00 0x3C gives
 * '<'. Both unit sizes are 2, so ClobCharReader keeps no block index for it.
 */
public final class Utf16Decoder implements CharDecoder {
    /**
     * The min size of a unit in bytes is 2.
     */
    public int getUnitSize() {
        return 2;
    }

    /**
     * The max size of a unit in bytes is 2.
     */
    public int getMaxUnitSize() {
        return 2;
    }

    /**
     * Convert byte[] values to char[] and inserts them into the given char array.
     *
     * @param in     the input bytes
     * @param inOff  offset to the input buffer
     * @param inLen  length of the input buffer
     * @param out    the buffer to fill with chars
     * @param outOff offset to the output array
     * @param outLen length of the output buffer
     * @param cnt    [0] = nbytes consumed, [1] = nchars converted
     * @exception QueryException thrown on invalid chars
     */
    public void decode(byte[] in, int inOff, int inLen, char[] out,
                       int outOff, int outLen, int[] cnt)
            throws QueryException {
        // Stops when fewer than two bytes remain or out is full. An odd trailing byte is left
        // unconsumed and excluded from cnt[0].
        int pos = 0;
        int n = 0;
        while ((pos + 1) < inLen && n < outLen) {
            char ch = (char) (((0xff & in[inOff + pos]) << 8) |
                    (0xff & in[inOff + pos + 1]));
            // Other control characters below 0x20 are rejected with err:XQST0090.
            if (ch < 0x20) {
                // only TAB, LF and CR allowed
                switch (ch) {
                    case 0x9:
                    case 0xa:
                    case 0xd:
                        out[outOff + n++] = ch;
                        break;

                    default:
                        throw new QueryException(2,
                                "err:XQST0090",
                                "Illegal XML character: 0x");
                }
            } else if (ch <= 0xd7ff ||
                    (ch >= 0xe000 && ch <= 0xfffd) ||
                    (ch >= 0x10000 && ch <= 0x10ffff)) {
                // Surrogate code units 0xD800 to 0xDFFF, 0xFFFE and 0xFFFF fall to the else branch
                // and are rejected.
                out[outOff + n++] = ch;
            } else {
                throw new QueryException(2,
                        "err:XQST0090",
                        "Illegal XML Character: 0x" +
                                Integer.toHexString(((int) ch)));
            }
            pos += 2;
        }

        cnt[0] = pos;
        cnt[1] = n;
    }

    /**
     * Convert byte[] values to char[] and inserts them into the given char array, stopping
     * after the first '>' or at the first invalid char.
     *
     * @param in     the input bytes
     * @param inOff  offset to the input buffer
     * @param inLen  length of the input buffer
     * @param out    the buffer to fill with chars
     * @param outOff offset to the output array
     * @param outLen length of the output buffer
     * @param cnt    [0] = nbytes consumed, [1] = nchars converted
     */
    public void decodeLenient(byte[] in, int inOff, int inLen, char[] out, int outOff, int outLen, int[] cnt) {
        // Never throws. On a disallowed char it stops before that char, which stays out of cnt[0].
        int pos = 0;
        int n = 0;
        while ((pos + 1) < inLen && n < outLen) {
            char ch = (char) (((0xff & in[inOff + pos]) << 8) |
                    (0xff & in[inOff + pos + 1]));
            if (ch < 0x20) {
                // only TAB, LF and CR allowed
                switch (ch) {
                    case 0x9:
                    case 0xa:
                    case 0xd:
                        out[outOff + n++] = ch;
                        break;

                    default:
                        cnt[0] = pos;
                        cnt[1] = n;
                        return;
                }
            } else if (ch <= 0xd7ff ||
                    (ch >= 0xe000 && ch <= 0xfffd) ||
                    (ch >= 0x10000 && ch <= 0x10ffff)) {
                out[outOff + n++] = ch;
                // The '>' is both consumed and counted before stopping, so a declaration decodes
                // through its closing bracket.
                if (ch == '>') {
                    pos += 2;
                    break;
                }
            } else {
                break;
            }
            pos += 2;
        }

        cnt[0] = pos;
        cnt[1] = n;
    }

}
