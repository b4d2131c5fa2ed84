package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;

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

    private static String named(String name, DataType type) {
        type.setColumnName(name);
        return type.toString();
    }
}
