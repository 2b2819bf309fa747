package com.pelvanor.filetransferapp.collections;

import java.util.Iterator;

/**
 * An Iterator implementation for iterating over arrays.
 * @param <T> The type of elements in the array
 */
public class ArrayIterator<T> implements Iterator<T> {

    /**
     * The elements in the iteration
     */
    private final T[] items;

    /**
     * The current iteration position
     */
    private int position;

    /**
     * Creates an ArrayIterator
     * @param sources The array of elements to iterate over
     */
    public ArrayIterator(T[] sources) {
        super();
        // The array is kept by reference, so later writes to it show up during iteration.
        this.items = sources;
    }

    @Override
    public boolean hasNext() {
        return position < items.length;
    }

    @Override
    public T next() {
        // Each element is returned once, in index order, starting at 0.
        return items[position++];
    }
}
