/*
 * Decodes ISO-8859-1 bytes one-for-one into chars for XML input and rejects control characters
 * other than tab, line feed and carriage return. The lenient variant stops at such a byte, or just
 * after a '>', instead of throwing.
 */
package com.dorlafen.charset;

import com.dorlafen.xml.QueryException;

/** ISO-8859-1 character decoder. **/
public final class Latin1Codec implements CharDecoder {
  public int getUnitSize() { return 1; }
  public int getMaxUnitSize() { return 1; }

  public void decode (byte[] input, int offset, int available,
      char[] output, int dstbegin, int length, int[] bytes) throws QueryException {

    int inbegin = 0;
    int inend = available;
    int outbegin = 0;
    int outend = length;

    while (inbegin < inend && outbegin < outend) {
      // The 0xFF mask undoes sign extension, so byte -23 becomes char 0xE9 rather than a negative
      // value.
      char ch = (char) (0x000000FF & (int) input[offset+inbegin]);
      if(ch >= 0x20) {
        output[dstbegin + outbegin ++] = ch;
      } else {
        switch(ch) {
          case 0x9:
          case 0xA:
          case 0xD:
            output[dstbegin + outbegin ++] = ch;
            break;

          default:
            throw new QueryException(2, "err:XQST0090", "Illegal XML character: 0x" + Integer.toHexString(ch));
        }
      }
      inbegin ++;
    } 
    // Reports bytes consumed and chars written, which are always equal here; both stop at
    // whichever of available or length runs out first.
    bytes[0] = inbegin;
    bytes[1] = outbegin;
  } // decode

  public void decodeLenient(byte[] input, int offset, int available, char[] output, int dstbegin, int length,
      int[] bytes) {

    int inbegin = 0;
    int inend = available;
    int outbegin = 0;
    int outend = length;

    while (inbegin < inend && outbegin < outend) {
      char ch = (char) (0x000000FF & (int) input[offset+inbegin]);
      if(ch >= 0x20) {
        output[dstbegin + outbegin ++] = ch;
        // Stops right after a '>' and counts it as consumed, e.g. input "a>b" gives bytes {2, 2}.
        if(ch == '>') {
          inbegin ++;
          break;
        }
      } else {
        switch(ch) {
          case 0x9:
          case 0xA:
          case 0xD:
            output[dstbegin + outbegin ++] = ch;
            break;
          default:
            // An illegal byte is left unconsumed and reported through the counts instead of an
            // exception.
            bytes[0] = inbegin;
            bytes[1] = outbegin;
            return;
        }
      }
      inbegin ++;
    } 
    bytes[0] = inbegin;
    bytes[1] = outbegin;
  } // decodeLenient(byte[],int,int,char[],int,int,int[])
}
