package com.dorlafen.sql;

import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ValueConverter;

/**
 * Sequential source of values with a name and type.
 */
public abstract class ValueSource {
    public boolean nullable;
    int offset;
    String name;
    public int type;

    protected ValueSource(String name, int type, long param) {
        this.name = name;
        this.type = type;
        // Stores param >> 5 as a value that is never positive. For example, param 96 gives 3,
        // stored as -3.
        offset = (int) (param >> 5);

        if (offset > 0) {
            offset = -offset;
        }
    }

    public abstract long size();

    public long totalSize() {
        return size();
    }

    public abstract long capacity();

    public abstract AbstractCursorBase cursorAt(int index);

    /**
     * Position -1 means nothing has been read yet.
     */
    public void reset(ByteCursor cursor) {
        cursor.setPosition(-1);
    }

    /**
     * There is more while the position is below size().
     */
    public boolean hasMore(ByteCursor cursor) {
        return (cursor.getPosition() < size());
    }

    protected Object readValue(ByteCursor cursor) {
        return ValueConverter.valueOf(readLong(cursor));
    }

    protected abstract long readLong(ByteCursor cursor);

    // 85 when exactly one side is kind 85, otherwise 84
    protected static int mergeKind(ValueSource other, int kind) {
        boolean string = (((other.type != kind) && ((kind == 85) ||
                (other.type == 85))));

        return string ? 85 : 84;
    }

    /**
     * Drains every value from the start using a fresh cursor, so the caller's cursor position is
     * untouched.
     */
    protected void collect(com.dorlafen.global.ObjectArrayList list) {
        ByteCursor cursor = new ByteCursor();

        reset(cursor);

        while (hasMore(cursor)) {
            list.add(readValue(cursor));
        }
    }

    protected void collect(LongList list) {
        ByteCursor cursor = new ByteCursor();

        reset(cursor);

        while (hasMore(cursor)) {
            list.add(readLong(cursor));
        }
    }
}
