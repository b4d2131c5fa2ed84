package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Base class for index tables whose keys are stored in pages.
 */
abstract public class IndexBase extends PageCacheBase {

  public int flags;

  protected com.dorlafen.transfer.PageContext[] pages = null;
  public com.dorlafen.transfer.PageContext getCurrentPage() {return pages[pageIndex];}

  public int pageIndex;

  /** The size of an index page (DataFile: its page size). */
  public abstract int getBucketSize();

  public IndexBase(com.dorlafen.transfer.PageContext[] pages,int pageIndex, int flags,
                   boolean readOnly,com.dorlafen.storage.Session info) {
    super(readOnly,info);
    // The first assignment is overwritten by the constructor argument three lines below.
    this.flags = 0;
    this.pages = pages;
    this.pageIndex = pageIndex;
    this.flags = flags;
  }

  public long getMaxSize(int indexType) {
    return 0;
  }

  public int getElementSize(int indexType) {
    return getBucketSize();
  }

  protected byte getPadByte() {return (byte)' ';}

  protected byte getFillByte() {return (byte)' ';}

  /**
   * Packs a key value into a buffer of the key length.
   * @param exp SQL type of the value; for arrays, val holds one value per key component
   * @param locs SQL types of the key components
   * @param val value to pack
   * @param cds character set
   */
  protected byte[] packKeys(int exp, int[] locs, Object val,String cds)
      throws SQLException {
    byte[] buffer;
    buffer = new byte[keyLength];
    switch (exp) {
    case Types.ARRAY:
      if (val instanceof Object[]) {
        // Components are laid end to end: with key lengths 4 and 6 the second starts at offset 4.
        // data must hold at least locs.length entries.
        int pos = 0;
        Object[] data = (Object[]) val;
        for (int i = 0; i < locs.length; ++i) {
          com.dorlafen.eval.KeyPacker.pack(locs[i], data[i], buffer,pos, keyLengths[i],
              getPadByte(),cds);
          pos += keyLengths[i];
        }
      }
      else if (val == null) {
        // A null array packs every component as null, each still padded to its own length.
        int pos = 0;
        for (int i = 0; i < locs.length; ++i) {
          com.dorlafen.eval.KeyPacker.pack(locs[i], null, buffer,pos, keyLengths[i],
              getPadByte(),cds);
          pos += keyLengths[i];
        }
      }
      // For an array key, any value other than an Object[] or null leaves the buffer all zero
      // bytes.
      break;
    default:
      com.dorlafen.eval.KeyPacker.pack(exp,val,buffer,0,keyLength,getPadByte(),cds);
      break;
    }
    return buffer;
  }

  protected abstract void initialize(com.dorlafen.transfer.DatabaseFile conn, com.dorlafen.transfer.PageContext pc,
                                     IndexBase[] others, String cds, AbstractTable tb) throws
      SQLException;

  public abstract void writeRow(com.dorlafen.aggregate.BinaryWriter source) throws SQLException;

  public abstract long locateKey(byte[] key) throws SQLException;

  public abstract boolean insertKey(Object key, long recno, String cds) throws SQLException;

  public abstract boolean removeKey(Object key, long recno, String cds) throws SQLException;

  protected com.dorlafen.storage.LobResource lockFile(int indexType, boolean exclusive, int timeout)
      throws SQLException {
    try {
      // Every SQLException from lock is reported as a lock held by another process, and the
      // cause's message is not kept.
      return getCurrentPage().openSegment(null, getMaxSize(indexType), getElementSize(indexType),
                                   exclusive, timeout);
    } catch (SQLException e) {
      throw SQLState.SQLException("Index file " + getCurrentPage() +
                                  " has been locked by another process", 721152);
    }
  }

  /* AbstractTable's names: the index lock (lockFile) and the record a key stands for (locateKey). */
  public com.dorlafen.storage.LobResource lock(int indexType, boolean exclusive, int timeout)
      throws SQLException {
    return lockFile(indexType, exclusive, timeout);
  }

  public long find(byte[] key) throws SQLException {
    return locateKey(key);
  }

  public void saveHeader() throws SQLException {}

  public void release() {}

  public final boolean insertRecord(long recno, String cds) throws SQLException {
    // Filter and key are evaluated against the current row context, so the row must be loaded
    // first. Rows the filter rejects are not indexed and return false.
    Object filter = getFilter();
    if (filter != null && !com.dorlafen.expr.ExprFactory.test(filter, getContext(), cds)) {
      return false;
    }
    return insertKey(com.dorlafen.expr.ExprFactory.evaluate(getExpression(), getContext(), cds), recno, cds);
  }

  public final boolean removeRecord(long recno, String cds) throws SQLException {
    // The loaded row must be the one that was indexed, or the computed key will not match the
    // stored entry.
    Object filter = getFilter();
    if (filter != null && !com.dorlafen.expr.ExprFactory.test(filter, getContext(), cds)) {
      return false;
    }
    return removeKey(com.dorlafen.expr.ExprFactory.evaluate(getExpression(), getContext(), cds), recno, cds);
  }

  public final void updateRecord(AbstractTable table, long recno, Object oldRow, Object newRow,
                                 String cds) throws SQLException {
    // The old row is loaded first so the filter result and the key reflect the values before the
    // change. The new row then replaces it in the row context.
    table.loadRow(recno, oldRow);
    Object filter = getFilter();
    boolean wasIndexed = true;
    if (filter != null) {
      wasIndexed = com.dorlafen.expr.ExprFactory.test(filter, getContext(), cds);
    }
    Object oldKey = com.dorlafen.expr.ExprFactory.evaluate(getExpression(), getContext(), cds);
    table.loadRow(recno, newRow);
    Object newKey = com.dorlafen.expr.ExprFactory.evaluate(getExpression(), getContext(), cds);
    // a row that no longer passes the filter only loses its old key
    if (filter != null && !com.dorlafen.expr.ExprFactory.test(filter, getContext(), cds)) {
      if (wasIndexed) {
        removeKey(oldKey, recno, cds);
      }
      return;
    }
    // An unchanged key of an indexed row leaves the index untouched. Otherwise the old entry is
    // removed only if the old row passed the filter, and the new key is inserted.
    if (!wasIndexed || !com.dorlafen.global.CatalogUtils.isSame(oldKey, newKey)) {
      if (wasIndexed) {
        removeKey(oldKey, recno, cds);
      }
      insertKey(newKey, recno, cds);
    }
  }

  public final void reindexRecord(AbstractTable table, long recno, Object oldRow, Object newRow,
                                  String cds) throws SQLException {
    // Unlike updateRecord, this always removes and reinserts, and each step is subject to the
    // filter.
    table.loadRow(recno, oldRow);
    removeRecord(recno, cds);
    table.loadRow(recno, newRow);
    insertRecord(recno, cds);
  }

}
