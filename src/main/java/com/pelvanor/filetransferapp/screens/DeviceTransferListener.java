/*
 * Forwards service callbacks to DeviceScreen only for the session on screen. State changes toggle
 * the send button, and received entries replace the adapter's list.
 */
package com.pelvanor.filetransferapp.screens;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.transfer.TransferEntry;
import com.pelvanor.filetransferapp.transfer.TransferSession;

import java.util.List;

class DeviceTransferListener implements BackService.ConnectionListener {
  final DeviceScreen screen;

  DeviceTransferListener(DeviceScreen screen) {
    this.screen = screen;
  }

  @Override public void onConnectionChanged(TransferSession transfer) {
    // The comparison is by reference, so only the same session object counts.
    if (transfer == screen.transfer)
      screen.updateForStatus(transfer.getState());
  }

  @Override public void onFilesReceived(TransferSession transfer,
      List<TransferEntry> received) {
    if (transfer == screen.transfer)
      screen.adapter.setTransfers(transfer, received);
  }
}
