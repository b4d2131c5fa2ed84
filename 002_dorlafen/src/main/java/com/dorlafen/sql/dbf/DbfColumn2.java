/*
 * Represents a DBF table column and keeps a link to its DBF field description (`DbfColumn`).
 * Static helpers translate between DBF field type bytes and SQL types in both directions.
 * `toDbfType` and `isMemoType` interpret a field that has been read. `mapColumnType` goes the
 * other way: it normalizes a `SerializableColumn`'s type, length and scale, then fills the
 * `DbfColumn`'s field type, binary and nullable flags and its encoded upper-case name. The
 * instance part adjusts precision and display size from the stored field description.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.CharsetCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.AbstractColumn;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnInfo;
import com.dorlafen.sql.SerializableColumn;
import com.dorlafen.sql.common.ColumnSpec;
import com.dorlafen.sql.common.TypeMapper;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Column of a DBF table, linked to its DBF field description.
 */
final class DbfColumn2 extends AbstractColumn {

	/**
	 * Field description that `getPrecision` consults. It is excluded from default serialization
	 * and is shared, not copied, by `clone` and `copyFrom`.
	 */
	transient DbfColumn indexInfo;

	protected DbfColumn2(ColumnInfo dbe, int blk, ColumnSpec column,
			DbfColumn info, String encoding) {
		// The base class receives the field's byte length and its name decoded with the given
		// encoding.
		super(dbe, blk, column, info.length, info.decode(encoding), info,
				encoding);
		indexInfo = info;
		// Auxiliary bytes are transcoded and set only when the field description carries them.
		if (info.auxBytes != null)
			setAuxBytes(CharsetCodec.transcode(info.auxBytes, encoding));
	}

	private DbfColumn2() {
	}

	public Object clone() {
		// Uses the private empty constructor and then `copyFrom`, so the clone gets the base state
		// plus the same `indexInfo` reference.
		DbfColumn2 rv = new DbfColumn2();
		rv.copyFrom(this);
		return rv;
	}

	public void copyFrom(Column d1) {
		super.copyFrom(d1);
		// The cast assumes the source is also a `DbfColumn2`; any other `Column` fails here with a
		// `ClassCastException`.
		this.indexInfo = ((DbfColumn2) d1).indexInfo;
	}

	/**
	 * Returns true if the DBF field type is stored as a memo
	 * 
	 * @param binaryStrings
	 * @param dialect
	 * @param length
	 * @return
	 */
	protected final static boolean isMemoType(byte type, boolean binaryStrings,
			short dialect, int length) {
		// Agrees with `toDbfType`: 'B' counts as memo exactly when it maps to `LONGVARBINARY`. 'V'
		// counts as memo only when its length exceeds 4 and the dialect is not 0x32; for example,
		// length 10 under dialect 0x8b is memo storage.
		return type == 'M' || type == 'G' || type == 'P' || type == '0'
				|| type == 'W' ||
				(type == 'B' && (binaryStrings || dialect == 0x8b)) ||
				(type == 'V' && length > 4 && dialect != 0x32);
	}

