package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;

import com.dorlafen.global.ColumnSource;

import java.sql.SQLException;
import java.sql.Types;
import org.junit.Test;

public class DataTypeTest {

    @Test
    public void toStringNamesTypeAndArguments() {
        assertEquals("A VARCHAR(255)", named("A", new DataType(Types.VARCHAR, 255, 0, null)));
        assertEquals("B DECIMAL(5)", named("B", new DataType(Types.DECIMAL, 5, -5, null)));
        assertEquals("C JSON", named("C", new DataType(1132, 0, 0, null)));
        // a code with no registered name leaves the type name out
        assertEquals("D ", named("D", new DataType(1115, 0, 0, null)));
    }

    /** A declared type name (as the parser gives it) is looked up ignoring case. */
    @Test
    public void bareTypeNameGetsItsKindDefaults() throws SQLException {
        DataType v = DataType.fromSqlType(new ColumnSource("varchar"));
        assertEquals(Types.VARCHAR, v.getSqlType());
        assertEquals(255, v.getPrecision());
        assertEquals(-1, DataType.fromSqlType(new ColumnSource("Numeric")).getScale());
        // a bare NUMBER is an INTEGER; an unknown name is kept with the unknown-type code
        assertEquals(Types.INTEGER, DataType.fromSqlType(new ColumnSource("NUMBER")).getSqlType());
        assertEquals(-80298029, DataType.fromSqlType(new ColumnSource("SHAPE")).getSqlType());
    }

    /** NUMBER(n) picks an integer width; only sized kinds take arguments. */
    @Test
    public void sizedTypesByKind() throws SQLException {
        assertEquals(Types.SMALLINT, DataType.ofPrecision(new ColumnSource("NUMBER"), 4).getSqlType());
        assertEquals(Types.INTEGER, DataType.ofPrecision(new ColumnSource("NUMBER"), 10).getSqlType());
        assertEquals(Types.BIGINT, DataType.ofPrecision(new ColumnSource("NUMBER"), 11).getSqlType());
        DataType d = DataType.ofPrecisionScale(new ColumnSource("NUMBER"), 8, 2);
        assertEquals(Types.DECIMAL, d.getSqlType());
        assertEquals(2, d.getScale());
        assertEquals(Types.CHAR, DataType.ofPrecision(new ColumnSource("char"), 3).getSqlType());
        try {
            DataType.ofPrecision(new ColumnSource("INTEGER"), 4);
            org.junit.Assert.fail();
        } catch (SQLException e) {
            assertEquals(270336, e.getErrorCode());
        }
    }

    private static String named(String name, DataType type) {
        type.setColumnName(name);
        return type.toString();
    }
}
