package com.pelvanor.filetransferapp.screens;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvanor.filetransferapp.BackService;

class DeviceConnection implements ServiceConnection {
  final byte[] savedAddress;
  final DeviceScreen screen;

  DeviceConnection(DeviceScreen screen, byte[] savedAddress) {
    this.screen = screen;
    this.savedAddress = savedAddress;
  }

  /**
   * A recreated screen finds its session by saved address. With no session at all, the screen is
   * left through closeScreen.
   */
  @Override public void onServiceConnected(ComponentName name, IBinder service) {
    screen.service = ((BackService.LocalBinder) service).getService();
    screen.attach();
    if (savedAddress != null) {
      screen.transfer = screen.service.findConnection(savedAddress);
    }
    if (screen.transfer != null) {
      screen.adapter.setTransfers(screen.transfer, screen.transfer.getTransfers());
      screen.updateForStatus(screen.transfer.getState());
    }
    else
      //No session to show
      screen.closeScreen();
    // Runs after the session is resolved, so selections queued while unbound reach it.
    screen.deliverPending();
  }

  @Override public void onServiceDisconnected(ComponentName name) {
    if (screen.service != null)
      screen.detach();
    screen.service = null;
  }
}
