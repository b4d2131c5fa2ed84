package com.dorlafen.global;

import java.util.ArrayList;

/**
 * A pool of scratch byte buffers (LobFile and LobData read and write their blocks through them):
 * acquire gives an empty buffer, release takes it back for reuse. At most a few buffers are kept.
 */
public class BaseNode {

    private static final int KEPT = 8;

    private final ArrayList<ByteArrayBuffer> free = new ArrayList<ByteArrayBuffer>(KEPT);

    public synchronized ByteArrayBuffer acquire() {
        ByteArrayBuffer buffer = free.isEmpty() ? new ByteArrayBuffer() : free.remove(free.size() - 1);
        buffer.setLength(0);
        return buffer;
    }

    public synchronized void release(ByteArrayBuffer buffer) {
        if (buffer != null && free.size() < KEPT && !free.contains(buffer))
            free.add(buffer);
    }
}
