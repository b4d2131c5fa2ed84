package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.PropertyMap;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.TableBuilder;

public class ColumnPropertiesTest {

    /** The properties Jackcess stores for a table and its columns read back, and written again. */
    @Test
    public void readsAndWritesTheStoredProperties() throws Exception {
        File f = File.createTempFile("props", ".mdb");
        f.delete();
        byte[] lvProp = null;
        com.healthmarketscience.jackcess.impl.PropertyMaps written;
        Database db = DatabaseBuilder.create(Database.FileFormat.V2000, f);
        try {
            new TableBuilder("Person")
                .addColumn(new ColumnBuilder("Name", DataType.TEXT)
                    .putProperty(PropertyMap.ALLOW_ZERO_LEN_PROP, Boolean.TRUE))
                .addColumn(new ColumnBuilder("Age", DataType.LONG)
                    .putProperty(PropertyMap.DEFAULT_VALUE_PROP, "18")
                    .putProperty(PropertyMap.REQUIRED_PROP, Boolean.TRUE))
                .putProperty("Description", "people \u00e9t\u00e9")
                .toTable(db);
            for (Row r : db.getSystemTable("MSysObjects")) {
                if ("Person".equals(r.get("Name")))
                    lvProp = (byte[]) r.get("LvProp");
            }
            ColumnProperties mine = new ColumnProperties(false, null);
            mine.setTableName("Person");
            mine.put("Name", "AllowZeroLength", Boolean.TRUE);
            mine.put("Age", "DefaultValue", "=Date()");
            mine.put("Age", "Size", Short.valueOf((short) 4));
            written = ((com.healthmarketscience.jackcess.impl.DatabaseImpl) db).readProperties(mine.toBytes(), 0, null);
        } finally {
            db.close();
            f.delete();
        }
        // Jackcess reads the properties this class writes.
        assertEquals(Boolean.TRUE, written.get("Name").getValue("AllowZeroLength"));
        assertEquals("=Date()", written.get("Age").getValue("DefaultValue"));
        assertEquals(Short.valueOf((short) 4), written.get("Age").getValue("Size"));

        ColumnProperties props = ColumnProperties.read(lvProp, false, null);
        assertTrue(props.isSet("NAME", "AllowZeroLength"));
        assertEquals("18", props.get("Age", "DefaultValue"));
        assertTrue(props.isSet("Age", "Required"));
        assertFalse(props.isSet("Name", "Required"));
        assertEquals("people \u00e9t\u00e9", props.get(null, "description"));

        props.put("Name", "UnicodeCompression", Boolean.FALSE);
        props.put("Age", "DefaultValue", null);
        ColumnProperties again = ColumnProperties.read(props.toBytes(), false, null);
        assertEquals(Boolean.FALSE, again.get("Name", "UnicodeCompression"));
        assertNull(again.get("Age", "DefaultValue"));
        assertTrue(again.isSet("Age", "Required"));
        assertEquals("people \u00e9t\u00e9", again.get(null, "Description"));
    }

    /** Version 0 files keep their property text in the database's charset, under "KKD". */
    @Test
    public void version0TextUsesTheCharset() throws Exception {
        ColumnProperties p = new ColumnProperties(true, "ISO-8859-1");
        p.setTableName("T\u00e4");
        p.put("Sp\u00e4lte", "DefaultValue", "\u00fcber");
        byte[] b = p.toBytes();
        assertEquals("KKD", new String(b, 0, 3, "US-ASCII"));
        ColumnProperties q = ColumnProperties.read(b, true, "ISO-8859-1");
        assertEquals("T\u00e4", q.getTableName());
        assertEquals("\u00fcber", q.get("SP\u00c4LTE", "defaultvalue"));
    }
}
