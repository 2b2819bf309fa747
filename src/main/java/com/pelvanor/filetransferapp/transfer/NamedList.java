/*
 * Pairs a display name with a list of items; the list passed in is stored and returned as is,
 * without copying.
 */
package com.pelvanor.filetransferapp.transfer;

import java.util.ArrayList;

public class NamedList<T> {

    private final ArrayList<T> items;
    private final String name;

    public NamedList(String name, ArrayList<T> items) {
        this.name = name;
        this.items = items;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

}
