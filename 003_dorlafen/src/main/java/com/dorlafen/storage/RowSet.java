package com.dorlafen.storage;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Copyable;
import com.dorlafen.global.EvalContext;
import com.dorlafen.global.LinkedValueList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.Platform;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ValueHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

/**
 * A list which wraps large serializable values into cache entries backed by a LOB store,
 * and tracks entry accesses so that least recently used entries can be expired.
 */
public class RowSet extends AbstractValueList implements Copyable, Serializable {
    /**
     * Not read or written by any code in this class.
     */
    private static final long FORMAT_VERSION = 2L;

    /**
     * The array buffer into which the elements of the CacheList are stored.
     * The capacity of the CacheList is the length of this array buffer.
     */
    protected transient Object[] elements;

    // temporary objects or not serializable.
    private transient Session descriptor;
    /**
     * History budget used for expiry, kept apart from elements.length, which is only the array
     * size. It is Integer.MAX_VALUE when the descriptor is unbounded and no store is shared.
     */
    private transient int capacity;
    
    // lower bound of capacity and the access intervals between memory checks.
    private static final int MIN_CAPACITY = 500;
    /**
     * Calls with large = true check memory every SMALL_CHECK_INTERVAL (300) accesses, other calls
     * every LARGE_CHECK_INTERVAL (2000).
     */
    private static final int LARGE_CHECK_INTERVAL = 2000;
    private static final int SMALL_CHECK_INTERVAL = 300;
    
    private transient EvalContext context;

    // the local LOB context during the cache operation. 
    // this value is shared with all child CacheLists from the same source CacheList.
    private transient LobStore cacheContext;
    /**
     * True only when this list created its own LobStore. release() closes the store only then, so
     * a store shared by child lists stays open when one of them is released.
     */
    private transient boolean ownsContext;
    
    // the total accessed entry count to this cache list.
    private int accessCounter;
    
    // the entry history in least-recently-used order.
    private LinkedValueList entries;
    
    // the multiplier used to grow initial capacity progressively.
    private int sizeFactor = 1; 
    
    /**
     * Releases the resources held by this list.
     */
    protected  void finalize() {
        release();
    }
    
    /**
     * Can be called more than once: the store is closed only while cacheContext is non-null, and
     * cacheContext is cleared afterwards.
     */
    public void release() {
        descriptor = null;
        if (elements != null){
            elements = null;
        }
        // close local context.
        // We should close the local lob store in order to release its associated temporary file.
        if (ownsContext && cacheContext != null) {
            cacheContext.close();
        }
        cacheContext = null;
        context = null;
    }
    
    public RowSet(int capacity, EvalContext context, Session descriptor, ValueHandler valueHandler) {
        this(capacity, context, descriptor, null, valueHandler);
    }
    
    /**
     * Construct an empty list whose capacity is taken from the descriptor.
     */
    public RowSet(EvalContext context, Session descriptor, ValueHandler valueHandler) {
        // The descriptor must be non-null; its limit becomes the history capacity.
        this(descriptor.limit, context, descriptor, null, valueHandler);
    }
    public RowSet(RowSet list) {
        // The copy shares the source's store and serializer, so it never owns or closes that
        // store. If the source has no store, the constructor decides again from the descriptor.
        this(list.descriptor.limit, list.context, list.descriptor, list.cacheContext, list.cacheContext == null ? null : list.cacheContext.serializer);
    }
    /**
     * An empty list of the given capacity sharing parent's store and serializer (the content lists
     * nested in a large document, AbstractXmlSession.createList).
     */
    public RowSet(RowSet parent, int capacity) {
        this(capacity, parent.context, parent.descriptor, parent.cacheContext, parent.cacheContext == null ? null : parent.cacheContext.serializer);
    }

    /** Trims the history to the capacity (AbstractXmlSession's name for evictExcess). */
    public void flush() {
        evictExcess();
    }

    private RowSet(int capacity, EvalContext context, Session descriptor, LobStore cacheStream, ValueHandler valueHandler) {
        entries = new LinkedValueList();
        this.capacity = capacity;
        elements = new Object[3]; // we have to provide a non-null array.
        this.context = context;
        this.descriptor = descriptor;
        this.cacheContext = cacheStream;
        
        // without a shared store, create an own one unless the descriptor is unbounded.
        if (this.cacheContext == null) {
            // An unbounded descriptor gets no store and an unlimited history budget, so
            // evictExcess never trims. wrapValue then builds entries with a null store.
            if (descriptor.isUnbounded()) {
                this.capacity = Integer.MAX_VALUE;
            }
            else {
                this.cacheContext = new LobStore(context, descriptor, false, valueHandler);
                ownsContext = true;
            }
        }
    }
    
