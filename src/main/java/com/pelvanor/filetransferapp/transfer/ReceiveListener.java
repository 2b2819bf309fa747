/*
 * Passes Receiver events to the session. An error closes the connection and records the reason on
 * the calling thread, then posts the DISCONNECTED change to the main handler. New entries are
 * appended to the session's transfers, and the service is given the whole list on the main
 * handler.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.Receiver;

import java.util.List;

/**
 * Forwards callback from receiver to service.
 */
class ReceiveListener implements Receiver.SessionListener {
    final TransferSession session;

    ReceiveListener(TransferSession session) {
        this.session = session;
    }

    @Override
    public void onError(TransferSession.ErrorReason reason) {
        session.closeConnection();
        session.errorReason = reason;
        session.mainHandler.post(session.disconnectTask);
    }

    @Override
    public void onTransfers(List<TransferEntry> transfers) {
        session.transfers.addAll(transfers);
        session.mainHandler.post(() -> session.config.service.notifyFiles(session, session.transfers));
    }
}
