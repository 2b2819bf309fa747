/*
 * The section TransferListAdapter registers under key 1. It draws each entry as a TransferTask row
 * from item_file_transfer, using local view type 0 for sends and 1 for receives, so the list
 * recycles rows only within a direction. Binding tags the row with its task and links the task
 * back to the row; TransferStateListener uses this to tell stale links from live ones.
 */
package com.pelvanor.filetransferapp.screens.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.transfer.TransferTask;
import com.pelvanor.filetransferapp.transfer.TransferEntry;

class TransferSection extends TransferListAdapter.Section {
    final TransferListAdapter adapter;

    TransferSection(TransferListAdapter adapter) {
        adapter.super();
        this.adapter = adapter;
    }

    @Override
    public int getItemViewType(int position) {
        return ((TransferTask) adapter.getItem(position)).direction == TransferEntry.Direction.SEND ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        TransferTask transfer = (TransferTask) adapter.getItem(position);
        // A recycled row comes from the same view type, so its spacers, background and click
        // listeners still fit, and only new rows need initViewHolder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_file_transfer, parent, false);
            adapter.initViewHolder(convertView, transfer);
        }
        convertView.setTag(transfer);
        transfer.setView(convertView);
        transfer.setListener(adapter.listener);
        adapter.updateViewWithPosition(convertView, transfer, position);

        return convertView;
    }
}
