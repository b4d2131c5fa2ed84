/*
 * Pairs a byte array with a flag byte, and custom serialization writes only those two fields. The
 * constructor sets the flag to 1 or 0.
 */
package com.dorlafen.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class FlaggedBytes implements Serializable {
   static final byte FLAG_ONE = 1;
   static final byte FLAG_TWO = 2;
   static final byte FLAG_FOUR = 4;
   byte[] data;
   byte flag;
   private static final long FORMAT_VERSION = 2L;

   FlaggedBytes(byte[] data, boolean set) {
      this.data = data;
      this.flag = (byte)(set?1:0);
   }

   private void writeObject(ObjectOutputStream stream) throws IOException {
      stream.writeObject(this.data);
      stream.writeByte(this.flag);
   }

   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
      this.data = (byte[])stream.readObject();
      this.flag = stream.readByte();
   }

   /**
    * A null holder gives false; otherwise the result is true when any bit of mask is set in flag.
    * For example, flag 1 with mask 3 gives true, and with mask 4 gives false.
    */
   protected static boolean hasFlag(FlaggedBytes bytes, int mask) {
      return bytes != null && (bytes.flag & mask) != 0;
   }
}
