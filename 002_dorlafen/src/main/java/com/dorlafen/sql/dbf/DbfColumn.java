/*
 * Holds one DBF column's metadata and raw bytes on top of BaseColumn, decodes the bytes to text
 * through CharsetCodec, and copies this state between instances.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.CharsetCodec;
import com.dorlafen.sql.common.BaseColumn;

class DbfColumn extends BaseColumn {

  byte[] textBytes = null;
  byte[] auxBytes = null;
  int bufferOffset;
  int scale;
  int length;

  byte fieldType;

  short offset;

  boolean nullable;

  boolean binary;

  int flags;

  boolean hasIndex;

  boolean isKey;

  public String getText() {
    return decode(null);
  }

  public String decode(String codecName) {
    return CharsetCodec.decode(textBytes, codecName);
  }

  protected DbfColumn(int length, int scale) {
    this.length = length;
    this.scale = scale;
  }

  protected DbfColumn(DbfColumn src) {
    this.copyFrom(src);
  }

  public void copyFrom(DbfColumn src) {
    super.copyFrom(src);
    // The byte arrays are shared by reference, not cloned, so changing the source's arrays in
    // place also changes this column.
    textBytes = src.textBytes;
    auxBytes = src.auxBytes;
    this.fieldType = src.fieldType;
    nullable = src.nullable;
    flags = src.flags;
    offset = src.offset;
    hasIndex = src.hasIndex;
    isKey = src.isKey;
    binary = src.binary;
  }

  public int getDisplayWidth() {
    int displayWidth = 0;
    // Type codes 2 and 3 get one extra character, so a size of 10 shows as 11; any other type
    // shows its plain size.
    switch (getType()) {
      case 2:
      case 3:
        displayWidth = getSize() + 1;
        break;
      default:
        displayWidth = getSize();
    }
    return displayWidth;
  }
}
