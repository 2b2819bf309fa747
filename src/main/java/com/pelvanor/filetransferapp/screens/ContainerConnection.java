/*
 * Connects ContainerScreen to BackService when binding succeeds: it installs the screen's two
 * listeners, makes the service a sender, and sends the selections carried in the screen tag either
 * to an existing session or to the service. On disconnect it removes the listeners so the service
 * stops calling into the screen.
 */
package com.pelvanor.filetransferapp.screens;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferSession;

import java.util.Collection;

class ContainerConnection implements ServiceConnection {
  final ContainerScreen screen;

  ContainerConnection(ContainerScreen screen) {
    this.screen = screen;
  }

  @Override public void onServiceConnected(ComponentName name, IBinder binder) {
    screen.service = ((BackService.LocalBinder) binder).getService();
    screen.service.setListener(screen.serviceListener);
    screen.service.setConnectionListener(screen.transferListener);
    screen.service.becomeSender();
    // The tag holds the selections array given to openScreen. Clearing it at once keeps a later
    // rebind from onStart from queueing the same files again.
    Collection<TransferItem>[] pending =
        (Collection<TransferItem>[]) screen.getTag();
    screen.setTag(null);
    Collection<TransferSession> connections = screen.service.getConnections();
    // An existing session takes the files, and the screen moves straight to DeviceScreen. With no
    // session the files wait in the service, and the server page is drawn only when there were
    // none.
    if (connections.size() > 0) {
      TransferSession transfer = connections.iterator().next();
      if (pending != null)
        transfer.queueTransfers(pending);
      screen.showDevice(transfer, false);
    }
    else {
      if (pending != null)
        screen.service.setPendingFiles(pending);
      else
        screen.showServerState();
    }
    screen.deliverPendingSelections();
  }

  @Override public void onServiceDisconnected(ComponentName name) {
    if (screen.service != null) {
      screen.service.setListener(null);
      screen.service.setConnectionListener(null);
    }
    screen.service = null;
  }
}
