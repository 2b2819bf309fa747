/*
 * Passes every session state change to ContainerScreen.showSessionState, which hands over to
 * DeviceScreen once a session authenticates. Received files are ignored on this screen.
 */
package com.pelvanor.filetransferapp.screens;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.transfer.TransferEntry;
import com.pelvanor.filetransferapp.transfer.TransferSession;

import java.util.List;

class ContainerTransferListener implements BackService.ConnectionListener {
  final ContainerScreen screen;

  ContainerTransferListener(ContainerScreen screen) {
    this.screen = screen;
  }

  @Override public void onConnectionChanged(TransferSession transfer) {
    screen.showSessionState(transfer);
  }

  @Override public void onFilesReceived(TransferSession transfer,
      List<TransferEntry> received) {}
}
