package com.dorlafen.storage;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.NodeCollection;
import com.dorlafen.global.ParserSettings;
import com.dorlafen.global.Releasable;
import com.dorlafen.global.ValueCodec;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

/**
 * Object list whose elements beyond the segment size are wrapped so that they can be kept in a record store.
 */
public class ObjectList extends NodeCollection implements Releasable, Serializable {

    private static final long serialVersionUID = 1L;

    protected transient Object[] elements;// element storage
    
	protected transient PoolEntry[] wrappers;// cached element wrappers
	
	private transient OpenOptions config;// open options
	
	private transient int segmentSize;//临时文件切分尺寸
	
	private transient ParserSettings context;//上下文
	
	private transient RecordStore holder;//记录集存储器
	
	private transient boolean holderOwned;//记录集容器是否需要释放

    protected void finalize() {
        release();
    }

    public void release() {
        config = null;
        if (elements != null) {
            elements = null;
        }
		wrappers = null;
		if (holderOwned && holder != null) {
			holder.close();
		}
		holder = null;
		context = null;
    }

    public ObjectList(int segmentSize, ParserSettings context, OpenOptions config, ValueCodec serializer) {
        this(segmentSize, context, config, null, serializer);
    }

    public ObjectList(ParserSettings context, OpenOptions config, ValueCodec serializer) {
        this(config.segmentSize, context, config, null, serializer);
    }

    public ObjectList(ObjectList set) {
        this(set.config.segmentSize, set.context, set.config, set.holder, set.holder == null ? null
                : set.holder.serializer);
    }

    private ObjectList(int segmentSize, ParserSettings context, OpenOptions config, RecordStore holder,
            ValueCodec serializer) {
        this.segmentSize = segmentSize;
        this.elements = new Object[5];
        this.wrappers = new PoolEntry[5];
        this.context = context;
        this.config = config;
        this.holder = holder;
        if (this.holder == null) {
            if (config.isMemoryOnly()) {
            	// no record store: all elements stay in one segment
                this.segmentSize = Integer.MAX_VALUE;
            } else {
            	// create the record store owned by this list
                this.holder = new RecordStore(context, config, false, serializer);
                holderOwned = true;
            }
        }
    }
    
    public int indexOf(Object value) {
        for (int i = 0; i < count; i++) {
            if (ValueConverter.valuesEqual(get(i) instanceof WeakReference ? ((WeakReference)get(i)).get() : get(i),
                    value, false)) {
                return i;
            }
        }
        return -1;
    }

    // Finds the last occurrence of value
    public int lastIndexOf(Object value) {
        for (int i = count - 1; i >= 0; i--) {
            if (ValueConverter.valuesEqual(value, get(i) instanceof WeakReference ? ((WeakReference)get(i)).get() : get(i), false))
                return i;
        }
        return -1;
    }

    /**
     * Create a shallow copy of this list.
     */
    public Object clone() {
        ValueCodec serializer = holder == null ? null : holder.serializer;
        ObjectList v = new ObjectList(segmentSize, context, config, serializer);

        for (int i = 0; i < count; i++) {
            v.add(get(i));
        }
        return v;
    }

    public Object[] toArray() {
        Object[] rval = new Object[count];
        copyTo(rval);
        return rval;
    }

    public void copyTo(Object[] o) {
        for (int i = 0; i < count; i++) {
            o[i] = get(i);
        }
    }

    /**
     * Returns the element at the specified position in this list.
     */
    public Object get(int index) {
        checkIndex(index);
        Object result = elements[index];
        if (result instanceof PoolEntry) {
            int i = index % segmentSize;
            if (wrappers[i] != result) {
                if (wrappers[i] != null) {
                    wrappers[i].reset();
                }
                wrappers[i] = (PoolEntry) result;
            }
            result = ((PoolEntry) result).getValue2();
        }
        return result;
    }

    /**
     * Whether an element is to be wrapped: the list is past its segment size and the element is serializable.
     */
    private boolean shouldSpill(Object result) {
		return count > segmentSize && result instanceof Serializable;
	}

    /**
     * Replaces the element at the specified position in this list and returns the old one.
     */
    public Object set(int index, Object element) {
        checkIndex(index);
        Object oldValue = elements[index];

        if (shouldSpill(element)) {
            PoolEntry wrapper = null;
            if (element instanceof PoolEntry) {
                wrapper = (PoolEntry) element;
            } else {
                wrapper = new ElementWrapper(element, holder);
                element = wrapper;
            }

            int i = count % segmentSize;
            if (wrappers[i] != null && wrappers[i] != oldValue && wrappers[i] != wrapper)
                wrappers[i].reset();
            wrappers[i] = wrapper;
        }
        elements[index] = element;

        return (oldValue instanceof PoolEntry) ? ((PoolEntry) oldValue).getValue2() : oldValue;
    }

