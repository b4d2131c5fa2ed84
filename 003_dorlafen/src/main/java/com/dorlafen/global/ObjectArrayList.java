/*
 * Keeps a growable, ordered list of object references in an array whose first size slots are the
 * elements; size comes from AbstractValueList. Add, insert, remove and the range methods shift
 * elements with System.arraycopy and null the slots they free. A second group treats the list as a
 * set ordered by a recipe string. removeDuplicates rebuilds the list in binary-search order with
 * repeats dropped. The other set methods append their result after the original elements and then
 * drop that prefix with removeRange. Serialization writes size and elements by hand because the
 * array is transient.
 */
package com.dorlafen.global;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class ObjectArrayList extends AbstractValueList implements Duplicable, Serializable {
    private static final long serialVersionUID = 1;
    /**
     * Only the first size slots hold elements. The array is transient, so writeObject and
     * readObject carry its contents.
     */
    protected transient Object[] elements;
    
    /**
     * Returns the backing array itself, which can be longer than size, so entries from size on are
     * not elements.
     */
    public Object[] getElements() {
        return elements;
    }
    
    public ObjectArrayList() {
        this(10);
    }
    
    public ObjectArrayList(int capacity) {
        this.elements = new Object[capacity];
    }
    
    public ObjectArrayList(ObjectArrayList source) {
        this(source, source.size());
    }
    
    /**
     * extra is only the starting capacity: addAll grows the array when source holds more, so
     * ObjectArrayList(source), with capacity source.size(), copies without growing.
     */
    public ObjectArrayList(ObjectArrayList source, int extra) {
        this.elements = new Object[extra];
        addAll(source);
    }
    
    public ObjectArrayList(Object[] array) {
        this.elements = new Object[array.length];
        addArray(array);
    }
    
    /**
     * The size positions are counted but not filled, so get returns null for each until it is
     * replaced.
     */
    public static ObjectArrayList createWithSize(int size) {
        ObjectArrayList list = new ObjectArrayList(size);
        list.size = size;
        return list;
    }
    
    public int find(Object value) {
        return find(value, 0);
    }
    
    /**
     * A negative start is clamped to 0. The scan is linear and returns the first matching index at
     * or after start, or -1.
     */
    public int find(Object value, int start) {
        int i = start < 0 ? 0 : start;
        int j = i;
        while (j < this.size) {
            // weakly referenced elements are compared by their referent
            if (ValueConverter.valuesEqual(this.elements[j] instanceof WeakReference ? ((WeakReference) this.elements[j]).get() : this.elements[j], value, false))
                return j;
            j++;
        }
        return -1;
    }
    
    public int lastIndexOf(Object value) {
        int i = this.size - 1;
        while (i >= 0) {
            if (ValueConverter.valuesEqual(value, this.elements[i], false))
                return i;
            i--;
        }
        return -1;
    }
    
    /**
     * Copies references only: the new list, with capacity equal to size, shares its element
     * objects with this one.
     */
    public Object clone() {
        int i = this.size;
        ObjectArrayList copy = new ObjectArrayList(i);
        System.arraycopy(this.elements, 0, copy.elements, 0, i);
        copy.size = i;
        return copy;
    }
    
    public void setAll(ObjectArrayList other) {
        this.clear();
        addAll(other);
    }
    
    /**
     * Each element goes through ValueConverter.copyValue instead of being shared as in clone.
     */
    public Object deepCopy() {
        ObjectArrayList copy = new ObjectArrayList(this.size);
        int i = 0;
        while (i < this.size) {
            copy.elements[i] = ValueConverter.copyValue(this.elements[i]);
            i++;
        }
        copy.size = this.size;
        return copy;
    }
    
    public Object[] toArray() {
        Object array[] = new Object[this.size];
        fillArray(array);
        return array;
    }
    
    public void fillArray(Object target[]) {
        System.arraycopy(this.elements, 0, target, 0, this.size);
    }
    
    /** The same as fillArray (copies the elements to the start of target). */
    public void copyIntoAt(Object target[]) {
        fillArray(target);
    }

    public void copyIntoAt(Object target[], int offset) {
        System.arraycopy(this.elements, 0, target, offset, this.size);
    }
    
    public final Object get(int index) {
        checkIndex(index);
        return this.elements[index];
    }
    
    /**
     * Only the upper bound is checked. An index from size up returns null; a negative index
     * reaches the array access and throws ArrayIndexOutOfBoundsException.
     */
    public Object getOrNull(int index) {
        if (index < this.size)
            return this.elements[index];
        return null;
    }
    
    /**
     * Returns null for an empty list, which the caller cannot tell apart from a stored null.
     */
    public Object removeLast() {
        int i = size() - 1;
        return i < 0 ? null : remove(i);
    }
    
    public Object set(int index, Object value) {
        checkIndex(index);
        Object obj = this.elements[index];
        this.elements[index] = value;
        return obj;
    }
    
    public void replace(int index, Object value) {
        checkIndex(index);
        this.elements[index] = value;
    }
    
    public void add(Object value) {
        ensureCapacity(this.size + 1);
        this.elements[this.size] = value;
        this.size += 1;
    }
    
    /**
     * A count of zero or less adds nothing; capacity is reserved once for all copies.
     */
    public void addRepeated(int count, Object value) {
        if (count > 0) {
            ensureCapacity(this.size + count);
            int i = 0;
            while (i < count) {
                this.elements[this.size] = value;
                this.size += 1;
                i++;
            }
        }
    }
    
    /**
     * count is cut down to what follows offset: with other.size 5, offset 3 and count 10, two
     * elements are appended.
     */
    public void addRange(ObjectArrayList other, int offset, int count) {
        if (count > other.size - offset)
            count = other.size - offset;
        insertArray(this.size, other.elements, offset, count);
    }
    
    /**
     * Reads other.elements directly, copying only its first other.size slots to the end of this
     * list.
     */
    public void addAll(ObjectArrayList other) {
        insertArray(this.size, other.elements, 0, other.size);
    }

    /** Appends every element of the array, in order. */
    public void addAll(Object[] array) {
        insertArray(this.size, array, 0, array.length);
    }
    
    public void insertAll(int index, ObjectArrayList other) {
        insertArray(index, other.elements, 0, other.size);
    }
    
    /**
     * from is clamped to 0 and to is clamped to size. The result is a new list holding the
     * references at from to to-1.
     */
    public ObjectArrayList subList(int from, int to) {
        if (from < 0)
            from = 0;
        if (to > this.size)
            to = this.size;
        ObjectArrayList result = new ObjectArrayList(to - from);
        result.insertArray(0, this.elements, from, to - from);
        return result;
    }
    
    public void addArray(Object array[]) {
        appendFrom(array, 0);
    }
    
    public void appendFrom(Object array[], int offset) {
        insertArray(this.size, array, offset, array.length - offset);
    }
    
    /**
     * Capacity is ensured before the shift so the tail has room. The tail from index moves right
     * by count, then count source elements fill the gap. An index equal to size appends. Example:
     * size 3, index 1, count 2 moves elements 1..2 to 3..4 and copies into 1..2.
     */
    public void insertArray(int index, Object source[], int offset, int count) {
        if (index > this.size || index < 0)
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index: ").append(index).append(", Size: ").append(this.size).toString());
        ensureCapacity(this.size + count);
        System.arraycopy(this.elements, index, this.elements, index + count, this.size - index);
        System.arraycopy(source, offset, this.elements, index, count);
        this.size = (this.size + count);
    }
    
    /**
     * Reads source.valueAt(0), valueAt(1) and so on, appending each, until it returns
     * Sentinels.END, which is not added.
     */
    public void addAllFrom(SequenceItem source) {
        Object obj;
        int i = 0;
        while ((obj = source.valueAt(i)) != Sentinels.END) {
            add(obj);
            i++;
        }
    }
    
    /**
     * Uses the same shift as insertArray with a count of 1; an index equal to size appends.
     */
    public void insert(int index, Object value) {
        if (index > this.size || index < 0)
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index: ").append(index).append(", Size: ").append(this.size).toString());
        ensureCapacity(this.size + 1);
        System.arraycopy(this.elements, index, this.elements, index + 1, this.size - index);
        this.elements[index] = value;
        this.size += 1;
    }
    
    /** remove under the name table code uses: takes the element out and returns it. */
    public Object take(int index) {
        return remove(index);
    }

    /**
     * Shifts the size - index - 1 later elements left by one and nulls the freed last slot, so the
     * array no longer references it. Example: size 4, remove(1) moves two elements.
     */
    public Object remove(int index) {
        checkIndex(index);
        Object obj = this.elements[index];
        int i = this.size - index - 1;
        if (i > 0)
            System.arraycopy(this.elements, index + 1, this.elements, index, i);
        this.elements[--this.size] = null;
        return obj;
    }
    
    /**
     * Removes the first element equal to value (indexOf); false if there was none. The name
     * AbstractTable (its cursor and observer lists), listener lists and ArrayRecordList
     * use; no call passes a boxed index.
     */
    public boolean remove(Object value) {
        return indexOf(value) >= 0;
    }

    public void removeIndex(int index) {
        checkIndex(index);
        int i = this.size - index - 1;
        if (i > 0)
            System.arraycopy(this.elements, index + 1, this.elements, index, i);
        this.elements[--this.size] = null;
    }
    
    /**
     * Removes as well as searches: find locates the first match, comparing weak references by
     * referent. That element is removed, and its old index or -1 is returned.
     */
    public int indexOf(Object value) {
        int i = find(value);
        if (i >= 0)
            removeIndex(i);
        return i;
    }

    /**
     * Removes the first row equal to row element by element (as indexOf does); returns its index
     * or -1.
     */
    public int remove(Object[] row) {
        // The cast selects indexOf(Object), so find matches the array as a single value.
        return indexOf((Object) row);
    }
    
    /**
     * Nulls only the first size slots and keeps the capacity; an empty list is left as it is.
     */
    public void clear() {
        if (this.size > 0) {
            int i = 0;
            while (i < this.size) {
                this.elements[i] = null;
                i++;
            }
            this.size = 0;
        }
    }
    
    /**
     * Shrinking only lowers size and leaves the references past it in the array. Growing keeps the
     * array contents, so the new positions show whatever those slots held.
     */
    public void setSize(int newSize) {
        if (this.elements.length < newSize)
            ensureCapacity(newSize);
        this.size = newSize;
    }
    
    private void checkIndex(int index) {
        if (index >= this.size || index < 0)
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index: ").append(index).append(", Size: ").append(this.size).toString());
    }
    
    /**
     * Grows to one and a half times the old length plus one, or to minCapacity if that is larger.
     * A length of 10 needing 11 grows to 16; needing 20, it grows to 20. A length of 0 grows to at
     * least 1.
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > this.elements.length) {
            int i = this.elements.length * 3 / 2 + 1;
            if (i < minCapacity)
                i = minCapacity;
            this.elements = ArrayUtils.resize(this.elements, 0, this.size, i);
        }
    }
    
    /**
     * Writes size, then each element in order; readObject reads them back in that same order.
     */
    private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(this.size);
        int i = 0;
        while (i < this.size) {
            stream.writeObject(this.elements[i]);
            i++;
        }
    }
    
    /**
     * Allocates an array of exactly size, so the next add grows it.
     */
    private synchronized void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        this.size = stream.readInt();
        this.elements = new Object[this.size];
        int i = 0;
        while (i < this.size) {
            this.elements[i] = stream.readObject();
            i++;
        }
    }
    
    public void appendAll(ObjectArrayList other) {
        insertArray(this.size, other.elements, 0, other.size);
    }
    
    /**
     * Binary search needs the list ordered under recipe, which dedupe provides through
     * removeDuplicates. Each element of other that is not found is inserted at its search
     * position, so order is kept and elements already present are skipped.
     */
    public void mergeFrom(boolean dedupe, ObjectArrayList other, String recipe) throws SQLException {
        if (dedupe)
            removeDuplicates(recipe);
        int i = 0;
        while (i < other.size) {
            int j = findIndex(other.elements[i], recipe);
            // a negative search result encodes the insertion point as -1 - index
            if (j < 0)
                insert(-1 - j, other.elements[i]);
            i++;
        }
    }
    
    public void mergeUniqueFrom(SequenceItem source, String recipe) throws SQLException {
        removeDuplicates(recipe);
        int i = 0;
        Object obj;
        while ((obj = source.valueAt(i)) != Sentinels.END) {
            add(obj);
            int j = findIndex(obj, recipe);
            if (j < 0)
                insert(-1 - j, obj);
            i++;
        }
    }
    
    /**
     * Works on the first i elements left by removeDuplicates. Each source value is appended and
     * looked up among those i, marking a hit. The hit originals are then appended, and
     * removeRange(0, i) drops the originals, leaving the source values followed by the hit
     * originals.
     */
    public void unionIterator(SequenceItem source, String recipe) throws SQLException {
        removeDuplicates(recipe);
        int i = this.size;
        boolean found[] = new boolean[i];
        int j = 0;
        Object obj;
        while ((obj = source.valueAt(j)) != Sentinels.END) {
            add(obj);
            int k = ArrayUtils.binarySearch(this.elements, 0, i, obj, recipe);
            if (k >= 0)
                found[k] = true;
            j++;
        }
        int k = 0;
        while (k < i) {
            if (found[k])
                add(this.elements[k]);
            k++;
        }
        removeRange(0, i);
    }
    
    /**
     * indexInRange scans linearly, so neither list needs ordering. Each original found in other is
     * appended, then each element of other found among the first i originals. The originals are
     * then dropped, so the result holds only matched elements.
     */
    public void symmetricDifference(ObjectArrayList other, String recipe) {
        int i = this.size;
        int j = 0;
        while (j < i) {
            if (indexInRange(other.elements, 0, other.size, this.elements[j], recipe) >= 0)
                add(this.elements[j]);
            j++;
        }
        j = 0;
        while (j < other.size) {
            if (indexInRange(this.elements, 0, i, other.elements[j], recipe) >= 0)
                add(other.elements[j]);
            j++;
        }
        removeRange(0, i);
    }
    
    /**
     * Binary searches mark which of the first i elements some element of other equals. Only the
     * marked originals are appended before the originals are dropped, so the list keeps just the
     * elements other also holds.
     */
    public void removeAllFound(boolean dedupe, ObjectArrayList other, String recipe) throws SQLException {
        if (dedupe)
            removeDuplicates(recipe);
        int i = this.size;
        boolean found[] = new boolean[i];
        int j = 0;
        while (j < other.size) {
            int k = ArrayUtils.binarySearch(this.elements, 0, i, other.elements[j], recipe);
            if (k >= 0)
                found[k] = true;
            j++;
        }
        j = 0;
        while (j < i) {
            if (found[j])
                add(this.elements[j]);
            j++;
        }
        removeRange(0, i);
    }
    
    /**
     * Compacts in place: i is the write position and j the read position. Elements not found in
     * other slide forward in order, and removeRange clears the rest. Example: [a,b,c] with other
     * [b] gives [a,c].
     */
    public void removeAllIn(ObjectArrayList other, String recipe) {
        int i = 0;
        int j = 0;
        while (j < this.size) {
            if (indexInRange(other.elements, 0, other.size, this.elements[j], recipe) < 0)
                this.elements[i++] = this.elements[j];
            j++;
        }
        removeRange(i, this.size);
    }
    
    /**
     * Marks elements the same way as removeAllFound, but the unmarked originals are kept, so the
     * elements other holds are dropped.
     */
    public void retainAll(boolean dedupe, ObjectArrayList other, String recipe) throws SQLException {
        if (dedupe)
            removeDuplicates(recipe);
        int i = this.size;
        boolean found[] = new boolean[i];
        int j = 0;
        while (j < other.size) {
            int k = ArrayUtils.binarySearch(this.elements, 0, i, other.elements[j], recipe);
            if (k >= 0)
                found[k] = true;
            j++;
        }
        j = 0;
        while (j < i) {
            if (!found[j])
                add(this.elements[j]);
            j++;
        }
        removeRange(0, i);
    }
    
    /**
     * Builds a second sequence after the first i elements. Each original not yet found among those
     * added is inserted where the search reports, then removeRange(0, i) drops the originals. The
     * result holds one element per value that compares equal under recipe, in search order.
     */
    public void removeDuplicates(String recipe) throws SQLException {
        int i = this.size;
        int j = 0;
        while (j < i) {
            int k = ArrayUtils.binarySearch(this.elements, i, this.size - i, this.elements[j], recipe);
            if (k < 0)
                insert(-1 - k, this.elements[j]);
            j++;
        }
        removeRange(0, i);
    }
    
    /**
     * A compare that throws SQLException counts as no match and the scan goes on. Returns the
     * index within array, or -1.
     */
    private static final int indexInRange(Object[] array, int offset, int count, Object value, String recipe) {
        int i = offset + count;
        int j = offset;
        while (j < i) {
            try {
                if (ArrayUtils.compare(array[j], value, recipe) == 0)
                    return j;
            } catch (SQLException ignored) {}
            j++;
        }
        return -1;
    }
    
    /**
     * Precondition 0 <= from <= to <= size, which is not checked here. Example: size 5,
     * removeRange(1, 3) copies elements 3..4 to 1..2, then nulls slots 4 and 3, leaving size 3.
     */
    public void removeRange(int from, int to) {
        int i = this.size - to;
        System.arraycopy(this.elements, to, this.elements, from, i);
        int j = this.size - (to - from);
        while (this.size != j)
            this.elements[--this.size] = null;
    }
    
    /**
     * Moves elements the same way as removeRange, but first copies the elements from from to to-1
     * into the returned array.
     */
    public Object[] extractRange(int from, int to) {
        int i = this.size - to;
        int j = to - from;
        Object[] extracted = new Object[j];
        System.arraycopy(this.elements, from, extracted, 0, j);
        System.arraycopy(this.elements, to, this.elements, from, i);
        int k = this.size - j;
        while (this.size != k)
            this.elements[--this.size] = null;
        return extracted;
    }
    
    public static final ObjectArrayList[] createArray(int count, int capacity) {
        ObjectArrayList[] lists = new ObjectArrayList[count];
        int i = 0;
        while (i < count) {
            lists[i] = new ObjectArrayList(capacity);
            i++;
        }
        return lists;
    }
    
    public void sort() throws SQLException {
        ArrayUtils.sort(this.elements, 0, this.size, null);
    }
    
    public void sortNatural() throws SQLException {
        ArrayUtils.sortNatural(this.elements, 0, this.size, null);
    }
    
    public void sortWith(Object comparator) throws SQLException {
        ArrayUtils.sortNatural(this.elements, 0, this.size, comparator);
    }
    
    /**
     * Passes an all-false flags array with one entry per column.
     */
    public void findAll(int[] columns, String recipe) throws SQLException {
        findAllMarked(columns, new boolean[columns.length], recipe);
    }
    
    /** Sorts the rows on columns (ascending) - AccessDatabase's name of findAll. */
    public void projectColumns(int[] columns, String recipe) throws SQLException {
        findAll(columns, recipe);
    }

    public void findAllMarked(int[] columns, boolean[] flags, String recipe) throws SQLException {
        ArrayUtils.findAll(this.elements, 0, this.size, columns, flags, recipe);
    }
    
    /**
     * Keeps the list ordered under recipe. Returns true after inserting at the search position, or
     * false when an equal element is present. Example: [1,3] with 2 gives a search result of -2,
     * so 2 goes to index 1.
     */
    public boolean addIfAbsent(Object value, String recipe) throws SQLException {
        int i = findIndex(value, recipe);
        if (i < 0) {
            insert(-1 - i, value);
            return true;
        }
        return false;
    }
    
    public int findIndex(Object value, String recipe) throws SQLException {
        return ArrayUtils.binarySearch(this.elements, 0, this.size, value, recipe);
    }
    
    /**
     * Searches only from start to the end of the list.
     */
    public int findIndexFrom(int start, Object value, String recipe) throws SQLException {
        return ArrayUtils.binarySearch(this.elements, start, this.size - start, value, recipe);
    }
    
    protected void swap(int first, int second) {
        Object obj = this.elements[first];
        this.elements[first] = this.elements[second];
        this.elements[second] = obj;
    }
    
    protected int compareAt(int first, int second, String recipe) throws SQLException {
        return ArrayUtils.compare(this.elements[first], this.elements[second], recipe);
    }
    
    public int compareElementAt(int index, Object value, String recipe) throws SQLException {
        return ArrayUtils.compare(this.elements[index], value, recipe);
    }
    
    protected int compareElements(int first, int second, int[] columns, boolean[] flags, String recipe) throws SQLException {
        return ArrayUtils.compare(this.elements[first], this.elements[second], columns, flags, recipe);
    }
    
    protected int compareElementWith(int index, Object value, int[] columns, boolean[] flags, String recipe) throws SQLException {
        return ArrayUtils.compare(this.elements[index], value, columns, flags, recipe);
    }
    
    /**
     * Sorts a copy of the smaller list (the first when sizes are equal) and binary-searches each
     * element of the other list in it. The result follows that other list's order and keeps its
     * repeats. The capacity, the sum of sizes divided by 5, is only a start; add grows it.
     */
    public static final ObjectArrayList intersection(ObjectArrayList first, ObjectArrayList second) throws SQLException {
        ObjectArrayList result = new ObjectArrayList((first.size() + second.size()) / 5);
        int i;
        if (first.size > second.size()) {
            ObjectArrayList sorted = new ObjectArrayList(second);
            sorted.sort();
            i = 0;
            while (i < first.size()) {
                if (sorted.findIndex(first.get(i), null) >= 0)
                    result.add(first.get(i));
                i++;
            }
        } else {
            ObjectArrayList sorted = new ObjectArrayList(first);
            sorted.sort();
            i = 0;
            while (i < second.size()) {
                if (sorted.findIndex(second.get(i), null) >= 0)
                    result.add(second.get(i));
                i++;
            }
        }
        return result;
    }
    
    public ArraySlice asSlice() {
        return ArraySlice.of(this.elements, 0, this.size);
    }
    
    /**
     * Swaps from both ends toward the middle; with an odd size the middle stays. Size 5 swaps
     * (0,4) and (1,3).
     */
    public void reverse() {
        int i = this.size();
        int j = 0;
        int k = i >> 1;
        int m = i - 1;
        while (j < k) {
            Object o = this.elements[j];
            this.elements[j] = this.elements[m];
            this.elements[m] = o;
            j++;
            m--;
        }
    }
    
    public void sortUsing(Object comparator) throws SQLException {
        ArrayUtils.sort(this.elements, 0, this.size, comparator);
    }
    
    public Object binarySearch(Object key) throws SQLException {
        return ArrayUtils.search(this.elements, 0, this.size, key);
    }
    
    /**
     * size is not changed. The return value j + 1 counts the non-matching elements now at the
     * front, with matches moved behind them and order not kept. Example: [a,x,b,x] matching x ends
     * as [a,b,x,x] and returns 2.
     */
    public int removeMatching(ElementComparator comparator, Object value) {
        int i = 0;
        int j = this.size - 1;
        while (i <= j) {
            if (comparator.compare(this.elements[i], value) == 0) {
                // move the match to the end and check the swapped-in element again
                if (i < j) {
                    Object obj = this.elements[j];
                    this.elements[j] = this.elements[i];
                    this.elements[i] = obj;
                }
                i++;
                j--;
                i--;
                continue;
            }
            i++;
        }
        return j + 1;
    }
    
    /**
     * Fills the hole with the last element instead of shifting, so order is not kept; removing the
     * last index only nulls it.
     */
    public void removeFast(int index) {
        checkIndex(index);
        if (index < this.size - 1)
            this.elements[index] = this.elements[this.size - 1];
        this.elements[--this.size] = null;
    }
}
