package com.pelvanor.filetransferapp.listeners;

import com.pelvanor.filetransferapp.transfer.TransferItem;

import java.util.List;

/** Defines listener for retrieving the checked state of an item. */
public interface OnItemCheckedListener<T extends TransferItem> {
    void onItemChecked(T file, boolean isChecked);
    /**
     * Batch form: one checked state applies to every item in the list.
     */
    void onItemsChecked(List<? extends T> files, boolean isChecked);
}
