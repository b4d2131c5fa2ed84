/*
 * Ties a column to an owning index and its position in it, and makes key bytes for a value through
 * that index, using the column's own position whenever the keyIndex passed in is 0.
 */
package com.dorlafen.sql.dbf;

import java.sql.SQLException;

class DbfColumn
{
  AbstractDbfIndex table;
  int index;
  private String name;


  public String getName()
  {
    return this.name;
  }

  protected DbfColumn(AbstractDbfIndex table, int index, String colName)
  {
    this.table=table ;
    this.index=index;
    this.name=colName;
  }


  protected byte[] toBytes(int keyIndex, Object value, int size, String encoding) throws SQLException
  {
    if (keyIndex == 0) {
        keyIndex = this.index;
    }
    return this.table.computeIndexValue(keyIndex,value,size,encoding);
  }

}
