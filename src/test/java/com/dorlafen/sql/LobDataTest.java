package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.io.File;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

/**
 * The .dbn file of a DBF table keeps the definitions of its long-named columns (LobData
 * writeColumns, read back as its values the way AbstractTable.loadMetadata takes them), and a
 * row's NoSQL values are kept under the index of their column's name.
 */
public class LobDataTest {

    private static FileNode file() throws Exception {
        File dir = Files.createTempDirectory("lobdata").toFile();
        Session s = new Session(1, null, new Properties(), null);
        return FileOpener.open("t.dbn", dir.getPath(), s);
    }

    private static DataType column(String name, int type, int precision, int scale, boolean nullable) {
        DataType c = new DataType(type, precision, scale, null);
        c.setName(name);
        c.setNullable(nullable);
        return c;
    }

    @Test
    public void columnDefinitionsComeBackUnderTheirIndex() throws Exception {
        FileNode f = file();
        ObjectArrayList cols = new ObjectArrayList();
        cols.add(column("CUSTOMER_LONG_NAME", Types.VARCHAR, 60, 0, true));
        cols.add(column("_LobNoSQL_", Types.VARBINARY, 17, 0, true));
        cols.add(column("TOTAL_AMOUNT_DUE", Types.DECIMAL, 12, 2, false));
        LobData.writeColumns(f, cols, 0);

        LobData lob = new LobData(f, 0, 0);
        lob.readHeader();
        AlterTableSpec values = lob.getValues();
        // the hidden NoSQL holder gets no index
        assertArrayEquals(new int[] { 0, 1 }, values.keys());
        Object[] first = (Object[]) values.get(0);
        assertEquals("CUSTOMER_LONG_NAME", first[0]);
        assertArrayEquals(new int[] { Types.VARCHAR, 60, 60, 0, 1 }, (int[]) first[1]);
        Object[] second = (Object[]) values.get(1);
        assertEquals("TOTAL_AMOUNT_DUE", second[0]);
        assertArrayEquals(new int[] { Types.DECIMAL, 12, 12, 2, 0 }, (int[]) second[1]);
        lob.flush();
    }

    @Test
    public void aRowsValuesAreFoundByColumnName() throws Exception {
        FileNode f = file();
        ObjectArrayList cols = new ObjectArrayList();
        cols.add(column("NOTE_TEXT", Types.VARCHAR, 20, 0, true));
        cols.add(column("NOTE_COUNT", Types.INTEGER, 10, 0, true));
        LobData.writeColumns(f, cols, 0);
        LobData lob = new LobData(f, 1, 0);
        lob.readHeader();
        Session s = new Session(1, null, new Properties(), null);

        BinaryValue row = new BinaryValue(17);
        LobData.putValue(row, 0, "hello");
        LobData.putValue(row, 1, Integer.valueOf(7));
        LobData.writeValue(lob, row, 0, 17, 0, s);

        // a fresh row over the same bytes reads its values from the locator
        BinaryValue again = new BinaryValue(row.getBytes().clone());
        assertEquals("hello", LobData.getValue(lob, again, 0, "NOTE_TEXT"));
        assertEquals(Integer.valueOf(7), LobData.getValue(lob, again, 0, "NOTE_COUNT"));
        assertNull(LobData.getValue(lob, new BinaryValue(17), 0, "NOTE_TEXT"));

        // a value too long for the row slot goes to the file; the slot keeps where it stands
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 300; i++)
            sb.append((char) ('a' + i % 26));
        BinaryValue big = new BinaryValue(17);
        LobData.putValue(big, 0, sb.toString());
        LobData.writeValue(lob, big, 0, 17, 0, s);
        assertEquals(2, big.getBytes()[0] & 3);
        assertEquals(sb.toString(), LobData.getValue(lob, new BinaryValue(big.getBytes().clone()), 0, "NOTE_TEXT"));
        lob.flush();
    }

    /** A renamed column's values are found under the new name only. */
    @Test
    public void aRenamedColumnIsFoundUnderItsNewNameOnly() throws Exception {
        FileNode f = file();
        ObjectArrayList cols = new ObjectArrayList();
        cols.add(column("NOTE_TEXT", Types.VARCHAR, 20, 0, true));
        cols.add(column("NOTE_COUNT", Types.INTEGER, 10, 0, true));
        LobData.writeColumns(f, cols, 0);
        LobData lob = new LobData(f, 1, 0);
        lob.readHeader();
        assertEquals(0, lob.updateField("NOTE_TEXT", "MEMO_TEXT"));

        BinaryValue row = new BinaryValue(17);
        LobData.putValue(row, 0, "hello");
        assertEquals("hello", LobData.getValue(lob, row, 0, "MEMO_TEXT"));
        assertNull(LobData.getValue(lob, row, 0, "NOTE_TEXT"));
        lob.flush();
    }
}
