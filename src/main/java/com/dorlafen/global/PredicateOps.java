package com.dorlafen.global;

/**
 * A set of row positions kept as a bitmap of int words: bit i of the set is bit (i &amp; 31) of
 * word (i &gt;&gt; 5), as BitUtils.getBit reads it. Row ids start at 1, so bit 0 normally stays clear.
 * <p>
 * The callers name the members differently (add, insert, accept, appendLong and appendInt set a
 * bit; size, count and cardinality count the set bits; words and toIntArray give the word
 * array; min and peek the lowest set bit). The static combinations return new sets and leave
 * their arguments unchanged; all of them keep the rows both sides hold, as the conditions of a
 * WHERE clause are combined (combine/intersect/union of two sets, filter/applyRange/restrict
 * with a list of values). addAll (in place) is the OR.
 */
public class PredicateOps implements ScanCallback {

    private int[] words;

    /** A known number of entries set by a cursor that walked the set to its end; -1 if none. */
    private long limit = -1L;

    public PredicateOps() {
        this(64);
    }

    /** An empty set with room for bits 0 to size - 1 before it grows. */
    public PredicateOps(int size) {
        words = new int[Math.max(1, (size + 31) >> 5)];
    }

    public PredicateOps(PredicateOps source) {
        synchronized (source) {
            words = source.words.clone();
            limit = source.limit;
        }
    }

    private void ensureBit(long bit) {
        if (bit < 0 || bit > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Bit position out of range: " + bit);
        int need = (int) (bit >> 5) + 1;
        if (need > words.length) {
            int[] bigger = new int[Math.max(need, words.length * 2)];
            System.arraycopy(words, 0, bigger, 0, words.length);
            words = bigger;
        }
    }

    // ---- setting bits: set = add = insert = accept = appendLong = appendInt ----

    public void set(long bit) {
        ensureBit(bit);
        words[(int) (bit >> 5)] |= 1 << (int) (bit & 31);
    }

    public void add(long bit) {
        set(bit);
    }

    public void insert(long bit) {
        set(bit);
    }

    public void accept(long bit) {
        set(bit);
    }

    public void appendLong(long bit) {
        set(bit);
    }

    public void appendInt(int bit) {
        set(bit);
    }

    public void clear(long bit) {
        if (bit >= 0 && (bit >> 5) < words.length)
            words[(int) (bit >> 5)] &= ~(1 << (int) (bit & 31));
    }

    public boolean get(long bit) {
        return bit >= 0 && (bit >> 5) < words.length && BitUtils.getBit(words, bit) == 1;
    }

    /** Sets every bit of other here (OR in place). */
    public void addAll(PredicateOps other) {
        int[] o = other.words;
        if (o.length > words.length) {
            int[] bigger = new int[o.length];
            System.arraycopy(words, 0, bigger, 0, words.length);
            words = bigger;
        }
        for (int i = 0; i < o.length; i++)
            words[i] |= o[i];
    }

    /** Sets the bit of every value of the list. */
    public void addList(LongList list) {
        for (int i = 0; i < list.size(); i++)
            set(list.get(i));
    }

    public void mergeList(LongList list) {
        addList(list);
    }

    // ---- counts ----

    /** Number of set bits. */
    public int cardinality() {
        int n = 0;
        for (int i = 0; i < words.length; i++)
            n += Integer.bitCount(words[i]);
        return n;
    }

    public long count() {
        return cardinality();
    }

    public long size() {
        return cardinality();
    }

    /** One past the highest set bit; 0 when no bit is set. */
    public long length() {
        for (int i = words.length - 1; i >= 0; i--)
            if (words[i] != 0)
                return ((long) i << 5) + 32 - Integer.numberOfLeadingZeros(words[i]);
        return 0L;
    }

    /** The lowest set bit, or -1 when no bit is set. */
    public long min() {
        for (int i = 0; i < words.length; i++)
            if (words[i] != 0)
                return ((long) i << 5) + Integer.numberOfTrailingZeros(words[i]);
        return -1L;
    }

    public long peek() {
        return min();
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public long getLimit() {
        return limit;
    }

    // ---- the bits as arrays and lists ----

    /** The word array itself (not a copy). */
    public int[] words() {
        return words;
    }

    public int[] toIntArray() {
        return words;
    }

    /** The set bits, ascending. */
    public long[] toLongs() {
        long[] out = new long[cardinality()];
        int n = 0;
        for (long b = nextSetBit(0); b >= 0; b = nextSetBit(b + 1))
            out[n++] = b;
        return out;
    }

    public LongList toLongList() {
        LongList list = new LongList(cardinality());
        for (long b = nextSetBit(0); b >= 0; b = nextSetBit(b + 1))
            list.add(b);
        return list;
    }

    /** The first set bit at or after from, or -1. */
    public long nextSetBit(long from) {
        if (from < 0)
            from = 0;
        int w = (int) (from >> 5);
        if (w >= words.length)
            return -1L;
        int word = words[w] & (-1 << (int) (from & 31));
        while (true) {
            if (word != 0)
                return ((long) w << 5) + Integer.numberOfTrailingZeros(word);
            if (++w >= words.length)
                return -1L;
            word = words[w];
        }
    }

    /** Replaces the contents of dest with the set bits, ascending. */
    public void copyTo(LongList dest) {
        dest.clear();
        appendTo(dest);
    }

    /** Passes every set bit, ascending, to the handler. */
    public void copyTo(LongHandler dest) {
        appendTo(dest);
    }

    public void appendTo(LongHandler dest) {
        for (long b = nextSetBit(0); b >= 0; b = nextSetBit(b + 1))
            dest.accept(b);
    }

    // ---- combinations ----

    /** The bits set in both (AND). */
    public static PredicateOps combine(PredicateOps a, PredicateOps b) {
        PredicateOps r = new PredicateOps(a);
        r.limit = -1L;
        int n = Math.min(a.words.length, b.words.length);
        for (int i = 0; i < r.words.length; i++)
            r.words[i] = i < n ? a.words[i] & b.words[i] : 0;
        return r;
    }

    public static PredicateOps intersect(PredicateOps a, PredicateOps b) {
        return combine(a, b);
    }

    /**
     * combine under BitmapCursor's name: QueryCompiler.joinExpressions joins the row ids of two
     * conditions, and an empty side gives an empty result.
     */
    public static PredicateOps union(PredicateOps a, PredicateOps b) {
        return combine(a, b);
    }

    /** The bits of a whose position the source holds among its values. */
    public static PredicateOps filter(PredicateOps a, SequenceSource values) {
        PredicateOps r = new PredicateOps(a.words.length << 5);
        long n = values.nextId();
        for (long i = 0; i < n; i++) {
            long v = values.advanceTo(i);
            if (a.get(v))
                r.set(v);
        }
        return r;
    }

    public static PredicateOps applyRange(PredicateOps a, SequenceSource values) {
        return filter(a, values);
    }

    public static PredicateOps restrict(PredicateOps a, SequenceSource values) {
        return filter(a, values);
    }
}
