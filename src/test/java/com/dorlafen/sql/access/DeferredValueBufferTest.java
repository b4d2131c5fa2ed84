package com.dorlafen.sql.access;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.storage.RandomAccessStore;

public class DeferredValueBufferTest {

    /** Positions wait until their table's new id is known; after that ids are written at once. */
    @Test
    public void referencesAreBufferedUntilFlushed() throws Exception {
        File f = File.createTempFile("dvb", ".dat");
        f.deleteOnExit();
        RandomAccessStore file = new RandomAccessStore(f.getPath(), f, 3, 4096);
        try {
            file.setLength(32);
            DeferredValueBuffer deferred = new DeferredValueBuffer();
            deferred.bufferOrWriteValue(4, 7, file);
            deferred.bufferOrWriteValue(12, 7, file);
            byte[] b = new byte[32];
            file.read(0, b);
            assertEquals(0, ByteCodec.readInt(b, 4, 4));

            deferred.flushBufferedValues(7, 1234, file);
            deferred.bufferOrWriteValue(20, 7, file);
            file.read(0, b);
            assertEquals(1234, ByteCodec.readInt(b, 4, 4));
            assertEquals(1234, ByteCodec.readInt(b, 12, 4));
            assertEquals(1234, ByteCodec.readInt(b, 20, 4));
        } finally {
            file.close();
        }
    }
}
