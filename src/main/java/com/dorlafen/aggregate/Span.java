package com.dorlafen.aggregate;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.json.JsonObject;

/**
 * An extent on the x axis of a laid-out page: a text cell (its "x" and "width") or a band of the
 * page that holds the cells of one column group (TableLayout). payload is what the extent stands
 * for: the cell, a plain value, or the texts gathered on it. Spans order by their start.
 */
public class Span implements Comparable<Span> {

    public float start;

    public float length;

    public Object payload;

    /** The extent of a positioned cell, the cell as payload. */
    public Span(JsonObject cell) {
        this(cell.getFloat("x", 0), cell.getFloat("width", 0));
        payload = cell;
    }

    public Span(float start, float length) {
        this.start = start;
        this.length = length;
    }

    /** Whether other starts inside this extent (the band that holds a cell). */
    public boolean sameRowAs(Span other) {
        return other.start >= start && other.start < start + length;
    }

    /** Whether the two extents share some part. */
    public boolean overlaps(Span other) {
        return start < other.start + other.length && other.start < start + length;
    }

    /**
     * The column of this cell among the cells of a band: the first whose extent holds this cell's
     * middle, else the first it overlaps; -1 when none.
     */
    public int indexIn(Span[] columns) {
        float middle = start + length / 2.0F;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null && middle >= columns[i].start
                    && middle <= columns[i].start + columns[i].length)
                return i;
        }
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null && overlaps(columns[i]))
                return i;
        }
        return -1;
    }

    /** Whether this is the extent of the cell: the cell itself, or one at the same place. */
    public boolean matches(JsonObject cell) {
        return payload == cell
                || start == cell.getFloat("x", 0) && length == cell.getFloat("width", 0);
    }

    /**
     * Whether the cell is found here at a recognition level: 16 asks for the same place, 2 for an
     * overlapping extent; any other level compares the cell's text with this span's.
     */
    public boolean matches(int level, JsonObject cell) {
        if ((level & 16) != 0)
            return matches(cell);
        if ((level & 2) != 0)
            return overlaps(new Span(cell.getFloat("x", 0), cell.getFloat("width", 0)));
        Object own = payload instanceof JsonObject ? ((JsonObject) payload).getString("text") : payload;
        String text = cell.getString("text");
        return own == null ? text == null : String.valueOf(own).equals(text);
    }

    /** The first span of spans where the cell is found at the level, or null. */
    public static Span findIn(int level, ObjectArrayList spans, JsonObject cell) {
        for (int i = 0; i < spans.size(); i++) {
            Span span = (Span) spans.get2(i);
            if (span.matches(level, cell))
                return span;
        }
        return null;
    }

    public int compareTo(Span other) {
        int c = Float.compare(start, other.start);
        return c != 0 ? c : Float.compare(length, other.length);
    }

    public String toString() {
        return "[" + start + ", " + (start + length) + "]" + (payload == null ? "" : " " + payload);
    }
}
