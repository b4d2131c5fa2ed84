/*
 * Wraps another ValueSource under a new name, takes the inner source's type and passes each size,
 * cursor, length, reset, advance and read call straight to the inner source.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCursor;

class DelegatingExpression extends ValueSource {
    ValueSource inner;

    public DelegatingExpression(String name, ValueSource inner) {
        // inner must not be null, because its type is read before the field is assigned.
        super(name, inner.type, 0L);
        this.inner = inner;
    }

    public long size() {
        return inner.size();
    }

    public AbstractCursorBase getCursor(int type) {
        return inner.getCursor(type);
    }

    public long getLength() {
        return inner.getLength();
    }

    public void reset(ByteCursor cursor) {
        inner.reset(cursor);
    }

    public boolean advance(ByteCursor cursor) {
        return inner.advance(cursor);
    }

    protected Object readValue(ByteCursor cursor) {
        return inner.readValue(cursor);
    }

    protected long valueAt(ByteCursor cursor) {
        return inner.valueAt(cursor);
    }

}
