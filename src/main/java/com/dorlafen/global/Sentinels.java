package com.dorlafen.global;

/**
 * Shared marker values compared by identity.
 */
public final class Sentinels {

    private Sentinels() {
    }

    /**
     * Returned by the index readers of lists and nodes (valueAt, getLong, getItem) when no element
     * stands at the index; a stored null stays null. END, MISSING, VOID and NO_VALUE are the one
     * marker under the names its callers use.
     */
    public static final Object END = new Object() {
        public String toString() {
            return "<end>";
        }
    };

    public static final Object MISSING = END;

    /**
     * The index key of a NULL where an index keeps NULLs apart from every value (MemoryIndex over
     * a VARCHAR column with option 0x20).
     */
    public static final Object NULL_VALUE = new Object() {
        public String toString() {
            return "NULL";
        }
    };

    /** ObjectList.getLong past the last element (ResultSetParser reads row cells up to it). */
    public static final Object END_OF_ROW = END;

    public static final Object VOID = END;

    public static final Object NO_VALUE = END;

    public static final Object EMPTY = END;

    public static final Integer ZERO = Integer.valueOf(0);

    public static final Integer ONE = Integer.valueOf(1);

    /** ONE as the TOP of an EXISTS sub-query (one row decides it). */
    public static final Integer TRUE_CONDITION = ONE;

    public static final byte[] EMPTY_BYTES = new byte[0];

    public static final char[] EMPTY_CHARS = new char[0];

    /** No matching rows (TableIndex.findRows). */
    public static final int[] NO_ROWS = new int[0];

    /** COLUMN_SIZE reported in metadata for types without a size limit (LOBs, JSON, OLE...). */
    public static final Integer UNLIMITED_SIZE = Integer.valueOf(Integer.MAX_VALUE);

    /**
     * The java.sql.Types code a metadata row reports for a column type: the engine's own codes
     * map to the JDBC type of their Java class (as JdbcTypes.getClassName gives it: 1113, 1114
     * byte[] LOBs, 1117 GUID bytes, 1116 byte as SMALLINT), 1112 currency to DECIMAL, 1132/1133
     * JSON to LONGVARCHAR, any other code of 1100 and up to OTHER; JDBC codes pass unchanged.
     */
    public static int toJdbcType(int sqlType) {
        switch (sqlType) {
            case 1112:
                return java.sql.Types.DECIMAL;
            case 1113:
            case 1114:
                return java.sql.Types.LONGVARBINARY;
            case 1116:
                return java.sql.Types.SMALLINT;
            case 1117:
                return java.sql.Types.BINARY;
            case 1132:
            case 1133:
                return java.sql.Types.LONGVARCHAR;
            default:
                return sqlType >= 1100 ? java.sql.Types.OTHER : sqlType;
        }
    }

    /**
     * A blank DBF timestamp field read while empty dates are not NULL (emptyDateAsNull=false):
     * a marker value, compared by identity.
     */
    public static final java.sql.Timestamp EMPTY_TIMESTAMP = new java.sql.Timestamp(0L);

    /** A blank DBF numeric field read with emptyDecimalAsZero (flag 0x10): zero. */
    public static final java.math.BigDecimal EMPTY_NUMBER = java.math.BigDecimal.ZERO;

    /**
     * The row-id slots of a sort over one table: one 4-byte record number (DbfTable.reindex's
     * BinaryWriter, whose entries are the key and then the record number).
     */
    public static final int[] DEFAULT_SORT_ORDER = {4};

    /** StatementExecutor's name for DEFAULT_SORT_ORDER (its temporary-index builds). */
    public static final int[] DEFAULT = DEFAULT_SORT_ORDER;
}
