/*
 * Reacts to server state changes for the sender. The hotspot is started on RUNNING, the first
 * point where the server pin it needs exists, and stopped on FAILED. Each state also updates the
 * notification. Each accepted session gets its streams opened, which starts the handshake in
 * ConnectionUiListener.
 */
package com.pelvanor.filetransferapp;

import com.pelvanor.filetransferapp.transfer.TransferSession;

class ServiceStatusListener implements BackService.ServiceListener {
        final BackService service;

        ServiceStatusListener(BackService service) {
            this.service = service;
        }

        @Override
        public void onStatusChanged(BackService.HotspotStatus status) {

        }

        @Override
        public void onServerChanged(BackService.ServerStatus status) {
            switch (status.getState()) {
                case IDLE:
                    service.statusDisplay.showStatus(R.string.text_idle);
                    break;
                case RUNNING:
                    service.startHotspot();
                    service.statusDisplay.showStatus(R.string.text_started_server);
                    break;
                case FAILED:
                    service.stopHotspot();
                    service.statusDisplay.showStatus(R.string.text_start_server_failed);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onConnectionAdded(TransferSession remote) {
            remote.openStreams();
        }
    }
