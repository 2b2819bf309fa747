/*
 * Moves each transfer session through its handshake as its state changes: it opens streams on
 * CONNECTED, verifies on STREAMS_READY and authenticates on VERIFIED. The receiver authenticates
 * with the pin passed to connectTo or connectWifi, while the sender uses the server's pin. Once a
 * session is AUTHENTICATED, files queued while no session was ready are handed to it. A receiver
 * holds the wake lock from ATTEMPTING_CONNECTION and a sender from OPENING_STREAMS, and it is
 * released on DISCONNECTED. Received file lists are ignored here.
 */
package com.pelvanor.filetransferapp;

import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.transfer.TransferEntry;

import java.util.Collection;
import java.util.List;

 class ConnectionUiListener implements BackService.ConnectionListener {
        final BackService service;

        ConnectionUiListener(BackService service) {
            this.service = service;
        }

        @Override
        public void onConnectionChanged(TransferSession session) {
            switch (session.getState()) {
                case STREAMS_READY:
                    session.verify();
                    break;
                case VERIFIED:
                    // A receiver authenticates with the pin given to connectTo or connectWifi,
                    // and a sender uses the server's random pin.
                    session.authenticate(service.role == TransferSession.Role.RECEIVER ?
                            service.targetPin : service.serverStatus.pin);
                    // Cleared after use, so a later gateway change does not start a second connect
                    // with the same pin.
                    service.targetPin = null;
                    break;
                case AUTHENTICATED:
                    service.connectPending = false;
                    service.statusDisplay.showStatus(R.string.text_connected);
                    Collection<? extends TransferItem>[] items = service.takePendingFiles();

                    if (items != null) {
                        session.queueTransfers(items);
                    }
                    break;
                case DISCONNECTED:
                    service.targetPin = null;
                    service.connectPending = false;
                    // An ended session leaves the set, so the next one from its address takes its place.
                    service.getConnections().remove(session);
                    service.wakeLock.release();
                    service.statusDisplay.showStatus(R.string.text_disconnected);
                    break;
                case ATTEMPTING_CONNECTION:
                    if (service.role == TransferSession.Role.RECEIVER) {
                        // Keep the device awake for up to 30 minutes
                        service.wakeLock.acquire(1800000L);
                    }
                    break;
                case CONNECTED:
                    session.openStreams();
                    break;
                case OPENING_STREAMS:
                    if (service.role == TransferSession.Role.SENDER) {
                        // Keep the device awake for up to 30 minutes
                        service.wakeLock.acquire(1800000L);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFilesReceived(TransferSession session, List<TransferEntry> tasks) {

        }
    }
