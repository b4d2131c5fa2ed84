package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.dorlafen.transfer.FileFactory;
import com.dorlafen.transfer.PageContext;
import com.dorlafen.transfer.RangeSet;

public class LongValueStreamTest {

    /** The ranges read as one run, in the order added; skip and reset move across range ends. */
    @Test
    public void readsRangesInOrder() throws Exception {
        PageContext file = FileFactory.createPage("LVS", null);
        try {
            byte[] data = new byte[32];
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) i;
            file.writeAt(0, data);
            RangeSet ranges = new RangeSet();
            ranges.addRange(20, 5);
            ranges.addRange(2, 3);
            ranges.addRange(9, 0);
            LongValueStream in = new LongValueStream(file, ranges);
            assertEquals(8, in.length());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[3];
            for (int n; (n = in.read(buf, 0, 3)) > 0;)
                out.write(buf, 0, n);
            assertArrayEquals(new byte[] {20, 21, 22, 23, 24, 2, 3, 4}, out.toByteArray());
            assertEquals(-1, in.read());
            in.reset();
            assertEquals(6, in.skip(6));
            assertEquals(3, in.read());
            assertEquals(1, in.available());
        } finally {
            file.close();
        }
    }
}
