/*
 * Holds one short that callers read and change in place. Every update uses short arithmetic, so
 * values wrap on overflow: 32767 plus 1 gives -32768.
 */
package com.dorlafen.global;

public class MutableShort {
    private short value;

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }

    /**
     * The getAnd methods return the value from before the change; the AndGet methods return it
     * after.
     */
    public final short getAndSet(short newValue) {
        short oldValue = this.value;
        this.value = newValue;
        return oldValue;
    }

    public final short getAndAdd(short delta) {
        short oldValue = this.value;
        this.value += delta;
        return oldValue;
    }

    public final short addAndGet(short delta) {
        this.value += delta;
        return this.value;
    }

    public final void add(short delta) {
        this.value += delta;
    }

    /**
     * Returns the incremented short widened to int, so it wraps like the rest: from 32767 it
     * returns -32768.
     */
    public final int incrementAndGet() {
        return ++value;
    }

    public final void increment() {
        ++value;
    }

    public final short decrementAndGet() {
        return --value;
    }

    public final void decrement() {
        --value;
    }

    public final short getAndIncrement() {
        return value++;
    }
}
