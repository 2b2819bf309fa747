package com.pelvanor.filetransferapp.collections;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * A set of selected items kept sorted by a Comparator. Two items the comparator finds equal (0)
 * count as the same item.
 *
 * @param <T> The type of elements in the selection
 */
public class SortedSelection<T> extends TreeSet<T> {

    /**
     * Creates an empty SortedSelection
     * @param comparator The order of the items, which also decides which items are the same
     */
    public SortedSelection(Comparator<? super T> comparator) {
        super(comparator);
    }

    /**
     * Returns a boolean value indicating whether every element of items is selected
     * @param items The elements to look for
     * @param ifEmpty The answer given when items is empty
     * @return true if all the elements of items are in this selection
     */
    public boolean containsAllOf(Collection<?> items, boolean ifEmpty) {
        return items.isEmpty() ? ifEmpty : containsAll(items);
    }
}
