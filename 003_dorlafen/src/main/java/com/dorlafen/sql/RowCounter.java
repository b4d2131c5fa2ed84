package com.dorlafen.sql;

/**
 * Column that carries a row count, 0 until set.
 */
public class RowCounter extends Column {

    private int rowCount;

    /**
     * @return the rowCount
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * @param rowCount the rowCount to set
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /*
     * AbstractTable's journal column (its loadMetadata builds one per column the journal,
     * LobData, lists): the row count is the column's journal index, the position its values are
     * stored under in a row's journal entry (LobFile.writeColumns, LobData.putValue).
     */
    private boolean journaled;

    private int overwriteCount;

    /** Whether the column's values live in the journal rather than in the row. */
    public boolean isVirtual() {
        return journaled;
    }

    public void setJournaled(boolean journaled) {
        this.journaled = journaled;
    }

    /** The column's position: the key the journal lists it under. */
    public void setOrdinal(int ordinal) {
        setIndex(ordinal);
    }

    /** How often the definition was written over (1 once the journal gave its type). */
    public int getOverwriteCount() {
        return overwriteCount;
    }

    public void setOverwriteCount(int overwriteCount) {
        this.overwriteCount = overwriteCount;
    }

    public void setLength(int length) {
        setDisplaySize(length);
    }

    public void setNullable(boolean nullable) {
        setNullable(nullable ? java.sql.ResultSetMetaData.columnNullable : java.sql.ResultSetMetaData.columnNoNulls);
    }

    /** The name the journal stores (text). */
    public void setName(Object name) {
        setName(name == null ? null : name.toString());
    }

}
