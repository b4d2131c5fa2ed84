package com.dorlafen.json.layout;

/**
 * One settable field of a ColumnBinder: its name, the JDBC type its values are converted to, and
 * whether values must pass ColumnBinder.acceptValue.
 */
public class FieldSpec {

    public final String name;

    public final int jdbcType;

    public final boolean validated;

    public FieldSpec(String name, int jdbcType) {
        this(name, jdbcType, false);
    }

    public FieldSpec(String name, int jdbcType, boolean validated) {
        this.name = name;
        this.jdbcType = jdbcType;
        this.validated = validated;
    }
}
