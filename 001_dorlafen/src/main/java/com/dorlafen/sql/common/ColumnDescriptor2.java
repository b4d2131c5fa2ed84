/*
 * Describes one result or table column. On top of the base descriptor it keeps the owning table
 * name, a position, the column name (name2), a display label, a qualified flag and a catalog.
 * Descriptors come from the constructors, from copyFrom and copyArray, or as fixed metadata column
 * sets from createMetaDataColumns. buildNameIndex then maps the names, labels and table-prefixed
 * keys of an array of them to array positions, setting qualified flags as it resolves clashes.
 * Serialization is hand-written, so writeObject and readObject must keep the same field order.
 */
package com.dorlafen.sql.common;

import com.dorlafen.connection.ConnectionSettings;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ColumnMetaData;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectIntHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 建立一个列描述符.<p>

 注意，该列在复制的过程中，一定要同时复制名称.
 */
public class ColumnDescriptor2 extends ColumnDescriptor implements ColumnMetaData,
		Serializable {
	/**
	 * Set from the tableCat constructor argument and by copyFrom; getTableCatalog does not read
	 * this field but takes the table's name.
	 */
	private String catalog = null; // 当前表所在的目录.

	/**
	 * isCurrency treats a negative value as not a table column, and appendKey uses it;
	 * createMetaDataColumns gives each column its array index.
	 */
	private int position = -1; // 该列在表中的位置，-1表示临时列，非表中的列.

	private QualifiedName table; // 列所在的表名，可能为null.

	/**
	 * Transient, yet writeObject writes it explicitly, so the name survives serialization;
	 * toSqlText returns it and buildNameIndex keys on it.
	 */
	private transient String name2 = null; // 列的名称.

	/**
	 * Both field-setting constructors start it equal to name2; toString and buildNameIndex read
	 * it.
	 */
	private String label = null; // 该列的别名，即如果select cName as column，那么column就是别名名称.

	/**
	 * When true and a table is set, toString prefixes the table's display name; buildNameIndex
	 * sets and clears it as names clash.
	 */
	private boolean qualified = false; // 是否是带预部分，即a.colName.

	/**
	 * Filled lazily by getClassName and not written by writeObject, so it is resolved again after
	 * deserialization.
	 */
	private String className; // 该列的输出类型.

	private static final long serialVersionUID = 4L;

	/**
	 * 为该列指定了一个catalog名字，默认为Null.
	 * @param catalog
	 */
	public final void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	/**
	 * 获取该列的catalog名字.
	 * @return String
	 */
	public final String getCatalog() {
		return this.catalog;
	}

	/**
	 * Arguments are stored by position, not by their names: displayType goes to setType, visible
	 * to setRadix, size to setScale, precision to setPrecision, scale to setNumPrecRadix and
	 * tableCat to setCatalog. For example createMetaDataColumns passes (Types.VARCHAR,
	 * columnNullable, 128, 0, 0), so 128 lands in the scale.
	 */
	public ColumnDescriptor2(QualifiedName tableName, int position, String name2,
			int displayType, int visible, int size, int precision, int scale,
			String tableCat) {
		this.table = tableName;
		this.position = position;
		this.name2 = name2;
		this.label = name2;
		setType(displayType);
		setRadix(visible);
		setScale(size);
		setPrecision(precision);
		setNumPrecRadix(scale);
		setCatalog(tableCat);
	}

	/**
	 * copyFrom runs first, so table, position, name and label come from the arguments while
	 * everything else comes from other.
	 */
	public ColumnDescriptor2(QualifiedName tableName, int position, String name2,
			ColumnDescriptor other) {
		this.copyFrom(other);
		this.table = tableName;
		this.position = position;
		this.name2 = name2;
		this.label = name2;
	}

	/**
	 * Used by copyArray before copyFrom; name and label stay null until set, and buildNameIndex
	 * needs a non-null label.
	 */
	public ColumnDescriptor2() {
	}

	public void copyFrom(ColumnDescriptor other) {
		super.copyFrom(other);
		// Only a ColumnDescriptor2 source carries these fields; qualified and className are not
		// copied, and the table reference is shared, not cloned.
		if (other instanceof ColumnDescriptor2) {
			ColumnDescriptor2 cs = (ColumnDescriptor2) other;
			this.catalog = cs.catalog;
			this.table = cs.table;
			this.position = cs.position;
			this.name2 = cs.name2;
			this.label = cs.label; // 克隆别名.
		}
	}

	/**
	 * Each copy is a fresh object, so buildNameIndex can change its qualified flag without
	 * touching the source, although both still point at the same table objects.
	 */
	public static ColumnDescriptor2[] copyArray(ColumnDescriptor2[] columns) {
		ColumnDescriptor2[] newDescriptor = new ColumnDescriptor2[columns.length];
		for (int i = 0; i < columns.length; i++) {
			newDescriptor[i] = new ColumnDescriptor2();
			newDescriptor[i].copyFrom(columns[i]);
		}

		return newDescriptor;
	}

	/**
	 Return the position of this column in a Table. 0 is the first position. 
	 */
	public int getPosition() {
		return this.position;
	}

	/**
	 Return the table name, or null if there is none table.
	 * @return
	 */
	public QualifiedName getTable() {
		return this.table;
	}

	/**
	 * These four accessors and getTableAlias return null without a table; otherwise catalog maps
	 * to the table's getName, schema to getAlias, type to getCatalog, name to getDisplayName and
	 * alias to getSchema.
	 */
	public String getTableCatalog() {
		return table == null ? null : table.getName();
	}

	public String getTableSchema() {
		return table == null ? null : table.getAlias();
	}
	
	public String getTableType() {
		return table == null ? null : table.getCatalog();
	}
	
	public String getTableName() {
		return table == null ? null : table.getDisplayName();
	}
	
	//<ignore_javascript>
	public String getTableAlias() {
		return table == null ? null : table.getSchema();
	}

	//</ignore_javascript>

	public String toSqlText() {
		return name2;
	}

	public void setNameFrom(ColumnSource cs) {
		this.name2 = cs.getColumnName();
	}

	// 修改名字.
	public void setName2(String name2) {
		this.name2 = name2;
	}
	
	/**
	 Return the user-supplied label.
	 */
	public String getLabel() {
		return label;
	}

	// 改变别名.
	public void setLabel(String label) {
		this.label = label;
	}

	public void setQualified2(boolean qualified) {
		this.qualified = qualified;
	}

	public boolean isQualified() {
		return this.qualified;
	}

	public void setQualified(boolean qualified) {
		this.qualified = qualified;
	}

	/**
	 表信息缺失或者不是表中的列时，也返回true.
	 */
	public boolean isCurrency() {
		// The null test must come before length() to avoid a NullPointerException; every column
		// from createMetaDataColumns has a null table and so reports true.
		return super.isCurrency()
				|| getTableCatalog() == null
				|| getTableCatalog().length() == 0
				|| position < 0; // 如果不是表中的，而是表达式中产生出来的
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getClassName() {
		// Resolved once from size() and cached; a later setClassName replaces the cached value.
		if (className == null) {
			// 通过一个普通的类型获取出类名.
			className = ColumnTypeResolver.resolveClassName(size());
		}

		return className;
	}

	// 写入对象.
	private void writeObject(ObjectOutputStream out) throws IOException {
		// This order is the stream format and readObject reads the same sequence; the table goes
		// out as a clone of the QualifiedName, or as null.
		out.writeInt(position);

		if (table == null) {
			out.writeObject(null);
		} else {
			out.writeObject(table.clone());
		}

		out.writeObject(name2);
		out.writeObject(label);
		out.writeBoolean(qualified);

		// The second int is taken from size() and is restored by readObject through setType.
		out.writeInt(getRadix());
		out.writeInt(size());
		out.writeInt(getScale());
		out.writeInt(getPrecision());
		out.writeInt(getNumPrecRadix());
		out.writeObject(getCatalog());

		out.writeBoolean(isAutoIncrement());
		// The flag tells readObject whether an object follows; when no value is set, nothing else
		// is written for it.
		out.writeBoolean(isValueSet()); // 是否带值

		if (isValueSet()) {
			out.writeObject(getValue());
		}
		out.writeBoolean(isReadOnly());
		out.writeBoolean(isSearchable());
	}

	// 读取该对象.
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Reads in exactly writeObject's order; any change to one method must be mirrored in the
		// other.
		position = in.readInt();
		table = (QualifiedName) in.readObject();

		name2 = (String) in.readObject();

		label = (String) in.readObject(); // 读入别名.
		qualified = in.readBoolean();

		setRadix(in.readInt());
		// Restores the int that writeObject took from size().
		setType(in.readInt());
		setScale(in.readInt());
		setPrecision(in.readInt());
		setNumPrecRadix(in.readInt());

		setCatalog((String) in.readObject());

		setAutoIncrement(in.readBoolean());

		if (in.readBoolean()) {
			setValue(in.readObject());
		}

		setReadOnly(in.readBoolean());
		setSearchable(in.readBoolean());
	}

	public String toString() {
		// With a table whose display name is EMP, qualified true and label ID this gives EMP.ID;
		// otherwise just ID.
		return getQualifiedLabel();
	}

	protected String getQualifiedLabel() {
		return (table != null && qualified) ? ( table.getDisplayName() + "." + label)
				: label;
	}

	//<ignore_javascript>
	public int hashCode() {
		// Built from appendKey, so name and label play no part: two columns with the same table
		// display name and position hash alike.
		return appendKey(new StringBuffer()).toString().hashCode();
	}

	public StringBuffer appendKey(StringBuffer sb) {
		if (table != null) {
			sb.append(table.getDisplayName().toLowerCase());
			sb.append('.');
		}

		// The position is appended as one char, not as digits: table Emp at position 2 gives
		// "emp." followed by the char with code 2; without a table only that char remains.
		return sb.append((char) getPosition());
	}

	//</ignore_javascript>

	/**
	Builds list of keys that can be used to access a column in the
	array of ColumnDescriptors.
	   
	These keys are built from table names/aliases (if not null),
	"." and column names.
	   
	@return Index keys (Strings). Map points to an integer position. 
	Returns a map from column name to position.
	*/
	public final static ObjectIntHashMap buildNameIndex(ColumnDescriptor2[] columns) {
		// Allows 16 slots per column. The passed array is changed in place: qualified flags are
		// set or cleared, and a qualified column without a name clash is replaced by a clone. Each
		// non-null column needs a non-null label, since equalsIgnoreCase is called on it.
		ObjectIntHashMap nameToPosition = new ObjectIntHashMap(columns.length << 4, true);

		for (int i = 0; i < columns.length; i++) {
			ColumnDescriptor2 c = columns[i];

			// a column may be null
			if (c == null) {
				continue;
			}

			// put returns the position held before; the code treats 0 or more as a clash and a
			// negative result as a new key.
			int old = nameToPosition.put(c.toSqlText(), i); // 注意，这里放入该列的名称

			boolean alias = true;
			// On a clash the earlier column keeps the plain name. Columns of different tables both
			// become qualified, the earlier one only when its label matches the new column's name
			// and label ignoring case. "Same table" is tested by reference, not by equals.
			if (old >= 0) {
				/** 名称已被占用 */
				ColumnDescriptor2 c2 = columns[old];
				if (c == c2) {
					; // 如果与它自身相同，用不着设置.
				} else if (c.getTable() == c2.getTable()) {
					alias = false; // 同一个表的列，不再登记带表名的键
				} else {
					if (c2.getLabel().equalsIgnoreCase(c.toSqlText())
							&& c2.getLabel().equalsIgnoreCase(c.getLabel())) {
						c2.setQualified2(true);
					}

					c.setQualified2(true); // 出现两个名称相同的列，需要带表名显示
				}

				// Example: columns 0 and 1 named ID from tables named A and B with no alias. ID
				// first maps to 0, then put returns 0 for column 1, both become qualified, ID goes
				// back to 0, and A.ID and B.ID are added below as 0 and 1.
				nameToPosition.put(c.toSqlText(), old); // 恢复原来的位置
			} else if (c.qualified) {
				// 复制该列，避免修改共用的描述符
				columns[i] = (ColumnDescriptor2) c.clone();
				columns[i].setLabel(c.getLabel());
				c = columns[i];
			}

			if (alias) {
				// 登记带前缀的列名
				if (c.getTableSchema() != null) {
					nameToPosition.put(c.getTableSchema() + "." + c.toSqlText(), i);
				} else if (c.getTableCatalog() != null) {
					nameToPosition.put(c.getTableCatalog() + "." + c.toSqlText(), i);
				}
			}

			// Label keys get the same clash handling as names, except that a clash with the column
			// itself, or no clash at all, clears qualified; this test ignores case.
			if (!c.getLabel().equalsIgnoreCase(c.toSqlText())) { // 别名与列名不同时，再登记别名
				alias = true;
				old = nameToPosition.put(c.getLabel(), i);
				if (old >= 0) {
					ColumnDescriptor2 c2 = columns[old];
					if (c == c2) {
						// 如果相等，即说明就是同一个.
						alias = false;
						c.setQualified2(false);
					} else if (c.getTable() == c2.getTable()) {
						// 是同一个表，则都不登记了.
						alias = false;
					} else {
						if (c2.getLabel().equalsIgnoreCase(c.getLabel())) {
							c2.setQualified2(true);
						}

						c.setQualified2(true);
					}
				} else {
					c.setQualified2(false); // 没有冲突
				}

				if (alias) {
					if (c.getTableSchema() != null) {
						nameToPosition.put(c.getTableSchema() + "." + c.getLabel(), i);
					} else if (c.getTableCatalog() != null) {
						nameToPosition
								.put(c.getTableCatalog() + "." + c.getLabel(), i);
					}
				}
			}
		}

		// 登记每列的显示名称
		for (int i = 0; i < columns.length; i++) {
			// Second pass: registers toString, which reflects the flags set above, so a qualified
			// column is also found by display name plus label; a later column with the same text
			// overwrites an earlier one.
			if (columns[i] != null) {
				nameToPosition.put(columns[i].toString(), i);
			}
		}

		for (int i = 0; i < columns.length; i++) {
			// Third pass, case-sensitive unlike the loop above: a label that differs from the name
			// only in case, such as id for ID, is registered here, and a later column with the
			// same label wins.
			if (columns[i] != null
					&& !columns[i].getLabel().equals(columns[i].toSqlText())) { // 列名与别名不同
				nameToPosition.put(columns[i].getLabel(), i);
			}
		}

		return nameToPosition;
	}

	/**
	 * Returns a fixed column set for the given action code, or null for any code not listed. Every
	 * column has a null table, its array index as position and the catalog argument as catalog;
	 * only action 21 reads settings.
	 */
	public static ColumnDescriptor2[] createMetaDataColumns(int action,
			ConnectionSettings settings, String catalog) throws SQLException {
		ColumnDescriptor2[] columns = null;
		switch (action) {
		case 1:
			columns = new ColumnDescriptor2[2];
			columns[0] = new ColumnDescriptor2(null, 0, "TABLE_SCHEM", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[1] = new ColumnDescriptor2(null, 1, "TABLE_CATALOG", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			break;
		case 21:
			// protocolVersion 11 or 12 gives 11 slots; the same test below fills slot 10, so the
			// two tests must stay alike or the array ends with a null slot or an index error.
			columns = new ColumnDescriptor2[settings.protocolVersion == 12
					|| settings.protocolVersion == 11 ? 11
					: 10];
			columns[0] = new ColumnDescriptor2(null, 0, "TABLE_CAT", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[1] = new ColumnDescriptor2(null, 1, "TABLE_SCHEM", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);

			columns[2] = new ColumnDescriptor2(null, 2, "TABLE_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[3] = new ColumnDescriptor2(null, 3, "TABLE_TYPE", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[4] = new ColumnDescriptor2(null, 4, "REMARKS", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 254, 0, 0, catalog);

			columns[5] = new ColumnDescriptor2(null, 5, "TYPE_CAT", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[6] = new ColumnDescriptor2(null, 6, "TYPE_SCHEM", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[7] = new ColumnDescriptor2(null, 7, "TYPE_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[8] = new ColumnDescriptor2(null, 8, "SELF_REFERENCING_COL_NAME",
					Types.VARCHAR, ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[9] = new ColumnDescriptor2(null, 9, "REF_GENERATION", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);

			// 版本为12或11时多一列
			if (settings.protocolVersion == 12
					|| settings.protocolVersion == 11) {
				columns[10] = new ColumnDescriptor2(null, 10, "ORDINAL_POSITION",
						Types.INTEGER, ResultSetMetaData.columnNoNulls, 11, 0, 0,
						catalog);
			}
			break;
		case 22:
			columns = new ColumnDescriptor2[7];
			columns[0] = new ColumnDescriptor2(null, 0, "TABLE_CAT", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[1] = new ColumnDescriptor2(null, 1, "TABLE_SCHEM", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);

			columns[2] = new ColumnDescriptor2(null, 2, "TABLE_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[3] = new ColumnDescriptor2(null, 3, "GRANTOR", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[4] = new ColumnDescriptor2(null, 4, "GRANTEE", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 254, 0, 0, catalog);
			columns[5] = new ColumnDescriptor2(null, 5, "PRIVILEGE", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[6] = new ColumnDescriptor2(null, 6, "IS_GRANTABLE", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			break;
		case 31:
			columns = new ColumnDescriptor2[18];
			columns[0] = new ColumnDescriptor2(null, 0, "TABLE_CAT", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[1] = new ColumnDescriptor2(null, 1, "TABLE_SCHEM", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[2] = new ColumnDescriptor2(null, 2, "TABLE_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[3] = new ColumnDescriptor2(null, 3, "COLUMN_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[4] = new ColumnDescriptor2(null, 4, "DATA_TYPE", Types.SMALLINT,
					ResultSetMetaData.columnNoNulls, 6, 0, 0, catalog);
			columns[5] = new ColumnDescriptor2(null, 5, "TYPE_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[6] = new ColumnDescriptor2(null, 6, "COLUMN_SIZE", Types.INTEGER,
					ResultSetMetaData.columnNullable, 11, 0, 0, catalog);
			columns[7] = new ColumnDescriptor2(null, 7, "BUFFER_LENGTH", Types.INTEGER,
					ResultSetMetaData.columnNullable, 11, 0, 0, catalog);
			columns[8] = new ColumnDescriptor2(null, 8, "DECIMAL_DIGITS",
					Types.SMALLINT, ResultSetMetaData.columnNullable, 6, 0, 0, catalog);
			columns[9] = new ColumnDescriptor2(null, 9, "NUM_PREC_RADIX", Types.SMALLINT,
					ResultSetMetaData.columnNullable, 6, 0, 0, catalog);
			columns[10] = new ColumnDescriptor2(null, 10, "NULLABLE", Types.SMALLINT,
					ResultSetMetaData.columnNoNulls, 6, 0, 0, catalog);
			columns[11] = new ColumnDescriptor2(null, 11, "REMARKS", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 254, 0, 0, catalog);
			columns[12] = new ColumnDescriptor2(null, 12, "COLUMN_DEF", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[13] = new ColumnDescriptor2(null, 13, "SQL_DATA_TYPE", Types.SMALLINT,
					ResultSetMetaData.columnNoNulls, 6, 0, 0, catalog);
			columns[14] = new ColumnDescriptor2(null, 14, "SQL_DATETIME_SUB", Types.SMALLINT,
					ResultSetMetaData.columnNullable, 6, 0, 0, catalog);
			columns[15] = new ColumnDescriptor2(null, 15, "CHAR_OCTET_LENGTH", Types.INTEGER,
					ResultSetMetaData.columnNullable, 11, 0, 0, catalog);
			columns[16] = new ColumnDescriptor2(null, 16, "ORDINAL_POSITION", Types.INTEGER,
					ResultSetMetaData.columnNoNulls, 11, 0, 0, catalog);
			columns[17] = new ColumnDescriptor2(null, 17, "IS_NULLABLE", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			break;
		case 32:
			columns = new ColumnDescriptor2[8];
			columns[0] = new ColumnDescriptor2(null, 0, "TABLE_CAT", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[1] = new ColumnDescriptor2(null, 1, "TABLE_SCHEM", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[2] = new ColumnDescriptor2(null, 2, "TABLE_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[3] = new ColumnDescriptor2(null, 3, "COLUMN_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[4] = new ColumnDescriptor2(null, 4, "GRANTOR", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 64, 0, 0, catalog);
			columns[5] = new ColumnDescriptor2(null, 5, "GRANTEE", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 64, 0, 0, catalog);
			columns[6] = new ColumnDescriptor2(null, 6, "PRIVILEGE", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 64, 0, 0, catalog);
			columns[7] = new ColumnDescriptor2(null, 7, "IS_GRANTABLE", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 3, 0, 0, catalog);
			break;
		case 41:
			columns = new ColumnDescriptor2[8];
			columns[0] = new ColumnDescriptor2(null, 0, "SCOPE", Types.SMALLINT,
					ResultSetMetaData.columnNullable, 6, 0, 0, catalog);
			columns[1] = new ColumnDescriptor2(null, 1, "COLUMN_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[2] = new ColumnDescriptor2(null, 2, "DATA_TYPE", Types.SMALLINT,
					ResultSetMetaData.columnNoNulls, 6, 0, 0, catalog);
			columns[3] = new ColumnDescriptor2(null, 3, "TYPE_NAME", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[4] = new ColumnDescriptor2(null, 4, "COLUMN_SIZE", Types.INTEGER,
					ResultSetMetaData.columnNullable, 11, 0, 0, catalog);
			columns[5] = new ColumnDescriptor2(null, 5, "BUFFER_LENGTH", Types.INTEGER,
					ResultSetMetaData.columnNullable, 11, 0, 0, catalog);
			columns[6] = new ColumnDescriptor2(null, 6, "DECIMAL_DIGITS", Types.SMALLINT,
					ResultSetMetaData.columnNoNulls, 6, 0, 0, catalog);
			columns[7] = new ColumnDescriptor2(null, 7, "PSEUDO_COLUMN", Types.SMALLINT,
					ResultSetMetaData.columnNoNulls, 6, 0, 0, catalog);
			break;
		case 81:
			columns = new ColumnDescriptor2[4];
			columns[0] = new ColumnDescriptor2(null, 0, "TABLE_SCHEM", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[1] = new ColumnDescriptor2(null, 1, "TABLE_CATALOG", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 128, 0, 0, catalog);
			columns[2] = new ColumnDescriptor2(null, 2, "EXTERNAL_STATUS", Types.VARCHAR,
					ResultSetMetaData.columnNoNulls, 128, 0, 0, catalog);
			columns[3] = new ColumnDescriptor2(null, 3, "TOTAL_STATUS", Types.VARCHAR,
					ResultSetMetaData.columnNullable, 254, 0, 0, catalog);
			break;
		}

		return columns;
	}
}
