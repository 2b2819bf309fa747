/*
 * Task callbacks that redraw the row linked to each task. A row's tag names the task bound to it
 * last. If the tag no longer matches, the row has been reused for another entry, so the task's
 * link is dropped and later callbacks skip it. Status and byte changes redraw the whole row, and
 * counted progress redraws only the progress bar.
 */
package com.pelvanor.filetransferapp.screens.adapter;

import android.view.View;

import com.pelvanor.filetransferapp.transfer.TransferTask;

class TransferStateListener implements TransferTask.TaskListener {
    final TransferListAdapter adapter;

    TransferStateListener(TransferListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onStatusChanged(TransferTask task) {
        View linkedView = task.getView();
        if (linkedView != null) {
            if (linkedView.getTag() != task) {
                task.setView(null);
            } else {
                adapter.updateRow(linkedView, task);
            }
        }
    }

    @Override
    public void onCountedProgress(TransferTask task) {
        View linkedView = task.getView();
        if (linkedView != null) {
            if (linkedView.getTag() != task) {
                task.setView(null);
            } else {
                adapter.updateProgress(linkedView, task);
            }
        }
    }

    @Override
    public void onBytesChanged(TransferTask task) {
        View linkedView = task.getView();
        if (linkedView != null) {
            if (linkedView.getTag() != task) {
                task.setView(null);
            } else {
                adapter.updateRow(linkedView, task);
            }
        }
    }
}
