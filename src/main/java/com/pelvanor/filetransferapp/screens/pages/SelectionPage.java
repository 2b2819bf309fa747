/*
 * Base for pages whose checked items persist across instance-state saves. On save it writes the
 * path of every selected item under the subclass's key; on create it reads those paths back into
 * selectedPaths, which subclasses query through isItemSelected while loading their items.
 * Subclasses call clearSelection once loading has finished to drop the restored paths and notify
 * the listener.
 */
package com.pelvanor.filetransferapp.screens.pages;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.collections.SortedSelection;
import com.pelvanor.filetransferapp.listeners.OnItemCheckedListener;
import com.pelvanor.filetransferapp.screens.BaseScreen;
import com.pelvanor.filetransferapp.activities.NavigationActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

public abstract class SelectionPage extends BaseScreen {

    /**
     * Paths restored from saved state; they are only used to re-select items during the first
     * load.
     */
    private TreeSet<String> selectedPaths = new TreeSet<>();

    public SelectionPage(NavigationActivity activity) {
        super(activity);
    }

    /**
     * Matches by path string, so an item is re-selected whenever its getPath equals a restored
     * path.
     */
    protected boolean isItemSelected(TransferItem item) {
        return selectedPaths.contains(item.getPath());
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Null when nothing was saved under this subclass's key, in which case no paths are
            // restored.
            ArrayList<String> paths = savedInstanceState.getStringArrayList(getSelectionKey());
            if (paths != null) {
                selectedPaths.addAll(paths);
            }
        }
    }

    @Override public void onDataUpdated(Collection<TransferItem>[] items) {

    }

    protected abstract OnItemCheckedListener<TransferItem> getListener();

    protected abstract String getSelectionKey();

    public abstract void setListener(OnItemCheckedListener<TransferItem> listener);

    @Override public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        String key = getSelectionKey();
        // Stores paths rather than items; on restore they are matched back through isItemSelected.
        Collection<? extends TransferItem> selected = getSelectedItems();
        ArrayList<String> paths = new ArrayList<>(selected.size());
        for (TransferItem item : selected) {
            paths.add(item.getPath());
        }
        savedInstanceState.putStringArrayList(key, paths);
    }

    public abstract SortedSelection<? extends TransferItem> getSelectedItems();

    /**
     * Drops the restored paths, then passes a null list with true to the listener returned by
     * getListener, if any.
     */
    protected void clearSelection() {
        selectedPaths.clear();
        OnItemCheckedListener<TransferItem> listener = getListener();
        if (listener != null) {
            listener.onItemsChecked(null, true);
        }
    }

}
