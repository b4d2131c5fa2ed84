/*
 * Describes one column of a result: its table, ordinal, name, display label, whether the label
 * must be shown with the table name, its remarks, and the type fields kept by BaseColumn.
 * indexColumns turns an array of these into a FlagList that maps names, labels and schema- or
 * catalog-prefixed keys to array positions. Along the way it marks clashing columns as qualified,
 * so that toString prints table.label. getMetaColumns builds fixed column layouts for numbered
 * query codes. writeObject and readObject store the fields in one fixed order that both must keep.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.FlagList;
import com.dorlafen.global.PropertyUtil;
import com.dorlafen.global.UpdateRequest;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * Column descriptions
 * 
 *
 */
public class ColumnInfo extends BaseColumn implements UpdateRequest, Serializable {

	private String remarks = null;
	private int ordinal = -1;
	private ColumnSpec table;
	private final static ColumnSpec EMPTY_TABLE = new ColumnSpec("");
	private String name = null;
	private String label = null;
	/**
	 * Set by indexColumns when another column shares this name or label; toString then prefixes
	 * the table name.
	 */
	private boolean qualified = false; /* labels are not unique */

	/**
	 * Filled lazily from the type name by getCacheKey unless it was set explicitly.
	 */
	private String cacheKey;
	private static final long STREAM_VERSION = 7632469809955703455L;

	public final void setRemarks(String value) {
		this.remarks = value;
	}

	public final String getRemarks() {
		return this.remarks;
	}

	public ColumnInfo(ColumnSpec table, int unique, String name, int type,
			int nullable, int precison, int scale, int base, String remarks) {
		super();
		this.table = table;
		this.ordinal = unique;
		this.name = name;
		// The label starts equal to the name until setLabel changes it.
		this.label = name;
		setType(type);
		setNullable(nullable);
		setPrecision(precison);
		setScale(scale);
		setBase(base);
		this.setRemarks(remarks);
	}

	public ColumnInfo(ColumnSpec table, int unique, String name, BaseColumn value) {
		this.table = table;
		this.ordinal = unique;
		this.name = name;
		this.label = name;
		// Type, nullability, precision, scale and base all come from the given BaseColumn.
		copyFrom(value);
	}

	public ColumnInfo() {
		super();
	}

	protected Object clone() {
		// Copies through copyFrom, which carries remarks, table, ordinal and name but not label,
		// qualified or cacheKey. The clone therefore starts with a null label and qualified set to
		// false.
		ColumnInfo col = new ColumnInfo();
		col.copyFrom(this);
		return col;
	}

	public void copyFrom(ColumnInfo value) {
		super.copyFrom(value);
		this.remarks = value.remarks;
		this.table = value.table;
		this.ordinal = value.ordinal;
		this.name = value.name;
	}

	/** ******************** getters *********************** */
	public int getOrdinal() {
		return ordinal;
	}

