package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Properties;

import org.junit.Test;

public class NameIndexMapTest {

    private static final NameIndexMap TYPES = new NameIndexMap(new String[] { "CDX", "IDX", "NTX" },
            new int[] { 101, 102, 104 });

    @Test
    public void overrideAddsTheSuffixValueOnACopy() {
        Properties props = new Properties();
        props.setProperty("DefaultCDXExtension", "DCX");
        NameIndexMap types = TYPES.withOverride(props, "DefaultCDXExtension", 101, TYPES);
        assertEquals(101, types.getCode("dcx"));
        assertEquals(101, types.getCode("CDX"));
        // the shared map is left as it was, and the property name is no suffix
        assertEquals(Integer.MIN_VALUE, TYPES.getCode("DCX"));
        assertEquals(Integer.MIN_VALUE, types.getCode("DefaultCDXExtension"));
    }

    @Test
    public void absentOrSameSuffixKeepsTheMap() {
        Properties props = new Properties();
        props.setProperty("DefaultNTXExtension", "ntx");
        assertSame(TYPES, TYPES.withProperty(props, "DefaultNTXExtension", 104, TYPES));
        assertSame(TYPES, TYPES.withProperty(props, "DefaultIDXExtension", 102, TYPES));
        assertEquals("IDX", TYPES.extensionOf(102));
        assertEquals(Integer.MIN_VALUE, TYPES.getCode(null));
    }
}
