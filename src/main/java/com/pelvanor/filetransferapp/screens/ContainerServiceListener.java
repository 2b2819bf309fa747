/*
 * Redraws ContainerScreen whenever BackService reports a hotspot or server change. Added
 * connections are ignored here because session progress arrives through ContainerTransferListener
 * instead.
 */
package com.pelvanor.filetransferapp.screens;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.transfer.TransferSession;

class ContainerServiceListener implements BackService.ServiceListener {
  final ContainerScreen screen;

  ContainerServiceListener(ContainerScreen screen) {
    this.screen = screen;
  }

  @Override public void onStatusChanged(BackService.HotspotStatus status) {
    screen.showHotspotState();
  }

  @Override public void onServerChanged(BackService.ServerStatus server) {
    screen.showServerState();
  }

  @Override public void onConnectionAdded(TransferSession transfer) {}
}