	public ColumnSpec getTable() {
		// Callers never receive null here; a shared placeholder table stands in when none was set.
		return table == null ? EMPTY_TABLE : table;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	public void setQualified(boolean value) {
		this.qualified = value;
	}

	public boolean isTopLevel() {
		ColumnSpec info = getTable();
		// True when the table has no catalog (null or empty) or the ordinal is negative, as with
		// the default constructor's -1.
		return info.getCatalog() == null || info.getCatalog().length() == 0 || ordinal < 0;
	}

	public void setCacheKey(String value) {
		this.cacheKey = value;
	}

	public String getCacheKey() {
		if (cacheKey == null) {
			// Computed once from the type at that moment; a later setType does not refresh it.
			cacheKey = TypeMapper.getTypeName(getType());
		}
		return cacheKey;
	}

	/** ******************** serialization ********************** */

	/*
	 * writeObject/readObject for the custom Serializable form
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(ordinal);
		if (table == null) {
			out.writeObject(null);
		} else {
			// The table is written as a clone rather than the shared instance; a null table is
			// written as null and read back as null.
			out.writeObject(table.clone());
		}
		out.writeObject(name);
		out.writeObject(label);
		out.writeBoolean(qualified);
		out.writeInt(getNullable());
		out.writeInt(getType());
		out.writeInt(getPrecision());
		out.writeInt(getScale());
		out.writeInt(getBase());
		out.writeObject(getRemarks());
	}

	/*
	 * as above
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Reads must follow writeObject's order exactly: ordinal, table, name, label, qualified,
		// nullable, type, precision, scale, base, remarks. cacheKey is not stored and is rebuilt
		// on demand.
		ordinal = in.readInt();
		table = (ColumnSpec) in.readObject();
		name = (String) in.readObject();
		label = (String) in.readObject();
		qualified = in.readBoolean();
		setNullable(in.readInt());
		setType(in.readInt());
		setPrecision(in.readInt());
		setScale(in.readInt());
		setBase(in.readInt());
		this.setRemarks((String) in.readObject());
	}

	public String toString() {
		if (table == null || !qualified) {
			return label;
		}
		// For example, label ID on a qualified column of table ORDERS prints as ORDERS.ID.
		return new StringBuffer().append(table.getName()).append(".").append(label).toString();
	}

	public int hashCode() {
		// Hashes the key that appendKey builds, so two columns with the same table name (in any
		// case) and the same ordinal hash alike.
		return appendKey(new StringBuffer()).toString().hashCode();
	}

	public StringBuffer appendKey(StringBuffer buf) {
		if (table != null) {
			buf.append(table.getName().toLowerCase());
			buf.append('.');
		}
		// The ordinal is appended as a single char, so table Orders with ordinal 3 yields
		// "orders." followed by the character with code 3.
		return buf.append((char) getOrdinal());
	}

	/*
	 * add columns names and labels to index, returns index.
	 */

	public final static FlagList indexColumns(ColumnInfo[] columns) {

		// Sized at sixteen slots per column, for example 80 for five columns, leaving room for the
		// several keys each column may add.
		FlagList index = new FlagList(columns.length << 4, true);
		for (int i = 0; i <= columns.length - 1; i++) {
			ColumnInfo col = (ColumnInfo) columns[i];
			if (col == null) {
				continue;
			}
			ColumnSpec table = col.getTable();
			// add column name into the index and resolve conflicts
			{
				boolean add = true;
				// Per the existing comment, put returns a negative value when the name is new;
				// otherwise k is used as the position of the earlier column that already has this
				// name.
				int k = index.put(col.getName(), i);
				if (k >= 0) {
					// returns < 0 when the item is not found
					ColumnInfo col2 = (ColumnInfo) columns[k];
					// A clash with another column of the very same ColumnSpec instance (compared
					// by reference) skips the extra prefixed key. A clash across tables marks this
					// column qualified, and the earlier column too when its label still equals
					// this name. For example, ID from table A at 0 and ID from table B at 1 both
					// become qualified and later print as A.ID and B.ID.
					if (col != col2) {
						// k'th col as compare to current column
						if (table == col2.getTable()) {
							// ignore column, table field of the
							// column is same
							add = false;
						} else {
							// same name in different tables: qualify labels
							if (col2.getLabel().equalsIgnoreCase(col.getName())
									&& col2.getLabel().equalsIgnoreCase(col.getLabel())) {
								col2.setQualified(true);
							}
							col.setQualified(true);
						}
					}
					// Writes k back, so the plain name keeps pointing at the earlier column rather
					// than the i that put just stored.
					index.put(col.getName(), k);
				} else if (col.qualified) {
					// A column already marked qualified whose name is new here is replaced in the
					// caller's array by a clone with its label restored. From here on, col refers
					// to that clone.
					columns[i] = (ColumnInfo) col.clone();
					columns[i].setLabel(col.getLabel());
					col = columns[i];
				}
				// Unless skipped above, the column is also reachable as schema.name, or as
				// catalog.name when the table has no schema, e.g. sales.ID.
				if (add) {
					// add names
					if (table.getSchema() != null) {
						// schema.name
						index.put(new StringBuffer().append(table.getSchema()).append(
								".").append(col.getName()).toString(), i);
					} else {
						// catalog.name
						index.put(new StringBuffer().append(table.getCatalog()).append(
								".").append(col.getName()).toString(), i);
					}
				}
			}

			// add column labels into columns keys
			if (!col.getLabel().equalsIgnoreCase(col.getName())) {
				// Labels are indexed only when they differ from the name ignoring case. Clashes
				// follow the same rules as names, except that the earlier index is not written
				// back, so the plain label ends up mapping to this column.
				boolean add = true;
				int k = index.put(col.getLabel(), i);
				// A label that no earlier column used clears the qualified flag on this column.
				if (k >= 0) {
					ColumnInfo col2 = (ColumnInfo) columns[k];
					if (col != col2) {
						if (table == col2.getTable()) {
							// same table
							add = false;
						} else {
							// same label in different tables: qualify labels
							if (col2.getLabel().equalsIgnoreCase(col.getLabel())) {
								col2.setQualified(true);
							}
							col.setQualified(true);
						}
					}
				} else {
					// reset to false
					col.setQualified(false);
				}
				// Uses the same schema or catalog prefix as for names, e.g. sales.Total for a
				// label Total.
				if (add) {
					if (table.getSchema() != null) {
						// schema.label
						index.put(new StringBuffer().append(table.getSchema()).append(
								".").append(col.getLabel()).toString(), i);
					} else {
						// catalog.label
						index.put(new StringBuffer().append(table.getCatalog()).append(
								".").append(col.getLabel()).toString(), i);
					}
				}
			}
		}
		// add each column's display name
		for (int i = 0; i < columns.length; i++) {
			// Display names go in after all clashes are settled, so a qualified column can also be
			// found as table.label, e.g. ORDERS.ID.
			ColumnInfo col = (ColumnInfo) columns[i];
			if (col != null) {
				index.put(col.toString(), i);
			}
		}
		// index plain labels last
		for (int i = 0; i < columns.length; i++) {
			ColumnInfo col = (ColumnInfo) columns[i];
			// Uses case-sensitive equals, unlike the earlier passes, so a label id on a column
			// named ID is indexed here. Running this pass last lets plain labels take over entries
			// with the same text, just as the write-back above relies on put replacing stored
			// positions.
			if (col != null && !col.getLabel().equals(col.getName())) {
				index.put(col.getLabel(), i);
			}
		}
		return index;
	}

	public static ColumnInfo[] getMetaColumns(int sql, PropertyUtil settings, String remarks)
			throws SQLException {
		// An unrecognised code returns null.
		ColumnInfo[] meta = null;
		switch (sql) {
		// Each case builds a fixed layout in which every column has no table, an ordinal equal to
		// its array index and the shared remarks. Arguments follow the constructor's order: type,
		// nullable, precision, scale, base.
		case 1:
			meta = new ColumnInfo[2];
			meta[0] = new ColumnInfo(null, 0, "TABLE_SCHEM", 12, 1,
					128, 0, 0, remarks);
			meta[1] = new ColumnInfo(null, 1, "TABLE_CATALOG", 12, 1,
					128, 0, 0, remarks);
			break;
		case 21:
			// Two dbType values get an eleventh column. The array size is chosen first and that
			// extra column filled at once; the ten common columns are then filled below.
			if (settings.dbType == 12
					|| settings.dbType == 11) {
				meta = new ColumnInfo[11];
				meta[10] = new ColumnInfo(null, 10, "ORDINAL_POSITION",
						4, 0, 11, 0, 0, remarks);
			} else {
				meta = new ColumnInfo[10];
			}
			meta[0] = new ColumnInfo(null, 0, "TABLE_CAT", 12, 1, 128,
					0, 0, remarks);
			meta[1] = new ColumnInfo(null, 1, "TABLE_SCHEM", 12, 1,
					128, 0, 0, remarks);
			meta[2] = new ColumnInfo(null, 2, "TABLE_NAME", 12, 0,
					128, 0, 0, remarks);
			meta[3] = new ColumnInfo(null, 3, "TABLE_TYPE", 12, 0,
					128, 0, 0, remarks);
			meta[4] = new ColumnInfo(null, 4, "REMARKS", 12, 1, 254,
					0, 0, remarks);
			// maybe NULL
			meta[5] = new ColumnInfo(null, 5, "TYPE_CAT", 12, 1, 128,
					0, 0, remarks);
			meta[6] = new ColumnInfo(null, 6, "TYPE_SCHEM", 12, 1,
					128, 0, 0, remarks);
			meta[7] = new ColumnInfo(null, 7, "TYPE_NAME", 12, 1, 128,
					0, 0, remarks);
			meta[8] = new ColumnInfo(null, 8, "SELF_REFERENCING_COL_NAME",
					12, 1, 128, 0, 0, remarks);
			meta[9] = new ColumnInfo(null, 9, "REF_GENERATION", 12, 1,
					128, 0, 0, remarks);
			break;
		case 22:
			meta = new ColumnInfo[7];
			meta[0] = new ColumnInfo(null, 0, "TABLE_CAT", 12, 1, 128,
					0, 0, remarks);
			meta[1] = new ColumnInfo(null, 1, "TABLE_SCHEM", 12, 1,
					128, 0, 0, remarks);
			meta[2] = new ColumnInfo(null, 2, "TABLE_NAME", 12, 0,
					128, 0, 0, remarks);
			meta[3] = new ColumnInfo(null, 3, "GRANTOR", 12, 1, 128, 0,
					0, remarks);
			meta[4] = new ColumnInfo(null, 4, "GRANTEE", 12, 0, 254, 0,
					0, remarks);
			meta[5] = new ColumnInfo(null, 5, "PRIVILEGE", 12, 0, 128,
					0, 0, remarks);
			meta[6] = new ColumnInfo(null, 6, "IS_GRANTABLE", 12, 1,
					128, 0, 0, remarks);
			break;
		case 31:
			meta = new ColumnInfo[18];
			meta[0] = new ColumnInfo(null, 0, "TABLE_CAT", 12, 1, 128,
					0, 0, remarks);
			meta[1] = new ColumnInfo(null, 1, "TABLE_SCHEM", 12, 1,
					128, 0, 0, remarks);
			meta[2] = new ColumnInfo(null, 2, "TABLE_NAME", 12, 0,
					128, 0, 0, remarks);
			meta[3] = new ColumnInfo(null, 3, "COLUMN_NAME", 12, 0,
					128, 0, 0, remarks);
			meta[4] = new ColumnInfo(null, 4, "DATA_TYPE", 5, 0, 6,
					0, 0, remarks);
			meta[5] = new ColumnInfo(null, 5, "TYPE_NAME", 12, 0, 128,
					0, 0, remarks);
			meta[6] = new ColumnInfo(null, 6, "COLUMN_SIZE", 4, 1,
					11, 0, 0, remarks);
			meta[7] = new ColumnInfo(null, 7, "BUFFER_LENGTH", 4,
					1, 11, 0, 0, remarks);
			meta[8] = new ColumnInfo(null, 8, "DECIMAL_DIGITS", 5,
					1, 6, 0, 0, remarks);
			meta[9] = new ColumnInfo(null, 9, "NUM_PREC_RADIX", 5,
					1, 6, 0, 0, remarks);
			meta[10] = new ColumnInfo(null, 10, "NULLABLE", 5, 0, 6,
					0, 0, remarks);
			meta[11] = new ColumnInfo(null, 11, "REMARKS", 12, 1, 254,
					0, 0, remarks);
			meta[12] = new ColumnInfo(null, 12, "COLUMN_DEF", 12, 1,
					128, 0, 0, remarks);
			meta[13] = new ColumnInfo(null, 13, "SQL_DATA_TYPE", 5,
					0, 6, 0, 0, remarks);
			meta[14] = new ColumnInfo(null, 14, "SQL_DATETIME_SUB",
					5, 1, 6, 0, 0, remarks);
			meta[15] = new ColumnInfo(null, 15, "CHAR_OCTET_LENGTH",
					4, 1, 11, 0, 0, remarks);
			meta[16] = new ColumnInfo(null, 16, "ORDINAL_POSITION",
					4, 0, 11, 0, 0, remarks);
			meta[17] = new ColumnInfo(null, 17, "IS_NULLABLE", 12, 1,
					128, 0, 0, remarks);
			break;
		case 32:
			meta = new ColumnInfo[8];
			meta[0] = new ColumnInfo(null, 0, "TABLE_CAT", 12, 1, 128,
					0, 0, remarks);
			meta[1] = new ColumnInfo(null, 1, "TABLE_SCHEM", 12, 1,
					128, 0, 0, remarks);
			meta[2] = new ColumnInfo(null, 2, "TABLE_NAME", 12, 0,
					128, 0, 0, remarks);
			meta[3] = new ColumnInfo(null, 3, "COLUMN_NAME", 12, 0,
					128, 0, 0, remarks);
			meta[4] = new ColumnInfo(null, 4, "GRANTOR", 12, 1, 64, 0,
					0, remarks);
			meta[5] = new ColumnInfo(null, 5, "GRANTEE", 12, 0, 64, 0,
					0, remarks);
			meta[6] = new ColumnInfo(null, 6, "PRIVILEGE", 12, 0, 64,
					0, 0, remarks);
			meta[7] = new ColumnInfo(null, 7, "IS_GRANTABLE", 12, 1,
					3, 0, 0, remarks);
			break;
		case 41:
			meta = new ColumnInfo[8];
			meta[0] = new ColumnInfo(null, 0, "SCOPE", 5, 1, 6, 0,
					0, remarks);
			meta[1] = new ColumnInfo(null, 1, "COLUMN_NAME", 12, 0,
					128, 0, 0, remarks);
			meta[2] = new ColumnInfo(null, 2, "DATA_TYPE", 5, 0, 6,
					0, 0, remarks);
			meta[3] = new ColumnInfo(null, 3, "TYPE_NAME", 12, 0, 128,
					0, 0, remarks);
			meta[4] = new ColumnInfo(null, 4, "COLUMN_SIZE", 4, 1,
					11, 0, 0, remarks);
			meta[5] = new ColumnInfo(null, 5, "BUFFER_LENGTH", 4,
					1, 11, 0, 0, remarks);
			meta[6] = new ColumnInfo(null, 6, "DECIMAL_DIGITS", 5,
					0, 6, 0, 0, remarks);
			meta[7] = new ColumnInfo(null, 7, "PSEUDO_COLUMN", 5,
					0, 6, 0, 0, remarks);
			break;
		}
		return meta;
	}

}