    /**
     * Replaces the element at the specified position in this list.
     */
    public void put(int index, Object element) {
        checkIndex(index);
        Object oldValue = elements[index];
        if (shouldSpill(element)) {
            PoolEntry wrapper = null;
            if (element instanceof PoolEntry) {
                wrapper = (PoolEntry) element;
            } else {
                wrapper = new ElementWrapper(element, holder);
                element = wrapper;
            }
            int i = count % segmentSize;
            if (wrappers[i] != null && wrappers[i] != oldValue && wrappers[i] != wrapper)
                wrappers[i].reset();
            wrappers[i] = wrapper;
        }
        elements[index] = element;
    }

    public void add(Object o) {
        ensureCapacity(count + 1);
        if (shouldSpill(o)) {
            PoolEntry w = null;
            if (o instanceof PoolEntry) {
                w = (PoolEntry) o;
            } else {
                w = new ElementWrapper(o, holder);
                o = w;
            }
            int i = count % segmentSize;
            if (wrappers[i] != null && wrappers[i] != w)
                wrappers[i].reset();
            wrappers[i] = w;
        }
        elements[count++] = o;
    }

    /**
     * Increases the capacity of this list, if necessary, to ensure that it can hold at least the number of components specified by the minimum capacity argument.
     */
    protected void ensureCapacity(int minCapacity) {
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity) {
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            elements = ArrayUtils.resize(elements, 0, count, newCapacity);
        }
        if (minCapacity > wrappers.length && wrappers.length < segmentSize) {
            int newCapacity = (wrappers.length * 3) / 2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            if (newCapacity > segmentSize)
                newCapacity = segmentSize;
            wrappers = (PoolEntry[]) ArrayUtils.resize((Object) wrappers, 0, wrappers.length, newCapacity);
        }
    }

    public void insert(int index, Object element) {
        if (index > count || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
        }

        ensureCapacity(count + 1);
        System.arraycopy(elements, index, elements, index + 1, count - index);
        if (shouldSpill(element)) {
            PoolEntry wrapper = null;
            if (element instanceof PoolEntry) {
                wrapper = (PoolEntry) element;
            } else {
                wrapper = new ElementWrapper(element, holder);
                element = wrapper;
            }
            int i = count % segmentSize;
            if (wrappers[i] != null && wrappers[i] != wrapper)
                wrappers[i].reset();
            wrappers[i] = wrapper;
        }
        elements[index] = element;
        count++;
    }

    /**
     * Removes the element at the specified position in this list and returns it.
     */
    public Object remove(int index) {
        checkIndex(index);
        Object oldValue = elements[index];

        int numMoved = count - index - 1;
        if (numMoved > 0)
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        elements[--count] = null; // Let gc do its work

        return (oldValue instanceof PoolEntry) ? ((PoolEntry) oldValue).getValue2() : oldValue;
    }

    /**
     * Removes the element at the specified position in this list.
     */
    public void removeAt(int index) {
        checkIndex(index);
        int numMoved = count - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        elements[--count] = null; // Let gc do its work
    }

    public boolean removeElement(Object element) {
        int index = indexOf(element);
        if (index < 0)
            return false;
        Object oldValue = elements[index];
        int numMoved = count - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        elements[--count] = null; // Let gc do its work
        if (oldValue instanceof PoolEntry) {
            ((PoolEntry) oldValue).reset();
        }
        return true;
    }

    private void checkIndex(int index) {
        if (index >= count || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
        }
    }

    /**
     * Writes the segment size to the stream.
     */
    private synchronized void writeObject(ObjectOutputStream s) throws IOException {
        s.writeInt(segmentSize);
    }

    /**
     * Reads the segment size from the stream and creates default open options.
     */
    private synchronized void readObject(ObjectInputStream s) throws IOException,
            ClassNotFoundException {
        segmentSize = s.readInt();
        try {
            config = new OpenOptions(0, null, null, null);
        } catch (SQLException e) {
            // ignored
        }
    }

    public void deleteMatching(QueryCancelState interruptState, String str) throws SQLException {
        int n = count;
        for (int i = 0; i < n; i++) {
            int j = ArrayUtils.binarySearch(this, n, count - n, get(i), str);
            if (j < 0) {
                insert(-1 - j, get(i));
            }
            interruptState.checkInterrupt();
        }
        removeRange(0, n);
    }

    /**
     * <p>
     * Removes all elements from this list.
     */
    public void clear() {
        int n = count;
        count = 0;
        for (int i = 0; i < n; i++) {
            elements[i] = null;
            // the wrapper cache holds at most segmentSize entries
            if (i < wrappers.length) {
                wrappers[i] = null;
            }
        }
    }

    /**
     * <p>
     * Removes the elements from index from up to index to.
     */
    public void removeRange(int from, int to) {
        int len = count - to;
        for (int i = 0; i < to - from; i++) {
            if (elements[from + i] instanceof PoolEntry) {
                ((PoolEntry) elements[from + i]).reset();
            }
        }
        System.arraycopy(elements, to, elements, from, len);
        int newSize = count - (to - from);
        while (count != newSize) {
            elements[--count] = null;
        }

    }

}