	/**
	 * Converts a DBF field type byte to an SQL type
	 * 
	 * @param binaryStrings
	 * @param dialect
	 * @return
	 */
	protected final static int toDbfType(byte type, boolean binaryStrings,
			short dialect) {
		switch (type) {
			// INTEGER
			case '+':
			case 'I':
				return Types.INTEGER;
			case '0':
				return Types.LONGVARBINARY;
			case '1':
				return Types.VARBINARY;
			case '2':
				return Types.BINARY;
				// DATETIME
			case '@':
			case 'T':
				return Types.TIMESTAMP;
			case 'B':
				// The same 'B' byte means binary memo data under these conditions and an 8-byte
				// double otherwise.
				if (binaryStrings || dialect == 0x8b) {
					return Types.LONGVARBINARY;
				} else
					return Types.DOUBLE;
				// CHAR
			case 'C':
			case 'c':
				// Only dialect 0x32 gives fixed-width `CHAR`; every other dialect reports
				// `VARCHAR`.
				switch (dialect) {
					case 0x32:
						return Types.CHAR;
					default:
						return Types.VARCHAR;
				}
				// DATE
			case 'D':
			case 'd':
				return Types.DATE;
				// NUMERIC
			case 'F':
			case 'N':
			case 'f':
			case 'n':
				return Types.NUMERIC;
			case 'G':
				return Types.JAVA_OBJECT;
				// LOGICAL
			case 'L':
			case 'l':
				return Types.BIT;
				// MEMO
			case 'M':
				return Types.LONGVARCHAR;
			case 'O':
				return Types.DOUBLE;
			case 'P':
				return 1113;
			case 'Q':
				return Types.VARBINARY;
				// VARCHAR
			case 'V':
				switch (dialect) {
					case 0x32:
						return Types.VARCHAR;
					default:
						return Types.LONGVARCHAR;
				}
			case 'W':
				return Types.BLOB;
				// CURRENCY
			case 'Y':
				// The same code that `mapColumnType` assigns to a column named Currency, which is
				// written back as field type 'Y'.
				return 1112;
			default:
				// Bytes not listed here yield this sentinel instead of throwing.
				return -80298029;
		}
	}

