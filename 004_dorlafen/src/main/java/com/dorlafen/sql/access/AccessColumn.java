/*
 * Translates Access column type codes to and from SQL types, and fills an AccessColumn2 from
 * either a stored column record or a generic Column description. toSqlType and fromSqlType are
 * static lookups. readColumnRecord walks a byte record with a moving position, and its layout
 * depends on the database version. applyColumnType first normalizes a Column's type, size,
 * precision and scale, then copies the result into the AccessColumn2. Both paths keep the Access
 * type code in AccessColumn2.scale. The AccessColumn instance itself is a ColumnRef whose display
 * size depends on _dbVersion.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.ColumnRef;
import com.dorlafen.sql.NamedTarget;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.Column2;

import java.sql.SQLException;
import java.sql.Types;

final class AccessColumn extends ColumnRef {

  /**
   * Version that getDisplaySize tests through AccessPage.isNonZero. No code in this class assigns
   * it.
   */
  protected int _dbVersion;

  protected AccessColumn(NamedTarget parent, QualifiedName name, int index,
      Column2 col, String tabName)
      throws SQLException {
    // The label handed to ColumnRef is built by the source column from the table name.
    super(parent, name, index, col.getLabel(tabName), col, tabName);
  }

  /**
   * Takes the first case that matches. A VARCHAR under a non-zero version reports half the
   * inherited size, so an inherited 100 gives 50. Otherwise it uses the source column's size when
   * a source column exists, and the inherited size when it does not.
   */
  public int getDisplaySize() {
    if (getSQLType() == Types.VARCHAR
      && AccessPage.isNonZero(_dbVersion)) {
      // two bytes per character
      return super.getDisplaySize() / 2;
    } else if (getSourceColumn() == null) {
      return super.getDisplaySize();
    } else {
      return getSourceColumn().getDisplaySize();
    }
  }

  /**
   * Memo columns are recognized by the LONGVARCHAR type that toSqlType gives TYPE_MEMO.
   */
  protected boolean isMemoType() {
    return getSQLType() == Types.LONGVARCHAR;
  }

  /**
   * These type codes are the first byte of a column record. readColumnRecord and applyColumnType
   * store them in AccessColumn2.scale.
   */
  static final byte TYPE_BOOLEAN = 1;
  static final byte TYPE_BYTE = 2;
  static final byte TYPE_INT16 = 3;
  static final byte TYPE_INT32 = 4;
  static final byte TYPE_CURRENCY = 5;
  static final byte TYPE_FLOAT32 = 6;
  static final byte TYPE_FLOAT64 = 7;
  static final byte TYPE_DATETIME = 8;
  static final byte TYPE_BINARY = 9;
  static final byte TYPE_TEXT = 10;
  static final byte TYPE_OLE = 11;
  static final byte TYPE_MEMO = 12;
  static final byte TYPE_VAR_BINARY = 13;
  static final byte TYPE_LONG_BINARY = 14;
  static final byte TYPE_GUID = 15;
  static final byte TYPE_NUMERIC = 16;
  static final byte TYPE_TIMESTAMP = 17;
  static final byte TYPE_BIG_INT_REPL = 18;
  static final byte TYPE_BIG_INT = 19;
  static final byte TYPE_BLOB = 20;
  static final byte TYPE_EXT_BINARY = 21;
  static final byte TYPE_EXT_TEXT = 22;

  // Maps an Access column type code to the SQL type used by the driver
  protected static final int toSqlType(byte type) {
    // Several codes share one SQL type, so this mapping cannot be reversed exactly. Every binary
    // code and TYPE_EXT_TEXT become VARBINARY, and TYPE_OLE and TYPE_TIMESTAMP share one value.
    // Values outside java.sql.Types, such as 1114, are recognized again by fromSqlType and
    // applyColumnType.
    switch (type) {
      case TYPE_BOOLEAN:
        return Types.BIT;
      case TYPE_BYTE:
        return 1116;
      case TYPE_INT16:
        return Types.SMALLINT;
      case TYPE_INT32:
        return Types.INTEGER;
      case TYPE_CURRENCY:
        return 1112;
      case TYPE_FLOAT32:
        return Types.REAL;
      case TYPE_FLOAT64:
        return Types.DOUBLE;
      case TYPE_DATETIME:
        return Types.TIMESTAMP;
      case TYPE_BINARY:
      case TYPE_VAR_BINARY:
      case TYPE_LONG_BINARY:
      case TYPE_BLOB:
      case TYPE_EXT_BINARY:
      case TYPE_EXT_TEXT:
        return Types.VARBINARY;
      case TYPE_TEXT:
        return Types.VARCHAR;
      case TYPE_OLE:
      case TYPE_TIMESTAMP:
        return 1114;
      case TYPE_MEMO:
        return Types.LONGVARCHAR;
      case TYPE_GUID:
        return 1117;
      case TYPE_NUMERIC:
        return Types.NUMERIC;
      case TYPE_BIG_INT_REPL:
        return 1118;
      case TYPE_BIG_INT:
        return Types.BIGINT;
    }
    // Any code outside 1 to 22 falls out of the switch and gets this fixed value.
    return -80298029;
  }

  // Maps an SQL type to the Access column type code
  protected static byte fromSqlType(int version, int sqlType)
      throws SQLException {
    // NUMERIC and DECIMAL leave ret at this initial TYPE_FLOAT64, and so does BIGINT below version
    // 5.
    byte ret = TYPE_FLOAT64;
    switch (sqlType) {
      case Types.BIT:
      case Types.BOOLEAN:
        ret = TYPE_BOOLEAN;
        break;
      // TINYINT is widened to TYPE_INT16, so this method never returns TYPE_BYTE.
      case Types.TINYINT:
      case Types.SMALLINT:
        ret = TYPE_INT16;
        break;
      case Types.BIGINT:
        // Example: BIGINT with version 4 keeps TYPE_FLOAT64, and with version 5 it becomes
        // TYPE_BIG_INT.
        if (version >= 5)
          ret = TYPE_BIG_INT;
        break;
      case Types.LONGVARBINARY:
      case 1114:
      case Types.JAVA_OBJECT:
      case Types.BLOB:
        ret = TYPE_OLE;
        break;
      case Types.VARBINARY:
      case Types.BINARY:
        ret = TYPE_BINARY;
        break;
      case Types.LONGVARCHAR:
      case 1132:
      case 1133:
      case 1134:
      case Types.ARRAY:
      case Types.CLOB:
      case Types.SQLXML:
        ret = TYPE_MEMO;
        break;
      case Types.CHAR:
      case Types.VARCHAR:
        ret = TYPE_TEXT;
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        break;
      case Types.INTEGER:
        ret = TYPE_INT32;
        break;
      case Types.FLOAT:
      case Types.DOUBLE:
        ret = TYPE_FLOAT64;
        break;
      case Types.REAL:
        ret = TYPE_FLOAT32;
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        ret = TYPE_DATETIME;
        break;
      case 1112:
        ret = TYPE_CURRENCY;
        break;
      case 1117:
        ret = TYPE_GUID;
        break;
      case 1118:
        ret = TYPE_BIG_INT_REPL;
        break;
      // Any SQL type without a case raises an SQLException, including the value toSqlType returns
      // for unknown codes.
      default:
        throw SQLState.SQLException("kkd has an unsupported SQL type:"
            + Column2.typeName(sqlType),
            139264);
    }
    return ret;
  }

  // Reads a column definition record starting at pos
  protected static void readColumnRecord(int databaseVersion,
      AccessColumn2 accessColumn, byte[] buf, int pos)
      throws SQLException {
    // The type code byte is kept in accessColumn.scale and also mapped to the SQL type.
    accessColumn.scale = buf[pos++];
    // The type code is mapped at once because the branches below test the SQL type.
    accessColumn.setSQLType(toSqlType(accessColumn.scale));

    // Records for non-zero versions carry four extra bytes after the type code, and these are
    // skipped.
    if (AccessPage.isNonZero(databaseVersion)) {
      pos += 4;
    }

    // The column number takes two bytes in the record, but only the low byte is read.
    accessColumn.setColumnNumber(ByteCodec.toUnsigned(buf[pos]));
    pos += 2;

    // Column ordinal and octet length follow as two-byte integers.
    accessColumn.columnOrdinal = ByteCodec.readInt(buf, pos, 2);
    pos += 2;
    accessColumn.octetLength = ByteCodec.readInt(buf, pos, 2);
    pos += 2;

    // The zero-version layout uses six bytes here: two free bytes, a scale byte and a size byte
    // for NUMERIC, then four bytes that are skipped. The 17 set first is replaced by the size
    // byte.
    if (AccessPage.isZero(databaseVersion)) // Skip two free bytes
    {
      pos += 2;
      if (accessColumn.getSQLType() == Types.NUMERIC) {
        accessColumn.setColumnSize(17);
        accessColumn.setScale(ByteCodec.toUnsigned(buf[pos]));
        accessColumn.setColumnSize(ByteCodec.toUnsigned(buf[pos + 1]));
      }
      pos += 2;
      pos += 2;
    } else {
      // The non-zero layout uses four bytes and stores precision before scale for NUMERIC.
      if (accessColumn.getSQLType() == Types.NUMERIC) {
        accessColumn.setColumnSize(17);
        accessColumn.setPrecision(ByteCodec.toUnsigned(buf[pos]));
        accessColumn.setScale(ByteCodec.toUnsigned(buf[pos + 1]));
      }
      pos += 4;
    }

    // The flags byte is kept whole in nullability, and bit 1 sets caseSensitive. Example: flags
    // 0x05 on an INTEGER column sets caseSensitive and, through bit 4 below, autoNumber.
    accessColumn.nullability = buf[pos];
    accessColumn.caseSensitive = (accessColumn.nullability & 1) != 0;

    // The auto-number flag is bit 4 for INTEGER and 1118 columns and bit 64 for 1117. Other types
    // leave it untouched.
    if (accessColumn.getSQLType() == Types.INTEGER
        || accessColumn.getSQLType() == 1118)
      accessColumn.setAutoNumber((accessColumn.nullability & 4) != 0);
    else if (accessColumn.getSQLType() == 1117)
      accessColumn.setAutoNumber((accessColumn.nullability & 64) != 0);

    pos++;

    // Non-zero versions add a second flags byte, where bit 1 sets autoIncrement and bit 32 sets
    // writable, followed by four skipped bytes.
    if (AccessPage.isNonZero(databaseVersion)) {
      accessColumn.autoIncrement = (buf[pos] & 1) != 0;
      accessColumn.writable = (buf[pos] & 32) != 0;
      pos++;
      pos += 4;
    }

    // Max length comes next, then the column size. The column size is forced to 0 for BIT and
    // overrides any size set in the NUMERIC branches above.
    accessColumn.maxLength = ByteCodec.readInt(buf, pos, 2);
    pos += 2;
    if (accessColumn.getSQLType() == Types.BIT) {
      accessColumn.setColumnSize(0);
    } else {
      accessColumn.setColumnSize(ByteCodec.readInt(buf, pos, 2));
    }
    pos += 2;

    // Nullable is set to 1 whatever the flags byte holds.
    accessColumn.setNullable(1);
  }

  // Converts the column description to an Access column type
  protected static void applyColumnType(int databaseVersion,
      AccessColumn2 accessColumn, Column column, String tabName) throws SQLException {
    // The size limit is 510 for non-zero versions, which is 255 characters stored two bytes each,
    // and 255 otherwise.
    int maxLengthLimit = AccessPage.isNonZero(databaseVersion) ? 510 : 255;

    // Transfer specific types
    if (column.getSQLType() == Types.OTHER) {
      // A Types.OTHER column is resolved by its type name, ignoring case. An unknown name throws
      // before the switch.
      if ("Currency".equalsIgnoreCase(column.getTypeName()))
        column.setSQLType(1112);
      else if ("OLE".equalsIgnoreCase(column.getTypeName()))
        column.setSQLType(1114);
      else if ("GUID".equalsIgnoreCase(column.getTypeName()))
        column.setSQLType(1117);
      else throw SQLState.SQLException("Access driver don't know the SQL type " +
          column.getTypeName() + " of " + column.getColumnName(), 139264);

    } else if ((column.getSQLType() == Types.NUMERIC
        || column.getSQLType() == Types.DECIMAL) && column.getPrecision() <= 0) {
      // NUMERIC or DECIMAL without a positive precision becomes DOUBLE here, so the switch takes
      // the FLOAT64 path.
      column.setSQLType(Types.DOUBLE);
    }

    // Each case stores the Access code in accessColumn.scale, sets caseSensitive, and may rewrite
    // the Column's type or size. Fall-through cases rewrite the type first and then share the next
    // case's settings.
    switch (column.getSQLType()) {
      case Types.BIT:
      case Types.BOOLEAN:
        column.setColumnSize(0);
        accessColumn.caseSensitive = false;
        accessColumn.scale = TYPE_BOOLEAN;
        break;
      case Types.TINYINT:
      case 1115:
      case 1116:
        // These are stored as SMALLINT, so TYPE_BYTE is never produced.
        column.setSQLType(Types.SMALLINT);
        // fall through
      case Types.SMALLINT:
        column.setColumnSize(2);
        accessColumn.scale = TYPE_INT16;
        accessColumn.caseSensitive = true;
        break;
      case Types.BIGINT:
        // From version 5 BIGINT is stored natively. Below that it becomes NUMERIC with precision
        // 20 and continues into the NUMERIC case.
        if (databaseVersion >= 5) {
          column.setColumnSize(8);
          accessColumn.scale = TYPE_BIG_INT;
          accessColumn.caseSensitive = true;
          break;
        }
        column.setSQLType(Types.NUMERIC);
        column.setPrecision(20);
        // fall through
      case Types.NUMERIC:
      case Types.DECIMAL:
        // Zero versions store NUMERIC and DECIMAL as an 8-byte TYPE_FLOAT64.
        if (AccessPage.isZero(databaseVersion)) {
          column.setColumnSize(8);
          accessColumn.scale = TYPE_FLOAT64;
          accessColumn.caseSensitive = true;
          break;
        }
        // Precision is capped at 28 and scale is clamped to 0..precision. Example: precision 30
        // with scale 35 becomes 28 and 28.
        column.setColumnSize(17);
        if (column.getPrecision() > 28)
          column.setPrecision(28);
        if (column.getScale() < 0)
          column.setScale(0);
        else if (column.getScale() > column.getPrecision())
          column.setScale(column.getPrecision());
        accessColumn.scale = TYPE_NUMERIC;
        accessColumn.caseSensitive = true;
        break;
      // These types are rewritten to 1114 and share its OLE settings, with size 0.
      case Types.OTHER:
      case 1113:
      case Types.LONGVARBINARY:
      case Types.JAVA_OBJECT:
      case Types.BLOB:
        column.setSQLType(1114);
        // fall through
      case 1114:
        column.setColumnSize(0);
        accessColumn.scale = TYPE_OLE;
        accessColumn.caseSensitive = false;
        break;
      // Binary keeps the size it was given, which the limit check below still applies to.
      case Types.VARBINARY:
      case Types.BINARY:
        accessColumn.scale = TYPE_BINARY;
        accessColumn.caseSensitive = true;
        break;
      case Types.LONGVARCHAR:
      case 1132:
      case 1133:
      case 1134:
      case Types.ARRAY:
      case Types.CLOB:
      case Types.SQLXML:
        // Every long-text variant becomes LONGVARCHAR memo with size 0.
        column.setSQLType(Types.LONGVARCHAR);
        column.setColumnSize(0);
        accessColumn.scale = TYPE_MEMO;
        accessColumn.autoIncrement = true;
        accessColumn.caseSensitive = false;
        break;
      case Types.CHAR:
      case Types.VARCHAR:
        accessColumn.scale = TYPE_TEXT;
        accessColumn.caseSensitive = false;
        accessColumn.autoIncrement = true;
        // For non-zero versions the character count becomes a byte count. 100 becomes 200, and
        // anything above 255 is capped at 510 so it passes the limit. Zero versions keep the given
        // size.
        if (AccessPage.isNonZero(databaseVersion)) {
          if (column.getColumnSize() > 255)
            column.setColumnSize(255 * 2);
          else
            column.setColumnSize(column.getColumnSize() * 2);
        }
        break;
      case Types.INTEGER:
        column.setColumnSize(4);
        accessColumn.scale = TYPE_INT32;
        accessColumn.caseSensitive = true;
        break;
      case Types.FLOAT:
      case Types.DOUBLE:
        column.setColumnSize(8);
        accessColumn.scale = TYPE_FLOAT64;
        accessColumn.caseSensitive = true;
        break;
      case Types.REAL:
        column.setColumnSize(4);
        accessColumn.scale = TYPE_FLOAT32;
        accessColumn.caseSensitive = true;
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        column.setColumnSize(8);
        accessColumn.scale = TYPE_DATETIME;
        accessColumn.caseSensitive = true;
        break;
      // Currency always gets size 8 and scale 4.
      case 1112:
        column.setColumnSize(8);
        column.setScale(4);
        accessColumn.scale = TYPE_CURRENCY;
        accessColumn.caseSensitive = true;
        break;
      case 1117:
        column.setColumnSize(16);
        accessColumn.scale = TYPE_GUID;
        accessColumn.caseSensitive = true;
        break;
      case 1118:
        column.setColumnSize(4);
        accessColumn.scale = TYPE_BIG_INT_REPL;
        accessColumn.caseSensitive = true;
        break;
      default:
        throw SQLState.SQLException(column.getColumnName() + " has an unsupported SQL type:" +
            column.getSQLTypeName(), 139264);
    }

    // Example: VARCHAR(300) under a zero version, or VARBINARY(600) under any version, throws
    // here.
    if (column.getColumnSize() > maxLengthLimit) {
      throw SQLState.SQLException(column.getColumnName() + " has a too long column size " +
          column.getColumnSize() + ".", 139264);
    }

    // The copy runs after every adjustment, so accessColumn takes the rewritten type, size, precision
    // and scale.
    accessColumn.copyFrom(column);
    accessColumn.setColumnName(column.getColumnName());
  }
}