    /**
     * Returns the index of the specified element, or -1 if the object is not found.
     */
    public int find(Object obj) {
        for (int i = 0; i < size; i++){
            Object value = get(i) instanceof WeakReference ? ((WeakReference)get(i)).get() : get(i);
            if (ValueConverter.valuesEqual(value, obj, false)) return i;
        }
        return -1;
    }
    
    /**
     * Returns the last index of the specified element, or -1 if the object is not found.
     */
    public int lastIndexOf(Object obj) {
        for (int i = size - 1; i >= 0; i--) {
            if (ValueConverter.valuesEqual(obj, get(i) instanceof WeakReference ? ((WeakReference)get(i)).get() : get(i), false)) {
                return i;
            }
        }
        return -1;
    }
    
    /** 
     * Make a copy of this list by adding every element to a new list.
     */
    public Object clone() {
        ValueHandler loader = cacheContext == null ? null : cacheContext.serializer;
        RowSet newlist = new RowSet(capacity, context, descriptor, loader);
        for (int i = 0; i < size; i++) {
            newlist.add(get(i));
        }
        return newlist;
    }
    
    /**
     * Return an array contains all elements in this CacheList.
     */
    public Object[] toArray() {
        Object[] result = new Object[size];
        fillArray(result);
        return result;
    }
    
    public void fillArray(Object[] array) {
        for(int i = 0; i < size; i++) {
            array[i] = get(i);
        }
    }
    
    /**
     * Returns the element at the specified position in this list. If the value has been cached,
     * it is loaded from cache context.
     */
    public Object get(int index) {
        // Any CacheEntry is touched as recently used, but only a WrappedValue is unwrapped; other
        // entries are returned as stored. Reads pass large = true, so they check memory every 300
        // accesses.
        checkIndex(index);
        Object value = elements[index];
        if (value instanceof CacheEntry) {
            // mark this entry as recently used.
            addEntry((CacheEntry)value, true); 
            if (value instanceof WrappedValue) value = ((CacheEntry)value).getValue(); 
        }
        return value;
    }
    
    /**
     * Generate a new access number. When accessCounter value is large enough, we normalize each entry record by 
     * deducting a large amount of value.
     */
    private int nextAccessCount() {
        // Past 123456789, every stored entry and the counter move down by 12300000 to stay far
        // from int overflow. Relative order is kept, so evictExcess still compares correctly. For
        // example, 123456790 becomes 111156790.
        if ((++accessCounter) > 123456789) {
            for (int i = 0; i < size; i++) {
                Object entry = elements[i];
                if (entry instanceof CacheEntry) {
                    CacheEntry record = (CacheEntry)entry;
                    record.setLastAccess(record.getLastAccess() - 12300000); 
                }
            }
            accessCounter -= 12300000;
        }
        return accessCounter;
    }
    
    /**
     * Refresh one entry so it becomes the latest accessed element in this list.
     */
    private void addEntry(CacheEntry entry, boolean large) {
        int newAccess = nextAccessCount();
        
        // we must not reset time of any locked/swapped entry, so that it can be cleared later.
        if (newAccess > entry.getLastAccess()) {
            entry.setLastAccess(newAccess);
        }
        
        // Each access appends another record, so one entry can appear in the history several
        // times.
        synchronized(entries) {
            entries.add(entry);
        }
        
        // Every touch can trigger trimming and, when memory is low, a capacity shrink and GC.
        maintain(null, large);
    }
    
