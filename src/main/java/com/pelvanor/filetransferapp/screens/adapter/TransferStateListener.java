package com.pelvanor.filetransferapp.screens.adapter;

import android.view.View;

import com.pelvanor.filetransferapp.transfer.TransferTask;

/**
 * Pushes task updates to the row linked to that task. If the row's tag now holds another task, the
 * row was recycled, so the link is dropped rather than drawing over another item.
 */
class TransferStateListener implements TransferTask.TaskListener {
    final TransferListAdapter adapter;

    TransferStateListener(TransferListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onStatusChanged(TransferTask t) {
        View linkedView = t.getView();
        if (linkedView != null) {
            // Identity comparison: only the exact task last bound to the row counts.
            if (linkedView.getTag() != t) {
                t.setView(null);
            } else {
                adapter.updateRow(linkedView, t);
            }
        }
    }

    @Override
    public void onCountedProgress(TransferTask t) {
        // Progress changes refresh only the progress bar, not the whole row.
        View linkedView = t.getView();
        if (linkedView != null) {
            if (linkedView.getTag() != t) {
                t.setView(null);
            } else {
                adapter.updateProgress(linkedView, t);
            }
        }
    }

    @Override
    public void onBytesChanged(TransferTask t) {
        View linkedView = t.getView();
        if (linkedView != null) {
            if (linkedView.getTag() != t) {
                t.setView(null);
            } else {
                adapter.updateRow(linkedView, t);
            }
        }
    }
}
