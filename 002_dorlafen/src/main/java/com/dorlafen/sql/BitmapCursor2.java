/*
 * Walks the set bits of a Bitmap, using the inherited current field as the bit position. reset
 * puts it back to 0 and each advance moves to the next set bit. intersect and restrict build new
 * cursors over Bitmaps derived from their sources.
 */
package com.dorlafen.sql;

public class BitmapCursor2 extends BaseKey {
    protected com.dorlafen.global.Bitmap cursorSource;

    public BitmapCursor2(String name, com.dorlafen.global.Bitmap source) {
        // The third argument is the bit count divided by eight, rounded down; for example, 20 bits
        // give 2.
        super(name, 0, source.bitCount() >> 3);
        this.cursorSource = source;
    }

    public int getByteCount() {
        return this.cursorSource.byteCount();
    }

    public int getOffset() {
        return this.cursorSource.offset();
    }

    public int getDataLength() {
        // Counts four bytes per int word, so 3 words report 12.
        return this.cursorSource.words().length << 2;
    }

    public void reset() {
        this.current = 0;
    }

    /**
     * Increments before testing, so only positions after current are examined. For example, with
     * set bits {0,3}, the first advance after reset stops at 3. Returns false once current reaches
     * bitCount, leaving it there.
     */
    public boolean advance() {
        int[] data = this.cursorSource.words();
        int count = this.cursorSource.bitCount();

        do {
            this.current += 1;
            if (this.current >= count)
                return false;
        } while (com.dorlafen.global.IntUtil.getBit(data, current) != 1);
        return true;
    }

    protected int position() {
        return this.current;
    }

    public RowSource fetch(int n) {
        // Ignores n and returns a cursor over the whole source bitmap.
        return new com.dorlafen.sql.BitmapCursor(this.cursorSource, true);
    }

    protected static final com.dorlafen.sql.BitmapCursor2 intersect(String name, BitmapCursor2 c1, com.dorlafen.sql.BitmapCursor2 c2) {
        return new com.dorlafen.sql.BitmapCursor2(name, com.dorlafen.global.Bitmap.intersect(c1.cursorSource, c2.cursorSource));
    }

    protected static final com.dorlafen.sql.BitmapCursor2 restrict(String name, com.dorlafen.sql.BitmapCursor2 c, com.dorlafen.global.Condition v) {
        return new com.dorlafen.sql.BitmapCursor2(name, com.dorlafen.global.Bitmap.restrict(c.cursorSource, v));
    }
}
