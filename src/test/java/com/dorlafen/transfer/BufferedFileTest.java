package com.dorlafen.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.dorlafen.storage.RandomAccessStore;

public class BufferedFileTest {

    /** Blocks kept after a read see later writes, also across a block border and past the end. */
    @Test
    public void writesUpdateKeptBlocks() throws Exception {
        File f = File.createTempFile("bfile", ".dat");
        f.deleteOnExit();
        BufferedFile bf = new BufferedFile(new RandomAccessStore(f.getPath(), f, 3, 4), 4);
        try {
            bf.writeAt(0, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
            byte[] b = new byte[9];
            assertEquals(9, bf.read(0, b));
            bf.writeAt(3, new byte[] {30, 40});
            assertEquals(9, bf.read(0, b));
            assertArrayEquals(new byte[] {1, 2, 3, 30, 40, 6, 7, 8, 9}, b);
            bf.setLength(6);
            assertEquals(-1, bf.read(6, b));
            assertEquals(6, bf.length());
        } finally {
            bf.close();
        }
    }
}
