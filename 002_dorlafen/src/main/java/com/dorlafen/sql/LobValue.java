/*
 * Large value backed by a Bucket of byte entries, with copy-on-write sharing. Every method that
 * changes storage first checks shared and, if set, replaces storage with a new Bucket built from
 * the old one, then clears the flag. Other holders of the original bucket are therefore not
 * affected by later appends, sets or clears. The read methods use storage directly.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.util.Bucket;

import java.sql.SQLException;

public class LobValue extends OpBase {
   private transient Bucket storage;

   public LobValue(Bucket storage, boolean shared, int typeCode) {
      super(shared, typeCode);
      this.storage = storage;
   }

   public int getLength() {
      return this.storage.length();
   }

   /**
    * The int is encoded to bytes with ByteCodec and appended as one entry.
    */
   public void appendInt(int value) {
      this.appendBytes(ByteCodec.intToBytes(value));
   }

   public synchronized void appendBytes(byte[] data) {
      // copy on write: a shared bucket is cloned before the first change
      if (this.shared) {
         this.storage = new Bucket(this.storage);
         this.shared = false;
      }

      this.storage.append(data);
   }

   public synchronized void setIntAt(int idx) {
      if (this.shared) {
         this.storage = new Bucket(this.storage);
         this.shared = false;
      }

      this.storage.setInt(idx);
   }

   public synchronized void setBytesAt(int idx, byte[] value) {
      if (this.shared) {
         this.storage = new Bucket(this.storage);
         this.shared = false;
      }

      this.storage.set(idx, value);
   }

   protected byte[] getBytesAt(int idx) {
      return this.storage.get(idx);
   }

   protected int getIntAt(int idx) {
      return ByteCodec.toInt(this.storage.get(idx));
   }

   /**
    * The result is unshared and takes the first value's type code.
    */
   public static final LobValue concat(LobValue first, LobValue second) throws SQLException {
      return new LobValue(Bucket.concat(first.storage, second.storage), false, first.typeCode);
   }

   /**
    * A ByteArrayOperation appends its bytes. If the cast or append throws, the operation is
    * treated as an UpdateCounter and its count is appended as an int.
    */
   protected void applyCommand(StatementOperation op) {
      if (this.shared) {
         this.storage = new Bucket(this.storage);
         this.shared = false;
      }

      try {
         this.storage.append(((ByteArrayOperation)op).bytes);
      } catch (Exception e) {
         this.appendInt(((UpdateCounter)op).count);
      }
   }

   /**
    * Appends the current row id of the given node.
    */
   protected void setFrom(QueryNode table) throws SQLException {
      if (this.shared) {
         this.storage = new Bucket(this.storage);
         this.shared = false;
      }

      this.storage.append(table.getRowId());
   }

   protected void truncate() {
      if (this.shared) {
         this.storage = new Bucket(this.storage);
         this.shared = false;
      }

      this.storage.clear();
   }

   /**
    * Position of the node's current row id in storage, searching from entry 0 up to limit.
    */
   protected int execute(int limit, QueryNode table) throws SQLException {
      return this.storage.indexOf(table.getRowId(), 0, limit);
   }
}
