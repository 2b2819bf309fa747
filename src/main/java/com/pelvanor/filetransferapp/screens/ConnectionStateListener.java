/*
 * Receives session callbacks from BackService and forwards them to the owning SearchingScreen.
 * Every connection change ends with owner.onServiceStateChanged, so the screen re-reads the Wi-Fi
 * and connection state after any dialog or navigation. Received-file callbacks are ignored here.
 */
package com.pelvanor.filetransferapp.screens;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.transfer.TransferEntry;

import java.util.List;

/**
 * Maps session states to SearchingScreen UI: authenticated opens the device screen, a disconnect
 * shows the matching error.
 */
class ConnectionStateListener implements BackService.ConnectionListener {
    /**
     * Strong reference to the screen, which hands itself in when it builds its listeners.
     */
    final SearchingScreen owner;

    ConnectionStateListener(SearchingScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onConnectionChanged(TransferSession session) {
        // Assigned only in the DISCONNECTED branch, where every inner case, including default,
        // sets both values before showMessage uses them.
        int title;
        int message;
        switch (session.getState()) {
            case AUTHENTICATED:
                owner.showDevice(session, true);
                break;
            case DISCONNECTED:
                switch (session.getErrorReason()) {
                    case AUTHENTICATION_FAILED:
                        title = R.string.wrong_pin;
                        message = R.string.msg_wrong_pin;
                        break;
                    case VERIFICATION_FAILED:
                        title = R.string.invalid_device;
                        message = R.string.msg_invalid_device;
                        break;
                    case LOW_VERSION_OTHER_DEVICE:
                        title = R.string.update_sendex_other_device;
                        message = R.string.msg_update_sendex_other_device;
                        break;
                    case LOW_VERSION_THIS_DEVICE:
                        title = R.string.update_sendex_this_device;
                        message = R.string.msg_update_sendex_this_device;
                        break;
                    // Any other error reason gets the generic connection-failure dialog.
                    default:
                        title = R.string.connect_failed;
                        message = R.string.msg_connect_failed;
                        break;
                }
                owner.showMessage(title, message);
                break;
        }
        
        // Also runs for AUTHENTICATED, after showDevice has opened the device screen and closed
        // this one, and for states that have no case above.
        owner.onServiceStateChanged();
    }

    @Override
    public void onFilesReceived(TransferSession session, List<TransferEntry> pendingItems) {
    }
}
