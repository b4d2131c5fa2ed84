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
}
