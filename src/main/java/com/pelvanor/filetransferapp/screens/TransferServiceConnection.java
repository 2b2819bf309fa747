/*
 * Ties a SearchingScreen to BackService. On connect it stores the service in the screen, registers
 * the screen's state and connection listeners, switches the service to receiving, and then either
 * shows the authenticated peer or refreshes the screen from service state. On disconnect it
 * unregisters both listeners and clears the screen's reference.
 */
package com.pelvanor.filetransferapp.screens;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.transfer.TransferSession;

class TransferServiceConnection implements ServiceConnection {
    final SearchingScreen owner;

    TransferServiceConnection(SearchingScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        owner.backService = ((BackService.LocalBinder) service).getService();
        owner.backService.setStateListener(owner.serviceStateListener);
        owner.backService.setConnectionListener(owner.connectionListener);

        owner.backService.becomeReceiver();

        TransferSession session = owner.backService.getConnection();

        // A session that is already authenticated is shown at once; any other state goes through
        // the screen's usual state refresh.
        if (session.getState() == TransferSession.State.AUTHENTICATED) {
            owner.showDevice(session, false);
        } else {
            owner.onServiceStateChanged();
        }

        // Runs last, so backService is set by the time the pending selections are handled.
        owner.deliverPendingSelections();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (owner.backService != null) {
            owner.backService.setStateListener(null);
            owner.backService.setConnectionListener(null);
        }
        owner.backService = null;
    }
}
