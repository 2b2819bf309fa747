/*
 * Forwards every check change, single or batch, to SelectFilesScreen.updateSelectedCount. It
 * ignores which items changed and their new state, so the screen recounts the selection itself.
 */
package com.pelvanor.filetransferapp.screens;

import com.pelvanor.filetransferapp.listeners.OnItemCheckedListener;
import com.pelvanor.filetransferapp.transfer.TransferItem;

import java.util.List;

class SelectionListener implements OnItemCheckedListener<TransferItem> {
    final SelectFilesScreen screen;

    SelectionListener(SelectFilesScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onItemChecked(TransferItem file, boolean isChecked) {
        screen.updateSelectedCount();
    }

    @Override
    public void onItemsChecked(List<? extends TransferItem> files, boolean isChecked) {
        screen.updateSelectedCount();
    }
}
