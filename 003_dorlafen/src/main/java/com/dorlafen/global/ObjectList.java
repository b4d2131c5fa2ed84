package com.dorlafen.global;

public abstract interface ObjectList extends Container
{
    /**
     * Takes a long index, unlike the int positions used by insert, set and replace.
     */
    public abstract Object getLong(long index);

    public abstract Object peek();

    public abstract void add(Object element);

    public abstract void insert(int index, Object element);

    public abstract Object set(int index, Object element);

    public abstract void replace(int index, Object element);

    public abstract int indexOf(Object element);

    public abstract int size();

    public abstract void clear();

    /* The names XPathSupport and ResultTable use for a container node's content. */

    /** The whole content (one value, or the list of them). */
    public abstract Object getValue();

    /** Item index, or Sentinels.END past the end. */
    public abstract Object getItem(int index);

    public abstract Object valueAt(int index);

    /** Removes item (matched by identity). */
    public abstract void remove(Object item);

    /**
     * The column definitions the list declares for a table read over it (BaseConnection's document
     * tables, XmlNode.setColumns): none - a table over a list reads its columns from the rows
     * (ResultTable.buildColumns).
     */
    default Object getColumns() {
        return null;
    }
}
