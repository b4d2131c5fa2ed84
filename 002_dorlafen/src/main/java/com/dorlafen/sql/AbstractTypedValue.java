package com.dorlafen.sql;

import java.sql.SQLException;

/** Describes a typed value; objects are checked against it and written to it. */

abstract class AbstractTypedValue {

    public int precision;

    public int scale;

    public String typeName;

    public int sqlType;

    /**
     * Stores o in this target; a failure is reported as SQLException.
     */
    public abstract void write(Object o) throws SQLException;

    public abstract boolean accepts(Object o) throws SQLException; //接受

}
