package com.dorlafen.global;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values a LobStore decoded, by their offset in its blob, so a value read again is not decoded
 * again. It holds at most capacity entries: a new entry beyond that drops the oldest one (the
 * least recently used when made with accessOrder, else the first stored).
 */
public class PageCache {

    private final int capacity;

    private final LinkedHashMap<Long, Object> map;

    public PageCache(int capacity, boolean accessOrder) {
        this.capacity = capacity < 1 ? 1 : capacity;
        this.map = new LinkedHashMap<Long, Object>(16, 0.75f, accessOrder) {
            protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
                return size() > PageCache.this.capacity;
            }
        };
    }

    public synchronized Object get(long offset) {
        return map.get(Long.valueOf(offset));
    }

    public synchronized Object put(long offset, Object value) {
        return map.put(Long.valueOf(offset), value);
    }

    public synchronized Object remove(long offset) {
        return map.remove(Long.valueOf(offset));
    }

    public synchronized int size() {
        return map.size();
    }
}
