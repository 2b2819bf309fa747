/*
 * Finds SelectFilesScreen's session from its saved address after recreation.
 */
package com.pelvanor.filetransferapp.screens;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvanor.filetransferapp.BackService;

class SelectFilesConnection implements ServiceConnection {
  final SelectFilesScreen screen;

  SelectFilesConnection(SelectFilesScreen screen) {
    this.screen = screen;
  }

  @Override public void onServiceConnected(ComponentName name, IBinder service) {
    BackService backService = ((BackService.LocalBinder) service).getService();
    screen.transfer = backService.findConnection(screen.savedAddress);
    screen.updateActionButton(screen.transfer);
    // Unbinding at once is enough because only the lookup is needed. ready is set only after
    // transfer is known, so deliverPending chooses between the session and ContainerScreen using
    // the value that was found.
    screen.unbindService(this);
    //Request pending file transfers
    screen.ready = true;
    screen.deliverPending();
  }

  @Override public void onServiceDisconnected(ComponentName name) {
  }
}
