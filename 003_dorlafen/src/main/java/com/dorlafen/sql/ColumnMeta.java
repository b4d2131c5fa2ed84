/*
 * Describes one result or table column on top of Column, adding the owning QualifiedName, a column
 * name kept apart from the label, an alias and a qualified flag. Two serialized forms exist, each
 * with a writer and a matching reader that must read the fields in the order they were written:
 * writeTo with the byte-array constructor for ByteArrayBuffer, and writeState with readState for
 * Java serialization. buildLookup turns an array of these into a name-to-position map and marks
 * same-named columns of different tables as qualified, so their toString gives table.column.
 * createMetaColumns builds the fixed column sets for metadata result sets, chosen by a cursor type
 * code.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.Session;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.BufferWritable;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.Container;
import com.dorlafen.global.RowValue;
import com.dorlafen.global.ValueSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;

public class ColumnMeta
        extends Column
        implements Container, BufferWritable, RowValue, Serializable {
    /**
     * Set from the constructors; createMetaColumns puts its owner argument here. Both serialized
     * forms carry it.
     */
    private String alias = null;
    /**
     * Null for the columns createMetaColumns builds; then the five table getters return null and
     * isInvalid returns true.
     */
    private QualifiedName table;
    /**
     * Kept apart from the label because setColumnName fills the label only while it is null, so a
     * later rename leaves the label as it was.
     */
    private String columnName = null;
    /**
     * When true and table is set, toString gives the table's display name, a dot and the column
     * name; buildLookup sets and clears it.
     */
    private boolean qualified = false;
    /**
     * Cached by getTypeName and carried by neither serialized form, so it is derived again after
     * reading.
     */
    private String typeName;
    private static final long STREAM_VERSION = 42L;

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    public final String getAlias() {
        return this.alias;
    }

    /**
     * The table is set before setColumnName, which copies the name into the label only if the
     * label is still null.
     */
    public ColumnMeta(QualifiedName table, int startIndex, String columnName,
                      int dataType, int nullable, int displaySize, int precision,
                      int scale, String alias) {
        this.table = table;
        setIndex(startIndex);
        setColumnName(columnName);
        setSqlType(dataType);
        setNullable(nullable);
        setDisplaySize(displaySize);
        setPrecision(precision);
        setScale(scale);
        setAlias(alias);
    }

    /**
     * copyFrom runs first so that the table, index and column name given here replace the copied
     * ones; the copied label is kept, because setColumnName fills only an empty label.
     */
    public ColumnMeta(QualifiedName table, int startIndex, String columnName,
                      Column col) {
        copyFrom(col);
        this.table = table;
        setIndex(startIndex);
        setColumnName(columnName);
    }

    public ColumnMeta() {
    }

    /**
     * Reads the fields in the same order writeTo writes them after its tag byte, so position must
     * already be past that byte; display size is in neither side of this pair, and a change to one
     * side must be made to the other.
     */
    public ColumnMeta(byte[] data, ByteCursor position) throws SQLException {
        setIndex(ByteArrayBuffer.readInt(data, position));
        table = (QualifiedName) ValueSerializer.readValue(data, position);
        setLabel(ByteArrayBuffer.readString(data, position));
        columnName = ByteArrayBuffer.readString(data, position);
        qualified = ByteArrayBuffer.readBoolean(data, position);
        setNullable(ByteArrayBuffer.readInt(data, position));
        setSqlType(ByteArrayBuffer.readInt(data, position));
        setPrecision(ByteArrayBuffer.readInt(data, position));
        setScale(ByteArrayBuffer.readInt(data, position));
        setRadix(ByteArrayBuffer.readInt(data, position));
        setAlias(ByteArrayBuffer.readString(data, position));
        setAutoIncrement(ByteArrayBuffer.readBoolean(data, position));
        // This flag comes from hasDefaultValue in writeTo; the default value follows it in the
        // data only when it is true.
        if (ByteArrayBuffer.readBoolean(data, position)) {
            setDefaultValue(ValueSerializer.readValue(data, position));
        }
        setCaseSensitive(ByteArrayBuffer.readBoolean(data, position));
        setReadOnly(ByteArrayBuffer.readBoolean(data, position));
        setSearchable(ByteArrayBuffer.readBoolean(data, position));
    }

    /**
     * Writes the tag 72, then the index, table, label, column name, qualified flag, numeric
     * attributes, alias and boolean attributes, with the default value present only behind its
     * flag.
     */
    public void writeTo(ByteArrayBuffer buffer) throws SQLException {
        // 72 is the type tag of a column, the same value getTag() returns
        buffer.writeByte((byte) 72);
        buffer.writeInt(getIndex());

        if (null == table) {
            ValueSerializer.writeValue(buffer, null);
        } else {
            ValueSerializer.writeValue(buffer, table.clone());
        }

        ByteArrayBuffer.writeString(buffer, getLabel());
        ByteArrayBuffer.writeString(buffer, columnName);
        buffer.writeBoolean(qualified);
        buffer.writeInt(getNullable());
        buffer.writeInt(getSqlType());
        buffer.writeInt(getPrecision());
        buffer.writeInt(getScale());
        buffer.writeInt(getRadix());
        ByteArrayBuffer.writeString(buffer, this.getAlias());
        buffer.writeBoolean(isAutoIncrement());
        buffer.writeBoolean(hasDefaultValue());

        if (hasDefaultValue()) {
            ValueSerializer.writeValue(buffer, getDefaultValue());
        }

        buffer.writeBoolean(isCaseSensitive());
        buffer.writeBoolean(isReadOnly());
        buffer.writeBoolean(isSearchable());
    }

    @Override
    public void copyFrom(Column col) {
        super.copyFrom(col);

        if (col instanceof ColumnMeta) {
            ColumnMeta colMeta = (ColumnMeta) col;
            alias = colMeta.alias;
            table = colMeta.table;
            columnName = colMeta.columnName;
        }
    }

    /**
     * Builds a new ColumnMeta for each element through copyFrom, so each copy shares its source's
     * QualifiedName and starts with qualified false.
     */
    public static ColumnMeta[] copyArray(ColumnMeta[] columns) {
        ColumnMeta[] result = new ColumnMeta[columns.length];

        for (int i = 0; i < columns.length; i++) {
            result[i] = new ColumnMeta();
            result[i].copyFrom(columns[i]);
        }

        return result;
    }


    public QualifiedName getTable() {
        return table;
    }


    /**
     * The five getters map onto table as follows: getCatalog gives table.getName, getSchema gives
     * getAlias, getTableName gives getSchema, getQualifier gives getDisplayName and getOwner gives
     * getCatalog. Each returns null when table is null.
     */
    public String getCatalog() {
        return table == null ? null : table.getName();
    }


    public String getSchema() {
        return table == null ? null : table.getAlias();
    }


    public String getTableName() {
        return table == null ? null : table.getSchema();
    }


    public String getQualifier() {
        return table == null ? null : table.getDisplayName();
    }


    public String getOwner() {
        return table == null ? null : table.getCatalog();
    }


    /**
     * Sets only the label, from the source's joined text, and leaves the column name as it is.
     */
    public void readFrom(ColumnSource src) throws SQLException {
        setLabel(src.joinAll());
    }


    /**
     * Never returns null: an unset column name reads as an empty string, which buildLookup relies
     * on when it calls equalsIgnoreCase on the result.
     */
    public String getColumnName() {
        return columnName == null ? "" : columnName;
    }


    /** AbstractTable's names (ALTER TABLE column definitions): getColumnName/setColumnName. */
    public String getTargetName() {
        return getColumnName();
    }

    public void setTargetName(String name) {
        setColumnName(name);
    }

    /** A name given as an expression's name object (a dotted ColumnSource): its text. */
    public void setColumnName(Object columnName) {
        // A null argument stays null instead of becoming the text "null".
        setColumnName(columnName == null ? (String) null : columnName.toString());
    }

    /** Names the column: its column name, which getName gives (Column's setName only relabels). */
    public void setName(String name) {
        // Goes through setColumnName, so the label changes only if it was still null.
        setColumnName(name);
    }

    /**
     * Example: on a column with no label, setColumnName("ID") sets both the label and the column
     * name to ID. A later setColumnName("KEY") changes only the column name, and the label stays
     * ID.
     */
    public void setColumnName(String columnName) {
        if (getLabel() == null) {
            setLabel(columnName);
        }

        this.columnName = columnName;
    }


    public void setQualified(boolean flag) {
        this.qualified = flag;
    }


    public boolean isQualified() {
        return this.qualified;
    }


    /**
     * Has the same effect as setQualified.
     */
    public void setQualifiedFlag(boolean flag) {
        this.qualified = flag;
    }


    /**
     * Adds to Column's checks: the column is also invalid when table is null, when table.getName()
     * is null or empty, or when the index is negative.
     */
    public boolean isInvalid() {
        return super.isInvalid() || getCatalog() == null ||
                getCatalog().length() == 0 || getIndex() < 0;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }


    /**
     * Derived once from the SQL type and then cached; a later setSqlType leaves the cached name in
     * place unless setTypeName replaces it.
     */
    public String getTypeName() {
        if (typeName == null) {
            typeName = JdbcTypes.getClassName(getSqlType());
        }

        return typeName;
    }


    /**
     * Java-serialization form: the same fields as writeTo without the tag byte, plus the display
     * size after the precision. Strings and the table go through writeObject, and readState must
     * read in this order.
     */
    private void writeState(ObjectOutputStream writer) throws IOException {
        writer.writeInt(getIndex());

        if (null == table) {
            writer.writeObject(null);
        } else {
            writer.writeObject(table.clone());
        }

        writer.writeObject(getLabel());
        writer.writeObject(columnName);
        writer.writeBoolean(qualified);
        writer.writeInt(getNullable());
        writer.writeInt(getSqlType());
        writer.writeInt(getPrecision());
        writer.writeInt(getDisplaySize());
        writer.writeInt(getScale());
        writer.writeInt(getRadix());
        writer.writeObject(this.getAlias());
        writer.writeBoolean(isAutoIncrement());
        writer.writeBoolean(hasDefaultValue());

        if (hasDefaultValue()) {
            writer.writeObject(getDefaultValue());
        }

        writer.writeBoolean(isCaseSensitive());
        writer.writeBoolean(isReadOnly());
        writer.writeBoolean(isSearchable());
    }


    /**
     * Mirrors writeState field for field; the default value is read only when the flag before it
     * is true.
     */
    private void readState(ObjectInputStream reader)
            throws IOException, ClassNotFoundException {
        setIndex(reader.readInt());
        table = (QualifiedName) reader.readObject();

        setLabel((String) reader.readObject());
        columnName = (String) reader.readObject();
        qualified = reader.readBoolean();
        setNullable(reader.readInt());
        setSqlType(reader.readInt());
        setPrecision(reader.readInt());
        setDisplaySize(reader.readInt());
        setScale(reader.readInt());
        setRadix(reader.readInt());
        setAlias((String) reader.readObject());
        setAutoIncrement(reader.readBoolean());

        if (reader.readBoolean()) {
            setDefaultValue(reader.readObject());
        }

        setCaseSensitive(reader.readBoolean());
        setReadOnly(reader.readBoolean());
        setSearchable(reader.readBoolean());
    }

    /** The serialization hooks: a column goes over the wire (a remote result set) by writeState. */
    private void writeObject(ObjectOutputStream writer) throws IOException {
        writeState(writer);
    }

    private void readObject(ObjectInputStream reader) throws IOException, ClassNotFoundException {
        readState(reader);
    }

    public String toString() {
        return qualifiedName();
    }

    /**
     * Example: a table display name of ORDERS, a column name of ID and qualified true give
     * ORDERS.ID. Otherwise it returns the bare column name, which is null if none was set.
     */
    protected String qualifiedName() {
        if (table != null && isQualified()) {
            return new StringBuffer().append(table.getDisplayName()).append(".").append(
                    columnName).toString();
        }

        return columnName;
    }

    /**
     * The same tag that writeTo writes first.
     */
    public byte getTypeCode() {
        return 72;
    }


    /**
     * When table is set, appends the table's display name in lower case and a dot. It then appends
     * the index cast to a char, not its decimal digits; an index of 3 appends the character with
     * code 3.
     */
    public StringBuffer appendTo(StringBuffer sb) {
        if (table != null) {
            String qualifier = table.getDisplayName();

            if (qualifier != null) {
                sb.append(qualifier.toLowerCase());
            }

            sb.append('.');
        }

        return sb.append((char) getIndex());
    }


    /**
     * Builds a name-to-position map, sized at 16 slots per column. Each column goes in under its
     * label, under a label prefixed by its schema or catalog, and under its column name when that
     * differs. When two columns from different tables collide, qualified is set on both. The
     * caller's array can change, because a qualified column whose label is new is replaced by a
     * clone.
     */
    public static final ArraySlice buildLookup(ColumnMeta[] columns) {
        ArraySlice mapping =
                new ArraySlice(columns.length << 4, true);

        for (int i = 0; i < columns.length; i++) {
            ColumnMeta column = columns[i];

            if (column == null) {
                continue;
            }

            // A non-negative result is used as the position of the column that already held this
            // label.
            int slot = mapping.put(column.getLabel(), i);
            boolean addQualified = true;

            if (slot >= 0) {
                ColumnMeta existing = columns[slot];

                if (column != existing) {
                    // Tables are compared by reference, so columns sharing one QualifiedName
                    // object get no prefixed keys.
                    if (column.getTable() == existing.getTable()) {
                        addQualified = false;
                    } else {
                        // The earlier column is qualified only when its column name matches both
                        // the new column's label and its column name, ignoring case; the new
                        // column is qualified in every case.
                        if (existing.getColumnName().equalsIgnoreCase(
                                column.getLabel()) && existing.getColumnName()
                                .equalsIgnoreCase(column.getColumnName())) {
                            existing.setQualified(true);
                        }

                        column.setQualified(true);
                    }
                }

                // Puts the label back to the earlier position, so the bare label keeps pointing at
                // the first column that had it.
                mapping.put(column.getLabel(), slot);
            } else if (column.isQualified()) {
                // Reached only when the label was new; the clone takes the original's column name
                // and is the column used for the rest of this pass.
                columns[i] = (ColumnMeta) column.clone();
                columns[i].setColumnName(column.getColumnName());
                column = columns[i];
            }

            if (addQualified) {
                // The prefix is the table's alias when that is set, otherwise its name. Example:
                // an alias of E and a label of ID add the key E.ID.
                if (column.getSchema() != null) {
                    mapping.put(new StringBuffer().append(column.getSchema())
                            .append(".").append(column.getLabel()).toString(), i);
                } else if (column.getCatalog() != null) {
                    mapping.put(new StringBuffer().append(column.getCatalog())
                            .append(".").append(column.getLabel()).toString(), i);
                }
            }

            // The comparison ignores case here, so a column named id and labelled ID gets no
            // separate name entry in this pass.
            if (!column.getColumnName().equalsIgnoreCase(column.getLabel())) {
                slot = mapping.put(column.getColumnName(), i);
                addQualified = true;

                if (slot >= 0) {
                    ColumnMeta existing = columns[slot];

                    // The name already maps to this same column, so the column is marked
                    // unqualified and gets no prefixed keys.
                    if (column == existing) {
                        addQualified = false;
                        column.setQualified(false);
                    } else if (column.getTable() == existing.getTable()) {
                        addQualified = false;
                    } else {
                        if (existing.getColumnName().equalsIgnoreCase(
                                column.getColumnName())) {
                            existing.setQualified(true);
                        }

                        column.setQualified(true);
                    }
                } else {
                    // No other column had this name, so the column is left unqualified.
                    column.setQualified(false);
                }

                if (addQualified) {
                    if (column.getSchema() != null) {
                        mapping.put(
                                new StringBuffer().append(column.getSchema())
                                        .append(".").append(column.getColumnName())
                                        .toString(), i);
                    } else if (column.getCatalog() != null) {
                        mapping.put(
                                new StringBuffer().append(column.getCatalog())
                                        .append(".").append(column.getColumnName())
                                        .toString(), i);
                    }
                }
            }
        }

        // Runs after all collisions are settled and enters each column under its toString text.
        // That text is the display name, a dot and the column name for qualified columns, and the
        // bare column name otherwise.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null) {
                mapping.put(columns[i].toString(), i);
            }
        }

        // Re-enters each column name that differs from the label, with a case-sensitive test this
        // time. These puts come last, so for a repeated name the later column's position is the
        // one put last.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null && !columns[i].getColumnName().equals(columns[i].getLabel())) {
                mapping.put(columns[i].getColumnName(), i);
            }
        }

        return mapping;
    }


    /**
     * Returns a new array of columns for the metadata result set chosen by cursorType. Each column
     * has a null table, an index equal to its position and owner as its alias, and a cursorType
     * that no case handles returns null. Example: 1 gives TABLE_SCHEM and TABLE_CATALOG.
     */
    public static ColumnMeta[] createMetaColumns(int cursorType, Session info,
                                                 String owner)
            throws SQLException {
        ColumnMeta[] columns = null;

        switch (cursorType) {
            case 41:
                columns = new ColumnMeta[8];
                columns[0] = new ColumnMeta(null, 0, "SCOPE", Types.SMALLINT, 1, 6, 0, 0,
                        owner);
                columns[1] = new ColumnMeta(null, 1, "COLUMN_NAME", Types.VARCHAR, 0, 128,
                        0, 0, owner);
                columns[2] = new ColumnMeta(null, 2, "DATA_TYPE", Types.SMALLINT, 0, 6, 0, 0,
                        owner);
                columns[3] = new ColumnMeta(null, 3, "TYPE_NAME", Types.VARCHAR, 0, 128, 0,
                        0, owner);
                columns[4] = new ColumnMeta(null, 4, "COLUMN_SIZE", Types.INTEGER, 1, 11, 0,
                        0, owner);
                columns[5] = new ColumnMeta(null, 5, "BUFFER_LENGTH", Types.INTEGER, 1, 11, 0,
                        0, owner);
                columns[6] = new ColumnMeta(null, 6, "DECIMAL_DIGITS", Types.SMALLINT, 0, 6, 0,
                        0, owner);
                columns[7] = new ColumnMeta(null, 7, "PSEUDO_COLUMN", Types.SMALLINT, 0, 6, 0,
                        0, owner);

                return columns;

            case 32:
                columns = new ColumnMeta[8];
                columns[0] = new ColumnMeta(null, 0, "TABLE_CAT", Types.VARCHAR, 1, 128, 0, 0,
                        owner);
                columns[1] = new ColumnMeta(null, 1, "TABLE_SCHEM", Types.VARCHAR, 1, 128, 0,
                        0, owner);
                columns[2] = new ColumnMeta(null, 2, "TABLE_NAME", Types.VARCHAR, 0, 128, 0,
                        0, owner);
                columns[3] = new ColumnMeta(null, 3, "COLUMN_NAME", Types.VARCHAR, 0, 128, 0,
                        0, owner);
                columns[4] = new ColumnMeta(null, 4, "GRANTOR", Types.VARCHAR, 1, 64, 0, 0,
                        owner);
                columns[5] = new ColumnMeta(null, 5, "GRANTEE", Types.VARCHAR, 0, 64, 0, 0,
                        owner);
                columns[6] = new ColumnMeta(null, 6, "PRIVILEGE", Types.VARCHAR, 0, 64, 0, 0,
                        owner);
                columns[7] = new ColumnMeta(null, 7, "IS_GRANTABLE", Types.VARCHAR, 1, 3, 0,
                        0, owner);

                return columns;

            case 22:
                columns = new ColumnMeta[7];
                columns[0] = new ColumnMeta(null, 0, "TABLE_CAT", Types.VARCHAR, 1, 128, 0, 0,
                        owner);
                columns[1] = new ColumnMeta(null, 1, "TABLE_SCHEM", Types.VARCHAR, 1, 128, 0,
                        0, owner);
                columns[2] = new ColumnMeta(null, 2, "TABLE_NAME", Types.VARCHAR, 0, 128, 0,
                        0, owner);
                columns[3] = new ColumnMeta(null, 3, "GRANTOR", Types.VARCHAR, 1, 128, 0, 0,
                        owner);
                columns[4] = new ColumnMeta(null, 4, "GRANTEE", Types.VARCHAR, 0, 254, 0, 0,
                        owner);
                columns[5] = new ColumnMeta(null, 5, "PRIVILEGE", Types.VARCHAR, 0, 128, 0, 0,
                        owner);
                columns[6] = new ColumnMeta(null, 6, "IS_GRANTABLE", Types.VARCHAR, 1, 128, 0,
                        0, owner);

                return columns;

            case 21:
                // The column count depends on info.driverType: 11 columns with an extra one at index
                // 10, otherwise 10. Shared columns 0 to 9 are filled below either way.
                switch (info.driverType) {
                    case 11:
                    case 12:
                        columns = new ColumnMeta[11];
                        columns[10] = new ColumnMeta(null, 10,
                                "ORDINAL_POSITION", Types.INTEGER, 0, 11, 0, 0,
                                owner);

                        break;

                    case 5:
                    case 6:
                    case 3:
                    case 4:
                        columns = new ColumnMeta[11];
                        columns[10] = new ColumnMeta(null, 10, "_CSV_Separator",
                                Types.VARCHAR, 1, 16, 0, 0, owner);

                        break;

                    default:
                        columns = new ColumnMeta[10];
                }

                columns[0] = new ColumnMeta(null, 0, "TABLE_CAT", Types.VARCHAR, 1, 128, 0,
                        0, owner);
                columns[1] = new ColumnMeta(null, 1, "TABLE_SCHEM", Types.VARCHAR, 1, 128, 0,
                        0, owner);
                columns[2] = new ColumnMeta(null, 2, "TABLE_NAME", Types.VARCHAR, 0, 128, 0,
                        0, owner);
                columns[3] = new ColumnMeta(null, 3, "TABLE_TYPE", Types.VARCHAR, 0, 128, 0,
                        0, owner);
                columns[4] = new ColumnMeta(null, 4, "REMARKS", Types.VARCHAR, 1, 254, 0, 0,
                        owner);
                columns[5] = new ColumnMeta(null, 5, "TYPE_CAT", Types.VARCHAR, 1, 128, 0, 0,
                        owner);
                columns[6] = new ColumnMeta(null, 6, "TYPE_SCHEM", Types.VARCHAR, 1, 128, 0,
                        0, owner);
                columns[7] = new ColumnMeta(null, 7, "TYPE_NAME", Types.VARCHAR, 1, 128, 0, 0,
                        owner);
                columns[8] = new ColumnMeta(null, 8, "SELF_REFERENCING_COL_NAME", Types.VARCHAR,
                        1, 128, 0, 0, owner);
                columns[9] = new ColumnMeta(null, 9, "REF_GENERATION", Types.VARCHAR, 1, 128,
                        0, 0, owner);

                return columns;

            case 31:
                columns = new ColumnMeta[18];
                columns[0] = new ColumnMeta(null, 0, "TABLE_CAT", Types.VARCHAR, 1, 128, 0, 0,
                        owner);
                columns[1] = new ColumnMeta(null, 1, "TABLE_SCHEM", Types.VARCHAR, 1, 128, 0,
                        0, owner);
                columns[2] = new ColumnMeta(null, 2, "TABLE_NAME", Types.VARCHAR, 0, 128, 0,
                        0, owner);
                columns[3] = new ColumnMeta(null, 3, "COLUMN_NAME", Types.VARCHAR, 0, 128, 0,
                        0, owner);
                columns[4] = new ColumnMeta(null, 4, "DATA_TYPE", Types.SMALLINT, 0, 6, 0, 0,
                        owner);
                columns[5] = new ColumnMeta(null, 5, "TYPE_NAME", Types.VARCHAR, 0, 128, 0, 0,
                        owner);
                columns[6] = new ColumnMeta(null, 6, "COLUMN_SIZE", Types.INTEGER, 1, 11, 0, 0,
                        owner);
                columns[7] = new ColumnMeta(null, 7, "BUFFER_LENGTH", Types.INTEGER, 1, 11, 0,
                        0, owner);
                columns[8] = new ColumnMeta(null, 8, "DECIMAL_DIGITS", Types.SMALLINT, 1, 6, 0,
                        0, owner);
                columns[9] = new ColumnMeta(null, 9, "NUM_PREC_RADIX", Types.SMALLINT, 1, 6, 0,
                        0, owner);
                columns[10] = new ColumnMeta(null, 10, "NULLABLE", Types.SMALLINT, 0, 6, 0, 0,
                        owner);
                columns[11] = new ColumnMeta(null, 11, "REMARKS", Types.VARCHAR, 1, 254, 0, 0,
                        owner);
                columns[12] = new ColumnMeta(null, 12, "COLUMN_DEF", Types.VARCHAR, 1, 128, 0, 0,
                        owner);
                columns[13] = new ColumnMeta(null, 13, "SQL_DATA_TYPE", Types.SMALLINT, 0, 6, 0,
                        0, owner);
                columns[14] = new ColumnMeta(null, 14, "SQL_DATETIME_SUB", Types.SMALLINT, 1, 6,
                        0, 0, owner);
                columns[15] = new ColumnMeta(null, 15, "CHAR_OCTET_LENGTH", Types.INTEGER, 1, 11,
                        0, 0, owner);
                columns[16] = new ColumnMeta(null, 16, "ORDINAL_POSITION", Types.INTEGER, 0, 11,
                        0, 0, owner);
                columns[17] = new ColumnMeta(null, 17, "IS_NULLABLE", Types.VARCHAR, 1, 128, 0,
                        0, owner);

                return columns;

            case 1:
                columns = new ColumnMeta[2];
                columns[0] = new ColumnMeta(null, 0, "TABLE_SCHEM", Types.VARCHAR, 1, 128, 0, 0,
                        owner);
                columns[1] = new ColumnMeta(null, 1, "TABLE_CATALOG", Types.VARCHAR, 1, 128, 0,
                        0, owner);

                return columns;

            case 81:
                columns = new ColumnMeta[4];
                columns[0] = new ColumnMeta(null, 0, "TABLE_SCHEM", Types.VARCHAR, 1, 128, 0, 0,
                        owner);
                columns[1] = new ColumnMeta(null, 1, "TABLE_CATALOG", Types.VARCHAR, 1, 128, 0,
                        0, owner);
                columns[2] = new ColumnMeta(null, 2, "EXTERNAL_STATUS", Types.VARCHAR, 0, 128, 0,
                        0, owner);
                columns[3] = new ColumnMeta(null, 3, "TOTAL_STATUS", Types.VARCHAR, 1, 254, 0,
                        0, owner);
                // Leaves the switch with break instead of return; the final return hands back the
                // same array.
                break;
        }

        return columns;
    }


}