	/**
	 * map the column type from JDBC or SQL types to DBF
	 * 
	 * @param column
	 * @throws SQLException
	 */
	protected final static void mapColumnType(DbfColumn dcol,
			SerializableColumn column, boolean isDbf, boolean isClipper,
			String encoding) throws SQLException {
		// An `OTHER` type is resolved only by the column name (Currency or Graphics); any other
		// name is rejected with error code 139264.
		if (column.getDataType() == Types.OTHER) {
			if ("Currency".equalsIgnoreCase(column.getColumnName()))
				column.setType(1112);
			else if ("Graphics".equalsIgnoreCase(column.getColumnName()))
				column.setType(1113);
			else
				throw SQLState.SQLException("DBF driver don't know the "
						+ "SQL type " + column.getColumnName()
						+ " of " + column.getColumnLabel(), 139264);
		} else if ((column.getDataType() == Types.NUMERIC || column.getDataType() == Types.DECIMAL)
				&& column.getPrecision() <= 0)
			column.setType(Types.DOUBLE);
		// recalculate length values
		switch (column.getDataType()) {
			case Types.BIT:
			case Types.BOOLEAN:
				column.setLength(1);
				dcol.fieldType = 'L';
				break;
			case Types.TINYINT:
			case Types.SMALLINT:
			case 1115:
			case 1116:
				// Small integer types fall through and are stored as a 4-byte binary 'I' field.
				column.setType(Types.INTEGER);
			case Types.INTEGER:
				// integer value stored in 4 byte value
				column.setLength(4);
				dcol.fieldType = 'I';
				dcol.binary = true;
				break;
			case Types.BIGINT:
				// Falls through into the numeric case, where the length is recomputed from
				// precision and scale.
				column.setType(Types.NUMERIC);
				column.setLength(20);
			case Types.NUMERIC:
			case Types.DECIMAL:
				// The length is the precision, plus one for the decimal point when scale is
				// positive. Precision 10 with scale 2 gives length 11. Precision 25 with scale 3
				// gives 26, which is capped to length 20 and precision 19 with scale 3.
				if (column.getScale() <= 0) {
					column.setScale(0);
					column.setLength(column.getPrecision());
				} else {
					if (column.getScale() > column.getPrecision())
						column.setScale(column.getPrecision());
					column.setLength(column.getPrecision() + 1);// +dec_pt
				}
				if (column.getLength() > 20) {
					column.setLength(20);
					if (column.getScale() == 0)
						column.setPrecision(20);
					else
						column.setPrecision(19); // to allow dec. point
					if (column.getScale() > column.getPrecision())
						column.setScale(column.getPrecision());
				}
				dcol.fieldType = column.getDataType() == Types.NUMERIC ? (byte) 'N'
						: (byte) 'F';
				break;
			case Types.LONGVARBINARY:
				// Memo-style fields store a block reference: 4 bytes when `isDbf` is true, 10
				// characters otherwise.
				if (isDbf)
					column.setLength(4);
				else
					column.setLength(10);
				dcol.fieldType = '0';
				dcol.nullable = true;
				dcol.binary = true;
				break;
			case Types.VARBINARY:
				if (column.getLength() > 0xff)
					column.setLength(0xff);
				dcol.fieldType = '1';
				dcol.binary = true;
				break;
			case Types.BINARY:
				if (column.getLength() > 0xff)
					column.setLength(0xff);
				dcol.fieldType = '2';
				dcol.binary = true;
				break;
			case Types.LONGVARCHAR:
			case Types.CLOB:
				if (isDbf)
					column.setLength(4);
				else
					column.setLength(10);
				dcol.fieldType = 'M';
				dcol.nullable = true;
				dcol.binary = true;
				break;
			case Types.CHAR:
			case Types.VARCHAR:
				// Text longer than 255 is cut to 255, except under Clipper, which allows up to
				// 1024. For example, 2000 becomes 1024 under Clipper, while 500 stays 500.
				if (column.getLength() > 0xff) {
					if (isClipper) {
						if (column.getLength() > 1024)
							column.setLength(1024);
					} else
						column.setLength(0xff);
				}
				dcol.fieldType = 'C';
				break;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				column.setLength(8);
				dcol.fieldType = 'B';
				dcol.binary = true;
				// The scale is copied to the field description only when it lies between 0 and 18.
				if (column.getScale() >= 0 && column.getScale() <= 18)
					dcol.setScale(column.getScale());
				break;
			case Types.DATE:
				column.setLength(8);
				dcol.fieldType = 'D';
				break;
			case Types.TIME:
				column.setType(Types.TIMESTAMP);
			case Types.TIMESTAMP:
				column.setLength(8);
				dcol.fieldType = 'T';
				dcol.binary = true;
				break;
			case 1112:
				column.setLength(8);
				column.setScale(4);
				dcol.fieldType = 'Y';
				dcol.binary = true;
				break;
			case 1113:
				if (isDbf)
					column.setLength(4);
				else
					column.setLength(10);
				dcol.fieldType = 'P';
				dcol.nullable = true;
				dcol.binary = true;
				break;
			case 1114:
			case 1117:
			case 1118:
				column.setType(Types.BLOB);
			case Types.JAVA_OBJECT:
			case Types.BLOB:
				if (isDbf)
					column.setLength(4);
				else
					column.setLength(10);
				dcol.fieldType = 'G';
				dcol.nullable = true;
				dcol.binary = true;
				break;
			default:
				throw SQLState.SQLException(column.getColumnLabel()
						+ " has an unsupported SQL type:"
						+ TypeMapper.toTypeName(column.getDataType(), false), 139264);
		}
		// Copied after the switch so the description receives the adjusted type, length and scale;
		// the name is then upper-cased and encoded.
		dcol.copyFrom(column);
		dcol.textBytes = CharsetCodec.transcode(column.getColumnLabel()
				.toUpperCase(), encoding);
	}

	/**
	 * Returns the precision, one more when the field info has its flag set
	 * 
	 * @return
	 * @throws SQLException
	 */
	public int getPrecision(int dataType) throws SQLException {
		int p = super.getPrecision(dataType);
		// A positive precision is raised by one when the field description's `hasIndex` flag is
		// set; zero stays zero.
		if (p > 0 && indexInfo.hasIndex)
			p++;
		return p;
	}

	public int getDisplaySize() {
		switch (getType()) {
			case Types.DECIMAL:
			case Types.NUMERIC:
				// Numeric columns reserve one extra character, so a length of 11 displays as 12.
				return getLength() + 1; // dec. pt.
			default:
				return getLength();
		}
	}
}