    /**
     * Clear records which exceed capacity requirement. When the history holds more than 4/3 of the capacity,
     * it is trimmed down to the capacity and entries not accessed recently are expired.
     */
    public void evictExcess() {
        // Trimming starts only past 4/3 of capacity and then cuts back to capacity, so the work is
        // batched. With capacity 600, the history grows to 801 records before being cut to 600.
        if (entries.size() > capacity * 4 / 3) {
            synchronized(entries) {
                while (entries.size() > capacity) {
                    Object entry = entries.removeFirst();
                    if (entry instanceof CacheEntry) {
                        CacheEntry record = (CacheEntry)entry;
                        // remove expired elements.
                        if (record.getLastAccess() < accessCounter - capacity) {
                            record.expire();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the CacheEntry if value should be cached and wrapped. 
     */
    public Object wrapValue(Object value, boolean large) {
        if (value instanceof CacheEntry) {
            addEntry((CacheEntry)value, large);
        }
        // only cache large enough objects
        else if (! (value instanceof Number || (value instanceof String && ((String)value).length() < 32) || (value instanceof int[] && ((int[])value).length < 10) 
        ) && (value instanceof Serializable)) {
            WrappedValue repo = new WrappedValue(value, cacheContext);
            addEntry(repo, large);
            return repo;
        }
        return value;
    }
        
    /**
     * Replaces the element at the specified position in this list with the specified element.
     */
    public Object set(int index, Object obj) {
        checkIndex(index);
        Object oldValue = elements[index];
        elements[index] = wrapValue(obj, false);
        // The replaced entry is touched, not dropped; it stays in the history and expires through
        // evictExcess.
        if (oldValue instanceof CacheEntry) {                       
            addEntry((CacheEntry)oldValue, false);
            if (oldValue instanceof WrappedValue) oldValue = ((CacheEntry)oldValue).getValue();
        }
        return oldValue;
    }
    
    /**
     * Overwrites element at the specified position without returning the previous value.
     */
    public void replace(int index, Object obj) {
        // Unlike set, the old value is neither touched nor returned.
        checkIndex(index);
        elements[index] = wrapValue(obj, false);
    }
    
    /**
     * Adjust capacity according to the row width, when the previous element is an ObjectList
     * among the first ten positions.
     */
    private void growCapacityFor(int index) {
        // Only an ObjectList in slots 0..8, checked as the slot before index, can change the
        // factor. Example: capacity 6000, factor 1, a row of 90 items gives multiplier 3 and
        // capacity 2000. With capacity 900, 900/3 = 300 is below the minimum, so capacity becomes
        // 500 and factor 900/500 = 1.
        if (index < 10 && index > 0 && elements[index-1] instanceof ObjectList) {
            
            int multiplier = ((ObjectList)elements[index-1]).size() / 30;
            if (multiplier > sizeFactor) {
                // keep the product of capacity and size factor unchanged.
                int originalSize = capacity * sizeFactor;
                int newMultiplier = multiplier;
    
                // we need a minimal capacity, so that growth is still possible. 
                sizeFactor = newMultiplier;
                capacity = originalSize / sizeFactor;
                if (capacity < MIN_CAPACITY) {
                    capacity = MIN_CAPACITY;
                    sizeFactor = originalSize / capacity;
                }
            }
        }
    }

    /**
     * Halve the capacity, not below MIN_CAPACITY, if it is at least currentCount.
     */
    public boolean shrinkCapacity(int currentCount) {
        // maintain passes capacity itself, so the capacity is always halved there: 4000 becomes
        // 2000, and 800 becomes 500.
        if (capacity >= currentCount) {
            capacity /= 2; // this can be tuned.
            if (capacity < MIN_CAPACITY) {
                capacity = MIN_CAPACITY;
            }
            return true;
        }
        return false;
    }

    /**
     * Remove old entries from maintenance queue. When requested, or periodically while free memory
     * is low, the capacity is shrunk and linked elements are updated.
     */
    public void maintain(Linkable dummy, boolean large) {
        boolean justGc = false;
        // Runs when a dummy is given, or when accessCounter is a multiple of the check interval
        // while Platform.freeMemory2() is below 1 << 30.
        if (dummy != null || (((accessCounter % (large ? SMALL_CHECK_INTERVAL : LARGE_CHECK_INTERVAL)) == 0) && Platform.freeMemory2() < 1 << 30)) 
        {
            shrinkCapacity(capacity);
            
            if (dummy == null) {
                justGc = true;
                
                // link the last element back from its payload chain.
                if (size > 0 && elements[size-1] instanceof Linkable) {
                    Linkable recordIndex = (Linkable)elements[size-1];
                    Object linkedBlock = recordIndex.getPayload();
                    if (linkedBlock instanceof Linkable) {
                        ((Linkable)linkedBlock).setNext(recordIndex);
                        Object childBlock = ((Linkable)linkedBlock).getPayload();
                        if (childBlock instanceof Linkable) {
                            ((Linkable)childBlock).setNext((Linkable)linkedBlock);
                        }
                    }
                }
            }
            else {
                // pass the current capacity to every linked element.
                for (int i = 0; i < size; i++) {
                    Object element = elements[i];
                    if (element instanceof Linkable) {
                        ((Linkable)element).setPriority(capacity);
                    }
                }
            }
        }
        
        // Expiry runs on every call, not only on the low-memory path.
        evictExcess();
        
        if (justGc) {
            // GC is requested only on the periodic low-memory path, after eviction has let go of
            // expired entries.
            System.gc();
        }
}
    
    /**
     * Appends the specified element to the end of this list. Try to cache obj if caching is required.
     */
    public void add(Object obj) {
        // Grows the array only; the history capacity is adjusted by growCapacityFor.
        ensureCapacity(size + 1);
        // Reads the current last element before the new one is stored.
        growCapacityFor(size);
        elements[size] = wrapValue(obj, false);
        ++size;
    }
    
    /**
     * Increases the capacity of this CacheList instance, if necessary, 
     * to ensure that it can hold at least the number of elements specified by the minimum capacity argument. 
     */
    protected void ensureCapacity(int minCapacity) {
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity) {
            // Grows by half plus one: 3 becomes 5, then 8, then 13.
            int newCapacity = (oldCapacity*3)/2 + 1;
            if (newCapacity < minCapacity) newCapacity = minCapacity;
            
            elements = ArrayUtils.resize(elements, 0, size, newCapacity);
        }
    }
    
    /**
     * Inserts the specified element into this list at the specified position. 
     */
    public void insert(int index, Object obj) {
        // index == size is allowed and appends.
        if (index > size || index < 0) {
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
        }
        ensureCapacity(size + 1);
        // The shift happens first so that elements[index-1] in growCapacityFor is the element that
        // ends up before the new one.
        System.arraycopy(elements, index, elements, index+1, size - index);
        
        // try to grow capacity if needed.
        growCapacityFor(index);        
        elements[index] = wrapValue(obj, false);
        ++size;
    }
    
    /**
     * Remove the element at the specified position and offer it to cache.
     */
    public Object remove(int index) {
        checkIndex(index);
        Object oldValue = elements[index];
        int moved = size-index-1;
        if (moved > 0) {
            System.arraycopy(elements, index+1, elements, index, moved);
        }
        elements[--size] = null;
        // A removed entry is touched and stays in the history until trimmed and expired.
        if (oldValue instanceof CacheEntry) {                        
            addEntry((CacheEntry)oldValue, false);
            if (oldValue instanceof WrappedValue) oldValue = ((CacheEntry)oldValue).getValue();
        }
        return oldValue;
    }
    
    /**
     * Remove the element at the specified position, and keep cache reference intact.
     */
    public void removeIndex(int index) {
        // Unlike remove, the element's cache entry is not touched.
        checkIndex(index);
        int moved = size - index - 1;
        if (moved > 0) {
            System.arraycopy(elements, index+1, elements, index, moved);
        }
        elements[--size] = null;
    }
    
    /**
     * Removes the first occurrence of the specified element and returns its former index, or -1 if not found.
     */
    public int indexOf(Object obj) {
        // Removes the first match the same way as removeIndex, without touching its cache entry.
        int index = find(obj);
        if (index >= 0){
            int moved = size-index-1;
            if (moved > 0) {
                System.arraycopy(elements, index+1, elements, index, moved);
            }
            elements[--size] = null;
        }
        return index;
    }
    
    private void checkIndex(int index) {
        if (index >= size || index < 0) {
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
        }
    }
    
    /**
     * Writes the capacity to a stream.
     */
    private synchronized void writeState(ObjectOutputStream out) throws IOException {
        // Only the capacity is written, as a 4-byte int.
        out.writeInt(capacity);
    }
    
    /**
     * Reads the capacity from a stream. Inverse operation to writeState().
     */
    private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
        capacity = in.readInt();
        try {
            // A blank Session replaces the descriptor, since the descriptor is not written.
            this.descriptor = new Session(0, null, null, null);
        } 
        catch (RuntimeException e) { // never (the Session constructor throws no SQLException).
        }
    }
    
    /**
     * Re-sort the list: each of the current elements is inserted into a sorted region behind the
     * original elements, unless an equal key is already there; the original elements are removed afterwards.
     */
    public void mergeFrom(CancelableOperation session, String subSort) throws SQLException {
        // The sorted region starts at oldCount and grows as keys are inserted. A negative loc
        // encodes the insertion point as -1-loc, so keys already present are skipped and
        // duplicates are dropped.
        int oldCount = this.size;
        for (int i = 0; i < oldCount; i++) {
            int loc = ArrayUtils.searchRange(this, oldCount, this.size-oldCount, this.get(i), subSort);
            if (loc < 0) this.insert(-1-loc, this.get(i));
            // Checked once per element so a long merge can be interrupted.
            session.throwIfInterrupted();
        }
        // Drops the original elements, leaving only the sorted region.
        removeRange(0, oldCount);
    }
    
    
    /**
     * Sorts the list by recipe and drops duplicates (mergeFrom under the name the set operations
     * of QueryCompiler use).
     */
    public void sort(CancelableOperation session, String recipe) throws SQLException {
        mergeFrom(session, recipe);
    }

    /** 
     * Remove all elements.
     */
    public void clear() {
        // Neither the history nor the store is touched.
        int oldSize = this.size;
        this.size = 0;
        for (int i = 0; i < oldSize; i++){ 
            this.elements[i] = null;
        }
    }
    
    /**
     * Remove a range of elements from the list.
     */
    public void removeRange(int fromIndex, int toIndex){
        // Requires 0 <= fromIndex <= toIndex <= size. Removed entries are not touched in the
        // history.
        int numMoved = size - toIndex;
        System.arraycopy(elements, toIndex, elements, fromIndex, numMoved);
        int newSize = size - (toIndex-fromIndex);
        while (size != newSize) {
            elements[--size] = null; // remove reference for removed object.
        }
    }
    
}
