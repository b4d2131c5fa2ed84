package com.dorlafen.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlafen.connection.Message;
import org.junit.Test;

public class CacheWriterTest {

    private static Message message(int type, int flags, int sequence, Object payload) {
        Message m = new Message(sequence, payload);
        m.type = (byte) type;
        m.flags = flags;
        return m;
    }

    @Test
    public void keyedRequestReplacesPendingOneWithSameKey() {
        CacheWriter writer = new CacheWriter(null);
        assertFalse(writer.enqueue(message(2, 7, 5, "old")));
        assertTrue(writer.enqueue(message(2, 7, 5, "new")));
        assertFalse(writer.enqueue(message(2, 7, 6, "other key")));
        // kind 1 requests are queued in order, never keyed
        assertFalse(writer.enqueue(message(1, 7, 5, "a")));
        assertFalse(writer.enqueue(message(1, 7, 5, "a")));
    }
}
