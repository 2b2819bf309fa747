/*
 * Wraps a private ArrayList so that each List method runs synchronized on the wrapper and forwards
 * to that list, letting several threads share it. Iterators, list iterators and sublists come
 * straight from the ArrayList, so they are used outside the lock.
 */
package com.pelvanor.filetransferapp.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An {@link List} delegate class that makes all of the methods synchronized.
 *
 * @param <E> The type of elements in the list
 */
public class SynchronizedList<E> implements List<E> {
    /**
     * The backing ArrayList
     */
    private final ArrayList<E> delegate = new ArrayList<>();

    /**
     * The index must be from 0 to size(), else IndexOutOfBoundsException is thrown; later elements
     * shift right.
     */
    @Override
    public synchronized void add(int index, E element) {
        delegate.add(index, element);
    }

    @Override
    public synchronized boolean add(E e) {
        return delegate.add(e);
    }

    @Override
    public synchronized boolean addAll(int index, Collection<? extends E> c) {
        return delegate.addAll(index, c);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends E> c) {
        return delegate.addAll(c);
    }

    @Override
    public synchronized void clear() {
        delegate.clear();
    }

    @Override
    public synchronized boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public synchronized boolean containsAll(Collection<?> c) {
        return delegate.containsAll(c);
    }

    /**
     * Equals any List holding equal elements in the same order, since ArrayList applies the List
     * contract.
     */
    @Override
    public synchronized boolean equals(Object o) {
        return delegate.equals(o);
    }

    @Override
    public synchronized E get(int index) {
        return delegate.get(index);
    }

    @Override
    public synchronized int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public synchronized int indexOf(Object o) {
        return delegate.indexOf(o);
    }

    @Override
    public synchronized boolean isEmpty() {
        return delegate.isEmpty();
    }

    /**
     * Iteration runs without the lock, so callers should hold this list's monitor while iterating
     * if other threads may change it, or the iterator may throw ConcurrentModificationException.
     */
    @Override
    public synchronized Iterator<E> iterator() {
        return delegate.iterator();
    }

    @Override
    public synchronized int lastIndexOf(Object o) {
        return delegate.lastIndexOf(o);
    }

    @Override
    public synchronized ListIterator<E> listIterator() {
        return delegate.listIterator();
    }

    @Override
    public synchronized ListIterator<E> listIterator(int index) {
        return delegate.listIterator(index);
    }

    /**
     * Removes by position; with a boxed Integer argument, remove(Object) below is chosen instead
     * and removes the first equal element.
     */
    @Override
    public synchronized E remove(int index) {
        return delegate.remove(index);
    }

    @Override
    public synchronized boolean remove(Object o) {
        return delegate.remove(o);
    }

    @Override
    public synchronized boolean removeAll(Collection<?> c) {
        return delegate.removeAll(c);
    }

    @Override
    public synchronized boolean retainAll(Collection<?> c) {
        return delegate.retainAll(c);
    }

    @Override
    public synchronized E set(int index, E element) {
        return delegate.set(index, element);
    }

    @Override
    public synchronized int size() {
        return delegate.size();
    }

    /**
     * Returns a view backed by the ArrayList, so changes through it change this list.
     */
    @Override
    public synchronized List<E> subList(int fromIndex, int toIndex) {
        return delegate.subList(fromIndex, toIndex);
    }

    @Override
    public synchronized Object[] toArray() {
        return delegate.toArray();
    }

    /**
     * Fills ts if it is big enough and sets the slot after the last element to null; otherwise it
     * returns a new array of ts's runtime type.
     */
    @Override
    public synchronized <T> T[] toArray(T[] ts) {
        return delegate.toArray(ts);
    }
}
