package com.dorlafen.global;

/**
 * Read position in a byte array. next() and advance(n) return the position they start from and
 * move past the byte(s) read, so a reader can write bytes[cursor.next()].
 */
public class ByteCursor {

    private int position;

    public ByteCursor() {
    }

    public ByteCursor(int position) {
        this.position = position;
    }

    /** Returns the current position and moves one byte on. */
    public int next() {
        return position++;
    }

    /** Returns the current position and moves count bytes on. */
    public int advance(int count) {
        int start = position;
        position += count;
        return start;
    }

    /** Moves one byte on (LobFile's name for next()): returns the position it started from. */
    public int advance() {
        return next();
    }

    /** LobData's name for stepBack(). */
    public void back() {
        stepBack();
    }

    /** Moves one byte back, so the byte last read by next() is read again. */
    public void stepBack() {
        position--;
    }

    public int position() {
        return position;
    }

    /** Moves one byte on. */
    public void skip() {
        position++;
    }

    /** The position, as an int key (the cursor does not move). */
    public int readInt() {
        return position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** The cursor as a plain int holder (DocumentTable's TypeHolder): setPosition/getPosition. */
    public void set(int value) {
        this.position = value;
    }

    public int get() {
        return position;
    }
}
